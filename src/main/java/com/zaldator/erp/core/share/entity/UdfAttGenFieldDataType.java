/*
 * Eight constants; name() and valueOf use the exact mixed casing shown, such as year_gcDate.
 */
package com.zaldator.erp.core.share.entity;

public enum UdfAttGenFieldDataType {
    year_gcDate,
    month_gcDate,
    day_gcDate,
    serialNo,
    specialStr,
    entityField,
    lineBreak,
    formula
}
