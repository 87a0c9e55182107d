/*
 * Gives static access to the bean registered under ce01_venrnp/venrnpEJB. Each public method gets
 * the bean through getVenrnpLocal and passes its arguments straight through. The lookup runs
 * lazily on first use, and its result is kept in a static field for the life of the class.
 */
package com.zaldator.erp.venrnp.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.venrnp.share.interfaces.local.VenrnpLocal;
import com.zaldator.logging.CawLog;

import java.util.List;

public class VenrnpUtil {

    /**
     * Shared by all callers. Volatile makes the double-checked lazy initialization in
     * getVenrnpLocal publish the reference safely across threads.
     */
    private static volatile VenrnpLocal venrnpLocal;

    private static VenrnpLocal getVenrnpLocal() {
        if (venrnpLocal == null) {
            synchronized (VenrnpUtil.class) {
                if (venrnpLocal == null) {
                    try {
                        venrnpLocal = JNDILocator.getInstance().lookupEJB("ce01_venrnp/venrnpEJB", VenrnpLocal.class);
                    } catch (Exception ex) {
                        // On failure the error is only logged and null is returned, so the
                        // delegating method throws NullPointerException. Later calls attempt the
                        // lookup again.
                        CawLog.error(ex);
                    }
                }
            }
        }
        return venrnpLocal;
    }

    public static SqlEntity readPurchaseQuotation(long id) {
        return getVenrnpLocal().readPurchaseQuotation(id);
    }

    public static List<CheckMsg> savePurchaseQuotation(long originalId, List<SqlEntity> entityList) {
        return getVenrnpLocal().savePurchaseQuotation(originalId, entityList);
    }

    public static long getAccessProCacheScheduleId() {
        return getVenrnpLocal().getAccessProCacheScheduleId();
    }

    public static boolean runAccessProCacheSchedule(SqlTable srcUser, String srcField) {
        return getVenrnpLocal().runAccessProCacheSchedule(srcUser, srcField);
    }
}
