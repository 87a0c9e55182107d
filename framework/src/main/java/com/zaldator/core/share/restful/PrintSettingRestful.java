package com.zaldator.core.share.restful;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * The print settings at the REST root, as the report screens and the print read them: the default
 * format and direct print of a provider's documents in a business entity and screen
 * (printcountsetting), and each user's own default format (userdefprint).
 */
@Path("printSetting")
public interface PrintSettingRestful {

    @GET
    @Path("isDirectPrint")
    Response wsIsDirectPrint(@QueryParam("beId") long beId, @QueryParam("menuCode") String menuCode,
            @QueryParam("provider") String provider);

    @GET
    @Path("loadGlobalDefaultFormat")
    Response wsLoadGlobalDefaultFormat(@QueryParam("beId") long beId, @QueryParam("menuCode") String menuCode,
            @QueryParam("provider") String provider);

    @GET
    @Path("loadUserDefFormat")
    Response wsLoadUserDefFormat(@QueryParam("beId") long beId, @QueryParam("module") String module,
            @QueryParam("provider") String provider);

    /** data: the table that loadUserDefFormat answered, as JSON. */
    @PUT
    @Path("saveUserDefFormat")
    Response wsSaveUserDefFormat(@QueryParam("data") String data);
}
