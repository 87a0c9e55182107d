/*
 * Declares deprecated JAX-RS GET endpoints under erp/trdg/sales. Each reads the entity and user
 * ids from the path and its remaining inputs from request headers.
 */
package com.zaldator.erp.trdg.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/trdg/sales")
public interface SalesRestful {

  /**
   * loadAll is a primitive int header, so an absent header arrives as 0, while a boxed String
   * header such as upnoIds arrives as null.
   */
  @GET
  @Path("priceList/{beId}/{uId}/{proId}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  @Deprecated
  Response wsGetPriceList(@PathParam("beId") final long beId, @PathParam("uId") final long uId,
                          @PathParam("proId") final Long proId, @HeaderParam("loadAll") int loadAll, @HeaderParam("upnoIds") String upnoIds);

  /**
   * The leading slash is dropped when joined to the class path, giving
   * erp/trdg/sales/upList/{beId}/{uId}. Absent nonApproved, refId or virDeptId headers bind as 0.
   */
  @GET
  @Path("/upList/{beId}/{uId}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  @Deprecated
  Response wsGetUpList(@PathParam("beId") final long beId, @PathParam("uId") final long uId,
                       @HeaderParam("nonApproved") int nonApproved,
                       @HeaderParam("refId") final long refId, @HeaderParam("proInfo") String proInfo,
                       @HeaderParam("tDate") String tDate,
                       @HeaderParam("virDeptId") long virDeptId);
}
