/*
 * JAX-RS endpoints under the "erp/vehd/vds" base path, all answering GET requests with JSON.
 * Business entity and user ids come from the URL path. Per-request keys such as transaction info,
 * route id, transaction type and transaction id arrive in request headers.
 */
package com.zaldator.erp.vehd.share.interfaces.restful;

import com.zaldator.erp.vehd.share.VehdStaticVar;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(VehdStaticVar.VehdRESTFUL.vds)
public interface VdsRestful {

    /**
     * vdsId binds to a primitive long, so a request without that header yields 0 rather than null;
     * routeId below behaves the same way.
     */
    @GET
    @Path("/loadmain/{beId}/{uId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetMain(@PathParam("beId") long beId, @PathParam("uId") long uId,@HeaderParam("tranInfo") String tranInfo, @HeaderParam("vdsId") long vdsId);

    @GET
    @Path("/assignsubroute/{beId}/{uId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsAssignSubRoute(@PathParam("beId") long beId, @PathParam("uId") long uId,@HeaderParam("tranInfo") String tranInfo, @HeaderParam("routeId") long routeId);

    /**
     * The tranType header binds to docType and tranId to sdnPrId. Because tranId is a boxed Long,
     * an absent header arrives as null.
     */
    @GET
    @Path("/deliveryfooter/{beId}/{uId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetDeliveryFooter(@PathParam("beId") long beId,
                                 @PathParam("uId") long uId,
                                 @HeaderParam("tranType") String docType,
                                 @HeaderParam("tranId") Long sdnPrId,
                                 @HeaderParam("ftName") String ftName
    );

    @GET
    @Path("/deliverymain/{beId}/{uId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetDeliveryMain(@PathParam("beId") long beId,
                               @PathParam("uId") long uId,
                               @HeaderParam("tranType") String docType,
                               @HeaderParam("tranId") Long sdnPrId);


    /**
     * JAX-RS ignores the missing leading slash, so this resolves to "erp/vehd/vds/bestatus/{beId}"
     * like the other paths.
     */
    @GET
    @Path("bestatus/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response efe_check_be_status(@PathParam("beId") long beId);
}
