/*
 * Reads multi-flow settings from documents whose path ends in acMultiFlow.xml and stores them in
 * the "ac_acMultiFlow" cache under the key srcModule + "^v^" + tarModule. Each "flow" element goes
 * through processSetting, and each "dataOption" element becomes an OptionItem. Once every document
 * has been read, three option patterns are stored in "patternCache": one for the data options, and
 * one each for the source and target modules. The module patterns are built from the cache keys,
 * so they must be built after all flows are cached, and they include flows that were cached before
 * this run.
 */
package com.zaldator.erp.ac.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.ac.share.meta.acMultiFlow.AcMultiFlow;
import com.zaldator.erp.ac.share.meta.acMultiFlow.AcMultiFlowField;
import com.zaldator.erp.ac.share.meta.acMultiFlow.AcMultiFlowMapping;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/acMultiFlow", path = "/META-INF/acMultiFlow.xml", xsdPath = "/META-INF/acMultiFlow.xsd")
public class AcMultiFlowProcessor extends XmlBaseProcessor implements ConfigProcessor {

    @Override
    public void process(ServletContext sc, List<DocumentInfo> docs) {
        // The cache is created only when absent, so flows that are already cached remain and are
        // counted when the module patterns are built.
        if (!CawCache.isCacheExist("ac_acMultiFlow")) {
            CawCache.addSelfPopulatingCache("ac_acMultiFlow", 1000, 0, false, new CawCacheEntryFactory());
        }

        // Data options from all matching documents are collected into a single list, in document
        // order, for one pattern.
        List<OptionItem> items = new ArrayList<>();

        for (DocumentInfo documentInfo : docs) {
            if (documentInfo.getSourceURI().getPath().endsWith("acMultiFlow.xml")) {
                Document doc = documentInfo.getDocument();
                NodeList tableNode = doc.getElementsByTagName("flow");
                for (int i = 0; i < tableNode.getLength(); i++) {
                    Node node = tableNode.item(i);

                    try {
                        processSetting((Element) node);
                    } catch (XmlProcessException e) {
                        // A flow that fails, for example a duplicate without extend, is logged and
                        // skipped; the other flows and the data options still load.
                        CawLog.logException(e);
                    }
                }

                tableNode = doc.getElementsByTagName("dataOption");
                for (int i = 0; i < tableNode.getLength(); i++) {
                    Node node = tableNode.item(i);
                    OptionItem item = new OptionItem();
                    // The option's value comes from the element's name attribute and its label
                    // from the mess attribute.
                    item.setValue(getAttributeValue(node, "name"));
                    item.setLabel(getAttributeValue(node, "mess"));
                    items.add(item);
                }
            }
        }

        // Both patterns are built only after every document has been read. The module pattern
        // reads the full set of cache keys.
        processDataOptionPattern(items);
        processModulePattern();
    }

    /**
     * Creates or extends the AcMultiFlow for one source and target module pair and caches it.
     * Throws XmlProcessException when the pair is already cached and extend is not true.
     */
    private void processSetting(Element elem) throws XmlProcessException {
        String srcModule = getAttributeValue(elem, "srcModule");
        String tarModule = getAttributeValue(elem, "tarModule");
        // The key joins both modules with a separator; for example, source "ap" and target "gl"
        // give "ap^v^gl". processModulePattern splits keys on the same separator.
        String key = srcModule + "^v^" + tarModule;
        AcMultiFlow setting = (AcMultiFlow) CawCache.getObject("ac_acMultiFlow", key);

        if (setting == null) {
            setting = new AcMultiFlow();
            setting.setSrcModule(srcModule);
            setting.setTarModule(tarModule);
        } else if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
            throw new XmlProcessException("Duplicate acMultiFlow", "Setting (" + key + ")");
        }

        setting.setEjbClass(getAttributeValue(elem, "ejbClass"));

