package com.zaldator.bean.util;

import com.zaldator.ui.config.ZTreeSimpleNode;
import com.zaldator.web.component.formula.VariableOption;

import java.util.List;
import java.util.Map;

public class BpmJSFUtil {

    public static Map<String,Object> getFormulaTestData(List<ZTreeSimpleNode> arg0, List<VariableOption> arg1) {
        throw new UnsupportedOperationException();
    }

    public static void appendFormulaTestInfo(List<ZTreeSimpleNode> arg0, List<VariableOption> arg1, Map<String,Object> arg2) {
        throw new UnsupportedOperationException();
    }

    public static void formulaHandler(String arg0, List<ZTreeSimpleNode> arg1, boolean arg2) {
        throw new UnsupportedOperationException();
    }

    public static List<VariableOption> getFormulaVarList(List<ZTreeSimpleNode> arg0) {
        throw new UnsupportedOperationException();
    }
}
