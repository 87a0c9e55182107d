/*
 * Rebuilds deposit keys for voucher generation in one SQL batch: it types accdfrule rows that
 * still have an empty ruleType by their defMess, points the deposit rules at the depositKey field,
 * and writes depositKey into each deposit detail table. It then rekeys accdfsource lots from
 * recregt and payregt and refills the accdfrefsource links. The steps must run in this order
 * because later statements select by the ruleType values and depositKey columns that earlier ones
 * write. Optional tables are touched only when the matching MacUtil flag is on, and run returns
 * the ctn value read back at the end, or 0 when no row comes back.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.share.util.MacUtil;

public class DepositKeyVoucherFix extends DataFixAdapter {
    public int run() {
        final StringBuilder sb = new StringBuilder();
        // Each of these statements sets ruleType only where it is still empty, so a rerun leaves
        // rules that already have a type alone; the ruleType names set here are the keys the next
        // two groups of updates match on.
        sb.append(" update accdfrule set ruleType='recReg_depoReceived' where ruleType = '' and defMess = 'ce01_ac.recRegVoucherMess6';");
        sb.append(" update accdfrule set ruleType='payReg_depoPaid' where ruleType = '' and defMess = 'ce01_ac.payRegVoucherMess6';");
        sb.append(" update accdfrule set ruleType='dpIni_deposit_debit' where ruleType = '' and defMess = 'ce01_ac.dpIniVoucherMess1';");
        sb.append(" update accdfrule set ruleType='drIni_deposit_credit' where ruleType = '' and defMess = 'ce01_ac.drIniVoucherMess1';");
        sb.append(" update accdfrule set ruleType='arTran_depositAcc_debit' where ruleType = '' and defMess = 'ce01_ac.arTranVoucherMess2';");
        sb.append(" update accdfrule set ruleType='apTran_depositAcc_credit' where ruleType = '' and defMess = 'ce01_ac.apTranVoucherMess2';");
        sb.append(" update accdfrule set ruleType='recReg_depoApplied' where ruleType = '' and defMess = 'ce01_ac.recRegVoucherMess7';");
        sb.append(" update accdfrule set ruleType='payReg_depoApplied' where ruleType = '' and defMess = 'ce01_ac.payRegVoucherMess7';");
        sb.append(" update accdfrule set ruleType='arapAllo_depoApplied_receipt' where ruleType = '' and defMess = 'ce01_ac.arapAlloVoucherMess7';");
        sb.append(" update accdfrule set ruleType='arapAllo_depoApplied_payment' where ruleType = '' and defMess = 'ce01_ac.arapAlloVoucherMess8';");
        sb.append(" update accdfrule set ruleType='siso_depositAcc_debit' where ruleType = '' and defMess = 'ce01_ac.sisoVoucherMess2';");
        sb.append(" update accdfrule set ruleType='pi_depositAcc_credit' where ruleType = '' and defMess = 'ce01_ac.piVoucherMess2';");
        sb.append(" update accdfrule set ruleType='pdcoreSpi_depositAcc_credit' where ruleType = '' and defMess = 'ce01_ac.pdcoreSpiVoucherMess2';");
        sb.append(" update accdfrule set ruleType='prodSi_depositAcc_credit' where ruleType = '' and defMess = 'ce01_ac.prodSiVoucherMess2';");
        // Receipt and payment register rules map source accounts by hId, while the two
        // opening-balance rules map by id, which matches the columns used when those tables are
        // joined to accdfsource: hId for recregt and payregt here, and id in
        // DepositKeyVoucherFix2.
        sb.append(" update accdfrule set sourceAccMapping='ce01Module;hId;depositKey' where ruleType = 'recReg_depoReceived'; ");
        sb.append(" update accdfrule set sourceAccMapping='ce01Module;hId;depositKey' where ruleType = 'payReg_depoPaid'; ");
        sb.append(" update accdfrule set sourceAccMapping='ce01Module;id;depositKey' where ruleType = 'dpIni_deposit_debit'; ");
        sb.append(" update accdfrule set sourceAccMapping='ce01Module;id;depositKey' where ruleType = 'drIni_deposit_credit'; ");
        // Every rule that applies or consumes a deposit takes its lot reference field name from
        // depositKey.
        sb.append(" update accdfrule set aiRefLotFieldName='depositKey' where ruleType = 'arTran_depositAcc_debit'; ");
        sb.append(" update accdfrule set aiRefLotFieldName='depositKey' where ruleType = 'apTran_depositAcc_credit'; ");
        sb.append(" update accdfrule set aiRefLotFieldName='depositKey' where ruleType = 'recReg_depoApplied'; ");
        sb.append(" update accdfrule set aiRefLotFieldName='depositKey' where ruleType = 'payReg_depoApplied'; ");
        sb.append(" update accdfrule set aiRefLotFieldName='depositKey' where ruleType = 'arapAllo_depoApplied_receipt'; ");
        sb.append(" update accdfrule set aiRefLotFieldName='depositKey' where ruleType = 'arapAllo_depoApplied_payment'; ");
        sb.append(" update accdfrule set aiRefLotFieldName='depositKey' where ruleType = 'siso_depositAcc_debit'; ");
        sb.append(" update accdfrule set aiRefLotFieldName='depositKey' where ruleType = 'pi_depositAcc_credit'; ");
        sb.append(" update accdfrule set aiRefLotFieldName='depositKey' where ruleType = 'pdcoreSpi_depositAcc_credit'; ");
        sb.append(" update accdfrule set aiRefLotFieldName='depositKey' where ruleType = 'prodSi_depositAcc_credit'; ");
        // The key is type, id and lot joined by underscores; for example, sTranType 'recReg',
        // sTranId 15 and lot 2 give 'recReg_15_2'. Only rows whose settleType is deposit get a
        // key.
        sb.append(" update recregt set depositKey = CONCAT(sTranType,'_',sTranId,'_',lot) where settleType = 'deposit'; ");
        sb.append(" update payregt set depositKey = CONCAT(sTranType,'_',sTranId,'_',lot) where settleType = 'deposit'; ");
        // Opening-balance headers have no lot, so their key ends with a bare underscore, for
        // example 'drIni_8_'.
        sb.append(" update maindrini set depositKey = CONCAT(sTranType,'_',sTranId,'_') where id>0; ");
        sb.append(" update maindpini set depositKey = CONCAT(sTranType,'_',sTranId,'_') where id>0; ");
        // Detail tables that apply a deposit build the key from the referenced document's type, id
        // and lot. The result equals the key written above for the source deposit line whenever
        // refType, sorId and lot name that line.
        sb.append(" update artrandepo set depositKey = CONCAT(refType,'_',sorId,'_',lot) where id <> 0; ");
        sb.append(" update aptrandepo set depositKey = CONCAT(refType,'_',sorId,'_',lot) where id <> 0; ");
        sb.append(" update recregdepo set depositKey = CONCAT(refType,'_',sorId,'_',lot) where id <> 0; ");
        sb.append(" update payregdepo set depositKey = CONCAT(refType,'_',sorId,'_',lot) where id <> 0; ");
        // Allocation rows get keys only for deposit sources, with AR and AP deposits handled by
        // two separate statements split on srcType.
        sb.append(" update arapallot set depositKey = CONCAT(refType,'_',sorId,'_',lot) where srcType = 'arDepo'; ");
        sb.append(" update arapallot set depositKey = CONCAT(refType,'_',sorId,'_',lot) where srcType = 'apDepo'; ");
        // These detail tables are updated only when their module flag is on, and the same flags
        // guard the matching inserts further down.
        if (MacUtil.getFlag("ce01_trdg")) {
            sb.append(" update sidepo set depositKey = CONCAT(refType,'_',sorId,'_',lot) where id <> 0; ");
            sb.append(" update pidepo set depositKey = CONCAT(refType,'_',sorId,'_',lot) where id <> 0; ");
        }
        if (MacUtil.getFlag("ce01_pdcore")) {
            sb.append(" update pdcorespidepo set depositKey = CONCAT(refType,'_',sorId,'_',lot) where id <> 0; ");
        }
        if (MacUtil.getFlag("ce01_prod")) {
            sb.append(" update prodsidepo set depositKey = CONCAT(refType,'_',sorId,'_',lot) where id <> 0; ");
        }
        // Rewrites each accdfsource lot from the old register lot to that line's depositKey. A row
        // matches only when type, header, old lot and all thirty AI columns are equal, so source
        // rows that share a lot are told apart by their AI values; for example, lot 2 on recReg 15
        // becomes 'recReg_15_2'.
        sb.append(" update accdfsource a, recregt b");
        sb.append(" set a.lot = b.depositKey");
        sb.append(" where a.tranType = b.ce01Module");
        sb.append(" and a.tranId = b.hId");
        sb.append(" and a.lot = b.lot");
        sb.append(" and b.settleType = 'deposit'");
        // Appends ' and a.AI1 = b.AI1' through ' and a.AI30 = b.AI30', so both tables must have
        // the columns AI1 to AI30.
        for (int i = 1; i <= 30; i++) {
            sb.append(" and a.AI" + i + " = b.AI" + i);
        }
        // Ends the statement so the next update starts a new one in the same batch.
        sb.append(";");

        sb.append(" update accdfsource a, payregt b");
        sb.append(" set a.lot = b.depositKey");
        sb.append(" where a.tranType = b.ce01Module");
        sb.append(" and a.tranId = b.hId");
        sb.append(" and a.lot = b.lot");
        sb.append(" and b.settleType = 'deposit'");
        for (int i = 1; i <= 30; i++) {
            sb.append(" and a.AI" + i + " = b.AI" + i);
        }
        sb.append(";");

        // accdfrefsource rows for these four source types are cleared first, so the inserts below
        // rebuild them without piling up duplicates on a rerun.
        sb.append("delete from accdfrefsource where sourceType in ('recReg', 'drIni', 'dpIni', 'payReg');");
        sb.append("insert into accdfrefsource(sourceType, sourceId, sourceLot, tranType, tranId)");
        // Each insert links a deposit (sourceType, sourceId, and depositKey as the lot) to the
        // document that applied it (tranType, hId). recReg and drIni sources link to arTran,
        // recReg, arapAllo and siso, while payReg and dpIni link to apTran, payReg, arapAllo, pi,
        // pdcoreSpi and prodSi.
        sb.append("select sTranType, sTranId, depositKey, 'arTran', hId from artrandepo where sTranType in('recReg','drIni');");
        sb.append("insert into accdfrefsource(sourceType, sourceId, sourceLot, tranType, tranId)");
        sb.append("select sTranType, sTranId, depositKey, 'apTran', hId from aptrandepo where sTranType in('payReg','dpIni');");
        sb.append("insert into accdfrefsource(sourceType, sourceId, sourceLot, tranType, tranId)");
        sb.append("select sTranType, sTranId, depositKey, 'recReg', hId from recregdepo where sTranType in('recReg','drIni');");
        sb.append("insert into accdfrefsource(sourceType, sourceId, sourceLot, tranType, tranId)");
        sb.append("select sTranType, sTranId, depositKey, 'payReg', hId from payregdepo where sTranType in('payReg','dpIni');");
        sb.append("insert into accdfrefsource(sourceType, sourceId, sourceLot, tranType, tranId)");
        sb.append("select sTranType, sTranId, depositKey, 'arapAllo', hId from arapallot where sTranType in('recReg','drIni') and srcType = 'arDepo';");
        sb.append("insert into accdfrefsource(sourceType, sourceId, sourceLot, tranType, tranId)");
        sb.append("select sTranType, sTranId, depositKey, 'arapAllo', hId from arapallot where sTranType in('payReg','dpIni') and srcType = 'apDepo';");
        if (MacUtil.getFlag("ce01_trdg")) {
            sb.append("insert into accdfrefsource(sourceType, sourceId, sourceLot, tranType, tranId)");
            sb.append("select sTranType, sTranId, depositKey, 'siso', hId from sidepo where sTranType in('recReg','drIni');");
            sb.append("insert into accdfrefsource(sourceType, sourceId, sourceLot, tranType, tranId)");
            sb.append("select sTranType, sTranId, depositKey, 'pi', hId from pidepo where sTranType in('payReg','dpIni');");
        }
        if (MacUtil.getFlag("ce01_pdcore")) {
            sb.append("insert into accdfrefsource(sourceType, sourceId, sourceLot, tranType, tranId)");
            sb.append("select sTranType, sTranId, depositKey, 'pdcoreSpi', hId from pdcorespidepo where sTranType in('payReg','dpIni');");
        }
        if (MacUtil.getFlag("ce01_prod")) {
            sb.append("insert into accdfrefsource(sourceType, sourceId, sourceLot, tranType, tranId)");
            sb.append("select sTranType, sTranId, depositKey, 'prodSi', hId from prodsidepo where sTranType in('payReg','dpIni');");
        }

        // row_count() reports the rows changed by the statement just before it, so ctn is the
        // count from the last insert or update in the batch, not a total for the whole batch.
        sb.append(" select row_count() as ctn;");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        // ctn is read from row 1; a null or empty result makes run return 0.
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }
        return 0;
    }
}
