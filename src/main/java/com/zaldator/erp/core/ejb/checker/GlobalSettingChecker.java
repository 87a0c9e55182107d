/*
 * Validates barcode module settings before a global-setting save, and refreshes caches after it.
 * checkDuplicated merges the cached system settings with the submitted barcodemodule rows and
 * turns each into one SELECT through genBarcodeModuleSql. It then runs their UNION ALL to find
 * barcode values stored more than once across the configured tables. The duplicates are filtered
 * by whether each module separates data per business entity, and the remaining clashes come back
 * as a JSON table in a BARCODE_DUP message. After a passing save, checkCache rebuilds the
 * global-setting cache through init and the barcode-module cache, and notifies the cluster.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.ge.GlobalSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.cluster.ErpCacheLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GlobalSettingChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDuplicated(SeSaveParam param) {
        final StringBuffer buf = new StringBuffer();
        // A setting is identified by its mainTable, barcodeTable and barcodeField triple.
        // Submitted rows that match a system triple are dropped below.
        final String[] keys = {"mainTable", "barcodeTable", "barcodeField"};
        final HashSet<String> dupSet = new HashSet<>();

        // 系統使用的barcode設置
        SqlTable barcodeSetting = (SqlTable) CawCache.getObject("erp_barcodeModule", "erp_barcodeModule");
        // System rows always feed the SQL, so user settings are also checked against barcodes
        // stored under them.
        for (int i = 1; i <= barcodeSetting.size(); i++) {
            if (barcodeSetting.getBoolean(i, "sysUse")) {
                dupSet.add(MacUtil.getKeyStr(barcodeSetting, i, keys));
                genBarcodeModuleSql(barcodeSetting, i, buf);
            }
        }

        // check 資料
        final SqlTable barcodemodule = param.getSqlEntity().getData("barcodemodule");
        // Walks backwards so that deleteRow does not shift rows not yet visited. Submitted sysUse
        // rows, rows matching a system triple, and rows whose moduleName resolves to no module are
        // removed from the entity and so are never saved.
        for (int i = barcodemodule.size(); i >= 1; i--) {
            if (barcodemodule.getBoolean(i, "sysUse")
                    || dupSet.contains(MacUtil.getKeyStr(barcodemodule, i, keys))) {
                barcodemodule.deleteRow(i);
            } else {
                final Module module = CawGlobal.getModule(barcodemodule.getValueStr(i, "moduleName"));

                if (module == null) {
                    barcodemodule.deleteRow(i);
                } else {
                    // 未設置mainTable時, 按module補充相關字段
                    if (StringLib.isEmpty(barcodemodule.getValueStr(i, "mainTable"))) {
                        final String tableName = barcodemodule.getValueStr(i, "barcodeTable");
                        String codeField = "";
                        DdTable dd = CawGlobal.getDDTable(module.getMainTable());
                        // codeField becomes "code" only when the module's main table has that
                        // column. Otherwise genBarcodeModuleSql selects an empty string as code.
                        if (dd != null && dd.getColKeys() != null && dd.getColKeys().contains("code")) {
                            codeField = "code";
                        }
                        boolean isFooter = false;
                        dd = CawGlobal.getDDTable(tableName);
                        // The barcode counts as footer data only when its table has an itemNo
                        // column and differs from the main table. itemNo is then read from that
                        // table.
                        if (dd != null && dd.getColKeys() != null && dd.getColKeys().contains("itemNo") && !tableName.equals(module.getMainTable())) {
                            isFooter = true;
                        }
                        barcodemodule.setValue(i, "mainTable", module.getMainTable());
                        barcodemodule.setValue(i, "codeField", codeField);
                        barcodemodule.setValue(i, "barcodeInFooter", isFooter);
                    }
                    genBarcodeModuleSql(barcodemodule, i, buf);
                }
            }
        }

        // 開始check
        if (buf.length() > 0) {
            // Fields are joined with the \002 character so the key can be split back into
            // moduleId, module, beId, code, itemNo and curModuleRow at indexes 0 to 5.
            final String gp_key = "CONCAT(a.moduleId, '\002', a.module, '\002', a.beId, '\002', a.code, '\002', a.itemNo, '\002', a.curModuleRow)";
            final StringBuffer sql = new StringBuffer();
            // The inner group keeps barcode values that occur more than once across the whole
            // union. The join then returns every source row carrying such a value.
            sql.append("select d.barCode, " + gp_key + " as gpKey ");
            sql.append("from (" + buf.toString() + ") as a, ");
            sql.append("(select b.barCode from (" + buf.toString() + ") as b group by b.barCode ");
            sql.append("having count(b.barCode) > 1) as d where a.barCode = d.barCode;");
            SqlTable dupTable = CawDs.getResult(sql.toString());
            if (dupTable != null && dupTable.size() > 0) {
                final Map<String, List<String>> dupMap = new LinkedHashMap<>();
                for (int i = 1; i <= dupTable.size(); i++) {
                    final String dupBarCode = dupTable.getValueStr(i, "barCode");
                    final String dupGpKey = dupTable.getValueStr(i, "gpKey");
                    // Rows whose joined key comes back empty are skipped, since their fields
                    // cannot be split out.
                    if (StringLib.isEmpty(dupGpKey)) {
                        continue;
                    }
                    if (!dupMap.containsKey(dupBarCode)) {
                        dupMap.put(dupBarCode, new ArrayList<String>());
                    }
                    dupMap.get(dupBarCode).add(dupGpKey);
                }

                final SqlTable myTable = new SqlTable();
                myTable.addField(new SqlTableField("moduleId", Long.class));
                myTable.addField(new SqlTableField("module", String.class));
                myTable.addField(new SqlTableField("beId", Long.class));
                myTable.addField(new SqlTableField("code", String.class));
                myTable.addField(new SqlTableField("barCode", String.class));
                myTable.addField(new SqlTableField("itemNo", String.class));
                myTable.addField(new SqlTableField("curModuleRow", String.class));

                for (final Map.Entry<String, List<String>> dupEntry : dupMap.entrySet()) {
                    final List<String> gpKeys = dupEntry.getValue();
                    final String barCode = dupEntry.getKey();

                    final HashSet<String> dup_set = new HashSet<>();
                    final HashSet<String> beShareSet = new HashSet<>();
                    final HashMap<String, String> beSepMap = new HashMap<>();

                    // Classifies each occurrence of this barcode. BE-separate modules are grouped
                    // per beId as an @-joined module list, and shared modules go into beShareSet.
                    // A separate module seen twice under one beId, or a shared module seen a
                    // second time, is flagged at once.
                    for (final String gpKey : gpKeys) {
                        final String[] splits = gpKey.split("\002");
                        final String module = splits[1];
                        final String beId = splits[2];

                        if (MacUtil.isBESeparate(module)) {
                            if (beSepMap.containsKey(beId)) {
                                boolean find = false;
                                for (final String m : beSepMap.get(beId).split("@")) {
                                    if (m.equals(module)) {
                                        find = true;
                                        break;
                                    }
                                }
                                if (find) {
                                    dup_set.add(module + "@" + beId);
                                } else {
                                    beSepMap.put(beId, beSepMap.get(beId) + "@" + module);
                                }
                            } else {
                                beSepMap.put(beId, module);
                            }
                        } else {
                            if (beShareSet.contains(module)) {
                                dup_set.add(module + "@" + beId);
                            }
                            beShareSet.add(module);
                        }
                    }

                    // Example: shared module stk plus separate module so under beId 3 gives
                    // beShareSet {stk} and beSepMap {3: so}, so stk@0 and so@3 are flagged. In
                    // this branch shared modules are always flagged with beId 0.
                    if (beShareSet.size() > 1 || (beShareSet.size() == 1 && beSepMap.size() >= 1)) {
                        // 有commonbe, 又有befilter 一定check
                        for (final String m : beShareSet) {
                            dup_set.add(m + "@" + 0);
                        }
                        for (final Map.Entry<String, String> et : beSepMap.entrySet()) {
                            for (final String m : et.getValue().split("@")) {
                                dup_set.add(m + "@" + et.getKey());
                            }
                        }
                    }
                    // When any shared module is present, a beId holding two or more separate
                    // modules, e.g. 3: so@po, has each of those modules flagged.
                    if (beShareSet.size() >= 1) {
                        for (final Map.Entry<String, String> et : beSepMap.entrySet()) {
                            if (!et.getValue().contains("@")) {
                                continue;
                            }
                            for (final String m : et.getValue().split("@")) {
                                dup_set.add(m + "@" + et.getKey());
                            }
                        }
                    }

                    // Rows are reported only when at least two module@beId pairs are flagged for
                    // this barcode. Each occurrence whose actual module and beId match a flagged
                    // pair becomes one row.
                    if (dup_set.size() >= 2) {
                        for (final String gpKey : gpKeys) {
                            final String[] splits = gpKey.split("\002");
                            if (dup_set.contains(splits[1] + "@" + splits[2])) {
                                int row = myTable.addRow();
                                myTable.setValue(row, "moduleId", splits[0]);
                                myTable.setValue(row, "module", splits[1]);
                                myTable.setValue(row, "beId", splits[2]);
                                myTable.setValue(row, "code", splits[3]);
                                myTable.setValue(row, "itemNo", splits[4]);
                                myTable.setValue(row, "curModuleRow", splits[5]);
                                myTable.setValue(row, "barCode", barCode);
                            }
                        }
                    }
                }

                if (myTable.size() > 0) {
                    final CheckMsg msg = CheckMsgLib.createMsg(CoreError.BARCODE_DUP, CawGlobal.getMess("ce01_core.barCode_used2"));
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.barCode_used2"));
                    // The table is passed to changeOrder with module and moduleId, then serialized
                    // as the message's JSON payload.
                    MacSqlTableLib.changeOrder(myTable, new String[]{"module", "moduleId"});
                    msg.setJsonStr(MacJSONUtil.objectToJson(myTable));
                    return msg;
                }
            }
        }
        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 9999)
    public CheckMsg checkCache(SeSaveParam param) {
        // Nothing is refreshed when the save did not pass.
        if (!param.isPass()) {
            return null;
        }
        init(param.getSqlEntity());
        ErpCacheLib.reInitBarcodeModule();
        CawClusterLib.callClusterEvent(ErpClusterEvent.COREBARCODEMODULE, "");
        return null;
    }

    /**
     * Caches the distinct values of selected global-setting columns from the saved main data under
     * erp_globalSetting, keyed by the global option id, then sends the cluster event. The columns
     * are the three fixed names plus each globalsetting column whose ce01GlobalsettingCache
     * parameter converts to true, each added once.
     */
    public void init(SqlEntity entity) {
        final GlobalSetting gs = CawGlobal.getGlobalOption();

        final long gsId = gs.getId();
        String[] cacheFields = new String[]{"genStaffCodeMethod", "cordchatCusConfig", "cordchatVenConfig"};

        List<String> cacheFieldList = ListLib.newList();
        cacheFieldList.addAll(Arrays.asList(cacheFields));

        final DdTable table = CawGlobal.getDDTable("globalsetting");
        if (table != null) {
            for (String fieldName : table.getColumn().keySet()) {
                DdColumn field = table.getColumn().get(fieldName);
                if (ConvertLib.toBoolean(field.getParam("ce01GlobalsettingCache")) && (!cacheFieldList.contains(fieldName))) {
                    cacheFieldList.add(fieldName);
                    cacheFields = new String[cacheFields.length + 1];
                }
            }
        }

        final SqlTable disTable = MacSqlTableLib.selectDistinctTable(entity.getMainData(), cacheFieldList.toArray(new String[cacheFieldList.size()]));
        CawCache.putObject("erp_globalSetting", gsId, disTable);
        CawClusterLib.callClusterEvent(ErpClusterEvent.COREGLOBALOPTION, gsId + "");
    }

    /**
     * Appends one SELECT for row i of a settings table, joined to earlier ones by UNION ALL. Every
     * branch yields moduleId, module, beId, code, barCode, itemNo and curModuleRow in that order,
     * so the union and the gpKey expression line up. curModuleRow is the row index i within the
     * given table.
     */
    public void genBarcodeModuleSql(SqlTable barcodeModule, int i, StringBuffer buf) {
        String barcodeModuleName = barcodeModule.getValueStr(i, "moduleName");
        String mainTable = barcodeModule.getValueStr(i, "mainTable");
        String codeField = barcodeModule.getValueStr(i, "codeField");
        String barcodeTable = barcodeModule.getValueStr(i, "barcodeTable");
        String barcodeField = barcodeModule.getValueStr(i, "barcodeField");
        boolean barcodeInFooter = barcodeModule.getBoolean(i, "barcodeInFooter");
        // A barcode in the main table is read from a directly. Otherwise the barcode table b is
        // joined on b.hId = a.id.
        boolean barcodeInMain = barcodeTable.equals(mainTable);
        String codeFieldBuf = StringLib.isEmpty(codeField) ? "''" : "a." + quoteIdentifier(codeField);
        if (buf.length() > 0) {
            buf.append(" union all ");
        }
        if (barcodeInMain) {
            buf.append(" select a.id as moduleId, '" + barcodeModuleName + "' as module, a.beId, " + codeFieldBuf + " as code, a." + quoteIdentifier(barcodeField) + " as barCode, cast('' as char(20)) as itemNo, " + i + " as curModuleRow ");
            buf.append(" from " + quoteIdentifier(mainTable) + " a ");
            // Empty barcodes are excluded, and under SQL comparison rules so are NULL ones.
            buf.append(" where a." + quoteIdentifier(barcodeField) + " != '' ");
        } else {
            // Outside a footer table, itemNo is a blank char(20) literal, as in the main-table
            // branch.
            buf.append(" select a.id as moduleId, '" + barcodeModuleName + "' as module, a.beId, " + codeFieldBuf + " as code, b." + quoteIdentifier(barcodeField) + " as barCode, " + (barcodeInFooter ? "b." : " cast('' as char(20)) as ") + "itemNo, " + i + " as curModuleRow ");
            buf.append(" from " + quoteIdentifier(mainTable) + " a, " + quoteIdentifier(barcodeTable) + " b ");
            buf.append(" where a.id = b.hId and b." + quoteIdentifier(barcodeField) + " != '' ");
        }
    }

    // Quotes a table or field name of a barcode setting as one SQL identifier
    static String quoteIdentifier(String name) {
        // Backticks inside the name are doubled, e.g. a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }
}
