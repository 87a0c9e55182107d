/*
 * Backs the view-scoped page that edits a status configuration: the header picks a module and one
 * of its status fields, and the footer table holds one row per status that field defines in
 * ModuleStatusUtil metadata. After create, refresh, or a read with the status flag, prepareData
 * splits the stored comma-separated beList into ids the user may use and ids kept hidden, then
 * processFieldChanged syncs the footer rows with the metadata. Header and footer edits and button
 * actions go through valueChange and actionPerformed. beforeSaveAction joins both id lists again
 * so hidden ids survive a save, and versionCompare diffs the beList of two stored versions.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.bean.decorator.VersionCompareDecorator;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatus;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionField;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionStatus;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.ModuleStatusUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.SelectItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.FieldLocator;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.VersionCompareUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Module Bean of status configuration
 * 狀態設定
 */

@ManagedBean(name = "coreStatusConf")
@ViewScoped
public class StatusConfBean extends MacModuleBean implements VersionCompareDecorator {

	private static final long serialVersionUID = -4150305944920378122L;

	/**
	 * Ids from the stored beList that the current user may use (admins get all of them); bound to
	 * the page through getBeList and setBeList and sent as JSON to the update-status dialog.
	 */
	private List<Long> beList = new ArrayList<>();
	/**
	 * Stored ids not in the user's right table; never shown, but appended back in beforeSaveAction
	 * so that saving does not drop them.
	 */
	private List<Long> noRightList = new ArrayList<>();

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// Only a read carrying the status parameter (default false) rebuilds the lists and footer;
		// other reads keep the current state.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false))
			prepareData(action);
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	/**
	 * Both lists are cleared first because this runs on every create, refresh and flagged read,
	 * and ids would otherwise pile up. Example: stored "3,7", a right table holding id 3 and a
	 * non-admin user give beList [3] and noRightList [7].
	 */
	private void prepareData(ModuleAction action) {
		beList.clear();
		noRightList.clear();
		// An empty string skips the split, so both lists stay empty.
		String bes = getMainData().getString(1,"beList");
		if (!bes.isEmpty()) {
			boolean isAdmin = CawContext.getUser().isAdmin();
			SqlTable rightTable = MacBeanUtil.getBeTable();
			List<String> righList = ListLib.newList();
			for (int rec: rightTable) {
				righList.add(rightTable.getValueStr(rec, "id"));
			}
			String[] beIds = bes.split(",");
			for (String beId: beIds) {
				if (isAdmin || righList.contains(beId)) {
					beList.add(ConvertLib.toLong(beId));
				} else {
					noRightList.add(ConvertLib.toLong(beId));
				}
			}
		}

		// Mirrors the header field name into a view variable, which processModuleChanged resets
		// together with the data value.
		setVariable("fieldName", getMainData().getValueStr(1, "fieldName"));
		// prepare footer field
		getMainFooter().addField(new SqlTableField("refModule", String.class));
		getMainFooter().addField(new SqlTableField("refModuleMess", String.class));
		getMainFooter().addField(new SqlTableField("fieldStatusMess", String.class));
		getMainFooter().addField(new SqlTableField("fieldStatusInfoMess", String.class));
		getMainFooter().addField(new SqlTableField("statusDesc", String.class));
		getMainFooter().addField(new SqlTableField("moduleFilterBtn", String.class));
		// Syncs the footer without clearing rows or reloading the table. A true result means rows
		// were added for new statuses, so the client script marks the enclosing frame modified and
		// refreshes its title.
		boolean flag = processFieldChanged(false, false);
		if (flag)
			FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
	}

