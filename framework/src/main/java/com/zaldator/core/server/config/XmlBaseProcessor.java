package com.zaldator.core.server.config;

import org.w3c.dom.Node;

import java.util.List;

import javax.servlet.ServletContext;

public class XmlBaseProcessor {

    public void process(ServletContext arg0, List<DocumentInfo> arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean containAttribute(Node arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public String getAttributeValue(Node arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public String getAttributeValue(Node arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
