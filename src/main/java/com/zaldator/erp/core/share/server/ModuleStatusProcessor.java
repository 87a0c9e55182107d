/*
 * Builds module status definitions from every moduleStatus.xml document, then derives option
 * patterns and status columns from them. processModuleStatus merges each module element into a
 * ModuleStatus kept in ErpXmlCache under erp_moduleStatus. The merge works at three levels
 * (module, optionField and optionStatus), and a name already present may only be reused with
 * extend set to true. After all documents are read, processDatadict walks every cached module
 * once, publishing option patterns in patternCache and adding missing status columns to each
 * module's main table. It has to run last because it reads the merged results of all documents.
 */
package com.zaldator.erp.core.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.server.util.ServerUtil;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatus;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionField;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionStatus;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/moduleStatus", path = "/META-INF/moduleStatus.xml",
        xsdPath = "/META-INF/moduleStatus.xsd")
public class ModuleStatusProcessor extends XmlBaseProcessor implements ConfigProcessor {

    @Override
    public void process(ServletContext sc, List<DocumentInfo> docs) {
        for (DocumentInfo documentInfo : docs) {
            if (documentInfo.getSourceURI().getPath().endsWith("moduleStatus.xml")) {
                Document doc = documentInfo.getDocument();
                NodeList tableNode = doc.getElementsByTagName("module");
                for (int i = 0; i < tableNode.getLength(); i++) {
                    Node node = tableNode.item(i);
                    try {
                        processModuleStatus((Element) node);
                    } catch (XmlProcessException e) {
                        CawLog.logException(e);
                    }
                }
            }
        }
        // Runs once after every document, so the patterns and columns reflect all merged modules,
        // including those cached by earlier runs.
        processDatadict();
    }

    private void processModuleStatus(Element elem) throws XmlProcessException {

        /**
         * Get Config params
         */
        String moduleName = getAttributeValue(elem, "name");
        Module module = CawGlobal.getModule(moduleName);
        // Modules unknown to CawGlobal are skipped silently, so modules stored by this method are
        // known to CawGlobal when processDatadict later reads their label and main table.
        if(module == null) {
            return;
        }
        ModuleStatus moduleStatus = (ModuleStatus)ErpXmlCache.getInstance().getCacheObject("erp_moduleStatus", moduleName);
        if(moduleStatus == null) {
            moduleStatus = new ModuleStatus();
            moduleStatus.setName(moduleName);
        }
        else {
            // A second definition of the same module, from this or another document, must set
            // extend to true. It then adds to or changes the existing fields instead of replacing
            // them.
            if(!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
                throw new XmlProcessException("Duplicate Module", "Module (" + moduleName + ")");
            }
        }

        NodeList optionNodeList = elem.getElementsByTagName("optionField");
        for(int i = 0; i < optionNodeList.getLength(); i++) {
            Node node = optionNodeList.item(i);
            String fieldName = getAttributeValue(node, "fieldName");
            // Fields follow the same merge rule: a new field name is appended, while an existing
            // one needs extend set to true and is then updated in place.
            ModuleStatusOptionField field = moduleStatus.getField(fieldName);
            if(field == null) {
                field = new ModuleStatusOptionField();
                field.setFieldName(fieldName);
                moduleStatus.addField(field);
            }
            else {
                if(!ConvertLib.toBoolean(getAttributeValue(node, "extend"))) {
                    throw new XmlProcessException("Duplicate field", "field (" + fieldName + ")");
                }
            }

            String fieldMess = getAttributeValue(node, "fieldMess");
            field.setFieldMess(fieldMess);

            // Only manualUpdate or autoUpdate is applied. A missing or different value leaves the
            // field's earlier default update method, if any, unchanged.
            String defaultUpdateMethod = "";
            if(containAttribute(node, "defaultUpdateMethod")) {
                defaultUpdateMethod = getAttributeValue(node, "defaultUpdateMethod");
            }
            if(MacUtil.isIn(defaultUpdateMethod, "manualUpdate", "autoUpdate")) {
                field.setDefaultUpdateMethod(defaultUpdateMethod);
            }

            // Statuses are searched under this optionField only, so the same status name may
            // appear in different fields.
            NodeList statusNodeList = ((Element)node).getElementsByTagName("optionStatus");

            for(int j = 0; j < statusNodeList.getLength(); j++) {
                Node statusNode = statusNodeList.item(j);
                String statusName = getAttributeValue(statusNode, "statusName");
                ModuleStatusOptionStatus status = field.getStatus(statusName);
                if(status == null) {
                    status = new ModuleStatusOptionStatus();
                    status.setStatusName(statusName);
                    field.addStatus(status);
                }
                else {
                    if(!ConvertLib.toBoolean(getAttributeValue(statusNode, "extend"))) {
                        throw new XmlProcessException("Duplicate status", "status (" + statusName + ")");
                    }
                }

                // Any failure while loading the helper class, including an empty helper attribute,
                // becomes a single XmlProcessException naming the module, field and status. That
                // exception ends this module element before putCache runs.
                try{
                    String helper = getAttributeValue(statusNode, "moduleStatusHelper");
                    if(StringLib.isEmpty(helper)) {
                        throw new XmlProcessException("Error ModuleStatus Helper", "ModuleStatus Helper (" + moduleName + " - " + fieldName + " - " +statusName + ") Error");
                    }
                    status.setHelper(ServerUtil.loadClass(helper, this));
                }catch(Exception e) {
                    throw new XmlProcessException("Error ModuleStatus Helper", "ModuleStatus Helper (" + moduleName + " - " + fieldName + " - " +statusName + ") Error");
                }
                // These four values are set on every definition, so an extending status overwrites
                // them. defaultModuleFilter and infoMess change only when their attributes are
                // present.
                status.setStatusMess(getAttributeValue(statusNode, "statusMess"));
                status.setRefModules(getAttributeValue(statusNode, "refModules"));
                status.setUdfComboPattern(getAttributeValue(statusNode, "udfComboPattern"));
                status.setDefaultOrder(ConvertLib.toInteger(getAttributeValue(statusNode, "defaultOrder")));
                if(containAttribute(statusNode, "defaultModuleFilter")) {
                    status.setDefaultModuleFilter(getAttributeValue(statusNode, "defaultModuleFilter"));
                }
                if(containAttribute(statusNode, "infoMess")) {
                    status.setInfoMess(getAttributeValue(statusNode, "infoMess"));
                }
            }
        }

        ErpXmlCache.getInstance().putCache("erp_moduleStatus", moduleName, moduleStatus);
    }

