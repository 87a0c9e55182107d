package com.zaldator.core.share.server;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.cluster.CawClusterListenerAdapter;
import com.zaldator.core.share.app.App;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.ge.GlobalSetting;
import com.zaldator.core.share.handler.EntityHandlerLib;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.menu.UdfMenu;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuFuncUtil;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.modulestsearch.StInfoHandlerAdapter;
import com.zaldator.core.share.modulestsearch.StSearchInitHandlerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The program's registry: the message texts, and the definitions of its applications, modules,
 * tables (the data dictionary), patterns, searches, navigation menu and reports, read once from
 * the files that ship with it (see CawDefinitions) into the program's caches, where start hooks
 * may add to them: ddCache, moduleCache, patternCache, stSearchCache, stInfoCache, menuCache,
 * reportCache, reportProviderCache and moduleProviderCache.
 */
public class CawGlobal {

    public static final String DD_CACHE = "ddCache";
    public static final String MODULE_CACHE = "moduleCache";
    public static final String PATTERN_CACHE = "patternCache";
    public static final String MENU_CACHE = "menuCache";
    public static final String REPORT_CACHE = "reportCache";
    public static final String REPORT_PROVIDER_CACHE = "reportProviderCache";
    public static final String MODULE_PROVIDER_CACHE = "moduleProviderCache";
    public static final String SYS_OBJECT_CACHE = "sysObject";

    private static final String UDF_MENU_KEY = "sysObject.udfMenu";
    private static final String GLOBAL_SETTING_KEY = "sysObject.globalSetting";
    private static final long CACHE_SIZE = 100000;

    private static volatile CawDefinitions definitions;

    /** Reads the definitions into the caches, once; later calls return at once. */
    public static void init() {
        if (definitions != null) {
            return;
        }
        synchronized (CawGlobal.class) {
            if (definitions != null) {
                return;
            }
            CawDefinitions defs = CawDefinitions.load();
            fill(DD_CACHE, defs.tables);
            fill(MODULE_CACHE, defs.modules);
            fill(PATTERN_CACHE, defs.patterns);
            fill(StInfo.CACHE_KEY, defs.stInfos);
            fill(StSearchInfo.CACHE_KEY, defs.searches);
            fill(MENU_CACHE, defs.menus);
            fill(REPORT_CACHE, defs.reports);
            CawCache.addSelfPopulatingCache(REPORT_PROVIDER_CACHE, CACHE_SIZE, 0, true, new CawCacheEntryFactory());
            CawCache.addSelfPopulatingCache(MODULE_PROVIDER_CACHE, CACHE_SIZE, 0, true, new CawCacheEntryFactory());
            for (CawReport report : defs.reports.values()) {
                if (report.getProviderCode().isEmpty()) {
                    continue;
                }
                CawCache.putObject(REPORT_PROVIDER_CACHE, report.getProviderCode(), report.getCode());
                List<String> providers = CawCache.getObject(MODULE_PROVIDER_CACHE, report.getModule());
                if (providers == null) {
                    providers = new ArrayList<>();
                    CawCache.putObject(MODULE_PROVIDER_CACHE, report.getModule(), providers);
                }
                if (!providers.contains(report.getProviderCode())) {
                    providers.add(report.getProviderCode());
                }
            }
            MenuFuncUtil.sys_fun_map.putAll(defs.functions);
            for (String[] handler : defs.entityHandlers) {
                EntityHandlerLib.addHandler(handler[0], handler[1]);
            }
            definitions = defs;
        }
    }

    private static void fill(String cache, Map<String, ?> values) {
        CawCache.addSelfPopulatingCache(cache, CACHE_SIZE, 0, true, new CawCacheEntryFactory());
        for (Map.Entry<String, ?> e : values.entrySet()) {
            CawCache.putObject(cache, e.getKey(), e.getValue());
        }
    }

    private static <T> T get(String cache, String key) {
        if (key == null) {
            return null;
        }
        init();
        return CawCache.getObject(cache, key);
    }

    // ---- messages

    /** The text of the message code in the current user's language. */
    public static String getMess(String code) {
        UserDto user = CawContext.getUser();
        return MessLib.getMess(user == null ? null : user.getLang(), code);
    }

    /** The text of the message code in the language ("en", "zh-CN", ...). */
    public static String getMess(String lang, String code) {
        return MessLib.getMess(lang, code);
    }

    // ---- definitions

    public static Map<String, App> getApps() {
        init();
        return Collections.unmodifiableMap(definitions.apps);
    }

    /** The objects (JsLinkObject classes) whose @FormulaDef methods formulas may call. */
    public static List<String> getFormulaLinks() {
        init();
        return Collections.unmodifiableList(definitions.formulaLinks);
    }

    public static Module getModule(String name) {
        return get(MODULE_CACHE, name);
    }

    public static DdTable getDDTable(String name) {
        return get(DD_CACHE, name);
    }

    /** Adds a column to the table's dictionary from its definition as the schema writes it ("`name` varchar(20) DEFAULT '' COMMENT 'udf'"). */
    public static void addDDColumn(DdTable table, String definition) {
        new CawDefinitions().readItem(table, definition);
    }

    /** The pattern of the name (typed as the caller needs it: CawPattern, OptionsPattern, ...). */
    public static <T extends CawPattern> T getPattern(String name) {
        return get(PATTERN_CACHE, name);
    }

