/*
 * Holds a screen right as a set of function names plus field rights per table and column. Each
 * isXxx getter calls withRight with one of the constants, so a function is allowed exactly when
 * its string is in the set. A function outside the constants is checked the same way through
 * withRight. Both collections are final and handed out live, so callers grant rights by adding to
 * getRights or by putting into getFieldRights.
 */
package com.zaldator.core.share.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A user's rights on a screen (menu) in a business entity: the functions allowed (visit, save,
 * save_new, delete, print, ... and any function the screen offers) and the rights on each field
 * of its tables (table, then column).
 */
public class FrameRight implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String VISIT = "visit";
    public static final String SAVE = "save";
    public static final String SAVE_NEW = "save_new";
    public static final String SAVE_OTHER = "save_other";
    /**
     * "saveAs" is camel case, unlike the underscore names of the others, and stored strings must
     * match it exactly.
     */
    public static final String SAVE_AS = "saveAs";
    public static final String SAVE_AS_OTHER = "saveAs_other";
    public static final String OPEN_OTHER = "open_other";
    public static final String DELETE = "delete";
    public static final String DELETE_OTHER = "delete_other";
    public static final String DELETE_APV = "delete_apv";
    public static final String PRINT = "print";
    public static final String PREVIEW = "preview";

    /**
     * LinkedHashSet keeps one copy of each function, in the order they were first added.
     */
    private final Set<String> rights = new LinkedHashSet<>();
    /**
     * This class never fills the map, and a table or column missing from it gives null from the
     * lookups.
     */
    private final Map<String, Map<String, FieldRight>> fieldRights = new HashMap<>();

    public FrameRight() {
    }

    /** A right with the functions given. */
    public FrameRight(String... functions) {
        for (String function : functions) {
            rights.add(function);
        }
    }

    /** Whether the function is allowed. */
    public boolean withRight(String function) {
        // The match is exact and case-sensitive, so "Save" does not grant SAVE ("save").
        return rights.contains(function);
    }

    public Set<String> getRights() {
        return rights;
    }

    public Map<String, Map<String, FieldRight>> getFieldRights() {
        return fieldRights;
    }

    public boolean isVisit() {
        return withRight(VISIT);
    }

    public boolean isSave() {
        return withRight(SAVE);
    }

    public boolean isSave_new() {
        return withRight(SAVE_NEW);
    }

    public boolean isSave_other() {
        return withRight(SAVE_OTHER);
    }

    public boolean isSaveAs() {
        return withRight(SAVE_AS);
    }

    public boolean isSaveAs_other() {
        return withRight(SAVE_AS_OTHER);
    }

    public boolean isOpen_other() {
        return withRight(OPEN_OTHER);
    }

    public boolean isDelete() {
        return withRight(DELETE);
    }

    public boolean isDelete_other() {
        return withRight(DELETE_OTHER);
    }

    public boolean isDelete_apv() {
        return withRight(DELETE_APV);
    }

    public boolean isPrint() {
        return withRight(PRINT);
    }

    public boolean isPreview() {
        return withRight(PREVIEW);
    }
}
