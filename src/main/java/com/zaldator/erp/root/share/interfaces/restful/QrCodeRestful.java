/*
 * JAX-RS interface at erp/root/qrCode with four GET endpoints that all produce JSON. They return a
 * quick-look table, a settled set, a setting id by module type and a QR code by module type.
 */
package com.zaldator.erp.root.share.interfaces.restful;

import com.zaldator.erp.root.share.RootStaticVar;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(RootStaticVar.RootRESTFUL.qrCode)
public interface QrCodeRestful {

  /**
   * Takes the whole module list as one JSON string query parameter, and unlike the other endpoints
   * it declares no consumed type.
   */
  @GET
  @Path("getQuickLookTable")
  @Produces(MediaType.APPLICATION_JSON)
  Response getQuickLookTable(@QueryParam("moduleArrayJson") String moduleArrayJson);

  @GET
  @Path("getSettledSet")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response getSettledSet();

  /**
   * The URL segment getInfoId maps to the Java method getSettingId, so the two names differ.
   */
  @GET
  @Path("getInfoId/{moduleType}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response getSettingId(@PathParam("moduleType") String moduleType);

  @GET
  @Path("loadQrCode/{moduleType}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response loadQrCode(@PathParam("moduleType") String moduleType);

}
