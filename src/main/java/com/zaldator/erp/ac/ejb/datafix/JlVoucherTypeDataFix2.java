/*
 * Reclassifies voucher types. Year-end rows in maint and maininterco become 'yearEndVoucher', and
 * the remaining interco rows in maint become 'normal', with their interco kind moved to
 * interVoucherType.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class JlVoucherTypeDataFix2 extends DataFixAdapter {
    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();

        // The year-end flag is applied first, so these rows get 'yearEndVoucher' before the
        // interco updates, and their 'intercoSingle' or 'intercoMulti' type is kept in
        // interVoucherType.
        sb.append(" update maint set interVoucherType = if(voucherType in ('intercoSingle', 'intercoMulti'), voucherType, interVoucherType), voucherType = 'yearEndVoucher' where yearEndVoucher = 1;");
        sb.append(" update maininterco set voucherType = 'yearEndVoucher' where yearEndVoucher = 1;");

        // In the year-end update above, interVoucherType is listed before voucherType. MySQL
        // applies single-table update assignments left to right, so that if() still reads the old
        // voucherType. Only rows that still carry an interco type reach these two updates.
        sb.append(" update maint set voucherType = 'normal', interVoucherType = 'intercoSingle' where voucherType = 'intercoSingle';");
        sb.append(" update maint set voucherType = 'normal', interVoucherType = 'intercoMulti' where voucherType = 'intercoMulti';");

        // The count covers only the intercoMulti update, because row_count() reports the statement
        // just before it.
        sb.append(" select row_count() as ctn;");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        } else {
            return 0;
        }
    }
}
