/*
 * Builds lookup rows for the trdgPapdProLot and trdgPapdProcess searches from a JSON table passed
 * in the papdPro search parameter, not from the lookup query. It adds the code and id columns and
 * clears the result table. It then copies one page of papdPro rows into the table and fills in
 * each row's codes through StLookupLib. The process variant also resolves a process code, which
 * then takes over st_id and st_code.
 */
package com.zaldator.erp.trdg.ejb.eao.bean.search.slave;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_trdg/PapdSearchSlave")
@Local(SearchSlave.class)
public class PapdSearchSlave extends SearchSlaveAdapter{

    @Override
    public void afterDatalookup(SearchResult result, StParameter param) {
        String stSearch = param.getStSearch();
        if (stSearch.equals("trdgPapdProLot")) {
            genProLotLookupData(result, param, false);
        } else if (stSearch.equals("trdgPapdProcess")) {
            genProLotLookupData(result, param, true);
        }
    }

    private void genProLotLookupData(SearchResult result, StParameter param, boolean isProcess) {
        SqlTable data = result.getResultTable();
        data.addField(new SqlTableField("pproId", Long.class));
        data.addField(new SqlTableField("pproCode", String.class));
        data.addField(new SqlTableField("pLot", String.class));
        data.addField(new SqlTableField("preRec", Integer.class));
        if (isProcess) {
            data.addField(new SqlTableField("processId", Long.class));
            data.addField(new SqlTableField("processCode", String.class));
        }

        // Removes the rows the lookup returned while keeping the columns just added.
        data.clear();

        boolean status = true;

        // An autocomplete call with no quick search text leaves the table empty and the result
        // total unset.
        if (param.isAutoComplete() && StringLib.isEmpty(param.getQuickSearchStr())) {
            status = false;
        }

        if (status && param.getParams().get("papdPro") != null) {
            SqlTable papdPro = JSON.parseObject((String)param.getParams().get("papdPro"), SqlTable.class);
            int totalRow = papdPro.size();

            int startRow = param.getStartRow();
            int endRow = param.getEndRow();
            // The page end is clamped to the papdPro size, so startRow 11 and endRow 20 over 15
            // rows copy rows 11 to 15.
            endRow = endRow > papdPro.size() ? papdPro.size() : endRow;

            StLookupDto dto;
            int j;
            for (int i=startRow; i<=endRow; i++) {
                // copyRow gives the index of the row it appended to data, and all the writes that
                // follow use that index.
                j = SqlTableLib.copyRow(i, papdPro, data);
                dto = StLookupLib.getDto("pro", data.getLong(j, "pproId"));
                data.setValue(j, "pproCode", dto.getCode());
                data.setValue(j, "st_id", data.getValue(j, "pproId"));
                if (isProcess) {
                    dto = StLookupLib.getDto("process", data.getLong(j, "processId"));
                    data.setValue(j, "processCode", dto.getCode());
                    // This overwrites the pro id in st_id. dto now holds the process entry, so
                    // st_code below gets the process code.
                    data.setValue(j, "st_id", data.getValue(j, "processId"));
                }
                data.setValue(j, "id", j);
                data.setValue(j, "st_code", dto.getCode());
            }

            result.setResultTable(data);
            // The total is the full papdPro count, not the size of the page that was copied.
            result.setTotalRows(totalRow);
        }
    }

    @Override
    public void beforeDatalookup(StParameter param) {
    }
}
