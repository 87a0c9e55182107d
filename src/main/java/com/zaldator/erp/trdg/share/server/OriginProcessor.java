/*
 * Reads origin elements from origin.xml documents into PriceDescOrigin objects, cached by name in
 * trdg_pricedescOrigin. For each origin, processOrigin takes mess and behavior, the first price
 * and desc whose parent is named origin, and one LatestTran per new last module. A last entry gets
 * its own price or desc only for the part the origin itself lacks. A repeated name needs extend
 * true; otherwise the XmlProcessException is logged and that element is skipped.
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
import com.zaldator.erp.trdg.share.meta.origin.LatestTran;
import com.zaldator.erp.trdg.share.meta.origin.PriceDescOrigin;
import com.zaldator.logging.CawLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/trdg/origin", path = "/META-INF/origin.xml", xsdPath = "/META-INF/origin.xsd")
public class OriginProcessor extends XmlBaseProcessor implements ConfigProcessor {

    @Override
    public void process(ServletContext sc, List<DocumentInfo> documentInfos) {
        // Created once before any lookup, since processOrigin reads and writes this cache.
        if (!CawCache.isCacheExist("trdg_pricedescOrigin")) {
            CawCache.addSelfPopulatingCache("trdg_pricedescOrigin", 1000L, 0L, false, new CawCacheEntryFactory());
        }
        Set<String> originSet = new HashSet<>();
        for (DocumentInfo documentInfo : documentInfos) {
            // Only paths ending in origin.xml are read from the shared document list.
            if (!documentInfo.getSourceURI().getPath().endsWith("origin.xml")) {
                continue;
            }
            Document doc = documentInfo.getDocument();
            NodeList tableNode = doc.getElementsByTagName("origin");
            for (int i = 0; i < tableNode.getLength(); i++) {
                Node node = tableNode.item(i);
                try {
                    // processOrigin both stores the item in the cache and returns it.
                    PriceDescOrigin item = processOrigin((Element) node);
                    if (!originSet.contains(item.getName())) {
                        originSet.add(item.getName());
                    }
                } catch (XmlProcessException e) {
                    // A failing origin is logged, and the remaining origins and documents are
                    // still processed.
                    CawLog.logException(e);
                }
            }
        }
    }

    private PriceDescOrigin processOrigin(Element elem) throws XmlProcessException {
        String origin = getAttributeValue(elem, "name");
        // An existing entry comes from an earlier origin element with the same name, possibly in
        // another document.
        PriceDescOrigin item = (PriceDescOrigin) CawCache.getObject("trdg_pricedescOrigin", origin);
        if (item == null) {
            item = new PriceDescOrigin();
            item.setName(origin);
        } else if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
            // Without extend set true, the earlier cached origin is left as it was.
            throw new XmlProcessException("Duplicate Origin", "Origin ("
                    + item.getName() + ")");
        }
        // mess and behavior are reassigned even when extending.
        item.setMess(getAttributeValue(elem, "mess"));
        item.setBehavior(getAttributeValue(elem, "behavior"));

        // getElementsByTagName searches all descendants, so these lists also hold price and desc
        // elements nested inside last elements.
        NodeList price = elem.getElementsByTagName("price");
        NodeList desc = elem.getElementsByTagName("desc");
        // The flags reflect only this element; when extending, price or desc values from an
        // earlier element stay in place if this element has none of its own.
        boolean hasPrice = false, hasDesc = false;
        for (int i = 0; i < price.getLength(); i++) {
            Node node = price.item(i);
            // Only a price whose parent is named origin counts as the origin's own, and break
            // keeps the first such one. Example: origin > last > price followed by origin > price
            // picks the second and sets hasPrice true.
            if (node.getParentNode().getNodeName().equals("origin")) {
                item.setPriceClass(getAttributeValue(node, "ejbClass"));
                item.setPriceMethod(getAttributeValue(node, "ejbMethod"));
                hasPrice = true;
                break;
            }
        }
        for (int i = 0; i < desc.getLength(); i++) {
            Node node = desc.item(i);
            if (node.getParentNode().getNodeName().equals("origin")) {
                item.setDescClass(getAttributeValue(node, "ejbClass"));
                item.setDescMethod(getAttributeValue(node, "ejbMethod"));
                hasDesc = true;
                break;
            }
        }
        // last elements are also gathered from all descendants of the origin.
        NodeList lastOrigin = elem.getElementsByTagName("last");
        for (int i = 0; i < lastOrigin.getLength(); i++) {
            Node last = lastOrigin.item(i);
            String module = getAttributeValue(last, "module");
            // A module already present, from an earlier last or an earlier extended element, keeps
            // its entry, and this last is ignored.
            if (!item.getLastTrans().containsKey(module)) {
                LatestTran lasttran = new LatestTran();
                lasttran.setModule(module);

                // per-module price/desc only apply when the origin itself lacks them
                if (!(hasPrice && hasDesc)) {
                    // Example: an origin with its own price but no desc gives each last only a
                    // desc pair; with both present, nothing is read from the last elements.
                    if (!hasPrice) {
                        NodeList lastPrice = ((Element) last).getElementsByTagName("price");
                        // Only the first price found under the last element is used, searched at
                        // any depth.
                        boolean hasLastPrice = lastPrice.getLength() > 0;
                        if (hasLastPrice) {
                            lasttran.setPriceClass(getAttributeValue(lastPrice.item(0), "ejbClass"));
                            lasttran.setPriceMethod(getAttributeValue(lastPrice.item(0), "ejbMethod"));
                        }
                    }

                    if (!hasDesc) {
                        NodeList lastDesc = ((Element) last).getElementsByTagName("desc");
                        boolean hasLastDesc = lastDesc.getLength() > 0;
                        if (hasLastDesc) {
                            lasttran.setDescClass(getAttributeValue(lastDesc.item(0), "ejbClass"));
                            lasttran.setDescMethod(getAttributeValue(lastDesc.item(0), "ejbMethod"));
                        }
                    }
                }
                // selected falls back to "true"; priority gets no fallback, so its value when the
                // attribute is missing depends on ConvertLib.toInteger.
                lasttran.setSelected(ConvertLib.toBoolean(getAttributeValue(last, "selected", "true")));
                lasttran.setPriority(ConvertLib.toInteger(getAttributeValue(last, "priority")));
                // addLastTran keys by module, which matches the containsKey check above.
                item.addLastTran(lasttran);
            }
        }
        // Written back after all changes, so the cache holds the merged object.
        CawCache.putObject("trdg_pricedescOrigin", origin, item);
        return item;
    }
}
