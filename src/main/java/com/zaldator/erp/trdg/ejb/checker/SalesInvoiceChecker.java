/*
 * Before-save hooks on a sales-invoice entity check and adjust its tables in place. They test
 * returned quantities on "art" rows against tolerance limits, drop zero deposit rows, total lines,
 * charges, discounts and deposits into the header amounts, clear installment rows, and check the
 * due date and salesman payment amounts. After a save or delete passes, hooks add or remove
 * source-order links through SourceOrderLocal. The hooks share the SqlEntity tables:
 * checkSipaymAmt reads the header amt written by calNetArAmt, and upAsnSoId reads the asnId values
 * set by resetNotice. A hook returns null, or an empty list, when it has nothing to report.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.checker.bsrule.OverReturnChecker;
import com.zaldator.erp.trdg.share.interfaces.local.SourceOrderLocal;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SalesInvoiceChecker {

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg checkOverReturn(SeSaveParam param) {
        // The rule flags an "art" row when approved plus unapproved returned quantity exceeds the
        // current quantity raised by the tolerance percent. For example, curQty 100 and tolerance
        // 5 give a limit of 105, so returns of 60 + 50 = 110 are flagged.
        BsRuleItem rule = new BsRuleItem();
        rule.setName("overReturn(Si)");
        rule.setChkTable("art");
        rule.setRetType("numeric");
        rule.setRetValue("max");
        rule.setFormula("[sretQtyApv] + [sretQtyNApv] > (1+[tolerance]/100) * [curQty]");
        rule.setRetFormula("[sretQtyApv] + [sretQtyNApv] > (1+[tolerance]/100) * [curQty]");
        rule.setMess("ce01_core.bsrule_overReturn(si)");
        rule.setErrorKey("ce01_core_103000");

        List<BsRuleParam> paramList = ListLib.newList();
        // Each parameter binds a formula placeholder in square brackets to a message key and a
        // type. Every placeholder used in the formula must have a matching entry here.
        paramList.add(BsRuleCheckerUtil.bsRuleParam("curQty", "ce01_trdg.curQty", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("sretQtyApv", "ce01_trdg.retQtyApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("sretQtyNApv", "ce01_trdg.retQtyNApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("tolerance", "ce01_core.tolerance", "numeric"));

        OverReturnChecker checker = new OverReturnChecker();
        BsRuleChkResult result = checker.overReturn(rule, paramList, null, param.getSqlEntity(), 0);
        // A null result counts as a pass. Only a result whose status is false produces a failing
        // message.
        if (result != null && !result.isStatus()) {
            CheckMsg chkMsg = new CheckMsg();
            chkMsg.setPass(false);
            chkMsg.setInfo(CawGlobal.getMess(rule.getMess()));
            chkMsg.setInfo_desc(CawGlobal.getMess(rule.getMess()));
            chkMsg.setKey(rule.getErrorKey());
            // The serialized rule result is attached to the message, so the caller gets the
            // checker's output along with the localized text.
            chkMsg.setJsonStr(MacJSONUtil.objectToJson(result));
            return chkMsg;
        }
        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg checkOverReturnSi(SeSaveParam param) {
        // This uses the same formula, parameters, message and error key as checkOverReturn. Only
        // the rule name passed to OverReturnChecker differs.
        BsRuleItem rule = new BsRuleItem();
        rule.setName("overSiReturn");
        rule.setChkTable("art");
        rule.setRetType("numeric");
        rule.setRetValue("max");
        rule.setFormula("[sretQtyApv] + [sretQtyNApv] > (1+[tolerance]/100) * [curQty]");
        rule.setRetFormula("[sretQtyApv] + [sretQtyNApv] > (1+[tolerance]/100) * [curQty]");
        rule.setMess("ce01_core.bsrule_overReturn(si)");
        rule.setErrorKey("ce01_core_103000");

        List<BsRuleParam> paramList = ListLib.newList();
        paramList.add(BsRuleCheckerUtil.bsRuleParam("curQty", "ce01_trdg.curQty", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("sretQtyApv", "ce01_trdg.retQtyApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("sretQtyNApv", "ce01_trdg.retQtyNApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("tolerance", "ce01_core.tolerance", "numeric"));

        OverReturnChecker checker = new OverReturnChecker();
        BsRuleChkResult result = checker.overReturn(rule, paramList, null, param.getSqlEntity(), 0);
        if (result != null && !result.isStatus()) {
            CheckMsg chkMsg = new CheckMsg();
            chkMsg.setPass(false);
            chkMsg.setInfo(CawGlobal.getMess(rule.getMess()));
            chkMsg.setInfo_desc(CawGlobal.getMess(rule.getMess()));
            chkMsg.setKey(rule.getErrorKey());
            chkMsg.setJsonStr(MacJSONUtil.objectToJson(result));
            return chkMsg;
        }
        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg checkOverSourceSiReturn(SeSaveParam param) {
        BsRuleItem rule = new BsRuleItem();
        rule.setName("overSourceSiReturn");
        rule.setChkTable("art");
        rule.setRetType("numeric");
        rule.setRetValue("max");
        // The current quantity is negated and added to the returned quantities, and that sum is
        // compared with the billed quantity plus tolerance. For example, curQty -20, returns 70
        // and 0, billedQty 80 and tolerance 10 give 20 + 70 = 90 > 88, so the row is flagged.
        rule.setFormula("[curQty] * -1 + [sretQtyApv] + [sretQtyNApv] > (1+[tolerance]/100) * [dnQty]");
        rule.setRetFormula("[curQty] * -1 + [sretQtyApv] + [sretQtyNApv] > (1+[tolerance]/100) * [dnQty]");
        rule.setMess("ce01_core.bsrule_overReturn(si)");
        rule.setErrorKey("ce01_core_103000");

        List<BsRuleParam> paramList = ListLib.newList();
        paramList.add(BsRuleCheckerUtil.bsRuleParam("curQty", "ce01_trdg.curQty", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("dnQty", "ce01_trdg.billedQty", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("sretQtyApv", "ce01_trdg.retQtyApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("sretQtyNApv", "ce01_trdg.retQtyNApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("tolerance", "ce01_core.tolerance", "numeric"));

        OverReturnChecker checker = new OverReturnChecker();
        BsRuleChkResult result = checker.overReturn(rule, paramList, null, param.getSqlEntity(), 0);
        if (result != null && !result.isStatus()) {
            CheckMsg chkMsg = new CheckMsg();
            chkMsg.setPass(false);
            chkMsg.setInfo(CawGlobal.getMess(rule.getMess()));
            chkMsg.setInfo_desc(CawGlobal.getMess(rule.getMess()));
            chkMsg.setKey(rule.getErrorKey());
            chkMsg.setJsonStr(MacJSONUtil.objectToJson(result));
            return chkMsg;
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> removeEmptyAmount(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        List<CheckMsg> msgs = ListLib.newList();

        SqlTable sidepo = entity.getData("sidepo");
        // Rows are 1-based and walked from the last to the first, so deleting row i does not shift
        // the rows still to be visited. Only an exact 0 in depoAmt removes a row.
        for (int i = sidepo.size(); i >= 1; i--) {
            if (sidepo.getDouble(i, "depoAmt") == 0) {
                sidepo.deleteRow(i);
            }
        }
        return msgs;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
    public CheckMsg calNetArAmt(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable art = entity.getData("art");
        SqlTable sidisc = entity.getData("sidisc");
        SqlTable sidepo = entity.getData("sidepo");

        // Every running total below is rounded to the business entity's amount precision after
        // each addition, not only once at the end.
        int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));
        double amt, ttlamt = 0, domAmtDiff, ttlDomamt = 0, ttlAmtInDom, ttlCurDomAmt = 0,
                ttlDiscount = 0, ttlCharge = 0, ttlDepoAmt = 0,
                ttlDomDiscount = 0, ttlDomCharge = 0,
                ttlDomDepoAmt = 0, ttlCurDomDepoAmt = 0;
        double rate = mainData.getDouble(1, "rate");
        long curId = mainData.getLong(1, "curId");

        // art totalling
        for (int i = 1; i <= art.size(); i++) {
            // Only rows with a nonzero proId count. Both totals add the same amt column, and
            // ttlDomamt is converted by the rate later.
            if (art.getLong(i, "proId") != 0) {
                ttlamt = MathLib.round(ttlamt + art.getDouble(i, "amt"), amtDecimal);
                ttlDomamt = MathLib.round(ttlDomamt + art.getDouble(i, "amt"), amtDecimal);
            }
        }

        // sidisc totalling
        for (int i = 1; i <= sidisc.size(); i++) {
            // Rows with accId 0 are skipped. Any c_d value other than "discount", including null,
            // is treated as a charge.
            if (sidisc.getLong(i, "accId") != 0) {
                if ("discount".equals(sidisc.getString(i, "c_d"))) {
                    ttlDiscount = MathLib.round(ttlDiscount + sidisc.getDouble(i, "amt"), amtDecimal);
                    ttlDomDiscount = MathLib.round(ttlDomDiscount + sidisc.getDouble(i, "domAmt"), amtDecimal);
                } else {
                    ttlCharge = MathLib.round(ttlCharge + sidisc.getDouble(i, "amt"), amtDecimal);
                    ttlDomCharge = MathLib.round(ttlDomCharge + sidisc.getDouble(i, "domAmt"), amtDecimal);

                }
            }
        }

        // deposit usage totalling
        if (sidepo != null && sidepo.size() > 0 && rate != 0) {
            for (int i = 1; i <= sidepo.size(); i++) {
                // A deposit row needs both a source transaction and a currency, or it is ignored.
                if (sidepo.getLong(i, "sTranId") != 0 && sidepo.getLong(i, "curId") != 0) {

                    // A deposit in the invoice currency adds depoAmt as it is. Any other currency
                    // converts domDepoAmt back by the rate: 780 at rate 7.8 adds 100.
                    if (sidepo.getLong(i, "curId") == curId) {
                        ttlDepoAmt = MathLib.round(ttlDepoAmt + sidepo.getDouble(i, "depoAmt"), amtDecimal);
                    } else {
                        ttlDepoAmt = MathLib.round(ttlDepoAmt + sidepo.getDouble(i, "domDepoAmt") / rate, amtDecimal);
                    }

                    ttlDomDepoAmt = MathLib.round(ttlDomDepoAmt + sidepo.getDouble(i, "domDepoAmt"), amtDecimal);
                    ttlCurDomDepoAmt = MathLib.round(ttlCurDomDepoAmt + sidepo.getDouble(i, "curDomDepoAmt"), amtDecimal);

                }
            }
        }
        // The deposit used may not exceed the gross receivable. With lines of 1000, charges of 50
        // and discounts of 30, the limit is 1020, so a deposit of 1100 is rejected and the locator
        // points the message at the header's depoAmt.
        if (ttlDepoAmt > 0 && ttlDepoAmt > MathLib.round(ttlamt + ttlCharge - ttlDiscount, amtDecimal)) {
            CheckMsg errorMsg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_core.errDepositUsed"));
            errorMsg.setInfo_desc(CawGlobal.getMess("ce01_core.errDepositUsed"));
            MsgLocator locator = new MsgLocator("maintar", "depoAmt");
            locator.setId(mainData.getLong(1, "id"));
            errorMsg.getLocators().add(locator);
            return errorMsg;
        }
        // deposit usage
        mainData.setValue(1, "depoAmt", ttlDepoAmt);
        // The header's domestic deposit takes the total of the curDomDepoAmt column.
        mainData.setValue(1, "domDepoAmt", ttlCurDomDepoAmt);

        // net receivable amount
        amt = MathLib.round(ttlamt + ttlCharge - ttlDiscount - ttlDepoAmt, amtDecimal);
        // This domestic figure adds parts that were converted separately: the line total times the
        // rate, plus the stored domestic charges, minus the stored domestic discounts and
        // deposits.
        ttlCurDomAmt = MathLib.round((ttlDomamt * rate) + ttlDomCharge - ttlDomDiscount - ttlCurDomDepoAmt, amtDecimal);
        // This converts the whole net amount in one step, which is the figure written to the
        // header's domAmt.
        ttlAmtInDom = MathLib.round((ttlamt + ttlCharge - ttlDiscount - ttlDepoAmt) * rate, amtDecimal);

        // The difference is the rounding gap between the two conversions. With lines of 100, a
        // charge of 10 stored as 33.34 domestic, no deposit and rate 3.333, the result is 366.63 -
        // 366.64 = -0.01.
        domAmtDiff = MathLib.round(ttlAmtInDom - ttlCurDomAmt, amtDecimal);

        // display data
        mainData.setValue(1, "amt", amt);
        mainData.setValue(1, "domAmt", ttlAmtInDom);
        mainData.setValue(1, "domAmtDiff", domAmtDiff);
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDueMethod(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        // Any method other than "hp", including null, empties the installment table and zeroes
        // installNo. Installment rows are therefore kept only for that method.
        if (!"hp".equals(mainData.getString(1, "method"))) {
            SqlTable sihp = entity.getData("sihp");
            sihp.clear();
            mainData.setValue(1, "installNo", 0);
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 20)
    public CheckMsg checkDueDate(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();

        Date tDate = (Date) mainData.getObject(1, "tDate");
        Date cpDate = (Date) mainData.getObject(1, "cpDate");

        // Both dates are cast from the header without a null test. A due date equal to the
        // transaction date passes, and only an earlier one is rejected.
        if (cpDate.compareTo(tDate) < 0) {
            CheckMsg errorMsg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_core.dueDateInvalid"));
            errorMsg.setInfo_desc(CawGlobal.getMess("ce01_core.dueDateInvalid"));
            return errorMsg;
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 50)
    public List<CheckMsg> checkHpInfo(SeSaveParam param) {
        // Validation of the installment rows in "sihp" is handed to the shared utility, and its
        // messages are returned unchanged.
        return MacCheckerUtil.checkHpInfo(param, "sihp", true);
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 70)
    public CheckMsg checkSipaymAmt(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable sipaym = entity.getData("sipaym");

        int amtDecimal = MacUtil.getAmtDecimal(mainData.getLong(1, "beId"));

        if (sipaym != null && sipaym.size() > 0) {
            double ttlSipaymAmt = 0;

            for (int i = 1; i <= sipaym.size(); i++) {
                // Only rows with a nonzero slmId add to the payment total.
                if (sipaym.getLong(i, "slmId") != 0) {
                    ttlSipaymAmt = MathLib.round(ttlSipaymAmt + sipaym.getDouble(i, "amt"), amtDecimal);
                }
            }

            ttlSipaymAmt = MathLib.round(ttlSipaymAmt, amtDecimal);

            // The check follows the sign of the header amt written by calNetArAmt. For amt 500,
            // payments of 300 + 250 = 550 fail, and for amt -200, payments totalling -250 fail
            // because they go below it.
            if ((mainData.getDouble(1, "amt") >= 0 && ttlSipaymAmt > mainData.getDouble(1, "amt")) ||
                    (mainData.getDouble(1, "amt") < 0 && ttlSipaymAmt < mainData.getDouble(1, "amt"))) {
                CheckMsg errorMsg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_trdg.siPaymAmtInvalid"));
                errorMsg.setInfo_desc(CawGlobal.getMess("ce01_trdg.siPaymAmtInvalid"));
                return errorMsg;
            }
        }

        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 75)
    public CheckMsg calSipaymDomAmt(SeSaveParam param) {

        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable sipaym = entity.getData("sipaym");


        if (sipaym != null && sipaym.size() > 0) {
            for (int i = 1; i <= sipaym.size(); i++) {
                if (sipaym.getLong(i, "slmId") != 0) {
                    // The domestic amount is rounded to a fixed 2 decimals rather than the
                    // entity's amount precision. For example, amt 12.5 at rate 7.8 gives 97.5.
                    sipaym.setValue(i, "domAmt", MathLib.round(sipaym.getDouble(i, "amt") * mainData.getDouble(1, "rate"), 2));
                }
            }
        }

        return null;
    }


    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 101)
    public CheckMsg resetNotice(SeSaveParam param) {
        SqlTable footer = param.getSqlEntity().getData("art");
        // The iterator yields row numbers boxed as Integer, not row objects.
        for (Iterator iterator = footer.iterator(); iterator.hasNext();) {
            int rec = (Integer) iterator.next();
            // Rows whose sourceType is "aso" copy their source id and lot into asnId and asnLot.
            // Other rows keep their existing values.
            if ("aso".equals(footer.getValueStr(rec, "sourceType"))) {
                footer.setValue(rec, "asnId", footer.getValue(rec, "sourceId"));
                footer.setValue(rec, "asnLot", footer.getValue(rec, "sourceLot"));
            }
        }
        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.AFTER, checkOrder = 101)
    public CheckMsg upAsnSoId(SeSaveParam param) {
        // Nothing is linked unless the save itself passed.
        if (!param.isPass()) {
            return null;
        }
        Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
        Long tranId = param.getSqlEntity().getMainData().getLong(1, "id");
        // The module of the save serves as the transaction type for the source-order records.
        String tranType = param.getModule();

        SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
        if (sourceOrderEJB == null) {
            // When the source-order bean cannot be obtained, a failure message is returned instead
            // of throwing.
            return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
        }
        SqlTable footer = param.getSqlEntity().getData("art");
        // The first call records soId and soLot links and the second records asnId and asnLot
        // links, the latter filled by resetNotice before the save. Both calls pass the same art
        // table and transaction id.
        sourceOrderEJB.updateSourceOrderIdLot(beId,footer,tranType,tranId,"soId","soLot","upsorecord_multi");
        sourceOrderEJB.updateSourceOrderIdLot(beId,footer,tranType,tranId,"asnId","asnLot","upasorecord_multi");

        return null;
    }

    @EntityCheck(type = CheckType.DELETE, range = CheckRange.AFTER, checkOrder = 101)
    public CheckMsg deleteSourceRecord(SeDeleteParam param) {
        // A missing parameter or a failed delete leaves the source-order records untouched.
        if (param == null || !param.isPass()) {
            return null;
        }
        String tranType = param.getModule();
        Long tranId = param.getEntityId();
        // An empty module or a non-positive entity id also skips the cleanup.
        if (tranType.isEmpty() || tranId <= 0) {
            return null;
        }
        SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
        if (sourceOrderEJB == null) {
            return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
        }
        // Links are removed from both record sets that upAsnSoId populates, one per call, keyed by
        // transaction type and id.
        sourceOrderEJB.deleteSourceOrderRecord("sorecord", tranType, tranId);
        sourceOrderEJB.deleteSourceOrderRecord("asorecord", tranType, tranId);
        return null;
    }



}
