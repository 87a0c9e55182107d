/*
 * Validates and maintains a multi-payment record that has three child tables: settlement rows
 * (multipayt), deposit application rows (multipaydepo) and creditor rows (multipaycreditor).
 * Before save, the checks drop zero-amount rows and creditors those rows no longer reference, then
 * require and de-duplicate source transactions. They compare amounts with the outstanding invoice
 * and deposit balances fetched per creditor, and make sure every settlement or deposit row has a
 * creditor. The creditor's payId ties the steps together: it is cleared for new or save-as
 * records, filled from existing payReg records, and compared with the stored creditor rows to
 * delete dropped PRs. After save it decides whether a PR is loaded or generated, and the resulting
 * id is written back with SQL. On delete, every PR linked to a stored creditor is deleted.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.ApLocal;
import com.zaldator.erp.ac.share.interfaces.local.GenPayLocal;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Has no fields: all state passes through the entity's tables and the JSON parameter. Each
 * annotated method returns either a list of messages or a single message, with null meaning
 * nothing to report for the single-message checks.
 */
public class MultiPayChecker {

    /**
     * Remove empty amount rows and creditors no longer referenced
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
    public List<CheckMsg> removeEmptyAmount(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        List<CheckMsg> msgs = ListLib.newList();

        SqlTable multipayt = entity.getData("multipayt");
        // Rows are walked from last to first so deleting row i never shifts the index of a row
        // still to be visited; the loop bounds show the tables are 1-based.
        for (int i = multipayt.size(); i >= 1; i--) {
            // Exact comparison with 0.0: only amounts of exactly zero are dropped, while negative
            // amounts are kept.
            if (multipayt.getDouble(i, "amt") == 0.0) {
                multipayt.deleteRow(i);
            }
        }

        SqlTable multipaydepo = entity.getData("multipaydepo");
        // Same backward pruning for deposit rows, keyed on depoAmt instead of amt.
        for (int i = multipaydepo.size(); i >= 1; i--) {
            if (multipaydepo.getDouble(i, "depoAmt") == 0.0) {
                multipaydepo.deleteRow(i);
            }
        }

        SqlTable multipaycreditor = entity.getData("multipaycreditor");
        // A creditor row survives if a settlement row or a deposit row matches it on AI id, AIType
        // and the virDeptId pair. Both tables were pruned first, so a creditor referenced only by
        // zero-amount rows is removed as well.
        for (int i = multipaycreditor.size(); i >= 1; i--) {
            // seek compares the listed multipayt columns, in order, with the listed creditor
            // columns of row i; -1 means no match, and only then is the deposit table tried.
            int rec = MacSqlTableLib.seek(multipayt, new String[]{"settleAIId", "AIType", "settleVirDeptId"},
                    multipaycreditor, new String[]{"AIId", "AIType", "virDeptId"}, i);
            if (rec == -1) {
                rec = MacSqlTableLib.seek(multipaydepo, new String[]{"applyAIId", "AIType", "applyVirDeptId"},
                        multipaycreditor, new String[]{"AIId", "AIType", "virDeptId"}, i);
                if (rec == -1) {
                    multipaycreditor.deleteRow(i);
                }
            }

        }

        return msgs;
    }


    /**
     * Invoice rows require a source transaction
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10, actionBreaker = true)
    public List<CheckMsg> checkCompulsoryFields(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        List<CheckMsg> msgs = ListLib.newList();
        // A single message gathers one locator per offending row so every missing cell is reported
        // at once; it is added to the result only if at least one locator was set.
        CheckMsg validError = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
        SqlTable multipayt = entity.getData("multipayt");
        MsgLocator locator = null;
        for (int i = 1; i <= multipayt.size(); i++) {
            // Only invoice settlements need a source transaction, and an sTranId of 0 counts as
            // unset; rows with any other settleType pass whatever their sTranId.
            if ("invoice".equals(multipayt.getString(i, "settleType"))
                    && multipayt.getLong(i, "sTranId") == 0L) {
                locator = new MsgLocator("multipayt", "sTranId");
                locator.setRow(i);
                validError.getLocators().add(locator);
            }
        }
        if (validError.getLocators().size() > 0) {
            msgs.add(validError);
        }
        return msgs;
    }

    /**
     * Find out whether there are identical sTranId, sTranType, settleAIId, AIType, curId
     * in the table multipayt.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 20, actionBreaker = true)
    public List<CheckMsg> duplicateMainFooterChk(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        List<CheckMsg> msgs = ListLib.newList();
        CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_ac.duplicatedSTran");
        validError.setInfo_desc(CawGlobal.getMess("ce01_ac.duplicatedSTran"));

        boolean isDuplicated = false;
        SqlTable multipayt = entity.getData("multipayt");

        long sTranId = 0L;
        String sTranType = "";
        long settleAIId = 0L;
        String AIType = "";
        long curId = 0L;
        MsgLocator locator = null;
        // Every ordered pair with i != j is compared, so the scan is quadratic in the row count.
        // If rows 2 and 5 share all five keys, row 2 is flagged when i is 2 and row 5 when i is 5,
        // so both get sTranId and curId locators.
        for (int i = 1; i <= multipayt.size(); i++) {
            sTranType = multipayt.getString(i, "sTranType");
            sTranId = multipayt.getLong(i, "sTranId");
            settleAIId = multipayt.getLong(i, "settleAIId");
            AIType = multipayt.getString(i, "AIType");
            curId = multipayt.getLong(i, "curId");

            for (int j = 1; j <= multipayt.size(); j++) {
                if (i != j
                        && multipayt.getLong(j, "sTranId") == sTranId
                        && AIType.equals(multipayt.getString(j, "AIType"))
                        && multipayt.getLong(j, "settleAIId") == settleAIId
                        && sTranType.equals(multipayt.getString(j, "sTranType"))
                        && multipayt.getLong(j, "curId") == curId) {
                    isDuplicated = true;
                    locator = new MsgLocator("multipayt", "sTranId");
                    locator.setRow(i);
                    validError.getLocators().add(locator);
                    locator = new MsgLocator("multipayt", "curId");
                    locator.setRow(i);
                    validError.getLocators().add(locator);
                }
            }
        }

        // isDuplicated is set exactly when locators are added, so both conditions agree and the
        // message is added only when some pair matched.
        if (validError.getLocators().size() > 0 || isDuplicated) {
            msgs.add(validError);
        }
        return msgs;
    }

    // 檢查訂金申請重覆問題
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 20, actionBreaker = true)
    public List<CheckMsg> duplicateDepositApplicationChk(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        List<CheckMsg> msgs = ListLib.newList();
        CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_ac.duplicatedSTran");
        validError.setInfo_desc(CawGlobal.getMess("ce01_ac.duplicatedSTran"));
        String depoTableName = "multipaydepo";
        SqlTable depoTable = entity.getData(depoTableName);
        boolean isDuplicated = false;
        long sTranId = 0L;
        long sorId = 0L;
        String lot = "";
        MsgLocator locator = null;
        // Same pairwise scan as for settlements, keyed on sTranId, sorId and lot. Rows 1 and 3
        // that both hold sTranId 100, sorId 7 and lot "A" each get locators on sTranId and lot.
        for (int i = 1; i <= depoTable.size(); i++) {
            sTranId = depoTable.getLong(i, "sTranId");
            sorId = depoTable.getLong(i, "sorId");
            lot = depoTable.getString(i, "lot");

            for (int j = 1; j <= depoTable.size(); j++) {
                if (i != j && depoTable.getLong(j, "sTranId") == sTranId
                        && depoTable.getLong(j, "sorId") == sorId
                        && lot.equals(depoTable.getString(j, "lot"))) {
                    isDuplicated = true;

                    locator = new MsgLocator(depoTableName, "sTranId");
                    locator.setRow(i);
                    validError.getLocators().add(locator);
                    locator = new MsgLocator(depoTableName, "lot");
                    locator.setRow(i);
                    validError.getLocators().add(locator);
                }
            }
        }

        if (validError.getLocators().size() > 0 || isDuplicated) {
            msgs.add(validError);
        }

        return msgs;
    }


    /**
     * check save action
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 40, actionBreaker = true)
    public List<CheckMsg> checkSaveAction(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable multipaycreditor = entity.getData("multipaycreditor");
        JSONObject saveParamJSON = param.getJsonParam();

        String saveActionType = "";
        // The save parameter's JSON may be absent or lack the key; saveActionType then stays empty
        // and only the id test below applies.
        if (saveParamJSON != null && saveParamJSON.containsKey("saveActionType")) {
            saveActionType = saveParamJSON.getString("saveActionType");
        }

        // For a save-as, or when the main row's id is 0 (not stored yet), every creditor's payId
        // is reset to 0. genPR later takes the genPR branch for a 0 payId, so new PRs are created
        // instead of loading those of the source record.
        if ((saveActionType.equals("saveAs") || mainData.getLong(1, "id") == 0L) && multipaycreditor != null && multipaycreditor.size() > 0) {
            for (int i = 1; i <= multipaycreditor.size(); i++) {
                multipaycreditor.setLong(i, "payId", 0L);
            }
        }

        return msgs;
    }

    // 檢查發票OS結欠
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1, actionBreaker = true)
    public List<CheckMsg> chkOSBalance(SeSaveParam param) {
        // Declared with checkOrder 1, the lowest order among these checks.
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        SqlTable multipayt = entity.getData("multipayt");

        // Without settlement rows or creditor rows there is nothing to match, so the check returns
        // null rather than a list.
        if (multipayt == null) {
            return null;
        }

        SqlTable multipaycreditor = entity.getData("multipaycreditor");

        if (multipaycreditor == null) {
            return null;
        }

        boolean isOverSettlement = false;
        CheckMsg overSettlement = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.overSettlement"));
        overSettlement.setInfo_desc(CawGlobal.getMess("ce01_ac.overSettlement"));
        // Four helper columns are added to multipayt so that each invoice row carries the
        // outstanding amount and balance found for it, in both plain and Dom variants.
        multipayt.addField(new SqlTableField("checkerInvoiceAmt", Double.class));
        multipayt.addField(new SqlTableField("checkerInvoiceDomAmt", Double.class));
        multipayt.addField(new SqlTableField("checkerInvoiceBal", Double.class));
        multipayt.addField(new SqlTableField("checkerInvoiceDomBal", Double.class));
        String aiType = "";
        long aiId = 0L;
        long payId = 0L;
        int row = 0;
        // Empty table with multipaytʼs layout, reused for every creditor and cleared at the start
        // of each pass.
        SqlTable invSetList = multipayt.genEmptyTable();
        // For each creditor, its invoice rows are gathered, their outstanding figures are fetched
        // in one query, and each row's amt is then compared with its balance.
        for (int j = 1; j <= multipaycreditor.size(); j++) {
            aiType = multipaycreditor.getString(j, "AIType");
            aiId = multipaycreditor.getLong(j, "AIId");
            payId = multipaycreditor.getLong(j, "payId");

            if (invSetList == null) {
                invSetList = multipayt.genEmptyTable();
            }

            if (invSetList != null) {
                invSetList.clear();
                row = 0;
                for (int i = 1; i <= multipayt.size(); i++) {
                    // Settlement rows belong to a creditor by AIType and settleAIId. Only invoice
                    // rows with a nonzero sTranId qualify, which is the same condition
                    // checkCompulsoryFields enforces.
                    if (multipayt.getString(i, "AIType").equals(aiType)
                            && multipayt.getLong(i, "settleAIId") == aiId
                            && multipayt.getLong(i, "sTranId") != 0L
                            && "invoice".equals(multipayt.getString(i, "settleType"))) {
                        row = invSetList.addRow();
                        invSetList.setString(row, "AIType", aiType);
                        invSetList.setLong(row, "settleAIId", aiId);
                        invSetList.setLong(row, "sTranId", multipayt.getLong(i, "sTranId"));
                        invSetList.setString(row, "sTranType", multipayt.getString(i, "sTranType"));
                    }
                }

                if (invSetList != null && invSetList.size() > 0) {
                    // The creditor's payId is passed on as payregId together with the invoice keys
                    // collected above.
                    SqlTable osList = getOutstandingInvoice(payId, aiType, aiId, invSetList, entity, param.getModule());
                    if (osList != null && osList.size() > 0) {
                        // The outstanding list is saved as JSON text in the save parameter, keyed
                        // by creditor: AIType "X" with AIId 12 gives "osInvoice-X-12".
                        param.getJsonParam().put("osInvoice-" + aiType + "-" + aiId, JSON.toJSONString(osList));

                        for (int i = 1; i <= multipayt.size(); i++) {
                            boolean needHighlight = false;
                            if (multipayt.getString(i, "AIType").equals(aiType)
                                    && multipayt.getLong(i, "settleAIId") == aiId
                                    && multipayt.getLong(i, "sTranId") != 0L
                                    && "invoice".equals(multipayt.getString(i, "settleType"))) {
                                // Finds the outstanding entry whose sTranId and sTranType equal
                                // those of row i; its figures are copied into the helper columns.
                                int rec = MacSqlTableLib.seek(osList, new String[]{"sTranId", "sTranType"},
                                        multipayt, new String[]{"sTranId", "sTranType"}, i);
                                if (rec != -1) {
                                    multipayt.setValue(i, "checkerInvoiceAmt", osList.getValue(rec, "amt"));
                                    multipayt.setValue(i, "checkerInvoiceDomAmt", osList.getValue(rec, "invDomAmt"));
                                    multipayt.setValue(i, "checkerInvoiceBal", osList.getValue(rec, "balAmt"));
                                    multipayt.setValue(i, "checkerInvoiceDomBal", osList.getValue(rec, "balInvDomAmt"));
                                    //check overSettlement.here
                                    if ((osList.getDouble(rec, "amt") > 0 && multipayt.getDouble(i, "amt") > osList.getDouble(rec, "balAmt"))
                                            || (osList.getDouble(rec, "amt") < 0 && multipayt.getDouble(i, "amt") < osList.getDouble(rec, "balAmt"))) {
                                        isOverSettlement = true;
                                        needHighlight = true;
                                    }
                                } else {
                                    // An invoice row with no entry in the outstanding list is
                                    // treated as over-settled and highlighted.
                                    isOverSettlement = true;
                                    needHighlight = true;
                                }

                                if (needHighlight) {
                                    MsgLocator locator = new MsgLocator("multipayt", "sTranId");
                                    locator.setRow(i);
                                    overSettlement.getLocators().add(locator);
                                }
                            }

                        }
                    } else {
                        // If the query returns nothing for a creditor that has invoice rows, the
                        // save is flagged without any row locator.
                        isOverSettlement = true;
                    }
                }
            }
        }

        if (isOverSettlement) {
            msgs.add(overSettlement);
        }

        return msgs;
    }

    /**
     * Serialises the invoice keys to XML and queries the AP service for this creditor's
     * outstanding invoices. The query uses a transaction date range from the empty time to the
     * entity's tDate and a second range from the empty time to the maximum date. It returns the
     * first table of a List result; it returns null when invSetList is empty or the result is not
     * a List.
     */
    public SqlTable getOutstandingInvoice(long payregId, String AIType, long AIId, SqlTable invSetList, SqlEntity entity, String moduleFrom) {
        SqlTable mainData = entity.getMainData();

        if (invSetList != null && invSetList.size() > 0) {
            String invList = MacXMLUtil.buildXmlString(invSetList, new String[]{"sTranId", "sTranType"},
                    new String[]{"sTranId", "sTranType"});
            long beId = mainData.getLong(1, "beId");
            long uId = 0L;
            String sDate = DateLib.dateToString(DateLib.getEmptyTime());
            String eDate = DateLib.dateToString((Date) mainData.getValue(1, "tDate"));
            String sDDate = DateLib.dateToString(DateLib.getEmptyTime());
            String eDDate = DateLib.dateToString(DateLib.getMaxDate());
            // Allowed transaction types come from the payReg invoice list for this beId and are
            // converted to XML for the query.
            String sTranType = BsFlowAccUtil.getInvoiceList(beId, "payReg");
            String sTranTypeXML = FinanceUtil.getsTranTypeXMLString(sTranType);
            ApLocal apQuery = FinanceCheckerUtil.getApEJB();
            Object result = apQuery.getOsInvoice(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId, payregId, mainData.getLong(1, "id"),
                    sDate, eDate, sDDate, eDDate, "", "", 1, invList, sTranTypeXML, moduleFrom, true);
            if (result != null && result instanceof List) {
                return ((List<SqlTable>) result).get(0);
            }
        }
        return null;

    }

