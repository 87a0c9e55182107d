/*
 * Declares JAX-RS endpoints under erp/pro that return JSON Responses. Every method except
 * wsHandleProPhoto is a deprecated GET that takes ids or strings from the path or query.
 */
package com.zaldator.erp.core.share.interfaces.restful;

import java.io.File;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("erp/pro")
public interface ProRestful {

    @Deprecated
    @GET
    @Path("unitUsed/{id}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsChkUnitUsed (@PathParam("id") Long unitId);

    @Deprecated
    @GET
    @Path("tranUsed/{beId}/{id}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsChkTranUsed (@PathParam("beId") Long beId,
                            @PathParam("id") Long tranId);

    /**
     * beId arrives as a query string rather than a number, so parsing it is left to the
     * implementing method.
     */
    @Deprecated
    @GET
    @Path("proInfo")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsGetProInfo (@QueryParam("beId") String beIdStr,
                           @QueryParam("xml") String xml);

    @Deprecated
    @GET
    @Path("proRatio")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsGetProRatio (@QueryParam("beId") String beIdStr,
                            @QueryParam("proInfo") String proInfo);

    /**
     * tDate is passed as a plain query string with no date conversion by the runtime.
     */
    @Deprecated
    @GET
    @Path("proUnit")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsGetMatchProUnit (@QueryParam("tDate") String tDate,
                                @QueryParam("proInfo") String proInfo);

    @POST
    @Path("proPhoto/{id}")
    @Produces("application/json")
    Response wsHandleProPhoto (@PathParam("id") Long proPhotoId,
                               File fileImg,
                               @QueryParam("photoInfo") String photoInfo);
}
