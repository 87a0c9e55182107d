/*
 * Decides whether a view is included: only frame views whose code yields a flow item from
 * BsFlowUtil under the "oldqu" key pass.
 */
package com.zaldator.erp.crmtrdg.share.filter;

import com.zaldator.core.share.app.ViewExtension;
import com.zaldator.core.share.app.ViewFilter;
import com.zaldator.core.share.app.ViewType;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;

public class SalesQuotationFilter implements ViewFilter {
    /**
     * serial id
     */
    private static final long serialVersionUID = 1L;

    @Override
    public boolean isViewIncluded(ViewExtension viewExtension, ViewType viewType, String code) {
        // Compares the enum constant's name, so every view type other than frame returns false
        // before any code lookup.
        if(!viewType.name().equals("frame")){
            return false;
        }
        // An empty code skips the lookup and falls through to false.
        if(!StringLib.isEmpty(code)){
            BsFlowItem item = BsFlowUtil.getBsFlowItem(code,"oldqu");
            if(item != null){
                return true;
            }
        }
        return false;
    }
}
