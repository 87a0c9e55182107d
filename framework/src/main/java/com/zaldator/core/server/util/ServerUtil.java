package com.zaldator.core.server.util;

/** Class loading on the server, through the loader of the caller's own class. */
public class ServerUtil {

    /** The class loader of the object's class (of the class itself when given a Class). */
    public static ClassLoader getCurrentLoader(Object caller) {
        if (caller instanceof ClassLoader) {
            return (ClassLoader) caller;
        }
        Class<?> clazz = caller instanceof Class ? (Class<?>) caller : caller.getClass();
        ClassLoader loader = clazz.getClassLoader();
        return loader != null ? loader : Thread.currentThread().getContextClassLoader();
    }

    /** Loads the class of this name with the caller's class loader. */
    @SuppressWarnings("rawtypes")
    public static Class loadClass(String className, Object caller) throws ClassNotFoundException {
        return Class.forName(className, true, getCurrentLoader(caller));
    }
}
