/*
 * Backs a view-scoped editing screen for the "bsflowaccsource" table, which holds one row per
 * qualifying navigation-menu module, each with invoice, deposit and depUtilised source lists. On
 * create, read and refresh, prepareData adds helper columns and rebuilds menuList through a menu
 * filter. It then adds default rows for menu modules that have none, refreshes derived text on
 * existing rows, and moves rows whose module left the menu into notInMenuData, which beforeSave
 * appends back. Edits arrive as combo value changes, list buttons that open a multi-lookup dialog,
 * and dialogCallback, which writes the chosen codes to the row saved in the "rowIndex" view
 * variable. footerCellEditable and the combo-option methods gate each cell, and loadPostingEnable
 * locks posting for modules that already have "maint" records.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAcc;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccSource;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.SelectItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.MessComboOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as JSF bean "acBsFlowAccSource" in view scope, so menuList, notInMenuData and
 * moduleMap keep their values across requests within one view.
 */
@ManagedBean(name = "acBsFlowAccSource")
@ViewScoped
public class BsFlowAccSourceBean extends MacModuleBean {
	private static final long serialVersionUID = -2909140079012503068L;
	
	/**
	 * Module options that pass the filter in initMenuList, in menu order; prepareData matches rows
	 * against it and getOrder turns a position in it into rowId.
	 */
	private List<MessComboOption> menuList = new ArrayList<>();
	/**
	 * Module names with a "--" entry placed first by initialized; passed to every BsFlowAccUtil
	 * list and message call made through the private wrappers.
	 */
	private List<String> moduleList = new ArrayList<>();
	
	/**
	 * Rows taken out of the footer table because their module no longer passes the menu filter;
	 * beforeSave copies them back into the table.
	 */
	private SqlTable notInMenuData = new SqlTable();

	@Override
	protected void initialized() {
		super.initialized();
		moduleList = MacUtil.getModuleList();
		// The "--" placeholder goes in at index 0, ahead of the names fetched on the line above.
		moduleList.add(0, "--");
	}
	
	public void initMenuList() {
		// The anonymous filter is called once per menu code; menuList is replaced wholesale, so
		// calling this again discards the previous options.
		menuList = MacBeanUtil.createModuleList(getBeId(), new MenuFilter() {

			private static final long serialVersionUID = 1L;

			@Override
			public boolean isMenuIncluded(String code) {
				MenuItemConfig menu = CawGlobal.getNavMenu(code);
				if (menu == null) {
					return false;
				}
				
				Module module = null;
				if (menu.getModule() != null) {
					module = CawGlobal.getModule(menu.getModule());
				}
				
				if (menu.isUdf()) {
					// For UDF menus this decides alone; none of the later checks run for them.
					if (module != null && module.getParam().containsKey("udfType") && module.getParam().get("udfType").equals("finance")) {
						return true;
					} else {
						return false;
					}
				}
				
				boolean flag = MacUtil.matchAppModule(menu.getModule(), "ce01_ac");
				if (!flag) {
					flag = MacUtil.isIn(menu.getModule(), "siso", "pi", "pdcoreSpi", "prodSi",
							"poscoreDeliveryNote", "pos");
				}
				if (!flag && module != null) {
					flag = ConvertLib.toBoolean(module.getParam().get("voucherModule"));
				}
				// A module that qualified is still dropped without a BsFlowAcc definition, e.g. a
				// "pos" menu passes the list above but is excluded when getBsFlowAcc("pos") is
				// null; a menu with no module name returns flag unchanged.
				if(menu.getModule() != null && flag) {
					BsFlowAcc bsFlowAcc = BsFlowAccUtil.getBsFlowAcc(menu.getModule());
					if(bsFlowAcc != null) {
						return true;
					}else {
						return false;
					}
				}
				return flag;
			}
		});
	}

