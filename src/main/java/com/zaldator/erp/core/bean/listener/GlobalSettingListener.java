/*
 * Manages the single global settings record: a "barcodemodule" grid of module, table and field
 * rows, and two Cordchat sync configurations, one for customers and one for vendors. On create,
 * refresh or a successful read, prepareData refills the grid from a cached table, fills each row's
 * description and builds the module tree. It then moves rows whose module is not in that tree into
 * a side table, and beforeSave appends those rows back so they are still stored. The two handlers
 * get their config parsed from JSON in the main record, are serialized back before save, and
 * receive button clicks and dialog callbacks routed by component or dialog ID.
 */
package com.zaldator.erp.core.bean.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.cordchat.SyncConfig;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.entity.CE01CordchatCusHander;
import com.zaldator.erp.core.bean.entity.CE01CordchatVenHander;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.ui.config.ZTreeSimpleNode;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.util.MessageUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.component.UIComponent;

public class GlobalSettingListener extends MacModuleRecordViewListener {

	/**
	 * Customer-side handler whose state lives across events; beforeSave serializes it into
	 * cordchatCusConfig, and events from the customer tables and dialogs are routed to it.
	 */
	protected CE01CordchatCusHander cusHandler = new CE01CordchatCusHander();

	protected CE01CordchatVenHander venHandler = new CE01CordchatVenHander();

	/**
	 * Combo options per module name, filled the first time a module is asked for and never cleared
	 * in this listener, so each module keeps its first-built list.
	 */
	private Map<String, List<OptionItem>> tableComboMap = new HashMap<>();

	/**
	 * Holds the grid rows that prepareData removed because their module is absent from the module
	 * tree; beforeSave appends them back and then clears it.
	 */
	private SqlTable notInMenuBarcodeModule = new SqlTable();

	@Override
	public void afterCreated(ModuleAction action) {
		// There is one global setting (CawGlobal reads the first): a new one opens the stored record.
		long id = CawGlobal.getGlobalOption().getId();
		// A positive id means a stored record exists, so it is read and the view updated, and
		// prepareData is not called from here; only a new, unsaved record gets its grid prepared
		// directly.
		if (id > 0) {
			getController().readRecord(id);
			WebUtil.update("mainView");
			return;
		}
		prepareData();
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		// Re-parses both stored sync configs into the handlers before the grid and view variables
		// are rebuilt.
		initCordchatConfig();
		// set the column comment/description of selected column
		prepareData();
	}

