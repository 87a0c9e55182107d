/*
 * Declares the local interface that VenrnPortalUtil looks up by JNDI name and forwards its static
 * calls to. Most methods take no user argument, so the implementation decides which user they
 * apply to.
 */
package com.zaldator.erp.venrnp.share.interfaces.local;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.message.CheckMsg;

import java.util.List;
import java.util.Set;

public interface VenrnPortalLocal {

    List<CheckMsg> checkUniqueIdentity(long portalId);

    JSONObject getPortalNnlKey(long userId, JSONObject data);

    JSONObject checkPortalNnlKey(String nnlKey);

    boolean isVendorPortalUser();

    long getVendorIdPortalUser();

    Set<Long> getAccessibleVendors();

    long getPortalVendor();

    long getPortalVendorContactPerson();

    List<Long> getVendorUsers();

    public Set<Long> getAccessibleProducts();

    List<CheckMsg> updateProFilter(List<Long> userIds, String proFilterCond);

    /**
     * Overload of the no-argument isVendorPortalUser that names the user explicitly.
     */
    boolean isVendorPortalUser(long userId);

}
