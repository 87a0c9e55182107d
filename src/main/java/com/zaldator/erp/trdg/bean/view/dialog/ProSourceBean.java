/*
 * Backs a dialog that lists product source rows. Initialization reads beId, moduleName and a JSON
 * data table from the dialog controller, publishes whether dual units are enabled, builds a
 * fixed-column table and copies the parsed rows into it. A listener makes each row's sourceId
 * lookup follow that row's sourceType. QUIT is the only action handled, closing with CANCEL, and
 * two feature flags are exposed for the view to read.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgProSourceDialog")
@ViewScoped
public class ProSourceBean extends ViewBean {

    private static final long serialVersionUID = -383402380829830875L;

    private SqlTable table;
    private Long beId;
    private String moduleName;

    class ActionListener implements TableActionListener, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public String getLookupType(String tableName, int rowIndex, String colName) {
            if (tableName.equals("proSourceTable") && colName.equals("sourceId")) {
                return getTable().getValueStr(rowIndex, "sourceType");
            }
            return "";
        }

    }

    public DialogController getController() {
        return (DialogController) this.controller;
    }

    @Override
    public void initialized() {

        // beId drives both the dual-unit variable and getQtyDecimal, so it is read first.
        beId = ConvertLib.toLong(getController().getParam("beId"));
        moduleName = ConvertLib.toString(getController().getParam("moduleName"));
        this.controller
                .setVariable("isDualUnitEnabled", TradeUtil.isDualUnitEnabled(beId));
        // The rows arrive as a JSON string; null or empty data leaves the table with columns only.
        SqlTable data = MacJSONUtil
                .jsonToObject(ConvertLib.toString(getController().getParam("data")), SqlTable.class);

        // Built after parsing but before copying, because copyRow needs the target columns to
        // exist.
        initTableStru();
        if (data != null && data.size() > 0) {
            // Rows are 1-based, so the loop runs from 1 to size inclusive.
            for (int rec = 1; rec <= data.size(); rec++) {
                SqlTableLib.copyRow(rec, data, getTable());
            }
        }
        EditTableModel model = getTableModel("proSourceTable");
        // If the view has no proSourceTable grid, no listener is attached and sourceId lookups
        // keep their default behaviour.
        if (model != null) {
            model.addListener(new ActionListener());
        }

    }

    public void initTableStru() {
        table = new SqlTable();
        table.addField(new SqlTableField("prqResultId", Long.class));
        table.addField(new SqlTableField("sourceType", String.class));
        table.addField(new SqlTableField("sourceId", Long.class));
        table.addField(new SqlTableField("pproId", Long.class));
        table.addField(new SqlTableField("proId", Long.class));
        table.addField(new SqlTableField("sourceLot", String.class));
        table.addField(new SqlTableField("qty", Double.class));
        table.addField(new SqlTableField("unitId", Long.class));
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        // Only QUIT is acted on; any other command leaves the dialog open.
        if ("QUIT".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }
    }

    public boolean showPrqResult() {
        return MacUtil.getFlag("ce01_prq");
    }

    public boolean showPProId() {
        return MacUtil.getFlag("ce01_mrp");
    }

    /**
     * Precision depends on both beId and moduleName, unlike the single-argument overload used
     * elsewhere.
     */
    public int getQtyDecimal() {
        return TradeUtil.getQtyDecimal(beId, moduleName);
    }

    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }

    public Long getBeId() {
        return beId;
    }

    public void setBeId(Long beId) {
        this.beId = beId;
    }

}
