/*
 * Checks that getModuleNameFromUrl takes the module from an address's fragment and gives an empty
 * string when there is none. It then checks that getModuleNameFromCurrentUrl also gives an empty
 * string for the current request, which is served by a proxy request and a wrapped FacesContext.
 * The context makes itself current when built and clears itself on release, so the finally block
 * leaves no context behind.
 */
package com.zaldator.erp.sho.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Proxy;

import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.servlet.http.HttpServletRequest;

/** The module name of a screen's address: the text after '#' up to the next '/'. */
public class SHOWebUtilTest {

    @Test
    public void anAddressWithoutAFragmentNamesNoModule() {
        // The text after '#' up to the first '/' is "po".
        assertEquals("po", SHOWebUtil.getModuleNameFromUrl("http://127.0.0.1/erp/index.xhtml#po/view/erp/trdg/module/po"));
        // With no '#', no module is found.
        assertEquals("", SHOWebUtil.getModuleNameFromUrl("http://127.0.0.1/erp/view/erp/trdg/module/po.xhtml"));
        // the request of a screen, whose address the server gets without the browser's fragment
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getRequestURL")
                        ? new StringBuffer("http://127.0.0.1/erp/view/erp/trdg/module/po.xhtml") : null);
        // Wrapping null, any method not overridden here would delegate to null, so only
        // getExternalContext and release are given.
        FacesContext context = new FacesContextWrapper(null) {
            {
                // Makes this context the one FacesContext.getCurrentInstance returns, which is how
                // the current address is reached.
                setCurrentInstance(this);
            }

            @Override
            public ExternalContext getExternalContext() {
                // Each call gives a new external context whose request is the proxy; that proxy
                // answers getRequestURL with an address without '#', and every other method with
                // null.
                return new ExternalContextWrapper(null) {
                    @Override
                    public Object getRequest() {
                        return request;
                    }
                };
            }

            @Override
            public void release() {
                // Clears the current instance, so later code on this thread sees no context.
                setCurrentInstance(null);
            }
        };
        try {
            // The server-side address has no fragment, so no module is named.
            assertEquals("", SHOWebUtil.getModuleNameFromCurrentUrl());
        } finally {
            context.release();
        }
    }
}
