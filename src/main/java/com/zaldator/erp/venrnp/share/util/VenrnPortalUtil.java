/*
 * Gives static access to the bean registered under ce01_venrnp/venrnPortalEJB, so callers need no
 * injection. Every public method obtains the bean through getVenrnPortal, which resolves it once
 * and caches it in a shared static field. Each method then passes its arguments through and
 * returns the bean's result unchanged.
 */
package com.zaldator.erp.venrnp.share.util;

import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.venrnp.share.interfaces.local.VenrnPortalLocal;
import com.zaldator.logging.CawLog;

import java.util.List;
import java.util.Set;

public class VenrnPortalUtil {

    /**
     * Volatile so that a reference assigned inside the synchronized block is fully visible to
     * threads that read it in the unlocked first check.
     */
    private static volatile VenrnPortalLocal venrnPortal;

    private static VenrnPortalLocal getVenrnPortal() {
        if (venrnPortal == null) {
            synchronized (VenrnPortalUtil.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each doing the lookup.
                if (venrnPortal == null) {
                    try {
                        venrnPortal = JNDILocator.getInstance().lookupEJB("ce01_venrnp/venrnPortalEJB", VenrnPortalLocal.class);
                    } catch (Exception ex) {
                        // A failed lookup is only logged and the field stays null. The calling
                        // method then throws NullPointerException, and the next call retries the
                        // lookup.
                        CawLog.error(ex);
                    }
                }
            }
        }
        return venrnPortal;
    }

    public static List<CheckMsg> checkUniqueIdentity(long portalId) {
        return getVenrnPortal().checkUniqueIdentity(portalId);
    }

    public static boolean isVendorPortalUser() {
        return getVenrnPortal().isVendorPortalUser();
    }

    public static long getVendorIdPortalUser() {
        return getVenrnPortal().getVendorIdPortalUser();
    }

    public static Set<Long> getAccessibleVendors() {
        return getVenrnPortal().getAccessibleVendors();
    }

    public static long getPortalVendor() {
        return getVenrnPortal().getPortalVendor();
    }

    public static long getPortalVendorContactPerson(){
        return getVenrnPortal().getPortalVendorContactPerson();
    }

    public static List<Long> getVendorUsers() {
        return getVenrnPortal().getVendorUsers();
    }

    public static Set<Long> getAccessibleProducts() {
        return getVenrnPortal().getAccessibleProducts();
    }

    public static List<CheckMsg> updateProFilter(List<Long> userIds, String proFilterCond) {
        return getVenrnPortal().updateProFilter(userIds, proFilterCond);
    }

    public static boolean isVendorPortalUser(long userId) {
        return getVenrnPortal().isVendorPortalUser(userId);
    }
}
