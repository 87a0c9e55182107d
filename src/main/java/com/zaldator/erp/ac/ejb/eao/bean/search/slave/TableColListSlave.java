package com.zaldator.erp.ac.ejb.eao.bean.search.slave;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.ejb.eao.bean.search.SearchSqlInfo;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;

import java.util.Arrays;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Serves the tableColList lookup from the columns its caller hands in (param "lookupCols", each with
 * code and desc) in place of searched rows: those not yet chosen (param "selectedCols", codes joined
 * with ","), narrowed by the quick search text on code or description. A column's id is its place in
 * lookupCols.
 */
@Stateless(name = "ce01_ac/TableColListSlave")
@Local(SearchSlave.class)
public class TableColListSlave extends SearchSlaveAdapter {

	@Override
	public void afterSqlGen(SearchSqlInfo sqls, StParameter param) {
		// nothing is read from the database
		sqls.setSearchSql("");
		sqls.setCountSql("");
	}

	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {
		SqlTable table = StLookupLib.createEmptyLookupTable();
		JSONArray cols = JSON.parseArray(JSON.toJSONString(param.getParams().get("lookupCols")));
		List<String> selected = Arrays.asList(ConvertLib.toString(param.getParams().get("selectedCols")).split(","));
		String quickSearch = ConvertLib.toString(param.getQuickSearchStr()).toUpperCase();
		for (int i = 0; cols != null && i < cols.size(); i++) {
			JSONObject col = cols.getJSONObject(i);
			String code = col.getString("code");
			String desc = ConvertLib.toString(col.getString("desc"));
			if (selected.contains(code) || !(code.toUpperCase().contains(quickSearch) || desc.toUpperCase().contains(quickSearch))) {
				continue;
			}
			int rec = table.addRow();
			table.setValue(rec, "id", (long) i + 1);
			table.setValue(rec, "st_id", (long) i + 1);
			table.setValue(rec, "code", code);
			table.setValue(rec, "st_code", code);
			table.setValue(rec, "desc", desc);
			table.setValue(rec, "st_desc", desc);
		}
		result.setResultTable(table);
		result.setTotalRows(table.size());
	}
}
