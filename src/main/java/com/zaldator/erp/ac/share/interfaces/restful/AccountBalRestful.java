package com.zaldator.erp.ac.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * interface for update, reverse, load data of AccountBal
 *
 */
@Path("erp/ac/accbal")
public interface AccountBalRestful {

    /**
     * @deprecated method is deprecated.
     * @param actBeanId long
     * @param actPrdId long
     * @param prdNum int
     * @param finYear int
     * @param period int
     * @param sDate String
     * @param eDate String
     * @return Response
     */
    @GET
    @Path("/updateAccBal/{beId}/{accPeriodId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsUpdateAccBal(@PathParam("beId") long actBeanId, @PathParam("accPeriodId") long actPrdId,
                      @HeaderParam("accPeriod") int prdNum, @HeaderParam("finYear") int finYear,
                      @HeaderParam("period") int period, @HeaderParam("startDate") String sDate,
                      @HeaderParam("endDate") String eDate);

    /**
     * @deprecated method is deprecated.
     * @param actBeanId long
     * @param actPrdId long
     * @param prdNum int
     * @param finYear int
     * @param period int
     * @param sDate String
     * @param eDate String
     * @return Response
     */
    @GET
    @Path("/reverseAccBal/{beId}/{accPeriodId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsReverseAccBal(@PathParam("beId") long actBeanId, @PathParam("accPeriodId") long actPrdId,
                             @HeaderParam("accPeriod") int prdNum, @HeaderParam("finYear") int finYear,
                             @HeaderParam("period") int period, @HeaderParam("startDate") String sDate,
                             @HeaderParam("endDate") String eDate);

    /**
     * @deprecated method is deprecated.
     * @param primary long
     * @param actId long
     * @param transactionId long
     * @param moduleName String
     * @param tranDate String
     * @return Response
     */
    @GET
    @Path("/loadAccBal/{beId}/{accId}/{sTranId}/{moduleName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsLoadAccBal(@PathParam("beId") long primary, @PathParam("accId") long actId,
                          @PathParam("sTranId") long transactionId, @PathParam("moduleName") String moduleName, @HeaderParam("tDate") String tranDate);

    /**
     * @deprecated method is deprecated.
     * @param beId long
     * @param dateInput String
     * @return Response
     */
    @GET
    @Path("/loadPrdStatus/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsLoadPrdStatus(@PathParam("beId") long beId,  @HeaderParam("dateList") String dateInput);

    /**
     * check if the periods are running close account balance
     * @param gaId be id
     * @return Response
     *
     * @deprecated method is deprecated.
     */
    @GET
    @Path("/isRunningCloseAccBal/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsIsRunningCloseAccBal(@PathParam("beId") long gaId);

    /**
     * sets auto close period of the be
     * @param gaId be id
     * @param action ON/OFF
     * @param days close days
     * @param closeTime close time
     * @param userIds userList
     * @return Response
     *
     * @deprecated method is deprecated.
     */
    @GET
    @Path("/setAutoCloseAccBal/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsSetAutoCloseAccBal(@PathParam("beId")long gaId, @HeaderParam("action")int action, @HeaderParam("autoCloseDays")  int days,
                                     @HeaderParam("autoCloseTime")  String closeTime,@HeaderParam("alertUserList")  String userIds);

}
