package com.zaldator.erp.ac.bean.view.listener;

import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.module.PrintCountSettingBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.IMacBeanHelper;
import com.zaldator.erp.core.bean.view.MacBeanDelegate;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.io.Serializable;
import java.util.Map;

/**
 * Listens to the print count setting view, and its only real rule makes the allowNoApv column of
 * "printcountsetting" read-only for rows whose module is "prtcheque". controllerInitialized must
 * run first. It stores the controller, creates and initializes a MacBeanDelegate for this helper,
 * and takes table and lastTable from the current printCountSetting bean, or new empty tables when
 * that bean is not available. Edit table models are read from the controller variable
 * "cawTableModel". The other hooks accept every value or do nothing.
 */
public class AcPrintCountSettingListener implements ModuleViewListener, IMacBeanHelper {

	ViewController controller;

	MacBeanDelegate beanDelegate;
	SqlTable table;
	SqlTable lastTable;

	public AcPrintCountSettingListener() {
	}

	@Override
	public void controllerInitialized(ViewController controller) {
		this.controller = controller;
		beanDelegate = new MacBeanDelegate(this);
		beanDelegate.init();

		ViewListener settingBean = MacBeanUtil.getCurrentBeanInstance("printCountSetting");
		// When the bean is missing or of another type, empty tables are used instead, so later
		// reads of table do not hit a null.
		if(settingBean != null && settingBean instanceof PrintCountSettingBean) {
			table =  ((PrintCountSettingBean) settingBean).getTable();
			lastTable = ((PrintCountSettingBean) settingBean).getLastTable();
		} else {
			table =  new SqlTable();
			lastTable = new SqlTable();
		}
	}

	@Override
	public Map<String, EditTableModel> getEditTableModels() {
		Serializable tableModels = controller.getVariable("cawTableModel");
		// Returns null when the variable is not set; otherwise the stored value is cast to the
		// model map.
		if(tableModels == null) {
			return null;
		} else {
			return (Map) tableModels;
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		return true;
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {

	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		// The module is read from row rowIndex of the stored table, so that table must list its
		// rows in the same order as the footer table.
		if(tableName.equals("printcountsetting") && MacUtil.isIn(columnName, new String[] {"allowNoApv"}) &&
				table.getValueStr(rowIndex, "module").equals("prtcheque")) {
			return false;
		}
		return true;
	}

	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		// An empty string gives no lookup type to any footer cell.
		return "";
	}

	@Override
	public void afterFooterAction(String tableName, TableAction.ActionType actionType) {

	}
}
