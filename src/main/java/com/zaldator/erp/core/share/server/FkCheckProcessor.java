/*
 * Loads foreign-key check definitions from every fkCheck.xml document into one SqlTable, kept in
 * the erp_fkCheck cache under the key of the same name. process makes sure the cache exists and
 * takes the cached table, or a fresh empty one from MacUtil. processFKChecker then appends one row
 * for each item element of each checker, and process stores the table back. Rows from earlier runs
 * stay in the cached table, so new rows come after them.
 */
package com.zaldator.erp.core.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/fkCheck", path = "/META-INF/fkCheck.xml",
        xsdPath = "/META-INF/fkCheck.xsd")
public class FkCheckProcessor extends XmlBaseProcessor implements ConfigProcessor {

    @Override
    public void process(ServletContext sc, List<DocumentInfo> docs){
        // The cache is created only when it is missing, so a later run keeps what is already
        // stored.
        if(!CawCache.isCacheExist("erp_fkCheck")) {
            CawCache.addSelfPopulatingCache("erp_fkCheck", 1000, 0, false, new CawCacheEntryFactory());
        }

        /**
         * Get Sql data Table
         */
        SqlTable check = null;
        Object checkObj = CawCache.getObject("erp_fkCheck", "erp_fkCheck");
        if(checkObj != null) {
            check = (SqlTable)checkObj;
        }

        // With nothing cached yet, the rows start in the empty table built by MacUtil.
        if(check == null) {
            check = MacUtil.genEmptyFkCheck();
        }

        /**
         * add check Object into table
         */
        for (DocumentInfo documentInfo : docs) {
            // Only documents whose path ends in fkCheck.xml are read; the other documents in the
            // list are skipped.
            if (documentInfo.getSourceURI().getPath().endsWith("fkCheck.xml")) {
                Document doc = documentInfo.getDocument();
                NodeList tableNode = doc.getElementsByTagName("checker");
                for (int i = 0; i < tableNode.getLength(); i++) {
                    Node node = tableNode.item(i);
                    // A failing checker is logged and the loop goes on with the next one. Rows
                    // already added for it stay in the table, holding the columns that were set
                    // before the error.
                    try {
                        processFKChecker(check, (Element) node);
                    }
                    catch(XmlProcessException e) {
                        CawLog.logException(e);
                    }
                }
            }
        }

        /**
         * Put back into cache
         */
        CawCache.putObject("erp_fkCheck", "erp_fkCheck", check);
    }

    /**
     * Appends one row for each item element found anywhere under the checker element, marking the
     * row as used and copying the item's attributes into columns of the same names.
     */
    private void processFKChecker(SqlTable check, Element elem) throws XmlProcessException {
        /**
         *  get item list
         */
        NodeList ruleNodeList = elem.getElementsByTagName("item");
        for (int i = 0; i < ruleNodeList.getLength(); i++) {
            Node node = ruleNodeList.item(i);
            /**
             * add new check item
             */
            int rec = check.addRow();

            /**
             * assign attribute value into the check item
             */
            check.setBoolean(rec, "chkUsed", true);
            check.setString(rec, "checkId", getAttributeValue(node, "checkId"));
            check.setString(rec, "srcTable", getAttributeValue(node, "srcTable"));
            check.setString(rec, "refTable", getAttributeValue(node, "refTable"));
            check.setString(rec, "chkKeyCol", getAttributeValue(node, "chkKeyCol"));
            check.setString(rec, "refKeyCol", getAttributeValue(node, "refKeyCol"));

            String refKeyColShowConfig = getAttributeValue(node, "refKeyColShowConfig");
            List<BrowseItem> bsItems = new ArrayList<BrowseItem>();
            // refKeyColShowConfig is a ';'-separated list of
            // columnName@columnType@columnMess@columnPattern entries. For example,
            // "code@string@Code@x;name@string@Name@y" yields two BrowseItems, each built with 100
            // as the last argument. Parts after the fourth are ignored, and an empty attribute
            // falls back to MacUtil's default browse items.
            if(!refKeyColShowConfig.isEmpty()) {
                String[] columns = refKeyColShowConfig.split(";");
                if(columns == null) {
                    throw new XmlProcessException("Error refKeyColShowConfig", " fromat shold be columnName@columnType@columnMess@columnPattern; !!!");
                }
                for(int k=0; k < columns.length; k++) {
                    String[] columnConf = columns[k].split("@");
                    // An entry with fewer than four parts fails the whole checker. Because
                    // String.split drops trailing empty parts, "a@b@c@" also has only three parts
                    // and is rejected.
                    if(columnConf.length < 4) {
                        throw new XmlProcessException("Error refKeyColShowConfig", " fromat shold be columnName@columnType@columnMess@columnPattern; !!!");
                    }
                    bsItems.add(new BrowseItem(columnConf[0], columnConf[1], columnConf[2], columnConf[3], 100));
                }
            }
            else{
                bsItems = MacUtil.getFkCheckDefaultBrowseItems();
            }
            // The browse item list is stored in the row as JSON text, not as objects.
            check.setString(rec, "refKeyColShowConfig", MacJSONUtil.objectToJson(bsItems));
            check.setString(rec, "keyField", getAttributeValue(node, "keyField"));
            check.setString(rec, "chkField", getAttributeValue(node, "chkField"));
            check.setString(rec, "refField", getAttributeValue(node, "refField"));

            check.setString(rec, "chkCond", getAttributeValue(node, "chkCond"));
            check.setString(rec, "refCond", getAttributeValue(node, "refCond"));

            check.setString(rec, "refMainTable", getAttributeValue(node, "refMainTable"));
            check.setString(rec, "refMainKeyCol", getAttributeValue(node, "refMainKeyCol"));
            check.setString(rec, "refMainField", getAttributeValue(node, "refMainField"));
            check.setString(rec, "refMainCond", getAttributeValue(node, "refMainCond"));

            check.setString(rec, "chkMess", getAttributeValue(node, "chkMess"));
        }
    }
}
