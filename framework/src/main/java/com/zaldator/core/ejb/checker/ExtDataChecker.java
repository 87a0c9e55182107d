package com.zaldator.core.ejb.checker;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;

/** What kind of save a checker runs in, as the save's jsonParam says. */
public class ExtDataChecker {

    /** The save comes from outside the screens (data import, data share, services) and asks for their checks. */
    public static boolean runExtCheck(SeSaveParam param) {
        return param.getJsonParam().containsKey("EXTDATE_RUN_CHECK");
    }

    /** The save is one of a batch update. */
    public static boolean isBatchUpdate(SeSaveParam param) {
        return param.getJsonParam().getBooleanValue("batchUpdate");
    }
}
