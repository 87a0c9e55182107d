/*
 * Runs save and delete checks for a document whose footer table is asit. Before save, it forces
 * asnRefType to "ven". After a passing save, it updates source order ids and lots through
 * SourceOrderLocal and copies venDnNo to the linked ant rows. After a passing delete, it removes
 * the document's porecord entries. A missing SourceOrderLocal yields a NULL_EXCEPTION message.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.trdg.share.interfaces.local.SourceOrderLocal;

public class AsiChecker {

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
    public CheckMsg resetReadonlyField(SeSaveParam param) {
        SqlTable mainasi = param.getSqlEntity().getMainData();
        if (mainasi != null && mainasi.size() > 0) {
            // Set on every save, so any value sent in is overwritten.
            mainasi.setValue(1, "asnRefType", "ven");
        }

        return null;
    }
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 101)
    public CheckMsg upAsnPoId(SeSaveParam param) {
        // Acts only when the save itself passed, so a failed save leaves source orders unchanged.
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
        SqlTable footer = param.getSqlEntity().getData("asit");
        // poId and poLot name the footer columns that identify the source orders and their lots.
        sourceOrderEJB.updateSourceOrderIdLot(beId, footer, tranType, tranId, "poId", "poLot", "upporecord_multi");
        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 102)
    public CheckMsg upVenDnNo(SeSaveParam param) {
        if (!param.isPass()) {
            return null;
        }
        SqlTable mainasi = param.getSqlEntity().getMainData();
        String venDnNo = mainasi.getValueStr(1, "venDnNo");
        try {
            // Copies the header venDnNo to ant rows of type asi or qc linked by asnId. The same
            // statement increments iRev on each joined mainan header. Any failure becomes a
            // FAILED_SAVE message.
            CawDs.runUpdate("update ant a, mainan b set a.venDnNo = '" + escapeSql(venDnNo) + "', b.iRev = b.iRev + 1 where a.hId = b.id and a.sourceType in ('asi', 'qc') and a.asnId = " + mainasi.getLong(1, "id") + ";");
        } catch (Exception e) {
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_trdg.failUpVenDnNo");
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.failUpVenDnNo"));
            return msg;
        }
        return null;
    }

    // escape a value placed inside a quoted SQL string literal
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE, checkOrder = 101)
    public CheckMsg deleteSourceRecord(SeDeleteParam param) {
        if (param == null || !param.isPass()) {
            return null;
        }

        String tranType = param.getModule();
        Long tranId = param.getEntityId();

        // An empty module name or a non-positive id leaves nothing to clean up.
        if (tranType.isEmpty() || tranId <= 0) {
            return null;
        }

        SourceOrderLocal sourceOrderEJB = TradeCheckUtil.getSourceOrderEJB();
        if(sourceOrderEJB == null) {
            return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SourceOrderLocal can not be accessed");
        }
        sourceOrderEJB.deleteSourceOrderRecord("porecord", tranType, tranId);
        return null;
    }
}
