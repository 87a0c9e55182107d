/*
 * Loads AI type definitions from every supplied document whose path ends in aitype.xml into the
 * "ac_aiType" cache, keyed by module name. process creates the cache on first use, hands each
 * "type" element to processAIType, and gathers the distinct module names for
 * processSourceTypePattern once all documents are read. A module that is already cached may be
 * declared again only with extend set; its attributes are then written over the cached entry. A
 * bad element is logged and skipped, so one failure does not stop the rest from loading.
 */
package com.zaldator.erp.ac.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.server.util.ServerUtil;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.logging.CawLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/aitype", path = "/META-INF/aitype.xml", xsdPath = "/META-INF/aitype.xsd")
public class AITypeProcessor extends XmlBaseProcessor implements ConfigProcessor {

    @Override
    public void process(ServletContext sc, List<DocumentInfo> docs) {
        // The cache is created only when absent, so running this again or alongside another
        // processor keeps entries already loaded.
        if (!CawCache.isCacheExist("ac_aiType")) {
            CawCache.addSelfPopulatingCache("ac_aiType", 1000, 0, false, new CawCacheEntryFactory());
        }

        Set<String> moduleSet = new HashSet<>();

        for (DocumentInfo documentInfo : docs) {
            // Only documents named aitype.xml are read; any other document in the list is ignored.
            if (documentInfo.getSourceURI().getPath().endsWith("aitype.xml")) {
                Document doc = documentInfo.getDocument();
                // getElementsByTagName matches "type" elements at any depth, not only direct
                // children of the root.
                NodeList tableNode = doc.getElementsByTagName("type");
                for (int i = 0; i < tableNode.getLength(); i++) {
                    Node node = tableNode.item(i);

                    try {
                        AIType settings = processAIType((Element) node);

                        // The set keeps each module once, even when it is declared in several
                        // documents.
                        if (!moduleSet.contains(settings.getModule()))
                            moduleSet.add(settings.getModule());
                    } catch (XmlProcessException e) {
                        // Duplicate modules and handler classes that cannot be loaded arrive here;
                        // they are logged and the loop moves on to the next element.
                        CawLog.logException(e);
                    }
                }
            }
        }

        processSourceTypePattern(moduleSet);
    }

    /**
     * Builds or extends the AIType for the element's module and stores it in the cache before
     * returning it. Throws XmlProcessException when the module is already cached and extend is not
     * true, or when the typeHandler class cannot be loaded.
     */
    private AIType processAIType(Element elem) throws XmlProcessException {
        String moduleName = getAttributeValue(elem, "module");
        AIType aiType = (AIType) CawCache.getObject("ac_aiType", moduleName);

        if (aiType == null) {
            aiType = new AIType();
            aiType.setModule(getAttributeValue(elem, "module"));
        } else if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
            throw new XmlProcessException("Duplicate Flow", "Flow (" + aiType.getModule() + ")");
        }

        aiType.setMessCode(getAttributeValue(elem, "mess"));
        aiType.setLookupType(getAttributeValue(elem, "lookupType"));
        String footerLookupType = getAttributeValue(elem,"footerLookupType");
        // With no footerLookupType, or an empty one, the footer uses the main lookupType. For
        // example, lookupType "supplier" with no footer attribute gives a footer lookup type of
        // "supplier".
        if(footerLookupType==null || StringLib.isEmpty(footerLookupType)){
            aiType.setFooterLookupType(getAttributeValue(elem, "lookupType"));
        }else {
            aiType.setFooterLookupType(footerLookupType);
        }
        // Both flags default to "true", so a type is treated as both creditor and debtor unless
        // the XML turns one off.
        aiType.setCreditorType(ConvertLib.toBoolean(getAttributeValue(elem, "isCreditorType", "true")));
        aiType.setDebtorType(ConvertLib.toBoolean(getAttributeValue(elem, "isDebtorType", "true")));
        // Field names are separated by semicolons; for example "amount;date" becomes the list
        // [amount, date].
        aiType.setReadonlyFields(Arrays.asList(getAttributeValue(elem, "disableFields").split(";")));
        aiType.setCreditorAccField(getAttributeValue(elem, "creditorAccField"));
        aiType.setDebtorAccField(getAttributeValue(elem, "debtorAccField"));
        aiType.setAccTable(getAttributeValue(elem, "accTable"));
        aiType.setContactPersonLookupType(getAttributeValue(elem, "contactPersonLookupType"));

        try {
            String handler = getAttributeValue(elem, "typeHandler");

            // The handler is optional; a blank value keeps any handler already set on the entry.
            if (handler != null && !StringLib.isEmpty(handler)) {
                aiType.setHandler(ServerUtil.loadClass(handler, this));
            }
        } catch (ClassNotFoundException e) {
            // The missing class is reported as an XmlProcessException, so process logs it like any
            // other bad element.
            throw new XmlProcessException("Error AIType Handler", "AIType (" + moduleName + ") handler file does not exists!");
        }

        // The entry is stored under its module name, which is the same key looked up at the start
        // of this method.
        CawCache.putObject("ac_aiType", moduleName, aiType);
        return aiType;
    }

    private void processSourceTypePattern(Set<String> moduleSet) {
    }
}
