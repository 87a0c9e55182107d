/*
 * Makes sure cust, vent, cust_v and vent_v each have a code column, then fills empty codes from
 * itemNo with its spaces removed. The ALTERs and updates go into one SQL batch; the method returns
 * its row_count(), or -1 on any exception. It declares the Before_Db_StruFix range.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.CawDsInfo;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

/**
 * Apply default for incompatible data
 */
public class CustVentSetCodeDataFix extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.Before_Db_StruFix;
    }

    @Override
    public int run() {

        int cnt = 0;

        try {
            final StringBuilder sb = new StringBuilder();

            // Reads which of the four tables already have a code column in the current database,
            // named by CawDsInfo.dbName.
            final String sql = "select a.TABLE_NAME, a.COLUMN_NAME from information_schema.COLUMNS a where a.TABLE_SCHEMA = '" + CawDsInfo.dbName + "' and a.COLUMN_NAME in ('code') and a.TABLE_NAME in ('cust', 'vent', 'cust_v', 'vent_v');";
            final SqlTable data = CawDs.getSqlResult(sql);
            if (data != null) {
                // Indexes the result on table name plus column name, so each table can be checked
                // with one seek.
                final TableStaticIndexAdapter dataIndex = MacUtil.getStaticIndex(data, new String[] {"TABLE_NAME","COLUMN_NAME"});
                // A seek result of zero or less leads to adding the column as varchar(20) with an
                // empty default.
                if (dataIndex.seek("cust_v^v^code") <= 0) {
                    sb.append(" ALTER TABLE cust_v ADD `code` varchar(20) DEFAULT ''; ");
                }
                if (dataIndex.seek("cust^v^code") <= 0) {
                    sb.append(" ALTER TABLE cust ADD `code` varchar(20) DEFAULT ''; ");
                }
                if (dataIndex.seek("vent_v^v^code") <= 0) {
                    sb.append(" ALTER TABLE vent_v ADD `code` varchar(20) DEFAULT ''; ");
                }
                if (dataIndex.seek("vent^v^code") <= 0) {
                    sb.append(" ALTER TABLE vent ADD `code` varchar(20) DEFAULT ''; ");
                }
            }

            // These updates come after the ALTERs in the same batch, so the code column already
            // exists when they run. For example, itemNo 'AB 12' gives code 'AB12'. If data is
            // null, no ALTER is added and the updates still run.
            sb.append(" update cust set code = replace(itemNo, ' ', '') where code = '' and id != 0;");
            sb.append(" update vent set code = replace(itemNo, ' ', '') where code = '' and id != 0;");
            // row_count() reflects only the vent update just before it.
            sb.append(" select row_count() as ctn;");

            final SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if(chkTable != null && chkTable.size() > 0) {
                cnt = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        }
        catch (Exception e) {
            CawLog.error(e);
            cnt = -1;
        }

        return cnt;
    }

}
