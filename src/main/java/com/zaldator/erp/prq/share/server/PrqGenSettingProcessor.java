/*
 * Reads prqGenSetting.xml documents into per-module PrqGenModule entries, then publishes three
 * option patterns listing those modules. process passes each module element to processModule,
 * which merges its attributes and its optionField and showField children into the entry cached
 * under jPrqGenSetting, so documents naming the same module build one entry. The names collected
 * feed processPattern, which runs once after all documents so each pattern sees every module.
 */
package com.zaldator.erp.prq.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenOptionField;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenShowField;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.prq.share.PrqStaticVar;
import com.zaldator.erp.prq.share.entity.PrqGenModule;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(
        namespace = "http://www.erp-vendor.example/erp/prqGenSetting",
        path = "/META-INF/prqGenSetting.xml",
        xsdPath = "/META-INF/prqGenSetting.xsd"
)
public class PrqGenSettingProcessor extends XmlBaseProcessor implements ConfigProcessor {

    @Override
    public void process(ServletContext sc, List<DocumentInfo> docs) {
        // Shared across all documents; being a set, it keeps each module name once however often
        // it repeats.
        Set<String> moduleSet = new HashSet<>();
        for (DocumentInfo documentInfo : docs) {
            // Only documents whose source path ends in prqGenSetting.xml are read; the rest are
            // skipped.
            if (documentInfo.getSourceURI().getPath().endsWith("prqGenSetting.xml")) {
                Document doc = documentInfo.getDocument();
                NodeList tableNode = doc.getElementsByTagName("module");
                for (int i = 0; i < tableNode.getLength(); ++i) {
                    Node node = tableNode.item(i);
                    try {
                        // A null result means the name is not a known module, so it stays out of
                        // the patterns.
                        PrqGenModule genModule = processModule((Element) node);
                        if (genModule != null && !moduleSet.contains(genModule.getName())) {
                            moduleSet.add(genModule.getName());
                        }
                    } catch (XmlProcessException e) {
                        // A failing element is logged and the loop goes on, so one bad module does
                        // not stop the others.
                        CawLog.logException(e);
                    }
                }
            }
        }
        processPattern(moduleSet);
    }

    /**
     * Builds three String options patterns, one of every module and two that split them; each
     * module's OptionItem object sits in the full list and in one of the other two.
     */
    private void processPattern(Set<String> moduleSet) {
        OptionsPattern pattern = new OptionsPattern();
        pattern.setCode("prq_genModuleList");
        pattern.setType("options");
        pattern.setValueClass("String");
        OptionsPattern jobPattern = new OptionsPattern();
        jobPattern.setCode("prq_genJobList");
        jobPattern.setType("options");
        jobPattern.setValueClass("String");
        OptionsPattern purPattern = new OptionsPattern();
        purPattern.setCode("prq_genPurList");
        purPattern.setType("options");
        purPattern.setValueClass("String");

        List<OptionItem> items = new ArrayList<>();
        List<OptionItem> jobItems = new ArrayList<>();
        List<OptionItem> purItems = new ArrayList<>();
        // HashSet iteration order is not defined, so the item order within each pattern is not
        // fixed.
        for (String moduleName : moduleSet) {
            OptionItem item = new OptionItem();
            item.setValue(moduleName);
            // Each name here came from a module that CawGlobal.getModule found during
            // processModule.
            item.setLabel(CawGlobal.getModule(moduleName).getMess());
            items.add(item);
            // job modules go to the job list, all others to the purchase list
            if (MacUtil.isIn(moduleName, "pdcoreSjob", "prodMjob")) {
                jobItems.add(item);
            } else {
                purItems.add(item);
            }
        }
        pattern.setItems(items);
        jobPattern.setItems(jobItems);
        purPattern.setItems(purItems);
        CawCache.putObject("patternCache", pattern.getCode(), pattern);
        CawCache.putObject("patternCache", jobPattern.getCode(), jobPattern);
        CawCache.putObject("patternCache", purPattern.getCode(), purPattern);
    }

