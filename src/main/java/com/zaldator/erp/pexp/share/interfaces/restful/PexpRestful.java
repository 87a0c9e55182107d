/*
 * Declares a JAX-RS contract under the "erp/pexp/prepaid" path from PexpStaticVar. Two GET
 * endpoints read data by ids taken from the path. Two POST endpoints void or unvoid a record by
 * sTranId and take their extra options from request headers.
 */
package com.zaldator.erp.pexp.share.interfaces.restful;

import com.zaldator.erp.pexp.share.PexpStaticVar;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(PexpStaticVar.PexpRESTFUL.prepaid)
public interface PexpRestful {
   
  /**
   * Path segments bind to beId and tranId in order, so a non-numeric segment cannot convert to
   * long and is rejected before the method runs.
   */
  @GET
  @Path("/loadPexppaJl/{beId}/{tranId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response loadPexppaJl(
      @PathParam("beId") long beId, 
      @PathParam("tranId") long tranId);
  
  /**
   * reverseNegAmt is a primitive boolean, so a missing header binds as false. The string headers
   * stay null when absent.
   */
  @POST
  @Path("/doVoid/{beId}/{uId}/{sTranId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsDoVoid(
      @PathParam("beId") long beId, 
      @PathParam("uId") long uId, 
      @PathParam("sTranId") long sTranId, 
      @HeaderParam("voidDate") String voidDate,
      @HeaderParam("moduleName") String moduleName,
      @HeaderParam("mainTableName") String mainTableName,
      @HeaderParam("reverseCodeSuffix") String reverseCodeSuffix,
      @HeaderParam("reverseNegAmt") boolean reverseNegAmt);
  
  /**
   * Unvoid reads only the moduleName and mainTableName headers, with no date or reversal options.
   */
  @POST
  @Path("/doUnvoid/{beId}/{uId}/{sTranId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsDoUnvoid(
      @PathParam("beId") long beId, 
      @PathParam("uId") long uId, 
      @PathParam("sTranId") long sTranId,
      @HeaderParam("moduleName") String moduleName,
      @HeaderParam("mainTableName") String mainTableName);
  
  /**
   * This path uses the same beId, uId and sTranId segments as the void calls.
   */
  @GET
  @Path("/getJlList/{beId}/{uId}/{sTranId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsGetJlList(
      @PathParam("beId") long beId, 
      @PathParam("uId") long uId, 
      @PathParam("sTranId") long sTranId);
  
}
