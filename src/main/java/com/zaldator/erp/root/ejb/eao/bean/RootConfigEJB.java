package com.zaldator.erp.root.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.server.util.ServerUtil;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.root.share.interfaces.local.RootConfigLocal;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless (name= "ce01_root/RootConfigEJB")
@Local({RootConfigLocal.class})
public class RootConfigEJB implements RootConfigLocal {

    @Override
    public void initConfig() {
        loadRootInterfaces();
        insertZeroId();
    }

    /**
     * Load all root interfaces configs to the cache (from class path *_share.jar)
     */
    private void loadRootInterfaces() {
        // If the search throws, urls stays null and nothing is cached.
        URL[] urls = null;
        try {
            urls = ConfigUtil.search(ServerUtil.getCurrentLoader(this), "META-INF/interfaces/", ".properties");
        } catch (IOException e) {
            CawLog.logException(e);
        }

        if(urls != null && urls.length > 0) {
            Map<String, List<URL>> urlMap = new HashMap<String, List<URL>>();
            // For every jar, get the app name from the jar name and store the url
            for (URL url: urls) {
                try {
                    String jarPath = ConfigUtil.getJarPath(url.toURI());
                    File jarFile = new File(jarPath);
                    if(jarFile != null) {
                        String jarName = jarFile.getName();
                        // The app name is the jar name (or the file's, in no jar) before "_share.".
                        // For example, "ce01_root_share.jar" gives "ce01_root".
                        if(!StringLib.isEmpty(jarName) && jarName.contains("_share.")) {
                            String appName = jarName.substring(0, jarName.indexOf("_share."));
                            if(!StringLib.isEmpty(appName)) {
                                List<URL> urlList = new ArrayList<>();
                                if(urlMap.containsKey(appName)) {
                                    urlList = urlMap.get(appName);
                                }
                                urlList.add(url);
                                urlMap.put(appName, urlList);
                            }
                        }
                    }
                } catch (Exception e) {
                    CawLog.error(e.getMessage());
                }
            }

            // Get the app order of every app
            Map<String, Integer> appMap = new HashMap<>();
            // Apps unknown to AppManager are dropped, along with all their property files.
            for(String appName: urlMap.keySet()) {
                if(AppManager.getApp(appName) != null) {
                    appMap.put(appName, AppManager.getAppOrder(appName));
                }
            }

            // Sort the apps by the app order
            int i = 0;
            // Sorted ascending by app order. Apps with equal order keep the HashMap's iteration
            // order. Within one app, files keep the order returned by the search.
            List<Map.Entry<String, Integer>> appLLC = sortMap(appMap);
            for(Map.Entry<String, Integer> entry: appLLC) {
                List<URL> urlList = urlMap.get(entry.getKey());
                for(URL url: urlList) {
                    Properties prop = new Properties();
                    // The object is cached before loading, so a file that fails to load still
                    // takes its index and stays cached as empty Properties. Later files keep
                    // consecutive keys.
                    CawCache.putObject("root_interfaces", i, prop);
                    try (InputStream in = url.openStream()) {
                        prop.load(in);
                    } catch (IOException e) {
                        CawLog.logException(e);
                    }
                    i++;
                }
            }
        }
    }

    private static List<Map.Entry<String, Integer>> sortMap(Map<String, Integer> appMap) {
        Set<Map.Entry<String, Integer>> mapEntries = appMap.entrySet();
        List<Map.Entry<String, Integer>> result = new LinkedList<>(mapEntries);
        Collections.sort(result, new Comparator<Map.Entry<String , Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });
        return result;
    }

    private void insertZeroId() {
        try {
            StringBuilder sb = new StringBuilder();
            // The row is inserted only when no id 0 exists, so running initConfig again adds
            // nothing. Failures are logged and do not stop startup.
            sb.append("insert into changenotediff(id) select 0 from dual where not exists(select 1 from changenotediff a where a.id = 0);");
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }
}
