/*
 * Serves the route maintenance view, whose "routet" row table stores each row's filter condition
 * as JSON in "condFormula". getFilterFields offers, for the filter editor, the columns of seven
 * data-dictionary tables plus per-language variants of i18n columns. A row's condition button
 * opens the shared filterData editor for that row: resetVarData loads the row's JSON into
 * filterData, and updateVarData writes it back. editFormulaIndex and the "showCond" view variable
 * track which row is being edited and whether the editor is open. Every create, read or refresh
 * adds the derived "condBtn" column, labels it per row, and closes the editor.
 */
package com.zaldator.erp.vehd.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * <b>RouteBean class.</b><br/>
 *
 * <p>
 * This bean handles the logic for data in 'route' view.
 * </p>
 *
 */
@ManagedBean(name = "vehdRoute")
@ViewScoped
public class RouteBean extends MacModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * Condition being edited for the routet row at editFormulaIndex; replaced by a new empty group
     * whenever the editor is cleared.
     */
    private FilterGroupDto filterData = new FilterGroupDto();
    /**
     * 1-based routet row whose condition is open or was last open; 0 means no row, so
     * updateVarData writes nothing.
     */
    private int editFormulaIndex;
    /**
     * JSON of an empty filter group; a stored condFormula equal to this string counts as no
     * condition in updateCondBtn.
     */
    private String emptyFilterStr = MacJSONUtil.objectToJson(new FilterGroupDto());
    /**
     * Supplies the i18n language list that addI18nFilterFields expands columns into.
     */
    private MessInfo info = MessLib.getMessInfo();

    /**
     * Getter for <b>filterData</b>.
     *
     * @return the filterData
     */
    public FilterGroupDto getFilterData() {
        return filterData;
    }

    /**
     * Setter for <b>filterData</b>.
     *
     * @param filterData the filterData to set
     */
    public void setFilterData(FilterGroupDto filterData) {
        this.filterData = filterData;
    }

    /**
     * Getter for <b>filterFields</b>.
     *
     * @return the filterFields
     */
    public FilterFieldData getFilterFields() {
        // Built anew on every call from the data dictionary; a table missing from the dictionary
        // adds neither its group nor its fields.
        FilterFieldData fields = new FilterFieldData();
        DdTable cus = CawGlobal.getDDTable("cus");
        if (cus != null) {
            fields.addField(FilterField.createGroup("cus", "cus", cus.getMess()));
            for (String fieldName : cus.getColumn().keySet()) {
                // Key and system columns are left out, so users can filter only on business
                // columns, each keyed "table.column".
                if (!MacUtil.isIn(fieldName, "id", "hId", "beId", "useAccessWI", "ce01Module", "sysJson", "useAccess")) {
                    DdColumn field = cus.getColumn().get(fieldName);
                    fields.addField(FilterField.createField("cus." + fieldName
                            , "cus", field.getMess(), field.getDefPattern()));

                    addI18nFilterFields(fields, "cus", field);
                }
            }
        }
        DdTable cusship = CawGlobal.getDDTable("cusship");
        if (cusship != null) {
            fields.addField(FilterField.createGroup("cusship", "cusship", cusship.getMess()));
            for (String fieldName : cusship.getColumn().keySet()) {
                if (!MacUtil.isIn(fieldName, "id", "hId", "beId", "useAccessWI", "ce01Module", "sysJson", "useAccess")) {
                    DdColumn field = cusship.getColumn().get(fieldName);
                    fields.addField(FilterField.createField("cusship." + fieldName
                            , "cusship", field.getMess(), field.getDefPattern()));

                    addI18nFilterFields(fields, "cusship", field);
                }
            }
        }
        DdTable loc = CawGlobal.getDDTable("loc");
        if (loc != null) {
            fields.addField(FilterField.createGroup("loc", "loc", loc.getMess()));
            for (String fieldName : loc.getColumn().keySet()) {
                if (!MacUtil.isIn(fieldName, "id", "hId", "beId", "useAccessWI", "ce01Module", "sysJson", "useAccess")) {
                    DdColumn field = loc.getColumn().get(fieldName);
                    fields.addField(FilterField.createField("loc." + fieldName
                            , "loc", field.getMess(), field.getDefPattern()));

                    addI18nFilterFields(fields, "loc", field);
                }
            }
        }
        DdTable maindn = CawGlobal.getDDTable("maindn");
        if (maindn != null) {
            fields.addField(FilterField.createGroup("maindn", "maindn", maindn.getMess()));
            for (String fieldName : maindn.getColumn().keySet()) {
                if (!MacUtil.isIn(fieldName, "id", "hId", "beId", "useAccessWI", "ce01Module", "sysJson", "useAccess")) {
                    DdColumn field = maindn.getColumn().get(fieldName);
                    fields.addField(FilterField.createField("maindn." + fieldName
                            , "maindn", field.getMess(), field.getDefPattern()));

                    addI18nFilterFields(fields, "maindn", field);
                }
            }
        }
        DdTable remdn = CawGlobal.getDDTable("remdn");
        if (remdn != null) {
            fields.addField(FilterField.createGroup("remdn", "remdn", remdn.getMess()));
            for (String fieldName : remdn.getColumn().keySet()) {
                if (!MacUtil.isIn(fieldName, "id", "hId", "beId", "useAccessWI", "ce01Module", "sysJson", "useAccess")) {
                    DdColumn field = remdn.getColumn().get(fieldName);
                    fields.addField(FilterField.createField("remdn." + fieldName
                            , "remdn", field.getMess(), field.getDefPattern()));

                    addI18nFilterFields(fields, "remdn", field);
                }
            }
        }
        DdTable maintar = CawGlobal.getDDTable("maintar");
        if (maintar != null) {
            fields.addField(FilterField.createGroup("maintar", "maintar", maintar.getMess()));
            for (String fieldName : maintar.getColumn().keySet()) {
                if (!MacUtil.isIn(fieldName, "id", "hId", "beId", "useAccessWI", "ce01Module", "sysJson", "useAccess")) {
                    DdColumn field = maintar.getColumn().get(fieldName);
                    fields.addField(FilterField.createField("maintar." + fieldName
                            , "maintar", field.getMess(), field.getDefPattern()));

                    addI18nFilterFields(fields, "maintar", field);
                }
            }
        }
        DdTable remtar = CawGlobal.getDDTable("remtar");
        if (remtar != null) {
            fields.addField(FilterField.createGroup("remtar", "remtar", remtar.getMess()));
            for (String fieldName : remtar.getColumn().keySet()) {
                if (!MacUtil.isIn(fieldName, "id", "hId", "beId", "useAccessWI", "ce01Module", "sysJson", "useAccess")) {
                    DdColumn field = remtar.getColumn().get(fieldName);
                    fields.addField(FilterField.createField("remtar." + fieldName
                            , "remtar", field.getMess(), field.getDefPattern()));

                    addI18nFilterFields(fields, "remtar", field);
                }
            }
        }
        DdTable mainmove = CawGlobal.getDDTable("mainmove");
        if (mainmove != null) {
            fields.addField(FilterField.createGroup("mainmove", "mainmove", mainmove.getMess()));
            for (String fieldName : mainmove.getColumn().keySet()) {
                if (!MacUtil.isIn(fieldName, "id", "hId", "beId", "useAccessWI", "ce01Module", "sysJson", "useAccess")) {
                    DdColumn field = mainmove.getColumn().get(fieldName);
                    fields.addField(FilterField.createField("mainmove." + fieldName
                            , "mainmove", field.getMess(), field.getDefPattern()));

                    addI18nFilterFields(fields, "mainmove", field);
                }
            }
        }
        // Field order is group header, then its columns with each i18n column's language variants
        // right after it, table by table in the fixed order above.
        return fields;
    }

    /** update the filter condition */
    public void updateVarData() {
        // Nothing is stored while no row is selected, since row indexes start at 1.
        if (editFormulaIndex > 0) {
            SqlTable showTable = getEntity().getData("routet");
            // Overwrites the row's stored condition with the editor's current state, then relabels
            // that row's button from the new value.
            showTable.setValue(editFormulaIndex, "condFormula", MacJSONUtil.objectToJson(getFilterData()));
            updateCondBtn(showTable, editFormulaIndex);
        }
    }

    /** clear the filter condition */
    private void clearVarData() {
        clearVarData(true);
    }

    /**
     * clear the filter condition
     *
     * @param clearFormulaIndex   clear the editFormulaIndex
     */
    public void clearVarData(boolean clearFormulaIndex) {
        // Hides the editor and discards unsaved edits; callers that need to keep them must call
        // updateVarData first.
        setVariable("showCond", false);
        setFilterData(new FilterGroupDto());
        // Passing false keeps the row index, so a later click on the same row's button reopens
        // that row.
        if (clearFormulaIndex)
            editFormulaIndex = 0;
    }

    /** reset the filter condition */
    public void resetVarData() {
        // Acts only while the editor is shown, so it must follow setShowVariable.
        if (ConvertLib.toBoolean(getVariable("showCond"))) {
            SqlTable showTable = getEntity().getData("routet");
            if (!StringLib.isEmpty(showTable.getString(editFormulaIndex, "condFormula"))) {
                // Loads the row's stored JSON; an empty condFormula yields a fresh empty group
                // instead of a parse.
                setFilterData(MacJSONUtil.jsonToObject(showTable.getString(editFormulaIndex, "condFormula"), FilterGroupDto.class));
            } else {
                setFilterData(new FilterGroupDto());
            }
        }
    }

    /** set the show condition is true */
    private void setShowVariable() {
        setVariable("showCond", true);
    }

    /** {@inheritDoc} */
    @Override
    protected void initialized() {
        super.initialized();
    }

    /** {@inheritDoc} */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    /** {@inheritDoc} */
    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        prepareData(action);
    }

    /** {@inheritDoc} */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /** store the open filter condition before saving */
    public boolean beforeSaveAction(ModuleAction action) {
        // Writes an open editor's condition into its row so the save includes it; always returns
        // true, so saving is never blocked here.
        if (ConvertLib.toBoolean(getVariable("showCond"))) {
            updateVarData();
        }
        return true;
    }

    /**
     * set the data when after the action is performed.
     *
     * @param action the {@link ModuleAction}
     */
    private void prepareData(ModuleAction action) {
        // Labels come first; clearVarData then closes the editor and resets editFormulaIndex to 0,
        // so no row index from earlier data is reused.
        prepareUIData(action);
        clearVarData();
    }

    /**
     * prepare the Ui data when after the action is performed.
     *
     * @param action the {@link ModuleAction}
     */
    private void prepareUIData(ModuleAction action) {
        SqlTable routet = getEntity().getData("routet");
        // condBtn is a display-only column added to the loaded table to hold each row's button
        // caption.
        routet.addField(new SqlTableField("condBtn", String.class));
        updateCondBtn(getEntity().getData("routet"));
    }

    /** {@inheritDoc} */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if (tableName.equals("routet")) {
            // Labels a row after footer defaults are applied, e.g. a newly added row with no
            // condition shows the included-all text.
            updateCondBtn(getEntity().getData("routet"), rowIndex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        if (ve.getComponent().getId().equals("routet")) {
            // Empty input skips the duplicate-code check and is accepted without calling the
            // superclass check.
            if (ve.getNewValue().toString().isEmpty())
                return true;
            EditTable eTable = (EditTable) ve.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

            SqlTable routet = getEntity().getData("routet");

            if (eTable.getCellColumnName().equals("code")) {
                // Rejects a code already used on another routet row, adding a duplicate message
                // against the table component.
                if (MacWebUtil.validateDuplicate(routet
                        , "code", rowIndex, ve.getNewValue())) {
                    MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_vehd.subRoute");
                    return false;
                }
            }
        }
        return super.validateValue(ve);
    }

    /** {@inheritDoc} */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        if (vae.getComponent().getId().equals("routet")) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if (vae.getActionCommand().equals("condBtn")) {
                // When another row's editor is open, that row's edits are saved and the row
                // redrawn before switching, so they are not lost.
                if (editFormulaIndex != rowIndex && editFormulaIndex != 0) {
                    if (ConvertLib.toBoolean(getVariable("showCond"))) {
                        updateVarData();
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(editFormulaIndex));
                    }
                }
                // Clicking the open row's button again saves and closes it. Any other case opens
                // the editor on the clicked row. Example: open on row 2, click row 3: row 2 is
                // saved, index becomes 3, and row 3's JSON loads. Click row 3 again: it is saved,
                // hidden, and the index stays 3.
                if (editFormulaIndex == rowIndex && ConvertLib.toBoolean(getVariable("showCond"))) {
                    updateVarData();
                    clearVarData(false);
                } else {
                    setShowVariable();
                    editFormulaIndex = rowIndex;
                    resetVarData();
                }
                // Refreshes the clicked row's caption and redraws it so the button text reflects
                // the stored condition.
                updateCondBtn(getEntity().getData("routet"), rowIndex);
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                // refresh the footer panel
                WebUtil.update("footerPanel");
            }
        }
        else if (vae.getActionCommand().equals("langChanged")) {
            // Captions are message texts, so a language change relabels every row.
            updateCondBtn(getEntity().getData("routet"));
        }
        // Runs for every event after the route-specific handling above.
        super.actionPerformed(vae);
    }

    /**
     * update the condition button
     *
     * @param showSourceTable   the data table
     */
    private void updateCondBtn(SqlTable showSourceTable) {
        // Rows are 1-based, so the loop runs from 1 through size().
        for (int rec = 1; rec <= showSourceTable.size(); rec++) {
            updateCondBtn(showSourceTable, rec);
        }
    }

    /**
     * update the condition button
     *
     * @param showSourceTable   the data table
     * @param rec   the row index
     */
    private void updateCondBtn(SqlTable showSourceTable, int rec) {
        // A row counts as filtered only when condFormula is non-empty and differs from the
        // empty-group JSON; the caption is then the filter message, otherwise the included-all
        // message.
        boolean hasCondFormula = !StringLib.isEmpty(showSourceTable.getValueStr(rec, "condFormula"))
                && !showSourceTable.getValueStr(rec, "condFormula").equals(emptyFilterStr);
        showSourceTable.setValue(rec, "condBtn",
                CawGlobal.getMess(hasCondFormula ? "ce01_core.filter" : "ce01_core.includedAll"));
    }

    /**
     * For an i18n column used by the table, adds one field per configured language, keyed
     * "table.column_langKey" and labelled with the column message followed by the language
     * description in brackets; other columns add nothing.
     */
    public void addI18nFilterFields(FilterFieldData fields, String tableName, DdColumn column) {
        if (column.isI18nField() && MessLib.isUseI18n(tableName, column)) {
            String colKey = tableName + "." + column.getName() + "__lang";
            String mess = "#" + column.getMess() + "#(#thisLang#)";
            for (MyMessLang lang : info.getI18nLangList()) {
                colKey = tableName + "." + column.getName() + "_" + lang.getKey();
                mess = "#" + column.getMess() + "#(" + lang.getDesc() + ")";
                fields.addField(FilterField.createField(colKey
                        , tableName, mess, column.getDefPattern()));
            }
        }
    }
}
