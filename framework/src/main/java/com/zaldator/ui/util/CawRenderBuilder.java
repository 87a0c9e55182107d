package com.zaldator.ui.util;

import javax.faces.context.FacesContext;
import javax.ws.rs.core.Response;

public class CawRenderBuilder {

    public CawRenderBuilder addStyle(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public CawRenderBuilder startElement(String arg0) {
        throw new UnsupportedOperationException();
    }

    public CawRenderBuilder addStyle(String arg0) {
        throw new UnsupportedOperationException();
    }

    public CawRenderBuilder addClass(String... arg0) {
        throw new UnsupportedOperationException();
    }

    public void flush() {
        throw new UnsupportedOperationException();
    }

    public void write(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Response build() {
        throw new UnsupportedOperationException();
    }

    public void addOption(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public void append(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setData(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static CawRenderBuilder getBuilder(FacesContext arg0) {
        throw new UnsupportedOperationException();
    }

    public void endElement(String arg0) {
        throw new UnsupportedOperationException();
    }

    public CawRenderBuilder setAttribute(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
