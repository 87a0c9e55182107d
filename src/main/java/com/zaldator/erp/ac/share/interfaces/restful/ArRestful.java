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
 * AR operation interface, for ajax request
 *
 */
@Path("erp/ac/ar")
public interface ArRestful {

    /**
     * load all the os invoice according AI in client
     * @param beId be id
     * @param uId user id
     * @param AIType AI type
     * @return Response
     */
    @GET
    @Path("/getOsInvoice/{beId}/{uId}/{AIId}/{recregId}/{multiRecId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetOsInvoice(@PathParam("beId") long beId, @PathParam("uId") long uId, @HeaderParam("AIType") String AIType,
                                   @PathParam("AIId") long AIId, @PathParam("recregId") long recregId, @PathParam("multiRecId") long multiRecId,
                                   @HeaderParam("sDate") String sDate, @HeaderParam("eDate") String eDate, @HeaderParam("sDDate") String sDDate, @HeaderParam("eDDate") String eDDate,
                                   @HeaderParam("sStaff") String sStaff, @HeaderParam("eStaff") String eStaff, @HeaderParam("loadCrNote") int loadCrNote, @HeaderParam("invList") String invList,
                                   @HeaderParam("sTranType") String sTranType, @HeaderParam("moduleFrom") String moduleFrom, @HeaderParam("loadGroupCo") boolean loadGroupCo);

   /**
    * @deprecated method is deprecated.
     * @param beId long
     * @param uId long
     * @param AIId long
     * @param recregId long
     * @param multiRecId long
     * @param tDate String
     * @param orderList String
     * @param loadGroupCo boolean
     * @return Response
    */
    @GET
    @Path("/getDepositBalance/{beId}/{uId}/{AIId}/{recregId}/{multiRecId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsGetDepositBalance(@PathParam("beId") long beId, @PathParam("uId") long uId, @PathParam("AIId") long AIId, @PathParam("recregId") long recregId, @PathParam("multiRecId") long multiRecId,
                                 @HeaderParam("tDate") String tDate, @HeaderParam("orderList") String orderList, @HeaderParam("loadGroupCo") boolean loadGroupCo);


    /**
     * @deprecated method is deprecated.
     * @param beId long
     * @param uId long
     * @param AIType String
     * @param AIId long
     * @param sourceId long
     * @param sTranId long
     * @param multiRecId long
     * @param sTranType String
     * @param tDate String
     * @param moduleFrom String
     * @return Response
     */
    @GET
    @Path("/getActualRemainDomBalance/{beId}/{uId}/{AIId}/{sourceId}/{sTranId}/{multiRecId}/{sTranType}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsGetActualRemainDomBalance(@PathParam("beId") long beId, @PathParam("uId") long uId, @HeaderParam("AIType") String AIType,
                                          @PathParam("AIId") long AIId, @PathParam("sourceId") long sourceId, @PathParam("sTranId") long sTranId, @PathParam("multiRecId") long multiRecId, @PathParam("sTranType") String sTranType,
                                          @HeaderParam("tDate") String tDate, @HeaderParam("moduleFrom") String moduleFrom);


    /**
     * @deprecated method is deprecated.
     * @param beId be id
     * @param uId user id
     * @param sTranId transaction id
     * @param module module
     * @param code code
     * @return Response
     */
    @GET
    @Path("/getDuplicateCode/{beId}/{uId}/{sTranId}/{module}/{code}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsGetDuplicateCode(@PathParam("beId")long beId, @PathParam("uId")long uId, @PathParam("sTranId")long sTranId, @PathParam("module")String module, @PathParam("code")String code);
}
