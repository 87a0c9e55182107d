package com.zaldator.erp.ac.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Shared lookups under erp/ac/common. Every method here is deprecated, and beId is always taken
 * from the path rather than a header.
 */
@Path("erp/ac/common")
public interface CommonRestful {

    /**
     * Unlike the other methods, beId here is a boxed Long, as are the ids in wsCheckLoad. The path
     * segment still has to be present and numeric for the route to match, so the value does not
     * arrive as null through this route.
     */
    @GET
    @Path("/getSpecRate/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    /**
     * Get special rate
     *
     * @deprecated method is deprecated.
     * @param beId BE ID
     * @return Response
     */
    Response wsGetSpecRate(@PathParam("beId") Long beId);

    /**
     * @deprecated method is deprecated.
     * @param beId be id
     * @return Response
     */
    @GET
    @Path("bestatus/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response efe_check_be_status(@PathParam("beId") long beId);

  /**
   * @param beId be id
   * @param tranId transaction id
   * @param tranType transaction type
   * @return Response
   * @deprecated method is deprecated.
   */
  @GET
  @Path("/chkload/{beId}/{tranId}/{tranType}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  Response wsCheckLoad(@PathParam("beId") Long beId, @PathParam("tranId") Long tranId, @PathParam("tranType") String tranType);
}
