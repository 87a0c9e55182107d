/*
 * Fills the moduleType, lastTran and priority columns of moduletran, first from the per-kind flag
 * columns when those exist, then by module name. It queries information_schema for salesTran and
 * subconTran on moduletran in the current schema and indexes the result by table and column. The
 * SQL is shaped by which of those columns were found. All statements go as one string through
 * CawDs.getSqlResult, and a ctn value from the first result row, if present, is returned.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.lib.TableInfoLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;

public class TradingFileDataFix extends DataFixAdapter {

    @Override
    public int run() {
        // Limits the column check to the current schema; the name is placed straight into the
        // query text.
        String schema = TableInfoLib.getSchema("");
        String sql = "select a.TABLE_NAME, a.COLUMN_NAME from information_schema.COLUMNS a where a.TABLE_SCHEMA = '"
                + schema + "' and a.COLUMN_NAME in ('salesTran', 'subconTran') and a.TABLE_NAME in ('moduletran');";
        SqlTable data = CawDs.getSqlResult(sql);
        // The seek keys below join table name and column name with ^v^, and a result above 0 means
        // that column exists.
        TableStaticIndexAdapter dataIndex = MacUtil.getStaticIndex(data, new String[]{"TABLE_NAME", "COLUMN_NAME"});
        StringBuilder sb = new StringBuilder();
        // The CASE update runs only when salesTran exists, because it reads the per-kind columns;
        // subconTran is checked on its own and its branches are added only when present.
        if (dataIndex.seek("moduletran^v^salesTran") > 0) {
            boolean hasSubcon = dataIndex.seek("moduletran^v^subconTran") > 0;
            sb.append(" update moduletran ");
            // Branches are tried in the order sales, purchase, stock, subcon, so a row with both
            // salesTran and purchaseTran set to 1 becomes sales, and a row with none set gets an
            // empty string.
            sb.append(" set moduleType = case when salesTran = 1 then 'sales'  ");
            sb.append(" when purchaseTran = 1 then 'purchase'  ");
            sb.append(" when stockTran = 1 then 'stock' ");
            if (hasSubcon) {
                sb.append(" when subconTran = 1 then 'subcon' ");
            }
            sb.append(" else '' end, ");
            sb.append(" lastTran = case when salesLastTran = 1 then salesLastTran ");
            sb.append(" when purchaseLastTran = 1 then purchaseLastTran ");
            sb.append(" when stockLastTran = 1 then stockLastTran ");
            if (hasSubcon) {
                sb.append(" when subconLastTran = 1 then subconLastTran ");
            }
            sb.append(" else 0 end, ");
            // Takes the first positive per-kind priority in the same order, else 0.
            sb.append(" priority = case when salesPriority > 0 then salesPriority ");
            sb.append(" when purchasePriority > 0 then purchasePriority ");
            sb.append(" when stockPriority > 0 then stockPriority ");
            if (hasSubcon) {
                sb.append(" when subconPriority > 0 then subconPriority ");
            }
            sb.append(" else 0 end; ");
        }

        // These run whether or not the per-kind columns exist, and after the CASE update, so they
        // decide moduleType for the listed modules.
        sb.append(" update moduletran set moduleType = 'sales' where module in ('aso', 'vds', 'lspMainPick', 'oi'); ");
        sb.append(" update moduletran set moduleType = 'purchase' where module in ('asi'); ");
        sb.append(" update moduletran set moduleType = 'stock' where module in ('qc', 'exstk'); ");
        sb.append(" update moduletran set moduleType = 'prod' where module in ('prodMjob', 'prodMjob', 'prodJob', 'prodDisp', 'prodPick', 'prodPdn', 'prodPc', 'prodPw', 'prodPr', 'prodSpjob', 'prodSdisp', 'prodSc', 'prodSi'); ");

        // By this point the builder always holds the four fixed updates.
        if (!sb.toString().isEmpty()) {
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            if (null != chkTable && chkTable.size() > 0) {
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        }
        return 0;
    }
}
