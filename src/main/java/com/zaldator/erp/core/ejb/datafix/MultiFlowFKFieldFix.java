/*
 * Fills in coremultiflowfield.defModule for target fields that have a default value and are
 * lookups. It reads each distinct target table and field that has a non-empty defValue. It then
 * resolves the column's default pattern through the global data dictionary and, for a lookup
 * pattern, takes the access module from that pattern's search info. The updates are collected into
 * one batch, and a failure of that batch is only logged. run always returns 0.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

public class MultiFlowFKFieldFix  extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        sb.append(" select tarTableName, tarFieldName");
        sb.append(" from coremultiflowfield");
        sb.append(" where defValue != ''");
        // Grouping yields one row per table and field pair, so at most one update is built per
        // pair.
        sb.append(" group by tarTableName, tarFieldName");

        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            // The builder is reused to collect the updates. It stays empty when no pair qualifies,
            // which the check after the loop relies on.
            sb = new StringBuilder();
            DdTable tarTable;
            DdColumn tarField;
            CawPattern pattern;
            for (int rec : chkTable) {
                String tarTableName = chkTable.getValueStr(rec, "tarTableName");
                String tarFieldName = chkTable.getValueStr(rec, "tarFieldName");
                tarTable = CawGlobal.getDDTable(tarTableName);
                // Pairs whose table or column is unknown to the dictionary are skipped.
                if (tarTable != null && tarTable.getColumn().containsKey(tarFieldName)) {
                    tarField = tarTable.getColumn().get(tarFieldName);
                    pattern = CawGlobal.getPattern(tarField.getDefPattern());
                    // Only lookup patterns get a search info lookup. Any other pattern leaves the
                    // pair untouched.
                    if (pattern != null && pattern instanceof LookupPattern) {
                        String defModule = "";
                        StSearchInfo stSearch = CawGlobal.getSearchInfoNoInit(pattern.getCode());
                        if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
                            // Search infos whose access field is hId skip the pair entirely, so
                            // its defModule is left as it was.
                            if (stSearch.getAccessField().equals("hId")) {
                                continue;
                            }
                            defModule = stSearch.getAccessModule();
                        }
                        if (!StringLib.isEmpty(defModule)) {
                            sb.append(" update coremultiflowfield");
                            // Example: for table 'order', field 'deptId', with a search info whose
                            // access module is 'dept', the statement sets defModule = 'dept' on
                            // every row of that pair that has a default value.
                            sb.append(" set defModule = '" + defModule + "'");
                            sb.append(" where tarTableName = '" + tarTableName + "'");
                            sb.append(" and tarFieldName = '" + tarFieldName + "'");
                            sb.append(" and defValue != ''");
                            sb.append(";");
                        }
                    }
                }
            }
            // The batch runs only if at least one update was appended.
            if (!StringLib.isEmpty(sb.toString())) {
                try {
                    CawDs.runUpdate(sb.toString());
                } catch (Exception ex) {
                    CawLog.logException(ex);
                }
            }
        }
        return 0;
    }
}
