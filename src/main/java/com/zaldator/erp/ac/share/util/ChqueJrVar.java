package com.zaldator.erp.ac.share.util;

import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.erp.core.share.util.MacJrVar;

/** The report variables of the cheque print. */
public class ChqueJrVar extends MacJrVar {

    private static final long serialVersionUID = 1L;

    public ChqueJrVar(CawJrVar jrVar) {
        super(jrVar);
    }
}
