package com.zaldator.core.share.meta.navmenu;

import java.util.LinkedHashMap;
import java.util.Map;

public class MenuFuncUtil {

    /** The functions the program knows, by code; filled from the menu definitions. */
    public static Map<String, MenuFunction> sys_fun_map = new LinkedHashMap<>();
}
