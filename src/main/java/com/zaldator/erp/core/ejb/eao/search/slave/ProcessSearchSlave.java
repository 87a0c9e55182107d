/*
 * Widens the "process" lookup. beforeDatalookup requests every non-system column of the process
 * data dictionary table as an extra field. afterDatalookup appends curId (Long), uc and rate
 * (Double) columns to the returned table, and this class never fills them. Both hooks leave other
 * searches untouched.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;

import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(
        name = "ce01_core/ProcessSearchSlave"
)
@Local({SearchSlave.class})
public class ProcessSearchSlave extends SearchSlaveAdapter {
    public ProcessSearchSlave() {
    }

    public void afterDatalookup(SearchResult result, StParameter param) {
        String searchName = param.getStSearch();
        if (searchName.equals("process")) {
            SqlTable searchTable = result.getResultTable();
            if (searchTable != null) {
                // Only the columns are added, and no row gets a value here; a null result table is
                // skipped.
                searchTable.addField(new SqlTableField("curId", Long.class));
                searchTable.addField(new SqlTableField("uc", Double.class));
                searchTable.addField(new SqlTableField("rate", Double.class));
            }
        }

    }

    public void beforeDatalookup(StParameter param) {
        String searchName = param.getStSearch();
        if (searchName.equals("process")) {
            DdTable process = CawGlobal.getDDTable("process");
            // The extra fields are added in the key order of this column map.
            Map<String, DdColumn> cols = process.getColumn();

            for(String col : cols.keySet()) {
                if (!cols.get(col).isSys()) {
                    param.addExtraField(col);
                }
            }
        }

    }
}
