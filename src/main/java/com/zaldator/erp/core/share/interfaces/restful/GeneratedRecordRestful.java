/*
 * Deprecated JAX-RS PUT endpoint under erp/generate that takes the source menu, source id and
 * target menu from the path, and subTables and param from HTTP headers.
 */
package com.zaldator.erp.core.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/generate")
public interface GeneratedRecordRestful {

    /**
     * fromId is bound as a String path segment rather than a long, and both header values arrive
     * as raw strings.
     */
    @PUT
    @Path("xgeny/{fromMenu}/{fromId}/{toMenu}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsXGenerateY(@PathParam("fromMenu") String fromMenu, @PathParam("fromId") String fromId, @PathParam("toMenu") String toMenu, @HeaderParam("subTables") String subTables, @HeaderParam("param") String param);
}
