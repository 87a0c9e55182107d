/*
 * Validates a save in the "pi" module before it happens by checking the project ids in the "apt"
 * rows against the analysis level that the project base EJB reports for them. A null result lets
 * the save go ahead, and an INPUT_INVALID message with a localized description rejects it.
 */
package com.zaldator.erp.pjm.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;

import java.util.Arrays;

public class PjmAPChecker {
    /**
     * Runs before save with checkOrder 90 and actionBreaker set, so a returned message is meant to
     * stop the save.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 90)
    public CheckMsg checkProjectAnalyLevel(final SeSaveParam param) {
        final PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
        CheckMsg msg = null;
        final SqlEntity entity = param.getSqlEntity();
        final String module = param.getModule();

        // Any other module skips all checks and returns the still-null msg.
        if (module.equals("pi")) {
            final SqlTable apt = entity.getData("apt");
            final long[] pjIds = apt.getLongArray("pjId");
            // With no project ids there is nothing to compare, so the save passes.
            if (pjIds == null)
                return null;
            final PjmStaticVar.AnalyLevel level = ejb.getAnalyLevel(pjIds);
            switch(level) {
                case NoAnaly: {
                    return null;
                }
                case Project: {
                    // For example, pjIds {5, 5, 7} has two distinct values and is rejected, while
                    // {5, 5} goes on to the cost-line check.
                    if (Arrays.stream(pjIds).distinct().count() > 1) {
                        msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.cannot_save_analyLevel_project"));
                        return msg;
                    }
                    // falls through to the line-level check
                }
                case LineNo: {
                    final long[] analylineIds = apt.getLongArray("costpjId");
                    // All rows must share a single costpjId.
                    if (Arrays.stream(analylineIds).distinct().count() > 1) {
                        msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.cannot_save_analyLevel_line"));
                        return msg;
                    }
                }
            }
        }
        // Reached when no rule fired, so msg is still null.
        return msg;
    }
}
