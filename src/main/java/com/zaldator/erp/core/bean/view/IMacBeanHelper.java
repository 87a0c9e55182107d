/*
 * Declares the callbacks that edit-table footers use to consult the bean about their rows and
 * cells: vetoes before actions, notifications after them, per-cell display flags, styles, and
 * editor options. getEditTableModels is the only abstract member. Every other member has a
 * default, so implementers override only what a table needs. By default, before-hooks and
 * permission flags return true, hidden/required flags return false, and after-hooks do nothing.
 * Style getters return empty strings, option getters return null, the decimal count is -1, and the
 * lookup beId is 0.
 */
package com.zaldator.erp.core.bean.view;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.entity.UpdateColumn;
import com.zaldator.web.component.inputselect.InputSelectInfo;

import java.util.List;
import java.util.Map;

public interface IMacBeanHelper {

	Map<String, EditTableModel> getEditTableModels();

	/**
	 * The action hooks come in two overloads, one taking a table name and action type and one
	 * taking the TableAction itself; each has its own default.
	 */
	default boolean beforeFooterAction(String tableName, TableAction.ActionType actionType) {
		return true;
	}

	default boolean beforeFooterAction(TableAction action) {
		return true;
	}

	default void afterFooterAction(String tableName, TableAction.ActionType actionType) {
	}

	default void afterFooterAction(TableAction action) {
	}

	default void footerDefault(String tableName, int rowIndex) {
	}

	default boolean beforeFooterAddRow(String tableName, int rowIndex) {
		return true;
	}

	default boolean beforeFooterDelete(String tableName, int rowIndex) {
		return true;
	}

	default void afterFooterDelete(String tableName) {
	}

	/**
	 * orgIndex is the source row and tarIndex is the new row.
	 */
	default void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
	}

	default void afterFooterDupCol(String tableName, int orgIndex, int tarIndex, String columnName) {
	}

	/**
	 * extParams is passed through unchanged by the default, which does nothing.
	 */
	default void afterCopyExcel(String tableName, int rowIndex, JSONObject extParams) {
	}

	default boolean footerCellShowLookupIcon(String tableName, int rowIndex, String columnName) {
		return true;
	}

	default boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		return true;
	}

	default boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
		return true;
	}

	default boolean footerCellVisible(String tableName, String columnName) {
		return true;
	}

	/** Whether the cell shows masked (a field that the user's right censors). */
	default boolean footerCellCensored(String tableName, int rowIndex, String columnName) {
		return false;
	}

	default boolean footerCellRequired(String tableName, String columnName) {
		return false;
	}

	default String getFooterCellStyle(String tableName, int rowIndex, String columnName) {
		return "";
	}

	default String getFooterCellStyleClass(String tableName, int rowIndex, String columnName) {
		return "";
	}

	default String getFooterRowStyleClass(String tableName, int rowIndex) {
		return "";
	}

	default String getFooterRowStyle(String tableName, int rowIndex) {
		return "";
	}

	default String getFooterLookupSearchType(String tableName, int rowIndex, String columnName) {
		return "";
	}

	default String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		return "";
	}

	/**
	 * A null default means no options are supplied, unlike the style getters, which return an
	 * empty string.
	 */
	default List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
		return null;
	}

	/**
	 * The default of -1 is not a digit count; an implementer returns a real count only for the
	 * columns it handles.
	 */
	default int getFooterNumberDecimal(String tableName, int rowIndex, String columnName) {
		return -1;
	}

	default TreeComboData getFooterTreeOption(String tableName, int rowIndex, String columnName) {
		return null;
	}

	default InputSelectInfo getFooterInputSelectInfo(String tableName, int rowIndex, String columnName) {
		return null;
	}

	/**
	 * tarIndex and rowIndex are passed separately, so the target row in the table can differ from
	 * the row in lookupResult.
	 */
	default void assignedFooterLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
	}

	/**
	 * Batch-update hooks are overloaded for a whole column list and for a single UpdateColumn;
	 * overriding one does not change the other.
	 */
	default boolean beforeFooterBatchUpdate(String tableName, int rowIndex, List<UpdateColumn> columnList) {
		return true;
	}

	default void afterFooterBatchUpdate(String tableName, int rowIndex, List<UpdateColumn> columnList) {
	}

	default boolean beforeFooterBatchUpdate(String tableName, int rowIndex, UpdateColumn col) {
		return true;
	}

	default void afterFooterBatchUpdate(String tableName, int rowIndex, UpdateColumn col) {
	}

	default long getFooterLookupBeId(String tableName, int rowIndex, String columnName) {
		return 0;
	}

	/**
	 * Returns nothing, so implementers add their parameters to paramObj in place.
	 */
	default void appendNewRecordParam(JSONObject paramObj, String tableName, int rowIndex, String columnName) {
	}
}
