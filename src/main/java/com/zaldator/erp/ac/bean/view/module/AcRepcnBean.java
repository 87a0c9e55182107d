/*
 * Backs a view-scoped page that edits one report definition: a header row, a footer of groups
 * (acrepcnt), the accounts bound to each group (acrepcnacct, linked by footerKey), and
 * user-defined rows (acrepcnudf) whose subtotal formulas may refer to groups and to other rows.
 * Create, read and refresh hooks rebuild derived state through prepareData. Value-change and
 * dialog callbacks keep groups, positions and accounts in step when the chart set, group field or
 * column type changes. Formula editing runs through paraList, editIndex and the "formula" view
 * variable. Before a save, positions are filled in and every formula is expanded and
 * test-evaluated, and any failure blocks the save.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.share.util.AcRepUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.UICompItem;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Registered under the name acRepcn and kept for the life of the view, so editIndex, paraList and
 * the group-field info survive across requests on the same page.
 */
@ManagedBean(name = "acRepcn")
@ViewScoped
public class AcRepcnBean extends FinanceModuleBean {


	private static final long serialVersionUID = 9160460120247028273L;
	/**
	 * Row of acrepcnudf whose formula is open in the editor. Rows are numbered from 1, so 0 means
	 * no editor is open; updateShowVar resets it to 0.
	 */
	private int editIndex;
	/**
	 * One entry per group row with a non-zero groupFieldId. The field name is "para_" plus the
	 * list position, the message is the group code and the value is "groupField" plus the id.
	 * Action commands index back into this list.
	 */
	private List<UICompItem> paraList;
	
	
	/**
	 * Message key for the group column. It keeps this default until refreshGroupFieldInfo derives
	 * one from the header's groupField.
	 */
	String groupFieldMess = "ce01_core.accNature";
	/**
	 * Lookup type used for the group column. It stays empty until a header row exists, and it is
	 * used both for the lookup and for resolving group codes in prepareData.
	 */
	String groupFieldLookupType = "";

	/**
	 * @return the groupFieldMess
	 */
	public String getGroupFieldMess() {
		return groupFieldMess;
	}
	
	/**
	 * @param groupFieldMess the groupFieldMess to set
	 */
	public void setGroupFieldMess(String groupFieldMess) {
		this.groupFieldMess = groupFieldMess;
	}

