/*
 * Gives callers the ConsignacArLocal bean through a JNDI lookup under the name defined in
 * ConsignacStaticVar.
 */
package com.zaldator.erp.consignac.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.consignac.share.ConsignacStaticVar;
import com.zaldator.erp.consignac.share.interfaces.local.ConsignacArLocal;

import javax.naming.NamingException;

public class ConsignAcEJBLib {

 
    public static ConsignacArLocal getConsignacArEJB() {
        try {
            return JNDILocator.getInstance().lookupEJB(ConsignacStaticVar.ConsignacEJB.ConsignacArEJB, ConsignacArLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        // Reached only after a NamingException has been printed, so callers get null and must
        // check for it before use.
        return null;
    }

}
