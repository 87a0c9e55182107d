/*
 * Collects user-check options from every tradeUcOption.xml document into one list and caches it in
 * trdg_ucOption under the key ucOption. process builds the list locally and passes it with each
 * ucItem element to processItem, then, after all documents are read, stores the list in place of
 * whatever was cached there. Elements without extend append a new option; elements with extend
 * patch options already in the list.
 */
package com.zaldator.erp.trdg.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.trdg.share.meta.ucoption.UcOption;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(
    namespace = "http://www.zaldator.com/erp/tradeUcOption",
    path = "/META-INF/tradeUcOption.xml",
    xsdPath = "/META-INF/tradeUcOption.xsd")
public class UcOptionProcessor extends XmlBaseProcessor implements ConfigProcessor {
  @Override
  public void process(ServletContext sc, List<DocumentInfo> docs) {
    if (!CawCache.isCacheExist("trdg_ucOption")) {
      CawCache.addSelfPopulatingCache(
          "trdg_ucOption", 1000, 0, false, new CawCacheEntryFactory());
    }
    // Shared across all documents so an extend element can patch an option defined in an earlier
    // document.
    ArrayList<UcOption> ucOptionList = new ArrayList<>();


    for (DocumentInfo documentInfo : docs) {
      if (documentInfo.getSourceURI().getPath().endsWith("tradeUcOption.xml")) {
        Document doc = documentInfo.getDocument();
        NodeList tableNode = doc.getElementsByTagName("ucItem");
        for (int i = 0; i < tableNode.getLength(); i++) {
          Node node = tableNode.item(i);
          try {
            processItem((Element) node, ucOptionList);
          } catch (XmlProcessException e) {
            CawLog.logException(e);
          }
        } // end of for loop for ucItem
      } // end of if block for valid xml path
    } // end of doc traverse

    // Stored once after the loop, so an element whose processing threw is simply left out of the
    // list.
    CawCache.putObject("trdg_ucOption", "ucOption", ucOptionList);
  }

  private void processItem(Element elem, ArrayList<UcOption> ucOptionList) throws XmlProcessException {

    // Order matters: an extend element finds only options added before it, so one that appears
    // ahead of its base definition changes nothing and adds nothing.
    boolean extend = ConvertLib.toBoolean(getAttributeValue(elem, "extend"));
    if (extend) {
      // Every option with a matching name is patched, not just the first.
      for (UcOption option: ucOptionList) {
        if (option.getName().equals(getAttributeValue(elem, "name"))) {
          // An empty attribute keeps the existing value, so an extend element can, for example,
          // change only mess and leave the EJB class and method as they were.
          if (!getAttributeValue(elem, "mess").isEmpty()) {
            option.setMess(getAttributeValue(elem, "mess"));
          }
          if (!getAttributeValue(elem, "ejbClass").isEmpty()) {
            option.setEjbClass(getAttributeValue(elem, "ejbClass"));
          }
          if (!getAttributeValue(elem, "ejbMethod").isEmpty()) {
            option.setEjbMethod(getAttributeValue(elem, "ejbMethod"));
          }

        }
      }
    } else {
      UcOption option = new UcOption();
      option.setName(getAttributeValue(elem, "name"));
      option.setMess(getAttributeValue(elem, "mess"));
      option.setEjbClass(getAttributeValue(elem, "ejbClass"));
      option.setEjbMethod(getAttributeValue(elem, "ejbMethod"));

      ucOptionList.add(option);
    }
  }
}
