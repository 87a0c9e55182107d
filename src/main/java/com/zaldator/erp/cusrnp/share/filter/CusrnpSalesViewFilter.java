package com.zaldator.erp.cusrnp.share.filter;

import com.zaldator.core.share.app.ViewExtension;
import com.zaldator.core.share.app.ViewFilter;
import com.zaldator.core.share.app.ViewType;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.cusrnp.share.CusrnpConfiguration;

/**
 * Sales View Filter, used to decide which frame view is available for current customer portal user
 */
public class CusrnpSalesViewFilter implements ViewFilter {

    private static final long serialVersionUID = -5599038299156368455L;

    /**
     * Only allow sales module
     *
     * @param viewExtension ViewExtension object
     * @param viewType view type
     * @param code caw code
     * @return true -> view type is frame and the module of caw code belongs to sales modules
     */
    @Override
    public boolean isViewIncluded(ViewExtension viewExtension, ViewType viewType, String code) {
        // Only frame views are ever offered to portal users; every other view type is rejected
        // before the module lookup.
        if (!viewType.name().equals("frame")) {
            return false;
        }

        // A code with no resolvable module is rejected rather than allowed.
        String moduleName = MacUtil.getModuleName(code);
        if (!StringLib.isEmpty(moduleName)) {
            CusrnpConfiguration config = CusrnpConfiguration.getInstance();
            return config.getSalesModules().contains(moduleName);
        }

        return false;
    }
}
