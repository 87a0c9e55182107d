/*
 * JAX-RS contract under erp/frozen for a business entity's frozen-period settings. It offers two
 * deprecated GET reads, a PUT that saves a date, and a GET for the latest period of a menu code.
 * Every argument is bound from URL path segments; none of the methods reads a request body.
 */
package com.zaldator.erp.core.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/frozen")
public interface FrozenPeriodRestful {

    @GET
    @Path("getConfSetting/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response getConfSetting(@PathParam("beId") long beId);

    @GET
    @Path("getDateSetting/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response getDateSetting(@PathParam("beId") long beId);

    /**
     * frozenDate arrives as a raw path string, and a value containing a slash would not match this
     * path template.
     */
    @PUT
    @Path("saveDate/{beId}/{frozenTypeId}/{frozenDate}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response saveDate(@PathParam("beId") long beId, @PathParam("frozenTypeId") long frozenTypeId, @PathParam("frozenDate") String frozenDate);

    /**
     * Unlike the other endpoints here, this one is keyed by a menu code string rather than a
     * numeric menu id.
     */
    @GET
    @Path("getLatestFrozenPeriod/{beId}/{menuCode}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLatestFrozenPeriod(@PathParam("beId") long beId, @PathParam("menuCode") String menuCode);
}
