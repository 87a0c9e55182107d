/*
 * Back-fills voucher links on stock transactions from actempvoucher. It first lists every module
 * that has stock vouchers, skips modules whose main table is unknown or lacks a stkjlId column,
 * and then runs a pair of updates per module. The pair first copies accdfsId and stkjlId from the
 * voucher onto the transaction header, then copies stkjlId from the header onto that module's
 * stockmovement rows. The summed update counts are returned.
 */
package com.zaldator.erp.trdgac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

import java.util.Iterator;

public class StockVoucherDataFix extends DataFixAdapter {

    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // Each module name appears once, so each main table gets its own pair of updates only
            // one time.
            sb.append(" select distinct ce01module");
            sb.append(" from actempvoucher ");
            sb.append(" where isStock = 1");

            SqlTable chkTable = CawDs.getResult(sb.toString());
            if(chkTable != null && chkTable.size() > 0) {
                for (Iterator rows = chkTable.iterator(); rows.hasNext();) {
                    // The iterator yields row numbers, which are used directly as row indexes for
                    // getValueStr.
                    int row = (int)rows.next();
                    String tranType = chkTable.getValueStr(row, "ce01module");
                    Module module = CawGlobal.getModule(tranType);
                    if(module == null) continue;
                    DdTable table = CawGlobal.getDDTable(module.getMainTable());
                    // Tables without a stkjlId column are skipped, because the updates below write
                    // to that column.
                    if(table == null || !table.getColumn().containsKey("stkjlId")) continue;
                    sb = new StringBuilder();
                    // Only accDFS vouchers of this module are joined, matched to their source
                    // transaction by sTranId.
                    sb.append(" update " +  module.getMainTable() + " a, actempvoucher b");
                    sb.append(" set a.accdfsId = b.accdfId");
                    sb.append(" , a.stkjlId = b.sumJLId");
                    sb.append(" where b.ce01Module = '" + tranType + "'");
                    sb.append(" and b.accDFModule = 'accDFS'");
                    // For pos, a reversing voucher (reverse = 1) belongs to the transaction whose
                    // offSetTranId equals its sTranId, and a normal voucher to the transaction
                    // whose id equals it.
                    if("pos".equals(tranType)) {
                        sb.append(" and (");
                        sb.append(" (b.reverse = 1 and b.sTranId = a.offSetTranId)");
                        sb.append(" or ");
                        sb.append(" (b.reverse = 0 and b.sTranId = a.id)");
                        sb.append(" ) ");
                    } else {
                        // Other modules match on id and also require the voucher's expired flag to
                        // equal the transaction's.
                        sb.append(" and b.sTranId = a.id");
                        sb.append(" and b.expired = a.expired");
                    }
                    sb.append(";");

                    // This second statement reads m.stkjlId, so it has to run after the header
                    // update in the same batch to pick up the newly written values.
                    sb.append(" update stockmovement a, " + module.getMainTable() + " m");
                    sb.append(" set a.stkjlId = m.stkjlId");
                    sb.append(" where a.tranType = '" + tranType + "'");
                    sb.append(" and a.tranId = m.id");
                    // The builder now holds both statements; the value runUpdate returns for the
                    // batch is added to the running total.
                    count += CawDs.runUpdate(sb.toString());
                }
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, so the count from the modules already
            // processed is still returned.
            CawLog.logException(e);
        }
        return count;
    }
}
