package com.zaldator.erp.pjmac.web;

import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjmac.share.PjmAcUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Holds static checks that gate the AC app's use of project data.
 */
public class PjmAcWebUtil {


    // Fails only when the AC app is present, PJM is enabled and a project field lacks an analysis code field
    public static boolean checkAISteup(long beId) {
        if (AppManager.getApp("ce01_ac") != null && PjmUtil.enablePjm(beId)) {
            List<String> pjAiFieldList = Arrays.asList(
                    "pjId",
                    "voId",
                    PjmStaticVar.TreeConfig.TreeType.Cost.getIdField(),
                    PjmStaticVar.TreeConfig.TreeType.Price.getIdField()
            );

            // Stops at the first field with no mapped code; the order of the list only decides
            // which field is checked first.
            for (String s : pjAiFieldList) {
                if (StringLib.isEmpty(PjmAcUtil.getAiCodeFieldForPjm(s))) {
                    return false;
                }
            }
        }
        // Also reached when the AC app is absent or PJM is disabled for this business entity.
        return true;
    }

}
