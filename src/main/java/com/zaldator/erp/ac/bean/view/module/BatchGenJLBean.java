/*
 * A view-scoped screen bean that loads either source transactions or already generated vouchers
 * for one beId into the editable showTable. The user can change rows one at a time, or set values
 * in bulk through the updateFields list, whose active entries are copied into every row. Selected
 * rows are then sent to the voucher EJB to generate or revert vouchers. Load, generate and revert
 * run on a background thread that puts its message into the long-request cache. The client then
 * sends the matching "after..." command to show the result. actionCommand records which kind of
 * rows the table holds and drives column visibility, cell editability and button state.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.FrameController;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.util.BatchGenJlBeanUtil;
import com.zaldator.erp.ac.share.interfaces.local.VoucherLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOptionField;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOptionLib;
import com.zaldator.erp.ac.share.server.batchgenjlfield.BatchGenJlUpdateField;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as acBatchGenJL with view scope, so every field below lives across postbacks of the
 * same view. waitThread is transient because a running thread cannot be serialized with that
 * state.
 */
@ManagedBean(name = "acBatchGenJL")
@ViewScoped
public class BatchGenJLBean extends MacViewBean {

	private static final long serialVersionUID = -9178003128485572167L;

	/**
	 * Starts at 0 and is resolved in initialized from the default, the request parameter, or the
	 * first beList option. Every query, rule check and EJB call in this bean is scoped by it.
	 */
	private long beId = 0;
	/**
	 * Filled by updateFrozenDate and stays at the empty time when no frozen-date row exists. A
	 * row's select cell is editable only when its tranDate is strictly after this date.
	 */
	private Date frozenDate = DateLib.getEmptyTime();
	/**
	 * Read from the beId global setting in updateStockDate. It is reset to the empty time when the
	 * setting holds an empty date.
	 */
	private Date stkClosed = DateLib.getEmptyTime();
	/**
	 * One month before the day after stkClosed; for example stkClosed 31 Mar gives 1 Apr, then 1
	 * Mar. Voucher rows dated on or after it are marked curPeriodStock.
	 */
	private Date stkStartDate = DateLib.getEmptyTime();

	/**
	 * Rows on screen. Its columns are fixed by initShowTable, plus option fields that
	 * loadTransaction may add. The worker thread clears and refills it.
	 */
	private SqlTable showTable;
	/**
	 * Rows that link transactions to vouchers, taken from the second result table of loadVoucher.
	 * viewTranList and revertVoucher filter it by jlId.
	 */
	private SqlTable subTable;
	/**
	 * Either "loadTransaction" or "loadVoucher", set by the last load. genVoucher and
	 * revertVoucher end in loadTransaction when they succeed, which sets it back to transaction
	 * mode.
	 */
	private String actionCommand = "loadTransaction";

	/**
	 * Column names AI1..AIn, built in initShowTable; valueChange uses it to detect edits to those
	 * columns.
	 */
	private String[] aiList;

	/**
	 * The worker of the last load, generate or revert request, kept so that a new request can
	 * interrupt it and wait for it to end.
	 */
	private transient Thread waitThread = null;

	/**
	 * Conditions the user entered for the current tranType. They are converted with
	 * StLookupLib.filter2Cond on each load and replaced by an empty group when tranType changes.
	 */
	private FilterGroupDto filterData = new FilterGroupDto();
	/**
	 * Definitions of the filter fields offered for the current tranType, rebuilt by
	 * resetFilterFields.
	 */
	private FilterFieldData filterFields = new FilterFieldData();

	/**
	 * Field choices for the update-field rows, refilled in place by initUpdateFieldList.
	 */
	private List<ComboOption> availableFieldList = new ArrayList<>();
	/**
	 * Each entry holds a field name, a default value and an update-needed flag. Active entries
	 * with a non-empty default are written into showTable rows, fill empty cells in genVoucher and
	 * add columns in getFieldList.
	 */
	private List<BatchGenJlUpdateField> updateFields = new ArrayList<>();

	/**
	 * The order matters. initShowTable must run before refreshBtnStatus reads the table size. beId
	 * must be settled before the period, frozen-date, tran-type and update-field setup, because
	 * all of them read it.
	 */
	@Override
	protected void initialized() {
		super.initialized();

		initShowTable();

		// The beId choices; the first option becomes the fallback beId below.
		ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
		setVariable("beList", beList);
		setVariable("staffId", MacUtil.getDefStaffId());
		setVariable("toDate", DateLib.getCurDate());
		setVariable("updateOption", "upEmpty");
		setVariable("hasOtherBatchGenJlBean", false);

		beId = getDefBeId();

		// A beId request parameter overrides the default beId.
		if (FacesUtil.getRequestParamMap().get("beId") != null) {
			beId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("beId"));
		}

		// A beId that matches no option is replaced by the first option. When the list is empty,
		// beId keeps its value.
		if (beList != null) {
			boolean match = false;
			for (BtnSelectOption comb : beList) {
				if (ConvertLib.toLong(comb.getValue()) == beId) {
					match = true;
					break;
				}
			}

			if (!match && beList != null && beList.size() > 0) {
				beId = ConvertLib.toLong(beList.get(0).getValue());
			}
		}
		// Passes the resolved beId to the frame controller when the view runs inside one.
		if(controller instanceof FrameController) {
			((FrameController)controller).setBeId(beId);
		}

		// initPeriodDate reads the toDate variable set above and may lower it to the last
		// accounting-period date.
		initPeriodDate();
		updateFrozenDate();
		// setTranOptionList must come before setTranTypeList, because setTranTypeOption reads the
		// tranOption variable it sets to "ac".
		setTranOptionList();
		setTranTypeList();
		refreshAICodeVisibleStatus();
		refreshBtnStatus();

