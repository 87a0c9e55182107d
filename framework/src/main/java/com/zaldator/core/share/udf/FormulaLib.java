package com.zaldator.core.share.udf;

import com.zaldator.core.share.dto.formula.FormulaDto;

public class FormulaLib {

    public static String run(FormulaDto arg0) {
        throw new UnsupportedOperationException();
    }

    public static String convert(Object arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }
}
