/*
 * Loads checker elements from asavechk.xml documents into the erp_aSaveChk cache as one ASaveChk
 * per module attribute, each holding ASaveChkItem entries built from its item children.
 * processChecker finds or creates the module's checker, applying the same extend rule as the other
 * processors. processItem fills each item, sets defaults and derives main tables and column
 * messages. Because processItem reads moduleCache and ddCache, the modules and tables named by the
 * module, refType and table attributes must already be cached when process runs. Otherwise the
 * checker is rejected and the error logged.
 */
package com.zaldator.erp.core.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.core.share.meta.asavechk.ASaveChk;
import com.zaldator.erp.core.share.meta.asavechk.ASaveChkItem;
import com.zaldator.logging.CawLog;

import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(
        namespace = "http://www.zaldator.com/erp/asavechk",
        path = "/META-INF/asavechk.xml",
        xsdPath = "/META-INF/asavechk.xsd"
)
public class ErpASaveChkProcessor extends XmlBaseProcessor implements ConfigProcessor {
    @Override
    public void process(ServletContext servletContext, List<DocumentInfo> docs) {

        if (!CawCache.isCacheExist("erp_aSaveChk")) {
            CawCache.addSelfPopulatingCache("erp_aSaveChk", 1000, 0, false, new CawCacheEntryFactory());
        }
        for (DocumentInfo documentInfo : docs) {
            if (!documentInfo.getSourceURI().getPath().endsWith("asavechk.xml")) {
                continue;
            }
            Document doc = documentInfo.getDocument();
            // Each checker element is handled on its own. An error in one is logged, and the next
            // checker still loads.
            NodeList tableNode = doc.getElementsByTagName("checker");

            for (int i = 0; i < tableNode.getLength(); i++) {
                Node node = tableNode.item(i);
                try {
                    processChecker((Element) node);
                } catch (XmlProcessException e) {
                    CawLog.logException(e);
                }
            }
        }
    }

    private ASaveChk processChecker(Element elem) throws XmlProcessException {

        ASaveChk checker;
        String moduleName = getAttributeValue(elem, "module");
        // An existing checker means the module appeared before. Without extend true, the throw
        // below rejects this element before any item is touched.
        checker = (ASaveChk) CawCache.getObject("erp_aSaveChk", moduleName);

        if (checker == null) {
            checker = new ASaveChk();
            checker.setModule(getAttributeValue(elem, "module"));
        } else {
            if (!ConvertLib.toBoolean(this.getAttributeValue(elem, "extend"))) {
                throw new XmlProcessException("Duplicate Checker", "Checker (" + checker.getModule() + ")");
            }
        }

        // item elements are matched at any depth under this checker.
        NodeList checkerNodeList = elem.getElementsByTagName("item");

        for (int i = 0; i < checkerNodeList.getLength(); i++) {
            Node node = checkerNodeList.item(i);

            String chkCond = getAttributeValue(node, "chkCond");
            String chkTable = getAttributeValue(node, "chkTable");
            String chkField = getAttributeValue(node, "chkField");
            String chkAlias = getAttributeValue(node, "chkAlias");
            String refTable = getAttributeValue(node, "refTable");
            String refField = getAttributeValue(node, "refField");
            String refAlias = getAttributeValue(node, "refAlias");

            //construct unique key
            String key = chkCond + "^0^" + chkTable + "^0^"
                    + chkField + "^0^" + chkAlias + "^0^"
                    + refTable + "^0^" + refField + "^0^" + refAlias;

            ASaveChkItem item = new ASaveChkItem();

            // The key joins the raw attribute values with ^0^. For example, chkCond c, chkTable T,
            // chkField f, chkAlias A, refTable R, refField r and refAlias B give
            // c^0^T^0^f^0^A^0^R^0^r^0^B. An item with the same seven values under an extended
            // checker reuses the stored item instead of the fresh one.
            if (checker.getChkList().containsKey(key)) {
                item = checker.getChkList().get(key);
            }

            // processItem changes the item it is given. For a reused item, any optional attribute
            // left out of this element keeps its earlier value. Unconditional ones such as
            // chkTable and errorMess are overwritten.
            item = processItem(node, moduleName, item);
            checker.addItem(item);

        }
        // Reached only when every item succeeded. An exception from processItem skips this put, so
        // a new checker with a bad item is not cached at all.
        CawCache.putObject("erp_aSaveChk", moduleName, checker);

        return checker;
    }


