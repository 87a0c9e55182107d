/*
 * Hook that throws away the rows the search found and sets as the result a code/desc table built
 * from the cached extended AI field configuration. The table holds one row per distinct non-empty
 * type. The SQL hooks only call the adapter.
 */
package com.zaldator.erp.ac.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.ejb.eao.bean.search.SearchSqlInfo;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.extaicodeconfig.AIField;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_ac/ExtAICodeLookupSlave")
@Local(SearchSlave.class)
public class ExtAICodeLookupSlave extends SearchSlaveAdapter {

	@Override
	public void beforeDatalookup(StParameter param) {
		super.beforeDatalookup(param);
	}

	@Override
	public void afterSqlGen(SearchSqlInfo sqls, StParameter param) {
		super.afterSqlGen(sqls, param);
	}

	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {
		// The table is built from scratch, so the database rows are lost when it is set on the
		// result.
		SqlTable table = new SqlTable();
		table.addField(new SqlTableField("code", String.class));
		table.addField(new SqlTableField("desc", String.class));

		if (CawCache.isCacheExist("erp_extAICodeConfig")) {

			List<String> fields = CawCache.getCache("erp_extAICodeConfig")
					.getKeys();
			if (fields != null && fields.size() > 0) {
				
				for (String key : fields) {
					AIField field = (AIField) CawCache.getObject(
							"erp_extAICodeConfig", key);
					String type = field.getType();
					if(!(StringLib.isEmpty(type))) {
						// A result of 0 or less means the type is not yet in the table. If two
						// fields share a type, the first field's message is kept.
						if(seekSingleRow(table, "code", type) <= 0) {
							int rec = table.addRow();
							table.setString(rec, "code", type);
							table.setString(rec, "desc", CawGlobal.getMess(field.getMess()));
						}
					}
				}
			}
		}

		result.setResultTable(table);
		super.afterDatalookup(result, param);
	}

	/**
	 * Returns 0 when the table is null or empty, or the column is missing or not String. Otherwise
	 * it builds a new index over the column on each call and returns what seek finds for the key.
	 */
	public static int seekSingleRow(SqlTable table, String fieldName, String footerKey) {
		if (table != null && table.size() > 0 && table.isFieldExist(fieldName)
				&& table.getField(fieldName).getFieldClassName().equals("String")) {

			TableStaticIndexAdapter TableIndex = new TableStaticIndexAdapter(table) {
				public String getIndexKey() {
					return src.getValueStr(srcRow, fieldName);
				}
			};

			TableIndex.action();

			int row = TableIndex.seek("" + footerKey);

			return row;
		} else {
			return 0;
		}

	}

}
