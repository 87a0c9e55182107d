package com.zaldator.erp.ac.share.util;

import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.erp.core.share.util.MacJrVar;

/**
 * Report variables of the cheque printout ("macvar" of ChequeProvider): the company, amount and
 * date formatting of MacJrVar for the cheque's business entity.
 */
public class ChqueJrVar extends MacJrVar {

    public ChqueJrVar(CawJrVar jrVar) {
        super(jrVar);
    }
}