	@Override
	public boolean beforeSaveAction(ModuleAction action) {
		// Rebuilds the comma-separated beList from the visible ids followed by the hidden ones.
		// For example, beList [3,5] and noRightList [7] give "3,5,7", and two empty lists give "".
		String bes = "";
		for (Long thisbe: beList) {
			bes = bes.isEmpty()?(thisbe + ""):(bes + "," + thisbe);
		}
		for (Long thisbe: noRightList) {
			bes = bes.isEmpty()?(thisbe + ""):(bes + "," + thisbe);
		}
		getMainData().setValue(1,"beList", bes);
		return super.beforeSaveAction(action);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);

		UIComponent component = vce.getComponent();
		// Component ids carry the main table name as prefix. A module change resets the field and
		// the footer; a field change stores the new field name and then rebuilds the footer from
		// scratch.
		if ((getMTName() + "_moduleName").equals(component.getId())) {
			processModuleChanged();
		} else if ((getMTName() + "_fieldName").equals(component.getId())) {
			getMainData().setValue(1, "fieldName", ConvertLib.toString(vce.getNewValue()));
			processFieldChanged(true, true);
		} else if ((getMTName() + "_updateMethod").equals(component.getId())) {
			// Changing the update method only re-renders the header.
			WebUtil.update("mainHeader");
		} else if ("mainFooter".equals(component.getId())) {
			EditTable eTable = (EditTable)vce.getComponent();
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			EditTableModel tableModel = getTableModel(tableName);
			// Turns the cell's row id into the row index that the SqlTable uses.
			int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
			if("statusId".equals(columnName)) {
				SqlTable statusList = eTable.getLookupResult();
				// Takes the i18n description of the first looked-up status; an empty or missing
				// lookup result clears the description.
				if(statusList != null && statusList.size() > 0) {
					getMainFooter().setValue(rowIndex, "statusDesc", MacBeanUtil.getI18nValueStr("coremainstatus", statusList, 1, "desc"));
				} else {
					getMainFooter().setValue(rowIndex, "statusDesc", "");
				}
			}
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);

