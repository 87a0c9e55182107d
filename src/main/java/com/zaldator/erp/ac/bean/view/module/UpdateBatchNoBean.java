/*
 * Lets a user pick a business entity, list its unposted vouchers through a filter, type a new
 * batch number on selected rows and send the changes to a REST update service. Selecting an entity
 * resolves beId, which then drives the filter fields, the module labels and whether editing is
 * allowed. loadVouchers fills showTable from loadRecord's query. The update path runs through
 * updateBatchNoBeforeChecking, where blank entries raise a confirm dialog whose YES answer in
 * dialogCallback re-enters it without that check. Batch numbers already posted are rejected before
 * the request is sent, and a successful save reloads the list.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterCriteria;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.apache.http.HttpResponse;

/**
 * View-scoped, so showTable, the filter state and beId persist across postbacks of the same view
 * until it is left.
 */
@ManagedBean(name = "acUpdateBatchNo")
@ViewScoped
public class UpdateBatchNoBean extends MacViewBean {

	private static final long serialVersionUID = 9160460120247028273L;

	/**
	 * Grid behind the batchNoData edit table; rows are read and written with 1-based indexes
	 * throughout this class.
	 */
	private SqlTable showTable;
	/**
	 * Criteria bound to the filter panel; loadVouchers serializes it to JSON and loadRecord parses
	 * it back.
	 */
	FilterGroupDto filterData = new FilterGroupDto();
	FilterFieldData filterFields = new FilterFieldData();
	/**
	 * Selected business entity; 0 until initialized resolves it from the stored default or the
	 * first option.
	 */
	private long beId = 0;

	@Override
	protected void initialized() {
		super.initialized();
		initShowTable();
		controller.addTableListener(new DefaultActionListener());

		// When the stored default is not among the options, the first option wins: default 5 with
		// option values 2 and 3 gives beId 2. An empty or null list keeps the default.
		ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
		setVariable("beList", beList);
		beId = getDefBeId();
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
		// Must follow beId resolution, because the module options and the batchNo criterion depend
		// on the entity.
		setFilterFields(getFilterField());
		initFilterData();
		// False makes loadRecord require a non-empty batchNo on each voucher.
		controller.setVariable("woBatchNo", false);
		checkViewStatus();
	}

	/**
	 * True exactly when FinanceUtil reports batch numbers enabled for the given entity.
	 */
	public boolean isViewStatus(Long beId) {
		boolean status = true;
		if (!FinanceUtil.isEnabledBatchNo(beId)) {
			status = false;
		}

		return status;
	}

	public void checkViewStatus() {
		// viewStatus is the inverse, true when batch numbers are disabled.
		setVariable("viewStatus", !isViewStatus(getBeId()));

		if (!isViewStatus(getBeId())) {
			Map<String, Object> params = new HashMap<>();
			params.put("beId", beId);

			// JSON double quotes are turned into single quotes so the params fit inside the
			// double-quoted onclick attribute: {"beId":7} becomes {'beId':7}.
			MessageUtil.postHtmlMessage(CawGlobal.getMess("ce01_ac.forbidenUpdateBatchNo").replace("%module%",
					"<a onclick=\"top.myApp.openFrame('beFile'," + JSONObject.toJSONString(params).replace("\"", "'")
							+ ")\">[" + CawGlobal.getMess("ce01_core.beGlobalSetting") + "]</a>"),
					false, true);
		}

		// Re-renders the form and clears the frame's modified flag, so switching entity is not
		// treated as unsaved editing.
		WebUtil.update(new String[] { "updateBatchNoForm" });
		FacesAssistant.getCurrentInstance()
				.execute("if(myFrame) {myFrame.setModified(false,false);myFrame.updateFrameTitle();}");
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);

		String command = vae.getActionCommand();

