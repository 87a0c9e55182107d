/*
 * Drives a screen's purchase-type VAT tax settings as a two-level footer editor: each row of
 * v_taxsetting owns condition rows in the entity's "ventaxcond" table, linked by a shared
 * footerKey string. Pressing a setting row's edit button copies its conditions into the working
 * table v_ventaxcond; TAX_COND_APPLY writes them back under the same key, and cancel or save
 * discards them. A third level edits one condition's filter formula through the filterData,
 * filterFields and condDesc view variables. The open rows are tracked in tsRowIndex and
 * condRowIndex, and the open level in the showCondFooter and showConfig variables, which
 * setShowConfig sets together. prepareData must run before any event handler, because it creates
 * v_ventaxcond.
 */
package com.zaldator.erp.vat.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.SearchTableModel;

import java.util.Date;
import java.util.List;

import javax.faces.component.UIComponent;

/**
 * Supplies "ventaxsetting" and "purchase" to the inherited tax-setting logic, and adds the per-row
 * condition and filter editing on top.
 */
public class VatVenListener extends VatTaxSettingListener {

    /**
     * Row indexes here are 1-based, as the loops from 1 to size show, and 0 means no row is open.
     * They must stay valid while a footer is open, so adding or deleting rows is blocked during
     * that time.
     */
    private int tsRowIndex, condRowIndex;

