/*
 * Reads stkItem elements from each stkMth.xml and keeps them in two forms. One is a map from item
 * name to a JSON object of its attributes, cached under "erp_stkMth"/"stkItem". The other is the
 * item list of the "stkMth" options pattern in "patternCache", with name as value and mess as
 * label. processChkDate reads both from the cache on every call and writes them back, so items
 * build up across elements and documents. The stkMth pattern is expected to be in patternCache
 * already.
 */
package com.zaldator.erp.core.share.server;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/stkMth", path = "/META-INF/stkMth.xml", xsdPath = "/META-INF/stkMth.xsd")
public class ProStkMthProcessor extends XmlBaseProcessor implements ConfigProcessor {
	
	@Override
	public void process(ServletContext sc, List<DocumentInfo> docs) {
		if(!CawCache.isCacheExist("erp_stkMth")) {
			CawCache.addSelfPopulatingCache("erp_stkMth", 1000, 0, false, new CawCacheEntryFactory());
		}

		NodeList tableNode;
		Node node;
		
		for (DocumentInfo documentInfo : docs) {
			if (documentInfo.getSourceURI().getPath().endsWith("stkMth.xml")) {
				final Document doc = documentInfo.getDocument();
				tableNode = doc.getElementsByTagName("stkItem");
				for (int i = 0; i < tableNode.getLength(); i ++) {
					node = tableNode.item(i);
					try {
						processChkDate((Element) node);
					} catch (XmlProcessException e) {
						CawLog.logException(e);
					}	
				}
			}
			
		}
	}

	private void processChkDate(final Element elem) throws XmlProcessException {
		final String stkName = getAttributeValue(elem, "name");
		
		HashMap<String, JSONObject> stkItemList = (HashMap<String, JSONObject>) CawCache.getObject("erp_stkMth", "stkItem");
		OptionsPattern pattern = (OptionsPattern) CawCache.getObject("patternCache", "stkMth");
		// On the first item the map is absent, so the pattern's existing items are cleared and it
		// then holds only items read here.
		if (stkItemList == null) {
			stkItemList = new HashMap<>();
			pattern.getItems().clear();
		}
		boolean extend = ConvertLib.toBoolean(getAttributeValue(elem, "extend"));
		// A new name is always added. An existing name is replaced only when extend is true;
		// otherwise the later element is ignored.
		if(extend || !stkItemList.containsKey(stkName)) {
			JSONObject stkItem = new JSONObject();
			stkItem.put("name", getAttributeValue(elem, "name"));
			stkItem.put("mess", getAttributeValue(elem, "mess"));
			stkItem.put("rendered", getAttributeValue(elem, "rendered"));
			stkItem.put("ejbClass", getAttributeValue(elem, "ejbClass"));
			stkItem.put("ejbMethod", getAttributeValue(elem, "ejbMethod"));
			stkItemList.put(stkName, stkItem);
			
			OptionItem item = new OptionItem();
			// an extending item only relabels an existing option
			if (extend) {
				// An extending item whose name already has an option only changes that option's
				// label and returns early. The map was already updated in place. If no option
				// matches, a new option is appended below.
				for (OptionItem op : pattern.getItems()) {
					if (op.getValue().equals(getAttributeValue(elem, "name"))) {
						op.setLabel(getAttributeValue(elem, "mess"));
						return;
					}
				}
			}
			item.setValue(getAttributeValue(elem, "name"));
			item.setLabel(getAttributeValue(elem, "mess"));
			pattern.getItems().add(item);
		}
		CawCache.putObject("erp_stkMth", "stkItem", stkItemList);
		CawCache.putObject("patternCache", "stkMth", pattern);
	}
}
