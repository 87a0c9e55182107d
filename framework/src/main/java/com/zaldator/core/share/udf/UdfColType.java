/*
 * Column types of user-defined fields; getValue gives each type's name, but "boolean" for
 * boolean_, since boolean is a Java keyword.
 */
package com.zaldator.core.share.udf;

/** The types a user-defined column can have. */
public enum UdfColType {
    string, text, number, date, datetime, boolean_("boolean"), lookup, options, image;

    private final String value;

    UdfColType() {
        this.value = name();
    }

    UdfColType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
