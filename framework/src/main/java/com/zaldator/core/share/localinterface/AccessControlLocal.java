package com.zaldator.core.share.localinterface;

import com.zaldator.core.share.dto.ge.AccessControl;

/** The local view of the program's AccessControl bean, looked up by JNDILocator. */
public interface AccessControlLocal {

    AccessControl getAccessControl(String moduleName);
}