		if (command.equals("loadRecord")) {
			loadVouchers();
		} else if (command.equals("updateBatchNo")) {
			// At least one row must be ticked; otherwise only an error message is posted.
			if (!chkRecordSelected()) {
				MessageUtil.postMessage(WebMessage.MessageType.ERROR,
						CawGlobal.getMess("ce01_ac.noSelectedDataMsgForBN"), false, true);
				return;
			}

			// True asks for confirmation when a selected row has no new batch number.
			updateBatchNoBeforeChecking(true);

		} else if (command.equals("langChanged")) {
			setFilterFields(getFilterField());

			// Only the displayed module label is refreshed per row; the stored ce01Module code
			// stays unchanged and keys the map lookup.
			Map<String, String> accModuleList = FinanceUtil.getAccountModule(beId);
			if (showTable != null && showTable.size() > 0) {
				for (int i = 1; i <= showTable.size(); i++) {
					String moduleName = showTable.getString(i, "ce01Module");
					showTable.setValue(i, "module", accModuleList.get(moduleName));
				}
			}
			// The entity list is rebuilt only when department descriptions are localized.
			if (MessLib.isUseI18n("dept", "desc")) {
				setVariable("beList", MacBeanUtil.createBeSelectList());
			}
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		// A new entity invalidates everything shown: filters are rebuilt, loaded rows dropped,
		// status rechecked and the choice saved as the default.
		if (vce.getComponent().getId().equals("beList")) {
			MessageUtil.clearMessage();
			setBeId(ConvertLib.toLong(vce.getNewValue()));
			setFilterFields(getFilterField());
			initFilterData();
			showTable.clear();
			checkViewStatus();
			MacBeanUtil.setDefBeId(getBeId());
		}
	}

	/**
	 * Every criterion starts with an empty value; loadRecord drops empty ones, so an untouched
	 * filter constrains nothing.
	 */
	private void initFilterData() {
		FilterGroupDto filterGroupDto = new FilterGroupDto();
		filterGroupDto.addCriteria(new FilterCriteriaDto("ce01Module", Operators.getOperator("equal"), ""));
		filterGroupDto.addCriteria(new FilterCriteriaDto("id", Operators.getOperator("equal"), ""));
		filterGroupDto.addCriteria(new FilterCriteriaDto("tDate", Operators.getOperator("lessOrEqual"), ""));
		// The batchNo criterion is offered only when batch numbers are enabled for the entity.
		if (FinanceUtil.isEnabledBatchNo(getBeId()))
			filterGroupDto.addCriteria(new FilterCriteriaDto("batchNo", Operators.getOperator("equal"), ""));
		setFilterData(filterGroupDto);
		WebUtil.update(new String[] { "condFilter" });
	}

	/**
	 * Builds filter fields from the maint data dictionary table and returns no fields if that
	 * table is absent. Only tDate keeps the generic field; ce01Module becomes a dropdown of the
	 * entity's modules, id gets the journal-number label with the tranno pattern, and batchNo gets
	 * the batchNo pattern.
	 */
	private FilterFieldData getFilterField() {
		FilterFieldData fields = new FilterFieldData();

		DdTable table = CawGlobal.getDDTable("maint");
		if (table != null) {
			List<String> voucherFields = new ArrayList<>();
			voucherFields.add("ce01Module");
			voucherFields.add("id");
			voucherFields.add("tDate");
			voucherFields.add("batchNo");
			FilterField myField = null;
			for (String fieldName : voucherFields) {
				DdColumn field = table.getColumn().get(fieldName);
				// Default field, replaced below for three of the four names.
				myField = FilterField.createField(fieldName, "v_batchnostatus", field.getMess(), field.getDefPattern());
				if (fieldName.equals("ce01Module")) {
					myField = new FilterField(fieldName, "v_batchnostatus", CawGlobal.getMess(field.getMess()), "");
					JSONArray array = new JSONArray();
					Map<String, String> accModuleList = FinanceUtil.getAccountModule(beId);
					for (String key : accModuleList.keySet()) {
						JSONObject obj = new JSONObject();
						obj.put("value", key);
						obj.put("label", accModuleList.get(key));
						array.add(obj);
					}

					myField.setOption("type", "options");
					myField.setOption("options", array);
				} else if (fieldName.equals("id")) {
					myField = FilterField.createField(fieldName, "v_batchnostatus", CawGlobal.getMess("ce01_ac.jlno"),
							"tranno");
				} else if (fieldName.equals("batchNo")) {
					myField = FilterField.createField(fieldName, "v_batchnostatus", field.getMess(), "batchNo");
				}

				fields.addField(myField);
			}
		}
		return fields;
	}

