/*
 * Fills the fieldStatusInfoMess column of the statusconft footer rows with a status info message,
 * but only for the shipedStatus field of the oldso and po modules. After a read or refresh whose
 * status flag is true, every footer row is rewritten. When the statusOption cell of the mainFooter
 * edit table changes, only the edited row is. The message comes from ModuleStatusUtil for the
 * row's fieldStatus, with a "2" suffix for the siso option in oldso and the pi option in po.
 */
package com.zaldator.erp.trdg.bean.view.listener;

import com.zaldator.bean.listener.ModuleRecordViewListener;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionStatus;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.ModuleStatusUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.component.edittable.EditTable;

import java.util.Iterator;

import javax.faces.component.UIComponent;

public class TrdgModuleStatusListener extends ModuleRecordViewListener{

	@Override
	public void afterRead(ModuleAction action) { 
		// The base listener runs first, so its handling is done before the footer rows are
		// rewritten.
		super.afterRead(action);
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}
	
	@Override
	public void afterRefresh(ModuleAction action) { 
		super.afterRefresh(action);
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}
	
	@Override
	public void valueChange(ValueChangeEvent vce) {
		UIComponent component = vce.getComponent();
		if ("mainFooter".equals(component.getId())) {
			EditTable eTable = (EditTable) vce.getComponent();
			String columnName = eTable.getCellColumnName();
			// Turns the edited cell's row id into the model row index, which is used as the footer
			// table row.
			int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
			
			if ("statusOption".equals(columnName)) {
				resetInfoMess(getEntity().getData("statusconft"), rowIndex);
			}
		}
	}
	
	private void prepareData(ModuleAction action) {
		resetInfoMess(getEntity().getData("statusconft"));
	}
	
	private void resetInfoMess(SqlTable footerTable) {
		resetInfoMess(footerTable, 0);
	}
	
	// rec 0 means all rows
	private void resetInfoMess(SqlTable footerTable, int rec) {
		String fieldName = getEntity().getMainData().getValueStr(1, "fieldName");
		String moduleName = getEntity().getMainData().getValueStr(1, "moduleName");
		
		// Rows of any other field or module are left untouched.
		if (fieldName.equals("shipedStatus") && MacUtil.isIn(moduleName, new String[] {"oldso", "po"})) {
			if (rec != 0) {
				resetInfoMess(moduleName, fieldName, footerTable, rec);
			} else {
				// The table iterator yields row indexes as Integer, and each row is rewritten in
				// turn.
				for (Iterator iterator = footerTable.iterator(); iterator.hasNext();) {
					int index = (Integer) iterator.next();
					resetInfoMess(moduleName, fieldName, footerTable, index);
				}
			}
		}
	}
	
	private void resetInfoMess(String moduleName, String fieldName, SqlTable footerTable, int rec) {
		ModuleStatusOptionStatus status = ModuleStatusUtil.getStatus(moduleName, 
				fieldName, footerTable.getValueStr(rec, "fieldStatus"));
		// A row whose status has no info message keeps its previous text.
		if (status != null && status.getInfoMess() != null) {
			String statusOption = footerTable.getValueStr(rec, "statusOption");
			String suffixAddon = "";
			// For example, in oldso a row with statusOption siso gets the info message followed by
			// "2", while any other option gets the plain message.
			if ((moduleName.equals("oldso")  && statusOption.equals("siso")) || 
					(moduleName.equals("po")  && statusOption.equals("pi"))) {
				suffixAddon = "2";
			}
			footerTable.setValue(rec, "fieldStatusInfoMess", status.getInfoMess() + suffixAddon);
		}
	}
}
