/*
 * Runs the finance module's checks before saves and deletes, plus one check after a save. Each
 * check is a method marked @EntityCheck and is called with the save or delete parameter. Before a
 * save, the checks fill missing AI data and transaction dates. They recompute domestic amounts
 * from amount × rate, record leftover domestic balance gaps, and rebuild deposit keys. They also
 * verify empty footers, settled totals, posting status, exchange rates and virtual departments.
 * The methods keep no shared state and pass data only by changing the SqlEntity and returning
 * CheckMsg results. Their checkOrder values sequence them, from assignAI at -100 to the
 * source-completion updates at 999.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeRunSqlDto;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAcc;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccDepUtilised;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccInvoice;
import com.zaldator.erp.ac.share.server.BsFlowAccLib;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Has no fields, so every check depends only on its parameter, the global caches and the database.
 */
public class FinanceModuleChecker {

    /**
     * Blocks saving a finance document whose main footer is empty, unless the business entity's
     * footer setting allows an empty footer for this module. It runs after the lines of no amount
     * are dropped (removeEmptyAmount, order 0), so it judges the footer that is saved.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1, actionBreaker = true)
    public CheckMsg checkFinanceEmptyTable(SeSaveParam param){
        CheckMsg msg = null;
        // Only documents of the ce01_ac application are judged; all others pass with a null
        // message.
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_ac")) {
            return msg;
        }
        Module module = param.getModuleInfo();
        if (module != null && module.isUseBe() && module.getParam().containsKey("mainFooter")) {
            // A module-level flag turns the footer check off before any footer setting is read.
            if (ConvertLib.toBoolean(module.getParam().get("noNeedCheckEmptyFooter"))) {
                return msg;
            }
            String mainFooter = module.getParam().get("mainFooter");
            SqlEntity entity = param.getSqlEntity();
            SqlTable mainData = entity.getMainData();
            // Tables here are 1-based, so row 1 of the main data is the document header.
            long beId = mainData.getLong(1, "beId");
            SqlTable tradingFooterSetting = FinanceUtil.getFinanceFooterSetting(beId);
            if (tradingFooterSetting != null && tradingFooterSetting.size() > 0) {
                // Builds a lookup over the business entity's footer settings, keyed by each
                // setting row's module column, so the current module's row can be found by name.
                TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(tradingFooterSetting) {
                    @Override
                    public String getIndexKey() {
                        return src.getString(srcRow, "module");
                    }
                };
                footerIndex.action();
                int rowIndex = footerIndex.seek(module.getName());
                // A seek result below 1 is treated as no setting row for this module, and then an
                // empty footer is refused.
                if (rowIndex < 1) {
                    return MacCheckerUtil.checkEmptyTable(param.getSqlEntity().getData(mainFooter), mainFooter);
                } else {
                    // A setting row exists, but only a true emptyFooter flag lets an empty footer
                    // through.
                    if (!tradingFooterSetting.getBoolean(rowIndex, "emptyFooter")) {
                        return MacCheckerUtil.checkEmptyTable(param.getSqlEntity().getData(mainFooter), mainFooter);
                    }
                }
            } else {
                // With no footer settings at all for the business entity, the footer must not be
                // empty.
                msg = MacCheckerUtil.checkEmptyTable(param.getSqlEntity().getData(mainFooter), mainFooter);
            }
        }
        return msg;
    }


    /**
     * Recomputes domestic amounts for AR/AP transactions, receipt and payment registers, their
     * multi forms and AR/AP allocations. It is driven by a small table of field mappings built per
     * call. Each footer row gets domestic = amount × rate, rounded to the entity's amount decimals
     * and written back. It stops at the first row whose result breaks the tolerance test. Example:
     * amt 100.00 at rate 7.8 with 2 decimals gives domAmt 780.00. At checkOrder 5, it sees the
     * footer already judged by checkFinanceEmptyTable.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 5)
    public List<CheckMsg> calculateDomAmount(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_ac")) {
            return msgs;
        }
        String moduleName = param.getModule();
        if (MacUtil.isIn(moduleName, new String[]{"arTran", "apTran", "recReg", "payReg", "multiRec", "multiPay", "arapAllo"})) {
            // In-memory table of mappings. Each row names one footer table, its amount,
            // domestic-amount and rate fields, and the options that steer the loop below.
            SqlTable tableList = new SqlTable();
            tableList.addField(new SqlTableField("tableName", String.class));
            tableList.addField(new SqlTableField("amtFieldName", String.class));
            tableList.addField(new SqlTableField("domAmtFieldName", String.class));
            tableList.addField(new SqlTableField("rateFieldName", String.class));
            tableList.addField(new SqlTableField("isMainTableRate", Boolean.class));
            tableList.addField(new SqlTableField("settleType", String.class));
            tableList.addField(new SqlTableField("domAmtRemain", Boolean.class)); // sometimes dom amt are modified manually. Validation for dom amt columns should not check
            tableList.addField(new SqlTableField("skipCheckingWhenAmtEqTo", String.class)); // sometimes we should skip checking when certain columns equal the amt.
            long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
            // Every module accepted by the isIn test above has a case here, so tableList is never
            // empty past this switch.
            switch (moduleName) {
                case "arTran":
                    // When the entity allows editing domestic amounts, the rows are added with
                    // domAmtRemain true. The entered domestic amount is then kept and only tested
                    // against tolerance, not replaced by amt × rate.
                    if (FinanceUtil.isAllowEditDomAmt(beId)) {
                        setTableRow(tableList, "artrant", "amt", "domAmt", "rate", "", true, true);
                        setTableRow(tableList, "artrandepo", "depoAmt", "domDepoAmt", "depositRate", "", false, true);
                    } else {
                        setTableRow(tableList, "artrant", "amt", "domAmt", "rate", "", true);
                        setTableRow(tableList, "artrandepo", "depoAmt", "domDepoAmt", "depositRate", "", false);
                    }
                    break;
                case "apTran":
                    if (FinanceUtil.isAllowEditDomAmt(beId)) {
                        setTableRow(tableList, "aptrant", "amt", "domAmt", "rate", "", true, true);
                        setTableRow(tableList, "aptrandepo", "depoAmt", "domDepoAmt", "depositRate", "", false, true);
                    } else {
                        setTableRow(tableList, "aptrant", "amt", "domAmt", "rate", "", true);
                        setTableRow(tableList, "aptrandepo", "depoAmt", "domDepoAmt", "depositRate", "", false);
                    }
                    break;
                case "recReg":
                    if (FinanceUtil.isAllowEditDomAmt(beId)) {
                        setTableRow(tableList, "recregdbt", "amt", "domAmt", "rate", "", false, true);
                        // The deposit table is listed twice: domDepoAmt uses the deposit's own
                        // depositRate, and curDomDepoAmt uses the row's current rate. With
                        // checkerDepoBal set, a row whose depoAmt equals that balance column is
                        // left as it is for the first mapping.
                        setTableRow(tableList, "recregdepo", "depoAmt", "domDepoAmt", "depositRate", "", false, true, "checkerDepoBal");
                        setTableRow(tableList, "recregdepo", "depoAmt", "curDomDepoAmt", "rate", "", false, true);
                        // Footer rows are split by settleType: invoice rows convert at invRate
                        // into domAmt, deposit rows at rate into curDomAmt. Rows whose amt equals
                        // checkerInvoiceBal are not recomputed for domAmt.
                        setTableRow(tableList, "recregt", "amt", "domAmt", "invRate", "invoice", false, true, "checkerInvoiceBal");
                        setTableRow(tableList, "recregt", "amt", "curDomAmt", "rate", "deposit", false, true);
                        setTableRow(tableList, "recregt", "eDiscAmt", "domEDiscAmt", "invRate", "invoice", false, true);
                        setTableRow(tableList, "recregt", "eDiscAmt", "curDomEDiscAmt", "rate", "invoice", false, true);
                    } else {
                        setTableRow(tableList, "recregdbt", "amt", "domAmt", "rate", "", false);
                        setTableRow(tableList, "recregdepo", "depoAmt", "domDepoAmt", "depositRate", "", false, false, "checkerDepoBal");
                        setTableRow(tableList, "recregdepo", "depoAmt", "curDomDepoAmt", "rate", "", false);
                        setTableRow(tableList, "recregt", "amt", "domAmt", "invRate", "invoice", false, false, "checkerInvoiceBal");
                        setTableRow(tableList, "recregt", "amt", "curDomAmt", "rate", "deposit", false);
                        setTableRow(tableList, "recregt", "eDiscAmt", "domEDiscAmt", "invRate", "invoice", false);
                        setTableRow(tableList, "recregt", "eDiscAmt", "curDomEDiscAmt", "rate", "invoice", false);
                    }
                    break;
                case "payReg":
                    if (FinanceUtil.isAllowEditDomAmt(beId)) {
                        setTableRow(tableList, "payregdbt", "amt", "domAmt", "rate", "", false, true);
                        setTableRow(tableList, "payregdepo", "depoAmt", "domDepoAmt", "depositRate", "", false, true, "checkerDepoBal");
                        setTableRow(tableList, "payregdepo", "depoAmt", "curDomDepoAmt", "rate", "", false, true);
                        setTableRow(tableList, "payregt", "amt", "domAmt", "invRate", "invoice", false, true, "checkerInvoiceBal");
                        setTableRow(tableList, "payregt", "amt", "curDomAmt", "rate", "deposit", false, true);
                        setTableRow(tableList, "payregt", "eDiscAmt", "domEDiscAmt", "invRate", "invoice", false, true);
                        setTableRow(tableList, "payregt", "eDiscAmt", "curDomEDiscAmt", "rate", "invoice", false, true);
                    } else {
                        setTableRow(tableList, "payregdbt", "amt", "domAmt", "rate", "", false);
                        setTableRow(tableList, "payregdepo", "depoAmt", "domDepoAmt", "depositRate", "", false, false, "checkerDepoBal");
                        setTableRow(tableList, "payregdepo", "depoAmt", "curDomDepoAmt", "rate", "", false);
                        setTableRow(tableList, "payregt", "amt", "domAmt", "invRate", "invoice", false, false, "checkerInvoiceBal");
                        setTableRow(tableList, "payregt", "amt", "curDomAmt", "rate", "deposit", false);
                        setTableRow(tableList, "payregt", "eDiscAmt", "domEDiscAmt", "invRate", "invoice", false);
                        setTableRow(tableList, "payregt", "eDiscAmt", "curDomEDiscAmt", "rate", "invoice", false);
                    }
                    break;
                case "multiRec":
                    if (FinanceUtil.isAllowEditDomAmt(beId)) {
                        setTableRow(tableList, "multirecdbt", "amt", "domAmt", "rate", "", false, true);
                        setTableRow(tableList, "multirecdepo", "depoAmt", "domDepoAmt", "depositRate", "", false, true);
                        setTableRow(tableList, "multirecdepo", "depoAmt", "curDomDepoAmt", "rate", "", false, true);
                        setTableRow(tableList, "multirect", "amt", "domAmt", "invRate", "invoice", false, true, "checkerInvoiceBal");
                        setTableRow(tableList, "multirect", "amt", "curDomAmt", "rate", "deposit", false, true);
                        setTableRow(tableList, "multirect", "eDiscAmt", "domEDiscAmt", "invRate", "invoice", false, true);
                        setTableRow(tableList, "multirect", "eDiscAmt", "curDomEDiscAmt", "rate", "invoice", false, true);
                    } else {
                        setTableRow(tableList, "multirecdbt", "amt", "domAmt", "rate", "", false);
                        setTableRow(tableList, "multirecdepo", "depoAmt", "domDepoAmt", "depositRate", "", false);
                        setTableRow(tableList, "multirecdepo", "depoAmt", "curDomDepoAmt", "rate", "", false);
                        setTableRow(tableList, "multirect", "amt", "domAmt", "invRate", "invoice", false, false, "checkerInvoiceBal");
                        setTableRow(tableList, "multirect", "amt", "curDomAmt", "rate", "deposit", false);
                        setTableRow(tableList, "multirect", "eDiscAmt", "domEDiscAmt", "invRate", "invoice", false);
                        setTableRow(tableList, "multirect", "eDiscAmt", "curDomEDiscAmt", "rate", "invoice", false);
                    }
                    break;
                case "multiPay":
                    if (FinanceUtil.isAllowEditDomAmt(beId)) {
                        setTableRow(tableList, "multipaydbt", "amt", "domAmt", "rate", "", false, true);
                        setTableRow(tableList, "multipaydepo", "depoAmt", "domDepoAmt", "depositRate", "", false, true);
                        setTableRow(tableList, "multipaydepo", "depoAmt", "curDomDepoAmt", "rate", "", false, true);
                        setTableRow(tableList, "multipayt", "amt", "domAmt", "invRate", "invoice", false, true, "checkerInvoiceBal");
                        setTableRow(tableList, "multipayt", "amt", "curDomAmt", "rate", "deposit", false, true);
                        setTableRow(tableList, "multipayt", "eDiscAmt", "domEDiscAmt", "invRate", "invoice", false, true);
                        setTableRow(tableList, "multipayt", "eDiscAmt", "curDomEDiscAmt", "rate", "invoice", false, true);
                    } else {
                        setTableRow(tableList, "multipaydbt", "amt", "domAmt", "rate", "", false);
                        setTableRow(tableList, "multipaydepo", "depoAmt", "domDepoAmt", "depositRate", "", false);
                        setTableRow(tableList, "multipaydepo", "depoAmt", "curDomDepoAmt", "rate", "", false);
                        setTableRow(tableList, "multipayt", "amt", "domAmt", "invRate", "invoice", false, false, "checkerInvoiceBal");
                        setTableRow(tableList, "multipayt", "amt", "curDomAmt", "rate", "deposit", false);
                        setTableRow(tableList, "multipayt", "eDiscAmt", "domEDiscAmt", "invRate", "invoice", false);
                        setTableRow(tableList, "multipayt", "eDiscAmt", "curDomEDiscAmt", "rate", "invoice", false);
                    }
                    break;
                case "arapAllo":
                    // for dom amt (exclude remain balance)
                    if (FinanceUtil.isAllowEditDomAmt(beId)) {
                        setTableRow(tableList, "arapallodbt", "amt", "domAmt", "rate", "", false, true);
                        // With editing allowed, allocation rows whose amt equals checkerUnusedAmt
                        // keep their domAmt. Without editing, the else branch uses
                        // checkerInvoiceBal as the skip column instead.
                        setTableRow(tableList, "arapallot", "amt", "domAmt", "invRate", "", false, true, "checkerUnusedAmt");
                        setTableRow(tableList, "arapallot", "eDiscAmt", "domEDiscAmt", "invRate", "", false, true);
                        setTableRow(tableList, "arapallot", "eDiscAmt", "curDomEDiscAmt", "rate", "", false, true);
                    } else {
                        setTableRow(tableList, "arapallodbt", "amt", "domAmt", "rate", "", false);
                        setTableRow(tableList, "arapallot", "amt", "domAmt", "invRate", "", false, false, "checkerInvoiceBal");
                        setTableRow(tableList, "arapallot", "eDiscAmt", "domEDiscAmt", "invRate", "", false);
                        setTableRow(tableList, "arapallot", "eDiscAmt", "curDomEDiscAmt", "rate", "", false);
                    }
                    break;
            }
            if (tableList != null && tableList.size() > 0) {
                SqlEntity entity = param.getSqlEntity();
                SqlTable mainData = entity.getMainData();
                // Decimal places for amounts of this business entity, used for every rounding
                // below.
                int amtDecimal = MacUtil.getAmtDecimal(beId);
                for (int i = 1; i <= tableList.size(); ++i) {
                    String tableName = tableList.getString(i, "tableName");
                    SqlTable footerTable = entity.getData(tableName);
                    boolean isMainTableRate = tableList.getBoolean(i, "isMainTableRate");
                    String settleType = tableList.getString(i, "settleType");
                    // Mapped tables that are absent from the entity or have no rows are skipped
                    // without error.
                    if (footerTable != null && footerTable.size() > 0) {
                        double amt = 0, rate = 0, domamt = 0;
                        for (int j = 1; j <= footerTable.size(); ++j) {
                            // An empty configured settleType applies the mapping to every row.
                            // Otherwise the row must have a settleType column with that exact
                            // value. Example: the "invoice" mapping skips a row whose settleType
                            // is "deposit".
                            if(!"".equals(settleType) && !(footerTable.isFieldExist("settleType") && settleType.equals(footerTable.getString(j, "settleType")))) {
                                continue;
                            }
                            amt = footerTable.getDouble(j, tableList.getString(i, "amtFieldName"));
                            // Only the artrant and aptrant mappings take the rate from the header
                            // row; all others read it from the same footer row.
                            rate = isMainTableRate ?
                                    mainData.getDouble(1, tableList.getString(i, "rateFieldName")) :
                                    footerTable.getDouble(j, tableList.getString(i, "rateFieldName"));
                            // skip calculation when the related column exists and equals amt.
                            String skipCheckCol = tableList.getString(i, "skipCheckingWhenAmtEqTo");
                            // Recomputes unless a skip column is configured, exists in the table
                            // and holds the same amount. Example: amt 500 with checkerInvoiceBal
                            // 500 leaves the row untouched for this mapping. An amt of 450 is
                            // recomputed.
                            if (StringLib.isEmpty(skipCheckCol) || !footerTable.isFieldExist(skipCheckCol) ||
                                    amt != footerTable.getDouble(j, skipCheckCol)) {
                                // With domAmtRemain the existing domestic value is kept, so the
                                // tolerance test judges the entered figure against amt × rate.
                                if (tableList.getBoolean(i, "domAmtRemain")) {
                                    domamt = footerTable.getDouble(j, tableList.getString(i, "domAmtFieldName"));
                                } else {
                                    domamt = amt * rate;
                                }
                                domamt = MathLib.round(domamt, amtDecimal);
                                // On the first row over tolerance, one message is returned with
                                // locators on both the amount and domestic-amount cells of row j.
                                // Rows and tables handled earlier keep their rewritten values.
                                if (FinanceUtil.isExceedTolerenceLevel(beId, amt, rate, domamt)) {
                                    CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.diffLargerThanTolLevel"));
                                    msg.setInfo_desc(CawGlobal.getMess("ce01_ac.diffLargerThanTolLevel"));
                                    MsgLocator locator = new MsgLocator(tableList.getString(i, "tableName"), tableList.getString(i, "amtFieldName"));
                                    locator.setRow(j);
                                    msg.getLocators().add(locator);
                                    locator = new MsgLocator(tableList.getString(i, "tableName"), tableList.getString(i, "domAmtFieldName"));
                                    locator.setRow(j);
                                    msg.getLocators().add(locator);
                                    msgs.add(msg);
                                    return msgs;
                                }
                                // Stores the rounded result; in the domAmtRemain case this is the
                                // entered value rounded to amtDecimal.
                                footerTable.setDouble(j, tableList.getString(i, "domAmtFieldName"), domamt);
                            }
                        }
                    }
                }
            }
        }
        return msgs;
    }

    /**
     * Adds a mapping that recomputes the domestic amount and has no skip column.
     */
    public void setTableRow(SqlTable tableList, String tableName, String amtFieldName, String domAmtFieldName,
                            String rateFieldName, String settleType, boolean isMainTableRate) {
        setTableRow(tableList, tableName, amtFieldName, domAmtFieldName, rateFieldName, settleType, isMainTableRate, false, "");
    }

