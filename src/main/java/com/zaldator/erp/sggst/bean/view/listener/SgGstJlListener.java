/*
 * Adds VAT handling to the journal footer table "t". On controller start it attaches a lookup
 * listener to the footer table model and looks up the VAT-setting and tax-code beans. After a
 * create, after a refresh, or after a read with a true status, it publishes the "vatEnabled" and
 * "requireTaxCode" controller variables. lookupParameter records whether the latest lookup on "t"
 * was of type "nGroupAcc". The nested listener uses that to fill a row's tax code and rate from
 * its account. Cell edits in "t" rerun the VAT formula, and a tax-code edit first sets the row's
 * "vatPer".
 */
package com.zaldator.erp.sggst.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.vat.bean.util.MacVatUtil;
import com.zaldator.erp.vat.share.interfaces.local.TaxCodeLocal;
import com.zaldator.erp.vat.share.interfaces.local.VatTaxSettingLocal;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;

public class SgGstJlListener extends SgGstFooterListener {

    /**
     * Both beans are looked up in controllerInitialized. When a lookup throws, the error is only
     * logged and the field stays null.
     */
    private VatTaxSettingLocal vatTaxEJB = null;
    private TaxCodeLocal taxCodeEJB = null;
    /**
     * Set by lookupParameter and read by the table listener. It is "nGroupAcc" only when the most
     * recent lookup came from component "t" with that type, and "" otherwise.
     */
    private String lastLookupType = "";


    @Override
    public void controllerInitialized(ViewController rootController) {
        super.controllerInitialized(rootController);

        final EditTableModel tableModel = this.getTableModel(this.getFTName());

        if (tableModel != null) {
            tableModel.addListener(new SgGstTaxCodeTableListener());
        }

        try {
            vatTaxEJB = JNDILocator.getInstance()
                    .lookupEJB("ce01_vat/VatVenEJB", VatTaxSettingLocal.class);
            taxCodeEJB = JNDILocator.getInstance()
                    .lookupEJB("ce01_vat/TaxCodeEJB", TaxCodeLocal.class);
        } catch (Exception ex) {
            CawLog.error(ex);
        }
    }

    @Override
    public void afterCreated(ModuleAction action) {
        // Only the two controller flags are refreshed, and the inherited afterCreated is not
        // called here.
        prepareData();
    }

