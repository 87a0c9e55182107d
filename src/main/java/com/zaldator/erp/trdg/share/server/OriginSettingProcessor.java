/*
 * Reads price and desc elements from originSetting.xml into ModuleOrigin objects kept per module
 * in two caches, trdg_priceOrigin and trdg_descOrigin. For each document, process handles all
 * price elements before the desc elements, and both go through processItem, which differs only in
 * the cache it uses. Each item gets defValue, a display flag and an OriginOption for each option
 * whose origin is not yet present. A module seen again needs extend true; otherwise the error is
 * logged and that element is skipped.
 */
package com.zaldator.erp.trdg.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.trdg.share.meta.originsetting.ModuleOrigin;
import com.zaldator.erp.trdg.share.meta.originsetting.OriginOption;
import com.zaldator.logging.CawLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/trdg/originSetting", path = "/META-INF/originSetting.xml", xsdPath = "/META-INF/originSetting.xsd")
public class OriginSettingProcessor extends XmlBaseProcessor implements ConfigProcessor {

	@Override
	public void process(ServletContext sc, List<DocumentInfo> documentInfos) {
		// Both caches are created before the loop because processItem picks either one.
		if (!CawCache.isCacheExist("trdg_priceOrigin")) {
			CawCache.addSelfPopulatingCache("trdg_priceOrigin", 1000L, 0L, false, new CawCacheEntryFactory());
		}

		if (!CawCache.isCacheExist("trdg_descOrigin")) {
			CawCache.addSelfPopulatingCache("trdg_descOrigin", 1000L, 0L, false, new CawCacheEntryFactory());
		}
		Set<String> moduleSet = new HashSet<>();
		for (DocumentInfo documentInfo : documentInfos) {
			if (!documentInfo.getSourceURI().getPath().endsWith("originSetting.xml")) {
				continue;
			}

			Document doc = documentInfo.getDocument();

			// Price and desc are kept in separate caches, so one module can appear once under each
			// without counting as a duplicate.
			NodeList tableNode = doc.getElementsByTagName("price");
			for (int i = 0; i < tableNode.getLength(); i++) {
				Node node = tableNode.item(i);
				try {
					ModuleOrigin item = processPriceItem((Element) node);
					if (!moduleSet.contains(item.getModule())) {
						moduleSet.add(item.getModule());
					}
				} catch (XmlProcessException e) {
					// A rejected element is logged, and the rest of the price elements and all
					// desc elements are still read.
					CawLog.logException(e);
				}
			}

			tableNode = doc.getElementsByTagName("desc");
			for (int i = 0; i < tableNode.getLength(); i++) {
				Node node = tableNode.item(i);
				try {
					ModuleOrigin item = processDescItem((Element) node);
					if (!moduleSet.contains(item.getModule())) {
						moduleSet.add(item.getModule());
					}
				} catch (XmlProcessException e) {
					CawLog.logException(e);
				}
			}
		}
	}

	/**
	 * processPriceItem and processDescItem only fix the isPrice flag passed to processItem.
	 */
	private ModuleOrigin processPriceItem(Element elem) throws XmlProcessException {
		return processItem(elem, true);
	}

	private ModuleOrigin processDescItem(Element elem) throws XmlProcessException {
		return processItem(elem, false);
	}

	private ModuleOrigin processItem(Element elem, boolean isPrice) throws XmlProcessException {
		String moduleName = getAttributeValue(elem, "module");
		// The duplicate check below runs within the chosen cache only.
		String cacheName = isPrice ? "trdg_priceOrigin" : "trdg_descOrigin";
		ModuleOrigin item = (ModuleOrigin) CawCache.getObject(cacheName, moduleName);
		if (item == null) {
			item = new ModuleOrigin();
			item.setModule(moduleName);
		} else if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
			throw new XmlProcessException("Duplicate Product Origin", "Product Origin ("
			                                                          + item.getModule() + ")");
		}
		// defValue and display are reassigned on extend; display falls back to "true".
		item.setDefValue(getAttributeValue(elem, "defValue"));
		item.setDisplay(ConvertLib.toBoolean(getAttributeValue(elem, "display", "true")));

		// option elements are gathered from all descendants of elem.
		NodeList options = elem.getElementsByTagName("option");
		for (int i = 0; i < options.getLength(); i++) {
			Node node = options.item(i);
			String origin = getAttributeValue(node, "origin");
			// An origin for which getOptions() already has a key is skipped, so the first
			// definition wins over later ones, including those from extended elements.
			if (!item.getOptions().containsKey(origin)) {
				OriginOption option = new OriginOption();
				option.setOrigin(origin);
				option.setLabel(getAttributeValue(node, "label"));
				option.setEjbClass(getAttributeValue(node, "ejbClass"));
				option.setEjbMethod(getAttributeValue(node, "ejbMethod"));
				// priority has no fallback, so a missing attribute yields whatever
				// ConvertLib.toInteger returns for it.
				option.setPriority(ConvertLib.toInteger(getAttributeValue(node, "priority")));
				option.setNonApproved(ConvertLib.toBoolean(getAttributeValue(node, "nonApproved")));
				option.setEnableConsiderUnit(ConvertLib.toBoolean(getAttributeValue(node, "enableConsiderUnit", "true")));
				option.setDefConsiderUnitValue(ConvertLib.toBoolean(getAttributeValue(node, "defConsiderUnitValue", "false")));

				item.addOption(option);
			}
		}
		// Stored back under the module name in the cache chosen by isPrice.
		CawCache.putObject(cacheName, moduleName, item);
		return item;
	}
}
