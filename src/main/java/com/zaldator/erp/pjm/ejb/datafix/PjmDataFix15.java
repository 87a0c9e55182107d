package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class PjmDataFix15 extends DataFixAdapter {

    @Override
    public int run() {
        try {
            // Deletes staff and contact rows whose footerKey has no match in impdatespj under the
            // same hId. Rows under an hId with no impdatespj rows are deleted too.
            CawDs.runUpdate("delete from acstaffpj where footerKey not in (select b.footerKey from impdatespj b where acstaffpj.hId = b.hId);");
            CawDs.runUpdate("delete from accontactpj where footerKey not in (select b.footerKey from impdatespj b where accontactpj.hId = b.hId);");
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
