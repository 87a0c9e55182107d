package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acMultiRec")
@ViewScoped
public class MultiRecBean extends MacAcCalcModuleBean {

    private SqlTable subFTDepoUsed = new SqlTable();
    private SqlTable subFTInvSetDepoRec = new SqlTable();
    private int currentRowIndex = 0;
    List<String> dbtFields = new ArrayList<>();
    private int selectedDebtorRow = 0;
    private long selectedDebtorId = 0L;
    private long selectedDebtorVirDeptId = 0L;
    private String selectedAIType = "";
    private long debtorId = 0L;
    private String debtorType = "all";
    private String sTranType = "";

    @Override
    public void valueChange(ValueChangeEvent vce) {

        super.valueChange(vce);

        // The deposit application helper sees every change after the base class handles it, before
        // the handling specific to this module.
        this.getDepositApplicationHelper().valueChange(vce);

        UIComponent component = vce.getComponent();
        String id = component.getId();
        if (id.equals("beSelect")) {
            this.updateLabel();
            WebUtil.update(new String[]{"subFTDepoUsed"});
        } else if ((this.getMTName() + "_tDate").equals(id)) {
            if (this.isDateInvalid()) {
                this.setVariable("oldDate", (Date) vce.getOldValue());
            } else {
                this.assign_date();
            }
        } else if (id.startsWith(this.getMTName() + "_AI") && !id.equals(this.getMTName() + "_AIId") && !id.equals(this.getMTName() + "_AIType")) {
            String fieldName = id.replace(this.getMTName() + "_", "");
            SqlTable multirecdbt = this.getDbt();
            if (multirecdbt.isFieldExist(fieldName)) {
                for(int i = 1; i <= multirecdbt.size(); ++i) {
                    if (multirecdbt.getLong(i, fieldName) == 0L) {
                        multirecdbt.setValue(i, fieldName, this.getMainData().getValue(1, fieldName));
                        AiCodeSettingUtil.clearAiCodeDependCol(multirecdbt, i, fieldName);
                    }
                }

                MacWebUtil.reloadEditTable("multirecdbt");
            }

            if (this.getDebtorDetails().isFieldExist(fieldName)) {
                for(int i = 1; i <= this.getDebtorDetails().size(); ++i) {
                    if (this.getDebtorDetails().getLong(i, fieldName) == 0L) {
                        this.getDebtorDetails().setValue(i, fieldName, this.getMainData().getValue(1, fieldName));
                        AiCodeSettingUtil.clearAiCodeDependCol(this.getDebtorDetails(), i, fieldName);
                    }
                }

                MacWebUtil.reloadEditTable("multirecdebtor");
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable)vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable myTable = eTable.getLookupResult();
            // The edited row is remembered for later actions that need the last row touched.
            this.currentRowIndex = rowIndex;
            if ("subFTInvSetDepoRec".equals(id)) {
                if ("AIType".equals(columnName)) {
                    // An AIType change clears the footer row with the extra flag and empties
                    // sTranType, since the transaction type depends on the AI type.
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        this.clearMainFooter(rowIndex, true);
                        this.subFTInvSetDepoRec.setString(rowIndex, "sTranType", "");
                    }
                } else if ("settleType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        this.clearMainFooter(rowIndex);
                        this.loadDefaultTranType(this.subFTInvSetDepoRec, rowIndex);
                        // Changing settle type reloads the default transaction type. A deposit
                        // that ends up with no transaction type gets the debtor's default
                        // currency, and invRate is set to match that currency's rate.
                        if (this.subFTInvSetDepoRec.getString(rowIndex, "settleType").equals("deposit") && this.subFTInvSetDepoRec.getString(rowIndex, "sTranType").isEmpty()) {
                            this.setAITypeDefaultCur(this.subFTInvSetDepoRec, rowIndex, this.getSelectedAIType(), this.getSelectedDebtorId());
                            this.subFTInvSetDepoRec.setValue(rowIndex, "invRate", this.subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                        }
                    }
                } else if ("sTranType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        this.clearMainFooter(rowIndex);
                        if (this.subFTInvSetDepoRec.getString(rowIndex, "settleType").equals("deposit") && this.subFTInvSetDepoRec.getString(rowIndex, "sTranType").isEmpty()) {
                            this.setAITypeDefaultCur(this.subFTInvSetDepoRec, rowIndex, this.getSelectedAIType(), this.getSelectedDebtorId());
                            this.subFTInvSetDepoRec.setValue(rowIndex, "invRate", this.subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                        }
                    }
                } else if ("settle".equals(columnName)) {
                    // Ticking settle fills the row through autoSettleTopDown and recomputes the
                    // early discount. Unticking zeroes every amount and discount column, so an
                    // unsettled row carries no value.
                    if (this.subFTInvSetDepoRec.getBoolean(rowIndex, "settle")) {
                        this.autoSettleTopDown(rowIndex);
                        this.reCalEarlyDiscountAmt(rowIndex);
                    } else {
                        this.subFTInvSetDepoRec.setDouble(rowIndex, "amt", (double)0.0F);
                        this.subFTInvSetDepoRec.setDouble(rowIndex, "domAmt", (double)0.0F);
                        this.subFTInvSetDepoRec.setDouble(rowIndex, "curDomAmt", (double)0.0F);
                        this.subFTInvSetDepoRec.setDouble(rowIndex, "eDiscAmt", (double)0.0F);
                        this.subFTInvSetDepoRec.setDouble(rowIndex, "domEDiscAmt", (double)0.0F);
                        this.subFTInvSetDepoRec.setDouble(rowIndex, "curDomEDiscAmt", (double)0.0F);
                    }
                } else if ("amt".equals(columnName)) {
                    // The settle tick is derived from the amount, so a zero or negative amount
                    // unsettles the row.
                    this.subFTInvSetDepoRec.setBoolean(rowIndex, "settle", this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") > (double)0.0F);
                    if ("invoice".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        // With domestic-amount editing off, domAmt is always recalculated. With it
                        // on, domAmt is recalculated only when the stored value has drifted past
                        // the tolerance from amt × invRate, so a small manual adjustment survives.
                        if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "invRate", "domAmt")) {
                            double domAmt = (double)0.0F;
                            // Invoices convert at their own invRate. Example: amt 100 at invRate
                            // 7.75 with 2 decimals gives domAmt 775.00.
                            domAmt = MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal());
                            this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", domAmt);
                        }

                        this.reCalEarlyDiscountAmt(rowIndex);
                    } else if (this.subFTInvSetDepoRec.getLong(rowIndex, "sTranId") != 0L) {
                        if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "invRate", "domAmt")) {
                            this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal()));
                        }
                    } else if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "rate", "domAmt")) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }

                    // curDomAmt is always the value at today's rate, amt × rate, kept apart from
                    // domAmt at the document rate. It is recalculated whenever it is outside
                    // tolerance, whatever the edit-domestic setting.
                    if (FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "rate", "curDomAmt")) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }
                } else if ("domAmt".equals(columnName)) {
                    // Settle follows whether the entered domestic amount is positive. The foreign
                    // amount is then derived from it by dividing by the same rate the amt branch
                    // multiplies by.
                    this.subFTInvSetDepoRec.setBoolean(rowIndex, "settle", this.subFTInvSetDepoRec.getDouble(rowIndex, "domAmt") > (double)0.0F);
                    if ("invoice".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "invRate", "domAmt")) {
                            this.subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "domAmt") / this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal()));
                        }

                        this.reCalEarlyDiscountAmt(rowIndex);
                    } else if (this.subFTInvSetDepoRec.getLong(rowIndex, "sTranId") != 0L) {
                        if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "invRate", "domAmt")) {
                            this.subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "domAmt") / this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal()));
                        }
                    } else if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "rate", "domAmt")) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "domAmt") / this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }

                    if (FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "rate", "curDomAmt")) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }
                } else if ("curDomAmt".equals(columnName)) {
                    // Editing the current-rate amount first derives amt from it, then re-derives
                    // domAmt from that amt with the same rules as an amt edit.
                    this.subFTInvSetDepoRec.setBoolean(rowIndex, "settle", this.subFTInvSetDepoRec.getDouble(rowIndex, "domAmt") > (double)0.0F);
                    if (FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "rate", "curDomAmt")) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "curDomAmt") / this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }

                    if ("invoice".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "invRate", "domAmt")) {
                            double domAmt = (double)0.0F;
                            domAmt = MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal());
                            this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", domAmt);
                        }

                        this.reCalEarlyDiscountAmt(rowIndex);
                    } else if (this.subFTInvSetDepoRec.getLong(rowIndex, "sTranId") != 0L) {
                        if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "invRate", "domAmt")) {
                            this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal()));
                        }
                    } else if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "rate", "domAmt")) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }
                } else if ("curId".equals(columnName)) {
                    long curId = ConvertLib.toLong(vce.getNewValue());
                    this.subFTInvSetDepoRec.setDouble(rowIndex, "rate", this.getRate(curId));
                    // For deposits the document rate invRate is always kept equal to the current
                    // rate.
                    if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "invRate", this.subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                    }

                    // Only deposits with no source transaction take domAmt at the new currency's
                    // rate and get a lot. The lot is generated only if the row has none yet, keyed
                    // on sTranId, AIType and settleAIId.
                    if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType")) && this.subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0L) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                        if (this.subFTInvSetDepoRec.getValueStr(rowIndex, "lot").isEmpty()) {
                            String[] chkFields = new String[]{"sTranId", "AIType", "settleAIId"};
                            this.subFTInvSetDepoRec.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, this.subFTInvSetDepoRec, null, "lot", chkFields));
                        }
                    }

                    this.subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    // Clearing the currency also clears the lot, so a later currency choice
                    // generates a fresh one.
                    if (curId == 0L) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "lot", "");
                    }
                } else if ("rate".equals(columnName)) {
                    if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "invRate", this.subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                    }

                    if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType")) && this.subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0L) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }

                    this.subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    // A rate change re-values the early discount at the current rate. Example:
                    // eDiscAmt 2 at rate 7.8 gives curDomEDiscAmt 15.60.
                    this.subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                } else if ("eDiscAmt".equals(columnName)) {
                    // The discount in domestic currency uses invRate and the current-rate figure
                    // uses rate, matching the amt pair.
                    this.subFTInvSetDepoRec.setValue(rowIndex, "domEDiscAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal()));
                    this.subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                } else if ("sTranId".equals(columnName)) {
                    // Clearing the source transaction clears the row. A selected deposit source is
                    // only copied in for oldso documents, and invoices only for the listed types.
                    if (this.subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0L) {
                        this.clearMainFooter(rowIndex);
                    } else if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        if ("oldso".equals(this.subFTInvSetDepoRec.getString(rowIndex, "sTranType"))) {
                            this.assign_footer_deposit(myTable, rowIndex, this.selectedAIType, this.selectedDebtorId, this.selectedDebtorVirDeptId);
                        }
                    } else if (MacUtil.isIn(this.subFTInvSetDepoRec.getString(rowIndex, "sTranType"), new String[]{"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {
                        this.assign_footer_invoice(myTable, rowIndex, this.selectedAIType, this.selectedDebtorId, this.selectedDebtorVirDeptId);
                    }
                } else if ("AIId".equals(columnName)) {
                    this.subFTInvSetDepoRec.getLong(rowIndex, "settleAIId");

                    // An AIId change clears the row first, then stores the new id. The settling
                    // debtor is always set to the currently selected debtor.
                    if (this.subFTInvSetDepoRec.getLong(rowIndex, "AIId") != ConvertLib.toLong(vce.getOldValue())) {
                        this.clearMainFooter(rowIndex, true);
                    }

                    this.subFTInvSetDepoRec.setLong(rowIndex, "AIId", ConvertLib.toLong(vce.getNewValue()));
                    this.subFTInvSetDepoRec.setLong(rowIndex, "settleAIId", this.selectedDebtorId);
                    // The localized description is preferred and the plain description is the
                    // fallback.
                    if (!StringLib.isEmpty(myTable.getString(1, "desc__lang"))) {
                        this.subFTInvSetDepoRec.setString(rowIndex, "AIName", myTable.getString(1, "desc__lang"));
                    } else {
                        this.subFTInvSetDepoRec.setString(rowIndex, "AIName", myTable.getString(1, "desc"));
                    }

                    this.subFTInvSetDepoRec.setString(rowIndex, "settleAIName", this.getDebtorName(this.selectedAIType, this.selectedDebtorId));
                }

                // A settlement row naming a debtor that is not yet in the debtor table adds it
                // there.
                if (rowIndex > 0 && this.subFTInvSetDepoRec.getLong(rowIndex, "AIId") > 0L && !this.isAIExists(this.subFTInvSetDepoRec.getString(rowIndex, "AIType"), this.subFTInvSetDepoRec.getLong(rowIndex, "settleAIId"), this.subFTInvSetDepoRec.getLong(rowIndex, "settleVirDeptId"))) {
                    this.addDebtorDetails(this.subFTInvSetDepoRec.getString(rowIndex, "AIType"), this.subFTInvSetDepoRec.getLong(rowIndex, "settleAIId"), this.subFTInvSetDepoRec.getString(rowIndex, "settleAIName"), this.subFTInvSetDepoRec.getLong(rowIndex, "settleVirDeptId"));
                }

                // Editing the last row asks the table to add a new row after it, so a blank entry
                // row always follows.
                if (rowIndex == this.getTableModel("subFTInvSetDepoRec").getRowCount()) {
                    eTable.setTriggerAddRow(true);
                }

                // Every footer edit re-totals the selected debtor's figures and recounts the
                // records.
                this.updateDebtorDetails(this.selectedAIType, this.selectedDebtorId, this.selectedDebtorVirDeptId, false, true);
                this.calRecordCount();
            } else if ("subFTDepoUsed".equals(id)) {
                if ("depoAmt".equals(columnName)) {
                    // Deposit use converts at depositRate for domDepoAmt and at rate for
                    // curDomDepoAmt. Each is recalculated under the same edit-domestic and
                    // tolerance rule as the settlement footer.
                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "depositRate", "domDepoAmt")) {
                        this.subFTDepoUsed.setValue(rowIndex, "domDepoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "depoAmt") * this.subFTDepoUsed.getDouble(rowIndex, "depositRate"), this.getAmtDecimal()));
                    }

                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "rate", "curDomDepoAmt")) {
                        this.subFTDepoUsed.setValue(rowIndex, "curDomDepoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "depoAmt") * this.subFTDepoUsed.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }
                } else if ("domDepoAmt".equals(columnName)) {
                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "depositRate", "domDepoAmt")) {
                        this.subFTDepoUsed.setValue(rowIndex, "depoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "domDepoAmt") / this.subFTDepoUsed.getDouble(rowIndex, "depositRate"), this.getAmtDecimal()));
                    }

                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "rate", "curDomDepoAmt")) {
                        this.subFTDepoUsed.setValue(rowIndex, "curDomDepoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "depoAmt") * this.subFTDepoUsed.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }
                } else if ("curDomDepoAmt".equals(columnName)) {
                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "rate", "curDomDepoAmt")) {
                        this.subFTDepoUsed.setValue(rowIndex, "depoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "curDomDepoAmt") / this.subFTDepoUsed.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }

                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "depositRate", "domDepoAmt")) {
                        this.subFTDepoUsed.setValue(rowIndex, "domDepoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "depoAmt") * this.subFTDepoUsed.getDouble(rowIndex, "depositRate"), this.getAmtDecimal()));
                    }
                } else if ("sTranId".equals(columnName)) {
                    if (this.subFTDepoUsed.getLong(rowIndex, "sTranId") == 0L) {
                        this.clearDepoFooter(rowIndex);
                    } else {
                        this.assign_depoUsedFooter(myTable, rowIndex, this.selectedAIType, this.selectedDebtorId, this.selectedDebtorVirDeptId);
                    }
                } else if ("AIId".equals(columnName)) {
                    if (this.subFTDepoUsed.getLong(rowIndex, "AIId") != ConvertLib.toLong(vce.getOldValue())) {
                        this.clearDepoFooter(rowIndex);
                    }

                    this.subFTDepoUsed.setLong(rowIndex, "AIId", ConvertLib.toLong(vce.getNewValue()));
                    if (!StringLib.isEmpty(myTable.getString(1, "desc__lang"))) {
                        this.subFTDepoUsed.setString(rowIndex, "AIName", myTable.getString(1, "desc__lang"));
                    } else {
                        this.subFTDepoUsed.setString(rowIndex, "AIName", myTable.getString(1, "desc"));
                    }

                    this.subFTDepoUsed.setLong(rowIndex, "applyAIId", this.selectedDebtorId);
                    this.subFTDepoUsed.setString(rowIndex, "applyAIName", this.getDebtorName(this.selectedAIType, this.selectedDebtorId));
                } else if ("rate".equals(columnName) && (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
                    this.subFTDepoUsed.setValue(rowIndex, "curDomDepoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "depoAmt") * this.subFTDepoUsed.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                }

                if (rowIndex == this.getTableModel("subFTDepoUsed").getRowCount()) {
                    eTable.setTriggerAddRow(true);
                }

                // Deposit-use edits re-total debtors with empty keys and the first boolean set,
                // unlike settlement edits, which re-total only the selected debtor.
                this.updateDebtorDetails("", 0L, 0L, true, true);
            } else if ("multirecdebtor".equals(id)) {
                SqlTable multirecdebtor = this.getDebtorDetails();
                long curAIId = multirecdebtor.getLong(rowIndex, "AIId");
                String curAITypeName = multirecdebtor.getString(rowIndex, "AIType");
                long curVirDeptId = multirecdebtor.getLong(rowIndex, "virDeptId");
                if ("showDetails".equals(columnName)) {
                    // Only one debtor row may have showDetails ticked. The first other ticked row
                    // is cleared and the loop stops, which assumes at most one was ticked before.
                    for(int i = 1; i <= multirecdebtor.size(); ++i) {
                        if (i != rowIndex && multirecdebtor.getBoolean(i, "showDetails")) {
                            multirecdebtor.setBoolean(i, "showDetails", false);
                            eTable.fireTableRowUpdate(this.getTableModel("multirecdebtor").getRowId(i));
                            break;
                        }
                    }

                    // The UI footers are written back to the stored tables before the selection
                    // changes. Otherwise edits made for the previously shown debtor would be lost
                    // on refresh.
                    this.updateCurrentUIFooterToDBTable();
                    if (ConvertLib.toBoolean(vce.getNewValue())) {
                        this.setSelectedDebtorRow(rowIndex);
                        this.refreshUIFooterData(curAITypeName, curAIId, curVirDeptId);
                    } else {
                        this.setSelectedDebtorRow(0);
                        this.refreshUIFooterData("", 0L, 0L);
                    }
                } else if ("retAmt".equals(columnName)) {
                    multirecdebtor.setDouble(rowIndex, "diffAmt", this.calDebtorDebitAmt(curAITypeName, curAIId, curVirDeptId));
                    eTable.fireTableRowUpdate(((EditTableModel)eTable.getModel()).getRowId(rowIndex));
                } else if ("AIId".equals(columnName)) {
                    // The footer-to-debtor link is rekeyed from the old id to the new one before
                    // anything is deleted. changeShowDetails then keeps the expanded-row selection
                    // consistent with the edited row.
                    this.changeIndividualInfo(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId, curAITypeName, ConvertLib.toLong(vce.getNewValue()), curVirDeptId);
                    this.changeShowDetails(this.selectedDebtorRow, rowIndex);
                    // A non-zero old debtor means its stored deposits, settlement rows and dbt
                    // rows must go before the new debtor's data is loaded. The dbtIndex reset to 0
                    // unlinks the row from the deleted dbt rows.
                    if (ConvertLib.toLong(vce.getOldValue()) != 0L) {
                        this.deleteDBDepo(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId);
                        this.deleteDBMainFooter(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId);
                        this.refreshUIFooterData("", 0L, 0L);
                        this.clearDebtorDetailsOtherFields(rowIndex);
                        this.deleteDBDbt(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId);
                        this.getDebtorDetails().setValue(rowIndex, "dbtIndex", 0);
                    }

                    if (ConvertLib.toLong(vce.getNewValue()) == 0L) {
                        multirecdebtor.setString(rowIndex, "AIName", "");
                    }

                    this.sTranType = "";
                    this.debtorType = curAITypeName;
                    boolean loadGroupCo = multirecdebtor.getBoolean(rowIndex, "loadGroupCo");
                    SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(myTable, new String[]{"id"});
                    // The flag is false while outstanding documents are loaded one debtor at a
                    // time, and set back to true at the end of this branch. Code that reads it
                    // during the loop sees false.
                    this.setVariable("needShowDuplicated", false);
                    if (aiDistinctTable != null && aiDistinctTable.size() > 0) {
                        if (this.subFTInvSetDepoRec != null) {
                            // Each distinct id picked in the lookup is handled in turn. The first
                            // reuses the edited row, and every later id gets a new row added
                            // through the table event. If that add is vetoed, the id is skipped
                            // and its outstanding documents are not loaded.
                            for(int i = 1; i <= aiDistinctTable.size(); ++i) {
                                this.debtorId = aiDistinctTable.getLong(i, "id");
                                SqlTable outStandDeposit = this.load_OSInvoiceAndDeposit(loadGroupCo);
                                this.checkDuplicated(this.getMainFooter(), this.subFTInvSetDepoRec, outStandDeposit, null, rowIndex);
                                // When the row has no virtual department yet, it takes the one on
                                // the first outstanding document. That value is then used for the
                                // duplicate check and stored on the row.
                                if (outStandDeposit != null && outStandDeposit.size() > 0 && curVirDeptId == 0L && outStandDeposit.isFieldExist("virDeptId")) {
                                    curVirDeptId = outStandDeposit.getLong(1, "virDeptId");
                                }

                                boolean isDebtorExists = false;
                                // Only the first id is checked row by row, because the edited row
                                // is excluded from the match. Later ids go through isAIExists,
                                // since their rows do not exist yet.
                                if (i == 1) {
                                    for(int debtorTableCounter = 1; debtorTableCounter <= multirecdebtor.size(); ++debtorTableCounter) {
                                        if (debtorTableCounter != rowIndex && multirecdebtor.getLong(debtorTableCounter, "AIId") == this.debtorId && multirecdebtor.getString(debtorTableCounter, "AIType").equals(this.debtorType) && multirecdebtor.getLong(debtorTableCounter, "virDeptId") == curVirDeptId) {
                                            // If the duplicate is found while this row already
                                            // carries a virtual department, the row's debtor is
                                            // reset to 0 rather than left as a second copy of the
                                            // same debtor, type and department.
                                            if (multirecdebtor.getLong(rowIndex, "virDeptId") != 0L) {
                                                multirecdebtor.setValue(rowIndex, "AIId", 0L);
                                            }

                                            isDebtorExists = true;
                                            break;
                                        }
                                    }
                                } else if (this.isAIExists(this.debtorType, this.debtorId, curVirDeptId)) {
                                    isDebtorExists = true;
                                }

                                if (!isDebtorExists) {
                                    if (i != 1) {
                                        boolean flag = this.getTableModel("multirecdebtor").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                        if (!flag) {
                                            continue;
                                        }

                                        rowIndex = eTable.getNewIndex();
                                    }

                                    multirecdebtor.setValue(rowIndex, "AIId", this.debtorId);
                                    multirecdebtor.setValue(rowIndex, "AIName", this.getDebtorName(this.debtorType, this.debtorId));
                                    multirecdebtor.setValue(rowIndex, "AIType", this.debtorType);
                                    multirecdebtor.setValue(rowIndex, "virDeptId", curVirDeptId);
                                    multirecdebtor.setValue(rowIndex, "loadGroupCo", loadGroupCo);
                                    // The department is written to row 1 of the deposit-use footer
                                    // and kept as the selected department.
                                    this.subFTDepoUsed.setValue(1, "applyVirDeptId", curVirDeptId);
                                    this.setSelectedDebtorVirDeptId(curVirDeptId);
                                    // Each outstanding document is copied to its own one-row table
                                    // and routed by settleType. Types other than invoice or
                                    // deposit are ignored.
                                    if (outStandDeposit != null && outStandDeposit.size() > 0) {
                                        for(int j = 1; j <= outStandDeposit.size(); ++j) {
                                            String settleType = outStandDeposit.getString(j, "settleType");
                                            SqlTable copiedRow = SqlTableLib.copyRow(j, outStandDeposit);
                                            if ("invoice".equals(settleType)) {
                                                this.assign_footer_invoice(copiedRow, this.debtorType, this.debtorId, curVirDeptId);
                                            } else if ("deposit".equals(settleType)) {
                                                this.assign_footer_deposit(copiedRow, this.debtorType, this.debtorId, curVirDeptId);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                    }

                    // Only when the debtor just loaded is the one shown in the footers does each
                    // footer get a trailing blank row. That happens only if it has no blank AIId
                    // row already.
                    if (this.getSelectedDebtorId() == this.debtorId) {
                        if (this.getLastBlankRowIndex(this.subFTInvSetDepoRec, "AIId") <= 0) {
                            EditTable depoRecETable = (EditTable)WebUtil.findComponent("subFTInvSetDepoRec");
                            this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(depoRecETable, TableAction.ActionType.addRow);
                            MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                        }

                        if (this.getLastBlankRowIndex(this.subFTDepoUsed, "AIId") <= 0) {
                            EditTable depoUsedETable = (EditTable)WebUtil.findComponent("subFTDepoUsed");
                            this.getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);
                            MacWebUtil.reloadEditTable("subFTDepoUsed");
                        }
                    }

                    this.setVariable("needShowDuplicated", true);
                } else if ("AIType".equals(columnName)) {
                    // An AIType change invalidates the whole row. Stored data for the old type is
                    // deleted, and the row's debtor, department, recId and group-company flag are
                    // cleared. The user then picks the debtor again.
                    this.changeIndividualInfo(ConvertLib.toString(vce.getOldValue()), curAIId, curVirDeptId, ConvertLib.toString(vce.getNewValue()), curAIId, curVirDeptId);
                    this.changeShowDetails(this.selectedDebtorRow, rowIndex);
                    String oldAIType = ConvertLib.toString(vce.getOldValue());
                    long aiId = this.getDebtorDetails().getLong(rowIndex, "AIId");
                    long virDeptId = this.getDebtorDetails().getLong(rowIndex, "virDeptId");
                    // Deletion uses the old type with the current id and department, because the
                    // row still holds those until the resets below.
                    this.deleteDBDepo(oldAIType, aiId, virDeptId);
                    this.deleteDBMainFooter(oldAIType, aiId, virDeptId);
                    this.refreshUIFooterData("", 0L, 0L);
                    this.clearDebtorDetailsOtherFields(rowIndex);
                    this.deleteDBDbt(oldAIType, aiId, virDeptId);
                    this.getDebtorDetails().setValue(rowIndex, "dbtIndex", 0);
                    this.getDebtorDetails().setValue(rowIndex, "AIId", 0);
                    this.getDebtorDetails().setValue(rowIndex, "AIName", "");
                    this.getDebtorDetails().setValue(rowIndex, "virDeptId", 0L);
                    this.getDebtorDetails().setValue(rowIndex, "recId", 0);
                    this.getDebtorDetails().setValue(rowIndex, "loadGroupCo", false);
                } else if ("loadGroupCo".equals(columnName)) {
                    // Switching group-company loading off removes footer rows of the same AI type
                    // whose AIId differs from this row's debtor. These are the rows that
                    // group-company loading brought in.
                    if (!ConvertLib.toBoolean(vce.getNewValue())) {
                        SqlTable settleFooter;
                        SqlTable depoInfoFooter;
                        // The debtor shown in the UI footers has its rows pruned in the live
                        // footer tables, which are reloaded. Any other debtor is pruned in the
                        // stored main footer and deposit tables instead.
                        if (this.selectedDebtorRow == rowIndex) {
                            settleFooter = this.subFTInvSetDepoRec;
                            depoInfoFooter = this.subFTDepoUsed;
                            MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                            MacWebUtil.reloadEditTable("subFTDepoUsed");
                        } else {
                            settleFooter = this.getMainFooter();
                            depoInfoFooter = this.getDepo();
                        }

                        if (settleFooter != null && settleFooter.size() > 0) {
                            ITableDelete settleFooterDelete = new TableDeleteAdapter(settleFooter) {
                                public boolean condition() {
                                    return settleFooter.getLong(this.srcRow, "AIId") != curAIId && settleFooter.getString(this.srcRow, "AIType").equals(curAITypeName);
                                }
                            };
                            settleFooterDelete.action();
                        }

                        if (depoInfoFooter != null && depoInfoFooter.size() > 0) {
                            ITableDelete depoInfoDelete = new TableDeleteAdapter(depoInfoFooter) {
                                public boolean condition() {
                                    return depoInfoFooter.getLong(this.srcRow, "AIId") != curAIId && depoInfoFooter.getString(this.srcRow, "AIType").equals(curAITypeName);
                                }
                            };
                            depoInfoDelete.action();
                        }
                    }
                } else if ("virDeptId".equals(columnName)) {
                    this.changeIndividualInfo(curAITypeName, curAIId, ConvertLib.toLong(vce.getOldValue()), curAITypeName, curAIId, ConvertLib.toLong(vce.getNewValue()));
                    this.changeShowDetails(this.selectedDebtorRow, rowIndex);
                    this.setSelectedDebtorVirDeptId(ConvertLib.toLong(vce.getNewValue()));
                    // The footers are cleared only when virtual departments are enabled and the
                    // matching setting ties source documents or deposits to the department. A
                    // department change then leaves the listed rows stale.
                    if (VirDeptUtil.enableVirDept(this.getBeId()) && FinanceUtil.useVirDeptSourceId(this.getBeId())) {
                        this.clearCurSettlementFooter();
                    }

                    if (VirDeptUtil.enableVirDept(this.getBeId()) && FinanceUtil.useVirDeptDepo(this.getBeId())) {
                        this.clearCurDepoUseFooter();
                    }
                } else if ("curId".equals(columnName)) {
                    SqlTable dcurList = eTable.getLookupResult();
                    if (dcurList != null && dcurList.size() > 0) {
                        long curId = (Long)vce.getNewValue();
                        multirecdebtor.setDouble(rowIndex, "rate", this.getRate(curId));
                        if (multirecdebtor.getInteger(rowIndex, "c_d") == 1) {
                            multirecdebtor.setValue(rowIndex, "crAmt", MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                        } else if (multirecdebtor.getInteger(rowIndex, "c_d") == -1) {
                            multirecdebtor.setValue(rowIndex, "drAmt", MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                        }
                    }
                } else if ("rate".equals(columnName)) {
                    if (multirecdebtor.getInteger(rowIndex, "c_d") == 1) {
                        multirecdebtor.setValue(rowIndex, "crAmt", MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    } else if (multirecdebtor.getInteger(rowIndex, "c_d") == -1) {
                        multirecdebtor.setValue(rowIndex, "drAmt", MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }
                } else if ("amt".equals(columnName)) {
                    // c_d of 1 writes the domestic amount to crAmt and zeroes drAmt. Any other
                    // value writes it to drAmt and zeroes crAmt, so only one side is ever non-zero
                    // after an amt edit. Example: amt 100, rate 7.8, 2 decimals gives 780.00.
                    String crDrField = "crAmt";
                    if (multirecdebtor.getInteger(rowIndex, "c_d") == 1) {
                        multirecdebtor.setValue(rowIndex, "drAmt", 0);
                    } else {
                        crDrField = "drAmt";
                        multirecdebtor.setValue(rowIndex, "crAmt", 0);
                    }

                    multirecdebtor.setValue(rowIndex, crDrField, MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                } else if (eTable.getCellColumnName().equals("drAmt")) {
                    multirecdebtor.setValue(rowIndex, "crAmt", 0);
                    multirecdebtor.setValue(rowIndex, "c_d", -1);
                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), multirecdebtor, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt")) {
                        multirecdebtor.setValue(rowIndex, "amt", MathLib.round(multirecdebtor.getDouble(rowIndex, "drAmt") / multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                        MacWebUtil.runUdfUpdate(eTable, "amt", this.getModuleController());
                    }
                } else if (eTable.getCellColumnName().equals("crAmt")) {
                    multirecdebtor.setValue(rowIndex, "drAmt", 0);
                    multirecdebtor.setValue(rowIndex, "c_d", 1);
                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), multirecdebtor, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt")) {
                        multirecdebtor.setValue(rowIndex, "amt", MathLib.round(multirecdebtor.getDouble(rowIndex, "crAmt") / multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                        MacWebUtil.runUdfUpdate(eTable, "amt", this.getModuleController());
                    }
                } else if ("bkopNoId".equals(columnName)) {
                    SqlTable bankInfo = ErpQueryUtil.searchData("cusbank", (Long)vce.getNewValue());
                    if (bankInfo != null && bankInfo.size() > 0) {
                        multirecdebtor.setValue(rowIndex, "bkopAc", bankInfo.getValue(1, "bkopAc"));
                    }
                } else if ("slmId".equals(columnName)) {
                    SqlTable slmInfo = eTable.getLookupResult();
                    if (slmInfo != null && slmInfo.size() > 0) {
                        multirecdebtor.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                    } else {
                        multirecdebtor.setValue(rowIndex, "slmDesc", "");
                    }
                } else if ("accId".equals(columnName)) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        MacBeanUtil.getAccountList(this.getTableModel("multirecdebtor"), multirecdebtor, "multirecdebtor", accInfo, eTable, rowIndex, "accId", "accDesc", this.getBeId(), this.getMainData().getValueStr(1, "tDate"));
                        // Once an account is set on a row with currency and rate but no amount,
                        // the amounts are zeroed and autoSettleBottomUp is left to fill the row
                        // in.
                        if (multirecdebtor.getDouble(rowIndex, "amt") == (double)0.0F && multirecdebtor.getLong(rowIndex, "curId") > 0L && multirecdebtor.getDouble(rowIndex, "rate") > (double)0.0F) {
                            multirecdebtor.setValue(rowIndex, "amt", 0);
                            multirecdebtor.setValue(rowIndex, "drAmt", 0);
                            multirecdebtor.setValue(rowIndex, "crAmt", 0);
                            this.autoSettleBottomUp(rowIndex);
                        }
                    } else {
                        multirecdebtor.setValue(rowIndex, "aDesc", "");
                        multirecdebtor.setValue(rowIndex, "slmId", 0L);
                        multirecdebtor.setValue(rowIndex, "slmDesc", "");
                        multirecdebtor.setValue(rowIndex, "isFixedCur", false);
                    }
                } else if ("accDesc".equals(columnName)) {
                    multirecdebtor.setValue(rowIndex, "accDesc", vce.getNewValue());
                    // A ".." entry copies the previous row's account description; on row 1 the
                    // text ".." itself stays. A "//" entry copies row 1's description. The account
                    // id is then resolved from whatever text is left.
                    if (vce.getNewValue().equals("..")) {
                        if (rowIndex > 1) {
                            multirecdebtor.setValue(rowIndex, "accDesc", multirecdebtor.getValue(rowIndex - 1, "accDesc"));
                        }
                    } else if (vce.getNewValue().equals("//")) {
                        multirecdebtor.setValue(rowIndex, "accDesc", multirecdebtor.getValue(1, "accDesc"));
                    }

                    MacBeanUtil.loadAccIdFromBjm(multirecdebtor, "multirecdebtor", rowIndex, "accId", "accDesc", this.getCoaSetId(), null, this.getBeId());
                } else if ("calculate".equals(columnName) && ConvertLib.toBoolean(vce.getNewValue()) && multirecdebtor.getLong(rowIndex, "curId") > 0L && multirecdebtor.getDouble(rowIndex, "rate") > (double)0.0F) {
                    multirecdebtor.setValue(rowIndex, "amt", 0);
                    multirecdebtor.setValue(rowIndex, "drAmt", 0);
                    multirecdebtor.setValue(rowIndex, "crAmt", 0);
                    this.autoSettleBottomUp(rowIndex);
                }

                // Any edit to a field mirrored in dbt, or to the debtor key fields, pushes this
                // row into dbt. updateDbt therefore has to run after the branch has finished
                // changing the row.
                if (columnName != null && (this.dbtFields.contains(columnName) || isIn(columnName, new String[]{"AIId", "AIType", "virDeptId"}))) {
                    this.updateDbt(rowIndex);
                }

                eTable.fireTableRowUpdate(((EditTableModel)eTable.getModel()).getRowId(rowIndex));
            }
        }

    }

}
