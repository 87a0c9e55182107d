package com.zaldator.core.share.restful;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/** The program's images at the REST root, as the screens link them ("image/getImage/" + imgCode). */
@Path("image")
public interface ImageRestful {

    @GET
    @Path("getImage/{code}")
    Response wsGetImage(@PathParam("code") String imgCode, @QueryParam("thumbnail") boolean thumbnail);
}
