/*
 * JAX-RS contract under erp/fps/ws with two POST endpoints, each consuming and producing JSON. One
 * receives offline payment notifications; the other checks a notification. Both bind the whole
 * request body to a fastjson JSONObject and return a Response.
 */
package com.zaldator.erp.core.share.interfaces.restful;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/fps/ws")
public interface FpsRestful {

    /* offline import payment to
     *
     */
    @POST
    @Path("offline/notify")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsOffNotifyReceive(JSONObject jsonObject);

    /**
     * Resolves to erp/fps/ws/check; the request body binds to the jsonObject argument.
     */
    @POST
    @Path("check")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsCheckNotify(JSONObject jsonObject);
}
