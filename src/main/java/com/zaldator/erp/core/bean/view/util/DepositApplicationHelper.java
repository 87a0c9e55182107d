/*
 * Supports a module screen that applies deposits through a footer table, whose name is given to
 * the constructor. prepareData points depoInfoFooter at that table in the module entity, so later
 * edits act on the table the entity holds. validateValue limits rate and depoAmt entries, and
 * valueChange keeps the apply flag, the deposit amount and its two domestic-currency amounts
 * consistent. When a row's source reference is cleared, valueChange resets that row.
 * footerCellEditable locks the rate column for rows in the domestic currency.
 */
package com.zaldator.erp.core.bean.view.util;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.ModuleBeanHelper;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;

import javax.faces.component.UIComponent;

public class DepositApplicationHelper extends ModuleBeanHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private int amtDecimal;
    /**
     * Starts as an empty table and is replaced by the entity's table in prepareData, if the entity
     * has one for tableName.
     */
    private SqlTable depoInfoFooter = new SqlTable();

    public DepositApplicationHelper(ModuleController controller, String depoTable, int amtDecimal) {
        super(controller);
        this.tableName = depoTable;
        this.amtDecimal = amtDecimal;
    }

    /**
     * If the entity has no table under tableName, the current footer table is kept.
     */
    public void prepareData(ModuleAction action) {
        if (!StringLib.isEmpty(tableName)) {
            if (getEntity().getData(tableName) != null)
                setDepoInfoFooter( getEntity().getData(tableName));
        }
    }

    public void actionPerformed(ViewActionEvent vae) {

    }

    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        ve.getNewValue();

        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();

            if (tableName.equals(eTable.getTableName())) {

                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

                // The rate must be strictly positive. A non-positive rate is rejected with no
                // message posted here.
                if ("rate".equals(columnName)) {
                    return ConvertLib.toDouble( ve.getNewValue()) > 0;
                }
                // The amount must lie between 0 and the row's depoBal inclusive; e.g. with depoBal
                // 500, an entry of 600 clears earlier messages, shows the exceed-balance error and
                // is rejected.
                if ("depoAmt".equals(columnName)) {
                    if (!(ConvertLib.toDouble( ve.getNewValue()) >= 0 && ConvertLib.toDouble( ve.getNewValue()) <= getDepoInfoFooter().getDouble(rowIndex, "depoBal"))) {
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR,
                                CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        String id = component.getId();

        // Changes to the module's _AIId component are ignored here.
        if ((getMTName() + "_AIId").equals(id)) {
            return;
        }

        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();

            if (tableName.equals(eTable.getTableName())) {
                SqlTable depoInfo = getDepoInfoFooter();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

                if ("depoAmt".equals(columnName)) {

                    // Typing an amount ticks apply exactly when the amount is above zero, keeping
                    // the flag in step with the value.
                    depoInfo.setBoolean(rowIndex, "apply", depoInfo.getDouble(rowIndex, "depoAmt") > 0);

                } else if ("apply".equals(columnName)) {

                    // Ticking apply starts from the row's full balance, then in the listed modules
                    // caps it at the document amount. The document amount is converted first when
                    // its currency differs from the row's; e.g. amt 1000 at rate 7.8 against a row
                    // rate of 1 gives 7800, and depoBal 5000 then limits it to 5000.
                    if (depoInfo.getBoolean(rowIndex, "apply") ) {
                        double amt = depoInfo.getDouble(rowIndex, "depoBal");
                        if( MacUtil.isIn(getModule(), "arTran", "apTran" )) {

                            SqlTable main = getEntity().getMainData();

                            amt = main.getValueNum( 1, "amt");

                            long curId = main.getLong(1, "curId");
                            double rate = main.getValueNum( 1, "rate");

                            if (depoInfo.getLong(rowIndex, "curId") != curId) {
                                amt = MathLib.round(amt * rate / depoInfo.getDouble(rowIndex, "rate"), getAmtDecimal());
                            }

                            amt = Double.min(depoInfo.getDouble(rowIndex, "depoBal"), amt);
                        }else if(MacUtil.isIn(getModule(), "recReg", "payReg")) {

                            // Receipt and payment registers cap with the controller's settledAmt
                            // variable and the settled currency and rate instead of the document
                            // amount.
                            amt = ConvertLib.toDouble( controller.getVariable("settledAmt"));
                            SqlTable main = getEntity().getMainData();

                            long settledAmtCurId = main.getLong(1, "settledAmtCurId");
                            double settledAmtRate = main.getDouble(1, "settledAmtRate");

                            if (depoInfo.getLong(rowIndex, "curId") != settledAmtCurId) {
                                amt = MathLib.round(amt * settledAmtRate / depoInfo.getDouble(rowIndex, "rate"), getAmtDecimal());
                            }

                            amt = Double.min(depoInfo.getDouble(rowIndex, "depoBal"), amt);

                        }else if(MacUtil.isIn(getModule(), "siso", "pi")) {

                            SqlTable main = getEntity().getMainData();

                            amt = main.getValueNum( 1, "amt");

                            long curId = main.getLong(1, "curId");
                            double rate = main.getValueNum( 1, "rate");

                            if (depoInfo.getLong(rowIndex, "curId") != curId) {
                                // Here the divisor is the row's depositRate, whereas the other two
                                // branches divide by the row's rate.
                                amt = MathLib.round(amt * rate / depoInfo.getDouble(rowIndex, "depositRate"), getAmtDecimal());
                            }

                            amt = Double.min(depoInfo.getDouble(rowIndex, "depoBal"), amt);
                        }

                        // A negative result, for example from a negative document amount, is
                        // stored as 0.
                        amt = amt < 0 ? 0 : amt;

                        depoInfo.setValue(rowIndex, "depoAmt", amt);
                        // Both domestic amounts are taken from the stored depoAmt and rounded to
                        // amtDecimal: domDepoAmt uses depositRate and curDomDepoAmt uses rate;
                        // e.g. depoAmt 100 at depositRate 7.8 gives 780.
                        depoInfo.setValue( rowIndex, "domDepoAmt", MathLib.round((double) depoInfo.getValue( rowIndex, "depoAmt") * depoInfo.getDouble(rowIndex, "depositRate"), amtDecimal));
                        depoInfo.setValue(rowIndex, "curDomDepoAmt", MathLib.round((double) depoInfo.getValue( rowIndex, "depoAmt") * depoInfo.getDouble(rowIndex, "rate"), amtDecimal));


                    } else {
                        // Unticking apply zeroes the amount and both domestic amounts but keeps
                        // the balance and reference fields.
                        depoInfo.setValue(rowIndex, "depoAmt", 0);
                        depoInfo.setValue(rowIndex, "domDepoAmt", 0);
                        depoInfo.setValue(rowIndex, "curDomDepoAmt", 0);
                    }
                } else if ("sTranId".equals( columnName)) {

                    // Clearing the source transaction wipes every deposit field of the row, sorId
                    // included, so no amount stays tied to a missing source.
                    if (depoInfo.getLong(rowIndex, "sTranId") == 0) {
                        depoInfo.setValue( rowIndex, "sorId", 0);
                        depoInfo.setValue( rowIndex, "invDate", DateLib.getEmptyTime());
                        depoInfo.setValue( rowIndex, "sTranType", "");
                        depoInfo.setValue( rowIndex, "sTranTypeMess", "");
                        depoInfo.setValue( rowIndex, "refType", "");
                        depoInfo.setValue( rowIndex, "refTypeMess", "");
                        depoInfo.setValue( rowIndex, "curId", 0);
                        depoInfo.setValue( rowIndex, "rate", 0);
                        depoInfo.setValue( rowIndex, "depositRate", 0);
                        depoInfo.setValue( rowIndex, "depoReceived", 0);
                        depoInfo.setValue( rowIndex, "depoUsed", 0);
                        depoInfo.setValue( rowIndex, "depoBal", 0);
                        depoInfo.setValue( rowIndex, "depoAmt", 0);
                        depoInfo.setValue(rowIndex, "domDepoAmt", 0);
                        depoInfo.setValue(rowIndex, "curDomDepoAmt", 0);
                        depoInfo.setBoolean(rowIndex, "apply", false);
                    }
                } else if( "sorId".equals(columnName)) {
                    // Clearing sorId makes the same reset, including sTranId. curDomDepoAmt and
                    // apply are reset in both branches.
                    if (depoInfo.getLong(rowIndex, "sorId") == 0) {
                        depoInfo.setValue( rowIndex, "sTranId", 0);
                        depoInfo.setValue( rowIndex, "invDate", DateLib.getEmptyTime());
                        depoInfo.setValue( rowIndex, "sTranType", "");
                        depoInfo.setValue( rowIndex, "sTranTypeMess", "");
                        depoInfo.setValue( rowIndex, "refType", "");
                        depoInfo.setValue( rowIndex, "refTypeMess", "");
                        depoInfo.setValue( rowIndex, "curId", 0);
                        depoInfo.setValue( rowIndex, "rate", 0);
                        depoInfo.setValue( rowIndex, "depositRate", 0);
                        depoInfo.setValue( rowIndex, "depoReceived", 0);
                        depoInfo.setValue( rowIndex, "depoUsed", 0);
                        depoInfo.setValue( rowIndex, "depoBal", 0);
                        depoInfo.setValue( rowIndex, "depoAmt", 0);
                        depoInfo.setValue( rowIndex, "domDepoAmt", 0);
                        depoInfo.setValue( rowIndex, "curDomDepoAmt", 0);
                        depoInfo.setBoolean(rowIndex, "apply", false);
                    }
                }
            }
        }
    }

    @Override
    public boolean footerCellEditable( String tableName, int rowIndex, String columnName) {

        // Only these deposit tables get the rate rule; e.g. a row in the domestic currency of the
        // controller's business entity cannot have its rate edited, while a foreign-currency row
        // can.
        if( MacUtil.isIn( tableName, "recregdepo","payregdepo","subFTDepoUsed","sidepo","pidepo","artrandepo","aptrandepo","poscoredndepo") ) {

            long domCurId = MacUtil.getDomCurId(controller.getBeId());
            SqlTable depoInfo = getDepoInfoFooter();

            if (depoInfo != null && MacUtil.isIn( columnName, "rate")) {
                return depoInfo.getLong(rowIndex, "curId") != domCurId;
            }
        }
        // Every other table and column stays editable.
        return true;
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        return true;
    }

    /**
     * Returns the table that valueChange writes to, so changes made through it show up in the
     * footer.
     */
    public SqlTable getDepoInfoFooter() {
        return depoInfoFooter;
    }

    public void setDepoInfoFooter(SqlTable depoInfoFooter) {
        this.depoInfoFooter = depoInfoFooter;
    }
}