		if (vae.getActionCommand().equals("langChanged")) {
			langChanged();
		} else if (vae.getActionCommand().equals("updateStatusBtn")) {
			// An unsaved record has id 0, so a message is posted and no dialog opens;
			// disableUpdateStatus uses the same test to disable the button.
			long confId = getMainData().getLong(1,"id");
			if (confId == 0) {
				MessageUtil.postMessage(CawGlobal.getMess("core.unSaveRecord"));
				return;
			}

			// pass status configuration id as parameter
			CawDialog dialog = new CawDialog("/view/erp/core/dialog/updateStatusDialog.faces", "updateStatusDialog");
			dialog.addParam("confId", confId);
			// The dialog shows the entity list only when disableBeList is false, that is, when
			// MacUtil.isBESeparate is true for the module.
			dialog.addParam("showBeList", !disableBeList());
			dialog.addParam("moduleName", getMainData().getValueStr(1, "moduleName"));
			dialog.addParam("fieldName", getMainData().getValueStr(1, "fieldName"));
			dialog.addParam("beList", MacJSONUtil.objectToJson(beList));
			WebUtil.showDialog(dialog);
		} else if (vae.getComponent().getId().equals("mainFooter")) {
			EditTable eTable = (EditTable)vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			// The callback below captures confTable, rowIndex and eTable, so its result goes to
			// the row that opened the filter dialog.
			SqlTable confTable = getEntity().getData(FT_NAME);

			if (eTable.getActionCommand().equals("moduleFilterBtn")) {
				// edit module filter
				String moduleName = getMainData().getValueStr(1, "moduleName");
				String moduleFilter = confTable.getValueStr(rowIndex, "moduleFilter");
				
				FilterGroupDto filterData = new FilterGroupDto(); 
				// An empty stored filter opens the dialog with a new FilterGroupDto instead of
				// parsing JSON.
				if (!StringLib.isEmpty(moduleFilter))
					filterData = MacJSONUtil.jsonToObject(moduleFilter, FilterGroupDto.class);
				FilterFieldData fieldInfo = MacBeanUtil.getFilterFields(moduleName);
				
				// The intersection cast makes the lambda Serializable as well as a DialogCallback.
				MacWebUtil.showFilterDialog("", "", filterData, fieldInfo, (DialogCallback & Serializable) d -> {
					// Only an OK close whose result map has a FilterGroupDto entry changes the
					// row; a cancel or a missing key leaves it as it was.
					if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
		                @SuppressWarnings("unchecked")
		                Map<String, Object> obj = (Map<String, Object>) d.getReturn().getResult();
		                if (obj != null && obj.containsKey("FilterGroupDto")) {
		                	confTable.setValue(rowIndex, "moduleFilter", obj.get("FilterGroupDto"));
		                	// Recomputes the button label from the new filter, redraws the row and
		                	// flags the frame as modified.
		                	updateCondBtn(confTable, rowIndex);
							eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
							MacWebUtil.partialUpdateEditTable(eTable);
							FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");

		                }
					}
				});
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
		// Only the statusOption column of this footer gets custom options; every other column uses
		// the parent's. The list always starts with a blank "--" entry. The items of the row
		// status's user-defined combo pattern follow when the module, field and status all exist
		// in metadata and the pattern is an OptionsPattern.
		if (tableName.equals("statusconft") && columnName.equals("statusOption")) {
			List<OptionItem> items = new ArrayList<>();
			SelectItem si = new SelectItem();
			si.setLabel("--");
			si.setValue("");
			((List) items).add(si);

			String moduleName = getMainData().getValueStr(1, "moduleName");
			String fieldName = getMainData().getValueStr(1, "fieldName");
			String statusName = getMainFooter().getValueStr(rowIndex, "fieldStatus");

			ModuleStatus moduleStatus = ModuleStatusUtil.getModuleStatus(moduleName);
			if (moduleStatus != null && moduleStatus.isFieldExists(fieldName) && moduleStatus.getField(fieldName).isStatusExists(statusName)) {
				CawPattern optionPattern = CawGlobal.getPattern(moduleStatus.getField(fieldName).getStatus(statusName).getUdfComboPattern());
				if (optionPattern != null && (Object) optionPattern instanceof OptionsPattern) {
					List<com.zaldator.core.share.meta.pattern.OptionItem> itemList = ((OptionsPattern) (Object) optionPattern).getItems();
					for (com.zaldator.core.share.meta.pattern.OptionItem item: itemList) {
						si = new SelectItem();
						si.setLabel(item.getLabel());
						si.setValue(item.getValue());
						((List) items).add(si);
					}
				}
			}
			return items;
		}else {
			return super.getFooterComboOption(tableName, rowIndex, columnName);
		}

	}

	/**
	 * Clears the field choice and its view variable, then empties the footer, since
	 * processFieldChanged adds nothing without a field. Finally it re-renders the field combo and
	 * the beIds component.
	 */
	public void processModuleChanged() {
		getMainData().setValue(1, "fieldName", "");
		setVariable("fieldName", "");
		processFieldChanged(true, true);
		WebUtil.update("mainstatusconf_fieldName","beIds");
	}

	public boolean processFieldChanged(boolean removeOld) {
		return processFieldChanged(removeOld, false);
	}

