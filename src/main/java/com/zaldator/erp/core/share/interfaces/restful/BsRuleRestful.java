package com.zaldator.erp.core.share.interfaces.restful;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Business rule REST API. Both getBsRules paths share one prefix and differ only by the trailing
 * beId segment. Likewise, chkBsRules with an extra key segment returns a single JSONObject instead
 * of a JSONArray, so clients must match the response shape to the path they call.
 */
@Path("erp/bsrule")
public interface BsRuleRestful {

    /**
     * BsRules => BsRuleItem Object
     *
     * @param ruleType Module name Code
     * @return BsRule
     */
    @GET
    @Path("getBsRules/{module}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    JSONArray wsGetBsRules(@PathParam("module") String ruleType);

    /**
     * BsRules => BsRuleItem Object
     *
     * @param ruleType Module name Code
     * @param beId     Business Entity Id
     * @return BsRule
     */
    @GET
    @Path("getBsRules/{module}/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    JSONArray wsGetBsRules(@PathParam("module") String ruleType, @PathParam("beId") Long beId);

    /**
     * Check Data Structure Validation
     *
     * @param ruleType Module name Code
     * @param id       Business Entity Id
     * @return BsRule
     */
    @GET
    @Path("chkBsRules/{module}/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    JSONArray wsChkBsRules(@PathParam("module") String ruleType, @PathParam("id") Long id);

    /**
     * Check specific key result in BS-Rule
     *
     * @param ruleType Module name Code
     * @param id       Business Entity Id
     * @param checkKey Check Key
     * @return BsRule key
     */
    @GET
    @Path("chkBsRules/{module}/{id}/{key}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    JSONObject wsChkBsRules(@PathParam("module") String ruleType, @PathParam("id") Long id, @PathParam("key") String checkKey);

    /**
     * BsRule Setting Menu Function
     * @param beId Business Entity Id
     * @return BsRule
     */
    @GET
    @Path("getRuleSetting/{beId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsGetAllBsRules(@PathParam("beId") Long beId);
}
