/*
 * Looks up the two project-accounting EJBs through JNDI, using the names in
 * PjmAcStaticVar.ProjectAcEJB. Each getter performs a fresh lookup on every call.
 */
package com.zaldator.erp.pjmac.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.pjmac.share.PjmAcStaticVar;
import com.zaldator.erp.pjmac.share.interfaces.local.PjmAcBaseLocal;
import com.zaldator.erp.pjmac.share.interfaces.local.WorkDoneAcLocal;

import javax.naming.NamingException;

public class PjmAcEJBLib {

  public static PjmAcBaseLocal getProjectAcBaseEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB(PjmAcStaticVar.ProjectAcEJB.ProjectAcBaseEJB, PjmAcBaseLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static WorkDoneAcLocal getWorkDoneAcEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB(PjmAcStaticVar.ProjectAcEJB.WorkDoneAcEJB, WorkDoneAcLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }
    return null;
  }

}
