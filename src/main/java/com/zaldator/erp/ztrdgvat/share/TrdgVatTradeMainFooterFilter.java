/*
 * Decides whether a view extension is included: it accepts only views whose type name is exactly
 * "frame" and whose menu code yields a non-empty module name that VatTrdgUtil.isFilterModule also
 * accepts.
 */
package com.zaldator.erp.ztrdgvat.share;

import com.zaldator.core.share.app.ViewExtension;
import com.zaldator.core.share.app.ViewFilter;
import com.zaldator.core.share.app.ViewType;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.ztrdgvat.share.util.VatTrdgUtil;

public class TrdgVatTradeMainFooterFilter implements ViewFilter{

    private static final long serialVersionUID = 1L;

    @Override
    public boolean isViewIncluded(ViewExtension viewExtension, ViewType viewType, String menuCode) {
        if(!viewType.name().equals("frame")){
            return false;
        }
        String moduleName = MacUtil.getModuleName(menuCode);
        // Both checks read the raw menu code; the module name is only tested for emptiness and is
        // not passed on.
        if(!StringLib.isEmpty(moduleName) && VatTrdgUtil.isFilterModule(menuCode)){
            return true;
        }
        return false;
    }
}
