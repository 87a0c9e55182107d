package com.zaldator.core.ejb.udffn;

import com.zaldator.core.share.dto.formula.FormulaDto;

public class FormulaLib {

    public static Object run(FormulaDto arg0) {
        throw new UnsupportedOperationException();
    }
}
