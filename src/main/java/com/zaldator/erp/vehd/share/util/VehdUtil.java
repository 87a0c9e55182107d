/*
 * Treats a source type as part of the vds flow exactly when BsFlowUtil finds a business flow item
 * for "vds" and that type.
 */
package com.zaldator.erp.vehd.share.util;

import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;

public class VehdUtil {
    /**
     * 根据sourceType 来确定是否为VDS业务
     *      允许给 ViewExtension对应业务点是否显示, false 时不显示
     *      过滤VDS和VDS无关的业务.
     */
    public static boolean isVdsTrade(String sourceType) {
        BsFlowItem bsflow = BsFlowUtil.getBsFlowItem("vds", sourceType);
        if (bsflow != null)
            return true;
        else
            return false;
    }
}
