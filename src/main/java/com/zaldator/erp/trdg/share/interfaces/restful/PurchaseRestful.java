/*
 * Binds the erp/trdg/purchase path to a JAX-RS interface that declares no resource methods.
 */
package com.zaldator.erp.trdg.share.interfaces.restful;

import javax.ws.rs.Path;

@Path("erp/trdg/purchase")
public interface PurchaseRestful {
}
