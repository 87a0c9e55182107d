package com.zaldator.erp.ac.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * interface for ajax request Budget query
 *
 */
@Path("erp/ac/budget")
public interface BudgetRestful {

    /**
     *
     * @param curId curId
     * @param domCurId domCurId
     * @param tDate transaction date
     * @return Response
     *
     * @deprecated method is deprecated.
     */
    @GET
    @Path("getRate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsGetRate(@HeaderParam("curId") long curId, @HeaderParam("domCurId") long domCurId, @HeaderParam("tDate") String tDate);
}
