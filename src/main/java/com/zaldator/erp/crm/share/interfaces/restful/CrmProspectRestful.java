/*
 * Exposes three prospect and customer operations over JAX-RS under the crmProspect path, each as a
 * deprecated POST that produces JSON. Although each method declares a JSON request body, every
 * argument is read from a query parameter, so callers must URL-encode the JSON strings into the
 * query. wsUpdateCus returns a list of CheckMsg, while both copy methods return one.
 */
package com.zaldator.erp.crm.share.interfaces.restful;

import com.zaldator.core.share.message.CheckMsg;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("crmProspect")
public interface CrmProspectRestful {

    @Deprecated
    @POST
    @Path("copyToCus")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public CheckMsg wsCopyToCus(final @QueryParam("prospectJson") String prospectJson, @QueryParam("paramJson") String paramJson);

    @Deprecated
    @POST
    @Path("updateCus")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<CheckMsg> wsUpdateCus(final @QueryParam("prospectJson") String prospectJson, @QueryParam("linkCusJson") String linkCusJson, @QueryParam("selectedFields") String selectedFields);

    @Deprecated
    @POST
    @Path("copyToProspect")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public CheckMsg wsCopyToProspect(final @QueryParam("cusJson") String cusJson, @QueryParam("paramJson") String paramJson);


}
