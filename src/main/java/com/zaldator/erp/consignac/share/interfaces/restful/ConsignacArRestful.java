/*
 * Exposes the deposit-balance query as a JSON GET endpoint under the base path built in
 * ConsignacStaticVar.
 */
package com.zaldator.erp.consignac.share.interfaces.restful;

import com.zaldator.erp.consignac.share.ConsignacStaticVar;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(ConsignacStaticVar.ConsignacRESTFUL.ConsignacAr)
public interface ConsignacArRestful{
    /**
     * The five ids come from URL path segments, while tDate, orderList and loadGroupCo come from
     * request headers. The parameters match the deprecated local signature: recregId is a long and
     * there is no extra flag.
     */
    @GET
    @Path("/getDepositBalance/{beId}/{uId}/{AIId}/{recregId}/{multiRecId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetDepositBalance(@PathParam("beId") long beId, @PathParam("uId") long uId, @PathParam("AIId") long AIId, 
    @PathParam("recregId") long recregId, @PathParam("multiRecId") long multiRecId, @HeaderParam("tDate") String tDate, 
    @HeaderParam("orderList") String orderList, @HeaderParam("loadGroupCo") boolean loadGroupCo);

}