	/**
	 * Syncs footer rows with the selected field's status list. With removeOld the footer is
	 * cleared first, and the field's default update method, if set, replaces the header value.
	 * Rows that match by fieldStatus keep their stored values and only get fresh descriptions,
	 * while unmatched statuses get new rows seeded from metadata defaults. Returns true only when
	 * rows were added.
	 */
	public boolean processFieldChanged(boolean removeOld, boolean updateUI) {
		boolean flag = false;
		if (removeOld)
			getMainFooter().clear();

		String fieldName = getMainData().getValueStr(1, "fieldName");

		if (!StringLib.isEmpty(fieldName)) {
			String moduleName = getMainData().getValueStr(1, "moduleName");
			ModuleStatus moduleStatus = ModuleStatusUtil.getModuleStatus(moduleName);

			if (moduleStatus != null && moduleStatus.isFieldExists(fieldName)) {
				ModuleStatusOptionField field = moduleStatus.getField(fieldName);
				// A field picked anew brings its default update method (moduleStatus.xml).
				if (removeOld && !StringLib.isEmpty(field.getDefaultUpdateMethod())) {
					getMainData().setValue(1, "updateMethod", field.getDefaultUpdateMethod());
				}
				Map<String, Integer> statusMap = new HashMap<>();
				// Indexes rows by status name; if two rows share a name, the later row wins.
				for (int rec: getMainFooter()) {
					statusMap.put(getMainFooter().getValueStr(rec, "fieldStatus"), rec);
				}
				for (ModuleStatusOptionStatus status: field.getStatusList()) {
					int rec = 0;
					if (statusMap.containsKey(status.getStatusName())) {
						rec = statusMap.get(status.getStatusName());
						// An empty or unknown statusId has no DTO, so the description is blanked.
						if (StLookupLib.getDto("coreStatus", getMainFooter().getLong(rec, "statusId")) != null) {
							getMainFooter().setValue(rec, "statusDesc", StLookupLib.getDto("coreStatus"
									, getMainFooter().getLong(rec, "statusId")).getDesc());
						} else {
							getMainFooter().setValue(rec, "statusDesc", "");
						}
					} else {
						// A new row is seeded with the status's default filter and priority and,
						// when it has a combo pattern, that pattern's first option value.
						flag = true;
						rec = getMainFooter().addRow();
						getMainFooter().setValue(rec, "fieldStatus", status.getStatusName());
						getMainFooter().setValue(rec, "moduleFilter", status.getDefaultModuleFilter());
						getMainFooter().setValue(rec, "priority", status.getDefaultOrder());
						if (!StringLib.isEmpty(status.getUdfComboPattern())) {
							CawPattern optionPattern = CawGlobal.getPattern(status.getUdfComboPattern());
							if (optionPattern != null && (Object) optionPattern instanceof OptionsPattern) {
								List<com.zaldator.core.share.meta.pattern.OptionItem> itemList = ((OptionsPattern) (Object) optionPattern).getItems();
								if (itemList != null && itemList.size() > 0) {
									getMainFooter().setValue(rec, "statusOption", itemList.get(0).getValue());
								}
							}
						}
					}

					// Labels, referenced modules and button text are refreshed for matched and new
					// rows alike.
					getMainFooter().setValue(rec, "fieldStatusMess", status.getStatusMess());
					getMainFooter().setValue(rec, "fieldStatusInfoMess", status.getInfoMess());
					getMainFooter().setValue(rec, "refModule", status.getRefModules());
					updateRefModuleMess(getMainFooter(), rec);
					updateCondBtn(getMainFooter(), rec);
				}
			}
		}

		if (flag) {
			// After additions the footer is reordered on priority, and itemNo is set to the row
			// index left-padded to six characters; for example, row 3 gets five spaces then "3".
			MacSqlTableLib.changeOrder(getMainFooter(), "priority", false);
			for (int rec: getMainFooter()) {
				getMainFooter().setValue(rec, "itemNo", StringLib.padl(rec + "", 6, ' '));
			}
		}

		// prepareData passes false here, so the table reload happens only for changes the user
		// makes.
		if (updateUI)
			MacWebUtil.reloadEditTable("mainFooter");

		return flag;
	}

