package com.zaldator.core.share.data;

public enum SqlClassType {
    Str, Img, Num, Boolean, Date, DateTime, Other;
}
