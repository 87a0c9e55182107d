/*
 * Runs a budget entry screen with one header row holding date, staff, department and period ids,
 * and an editable footer table of account lines. Each line carries a currency, a rate, a foreign
 * amount and a debit or credit domestic amount. On create, read and refresh, prepareData adds
 * display-only footer columns and splits the stored domAmt into drAmt or crAmt by the sign in c_d;
 * beforeSaveAction folds them back into domAmt. Cell edits come through validateValue, valueChange
 * and actionPerformed, which keep amt, rate and the domestic amounts in step and fill blanks from
 * the row above. Period ids pass through view variables: chkPeriod stores them, and
 * processTDateChanged or updatePeriod then copies them, so chkPeriod must run first. Dialog
 * answers for the duplicate browser, date replacement, rate propagation and account lookups return
 * through dialogCallback.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.share.aitype.AITypeHandler;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BudgetUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acBudget")
@ViewScoped
public class BudgetBean extends FinanceModuleBean {

	private static final long serialVersionUID = 4237762637028456231L;

	// Dr/Cr column labels
	private String drAmtLabel = "";
	private String crAmtLabel = "";
	/**
	 * Cached lookup for the header staff; getDefaultStaffDto fetches it again only when its id no
	 * longer matches the header's staffId.
	 */
	private StLookupDto defaultStaffDto = new StLookupDto();
	private StLookupDto defaultCNDeptDto = new StLookupDto();
	/**
	 * Cached lookup for the domestic currency. duplicate_transaction also reads its code for a
	 * column heading, so the heading shows the currency last requested through getDefaultDCurDto.
	 */
	private StLookupDto defaultDCurDto = new StLookupDto();
	/**
	 * Both period flags start true and are overwritten from the cached period setting in
	 * prepareData. They control whether chkPeriod requires a period, whether period ids are
	 * written to header and rows, and whether the header period fields are rendered.
	 */
	private Boolean monthlyPeriodEnable = true;
	private Boolean weeklyPeriodEnable = true;
	/**
	 * Account ids returned by getAccountList when an account lookup gives several rows. The
	 * tablelookup branch of dialogCallback hands them to assignAccount for the following rows and
	 * keeps what that call returns.
	 */
	List<Long> accList = new ArrayList<>();

	@Override
	protected void initialized() {
		// The labels are built only after the base class has initialized, because getDomSym reads
		// the domestic currency id.
		super.initialized();
		updateLable();
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);

		// A new entry's date is capped at the last account-period date of its business entity. For
		// example, a date after that last date is moved back to it; a null last date leaves the
		// date alone.
		Date lastDate = MacUtil.getAccprdLastDate(getMainData().getLong(1, "beId"));
		if (lastDate != null) {
			if (((Date)getMainData().getObject(1, "tDate")).after(lastDate)) {
				getMainData().setValue(1, "tDate", lastDate);
			}
		}
		// chkPeriod also resets the monthlyPeriodId and weeklyPeriodId view variables and fills
		// them on success. When it fails, the posted HTML message links to the account period
		// setting, passing beId and module as JSON. The JSON's double quotes become single quotes
		// so they fit inside the double-quoted onclick attribute.
		if(!chkPeriod((Date) getMainData().getValue(1, "tDate"))) {
			SqlTable accPrdTable = MacUtil.getAccprdTable(getBeId(), (Date) getMainData().getValue(1, "tDate"));
			String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(getBeId(), accPrdTable));
			Map<String, Object> params = new HashMap<>();
			params.put("beId", getBeId());
			params.put("postingModuleName", getModule());
			String message = errorMsg.replace("%module%", "<a onclick=\"top.myApp.openFrame('accountPeriod'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") +  "]</a>");
			MessageUtil.postHtmlMessage(message, false, true);
		}

		// Must follow chkPeriod, which leaves the period variables at 0 when the check fails or
		// finds no period row. Enabled header period ids then become 0.
		processTDateChanged();

		// footerDefault copies this timestamp into every new footer row.
		getMainData().setValue(1, "createDatetime", DateLib.getCurDate());
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// The footer is prepared only when the action's status parameter is true; the default is
		// false.
		if(action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
			updateSign();
			setDefType();
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
	}

	@Override
	protected boolean beforeSaveAction(ModuleAction action) {
		// Reverses the split done in prepareData. c_d 1 takes crAmt and any other value takes
		// drAmt, so the stored amount is unsigned and the side lives in c_d. Example: c_d 1 with
		// crAmt 150 saves domAmt 150.
		SqlTable footer = getMainFooter();
		if (footer != null && footer.size() > 0) {
			for (int i = 1; i <= footer.size(); i++) {
				int cd = footer.getInteger(i, "c_d");
				if (cd == 1) {
					footer.setValue(i, "domAmt", footer.getDouble(i, "crAmt"));
				} else {
					footer.setValue(i, "domAmt", footer.getDouble(i, "drAmt"));
				}
			}
		}
		return super.beforeSaveAction(action);
	}

	/**
	 * Runs on every create, read and refresh, so the fields below are added each time before they
	 * are filled.
	 */
	private void prepareData(ModuleAction action) {
		getMainFooter().addField(new SqlTableField("accName", String.class));
		getMainFooter().addField(new SqlTableField("drAmt", Double.class));
		getMainFooter().addField(new SqlTableField("crAmt", Double.class));
		getMainFooter().addField(new SqlTableField("isFixedCur", Boolean.class));

		// Lookup captions are shown only for non-zero ids.
		if(getMainData().getLong(1, "staffId") != 0L) {
			setLookupShow("staff", getDefaultStaffDto());
		}
		if(getMainData().getLong(1, "cnDeptId") != 0L) {
			setLookupShow("cnDept", getDefaultCNDeptDto());
		}
		if(getMainData().getLong(1, "beId") != 0L) {
			setLookupShow("dcur", getDefaultDCurDto(getDomCurId()));
		} else {
			SqlTable beTable = ErpQueryUtil.searchData("beId");
			if(beTable != null && beTable.size() > 0) {
				setLookupShow("dcur", getDefaultDCurDto(MacUtil.getDomCurId(beTable.getLong(1, "id"))));
			}
		}
		// A zero rate is replaced by 1.
		if (getMainData().getDouble(1, "rate") == 0) {
			getMainData().setValue(1, "rate", 1);
		}
		updateAccName();

		// Shows each stored domAmt in the column its sign picks: c_d 1 fills crAmt, anything else
		// fills drAmt. The other column keeps whatever value it had.
		for (int i = 1; i <= getMainFooter().size(); i++) {
			if (getMainFooter().getInteger(i, "c_d") == 1) {
				getMainFooter().setValue(i, "crAmt", getMainFooter().getDouble(i, "domAmt"));
			} else {
				getMainFooter().setValue(i, "drAmt", getMainFooter().getDouble(i, "domAmt"));
			}
		}

		// account period setting may disable the weekly and monthly period
		Long beId = getEntity().getMainData().getLong(1, "beId");
		// The cache must exist and hold an entry for this beId. Otherwise both flags keep their
		// previous values, which are true on a fresh bean.
		if(CawCache.isCacheExist("erp_accPrdSetting") && CawCache.getObject("erp_accPrdSetting", beId) != null )
		{
			SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
			if(accPrdSetting != null && accPrdSetting.size() > 0) {
				monthlyPeriodEnable = accPrdSetting.getBoolean(1, "monthlyEnable");
				weeklyPeriodEnable = accPrdSetting.getBoolean(1, "weeklyEnable");
				// Header period fields are hidden when disabled, and their ids are the main table
				// name plus "_monthlyPeriodId" or "_weeklyPeriodId".
				WebUtil.setRendered(monthlyPeriodEnable, getMTName() + "_monthlyPeriodId");
				WebUtil.setRendered(weeklyPeriodEnable, getMTName() + "_weeklyPeriodId");
				WebUtil.update(getMTName() + "_monthlyPeriodId", getMTName() + "_weeklyPeriodId");
			}
		}

		setVariable("sf", SFUtil.isFlagEnable("l"));
	}

	private void updateAccName() {
		// Collects the distinct non-zero account ids, fetches those accounts with their curId in
		// one search, and indexes them by id string. Each footer row then finds its account
		// through seek, where a result above 0 is a match. Rows with no match keep their previous
		// accName and isFixedCur.
		List<Long> idList = new ArrayList<>();
		SqlTable account = MacSqlTableLib.selectDistinctTable(getMainFooter(), "accId");
		if (account != null && account.size() > 0) {
			for (int i = 1; i <= account.size(); i++) {
				if(account.getLong(i, "accId") != 0L) {
					idList.add(account.getLong(i, "accId"));
				}
			}
			if (idList.size() > 0) {
				List<String> extraFields = ListLib.newList();
				extraFields.add("curId");
				SqlTable accList = ErpQueryUtil.searchData("nGroupAcc", idList, extraFields);
				TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "id");
					}
				};
				accStaticIndex.action();
				int accIndex = 0;
				for (int i = 1; i <= getMainFooter().size(); i++) {
					accIndex = accStaticIndex.seek(getMainFooter().getValueStr(i, "accId"));
					if (accIndex > 0) {
						getMainFooter().setValue(i, "accName", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
						// Accounts with a non-zero currency lock the row's currency, as checked in
						// footerCellEditable. This loop never sets isFixedCur back to false.
						if (accList.getLong(accIndex, "curId") != 0L) {
							getMainFooter().setValue(i, "isFixedCur", true);
						}
					}

				}
			}

		}
	}

	@Override
	public String getFooterCellStyleClass(String tableName, int rowIndex, String columnName) {
		// Negative values in amt, drAmt or crAmt get the "negativeAmtColor" class; every other
		// cell uses the base style.
		if (tableName.equals(getFTName())) {
			if (columnName.equals("amt") || columnName.equals("drAmt") || columnName.equals("crAmt")) {
				SqlTable footer = getEntity().getData(getFTName());
				if(footer.getDouble(rowIndex, columnName) < 0) {
					return "negativeAmtColor";
				}
			}
		}
		return super.getFooterCellStyleClass(tableName, rowIndex, columnName);
	}

	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		if(tableName.equals(getFTName()))
		{
			SqlTable footer = getMainFooter();
			// The customer lookup type follows the row's debtorType when an AI type of that name
			// exists, otherwise it falls back to "approvedSalesCus". The vendor column works the
			// same way with creditorType.
			if("cusId".equals(columnName)) {
				String curAIType = footer.getString(rowIndex, "debtorType");
				if (AITypeUtil.isAITypeExists(curAIType)) {
					return AITypeUtil.getAIType(curAIType).getFooterLookupType();
				} else {
					return "approvedSalesCus";
				}
			}
			else if ("venId".equals(columnName)) {
				String curAIType = footer.getString(rowIndex, "creditorType");
				if (AITypeUtil.isAITypeExists(curAIType)) {
					return AITypeUtil.getAIType(curAIType).getFooterLookupType();
				} else {
					return "approvedSalesVen";
				}
			}
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		SqlTable footer = getEntity().getData(tableName);
		if (footer != null) {
			if (getFTName().equals(tableName)) {
				// A reconciled row is locked in every column of the budget footer.
				if(footer.getBoolean(rowIndex, "reconciled")) {
					return false;
				}
				if("rate".equals(columnName)) {
					// Rate is editable only when the row currency differs from the domestic one,
					// whose rate stays 1.
					return !footer.getValue(rowIndex, "curId").equals(getDomCurId());
				} else if("curId".equals(columnName)) {	// currency of a fixed-currency account cannot be changed
					return !footer.getBoolean(rowIndex, "isFixedCur");
				}
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public void footerDefault(String tableName, int rowIndex) {
		// A new row inherits the header date, staff, departments, periods and creation time. It
		// defaults to customer and vendor types, the debit side (c_d -1) and a zero amount.
		super.footerDefault(tableName, rowIndex);

		SqlTable footer = getEntity().getData(tableName);
		if (getFTName().equals(tableName)) {
			footer.setValue(rowIndex, "tDate", getMainData().getValue(1, "tDate"));
			footer.setValue(rowIndex, "staffId", getMainData().getValue(1, "staffId"));
			footer.setValue(rowIndex, "cnDeptId", getMainData().getValue(1, "cnDeptId"));
			footer.setValue(rowIndex, "virDeptId", getMainData().getValue(1, "virDeptId"));
			footer.setValue(rowIndex, "monthlyPeriodId", getMainData().getValue(1, "monthlyPeriodId"));
			footer.setValue(rowIndex, "weeklyPeriodId", getMainData().getValue(1, "weeklyPeriodId"));
			footer.setValue(rowIndex, "createDatetime", getMainData().getValue(1, "createDatetime"));
			footer.setValue(rowIndex, "debtorType", "cus");
			footer.setValue(rowIndex, "creditorType", "ven");
			footer.setValue(rowIndex, "c_d", -1);

			footer.setValue(rowIndex, "amt", 0.0);

			// Only the first row gets the domestic currency and rate 1. Later rows get currency
			// and rate from the row above through copyAbove or copyAboveNecFields.
			if (rowIndex == 1) {
				footer.setValue(rowIndex, "curId", getDomCurId());
				footer.setValue(rowIndex, "rate", 1);
				footer.setValue(rowIndex, "isFixedCur", false);
			}

		}
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		if (compId.equals(getFTName())) {
			int rowIndex = event.getLookupAction().getRowIndex();
			String colName = event.getLookupAction().getFrom();
			if ("curId".equals(colName)) {
				// Currency choices are filtered by the row's own date.
				setlookupParameter(param, "dcur", getMainFooter().getValueStr(rowIndex, "tDate"));
			}  else if (isIn(colName, "monthlyPeriodId", "weeklyPeriodId")) {
				param.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
			} else if("cusId".equals(colName)) {
				// Customer choices get extra conditions from the handler of the row's debtorType.
				// No conditions are added when that type is unknown.
				String curAIType = getMainFooter().getString(rowIndex, "debtorType");
				if(AITypeUtil.isAITypeExists(curAIType)) {
					AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
					List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());
					param.getAppendConds().addAll(tempFormatCond);
				}
			}

			// An account lookup opened from the accId column is narrowed by the row's accDesc. A
			// "bjm" lookup is narrowed the other way, by the row's accId.
			if (event.getLookupAction().getLookupType().equals("nGroupAcc")) {
				setlookupParameter(param, "nGroupAcc");
				if (event.getLookupAction().getFrom().equals("acbudt_accId")) {
					loadAcctCondFromBjm(param, getMainFooter().getValueStr(rowIndex, "accDesc"), getCoaSetId(), getBeId());
				}
			} else if (event.getLookupAction().getLookupType().equals("bjm")) {
				setlookupParameter(param, "bjm");
				loadBjmCondFromAcct(param, getMainFooter().getLong(rowIndex, "accId"));
			}
		} else {
			// Header period lookups are limited to the current business entity, as footer period
			// lookups are.
			if (isIn(compId, getMTName() + "_monthlyPeriodId", getMTName() + "_weeklyPeriodId")) {
				param.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
			}
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		if (vae.getActionCommand().equals("btn_dupTran")) {
			duplicate_transaction();
		} else if (vae.getActionCommand().equals("langChanged")) {
			updateLable();
			WebUtil.update(getFTName());
		} else if (vae.getActionCommand().startsWith("add_")) {
			// The command has the form "add_<a>_<b>" with at least three parts. The second and
			// third parts go to addRemark along with the "remt" table.
			String[] splits = vae.getActionCommand().split("_");
			MacBeanUtil.addRemark(splits[1], getEntity().getData("remt"), "remt", splits[2], getBeId());

		// Enter and Space keys in footer table
		} else if (vae.getActionCommand().equals("FooterKeyEnterEvent")) {
			if (vae.getComponent().getId().equals(getFTName())) {
				EditTable eTable = (EditTable) vae.getComponent();
				int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
				String columnName = eTable.getCellColumnName();
				// Pressing Enter on an empty amount cell fills it by balancing against the other
				// rows of the same date. On crAmt, a client script then moves editing to the next
				// row, passing 2 as the column argument.
				if (columnName.equals("amt") || columnName.equals("crAmt") || columnName.equals("drAmt")) {
					if(getMainFooter().getDouble(rowIndex, columnName) == 0) {
						autoBalance(rowIndex);
					}
					if (columnName.equals("crAmt")) {
						FacesAssistant.getCurrentInstance().execute("EditTable.editNextRow.call($($.CawFaces.escapeClientId(\"" +
								WebUtil.findComponent(getFTName()).getClientId() + ":jqGrid\"))[0]," +
								eTable.getCellRow() + ", 2);");
					}
				}
			}
		} else if (vae.getActionCommand().equals("FooterKeySpaceEvent")) {
			if (vae.getComponent().getId().equals(getFTName())) {
				EditTable eTable = (EditTable) vae.getComponent();
				int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
				String columnName = eTable.getCellColumnName();
				SqlTable footer = getMainFooter();
				// Space flips the row's side: drAmt and crAmt swap and c_d changes sign. Example:
				// drAmt 100, crAmt 0, c_d -1 becomes drAmt 0, crAmt 100, c_d 1, with amt
				// unchanged.
				if (columnName.equals("drAmt") || columnName.equals("crAmt")) {
					double tempAmt = footer.getDouble(rowIndex, "drAmt");
					footer.setValue(rowIndex, "drAmt", footer.getDouble(rowIndex, "crAmt"));
					footer.setValue(rowIndex, "crAmt", tempAmt);
					footer.setValue(rowIndex, "c_d", footer.getInteger(rowIndex, "c_d") * -1);
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
					MacWebUtil.partialUpdateEditTable(eTable);
				}
			}
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		// An empty header date is rejected outright. A date with no usable period posts the same
		// linked message as afterCreated and is rejected.
		if (ve.getComponent().getId().equals(getMTName() + "_tDate")) {
			if (DateLib.isEmptyDate((Date)ve.getNewValue())) {
				return false;
			}
			// Besides checking, chkPeriod leaves the found period ids in view variables.
			// valueChange then reads them through processTDateChanged or updatePeriod.
			if(!chkPeriod((Date)  ve.getNewValue())) {
				SqlTable accPrdTable = MacUtil.getAccprdTable(getBeId(), (Date) ve.getNewValue());
				String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(getBeId(), accPrdTable));
				Map<String, Object> params = new HashMap<>();
				params.put("beId", getBeId());
				params.put("postingModuleName", getModule());
				String message = errorMsg.replace("%module%", "<a onclick=\"top.myApp.openFrame('accountPeriod'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") +  "]</a>");
				MessageUtil.postHtmlMessage(message, false, true);
				return false;
			}
		} else if (ve.getComponent().getId().equals(getFTName())) {
			EditTable eTable = (EditTable) ve.getComponent();
			if (eTable.getCellColumnName().equals("rate")) {
				// A negative rate is rejected; zero is accepted.
				if(ConvertLib.toDouble(ve.getNewValue()) < 0 ) {
					return false;
				}
			} else if (eTable.getCellColumnName().equals("tDate")) {
				if (DateLib.isEmptyDate((Date)ve.getNewValue())) {
					return false;
				}
				if(!chkPeriod((Date) ve.getNewValue())) {
					SqlTable accPrdTable = MacUtil.getAccprdTable(getBeId(), (Date) ve.getNewValue());
					String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(getBeId(), accPrdTable));
					Map<String, Object> params = new HashMap<>();
					params.put("beId", getBeId());
					params.put("postingModuleName", getModule());
					String message = errorMsg.replace("%module%", "<a onclick=\"top.myApp.openFrame('accountPeriod'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") +  "]</a>");
					MessageUtil.postHtmlMessage(message, false, true);
					return false;
				}
			}
		}
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		String compId = vce.getComponent().getId();
		// Changing the business entity rebuilds the column labels for its domestic currency and
		// reloads the footer.
		if (compId.equals("beSelect")) {
			updateLable();
			MacWebUtil.reloadEditTable(getFTName());
		} else if (compId.equals(getMTName() + "_tDate")) {
			processTDateChanged();

			// dialogCallback takes the field name by cutting the first 11 characters from this id.
			// The prefix made of the main table name and "_" must therefore be 11 characters long
			// to yield "tDate".
			setVariable("DateField", compId);
			String replaceDate = FinanceUtil.getReplaceDate(getBeId());
			// The entity's replace-date setting decides the next step. "ask" opens a yes/no dialog
			// handled in dialogCallback, "always" overwrites every row at once, and any other
			// value leaves the rows alone.
			if ("ask".equals(replaceDate)) {
				WebUtil.askif("DateField", null, CawGlobal.getMess("ce01_core.replaceDateInTable"), "");
			} else if ("always".equals(replaceDate)) {
				for (int i = 1; i <= getMainFooter().size(); i++) {
					getMainFooter().setValue(i, "tDate", getMainData().getValue(1, "tDate"));
					// Disabled periods are written as 0 rather than copied.
					getMainFooter().setValue(i, "monthlyPeriodId", monthlyPeriodEnable ? getMainData().getValue(1, "monthlyPeriodId") : 0L);
					getMainFooter().setValue(i, "weeklyPeriodId", weeklyPeriodEnable ? getMainData().getValue(1, "weeklyPeriodId") : 0L);
				}
				MacWebUtil.reloadEditTable(getFTName());
			}

		} else if (compId.equals(getMTName() + "_curId")) {
			// the header's currency sets its rate as its date does: the domestic currency gives 1
			setRateField();
		} else if (compId.equals(getMTName() + "_createDatetime")) {
			// The header creation time is pushed to every row.
			for (int i = 1; i <= getMainFooter().size(); i++) {
				getMainFooter().setValue(i, "createDatetime", getMainData().getValue(1, "createDatetime"));
			}
			MacWebUtil.reloadEditTable(getFTName());
		// update debit or credit amount in table
		} else if (compId.equals(getFTName())) {
			EditTable eTable = (EditTable) vce.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			String columnName = eTable.getCellColumnName();

			SqlTable footer = getMainFooter();

			if (eTable.getCellColumnName().equals("amt")) {
				// The domestic amount is recomputed only when the tolerance helper returns true,
				// on the side chosen by c_d. Example: amt 100, rate 7.8, c_d -1 gives drAmt 780.00
				// at two decimals.
				if (FinanceUtil.isFooterRowExceedTolerenceLevel(Long.valueOf(getBeId()), footer, rowIndex, "amt","rate","c_d","crAmt","drAmt")) {
					String crDrField = "crAmt";
					if(footer.getInteger(rowIndex, "c_d") == -1) {
						crDrField = "drAmt";
					}
					footer.setValue(rowIndex, crDrField, MathLib.round(footer.getDouble(rowIndex, "amt")* footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
				}
			} else if (eTable.getCellColumnName().equals("drAmt")) {
				// Typing a debit clears the credit and sets c_d to -1. amt is then derived as
				// drAmt / rate, for example 780 / 7.8 = 100, or 0 when the rate is not positive.
				// The credit branch below mirrors this with c_d 1.
				footer.setValue(rowIndex, "crAmt", 0);
				footer.setValue(rowIndex, "c_d", -1);
				if (FinanceUtil.isFooterRowExceedTolerenceLevel(Long.valueOf(getBeId()), footer, rowIndex, "amt","rate","drAmt")) {
					if (footer.getDouble(rowIndex, "rate") > 0.0) {
						footer.setValue(rowIndex, "amt", MathLib.round(footer.getDouble(rowIndex, "drAmt") /  footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
					} else {
						footer.setValue(rowIndex, "amt", 0);
					}
					MacWebUtil.runUdfUpdate(eTable, "amt", getModuleController());
				}
			} else if (eTable.getCellColumnName().equals("crAmt")) {
				footer.setValue(rowIndex, "drAmt", 0);
				footer.setValue(rowIndex, "c_d", 1);
				if (FinanceUtil.isFooterRowExceedTolerenceLevel(Long.valueOf(getBeId()), footer, rowIndex, "amt","rate","crAmt")) {
					if (footer.getDouble(rowIndex, "rate") > 0.0) {
						footer.setValue(rowIndex, "amt", MathLib.round(footer.getDouble(rowIndex, "crAmt") /  footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
					} else {
						footer.setValue(rowIndex, "amt", 0);
					}
					MacWebUtil.runUdfUpdate(eTable, "amt", getModuleController());
				}
			} else if (eTable.getCellColumnName().equals("curId")) {
				// No lookup result sets the rate to 0. Otherwise currency 0 gives rate 0, the
				// domestic currency gives 1, and any other currency takes the budget rate at the
				// row date. The domestic amount is then recomputed as amt × rate on the c_d side.
				SqlTable dcurList = eTable.getLookupResult();
				if (dcurList != null && dcurList.size() > 0) {
					Long curId = footer.getLong(rowIndex, "curId");
					boolean isDomCur = curId.longValue() == getDomCurId().longValue();
					if (curId == 0) {
						footer.setValue(rowIndex, "rate", 0);
					} else if(isDomCur) {
						footer.setValue(rowIndex, "rate", 1);
					} else {
						double budgetRate = BudgetUtil.getBudgetRate(curId, getDomCurId(), (Date)footer.getObject(rowIndex, "tDate"));
						footer.setValue(rowIndex, "rate", budgetRate);
					}
					if(getMainFooter().getInteger(rowIndex, "c_d") == 1)
					{
						getMainFooter().setValue(rowIndex, "crAmt", MathLib.round(getMainFooter().getDouble(rowIndex, "amt") * getMainFooter().getDouble(rowIndex, "rate"), getAmtDecimal()));
					}else if(getMainFooter().getInteger(rowIndex, "c_d") == -1){
						getMainFooter().setValue(rowIndex, "drAmt", MathLib.round(getMainFooter().getDouble(rowIndex, "amt")* getMainFooter().getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
					// Saved so the RateField branch of dialogCallback knows which row's rate to
					// spread.
					setVariable("rowIndex", rowIndex);
				} else {
					footer.setValue(rowIndex, "rate", 0);
				}
			} else if (eTable.getCellColumnName().equals("rate")) {
				if(getMainFooter().getInteger(rowIndex, "c_d") == 1)
				{
					getMainFooter().setValue(rowIndex, "crAmt", MathLib.round(getMainFooter().getDouble(rowIndex, "amt") * getMainFooter().getDouble(rowIndex, "rate"), getAmtDecimal()));
				}else if(getMainFooter().getInteger(rowIndex, "c_d") == -1){
					getMainFooter().setValue(rowIndex, "drAmt", MathLib.round(getMainFooter().getDouble(rowIndex, "amt")* getMainFooter().getDouble(rowIndex, "rate"), getAmtDecimal()));
				}
				setVariable("rowIndex", rowIndex);
			} else if (eTable.getCellColumnName().equals("accId")) {
				// One lookup may return several accounts, which getAccountList places from this
				// row on. copyAbove then fills blanks in each of those rows from the row before
				// it.
				SqlTable accInfo = eTable.getLookupResult();
				if(accInfo != null && accInfo.size() > 0) {
					accList = MacBeanUtil.getAccountList(getTableModel(getFTName()), footer,getFTName(), accInfo,
							eTable, rowIndex, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
					for(int i = 0; i < accInfo.size(); i++) {
						copyAbove(rowIndex + i, false, false);
					}
					MacWebUtil.reloadEditTable(getFTName());
				} else {
					footer.setValue(rowIndex, "accName", "");
					footer.setValue(rowIndex, "isFixedCur", false);
				}

			} else if (eTable.getCellColumnName().equals("accDesc")) {
				// ".." repeats the previous row's description, particular and AI1–AI10. On the
				// first row it does nothing. In every case the account is then looked up from the
				// description.
				if (vce.getNewValue().equals("..")) {
					if (rowIndex > 1) {
						footer.setValue(rowIndex, "accDesc", footer.getValue(rowIndex -1, "accDesc"));
						footer.setValue(rowIndex, "particular", footer.getValue(rowIndex -1, "particular"));
						for(int i = 1; i <= 10; i++) {
							footer.setValue(rowIndex, "AI" + i, footer.getValue(rowIndex -1, "AI" + i));
						}
					}
				// "//" repeats the description of the first row
				} else if (vce.getNewValue().equals("//")) {
					footer.setValue(rowIndex, "accDesc", footer.getValue(1, "accDesc"));
				}
				loadAccIdFromBjm(footer, getFTName(), rowIndex, "accId", "accDesc", getCoaSetId(), null, getBeId());
			} else if (eTable.getCellColumnName().equals("tDate")) {
				// Uses the period ids that chkPeriod stored while validating this date.
				updatePeriod(rowIndex);
			} else if (eTable.getCellColumnName().equals("debtorType")) {
				// Changing the debtor type clears the customer, so a customer chosen under the old
				// type is not kept. The creditor type does the same with the vendor.
				footer.setValue(rowIndex, "cusId", 0);
			} else if (eTable.getCellColumnName().equals("creditorType")) {
				footer.setValue(rowIndex, "venId", 0);
			}
			// Runs after every footer cell change to fill the row's remaining blanks from the row
			// above.
			copyAboveNecFields(rowIndex, columnName);
		}
	}


	public StLookupDto getDefaultStaffDto() {
		// Compares the cached id with the header's and fetches a new lookup only on a mismatch.
		// This saves a search on each render.
		long staffId = getMainData().getLong(1, "staffId");
		if(defaultStaffDto.getId() != staffId) {
			defaultStaffDto = StLookupLib.getDto("staff", staffId);
		}
		return defaultStaffDto;
	}

	public StLookupDto getDefaultCNDeptDto() {
		long cnDeptId = getMainData().getLong(1, "cnDeptId");
		if(defaultCNDeptDto.getId() != cnDeptId) {
			defaultCNDeptDto = StLookupLib.getDto("cnDept", cnDeptId);
		}
		return defaultCNDeptDto;
	}

	public StLookupDto getDefaultDCurDto(long curId) {
		if(defaultDCurDto.getId() != curId) {
			defaultDCurDto = StLookupLib.getDto("dcur", curId);
		}
		return defaultDCurDto;
	}

	@Override
	public String getFTName() {
		return "acbudt";
	}

	private void duplicate_transaction() {
		// Builds the footer's layout plus selection, order, domestic amount and side-label
		// columns. It then copies in only rows with an account and shows them in a browse dialog;
		// the chosen rows come back in dialogCallback's "BrowseDialog" branch.
		SqlTable tempT = getMainFooter().genEmptyTable();
		tempT.addField(new SqlTableField("selected", Boolean.class));
		tempT.addField(new SqlTableField("order", Integer.class));
		tempT.addField(new SqlTableField("domAmt", Double.class));
		tempT.addField(new SqlTableField("mc_d", String.class));

		ITableAppend append = new TableAppendAuto(tempT, getMainFooter()) {
			@Override
			public boolean condition() {
				//not to copy blank transaction
				return getMainFooter().getLong(incRow, "accId") != 0;
			}

			@Override
			public void manualAppend() {
				// srcRow is the new row in tempT and incRow the footer row being copied. The label
				// is credit for c_d 1 and debit otherwise, and domAmt is amt × rate, for example
				// 50 × 2 = 100.
				getSrcData().setValue(srcRow, "mc_d",
						CawGlobal.getMess(getIncData().getInteger(incRow, "c_d") == 1 ? "ce01_core.credit" : "ce01_core.debit"));
				getSrcData().setValue(srcRow, "domAmt", MathLib.round(
						getIncData().getDouble(incRow, "amt") * getIncData().getDouble(incRow, "rate"), getAmtDecimal()));
			}
		};
		append.action();

		BrowserData bData = new BrowserData();
		bData.setBrowseData(tempT);
		bData.setTableHeight(200);
		bData.setDialogWidth(980);

		List<BrowseItem> browseItems = new ArrayList<>();
		browseItems.add(new BrowseItem("selected", "cawCheckbox", "", "", 30, true));
		browseItems.add(new BrowseItem("order", "cawNum", "ce01_core.order", "number4_0", 60, true));
		browseItems.add(new BrowseItem("accId", "cawLookup", "ce01_ac.accCode", "nGroupAcc"));
		browseItems.add(new BrowseItem("accName", "cawText", "ce01_core.accountDesc", "char80"));
		browseItems.add(new BrowseItem("accDesc", "cawText", "ce01_ac.accBDesc", "char80"));
		browseItems.add(new BrowseItem("tDate", "cawDate", "core.date", "date"));
		browseItems.add(new BrowseItem("mc_d", "cawText", "ce01_core.dr_cr", "char80"));
		browseItems.add(new BrowseItem("curId", "cawLookup", "ce01_core.cur", "dcur"));
		browseItems.add(new BrowseItem("rate", "cawNum", "ce01_core.rate", "number15_8"));
		browseItems.add(new BrowseItem("amt", "cawNum", "ce01_core.amt", "number16_2"));
		browseItems.add(new BrowseItem("domAmt", "cawNum", CawGlobal.getMess("ce01_core.amt") + "(" + defaultDCurDto.getCode() + ")", "number16_2"));
		bData.setBrowseItems(browseItems);

		Map dialogVars = new HashMap();
		// Number of times the selection is repeated; the user can change it in the dialog.
		dialogVars.put("nooftime", 1);
		MacWebUtil.showBrowseDialog("jl", dialogVars, bData);
	}

	private void copyAbove(int rowIndex, boolean overwrite, boolean updateRow) {
		// Fills blanks in a row from the row above; with overwrite, every listed field is copied.
		// Currency travels with its rate, customer with debtorType and vendor with creditorType,
		// so each pair stays consistent. Rows 1 and below have no row above and are skipped.
		SqlTable footer = getMainFooter();
		if (rowIndex <= 1) {
			return;
		}
		if(overwrite || StringLib.isEmpty(footer.getString(rowIndex, "accDesc"))) {
			footer.setValue(rowIndex, "accDesc", footer.getValue(rowIndex -1, "accDesc"));
		}
		if(overwrite || footer.getLong(rowIndex, "curId") == 0L) {
			footer.setValue(rowIndex, "curId", footer.getValue(rowIndex -1, "curId"));
			footer.setValue(rowIndex, "rate", footer.getValue(rowIndex -1, "rate"));
		}
		if(overwrite || footer.getLong(rowIndex, "cnDeptId") == 0L) {
			footer.setValue(rowIndex, "cnDeptId", footer.getValue(rowIndex -1, "cnDeptId"));
		}
		if(overwrite || StringLib.isEmpty(footer.getValueStr(rowIndex, "tDate"))) {
			footer.setValue(rowIndex, "tDate", footer.getValue(rowIndex -1, "tDate"));
		}
		if(overwrite || footer.getLong(rowIndex, "monthlyPeriodId") == 0L) {
			footer.setValue(rowIndex, "monthlyPeriodId", footer.getValue(rowIndex -1, "monthlyPeriodId"));
		}
		if(overwrite || footer.getLong(rowIndex, "weeklyPeriodId") == 0L) {
			footer.setValue(rowIndex, "weeklyPeriodId", footer.getValue(rowIndex -1, "weeklyPeriodId"));
		}
		if(overwrite || StringLib.isEmpty(footer.getValueStr(rowIndex, "createDatetime"))) {
			footer.setValue(rowIndex, "createDatetime", footer.getValue(rowIndex -1, "createDatetime"));
		}
		if(overwrite || footer.getLong(rowIndex, "cusId") == 0L) {
			footer.setValue(rowIndex, "cusId", footer.getValue(rowIndex -1, "cusId"));
			footer.setValue(rowIndex, "debtorType", footer.getValue(rowIndex -1, "debtorType"));
		}
		if(overwrite || footer.getLong(rowIndex, "venId") == 0L) {
			footer.setValue(rowIndex, "venId", footer.getValue(rowIndex-1, "venId"));
			footer.setValue(rowIndex, "creditorType", footer.getValue(rowIndex -1, "creditorType"));
		}
		if(overwrite || footer.getLong(rowIndex, "proId") == 0L) {
			footer.setValue(rowIndex, "proId", footer.getValue(rowIndex -1, "proId"));
		}
		if(overwrite || footer.getLong(rowIndex, "staffId") == 0L) {
			footer.setValue(rowIndex, "staffId", footer.getValue(rowIndex -1, "staffId"));
		}
		if(overwrite || footer.getLong(rowIndex, "virDeptId") == 0L) {
			footer.setValue(rowIndex, "virDeptId", footer.getValue(rowIndex -1, "virDeptId"));
		}
		if(overwrite || StringLib.isEmpty(footer.getString(rowIndex, "particular"))) {
			footer.setValue(rowIndex, "particular", footer.getValue(rowIndex -1, "particular"));
		}
		// Covers AI1 up to the configured count, treating 0 as blank.
		for(int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
			if( overwrite || footer.getLong(rowIndex, "AI" + i) == 0) {
				footer.setValue(rowIndex, "AI" + i, footer.getValue(rowIndex -1, "AI" + i));
			}
		}

		// Only when asked, the single row is redrawn in the table. Callers in this class pass
		// false and reload the whole table themselves.
		if(updateRow) {
			UIComponent eTable = WebUtil.findComponent(getFTName());
			if(eTable != null) {
				((EditTable)eTable).fireTableRowUpdate(getTableModel(getFTName()).getRowId(rowIndex));
				MacWebUtil.partialUpdateEditTable((EditTable) eTable);
			}
		}
	}

	// fills empty required fields of the row from the previous row, except the edited column
	private void copyAboveNecFields(int rowIndex, String columnName) {
		SqlTable footer = getMainFooter();
		if (rowIndex <= 1) {
			return;
		}
		if(StringLib.isEmpty(footer.getString(rowIndex, "accDesc")) && !columnName.equals("accDesc")) {
			footer.setValue(rowIndex, "accDesc", footer.getValue(rowIndex -1, "accDesc"));
		}
		// When the currency is filled from above, its rate comes too, and the amount not just
		// typed is derived again. Example: crAmt 200 typed on a row with no currency, above rate
		// 4, gives amt 50. A typed amt instead sets the c_d side to amt × rate.
		if(footer.getLong(rowIndex, "curId") == 0L && !columnName.equals("curId")) {
			footer.setValue(rowIndex, "curId", footer.getValue(rowIndex -1, "curId"));
			footer.setValue(rowIndex, "rate", footer.getValue(rowIndex -1, "rate"));
			if(columnName.equals("amt"))
			{
				String crDrField = "crAmt";
				if(footer.getInteger(rowIndex, "c_d") == -1) {
					crDrField = "drAmt";
				}
				footer.setValue(rowIndex, crDrField, MathLib.round(footer.getDouble(rowIndex, "amt")* footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
			} else if (columnName.equals("crAmt")) {
				if (footer.getDouble(rowIndex, "rate") > 0.0) {
					footer.setValue(rowIndex, "amt", MathLib.round(footer.getDouble(rowIndex, "crAmt") /  footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
				}
			} else if (columnName.equals("drAmt")) {
				if (footer.getDouble(rowIndex, "rate") > 0.0) {
					footer.setValue(rowIndex, "amt", MathLib.round(footer.getDouble(rowIndex, "drAmt") /  footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
				}
			}
		}
		// empty date is taken from the previous row unless the date column itself was edited
		if ((footer.getValue(rowIndex, "tDate") == null || StringLib.isEmpty(footer.getValueStr(rowIndex, "tDate"))) && !columnName.equals("tDate")) {
			footer.setValue(rowIndex, "tDate", footer.getValue(rowIndex -1, "tDate"));
			footer.setValue(rowIndex, "monthlyDate", footer.getValue(rowIndex -1, "monthlyDate"));
			footer.setValue(rowIndex, "weeklyDate", footer.getValue(rowIndex -1, "weeklyDate"));
			footer.setValue(rowIndex, "udfDate", footer.getValue(rowIndex -1, "udfDate"));
		}
	}

	/**
	 * Balances the row against other rows with the same date and an account. Each such row adds
	 * (crAmt + drAmt) × c_d, so credits count positive and debits negative.
	 */
	private void autoBalance(int rowIndex) {
		SqlTable footer = getMainFooter();
		int row = rowIndex;
		TableSumAdapter sum = new TableSumAdapter(footer) {
			@Override
			public boolean condition() {
				return srcRow != row && src.getValue(row, "tDate").equals(src.getValue(srcRow, "tDate")) && src.getLong(srcRow, "accId") != 0L;
			}

			@Override
			public double sumExpr() {
				return MathLib.round((src.getDouble(srcRow, "crAmt") + src.getDouble(srcRow, "drAmt")) * src.getInteger(srcRow, "c_d"), getAmtDecimal());
			}
		};
		// A positive net (more credit) makes this row a debit, otherwise a credit. Example: other
		// credits 300, debits 100 give net 200, so c_d -1, drAmt 200 and amt 200 / rate. A zero
		// net or a non-positive rate changes nothing.
		double mamt = sum.action();
		double c_d = (mamt > 0) ? -1.0 : 1.0;
		double domamt = MathLib.abs(mamt);
		double rate = footer.getDouble(rowIndex, "rate");
		if(domamt > 0.0 && rate > 0.0) {
			double amt = MathLib.round(domamt / footer.getDouble(rowIndex, "rate"), getAmtDecimal());
			footer.setValue(rowIndex, "amt", amt);
			footer.setValue(rowIndex, "c_d", c_d);
			footer.setValue(rowIndex, "drAmt", c_d == -1.0 ? domamt : 0.0);
			footer.setValue(rowIndex, "crAmt", c_d == 1.0 ? domamt : 0.0);
			UIComponent eTable = WebUtil.findComponent(getFTName());
			if(eTable != null) {
				((EditTable) eTable).fireTableRowUpdate(getTableModel(getFTName()).getRowId(rowIndex));
				MacWebUtil.partialUpdateEditTable((EditTable) eTable);
			}
		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		if ("BrowseDialog".equals(dialog.getDialogName())) {
			DialogObject.DialogStatus status = dialog.getCloseStatus();
			if ("OK".equals(status.name())) {
				Map<String, Object> retMap = (Map) dialog.getReturn().getResult();
				Map vars = (Map) retMap.get("var");
				SqlTable tempT = (SqlTable) retMap.get("data");
				// Drops unselected rows and renumbers the rest by their order column before
				// inserting.
				ITableDelete delete = new TableDeleteAdapter(tempT){
					@Override
					public boolean condition() {
						return !tempT.getBoolean(srcRow, "selected");
					}
				};
				delete.action();
				MacSqlTableLib.changeOrder(tempT, "order");

				int nooftime = Integer.parseInt(vars.get("nooftime").toString());

				// Insertion point is the rowSelected variable, or the last row when it is 0. If
				// that row has no account, copies go in before it so the blank row stays below
				// them.
				int rowSelected = ConvertLib.toInteger(getVariable("rowSelected"));
				if(rowSelected == 0) {
					rowSelected = getMainFooter().size();
				}
				int newRowIndex = rowSelected;
				newRowIndex = getMainFooter().getLong(newRowIndex, "accId") == 0 ? newRowIndex - 1 : newRowIndex;
				// Repeats the whole selection nooftime times; for example, 3 rows twice inserts 6.
				// id is reset to 0 so each copy counts as a new row.
				while (tempT.size() > 0 && nooftime > 0) {
					for (int i = 1; i <= tempT.size(); i++) {
						newRowIndex = getMainFooter().addRow(newRowIndex + 1);
						SqlTableLib.copyRow(i, tempT, newRowIndex, getMainFooter());
						getMainFooter().setValue(newRowIndex, "id", 0);
					}
					nooftime--;
				}
				MacWebUtil.reloadEditTable(getFTName());
			}
		} else if ("DateField".equals(dialog.getDialogName())) {
			DialogObject.DialogStatus status = dialog.getCloseStatus();
			if ("YES".equals(status.name())) {
				// Strips the main table prefix from the stored component id to get the header
				// field name, then copies that header value into every row.
				String fieldName = getVariable("DateField").toString().substring(11);
				for (int i = 1; i <= getMainFooter().size(); i++) {
					getMainFooter().setValue(i, fieldName, getMainData().getValue(1, fieldName));
					if(fieldName.equals("tDate")){
						// disabled weekly or monthly period is cleared
						getMainFooter().setValue(i, "monthlyPeriodId", monthlyPeriodEnable ? getMainData().getValue(1, "monthlyPeriodId") : 0L);
						getMainFooter().setValue(i, "weeklyPeriodId", weeklyPeriodEnable ? getMainData().getValue(1, "weeklyPeriodId") : 0L);
					}
				}
				MacWebUtil.reloadEditTable(getFTName());
			}
		} else if ("RateField".equals(dialog.getDialogName())) {
			DialogObject.DialogStatus status = dialog.getCloseStatus();
			if ("YES".equals(status.name())) {
				int rowIndex = Integer.parseInt(getVariable("rowIndex").toString());
				// Spreads the edited row's rate to later rows of the same currency and recomputes
				// their domestic amount on their c_d side. Earlier rows are left as they are.
				for (int i = rowIndex + 1; i <= getMainFooter().size(); i++) {
					if (getMainFooter().getLong(i, "curId") == getMainFooter().getLong(rowIndex, "curId")) {
						getMainFooter().setValue(i, "rate", getMainFooter().getValue(rowIndex, "rate"));
						if(getMainFooter().getInteger(i, "c_d") == 1)
						{
							getMainFooter().setValue(i, "crAmt", MathLib.round(getMainFooter().getDouble(i, "amt") * getMainFooter().getDouble(i, "rate"), getAmtDecimal()));
						}else if(getMainFooter().getInteger(i, "c_d") == -1){
							getMainFooter().setValue(i, "drAmt", MathLib.round(getMainFooter().getDouble(i, "amt")* getMainFooter().getDouble(i, "rate"), getAmtDecimal()));
						}

					}
				}
				MacWebUtil.reloadEditTable(getFTName());
			}
		} else if (dialog.getDialogName().equals("tablelookup")) {
			Map<String, Object> params = (Map<String, Object>)getModuleController().getVariable("browseDataParam");

			// The lookup dialog leaves its row and source column in the "browseDataParam"
			// controller variable.
			if(params != null) {
				int rowIndex = Integer.parseInt(params.get("rowIndex").toString());
				if (params.containsKey("from")) {
					if (params.get("from").equals("acbudt_accDesc")) {
						if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
							loadBjmFromDialog(dialog, getMainFooter(), getFTName(), rowIndex, "accDesc");
						}
						// Accounts still pending from a multi-account pick are assigned from the
						// next row on. Whatever assignAccount returns replaces the pending list.
						if (accList != null && !accList.isEmpty()) {
							SqlTable t = getEntity().getData(getFTName());
							accList = MacBeanUtil.assignAccount(t, getFTName(), rowIndex + 1, accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
						}
						MacWebUtil.reloadEditTable(getFTName());
					} else if (params.get("from").equals("acbudt_accId")) {
						if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
							// Each row filled by the dialog gets its blanks filled from the row
							// above.
							List<Integer> updatedRowIndexes =  loadAcctIdFromDialog(dialog, getMainFooter(), getFTName(), rowIndex, "accId", "accName");
							for(int i : updatedRowIndexes) {
								copyAbove(i, false, false);
							}
							MacWebUtil.reloadEditTable(getFTName());
						}
					}
				}
			}
		}
	}

	// sets the prepared-by user name
	private void updateSign() {
		// Fetches the creating user by createUid. The variable is left unset when no user is
		// found.
		SqlTable user = ErpQueryUtil.getWsData("erp/search/id/user/" + getMainData().getLong(1, "createUid"));
		if(user != null && user.size() > 0) {
			setVariable("preparedBy", user.getValueStr(1, "desc"));
		}
	}

	private void setDefType() {
		// Rows read with an empty debtor or creditor type get the same defaults that footerDefault
		// gives new rows.
		SqlTable footer = getEntity().getData(getFTName());
		for(int i = 1; i <= footer.size(); i++) {
			if(footer.getString(i,"debtorType").isEmpty()) {
				footer.setValue(i, "debtorType", "cus");
			}
			if(footer.getString(i,"creditorType").isEmpty()) {
				footer.setValue(i, "creditorType", "ven");
			}
		}
	}



	private void processTDateChanged() {
		// Copies the period ids stored by chkPeriod into the header. A disabled period leaves the
		// header field as it was.
		if(monthlyPeriodEnable) {
			getMainData().setValue(1, "monthlyPeriodId", getVariable("monthlyPeriodId"));
		}
		if(weeklyPeriodEnable) {
			getMainData().setValue(1, "weeklyPeriodId", getVariable("weeklyPeriodId"));
		}
	}

	public void updateLable() {
		// Builds column headings such as the debit text followed by the domestic symbol in
		// brackets. The symbol is empty when there is no domestic currency.
		String sym = getDomSym();
		setDrAmtLabel(CawGlobal.getMess("ce01_core.debit") + "(" + sym + ")");
		setCrAmtLabel(CawGlobal.getMess("ce01_core.credit") + "(" + sym + ")");
	}

	public String getDomSym() {
		String curSym = "";
		// Returns an empty symbol when the domestic currency id is 0 or the currency is not found.
		if (getDomCurId() != 0) {
			SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
			if (cur != null && cur.size() > 0) {
				curSym = cur.getValueStr(1, "sym");
			}
		}
		return curSym;
	}

	public String getDrAmtLabel() {
		return drAmtLabel;
	}

	public void setDrAmtLabel(String drAmtLabel) {
		this.drAmtLabel = drAmtLabel;
	}

	public String getCrAmtLabel() {
		return crAmtLabel;
	}

	public void setCrAmtLabel(String crAmtLabel) {
		this.crAmtLabel = crAmtLabel;
	}

	private void updatePeriod(int rowIndex) {
		// Same as processTDateChanged but for one footer row, using the ids chkPeriod stored for
		// the row's new date.
		SqlTable footer = getMainFooter();
		if(monthlyPeriodEnable) {
			footer.setValue(rowIndex, "monthlyPeriodId", getVariable("monthlyPeriodId"));
		}
		if(weeklyPeriodEnable) {
			footer.setValue(rowIndex, "weeklyPeriodId", getVariable("weeklyPeriodId"));
		}

	}

	private boolean chkPeriod(Date myDate) {
		// Both variables start at 0, so a failed check or a date with no period row leaves them 0.
		// The method returns true when no row is found. Example: monthly enabled, weekly disabled,
		// row monthly 5 and weekly 0 gives true with variables 5 and 0.
		setVariable("monthlyPeriodId", 0L);
		setVariable("weeklyPeriodId", 0L);
		SqlTable myTable = MacUtil.getAccprdTable(getBeId(), myDate);
		if (myTable != null && myTable.size() > 0) {
			// only enabled periods are required
			if((monthlyPeriodEnable && myTable.getLong(1, "monthlyPeriodId") == 0L) ||
					(weeklyPeriodEnable && myTable.getLong(1, "weeklyPeriodId") == 0L) ) {
				return false;
			}
			setVariable("monthlyPeriodId", monthlyPeriodEnable ? myTable.getLong(1, "monthlyPeriodId") : 0L);
			setVariable("weeklyPeriodId",weeklyPeriodEnable ? myTable.getLong(1, "weeklyPeriodId") : 0L);
		}
		return true;
	}

	/**
	 * The setters only assign the flag. Re-rendering the header period fields happens only in
	 * prepareData.
	 */
	public Boolean getMonthlyPeriodEnable() {
		return monthlyPeriodEnable;
	}

	public void setMonthlyPeriodEnable(Boolean monthlyPeriodEnable) {
		this.monthlyPeriodEnable = monthlyPeriodEnable;
	}

	public Boolean getWeeklyPeriodEnable() {
		return weeklyPeriodEnable;
	}

	public void setWeeklyPeriodEnable(Boolean weeklyPeriodEnable) {
		this.weeklyPeriodEnable = weeklyPeriodEnable;
	}

}
