/*
 * Connects a helper bean (the owner) to the editable grids of its page. Init attaches a listener
 * that turns each grid callback into a call on one of the owner's footer hooks, passing the table
 * name and, where the grid gives a row id, that row's index in the model. Row actions are sorted
 * by type in the listener's before and after steps, while per-cell questions such as editability,
 * visibility, styles and lookups go straight through to the matching owner method. The delegate
 * holds no state but the owner, and the owner's hooks are reached only once init has attached a
 * listener.
 */
package com.zaldator.erp.core.bean.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.entity.UpdateColumn;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.component.inputselect.InputSelectInfo;
import com.zaldator.web.WebUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MacBeanDelegate implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The helper that every listener forwards to; it is set once by the constructor and read by
	 * the inner listener through its enclosing delegate.
	 */
	protected IMacBeanHelper owner;

	public MacBeanDelegate(IMacBeanHelper beanHelper) {
		this.owner = beanHelper;
	}

	public void init() {
		this.initFooterTable();
	}

	/**
	 * Joins the owner's hooks to each table model of its view, those made later (as the page draws
	 * their grids) too; calling init more than once joins nothing again, so every hook runs once.
	 */
	private void initFooterTable() {
		Map<String, EditTableModel> tableModels = owner.getEditTableModels();
		ViewController controller = WebUtil.getViewController();

		// One listener on the view covers every table when the owner has no map of its own or
		// returns the very map the view holds. The test is by identity, so a separate map with the
		// same entries takes the per-model branch below.
		if (controller != null && (tableModels == null || tableModels == controller.getTableModels())) {
			controller.addTableListener(new DefaultActionListener());
		} else if (tableModels != null) {
			// an owner whose models are not its view's (a null map: no edit tables, nothing is attached)
			for (Map.Entry<String, EditTableModel> entry : tableModels.entrySet()) {
				entry.getValue().addListener(new DefaultActionListener());
			}
		}
	}

	/**
	 * A non-static inner class, so each listener reaches the owner of the delegate that made it,
	 * and serializing a listener also writes that enclosing delegate.
	 */
	class DefaultActionListener implements TableActionListener, Serializable {

		private static final long serialVersionUID = 1L;

		/** The listeners of one owner are one: a model or a view hears an owner's hooks once. */
		@Override
		public boolean equals(Object other) {
			return other instanceof DefaultActionListener && ((DefaultActionListener) other).owner() == owner;
		}

		@Override
		public int hashCode() {
			// Hashes by the owner's identity to match equals, which compares owners with ==, so
			// equal listeners always share a hash code.
			return System.identityHashCode(owner);
		}

		/**
		 * Lets equals read another listener's owner, which belongs to that listener's own
		 * enclosing delegate rather than to this one.
		 */
		private IMacBeanHelper owner() {
			return owner;
		}

		@Override
		public boolean beforeAction(final TableAction action) {
			EditTable table = action.getEditTable();
			EditTableModel model = table.getModel();
			// Delete and both add types give the owner the model index of the row whose cell fired
			// the action, found from that cell's row id; the hook's boolean is returned as is.
			if (TableAction.ActionType.delRow.equals(action.getActionType())) {
				return owner.beforeFooterDelete(table.getTableName(), model.getRowIndex(table.getCellRowid()));
			} else if (TableAction.ActionType.addRow.equals(action.getActionType())
    				 ||TableAction.ActionType.addBeforeRow.equals(action.getActionType())) {
				return owner.beforeFooterAddRow(table.getTableName(), model.getRowIndex(table.getCellRowid()));
			} else {
				// Any other action asks the owner twice, first by table name and action type.
				// Because of the short-circuit, the overload taking the whole action runs only
				// when the first answers false, and the result is true if either is.
				boolean status = owner.beforeFooterAction(table.getTableName(), action.getActionType());
				return status || owner.beforeFooterAction(action);
			}
		}

		@Override
		public void afterAction(final TableAction action) {
			EditTable table = action.getEditTable();
			// Both add types let the owner fill in defaults on the row at the table's new index.
			if (TableAction.ActionType.addRow.equals(action.getActionType())
			  ||TableAction.ActionType.addBeforeRow.equals(action.getActionType())) {
				owner.footerDefault(table.getTableName(), table.getNewIndex());
			} else if (TableAction.ActionType.delRow.equals(action.getActionType())) {
				owner.afterFooterDelete(table.getTableName());
			} else if (TableAction.ActionType.dupRow.equals(action.getActionType())) {
				owner.afterFooterDupRow(table.getTableName(), table.getOrgIndex(), table.getNewIndex());
			} else if (TableAction.ActionType.parseRow.equals(action.getActionType())) {
				// A paste can copy several rows. Each copy-map key is a source row id and its
				// value is the id of the row made from it. Both ids become model indices, and each
				// pair goes to the same hook as a single duplicated row; for example, source index
				// 2 and new index 5 give afterFooterDupRow(name, 2, 5).
				Map<String, String> copiedMap = table.getCopyMap();
				for (String rowId : copiedMap.keySet()) {
					int orgIndex = table.getModel().getRowIndex(rowId);
					int newIndex = table.getModel().getRowIndex(copiedMap.get(rowId));
					owner.afterFooterDupRow(table.getTableName(), orgIndex, newIndex);
				}
			} else if (TableAction.ActionType.copyExcel.equals(action.getActionType())){
			    // Only the first row id of the partial update list is passed, as a model index,
			    // together with the request's extParams text parsed as JSON. With an empty list no
			    // hook runs, not even afterFooterAction.
			    if(table.getPartialUpdateList().size() > 0) {
                    owner.afterCopyExcel(table.getTableName(),table.getModel().getRowIndex(table.getPartialUpdateList().get(0)), JSON.parseObject(ConvertLib.toString(action.getRequestMap().get("extParams"))));
                }
            }else {
				// Unlike in beforeAction, both overloads always run here, the name-and-type one
				// first.
				owner.afterFooterAction(table.getTableName(), action.getActionType());
				owner.afterFooterAction(action);
			}
		}

		@Override
		public void afterDupCol(String tableName, int orgIndex, int tarIndex, String columnName) {
			// From here on, each callback passes its arguments unchanged to the owner's
			// footer-named counterpart and returns its answer, so every per-cell look and rule of
			// the grid comes from the owner.
			owner.afterFooterDupCol(tableName, orgIndex, tarIndex, columnName);
		}

		@Override
		public boolean isShowLookupIcon(String tableName, int rowIndex, String columnName) {
			return owner.footerCellShowLookupIcon(tableName, rowIndex, columnName);
		}

		@Override
		public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
			return owner.footerCellEditable(tableName, rowIndex, columnName);
		}

		@Override
		public boolean isActionEnable(String tableName, int rowIndex, String columnName, String action) {
			return owner.footerActionEnable(tableName, rowIndex, columnName, action);
		}

		@Override
		public boolean isCellVisible(String tableName, String columnName) {
			return owner.footerCellVisible(tableName, columnName);
		}

		@Override
		public boolean isCellCensored(String tableName, int rowIndex, String columnName) {
			return owner.footerCellCensored(tableName, rowIndex, columnName);
		}

		@Override
		public boolean isCellRequired(String tableName, String columnName) {
			return owner.footerCellRequired(tableName, columnName);
		}

		@Override
		public String getCellStyle(String tableName, int rowIndex, String columnName) {
			return owner.getFooterCellStyle(tableName, rowIndex, columnName);
		}

		@Override
		public String getCellStyleClass(String tableName, int rowIndex, String columnName) {
			return owner.getFooterCellStyleClass(tableName, rowIndex, columnName);
		}

		@Override
		public String getRowStyleClass(String tableName, int rowIndex) {
			return owner.getFooterRowStyleClass(tableName, rowIndex);
		}

		@Override
		public String getRowStyle(String tableName, int rowIndex) {
			return owner.getFooterRowStyle(tableName, rowIndex);
		}

		@Override
		public String getLookupSearchType(String tableName, int rowIndex, String columnName) {
			return owner.getFooterLookupSearchType(tableName, rowIndex, columnName);
		}

		@Override
		public String getLookupType(String tableName, int rowIndex, String columnName) {
			return owner.getFooterLookupType(tableName, rowIndex, columnName);
		}

		@Override
		public List<OptionItem> getComboOption(String tableName, int rowIndex, String columnName) {
			return owner.getFooterComboOption(tableName, rowIndex, columnName);
		}

		@Override
		public int getNumberDecimal(String tableName, int rowIndex, String columnName) {
			return owner.getFooterNumberDecimal(tableName, rowIndex, columnName);
		}

		@Override
		public TreeComboData getTreeOption(String tableName, int rowIndex, String columnName) {
			return owner.getFooterTreeOption(tableName, rowIndex, columnName);
		}

		@Override
		public InputSelectInfo getInputSelectInfo(String tableName, int rowIndex, String columnName) {
			return owner.getFooterInputSelectInfo(tableName, rowIndex, columnName);
		}

		@Override
		public void assignedLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
			owner.assignedFooterLookupData(tableName, tarIndex, lookupResult, rowIndex);
		}

		/**
		 * Two overload pairs follow: one gets the whole column list of a row's update, the other a
		 * single column. Each before variant returns the owner's answer.
		 */
		@Override
		public boolean beforeBatchUpdate(String tableName, int rowIndex, List<UpdateColumn> columnList) {
			return owner.beforeFooterBatchUpdate(tableName, rowIndex, columnList);
		}

		@Override
		public void afterBatchUpdate(String tableName, int rowIndex, List<UpdateColumn> columnList) {
			owner.afterFooterBatchUpdate(tableName, rowIndex, columnList);
		}

		@Override
		public boolean beforeBatchUpdate(String tableName, int rowIndex, UpdateColumn col) {
			return owner.beforeFooterBatchUpdate(tableName, rowIndex, col);
		}

		@Override
		public void afterBatchUpdate(String tableName, int rowIndex, UpdateColumn col) {
			owner.afterFooterBatchUpdate(tableName, rowIndex, col);
		}

		@Override
		public long getLookupBeId(String tableName, int rowIndex, String columnName) {
			return owner.getFooterLookupBeId(tableName, rowIndex, columnName);
		}

		@Override
		public void appendNewRecordParam(JSONObject paramObj, String tableName, int rowIndex, String columnName) {
			// This is the only forwarder that keeps the owner method's own name. paramObj is
			// passed by reference, so whatever the owner puts into it is seen by the caller.
			owner.appendNewRecordParam(paramObj, tableName, rowIndex, columnName);
		}
	}

}
