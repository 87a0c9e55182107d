/*
 * Declares the JAX-RS endpoints of this module under the "mfc" root; every method is a POST
 * declared to consume plain text and produce JSON, and each returns a raw Response built by the
 * implementation. Inputs arrive three ways: path segments, HTTP headers, and, for the calc and
 * drill methods, an unannotated String that JAX-RS binds to the request body. Every method except
 * wsFormat takes uId as a path segment, and several take beId before it. An omitted header is
 * injected as null for String parameters and 0 for int ones. Under the JAX-RS rules, a path
 * segment that is not a valid long yields 404 and an int header that fails conversion yields 400,
 * both before the method runs.
 */
package com.zaldator.erp.mfc.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Root segment for every path below, so wsGetInfo, for example, is reached at
 * mfc/info/{beId}/{uId} under the application's base path.
 */
@Path("mfc")
public interface MfcRestful {

  /**
   * Takes its only inputs from the two path segments and declares no body or header parameter.
   */
  @POST
  @Path("/info/{beId}/{uId}")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsGetInfo(@PathParam("beId") long beId, @PathParam("uId") long uId);

  /**
   * lookup is a single path segment, so a value containing a slash does not match this template;
   * cond and fields come from headers and are null when absent.
   */
  @POST
  @Path("/infoSearch/{beId}/{uId}/{lookup}")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsGetInfoSearch(@PathParam("beId") long beId, @PathParam("uId") long uId,
      @PathParam("lookup") String lookup, @HeaderParam("cond") String cond, @HeaderParam("fields") String fields);

  /**
   * The only endpoint without path parameters, so all seven inputs, uId included, come from
   * headers; a missing defat arrives as 0.
   */
  @POST
  @Path("/format")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsFormat(@HeaderParam("type") String type, @HeaderParam("frmType") String frmType,
      @HeaderParam("code") String code, @HeaderParam("desc") String desc, @HeaderParam("criteriaInfo") String criteriaInfo,
      @HeaderParam("defat") int defat, @HeaderParam("uId") long uId);

  /**
   * Besides accrange and accNature, takes ten numbered ms/me header pairs, msaccgp1 with meaccgp1
   * through msaccgp10 with meaccgp10; either half of a pair may be absent and then arrives as
   * null.
   */
  @POST
  @Path("/formatChacc/{beId}/{uId}")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsFormatChacc(@PathParam("beId") long beId, @PathParam("uId") long uId,
      @HeaderParam("accrange") String accrange, @HeaderParam("accNature") String accNature,
      @HeaderParam("msaccgp1") String msaccgp1, @HeaderParam("meaccgp1") String meaccgp1,
      @HeaderParam("msaccgp2") String msaccgp2, @HeaderParam("meaccgp2") String meaccgp2,
      @HeaderParam("msaccgp3") String msaccgp3, @HeaderParam("meaccgp3") String meaccgp3,
      @HeaderParam("msaccgp4") String msaccgp4, @HeaderParam("meaccgp4") String meaccgp4,
      @HeaderParam("msaccgp5") String msaccgp5, @HeaderParam("meaccgp5") String meaccgp5,
      @HeaderParam("msaccgp6") String msaccgp6, @HeaderParam("meaccgp6") String meaccgp6,
      @HeaderParam("msaccgp7") String msaccgp7, @HeaderParam("meaccgp7") String meaccgp7,
      @HeaderParam("msaccgp8") String msaccgp8, @HeaderParam("meaccgp8") String meaccgp8,
      @HeaderParam("msaccgp9") String msaccgp9, @HeaderParam("meaccgp9") String meaccgp9,
      @HeaderParam("msaccgp10") String msaccgp10, @HeaderParam("meaccgp10") String meaccgp10);

