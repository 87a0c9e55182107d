/*
 * Reads every setting element of the chequeSetting.xml documents into the ac_chequeSetting cache,
 * keyed by module. process makes sure the cache exists, then calls processSetting for each
 * element, logging any failure and carrying on.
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
import com.zaldator.erp.ac.share.meta.chequeSetting.ChequeFilterField;
import com.zaldator.erp.ac.share.meta.chequeSetting.ChequeSetting;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/chequeSetting",
        path = "/META-INF/chequeSetting.xml", xsdPath = "/META-INF/chequeSetting.xsd")
public class ChequeSettingProcessor extends XmlBaseProcessor implements ConfigProcessor {
    @Override
    public void process(ServletContext sc, List<DocumentInfo> docs) {
        if (!CawCache.isCacheExist("ac_chequeSetting"))
            CawCache.addSelfPopulatingCache("ac_chequeSetting", 1000, 0, false, new CawCacheEntryFactory());

        for (DocumentInfo documentInfo : docs) {
            // Only documents whose path ends in chequeSetting.xml are read.
            if (documentInfo.getSourceURI().getPath().endsWith("chequeSetting.xml")) {
                Document doc = documentInfo.getDocument();
                NodeList tableNode = doc.getElementsByTagName("setting");
                for (int i = 0; i < tableNode.getLength(); i++) {

                    Node node = tableNode.item(i);
                    // A failed setting is logged and the remaining elements still run.
                    try {
                        processSetting((Element) node);
                    } catch (XmlProcessException e) {
                        CawLog.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Creates a setting for a new module, or reuses the cached one when extend is true. It then
     * sets all attributes and the filter list from this element and stores the result.
     */
    private void processSetting(Element  elem) throws XmlProcessException {
        String moduleName = getAttributeValue(elem, "module");

        ChequeSetting setting = (ChequeSetting) CawCache.getObject("ac_chequeSetting", moduleName);

        if (setting == null) {
            setting = new ChequeSetting();
            setting.setModule(moduleName);
        } else {
            // A repeated module without a true extend attribute throws Duplicate ChequeSetting and
            // leaves the cached setting unchanged.
            if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend")))
                throw new XmlProcessException("Duplicate ChequeSetting", "Setting (" + moduleName + ")");
        }

        // On extend every attribute is set again, so one missing from this element replaces the
        // earlier value with whatever getAttributeValue returns for a missing attribute.
        setting.setEjbClass(getAttributeValue(elem, "ejbClass"));
        setting.setEjbMethod(getAttributeValue(elem, "ejbMethod"));
        setting.setMainTable(getAttributeValue(elem, "mainTable"));
        setting.setPayeeTable(getAttributeValue(elem, "payeeTable"));
        setting.setFilterSearch(getAttributeValue(elem, "filterSearch"));

        // A fresh list is built on each call, so an extending element replaces the earlier filter
        // fields instead of appending to them.
        ArrayList<ChequeFilterField> filterFieldList = new ArrayList<ChequeFilterField>();
        // filterField elements are collected from all descendants, in document order.
        NodeList nodeList = elem.getElementsByTagName("filterField");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);

            ChequeFilterField filter = new ChequeFilterField();
            filter.setTableName(getAttributeValue(node, "tableName"));
            filter.setFieldName(getAttributeValue(node, "fieldName"));
            filter.setMess(getAttributeValue(node, "mess"));
            filter.setPattern(getAttributeValue(node, "pattern"));

            filterFieldList.add(filter);
        }

        setting.setFilterFieldList(filterFieldList);

        CawCache.putObject("ac_chequeSetting", moduleName, setting);

    }
}
