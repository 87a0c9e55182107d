/*
 * Collects sepItem elements from dataSeparation.xml documents into one HashMap of JSON objects.
 * The map is keyed by the name attribute and stored in the erp_dataSeparation cache under the
 * single key "sepItem". process ensures the cache exists, filters documents by path and passes
 * each sepItem element to processChkDate, logging any XmlProcessException and continuing. Unlike
 * the module-keyed processors, a repeated name without extend is skipped silently rather than
 * rejected.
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
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.logging.CawLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/dataSeparation",
        path = "/META-INF/dataSeparation.xml",
        xsdPath = "/META-INF/dataSeparation.xsd")
public class DataSeparationProcessor extends XmlBaseProcessor implements ConfigProcessor {

    @Override
    public void process(ServletContext sc, List<DocumentInfo> docs) {
        if (!CawCache.isCacheExist("erp_dataSeparation")) {
            CawCache.addSelfPopulatingCache("erp_dataSeparation", 1000, 0, false, new CawCacheEntryFactory());
        }
        for (DocumentInfo documentInfo : docs) {
            //process each xml file
            if(!documentInfo.getSourceURI().getPath().endsWith("dataSeparation.xml")) continue;

            Document doc = documentInfo.getDocument();
            NodeList tableNode = doc.getElementsByTagName("sepItem");

            for (int i = 0; i < tableNode.getLength(); i++) {
                Node node = tableNode.item(i);
                try {
                    processChkDate((Element) node);
                } catch (XmlProcessException e) {
                    CawLog.logException(e);
                }
            }
        }
    }

    private void processChkDate(Element elem) throws XmlProcessException{
        String sepName = this.getAttributeValue(elem, "name");
        // The map is read, changed and written back for each element, so items from every file
        // accumulate in the same map. It is null only before the first item is stored.
        Map<String, JSONObject> SepItemList = (HashMap<String, JSONObject>) CawCache.getObject("erp_dataSeparation", "sepItem");
        if(SepItemList == null){
            SepItemList = new HashMap<>();
        }
        boolean extend = ConvertLib.toBoolean(this.getAttributeValue(elem, "extend"));
        // Example: a later item named A with extend false is ignored. With extend true it replaces
        // the earlier A entirely, so fields it leaves out are not carried over from the first.
        if (extend || !SepItemList.containsKey(sepName)){
            JSONObject sepItem = new JSONObject();
            sepItem.put("name", this.getAttributeValue(elem, "name"));
            sepItem.put("mess", this.getAttributeValue(elem, "mess"));
            sepItem.put("rendered", this.getAttributeValue(elem, "rendered"));
            sepItem.put("ejbClass", this.getAttributeValue(elem, "ejbClass"));
            sepItem.put("ejbMethod", this.getAttributeValue(elem, "ejbMethod"));


            SepItemList.put(sepName, sepItem);
        }

        // Stored even when the item was skipped. On the first call this also creates the cache
        // entry.
        CawCache.putObject("erp_dataSeparation", "sepItem", SepItemList);
    }
}
