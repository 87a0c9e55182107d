package com.zaldator.core.ejb.lib;

import java.util.Map;
import javax.script.ScriptException;

public class TpltLib {

    public static String renderText(String arg0, Map<String,?> arg1) throws ScriptException {
        throw new UnsupportedOperationException();
    }
}
