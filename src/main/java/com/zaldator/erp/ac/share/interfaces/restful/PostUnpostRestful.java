/*
 * Exposes a single JAX-RS POST endpoint under erp/ac/postunpost that handles both posting and
 * unposting, chosen by a boolean path segment, with a JSON body.
 */
package com.zaldator.erp.ac.share.interfaces.restful;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The isPost segment binds through Boolean.valueOf, so doPost/5/true posts, while any value other
 * than "true" (ignoring case), such as "1", gives false and unposts.
 */
@Path("erp/ac/postunpost")
public interface PostUnpostRestful {
    /**
     * do post/unpost
     * @param beId be id
     * @param isPost true:post|false:unpost
     * @param jsonObject jsonObject
     * @return Response
     */
    @POST
    @Path("doPost/{beId}/{isPost}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsDoPost(@PathParam("beId") long beId, @PathParam("isPost") boolean isPost, JSONObject jsonObject);
}
