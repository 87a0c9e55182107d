/*
 * Declares a JAX-RS resource under erp/trdgac/merpPhone with two JSON GET endpoints. Every filter
 * arrives as an HTTP header, not a query parameter, and beList, paging and sorting come in as raw
 * strings for the implementation to parse.
 */
package com.zaldator.erp.trdgac.share.interfaces.restful;

import com.zaldator.erp.trdgac.share.StockAddInStaticVar;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(StockAddInStaticVar.StockAddInRESTFUL.merpPhone)
public interface MerpPhoneRestful {

  /**
   * Missing primitive headers bind to their type's default, so an absent cusId arrives as 0 and
   * fullSettled as false. The date bounds stay unparsed strings.
   */
  @Path("getAROutInv")
  @GET
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsGetAROutInv(@HeaderParam("beList") String beListStr, @HeaderParam("cusId") long cusId,
      @HeaderParam("paging") String pageLimitStr, @HeaderParam("sorting") String sortingStr,
      @HeaderParam("tDateFrom") String tDateFrom, @HeaderParam("tDateTo") String tDateTo,
      @HeaderParam("fullSettled") boolean fullSettled);

  /**
   * Mirrors wsGetAROutInv, with venId in place of cusId, and an absent venId likewise binds to 0.
   */
  @Path("getAPOutInv")
  @GET
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsGetAPOutInv(@HeaderParam("beList") String beListStr, @HeaderParam("venId") long venId,
      @HeaderParam("paging") String pageLimitStr, @HeaderParam("sorting") String sortingStr,
      @HeaderParam("tDateFrom") String tDateFrom, @HeaderParam("tDateTo") String tDateTo,
      @HeaderParam("fullSettled") boolean fullSettled);

}
