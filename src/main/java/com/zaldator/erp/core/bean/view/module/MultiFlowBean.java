/*
 * Backs the view-scoped JSF page that edits a multi-flow definition held in three detail tables.
 * coremultiflowbe lists the business entities, coremultiflowtrans holds source-to-target module
 * transitions, and coremultiflowfield holds each transition's field rows, tied to it by footerKey.
 * Opening a transition's mapping splits its field rows into two parts: column-to-column links
 * (fieldMapping, edited through the FlowTableFieldMap link editor) and showTable rows that carry a
 * default value, option or formula. confirmFieldMapping writes both back under the same footerKey.
 * editTransIndex names the open transition (0 when none) and is read by many handlers; questions
 * asked with WebUtil.askif are answered in dialogCallback, which reads values parked in view
 * variables. A REST check for whether the flow is in use and the user's entity rights decide which
 * toolbar buttons stay enabled.
 */
package com.zaldator.erp.core.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlow;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowFunctionField;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowMapping;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowMappingField;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowOption;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MultiFlowUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.form.fieldmap.FieldMap;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.ui.config.ZTreeSimpleNode;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

@ManagedBean(name = "coreMultiFlow")
@ViewScoped
public class MultiFlowBean extends MacModuleBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Target-field tree for the open transition: one folder node per target table, with leaf keys
	 * srcTable.tarTable.field. It is rebuilt when a mapping opens or the language changes, and
	 * emptied by hideFieldMapping; the not-mapped loader walks its nodes.
	 */
	private TreeComboData tarFieldTree = new TreeComboData();
	/**
	 * Source-column options keyed by 'table.column', written by addMappingField and cleared when a
	 * mapping opens; FlowTableFieldMap.updateCursor reads an entry's style class to test the
	 * source type filter.
	 */
	private Map<String, ComboOption> mFieldTypeMap = new HashMap<>();
	/**
	 * Target-column options keyed by 'table.column', written by addTreeField and cleared when a
	 * mapping opens; updateCursor reads an entry's style class to test the target type filter.
	 */
	private Map<String, ComboOption> eFieldTypeMap = new HashMap<>();
	/**
	 * Link editor for the open transition. A new instance replaces it on every open and on hide,
	 * so a reference held elsewhere stops tracking the current one.
	 */
	private FlowTableFieldMap fieldMap;
	/**
	 * Working grid for the open transition's rows that are not auto links. It has
	 * coremultiflowfield's columns plus showField (srcTable.tarTable.tarField), the multiflowfield
	 * footer callbacks read it by row index, and only confirmFieldMapping writes it back.
	 */
	private SqlTable showTable;
	/**
	 * One-based row in coremultiflowtrans whose mapping panel is open, 0 when none;
	 * afterFooterDelete moves it down when an earlier row is deleted.
	 */
	private int editTransIndex = 0;
	/**
	 * Transition row last touched by a coremultiflowtrans value change; prepareDefaultData and the
	 * clearSrcModule and clearTarModule answers act on this row.
	 */
	private int transIndex = 0;
	/**
	 * Auto links of the open transition, from target 'table.col' to source 'table.col'. Because
	 * the map is keyed by target, each target holds at most one source.
	 */
	private Map<String, String> fieldMapping = new HashMap<>();

	public SqlTable getShowTable() {
		return showTable;
	}

	public void setShowTable(SqlTable showTable) {
		this.showTable = showTable;
	}

	public FlowTableFieldMap getFieldMap() {
		return fieldMap;
	}

	public void setFieldMap(FlowTableFieldMap fieldMap) {
		this.fieldMap = fieldMap;
	}

	//System function
	@Override
	protected void initialized() {
		// Installs an empty link editor so fieldMap is non-null before any transition opens;
		// valueChange dereferences it on every event.
		super.initialized();
		setFieldMap(new FlowTableFieldMap("dataFieldMapping"));
	}

	/**
	 * Returns false to stop the action, in two cases. The first is when a stored flow that was not
	 * in use on load is now reported in use. The second is when a save, save-as or rename is
	 * requested while a mapping panel is open and no earlier YES has allowed it.
	 */
	@Override
	protected boolean beforeSaveAction(ModuleAction action) {
		boolean ok = super.beforeSaveAction(action);
		if (!ok) { return ok; }

		// Only a stored flow (id > 0) that was free on load is checked again. A failed response
		// lets the save go on; a positive one posts the refresh message and stops it.
		if (getMainData().getLong(1, "id") > 0 && !ConvertLib.toBoolean(getVariable("flowUsed"))) { //Used multiFlow
			// For id 42 the path is erp/multiFlow/chkUsed/42, sent as a GET; the response body is
			// read as a boolean.
			StringBuffer path = new StringBuffer();
			path.append("erp/multiFlow").append("/chkUsed/").append(getMainData().getLong(1, "id"));
			RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
			HttpResponse response = ws.sendRequest();
			if (WsFactory.isResponseOK(response)) {
				boolean used = ConvertLib.toBoolean(WsFactory.resolveResponse(response));
				if (used) {
					MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.refreshPage"), false, true);
					return false;
				}
			}
		}

		// allowSave is true only after a YES to askSaveMapping, and prepareData resets it to
		// false. Otherwise, with a panel open, the question is asked and the action type is stored
		// so dialogCallback can click the matching toolbar control.
		boolean needalert = false;
		if (!ConvertLib.toBoolean(getVariable("allowSave")) &&
				(action.getActionType().equals(ModuleAction.ActionType.save)
			|| action.getActionType().equals(ModuleAction.ActionType.saveAs)
			|| action.getActionType().equals(ModuleAction.ActionType.rename))) {
			if (editTransIndex != 0) {
				WebUtil.askif("askSaveMapping", null, CawGlobal.getMess("ce01_core.multiFlowSaveMappingAlert"), "");
				setVariable("saveAction", action.getActionType());
				needalert = true;
			}
		}

		// False while the question is pending, so this save attempt stops; the replayed click
		// makes the real save.
		return !needalert;
	}

	/**
	 * New documents, refreshes and status reads all rebuild the page state through prepareData.
	 */
	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}

	/**
	 * Only reads whose status parameter is true rebuild state; other reads leave the panel,
	 * showTable and the view flags as they are.
	 */
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	/**
	 * Resets the page to a closed mapping panel with allowSave, flowUsed and showFieldMapping
	 * false. It then derives flowUsed and hasBeRight from the loaded entity and disables toolbar
	 * buttons to match, so it must run after the main row and coremultiflowbe are loaded.
	 */
	private void prepareData(ModuleAction action) {
		tarFieldTree = new TreeComboData();
		editTransIndex = 0;
		transIndex = 0;
		// showTable takes coremultiflowfield's layout plus a showField column, so
		// SqlTableLib.copyRow can move rows between the two tables in both directions.
		showTable = getEntity().getData("coremultiflowfield").genEmptyTable();
		showTable.addField(new SqlTableField("showField", String.class));
		setVariable("allowSave", false);
		setVariable("flowUsed", false);
		setVariable("showFieldMapping", false);

		// A flow already used elsewhere keeps Delete disabled. The result is stored in flowUsed,
		// and beforeSaveAction skips its own check when that flag is true.
		if (getMainData().getLong(1, "id") > 0) { //Used multiFlow
			StringBuffer path = new StringBuffer();
			path.append("erp/multiFlow").append("/chkUsed/").append(getMainData().getLong(1, "id"));
			RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
			HttpResponse response = ws.sendRequest();
			if (WsFactory.isResponseOK(response)) {
				boolean used = ConvertLib.toBoolean(WsFactory.resolveResponse(response));
				setVariable("flowUsed", used);
				if (used) {
					ToolbarStatus ts = (ToolbarStatus)controller.getVariable("ToolbarStatus");
					ts.getDelete().setDisable(true);
				}
			}
		}

		setVariable("sf", SFUtil.isFlagEnable("o"));

		// hasBeRight stays true when there is no user or rights record. It turns false when any
		// row's flowBeId is outside the user's entity set, and delete plus every save variant is
		// then disabled; rows with flowBeId 0 are not checked.
		boolean hasBeRight = true;
		if (CawContext.getUser() != null) {
			UserRightInfo usDto = UserLib.getRight(CawContext.getUser().getUid());
			if (usDto != null) {
				Set<Long> userDefBeIds = usDto.getBeIds();
				SqlTable coremultiflowbe = getEntity().getData("coremultiflowbe");
				for (Iterator iterator = coremultiflowbe.iterator(); iterator.hasNext();) {
					// The iterator yields row indexes, which are then used with getLong.
					int i = (Integer) iterator.next();
					long flowBeId = coremultiflowbe.getLong(i, "flowBeId");
					if (flowBeId > 0 && !userDefBeIds.contains(flowBeId)) {
						hasBeRight = false;
						ToolbarStatus ts = (ToolbarStatus)controller.getVariable("ToolbarStatus");
						ts.getDelete().setDisable(true);
						ts.getSave().setDisable(true);
						ts.getSaveAs().setDisable(true);
						ts.getSaveAndsubmit().setDisable(true);
						ts.getSaveAsChangenote().setDisable(true);
					}
				}
			}
		}
		setVariable("hasBeRight", hasBeRight);
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		String compId = ConvertLib.toString(event.getComponentId());
		// Adds search conditions to the StParameter, depending on the grid and column the lookup
		// starts from.
		if (compId.equals("coremultiflowbe")) {
			if (event.getLookupAction().getFrom().equals("flowBeId")) {
				int index = event.getLookupAction().getRowIndex();
				// beStr starts with 0 so the list is never empty. For example, with rows holding
				// entities 5, 7 and 9 while row 2 is edited, it becomes '0,5,9', and entities
				// already picked on other rows are excluded.
				String beStr = "0";
				SqlTable beTable = getEntity().getData("coremultiflowbe");
				for (int i = 1; i <= beTable.size(); i++) {
					if (i != index) {
						beStr += "," + beTable.getValueStr(i, "flowBeId");
					}
				}
				param.getAppendConds().add(ErpQueryUtil.simpleCond("id", " not in", beStr));
				// Only entities whose befile row has enableMultiFlow = 1 are offered.
				param.getAppendConds().add(ErpQueryUtil.simpleCond(" exists (select 1 from befile where #dept#.id = befile.beId and befile.enableMultiFlow = 1)"));
			} else if (event.getLookupAction().getFrom().equals("flowTypeId")) {
				// The flow type lookup follows the row's entity. It is scoped to that entity when
				// bsFLowType is kept per entity, returns nothing (1=2) when no entity is set, and
				// otherwise offers types with chkBe 0 or with the entity in beList.
				int index = event.getLookupAction().getRowIndex();
				long beId = getEntity().getData("coremultiflowbe").getLong(index, "flowBeId");
				if (MacUtil.isBESeparate("bsFLowType")) {
					param.setBeId(beId);
					event.getLookupAction().setBeId(beId);
				}
				if (beId == 0) {
					param.getAppendConds().add(ErpQueryUtil.simpleCond("1=2"));
				} else {
					param.getAppendConds().add(ErpQueryUtil.simpleCond("#bsFLowType#.chkBe = 0 or find_in_set(" + beId + ", #bsFLowType#.beList)"));
				}
			}
		} else if (compId.equals("coremultiflowtrans")) {
			if (isIn(event.getLookupAction().getFrom(), "srcBeId", "tarBeId")) {
				String beStr = "0";
				// Source and target entities of a transition are limited to the distinct entities
				// listed in coremultiflowbe; with none listed the condition reduces to 'in 0'.
				SqlTable tempBe = MacSqlTableLib.selectDistinctTable(getEntity().getData("coremultiflowbe"), "flowBeId");
				if (tempBe != null && tempBe.size() > 0) {
					for (int i = 1; i <= tempBe.size(); i++) {
						beStr += "," + tempBe.getValueStr(i, "flowBeId");
					}
				}
				param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "in", beStr));
			}
		} else if (compId.equals("coremultiflowfield")) {
			// Lookups in field rows take their entity and module from the open transition, which
			// means editTransIndex must be set. Entity scoping applies to modules that use or show
			// entities, and accounts are limited to the target entity's chart set. Flow types are
			// limited to those valid for that entity. Doctype lookups switch to the
			// multiFlowDoctype search and require a required doctypet row for the target module.
			StSearchInfo info = CawGlobal.getSearchInfo(event.getStSearch());
			if (info != null && !StringLib.isEmpty(info.getAccessModule())) {
				Module module = CawGlobal.getModule(info.getAccessModule());
				if (module != null) {
					long tarBeId = getEntity().getData("coremultiflowtrans").getLong(editTransIndex, "tarBeId");
					String tarModule = getEntity().getData("coremultiflowtrans").getValueStr(editTransIndex, "tarModule");
					if (module.showBeOption() || module.isUseBe()) {
						param.setBeId(tarBeId);
						event.getLookupAction().setBeId(tarBeId);
					}
					if (module.getName().equals("account")) {
						param.getAppendConds().add(ErpQueryUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(tarBeId) + ""));
					} else if (module.getName().equals("bsFLowType")) {
						param.getAppendConds().add(ErpQueryUtil.simpleCond("#bsFLowType#.chkBe = 0 or find_in_set(" + tarBeId + ", #bsFLowType#.beList)"));
					} else if (module.getName().equals("doctype")) {
						String lookupType = "multiFlowDoctype";
						event.getLookupAction().setLookupType(lookupType);
						param.setStSearch(lookupType);
						param.setFormat(null);
						// Single quotes in the module name are doubled so it stays inside the SQL
						// string literal.
						String condSQL = " exists (select 1 from doctypet where doctypet.hId = #doctype#.id and doctypet.module = '" + tarModule.replace("'", "''") + "' and doctypet.required = 1)";
						param.getAppendConds().add(ErpQueryUtil.simpleCond(condSQL));
					}
				}
			}
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		String id = ConvertLib.toString(component.getId());
		if (id.equals("coremultiflowfield")) {
			EditTable eTable = (EditTable) ve.getComponent();
			String columnName = eTable.getCellColumnName();
			// The edited row is skipped in the loop, so entering a row's own value again passes.
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			if ("showField".equals(columnName)) {
				String newValue = ConvertLib.toString(ve.getNewValue());
				if (!StringLib.isEmpty(newValue)) {
					for (int i = 1; i <= showTable.size(); i++) {
						if (i != rowIndex) {
							if (showTable.getValueStr(i, "showField").equals(newValue)) {
								MessageUtil.postMessage(ve.getComponent(), WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.duplicated_key")
										.replace("%dupMess%", CawGlobal.getMess("ce01_core.tarFieldName")));
								return false;
							}
						}
					}
				}
			}
		}
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce); // it should be first line
		String compId = ConvertLib.toString(vce.getComponent().getId());
		// Components of the link editor share its name as an id prefix and are handed to it whole.
		if (vce.getComponent().getId().startsWith(fieldMap.getFieldMapperName())) {
			fieldMap.valueChange(vce);
		} else if (compId.equals("coremultiflowbe")) {
			EditTable eTable = (EditTable) vce.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable beTable = getEntity().getData("coremultiflowbe");
			if (eTable.getCellColumnName().equals("flowBeId")) {
				// Replacing a row's entity first removes every transition that uses the old
				// entity, together with their field rows.
				long oldBeId = ConvertLib.toLong(vce.getOldValue()); //old be id
				if (oldBeId != 0) {
					removeBeData(oldBeId);
				}
				// With a multi-select lookup, the first pick fills the edited row and each further
				// pick adds a row; a pick whose addRow is refused is skipped. flowTypeId is reset
				// because valid types depend on the entity.
				SqlTable lookupData = eTable.getLookupResult();
				if (lookupData != null && lookupData.size() > 0) {
					for (int i = 1; i <= lookupData.size(); i++) {
						if (i != 1) {
							boolean flag = getTableModel("coremultiflowbe").triggerTableEvent(eTable, TableAction.ActionType.addRow);
							if (!flag) {
								continue;
							}
							rowIndex = eTable.getNewIndex();
						}
						beTable.setValue(rowIndex, "flowBeId", lookupData.getValue(i, "id"));
						beTable.setValue(rowIndex, "flowTypeId", 0);
						getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupData, i);
					}
				}
			}
		} else if (compId.equals("coremultiflowtrans")) {
			EditTable eTable = (EditTable) vce.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			// Stores the row so later dialog answers and prepareDefaultData act on this
			// transition.
			transIndex = rowIndex;
			SqlTable trans = getEntity().getData("coremultiflowtrans");
			if (eTable.getCellColumnName().equals("srcBeId")) {
				SqlTable lookupData = eTable.getLookupResult();
				if (lookupData != null && lookupData.size() > 0) {
					// Same multi-pick pattern as the entity grid, and each filled transition
					// starts with percent 100.
					for (int i = 1; i <= lookupData.size(); i++) {
						if (i != 1) {
							boolean flag = getTableModel("coremultiflowtrans").triggerTableEvent(eTable, TableAction.ActionType.addRow);
							if (!flag) {
								continue;
							}
							rowIndex = eTable.getNewIndex();
						}
						trans.setValue(rowIndex, "srcBeId", lookupData.getValue(i, "id"));
						trans.setValue(rowIndex, "percent", 100); //default
						getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupData, i);
					}
				}
			} else if (eTable.getCellColumnName().equals("srcModule")) {
				// Nothing happens until both modules are set. If this module was empty before,
				// default field rows are built at once. If it held a value, the old value is
				// parked in clearCacheValue and the user is asked before the rows are replaced.
				if (StringLib.isEmpty(trans.getValueStr(rowIndex, "tarModule"))) {
					//nothing to do
				} else {
					if (StringLib.isEmpty(ConvertLib.toString(vce.getOldValue()))) {
						//table data is empty
						prepareDefaultData();
					} else {
						setVariable("clearCacheValue", ConvertLib.toString(vce.getOldValue()));
						WebUtil.askif("clearSrcModule", null, CawGlobal.getMess("ce01_core.clearMultiFlow"), "");
					}
				}
			} else if (eTable.getCellColumnName().equals("tarModule")) {
				// Mirror of the srcModule case; the answer arrives under clearTarModule.
				if (StringLib.isEmpty(trans.getValueStr(rowIndex, "srcModule"))) {
					//nothing to do
				} else {
					if (StringLib.isEmpty(ConvertLib.toString(vce.getOldValue()))) {
						//table data is empty
						prepareDefaultData();
					} else {
						setVariable("clearCacheValue", ConvertLib.toString(vce.getOldValue()));
						WebUtil.askif("clearTarModule", null, CawGlobal.getMess("ce01_core.clearMultiFlow"), "");
					}
				}
			}
		} else if (compId.equals("coremultiflowfield")) {
			EditTable eTable = (EditTable) vce.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			if (eTable.getCellColumnName().equals("showField")) {
				// A three-part value such as 'a.b.qty' fills srcTableName a, tarTableName b and
				// tarFieldName qty, and clears every default so the new target starts blank. A
				// value that does not split into three parts changes nothing.
				String newValue = ConvertLib.toString(vce.getNewValue());
				// key format: srcTable.tarTable.tarField
				String[] array = newValue.split("\\.");
				if (array.length == 3) {
					showTable.setValue(rowIndex, "srcTableName", array[0]);
					showTable.setValue(rowIndex, "tarTableName", array[1]);
					showTable.setValue(rowIndex, "tarFieldName", array[2]);

					showTable.setValue(rowIndex, "optionItem", "");
					showTable.setValue(rowIndex, "defFormula", "");
					showTable.setValue(rowIndex, "defValue", "");
					showTable.setValue(rowIndex, "defModule", "");
				}
			} else if (eTable.getCellColumnName().equals("defValue")) {
				// For a positive lookup id on a lookup-pattern target, defModule records the
				// search's access module, or stays empty when the search accesses by hId.
				if (ConvertLib.toLong(vce.getNewValue()) > 0) {
					String tarTableName = showTable.getValueStr(rowIndex, "tarTableName");
					String tarFieldName = showTable.getValueStr(rowIndex, "tarFieldName");
					CawPattern pattern = WebUtil.getPattern(tarTableName, tarFieldName);
					if (pattern != null && pattern instanceof LookupPattern) {
						String defModule = "";
						StSearchInfo stSearch = CawGlobal.getSearchInfoNoInit(pattern.getCode());
						if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule()) && !stSearch.getAccessField().equals("hId")) {
							defModule = stSearch.getAccessModule();
						}
						showTable.setValue(rowIndex, "defModule", defModule);
					}
				}
				// Any defValue change clears formula and option, so a row keeps a single kind of
				// default.
				showTable.setValue(rowIndex, "defFormula", "");
				showTable.setValue(rowIndex, "optionItem", "");
			} else if (eTable.getCellColumnName().equals("optionItem")) {
				// Picking an option clears the value and formula kinds of default.
				showTable.setValue(rowIndex, "defFormula", "");
				showTable.setValue(rowIndex, "defValue", "");
				showTable.setValue(rowIndex, "defModule", "");
			}
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String compId = ConvertLib.toString(vae.getComponent().getId());
		// On a language change, the open transition's target tree is rebuilt so its captions are
		// fetched again.
		if (vae.getActionCommand().equals("langChanged")) {
			if (editTransIndex > 0) {
				resetFieldMappingLabel(editTransIndex);
			}
		} else if (compId.equals("confirmBtn")) {
			// Writes the panel into coremultiflowfield, closes it, and then, through script, marks
			// the host frame modified when one exists.
			confirmFieldMapping();
			hideFieldMapping();
			FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
		} else if (compId.equals("cancelBtn")) {
			hideFieldMapping();
		} else if (compId.equals("coremultiflowtrans")) {
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			// With no panel open, this row opens. Clicking the open row again closes it. Clicking
			// another row parks that row and column in view variables and asks first;
			// dialogCallback opens it on YES.
			if (eTable.getActionCommand().equals("fieldMappingBtn")) {
				if (editTransIndex == 0) {
					fieldMappingHandler(rowIndex);
				} else {
					if (editTransIndex == rowIndex) {
						hideFieldMapping();
					} else {
						setVariable("editTransIndex", rowIndex);
						setVariable("editTransCol", eTable.getCellCol());
						WebUtil.askif("askConfirmMapping", null, CawGlobal.getMess("ce01_core.multiflowConfirmMappingAlert"), "");
					}
				}
			}
		} else if (compId.equals("coremultiflowfield")) {
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			// The row's three names are read before dispatch, because the formula dialog needs the
			// source table for variables and the target column for the return type.
			String srcTableName = showTable.getValueStr(rowIndex, "srcTableName");
			String tarTableName = showTable.getValueStr(rowIndex, "tarTableName");
			String tarFieldName = showTable.getValueStr(rowIndex, "tarFieldName");
			if (eTable.getActionCommand().equals("defFormulaBtn")) {
				showFormulaDialog(compId, srcTableName, tarTableName, tarFieldName, showTable, rowIndex);
			}
		} else if (compId.equals("btn_loadNotMapped")) {
			// Collects target fields of the open transition that are neither auto links nor
			// showTable rows, with table and field captions, for the user to pick in a browse
			// dialog.
			if (editTransIndex == 0) {
				//nothing to do
			} else {
				SqlTable tempShowTable = MacSqlTableLib.copyTable(showTable);
				// Index over a copy of showTable keyed by showField; a positive seek result means
				// the key is already listed.
				ITableStaticIndex mapStaticIndex = new TableStaticIndexAdapter(tempShowTable) {
					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "showField");
					}
				};
				mapStaticIndex.action();

				SqlTable unMapTable = showTable.genEmptyTable();
				unMapTable.addField(new SqlTableField("selected", Boolean.class));
				unMapTable.addField(new SqlTableField("tableMess", String.class));
				unMapTable.addField(new SqlTableField("fieldMess", String.class));
				for (ZTreeSimpleNode comboNode : tarFieldTree.getNode()) {
					String key = comboNode.getKey();
					// Only three-part leaf keys count; folder nodes, keyed by the bare table name,
					// fall out. For key 'src.tar.qty', fieldMapping is checked for 'tar.qty' and
					// the index for the full key.
					String[] array = key.split("\\.");
					if (array.length == 3) {
						if (fieldMapping.containsKey(array[1] + "." + array[2])) {
							continue;
						}
						if (mapStaticIndex.seek(key) > 0) {
							continue;
						}
						unMapTable.addRow();
						unMapTable.setValue(unMapTable.size(), "showField", key);
						unMapTable.setValue(unMapTable.size(), "srcTableName", array[0]);
						unMapTable.setValue(unMapTable.size(), "tarTableName", array[1]);
						unMapTable.setValue(unMapTable.size(), "tarFieldName", array[2]);
						DdTable tarTable = CawGlobal.getDDTable(array[1]);
						if (tarTable != null) {
							unMapTable.setValue(unMapTable.size(), "tableMess", tarTable.getMess());
							DdColumn tarColumn = tarTable.getColumn().get(array[2]);
							if (tarColumn != null) {
								unMapTable.setValue(unMapTable.size(), "fieldMess", tarColumn.getMess());
							}
						}
					}
				}
				showUnMappedFields(unMapTable);
			}
		}
	}

	private void confirmFieldMapping() {
		// Replaces every coremultiflowfield row of the open transition. Rows with its footerKey
		// are deleted, then one autoMapping row is added per fieldMapping entry and one non-auto
		// row per showTable row that has a showField. Nothing happens when no panel is open.
		if (editTransIndex != 0) {
			String transFooterKey = getEntity().getData("coremultiflowtrans").getValueStr(editTransIndex, "footerKey");
			SqlTable fieldTable = getEntity().getData("coremultiflowfield");
			ITableDelete delete = new TableDeleteAdapter(fieldTable) {
				@Override
				public boolean condition() {
					return fieldTable.getValueStr(srcRow, "footerKey").equals(transFooterKey);
				}
			};
			delete.action();

			for (String key : fieldMapping.keySet()) {
				// Entries split on the dot; target 'b.qty' with source 'a.qty' gives tarTableName
				// b, tarFieldName qty, srcTableName a and srcFieldName qty.
				String[] tar = fieldMap.getTableAndCol(key);
				String[] src = fieldMap.getTableAndCol(fieldMapping.get(key));
				fieldTable.addRow();
				fieldTable.setValue(fieldTable.size(), "footerKey", transFooterKey);
				fieldTable.setValue(fieldTable.size(), "autoMapping", true);
				fieldTable.setValue(fieldTable.size(), "tarTableName", tar[0]);
				fieldTable.setValue(fieldTable.size(), "tarFieldName", tar[1]);
				fieldTable.setValue(fieldTable.size(), "srcTableName", src[0]);
				fieldTable.setValue(fieldTable.size(), "srcFieldName", src[1]);
			}

			// showTable rows with an empty showField are not written back.
			for (int rec = 1; rec <= showTable.size(); rec++) {
				if (StringLib.isEmpty(showTable.getValueStr(rec, "showField"))) {
					continue;
				}
				// The copied row is the last one in fieldTable, and that is the row tagged with
				// the transition key and marked not auto.
				SqlTableLib.copyRow(rec, showTable, fieldTable);
				fieldTable.setValue(fieldTable.size(), "footerKey", transFooterKey);
				fieldTable.setValue(fieldTable.size(), "autoMapping", false);
			}
		}
	}

	//change workbook/table col label when language changed.
	private void resetFieldMappingLabel(int rowIndex) {
		// Rebuilds tarFieldTree for the given transition from the flow definition keyed
		// 'srcModule^v^tarModule', the same way fieldMappingHandler does. addTreeField also
		// refills eFieldTypeMap, and an unknown flow leaves the tree empty.
		SqlTable flowTable = getEntity().getData("coremultiflowtrans");
		String srcModule = flowTable.getValueStr(rowIndex, "srcModule");
		String tarModule = flowTable.getValueStr(rowIndex, "tarModule");

		List<ComboOption> tarColOption = new ArrayList<>();
		tarFieldTree = new TreeComboData();
		MultiFlow flow = MultiFlowUtil.getFlow(srcModule + "^v^" + tarModule);
		if (flow != null) {
			List<String> funcFields = functionList(flow.getFuncFieldList());
			for (MultiFlowMapping mapping : flow.getMappingList()) {
				//tar col option
				addTreeField(tarFieldTree, tarColOption, funcFields, mapping.getSrcTableName(), mapping.getTarTableName(),
						CawGlobal.getDDTable(mapping.getTarTableName()));
			}
		}
	}

	// this method returns list of functionField key list
	private List<String> functionList(List<MultiFlowFunctionField> fields) {
		// Keys are compared elsewhere as tarTable^v^field. A null or empty input gives an empty
		// list.
		List<String> fieldList = new ArrayList<>();
		if (fields != null && fields.size() > 0) {
			for (MultiFlowFunctionField field : fields) {
				fieldList.add(field.getKey());
			}
		}
		return fieldList;
	}

	/**
	 * Opens the mapping panel for a transition row. It records the row, builds the target tree and
	 * both option lists from the flow definition, and splits the row's stored field rows into
	 * links and showTable rows. Finally it shows the panel.
	 */
	private void fieldMappingHandler(int rowIndex) {
		editTransIndex = rowIndex;
		SqlTable flowTable = getEntity().getData("coremultiflowtrans");
		SqlTable fieldTable = getEntity().getData("coremultiflowfield");

		// The grid model is cleared before this transition's rows are copied into showTable below.
		getTableModel("multiflowfield").clear();
		String footerKey = flowTable.getValueStr(rowIndex, "footerKey");
		String srcModule = flowTable.getValueStr(rowIndex, "srcModule");
		String tarModule = flowTable.getValueStr(rowIndex, "tarModule");

		List<ComboOption> srcColOption = new ArrayList<>();
		List<ComboOption> tarColOption = new ArrayList<>();
		tarFieldTree = new TreeComboData();
		MultiFlow flow = MultiFlowUtil.getFlow(srcModule + "^v^" + tarModule);
		if (flow != null) {
			List<String> funcFields = functionList(flow.getFuncFieldList());
			for (MultiFlowMapping mapping : flow.getMappingList()) {
				//tar col option
				addTreeField(tarFieldTree, tarColOption, funcFields, mapping.getSrcTableName(), mapping.getTarTableName(),
						CawGlobal.getDDTable(mapping.getTarTableName()));

				//src col option
				addMappingField(srcColOption, mapping.getSrcTableName(), CawGlobal.getDDTable(mapping.getSrcTableName()));
			}
		}
		// tempShowTable gathers this transition's rows from coremultiflowfield, matched by
		// footerKey in the append condition.
		SqlTable tempShowTable = showTable.genEmptyTable();
		ITableAppend stkAppend = new TableAppendAuto(tempShowTable, fieldTable) {
			@Override
			public boolean condition() {
				return fieldTable.getValueStr(incRow, "footerKey").equals(footerKey);
			}
		};
		stkAppend.action();

		// The new editor gets the options built above, so both sides list only columns from this
		// flow's mappings.
		setFieldMap(new FlowTableFieldMap("dataFieldMapping", srcColOption, tarColOption));
		fieldMapping.clear();
		mFieldTypeMap.clear();
		eFieldTypeMap.clear();
		//setup currently field mapping
		for (int rec = 1; rec <= tempShowTable.size(); rec++) {
			if (tempShowTable.getBoolean(rec, "autoMapping")) {
				fieldMapping.put(tempShowTable.getValueStr(rec, "tarTableName") + "." + tempShowTable.getValueStr(rec, "tarFieldName"),
						tempShowTable.getValueStr(rec, "srcTableName") + "." + tempShowTable.getValueStr(rec, "srcFieldName"));
			} else {
				SqlTableLib.copyRow(rec, tempShowTable, showTable);
				showTable.setValue(showTable.size(), "showField", tempShowTable.getValueStr(rec, "srcTableName") + "."
						+ tempShowTable.getValueStr(rec, "tarTableName") + "." + tempShowTable.getValueStr(rec, "tarFieldName"));
			}
		}

		// Pushes the links into the editor; the override also clears both search boxes because the
		// map is non-null.
		fieldMap.updateMapping(fieldMapping);
		getTableModel("multiflowfield").setAppendData(true); // ensure can add
		// The flag shows the panel in the view, and fieldTabPanel is re-rendered to pick it up.
		setVariable("showFieldMapping", true);
		WebUtil.update("fieldTabPanel");
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae); // it should be first line
		CawDialog dialog = (CawDialog) vae.getSource();
		// clearSrcModule YES empties tarModule, so a target must be chosen again; NO restores the
		// old source from clearCacheValue. Either way the grid row is re-rendered.
		if (dialog.getDialogName().equals("clearSrcModule")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				getEntity().getData("coremultiflowtrans").setValue(transIndex, "tarModule", "");
			} else {
				getEntity().getData("coremultiflowtrans").setValue(transIndex, "srcModule", getVariable("clearCacheValue"));
			}
			EditTable eTable = (EditTable)WebUtil.findComponent("coremultiflowtrans");
			if (eTable != null) {
				eTable.fireTableRowUpdate(eTable.getModel().getRowId(transIndex));
				MacWebUtil.partialUpdateEditTable(eTable);
			}
		} else if (dialog.getDialogName().equals("clearTarModule")) {
			// clearTarModule YES builds default field rows for the new pair; NO restores the old
			// target and re-renders the row.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				prepareDefaultData();
			} else {
				getEntity().getData("coremultiflowtrans").setValue(transIndex, "tarModule", getVariable("clearCacheValue"));
				EditTable eTable = (EditTable)WebUtil.findComponent("coremultiflowtrans");
				if (eTable != null) {
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(transIndex));
					MacWebUtil.partialUpdateEditTable(eTable);
				}
			}
		} else if ("askConfirmMapping".equals(dialog.getDialogName())) {
			// YES opens the row parked by actionPerformed; the current panel is replaced without
			// going through confirmFieldMapping.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				fieldMappingHandler(ConvertLib.toInteger(getVariable("editTransIndex")));
			}
		} else if ("askSaveMapping".equals(dialog.getDialogName())) {
			// YES lets the held save through: allowSave becomes true, the panel closes, and a
			// script clicks the stored action's control. For save that is a button; for other
			// actions it is a link, or a button when no link exists. NO keeps saves held.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				setVariable("allowSave", true);
				hideFieldMapping();
				ModuleAction.ActionType saveAction = (ModuleAction.ActionType) controller.getVariable("saveAction");
				StringBuilder sb = new StringBuilder();
				if (saveAction.name().equals("save")) {
					sb.append("if( $(\"button[data-action='" + saveAction.name() + "']\").length>0 )");
					sb.append("{$(\"button[data-action='" + saveAction.name() + "']\")[0].click() }");
				} else {
					sb.append("if( $(\"a[data-action='" + saveAction.name() + "']\").length>0 )");
					sb.append("{$(\"a[data-action='" + saveAction.name() + "']\")[0].click() }");
					sb.append("else if($(\"button[data-action='" + saveAction.name() + "']\").length>0 )");
					sb.append("{$(\"button[data-action='" + saveAction.name() + "']\")[0].click() }");
				}
				FacesAssistant.getCurrentInstance().execute(sb.toString());
			} else {
				setVariable("allowSave", false);
			}
		} else if ("BrowseDialog".equals(dialog.getDialogName())) {
			// On OK from the not-mapped dialog, unselected rows are dropped. Each pick fills the
			// last showTable row when its showField is empty, otherwise a new row.
			DialogObject.DialogStatus status = dialog.getCloseStatus();
			if ("OK".equals(status.name())) {
				Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
				SqlTable selectFields = (SqlTable) retMap.get("data");
				ITableDelete delete = new TableDeleteAdapter(selectFields) {
					@Override
					public boolean condition() {
						return !selectFields.getBoolean(srcRow, "selected");
					}
				};
				delete.action();
				if (selectFields.size() > 0) {
					for (int i = 1; i <= selectFields.size(); i++) {
						int rowIndex = showTable.size();
						if (!showTable.getValueStr(rowIndex, "showField").isEmpty()) {
							rowIndex = showTable.addRow();
						}
						showTable.setValue(rowIndex, "showField", selectFields.getValue(i, "showField"));
						showTable.setValue(rowIndex, "srcTableName", selectFields.getValue(i, "srcTableName"));
						showTable.setValue(rowIndex, "tarTableName", selectFields.getValue(i, "tarTableName"));
						showTable.setValue(rowIndex, "tarFieldName", selectFields.getValue(i, "tarFieldName"));

					}
					// itemNo is renumbered after the additions, padded left with spaces to width
					// 6; row 3 gives '     3'.
					for (int i = 1; i <= showTable.size(); i++) {
						showTable.setValue(i, "itemNo", StringLib.padl(i + "", 6, ' '));
					}
					getTableModel("multiflowfield").setAppendData(true); // ensure can add
					WebUtil.update("coremultiflowfield");
				}
			}
		}
	}

	private void prepareDefaultData() {
		// Builds default field rows for the transition at transIndex, and returns at once when
		// transIndex is 0. It closes the panel first if the panel shows that row, deletes the
		// row's field rows, then adds the flow's listed fields and, for mappings marked auto,
		// same-named columns.
		if (transIndex == 0) { return; }
		if (editTransIndex == transIndex) { hideFieldMapping(); }

		SqlTable flowTable = getEntity().getData("coremultiflowtrans");
		SqlTable fieldTable = getEntity().getData("coremultiflowfield");
		String footerKey = flowTable.getValueStr(transIndex, "footerKey");
		ITableDelete delete = new TableDeleteAdapter(fieldTable) {
			@Override
			public boolean condition() {
				return fieldTable.getValueStr(srcRow, "footerKey").equals(footerKey);
			}
		};
		delete.action();

		String srcModule = flowTable.getValueStr(transIndex, "srcModule");
		String tarModule = flowTable.getValueStr(transIndex, "tarModule");
		// When no flow is defined for the pair, the transition is left with no field rows.
		MultiFlow flow = MultiFlowUtil.getFlow(srcModule + "^v^" + tarModule);
		if (flow != null) {
			List<String> funcFields = functionList(flow.getFuncFieldList());
			for (MultiFlowMapping mapping : flow.getMappingList()) {
				List<String> fieldList = new ArrayList<>();
				List<String> skipList = new ArrayList<>();
				// Each target field is added once per mapping, and never when a function field
				// covers it; the key has the form tarTable^v^field.
				for (MultiFlowMappingField field : mapping.getFields()) {
					String key = mapping.getTarTableName() + "^v^" + field.getTarFieldName();
					if (fieldList.contains(key) || funcFields.contains(key)) {
						continue;
					} else {
						// A skip-marked field goes into skipList so auto mapping leaves it alone.
						// It still gets a row when it carries a source or any default.
						if (field.isSkipAutoMapping()) {
							skipList.add(field.getTarFieldName());
							//keep default handle data when even skip auto mapping
							if (!StringLib.isEmpty(field.getSrcFieldName()) || !StringLib.isEmpty(field.getDefValue()) || !StringLib.isEmpty(field.getDefFormula()) || !StringLib.isEmpty(field.getDefOption())) {
								//do mapping
							} else {
								//not mapping
								continue;
							}
						}
						//do mapping
						fieldTable.addRow();
						fieldTable.setValue(fieldTable.size(), "footerKey", footerKey);
						fieldTable.setValue(fieldTable.size(), "tarTableName", mapping.getTarTableName());
						fieldTable.setValue(fieldTable.size(), "srcTableName", mapping.getSrcTableName());
						fieldTable.setValue(fieldTable.size(), "tarFieldName", field.getTarFieldName());
						fieldTable.setValue(fieldTable.size(), "srcFieldName", field.getSrcFieldName());
						// Only one kind of value is stored, checked in the order source, option,
						// formula, value; a field with both an option and a formula keeps only the
						// option.
						if (!StringLib.isEmpty(field.getSrcFieldName())) {
							fieldTable.setValue(fieldTable.size(), "autoMapping", true);
						} else if (!StringLib.isEmpty(field.getDefOption())) {
							fieldTable.setValue(fieldTable.size(), "optionItem", field.getDefOption());
						} else if (!StringLib.isEmpty(field.getDefFormula())) {
							fieldTable.setValue(fieldTable.size(), "defFormula", field.getDefFormula());
						} else if (!StringLib.isEmpty(field.getDefValue())) {
							fieldTable.setValue(fieldTable.size(), "defValue", field.getDefValue());
						}
						fieldList.add(key);
					}
				}
				//auto mapping
				if (mapping.isAutoMapping()) {
					// Auto mapping pairs same-named columns of the source and target tables. It
					// skips system, built-in or flagged columns, skipList entries, key and
					// flow-tracking columns, fields already added or driven by a function, columns
					// of differing Java type, and lookups into different modules.
					DdTable srcTable = CawGlobal.getDDTable(mapping.getSrcTableName());
					DdTable tarTable = CawGlobal.getDDTable(mapping.getTarTableName());
					// A missing dictionary table skips only this mapping's auto part; the listed
					// fields above stay.
					if (srcTable == null || tarTable == null) { continue; }
					for (String srcFieldName : srcTable.getColumn().keySet()) {
						DdColumn srcColumn = srcTable.getColumn().get(srcFieldName);
						DdColumn tarColumn = tarTable.getColumn().get(srcFieldName);
						if (srcColumn == null || tarColumn == null) { continue; }
						if (isSkipField(srcColumn) || skipList.contains(srcColumn.getName())) //sys or buildin
						{
							continue;
						}
						if (isIn(srcColumn.getName(),	"id", "hId", "rev", "iRev", "expired", "code",
								"multiFlowFlowId", "multiFlowSrcBeId", "multiFlowSrcModule", "multiFlowSrcId")) { continue; }
						String key = mapping.getTarTableName() + "^v^" + srcFieldName;
						if (fieldList.contains(key) || funcFields.contains(key)) { continue; }

						// For example, a source integer column named qty and a target decimal qty
						// have different Java types and stay unmapped.
						if (!tarColumn.getJavaType().equals(srcColumn.getJavaType())) { continue; }
						CawPattern tarPattern = CawGlobal.getPattern(tarColumn.getDefPattern());
						CawPattern srcPattern = CawGlobal.getPattern(srcColumn.getDefPattern());
						if (tarPattern instanceof LookupPattern && srcPattern instanceof LookupPattern) {
							StSearchInfo tarInfo = CawGlobal.getSearchInfo(tarPattern.getCode());
							StSearchInfo srcInfo = CawGlobal.getSearchInfo(srcPattern.getCode());
							if (tarInfo != null && !StringLib.isEmpty(tarInfo.getAccessModule())
									&& srcInfo != null && !StringLib.isEmpty(srcInfo.getAccessModule())
									&& !tarInfo.getAccessModule().equals(srcInfo.getAccessModule())) { continue; }
						}
						//do mapping
						fieldTable.addRow();
						fieldTable.setValue(fieldTable.size(), "footerKey", footerKey);
						fieldTable.setValue(fieldTable.size(), "tarTableName", mapping.getTarTableName());
						fieldTable.setValue(fieldTable.size(), "srcTableName", mapping.getSrcTableName());
						fieldTable.setValue(fieldTable.size(), "tarFieldName", srcFieldName);
						fieldTable.setValue(fieldTable.size(), "srcFieldName", srcFieldName);
						fieldTable.setValue(fieldTable.size(), "autoMapping", true);
					}
				}
			}
		}
	}

	@Override
	public void footerDefault(String tableName, int rowIndex) {
		if (tableName.equals("coremultiflowtrans")) {
			SqlTable transTable = getEntity().getData(tableName);
			transTable.setValue(rowIndex, "checkUserRight", 1);
			MacUtil.genSubFooterkey(rowIndex, transTable);
		}
		super.footerDefault(tableName, rowIndex);
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if (tableName.equals("multiflowfield")) {
			if (isIn(columnName, "defFormulaBtn")) {
				return !StringLib.isEmpty(showTable.getValueStr(rowIndex, "tarFieldName"));
			} else if (columnName.equals("defValue")) {
				String tarTableName = showTable.getValueStr(rowIndex, "tarTableName");
				String tarFieldName = showTable.getValueStr(rowIndex, "tarFieldName");
				CawPattern pattern = WebUtil.getPattern(tarTableName, tarFieldName);
				if (pattern != null && pattern instanceof LookupPattern) {
					return true;
				}
				return false;
			}
		} else if (tableName.equals("coremultiflowtrans")) {
			SqlTable trans = getEntity().getData("coremultiflowtrans");
			if (columnName.equals("srcModule")) {
				return trans.getLong(rowIndex, "srcBeId") != 0;
			} else if (columnName.equals("tarModule")) {
				return trans.getLong(rowIndex, "tarBeId") != 0;
			} else if (columnName.equals("tarViewCode")) {
				return trans.getLong(rowIndex, "tarBeId") != 0;
			} else if (columnName.equals("tarUid")) {
				return trans.getBoolean(rowIndex, "checkUserRight");
			} else if (columnName.equals("percent")) {
				Module tarModule = CawGlobal.getModule(trans.getValueStr(rowIndex, "tarModule"));
				if (tarModule != null && tarModule.getParam().containsKey("supportMultiFlowSplit")) {
					return ConvertLib.toBoolean(tarModule.getParam().get("supportMultiFlowSplit"));
				}
				return false;
			} else if (columnName.equals("fieldMappingBtn")) {
				return !StringLib.isEmpty(trans.getValueStr(rowIndex, "srcModule")) && !StringLib.isEmpty(trans.getValueStr(rowIndex, "tarModule"));
			}
		}

		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public long getFooterLookupBeId(String tableName, int rowIndex, String columnName) {
		if ("coremultiflowbe".equals(tableName)) {
			return getEntity().getData(tableName).getLong(rowIndex, "flowBeId");
		} else if ("multiflowfield".equals(tableName)) {
			SqlTable transTable = getEntity().getData("coremultiflowtrans");
			if (transTable != null && editTransIndex > 0 && editTransIndex <= transTable.size()) {
				return transTable.getLong(editTransIndex, "tarBeId");
			}
		}
		return super.getFooterLookupBeId(tableName, rowIndex, columnName);
	}

	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		if (tableName.equals("multiflowfield") && columnName.equals("defValue")) {
			String tarTableName = showTable.getValueStr(rowIndex, "tarTableName");
			String tarFieldName = showTable.getValueStr(rowIndex, "tarFieldName");
			CawPattern pattern = WebUtil.getPattern(tarTableName, tarFieldName);
			if ((pattern != null) && (pattern instanceof LookupPattern)) {
				return pattern.getCode();
			}
			return "";
		}

		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	@Override
	public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
		if (tableName.equals("coremultiflowtrans")) {
			if (columnName.equals("tarModule")) {
				String srcModule = getEntity().getData(tableName).getValueStr(rowIndex, "srcModule");
				if (!StringLib.isEmpty(srcModule)) {
					List<OptionItem> tarModuleList = new ArrayList<>();
					ComboOption item = new ComboOption();
					item.setValue("");
					item.setLabel("--");
					((List) tarModuleList).add(item);

					// Cache keys are passed straight to MultiFlowUtil.getFlow, the same lookup
					// other methods make with 'src^v^tar'.
					List<String> flowList = CawCache.getCache("erp_multiFlow").getKeys();
					for (String key : flowList) {
						MultiFlow flow = MultiFlowUtil.getFlow(key);
						if (flow != null && flow.getSrcModule().equals(srcModule)) {
							item = new ComboOption();
							item.setValue(flow.getTarModule());
							item.setValueExpression("label", new MessAttributeDecorator(CawGlobal.getModule(flow.getTarModule()).getMess()));
							((List) tarModuleList).add(item);
						}
					}
					return tarModuleList;
				}
			} else if (columnName.equals("tarViewCode")) {
				String tarModule = getEntity().getData(tableName).getValueStr(rowIndex, "tarModule");
				if (!StringLib.isEmpty(tarModule)) {
					List<OptionItem> tarModuleList = new ArrayList<>();
					List<String> menuList = CawGlobal.getUdfMenu().getMenus(tarModule);
					for (String menuCode : menuList) {
						MenuItemConfig mi = CawGlobal.getNavMenu(menuCode);
						if (mi != null) {
							ComboOption item = new ComboOption();
							// The module's own menu is offered as the blank choice, so choosing it
							// stores an empty tarViewCode.
							if (menuCode.equals(tarModule)) {
								item.setValue("");
								item.setLabel("--");
							} else {
								item.setValue(menuCode);
								item.setValueExpression("label", new MessAttributeDecorator(mi.getMessCode()));
							}
							((List) tarModuleList).add(item);
						}
					}
					return tarModuleList;
				}
			}
		} else if (tableName.equals("multiflowfield") && columnName.equals("optionItem")) {
			if (editTransIndex != 0) {
				String srcModule = getEntity().getData("coremultiflowtrans").getValueStr(editTransIndex, "srcModule");
				String tarModule = getEntity().getData("coremultiflowtrans").getValueStr(editTransIndex, "tarModule");
				MultiFlow flow = MultiFlowUtil.getFlow(srcModule + "^v^" + tarModule);
				if (flow != null) {
					String tarTableName = showTable.getValueStr(rowIndex, "tarTableName");
					String tarFieldName = showTable.getValueStr(rowIndex, "tarFieldName");
					Map<String, MultiFlowOption> optionList = flow.getOption(tarTableName + "^v^" + tarFieldName);
					if (optionList != null) {
						List<OptionItem> tarModuleList = new ArrayList<>();
						ComboOption item = new ComboOption();
						item.setValue("");
						item.setLabel("--");
						((List) tarModuleList).add(item);
						for (MultiFlowOption option : optionList.values()) {
							item = new ComboOption();
							item.setValue(option.getOptionItem());
							item.setValueExpression("label", new MessAttributeDecorator(option.getOptionMess()));
							((List) tarModuleList).add(item);
						}
						return tarModuleList;
					}
				}
			}
		}

		return super.getFooterComboOption(tableName, rowIndex, columnName);
	}

	/**
	 * Captured in beforeFooterDelete and read in afterFooterDelete, because the deleted row's
	 * values are taken before the delete runs.
	 */
	String deleteTableFooterKey = "";
	boolean updateTab2 = false;
	long deleteTableBeId = 0;
	int deleteTransRow = 0;
	@Override
	public boolean beforeFooterDelete(String tableName, int rowIndex) {
		if (isIn(tableName, "coremultiflowtrans")) {
			deleteTableFooterKey = getEntity().getData(tableName).getValueStr(rowIndex, "footerKey");
			deleteTransRow = rowIndex;
			// True when the deleted transition is the one whose panel is open.
			updateTab2 = editTransIndex == rowIndex;
		} else if (isIn(tableName, "coremultiflowbe")) {
			deleteTableBeId = getEntity().getData(tableName).getLong(rowIndex, "flowBeId");
		}
		return super.beforeFooterDelete(tableName, rowIndex);
	}

	@Override
	public void afterFooterDelete(String tableName) {
		// Removes the deleted transition's field rows. It then closes the panel when the panel
		// showed that row, or moves editTransIndex down one when the deleted row was above it; for
		// example, open row 4 with row 2 deleted becomes 3.
		if (tableName.equals("coremultiflowtrans")) {
			SqlTable fieldTable = getEntity().getData("coremultiflowfield");
			ITableDelete delete = new TableDeleteAdapter(fieldTable) {
				@Override
				public boolean condition() {
					return fieldTable.getValueStr(srcRow, "footerKey").equals(deleteTableFooterKey);
				}
			};
			delete.action();
			if (updateTab2) {
				hideFieldMapping();
			} else if (editTransIndex > deleteTransRow) {
				editTransIndex--;
			}
		} else if (isIn(tableName, "coremultiflowbe")) {
			// Deleting an entity row removes its transitions and their field rows.
			removeBeData(deleteTableBeId);
		}
		super.afterFooterDelete(tableName);
	}

	/**
	 * Deletes every transition whose source or target is the entity, then their field rows,
	 * matched by the footerKeys collected during the first delete. It reloads the transition grid
	 * and closes the panel when the panel showed a deleted row.
	 */
	private void removeBeData(long beId) {
		Map<String, Integer> delMap = new HashMap<>();
		SqlTable transTable = getEntity().getData("coremultiflowtrans");
		ITableDelete delete = new TableDeleteAdapter(transTable) {
			@Override
			public boolean condition() {
				boolean flag = transTable.getLong(srcRow, "srcBeId") == beId || transTable.getLong(srcRow, "tarBeId") == beId;
				if (flag) {
					delMap.put(transTable.getValueStr(srcRow, "footerKey"), srcRow);
					// srcRow is the transition row being tested; the outer bean's editTransIndex
					// marks whether the open row is among those removed.
					if (MultiFlowBean.this.editTransIndex != 0 && srcRow == MultiFlowBean.this.editTransIndex) {
						updateTab2 = true;
					}
				}
				return flag;
			}
		};
		delete.action();

		if (delMap.size() > 0) {
			SqlTable fieldTable = getEntity().getData("coremultiflowfield");
			ITableDelete fielddelete = new TableDeleteAdapter(fieldTable) {
				@Override
				public boolean condition() {
					return delMap.containsKey(fieldTable.getValueStr(srcRow, "footerKey"));
				}
			};
			fielddelete.action();

			MacWebUtil.reloadEditTable("coremultiflowtrans");

			if (updateTab2) {
				hideFieldMapping();
			}
		}
	}
	/**
	 * Closes the panel without writing anything back: editTransIndex goes to 0, the tree and link
	 * editor are emptied, the grid model is cleared, the flag is turned off and the panel is
	 * re-rendered.
	 */
	private void hideFieldMapping() {
		editTransIndex = 0;
		tarFieldTree = new TreeComboData();
		setFieldMap(new FlowTableFieldMap("dataFieldMapping"));
		getEditTableModels().get("multiflowfield").clear();
		setVariable("showFieldMapping", false);
		WebUtil.update("fieldTabPanel");
	}

	public TreeComboData getTarFieldTree() {
		return tarFieldTree;
	}

	/**
	 * Opens the formula editor for a showTable row. The return type follows the target column
	 * type: number for int, bigint, int_unsigned and numeric, boolean for bit, date, datetime, and
	 * string for anything else. Variables come from the source table tree, and nothing opens when
	 * the table or column is unknown.
	 */
	private void showFormulaDialog(String compId, String srcTableName, String tarTableName, String tarFieldName, SqlTable fieldTable, int rowIndex) {
		DdTable tarTable = CawGlobal.getDDTable(tarTableName);
		if (tarTable != null && tarTable.getColumn().containsKey(tarFieldName)) {
			String type = tarTable.getColumn().get(tarFieldName).getType();
			String retType = "";
			switch (type) {
			case "int":
			case "bigint":
			case "int_unsigned":
			case "numeric":
				retType = FormulaReturnType.NUMBER.getValue();
				break;
			case "bit":
				retType = FormulaReturnType.BOOLEAN.getValue();
				break;
			case "date":
				retType = FormulaReturnType.DATE.getValue();
				break;
			case "datetime":
				retType = FormulaReturnType.DATETIME.getValue();
				break;
			default:
				retType = FormulaReturnType.STRING.getValue();
				break;
			}
			String formula = fieldTable.getValueStr(rowIndex, "defFormula");
			List<VariableOption> userDatas = FormulaUtil.getFormulaVarList(getTreeComboData(CawGlobal.getDDTable(srcTableName)).getNode());
			// The intersection cast with Serializable makes the lambda serializable. On OK the
			// formula replaces any other default on the row, and the grid row is re-rendered.
			FormulaUtil.openEditor(formula, userDatas, true, null, retType, true, (DialogCallback & Serializable) d -> {
				if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
					JSONObject ob = (JSONObject) d.getReturn().getResult();
					fieldTable.setValue(rowIndex, "defFormula", ob.getString("formula"));
					fieldTable.setValue(rowIndex, "defValue", "");
					fieldTable.setValue(rowIndex, "defModule", "");
					fieldTable.setValue(rowIndex, "optionItem", "");
					EditTable eTable = (EditTable)WebUtil.findComponent(compId);
					if (eTable != null) {
						eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
						MacWebUtil.partialUpdateEditTable(eTable);
					}
				}
			});
		}
	}

	private TreeComboData getTreeComboData(DdTable ddTable) {
		// Builds formula variables. When the open transition's source module has a main table
		// other than ddTable, that table comes first; ddTable follows, each as a folder node
		// followed by its columns.
		TreeComboData data = new TreeComboData();
		if (editTransIndex != 0) {
			String srcModule = getEntity().getData("coremultiflowtrans").getValueStr(editTransIndex, "srcModule");
			if (!StringLib.isEmpty(srcModule)) {
				String mainTableName = CawGlobal.getModule(srcModule).getMainTable();
				if (!mainTableName.equals(ddTable.getName())) {
					DdTable mdTable = CawGlobal.getDDTable(mainTableName);
					data.addNode(new TreeComboNode(mainTableName, "", CawGlobal.getMess(mdTable.getMess()), mainTableName));
					addTreeData(data, mdTable, mainTableName);
				}
			}
		}
		data.addNode(new TreeComboNode(ddTable.getName(), "", CawGlobal.getMess(ddTable.getMess()), ddTable.getName()));
		addTreeData(data, ddTable, ddTable.getName());
		return data;
	}

	private void addTreeData(TreeComboData data, DdTable ddTable, String tableName) {
		// Each non-skipped column gets a node keyed table_column with value @D_table_column.
		// Lookup columns, except those using erp_import_id, also get _c and _d nodes for code and
		// description; table po with column vendorId gives po_vendorId, po_vendorId_c and
		// po_vendorId_d. An empty pKey puts every column at the top level.
		String pKey = "";
		for (DdColumn col : ddTable.getColumn().values()) {
			if (isSkipField(col)) {
				continue;
			}
			String keyValue = null;
			if (StringLib.isEmpty(tableName)) {
				keyValue = col.getName();
			} else {
				keyValue = tableName + '_' + col.getName();
			}
			data.addNode(new TreeComboNode(keyValue, pKey, CawGlobal.getMess(col.getMess()), "@D_" + keyValue));
			CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
			if (pattern instanceof LookupPattern && !pattern.getCode().equals("erp_import_id")) {
				data.addNode(new TreeComboNode(keyValue + "_c", pKey, CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.code"), "@D_" + keyValue + "_c"));
				data.addNode(new TreeComboNode(keyValue + "_d", pKey, CawGlobal.getMess(col.getMess()) + "." + CawGlobal.getMess("core.desc"), "@D_" + keyValue + "_d"));
			}
		}
	}

	private void addTreeField(TreeComboData treeData, List<ComboOption> tarColOption, List<String> funcFields, String srcTableName, String tarTableName, DdTable ddTable) {
		// Adds one mapping's target columns to the tree, under a folder for the target table that
		// is created with the first added column, and to the option list. Tree keys take the form
		// srcTable.tarTable.column and option keys tarTable.column. Key, flow-tracking and
		// function columns are left out, but unlike the source side, code stays mappable.
		boolean addTableFolder = false;
		for (DdColumn field : ddTable.getColumn().values()) {
			if (isSkipField(field)) {
				continue;
			}
			if (isIn(field.getName(), "id", "hId", "rev", "iRev", "expired", "multiFlowFlowId",
					"multiFlowSrcBeId", "multiFlowSrcModule", "multiFlowSrcId")) { continue; }
			if (funcFields.contains(tarTableName + "^v^" + field.getName())) {
				continue;
			} else {
				String keyValue = srcTableName + "." + tarTableName + "." + field.getName();
				if (!addTableFolder) {
					treeData.addNode(new TreeComboNode(tarTableName, "", CawGlobal.getMess(ddTable.getMess()), null));
					addTableFolder = true;
				}
				treeData.addNode(new TreeComboNode(keyValue, tarTableName, CawGlobal.getMess(field.getMess()), keyValue));

				ComboOption option = new ComboOption();
				option.setValue(tarTableName + "." + field.getName());
				option.setDescription(field.getMess());
				option.setValueExpression("label", new MessAttributeDecorator("#" + ddTable.getMess() + "#.#" + field.getMess() + "#"));
				option.setType("option");
				// The style class is what the type filters match. Unlimited varchar becomes html
				// or text; other varchar becomes combo for option patterns, imgCode, or string.
				// int_unsigned becomes lookup or int, and any other type keeps its column type.
				if (field.getType().equals("varchar")) {
					if (field.getLength() == -1) {
						if (field.getDefPattern().equals("html")) {
							option.setStyleClass("html");
						} else {
							option.setStyleClass("text");
						}
					} else {
						CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
						if (pattern != null && pattern.getType().equals("options")) {
							option.setStyleClass("combo");
						} else if (pattern != null && field.getDefPattern().equals("imgCode")) {
							option.setStyleClass("imgCode");
						} else {
							option.setStyleClass("string");
						}
					}
				} else if (field.getType().equals("int_unsigned")) {
					CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
					if (pattern != null && pattern.getType().equals("lookup")) {
						option.setStyleClass("lookup");
					} else {
						option.setStyleClass("int");
					}
				} else {
					option.setStyleClass(field.getType());
				}
				tarColOption.add(option);
				eFieldTypeMap.put(String.valueOf(option.getValue()), option);
			}
		}
	}

	private void addMappingField(List<ComboOption> srcColOption, String tableName, DdTable ddTable) {
		// Builds the source option list for one mapping table and records each option in
		// mFieldTypeMap. It uses the same exclusions as the target side plus code, and the same
		// style-class rules.
		for (DdColumn field : ddTable.getColumn().values()) {
			if (isSkipField(field)) {
				continue;
			}
			if (isIn(field.getName(), "id", "hId", "rev", "iRev", "expired", "code", "multiFlowFlowId",
					"multiFlowSrcBeId", "multiFlowSrcModule", "multiFlowSrcId")) { continue; }

			ComboOption option = new ComboOption();
			option.setValue(tableName + "." + field.getName());
			option.setDescription(field.getMess());
			option.setValueExpression("label", new MessAttributeDecorator("#" + ddTable.getMess() + "#.#" + field.getMess() + "#"));
			option.setType("option");
			if (field.getType().equals("varchar")) {
				if (field.getLength() == -1) {
					if (field.getDefPattern().equals("html")) {
						option.setStyleClass("html");
					} else {
						option.setStyleClass("text");
					}
				} else {
					CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
					if (pattern != null && pattern.getType().equals("options")) {
						option.setStyleClass("combo");
					} else if (pattern != null && field.getDefPattern().equals("imgCode")) {
						option.setStyleClass("imgCode");
					} else {
						option.setStyleClass("string");
					}
				}
			} else if (field.getType().equals("int_unsigned")) {
				CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
				if (pattern != null && pattern.getType().equals("lookup")) {
					option.setStyleClass("lookup");
				} else {
					option.setStyleClass("int");
				}
			} else {
				option.setStyleClass(field.getType());
			}

			mFieldTypeMap.put(String.valueOf(option.getValue()), option);
			srcColOption.add(option);
		}
	}

	/**
	 * Link editor between source columns (workbook side) and target columns (table side) of the
	 * open transition. It reads the bean's editTransIndex and adds the links it accepts to
	 * fieldMapping.
	 */
	public class FlowTableFieldMap extends FieldMap {
		private static final long serialVersionUID = 1L;
		public static final String separator = ".";
		/**
		 * One entry per source option key, each with an empty value; it stays null when built with
		 * the name-only constructor.
		 */
		protected HashMap<String, String> srcFieldMap;
		protected String srcSearchWord = "";
		protected String tarSearchWord = "";

		/**
		 * The value 'all' means no type filter on that side.
		 */
		protected String mFieldfilter = "all";
		protected String eFieldfilter = "all";

		public FlowTableFieldMap(String fieldMapperName) {
			super(fieldMapperName);
		}

		public FlowTableFieldMap(String fieldMapperName, List<ComboOption> srcColOption, List<ComboOption> tarColOption) {
			super(fieldMapperName, srcColOption, tarColOption);
			srcFieldMap = new HashMap<>();
			for (ComboOption option : srcColOption) {
				srcFieldMap.put(String.valueOf(option.getValue()), "");
			}
		}

		@Override
		public boolean addLink(String myTarCursor, String mySrcCursor) {
			String[] tar = getTableAndCol(myTarCursor);
			String[] src = getTableAndCol(mySrcCursor);
			if (tar == null || src == null || tar.length != 2 || src.length != 2) {
				return false;
			}

			// Module names come from the open transition row.
			String srcModuleName = getEntity().getData("coremultiflowtrans").getValueStr(editTransIndex, "srcModule");
			String tarModuleName = getEntity().getData("coremultiflowtrans").getValueStr(editTransIndex, "tarModule");
			Module srcModule = CawGlobal.getModule(srcModuleName);
			Module tarModule = CawGlobal.getModule(tarModuleName);
			boolean skipSetting = false;
			//mapping to cpn detail is skip it
			if (srcModule.getTable().containsKey(src[0]) && tarModule.getTable().containsKey(tar[0])
					&& StringLib.isEmpty(srcModule.getTable().get(src[0]).getCpnType())
					&& StringLib.isEmpty(tarModule.getTable().get(tar[0]).getCpnType())) {
				skipSetting = true;
			}
			if (!skipSetting) {
				MultiFlow flow = MultiFlowUtil.getFlow(srcModuleName + "^v^" + tarModuleName);
				if (flow != null && flow.getMapping(src[0] + "^v^" + tar[0]) == null) {
					MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.unmatchTable"), true, true);
					return false;
				}
			}

			DdTable tarTable = CawGlobal.getDDTable(tar[0]);
			DdTable srcTable = CawGlobal.getDDTable(src[0]);
			if (tarTable == null || srcTable == null || !tarTable.getColumn().containsKey(tar[1]) || !srcTable.getColumn().containsKey(src[1])) {
				return false;
			}
			DdColumn tarColumn = tarTable.getColumn().get(tar[1]);
			DdColumn srcColumn = srcTable.getColumn().get(src[1]);
			if (!tarColumn.getJavaType().equals(srcColumn.getJavaType())) {
				MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.unmatchFieldType"), true, true);
				return false;
			}
			CawPattern tarPattern = CawGlobal.getPattern(tarColumn.getDefPattern());
			CawPattern srcPattern = CawGlobal.getPattern(srcColumn.getDefPattern());
			if (tarPattern instanceof LookupPattern && srcPattern instanceof LookupPattern) {
				StSearchInfo tarInfo = CawGlobal.getSearchInfo(tarPattern.getCode());
				StSearchInfo srcInfo = CawGlobal.getSearchInfo(srcPattern.getCode());
				if (tarInfo != null && !StringLib.isEmpty(tarInfo.getAccessModule())
						&& srcInfo != null && !StringLib.isEmpty(srcInfo.getAccessModule())
						&& !tarInfo.getAccessModule().equals(srcInfo.getAccessModule())) {
					MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.unmatchLookupType"), true, true);
					return false;
				}
			}
			// A link is added to fieldMapping only after the superclass accepts it, keyed by
			// target, so a new source replaces the old one for that target.
			if (!super.addLink(myTarCursor, mySrcCursor)) { return false; }
			fieldMapping.put(myTarCursor, mySrcCursor);
			return true;
		}

		@Override
		public boolean dropLink(String myTarCursor, String mySrcCursor) {
			// The link is removed from fieldMapping only when the superclass drops it.
			if (!super.dropLink(myTarCursor, mySrcCursor)) { return false; }
			fieldMapping.remove(myTarCursor);
			return true;
		}

		/**
		 * Splits 'table.column' into two parts. Null input or any other part count gives null;
		 * 'a.b' gives [a, b] and 'a.b.c' gives null.
		 */
		public String[] getTableAndCol(String input) {
			if (input == null) { return null; }
			String[] myString = input.split(separator);
			if (MacUtil.isIn(separator, ".")) {
				myString = input.split("\\" + separator);
			}
			if (myString.length != 2) { return null; }
			return myString;
		}

		public String getSrcSearchWord() {
			return srcSearchWord;
		}

		public void setSrcSearchWord(String srcSearchWord) {
			this.srcSearchWord = srcSearchWord;
		}

		public String getTarSearchWord() {
			return tarSearchWord;
		}

		public void setTarSearchWord(String tarSearchWord) {
			this.tarSearchWord = tarSearchWord;
		}

		public String getMFieldfilter() {
			return mFieldfilter;
		}

		public void setMFieldfilter(String mFieldfilter) {
			this.mFieldfilter = mFieldfilter;
		}

		public String getEFieldfilter() {
			return eFieldfilter;
		}

		public void setEFieldfilter(String eFieldfilter) {
			this.eFieldfilter = eFieldfilter;
		}

		@Override
		public void valueChange(ValueChangeEvent vce) {
			super.valueChange(vce); // it should be first line
			UIComponent component = vce.getComponent();
			String compId = component.getId();
			if (compId.equals(fieldMapperName + "_filterCombo")) {
				clearSrcSearch();
				clearTarSearch();
			} else if (compId.equals(fieldMapperName + "_mFieldfilterCombo")) {
				FacesUtil.getAssistant().execute("searchField(workbookObject, false);");
			} else if (compId.equals(fieldMapperName + "_eFieldfilterCombo")) {
				FacesUtil.getAssistant().execute("searchField(tableObject, false);");
			}
		}

		@Override
		public boolean updateCursor(String source) {
			super.updateCursor(source); // it should be first line
			if (source.equals("w")) {
				if (wb2tableMap.get(workbookCursor) != null) {
					String tarTableCursor = wb2tableMap.get(workbookCursor);
					if ((!StringLib.isEmpty(tarSearchWord) || !"all".equals(eFieldfilter)) && (
							(!tarTableCursor.contains(tarSearchWord)) ||
							(eFieldTypeMap.containsKey(tarTableCursor) && !eFieldTypeMap.get(tarTableCursor).getStyleClass().contains(eFieldfilter))
							)) {
						clearTarSearch();
					}
				}
			} else if (source.equals("t")) {
				if (table2wbMap.get(tableCursor) != null) {
					boolean clearSrc = false;
					String tarWorkbookCursor = table2wbMap.get(tableCursor);
					if ((!StringLib.isEmpty(srcSearchWord) || !"all".equals(mFieldfilter)) && (
							(!tarWorkbookCursor.toLowerCase().contains(srcSearchWord.toLowerCase())) ||
							(mFieldTypeMap.containsKey(tarWorkbookCursor) && !mFieldTypeMap.get(tarWorkbookCursor).getStyleClass().contains(mFieldfilter))
							)) {
						clearSrc = true;
					}
					if (clearSrc) {
						clearSrcSearch();
					} else {
						FacesUtil.getAssistant().execute("workbookReset();");
					}
				}
			}
			return true;
		}

		@Override
		public void updateMapping(Map<String, String> mapping) {
			super.updateMapping(mapping);
			if (mapping != null) {

				clearTarSearch();
				clearSrcSearch();
			}
		}

		public void clearTarSearch() {
			// Resets the target word and filter, re-renders the three target-side components, and
			// rebinds the client input handler to the search box.
			setTarSearchWord("");
			setEFieldfilter("all");
			refreshUI(new String[] { fieldMapperName + "_eFieldfilterCombo", fieldMapperName + "_tableLabel", fieldMapperName + "_tableCols" });
			FacesUtil.getAssistant().execute("tableObject.lastValue='';" + "$('.tableMap-Search').bind('input propertychange', tableHandler);");
		}

		public void clearSrcSearch() {
			// Same reset for the source side, which also resets the client workbook list.
			setSrcSearchWord("");
			setMFieldfilter("all");
			refreshUI(new String[] { fieldMapperName + "_mFieldfilterCombo", fieldMapperName + "_workbookLabel", fieldMapperName + "_workbookCols" });
			FacesUtil.getAssistant().execute("workbookReset();");
			FacesUtil.getAssistant().execute("workbookObject.lastValue='';" + "$('.workbookMap-Search').bind('input propertychange', workbookHandler);");
		}

		@Override
		public boolean addLink() {
			return super.addLink();
		}

		@Override
		public boolean dropLink() {
			return super.dropLink();
		}

		public void afterRefresh() {
			// Clears both searches after a refresh.
			clearTarSearch();
			clearSrcSearch();
		}

		public void updateDisplayTableCols() {
			// Rebuilds the shown target list by filter: 'link' keeps linked fields, 'unlink' keeps
			// unlinked ones, and 'all' keeps every field with the linked ones prefixed
			// matchedField. The prefix is set on the copyObject result, and the cursor is cleared
			// when its field is no longer shown.
			boolean stillHere = false;
			tableColOptionDisplay.clear();
			for (ComboOption tableColOpt : tableColOption) {
				if (("link".equals(filter) && table2wbMap.get(tableColOpt.getValue()) == null)
						|| ("unlink".equals(filter) && table2wbMap.get(tableColOpt.getValue()) != null)) {
					continue;
				}
				ComboOption cloneOption = ClassLib.copyObject(tableColOpt);
				if ("all".equals(filter) && (table2wbMap.get(cloneOption.getValue()) != null)) {
					cloneOption.setStyleClass("matchedField " + cloneOption.getStyleClass());
				}
				tableColOptionDisplay.add(cloneOption);
				if (tableCursor.equals(cloneOption.getValue())) {
					stillHere = true;
				}
			}
			if (!stillHere) {
				tableCursor = "";
			}
		}

		public void updateDisplayWorkbookCols() {
			// Mirror of updateDisplayTableCols for the source list and workbookCursor.
			boolean stillHere = false;
			workbookColOptionDisplay.clear();
			for (ComboOption workbookColOpt : workbookColOption) {
				if (("link".equals(filter) && wb2tableMap.get(workbookColOpt.getValue()) == null)
						|| ("unlink".equals(filter) && wb2tableMap.get(workbookColOpt.getValue()) != null)) {
					continue;
				}
				ComboOption cloneOption = ClassLib.copyObject(workbookColOpt);
				if ("all".equals(filter) && (wb2tableMap.get(cloneOption.getValue()) != null)) {
					cloneOption.setStyleClass("matchedField " + cloneOption.getStyleClass());
				}
				workbookColOptionDisplay.add(cloneOption);
				if (workbookCursor.equals(cloneOption.getValue())) {
					stillHere = true;
				}
			}
			if (!stillHere) {
				workbookCursor = "";
			}
		}
	}

	public void showUnMappedFields(SqlTable unMapTable) {
		// Shows the unmapped fields in a browse dialog with a checkbox column and table and field
		// captions; the BrowseDialog branch of dialogCallback reads the selected flag.
		BrowserData bData = new BrowserData();
		bData.setBrowseData(unMapTable);
		bData.setTableHeight(200);
		bData.setDialogWidth(600);
		List<BrowseItem> browseItems = new ArrayList<>();
		browseItems.add(new BrowseItem("selected", "cawCheckbox", "", "", 50, true));
		browseItems.add(new BrowseItem("tableMess", "cawMess", "ce01_core.tableName", "char80", 150));
		browseItems.add(new BrowseItem("fieldMess", "cawMess", "ce01_core.fieldName", "char80", 150));
		bData.setBrowseItems(browseItems);
		Map<String, Object> params = new HashMap<>();
		MacWebUtil.showBrowseDialog("coreMultiFlow", params, bData);
	}

	public Map<String, ComboOption> getMFieldTypeMap() {
		return mFieldTypeMap;
	}

	public Map<String, ComboOption> getEFieldTypeMap() {
		return eFieldTypeMap;
	}

	private boolean isSkipField(DdColumn col) {
		// A column is skipped when it is system or built-in, or when its skipMultiFlow parameter
		// converts to true.
		boolean skipField = col.isSys() || col.isBuildin();
		if (!skipField) {
			skipField = ConvertLib.toBoolean(col.getParam("skipMultiFlow"));
		}
		return skipField;
	}
}
