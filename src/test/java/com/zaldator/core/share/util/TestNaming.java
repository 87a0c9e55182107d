/*
 * Gives tests a JNDI initial context. bind records a bean under its java:module name and sets the
 * system property, so new InitialContext objects come from this factory. Each context is a dynamic
 * proxy that answers lookup from the shared static map, treats close as a no-op, and throws
 * OperationNotSupportedException for every other method.
 */
package com.zaldator.core.share.util;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * The tests' naming service (java.naming.factory.initial): the beans that a test binds under the
 * java:module names that the server gives them.
 */
public class TestNaming implements InitialContextFactory {

    /**
     * The map is static and never cleared, so a binding lasts for the JVM and every context sees
     * it. ConcurrentHashMap rejects null, so binding a null bean throws NullPointerException.
     */
    private static final Map<String, Object> BOUND = new ConcurrentHashMap<>();

    /** Binds the bean under java:module/name!view, and makes this the naming service. */
    public static void bind(String name, Class<?> view, Object bean) {
        // Setting the property on each bind means any InitialContext created afterwards uses this
        // factory.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestNaming.class.getName());
        // For example, name orders with view java.lang.Runnable gives the key
        // java:module/orders!java.lang.Runnable.
        BOUND.put("java:module/" + name + "!" + view.getName(), bean);
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[]{Context.class},
                (proxy, method, args) -> {
                    // Only lookup with a String name is served; lookup with a Name object falls
                    // through to the exception below.
                    if (method.getName().equals("lookup") && args[0] instanceof String) {
                        Object bean = BOUND.get(args[0]);
                        // An unbound name fails with NameNotFoundException instead of returning
                        // null.
                        if (bean == null) {
                            throw new NameNotFoundException((String) args[0]);
                        }
                        return bean;
                    }
                    if (method.getName().equals("close")) {
                        return null;
                    }
                    throw new OperationNotSupportedException(method.getName());
                });
    }
}
