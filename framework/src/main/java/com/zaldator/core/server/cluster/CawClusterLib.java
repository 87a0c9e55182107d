/*
 * Delivers named cluster events to listener objects built by reflection from the class names that
 * each META-INF/cawCluster.properties on the class path lists, and applies cache-change records
 * straight to CawCache. The property files are read once, on the first getListeners call. Each
 * event's listener list is built on its first call and kept for the life of the class. Both maps
 * are only touched inside the synchronized getListeners. Failures while reading files, making
 * listeners or running them are logged, not thrown.
 */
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

    /**
     * Event name to class names, in file order with duplicates kept; filled once, even when
     * reading stopped early, so the files are never read again.
     */
    private static Map<String, List<String>> listenerClasses;
    /**
     * An event whose classes are missing or all fail still gets an empty list here, so its classes
     * are tried only once.
     */
    private static final Map<String, List<CawClusterListenerAdapter>> listeners = new HashMap<>();

    /** Calls each listener of the event with the key; a listener's failure is logged. */
    public static void callClusterEvent(String event, String key) {
        for (CawClusterListenerAdapter listener : getListeners(event)) {
            try {
                // A RuntimeException stops only this listener and the later ones still run; an
                // Error is not caught.
                listener.run(key);
            } catch (RuntimeException e) {
                CawLog.logException(e);
            }
        }
    }

    /** Puts the dto's entries into its cache and removes its keys. */
    public static void callCawCacheClusterEvent(CawClusterCacheDto dto) {
        // Puts run before deletes, so a key that is in both ends up removed.
        for (Entry<Object, Object> entry : dto.getCacheMap().entrySet()) {
            CawCache.putObject(dto.getName(), entry.getKey(), entry.getValue());
        }
        for (Object key : dto.getDeleteKeys()) {
            CawCache.remove(dto.getName(), key);
        }
    }

    static synchronized List<CawClusterListenerAdapter> getListeners(String event) {
        if (listenerClasses == null) {
            listenerClasses = loadListenerClasses();
        }
        List<CawClusterListenerAdapter> list = listeners.get(event);
        if (list == null) {
            list = new ArrayList<>();
            // A class listed twice gives two instances, both called on each event.
            for (String className : listenerClasses.getOrDefault(event, Collections.emptyList())) {
                try {
                    // Needs an accessible no-argument constructor; passing true runs the class's
                    // static initialisers.
                    Object listener = Class.forName(className, true, loader()).getDeclaredConstructor().newInstance();
                    list.add((CawClusterListenerAdapter) listener);
                } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                    CawLog.error("cluster listener " + className + " of " + event + ": " + e);
                }
            }
            listeners.put(event, list);
        }
        return list;
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's loader when the thread has no context loader.
        return loader != null ? loader : CawClusterLib.class.getClassLoader();
    }

    private static Map<String, List<String>> loadListenerClasses() {
        Map<String, List<String>> map = new HashMap<>();
        try {
            Enumeration<URL> urls = loader().getResources(LISTENER_FILE);
            while (urls.hasMoreElements()) {
                Properties prop = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    prop.load(in);
                }
                for (String event : prop.stringPropertyNames()) {
                    // Splits on commas and whitespace, so "a.B, c.D e.F" gives three names; a
                    // leading separator yields an empty first piece, which is skipped below.
                    for (String className : prop.getProperty(event).split("[,\\s]+")) {
                        if (!className.isEmpty()) {
                            // An event named in several files gets their lists joined.
                            map.computeIfAbsent(event, k -> new ArrayList<>()).add(className);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException stops reading the remaining files, but the events gathered so far are
            // kept.
            CawLog.logException(e);
        }
        return map;
    }
}
