package com.zaldator.core.share.util;

/**
 * Functions of a module that a user's menu rights may grant, by the code the rights list holds.
 */
public enum ModuleFuncRight {
    SAVE_OTHERUSER, SAVE, SAVE_NEW;

    public String getValue() {
        return name();
    }
}
