/*
 * Blocks the reversal of a stock cost close while stock records exist inside the closed period.
 * beforeDoClose always allows the close. beforeUnDoClose searches "maint" for a stock row (isStock
 * = 1) of the business entity dated from the first row's msDate to the last row's meDate in
 * varList. If such a row is found, it returns a reverse-check error that carries a localized
 * description; otherwise it returns null.
 */
package com.zaldator.erp.trdgac.bean.view.listener;

import com.zaldator.bean.view.ViewListenerBase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.trdg.bean.decorator.IUpdateSoctkCostDecorator;
import com.zaldator.erp.trdg.share.message.TrdgError;

public class UpdateStockCostListener extends ViewListenerBase implements IUpdateSoctkCostDecorator {
    private static final long serialVersionUID = 1518290803909734668L;

    public UpdateStockCostListener() {
    }

    public CheckMsg beforeDoClose(long beId, SqlTable varList) {
        return null;
    }

    /**
     * A null or empty varList skips the query and returns null, which allows the reversal.
     */
    public CheckMsg beforeUnDoClose(long beId, SqlTable varList) {
        CheckMsg msg = null;
        if (varList != null && varList.size() > 0) {
            // Rows are 1-based, so row 1 gives the start date and row size() gives the end date,
            // which together span every period in the list.
            SqlTable myTable = ErpQueryUtil.searchDataByCond("maint",
                    " beId = " + beId + " and isStock" +" = " + 1
                            + " and tDate between '" + quoteLiteral(varList.getValueStr(1, "msDate"))
                            + "' and '" + quoteLiteral(varList.getValueStr(varList.size(), "meDate")) + "'", 1);
            if (myTable != null && myTable.size() > 0) {
                msg = CheckMsgLib.createMsg(TrdgError.REVERSECHK_ERROR,
                        "ce01_trdg.beforeReverseCheck");
                msg.setInfo_desc(CawGlobal.getMess(
                        "ce01_trdgac.errStkVouExists"));
                return msg;
            }
        }
        return msg;
    }

    /**
     * Backslashes are doubled and single quotes are doubled, so a'b\c becomes a''b\\c; a null
     * input is returned as null.
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