    /**
     * Key of the setting row whose conditions are loaded in v_ventaxcond; updateCondFooter tags
     * the written-back rows with it.
     */
    private String curFooterKey = "";
    /**
     * Captured in beforeFooterDelete, because by afterFooterDelete the deleted row and its key can
     * no longer be read.
     */
    private String delTsFooterKey = "";
    /**
     * Working copy with the same fields as "ventaxcond"; it is null until prepareData runs.
     */
    private SqlTable v_ventaxcond;

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);

        chkBeStatus();
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);

        // The BE VAT flag is recomputed after a read only when the action carries status=true.
        boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);
        if (status)
            chkBeStatus();
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);

        chkBeStatus();
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);

        // Unapplied condition edits are dropped here, so only conditions already written back by
        // TAX_COND_APPLY are saved.
        clearCondFooter();
        setShowConfig(0);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();

        if ("ventaxcond".equals(event.getComponentId())) {
            String columnName = event.getLookupAction().getFrom();

            // Restricts the tax code lookup in the condition table to codes of the purchase VAT
            // type.
            if (columnName.equals("taxCodeId")) {
                appendConds.add(ErpQueryUtil.simpleCond("vatType", "=", "" + getVatType()));
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        String id = component.getId();

        // The percentage must lie between 0 and 100 inclusive; for example 100 passes and 100.5
        // fails.
        if ("ven_defVatPer".equals(id)) {
            //check defVatPer
            return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        if (component.getId().equals("ven_vatReg")) {
            // Turning VAT registration on, when isBeSeparate, appends the BE's default settings
            // and keeps at least one row. It then resets every row's condFormula, including rows
            // that already existed, to an empty "and" group.
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                if (isBeSeparate()) {
                    SqlTable beVatTaxSetting = getVatTaxSettingLocal().getDefaultBeTaxSetting(getBeId(), this.getVatType());
                    SqlTableLib.append(getV_taxsetting(), beVatTaxSetting);
                    if (getV_taxsetting().size() == 0) {
                        getV_taxsetting().addRow();
                    }
                    for (int i : getV_taxsetting()) {
                        getV_taxsetting().setValue(i, "condFormula", "{\"mode\":\"and\",\"criterias\":[]}");
                    }
                }
            } else {
                // Turning it off empties both the stored settings and the view table.
                SqlTable ventaxsetting = getEntity().getData("ventaxsetting");
                ventaxsetting.clear();
                getV_taxsetting().clear();
            }
            WebUtil.update(new String[]{"fpVatRegOption"});
            MacWebUtil.reloadEditTable("v_taxsetting");
        } else if ((Object) component instanceof EditTable) {
            EditTable eTable = (EditTable) (Object) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());

            if (component.getId().equals("ventaxcond") && columnName.equals("taxCodeId")) {
                // The rate comes from the chosen tax code at the effDate of the open setting row
                // (tsRowIndex). If the code is 0 or the date is empty, the rate is 0.
                if (ConvertLib.toLong(vce.getNewValue()) != 0 && !DateLib.isEmptyDate((Date) getV_taxsetting().getObject(tsRowIndex, "effDate")))
                    v_ventaxcond.setValue(rowIndex, "taxRate", getTaxCodeLocal().getTaxRate(ConvertLib.toLong(vce.getNewValue()), (Date) getV_taxsetting().getObject(tsRowIndex, "effDate")));
                else
                    v_ventaxcond.setValue(rowIndex, "taxRate", 0);
                MacWebUtil.reloadEditTable("ventaxcond");
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);

        String command = vae.getActionCommand();
        if ((Object) vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) (Object) vae.getComponent();
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if (eTable.getId().equals("v_taxsetting")) {
                // The setting row's edit button toggles the condition footer. The working table is
                // emptied first so that conditions of another row never leak in.
                if (command.equals("editBtn")) {
                    v_ventaxcond.clear();

                    curFooterKey = "";

                    // Redraws the row that was open before, so its button no longer shows as
                    // active.
                    if (tsRowIndex != index && isShowCondFooter())
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(tsRowIndex));
                    curFooterKey = getV_taxsetting().getString(index, "footerKey");

                    SqlTable ventaxcond = getEntity().getData("ventaxcond");

                    // Loads only the conditions whose footerKey matches this row.
                    if (!curFooterKey.equals("")) {
                        for (int i : ventaxcond) {
                            if (ventaxcond.getString(i, "footerKey").equals(curFooterKey))
                                SqlTableLib.copyRow(i, ventaxcond, v_ventaxcond);
                        }
                    } else {
                        // A row that has no key yet gets one here, so the conditions applied later
                        // can be tied to it.
                        MacUtil.genSubFooterkey(index, getV_taxsetting());

                        curFooterKey = getV_taxsetting().getString(index, "footerKey");
                    }


                    // Pressing the button of the row that is already open closes the footer (mode
                    // 0) and discards the loaded conditions.
                    if (tsRowIndex == index && ConvertLib.toBoolean(getVariable("showCondFooter"))) {
                        if (tsRowIndex == index && ConvertLib.toBoolean(getVariable("showCondFooter"))) {
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(tsRowIndex));
                            tsRowIndex = 0;

                            clearCondFooter();
                            setShowConfig(0);
                            WebUtil.update(new String[]{"fpTaxCondFooter", "fpTaxSettingSubFooter"});
                        }
                    } else {
                        // Pressing any other row opens the footer for it in mode 1, with at least
                        // one blank condition row to edit.
                        tsRowIndex = index;
                        setShowConfig(1);

                        resetCondFooter();

                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(tsRowIndex));
                        WebUtil.update(new String[]{"fpTaxCondFooter"});
                    }
                    updateEditBtn(v_ventaxcond);
                }
            } else if (eTable.getId().equals("ventaxcond")) {
                // Same toggle one level down: mode 2 edits the filter of one condition row, and
                // pressing the same row again returns to mode 1.
                if (command.equals("editBtn")) {
                    if (condRowIndex != index && isShowConfig())
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(condRowIndex));

                    if (condRowIndex == index && ConvertLib.toBoolean(getVariable("showConfig"))) {
                        if (condRowIndex == index && ConvertLib.toBoolean(getVariable("showConfig"))) {
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(condRowIndex));
                            condRowIndex = 0;

                            clearVarData();
                            setShowConfig(1);
                            WebUtil.update(new String[]{"fpTaxSettingSubFooter"});
                        }
                    } else {
                        condRowIndex = index;
                        setShowConfig(2);

                        // Loads that condition's formula and description into the filter
                        // variables.
                        resetVarData(v_ventaxcond);

                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(condRowIndex));
                        WebUtil.update(new String[]{"fpTaxSettingSubFooter"});
                    }
                    updateEditBtn(v_ventaxcond, condRowIndex);
                }
            }
        } else if ("langChanged".equals(command)) {
            updateEditBtn(v_ventaxcond);
        } else if (isIn(vae.getActionCommand(), new String[]{"TAX_COND_APPLY"})) {
            // Writes the working conditions back under curFooterKey, then closes the footer.
            if (isShowCondFooter()) {
                updateCondFooter();

                tsRowIndex = 0;
                clearCondFooter();
                setShowConfig(0);
                WebUtil.update(new String[]{"fpTaxCondFooter"});

                MacWebUtil.reloadEditTable("v_taxsetting");
            }
        } else if (isIn(vae.getActionCommand(), new String[]{"TAX_COND_CANCEL"})) {
            // Closes the footer without writing, so edits stay only in v_ventaxcond until the next
            // clearCondFooter empties it.
            if (isShowCondFooter()) {
                tsRowIndex = 0;
                clearCondFooter();
                setShowConfig(0);
                WebUtil.update(new String[]{"fpTaxCondFooter"});

                MacWebUtil.reloadEditTable("v_taxsetting");
            }
        } else if (isIn(vae.getActionCommand(), new String[]{"btn_apply"})) {
            // Stores the edited filter into the open condition row and relabels its button before
            // returning to mode 1.
            if (isShowConfig()) {
                updateVarData();
                updateEditBtn(v_ventaxcond, condRowIndex);
                condRowIndex = 0;

                clearVarData();
                setShowConfig(1);
                WebUtil.update(new String[]{"fpTaxSettingSubFooter"});

                MacWebUtil.reloadEditTable("ventaxcond");
            }
        } else if (isIn(vae.getActionCommand(), new String[]{"btn_cancel"})) {
            if (isShowConfig()) {
                condRowIndex = 0;

                clearVarData();
                setShowConfig(1);
                WebUtil.update(new String[]{"fpTaxSettingSubFooter"});

                MacWebUtil.reloadEditTable("ventaxcond");
            }
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);

        // A new setting row gets modify-field marks and its own footerKey straight away.
        if (isIn(tableName, new String[]{"v_taxsetting"})) {
            MacBeanUtil.setModifyField(getV_taxsetting(), rowIndex);

            MacUtil.genSubFooterkey(rowIndex, getV_taxsetting());
        } else if (isIn(tableName, new String[]{"ventaxcond"})) {
            updateEditBtn(v_ventaxcond, rowIndex);
        }
    }

    /**
     * Refuses new rows while a deeper editor is open, which keeps tsRowIndex and condRowIndex
     * pointing at the rows being edited.
     */
    public boolean beforeFooterAddRow(String tableName, int rowIndex) {
        if (tableName.equals("v_taxsetting")) {
            if (isShowCondFooter())
                return false;
        } else if (tableName.equals("ventaxcond")) {
            if (isShowConfig())
                return false;
        }

        return true;
    }

    /**
     * A duplicated setting row gets a fresh key, and its conditions are cloned onto that key. For
     * example, if the original has key K1 and the copy gets K2, each K1 condition is copied and
     * retagged K2.
     */
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        if (tableName.equals("v_taxsetting")) {
            getV_taxsetting().setValue(tarIndex, "footerKey", "");
            MacUtil.genSubFooterkey(tarIndex, getV_taxsetting());

            SqlTable ventaxcond = getEntity().getData("ventaxcond");

            for (int i : ventaxcond) {
                if (ventaxcond.getString(i, "footerKey").equals(getV_taxsetting().getString(orgIndex, "footerKey"))) {
                    int newRow = SqlTableLib.copyRow(i, ventaxcond, ventaxcond);
                    ventaxcond.setString(newRow, "footerKey", getV_taxsetting().getString(tarIndex, "footerKey"));
                }
            }
        }
    }

    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if (tableName.equals("v_taxsetting")) {
            // A row index of 0 or less is allowed straight through, and no key is recorded for it.
            if (rowIndex <= 0) return true;
            if (isShowCondFooter())
                return false;
            delTsFooterKey = getV_taxsetting().getString(rowIndex, "footerKey");
        } else if (tableName.equals("ventaxcond")) {
            if (rowIndex <= 0) return true;
            if (isShowConfig())
                return false;
        }
        return true;
    }

    public void afterFooterDelete(String tableName) {
        if (tableName.equals("v_taxsetting"))
            removeCondFooter();
    }

    /**
     * A tax rate can be typed only when no tax code is set; otherwise valueChange or the inherited
     * logic derives it.
     */
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("v_taxsetting")) {
            if (columnName.equals("taxRate")) {
                return getV_taxsetting().getLong(rowIndex, "taxCodeId") == 0;
            }
        } else if (tableName.equals("ventaxcond")) {
            if (columnName.equals("taxRate")) {
                return v_ventaxcond.getLong(rowIndex, "taxCodeId") == 0;
            }
        }

        return true;
    }

    @Override
    protected void prepareData(ModuleAction action) {
        super.prepareData(action);

        // prepare v_taxsetting
        SqlTable taxsetting = getEntity().getData(getTaxSettingTableName());
        // The editBtn column holds the label that updateEditBtn shows on each row's button.
        taxsetting.addField(new SqlTableField("editBtn", String.class));

        getV_taxsetting().addField(new SqlTableField("editBtn", String.class));

        // On create, when the BE is separate and VAT-enabled, row 1 of the main data is marked
        // VAT-registered and gets the BE's defaults, with empty condition formulas.
        if (isBeSeparate()
                && action.getActionType().equals(ModuleAction.ActionType.create)
                && VatUtil.isVatEnabled(getBeId())) {
            getMainData().setBoolean(1, "vatReg", true);

            SqlTable beVatTaxSetting = getVatTaxSettingLocal().getDefaultBeTaxSetting(getBeId(), this.getVatType());

            // append the default tax setting of the business entity
            SqlTableLib.append(getV_taxsetting(), beVatTaxSetting);
            if (getV_taxsetting().size() == 0) {
                getV_taxsetting().addRow();
            }
            for (int i : getV_taxsetting()) {
                getV_taxsetting().setValue(i, "condFormula", "{\"mode\":\"and\",\"criterias\":[]}");
            }
        }

        //prepare ventaxcond data
        SqlTable ventaxcond = getEntity().getData("ventaxcond");
        ventaxcond.addField(new SqlTableField("editBtn", String.class));
        // prepare v_ventaxcond
        v_ventaxcond = ventaxcond.genEmptyTable();
        setVariable("v_ventaxcond", v_ventaxcond);

        if (getModuleController().getId() != 0) {

        }
    }

    private void chkBeStatus() {
        // A BE id of 0 counts as VAT-enabled.
        boolean isVatEnable = getBeId() == 0 || VatUtil.isVatEnabled(getBeId());
        setVariable("isVatEnable", isVatEnable);
    }

    public void clearCondFooter() {
        clearVarData();
        v_ventaxcond.clear();
        condRowIndex = 0;
        curFooterKey = "";
    }

    public void resetCondFooter() {
        // Guarantees one blank row to edit; updateCondFooter drops it again if it is left empty.
        if (v_ventaxcond.size() <= 0) {
            v_ventaxcond.addRow();
            updateEditBtn(v_ventaxcond, 1);
        }
    }

    public void removeCondFooter() {
        SqlTable ventaxcond = getEntity().getData("ventaxcond");
        // Deletes backwards from the last row. For example, with 3 rows, deleting row 2 does not
        // shift row 3, which has already been checked.
        for (int i = ventaxcond.size(); i >= 1; i--) {
            if (ventaxcond.getString(i, "footerKey").equals(delTsFooterKey))
                ventaxcond.deleteRow(i);
        }

        delTsFooterKey = "";
    }

    /**
     * Replaces every stored condition under curFooterKey with the working rows, then empties the
     * working table.
     */
    public void updateCondFooter() {
        SqlTable ventaxcond = getEntity().getData("ventaxcond");
        for (int i = ventaxcond.size(); i >= 1; i--) {
            if (ventaxcond.getString(i, "footerKey").equals(curFooterKey))
                ventaxcond.deleteRow(i);
        }

        for (int i : v_ventaxcond) {
            v_ventaxcond.setString(i, "footerKey", curFooterKey);
        }

        // Appends only rows that carry real data: a non-zero taxCodeId when the relevant BE
        // requires tax codes, otherwise a non-zero taxRate. The BE is this screen's own when
        // isBeSeparate, and otherwise the vatBeId of the open setting row.
        ITableAppend append = new TableAppendAuto(ventaxcond, v_ventaxcond) {
            @Override
            public boolean condition() {
                if (isBeSeparate()) {
                    if (VatUtil.isRequireTaxCode(getBeId()))
                        return v_ventaxcond.getLong(incRow, "taxCodeId") != 0;
                    else
                        return v_ventaxcond.getDouble(incRow, "taxRate") != 0.0;
                } else {
                    if (VatUtil.isRequireTaxCode(getV_taxsetting().getLong(tsRowIndex, "vatBeId")))
                        return v_ventaxcond.getLong(incRow, "taxCodeId") != 0;
                    else
                        return v_ventaxcond.getDouble(incRow, "taxRate") != 0.0;
                }
            }
        };
        append.action();
        v_ventaxcond.clear();
    }

    public void clearVarData() {
        // Resets the filter editor to empty fields, an empty group and a blank description.
        setFilterFields(new FilterFieldData());
        setFilterData(new FilterGroupDto());
        setVariable("condDesc", "");
    }

    public void resetVarData(SqlTable ventaxcond) {
        setFilterFields(new SearchTableModel("pro").getFields());

        // An empty condFormula gives a fresh FilterGroupDto; otherwise the stored JSON is parsed
        // into one.
        if (!StringLib.isEmpty(ventaxcond.getString(condRowIndex, "condFormula")))
            setFilterData(MacJSONUtil.jsonToObject(ventaxcond.getString(condRowIndex, "condFormula"), FilterGroupDto.class));
        else
            setFilterData(new FilterGroupDto());

        setVariable("condDesc", ventaxcond.getValueStr(condRowIndex, "condDesc"));
    }

    public void updateVarData() {
        // Serialises the edited filter back to JSON in the open condition row (condRowIndex).
        v_ventaxcond.setValue(condRowIndex, "condFormula", MacJSONUtil.objectToJson(getFilterData()));
        v_ventaxcond.setValue(condRowIndex, "condDesc", ConvertLib.toString(getVariable("condDesc")));

        MacBeanUtil.setModifyField(v_ventaxcond, condRowIndex);
    }

    private void updateEditBtn(SqlTable showTable) {
        for (int rec = 1; rec <= showTable.size(); rec++) {
            updateEditBtn(showTable, rec);
        }
    }

    private void updateEditBtn(SqlTable showTable, int rec) {
        // The label shows a filter message when the row has a non-empty formula, and an
        // included-all message otherwise.
        boolean hasCondFormula = !MacUtil.isEmptyFilter(showTable.getValueStr(rec, "condFormula"));
        showTable.setValue(rec, "editBtn", CawGlobal.getMess(hasCondFormula ? "ce01_core.filter" : "ce01_core.includedAll"));
    }

    @Override
    public String getTaxSettingTableName() {
        return "ventaxsetting";
    }

    @Override
    public String getVatType() {
        return "purchase";
    }

    public boolean isShowCondFooter() {
        return ConvertLib.toBoolean(getVariable("showCondFooter"));
    }

    public boolean isShowConfig() {
        return ConvertLib.toBoolean(getVariable("showConfig"));
    }

    /**
     * 0- none
     * 1- tax condition footer
     * 2- value config
     *
     * @param showConfig mode
     */
    public void setShowConfig(int showConfig) {
        // Mode 1 sets only showCondFooter, mode 2 sets both flags, and mode 0 clears both. The
        // button styling of each table whose editor ends up closed is reset.
        setVariable("showCondFooter", showConfig > 0);
        setVariable("showConfig", showConfig > 1);

        if (!isShowCondFooter()) {
            MacWebUtil.resetEditTableBtnClass("v_taxsetting", 0, 0);
        }
        if (!isShowConfig()) {
            MacWebUtil.resetEditTableBtnClass("ventaxcond", 0, 0);
        }
    }

    public FilterGroupDto getFilterData() {
        return (FilterGroupDto) getVariable("filterData");
    }

    public void setFilterData(FilterGroupDto filterData) {
        setVariable("filterData", filterData);
    }

    public FilterFieldData getFilterFields() {
        return (FilterFieldData) getVariable("filterFields");
    }

    public void setFilterFields(FilterFieldData filterFields) {
        setVariable("filterFields", filterFields);
    }
}