    /**
     * Per creditor, compares each deposit application's depoAmt with the outstanding deposit
     * balance from getOSDepo. A row missing from the result, or a creditor for whom the query
     * returns nothing, also fails the save.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 50, actionBreaker = true)
    public List<CheckMsg> chkOSDepoBalance(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        SqlTable depoTable = entity.getData("multipaydepo");
        SqlTable multipaycreditor = entity.getData("multipaycreditor");
        boolean isOverApplication = false;
        CheckMsg overApplication = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.overDepoApplication"));
        overApplication.setInfo_desc(CawGlobal.getMess("ce01_ac.overDepoApplication"));
        String AIType = "";
        long AIId = 0;
        long payId = 0;
        int row = 0;

        for (int j = 1; j <= multipaycreditor.size(); j++) {
            // A fresh empty table with multipaydepo's layout is made for each creditor, so rows
            // never carry over from one creditor to the next.
            SqlTable depoList = depoTable.genEmptyTable();
            AIType = multipaycreditor.getString(j, "AIType");
            AIId = multipaycreditor.getLong(j, "AIId");
            payId = multipaycreditor.getLong(j, "payId");

            for (int i = 1; i <= depoTable.size(); i++) {
                // Deposit rows belong to a creditor by AIType and applyAIId; rows without an
                // sTranId are skipped.
                if (depoTable.getLong(i, "sTranId") != 0L && depoTable.getString(i, "AIType").equals(AIType)
                        && depoTable.getLong(i, "applyAIId") == AIId) {
                    row = depoList.addRow();
                    depoList.setValue(row, "sTranType", depoTable.getValue(i, "sTranType"));
                    depoList.setString(row, "AIType", AIType);
                    depoList.setLong(row, "applyAIId", AIId);
                    depoList.setLong(row, "sTranId", depoTable.getLong(i, "sTranId"));
                    depoList.setLong(row, "sorId", depoTable.getLong(i, "sorId"));
                    depoList.setValue(row, "refType", depoTable.getValue(i, "refType"));
                    depoList.setValue(row, "lot", depoTable.getValue(i, "lot"));
                }
            }
            if (depoList != null && depoList.size() > 0) {
                // The five copied columns are written to XML under the same names and form the
                // orderList passed to getOSDepo.
                String orderList = MacXMLUtil.buildXmlString(depoList,
                        new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"},
                        new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"});
                SqlTable OSDepo = getOSDepo(payId, AIType, AIId, orderList, entity);
                if (OSDepo != null && OSDepo.size() > 0) {
                    for (int i = 1; i <= depoTable.size(); i++) {
                        boolean needHighlight = false;
                        if (depoTable.getString(i, "AIType").equals(AIType)
                                && depoTable.getLong(i, "applyAIId") == AIId
                                && depoTable.getLong(i, "sTranId") != 0L) {
                            // Matches the outstanding deposits against row i on sTranId and sorId.
                            int rec = MacSqlTableLib.seek(OSDepo, new String[]{"sTranId", "sorId"},
                                    depoTable, i);

                            if (rec != -1) {
                                // Unlike the invoice check, the sign is not considered: depoAmt
                                // 150 against balAmt 100 fails, while 100 against 100 passes.
                                if (depoTable.getDouble(i, "depoAmt") > OSDepo.getDouble(rec, "balAmt")) {
                                    isOverApplication = true;
                                    needHighlight = true;
                                }
                            } else {
                                // A deposit row absent from the query result is treated as
                                // over-applied and highlighted.
                                isOverApplication = true;
                                needHighlight = true;
                            }

                            if (needHighlight) {
                                MsgLocator locator = new MsgLocator("multipaydepo", "sTranId");
                                locator.setRow(i);
                                overApplication.getLocators().add(locator);
                            }
                        }
                    }
                } else {
                    // The query gave nothing for a creditor that has deposit rows, so the save is
                    // flagged without a row locator.
                    isOverApplication = true;
                }

            }
        }

        if (isOverApplication) {
            msgs.add(overApplication);
        }

        return msgs;
    }

    /**
     * Returns the first table of the deposit query for one creditor at the entity's tDate, passing
     * srcId along. It returns null for an empty orderList, for AIId 0, or when the query returns
     * null.
     */
    public SqlTable getOSDepo(long srcId, String AIType, long AIId, String orderList, SqlEntity entity) {
        SqlTable mainData = entity.getMainData();

        if (!"".equals(orderList)) {
            long beId = mainData.getLong(1, "beId");
            long uId = 0L;
            if (AIId == 0) {
                return null;
            }

            String tDate = DateLib.dateToString((Date) mainData.getObject(1, "tDate"));
            List<SqlTable> myTables = MacCheckerUtil.getQueryEJB().getDepositReceipt(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId, srcId, tDate, orderList,
                    "payReg", true, "");
            if (myTables != null) {
                return myTables.get(0);
            }
        }

        return null;
    }


