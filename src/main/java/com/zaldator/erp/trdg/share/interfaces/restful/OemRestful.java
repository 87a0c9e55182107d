/*
 * Maps one GET under erp/trdg/oem that takes a business entity id from the path and the source id,
 * date and source kind from headers. A missing oemSourceId header arrives as null because the
 * parameter is boxed.
 */
package com.zaldator.erp.trdg.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/trdg/oem")
public interface OemRestful {

    @GET
    @Path("loadOemData/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsLoadOemData(@PathParam("beId") Long beId, @HeaderParam("oemSourceId") Long oemSourceId,
                              @HeaderParam("tDate") String tDate, @HeaderParam("oemSource") String oemSource);
}
