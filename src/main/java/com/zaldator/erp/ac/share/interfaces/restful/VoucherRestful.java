/*
 * Declares five deprecated JAX-RS endpoints under erp/ac/voucher. One GET reads a count by table
 * id, and two GETs load transactions or vouchers for a batch journal run, filtered by option,
 * module and date query parameters. A POST generates vouchers and a PUT reverts them, and each of
 * these two takes a JSON body.
 */
package com.zaldator.erp.ac.share.interfaces.restful;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Every method consumes and produces JSON and returns a raw Response, so implementations decide
 * the status codes and payload layout. The two batchGenJL load calls share the same three String
 * query parameters, and any of these left out of the request binds as null rather than failing the
 * call.
 */
@Path("erp/ac/voucher")
public interface VoucherRestful {
  /**
   * @deprecated api is deprecated.
   * @param tableId id
   * @return Response
   */
  @GET
  @Path("moduleData/{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  Response wsGetVoucherPostCount(@PathParam("id") long tableId);

  /**
   * @deprecated api is deprecated.
   * @param beId be id
   * @param tranOption transaction option
   * @param module module
   * @param date date
   * @return Response
   */
  @GET
  @Path("batchGenJL/loadTransaction/{beId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  Response wsGetBatchGenJLLoadTran(@PathParam("beId") long beId, @QueryParam("tranOption") String tranOption, @QueryParam("module") String module, @QueryParam("date") String date);

  /**
   * @deprecated api is deprecated.
   */
  @GET
  @Path("batchGenJL/loadVoucher/{beId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  Response wsGetBatchGenJLLoadVoucher(@PathParam("beId") long beId,
                                      @QueryParam("tranOption") String tranOption,
                                      @QueryParam("module") String module,
                                      @QueryParam("date") String date);
  /**
   * @deprecated api is deprecated.
   */
  @POST
  @Path("batchGenJL/genVoucher/{beId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  Response wsBatchGenJLVoucher(@PathParam("beId") long beId, JSONObject jsonObject);

  /**
   * @deprecated api is deprecated.
   */
  @PUT
  @Path("batchGenJL/revertVoucher/{beId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  Response wsRevertGenJLVoucher(@PathParam("beId") long beId, JSONObject jsonObject);

}
