package com.zaldator.core.share.restful;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/** The users' own message texts at the REST root, as the settings screens read them ("mess/getMessInfo"). */
@Path("mess")
public interface MessRestful {

    /** The mymess rows of the codes (separated by ';'), as a table. */
    @GET
    @Path("getMessInfo")
    Response wsGetMessInfo(@QueryParam("messCode") String messCode);
}
