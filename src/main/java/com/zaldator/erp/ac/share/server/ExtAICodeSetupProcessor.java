/*
 * Reads each availLink element of the extAICodeConfig.xml documents into the erp_extAICodeConfig
 * cache, keyed by its type attribute. The first element for a type creates an AIField and stores
 * it. A later element for the same type is accepted without change when extend is true, and
 * otherwise throws, and process logs the error and continues.
 */
package com.zaldator.erp.ac.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.ac.share.meta.extaicodeconfig.AIField;
import com.zaldator.logging.CawLog;

import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/extAICodeConfig",
        path = "/META-INF/extAICodeConfig.xml")
public class ExtAICodeSetupProcessor extends XmlBaseProcessor implements ConfigProcessor {

	@Override
	public void process(ServletContext sc, List<DocumentInfo> docs) {
		if (!CawCache.isCacheExist("erp_extAICodeConfig"))
			CawCache.addSelfPopulatingCache("erp_extAICodeConfig", 1000, 0, false, new CawCacheEntryFactory());

		for (DocumentInfo documentInfo : docs) {
			if (documentInfo.getSourceURI().getPath().endsWith("extAICodeConfig.xml")) {
				Document doc = documentInfo.getDocument();
				// Documents without a parsed DOM are skipped.
				if (doc == null)
					continue;

				NodeList tableNode = doc.getElementsByTagName("availLink");

				for (int i = 0; i < tableNode.getLength(); i++) {
					Node node = tableNode.item(i);
					try {
						processField((Element) node);
					} catch (XmlProcessException e) {
						CawLog.logException(e);
					}

				}
			}
		}
	}

	private void processField(final Element elem) throws XmlProcessException{
		String type = getAttributeValue(elem, "type");

		AIField field = (AIField) CawCache.getObject("erp_extAICodeConfig", type);

		if(field ==null) {
			field = new AIField();

			field.setType(type);
			String mess = getAttributeValue(elem, "mess");
			// Null attributes are stored as empty strings; this is applied to mess, desc and
			// table.
			field.setMess(mess == null? "" : mess);

			String desc = getAttributeValue(elem, "desc");
			field.setDesc(desc == null? "" : desc);

			String table = getAttributeValue(elem, "table");
			field.setTable(table == null? "" : table);

			// The field is cached only when it is first created.
			CawCache.putObject("erp_extAICodeConfig", type, field);
		} else {
			// With extend true, nothing from this element is applied, so the first definition's
			// mess, desc and table stay.
			if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend")))
	            throw new XmlProcessException("Duplicate AiFields", "field (" + field.getType() + ")");
		}
	}

	public static void main(String[] args) {

	}
}
