/*
 * Looks up the BonusLocal EJB through JNDI on every call. When the lookup throws NamingException,
 * it prints the stack trace and returns null.
 */
package com.zaldator.erp.core.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.interfaces.local.BonusLocal;

import javax.naming.NamingException;

public class BonusEJBLib {

    public static BonusLocal getBonusEJB() {
        try {
            return JNDILocator.getInstance().lookupEJB("ce01_core/BonusEJB", BonusLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
            return null;
        }
    }

}
