/*
 * Declares a JAX-RS resource under erp/trdgac/stockVoucher with one JSON GET endpoint.
 */
package com.zaldator.erp.trdgac.share.interfaces.restful;

import com.zaldator.erp.trdgac.share.StockAddInStaticVar;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(StockAddInStaticVar.StockAddInRESTFUL.stockVoucher)
public interface StockVoucherRestful {

  /**
   * beId comes from the last URL segment, so getStockVoucherDate/5 binds 5. A non-numeric segment
   * fails conversion to long, and JAX-RS answers 404.
   */
  @GET
  @Path("getStockVoucherDate/{beId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsGetStockVoucherDate(@PathParam("beId") long beId);
}
