/*
 * Builds and runs a stored-procedure call that returns price or description data for a set of
 * products. The procedure is chosen from the lookup origin and, for transaction origins, from a
 * module type. getProPriceData and getProDescData only fix the isPrice flag and hand off to
 * getPriceDescData. That method resolves the module type, picks the procedure name, adjusts the
 * virtual department and reference business entity, and appends arguments in the order each
 * procedure expects. It can also reduce unit prices and costs by their discount, and keeps no
 * state between calls.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.meta.origin.LatestTran;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class ProPriceDesc {

    public SqlTable getProPriceData(String moduleName, Long beId, Long uId, Long refId, Long virDeptId, String date, String origin, Boolean nonApproved, SqlTable proData, String[] proFields, String jsonParam) {
        return getPriceDescData(moduleName, true, beId, uId, refId, virDeptId, date, origin, nonApproved, proData, proFields, jsonParam);
    }

    public SqlTable getProDescData(String moduleName, Long beId, Long uId, Long refId, Long virDeptId, String date, String origin, Boolean nonApproved, SqlTable proData, String[] proFields, String jsonParam) {
        return getPriceDescData(moduleName, false, beId, uId, refId, virDeptId, date, origin, nonApproved, proData, proFields, jsonParam);
    }

    /**
     * Returns null when no procedure matches, otherwise the procedure's result table; origin is
     * compared with equals, so it must not be null.
     */
    public SqlTable getPriceDescData(String moduleName, Boolean isPrice, Long beId, Long uId, Long refId, Long virDeptId, String date, String origin, Boolean nonApproved, SqlTable proData, String[] proFields, String jsonParam) {
        String moduleType = "";
        // Origins PRO, STD and UPLIST need no module type; every other origin gets one from the
        // lastTran in jsonParam or from the origin code. The same three-way test later decides
        // whether the module type is passed as an argument.
        if (!origin.equals("PRO") && !origin.equals("STD") && !origin.equals("UPLIST")) {
            moduleType = getModuleType(origin, jsonParam);
        }

        String proc = "";
        if (isPrice) {
            proc = getPriceProcName(moduleType, beId, origin, jsonParam);
        } else {
            proc = getDescProcName(moduleType, beId, origin, jsonParam);
        }
        // An empty name means neither the origin nor the module type maps to a procedure for the
        // requested kind of data.
        if (proc.isEmpty()) {
            return null;
        }

        // Stock editors send -1 instead of refId, so the reference is not matched against the
        // product.
        boolean matchRefOfProduct = TradeUtil.isStockEditor(moduleName) ? false : true;
        // Virtual department is only passed when enabled for price or description respectively
        if ((isPrice && TradeUtil.useVirDeptPrice(beId)) || (!isPrice && TradeUtil.useVirDeptDesc(beId))) {
        } else {
            // -1 is sent when the BE has not enabled virtual departments for the requested kind of
            // data; the value is only appended for sales or purchase module types or UPLIST.
            virDeptId = -1l;
        }

        long refBeId = beId;
        // Shared reference data is looked up with BE 0
        if (("CUSREF".equals(origin) && !MacUtil.isBESeparate("cusref")) || ("VENREF".equals(origin) && !MacUtil.isBESeparate("venref"))) {
            refBeId = 0l;
        }

        // Defaults apply when jsonParam is empty, parses to null or lacks a key; these three
        // options are only sent to the two multi2 price procedures.
        boolean considerUnit = false, considerGroupCo = false;
        String considerGroupCoLevel = "";
        if (!StringLib.isEmpty(jsonParam)) {
            JSONObject param = JSON.parseObject(jsonParam);
            if (param != null) {

                if (param.containsKey("considerUnit")) {
                    considerUnit = param.getBooleanValue("considerUnit");
                }
                if (param.containsKey("considerGroupCo")) {
                    considerGroupCo = param.getBooleanValue("considerGroupCo");
                }
                if (param.containsKey("considerGroupCoLevel")) {
                    considerGroupCoLevel = param.getString("considerGroupCoLevel");
                }
            }
        }

        // Arguments in order are reference BE, user, 1 or 0 for nonApproved, refId or -1, the
        // product XML built from proFields, and date. The date literal is left open so that each
        // later branch closes the quote with "', ".
        StringBuffer sql = new StringBuffer();
        sql.append("CALL ").append(proc).append("(").append(refBeId)
                .append(", ").append(uId)
                .append(", ").append(nonApproved ? 1 : 0)
                .append(", ").append((matchRefOfProduct ? refId : -1))
                .append(", '").append(MacXMLUtil.buildXmlString(proData, proFields))
                .append("', '").append(escapeSql(date));

        if (!origin.equals("PRO") && !origin.equals("STD") && !origin.equals("UPLIST")) {
            sql.append("', '").append(escapeSql(moduleType));
        }

        // Example: a sales module type selects getsales_price_multi2, and the call ends 'date',
        // 'moduleType', 1, 0, 'level', virDeptId).
        if (isPrice && MacUtil.isIn(proc, new String[]{"getsales_price_multi2", "getpurchase_price_multi2"})) {
            sql.append("', ").append(considerUnit ? 1 : 0)
                    .append(", ").append(considerGroupCo ? 1 : 0)
                    .append(", ").append("'").append(escapeSql(considerGroupCoLevel));
        }
        // Only sales and purchase module types and UPLIST take the virtual department as a final
        // numeric argument; every other call ends after the last quoted string.
        if (TradeUtil.isSalesEditor(moduleType) || TradeUtil.isPurchaseEditor(moduleType) || origin.equals("UPLIST")) {
            sql.append("', ").append(virDeptId).append(")");
        } else {
            sql.append("')");
        }

        SqlTable myTable = CawDs.getSqlResult(sql.toString());

        // When needNetUc is true, each row's up and uc, whichever columns exist, is reduced by its
        // disc percentage and rounded to the BE's decimals. For example, up 200 with disc 15
        // becomes 200 × 0.85 = 170.
        if (myTable != null && myTable.size() > 0 && !StringLib.isEmpty(jsonParam)) {
            JSONObject param = JSON.parseObject(jsonParam);
            if (param.containsKey("needNetUc") && ConvertLib.toBoolean(param.get("needNetUc"))) {
                boolean updateUp = myTable.isFieldExist("up");
                boolean updateUc = myTable.isFieldExist("uc");
                if (updateUp || updateUc) {
                    for (int rec : myTable) {
                        if (updateUp) {
                            myTable.setValue(rec, "up", MathLib.round(myTable.getDouble(rec, "up") * (1 - myTable.getDouble(rec, "disc") / 100d), TradeUtil.getUpDecimal(beId)));
                        }
                        if (updateUc) {
                            myTable.setValue(rec, "uc", MathLib.round(myTable.getDouble(rec, "uc") * (1 - myTable.getDouble(rec, "disc") / 100d), TradeUtil.getUcDecimal(beId)));
                        }
                    }
                }
            }
        }

        return myTable;
    }

    /**
     * Fixed origins map directly to procedures and others map by module type; an empty string
     * makes the caller return null. beId and jsonParam are not used.
     */
    private String getPriceProcName(String moduleType, long beId, String origin, String jsonParam) {
        if (origin.equals("PRO")) {
            return "getprice_multi";
        } else if (origin.equals("STD")) {
            return "getstdc_multi";
        } else if (origin.equals("UPLIST")) {
            return "getuplist_multi";
        } else {
            if (TradeUtil.isSalesEditor(moduleType)) {
                return "getsales_price_multi2";
            } else if (TradeUtil.isPurchaseEditor(moduleType)) {
                return "getpurchase_price_multi2";
            } else {
                return "";
            }
        }
    }

    /**
     * Unlike the price lookup, STD has no fixed description procedure, while CUSREF and VENREF
     * share getrefdesc_multi. The remaining origins fall back to the module type.
     */
    private String getDescProcName(String moduleType, long beId, String origin, String jsonParam) {
        if (origin.equals("PRO")) {
            return "getprodesc_multi";
        } else if (origin.equals("UPLIST")) {
            return "getuplistdesc_multi";
        } else if (origin.equals("CUSREF") || origin.equals("VENREF")) {
            return "getrefdesc_multi";
        } else {
            if (TradeUtil.isSalesEditor(moduleType)) {
                return "getsales_desc_multi";
            } else if (TradeUtil.isPurchaseEditor(moduleType)) {
                return "getpurchase_desc_multi";
            } else {
                return "";
            }
        }
    }

    /**
     * A lastTran object in jsonParam takes precedence, and its module is returned as is. Otherwise
     * the origin code maps to a lower-case module type, with GRN mapping to "an" and unknown codes
     * to an empty string.
     */
    private String getModuleType(String lookupType, String jsonParam) {
        String type = "";
        if (!StringLib.isEmpty(jsonParam)) {
            JSONObject param = JSON.parseObject(jsonParam);
            if (param.containsKey("lastTran")) {
                LatestTran last = JSON.parseObject(param.get("lastTran").toString(), LatestTran.class);
                if (last != null) {
                    return last.getModule();
                }
            }
        }
        switch (lookupType) {
            case "VQU":
                type = "vqu";
                break;
            case "PO":
                type = "po";
                break;
            case "GRN":
                type = "an";
                break;
            case "PRET":
                type = "pret";
                break;
            case "PI":
                type = "pi";
                break;

            case "CUSREF":
                type = "cusref";
                break;
            case "VENREF":
                type = "venref";
                break;
            case "OLDQU":
                type = "oldqu";
                break;
            case "OLDSO":
                type = "oldso";
                break;
            case "DN":
                type = "dn";
                break;
            case "SRET":
                type = "sret";
                break;
            case "SISO":
                type = "siso";
                break;
            case "ASO":
                type = "aso";
                break;
            case "ASI":
                type = "asi";
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Doubles backslashes and single quotes, so it's a\b becomes it''s a\\b inside a quoted
     * literal; null passes through unchanged.
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
