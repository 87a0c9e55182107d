/*
 * Runs in the After_Db_StruFix range and deletes a fixed set of built-in report definitions
 * together with their child rows. One batch fetches the ids of the named built-in ebibuilder,
 * queryset and query rows. For each non-empty result, one batch deletes the child tables by hId
 * and then the parent rows by id. A failing group is logged and skipped without stopping the
 * others. A final delete removes two ebiteamproject rows.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.logging.CawLog;

import java.util.List;

public class RemoveEbiDataFix extends DataFixAdapter {
    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Db_StruFix;
    }
    @Override
    public int run() {

        StringBuilder sql = new StringBuilder();
        // The three selects are sent as one batch and their results are read by position, so their
        // order must match the get(0), get(1) and get(2) calls below.
        sql.append("select id from ebibuilder where code in ('M18_EBI_BP_REP', 'M18_EBI_SHOP_MOVE') and buildIn = 1;");
        sql.append("select id from queryset where code in ('M18_QS_BP_REP', 'M18_QS_SHOP_MOVE') and buildIn = 1;");
        sql.append("select id from query where code in ('M18_Q_BP_REP', 'M18_Q_SHOP_MOVE', 'M18_Q_CUSBALANCE', 'M18_Q_MAINMOVE') and buildIn = 1;");

        List<SqlTable> results = CawDs.getResults(sql.toString());
        // The list is indexed without a size check, so it needs to hold three result tables.
        SqlTable ebibuilder = results.get(0);
        SqlTable queryset = results.get(1);
        SqlTable query = results.get(2);

        String idStr;
        int count = 0;

        if (ebibuilder != null && ebibuilder.size() > 0) {
            idStr = "";
            // Builds a comma-separated id list, so ids 12 and 15 give '12,15'. The comma is added
            // only once idStr is non-empty, so the list has no leading separator.
            for (int i : ebibuilder) {
                long id = ebibuilder.getLong(i, "id");
                if (StringLib.isNotEmpty(idStr)) {
                    idStr += ",";
                }
                idStr += ConvertLib.toString(id);
            }
            StringBuilder runsql = new StringBuilder();
            // find_in_set matches each value against the comma list as a string. Child tables are
            // cleared before the ebibuilder rows they refer to.
            runsql.append(String.format("delete from ebibuilderparam where find_in_set(hId,'%s');", idStr));
            runsql.append(String.format("delete from ebibuilderoutput where find_in_set(hId,'%s');", idStr));
            runsql.append(String.format("delete from ebibuildercriterias where find_in_set(hId,'%s');", idStr));
            runsql.append(String.format("delete from ebibuilder where find_in_set(id,'%s');", idStr));
            try {
                CawDs.runUpdate(runsql.toString());
                // count adds the number of ids found, not the rows actually deleted. It is added
                // only after runUpdate returns without throwing.
                count += ebibuilder.size();
            } catch (Exception e) {
                CawLog.logException(e);
            }
        }

        if (queryset != null && queryset.size() > 0) {
            // The id list is rebuilt from empty for this group in the same way.
            idStr = "";
            for (int i : queryset) {
                long id = queryset.getLong(i, "id");
                if (StringLib.isNotEmpty(idStr)) {
                    idStr += ",";
                }
                idStr += ConvertLib.toString(id);
            }
            StringBuilder runsql = new StringBuilder();
            runsql.append(String.format("delete from querysetextlookup where find_in_set(hId,'%s');", idStr));
            runsql.append(String.format("delete from queryset_extquery_join where find_in_set(hId,'%s');", idStr));
            runsql.append(String.format("delete from queryset_extquery where find_in_set(hId,'%s');", idStr));
            // queryset rows go last, after their three child tables.
            runsql.append(String.format("delete from queryset where find_in_set(id,'%s');", idStr));
            try {
                CawDs.runUpdate(runsql.toString());
                count += queryset.size();
            } catch (Exception e) {
                CawLog.logException(e);
            }
        }

        if (query != null && query.size() > 0) {
            idStr = "";
            // The same id-list building is applied to the query ids.
            for (int i : query) {
                long id = query.getLong(i, "id");
                if (StringLib.isNotEmpty(idStr)) {
                    idStr += ",";
                }
                idStr += ConvertLib.toString(id);
            }
            StringBuilder runsql = new StringBuilder();
            // Five child tables keyed by hId are cleared before the query rows themselves.
            runsql.append(String.format("delete from query_table_join where find_in_set(hId,'%s');", idStr));
            runsql.append(String.format("delete from query_table where find_in_set(hId,'%s');", idStr));
            runsql.append(String.format("delete from query_handler where find_in_set(hId,'%s');", idStr));
            runsql.append(String.format("delete from query_output where find_in_set(hId,'%s');", idStr));
            runsql.append(String.format("delete from query_input where find_in_set(hId,'%s');", idStr));
            runsql.append(String.format("delete from query where find_in_set(id,'%s');", idStr));

            try {
                CawDs.runUpdate(runsql.toString());
                count += query.size();
            } catch (Exception e) {
                CawLog.logException(e);
            }
        }
        try {
            // This delete runs whatever the lookups found and does not add to count.
            CawDs.runUpdate("delete from ebiteamproject where code in ('M18_COR_BP_REP', 'M18_POSCORE_SHOPMOVE')");
        } catch (Exception e) {
            CawLog.logException(e);
        }
        // Example: two ebibuilder ids, no queryset ids and four query ids, with both batches
        // succeeding, return 6.
        return count;
    }
}
