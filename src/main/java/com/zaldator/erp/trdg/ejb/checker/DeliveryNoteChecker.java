/*
 * Save and delete hooks for delivery notes whose lines live in the dnt table. Before saving, lines
 * sourced from "aso" take their ASN id and lot from the source, and an over-return rule built in
 * code is evaluated by OverReturnChecker. After a successful save, the source-order EJB records
 * the links for both the so and the ASN ids. After a successful delete, it removes this
 * transaction's sorecord and asorecord entries.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.ejb.checker.bsrule.OverReturnChecker;
import com.zaldator.erp.trdg.share.interfaces.local.SourceOrderLocal;

import java.util.List;

public class DeliveryNoteChecker {


    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg checkOverReturn(SeSaveParam param) {
        // The rule is assembled here rather than loaded from configuration. A line fails when its
        // approved plus unapproved returned quantity exceeds the current quantity raised by the
        // tolerance percentage. For example, curQty 100 with tolerance 5 allows up to 105, so
        // returns of 60 and 50 fail.
        BsRuleItem item = new BsRuleItem();

        item.setName("overReturn");
        item.setChkTable("dnt");
        item.setRetType("numeric");
        item.setRetValue("max");
        item.setFormula("[sretQtyApv] + [sretQtyNApv] > (1+[tolerance]/100) * [curQty]");
        item.setRetFormula("[sretQtyApv] + [sretQtyNApv] > (1+[tolerance]/100) * [curQty]");
        item.setMess("ce01_core.bsrule_overReturn(dn)");
        item.setErrorKey("ce01_core_103000");

        List<BsRuleParam> paramList = ListLib.newList();
        paramList.add(BsRuleCheckerUtil.bsRuleParam("curQty", "ce01_trdg.curQty", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("sretQtyApv", "ce01_trdg.retQtyApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("sretQtyNApv", "ce01_trdg.retQtyNApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("tolerance", "ce01_core.tolerance", "numeric"));

        OverReturnChecker checker = new OverReturnChecker();

        // A null result counts as a pass; only a result whose status is false produces a message.
        BsRuleChkResult result = checker.overReturn(item, paramList, null, param.getSqlEntity(), 0.0);

        if (result != null && !result.isStatus()) {
            CheckMsg chkMsg = new CheckMsg();
            chkMsg.setPass(false);
            chkMsg.setInfo(CawGlobal.getMess(item.getMess()));
            chkMsg.setInfo_desc(CawGlobal.getMess(item.getMess()));
            chkMsg.setKey(item.getErrorKey());
            // The full rule result is attached as JSON alongside the localized message and the
            // error key.
            chkMsg.setJsonStr(MacJSONUtil.objectToJson(result));
            return chkMsg;
        }
        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 101)
    public CheckMsg resetNotice(SeSaveParam param) {
        SqlTable footer = param.getSqlEntity().getData("dnt");
        //reset asn from the aso source line
        for (int rec : footer) {
            // Only aso-sourced lines are touched; other lines keep whatever asnId and asnLot they
            // already had.
            if ("aso".equals(footer.getValueStr(rec, "sourceType"))) {
                footer.setValue(rec, "asnId", footer.getValue(rec, "sourceId"));
                footer.setValue(rec, "asnLot", footer.getValue(rec, "sourceLot"));
            }
        }
        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.AFTER, checkOrder = 101)
    public CheckMsg upAsnSoId(SeSaveParam param) {
        // Runs only when the save passed, so a failed save leaves the source records untouched.
        if (!param.isPass()) {
            return null;
        }

        Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
        Long tranId = param.getSqlEntity().getMainData().getLong(1, "id");
        String tranType = param.getModule();
        SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
        if (sourceOrderEJB == null) {
            return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
        }

        SqlTable footer = param.getSqlEntity().getData("dnt");

        // The two calls differ only in the footer id and lot columns and the last argument, one
        // for sales order links and one for ASN links.
        sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "soId", "soLot", "upsorecord_multi");
        sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "asnId", "asnLot", "upasorecord_multi");

        return null;
    }

    @EntityCheck(type = CheckType.DELETE, range = CheckRange.AFTER, checkOrder = 101)
    public CheckMsg deleteSourceRecord(SeDeleteParam param) {

        if (param != null && param.isPass()) {
            String tranType = param.getModule();
            Long tranId = param.getEntityId();
            // An empty module or a non-positive id ends the check without touching the source
            // records.
            if (tranType.isEmpty() || tranId<=0) {
                return null;
            }
            SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
            if (sourceOrderEJB == null) {
                return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
            }
            sourceOrderEJB.deleteSourceOrderRecord("sorecord", tranType, tranId);
            sourceOrderEJB.deleteSourceOrderRecord("asorecord", tranType, tranId);
        }
        return null;
    }

}
