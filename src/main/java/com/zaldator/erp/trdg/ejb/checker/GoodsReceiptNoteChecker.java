/*
 * Handles goods-receipt documents whose rows sit in table "ant", before and after save and after
 * delete. Before save, it checks each row's discount range and runs an over-return rule. It also
 * copies the header's venDnNo onto rows that are not from asi or qc sources, and copies asi source
 * ids into the asnId/asnLot fields. After a save that passed, it pushes the rows' poId/poLot and
 * asnId/asnLot to the source-order bean. After a delete, it removes this document's porecord and
 * asirecord entries.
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
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.checker.bsrule.OverReturnChecker;
import com.zaldator.erp.trdg.share.interfaces.local.SourceOrderLocal;

import java.util.List;

public class GoodsReceiptNoteChecker {

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 210)
    public List<CheckMsg> validValue(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        String footerName = "ant";
        SqlTable footer = entity.getData(footerName);
        CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");


        // validation for Discount:%,
        for (int i = 1; i <= footer.size(); i++) {
            // The discount percent must lie in 0–100 inclusive; 100 passes, while -1 or 100.5 is
            // flagged.
            if (footer.getDouble(i, "disc") < 0 || footer.getDouble(i, "disc") > 100) {
                MsgLocator locator = new MsgLocator(footerName, "disc");
                locator.setRow(i);
                validError.getLocators().add(locator);
            }
        }
        if(validError.getLocators().size() > 0){
            msgs.add(validError);
        }
        // Returns an empty list rather than null when every row passes.
        return msgs;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkOverReturn(SeSaveParam param) {
        BsRuleItem item = new BsRuleItem();
        item.setName("overReturn");
        item.setChkTable("ant");
        item.setRetType("numeric");
        item.setRetValue("max");
        // The rule fails when approved plus unapproved returns exceed curQty raised by the
        // tolerance percent. With curQty 100 and tolerance 5 the limit is 105, so returns of 60 +
        // 50 = 110 fail.
        item.setFormula("[pretQtyApv] + [pretQtyNApv] > (1+[tolerance]/100) * [curQty]");
        item.setRetFormula("[pretQtyApv] + [pretQtyNApv] > (1+[tolerance]/100) * [curQty]");

        item.setMess("ce01_core.bsrule_overReturn(an)");
        item.setErrorKey("ce01_core_103000");
        List<BsRuleParam> paramList = ListLib.newList();
        paramList.add(BsRuleCheckerUtil.bsRuleParam("curQty", "ce01_trdg.curQty", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("pretQtyApv", "ce01_trdg.retQtyApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("pretQtyNApv", "ce01_trdg.retQtyNApv", "numeric"));
        paramList.add(BsRuleCheckerUtil.bsRuleParam("tolerance", "ce01_core.tolerance", "numeric"));
        OverReturnChecker checker = new OverReturnChecker();
        BsRuleChkResult result = checker.overReturn(item, paramList, null, param.getSqlEntity(), 0);
        // A null result or a passing status lets the save go on.
        if (result != null && !result.isStatus()) {
            CheckMsg chkMsg = new CheckMsg();
            chkMsg.setPass(false);
            chkMsg.setInfo(CawGlobal.getMess(item.getMess()));
            chkMsg.setInfo_desc(CawGlobal.getMess(item.getMess()));
            chkMsg.setKey(item.getErrorKey());
            // The whole rule result is attached as JSON alongside the message text and key.
            chkMsg.setJsonStr(MacJSONUtil.objectToJson(result));
            return chkMsg;
        }
        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE)
    public CheckMsg updateData(SeSaveParam param) {
        // Always returns null; this check only changes row data.
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        String footerName = "ant";
        SqlTable footer = entity.getData(footerName);
        for (int i = 1; i <= footer.size(); i++) {
            // Rows sourced from asi or qc keep their own venDnNo, and every other row takes the
            // header's value.
            if (!MacUtil.isIn(footer.getValueStr(i, "sourceType"), new String[]{"asi", "qc"})) {
                footer.setValue(i, "venDnNo", main.getValueStr(1, "venDnNo"));
            }
        }
        return msg;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101)
    public CheckMsg resetNotice(SeSaveParam param){
        SqlTable footer = param.getSqlEntity().getData("ant");
        for (int rec : footer) {
            // For asi-sourced rows, the source id and lot become the asn link that upAsnPoId sends
            // on after the save.
            if ("asi".equals(footer.getValueStr(rec, "sourceType"))){
                footer.setValue(rec, "asnId", footer.getValue(rec ,"sourceId"));
                footer.setValue(rec, "asnLot", footer.getValue(rec ,"sourceLot"));
            }
        }
        return null;
    }


    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 101)
    public CheckMsg upAsnPoId(SeSaveParam param) {
        // Runs only when the save passed, so no source records are updated for a failed save.
        if (!param.isPass()){
            return null;
        }

        Long beId = param.getSqlEntity().getMainData().getLong(1,"beId");
        Long tranId = param.getSqlEntity().getMainData().getLong(1,"id");
        String tranType = param.getModule();

        SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
        if(sourceOrderEJB == null){
            return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
        }
        SqlTable footer = param.getSqlEntity().getData("ant");
        // The same footer is sent twice, once for the po fields and once for the asn fields, each
        // to its own record type.
        sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "poId", "poLot", "upporecord_multi");
        sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "asnId", "asnLot", "upasirecord_multi");

        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE, checkOrder = 101)
    public CheckMsg deleteSourceRecord(SeDeleteParam param) {
        if (param==null || !param.isPass()){
            return null;
        }

        String tranType = param.getModule();
        Long tranId = param.getEntityId();

        // A module with no name, or a document id that is not positive, leaves nothing to clean
        // up.
        if (tranType.isEmpty() || tranId <= 0L){
            return  null;
        }

        SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
        if(sourceOrderEJB == null){
            return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
        }

        // Clears this document's entries in both the po and asi record tables.
        sourceOrderEJB.deleteSourceOrderRecord("porecord", tranType, tranId);
        sourceOrderEJB.deleteSourceOrderRecord("asirecord", tranType, tranId);
        return null;
    }


}
