package com.zaldator.erp.root.web;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.root.share.lib.MacBarcodeLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.faces.application.Resource;
import javax.faces.application.ResourceHandler;
import javax.faces.context.FacesContext;

/**
 * The JPG image of a barcode made by MacBarcodeLib, served as a JSF resource of the "barcode"
 * library: the resource name is the barcode key (see BarcodeBean.getBarCode).
 */
public class BarcodeResource extends Resource {

    public static final String LIBRARY = "barcode";

    public BarcodeResource(String name, String library) {
        setResourceName(name);
        setLibraryName(library);
        setContentType("image/jpeg");
    }

    public static boolean isBarcodeResource(String name, String library) {
        return LIBRARY.equals(library) && !StringLib.isEmpty(name);
    }

    /** The image file of the key; a key whose file is gone gives no stream. */
    @Override
    public InputStream getInputStream() throws IOException {
        File image = MacBarcodeLib.getBarcode(getResourceName());
        if (image == null || !image.exists()) {
            return null;
        }
        return new FileInputStream(image);
    }

    /** Each key names one image that is replaced under a new key, so nothing is cached. */
    @Override
    public Map<String, String> getResponseHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache");
        return headers;
    }

    @Override
    public String getRequestPath() {
        String contextPath = FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath();
        return contextPath + ResourceHandler.RESOURCE_IDENTIFIER + "/" + getResourceName() + ".faces?ln=" + getLibraryName();
    }

    @Override
    public URL getURL() {
        File image = MacBarcodeLib.getBarcode(getResourceName());
        try {
            return image == null ? null : image.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public boolean userAgentNeedsUpdate(FacesContext context) {
        return true;
    }
}
