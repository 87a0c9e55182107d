/*
 * Decides whether a source record and a target record match under a set of bank rules, and
 * classifies table fields as string, number or date for those rules. Each rule row names a
 * srcField and a tarField as "table.field". getFieldType looks the field up in the data dictionary
 * and maps its default pattern to a type. chkBankRuleValid uses that type to pick a string, date
 * or number comparison. Rows are grouped by their group column, and the first group whose rules
 * all hold makes the check pass; date and number formulas run through FormulaLib in calcForluma.
 */
package com.zaldator.erp.ac.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udf.FormulaLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BankRuleUtil {
    /**
     * Field types a bank rule can compare; getValue gives the text that getFieldType returns and
     * chkBankRuleValid compares against.
     */
    public enum BankRuleFieldType {
        string("string"),
        number("number"),
        date("date");

        private String value = "";

        BankRuleFieldType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Splits at each dot and uses the first two parts, e.g. "bankStmt.debit" gives table bankStmt
     * and field debit; a name with no dot leaves both parts empty.
     */
    public static String getFieldType(String tableFieldName){
        String tableName = "";
        String fieldName = "";
        String[] tableField = tableFieldName.split("\\.");
        if (tableField != null && tableField.length >= 2) {
            tableName = tableField[0];
            fieldName = tableField[1];
        }
        return getFieldType(tableName, fieldName);
    }

    public static String getFieldType(String tableName, String fieldName){
        DdTable ddt = CawGlobal.getDDTable(tableName);
        String curFieldName = fieldName;
        // debit and credit are numbers in every table, decided before the data dictionary is
        // consulted.
        if (MacUtil.isIn(curFieldName, new String[]{"debit", "credit"})) {
            return BankRuleFieldType.number.getValue();
        }

        // A _code field is typed by its underlying column, so "cus_code" is looked up as "cus";
        // replace removes every occurrence of _code in the name, not only the trailing one.
        if (curFieldName.endsWith("_code")) {
            curFieldName = curFieldName.replace("_code", "");
        }

        // Only a column with a non-empty default pattern can be typed; any other field falls
        // through to the empty string.
        if (ddt != null && ddt.getColumn().get(curFieldName) != null
                && !StringLib.isEmpty(ddt.getColumn().get(curFieldName).getDefPattern())) {

            String patternName = ddt.getColumn().get(curFieldName).getDefPattern();
            CawPattern pattern = CawGlobal.getPattern(patternName);

            if (pattern != null) {
                // Options and lookup patterns count as strings whatever their type, so a lookup
                // column is compared by its code text.
                if (pattern instanceof OptionsPattern
                        || pattern instanceof LookupPattern || pattern.getType().equals("text")) {
                    return BankRuleFieldType.string.getValue();
                } else if (pattern.getType().equals("number")) {
                    return BankRuleFieldType.number.getValue();
                } else if (pattern.getType().equals("date")) {
                    return BankRuleFieldType.date.getValue();
                }
            }
        }
        // An empty result means no known type: isSameFieldType then reports false, and
        // chkBankRuleValid runs no comparison for that rule.
        return "";
    }

    public static boolean isSameFieldType(String tableFieldName1, String tableFieldName2){
        String type1 = getFieldType(tableFieldName1);
        String type2 = getFieldType(tableFieldName2);
        // Two untyped fields are not the same type even though their empty type strings are equal.
        return !type1.isEmpty() && type1.equals(type2);
    }

    /**
     * Record numbers in bankrulet are 1-based, as the checks against 1 and size() show. Rules of
     * one group must sit on adjacent rows because group boundaries are found by comparing
     * neighbouring rows. groupValid is a single flag carried from row to row.
     */
    public static boolean chkBankRuleValid(SqlTable bankrulet, SqlTable src, int srcRec, SqlTable tar, int tarRec){
        boolean groupValid = false;

        // rules of one group must all match; the first fully matching group makes the whole set valid
        for (int bankruletRec : bankrulet) {
            // The group is read even for a disabled row because the boundary check at the end of
            // the loop needs it.
            int group = bankrulet.getInteger(bankruletRec, "group");
            if (!bankrulet.getBoolean(bankruletRec, "disabled")){
                // A rule is evaluated only on the first row, at the start of a new group, or when
                // the previous row of the same group left groupValid true. Once a rule fails, the
                // later rules of that group are skipped and groupValid stays false. Example: group
                // 1 holds rows 1 and 2; if row 1 fails, row 2 is not evaluated and group 1 is
                // rejected.
                if (bankruletRec == 1 || group != bankrulet.getInteger(bankruletRec - 1, "group")
                        || group == bankrulet.getInteger(bankruletRec - 1, "group") && groupValid){
                    String srcField = bankrulet.getValueStr(bankruletRec, "srcField");
                    String tarField = bankrulet.getValueStr(bankruletRec, "tarField");

                    String srcTableName = "";
                    String srcFieldName = "";
                    String[] tableField = srcField.split("\\.");
                    if (tableField != null && tableField.length >= 2) {
                        srcTableName = tableField[0];
                        srcFieldName = tableField[1];
                    }
                    String tarTableName = "";
                    String tarFieldName = "";
                    tableField = tarField.split("\\.");
                    if (tableField != null && tableField.length >= 2) {
                        tarTableName = tableField[0];
                        tarFieldName = tableField[1];
                    }
                    // The type comes from the source field alone; the target field is read as the
                    // same kind of value.
                    String fieldType = getFieldType(srcField);
                    if (fieldType.equals(BankRuleFieldType.string.getValue())){
                        // For a _code field the id column without the suffix is read and resolved
                        // to its code through that column's default pattern, so code text is
                        // compared rather than ids.
                        boolean isSrcFieldLookup = srcFieldName.endsWith("_code");
                        String srcValue = src.getValueStr(srcRec, srcFieldName);
                        if (isSrcFieldLookup) {
                            srcFieldName = srcFieldName.replace("_code", "");
                            long srcFieldId = src.getLong(srcRec, srcFieldName);
                            String pattern = "";
                            if (CawGlobal.getDDTable(srcTableName) != null
                                    && CawGlobal.getDDTable(srcTableName).getColumn().get(srcFieldName) != null) {
                                pattern = CawGlobal.getDDTable(srcTableName).getColumn().get(srcFieldName).getDefPattern();
                            }
                            StLookupDto dto = StLookupLib.getDto(pattern, srcFieldId);
                            srcValue = dto.getCode();
                        }

                        boolean isTarFieldLookup = tarFieldName.endsWith("_code");
                        String tarValue = tar.getValueStr(tarRec, tarFieldName);
                        if (isTarFieldLookup) {
                            tarFieldName = tarFieldName.replace("_code", "");
                            long tarFieldId = tar.getLong(tarRec, tarFieldName);
                            String pattern = "";
                            if (CawGlobal.getDDTable(tarTableName) != null
                                    && CawGlobal.getDDTable(tarTableName).getColumn().get(tarFieldName) != null) {
                                pattern = CawGlobal.getDDTable(tarTableName).getColumn().get(tarFieldName).getDefPattern();
                            }
                            StLookupDto dto = StLookupLib.getDto(pattern, tarFieldId);
                            tarValue = dto.getCode();
                        }

                        boolean caseSensitive = bankrulet.getBoolean(bankruletRec, "caseSensitive");
                        boolean exactMatch = bankrulet.getBoolean(bankruletRec, "exactMatch");
                        boolean substring = bankrulet.getBoolean(bankruletRec, "substring");
                        boolean startWith = bankrulet.getBoolean(bankruletRec, "startWith");
                        // Lower-casing both sides makes the comparison case-insensitive. The flags
                        // are tried in the order exactMatch, substring, startWith, and only the
                        // first one set is used.
                        if (!caseSensitive){
                            srcValue = srcValue.toLowerCase();
                            tarValue = tarValue.toLowerCase();
                        }
                        // If none of exactMatch, substring and startWith is set, groupValid keeps
                        // the value left by the previous rule.
                        if (exactMatch){
                            groupValid = srcValue.equals(tarValue);
                        }
                        else if (substring){
                            // Containment is tested both ways, so "ABC" matches "ABC LTD"
                            // whichever side holds which. An empty value is contained in every
                            // string, so it matches any other value.
                            groupValid = srcValue.contains(tarValue) || tarValue.contains(srcValue);
                        }
                        else if (startWith){
                            // As substring, either side may start with the other's text.
                            groupValid = srcValue.startsWith(tarValue) || tarValue.startsWith(srcValue);
                        }
                    }
                    else if (fieldType.equals(BankRuleFieldType.date.getValue())){
                        boolean dateDiffAllow = bankrulet.getBoolean(bankruletRec, "dateDiffAllow");
                        String dateFormula = bankrulet.getValueStr(bankruletRec, "dateFormula");
                        int dateDiff = (int)bankrulet.getValueNum(bankruletRec, "dateDiff");
                        Date srcValue = (Date)src.getValue(srcRec, srcFieldName);
                        Date tarValue = (Date)tar.getValue(tarRec, tarFieldName);
                        // diff starts as the day difference from DateLib and is replaced by the
                        // formula result when a date formula is set.
                        int diff = DateLib.dateDiff(srcValue, tarValue, "day");
                        boolean formulaFailed = false;
                        if (!dateFormula.isEmpty()){
                            Map<String, Object> formulaData = new HashMap<>();
                            // Formula variables are named table_field, e.g. the source field
                            // bankStmt.tDate is passed as bankStmt_tDate.
                            formulaData.put(srcTableName + "_" + srcFieldName, src.getValue(srcRec, srcFieldName));
                            formulaData.put(tarTableName + "_" + tarFieldName, tar.getValue(tarRec, tarFieldName));
                            double formulaDiff = calcForluma(dateFormula, formulaData);
                            formulaFailed = Double.isNaN(formulaDiff);
                            // The formula result is truncated to whole days, e.g. 2.7 becomes 2.
                            diff = (int)formulaDiff;
                        }
                        if (formulaFailed){
                            groupValid = false;
                        }
                        else if (!dateDiffAllow){
                            groupValid = diff == 0;
                        }
                        else{
                            // With a tolerance the sign of diff is ignored: a dateDiff of 3
                            // accepts any difference from -3 to 3 days.
                            groupValid = (int)MathLib.abs(diff) <= dateDiff;
                        }
                    }
                    else if (fieldType.equals(BankRuleFieldType.number.getValue())){
                        boolean numDiffAllow = bankrulet.getBoolean(bankruletRec, "numDiffAllow");
                        String numFormula = bankrulet.getValueStr(bankruletRec, "numFormula");
                        double numDiff = bankrulet.getValueNum(bankruletRec, "numDiff");
                        double srcValue;
                        double tarValue;
                        srcValue = src.getValueNum(srcRec, srcFieldName);
                        tarValue = tar.getValueNum(tarRec, tarFieldName);
                        // Without a formula the difference is the source value minus the target
                        // value; a formula replaces it entirely.
                        double diff = srcValue - tarValue;
                        if (!numFormula.isEmpty()){
                            Map<String, Object> formulaData = new HashMap<>();
                            formulaData.put(srcTableName + "_" + srcFieldName, src.getValue(srcRec, srcFieldName));
                            formulaData.put(tarTableName + "_" + tarFieldName, tar.getValue(tarRec, tarFieldName));
                            diff = calcForluma(numFormula, formulaData);
                        }
                        boolean formulaFailed = Double.isNaN(diff);
                        // Rounding to 8 decimals removes floating-point noise, so 0.1 + 0.2 - 0.3
                        // counts as zero in an exact comparison.
                        diff = formulaFailed ? diff : MathLib.round(diff,8);
                        if (formulaFailed){
                            groupValid = false;
                        }
                        else if (!numDiffAllow){
                            groupValid = diff == 0;
                        }
                        else{
                            // Example: source 100.005, target 100, numDiffAllow set and numDiff
                            // 0.01 give diff 0.005, so the rule holds.
                            groupValid = MathLib.abs(diff) <= numDiff;
                        }
                    }
                }
            }

            // The set is valid as soon as the last row of a group leaves groupValid true,
            // either because it is the last row of the table or because the next row starts a
            // new group. Disabled rows are checked too, so a disabled row at the end of a group
            // does not keep that group from being accepted.
            if ((bankruletRec == bankrulet.size()
                    || group != bankrulet.getInteger(bankruletRec + 1, "group"))
                    && groupValid) {
                return true;
            }
        }
        // No group was accepted, which includes an empty rule table.
        return false;
    }

    /**
     * Runs the formula and returns its numeric result. A NaN result is printed and returned as NaN,
     * which the callers treat as a rule that does not match.
     */
    private static double calcForluma(String formula, Map<String, Object> formulaData) {
        FormulaDto dto = new FormulaDto();
        dto.setFormula(formula);
        dto.setData(formulaData);
        // Asks FormulaLib for a numeric result.
        dto.setType(FormulaReturnType.NUMBER);

        // The result stays NaN unless the run yields a value whose text form is not NaN.
        double uc = Double.NaN;

        Object value = FormulaLib.run(dto);
        // Comparing the text form catches a NaN result before it is converted to a double.
        if (ConvertLib.toString(value).equals("NaN")) {
            System.out.println("Formula calculate error : " + formula);
        } else {
            uc = ConvertLib.toDouble(value);
        }

        return uc;
    }

}
