/*
 * Declares a JAX-RS resource under erp/ac/yearEndVoucher with three GET operations. Each is keyed
 * by a beId path segment and returns a JSON Response built by whichever class implements this
 * interface. The interface holds only routing and parameter binding: the runtime converts the
 * query string into the typed arguments before the implementation runs. All three operations are
 * marked deprecated, so code compiled against them gets warnings.
 */
package com.zaldator.erp.ac.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/ac/yearEndVoucher")
public interface YearEndVoucherRestful {

  /**
   * Binds more than forty query parameters by name. Under JAX-RS rules an absent long arrives as 0
   * and an absent boolean as false, so a request that leaves out startAccPrdId or any flag looks
   * the same as one that sends zero or false. A value that cannot be parsed as a long makes the
   * runtime reject the request before this method runs. For the boolean flags, any text other than
   * true, ignoring case, becomes false.
   */
  @Path("/generateByPeriod/{beId}")
  @GET
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  Response generateByPeriod(@PathParam("beId") long beId,
      @QueryParam("startAccPrdId") long startAccPrdId,
      @QueryParam("endAccPrdId") long endAccPrdId, @QueryParam("staffId") long staffId,
      @QueryParam("jlCode") String jlCode, @QueryParam("jlType") long jlType,
      @QueryParam("targetAccId") long targetAccId, @QueryParam("dept") boolean dept,
      @QueryParam("cus") boolean cus, @QueryParam("ven") boolean ven,
      @QueryParam("pro") boolean pro, @QueryParam("staff") boolean staff,
      @QueryParam("virDept") boolean virDept,
      @QueryParam("ai1") boolean ai1, @QueryParam("ai2") boolean ai2, @QueryParam("ai3") boolean ai3,
      @QueryParam("ai4") boolean ai4, @QueryParam("ai5") boolean ai5, @QueryParam("ai6") boolean ai6,
      @QueryParam("ai7") boolean ai7, @QueryParam("ai8") boolean ai8, @QueryParam("ai9") boolean ai9,
      @QueryParam("ai10") boolean ai10,
      @QueryParam("ai11") boolean ai11, @QueryParam("ai12") boolean ai12, @QueryParam("ai13") boolean ai13,
      @QueryParam("ai14") boolean ai14, @QueryParam("ai15") boolean ai15, @QueryParam("ai16") boolean ai16,
      @QueryParam("ai17") boolean ai17, @QueryParam("ai18") boolean ai18, @QueryParam("ai19") boolean ai19,
      @QueryParam("ai20") boolean ai20,
      @QueryParam("ai21") boolean ai21, @QueryParam("ai22") boolean ai22, @QueryParam("ai23") boolean ai23,
      @QueryParam("ai24") boolean ai24, @QueryParam("ai25") boolean ai25, @QueryParam("ai26") boolean ai26,
      @QueryParam("ai27") boolean ai27, @QueryParam("ai28") boolean ai28, @QueryParam("ai29") boolean ai29,
      @QueryParam("ai30") boolean ai30, @QueryParam("virDeptId") long virDeptId);

  /**
   * The query parameter is named id but binds to jlId, so clients must send id=...; both it and
   * accPrdId become 0 when omitted.
   */
  @Path("/reverse/{beId}")
  @GET
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  Response reverse(@PathParam("beId") long beId, @QueryParam("id") long jlId, @QueryParam("accPrdId") long accPrdId);

  /**
   * Takes its whole input as the single string query parameter data, which the runtime URL-decodes
   * and passes on unparsed; an absent data parameter arrives as null.
   */
  @Path("/generateByAccPeriod/{beId}")
  @GET
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  Response generateByAccPeriod(@PathParam("beId") long beId, @QueryParam("data") String data);
}
