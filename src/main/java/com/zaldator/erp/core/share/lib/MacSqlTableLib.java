/*
 * Static helpers over SqlTable: emptiness checks, building CalcField group definitions, distinct
 * selection and duplicate detection through TableGroupSelectAdapter, appending tables together,
 * multi-field sorting, row matching across tables, and copying. Row indexes are 1-based, as the
 * loops from 1 to size() show. Several helpers return null, -1 or nothing for null or mismatched
 * inputs instead of throwing.
 */
package com.zaldator.erp.core.share.lib;

import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.data.group.CalcField;
import com.zaldator.core.share.data.group.GroupType;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.data.TableLocateForAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MacSqlTableLib {

	public static boolean isEmptyTable(SqlTable table) {
		return table == null || table.size() == 0;
	}
	
	/**
	 * AVG, COUNT and SUM results are numeric; for any other group type the field type is left
	 * null.
	 */
	public static CalcField genCalcField(String calcField, GroupType type, String fieldName) {
		SqlClassType fieldType = null;
		if (type.equals( GroupType.AVG) || type.equals(GroupType.COUNT) || type.equals(GroupType.SUM))
			fieldType = SqlClassType.Num;
		return genCalcField(calcField, type, fieldType, fieldName);
	}

	public static CalcField genCalcField(String calcField, GroupType type, SqlClassType fieldType, String fieldName) {
		CalcField field = new CalcField();
		field.setCalcField(calcField);
		field.setCalcType(type);
		field.setFieldName(fieldName);
		field.setFieldType(fieldType);
		return field;
	}
	
	public static SqlTable selectDistinctTable(SqlTable data, String keyField) {
		return selectDistinctTable(data, new String[] {keyField});
	}

	public static SqlTable selectDistinctTable(SqlTable data, String... keyFields) {
		return selectDistinctTable(data, keyFields, false);
	}

	/**
	 * Returns one row per distinct combination of keyFields, or null when no keys are given. Rows
	 * that SqlTableLib.isEmptyRow reports as empty over the key fields are skipped. With append
	 * set, the result also carries every other source field, filled from the source row being
	 * processed when each group row is produced.
	 */
	public static SqlTable selectDistinctTable(SqlTable data, String[] keyFields, boolean append) {
		if (ListLib.isEmptyArray(keyFields)) {
			return null;
		}
		final List<String> fields = Arrays.asList(keyFields);
		
		TableGroupSelectAdapter select = new TableGroupSelectAdapter(data) {
			@Override
			public boolean condition() {
				return !SqlTableLib.isEmptyRow(src, srcRow, fields);
			}

			@Override
			public void adjustResultStru(SqlTable result) {
				if (append) {
					for (String field : src.getFieldsName()) {
						if (result.isFieldExist(field))
							continue;
						result.addField(src.getField(field));
					}
				}
			}
			@Override
			public void groupReuslt(SqlTable result, int row) {
				if (append) {
					List<String> fields = result.getFieldsName();
					// The adapter's group count column is excluded so it is never copied over from
					// the source.
					fields.remove("tgsa_caw_count");
					for (String field : fields) {
						if (src.isFieldExist(field)) {
							result.setValue(row, field, src.getValue(srcRow, field));
						}
					}
				}
				
			}
		};
		select.setGroupFields(fields);
		return select.action();
	}
	
	/**
	 * Builds an empty table with the first table's structure and appends every given table into
	 * it, the first one included, in argument order. Returns null when no tables are passed.
	 */
	public static SqlTable joinDbf(SqlTable ... tableSource) {
		if (tableSource != null && tableSource.length > 0) {
			SqlTable finalTable = tableSource[0].genEmptyTable();
			for (SqlTable table : tableSource) {
				ITableAppend append = new TableAppendAuto(finalTable, table) {
				};
				append.action();
			}
			return finalTable;
		}
		return null;
	}
	
	public static void changeOrder(SqlTable myTable, String fieldName) {
		changeOrder(myTable, fieldName, true);
	}

	public static void changeOrder(SqlTable myTable, String fieldName, boolean asc) {
		changeOrder(myTable, new String[] {fieldName}, new Boolean[] {asc});
	}
	
	public static void changeOrder(SqlTable myTable, String... fieldList) {
		changeOrder(myTable, fieldList, true);
	}
	
	/**
	 * Applies one direction to every field, e.g. {"a","b"} with asc false sorts on both
	 * descending.
	 */
	public static void changeOrder(SqlTable myTable, String[] fieldList, boolean asc) {
		Boolean[] orderList = new Boolean[fieldList.length];
		for (int i = 0; i < fieldList.length; i++) {
			orderList[i] = asc;
		}
		changeOrder(myTable, fieldList, orderList);
	}
	
	/**
	 * orderList[i] gives the direction of fieldList[i]; a null table or arrays of different
	 * lengths leave the table unchanged.
	 */
	public static void changeOrder(SqlTable myTable, String[] fieldList, Boolean[] orderList) {
		if (myTable == null)
			return;
		if (fieldList.length != orderList.length)
			return;
		List<SortField> sortFields = new ArrayList<>();
		int i = 0;
		for (String fieldName : fieldList) {
			SortField sortField = new SortField();
			sortField.setFieldName(fieldName);
			sortField.setAscending(orderList[i]);
			sortFields.add(sortField);
			i++;
		}
		SqlTableLib.sort(sortFields, myTable);
	}
	
	public static int seek(SqlTable srcTable, String[] srcfieldName, SqlTable tarTable) {
		return seek(srcTable, srcfieldName, tarTable, srcfieldName);
	}

	public static int seek(SqlTable srcTable, String[] srcfieldName, SqlTable tarTable, String[] tarfieldName) {
		return seek(srcTable, srcfieldName, tarTable, tarfieldName, 1);
	}

	public static int seek(SqlTable srcTable, String[] srcfieldName, SqlTable tarTable, int tarIndex) {
		return seek(srcTable, srcfieldName, tarTable, srcfieldName, tarIndex);
	}

	/**
	 * Returns the first source row whose fields equal, compared as ConvertLib strings, the paired
	 * fields of target row tarIndex, or -1. Source field j pairs with target field j. With no
	 * fields every row matches, so row 1 is returned for a non-empty source.
	 */
	public static int seek(SqlTable srcTable, String[] srcfieldName, SqlTable tarTable, String[] tarfieldName, int tarIndex) {
		if (srcTable == null || tarTable == null)
			return -1;
		
		if (srcfieldName.length != tarfieldName.length)
			return -1;
		
		for (int i = 1; i <= srcTable.size(); i++) {
			boolean match = true;
			for (int j = 0; j < srcfieldName.length; j++) {
				if (match)
					match = ConvertLib.toString(srcTable.getValue(i, srcfieldName[j])).equals(
							ConvertLib.toString(tarTable.getValue(tarIndex, tarfieldName[j])));
				else
					break;
			}
		if (match)
			return i;
		}
		
		return -1;
	}
	
	/**
	 * The single-field form delegates to SqlTableLib.isEmptyRow rather than using the typed checks
	 * of the array form.
	 */
	public static boolean isEmptyCompulsoryRow(SqlTable table, final int row, final String compulsoryField) {
		return SqlTableLib.isEmptyRow(table, row, Arrays.asList(compulsoryField));
	}

	/**
	 * Returns true as soon as any listed field counts as empty; a row outside 1..size() counts as
	 * empty too.
	 */
	public static boolean isEmptyCompulsoryRow(SqlTable table, final int row, final String[] compulsoryFields) {
		if (row <= 0 || row > table.size()) {
			return true;
		}
		for (String fieldName : compulsoryFields) {
			Object value = table.getValue(row, fieldName);
			if (value == null)
				return true;
			Class<?> clazz = table.getField(fieldName).getFieldClass();
			// if string class, check "" 
			if (ClassLib.isStringType(clazz)) {
				if (value.equals("")) {
					return true;
				}
			}
			// if numeric class, check 0, 0.0 
			else if (ClassLib.isNumberType(clazz)){
				// Only Integer 0, Double 0.0 and Long 0 match here, since equals also compares the
				// boxed type; a Float or BigDecimal zero does not.
				if (value.equals(0) || value.equals(0.0)
						|| value.equals(0L)) {
					return true;
				}
			}
			// if boolean class, no value was assigned
			else if (ClassLib.isBooleanClass(clazz)) {
				if (!((boolean) value)) {
					return true;
				}
			}
			// if date type and empty date, empty
			else if (ClassLib.isDateType(clazz)) {
				if (DateLib.isEmptyDate((Date) value)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static SqlTable copyTable(SqlTable src) {
		return ClassLib.copyObject(src);
	}
	
	public static CawReportSqlTable copyTable(CawReportSqlTable src) {
		CawReportSqlTable tar = new CawReportSqlTable();
		for (SqlTableField field : src.getFields()) {
			tar.addField(field.getCopy());
		}
		// Rewinds the source cursor and walks every row, so the source's cursor position is
		// changed by the copy.
		src.resetToFirst();
		while (src.next()) {
			SqlTableLib.copyRow(src.thisRec(), src, tar);
		}
		return tar;
	}
	
	/** 
	 * check if duplicated entry key was inputted
	 * @param data
	 * @param keyFields
	 * @param rowIndex
	 * @param values
	 * @return	true if duplicated entry exist
	 * 			false if no such case
	 */
	public static boolean hasDuplicatedValue(SqlTable data, final String[] keyFields, final int rowIndex, final Object[] values) {
		// The locate succeeds on the first row other than rowIndex where every key field equals
		// values. A null cell value throws.
		TableLocateForAdapter locate = new TableLocateForAdapter(data) {

			@Override
			public boolean condition() {
				// The row being edited is skipped so it never counts as its own duplicate;
				// values[i] pairs with keyFields[i].
				if (rowIndex != srcRow) {
					for (int i = 0;i < keyFields.length; i ++) {
						if ( !src.getValue(srcRow, keyFields[i]).equals(values[i]))
							return false;
					}
					return true;
				}
				return false;
			}
		};
		int index = locate.action();
		
		return index > 0;
	}
	
	/**
	 * Groups rows by keyFields and reports true when any group has more than one row. When
	 * emptyFields is given, only rows empty in those fields take part. Example: key values A, A, B
	 * give group A a count of 2, so the result is true.
	 */
	public static boolean hasDuplicatedValue(SqlTable data, final String[] emptyFields, String[] keyFields) {
		TableGroupSelectAdapter select = new TableGroupSelectAdapter(data) {
			@Override
			public boolean condition() {
				if (!ListLib.isEmptyArray(emptyFields)
						&& !SqlTableLib.isEmptyRow(src, srcRow, Arrays.asList(emptyFields))) {
					return false;
				} 
				return true;
			}
			@Override
			public boolean having(SqlTable result, int row) {
				return result.getDouble(row, "tgsa_caw_count") > 1;
			}

		};
		select.setGroupFields(Arrays.asList(keyFields));
		SqlTable dupLot = select.action();
		if (dupLot.size() > 0) {	// duplicated lot existed
			return true;
		}
		return false;
	}

	/**
	 * Both forms allow an overwrite when empties are permitted or the value is non-empty, meaning
	 * non-zero for long and StringLib.isNotEmpty for text.
	 */
	public static boolean canOverWrite(long value, boolean allowEmpty) {
		return allowEmpty || value != 0;
	}
	
	public static boolean canOverWrite(String value, boolean allowEmpty) {
		return allowEmpty || StringLib.isNotEmpty(value);
	}

}
