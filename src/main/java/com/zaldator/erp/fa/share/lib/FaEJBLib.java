/*
 * Looks up the two fixed-asset EJBs through the shared JNDILocator, using the names in
 * FaStaticVar.FaEJB. When a lookup throws NamingException, each getter prints the stack trace and
 * returns null, so callers must check for null before using the result.
 */
package com.zaldator.erp.fa.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.fa.share.FaStaticVar;
import com.zaldator.erp.fa.share.interfaces.local.FaBatchGenJLLocal;
import com.zaldator.erp.fa.share.interfaces.local.FaFixedAssetLocal;

import javax.naming.NamingException;

public class FaEJBLib {

  public static FaBatchGenJLLocal getFaBatchGenJLEJB() {
    try {
      return (JNDILocator
          .getInstance().lookupEJB(FaStaticVar.FaEJB.FaBatchGenJLEJB, FaBatchGenJLLocal.class));
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static FaFixedAssetLocal getFaFixedAssetsEJB() {
    try {
      return (JNDILocator
          .getInstance().lookupEJB(FaStaticVar.FaEJB.FaFixedAssetEJB, FaFixedAssetLocal.class));
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

}
