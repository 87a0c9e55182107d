/*
 * Clears the accId and accFormula of accdfrule rows whose accId points at no chacc row, and
 * returns how many rows changed. It runs in the Before_Db_StruFix range, and it does nothing and
 * returns 0 when accdfrule is absent from the database named by caw.database.dbname.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;

public class AccdfruleDataFix3 extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.Before_Db_StruFix;
    }

    @Override
    public int run() {

        //校验表是否存在
        StringBuffer buf = new StringBuffer();
        buf.append(
                "select 1 from information_schema.TABLES where " + "TABLE_SCHEMA= '"
                        + CawLib.getConfig("caw.database.dbname") + "' and TABLE_NAME = 'accdfrule'");
        // A null or empty result means the table is missing, so the update is skipped.
        SqlTable bufTable = CawDs.getResult(buf.toString());

        if (bufTable != null && bufTable.size() > 0) {

            StringBuilder sb = new StringBuilder();
            // The accId != 0 test skips rows already reset, so a second run changes nothing and
            // returns 0.
            sb.append(
                    " update accdfrule a set a.accId = 0, a.accFormula='' where a.accId != 0 and not exists(select 1 from chacc b where a.accId = b.id);");
            sb.append(" select row_count() as ctn;");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        }
        return 0;
    }
}
