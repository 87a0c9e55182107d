/*
 * Unless the ce01_bom app is present, removes assembly and disassembly data. It clears the asb
 * link fields on dnt and art rows and deletes the rows with non-zero ids from the asb and dsb
 * header, remark, line, lot and BOM tables. It also deletes asb and dsb entries from the stock and
 * movement tables and turns off the autoAsb and usePapd flags. Everything goes in one batch, and
 * run returns the trailing row_count value, 0 when no result comes back, or -1 after logging an
 * exception.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.logging.CawLog;

public class PapdDataFix extends DataFixAdapter {
    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // If has ce01_bom, no clear data
            if( AppManager.getApp("ce01_bom") != null){ return count; }

            // The dnt and art rows stay; only their assembly link columns are reset to zero or
            // empty strings.
            sb.append(" update dnt set asbId = 0, asbCode='', asbLotNoId= 0, asbLotno='', asbCurId= 0, asbRate=0, asbSourceType='', asbQty = 0  where id != 0;");
            sb.append(" update art set asbId = 0, asbCode='', asbLotNoId= 0, asbLotno='', asbCurId= 0, asbRate=0, asbSourceType='', asbQty = 0  where id != 0;");
            sb.append(" delete from mainasb where id != 0;");
            sb.append(" delete from remasb where id != 0;");
            sb.append(" delete from asbt where id != 0;");
            sb.append(" delete from asbtlot where id != 0;");
            sb.append(" delete from asbbompt where id != 0;");
            sb.append(" delete from asbbomt where id != 0;");
            sb.append(" delete from asbbomtlot where id != 0;");
            sb.append(" ");
            sb.append(" delete from maindsb where id != 0;");
            sb.append(" delete from remdsb where id != 0;");
            sb.append(" delete from dsbt where id != 0;");
            sb.append(" delete from dsbtlot where id != 0;");
            sb.append(" delete from dsbbompt where id != 0;");
            sb.append(" delete from dsbbomt where id != 0;");
            sb.append(" delete from dsbbomtlot where id != 0;");
            sb.append(" ");
            // These tables are filtered by tranType, so rows of other transaction types stay.
            sb.append(" delete from allstock where tranType in( 'asb', 'dsb');");
            sb.append(" delete from stockmovement where tranType in( 'asb', 'dsb');");
            sb.append(" delete from promovement where tranType in( 'asb', 'dsb');");
            sb.append(" ");
            sb.append(" UPDATE bsflowsource SET autoAsb = 0 WHERE id != 0;");
            sb.append(" UPDATE befile SET usePapd = 0 WHERE id != 0;");
            // row_count() covers only the befile update just before it, so the returned number is
            // the befile rows changed.
            sb.append(" select row_count() as ctn");

            final SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if( chkTable == null || chkTable.size() <= 0) { return count;  }
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
