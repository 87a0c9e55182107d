/*
 * For modules whose name starts with udf, removes their GRN and STD price and description origin
 * rows and sets their default price and description source to PRO. The three statements run in one
 * call, and the ctn from row_count() covers only the final update. A failure is logged and
 * returned as -1, unlike the 0 returned when no row comes back.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class UDFEditorDataFix extends DataFixAdapter {

    @Override
    public int run() {
        try {
            StringBuilder sb = new StringBuilder();

            // Each delete joins on hId to moduleorigin to find rows that belong to udf modules.
            sb.append(" delete a from priceorigin a, moduleorigin b where a.hId = b.hId and b.module like 'udf%' and a.origin in ('GRN', 'STD');");
            sb.append(" delete a from descorigin a, moduleorigin b where a.hId = b.hId and b.module like 'udf%' and a.origin in ('GRN', 'STD');");

            sb.append(" UPDATE moduleorigin set defaultPrice = 'PRO', defaultDesc = 'PRO' where module like 'udf%';");

            sb.append(" select row_count() as ctn");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (null != chkTable && chkTable.size() > 0) {
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
        return 0;
    }
}
