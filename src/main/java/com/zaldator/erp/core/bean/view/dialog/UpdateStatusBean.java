/*
 * Runs a status update over every module record matching user-built filters on a background
 * thread, and lists each record's old and new status. initialized reads the module, the status
 * field, confId and an id list from the dialog parameters, and can build the beList selector.
 * "batchUpdate" calls updateStatus, which searches the matching records, calls manualUpdate of the
 * ModuleStatus EJB for each one, and appends rows to showTable while reporting progress. It
 * returns a longReqKey; "afterBatchUpdate" reads that key back and reloads the table. filterData
 * and footerFilterData are turned into search conditions and reset whenever the beList selection
 * changes.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.exception.ProcessInterruptException;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.progress.ProcessStatus;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.interfaces.local.ModuleStatusLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.WaitAction;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.naming.NamingException;

@ManagedBean(name = "coreUpdateStatusDialog")
@ViewScoped
public class UpdateStatusBean extends ViewBean {
	private static final long serialVersionUID = -5606753144427543354L;
	boolean showBeList;
	String moduleName;
	String fieldName;
	/**
	 * Ids parsed from the JSON "beList" parameter; only createBeList reads them.
	 */
	List<Long> beDtoList;
	/**
	 * Both filter groups are converted with filter2Cond when a batch starts, and replaced by empty
	 * groups on each beList change.
	 */
	FilterGroupDto filterData;
	FilterGroupDto footerFilterData;

	/**
	 * Passed unchanged to every manualUpdate call.
	 */
	long confId;
	long beId;
	ArrayList<BtnSelectOption> beList;

	/**
	 * Filled from the worker thread and shown by the page's "showTable" edit table.
	 */
	SqlTable showTable;

	public DialogController getController() {
		return (DialogController) controller;
	}

	@Override
	public void initialized() {
		confId = ConvertLib.toLong(getController().getParam("confId"));
		showBeList = ConvertLib.toBoolean(getController().getParam("showBeList"));
		moduleName = ConvertLib.toString(getController().getParam("moduleName"));
		fieldName = ConvertLib.toString(getController().getParam("fieldName"));
		beDtoList = MacJSONUtil
				.jsonToList(ConvertLib.toString(getController().getParam("beList")), Long.class);

		// The columns exist before any batch runs, so a reload before the first batch shows an
		// empty table.
		showTable = new SqlTable();
		showTable.addField(new SqlTableField("tranId", Long.class));
		showTable.addField(new SqlTableField("oldStatusId", Long.class));
		showTable.addField(new SqlTableField("newStatusId", Long.class));

		// Without the selector, beList stays null and beId stays 0 unless the page sets it.
		if (showBeList) {
			createBeList();
		}
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);

		UIComponent component = vce.getComponent();
		// A new beList choice drops both filter groups and sends beId to the client as a callback
		// parameter. It then re-renders the form.
		if (component.getId().equals("beList")) {
			filterData = new FilterGroupDto();
			footerFilterData = new FilterGroupDto();
			FacesUtil.getAssistant().addCallbackParam("beId", ConvertLib.toLong(beId));
			WebUtil.update("@form", vce.getComponent());
		}

	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {

		String actionCommand = vae.getActionCommand();
		if ("batchUpdate".equals(actionCommand)) {
			updateStatus();
		} else if ("afterBatchUpdate".equals(actionCommand)) {
			String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
			LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
			// Without a cache entry for the key, the table is not reloaded.
			if (longReqCache == null) {
				return;
			}
			MacWebUtil.reloadEditTable("showTable");
		} else if ("cancel".equals(actionCommand)) {
			((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
		}
	}

	public void createBeList() {
		// Starting from "0" keeps the "in" list non-empty: ids [3, 7] give "0,3,7", and an empty
		// list gives "0".
		String idStr = "0";
		for (Long beId : beDtoList) {
			idStr += "," + beId;
		}

		List<FormatCond> condList = new ArrayList<>();
		condList.add(ErpQueryUtil.simpleCond("id", "in", idStr));
		condList.add(ErpQueryUtil.simpleCond("#dept#.expired = 0"));

		List<String> extraFieldList = new ArrayList<>();
		extraFieldList.add("photoCode");

		SqlTable beTable = ErpQueryUtil.searchWsData("beId", extraFieldList, condList);
		beList = MacBeanUtil.createBeSelectList(beTable);
		// The first option is preselected through setBeId, which also updates the view data.
		// viewStatus is set false when options exist and true when there are none.
		if (beList != null && beList.size() > 0) {
			setBeId(ConvertLib.toLong(beList.get(0).getValue()));
			controller.setVariable("viewStatus", false);
		} else {
			controller.setVariable("viewStatus", true);
		}
	}

	/**
	 * Rebuilt on every getter call from the module's footer condition fields: folders become
	 * groups and the rest become fields with their pattern. Returns an empty set when the module
	 * has none.
	 */
	public FilterFieldData getFooterFields() {
		FilterFieldData fieldInfo = new FilterFieldData();

		List<SearchField> fields = StLookupLib.getFooterCondFields(moduleName);

		if (fields != null && !fields.isEmpty()) {
			for (SearchField field : fields) {
				if (field.isFolder()) {
					fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
				} else {
					fieldInfo.addField(
							FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
				}
			}
		}

		return fieldInfo;
	}

	/**
	 * Built the same way, but from the condition fields of the module's format source. Returns an
	 * empty set when that source is null.
	 */
	public FilterFieldData getFields() {
		FilterFieldData fieldInfo = new FilterFieldData();

		SearchFormatSrc formatData = StLookupLib.getFormatSrc(moduleName);

		if (formatData != null) {
			List<SearchField> fields = formatData.getCondFields();

			if (fields != null && !fields.isEmpty()) {
				for (SearchField field : fields) {
					if (field.isFolder()) {
						fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
					} else {
						fieldInfo.addField(
								FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
					}
				}
			}
		}

		return fieldInfo;
	}

	public static ModuleStatusLocal getUpdateEJB() {
		// The EJB is found by its JNDI name. On a naming failure the trace is printed and null is
		// returned, and updateStatus then skips the update loop.
		try {
			return JNDILocator.getInstance()
					.lookupEJB("ce01_core/ModuleStatusEJB", ModuleStatusLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isShowBeList() {
		return showBeList;
	}

	public void setShowBeList(boolean showBeList) {
		this.showBeList = showBeList;
	}

	public long getBeId() {
		return beId;
	}

	/**
	 * Also stores beId in the view data, so other code in this view sees the same value.
	 */
	public void setBeId(long beId) {
		this.beId = beId;
		WebUtil.getViewData().setBeId(beId);
	}

	public List<BtnSelectOption> getBeList() {
		return beList;
	}

	public void setBeList(ArrayList<BtnSelectOption> beList) {
		this.beList = beList;
	}

	public FilterGroupDto getFilterData() {
		return filterData;
	}

	public void setFilterData(FilterGroupDto filterData) {
		this.filterData = filterData;
	}

	public FilterGroupDto getFooterFilterData() {
		return footerFilterData;
	}

	public void setFooterFilterData(FilterGroupDto footerFilterData) {
		this.footerFilterData = footerFilterData;
	}

	public SqlTable getShowTable() {
		return showTable;
	}

	public void setShowTable(SqlTable showTable) {
		this.showTable = showTable;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * Transient, so a deserialized bean starts with no earlier worker to wait for.
	 */
	private transient Thread waitThread = null;
	/**
	 * Interrupts a still-running earlier batch and waits for it to end before a new one starts, so
	 * that two threads do not both fill showTable.
	 */
	private void checkWaitAction() {
	  if (waitThread != null && waitThread.isAlive()) {
		  waitThread.interrupt();
		  try {
			  // join has no timeout, so this request blocks until the earlier worker returns.
			  waitThread.join();
		  } catch (InterruptedException e) {
			  // The interrupt flag is restored so callers can still see it.
			  Thread.currentThread().interrupt();
		  }
	  }
	}

	public void updateStatus(){
		// Read on the request thread and set again inside the worker, so the worker's progress
		// updates go under this request's key.
		final String mainProgressKey = ProgressUtil.getProgressKey();
		checkWaitAction();
		// The wait action's id is both the key sent to the client and the key the worker posts its
		// result under.
		final WaitAction waitAction = FacesUtil.getAssistant().registerWaitAction("batchUpdateBtn");
		waitThread = new Thread(new Runnable() {
		  @Override
		  public void run() {
			  ProgressUtil.setProgressKey(mainProgressKey);
			  try {
				  ProgressUtil.updateProcessStatus(5, CawGlobal.getMess("ce01_core.loadData"));
				  // Clearing first makes each batch show only its own rows.
				  showTable.clear();

				  StParameter stParam = new StParameter();
				  stParam.setStSearch(moduleName);
				  stParam.setCheckAccess(true);
				  stParam.setBeId(beId);
				  stParam.setModuleSearch(true);
				  stParam.setCheckExpired(true);
				  stParam.setCheckLocked(true);
				  stParam.setCheckApv(true);
				  stParam.setNeedCount(false);
				  // The status field is added as an extra field so each result row carries the
				  // current value, used as the old status.
				  stParam.addExtraField(fieldName);

				  List<FormatCond> conds = StLookupLib.filter2Cond(filterData);
				  // A null condition list leaves that part of the search unset.
				  if (conds != null) {
					  stParam.setUserConds(conds);
				  }

				  List<FormatCond> footerConds = StLookupLib.filter2Cond(footerFilterData);
				  if (footerConds != null) {
					  stParam.setFooterConds(footerConds);
				  }

				  SearchResult sr = MacEJBLib.getSearchEJB().searchData(stParam);
				  SqlTable updateTable = sr.getResultTable();

				  ProgressUtil.updateProcessStatus(10, CawGlobal.getMess("ce01_core.startUpdate"));

				  ModuleStatusLocal updateEJB = getUpdateEJB();

				  if (updateEJB != null) {
					  for (int rec : updateTable) {
						  // Progress runs from 10 to just under 100 in integer steps; with 4 rows,
						  // index 2 gives 10 + 180/4 = 55. An INTERRUPTED status stops the loop,
						  // and rows already updated stay in showTable.
						  if (ProgressUtil.updateProcessStatus(10 + rec * 90/updateTable.size(), updateTable.getString(rec, "code")) == ProcessStatus.INTERRUPTED) {
							  break;
						  }

						  // The returned id is recorded as the new status next to the record id
						  // and its old status.
						  long updateId = updateEJB.manualUpdate(beId, moduleName, updateTable.getLong(rec, "id"), fieldName, updateTable.getLong(rec, fieldName), confId);

						  int i = showTable.addRow();
						  showTable.setValue(i, "tranId", updateTable.getLong(rec, "id"));
						  showTable.setValue(i, "oldStatusId", updateTable.getLong(rec, fieldName));
						  showTable.setValue(i, "newStatusId", updateId);
					  }
				  }
			  } catch (ProcessInterruptException e) {
				  // An interrupted process is only logged. Other exceptions leave the thread after
				  // the finally block has posted the result.
				  CawLog.info(e.getMessage());
			  } finally {
				  // The result is posted even after an interruption or an error, so the waiting
				  // client always receives a completion for this key.
				  LongRequestLib.putResult(waitAction.getId(), true);
			  }
		  }
		});
		waitThread.start();
		// The client gets the key now and sends it back with "afterBatchUpdate" once the wait
		// ends.
		FacesUtil.getAssistant().addCallbackParam("longReqKey", waitAction.getId());
	}


}
