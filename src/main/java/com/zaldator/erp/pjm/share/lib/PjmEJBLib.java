/*
 * Fetches the two project service beans from JNDI by fixed names through JNDILocator and returns
 * them typed to their local interfaces.
 */
package com.zaldator.erp.pjm.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.interfaces.local.WorkDoneLocal;

import javax.naming.NamingException;

public class PjmEJBLib {

  public static PjmBaseLocal getProjectBaseEJB() {
    // Stays null if the lookup throws NamingException. The trace is printed and null is returned,
    // so callers must check before use.
    PjmBaseLocal ejb = null;
    try {
      ejb = JNDILocator.getInstance().lookupEJB("ce01_pjm/ProjectBaseEJB", PjmBaseLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }
    return ejb;
  }

  public static WorkDoneLocal getWorkDoneEJB() {
    // Follows the same null-on-failure pattern as getProjectBaseEJB.
    WorkDoneLocal ejb = null;
    try {
      ejb = JNDILocator.getInstance().lookupEJB("ce01_pjm/WorkDoneEJB", WorkDoneLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }
    return ejb;
  }
}