	/**
	 * select is the tick box, newBatchNo is user-entered, ce01Module holds the module code and
	 * module its display label.
	 */
	private void initShowTable() {
		showTable = new SqlTable();
		showTable.addField(new SqlTableField("select", Boolean.class));
		showTable.addField(new SqlTableField("module", String.class));
		showTable.addField(new SqlTableField("ce01Module", String.class));
		showTable.addField(new SqlTableField("jlId", Long.class));
		showTable.addField(new SqlTableField("sTranId", Long.class));
		showTable.addField(new SqlTableField("tDate", Date.class));
		showTable.addField(new SqlTableField("batchNo", String.class));
		showTable.addField(new SqlTableField("newBatchNo", String.class));
	}

	/**
	 * Rebuilds the grid from loadRecord; exceptions are only logged, leaving whatever rows were
	 * added so far, and the edit table is reloaded either way.
	 */
	public void loadVouchers() {
		showTable.clear();
		try {
			long beId = getBeId();
			String voucherFilterData = JSON.toJSONString(filterData);

			Map<String, String> accModuleList = FinanceUtil.getAccountModule(beId);
			EditTable eTable = (EditTable) WebUtil.findComponent("batchNoData");
			SqlTable myResult = loadRecord(beId, voucherFilterData,
					ConvertLib.toBoolean(controller.getVariable("woBatchNo")));
			if (myResult != null && myResult.size() > 0) {
				for (int i = 1; i <= myResult.size(); i++) {
					// The grid was cleared above, so the new row index equals the result index i.
					int row = showTable.addRow();
					String sTranLookup = MacWebUtil.getLookupType(eTable, "jlId");
					// jlId takes the voucher's own id, while sTranId below keeps the source
					// transaction id.
					showTable.setLong(row, "jlId", myResult.getLong(i, "id"));
					setLookupShow(true, sTranLookup, myResult, i, "");
					showTable.setBoolean(row, "select", false);
					showTable.setLong(row, "sTranId", myResult.getLong(i, "sTranId"));
					showTable.setValue(row, "ce01Module", myResult.getString(i, "ce01Module"));
					showTable.setValue(row, "module", accModuleList.get(myResult.getString(i, "ce01Module")));
					showTable.setValue(row, "tDate", myResult.getValue(i, "tDate"));
					showTable.setString(row, "batchNo", myResult.getString(i, "batchNo"));
				}
			}
		} catch (Exception e) {
			CawLog.error(e.getMessage());
		}
		MacWebUtil.reloadEditTable("batchNoData");
	}

