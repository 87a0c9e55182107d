package com.zaldator.core.server.config;

import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Finds the program's settings files in the class path and hands them to the settings
 * processors (the classes annotated @CawXmlProcessor, which CawXmlConfigInitializer collects and
 * runs when the web application starts).
 */
public class ConfigUtil {

    private static final Set<Class<?>> PROCESSORS = Collections.synchronizedSet(new LinkedHashSet<>());

    /** Adds processor classes to the ones that runProcessors runs. */
    public static void addProcessorClasses(Collection<Class<?>> classes) {
        PROCESSORS.addAll(classes);
    }

    /**
     * Runs every collected processor, each with the documents found at its path; a processor's
     * failure is logged and the others still run. The program's definitions are read first: the
     * processors check the modules, tables and patterns the settings name against them.
     */
    public static void runProcessors(ServletContext sc) {
        CawGlobal.init();
        List<Class<?>> classes;
        synchronized (PROCESSORS) {
            classes = new ArrayList<>(PROCESSORS);
        }
        for (Class<?> clazz : classes) {
            CawXmlProcessor info = clazz.getAnnotation(CawXmlProcessor.class);
            if (info == null || !ConfigProcessor.class.isAssignableFrom(clazz)) {
                continue;
            }
            try {
                ConfigProcessor processor = (ConfigProcessor) clazz.getDeclaredConstructor().newInstance();
                processor.process(sc, readDocuments(clazz.getClassLoader(), info.path()));
                CawLog.info("settings loaded by " + clazz.getName());
            } catch (Exception | LinkageError e) {
                CawLog.error("settings processor " + clazz.getName() + ": " + e);
            }
        }
    }

    /** Every document found in the class path at this path, parsed. */
    public static List<DocumentInfo> readDocuments(ClassLoader loader, String path) throws IOException {
        List<DocumentInfo> docs = new ArrayList<>();
        String name = path.startsWith("/") ? path.substring(1) : path;
        Enumeration<URL> urls = loader.getResources(name);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            try (InputStream in = url.openStream()) {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = builder.parse(in);
                docs.add(new DocumentInfo(toHierarchicalUri(url), doc));
            } catch (Exception e) {
                CawLog.error("settings file " + url + ": " + e);
            }
        }
        return docs;
    }

    private static URI toHierarchicalUri(URL url) throws URISyntaxException {
        URI uri = url.toURI();
        if (uri.isOpaque()) {
            // jar:file:/a.jar!/META-INF/x.xml: the inner URI keeps a path
            uri = new URI(uri.getSchemeSpecificPart());
        }
        return uri;
    }

    /**
     * The class path resources under the folder dir (such as "META-INF/interfaces/") whose names
     * end with ext, from every class path entry.
     */
    public static URL[] search(Object loader, String dir, String ext) throws IOException {
        ClassLoader classLoader = loader instanceof ClassLoader ? (ClassLoader) loader
                : Thread.currentThread().getContextClassLoader();
        String folder = dir.startsWith("/") ? dir.substring(1) : dir;
        if (!folder.endsWith("/")) {
            folder += "/";
        }
        List<URL> found = new ArrayList<>();
        Enumeration<URL> roots = classLoader.getResources(folder);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            String protocol = root.getProtocol();
            if ("file".equals(protocol)) {
                File[] files = new File(URI.create(root.toString())).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && file.getName().endsWith(ext)) {
                            found.add(file.toURI().toURL());
                        }
                    }
                }
            } else if ("jar".equals(protocol)) {
                URLConnection conn = root.openConnection();
                conn.setUseCaches(false);
                try (JarFile jar = ((JarURLConnection) conn).getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String entry = entries.nextElement().getName();
                        if (entry.startsWith(folder) && entry.indexOf('/', folder.length()) < 0
                                && entry.endsWith(ext)) {
                            found.add(new URL(root, entry.substring(folder.length())));
                        }
                    }
                }
            } else if ("vfs".equals(protocol)) {
                found.addAll(searchVfs(root, ext));
            }
        }
        return found.toArray(new URL[0]);
    }

    /** The files of a folder of the server's virtual file system (org.jboss.vfs.VirtualFile). */
    private static List<URL> searchVfs(URL root, String ext) throws IOException {
        List<URL> found = new ArrayList<>();
        try {
            Object folder = root.openConnection().getContent();
            Method getChildren = folder.getClass().getMethod("getChildren");
            for (Object child : (List<?>) getChildren.invoke(folder)) {
                String name = (String) child.getClass().getMethod("getName").invoke(child);
                boolean isFile = (Boolean) child.getClass().getMethod("isFile").invoke(child);
                if (isFile && name.endsWith(ext)) {
                    found.add((URL) child.getClass().getMethod("toURL").invoke(child));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot list " + root, e);
        }
        return found;
    }

    /**
     * The path of the jar that holds the resource (up to and with ".jar"), or the resource's own
     * path when it is in no jar.
     */
    public static String getJarPath(URI uri) {
        String path = uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getPath();
        if (path.startsWith("file:")) {
            path = path.substring("file:".length());
        }
        int jar = path.indexOf(".jar");
        return jar < 0 ? path : path.substring(0, jar + ".jar".length());
    }
}
