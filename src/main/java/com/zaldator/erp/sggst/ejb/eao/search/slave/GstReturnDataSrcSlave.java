/*
 * Fills a lookup result with the field names set up on one tax report generation setting. It reads
 * the non-empty fieldName rows for the given setting id, keeps those that match the quick-search
 * text if any was given, then copies only the requested page into a fresh lookup table. The total
 * row count covers every matching name, so paging can show the full size.
 */
package com.zaldator.erp.sggst.ejb.eao.search.slave;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_sggst/GstReturnDataSrcSlave")
@Local(SearchSlave.class)
public class GstReturnDataSrcSlave extends SearchSlaveAdapter {

    public void afterDatalookup(SearchResult result, StParameter param) {
        SqlTable sqlTable = StLookupLib.createEmptyLookupTable();
        // The setting id comes from the lookup's extra parameters rather than from the search
        // criteria.
        Long taxRepGenSettingId = ConvertLib.toLong(param.getParams().get("taxRepGenSettingId"));
        StringBuilder sb = new StringBuilder();
        sb.append("select fieldName from taxrepgensettingt where hId = " + taxRepGenSettingId);
        sb.append(" and fieldName != ''");
        int totalRow = 0;

        SqlTable taxRepGenSetting = CawDs.getResult(sb.toString());
        List<String> keys = new ArrayList<>();
        // Each row is tested on its own, and a blank quick-search string keeps every field name.
        for (int i : taxRepGenSetting) {
            String quickSearchStr = param.getQuickSearchStr();
            if (!StringLib.isEmpty(quickSearchStr)) {
                Pattern p = StringLib.getSearchPattern(quickSearchStr, true);
                if (StringLib.isContainValue(p, taxRepGenSetting.getString(i, "fieldName"))) {
                    keys.add(taxRepGenSetting.getString(i ,"fieldName"));
                }
            } else {
                keys.add(taxRepGenSetting.getString(i ,"fieldName"));
            }
        }
        // Counted before paging, so it is the number of all matches, not only the rows on this
        // page.
        totalRow = keys.size();
        // keep only the requested page of keys
        int[] rowLimit = StLookupLib.getStartEndRow(param, keys.size());
        // The start and end rows are 1-based and inclusive, so start 11 and end 20 copy keys at
        // list indexes 10 to 19.
        for (int i = rowLimit[0] - 1; i < rowLimit[1]; i++) {
            int rec = sqlTable.addRow();
            // Ids are positions in the filtered list, from 1 upward, not database ids.
            sqlTable.setLong(rec, "id", i + 1);
            sqlTable.setLong(rec, "st_id", i + 1);
            sqlTable.setString(rec, "code", keys.get(i));
            sqlTable.setString(rec, "st_code", keys.get(i));
        }
        result.setResultTable(sqlTable);
        result.setTotalRows(totalRow);
    }
}
