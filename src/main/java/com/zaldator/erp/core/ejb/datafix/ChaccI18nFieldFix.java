/*
 * Adds the chacc.descCn column to each i18nField entry that already enables chacc.desc. Returns
 * the number of rows changed, read back through row_count().
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class ChaccI18nFieldFix extends DataFixAdapter {

    @Override
    public int run() {

        final StringBuilder sb = new StringBuilder();

        // The semicolon in each pattern stops 'chacc.desc;' from matching 'chacc.descCn;', and the
        // not-like guard means a rerun changes nothing. For example, 'chacc.desc;' becomes
        // 'chacc.desc;chacc.descCn;'.
        sb.append(" update i18nField set enabledColumns = concat(enabledColumns, 'chacc.descCn;') where enabledColumns like '%chacc.desc;%' and enabledColumns not like '%chacc.descCn;%'; ");
        sb.append(" select row_count() as ctn;");

        final SqlTable chkTable = CawDs.getSqlResult(sb.toString());

        if(chkTable != null && chkTable.size() > 0) {
            // Result rows are numbered from 1, so row 1 holds ctn. A null or empty result returns
            // 0.
            return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
        }

        return 0;
    }

}
