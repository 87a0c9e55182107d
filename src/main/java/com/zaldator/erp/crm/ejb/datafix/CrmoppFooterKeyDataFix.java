/*
 * Rewrites reminder footer keys with two SQL updates. Each update is followed by row_count(), and
 * the two counts are added together. Reminders take their itemNo as footerKey, and reminder-user
 * keys are left-padded with spaces to width 6. Any exception is logged and makes the result -1.
 */
package com.zaldator.erp.crm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class CrmoppFooterKeyDataFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" update crmoppcontactreminder set footerKey = itemNo;");
            sb.append(" select row_count() as ctn;");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0)
                count += ConvertLib.toInteger(chkTable.getValue(1, "ctn"));

            StringBuilder sb2 = new StringBuilder();
            // For example, "3" becomes "     3", the same form resolveItemNo gives item numbers.
            // MySQL lpad also cuts values longer than 6 characters down to 6.
            sb2.append(" update crmoppreminderuser set footerKey = lpad(footerKey, 6, ' ');");
            sb2.append(" select row_count() as ctn;");

            SqlTable chkTable2 = CawDs.getSqlResult(sb2.toString());
            if (chkTable2 != null && chkTable2.size() > 0)
                count += ConvertLib.toInteger(chkTable2.getValue(1, "ctn"));
        } catch (Exception e) {
            CawLog.error(e);
            count = -1;
        }
        return count;
    }
}
