package com.zaldator.core.share.meta.navmenu;

import java.util.Map;

public class MenuFuncUtil {

    public static Map<String,MenuFunction> sys_fun_map;
}
