/*
 * Declares one deprecated PUT under erp/sf whose only input is a JSON string carried in the sf
 * header, not in the request body.
 */
package com.zaldator.erp.core.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("erp/sf")
public interface SFRestful {

    @Deprecated
    @PUT
    @Path("/updateSF")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsUpdateSFFlag(@HeaderParam("sf") String sfJson);
}
