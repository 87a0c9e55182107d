/*
 * Backs the quality-control plan screen. It keeps four detail tables (full, normal, tight and
 * reduced inspection) in step with the header's inspection method, sample plan and sample count.
 * Lifecycle hooks seed empty tables and set which fields are read-only. valueChange and
 * validateValue keep each table's size bands contiguous and make the last band end at maxNum.
 * Header edits that would wipe the tables first open a confirm dialog; dialogCallback then either
 * rebuilds the tables or restores the old value saved in a view variable. AQL columns are built
 * per configured option, and the footer add and delete hooks answer with the rowAction flag, which
 * the bean sets only around its own row changes.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.meta.aqloption.AqlOption;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.Option;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as trdgQcPlan and kept for the life of one view, so aqlOptions, qcLevelList and
 * rowAction persist across requests on the same page.
 */
@ManagedBean(name = "trdgQcPlan")
@ViewScoped
public class QcPlanBean extends MacModuleBean {

    private static final long serialVersionUID = 1L;
    /**
     * Filled by the constructor with one entry per item of the aqlOption pattern. Each entry
     * carries the column names acceptedQtyN and rejectedQtyN used by the detail tables, where N is
     * the item's value.
     */
    private List<AqlOption> aqlOptions = new ArrayList<AqlOption>();
    /**
     * Choices for the inspection level combo. resetQcLevel rebuilds the list from scratch, and it
     * stays null until that method first runs.
     */
    private List<ComboOption> qcLevelList;
    /**
     * Upper bound of the last size band. A sizeTo equal to this marks a row as the open-ended
     * final band, so editing a row to this value deletes every band after it.
     */
    int maxNum = 9999999;
    /**
     * Labels for samples one to nine in a multiple plan, indexed from zero. Every loop that reads
     * it caps multiSample at 9.
     */
    String[] sample = {"First", "Second", "Third", "Fourth", "Fifth", "Sixth", "Seventh", "Eighth", "Ninth"};

    /**
     * Builds aqlOptions from the global aqlOption pattern; an item with value 1 gives an entry
     * with value 1 and columns acceptedQty1 and rejectedQty1. The pattern is read once per bean,
     * and since the bean is view-scoped, each new view reads it again.
     */
    public QcPlanBean() {
        OptionsPattern pattern = (OptionsPattern) (Object) CawGlobal.getPattern("aqlOption");
        List<OptionItem> items = pattern.getItems();
        for (OptionItem item : items) {
            AqlOption aql = new AqlOption();
            aql.setValue(ConvertLib.toInteger(item.getValue()));
            aql.setLabel(item.getLabel());
            aql.setAcceptedQty("acceptedQty" + item.getValue());
            aql.setRejectedQty("rejectedQty" + item.getValue());
            aqlOptions.add(aql);
        }
    }

    @Override
    public void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(final ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
        enableFields();
    }

