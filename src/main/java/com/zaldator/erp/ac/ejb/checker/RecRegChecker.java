/*
 * Validates and completes a receipt-registration entity (one main row plus the recregt settlement
 * lines, recregdbt debtor lines and recregdepo deposit lines) on save, and tidies linked
 * multi-receipt rows on delete. Every public check carries an @EntityCheck annotation naming its
 * type, range and checkOrder. Data flows through the entity tables, which each check edits in
 * place, and through the save parameter's JSON, which carries flags in (isFromSi, from_bpm,
 * isFromMultiRec, acAction) and receives outstanding-balance snapshots from chkOSBalance.
 * calDomAmt sums the debtor domAmt values that calDbtDomAmt writes, and their checkOrder values
 * (3, then 20) put them in that sequence. Outstanding invoices and deposits come from the AR bean
 * through getOutstandingInvoice and getOutstandingDeposit.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.ejb.lib.EaoLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.ArLocal;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.logging.CawLog;

import java.util.Date;
import java.util.List;

/**
 * Declares no fields: every method works only on its parameter, the entity inside it and global
 * lookups, so nothing carries over from one check to the next.
 */
public class RecRegChecker {

    /**
     * Fills in each of the four currency/rate pairs on the main row: debit, deposit applied,
     * settled and received. A zero currency becomes the business entity's domestic currency with
     * rate 1. A zero rate becomes 1 when the currency is domestic; otherwise it becomes the
     * openRate from the rate query for the transaction date, or 1 when the query returns no row.
     * Returns null, so this check never stops a save.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg restoreDefVal(final SeSaveParam param) {
        final SqlEntity entity = param.getSqlEntity();
        if (entity == null) {
            return null;
        }
        final SqlTable mainData = entity.getMainData();
        if (mainData == null) {
            return null;
        }
        // The rate query takes the transaction date as a string, so it is converted once here for
        // all four lookups.
        final Date tDate = (Date) mainData.getObject(1, "tDate");
        final String strTDate = ConvertLib.toString(tDate);
        final long beId = mainData.getLong(1, "beId");
        final long domCurId = MacUtil.getDomCurId(beId);
        // The current user's id is passed to every rate query below.
        final long userId = CawContext.getUser().getUid();
        long drcur = mainData.getLong(1, "debitAmtCurId");
        double drrate = mainData.getDouble(1, "debitAmtRate");
        long dpcur = mainData.getLong(1, "depoAppliedAmtCurId");
        double dprate = mainData.getDouble(1, "depoAppliedAmtRate");
        long snscur = mainData.getLong(1, "settledAmtCurId");
        double snsrate = mainData.getDouble(1, "settledAmtRate");
        long rvcur = mainData.getLong(1, "receivedAmtCurId");
        double rvrate = mainData.getDouble(1, "receivedAmtRate");
        // The local rate is set to 1 together with the currency, so the rate block below is
        // skipped for a pair that has just been defaulted. Example: debitAmtCurId 0 and
        // debitAmtRate 0 end as domCurId and 1, with no rate query.
        if (drcur == 0) {
            drcur = domCurId;
            drrate = 1;
            mainData.setValue(1, "debitAmtCurId", drcur);
            mainData.setValue(1, "debitAmtRate", 1);
        }
        // This block runs only when a nonzero currency arrived with rate 0. A domestic currency
        // needs no lookup, because its rate to itself is 1.
        if (drrate == 0) {
            if (drcur == domCurId) {
                mainData.setValue(1, "debitAmtRate", 1);
            } else {
                final SqlTable drate = MacEJBLib.getQueryEJB().getRate(userId,
                        drcur, domCurId, strTDate);
                if (drate != null && drate.size() > 0) {
                    mainData.setValue(1, "debitAmtRate",
                            drate.getDouble(1, "openRate"));
                } else {
                    mainData.setValue(1, "debitAmtRate", 1);
                }
            }
        }
        // The deposit-applied pair follows the same default and lookup rules as the debit pair.
        if (dpcur == 0) {
            dpcur = domCurId;
            dprate = 1;
            mainData.setValue(1, "depoAppliedAmtCurId", dpcur);
            mainData.setValue(1, "depoAppliedAmtRate", 1);
        }
        if (dprate == 0) {
            if (dpcur == domCurId) {
                mainData.setValue(1, "depoAppliedAmtRate", 1);
            } else {
                final SqlTable drate = MacEJBLib.getQueryEJB().getRate(userId,
                        dpcur, domCurId, strTDate);
                if (drate != null && drate.size() > 0) {
                    mainData.setValue(1, "depoAppliedAmtRate",
                            drate.getDouble(1, "openRate"));
                } else {
                    mainData.setValue(1, "depoAppliedAmtRate", 1);
                }
            }
        }
        // The settled pair follows the same rules. calDomAmt divides by this rate, so it must not
        // be left at 0.
        if (snscur == 0) {
            snscur = domCurId;
            snsrate = 1;
            mainData.setValue(1, "settledAmtCurId", snscur);
            mainData.setValue(1, "settledAmtRate", 1);
        }
        if (snsrate == 0) {
            if (snscur == domCurId) {
                mainData.setValue(1, "settledAmtRate", 1);
            } else {
                final SqlTable drate = MacEJBLib.getQueryEJB().getRate(userId,
                        snscur, domCurId, strTDate);
                if (drate != null && drate.size() > 0) {
                    mainData.setValue(1, "settledAmtRate",
                            drate.getDouble(1, "openRate"));
                } else {
                    mainData.setValue(1, "settledAmtRate", 1);
                }
            }
        }
        // The received pair follows the same rules. calDomAmt divides by this rate too.
        if (rvcur == 0) {
            rvcur = domCurId;
            rvrate = 1;
            mainData.setValue(1, "receivedAmtCurId", rvcur);
            mainData.setValue(1, "receivedAmtRate", 1);
        }
        if (rvrate == 0) {
            if (rvcur == domCurId) {
                mainData.setValue(1, "receivedAmtRate", 1);
            } else {
                final SqlTable drate = MacEJBLib.getQueryEJB().getRate(userId,
                        rvcur, domCurId, strTDate);
                if (drate != null && drate.size() > 0) {
                    mainData.setValue(1, "receivedAmtRate",
                            drate.getDouble(1, "openRate"));
                } else {
                    mainData.setValue(1, "receivedAmtRate", 1);
                }
            }
        }
        return null;
    }

    /**
     * Copies the current outstanding balances onto the settlement lines. Lines are split into
     * invoice settlements with an sTranId and deposit settlements against "oldso" orders with an
     * sTranId. Each group is looked up in AR, the result is saved as JSON in the save parameter,
     * and source AIId, invoice rate, amounts, balances and shipping address are copied onto the
     * matching lines. The invoice group is also checked for over-settlement, and the returned list
     * holds that message if one is raised.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 1)
    public List<CheckMsg> chkOSBalance(SeSaveParam param) {
        final List<CheckMsg> msgs = ListLib.newList();

        final SqlEntity entity = param.getSqlEntity();
        final SqlTable mainData = entity.getMainData();
        final SqlTable recregt = entity.getData("recregt");
        SqlTable invSetList = recregt.genEmptyTable();
        SqlTable orderSetList = recregt.genEmptyTable();
        int row = 0;

        for (int i = 1; i <= recregt.size(); i++) {
            // Deposit lines take their own rate as invRate, because no invoice lookup supplies one
            // for them.
            final boolean isDepo = "deposit".equals(recregt.getString(i,
                    "settleType"));
            if (isDepo) {
                recregt.setValue(i, "invRate", recregt.getValue(i, "rate"));
            }
            if (recregt.getLong(i, "sTranId") != 0
                    && "invoice".equals(recregt.getString(i, "settleType"))) {
                // genEmptyTable gives the key tables recregt's columns, but only sTranId and
                // sTranType are filled; these two fields are the keys sent to the lookup.
                row = invSetList.addRow();
                invSetList.setLong(row, "sTranId",
                        recregt.getLong(i, "sTranId"));
                invSetList.setString(row, "sTranType",
                        recregt.getString(i, "sTranType"));
            } else if (recregt.getLong(i, "sTranId") != 0
                    && "deposit".equals(recregt.getString(i, "settleType"))
                    && "oldso".equals(recregt.getString(i, "sTranType"))) {
                row = orderSetList.addRow();
                orderSetList.setLong(row, "sTranId",
                        recregt.getLong(i, "sTranId"));
                orderSetList.setString(row, "sTranType",
                        recregt.getString(i, "sTranType"));
            }
        }

        // These four columns hold the invoice amount and balance found by the lookup. They are
        // added before the copy loop below, which writes them by name.
        recregt.addField(new SqlTableField("checkerInvoiceAmt", Double.class));
        recregt.addField(new SqlTableField("checkerInvoiceDomAmt",
                Double.class));
        recregt.addField(new SqlTableField("checkerInvoiceBal", Double.class));
        recregt.addField(new SqlTableField("checkerInvoiceDomBal",
                Double.class));

        // A receipt that an invoice generates in its own save (isFromSi) settles that invoice, which is not committed
        // yet, so no other connection reads its balance; the invoice's own save keeps its payment rows within what other
        // receipts and allocations left open (SalesInvoiceExtensionChecker.checkSettledInvoice).
        final boolean isFromSi = ConvertLib.toBoolean(param.getJsonParam().getBoolean("isFromSi"));
        // When isFromSi is set, invoice lines get no balance copy and no over-settlement check
        // here, but the deposit group below still runs.
        if (invSetList != null && invSetList.size() > 0 && !isFromSi) {
            SqlTable osList = getOutstandingInvoice(entity, invSetList,
                    param.getModule());
            if (osList != null && osList.size() > 0) {
                final String aiType = mainData.getString(1, "AIType");
                final long aiId = mainData.getLong(1, "AIId");
                // The snapshot is stored under a key built from the account type and id, for
                // example "osInvoice-cus-12" when AIType is cus and AIId is 12.
                param.getJsonParam().put("osInvoice-" + aiType + "-" + aiId,
                        JSON.toJSONString(osList));
                int rec = 0;
                for (int i = 1; i <= recregt.size(); i++) {
                    if (recregt.getLong(i, "sTranId") != 0
                            && "invoice".equals(recregt.getString(i,
                                    "settleType"))) {
                        // Matches on both sTranId and sTranType, because ids alone can repeat
                        // across transaction types. A result of -1 means the invoice has no
                        // outstanding row, and the line keeps its own values.
                        rec = MacSqlTableLib.seek(osList, new String[]{
                                "sTranId", "sTranType"}, recregt,
                                new String[]{"sTranId", "sTranType"}, i);
                        if (rec != -1) {
                            recregt.setLong(i, "srcAIId", osList.getLong(rec, "AIId"));
                            recregt.setValue(i, "invRate", osList.getDouble(rec, "rate"));
                            recregt.setValue(i, "checkerInvoiceAmt", osList.getValue(rec, "amt"));
                            recregt.setValue(i, "checkerInvoiceDomAmt", osList.getValue(rec, "invDomAmt"));
                            recregt.setValue(i, "checkerInvoiceBal", osList.getValue(rec, "balAmt"));
                            recregt.setValue(i, "checkerInvoiceDomBal", osList.getValue(rec, "balInvDomAmt"));
                            // Shipping data is copied only when the outstanding result carries
                            // shipCodeId. The remshipAd1..4 columns map to shipAd1..4, and
                            // setI18nTextFieldValue then copies the localized variants from the
                            // rem table that FinanceUtil picks for the line's sTranType.
                            if(osList.isFieldExist("shipCodeId")){
                                recregt.setValue(i, "shipCodeId", osList.getValue(rec, "shipCodeId"));
                                recregt.setValue(i, "shipAd1", osList.getValue(rec, "remshipAd1"));
                                recregt.setValue(i, "shipAd2", osList.getValue(rec, "remshipAd2"));
                                recregt.setValue(i, "shipAd3", osList.getValue(rec, "remshipAd3"));
                                recregt.setValue(i, "shipAd4", osList.getValue(rec, "remshipAd4"));

                                final String remName = FinanceUtil.getRemTable(recregt.getValueStr(i, "sTranType"));
                                MacUtil.setI18nTextFieldValue(recregt, osList, remName, "shipAd1", "recregt", "shipAd1", i, rec, false,"rem");
                                MacUtil.setI18nTextFieldValue(recregt, osList, remName, "shipAd2", "recregt", "shipAd2", i, rec, false,"rem");
                                MacUtil.setI18nTextFieldValue(recregt, osList, remName, "shipAd3", "recregt", "shipAd3", i, rec, false,"rem");
                                MacUtil.setI18nTextFieldValue(recregt, osList, remName, "shipAd4", "recregt", "shipAd4", i, rec, false,"rem");
                            }
                        }
                    }
                }
            }

            // The list already fetched is passed on so the check does not query AR again. If
            // osList is null here, the overload fetches it itself.
            CheckMsg overSettlementMsg = chkOverSettlement(param, osList);
            if (overSettlementMsg != null) {
                msgs.add(overSettlementMsg);
            }
        }
        if (orderSetList != null && orderSetList.size() > 0) {
            // Returns null unless AIType is "cus", so for other account types no deposit line gets
            // srcAIId or shipping data.
            SqlTable osList = getOutstandingDeposit(entity, orderSetList);
            if (osList != null && osList.size() > 0) {
                final String aiType = mainData.getString(1, "AIType");
                final long aiId = mainData.getLong(1, "AIId");
                param.getJsonParam().put("osDeposit-" + aiType + "-" + aiId,
                        JSON.toJSONString(osList));
                int rec = 0;
                for (int i = 1; i <= recregt.size(); i++) {
                    if (recregt.getLong(i, "sTranId") != 0
                            && "deposit".equals(recregt.getString(i,
                                    "settleType"))
                            && "oldso".equals(recregt.getString(i, "sTranType"))) { /**
                     * settle deposit for oldso
                     */
                        rec = MacSqlTableLib.seek(osList, new String[]{
                                "sTranId", "sTranType"}, recregt,
                                new String[]{"sTranId", "sTranType"}, i);
                        // Only srcAIId and shipping data are copied for deposit lines; they get no
                        // balance columns.
                        if(rec != -1){
                            recregt.setLong(i, "srcAIId", osList.getLong(rec, "AIId"));
                        }
                        if(rec != -1 && osList.isFieldExist("shipCodeId")) {
                            recregt.setValue(i, "shipCodeId", osList.getValue(rec, "shipCodeId"));
                            recregt.setValue(i, "shipAd1", osList.getValue(rec, "remshipAd1"));
                            recregt.setValue(i, "shipAd2", osList.getValue(rec, "remshipAd2"));
                            recregt.setValue(i, "shipAd3", osList.getValue(rec, "remshipAd3"));
                            recregt.setValue(i, "shipAd4", osList.getValue(rec, "remshipAd4"));

                            final String remName = FinanceUtil.getRemTable(recregt.getValueStr(i, "sTranType"));
                            MacUtil.setI18nTextFieldValue(recregt, osList, remName, "shipAd1", "recregt", "shipAd1", i, rec, false,"rem");
                            MacUtil.setI18nTextFieldValue(recregt, osList, remName, "shipAd2", "recregt", "shipAd2", i, rec, false,"rem");
                            MacUtil.setI18nTextFieldValue(recregt, osList, remName, "shipAd3", "recregt", "shipAd3", i, rec, false,"rem");
                            MacUtil.setI18nTextFieldValue(recregt, osList, remName, "shipAd4", "recregt", "shipAd4", i, rec, false,"rem");
                        }
                    }
                }
            }
        }
        return msgs;
    }

    /**
     * Runs the over-settlement test again in the SAVING range. osList is passed as null so the
     * balances are read fresh at that point, not taken from the snapshot chkOSBalance made
     * earlier.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.SAVING)
    public CheckMsg chkOverSettlement(SeSaveParam param) {
        // an invoice's own receipt is not checked against the invoice's balance (see chkOSBalance)
        if (ConvertLib.toBoolean(param.getJsonParam().getBoolean("isFromSi"))) {
            return null;
        }
        return chkOverSettlement(param, null);
    }

    /**
     * Returns one FAILED_SAVE message, with a locator on sTranId for each offending invoice line,
     * or null when nothing is over-settled. The direction of the test follows the sign of the
     * invoice amount, so credit invoices with negative balances are bounded from below. Example:
     * invoice amt 100, balAmt 30, line amt 40 is flagged; invoice amt -50, balAmt -20, line amt
     * -25 is flagged too.
     */
    public CheckMsg chkOverSettlement(SeSaveParam param, SqlTable osList) {
        CheckMsg msg = null;
        final SqlEntity entity = param.getSqlEntity();
        final SqlTable recregt = entity.getData("recregt");
        SqlTable invSetList = recregt.genEmptyTable();
        boolean isOverSettlement = false;
        // The message is built before any line is tested, collects locators as lines fail, and is
        // returned only if at least one failure sets isOverSettlement.
        CheckMsg overSettlement = CheckMsgLib.createMsg(CawError.FAILED_SAVE,
                CawGlobal.getMess("ce01_ac.overSettlement"));
        overSettlement.setInfo_desc(CawGlobal.getMess("ce01_ac.overSettlement"));
        int row = 0;
        // collect the settled invoices
        for (int i = 1; i <= recregt.size(); i++) {
            if (recregt.getLong(i, "sTranId") != 0
                    && "invoice".equals(recregt.getString(i, "settleType"))) {
                row = invSetList.addRow();
                invSetList.setLong(row, "sTranId",
                        recregt.getLong(i, "sTranId"));
                invSetList.setString(row, "sTranType",
                        recregt.getString(i, "sTranType"));
            }
        }

        // Queries AR only when the caller passed no list and there is at least one invoice line to
        // look up.
        if (osList == null && invSetList != null && invSetList.size() > 0) {
            osList = getOutstandingInvoice(entity, invSetList, param.getModule());
        }

        if (invSetList != null && invSetList.size() > 0) {
            if (osList != null && osList.size() > 0) {
                for (int i = 1; i <= recregt.size(); i++) {
                    final long sTranId = recregt.getLong(i, "sTranId");
                    final String sTranType = recregt.getString(i, "sTranType");
                    // Lines whose transaction-type module has turned off checkOverSettlement are
                    // skipped entirely. Without such a setting, every line is tested.
                    if (checkOverSettlement(sTranType)) {
                        boolean needHighlight = false;
                        if (sTranId != 0 && "invoice".equals(recregt.getString(i,
                                "settleType"))) {
                            int rec = MacSqlTableLib.seek(osList, new String[]{
                                    "sTranId", "sTranType"}, recregt,
                                    new String[]{"sTranId", "sTranType"}, i);
                            // An invoice with amt exactly 0 meets neither condition, so it is
                            // never flagged on amount.
                            if (rec != -1) {
                                if ((osList.getDouble(rec, "amt") > 0 && recregt
                                        .getDouble(i, "amt") > osList.getDouble(
                                        rec, "balAmt"))
                                        || (osList.getDouble(rec, "amt") < 0 && recregt
                                        .getDouble(i, "amt") < osList.getDouble(
                                        rec, "balAmt"))) {
                                    isOverSettlement = true;
                                    needHighlight = true;
                                }
                            } else {
                                // An invoice line that has no outstanding row at all counts as
                                // over-settled.
                                isOverSettlement = true;
                                needHighlight = true;
                            }
                        }
                        if (needHighlight) {
                            final MsgLocator locator = new MsgLocator(
                                    "recregt", "sTranId");
                            locator.setRow(i);
                            overSettlement.getLocators().add(locator);
                        }
                    }
                }
            } else {
                // Invoice lines exist but AR returned nothing, so the message is raised without
                // row locators.
                isOverSettlement = true;
            }
        }
        if (isOverSettlement) {
            msg = overSettlement;
        }

        return msg;
    }

    /**
     * Sets domAmt on every debtor line. The value comes from crAmt when c_d is 1, and from drAmt
     * for any other c_d. If that value is 0, it is recomputed as amt × rate. The result is rounded
     * to the business entity's amount decimals. Example: crAmt 0, amt 200, rate 7.8 gives domAmt
     * 1560.0. calDomAmt later sums these values.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 3)
    public CheckMsg calDbtDomAmt(final SeSaveParam param) {
        final SqlEntity entity = param.getSqlEntity();
        final SqlTable mainData = entity.getMainData();
        final int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1,"beId"));
        final SqlTable recregdbt = entity.getData("recregdbt");
        if (recregdbt != null && recregdbt.size() > 0) {
            for (int i = 1; i <= recregdbt.size(); i++) {
                final int c_d = recregdbt.getInteger(i, "c_d");
                double domAmt = 0d;
                if (c_d == 1) {
                    domAmt = recregdbt.getDouble(i, "crAmt");
                } else {
                    domAmt = recregdbt.getDouble(i, "drAmt");
                }
                // if not have, then cal again
                if (domAmt == 0) {
                    domAmt = recregdbt.getDouble(i, "amt")
                            * recregdbt.getDouble(i, "rate");
                }
                recregdbt.setDouble(i, "domAmt", MathLib.round(domAmt, amtDecimal));
            }
        }
        return null;
    }

    /**
     * Recomputes the header totals from the line tables and always returns null. For each group,
     * the foreign total adds a line's own amount when the line currency equals the header
     * currency; otherwise it adds the line's domestic amount divided by the header rate. Example:
     * settled rate 7.8 and a line in another currency with curDomAmt 780 and curDomEDiscAmt 0 add
     * 100 to setAmt and 780 to the settled domestic total. Every partial sum is rounded to
     * amtDecimal.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 20)
    public CheckMsg calDomAmt(final SeSaveParam param) {
        final SqlEntity entity = param.getSqlEntity();
        final SqlTable mainData = entity.getMainData();
        final long beId = mainData.getLong(1, "beId");
        final int amtDecimal = MacUtil.getAmtDecimal(beId);
        /**
         * header
         */
        // total set amount
        final long snsCurId = mainData.getLong(1, "settledAmtCurId");
        final double snsRate = mainData.getDouble(1, "settledAmtRate");
        double ttlSnsAmt = 0d;
        double ttlSnsDomAmt = 0d;
        // total received amount
        final long rvCurId = mainData.getLong(1, "receivedAmtCurId");
        final double rvRate = mainData.getDouble(1, "receivedAmtRate");
        double ttlRvAmt = 0d;
        double ttlRvDomAmt = 0d;
        // invoice line table
        final SqlTable recregt = entity.getData("recregt");
        for (int i = 1; i <= recregt.size(); i++) {
            // Only "invoice" lines count as settled; every other settleType, deposit lines
            // included, goes into the received totals.
            if ("invoice"
                    .equals(recregt.getString(i, "settleType"))) {
                if (recregt.getLong(i, "curId") == snsCurId) {
                    ttlSnsAmt = MathLib.round(ttlSnsAmt + recregt.getDouble(i, "amt")
                            - recregt.getDouble(i, "eDiscAmt"), amtDecimal);
                } else {
                    ttlSnsAmt = MathLib.round(ttlSnsAmt
                                    + (recregt.getDouble(i, "curDomAmt")
                                    - recregt.getDouble(i, "curDomEDiscAmt"))
                                    / snsRate,
                            amtDecimal);
                }
                ttlSnsDomAmt = MathLib.round(ttlSnsDomAmt + recregt.getDouble(i, "curDomAmt")
                        - recregt.getDouble(i, "curDomEDiscAmt"), amtDecimal);
            } else {
                if (recregt.getLong(i, "curId") == rvCurId) {
                    ttlRvAmt = MathLib.round(ttlRvAmt + recregt.getDouble(i, "amt"), amtDecimal);
                } else {
                    ttlRvAmt = MathLib.round((ttlRvAmt + recregt.getDouble(i, "curDomAmt") / rvRate),
                            amtDecimal);
                }
                ttlRvDomAmt = MathLib.round(ttlRvDomAmt + recregt.getDouble(i, "curDomAmt"), amtDecimal);
            }
        }
        // Refund amount
        mainData.setValue(1, "retAmt", ttlRvAmt);
        // Total Settled Amount
        mainData.setValue(1, "setAmt", ttlSnsAmt);

        // debtor table
        final SqlTable recregdbt = entity.getData("recregdbt");
        /**
         * header
         */
        // total debtor amount
        final long drCurId = mainData.getLong(1, "debitAmtCurId");
        final double drRate = mainData.getDouble(1, "debitAmtRate");
        double ttlDrAmt = 0d;
        double ttlDrDomAmt = 0d;
        // A zero debit rate skips the whole debtor loop, so amt and domAmt are written as 0
        // instead of dividing by zero.
        if (recregdbt != null && recregdbt.size() > 0 && drRate != 0) {
            for (int i = 1; i <= recregdbt.size(); i++) {
                // Debtor lines with no account or no currency are left out of both totals.
                if (recregdbt.getLong(i, "accId") != 0
                        && recregdbt.getLong(i, "curId") != 0) {
                    // total debtor amount
                    if (recregdbt.getLong(i, "curId") == drCurId) {
                        // A c_d of -1 adds to the debtor total and any other value subtracts, so
                        // debit and credit lines net against each other.
                        if (recregdbt.getInteger(i, "c_d") == -1) {
                            ttlDrAmt = MathLib.round(ttlDrAmt + recregdbt.getDouble(i, "amt"), amtDecimal);
                        } else {
                            ttlDrAmt = MathLib.round(ttlDrAmt - recregdbt.getDouble(i, "amt"), amtDecimal);
                        }
                    } else {
                        if (recregdbt.getInteger(i, "c_d") == -1) {
                            ttlDrAmt = MathLib.round(
                                    ttlDrAmt + recregdbt.getDouble(i, "domAmt")
                                            / drRate, amtDecimal);
                        } else {
                            ttlDrAmt = MathLib.round(
                                    ttlDrAmt - recregdbt.getDouble(i, "domAmt")
                                            / drRate, amtDecimal);
                        }
                    }
                    if (recregdbt.getInteger(i, "c_d") == -1) {
                        ttlDrDomAmt = MathLib.round(ttlDrDomAmt
                                + recregdbt.getDouble(i, "domAmt"), amtDecimal);
                    } else {
                        ttlDrDomAmt = MathLib.round(ttlDrDomAmt
                                - recregdbt.getDouble(i, "domAmt"), amtDecimal);
                    }
                }
            }
        }
        // Debit amount
        mainData.setValue(1, "amt", ttlDrAmt);
        // Dom-Amt
        mainData.setValue(1, "domAmt", ttlDrDomAmt);

        // deposit table
        final SqlTable recregdepo = entity.getData("recregdepo");
        /**
         * header
         */
        // total deposit amount
        final long dpCurId = mainData.getLong(1, "depoAppliedAmtCurId");
        final double dpRate = mainData.getDouble(1, "depoAppliedAmtRate");
        double ttlDpAmt = 0d;
        double ttlDpDomAmt = 0d;
        // As with debtors, a zero deposit rate leaves both deposit totals at 0. Lines with no
        // source transaction or no currency are skipped.
        if (recregdepo != null && recregdepo.size() > 0 && dpRate != 0) {
            for (int i = 1; i <= recregdepo.size(); i++) {
                if (recregdepo.getLong(i, "sTranId") != 0
                        && recregdepo.getLong(i, "curId") != 0) {
                    // total deposit amount
                    if (recregdepo.getLong(i, "curId") == dpCurId) {
                        ttlDpAmt = MathLib.round(ttlDpAmt + recregdepo.getDouble(i, "depoAmt"), amtDecimal);
                    } else {
                        ttlDpAmt = MathLib.round(ttlDpAmt + recregdepo.getDouble(i, "curDomDepoAmt")
                                / dpRate, amtDecimal);
                    }
                    ttlDpDomAmt = MathLib.round(ttlDpDomAmt
                            + recregdepo.getDouble(i, "curDomDepoAmt"), amtDecimal);
                }
            }
        }
        // Deposit applied amount
        mainData.setValue(1, "depoUsedAmt", ttlDpAmt);
        // suspense amount = debit dom. amount + deposit dom. amount -
        // settled dom. amount - received dom. amount
        final double suspenseDomAmt = MathLib.round(ttlDrDomAmt + ttlDpDomAmt - ttlSnsDomAmt
                - ttlRvDomAmt, amtDecimal);
        // Suspense amount
        mainData.setValue(1, "suspenseAmt", suspenseDomAmt);
        // Suspense currency id
        mainData.setValue(1, "suspenseAmtCurId", MacUtil.getDomCurId(beId));
        // Suspense rate
        mainData.setValue(1, "suspenseAmtRate", 1d);
        return null;
    }

    /**
     * Sums the header received plus settled amounts, the debtor domAmt (c_d -1 adds, anything else
     * subtracts) and the deposit domDepoAmt, each rounded to amtDecimal. The returned list is
     * empty in every case, so this check raises no message.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 30)
    public List<CheckMsg> chkAmtValid(final SeSaveParam param) {
        final List<CheckMsg> msgs = ListLib.newList();
        final SqlEntity entity = param.getSqlEntity();
        final SqlTable mainData = entity.getMainData();
        final int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1,"beId"));
        MathLib.round(mainData.getDouble(1, "retAmt") + mainData.getDouble(1, "setAmt"), amtDecimal);
        double ttlDebtorAmt = 0d;
        double ttlDepoAmt = 0d;
        SqlTable recregdbt = entity.getData("recregdbt");
        for (int rec = 1; rec <= recregdbt.size(); rec++) {
            if (recregdbt.getInteger(rec, "c_d") == -1) {
                ttlDebtorAmt = MathLib.round(ttlDebtorAmt + recregdbt.getDouble(rec, "domAmt"), amtDecimal);
            } else {
                ttlDebtorAmt = MathLib.round(ttlDebtorAmt - recregdbt.getDouble(rec, "domAmt"), amtDecimal);
            }
        }
        SqlTable recregdepo = entity.getData("recregdepo");
        for (int rec = 1; rec <= recregdepo.size(); rec++) {
            ttlDepoAmt = MathLib.round((ttlDepoAmt + recregdepo.getDouble(rec, "domDepoAmt")), amtDecimal);
        }
        return msgs;
    }

    /**
     * Asks the AR bean for the outstanding rows of the invoices listed in invSetList. Their
     * sTranId/sTranType keys are sent as an XML list, together with the invoice types the business
     * entity enables for "recReg", the account type and id, and this receipt's id. The
     * transaction-date window runs from the empty time to the receipt's tDate; the due-date window
     * runs from the empty time to the maximum date. Returns null when the list is empty or AR
     * returns anything other than a List.
     */
    public SqlTable getOutstandingInvoice(SqlEntity entity, SqlTable invSetList, String moduleFrom) {
        final SqlTable mainData = entity.getMainData();
        entity.getData("recregt");
        if (invSetList != null && invSetList.size() > 0) {
            String invList = MacXMLUtil.buildXmlString(invSetList, new String[]{"sTranId", "sTranType"}, new String[]{"sTranId"
                    , "sTranType"});
            final long beId = mainData.getLong(1, "beId");
            // The user id sent to AR here is 0, not the current user's id as in
            // getOutstandingDeposit.
            final long uId = 0l;
            final long recregId = mainData.getLong(1, "id");
            final long AIId = mainData.getLong(1, "AIId");
            final String AIType = mainData.getString(1, "AIType");
            final String sDate = DateLib.dateToString(DateLib.getEmptyTime());
            final String eDate = DateLib.dateToString((Date) mainData.getValue(
                    1, "tDate"));
            final String sDDate = DateLib.dateToString(DateLib.getEmptyTime());
            final String eDDate = DateLib.dateToString(DateLib.getMaxDate());
            final String sTranType = BsFlowAccUtil.getInvoiceList(beId, "recReg");
            String sTranTypeXML = FinanceUtil.getsTranTypeXMLString(sTranType);
            final ArLocal arQuery = FinanceCheckerUtil.getArEJB();
            final Object result = arQuery.getOsInvoice(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId, recregId, 0l,
                    sDate, eDate, sDDate, eDDate,
                    "", "", 1, invList, sTranTypeXML, moduleFrom, true);

            // AR returns an Object, and the first element of the list is taken as the outstanding
            // table.
            if (result != null && result instanceof List<?>) {
                return (SqlTable) ((List<?>) result).get(0);
            }
        }
        return null;
    }

    /**
     * Asks the AR bean for the open deposit balances of the order ids in orderSetList, as of the
     * receipt's transaction date. The request is made for the current user, and loadGpCo is always
     * sent as true. Returns the first table of the result, or null for an empty key list, a
     * non-"cus" account type or a null result.
     */
    public SqlTable getOutstandingDeposit(SqlEntity entity, SqlTable orderSetList) {
        final SqlTable mainData = entity.getMainData();
        if (orderSetList != null && orderSetList.size() > 0) {
            final UserDto user = CawContext.getUser();
            final long uId = user.getUid();
            final long beId = mainData.getLong(1, "beId");
            final long recregId = mainData.getLong(1, "id");
            final Long AIId = mainData.getLong(1, "AIId");
            final String AIType = mainData.getString(1, "AIType");
            final String tDate = DateLib.dateToString((Date) mainData
                    .getObject(1, "tDate"));
            final boolean loadGpCo = true;
            final String orderList = MacXMLUtil.buildXmlString(orderSetList,
                    new String[]{"sTranId"}, new String[]{"sTranId"});
            // The account-type test comes after the XML is built, but no AR call is made for any
            // type other than "cus".
            if (!"cus".equals(AIType)) {
                return null;
            }
            List<SqlTable> myTables;
            SqlTable myResult;
            final ArLocal arQuery = FinanceCheckerUtil.getArEJB();
            myTables = arQuery.getDepositBalance(beId, uId, AIId, recregId, 0l,
                    tDate, orderList, loadGpCo);
            if (myTables != null) {
                myResult = myTables.get(0);
                return myResult;
            }
        }
        return null;
    }

    /**
     * Flags a main-row rate of zero or below, zero included, with an INPUT_INVALID message located
     * on the main table's rate field. Returns an empty list when the rate is positive.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> validateValue(final SeSaveParam param) {
        final SqlEntity entity = param.getSqlEntity();
        final SqlTable mainData = entity.getMainData();
        final String mainTable = entity.getMainTableName();
        final List<CheckMsg> msgs = ListLib.newList();
        final CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        if (mainData.getDouble(1, "rate") <= 0) {
            validError.getLocators().add(new MsgLocator(mainTable, "rate"));
        }
        if (validError.getLocators().size() > 0) {
            msgs.add(validError);
        }
        return msgs;
    }

    /**
     * Drops settlement lines whose amt is 0 and deposit lines whose depoAmt is 0, and always
     * returns an empty list. Both loops walk from the last row to the first, so deleting a row
     * never shifts a row still waiting to be tested. Walking forward with rows 2 and 3 both zero
     * would skip row 3 after row 2 is deleted.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> removeEmptyAmount(SeSaveParam param) {
        final SqlEntity entity = param.getSqlEntity();
        final List<CheckMsg> msgs = ListLib.newList();

        SqlTable recregt = entity.getData("recregt");
        for (int i = recregt.size(); i >= 1; i--) {
            if (recregt.getDouble(i, "amt") == 0) {
                recregt.deleteRow(i);
            }
        }
        SqlTable recregdepo = entity.getData("recregdepo");
        for (int i = recregdepo.size(); i >= 1; i--) {
            if (recregdepo.getDouble(i, "depoAmt") == 0) {
                recregdepo.deleteRow(i);
            }
        }

        return msgs;
    }

    /**
     * Builds at most one REQUIRED_FIELD message, with an sTranId locator for each invoice line
     * that has no source transaction. Deposit lines may leave sTranId at 0.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 5)
    public List<CheckMsg> checkCompulsoryFields(final SeSaveParam param) {
        final SqlEntity entity = param.getSqlEntity();
        final List<CheckMsg> msgs = ListLib.newList();
        final CheckMsg validError = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD); //sTranId is required field
        final SqlTable recregt = entity.getData("recregt");
        for (int i = 1; i <= recregt.size(); i++) { // sequential from row 1
            if ("invoice".equals(recregt.getString(i, "settleType")) && recregt.getLong(i, "sTranId") == 0) { //is invoice but no sTranId
                final MsgLocator locator = new MsgLocator("recregt", "sTranId");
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
     * Validates duplicate settlement lines (same sTranId, sTranType and curId),
     * skipping deposit lines with neither sTranId nor sTranType.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
    public List<CheckMsg> duplicateDepositSettlementChk(final SeSaveParam param) {
        // Every row that repeats another row's sTranId, curId and sTranType gets locators on both
        // fields. A row that matches two others gets each pair twice, once per match.
        final SqlEntity entity = param.getSqlEntity();
        final List<CheckMsg> msgs = ListLib.newList();
        final CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_ac.duplicatedSTran");
        validError.setInfo_desc(CawGlobal.getMess("ce01_ac.duplicatedSTran"));
        boolean isDuplicated = false;
        final SqlTable recregt = entity.getData("recregt");
        long sTranId = 0L;
        long curId = 0L;
        String sTranType = "";
        // validate duplicate deposit settlement
        for (int i = 1; i <= recregt.size(); i++) {
            // The "--" placeholder is rewritten in the table itself, so a deposit line showing
            // "--" counts as having no sTranType here and in later checks.
            if (recregt.getString(i,"sTranType").equals("--")) {
                recregt.setValue(i,"sTranType","");
            }

            String settleType = recregt.getString(i, "settleType");
            sTranType = recregt.getString(i, "sTranType");
            sTranId = recregt.getLong(i, "sTranId");
            curId = recregt.getLong(i, "curId");

            // A row is skipped as the outer row only when it is a deposit with an empty type and a
            // zero id. It can still be compared as the inner row j against other rows.
            if (!settleType.equals("deposit") || !sTranType.isEmpty() || sTranId != 0L) {
                // Compares each row with every other row, so both rows of a duplicate pair are
                // located. Example: if rows 1 and 3 share the same key, row 1 is marked when i is
                // 1 and row 3 when i is 3.
                for (int j = 1; j <= recregt.size(); j++) {
                    if (i != j) {
                        if (recregt.getLong(j, "sTranId") == sTranId && recregt.getLong(j, "curId") == curId && sTranType.equals(recregt.getString(j, "sTranType"))) {
                            isDuplicated = true;

                            MsgLocator locator = new MsgLocator("recregt", "sTranId");
                            locator.setRow(i);
                            validError.getLocators().add(locator);

                            locator = new MsgLocator("recregt", "curId");
                            locator.setRow(i);
                            validError.getLocators().add(locator);
                        }
                    }
                }
            }


        }
        // The message uses the same key both as its text and, after lookup, as its description.
        if (validError.getLocators().size() > 0 || isDuplicated) {
            msgs.add(validError);
        }
        return msgs;
    }

    /**
     * Stops edits to a receipt that belongs to a multi-receipt (multiRecId not 0). The save is
     * allowed when the JSON marks it as coming from the BPM flow, when isFromMultiRec is true, or
     * when acAction is void or unvoid.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
    public List<CheckMsg> saveMultiReceipt(SeSaveParam param) {
        final List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        long multiRecId = mainData.getLong(1, "multiRecId");
        if (multiRecId != 0 && !ConvertLib.toBoolean(param.getJsonParam().getBoolean("from_bpm"))) {
            JSONObject saveParamJSON = param.getJsonParam();
            // containsKey is checked before the Boolean cast, so a missing key does not lead to a
            // null unboxing. A present key must hold a Boolean.
            if (!saveParamJSON.containsKey("isFromMultiRec") || !(Boolean) saveParamJSON.get("isFromMultiRec")) {
                if (!MacUtil.isIn(ConvertLib.toString(saveParamJSON.get("acAction")), new String[]{"void", "unvoid"})) {
                    final CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_ac.cannotAlterFromMultirec");
                    validError.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotAlterFromMultirec"));
                    msgs.add(validError);
                }
            }
        }
        return msgs;
    }

    /**
     * Loads the receipt being deleted and, when it belongs to a multi-receipt, appends SQL to the
     * delete parameter's after-SQL list. This method always returns null, so it never blocks the
     * delete. An error is only logged when the entity access bean is missing.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 100)
    public CheckMsg deleteReceipt(SeDeleteParam param) {
        CheckMsg msg = null;
        String moduleName = param.getModule();
        SqlEntity entity = null;
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        if (curdEao == null) {
            CawLog.error("SqlEntityEAOLocal is null");
            return null;
        }
        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(param.getEntityId());
        entity = curdEao.loadEntity(readParam);
        if (entity == null) {
            return msg;
        }

        SqlTable mainData = entity.getMainData();
        long multiRecId = mainData.getLong(1, "multiRecId");
        long beId = mainData.getLong(1, "beId");
        long AIId = mainData.getLong(1, "AIId");
        // sTranId here is the receipt's own id, which the multi-receipt debtor rows hold in recId.
        long sTranId = mainData.getLong(1, "id");
        JSONObject deleteParamJSON = param.getJsonParam();
        if (multiRecId != 0) {
            // A delete driven by the multi-receipt keeps that receipt's debtor row and only clears
            // its recId. It then bumps iRev on the multi-receipt header and on each of its five
            // child tables.
            if(deleteParamJSON.containsKey("isFromMultiRec") && (Boolean) deleteParamJSON.get("isFromMultiRec")){
                StringBuffer sb = new StringBuffer();
                sb.append(" update multirecdebtor a");
                sb.append(" set a.recId = 0 ");
                sb.append(" where a.beId = " + beId + " ");
                sb.append(" and a.hId = " + multiRecId + " ");
                sb.append(" and a.AIId = " + AIId + " ");
                sb.append(" and a.recId = " + sTranId + " ;");
                param.getSqlAfter().add(sb.toString());

                sb = new StringBuffer();
                sb.append(" update mainmultirec a set a.iRev = a.iRev + 1 where a.id = " + multiRecId + ";");
                sb.append(" update remmultirec a set a.iRev = a.iRev + 1 where a.hId = " + multiRecId + ";");
                sb.append(" update multirect a set a.iRev = a.iRev + 1 where a.hId = " + multiRecId + ";");
                sb.append(" update multirecdepo a set a.iRev = a.iRev + 1 where a.hId = " + multiRecId + ";");
                sb.append(" update multirecdebtor a set a.iRev = a.iRev + 1 where a.hId = " + multiRecId + ";");
                sb.append(" update multirecdbt a set a.iRev = a.iRev + 1 where a.hId = " + multiRecId + ";");
                param.getSqlAfter().add(sb.toString());
            }else {
                Module multirecModule = CawGlobal.getModule("multiRec");
                SeReadParam multiRecReadParam = new SeReadParam(multirecModule.getName());
                multiRecReadParam.setEntityId(multiRecId);
                SqlEntity multiRecEntity = curdEao.loadEntity(multiRecReadParam);
                if (multiRecEntity == null) {
                    return msg;
                }
                // The header's current iRev is written into a mirror row through EaoLib before any
                // child rows are removed.
                int iRev = multiRecEntity.getMainData().getInteger(1, "iRev");
                DdTable table = CawGlobal.getDDTable(multirecModule.getMainTable());
                StringBuffer sb = new StringBuffer();
                sb.append(EaoLib.getInsertMirSql(multirecModule, multiRecId, iRev, table) + ";");
                param.getSqlAfter().add(sb.toString());

                // Settlement, deposit and debit child rows are found by joining through this
                // receipt's multirecdebtor row. For this reason they are deleted before that row,
                // and reversing the order would leave them behind. Each child table joins on its
                // own account and department columns: AIId/virDeptId, applyAIId/applyVirDeptId and
                // settleAIId/settleVirDeptId.
                sb = new StringBuffer();
                sb.append(" delete b from multirecdebtor a, multirecdbt b ");
                sb.append(" where a.hId = " + multiRecId + " ");
                sb.append(" and a.beId = " + beId + " ");
                sb.append(" and a.AIId = " + AIId + " ");
                sb.append(" and a.hId = b.hId ");
                sb.append(" and a.AIId = b.AIId ");
                sb.append(" and a.AIType = b.AIType ");
                sb.append(" and a.virDeptId = b.virDeptId ");
                sb.append(" and a.recId = " + sTranId + " ;");
                param.getSqlAfter().add(sb.toString());

                sb = new StringBuffer();
                sb.append(" delete b from multirecdebtor a, multirecdepo b ");
                sb.append(" where a.hId = " + multiRecId + " ");
                sb.append(" and a.beId = " + beId + " ");
                sb.append(" and a.AIId = " + AIId + " ");
                sb.append(" and a.hId = b.hId ");
                sb.append(" and a.AIId = b.applyAIId ");
                sb.append(" and a.AIType = b.AIType ");
                sb.append(" and a.virDeptId = b.applyVirDeptId ");
                sb.append(" and a.recId = " + sTranId + " ;");
                param.getSqlAfter().add(sb.toString());

                sb = new StringBuffer();
                sb.append(" delete b from multirecdebtor a, multirect b ");
                sb.append(" where a.hId = " + multiRecId + " ");
                sb.append(" and a.beId = " + beId + " ");
                sb.append(" and a.AIId = " + AIId + " ");
                sb.append(" and a.hId = b.hId ");
                sb.append(" and a.AIId = b.settleAIId ");
                sb.append(" and a.AIType = b.AIType ");
                sb.append(" and a.virDeptId = b.settleVirDeptId ");
                sb.append(" and a.recId = " + sTranId + " ;");
                param.getSqlAfter().add(sb.toString());

                sb = new StringBuffer();
                sb.append(" delete a from multirecdebtor a");
                sb.append(" where a.hId = " + multiRecId + " ");
                sb.append(" and a.beId = " + beId + " ");
                sb.append(" and a.AIId = " + AIId + " ");
                sb.append(" and a.recId = " + sTranId + " ;");
                param.getSqlAfter().add(sb.toString());

                // After the child rows go, iRev is raised on the header and on all five child
                // tables, the same as in the isFromMultiRec branch.
                sb = new StringBuffer();
                sb.append(" update mainmultirec a set a.iRev = a.iRev + 1 where a.id = " + multiRecId + ";");
                sb.append(" update remmultirec a set a.iRev = a.iRev + 1 where a.hId = " + multiRecId + ";");
                sb.append(" update multirect a set a.iRev = a.iRev + 1 where a.hId = " + multiRecId + ";");
                sb.append(" update multirecdepo a set a.iRev = a.iRev + 1 where a.hId = " + multiRecId + ";");
                sb.append(" update multirecdebtor a set a.iRev = a.iRev + 1 where a.hId = " + multiRecId + ";");
                sb.append(" update multirecdbt a set a.iRev = a.iRev + 1 where a.hId = " + multiRecId + ";");
                param.getSqlAfter().add(sb.toString());
            }
        }

        return msg;
    }

    /**
     * Reads the boolean parameter checkOverSettlement from the module registered under the given
     * transaction type. Returns true when there is no such module or the parameter is absent.
     */
    private boolean checkOverSettlement(String sTranType) {
        boolean check = true;
        Module module = CawGlobal.getModule(sTranType);

        if(module != null) {
            if (module.getParam().containsKey("checkOverSettlement")) {
                check = ConvertLib.toBoolean(module.getParam().get("checkOverSettlement"));
            }
        }
        return check;
    }
}
