package com.zaldator.core.share.restful;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * The entities of the modules at the REST root, as the screens call them ("entity/read/" + module):
 * param is a JSON object of the operation's extra parameters (SeCurdParam.getJsonParam), or "".
 */
@Path("entity")
public interface EntityRestful {

    @GET
    @Path("getIdByCode/{module}")
    Response wsGetIdByCode(@PathParam("module") String module, @QueryParam("menuCode") String menuCode,
            @QueryParam("code") String code, @QueryParam("beId") long beId);

    @POST
    @Path("create/{module}")
    Response wsCreate(@PathParam("module") String module, @QueryParam("menuCode") String menuCode,
            @QueryParam("param") String param);

    @GET
    @Path("read/{module}")
    Response wsRead(@PathParam("module") String module, @QueryParam("menuCode") String menuCode,
            @QueryParam("id") long id, @QueryParam("iRev") int iRev, @QueryParam("param") String param);

    @PUT
    @Path("save/{module}")
    Response wsSave(@PathParam("module") String module, @QueryParam("menuCode") String menuCode,
            @QueryParam("entity") String entity, @QueryParam("param") String param);

    @DELETE
    @Path("delete/{module}")
    Response wsDelete(@PathParam("module") String module, @QueryParam("menuCode") String menuCode,
            @QueryParam("id") long id);
}
