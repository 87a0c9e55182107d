/*
 * Reads every lockDate.xml document into two caches: named date-check definitions in erp_chkDate
 * and per-module lock-date settings in erp_lockDate. For each document, process first passes every
 * chkDate element to processChkDate and then every module element to processLockDate; a failed
 * element is logged and the rest still run. processChkDate keeps one map of definitions under the
 * key chkDate and adds update types as items of the updType options pattern. processLockDate keeps
 * one JSON object per module, keyed by module name, and checks each listed column against the
 * table definitions in ddCache.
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
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/lockDate", path = "/META-INF/lockDate.xml",
        xsdPath = "/META-INF/lockDate.xsd")
public class LockDateProcessor extends XmlBaseProcessor implements ConfigProcessor {

    @Override
    public void process(ServletContext sc, List<DocumentInfo> docs){
        // Both caches are created only when missing, so settings from an earlier run remain and
        // are added to.
        if(!CawCache.isCacheExist("erp_chkDate")) {
            CawCache.addSelfPopulatingCache("erp_chkDate", 1000, 0, false, new CawCacheEntryFactory());
        }

        if(!CawCache.isCacheExist("erp_lockDate")) {
            CawCache.addSelfPopulatingCache("erp_lockDate", 1000, 0, false, new CawCacheEntryFactory());
        }

        /**
         * add check Object into table
         */
        for (DocumentInfo documentInfo : docs) {
            if (documentInfo.getSourceURI().getPath().endsWith("lockDate.xml")) {
                // processChkDate adds its update-type options to the item list of this pattern
                // object.
                OptionsPattern pattern = (OptionsPattern)CawGlobal.getPattern("updType");
                Document doc = documentInfo.getDocument();
                NodeList tableNode = doc.getElementsByTagName("chkDate");
                for (int i = 0; i < tableNode.getLength(); i++) {
                    Node node = tableNode.item(i);
                    try {
                        processChkDate((Element) node, pattern);
                    }
                    catch(XmlProcessException e) {
                        CawLog.logException(e);
                    }
                }
                tableNode = doc.getElementsByTagName("module");
                for (int i = 0; i < tableNode.getLength(); i++) {
                    Node node = tableNode.item(i);
                    try {
                        processLockDate((Element) node);
                    }
                    catch(XmlProcessException e) {
                        CawLog.logException(e);
                    }
                }
            }
        }
    }

    private void processChkDate(Element elem, OptionsPattern pattern) throws XmlProcessException {
        /**
         * Get Config params
         */
        String dateName = getAttributeValue(elem, "name");
        // The whole map is read, changed and written back for each element, so the cached map
        // holds every definition handled so far.
        HashMap<String, JSONObject> chkDateList = (HashMap<String, JSONObject>) CawCache.getObject("erp_chkDate", "chkDate");
        if (chkDateList == null) {
            chkDateList = new HashMap<String, JSONObject>();
        }

        /**
         * duplicate check
         */
        if (!chkDateList.containsKey(dateName)) {
            JSONObject chkDate = new JSONObject();
            chkDate.put("name", getAttributeValue(elem, "name"));
            chkDate.put("mess", getAttributeValue(elem, "mess"));

            chkDate.put("updateType", getAttributeValue(elem, "updateType"));
            // An updateType of "--" adds no option. Any other value becomes an updType option
            // labelled by updateMess: for example, updateType "close" with updateMess "Close" adds
            // value close with label Close.
            if (!ConvertLib.toString(getAttributeValue(elem, "updateType")).equals("--")) {
                OptionItem item = new OptionItem();
                item.setLabel(getAttributeValue(elem, "updateMess"));
                item.setValue(getAttributeValue(elem, "updateType"));
                pattern.getItems().add(item);
            }
            chkDateList.put(dateName, chkDate);
        }
        /**
         * Put back
         */
        CawCache.putObject("erp_chkDate", "chkDate", chkDateList);
    }

    private void processLockDate(Element elem) throws XmlProcessException {
        /**
         * Get Config params
         */
        String moduleName = getAttributeValue(elem, "name");
        // Elements naming a module unknown to CawGlobal are dropped silently, not reported.
        Module module = CawGlobal.getModule(moduleName);
        if(module == null) {
            return;
        }

        JSONObject moduleSetting = (JSONObject) CawCache.getObject("erp_lockDate", moduleName);

        if (moduleSetting == null) {
            moduleSetting = new JSONObject();
        }
        // Each module entry appends its chkDate list with ';'. On the first entry there is no
        // previous value, so the list starts with this entry's chkDate alone.
        String prevChkDate = moduleSetting.getString("chkDate");
        moduleSetting.put("chkDate", (prevChkDate == null ? "" : prevChkDate + ";")
                    + getAttributeValue(elem, "chkDate"));
        // skipChk is overwritten each time, so the last module element seen for a module decides
        // its value.
        moduleSetting.put("skipChk", ConvertLib.toBoolean(getAttributeValue(elem, "skipChk")));

        NodeList paramNodeList = elem.getElementsByTagName("chkField");
        for (int i = 0; i < paramNodeList.getLength(); i++) {
            Node paramNode = paramNodeList.item(i);
            // Each column is stored in the module object under tableName^v^columnName, e.g.
            // "orders^v^orderDate". Such keys contain ^v^, so they never clash with the chkDate
            // and skipChk keys.
            String itemName = getAttributeValue(paramNode, "tableName")+"^v^"+getAttributeValue(paramNode, "columnName");
            // A column listed twice for one module, even across documents, throws. The throw skips
            // the final putObject for this element.
            if(moduleSetting.containsKey(itemName)) {
                throw new XmlProcessException("Duplicate chkField", "chkField (" + itemName + ")");
            }
            else {
                JSONObject lockDate = new JSONObject();
                lockDate.put("tableName", getAttributeValue(paramNode, "tableName"));
                lockDate.put("columnName", getAttributeValue(paramNode, "columnName"));

                // The column must be defined in ddCache's table definitions and have type
                // datetime; otherwise the element fails with an error naming the table or column.
                DdTable table = (DdTable)CawCache.getObject("ddCache", lockDate.getString("tableName"));
                if(table == null) {
                    throw new XmlProcessException("Error table", "table (" + lockDate.getString("tableName") + ") is not exists!");
                }
                DdColumn column = table.getColumn().get(lockDate.getString("columnName"));
                if(column == null) {
                    throw new XmlProcessException("Error column", "column(" + lockDate.getString("columnName") + ") in table (" + lockDate.getString("tableName") + ") is not exists!");
                }
                if(!column.getType().equals("datetime")) {
                    throw new XmlProcessException("Error column", "column(" + lockDate.getString("columnName") + ") in table (" + lockDate.getString("tableName") + ") is not datetime!");
                }
                moduleSetting.put(itemName, lockDate);
            }
        }
        /**
         * Put back
         */
        CawCache.putObject("erp_lockDate", moduleName, moduleSetting);
    }
}
