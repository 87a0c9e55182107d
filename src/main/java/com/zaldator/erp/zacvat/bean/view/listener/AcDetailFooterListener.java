/*
 * Keeps VAT rates and tax totals in step on the footer tables of the arTran and apTran transaction
 * screens. When the controller is set up, it reads the module's "mainFooter" parameter, attaches a
 * table listener to that footer table and looks up the tax-setting and tax-code EJBs. After
 * create, read or refresh, it publishes VAT flags as controller variables and, for a header whose
 * id is 0, seeds the header vatPer from vendor or business-entity defaults. Footer edits re-run
 * the VAT formulas and then re-sum the header taxAmt. lookupParameter records the column a lookup
 * came from in mainFooterCol, and the inner listener reads it once the lookup result is assigned.
 */
package com.zaldator.erp.zacvat.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.bean.view.IMacAcCalcDelegate;
import com.zaldator.erp.ac.bean.view.IMacAcCalculateHelper;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.vat.bean.util.MacVatUtil;
import com.zaldator.erp.vat.share.interfaces.local.TaxCodeLocal;
import com.zaldator.erp.vat.share.interfaces.local.VatTaxSettingLocal;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;

public class AcDetailFooterListener implements ModuleViewListener, Serializable {

    private static final long serialVersionUID = -6907759645374169511L;

    /**
     * Set only in controllerInitialized; every other method reads it, so that call must come
     * first.
     */
    ModuleController controller;
    /**
     * Looked up once in controllerInitialized and left null if that lookup throws.
     */
    private VatTaxSettingLocal vatTaxEJB = null;
    private TaxCodeLocal taxCodeEJB = null;
    /**
     * Footer table name taken from the module parameter "mainFooter"; it stays empty when the
     * module has no such parameter.
     */
    private String mainFooterTable = "";
    /**
     * Holds the last footer lookup column, either accId or taxCodeId; other columns leave the
     * previous value in place.
     */
    private String mainFooterCol = "";

    @Override
    public void controllerInitialized(ViewController controller) {
        this.controller = (ModuleController) controller;
        String moduleName = this.controller.getModule();
        Module m = CawGlobal.getModule(moduleName);
        // Without the parameter, no table listener is attached, so footer rows get no default
        // rate, no lookup fill-in and no edit lock.
        if (m != null && m.getParam().containsKey("mainFooter")) {
            mainFooterTable = m.getParam().get("mainFooter");
            EditTableModel tableModel = getTableModel(mainFooterTable);
            // getTableModel returns null when the "cawTableModel" variable is unset or has no
            // entry for this table.
            if (tableModel != null)
                tableModel.addListener(new AcVatFooterTableListener());
        }

        //get connection to the VAT tax setting EJB
        try {
            // Each lookup has its own try block, so a failure in the first still lets the second
            // run; the error is only logged.
            this.vatTaxEJB = JNDILocator.getInstance()
                    .lookupEJB("ce01_vat/VatVenEJB", VatTaxSettingLocal.class);
        } catch (Exception e) {
            CawLog.error(e);
        }
        try {
            this.taxCodeEJB = JNDILocator.getInstance()
                    .lookupEJB("ce01_vat/TaxCodeEJB", TaxCodeLocal.class);
        } catch (Exception e) {
            CawLog.error(e);
        }
    }

    @Override
    public void afterCreated(ModuleAction moduleAction) {
        prepareData();
    }

    @Override
    public void afterRead(ModuleAction moduleAction) {
        // only needs to initial data when the operation is success
        if (moduleAction.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData();
        }
    }

    @Override
    public void afterRefresh(ModuleAction moduleAction) {
        prepareData();
    }

    @Override
    public void lookupParameter(LookupDecorateEvent le) {
        if (mainFooterTable.equals(le.getComponentId())) {
            String columnName = le.getLookupAction().getFrom();
            // Only these two columns matter to assignedLookupData; any other lookup column keeps
            // the old value.
            if (columnName.equals("accId") || columnName.equals("taxCodeId"))
                mainFooterCol = columnName;
        }
    }

