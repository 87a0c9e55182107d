package com.zaldator.fde;

import com.zaldator.CawConfig;

/**
 * Switches of the program's settings.
 */
public class Ec {

    /** Whether the setting of this name is on ("true"). */
    public static boolean cb(String key) {
        return Boolean.parseBoolean(CawConfig.getConfig(key));
    }
}
