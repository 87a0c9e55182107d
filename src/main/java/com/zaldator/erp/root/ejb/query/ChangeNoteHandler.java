/*
 * Turns each change-note row into display text before it is returned. It resolves the changed
 * record's code through the main table of the menu's module, with a cache in front of the database
 * query. It also replaces the diff mode, menu code and column name with translated messages. It
 * unwraps quoted old and new values and, when JSON descriptions are present, takes the code and
 * description from them. init creates the "root_recordCode" cache that pass reads and fills, and
 * each step edits row 1 of rowData in place.
 */
package com.zaldator.erp.root.ejb.query;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

import java.util.Map;

public class ChangeNoteHandler extends QueryRowHandler {

	@Override
	protected boolean pass(SqlTable rowData) {
		// This block must run before menuCode is overwritten with its translated label further
		// down, because it needs the raw menu code to find the module.
		if (rowData.isFieldExist("recordId") && rowData.isFieldExist("menuCode")) {
			String menuCode = rowData.getString(1, "menuCode");
			long recordId = rowData.getLong(1, "recordId");
			MenuItemConfig menuObject = CawGlobal.getNavMenu(menuCode);
			if (menuObject != null) {
				Module moduleObject = CawGlobal.getModule(menuObject.getModule());
				if (moduleObject != null) {
					if (rowData.isFieldExist("recordModule")) {
						rowData.setString(1, "recordModule", menuObject.getModule());
					}
					String tableName = moduleObject.getMainTable();
					// The cache key joins table and id; for example, table "so_order" and id 12
					// give "so_order^v^12".
					Object recordCodeCache = CawCache.getObject("root_recordCode", tableName + "^v^" + recordId);
					if (recordCodeCache != null) {
						rowData.setString(1, "recordCode", recordCodeCache.toString());
					} else {
						String sql = "select * from " + tableName + " where id = " + recordId;
						MacQuery query = new MacQuery(sql);
						query.setPrintSql(false);
						SqlTable table = CawDs.getResult(query);
						// A found code is copied into the row and cached. When the table has no
						// "code" column, an empty string is cached so later rows for the same
						// record skip the query and get an empty recordCode. When the column
						// exists but no row is found, nothing is cached and the query runs again
						// next time.
						if (table != null && table.size() > 0 && table.isFieldExist("code")) {
							rowData.setString(1, "recordCode", table.getString(1, "code"));
							CawCache.putObject("root_recordCode", tableName + "^v^" + recordId,
									table.getString(1, "code"));
						} else if (table != null && !table.isFieldExist("code")) {
							CawCache.putObject("root_recordCode", tableName + "^v^" + recordId, "");
						}
					}
				}
			}

		}
		if (rowData.isFieldExist("diffMode")) {
			String diffMode = rowData.getString(1, "diffMode");
			if (diffMode != null && !diffMode.equals("")) {
				// The message key is the fixed prefix plus the raw mode, so mode "A" looks up
				// "ce01_root.chgNoteA"; a null or empty mode is left as is.
				String mess = CawGlobal.getMess("ce01_root.chgNote" + diffMode);
				rowData.setString(1, "diffMode", mess);
			}
		}
		if (rowData.isFieldExist("menuCode")) {
			String menuCode = rowData.getString(1, "menuCode");
			if (menuCode != null && !menuCode.equals("")) {
				MenuItemConfig menuObject = CawGlobal.getNavMenu(menuCode);
				if (menuObject != null) {
					String mess = menuObject.getMessCode();
					// Unknown menus keep the raw code instead of a translated label.
					rowData.setString(1, "menuCode", CawGlobal.getMess(mess));
				}
			}
		}
		if (rowData.isFieldExist("tableName")) {
			String tableName = rowData.getString(1, "tableName");
			if (rowData.isFieldExist("columnName")) {
				String columnName = rowData.getString(1, "columnName");
				if (columnName != null && !columnName.equals("")) {
					DdTable ddTable = CawGlobal.getDDTable(tableName);
					if (ddTable != null) {
						Map<String, DdColumn> columns = ddTable.getColumn();
						// A column known to the data dictionary takes its translated label.
						if (columns.containsKey(columnName) && columns.get(columnName) != null) {
							rowData.setString(1, "columnName", CawGlobal.getMess(columns.get(columnName).getMess()));
						} else if (columnName.contains("_") && !columnName.equals("c_d")) {
							String[] columnPart = columnName.split("_");
							MessInfo info = MessLib.getMessInfo();
							Map<String, MyMessLang> langList = info.getLangs();
							MyMessLang lang = columnPart.length > 1 ? langList.get(columnPart[1]) : null;
							if (lang != null && columns.containsKey(columnPart[0]) && columns.get(columnPart[0]) != null) {
								rowData.setString(1, "columnName", CawGlobal.getMess(
										columns.get(columnPart[0]).getMess()) + " (" + lang.getDesc() + ")");
							}
						}
					}
				}
			}
		}
		if (rowData.isFieldExist("newValueDesc") && rowData.isFieldExist("valueDesc")
				&& rowData.isFieldExist("newValue") && rowData.isFieldExist("value")) {
			String newValue = rowData.getString(1, "newValue");
			String value = rowData.getString(1, "value");
			String newValueDesc = rowData.getString(1, "newValueDesc");
			String valueDesc = rowData.getString(1, "valueDesc");
			// Stored values wrapped in double quotes lose one quote at each end, so "\"ABC\""
			// becomes ABC; both values must be non-null for either to be stripped.
			if (newValue != null && value != null) {
				rowData.setString(1, "value", (value.startsWith("\"") && value.endsWith("\""))
						? value.substring(1, value.length() - 1) : value);
				rowData.setString(1, "newValue", (newValue.startsWith("\"") && newValue.endsWith("\""))
						? newValue.substring(1, newValue.length() - 1) : newValue);
			}
			// A JSON description overrides the plain value: its "code" replaces value and its
			// "desc" replaces valueDesc, each unwrapped from quotes in the same way.
			if (valueDesc != null && !valueDesc.isEmpty() && !valueDesc.equals("")) {
				JSONObject valueDescObject = JSONObject.parseObject(valueDesc);
				rowData.setString(1, "value", (valueDescObject.getString("code").startsWith("\"")
						&& valueDescObject.getString("code").endsWith("\""))
								? valueDescObject.getString("code").substring(1,
										valueDescObject.getString("code").length() - 1)
								: valueDescObject.getString("code"));
				rowData.setString(1, "valueDesc", (valueDescObject.getString("desc").startsWith("\"")
						&& valueDescObject.getString("desc").endsWith("\""))
								? valueDescObject.getString("desc").substring(1,
										valueDescObject.getString("desc").length() - 1)
								: valueDescObject.getString("desc"));
			}
			// The new side gets the same treatment, writing newValue and newValueDesc from the
			// JSON "code" and "desc".
			if (newValueDesc != null && !newValueDesc.isEmpty() && !newValueDesc.equals("")) {
				JSONObject newValueDescObject = JSONObject.parseObject(newValueDesc);
				rowData.setString(1, "newValue", (newValueDescObject.getString("code").startsWith("\"")
						&& newValueDescObject.getString("code").endsWith("\""))
								? newValueDescObject.getString("code").substring(1,
										newValueDescObject.getString("code").length() - 1)
								: newValueDescObject.getString("code"));
				rowData.setString(1, "newValueDesc", (newValueDescObject.getString("desc").startsWith("\"")
						&& newValueDescObject.getString("desc").endsWith("\""))
								? newValueDescObject.getString("desc").substring(1,
										newValueDescObject.getString("desc").length() - 1)
								: newValueDescObject.getString("desc"));
			}
		}
		// The row is always kept, so this handler never filters rows out.
		return true;
	}

	@Override
	protected void init() {
		try {
			// The cache is created only when absent; any exception is logged and not rethrown, so
			// init itself never fails.
			if (!CawCache.isCacheExist("root_recordCode")) {
				CawCache.addSelfPopulatingCache("root_recordCode", 1000L, 0L, false, new CawCacheEntryFactory());
			}
		} catch (Exception e) {
			CawLog.logException(e);
		}
	}
}