    /**
     * Merges one module element into the cached PrqGenModule for its name, or a new one, then
     * caches and returns it.
     */
    private PrqGenModule processModule(Element elem) throws XmlProcessException {
        String moduleName = getAttributeValue(elem, "name");
        Module module = CawGlobal.getModule(moduleName);
        // An unknown module name yields null, and nothing is cached.
        if (module == null) {
            return null;
        }

        // An entry from an earlier element or document is reused, so its earlier values survive
        // unless this element overrides them.
        PrqGenModule genModule = (PrqGenModule) ErpXmlCache.getInstance()
                .getCacheObject(PrqStaticVar.jPrqGenSetting, moduleName);
        if (genModule == null) {
            genModule = new PrqGenModule();
            genModule.setName(moduleName);
            // The "pur" default applies only when the entry is created; on a reused entry
            // menuParam changes only when the attribute is present.
            String menuParam = "pur";
            if (containAttribute(elem, "menuParam")) {
                menuParam = getAttributeValue(elem, "menuParam");
            }
            genModule.setMenuParam(menuParam);
        }

        // Starts from the entry's current footer, takes the genFooterName attribute if given, and
        // falls back to the module's "mainFooter" param when empty or not a key of the module's
        // table map; for example "xFooter" on a module without an xFooter table ends as
        // mainFooter.
        String genFooterName = genModule.getGenFooterName();
        if (containAttribute(elem, "genFooterName")) {
            genFooterName = getAttributeValue(elem, "genFooterName");
        }
        if (StringLib.isEmpty(genFooterName) || !module.getTable().containsKey(genFooterName)) {
            genFooterName = module.getParam().get("mainFooter");
        }
        genModule.setGenFooterName(genFooterName);
        // Set on every pass whether or not the attribute is present, so the last element processed
        // decides the bean listener.
        genModule.setBeanListener(getAttributeValue(elem, "beanListener"));
        if (containAttribute(elem, "menuParam")) {
            genModule.setMenuParam(getAttributeValue(elem, "menuParam"));
        }

        // Option fields are matched by fieldName; message, editType and pattern are set only when
        // the field is first created, so later documents cannot change them.
        NodeList optionNodeList = elem.getElementsByTagName("optionField");
        for (int i = 0; i < optionNodeList.getLength(); ++i) {
            Node node = optionNodeList.item(i);
            String fieldName = getAttributeValue(node, "fieldName");
            BatchGenOptionField field = genModule.getOptionField(fieldName);
            if (field == null) {
                field = new BatchGenOptionField();
                field.setFieldName(fieldName);
                field.setFieldMess(getAttributeValue(node, "fieldMess"));
                field.setEditType(getAttributeValue(node, "editType"));
                field.setPattern(getAttributeValue(node, "pattern"));
                genModule.addOptionField(field);
            }
            if (containAttribute(node, "requiredCond")) {
                field.setRequiredCond(getAttributeValue(node, "requiredCond"));
            }
            if (containAttribute(node, "showCond")) {
                field.setShowCond(getAttributeValue(node, "showCond"));
            }
            // Unlike the conditions above, expired is assigned even when the attribute is absent,
            // so a later element without it sets it from the missing value.
            field.setExpired(ConvertLib.toBoolean(getAttributeValue(node, "expired")));
        }

        // Show fields merge the same way: matched by fieldName, created once with message,
        // editType and pattern, then updated only for attributes this element carries.
        NodeList fieldNodeList = elem.getElementsByTagName("showField");
        for (int i = 0; i < fieldNodeList.getLength(); ++i) {
            Node node = fieldNodeList.item(i);
            String fieldName = getAttributeValue(node, "fieldName");
            BatchGenShowField field = genModule.getField(fieldName);
            if (field == null) {
                field = new BatchGenShowField();
                field.setFieldName(fieldName);
                field.setFieldMess(getAttributeValue(node, "fieldMess"));
                field.setEditType(getAttributeValue(node, "editType"));
                field.setPattern(getAttributeValue(node, "pattern"));
                genModule.addField(field);
            }
            if (containAttribute(node, "fieldClass")) {
                field.setFieldClass(getAttributeValue(node, "fieldClass"));
            }
            if (containAttribute(node, "fieldDependency")) {
                field.setFieldDependency(getAttributeValue(node, "fieldDependency"));
            }
            if (containAttribute(node, "readonlyCond")) {
                field.setReadonlyCond(getAttributeValue(node, "readonlyCond"));
            }
            if (containAttribute(node, "requiredCond")) {
                field.setRequiredCond(getAttributeValue(node, "requiredCond"));
            }
            if (containAttribute(node, "showCond")) {
                field.setShowCond(getAttributeValue(node, "showCond"));
            }
            if (containAttribute(node, "showAfter")) {
                field.setShowAfter(getAttributeValue(node, "showAfter"));
            }

            // These boolean flags go through ConvertLib.toBoolean and, unlike expired on option
            // fields, are left alone when absent.
            if (containAttribute(node, "footerField")) {
                field.setFooterField(ConvertLib.toBoolean(getAttributeValue(node, "footerField")));
            }
            if (containAttribute(node, "batchUpdate")) {
                field.setBatchUpdate(ConvertLib.toBoolean(getAttributeValue(node, "batchUpdate")));
            }
            if (containAttribute(node, "expired")) {
                field.setExpired(ConvertLib.toBoolean(getAttributeValue(node, "expired")));
            }
        }

        // Stored back under the module name so a later element or document for the same module
        // merges into this entry.
        ErpXmlCache.getInstance().putCache(PrqStaticVar.jPrqGenSetting, moduleName, genModule);
        return genModule;
    }
}
