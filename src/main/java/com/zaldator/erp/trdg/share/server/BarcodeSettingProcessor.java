/*
 * Loads setting elements from barcodeSetting.xml documents into BarcodeSetting objects in the
 * trdg_barcodeSetting cache, keyed by module. process creates the cache if needed, skips documents
 * from other paths, then passes each setting element to processSetting. An XmlProcessException for
 * one element is logged and the loop moves on. A repeated module is accepted only when its element
 * has extend set true, and then the cached object's fields are overwritten.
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
import com.zaldator.erp.trdg.share.meta.barcodeSetting.BarcodeSetting;
import com.zaldator.logging.CawLog;

import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/barcodeSetting", path = "/META-INF/barcodeSetting.xml", xsdPath = "/META-INF/barcodeSetting.xsd")
public class BarcodeSettingProcessor extends XmlBaseProcessor implements ConfigProcessor {
    @Override
    public void process(ServletContext sc, List<DocumentInfo> docs) {
        // The cache must exist before processSetting calls getObject and putObject; the check
        // stops a second run from adding it again.
        if (!CawCache.isCacheExist("trdg_barcodeSetting")) {
            CawCache.addSelfPopulatingCache("trdg_barcodeSetting", 1000L, 0L, false, new CawCacheEntryFactory());
        }
        for (DocumentInfo documentInfo : docs) {
            // The document list can carry other files, so only paths ending in barcodeSetting.xml
            // are read.
            if (!documentInfo.getSourceURI().getPath().endsWith("barcodeSetting.xml")) {
                continue;
            }
            Document doc = documentInfo.getDocument();
            NodeList tableNode = doc.getElementsByTagName("setting");
            for (int i = 0; i < tableNode.getLength(); i++) {
                Node node = tableNode.item(i);
                try {
                    // The cast holds because getElementsByTagName returns only element nodes.
                    processSetting((Element) node);
                } catch (XmlProcessException e) {
                    // Catching per element means one rejected duplicate does not stop the
                    // remaining settings or documents from loading.
                    CawLog.logException(e);
                }
            }
        }
    }

    private void processSetting(Element elem) throws XmlProcessException {
        String moduleName = getAttributeValue(elem, "module");
        BarcodeSetting setting = (BarcodeSetting) CawCache.getObject("trdg_barcodeSetting", moduleName);
        // The first sight of a module creates a new object; a later one finds it in the cache,
        // from an earlier element or document.
        if (setting == null) {
            setting = new BarcodeSetting();
            setting.setModule(moduleName);
        } else if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
            throw new XmlProcessException("Duplicate BarcodeSetting", "Setting ("
                    + moduleName + ")");
        }
        // On extend, all three attributes are reassigned, so an attribute absent from the later
        // element overwrites the earlier value with whatever getAttributeValue yields for it.
        setting.setEjbClass(getAttributeValue(elem, "ejbClass"));
        setting.setEjbMethod(getAttributeValue(elem, "ejbMethod"));
        setting.setFilterSearch(getAttributeValue(elem, "filterSearch"));
        // Put back even when the object came from the cache, so a new entry is stored and an
        // extended one is refreshed.
        CawCache.putObject("trdg_barcodeSetting", moduleName, setting);
    }
}
