package com.zaldator.erp.core.share.interfaces.restful;

import com.zaldator.core.share.annotation.CawWsMethod;
import com.zaldator.core.share.annotation.CawWsParam;
import com.zaldator.core.share.annotation.CawWsReturn;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Closing settings REST API.
 */
@Path("erp/closedSetting")
public interface ClosedSettingRestful {

    /**
     * Deprecated form that passes identities as path segments and footerIds as a query parameter.
     */
    @GET
    @Path("loadData/{uId}/{beId}/{module}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsLoadData(@PathParam("uId") long uId, @PathParam("beId") long beId, @PathParam("module") String module, @QueryParam("footerIds") String footerIds);

    /**
     * Deprecated form that takes isclosing as an int. The newer updateData path takes beCode and a
     * boolean isClosing as query parameters, and tranInfo is a JSON array encoded in the query
     * string.
     */
    @GET
    @Path("updateData/{uId}/{beId}/{module}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsUpdateData(@PathParam("uId") long uId, @PathParam("beId") long beId, @PathParam("module") String module, @QueryParam("isclosing") int isclosing, @QueryParam("tranInfo") String tranInfo);

    /**
     * ERP to Batch Update the Invalid Status of Document
     *  Close only for SO / DN
     *
     * @param module        For Close Transactions Form
     * @param beCode        ex. Use the BE Code TWD01
     * @param isClosing     Closing is true
     * @param tranInfoList  "tranInfoList": [
     *                          {"docNo": "PO100923", "lineNo": "02", "lot": "A5678"},
     *                          {"docNo": "PO100923", "lineNo": "03", "lot": "A3456"},
     *                          {"docNo": "PO100922", "lineNo": "04", "lot": "A1234"}
     *                       ]
     * @return Response
     */
    @CawWsMethod(info = "Close/unclose transactions",
            input = {
                    @CawWsParam(name = "module", type = "String", desc = "Module name.(Required)"),
                    @CawWsParam(name = "beCode", type = "String", desc = "Business Entity Code(Required)"),
                    @CawWsParam(name = "isClosing", type = "boolean", desc = "isclosing(Required)"),
                    @CawWsParam(name = "tranInfo", type = "json", desc = "JSONArray(tranId(Required) & proId & lot) ")
            },
            output = @CawWsReturn(type = "json", desc = "JSONArray(tranId,proId,lot,noChange)")
    )
    @GET
    @Path("updateData")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsUpdateData(@QueryParam("module") String module, @QueryParam("beCode") String beCode, @QueryParam("isClosing") boolean isClosing, @QueryParam("tranInfo") String tranInfoList);
}