    /**
     * Adds a mapping with the given domAmtRemain choice and no skip column.
     */
    public void setTableRow(SqlTable tableList, String tableName, String amtFieldName, String domAmtFieldName,
                            String rateFieldName, String settleType, boolean isMainTableRate, boolean domAmtRemain) {
        setTableRow(tableList, tableName, amtFieldName, domAmtFieldName, rateFieldName, settleType, isMainTableRate, domAmtRemain, "");
    }

    /**
     * Appends one mapping row. Every setter writes to tableList.size(), which is the new last row
     * right after addRow. Rows are read back in insertion order by calculateDomAmount.
     */
    public void setTableRow(SqlTable tableList, String tableName, String amtFieldName, String domAmtFieldName,
                             String rateFieldName, String settleType,  boolean isMainTableRate, boolean domAmtRemain, String skipCheckingWhenAmtEqTo) {
        tableList.addRow();
        tableList.setString(tableList.size(), "tableName", tableName);
        tableList.setString(tableList.size(), "amtFieldName", amtFieldName);
        tableList.setString(tableList.size(), "domAmtFieldName", domAmtFieldName);
        tableList.setString(tableList.size(), "rateFieldName", rateFieldName);
        tableList.setString(tableList.size(), "settleType", settleType);
        tableList.setBoolean(tableList.size(), "isMainTableRate", isMainTableRate);
        tableList.setBoolean(tableList.size(), "domAmtRemain", domAmtRemain);
        tableList.setString(tableList.size(), "skipCheckingWhenAmtEqTo", skipCheckingWhenAmtEqTo);
    }

