package com.zaldator.core.share.restful;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * The local view of the program's CawJrPrint bean, looked up by JNDILocator, and the print at the
 * REST root ("jrPrint/printPdf"): paramDto is the report DTO as JSON, dtoClass its class.
 */
@Path("jrPrint")
public interface CawJrPrintRestful {

    @POST
    @Path("printPdf")
    Response printPdf(@QueryParam("paramDto") String paramDto, @QueryParam("dtoClass") String dtoClass,
            @QueryParam("menuCode") String menuCode, @QueryParam("skipLog") boolean skipLog);
}
