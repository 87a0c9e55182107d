/*
 * Looks up the local EJB through JNDI by its module name. A failed lookup prints the stack trace
 * and returns null, so every caller must null-check the result.
 */
package com.zaldator.erp.vehd.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.vehd.share.VehdStaticVar;
import com.zaldator.erp.vehd.share.interfaces.local.VdsLocal;

import javax.naming.NamingException;

public class VdsEJBLib {

  public static VdsLocal getVdsEJB(){
    try {
      return JNDILocator.getInstance().lookupEJB(VehdStaticVar.VehdEJB.VdsEJB, VdsLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }
}
