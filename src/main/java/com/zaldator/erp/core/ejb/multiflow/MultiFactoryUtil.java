/*
 * Carries lookup ids and field values from a source BE's records into a target BE's records, and
 * helps re-save and compare the resulting entities. An id is mapped by querying the
 * coremoltiflowref header table and coremoltiflowreft detail table, or by matching records that
 * share a code, with fallback rules drawn from module parameters. Target fields are filled from a
 * fixed value, from a remark lookup turned into JSON, or from a formula run on each source row.
 * Remark text is appended to plain and per-language columns. The class keeps no state of its own;
 * every method reads metadata from CawGlobal at call time and reaches data through CawDs or the
 * search EJB.
 */
package com.zaldator.erp.core.ejb.multiflow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.ejb.udffn.FormulaLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiFactoryUtil {

	/**
	 * Finds the reference module from the source column's lookup pattern and maps the value only
	 * when one is found. A value that converts to 0, or a column with no reference module, comes
	 * back unchanged.
	 */
	public static Object getMultiFlowRefValue(long srcBeId, long tarBeId, Object value, String srcTableName, String srcFieldName) {
		if (ConvertLib.toLong(value) == 0) {
			return value;
		}

		String refModuleName = getMultiFlowRefModule(srcTableName, srcFieldName);
		if (!StringLib.isEmpty(refModuleName)) {
			value = getMultiFlowRefValue(srcBeId, tarBeId, value, refModuleName);
		}

		return value;
	}

	/**
	 * Passes refId 0, which does not narrow the query to one mapping header, and useSrcValue true,
	 * so a value with no mapping falls back to itself.
	 */
	public static Object getMultiFlowRefValue(long srcBeId, long tarBeId, Object value, String refModuleName) {
		return getMultiFlowRefValue(srcBeId, tarBeId, value, 0, refModuleName, true);
	}

	public static Object getMultiFlowRefValue(long srcBeId, long tarBeId, Object srcValue, long refId, String refModuleName, boolean useSrcValue) {
		if (ConvertLib.toLong(srcValue) == 0) {
			return srcValue;
		}

		// This is the default result when no rule below replaces it: the source value, or 0L when
		// useSrcValue is false.
		Object value = 0L;
		if (useSrcValue) {
			value = srcValue;
		}

		final Module refModule = CawGlobal.getModule(refModuleName);
		// Mapping is tried only when the module exists and isUseBe() is false; any other module
		// returns the default from above.
		if (refModule != null && !refModule.isUseBe()) {
			if (refModule.getParam().containsKey("skipMultiFlowRef") &&
					ConvertLib.toBoolean(refModule.getParam().get("skipMultiFlowRef"))) {
				return value;
			}
			// The query joins four branches with union all. Each branch keeps only headers for
			// this module with expired = 0, and only header refId when refId is positive. Only row
			// 1 of the result is used. Example: srcBeId 1, tarBeId 2, value 50: branch one returns
			// tarId from a header 1→2 whose detail has srcId 50.
			StringBuilder sb = new StringBuilder();
			sb.append(" select a.tarId");
			sb.append(" from coremoltiflowreft a, coremoltiflowref b");
			sb.append(" where b.srcBeId = " + srcBeId);
			sb.append(" and b.tarBeId = " + tarBeId);
			sb.append(" and b.refModule = '" + refModule.getName() + "'");
			sb.append(" and b.expired = 0");
			if (refId > 0) {
				sb.append(" and b.id = " + refId);
			}
			sb.append(" and a.hId = b.id");
			sb.append(" and a.srcId = " + ConvertLib.toLong(srcValue));
			sb.append(" union all ");
			// Same-code branch: for a header flagged isSameId, returns the record whose code
			// equals that of source record m1 and which belongs to the target side.
			sb.append(" select m2.id as tarId");
			sb.append(" from coremoltiflowref b");
			sb.append(" , " + refModule.getMainTable() + " m1");
			sb.append(" , " + refModule.getMainTable() + " m2");
			sb.append(" where b.srcBeId = " + srcBeId);
			sb.append(" and b.tarBeId = " + tarBeId);
			sb.append(" and b.refModule = '" + refModule.getName() + "'");
			sb.append(" and b.expired = 0");
			sb.append(" and b.isSameId = 1");
			if (refId > 0) {
				sb.append(" and b.id = " + refId);
			}
			sb.append(" and m1.id = " + ConvertLib.toLong(srcValue));
			sb.append(" and m1.code = m2.code");
			// The account module is scoped by the target BE's chart-of-accounts set from
			// MacUtil.getCoaSetId, not by beId.
			if (!"account".equals(refModule.getName())) {
				sb.append(" and m2.beId =" + tarBeId);
			} else {
				sb.append(" and m2.coaSetId =" + MacUtil.getCoaSetId(tarBeId));
			}
			sb.append(" union all ");
			// Reverse branch: a header stored the other way round (srcBeId 2, tarBeId 1 in the
			// example) whose detail tarId is 50 yields that detail's srcId.
			sb.append(" select a.srcId as tarId");
			sb.append(" from coremoltiflowreft a, coremoltiflowref b");
			sb.append(" where b.tarBeId = " + srcBeId);
			sb.append(" and b.srcBeId = " + tarBeId);
			sb.append(" and b.refModule = '" + refModule.getName() + "'");
			sb.append(" and b.expired = 0");
			if (refId > 0) {
				sb.append(" and b.id = " + refId);
			}
			sb.append(" and a.hId = b.id");
			sb.append(" and a.tarId = " + ConvertLib.toLong(srcValue));
			sb.append(" union all ");
			// Reverse same-code branch: here m2 is the source record and m1 is the record with the
			// same code on the target side.
			sb.append(" select m1.id as tarId");
			sb.append(" from coremoltiflowref b");
			sb.append(" , " + refModule.getMainTable() + " m1");
			sb.append(" , " + refModule.getMainTable() + " m2");
			sb.append(" where b.tarBeId = " + srcBeId);
			sb.append(" and b.srcBeId = " + tarBeId);
			sb.append(" and b.refModule = '" + refModule.getName() + "'");
			sb.append(" and b.expired = 0");
			sb.append(" and b.isSameId = 1");
			if (refId > 0) {
				sb.append(" and b.id = " + refId);
			}
			sb.append(" and m2.id = " + ConvertLib.toLong(srcValue));
			sb.append(" and m1.code = m2.code");
			if (!"account".equals(refModule.getName())) {
				sb.append(" and m1.beId =" + tarBeId);
			} else {
				sb.append(" and m1.coaSetId =" + MacUtil.getCoaSetId(tarBeId));
			}
			SqlTable refTable = CawDs.getResult(sb.toString());
			if (refTable != null && refTable.size() >= 1) {
				// Rows are 1-based, so this takes the first mapped id that is returned.
				value = refTable.getValue(1, "tarId");
			} else if (MacUtil.isBESeparate(refModuleName) && srcBeId != tarBeId) {
				//如果两个BE不同就answer 0
				value = 0;
			} else if (refModule.getParam().containsKey("lookupWithBE") &&
					ConvertLib.toBoolean(refModule.getParam().get("lookupWithBE"))) {
				String depField = "";
				if (refModule.getParam().containsKey("lookupDepBEField")) {
					depField = ConvertLib.toString(refModule.getParam().get("lookupDepBEField"));
				}
				if (StringLib.isEmpty(depField)) {
					value = 0;
				} else {
					SqlTable srcBeFile = MacUtil.getBeGlobalSetting(srcBeId);
					SqlTable tarBeFile = MacUtil.getBeGlobalSetting(tarBeId);
					if (srcBeFile == null || tarBeFile == null) {
						value = 0;
					} else if (!srcBeFile.getValueStr(1, depField).equals(tarBeFile.getValueStr(1, depField))) {
						value = 0;
					}
				}
			}
		}

		return value;
	}

	/**
	 * Returns the access module of the search named by the column's default pattern. It returns ""
	 * when the table or column is unknown, the pattern is not a lookup, its code is beId or
	 * erp_import_id, the search is missing or has no access module, or the search's access field
	 * is hId.
	 */
	public static String getMultiFlowRefModule(String srcTableName, String srcFieldName) {
		DdTable dTable = CawGlobal.getDDTable(srcTableName);
		if (dTable != null && dTable.getColumn().containsKey(srcFieldName)) {
			DdColumn column = dTable.getColumn().get(srcFieldName);
			CawPattern pattern = CawGlobal.getPattern(
					column.getDefPattern());
			if (pattern instanceof LookupPattern) {
				//skip beId field
				if (MacUtil.isIn(pattern.getCode(), new String[]{"beId", "erp_import_id"})) {
					return "";
				}
				//to find search then match module
				String searchName = column.getDefPattern();
				// replace swaps every occurrence, not just the prefix; for example "aiCodeX"
				// becomes "analyX".
				if (searchName.startsWith("aiCode")) {
					searchName = searchName.replace("aiCode", "analy");
				}
				final StSearchInfo stSearch = CawGlobal.getSearchInfo(searchName);
				if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule()) &&
						!stSearch.getAccessField().equals("hId")) {
					return stSearch.getAccessModule();
				}
			}
		}
		return "";
	}

	public static void setMultiFlowFormulaValue(SqlTable tarTable, String tarFieldName,
			String defValue, String defFormula,
			SqlTable srcMainData, String srcMainTableName,
			SqlTable srcTable, String srcTableName) {
		// Takes the target table name from tarTable, passes an empty remark lookup type so no
		// remark lookup runs, and passes BE 0.
		setMultiFlowFormulaValue(tarTable, tarFieldName,
				defValue, defFormula, srcMainData, srcMainTableName,
				srcTable, srcTableName, tarTable.getName(), "", 0);
	}

	/**
	 * Does nothing if the target field is absent. For each target row, a defValue that converts to
	 * a nonzero long is either written as that long or, when remLookupType is given, expanded into
	 * remark text. Otherwise defFormula is run once per row, and its result is typed by the
	 * field's class.
	 */
	public static void setMultiFlowFormulaValue(SqlTable tarTable, String tarFieldName,
												String defValue, String defFormula,
												SqlTable srcMainData, String srcMainTableName,
												SqlTable srcTable, String srcTableName,
												String tarTableName, String remLookupType, long tarBeId) {
		if (!tarTable.isFieldExist(tarFieldName)) {
			return;
		}
		final String fieldClassName = tarTable.getField(tarFieldName).getFieldClassName();
		JSONArray jsonArray = null;
		// The remark lookup runs once, before the loop, and its JSON is reused for every row.
		if (!remLookupType.isEmpty()) {
			jsonArray = getRemLookupData(tarBeId, remLookupType, defValue);
		}

		for (int rec = 1; rec <= tarTable.size(); ++rec) {
			if (!StringLib.isEmpty(defValue) && ConvertLib.toLong(defValue) != 0) {
				//can handle remark
				if (jsonArray != null) {
					// The dialog name is built as table_field, for example "ordert_rem";
					// loadRemark splits it again at the first underscore.
					loadRemark(tarBeId, tarTable, tarTableName + "_" + tarFieldName, jsonArray, rec);
				} else {
					tarTable.setValue(rec, tarFieldName, ConvertLib.toLong(defValue));
				}
			} else {
				// A fresh data map is built for each row, so target row rec is paired with source
				// row rec.
				final Map<String, Object> formulaData = new HashMap<>();
				//main data
				if (!srcTableName.equals(srcMainTableName)) {
					addFormulaData(formulaData, srcMainData, srcMainTableName);
				}
				//detail data
				addFormulaData(formulaData, SqlTableLib.copyRow(rec, srcTable), srcTableName);

				final FormulaDto dto = new FormulaDto();
				dto.setFormula(defFormula);
				dto.setData(formulaData);
				// The formula's return type follows the field class; any class not listed here,
				// such as String, is evaluated as STRING.
				if (MacUtil.isIn(fieldClassName, new String[]{"Integer", "Long", "Double"})) {
					dto.setType(FormulaReturnType.NUMBER);
				} else if (MacUtil.isIn(fieldClassName, new String[]{"Date"})) {
					dto.setType(FormulaReturnType.DATE);
				} else if (MacUtil.isIn(fieldClassName, new String[]{"Datetime"})) {
					dto.setType(FormulaReturnType.DATETIME);
				} else if (MacUtil.isIn(fieldClassName, new String[]{"Boolean"})) {
					dto.setType(FormulaReturnType.BOOLEAN);
				} else {
					dto.setType(FormulaReturnType.STRING);
				}
				final Object value = FormulaLib.run(dto);
				// The result is converted to the field's type. A Date is parsed from the result's
				// text; Datetime, Boolean and other classes are stored as returned.
				if ("Integer".equals(fieldClassName)) {
					tarTable.setValue(rec, tarFieldName, ConvertLib.toInteger(value));
				} else if ("Long".equals(fieldClassName)) {
					tarTable.setValue(rec, tarFieldName, ConvertLib.toLong(value));
				} else if ("Double".equals(fieldClassName)) {
					tarTable.setValue(rec, tarFieldName, ConvertLib.toDouble(value));
				} else if ("Date".equals(fieldClassName)) { //按所有的日期形式转换
					tarTable.setValue(rec, tarFieldName, DateLib.parseDate(ConvertLib.toString(value)));
				} else {
					tarTable.setValue(rec, tarFieldName, value);
				}
			}
		}
	}

	/**
	 * Adds row 1 of myTable to the map under "table_column" keys, or bare column names when the
	 * table name is empty, and skips system and build-in columns. For a lookup column it also adds
	 * the code and description under "_c" and "_d"; for example, sot/cusId gives sot_cusId,
	 * sot_cusId_c and sot_cusId_d.
	 */
	public static void addFormulaData(Map<String, Object> formulaData, SqlTable myTable, String myTableName) {
		final DdTable ddTable = CawGlobal.getDDTable(myTableName);
		for (DdColumn col : ddTable.getColumn().values()) {
			if (col.isSys() || col.isBuildin()) {
				continue;
			}
			String keyValue = null;
			if (StringLib.isEmpty(myTableName)) {
				keyValue = col.getName();
			} else {
				keyValue = myTableName + "_" + col.getName();
			}
			formulaData.put(keyValue, myTable.getValue(1, col.getName()));
			CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
			// Lookups with code erp_import_id get no code or description keys, and a lookup that
			// finds no entry adds none either.
			if (pattern instanceof LookupPattern && !pattern.getCode().equals("erp_import_id")) {
				final StLookupDto dto = StLookupLib.getDto(pattern.getCode(),
						myTable.getLong(1, col.getName()));
				if (dto != null) {
					formulaData.put(keyValue + "_c", dto.getCode());
					formulaData.put(keyValue + "_d", dto.getDesc());
				}
			}
		}
	}

	/**
	 * Does nothing on a null result. The dialog name is split at its first underscore, so
	 * "sot_rem" gives table sot and column rem. The plain "desc" text is appended first, and then
	 * per-language text is handled.
	 */
	public static void loadRemark(long beId, SqlTable entity, String dialogName, Object result, int rowIndex) {

		if (null == result) return;
		String colName = dialogName.substring(dialogName.indexOf("_") + 1);
		String tableName = dialogName.substring(0, dialogName.indexOf("_"));

		String resultField = "desc";

		//If the lookup data isn't based on the I18n languages, we just handle as same as past
		loadRemark(beId, entity, result, resultField, colName, rowIndex);

		getI18nRemarkValue(beId, entity, tableName, colName, result, resultField, rowIndex);
	}

	/**
	 * Appends text to the cell and keeps the existing text in front. Each array element that has
	 * the field adds its value plus "<br>", while a single object adds its value with no
	 * separator. Example: cell "A" with [{desc:x},{desc:y}] becomes "Ax<br>y<br>". An empty result
	 * leaves the cell untouched.
	 */
	public static void loadRemark(long beId, SqlTable entity, Object result, String resultField, String colName, int rowIndex) {

		StringBuffer sb = new StringBuffer();
		if (result instanceof JSONArray) {
			JSONArray remArray = (JSONArray) result;
			for (int j = 0; j < remArray.size(); j++) {
				if (remArray.getJSONObject(j).containsKey(resultField)) {
					sb.append(remArray.getJSONObject(j).get(resultField)).append("<br>");
				}
			}
		} else {
			JSONObject remObj = (JSONObject) result;
			if (remObj.containsKey(resultField)) {
				sb.append(remObj.get(resultField));
			}
		}
		if (!sb.toString().isEmpty()) {
			entity.setValue(rowIndex, colName, entity.getString(rowIndex, colName) + sb.toString());
		}
	}

	/**
	 * Works on an array view of the result. It picks the "__lang" field when the source rows carry
	 * one, fills the plain column from it when needed, and fills language-suffixed columns when
	 * the target column uses i18n.
	 */
	public static void getI18nRemarkValue(long beId, SqlTable entity, String tableName, String colName,
										  Object result, String resultField, int rowIndex) {
		// 如果I18n为真且字段使用了i18n的话，那么在栏位上就要显示对应的行
		DdTable ddTable = CawGlobal.getDDTable(tableName);
		DdColumn ddCol = ddTable.getColumn().get(colName);
		MessInfo info = MessLib.getMessInfo();

		boolean useI18n = MessLib.isUseI18n(tableName, colName);
		boolean sourceIsI18nEnabled = false;
		String targetField = resultField;
		JSONArray remArray = new JSONArray();
		// A single object is parsed again from its text and wrapped, so the later merge changes
		// that copy rather than the caller's object.
		if (!(result instanceof JSONArray)) {
			JSONObject remObj = JSONObject.parseObject(result.toString());
			remArray.add(remObj);
		} else {
			remArray = (JSONArray) result;
		}
		//Search this search has languages field "resultField__lang"
		if (remArray.size() > 0 && remArray.getJSONObject(0).containsKey(resultField + "__lang")) {
			sourceIsI18nEnabled = true;
			targetField = resultField + "__lang";
		}

		// The plain column took the rows' plain text in loadRemark; the "__lang" text goes there
		// only where they lack it.
		if (sourceIsI18nEnabled && !useI18n && !remArray.getJSONObject(0).containsKey(resultField)) {
			loadRemark(beId, entity, result, targetField, ddCol.getName(), rowIndex);
		}

		// Language columns are written only when MessLib enables i18n for this table column and
		// the dictionary column is also flagged as an i18n field.
		if (useI18n && ddCol.isI18nField()) {
			if (sourceIsI18nEnabled) {
				if (remArray.size() > 0) {
					// Builds a quoted id list for the "in" condition; ids 5 and 7 give "'5','7'".
					// When MessLib returns no info, the list stays empty.
					String idValues = "";
					for (int i = 0; i < remArray.size(); i++) {
						JSONObject remObj = (JSONObject) remArray.get(i);
						String id = remObj.getString("id");
						if (info != null) {
							idValues += StringLib.isEmpty(idValues) ? "'" + id + "'" : ",'" + id + "'";
						}
					}

					List<FormatCond> remAppendConds = new ArrayList<>();
					remAppendConds.add(MacUtil.simpleCond("id", "in", idValues));

					List<String> remExtFields = new ArrayList<>();
					remExtFields.add("i18nField");
					// The search name depends on the column; any column not listed uses "rem".
					String stSearch = colName.equals("shipMark") ? "shipMark" :
							colName.equals("tradeTerm") ? "tTerm" :
									colName.equals("payTerm") ? "pTerm" :
											colName.equals("packing") ? "packing" :
													colName.equals("lTime") ? "lTime" :
															colName.equals("statement") ? "statement" : "rem";

					MacSearchLocal search = MacEJBLib.getMacSearchEJB();
					SqlTable remLookupResult = search.searchData(beId, stSearch, remExtFields, remAppendConds);

					// Copies every key of a row's i18nField JSON into the remark object with the
					// same id, overwriting keys already there. Rows with an empty i18nField add
					// nothing.
					for (int i = 1; i <= remLookupResult.size(); i++) {
						long id = remLookupResult.getLong(i, "id");
						for (int j = 0; j < remArray.size(); j++) {
							JSONObject remObj = (JSONObject) remArray.get(j);
							if (id == remObj.getLong("id")) {
								if (!remLookupResult.getString(i, "i18nField").equals("")) {
									JSONObject i18nObject = JSONObject.parseObject(remLookupResult.getString(i, "i18nField"));
									Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();
									for (Map.Entry<String, Object> i18nSingleItem : entrySet) {
										remObj.put(i18nSingleItem.getKey(), i18nSingleItem.getValue());
									}
								}
							}
						}
					}
					result = remArray;
				}
			}

			// The column for the current language receives the targetField text, which may be the
			// "__lang" value.
			String thisLang = MacUtil.getI18nLang();
			loadRemark(beId, entity, result, targetField, ddCol.getName() + "_" + thisLang, rowIndex);

			if (info != null) {
				if (!info.getI18nLangList().isEmpty()) {
					// Each configured language key maps field resultField_key to column col_key;
					// for example, key en reads desc_en and appends it to rem_en.
					for (MyMessLang lang : info.getI18nLangList()) {
						loadRemark(beId, entity, result, resultField + "_" + lang.getKey(),
								ddCol.getName() + "_" + lang.getKey(), rowIndex);
					}
				}
			}
		}
	}

	/**
	 * Searches by the id converted from values and turns each result row into a JSON object
	 * holding all of its fields. A null or empty result gives an empty array.
	 */
	public static JSONArray getRemLookupData(long beId, String lookupType, String values) {
		final MacSearchLocal local = MacEJBLib.getMacSearchEJB();
		final SqlTable table = local.searchData(beId, lookupType, ConvertLib.toLong(values));
		final JSONArray array = new JSONArray();
		if (table != null && table.size() > 0) {
			final List<String> fieldNames = table.getFieldsName();
			for (Iterator<?> iterator = table.iterator(); iterator.hasNext();) {
				// The table's iterator yields 1-based row indexes as Integer, not row objects.
				int i = (Integer) iterator.next();
				final JSONObject json = new JSONObject();
				for (String fieldName : fieldNames) {
					json.put(fieldName, table.getValue(i, fieldName));
				}
				array.add(json);
			}
		}
		return array;
	}

	/**
	 * Reads iRev of record tranId from the module's main table. It returns 0 when the module is
	 * unknown or no row matches.
	 */
	public static int getCurIrev(String moduleName, long tranId) {
		int iRev = 0;
		final Module chkModule = CawGlobal.getModule(moduleName);
		if (chkModule != null) {
			final SqlTable chkTable = CawDs.getResult("select iRev from " +
					chkModule.getMainTable() + " where id = " + tranId);
			if (chkTable != null && chkTable.size() > 0) {
				iRev = chkTable.getInteger(1, "iRev");
			}
		}
		return iRev;
	}

	/**
	 * Clears primary keys in the footer, lot-number and discount tables named by module
	 * parameters, then in each table listed in multiFlowSyncResetTableList. Tables that are absent
	 * or have no rows are skipped.
	 */
	public static void clearFooterId(SqlEntity tarEntity) {
		final Module tarModule = CawGlobal.getModule(tarEntity.getModuleType());
		//清空子档的id才能存盘
		final SqlTable footerTable = tarEntity.getData(tarModule.getParam().get("mainFooter"));
		if (footerTable != null && footerTable.size() > 0) {
			EntityLib.clearPk(footerTable, tarModule.getParam().get("mainFooter"));
		}
		final SqlTable lotnoTable = tarEntity.getData(tarModule.getParam().get("mainLotno"));
		if (lotnoTable != null && lotnoTable.size() > 0) {
			EntityLib.clearPk(lotnoTable, tarModule.getParam().get("mainLotno"));
		}
		final SqlTable discTable = tarEntity.getData(tarModule.getParam().get("mainDisc"));
		if (discTable != null && discTable.size() > 0) {
			EntityLib.clearPk(discTable, tarModule.getParam().get("mainDisc"));
		}
		//设置单据子档所有表给清空id
		final String tables = ConvertLib.toString(tarModule.getParam().get("multiFlowSyncResetTableList"));
		if (!StringLib.isEmpty(tables)) {
			// The list is split on semicolons; "a;b" clears tables a and b.
			final String[] tableList = tables.split(";");
			for (String tableName : tableList) {
				final SqlTable tableData = tarEntity.getData(tableName);
				if (tableData != null && tableData.size() > 0) {
					EntityLib.clearPk(tableData, tableName);
				}
			}
		}
	}

	/**
	 * Loads revision iRev of record tarId and writes it back with iRev + 1 and cleared sub-table
	 * keys, with insertMir set; for example, iRev 3 is written back with iRev 4. A save that
	 * returns 0 only logs the failing messages; nothing is thrown or returned.
	 */
	public static void restoreOldVersion(SqlEntityEAOLocal entityEao, String tarModule,
										 long tarId, int iRev) {
		//restore by MIR
		SeReadParam readParam = new SeReadParam(tarModule);
		readParam.setEntityId(tarId);
		readParam.setIrev(iRev);
		SqlEntity tarEntity = entityEao.loadEntity(readParam);
		//记录已存盘时,还原到原来的版本.
		if (tarEntity != null) {
			tarEntity.getMainData().setValue(1, "iRev", iRev + 1);
			clearFooterId(tarEntity);
			SeSaveParam saveParam = new SeSaveParam(tarModule);
			saveParam.setSqlEntity(tarEntity);
			saveParam.setEntityId(tarId);
			saveParam.setInsertMir(true);
			long id = entityEao.saveEntity(saveParam);
			if (id == 0) {
				//检查错误讯息
				List<CheckMsg> msgs = saveParam.getMsgs();
				for (CheckMsg msg : msgs) {
					if (msg != null && !msg.isPass()) {
						CawLog.error(msg);
					}
				}
			}
		}
	}

	/**
	 * Returns true at the first sub-table of the new entity whose checked fields differ from the
	 * old entity's table. Tables in skipMultiFlowChangedCheck are ignored, and so are tables found
	 * only in the old entity.
	 */
	public static boolean isEntityChanged(SqlEntity oldEntity, SqlEntity newEntity) {
		boolean isChanged = false;
		Module module = CawGlobal.getModule(newEntity.getModuleType());
		if (module != null) {
			List<String> skipList = ListLib.newList();
			if (module.getParam().containsKey("skipMultiFlowChangedCheck")) {
				String moduleParam = module.getParam().get("skipMultiFlowChangedCheck");
				if (!StringLib.isEmpty(moduleParam)) {
					final String[] tables = moduleParam.split(";");
					for (String tableName : tables) {
						skipList.add(tableName);
					}
				}
			}
			for (String tableName : newEntity.getSubDatas().keySet()) {
				//skip table
				if (skipList.contains(tableName)) {
					continue;
				}
				// The new table is copied before sorting so newEntity keeps its row order; the old
				// table is sorted in place.
				final SqlTable newTable = ClassLib.copyObject(newEntity.getData(tableName));
				final SqlTable oldTable = oldEntity.getData(tableName);
				//要按itemNo排序,再比较内容
				if (newTable != null && newTable.size() > 1 && newTable.isFieldExist("itemNo")) {
					MacSqlTableLib.changeOrder(newTable, "itemNo");
				}
				if (oldTable != null && oldTable.size() > 1 && oldTable.isFieldExist("itemNo")) {
					MacSqlTableLib.changeOrder(oldTable, "itemNo");
				}
				List<String> chkFields = getCheckFieldList(module, tableName);
				// A table with no fields to check is treated as unchanged.
				if (chkFields.size() > 0 && SqlTableLib.isTableDiff(newTable, oldTable, null, chkFields)) {
					isChanged = true;
					break;
				}
			}
		}

		return isChanged;
	}

	/**
	 * Returns an empty list for UDF tables, for the main table's _attach, _black and _white
	 * tables, and for tables with no dictionary entry. Otherwise it lists every dictionary column
	 * except item number, revision, audit and i18n columns and those whose
	 * skipMultiFlowChangedCheck parameter is true.
	 */
	private static List<String> getCheckFieldList(Module module, String tableName) {
		List<String> chkFields = ListLib.newList();
		MdTable mdTable = module.getTable().get(tableName);
		if (mdTable != null && mdTable.isUdf()) {
			return chkFields;
		}
		if (MacUtil.isIn(tableName, new String[]{module.getMainTable() + "_attach",
				module.getMainTable() + "_black", module.getMainTable() + "_white"})) {
			return chkFields;
		}

		DdTable ddTable = CawGlobal.getDDTable(tableName);
		if (ddTable != null) {
			for (DdColumn ddColumn : ddTable.getColumn().values()) {
				if (MacUtil.isIn(ddColumn.getName(), new String[]{"itemNo", "i18nField", "rev", "iRev", "lastModifyDate", "lastModifyUid"})) {
					continue;
				}
				if (ConvertLib.toBoolean(ddColumn.getParam("skipMultiFlowChangedCheck"))) {
					continue;
				}
				chkFields.add(ddColumn.getName());
			}
		}
		return chkFields;
	}
}
