/*
 * Gets budget exchange rates from the BudgetEJB found through JNDI, and reports whether the budget
 * feature flag is on.
 */
package com.zaldator.erp.ac.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.interfaces.local.BudgetLocal;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.logging.CawLog;

import java.util.Date;

public class BudgetUtil {

    public static boolean isBudgetEnabled() {
        return SFUtil.isFlagEnable("l");
    }

    /**
     * Returns null when the EJB lookup fails; the failure is logged, not thrown. The date is
     * passed as text from DateLib.dateTimeToString.
     */
    public static SqlTable getBudgetRateInfo(long curId, long domCurId, Date tDate) {
        BudgetLocal search = null;
        try {
            search = JNDILocator.getInstance().lookupEJB("ce01_ac/BudgetEJB", BudgetLocal.class);
        } catch (Exception ex) {
            CawLog.logException(ex);
        }
        if (search != null) {
            return search.getRate(curId, domCurId, DateLib.dateTimeToString(tDate));
        } else {
            return null;
        }
    }

    /**
     * Currency id 0 gives 0 and the domestic currency gives 1 without any lookup. Otherwise the
     * openRate of the first returned row is used, and a missing EJB or empty rate table also gives
     * 0.
     */
    public static double getBudgetRate(long curId, long domCurId, Date tDate) {
        if (curId == 0l) {
            return 0.0;
        }
        
        if (curId == domCurId) {
            return 1.0;
        }

        BudgetLocal search = null;
        try {
            search = JNDILocator.getInstance().lookupEJB("ce01_ac/BudgetEJB", BudgetLocal.class);
        } catch (Exception ex) {
            CawLog.logException(ex);
        }
        if (search != null) {
            SqlTable rateInfo = search.getRate(curId, domCurId, DateLib.dateTimeToString(tDate));
            if (rateInfo != null && rateInfo.size() > 0) {
                return rateInfo.getDouble(1, "openRate");
            }
        }
        return 0.0;
    }

}
