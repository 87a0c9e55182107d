/*
 * Loads accounting-entry configuration from every jlConf.xml document in two passes and caches one
 * JlConf per module in ErpXmlCache under "ac_jlConf". The first pass registers each
 * mappingFieldHandler class with MappingHandlerLib. This must finish before the second pass,
 * because item mappings are checked against MappingHandlerLib.isFieldExists and auto-mapping walks
 * MappingHandlerLib.getMappingField. The second pass turns each config element into conditions,
 * field mappings and item attributes through processConf and processItem. A config or item that
 * repeats an earlier one is merged into it only when it carries extend; otherwise an
 * XmlProcessException is logged and that config is skipped.
 */
package com.zaldator.erp.ac.share.server;

import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.ac.share.meta.jlConf.JlConf;
import com.zaldator.erp.ac.share.meta.jlConf.JlConfCond;
import com.zaldator.erp.ac.share.meta.jlConf.JlConfItem;
import com.zaldator.erp.ac.share.meta.jlConf.JlConfMapping;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandlerLib;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(
        namespace = "http://www.zaldator.com/ac/jlConf",
        path = "/META-INF/jlConf.xml",
        xsdPath = "/META-INF/jlConf.xsd"
)
public class JlConfProcessor extends XmlBaseProcessor implements ConfigProcessor {

    @Override
    public void process(ServletContext sc, List<DocumentInfo> docs) {
        // First pass: register every handler named in any jlConf.xml before any config is read.
        for(DocumentInfo documentInfo : docs) {
            if (documentInfo.getSourceURI().getPath().endsWith("jlConf.xml")) {
                Document doc = documentInfo.getDocument();
                NodeList tableNode = doc.getElementsByTagName("mappingFieldHandler");
                for (int i = 0; i < tableNode.getLength(); i++) {
                    Node node = tableNode.item(i);
                    try {
                        // A handler that fails to register is logged and the loop moves on to the
                        // next one.
                        MappingHandlerLib.addMappingHandler(getAttributeValue(node, "className"));
                    } catch (Exception e) {
                        CawLog.logException(e);
                    }

                }
            }
        }

        // Second pass over the same documents; by now the handler registry is complete.
        for(DocumentInfo documentInfo : docs) {
            if (documentInfo.getSourceURI().getPath().endsWith("jlConf.xml")) {
                Document doc = documentInfo.getDocument();
                NodeList tableNode = doc.getElementsByTagName("config");
                for (int i = 0; i < tableNode.getLength(); i++) {
                    Node node = tableNode.item(i);
                    try {
                        // An exception here stops only this config element; later configs in the
                        // document are still processed.
                        processConf((Element) node);
                    } catch (XmlProcessException e) {
                        CawLog.logException(e);
                    }

                }
            }
        }
    }

    /**
     * Builds or extends the JlConf for one config element's module and writes it back to the cache
     * only if no item throws. For example, a second config for the same module with extend true
     * adds new items to the cached conf and extends the matching ones.
     */
    private void processConf(Element elem) throws XmlProcessException {

        String moduleName = getAttributeValue(elem, "module");
        // Configs naming a module unknown to CawGlobal are silently ignored.
        if (CawGlobal.getModule(moduleName) == null) {
            return;
        }

        JlConf conf = (JlConf) ErpXmlCache.getInstance().getCacheObject("ac_jlConf", moduleName);
        if (conf == null) {
            conf = new JlConf();
            conf.setModule(getAttributeValue(elem, "module"));
        } else if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
            throw new XmlProcessException("Duplicate Config", "conf (" + conf.getModule() + ")");
        }

