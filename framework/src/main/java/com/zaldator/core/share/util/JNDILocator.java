package com.zaldator.core.share.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.Singleton;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Finds the program's session beans inside the one WAR. A bean is named as its @Stateless name
 * says ("ce01_core/QueryEJB", "MessEJB"), or by default by its simple class name; it is looked
 * up in java:module under that name and the view (interface) the caller asks for, and in
 * java:global under the names of this application and module, which a thread outside the module
 * (the job scheduler's) finds too.
 */
public class JNDILocator {

    private static final JNDILocator INSTANCE = new JNDILocator();

    /** The JNDI name that answered, per bean name and view. */
    private final Map<String, String> found = new ConcurrentHashMap<>();

    /** "java:global/[app/]module/" of this program, read in a thread of the module. */
    private volatile String globalPrefix;

    public static JNDILocator getInstance() {
        return INSTANCE;
    }

    /** The bean of this class, through its no-interface view. */
    public <T> T lookupEJB(Class<T> beanClass) throws NamingException {
        return lookupEJB(beanName(beanClass), beanClass);
    }

    /** The bean of this class, through the given view. */
    public <T> T lookupEJB(Class<?> beanClass, Class<T> view) throws NamingException {
        return lookupEJB(beanName(beanClass), view);
    }

    /** The bean of this name, through the given view. */
    public <T> T lookupEJB(String name, Class<T> view) throws NamingException {
        String key = name + "!" + view.getName();
        InitialContext ctx = new InitialContext();
        try {
            String jndiName = found.get(key);
            if (jndiName != null) {
                return view.cast(ctx.lookup(jndiName));
            }
            NamingException last = null;
            rememberModule();
            for (String candidate : candidates(name, view, globalPrefix)) {
                try {
                    Object bean = ctx.lookup(candidate);
                    if (view.isInstance(bean)) {
                        found.put(key, candidate);
                        return view.cast(bean);
                    }
                } catch (NamingException e) {
                    last = e;
                }
            }
            NamingException e = new NamingException("EJB not found: " + key);
            e.setRootCause(last);
            throw e;
        } finally {
            ctx.close();
        }
    }

    /**
     * Reads the names of this application and module when the current thread is one of the module
     * (a request's, the start's), so that the beans' java:global names are known to every thread.
     */
    public void rememberModule() {
        if (globalPrefix != null) {
            return;
        }
        try {
            InitialContext ctx = new InitialContext();
            try {
                String app = (String) ctx.lookup("java:app/AppName");
                String module = (String) ctx.lookup("java:module/ModuleName");
                // a WAR of its own and a WAR of the same name in an EAR give the same names: both are tried
                globalPrefix = app.equals(module) ? "java:global/" + module + "/,java:global/" + app + "/" + module + "/"
                        : "java:global/" + app + "/" + module + "/";
            } finally {
                ctx.close();
            }
        } catch (NamingException | ClassCastException e) {
            // not a thread of the module: the java:module names are tried alone
        }
    }

    private static List<String> candidates(String name, Class<?> view, String globalPrefix) {
        List<String> names = new ArrayList<>();
        if (name.startsWith("java:")) {
            names.add(name);
            return names;
        }
        List<String> beanNames = new ArrayList<>();
        beanNames.add(name);
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            // a bean named without its application prefix
            beanNames.add(name.substring(slash + 1));
        }
        // a global name, once known, answers on every thread, and is the one kept
        for (String prefix : globalPrefix == null ? new String[] {"java:module/"} : (globalPrefix + ",java:module/").split(",")) {
            for (String bean : beanNames) {
                names.add(prefix + bean + "!" + view.getName());
                names.add(prefix + bean);
            }
        }
        return names;
    }

    private static String beanName(Class<?> beanClass) {
        String name = null;
        Stateless stateless = beanClass.getAnnotation(Stateless.class);
        Singleton singleton = beanClass.getAnnotation(Singleton.class);
        Stateful stateful = beanClass.getAnnotation(Stateful.class);
        if (stateless != null) {
            name = stateless.name();
        } else if (singleton != null) {
            name = singleton.name();
        } else if (stateful != null) {
            name = stateful.name();
        }
        return name == null || name.isEmpty() ? beanClass.getSimpleName() : name;
    }
}
