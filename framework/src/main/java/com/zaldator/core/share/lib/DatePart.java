package com.zaldator.core.share.lib;

public enum DatePart {
    Quarter, Month, Day_Month, Year, Hour, Day;
}
