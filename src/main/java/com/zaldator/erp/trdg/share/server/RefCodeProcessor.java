/*
 * Loads reference-code module definitions from refcode.xml documents into the trdg_refCode cache,
 * keyed by module name. process creates the self-populating cache if it is missing, then walks
 * each module element of every matching document and hands it to processItem. processItem either
 * creates a RefCode or, when a cached entry already exists and the element is marked extend,
 * overwrites its EJB class and method. A duplicate name without extend raises XmlProcessException,
 * which process logs before moving on, so one bad element does not stop the rest.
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
import com.zaldator.erp.trdg.share.meta.refcode.RefCode;
import com.zaldator.logging.CawLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(
    namespace = "http://www.zaldator.com/trdg/refcode",
    path = "/META-INF/refcode.xml",
    xsdPath = "/META-INF/refcode.xsd")
public class RefCodeProcessor extends XmlBaseProcessor implements ConfigProcessor {
  @Override
  public void process(ServletContext sc, List<DocumentInfo> docs) {
    if (!CawCache.isCacheExist("trdg_refCode")) {
      CawCache.addSelfPopulatingCache(
          "trdg_refCode", 1000, 0, false, new CawCacheEntryFactory());
    }

    Set<String> moduleSet = new HashSet<>();

    for (DocumentInfo documentInfo : docs) {
      if (documentInfo.getSourceURI().getPath().endsWith("refcode.xml")) {
        Document doc = documentInfo.getDocument();
        NodeList tableNode = doc.getElementsByTagName("module");
        for (int i = 0; i < tableNode.getLength(); i++) {
          Node node = tableNode.item(i);
          try {
            RefCode item = processItem((Element) node);
            if (!moduleSet.contains(item.getName())) {
              moduleSet.add(item.getName());
            }
          } catch (XmlProcessException e) {
            CawLog.logException(e);
          }
        } // end for loop table node
      }
    } // end for loop all XML in all module
  }

  private RefCode processItem(Element elem) throws XmlProcessException {
    String moduleName = getAttributeValue(elem, "name");
    // Reading from the cache rather than a local map lets a later element, in the same or a later
    // document, extend an entry stored earlier.
    RefCode item = (RefCode) CawCache.getObject("trdg_refCode", moduleName);
    if (item == null) {
      item = new RefCode();
      item.setName(moduleName);
    } else if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
      throw new XmlProcessException(
          "Duplicate RefCode",
          "RefCode (" + item.getName() + ")");
    }

    item.setEjbClass(getAttributeValue(elem, "ejbClass"));
    item.setEjbMethod(getAttributeValue(elem, "ejbMethod"));

    // Written back in both branches, so a newly created RefCode is found by the next lookup of the
    // same name.
    CawCache.putObject("trdg_refCode", moduleName, item);
    return item;
  }
}
