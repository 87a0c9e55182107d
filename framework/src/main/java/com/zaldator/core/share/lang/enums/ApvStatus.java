package com.zaldator.core.share.lang.enums;

/**
 * Approval status of a record, as its status column holds it.
 */
public enum ApvStatus {
    Approved("Y");

    private final String value;

    ApvStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
