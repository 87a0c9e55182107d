/*
 * Looks up temporary voucher lines of the given module and transaction ids that have already been
 * summarised, together with the posting status of the voucher header they point to. The header
 * table name comes from VoucherLib for the accounting module, and both string arguments are
 * escaped before being spliced into the SQL.
 */
package com.zaldator.erp.fa.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.fa.share.interfaces.local.FaFixedAssetLocal;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_fa/FaFixedAssetEJB")
@Local(FaFixedAssetLocal.class)
public class FaFixedAssetEJB implements FaFixedAssetLocal {

    @Override
    public SqlTable loadFaVoucher(long beId, String tranType, String tranIds, String accDFModule) {
        String maintName = VoucherLib.getMainTableName(true, accDFModule);
        tranType = sqlLiteral(tranType);
        tranIds = sqlLiteral(tranIds);
        StringBuffer buf = new StringBuffer();
        buf.append(" select a.id, a.tDate, b.postStatus, b.id as jlId, a.sourceMappingKey");
        buf.append(" from actempvoucher a, " + maintName + " b ");
        buf.append(" where a.beId = " + beId);
        // tranType is compared against ce01Module, so callers pass a module name here.
        buf.append(" and a.ce01Module = '" + tranType + "'");
        buf.append(" AND a.sumJLId != 0");
        buf.append(" and find_in_set(a.sTranId, '" + tranIds + "')");
        // The inner join on sumJLId returns the header's postStatus and its id as jlId; lines
        // whose header is missing are dropped.
        buf.append(" and a.sumJLId = b.id;");

        return CawDs.getSqlResult(buf.toString());
    }

    private static String sqlLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