  /**
   * Takes lang plus paired ms/me headers for accno, uplvlacc, slm, the same ten accgp pairs as
   * wsFormatChacc, nature and acccur, giving 31 header strings in all.
   */
  @POST
  @Path("/retrieveChacc/{beId}/{uId}")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsRetrieveChacc(@PathParam("beId") long beId, @PathParam("uId") long uId, @HeaderParam("lang") String lang,
      @HeaderParam("msaccno") String msaccno, @HeaderParam("meaccno") String meaccno,
      @HeaderParam("msuplvlacc") String msuplvlacc, @HeaderParam("meuplvlacc") String meuplvlacc,
      @HeaderParam("msslm") String msslm, @HeaderParam("meslm") String meslm,
      @HeaderParam("msaccgp1") String msaccgp1, @HeaderParam("meaccgp1") String meaccgp1,
      @HeaderParam("msaccgp2") String msaccgp2, @HeaderParam("meaccgp2") String meaccgp2,
      @HeaderParam("msaccgp3") String msaccgp3, @HeaderParam("meaccgp3") String meaccgp3,
      @HeaderParam("msaccgp4") String msaccgp4, @HeaderParam("meaccgp4") String meaccgp4,
      @HeaderParam("msaccgp5") String msaccgp5, @HeaderParam("meaccgp5") String meaccgp5,
      @HeaderParam("msaccgp6") String msaccgp6, @HeaderParam("meaccgp6") String meaccgp6,
      @HeaderParam("msaccgp7") String msaccgp7, @HeaderParam("meaccgp7") String meaccgp7,
      @HeaderParam("msaccgp8") String msaccgp8, @HeaderParam("meaccgp8") String meaccgp8,
      @HeaderParam("msaccgp9") String msaccgp9, @HeaderParam("meaccgp9") String meaccgp9,
      @HeaderParam("msaccgp10") String msaccgp10, @HeaderParam("meaccgp10") String meaccgp10,
      @HeaderParam("msnature") String msnature, @HeaderParam("menature") String menature,
      @HeaderParam("msacccur") String msacccur, @HeaderParam("meacccur") String meacccur);

  /**
   * Uses the same criteriaInfo header name as wsFormat, but here beId and uId come from the path.
   */
  @POST
  @Path("/retrieveT/{beId}/{uId}")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsRetrieveT(@PathParam("beId") long beId, @PathParam("uId") long uId, @HeaderParam("criteriaInfo") String criteriaInfo);

  /**
   * domcur, cur and the msdate/medate pair arrive as raw strings, so any date parsing or range
   * check is left to the implementation.
   */
  @POST
  @Path("/retrieveRate/{beId}/{uId}")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsRetrieveRate(@PathParam("beId") long beId, @PathParam("uId") long uId, @HeaderParam("domcur") String domcur,
      @HeaderParam("cur") String cur, @HeaderParam("msdate") String msdate,
      @HeaderParam("medate") String medate);

  /**
   * Keyed by uId alone in the path; moduleName and com come from headers.
   */
  @POST
  @Path("/retrieveMaster/{uId}")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsRetrieveMaster(@PathParam("uId") long uId, @HeaderParam("moduleName") String moduleName,
      @HeaderParam("com") String com);

  /**
   * Receives paramJArray as one header string rather than as the request body.
   */
  @POST
  @Path("/retrieveReportParam/{uId}")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsRetrieveReportParam(@PathParam("uId") long uId,
      @HeaderParam("paramJArray") String paramJArray);

  /**
   * cacheKey comes from a header, while data is the unannotated parameter that receives the whole
   * request body as text.
   */
  @POST
  @Path("/calcFormula/{uId}")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsCalcFormula(@PathParam("uId") long uId, @HeaderParam("cacheKey") String cacheKey, String data);

  /**
   * Apart from the uId segment, the request body bound to data is the only input.
   */
  @POST
  @Path("/drillBalance/{uId}")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsDrillBalance(@PathParam("uId") long uId, String data);

  /**
   * Same inputs as wsDrillBalance, plus a lang header.
   */
  @POST
  @Path("/drillLedger/{uId}")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsDrillLedger(@PathParam("uId") long uId, @HeaderParam("lang") String lang, String data);

  /**
   * crp is an int header, so an omitted value becomes 0.
   */
  @POST
  @Path("/drillJournal/{uId}")
  @Consumes(MediaType.TEXT_PLAIN)
  @Produces(MediaType.APPLICATION_JSON)
  Response wsDrillJournal(@PathParam("uId") long uId, @HeaderParam("crp") int crp, String data);
}