    @Override
    public void lookupData(LookupDecorateEvent le) {
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        String comId = component.getId();
        // With VAT off for the current business entity, no edit triggers any recalculation,
        // whatever the component.
        if (!VatUtil.isVatEnabled(getBeId())) return;
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();

            EditTableModel tableModel = getTableModel(tableName);
            // Converts the edited cell's row id to the row index that SqlTable accessors use.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            // Decimal places handed to the formula engine: the three amount columns use the
            // entity's amount decimals, and the rate uses 2.
            Map<String, Integer> decimapMapping = new HashMap<>();
            decimapMapping.put("amt", MacUtil.getAmtDecimal(getBeId()));
            decimapMapping.put("preTaxAmt", MacUtil.getAmtDecimal(getBeId()));
            decimapMapping.put("taxAmt", MacUtil.getAmtDecimal(getBeId()));
            decimapMapping.put("vatPer", 2);
            // Only these two footer tables are recalculated, and the component id doubles as the
            // entity data name.
            if ("artrant".equals(comId) || "aptrant".equals(comId)) {
                SqlTable mainFooter = controller.getEntity().getData(comId);
                long beId = controller.getBeId();
                // The line's rate follows its tax code on the transaction's date; the rate's formulas
                // give its pre-tax amount and tax.
                if (columnName.equals("taxCodeId")) {
                    mainFooter.setValue(rowIndex, "vatPer", taxCodeEJB.getTaxRate(ConvertLib.toLong(vce.getNewValue()),
                            (Date) getMainData().getObject(1, "tDate")));
                    // Renaming the column makes the formula engine treat the edit as a vatPer
                    // change, so tax and pre-tax amounts follow the new rate.
                    columnName = "vatPer";
                }
                // The result maps recalculated columns to values; when it is null or empty, domAmt
                // and the charge and net steps are skipped, but the header tax is still re-summed
                // below.
                Map<String, Double> reCalResult = MacVatUtil.triggerVatFormula(beId, tableName, mainFooter, rowIndex, columnName, true, decimapMapping);
                if (reCalResult != null && reCalResult.size() > 0) {
                    if (reCalResult.containsKey("amt")) {
                        double amt = mainFooter.getDouble(rowIndex, "amt");
                        double rate = getMainData().getDouble(1, "rate");
                        double domAmt = mainFooter.getDouble(rowIndex, "domAmt");
                        // Since && binds tighter than ||, domAmt is rewritten when editing it is
                        // not allowed, or when it is allowed but the stored value is outside
                        // tolerance; for example amt 100 at header rate 7.8 gives 780.0.
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || FinanceUtil.isAllowEditDomAmt(getBeId())
                                && FinanceUtil.isExceedTolerenceLevel(getBeId(), amt, rate, domAmt)) {
                            mainFooter.setValue(rowIndex,
                                    "domAmt", MathLib.round(mainFooter.getDouble(rowIndex, "amt")
                                            * getMainData().getDouble(1, "rate"), MacUtil.getAmtDecimal(getBeId())));
                        }
                    }
                    // The charge and discount step runs before the net amount, and both use the
                    // helper from the "calcDelegate" controller variable.
                    this.getCalcHelper().calc_chargeDiscount();
                    this.getCalcHelper().calc_netAmt();
                }
                // Rebuilds the header taxAmt from every footer row after each edit on these
                // tables.
                updateVatCalFields(comId);
            }
        } else if (comId.equals(getMTName() + "_AIId")) {
            // Only a vendor counterparty changes vatPer here; any other type keeps the current
            // rate.
            String AIType = getMainData().getString(1, "AIType");
            if (AIType.equals("ven")) {
                // A positive id loads that vendor's rate as at the header tDate; a zero or
                // negative id resets the rate to 0.
                if (ConvertLib.toLong(vce.getNewValue()) > 0) {
                    SqlTable venVat = getVenVatDetails(getBeId(), ConvertLib.toLong(vce.getNewValue()), 0L,
                            (Date) getMainData().getObject(1, "tDate"));
                    if (venVat != null && venVat.size() > 0) {
                        getMainData().setValue(1, "vatPer", venVat.getValue(1, "taxRate"));
                        // Re-renders the header rate field so that the new value shows.
                        WebUtil.update(new String[]{getMTName() + "_vatPer"});
                    }
                } else {
                    getMainData().setValue(1, "vatPer", 0);
                    WebUtil.update(new String[]{getMTName() + "_vatPer"});
                }
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent event) {

    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {

    }

    /**
     * A non-static inner class, so it reads the outer listener's mainFooterCol, mainFooterTable
     * and EJBs.
     */
    class AcVatFooterTableListener implements TableActionListener, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public void assignedLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
            // Fills in tax data only when the lookup came from accId; a taxCodeId lookup leaves
            // these cells alone.
            if (!StringLib.isEmpty(mainFooterCol) && mainFooterCol.equals("accId")) {
                if ("cus".equals(getMainData().getString(1, "AIType"))) {
                    // A customer row gets the business entity's default "supply" tax code and rate
                    // as at the header tDate, read from row 1 of the result.
                    SqlTable vatDetails = vatTaxEJB.getDefaultBeTaxSetting(getBeId(), "supply", (Date) getMainData().getObject(1, "tDate"));
                    getEntity().getData(tableName).setValue(tarIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
                    getEntity().getData(tableName).setValue(tarIndex, "vatPer", vatDetails.getValue(1, "taxRate"));
                } else if ("ven".equals(getMainData().getString(1, "AIType"))) {
                    // With no vendor chosen on the header, the row keeps its existing tax code and
                    // rate.
                    if (getMainData().getLong(1, "AIId")!=0){
                        SqlTable vatDetails = vatTaxEJB.getVenVatDetails(getBeId(), getMainData().getLong(1, "AIId"), 0L,
                                (Date) getMainData().getObject(1, "tDate"));
                        getEntity().getData(tableName).setValue(tarIndex, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
                        getEntity().getData(tableName).setValue(tarIndex, "vatPer", vatDetails.getValue(1, "taxRate"));
                    }
                }
            }
        }

        @Override
        public void afterAction(TableAction event) {
            EditTable table = event.getEditTable();
            // Both appended and inserted rows receive the header rate as their starting vatPer.
            if (TableAction.ActionType.addRow.equals(event.getActionType())
                    || TableAction.ActionType.addBeforeRow.equals(event.getActionType())) {
                footerDefault(table.getTableName(), table.getNewIndex());
            }
        }

        public void footerDefault(String tableName, int rowIndex) {
            getEntity().getData(tableName).setValue(rowIndex, "vatPer",
                    getMainData().getValue(1, "vatPer"));
        }

        @Override
        public boolean isCellEditable(String tableName, int rowIndex, String colName) {
            if (tableName.equals(mainFooterTable) && colName.equals("vatPer")) {
                // vatPer stays editable when the row has no tax code or tax codes are not
                // required; with taxCodeId 5 and requireTaxCode true, the rate is locked to its
                // code. Other tables and columns are always editable.
                return (getEntity().getData(tableName).getLong(rowIndex, "taxCodeId") == 0)
                        || !ConvertLib.toBoolean(controller.getVariable("requireTaxCode"));
            }
            return true;
        }
    }

    /**
     * Refreshes the three VAT flag variables on every call; defaults are only written when the
     * header id is 0.
     */
    private void prepareData() {
        controller.setVariable("vatEnabled", VatUtil.isVatEnabled(getBeId()));
        controller.setVariable("vatPerItemEnabled", VatUtil.isVatPerItem(getBeId()));
        controller.setVariable("requireTaxCode", VatUtil.isRequireTaxCode(getBeId()));

        if (getMainData().getLong(1, "id") == 0) {
            String moduleName = controller.getModule();
            if (!StringLib.isEmpty(moduleName)) {
                // For arTran, a non-vendor counterparty uses the "supply" setting; apTran uses
                // "purchase", and a vendor on either uses its own details. Other module names only
                // get the flags.
                if (moduleName.equals("arTran")) {
                    String AIType = getMainData().getString(1, "AIType");
                    if (AIType.equals("ven")) {
                        // Here the vendor lookup runs even when AIId is 0, and vatPer is only set
                        // if a row comes back.
                        SqlTable venVat = getVenVatDetails(getBeId(), getMainData().getLong(1, "AIId"), 0L,
                                (Date) getMainData().getObject(1, "tDate"));
                        if (venVat != null && venVat.size() > 0) {
                            getMainData().setValue(1, "vatPer", venVat.getValue(1, "taxRate"));
                            WebUtil.update(new String[]{getMTName() + "_vatPer"});
                        }
                    } else {
                        SqlTable beTax = getDefaultBeTaxSetting(getBeId(), "supply", (Date) getMainData().getObject(1, "tDate"));
                        if (beTax != null && beTax.size() > 0) {
                            getMainData().setValue(1, "vatPer", beTax.getValue(1, "taxRate"));
                            WebUtil.update(new String[]{getMTName() + "_vatPer"});
                        }
                    }
                } else if (moduleName.equals("apTran")) {
                    String AIType = getMainData().getString(1, "AIType");
                    if (AIType.equals("ven")) {
                        SqlTable venVat = getVenVatDetails(getBeId(), getMainData().getLong(1, "AIId"), 0L,
                                (Date) getMainData().getObject(1, "tDate"));
                        if (venVat != null && venVat.size() > 0) {
                            getMainData().setValue(1, "vatPer", venVat.getValue(1, "taxRate"));
                            WebUtil.update(new String[]{getMTName() + "_vatPer"});
                        }
                    } else {
                        SqlTable beTax = getDefaultBeTaxSetting(getBeId(), "purchase", (Date) getMainData().getObject(1, "tDate"));
                        if (beTax != null && beTax.size() > 0) {
                            getMainData().setValue(1, "vatPer", beTax.getValue(1, "taxRate"));
                            WebUtil.update(new String[]{getMTName() + "_vatPer"});
                        }
                    }
                }
            }
        }
    }

    /**
     * For each row it takes taxAmt when VAT is per item, or else preTaxAmt times vatPer over 100,
     * and it negates discount rows. For example, 200 at 5% plus a 50 discount at 5% gives 10 − 2.5
     * = 7.5. Any other footer name writes 0.
     */
    private void updateVatCalFields(String footerName) {
        double ttlTaxAmt = 0d;
        if ("artrant".equals(footerName) || "aptrant".equals(footerName)) {
            SqlTable details = getEntity().getData(footerName);
            if(details!=null && details.size()>0){
                // SqlTable rows are 1-based, so the loop runs from 1 to size inclusive.
                for(int i=1;i<=details.size();i++){
                    double taxAmt = 0d;
                    int factor = 1;
                    if(VatUtil.isVatPerItem(getBeId())){
                        taxAmt = details.getDouble(i,"taxAmt");
                    }else{
                        taxAmt = details.getDouble(i,"preTaxAmt")*(details.getDouble(i,"vatPer")/100);
                    }
                    // discount lines reduce the total tax amount
                    if("discount".equals(details.getString(i,"c_d"))){
                        factor = -1;
                    }
                    ttlTaxAmt+=taxAmt*factor;
                }
            }

        }
        getMainData().setValue(1,"taxAmt", MathLib.round(ttlTaxAmt, MacUtil.getAmtDecimal(getBeId())));
    }

    /**
     * Wraps the tax-setting EJB; vatType is "supply" or "purchase" in this listener.
     */
    private SqlTable getDefaultBeTaxSetting(Long beId, String vatType, Date asAtDate) {
        return vatTaxEJB.getDefaultBeTaxSetting(beId, vatType, asAtDate);
    }

    /**
     * proId is always passed as 0 by the callers here.
     */
    private SqlTable getVenVatDetails(Long beId, Long venId, Long proId, Date tDate) {
        return vatTaxEJB.getVenVatDetails(beId, venId, proId, tDate);
    }

    //Get the interface calcHelper, which is responsible to all calculations in this class
    private IMacAcCalculateHelper getCalcHelper() {
        // Stays null when the controller has no "calcDelegate" variable.
        IMacAcCalculateHelper calcHelper = null;
        if (controller.getVariable("calcDelegate") != null) {
            IMacAcCalcDelegate delegate = (IMacAcCalcDelegate) controller.getVariable("calcDelegate");
            calcHelper = delegate.getCalcHelper();
        }
        return calcHelper;
    }

    /**
     * Row 1 of the main data is the header record that every method here reads and writes.
     */
    public SqlTable getMainData() {
        return controller.getEntity().getMainData();
    }

    /**
     * Get the current beId
     *
     * @return long, the current beId
     */
    public long getBeId() {
        return ConvertLib.toLong(controller.getBeId());
    }

    public EditTableModel getTableModel(String tableName) {
        // The variable is a map from table name to model, read without a type check.
        Map<String, EditTableModel> map = (Map) controller.getVariable("cawTableModel");
        if (map == null) {
            return null;
        } else {
            return map.get(tableName);
        }
    }

    private SqlEntity getEntity() {
        // Returns null before controllerInitialized has run; getMTName then falls back to an empty
        // string.
        if (controller == null)
            return null;
        else
            return controller.getEntity();
    }

    private String getMTName() {
        if (getEntity() == null)
            return "";
        else {
            return getEntity().getMainTableName();
        }
    }
}
