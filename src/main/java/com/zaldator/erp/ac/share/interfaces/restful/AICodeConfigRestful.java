package com.zaldator.erp.ac.share.interfaces.restful;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * interface for saving the AI code configuration
 *
 */
@Path("erp/ac/aicode")
public interface AICodeConfigRestful {

    /**
     * @deprecated method is deprecated.
     * @param jo configuration as json
     * @return Response
     */
    @PUT
    @Path("saveConf")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response saveConf(JSONObject jo);

}
