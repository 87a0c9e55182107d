/*
 * Backs the doctype maintenance module with a working table, showTable, that has one row per
 * module whose parameters contain useDoctype. Each row carries required and isUsed flags. The
 * table is built once in initialized. After create, refresh and a read whose status is true,
 * prepareData resets the flags. It then marks isUsed from a web query on the record id and copies
 * required from doctypet rows with the same module. beforeSave replaces doctypet with every
 * showTable row. Editing rules keep the module column read-only, lock required where isUsed is
 * set, and force required back on for used modules after a select-all change.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.MessComboOption;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Bean Class: DoctypeBean.<br>
 */
@ManagedBean(name="coreDoctype")
@ViewScoped
public class DoctypeBean extends MacModuleBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Rows are 1-based: every loop over it runs from 1 to size(). Columns are module, moduleMess,
	 * required and isUsed.
	 */
	private SqlTable showTable;

	private List<MessComboOption> moduleList = new ArrayList<MessComboOption>();

	@Override
	protected void initialized() {
		super.initialized();

		createModuleList();
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);

		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);

		if(action.getDataOrDefault(ModuleAction.ActionParam.status, false)){
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);

		prepareData(action);
	}

	/*
	 * Create DataOptions Methods
	 */
	
	//Create module list use module.param.useDoctype
	public void createModuleList(){
		
		// A menu code is kept only when its module exists and its param map has the useDoctype
		// key; the key's value is not checked.
		moduleList = MacBeanUtil.createModuleList(new MenuFilter() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isMenuIncluded(String code) {

				Module module = CawGlobal.getModule(MacUtil.getModuleName(code)); // the menu's module (oldso of trdgSalesOrder)
				if(module != null && module.getParam() != null){
					return module.getParam().containsKey("useDoctype");
				}
				return false;
			}
		}, true, false);

		//Create showTable
		showTable = new SqlTable();
		showTable.addField(new SqlTableField("module", String.class));
		showTable.addField(new SqlTableField("moduleMess", String.class));
		showTable.addField(new SqlTableField("required", Boolean.class));
		showTable.addField(new SqlTableField("isUsed", Boolean.class));

		for(int i = 0; i < moduleList.size(); i++){
			int rec = showTable.addRow();
			String module = ConvertLib.toString(moduleList.get(i).getValue());
			showTable.setValue(rec, "module", module);
			// The label falls back to the raw module code when the code is empty or names no known
			// module.
			if(StringLib.isEmpty(module) || CawGlobal.getModule(module) == null){
				showTable.setValue(rec, "moduleMess", module);
			}else{
				showTable.setValue(rec, "moduleMess", CawGlobal.getModule(module).getMess());
			}
			showTable.setValue(rec, "required", false);
			showTable.setValue(rec, "isUsed", false);
		}
	}

	/*
	 * Other Methods
	 */
	//Prepare render and value of fields
	private void prepareData(ModuleAction action){
		//Get isUsed true modules from data on backend database.
		SqlTable doctypeUsed = null;
		SqlTable doctypet = getEntity().getData("doctypet");
		// For id 0 no backend query is made, so every isUsed flag stays false.
		long id = getMainData().getLong(1, "id");
		
		//for det table
		if (id != 0L) {
			doctypeUsed = ErpQueryUtil.getWsData("erp/query/doctypestatus/" + id);
		}

		//set field value and render to default value, overwrite by backend data
		for(int rec = 1; rec <= showTable.size(); rec++){
			showTable.setValue(rec, "required", false);
			showTable.setValue(rec,"isUsed", false);

			//set isUsed backend true field
			if(doctypeUsed != null && doctypeUsed.size() > 0){
				// seek finds a doctypeUsed row whose module equals this row's module, returning -1
				// when none matches.
				int index = MacSqlTableLib.seek(
						doctypeUsed, new String[]{"module"}, showTable, rec);
				if(index != -1)
					showTable.setValue(rec, "isUsed", true);
			}
			
			//set required default value by doctypet
			int index = MacSqlTableLib.seek(doctypet, new String[]{"module"}, showTable, rec);
			if(index != -1){
				showTable.setValue(rec, "required", doctypet.getBoolean(index, "required"));
			}
		}

	}

	/*
	 * DataManager Methods
	 */
	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);

		SqlTable doctypet = getEntity().getData("doctypet");
		// Clearing first means doctypet ends up with exactly the showTable rows in their order;
		// rows for modules no longer listed are dropped.
		doctypet.clear();

		//clear doctypet data then copy from showTable
		for(int i = 1; i <= showTable.size(); i++){
			SqlTableLib.copyRow(i, showTable, doctypet);
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		return super.validateValue(ve);
	}

	/*
	 * Value Change Methods
	 */
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
	}

	/**
	 * Returns false for the module column and for required on rows where isUsed is true; every
	 * other column and table stays editable.
	 */
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		
		if("doctypet".equals(tableName)) {
			if(columnName.equals("module")) {
				
				return false;
			}else if(columnName.equals("required")) {
				
				return !showTable.getBoolean(rowIndex, "isUsed");
			}
		}
		
		return true;
	}
	
	
	@Override
	public void afterFooterAction(String tableName, TableAction.ActionType actionType) {

		super.afterFooterAction(tableName, actionType);
		if(tableName.equals("doctypet") && actionType.equals(TableAction.ActionType.selectAllChange)) {
			UIComponent comp = WebUtil.findComponent("doctypet");
			if(comp != null && comp instanceof EditTable) {
				((EditTable)comp).fireTableDataChanged();
				
				// Row 1's required value after the change shows which way select-all went. When it
				// is false, each row with isUsed true is set back to true, so used modules stay
				// required.
				if(!showTable.getBoolean(1, "required")) {
					for(int i = 1; i <= showTable.size(); i++) {
                        if(showTable.getBoolean(i, "isUsed")) {
                        	showTable.setValue(i, "required", true);
                        }
					}
				}
			}
		}
	}
	/**
	 * Default get/set Methods
	 * For variables
	 */
	public List<MessComboOption> getModuleList() {
		return moduleList;
	}

	public void setModuleList(List<MessComboOption> moduleList) {
		this.moduleList = moduleList;
	}

	public void setShowTable(SqlTable showTable) {
		this.showTable = showTable;
	}
	public SqlTable getShowTable() {
		return showTable;
	}
}
