/*
 * Declares the JAX-RS contract under erp/trdg/refCode for four GET endpoints, each returning a raw
 * Response typed as JSON. The two current endpoints read every input from the query string. Their
 * @CawWsMethod metadata lists parameter names, types and descriptions, but none of this is
 * enforced at binding. The two deprecated endpoints take the entity id from the path and every
 * other input from HTTP headers.
 */
package com.zaldator.erp.trdg.share.interfaces.restful;

import com.zaldator.core.share.annotation.CawWsMethod;
import com.zaldator.core.share.annotation.CawWsParam;
import com.zaldator.core.share.annotation.CawWsReturn;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/trdg/refCode")
public interface RefCodeRestful {

    /**
     * All six inputs arrive as query-string text, and an omitted one reaches the method as null.
     * proInfo carries a whole JSON array in one parameter, so a client must URL-encode it. The
     * described defaults for date and sourceType are not applied here; applying them is left to
     * the implementing class.
     */
    @GET
    @Path("getRefCode")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @CawWsMethod(
            info = "Get cus/ven part no.",
            input = {
                    @CawWsParam(name = "module",type = "String" ,desc = "Module type(Required)"),
                    @CawWsParam(name = "beCode", type = "String", desc = "Business Entity Code(Required)"),
                    @CawWsParam(name = "cliCode", type = "String", desc = "Customer/Vendor Code(Required)"),
                    @CawWsParam(name = "date", type = "String", desc = "Date(Default Current Date)"),
                    @CawWsParam(name = "sourceType", type = "String", desc = "[cus/ven part no.]/[Description Origin](Default [cus/ven part no.])"),
                    @CawWsParam(name = "proInfo", type = "json", desc = "JSONArray(proCode(Required) & unitCode(Required) & qty) ")
            },
            output = @CawWsReturn(type = "json",desc = "JSONArray(proId,refCode)")
    )
    Response wsGetRefCode(@QueryParam("module") String module, @QueryParam("beCode") String beCode, @QueryParam("cliCode") String cliCode, @QueryParam("date") String date,
                          @QueryParam("sourceType") String sourceType, @QueryParam("proInfo") String proInfo);

    /**
     * This is the reverse lookup: a part number goes in and a JSON array of proId, proCode and
     * proDesc comes out. All four parameters are described as required, yet a missing one still
     * binds as null.
     */
    @GET
    @Path("getProCode")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @CawWsMethod(
            info = "Get Product Code",
            input = {
                    @CawWsParam(name = "module",type = "String" ,desc = "Module type(Required)"),
                    @CawWsParam(name = "beCode", type = "String", desc = "Business Entity Code(Required)"),
                    @CawWsParam(name = "cliCode", type = "String", desc = "Customer/Vendor Code(Required)"),
                    @CawWsParam(name = "refCode", type = "String", desc = "Cus/ven part no.(Required)"),
            },
            output = @CawWsReturn(type = "json",desc = "JSONArray(proId,proCode,proDesc)")
    )
    Response wsGetProCode(@QueryParam("module") String module, @QueryParam("beCode") String beCode, @QueryParam("cliCode") String cliCode, @QueryParam("refCode") String refCode);

    /**
     * Unlike the two endpoints above, beId is a path segment and all other inputs are headers.
     * Because refId is a boxed Long, an absent header yields null rather than 0.
     */
    @GET
    @Path("sales/{beId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated
    Response wsGetLastSalesRefCode(@PathParam("beId") Long beId, @HeaderParam("refId") Long refId, @HeaderParam("tDate") String tDate, @HeaderParam("sourceType") String sourceType,
                          @HeaderParam("proInfo") String proInfo, @HeaderParam("param") String param);

    /**
     * Takes the same header set as the sales variant at purchase/{beId}. A beId segment that does
     * not parse as a number fails conversion before the method runs.
     */
    @GET
    @Path("purchase/{beId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated
    Response wsGetLastPurchaseRefCode(@PathParam("beId") Long beId, @HeaderParam("refId") Long refId, @HeaderParam("tDate") String tDate, @HeaderParam("sourceType") String sourceType,
                                   @HeaderParam("proInfo") String proInfo, @HeaderParam("param") String param);

}
