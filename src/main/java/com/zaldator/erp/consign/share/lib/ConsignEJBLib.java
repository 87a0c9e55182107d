/*
 * Looks up the consignment EJB through JNDI and hands it out as a ConsignLocal.
 */
package com.zaldator.erp.consign.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.consign.share.interfaces.local.ConsignLocal;

import javax.naming.NamingException;

public class ConsignEJBLib {

    public static ConsignLocal getConsignEJB() {
        try {
            return JNDILocator.getInstance().lookupEJB("ce01_consign/ConsignEJB",
                    ConsignLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        // Reached only when the lookup throws NamingException, so callers get null and must check
        // for it.
        return null;
    }

}
