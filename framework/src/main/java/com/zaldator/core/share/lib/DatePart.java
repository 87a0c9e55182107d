package com.zaldator.core.share.lib;

/**
 * The part of a date that DateLib adds, counts or reads. Day_Month is the day within the month.
 */
public enum DatePart {
    Quarter, Month, Day_Month, Year, Hour, Day;
}