	/**
	 * With checkEmpty true, the first selected row lacking a new batch number opens the
	 * emptyNewBatchNo dialog and stops; dialogCallback calls back with false on YES.
	 */
	private void updateBatchNoBeforeChecking(boolean checkEmpty) {
		MessageUtil.clearMessage();

		if (checkEmpty) {
			for (int i = 1; i <= showTable.size(); i++) {
				if (showTable.getBoolean(i, "select") && StringLib.isEmpty(showTable.getString(i, "newBatchNo"))) {
					WebUtil.askif("emptyNewBatchNo", null, CawGlobal.getMess("ce01_ac.emptyNewBatchNo"), "");
					return;
				}
			}
		}

		long beId = getBeId();
		SqlTable selectedList = new SqlTable();
		selectedList.addField(new SqlTableField("module", String.class));
		selectedList.addField(new SqlTableField("tranId", Long.class));
		selectedList.addField(new SqlTableField("oriBatchNo", String.class));
		selectedList.addField(new SqlTableField("NewBatchNo", String.class));

		// Accumulates an SQL-style list for the in condition: entries A1 and O'B give 'A1','O''B'.
		String newBatchNoList = "";

		for (int i = 1; i <= showTable.size(); i++) {
			if (showTable.getBoolean(i, "select")) {
				String curModuleName = showTable.getString(i, "ce01Module");
				long curTranId = showTable.getLong(i, "sTranId");
				String oriBatchNo = showTable.getString(i, "batchNo");
				String curNewBatchNo = showTable.getString(i, "newBatchNo");

				if (!StringLib.isEmpty(curNewBatchNo)) {
					// quoted literals for the "in" condition; embedded quotes are doubled
					String quotedBatchNo = curNewBatchNo.replace("'", "''");
					newBatchNoList += StringLib.isEmpty(newBatchNoList) ? "'" + quotedBatchNo + "'"
							: ",'" + quotedBatchNo + "'";
				}

				// For the jl module the transaction sent is the voucher id jlId rather than
				// sTranId.
				if (curModuleName.equals("jl")) {
					curTranId = showTable.getLong(i, "jlId");
				}

				// After addRow, size() is the index of the new last row.
				selectedList.addRow();
				selectedList.setValue(selectedList.size(), "module", curModuleName);
				selectedList.setValue(selectedList.size(), "tranId", curTranId);
				selectedList.setValue(selectedList.size(), "oriBatchNo", oriBatchNo);
				selectedList.setValue(selectedList.size(), "NewBatchNo", curNewBatchNo);
			}
		}

		// With batch number governance on, any new batch number that already exists as a posted
		// batchNoManagement code blocks the whole update.
		if (FinanceUtil.isEnabledBatchNoGovern(beId) && !StringLib.isEmpty(newBatchNoList)) {
			List<FormatCond> conds = new ArrayList<>();
			conds.add(ErpQueryUtil.simpleCond("code", "in", newBatchNoList + ""));
			conds.add(ErpQueryUtil.simpleCond("postStatus", "=", "Y"));

			SqlTable batchNoInfos = ErpQueryUtil.searchWsData("batchNoManagement", null, conds);

			if (batchNoInfos != null && batchNoInfos.size() > 0) {
				// Indexes the grid by newBatchNo so each conflicting code maps back to its rows;
				// seekMultiple returns every row holding that value, so duplicates are each
				// flagged.
				TableStaticIndexAdapter batchNoIndex = new TableStaticIndexAdapter(showTable) {

					@Override
					public String getIndexKey() {
						return this.src.getValueStr(this.srcRow, "newBatchNo");
					}

				};

				batchNoIndex.action();

				// One message carries a locator for every conflicting newBatchNo cell.
				CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE,
						CawGlobal.getMess("ce01_ac.postedBatchNoUsed"));
				msg.setInfo_desc(CawGlobal.getMess("ce01_ac.postedBatchNoUsed"));

				for (int i = 1; i <= batchNoInfos.size(); i++) {
					String conflictBatchNo = batchNoInfos.getString(i, "code");
					Integer[] rowIndexs = batchNoIndex.seekMultiple(conflictBatchNo);
					for (int rowIndex : rowIndexs) {
						MsgLocator locator = new MsgLocator("batchNoData", "newBatchNo");
						locator.setRow(rowIndex);
						msg.getLocators().add(locator);
					}
				}

				ActionMessage amsg = MessageUtil.createMessage(msg);
				amsg.setAutoClose(false);
				amsg.setClosable(true);

				MessageUtil.postMessage(amsg);
				return;
			}
		}

		// POSTs to erp/ac/updatebatchno/update/{beId} with the selected rows as JSON in the
		// updateTable query parameter.
		StringBuffer path = new StringBuffer();
		path.append("erp/ac/updatebatchno").append("/update/").append(beId);

		RestfulWs ws = WsFactory.createWS(path.toString(), WsType.post);
		ws.addQueryParam("updateTable", JSON.toJSONString(selectedList));
		HttpResponse response = ws.sendRequest();

		// Success needs an OK response and status true in the first result row; that row's message
		// is shown whether or not it succeeded.
		boolean isSuccess = false;
		if (WsFactory.isResponseOK(response)) {
			SqlTable resultTable = WsFactory.resolveResponseAsSqlTable(response);
			if (resultTable != null && resultTable.size() > 0) {
				MessageUtil.postMessage(resultTable.getValueStr(1, "message"), false, true);
				isSuccess = resultTable.getBoolean(1, "status");
			}
		}