        ArrayList<AcMultiFlowMapping> mappingList = new ArrayList<>();
        // The search covers all descendant "mapping" elements of this flow. The list is rebuilt
        // from scratch, so an extending flow replaces the earlier mappings rather than adding to
        // them.
        NodeList nodeList = elem.getElementsByTagName("mapping");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);

            AcMultiFlowMapping filter = new AcMultiFlowMapping();
            filter.setSrcTableName(ConvertLib.toString(getAttributeValue(node, "srcTableName")));
            filter.setTarTableName(ConvertLib.toString(getAttributeValue(node, "tarTableName")));
            filter.setSkipSrcFields(ConvertLib.toString(getAttributeValue(node, "skipSrcFields")));
            filter.setSkipTarFields(ConvertLib.toString(getAttributeValue(node, "skipTarFields")));
            mappingList.add(filter);
        }
        setting.setMappingList(mappingList);

        ArrayList<AcMultiFlowField> fieldList = new ArrayList<>();
        // As with mappings, the field list is replaced on each declaration, not merged.
        nodeList = elem.getElementsByTagName("field");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);

            AcMultiFlowField filter = new AcMultiFlowField();
            filter.setFieldName(ConvertLib.toString(getAttributeValue(node, "fieldName")));
            filter.setDefFormula(ConvertLib.toString(getAttributeValue(node, "defFormula")));
            filter.setRemLookupType(ConvertLib.toString(getAttributeValue(node, "remLookupType")));
            fieldList.add(filter);
        }
        setting.setFieldList(fieldList);

        CawCache.putObject("ac_acMultiFlow", key, setting);
    }

    /**
     * Builds the source and target module option patterns from the cached flow keys. Each list
     * starts with a "--" item whose value is empty, followed by each distinct module in the order
     * its key is met, labelled with that module's message from CawGlobal.
     */
    private void processModulePattern() {
        OptionsPattern srcPattern = new OptionsPattern();
        srcPattern.setCode("erp_acMultiFlowSrcModule");
        srcPattern.setType("options");
        srcPattern.setValueClass(String.class.getSimpleName());
        List<String> srcModule = new ArrayList<>();
        List<OptionItem> srcItems = new ArrayList<>();

        OptionsPattern tarPattern = new OptionsPattern();
        tarPattern.setCode("erp_acMultiFlowTarModule");
        tarPattern.setType("options");
        tarPattern.setValueClass(String.class.getSimpleName());
        List<String> tarModule = new ArrayList<>();
        List<OptionItem> tarItems = new ArrayList<>();

        List<String> flowList = CawCache.getCache("ac_acMultiFlow").getKeys();
        for (String key : flowList) {
            // The caret is a regex anchor, so it is escaped for split. For example, "ap^v^gl"
            // splits into "ap" and "gl".
            String src = key.split("\\^v\\^")[0];
            String tar = key.split("\\^v\\^")[1];

            // Each module is listed once, even when it appears in several pairs; for example,
            // "ap^v^gl" and "ap^v^ar" add "ap" to the source list only once.
            if (!srcModule.contains(src))
                srcModule.add(src);

            if (!tarModule.contains(tar))
                tarModule.add(tar);
        }

        OptionItem emptyitem = new OptionItem();
        emptyitem.setLabel("--");
        emptyitem.setValue("");
        srcItems.add(emptyitem);
        // The same "--" item object is placed first in both lists.
        tarItems.add(emptyitem);
        for (String moduleName : srcModule) {
            OptionItem item = new OptionItem();

            item.setValue(moduleName);
            item.setLabel(CawGlobal.getModule(moduleName).getMess());
            srcItems.add(item);
        }

        for (String moduleName : tarModule) {
            OptionItem item = new OptionItem();

            item.setValue(moduleName);
            item.setLabel(CawGlobal.getModule(moduleName).getMess());
            tarItems.add(item);
        }

        srcPattern.setItems(srcItems);
        tarPattern.setItems(tarItems);

        // Both patterns are stored under their codes in "patternCache", so a later run replaces
        // them.
        CawCache.putObject("patternCache", srcPattern.getCode(), srcPattern);
        CawCache.putObject("patternCache", tarPattern.getCode(), tarPattern);
    }


    /**
     * Stores the collected data options as the "ac_multiFlowOption" pattern; an empty list still
     * produces a pattern, just with no items.
     */
    private void processDataOptionPattern(List<OptionItem> items) {
        OptionsPattern pattern = new OptionsPattern();
        pattern.setCode("ac_multiFlowOption");
        pattern.setType("options");
        pattern.setValueClass(String.class.getSimpleName());
        pattern.setItems(items);

        CawCache.putObject("patternCache", pattern.getCode(), pattern);
    }
}
