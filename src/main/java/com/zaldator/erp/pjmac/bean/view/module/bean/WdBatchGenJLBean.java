/*
 * Loads work-done transactions, or the vouchers already made from them, for one business entity
 * and date range, then generates or reverts journal vouchers in batch for the rows the user
 * selects. Page events arrive through valueChange and actionPerformed. The four long commands run
 * on a background thread that fills showTable (one row per transaction or voucher) and subTable
 * (voucher-to-transaction links), and store their outcome under a long-request key that the client
 * sends back with the matching after* command. actionCommand records which load ran last, and the
 * footer visibility and editability checks branch on it.
 */
package com.zaldator.erp.pjmac.bean.view.module.bean;

import com.alibaba.fastjson.JSONObject;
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
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.VoucherLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.server.batchgenjlfield.BatchGenJlUpdateField;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjmac.share.interfaces.local.WorkDoneAcLocal;
import com.zaldator.erp.pjmac.share.lib.PjmAcEJBLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Registered as the wdBatchGenJL managed bean and kept for the life of the view, so table
 * contents, filters and the worker thread persist across requests on the same page.
 */
@ManagedBean(name = "wdBatchGenJL")
@ViewScoped
public class WdBatchGenJLBean extends MacViewBean {

	private static final long serialVersionUID = -7059596259468739717L;

	/**
	 * Business entity that every load, code check and period check is scoped to; it is chosen in
	 * initialized and changed through the beList combo.
	 */
	private long beId = 0;

	/**
	 * showTable holds one row per loaded transaction or voucher, with select as the user's pick;
	 * subTable is filled only by loadVoucher, links each voucher jlId to its transactions, and is
	 * read by revertVoucher and viewTranList.
	 */
	private SqlTable showTable, subTable;

	/**
	 * Transaction ids the search is restricted to; getTranConds turns them into an id-in
	 * condition, and the list is cleared whenever the entity or the transaction type changes.
	 */
	private List<Long> mTranList = new ArrayList<Long>();
	private FilterGroupDto filterData = new FilterGroupDto();
	private FilterFieldData filterFields = new FilterFieldData();

	/**
	 * Last load that ran, either loadTransaction or loadVoucher; the load methods set it on the
	 * worker thread.
	 */
	private String actionCommand = "loadTransaction";
	/**
	 * Worker running the current long command; it is transient because a Thread cannot be
	 * serialized with the view state, and checkWaitAction reads it to stop an earlier run.
	 */
	private transient Thread waitThread = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initialized() {
		super.initialized();

		// Column layout shared by both loaders; v_tranDate keeps the real transaction date for the
		// frozen-date check even when loadVoucher blanks tranDate, and indVoucher and expired
		// steer code assignment in genVoucher.
		showTable = new SqlTable();
		showTable.addField(new SqlTableField("select", Boolean.class));
		showTable.addField(new SqlTableField("updateIrev", Boolean.class));
		showTable.addField(new SqlTableField("module", String.class));
		showTable.addField(new SqlTableField("moduleMess", String.class));
		showTable.addField(new SqlTableField("doctypeId", Long.class));
		showTable.addField(new SqlTableField("staffId", Long.class));
		showTable.addField(new SqlTableField("cnDeptId", Long.class));
		showTable.addField(new SqlTableField("virDeptId", Long.class));
		showTable.addField(new SqlTableField("batchNo", String.class));
		showTable.addField(new SqlTableField("accdfId", Long.class));
		showTable.addField(new SqlTableField("tranJlId", Long.class));
		showTable.addField(new SqlTableField("tranId", Long.class));
		showTable.addField(new SqlTableField("pjId", Long.class));
		showTable.addField(new SqlTableField("cnDeptId", Long.class));
		showTable.addField(new SqlTableField("tranCode", String.class));
		showTable.addField(new SqlTableField("tranDate", Date.class));
		showTable.addField(new SqlTableField("jlId", Long.class));
		showTable.addField(new SqlTableField("jlCode", String.class));
		showTable.addField(new SqlTableField("jlDate", Date.class));
		showTable.addField(new SqlTableField("v_tranDate", Date.class));

		showTable.addField(new SqlTableField("indVoucher", Boolean.class));
		showTable.addField(new SqlTableField("expired", Boolean.class));

		// Link rows from loadVoucher: one per voucher and transaction pair, matched to showTable
		// by jlId.
		subTable = new SqlTable();
		subTable.addField(new SqlTableField("module", String.class));
		subTable.addField(new SqlTableField("tranJlId", Long.class));
		subTable.addField(new SqlTableField("tranId", Long.class));
		subTable.addField(new SqlTableField("tranCode", String.class));
		subTable.addField(new SqlTableField("tranDate", Date.class));
		subTable.addField(new SqlTableField("jlId", Long.class));

		// The default entity is kept only if it appears in the selectable list; otherwise the
		// first entry is used, and with a null or empty list the default stays.
		ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
		beId = getDefBeId();
		if (beList != null) {
			boolean match = false;
			for (BtnSelectOption comb : beList) {
				if (ConvertLib.toLong(comb.getValue()) == beId) {
					match = true;
					break;
				}
			}
			if (!match && beList.size() > 0) { // default combo BE no in list
				beId = ConvertLib.toLong(beList.get(0).getValue());
			}
		}

		setVariable("beList", beList);
		setVariable("tranType", PjmStaticVar.WorkDone.WorkDoneAR.getModuleName());
		setVariable("sDate", DateLib.getEmptyTime());
		setVariable("eDate", DateLib.getMaxDate());
		setVariable("jlCodeType", "addRunNo");

		// When the page is opened with goToBatchGenJL, the request's beId, tranType and tranId
		// override the defaults, so the search starts narrowed to that one transaction.
		if (FacesUtil.getRequestParamMap().get("goToBatchGenJL") != null) {
			beId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("beId"));
			setVariable("tranType", (Serializable) FacesUtil.getRequestParamMap().get("tranType"));
			mTranList.add(ConvertLib.toLong(FacesUtil.getRequestParamMap().get("tranId")));
		}

