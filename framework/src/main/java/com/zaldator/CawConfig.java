package com.zaldator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's settings, read once from caw.properties on the class path. A system property of
 * the same name overrides the file, so a start can point a setting at this machine.
 */
public class CawConfig {

    private static final Properties SETTINGS = load();

    /** The setting's value, or null when it is not set. */
    public static String getConfig(String key) {
        return System.getProperty(key, SETTINGS.getProperty(key));
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = CawConfig.class.getClassLoader().getResourceAsStream("caw.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read caw.properties", e);
        }
        return props;
    }
}
