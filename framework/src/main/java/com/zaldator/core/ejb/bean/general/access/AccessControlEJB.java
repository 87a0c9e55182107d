/*
 * Local stateless bean that passes a module name to AccessLib.getAccessControl and returns its
 * answer unchanged.
 */
package com.zaldator.core.ejb.bean.general.access;

import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.core.share.lib.AccessLib;
import com.zaldator.core.share.localinterface.AccessControlLocal;

import javax.ejb.Local;
import javax.ejb.Stateless;

/** How the modules control access to their records (see AccessLib). */
@Stateless(name = "AccessControlEJB")
@Local(AccessControlLocal.class)
public class AccessControlEJB implements AccessControlLocal {

    @Override
    public AccessControl getAccessControl(String moduleName) {
        // Adds no checks of its own.
        return AccessLib.getAccessControl(moduleName);
    }
}
