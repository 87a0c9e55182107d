/*
 * Maps endpoints under erp/trdg/merpPhone for reading settings, customers, vendors, products,
 * barcodes, search results, history, fulfilment lists, prices, templates and entities, and for
 * saving or deleting an order and adding a customer contact. Almost every argument is bound from a
 * request header rather than from the URL or body, so a client sends filters, paging, sorting and
 * even the JSON of an order as header values. Methods scoped to one entity read a numeric beId
 * header, while list methods read a beList string that the implementation parses. Each method
 * returns a Response carrying the implementation's JSON.
 */
package com.zaldator.erp.trdg.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/trdg/merpPhone")
public interface MerpPhoneRestful {

    /**
     * Because beId is a primitive long, a missing header binds as 0, and a non-numeric value makes
     * JAX-RS reply 400 before the method runs.
     */
    @GET
    @Path("getAppSetting")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetAppSetting(@HeaderParam("beId") long beId, @HeaderParam("tranType") String tranType);

    /**
     * deciOnly is a primitive boolean header, so omitting it yields false. Conversion uses
     * Boolean.valueOf, so any text other than a case-insensitive true also yields false.
     */
    @GET
    @Path("getModuleSetting")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetModuleSetting(@HeaderParam("beList") String beList, @HeaderParam("tranType") String tranType, @HeaderParam("deciOnly") boolean deciOnly);

    /**
     * paging and sorting arrive as opaque strings. The same keyword, paging and sorting trio
     * recurs on the vendor and product lists.
     */
    @GET
    @Path("getCustomer")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetCusList(@HeaderParam("beList") String beList, @HeaderParam("keyword") String keyword, @HeaderParam("paging") String paging, @HeaderParam("sorting") String sorting, @HeaderParam("tranType") String tranType);

