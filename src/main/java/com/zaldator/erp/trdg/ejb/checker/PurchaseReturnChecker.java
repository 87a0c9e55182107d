/*
 * Checks a purchase return whose lines sit in "prett". Before save, it requires a lot where a line
 * has no panId, range-checks disc, and runs two over-return rules. The first rule compares against
 * anQty and the second against billed quantity. At order 101, resetNotice copies
 * sourceId/sourceLot into asnId/asnLot on "asi" lines. After a successful save, the same "prett"
 * table, including those asn fields, is handed to SourceOrderLocal to update the po and asn
 * records. After a successful delete, this return's records are removed from "porecord" and
 * "asirecord".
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
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.ejb.checker.bsrule.OverReturnChecker;
import com.zaldator.erp.trdg.share.interfaces.local.SourceOrderLocal;

import java.util.List;

public class PurchaseReturnChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkEmptyLot(SeSaveParam param) {
        // Stops at the first line whose panId is 0 and whose lot is empty, and returns one
        // REQUIRED_FIELD message with no locator. It returns null when every line passes.
        SqlEntity sqlEntity = param.getSqlEntity();
        SqlTable detail = sqlEntity.getData("prett");
        for (int i = 1; i <= detail.size(); i++) {
            if (detail.getLong(i, "panId") == 0L && detail.getString(i, "lot").isEmpty()) {
                CheckMsg msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD
                        , CawGlobal.getMess("ce01_trdg.lot"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.lot"));
                return msg;
            }
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> validValue(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        String dtl = "prett";
        SqlTable table = entity.getData(dtl);

        // Failing lines share one INPUT_INVALID message, with one row-located entry per line. disc
        // must be within 0 to 100 inclusive.
        CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        for (int i = 1; i <= table.size(); i++) {
            if (table.getDouble(i, "disc") < 0 || table.getDouble(i,"disc") > 100) {
                MsgLocator locator = new MsgLocator(dtl, "disc");
                locator.setRow(i);
                validError.getLocators().add(locator);
            }
        }
        if (validError.getLocators().size() > 0) {
            msgs.add(validError);
        }
        return msgs;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkOverReturn(SeSaveParam param) {
        // The rule is built in code rather than loaded. Its formula is true when the current
        // quantity plus approved and unapproved returned quantities exceed anQty raised by a
        // tolerance percentage. For example, anQty 100 with tolerance 5 gives a limit of 105, so
        // 10 + 80 + 20 = 110 exceeds it.
        BsRuleItem ruleItem = new BsRuleItem();
        ruleItem.setName("overReturn");
        ruleItem.setChkTable("prett");
        ruleItem.setRetType("numeric");
        ruleItem.setRetValue("max");
        ruleItem.setFormula("[curQty] + [pretQtyApv] + [pretQtyNApv] > (1+[tolerance]/100) * [anQty]");
        ruleItem.setRetFormula("[curQty] + [pretQtyApv] + [pretQtyNApv] > (1+[tolerance]/100) * [anQty]");
        ruleItem.setMess("ce01_core.bsrule_overReturn(an)");
        ruleItem.setErrorKey("ce01_core_103000");

        List<BsRuleParam> paramList = ListLib.newList();
        // Each entry ties a formula placeholder to a message key and the numeric type. The
        // placeholder names must match the bracketed names in the formula.
        paramList.add(BsRuleCheckerUtil.bsRuleParam("curQty", "ce01_trdg.curQty", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("anQty", "ce01_trdg.anQty", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("pretQtyApv", "ce01_trdg.retQtyApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("pretQtyNApv", "ce01_trdg.retQtyNApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("tolerance", "ce01_core.tolerance", "numeric"));

        OverReturnChecker checker = new OverReturnChecker();
        // The rule is evaluated against the entity being saved.
        BsRuleChkResult result = checker.overReturn(ruleItem, paramList, null, param.getSqlEntity(), 0.0);

        // A null result, or one whose status is true, counts as passing. On failure, the message
        // and description come from the rule's message key, and the whole result is attached as
        // JSON in jsonStr.
        if (result != null && !result.isStatus()) {
            CheckMsg chkMsg = new CheckMsg();
            chkMsg.setPass(false);
            chkMsg.setInfo(CawGlobal.getMess(ruleItem.getMess()));
            chkMsg.setInfo_desc(CawGlobal.getMess(ruleItem.getMess()));
            chkMsg.setKey(ruleItem.getErrorKey());
            chkMsg.setJsonStr(MacJSONUtil.objectToJson(result));
            return chkMsg;
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkOverReturnPi(SeSaveParam param) {
        // Uses the same formula and error key as checkOverReturn. Here, though, the anQty
        // placeholder is labelled with the billed-quantity key and the message is the "(pi)"
        // variant. Both rules run on each save and can each return a message.
        BsRuleItem ruleItem = new BsRuleItem();
        ruleItem.setName("overReturn(Pi)");
        ruleItem.setChkTable("prett");
        ruleItem.setRetType("numeric");
        ruleItem.setRetValue("max");
        ruleItem.setFormula("[curQty] + [pretQtyApv] + [pretQtyNApv] > (1+[tolerance]/100) * [anQty]");
        ruleItem.setRetFormula("[curQty] + [pretQtyApv] + [pretQtyNApv] > (1+[tolerance]/100) * [anQty]");
        ruleItem.setMess("ce01_core.bsrule_overReturn(pi)");
        ruleItem.setErrorKey("ce01_core_103000");

        List<BsRuleParam> paramList = ListLib.newList();
        paramList.add(BsRuleCheckerUtil.bsRuleParam("curQty", "ce01_trdg.curQty", "numeric"));
        // The placeholder is still named anQty because the formula refers to it by that name; only
        // its label differs.
        paramList.add(BsRuleCheckerUtil.bsRuleParam("anQty", "ce01_trdg.billedQty", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("pretQtyApv", "ce01_trdg.retQtyApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("pretQtyNApv", "ce01_trdg.retQtyNApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("tolerance", "ce01_core.tolerance", "numeric"));

        OverReturnChecker checker = new OverReturnChecker();
        BsRuleChkResult result = checker.overReturn(ruleItem, paramList, null, param.getSqlEntity(), 0.0);

        if (result != null && !result.isStatus()) {
            CheckMsg chkMsg = new CheckMsg();
            chkMsg.setPass(false);
            chkMsg.setInfo(CawGlobal.getMess(ruleItem.getMess()));
            chkMsg.setInfo_desc(CawGlobal.getMess(ruleItem.getMess()));
            chkMsg.setKey(ruleItem.getErrorKey());
            chkMsg.setJsonStr(MacJSONUtil.objectToJson(result));
            return chkMsg;
        }
        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101)
    public CheckMsg resetNotice(SeSaveParam param) {
        SqlTable detail = param.getSqlEntity().getData("prett");
        for (int i : detail) {
            if ("asi".equals(detail.getValueStr(i, "sourceType"))) {
                 detail.setValue(i,"asnId", detail.getValue(i, "sourceId"));
                 detail.setValue(i,"asnLot", detail.getValue(i, "sourceLot"));
            }
        }
        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 101)
    public CheckMsg upAsnPoId(SeSaveParam param) {
        // Does nothing when the save did not pass.
        if (!param.isPass()) return null;
        Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
        Long tranId = param.getSqlEntity().getMainData().getLong(1, "id");
        String tranType = param.getModule();
        SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
        // The save has already happened at this point, so this message reports that the source
        // records could not be updated.
        if (sourceOrderEJB == null) return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
        SqlTable footer = param.getSqlEntity().getData("prett");
        // Two calls are made, one for the po pair and one for the asn pair. The asn pair holds the
        // values that resetNotice copied in before the save.
        sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "poId", "poLot", "upporecord_multi");
        sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "asnId", "asnLot", "upasirecord_multi");

        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE, checkOrder = 101)
    public CheckMsg deleteSourceRecord(SeDeleteParam param) {
        // Nothing is done when there is no parameter or when the delete failed.
        if (param == null || !param.isPass()) return null;
        String tranType = param.getModule();
        Long tranId = param.getEntityId();
        // Without a module name or a positive entity id, there is no transaction to clean up.
        if (tranType.isEmpty() || tranId <= 0) return null;

        SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
        if (sourceOrderEJB == null) return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
        // Removes this transaction's rows from both record tables, matching the two record groups
        // that upAsnPoId updates after save.
        sourceOrderEJB.deleteSourceOrderRecord("porecord", tranType, tranId);
        sourceOrderEJB.deleteSourceOrderRecord("asirecord", tranType, tranId);
        return null;
    }
}
