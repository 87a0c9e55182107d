/*
 * Builds one map of stock-check items, keyed by name, from every stkChk.xml document and stores it
 * in the erp_stkChk cache under the key stkChk. process makes sure the cache exists and passes
 * each chkItem element to processItem, logging any XmlProcessException and carrying on.
 * processItem reads the current map from the cache, updates or creates the item's JSON object and
 * writes the whole map back, so each call sees the items of all earlier elements.
 */
package com.zaldator.erp.trdg.share.server;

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

@CawXmlProcessor(
    namespace = "http://www.zaldator.com/erp/stkChk",
    path = "/META-INF/stkChk.xml",
    xsdPath = "/META-INF/stkChk.xsd")
public class StockCheckProcessor extends XmlBaseProcessor implements ConfigProcessor {

  @Override
  public void process(ServletContext sc, List<DocumentInfo> docs) {
    if (!CawCache.isCacheExist("erp_stkChk")) {
      CawCache.addSelfPopulatingCache(
          "erp_stkChk", 1000, 0, false, new CawCacheEntryFactory());
    }

    for (DocumentInfo documentInfo : docs) {
      if (documentInfo.getSourceURI().getPath().endsWith("stkChk.xml")) {
        Document doc = documentInfo.getDocument();
        NodeList tableNode = doc.getElementsByTagName("chkItem");
        for (int i = 0; i < tableNode.getLength(); i++) {
          Node node = tableNode.item(i);
          try {
            processItem((Element) node);
          } catch (XmlProcessException e) {
            CawLog.logException(e);
          }
        } // end of for loop for chkItem
      } // end of if block for valid xml path
    } // end of doc traverse
  }

  /**
   * The cast is unchecked because the cache returns a plain Object; the map under stkChk is the
   * one this method writes back below.
   */
  @SuppressWarnings ("unchecked")
  private void processItem(Element elem) throws XmlProcessException {

    String stkName = getAttributeValue(elem, "name");
    HashMap<String, JSONObject> stkChkList =
            (HashMap<String, JSONObject>) CawCache.getObject("erp_stkChk", "stkChk");

    // On the first element the key is absent, so an empty map starts the collection.
    if (stkChkList == null) {
      stkChkList = new HashMap<>();
    }

    JSONObject chkItem = new JSONObject();
    // An item whose name was seen before is updated in place: its message, order and EJB fields
    // are replaced by the later element's values.
    if (stkChkList.containsKey(stkName)) {
      chkItem = stkChkList.get(stkName);
    }

    chkItem.put("name", getAttributeValue(elem, "name"));
    chkItem.put("mess", getAttributeValue(elem, "mess"));
    chkItem.put("chkOrder", getAttributeValue(elem, "chkOrder"));
    chkItem.put("ejbClass", getAttributeValue(elem, "ejbClass"));
    chkItem.put("ejbMethod", getAttributeValue(elem, "ejbMethod"));
    // Once expired is true it stays true: getBooleanValue gives false for a missing key, so the
    // flag is written only while unset or false, and a later element cannot clear it.
    if (containAttribute(elem, "expired") && !chkItem.getBooleanValue("expired")) {
      chkItem.put("expired", ConvertLib.toBoolean(getAttributeValue(elem, "expired")));
    }

    stkChkList.put(stkName, chkItem);
    CawCache.putObject("erp_stkChk", "stkChk", stkChkList);

  }
}