    /**
     * Required attributes are set directly, and optional ones only when present. After that, the
     * code columns fall back to "code" and the aliases to "F" when empty.
     */
    private ASaveChkItem processItem(Node node, String moduleName, ASaveChkItem item) throws XmlProcessException {
        item.setChkCond(getAttributeValue(node, "chkCond"));
        item.setChkTable(getAttributeValue(node, "chkTable"));
        item.setChkKeyCol(getAttributeValue(node, "chkKeyCol"));
        if (containAttribute(node, "chkCodeCol")) {
            item.setChkCodeCol(getAttributeValue(node, "chkCodeCol"));
        }
        if (StringLib.isEmpty(item.getChkCodeCol())) {
            item.setChkCodeCol("code");
        }
        item.setChkField(getAttributeValue(node, "chkField"));
        if (containAttribute(node, "chkAlias")) {
            item.setChkAlias(getAttributeValue(node, "chkAlias"));
        }
        if (StringLib.isEmpty(item.getChkAlias())) {
            item.setChkAlias("F");
        }
        item.setRefType(this.getAttributeValue(node, "refType"));
        item.setRefTable(getAttributeValue(node, "refTable"));
        item.setRefKeyCol(getAttributeValue(node, "refKeyCol"));
        if (containAttribute(node, "refCodeCol")) {
            item.setRefCodeCol(getAttributeValue(node, "refCodeCol"));
        }
        if (StringLib.isEmpty(item.getRefCodeCol())) {
            item.setRefCodeCol("code");
        }
        item.setRefField(getAttributeValue(node, "refField"));
        if (containAttribute(node, "refAlias")) {
            item.setRefAlias(getAttributeValue(node, "refAlias"));
        }
        if (StringLib.isEmpty(item.getRefAlias())) {
            item.setRefAlias("F");
        }
        if (containAttribute(node, "refMess")) {
            item.setRefMess(getAttributeValue(node, "refMess"));
        }
        if (containAttribute(node, "chkMess")) {
            item.setChkMess(getAttributeValue(node, "chkMess"));
        }
        item.setErrorMess(getAttributeValue(node, "errorMess"));
        if (containAttribute(node, "addCond")) {
            item.setAddCond(getAttributeValue(node, "addCond"));
        }

        if (containAttribute(node, "expired")) {
            item.setExpired(ConvertLib.toBoolean(getAttributeValue(node, "expired")));
        }

        item.setChkOrder(ConvertLib.toInteger(getAttributeValue(node, "chkOrder")));

        //check chkMain，get column mess
        Module chkModule = (Module) CawCache.getObject("moduleCache", moduleName);
        // The checker's own module must be in moduleCache, and its main table becomes chkMain.
        if (chkModule == null) {
            throw new XmlProcessException("Error module", "module (" + moduleName + ") is not exists!");
        }
        item.setChkMain(chkModule.getMainTable());

        // Only a missing chkMess is filled from the data dictionary. An explicit chkMess attribute
        // skips the table and column checks.
        if (StringLib.isEmpty(item.getChkMess())) {
            // Alias F reads the column from chkTable itself, and any other alias uses the module's
            // main table. Example: a missing chkAlias becomes F, so the message comes from
            // chkField in chkTable's DdTable.
            String chkTable = item.getChkAlias().equals("F") ? item.getChkTable() : item.getChkMain();
            DdTable table = (DdTable) CawCache.getObject("ddCache", chkTable);
            if (table == null) {
                throw new XmlProcessException("Error table", "table (" + chkTable + ") is not exists!");
            }
            if (!table.getColumn().containsKey(item.getChkField())) {
                throw new XmlProcessException("Error table", "table (" + chkTable + "):column (" + item.getChkField() + ") is not exists!");
            }
            item.setChkMess(table.getColumn().get(item.getChkField()).getMess());
        }

        //check refTable, get column mess
        Module refModule = (Module) CawCache.getObject("moduleCache", item.getRefType());
        if (refModule == null) {
            throw new XmlProcessException("Error refType", "refType (" + item.getRefType() + ") is not exists!");
        }
        item.setRefMain(refModule.getMainTable());

        if (StringLib.isEmpty(item.getRefMess())) {
            // The same alias rule as on the check side applies here, using refTable, refMain and
            // refField.
            String refTable = item.getRefAlias().equals("F") ? item.getRefTable() : item.getRefMain();
            DdTable table = (DdTable) CawCache.getObject("ddCache", refTable);

            if (table == null) {
                throw new XmlProcessException("Error table", "table (" + refTable + ") is not exists!");
            }
            if (!table.getColumn().containsKey(item.getRefField())) {
                throw new XmlProcessException("Error table", "table (" + refTable + "):column (" + item.getRefField() + ") is not exists!");
            }

            item.setRefMess(table.getColumn().get(item.getRefField()).getMess());
        }
        return item;
    }
}
