/*
 * Gives static access to the CusrnpLocal bean. It uses the same lazy, double-checked JNDI lookup
 * as CusrnPortalUtil, caching the bean in a volatile static field and forwarding both methods
 * unchanged.
 */
package com.zaldator.erp.cusrnp.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.cusrnp.share.interfaces.local.CusrnpLocal;
import com.zaldator.logging.CawLog;

public class CusrnpUtil {

    private static volatile CusrnpLocal cusrnpLocal = null;

    private static CusrnpLocal getCusrnpLocal() {
        if(cusrnpLocal == null) {
            synchronized (CusrnpUtil.class) {
                if(cusrnpLocal == null) {
                    try {
                        cusrnpLocal = JNDILocator.getInstance().lookupEJB("ce01_cusrnp/cusrnpEJB", CusrnpLocal.class);
                    } catch (Exception e) {
                        // On failure the error is only logged and the field stays null, so this
                        // call returns null and the next call tries the lookup again.
                        CawLog.error(e);
                    }
                }
            }
        }

        return cusrnpLocal;
    }

    public static long getAccessProCacheScheduleId() {
        return getCusrnpLocal().getAccessProCacheScheduleId();
    }

    public static boolean runAccessProCacheSchedule(SqlTable srcUser, String srcField) {
        return getCusrnpLocal().runAccessProCacheSchedule(srcUser, srcField);
    }

}