    /**
     * Builds three kinds of options patterns. core_module_status lists each cached module with its
     * label, core_field_status lists the status fields of all modules, and core_<module>_fields
     * lists one module's fields (e.g. core_sales_fields for module sales). The module and
     * all-field patterns are stored again after each module, so the last store holds the full
     * lists; with no cached modules, neither is stored.
     */
    private void processDatadict() {
        OptionsPattern modulePattern = new OptionsPattern();
        modulePattern.setCode("core_module_status");
        modulePattern.setType("options");
        modulePattern.setValueClass("String");
        List<OptionItem> moduleItems = new ArrayList<OptionItem>();

        OptionsPattern allFieldPattern = new OptionsPattern();
        allFieldPattern.setCode("core_field_status");
        allFieldPattern.setType("options");
        allFieldPattern.setValueClass("String");
        List<OptionItem> allFieldItems = new ArrayList<OptionItem>();

        Set<String> modules = ErpXmlCache.getInstance().getCacheKeySet("erp_moduleStatus");
        for(String moduleName : modules) {
            ModuleStatus moduleStatus = (ModuleStatus)ErpXmlCache.getInstance().getCacheObject("erp_moduleStatus", moduleName);

            Module module = CawGlobal.getModule(moduleName);
            OptionItem moduleItem = new OptionItem();
            moduleItem.setValue(moduleName);
            moduleItem.setLabel(module.getMess());
            moduleItems.add(moduleItem);

            // Fields are listed and columns added only when the module's main table is in the data
            // dictionary; otherwise the module still appears in core_module_status.
            DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
            if(mainTable != null) {
                OptionsPattern fieldPattern = new OptionsPattern();
                fieldPattern.setCode("core_"+moduleName+"_fields");
                fieldPattern.setType("options");
                fieldPattern.setValueClass("String");
                List<OptionItem> fieldItems = new ArrayList<OptionItem>();

                for(ModuleStatusOptionField field : moduleStatus.getFieldList()) {
                    OptionItem fieldItem = new OptionItem();
                    fieldItem.setValue(field.getFieldName());
                    fieldItem.setLabel(field.getFieldMess());
                    fieldItems.add(fieldItem);
                    // The same OptionItem object is added both to this module's list and to the
                    // all-field list.
                    allFieldItems.add(fieldItem);

                    // A status field missing from the main table is added to it as an int_unsigned
                    // column that uses the coreStatus pattern, is excluded from data import and
                    // carries the skipMultiFlow and extLookupCheck params. An existing column of
                    // that name is left as it is.
                    if(!mainTable.getColumn().containsKey(field.getFieldName())) {
                        DdColumn newColumn = new DdColumn();
                        newColumn.setName(field.getFieldName());
                        newColumn.setMess(field.getFieldMess());
                        newColumn.setType("int_unsigned");
                        newColumn.setDefPattern("coreStatus");
                        newColumn.setDataImport(false);
                        newColumn.addParam("skipMultiFlow", "true");
                        newColumn.addParam("extLookupCheck", "true");
                        mainTable.getColumn().put(field.getFieldName(), newColumn);
                    }
                }

                fieldPattern.setItems(fieldItems);
                CawCache.putObject("patternCache", fieldPattern.getCode(), fieldPattern);
            }

            modulePattern.setItems(moduleItems);
            CawCache.putObject("patternCache", modulePattern.getCode(), modulePattern);

            allFieldPattern.setItems(allFieldItems);
            CawCache.putObject("patternCache", allFieldPattern.getCode(), allFieldPattern);
        }
    }

}
