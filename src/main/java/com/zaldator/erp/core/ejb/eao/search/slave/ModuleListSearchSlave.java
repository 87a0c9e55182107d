/*
 * Builds a module list lookup from a table passed in as JSON under the "preparedData" parameter,
 * not from a query. afterDatalookup takes the requested page of that table and swaps each row's
 * description for the message text of the module named by its code. It then drops rows whose
 * description lacks the quick search text and copies the rest into a fresh lookup table.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacJSONUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(
        name = "ce01_core/ModuleListSearchSlave"
)
@Local({SearchSlave.class})
public class ModuleListSearchSlave extends SearchSlaveAdapter {
    public ModuleListSearchSlave() {
    }

    public void afterDatalookup(SearchResult result, StParameter param) {
        SqlTable sqlTable = StLookupLib.createEmptyLookupTable();
        int allKeySize = 0;
        // Without prepared data, or with an empty prepared table, the result is an empty table
        // with a total of 0.
        if (param.getParams().containsKey("preparedData")) {
            SqlTable showData = MacJSONUtil.jsonToObject(ConvertLib.toString(param.getParams().get("preparedData")), SqlTable.class);
            if (showData != null && showData.size() > 0) {
                boolean skip = false;
                String quickSearchStr = param.getQuickSearchStr();
                // When the quick search is empty but the "QuickSearchStr" key is present, no rows
                // are copied at all, though the total still reports every prepared row.
                if (StringLib.isEmpty(quickSearchStr) && param.getParams().containsKey("QuickSearchStr")) {
                    skip = true;
                }

                // The total is the whole prepared table, not the matches: with 30 rows, a page of
                // 1 to 20 and 5 matches in that page, 5 rows come back with a total of 30.
                allKeySize = showData.size();
                // The rows asked for, 1-based and inclusive, clamped to the data size (all of them when
                // no end row is asked for, as a lookup dialog asks).
                int[] rows = StLookupLib.getStartEndRow(param, showData.size());

                for(int rec = rows[0]; rec <= rows[1]; ++rec) {
                    boolean match = true;
                    String code = showData.getValueStr(rec, "code");
                    String desc = showData.getValueStr(rec, "desc");
                    Module module = CawGlobal.getModule(code);
                    if (module != null) {
                        desc = CawGlobal.getMess(module.getMess());
                    }

                    showData.setValue(rec, "desc", desc);
                    if (showData.isFieldExist("st_desc")) {
                        showData.setValue(rec, "st_desc", desc);
                    }

                    // A plain case-sensitive substring test on the resolved description, applied
                    // after paging, so a page can hold fewer rows than were asked for.
                    if (!StringLib.isEmpty(quickSearchStr) && !desc.contains(quickSearchStr)) {
                        match = false;
                    }

                    if (match && !skip) {
                        SqlTableLib.copyRow(rec, showData, sqlTable);
                    }
                }
            }
        }

        result.setResultTable(sqlTable);
        result.setTotalRows(allKeySize);
    }
}
