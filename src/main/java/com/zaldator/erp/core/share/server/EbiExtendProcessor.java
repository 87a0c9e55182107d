/*
 * Builds a map from ebiBuilder code to a JSON object holding code and querySetCode. The entries
 * are read from ebiBuilder elements in ebiExtend.xml documents and kept in the erp_ebiExtend cache
 * under the key "ebiExtend". process creates the cache if needed, filters documents by path and
 * calls processEbiExtend for each element, logging exceptions and moving on. A code already in the
 * map is rejected unless extend is true, and an accepted element replaces the whole entry.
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

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/ebiExtend"
        , path = "/META-INF/ebiExtend.xml"
        , xsdPath = "/META-INF/ebiExtend.xsd")
public class EbiExtendProcessor extends XmlBaseProcessor implements ConfigProcessor {

    @Override
    public void process(ServletContext servletContext, List<DocumentInfo> list) {
        if (!CawCache.isCacheExist("erp_ebiExtend")) {
            CawCache.addSelfPopulatingCache("erp_ebiExtend", 1000, 0, false, new CawCacheEntryFactory());
        }
        for (DocumentInfo documentInfo : list) {
            //process each xml file
            if(!documentInfo.getSourceURI().getPath().endsWith("ebiExtend.xml")) continue;

            Document doc = documentInfo.getDocument();
            NodeList tableNode = doc.getElementsByTagName("ebiBuilder");

            for (int i = 0; i < tableNode.getLength(); i++) {
                Node node = tableNode.item(i);
                try {
                    processEbiExtend((Element) node);
                } catch (XmlProcessException e) {
                    CawLog.logException(e);
                }
            }
        }
    }

    private void processEbiExtend(Element elem) throws XmlProcessException {
        String ebiBuilderCode = this.getAttributeValue(elem, "code");
        // One map is shared by all files. It is fetched, modified and put back on each call,
        // starting empty when the cache has no entry yet.
        HashMap<String, JSONObject> ebiExtendMap = (HashMap<String, JSONObject>) CawCache.getObject("erp_ebiExtend", "ebiExtend");
        if(ebiExtendMap == null) {
            ebiExtendMap = new HashMap<>();
        }
        boolean extend = ConvertLib.toBoolean(this.getAttributeValue(elem, "extend"));

        // A rejected duplicate throws before the put below. The cached map therefore keeps the
        // first definition, and process logs the error.
        if(!extend && ebiExtendMap.containsKey(ebiBuilderCode)){
            throw new XmlProcessException("Duplicate code", " " + ebiBuilderCode + " is Duplicate!!!");
        } else if (extend || !ebiExtendMap.containsKey(ebiBuilderCode)) {
            JSONObject ebiBuilder = new JSONObject();
            ebiBuilder.put("code", this.getAttributeValue(elem, "code"));
            ebiBuilder.put("querySetCode", this.getAttributeValue(elem, "querySetCode"));

            ebiExtendMap.put(ebiBuilderCode, ebiBuilder);
        }
        CawCache.putObject("erp_ebiExtend", "ebiExtend", ebiExtendMap);
    }
}
