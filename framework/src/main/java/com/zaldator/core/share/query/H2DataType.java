package com.zaldator.core.share.query;

public enum H2DataType {
    Auto, DECIMAL;
}
