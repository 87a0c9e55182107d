/*
 * Looks up the crm prospect EJB by its CrmEJB name through JNDILocator; on a NamingException it
 * prints the stack trace and returns null, so callers must check for null.
 */
package com.zaldator.erp.crm.share.lib;

import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.crm.share.CrmStaticVar.CrmEJB;
import com.zaldator.erp.crm.share.interfaces.local.CrmProspectLocal;

import javax.naming.NamingException;

public class CrmEJBLib {

	public static CrmProspectLocal getCrmProspectEJB() {
		CrmProspectLocal ejb = null;
		try {
			ejb = JNDILocator.getInstance().lookupEJB(CrmEJB.CrmProspectEJB, CrmProspectLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		return ejb;
	}

}
