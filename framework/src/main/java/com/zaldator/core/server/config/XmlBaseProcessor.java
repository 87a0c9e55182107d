package com.zaldator.core.server.config;

import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Base of the settings processors (a subclass is a ConfigProcessor through it): attribute access on the parsed documents. */
public class XmlBaseProcessor implements ConfigProcessor {

    public void process(ServletContext sc, List<DocumentInfo> docs) {
    }

    public boolean containAttribute(Node node, String attribute) {
        NamedNodeMap attrs = node.getAttributes();
        return attrs != null && attrs.getNamedItem(attribute) != null;
    }

    /** The attribute's value, or "" when the node does not have it. */
    public String getAttributeValue(Node node, String attribute) {
        NamedNodeMap attrs = node.getAttributes();
        Node attr = attrs == null ? null : attrs.getNamedItem(attribute);
        return attr == null ? "" : attr.getNodeValue();
    }

    /** The attribute's value, or defaultValue when it is missing or empty. */
    public String getAttributeValue(Node node, String attribute, String defaultValue) {
        String value = getAttributeValue(node, attribute);
        return value.isEmpty() ? defaultValue : value;
    }
}
