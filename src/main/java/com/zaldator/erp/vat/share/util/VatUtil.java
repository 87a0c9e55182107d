/*
 * Answers per-BE VAT questions from plugin and global settings, and recalculates VAT fields of a
 * table row by running configured formulas. triggerVatFormula reads the BE's formulas and the
 * table's VAT config from CawCache. It keeps the enabled formulas whose fType matches the table's
 * and whose source variable maps to the edited column, and runs them in priority order. Each
 * formula is sent to the remote formula/exec service through execFormula, and the result is
 * written back into the same row. Because each formula's inputs are read from the row just before
 * it runs, later formulas see values written by earlier ones. The other helpers map a module to a
 * supply or purchase VAT type and its reference field, read a cached ShareControl, and ask a VAT
 * EJB whether BE formulas are set.
 */
package com.zaldator.erp.vat.share.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.dto.ge.ShareControl;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.vat.share.interfaces.local.VatCommonLocal;
import com.zaldator.erp.vat.share.meta.vatConfig.VatFormula;
import com.zaldator.erp.vat.share.meta.vatConfig.VatInfoConfig;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class VatUtil {

    public static boolean isVatEnabled(long beId) {
        return MacUtil.isBePluginSettingEnabled(beId, "useVat");
    }

    /**
     * This check and the option checks below it are true only when useVat is also enabled, so
     * turning VAT off turns every option off.
     */
    public static boolean isVatPerItem(long beId) {
        return (MacUtil.isBePluginSettingEnabled(beId, "useVat") && MacUtil.isBePluginSettingEnabled(beId, "useVatItem"));
    }

    public static boolean isRequireTaxCode(long beId) {
        return (MacUtil.isBePluginSettingEnabled(beId, "useVat") && MacUtil.isBePluginSettingEnabled(beId, "requireTaxCode"));
    }

    /** The BE setting taxRateReadonly locks the rate of a footer row that has a tax code. */
    public static boolean isTaxRateReadonly(long beId) {
        return (MacUtil.isBePluginSettingEnabled(beId, "useVat") && MacUtil.isBePluginSettingEnabled(beId, "taxRateReadonly"));
    }

    /** The BE setting loadTaxRateFromAcc takes the tax code and rate of a looked-up account. */
    public static boolean isLoadTaxRateFromAcc(long beId) {
        return (MacUtil.isBePluginSettingEnabled(beId, "useVat") && MacUtil.isBePluginSettingEnabled(beId, "loadTaxRateFromAcc"));
    }

    /**
     * Reads defVatPer from row 1 of the BE global setting table, and returns 0 when that table is
     * absent or has no such field.
     */
    public static double getDefVat(long beId) {
        SqlTable sqlTable = MacUtil.getBeGlobalSetting(beId);
        if (sqlTable != null && sqlTable.isFieldExist("defVatPer")) {
            return sqlTable.getDouble(1, "defVatPer");
        }
        return 0;
    }

    /**
     * @param decimalMapping fieldId, decimal for round off
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Double> triggerVatFormula(long beId, String tableName, SqlTable mainFooter, int rowIndex, String columnName, boolean isFooter, Map<String, Integer> decimalMapping) {
        // Returns null when VAT is off for the BE. It returns an empty map when there are no
        // cached formulas, no config for the table, no var map, or no matching formula. Otherwise
        // the map holds each written field name with the value stored in the row.
        if (!VatUtil.isVatEnabled(beId)) {
            return null;
        }
        Map<String, Double> result = new HashMap<>();
        // Formulas are cached per BE and keyed by formula code; VAT config is cached per table
        // name.
        Map<String, VatFormula> beFormulas = (Map<String, VatFormula>) CawCache.getObject("vat_vatConfigBeFormula", beId);
        if (beFormulas != null) {
            VatInfoConfig item = (VatInfoConfig) CawCache.getObject("vat_vatConfigInfo", tableName);
            if (item != null) {
                // Line columns may arrive qualified by table name: for table "xx", a column
                // "xx_amt" becomes "amt" before matching.
                if (!isFooter) {
                    if (columnName.contains(tableName + "_")) {
                        columnName = columnName.substring((tableName + "_").length());
                    }
                }
                if (item.getTriggerMap() != null && item.getTriggerMap().containsKey(columnName)) {
                    // display value prefer to table value , replaced by matched table field
                    columnName = item.getTriggerMap().get(columnName);
                }

                // The var map links formula variable names to row field names. It is used three
                // ways: to match a formula's source variable against the edited column, to bind
                // every variable's input value, and to find where a result is written.
                Map<String, String> fieldMapping = item.getVarMap();
                String tableFType = item.getfType();
                if (fieldMapping != null) {
                    SqlTable priorityTable = new SqlTable();
                    priorityTable.addField(new SqlTableField("priority", Integer.class));
                    priorityTable.addField(new SqlTableField("formulaCode", String.class));
                    // A formula qualifies only when all of these hold: its fType equals the
                    // table's fType, it is enabled, and its sField variable maps to exactly the
                    // (possibly translated) edited column.
                    for (Map.Entry<String, VatFormula> entry : beFormulas.entrySet()) {

                        VatFormula tempFormula = entry.getValue();
                        String formulaFType = tempFormula.getfType();
                        String sField = tempFormula.getsField();
                        int priority = tempFormula.getPriority();
                        boolean enabled = tempFormula.isEnabled();
                        if (tableFType.equals(formulaFType) && enabled && fieldMapping.containsKey(sField) && columnName.equals(fieldMapping.get(sField))) {
                            int newRowIndex = priorityTable.addRow();
                            priorityTable.setValue(newRowIndex, "priority", priority);
                            priorityTable.setValue(newRowIndex, "formulaCode", entry.getKey());
                        }

                    }

                    if (priorityTable != null && priorityTable.size() > 0) {
                        // Rows are reordered on priority so that formulas run in that order.
                        MacSqlTableLib.changeOrder(priorityTable, "priority");
                        for (int i = 1; i <= priorityTable.size(); i++) {
                            String code = priorityTable.getString(i, "formulaCode");
                            VatFormula excFormula = beFormulas.get(code);
                            // Each qualifying formula costs one remote service call, made in
                            // sequence.
                            Object newValue = calcForluma(excFormula.getStrFormula(), mainFooter, rowIndex, fieldMapping);
                            // The service response is treated as JSON text and unwrapped to a
                            // string before conversion to a double; a formula the service rejects
                            // throws in execFormula instead.
                            String newDoubleStr = JSON.parseObject(newValue.toString(), String.class);
                            double newDouble = ConvertLib.toDouble(newDoubleStr);

                            // Rounding applies only when the caller gives a decimal count for the
                            // target field. For example, a mapping of 2 for that field rounds
                            // 12.3456 to two decimals before it is stored and returned.
                            String fieldName = fieldMapping.get(excFormula.geteField());
                            if (decimalMapping != null && decimalMapping.containsKey(fieldName)) {
                                newDouble = MathLib.round(newDouble, decimalMapping.get(fieldName));
                            }
                            // The caller's table is changed in place. Two formulas writing the
                            // same target field leave the later one's value in both the row and
                            // the result map.
                            mainFooter.setValue(rowIndex, fieldMapping.get(excFormula.geteField()), newDouble);
                            result.put(fieldMapping.get(excFormula.geteField()), newDouble);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Binds all mapped variables from the row and asks the service for a NUMBER-typed result.
     */
    private static Object calcForluma(String formula, SqlTable footerTable, int rowIndex, Map<String, String> fieldMapping) {
        Map<String, Object> formulaData = new HashMap<>();
        addFormulaData(formulaData, footerTable, rowIndex, fieldMapping);
        return execFormula(formula, formulaData, FormulaReturnType.NUMBER.getValue());
    }

    /**
     * Every variable in the mapping is bound to the row's current value of its field, whether or
     * not the formula uses it.
     */
    private static void addFormulaData(Map<String, Object> formulaData, SqlTable myTable, int rowIndex, Map<String, String> fieldMapping) {
        for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
            String var = entry.getKey();
            String fieldName = entry.getValue();
            formulaData.put(var, myTable.getValue(rowIndex, fieldName));
        }
    }


    /**
     * Builds a FormulaDto with throwEx set and the requested return type. It serializes the DTO
     * with WriteClassName so that type names travel with the data, and posts it to formula/exec.
     * On success it returns the resolved response text, which triggerVatFormula then parses as
     * JSON.
     */
    private static String execFormula(String formula, Map<String, Object> data, String returnType) {
        FormulaDto dto = new FormulaDto();
        dto.setFormula(formula);
        dto.setThrowEx(true);
        dto.setType(FormulaReturnType.getFormulaReturnType(returnType));
        if (data != null) {
            dto.setData(data);
        }

        WsParameter param = WsLib.createWsParam("formula/exec", WsType.post);
        param.setSendEntity(
                JSON.toJSONString(dto, SerializerFeature.WriteClassName, SerializerFeature.BrowserCompatible)
        );

        HttpResponse response = WsLib.callWs(param);
        if (WsLib.isResponseOK(response)) {
            return WsLib.resolveResponse(response);
        }
        List<CheckMsg> msgs = WsLib.getError(response);
        // On failure only the first error message is used, and its info and exception text are
        // thrown as the message of an exception, so no value is taken from it.
        CheckMsg msg = msgs.get(0);
        throw new RuntimeException(msg.getInfo() + "\n" + msg.getException());
    }

    /**
     * Returns "supply", "purchase" or "" when the module, its main table definition, or any
     * matching rule is missing.
     */
    public static String getVatModuleType(String moduleName) {
        String vatModuleType = "";
        Module module = CawGlobal.getModule(moduleName);
        if (module != null) {
            DdTable ddTable = CawGlobal.getDDTable(module.getMainTable());
            if (ddTable != null) {
                // Header column presence decides the type: a customer field means supply, a vendor
                // field means purchase; customer wins if both exist, save in a module of purchase trade
                // type (the purchase order's header keeps the customer of the sales orders it loads).
                if (ddTable.getColumn().containsKey("cusId") && !"purchase".equals(module.getParam().get("tradeType"))) {
                    vatModuleType = "supply";
                } else if (ddTable.getColumn().containsKey("venId")) {
                    vatModuleType = "purchase";
                } else {
                    // These fixed module names are used only when the header has neither a
                    // customer field nor a vendor field, and when only a customer field is present
                    // in a purchase trade-type module.
                    if (moduleName.equals("aso") || moduleName.equals("uplist")) {
                        vatModuleType = "supply";
                    } else if (moduleName.equals("asi") || moduleName.equals("pdcoreSsn")) {
                        vatModuleType = "purchase";
                    }
                }
            }
        }
        return vatModuleType;
    }

    /**
     * Chooses the header field that identifies the trading party. For example, ("supply", "aso")
     * gives "asnRefId", ("supply", "uplist") gives "", ("purchase", "asi") gives "asnRefId", and
     * any other purchase module gives "venId". An empty type, as getVatModuleType returns when it
     * cannot decide, gives "".
     */
    public static String getRefIdField(String vatModuleType, String moduleName) {
        String refIdField = "";
        if (vatModuleType != "") {
            if (vatModuleType.equals("supply")) {
                if (!moduleName.equals("uplist")) {
                    if (moduleName.equals("aso")) {
                        refIdField = "asnRefId";
                    } else {
                        refIdField = "cusId";
                    }
                }
            } else if (vatModuleType.equals("purchase")) {
                if (moduleName.equals("asi") || moduleName.equals("pdcoreSsn")) {
                    refIdField = "asnRefId";
                } else {
                    refIdField = "venId";
                }
            }
        }
        return refIdField;
    }

    /**
     * A null or empty module name counts as separate, as does a module with no cached
     * ShareControl; otherwise the cached flag decides.
     */
    public static boolean isBESeparate(String module) {
        if (!StringLib.isEmpty(module)) {
            ShareControl sc = (ShareControl) CawCache.getObject(ShareControl.CACHE_KEY, module);
            if (sc == null) {
                return true;
            }
            return sc.isSeparate();
        }
        return true;
    }

    /**
     * Looks up the VAT EJB through JNDI on every call. Any exception from the lookup or the call
     * is logged and reported as false, so callers cannot tell a failure from "not set".
     */
    public static boolean isVatConfigBeFormulaSet(Long beId) {
        VatCommonLocal vatEJB = null;
        try {
            vatEJB = JNDILocator.getInstance().lookupEJB("ce01_vat/VatCommonEJB", VatCommonLocal.class);
            return vatEJB.isVatConfigBeFormulaSet(beId);
        } catch (Exception e) {
            CawLog.error(e);
            return false;
        }
    }

}
