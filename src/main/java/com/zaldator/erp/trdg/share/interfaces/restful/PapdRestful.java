/*
 * Maps three GETs under erp/trdg/papd, each keyed by a beId path segment. The remaining inputs
 * come from headers, except wsChkAsbData, which reads a menuList query parameter that is null when
 * absent.
 */
package com.zaldator.erp.trdg.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/trdg/papd")
public interface PapdRestful {

    @GET
    @Path("loadAsbData/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsLoadAsbData(@PathParam("beId") Long beId, @HeaderParam("sourceId") Long sourceId,
                           @HeaderParam("tDate") String tDate, @HeaderParam("sourceType") String sourceType);

    /**
     * sourceIdXml carries its source ids as a single header string, whereas wsLoadAsbData takes
     * one boxed sourceId header that is null when missing.
     */
    @GET
    @Path("loadSourceBomTran/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsLoadSourceBomTran(@PathParam("beId") Long beId, @HeaderParam("sourceIdXml") String sourceIdXml,
                                 @HeaderParam("tDate") String tDate, @HeaderParam("sourceType") String sourceType);

    @GET
    @Path("chkAsbData/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsChkAsbData(@PathParam("beId") Long beId, @QueryParam("menuList") String menuList);

}
