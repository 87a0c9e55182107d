package com.zaldator.bean.util;

import com.zaldator.ui.config.ZTreeSimpleNode;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.DialogCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormulaUtil {

    public static void openEditor(String arg0, DialogCallback arg1) {
        throw new UnsupportedOperationException();
    }

    public static String execFormula(String arg0, HashMap<Object,Object> arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void openEditor(String arg0, List<VariableOption> arg1, Object arg2, String arg3, boolean arg4, DialogCallback arg5) {
        throw new UnsupportedOperationException();
    }

    public static void openEditor(String arg0, List<VariableOption> arg1, boolean arg2, Map<String,Object> arg3, String arg4, boolean arg5, DialogCallback arg6) {
        throw new UnsupportedOperationException();
    }

    public static void openEditor(String arg0, List<VariableOption> arg1, Map<String,Object> arg2, DialogCallback arg3) {
        throw new UnsupportedOperationException();
    }

    public static List<VariableOption> getFormulaVarList(List<ZTreeSimpleNode> arg0) {
        throw new UnsupportedOperationException();
    }
}
