/*
 * Binds an empty interface to the erp/consign/consign JAX-RS path; it declares no endpoints.
 */
package com.zaldator.erp.consign.share.interfaces.restful;

import javax.ws.rs.Path;

@Path("erp/consign/consign")
public interface ConsignRestful {

}
