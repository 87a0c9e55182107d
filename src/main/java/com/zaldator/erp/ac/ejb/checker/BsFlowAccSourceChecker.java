/*
 * Guards the accounting-source setting entity on save and delete. Before an existing record is
 * saved, checkBasicDataSave compares each stored bsflowaccsource row with the submitted rows,
 * matched by module. It blocks the save when a removed module, or a removed source type, is still
 * referenced in that module's footer table or deposit-utilised table. checkPostingEffect
 * separately blocks turning posting off for a module that has a saved voucher rule. After a save,
 * checkCache puts the submitted source rows in the cache under the beId and broadcasts a cluster
 * event, and every delete is refused.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAcc;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;

import java.util.HashMap;
import java.util.Map;

/***
 * Special checker for Accounting Setting
 */
public class BsFlowAccSourceChecker {


    /**
     * Builds three work lists by comparing stored and submitted rows: chkList holds stored modules
     * no longer submitted, sourceMap maps a module to its dropped invoice and deposit items, and
     * depUtilisedMap maps a module to its dropped deposit-utilised items. Each list is then probed
     * with one union-all query. The probes run in that order and each hit replaces msg, so when
     * several find usage the last one's message is returned. A new record (id 0) skips all of this
     * and returns only the duplicate-module result.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkBasicDataSave(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainTable = entity.getMainData();
        SqlTable bsflowaccsource = entity.getData("bsflowaccsource");

        // Any message from the duplicate check on the module column ends the check before the
        // database is read.
        msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), bsflowaccsource, "bsflowaccsource", "module");
        if (msg != null) {
            return msg;
        }
        Long id = mainTable.getLong(1, "id");
        Long beId = mainTable.getLong(1, "beId");
        if (id != 0) {
            SqlTable chkList = bsflowaccsource.genEmptyTable();
            Map<String,String> sourceMap = new HashMap<>();
            Map<String,String> depUtilisedMap = new HashMap<>();
            // Loads the rows currently stored for this record, selected by hId equal to the main
            // id.
            SqlTable existingSource = MacCheckerUtil.excuteQuery("bsflowaccsource", "hId = " + id);
            // Indexes the submitted rows by module so that seek can match each stored row: a hit
            // gives a submitted row number of 1 or more, and a result of 0 or less means the
            // module was removed from the setting.
            TableStaticIndexAdapter sourceStaticIndex = new TableStaticIndexAdapter(bsflowaccsource) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "module");
                }
            };
            sourceStaticIndex.action();
            for(int rec = 1; rec <= existingSource.size() ; rec ++) {
                int index = sourceStaticIndex.seek(existingSource.getValueStr(rec, "module"));
                // check module deletion
                if(index <= 0) {
                    SqlTableLib.copyRow(rec,existingSource,chkList);
                }
                else {
                    // Dropped invoice and deposit items are gathered into the same chkSource
                    // because both are looked up in the module's footer table; deposit-utilised
                    // items go to a separate string because they are looked up in another table.
                    String chkSource = "";
                    String chkDepUtilised = "";
                    // check invoice source
                    if(!existingSource.getValueStr(rec,"invoiceList").equals(bsflowaccsource.getValueStr(index, "invoiceList")) &&
                            !StringLib.isEmpty(bsflowaccsource.getValueStr(index, "invoiceList"))) {
                        // Runs only when the list changed and the new list is not empty. An empty
                        // stored list stands for the module's default invoice list from
                        // BsFlowAccUtil, so that default list is what gets compared.
                        String chkInvoiceList = existingSource.getValueStr(rec,"invoiceList");
                        if(StringLib.isEmpty(chkInvoiceList))
                            chkInvoiceList = BsFlowAccUtil.getSourceListStr(existingSource.getValueStr(rec, "module"), BsFlowAccUtil.INVOICE);
                        // Every stored item missing from the new list is quoted and appended. For
                        // example, stored "A,B" and new "A" give chkSource 'B'. Matching is exact,
                        // so a space next to a comma counts as a different item.
                        String[] chkItems = chkInvoiceList.split(",");
                        String[] items = bsflowaccsource.getValueStr(index, "invoiceList").split(",");
                        for(String chkItem : chkItems) {
                            boolean match = false;
                            for(String item : items) {
                                if(chkItem.equals(item)) {
                                    match = true;
                                    break;
                                }
                            }
                            if(!match) {
                                chkSource = chkSource + (chkSource.isEmpty() ? "" : ",") + quoteSqlValue(chkItem);
                            }
                        }
                    }
                    // check deposit source
                    if(!existingSource.getValueStr(rec,"depositList").equals(bsflowaccsource.getValueStr(index, "depositList")) &&
                            !StringLib.isEmpty(bsflowaccsource.getValueStr(index, "depositList"))) {
                        // Same comparison for deposit sources, using the DEPOSIT default list;
                        // results are appended to the same chkSource.
                        String chkDepositList = existingSource.getValueStr(rec,"depositList");
                        if(StringLib.isEmpty(chkDepositList))
                            chkDepositList = BsFlowAccUtil.getSourceListStr(existingSource.getValueStr(rec, "module"), BsFlowAccUtil.DEPOSIT);
                        String[] chkItems = chkDepositList.split(",");
                        String[] items = bsflowaccsource.getValueStr(index, "depositList").split(",");
                        for(String chkItem : chkItems) {
                            boolean match = false;
                            for(String item : items) {
                                if(chkItem.equals(item)) {
                                    match = true;
                                    break;
                                }
                            }
                            if(!match) {
                                chkSource = chkSource + (chkSource.isEmpty() ? "" : ",") + quoteSqlValue(chkItem);
                            }
                        }
                    }
                    // check deposit utilised source
                    if(!existingSource.getValueStr(rec,"depUtilisedList").equals(bsflowaccsource.getValueStr(index, "depUtilisedList")) &&
                            !StringLib.isEmpty(bsflowaccsource.getValueStr(index, "depUtilisedList"))) {
                        // Same comparison for deposit-utilised sources, using the DEPUTILISED
                        // default list, but the results go to chkDepUtilised.
                        String chkDepositList = existingSource.getValueStr(rec,"depUtilisedList");
                        if(StringLib.isEmpty(chkDepositList))
                            chkDepositList = BsFlowAccUtil.getSourceListStr(existingSource.getValueStr(rec, "module"), BsFlowAccUtil.DEPUTILISED);
                        String[] chkItems = chkDepositList.split(",");
                        String[] items = bsflowaccsource.getValueStr(index, "depUtilisedList").split(",");
                        for(String chkItem : chkItems) {
                            boolean match = false;
                            for(String item : items) {
                                if(chkItem.equals(item)) {
                                    match = true;
                                    break;
                                }
                            }
                            if(!match) {
                                chkDepUtilised = chkDepUtilised + (chkDepUtilised.isEmpty() ? "" : ",") + quoteSqlValue(chkItem);
                            }
                        }
                    }
                    // Only modules with at least one dropped item enter the maps, so the later
                    // queries are skipped when nothing was removed.
                    if(!chkSource.isEmpty()) {
                        sourceMap.put(existingSource.getValueStr(rec, "module"), chkSource);
                    }
                    if(!chkDepUtilised.isEmpty()) {
                        depUtilisedMap.put(existingSource.getValueStr(rec, "module"), chkDepUtilised);
                    }
                }
            }
            // check module deletion
            if(chkList.size() > 0) {
                // Builds one union-all query with a single-row select per removed module that has
                // a mainFooter param; removed modules without that param are not checked at all.
                String sql = "";
                for(int rec = 1; rec <= chkList.size(); rec++) {
                    String moduleName = chkList.getValueStr(rec,"module");
                    Module module = CawGlobal.getModule(moduleName);
                    if(module != null && module.getParam().containsKey("mainFooter")) {
                        if(!StringLib.isEmpty(sql))
                            sql = sql + " union all ";
                        // For module m1 with footer f1 and beId 5, the part added is (select 'm1'
                        // as moduleName from f1 where beId = 5 and ce01Module ='m1' limit 1).
                        sql = sql + " (select '" + moduleName + "' as moduleName from " + module.getParam().get("mainFooter") + " where beId = " + beId + " and ce01Module =" + "'" + moduleName + "' limit 1)";
                    }
                }
                // As with the deposit-utilised query, an empty sql (no module has a mainFooter)
                // is not run.
                SqlTable myTable = StringLib.isEmpty(sql) ? null : CawDs.getSqlResult(sql);
                if(myTable != null && myTable.size() > 0) {
                    // Only the first returned row names the module in the message, even when
                    // several removed modules are still in use.
                    String message = CawGlobal.getMess(CawGlobal.getNavMenu(myTable.getValueStr(1,"moduleName")).getMessCode()) + " " + CawGlobal.getMess("core.notAllowDelete");
                    msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, message);
                    msg.setInfo_desc(message);
                }
            }
            // check source list in footer
            if(sourceMap.keySet().size() > 0) {
                String sql = "";
                for(String moduleName : sourceMap.keySet()) {
                    String chkSource = sourceMap.get(moduleName);
                    Module module = CawGlobal.getModule(moduleName);
                    if(module != null && module.getParam().containsKey("mainFooter")) {
                        if(!StringLib.isEmpty(sql))
                            sql = sql + " union all ";
                        sql = sql + " (select '" + moduleName + "' as moduleName , sTranType from " + module.getParam().get("mainFooter") + " where beId = " + beId;
                        // When '--' is the only dropped item, the query looks for footer rows with
                        // an empty sTranType and settleType 'deposit' instead of using an IN list.
                        if (chkSource.equals("'--'")) {
                            sql = sql + " and sTranType = '' and settleType = 'deposit' ";
                        }
                        else {
                            // Wrapping chkSource in commas lets contains find '--' at either end.
                            // For example, 'A','--' becomes ,'A','--', and contains ,'--',, so the
                            // deposit condition is added with OR.
                            sql = sql + " and (sTranType in (" + chkSource + ")" + (("," + chkSource + ",").contains(",'--',") ? " or (sTranType = '' and settleType = 'deposit')" : "") + ") ";
                        }
                        sql = sql +  " limit 1)";

                    }
                }
                SqlTable myTable = StringLib.isEmpty(sql) ? null : CawDs.getSqlResult(sql);
                if(myTable != null && myTable.size() > 0) {
                    String moduleName = myTable.getValueStr(1,"moduleName");
                    String sTranType = myTable.getValueStr(1,"sTranType");
                    // An empty sTranType in the hit row means the '--' deposit case matched, so
                    // the label comes from getSourceListMess for DEPOSIT rather than from a
                    // navigation menu entry.
                    String sTranTypeMess = sTranType.isEmpty() ? BsFlowAccUtil.getSourceListMess(moduleName, BsFlowAccUtil.DEPOSIT , "--") :
                            CawGlobal.getMess(CawGlobal.getNavMenu(sTranType).getMessCode());
                    // Fills the %sourceType% and %moduleName% placeholders of the sourceTypeUsed
                    // text with the resolved labels.
                    String message = CawGlobal.getMess("ce01_core.sourceTypeUsed").replace("%sourceType%", sTranTypeMess).replace("%moduleName%", CawGlobal.getMess(CawGlobal.getNavMenu(moduleName).getMessCode()));
                    msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, message);
                    msg.setInfo_desc(message);
                }
            }
            // check deposit utilised type
            if(depUtilisedMap.keySet().size() > 0) {
                String sql = "";
                for(String moduleName : depUtilisedMap.keySet()) {
                    String chkSource = depUtilisedMap.get(moduleName);
                    // Deposit-utilised tables come from the module's BsFlowAcc rather than from
                    // module params; modules without one, or with an empty table name, are not
                    // probed.
                    BsFlowAcc bsflow = BsFlowAccUtil.getBsFlowAcc(moduleName);
                    if(bsflow != null && !StringLib.isEmpty(bsflow.getDepUtilisedTable())) {
                        if(!StringLib.isEmpty(sql))
                            sql = sql + " union all ";
                        sql = sql + " (select '" + moduleName + "' as moduleName , sTranType from " + bsflow.getDepUtilisedTable() + " where beId = " + beId;
                        sql = sql + " and sTranType in (" + chkSource + ") limit 1)";

                    }
                }
                // Runs the query only when at least one module contributed a select.
                if (!StringLib.isEmpty(sql)) {
                    SqlTable myTable = CawDs.getSqlResult(sql);
                    if (myTable != null && myTable.size() > 0) {
                        String message = CawGlobal.getMess("ce01_core.sourceTypeUsed").replace("%sourceType%", CawGlobal.getMess(CawGlobal.getNavMenu(myTable.getValueStr(1, "sTranType")).getMessCode())).replace("%moduleName%", CawGlobal.getMess(CawGlobal.getNavMenu(myTable.getValueStr(1, "moduleName")).getMessCode()));
                        msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, message);
                        msg.setInfo_desc(message);
                    }
                }

            }

        }
        return msg;
    }

    /**
     * For an existing record, flags each submitted row that has isPosting off while FinanceUtil
     * reports a saved voucher rule for that beId and module. A single message carries one locator
     * per flagged row, and null is returned when no row is flagged.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkPostingEffect(SeSaveParam param) {
        SqlTable mainTable = param.getSqlEntity().getMainData();
        Long id = mainTable.getLong(1, "id");
        if (id != 0) {
            Long beId = mainTable.getLong(1, "beId");
            SqlTable bsflowaccsource = param.getSqlEntity().getData("bsflowaccsource");
            // The message is created before the loop so locators can be collected on it; it is
            // returned only if at least one locator was added.
            String message = CawGlobal.getMess("ce01_ac.postingnotAllowModify");
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, message);
            msg.setInfo_desc(message);
            // rec is each row number the table yields, and it is used both to read the row and as
            // the locator row.
            for(int rec : bsflowaccsource) {
                String moduleName = bsflowaccsource.getValueStr(rec, "module");

                if (!bsflowaccsource.getBoolean(rec, "isPosting")) {
                    // check voucher rule existence
                    if(FinanceUtil.isVoucherRuleSaved(beId , moduleName , false)) {
                        MsgLocator ltor = new MsgLocator("bsflowaccsource", "isPosting");
                        ltor.setRow(rec);
                        msg.addLocators(ltor);
                    }
                }
            }
            if (msg.getLocators().size() > 0) {
                return msg;
            }
        }
        return null;
    }

    /***
     * update cache after save
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg checkCache(SeSaveParam param) {
        // Runs after the save: it replaces the cached ac_bsFlowSrcSetting entry for the beId with
        // the submitted table, broadcasts acFlowSetting with the beId as text, and always returns
        // null.
        SqlTable mainData = param.getSqlEntity().getMainData();
        Long beId = mainData.getLong(1, "beId");
        SqlTable bsflowaccsource = param.getSqlEntity().getData("bsflowaccsource");
        CawCache.putObject("ac_bsFlowSrcSetting", beId, bsflowaccsource);
        CawClusterLib.callClusterEvent("acFlowSetting", beId + "");
        return null;
    }

    /**
     * Basic data can not delete
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
    public CheckMsg checkDataDelete(SeDeleteParam param) {
        // Returns a failing message unconditionally, so every delete of this entity is refused.
        // The text is the module label followed directly by the notAllowDelete text, with no
        // separator.
        return CheckMsgLib.createMsg(CawError.MODULE_DELETE,
                CawGlobal.getMess(param.getModuleInfo().getMess()) + CawGlobal.getMess("core.notAllowDelete"));
    }

    /**
     * Delegates entirely to MacCheckerUtil.chkBeConfigUnique with the same parameter.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1000)
    public CheckMsg chkBeConfigUnique(final SeSaveParam param) {
        return MacCheckerUtil.chkBeConfigUnique(param);
    }

    /**
     * Doubles backslashes and single quotes, then wraps the value in single quotes; for example,
     * O'K becomes 'O''K' and a\b becomes 'a\\b'.
     */
    private static String quoteSqlValue(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }


}
