package com.zaldator.erp.ac.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * interface for updating batch no
 *
 */
@Path("erp/ac/updatebatchno")
public interface UpdateBatchNoRestful {

  /**
   * update batch no of the given table
   * @param beId long
   * @param updateTable String
   * @return Response
   * @deprecated method is deprecated.
   */
  @POST
  @Path("update/{beId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  Response wsUpdateBatchNo(@PathParam("beId") long beId, @QueryParam("updateTable") String updateTable);
}
