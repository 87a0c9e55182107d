/*
 * Keeps one process-wide static list of option fields that callers append to and search by option
 * value; every caller shares the same list, and appending keeps duplicates.
 */
package com.zaldator.erp.ac.share.meta.voucherOption;

import java.util.ArrayList;
import java.util.List;

public class VoucherOptionLib {

    static List<VoucherOptionField> fieldList = new ArrayList<VoucherOptionField>();

    /**
     * Returns the live shared list, so changes made through it affect every later lookup.
     */
    public static List<VoucherOptionField> getFieldList() {
        return fieldList;
    }

    public static void addField(VoucherOptionField field) {
        fieldList.add(field);
    }

    /**
     * Linear scan using exact, case-sensitive equals; returns true at the first field whose option
     * value matches, and false for an empty list.
     */
    public static boolean isFieldExists(String fieldName) {
        for (VoucherOptionField optionField : fieldList) {
            if (optionField.getOptionValue().equals(fieldName)) {
                return true;
            }
        }
        return false;
    }

}
