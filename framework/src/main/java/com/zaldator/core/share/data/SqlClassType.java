package com.zaldator.core.share.data;

/**
 * The kind of data a table column holds: text, image bytes, number, boolean, date, date with time.
 */
public enum SqlClassType {
    Str, Img, Num, Boolean, Date, DateTime, Other;
}
