/*
 * Looks up the local EJB by its constant JNDI name through the shared locator.
 */
package com.zaldator.erp.consignvehd.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.consignvehd.share.ConsignvehdStaticVar;
import com.zaldator.erp.consignvehd.share.interfaces.local.ConsignvdsLocal;

import javax.naming.NamingException;

public class ConsignvehdEJBLib {

  public static ConsignvdsLocal getConsignvdsEJB() {
    try {
      return JNDILocator.getInstance()
          .lookupEJB(ConsignvehdStaticVar.ConsignvehdEJB.ConsignvdsEJB,
              ConsignvdsLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      // Callers must check for null, since a failed lookup only prints the stack trace.
      return null;
    }
  }

}
