package com.zaldator.web.function;

import com.zaldator.core.share.dto.ge.AccessControl;
import com.zaldator.web.util.ModuleUtil;

/**
 * Functions of the pages about modules.
 */
public class ModuleTagUtils {

    /** Whether the module's records show their access rights. */
    public static boolean showAccess(String module) {
        AccessControl control = ModuleUtil.getAccessControl(module);
        return control != null && control.isShowAccess();
    }
}
