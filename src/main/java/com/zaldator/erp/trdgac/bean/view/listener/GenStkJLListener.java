/*
 * Marks each row of the "upStkCost" table whose period starts on or before the stock journal
 * generation date, and uses that mark to decide whether the "undoCloseBtn" cell can be edited.
 * initialized adds a Boolean genStkJL column, registers the editability listener and fills the
 * marks. resetShowTable fetches the date from a web service for the controller's "beId" and keeps
 * it in the controller variable "genStkJL". Changing "beList" or the "refreshStatus" command
 * fetches the date again, while "refresh_period" reapplies the stored date without fetching.
 */
package com.zaldator.erp.trdgac.bean.view.listener;

import com.zaldator.bean.view.ViewListenerBase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.Date;

public class GenStkJLListener extends ViewListenerBase {

    private static final long serialVersionUID = -4412611240742784886L;
    /**
     * Table behind the "upStkCost" model. It is shared by the reset methods and by the inner
     * listener's editability check.
     */
    SqlTable showTable;

    protected void initialized() {
        showTable = getTableModel("upStkCost").getTable();
        if (showTable != null) {
            showTable.addField(new SqlTableField("genStkJL", Boolean.class));
        }
       getTableModel("upStkCost").addListener(new DefaultActionListener());
        resetShowTable();
    }

    public void valueChange(ValueChangeEvent vce) {
        if (vce.getComponent().getId().equals("beList")) {
            resetShowTable();
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (command.equals("refreshStatus")) {
            resetShowTable();
        }else if (command.equals("refresh_period")) {
            // Reuses the date stored by the last resetShowTable rather than querying again.
            resetShowTableJL((Date)controller.getVariable("genStkJL"));
        }

    }

    public Long getBeId() {
        return ConvertLib.toLong(controller.getVariable("beId"));
    }

    private void resetShowTable() {
        // Falls back to the empty time when the service returns no rows or a null value, so the
        // compare below never gets a null date.
        Date stkGenJL = DateLib.getEmptyTime();
        SqlTable chkTable = ErpQueryUtil.getWsData("erp/trdgac/stockVoucher/getStockVoucherDate/" + getBeId());
        if (chkTable != null && chkTable.size() > 0) {
            stkGenJL = (Date) chkTable.getValue(1, "genStkJL");
        }
        if (stkGenJL == null) {
            stkGenJL = DateLib.getEmptyTime();
        }
        controller.setVariable("genStkJL", stkGenJL);
        resetShowTableJL(stkGenJL);
    }

    private void resetShowTableJL(Date stkGenJL) {
        for (int rec = 1; rec <= showTable.size(); rec++) {
            // With a date of 31 Mar, a row starting 1 Mar compares as >= 0 and is marked, while a
            // row starting 1 Apr is left as it was. Rows are only ever set to true here.
            if (stkGenJL.compareTo((Date) showTable.getValue(rec, "startDate")) >= 0) {
                showTable.setValue(rec, "genStkJL", true);
            }
        }
    }

    class DefaultActionListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = 658327296716664787L;

        public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
            if (columnName.equals("undoCloseBtn")) {
                // Undo-close is editable only for a period that is closed and has no generated
                // stock journal. Every other column is always editable.
                return showTable.getBoolean(rowIndex, "stkClosed") && !showTable.getBoolean(rowIndex, "genStkJL");
            }
            return true;
        }

    }

}
