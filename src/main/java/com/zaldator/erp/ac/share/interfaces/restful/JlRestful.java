package com.zaldator.erp.ac.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * interface for ajax request for generating jl preparing the year end
 *
 */
@Path("erp/ac/jl")
public interface JlRestful {

    /**
     * @deprecated method is deprecated.
     * @param beId long
     * @param uId long
     * @param AccInfo String
     * @return Response
     */
    @GET
    @Path("/getAccInfo/{beId}/{uId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsGetAccInfo(@PathParam("beId") long beId, @PathParam("uId") long uId, @HeaderParam("accInfo") String AccInfo);

    /**
     *
     * @param beId = BE Id
     * @param sDate = From Date
     * @param eDate = To Date
     * @param staffId = Staff Id
     * @param jlCode = JL Code
     * @param jlType = JL Type
     * @param targetAccId = Target Account ID
     * @param department = Dimension
     * @param customer = Dimension
     * @param vendor = Dimension
     * @param projet = Dimension
     * @param staff = Dimension
     * @param vDepartment = Dimension
     * @return Response
     * @deprecated method is deprecated.
     */
    @GET
    @Path("/genYearEndVoucher/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsGenYearEndVoucher(@PathParam("beId") long beId,
                                 @QueryParam("sDate") String sDate,
                                 @QueryParam("eDate") String eDate,
                                 @QueryParam("staffId") long staffId,
                                 @QueryParam("jlCode") String jlCode,
                                 @QueryParam("jlType") long jlType,
                                 @QueryParam("targetAccId") long targetAccId,
                                 @QueryParam("dept") boolean department,
                                 @QueryParam("cus") boolean customer,
                                 @QueryParam("ven") boolean vendor,
                                 @QueryParam("pro") boolean projet,
                                 @QueryParam("staff") boolean staff,
                                 @QueryParam("virDept") boolean vDepartment,
                                 @QueryParam("ai1") boolean combo1,
                                 @QueryParam("ai2") boolean combo2,
                                 @QueryParam("ai3") boolean combo3,
                                 @QueryParam("ai4") boolean combo4,
                                 @QueryParam("ai5") boolean combo5,
                                 @QueryParam("ai6") boolean combo6,
                                 @QueryParam("ai7") boolean combo7,
                                 @QueryParam("ai8") boolean combo8,
                                 @QueryParam("ai9") boolean combo9,
                                 @QueryParam("ai10") boolean combo10,
                                 @QueryParam("ai11") boolean combo11,
                                 @QueryParam("ai12") boolean combo12,
                                 @QueryParam("ai13") boolean combo13,
                                 @QueryParam("ai14") boolean combo14,
                                 @QueryParam("ai15") boolean combo15,
                                 @QueryParam("ai16") boolean combo16,
                                 @QueryParam("ai17") boolean combo17,
                                 @QueryParam("ai18") boolean combo18,
                                 @QueryParam("ai19") boolean combo19,
                                 @QueryParam("ai20") boolean combo20,
                                 @QueryParam("ai21") boolean combo21,
                                 @QueryParam("ai22") boolean combo22,
                                 @QueryParam("ai23") boolean combo23,
                                 @QueryParam("ai24") boolean combo24,
                                 @QueryParam("ai25") boolean combo25,
                                 @QueryParam("ai26") boolean combo26,
                                 @QueryParam("ai27") boolean combo27,
                                 @QueryParam("ai28") boolean combo28,
                                 @QueryParam("ai29") boolean combo29,
                                 @QueryParam("ai30") boolean combo30);

    /**
     * @deprecated method is deprecated.
     * @param beId be id
     * @return Response
     */
    @GET
    @Path("/getVoucherMaxDate/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsGetVoucherMaxDate(@PathParam("beId") long beId);
}
