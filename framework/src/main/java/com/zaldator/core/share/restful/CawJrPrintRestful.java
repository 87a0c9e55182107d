package com.zaldator.core.share.restful;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** The print service: prints documents to files with a report format. */
@Path("jrPrint")
public interface CawJrPrintRestful {

    /**
     * Prints the records of paramDto, a print options object of class dtoClass in JSON, with the
     * format of its report code, one file each. Answers {fileDir, fileNames: [{fileName, id,
     * preview}]}, and noApvInfo or fulCountInfo with the codes of the records left out because
     * they are not approved or printed as often as allowed. skipLog leaves the print out of the
     * print log.
     */
    @POST
    @Path("printPdf")
    @Produces(MediaType.APPLICATION_JSON)
    Response printPdf(@QueryParam("paramDto") String paramDto, @QueryParam("dtoClass") String dtoClass, @QueryParam("menuCode") String menuCode, @QueryParam("skipLog") boolean skipLog);
}
