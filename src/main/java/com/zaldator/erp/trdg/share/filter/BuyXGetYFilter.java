/*
 * Decides whether a view extension applies. Only views whose type is named frame qualify, and
 * among those only modules found in the list from BuyXGetYUtil.getBgxyTran.
 */
package com.zaldator.erp.trdg.share.filter;

import com.zaldator.core.share.app.ViewExtension;
import com.zaldator.core.share.app.ViewFilter;
import com.zaldator.core.share.app.ViewType;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.BuyXGetYUtil;

public class BuyXGetYFilter implements ViewFilter {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean isViewIncluded(ViewExtension viewExtension, ViewType viewType, String moduleName) {
        // Compares the type's name exactly, so any other view type returns false before the module
        // lookup runs.
        if (!viewType.name().equals("frame")) {
            return false;
        }

        // The viewExtension argument is never read, so the result depends only on the view type
        // and the module name.
        if (MacUtil.isIn(moduleName, BuyXGetYUtil.getBgxyTran())) {
            return true;
        } else {
            return false;
        }
    }
}
