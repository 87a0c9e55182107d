/*
 * Finds a preferred vendor price or last transaction for each product line by calling database
 * stored procedures. Each public method first requires proId, unitId and qty columns on the
 * product table and adds a tranDate column if it is missing. It then serialises the rows to XML
 * over proFields. lowestVQuPrice makes one procedure call. The other two read a list of modules
 * with priorities from the trading setting, query each module, and tag every row with that
 * module's priority. They merge the results, order them, and keep the first row for each
 * product/unit/qty/date key.
 */
package com.zaldator.erp.trdg.ejb.util.venscore;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.TradingSettingHelper;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScoreUtil {

    /**
     * Shared field list. Its order sets both the columns written to the XML parameter and the
     * dedup key layout, so reordering it changes both.
     */
    static String[] proFields = new String[]{"proId", "unitId", "qty", "tranDate"};

    /**
     * Returns null when a required product column is missing. Otherwise it returns the procedure's
     * result directly, with no module merging and no exception handling.
     */
    public SqlTable lowestVQuPrice(String moduleName, Long beId, Date date, SqlTable proData, String jsonParam) {
        if (checkFieldExists(proData)) {
            // Mutates the caller's proData by adding tranDate when absent.
            resetProDate(proData, date);
            String sql = "call getvenscore_vqu_multi(" + beId + ", '" + quoteLiteral(MacXMLUtil.buildXmlString(proData, proFields)) +"')";
            return CawDs.getResult(sql);
        }
        return null;
    }

    public SqlTable lowestDealingPrice(String moduleName, Long beId, Date date, SqlTable proData, String jsonParam) {
        if (checkFieldExists(proData)) {
            resetProDate(proData, date);
            // Uses every row of the setting table; latestTran, in contrast, uses only the rows
            // marked selected.
            SqlTable purchaseModule = getPurchaseTable(beId, moduleName);
            if (purchaseModule != null) {
                SqlTable allTable = null;
                for (int rec = 1; rec <= purchaseModule.size(); rec++) {
                    String curModule = purchaseModule.getValueStr(rec, "module");
                    int priority = ConvertLib.toInteger(purchaseModule.getValue(rec, "priority"));
                    // Modules whose lookup returns null are skipped, so the merged table holds
                    // only modules that passed their column checks and queried without error.
                    final SqlTable curTable = getModuleData(curModule, false, beId, proData);
                    if (curTable != null) {
                        // Every row from this module gets the module's priority from the setting
                        // row. This lets the ordering below rank otherwise equal prices by module.
                        curTable.addField(new SqlTableField("priority", Integer.class));
                        for (int i = 1; i <= curTable.size(); i++) {
                            curTable.setValue(i, "priority", priority);
                        }
                        if (allTable == null) {
                            // The first non-null module table becomes the accumulator, so later
                            // modules are appended into that same object.
                            allTable = curTable;
                        } else {
                            SqlTableLib.append(allTable, curTable);
                        }
                    }
                }
                if (allTable != null) {
                    // The dedup loop keeps the first row per key, so the row that survives depends
                    // on how changeOrder arranges rows with this field list, where up comes before
                    // priority and tranCode.
                    String[] proOrder = new String[]{"proId", "unitId", "qty", "tranDate", "up", "priority", "tranCode"};
                    MacSqlTableLib.changeOrder(allTable, proOrder);
                    // getFirstRecord
                    List<String> keys = new ArrayList<>();
                    final SqlTable retTable = allTable.genEmptyTable();
                    for (int rec = 1; rec <= allTable.size(); rec++) {
                        String indexKey = "";
                        for (String fieldName : proFields) {
                            // For example, proId 5, unitId 2, qty 10 and tranDate d give the key
                            // "5^v^2^v^10^v^d^v^". The separator keeps "1","23" distinct from
                            // "12","3".
                            indexKey = indexKey + allTable.getValueStr(rec, fieldName) + "^v^";
                        }
                        // keys is a List, so each contains is a linear scan and dedup costs grow
                        // quadratically with row count.
                        if (!keys.contains(indexKey)) {
                            SqlTableLib.copyRow(rec, allTable, retTable);
                            keys.add(indexKey);
                        }
                    }
                    return retTable;
                }
            }

        }
        return null;
    }

    /**
     * Mirrors lowestDealingPrice, but queries the last-transaction procedure and uses only
     * selected modules from the setting.
     */
    public SqlTable latestTran(String moduleName, Long beId, Date date, SqlTable proData, String jsonParam) {
        if (checkFieldExists(proData)) {
            resetProDate(proData, date);
            SqlTable lastModule = getPurchaseLastTable(beId, moduleName);
            if (lastModule != null) {
                SqlTable allTable = null;
                for (int rec = 1; rec <= lastModule.size(); rec++) {
                    String curModule = lastModule.getValueStr(rec, "module");
                    int priority = ConvertLib.toInteger(lastModule.getValue(rec, "priority"));
                    final SqlTable curTable = getModuleData(curModule, true, beId, proData);
                    if (curTable != null) {
                        curTable.addField(new SqlTableField("priority", Integer.class));
                        for (int i = 1; i <= curTable.size(); i++) {
                            curTable.setValue(i, "priority", priority);
                        }
                        if (allTable == null) {
                            allTable = curTable;
                        } else {
                            SqlTableLib.append(allTable, curTable);
                        }
                    }
                }
                if (allTable != null) {
                    String[] proOrder = new String[]{"proId", "unitId", "qty", "tranDate", "maxDate", "priority", "tranCode"};
                    // Directions pair with proOrder by position, so maxDate is the only field
                    // marked false.
                    Boolean[] ascOrder = new Boolean[]{true, true, true,true, false, true, true};
                    MacSqlTableLib.changeOrder(allTable, proOrder, ascOrder);
                    // getFirstRecord
                    List<String> keys = new ArrayList<>();
                    final SqlTable retTable = allTable.genEmptyTable();
                    for (int rec = 1; rec <= allTable.size(); rec++) {
                        String indexKey = "";
                        for (String fieldName : proFields) {
                            indexKey = indexKey + allTable.getValueStr(rec, fieldName) + "^v^";
                        }
                        if (!keys.contains(indexKey)) {
                            SqlTableLib.copyRow(rec, allTable, retTable);
                            keys.add(indexKey);
                        }
                    }
                    return retTable;
                }
            }
        }

        return null;
    }

    /**
     * Builds and runs one procedure call for a module. It returns null if the module is unknown,
     * lacks a "mainFooter" parameter, lacks the required columns, or the query throws. For price
     * lookups (isLastTran false), an "upFooter" parameter overrides the footer table.
     */
    private static SqlTable getModuleData(String moduleName, boolean isLastTran, long beId, SqlTable proData) {
        Module module = CawGlobal.getModule(moduleName);
        if (module != null && module.getParam().containsKey("mainFooter")) {
            String mainTableName = module.getMainTable();
            String footerTableName = module.getParam().get("mainFooter");
            if (!isLastTran) {
                if (module.getParam().containsKey("upFooter")) {
                    footerTableName = module.getParam().get("upFooter");
                }
            }
            DdTable mTable = CawGlobal.getDDTable(mainTableName);
            DdTable fTable = CawGlobal.getDDTable(footerTableName);
            if (isLastTran) {
                // required columns venId, tDate, virDeptId and code in the main table
                if (!(mTable.getColumn().containsKey("venId") && mTable.getColumn().containsKey("tDate")
                        && mTable.getColumn().containsKey("virDeptId") && mTable.getColumn().containsKey("code")
                )) {
                    return null;
                }
            } else {
                if (!(mTable.getColumn().containsKey("venId") && mTable.getColumn().containsKey("rate")
                        && mTable.getColumn().containsKey("virDeptId")
                        && mTable.getColumn().containsKey("code"))) {
                    return null;
                }
                // Price lookups also need an "up" column on the footer table; last-transaction
                // lookups do not check the footer.
                if (!(fTable.getColumn().containsKey("up"))) {
                    return null;
                }
            }
            // Unit matching defaults to on only for module "vqu". A "venScoreMatchUnit" module
            // parameter overrides that default for any module.
            boolean matchUnit = moduleName.equals("vqu");
            if (module.getParam().containsKey("venScoreMatchUnit")) {
                matchUnit = ConvertLib.toBoolean(module.getParam().get("venScoreMatchUnit"));
            }
            boolean chkExpiredDate = true;
            if (module.getParam().containsKey("venScoreChkExpiredDate")) {
                chkExpiredDate = ConvertLib.toBoolean(module.getParam().get("venScoreChkExpiredDate"));
            }
            // Like matchUnit, this defaults to on only for "vqu", whereas chkExpiredDate above
            // defaults to on for every module.
            boolean chkExpDate = moduleName.equals("vqu");
            if (module.getParam().containsKey("venScoreChkExpDate")) {
                chkExpDate = ConvertLib.toBoolean(module.getParam().get("venScoreChkExpDate"));
            }

            StringBuilder sb = new StringBuilder();
            sb.append(" call ");

            sb.append(isLastTran ? "getvenscore_last_multi" : "getvenscore_price_multi");

            sb.append("(");
            // Argument order is beId, main table, footer table, three 0/1 flags, then the XML. For
            // example: call getvenscore_price_multi(7,'m','f',1,1,1,'<xml>').
            sb.append(beId + ",");
            sb.append("'" + mainTableName + "',");
            sb.append("'" + footerTableName + "',");
            sb.append((matchUnit ? 1 : 0) + ",");
            sb.append((chkExpiredDate ? 1 : 0) + ",");
            sb.append((chkExpDate ? 1 : 0) + ",");
            sb.append("'" + quoteLiteral(MacXMLUtil.buildXmlString(proData, proFields)) + "'");

            sb.append(")");

            try {
                return CawDs.getResult(sb.toString());
            }catch (Exception e){
                // A failing module is only logged at info level. The caller treats it as having no
                // data and continues merging the others.
                CawLog.info(e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     *
     * @param origin last transaction setting key, e.g. POLAST or SUBCONLAST
     * @return tableName of lastTranTableSetting of origin
     */
    private String getTableName(final String origin) {
        // Stays "" when no helper supplies a name. The trading-setting lookup with that key then
        // finds nothing unless an entry is stored under "".
        String tableName = "";
        if (origin.equals("POLAST")) {
            tableName = "purchase";
        }else {
            // Helpers are asked in list order, and the first non-empty name wins.
            final List<TradingSettingHelper> tradingSettingHelpers = TradeUtil.getTradingSettingHelper();
            if (tradingSettingHelpers != null && tradingSettingHelpers.size() > 0) {
                for (final TradingSettingHelper tradingSettingHelper : tradingSettingHelpers) {
                    tableName = tradingSettingHelper.getLastTranTableName(origin);
                    if (!tableName.isEmpty()) {
                        break;
                    }
                }
            }
        }
        return tableName;
    }

    private SqlTable getPurchaseTable(long beId, String moduleName) {
        Map<String, SqlTable> tradeSetting = TradeUtil.getTradingSetting(beId);
        // "pdcoreSjob" reads the subcontract setting; every other module reads the purchase
        // setting. A null result makes lowestDealingPrice return null.
        return tradeSetting.get(getTableName(moduleName.equals("pdcoreSjob") ? "SUBCONLAST" : "POLAST"));
    }

    private SqlTable getPurchaseLastTable(long beId, String moduleName) {
        Map<String, SqlTable> tradeSetting = TradeUtil.getTradingSetting(beId);

        final SqlTable lastSetting = tradeSetting.get(getTableName(moduleName.equals("pdcoreSjob") ? "SUBCONLAST" : "POLAST"));
        if (lastSetting != null) {
            // The filtered copy starts with the same columns as the setting table and receives
            // only the rows the condition accepts.
            final SqlTable lastSetting_v = lastSetting.genEmptyTable();
            // keep only the selected rows
            ITableAppend footerAppend = new TableAppendAuto(lastSetting_v, lastSetting) {
                @Override
                public boolean condition() {
                    // incRow is the current source row being considered for the append.
                    return lastSetting.getBoolean(incRow, "selected");
                }
            };
            footerAppend.action();
            return lastSetting_v;
        }

        return null;
    }

    /**
     * Doubles backslashes, then single quotes, so the value can sit inside a single-quoted SQL
     * literal. For example, a'b becomes a''b. A null value becomes an empty literal.
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * tranDate is not required here because resetProDate supplies it afterwards.
     */
    private boolean checkFieldExists(SqlTable proTable) {
        return proTable.isFieldExist("proId") &&
                proTable.isFieldExist("unitId") &&
                proTable.isFieldExist("qty");
    }

    /**
     * Only a missing column is filled. If tranDate already exists, its per-row values, including
     * empty ones, are kept and date is ignored.
     */
    private void resetProDate(SqlTable proTable, Date date) {
        if (!proTable.isFieldExist("tranDate")) {
            proTable.addField(new SqlTableField("tranDate", Date.class));
            for (int rec = 1; rec <= proTable.size(); rec++) {
                proTable.setValue(rec,"tranDate", date);
            }
        }
    }
}
