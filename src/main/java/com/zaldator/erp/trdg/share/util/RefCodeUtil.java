/*
 * Sets up a search parameter so that a lookup lists reference codes for a vendor or a customer.
 * Each method first picks three names based on the source document type and on the business
 * entity's reference-control setting: the search name, the detail alias that holds the code, and
 * the header path that holds partner, status and date. It then sets these on the StParameter and
 * adds a product description extra field. Last, it appends one condition string whose #alias#
 * tokens point to those paths. A zero partner id gives a condition that matches nothing.
 */
package com.zaldator.erp.trdg.share.util;

import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;

public class RefCodeUtil {
    public static void resetPurchaseRefCode(StParameter param, long beId, long refId, long curId, Date tDate
            , String sourceType, long sourceId, String sourceLot, long proId) {
        String stSearch = "";
        String mainInfo = "";
        String stInfo = "";
        // When vendor reference control is off, the code comes from the footer of the source
        // document type. For example, "po" gives alias pofooter, header path pofooter.hId.multipo
        // and search poRefCode. Any type not listed falls back to the v_venref view, used as both
        // alias and header.
        if (!TradeUtil.isVenRefCtrl(beId)) {
            switch (sourceType) {
                case "vqu":
                    stInfo = "vqufooter";
                    mainInfo = "vqufooter.hId.multivqu";
                    stSearch = "vquRefCode";
                    break;
                case "po":
                    stInfo = "pofooter";
                    mainInfo = "pofooter.hId.multipo";
                    stSearch = "poRefCode";
                    break;
                case "an":
                    stInfo = "anfooter";
                    mainInfo = "anfooter.hId.multian";
                    stSearch = "anRefCode";
                    break;
                case "pret":
                    stInfo = "pretfooter";
                    mainInfo = "pretfooter.hId.pretven";
                    stSearch = "pretRefCode";
                    break;
                case "pi":
                    stInfo = "pifooter";
                    mainInfo = "pifooter.hId.multipi";
                    stSearch = "piRefCode";
                    break;
                case "asi":
                    stInfo = "asifooter";
                    mainInfo = "asifooter.hId.multiasi";
                    stSearch = "asiRefCode";
                    break;
                default:
                    // The suffix "1" selects a different search when a product is given, so proId
                    // 5 gives purchaseRefCode1 and proId 0 gives purchaseRefCode.
                    stSearch = "purchaseRefCode" + (proId == 0? "" : "1");
                    String tableName = "v_venref";
                    stInfo = tableName;
                    mainInfo = tableName;
                    break;

            }
        } else {
            // With control on, codes come from venreft lines under the mainvenref header, whatever
            // the sourceType.
            stSearch = "venRefCode" + (proId == 0? "" : "1");
            mainInfo = "venreft.hId.mainvenref";
            stInfo = "venreft";
        }
        param.setStSearch(stSearch);
        param.setFormat(null);
        // The product description is read through the detail alias, so it follows whichever table
        // was chosen above.
        param.addExtraField(stInfo + ".proId.pro.desc");
        // No vendor, or the "oldso" type, gets the always-false condition 1 = 2, so the lookup
        // returns nothing instead of every code.
        if (refId == 0 || sourceType.equals("oldso")) {
            param.getAppendConds().add(MacUtil.simpleCond("1 = 2"));
        } else {
            StringBuffer cond = new StringBuffer();
            // For "asi" the header is matched on asnRefId instead of venId. Every path requires an
            // approved header and a non-empty code.
            cond.append("#").append(mainInfo).append(sourceType.equals("asi")? "#.asnRefId = " : "#.venId = ").append(refId)
                    .append(" and #").append(mainInfo).append("#.status = N'").append(ApvStatus.Approved.getValue()).append("' and #")
                    .append(stInfo).append("#.refCode != '' ");
            // The business entity filter always applies to document footers, but applies to the
            // controlled table only when venref is kept separate per entity.
            if (!TradeUtil.isVenRefCtrl(beId) || MacUtil.isBESeparate("venref")) {
                cond.append(" and #").append(stInfo).append("#.beId = ").append(beId);
            }
            if (proId != 0) {
                cond.append(" and #").append(stInfo).append("#.proId = ").append(proId);
            }
            // Controlled codes are limited by the expired flag, while document codes are limited
            // to headers dated no later than tDate, as formatted by DateLib.
            if (TradeUtil.isVenRefCtrl(beId)) {
                cond.append(" and #").append(stInfo).append("#.expired = 0");
            } else {
                cond.append(" and #").append(mainInfo).append("#.tDate <= '")
                        .append(DateLib.dateToString(tDate)).append("'");
            }
            // The currency, document id, completion and lot filters apply only to document sources
            // other than "pro". A sourceId of 0 or an empty lot skips its filter.
            if (!TradeUtil.isVenRefCtrl(beId) && !sourceType.equals("pro")) {
                cond.append(" and #").append(mainInfo).append("#.curId = ").append(curId);
                if (sourceId != 0) {
                    cond.append(" and #").append(mainInfo).append("#.id = ").append(sourceId);
                }
                if (sourceType.equals("po")) {
                    cond.append(" and #").append(stInfo).append("#.completed = 0");
                }
                if (StringLib.isNotEmpty(sourceLot)) {
                    // Single quotes are doubled so the lot stays inside the N'' literal.
                    cond.append(" and #").append(stInfo).append("#.lot = N'").append(sourceLot.replace("'", "''")).append("'");
                }
            }
            param.getAppendConds().add(MacUtil.simpleCond(cond.toString()));
        }
    }

