package com.zaldator.core.share.dto;

/** What a user may do with a field, from most to least: edit, read, see it masked, not see it. */
public enum FieldRight {
    editable(0), readonly(1), censored(2), hidden(3);

    private final int level;

    FieldRight(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /** The right of the level; editable for an unknown level. */
    public static FieldRight getFieldRight(int level) {
        for (FieldRight right : values()) {
            if (right.level == level) {
                return right;
            }
        }
        return editable;
    }
}