    /**
     * For receipt and payment registers and their multi forms, stores in each footer row's
     * domAmtDiff the gap between the invoice's actual remaining domestic balance and the row's
     * domAmt. Example: a remaining balance of 780.05 against domAmt 780.00 stores 0.05. It runs at
     * checkOrder 10, so the domAmt it compares has already been set by calculateDomAmount.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
    public List<CheckMsg> updateActualRemainDomBalance(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_ac")) {
            return msgs;
        }
        String moduleName = param.getModule();
        if (MacUtil.isIn(moduleName, "recReg", "multiRec", "payReg", "multiPay")) {
            SqlEntity entity = param.getSqlEntity();
            SqlTable mainData = entity.getMainData();
            long beId = mainData.getLong(1, "beId");
            // The header date is passed on as a string to the balance lookup.
            String tDate = DateLib.dateToString((Date) mainData.getValue(1, "tDate"));
            String mainFooterName  = "";
            long sourceId = 0;
            long multiId = 0;
            long AIId = 0;
            String AIType = "";
            long uId = 0;
            long sTranId = 0;
            String sTranType = "";
            String type = "";
            double domAmt = 0;
            // Single registers take id, AI data and their multi parent's id from the header. Multi
            // documents use their own id as multiId.
            switch (moduleName) {
                case "recReg": // multiRec always sourceId = 0
                    mainFooterName = "recregt";
                    sourceId = mainData.getLong(1, "id");
                    multiId = mainData.getLong(1, "multiRecId");
                    AIId = mainData.getLong(1, "AIId");
                    AIType = mainData.getString(1, "AIType");
                    type = "ar";
                    break;
                case "payReg":
                    mainFooterName = "payregt";
                    sourceId = mainData.getLong(1, "id");
                    multiId = mainData.getLong(1, "multiPayId");
                    AIId = mainData.getLong(1, "AIId");
                    AIType = mainData.getString(1, "AIType");
                    type = "ap";
                    break;
                case "multiRec":
                    mainFooterName = "multirect";
                    sourceId = 0;
                    multiId = mainData.getLong(1, "id");
                    type = "ar";
                    break;
                case "multiPay":
                    mainFooterName = "multipayt";
                    sourceId = 0;
                    multiId = mainData.getLong(1, "id");
                    type = "ap";
                    break;
                // Not reached for the four modules accepted above.
                default:
                    break;
            }
            SqlTable mainFooter = entity.getData(mainFooterName);
            for (int i = 1; i <= mainFooter.size(); i++) {
                // Every row starts at 0, so only the invoice rows matched below carry a non-zero
                // difference.
                mainFooter.setValue(i, "domAmtDiff", 0);
                // only for invoice
                if (mainFooter.getDouble(i, "amt") == mainFooter.getDouble(i, "checkerInvoiceBal") &&
                        "invoice".equals(mainFooter.getString(i, "settleType"))) {
                    // Only an invoice row whose amt equals its checkerInvoiceBal gets a computed
                    // difference.
                    sTranId = mainFooter.getLong(i, "sTranId");
                    sTranType = mainFooter.getString(i, "sTranType");
                    // Multi documents take AIId and AIType from each footer row, not from the
                    // header.
                    if(MacUtil.isIn(moduleName, "multiRec", "multiPay")) {
                        AIId = mainFooter.getLong(i, "AIId");
                        AIType = mainFooter.getString(i, "AIType");
                    }
                    // uId stays 0 here; the other arguments identify the document, the settled
                    // source transaction and the ledger side ("ar" or "ap").
                    domAmt = FinanceCheckerUtil.getActualRemainDomBalance(beId, uId, AIType, AIId, moduleName, sourceId, sTranId, multiId, sTranType, tDate, type);
                    // The difference is rounded to the entity's amount decimals before being
                    // stored.
                    mainFooter.setValue(i, "domAmtDiff", MathLib.round(domAmt - mainFooter.getValueNum(i, "domAmt"), MacUtil.getAmtDecimal(beId)));
                }
            }
        }
        return msgs;
    }

    /**
     * Returns the ledger of a source transaction type from the arapAllo flow configuration. The
     * invoice list is checked before the deposit-utilised list, so a type in both gets its invoice
     * ledger. Returns "" when the type is in neither list.
     */
    public String getSourceType(String sTranType) {
        BsFlowAcc acc = BsFlowAccUtil.getBsFlowAcc("arapAllo");
        if (acc.getInvoiceList().containsKey(sTranType)) {
            return acc.getInvoiceList().get(sTranType).getLedger();
        }
        if (acc.getDepUtilisedList().containsKey(sTranType)) {
            return acc.getDepUtilisedList().get(sTranType).getLedger();
        }
        return "";
    }

