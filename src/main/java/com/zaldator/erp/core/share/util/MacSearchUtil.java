/*
 * Builds one SQL where-clause fragment from a FormatCond search condition and appends it to a
 * caller's StringBuilder. getCondition decides whether the left field belongs to the main table or
 * the footer table, reads that column's default pattern from the data dictionary, and rewrites the
 * table prefix to the alias mm or ff. appendCondition then normalises the operator and resolves
 * the right-hand value through the two getFieldValue overloads. The first overload evaluates
 * formulas, and the second quotes, casts or converts the result by pattern type.
 */
package com.zaldator.erp.core.share.util;

import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.search.FieldMode;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchOperator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udf.FormulaLib;

public class MacSearchUtil {

	public static void getCondition(StringBuilder whereSb, FormatCond myCond, String mainTableName, String mainFooterName) {
		String lf = myCond.getLeftField();
		String patternName;
		// The main table wins unless the footer name itself contains the main name and the field
		// uses the footer. For example, with main "order", footer "order_t" and field
		// "order_t.qty", the field goes to the footer branch.
		if (lf.contains(mainTableName) && !(mainFooterName != null && mainFooterName.contains(mainTableName) && lf.contains(mainFooterName))) {
			DdTable table = CawGlobal.getDDTable(mainTableName);
			// Skips the table name plus one separator character, so "order.qty" looks up column
			// "qty".
			DdColumn field = table.getColumn().get(lf.substring(mainTableName.length() + 1));
			patternName = field.getDefPattern();
			// alias the main table as "mm"
			if (lf.contains(mainTableName + ".")) {
				lf = lf.replace(mainTableName + ".", "mm.");
			} else {
				lf = lf.replace(mainTableName, "mm");
			}
		} else {
			// Any field not claimed by the main table is resolved against the footer, so
			// mainFooterName must be set in that case.
			DdTable table = CawGlobal.getDDTable(mainFooterName);
			DdColumn field = table.getColumn().get(lf.substring(mainFooterName.length() + 1));
			patternName = field.getDefPattern();
			// alias the footer table as "ff"
			if (lf.contains(mainFooterName + ".")) {
				lf = lf.replace(mainFooterName + ".", "ff.");
			} else {
				lf = lf.replace(mainFooterName, "ff");
			}
		}
		appendCondition(whereSb, myCond, lf, patternName);
	}

	public static void appendCondition(StringBuilder whereSb, FormatCond myCond, String lf, String patternName) {

		// A null condition appends nothing at all.
		if (myCond == null) {
			return;
		}

		final String SPACE = " ";

		String myOperator = "";

		if (myCond.getOperator() != null) {
			myOperator = myCond.getOperator().trim().toLowerCase();
		}

		// A missing or blank operator means equality.
		if (myOperator.isEmpty()) {
			myOperator = SearchOperator.equal.value();
		}

		boolean isLike = myOperator.equals(SearchOperator.like.value()) || myOperator.equals(SearchOperator.unlike.value());

		boolean isIn = myOperator.equals(SearchOperator.in.value()) || myOperator.equals(SearchOperator.notin.value());

		// "within" is a date range written as SQL between; the flag also keeps getFieldValue from
		// quoting the raw "from,to" text.
		boolean isDateBetween = "within".equals(myOperator);

		if (isDateBetween) {
			myOperator = "between";
		}

		String andOr = myCond.getAndOr();

		// Every fragment starts with its connector, so consecutive calls read like "and a = 1 or b
		// = 2".
		if (andOr.isEmpty()) {
			andOr = "and";
		}

		int rfMode = myCond.getRightFieldMode();
		String rf = myCond.getRightField();

		CawPattern pattern = CawGlobal.getPattern(patternName);

		rf = getFieldValue(pattern, rfMode, rf, isLike, isIn, isDateBetween);

		// Output order is connector, left brackets, field, operator, value, right brackets,
		// separated by single spaces.
		whereSb.append(andOr);
		whereSb.append(SPACE);

		whereSb.append(myCond.getLeftBrackets());
		whereSb.append(SPACE);

		whereSb.append(lf);
		whereSb.append(SPACE);

		whereSb.append(myOperator);
		whereSb.append(SPACE);

		if (isDateBetween) {

			final String nowTime = DateLib.dateTimeToString(DateLib.getCurTime());

			// With no range given, the range runs from the current time to the current time.
			if (StringLib.isEmpty(rf)) {
				whereSb.append("'");
				whereSb.append(nowTime);
				whereSb.append("' and '");
				whereSb.append(nowTime);
				whereSb.append("'");
			} else {

				// Needs exactly two comma-separated parts, e.g. "a,b" becomes 'a' and 'b'; any
				// other count falls back to the current time.
				final String[] drs = rf.split(",");

				if (drs.length != 2) {
					whereSb.append("'");
					whereSb.append(nowTime);
					whereSb.append("' and '");
					whereSb.append(nowTime);
					whereSb.append("'");
				} else {
					whereSb.append("'");
					whereSb.append(drs[0].replaceAll("'", "''"));
					whereSb.append("' and '");
					whereSb.append(drs[1].replaceAll("'", "''"));
					whereSb.append("'");
				}

			}
		} else if (isIn) {
			// In and not-in values are used exactly as given and only wrapped in parentheses.
			whereSb.append("( ");
			whereSb.append(rf);
			whereSb.append(" )");
		} else {
			whereSb.append(rf);
		}

		whereSb.append(myCond.getRightBrackets());
		whereSb.append(SPACE);
	}

