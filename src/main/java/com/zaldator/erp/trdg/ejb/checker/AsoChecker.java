/*
 * Runs save and delete checks for a document whose footer table is asot. Before save, asnRefType
 * is forced to "cus". After a passing save, the footer's soId and soLot columns update source
 * orders through SourceOrderLocal. After a passing delete, the document's sorecord entries are
 * removed. A missing SourceOrderLocal returns a NULL_EXCEPTION message instead of throwing.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.erp.trdg.share.interfaces.local.SourceOrderLocal;

public class AsoChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
    public CheckMsg resetReadonlyField(SeSaveParam param) {
        SqlTable mainaso = param.getSqlEntity().getMainData();
        if (mainaso != null && mainaso.size() > 0) {
            // Set on every save, so any value sent in is overwritten.
            mainaso.setValue(1, "asnRefType", "cus");
        }
        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 101)
    public CheckMsg upAsnSoId(SeSaveParam param) {
        // Skipped when the save did not pass, so source orders change only after a passing save.
        if (!param.isPass()) {
            return null;
        }
        Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
        Long tranId = param.getSqlEntity().getMainData().getLong(1, "id");
        String tranType = param.getModule();

        SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
        if(sourceOrderEJB == null) {
            return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
        }
        SqlTable footer = param.getSqlEntity().getData("asot");
        sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "soId", "soLot", "upsorecord_multi");
        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE, checkOrder = 101)
    public CheckMsg deleteSourceRecord(SeDeleteParam param) {
        if (param == null || !param.isPass()) {
            return null;
        }

        String tranType = param.getModule();
        Long tranId = param.getEntityId();

        // An empty module name or a non-positive id leaves nothing to remove.
        if (tranType.isEmpty() || tranId <= 0) {
            return null;
        }

        SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
        if(sourceOrderEJB == null) {
            return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
        }
        sourceOrderEJB.deleteSourceOrderRecord("sorecord", tranType, tranId);
        return null;
    }
}
