/*
 * Declares the JAX-RS read contract under erp/trdg/stock for stock-level, location, lot-number and
 * stock-take queries, all returning JSON Responses. Path segments carry keys such as entity,
 * product and as-at date, and query strings carry optional filters. The deprecated methods take
 * some inputs from headers instead. Primitive parameters turn an omitted value into 0 or false,
 * while boxed and String ones turn it into null, so the implementation sees different empty values
 * depending on the declared type.
 */
package com.zaldator.erp.trdg.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/trdg/stock")
public interface StockRestful {

  /**
   * beId is a primitive long path segment, and menuList is optional text that arrives as null when
   * omitted.
   */
  @GET
  @Path("{beId}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  @Deprecated
  Response wsGetStkInfo(@PathParam("beId") final long beId,
                        @QueryParam("menuList") String menuList);

  /**
   * All four path ids are primitive longs, so each segment must parse as a number for the method
   * to be reached. param is a free-form query string.
   */
  @GET
  @Path("viewLotnoLvl/{beId}/{proId}/{locId}/{lotNoId}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  Response wsViewLotnoLvl(@PathParam("beId") final long beId,
      @PathParam("proId") final long proId,
      @PathParam("locId") final long locId,
      @PathParam("lotNoId") final long lotNoId,
      @QueryParam("param") final String param);

  /**
   * The boxed Long and String filters arrive as null when omitted. The six boolean flags default
   * to false, so a caller must send, for example, showLoc=true to turn that option on.
   */
  @GET
  @Path("viewLocLvl/{beId}/{proId}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  Response wsViewLocLvl(@PathParam("beId") final Long beId,
                        @PathParam("proId") final Long proId,
                        @QueryParam("unitId") final Long unitId,
                        @QueryParam("tranId") final Long tranId,
                        @QueryParam("tranType") final String tranType,
                        @QueryParam("locTypeId") final Long locTypeId,
                        @QueryParam("asAt") final String asAt,
                        @QueryParam("showLoc") final boolean showLoc,
                        @QueryParam("showLotno") final boolean showLotno,
                        @QueryParam("includeNonApv") final boolean includeNonApv,
                        @QueryParam("maxDeci") final boolean maxDeci,
                        @QueryParam("excludeExpiredLoc") final boolean excludeExpiredLoc);


  /**
   * tranId, tranType, asAt and availTypeId are null when absent. Only includeNonApv is primitive,
   * so it falls back to false.
   */
  @GET
  @Path("viewAvailLvl/{beId}/{proId}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  Response wsViewAvailLvl(@PathParam("beId") final Long beId,
                          @PathParam("proId") final Long proId,
                          @QueryParam("tranId") final Long tranId,
                          @QueryParam("tranType") final String tranType,
                          @QueryParam("asAt") final String asAt,
                          @QueryParam("availTypeId") final Long availTypeId,
                          @QueryParam("includeNonApv") final boolean includeNonApv);

  /**
   * Mixes path and query binding: beId and uId come from the path, while tDate, proList and type
   * are optional query strings.
   */
  @GET
  @Path("getStockTake/{beId}/{uId}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  @Deprecated
  Response wsGetSt_stock(@PathParam("beId") final long beId, @PathParam("uId") final long uId,
                         @QueryParam("tDate") final String tDate, @QueryParam("proList") final String proList, @QueryParam("type") final String type);

  /**
   * id is the only path input. kDate and kStatus come from headers and are null when the request
   * omits them.
   */
  @GET
  @Path("updateMove/{id}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  @Deprecated
  Response wsUpdateMove(@PathParam("id") final long id, @HeaderParam("kDate") final String kDate,
                        @HeaderParam("kStatus") final String kStatus);

  /**
   * asAt is the only path segment, and uId is taken from the query string rather than the path.
   * uId, apv and showDualQty are primitive, so omitting any of them passes 0 instead of rejecting
   * the request.
   */
  @GET
  @Path("jviewLvl/{asAt}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  Response wsJViewLvl(@QueryParam("uId") final long uId,
                      @PathParam("asAt") final String asAt,
                      @QueryParam("beList") final String beList,
                      @QueryParam("proList") final String proList,
                      @QueryParam("seriesList") final String seriesList,
                      @QueryParam("udfAttList") final String udfAttList,
                      @QueryParam("apv") final int apv,
                      @QueryParam("showDualQty") final int showDualQty);

  /**
   * Every filter here, including beId, is bound as text. Only loadAll is a primitive int, so it
   * defaults to 0 when omitted.
   */
  @GET
  @Path("getStockLotno/{asAt}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  Response wsGetLotno(@PathParam("asAt") final String asAt,
                      @QueryParam("beId") final String beId,
                      @QueryParam("proList") final String proList,
                      @QueryParam("apv") final String apv,
                      @QueryParam("tranType") final String tranType,
                      @QueryParam("tranId") final String tranId,
                      @QueryParam("virDeptId") final String virDeptId,
                      @QueryParam("loadAll") final int loadAll);

  /**
   * tranId is a primitive long, so an omitted value becomes 0, while the other query strings
   * become null.
   */
  @GET
  @Path("getStock/{asAt}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  Response wsGetStock(@PathParam("asAt") final String asAt,
                      @QueryParam("beId") final String beId,
                      @QueryParam("proList") final String proList,
                      @QueryParam("tranType") final String tranType,
                      @QueryParam("tranId") final long tranId);
}
