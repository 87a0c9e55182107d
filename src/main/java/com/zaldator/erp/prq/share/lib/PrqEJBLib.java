/*
 * Looks up the PrqLocal bean under appName plus "/PrqEJB" through the shared JNDI locator.
 */
package com.zaldator.erp.prq.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.prq.share.PrqStaticVar;
import com.zaldator.erp.prq.share.interfaces.local.PrqLocal;

import javax.naming.NamingException;

/**
 * PrqEJBLib Class.
 */
public class PrqEJBLib {

    public static PrqLocal getPrqEJB() {
        try {
            return JNDILocator.getInstance().lookupEJB(PrqStaticVar.PrqEJB.PrqEJB, PrqLocal.class);
        } catch (NamingException e) {
            // A NamingException is printed and null returned, so every caller must check the
            // result for null.
            e.printStackTrace();
        }
        return null;
    }
}
