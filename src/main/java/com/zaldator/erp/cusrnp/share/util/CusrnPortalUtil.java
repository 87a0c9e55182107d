/*
 * Gives static access to the CusrnPortalLocal bean. The first call to any public method looks the
 * bean up by its JNDI name and caches it in a shared static field. Each wrapper then passes its
 * arguments and result through unchanged. Double-checked locking keeps concurrent first calls from
 * each finishing their own lookup.
 */
package com.zaldator.erp.cusrnp.share.util;

import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.cusrnp.share.interfaces.local.CusrnPortalLocal;
import com.zaldator.logging.CawLog;

import java.util.List;
import java.util.Set;

public class CusrnPortalUtil {

    /**
     * volatile makes the reference written inside the synchronized block visible to threads
     * reading it in the first, unlocked check.
     */
    private static volatile CusrnPortalLocal cusrnPortal = null;

    private static CusrnPortalLocal getCusrnPortal() {
        if(cusrnPortal == null) {
            synchronized (CusrnPortalUtil.class) {
                // The second check inside the lock stops a thread that waited on the lock from
                // repeating a lookup another thread already completed.
                if(cusrnPortal == null) {
                    try {
                        cusrnPortal = JNDILocator.getInstance().lookupEJB("ce01_cusrnp/cusrnPortalEJB", CusrnPortalLocal.class);
                    } catch (Exception e) {
                        // A failed lookup is only logged and leaves the field null, so this call
                        // returns null and the next call tries the lookup again.
                        CawLog.error(e);
                    }
                }
            }
        }

        return cusrnPortal;
    }

    public static List<CheckMsg> checkUniqueIdentity(long portalId) {
        return getCusrnPortal().checkUniqueIdentity(portalId);
    }

    public static boolean isCustomerPortalUser() {
        return getCusrnPortal().isCustomerPortalUser();
    }

    public static long getCustomerIdPortalUser() {
        return getCusrnPortal().getCustomerIdPortalUser();
    }

    public static Set<Long> getAccessibleCustomers() {
        return getCusrnPortal().getAccessibleCustomers();
    }

    public static long getPortalCustomer() {
        return getCusrnPortal().getPortalCustomer();
    }

    public static long getPortalCustomerContactPerson() {
        return getCusrnPortal().getPortalCustomerContactPerson();
    }

    public static List<Long> getCustomerUsers() {
        return getCusrnPortal().getCustomerUsers();
    }

    public static Set<Long> getAccessibleProducts() {
        return getCusrnPortal().getAccessibleProducts();
    }

    public static List<CheckMsg> updateProFilter(List<Long> userIds, String proFilterCond) {
        return getCusrnPortal().updateProFilter(userIds, proFilterCond);
    }

    public static boolean isCustomerPortalUser(long userId) {
        return getCusrnPortal().isCustomerPortalUser(userId);
    }

}
