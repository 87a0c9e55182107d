package com.zaldator.core.server.cluster;

import com.zaldator.core.server.CawCache;
import com.zaldator.logging.CawLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

/**
 * Sends cluster events. The program runs on one server, so an event reaches this node's own
 * listeners, named per event in every META-INF/cawCluster.properties of the class path.
 */
public class CawClusterLib {

    public static final String LISTENER_FILE = "META-INF/cawCluster.properties";

    private static Map<String, List<CawClusterListenerAdapter>> listeners;

    /** Calls each listener of the event with the key; a listener's failure is logged. */
    public static void callClusterEvent(String event, String key) {
        for (CawClusterListenerAdapter listener : getListeners(event)) {
            try {
                listener.run(key);
            } catch (RuntimeException e) {
                CawLog.logException(e);
            }
        }
    }

    /** Puts the dto's entries into its cache and removes its keys. */
    public static void callCawCacheClusterEvent(CawClusterCacheDto dto) {
        for (Entry<Object, Object> entry : dto.getCacheMap().entrySet()) {
            CawCache.putObject(dto.getName(), entry.getKey(), entry.getValue());
        }
        for (Object key : dto.getDeleteKeys()) {
            CawCache.remove(dto.getName(), key);
        }
    }

    static synchronized List<CawClusterListenerAdapter> getListeners(String event) {
        if (listeners == null) {
            listeners = loadListeners();
        }
        List<CawClusterListenerAdapter> list = listeners.get(event);
        return list == null ? Collections.emptyList() : list;
    }

    private static Map<String, List<CawClusterListenerAdapter>> loadListeners() {
        Map<String, List<CawClusterListenerAdapter>> map = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = CawClusterLib.class.getClassLoader();
        }
        try {
            Enumeration<URL> urls = loader.getResources(LISTENER_FILE);
            while (urls.hasMoreElements()) {
                Properties prop = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    prop.load(in);
                }
                for (String event : prop.stringPropertyNames()) {
                    for (String className : prop.getProperty(event).split("[,\\s]+")) {
                        if (className.isEmpty()) {
                            continue;
                        }
                        try {
                            Object listener = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
                            map.computeIfAbsent(event, k -> new ArrayList<>()).add((CawClusterListenerAdapter) listener);
                        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                            CawLog.error("cluster listener " + className + " of " + event + ": " + e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            CawLog.logException(e);
        }
        return map;
    }
}
