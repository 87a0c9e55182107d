package com.zaldator.erp.core.share.interfaces.restful;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * BsFlow REST API.
 */
@Path("erp/bsFlow")
public interface BsFlowRestful {

    /**
     * Save Data
     * When Saving the Data into BsFlow Setting, use this function another time
     *
     * @param toMenu to which menu
     * @param data   the saving data
     * @return Response
     */
    @POST
    @Path("/save/{toMenu}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response save(@PathParam("toMenu") String toMenu, JSONObject data);
}
