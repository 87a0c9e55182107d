/*
 * Maps HTTP requests under erp/trdg/common onto methods that an implementation answers with a raw
 * JSON Response. Arguments are bound from path segments, query strings, request headers or, in one
 * case, a JSON body. Several methods take only a beId or proId from the path. Every method except
 * wsLoadRem carries @Deprecated, which only produces compiler warnings for Java callers and leaves
 * HTTP routing unchanged.
 */
package com.zaldator.erp.trdg.share.interfaces.restful;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/trdg/common")
public interface CommonRestful {

    /**
     * The unannotated JSONObject parameter receives the request body, converted by whichever JSON
     * message body reader is registered. All other arguments come from the four path segments, and
     * each template variable matches a single segment, so a date value containing a slash cannot
     * match this path.
     */
    @POST
    @Path("/validDate/{beId}/{tranId}/{tranType}/{date}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsValidHeaderDate(@PathParam("beId") Long beId, @PathParam("tranId") Long tranId,
                               @PathParam("tranType") String tranType, @PathParam("date") String date, JSONObject json);

    /**
     * beId and xml are query parameters and are null when absent. beId stays a String here, unlike
     * the numeric beId used elsewhere in this interface.
     */
    @GET
    @Path("lotnoInfo")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsGetLotnoInfo(@QueryParam("beId") String beId, @QueryParam("xml") String xml);

    /**
     * The four path segments are mandatory, while the six query parameters may be omitted and then
     * arrive as null. A non-numeric beId or refId fails conversion to long, and JAX-RS answers
     * that with 404 before the method runs.
     */
    @GET
    @Path("/refcode/{type}/{searchName}/{beId}/{refId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsGetRefCode(@PathParam("type") String type, @PathParam("searchName") String searchName,
                          @PathParam("beId") long beId, @PathParam("refId") long refId, @QueryParam("proId") String proId,
                          @QueryParam("sourceId") String sourceId, @QueryParam("sourceType") String sourceType,
                          @QueryParam("sourceLot") String sourceLot, @QueryParam("tDate") String tDate, @QueryParam("curId") String curId);

    /**
     * These status endpoints take a primitive long from the path. A request such as bestatus/abc
     * therefore matches no usable method and returns 404 instead of reaching the implementation.
     */
    @GET
    @Path("bestatus/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response efe_check_be_status(@PathParam("beId") long beId);

    @GET
    @Path("salesstatus/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response efe_check_sales_status(@PathParam("beId") long beId);

    @GET
    @Path("purchasestatus/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response efe_check_purchase_status(@PathParam("beId") long beId);

    @GET
    @Path("prostatus/{proId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response efe_check_pro_status(@PathParam("proId") long proId);

    @GET
    @Path("/bgxystatus/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response efe_check_bgxy_status(@PathParam("beId") long beId);

    /**
     * Path variables are always present once the template matches, so these boxed Long arguments
     * are never null here.
     */
    @GET
    @Path("/chkload/{beId}/{tranId}/{tranType}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsCheckLoad(@PathParam("beId") Long beId, @PathParam("tranId") Long tranId,
                         @PathParam("tranType") String tranType);

    /**
     * tranCode is an optional query parameter that arrives as null when omitted. Its position
     * between path parameters in the Java signature has no effect on binding.
     */
    @GET
    @Path("/soleLotno/{beId}/{proId}/{lotno}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsProSoleLotno(@PathParam("beId") Long beId, @PathParam("proId") Long proId,
                            @QueryParam("tranCode") String tranCode, @PathParam("lotno") String lotno);

    @GET
    @Path("qtydecistatus/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response efe_check_qtydeci_status(@PathParam("beId") long beId);

    @GET
    @Path("lotnolotstatus/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response efe_check_lotnolot_status(@PathParam("beId") long beId);

    /**
     * The transaction ids come from the tranIds header rather than the URL, so their format is
     * left to the implementation, and a missing header yields null.
     */
    @GET
    @Path("/getDiscTable/{tableName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsLoadDisc(@PathParam("tableName") String tableName, @HeaderParam("tranIds") String tranIds);

    /**
     * Follows the same header-driven pattern as wsLoadDisc, with two table names taken from the
     * path.
     */
    @GET
    @Path("/getRemTable/{mainTable}/{remTable}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsLoadRem(@PathParam("mainTable") String mainTable,
                       @PathParam("remTable") String remTable, @HeaderParam("tranIds") String tranIds);

}