	@Override
	public void afterCreated(ModuleAction action) {
		/*
		 * check the first record of the mainbsflowaccsource
		 */
		SqlTable mainbsflowaccsource = ErpQueryUtil.searchDataByCond("mainbsflowaccsource", "beId = " + getBeId());
		if (mainbsflowaccsource != null && mainbsflowaccsource.size() > 0) {
			Long id = mainbsflowaccsource.getLong(1, "id");
			getModuleController().readRecord(id);
			
			WebUtil.update("mainView");
		} else {
			// Only a genuinely new record goes through the normal create path and then has its
			// rows built by prepareData.
			super.afterCreated(action);
			prepareData(action);
		}
		
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// prepareData runs only when the action carries a true status parameter; a missing
		// parameter counts as false.
		if ((boolean)action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}
	
	/**
	 * Builds the editable state of the footer table from the menu, keeping stored list values and
	 * deriving combos, button labels, messages, order and posting locks.
	 */
	private void prepareData(ModuleAction action) {
		SqlTable source = getEntity().getData("bsflowaccsource");
		// Helper columns for combo values, button labels and message text, plus defaultRow, rowId,
		// shown and isPostingEnable; the code below fills them for each row.
		source.addField(new SqlTableField("moduleMess", String.class));
		source.addField(new SqlTableField("invoiceCombo", String.class));
		source.addField(new SqlTableField("invoiceListBtn", String.class));
		source.addField(new SqlTableField("allInvoiceList", String.class));
		source.addField(new SqlTableField("invoiceListMess", String.class));
		source.addField(new SqlTableField("depositCombo", String.class));
		source.addField(new SqlTableField("depositListBtn", String.class));
		source.addField(new SqlTableField("allDepositList", String.class));
		source.addField(new SqlTableField("depositListMess", String.class));
		source.addField(new SqlTableField("depUtilisedCombo", String.class));
		source.addField(new SqlTableField("depUtilisedListBtn", String.class));
		source.addField(new SqlTableField("allDepUtilisedList", String.class));
		source.addField(new SqlTableField("depUtilisedListMess", String.class));
		source.addField(new SqlTableField("defaultRow", Integer.class));
		source.addField(new SqlTableField("rowId", Integer.class));
		source.addField(new SqlTableField("shown", Boolean.class));
		source.addField(new SqlTableField("isPostingEnable",Boolean.class));
		
		// menuList must be current before the two loops below and getOrder read it.
		initMenuList();
		
		// An empty table with the same columns as source, so copyRow can move rows into it; any
		// rows held from an earlier call are discarded here.
		notInMenuData = source.genEmptyTable();
		
		boolean triggerEditorStatus = false;
		
		// For each menu module, finds its row by a linear scan on "module" (rows are numbered from
		// 1); the first match wins.
		for (ComboOption option : menuList) {
			boolean match = false;
			int rowIndex = 0;
			
			String module = ConvertLib.toString(option.getValue());
			
			for (int rec = 1; rec <= source.size(); rec++) {
				if (source.getValueStr(rec, "module").equals(module)) {
					match = true;
					rowIndex = rec;
					break;
				}
			}
			
			// A menu module with no row gets a new row filled with defaults, and the flag makes
			// the frame show as modified so the new rows get saved.
			if (!match) {
				/*
				 * module not in bsFlowAccSource, trigger data modified
				 */
				rowIndex = source.addRow();
				addDefaultRowData(source, rowIndex, module);
				
				/*
				 * set editorStatus to modified
				 */
				triggerEditorStatus = true;
			} else {
				/* 
				 *  update the default invoiceList, depositList, depUtilisedList of existing rows
				 */
				source.setValue(rowIndex, "allInvoiceList", getSourceListStr(module, BsFlowAccUtil.INVOICE));
				// An existing row keeps its stored invoiceList; an empty value means every source,
				// so the message is built from allInvoiceList, e.g. an empty list with
				// allInvoiceList "a,b" shows the message for "a,b".
				String invoiceList = source.getValueStr(rowIndex, "invoiceList");
				if (StringLib.isEmpty(invoiceList)) {
					invoiceList = source.getValueStr(rowIndex, "allInvoiceList");
				}
				source.setValue(rowIndex, "invoiceListMess", getSourceListMess(module, BsFlowAccUtil.INVOICE, invoiceList));
				// rowId is written again after this branch with the same value from getOrder.
				source.setValue(rowIndex, "rowId", getOrder(module));
				
				source.setValue(rowIndex, "allDepositList", getSourceListStr(module, BsFlowAccUtil.DEPOSIT));
				// Same rule for deposits: empty stored list falls back to the full deposit list
				// for the message.
				String depositList = source.getValueStr(rowIndex, "depositList");
				if (StringLib.isEmpty(depositList)) {
					depositList = source.getValueStr(rowIndex, "allDepositList");
				}
				source.setValue(rowIndex, "depositListMess", getSourceListMess(module, BsFlowAccUtil.DEPOSIT, depositList));
				
				source.setValue(rowIndex, "allDepUtilisedList", getSourceListStr(module, BsFlowAccUtil.DEPUTILISED));
				// Same rule for depUtilised sources.
				String depUtilisedList = source.getValueStr(rowIndex, "depUtilisedList");
				if (StringLib.isEmpty(depUtilisedList)) {
					depUtilisedList = source.getValueStr(rowIndex, "allDepUtilisedList");
				}
				source.setValue(rowIndex, "depUtilisedListMess", getSourceListMess(module, BsFlowAccUtil.DEPUTILISED, depUtilisedList));
			}
			
			/*
			 * set rowId
			 */
			source.setValue(rowIndex, "rowId", getOrder(module));
			// moduleMess shows the registered module's message, or the raw module code when the
			// module is not registered.
			if (CawGlobal.getModule(module) != null) {
				source.setValue(rowIndex, "moduleMess", CawGlobal.getModule(module).getMess());
			} else {
				source.setValue(rowIndex, "moduleMess", module);
			}
			
		}
		
		
		/*
		 * find the modules that no longer in the nav menu
		 */
		if (source.size() > 0) {
			// A manual index is used because deleting a row shifts later rows up; rec-- followed
			// by rec++ re-examines the same index, e.g. after deleting row 2 of 4, the old row 3
			// is checked as row 2.
			int rec = 1;
			while (rec <= source.size()) {
				boolean exists = false;
				
				for (ComboOption option : menuList) {
					if (source.getValueStr(rec, "module").equals(ConvertLib.toString(option.getValue()))) {
						exists = true;
						break;
					}
				}
				
				if (!exists) {
					// The row is copied before deletion so it survives in notInMenuData until
					// beforeSave.
					SqlTableLib.copyRow(rec, source, notInMenuData);
					source.deleteRow(rec);
					rec--;
				} else {
					// Each combo is derived from its stored list: a non-empty list gives
					// "specific"; an empty list gives "all" when the flow defines sources of that
					// type, otherwise "notApplicable" with the button and message switched to the
					// not-applicable text.
					BsFlowAcc bsFlowAcc  = BsFlowAccUtil.getBsFlowAcc(source.getString(rec, "module"));
					
					if (StringLib.isEmpty(source.getValueStr(rec, "invoiceList"))) {
						if (bsFlowAcc != null && bsFlowAcc.getInvoiceList().size() > 0) {
							source.setValue(rec, "invoiceCombo", "all");
						} else {
							source.setValue(rec, "invoiceCombo", "notApplicable");
							updateInvoiceFieldMess(rec);
						}
					} else {
						source.setValue(rec, "invoiceCombo", "specific");
					}
					
					if (StringLib.isEmpty(source.getValueStr(rec, "depositList"))) {
						if (bsFlowAcc != null && bsFlowAcc.getDepositList().size() > 0) {
							source.setValue(rec, "depositCombo", "all");
						} else {
							source.setValue(rec, "depositCombo", "notApplicable");
							updateDepositFieldMess(rec);
						}
					} else {
						source.setValue(rec, "depositCombo", "specific");
					}
					
					if (StringLib.isEmpty(source.getValueStr(rec, "depUtilisedList"))) {
						if (bsFlowAcc != null && bsFlowAcc.getDepUtilisedList().size() > 0) {
							source.setValue(rec, "depUtilisedCombo", "all");
						} else {
							source.setValue(rec, "depUtilisedCombo", "notApplicable");
							updateDepUtilisedFieldMess(rec);
						}
					} else {
						source.setValue(rec, "depUtilisedCombo", "specific");
					}
					
					if(source.getInteger(rec, "defaultRow") == 1) {
					}
					
					/*
					 * reset data modified for this row
					 */
					MacBeanUtil.setModifyField(source, rec, false);
				}
				
				rec++;
			}
		}
		
		/*
		 * editorStatus changed
		 */
		if (triggerEditorStatus) {
			// Rows are sorted by rowId (menu position) only when new rows were added, and the
			// browser frame, if present, is marked modified and its title refreshed.
			MacSqlTableLib.changeOrder(source, "rowId");
			
			FacesAssistant.getCurrentInstance().execute(
					"if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};"
				);
		}
		MacBeanUtil.customizedBeSelect(getModule(), getBeId());
		// Runs after rows are final, since it sets isPostingEnable for every remaining row.
		loadPostingEnable();
		// The "sf" view variable is true for super users or when SF flag "d" is enabled.
		setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("d"));
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		// Only edits in the "bsflowaccsource" table are handled; the row index is resolved from
		// the edited cell's row id through the table model.
		if (component.getId().equals("bsflowaccsource")) {
			SqlTable bsflowaccsource = getMainFooter();
			EditTable eTable = (EditTable) component;
			int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
			
			if (eTable.getCellColumnName().equals("invoiceCombo")) {
				// Choosing "all" clears the specific list and rebuilds the message from the full
				// list; "notApplicable" only clears the list; any other value leaves the list as
				// it is before labels are refreshed.
				if (ConvertLib.toString(vce.getNewValue()).equals("all")) {
					/*
					 * clear out the specific list data
					 */
					getMainFooter().setValue(rowIndex, "invoiceList", "");
					getMainFooter().setValue(rowIndex, "invoiceListMess", getSourceListMess(bsflowaccsource.getValueStr(rowIndex, "module"), 
							BsFlowAccUtil.INVOICE, bsflowaccsource.getValueStr(rowIndex, "allInvoiceList")));
				} else if (ConvertLib.toString(vce.getNewValue()).equals("notApplicable")) {
					/*
					 * clear out the all/specific list data
					 */
					getMainFooter().setValue(rowIndex, "invoiceList", "");
				}
				
				updateInvoiceFieldMess(rowIndex);
			} else if (eTable.getCellColumnName().equals("depositCombo")) {
				if (ConvertLib.toString(vce.getNewValue()).equals("all")) {
					/*
					 * clear out the specific list data
					 */
					getMainFooter().setValue(rowIndex, "depositList", "");
					getMainFooter().setValue(rowIndex, "depositListMess", getSourceListMess(bsflowaccsource.getValueStr(rowIndex, "module"), 
							BsFlowAccUtil.DEPOSIT, bsflowaccsource.getValueStr(rowIndex, "allDepositList")));
				} else if (ConvertLib.toString(vce.getNewValue()).equals("notApplicable")) {
					/*
					 * clear out the all/specific list data
					 */
					getMainFooter().setValue(rowIndex, "depositList", "");
				}
				
				updateDepositFieldMess(rowIndex);
			} else if (eTable.getCellColumnName().equals("depUtilisedCombo")) {
				if (ConvertLib.toString(vce.getNewValue()).equals("all")) {
					/*
					 * clear out the specific list data
					 */
					getMainFooter().setValue(rowIndex, "depUtilisedList", "");
					getMainFooter().setValue(rowIndex, "depUtilisedListMess", getSourceListMess(bsflowaccsource.getValueStr(rowIndex, "module"), 
							BsFlowAccUtil.DEPOSIT, bsflowaccsource.getValueStr(rowIndex, "allDepUtilisedList")));
				} else if (ConvertLib.toString(vce.getNewValue()).equals("notApplicable")) {
					/*
					 * clear out the specific list data
					 */
					getMainFooter().setValue(rowIndex, "depUtilisedList", "");
				}
				
				updateDepUtilisedFieldMess(rowIndex);
			}  else if (eTable.getCellColumnName().equals("isPosting")) {
			}
			// Every handled column except isPosting marks the row as modified.
			if(!eTable.getCellColumnName().equals("isPosting")) {
				/*
				 * data modified for this row
				 */
				MacBeanUtil.setModifyField(getMainFooter(), rowIndex);
			}
		}
	}

	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
		
