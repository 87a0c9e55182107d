/*
 * Backs a view-scoped JSF screen that edits one record keyed by a customer (cusId), with a header
 * row, a product footer table "cusreft" and a remark table "remcusref". It hooks the base module's
 * lifecycle. Header weight and measure units drive which footer columns show and which unit labels
 * the view uses. Labels are kept in view variables and recomputed both when data is prepared and
 * when a unit changes. Choosing a customer that already has a record in the current business
 * entity loads that record instead of starting a new one. The calculate-helper methods at the end
 * mostly return empty values, except the quantity decimals.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered under the name "trdgCusref" with view scope, so variables set through setVariable
 * last as long as one view of the page.
 */
@ManagedBean(name = "trdgCusref")
@ViewScoped
public class CusRefBean extends MacModuleBean implements IMacCalculateHelper {

    private static final long serialVersionUID = 1L;

    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        // Copies the code of the chosen cus lookup entry into the header's code column, so the
        // stored code always matches the selected cusId.
        getMainData().setValue(1, "code", StLookupLib.getDto("cus", getMainData()
                .getLong(1, "cusId")).getCode());
        // The base save logic runs after the code is set, so it sees the updated value.
        return super.beforeSaveAction(action);
    }

    @Override
    protected void prepareForData() {
        super.prepareForData();
        // Uses the same business-entity and module lookup as getQtyDecimal, so the view variable
        // and the helper method agree.
        setVariable("qtyDecimal", TradeUtil.getQtyDecimal(getBeId(), getModule()));
        String measUnit = getMainData().getString(1, "measUnit");
        // Any unit other than "cbm", including null, gets the inch labels; the values are message
        // keys, not display text.
        if ("cbm".equals(measUnit)) {
            this.setVariable("lengthLabel", "ce01_core.lengthCm");
            this.setVariable("widthLabel", "ce01_core.widthCm");
            this.setVariable("heightLabel", "ce01_core.heightCm");
        } else {
            this.setVariable("lengthLabel", "ce01_core.lengthIn");
            this.setVariable("widthLabel", "ce01_core.widthIn");
            this.setVariable("heightLabel", "ce01_core.heightIn");
        }

        String weightUnit = getMainData().getString(1, "weightUnit");
        // Any weight unit other than "kg", including null, falls to the pound labels.
        if("kg".equals(weightUnit)){
            this.setVariable("gwLabel", "ce01_trdg.gwKg");
            this.setVariable("nwLabel", "ce01_trdg.nwKg");
        } else{
            this.setVariable("gwLabel", "ce01_trdg.gwLb");
            this.setVariable("nwLabel", "ce01_trdg.nwLb");
        }
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // The unit selectors follow the same business-entity flags that footerCellVisible uses to
        // hide weight and dimension columns.
        WebUtil.setRendered(TradeUtil.isRequiredWeight(getBeId()), "WeightUnitDiv");
        WebUtil.setRendered(TradeUtil.isRequiredDimension(getBeId()), "measUnitDiv");
    }

    @Override
    public void footerDefault(String tableName, int row) {
        super.footerDefault(tableName, row);
        SqlTable footer = getEntity().getData(tableName);
        // Only new "cusreft" rows inherit the header's dDate; other tables get just the base
        // defaults.
        if("cusreft".equals(tableName)){
            footer.setObject(row, "dDate", getMainData().getObject(1, "dDate"));
        }
    }

    @Override
    public boolean footerCellVisible(String tableName, String fieldName) {
        // Applies only when a footer table name is set and the footer is loaded; otherwise the
        // base class decides.
        if (!StringLib.isEmpty(getFTName()) && getMainFooter() != null) {
            if (tableName.equals(getFTName())) {
                // Each column group is visible only when the business entity requires it; columns
                // outside these groups fall through to the base rule.
                if (isIn(fieldName, "gw", "nw")) {
                    return TradeUtil.isRequiredWeight(getBeId());
                }
                if (isIn(fieldName, "length", "width", "height", "volume")) {
                    return TradeUtil.isRequiredDimension(getBeId());
                }
                if (isIn(fieldName, "packingUnitId", "innerQty", "innerUnitId", "perCtn", "ctn", "packingDesc", "shipMark")) {
                    return TradeUtil.isRequiredPacking(getBeId());
                }
            }
        }
        return super.footerCellVisible(tableName, fieldName);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent vce) {
        super.lookupParameter(vce);
        StParameter param = (StParameter) vce.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        // Lookups opened from the footer edit table are told apart by the field they start from,
        // and the footer row index is passed on.
        if ("mainFooter".equals(vce.getComponentId())) {
            String fieldName = vce.getLookupAction().getFrom();
            int rowIndex = vce.getLookupAction().getRowIndex();
            // The product lookup searches by beId and drops the parameter's format.
            if ("cusreft_proId".equals(fieldName)) {
                param.setStSearch("beId");
                param.setFormat(null);
            } else if (MacUtil.isIn(fieldName, "packingUnitId", "innerUnitId")) {
                if (fieldName.equals("packingUnitId")) {
                    vce.getLookupAction().setLookupType("packingUnit");
                    param.setStSearch("packingUnit");
                    param.setFormat(null);
                } else if (fieldName.equals("innerUnitId")) {
                    vce.getLookupAction().setLookupType("innerUnit");
                    param.setStSearch("innerUnit");
                    param.setFormat(null);
                }
                // Unit lookups are limited to the units of the packs of the product on this footer row.
                ProPackUtil.setlookupParameter(param, fieldName, getMainFooter(), rowIndex);
            }
        } else {
            // Header lookups: the cus lookup lists only entries whose expired flag is 0, and it
            // skips the approval check.
            String lookupType = vce.getLookupAction().getLookupType();
            if ("cus".equals(lookupType)) {
                appendConds.add(ErpQueryUtil.simpleCond("expired", "=", "0"));
                param.setCheckApv(false);
            }
        }
    }

    @Override
    public void lookupData(LookupDecorateEvent vce) {
        super.lookupData(vce);
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dlg = (CawDialog) vae.getSource();
        // Only dialogs whose name starts with "remcusref_" and which close with OK load their
        // result into the remark table; cancelled dialogs change nothing.
        if (dlg.getDialogName().startsWith("remcusref_") && dlg.getCloseStatus() == DialogObject.DialogStatus.OK) {
            MacBeanUtil.loadRemark(getEntity().getData("remcusref"), dlg.getDialogName(), dlg.getReturn().getResult());
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent comp = ve.getComponent();
        if ((getMTName() + "_tDate").equals(comp.getId())) {
            // The transaction date must be on or before the expiry date; a same-day pair gives a
            // difference of 0 and passes. An empty expiry date (1900-01-01) means no expiry.
            return DateLib.isEmptyDate((Date) getMainData().getValue(1, "expDate"))
                    || DateLib.dateDiff((Date) ve.getNewValue(), (Date) getMainData().getValue(1, "expDate"), "day") >= 0;
        }
        // Mirrors the tDate rule. An empty new expiry always passes; otherwise it must not fall
        // before tDate, so an expiry one day before tDate gives -1 and is rejected.
        if ((getMTName() + "_expDate").equals(comp.getId())) {
            return DateLib.isEmptyDate((Date) ve.getNewValue())
                    || DateLib.dateDiff((Date)getMainData().getValue(1, "tDate"), (Date)ve.getNewValue(), "day") >= 0;
        }
        // Any other component goes to the base validation.
        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // An "add_" command carries two more underscore-separated parts. For "add_a_b", "a" is the
        // first argument and "b" the fourth argument of addRemark.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remcusref"), "remcusref", splits[2], getBeId());
        } else if(command.equals("refresh_weightUnit") || command.equals("refresh_measUnit")){
            // splits[1] is both the header column name ("weightUnit" or "measUnit") and the view
            // variable holding the last unit seen.
            String[] splits = command.split("_");
            String headUnit = getMainData().getString(1, splits[1]);
            // Footer values are converted and the table reloaded only when the header unit differs
            // from the stored one. Storing the new unit first makes a repeated refresh do nothing.
            if(!headUnit.equals(getVariable(splits[1]))){
                this.setVariable(splits[1], headUnit);
                ProPackUtil.changeHeadUnit(this.getMainFooter(), headUnit, splits[1]);
                MacWebUtil.reloadEditTable("mainFooter");
            }
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent comp = vce.getComponent();
        // When a cusId is chosen, searches for an existing record with that cusId and the current
        // beId. Exactly one match loads it, marks the footer for appended data and redraws the
        // view. Zero or several matches keep the current record.
        if ((getMTName() + "_cusId").equals(comp.getId())) {
            List<FormatCond> appendConds = ListLib.newList();
            appendConds.add(ErpQueryUtil.simpleCond("cusId", "=", vce.getNewValue().toString()));
            appendConds.add(ErpQueryUtil.simpleCond("beId", "=", ConvertLib.toString(getBeId())));
            SqlTable myInfo = ErpQueryUtil.searchWsData("cusref", null, appendConds, true);
            if (myInfo != null && myInfo.size() == 1) {
                getModuleController().readRecord(myInfo.getLong(1, "id"));
                getTableModel("cusreft").setAppendData(true);
                WebUtil.update("mainView");
                return;
            }
            // Keeps the previous id under the variable "oldcudId" before the status check, which
            // may show the "blackStatus" confirmation built from the lookup entry's code.
            setVariable("oldcudId", ((Long) vce.getOldValue()).longValue());
            if (ErpQueryUtil.efe_check_cli_status(((LookupField) comp).getLookupType(), (Long) vce.getNewValue())) {
                StLookupDto dto = getLookupDto(comp, vce.getNewValue());
                WebUtil.askif("blackStatus", null,
                        CawGlobal.getMess("ce01_core.useBlackList")
                                .replace("%1", CawGlobal.getMess("ce01_core.ven"))
                                .replace("%2", dto.getCode()), "");
            }
        } else if (isIn(comp.getId(), getMTName() + "_weightUnit", getMTName() + "_measUnit")) {
            // An id such as "<main table>_measUnit" splits into "measUnit" at index 1. The old
            // value is stored under that name, and refresh_measUnit later compares the header
            // against it.
            String[] splits = comp.getId().split("_");
            this.setVariable(splits[1], ConvertLib.toString(vce.getOldValue()));

            // Label selection repeats prepareForData so the labels follow the unit just changed.
            String measUnit = getMainData().getString(1, "measUnit");
            if ("cbm".equals(measUnit)) {
                this.setVariable("lengthLabel", "ce01_core.lengthCm");
                this.setVariable("widthLabel", "ce01_core.widthCm");
                this.setVariable("heightLabel", "ce01_core.heightCm");
            } else {
                this.setVariable("lengthLabel", "ce01_core.lengthIn");
                this.setVariable("widthLabel", "ce01_core.widthIn");
                this.setVariable("heightLabel", "ce01_core.heightIn");
            }

            String weightUnit = getMainData().getString(1, "weightUnit");
            if("kg".equals(weightUnit)){
                this.setVariable("gwLabel", "ce01_trdg.gwKg");
                this.setVariable("nwLabel", "ce01_trdg.nwKg");
            } else{
                this.setVariable("gwLabel", "ce01_trdg.gwLb");
                this.setVariable("nwLabel", "ce01_trdg.nwLb");
            }
            // Re-renders the footer so the new labels appear.
            WebUtil.update("mainFooter");
        } else if (comp instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String fieldName = eTable.getCellColumnName();

            EditTableModel eTableModel = getTableModel(tableName);
            // Turns the edited cell's row id into the row index used by the data table.
            int rowIndex = eTableModel.getRowIndex(eTable.getCellRowid());
            if ("cusreft".equals(tableName)) {
                SqlTable cusreft = getEntity().getData(tableName);
                if("proId".equals(fieldName)) {
                    SqlTable proList = eTable.getLookupResult();
                    // Clearing the product lookup resets the row's product and descriptions and
                    // stops there.
                    if (proList == null || proList.size() == 0) {
                        clearMainFooterInfo(rowIndex, cusreft);
                        return;
                    }

                    // For a multi-product pick, the first product fills the edited row and each
                    // later one goes into a newly added row. With three products, products 2 and 3
                    // land in two new rows. A product is skipped when the add-row event returns
                    // false.
                    for(int i = 1; i <= proList.size(); i++){
                        if(i != 1){
                            boolean flag = getTableModel("cusreft").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                            if(!flag){
                                continue;
                            }
                            rowIndex = eTable.getNewIndex();
                        }
                        cusreft.setValue(rowIndex, "proId", proList.getValue(i, "id"));
                        cusreft.setValue(rowIndex, "bDesc", proList.getString(i, "desc"));
                        cusreft.setValue(rowIndex, "dDesc", proList.getString(i, "dDesc"));
                        MacBeanUtil.setI18nTextFieldValue(cusreft, proList, "pro", "desc", "cusreft", "bDesc", rowIndex, i);
                        MacBeanUtil.setI18nTextFieldValue(cusreft, proList, "pro", "dDesc", "cusreft", "dDesc", rowIndex, i);
                        // Copies the remaining lookup columns of product i into the row after the
                        // descriptions are set.
                        getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, proList, i);
                    }
                } else if("length".equals(fieldName) || "width".equals(fieldName) || "height".equals(fieldName)){
                    // Any dimension change recomputes that row's volume with the header's
                    // measUnit.
                    ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, cusreft);
                } else if("packingUnitId".equals(fieldName)){
                    // Passes this bean as the helper so the packing-unit change can use its
                    // settings.
                    ProPackUtil.changePackingUnit(cusreft, rowIndex, this);
                }
            }
        }
    }


    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
    }

    /**
     * Resets only the product id (to 0) and both descriptions; packing, weight and dimension
     * columns keep their values.
     */
    public void clearMainFooterInfo(int rowIndex, SqlTable mFooter) {
        mFooter.setValue(rowIndex, "proId", 0);
        mFooter.setValue(rowIndex, "bDesc", "");
        mFooter.setValue(rowIndex, "dDesc", "");
    }

    /**
     * Calculate-helper hooks: this screen has no lot numbers, no amount or discount calculation
     * and no discount table, so these return null or do nothing.
     */
    @Override
    public SqlTable getMainLotno() {
        return null;
    }

    @Override
    public void calc_invamt() {

    }

    @Override
    public void calc_adisc() {

    }

    @Override
    public SqlTable getADisc() {
        return null;
    }

    @Override
    public int getUpDecimal() {
        // Unit price decimals are fixed at 0.
        return 0;
    }

    @Override
    public int getQtyDecimal() {
        // Same value that prepareForData stores in the "qtyDecimal" variable.
        return TradeUtil.getQtyDecimal(getBeId(), getModule());
    }
}
