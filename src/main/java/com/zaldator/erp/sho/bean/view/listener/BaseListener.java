/*
 * Bridges a module view to its ModuleController and exposes the controller's data to subclasses
 * through overridable hooks. controllerInitialized must run first: it stores the controller that
 * every helper reads, attaches one table-action listener to each edit-table model, and then calls
 * initialzed. That listener forwards each table callback to a hook here, whose defaults allow
 * everything and add no styling. The controller variable xsho:isModified is set true on value
 * changes and actions, and reset to false when data is created or refreshed, or read with a true
 * status.
 */
package com.zaldator.erp.sho.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.web.SHOWebUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

public class BaseListener implements ModuleViewListener {

	/**
	 * Stays null until controllerInitialized; valueChange, actionPerformed and prepareForData
	 * check for null, but the other helpers dereference it directly.
	 */
	public ModuleController controller;

	public Long getDomCurId() {
		return MacUtil.getDomCurId(controller.getBeId());
	}

	/**
	 * If no component has the id, it only logs through SHOUtil and returns; otherwise it fires the
	 * change through the controller, then marks the component for update so the new value is
	 * rendered.
	 */
	public void triggerValueChangeEvent(String compId, Object oldvalue, Object newValue) {
		UIComponent c = WebUtil.findComponent(compId);
		if(c==null) {
			SHOUtil.error("Cannot find this component "+compId);
			return;
		}
		SHOWebUtil.triggerValueChangeEvent(controller, c, oldvalue, newValue);
		WebUtil.update(c);
	}

	/**
	 * 0 means no currency and yields 0, the domestic currency yields 1 without a query, and any
	 * other currency is looked up; for example, with domestic id 5, getRate(5) is 1 and getRate(0)
	 * is 0.
	 */
	public double getRate(long _refCurId) {
		if(_refCurId==0)
			return 0;

		if(_refCurId == MacUtil.getDomCurId(controller.getBeId()))
			return 1;

		// The date is column tDate of row 1 of the main data, and openRate of row 1 of the result
		// is returned; a null or empty result gives 0.
		SqlTable res = ErpQueryUtil.getRateInfo(_refCurId, MacUtil.getDomCurId(controller.getBeId()),getMainData().getValueStr(1, "tDate"));
		if(res!=null&&res.size()>0) {
			return res.getDouble(1, "openRate");
		}else {
			return 0;
		}
	}


	/**
	 * Logs and throws UnsupportedOperationException for any controller that is not a
	 * ModuleController, so the cast below cannot fail.
	 */
	@Override
	public void controllerInitialized(ViewController _controller) {

		if(!ModuleController.class.isAssignableFrom(_controller.getClass())){
			CawLog.error("BaseListener cannot support this kind Controller "+_controller.getClass().getName());
			throw new UnsupportedOperationException("BaseListener cannot support this kind Controller "+_controller.getClass().getName());
		}
		this.controller = (ModuleController) _controller;

		// Table models sit in the controller variable cawTableModel, keyed by table name; without
		// it no listener is attached and the table hooks are never called.
		final Map<String,EditTableModel> modelMap = (Map<String, EditTableModel>) controller.getVariable("cawTableModel");
		if(modelMap!=null) {
			for(EditTableModel model:modelMap.values())
				model.addListener(new BasicEditTableAction());
		}

		// Runs last, so an override can already use the controller and the table models.
		initialzed();
	}

	public void initialzed() {}

	public EditTableModel getTableModel(final String tableName) {
		final Map<String,EditTableModel> modelMap = (Map<String, EditTableModel>) controller.getVariable("cawTableModel");
		if(modelMap==null)return null;
		return modelMap.get(tableName);
	}

	@Override
	public boolean validateValue(ValidateEvent _validateEvent) {
		return true;
	}

	@Override
	public void valueChange(ValueChangeEvent _valueChangeEvent) {
		if(controller!=null)
			controller.setVariable("xsho:isModified", true);
	}

	@Override
	public void actionPerformed(ViewActionEvent _event) {
		if(controller!=null)
			controller.setVariable("xsho:isModified", true);
	}


	@Override
	public void dialogCallback(ViewActionEvent _event) {

	}

	/**
	 * Each callback passes its arguments unchanged to the matching hook of the outer listener, so
	 * subclasses customise tables by overriding those hooks.
	 */
	private class BasicEditTableAction implements TableActionListener{

		@Override
		public String getCellStyle(String tableName, int rowIndex,
				String columnName) {
			return getFooterCellStyle(tableName, rowIndex, columnName);
		}