		SqlTable source = getEntity().getData("bsflowaccsource");
		// Rows held back in prepareData are appended after the superclass step, so the save covers
		// modules that left the menu as well as the visible rows.
		if (notInMenuData != null && notInMenuData.size() > 0) {
			for (int rec = 1; rec <= notInMenuData.size(); rec++) {
				SqlTableLib.copyRow(rec, notInMenuData, source);
			}
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		
		if (vae.getComponent() instanceof EditTable) {
			EditTable eTable = (EditTable) vae.getComponent();
			
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			
			SqlTable bsflowaccsource = getMainFooter();
			
			if (command.equals("invoiceListBtn")) {
				// The button edits the stored list, or the full list when nothing specific is
				// stored; splitting on commas and skipping empty pieces turns "a,,b" into [a, b].
				String invoiceList = getMainFooter().getValueStr(rowIndex, "invoiceList");
				if (StringLib.isEmpty(invoiceList)) {
					invoiceList = bsflowaccsource.getValueStr(rowIndex, "allInvoiceList");
				}
				
				String[] codeList_ = invoiceList.split(",");
				List<String> codeList = new ArrayList<>();
				for (String code : codeList_) {
					if (!StringLib.isEmpty(code)) {
						codeList.add(code);
					}
				}
				
				// The row index is parked in a view variable because dialogCallback runs in a
				// later request and reads it back from there.
				setVariable("rowIndex", rowIndex);
				// Opens the "moduleList" multi-lookup with the current codes preselected and the
				// flow's invoice sources as options; the last argument names the dialog that
				// dialogCallback matches on.
				MacWebUtil.showMLookupDialog("moduleList", codeList, false,
						initSourceTable(getMainFooter().getValueStr(rowIndex, "module"), BsFlowAccUtil.INVOICE), "invoiceList");
				
				
			} else if (command.equals("depositListBtn")) {
				String depositList = getMainFooter().getValueStr(rowIndex, "depositList");
				if (StringLib.isEmpty(depositList)) {
					depositList = bsflowaccsource.getValueStr(rowIndex, "allDepositList");
				}
				
				String[] codeList_ = depositList.split(",");
				List<String> codeList = new ArrayList<>();
				for (String code : codeList_) {
					if (!StringLib.isEmpty(code)) {
						codeList.add(code);
					}
				}
				
				setVariable("rowIndex", rowIndex);
				// Same flow as the invoice button, using deposit sources and the "depositList"
				// dialog name.
				MacWebUtil.showMLookupDialog("moduleList", codeList, false,
						initSourceTable(getMainFooter().getValueStr(rowIndex, "module"), BsFlowAccUtil.DEPOSIT), "depositList");
				
			} else if (command.equals("depUtilisedListBtn")) {
				String depUtilisedList = getMainFooter().getValueStr(rowIndex, "depUtilisedList");
				if (StringLib.isEmpty(depUtilisedList)) {
					depUtilisedList = bsflowaccsource.getValueStr(rowIndex, "allDepUtilisedList");
				}
				
				String[] codeList_ = depUtilisedList.split(",");
				List<String> codeList = new ArrayList<>();
				for (String code : codeList_) {
					if (!StringLib.isEmpty(code)) {
						codeList.add(code);
					}
				}
				
				setVariable("rowIndex", rowIndex);
				// Same flow for depUtilised sources and the "depUtilisedList" dialog name.
				MacWebUtil.showMLookupDialog("moduleList", codeList, false,
						initSourceTable(getMainFooter().getValueStr(rowIndex, "module"), BsFlowAccUtil.DEPUTILISED), "depUtilisedList");
				
			} 
			
		} else if (vae.getActionCommand().equals("langChanged")) {
			updateLabel();
		}else if (vae.getActionCommand().equals("openAccDF")) {
			Map<String, Object> paras = new HashMap<>();
			paras.put("beId", getBeId());
			// Opens the "accDF" frame with the current beId as its only parameter.
			WebUtil.openFrame("accDF", paras);
		}
	}
	
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();
		