	/**
	 * Resets both values to their defaults, then derives them from row 1 of the main data when
	 * that row exists. It must run before anything that uses groupFieldLookupType.
	 */
	private void refreshGroupFieldInfo() {
		groupFieldMess = "ce01_core.accNature";
		if (getMainData() != null && getMainData().size() > 0) {
			String groupField = getMainData().getValueStr(1, "groupField");
			groupFieldMess = AcRepUtil.getCnGroupFieldMess(groupField);
		}
		groupFieldLookupType = "";
		if (getMainData() != null && getMainData().size() > 0) {
			String groupField = getMainData().getValueStr(1, "groupField");
			groupFieldLookupType = AcRepUtil.getCnGroupFieldLookupType(groupField);
		}

	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}	
	
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// After a read, data is prepared only when the action reports a true status, which
		// defaults to false.
		if( action.getDataOrDefault( ModuleAction.ActionParam.status, false ) ) 
			prepareData(action);
	}
	
	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}
	
	/**
	 * Adds the transient columns groupFieldCode, formulaBtn and hasSubAccData to the group table.
	 * It then resolves every positive groupFieldId to its code in a single search, indexed by id.
	 * Rows whose id is not found keep an empty code. The position list, parameter list, editor
	 * state and sub-account flags are rebuilt after that.
	 */
	private void prepareData(ModuleAction action) {
		refreshGroupFieldInfo();
		SqlTable acrepcnt = getMainFooter();
		acrepcnt.addField(new SqlTableField("groupFieldCode", String.class));
		acrepcnt.addField(new SqlTableField("formulaBtn", String.class));
		acrepcnt.addField(new SqlTableField("hasSubAccData", Boolean.class));
		// With no group rows the search is skipped entirely, and only the list and flag refreshes
		// below run.
		if( acrepcnt.size() > 0) {
			List<Long> idList = ListLib.newList();
			for( int i = 1; i <= acrepcnt.size(); i++) {
				long groupFieldId = acrepcnt.getLong(i, "groupFieldId");
				if( groupFieldId > 0)
					idList.add(groupFieldId);
			}
			SqlTable groupFieldInfo = ErpQueryUtil.searchData(groupFieldLookupType, idList);
			if( groupFieldInfo != null && groupFieldInfo.size() > 0) {
				TableStaticIndexAdapter groupFieldInfoStaticIndex = MacUtil.getStaticIndex(groupFieldInfo, new String[]{"id"});
				for( int i = 1; i <= acrepcnt.size(); i++) {
					int rec = groupFieldInfoStaticIndex.seek(MacUtil.getIndexStr(acrepcnt, i, new String[]{"groupFieldId"}));
					if( rec > 0) {
						acrepcnt.setValue(i, "groupFieldCode", groupFieldInfo.getValueStr(rec, "code"));
					}
				}
			}
		}
		updatePositionList();
		updateParaList();
		updateShowVar();
		refreshHasSubAccData();
		// The "sf" view variable is true for a super user or when the "G" flag is enabled.
		setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("G") );
	}

	@Override
	public boolean beforeSaveAction(ModuleAction action) {

		// A udf row with position "", "0" or "--" gets the above-position of the first group row,
		// so no row is saved without a placement.
		SqlTable acrepcnudf = getEntity().getData("acrepcnudf");
		for (int i = 1; i <= acrepcnudf.size(); i++) {
			if (isIn(acrepcnudf.getValueStr(i, "position"), new String[] { "", "0", "--" }))
				acrepcnudf.setValue(i, "position", AcRepUtil
						.getCnAbovePositionType(getMainFooter().getValueStr(1, "groupFieldId")));
		}
		// checkLoopFormula returns true when it has already posted an error, and the save is then
		// cancelled before the superclass runs.
		if (checkLoopFormula())
			return false;
		return super.beforeSaveAction(action);
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = ( StParameter ) event.getSource();
		String compId = event.getComponentId();
		List<FormatCond> appendConds = param.getAppendConds();
		if (appendConds == null) {
			appendConds = ListLib.newList();
			param.setAppendConds(appendConds);
		}
		// Only the groupFieldId column of the group table is customised. The lookup switches to
		// the current group lookup type, drops its format, and excludes ids already used in the
		// footer so a group cannot be picked twice.
		if ("acrepcnt".equals(compId)) {
			String columnName = event.getLookupAction().getFrom();
			if ("groupFieldId".equals(columnName)) {
				event.getLookupAction().setLookupType(groupFieldLookupType);
				param.setStSearch(groupFieldLookupType);
				param.setFormat(null);
				String ids = MacUtil.getIdByComma(getMainFooter(), "groupFieldId");
				appendConds.add(ErpQueryUtil.simpleCond("id", "not in", ids));
				// When grouping by account nature, the candidates are further limited to those
				// whose hId equals the header's coaSetId.
				if( getMainData().getValueStr(1, "groupField").equals("accNatureId") ) {
					appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "coaSetId") + ""));
				}
				
				param.getExtraFields().add("i18nField");
			}
		} else if ("acrepcnudf".equals(compId)) {
		}
	}
	
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		if (component instanceof EditTable) {
			EditTable eTable = ( EditTable ) ve.getComponent();
			String columnName = eTable.getCellColumnName();
			int index = MacWebUtil.getEditTableRowIndex(eTable);
			// The duplicate check runs only for a positive groupFieldId in the group table or a
			// non-empty code in the udf table. It compares the new value with every other row of
			// the same table and skips the row being edited.
			if ((("acrepcnt".equals(eTable.getTableName()) && "groupFieldId".equals(columnName))
					|| ("acrepcnudf".equals(eTable.getTableName()) && "code".equals(columnName)))
					&& (("groupFieldId".equals(columnName) && ConvertLib.toLong(ve.getNewValue()) > 0)
							|| ("code".equals(columnName) && !StringLib.isEmpty(ConvertLib.toString(ve.getNewValue()))))) {
				SqlTable chkTable = getEntity().getData(eTable.getTableName());
				for (int i = 1; i <= chkTable.size(); i++) {
					if (i != index && chkTable.getValue(i, columnName).equals(ve.getNewValue())) {
						// Codes are reported with the generic code label. Groups are reported with
						// the label for the current group field.
						String fieldMess = "code".equals(columnName)?"core.code" : getGroupFieldMess(); 
						MacWebUtil.addDuplicatedMessage(ve.getComponent(), fieldMess);
						return false;
					}
				}
			}
		}
		return super.validateValue(ve);
	}
	
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		// The old chart-set id is stored before asking, so dialogCallback can restore it if the
		// user declines to clear the footer.
		if ((getMTName() + "_coaSetId").equals(component.getId())) {
			setVariable("oldCoaSetId", ( ( Long ) vce.getOldValue() ).longValue());

			if (hasTableData()) {
				askClearTableData("changeCoaSet");
			}
		} else if ((getMTName() + "_groupField").equals(component.getId())) {
			setVariable("oldGroupField", ConvertLib.toString(vce.getOldValue()));

			if (hasTableData()) {
				askClearTableData("changeGroupField");
			} else {
				// With no table data there is nothing to clear, so the new group field takes
				// effect at once and the footer panel is redrawn for the new label and lookup.
				refreshGroupFieldInfo();
				WebUtil.update(new String[] { "fpMainFooter" });
			}
		} else if ((getMTName() + "_columnType").equals(component.getId())) {
			setVariable("oldColumnType", ConvertLib.toString(vce.getOldValue()));
			boolean needAsk = false;
			// Confirmation is needed only when switching to "single" while some assigned group row
			// is not left-aligned. For example, one row with groupFieldId 7 and alignment "right"
			// triggers the question.
			if (getMainData().getValueStr(1, "columnType").equals("single")) {
				SqlTable acrepcnt = getMainFooter();
				for (int i : acrepcnt) {
					if (acrepcnt.getLong(i, "groupFieldId") > 0 && !acrepcnt.getValueStr(i, "alignment").equals("left")) {
						needAsk = true;
						break;
					}
				}
			}

			if (needAsk) {
				WebUtil.askif("changeColumnType", null, CawGlobal.getMess("ce01_ac.askChangeColumnType")
						+ " " + CawGlobal.getMess("ce01_core.wannerContinue"), "");
			} else {
				WebUtil.update(new String[] { getMTName() + "_rightTitle" } );
				WebUtil.update(new String[] { "fpMainFooter" });
			}
		} else if (component instanceof EditTable) {
			EditTable eTable = ( EditTable ) vce.getComponent();
			String columnName = eTable.getCellColumnName();
			int index = MacWebUtil.getEditTableRowIndex(eTable);
			if ("acrepcnt".equals(component.getId())) {
				if ("groupFieldId".equals(columnName)) {
					// Despite the local names, these hold group ids. Udf rows placed above or
					// below the old group are moved to the same side of the new group, so their
					// placement follows the edited row.
					String oldPositionCode = ConvertLib.toString(vce.getOldValue());
					String newPositionCode = getMainFooter().getValueStr(index, "groupFieldId");
					SqlTable acrepcnudf = getEntity().getData("acrepcnudf");
					for (int i : acrepcnudf) {
						if (acrepcnudf.getValueStr(i, "position")
								.equals(AcRepUtil.getCnAbovePositionType(oldPositionCode))) {
							acrepcnudf.setValue(i, "position", AcRepUtil.getCnAbovePositionType(newPositionCode));
						} else if (acrepcnudf.getValueStr(i, "position")
								.equals(AcRepUtil.getCnBelowPositionType(oldPositionCode))) {
							acrepcnudf.setValue(i, "position", AcRepUtil.getCnBelowPositionType(newPositionCode));
						}
					}
					// A group typed in (no lookup result) still gives the row its own key, so the accounts
					// its formula button adds are its own.
					MacUtil.genSubFooterkey(index, getMainFooter());
					// A lookup can return several groups. The first fills the edited row and each
					// further one is added as a new row through the table's addRow event. A
					// refused addRow skips that result.
					SqlTable myTable = eTable.getLookupResult();
					SqlTable accInfo = loadAccount(myTable);
					SqlTable acrepcnacct = getEntity().getData("acrepcnacct");
					String groupField = getMainData().getValueStr(1, "groupField");
					// Priorities continue after the highest priority among the other assigned
					// rows. For example, with other rows at 1 and 3, the picked groups get 4, 5
					// and so on.
					int priority = getMaxPriority(index);
					if (myTable != null && myTable.size() > 0) {
						for (int i = 1; i <= myTable.size(); i++) {
							if (i != 1) {
								boolean flag = getTableModel("acrepcnt").triggerTableEvent(eTable,
										TableAction.ActionType.addRow);
								if (!flag) {
									continue;
								}
								index = eTable.getNewIndex();
							}
							getMainFooter().setValue(index, "groupFieldId", myTable.getValueStr(i, "id"));
							getMainFooter().setValue(index, "groupFieldCode", myTable.getValueStr(i, "code"));
							getMainFooter().setValue(index, "priority", priority);
							priority++;
							MacUtil.genSubFooterkey(index, getMainFooter());
							String footerKey = getMainFooter().getValueStr(index, "footerKey");
							long groupFieldId = getMainFooter().getLong(index, "groupFieldId");
							// Accounts previously tied to this row's footerKey are removed before
							// the accounts of the new group are added, so a changed group does not
							// keep the old group's accounts.
							ITableDelete delete = new TableDeleteAdapter(acrepcnacct) {
								public boolean condition() {
									return src.getValueStr(srcRow, "footerKey").equals(footerKey);
								}
							};
							delete.action();
							if (accInfo != null && accInfo.size() > 0) {
								for (int k : accInfo) {
									// The account search returns the group field as an extra
									// column, which lets each account be matched to the group it
									// belongs to. Matches are added with amtType "dr" and operator
									// "+".
									if (accInfo.getLong(k, groupField) == groupFieldId) {
										int acrepcnacctRec = acrepcnacct.addRow();
										acrepcnacct.setValue(acrepcnacctRec, "accId", accInfo.getValue(k, "id"));
										acrepcnacct.setValue(acrepcnacctRec, "footerKey", footerKey);
										acrepcnacct.setValue(acrepcnacctRec, "amtType", "dr");
										acrepcnacct.setValue(acrepcnacctRec, "operator", "+");
									}
								}
							}
						}
					}else if (myTable != null && myTable.size() == 0) {
						// An empty lookup result clears the displayed code, and the id is left as
						// it was.
						getMainFooter().setValue(index, "groupFieldCode", "");
					}
					refreshHasSubAccData();
					updatePositionList();

				}
			} else if ("acrepcnudf".equals(component.getId())) {
				SqlTable acrepcnudf = getEntity().getData("acrepcnudf");
				if ("subTotalNeed".equals(columnName)) {
					// Turning off subtotals or choosing a formula type other than sumAbove blanks
					// the formula, so no stale expression is kept.
					if (!acrepcnudf.getBoolean(index, "subTotalNeed")) {
						acrepcnudf.setValue(index, "formula", "");
					}
				} else if ("formulaType".equals(columnName)) {
					if (!acrepcnudf.getValueStr(index, "formulaType").equals("sumAbove")) {
						acrepcnudf.setValue(index, "formula", "");
					}
				}
			}
		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = ( CawDialog ) vae.getSource();
		String dialogName = dialog.getDialogName();
		if ("changeCoaSet".equals(dialogName)) {
			// Answering yes clears the footer tables. Any other close status restores the value
			// saved in valueChange and redraws that field.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				clearFooter();
			} else {
				getMainData().setValue(1, "coaSetId", ConvertLib.toLong(getVariable("oldCoaSetId")));
				WebUtil.update(new String[] { getMTName() + "_coaSetId" });
			}
		} else if ("changeGroupField".equals(dialogName)) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				clearFooter();
				// The group field info is refreshed only after clearing, because the cleared
				// footer no longer holds ids of the old group field.
				refreshGroupFieldInfo();
			} else {
				getMainData().setValue(1, "groupField", ConvertLib.toString(getVariable("oldGroupField")));
				WebUtil.update(new String[] { getMTName() + "_groupField" });
			}
		} else if ("changeColumnType".equals(dialogName)) {
			// Confirming forces every group row to left alignment, which matches the "single"
			// column type where the alignment cell is not editable.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				SqlTable acrepcnt = getMainFooter();
				for (int i : acrepcnt) {
					acrepcnt.setValue(i, "alignment", "left");
				}
				WebUtil.update(new String[] { "fpMainFooter" });
				WebUtil.update(new String[] { getMTName() + "_rightTitle" });
			} else {
				getMainData().setValue(1, "columnType", ConvertLib.toString(getVariable("oldColumnType")));
				WebUtil.update(new String[] { getMTName() + "_columnType" });
			}
		}
	}
	
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		// A "para_N" command inserts "[code]" for paraList entry N at the current selection of the
		// formula editor on the client.
		if(command.startsWith("para_")) {

			int paraIndex = ConvertLib.toInteger(
					command.substring("para_".length()));
			UICompItem paraItem = paraList.get(paraIndex);
			String insertValue = "[" + paraItem.getFieldMess() + "]";
			// escape for the single-quoted script literal
			String scriptValue = insertValue.replace("\\", "\\\\").replace("'", "\\'");
			FacesAssistant.getCurrentInstance().execute("$(\"[id$='formula']\").cmReplaceSelection('" + scriptValue + "', '')");
		}else if(command.startsWith("btn_para_")) {
			int paraIndex = ConvertLib.toInteger(
					command.substring("btn_para_".length()));
			// A "btn_para_N" command inserts one of four operators, with N from 0 to 3 for +, -, *
			// and /. Any other N is ignored.
			if( 0 <= paraIndex && paraIndex < 4 ) {
				String[] operators = new String[] { " + ", " - ", " * ", " / "};
				FacesAssistant.getCurrentInstance().execute("$(\"[id$='formula']\").cmReplaceSelection('"
						+ operators[paraIndex] + "', '')");
			}
		}else if(vae.getComponent().getId().equals("btn_validate")) {

			// The validate button only checks the formula. OK also stores it in the row and closes
			// the editor.
			validateFormula(false);
		}else if(vae.getComponent().getId().equals("btn_ok")) {
			validateFormula(true);
		}else if(vae.getComponent().getId().equals("btn_quit")) {
			updateShowVar();
		}else if("langChanged".equals( command ) ) { 
			updatePositionList();
		}else if( vae.getComponent() instanceof EditTable) {
			EditTable eTable = ( EditTable ) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			if(vae.getComponent().getId().equals("acrepcnt")) {
				if (isIn(eTable.getActionCommand(), new String[] { "formulaBtn" })) {
					editAcRepCnAcc(rowIndex);
				}
			}else if(vae.getComponent().getId().equals("acrepcnudf")) {
				if (isIn(eTable.getActionCommand(), new String[] { "btn_formula" })) {
					// Pressing the formula button on the row already being edited closes the
					// editor. On any other row it opens the editor for that row.
					if(editIndex == rowIndex) {
						updateShowVar();
					}else {
						editIndex = rowIndex;
						initFormula();
					}
				}
			}
		}
		
	}


	/**
	 * AcRepUtil recomputes the position choices of the udf table from the current groups, and the
	 * udf table is then redrawn.
	 */
	private void updatePositionList() {
		SqlTable acrepcnt = getMainFooter();
		AcRepUtil.updateCnUdfPositionList(acrepcnt);
		WebUtil.update(new String[]{"acrepcnudf"});
	}

	/**
	 * Rebuilt from scratch each time, so list positions, and the "para_N" commands that refer to
	 * them, match the current group rows only.
	 */
	private void updateParaList() {
		paraList = new ArrayList<>();
		SqlTable acrepcnt = getMainFooter();
		for( int i = 1; i <= acrepcnt.size(); i++ ) {
			if( acrepcnt.getLong(i, "groupFieldId" ) != 0 ) {
				UICompItem item = new UICompItem();
				item.setFieldName( "para_" + paraList.size());
				item.setFieldMess(acrepcnt.getValueStr(i, "groupFieldCode"));
				item.setFieldValue("groupField" + acrepcnt.getValueStr(i, "groupFieldId"));
				paraList.add(item);
			}
		}
	}

	/**
	 * Converts the stored formula into its editable form by replacing each "[groupField<id>]"
	 * token with "[<code>]". For example, "[groupField15] + [groupField16]" is shown as "[CASH] +
	 * [BANK]" when those rows carry codes CASH and BANK.
	 */
	private void initFormula() {
		updateParaList();
		String tempFormula = ConvertLib.toString(getEntity().getData("acrepcnudf").getValue(editIndex, "formula"));
		for(UICompItem item : paraList) {
			String itemName = MacUtil.getRegex("[" + item.getFieldValue() + "]");
			tempFormula = tempFormula.replaceAll(itemName, MacUtil.getRegex("[" + item.getFieldMess() + "]"));
		}
		setVariable("formula", tempFormula);
		setVariable("showformula", true);
		MacWebUtil.reloadEditTable("acrepcnudf");
		WebUtil.update(new String[]{"acrepcnudf", "fpFormula"});
	}

	/**
	 * Works the reverse way from initFormula. Every "[code]" is replaced with 1 for a test
	 * evaluation and with "[groupField<id>]" for storage. An empty formula counts as valid and is
	 * not stored.
	 */
	private boolean validateFormula(boolean updateFormula) {
		String formula = ConvertLib.toString(getVariable("formula"));
		if(StringLib.isEmpty(formula)) {
			return true;
		}

		ScriptEngineManager mgr = new ScriptEngineManager();
		ScriptEngine engine = mgr.getEngineByName("JavaScript");
		String tempFormula = new String(formula);
		String newFormula = new String(formula);
		for(UICompItem item : paraList) {
			String itemName = MacUtil.getRegex("[" + item.getFieldMess() + "]");
			tempFormula = tempFormula.replaceAll(itemName,"1");
			newFormula = newFormula.replaceAll(itemName, MacUtil.getRegex("[" + item.getFieldValue() + "]"));
		}	
		try {
			// Only whether evaluation throws matters here. The evaluated value is discarded.
			Boolean.parseBoolean(evalArithmetic(engine, tempFormula).toString());
			MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_core.validFormula"));
		} catch (ScriptException e) {
			MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.validJsFormula"), false, true);	
			return false;
		}
		if(updateFormula) {
			getEntity().getData("acrepcnudf").setValue(editIndex, "formula", newFormula);
			updateShowVar();
		}
		return true;
	}

	/**
	 * Returns true, after posting an error, when a formula row has no formula or cannot be
	 * evaluated once expanded. The work is done on a copy holding only rows with a non-empty code,
	 * so the entity data is never changed.
	 */
	private boolean checkLoopFormula() {
		ScriptEngineManager mgr = new ScriptEngineManager();
		ScriptEngine engine = mgr.getEngineByName("JavaScript");
		SqlTable table = getEntity().getData("acrepcnudf");
		SqlTable acrepcnudf = table.genEmptyTable();

		ITableAppend footerAppend = new TableAppendAuto(acrepcnudf,	table) {
			@Override
			public boolean condition() {
				return !table.getValueStr(incRow, "code").isEmpty();
			}
		};
		footerAppend.action();

		for( int k = 1; k<= acrepcnudf.size(); k++ ) {
			if (acrepcnudf.getBoolean(k, "subTotalNeed") && !acrepcnudf.getValueStr(k, "formulaType").equals("sumAbove")) {
				String formula = acrepcnudf.getValueStr(k, "formula");
				if(formula.isEmpty()) {
					String errorMess = CawGlobal.getMess("ce01_core.emptyInput") + " " + CawGlobal.getMess("ce01_core.formula") +"<br/>"
							+ CawGlobal.getMess("core.code") + " " + WebUtil.encodeHtmlText(acrepcnudf.getValueStr(k, "code"));
					MessageUtil.postHtmlMessage(WebMessage.MessageType.ERROR, errorMess, false, true);
					return true;
				}
				// The pattern for a group token begins with an escaped bracket followed by
				// "groupField". Only those tokens become 1, and references to other udf rows stay
				// for the expansion below.
				for(UICompItem item : paraList) {
					String itemName = MacUtil.getRegex("[" + item.getFieldValue() + "]");
					if( itemName.startsWith("\\[groupField") )
						formula = formula.replaceAll(itemName,"1");
				}	
				acrepcnudf.setValue(k, "formula", formula);
			}
		}

		// Every "[code]" in a formula row is replaced with that row's formula text, ten times
		// over, so nested references ten levels deep are fully expanded. A cycle such as A using B
		// and B using A still holds a bracketed token afterwards. The whitelist in evalArithmetic
		// rejects it, and the save is refused.
		for( int loop = 0; loop < 10; loop++) {
			for( int k = 1; k<= acrepcnudf.size(); k++ ) {
				for (int m = 1; m<= acrepcnudf.size(); m++ ) {
					if( k != m && acrepcnudf.getBoolean(m, "subTotalNeed") && !acrepcnudf.getValueStr(m, "formulaType").equals("sumAbove")) {

						String formula = acrepcnudf.getValueStr(m, "formula");
						String formulaK = acrepcnudf.getValueStr(k, "formula");
						formula = formula.replaceAll(MacUtil.getRegex("[" + acrepcnudf.getValueStr(k, "code") + "]" ), formulaK);
						acrepcnudf.setValue(m, "formula", formula);
					}
				}
			}
		}
		for( int k = 1; k<= acrepcnudf.size(); k++ ) {
			if (acrepcnudf.getBoolean(k, "subTotalNeed") && !acrepcnudf.getValueStr(k, "formulaType").equals("sumAbove")) {
				try {
					String formula = acrepcnudf.getValueStr(k, "formula");
					Boolean.parseBoolean(evalArithmetic(engine, formula).toString());
				} catch (ScriptException e) {
					String errorMess = WebUtil.encodeHtmlText(e.getMessage()) + "<br/>"
							+ CawGlobal.getMess("core.code") + " " + WebUtil.encodeHtmlText(acrepcnudf.getValueStr(k, "code"));
					MessageUtil.postHtmlMessage(WebMessage.MessageType.ERROR, errorMess, false, true);
					return true;
				}
			}
		}


		return false;
	}

	private static Object evalArithmetic(ScriptEngine engine, String formula) throws ScriptException {
		// Only digits, arithmetic, comparison and logical operator characters, parentheses, dots
		// and whitespace are passed to the engine. Anything else, including a leftover "[", throws
		// before evaluation. A null formula also throws.
		if (formula == null || !formula.matches("[0-9+\\-*/%().\\s<>=!&|?:]*")) {
			throw new ScriptException(CawGlobal.getMess("ce01_ac.validJsFormula"));
		}
		return engine.eval(formula);
	}

	/**
	 * Closes the formula editor. It clears editIndex and the formula variable and redraws the udf
	 * table and the formula panel.
	 */
	private void updateShowVar() {
		editIndex = 0;
		setVariable("formula", "");
		setVariable("showformula", false);
		MacWebUtil.reloadEditTable("acrepcnudf");
		WebUtil.update(new String[]{"acrepcnudf", "fpFormula"});
	}

	@Override
	public void clearFooter() {
		super.clearFooter();
		updatePositionList();
		updateShowVar();
		// Besides clearing the shared footer, the udf table model is emptied and switched to
		// append mode.
		getTableModel("acrepcnudf").clear();
		getTableModel("acrepcnudf").setAppendData(true);
	}
	
	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);
		if ("acrepcnudf".equals(tableName)) {
			
			// A new udf row is placed above the first group row by default.
			String position = AcRepUtil
					.getCnAbovePositionType(ConvertLib.toString(getEntity().getData("acrepcnt")
							.getValueStr(1, "groupFieldId")));
			SqlTable acrepcnudf = getEntity().getData("acrepcnudf");
			acrepcnudf.setValue(rowIndex, "position", position);
		}
	}
	

	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		return super.footerCellVisible(tableName, columnName);
	}
	
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if("acrepcnudf".equals(tableName)) {
			SqlTable acrepcnudf = getEntity().getData("acrepcnudf");
			if( columnName.equals("btn_formula")) {
				// The formula button is editable only for subtotal rows that do not use sumAbove.
				// The formula type itself is editable once subtotals are on.
				return acrepcnudf.getBoolean(rowIndex, "subTotalNeed")
						&& !acrepcnudf.getValueStr(rowIndex, "formulaType").equals("sumAbove");
			}else if(columnName.equals("formulaType")) {
				return acrepcnudf.getBoolean(rowIndex, "subTotalNeed");
			}
		} else if ("acrepcnt".equals(tableName)) {
			SqlTable acrepcnt = getEntity().getData("acrepcnt");
			if (columnName.equals("formulaBtn")) {
				// Accounts can be edited only once a group is chosen. Alignment is editable only
				// when the column type is "double".
				return acrepcnt.getLong(rowIndex, "groupFieldId") > 0;
			} else if (columnName.equals("alignment")) {
				return getMainData().getValueStr(1, "columnType").equals("double");
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}
	
	@Override
	public boolean beforeFooterDelete(String tableName, int rowIndex) {
		if ("acrepcnt".equals(tableName)) {
			// The deleted row's group id is kept in a view variable, because afterFooterDelete is
			// not told which row was removed.
			setVariable("delGroupFieldId", getMainFooter().getValueStr(rowIndex, "groupFieldId"));
		}
		return super.beforeFooterDelete(tableName, rowIndex);
	}

	@Override
	public void afterFooterDelete(String tableName) {
		super.afterFooterDelete(tableName);
		if ("acrepcnt".equals(tableName)) {
			updatePositionList();
			updateParaList();
			updateShowVar();
			String delAccNature = ConvertLib.toString(getVariable("delGroupFieldId"));
			SqlTable acrepcnudf = getEntity().getData("acrepcnudf");
			for( int i=1; i <= acrepcnudf.size(); i++) {
				// Udf rows placed above or below the deleted group move to the same side of what
				// is now the first group row.
				if(acrepcnudf.getValueStr(i, "position").equals(AcRepUtil.getCnAbovePositionType(delAccNature))) {
					acrepcnudf.setValue(i, "position",
							AcRepUtil.getCnAbovePositionType(getMainFooter().getValueStr(1, "groupFieldId")));
				}else if(acrepcnudf.getValueStr(i, "position").equals(AcRepUtil.getCnBelowPositionType(delAccNature))) {
					acrepcnudf.setValue(i, "position",
							AcRepUtil.getCnBelowPositionType(getMainFooter().getValueStr(1, "groupFieldId")));
				}
			}
		}else if ("acrepcnudf".equals(tableName)) {
			updateParaList();
			updateShowVar();
		}
	}

	@Override
	public String getFooterCellStyle(String tableName, int rowIndex, String columnName) {
		if(tableName.equals("acrepcnudf")) {
			if( columnName.equals("tableAction")){
				// The udf row whose formula is open, and any group row that has accounts, are
				// drawn with the "edit" style.
				if(editIndex == rowIndex) {
					return MacWebUtil.getTableStyle("edit");
				}
			}			
		}else if(tableName.equals("acrepcnt")) {
			if( columnName.equals("formulaBtn")){
				if(getMainFooter().getBoolean(rowIndex, "hasSubAccData") ) {
					return MacWebUtil.getTableStyle("edit");
				}
			}			
		}
		return super.getFooterCellStyle(tableName, rowIndex, columnName);
	}

	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		if(tableName.equals("acrepcnt")) {
			if( columnName.equals("groupFieldId")){
				return groupFieldLookupType;
			}			
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	public List<UICompItem> getParaList() {
		return paraList;
	}

	public void setParaList(List<UICompItem> paraList) {
		this.paraList = paraList;
	}

	/**
	 * Opens the account dialog for one group row. Both the row's group and the header's chart set
	 * must be set first. The dialog gets a copy holding only this row's accounts.
	 */
	protected void editAcRepCnAcc(int rowIndex) {
		
		SqlTable acrepcnt = getMainFooter();
		long groupFieldId = acrepcnt.getLong(rowIndex, "groupFieldId");
		if (groupFieldId == 0) {
			WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput") + CawGlobal.getMess(this.getGroupFieldMess()));
			return;
		}
		long coaSetId = getMainData().getLong(1, "coaSetId");
		if (coaSetId == 0) {
			WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput") + CawGlobal.getMess("ce01_core.coaSet"));
			return;
		}
		String footerKey = acrepcnt.getValueStr(rowIndex, "footerKey");
		SqlTable acrepcnacct = getEntity().getData("acrepcnacct");
		SqlTable temp = acrepcnacct.genEmptyTable();
		ITableAppend append = new TableAppendAuto(temp, acrepcnacct) {
			@Override
			public boolean condition() {
				return acrepcnacct.getValueStr(incRow, "footerKey").equals(footerKey);
			}
		};
		append.action();
		CawDialog dialog = new CawDialog("/view/erp/ac/dialog/editAcRepCnAcc.faces", "editAcRepCnAcc");
		dialog.addParam("acrepcnacct", temp);
		dialog.addParam("coaSetId", coaSetId);
		dialog.addParam("groupField", getMainData().getValueStr(1, "groupField"));
		dialog.addParam("groupFieldId", groupFieldId);
		dialog.addParam("footerKey", footerKey);

		dialog.setCallback(new DialogCallback() {

			private static final long serialVersionUID = 1L;

			@Override
			public void processAction(CawDialog dialog) {

				// On OK, this row's existing accounts are removed and replaced by the returned
				// ones, minus rows with accId of 0 or less. Any other close status leaves the
				// accounts untouched.
				if (DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {
					ITableDelete delete = new TableDeleteAdapter(acrepcnacct) {
						public boolean condition() {
							return src.getValueStr(srcRow, "footerKey").equals(footerKey);
						}
					};
					delete.action();
					@SuppressWarnings("unchecked")
					Map<String,Object> retMap = ( Map<String,Object>) dialog.getReturn().getResult();
					SqlTable accInfo = ( SqlTable ) retMap.get( "acrepcnacct");
					if( accInfo != null && accInfo.size() > 0) {
						delete = new TableDeleteAdapter(accInfo) {
							public boolean condition() {
								return src.getLong(srcRow, "accId") <= 0;
							}
						};
						delete.action();
						SqlTableLib.append(acrepcnacct, accInfo);
					}
					// The enclosing frame, when present, is marked modified so the change is seen
					// as unsaved.
					FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
				}
			}
		});


		WebUtil.showDialog(dialog);
	}

	/**
	 * Returns null for a null or empty lookup result. Otherwise it finds all accounts of the chart
	 * set whose group field is one of the picked ids.
	 */
	private SqlTable loadAccount(SqlTable groupFieldIdTable) {
		if(groupFieldIdTable != null && groupFieldIdTable.size() > 0) {
			long coaSetId = getMainData().getLong(1, "coaSetId");
			String groupField = getMainData().getValueStr(1, "groupField");
			String groupFieldIds = MacUtil.getIdByComma(groupFieldIdTable, "id");
			List<FormatCond> appendConds = ListLib.newList();
			appendConds.add(ErpQueryUtil.simpleCond(groupField, "in", groupFieldIds));
			appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId + ""));
			List<String> extraFieldList = ListLib.newList();
			extraFieldList.add(groupField);
			extraFieldList.add("i18nField");
			return ErpQueryUtil.searchWsData("nGroupAcc", extraFieldList, appendConds );
		}
		return null;
	}

	/**
	 * Ignores the given row and rows without a group, and returns the highest remaining priority
	 * plus 1. With no other assigned rows it returns 1.
	 */
	private int getMaxPriority(int rowIndex) {

		SqlTable acrepcnt = getMainFooter();
		int priority = 0;
		for (int i : acrepcnt) {
			int p = acrepcnt.getInteger(i, "priority");
			if (i != rowIndex && acrepcnt.getLong(i, "groupFieldId") > 0 && p > priority) {
				priority = p;
			}
		}
		return priority + 1;
	}

	/**
	 * A group row has sub-account data when some account row shares its footerKey. Such rows get
	 * the filter label on their button and hasSubAccData set to true. All other rows are reset to
	 * an empty label and false.
	 */
	private void refreshHasSubAccData() {

		SqlTable acrepcnt = getMainFooter();
		SqlTable acrepcnacct = getEntity().getData("acrepcnacct");
		List<String> footerKeys = ListLib.newList();
		for (int i : acrepcnacct) {
			String footerKey = acrepcnacct.getValueStr(i, "footerKey");
			if( !footerKeys.contains(footerKey)) {
				footerKeys.add(footerKey);
			}
		}
		for (int i : acrepcnt) {
			String footerKey = acrepcnt.getValueStr(i, "footerKey");
			if ( footerKeys.contains(footerKey)) {
				acrepcnt.setValue(i, "formulaBtn", CawGlobal.getMess("ce01_core.filter"));
				acrepcnt.setValue(i, "hasSubAccData", true);
				continue;
			} else {
				acrepcnt.setValue(i, "formulaBtn", "");
				acrepcnt.setValue(i, "hasSubAccData", false);
			}
		}
	}
}
