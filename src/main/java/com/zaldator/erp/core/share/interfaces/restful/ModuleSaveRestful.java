/*
 * Declares POST endpoints under the stress path that take all their inputs as query parameters and
 * return JSON Responses.
 */
package com.zaldator.erp.core.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("stress")
public interface ModuleSaveRestful {

    /**
     * Same route and parameters as the save method in StressTestRestful. Absent query parameters
     * bind as null.
     */
    @POST
    @Path("save")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsModuleSave(@QueryParam("moduleType") String moduleType,
                          @QueryParam("beCode") String beCode,
                          @QueryParam("code") String code,
                          @QueryParam("action") String action);

    /**
     * The code query parameter binds to reportCode.
     */
    @POST
    @Path("ebi")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsEbiLoad(@QueryParam("beCode") String beCode,
                          @QueryParam("code") String reportCode);
}