		if ("invoiceList".equals(dialogName)) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				int rowIndex = ConvertLib.toInteger(getVariable("rowIndex"));
				// Rows are numbered from 1, so a value of 0 or less means no row was recorded.
				if (rowIndex > 0) {
					Map<String,Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
					List<String> lookupList = (List<String>) retMap.get("lookupList");
					
					String invoiceList = "";
					if (lookupList != null && lookupList.size() > 0) {
						for (String code : lookupList) {
							// A comma goes before every code except the first, so [a, b] becomes
							// "a,b" and an empty or null selection gives "".
							invoiceList += (invoiceList.isEmpty()) ? "" : ",";
							invoiceList += code;
						}
					} 
					
					/*
					 * checks whether the selected list has changed
					 */
					boolean dataChange = !getMainFooter().getString(rowIndex, "invoiceList").equals(invoiceList);
					
					// The change test above compares against the stored value before this
					// overwrite; only a real change marks the row modified.
					getMainFooter().setValue(rowIndex, "invoiceList", invoiceList);
					if (lookupList != null && lookupList.size() > 0) {
						getMainFooter().setValue(rowIndex, "invoiceCombo", "specific");
					} else {
						// An empty selection means every source: the combo switches to "all" and
						// the message uses allInvoiceList while the stored list stays empty.
						getMainFooter().setValue(rowIndex, "invoiceCombo", "all");
						
						invoiceList = getMainFooter().getValueStr(rowIndex, "allInvoiceList");
					}
					
					getMainFooter().setValue(rowIndex, "invoiceListMess", getSourceListMess(getMainFooter().getValueStr(rowIndex, "module"), 
							BsFlowAccUtil.INVOICE, invoiceList));
					
					/*
					 * set data modified for this row
					 */
					if(dataChange) {
						MacBeanUtil.setModifyField(getMainFooter(), rowIndex);
					}
					
					/*
					 * update row
					 */
					UIComponent comp = WebUtil.findComponent("bsflowaccsource");
					// Re-renders just the changed row and the table, and only when the component
					// is found and is an EditTable.
					if (comp != null && comp instanceof EditTable) {
						((EditTable) comp).fireTableRowUpdate(getTableModel("bsflowaccsource").getRowId(rowIndex));
						MacWebUtil.partialUpdateEditTable((EditTable) comp);
					}
					
					/*
					 * the frame data is changed
					 */
					FacesAssistant.getCurrentInstance().execute(
						"if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};"
					);
				}
			}
		} else if ("depositList".equals(dialogName)) {
			// Same steps as the invoice branch, applied to the deposit list, combo and message.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				int rowIndex = ConvertLib.toInteger(getVariable("rowIndex"));
				if (rowIndex > 0) {
					Map<String,Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
					List<String> lookupList = (List<String>) retMap.get("lookupList");
					
					String depositList = "";
					if (lookupList != null && lookupList.size() > 0) {
						for (String code : lookupList) {
							depositList += (depositList.isEmpty()) ? "" : ",";
							depositList += code;
						}
					} 
					
					/*
					 * checks whether the selected list has changed
					 */
					boolean dataChange = !getMainFooter().getString(rowIndex, "depositList").equals(depositList);
					
					getMainFooter().setValue(rowIndex, "depositList", depositList);
					if (lookupList != null && lookupList.size() > 0) {
						getMainFooter().setValue(rowIndex, "depositCombo", "specific");
					} else {
						getMainFooter().setValue(rowIndex, "depositCombo", "all");
						
						depositList = getMainFooter().getValueStr(rowIndex, "allDepositList");
					}
					
					getMainFooter().setValue(rowIndex, "depositListMess", getSourceListMess(getMainFooter().getValueStr(rowIndex, "module"), 
							BsFlowAccUtil.DEPOSIT, depositList));
					
					/*
					 * set data modified for this row
					 */
					if(dataChange) {
						MacBeanUtil.setModifyField(getMainFooter(), rowIndex);
					}
					
					/*
					 * update row
					 */
					UIComponent comp = WebUtil.findComponent("bsflowaccsource");
					if (comp != null && comp instanceof EditTable) {
						((EditTable) comp).fireTableRowUpdate(getTableModel("bsflowaccsource").getRowId(rowIndex));
						MacWebUtil.partialUpdateEditTable((EditTable) comp);
					}
					/*
					 * the frame data is changed
					 */
					FacesAssistant.getCurrentInstance().execute(
						"if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};"
					);
				}
			}
			
		} else if ("depUtilisedList".equals(dialogName)) {
			// Same steps again for the depUtilised list, combo and message.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				int rowIndex = ConvertLib.toInteger(getVariable("rowIndex"));
				if (rowIndex > 0) {
					Map<String,Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
					List<String> lookupList = (List<String>) retMap.get("lookupList");
					
					String depUtilisedList = "";
					if (lookupList != null && lookupList.size() > 0) {
						for (String code : lookupList) {
							depUtilisedList += (depUtilisedList.isEmpty()) ? "" : ",";
							depUtilisedList += code;
						}
					}
					
					/*
					 * checks whether the selected list has changed
					 */
					boolean dataChange = !getMainFooter().getString(rowIndex, "depUtilisedList").equals(depUtilisedList);
					
					getMainFooter().setValue(rowIndex, "depUtilisedList", depUtilisedList);
					if (lookupList != null && lookupList.size() > 0) {
						getMainFooter().setValue(rowIndex, "depUtilisedCombo", "specific");
					} else {
						getMainFooter().setValue(rowIndex, "depUtilisedCombo", "all");
						
						depUtilisedList = getMainFooter().getValueStr(rowIndex, "allDepUtilisedList");
					}
					
					getMainFooter().setValue(rowIndex, "depUtilisedListMess", getSourceListMess(getMainFooter().getValueStr(rowIndex, "module"), 
							BsFlowAccUtil.DEPUTILISED, depUtilisedList));
					
					/*
					 * set data modified for this row
					 */
					if(dataChange) {
						MacBeanUtil.setModifyField(getMainFooter(), rowIndex);
					}
					
					/*
					 * update row
					 */
					UIComponent comp = WebUtil.findComponent("bsflowaccsource");
					if (comp != null && comp instanceof EditTable) {
						((EditTable) comp).fireTableRowUpdate(getTableModel("bsflowaccsource").getRowId(rowIndex));
						MacWebUtil.partialUpdateEditTable((EditTable) comp);
					}
					
					/*
					 * the frame data is changed
					 */
					FacesAssistant.getCurrentInstance().execute(
						"if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};"
					);
				}
			}
		}
	}
	
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if (tableName.equals("bsflowaccsource")) {
			SqlTable bsflowaccsource = getMainFooter();
			
			// The module column is never editable, since each row is tied to one menu module.
			if (columnName.equals("module")) {
				return false;
			} else if (MacUtil.isIn(columnName, "invoiceCombo")) {
				// A combo is editable only when the row's module has a BsFlowAcc with at least one
				// source of that type.
				BsFlowAcc bsFlowAcc = BsFlowAccUtil.getBsFlowAcc(bsflowaccsource.getString(rowIndex, "module"));
				if (bsFlowAcc != null && bsFlowAcc.getInvoiceList().size() > 0) {
					return true;
				} else {
					return false;
				}
			} else if (MacUtil.isIn(columnName, "depositCombo")) {
				BsFlowAcc bsFlowAcc = BsFlowAccUtil.getBsFlowAcc(bsflowaccsource.getString(rowIndex, "module"));
				if (bsFlowAcc != null && bsFlowAcc.getDepositList().size() > 0) {
					return true;
				} else {
					return false;
				}
			} else if (MacUtil.isIn(columnName, "depUtilisedCombo")) {
				BsFlowAcc bsFlowAcc = BsFlowAccUtil.getBsFlowAcc(bsflowaccsource.getString(rowIndex, "module"));
				if (bsFlowAcc != null && bsFlowAcc.getDepUtilisedList().size() > 0) {
					return true;
				} else {
					return false;
				}
			} else if (MacUtil.isIn(columnName, "invoiceListBtn")) {
				// A list button is active unless its combo is "all" or "notApplicable", e.g.
				// "specific" enables it and "all" disables it.
				return !getMainFooter().getValueStr(rowIndex, "invoiceCombo").equals("all") && !getMainFooter().getValueStr(rowIndex, "invoiceCombo").equals("notApplicable");
			} else if (MacUtil.isIn(columnName, "depositListBtn")) {
				return !getMainFooter().getValueStr(rowIndex, "depositCombo").equals("all") && !getMainFooter().getValueStr(rowIndex, "depositCombo").equals("notApplicable");
			} else if (MacUtil.isIn(columnName, "depUtilisedListBtn")) {
				return !getMainFooter().getValueStr(rowIndex, "depUtilisedCombo").equals("all") && !getMainFooter().getValueStr(rowIndex, "depUtilisedCombo").equals("notApplicable");
			}else if (MacUtil.isIn(columnName, "isPosting")) {
									
					// Posting is always editable for UDF editor modules; otherwise the flow must
					// allow posting and isPostingEnable must be true, which loadPostingEnable
					// clears when "maint" records exist.
					Module module = CawGlobal.getModule(ConvertLib.toString(bsflowaccsource.getValue(rowIndex, "module")));
					if (module != null) {
						if(module.isUdfEditor()) {
							return true;
						}
						BsFlowAcc bsFlowAcc = BsFlowAccUtil.getBsFlowAcc(module.getName());
						if (bsFlowAcc != null && bsFlowAcc.isPosting() && bsflowaccsource.getBoolean(rowIndex, "isPostingEnable")) {
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}
	
	@Override
	public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
		// Combo options follow editability: an editable combo gets the pattern options without
		// "notApplicable", a locked one gets only "notApplicable".
		if (tableName.equals("bsflowaccsource") && isIn(columnName, "invoiceCombo", "depositCombo", "depUtilisedCombo")) {
			if (footerCellEditable(tableName, rowIndex, columnName)) {
				return getSourceComboList(rowIndex);
			} else {
				return getNotApplicableList(rowIndex);
			}
		}
		
		return super.getFooterComboOption(tableName, rowIndex, columnName);
	}
	
	@Override
	public boolean beforeFooterAddRow(String tableName, int rowIndex) {
		if (tableName.equals("bsflowaccsource")) {
			return false;
		}
		return super.beforeFooterAddRow(tableName, rowIndex);
	}
	
	@Override
	public boolean beforeFooterDelete(String tableName, int rowIndex) {
		// Manual row deletes are refused for the same reason.
		if (tableName.equals("bsflowaccsource")) {
			return false;
		}
		return super.beforeFooterDelete(tableName, rowIndex);
	}
	
	@Override
	public boolean beforeFooterAction(String tableName, TableAction.ActionType actionType) {
		return super.beforeFooterAction(tableName, actionType);
	}
	
	@Override
	public boolean beforeFooterAction(TableAction action) {
		EditTable eTable = action.getEditTable();
		if (eTable != null) {
			String tableName = eTable.getTableName();
			if (action.getActionType().equals(TableAction.ActionType.selectAllChange)) {
				String columnName = eTable.getCellColumnName();
				SqlTable data = getEntity().getData(tableName);
				if (tableName.equals("bsflowaccsource") && "isPosting".equals(columnName)) {
					boolean select = ConvertLib.toBoolean(action.getRequestMap().get("selectAllChange"));
					// Clearing all is refused and the table reloaded when any row is locked, e.g.
					// one module with existing "maint" records blocks the whole unselect.
					if (!select) {
						for (int i = 1; i <= data.size(); i++) {
							if (!data.getBoolean(i, "isPostingEnable")) {
								MacWebUtil.reloadEditTable("bsflowaccsource");
								return false;
							}
						}
					}
					
					for (int i = 1; i <= data.size(); i++) {
						// Only rows whose flag differs from the requested value and whose posting
						// cell is editable are marked modified.
						if (data.getBoolean(i, columnName) != select && footerCellEditable("bsflowaccsource", i, columnName)) {
							MacBeanUtil.setModifyField(data, i);
						}
					}
					MacWebUtil.reloadEditTable("bsflowaccsource");
				}
			}
		}
		return super.beforeFooterAction(action);
	}
	
	/**
	 * Fills a new row with the full source lists and their messages; the specific list columns
	 * stay empty, which the rest of the bean reads as "all".
	 */
	private void addDefaultRowData(SqlTable source, int rowIndex, String module) {
		/*
		 * set module
		 */
		source.setValue(rowIndex, "module", module);
		
		/*
		 * set invoice
		 */
		String invoiceList = getSourceListStr(module, BsFlowAccUtil.INVOICE);
		source.setValue(rowIndex, "allInvoiceList", invoiceList);
		source.setValue(rowIndex, "invoiceListMess", getSourceListMess(module, BsFlowAccUtil.INVOICE, invoiceList));
		
		/*
		 * set deposit
		 */
		String depositList = getSourceListStr(module, BsFlowAccUtil.DEPOSIT);
		source.setValue(rowIndex, "allDepositList", depositList);
		source.setValue(rowIndex, "depositListMess", getSourceListMess(module, BsFlowAccUtil.DEPOSIT, depositList));
		
		String depUtilisedList = getSourceListStr(module, BsFlowAccUtil.DEPUTILISED);
		source.setValue(rowIndex, "allDepUtilisedList", depUtilisedList);
		source.setValue(rowIndex, "depUtilisedListMess", getSourceListMess(module, BsFlowAccUtil.DEPUTILISED, depUtilisedList));
		
		// defaultRow = 1 marks rows created here rather than loaded.
		source.setValue(rowIndex, "defaultRow", 1);
	}
	
	private String getSourceListMess(String srcModule, String sourceType, String sourceList) {
		// Passes the bean's moduleList through so every message call uses the same list.
		return BsFlowAccUtil.getSourceListMess(srcModule, sourceType, sourceList, moduleList);
	}
	
	private String getSourceListStr(String module, String sourceType) {
		return BsFlowAccUtil.getSourceListStr(module, sourceType, moduleList);
	}

	public List<MessComboOption> getMenuList() {
		return menuList;
	}

	public void setMenuList(List<MessComboOption> menuList) {
		this.menuList = menuList;
	}

	/**
	 * Returns the 1-based position of the module in menuList, or 0 when absent, e.g. the third
	 * option gives 3.
	 */
	private int getOrder(String module) {
		int rec = 0;
		for (int index = 0; index < menuList.size(); index++) {
			if (module.equals(ConvertLib.toString(menuList.get(index).getValue()))) {
				rec = index + 1;
				break;
			}
		}
		
		return rec;
	}
	
	private void updateLabel() {
		// Rebuilds button labels and messages for every row, used after a language change since
		// the texts come from CawGlobal.getMess.
		SqlTable source = getEntity().getData("bsflowaccsource");
		for (int rec = 1; rec <= source.size(); rec++) {
			updateInvoiceFieldMess(rec);
			updateDepositFieldMess(rec);
			updateDepUtilisedFieldMess(rec);
		}
		
	}
	
	/**
	 * Sets the invoice button label and message for one row: "notApplicable" shows the
	 * not-applicable text in both, otherwise the edit label and a message from the specific list
	 * or, when empty, the full list.
	 */
	private void updateInvoiceFieldMess(int rec) {
		SqlTable source = getEntity().getData("bsflowaccsource");
		if ("notApplicable".equals(source.getValueStr(rec, "invoiceCombo"))) {
			source.setValue(rec, "invoiceListBtn", CawGlobal.getMess("ce01_core.notApplicable"));
			source.setValue(rec, "invoiceListMess", CawGlobal.getMess("ce01_core.notApplicable"));
		} else {
			String invoiceList = source.getValueStr(rec, "invoiceList");
			if (StringLib.isEmpty(invoiceList)) {
				invoiceList = source.getValueStr(rec, "allInvoiceList");
			}
			source.setValue(rec, "invoiceListBtn", CawGlobal.getMess("ce01_core.editDataSourceInvoice"));
			source.setValue(rec, "invoiceListMess", getSourceListMess(source.getValueStr(rec, "module"), 
					BsFlowAccUtil.INVOICE, invoiceList));
		}
	}
	
	/**
	 * Same rule for the deposit button and message.
	 */
	private void updateDepositFieldMess(int rec) {
		SqlTable source = getEntity().getData("bsflowaccsource");
		if ("notApplicable".equals(source.getValueStr(rec, "depositCombo"))) {
			source.setValue(rec, "depositListBtn", CawGlobal.getMess("ce01_core.notApplicable"));
			source.setValue(rec, "depositListMess", CawGlobal.getMess("ce01_core.notApplicable"));
		} else {
			String depositList = source.getValueStr(rec, "depositList");
			if (StringLib.isEmpty(depositList)) {
				depositList = source.getValueStr(rec, "allDepositList");
			}
			source.setValue(rec, "depositListBtn", CawGlobal.getMess("ce01_ac.depositDataSource"));
			source.setValue(rec, "depositListMess", getSourceListMess(source.getValueStr(rec, "module"), 
					BsFlowAccUtil.DEPOSIT, depositList));
		}
	}
	
	/**
	 * Same rule for the depUtilised button and message.
	 */
	private void updateDepUtilisedFieldMess(int rec) {
		SqlTable source = getEntity().getData("bsflowaccsource");
		if ("notApplicable".equals(source.getValueStr(rec, "depUtilisedCombo"))) {
			source.setValue(rec, "depUtilisedListBtn", CawGlobal.getMess("ce01_core.notApplicable"));
			source.setValue(rec, "depUtilisedListMess", CawGlobal.getMess("ce01_core.notApplicable"));
		} else {
			String depUtilisedList = source.getValueStr(rec, "depUtilisedList");
			if (StringLib.isEmpty(depUtilisedList)) {
				depUtilisedList = source.getValueStr(rec, "allDepUtilisedList");
			}
			source.setValue(rec, "depUtilisedListBtn", CawGlobal.getMess("ce01_ac.depUtilisedDataSource"));
			source.setValue(rec, "depUtilisedListMess", getSourceListMess(source.getValueStr(rec, "module"), 
					BsFlowAccUtil.DEPUTILISED, depUtilisedList));
		}
	}
	
	/**
	 * Builds the lookup option table from the flow's source map for the given type, one row per
	 * key; id and st_id are the 1-based row number, so two keys give ids 1 and 2.
	 */
	private SqlTable initSourceTable(String sourceModule, String sourceType) {
		SqlTable myTable = new SqlTable();
		myTable.addField(new SqlTableField("id", Long.class));
		myTable.addField(new SqlTableField("code", String.class));
		myTable.addField(new SqlTableField("desc", String.class));
		myTable.addField(new SqlTableField("st_id", Long.class));
		myTable.addField(new SqlTableField("st_code", String.class));
		myTable.addField(new SqlTableField("st_desc", String.class));
		
		
		BsFlowAcc flow = BsFlowAccUtil.getBsFlowAcc(sourceModule);
		// With no flow or an unrecognised type the table keeps its columns but has no rows.
		if (flow != null) {
			Map<String, ? extends BsFlowAccSource> sourceMap = null;
			if (sourceType.equals(BsFlowAccUtil.INVOICE)) {
				sourceMap = flow.getInvoiceList();
			} else if (sourceType.equals(BsFlowAccUtil.DEPOSIT)) {
				sourceMap = flow.getDepositList();
			} else if (sourceType.equals(BsFlowAccUtil.DEPUTILISED)) {
				sourceMap = flow.getDepUtilisedList();
			}
			
			if (sourceMap != null) {
				for (String key : sourceMap.keySet()) {
					myTable.addRow();
					myTable.setValue(myTable.size(), "id", myTable.size());
					myTable.setValue(myTable.size(), "st_id", myTable.size());
					myTable.setValue(myTable.size(), "code", key);
					myTable.setValue(myTable.size(), "st_code", key);
					myTable.setValue(myTable.size(), "desc", CawGlobal.getMess(sourceMap.get(key).getMess()));
					myTable.setValue(myTable.size(), "st_desc", CawGlobal.getMess(sourceMap.get(key).getMess()));
				}
			}
		}
		
		return myTable;
	}
	
	/**
	 * For each row, isPostingEnable starts true and becomes false when a single-row query finds a
	 * "maint" record with id > 0 for the current beId and that module; this costs one query per
	 * row.
	 */
	public void loadPostingEnable() {
		SqlTable bsflowaccsource  =  getEntity().getData("bsflowaccsource");
		if (bsflowaccsource.size() > 0) {
			int rec = 1;
			while (rec <= bsflowaccsource.size()) {
				bsflowaccsource.setValue(rec,"isPostingEnable", true);
				//check whether records of the module have already been created in maint
				String cond = "id > 0 and beId = " + getBeId() + " and ce01Module = '"+ bsflowaccsource.getValueStr(rec, "module") +"'";
				SqlTable maint = ErpQueryUtil.searchDataByCond("maint", cond, 1);
				if (maint != null && maint.size() > 0) {
					bsflowaccsource.setValue(rec, "isPostingEnable", false);
				}
				rec++;
			}
		}
	}
	
	/**
	 * Returns a one-item list holding the "notApplicable" value for any row.
	 */
	public ArrayList<OptionItem> getNotApplicableList(int rowIndex) {
		ArrayList<OptionItem> list = new ArrayList<>();
		SelectItem option = new SelectItem();
		option.setLabel("ce01_core.notApplicable");
		option.setValue("notApplicable");
		list.add(option);
		return list;
	}
	
	/**
	 * Options come from the cached "ac_invSourceCombo" pattern in "patternCache", minus
	 * "notApplicable"; if the pattern is not cached the list is empty.
	 */
	public List<OptionItem> getSourceComboList(int rowIndex) {
		List<OptionItem> list = new ArrayList<>();
		OptionsPattern pattern = (OptionsPattern) CawCache.getObject("patternCache", "ac_invSourceCombo");
		if ( pattern  != null) {
			List<com.zaldator.core.share.meta.pattern.OptionItem> sourceList = pattern.getItems();
			for (com.zaldator.core.share.meta.pattern.OptionItem item : sourceList) {
				if (item.getValue().equals("notApplicable")) {
					continue;
				}
				SelectItem option = new SelectItem();
				option.setLabel(item.getLabel());
				option.setValue(item.getValue());
				list.add(option);
			}
		}
		return list;
	}
	
	/**
	 * Maps each row's module to the codes in its invoice and depUtilised lists; built by
	 * getModuleMap and read by getRelatedModule.
	 */
	Map<String, List<String>> moduleMap = new HashMap<>();
	/**
	 * Spreads a posting flag over every module linked directly or indirectly through source lists;
	 * if any linked row is locked with a different value, only the clicked row is flipped back.
	 */
	public void updatePostingStatus(int rowIndex, boolean status, EditTable eTable, SqlTable myTable) { 
		
		// Clearing the map forces getModuleMap to rebuild it from the rows as they are now.
		moduleMap = null;
		getModuleMap(myTable);
		String srcModule = myTable.getValueStr(rowIndex, "module");
			
		boolean canUpdate = true;
			
		List<String> updateList = new ArrayList<>(); 
		updateList.add(srcModule);
		
		// Pending modules, a local list separate from the field of the same name.
		List<String> moduleList = getRelatedModule(srcModule);
		while (moduleList.size() > 0) {
			// The snapshot lets the loop remove entries from the pending list while iterating,
			// e.g. A lists B and C lists A, so the update set becomes {A, B, C}.
			List<String> curModuleList = ClassLib.copyObject(moduleList);
			for (String curModule : curModuleList) {
				updateList.add(curModule);
				moduleList.remove(curModule);
				
				List<String> curList = getRelatedModule(curModule);
				for (String addModule : curList) {
					// Modules already collected, in this round or pending, are skipped, so cycles
					// such as A to B to A end.
					if (!updateList.contains(addModule) && !curModuleList.contains(addModule) && !moduleList.contains(addModule)) {
						moduleList.add(addModule);
					}
				}
			}	
		}
		
		for (int rec = 1; rec <= myTable.size(); rec++) {
			String curModule = myTable.getValueStr(rec, "module");
			// A locked row (isPostingEnable false) whose value would change blocks the whole
			// update.
			if (updateList.contains(curModule) && !myTable.getBoolean(rec, "isPostingEnable") && myTable.getBoolean(rec, "isPosting") != status) {
				canUpdate = false;
				break;
			}
		}
		
		if (canUpdate) {
			for (int rec = 1; rec <= myTable.size(); rec++) {
				String curModule = myTable.getValueStr(rec, "module");
				if (updateList.contains(curModule)) {
					myTable.setValue(rec, "isPosting", status);
					MacBeanUtil.setModifyField(myTable, rec);
					eTable.fireTableRowUpdate(getTableModel("bsflowaccsource").getRowId(rec));
				}
			}
		} else {
			myTable.setValue(rowIndex, "isPosting", !status);
		}
	}
	
	/**
	 * Gathers modules linked in both directions: the codes the module lists, plus every module
	 * whose list contains it, e.g. A maps to [B] and C maps to [A] gives [B, C] for A.
	 */
	public List<String> getRelatedModule(String srcModule) {
		List<String> moduleList = new ArrayList<>();
		
		if (moduleMap.containsKey(srcModule)) {
			for (String curModule : moduleMap.get(srcModule)) {
				moduleList.add(curModule);
			}
		}
		
		for (String curModule : moduleMap.keySet()) {
			if (moduleMap.containsKey(curModule)) {
				List<String> curList = moduleMap.get(curModule);
				if (curList.contains(srcModule)) {
					moduleList.add(curModule);
				}
			}
		}
		
		return moduleList;
	}
	
	public Map<String, List<String>> getModuleMap(SqlTable myTable) {
		// Rebuilds when cleared or holding fewer entries than the table has rows; rows with the
		// same module overwrite one another's entry.
		if (moduleMap == null || moduleMap.size() < myTable.size()) {
			moduleMap = new HashMap<String, List<String>>();
			for (int rec = 1; rec <= myTable.size(); rec++) {
				 String srcModule = myTable.getValueStr(rec, "module");
				 List<String> moduleList = new ArrayList<>();
				
				getInvoiceList(myTable, rec, moduleList, srcModule);
				getDepositList(myTable, rec, moduleList, srcModule);
				
				moduleMap.put(srcModule, moduleList);
			}
		}
		
		return moduleMap;
	}
	
	/**
	 * Adds the row's invoice codes, or the full invoice list when none are stored, skipping codes
	 * already in the list.
	 */
	public void getInvoiceList(SqlTable myTable, int rowIndex, List<String> moduleList, String srcModule) {
		String srcInvoiceList = myTable.getValueStr(rowIndex, "invoiceList");
		if (StringLib.isEmpty(srcInvoiceList)) {
			srcInvoiceList = BsFlowAccUtil.getSourceListStr(srcModule, BsFlowAccUtil.INVOICE);
		}
		
		if (!StringLib.isEmpty(srcInvoiceList)) {
			String[] v_s = srcInvoiceList.split(",");
			for (String key : v_s) {
				if (!moduleList.contains(key)) {
					moduleList.add(key);
				}	
			}
		}
	}
	
	/**
	 * Adds codes from the depUtilisedList column, or the full depUtilised list when it is empty,
	 * skipping codes already present.
	 */
	public void getDepositList(SqlTable myTable, int rowIndex, List<String> moduleList, String srcModule) {
		String srcDepositList = myTable.getValueStr(rowIndex, "depUtilisedList");
		if (StringLib.isEmpty(srcDepositList)) {
			srcDepositList = BsFlowAccUtil.getSourceListStr(srcModule, BsFlowAccUtil.DEPUTILISED);
		}
		
		if (!StringLib.isEmpty(srcDepositList)) {
			String[] v_s = srcDepositList.split(",");
			for (String key : v_s) {
				if (!moduleList.contains(key)) {
					moduleList.add(key);
				}	
			}
		}
	}
	
	/**
	 * Returns an empty string when SF flag "d" is enabled, otherwise the message text for
	 * "ce01_core.nbacInfo".
	 */
	public String getNbacInfo() {
		boolean enabled = SFUtil.isFlagEnable("d");
		if(enabled) {
			return "";
		}
		return CawGlobal.getMess("ce01_core.nbacInfo");
	}
}