	/**
	 * Turns the comma-separated refModule names into their localized messages joined by commas,
	 * skipping names CawGlobal does not know. For example, "a,x" with only a registered yields
	 * just a's message.
	 */
	public void updateRefModuleMess(SqlTable myTable, int rowIndex) {
		String moduleMess = "";
		String refModule = myTable.getValueStr(rowIndex, "refModule");
		String[] modules = refModule.split(",");
		for (String moduleName: modules) {
			Module module = CawGlobal.getModule(moduleName);
			if (module != null) {
				if (!StringLib.isEmpty(moduleMess))	moduleMess += ",";
				moduleMess += CawGlobal.getMess(module.getMess());
			}
		}
		myTable.setValue(rowIndex, "refModuleMess", moduleMess);
	}

	public void updateCondBtn(SqlTable showSourceTable, int rec) {
		// The label is the filter message when a filter is set, otherwise the include-all message.
		boolean hasCondFormula = !MacUtil.isEmptyFilter(showSourceTable.getValueStr(rec, "moduleFilter"));
		showSourceTable.setValue(rec, "moduleFilterBtn", CawGlobal.getMess(hasCondFormula?"ce01_core.filter":"ce01_core.includedAll"));
	}

	/**
	 * Re-localizes the derived labels of every footer row after a language switch; rows are
	 * numbered from 1.
	 */
	public void langChanged() {
		for (int rec = 1; rec <= getMainFooter().size(); rec++) {
			updateRefModuleMess(getMainFooter(), rec);
			updateCondBtn(getMainFooter(), rec);
		}
	}

	/**
	 * Returns the per-module field pattern name, or an empty-option pattern when there is no
	 * header data or no module is chosen.
	 */
	public String getFieldPatternStr() {
		String pattern = "coreEmptyOption";
		if (getMainData() != null) {
			String moduleName = getMainData().getValueStr(1, "moduleName");
			if (!StringLib.isEmpty(moduleName)) {
				return "core_" + moduleName + "_fields";
			}
		}
		return pattern;
	}

	public List<ComboOption> getFieldPattern() {
		return MacBeanUtil.getFieldPattern(getFieldPatternStr());
	}

	/**
	 * True (disabled) unless a module is chosen and MacUtil.isBESeparate reports true for it.
	 */
	public boolean disableBeList() {
		boolean status = true;
		String moduleName = getMainData().getValueStr(1, "moduleName");
		if (!StringLib.isEmpty(moduleName)) {
			status = !MacUtil.isBESeparate(moduleName);
		}
		return status;
	}

	public boolean disableUpdateStatus() {
		return getMainData().getLong(1, "id") ==  0;
	}

	@Override
	public String getFTName() {
		return FT_NAME;
	}

	public List<Long> getBeList() {
		return beList;
	}

	public void setBeList(List<Long> beList) {
		this.beList = beList;
	}

	@Override
	public List<FieldLocator> versionCompare(SqlEntity entity, SqlEntity comparedEntity) {
		List<FieldLocator> result = ListLib.newList();

		SqlTable mainData = entity.getData("mainstatusconf");
		List<Long> beList = ListLib.newList();
		if (mainData.size() > 0) {
			String bes = mainData.getString(1,"beList");

			if (!bes.isEmpty()) {
				String[] beIds = bes.split(",");
				for (String id: beIds) {
					long beId = ConvertLib.toLong(id);
					if (beId > 0 && !beList.contains(beId)) {
						beList.add(beId);
					}
				}
			}
		}
		SqlTable oldMainData = comparedEntity.getData("mainstatusconf");
		List<Long> oldBeList = ListLib.newList();
		if (oldMainData.size() > 0) {
			String bes = oldMainData.getString(1,"beList");

			if (!bes.isEmpty()) {
				String[] beIds = bes.split(",");
				for (String id: beIds) {
					long beId = ConvertLib.toLong(id);
					if (beId > 0 && !oldBeList.contains(beId)) {
						oldBeList.add(beId);
					}
				}
			}
		}
		FieldLocator locator = VersionCompareUtil.compareMultiLookup(beList, oldBeList,
				"beId_all", "statusConf.beList");
		if (locator != null) result.add(locator);
        return result;
	}



	private static final String FT_NAME = "statusconft";
}