	/**
	 * A null value becomes an empty literal. The value mode passes the text straight on. The
	 * formula mode first runs it through FormulaLib, using a return type taken from the pattern.
	 * An empty final result also becomes ''.
	 */
	private static String getFieldValue(CawPattern pattern, int mode, String field, boolean isLike, boolean isIn, boolean isDateBetween) {
		if (field == null) {
			return "''";
		}

		if (mode == (FieldMode.value.value())) {
			field = getFieldValue(pattern, field, isLike, isIn, isDateBetween);
		} else if (mode == (FieldMode.value_formula.value())) {
			FormulaDto formulaDto = new FormulaDto();
			formulaDto.setFormula(field);
			if (pattern != null) {
				switch (pattern.getType()) {
				case "date":
					// A date range formula must return plain text so it can still be split on the
					// comma.
					if (isDateBetween) {
						formulaDto.setType(FormulaReturnType.STRING);
					} else {
						if (StringLib.isEqual("datetime", pattern.getCode())) {
							formulaDto.setType(FormulaReturnType.DATETIME);
						} else {
							formulaDto.setType(FormulaReturnType.DATE);
						}
					}
					break;
				case "number":
					formulaDto.setType(FormulaReturnType.NUMBER);
					break;
				case "boolean":
					formulaDto.setType(FormulaReturnType.BOOLEAN);
					break;
				}
			}
			final String value = FormulaLib.run(formulaDto);
			field = getFieldValue(pattern, value, isLike, isIn, isDateBetween);
		}

		if (field.isEmpty()) {
			return "''";
		}

		return field;
	}

	/**
	 * Converts one literal by pattern type; in and range values are returned untouched.
	 */
	private static String getFieldValue(CawPattern pattern, String field, boolean isLike, boolean isIn, boolean isDateBetween) {
		if (isIn || isDateBetween) {
			return field;
		} else if (pattern != null && pattern.getType().equals("date")) {
			// Date values are sent as CAST('value' as date) with embedded quotes doubled.
			return "CAST('" + field.replaceAll("'", "''") + "' as date)";
		} else if (pattern != null && pattern.getType().equals("boolean")) {
			if (ConvertLib.toBoolean(field)) {
				return "1";
			} else {
				return "0";
			}
		} else if (pattern != null && pattern.getType().equals("number")) {
			// An empty or non-numeric value such as "12a" is replaced by 0.
			if (field.isEmpty()) {
				return "0";
			}

			if (!MathLib.digitalPP.matcher(field).matches()) {
				return "0";
			}
			return field;
		} else {
			// Like values are uppercased and wrapped in % unless they already start or end with
			// one, so "ab" becomes N'%AB%'.
			if (isLike) {
				if (field.startsWith("%") || field.endsWith("%")) {
					return "N'" + field.toUpperCase().replaceAll("'", "''") + "'";
				} else {
					return "N'%" + field.toUpperCase().replaceAll("'", "''") + "%'";
				}
			} else {
				// Other text becomes an N-prefixed literal with single quotes doubled.
				return "N'" + field.replaceAll("'", "''") + "'";
			}
		}
	}
}
