/*
 * Builds the table behind a negative-stock warning dialog. On initialization it creates an empty
 * table with fixed columns and reads the EL lambda argument "message". If that argument is a
 * CheckMsg, it parses its JSON into NegativeStockInfo and copies each checked row into the table.
 * When the rows carry unit columns, it also fills ttlQty with the resulting balance. The beId
 * taken from the message feeds the lot-number and quantity-decimal getters, and dualUnit chooses
 * which message keys the view uses for the quantity and unit labels.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.share.entity.NegativeStockInfo;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.util.FacesUtil;

import java.util.Date;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgNegativeStock")
@ViewScoped
public class NegativeStockBean extends ViewBean {
    private static final long serialVersionUID = 1L;

    /**
     * Rebuilt by initTable on every initialized call, so rows from an earlier message never carry
     * over.
     */
    private SqlTable table;
    /**
     * Stays null unless a parsed message supplies it; the TradeUtil getters receive it as is.
     */
    private Long beId;
    private boolean showMoreField;
    private boolean dualUnit;

    public boolean isDualUnit() {
        return dualUnit;
    }

    public boolean isShowMoreField() {
        return showMoreField;
    }

    @Override
    protected void initialized() {
        // Reset before parsing; it is switched off only when the check data has neither unitId nor
        // unitCode.
        showMoreField = true;
        // Must run before the copy loop, because copyRow writes into the table returned by
        // getTable().
        initTable();

        Object message = FacesUtil.getContext().getELContext().getLambdaArgument("message");
        if (message instanceof CheckMsg) {
            CheckMsg msg = (CheckMsg) message;
            NegativeStockInfo info = MacJSONUtil.jsonToObject(msg.getJsonStr(), NegativeStockInfo.class);
            if (info != null) {
                this.beId = info.getBeId();
                this.dualUnit = info.isDualUnit();
                SqlTable chkData = info.getChkData();
                // When both unit columns are absent, rows are still copied but ttlQty is left
                // unset.
                if (!chkData.isFieldExist("unitId") && !chkData.isFieldExist("unitCode")) {
                    showMoreField = false;
                }
                // Rows are 1-based, so the loop runs from 1 to size inclusive; setValue below uses
                // the same index, taking row rec of the fresh table to be the row just copied.
                for (int rec = 1; rec <= chkData.size(); rec++) {
                    SqlTableLib.copyRow(rec, chkData, getTable());
                    if (showMoreField) {
                        double atHand = chkData.getDouble(rec, "atHand");
                        double curQty = chkData.getDouble(rec, "qty");
                        // A stock_in_out of 2 counts qty as outgoing: atHand 5 with qty 8 gives
                        // ttlQty 5 + (-8) = -3, while any other value gives 13.
                        if (chkData.getInteger(rec, "stock_in_out") == 2) {
                            curQty = -curQty;
                        }
                        // getQtyDecimal asks TradeUtil for the beId's precision on each row.
                        getTable().setValue(rec, "ttlQty", MathLib.round(atHand + curQty, getQtyDecimal()));
                    }
                }
            }
        }
    }

    private void initTable() {
        table = new SqlTable();
        table.addField(new SqlTableField("itemNo", String.class));
        table.addField(new SqlTableField("locId", Long.class));
        table.addField(new SqlTableField("locCode", String.class));
        table.addField(new SqlTableField("proId", Long.class));
        table.addField(new SqlTableField("proCode", String.class));
        table.addField(new SqlTableField("proDesc", String.class));
        table.addField(new SqlTableField("lotnoId", Long.class));
        table.addField(new SqlTableField("lotno", String.class));
        table.addField(new SqlTableField("lotnoLot", String.class));
        table.addField(new SqlTableField("unitId", Long.class));
        table.addField(new SqlTableField("unitCode", String.class));
        table.addField(new SqlTableField("tDate", Date.class));
        table.addField(new SqlTableField("tranDate", Date.class));
        table.addField(new SqlTableField("stock_in_out", Integer.class));
        table.addField(new SqlTableField("stk_mth", String.class));
        table.addField(new SqlTableField("qty", Double.class));
        table.addField(new SqlTableField("v_qty", Double.class));
        table.addField(new SqlTableField("phy", Double.class));
        table.addField(new SqlTableField("phy_a", Double.class));
        table.addField(new SqlTableField("atHand", Double.class));
        table.addField(new SqlTableField("atHand_a", Double.class));
        table.addField(new SqlTableField("neg_na", Double.class));
        table.addField(new SqlTableField("ttlQty", Double.class));
    }

    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }

    public boolean getUseLotno() {
        return TradeUtil.getUseLotno(beId);
    }

    public boolean getUseLotnoLot() {
        return TradeUtil.checkUseLotnoAttr(beId, "useLot");
    }

    public int getQtyDecimal() {
        return TradeUtil.getCalcQtyDecimal(beId);
    }

    /**
     * Returns a message key rather than text; dualUnit switches it to the dual-unit balance key.
     */
    public String getQtyLabel() {
        String label = "ce01_core.bal";
        if (dualUnit) {
            label = "ce01_core.dualUnitBal";
        }
        return label;
    }

    public String getUnitLabel() {
        String label = "ce01_core.unit";
        if (dualUnit) {
            label = "ce01_core.dualUnit";
        }
        return label;
    }
}
