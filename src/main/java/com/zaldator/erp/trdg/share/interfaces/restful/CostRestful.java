/*
 * Maps requests under erp/trdg/cost, each keyed by a business entity id in the path, onto methods
 * that an implementation answers with a JSON Response. The four POSTs for partial update, update,
 * reverse and stock check also take a JSONObject request body. wsClearClacData is a POST without a
 * body parameter, and wsIsRunningCloseStock is a GET.
 */
package com.zaldator.erp.trdg.share.interfaces.restful;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/trdg/cost")
public interface CostRestful {

    @POST
    @Path("/partialUpdateCost/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsPartialUpdateCost(@PathParam("beId") Long beId, JSONObject json);

    @POST
    @Path("/updateStockCost/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsUpdateStockCost(@PathParam("beId") Long beId, JSONObject json);

    @POST
    @Path("/reverseStockCost/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsReverseStockCost(@PathParam("beId") Long beId, JSONObject json);

    @POST
    @Path("/checkStock/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsCheckStock(@PathParam("beId") Long beId, JSONObject json);

    /**
     * No body parameter is declared, so any content sent with this POST is not bound to an
     * argument.
     */
    @POST
    @Path("/clearClacData/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsClearClacData(@PathParam("beId") Long beId);

    /**
     * Using a primitive long rather than a boxed Long changes nothing for a path value: both
     * reject a non-numeric segment with 404.
     */
    @GET
    @Path("/isRunningCloseStock/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsIsRunningCloseStock(@PathParam("beId") long beId);

}
