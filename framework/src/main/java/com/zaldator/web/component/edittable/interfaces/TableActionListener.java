/*
 * Edit table models call these hooks around row actions and batch column updates, and ask them how
 * to draw and edit each cell. An implementation overrides only the methods it needs. Each before
 * hook returns a boolean that decides whether the step goes on, and its after hook hears the same
 * arguments once the step is done. The query methods are keyed by table name and column name, and
 * most of them also by row index.
 */
package com.zaldator.web.component.edittable.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.entity.UpdateColumn;
import com.zaldator.web.component.inputselect.InputSelectInfo;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * A listener of an edit table model: it may refuse row actions and hears them done, and it is
 * asked how each cell is shown and edited. The defaults let every action go on, leave each cell
 * as its column defines it (null, "" or -1 for no opinion) and do nothing on a notification.
 */
public interface TableActionListener {

    /**
     * The action carries its type, its source, the edit table and the request parameters, so one
     * override can tell all actions apart; returning false refuses the action.
     */
    default boolean beforeAction(TableAction action) {
        return true;
    }

    default void afterAction(TableAction action) {
    }

    /**
     * Batch form that covers several columns of one row at once; the overload taking a single
     * UpdateColumn covers one column.
     */
    default boolean beforeBatchUpdate(String tableName, int rowIndex, List<UpdateColumn> columns) {
        return true;
    }

    default void afterBatchUpdate(String tableName, int rowIndex, List<UpdateColumn> columns) {
    }

    /**
     * Single-column counterpart of the list overload above, with the same meaning for its boolean
     * result.
     */
    default boolean beforeBatchUpdate(String tableName, int rowIndex, UpdateColumn column) {
        return true;
    }

    default void afterBatchUpdate(String tableName, int rowIndex, UpdateColumn column) {
    }

    default void afterDupCol(String tableName, int orgIndex, int tarIndex, String columnName) {
    }

    default void assignedLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
    }

    /**
     * The JSONObject is passed in for the implementation to add entries to; the default adds
     * nothing.
     */
    default void appendNewRecordParam(JSONObject param, String tableName, int rowIndex, String columnName) {
    }

    /**
     * Takes no row index, so the answer holds for the column in every row.
     */
    default boolean isCellVisible(String tableName, String columnName) {
        return true;
    }

    default boolean isCellEditable(String tableName, int rowIndex, String columnName) {
        return true;
    }

    /** Whether the cell shows masked, as a field that the user's right censors. */
    default boolean isCellCensored(String tableName, int rowIndex, String columnName) {
        return false;
    }

    /**
     * Like visibility, this is asked per column, not per row.
     */
    default boolean isCellRequired(String tableName, String columnName) {
        return false;
    }

    default boolean isShowLookupIcon(String tableName, int rowIndex, String columnName) {
        return true;
    }

    /**
     * The action is a plain string, so one override can enable or disable each action cell by
     * cell.
     */
    default boolean isActionEnable(String tableName, int rowIndex, String columnName, String action) {
        return true;
    }

    default String getCellStyle(String tableName, int rowIndex, String columnName) {
        return null;
    }

    default String getCellStyleClass(String tableName, int rowIndex, String columnName) {
        return null;
    }

    default String getRowStyle(String tableName, int rowIndex) {
        return null;
    }

    default String getRowStyleClass(String tableName, int rowIndex) {
        return null;
    }

    default String getLookupType(String tableName, int rowIndex, String columnName) {
        return null;
    }

    default String getLookupSearchType(String tableName, int rowIndex, String columnName) {
        return null;
    }

    default long getLookupBeId(String tableName, int rowIndex, String columnName) {
        return 0;
    }

    default List<OptionItem> getComboOption(String tableName, int rowIndex, String columnName) {
        return null;
    }

    default TreeComboData getTreeOption(String tableName, int rowIndex, String columnName) {
        return null;
    }

    default InputSelectInfo getInputSelectInfo(String tableName, int rowIndex, String columnName) {
        return null;
    }

    default int getNumberDecimal(String tableName, int rowIndex, String columnName) {
        return -1;
    }
}
