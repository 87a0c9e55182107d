/*
 * Answers import and export requests for the ce01_consign module with the columns and tables to
 * skip. Each public method passes a direction flag to one private builder, which returns null for
 * any other module and otherwise fills a new collection through TrdgHandlerLib using beId.
 */
package com.zaldator.erp.consign.stCodeHandler;

import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.stCodeHandler.TrdgHandlerLib;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Skips system tables and columns on import and export.
 */
public class ConsignHandler extends EntityHandlerAdapter {

    public Map<String, Set<String>> getImportSkipColumn(final String moduleName, final long beId) {
        return getSkipColumn(true, moduleName, beId);
    }

    public Map<String, Set<String>> getExportSkipColumn(final String moduleName, final long beId) {
        return getSkipColumn(false, moduleName, beId);
    }

    private Map<String, Set<String>> getSkipColumn(final boolean isImport, final String moduleName, final long beId) {
        // Null, not an empty map, is returned for other modules, so callers must tell it apart
        // from nothing to skip.
        if (!MacUtil.matchAppModuleItself(moduleName, "ce01_consign")) {
            return null;
        }

        Map<String, Set<String>> skipMap = new HashMap<>();
        // The library's return value replaces skipMap, so whatever it returns is what the caller
        // gets.
        skipMap = TrdgHandlerLib.getSkipDualColumn(beId, moduleName, isImport, skipMap);

        return skipMap;
    }

    public Set<String> getImportSkipTable(final String moduleName, final long beId) {
        return getSkipTable(true, moduleName, beId);
    }

    public Set<String> getExportSkipTable(final String moduleName, final long beId) {
        return getSkipTable(false, moduleName, beId);
    }

    private Set<String> getSkipTable(final boolean isImport, final String moduleName, final long beId) {
        if (!MacUtil.matchAppModuleItself(moduleName, "ce01_consign")) {
            return null;
        }

        Set<String> skipSet = new HashSet<>();
        // As with columns, the returned set, not necessarily the one created above, is what goes
        // back.
        skipSet = TrdgHandlerLib.getSkipCwTable(beId, moduleName, isImport, skipSet);

        return skipSet;
    }
}
