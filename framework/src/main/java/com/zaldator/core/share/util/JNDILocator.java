package com.zaldator.core.share.util;

import javax.naming.NamingException;

public class JNDILocator {

    public <T> T lookupEJB(Class<T> arg0) throws NamingException {
        throw new UnsupportedOperationException();
    }

    public <T> T lookupEJB(Class<?> arg0, Class<T> arg1) throws NamingException {
        throw new UnsupportedOperationException();
    }

    public <T> T lookupEJB(String arg0, Class<T> arg1) throws NamingException {
        throw new UnsupportedOperationException();
    }

    public static JNDILocator getInstance() {
        throw new UnsupportedOperationException();
    }
}