    public static MenuItemConfig getNavMenu(String code) {
        return get(MENU_CACHE, code);
    }

    /** The searched table of the name, after the start handlers have had their say on it. */
    public static StInfo getStInfo(String name) {
        StInfo info = get(StInfo.CACHE_KEY, name);
        if (info != null && definitions.stInfoHandlers.size() > 0) {
            handleOnce(info, () -> {
                for (String handler : definitions.stInfoHandlers) {
                    ((StInfoHandlerAdapter) newInstance(handler)).initStInfo(info);
                }
            });
        }
        return info;
    }

    /** The search of the name, after the start handlers have had their say on it, with its aliases worked out. */
    public static StSearchInfo getSearchInfo(String name) {
        StSearchInfo info = getSearchInfoNoInit(name);
        if (info != null) {
            handleOnce(info, () -> {
                for (String handler : definitions.searchHandlers) {
                    ((StSearchInitHandlerAdapter) newInstance(handler)).initStSearch(info);
                }
                info.initInfoData();
            });
        }
        return info;
    }

    /** The search of the name as defined, without running its start handlers. */
    public static StSearchInfo getSearchInfoNoInit(String name) {
        return get(StSearchInfo.CACHE_KEY, name);
    }

    /** Works out again what each search and searched table derives from the definitions, after they were changed in place. */
    public static void reinitStSearch() {
        init();
        for (Object key : CawCache.getCache(StSearchInfo.CACHE_KEY).getKeys()) {
            StSearchInfo info = CawCache.getObject(StSearchInfo.CACHE_KEY, key);
            if (info != null) {
                info.resetInit();
            }
        }
        for (Object key : CawCache.getCache(StInfo.CACHE_KEY).getKeys()) {
            StInfo info = CawCache.getObject(StInfo.CACHE_KEY, key);
            if (info != null) {
                info.resetInit();
            }
        }
    }

    /**
     * Runs the start handlers of the info once, under its lock so that no other thread reads it half handled; a run that
     * fails leaves the info unhandled, so the next call runs them again.
     */
    private static void handleOnce(Object info, Runnable handlers) {
        synchronized (info) {
            if (isHandled(info)) {
                return;
            }
            boolean done = false;
            try {
                handlers.run();
                done = true;
            } finally {
                if (!done) {
                    synchronized (HANDLED) {
                        HANDLED.remove(info);
                    }
                }
            }
        }
    }

    /** Whether the start handlers ran on the definition already; marks it as handled. */
    private static boolean isHandled(Object info) {
        synchronized (HANDLED) {
            return !HANDLED.add(info);
        }
    }

    private static final Set<Object> HANDLED = Collections.newSetFromMap(new IdentityHashMap<>());

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new XmlProcessException(className, e.toString());
        }
    }

    public static CawReport getCawReport(String code) {
        return get(REPORT_CACHE, code);
    }

    /** The report that a provider (class name) fills. */
    public static CawReport getReportByProviderCode(String providerCode) {
        String code = get(REPORT_PROVIDER_CACHE, providerCode);
        return code == null ? null : getCawReport(code);
    }

    /** The providers of a module's reports, or null when it has none. */
    public static List<String> getProviderCodeByModule(String module) {
        return get(MODULE_PROVIDER_CACHE, module);
    }

    /** The user-defined menus, read again after the sysObject cache forgets them. */
    public static UdfMenu getUdfMenu() {
        UdfMenu menu = get(SYS_OBJECT_CACHE, UDF_MENU_KEY);
        if (menu == null) {
            menu = new UdfMenu();
            CawCache.putObject(SYS_OBJECT_CACHE, UDF_MENU_KEY, menu);
        }
        return menu;
    }

    /** The program's global options: the row of the globalsetting table, or the defaults before it has one. */
    public static GlobalSetting getGlobalOption() {
        GlobalSetting setting = get(SYS_OBJECT_CACHE, GLOBAL_SETTING_KEY);
        if (setting == null) {
            SqlTable table = CawDs.getSqlResult("select * from globalsetting order by id limit 1");
            setting = new GlobalSetting(table);
            CawCache.putObject(SYS_OBJECT_CACHE, GLOBAL_SETTING_KEY, setting);
        }
        return setting;
    }

    /**
     * Forgets the global setting read from globalsetting when it is saved (the event
     * coreGlobalOption), so that its next use reads it again: the mail server, the chat server.
     */
    public static class GlobalOptionListener extends CawClusterListenerAdapter {
        @Override
        public void run(String key) {
            CawCache.remove(SYS_OBJECT_CACHE, GLOBAL_SETTING_KEY);
        }
    }

    /** The user that jobs and start hooks act as when no one is signed in. */
    public static UserDto getSysUser() {
        UserDto user = new UserDto();
        user.setUid(0L);
        user.setUsercode("system");
        user.setUsername("System");
        user.setLang(MessLib.getMessInfo().getDefLangKey());
        user.setAdmin(true);
        return user;
    }

    /** The root URL of the web application, where its REST services and images are served (CawLib.getWebUrl), ending in "/". */
    public static String getWebURL() {
        String url = CawLib.getWebUrl();
        if (url == null || url.isEmpty()) {
            return "/";
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