    @Override
    public void afterRead(final ModuleAction action) {
        // The status defaults to false, so the flags are refreshed only after a read that reports
        // a true status.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData();
        }
    }


    @Override
    public void afterRefresh(ModuleAction action) {
        prepareData();
    }

    public void lookupParameter(final LookupDecorateEvent event) {
        final StParameter param = (StParameter) event.getSource();

        param.getAppendConds();

        // Reset first, so a lookup on any other component leaves it "".
        lastLookupType = "";

        if (event.getComponentId().equals("t")) {
            if (event.getLookupAction().getLookupType().equals("nGroupAcc")) {
                lastLookupType = "nGroupAcc";
            } else {
                lastLookupType = "";
            }
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {

        UIComponent component = vce.getComponent();
        String compId = component.getId();

        if (VatUtil.isVatEnabled(getBeId())) {
            if (component instanceof EditTable) {
                final EditTable eTable = (EditTable) vce.getComponent();
                final String tableName = eTable.getTableName();
                String columnName = eTable.getCellColumnName();
                final EditTableModel tableModel = this.getTableModel(tableName);
                final int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

                // The business entity's amount decimals apply to "amt", "preTaxAmt" and "taxAmt".
                // "vatPer" is fixed at 2 decimals by getDecimalMapping.
                final int amtDecimal = MacUtil.getAmtDecimal(getBeId());

                if (compId.equals("t")) {
                    final SqlTable mainFooter = this.getEntity().getData("t");
                    // The line's rate follows its tax code on the voucher's date; the rate's and the
                    // amount's formulas give its pre-tax amount and tax, as on the documents' lines.
                    if (columnName.equals("taxCodeId")) {
                        mainFooter.setValue(rowIndex, "vatPer", taxCodeEJB.getTaxRate(ConvertLib.toLong(vce.getNewValue()),
                                (Date) getMainData().getObject(1, "tDate")));
                        // Renaming the changed column makes triggerVatFormula treat a tax-code
                        // edit as a rate edit. Edits to other columns of "t" are passed on under
                        // their own names.
                        columnName = "vatPer";
                    }
                    MacVatUtil.triggerVatFormula(getBeId(), tableName, mainFooter, rowIndex, columnName, true,
                            getDecimalMapping(amtDecimal));
                }
            }
        }
    }

    /**
     * Both flags are recomputed from the business entity each time and set as controller
     * variables.
     */
    private void prepareData() {
        this.controller.setVariable("vatEnabled",
                VatUtil.isVatEnabled(getBeId()));
        this.controller.setVariable("requireTaxCode",
                VatUtil.isRequireTaxCode(getBeId()));
    }

    /**
     * Sums "preTaxAmt" and "taxAmt" over all footer rows and rounds them to the amount decimals.
     * The domestic amounts multiply the unrounded totals by the header "rate". For example, footer
     * pre-tax amounts 100 and 50, taxes 7 and 3.5, and a rate of 1.2 give 150, 10.5, 180 and 12.6.
     */
    private void updateVatCalFields() {
        double ttlPreTaxAmt = 0;
        double ttlTaxAmt = 0;
        final SqlTable mainFooter = this.getMainFooter();

        if (mainFooter != null && mainFooter.size() > 0) {
            for (int i = 1; i <= mainFooter.size(); i++) {
                ttlPreTaxAmt += mainFooter.getDouble(i, "preTaxAmt");
                ttlTaxAmt += mainFooter.getDouble(i, "taxAmt");
            }
        }

        this.getMainData().setValue(1, "preTaxAmt", MathLib.round(ttlPreTaxAmt, MacUtil.getAmtDecimal(getBeId())));
        this.getMainData().setValue(1, "taxAmt", MathLib.round(ttlTaxAmt, MacUtil.getAmtDecimal(getBeId())));

        this.getMainData().setValue(1, "preTaxDomAmt", MathLib.round(ttlPreTaxAmt * getMainData().getDouble(1, "rate"), MacUtil.getAmtDecimal(getBeId())));
        this.getMainData().setValue(1, "taxDomAmt", MathLib.round(ttlTaxAmt * getMainData().getDouble(1, "rate"), MacUtil.getAmtDecimal(getBeId())));

        WebUtil.update(this.getMTName() + "_" + "preTaxTtlAmt", this.getMTName() + "_" + "taxAmt");
    }

    /**
     * A new map is built on each call. "vatPer" always gets 2 decimals and the three amount
     * columns get amtDecimal.
     */
    private Map<String, Integer> getDecimalMapping(final int amtDecimal) {
        final Map<String, Integer> decimalMapping = new HashMap<>();
        decimalMapping.put("amt", amtDecimal);
        decimalMapping.put("preTaxAmt", amtDecimal);
        decimalMapping.put("taxAmt", amtDecimal);
        decimalMapping.put("vatPer", 2);
        return decimalMapping;
    }

    /**
     * Passes straight to the VAT-setting bean, which returns the account's VAT details for the
     * business entity on that date.
     */
    private SqlTable getAccVatDetails(final Long beId, final Long accId, final Date tDate) {
        return vatTaxEJB.getAccVatDetails(beId, accId, tDate);
    }


    protected class SgGstTaxCodeTableListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void assignedLookupData(final String tableName, final int tarIndex,
                                       final SqlTable lookupResult, final int rowIndex) {
            // Acts only on "t", and only when the business entity requires tax codes and the
            // preceding lookup was "nGroupAcc".
            if (tableName.equals("t")) {
                final SqlTable mainFooter = SgGstJlListener.this.getEntity().getData("t");

                if (VatUtil.isRequireTaxCode(getBeId())
                        && lastLookupType.equals("nGroupAcc")) {

                    final int amtDecimal = MacUtil.getAmtDecimal(getBeId());

                    // The account id is taken from the chosen lookup row.
                    final Long curAccId = lookupResult.getLong(rowIndex, "id");

                    // An account id of 0 clears the tax code and its rate.
                    if (curAccId == 0) {
                        mainFooter.setValue(tarIndex, "taxCodeId", 0);
                        mainFooter.setValue(tarIndex, "vatPer", 0);
                    } else {
                        final SqlTable accDetails = getAccVatDetails(getBeId(), curAccId, (Date) SgGstJlListener.this.getMainData().getObject(1, "tDate"));

                        // When the account has no VAT details, the row keeps its current tax code
                        // and rate, and the formula below still runs.
                        if (accDetails != null && accDetails.size() > 0) {
                            mainFooter.setValue(tarIndex, "taxCodeId", accDetails.getValue(1, "taxCodeId"));
                            mainFooter.setValue(tarIndex, "vatPer", accDetails.getValue(1, "taxRate"));
                        }
                    }
                    // Recalculates the row as a rate change, using the same decimal mapping as
                    // valueChange.
                    MacVatUtil.triggerVatFormula(getBeId(), tableName, mainFooter, tarIndex, "vatPer", true,
                            getDecimalMapping(amtDecimal));
                }
            }
        }
    }
}