    /**
     * The customer id is the only path value. A request to plain getCustomer matches wsGetCusList
     * instead, since the two templates differ only by this segment.
     */
    @GET
    @Path("getCustomer/{cusId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetCusInfo(@HeaderParam("beList") String beList, @PathParam("cusId") long cusId, @HeaderParam("tranType") String tranType);

    @GET
    @Path("getVendor")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetVenList(@HeaderParam("beList") String beList, @HeaderParam("keyword") String keyword, @HeaderParam("paging") String paging, @HeaderParam("sorting") String sorting, @HeaderParam("tranType") String tranType);

    @GET
    @Path("getVendor/{venId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetVenInfo(@HeaderParam("beList") String beList, @PathParam("venId") long venId, @HeaderParam("tranType") String tranType);

    /**
     * asAt is the one extra header compared with the customer and vendor lists. It is passed
     * through as text, so its date format is left to the implementation.
     */
    @GET
    @Path("getProduct")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetProList(@HeaderParam("beList") String beList, @HeaderParam("keyword") String keyword, @HeaderParam("asAt") String asAt, @HeaderParam("paging") String paging, @HeaderParam("sorting") String sorting, @HeaderParam("tranType") String tranType);

    @GET
    @Path("getProduct/{proId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetProInfo(@HeaderParam("beList") String beList, @HeaderParam("asAt") String asAt, @PathParam("proId") long proId, @HeaderParam("tranType") String tranType);

    /**
     * locId is a primitive long header, so a missing location arrives as 0 and cannot be told
     * apart from an explicit 0.
     */
    @GET
    @Path("getProBarcode")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetProBarcode(@HeaderParam("beId") long beId, @HeaderParam("keyword") String keyword, @HeaderParam("locId") long locId, @HeaderParam("tDate") String tDate, @HeaderParam("param") String param);

    /**
     * refId and formatId default to 0 and nonapproved to false when their headers are absent, so
     * the implementation sees those defaults rather than null.
     */
    @GET
    @Path("getSearch")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetSearch(@HeaderParam("beId") long beId, @HeaderParam("stSearch") String stSearch, @HeaderParam("keyword") String keyword, @HeaderParam("paging") String paging, @HeaderParam("tranType") String tranType, @HeaderParam("refId") long refId, @HeaderParam("param") String param, @HeaderParam("formatId") long formatId, @HeaderParam("nonapproved") boolean nonapproved);

    /**
     * wsGetSalesHistory and wsGetPurHistory have the same shape, differing only in cusList and
     * cusFilter versus venList and venFilter. sDate and eDate stay strings for the implementation
     * to parse.
     */
    @GET
    @Path("getSalesHistory")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetSalesHistory(@HeaderParam("beList") String beList, @HeaderParam("tranType") String tranType, @HeaderParam("sDate") String sDate, @HeaderParam("eDate") String eDate, @HeaderParam("cusList") String cusList, @HeaderParam("cusFilter") String cusFilter, @HeaderParam("proFilter") String proFilter, @HeaderParam("paging") String paging, @HeaderParam("sorting") String sorting);

    @GET
    @Path("getPurHistory")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetPurHistory(@HeaderParam("beList") String beList, @HeaderParam("tranType") String tranType, @HeaderParam("sDate") String sDate, @HeaderParam("eDate") String eDate, @HeaderParam("venList") String venList, @HeaderParam("venFilter") String venFilter, @HeaderParam("proFilter") String proFilter, @HeaderParam("paging") String paging, @HeaderParam("sorting") String sorting);

    /**
     * Adds an sEtd and eEtd range and a closeStatus filter to the date range. wsGetPurFulfill
     * mirrors it with sEta, eEta and the vendor filters.
     */
    @GET
    @Path("getSalesFulfill")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetSalesFulfill(@HeaderParam("beList") String beList, @HeaderParam("sDate") String sDate, @HeaderParam("eDate") String eDate, @HeaderParam("sEtd") String sEtd, @HeaderParam("eEtd") String eEtd, @HeaderParam("cusList") String cusList, @HeaderParam("cusFilter") String cusFilter, @HeaderParam("proFilter") String proFilter, @HeaderParam("closeStatus") String closeStatus, @HeaderParam("paging") String paging, @HeaderParam("sorting") String sorting);

    @GET
    @Path("getPurFulfill")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetPurFulfill(@HeaderParam("beList") String beList, @HeaderParam("sDate") String sDate, @HeaderParam("eDate") String eDate, @HeaderParam("sEta") String sEta, @HeaderParam("eEta") String eEta, @HeaderParam("venList") String venList, @HeaderParam("venFilter") String venFilter, @HeaderParam("proFilter") String proFilter, @HeaderParam("closeStatus") String closeStatus, @HeaderParam("paging") String paging, @HeaderParam("sorting") String sorting);

    /**
     * rate is a primitive double header: a missing rate arrives as 0.0, and text that
     * Double.valueOf cannot parse causes a 400 reply.
     */
    @GET
    @Path("getTranPro")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetTranPro(@HeaderParam("beId") long beId, @HeaderParam("proSearch") String proSearch, @HeaderParam("proFilter") String proFilter, @HeaderParam("refCode") String refCode, @HeaderParam("cliId") long cliId, @HeaderParam("curId") long curId, @HeaderParam("rate") double rate, @HeaderParam("virDeptId") long virDeptId, @HeaderParam("tranType") String tranType, @HeaderParam("upOrigin") String upOrigin, @HeaderParam("descOrigin") String descOrigin, @HeaderParam("paging") String paging, @HeaderParam("sorting") String sorting, @HeaderParam("idList") String idList);

    /**
     * Twenty header values feed one price request. Each numeric quantity, unit, VAT percentage and
     * discount defaults to 0 when its header is missing, so a caller that omits qty2 and unit2Id
     * sends 0 and 0.
     */
    @GET
    @Path("getTranPrice")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetTranPrice(@HeaderParam("beId") long beId, @HeaderParam("cliId") long cliId, @HeaderParam("curId") long curId, @HeaderParam("rate") double rate, @HeaderParam("proId") long proId, @HeaderParam("qty1") double qty1, @HeaderParam("unit1Id") long unit1Id, @HeaderParam("qty2") double qty2, @HeaderParam("unit2Id") long unit2Id, @HeaderParam("qty") double qty, @HeaderParam("unitId") long unitId, @HeaderParam("vatPer") double vatPer, @HeaderParam("disc") double disc, @HeaderParam("virDeptId") long virDeptId, @HeaderParam("tranType") String tranType, @HeaderParam("upOrigin") String upOrigin, @HeaderParam("descOrigin") String descOrigin, @HeaderParam("weightUnit") String weightUnit, @HeaderParam("measUnit") String measUnit, @HeaderParam("tDate") String tDate);

    @GET
    @Path("getTemplate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetTemplate(@HeaderParam("beId") long beId, @HeaderParam("templateId") long templateId);

    @GET
    @Path("getEntity")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetEntity(@HeaderParam("beId") long beId, @HeaderParam("moduleName") String moduleName, @HeaderParam("entityId") long entityId);

    /**
     * Unlike most methods here, this one takes the quotation id only from the path and reads no
     * beId header.
     */
    @GET
    @Path("getSalesQu/{quId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetSalesQu(@PathParam("quId") long quId);

    @GET
    @Path("valueChange")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsValueChange(@HeaderParam("beId") long beId, @HeaderParam("tranType") String tranType, @HeaderParam("fieldName") String fieldName, @HeaderParam("param") String param);

    /**
     * The order's main, footer, charge and remark sections each travel as a JSON string in their
     * own header. The POST declares no body parameter, so content sent in the body is not bound.
     */
    @POST
    @Path("saveTranOrder")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsSaveTranOrder(@HeaderParam("beId") long beId, @HeaderParam("templateId") long templateId, @HeaderParam("tranType") String tranType, @HeaderParam("jsonMain") String jsonMain, @HeaderParam("jsonFooter") String jsonFooter, @HeaderParam("jsonCharge") String jsonCharge, @HeaderParam("jsonRemark") String jsonRemark);

    /**
     * Both identifying values are headers. A DELETE sent with neither header reaches the method
     * with a null moduleName and an entityId of 0.
     */
    @DELETE
    @Path("deleteTranOrder")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsDeleteTranOrder(@HeaderParam("moduleName") String moduleName, @HeaderParam("entityId") long entityId);

    /**
     * The contact JSON is read from the jsonContact header, while the customer id comes from the
     * path.
     */
    @POST
    @Path("addCusContact/{cusId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsAddCusContact(@HeaderParam("beId") long beId, @PathParam("cusId") long cusId, @HeaderParam("jsonContact") String jsonContact);

}
