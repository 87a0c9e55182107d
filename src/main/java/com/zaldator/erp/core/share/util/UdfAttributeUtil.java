/*
 * Gathers user-defined attribute metadata for ERP modules through static helpers, each querying
 * through the search bean that getSearch fetches. Attribute sets group attribute types.
 * getUDFAttFieldName builds a record's field name for a type as udfAT plus the type code, and
 * getAttributeValueCond strips that prefix back off. The two conflict methods compare what the
 * database holds for an attribute set or an attribute value with the edited data, then return
 * display rows for module records still using the removed parts. getAttTypesByAttSetId can also
 * lay a set's types out on a three-column grid padded with label rows.
 */
package com.zaldator.erp.core.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.AttTypeField;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UdfAttributeUtil {
	/**
	 * Builds the message key for an attribute type's caption, e.g. code SIZE gives
	 * "ce01_core.udfAttType_SIZE". A code that StringLib.isEmpty treats as empty gives "" rather
	 * than a key with no suffix.
	 */
	public static String getMessCode(final String attTypeCode) {
		if (!StringLib.isEmpty(attTypeCode)) {
			return "ce01_core.udfAttType_" + attTypeCode;
		} else {
			return "";
		}
	}

	/**
	 * getAttributeValueCond relies on this five-character prefix when it cuts the type code back
	 * out of a field name. A null code yields "udfATnull" through string concatenation.
	 */
	public static String getUDFAttFieldName(final String attTypeCode) {
		return "udfAT" + attTypeCode;
	}

	public static List<String> getUDFAttModules() {
		return getUDFAttModules(false);
	}

	/**
	 * Collects the names of modules whose params contain the key allowAttSet, in encounter order
	 * and without duplicates. With getAll it walks every key of moduleCache. Otherwise it maps
	 * each UDF menu key to its nav menu item and then to that item's module. Keys with no nav menu
	 * and modules missing from the cache are skipped.
	 */
	public static List<String> getUDFAttModules(boolean getAll) {
		List<String> result = new ArrayList<String>();
		if (getAll) {
			List<String> keys = CawCache.getCache("moduleCache").getKeys();
			for (String moduleName : keys) {
				Module module = (Module) CawCache.getObject("moduleCache", moduleName);
				if (module != null) {
					if (module.getParam().containsKey("allowAttSet") && !result.contains(moduleName)) {
						result.add(moduleName);
					}
				}
			}
		} else {
			// Several menu entries may point at the same module, and the contains check below
			// keeps each name once.
			for (String key : CawGlobal.getUdfMenu().getMenuKeys()) {
				MenuItemConfig menu = CawGlobal.getNavMenu(key);
				if (menu == null) { continue; }

				String moduleName = menu.getModule();

				Module module = (Module) CawCache.getObject("moduleCache", moduleName);
				if (module != null) {
					if (module.getParam().containsKey("allowAttSet") && !result.contains(moduleName)) {
						result.add(moduleName);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns one row for each record of the stored module that still holds a value for an
	 * attribute type being dropped from set attSetId by the edit in entity. A stored type counts
	 * as dropped when entity's attsett lacks it. Every stored type counts when entity's appModule
	 * differs from the stored one. For each dropped type, the module is searched for records bound
	 * to this set whose field for that type is filled. When nothing is dropped, the table comes
	 * back with no fields at all.
	 */
	public static SqlTable getRemoveAttSetConflictTable(long attSetId, SqlEntity entity) {
		MacSearchLocal search = getSearch();
		
		List<FormatCond> attSetAppendConds = new ArrayList<FormatCond>();
		attSetAppendConds.add(MacUtil.simpleCond("id", "=", attSetId + ""));
		List<String> attSetExtraFields = new ArrayList<>();		
		attSetExtraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId");
		attSetExtraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId.attType.colType");
		attSetExtraFields.add("appModule");
		// One row per attribute type in the stored set's footer, each carrying the set's appModule
		// and the type's colType.
		SqlTable dbAttTypes = search.searchData(0l, "coreSearchAttSet", attSetExtraFields, 
				attSetAppendConds, false);

		String oriModuleName = "";
		SqlTable attsett = entity.getData("attsett");
		
		// 找出哪些Att Type現屬已刪除
		ITableStaticIndex curAttTypesIndex = new TableStaticIndexAdapter(attsett) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "attTypeId");
			}
		};
		// action() must build the index over attsett before seek is called in the loop below.
		curAttTypesIndex.action();
		List<Long> deletedAttTypeList = new ArrayList<Long>();
		
		
		// attTypeId : colType
		Map<Long, String> attTypeColTypeMapping = new HashMap<Long, String>();
		if (dbAttTypes != null && dbAttTypes.size() > 0) {
			boolean deleteAll = false;
			// appModule belongs to the set header, so row 1 is enough; rows here are 1-based. It
			// stays "" when the set has no stored types, which skips the whole conflict search.
			oriModuleName = dbAttTypes.getString(1, "appModule");
			
			// 當Module有變動, 需要將全部刪除做Check
			if (!oriModuleName.equals(entity.getMainData().getString(1, "appModule"))) {
				deleteAll = true;
			}
		
			for (int i = 1; i <= dbAttTypes.size(); i++) {
				long attTypeId = dbAttTypes.getLong(i, "coreSearchAttSet.id.attSetFooter.attTypeId");
				// seek returns a negative index when the stored type id is not among the current
				// rows.
				int rowIndex = curAttTypesIndex.seek(attTypeId + "");
				
				if (rowIndex < 0 || deleteAll) {
					deletedAttTypeList.add(attTypeId);
					// colType is kept per dropped type, because it later chooses both the "has a
					// value" condition and the value text.
					attTypeColTypeMapping.put(attTypeId, dbAttTypes.getString(i, "coreSearchAttSet.id.attSetFooter.attTypeId.attType.colType"));
				}
			}
		}
		
		// 透過移除的Att找出相關的資料
		SqlTable conflictTable = new SqlTable();
		if (!StringLib.isEmpty(oriModuleName) && deletedAttTypeList.size() > 0) {
			String moduleMess = oriModuleName;
			Module module = CawGlobal.getModule(oriModuleName);
			if (module!= null) {
				moduleMess = module.getMess();
			}
			// conflict table define
			conflictTable.addField(new SqlTableField("colTypeMess", String.class));
			conflictTable.addField(new SqlTableField("colType", String.class));
			conflictTable.addField(new SqlTableField("attTypeId", Long.class));
			conflictTable.addField(new SqlTableField("attTypeCode", String.class));
			conflictTable.addField(new SqlTableField("moduleName", String.class));
			conflictTable.addField(new SqlTableField("moduleMess", String.class));
			conflictTable.addField(new SqlTableField("id", Long.class));
			conflictTable.addField(new SqlTableField("code", String.class));
			conflictTable.addField(new SqlTableField("attValueId", Long.class));
			conflictTable.addField(new SqlTableField("attValueCode", String.class));
			conflictTable.addField(new SqlTableField("valueDesc", String.class));
			
			for (int i = 0; i < deletedAttTypeList.size(); i++) {
				long attTypeId = deletedAttTypeList.get(i);
				String colType = attTypeColTypeMapping.get(attTypeId);
				
				// The type code comes from the attType lookup cache and names the record field
				// that holds this type's value.
				String attTypeCode = StLookupLib.getDto("attType", attTypeId).getCode();
				String attTypeFieldName = MacUtil.getUDFAttFieldName(attTypeCode);
				
				// 主業務不是有值的才需要回贈警告訊息
				List<FormatCond> moduleAppendConds = new ArrayList<FormatCond>();
				// Only records bound to this attribute set through udfATattSetId are checked.
				moduleAppendConds.add(MacUtil.simpleCond("udfATattSetId", "=", attSetId + ""));
				
				// Chooses the condition meaning the field is filled: non-zero for lookup ids and
				// numbers, later than 1900-01-01 for dates, 1 for booleans, and not blank for
				// string, text and image. Any other colType adds no condition, so every record of
				// the set is listed for that type.
				switch (colType) {
				case "lookup":
					moduleAppendConds.add(MacUtil.simpleCond(attTypeFieldName, "!=", "0"));
					break;
				case "date":
					moduleAppendConds.add(MacUtil.simpleCond(attTypeFieldName, ">", "1900-01-01"));
					break;
				case "boolean":
					moduleAppendConds.add(MacUtil.simpleCond(attTypeFieldName, "=", "1"));
					break;
				case "number":
					moduleAppendConds.add(MacUtil.simpleCond(attTypeFieldName, "!=", "0"));
					break;
				case "string":
				case "text":
				case "image":
					moduleAppendConds.add(MacUtil.simpleCond(attTypeFieldName, "<>", ""));
					break;
				}
				
				List<String> extraFields = new ArrayList<>();	
				extraFields.add(attTypeFieldName);
				extraFields.add("beId");
				// Only the attribute field and beId are requested here; id and code are read below
				// from the module's default columns.
				SqlTable moduleMainTable = search.searchData(0l, oriModuleName, extraFields, 
						moduleAppendConds, false);
				
				if (moduleMainTable != null && moduleMainTable.size() > 0) {
					// 循環主業務資料, 回贈metadata
					for (int conflictDataCount = 1; conflictDataCount <= moduleMainTable.size(); conflictDataCount++) {
						long curBeId = moduleMainTable.getLong(conflictDataCount, "beId");
						// 綁定Attribute Value (for Lookup only)
						long attValueId = 0l;
						String attValueCode = "";
						
						// Rows are added per record per dropped type, so a record holding three
						// dropped types appears three times.
						int newRowIndex = conflictTable.addRow();
						conflictTable.setValue(newRowIndex, "colType", colType);
						conflictTable.setValue(newRowIndex, "colTypeMess", CawGlobal.getMess("udf.type." + colType));
						conflictTable.setValue(newRowIndex, "attTypeId", attTypeId);
						conflictTable.setValue(newRowIndex, "attTypeCode", attTypeCode);
						conflictTable.setValue(newRowIndex, "moduleName", oriModuleName);
						conflictTable.setValue(newRowIndex, "moduleMess", CawGlobal.getMess(moduleMess));
			            conflictTable.setValue(newRowIndex, "id", moduleMainTable.getValue(conflictDataCount, "id"));
						conflictTable.setValue(newRowIndex, "code", moduleMainTable.getValue(conflictDataCount, "code"));

						// 綁定取值字串
						String valueDesc = "";
						
						// valueDesc is the text shown for the held value. It is the value code for
						// lookups, the raw text for string and text, and a placeholder caption for
						// images. Dates are formatted as date-time, and numbers use the record's
						// beId format. Only lookups fill attValueId and attValueCode; otherwise
						// these stay 0 and "".
						switch (colType) {
						case "lookup":
							attValueId = moduleMainTable.getLong(conflictDataCount, attTypeFieldName);
							attValueCode = StLookupLib.getDto("attValue", attValueId).getCode();
							valueDesc = attValueCode;
							break;
						case "string":
						case "text":
							valueDesc = moduleMainTable.getString(conflictDataCount, attTypeFieldName);
							break;
						case "image":
							valueDesc = "**" + CawGlobal.getMess("udf.type.image") + "**";
							break;
						case "date":
							valueDesc = DateLib.dateTimeToString((Date) moduleMainTable.getObject(conflictDataCount, attTypeFieldName));
							break;
						case "number":
							double numValue = moduleMainTable.getDouble(conflictDataCount, attTypeFieldName);
							valueDesc = MacUtil.rep_amt_format(curBeId, numValue);
							break;
						case "boolean":
							valueDesc = "TRUE"; // Because if found then must be True
							break;
						}

						conflictTable.setValue(newRowIndex, "valueDesc", valueDesc);
						conflictTable.setValue(newRowIndex, "attValueId", attValueId);
						conflictTable.setValue(newRowIndex, "attValueCode", attValueCode);
					}
				}
			}
		}
		
		return conflictTable;
	}

	/**
	 * Returns the field generation rules of set attSetId: target field, rule, rule id and next
	 * serial number, with one row per rule joined onto the set. For attSetId 0 it returns null
	 * rather than an empty table, so callers must check for null.
	 */
	public static SqlTable getFieldGenRulesByAttSetId(long attSetId) {
		SqlTable attSetFieldsGen = null;
		if (attSetId != 0l) {
			MacSearchLocal search = getSearch();
			
			List<FormatCond> attSetFieldsGenAppendConds = new ArrayList<FormatCond>();
			attSetFieldsGenAppendConds.add(MacUtil.simpleCond("id", "=", attSetId + ""));
			List<String> attSetFieldsGenExtraFields = new ArrayList<>();	
			attSetFieldsGenExtraFields.add("coreSearchAttSet.id.attSetFieldRuleGen.tarField");
			attSetFieldsGenExtraFields.add("coreSearchAttSet.id.attSetFieldRuleGen.genRule");
			attSetFieldsGenExtraFields.add("coreSearchAttSet.id.attSetFieldRuleGen.id");
			attSetFieldsGenExtraFields.add("coreSearchAttSet.id.attSetFieldRuleGen.nextSerialNo");
			attSetFieldsGen = search.searchData(0l, "coreSearchAttSet", attSetFieldsGenExtraFields, 
					attSetFieldsGenAppendConds);
		}
		return attSetFieldsGen;
	}

	public static SqlTable getAttTypesByAttSetId(long attSetId) {
		return getAttTypesByAttSetId(attSetId, false);
	}

	/**
	 * Loads the attribute types of set attSetId, sorted by priority; attSetId 0 gives an empty
	 * table. With addLableRow, the types are instead copied onto a three-column grid in a new
	 * table with the same fields. Gaps become label rows, unplaced types go last, and
	 * addSeparatorRow adds spacer rows after each completed line.
	 */
	public static SqlTable getAttTypesByAttSetId(long attSetId, boolean addLableRow) {
		SqlTable attType = new SqlTable();
		if (attSetId != 0l) {
			MacSearchLocal search = getSearch();
			
			List<FormatCond> attTypeAppendConds = new ArrayList<FormatCond>();
			attTypeAppendConds.add(MacUtil.simpleCond("hId", "=", attSetId + ""));

			List<String> attTypeExtraFields = new ArrayList<>();
			attTypeExtraFields.add("attSetFooter.priority");
			attTypeExtraFields.add("attSetFooter.required");
			attTypeExtraFields.add("attSetFooter.row");
			attTypeExtraFields.add("attSetFooter.col");
			attTypeExtraFields.add("attSetFooter.attTypeId.attType.id");
			attTypeExtraFields.add("attSetFooter.attTypeId.attType.code");
			attTypeExtraFields.add("attSetFooter.attTypeId.attType.desc");
			attTypeExtraFields.add("attSetFooter.attTypeId.attType.colType");
			attTypeExtraFields.add("attSetFooter.attTypeId.attType.textLength");
			attTypeExtraFields.add("attSetFooter.attTypeId.attType.numPoint");
			attTypeExtraFields.add("attSetFooter.attTypeId.attType.numDecimal");
			attTypeExtraFields.add("attSetFooter.attTypeId.attType.supAttType");
			attType = search.searchData(0l, "attSetAttTypes", attTypeExtraFields,
					attTypeAppendConds);
			MacSqlTableLib.changeOrder(attType, "priority");
			
			// For Define過高寬的控件, 會需要空出位置
			if (addLableRow) {
				// 更換row 跟 col
				for (int i = 1; i <= attType.size(); i++) {
					// Row 0 means no position was given. Setting it to 100 makes such types sort
					// after all positioned ones and take the unplaced branch below.
					if (attType.getInteger(i, "row") == 0) {
						attType.setInteger(i, "row", 100);
					}
					// Columns outside 1 to 3 are clamped to 3, the last column.
					if (attType.getInteger(i, "col") == 0 || attType.getInteger(i, "col") > 3) {
						attType.setInteger(i, "col", 3);
					}
				}

				// 順序更換
				MacSqlTableLib.changeOrder(attType, new String[] {"row", "col", "priority"});

				// ttlCount counts grid cells filled by labels and types, not separator rows. Every
				// third cell completes a line and triggers the separator check.
				int ttlCount = 0;
				String attTypePath = "attSetFooter.attTypeId.attType.";
				SqlTable v_attType = attType.genEmptyTable();
				for (int rec = 1; rec <= attType.size(); rec++) {
					int row = attType.getInteger(rec, "row");
					int col = attType.getInteger(rec, "col");
					int v_row = v_attType.getInteger(v_attType.size(), "row");
					int v_col = v_attType.getInteger(v_attType.size(), "col");
					if (row != 100) {
						// 計算要補多少label
						int count = ((row - v_row) * 3 + col) - v_col;
						if (v_attType.size() == 0) {
							// For the first type, counting starts at the grid's beginning: row 1
							// col 1 gives 1, so no labels are added.
							count = (row - 1) * 3 + col;
						}
						// A count of 0 means the target is the cell just filled. The later type
						// for that cell, the one with lower priority after sorting, is dropped.
						if (count == 0) {
							// 位置已被佔用, 略過此記錄
							continue;
						} else {
							// A count below 1 adds no labels. This happens after a separator row
							// (row 100, col 3), and the type is then simply appended.
							for (int i = 1; i < count; i++) {
								int newRow = v_attType.addRow();
								v_attType.setValue(newRow, attTypePath + "colType", "label");
								ttlCount++;
								// Padding labels count as cells, so a line completed by padding
								// also gets its separator check.
								if (ttlCount % 3 == 0) {
									addSeparatorRow(v_attType);
								}
							}
						}
					} else {
						//不需要再新人至9行
						if (v_attType.size() != 0 && !(v_row >= 100 || v_col >= 3)) {
							for (int i = v_col; i < 3; i++) {
								int newRow = v_attType.addRow();
								v_attType.setValue(newRow, attTypePath + "colType", "label");
								ttlCount++;
							}
							addSeparatorRow(v_attType);
						}
					}
					// The type row is copied after any padding, so it occupies the cell that count
					// pointed at.
					SqlTableLib.copyRow(rec, attType, v_attType);
					ttlCount++;
					if (ttlCount % 3 == 0) {
						addSeparatorRow(v_attType);
					}
				}
				
				// With addLableRow, only the grid table is returned, not the sorted source.
				return v_attType;
			}
		}
		
		return attType;
	}

	/**
	 * Adds spacer label rows based on the colType of the three most recent rows. Callers reach it
	 * right after a third cell is filled. Text plus image gives 3 spacers, text alone 2, image
	 * alone 4, otherwise none. Spacers use row 100 and col 3, which the layout code treats as a
	 * full line.
	 */
	private static void addSeparatorRow(SqlTable v_attType) {
		String attTypePath = "attSetFooter.attTypeId.attType.";
		String colType1 = v_attType.getString(v_attType.size() -2, attTypePath + "colType");
		String colType2 = v_attType.getString(v_attType.size() -1, attTypePath + "colType");
		String colType3 = v_attType.getString(v_attType.size() -0, attTypePath + "colType");
		
		int separator = 0;
		// The three tests are mutually exclusive, so at most one of them sets separator.
		if (MacUtil.isIn("text", colType1, colType2, colType3) && MacUtil.isIn("image", colType1, colType2, colType3)) {
			separator = 3; // 一行空白一個控件位置
		}
		if (MacUtil.isIn("text", colType1, colType2, colType3) && !MacUtil.isIn("image", colType1, colType2, colType3)) {
			separator = 2;
		}
		if (!MacUtil.isIn("text", colType1, colType2, colType3) && MacUtil.isIn("image", colType1, colType2, colType3)) {
			separator = 4;
		}
		
		for (int j = 1; j <= separator; j++) {
			int newRow = v_attType.addRow();
			v_attType.setValue(newRow, "row", 100);
			v_attType.setValue(newRow, "col", 3);
			v_attType.setValue(newRow, attTypePath + "colType", "label");
		}
	}

	/**
	 * Builds conditions that limit the values offered for type attTypeCode to those consistent
	 * with the record's other attribute values. The type is read by code, together with its parent
	 * type and one child type. Other fields in curAttTypeFieldNameList with a non-zero value in
	 * row 1 of mainTable add restrictions. A parent field keeps only this type's values linked
	 * under the chosen value. A child field keeps only values that have the chosen value among
	 * their sub links.
	 */
	public static List<FormatCond> getAttributeValueCond(Long attSetId, String attTypeCode, String moduleName, 
			SqlTable mainTable, List<String> curAttTypeFieldNameList) {
		// 設定append Condition, 過濾不屬於這個attSet的設定 
		List<FormatCond> appendConds = new ArrayList<FormatCond>();
		MacSearchLocal search = getSearch();
		// 單引號需轉義, 避免SQL注入
		String safeAttTypeCode = attTypeCode == null ? null : attTypeCode.replace("'", "''");
		SqlTable atttype = search.searchDataByCond("atttype", "code='"+safeAttTypeCode+"'", 1);
		long attTypeId = 0l;
		long supAttTypeId = 0l;
		String supAttTypeCode = "";
		List<Long> subAttTypeId = ListLib.newList();
		List<String> subAttTypeCode = ListLib.newList();
		
		if(atttype!=null && atttype.size()>0) {
			attTypeId = atttype.getLong(1, "id");
			// supAttType holds the parent type id, and 0 means the type has no parent.
			supAttTypeId = atttype.getLong(1, "supAttType");
			
			if (supAttTypeId > 0) {
				SqlTable supAttTypeTable = search.searchData(0l, "attType",supAttTypeId);
				if (supAttTypeTable!=null && supAttTypeTable.size()>0) {
					supAttTypeCode = supAttTypeTable.getString(1, "code");
				}
			}			

			if(attTypeId > 0){
				List<FormatCond> subAppendConds = new ArrayList<FormatCond>();
				subAppendConds.add(MacUtil.simpleCond("attType.supAttType", "=", attTypeId +""));
				// Searches the types whose parent is this one, but only the first row found is
				// kept as the child type.
				SqlTable supAttTypeTable = search.searchData(0l, "attType",(List<String>)null, subAppendConds);
				if (supAttTypeTable!=null && supAttTypeTable.size()>0) {
					long id = supAttTypeTable.getLong(1, "id");
					String code = supAttTypeTable.getString(1, "code");
					subAttTypeId.add(id);
					subAttTypeCode.add(code);
				}
			}
		}
		// 過濾綁定值
		int otherDependsAttTypeFieldSize = 0;
		for (int i = 0; i < curAttTypeFieldNameList.size(); i++) {
			String otherAttributeTypeFieldName = curAttTypeFieldNameList.get(i);
			// Each name must start with the five-character udfAT prefix, and the rest is taken as
			// the type code. A shorter name throws StringIndexOutOfBoundsException.
			String otherAttributeTypeCode = otherAttributeTypeFieldName.substring("udfAT".length());
			if (otherAttributeTypeCode.equals(attTypeCode)) {
				// 如果正好遇到一樣的value, 則不需要做處理
				continue;
			}
			// Only row 1 is read, so mainTable stands for a single record, such as the one
			// getAttTypeFieldValues builds.
			long otherAttributeValue = mainTable.getLong(1, otherAttributeTypeFieldName);
			if (otherAttributeValue != 0) {
				// 不是0的才要看被Filter Type會是甚麼, 否則全類別都要列出
				if (supAttTypeId > 0 && supAttTypeCode.equals(otherAttributeTypeCode)) {
					// 找出的Value限定於Sub的記錄才可以列出
					otherDependsAttTypeFieldSize++;
					// The sub links under the chosen parent value whose sub type is this type give
					// the allowed ids, joined as a comma list; ids 7 and 9 give "7,9".
					List<FormatCond> subAppendConds = new ArrayList<FormatCond>();
					subAppendConds.add(MacUtil.simpleCond("attValueSub.hId.tableAttValue.id", "=", otherAttributeValue + ""));
					subAppendConds.add(MacUtil.simpleCond("attValueSub.subAttTypeId.attType.code", "=", attTypeCode + ""));
					SqlTable filterSubAttResult = search.searchData(0l, "attValueSub",(List<String>)null, subAppendConds);
					if (filterSubAttResult != null && filterSubAttResult.size() > 0) {
						String valueList = "";
						for (int rec = 1; rec <= filterSubAttResult.size(); rec++) {
							valueList += StringLib.isEmpty(valueList) 
									? filterSubAttResult.getLong(rec, "subAttValueId") + ""
									: "," + filterSubAttResult.getLong(rec, "subAttValueId");
						}
						if (!StringLib.isEmpty(valueList)) {
							appendConds.add(MacUtil.simpleCond("id", "in", valueList + ""));
						}
					}
				}

				// When the other field is the child type, the allowed values are those of this
				// type that list the chosen child value among their sub links.
				if (subAttTypeCode.size() > 0 && subAttTypeCode.contains(otherAttributeTypeCode)) {
					// 找出的Value限定於Sub的記錄才可以列出
					otherDependsAttTypeFieldSize++;
					List<FormatCond> supAppendConds = new ArrayList<FormatCond>();
					supAppendConds.add(MacUtil.simpleCond("coreSearchAttValue.id.attValueSub.subAttValueId", "=", otherAttributeValue + ""));
					supAppendConds.add(MacUtil.simpleCond("attTypeId", "=", attTypeId + ""));
					List<String> supExtFields = new ArrayList<>();
					supExtFields.add("coreSearchAttValue.attTypeId.attType.code");
					SqlTable filterSupAttResult = search.searchData(0l, "coreSearchAttValue", supExtFields, supAppendConds);
					String valueList = "";
					if (filterSupAttResult != null && filterSupAttResult.size() > 0) {
						for (int rec = 1; rec <= filterSupAttResult.size(); rec++) {
							valueList += StringLib.isEmpty(valueList) 
									? filterSupAttResult.getLong(rec, "id") + ""
									: "," + filterSupAttResult.getLong(rec, "id");
						}
					}
					if (!StringLib.isEmpty(valueList)) {
						appendConds.add(MacUtil.simpleCond("id", "in", valueList + ""));
					}
				}
			}
		}
		// The always-false condition is added only when dependencies exist and none of them
		// produced an id list. If even one did, the empty results of the others add nothing.
		if (appendConds.size() == 0 && otherDependsAttTypeFieldSize > 0) {
			// 如果需要附加條件, 但真正條件上卻是無解時, 需要回傳無資料
			appendConds.add(MacUtil.simpleCond(" 1 = 2 "));
		}
		// Limits results to values of this type. An unknown code leaves attTypeId at 0, and this
		// condition is then left out.
		if (attTypeId != 0) {
			appendConds.add(MacUtil.simpleCond("attTypeId", "=", attTypeId + ""));   
		}
		return appendConds;
	}


	/**
	 * The values given in the attribute fields (a copy dialog's, for the other module), as one row under their field
	 * names, the mainTable that getAttributeValueCond reads them from.
	 */
	public static SqlTable getAttTypeFieldValues(List<AttTypeField> attTypeFields) {
		SqlTable values = new SqlTable();
		// The row exists before the fields are added, so each setValue can write row 1 as soon as
		// its field is added; every field is typed Long.
		values.addRow();
		for (AttTypeField attTypeField : attTypeFields) {
			values.addField(new SqlTableField(attTypeField.getFieldName(), Long.class));
			values.setValue(1, attTypeField.getFieldName(), attTypeField.getFieldValue());
		}
		return values;
	}

	/**
	 * Returns records that combine attribute value attValueId with a sub value being unlinked from
	 * it. Stored sub links are matched against newAttValueFooter by a "typeId:valueId" key, and
	 * links missing from it count as removed. Only modules where the value's type is listed with
	 * required set to 1 are searched. A hit is a record holding both attValueId and the removed
	 * sub value, and each gives one row. An attValueId of 0, or no stored links, gives the empty
	 * table with its columns already defined.
	 */
	public static SqlTable getDeleteAttValueConflict(long attValueId, SqlTable newAttValueFooter) {
		MacSearchLocal search = getSearch();

		// 找出當前所以被刪除的attValue
		long curAttTypeId = 0;
		// conflict table define
		SqlTable conflictData = new SqlTable();
		conflictData.addField(new SqlTableField("moduleName", String.class));
		conflictData.addField(new SqlTableField("moduleMess", String.class));
		conflictData.addField(new SqlTableField("id", Long.class));
		conflictData.addField(new SqlTableField("code", String.class));
		
		conflictData.addField(new SqlTableField("supAttTypeId", Long.class));
		conflictData.addField(new SqlTableField("supAttTypeCode", String.class));
		conflictData.addField(new SqlTableField("supAttValueId", Long.class));
		conflictData.addField(new SqlTableField("supAttValueCode", String.class));
		conflictData.addField(new SqlTableField("subAttTypeId", Long.class));
		conflictData.addField(new SqlTableField("subAttTypeCode", String.class));
		conflictData.addField(new SqlTableField("subAttValueId", Long.class));
		conflictData.addField(new SqlTableField("subAttValueCode", String.class));
		if (attValueId == 0) {
			// 新增資料, 不會有任何影響
			return conflictData;
		}
		
		List<FormatCond> subAttValueAppendConds = new ArrayList<FormatCond>();
		subAttValueAppendConds.add(MacUtil.simpleCond("id", "=", attValueId + ""));
		List<String> subAttValueExtraFields = new ArrayList<>();	
		subAttValueExtraFields.add("coreSearchAttValue.id.attValueSub.subAttTypeId");
		subAttValueExtraFields.add("coreSearchAttValue.id.attValueSub.subAttValueId");
		subAttValueExtraFields.add("attTypeId");
		SqlTable dbSubAttValues = search.searchData(0l, "coreSearchAttValue", subAttValueExtraFields, 
				subAttValueAppendConds);
		ITableStaticIndex curSubAttValuesIndex = new TableStaticIndexAdapter(newAttValueFooter) {
			@Override
			public String getIndexKey() {
				// The key combines the sub type id and sub value id, e.g. type 4 and value 12 give
				// "4:12", so a link counts as kept only when both match.
				return src.getValueStr(srcRow, "subAttTypeId") + ":" + src.getValueStr(srcRow, "subAttValueId");
			}
		};
		curSubAttValuesIndex.action();
		List<String> deletedAttTypeValueSet = new ArrayList<String>();

		if (dbSubAttValues != null && dbSubAttValues.size() > 0) {
			// attTypeId is the parent value's own type, identical on every joined row, so row 1 is
			// read.
			curAttTypeId = dbSubAttValues.getLong(1, "attTypeId");
			for (int i = 1; i <= dbSubAttValues.size(); i++) {
				long subAttTypeId = dbSubAttValues.getLong(i, "coreSearchAttValue.id.attValueSub.subAttTypeId");
				long subAttValueId = dbSubAttValues.getLong(i, "coreSearchAttValue.id.attValueSub.subAttValueId");
				int rowIndex = curSubAttValuesIndex.seek(subAttTypeId + ":" + subAttValueId);
				if (rowIndex < 0) {
					deletedAttTypeValueSet.add(subAttTypeId + ":" + subAttValueId);
				}
			}
			
			if (deletedAttTypeValueSet.size() > 0) {
				// 找出用了Att Value的Module
				List<FormatCond> attTypeModuleAppendConds = new ArrayList<FormatCond>();
				attTypeModuleAppendConds.add(MacUtil.simpleCond("id", "=", curAttTypeId + ""));
				attTypeModuleAppendConds.add(MacUtil.simpleCond("coreSearchAttType.id.attTypeFooter.required", "=", "1"));
				List<String> attTypeModuleExtraFields = new ArrayList<>();	
				attTypeModuleExtraFields.add("coreSearchAttType.id.attTypeFooter.appModule");
				SqlTable attTypeModule = search.searchData(0l, "coreSearchAttType", attTypeModuleExtraFields, 
						attTypeModuleAppendConds);
				if (attTypeModule != null && attTypeModule.size() > 0) {
					// code is the parent type's code, read from row 1 because every row is that
					// same type paired with a different module.
					String attTypeCode = attTypeModule.getString(1, "code");
					for (int i = 0; i < deletedAttTypeValueSet.size(); i++) {
						// Splitting the key rebuilds both ids, so "4:12" gives type 4 and value
						// 12.
						Long deletedAttTypeId = ConvertLib.toLong(deletedAttTypeValueSet.get(i).split(":")[0]);
						Long deletedAttValueId = ConvertLib.toLong(deletedAttTypeValueSet.get(i).split(":")[1]);
						StLookupDto dto = StLookupLib.getDto("attType", deletedAttTypeId);
						String deletedAttTypeCode = dto.getCode();
						
						// 判斷主業務欄位values
						List<FormatCond> moduleAppendConds = new ArrayList<FormatCond>();
						// A record conflicts only when it holds the parent value and the removed
						// sub value together. The same two conditions are reused for each module.
						moduleAppendConds.add(MacUtil.simpleCond(MacUtil.getUDFAttFieldName(attTypeCode), "=", attValueId + ""));
						moduleAppendConds.add(MacUtil.simpleCond(MacUtil.getUDFAttFieldName(deletedAttTypeCode), "=", deletedAttValueId + ""));

						for (int moduleCount = 1; moduleCount <= attTypeModule.size(); moduleCount++) {
							String moduleName = attTypeModule.getString(moduleCount, "coreSearchAttType.id.attTypeFooter.appModule");
							String moduleMess = moduleName;
							// Footer rows with no module name are skipped.
							if (!StringLib.isEmpty(moduleName)) {
								Module module = CawGlobal.getModule(moduleName);
								if (module != null) {
									moduleMess = module.getMess();
								}
								
								SqlTable moduleMainTable = search.searchData(0l, moduleName, (List<String>) null, moduleAppendConds); 
								
								if(moduleMainTable != null && moduleMainTable.size() > 0) {
									// 循環主業務資料, 回贈metadata
									for (int conflictDataCount = 1; conflictDataCount <= moduleMainTable.size(); conflictDataCount++) {
										// The new row is always the last one, so
										// conflictData.size() addresses it.
										conflictData.addRow();
										conflictData.setValue(conflictData.size(), "moduleName", moduleName);
										conflictData.setValue(conflictData.size(), "moduleMess", CawGlobal.getMess(moduleMess));
										conflictData.setValue(conflictData.size(), "id", moduleMainTable.getValue(conflictDataCount, "id"));
										conflictData.setValue(conflictData.size(), "code", moduleMainTable.getValue(conflictDataCount, "code"));
										
										// 創建Context需要被Display
										conflictData.setValue(conflictData.size(), "supAttTypeId", curAttTypeId);
										conflictData.setValue(conflictData.size(), "supAttTypeCode", attTypeCode);
										conflictData.setValue(conflictData.size(), "supAttValueId", attValueId);
										// The display codes for both values come from the attValue
										// lookup cache.
										conflictData.setValue(conflictData.size(), "supAttValueCode", StLookupLib.getDto("attValue", attValueId).getCode());
										conflictData.setValue(conflictData.size(), "subAttTypeId", deletedAttTypeId);
										conflictData.setValue(conflictData.size(), "subAttTypeCode", deletedAttTypeCode);
										conflictData.setValue(conflictData.size(), "subAttValueId", deletedAttValueId);
										conflictData.setValue(conflictData.size(), "subAttValueCode", StLookupLib.getDto("attValue", deletedAttValueId).getCode());
									}
								}
							}
						}
					}
				}
			}
			return conflictData;
		} else {
			// 新增資料, 不會有任何影響
			return conflictData;
		}
	}

	/**
	 * Each call fetches the search bean through MacEJBLib, and the methods keep it in a local
	 * variable for their queries.
	 */
	private static MacSearchLocal getSearch() {
		return MacEJBLib.getMacSearchEJB();
	}

	/**
	 * Returns the attribute types whose footer lists moduleName, with code, parent type,
	 * description and column type. An empty name, or a module that CawGlobal does not know, gives
	 * an empty table without any search.
	 */
	public static SqlTable getAttTypesByModule(String moduleName) {
		SqlTable attType = new SqlTable();
		
		if (!StringLib.isEmpty(moduleName)) {
			Module md = CawGlobal.getModule(moduleName);
			if (md != null) {
				List<FormatCond> appendConds = new ArrayList<FormatCond>();
				appendConds.add(MacUtil.simpleCond("coreSearchAttType.id.attTypeFooter.appModule", "=", moduleName + ""));
				
				List<String> extraFields = new ArrayList<>();
				extraFields.add("code");
				extraFields.add("supAttType");
				extraFields.add("desc");
				extraFields.add("colType");
				attType = getSearch().searchData(0l, "coreSearchAttType", extraFields, appendConds);
			}
		}
		
		return attType;
	}
}
