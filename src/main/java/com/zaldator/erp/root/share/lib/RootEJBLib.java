/*
 * Looks up three local EJBs by JNDI name through JNDILocator. A failed lookup prints the stack
 * trace and returns null instead of throwing, so callers must check the result for null.
 */
package com.zaldator.erp.root.share.lib;

import com.zaldator.core.share.email.DelaySendMailLocal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.root.share.interfaces.local.CommonLocal;
import com.zaldator.erp.root.share.interfaces.local.MassMailLocal;

import javax.naming.NamingException;

public class RootEJBLib {

    public static DelaySendMailLocal getDelaySendMailEJB(){
        try {
            return JNDILocator.getInstance().lookupEJB("DelaySendMailEJB", DelaySendMailLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static MassMailLocal getMassMailEJB(){
        try {
            return JNDILocator.getInstance().lookupEJB("ce01_root/MassMailEJB", MassMailLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static CommonLocal getCommonEJB(){
        try {
            return JNDILocator.getInstance().lookupEJB("ce01_root/CommonEJB", CommonLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