    /**
     * For modules carrying an arLedger or apLedger parameter, adds up the amounts already settled
     * against this document. The sum covers unexpired receipt or payment registers and AR/AP
     * allocations, plus any settledInSave amount. Save fails when that total goes past the
     * document's own amount in its sign's direction. Example: an invoice of 1000 with 600 + 500
     * settled fails. A document of -300 with -350 settled also fails, and a zero amount never
     * fails. This check has no ce01_ac module filter.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 250)
    public CheckMsg checkSettledInvoice(SeSaveParam param) {
        CheckMsg msg = null;
        Module module = param.getModuleInfo();
        if (module != null && module.isUseBe() && ( module.getParam().containsKey("arLedger") || module.getParam().containsKey("apLedger") )) {
            SqlTable mainData = param.getSqlEntity().getMainData();
            long id = mainData.getLong(1, "id");
            long beId = mainData.getLong(1, "beId");
            StringBuffer sb = new StringBuffer();
            // The two sources are joined with union all, so equal amounts from different rows all
            // count. A plain union would drop repeats.
            sb.append(" select sum(z.amt) as ttlSettledAmt ");
            sb.append(" from( ");
            sb.append("   select a.amt ");
            // arLedger takes precedence: a module with both parameters reads the receipt tables.
            if ( module.getParam().containsKey("arLedger") ) {
                sb.append("   from recregt as a, mainrecreg as b");
            } else {
                sb.append("   from payregt as a, mainpayreg as b");
            }
            sb.append("   where a.hId = b.id");
            // Footer rows point back to this document through sTranId and sTranType, so both must
            // match.
            sb.append("   and a.sTranId = " + id);
            sb.append("   and a.sTranType = '" + module.getName() + "'");
            sb.append("   and a.beId = " + beId);
            // Settlements on expired headers do not count towards the total.
            sb.append("   and b.expired = 0 ");
            // skipCheckID leaves out one register only, and only from the receipt or payment part,
            // not from allocations.
            if (param.getJsonParam().containsKey("skipCheckID")) {
                long skipID = ConvertLib.toLong(param.getJsonParam().get("skipCheckID"));
                if (skipID > 0) {
                    sb.append(" and b.id != " + skipID);
                }
            }
            sb.append("   union all ");
            sb.append("   select a.amt ");
            sb.append("   from arapallot as a, mainarapallo as b");
            sb.append("   where a.hId = b.id");
            sb.append("   and a.sTranId = " + id);
            sb.append("   and a.sTranType = '" + module.getName() + "'");
            sb.append("   and a.beId = " + beId);
            sb.append("   and b.expired = 0 ");
            sb.append(" ) as z ");
            SqlTable settledAmt = CawDs.getSqlResult(sb.toString());
            if (settledAmt != null && settledAmt.size() > 0) {
                // A caller adds what the save itself settles ("settledInSave": a sales invoice's
                // payment rows, which make the register left out through skipCheckID).
                double ttlSettledAmt = MathLib.round(settledAmt.getDouble(1, "ttlSettledAmt")
                        + ConvertLib.toDouble(param.getJsonParam().get("settledInSave")), MacUtil.getAmtDecimal(beId));
                // The two conditions mirror each other, so both positive and negative documents
                // compare against the settled total in their own direction.
                if (( mainData.getDouble(1, "amt") > 0 && mainData.getDouble(1, "amt") < ttlSettledAmt)
                    || ( mainData.getDouble(1, "amt") < 0 && mainData.getDouble(1, "amt") > ttlSettledAmt)){
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.invoiceAmtNotEnough"));
                    msg.setInfo_desc(CawGlobal.getMess("ce01_ac.invoiceAmtNotEnough"));
                }
            }
        }
        return msg;
    }

    /**
     * Fills in the transaction date of a new document (entity id 0) that has none, but only when
     * the business entity has finance settings. With dateSetting "system" the current date is
     * used. Otherwise it copies the tDate of the most recently modified document of the same
     * module and entity, falling back to today if none exists. It always returns null, so it never
     * blocks a save.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE,actionBreaker = true)
    public CheckMsg checkSetting(SeSaveParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_ac")) {
            return null;
        }
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        long beId = mainData.getLong(1, "beId");
        SqlTable financeData = FinanceUtil.getFinanceSettingData(beId);
        if (financeData != null && financeData.size() > 0) {
            if (mainData.isFieldExist("tDate")) {
                Date tDate = (Date)mainData.getValue(1, "tDate");
                // Existing documents keep their date even when it is empty; only new ones are
                // filled.
                if (param.getEntityId() == 0 && DateLib.isEmptyDate(tDate)) {
                    if (financeData.getString(1, "dateSetting").equals("system")) {
                        tDate = DateLib.getCurDate();
                    } else {
                        // The latest document is chosen by lastModifyDate, not by its own tDate.
                        SqlTable result = CawDs.getSqlResult("select a.tDate from " + entity.getMainTableName() + " a where a.ce01Module = '" + param.getModule() + "'" + " and a.beId = " + beId + " order by a.lastModifyDate desc limit 1");
                        if (MacSqlTableLib.isEmptyTable(result)) {
                            tDate = DateLib.getCurDate();
                        } else {
                            tDate = (Date)result.getValue(1, "tDate");
                        }
                    }
                    mainData.setValue(1, "tDate", tDate);
                }
            }
            return msg;
        }
        return msg;
    }

    /**
     * Has the lowest checkOrder here, so FinanceUtil.assignAI updates the header before the checks
     * with higher orders read it. It has no module filter and always returns null.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = -100)
    public CheckMsg assignAI(SeSaveParam param) {
        String moduleName = param.getModule();
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        FinanceUtil.assignAI(moduleName, mainData);
        return null;
    }

    /**
     * Refuses to save a document that already has a posted record linked to it. The caller can
     * bypass this with the skipPostingChecking flag. A new document has id 0, which isJVPosted
     * lets through.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg checkSavePostingStatus(SeSaveParam param) {
        String moduleName = param.getModule();
        if (StringLib.isEmpty(moduleName)) {
            return null;
        }
        if (param.getJsonParam().containsKey("skipPostingChecking") && param.getJsonParam().getBooleanValue("skipPostingChecking")) {
            return null;
        }
        SqlEntity entity = param.getSqlEntity();
        if (entity != null) {
            SqlTable mainData = entity.getMainData();
            if (mainData != null && mainData.size() > 0) {
                long id = mainData.getLong(1, "id");
                long beId = mainData.getLong(1, "beId");
                return isJVPosted(moduleName, id, beId);
            }
        }
        return null;

    }

    /**
     * Delete-time version of the posting check. The delete parameter gives only the id, so beId is
     * read from the main table. It skips modules without business entities, year-end posting
     * reversals of the "jl" module, and calls with skipPostingChecking set.
     */
    @EntityCheck(type = CheckType.DELETE, range = CheckRange.BEFORE)
    public CheckMsg checkDeletePostingStatus(SeDeleteParam param) {
        long id = param.getEntityId();
        String moduleName = param.getModule();
        Module module = param.getModuleInfo();
        if (module != null && module.isUseBe()) {
            if ("jl".equals(moduleName)
                    && param.getJsonParam().containsKey("reverseFromYearEndPosting")
                    && param.getJsonParam().getBooleanValue("reverseFromYearEndPosting")) {
                return null;
            }
            if (param.getJsonParam().containsKey("skipPostingChecking")) {
                if (param.getJsonParam().getBooleanValue("skipPostingChecking")) {
                    return null;
                }
            }
            String mainTableName = module.getMainTable();
            DdTable mainTable = CawGlobal.getDDTable(mainTableName);
            // Only main tables whose data dictionary has a ce01Module column are checked, because
            // the query below filters on it.
            if (mainTable == null || !mainTable.getColumn().containsKey("ce01Module")) {
                return null;
            }

            if (!StringLib.isEmpty(mainTableName)) {
                SqlTable result = CawDs.getSqlResult("SELECT a.beId FROM " + mainTableName + " a "
                        + " WHERE a.id = " + id + " and a.ce01Module = '" + moduleName + "' limit 1");
                // No matching row (wrong id or module) means nothing to check.
                if (!MacSqlTableLib.isEmptyTable(result)) {
                    long beId = result.getLong(1, "beId");
                    return isJVPosted(moduleName, id, beId);
                }
            }
        }
        return null;
    }

