/*
 * Reads setting elements from closedSetting.xml documents into the erp_closedSetting cache,
 * keeping one ClosedSetting per module name. process creates the cache if needed, skips documents
 * whose path does not end with closedSetting.xml, and passes each setting element to
 * processSetting. An XmlProcessException from one element is logged, and the remaining elements
 * still load. A module seen again is accepted only when its extend attribute converts to true; its
 * attributes then overwrite the cached object's fields.
 */
package com.zaldator.erp.core.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.core.share.meta.closedSetting.ClosedSetting;
import com.zaldator.logging.CawLog;

import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/closedSetting",
        path = "/META-INF/closedSetting.xml",
        xsdPath = "/META-INF/closedSetting.xsd")
public class ClosedSettingProcessor extends XmlBaseProcessor implements ConfigProcessor {

    public void process(ServletContext sc, List<DocumentInfo> docs) {
        // Only the first call creates the cache. A cache that already exists under this name is
        // kept along with its entries.
        if (!CawCache.isCacheExist("erp_closedSetting")) {
            CawCache.addSelfPopulatingCache("erp_closedSetting", 1000, 0, false, new CawCacheEntryFactory());
        }

        for (DocumentInfo documentInfo : docs) {
            //process each xml file
            if (!documentInfo.getSourceURI().getPath().endsWith("closedSetting.xml")) continue;

            Document doc = documentInfo.getDocument();
            // getElementsByTagName returns setting elements at any depth, in document order. So
            // when one file names a module twice, the later element is the one checked against the
            // duplicate rule.
            NodeList tableNode = doc.getElementsByTagName("setting");

            for (int i = 0; i < tableNode.getLength(); i++) {
                Node node = tableNode.item(i);
                try {
                    processSetting((Element) node);
                } catch (XmlProcessException e) {
                    CawLog.logException(e);
                }
            }
        }

    }

    private void processSetting(Element elem) throws XmlProcessException {

        String moduleName = this.getAttributeValue(elem, "module");

        // A non-null result means an earlier element or file already defined this module. With
        // extend true, the same object is updated. Otherwise the throw below leaves the cached one
        // unchanged.
        ClosedSetting setting = (ClosedSetting) CawCache.getObject("erp_closedSetting", moduleName);
        if (setting == null) {
            setting = new ClosedSetting();
            setting.setModule(moduleName);
        } else if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
            throw new XmlProcessException("Duplicate ClosedSetting", "Setting (" + moduleName + ")");
        }

        setting.setEjbClass(this.getAttributeValue(elem, "ejbClass"));
        setting.setEjbMethod1(this.getAttributeValue(elem, "ejbMethod1"));
        setting.setEjbMethod2(this.getAttributeValue(elem, "ejbMethod2"));
        setting.setFilterSearch(this.getAttributeValue(elem, "filterSearch"));
        setting.setJsfClass(this.getAttributeValue(elem, "jsfClass"));
        setting.setJsfXhtml(this.getAttributeValue(elem, "jsfXhtml"));
        setting.setAuto(ConvertLib.toBoolean(this.getAttributeValue(elem, "auto")));

        // Written back on both paths, so a newly built setting becomes reachable under its module
        // name.
        CawCache.putObject("erp_closedSetting", moduleName, setting);

    }
}
