/*
 * Keeps a registry of entity-handler class names per module and answers code-to-id lookups through
 * those handlers. addHandler records a class name under a module or under ALL_MODULES. getHandlers
 * turns the names into one shared instance per class, created by reflection on first use.
 * getIdByCode asks those handlers first and, when none answers, searches by code and keeps the
 * result in the caller's lookupCaches map.
 */
package com.zaldator.core.share.handler;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchOperator;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entity handlers of the modules (EntityHandlerAdapter subclasses): those a module's
 * definition or a start hook registers for it, then those registered for every module
 * (under "*"), asked in that order.
 */
public class EntityHandlerLib {

    public static final String ALL_MODULES = "*";

    /**
     * Maps a module name to its handler class names, in registration order; a class name added
     * twice for one module is kept once.
     */
    private static final Map<String, Set<String>> HANDLERS = new ConcurrentHashMap<>();
    /**
     * Maps each class name to its single instance, shared by every module that lists the class.
     */
    private static final Map<String, EntityHandlerAdapter> INSTANCES = new ConcurrentHashMap<>();

    public static void addHandler(String moduleName, String handlerClass) {
        HANDLERS.computeIfAbsent(moduleName, k -> java.util.Collections.synchronizedSet(new LinkedHashSet<>())).add(handlerClass);
    }

    /** The handlers that take part in the module's records. */
    public static List<EntityHandlerAdapter> getHandlers(String moduleName) {
        CawGlobal.init();
        List<EntityHandlerAdapter> list = new ArrayList<>();
        for (String key : new String[] {moduleName, ALL_MODULES}) {
            // A null module name skips its own lookup, since ConcurrentHashMap.get throws on a
            // null key.
            Set<String> names = key == null ? null : HANDLERS.get(key);
            if (names == null) {
                continue;
            }
            // Iterating a synchronized set needs its lock; without it a concurrent addHandler
            // could break the loop with a ConcurrentModificationException.
            synchronized (names) {
                for (String name : names) {
                    // If newHandler throws, nothing is stored, and the next call tries to create
                    // the handler again.
                    list.add(INSTANCES.computeIfAbsent(name, EntityHandlerLib::newHandler));
                }
            }
        }
        return list;
    }

    private static EntityHandlerAdapter newHandler(String className) {
        try {
            return (EntityHandlerAdapter) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("entity handler " + className, e);
        }
    }

    public static Map<String, Long> getIdByCode(String searchType, String moduleType, Collection<String> codes,
            Map<String, Map<String, Long>> lookupCaches, long beId, String handlerModule, SqlEntity entity, String tableName,
            String fieldName, int sqlTableRow) {
        // Runs the same lookup with no extra parameters passed to the handlers.
        return getIdByCode(searchType, moduleType, codes, lookupCaches, beId, handlerModule, entity, tableName, fieldName,
                sqlTableRow, null);
    }

    /**
     * The ids of the records whose codes are given: as the first handler of the module that knows
     * them answers, else as the search finds them (in the business entity, when beId is not 0),
     * remembered in lookupCaches under the search's name.
     */
    public static Map<String, Long> getIdByCode(String searchType, String moduleType, Collection<String> codes,
            Map<String, Map<String, Long>> lookupCaches, long beId, String handlerModule, SqlEntity entity, String tableName,
            String fieldName, int sqlTableRow, Map<String, Object> paramMap) {
        // A handler's answer is returned at once and is not written to lookupCaches.
        for (EntityHandlerAdapter handler : getHandlers(handlerModule)) {
            Map<String, Long> ids = handler.getIdByCode(searchType, moduleType, codes, beId, lookupCaches, entity, tableName,
                    fieldName, sqlTableRow, paramMap);
            if (ids != null) {
                return ids;
            }
        }
        // The cached map itself is filled below, so new ids land in the cache, and codes already
        // in it are not searched again.
        Map<String, Long> ids = lookupCaches != null && lookupCaches.containsKey(searchType) ? lookupCaches.get(searchType) : new HashMap<>();
        StringBuilder missing = new StringBuilder();
        for (String code : codes) {
            if (code != null && !ids.containsKey(code)) {
                // For codes A1 and B2, neither cached, missing becomes 'A1','B2', with each code
                // passed through StringLib.replaceSqlStr; null codes are left out.
                missing.append(missing.length() > 0 ? "," : "").append("'").append(StringLib.replaceSqlStr(code)).append("'");
            }
        }
        StSearchInfo info = CawGlobal.getSearchInfo(searchType);
        // With no missing code or an unknown search type no query runs, and codes not found are
        // simply absent from the result, not mapped to null.
        if (missing.length() > 0 && info != null) {
            FormatCond cond = new FormatCond();
            cond.setLeftField(info.getSrcSt() + ".code");
            cond.setOperator(SearchOperator.in.value());
            cond.setRightField(missing.toString());
            List<FormatCond> conds = new ArrayList<>();
            conds.add(cond);
            for (StLookupDto dto : StLookupLib.getSearchDto(searchType, conds, beId, null, false).values()) {
                ids.put(dto.getCode(), dto.getId());
            }
        }
        if (lookupCaches != null) {
            lookupCaches.put(searchType, ids);
        }
        // The map can hold more codes than were asked for, since it is the whole cache for this
        // search type.
        return ids;
    }
}
