/*
 * Includes a view only when its type is named frame and OemIcsUtil.isOemModule accepts the module
 * name; every other combination is excluded.
 */
package com.zaldator.erp.trdg.share.filter;

import com.zaldator.core.share.app.ViewExtension;
import com.zaldator.core.share.app.ViewFilter;
import com.zaldator.core.share.app.ViewType;
import com.zaldator.erp.trdg.share.util.OemIcsUtil;

public class OemIcsFilter implements ViewFilter {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean isViewIncluded(ViewExtension viewExtension, ViewType viewType, String moduleName) {
        if (!viewType.name().equals("frame")) {
            return false;
        }

        // The viewExtension argument plays no part, and this branch simply passes on the helper's
        // answer.
        if (OemIcsUtil.isOemModule(moduleName)) {
            return true;
        } else {
            return false;
        }
    }
}
