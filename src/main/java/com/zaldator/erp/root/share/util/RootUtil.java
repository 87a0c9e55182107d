/*
 * Static helpers shared by the root module. They cover implementation lookup through one shared
 * RootInterface, JSON conversion, condition and sort builders, and QR code settings read from the
 * cache first and the EJB second. They also parse colour strings, probe URLs and build mass-mail
 * keys. Column-list helpers expand multi-language columns into one entry per language and encode
 * selected columns as table and column joined by three underscores.
 */
package com.zaldator.erp.root.share.util;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.email.DelaySendMailLocal;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.root.share.interfaces.local.QrCodeLocal;
import com.zaldator.erp.root.share.lib.RootEJBLib;
import com.zaldator.logging.CawLog;

import java.awt.Color;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RootUtil {
	
	/**
	 * Created on first use by getAllImplClassInstance; its per-name instance cache lasts as long
	 * as this field holds it.
	 */
	public static RootInterface interfaces;

	public static <T> List<T> getAllImplClassInstance(String className, Class<T> clazz) {
		// This overload caches the result, so later calls for the same name get the same list of
		// instances.
		return getAllImplClassInstance(className, clazz, true);
	}
	
	public static <T> List<T> getAllImplClassInstance(String className, Class<T> clazz, boolean cache) {
		if (interfaces == null) {
			interfaces = new RootInterface();
		}
		return interfaces.getAllImplClassInstance(className, clazz, cache);
	}
	
	public static <T> T jsonToObject(String jsonStr, Class<T> clazz) {
		try {
			return JSON.parseObject(jsonStr, clazz);
		} catch (Exception e) {
			// Parse failures are logged at info level with the message only and give null.
			CawLog.info(e.getMessage());
			return null;
		}
	}
	
	public static <T> String objectToJson(T object) {
		return JSON.toJSONString(object);
	}
	
	public static FormatCond simpleCond(String condStr) {
		FormatCond cond = new FormatCond();
		cond.setCondString(condStr);
		return cond;
	}
	
	public static FormatCond simpleCond(String leftField, String operator, String rightField) {
		FormatCond cond = new FormatCond();
		cond.setLeftField(leftField);
		cond.setOperator(operator);
		cond.setRightField(rightField);
		return cond;
	}

	public static String DyncTableIndicator = "dyncTableIndicator";
	
	/**
	 * Sorts myTable in place, ascending on the one named field.
	 */
	public static void changeOrder(SqlTable myTable, String fieldName) {
		List<SortField> sortFiels = new ArrayList<>();
		SortField sortField = new SortField();
		sortField.setFieldName(fieldName);
		sortField.setAscending(true);
		
		sortFiels.add(sortField);
		SqlTableLib.sort(sortFiels, myTable);
	}
	
	public static SqlTable getQrCodeMainData(String moduleName) {
		// On a cache hit the main data comes from the cached entity. On a miss the EJB is asked,
		// and the result is not put into the cache here. Any exception is logged and gives null.
		Object entity = CawCache.getObject("root_qrCode", moduleName);
		if(entity != null) {
			return ((SqlEntity)entity).getMainData();
		}
		try {
			QrCodeLocal qrCodeEJB = JNDILocator.getInstance().lookupEJB("ce01_root/QrCodeEJB", QrCodeLocal.class);
			return qrCodeEJB.getQrCode(moduleName).getMainData();
		}catch(Exception e) {
			CawLog.logException(e);
		}

		return null;
	}
	
	public static SqlTable getQrCodeRuleData(String moduleName) {
		Object entity = CawCache.getObject("root_qrCode", moduleName);
		if(entity != null) {
			// Same lookup as getQrCodeMainData, but returns the qrcoderule child table.
			return ((SqlEntity)entity).getData("qrcoderule");
		}
		try {
			QrCodeLocal qrCodeEJB = JNDILocator.getInstance().lookupEJB("ce01_root/QrCodeEJB", QrCodeLocal.class);
			return qrCodeEJB.getQrCode(moduleName).getData("qrcoderule");
		}catch(Exception e) {
			CawLog.logException(e);
		}

		return null;
	}
	
	public static SqlTable getQrCodeSearchData(String moduleName, Long id) {
		try {
			// Goes to the EJB on every call and never reads the cache.
			QrCodeLocal qrCodeEJB = JNDILocator.getInstance().lookupEJB("ce01_root/QrCodeEJB", QrCodeLocal.class);
			return qrCodeEJB.searchDataById(moduleName, id);
		}catch(Exception e) {
			CawLog.logException(e);
		}

		return null;	
	}
	
	public static QrCodeLocal getQrCodeEJB() {
		try {
            return JNDILocator.getInstance().lookupEJB("ce01_root/QrCodeEJB", QrCodeLocal.class);
        } catch (Exception e) {
            CawLog.logException(e);
            return null;
        }
	}

	public static Color getCawInputColor(String colorStr) {
		try {
			if(colorStr.startsWith("#")) { //RGB hex
				// For example, "#FF8000" parses to 0xFF8000, which gives red 255, green 128 and
				// blue 0; this constructor always makes an opaque colour.
				int intTmp = Integer.parseInt(colorStr.substring(1), 16);
				return new Color(intTmp);
			}
			else if(colorStr.startsWith("rgba")) {
				// Strips "rgba(" and the closing ")": "rgba(255,0,0,0.5)" becomes "255,0,0,0.5",
				// giving red 1.0, green 0, blue 0 and alpha 0.5. A string starting "rgb(" falls
				// through to the name branch and becomes black.
				colorStr = colorStr.substring(5, colorStr.length()-1);
				String[] rgbas = colorStr.split(",");
				float r = Float.parseFloat(rgbas[0])/255f;
				float g = Float.parseFloat(rgbas[1])/255f;
				float b = Float.parseFloat(rgbas[2])/255f;
				float a = Float.parseFloat(rgbas[3]);
				return new Color(r, g, b, a);
			}
			else {
				// Names match in any case, and any unknown name returns black.
				colorStr = colorStr.toLowerCase();
				switch (colorStr) {
				case "white":
					return Color.white;
				case "lightgray":
					return Color.lightGray;
				case "gray":
					return Color.gray;
				case "darkgray":
					return Color.darkGray;
				case "red":
					return Color.red;
				case "pink":
					return Color.pink;
				case "orange":
					return Color.orange;
				case "yellow":
					return Color.yellow;
				case "green":
					return Color.green;
				case "magenta":
					return Color.magenta;
				case "cyan":
					return Color.cyan;
				case "blue":
					return Color.blue;
				case "black":
				default:
					return Color.black;
				}
			}

		}catch(Exception e) {
			CawLog.logException(e);
		}
		
		// Reached only when parsing throws, for example on a null string, bad hex or too few rgba
		// parts.
		return Color.black;
	}

	public static boolean chkUrlValid(String urlStr) {
		if(urlStr == null || urlStr.isEmpty())
			return false;

		// Makes up to three attempts, each with 500 ms connect and read timeouts. Any status other
		// than 200, or any exception, moves on to the next attempt, and the first 200 returns
		// true.
		for(int count = 3; count > 0; count--) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(urlStr);

				conn = (HttpURLConnection) url.openConnection();
				conn.setUseCaches(false);
				conn.setConnectTimeout(500);
				conn.setReadTimeout(500);

				if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					continue;

				return true;

			}catch(Exception e) {
			}finally {
				// Each attempt closes its own connection whether it succeeded or not.
				if(conn != null)
					conn.disconnect();
			}
		}
		return false;
	}

	public static String getDrateCode(String curCode, String domCurCode) {
		// For example, "USD" and "HKD" give "USD(HKD)".
		return curCode + "(" + domCurCode + ")";
	}

	public static String getMassMailGroupKey(long massmailId) {
		// terminateMassMail builds its key with this method, so the key format must match wherever
		// the unsent count is stored; for id 42 the key is "MassMailGroupKey42".
		return "MassMailGroupKey" + massmailId;
	}

	public static void terminateMassMail(long massmailId) {
		DelaySendMailLocal ejb = RootEJBLib.getDelaySendMailEJB();
		// Does nothing when the delayed mail EJB cannot be obtained.
		if(ejb != null) {
			ejb.popUnsentCount(getMassMailGroupKey(massmailId));
		}
	}

	public static SqlTable getColumnList(boolean incI18nField, List<String> tableList, List<String> skipColList,
			Map<String, List<String>> skipTableMap, List<String> selList) {
		// Builds one row per selectable column of the listed tables. The checked column is added
		// only when selList is given, and it is set only on selected rows, so other rows leave it
		// unset. tableList, skipColList and skipTableMap must be non-null.
		SqlTable retTable = new SqlTable();
		
		retTable.addField(new SqlTableField("id", Long.class));
		retTable.addField(new SqlTableField("tableName", String.class));
		retTable.addField(new SqlTableField("tableMessCode", String.class));
		retTable.addField(new SqlTableField("columnName", String.class));
		retTable.addField(new SqlTableField("messCode", String.class));
		if(selList != null)
			retTable.addField(new SqlTableField("checked", Boolean.class));

		MessInfo info = MessLib.getMessInfo();

		for (String tableName : tableList) {          
			DdTable ddTable = CawGlobal.getDDTable(tableName);
			// Tables missing from the data dictionary are skipped without notice.
			if (ddTable == null) {
				continue;
			}

			List<String> skipList = ListLib.newList();
			if (skipTableMap.containsKey(tableName)) {
				skipList = skipTableMap.get(tableName);
			}

			for (Map.Entry<String, DdColumn> entry : ddTable.getColumn().entrySet()) {
				String columnName = entry.getKey();
				DdColumn col = entry.getValue();

				// A column expands per language only when it is flagged as i18n and MessLib allows
				// i18n for this table. For example, "name" with language key "en" gives the row
				// "name_en" with label "#<mess>#_<desc>", and its selection is checked against
				// "table___name_en".
				if (col.isI18nField() && MessLib.isUseI18n(tableName, col)) {
					for (MyMessLang lang : info.getI18nLangList()) {
						// Expired and non-i18n languages get no row.
						if(lang.isExpired())
							continue;
						if (!lang.isI18nLang())
							continue;
						if (!skipList.contains(columnName + "_" + lang.getKey()) && !skipColList.contains(columnName + "_" + lang.getKey())) {
							int i = retTable.addRow();
							// The id is the row index, so ids run 0, 1, 2 and onward across every
							// table in the result.
							retTable.setValue(i, "id", i);
							retTable.setValue(i, "tableName", tableName);
							retTable.setValue(i, "tableMessCode", ddTable.getMess());
							retTable.setValue(i, "columnName", columnName + "_" + lang.getKey());
							retTable.setValue(i, "messCode", "#" + col.getMess() + "#_" + lang.getDesc());
							if(selList != null && selList.contains(getSelColName(tableName, columnName) + "_" + lang.getKey()))
								retTable.setValue(i, "checked", true);
						}
					}
				} else { // normal
					if (!skipList.contains(columnName) && !skipColList.contains(columnName)) {
						int i = retTable.addRow();
						retTable.setValue(i, "id", i);
						retTable.setValue(i, "tableName", tableName);
						retTable.setValue(i, "tableMessCode", ddTable.getMess());
						retTable.setValue(i, "columnName", columnName);
						retTable.setValue(i, "messCode", col.getMess());
						if(selList != null && selList.contains(getSelColName(tableName, columnName)))
							retTable.setValue(i, "checked", true);
					}
				}
			}
		}

		return retTable;
	}

	public static String getSelColName(String tableName, String colName) {
		// getSelTableCol splits this back into table and column.
		return tableName + "___" + colName;
	}
	
	public static String getSelColName(DdColumn ddColumn) {
		// The table name comes from the column's myTableName parameter, not from a DdTable.
		return getSelColName(ConvertLib.toString(ddColumn.getParam("myTableName")), ddColumn.getName());
	}

	public static String[] getSelTableCol(String columnName) {
		return columnName.split("___");
	}

	public static List<String> getAddModuleFieldTables(String moduleName) {
		List<String> tableList = ListLib.newList();

		// A module without search info gets an empty list. Otherwise, components of table type and
		// tables ending in _black, _white or _attach are left out.
		if (CawGlobal.getSearchInfo(moduleName)== null)
			return tableList;

		Module module = CawGlobal.getModule(moduleName);
		if (module != null) {
			for (String tableName : module.getTable().keySet()) {
				MdTable mdt = module.getTable().get(tableName);
				if (MdTable.cpnType_table.equals(mdt.getCpnType())) continue;
				if (tableName.endsWith("_black")) continue;
				if (tableName.endsWith("_white")) continue;
				if (tableName.endsWith("_attach")) continue;
				tableList.add(tableName);
			}
		}

		return tableList;
	}

	public static DdColumn getDdColumn(DdTable dTable, String fieldName) {
		DdColumn ddColumn = null;

		if(dTable == null)
			return ddColumn;
		
		// A name such as "name_en" looks up base column "name" with language key "en". An unknown
		// language gives null, and an unknown base gives null. The column is copied, so renaming
		// it and changing its label leave the dictionary entry unchanged.
		String[] fields = fieldName.split("_");
		String field = fields[0];
		if(dTable.getColumn().containsKey(field)) {
			ddColumn = ClassLib.copyObject(dTable.getColumn().get(field));
			if(fields.length > 1) {
				MessInfo info = MessLib.getMessInfo();
				String langKey = fields[1];
				if(!info.getLangs().containsKey(langKey))
					return null;
				MyMessLang lang = info.getLangs().get(langKey);
				ddColumn.setName(fieldName);
				ddColumn.setMess("#" + ddColumn.getMess() + "#_" + lang.getDesc());
			}
		}

		return ddColumn;
	}

	public static String getColumnMess(String tableName, String columnName) {
		// Columns of tables whose name contains "main", and columns with frozenConfDate set, get
		// their plain label. Other columns get their label followed by the table label from its
		// first "(" onward. For example, column "Qty" with table label "Lot (Batch)" gives "Qty
		// (Batch)". When the table label has no "(", or it is at position 0, the whole table label
		// is appended.
		DdTable table = (DdTable) CawCache.getObject("ddCache", tableName);
		DdColumn column = table.getColumn().get(columnName);

		if (column != null && tableName.indexOf("main") >= 0) {
			return CawGlobal.getMess(column.getMess());
		}

		if(column != null && ConvertLib.toBoolean(column.getParam("frozenConfDate"))) {
			return CawGlobal.getMess(column.getMess());
		}

		String tableMess = CawGlobal.getMess(table.getMess());

		int index = tableMess.indexOf("(");

		// An unknown column gets a label only for lotnoExpDate and lotnoDateAttr names, and any
		// other unknown column gives an empty string.
		if(column == null) {
			if(columnName.equals("lotnoExpDate")) {
				return CawGlobal.getMess("ce01_trdg.expDate") + " " + tableMess.substring(index > 0 ? index : 0);
			} else if(columnName.startsWith("lotnoDateAttr")) {
				return CawGlobal.getMess("ce01_trdg." + columnName + "Label") + " " + tableMess.substring(index > 0 ? index : 0);
			} else {
				return "";
			}
		}

		return CawGlobal.getMess(column.getMess()) + " " + tableMess.substring(index > 0 ? index : 0);
	}
}