		@Override
		public boolean isActionEnable(String tableName, int rowIndex,
				String columnName, String action) {
			return isFooterActionEnable(tableName, rowIndex, columnName, action);
		}

		@Override
		public String getCellStyleClass(String tableName, int rowIndex,
				String columnName) {
			return getFooterCellStyleClass(tableName, rowIndex, columnName);
		}

		@Override
		public String getRowStyle(String tableName, int rowIndex) {
			return getFooterRowStyle(tableName, rowIndex);
		}

		@Override
		public String getRowStyleClass(String tableName, int rowIndex) {
			return getFooterRowStyleClass(tableName, rowIndex);
		}

		@Override
		public List<OptionItem> getComboOption(String tableName, int rowIndex,
				String columnName) {
			return footerGetComboOption(tableName, rowIndex, columnName);
		}

		@Override
		public boolean isCellVisible(String tableName, String columnName) {
			return footerCellVisible(tableName, columnName);
		}

		@Override
		public boolean isCellEditable(String tableName, int rowIndex,
				String columnName) {
			return footerCellEditable(tableName, rowIndex, columnName);
		}

		@Override
		public String getLookupSearchType(String tableName, int rowIndex,
				String columnName) {
			return tableGetLookupSearchType(tableName, rowIndex, columnName);
		}

		@Override
		public void assignedLookupData(String tableName, int tarIndex,
				SqlTable lookupResult, int rowIndex) {
			extendTableData(tableName, tarIndex, lookupResult, rowIndex);
		}

		@Override
		public void afterAction(TableAction action) {
			EditTable table = action.getEditTable();
			// Both row-adding actions call footerDefault with the table's new row index, a
			// deletion calls afterFooterDelete, and other action types are ignored.
			if(TableAction.ActionType.addRow.equals(action.getActionType())||TableAction.ActionType.addBeforeRow.equals(action.getActionType())){
				footerDefault(table.getTableName(), table.getNewIndex());
			}else if(TableAction.ActionType.delRow.equals(action.getActionType())){
				afterFooterDelete(table.getTableName());
			}

		}


	}

	public List<OptionItem> footerGetComboOption(String tableName, int rowIndex, String columnName){

		return null;
	}

	public String tableGetLookupSearchType(String tableName, int rowIndex, String columnName){
		return "";
	}

	public void extendTableData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex){

	}

	public boolean footerCellVisible(String tableName, String columnName){
		return true;
	}

	public boolean footerCellEditable(String tableName, int rowIndex, String columnName){
		return true;
	}

	protected String getFooterRowStyle(String tableName, int rowIndex){
		return "";
	}

	protected String getFooterRowStyleClass(String tableName, int rowIndex){
		return "";
	}

	protected String getFooterCellStyle(String tableName, int rowIndex, String ColumnName){
		return "";
	}

	protected String getFooterCellStyleClass(String tableName, int rowIndex, String ColumnName){
		return "";
	}

	protected boolean isFooterActionEnable(String tableName, int rowIndex, String ColumnName, String action){
		return true;
	}

	public SqlTable getData(String tableName) {
		return controller.getEntity().getData(tableName);
	}

	public String getModule() {
		return controller.getModule();
	}

	public SqlEntity getEntity() {
		return controller.getEntity();
	}

	/**
	 * Skipped while the controller is unset; afterCreated and afterRefresh always call it.
	 */
	@Override
	public void prepareForData(ModuleAction _action) {

		if( controller != null ) {
			controller.setVariable("xsho:isModified", false);
		}
	}

	public long getBeId() {
		return controller.getBeId();
	}

	public SqlTable getEntityTable(String tableName) {
		return getEntity().getData(tableName);
	}

	public SqlTable getMainData() {
		return controller.getEntity().getMainData();
	}

	public String getMainTableName() {
		return controller.getEntity().getMainTableName();
	}

	public void afterFooterDelete(String tableName) {}

	@Override
	public void afterCreated(ModuleAction _action) {
		prepareForData(_action);
	}

	public void footerDefault(String tableName, int newIndex) {}

	@Override
	public void afterRead(ModuleAction _action) {
		// A missing status counts as false, so the flag is then left as it was.
		if( _action.getDataOrDefault(ModuleAction.ActionParam.status, false) )
			prepareForData(_action);
	}


	@Override
	public void afterRefresh(ModuleAction _action) {

		prepareForData(_action);
	}


}