    /**
     * check incorrect creditor exists
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 60, actionBreaker = true)
    public CheckMsg checkCreditorList(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable depoTable = entity.getData("multipaydepo");
        SqlTable multipaycreditor = entity.getData("multipaycreditor");
        SqlTable multipayt = entity.getData("multipayt");
        // The separator joins type and id into one index key: AIType "X" with AIId 5 gives
        // "X~^~5".
        String sep = "~^~";
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.creditorNotExists"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.creditorNotExists"));

        // Index over the creditor rows, built once by action(); the override supplies each row's
        // key from its AIType and AIId read as strings.
        TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(multipaycreditor) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "AIType") + sep + src.getValueStr(srcRow, "AIId");
            }
        };
        footerIndex.action();

        if (depoTable != null && depoTable.size() > 0) {
            for (int i = 1; i <= depoTable.size(); i++) {
                String curAIType = depoTable.getString(i, "AIType");
                long curAIId = depoTable.getLong(i, "applyAIId");
                // Deposit rows are matched on applyAIId. The key is built from the long value, so
                // for a match it must print the same as getValueStr gives for AIId (5 becomes
                // "5"). A negative result means no creditor row has that key.
                int rowIndex = footerIndex.seek(curAIType + sep + curAIId);
                if (rowIndex < 0) {
                    MsgLocator locator = new MsgLocator("multipaydepo", "AIId");
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                }
            }
        }
        if (multipayt != null && multipayt.size() > 0) {
            for (int i = 1; i <= multipayt.size(); i++) {
                String curAIType = multipayt.getString(i, "AIType");
                long curAIId = multipayt.getLong(i, "settleAIId");
                // Settlement rows are matched on settleAIId, and a miss is marked on that column
                // of the settlement row.
                int rowIndex = footerIndex.seek(curAIType + sep + curAIId);
                if (rowIndex < 0) {
                    MsgLocator locator = new MsgLocator("multipayt", "settleAIId");
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                }
            }
        }

        // A single message listing every unmatched row, or null when all rows have a creditor.
        if (msg.getLocators().size() > 0) {
            return msg;
        }

        return null;
    }


    /**
     * Link existing payment registers of this multi-payment to their creditor rows
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 70, actionBreaker = true)
    public CheckMsg checkExistsReceiptNo(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainmultipay = entity.getMainData();
        SqlTable multipaycreditor = entity.getData("multipaycreditor");
        String sep = "~^~";
        long id = mainmultipay.getLong(1, "id");

        // Only a stored record (id above 0) can already have payReg records, so a new entity skips
        // the lookup.
        if(id>0){
            TableStaticIndexAdapter debtorIndex = new TableStaticIndexAdapter(multipaycreditor) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "AIType") + sep + src.getValueStr(srcRow, "AIId");
                }
            };
            debtorIndex.action();

            MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
            List<FormatCond> formatConds = new ArrayList<>();
            // Selects payReg records whose multiPayId equals this record's id, asking for AIType
            // and AIId; the records are then matched to creditors by the same type-and-id key.
            formatConds.add(MacUtil.simpleCond("multiPayId", "=", id + ""));
            List<String> fieldList = new ArrayList<>();
            fieldList.add("AIType");
            fieldList.add("AIId");
            SqlTable recreg = search.searchData(Long.valueOf(mainmultipay.getLong(1, "beId")), "payReg", fieldList, formatConds, false);
            if (recreg != null && recreg.size() > 0) {
                for (int i = 1; i <= recreg.size(); i++) {
                    String curAIType = recreg.getString(i, "AIType");
                    long curAIId = recreg.getLong(i, "AIId");
                    int rowIndex = debtorIndex.seek(curAIType + sep + curAIId);
                    // Only a positive index counts as a hit. The matched creditor's payId is
                    // overwritten with the payReg record's id; this runs at checkOrder 70, after
                    // checkSaveAction's reset at 40.
                    if (rowIndex > 0) {
                        multipaycreditor.setValue(rowIndex, "payId", recreg.getLong(i, "id"));
                    }
                }
            }
        }

        return null;
    }

    /* ********************** Delete All Related PR if its allocation not exists as a new PR created
    ************************ */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 300)
    public List<CheckMsg> compareAndDeletePR(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable multipaycreditor = entity.getData("multipaycreditor");
        GenPayLocal genPR = FinanceCheckerUtil.getGenPayEJB();

        long multipayId = mainData.getLong(1, "id");
        long beId = mainData.getLong(1, "beId");
        long uId = mainData.getLong(1, "uId");
        String o_AIType = "";
        long o_AIId = 0;
        long o_PayId = 0;
        boolean isFound = false;

        //Load Old Table
        SqlTable o_multipaycreditor = getOldCreditorTable(multipayId);

        // Creditor rows as stored before this save are compared with those being saved; with no
        // stored rows, nothing is deleted.
        if (o_multipaycreditor != null && o_multipaycreditor.size() > 0) {
            // Helper flag on each stored row: true if a current creditor still refers to the same
            // PR.
            o_multipaycreditor.addField(new SqlTableField("isExist", Boolean.class));

            //Find id of PR is it exists or not
            for (int i = 1; i <= o_multipaycreditor.size(); i++) {
                isFound = false;
                o_AIType = o_multipaycreditor.getString(i, "AIType");
                o_AIId = o_multipaycreditor.getLong(i, "AIId");
                o_PayId = o_multipaycreditor.getLong(i, "payId");

                if (multipaycreditor != null && multipaycreditor.size() > 0) {
                    for (int j = 1; j <= multipaycreditor.size(); j++) {
                        // A stored row survives only if a current creditor has the same AIId,
                        // payId and AIType. A creditor whose payId was reset to 0 no longer
                        // matches, so its old PR is deleted.
                        if (multipaycreditor.getLong(j, "AIId") == o_AIId
                                && multipaycreditor.getLong(j, "payId") == o_PayId
                                && o_AIType.equals(multipaycreditor.getString(j, "AIType"))) {
                            isFound = true;
                            break;
                        }
                    }
                } else {
                    // With no current creditors, every stored PR is marked for deletion.
                    isFound = false;
                }

                o_multipaycreditor.setBoolean(i, "isExist", isFound);
            }

            //if not exists -> delete, exists -> nothing happen
            boolean isDeleteSuccess = true;
            CheckMsg failDeleteError = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_ac.cannotDeletePR"));
            failDeleteError.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeletePR"));

            //delete
            for (int i = 1; i <= o_multipaycreditor.size(); i++) {
                if (!o_multipaycreditor.getBoolean(i, "isExist")) {
                    // A list result is scanned for messages, and each one is preceded by the
                    // generic cannot-delete message, so two failures add that message twice.
                    Object result = genPR.deletePR(beId, uId, o_multipaycreditor.getLong(i, "AIId"), o_multipaycreditor.getLong(i, "payId"));
                    if (!(result instanceof Boolean) && result instanceof ArrayList) {
                        for (Object item : (ArrayList) result) {
                            if (item instanceof CheckMsg) {
                                msgs.add(failDeleteError);
                                msgs.add((CheckMsg) item);
                            }
                        }
                        isDeleteSuccess = false;
                    }
                }
            }

            // failure will get out of checker
            if (!isDeleteSuccess) {
                return msgs;
            }
        }

        return msgs;
    }

    /* **********************
     * gen PR for AI
     * ********************** */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 300)
    public List<CheckMsg> genPR(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable multipaycreditor = entity.getData("multipaycreditor");
        GenPayLocal genPR = FinanceCheckerUtil.getGenPayEJB();

        long multipayId = mainData.getLong(1, "id");
        long beId = mainData.getLong(1, "beId");
        long uId = mainData.getLong(1, "uId");
        long AIId = 0;
        long payId = 0;
        long virDeptId = 0;
        // The whole entity is serialised to JSON once, and the same string goes to every load or
        // generate call.
        String entityString = JSON.toJSONString(entity);
        String AIType = "";
        // The auto-generation flag is read once from autogencode and applies to every new PR.
        boolean isAutoGen = isAutoGenPR();
        CheckMsg failGenError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.cannotGeneratePR"));
        failGenError.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotGeneratePR"));

        if (genPR != null) {
            for (int i = 1; i <= multipaycreditor.size(); i++) {
                AIType = multipaycreditor.getString(i, "AIType");
                AIId = multipaycreditor.getLong(i, "AIId");
                payId = multipaycreditor.getLong(i, "payId");
                virDeptId = multipaycreditor.getLong(i, "virDeptId");
                Object result = null;
                // A creditor with a payId loads its existing PR; one with 0 gets a new PR built
                // with the auto-generation flag.
                if (payId != 0) {
                    result = genPR.loadPR(beId, uId, AIId, AIType, virDeptId, multipayId, payId, entityString);
                } else {
                    result = genPR.genPR(beId, uId, AIId, AIType, virDeptId, multipayId, entityString, isAutoGen);
                }
                long newPayId = 0;
                // A Long result is the PR id; a list carries messages; any other result leaves
                // newPayId at 0.
                if (result instanceof Long) {
                    newPayId = (long) result;
                } else if (result instanceof ArrayList) {
                    for (Object item : (ArrayList) result) {
                        if (item instanceof CheckMsg) {
                            msgs.add(failGenError);
                            msgs.add((CheckMsg) item);
                        }
                    }
                }

                // At the first creditor that yields no id, every message gathered so far is marked
                // as passed and the method returns, so later creditors are not processed.
                if (newPayId == 0) {
                    for (CheckMsg msg : msgs) {
                        msg.setPass(true);
                    }
                    return msgs;
                }

                // escape backslashes and quotes so the value cannot break out of the SQL literal
                String sqlAIType = AIType == null ? null : AIType.replace("\\", "\\\\").replace("'", "''");

                // Writes the PR id into the stored creditor row and multipaydbt row of this record
                // matching AIType and AIId; the in-memory entity is not changed by these
                // statements.
                StringBuffer sb = new StringBuffer();
                sb.append(" update multipaycreditor a ");
                sb.append(" set a.payId = ").append(newPayId);
                sb.append(" where a.hId = ").append(multipayId);
                sb.append(" and a.AIType = '").append(sqlAIType).append("'");
                sb.append(" and a.AIId = ").append(AIId).append(" ;");

                CawDs.getSqlResult(sb.toString());

                sb = new StringBuffer();
                sb.append(" update multipaydbt a ");
                sb.append(" set a.payId = ").append(newPayId);
                sb.append(" where a.hId = ").append(multipayId);
                sb.append(" and a.AIType = '").append(sqlAIType).append("'");
                sb.append(" and a.AIId = ").append(AIId).append(" ;");

                CawDs.getSqlResult(sb.toString());
            }
        } else {
            // Without the PR service nothing is generated, and only the failure message is
            // returned.
            msgs.add(failGenError);
        }

        return msgs;
    }

    /**
     * Reads AIId, AIType and payId of the stored creditor rows for a record. It returns null for
     * id 0 or when no rows exist, so callers need only a null check.
     */
    private SqlTable getOldCreditorTable(long multiPayId) {
        if (multiPayId == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(" select a.AIId, a.AIType, a.payId ");
        sb.append(" from multipaycreditor a ");
        sb.append(" where a.hId = " + multiPayId + " ; ");
        SqlTable multipaycreditor = CawDs.getSqlResult(sb.toString());

        if (multipaycreditor != null && multipaycreditor.size() > 0) {
            return multipaycreditor;
        }

        return null;
    }

    /* **********************
     * Delete PR
     * ********************** */
    @EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE, checkOrder = 300)
    public List<CheckMsg> deleteReceipt(SeDeleteParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        String moduleName = param.getModule();
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();

        if (curdEao == null) {
            CawLog.error("SqlEntityEAOLocal is null");
            return msgs;
        }

        CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_ac.cannotDeletePR"));
        validError.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotDeletePR"));

        // The entity is reloaded from storage by its id, so the creditor rows and payIds used are
        // the stored ones.
        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(param.getEntityId());
        SqlEntity entity = curdEao.loadEntity(readParam);
        // If no stored entity is found, nothing is deleted and an empty list is returned.
        if (entity == null) {
            return msgs;
        }

        GenPayLocal genPR = FinanceCheckerUtil.getGenPayEJB();
        SqlTable mainData = entity.getMainData();
        SqlTable multipaycreditor = entity.getData("multipaycreditor");

        // get id info
        long beId = mainData.getLong(1, "beId");
        long uId = mainData.getLong(1, "uId");
        long AIId = 0;
        long payId = 0;
        boolean isSuccess = true;
        if (multipaycreditor != null && multipaycreditor.size() > 0) {
            for (int i = 1; i <= multipaycreditor.size(); i++) {
                AIId = multipaycreditor.getLong(i, "AIId");
                payId = multipaycreditor.getLong(i, "payId");

                // Only creditors linked to a PR are deleted. Every creditor is tried even after a
                // failure, and the generic message is added once, after the service's own
                // messages.
                if (payId != 0) {
                    Object result = genPR.deletePR(beId, uId, AIId, payId);
                    if (!(result instanceof Boolean) && result instanceof ArrayList) {
                        for (Object item : (ArrayList) result) {
                            if (item instanceof CheckMsg) {
                                msgs.add((CheckMsg) item);
                            }
                        }
                        isSuccess = false;
                    }
                }
            }

            if (!isSuccess) {
                msgs.add(validError);
            }

        }

        return msgs;
    }

    /**
     * Reads useAutoGen from the payReg row of autogencode; with no such row the result is false.
     */
    private boolean isAutoGenPR() {
        boolean isAutoGenPR = false;
        StringBuffer sb = new StringBuffer();
        sb.append(" select useAutoGen from autogencode ");
        sb.append(" where code = 'payReg';");
        SqlTable myTable = CawDs.getSqlResult(sb.toString());
        if (myTable != null && myTable.size() > 0) {
            return myTable.getBoolean(1, "useAutoGen");
        }
        return isAutoGenPR;
    }

}
