/*
 * Deletes recReg records left behind in detailt, t, accdfsource, accdfrefsource and maint whose
 * source id no longer exists in mainrecreg. It returns 0 when all five deletes finish, or -1 after
 * a logged failure; rows deleted by an earlier statement stay deleted if a later one fails.
 */
package com.zaldator.erp.trdgac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class TrdgacSiGenRecRegDataFix2 extends DataFixAdapter {

    public int run() {
        try {
            CawDs.runUpdate("DELETE FROM detailt where ce01Module = 'recReg' and sTranId not in (select id from mainrecreg);");
            CawDs.runUpdate("DELETE FROM t where ce01Module = 'recReg' and sTranId not in (select id from mainrecreg);");
            CawDs.runUpdate("DELETE FROM accdfsource where tranType = 'recReg' and tranId not in (select id from mainrecreg);");
            CawDs.runUpdate("DELETE FROM accdfrefsource where tranType = 'recReg' and tranId not in (select id from mainrecreg);");
            CawDs.runUpdate("DELETE FROM maint where ce01Module = 'recReg' and sTranId not in (select id from mainrecreg);");
            // The number of deleted rows is not reported; 0 only means that no exception occurred.
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
