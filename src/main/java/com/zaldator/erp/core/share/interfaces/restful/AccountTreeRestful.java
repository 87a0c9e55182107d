/*
 * JAX-RS contract that exposes one PUT endpoint at erp/accTree/save/{coaSetId}. It takes the set
 * id from the path and a JSON body, and replies with JSON.
 */
package com.zaldator.erp.core.share.interfaces.restful;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/accTree")
public interface AccountTreeRestful {

    @PUT
    @Path("save/{coaSetId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response save(@PathParam("coaSetId") long coaSetId, JSONObject data);
}
