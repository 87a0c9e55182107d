/*
 * Declares deprecated JAX-RS endpoints under erp/ac/bankrec: a GET that reads the latest
 * reconciled date for a beId, and a POST that submits a reconciliation for a beId along with a
 * JSON body.
 */
package com.zaldator.erp.ac.share.interfaces.restful;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/ac/bankrec")
public interface BankRecRestful {

  /**
   * @deprecated method is deprecated.
   * @param beId long
   * @return Response
   */
  @GET
  @Path("/getLatestReconciledDate/{beId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  Response wsGetLatestReconciledDate(@PathParam("beId") long beId);

  /**
   * This method has no javadoc. The beId comes from the path and the whole request body binds to a
   * fastjson JSONObject, so only the implementation decides what fields the body must hold.
   */
  @POST
  @Path("/doReconcile/{beId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  Response wsDoReconcile(@PathParam("beId") long beId, JSONObject jsonObject);
}
