package com.zaldator.core.share.app;

import com.zaldator.core.share.server.CawGlobal;

import java.util.Map;

/** The applications installed: those the program's definitions list, all of whose parts are in the build. */
public class AppManager {

    /** The application of the name, or null when it is not installed. */
    public static App getApp(String name) {
        return apps().get(name);
    }

    /** The application's place in the order of applications; -1 when it is not installed. */
    public static int getAppOrder(String name) {
        App app = getApp(name);
        return app == null ? -1 : app.getOrder();
    }

    /** Whether the application is the base application or is built on it, directly or through its other bases. */
    public static boolean isBuiltOn(String name, String base) {
        if (name == null || base == null) {
            return false;
        }
        if (name.equals(base)) {
            return true;
        }
        App app = getApp(name);
        if (app != null) {
            for (String appBase : app.getBases()) {
                if (isBuiltOn(appBase, base)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, App> apps() {
        return CawGlobal.getApps();
    }
}