    /**
     * Returns an error message when a posted row exists in maint for the document, and null
     * otherwise. The same message serves both save and delete. Other modules are linked through
     * sTranId, while "jl" rows are matched on their own id. Non-posting modules other than "jl",
     * and zero ids or beIds, are not checked.
     */
    private CheckMsg isJVPosted(String moduleName, long id, long beId) {
        if (StringLib.isEmpty(moduleName) || id == 0 || beId == 0) {
            return null;
        }
        boolean isPostModule = FinanceUtil.checkPostingModule(beId, moduleName);
        if (!isPostModule && !"jl".equals(moduleName)) {
            return null;
        }
        String sql = "SELECT a.code from maint a where a.sTranId = " + id + " and a.ce01Module = '" + moduleName
                + "' and a.postStatus = 'P' limit 1";
        if (moduleName.equals("jl")) {
            sql = "SELECT a.code from maint a where a.id = " + id + " and a.ce01Module = '" + moduleName
                    + "' and a.postStatus = 'P' limit 1";
        }
        SqlTable result = CawDs.getSqlResult(sql);
        if (!MacSqlTableLib.isEmptyTable(result)) {
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.postedRecNotDelMod"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_ac.postedRecNotDelMod"));
            return msg;
        }
        return null;
    }

    /**
     * Keeps the virtual department consistent in both directions. First, an existing document must
     * not be referenced by documents in another department through their main or deposit footers.
     * Second, each footer or deposit row's source document must share this document's department.
     * The first failure is placed on the header's virDeptId. The second is placed on the offending
     * row's sTranId, for example row 3 when that row's source has virDeptId 5 and this document 7.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true, checkOrder = 112)
    public CheckMsg checkVirDept(SeSaveParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_ac")) {
            return null;
        }
        Module module = param.getModuleInfo();
        SqlTable mainData = param.getSqlEntity().getMainData();
        String footerName = module.getParam().get("mainFooter");
        String depoName = module.getParam().get("depoAppFooter");
        long beId = mainData.getLong(1, "beId");
        if (VirDeptUtil.getFlag() && VirDeptUtil.enableVirDept(beId) && mainData.isFieldExist("virDeptId")) {
            long tranId = mainData.getLong(1, "id");
            long virDeptId = mainData.getLong(1, "virDeptId");
            // A new document (id 0) cannot be referenced yet, so the reverse check is skipped.
            if (tranId != 0) {
                StringBuilder sb = new StringBuilder();
                if (FinanceUtil.useVirDeptSourceId(beId)) {
                    // Modules that refer to this module through their main footer each add one
                    // subquery, joined with union all, to find referencing documents in another
                    // department.
                    List<String> refList = BsFlowAccLib.getRefModule(module.getName());
                    if (refList != null && refList.size() > 0) {
                        for (String moduleName : refList) {
                            Module refModule = CawGlobal.getModule(moduleName);
                            if (refModule != null && refModule.getParam().containsKey("mainFooter")) {
                                DdTable dTable = CawGlobal.getDDTable(refModule.getParam().get("mainFooter"));
                                // Only footers that have both sTranType and sTranId columns can
                                // point back to this document, so other modules are left out of
                                // the query.
                                if (dTable != null && dTable.getColumn().containsKey("sTranType")
                                        && dTable.getColumn().containsKey("sTranId")) {
                                    if (sb.length() > 0) {
                                        sb.append(" union all ");
                                    }
                                    sb.append("select a.code ");
                                    sb.append("from " + refModule.getMainTable() + " a, " + refModule.getParam().get("mainFooter") + " b ");
                                    sb.append("where a.beId = " + beId + " and a.virDeptId != " + virDeptId);
                                    sb.append(" and a.id = b.hId and b.sTranId = " + tranId);
                                    sb.append(" and b.sTranType = '" + module.getName() + "'");
                                }
                            }
                        }
                    }
                }
                if (FinanceUtil.useVirDeptDepo(beId)) {
                    // The same reverse check is repeated for modules that use this document
                    // through their deposit application footer.
                    List<String> refList = BsFlowAccLib.getDepUtilisedRefModule(module.getName());
                    if (refList != null && refList.size() > 0) {
                        for (String moduleName : refList) {
                            Module refModule = CawGlobal.getModule(moduleName);
                            if (refModule != null && refModule.getParam().containsKey("depoAppFooter")) {
                                DdTable dTable = CawGlobal.getDDTable(refModule.getParam().get("depoAppFooter"));
                                if (dTable != null && dTable.getColumn().containsKey("sTranType")
                                        && dTable.getColumn().containsKey("sTranId")) {
                                    if (sb.length() > 0) {
                                        sb.append(" union all ");
                                    }
                                    sb.append("select a.code ");
                                    sb.append("from " + refModule.getMainTable() + " a, " + refModule.getParam().get("depoAppFooter") + " b ");
                                    sb.append("where a.beId = " + beId + " and a.virDeptId != " + virDeptId);
                                    sb.append(" and a.id = b.hId and b.sTranId = " + tranId);
                                    sb.append(" and b.sTranType = '" + module.getName() + "'");
                                }
                            }
                        }
                    }
                }
                if (sb.length() > 0) {
                    SqlTable result = CawDs.getSqlResult(sb.toString());
                    if (result != null && result.size() > 0) {
                        // Any returned code means some referencing document is in another
                        // department.
                        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_core.saveColumnReference"));
                        MsgLocator locator = new MsgLocator(module.getMainTable(), "virDeptId");
                        locator.setRow(1);
                        msg.getLocators().add(locator);
                        return msg;
                    }
                }
            }
            SqlTable footerData = param.getSqlEntity().getData(footerName);
            SqlTable depoData = param.getSqlEntity().getData(depoName);
            StringBuffer mysql = new StringBuffer();
            if (FinanceUtil.useVirDeptSourceId(beId) && footerData != null) {
                for (int i = 1; i <= footerData.size(); i++) {
                    // Rows with no source type, no source id or id "0" have no source document to
                    // compare.
                    String sTranType = ConvertLib.toString(footerData.getValueStr(i, "sTranType"));
                    String sTranId = ConvertLib.toString(footerData.getValueStr(i, "sTranId"));
                    if (!StringLib.isEmpty(sTranType) && !StringLib.isEmpty(sTranId) && !sTranId.equals("0")) {
                        if (mysql.length() > 0) {
                            mysql.append(" union all ");
                        }
                        Module sourceModule = CawGlobal.getModule(sTranType);
                        // The row number and table name are selected as literals, so the first
                        // result row tells which footer cell to point the locator at.
                        mysql.append("select " + i + " as locator, '" + footerName + "' as tableName, 'sTranId' as col ");
                        mysql.append("from ").append(sourceModule.getMainTable()).append(" as a ");
                        mysql.append("where a.id = " + ConvertLib.toLong(sTranId) + " and a.virDeptId != " + virDeptId);
                    }
                }
            }
            if (FinanceUtil.useVirDeptDepo(beId)) {
                if (depoData != null) {
                    for (int i = 1; i <= depoData.size(); i++) {
                        String sTranType = ConvertLib.toString(depoData.getValueStr(i, "sTranType"));
                        String sTranId = ConvertLib.toString(depoData.getValueStr(i, "sTranId"));
                        if (!StringLib.isEmpty(sTranType) && !StringLib.isEmpty(sTranId) && !sTranId.equals("0")) {
                            if (mysql.length() > 0) {
                                mysql.append(" union all ");
                            }
                            Module sourceModule = CawGlobal.getModule(sTranType);
                            if (sourceModule != null) {
                                mysql.append("select " + i + " as locator, '" + depoName + "' as tableName, 'sTranId' as col ");
                                mysql.append("from ").append(sourceModule.getMainTable()).append(" as a ");
                                mysql.append("where a.id = " + ConvertLib.toLong(sTranId) + " and a.virDeptId != " + virDeptId);
                            }
                        }
                    }
                }
            }
            if (mysql.length() > 0) {
                SqlTable result = CawDs.getSqlResult(mysql.toString());
                if (result != null && result.size() > 0) {
                    CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.diffVirDept"));
                    // Only the first mismatched row is reported, even when several rows differ.
                    MsgLocator locator = new MsgLocator(result.getString(1, "tableName"), result.getString(1, "col"));
                    locator.setRow(result.getInteger(1, "locator"));
                    msg.getLocators().add(locator);
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Blocks deleting a user-defined table or field that any cached voucher generation rule still
     * uses. The rule's table and field name pairs are compared, and the text "table.field" is
     * searched for in its formulas. For a table, the field name stays "", so "item." in any
     * formula matches every field of table item.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
    public CheckMsg checkDataDelete(SeDeleteParam param) {
        long entityId = param.getEntityId();
        String module = param.getModule();
        if (module.equals("udftable") || module.equals("udffield")) {
            String tablename = "";
            String fieldname = "";
            if (module.equals("udftable")) {
                SqlTable udftable = CawDs.getSqlResult("select code from udftable where id = " + entityId);
                if (udftable != null && udftable.size() > 0) {
                    tablename = udftable.getString(1, "code");
                }
            } else {
                SqlTable udffield = CawDs.getSqlResult("select tableSrc, code from udffield where id = " + entityId);
                if (udffield != null && udffield.size() > 0) {
                    tablename = udffield.getString(1, "tableSrc");
                    fieldname = udffield.getString(1, "code");
                }
            }
            String tableAndField = tablename + "." + fieldname;
            // Every voucher rule in the cache is scanned, each with its rule rows and its
            // field-mapping rows.
            List<Long> keyList = CawCache.getCache("ac_voucherGenerationRule").getKeys();
            for (Long key : keyList) {
                SqlTable accdfrule = VoucherLib.getVoucherRuleTable(key);
                if (accdfrule != null && accdfrule.size() > 0) {
                    for (int i = 1; i <= accdfrule.size(); i++) {
                        // Each && pair binds before the || chain, so a match needs both table and
                        // field equal for the date, currency and rate columns. Any formula that
                        // contains the text is also a match.
                        if (accdfrule.getString(i, "dateTableName").equals(tablename) && accdfrule.getString(i, "dateFieldName").equals(fieldname) ||
                                accdfrule.getString(i, "curTableName").equals(tablename) && accdfrule.getString(i, "curFieldName").equals(fieldname) ||
                                accdfrule.getString(i, "rateTableName").equals(tablename) && accdfrule.getString(i, "rateFieldName").equals(fieldname) ||
                                accdfrule.getString(i, "accFormula").contains(tableAndField) ||
                                accdfrule.getString(i, "amtFormula").contains(tableAndField) ||
                                accdfrule.getString(i, "domAmtFormula").contains(tableAndField) ||
                                accdfrule.getString(i, "accDescFormula").contains(tableAndField) ||
                                accdfrule.getString(i, "particularFormula").contains(tableAndField)) {
                            CheckMsg msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, "");
                            // The message's %xxxx% placeholder is replaced with the localised name
                            // of the module being deleted.
                            msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxUsed").replace("%xxxx%",CawGlobal.getMess(module)));
                            return msg;
                        }
                    }
                }
                SqlTable accdfrulefieldmap = VoucherLib.getVoucherRuleFieldMappingTable(key);
                if (accdfrulefieldmap != null && accdfrulefieldmap.size() > 0) {
                    for (int i = 1; i <= accdfrulefieldmap.size(); i++) {
                        // For a table delete the field name is empty, so any mapping whose source
                        // table matches is enough.
                        if (accdfrulefieldmap.getString(i, "sourceTable").equals(tablename) && (fieldname.isEmpty() || accdfrulefieldmap.getString(i, "sourceField").equals(fieldname))) {
                            CheckMsg msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, "");
                            msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxUsed").replace("%xxxx%",CawGlobal.getMess(module)));
                            return msg;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks that each currency is used at one rate across the tables named in the module's
     * checkSameRate-table parameter (names split on ";"). The first pass finds the first currency
     * with two different rates. The second pass adds a locator on every row of that currency.
     * Example: curId 2 at 7.8 in one row and 7.75 in another puts locators on both rows, not only
     * the second. With checkSameRate-warning true, the message is marked as pass.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 100)
    public CheckMsg checkSameRate(SeSaveParam param) {
        String module = param.getModule();
        List<String> checkTable = new ArrayList<>();
        boolean checkSameRateWarning = false;
        if (!StringLib.isEmpty(module)) {
            Module m = CawGlobal.getModule(module);
            if (m != null && m.getParam() != null) {
                if (m.getParam().containsKey("checkSameRate-table")) {
                    String strTables = m.getParam().get("checkSameRate-table");
                    if (!StringLib.isEmpty(strTables)) {
                        String[] tables = strTables.split(";");
                        if (tables != null && tables.length > 0) {
                            for(String ele : tables) {
                                checkTable.add(ele);
                            }
                        }
                    }
                }
                if (m.getParam().containsKey("checkSameRate-warning")) {
                    checkSameRateWarning = ConvertLib.toBoolean(m.getParam().get("checkSameRate-warning"));
                }
            }
        }

        if (checkTable.size() > 0) {
            SqlEntity entity = param.getSqlEntity();
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.diffCurExRate"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_ac.diffCurExRate"));
            if (checkSameRateWarning) {
                msg.setPass(true);
            }
            long diffRateUsed = 0;
            Map<Long, Double> currencyMap = new HashMap<>();
            for (String tableName : checkTable) {
                SqlTable tarTable = entity.getData(tableName);
                if (tarTable != null && tarTable.size() > 0) {
                    for (int rec = 1; rec <= tarTable.size(); rec++) {
                        long curId = tarTable.getLong(rec, "curId");
                        double curRate = tarTable.getDouble(rec, "rate");
                        // Rows without a currency (curId 0 or less) are ignored.
                        if (curId > 0) {
                            if (currencyMap.containsKey(curId)) {
                                // The stored rate is unboxed and compared exactly, so 7.8 and
                                // 7.80000001 count as different.
                                if (currencyMap.get(curId) != curRate) {
                                    diffRateUsed = curId;
                                    break;
                                }
                            } else {
                                currencyMap.put(curId, curRate);
                            }
                        }
                        // Together with the break below, this leaves both loops as soon as one
                        // currency is found with two rates.
                        if (diffRateUsed > 0) {
                            break;
                        }
                    }
                }
                if (diffRateUsed > 0) {
                    break;
                }
            }

            if (diffRateUsed > 0) {
                for (String tableName : checkTable) {
                    SqlTable tarTable = entity.getData(tableName);
                    if (tarTable != null && tarTable.size() > 0 ) {
                        for (int rec = 1; rec <= tarTable.size(); rec++) {
                            long curId = tarTable.getLong(rec, "curId");
                            if (curId == diffRateUsed) {
                                MsgLocator locator = new MsgLocator(tableName, "rate");
                                locator.setRow(rec);
                                msg.getLocators().add(locator);
                            }
                        }
                    }
                }
                if (msg.getLocators().size() > 0) {
                    return msg;
                }
            }
        }

        return null;
    }

    /**
     * Runs only when other AR/AP is not enabled for the business entity. AITypeUtil then checks
     * the AIType column of the header and of every sub-table, and all resulting messages are
     * collected. Returns null when skipped and an empty list when nothing is wrong.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
    public List<CheckMsg> checkDefOtherARAP(SeSaveParam param) {
        List<CheckMsg> msgs = new ArrayList<>();
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_ac")) {
            return null;
        }
        SqlEntity sqlEntity = param.getSqlEntity();
        if (sqlEntity == null) {
            return null;
        }
        SqlTable mainData = sqlEntity.getMainData();
        if (mainData == null) {
            return null;
        }
        long beId = mainData.getLong(1, "beId");
        if (FinanceUtil.isEnabledOtherARAP(beId)) {
            return null;
        }
        if (mainData != null && mainData.size() > 0) {
            CheckMsg msg = AITypeUtil.checkDefOtherARAP(beId, mainData, param.getSqlEntity().getMainTableName(), "AIType");
            if (msg != null) {
                msgs.add(msg);
            }
        }
        Map<String, SqlTable> allSubTables = param.getSqlEntity().getSubDatas();
        if (allSubTables != null && allSubTables.size() > 0) {
            for (Map.Entry<String, SqlTable> entry : allSubTables.entrySet()) {
                SqlTable curTable = entry.getValue();
                CheckMsg msg = AITypeUtil.checkDefOtherARAP(beId, curTable, entry.getKey(), "AIType");
                if (msg != null) {
                    msgs.add(msg);
                }
            }
        }
        return msgs;
    }

    /**
     * Builds the SQL that updates the completion of source documents from this document's id and
     * main footer. The SQL is queued on the parameter's after-save list instead of run here. It
     * has checkOrder 999, so the footer it reads reflects changes made by the earlier save checks.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 999)
    public CheckMsg updateSourceCompleted(SeSaveParam param) {
        Module module = param.getModuleInfo();
        if (module != null && module.getParam().containsKey("mainFooter")) {
            String sql = FinanceCheckerUtil.getUpdateSourceCompleted(param.getEntityId(), param.getModule(), param.getSqlEntity().getData(ConvertLib.toString(module.getParam().get("mainFooter"))));
            if (!StringLib.isEmpty(sql)) {
                SeRunSqlDto dto = new SeRunSqlDto();
                dto.setSql(sql);
                param.getSqlAfterDtos().add(dto);
            }
        }
        return null;
    }


    /**
     * After-save step that runs its SQL at once, but only when the save parameter is marked as
     * passed.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 999)
    public CheckMsg updateSourceCompleted2(SeSaveParam param) {
        if (param.isPass()) {
            String sql = FinanceCheckerUtil.getUpdateSourceCompleted(param);
            if (!StringLib.isEmpty(sql)) {
                CawDs.getSqlResult(sql);
            }
        }
        return null;
    }

    /**
     * Delete-time counterpart: the source completion SQL is built from the id and module alone and
     * queued on the after-delete list.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 999)
    public CheckMsg updateSourceCompleted(SeDeleteParam param) {
        String sql = FinanceCheckerUtil.getUpdateSourceCompleted(param.getEntityId(), param.getModule());
        if (!StringLib.isEmpty(sql)) {
            SeRunSqlDto dto = new SeRunSqlDto();
            dto.setSql(sql);
            param.getSqlAfterDtos().add(dto);
        }
        return null;
    }

    /**
     * Rebuilds depositKey on the deposit tables of the document. Receipt and payment registers use
     * their invDepoSetFooter, and opening-balance modules drIni and dpIni use their main table,
     * both keyed by sTranType, sTranId and lot. Any module with a depoAppFooter adds that table
     * keyed by refType, sorId and lot. A module can add two tables; if both names are equal, the
     * later key set replaces the earlier one in the map.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101)
    public CheckMsg resetDepositKey(SeSaveParam param) {
        Module module = param.getModuleInfo();
        String moduleName = param.getModule();
        Map<String, List<String>> depoMap = new HashMap<>();
        if (MacUtil.isIn(moduleName, "recReg", "payReg")) {
            String depoTableName = ConvertLib.toString(module.getParam().get("invDepoSetFooter"));
            List<String> keyList = ListLib.newList();
            keyList.add("sTranType");
            keyList.add("sTranId");
            keyList.add("lot");
            depoMap.put(depoTableName, keyList);
        } else if (MacUtil.isIn(moduleName, "drIni", "dpIni")) {
            String depoTableName = module.getMainTable();
            List<String> keyList = ListLib.newList();
            keyList.add("sTranType");
            keyList.add("sTranId");
            keyList.add("lot");
            depoMap.put(depoTableName, keyList);
        }
        if (module.getParam().containsKey("depoAppFooter")) {
            String depoTableName = ConvertLib.toString(module.getParam().get("depoAppFooter"));
            List<String> keyList = ListLib.newList();
            keyList.add("refType");
            keyList.add("sorId");
            keyList.add("lot");
            depoMap.put(depoTableName, keyList);
        }
        if (depoMap.size() > 0) {
            SqlEntity entity = param.getSqlEntity();
            for (String depoTableName : depoMap.keySet()) {
                List<String> keyList = depoMap.get(depoTableName);
                SqlTable depoTable = entity.getData(depoTableName);
                resetDepositKey(depoTable, keyList);
            }
        }

        return null;
    }

    /**
     * Writes depositKey as the three key values joined by "_", for example sTranType "arTran",
     * sTranId 15 and lot "A" give "arTran_15_A". Tables that are missing or empty, or key lists
     * without exactly three fields, are left unchanged.
     */
    private void resetDepositKey(SqlTable depoTable, List<String> keyFields) {
        if (depoTable == null || depoTable.size() == 0 || keyFields.size() != 3) {
            return;
        }
        // The iterator yields row numbers, so each one is used directly to address the row.
        for (Iterator iterator = depoTable.iterator(); iterator.hasNext();) {
            int rec = (Integer) iterator.next();
            String depositKey = depoTable.getValueStr(rec, keyFields.get(0)) + "_"
                    + depoTable.getValueStr(rec, keyFields.get(1)) + "_"
                    + depoTable.getValueStr(rec, keyFields.get(2));
            depoTable.setValue(rec, "depositKey", depositKey);
        }
    }

}
