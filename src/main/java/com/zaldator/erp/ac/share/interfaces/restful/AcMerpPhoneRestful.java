package com.zaldator.erp.ac.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * AC loadOutstanding, interface for web phone
 *
 */
@Path("erp/ac/merpPhone")
public interface AcMerpPhoneRestful {

    /**
     *
     * @param beListString beId json string
     * @param cusId cus id
     * @param paginJsonString paging string
     * @param sortingJsonString sorting string
     * @param fDate date from
     * @param tDate date to
     * @param fullSettled boolean
     * @return Response
     */
    @GET
    @Path("getAROutInv")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetAROutInv(@HeaderParam("beList") String beListString, @HeaderParam("cusId") long cusId,
                          @HeaderParam("paging") String paginJsonString, @HeaderParam("sorting") String sortingJsonString,
                          @HeaderParam("tDateFrom") String fDate, @HeaderParam("tDateTo") String tDate,
                          @HeaderParam("fullSettled") boolean fullSettled);

    /**
     *
     * @param beListString be id json string
     * @param venId ven id
     * @param paginJsonString paging
     * @param sortingJsonString sorting
     * @param tDateFrom date from
     * @param tDateTo date to
     * @param fullSettled settled
     * @return Response
     */
    @GET
    @Path("getAPOutInv")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetAPOutInv(@HeaderParam("beList") String beListString, @HeaderParam("venId") long venId,
                               @HeaderParam("paging") String paginJsonString, @HeaderParam("sorting") String sortingJsonString,
                               @HeaderParam("tDateFrom") String tDateFrom, @HeaderParam("tDateTo") String tDateTo,
                               @HeaderParam("fullSettled") boolean fullSettled);
}
