package com.zaldator.web.component.edittable.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.entity.UpdateColumn;
import com.zaldator.web.component.inputselect.InputSelectInfo;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface TableActionListener {

    default void afterBatchUpdate(String arg0, int arg1, UpdateColumn arg2) {
        throw new UnsupportedOperationException();
    }

    default boolean isCellVisible(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    default void afterBatchUpdate(String arg0, int arg1, List<UpdateColumn> arg2) {
        throw new UnsupportedOperationException();
    }

    default String getCellStyleClass(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    default String getLookupSearchType(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    default String getCellStyle(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    default String getRowStyleClass(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    default List<OptionItem> getComboOption(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    default boolean beforeAction(TableAction arg0) {
        throw new UnsupportedOperationException();
    }

    default boolean isCellRequired(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    default TreeComboData getTreeOption(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    default boolean beforeBatchUpdate(String arg0, int arg1, List<UpdateColumn> arg2) {
        throw new UnsupportedOperationException();
    }

    default void assignedLookupData(String arg0, int arg1, SqlTable arg2, int arg3) {
        throw new UnsupportedOperationException();
    }

    default long getLookupBeId(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    default String getLookupType(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    default boolean beforeBatchUpdate(String arg0, int arg1, UpdateColumn arg2) {
        throw new UnsupportedOperationException();
    }

    default String getRowStyle(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    default boolean isCellEditable(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    default void afterAction(TableAction arg0) {
        throw new UnsupportedOperationException();
    }

    default boolean isShowLookupIcon(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    default int getNumberDecimal(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    default InputSelectInfo getInputSelectInfo(String arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    default void afterDupCol(String arg0, int arg1, int arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    default boolean isActionEnable(String arg0, int arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    default void appendNewRecordParam(JSONObject arg0, String arg1, int arg2, String arg3) {
        throw new UnsupportedOperationException();
    }
}
