/*
 * Data fix that handles costpj and pricepj rows other than id 0 whose accId is still 0. It copies
 * codeId into accId when codeId is a nonzero id of a chacc row. The row's beId must also belong to
 * a pjmfile row with dataSrc 'account'.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class UpPjmCPAccIdDataFix extends DataFixAdapter {

    @Override
    public int run() {
        try {
            // Both update statements are appended into one string and sent in a single runUpdate
            // call. Any exception is logged and gives -1.
            StringBuilder sb = new StringBuilder();
            sb.append("update costpj as a set a.accId = a.codeId where a.id != 0 and a.codeId !=0 and a.accId = 0 and a.beId in (select x.beId from pjmfile as x where x.id != 0 and x.dataSrc = 'account') and a.codeId in (select y.id from chacc as y where y.id != 0);");
            sb.append("update pricepj as a set a.accId = a.codeId where a.id!= 0 and a.codeId !=0 and a.accId = 0 and a.beId in (select x.beId from pjmfile as x where x.id != 0 and x.dataSrc = 'account') and a.codeId in (select y.id from chacc as y where y.id != 0);");
            CawDs.runUpdate(sb.toString());
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
