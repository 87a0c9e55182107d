/*
 * Static helpers that test a module name against the fixed vatTrans list and build a map of
 * default decimal settings for a given beId.
 */
package com.zaldator.erp.ztrdgvat.share.util;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.HashMap;
import java.util.Map;

public class VatTrdgUtil {
    /**
     * Holds thirteen module names; isFilterModule differs from isVatModule only for uplist, which
     * it rejects before consulting this list.
     */
    static String[] vatTrans = {"uplist", "oldqu", "oldso", "dn", "sret", "siso", "vqu", "po", "an", "pret", "pi", "aso", "asi"};

    public static boolean isVatModule(String moduleName){
        // Names that StringLib.isEmpty flags return false before the lookup in vatTrans.
        if (StringLib.isEmpty(moduleName)) {
            return false;
        }
        return MacUtil.isIn(moduleName, vatTrans);
    }
    //filter for the vat items at query row's up lists

    public static boolean isFilterModule(String moduleName){
        if (StringLib.isEmpty(moduleName)) {
            return false;
        }
        return !moduleName.equals("uplist") && MacUtil.isIn(moduleName, vatTrans);
    }

    /**
     * Builds a new map on each call with five lookups: up and preTaxUp take
     * TradeUtil.getUpDecimal(beId), while amt, preTaxAmt and taxAmt take
     * MacUtil.getAmtDecimal(beId).
     */
    public static Map<String, Integer> getDefDeciMapping(long  beId){
        Map<String, Integer> decimapMapping = new HashMap<>();
        decimapMapping.put("up", TradeUtil.getUpDecimal(beId));
        decimapMapping.put("preTaxUp", TradeUtil.getUpDecimal(beId));
        decimapMapping.put("amt", MacUtil.getAmtDecimal(beId));
        decimapMapping.put("preTaxAmt", MacUtil.getAmtDecimal(beId));
        decimapMapping.put("taxAmt", MacUtil.getAmtDecimal(beId));
        return decimapMapping;
    }
}
