/*
 * Declares the JAX-RS resource under erp/ztrdgvat/sales with one JSON GET endpoint that returns a
 * raw Response.
 */
package com.zaldator.erp.ztrdgvat.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/ztrdgvat/sales")
public interface ZTrdgVatSalesRestful {

    /**
     * Only beId and uId come from the path; the other five inputs arrive as HTTP headers, and an
     * absent nonApproved, refId or virDeptId header binds as 0 because those parameters are
     * primitives.
     */
    @GET
    @Path("/upList/{beId}/{uId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    Response wsGetUpList(@PathParam("beId") long beId, @PathParam("uId") long uId, @HeaderParam("nonApproved") int nonApproved, @HeaderParam("refId") long refId
            , @HeaderParam("proInfo") String proInfo, @HeaderParam("tDate") String tDate, @HeaderParam("virDeptId") long virDeptId);


}
