package com.zaldator.web;

import java.util.HashSet;
import java.util.List;

/**
 * Helpers for comparing two versions of a record.
 */
public class VersionCompareUtil {

    /**
     * A locator for a multi-value lookup field whose ids differ between the two versions (order
     * and repeats aside), or null when they hold the same ids.
     */
    public static FieldLocator compareMultiLookup(List<Long> ids, List<Long> oldIds, String locatorKey, String mess) {
        if (new HashSet<>(ids).equals(new HashSet<>(oldIds))) {
            return null;
        }
        FieldLocator locator = new FieldLocator(locatorKey);
        locator.setData("diffMode", "modify");
        locator.setData("mess", mess);
        locator.setData("value", oldIds.toString());
        return locator;
    }
}
