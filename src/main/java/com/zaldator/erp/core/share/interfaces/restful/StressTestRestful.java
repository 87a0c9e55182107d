/*
 * Declares a single POST at stress/save that takes module type, codes and action as query
 * parameters. ModuleSaveRestful declares the identical route and signature.
 */
package com.zaldator.erp.core.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("stress")
public interface StressTestRestful {

    @POST
    @Path("save")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsModuleSave(@QueryParam("moduleType") String moduleType,
                          @QueryParam("beCode") String beCode,
                          @QueryParam("code") String code,
                          @QueryParam("action") String action);

}
