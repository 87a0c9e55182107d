package com.zaldator.bean.view;

import com.zaldator.web.ViewListener;
import com.zaldator.web.component.edittable.EditTableModel;

/**
 * A listener of a module screen: besides the view events it hears each record action, before and
 * after it runs. The defaults do nothing and let the action go on.
 */
public interface ModuleViewListener extends ViewListener {

    /**
     * Called before any record action; false cancels it.
     */
    default boolean beforeAction(ModuleAction action) {
        return true;
    }

    default void beforeCreate(ModuleAction action) {
    }

    default void afterCreated(ModuleAction action) {
    }

    default void beforeRead(ModuleAction action) {
    }

    default void afterRead(ModuleAction action) {
    }

    default void beforeRefresh(ModuleAction action) {
    }

    default void afterRefresh(ModuleAction action) {
    }

    default void beforeSave(ModuleAction action) {
    }

    default void afterSaved(ModuleAction action) {
    }

    default void afterDelete(ModuleAction action) {
    }

    default void beforeSaveTemplate(ModuleAction action) {
    }

    /* Helpers of a module listener that takes part in the screen's calculations; the screen's bean
       and the listeners call them on each other. */

    default void prepareForData(ModuleAction action) {
    }

    default EditTableModel getTableModel(String tableName) {
        return null;
    }

    default boolean hasTableData() {
        return false;
    }

    default void askClearUnmatchCusData(String changeType) {
    }

    default void askClearUnmatchVenData(String changeType) {
    }

    default void clearUnmatchCliFooter() {
    }

    default long getCliId() {
        return 0;
    }

    default void assign_cus() {
    }

    default void assign_ven() {
    }

    default void assign_cur() {
    }

    default void setCurSym() {
    }

    default void updateSummaryUI() {
    }

    default void setRateField() {
    }

    default void setRateField(String curFieldName, String dateField) {
    }

    default void setRateField(String curFieldName, String rateFieldName, String rateFieldId, String dateField) {
    }
}
