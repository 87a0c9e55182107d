package com.zaldator.core.ejb.udffn;

import com.zaldator.core.share.dto.formula.FormulaDto;

/**
 * Works out a user formula on the server: its value as text in the form of the formula's return
 * type (a number, a date, true or false, or the text), as com.zaldator.core.share.udf.FormulaLib
 * gives it; "" when it can't be worked out.
 */
public class FormulaLib {

    public static Object run(FormulaDto dto) {
        return com.zaldator.core.share.udf.FormulaLib.run(dto);
    }
}
