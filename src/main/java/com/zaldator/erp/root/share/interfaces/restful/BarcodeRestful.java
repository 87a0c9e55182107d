/*
 * JAX-RS interface mounted at erp/root/barcode for barcode lookup and generation, and each of its
 * four endpoints declares JSON as both consumed and produced type. The two generation endpoints
 * both overload wsGenBarcode and are told apart only by path. One takes a ZXing format and content
 * plus width and height query parameters, and the other takes a module name and id.
 */
package com.zaldator.erp.root.share.interfaces.restful;

import com.google.zxing.BarcodeFormat;
import com.zaldator.erp.root.share.RootStaticVar;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(RootStaticVar.RootRESTFUL.barcode)
public interface BarcodeRestful {

  @GET
  @Path("getBarcodeInfo/{barcodeKey}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsGetBarcodeInfo(@PathParam("barcodeKey") String barcodeKey);

  @GET
  @Path("getBarcode/{barcodeKey}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsGetBarcode(@PathParam("barcodeKey") String barcodeKey);

  /**
   * The format segment is converted with the enum's valueOf, so it must match a constant name
   * exactly, for example QR_CODE.
   */
  @POST
  @Path("genBarcode/{barcodeFormat}/{barcodeContent}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsGenBarcode(@PathParam("barcodeFormat") BarcodeFormat barcodeFormat,
      @PathParam("barcodeContent") String barcodeContent, @QueryParam("width") int width,
      @QueryParam("height") int height);

  @POST
  @Path("genBarcodebyModule/{moduleName}/{moduleId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsGenBarcode(@PathParam("moduleName") String moduleName, @PathParam("moduleId") long moduleId);

}
