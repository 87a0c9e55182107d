package com.zaldator.bean.view;

import com.zaldator.web.ViewListener;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.web.component.edittable.EditTableModel;

import java.util.List;

public interface ModuleViewListener extends ViewListener {

    default void afterRead(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    default void handlerDraftTemplate(SqlEntity arg0, List<CheckMsg> arg1, boolean arg2) {
        throw new UnsupportedOperationException();
    }

    default void updateSummaryUI() {
        throw new UnsupportedOperationException();
    }

    default void handlerDraftTemplate(SqlEntity arg0, List<CheckMsg> arg1) {
        throw new UnsupportedOperationException();
    }

    default void setRateField(String arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    default void askClearUnmatchCusData(String arg0) {
        throw new UnsupportedOperationException();
    }

    default void beforeRefresh(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    default void askClearUnmatchVenData(String arg0) {
        throw new UnsupportedOperationException();
    }

    default EditTableModel getTableModel(String arg0) {
        throw new UnsupportedOperationException();
    }

    default boolean hasTableData() {
        throw new UnsupportedOperationException();
    }

    default void setCurSym() {
        throw new UnsupportedOperationException();
    }

    default void assign_cur() {
        throw new UnsupportedOperationException();
    }

    default void setRateField() {
        throw new UnsupportedOperationException();
    }

    default void afterSaved(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    default void beforeCreate(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    default boolean beforeAction(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    default void beforeRead(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    default void beforeSave(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    default void clearUnmatchCliFooter() {
        throw new UnsupportedOperationException();
    }

    default long getCliId() {
        throw new UnsupportedOperationException();
    }

    default void prepareForData(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    default void setRateField(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    default void beforeSaveTemplate(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    default void assign_ven() {
        throw new UnsupportedOperationException();
    }

    default void afterRefresh(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    default void afterCreated(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }
}
