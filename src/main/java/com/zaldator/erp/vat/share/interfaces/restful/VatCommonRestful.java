/*
 * JAX-RS contract rooted at erp/vat/common; a GET to bestatus/{beId} takes the path segment as a
 * long and answers with a JSON Response.
 */
package com.zaldator.erp.vat.share.interfaces.restful;

import com.zaldator.erp.vat.share.VatStaticVar.VatRESTFUL;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(VatRESTFUL.vatcommon)
public interface VatCommonRestful {
	
	@GET
	@Path("bestatus/{beId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response efe_check_be_status(@PathParam("beId") long beId);
}