        // getElementsByTagName searches all descendants, so nested item elements are picked up
        // too.
        NodeList ruleNodeList = elem.getElementsByTagName("item");
        for (int i = 0; i < ruleNodeList.getLength(); i++) {
            Node node = ruleNodeList.item(i);
            String itemName = getAttributeValue(node, "type");
            JlConfItem item = conf.getItem(itemName);
            // A new item is added to the conf only after processItem succeeds, so a failing item
            // is never registered.
            boolean isNewItem = item == null;
            if (item == null) {
                item = new JlConfItem();
                item.setType(itemName);
            } else if (!ConvertLib.toBoolean(getAttributeValue(node, "extend"))) {
                throw new XmlProcessException("Duplicate item", "item (" + itemName + ")");
            }

            processItem((Element) node, moduleName, item);
            if (isNewItem) {
                conf.addItem(item);
            }
        }

        ErpXmlCache.getInstance().putCache("ac_jlConf", moduleName, conf);
    }

    /**
     * Fills one item in this order: conditions, then explicit mappings, then base attributes for
     * non-extending elements, then attributes that any element may set. Because explicit mappings
     * come before auto-mapping, auto-mapping only fills fields that have no mapping yet.
     */
    private void processItem(Element elem, String moduleName, JlConfItem item) throws XmlProcessException {

        // Conditions whose field or operator fails processCond are dropped without error.
        NodeList condNodeList = elem.getElementsByTagName("cond");
        for (int i = 0; i < condNodeList.getLength(); i++) {
            Node node = condNodeList.item(i);
            JlConfCond cond = new JlConfCond();
            if (processCond(node, cond)) {
                item.addCond(cond);
            }
        }

        NodeList ruleNodeList = elem.getElementsByTagName("mapping");
        for (int i = 0; i < ruleNodeList.getLength(); i++) {
            Node node = ruleNodeList.item(i);
            String fieldName = getAttributeValue(node, "fieldName");
            // An unknown mapping fieldName is fatal and aborts the whole config, not just this
            // item.
            if (StringLib.isEmpty(fieldName) || !MappingHandlerLib.isFieldExists(fieldName)) {
                throw new XmlProcessException("Error Config", "fieldName (" + fieldName + ") is not MappingField");
            }
            JlConfMapping mapping = item.getFieldMapping(fieldName);
            // The first explicit mapping for a field wins. An existing mapping is overwritten only
            // while it is flagged as auto-mapped, and it then loses that flag.
            if (mapping == null) {
                mapping = new JlConfMapping();
                mapping.setFieldName(fieldName);
                processMapping(node, mapping, item);
                item.addFieldMapping(mapping);
            } else if (mapping.isAutoMapping()) {
                processMapping(node, mapping, item);
                mapping.setAutoMapping(false);
            }
        }

        // Base attributes are read only from a non-extending element; an extending element keeps
        // the values already stored on the item.
        if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
            item.setSourceTable(getAttributeValue(elem, "sourceTable"));
            // The source table must be in the data dictionary and also belong to the module's own
            // tables.
            if (CawGlobal.getDDTable(item.getSourceTable()) == null || !CawGlobal.getModule(moduleName).getTable().containsKey(item.getSourceTable())) {
                throw new XmlProcessException("Error Config", "sourceTable (" + item.getSourceTable() + ") is not exists");
            }
            item.setMess(getAttributeValue(elem, "mess"));
            item.setOrder(ConvertLib.toInteger(getAttributeValue(elem, "order")));
            item.setCurField(getAttributeValue(elem, "curField"));
            // curField, rateField and dateField are kept only when they name an existing
            // table.field column; otherwise they are cleared to an empty string.
            if (!checkFieldMapping(item.getCurField())) {
                item.setCurField("");
            }
            item.setRateField(getAttributeValue(elem, "rateField"));
            if (!checkFieldMapping(item.getRateField())) {
                item.setRateField("");
            }
            item.setDateField(getAttributeValue(elem, "dateField"));
            if (!checkFieldMapping(item.getDateField())) {
                item.setDateField("");
            }
            item.setAmtFormula(getAttributeValue(elem, "amtFormula"));
            item.setDomAmtFormula(getAttributeValue(elem, "domAmtFormula"));
            item.setDirection(ConvertLib.toInteger(getAttributeValue(elem, "direction")));
            // Direction is limited to -1, 0 or 1. For example, "2" or "-5" becomes 0.
            if (item.getDirection() < -1 || item.getDirection() > 1) {
                item.setDirection(0);
            }
            item.setAccDescFormula(getAttributeValue(elem, "accDescFormula"));
            item.setParticularFormula(getAttributeValue(elem, "particularFormula"));
            item.setSourceMappingKeyFormula(getAttributeValue(elem, "sourceMappingKeyFormula"));
            item.setSourceAccMapping(getAttributeValue(elem, "sourceAccMapping"));
            item.setUseSourceAcc(ConvertLib.toBoolean(getAttributeValue(elem, "useSourceAcc")));
            item.setUseMainAcc(ConvertLib.toBoolean(getAttributeValue(elem, "useMainAcc")));
            item.setAiRefLotField(getAttributeValue(elem, "aiRefLotField"));
            item.setAiRefModuleField(getAttributeValue(elem, "aiRefModuleField"));
            item.setAiRefIdField(getAttributeValue(elem, "aiRefIdField"));
            // The lot and module reference fields are meaningful only together with aiRefIdField,
            // so they are cleared when it is empty.
            if(StringLib.isEmpty(item.getAiRefIdField())){
                item.setAiRefModuleField("");
                item.setAiRefLotField("");
            }
            item.setStock(ConvertLib.toBoolean(getAttributeValue(elem, "isStock")));

            String accDFModule = ConvertLib.toString(getAttributeValue(elem, "accDFModule"));
            // When accDFModule is blank it defaults from isStock: "accDFS" for stock items,
            // otherwise "accDF".
            if(accDFModule.isEmpty()) {
                if(item.isStock()) {
                    accDFModule = "accDFS";
                } else {
                    accDFModule = "accDF";
                }
            }
            item.setAccDFModule(accDFModule);

            item.setAdj(ConvertLib.toBoolean(getAttributeValue(elem, "isAdj")));
            item.setApp(getAttributeValue(elem, "app"));
            if (StringLib.isEmpty(item.getApp())) {
                item.setApp("ce01_ac");
            }
            // Every freshly defined item starts enabled; the enable attribute is applied further
            // down.
            item.setEnable(true);

            // A default key formula is derived only when none is given; an explicit one is applied
            // below for any element.
            if(!containAttribute(elem, "sourceTableKeyFormula")){
                setDefaultTableKey(moduleName, item);
            }


            // Runs after the explicit mappings, so it never replaces them.
            if (ConvertLib.toBoolean(getAttributeValue(elem, "autoMapping"))) {
                processAutoMapping(moduleName, item.getSourceTable(), item);
            }
        }

        if (containAttribute(elem, "sourceTableKeyFormula")) {
            item.setSourceTableKeyFormula(getAttributeValue(elem, "sourceTableKeyFormula"));
        }

        if (containAttribute(elem, "use3pdAcc")) {
            item.setUse3pdAcc(ConvertLib.toBoolean(getAttributeValue(elem, "use3pdAcc")));
        }
        // source3pdTable is read only when use3pdAcc is on, whether it was set by this element or
        // an earlier one.
        if (item.isUse3pdAcc() && containAttribute(elem, "source3pdTable")) {
            item.setSource3pdTable(getAttributeValue(elem, "source3pdTable"));
        }

        if (containAttribute(elem, "accFormula")) {
            item.setAccFormula(formatAccFormula(getAttributeValue(elem, "accFormula")));
        }

        // New conditions are placed before earlier ones. For example, an existing "a=1" extended
        // with "b=2" becomes "b=2;a=1".
        String chkVarCond = ConvertLib.toString(getAttributeValue(elem, "chkVarCond")).trim();
        if (!StringLib.isEmpty(chkVarCond)) {
            if (!StringLib.isEmpty(item.getChkVarCond())) {
                chkVarCond = chkVarCond + ";" + item.getChkVarCond();
            }
            item.setChkVarCond(chkVarCond);
        }

        // The enable attribute is honoured only while the item is still enabled, so once an
        // element disables it, a later extend cannot turn it back on.
        if (item.isEnable() && elem.hasAttribute("enable")) {
            item.setEnable(ConvertLib.toBoolean(getAttributeValue(elem, "enable")));
        }

        // Only an extending element with an explicit mess replaces the message set by the base
        // definition.
        if(ConvertLib.toBoolean(getAttributeValue(elem,"extend")) && elem.hasAttribute("mess")){
            item.setMess(getAttributeValue(elem,"mess"));
        }
    }

    private void setDefaultTableKey(String moduleName, JlConfItem item){
        Module module = CawGlobal.getModule(moduleName);
        String tableName = item.getSourceTable();
        String keyField = "";
        if(module.getMainTable().equals(tableName)){
            keyField = "id";
        }else{
            DdTable table = CawGlobal.getDDTable(tableName);
            if(table != null && table.getColumn().containsKey("itemNo")){
                keyField = "itemNo";
            }
        }
        if(!StringLib.isEmpty(keyField)) {
            String formula = "'" + tableName + "-' + @D_" + tableName + "_" + keyField;
            item.setSourceTableKeyFormula(formula);
        }
    }

    /**
     * Returns false, and the caller drops the condition, when the field or the operator is not
     * acceptable.
     */
    private boolean processCond(Node node, JlConfCond cond) {
        cond.setField(getAttributeValue(node, "field"));
        // a field of the record that a lookup column points at is named table_column#refTable.field
        // (MacCheckerUtil.processRefTableMap)
        if (!checkFieldMapping(cond.getField().replaceFirst("^[^.#]+#", ""))) {
            // The regex strips everything up to the first "#" that comes before any dot, so
            // "line_cust#cust.name" is checked as "cust.name".
            return false;
        }
        cond.setValue(getAttributeValue(node, "value"));
        cond.setOperator(getAttributeValue(node, "operator"));
        // The symbols =, <>, <, <=, > and >= are rewritten to Operators names; any other text is
        // kept as written and checked below.
        if (cond.getOperator().equals("=")) {
            cond.setOperator(Operators.EQUAL.toString());
        } else if (cond.getOperator().equals("<>")) {
            cond.setOperator(Operators.UNEQUAL.toString());
        } else if (cond.getOperator().equals("<")) {
            cond.setOperator(Operators.LESSTHAN.toString());
        } else if (cond.getOperator().equals("<=")) {
            cond.setOperator(Operators.LESSOREQUAL.toString());
        } else if (cond.getOperator().equals(">")) {
            cond.setOperator(Operators.LARGERTHAN.toString());
        } else if (cond.getOperator().equals(">=")) {
            cond.setOperator(Operators.LARGEROREQUAL.toString());
        }

        // The check compares the upper-cased operator, but the stored value keeps its original
        // case.
        if (!MacUtil.isIn(cond.getOperator().toUpperCase(),
                Operators.EQUAL.toString(),
                Operators.UNEQUAL.toString(),
                Operators.LESSTHAN.toString(),
                Operators.LESSOREQUAL.toString(),
                Operators.LARGEROREQUAL.toString(),
                Operators.LARGERTHAN.toString())) {
            return false;
        }
        return true;
    }

    /**
     * defValue takes precedence and gives type "value". Otherwise a valid table.field gives type
     * "field", and a non-empty name without a dot gives type "source". A dotted but invalid name,
     * or an empty one, leaves the type unset.
     */
    private void processMapping(Node node, JlConfMapping mapping, JlConfItem item) {
        mapping.setFieldName(getAttributeValue(node, "fieldName"));
        mapping.setDefValue(getAttributeValue(node, "defValue"));
        if (StringLib.isEmpty(mapping.getDefValue())) {
            String mappingField = getAttributeValue(node, "mappingField");
            if (checkFieldMapping(mappingField)) {
                mapping.setMappingField(mappingField);
                mapping.setFieldType("field");
            } else if (!StringLib.isEmpty(mappingField) && !mappingField.contains(".")) {
                mapping.setMappingField(mappingField);
                mapping.setFieldType("source");
            }
        } else {
            mapping.setFieldType("value");
        }
    }

    /**
     * True only for exactly two non-empty parts naming a dictionary table and one of its columns.
     * "a.b.c" has three parts and "a." splits into one part, so both are rejected.
     */
    private boolean checkFieldMapping(String mappingField) {
        if (mappingField.contains(".")) {
            String[] array = mappingField.split("\\.");
            String tableName = "";
            String fieldName = "";
            if (array.length == 2) {
                tableName = array[0];
                fieldName = array[1];
            }
            if (!StringLib.isEmpty(tableName)
                    && !StringLib.isEmpty(fieldName)
                    && CawGlobal.getDDTable(tableName) != null
                    && CawGlobal.getDDTable(tableName).getColumn().containsKey(fieldName)
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each registered mapping field still unmapped: AI reference fields map to themselves as
     * "source" when aiRefIdField is set. Otherwise the field maps to the source-table column if
     * one exists, else to the main-table column. A field found in neither table stays unmapped.
     */
    private void processAutoMapping(String moduleName, String sourceTable, JlConfItem item) {
        DdTable source = CawGlobal.getDDTable(sourceTable);
        DdTable main = CawGlobal.getDDTable(CawGlobal.getModule(moduleName).getMainTable());
        for (String fieldName : MappingHandlerLib.getMappingField()) {
            if (item.getFieldMapping(fieldName) == null) {
                JlConfMapping mapping = new JlConfMapping();
                if(!StringLib.isEmpty(item.getAiRefIdField()) && isAIField(fieldName)){
                    mapping.setFieldName(fieldName);
                    mapping.setFieldType("source");
                    mapping.setMappingField(fieldName);
                    item.addFieldMapping(mapping);
                }else
                if (source.getColumn().containsKey(fieldName)) {
                    mapping.setFieldName(fieldName);
                    mapping.setFieldType("field");
                    mapping.setMappingField(sourceTable + "." + fieldName);
                    item.addFieldMapping(mapping);
                } else if (main.getColumn().containsKey(fieldName)) {
                    mapping.setFieldName(fieldName);
                    mapping.setFieldType("field");
                    mapping.setMappingField(CawGlobal.getModule(moduleName).getMainTable() + "." + fieldName);
                    item.addFieldMapping(mapping);
                }
            }
        }
    }

    /**
     * A dotted formula must have exactly two parts, or it is blanked. For example, "x.y" is kept,
     * "x.y.z" becomes "" and a formula without a dot is returned unchanged.
     */
    private String formatAccFormula(String accFormula) {
        if (accFormula.contains(".")) {
            if (accFormula.split("\\.").length != 2) {
                accFormula = "";
            }
        }
        return accFormula;
    }

    private boolean isAIField(String fieldName){
        // These fields are taken from the source record under their own names when an AI reference
        // is configured.
        return MacUtil.isIn(fieldName, "AI1", "AI2", "AI3", "AI4", "AI5", "AI6", "AI7", "AI8", "AI9", "AI11", "AI12", "AI13", "AI14", "AI15", "AI16", "AI17", "AI18", "AI19", "AI20", "AI10", "AI21", "AI22", "AI23", "AI24", "AI25", "AI26", "AI27", "AI28", "AI29", "AI30", "staffId", "cnDeptId", "virDeptId");
    }
}
