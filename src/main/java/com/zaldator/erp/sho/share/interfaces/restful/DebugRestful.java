package com.zaldator.erp.sho.share.interfaces.restful;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * <p>Title: DebugRestful</p>
 */
@Path("sho/sho")
public interface DebugRestful {
    /**
     * 测试服务
     */
    @GET
    @Path("/test")
    @Produces("text/plain")
    String test();
}
