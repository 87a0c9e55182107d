/*
 * Keeps two static reverse indexes, each mapping a source module to the modules that reference it:
 * one for ordinary sources and one for dep-utilised sources. The add methods create their map on
 * first use and record each referencing module only once per source. The get methods return null
 * when nothing is recorded for a source.
 */
package com.zaldator.erp.ac.share.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BsFlowAccLib {

    /**
     * Maps a source module to the modules that refer to it; it stays null until addSource is first
     * called.
     */
    private static Map<String, List<String>> refSourceMap;

    private static Map<String, List<String>> refDepUtilisedSourceMap;

    /**
     * For example, calling addSource("ar", "so") and then addSource("ap", "so") gives "so" the
     * list [ar, ap]; repeating either call changes nothing.
     */
    public static void addSource(String curModule, String sourceModule) {

        if (refSourceMap == null)
            refSourceMap = new HashMap<>();

        List<String> refList = refSourceMap.get(sourceModule);

        if (refList == null)
            refList = new ArrayList<>();

        if (!refList.contains(curModule))
            refList.add(curModule);

        refSourceMap.put(sourceModule, refList);
    }

    /**
     * Returns the stored list itself rather than a copy, or null when the source is unknown or
     * nothing has been added yet.
     */
    public static List<String> getRefModule(String sourceModule) {
        if (refSourceMap != null && refSourceMap.containsKey(sourceModule)) {
            return refSourceMap.get(sourceModule);
        } else
            return null;
    }

    /**
     * Works like addSource, but records into the separate dep-utilised index.
     */
    public static void addDepUtilisedSource(String curModule, String sourceModule) {

        if (refDepUtilisedSourceMap == null)
            refDepUtilisedSourceMap = new HashMap<>();

        List<String> refList = refDepUtilisedSourceMap.get(sourceModule);

        if (refList == null)
            refList = new ArrayList<>();

        if (!refList.contains(curModule))
            refList.add(curModule);

        refDepUtilisedSourceMap.put(sourceModule, refList);
    }

    /**
     * Returns the stored list itself, or null when nothing is recorded for the source.
     */
    public static List<String> getDepUtilisedRefModule(String sourceModule) {
        if (refDepUtilisedSourceMap != null && refDepUtilisedSourceMap.containsKey(sourceModule)) {
            return refDepUtilisedSourceMap.get(sourceModule);
        } else
            return null;
    }
}
