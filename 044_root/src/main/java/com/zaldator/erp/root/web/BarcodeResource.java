package com.zaldator.erp.root.web;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.faces.application.Resource;
import javax.faces.context.FacesContext;

public class BarcodeResource extends Resource {

    public BarcodeResource(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isBarcodeResource(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream getInputStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getRequestPath() {
        throw new UnsupportedOperationException();
    }

    @Override
    public URL getURL() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean userAgentNeedsUpdate(FacesContext arg0) {
        throw new UnsupportedOperationException();
    }
}
