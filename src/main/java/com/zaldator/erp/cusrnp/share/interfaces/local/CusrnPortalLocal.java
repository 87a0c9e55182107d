/*
 * Declares the local bean contract that CusrnPortalUtil looks up through JNDI and forwards to;
 * getPortalNnlKey and checkPortalNnlKey have no static wrapper there, so callers of those two need
 * the bean itself.
 */
package com.zaldator.erp.cusrnp.share.interfaces.local;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.message.CheckMsg;

import java.util.List;
import java.util.Set;

public interface CusrnPortalLocal {

    List<CheckMsg> checkUniqueIdentity(long portalId);

    JSONObject getPortalNnlKey(long userId, JSONObject userProfileJO);

    JSONObject checkPortalNnlKey(String nnlKey);

    boolean isCustomerPortalUser();

    long getCustomerIdPortalUser();

    Set<Long> getAccessibleCustomers();

    long getPortalCustomer();

    long getPortalCustomerContactPerson();

    List<Long> getCustomerUsers();

    Set<Long> getAccessibleProducts();

    List<CheckMsg> updateProFilter(List<Long> userIds, String proFilterCond);

    /**
     * Overload taking an explicit user id, unlike the no-argument isCustomerPortalUser above.
     */
    boolean isCustomerPortalUser(long userId);

}