		if (isSuccess) {
			// Reloading refreshes the stored batch numbers and clears selections and typed
			// entries.
			loadVouchers();
		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();

		if ("emptyNewBatchNo".equals(dialogName)) {
			// Any answer other than YES leaves the update abandoned.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				updateBatchNoBeforeChecking(false);
			}
		}
	}

	/**
	 * Returns true at the first ticked row; an empty grid gives false.
	 */
	public boolean chkRecordSelected() {
		boolean isSelected = false;

		for (int i = 1; i <= showTable.size(); i++) {
			if (showTable.getBoolean(i, "select")) {
				isSelected = true;
				break;
			}
		}

		return isSelected;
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

	public long getBeId() {
		return beId;
	}

	public void setBeId(long beId) {
		this.beId = beId;
	}

	@Override
	public boolean beforeFooterAddRow(String tableName, int rowIndex) {
		// Rows come only from loaded vouchers, so footer add and delete are refused for
		// batchNoData.
		if (tableName.equals("batchNoData"))
			return false;

		return super.beforeFooterAddRow(tableName, rowIndex);
	}

	@Override
	public boolean beforeFooterDelete(String tableName, int rowIndex) {
		if (tableName.equals("batchNoData"))
			return false;

		return super.beforeFooterDelete(tableName, rowIndex);
	}

	/**
	 * Returns null when the filter JSON is empty, the entity has no global setting or no voucher
	 * matches; otherwise the vouchers sorted by ce01Module and then tDate.
	 */
	private SqlTable loadRecord(long beId, String filterData, boolean IncludeWithoutBatchNo) {
		FilterGroupDto voucherFilterData = null;

		if (!StringLib.isEmpty(filterData)) {
			SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
			if (beFile != null && beFile.size() > 0) {
				voucherFilterData = JSON.parseObject(filterData, FilterGroupDto.class);
				Map<String, String> accModuleList = FinanceUtil.getAccountModule(beId);
				String moduleFilter = "";

				// Quotes each module key with a trailing space: keys jl and ar give 'jl' ,'ar' .
				for (Map.Entry<String, String> entry : accModuleList.entrySet()) {
					moduleFilter += (StringLib.isEmpty(moduleFilter) ? "'" : ",'") + entry.getKey() + "' ";
				}

				List<FilterCriteria> filters = voucherFilterData.getCriterias();
				List<FilterCriteria> newFilters = new ArrayList<>();

				if (filters != null) {
					for (FilterCriteria filter : filters) {
						FilterCriteriaDto myFilter = (FilterCriteriaDto) filter;

						// Criteria with an empty value are dropped so blank filter boxes add no
						// condition.
						if (!myFilter.getValue().equals("")) {
							newFilters.add(filter);
						}
					}
				}

				voucherFilterData.setCriterias(newFilters);
				List<FormatCond> conds = StLookupLib.filter2Cond(voucherFilterData);
				if (conds == null) {
					conds = new ArrayList<>();
				}
				conds.add(ErpQueryUtil.simpleCond("beId", "=", beId + ""));
				conds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
				// Only active (status Y) and unposted (postStatus U) vouchers of the entity are
				// listed.
				conds.add(ErpQueryUtil.simpleCond("postStatus", "=", "U"));
				// Keeps a voucher if its sumJlId is non-zero, or if it has rows in t and no maint
				// row names it as its sumJlId.
				conds.add(ErpQueryUtil.simpleCond(
						"and (#voucher#.sumJlId != 0 or ( exists (select 1 from t as xx where xx.hId = #voucher#.id and xx.beId = #voucher#.beId) and not exists (select 1 from maint yy where #voucher#.id = yy.sumJlId and #voucher#.beId = yy.beId) ))"));
				// Restricts results to the modules FinanceUtil returns for the entity; with none,
				// no module condition is added.
				if (!StringLib.isEmpty(moduleFilter)) {
					conds.add(ErpQueryUtil.simpleCond("ce01Module", "in", moduleFilter));
				}

				if (!IncludeWithoutBatchNo) {
					conds.add(ErpQueryUtil.simpleCond("batchNo", "<>", ""));
				}

				List<String> extraFields = ListLib.newList();
				extraFields.add("code");
				extraFields.add("ce01Module");
				extraFields.add("sTranId");
				extraFields.add("batchNo");
				if (conds != null) {
					SqlTable voucherInfo = ErpQueryUtil.searchWsData("voucher", extraFields, conds);
					if (voucherInfo != null && voucherInfo.size() > 0) {
						MacSqlTableLib.changeOrder(voucherInfo, new String[] { "ce01Module", "tDate" });
						return voucherInfo;
					}
				}
			}
		}

		return null;
	}

	/**
	 * The sTranId column looks up each row's module (its ce01Module), so that it shows the
	 * document's code.
	 */
	class DefaultActionListener implements TableActionListener, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Only the sTranId column of batchNoData gets a per-row lookup type; null leaves other
		 * cells to their default lookup.
		 */
		@Override
		public String getLookupType(String tableName, int rowIndex, String columnName) {
			if ("batchNoData".equals(tableName) && "sTranId".equals(columnName)) {
				return showTable.getValueStr(rowIndex, "ce01Module");
			}
			return null;
		}
	}

}