		// refresh menubar
		MacBeanUtil.setDefBeId(beId);
		WebUtil.getViewData().setBeId(beId);
		// Pushes the entity to the stored default, the view data and the browser; the script
		// assigns window.beId only when the page already defines it.
		FacesAssistant.getCurrentInstance().execute("if(window.beId){window.beId=" + beId + ";}");

		// Both calls read beId and tranType, so they must run after those are final: the frozen
		// date comes from the entity's settings and the filter fields from the work-done module's
		// search format.
		updateFrozenDate();
		updateFilterFields();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zaldator.erp.core.bean.view.MacViewBean#lookupParameter(com.zaldator
	 * .web.LookupDecorateEvent)
	 */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		// For lookup types that are checked by entity, both the parameter and the lookup action
		// are pinned to this page's beId.
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();

		if (MacUtil.isStSerchCheckBE(event.getLookupAction().getLookupType())) {
			param.setBeId(this.beId);
			event.getLookupAction().setBeId(this.beId);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zaldator.erp.core.bean.view.MacViewBean#validateValue(com.zaldator.web.
	 * ValidateEvent)
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		String compId = component.getId();
		Object value = ve.getNewValue();

		// Keeps sDate no later than eDate and eDate no earlier than sDate; equal dates pass, so a
		// range of 1 March to 1 March is valid, while a start of 2 March with an end of 1 March is
		// rejected.
		if (compId.equals("sDate")) {
			if (((Date) value).compareTo((Date) getVariable("eDate")) <= 0) {
				return true;
			}
			return false;
		} else if (compId.equals("eDate")) {
			if (((Date) value).compareTo((Date) getVariable("sDate")) >= 0) {
				return true;
			}
			return false;
		}
		return super.validateValue(ve);
	}

	/**
	 * Resolves the work-done kind from the tranType variable; loads, filter fields and footer
	 * lookups all derive from it.
	 */
	public PjmStaticVar.WorkDone getWorkDone() {
		String tranType = ConvertLib.toString(getVariable("tranType"));
		return PjmStaticVar.WorkDone.getWorkDone(tranType);
	}

	public PjmStaticVar.TreeConfig.TreeType getTreeType() {
		return getWorkDone().getTreeType();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zaldator.erp.core.bean.view.MacViewBean#getFooterLookupSearchType(java.
	 * lang.String, int, java.lang.String)
	 */
	@Override
	public String getFooterLookupSearchType(String tableName, int rowIndex, String columnName) {
		return super.getFooterLookupSearchType(tableName, rowIndex, columnName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zaldator.erp.core.bean.view.MacViewBean#valueChange(com.zaldator.
	 * web.ValueChangeEvent)
	 */
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		String compId = component.getId();

		// A new entity makes the restricted ids and loaded rows stale, so they are dropped; the
		// frozen date and filters are recomputed and the menubar is re-synced before the whole
		// form is redrawn.
		if (component.getId().equals("beList")) {
			mTranList.clear();

			updateFrozenDate();
			updateFilterFields();

			getTableModel("showTable").clear();

			// refresh menubar
			MacBeanUtil.setDefBeId(beId);
			WebUtil.getViewData().setBeId(beId);
			FacesAssistant.getCurrentInstance().execute("if(window.beId){window.beId=" + beId + ";}");

			WebUtil.update(new String[] { "wdBatchGenJLForm" });
		} else if (compId.equals("tranType")) {
			// A new transaction type means a different search module, so the id list, the rows and
			// the filter fields are rebuilt.
			mTranList.clear();
			showTable.clear();
			updateFilterFields();
			WebUtil.update(new String[] { "mTranList", "condFilter" });
		} else if (compId.equals("mergeJL")) {
			WebUtil.update(new String[] { "mainHeader" });
		} else if (compId.equals("jlDateType")) {
			// Switching the voucher-date mode resets the chosen date to the empty time.
			setVariable("jlDate", DateLib.getEmptyTime());
			WebUtil.update(new String[] { "mainHeader" });
		} else if ("jlDoctypeId".equals(compId)) {
			// The document type is copied only into rows that have none yet (value 0), so rows
			// already set keep theirs; a value of 0 or less changes nothing and falls through.
			long jlDoctypeId = ConvertLib.toLong(getVariable("jlDoctypeId"));
			if (jlDoctypeId > 0) {
				for (int i = 1; i <= getShowTable().size(); i++) {
					if (getShowTable().getLong(i, "jlDoctypeId") == 0) {
						getShowTable().setValue(i, "jlDoctypeId", jlDoctypeId);
					}
				}

				MacWebUtil.reloadEditTable("showTable");
				return;
			}
		} else if (MacUtil.isIn(component.getId(),
				new String[] { "lookupField", "comboField", "textField", "decimalField" })) {
			// For the update-field widgets in the header, the field object is read from the
			// component's iterator variable.
			BatchGenJlUpdateField myField = (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vce.getComponent());
			if (myField != null && myField.getDdColumn() != null) {

				Object value = vce.getNewValue();
				// Only fields marked as needing update, with a non-empty value for their column
				// type, are pushed to the rows.
				if (myField.isUpdateNeed()
						&& !FinanceUtil.isUpdateFieldEmptyValue(myField.getDdColumn().getJavaType(), value)) {
					if (getShowTable().size() > 0) { // has valid tran
						String fieldName = myField.getFieldName();
						// The header field doctypeId is stored in the row column jlDoctypeId.
						if (fieldName.equals("doctypeId")) {
							fieldName = "jlDoctypeId"; // fields name sync
						}

						boolean updateTable = false;
						// Every loaded row gets the new value, selected or not, and is flagged
						// with updateIrev.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zaldator.erp.core.bean.view.MacViewBean#dialogCallback(com.zaldator.web
	 * .ViewActionEvent)
	 */
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zaldator.erp.core.bean.view.MacViewBean#actionPerformed(com.zaldator
	 * .web.ViewActionEvent)
	 */
	@Override
	public void actionPerformed(final ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();

		if ("langChanged".equals(vae.getActionCommand())) {
			if (MessLib.isUseI18n("dept", "desc")) {
				setVariable("beList", MacBeanUtil.createBeSelectList());
			}

		} else if (isIn(command, new String[] { "loadTransaction", "loadVoucher", "genVoucher", "revertVoucher" })) {
			// A still-running earlier job is interrupted and awaited before a new one starts, so
			// two jobs never run against the same tables at once.
			checkWaitAction();
			// Long commands run on a fresh worker thread; the key is created first so that the
			// worker and the callback parameter sent to the client share it, and the worker stores
			// its outcome under that key.
			final String longReqKey = LongRequestLib.addLrCache();

			waitThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Loads report true; genVoucher and revertVoucher report their message, and an
					// empty message means success, in which case the table is reloaded in
					// transaction mode before the result is stored, so the after* command sees
					// fresh rows.
					if ("loadTransaction".equals(command)) {
						loadTransaction();
						LongRequestLib.putResult(longReqKey, true);
					} else if ("loadVoucher".equals(command)) {
						loadVoucher();
						LongRequestLib.putResult(longReqKey, true);
					} else if ("genVoucher".equals(command)) {
						String message = genVoucher();
						if (StringLib.isEmpty(message)) {
							loadTransaction();
						}
						LongRequestLib.putResult(longReqKey, message);
					} else if ("revertVoucher".equals(command)) {
						String message = revertVoucher();
						if (StringLib.isEmpty(message)) {
							loadTransaction();
						}
						LongRequestLib.putResult(longReqKey, message);
					}
				}
			});

			waitThread.start();
			FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
		} else if (isIn(command, new String[] { "afterLoadTransaction", "afterLoadVoucher" })) {
			// Follow-up commands sent after a worker ends; the load commands only redraw the
			// table.
			WebUtil.update(new String[] { "showTable" });
		} else if (isIn(command, new String[] { "afterGenVoucher", "afterRevertVoucher" })) {
			// Reads the stored message by the key the client sends back; nothing is shown if the
			// cache entry is gone.
			String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
			LongRequestCache longReqCache = LongRequestLib.getCache(longReqKey);
			if (longReqCache != null) {
				String message = ConvertLib.toString(longReqCache.getResult());
				// An empty message means success; otherwise the message is posted as HTML, which
				// the duplicate-code and missing-period messages rely on for their escaped codes
				// and links.
				if (StringLib.isEmpty(message)) {

					WebUtil.update(new String[] { "showTable" });
					MessageUtil.postMessage(CawGlobal.getMess("ce01_core.completed"));
				} else {
					MessageUtil.postHtmlMessage(message);
				}
			}
		} else if (vae.getComponent() instanceof EditTable) {
			// Button cells inside the edit table act on the row under the cursor.
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = eTable.getCellRow();

			if ("viewTranList".equals(command)) {
				viewTranList(rowIndex);
			} else if ("viewVoucher".equals(command)) {
				// Opens this row's voucher by its jlId.
				Map<String, Object> paras = new HashMap<String, Object>();
				paras.put("id", showTable.getLong(rowIndex, "jlId"));
				WebUtil.openFrame("viewExtJl", paras);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zaldator.erp.core.bean.view.MacViewBean#getFooterLookupType(java.lang.String,
	 * int, java.lang.String)
	 */
	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		// tranId lookups use the row's own module; footerId uses the cost footer for AP and the
		// price footer for AR; every other case goes to the parent.
		if (tableName.equals("showTable")) {
			if (columnName.equals("tranId")) {
				return showTable.getValueStr(rowIndex, "module");
			} else if (columnName.equals("footerId")) {
				if (getWorkDone() == PjmStaticVar.WorkDone.WorkDoneAP) {
					return "pjmfCostFooter";
				} else if (getWorkDone() == PjmStaticVar.WorkDone.WorkDoneAR) {
					return "pjmfPriceFooter";
				}
			}
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		// Transaction-only columns show after loadTransaction and voucher columns show after
		// loadVoucher.
		if (tableName.equals("showTable")) {
			if (isIn(columnName, new String[] { "accdfId", "faFooterType" })) {
				return actionCommand.equals("loadTransaction");
			} else if (isIn(columnName, new String[] { "jlCode", "jlDate", "viewTranList", "viewVoucher" })) {
				return actionCommand.equals("loadVoucher");
			}
		}
		return super.footerCellVisible(tableName, columnName);
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if (tableName.equals("showTable")) {
			// The select box is editable only in either load mode and only when the frozen date
			// falls strictly before the row's v_tranDate; with a frozen date of 31 Jan, a row
			// dated 1 Feb can be picked and a row dated 31 Jan cannot.
			if (columnName.equals("select")) {
				boolean lock = ((Date) getVariable("frozenDate")).before((Date) showTable.getValue(rowIndex, "v_tranDate"));
				if (isIn(actionCommand, new String[] { "loadTransaction", "loadVoucher" }) && lock) {
					return true;
				} else {
					return false;
				}
			} else if (columnName.equals("viewTranList")) {
				// The row-list button is enabled only on rows whose tranId is 0.
				if (showTable.getLong(rowIndex, "tranId") == 0) {
					return true;
				} else {
					return false;
				}
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	/**
	 * The frozen date is lockDateAc from the first row of the entity's global setting, or the
	 * empty time when the entity has no setting.
	 */
	public void updateFrozenDate() {
		SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
		if (beFile != null && beFile.size() > 0) {
			setVariable("frozenDate", (Date) beFile.getValue(1, "lockDateAc"));
		} else {
			setVariable("frozenDate", DateLib.getEmptyTime());
		}
	}

	public void updateFilterFields() {
		// Both filter objects are reset first, so a module without search info leaves an empty
		// filter instead of the old module's criteria.
		setFilterData(new FilterGroupDto());
		setFilterFields(new FilterFieldData());

		String moduleName = getWorkDone().getModuleName();
		if (CawGlobal.getSearchInfo(moduleName) == null) {
			return;
		}

		SearchFormatSrc formatData = StLookupLib.getFormatSrc(moduleName);
		if (formatData != null) {
			List<SearchField> fields = formatData.getCondFields();
			if (fields != null && !fields.isEmpty()) {
				FilterFieldData fieldInfo = new FilterFieldData();
				// Folder entries become groups and the others become fields with their pattern;
				// each keeps its parent key so the tree nests.
				for (SearchField field : fields) {
					if (field.isFolder()) { // group
						fieldInfo
								.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
					} else { // field
						fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(),
								field.getPattern()));
					}
				}
				setFilterFields(fieldInfo);
			}
		}
	}

	/**
	 * Combines the user's filter criteria with an id-in condition for mTranList when that list is
	 * not empty.
	 */
	public List<FormatCond> getTranConds() {
		List<FormatCond> conds = ListLib.newList();
		if (filterData.getCriterias().size() > 0) {
			conds = StLookupLib.filter2Cond(filterData);
		}
		if (mTranList.size() > 0) {
			// The leading -1 keeps the list well formed; ids 12 and 15 give -1,12,15.
			StringBuffer buf = new StringBuffer("-1");
			for (Long tranId : mTranList) {
				buf.append("," + tranId);
			}
			conds.add(MacUtil.simpleCond("id", "in", buf.toString()));
			return conds;
		}
		return conds;
	}

	/**
	 * showTable is cleared first, so a missing EJB or an empty result leaves no rows; otherwise it
	 * is filled from the work-done EJB using the page dates and getTranConds.
	 */
	public void loadTransaction() {
		actionCommand = "loadTransaction";
		showTable.clear();

		WorkDoneAcLocal ejb = PjmAcEJBLib.getWorkDoneAcEJB();
		if (ejb == null) {
			return;
		}
		SqlTable dataTable = ejb.loadTran(beId, getWorkDone(), getTranConds(), (Date) getVariable("sDate"),
				(Date) getVariable("eDate"));
		if (dataTable != null && dataTable.size() > 0) {
			// Caches each account definition's voucher rule, so each accdfId is looked up only
			// once per load.
			Map<Long, Boolean> indMap = new HashMap<Long, Boolean>();

			SqlTableLib.append(showTable, dataTable);
			for (int i = 1; i <= showTable.size(); i++) {
				long accdfId = showTable.getLong(i, "accdfId");
				if (indMap.containsKey(accdfId)) {
					showTable.setValue(i, "indVoucher", indMap.get(accdfId));
				} else {
					boolean indVoucher = false;
					SqlTable mainRule = FinanceUtil.getVoucherRuleMainTable(accdfId);
					if (mainRule != null && mainRule.size() > 0) {
						// A row gets its own voucher when its rule's batchOption is transaction;
						// expired rows are forced to their own voucher just below, whatever the
						// rule says.
						indVoucher = mainRule.getValueStr(1, "batchOption").equals("transaction");
					}
					showTable.setValue(i, "indVoucher", indVoucher);
					indMap.put(accdfId, indVoucher);
				}

				if (showTable.getBoolean(i, "expired")) {
					showTable.setValue(i, "indVoucher", true);
				}

				// The module caption falls back to the work-done module when the row's module is
				// not registered.
				String module = showTable.getValueStr(i, "module");
				if (CawGlobal.getModule(module) != null) {
					showTable.setValue(i, "moduleMess", CawGlobal.getModule(module).getMess());
				} else {
					showTable.setValue(i, "moduleMess", CawGlobal.getModule(getWorkDone().getModuleName()).getMess());
				}

				// The v_tranDate copy feeds the frozen-date check in footerCellEditable.
				showTable.setValue(i, "v_tranDate", showTable.getValue(i, "tranDate"));
			}
			// Orders rows by tranId, then by tranDate.
			MacSqlTableLib.changeOrder(showTable, new String[] { "tranId", "tranDate" });
		}

	}

	/**
	 * The EJB returns a list whose first table holds the voucher rows and whose second holds the
	 * links; a list with fewer than two tables, or an empty first table, leaves both tables empty.
	 */
	public void loadVoucher() {
		actionCommand = "loadVoucher";
		showTable.clear();
		subTable.clear();

		WorkDoneAcLocal ejb = PjmAcEJBLib.getWorkDoneAcEJB();
		if (ejb == null) {
			return;
		}
		List<SqlTable> results = ejb.loadVoucher(beId, getWorkDone(), getTranConds(), (Date) getVariable("sDate"),
				(Date) getVariable("eDate"));
		if (results != null && results.size() > 1 && results.get(0) != null && results.get(0).size() > 0) {

			SqlTableLib.append(showTable, results.get(0));
			SqlTableLib.append(subTable, results.get(1));

			for (int i = 1; i <= showTable.size(); i++) {

				String module = showTable.getValueStr(i, "module");
				if (CawGlobal.getModule(module) != null) {
					showTable.setValue(i, "moduleMess", CawGlobal.getModule(module).getMess());
				} else {
					// Unregistered modules show their raw name.
					showTable.setValue(i, "moduleMess", module);
				}

				// v_tranDate is copied before tranDate is blanked, so the frozen-date check still
				// sees the real date.
				showTable.setValue(i, "v_tranDate", showTable.getValue(i, "tranDate"));

				// Rows with tranId 0 get the empty time as their tranDate.
				if (showTable.getLong(i, "tranId") == 0) {
					showTable.setValue(i, "tranDate", DateLib.getEmptyTime());
				}
			}

			for (int i = 1; i <= subTable.size(); i++) {
			}
		}

	}

	/**
	 * Copies the selected rows into a work table, assigns journal codes, checks that every date
	 * involved falls in an enabled accounting period and hands the table to the voucher EJB. It
	 * returns the EJB's message, or the first error found, which stops the run.
	 */
	public String genVoucher() {
		// build tranTable for selected trans
		SqlTable tempTable = showTable.genEmptyTable();
		// Appends only the rows whose select flag is set.
		ITableAppend append = new TableAppendAuto(tempTable, showTable) {

			public boolean condition() {
				return showTable.getBoolean(incRow, "select");
			}
		};
		append.action();
		if (tempTable.size() == 0) {
			return CawGlobal.getMess("ce01_ac.noTranSelected");
		}

		// Flag set below; rows where it is true get their jlCode blanked.
		tempTable.addField(new SqlTableField("reGenJlCode", Boolean.class));

		Map<Long, Boolean> indMap = new HashMap<Long, Boolean>();
		Map<Long, Integer> serialMap = new HashMap<Long, Integer>();
		int serialno = 0;
		StringBuffer jlIds = new StringBuffer("-1");
		// For own-voucher rows that have no code yet, or for every own-voucher row when jlCodeType
		// is useFormat, the rule decides: when neither indVoucherFormat nor a batchOption of
		// module holds, reGenJlCode is true and jlCode is blanked. All other rows get a numbered
		// code built from tranCode.
		for (int i : tempTable) {
			if (tempTable.getBoolean(i, "indVoucher")
					&& (StringLib.isEmpty(tempTable.getValueStr(i, "jlCode")) || getVariable("jlCodeType").equals("useFormat"))) {
				long accdfId = tempTable.getLong(i, "accdfId");
				boolean indVoucherFormat = false;
				if (indMap.containsKey(accdfId)) {
					indVoucherFormat = indMap.get(accdfId);
				} else {
					SqlTable mainRule = FinanceUtil.getVoucherRuleMainTable(accdfId);
					if (mainRule != null && mainRule.size() > 0) {
						indVoucherFormat = mainRule.getBoolean(1, "indVoucherFormat");
						if ("module".equals(mainRule.getValueStr(1, "batchOption"))) {
							indVoucherFormat = true;
						}
					}
					indMap.put(accdfId, indVoucherFormat);
				}
				tempTable.setValue(i, "reGenJlCode", !indVoucherFormat);
			}

			if (tempTable.getBoolean(i, "reGenJlCode")) {
				tempTable.setValue(i, "jlCode", "");
			} else {
				// Serials are tracked per tranId: the first row for a transaction searches from 1,
				// and later rows continue after the last serial used. With tranCode WD10 and
				// tranId 7, the first row gets WD10001 if that code is free, and the next row for
				// tranId 7 searches from 2 and gets WD10002.
				long tranId = tempTable.getLong(i, "tranId");
				if (serialMap.containsKey(tranId)) {
					serialno = serialMap.get(tranId);
					serialno++;
				} else {
					serialno = 0;
				}
				String tranCode = tempTable.getString(i, "tranCode");
				serialno = getNewJlCode(serialno, tranCode, tranId);
				String specificTranCode = tranCode + StringUtils.leftPad(serialno + "", 3, '0');
				if (serialno == 0) {
					specificTranCode = tranCode;
				}
				// A non-empty module name from checkCodeUsed means the code is taken; the error
				// names the code, HTML-escaped and quoted for replaceFirst, and the module that
				// holds it.
				String ce01Module = PjmAcEJBLib.getProjectAcBaseEJB().checkCodeUsed(getBeId(), specificTranCode,
						(String) getVariable("tranType"), tranId, "accDFE");

				if (!StringLib.isEmpty(ce01Module)) {
					String retMessage = CawGlobal.getMess("ce01_ac.duplicatedJVCode");
					String dupModuleMess = "";
					Module dupModule = CawGlobal.getModule(ce01Module);
					if (dupModule != null) {
						dupModuleMess = dupModule.getMess();
					}
					retMessage = retMessage.replaceFirst("%tranCode%",
							Matcher.quoteReplacement(StringEscapeUtils.escapeHtml(specificTranCode)));
					retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(dupModuleMess));
					return retMessage;
				}

				tempTable.setValue(i, "jlCode", specificTranCode);
				// Stores the serial so the next row of the same transaction is numbered after it.
				serialMap.put(tranId, serialno);
			}

			// Collects the ids of existing vouchers; the -1 seed keeps the in-list valid when
			// there are none.
			long tranJlId = tempTable.getLong(i, "tranJlId");
			if (tranJlId > 0) {
				jlIds.append("," + tranJlId);
			}

			// Each row's transaction date must fall in an enabled accounting period; otherwise the
			// missing periods are reported, with %module% replaced by a link that opens the period
			// setting for this entity, and the JSON's double quotes turned to single quotes so it
			// fits inside the onclick attribute.
			Date tDate = (Date) tempTable.getObject(i, "tranDate");
			SqlTable mainAccPrd = MacUtil.getAccprdTable(beId, tDate);
			if (!FinanceUtil.isEnablePeriodExists(beId, mainAccPrd)) {
				List<String> missingPeriods = FinanceUtil.notExistsPeriod(beId, mainAccPrd);
				String errorMsg = FinanceUtil.getAccPrdMissingError(missingPeriods);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("beId", getBeId());
				params.put("postingModuleName", "workDone");
				errorMsg = errorMsg.replace("%module%",
						"<a onclick=\"top.myApp.openFrame('accountPeriod'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">"
								+ CawGlobal.getMess("ce01_core.accountPeriodSetting") + "</a>");
				return errorMsg;
			}
		}

		// Detail lines of the vouchers already linked to the selected rows go through the same
		// period check on their own dates.
		SqlTable extdetailt = ErpQueryUtil.searchDataByCond("extdetailt", "hId in (" + jlIds.toString() + ")");

		for (int i : extdetailt) {
			Date tDate = (Date) extdetailt.getObject(i, "tDate");
			SqlTable mainAccPrd = MacUtil.getAccprdTable(beId, tDate);
			if (!FinanceUtil.isEnablePeriodExists(beId, mainAccPrd)) {
				List<String> missingPeriods = FinanceUtil.notExistsPeriod(beId, mainAccPrd);
				String errorMsg = FinanceUtil.getAccPrdMissingError(missingPeriods);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("beId", getBeId());
				params.put("postingModuleName", "workDone");
				errorMsg = errorMsg.replace("%module%",
						"<a onclick=\"top.myApp.openFrame('accountPeriod'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">"
								+ CawGlobal.getMess("ce01_core.accountPeriodSetting") + "</a>");
				return errorMsg;
			}
		}

		// If the voucher EJB is missing, the saveFail message is returned.
		VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
		if (voucherEJB != null) {
			return voucherEJB.batchGenJLVoucher(beId, false, true, false, "ext", tempTable);
		}
		return CawGlobal.getMess("saveFail");
	}

	/**
	 * Returns the first serial, starting from the given value (0 counts as 1) and going up to 999,
	 * whose code (tranCode plus a three-digit serial) has no extmaint row, or whose row has an
	 * empty ce01Module. If every serial up to 999 is taken, the loop ends and 1000 is returned.
	 */
	private Integer getNewJlCode(int serialno, final String tranCode, final long tranId) {
		String specificTranCode = "";
		if (serialno == 0) {
			serialno = 1;
		}
		// Each candidate costs one query: a start of 2 with tranCode AB tries AB002, then AB003,
		// and so on.
		for (; serialno < 1000; serialno++) {
			specificTranCode = tranCode + StringUtils.leftPad(serialno + "", 3, '0');
			StringBuilder sb = new StringBuilder();
			// quotes are doubled so the code stays a single SQL literal
			sb.append("select beId, ce01Module, id, sumJLId, batchGen from extmaint where code = '"
					+ specificTranCode.replace("'", "''") + "'");

			MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
			if (searchEJB != null) {
				// With allowBeCodeDup set in the extjl auto-code setting, only codes belonging to
				// this beId count as taken.
				SqlTable setting = searchEJB.searchDataByCode("autogencode", "extjl");
				if (setting != null && setting.size() > 0 && setting.getBoolean(1, "allowBeCodeDup")) {
					sb.append(" and beId = " + beId);
				}
			}

			sb.append(";");
			SqlTable table = PjmAcEJBLib.getProjectAcBaseEJB().getSqlResult(sb.toString());

			if (!SHOUtil.hasData(table) || StringLib.isEmpty(table.getValueStr(1, "ce01Module"))) {
				break;
			}
		}

		return serialno;
	}

	/**
	 * Collects the selected voucher rows and, through the jlIds gathered while filtering, their
	 * link rows from subTable, then passes both to the voucher EJB to revert. No selection gives
	 * noTranSelected and a missing EJB gives deleteFail.
	 */
	public String revertVoucher() {
		final HashSet<Long> jlSet = new HashSet<Long>();
		// build tranJlTable for selected trans
		SqlTable tempTable = showTable.genEmptyTable();
		ITableAppend append = new TableAppendAuto(tempTable, showTable) {

			public boolean condition() {
				// The filter records each selected jlId as a side effect, so the second pass can
				// pick the matching link rows.
				boolean status = showTable.getBoolean(incRow, "select");
				if (status) {
					jlSet.add(showTable.getLong(incRow, "jlId"));
				}
				return status;
			}
		};
		append.action();
		if (tempTable.size() == 0) {
			return CawGlobal.getMess("ce01_ac.noTranSelected");
		}

		// build subTable for selected trans
		SqlTable tempSub = subTable.genEmptyTable();
		append = new TableAppendAuto(tempSub, subTable) {

			public boolean condition() {
				return jlSet.contains(subTable.getLong(incRow, "jlId"));
			}
		};
		append.action();

		VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
		if (voucherEJB != null) {
			return voucherEJB.revertGenJLVoucher(beId, "ext", tempTable, tempSub);
		}
		return CawGlobal.getMess("deleteFail");
	}

	/**
	 * Shows the transactions linked to this row's voucher (the subTable rows with the same jlId)
	 * in a browse dialog of the row's module, with tranId as a lookup column and tranDate as a
	 * date column.
	 */
	public void viewTranList(int rowIndex) {
		long jlId = showTable.getLong(rowIndex, "jlId");
		SqlTable tempSub = subTable.genEmptyTable();
		ITableAppend append = new TableAppendAuto(tempSub, subTable) {

			public boolean condition() {
				if (subTable.getLong(incRow, "jlId") == jlId) {
					return true;
				} else {
					return false;
				}
			}
		};
		append.action();

		String moduleName = showTable.getValueStr(rowIndex, "module");
		List<BrowseItem> browseItems = new ArrayList<BrowseItem>();
		browseItems.add(new BrowseItem("tranId", "cawLookup", "ce01_core.tranCode", moduleName));
		browseItems.add(new BrowseItem("tranDate", "cawDate", "ce01_core.tranDate", "Date"));
		BrowserData bData = new BrowserData();
		bData.setBrowseData(tempSub);
		bData.setBrowseItems(browseItems);

		MacWebUtil.showBrowseDialog(moduleName, bData);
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

	public List<Long> getmTranList() {
		return mTranList;
	}

	public void setmTranList(List<Long> mTranList) {
		this.mTranList = mTranList;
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

	/**
	 * The batch-number column is shown when batch numbers are enabled for the current entity.
	 */
	public boolean getShowBatchNo() {
		return FinanceUtil.isEnabledBatchNo(getBeId());
	}

	/**
	 * Interrupts a worker that is still alive and waits for it to end; if this thread is
	 * interrupted while waiting, its interrupt flag is set again and it stops waiting.
	 */
	private void checkWaitAction() {
		if (waitThread != null && waitThread.isAlive()) {
			waitThread.interrupt();
			try {
				waitThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

}
