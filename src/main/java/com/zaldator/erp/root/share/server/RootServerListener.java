/*
 * Runs once when the web application starts and prepares shared state for the root module. It
 * registers two self-populating caches if they are absent. It then has the root configuration EJB
 * load its configuration and builds an options pattern of report providers in the pattern cache.
 * Last, it initialises the barcode library and logs that startup finished.
 */
package com.zaldator.erp.root.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.root.share.interfaces.local.RootConfigLocal;
import com.zaldator.erp.root.share.lib.MacBarcodeLib;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class RootServerListener implements ServletContextListener {

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		// The steps run in this order; the IllegalStateException from initConfig ends this method,
		// so the provider pattern and barcode library are then never set up.
		initCache();
		initConfig();
		initProvider();
		MacBarcodeLib.init();
		CawLog.info("RootServerListener: root caches, configuration and providers initialized");
	}
	
	private void initCache() {
		// A cache name that is already registered is left as it is rather than added again;
		// RootInterface reads its entries from root_interfaces.
		if (!CawCache.isCacheExist("root_interfaces")) {
			CawCache.addSelfPopulatingCache("root_interfaces", 1000l, 0l, false, new CawCacheEntryFactory());
		}
	    
	    // RootUtil reads cached QR code entities from root_qrCode before it falls back to the QR
	    // code EJB.
	    if (! CawCache.isCacheExist("root_qrCode")) {
		    CawCache.addSelfPopulatingCache("root_qrCode", 1000l, 0l, false, new CawCacheEntryFactory());
	    }
	}
	
	private void initConfig() {
		// A failed lookup stops startup instead of continuing without the root configuration.
		try {
			RootConfigLocal rootEJB = JNDILocator.getInstance().lookupEJB("ce01_root/RootConfigEJB", RootConfigLocal.class);
			rootEJB.initConfig();
		} catch (NamingException e) {
			throw new IllegalStateException("Root configuration lookup failed", e);
		}
	}
	
	private void initProvider() {
		OptionsPattern pattern = new OptionsPattern();
		pattern.setCode("erp_provider");
		pattern.setType("options");
		pattern.setValueClass("String");
		List<OptionItem> items = new ArrayList<>();
		
		// Only providers whose report exists and has a non-empty settings source become options,
		// so a provider key whose report lookup returns null is left out of the list.
		List<String> keyList = CawCache.getCache("reportProviderCache").getKeys();
		for(String key : keyList) {
			CawReport cawReport = CawGlobal.getReportByProviderCode(key);
	        if(cawReport == null || StringLib.isEmpty(cawReport.getReportDtoSettingSrc()))
	            continue;
	        OptionItem item = new OptionItem();
	        // The option value is the provider key, and the label is the report's provider
	        // message.
	        item.setValue(key);
	        item.setLabel(cawReport.getProviderMess());
	        items.add(item);
		}
		pattern.setItems(items);
		// The pattern is stored under its own code, erp_provider, so readers look it up by that
		// key.
		CawCache.putObject("patternCache", pattern.getCode() , pattern);
	}

}
