package com.zaldator.core.share.dto.formula;

import java.util.Map;

public class FormulaDto {

    public void setData(Map<String,Object> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setType(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void setThrowEx(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFormula(String arg0) {
        throw new UnsupportedOperationException();
    }
}