	@Override
	public void afterRead(ModuleAction action) {
		// The rebuild runs only when the action carries a true status; a missing flag counts as
		// false, so the current state is left as is.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			initCordchatConfig();
			// set the column comment/description of selected column
			prepareData();
		}
	}

	private void initCordchatConfig() {
		// Row 1 of the main data is the single global record; an empty value leaves the handler's
		// current config untouched.
		String cusConfig = getMainData().getString(1, "cordchatCusConfig");
		if (!StringLib.isEmpty(cusConfig)) {
			cusHandler.initCordchatCfg(MacJSONUtil.jsonToObject(cusConfig, SyncConfig.class));
		}
		String venConfig = getMainData().getString(1, "cordchatVenConfig");
		if (!StringLib.isEmpty(venConfig)) {
			venHandler.initCordchatCfg(MacJSONUtil.jsonToObject(venConfig, SyncConfig.class));
		}

	}

	public void prepareData() {
		// The grid is cleared and refilled from the cached table, so its rows come from the cache
		// rather than from what was read into the entity.
		SqlTable barcodeSetting = (SqlTable) CawCache.getObject("erp_barcodeModule", "erp_barcodeModule");
		SqlTable barcodemodule = getEntity().getData("barcodemodule");
		barcodemodule.clear();
		SqlTableLib.append(barcodemodule, barcodeSetting);
		resetColumnDesc();
		setVariable("treeModule", MacBeanUtil.createTreeModule(getBeId(), true));

		setVariable("cordchatCusHandler", cusHandler);
		setVariable("cordchatVenHandler", venHandler);

		// Recreated on every call, so rows set aside earlier are dropped here and found again from
		// the freshly refilled grid.
		notInMenuBarcodeModule = barcodemodule.genEmptyTable();
		TreeComboData treeModule = (TreeComboData) getVariable("treeModule");
		// Rows are 1-based; after a delete, rec-- makes the loop look at the same index again,
		// which now holds the next row. For example, if rows 2 and 3 both have unknown modules,
		// deleting row 2 shifts row 3 into place 2, and it is checked on the next pass instead of
		// being skipped.
		for (int rec = 1; rec <= barcodemodule.size(); rec++) {
			String moduleName = barcodemodule.getValueStr(rec, "moduleName");
			boolean exists = false;
			// Only TreeComboNode entries are compared; a row's module counts as present when its
			// name equals the node value converted to a string.
			for (ZTreeSimpleNode node : treeModule.getNode()) {
				if (node == null || !(node instanceof TreeComboNode)) {
					continue;
				}

				TreeComboNode myNote = (TreeComboNode) node;
				if (moduleName.equals(ConvertLib.toString(myNote.getValue()))) {
					exists = true;
					break;
				}
			}

			if (!exists) {
				SqlTableLib.copyRow(rec, barcodemodule, notInMenuBarcodeModule);
				// delete the row which exists in barcode table but not in the menu
				barcodemodule.deleteRow(rec);
				rec--;
			}
		}
	}

	@Override
	public void beforeSave(ModuleAction action) {
		// WriteMapNullValue keeps entries with null values in the JSON. Writing row 1 here means
		// the configs are stored along with the record.
		getMainData().setString(1, "cordchatCusConfig", JSON.toJSONString(cusHandler.storeCordchatCfg(), SerializerFeature.WriteMapNullValue));
		getMainData().setString(1, "cordchatVenConfig", JSON.toJSONString(venHandler.storeCordchatCfg(), SerializerFeature.WriteMapNullValue));
		SqlTable barcodemodule = getEntity().getData("barcodemodule");
		// Appending the hidden rows back lets the save keep them; clearing afterwards stops a
		// second save from appending them twice.
		if (notInMenuBarcodeModule != null && notInMenuBarcodeModule.size() > 0) {
			// append the row which in barcode table but not in the menu back to barcode table
			for (int rec = 1; rec <= notInMenuBarcodeModule.size(); rec++) {
				SqlTableLib.copyRow(rec, notInMenuBarcodeModule, barcodemodule);
			}
			notInMenuBarcodeModule.clear();
		}
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		// For a barcodeField lookup, it passes three things: the row's table, the fields other
		// rows already use for that table, and the allowed choices. The choices are the
		// non-system, non-built-in String columns in the data dictionary.
		if (event.getComponentId().equals("barcodemodule")) {
			String columnName = event.getLookupAction().getFrom();
			int rowIndex = event.getLookupAction().getRowIndex();
			SqlTable barcodemodule = getEntity().getData("barcodemodule");
			if (columnName.equals("barcodeField")) {
				String tableName = barcodemodule.getString(rowIndex, "barcodeTable");
				// get the set of exist columns
				Set<String> colSet = new HashSet<>();
				Set<String> columSet = new HashSet<>();
				for (int i = 1; i <= barcodemodule.size(); i++) {
					// The current row is skipped so that its own field does not count as taken.
					// Rows are matched by table only, not by module.
					if (rowIndex != i && barcodemodule.getString(i, "barcodeTable").equals(tableName)) {
						colSet.add(barcodemodule.getString(i, "barcodeField"));
					}
				}
				DdTable ddTable = CawGlobal.getDDTable(tableName);
				for (DdColumn col : ddTable.getColumn().values()) {
					if (!col.isSys() && !col.isBuildin() && String.class.equals(col.getJavaType())) {
						columSet.add(col.getName());
					}
				}
				event.getLookupAction().getParam().addParam("tableName", tableName);
				event.getLookupAction().getParam().addParam("existCol", colSet);
				event.getLookupAction().getParam().addParam("colRange", columSet);
			}
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		if (component instanceof EditTable) {
			EditTable eTable = (EditTable) ve.getComponent();
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			if ("barcodemodule".equals(tableName)) {
				// The edited column takes the new value and the other two come from the row. The
				// check runs only when all three are non-empty. For example, setting row 3's
				// barcodeField to the same value row 1 has, with the same module and table, posts
				// the error and returns false.
				String newValue = (String) ve.getNewValue();
				SqlTable barcodemodule = getEntity().getData("barcodemodule");
				String moduleName = columnName.equals("moduleName") ? newValue : barcodemodule.getValueStr(rowIndex, "moduleName");
				String barcodeTable = columnName.equals("barcodeTable") ? newValue : barcodemodule.getValueStr(rowIndex, "barcodeTable");
				String barcodeField = columnName.equals("barcodeField") ? newValue : barcodemodule.getValueStr(rowIndex, "barcodeField");
				if (!moduleName.isEmpty() && !barcodeTable.isEmpty() && !barcodeField.isEmpty()) {
					for (int i = 1; i <= barcodemodule.size(); i++) {
						if (i != rowIndex
								&& barcodemodule.getValueStr(i, "moduleName").equals(moduleName)
								&& barcodemodule.getValueStr(i, "barcodeTable").equals(barcodeTable)
								&& barcodemodule.getString(i, "barcodeField").equals(barcodeField)) {
							// The three labels are joined with " + " and put in place of %dupMess%
							// in the duplicate-key message.
							String mess = CawGlobal.getMess("moduleName") + " + "
									+ CawGlobal.getMess("ce01_core.barcodeTable") + " + "
									+ CawGlobal.getMess("ce01_core.barcodeField");
							MessageUtil.postMessage(ve.getComponent(), WebMessage.MessageType.ERROR,
									CawGlobal.getMess("ce01_core.duplicated_key").replace("%dupMess%", mess));
							return false;
						}
					}
				}
			}
		}
		// Values that pass the duplicate check still go through the superclass validation.
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent componnent = vce.getComponent();
		String id = componnent.getId();
		// Changing a customer or vendor invite or kick setting refreshes only that side's panel.
		if ("syncCusInvite".equals(id) || "syncCusKick".equals(id)) {
			WebUtil.update(new String[]{"cordchatcus_panel"});
		} else if ("syncVenInvite".equals(id) || "syncVenKick".equals(id))
			WebUtil.update(new String[]{"cordchatven_panel"});
		if (vce.getComponent() instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			if ("barcodemodule".equals(eTable.getTableName())) {
				int rowIndex = eTable.getCellRow();
				SqlTable mdColumn = getEntity().getData("barcodemodule");
				// Edits cascade down the row: a new module clears table, field and description,
				// and a new table clears field and description, because each later column depends
				// on the ones before it.
				if ("moduleName".equals(eTable.getCellColumnName())) {
					mdColumn.setString(rowIndex, "barcodeTable", "");
					mdColumn.setString(rowIndex, "barcodeField", "");
					mdColumn.setString(rowIndex, "columnDesc", "");
				} else if ("barcodeTable".equals(eTable.getCellColumnName())) {
					mdColumn.setString(rowIndex, "barcodeField", "");
					mdColumn.setString(rowIndex, "columnDesc", "");
				} else if ("barcodeField".equals(eTable.getCellColumnName())) {
					// A lookup can return several selections. The first one only sets the current
					// row's description. Each later one adds a row through the addRow table event,
					// copying module and table and taking that selection's code and description;
					// if addRow returns false, that selection is dropped.
					SqlTable dcurList = eTable.getLookupResult();
					String moduleName = mdColumn.getString(rowIndex, "moduleName");
					String tableName = mdColumn.getString(rowIndex, "barcodeTable");
					if (StringLib.isEmpty((String) vce.getNewValue())) {
						mdColumn.setString(rowIndex, "columnDesc", "");
					}
					if (dcurList != null && dcurList.size() > 0) {
						for (int i = 1; i <= dcurList.size(); i++) {
							String desc = dcurList.getString(i, "desc");
							if (i == 1) {
								mdColumn.setString(rowIndex, "columnDesc", desc);
							} else {
								String code = dcurList.getString(i, "code");
								boolean flag = getTableModel("barcodemodule").triggerTableEvent(eTable, TableAction.ActionType.addRow);
								if (flag) {
									int index = eTable.getNewIndex();
									mdColumn.setString(index, "moduleName", moduleName);
									mdColumn.setString(index, "barcodeTable", tableName);
									mdColumn.setString(index, "barcodeField", code);
									mdColumn.setString(index, "columnDesc", desc);
								}
							}
						}
					} else {
						// With no lookup result the value was typed in, so it is kept only if the
						// data dictionary lists it as a column of the row's table; otherwise field
						// and description are cleared.
						DdTable ddTable = CawGlobal.getDDTable(tableName);
						String colName = ConvertLib.toString(vce.getNewValue());
						if (ddTable == null || !ddTable.getColKeys().contains(colName)) {
							mdColumn.setString(rowIndex, "barcodeField", "");
							mdColumn.setString(rowIndex, "columnDesc", "");
						}
					}
				}
			}
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String id = vae.getComponent().getId();
		if ("inviteCusTable".equals(id)) {
			if ("inviteCondBtn".equals(vae.getActionCommand())) {
				cusHandler.handleBtnClick(vae);
			}
		} else if ("kickCusTable".equals(id)) {
			if ("kickCondBtn".equals(vae.getActionCommand())) {
				cusHandler.handleBtnClick(vae);
			}
		} else if ("inviteVenTable".equals(id)) {
			if ("inviteCondBtn".equals(vae.getActionCommand())) {
				venHandler.handleBtnClick(vae);
			}
		} else if ("kickVenTable".equals(id)) {
			if ("kickCondBtn".equals(vae.getActionCommand())) {
				venHandler.handleBtnClick(vae);
			}
		} else if ("langChanged".equals(vae.getActionCommand())) {
			resetColumnDesc();
			setVariable("treeModule", MacBeanUtil.createTreeModule(getBeId(), true));
			cusHandler.setAvailCCitems(new TreeComboData());
			String[] cusTables = {"cus", "cust"};
			cusHandler.setAvailCCList(cusTables);
			setVariable("cordchatCusHandler", cusHandler);
			venHandler.setAvailCCitems(new TreeComboData());
			String[] venTables = {"ven", "vent"};
			venHandler.setAvailCCList(venTables);
			setVariable("cordchatVenHandler", venHandler);
		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		// The event source is cast to CawDialog. Each dialog ID joins the table ID with the dialog
		// name, which routes the callback to the customer or the vendor handler.
		CawDialog dialog = (CawDialog) vae.getSource();
		if ("kickCusTable_kickCondDlg".equals(dialog.getDialogID()) || "inviteCusTable_inviteCondDlg".equals(dialog.getDialogID())) {
			cusHandler.handleDialogCallback(vae);
		} else if ("kickVenTable_kickCondDlg".equals(dialog.getDialogID()) || "inviteVenTable_inviteCondDlg".equals(dialog.getDialogID())) {
			venHandler.handleDialogCallback(vae);
		}
	}


	@Override
	public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
		// Rows flagged sysUse cannot be deleted from the barcode grid.
		if (isIn(tableName, "barcodemodule") && action.equals("delRow")) {
			return !getEntity().getData(tableName).getBoolean(rowIndex, "sysUse");
		}
		return super.footerActionEnable(tableName, rowIndex, columnName, action);
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if (tableName.equals("barcodemodule")) {
			SqlTable table = getEntity().getData(tableName);
			// Editing follows column order: module is editable first, table needs a module, and
			// field needs both module and table. A sysUse row locks all three.
			if (isIn(columnName, "moduleName")) {
				return !table.getBoolean(rowIndex, "sysUse");
			} else if (isIn(columnName, "barcodeTable")) {
				return !table.getBoolean(rowIndex, "sysUse") && !StringLib.isEmpty(table.getString(rowIndex, "moduleName"));
			} else if (isIn(columnName, "barcodeField")) {
				return !table.getBoolean(rowIndex, "sysUse")
						&& !StringLib.isEmpty(table.getString(rowIndex, "moduleName"))
						&& !StringLib.isEmpty(table.getString(rowIndex, "barcodeTable"));
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
		if (tableName.equals("barcodemodule") && columnName.equals("barcodeTable")) {
			SqlTable table = getEntity().getData(tableName);
			String module = table.getString(rowIndex, "moduleName");
			// Options are built once per module name and reused on later calls, including for rows
			// whose module is still empty.
			if (!tableComboMap.containsKey(module)) {
				tableComboMap.put(module, MacBeanUtil.getTableCombo(module));
			}
			return tableComboMap.get(module);
		}
		return super.getFooterComboOption(tableName, rowIndex, columnName);
	}

	/**
	 * set the column comment/description of selected column
	 */
	private void resetColumnDesc() {
		SqlTable table = getEntity().getData("barcodemodule");
		// Adds the columnDesc field ahead of the loop that fills it. A row whose table or column
		// is missing from the data dictionary keeps its current description.
		table.addField(new SqlTableField("columnDesc", String.class));
		for (int i = 1; i <= table.size(); i++) {
			String tableName = table.getString(i, "barcodeTable");
			DdTable ddTable = CawGlobal.getDDTable(tableName);
			if (ddTable != null) {
				String columnName = table.getString(i, "barcodeField");
				// The description is the message text looked up by the column's message key.
				DdColumn ddColumn = ddTable.getColumn().get(columnName);
				if (ddColumn != null) {
					table.setString(i, "columnDesc", CawGlobal.getMess(ddColumn.getMess()));
				}
			}
		}
	}
}
