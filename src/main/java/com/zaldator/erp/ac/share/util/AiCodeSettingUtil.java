/*
 * Works with numbered AI code columns, named by a prefix (default "AI") plus a code from 1 to
 * numAICode. Each code's setting is cached under "ac_aiCodeSetting" by code. A setting may make
 * its code depend on another code, naming the related column as "table.field" in dependCol. From
 * these settings the class builds SQL that limits a lookup to records matching the value already
 * chosen in the depended-on column. It also finds every code that depends directly or transitively
 * on a given code, so those columns can be cleared. Finally, it adds the depended-on column's code
 * and description to a search format.
 */
package com.zaldator.erp.ac.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCol;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.ErpStaticVar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AiCodeSettingUtil {

	/**
	 * get depend Condition when exits depend AI code
	 * 
	 * @param table      - SqlTable
	 * @param rowIndex   - current row
	 * @param lookupType - lookup type
	 * @return depend condition
	 */

	public static String getAiCodeDependCond(SqlTable table, int rowIndex, String lookupType) {
		return getAiCodeDependCond(table, rowIndex, lookupType, "AI");
	}

	/**
	 * lookupType must be "aiCode" followed by the number, e.g. "aiCode3". Other text, an
	 * unparsable number or one outside 1 to numAICode yields an empty string.
	 */
	public static String getAiCodeDependCond(SqlTable table, int rowIndex, String lookupType, String aiPreFix) {
		StringBuffer sql = new StringBuffer();

		if (lookupType.startsWith("aiCode")) {
			String aiCodeStr = lookupType.substring(6);
			int aiCode = 0;
			try {
				aiCode = Integer.parseInt(aiCodeStr);
			} catch (Exception e) {
				aiCode = 0;
			}

			if (aiCode > 0 && aiCode <= ErpStaticVar.AICode.numAICode) {
				// Only row 1 of the cached setting table is read.
				SqlTable aiCodeSettingTable = (SqlTable) CawCache.getObject("ac_aiCodeSetting",
						(long) aiCode);
				int dependAiCode = aiCodeSettingTable.getInteger(1, "dependAiCode");
				if (dependAiCode > 0) {
					// The chosen id of the depended-on code is read from the same row, e.g.
					// dependAiCode 2 reads column "AI2" with the default prefix.
					long dependId = table.getLong(rowIndex, aiPreFix + dependAiCode);
					String dependLookupType = aiCodeSettingTable.getValueStr(1, "source");
					// A "beId" source is resolved as the "dept" module.
					if (dependLookupType.equals("beId")) {
						dependLookupType = "dept";
					}

					Module module = CawGlobal.getModule(dependLookupType);

					String dependCol = aiCodeSettingTable.getValueStr(1, "dependCol");
					String[] tableField = getAiCodeDepnedTableField(dependCol);

					if (module != null && tableField != null && tableField.length >= 2) {
						String tableName = tableField[0];
						String fieldName = tableField[1];

						// When dependCol names the module's main table, the field is filtered
						// directly, e.g. " a.deptId = 5 ". Otherwise the condition matches records
						// that have a row in the named table, linked by hId, holding that value.
						boolean isMain = tableName.equals(module.getMainTable());

						if (isMain) {
							sql.append(" a." + fieldName + " = " + dependId + " ");
						} else {
							sql.append(" (a.id in (select x.hId from " + tableName + " x where x." + fieldName + " = "
									+ dependId + ") ");

							// With no chosen value (id 0 or less), records with no rows at all in
							// that table also match. The closing parenthesis wraps both
							// alternatives.
							if (dependId <= 0) {
								sql.append(" or (a.id not in (select x.hId from " + tableName + " x)) ");
							}

							sql.append(") ");

						}
					}
				}
			}
		}

		return sql.toString();
	}

	/**
	 * split AI depend column "table.field" into table name and field name
	 * 
	 * @param dependCol - depend column
	 * @return split parts
	 */
	public static String[] getAiCodeDepnedTableField(String dependCol) {
		// Splits on a literal dot. A value without a dot yields one element, which callers treat
		// as having no usable table and field.
		return dependCol.split("\\.");
	}

	/**
	 * clear the AI columns that depend on the given AI column
	 * 
	 * @param table      - table
	 * @param rowIndex   - row index
	 * @param columnName - columnName
	 */
	public static List<Integer> clearAiCodeDependCol(SqlTable table, int rowIndex, String columnName) {
		return clearAiCodeDependCol(table, rowIndex, columnName, "AI");
	}

	public static List<Integer> clearAiCodeDependCol(SqlTable table, int rowIndex, String columnName,
			String aiPreFix) {

		List<Integer> lowerDependLink = ListLib.newList();

		// Strips the prefix to get the code, e.g. "AI3" gives 3. Names that do not parse or fall
		// outside 1 to numAICode clear nothing and return an empty list.
		String dependAiCodeStr = columnName.replace(aiPreFix, "");
		int dependAiCode = 0;
		try {
			dependAiCode = Integer.parseInt(dependAiCodeStr);
		} catch (Exception e) {
			dependAiCode = 0;
		}

		if (dependAiCode > 0 && dependAiCode <= ErpStaticVar.AICode.numAICode) {

			lowerDependLink = getLowerDependLink(dependAiCode);

			for (int i : lowerDependLink) {
				// Each dependent column on that row is reset to 0, and the returned list names the
				// codes that were cleared.
				table.setValue(rowIndex, aiPreFix + i, 0l);
			}

		}
		return lowerDependLink;
	}

	/**
	 * get map of AI code to the AI code it depends on
	 */

	public static Map<Integer, Integer> getAiCodeDependMap() {
		Map<Integer, Integer> map = new HashMap<>();

		// Reads the cached setting of every code from 1 to numAICode and keeps only codes with a
		// positive dependAiCode.
		for (int aiCode = 1; aiCode <= ErpStaticVar.AICode.numAICode; aiCode++) {
			SqlTable aiCodeSettingTable = (SqlTable) CawCache.getObject("ac_aiCodeSetting", (long) aiCode);
			int dependAiCode = aiCodeSettingTable.getInteger(1, "dependAiCode");

			if (dependAiCode > 0) {
				map.put(aiCode, dependAiCode);
			}
		}

		return map;
	}

	/**
	 * get lower depend link
	 * 
	 * @param dependAiCode - depend aicode
	 */
	public static List<Integer> getLowerDependLink(int dependAiCode) {
		// Walks the dependency map breadth-first: each pass collects the codes that depend on any
		// code found in the previous pass, starting from dependAiCode. For example, if 3 depends
		// on 1 and 5 depends on 3, starting at 1 finds [3], then [5], then nothing, and returns
		// [3, 5].
		List<Integer> linkList = ListLib.newList();

		Map<Integer, Integer> map = getAiCodeDependMap();

		List<Integer> curDependAiCodeList = ListLib.newList();
		List<Integer> nextDependAiCodeList = ListLib.newList();

		curDependAiCodeList.add(dependAiCode);

		int loopCount = 0;

		// The pass limit of numAICode + 1 ends the walk even when the settings depend on each
		// other in a circle.
		while (curDependAiCodeList.size() > 0 && loopCount <= ErpStaticVar.AICode.numAICode) {

			for (int aiCode : map.keySet()) {
				int curDependAiCode = map.get(aiCode);
				if (curDependAiCodeList.contains(curDependAiCode) && !nextDependAiCodeList.contains(aiCode)) {
					nextDependAiCodeList.add(aiCode);
					linkList.add(aiCode);
				}
			}

			curDependAiCodeList = nextDependAiCodeList;
			nextDependAiCodeList = ListLib.newList();
			loopCount++;
		}

		return linkList;

	}

	public static boolean isAiCodeName(String name) {
		return isAiCodeName(name, "AI");
	}

	public static boolean isAiCodeName(String name, String preFix) {

		// Same parse as clearAiCodeDependCol. It is true only when stripping the prefix leaves a
		// number from 1 to numAICode, e.g. "AI4" or a bare "4", but not "AI0" or "AIx".
		String aiCodeStr = name.replace(preFix, "");
		int aiCode = 0;
		try {
			aiCode = Integer.parseInt(aiCodeStr);
		} catch (Exception e) {
			aiCode = 0;
		}

		if (aiCode > 0 && aiCode <= ErpStaticVar.AICode.numAICode) {
			return true;
		}

		return false;
	}

	public static void addLookupFormatDependField(SqlTable aicodesetting, int i, StSearchInfo copy) {

		// For setting row i, adds code and description columns for the depended-on field to the
		// system format keyed -1 of the search info copy. This happens only when the code has a
		// dependency, its source module's main table is the dependCol table, and that column's
		// pattern is a lookup other than "erp_import_id".
		int dependAiCode = aicodesetting.getInteger(i, "dependAiCode");
		String dependCol = aicodesetting.getValueStr(i, "dependCol");

		if (dependAiCode > 0 && !dependCol.isEmpty()) {

			String[] tableName = getAiCodeDepnedTableField(dependCol);

			String dependTableName = "";
			String dependColName = "";

			if (tableName != null && tableName.length >= 2) {
				dependTableName = tableName[0];
				dependColName = tableName[1];
			}

			String curSource = aicodesetting.getString(i, "source");
			if (curSource.equals("beId")) {
				curSource = "dept";
			}

			Module module = CawGlobal.getModule(curSource);
			if (module != null && module.getMainTable().equals(dependTableName)) {

				DdTable dependDdt = CawGlobal.getDDTable(dependTableName);

				DdColumn dependDdc = null;
				if (dependDdt != null) {
					dependDdc = dependDdt.getColumn().get(dependColName);
				}

				if (dependDdc == null) {
					return;
				}

				String patternName = dependDdc.getDefPattern();

				CawPattern pattern = CawGlobal.getPattern(patternName);

				if ((Object) pattern instanceof LookupPattern && !pattern.getCode().equals("erp_import_id")) {

					StSearchInfo stSearch = CawGlobal.getSearchInfo(patternName);

					if (stSearch != null) {
						String dependColStInfoName = stSearch.getSrcSt();

						// Column names chain source, field and the lookup's source st, e.g. source
						// "dept", field "f" and st "s" give "dept.f.s.code" and "dept.f.s.desc".
						String lookupCode = curSource + "." + dependColName + "." + dependColStInfoName + ".code";
						String codeMesscode = dependDdc.getMess();

						String lookupDesc = curSource + "." + dependColName + "." + dependColStInfoName + ".desc";
						// The description header joins the field's message and the core desc
						// message as "#...#" message tokens.
						String descMesscode = "#" + dependDdc.getMess() + "# #ce01_core.desc#";

						List<FormatCol> sysFormatCols = copy.getSysFormats().get(-1l).getCols();

						if (sysFormatCols != null) {

							// Both columns get width 100 and are appended after the existing
							// system format columns.
							FormatCol dependColFormat = new FormatCol();
							dependColFormat.setColName(lookupCode);
							dependColFormat.setColMess(codeMesscode);
							dependColFormat.setWidth(100);
							sysFormatCols.add(dependColFormat);

							dependColFormat = new FormatCol();
							dependColFormat.setColName(lookupDesc);
							dependColFormat.setColMess(descMesscode);
							dependColFormat.setWidth(100);
							sysFormatCols.add(dependColFormat);
						}

					}

				}

			}
		}
	}
}
