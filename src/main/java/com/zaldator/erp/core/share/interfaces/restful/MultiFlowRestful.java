/*
 * Declares deprecated JAX-RS endpoints under erp/multiFlow: one POST, one PUT and one GET, all
 * exchanging JSON. The first two take a source module name and an entity id from the path.
 */
package com.zaldator.erp.core.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("erp/multiFlow")
public interface MultiFlowRestful {
    
    @Deprecated
    @POST
    @Path("genMultiFlow/{fromModule}/{entityId}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsXGenerateY (@PathParam("fromModule") String fromModule,
                           @PathParam("entityId") Long entityId,
                           @QueryParam("itemNo") String itemNo);

    /**
     * Both the source pair (fromModule, entityId) and the target pair (tarModule, tarId) are
     * required path segments, so all four must be present for the route to match.
     */
    @Deprecated
    @PUT
    @Path("undoMultiFlow/{fromModule}/{entityId}/{tarModule}/{tarId}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsUndoFlow (@PathParam("fromModule") String fromModule,
                         @PathParam("entityId") Long entityId,
                         @PathParam("tarModule") String tarModule,
                         @PathParam("tarId") Long tarId);

    /**
     * The path segment flowId binds to the parameter targetId.
     */
    @Deprecated
    @GET
    @Path("chkUsed/{flowId}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsCheckFLowUsed (@PathParam("flowId") Long targetId);
}
