package com.zaldator.erp.ac.share.util;

import com.zaldator.core.share.util.ireport.CawJrVar;

public class ChqueJrVar {

    public ChqueJrVar(CawJrVar arg0) {
        throw new UnsupportedOperationException();
    }
}
