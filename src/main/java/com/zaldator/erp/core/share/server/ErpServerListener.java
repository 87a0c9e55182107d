/*
 * Runs ERP startup when the web application context starts. It creates the ERP caches, loads the
 * ERP configuration through an EJB found by JNDI, and then prunes multi-flow menu entries if flag
 * "o" is off. The three steps run in that order. A failed lookup throws before the flag step and
 * the closing log line. Shutdown does nothing, so the caches and menus are left as they are.
 */
package com.zaldator.erp.core.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.interfaces.local.ErpConfigurationLocal;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.logging.CawLog;

import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ErpServerListener implements ServletContextListener {

    /**
     * No teardown happens here: caches created at startup are not removed.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        initCache();
        initErpConfig();
        initFlag();
        CawLog.info("ErpServerListener: ERP caches, configuration and flags initialized");
    }

    /**
     * Each cache is created only if absent, so a cache already made under the same name keeps its
     * contents. All of them use the same factory and the same remaining arguments, differing only
     * in the second argument.
     */
    private void initCache() {
        /** cache for server */
        if (!CawCache.isCacheExist("erp_globalSetting")) {
            CawCache.addSelfPopulatingCache("erp_globalSetting", 10, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_beGlobalSetting")) {
            CawCache.addSelfPopulatingCache("erp_beGlobalSetting", 1000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_interfaces")) {
            CawCache.addSelfPopulatingCache("erp_interfaces", 10000, 0, false, new CawCacheEntryFactory());
        }

        if (!CawCache.isCacheExist("erp_accPrdSetting")) {
            CawCache.addSelfPopulatingCache("erp_accPrdSetting", 1000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_accPrd")) {
            CawCache.addSelfPopulatingCache("erp_accPrd", 1000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_userOption")) {
            CawCache.addSelfPopulatingCache("erp_userOption", 1000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_frozenType")) {
            CawCache.addSelfPopulatingCache("erp_frozenType", 1000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_frozenDate")) {
            CawCache.addSelfPopulatingCache("erp_frozenDate", 1000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_frozenSetting")) {
            CawCache.addSelfPopulatingCache("erp_frozenSetting", 1000, 0, false, new CawCacheEntryFactory());
        }

        if (!CawCache.isCacheExist("erp_bsFlowSetting")) {
            CawCache.addSelfPopulatingCache("erp_bsFlowSetting", 100000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_multiFlowSetting")) {
            CawCache.addSelfPopulatingCache("erp_multiFlowSetting", 1000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_bsRuleSetting")) {
            CawCache.addSelfPopulatingCache("erp_bsRuleSetting", 1000, 0, false, new CawCacheEntryFactory());
        }

        if (!CawCache.isCacheExist("erp_beShowAICode")) {
            CawCache.addSelfPopulatingCache("erp_beShowAICode", 1000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_showAICode")) {
            CawCache.addSelfPopulatingCache("erp_showAICode", 1000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_accountInfo")) {
            CawCache.addSelfPopulatingCache("erp_accountInfo", 100000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_moduleStatusConf")) {
            CawCache.addSelfPopulatingCache("erp_moduleStatusConf", 1000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_moduleStatusKey")) {
            CawCache.addSelfPopulatingCache("erp_moduleStatusKey", 100000, 0, false, new CawCacheEntryFactory());
        }
        if (!CawCache.isCacheExist("erp_moduleStatusRef")) {
            CawCache.addSelfPopulatingCache("erp_moduleStatusRef", 100000, 0, false, new CawCacheEntryFactory());
        }

        if (!CawCache.isCacheExist("erp_mobileApp")) {
            CawCache.addSelfPopulatingCache("erp_mobileApp", 1000, 0, false, new CawCacheEntryFactory());
        }

        if (!CawCache.isCacheExist("erp_chaccfk")) {
            CawCache.addSelfPopulatingCache("erp_chaccfk", 100000, 0, false, new CawCacheEntryFactory());
        }
    }

    private void initErpConfig() {
        // A failed lookup stops startup, so nothing runs without the ERP configuration loaded.
        try {
            // The EJB is found by its JNDI name, and initErpConfig does the loading itself.
            // Exceptions other than NamingException propagate as they are.
            ErpConfigurationLocal erpEJB = JNDILocator.getInstance().lookupEJB("ce01_core/ErpConfigurationEJB", ErpConfigurationLocal.class);
            erpEJB.initErpConfig();
        } catch (NamingException e) {
            // Wrapping keeps the NamingException as the cause while raising it as an unchecked
            // error out of contextInitialized.
            throw new IllegalStateException("ERP configuration could not be loaded", e);
        }
    }

    private void initFlag() {
        //remove multi-flow menus when the flag is disabled
        if (!SFUtil.isFlagEnable("o")) {
            // The three menus are fetched by code. Any of them may be null, which the checks below
            // allow.
            MenuItemConfig folder = CawGlobal.getNavMenu("multiFlow");
            MenuItemConfig flowMenu = CawGlobal.getNavMenu("coreMultiFlow");
            MenuItemConfig flowRefMenu = CawGlobal.getNavMenu("coreMultiFlowRef");

            // Without the multiFlow folder nothing is removed, even if the child menus exist.
            if (folder != null) {
                if (flowMenu != null) {
                    // Each menu is dropped from both menuCache and its parent folder, so lookups
                    // by code and walks of the folder's children agree.
                    CawCache.getCache("menuCache").remove(flowMenu.getCode());
                    folder.removeChild(flowMenu);
                }
                if (flowRefMenu != null) {
                    CawCache.getCache("menuCache").remove(flowRefMenu.getCode());
                    folder.removeChild(flowRefMenu);
                }
                // The sysObject.udfMenu entry is removed whenever the folder exists, even if
                // neither child was found.
                CawCache.getCache("sysObject").remove("sysObject.udfMenu");
            }
        }
    }
}