		// The available field list is filled before the default update-field rows are created.
		initUpdateFieldList();
		defaultUpdateField();

	}

	/**
	 * Sets one aiCode_<n>_visible variable for each entry of the visibility map. aiCodeAreaVisible
	 * is true when at least one code is shown, so an empty map hides the whole area.
	 */
	private void refreshAICodeVisibleStatus() {
		boolean isAnyAICodeVisible = false;
		Map<Integer, Boolean> visibleMap = MacBeanUtil.getIfAICodeVisible(getBeId());
		for (Map.Entry<Integer, Boolean> entry : visibleMap.entrySet()) {
			Integer aiCode = entry.getKey();
			Boolean show = entry.getValue();
			if(show) {
				isAnyAICodeVisible = true;
			}
			setVariable("aiCode_" + aiCode +"_visible", show);
		}
		setVariable("aiCodeAreaVisible", isAnyAICodeVisible);
	}

	/**
	 * The ...Src columns receive a copy of the loaded values through addDupCol in the load
	 * methods, so the unsuffixed columns can be edited while the loaded values stay beside them.
	 */
	private void initShowTable() {
		showTable = new SqlTable();
		showTable.addField(new SqlTableField("select", Boolean.class));
		showTable.addField(new SqlTableField("updateIrev", Boolean.class));
		showTable.addField(new SqlTableField("module", String.class));
		showTable.addField(new SqlTableField("moduleMess", String.class));
		showTable.addField(new SqlTableField("doctypeIdSrc", Long.class));
		showTable.addField(new SqlTableField("staffIdSrc", Long.class));
		showTable.addField(new SqlTableField("cnDeptIdSrc", Long.class));
		showTable.addField(new SqlTableField("virDeptIdSrc", Long.class));
		showTable.addField(new SqlTableField("batchNoSrc", String.class));
		showTable.addField(new SqlTableField("attachmentCountSrc", Integer.class));
		showTable.addField(new SqlTableField("doctypeId", Long.class));
		showTable.addField(new SqlTableField("staffId", Long.class));
		showTable.addField(new SqlTableField("cnDeptId", Long.class));
		showTable.addField(new SqlTableField("virDeptId", Long.class));
		showTable.addField(new SqlTableField("batchNo", String.class));
		showTable.addField(new SqlTableField("attachmentCount", Integer.class));
		showTable.addField(new SqlTableField("accdfId", Long.class));
		showTable.addField(new SqlTableField("tranJlId", Long.class));
		showTable.addField(new SqlTableField("tranId", Long.class));
		showTable.addField(new SqlTableField("tranDate", Date.class));
		showTable.addField(new SqlTableField("sDate", Date.class));
		showTable.addField(new SqlTableField("iniDate", Date.class));
		showTable.addField(new SqlTableField("createDate", Date.class));
		showTable.addField(new SqlTableField("jlDoctypeId", Long.class));
		showTable.addField(new SqlTableField("jlCode", String.class));
		showTable.addField(new SqlTableField("indVoucher", Boolean.class));
		showTable.addField(new SqlTableField("useSameCode", Boolean.class));
		showTable.addField(new SqlTableField("curPeriodStock", Boolean.class));

		// Adds one column per batch-update field, with the Java type derived from its DdColumn.
		List<DdColumn> updateFields = FinanceUtil.getBatchGenJlUpdateFields(true);
		for (DdColumn ddc : updateFields) {
			showTable.addField(new SqlTableField(ddc.getName(), BatchGenJlBeanUtil.getJavaType(ddc)));
		}

		// aiList is 0-based and the names are 1-based; for example numAICode 3 gives aiList {AI1,
		// AI2, AI3} and columns AI1Src..AI3Src.
		aiList = new String[ErpStaticVar.AICode.numAICode];
		for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
			showTable.addField(new SqlTableField("AI" + i + "Src", Long.class));
			aiList[i-1] = "AI" + i;
		}

		showTable.addField(new SqlTableField("jlId", Long.class));
		showTable.addField(new SqlTableField("jlNo", String.class));
		showTable.addField(new SqlTableField("expired", Boolean.class));
		showTable.addField(new SqlTableField("expiredDate", Date.class));
		showTable.addField(new SqlTableField("postStatus", String.class));
		showTable.addField(new SqlTableField("postStatusMess", String.class));

		// subTable carries jlId as the key that links transaction rows to their voucher.
		subTable = new SqlTable();
		subTable.addField(new SqlTableField("tranJlId", Long.class));
		subTable.addField(new SqlTableField("tranId", Long.class));
		subTable.addField(new SqlTableField("tranDate", Date.class));
		subTable.addField(new SqlTableField("jlId", Long.class));
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();

		if(component instanceof EditTable) {
			EditTable eTable = (EditTable)component;
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			if("showTable".equals(tableName) && "jlCode".equals(columnName)) {
				// The rule is looked up by the row's accdfId; with no rule (null) the check below
				// is skipped.
				SqlTable mainRule = FinanceUtil.getVoucherRuleMainTable(getShowTable().getLong(rowIndex, "accdfId"));
				// for non-individual vouchers batched by module,
				// the voucher code must differ from the transaction code
				if(!getShowTable().getBoolean(rowIndex, "indVoucher")
						&& mainRule != null
						&& mainRule.getValueStr(1, "batchOption").equals("module")) {

					// The code comes from the module lookup of the row's tranId; when no lookup
					// entry is found, any code passes this check.
					String newJlCode = ConvertLib.toString(value);
					StLookupDto dto = StLookupLib.getDto(getShowTable().getValueStr(rowIndex, "module"), getShowTable().getLong(rowIndex, "tranId"));
					if(dto != null && newJlCode.equals(dto.getCode())) {
						MacWebUtil.addValidateMessage(ve.getComponent(),
								new String[] { "ce01_ac.jlNoNotSameAsTranNo" });
						// Returning false here stops the call before super.validateValue runs.
						return false;
					}
				}
			}
		}
		// Cells and components not handled above are left to the parent validation.
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		// The parent handler runs first. The branches below react by component id.
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		// The tranType choices depend on tranOption, and rows already loaded no longer match, so
		// the table is cleared.
		if (component.getId().equals("tranOption")) {
			setTranTypeList();
			getTableModel("showTable").clear();
			WebUtil.update("showTable", "tranType");

		} else if (component.getId().equals("tranType")) {
			// A new tranType discards the entered filters, rebuilds the filter fields and clears
			// the table.
			updateFilterFields();
			getTableModel("showTable").clear();
			WebUtil.update("condPanel", "showTable");

		} else if (component.getId().equals("toDate")) {
			// A new toDate only updates the period ids; loaded rows stay.
			setPeriodDate((Date) vce.getNewValue());

		} else if (component.getId().equals("showTable")) {
			EditTable eTable = (EditTable) vce.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

			// Rows sharing one non-zero jlId belong to the same voucher and are toggled together.
			// For example, ticking one of three rows with jlId 42 ticks the other two. With jlId
			// 0, only the clicked row changes.
			if (eTable.getCellColumnName().equals("select")) {
				long jlId = getShowTable().getLong(rowIndex, "jlId");
				if (jlId != 0) {
					for (int rec = 1; rec <= getShowTable().size(); rec++) {
						if (rec != rowIndex && getShowTable().getLong(rec, "jlId") == jlId) {
							getShowTable().setValue(rec, "select", ConvertLib.toBoolean(vce.getNewValue()));
							eTable.fireTableRowUpdate(eTable.getModel().getRowId(rec));
						}
					}
				}

			} else if (isIn(eTable.getCellColumnName(), aiList)) {
				// An edit in any AI column marks the row so the change is carried into generation.
				getShowTable().setValue(rowIndex, "updateIrev", true);

			} else if("indVoucher".equals(eTable.getCellColumnName())) {
				// Turning indVoucher off also clears useSameCode and jlCode, which only apply to
				// individual vouchers.
				if(!getShowTable().getBoolean(rowIndex, "indVoucher")) {
					getShowTable().setValue(rowIndex, "useSameCode", false);
					getShowTable().setValue(rowIndex, "jlCode", "");
				}
			} else if ("useSameCode".equals(eTable.getCellColumnName())) {
				// Toggling useSameCode discards any code already typed.
				getShowTable().setValue(rowIndex, "jlCode", "");
			}

		} else if (component.getId().equals("beList")) {
			// Stores the new choice as the default beId. It then repeats the beId-dependent setup
			// in the same order as initialized and clears the loaded rows.
			MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));
			setTranTypeList();
			initPeriodDate();
			updateFrozenDate();
			refreshAICodeVisibleStatus();
			initUpdateFieldList();
			defaultUpdateField();

			getTableModel("showTable").clear();
			WebUtil.update("showTable", "tranType", "periodPanel", "displayPanel");
			if(controller instanceof FrameController) {
				((FrameController)controller).setBeId(ConvertLib.toLong(beId));
			}
			// Pushes beId to the client-side window.beId and to the view data, so client scripts
			// and later requests use the new value.
			FacesAssistant.getCurrentInstance().execute("window.beId = "+beId+";");
			WebUtil.getViewData().setBeId(beId);
			WebUtil.update(new String[]{ "genJLForm" });

		} else if (component.getId().equals("fieldName")) {
			// The event comes from one row of the updateFields repeat; that row's field is renamed
			// and reset, and the showTable columns are rebuilt to match.
			BatchGenJlUpdateField myField = (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vce.getComponent());
			if (myField != null) {
				String fieldName = ConvertLib.toString(vce.getNewValue());
				myField.setFieldName(fieldName);
				BatchGenJlBeanUtil.resetUpdateField(myField);
				EditTable eTable = (EditTable)WebUtil.findComponent("showTable");
				BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "createDate");
				WebUtil.update("showTable");
			}
			WebUtil.update("fieldAttr", vce.getComponent());

		} else if (component.getId().equals("updateNeeded")) {
			BatchGenJlUpdateField myField = (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vce.getComponent());
			// Rebuilds the columns after the flag changes. When the flag is now on and the default
			// is non-empty, the default is copied into every row and each row is marked
			// updateIrev.
			if (myField != null && myField.getDdColumn() != null) {
				EditTable eTable = (EditTable)WebUtil.findComponent("showTable");
				BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "createDate");
				WebUtil.update("showTable");
				Object value = myField.getDfValue();
				if(myField.isUpdateNeed() && !FinanceUtil.isUpdateFieldEmptyValue(myField.getDdColumn().getJavaType(), value)) {
					if(getShowTable().size() > 0) {
						String fieldName = myField.getFieldName();
						// The update field doctypeId targets jlDoctypeId. That column starts as a
						// copy of the row's doctypeId, which keeps the transaction's own value.
						if(fieldName.equals("doctypeId")) {
							fieldName = "jlDoctypeId";
						}
						boolean updateTable = false;
						for (int rec = 1; rec <= getShowTable().size(); rec++) {
							getShowTable().setValue(rec, fieldName, value);
							getShowTable().setValue(rec, "updateIrev", true);
							updateTable = true;
						}
						if (updateTable) {
							MacWebUtil.reloadEditTable("showTable");
						}
					}
				}
			}

		} else if (MacUtil.isIn(component.getId(), new String[] { "lookupField", "comboField", "textField", "decimalField"})) {
			// Same bulk copy as updateNeeded, but it uses the value just typed in the field's
			// editor instead of the stored default.
			BatchGenJlUpdateField myField = (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vce.getComponent());
			if (myField != null && myField.getDdColumn() != null) {
				Object value = vce.getNewValue();
				if(myField.isUpdateNeed() && !FinanceUtil.isUpdateFieldEmptyValue(myField.getDdColumn().getJavaType(), value)) {
					if(getShowTable().size() > 0) {
						String fieldName = myField.getFieldName();
						if(fieldName.equals("doctypeId")) {
							fieldName = "jlDoctypeId";
						}
						boolean updateTable = false;
						for (int rec = 1; rec <= getShowTable().size(); rec++) {
							getShowTable().setValue(rec, fieldName, vce.getNewValue());
							getShowTable().setValue(rec, "updateIrev", true);
							updateTable = true;
						}
						if (updateTable) {
							MacWebUtil.reloadEditTable("showTable");
						}
					}
				}
			}
		}
	}
	
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		// For the approvedDoctype search, the lookup is limited to beId and to doctypes that have
		// a doctypet row with module 'jl' and required = 1.
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		List<FormatCond> appendConds = param.getAppendConds();
		if(param.getStSearch().equals("approvedDoctype")) {

			param.setBeId(beId);
			appendConds.add(ErpQueryUtil.simpleCond(" exists (select 1 from doctypet where doctypet.hId = #doctype#.id and doctypet.module = 'jl' and doctypet.required = 1)"));
		}
	}

	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		// tranId lookups use the row's own module, so each row links into its source module.
		if(tableName.equals("showTable")) {
			if(columnName.equals("tranId")) {
				return getShowTable().getValueStr(rowIndex, "module");
			} else if(columnName.equals("accdfId")) {
				String tranOption = ConvertLib.toString(getVariable("tranOption"));
				String tranType = ConvertLib.toString(getVariable("tranType"));
				// Stock data or the os type use the accDFS lookup; everything else uses accDF.
				if("stock".equals(tranOption) || "os".equals(tranType)) {
					return "accDFS";
				} else {
					return "accDF";
				}
			}
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {

		if (tableName.equals("showTable")) {
			// The voucher rule is fetched for the row's accdfId before the column is known; only
			// indVoucher uses it below.
			SqlTable mainRule = FinanceUtil.getVoucherRuleMainTable(getShowTable().getLong(rowIndex, "accdfId"));
			if (columnName.equals("viewTranList")) {
				// The view-transactions cell is editable only on rows without a tranId.
				return getShowTable().getLong(rowIndex, "tranId") == 0;
			} else if(isIn(columnName, new String[] { "staffId", "doctypeId", "cnDeptId", "batchNo" })) {
				// Header fields such as staff and doctype can be edited only while transactions
				// are loaded.
				return actionCommand.equals("loadTransaction");
			} else if (columnName.equals("select")) {
				// A row can be selected only when tranDate is strictly after frozenDate. In
				// transaction mode any such row qualifies; in voucher mode it also needs
				// postStatus U or curPeriodStock. For example, a posted voucher dated before
				// stkStartDate cannot be selected.
				return isIn(actionCommand, new String[] {"loadTransaction", "loadVoucher"})
						&& frozenDate.before((Date) getShowTable().getValue(rowIndex, "tranDate"))
						&& (isIn(actionCommand, new String[] {"loadTransaction"}) ||
							getShowTable().getValueStr(rowIndex, "postStatus").equals("U") ||
							getShowTable().getBoolean(rowIndex, "curPeriodStock"));
			} else if(columnName.equals("jlCode")) {

				// Expired rows lock jlCode, indVoucher and useSameCode; loadTransaction has
				// already forced those rows to individual vouchers that use the same code.
				if(getShowTable().getBoolean(rowIndex, "expired")) {
					return false;
				}
				return !getShowTable().getBoolean(rowIndex, "useSameCode");
			} else if(columnName.equals("indVoucher")) {
				if(getShowTable().getBoolean(rowIndex, "expired")) {
					return false;
				}
				// indVoucher can be changed when no rule exists or the rule batches by module.
				return mainRule == null || mainRule.getValueStr(1, "batchOption").equals("module");
			} else if("useSameCode".equals(columnName)) {
				if(getShowTable().getBoolean(rowIndex, "expired")) {
					return false;
				}
				// useSameCode is editable only on rows set to individual vouchers.
				return getShowTable().getBoolean(rowIndex, "indVoucher");
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		// Columns are split by mode: transaction-only columns show the editable voucher settings,
		// and voucher-only columns show the generated voucher.
		if (tableName.equals("showTable")) {
			if (isIn(columnName, new String[] {"viewAIList", "createDate", "jlDoctypeId", "jlCode", "indVoucher", "useSameCode"})) {
				return actionCommand.equals("loadTransaction");
			} else if (isIn(columnName, new String[] {"viewTranList", "viewVoucher", "viewTranList", "jlNo"})) {
				return actionCommand.equals("loadVoucher");
			} else if(isIn(columnName, new String[] { "sDate" })) {
				return actionCommand.equals("loadTransaction");
			} else if(isIn(columnName, new String[] { "tranDate" })) {
				return actionCommand.equals("loadVoucher");
			} else if(isIn(columnName, new String[] { "iniDate" })) {
				// iniDate appears only for transactions loaded with the ini option.
				return actionCommand.equals("loadTransaction") && ConvertLib.toString(getVariable("tranOption")).equals("ini");
			}
		}
		return super.footerCellVisible(tableName, columnName);
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();

		// beList labels are rebuilt only when dept descriptions are translated. Filter-field
		// labels and update-field choices are always rebuilt in the new language.
		if ("langChanged".equals(command)) {
			if (MessLib.isUseI18n("dept", "desc")) {
				setVariable("beList", MacBeanUtil.createBeSelectList());
			}
			resetFilterFields();
			initUpdateFieldList();

		} else if (isIn(command, new String[] {"loadTransaction", "loadVoucher", "genVoucher", "revertVoucher"})) {

			// A new load/generate/revert request interrupts the previous worker thread if it is
			// still running and waits for it to end, so only one request writes into showTable
			// at a time.
			if(waitThread != null && waitThread.isAlive()) {
				waitThread.interrupt();
				try {
					waitThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			// The worker stores its result under this key. The key goes back to the client as a
			// callback parameter, so the follow-up "after..." command can send it back as
			// longReqKey.
			String longReqKey = LongRequestLib.addLrCache();

			// The worker runs off the request thread. After a generate or revert that returns an
			// empty message, it reloads transactions, which also switches actionCommand back to
			// transaction mode.
			waitThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String message = "";
					if("loadTransaction".equals(command)) {
						message = loadTransaction();

					} else if("loadVoucher".equals(command)) {
						message = loadVoucher();

					} else if("genVoucher".equals(command)) {
						message = genVoucher();
						if(StringLib.isEmpty(message)) {
							loadTransaction();
						}

					} else if("revertVoucher".equals(command)) {
						message = revertVoucher();
						if(StringLib.isEmpty(message)) {
							loadTransaction();
						}

					}
					// The message is stored even when empty; an empty message is read as success
					// by the after-commands.
					LongRequestLib.putResult(longReqKey, message);
				}
			});
			waitThread.start();
			FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
		} else if(isIn(command, new String[] {"afterLoadTransaction", "afterLoadVoucher", "afterGenVoucher", "afterRevertVoucher"})) {
			// Reads the worker's message by the key the client sent back.
			String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
			LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
			// When no cache entry exists for the key, no message is posted, but the buttons are
			// still refreshed.
			if(longReqCache != null) {
				String message = ConvertLib.toString(longReqCache.getResult());
				if(StringLib.isEmpty(message)) {
					WebUtil.update("showTable");
					MessageUtil.postMessage(CawGlobal.getMess("ce01_core.completed"));
				} else {
					// After a failed generate, the table is still redrawn, because genVoucher may
					// already have removed the rows whose tranIds the EJB returned.
					if("afterGenVoucher".equals(command)) {
						WebUtil.update("showTable");
					}
					MessageUtil.postMessage(message);
				}
			}
			// Runs last because the worker may have changed actionCommand and the row count.
			refreshBtnStatus();

		} else if (vae.getComponent() instanceof EditTable) {
			EditTable eTable = (EditTable) vae.getComponent();
			if (eTable.getId().equals("showTable")) {
				int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
				// Opens the viewJl frame for the row's voucher id.
				if ("viewVoucher".equals(command)) {
					Map<String, Object> paras = new HashMap<String, Object>();
					paras.put("id", getShowTable().getLong(rowIndex, "jlId"));
					WebUtil.openFrame("viewJl", paras);

				} else if ("viewAIList".equals(command)) {
					// The dialog receives beId and the row's current AI values. The callback is
					// cast to DialogCallback & Serializable so the lambda can be stored with the
					// view state.
					CawDialog dialog = new CawDialog("/view/erp/core/dialog/AIDialog.faces", "AI");
					dialog.addParam("beId", beId);
					for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
						dialog.addParam("AI" + i, getShowTable().getValue(rowIndex, "AI" + i));
					}
					dialog.setCallback((DialogCallback & Serializable) d ->  {
						// On OK, only values that differ from the row are written back, and only
						// then is the row marked updateIrev.
						if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
							Map<String, Object> params = (Map<String, Object>) d.getReturn().getResult();
							for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
								if (params.containsKey("AI" + i)
										&& ConvertLib.toLong(params.get("AI" + i)) != getShowTable().getLong(rowIndex, "AI" + i)) {
									getShowTable().setValue(rowIndex, "AI" + i,  params.get("AI" + i));
									getShowTable().setValue(rowIndex, "updateIrev",  true);
								}
							}
						}
					});
					WebUtil.showDialog(dialog);

				} else if ("viewTranList".equals(command)) {
					// Copies the subTable rows with this row's jlId into a temporary table and
					// shows them in a browse dialog. The dialog has three columns: tranId as a
					// lookup into the row's module, jlId as a viewJl lookup, and tranDate.
					long jlId = getShowTable().getLong(rowIndex, "jlId");
					SqlTable tempSub =  subTable.genEmptyTable();
					ITableAppend append = new TableAppendAuto(tempSub, subTable) {
						@Override
						public boolean condition() {
							return subTable.getLong(incRow, "jlId") == jlId;
						}
					};
					append.action();
					String moduleName = getShowTable().getValueStr(rowIndex, "module");
					List<BrowseItem> browseItems = new ArrayList<BrowseItem>();
					BrowseItem item = new BrowseItem("tranId", "cawLookup", "ce01_core.tranCode", moduleName);
					browseItems.add(item);
					item = new BrowseItem("jlId", "cawLookup", "ce01_ac.jlno", "viewJl");
					browseItems.add(item);
					item = new BrowseItem("tranDate", "cawDate", "ce01_core.tranDate", "Date");
					browseItems.add(item);

					BrowserData bData = new BrowserData();
					bData.setBrowseData(tempSub);
					bData.setBrowseItems(browseItems);
					MacWebUtil.showBrowseDialog(moduleName, bData);
				}
			}
		} else if("addField".equals(vae.getActionCommand())) {
			// Inserts a blank update field right after the clicked row (index + 1), then rebuilds
			// the showTable columns to match.
			int index = FacesUtil.getInteratorIndex(vae.getComponent());
			BatchGenJlBeanUtil.addUpdateField(updateFields, "", index +1);
			WebUtil.update("updateFields");
			EditTable eTable = (EditTable)WebUtil.findComponent("showTable");
			BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "createDate");
			WebUtil.update("showTable");
		} else if("deleteField".equals(vae.getActionCommand())) {
			// Removes the clicked field. A blank row is added back when the list becomes empty, so
			// the list always keeps at least one entry.
			BatchGenJlUpdateField myField = (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vae.getComponent());
			if(myField!=null) {
				updateFields.remove(myField);
			}
			if(updateFields.size() <= 0) {
				BatchGenJlBeanUtil.addUpdateField(updateFields, "");
			}
			WebUtil.update("updateFields");
			EditTable eTable = (EditTable)WebUtil.findComponent("showTable");
			BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "createDate");
			WebUtil.update("showTable");
		}
	}

	/**
	 * Discards the entered filter conditions as well as the field definitions.
	 */
	public void updateFilterFields() {
		setFilterData(new FilterGroupDto());
		resetFilterFields();
	}

	/**
	 * Builds filter definitions from the condition fields of tranType's search format; folder
	 * entries become groups. When tranType has no search info, or the format has no condition
	 * fields, the definitions stay empty.
	 */
	public void resetFilterFields() {
		setFilterFields(new FilterFieldData());
		String moduleName = ConvertLib.toString(getVariable("tranType"));
		if(CawGlobal.getSearchInfo(moduleName) == null) {
			return;
		}

		SearchFormatSrc formatData = StLookupLib.getFormatSrc(moduleName);
		if (formatData != null) {
			List<SearchField> fields = formatData.getCondFields();
			if (fields != null && !fields.isEmpty()) {
				FilterFieldData fieldInfo = new FilterFieldData();
				for(SearchField field : fields) {
					if(field.isFolder()) {
						fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
					} else {
						fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
					}
				}
				setFilterFields(fieldInfo);
			}
		}
	}

	private String loadTransaction() {
		// The mode is set and the table cleared before any early return, so a failed load leaves
		// an empty table in transaction mode.
		actionCommand = "loadTransaction";

		showTable.clear();

		List<String> moduleList = getModuleList();
		// An empty module list means no tran type had a voucher rule saved.
		if(moduleList.size() == 0) {
			return CawGlobal.getMess("ce01_ac.voucherRuleNotSet");
		}

		VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
		// Without the EJB, an empty message is returned, which the after-command reads as success.
		if(voucherEJB == null) {
			return "";
		}
		String tranOption = ConvertLib.toString(getVariable("tranOption"));
		String toDate = DateLib.dateToString((Date) getVariable("toDate"));
		List<FormatCond> conds = StLookupLib.filter2Cond(filterData);

		SqlTable myTable = voucherEJB.getBatchGenJLLoadTran(beId, tranOption, toDate, moduleList, conds);
		if(myTable != null && myTable.size() > 0) {

			// Voucher option fields that showTable lacks are copied from the result's field
			// definitions before the append, so the append can carry their values.
			List<String> optionList = getOptionList();
			for(String optionName : optionList) {
				if(!showTable.isFieldExist(optionName)) {
					showTable.addField(myTable.getField(optionName));
				}
			}

			// Keeps the loaded values in the Src columns and seeds jlDoctypeId with the
			// transaction's doctypeId.
			myTable.addDupCol("doctypeId", "doctypeIdSrc");
			myTable.addDupCol("doctypeId", "jlDoctypeId");
			myTable.addDupCol("staffId", "staffIdSrc");
			myTable.addDupCol("cnDeptId", "cnDeptIdSrc");
			myTable.addDupCol("virDeptId", "virDeptIdSrc");
			myTable.addDupCol("batchNo", "batchNoSrc");
			myTable.addDupCol("attachmentCount", "attachmentCountSrc");
			for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
				myTable.addDupCol("AI" + i, "AI" + i + "Src");
			}

			// The two maps cache rule-derived flags per accdfId, so each rule is read once. For
			// example, rows with accdfId 5, 5 and 7 trigger two rule lookups.
			Map<Long, Boolean> indMap = new HashMap<Long, Boolean>();
			Map<Long, Boolean> sameMap = new HashMap<Long, Boolean>();
			SqlTableLib.append(showTable, myTable);
			for (int rec = 1; rec <= showTable.size(); rec++) {
				long accdfId = showTable.getLong(rec, "accdfId");
				if (indMap.containsKey(accdfId)) {
					showTable.setValue(rec, "indVoucher", indMap.get(accdfId));
					showTable.setValue(rec, "useSameCode", sameMap.get(accdfId));

				} else {
					boolean indVoucher = false;
					boolean useSameCode = false;

					SqlTable mainRule = FinanceUtil.getVoucherRuleMainTable(accdfId);
					if (mainRule != null && mainRule.size() > 0) {
						// A rule with batchOption "transaction" gives one voucher per transaction;
						// useSameCode then follows indVoucherFormat. Without a rule both stay
						// false.
						indVoucher = mainRule.getValueStr(1, "batchOption").equals("transaction");
						if (indVoucher) {
							useSameCode = mainRule.getBoolean(1, "indVoucherFormat");
						}
					}

					showTable.setValue(rec, "indVoucher", indVoucher);
					showTable.setValue(rec, "useSameCode", useSameCode);
					indMap.put(accdfId, indVoucher);
					sameMap.put(accdfId, useSameCode);
				}

				// Expired rows are forced after caching, so the cache keeps the rule values for
				// later rows with the same accdfId.
				if(showTable.getBoolean(rec, "expired")) {
					showTable.setValue(rec, "indVoucher", true);
					showTable.setValue(rec, "useSameCode", true);
				}

				String module = showTable.getString(rec, "module");
				// moduleMess holds the module's message when the module is known, otherwise the
				// raw module code.
				if (CawGlobal.getModule(module) != null) {
					showTable.setValue(rec, "moduleMess", CawGlobal.getModule(module).getMess());
				} else {
					showTable.setValue(rec, "moduleMess", module);
				}

				// Active update fields with a non-empty default overwrite the loaded value on
				// every row and mark it updateIrev.
				for(BatchGenJlUpdateField field : updateFields) {
					if(field.getDdColumn() != null && field.isUpdateNeed() && !FinanceUtil.isUpdateFieldEmptyValue(field.getDdColumn().getJavaType(), field.getDfValue())) {
						String fieldName = field.getFieldName();
						if(fieldName.equals("doctypeId")) {
							fieldName = "jlDoctypeId";
						}
						showTable.setValue(rec, fieldName, field.getDfValue());
						showTable.setValue(rec, "updateIrev", true);
					}
				}
			}
		}

		return "";
	}

	private String loadVoucher() {
		// The mode is set and both tables are cleared before any early return.
		actionCommand = "loadVoucher";

		showTable.clear();
		subTable.clear();

		List<String> moduleList = getModuleList();
		if(moduleList.size() == 0) {
			return CawGlobal.getMess("ce01_ac.voucherRuleNotSet");
		}

		VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
		if(voucherEJB == null) {
			return "";
		}
		String tranOption = ConvertLib.toString(getVariable("tranOption"));
		String toDate = DateLib.dateToString((Date) getVariable("toDate"));
		List<FormatCond> conds = StLookupLib.filter2Cond(filterData);

		List<SqlTable> results = voucherEJB.getBatchGenJLLoadVoucher(beId, tranOption, toDate, moduleList, conds);
		if(results != null && results.size() > 0) {

			// The first result holds voucher rows for showTable; the second holds the
			// transaction-to-voucher link rows for subTable.
			SqlTable myTable  = results.get(0);
			SqlTable myTable2  = results.get(1);

			myTable.addDupCol("doctypeId", "doctypeIdSrc");
			myTable.addDupCol("doctypeId", "jlDoctypeId");
			myTable.addDupCol("staffId", "staffIdSrc");
			myTable.addDupCol("cnDeptId", "cnDeptIdSrc");
			myTable.addDupCol("virDeptId", "virDeptIdSrc");
			myTable.addDupCol("batchNo", "batchNoSrc");
			myTable.addDupCol("attachmentCount", "attachmentCountSrc");
			for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
				myTable.addDupCol("AI" + i, "AI" + i + "Src");
			}

			SqlTableLib.append(showTable, myTable);
			SqlTableLib.append(subTable, myTable2);
			// Refreshes stkStartDate before it is compared with each row's tranDate below.
			updateStockDate();

			for (int rec = 1; rec <= showTable.size(); rec++) {
				String module = showTable.getString(rec, "module");
				if (CawGlobal.getModule(module) != null) {
					showTable.setValue(rec, "moduleMess", CawGlobal.getModule(module).getMess());
				} else {
					showTable.setValue(rec, "moduleMess", module);
				}
				// postStatusMess stores a message code: P gives ce01_ac.posted, anything else
				// gives ce01_ac.unposted.
				showTable.setValue(rec, "postStatusMess", showTable.getValueStr(rec, "postStatus").equals("P") ? "ce01_ac.posted" : "ce01_ac.unposted");
				// stock rows dated within the open stock period count as current-period stock
				if (tranOption.equals("stock") || "os".equals(module)) {
					// Uses !before, so a tranDate equal to stkStartDate counts; for example
					// stkStartDate 1 Mar and tranDate 1 Mar gives true.
					Date tranDate = (Date) showTable.getValue(rec, "tranDate");
					if (!tranDate.before(stkStartDate)) {
						showTable.setValue(rec, "curPeriodStock", true);
					}
				}
			}
		}

		return "";
	}

	private String genVoucher() {
		// Copies the selected rows into a temporary table, so the fill-ins below do not change
		// showTable.
		SqlTable tempTable = showTable.genEmptyTable();
		ITableAppend append = new TableAppendAuto(tempTable, showTable) {
			@Override
			public boolean condition() {
				return showTable.getBoolean(incRow, "select");
			}
		};
		append.action();

		if(tempTable.size() == 0) {
			return CawGlobal.getMess("ce01_ac.noTranSelected");
		}

		List<String> updateFieldsFromUI = ListLib.newList();
		for(int rec = 1; rec <= tempTable.size(); rec ++) {

			// One selected row with staffId 0 aborts the whole request.
			if(tempTable.getLong(rec, "staffId") == 0) {
				return CawGlobal.getMess("ce01_ac.emptyStaff");
			}

			// For each active update field, empty cells take the field's default; unlike
			// loadTransaction, non-empty values are kept. Each column name is recorded once in
			// updateFieldsFromUI.
			for(BatchGenJlUpdateField updateField : updateFields) {
				String filedName = updateField.getFieldName();

				if(filedName.equals("doctypeId")) {
					filedName = "jlDoctypeId";
				}

				if(updateField.getDdColumn() != null && updateField.isUpdateNeed()) {
					Object value = tempTable.getValue(rec, filedName);
					if(FinanceUtil.isUpdateFieldEmptyValue(updateField.getDdColumn().getJavaType(), value)) {
						tempTable.setValue(rec, filedName, updateField.getDfValue());
					}
					if(!updateFieldsFromUI.contains(filedName)) {
						updateFieldsFromUI.add(filedName);
					}
				}
			}
		}

		// Rows are sorted by createDate and then reduced to distinct combinations of the
		// getFieldList columns, so rows equal in all those columns become one entry.
		MacSqlTableLib.changeOrder(tempTable, "createDate");
		SqlTable genList = MacSqlTableLib.selectDistinctTable(tempTable, getFieldList());
		genList.addField(new SqlTableField("tranCode", String.class));
		genList.addField(new SqlTableField("reGenJlCode", Boolean.class));
		genList.addField(new SqlTableField("updateOption", String.class));
		genList.addField(new SqlTableField("updateFieldsFromUI", String.class));

		for(int rec = 1; rec <= genList.size(); rec ++) {
			// tranCode is the module lookup code, or the tranId itself when no lookup entry is
			// found.
			StLookupDto dto = StLookupLib.getDto(genList.getString(rec, "module"), genList.getLong(rec, "tranId"));
			if(dto != null) {
				genList.setValue(rec, "tranCode", dto.getCode());
			} else {
				genList.setValue(rec, "tranCode", genList.getLong(rec, "tranId"));
			}

			// reGenJlCode is set only for individual-voucher rows with an empty jlCode: true
			// unless the row uses the same code.
			if(genList.getBoolean(rec, "indVoucher")) {
				if(StringLib.isEmpty(genList.getValueStr(rec, "jlCode"))) {
					genList.setValue(rec, "reGenJlCode", !genList.getBoolean(rec, "useSameCode"));
				}
			}
			// The update option and the JSON list of UI-updated columns are written onto every
			// row.
			genList.setValue(rec, "updateOption", ConvertLib.toString(getVariable("updateOption")));
			genList.setValue(rec, "updateFieldsFromUI", MacJSONUtil.objectToJson(updateFieldsFromUI));
		}
		
		VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
		if(voucherEJB != null) {
			// autoGenSource true is passed as 1, otherwise 2; the three booleans are fixed.
			JSONObject obj = voucherEJB.batchGenVoucher(
					beId, true, true, false,
					ConvertLib.toBoolean(getVariable("autoGenSource")) ? 1 : 2,
					ConvertLib.toString(getVariable("tranOption")), 
							genList);
			if(obj != null) {

				String message = "";
				String tranIds = "";

				if(obj.containsKey("message")) {
					message = obj.getString("message");
				}

				// When a message comes back together with tranIds, the showTable rows whose tranId
				// is in the semicolon list are deleted. For example, "12;15" removes those two
				// transactions. Deletion runs from the last row down, so removing a row does not
				// shift rows not yet visited.
				if(!StringLib.isEmpty(message) && obj.containsKey("tranIds")) {
					tranIds = obj.getString("tranIds");
					List<String> idList = Arrays.asList(tranIds.split(";"));
					for(int rec = showTable.size(); rec >= 1; rec--) {
						String tranId = showTable.getValueStr(rec, "tranId");
						if(idList.contains(tranId)) {
							showTable.deleteRow(rec);
						}
					}
				}
				// An empty message makes the worker reload transactions.
				return message;
			}
		}

		// Reached when the EJB is missing or returns null.
		return CawGlobal.getMess("saveFail");
	}

	private String revertVoucher() {
		SqlTable tempTable = showTable.genEmptyTable();
		ITableAppend append = new TableAppendAuto(tempTable, showTable) {
			@Override
			public boolean condition() {
				return showTable.getBoolean(incRow, "select");
			}
		};
		append.action();

		// Any selected row that is posted and not current-period stock aborts the revert. With no
		// rows selected, this loop does nothing and the empty check below answers instead.
		for (int i : tempTable) {
			if (!tempTable.getBoolean(i, "curPeriodStock") && tempTable.getValueStr(i, "postStatus").equals("P")) {
				return CawGlobal.getMess("ce01_ac.revertPosted");
			}
		}

		if(tempTable.size() == 0) {
			return CawGlobal.getMess("ce01_ac.noTranSelected");
		}

		Map<Long, String> moduleMap = new HashMap<Long, String>();
		Map<Long, String> tranCodeMap = new HashMap<Long, String>();

		// Distinct by tranId, jlId, module and expired, so repeated rows of one transaction are
		// sent once.
		SqlTable genList = MacSqlTableLib.selectDistinctTable(tempTable, new String[] {"tranId", "jlId", "module", "expired"});
		genList.addField(new SqlTableField("tranCode", String.class));
		for(int rec = 1; rec <= genList.size(); rec ++) {
			StLookupDto dto = StLookupLib.getDto(genList.getString(rec, "module"), genList.getLong(rec, "tranId"));
			if(dto != null) {
				genList.setValue(rec, "tranCode", dto.getCode());
			} else {
				genList.setValue(rec, "tranCode", genList.getLong(rec, "tranId"));
			}
			// Both maps are keyed by jlId; when several transactions share one voucher, the last
			// row processed supplies module and tranCode.
			moduleMap.put(genList.getLong(rec, "jlId"), genList.getString(rec, "module"));
			tranCodeMap.put(genList.getLong(rec, "jlId"), genList.getString(rec, "tranCode"));
		}

		// Collects the link rows of the selected vouchers and fills in module and tranCode from
		// the maps through manualAppend.
		SqlTable tempSub =  subTable.genEmptyTable();
		tempSub.addField(new SqlTableField("module", String.class));
		tempSub.addField(new SqlTableField("tranCode", String.class));

		append = new TableAppendAuto(tempSub, subTable) {
			@Override
			public boolean condition() {
				return moduleMap.containsKey(subTable.getLong(incRow, "jlId"));
			}
			@Override
			public void manualAppend() {
				long jlId = subTable.getLong(incRow, "jlId");
				tempSub.setValue(srcRow, "module", moduleMap.get(jlId));
				tempSub.setValue(srcRow, "tranCode", tranCodeMap.get(jlId));
			}
		};
		append.action();

		VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
		if(voucherEJB != null) {
			// The EJB's message is returned as is; deleteFail is returned only when the EJB is
			// unavailable.
			return voucherEJB.revertGenJLVoucher(beId, ConvertLib.toString(getVariable("tranOption")), genList, tempSub);
		}
		return CawGlobal.getMess("deleteFail");
	}

	/**
	 * "all" expands to every tranTypeList value except "all" itself; any other tranType gives a
	 * one-element list. A list holding only "all" yields an empty result.
	 */
	private List<String> getModuleList() {
		List<String> moduleList = new ArrayList<String>();
		String searchModule = ConvertLib.toString(getVariable("tranType"));
		if(searchModule.equals("all")) {
			ArrayList<MessComboOption> itemList =  (ArrayList<MessComboOption>) getVariable("tranTypeList");
			for(MessComboOption item : itemList) {

				if(item.getValue().equals("all")) {
					continue;
				}

				moduleList.add(ConvertLib.toString(item.getValue()));
			}
		} else {
			moduleList.add(searchModule);
		}
		return moduleList;
	}

	/**
	 * Always starts with module and tranDate, followed by each voucher option value.
	 */
	private List<String> getOptionList() {
		List<String> optionList = new ArrayList<String>();
		optionList.add("module");
		optionList.add("tranDate");
		for(VoucherOptionField field : VoucherOptionLib.getFieldList()) {
			optionList.add(field.getOptionValue());
		}
		return optionList;
	}

	/**
	 * Builds the distinct-key columns for genVoucher. It starts from a fixed base, adds option
	 * fields not yet present, then adds active update fields not yet present, with doctypeId
	 * mapped to jlDoctypeId.
	 */
	private String[] getFieldList() {
		String[] fieldList = ListLib.concat(new String [][] {
			{"module", "accdfId", "tranId", "tranJlId", "tranDate", "updateIrev", "virDeptId", 
					"jlCode", "indVoucher", "useSameCode", "attachmentCount"}	});
		List<String> optionList = new ArrayList<String>();
		for(VoucherOptionField option : VoucherOptionLib.getFieldList()) {
			if(!ListLib.contains(fieldList, option.getOptionValue())) {
				optionList.add(option.getOptionValue());
			}
		}

		fieldList = ListLib.concat(fieldList, optionList.toArray(new String[optionList.size()]));

		List<String> updateList = new ArrayList<String>();
		for(BatchGenJlUpdateField option : updateFields) {
			String fieldName = option.getFieldName();
			if(fieldName.equals("doctypeId")) {
				fieldName = "jlDoctypeId";
			}
			if(option.isUpdateNeed() && !ListLib.contains(fieldList, fieldName)) {
				updateList.add(fieldName);
			}
		}

		fieldList = ListLib.concat(fieldList, updateList.toArray(new String[updateList.size()]));

		return fieldList;
	}


	private void setTranOptionList() {
		// Resets tranOption to "ac"; the ac and ini options are always offered, and stock only
		// when the ce01_trdgac flag is on.
		setVariable("tranOption", "ac");
		ArrayList<MessComboOption> optionList = new ArrayList<MessComboOption>();
		MessComboOption option = new MessComboOption();
		option.setMessCode("ce01_ac.isFinanceData");
		option.setValue("ac");
		option.setType("option");
		optionList.add(option);

		option = new MessComboOption();
		option.setMessCode("ce01_ac.isInitialData");
		option.setValue("ini");
		option.setType("option");
		optionList.add(option);

		if (MacUtil.getFlag("ce01_trdgac")) {
			option = new MessComboOption();
			option.setMessCode("ce01_ac.isStockData");
			option.setValue("stock");
			option.setType("option");
			optionList.add(option);
		}

		setVariable("tranOptionList", optionList);
	}

	/**
	 * Keeps menu modules that have a voucher rule saved for beId with either flag value, except
	 * pexp, faFixedAsset and faDisposal. Entries with no module are dropped. setTranTypeOption
	 * then narrows this list by tranOption.
	 */
	@SuppressWarnings("unchecked")
	private void setTranTypeList() {
		ArrayList<MessComboOption> moduleList = (ArrayList<MessComboOption>) MacBeanUtil.createModuleList(
				new MenuFilter() {
					private static final long serialVersionUID = 1L;
					public boolean isMenuIncluded(String code) {
						MenuItemConfig menu = CawGlobal.getNavMenu(code);
						if(menu != null && !StringLib.isEmpty(menu.getModule())) {
							if(MacUtil.isIn(menu.getModule(), new String[] {"pexp","faFixedAsset","faDisposal"})) {
								return false;
							}
							boolean status = FinanceUtil.isVoucherRuleSaved(getBeId(), menu.getModule(), false);
							if(!status) {
								status = FinanceUtil.isVoucherRuleSaved(getBeId(), menu.getModule(), true);
							}
							return status;
						} else {
							return false;
						}
					}
		});
		setVariable("moduleList", moduleList);
		setTranTypeOption();
	}


	private void setTranTypeOption() {

		// "all" is always kept. os and the Ini types appear only under ini, checked with flag true
		// for os and false for the rest. Other modules appear under ac with flag false or under
		// stock with flag true.
		ArrayList<MessComboOption> moduleList = (ArrayList<MessComboOption>) getVariable("moduleList");
		String tranOption = ConvertLib.toString(getVariable("tranOption"));
		ArrayList<MessComboOption> tranTypeList = new ArrayList<MessComboOption>();
		for(MessComboOption option : moduleList) {
			String value = ConvertLib.toString(option.getValue());
			if(value.equals("all")) {
				tranTypeList.add(option);
			} else if(MacUtil.isIn(value
					, new String[] {"os", "arIni", "drIni", "apIni", "dpIni"})) {
				if (tranOption.equals("ini") && FinanceUtil.isVoucherRuleSaved(getBeId(), value, value.equals("os"))) {
						tranTypeList.add(option);
				}
			} else if(tranOption.equals("ac")) {
				if(FinanceUtil.isVoucherRuleSaved(getBeId(), value, false)) {
					tranTypeList.add(option);
				}

			} else if(tranOption.equals("stock") 
					&& FinanceUtil.isVoucherRuleSaved(getBeId(), value, true)) {
				tranTypeList.add(option);
			}
		}
		setVariable("tranTypeList", tranTypeList);
		// The first remaining entry becomes tranType, or an empty value when none remain; filters
		// are rebuilt either way.
		if (tranTypeList.size() > 0) {
			setVariable("tranType", ConvertLib.toString(tranTypeList.get(0).getValue()));
		} else {
			setVariable("tranType", "");
		}
		updateFilterFields();
		WebUtil.update("headerPanel");
	}

	private void updateFrozenDate() {
		// Takes the first matching frozendate row for beId, and refreshes the stock dates as well.
		frozenDate = DateLib.getEmptyTime();
		SqlTable myTable = ErpQueryUtil.searchDataByCond("frozendate",
				"beId = " + beId + " and frozenTypeId in (select id from frozentype f where f.code = '03')");
		if (myTable != null && myTable.size() > 0) {
			frozenDate = (Date) myTable.getValue(1, "frozenDate");
		}
		updateStockDate();
	}

	private void updateStockDate() {
		stkStartDate = DateLib.getEmptyTime();
		stkClosed = DateLib.getEmptyTime();
		SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
		if(beFile != null && beFile.size() > 0) {
			this.stkClosed = (Date)beFile.getValue(1, "stkClosed");
		}
		if (DateLib.isEmptyDate(stkClosed)) {
			stkClosed = DateLib.getEmptyTime();
		} else {
			// Day after stkClosed, minus one month; for example 31 Mar 2024 becomes 1 Apr, then 1
			// Mar.
			stkStartDate = DateLib.dateAdd(DateLib.dateAdd(stkClosed, 1, "d"), -1, "m");
		}
	}

	private void initPeriodDate() {
		// Shows or hides the monthly and weekly period selectors according to the cached period
		// settings for beId.
		if(CawCache.isCacheExist("erp_accPrdSetting") && CawCache.getObject("erp_accPrdSetting", getBeId()) != null) {
			SqlTable accPrdSetting = (SqlTable)CawCache.getObject("erp_accPrdSetting", getBeId());
			if (accPrdSetting != null && accPrdSetting.size() > 0) {
				WebUtil.setRendered(accPrdSetting.getBoolean(1, "monthlyEnable"), "monthlyPeriodId");
				WebUtil.setRendered(accPrdSetting.getBoolean(1, "weeklyEnable"), "weeklyPeriodId");
				WebUtil.update("monthlyPeriodId", "weeklyPeriodId");
			}
		}

		// Lowers toDate to the last accounting-period date when today is later, then derives the
		// period ids for it.
		Date lastDate = MacUtil.getAccprdLastDate(getBeId());
		// The default date is capped at the last date of the accounting periods, when there are any.
		if(lastDate != null && DateLib.getCurDate().after(lastDate)) {
			setVariable("toDate", lastDate);
		}
		setPeriodDate((Date)getVariable("toDate"));
		WebUtil.update("toDate");
	}

	private boolean setPeriodDate(Date myDate) {
		// Both period ids fall back to 0 when no accounting period covers the date; the method
		// always returns true.
		setVariable("monthlyPeriodId", 0L);
		setVariable("weeklyPeriodId", 0L);

		SqlTable myTable = MacUtil.getAccprdTable(getBeId(), myDate);
		if (myTable != null && myTable.size() > 0) {
			setVariable("monthlyPeriodId", myTable.getLong(1, "monthlyPeriodId"));
			setVariable("weeklyPeriodId", myTable.getLong(1, "weeklyPeriodId"));
		}
		WebUtil.update("monthlyPeriodId", "weeklyPeriodId");
		return true;
	}

	/**
	 * Decides whether defaultUpdateField adds a batchNo entry.
	 */
	public boolean getShowBatchNo() {
		return FinanceUtil.isEnabledBatchNo(getBeId());
	}

	public long getBeId() {
		return beId;
	}

	public void setBeId(long beId) {
		this.beId = beId;
	}

	public SqlTable getShowTable() {
		return showTable;
	}

	public void setShowTable(SqlTable showTable) {
		this.showTable = showTable;
	}

	public FilterGroupDto getFilterData() {
		return filterData;
	}

	public void setFilterData(FilterGroupDto filterData) {
		this.filterData = filterData;
	}

	public FilterFieldData getFilterFields() {
		return filterFields;
	}

	public void setFilterFields(FilterFieldData filterFields) {
		this.filterFields = filterFields;
	}

	public void refreshBtnStatus() {
		// genVoucher is enabled only when rows are loaded in transaction mode; revertVoucher only
		// when rows are loaded in voucher mode.
		boolean emptyFooter = getShowTable().size() <= 0;
		boolean laodTran = actionCommand.equals("loadTransaction");

		WebUtil.setDisabled(emptyFooter || !laodTran, "genVoucher");
		WebUtil.setDisabled((emptyFooter || (laodTran)), "revertVoucher");

		WebUtil.update("btnPanel");
	}

	public String getMess(String type) {
		// For condPanel, puts the label of the selected tranType into the %module% placeholder;
		// any other type yields an empty string.
		if (type.equals("condPanel")) {
			String moduleName = ConvertLib.toString(getVariable("tranType"));
			String moduleMess = "";
			if(getVariable("tranTypeList") != null) {
				ArrayList<MessComboOption> itemList =  (ArrayList<MessComboOption>)getVariable("tranTypeList");
				for(MessComboOption item : itemList) {
					if(item.getValue().equals(moduleName)) {
						moduleMess = CawGlobal.getMess(item.getLabel());
						break;
					}
				}
			}
			return CawGlobal.getMess("ce01_ac.loadModuleCond").replace("%module%", moduleMess);
		}
		return "";

	}

	public List<BatchGenJlUpdateField> getUpdateFields() {
		return updateFields;
	}

	public void setUpdateFields(List<BatchGenJlUpdateField> updateFields) {
		this.updateFields = updateFields;
	}

	public List<ComboOption> getAvailableFieldList() {
		return availableFieldList;
	}

	public void setAvailableFieldList(List<ComboOption> availableFieldList) {
		this.availableFieldList = availableFieldList;
	}

	public void initUpdateFieldList() {
		// Refills the existing list instead of replacing it, so components bound to it keep the
		// same instance.
		availableFieldList.clear();
		availableFieldList.addAll(BatchGenJlBeanUtil.getUpdateFieldList(getBeId(), true));
	}

	/**
	 * Starts with staffId, cnDeptId and doctypeId, adds batchNo when batch numbers are enabled,
	 * then rebuilds the showTable columns anchored at createDate.
	 */
	public void defaultUpdateField() {
		updateFields.clear();
		BatchGenJlBeanUtil.addUpdateField(updateFields, "staffId");
		BatchGenJlBeanUtil.addUpdateField(updateFields, "cnDeptId");
		BatchGenJlBeanUtil.addUpdateField(updateFields, "doctypeId");
		if(getShowBatchNo()) {
			BatchGenJlBeanUtil.addUpdateField(updateFields, "batchNo");
		}
		EditTable eTable = (EditTable)WebUtil.findComponent("showTable");
		BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "createDate");
	}

	/**
	 * Editor attributes for one update field are delegated to BatchGenJlBeanUtil; the methods
	 * below do the same.
	 */
	public int getTextLength(BatchGenJlUpdateField mf) {
		return BatchGenJlBeanUtil.getTextLength(mf);
	}

	public boolean getTextTrim(BatchGenJlUpdateField mf) {
		return BatchGenJlBeanUtil.getTextTrim(mf);
	}

	public boolean getTextUpperCase(BatchGenJlUpdateField mf) {
		return BatchGenJlBeanUtil.getTextUpperCase(mf);
	}

	public String getTextMask(BatchGenJlUpdateField mf) {
		return BatchGenJlBeanUtil.getTextMask(mf);
	}

	public boolean isType(BatchGenJlUpdateField mf, String type) {
		return BatchGenJlBeanUtil.isType(mf, type);
	}

	public List<ComboOption> getComboOption(BatchGenJlUpdateField mf) {
		return BatchGenJlBeanUtil.getComboOption(mf);
	}
}
