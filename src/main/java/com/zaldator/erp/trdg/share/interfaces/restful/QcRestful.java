/*
 * Binds the erp/trdg/qc path to a JAX-RS interface that declares no resource methods.
 */
package com.zaldator.erp.trdg.share.interfaces.restful;

import javax.ws.rs.Path;

@Path("erp/trdg/qc")
public interface QcRestful {
}
