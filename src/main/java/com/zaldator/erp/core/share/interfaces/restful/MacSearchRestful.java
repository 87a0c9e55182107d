/*
 * Declares the JAX-RS contract for lookups under erp/search. Each GET returns a JSON Response,
 * taking its routing keys from the URL path and its search criteria from HTTP headers rather than
 * from a request body.
 */
package com.zaldator.erp.core.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("erp/search")
public interface MacSearchRestful {

    /**
     * The field, conds and params headers are optional, and an absent header binds as null.
     */
    @GET
    @Path("searchData/{beId}/{searchName}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsSearchData(@PathParam("beId") Long beId,
                          @PathParam("searchName") String searchName,
                          @HeaderParam("field") String fields,
                          @HeaderParam("conds") String conds,
                          @HeaderParam("params") String params);

    @GET
    @Path("code/{tableName}/{code}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsSearchDataByCode(@PathParam("tableName") String tableName,
                                @PathParam("code") String code);

    @GET
    @Path("id/{tableName}/{id}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsSearchDataById(@PathParam("tableName") String tableName,
                              @PathParam("id") Long id);

    /**
     * rowLimit is a primitive int header, so it binds as 0 when absent, and the runtime rejects a
     * non-numeric value with 400.
     */
    @GET
    @Path("cond/{tableName}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsSearchDataByCond(@PathParam("tableName") String tableName,
                                @HeaderParam("cond") String cond,
                                @HeaderParam("rowLimit") int rowLimit);
}
