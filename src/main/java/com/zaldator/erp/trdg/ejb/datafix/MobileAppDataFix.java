package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

/**
 * Moves the mobile app entry from code st to stlot and rewrites field names in its detail table.
 */
public class MobileAppDataFix extends DataFixAdapter {

    @Override
    public int run() {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            // Only the detail rows of the app still coded st are rewritten, before its code moves; the
            // '%st.%' match takes its table names ending in st, e.g. mainst.locId becomes mainstlot.locId.
            sb.append(" update coremobileappt set fieldName=replace(fieldName, 'st.', 'stlot.') where fieldName like '%st.%' and hId in (select id from coremobileapp where code='st');");
            sb.append(" update coremobileapp set code='stlot',viewCode='stlot',menuCode='stlot' where code='st';");
            sb.append(" select row_count() as ctn");

            // The batch is run through runUpdate, and count is never assigned from it, so this fix
            // always returns 0.
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e);
        }
        return count;
    }
}
