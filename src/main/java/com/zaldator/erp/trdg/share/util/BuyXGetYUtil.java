/*
 * Holds the transaction codes that take part in buy-X-get-Y and reads the business entity setting
 * that turns the feature on.
 */
package com.zaldator.erp.trdg.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.util.MacUtil;

public class BuyXGetYUtil {
    static String[] bgxyTrans = {"uplist", "oldqu", "oldso", "dn", "sret", "siso", "aso",
            "vqu", "po", "an", "pret", "pi", "asi"};

    /**
     * Returns the shared array itself, so a caller that changes it affects all later callers.
     */
    public static String[] getBgxyTran(){
        return bgxyTrans;
    }
    /**
     * False when beId has no setting row; otherwise the value of the first row's enableBuyXGetY.
     */
    public static boolean enableBuyXGetY(Long beId) {
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile != null && beFile.size() > 0) {
            return beFile.getBoolean(1, "enableBuyXGetY");
        }
        return false;
    }
}
