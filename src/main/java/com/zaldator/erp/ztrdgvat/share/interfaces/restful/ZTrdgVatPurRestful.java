/*
 * Binds the JAX-RS root path erp/ztrdgvat/purchase but declares no resource methods.
 */
package com.zaldator.erp.ztrdgvat.share.interfaces.restful;

import javax.ws.rs.Path;

@Path("erp/ztrdgvat/purchase")
public interface ZTrdgVatPurRestful {



}