    /**
     * Sales counterpart driven by the customer reference-control setting. Here "oldso" is a normal
     * source, there is no curId filter, "aso" matches on asnRefId, and only refId 0 forces an
     * empty result.
     */
    public static void resetSalesRefCode(StParameter param, long beId, long refId, long curId, Date tDate
            , String sourceType, long sourceId, String sourceLot, long proId) {
        String stSearch = "";
        String mainInfo = "";
        String stInfo = "";
        if (!TradeUtil.isCusRefCtrl(beId)) {
            switch (sourceType) {
                case "oldqu":
                    stInfo = "qufooter";
                    mainInfo = "qufooter.hId.multiqu";
                    stSearch = "quRefCode";
                    break;
                case "oldso":
                    stInfo = "sofooter";
                    mainInfo = "sofooter.hId.multiso";
                    stSearch = "soRefCode";
                    break;
                case "dn":
                    stInfo = "dnfooter";
                    mainInfo = "dnfooter.hId.multidn";
                    stSearch = "dnRefCode";
                    break;
                case "sret":
                    stInfo = "sretfooter";
                    mainInfo = "sretfooter.hId.multisret";
                    stSearch = "sretRefCode";
                    break;
                case "siso":
                    stInfo = "sifooter";
                    mainInfo = "sifooter.hId.multisi";
                    stSearch = "siRefCode";
                    break;
                case "aso":
                    stInfo = "asofooter";
                    mainInfo = "asofooter.hId.multiaso";
                    stSearch = "asoRefCode";
                    break;
                default:
                    stSearch = "salesRefCode" + (proId == 0? "" : "1");
                    String tableName = "v_cusref";
                    stInfo = tableName;
                    mainInfo = tableName;
                    break;

            }
        } else {
            stSearch = "cusRefCode" + (proId == 0? "" : "1");
            stInfo = "cusreft";
            mainInfo = "cusreft.hId.maincusref";
        }
        param.setStSearch(stSearch);
        param.setFormat(null);
        param.addExtraField(stInfo + ".proId.pro.desc");
        if (refId == 0) {
            param.getAppendConds().add(MacUtil.simpleCond("1 = 2"));
        } else {
            StringBuffer cond = new StringBuffer();
            cond.append("#").append(mainInfo).append(sourceType.equals("aso")? "#.asnRefId = " : "#.cusId = ")
                    .append(refId).append(" and #").append(mainInfo).append("#.status = N'").append(ApvStatus.Approved.getValue()).append("' and #")
                    .append(stInfo).append("#.refCode != ''");
            // Same rule as the purchase side: entity filter on document footers, and on cusreft
            // only when cusref is separate per entity.
            if (!TradeUtil.isCusRefCtrl(beId) || MacUtil.isBESeparate("cusref")) {
                cond.append(" and #").append(stInfo).append("#.beId = ").append(beId);
            }
            if (proId != 0) {
                cond.append(" and #").append(stInfo).append("#.proId = ").append(proId);
            }
            if (TradeUtil.isCusRefCtrl(beId)) {
                cond.append(" and #").append(stInfo).append("#.expired = 0");
            } else {
                cond.append(" and #").append(mainInfo).append("#.tDate <= '").append(DateLib.dateToString(tDate)).append("'");
            }
            if (!TradeUtil.isCusRefCtrl(beId) && !sourceType.equals("pro")) {
                if (sourceId != 0) {
                    cond.append(" and #").append(mainInfo).append("#.id = ").append(sourceId);
                }
                // completed = 0 keeps only open order lines for "oldso", as "po" does on the
                // purchase side.
                if (sourceType.equals("oldso")) {
                    cond.append(" and #").append(stInfo).append("#.completed = 0");
                }
                if (StringLib.isNotEmpty(sourceLot)) {
                    cond.append(" and #").append(stInfo).append("#.lot = N'").append(sourceLot.replace("'", "''")).append("'");
                }
            }

            param.getAppendConds().add(MacUtil.simpleCond(cond.toString()));
        }
    }
}
