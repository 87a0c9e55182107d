package com.zaldator.core.share.restful;

import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/** The user-defined fields at the REST root, as the attribute types add their columns to the modules' tables ("udfField/saveField"). */
@Path("udfField")
public interface UdfFieldRestful {

    /** Adds the field (a UdfField as JSON) to its table. */
    @POST
    @Path("saveField")
    Response wsSaveField(@QueryParam("udfFieldJson") String udfFieldJson);

    /** Drops the field of the udffield row from its table. */
    @DELETE
    @Path("deleteField")
    Response wsDeleteField(@QueryParam("fieldId") long fieldId, @QueryParam("menuCode") String menuCode);
}
