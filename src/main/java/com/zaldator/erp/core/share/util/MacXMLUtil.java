/*
 * Writes the columns and rows of a SqlTable as text shaped like "(`a`,`b`) values
 * (1,'x'),(2,'y')". The overloads only fill in defaults: aliases equal the field names, rows run
 * from 1 to the table size, and escaping is on. The last overload does all the work. It returns
 * null when its arguments fail its checks.
 */
package com.zaldator.erp.core.share.util;

import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;

public class MacXMLUtil {

	public static String buildXmlString(SqlTable srcTable, String[] fieldList) {
		return buildXmlString(srcTable, fieldList, fieldList);
	}

	public static String buildXmlString(SqlTable srcTable, String[] fieldList, String[] aliasNames) {
		return buildXmlString(srcTable, fieldList, aliasNames, 1);
	}

	public static String buildXmlString(SqlTable srcTable, String[] fieldList, int startRow) {
		return buildXmlString(srcTable, fieldList, startRow, srcTable.size());
	}

	public static String buildXmlString(SqlTable srcTable, String[] fieldList, int startRow, int endRow) {
		return buildXmlString(srcTable, fieldList, fieldList, startRow, endRow);
	}

	public static String buildXmlString(SqlTable srcTable, String[] fieldList, String[] aliasNames, int startRow) {
		return buildXmlString(srcTable, fieldList, aliasNames, startRow, srcTable.size());
	}

	public static String buildXmlString(SqlTable srcTable, String[] fieldList, String[] aliasNames, int startRow, int endRow) {
		return buildXmlString(srcTable, fieldList, aliasNames, startRow, endRow, true);
	}

	public static String buildXmlString(SqlTable srcTable, String[] fieldList, String[] aliasNames, int startRow, int endRow,
			 boolean needEscape) {
		if (srcTable == null) {
			return null;
		}

		// Rows are 1-based and inclusive; an out-of-range start, a start after the end, or an end
		// past the table size yields null.
		if (startRow < 1 || startRow > srcTable.size()) {
			return null;
		}

		if (startRow > endRow || endRow > srcTable.size()) {
			return null;
		}

		// Without aliases each column is named by its field; with aliases the two arrays must
		// match in length.
		if (ListLib.isEmptyArray(aliasNames)) {
			aliasNames = fieldList;
		} else {
			if (fieldList.length != aliasNames.length) {
				return null;
			}
		}

		String c = "";

		// With escaping, text values are wrapped in two single quotes each instead of one.
		if (needEscape) {
			c = "''";
		} else {
			c = "'";
		}

		final StringBuilder xmlString = new StringBuilder();
		xmlString.append("(");

		for (int i = 0; i < fieldList.length; i++) {
			// Fields missing from the table are skipped here and in every row, so headers and
			// values stay aligned by index.
			if (srcTable.isFieldExist(fieldList[i])) {
				xmlString.append("`" + aliasNames[i] + "`,");
			}
		}

		// Removes the trailing comma left by the loop.
		xmlString.deleteCharAt(xmlString.length() - 1);
		xmlString.append(")");

		xmlString.append(" values ");

		for (int i = startRow; i <= endRow; i++) {
			xmlString.append("(");

			for (String fieldName : fieldList) {
				if (srcTable.isFieldExist(fieldName)) {

					SqlClassType fieldType = srcTable.getField(fieldName).getClassType();

					// Numbers and booleans are written unquoted; other values are quoted with
					// inner quotes doubled. For example, O'Neil without escaping becomes
					// 'O''Neil'.
					if (ClassLib.isNumberType(fieldType)) {
						xmlString.append(srcTable.getValueNum(i, fieldName) + ",");
					} else if (ClassLib.isBooleanType(fieldType)) {
						xmlString.append(ConvertLib.toString(srcTable.getValueStr(i, fieldName)) + ",");
					}
					else {
						xmlString.append(c + ConvertLib.toString(srcTable.getValueStr(i, fieldName)).replaceAll("'", "''")
								+ c + ",");
					}
				}
			}

			xmlString.deleteCharAt(xmlString.length() - 1);
			xmlString.append("),");
		}

		// For an empty table, a placeholder row holds -1 for numbers and a quoted space otherwise.
		if (srcTable.size() == 0) {
			xmlString.append("(");

			for (String fieldName : fieldList) {
				if (srcTable.isFieldExist(fieldName)) {
					SqlClassType fieldType = srcTable.getField(fieldName).getClassType();

					if (ClassLib.isNumberType(fieldType)) {
						xmlString.append("-1,");
					} else {
						xmlString.append(c + " " + c + ",");
					}
				}
			}

			xmlString.deleteCharAt(xmlString.length() - 1);
			xmlString.append("),");
		}

		// Drops the comma after the last row.
		xmlString.deleteCharAt(xmlString.length() - 1);

		return xmlString.toString();
	}
}