    @Override
    public void afterRead(final ModuleAction action) {
        super.afterRead(action);
        // Prepares only when the action's status parameter is true; a missing status counts as
        // false, so nothing is seeded or unlocked in that case.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
            enableFields();
        }
    }

    @Override
    public void afterRefresh(final ModuleAction action) {
        // Refresh reloads the tables, so they are reseeded if empty and the field and tab states
        // are applied again.
        super.afterRefresh(action);
        prepareData(action);
        enableFields();
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        final String actionName = action.getActionType().name();
        // A copy made with saveAs is stored with sysUse false. footerCellEditable locks the band
        // tables while sysUse is set, so this unlocks them on the copy.
        if (actionName.equals("saveAs")) {
            getMainData().setValue(1, "sysUse", false);
        }
    }

    @Override
    public void afterSaved(final ModuleAction action) {
        super.afterSaved(action);
        // Here a missing status counts as true and skips the call. prepareData only fills empty
        // tables, so rows that are already present stay as they are.
        if (!ConvertLib.toBoolean(action.getDataOrDefault(ModuleAction.ActionParam.status, true))) {
            prepareData(action);
        }
    }


    /**
     * Seeds each empty detail table, then refreshes tab states and AQL columns. multiSample comes
     * from the header, but when qcMth is sample it is forced to 1 for a single plan and 2 for a
     * double plan. For example, a double plan gives normalqc two rows, First and Second, each
     * spanning 2 to maxNum. A count outside 1 to 9 adds no rows to the three sample tables, and a
     * table the entity does not hold is skipped.
     */
    private void prepareData(final ModuleAction action) {
        SqlTable fullqc = getEntity().getData("fullqc");
        SqlTable normalqc = getEntity().getData("normalqc");
        SqlTable tightqc = getEntity().getData("tightqc");
        SqlTable reduceqc = getEntity().getData("reduceqc");
        SqlTable main = getMainData();
        String qcMth = main.getString(1, "qcMth");
        String samplePlan = main.getString(1, "samplePlan");
        // The stored number is truncated to an int, so 2.7 becomes 2.
        int multiSample = (int) main.getValueNum(1, "multiSample");
        if ("sample".equals(qcMth)) {
            if ("single".equals(samplePlan)) {
                multiSample = 1;
            } else if ("double".equals(samplePlan)) {
                multiSample = 2;
            }
        }
        // The full-inspection table gets a single band from 2 to maxNum with samplingPer 100,
        // whatever the sample plan.
        if (fullqc != null && fullqc.size() == 0) {
            int i = fullqc.addRow();
            fullqc.setValue(i, "sizeFrom", 2);
            fullqc.setValue(i, "sizeTo", maxNum);
            fullqc.setValue(i, "samplingPer", 100);
        }
        if (normalqc != null && normalqc.size() == 0) {
            if (multiSample == 1) {
                int index = normalqc.addRow();
                normalqc.setValue(index, "sizeFrom", 2);
                normalqc.setValue(index, "sizeTo", maxNum);
                normalqc.setValue(index, "sample", "Single");
                // footerDefault runs after the band is set and fills each rejectedQtyN from
                // acceptedQtyN.
                footerDefault("normalqc", index);
            } else if (multiSample > 1 && multiSample <= 9) {
                // One row per sample, labelled from the sample array. Three samples give the rows
                // First, Second and Third, all with the same band.
                for (int i = 1; i <= multiSample; i++) {
                    int index = normalqc.addRow();
                    normalqc.setValue(index, "sizeFrom", 2);
                    normalqc.setValue(index, "sizeTo", maxNum);
                    normalqc.setValue(index, "sample", sample[i - 1]);
                    footerDefault("normalqc", index);
                }
            }
        }

        if (tightqc != null && tightqc.size() == 0) {
            if (multiSample == 1) {
                int index = tightqc.addRow();
                tightqc.setValue(index, "sizeFrom", 2);
                tightqc.setValue(index, "sizeTo", maxNum);
                tightqc.setValue(index, "sample", "Single");
                footerDefault("tightqc", index);
            } else if (multiSample > 1 && multiSample <= 9) {
                for (int i = 1; i <= multiSample; i++) {
                    int index = tightqc.addRow();
                    tightqc.setValue(index, "sizeFrom", 2);
                    tightqc.setValue(index, "sizeTo", maxNum);
                    tightqc.setValue(index, "sample", sample[i - 1]);
                    footerDefault("tightqc", index);
                }
            }
        }

        if (reduceqc != null && reduceqc.size() == 0) {
            if (multiSample == 1) {
                final int index = reduceqc.addRow();
                reduceqc.setValue(index, "sizeFrom", 2);
                reduceqc.setValue(index, "sizeTo", maxNum);
                reduceqc.setValue(index, "sample", "Single");
                footerDefault("reduceqc", index);
            } else if (multiSample > 1 && multiSample <= 9) {
                for (int i = 1; i <= multiSample; i++) {
                    int index = reduceqc.addRow();
                    reduceqc.setValue(index, "sizeFrom", 2);
                    reduceqc.setValue(index, "sizeTo", maxNum);
                    reduceqc.setValue(index, "sample", sample[i - 1]);
                    footerDefault("reduceqc", index);
                }
            }
        }
        // Tabs and columns are refreshed even when no table needed seeding, so a record that was
        // read also gets its AQL columns shown.
        enableTabs();
        resetQcTable("normalqc");
        resetQcTable("tightqc");
        resetQcTable("reduceqc");
    }

    @Override
    protected void prepareForData() {
        super.prepareForData();
        resetQcLevel();
    }

    /**
     * True only inside the bean's own add and delete blocks. Each block sets it before triggering
     * table events and clears it right after.
     */
    boolean rowAction = false;

    public boolean isRowAction() {
        return rowAction;
    }

    public void setRowAction(boolean rowAction) {
        this.rowAction = rowAction;
    }

    @Override
    public boolean beforeFooterAddRow(String tableName, int rowIndex) {
        if (MacUtil.isIn(tableName, "normalqc", "tightqc", "reduceqc", "fullqc")) {
            return rowAction;
        }
        return super.beforeFooterAddRow(tableName, rowIndex);
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if (MacUtil.isIn(tableName, "normalqc", "tightqc", "reduceqc", "fullqc")) {
            return rowAction;
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }


    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        SqlTable main = getMainData();
        double normalRangeFrom = main.getDouble(1, "normalRangeFrom");
        double normalRangeTo = main.getDouble(1, "normalRangeTo");
        double tightRangeFrom = main.getDouble(1, "tightRangeFrom");
        double tightRangeTo = main.getDouble(1, "tightRangeTo");
        double reduceRangeFrom = main.getDouble(1, "reduceRangeFrom");
        double reduceRangeTo = main.getDouble(1, "reduceRangeTo");
        if ("sample".equals(columnName)) {
            if (main.getString(1, "samplePlan").equals("single")) {
                return false;
            }
        }
        if (columnName.startsWith("acceptedQty") || columnName.startsWith("rejectedQty")) {
            // Both prefixes, acceptedQty and rejectedQty, are eleven characters long, so the
            // substring is the option number; acceptedQty12 yields 12.
            int order = ConvertLib.toInteger(columnName.substring(11));
            if (tableName.equals("normalqc")) {
                return order >= normalRangeFrom && order <= normalRangeTo;
            } else if (tableName.equals("tightqc")) {
                return order >= tightRangeFrom && order <= tightRangeTo;
            } else if (tableName.equals("reduceqc")) {
                return order >= reduceRangeFrom && order <= reduceRangeTo;
            }
        }
        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (isIn(tableName, "normalqc", "tightqc", "reduceqc")) {
            if (getMainData().getBoolean(1, "sysUse")) {
                return false;
            }
            SqlTable footer = getEntity().getData(tableName);
            if (columnName.equals("sizeTo") || columnName.startsWith("sampleSize")) {
                return isIn(footer.getString(rowIndex, "sample"), "Single", "First");
            }
            if (columnName.startsWith("rejectedQty")) {
                return isIn(tableName, "reduceqc");
            }
        }

        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        if (isIn(tableName, "normalqc", "tightqc", "reduceqc")) {
            SqlTable footer = getEntity().getData(tableName);
            for (AqlOption aql : aqlOptions) {
                footer.setValue(rowIndex, aql.getRejectedQty(), footer.getValueNum(rowIndex, aql.getAcceptedQty()) + 1);
            }
        }
        super.footerDefault(tableName, rowIndex);
    }


    @Override
    public void valueChange(final ValueChangeEvent vce) {
        super.valueChange(vce);
        final UIComponent component = vce.getComponent();
        if ((getMTName() + "_qcMth").equals(component.getId())) {
            WebUtil.askif("changeQcMth", null, CawGlobal.getMess("ce01_trdg.clearDataWarn"), "");
            // The old value is kept in a view variable so that a No answer in dialogCallback can
            // put it back.
            setVariable("oldQcMth", (String) vce.getOldValue());
        } else if ((getMTName() + "_samplePlan").equals(component.getId())) {
            WebUtil.askif("changeSamplePlan", null, CawGlobal.getMess("ce01_trdg.clearDataWarn"), "");
            setVariable("oldSamplePlan", (String) vce.getOldValue());
        } else if ((getMTName() + "_multiSample").equals(component.getId())) {
            WebUtil.askif("changeMultiSample", null, CawGlobal.getMess("ce01_trdg.clearDataWarn"), "");
            setVariable("oldMultiSample", (double) vce.getOldValue());
        } else if ((getMTName() + "_qcStandard").equals(component.getId())) {
            if ("others".equals(vce.getNewValue())) {
                WebUtil.setReadonly(false, getMTName() + "_otherQcStd");
            } else {
                getMainData().setValue(1, "otherQcStd", "");
                WebUtil.setReadonly(true, getMTName() + "_otherQcStd");
            }
            WebUtil.update(getMTName() + "_otherQcStd");
        } else if ((getMTName() + "_qcClass").equals(component.getId())) {
            if ("others".equals(vce.getNewValue())) {
                WebUtil.setReadonly(false, getMTName() + "_otherQcClass");
            } else {
                getMainData().setValue(1, "otherQcClass", "");
                WebUtil.setReadonly(true, getMTName() + "_otherQcClass");
            }
            WebUtil.update(getMTName() + "_otherQcClass");
            // A new class changes which levels are allowed, so the level combo is rebuilt and
            // qcLevel may be reset.
            resetQcLevel();
        } else if ((getMTName() + "_qcLevel").equals(component.getId())) {
            if ("others".equals(vce.getNewValue())) {
                WebUtil.setReadonly(false, getMTName() + "_otherQcLvl");
            } else {
                getMainData().setValue(1, "otherQcLvl", "");
                WebUtil.setReadonly(true, getMTName() + "_otherQcLvl");
            }
            WebUtil.update(getMTName() + "_otherQcLvl");
        } else if (component instanceof EditTable) {
            final EditTable eTable = (EditTable) vce.getComponent();
            final String tableName = eTable.getTableName();
            final String columnName = eTable.getCellColumnName();
            // Rows are counted from 1 here, like the loops over size(), so a rowIndex equal to
            // size() is the last row.
            final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            EditTableModel model = getTableModel(tableName);
            if ("fullqc".equals(tableName)) {
                SqlTable fullqc = getEntity().getData("fullqc");
                double sizeTo = ConvertLib.toDouble(vce.getNewValue());
                if ("sizeTo".equals(columnName)) {
                    // A band closed at maxNum must be the last, so every row after it is deleted,
                    // working from the end backwards. With four rows and an edit on row 2, rows 4
                    // and 3 are removed. The table is reloaded only if at least one delete went
                    // through.
                    if (sizeTo == maxNum) {
                        setRowAction(true);
                        boolean reload = false;
                        for (int i = fullqc.size(); i > rowIndex; i--) {
                            eTable.setCellRowid(model.getRowId(i));
                            boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.delRow);
                            if (flag) {
                                reload = true;
                            }
                        }
                        setRowAction(false);
                        if (reload) {
                            MacWebUtil.reloadEditTable(eTable.getClientId());
                        }
                    } else {
                        setRowAction(true);
                        // Closing the last band below maxNum appends a new final band from sizeTo
                        // + 1 to maxNum; sizeTo 500 adds a row from 501 to maxNum. Editing an
                        // inner row instead moves only the next row's sizeFrom.
                        if (rowIndex == fullqc.size()) {
                            boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                            if (flag) {
                                int currentIndex = eTable.getNewIndex();
                                fullqc.setValue(currentIndex, "sizeFrom", sizeTo + 1);
                                fullqc.setValue(currentIndex, "sizeTo", maxNum);
                                eTable.fireTableRowUpdate(eTable.getModel().getRowId(currentIndex));
                            }
                        } else {
                            fullqc.setValue(rowIndex + 1, "sizeFrom", sizeTo + 1);
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex + 1));
                        }
                        setRowAction(false);
                    }

                }
            } else if (isIn(tableName, "normalqc", "tightqc", "reduceqc")) {
                final SqlTable main = getMainData();
                String samplePlan = main.getString(1, "samplePlan");
                int multiSample = (int) main.getValueNum(1, "multiSample");
                final SqlTable footer = getEntity().getData(tableName);
                if (columnName.equals("sizeTo")) {
                    double sizeTo = ConvertLib.toDouble(vce.getNewValue());
                    // In a single plan each row is its own band, handled like fullqc except that
                    // new rows are labelled Single. multiSample is then set to 1 so the group code
                    // below returns early.
                    if ("single".equals(samplePlan)) {
                        if (sizeTo == maxNum) {
                            setRowAction(true);
                            boolean reload = false;
                            for (int i = footer.size(); i > rowIndex; i--) {
                                eTable.setCellRowid(model.getRowId(i));
                                boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.delRow);
                                if (flag) {
                                    reload = true;
                                }
                            }
                            setRowAction(false);
                            if (reload) {
                                MacWebUtil.reloadEditTable(eTable.getClientId());
                            }
                        } else {
                            setRowAction(true);
                            if (rowIndex == footer.size()) {
                                boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                if (flag) {
                                    int currentIndex = eTable.getNewIndex();
                                    footer.setValue(currentIndex, "sizeFrom", sizeTo + 1);
                                    footer.setValue(currentIndex, "sizeTo", maxNum);
                                    footer.setValue(currentIndex, "sample", "Single");
                                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(currentIndex));
                                }
                            } else {
                                footer.setValue(rowIndex + 1, "sizeFrom", sizeTo + 1);
                                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex + 1));
                            }
                            setRowAction(false);
                        }
                        multiSample = 1;
                    } else if ("double".equals(samplePlan)) {
                        multiSample = 2;
                    }

                    // From here on, rows come in groups of multiSample, and the edited row is the
                    // first of its group because only Single and First rows accept sizeTo edits.
                    if (multiSample < 2) {
                        return;
                    }

                    // The other rows of the group copy the new sizeTo; with multiSample 3 and an
                    // edit on row 4, rows 5 and 6 get it.
                    for (int i = 1; i < multiSample; i++) {
                        footer.setValue(rowIndex + i, "sizeTo", sizeTo);
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex + i));
                    }
                    if (sizeTo == maxNum) {
                        setRowAction(true);
                        boolean reload = false;
                        // Deletes every row after the edited group, from the end back to row
                        // rowIndex + multiSample. With 9 rows, multiSample 3 and rowIndex 4, rows
                        // 9, 8 and 7 are removed.
                        for (int i = footer.size(); i > rowIndex + multiSample - 1; i--) {
                            eTable.setCellRowid(model.getRowId(i));
                            boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.delRow);
                            if (flag) {
                                reload = true;
                            }
                        }
                        setRowAction(false);
                        if (reload) {
                            MacWebUtil.reloadEditTable(eTable.getClientId());
                        }
                    } else if (rowIndex == footer.size() - multiSample + 1) {
                        setRowAction(true);
                        eTable.setCellRowid(eTable.getModel().getRowId(footer.size()));
                        for (int i = 1; i <= multiSample; i++) {
                            boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                            if (flag) {
                                int currentIndex = eTable.getNewIndex();
                                footer.setValue(currentIndex, "sizeFrom", sizeTo + 1);
                                footer.setValue(currentIndex, "sizeTo", maxNum);
                                footer.setValue(currentIndex, "sample", sample[i - 1]);
                                eTable.fireTableRowUpdate(eTable.getModel().getRowId(currentIndex));
                            }
                        }
                        setRowAction(false);
                    } else {
                        // Otherwise every row of the next group starts at sizeTo + 1; with
                        // rowIndex 1 and multiSample 2, rows 3 and 4 get the new sizeFrom.
                        for (int i = 0; i < multiSample; i++) {
                            footer.setValue(rowIndex + multiSample + i, "sizeFrom", sizeTo + 1);
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex + multiSample + i));
                        }
                    }
                } else if (columnName.startsWith("sampleSize")) {
                    if ("single".equals(samplePlan)) {
                        multiSample = 1;
                    } else if ("double".equals(samplePlan)) {
                        multiSample = 2;
                    }
                    if (multiSample < 2) {
                        return;
                    }

                    // A sample size set on the group's first row is copied to the group's other
                    // rows, and then every row of the table is redrawn.
                    for (int i = 1; i < multiSample; i++) {
                        footer.setValue(rowIndex + i, columnName, vce.getNewValue());
                    }
                    for (int k = 1; k <= footer.size(); k++){
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(k));
                    }
                } else if (columnName.startsWith("acceptedQty")) {
                    // Keeps the rejected count one above the accepted count for the same AQL
                    // order, as footerDefault does; with acceptedQty2 at 3, rejectedQty2 becomes
                    // 4.
                    int order = ConvertLib.toInteger(columnName.substring(11));
                    footer.setValue(rowIndex, "rejectedQty" + order, footer.getValueNum(rowIndex, "acceptedQty" + order) + 1);
                }
            }
        }
    }

    @Override
    public boolean validateValue(final ValidateEvent ve) {
        final UIComponent component = ve.getComponent();
        final Object value = ve.getNewValue();
        if ((getMTName() + "_normalRangeFrom").equals(component.getId())) {
            return ConvertLib.toDouble(value) <= getMainData().getValueNum(1, "normalRangeTo");
        } else if ((getMTName() + "_normalRangeTo").equals(component.getId())) {
            return ConvertLib.toDouble(value) >= getMainData().getValueNum(1, "normalRangeFrom");
        } else if ((getMTName() + "_tightRangeFrom").equals(component.getId())) {
            return ConvertLib.toDouble(value) <= getMainData().getValueNum(1, "tightRangeTo");
        } else if ((getMTName() + "_tightRangeTo").equals(component.getId())) {
            return ConvertLib.toDouble(value) >= getMainData().getValueNum(1, "tightRangeFrom");
        } else if ((getMTName() + "_reduceRangeFrom").equals(component.getId())) {
            return ConvertLib.toDouble(value) <= getMainData().getValueNum(1, "reduceRangeTo");
        } else if ((getMTName() + "_reduceRangeTo").equals(component.getId())) {
            return ConvertLib.toDouble(value) >= getMainData().getValueNum(1, "reduceRangeFrom");
        } else if (component instanceof EditTable) {
            final EditTable eTable = (EditTable) component;
            final String tableName = eTable.getTableName();
            final String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if ("fullqc".equals(tableName)) {
                SqlTable fullqc = getEntity().getData("fullqc");
                if ("sizeTo".equals(columnName)) {
                    double newValue = ConvertLib.toDouble(value);
                    if (newValue < fullqc.getValueNum(rowIndex, "sizeFrom")) {
                        return false;
                    }
                    // The next-band check is skipped for maxNum, since that edit deletes the later
                    // rows anyway, and for the last row. A next sizeTo of zero or less counts as
                    // unset. With the next band ending at 800, a value of 800 or more is refused.
                    if (newValue != maxNum && rowIndex < fullqc.size()) {
                        double nextSizeTo = fullqc.getValueNum(rowIndex + 1, "sizeTo");
                        if (nextSizeTo > 0 && newValue >= nextSizeTo) {
                            return false;
                        }
                    }
                }
            } else if (isIn(tableName, "normalqc", "tightqc", "reduceqc")) {
                SqlTable footer = getEntity().getData(tableName);
                if ("sizeTo".equals(columnName)) {
                    double newValue = ConvertLib.toDouble(value);
                    if (newValue < footer.getValueNum(rowIndex, "sizeFrom")) {
                        return false;
                    }
                    if (newValue != maxNum) {
                        SqlTable main = getMainData();
                        String samplePlan = main.getString(1, "samplePlan");
                        int multiSample = (int) main.getValueNum(1, "multiSample");
                        if ("single".equals(samplePlan)) {
                            multiSample = 1;
                        } else if ("double".equals(samplePlan)) {
                            multiSample = 2;
                        }

                        // In a sample table the next band starts multiSample rows on, because each
                        // group holds one row per sample; with multiSample 2 and an edit on row 1,
                        // row 3 is compared.
                        double nextSizeTo = footer.getValueNum(rowIndex + multiSample, "sizeTo");
                        if (nextSizeTo > 0 && newValue >= nextSizeTo) {
                            return false;
                        }
                    }
                } else if (columnName.startsWith("sampleSize")) {
                    return ConvertLib.toDouble(value) <= footer.getValueNum(rowIndex, "sizeTo");
                } else if (columnName.startsWith("acceptedQty")) {
                    return ConvertLib.toDouble(value) <= footer.getValueNum(rowIndex, "sampleSize");
                } else if (columnName.startsWith("rejectedQty")) {
                    int order = ConvertLib.toInteger(columnName.substring(11));
                    return ConvertLib.toDouble(value) >= footer.getValueNum(rowIndex, "acceptedQty" + order);
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void dialogCallback(final ViewActionEvent vae) {
        super.dialogCallback(vae);
        final CawDialog dialog = (CawDialog) vae.getSource();
        if ("changeQcMth".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                SqlTable main = getMainData();
                // Full inspection locks the sampling fields and sets standard, class and level to
                // others, unlocking the three free-text fields. resetQcLevel then leaves the level
                // combo with only the others entry.
                if ("full".equals(main.getString(1, "qcMth"))) {
                    WebUtil.setReadonly(true, "qcplan_samplePlan", "qcplan_multiSample", "qcplan_qcStandard", "qcplan_qcClass", "qcplan_qcLevel");
                    main.setValue(1, "qcStandard", "others");
                    main.setValue(1, "qcClass", "others");
                    main.setValue(1, "qcLevel", "others");
                    WebUtil.setReadonly(false, "qcplan_otherQcStd", "qcplan_otherQcClass", "qcplan_otherQcLvl");
                    resetQcLevel();
                } else {
                    // For a sampling method the fields are unlocked again, but the sample count
                    // stays editable only for a multiple plan.
                    WebUtil.setReadonly(false, "qcplan_samplePlan", "qcplan_qcStandard", "qcplan_qcClass", "qcplan_qcLevel");
                    WebUtil.setReadonly(!main.getString(1, "samplePlan").equals("multiple"),
                            "qcplan_multiSample");
                }
                // The tables are rebuilt for the new method before enableTabs switches the enabled
                // tabs and opens the full or normal one.
                clearFooterData();
                WebUtil.update("mainHeader");
                enableTabs();
            } else {
                // No restores the method held before the change, so the tables keep matching it.
                getMainData().setValue(1, "qcMth", getVariable("oldQcMth"));
                WebUtil.update(getMTName() + "_qcMth");
            }
        } else if ("changeSamplePlan".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if ("multiple".equals(getMainData().getString(1, "samplePlan"))) {
                    WebUtil.setReadonly(false, getMTName() + "_multiSample");
                } else {
                    WebUtil.setReadonly(true, getMTName() + "_multiSample");
                }
                WebUtil.update(getMTName() + "_multiSample");
                // A new plan changes how many rows each band group holds, so all four tables are
                // rebuilt.
                clearFooterData();
            } else {
                getMainData().setValue(1, "samplePlan", getVariable("oldSamplePlan"));
                WebUtil.update(getMTName() + "_samplePlan");
            }
        } else if ("changeMultiSample".equals(dialog.getDialogName())) {
            //change multiSample then clear full/normal/tight/reduce data and set footer one
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooterData();
            } else {
                getMainData().setValue(1, "multiSample", getVariable("oldMultiSample"));
                WebUtil.update(getMTName() + "_multiSample");
            }
        } else if ("refreshNormal".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // After confirmation, only this table's AQL columns are hidden and shown again;
                // its row data is not changed.
                resetQcTable("normalqc");
                WebUtil.update("normalqc");
            }
        } else if ("refreshTight".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                resetQcTable("tightqc");
                WebUtil.update("tightqc");
            }
        } else if ("refreshReduce".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                resetQcTable("reduceqc");
                WebUtil.update("reduceqc");
            }
        } else if ("askOpen".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Yes reads the record whose id is held in the newValue view variable and redraws
                // the form; No blanks the code field.
                getModuleController().readRecord((Long) getVariable("newValue"));
                WebUtil.update("qcPlanForm");
            } else {
                getMainData().setString(1, "code", "");
                WebUtil.update(getMTName() + "_code");
            }
        }
    }

    /**
     * Rebuilds the level choices from qcClass and forces qcLevel into them. Special offers S-1 to
     * S-4 with values S1 to S4, and a level not starting with S becomes S1. General offers I, II
     * and III with values 1 to 3, and anything else becomes 1. Any other class offers only others
     * and always sets it, so switching from general level 2 to special gives S1.
     */
    public void resetQcLevel() {
        SqlTable mainData = getMainData();
        qcLevelList = new ArrayList<ComboOption>();
        if ("special".equals(mainData.getString(1, "qcClass"))) {
            for (int i = 1; i <= 4; i++) {
                final ComboOption option = new ComboOption();
                option.setLabel("S-" + i);
                option.setValue("S" + i);
                option.setType("option");
                qcLevelList.add(option);
            }
            if (!mainData.getString(1, "qcLevel").startsWith("S")) {
                mainData.setValue(1, "qcLevel", "S1");
            }
        } else if ("general".equals(mainData.getString(1, "qcClass"))) {
            ComboOption option = new ComboOption();
            option.setLabel("I");
            option.setValue("1");
            option.setType("option");
            qcLevelList.add(option);

            option = new ComboOption();
            option.setLabel("II");
            option.setValue("2");
            option.setType("option");
            qcLevelList.add(option);

            option = new ComboOption();
            option.setLabel("III");
            option.setValue("3");
            option.setType("option");
            qcLevelList.add(option);

            if (!isIn(mainData.getString(1, "qcLevel"), "1", "2", "3")) {
                mainData.setValue(1, "qcLevel", "1");
            }
        } else {
            ComboOption option = new ComboOption();
            // The label is bound to a message key through a decorator instead of fixed text.
            option.setValueExpression("label", new MessAttributeDecorator("ce01_trdg.others"));
            option.setValue("others");
            option.setType("option");
            qcLevelList.add(option);
            mainData.setValue(1, "qcLevel", "others");
        }
        // The free-text level field is unlocked only when the final level is others, whichever
        // branch set it.
        WebUtil.setReadonly(!"others".equals(mainData.getString(1, "qcLevel")), "qcplan_otherQcLvl");
        WebUtil.update("qcplan_qcLevel", "qcplan_otherQcLvl");
    }

    @Override
    public void actionPerformed(final ViewActionEvent vae) {
        super.actionPerformed(vae);
        final String command = vae.getActionCommand();
        if ("refreshNormal".equals(command)) {
            WebUtil.askif("refreshNormal", null, CawGlobal.getMess("ce01_trdg.refreshAQLInfo"), "");
        } else if ("refreshTight".equals(command)) {
            WebUtil.askif("refreshTight", null, CawGlobal.getMess("ce01_trdg.refreshAQLInfo"), "");
        } else if ("refreshReduce".equals(command)) {
            WebUtil.askif("refreshReduce", null, CawGlobal.getMess("ce01_trdg.refreshAQLInfo"), "");
        }
    }

    @Override
    public void lookupParameter(final LookupDecorateEvent event) {
        final StParameter param = (StParameter) event.getSource();
        event.getComponentId();
    }

    /**
     * Sends client-side jQuery that toggles the disabled class on the four tabs and their links,
     * found by their data-mess key. Full inspection enables only the full tab and clicks it open.
     * Any other method disables the full tab, enables the other three and opens the normal tab.
     */
    private void enableTabs() {
        boolean enabled = getMainData().getString(1, "qcMth").equals("full");
        if (enabled) {
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.fullQc']\").removeClass(\"disabled\");" +
                    "$(\"li[data-mess='ce01_trdg.fullQc']\").children(\"a.nav-link\").removeClass(\"disabled\");");
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.normalQc']\").addClass(\"disabled\");" +
                    "$(\"li[data-mess='ce01_trdg.normalQc']\").children(\"a.nav-link\").addClass(\"disabled\");");
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.tightQc']\").addClass(\"disabled\");" +
                    "$(\"li[data-mess='ce01_trdg.tightQc']\").children(\"a.nav-link\").addClass(\"disabled\");");
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.reduceQc']\").addClass(\"disabled\");" +
                    "$(\"li[data-mess='ce01_trdg.reduceQc']\").children(\"a.nav-link\").addClass(\"disabled\");");
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.fullQc']\").children(\"a.nav-link\").trigger('click.bs.tab.data-api');");
        } else {
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.fullQc']\").addClass(\"disabled\");" +
                    "$(\"li[data-mess='ce01_trdg.fullQc']\").children(\"a.nav-link\").addClass(\"disabled\");");
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.normalQc']\").removeClass(\"disabled\");" +
                    "$(\"li[data-mess='ce01_trdg.normalQc']\").children(\"a.nav-link\").removeClass(\"disabled\");");
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.tightQc']\").removeClass(\"disabled\");" +
                    "$(\"li[data-mess='ce01_trdg.tightQc']\").children(\"a.nav-link\").removeClass(\"disabled\");");
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.reduceQc']\").removeClass(\"disabled\");" +
                    "$(\"li[data-mess='ce01_trdg.reduceQc']\").children(\"a.nav-link\").removeClass(\"disabled\");");
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.normalQc']\").children(\"a.nav-link\").trigger('click.bs.tab.data-api');");
        }
    }

    /**
     * Sets read-only states from the header alone, without changing any data. Each others text
     * field follows its combo, the sample count is editable only for a multiple plan, and full
     * inspection locks the sampling fields. The sampling branch leaves multiSample alone, so its
     * state from the samplePlan check stands.
     */
    private void enableFields() {
        if ("others".equals(getMainData().getValueStr(1, "qcStandard"))) {
            WebUtil.setReadonly(false, getMTName() + "_otherQcStd");
        } else {
            WebUtil.setReadonly(true, getMTName() + "_otherQcStd");
        }
        if ("others".equals(getMainData().getValueStr(1, "qcClass"))) {
            WebUtil.setReadonly(false, getMTName() + "_otherQcClass");
        } else {
            WebUtil.setReadonly(true, getMTName() + "_otherQcClass");
        }
        if ("others".equals(getMainData().getValueStr(1, "qcLevel"))) {
            WebUtil.setReadonly(false, getMTName() + "_otherQcLvl");
        } else {
            WebUtil.setReadonly(true, getMTName() + "_otherQcLvl");
        }
        if ("multiple".equals(getMainData().getValueStr(1, "samplePlan"))) {
            WebUtil.setReadonly(false, getMTName() + "_multiSample");
        } else {
            WebUtil.setReadonly(true, getMTName() + "_multiSample");
        }
        if ("full".equals(getMainData().getValueStr(1, "qcMth"))) {
            WebUtil.setReadonly(true, "qcplan_samplePlan", "qcplan_multiSample", "qcplan_qcStandard", "qcplan_qcClass", "qcplan_qcLevel");
        } else {
            WebUtil.setReadonly(false, "qcplan_samplePlan", "qcplan_qcStandard", "qcplan_qcClass", "qcplan_qcLevel");
        }
    }

    public List<AqlOption> getAqlOptions() {
        return aqlOptions;
    }

    public void setAqlOptions(List<AqlOption> aqlOptions) {
        this.aqlOptions = aqlOptions;
    }


    /**
     * Bound to the level combo; resetQcLevel replaces the list instead of editing it in place.
     */
    public List<ComboOption> getQcLevelList() {
        return qcLevelList;
    }

    public void setQcLevelList(List<ComboOption> qcLevelList) {
        this.qcLevelList = qcLevelList;
    }

    /**
     * Empties and reseeds all four tables, unlike prepareData, which fills only empty ones. fullqc
     * gets one band from 0 to maxNum, and each sample table gets one row from 2 to maxNum. For a
     * sampling method that row is labelled Single or First, and plans with 2 to 9 samples get
     * further rows Second onward, added to the three tables in turn. A triple plan ends with three
     * rows per table. AQL columns and all four tables are then refreshed.
     */
    public void clearFooterData() {
        SqlTable main = getMainData();
        SqlTable fullqc = getEntity().getData("fullqc");
        SqlTable normalqc = getEntity().getData("normalqc");
        SqlTable tightqc = getEntity().getData("tightqc");
        SqlTable reduceqc = getEntity().getData("reduceqc");
        int index = 0;
        fullqc.clear();
        index = fullqc.addRow();
        fullqc.setValue(index, "sizeFrom", 0);
        fullqc.setValue(index, "sizeTo", maxNum);
        fullqc.setValue(index, "samplingPer", 100);

        normalqc.clear();
        index = normalqc.addRow();
        normalqc.setValue(index, "sizeFrom", 2);
        normalqc.setValue(index, "sizeTo", maxNum);

        footerDefault("normalqc", index);

        tightqc.clear();
        index = tightqc.addRow();
        tightqc.setValue(index, "sizeFrom", 2);
        tightqc.setValue(index, "sizeTo", maxNum);

        footerDefault("tightqc", index);

        reduceqc.clear();
        index = reduceqc.addRow();
        reduceqc.setValue(index, "sizeFrom", 2);
        reduceqc.setValue(index, "sizeTo", maxNum);
        footerDefault("reduceqc", index);

        String qcMth = main.getString(1, "qcMth");
        String samplePlan = main.getString(1, "samplePlan");
        int multiSample = (int) main.getValueNum(1, "multiSample");
        if ("sample".equals(qcMth)) {
            if ("single".equals(samplePlan)) {
                normalqc.setValue(index, "sample", "Single");
                tightqc.setValue(index, "sample", "Single");
                reduceqc.setValue(index, "sample", "Single");
                multiSample = 1;
            } else if ("double".equals(samplePlan)) {
                multiSample = 2;
            }
            // A multiple plan with a count outside 2 to 9 leaves each sample table with one row
            // and no sample label.
            if (multiSample > 1 && multiSample <= 9) {
                normalqc.setValue(index, "sample", "First");
                tightqc.setValue(index, "sample", "First");
                reduceqc.setValue(index, "sample", "First");
                // Starts at 2 because the first row already exists; sample[i - 1] gives Second for
                // i = 2.
                for (int i = 2; i <= multiSample; i++) {
                    index = normalqc.addRow();
                    normalqc.setValue(index, "sizeFrom", 2);
                    normalqc.setValue(index, "sizeTo", maxNum);
                    normalqc.setValue(index, "sample", sample[i - 1]);
                    footerDefault("normalqc", index);

                    index = tightqc.addRow();
                    tightqc.setValue(index, "sizeFrom", 2);
                    tightqc.setValue(index, "sizeTo", maxNum);
                    tightqc.setValue(index, "sample", sample[i - 1]);
                    footerDefault("tightqc", index);

                    index = reduceqc.addRow();
                    reduceqc.setValue(index, "sizeFrom", 2);
                    reduceqc.setValue(index, "sizeTo", maxNum);
                    reduceqc.setValue(index, "sample", sample[i - 1]);
                    footerDefault("reduceqc", index);
                }
            }
        }
        resetQcTable("normalqc");
        resetQcTable("reduceqc");
        resetQcTable("tightqc");
        WebUtil.update("fullqc", "normalqc", "tightqc", "reduceqc");
    }

    /**
     * int sampleSizeOrder==0表示所有sampleSize都要算
     *
     * @param tableName
     * @param sampleSizeOrder
     */
    public void calcCumuSampleSize(String tableName, int sampleSizeOrder) {
        // tableName all processes the three sample tables; any other value processes only the
        // named one. A positive order limits the work to that AQL column, so order 2 on normalqc
        // fills only cumuSampleSize2. Otherwise the table's header range decides which columns are
        // summed.
        SqlTable main = getMainData();
        if (isIn(tableName, "all", "normalqc")) {
            SqlTable normalqc = getEntity().getData("normalqc");
            int rangeFrom = sampleSizeOrder > 0 ? sampleSizeOrder : (int) main.getValueNum(1, "normalRangeFrom");
            int rangeTo = sampleSizeOrder > 0 ? sampleSizeOrder : (int) main.getValueNum(1, "normalRangeTo");
            for (int i = rangeFrom; i <= rangeTo; i++) {
                double sumSampleSize = 0;
                for (int j = 1; j <= normalqc.size(); j++) {
                    // The running total restarts at each "Single" or "First" row, every row adds
                    // its sample size, and each row stores the total reached so far in its group.
                    // With sample sizes 5 and 5 on a First and a Second row, the rows get 5 and 10.
                    if (isIn(normalqc.getString(j, "sample"), "Single", "First")) {
                        sumSampleSize = 0;
                    }
                    sumSampleSize += normalqc.getValueNum(j, "sampleSize" + i);
                    normalqc.setValue(j, "cumuSampleSize" + i, sumSampleSize);
                }
            }
        }
        if (isIn(tableName, "all", "tightqc")) {
            SqlTable tightqc = getEntity().getData("tightqc");
            int rangeFrom = sampleSizeOrder > 0 ? sampleSizeOrder : (int) main.getValueNum(1, "tightRangeFrom");
            int rangeTo = sampleSizeOrder > 0 ? sampleSizeOrder : (int) main.getValueNum(1, "tightRangeTo");
            for (int i = rangeFrom; i <= rangeTo; i++) {
                double sumSampleSize = 0;
                for (int j = 1; j <= tightqc.size(); j++) {
                    // Same grouping rule as the normal table: each Single or First row starts a
                    // new running total.
                    if (isIn(tightqc.getString(j, "sample"), "Single", "First")) {
                        sumSampleSize = 0;
                    }
                    sumSampleSize += tightqc.getValueNum(j, "sampleSize" + i);
                    tightqc.setValue(j, "cumuSampleSize" + i, sumSampleSize);
                }
            }
        }
        if (isIn(tableName, "all", "reduceqc")) {
            SqlTable reduceqc = getEntity().getData("reduceqc");
            int rangeFrom = sampleSizeOrder > 0 ? sampleSizeOrder : (int) main.getValueNum(1, "reduceRangeFrom");
            int rangeTo = sampleSizeOrder > 0 ? sampleSizeOrder : (int) main.getValueNum(1, "reduceRangeTo");
            for (int i = rangeFrom; i <= rangeTo; i++) {
                double sumSampleSize = 0;
                for (int j = 1; j <= reduceqc.size(); j++) {
                    if (isIn(reduceqc.getString(j, "sample"), "Single", "First")) {
                        sumSampleSize = 0;
                    }
                    sumSampleSize += reduceqc.getValueNum(j, "sampleSize" + i);
                    reduceqc.setValue(j, "cumuSampleSize" + i, sumSampleSize);
                }
            }
        }
    }

    /**
     * clearTableColumn marks every AQL column sysColumn true, then resetShowColumn sets it false
     * again for each current option. Columns with other numbers keep the true mark.
     */
    public void resetQcTable(String compId) {
        clearTableColumn(compId);
        resetShowColumn(compId);
    }

    public void clearTableColumn(String compId) {
        // Does nothing when no table with this id is found in the view.
        final EditTable eTable = (EditTable) WebUtil.findComponent(compId);
        if (eTable != null) {
            final List<String> fieldsName = eTable.getColumnKey();
            for (int i = 0; i < fieldsName.size(); i++) {
                String colname = fieldsName.get(i);
                if ((colname.startsWith("rejectedQty") || colname.startsWith("acceptedQty")) && eTable.getColumn(colname) != null) {
                    eTable.getColumn(colname).addAttribute("sysColumn", true);
                }
            }
        }
    }

    /**
     * For each AQL option in order, makes sure a column group and an accepted and rejected column
     * exist, creating missing columns as 100-wide number columns. It chains afterColumn so the
     * columns follow sampleSize in option order: acceptedQty1, rejectedQty1, acceptedQty2 and so
     * on. getColumnInfo runs once after every option is applied.
     */
    public void resetShowColumn(String compId) {
        final EditTable eTable = (EditTable) WebUtil.findComponent(compId);
        if (eTable != null) {
            String lastField = "sampleSize";
            int index = 0;
            for (AqlOption aql : aqlOptions) {
                index++;
                boolean newGroup = false;
                // Option k uses column group k + 2, so the first option's group is group 3. A
                // missing group is created, and the columns added for it are wrapped in
                // startOption and endOption.
                Option group = eTable.getColumnGroup(index + 2);
                if (group == null) {
                    group = new Option("columnGroup");
                    eTable.addOption(group);
                    newGroup = true;
                }
                // The group label is set on every call, so a relabelled option shows its current
                // label even on an existing group.
                group.addAttribute("label", aql.getLabel());
                if (newGroup) {
                    eTable.startOption("columnGroup");
                }

                Option acceptedColumn = eTable.getColumn(aql.getAcceptedQty());
                if (acceptedColumn == null) {
                    acceptedColumn = new Option("tableColumn");
                    acceptedColumn.addAttribute("columnName", aql.getAcceptedQty());
                    acceptedColumn.addAttribute("label", "ce01_trdg.acceptedQty");
                    acceptedColumn.addAttribute("edittype", "cawNum");
                    acceptedColumn.addAttribute("pattern", "number7_0");
                    acceptedColumn.addAttribute("width", 100);
                    eTable.addOption(acceptedColumn);
                }
                // sysColumn false and afterColumn are applied to existing columns as well as new
                // ones, which undoes clearTableColumn's mark and restores the order.
                acceptedColumn.addAttribute("sysColumn", false);
                acceptedColumn.addAttribute("afterColumn", lastField);
                lastField = aql.getAcceptedQty();

                Option rejectedColumn = eTable.getColumn(aql.getRejectedQty());
                if (rejectedColumn == null) {
                    rejectedColumn = new Option("tableColumn");
                    rejectedColumn.addAttribute("columnName", aql.getRejectedQty());
                    rejectedColumn.addAttribute("label", "ce01_trdg.rejectedQty");
                    rejectedColumn.addAttribute("edittype", "cawNum");
                    rejectedColumn.addAttribute("pattern", "number7_0");
                    rejectedColumn.addAttribute("width", 100);
                    eTable.addOption(rejectedColumn);
                }
                rejectedColumn.addAttribute("sysColumn", false);
                rejectedColumn.addAttribute("afterColumn", lastField);
                lastField = aql.getRejectedQty();

                if (newGroup) {
                    eTable.endOption("columnGroup");
                }
            }
            eTable.getColumnInfo();
        }
    }
}
