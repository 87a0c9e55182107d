package com.zaldator.erp.ac.share.interfaces.restful;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * void/unvoid interface for web phone
 *
 */
@Path("erp/ac/voidunvoid")
public interface VoidUnvoidRestful {

    /**
     * @deprecated method is deprecated.
     * @param beId be id
     * @param uId user id
     * @param trandsactionId transaction id
     * @param voidDate void date
     * @param module module
     * @param tableName main table name
     * @param voidText reverse code
     * @param reverseAmtNeg reverse negative amount
     * @return Response
     */
    @POST
    @Path("/doVoid/{beId}/{uId}/{sTranId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsDoVoid(@PathParam("beId") long beId, @PathParam("uId") long uId, @PathParam("sTranId") long trandsactionId,
                      @HeaderParam("voidDate") String voidDate, @HeaderParam("moduleName") String module,
                      @HeaderParam("mainTableName") String tableName, @HeaderParam("reverseCode") String voidText,
                      @HeaderParam("reverseNegAmt") boolean reverseAmtNeg);


    /**
     * @deprecated method is deprecated.
     * @param beId long
     * @param uId long
     * @param trandsactionId long
     * @param module String
     * @param tableName String
     * @return Response
     */
    @POST
    @Path("/doUnvoid/{beId}/{uId}/{sTranId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsDoUnvoid(@PathParam("beId") long beId, @PathParam("uId") long uId, @PathParam("sTranId") long trandsactionId,
                        @HeaderParam("moduleName") String module, @HeaderParam("mainTableName") String tableName);

    /**
     * @deprecated method is deprecated.
     * @param beId  beId
     * @param module module
     * @return Response
     */
    @GET
    @Path("/getGenCode/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsGetGenCode(@PathParam("beId") long beId, @HeaderParam("moduleName") String module);

    /**
     * void tran
     * @param jsonObject void configuration as json
     * @return Response
     */
    @POST
    @Path("/voidTran")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response voidTran(JSONObject jsonObject);

    /**
     * unvoid tran
     * @param jsonObject unvoid configuration as json
     * @return Response
     */
    @POST
    @Path("/unvoidTran")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response unvoidTran(JSONObject jsonObject);
}
