/*
 * Drives an allocation page that offsets receivable and payable invoices and deposits in the
 * footer table arapallot against account lines in arapallodbt, and keeps seven summary totals as
 * view variables. The create, read and refresh hooks run prepareData, which adds working columns,
 * seeds the totals and the transaction-type options, then calls recalSummary. Picking a
 * transaction runs lookupParameter, which caches outstanding rows as lastOsTable, then lookupData,
 * which enriches lookup rows from that cache, then valueChange, which copies the chosen rows in
 * from currentRowIndex on. Header edits that would drop footer rows open confirm dialogs, which
 * dialogCallback completes or rolls back from saved variables such as oldValue.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.ApQueryUtil;
import com.zaldator.erp.ac.bean.query.ArQueryUtil;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceWebUtil;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAcc;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccDepUtilised;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccInvoice;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * bean class for Allocation (ArapAllo) Page
 */
@ManagedBean (name = "acArapAllo")
@ViewScoped
public class ArapAlloBean extends FinanceModuleBean {

	private static final long serialVersionUID = 2317815376958298733L;

	// The row index captured by lookups and value changes is kept per view.
	private int currentRowIndex = 0;
	// Key of the view variable that dialogCallback sets to the data table returned by the
	// tablelookup dialog.
	private static final String currentTable = "currentTable";

	// outstanding query condition
	private Date startDate;
	// startDate through eStaffCode are the query bounds that load_outstandingInvoice turns into
	// its arguments, so every caller sets all of them first: lookupParameter, reloadOsBalance and
	// autoLoadInvoice each use an empty time to the header tDate, the full due-date range and
	// empty staff codes.
	private Date endDate;
	private Date sDueDate;
	private Date eDueDate;
	private String sStaffCode;
	private String eStaffCode;
	// Every assignment in this class sets this field to the empty string; the locals named
	// sTranType in getFooterLookupType, lookupParameter and the footer handlers shadow it and are
	// unrelated.
	private String sTranType = "";
	// The six labels are rebuilt by updateLabel with the domestic currency symbol and exposed to
	// the page through the getters and setters at the end of the class.
	private String drAmtLabel = "";
	private String crAmtLabel = "";
	private String footerAmtLabel = "";
	private String footerCurDomAmtLabel = "";
	private String footerDomEdiscAmtLabel = "";
	private String footerCurDomEdiscAmtLabel = "";

	// Account ids returned by MacBeanUtil.getAccountList when an accId is picked; the accDesc
	// branch of the tablelookup dialog callback hands them to MacBeanUtil.assignAccount for the
	// rows after currentRowIndex and keeps what comes back.
	List<Long> accList = new ArrayList<>();

	@Override
	protected void initialized() {
		super.initialized();
		updateLabel();
		controller.setVariable("allowSave",false);
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);

		getMainData().setValue(1, "debitAmtCurId", getDomCurId());
		getMainData().setValue(1, "debitAmtRate", 1);
		getMainData().setValue(1, "depoRecUsedAmtCurId", getDomCurId());
		getMainData().setValue(1, "depoRecUsedAmtRate", 1);
		getMainData().setValue(1, "settledARAmtCurId", getDomCurId());
		getMainData().setValue(1, "settledARAmtRate", 1);
		getMainData().setValue(1, "creditAmtCurId", getDomCurId());
		getMainData().setValue(1, "creditAmtRate", 1);
		getMainData().setValue(1, "depoPayUsedAmtCurId", getDomCurId());
		getMainData().setValue(1, "depoPayUsedAmtRate", 1);
		getMainData().setValue(1, "settledAPAmtCurId", getDomCurId());
		getMainData().setValue(1, "settledAPAmtRate", 1);

		prepareData(action);

	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// Only a read that reports success (status defaults to false) prepares the view and
		// refreshes balances from the server.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
			reloadOsBalance();
			reloadOsDepoBalance();
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
		reloadOsBalance();
		reloadOsDepoBalance();
	}

	@Override
	public String getFTName() {
		return "arapallot";
	}

	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName){
		if (null != getMainFooter()) {
			if (tableName.equals("arapallot")) {
				SqlTable arapallot = getMainFooter();
				if("sTranId".equals(columnName)){
					String sTranType = arapallot.getString(rowIndex, "sTranType");
					String lookupType = BsFlowAccUtil.getInvoiceLookupType(getModule(), sTranType);
					// When the invoice mapping gives nothing, the dep-utilised mapping is tried,
					// and its result is returned even if empty, without falling through to super.
					if(StringLib.isEmpty(lookupType)){
						lookupType = BsFlowAccUtil.getDepUtilisedLookupType(getModule(), sTranType);
					}
					return lookupType;
				} else if("sorId".equals(columnName)){
					String sourceType = getSourceType(arapallot.getString(rowIndex, "sTranType"));
					String refType = arapallot.getString(rowIndex, "refType");
					if("arDepo".equals(sourceType)){
						return BsFlowAccUtil.getDepositLookupType("recReg", refType);
					} else if("apDepo".equals(sourceType)){
						return BsFlowAccUtil.getDepositLookupType("payReg", refType);
					}
				}else if ("srcAIId".equals(columnName)) {
					// A row whose type is anything but debtor reads cAIType; a header AI type with
					// no definition leaves the choice to super.
					boolean debtor = "debtor".equals(arapallot.getString(rowIndex, "type"));
					AIType aitype = AITypeUtil.getAIType(getMainData().getString(1, debtor ? "dAIType" : "cAIType"));
					if (aitype != null) {
						return aitype.getLookupType();
					}
				}
			}
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	// Zeroes every total first so the page never shows stale figures, then builds the sTranType
	// options that loadDefaultTranType reads when footerDefault fills a new row.
	private void prepareData(ModuleAction action) {
		setVariable("debitAmt", 0.0);
		setVariable("depoRecUsedAmt", 0.0);
		setVariable("settledARAmt", 0.0);
		setVariable("creditAmt", 0.0);
		setVariable("depoPayUsedAmt", 0.0);
		setVariable("settledAPAmt", 0.0);
		setVariable("suspenseAmt", 0.0);
		setVariable("domCurId", getDomCurId());
		setVariable("allowSave", false);
		setVariable("sTranTypeList", createSTranTypeList() );
		// prepareUIData must come before recalSummary: it adds the select, drAmt and crAmt columns
		// and fills them, and the totals read exactly those columns.
		prepareUIData(action);
		recalSummary();
	}

	@Override
	public void initFinanceModule(){
		super.initFinanceModule();

		if (getMainData() != null) {
			// Both AI type selectors are disabled together when the business entity does not
			// enable other receivables and payables.
			WebUtil.setDisabled(!FinanceUtil.isEnabledOtherARAP(getBeId()),
					getMTName() + "_dAIType",
					getMTName() + "_cAIType");

			// update dAIId and cAIId lookup types from the current AI types
			String debtorType = getMainData().getString(1, "dAIType");
			AIType curDebtorAIType = AITypeUtil.getAIType(debtorType);
			if (curDebtorAIType != null) {
				controller.setVariable("dAiTypeLookupType", curDebtorAIType.getLookupType());
				WebUtil.update(getMTName() + "_dAIId");
			}
			String creditorType = getMainData().getString(1, "cAIType");
			AIType curCreditorAIType = AITypeUtil.getAIType(creditorType);
			if (curCreditorAIType != null) {
				controller.setVariable("cAiTypeLookupType", curCreditorAIType.getLookupType());
				WebUtil.update(getMTName() + "_cAIId");
			}
		}
	}

	private void prepareUIData(ModuleAction action){
		// Adds the working columns that the handlers and totals read (select, dates, balances,
		// early-discount figures, drAmt, crAmt and the refType message); rows loaded before this
		// call would otherwise lack them.
		SqlTable arapallot = getMainFooter();

		if(arapallot != null){

			arapallot.addField(new SqlTableField("select", Boolean.class));
			arapallot.addField(new SqlTableField("invDate", Date.class));
			arapallot.addField(new SqlTableField("cpDate", Date.class));
			arapallot.addField(new SqlTableField("invNetAmt", Double.class));
			arapallot.addField(new SqlTableField("paidAmt", Double.class));
			arapallot.addField(new SqlTableField("bal", Double.class));
			arapallot.addField(new SqlTableField("eDiscAmtMax", Double.class));
			arapallot.addField(new SqlTableField("eDiscAmtUsed", Double.class));
			arapallot.addField(new SqlTableField("eDiscAmtAvail", Double.class));
			arapallot.addField(new SqlTableField("drAmt", Double.class));
			arapallot.addField(new SqlTableField("crAmt", Double.class));
			arapallot.addField(new SqlTableField("refTypeMess", String.class));

			// Each loaded row is marked selected so that calNetInvDepoOffset counts it, and
			// calFooterSummaryAmount derives its c_d, drAmt and crAmt from curDomAmt.
			for(int i = 1 ; i <= arapallot.size() ; i++){
				arapallot.setBoolean(i, "select", true);
				arapallot.setValue(i, "refTypeMess", MacBeanUtil.getModuleMess(arapallot.getString(i, "refType")) );
				calFooterSummaryAmount(i);
			}
		}

		SqlTable arapallodbt = getDbt();

		if(arapallodbt != null){
			arapallodbt.addField(new SqlTableField("calculate", Boolean.class));
			arapallodbt.addField(new SqlTableField("drAmt", Double.class));
			arapallodbt.addField(new SqlTableField("crAmt", Double.class));

			arapallodbt.addField(new SqlTableField("aDesc", String.class));
			arapallodbt.addField(new SqlTableField("slmDesc", String.class));
			arapallodbt.addField(new SqlTableField("isFixedCur", Boolean.class));

			// Splits the stored domAmt into the debit or credit column by c_d: 1 goes to crAmt,
			// any other value to drAmt, so c_d -1 with domAmt 500 gives drAmt 500 and leaves crAmt
			// unset.
			for(int i = 1 ; i <= arapallodbt.size() ; i++){
				if(arapallodbt.getInteger(i, "c_d") == 1){
					arapallodbt.setValue(i, "crAmt", arapallodbt.getDouble(i, "domAmt"));
				}else{
					arapallodbt.setValue(i, "drAmt", arapallodbt.getDouble(i, "domAmt"));
				}
			}

			// Account and settlement-method descriptions are looked up in one batch each rather
			// than per row.
			updateAccName();
			updateSlmDesc();
		}
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if (tableName.equals("arapallot")) {
			SqlTable arapallot = getMainFooter();
      if("rate".equals(columnName)){
        // A rate is only editable for a foreign currency: with no currency (curId 0) or the
        // domestic one the rate stays fixed.
        return arapallot.getLong(rowIndex, "curId") != getDomCurId() && arapallot.getLong(rowIndex, "curId") != 0;
      }else if(isIn(columnName, new String[]{"eDiscAmtMax", "eDiscAmtUsed", "eDiscAmtAvail", "eDiscAmt", "domEDiscAmt"} )){
				String sourceType = getSourceType(arapallot.getString(rowIndex, "sTranType"));
				if(MacUtil.isIn(sourceType, new String[]{"arDepo", "apDepo"})){
            return false;
        }else{
					// Early discount is only editable while the cash-discount date is on or after
					// the header tDate, the same test reCalEarlyDiscountAmt and assign_date apply;
					// a null cpDate locks it.
					if (isIn(columnName, new String[] { "eDiscAmt" })) {
						return arapallot.getValue(rowIndex, "cpDate") == null ? false :
								((Date)arapallot.getValue(rowIndex, "cpDate")).compareTo((Date)getMainData().getValue(1, "tDate")) >= 0 ;
					}
        }
      }else if("sTranId".equals(columnName)){
        // No transaction can be picked until a transaction type is chosen, because the lookup type
        // depends on it.
        if("".equals(arapallot.getString(rowIndex, "sTranType"))){
					return false;
				}
			} else if (columnName.matches("AI\\d+$")) {
				// Matches AI followed only by digits, so AI3 matches while AIId and AIType do not;
				// these columns are locked when settleType is empty or "--".
				if (MacUtil.isIn(arapallot.getString(rowIndex, "settleType"), new String[]{"", "--"})) {
					return false;
				}
			}
		} else if (tableName.equals("arapallodbt")) {
			SqlTable arapallodbt = getDbt();
			// The whole account-line table is gated by the isDbtEditable variable before any
			// column rule applies.
			if(!(boolean) controller.getVariable("isDbtEditable")){
				return false;
			}
			if (isIn(columnName,  new String[]{ "rate" })) {
				return arapallodbt.getLong(rowIndex, "curId") != getDomCurId();
			} else if(isIn(columnName, new String[]{"curId"})){
					// Accounts that carry their own currency set isFixedCur in updateAccName,
					// which locks the line's currency here.
					return !arapallodbt.getBoolean(rowIndex, "isFixedCur");
			}else if(isIn(columnName, new String[]{"slmId"})){
					// A settlement method can only be chosen once the line has an account.
					return arapallodbt.getLong(rowIndex, "accId") != 0;
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();

		List<FormatCond> appendConds = param.getAppendConds();
		// Conditions are added to the list the parameter holds, so a missing list is created and
		// attached first.
		if (appendConds == null) {
			appendConds = ListLib.newList();
			param.setAppendConds(appendConds);
		}

		if("dcur".equals(event.getLookupAction().getLookupType())){
			setlookupParameter(param, "dcur");
		}else if(compId.equals("arapallot")){
			String columnName = event.getLookupAction().getFrom();
			int index = event.getLookupAction().getRowIndex();
			this.currentRowIndex = index;
			SqlTable arapallot = getMainFooter();
			// Both the transaction and the source-order columns filter by the row's source type;
			// rows of any other source type only get the virtual department condition below.
			if("sTranId".equals(columnName) || "sorId".equals(columnName)){
				String sTranType = arapallot.getString(index, "sTranType");
				String sourceType = getSourceType(sTranType);
				if(MacUtil.isIn(sourceType, new String[]{"arInvoice", "apInvoice"})){
					// The invoice lookup always searches from the earliest date up to the header
					// tDate, over any due date and any staff, before load_outstandingInvoice reads
					// these fields.
					startDate = DateLib.getEmptyTime();
					endDate = (Date) getMainData().getValue(1, "tDate");
					this.sDueDate = DateLib.getEmptyTime();
					this.eDueDate = DateLib.getMaxDate();
					this.sStaffCode = "";
					this.eStaffCode = "";
					param.setFormat(null);
					param.setBeId(getBeId() );
					param.addExtraField("sTranId");
					String idListStr = "";

					// Rows the user may not access are removed before caching, and lookupData
					// reads lastOsTable to fill the lookup rows, so this step must come first.
					SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice("", sourceType));

					controller.setVariable("lastOsTable", outstandingTable);
					if (outstandingTable != null && outstandingTable.size() > 0 ) {
						for (int i = 1; i <= outstandingTable.size(); i++) {
							long id = outstandingTable.getLong(i,"sTranId");
							// Builds a comma list of the outstanding ids, e.g. ids 11 and 12 give
							// "11,12".
							idListStr = idListStr + (StringLib.isEmpty(idListStr) ? id + "" : ("," + id));
						}
					}

					if (!StringLib.isEmpty(idListStr) ) {
						appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
					} else {
						// With no outstanding invoices, the always-false 1 = 2 condition makes the
						// lookup return nothing rather than every invoice.
						appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
					}
				}else if(MacUtil.isIn(sourceType, new String[]{"arDepo", "apDepo"})){
					// Deposits switch to the search named after the source type, e.g. arDepo
					// becomes arDepoApp, and the lookup action is changed to match.
					String searchType = sourceType + "App";
					String AITypeFieldName = "arDepo".equals(sourceType) ? "dAIType" : "cAIType";
					String AIIdFieldName = "arDepo".equals(sourceType) ? "dAIId" : "cAIId";

					param.setFormat(null);
					param.setBeId(getBeId() );
					param.setStSearch(searchType);
					event.getLookupAction().setLookupType(searchType);
					param.getExtraFields().add("sorId");
					param.getExtraFields().add("sTranType");
					param.getExtraFields().add("sTranId");
					param.getExtraFields().add("sTranCode");
					param.getExtraFields().add("sTranDesc");

					SqlTable depoRecTable = load_depositReceipt(sourceType);

					SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
					controller.setVariable("lastDepoRecTable", validDepoRecTable);
					String idList = "";
					for(int i = 1 ; i <= validDepoRecTable.size() ; i++){
						idList += ("".equals(idList) ? "" : ", ") + validDepoRecTable.getLong(i, "sTranId");
					}
					// Keeps only entries for which calc_fin_outstand2 gives more than zero for
					// this allocation's id and the header tDate; for arDepo the column references
					// are written as #arDepoApp#.sTranType and so on.
					appendConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('depo', 'arapAllo', " + getMainData().getLong(1, "id") +
						",  #" + searchType + "#.sTranType, "+
						" #" + searchType + "#.sTranId, "+
						"#" + searchType + "#.refType, "+
						"#" + searchType + "#.sorId, "+
						"#" + searchType + "#.lot, '"+
						getMainData().getValueStr(1, "tDate") +"') > 0"));
					appendConds.add(ErpQueryUtil.simpleCond("AIType", "=", getMainData().getString(1, AITypeFieldName)));
					appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
					appendConds.add(ErpQueryUtil.simpleCond("sTranType", "=", sTranType));
					// Ids here are joined with a comma and a space, e.g. "11, 12"; none found
					// again yields the always-false condition.
					if(!"".equals(idList)){
						appendConds.add(ErpQueryUtil.simpleCond("sTranId", "in", idList));
					}else{
						appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
					}
					// When the header names a debtor or creditor, the deposits are limited to the
					// ids returned by getGpCoData for it, and an empty result adds no condition.
					if (getMainData().getLong(1, AIIdFieldName) != 0 ) {
						long aiId = getMainData().getLong(1, AIIdFieldName);
						String aiType = getMainData().getString(1, AITypeFieldName);
						String AIIds = getGpCoData(aiType, aiId);
						if (!StringLib.isEmpty(AIIds) ) {
							appendConds.add(ErpQueryUtil.simpleCond("AIId", "in", AIIds));
						}
					}
					appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
				}
				// The virtual department condition applies to both invoice and deposit lookups,
				// but only when the entity uses virtual-department sources and the header has one.
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (FinanceUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
					appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
				}
			}
		}else if(compId.equals("arapallodbt")) {
			String columnName = event.getLookupAction().getFrom();
			int index = event.getLookupAction().getRowIndex();
			this.currentRowIndex = index;

			// Account lookups are limited to the current chart-of-accounts set.
			if ("accId".equals(columnName)) {
				Long coaSetId = getCoaSetId();
				FormatCond cond = ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId + "");
				appendConds.add(cond);
			}else if(event.getLookupAction().getFrom().equals("curId")){
				// Currency lookups pass the header tDate along with the dcur lookup type.
				setlookupParameter(param, new String[]{"dcur",getMainData().getValueStr(1, "tDate")});
			} else if (columnName.equals("arapallodbt_accId")) {
				loadAcctCondFromBjm(param,getDbt().getValueStr(index, "accDesc"),getCoaSetId(),getBeId());
			} else if ("dBkopNoId".equals(columnName)) {
				// Bank-account lookups list the banks of the header debtor (dBkopNoId) or creditor
				// (cBkopNoId) through their hId.
				appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "dAIId") + ""));
			} else if ("cBkopNoId".equals(columnName)) {
				appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cAIId") + ""));
			} else if (event.getLookupAction().getLookupType().equals("bjm")) {
				//bjm
				StParameter parameter = (StParameter) event.getSource();
				setlookupParameter(parameter, "bjm");
				loadBjmCondFromAcct(parameter,this.getDbt().getLong(index,"accId"));
			}
		}
	}

	@Override
	public void lookupData(LookupDecorateEvent event) {
		super.lookupData(event);
		String lookupType = event.getLookupAction().getLookupType();

    if(    "invArTran".equals(lookupType)
        || "invArIni".equals(lookupType)   || "invSiso".equals(lookupType)     || "invApTran".equals(lookupType)
        || "invApIni".equals(lookupType)      || "invPi".equals(lookupType) ) {

    	String tranType = "";
			String dataTableName = "";

      switch(lookupType){
        case "invArTran":
        	tranType = "arTran";
        	dataTableName = "lastOsTable";
        	break;
        case "invArIni":
        	tranType = "arIni";
        	dataTableName = "lastOsTable";
        	break;
        case "invSiso":
        	tranType = "siso";
        	dataTableName = "lastOsTable";
        	break;
				case "invApTran":
					tranType = "apTran";
					dataTableName = "lastOsTable";
					break;
        case "invApIni":
        	tranType = "apIni";
        	dataTableName = "lastOsTable";
        	break;
				case "invPi":
					tranType = "pi";
					dataTableName = "lastOsTable";
					break;
        default: break;
      }

      // Without a cached table, for example when lookupParameter found no invoice source, the
      // lookup rows are left as the search returned them.
      if (getVariable(dataTableName) == null) {
      	return;
			}

			SqlTable lastOsTable = (SqlTable) getVariable(dataTableName);
			// Indexes the cache by sTranType and sTranId joined with ~^~ so each lookup row is
			// found without a scan.
			TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastOsTable) {
				public String getIndexKey() {
					return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
				}
			};
			footerIndex.action();

      SqlTable myTable = (SqlTable) event.getSource();
      if(myTable != null && myTable.size() > 0 ) {

        myTable.addField(new SqlTableField("AIId", Long.class));
        myTable.addField(new SqlTableField("AIType", String.class));
        myTable.addField(new SqlTableField("sTranId", Long.class));
        myTable.addField(new SqlTableField("sTranType", String.class));
        myTable.addField(new SqlTableField("sTranTypeMess", String.class));
        myTable.addField(new SqlTableField("sTranCode", String.class));
        myTable.addField(new SqlTableField("AICode", String.class));
        myTable.addField(new SqlTableField("curId", Long.class));
				myTable.addField(new SqlTableField("curCode", String.class));
        myTable.addField(new SqlTableField("rate", Double.class));
        myTable.addField(new SqlTableField("bal", Double.class));
        myTable.addField(new SqlTableField("balAmt", Double.class));
        myTable.addField(new SqlTableField("eDiscAmt", Double.class));
		    myTable.addField(new SqlTableField("eDiscRate", Double.class));
        myTable.addField(new SqlTableField("virDeptId", Long.class));
        myTable.addField(new SqlTableField("virDeptCode", String.class));
        myTable.addField(new SqlTableField("virDeptDesc", String.class));
        for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
          myTable.addField(new SqlTableField("AI" + k, Long.class ));
        }
        for (int i = 1; i <= myTable.size(); i++) {
        	long currentId = myTable.getLong(i, "id");
          // The lookup type fixes the transaction type: an invArTran row with id 42 is sought as
          // "arTran~^~42"; rows not found keep the added columns empty.
          int rowIndex = footerIndex.seek(tranType + "~^~" + currentId);
          if(rowIndex > 0) {
            myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
            myTable.setValue(i, "AIType", lastOsTable.getString(rowIndex, "AIType"));
            myTable.setValue(i, "sTranId", lastOsTable.getLong(rowIndex, "sTranId"));
            myTable.setValue(i, "sTranType", lastOsTable.getString(rowIndex, "sTranType"));
            myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastOsTable.getString(rowIndex, "sTranType")) );
            myTable.setValue(i, "sTranCode", lastOsTable.getString(rowIndex, "code"));
            // The AI code comes from a lookup DTO for the AI type's module and the row's AIId.
            myTable.setValue(i, "AICode", getLookupDto(AITypeUtil.getAIType(lastOsTable.getString(rowIndex, "AIType") ).getModule(), lastOsTable.getLong(rowIndex, "AIId") ).getCode());
            myTable.setValue(i, "curId", lastOsTable.getValue(rowIndex, "curId"));
						myTable.setValue(i, "curCode", lastOsTable.getString(rowIndex, "curCode"));
            myTable.setValue(i, "rate", lastOsTable.getValue(rowIndex, "rate"));
            myTable.setValue(i, "bal", lastOsTable.getValue(rowIndex, "bal"));
            myTable.setValue(i, "balAmt", lastOsTable.getValue(rowIndex, "balAmt"));
            myTable.setValue(i, "eDiscAmt", lastOsTable.getValue(rowIndex, "eDiscAmt"));
            myTable.setValue(i, "eDiscRate", lastOsTable.getValue(rowIndex, "eDiscRate"));
            myTable.setValue(i, "virDeptId", lastOsTable.getValue(rowIndex, "virDeptId"));
            myTable.setValue(i, "virDeptCode", lastOsTable.getValue(rowIndex, "virDeptCode"));
            myTable.setValue(i, "virDeptDesc", lastOsTable.getValue(rowIndex, "virDeptDesc"));
            for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
              myTable.setValue(i, "AI" + k, lastOsTable.getValue(rowIndex, "AI" + k) );
            }
          }
        }

        // Rows are sorted the entity's way first, then by the lookup's own sort settings.
        FinanceUtil.defSortOutInvoDepo(getBeId(), myTable);
        MacBeanUtil.sortlookupData(event, myTable);
      }
    }

	}


	// Queries outstanding invoices for the header debtor (arInvoice) or creditor (apInvoice) using
	// the query-bound fields, and returns the first result table sorted the entity's way, or null
	// for any other type or a null result.
	private SqlTable load_outstandingInvoice(String invList, String type) {

		UserDto user = CawContext.getUser();
		long uId = user.getUid();
		long beId = getBeId();
		long AIId = 0;
		String AIType = "";
		long sourceId = getMainData().getLong(1, "id");
		String sDate  = DateLib.dateToString(this.startDate);
		String eDate = DateLib.dateToString(this.endDate);
		String sDDate = DateLib.dateToString(this.sDueDate);
		String eDDate = DateLib.dateToString(this.eDueDate);
		String sStaff = this.sStaffCode;
		String eStaff = this.eStaffCode;
		String sTranTypeXML = getModulesTranTypeXMLString(this.sTranType);
		int loadCrNote = 1;
		// Group-company data follows the loadGpCoData variable, but an explicit invoice list
		// forces it on so reloadOsBalance finds every listed invoice.
		boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
		if (!invList.equals("")) {
			loadGpCo = true;
		}

		if (AIId == 0 && FinanceUtil.isEnabledOtherARAP(getBeId())) {
			AIType = "all";
		}

		List<SqlTable> myTables = null;

		if ("arInvoice".equals(type)) {
			AIId = getMainData().getLong(1, "dAIId" );
			AIType = getMainData().getString(1, "dAIType" );

			myTables = ArQueryUtil.getOsInvoice(beId, uId,
					AITypeUtil.getAITypeXMLString(AIType), AIId, sourceId,
					0L, sDate, eDate, sDDate, eDDate, sStaff, eStaff, loadCrNote, invList, "", sTranTypeXML, getModule(), loadGpCo);

		} else if ("apInvoice".equals(type)) {
			AIId = getMainData().getLong(1, "cAIId");
			AIType = getMainData().getString(1, "cAIType" );

			myTables = ApQueryUtil.getOsInvoice(beId, uId,
				AITypeUtil.getAITypeXMLString(AIType), AIId, sourceId,
				0L, sDate, eDate, sDDate, eDDate, sStaff, eStaff, loadCrNote, invList, "", sTranTypeXML, getModule(), loadGpCo);

		}

		// Only the first table of the result is used.
		if (myTables != null) {
			SqlTable myResult = myTables.get(0);
      FinanceUtil.defSortOutInvoDepo(getBeId(), myResult);
			return myResult;
		}

		return null;
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		
		if (command.startsWith("add_")) {
			// The command is split on underscores and its second and third parts are passed to
			// addRemark, so an add command needs at least three parts.
			String[] splits = command.split("_");
			MacBeanUtil.addRemark(splits[1], getEntity().getData("remarapallo"), "remarapallo", splits[2], getBeId());
    } else if ("langChanged".equals(command)) {
      updateLabel();
      WebUtil.update("arapallodbt");
    } else if (vae.getActionCommand().equals("FooterKeySpaceEvent") && vae.getComponent().getId().equals("arapallodbt")) {
      EditTable eTable = (EditTable) vae.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

      String columnName = eTable.getCellColumnName();

      SqlTable arapallodbt = getDbt();

      if (columnName.equals("drAmt") || columnName.equals("crAmt")) {
        // Swaps debit and credit and flips c_d, e.g. drAmt 100, crAmt 0, c_d -1 becomes drAmt 0,
        // crAmt 100, c_d 1, then the debit, credit and suspense totals follow.
        double tempAmt = arapallodbt.getDouble(rowIndex, "drAmt");
        arapallodbt.setValue(rowIndex, "drAmt", arapallodbt.getDouble(rowIndex, "crAmt"));
        arapallodbt.setValue(rowIndex, "crAmt", tempAmt);
        arapallodbt.setValue(rowIndex, "c_d", arapallodbt.getInteger(rowIndex, "c_d") * -1);
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));

				calDebitAmt();
				calCreditAmt();
				calSuspenseAmt();
      }
    }
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {

		UIComponent component = ve.getComponent();

		if (component instanceof EditTable) {

			EditTable eTable = (EditTable) component;
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

			if ("arapallot".equals(tableName)) {
			    SqlTable arapallot = getMainFooter();

				if ("rate".equals(columnName)) {
					// Any rate must be above zero, on footer rows and on account lines alike.
					return ConvertLib.toDouble(ve.getNewValue()) > 0;
				} else if ("amt".equals(columnName)) {
				    // The amount must have the invoice's sign and stay within its balance: with
				    // invNetAmt 1000 and bal 300, 0 to 300 passes and 350 fails; a credit note
				    // with bal -200 accepts -200 to 0.
				    if (arapallot.getDouble(rowIndex, "invNetAmt") >= 0) {
				        if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0 && ConvertLib.toDouble(ve.getNewValue()) <= arapallot.getDouble(rowIndex, "bal"))) {
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                            return false;
                        }
                    } else {
                        if (!(ConvertLib.toDouble(ve.getNewValue()) <= 0 && ConvertLib.toDouble(ve.getNewValue()) >= arapallot.getDouble(rowIndex, "bal"))) {
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                            return false;
                        }
                    }
				} else if ("eDiscAmt".equals(columnName)) {
					  // Early discount follows the same sign rule against eDiscAmtAvail: with 15
					  // available, 0 to 15 passes; with -15, -15 to 0 passes.
					  if (arapallot.getDouble(rowIndex, "eDiscAmtAvail") >= 0) {
							  if(ConvertLib.toDouble(ve.getNewValue()) >= 0 && ConvertLib.toDouble(ve.getNewValue()) <= arapallot.getDouble(rowIndex, "eDiscAmtAvail")){
     						  return true;
     					  }else{
								MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
     						  return false;
     					  }
					  } else {
                        if (ConvertLib.toDouble(ve.getNewValue()) <= 0 && ConvertLib.toDouble(ve.getNewValue()) >= arapallot.getDouble(rowIndex, "eDiscAmtAvail")) {
                            return true;
                        }else{
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                          return false;
                        }
                    }
        } else if ("sTranId".equals(columnName)) {
          // A multi-row pick is rejected when it spans several debtors or creditors while the
          // matching header AI is empty, since assign_header could then take only one.
          SqlTable resultSet = eTable.getLookupResult();
          if (resultSet != null && resultSet.size() > 0) {

            SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, "AIId");
						if (aiDistinctTable == null || aiDistinctTable.size() > 1) {
							String sourceType = getSourceType(arapallot.getString(rowIndex, "sTranType"));
							if (getMainData().getLong(1, "dAIId") == 0 && MacUtil.isIn(sourceType, new String[]{"arInvoice", "arDepo"})) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_ac.multipleDebtorCodeWarning"});
								return false;
							} else if (getMainData().getLong(1, "cAIId") == 0 && MacUtil.isIn(sourceType, new String[]{"apInvoice", "apDepo"})) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_ac.multipleCreditorCodeWarning"});
								return false;
							}
						}

						// Mixed AI types are rejected on either side regardless of the header.
						SqlTable aiTypeDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, "AIType");
						if (aiTypeDistinctTable == null || aiTypeDistinctTable.size() > 1) {
							String sourceType = getSourceType(arapallot.getString(rowIndex, "sTranType"));
							if (MacUtil.isIn(sourceType, new String[]{"arInvoice", "arDepo"})) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_ac.multipleDebtorTypeWarning"});
								return false;
							} else {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_ac.multipleCreditorTypeWarning"});
								return false;
							}
						}

						// With virtual-department sources in use, the picked rows must share one
						// department, and a null distinct result is rejected too.
						SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(resultSet, "virDeptId");
						if (FinanceUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_core.differentVirDept"});
							return false;
						}
          }
        } else if ("select".equals(columnName)) {
          // A row cannot be ticked before a transaction is chosen.
          if (ConvertLib.toBoolean(ve.getNewValue()) && arapallot.getLong(rowIndex, "sTranId") == 0) {
             return false;
          }
        }
			} else if ("arapallodbt".equals(tableName)) {
				if ("rate".equals(columnName)) {
					return ConvertLib.toDouble(ve.getNewValue()) > 0;
				}
			}
		 }
		return super.validateValue(ve);
		}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);

		UIComponent component = vce.getComponent();
		String id = component.getId();
		if(id.equals("beSelect")){
			updateLabel();
			WebUtil.update("arapallodbt");
		}else if((getMTName()+"_dAIType").equals(id)){
			// A new debtor AI type changes the dAIId lookup, clears dAIId and removes every debtor
			// row that holds a transaction.
			String toModuleName = (String)vce.getNewValue();
			AIType toAIType = AITypeUtil.getAIType(toModuleName);
			controller.setVariable("dAiTypeLookupType", toAIType.getLookupType());

			getMainData().setValue(1, "dAIId", 0L);
			clearTableDebtorData();

			updateLoadGroupCoOption();

			WebUtil.update(getMTName()+"_dAIId");

		}else if((getMTName()+"_cAIType").equals(id)){
			String toModuleName = (String)vce.getNewValue();
			AIType toAIType = AITypeUtil.getAIType(toModuleName);
				controller.setVariable("cAiTypeLookupType", toAIType.getLookupType());
			getMainData().setValue(1, "cAIId", 0L);
			clearTableCreditorData();

			updateLoadGroupCoOption();

			WebUtil.update(getMTName()+"_cAIId");

		}else if((getMTName()+"_dAIId").equals(id)){
        // The lookupType variable set here tells assign_cus, assign_ven and dialogCallback which
        // side is being changed.
        String curDebtorAIType = getMainData().getString(1, "dAIType");
				setVariable("lookupType", "debtor");

			if("cus".equals(curDebtorAIType)){
			    // isBlackStatus and hasTableDebtorData each open a dialog when they return true;
			    // because of the short-circuit only one opens, and dialogCallback later checks the
			    // table again if the blacklist prompt is accepted.
			    if (isBlackStatus("debtor") || hasTableDebtorData()) {
					setVariable("oldValue", ((Long)vce.getOldValue()).longValue());
					setVariable("dLookupType", "cus");
			    } else {
			        assign_cus(ConvertLib.toLong(vce.getNewValue()));
			    }
			}else if("ven".equals(curDebtorAIType)){
                if (isBlackStatus("debtor") || hasTableDebtorData()) {
					setVariable("oldValue", ((Long)vce.getOldValue()).longValue());
					setVariable("dLookupType", "ven");
                } else {
                    assign_ven(ConvertLib.toLong(vce.getNewValue()));
                }
			}else{
                if (isBlackStatus("debtor") || hasTableDebtorData()) {
					setVariable("oldValue", ((Long)vce.getOldValue()).longValue());
					setVariable("dLookupType", curDebtorAIType);
                } else {
                    // AI types other than customer and supplier skip the header fill and load
                    // outstanding invoices directly, and only for a positive id.
                    if (ConvertLib.toLong(vce.getNewValue()) > 0) {
                        autoLoadInvoice("arInvoice");
                    }
                }
			}

				}else if((getMTName()+"_cAIId").equals(id)){
        String curCreditorAIType = getMainData().getString(1, "cAIType");
				setVariable("lookupType", "creditor");

			if("cus".equals(curCreditorAIType)){
			    if (isBlackStatus("creditor") || hasTableCreditorData()) {
					setVariable("oldValue", ((Long)vce.getOldValue()).longValue());
					setVariable("cLookupType", "cus");
			    } else {
			        assign_cus(ConvertLib.toLong(vce.getNewValue()));
			    }
			}else if("ven".equals(curCreditorAIType)){
                if (isBlackStatus("creditor") || hasTableCreditorData()) {
					setVariable("oldValue", ((Long)vce.getOldValue()).longValue());
					setVariable("cLookupType", "ven");
                } else {
                    assign_ven(ConvertLib.toLong(vce.getNewValue()));
                }
			}else{
                if (isBlackStatus("creditor") || hasTableCreditorData()) {
					setVariable("oldValue", ((Long)vce.getOldValue()).longValue());
					setVariable("cLookupType", curCreditorAIType);
                } else {
                    if (ConvertLib.toLong(vce.getNewValue()) > 0) {
                        autoLoadInvoice("apInvoice");
                    }
                }
			}
			
		}else if((getMTName()+"_virDeptId").equals(id)){
			// hasTableData is only reached when virtual-department sources are in use; it opens
			// the cleartable dialog, whose callback restores oldVirDeptId on refusal.
			if(FinanceUtil.useVirDeptSourceId(getBeId()) && hasTableData()){
				setVariable("oldVirDeptId", ((Long)vce.getOldValue()).longValue());
				setVariable("lookupType", "virDept");
			}
		}else if((getMTName()+"_tDate").equals(id)){
            // A new date that falls before any footer invoice date opens the dateChange dialog and
            // keeps the old date for rollback; otherwise the date-dependent fields follow at once.
            if (isDateInvalid()) {
				setVariable("oldDate", (Date)vce.getOldValue());
			} else {
			    assign_date();
            }
		}else if((getMTName()+"_debitAmtCurId").equals(id)) {
			// Changing a total's currency fetches its rate for the header tDate and recomputes
			// only that total.
			getMainData().setDouble(1,"debitAmtRate",getRate(getMainData().getLong(1,"debitAmtCurId")));
			calDebitAmt();
		}else if((getMTName()+"_creditAmtCurId").equals(id)){
			getMainData().setDouble(1,"creditAmtRate",getRate(getMainData().getLong(1,"creditAmtCurId")));
			calCreditAmt();
		}else if((getMTName()+"_depoRecUsedAmtCurId").equals(id)){
			getMainData().setDouble(1,"depoRecUsedAmtRate",getRate(getMainData().getLong(1,"depoRecUsedAmtCurId")));
			calDepoRecUsedAmt();
		}else if((getMTName()+"_depoPayUsedAmtCurId").equals(id)){
			getMainData().setDouble(1,"depoPayUsedAmtRate",getRate(getMainData().getLong(1,"depoPayUsedAmtCurId")));
			calDepoPayUsedAmt();
		}else if((getMTName()+"_settledARAmtCurId").equals(id)){
			getMainData().setDouble(1,"settledARAmtRate",getRate(getMainData().getLong(1,"settledARAmtCurId")));
			calSettledARAmt();
		}else if((getMTName()+"_settledAPAmtCurId").equals(id)){
			getMainData().setDouble(1,"settledAPAmtRate",getRate(getMainData().getLong(1,"settledAPAmtCurId")));
			calSettledAPAmt();
		}else if (component instanceof EditTable) {

			EditTable eTable = (EditTable) vce.getComponent();

			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable myTable = eTable.getLookupResult();
			this.currentRowIndex = rowIndex;

      // Every footer edit ends with a row redraw and a full recalSummary below.
      if("arapallot".equals(id)){

        SqlTable arapallot = getMainFooter();

			  // A changed transaction type empties the row but keeps the new type, and sets the
			  // side: receivable invoices and deposits are debtor, everything else creditor.
			  if ("sTranType".equals(columnName)) {
				  if(!vce.getNewValue().equals(vce.getOldValue())){
				  	clearMainFooter(rowIndex);
				  	String sourceType = getSourceType(arapallot.getString(rowIndex, "sTranType"));
					if(MacUtil.isIn(sourceType, new String[]{"arInvoice", "arDepo"})){
						arapallot.setValue(rowIndex, "type", "debtor");
					}else{
						arapallot.setValue(rowIndex, "type", "creditor");
					}
				  }
			  } else if ("select".equals(columnName)) {
				  // Ticking a row with a balance fills it with the full balance only if its amount
				  // was zero, then recomputes the discount; unticking zeroes all six amount
				  // columns.
				  if (arapallot.getBoolean(rowIndex, "select")) {
					  if (arapallot.getDouble(rowIndex, "bal") != 0) {
					    fullySettle(rowIndex);
					    reCalEarlyDiscountAmt(rowIndex);
                    }
				  } else {
					  arapallot.setDouble(rowIndex, "amt", 0.0);
					  arapallot.setDouble(rowIndex, "domAmt", 0.0);
					  arapallot.setDouble(rowIndex, "curDomAmt", 0.0);
					  arapallot.setDouble(rowIndex, "eDiscAmt", 0.0);
					  arapallot.setDouble(rowIndex, "domEDiscAmt", 0.0);
					  arapallot.setDouble(rowIndex, "curDomEDiscAmt", 0.0);
				  }
                  calFooterSummaryAmount(rowIndex);
			  } else if ("amt".equals(columnName)) {
					// The tick follows the amount, so entering 0 unticks the row.
					arapallot.setBoolean(rowIndex, "select", arapallot.getDouble(rowIndex, "amt") != 0);
					String sourceType = getSourceType(arapallot.getString(rowIndex, "sTranType"));
					if(MacUtil.isIn(sourceType, new String[]{"arInvoice","apInvoice"})){
				      // domAmt is recomputed from invRate unless domestic edits are allowed and
				      // the row is within tolerance; e.g. amt 100 at invRate 7.8 with 2 decimals
				      // gives 780.00.
				      if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), arapallot, rowIndex, "amt", "invRate", "domAmt")) {
					    	double domAmt = 0.0;
	                      	domAmt = MathLib.round((Double) arapallot.getValue(rowIndex, "amt") * arapallot.getDouble(rowIndex, "invRate"), getAmtDecimal());
	                      	arapallot.setValue(rowIndex, "domAmt", domAmt);
                      	}
					    reCalEarlyDiscountAmt(rowIndex);
					}else{
						if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), arapallot, rowIndex, "amt", "invRate", "domAmt")) {
							arapallot.setValue(rowIndex, "domAmt", MathLib.round(arapallot.getDouble(rowIndex, "amt") * arapallot.getDouble(rowIndex, "invRate"), getAmtDecimal()));
						}
					}

					if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), arapallot, rowIndex, "amt", "rate", "curDomAmt")) {
						arapallot.setValue(rowIndex, "curDomAmt", MathLib.round(arapallot.getDouble(rowIndex, "amt") * arapallot.getDouble(rowIndex, "rate"), getAmtDecimal()));
				  }
			    calFooterSummaryAmount(rowIndex);
			  } else if ("domAmt".equals(columnName)) {
				  // Editing domAmt sets the settle column when non-zero and derives amt back
				  // through invRate, e.g. 780 at 7.8 gives amt 100.
				  arapallot.setBoolean(rowIndex, "settle", arapallot.getDouble(rowIndex, "domAmt") != 0);
				  String sourceType = getSourceType(arapallot.getString(rowIndex, "sTranType"));

				  if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), arapallot, rowIndex, "amt", "invRate", "domAmt")) {
				  	  arapallot.setValue(rowIndex, "amt", MathLib.round(arapallot.getDouble(rowIndex, "domAmt") / arapallot.getDouble(rowIndex, "invRate"), getAmtDecimal()));
					  	}

				  // curDomAmt is redone here only when the row exceeds tolerance, without the
				  // allow-edit check used for domAmt.
				  if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), arapallot, rowIndex, "amt", "rate", "curDomAmt")) {
					    arapallot.setValue(rowIndex, "curDomAmt", MathLib.round(arapallot.getDouble(rowIndex, "amt") * arapallot.getDouble(rowIndex, "rate"), getAmtDecimal()));
				  	}

					if(MacUtil.isIn(sourceType, new String[]{"arInvoice","apInvoice"} )){
					  reCalEarlyDiscountAmt(rowIndex);
				  }

					calFooterSummaryAmount(rowIndex);
            } else if ("curDomAmt".equals(columnName)) {
				  // Editing curDomAmt derives amt through the current rate when the row exceeds
				  // tolerance, then domAmt from that amt through invRate.
				  arapallot.setBoolean(rowIndex, "settle", arapallot.getDouble(rowIndex, "curDomAmt") != 0);
				  String sourceType = getSourceType(arapallot.getString(rowIndex, "sTranType"));

				  if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), arapallot, rowIndex, "amt", "rate", "curDomAmt")) {
					    arapallot.setValue(rowIndex, "amt", MathLib.round(arapallot.getDouble(rowIndex, "curDomAmt") / arapallot.getDouble(rowIndex, "rate"), getAmtDecimal()));
				  }

				  if(MacUtil.isIn(sourceType, new String[]{"arInvoice","apInvoice"})){
				  	if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), arapallot, rowIndex, "amt", "invRate", "domAmt")) {
					    double domAmt = 0.0;
	                      domAmt = MathLib.round(arapallot.getDouble(rowIndex, "amt") * arapallot.getDouble(rowIndex, "invRate"), getAmtDecimal());
	                      arapallot.setValue(rowIndex, "domAmt", domAmt);
                    }
				  	reCalEarlyDiscountAmt(rowIndex);
				  }else{
				  	if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), arapallot, rowIndex, "amt", "invRate", "domAmt")) {
						arapallot.setValue(rowIndex, "domAmt", MathLib.round(arapallot.getDouble(rowIndex, "amt") * arapallot.getDouble(rowIndex, "invRate"), getAmtDecimal()));
					}
				  }
					calFooterSummaryAmount(rowIndex);
	           } else if ("rate".equals(columnName)) {
	               // A new rate moves both the converted amount and the converted discount; the
	               // invoice-rate columns stay as they were.
	               arapallot.setValue(rowIndex, "curDomAmt", MathLib.round(arapallot.getDouble(rowIndex, "amt") * arapallot.getDouble(rowIndex, "rate"), getAmtDecimal()));
	               arapallot.setValue(rowIndex, "curDomEDiscAmt", MathLib.round((Double) arapallot.getValue(rowIndex, "eDiscAmt") * arapallot.getDouble(rowIndex, "rate"), getAmtDecimal()));
				   calFooterSummaryAmount(rowIndex);
          		}else if("eDiscAmt".equals(columnName)){
					  arapallot.setValue(rowIndex, "domEDiscAmt", MathLib.round((Double) arapallot.getValue(rowIndex, "eDiscAmt") * arapallot.getDouble(rowIndex, "invRate"), getAmtDecimal()));
					  arapallot.setValue(rowIndex, "curDomEDiscAmt", MathLib.round((Double) arapallot.getValue(rowIndex, "eDiscAmt") * arapallot.getDouble(rowIndex, "rate"), getAmtDecimal()));
					  calFooterSummaryAmount(rowIndex);
              }else if("sTranId".equals(columnName)){
					// Clearing the transaction empties the row; a new one fills the header from
					// the lookup when that side's AI is empty, then copies the picked rows.
					if(arapallot.getLong(rowIndex, "sTranId") == 0){
						clearMainFooter(rowIndex);
					}else{
						String sourceType = getSourceType(arapallot.getString(rowIndex, "sTranType"));
						if(MacUtil.isIn(sourceType, new String[]{"arInvoice","arDepo"})){
							if (getMainData().getLong(1, "dAIId") == 0) {
								setVariable("lookupType", "debtor");
								assign_header(myTable, "debtor");
							}
						}else{
							if (getMainData().getLong(1, "cAIId") == 0) {
								setVariable("lookupType", "creditor");
								assign_header(myTable, "creditor");
							}
						}
						// Invoice types copy the discount and due-date columns; deposit types copy
						// sorId, refType and lot instead.
						if(MacUtil.isIn(sourceType, new String[]{"arInvoice","apInvoice"}) ){
							assign_footer(eTable, myTable, sourceType);
						}else{
							assign_depofooter(eTable, myTable, sourceType);
						}
					}
				}
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
				recalSummary();
      }else if("arapallodbt".equals(id)){

        SqlTable arapallodbt = getEntity().getData("arapallodbt");
		    // Account lines recompute the side column from amt and the new rate only when the
		    // currency lookup returned rows; c_d 1 fills crAmt, c_d -1 fills drAmt, any other c_d
		    // neither.
		    if("curId".equals(columnName)){
			  SqlTable dcurList = eTable.getLookupResult();
			  if(dcurList != null && dcurList.size() > 0){

				  long curId = ConvertLib.toLong(vce.getNewValue());
				  arapallodbt.setDouble(rowIndex, "rate", getRate(curId));

				if(arapallodbt.getInteger(rowIndex, "c_d") == 1 ){
                  arapallodbt.setValue(rowIndex, "crAmt", MathLib.round(arapallodbt.getDouble(rowIndex, "amt") * arapallodbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
				}else if(arapallodbt.getInteger(rowIndex, "c_d") == -1 ){
                  arapallodbt.setValue(rowIndex, "drAmt", MathLib.round(arapallodbt.getDouble(rowIndex, "amt") * arapallodbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                }
			}
           } else if ("rate".equals(columnName)) {
			if(arapallodbt.getInteger(rowIndex, "c_d") == 1 ){
                arapallodbt.setValue(rowIndex, "crAmt", MathLib.round(arapallodbt.getDouble(rowIndex, "amt") * arapallodbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
			}else if(arapallodbt.getInteger(rowIndex, "c_d") == -1 ){
                arapallodbt.setValue(rowIndex, "drAmt", MathLib.round(arapallodbt.getDouble(rowIndex, "amt") * arapallodbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
			}
					  // Saves the edited row for the RateField dialog callback, which copies this
					  // rate to later lines of the same currency.
					  setVariable("rowIndex",rowIndex);
           } else if ("amt".equals(columnName)) {
              // A c_d of -1 makes the line a debit; any other value, including 0, is treated as
              // credit, and the opposite column is zeroed.
              String crDrField = "drAmt";

			  if(arapallodbt.getInteger(rowIndex, "c_d") == -1){
				  arapallodbt.setValue(rowIndex, "crAmt", 0);
			  }else{
                  crDrField = "crAmt";
				  arapallodbt.setValue(rowIndex, "drAmt", 0);
			  }
		 		// The side amount is amt times rate unless domestic edits are allowed and the line
		 		// is within tolerance, e.g. amt 50 at rate 7.8 gives 390.00.
		 		if(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), arapallodbt, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt") || !FinanceUtil.isAllowEditDomAmt(getBeId())){
                  arapallodbt.setValue(rowIndex, crDrField, MathLib.round(arapallodbt.getDouble(rowIndex, "amt") * arapallodbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
				}
           } else if (eTable.getCellColumnName().equals("drAmt")) {
			  // Typing a debit makes the line a debit and derives amt from drAmt and the rate;
			  // runUdfUpdate then re-runs the amt column's updates.
			  arapallodbt.setValue(rowIndex, "crAmt", 0);
              arapallodbt.setValue(rowIndex, "c_d", -1);

				if(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), arapallodbt, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt") || !FinanceUtil.isAllowEditDomAmt(getBeId())){
                  arapallodbt.setValue(rowIndex, "amt", MathLib.round(arapallodbt.getDouble(rowIndex, "drAmt") / arapallodbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                  MacWebUtil.runUdfUpdate(eTable, "amt", getModuleController());
			  }
           } else if (eTable.getCellColumnName().equals("crAmt")) {
			  arapallodbt.setValue(rowIndex, "drAmt", 0);
              arapallodbt.setValue(rowIndex, "c_d", 1);
			  if(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(),arapallodbt,rowIndex,"amt","rate","c_d","crAmt","drAmt") || !FinanceUtil.isAllowEditDomAmt(getBeId())){
                  arapallodbt.setValue(rowIndex, "amt", MathLib.round(arapallodbt.getDouble(rowIndex, "crAmt") / arapallodbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                  MacWebUtil.runUdfUpdate(eTable, "amt", getModuleController());
			  }
		 		}else if("dBkopNoId".equals(columnName)){
					// The chosen bank's account number is copied onto the line from the customer
					// (dBkopNoId) or supplier (cBkopNoId) bank record.
					SqlTable bankInfo = ErpQueryUtil.searchData("cusbank", ConvertLib.toLong(vce.getNewValue()).longValue());
					if(bankInfo != null && bankInfo.size() > 0){
						arapallodbt.setValue(rowIndex, "dBkopAc", bankInfo.getValue(1, "bkopAc") );
						}
				}else if("cBkopNoId".equals(columnName)){
					SqlTable bankInfo = ErpQueryUtil.searchData("venbank", ConvertLib.toLong(vce.getNewValue()).longValue());
					if(bankInfo != null && bankInfo.size() > 0){
						arapallodbt.setValue(rowIndex, "cBkopAc", bankInfo.getValue(1, "bkopAc") );
					}
				}else if("slmId".equals(columnName)){
					SqlTable slmInfo = eTable.getLookupResult();
					if(slmInfo != null && slmInfo.size() > 0){
						arapallodbt.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
					}else{
                        arapallodbt.setValue(rowIndex, "slmDesc", "");
                    }
        }else if("accId".equals(columnName)){
          SqlTable accInfo = eTable.getLookupResult();
          if(accInfo != null && accInfo.size() > 0){
			  // getAccountList fills the line from the chosen account and returns the ids kept in
			  // accList for the tablelookup dialog callback.
			  accList =	MacBeanUtil.getAccountList(getTableModel("arapallodbt"),arapallodbt,"arapallodbt",accInfo,eTable,rowIndex,"accId","accDesc",getBeId(),getMainData().getValueStr(1,"tDate"));

			  // A new account on a line with no amount but a usable currency and rate is filled
			  // with whatever balance remains, via autoSettleBottomUp.
			  if(arapallodbt.getDouble(rowIndex, "amt") == 0 && arapallodbt.getLong(rowIndex, "curId") > 0 && arapallodbt.getDouble(rowIndex, "rate") > 0){
				  arapallodbt.setValue(rowIndex, "amt", 0);
				  arapallodbt.setValue(rowIndex, "drAmt", 0);
				  arapallodbt.setValue(rowIndex, "crAmt", 0);
				  autoSettleBottomUp(rowIndex);
			  }
          }else{
              arapallodbt.setValue(rowIndex, "aDesc", "");
              arapallodbt.setValue(rowIndex, "slmId", 0L);
              arapallodbt.setValue(rowIndex, "slmDesc", "");
              arapallodbt.setValue(rowIndex, "isFixedCur", false);
          }
		}else if("accDesc".equals(columnName)){
			  if (vce.getNewValue().equals("..")) {
				  if(rowIndex > 1){
					  arapallodbt.setValue(rowIndex, "accDesc", arapallodbt.getValue(rowIndex - 1, "accDesc"));
				  }
			  } else if (vce.getNewValue().equals("//")) {
				  arapallodbt.setValue(rowIndex, "accDesc", arapallodbt.getValue(1, "accDesc"));
			  }
			  List<FormatCond> bjmtConds = ListLib.newList();
			  loadAccIdFromBjm(arapallodbt, "arapallodbt",rowIndex, "accId", "accDesc",getCoaSetId(),bjmtConds,getBeId());
        } else if ("calculate".equals(columnName)) {
          // Ticking calculate refills the line with the remaining balance, but only when the line
          // has a currency and a positive rate.
          if (ConvertLib.toBoolean(vce.getNewValue()) && arapallodbt.getLong(rowIndex, "curId") > 0 && arapallodbt.getDouble(rowIndex, "rate") > 0) {
						arapallodbt.setValue(rowIndex, "amt", 0);
						arapallodbt.setValue(rowIndex, "drAmt", 0);
						arapallodbt.setValue(rowIndex, "crAmt", 0);
            autoSettleBottomUp(rowIndex);
          }
        }
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));

				// Deposit and settled totals are not touched here, since account lines only feed
				// debit, credit and suspense.
				calDebitAmt();
				calCreditAmt();
				calSuspenseAmt();
      }
    }

	}

	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();

		if ("dBlackStatus".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				setVariable("lookupType", "debtor");
                // When debtor rows still exist, hasTableDebtorData opens clearDebtorTable and the
                // customer or supplier fill waits for that dialog's callback.
                if (hasTableDebtorData()) {
                    return;
                }
				String dLookupType = getVariable("dLookupType").toString();
				if("cus".equals(dLookupType)){
					assign_cus(getMainData().getLong(1, "dAIId"));
				}else if("ven".equals(dLookupType)){
					assign_ven(getMainData().getLong(1, "dAIId"));
				}
			} else {
				// Refusing the blacklist prompt restores the dAIId saved as oldValue.
				getMainData().setLong(1, "dAIId", (Long) getVariable("oldValue"));
				WebUtil.update(getMTName() + "_dAIId");
			}
		} else if ("cBlackStatus".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				setVariable("lookupType", "creditor");
                if (hasTableCreditorData()) {
                    return;
                }
				String cLookupType = getVariable("cLookupType").toString();
				if("cus".equals(cLookupType)){
					assign_cus(getMainData().getLong(1, "cAIId"));
				}else if("ven".equals(cLookupType)){
					assign_ven(getMainData().getLong(1, "cAIId"));
				}
			} else {
				getMainData().setLong(1, "cAIId",  (Long)getVariable("oldValue"));
				WebUtil.update(getMTName() + "_cAIId");
			}
        } else if ("dateChange".equals(dialogName)) {
            // Accepting the date change deletes rows dated after the new tDate first, so
            // assign_date only adjusts the rows that remain.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                removeInvalidDateFooterRecord();
                assign_date();
            } else {
                getMainData().setValue(1, "tDate", getVariable("oldDate"));
                WebUtil.update(getMTName() + "_tDate");
            }
		} else if ("cleartable".equals(dialogName)) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				clearTableData();
			} else {
				// The saved lookupType decides what to restore: virDept restores oldVirDeptId,
				// debtor restores dAIId, anything else cAIId.
				String lookupType = (String) controller.getVariable("lookupType");
				if ("virDept".equals(lookupType)) {
					getMainData().setLong(1, "virDeptId", (Long)getVariable("oldVirDeptId"));
					WebUtil.update(getMTName() + "_virDeptId");
				}else if("debtor".equals(lookupType)){
    				getMainData().setLong(1, "dAIId", (Long)getVariable("oldValue"));
    				WebUtil.update(getMTName() + "_dAIId");
				}else{
    				getMainData().setLong(1, "cAIId", (Long)getVariable("oldValue"));
    				WebUtil.update(getMTName() + "_cAIId");
                }
			}
		} else if ("clearDebtorTable".equals(dialogName)) {
		  // Accepting clears debtor rows with a transaction, then fills the header debtor as a
		  // customer or supplier; other AI types get no fill.
		  String dlookupType = getVariable("dLookupType").toString();
		  if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        clearTableDebtorData();
        if ("ven".equals(dlookupType)) {
          assign_ven(getMainData().getLong(1,"dAIId"));
        } else if ("cus".equals(dlookupType)) {
          assign_cus(getMainData().getLong(1,"dAIId"));
        }
      } else if("virDept".equals(dlookupType)){
    		getMainData().setLong(1, "virDeptId", (Long)getVariable("oldVirDeptId"));
    		WebUtil.update(getMTName() + "_virDeptId");
          } else {
    		getMainData().setLong(1, "dAIId", (Long)getVariable("oldValue"));
    		WebUtil.update(getMTName() + "_dAIId");
    	  }
    } else if ("clearCreditorTable".equals(dialogName)) {
		  String clookupType = getVariable("cLookupType").toString();
		  if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        clearTableCreditorData();
        if ("ven".equals(clookupType)) {
          assign_ven(getMainData().getLong(1,"cAIId"));
        } else if ("cus".equals(clookupType)) {
          assign_cus(getMainData().getLong(1,"cAIId"));
        }
      } else if ("virDept".equals(clookupType)) {
        getMainData().setLong(1, "virDeptId", (Long)getVariable("oldVirDeptId"));
        WebUtil.update(getMTName() + "_virDeptId");
      } else {
        getMainData().setLong(1, "cAIId", (Long) getVariable("oldValue"));
        WebUtil.update(getMTName() + "_cAIId");
      }
    } else if (dialogName.startsWith("remarapallo_")) {
      // Remarks are loaded only when the dialog closes with OK.
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
			MacBeanUtil.loadRemark(getEntity().getData("remarapallo"), dialogName, dialog.getReturn().getResult());
		}
    } else if("RateField".equals(dialogName)){
			// Accepting copies the rate of the row saved under rowIndex to each later line with
			// the same currency and recomputes its side amount from the absolute amt; earlier
			// lines are left alone.
			DialogObject.DialogStatus status = dialog.getCloseStatus();
			if("YES".equals(status.name())){
				int rowIndex = Integer.parseInt(getVariable("rowIndex").toString());
				SqlTable arapallodbt = getEntity().getData("arapallodbt");
				for(int i = rowIndex + 1; i <= arapallodbt.size(); i++){
					if(arapallodbt.getLong(i, "curId") == arapallodbt.getLong(rowIndex, "curId")){
						arapallodbt.setValue(i, "rate", arapallodbt.getValue(rowIndex, "rate"));
						if(arapallodbt.getInteger(i, "c_d") == 1 ){
							arapallodbt.setValue(i, "crAmt", MathLib.round(MathLib.abs(arapallodbt.getDouble(i, "amt"))  * arapallodbt.getDouble(i, "rate"), getAmtDecimal()));
						}else if(arapallodbt.getInteger(i, "c_d") == -1 ){
							arapallodbt.setValue(i, "drAmt", MathLib.round(MathLib.abs(arapallodbt.getDouble(i, "amt"))  * arapallodbt.getDouble(i, "rate"), getAmtDecimal()));
						}
					}
				}
				MacWebUtil.reloadEditTable("arapallodbt");
			}
		} else if("tablelookup".equals(dialogName)){
      @SuppressWarnings("unchecked")
      Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
			if (params != null) {
				currentRowIndex = ConvertLib.toInteger(params.get("rowIndex"));
				@SuppressWarnings("unchecked") 
				Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
				SqlTable lookupResult = null;
				if (retMap != null) {
					lookupResult = (SqlTable)retMap.get("data");
				}

				// The returned data, or null when the dialog returns no map, is kept under
				// currentTable.
				setVariable(currentTable, lookupResult);
				if(params.containsKey("from")){
					if(params.get("from").equals("arapallodbt_accDesc")){
						if ( dialog.getCloseStatus() == DialogObject.DialogStatus.OK ) {
							loadBjmFromDialog(dialog, this.getDbt(), "arapallodbt", currentRowIndex,"accDesc");
						}
						// Pending account ids from getAccountList are spread over the lines after
						// the current one, whether or not the dialog closed with OK.
						if(accList!=null&&!accList.isEmpty()){
							SqlTable arapallodbt = getEntity().getData("arapallodbt");
							accList = MacBeanUtil.assignAccount(arapallodbt,"arapallodbt",currentRowIndex+1,
      								accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
						}
						MacWebUtil.reloadEditTable("arapallodbt");
					}else if(params.get("from").equals("arapallodbt_accId")){
						if ( dialog.getCloseStatus() == DialogObject.DialogStatus.OK ) {
							// Only the lines the dialog actually filled are redrawn before the
							// table reload.
							List<Integer>updatedRowIndexes = loadAcctIdFromDialog(dialog, this.getDbt(), "arapallodbt",  currentRowIndex,"accId");
							EditTable eTable = (EditTable)WebUtil.findComponent("arapallodbt");
							for(int i:updatedRowIndexes){
								eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
							}
							MacWebUtil.reloadEditTable("arapallodbt");
						}
					}else if(params.get("from").equals("arapallot_sTranId")){
						if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK ) {
							if(lookupResult != null && lookupResult.size() > 0){

								SqlTable arapallot = getMainFooter();
            					EditTable eTable = (EditTable) WebUtil.findComponent("arapallot");
								// The current row's transaction type decides between the invoice
								// and deposit copy routines, as in valueChange.
								String sourceType = getSourceType(arapallot.getString(this.currentRowIndex, "sTranType"));
								if(MacUtil.isIn(sourceType, new String[]{"arInvoice","apInvoice"} )){
									assign_footer(eTable, lookupResult, sourceType);
								}else{
									assign_depofooter(eTable, lookupResult, sourceType);
								}
                				MacWebUtil.reloadEditTable("arapallot");
			        		}
						}
					}
			   }
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
	  if("arapallot".equals(tableName) && columnName.equals("sTranType")){
		  return (List<OptionItem>)getVariable("sTranTypeList");
	  }
		return super.getFooterComboOption(tableName, rowIndex, columnName);
	}

	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);
		SqlTable footer = getEntity().getData(tableName);
		if("arapallot".equals(tableName)){
			footer.setValue(rowIndex, "select", false);
			footer.setValue(rowIndex, "lot", "");
			loadDefaultTranType(footer, rowIndex);
		}else if("arapallodbt".equals(tableName)){
			footer.setValue(rowIndex, "c_d", -1);
			footer.setValue(rowIndex, "curId", getDomCurId());
			footer.setValue(rowIndex, "rate", 1);
			footer.setValue(rowIndex, "receipt", false);
			footer.setValue(rowIndex, "isFixedCur", false);
			footer.setValue(rowIndex, "chequeDate", getMainData().getValue(1, "tDate"));
		}
	}

	@Override
	public void afterFooterDelete(String tableName) {
		super.afterFooterDelete(tableName);
		if ("arapallot".equals(tableName)) {
			calSettledARAmt();
			calSettledAPAmt();
			calSuspenseAmt();
		}else if("arapallodbt".equals(tableName)){
			calDebitAmt();
			calCreditAmt();
			calSuspenseAmt();
		}
	}

  // Any type other than debtor checks the creditor fields.
  private boolean isBlackStatus(String type) {
     if ("debtor".equals(type)) {
      return isBlackStatus("dAIId", "dAIType", "dBlackStatus");
     } else {
      return isBlackStatus("cAIId", "cAIType", "cBlackStatus");
     }
  }

	// Returns true, after opening the named confirm dialog with the AI type's name and code
	// substituted for %1 and %2, when the header AI is set and efe_check_cli_status reports it; an
	// id of 0 is never checked.
	private boolean isBlackStatus(String AIIdFieldName, String AITypeFieldName, String blackStatusType) {
		long AIId = getMainData().getLong(1, AIIdFieldName);
		String curAIType = getMainData().getString(1, AITypeFieldName);
		if (AIId != 0 && ErpQueryUtil.efe_check_cli_status(curAIType, AIId)) {
			StLookupDto dto = getLookupDto(curAIType, AIId);
			WebUtil.askif(blackStatusType, CawGlobal.getMess("ce01_core.useBlackList")
					.replace("%1", CawGlobal.getMess(AITypeUtil.getAIType(curAIType).getMessCode()))
					.replace("%2", dto.getCode()), "");
      return true;
		}
    return false;
	}

	// Returns true when any footer invoice date is later than the header tDate, e.g. a row dated
	// the day after tDate, and then opens the dateChange dialog; rows without a date are skipped.
	private boolean isDateInvalid() {
	    boolean isInvalid = false;
        Date tDate = (Date)getMainData().getValue(1, "tDate");
        SqlTable arapallot = getMainFooter();
        // The loop checks every row, as removeInvalidDateFooterRecord does, so an invoice date on
        // any footer row can trigger the date-change prompt.
        for (int i = 1; i <= arapallot.size(); i++) {
            if (arapallot.getValue(i, "invDate") == null) {
                continue;
            }
            if (tDate.compareTo((Date)arapallot.getValue(i, "invDate")) < 0) {
                isInvalid = true;
                break;
            }
        }
        if (isInvalid) {
            WebUtil.askif("dateChange", CawGlobal.getMess("ce01_core.clearIncorrectDateData")
                            + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
        }
        return isInvalid;
    }

    // Lines without an account take the header tDate as cheque date, and footer rows whose
    // cash-discount date is now before tDate lose their early discount.
    private void assign_date() {
        SqlTable arapallotdbt = getDbt();
        for (int i = 1; i <= arapallotdbt.size(); i++) {
            if (arapallotdbt.getLong(i, "accId") == 0) {
                arapallotdbt.setValue(i, "chequeDate", getMainData().getValue(1, "tDate"));
            }
        }

        SqlTable arapallot = getMainFooter();
        for (int i = 1; i <= arapallot.size(); i++) {
            if (arapallot.getValue(i, "cpDate") == null) {
                continue;
            }
            if (((Date)arapallot.getValue(i, "cpDate")).compareTo((Date)getMainData().getValue(1, "tDate")) < 0) {
                arapallot.setValue(i, "eDiscAmt", 0);
                arapallot.setValue(i, "domEDiscAmt", 0);
                arapallot.setValue(i, "curDomEDiscAmt", 0);
            }
        }

        MacWebUtil.reloadEditTable("arapallodbt");
        MacWebUtil.reloadEditTable("arapallot");
    }

    // Walks from the last row down so each deletion leaves the unvisited rows' indexes unchanged:
    // deleting row 3 of 4 still visits rows 2 and 1.
    private void removeInvalidDateFooterRecord() {
        Date tDate = (Date)getMainData().getValue(1, "tDate");
        SqlTable arapallot = getMainFooter();
        if(arapallot != null && arapallot.size() > 0) {
            for (int i = arapallot.size(); i >= 1; i--) {
                if (arapallot.getValue(i, "invDate") == null) {
                    continue;
                }
                if (tDate.compareTo((Date)arapallot.getValue(i, "invDate")) < 0) {
                    arapallot.deleteRow(i);
                }
            }
        }
        MacWebUtil.reloadEditTable("arapallot");
    }

	@Override
	public boolean hasTableData() {
		return hasAcFooterTableData("cleartable");
	}

	@Override
	public boolean hasAcFooterTableData(String dialogName) {
		SqlTable arapallot = getMainFooter();
		for (int i = 1; i <= arapallot.size(); i++) {
			if (arapallot.getLong(i, "sTranId") != 0) {
				WebUtil.askif(dialogName, CawGlobal.getMess("ce01_core.clearTableData")
						+ " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
			   return true;
			}
		}
		return false;
	}

    // Only debtor rows holding a transaction count, and the dialog it opens is handled as
    // clearDebtorTable.
    public boolean hasTableDebtorData() {
        SqlTable arapallot = getMainFooter();
        for (int i = 1; i <= arapallot.size(); i++) {
            if ("debtor".equals(arapallot.getString(i, "type")) && arapallot.getLong(i, "sTranId") != 0) {
                WebUtil.askif("clearDebtorTable", CawGlobal.getMess("ce01_ac.clearTableDebtorData")
                        + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
                return true;
            }
        }
        return false;
    }

    // Creditor counterpart of hasTableDebtorData, opening clearCreditorTable.
    public boolean hasTableCreditorData() {
        SqlTable arapallot = getMainFooter();
        for (int i = 1; i <= arapallot.size(); i++) {
            if ("creditor".equals(arapallot.getString(i, "type")) && arapallot.getLong(i, "sTranId") != 0) {
                WebUtil.askif("clearCreditorTable", CawGlobal.getMess("ce01_ac.clearTableCreditorData")
                        + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
                return true;
            }
        }
        return false;
    }

	private boolean assign_cus(long cusId) {
	  return assign_cus(cusId, true);
	}

	// Fills the header side named by lookupType from an approved customer and returns false when
	// none matches cusId; autoLoadInvoice false lets assign_header fill the header without
	// reloading invoices over the picked ones.
	private boolean assign_cus(long cusId, boolean autoLoadInvoice) {
      List<FormatCond> conds = ListLib.newList();
      conds.add(ErpQueryUtil.simpleCond("id", "=", cusId + ""));
      conds.add(ErpQueryUtil.simpleCond("status", "=", ApvStatus.Approved.getValue()));

      SqlTable cusInfo = ErpQueryUtil.searchWsData("approvedSalesCus", null, conds);

      if (cusInfo != null && cusInfo.size() > 0) {
          assignStaff(cusInfo, "salesCus.staffId.staff.");

		  SqlTable arapallodbt = getDbt();
		  if(arapallodbt.size() == 0){
		 	 arapallodbt.addRow();
		  }
		  if(arapallodbt.getLong(1, "accId") == 0){
			  long curId = cusInfo.getLong(1, "salesCus.id.cusacc.curId.cur.id");
			  arapallodbt.setValue(1, "curId", curId);
			  arapallodbt.setValue(1, "rate", getRate(curId));
		  }

		  List<FormatCond> appendConds = new ArrayList<>();
		  appendConds = new ArrayList<>();
		  // The bank is the customer's, the debtor or creditor picked (the header has no AIId of its own).
		  appendConds.add(ErpQueryUtil.simpleCond("hId", "=", cusId + ""));
		  appendConds.add(ErpQueryUtil.simpleCond("itemNo = 1") );

		  SqlTable bank = ErpQueryUtil.searchWsData("cusbank", null, appendConds);

		  if(bank != null && bank.size() > 0){
			  if(arapallodbt.size() == 0){
				  arapallodbt.addRow();
			  }
				// The lookupType variable picks both the bank columns and the header field
				// refreshed below, so it must be set before this call.
				if ("debtor".equals(ConvertLib.toString(getVariable("lookupType")))) {
					arapallodbt.setLong(1, "dBkopNoId", bank.getLong(1, "id") );
					arapallodbt.setString(1, "dBkopAc", bank.getString(1, "bkopAc") );
				}else{
					arapallodbt.setLong(1, "cBkopNoId", bank.getLong(1, "id") );
					arapallodbt.setString(1, "cBkopAc", bank.getString(1, "bkopAc") );
				}
				setLookupShow(false, "cusbank", bank, 1, null, new String[]{"id", "bkopNo", "bkopName"});
			}
			MacWebUtil.reloadEditTable("arapallodbt");
			if ("debtor".equals(ConvertLib.toString(getVariable("lookupType")))) {
				WebUtil.update(getMTName() + "_dAIId");
			}else{
				WebUtil.update(getMTName() + "_cAIId");
			}

      // The same variable picks the receivable or payable invoices to load.
      if (autoLoadInvoice) {
        if ("debtor".equals(ConvertLib.toString(getVariable("lookupType")))) {
          autoLoadInvoice("arInvoice");
        } else {
          autoLoadInvoice("apInvoice");
        }
      }

      return true;
		}
    return false;
	}

	private boolean assign_ven(long venId) {
	  return assign_ven(venId, true);
	}

	// Supplier counterpart of assign_cus, reading the approved supplier search and the supplier
	// bank with item number 1.
	private boolean assign_ven(long venId, boolean autoLoadInvoice) {

      List<FormatCond> conds = ListLib.newList();
      conds.add(ErpQueryUtil.simpleCond("id", "=", venId + ""));
      conds.add(ErpQueryUtil.simpleCond("status", "=", ApvStatus.Approved.getValue()));

    SqlTable venInfo = ErpQueryUtil.searchWsData("approvedSalesVen", null, conds);

    if (venInfo != null && venInfo.size() > 0) {
        assignStaff(venInfo, "salesVen.staffId.staff.");

		  SqlTable arapallodbt = getDbt();
		  if(arapallodbt.size() == 0){
		 	 arapallodbt.addRow();
		  }
		  if(arapallodbt.getLong(1, "accId") == 0){
			  long curId = venInfo.getLong(1, "salesVen.id.venacc.curId.cur.id");
			  arapallodbt.setValue(1, "curId", curId);
			  arapallodbt.setValue(1, "rate", getRate(curId));
		  }

		  List<FormatCond> appendConds = new ArrayList<>();
		  appendConds = new ArrayList<>();
		  appendConds.add(ErpQueryUtil.simpleCond("hId", "=", venId + ""));
		  appendConds.add(ErpQueryUtil.simpleCond("itemNo = 1") );

		  SqlTable bank = ErpQueryUtil.searchWsData("venbank", null, appendConds);

		  if(bank != null && bank.size() > 0){
			  if(arapallodbt.size() == 0){
				  arapallodbt.addRow();
			  }
				if ("debtor".equals(ConvertLib.toString(getVariable("lookupType")))) {
					arapallodbt.setLong(1, "dBkopNoId", bank.getLong(1, "id") );
					arapallodbt.setString(1, "dBkopAc", bank.getString(1, "bkopAc") );
				}else{
					arapallodbt.setLong(1, "cBkopNoId", bank.getLong(1, "id") );
					arapallodbt.setString(1, "cBkopAc", bank.getString(1, "bkopAc") );
				}
				setLookupShow(false, "venbank", bank, 1, null, new String[]{"id", "bkopNo", "bkopName"});
			}
			MacWebUtil.reloadEditTable("arapallodbt");
			if ("debtor".equals(ConvertLib.toString(getVariable("lookupType")))) {
				WebUtil.update(getMTName() + "_dAIId");
			}else{
				WebUtil.update(getMTName() + "_cAIId");
			}

      if (autoLoadInvoice) {
        if ("debtor".equals(ConvertLib.toString(getVariable("lookupType")))) {
          autoLoadInvoice("arInvoice");
        } else {
          autoLoadInvoice("apInvoice");
        }
      }

      return true;
		}
        return false;
	}

  // Pushes the seven total components to the page; every cal method calls it after storing its
  // variable.
  public void updateSummaryUI() {
    WebUtil.update(new String[]{"debitAmt", "depoRecUsedAmt", "settledARAmt", "creditAmt", "depoPayUsedAmt", "settledAPAmt", "suspenseAmt"});
  }

	private void clearTableData() {
		clearAcFooterTableData();
	}

	@Override
	public void clearAcFooterTableData() {
		EditTable eTable = (EditTable) WebUtil.findComponent("arapallot");
    FinanceWebUtil.clearUnmatchCliFooter(getModule(), getMainData(), "arapallot", "arapallot", getMainFooter(), loadGpCoData() );
    getTableModel("arapallot").triggerTableEvent(eTable, TableAction.ActionType.addRow);
    MacWebUtil.reloadEditTable("arapallot");

    recalSummary();
	}

  private void clearTableDebtorData() {
    // Deletes only debtor rows that hold a transaction, so blank debtor rows survive.
    ITableDelete debtorDataDelete = new TableDeleteAdapter(getMainFooter()) {
      @Override
      public boolean condition() {
        return "debtor".equals(ArapAlloBean.this.getMainFooter().getString(srcRow, "type")) && ArapAlloBean.this.getMainFooter().getLong(srcRow, "sTranId") != 0;
      }
    };
    debtorDataDelete.action();
    MacWebUtil.reloadEditTable("arapallot");
    recalSummary();
  }

  private void clearTableCreditorData() {
    ITableDelete creditorDataDelete = new TableDeleteAdapter(getMainFooter()) {
      @Override
      public boolean condition() {
        return "creditor".equals(ArapAlloBean.this.getMainFooter().getString(srcRow, "type")) && ArapAlloBean.this.getMainFooter().getLong(srcRow, "sTranId") != 0;
      }
    };
    creditorDataDelete.action();
    MacWebUtil.reloadEditTable("arapallot");
    recalSummary();
  }

  // Returns null when no entity is loaded; the totals check for null before looping.
  public SqlTable getDbt() {
    if (getEntity() == null) {
      return null;
    }
    return getEntity().getData("arapallodbt");
  }

  // Returns 0 for no currency, 1 for the domestic one, otherwise the open rate for the header
  // tDate, and 0 when no rate exists, which the totals and balance routines treat as unusable.
  private double getRate(long curId){
		if(curId == 0){
      return 0;
	  }
	  if(curId == getDomCurId()){
      return 1;
	  }
	  SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(1, "tDate"));
	  if(rateInfo != null && rateInfo.size() > 0){
      return rateInfo.getDouble(1, "openRate");
	  }
	  return 0;
	}

	// Adds debit lines with an account and currency: a line in the total's currency adds its amt,
	// any other adds drAmt divided by the total's rate, rounded per line; e.g. drAmt 780 at rate
	// 7.8 adds 100.00.
	public void calDebitAmt(){

		SqlTable arapallodbt = getDbt();

		long debitAmtCurId = getMainData().getLong(1, "debitAmtCurId");
		double debitAmtRate = getMainData().getDouble(1, "debitAmtRate");
		double ttlDebitAmt = 0.0;

		// A total whose rate is 0 stays 0 rather than dividing by zero.
		if (arapallodbt != null && arapallodbt.size() > 0 && debitAmtRate != 0) {
			for(int i = 1 ; i <= arapallodbt.size(); i++){
				if (arapallodbt.getLong(i, "accId") != 0 && arapallodbt.getLong(i, "curId") != 0) {

					if (arapallodbt.getLong(i, "curId") == debitAmtCurId) {
						if (arapallodbt.getInteger(i, "c_d") == -1) {
							ttlDebitAmt += arapallodbt.getDouble(i, "amt");
						}
					}else{
						if (arapallodbt.getInteger(i, "c_d") == -1) {
							ttlDebitAmt += MathLib.round(arapallodbt.getDouble(i, "drAmt") / debitAmtRate, getAmtDecimal());
						}
					}
				}

				}
			}

		setVariable("debitAmt", ttlDebitAmt);
		updateSummaryUI();
	}

	// Credit counterpart of calDebitAmt, using c_d 1 lines and crAmt.
	public void calCreditAmt(){

    SqlTable arapallodbt = getDbt();

    long creditAmtCurId = getMainData().getLong(1, "creditAmtCurId");
    double creditAmtRate = getMainData().getDouble(1, "creditAmtRate");
		double ttlCreditAmt = 0.0;

    if (arapallodbt != null && arapallodbt.size() > 0 && creditAmtRate != 0) {
      for(int i = 1 ; i <= arapallodbt.size(); i++){
        if (arapallodbt.getLong(i, "accId") != 0 && arapallodbt.getLong(i, "curId") != 0) {

          if (arapallodbt.getLong(i, "curId") == creditAmtCurId) {
            if (arapallodbt.getInteger(i, "c_d") == 1) {
              ttlCreditAmt += arapallodbt.getDouble(i, "amt");
            }
          }else{
            if (arapallodbt.getInteger(i, "c_d") == 1) {
              ttlCreditAmt += MathLib.round(arapallodbt.getDouble(i, "crAmt") / creditAmtRate, getAmtDecimal());
            }
          }
        }
      }
    }

    setVariable("creditAmt", ttlCreditAmt);
    updateSummaryUI();
  }

	// Sums receivable-deposit rows on the debtor side that hold a transaction and a currency,
	// whether ticked or not, using drAmt because calFooterSummaryAmount books those rows as
	// debits.
	public void calDepoRecUsedAmt(){
		SqlTable arapallot = getMainFooter();
		long depoRecUsedAmtCurId = getMainData().getLong(1, "depoRecUsedAmtCurId");
		double depoRecUsedAmtRate = getMainData().getDouble(1, "depoRecUsedAmtRate");
		double ttlDepoRecUsedAmt = 0.0;
		if (arapallot != null && arapallot.size() > 0 && depoRecUsedAmtRate != 0 ) {
			for(int i = 1; i <= arapallot.size(); i++){
				String sourceType = getSourceType(arapallot.getString(i, "sTranType"));
				if (arapallot.getLong(i, "sTranId") != 0 && arapallot.getLong(i, "curId") != 0 && "debtor".equals(arapallot.getString(i, "type")) && "arDepo".equals(sourceType)) {
					if (arapallot.getLong(i, "curId") == depoRecUsedAmtCurId) {
						ttlDepoRecUsedAmt += arapallot.getDouble(i, "amt");
					} else {
						ttlDepoRecUsedAmt += MathLib.round(arapallot.getDouble(i, "drAmt") / depoRecUsedAmtRate, getAmtDecimal());
					}
				}
			}
		}
		setVariable("depoRecUsedAmt", ttlDepoRecUsedAmt);
		updateSummaryUI();
	}

  // Payable-deposit counterpart, using crAmt because those rows are booked as credits.
  public void calDepoPayUsedAmt(){
    SqlTable arapallot = getMainFooter();
    long depoPayUsedAmtCurId = getMainData().getLong(1, "depoPayUsedAmtCurId");
    double depoPayUsedAmtRate = getMainData().getDouble(1, "depoPayUsedAmtRate");
    double ttlDepoPayUsedAmt = 0.0;
    if (arapallot != null && arapallot.size() > 0 && depoPayUsedAmtRate != 0 ) {
      for(int i = 1; i <= arapallot.size(); i++){
				String sourceType = getSourceType(arapallot.getString(i, "sTranType"));
      	if (arapallot.getLong(i, "sTranId") != 0 && arapallot.getLong(i, "curId") != 0  && "creditor".equals(arapallot.getString(i, "type")) && "apDepo".equals(sourceType)) {
					if (arapallot.getLong(i, "curId") == depoPayUsedAmtCurId) {
						ttlDepoPayUsedAmt += arapallot.getDouble(i, "amt");
					} else {
						ttlDepoPayUsedAmt += MathLib.round(arapallot.getDouble(i, "crAmt") / depoPayUsedAmtRate, getAmtDecimal());
					}
				}
			}
		}
		setVariable("depoPayUsedAmt", ttlDepoPayUsedAmt);
		updateSummaryUI();
	}

	// Sums receivable-invoice rows net of early discount: in the total's currency amt 100 with
	// eDiscAmt 2 adds 98, otherwise crAmt, already net of curDomEDiscAmt, is divided by the
	// total's rate.
	public void calSettledARAmt(){
		SqlTable arapallot = getMainFooter();
		long settledARAmtCurId = getMainData().getLong(1, "settledARAmtCurId");
		double settledARAmtRate = getMainData().getDouble(1, "settledARAmtRate");
		double ttlSettledARAmt = 0.0;
		if (arapallot != null && arapallot.size() > 0 && settledARAmtRate != 0 ) {
			for(int i = 1; i <= arapallot.size(); i++){
				String sourceType = getSourceType(arapallot.getString(i, "sTranType"));
				if (arapallot.getLong(i, "sTranId") != 0 && arapallot.getLong(i, "curId") != 0  && "debtor".equals(arapallot.getString(i, "type")) && "arInvoice".equals(sourceType) ){
					if (arapallot.getLong(i, "curId") == settledARAmtCurId) {
						ttlSettledARAmt += arapallot.getDouble(i, "amt");
						ttlSettledARAmt -= arapallot.getDouble(i,"eDiscAmt");
					} else {
						ttlSettledARAmt += MathLib.round(arapallot.getDouble(i, "crAmt") / settledARAmtRate, getAmtDecimal());
					}
				}
			}
		}
		setVariable("settledARAmt", ttlSettledARAmt);
		updateSummaryUI();
	}

  // Payable-invoice counterpart of calSettledARAmt, converting drAmt for other currencies.
  public void calSettledAPAmt() {
    SqlTable arapallot = getMainFooter();
    long settledAPAmtCurId = getMainData().getLong(1, "settledAPAmtCurId");
    double settledAPAmtRate = getMainData().getDouble(1, "settledAPAmtRate");
    double ttlSettledAPAmt = 0.0;
    if (arapallot != null && arapallot.size() > 0 && settledAPAmtRate != 0 ) {
      for(int i = 1; i <= arapallot.size(); i++){
				String sourceType = getSourceType(arapallot.getString(i, "sTranType"));
        if (arapallot.getLong(i, "sTranId") != 0 && arapallot.getLong(i, "curId") != 0  && "creditor".equals(arapallot.getString(i, "type")) && "apInvoice".equals(sourceType)){
          if (arapallot.getLong(i, "curId") == settledAPAmtCurId) {
            ttlSettledAPAmt += arapallot.getDouble(i, "amt");
            ttlSettledAPAmt -= arapallot.getDouble(i,"eDiscAmt");
          } else {
            ttlSettledAPAmt += MathLib.round(arapallot.getDouble(i, "drAmt") / settledAPAmtRate, getAmtDecimal());
          }
        }
      }
    }
    setVariable("settledAPAmt", ttlSettledAPAmt);
    updateSummaryUI();
  }

	// Suspense is the net debit of the account lines plus the net offset of the ticked footer
	// rows; e.g. a 1000 debit line against a ticked invoice with crAmt 980 leaves 20, and 0 means
	// balanced.
	public void calSuspenseAmt(){
    double ttlDebitAmt = calNetDebitAmt();

    double ttlInvDepoOffset = calNetInvDepoOffset();

    double suspenseAmt = ttlDebitAmt + ttlInvDepoOffset;

    setVariable("suspenseAmt", suspenseAmt);
    updateSummaryUI();
  }

  // Each total is computed on its own and pushes its own page update.
  public void recalSummary() {
    calDebitAmt();
    calCreditAmt();
    calDepoRecUsedAmt();
    calDepoPayUsedAmt();
    calSettledARAmt();
    calSettledAPAmt();
    calSuspenseAmt();
  }

	// Copies lookup rows into the footer from currentRowIndex on: the first kept row overwrites
	// that row, each later one gets a new row, and a refused new row skips that lookup row.
	public void assign_footer(EditTable eTable, SqlTable lookupResult, String sourceType){

		SqlTable arapallot = getMainFooter();
		int count = 1;
      	int newIndex = count;

		int rowIndex = this.currentRowIndex;

		// An empty header department is filled from the first lookup row before the department
		// filter below uses it.
		if (getMainData().getLong(1, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
			getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
			MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1,"virDept");
			WebUtil.update(getMTName() + "_virDeptId");
		}

		for (int i = 1; i <= lookupResult.size(); i++) {

			// With virtual-department sources in use, lookup rows of any other department are
			// skipped without using up the current row.
			if (FinanceUtil.useVirDeptSourceId(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (lookupResult.getLong(i, "virDeptId") != virDeptId) {
					continue;
				}
			}

			if(count != 1){
                boolean flag = getTableModel("arapallot").triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag) {
					continue;
				}

        newIndex = eTable.getNewIndex();
                rowIndex = newIndex;
            }

			String sTranLookup = MacWebUtil.getLookupType(eTable,"sTranId");

			arapallot.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
			arapallot.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
			setLookupShow(true, sTranLookup, lookupResult, i, "");

			arapallot.setValue(rowIndex, "select", false);
			arapallot.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
			arapallot.setValue(rowIndex, "type", ("arInvoice".equals(sourceType) ? "debtor" : "creditor"));
			arapallot.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
			arapallot.setValue(rowIndex, "cpDate", lookupResult.getValue(i, "cpDate"));
			arapallot.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
			arapallot.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
			arapallot.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
			arapallot.setValue(rowIndex, "amt", 0);
			arapallot.setValue(rowIndex, "domAmt", 0);
			// Lookup amt, bal and balAmt land in invNetAmt, paidAmt and bal respectively; the row
			// starts unticked with amt 0.
			arapallot.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "amt"));
			arapallot.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
			arapallot.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));
			// Maximum discount is the invoice amount times eDiscRate percent, e.g. 1000 at 2 gives
			// 20; with 5 already used, 15 remains available.
			arapallot.setValue(rowIndex, "eDiscAmtMax",MathLib.round(lookupResult.getDouble(i, "amt") * lookupResult.getDouble(i, "eDiscRate") / 100.0, getAmtDecimal()));
			arapallot.setValue(rowIndex, "eDiscAmtUsed",lookupResult.getValue(i, "eDiscAmt"));
			arapallot.setValue(rowIndex, "eDiscAmtAvail",MathLib.round(arapallot.getDouble(rowIndex, "eDiscAmtMax") - arapallot.getDouble(rowIndex, "eDiscAmtUsed"), getAmtDecimal()));
			arapallot.setValue(rowIndex, "eDiscRate",lookupResult.getDouble(i, "eDiscRate"));
			arapallot.setValue(rowIndex, "eDiscAmt", 0);
			arapallot.setValue(rowIndex, "domEDiscAmt", 0 );
			for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
				arapallot.setValue(rowIndex, "AI" + k, lookupResult.getValue(i, "AI" + k));
			}

			calFooterSummaryAmount(rowIndex);
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
            count++;
        }
	}

	// Deposit counterpart of assign_footer, filtered by the deposit department setting, that
	// copies sorId, refType and lot, the keys reloadOsDepoBalance matches on.
	public void assign_depofooter(EditTable eTable, SqlTable lookupResult, String sourceType){

		SqlTable arapallot = getMainFooter();
		int count = 1;
      	int newIndex = count;

		int rowIndex = this.currentRowIndex;

		if (getMainData().getLong(1, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
			getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
			MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1,"virDept");
			WebUtil.update(getMTName() + "_virDeptId");
		}

		for (int i = 1; i <= lookupResult.size(); i++) {

			if (FinanceUtil.useVirDeptDepo(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (lookupResult.getLong(i, "virDeptId") != virDeptId) {
					continue;
				}
			}

			if(count != 1){
                boolean flag = getTableModel("arapallot").triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag) {
					continue;
				}

        newIndex = eTable.getNewIndex();
                rowIndex = newIndex;
            }

      // The row's transaction type at this point decides the lookup type shown for sTranId.
      String sTranLookup = getFooterLookupType("arapallot",rowIndex,"sTranId");
			String sorLookup = MacWebUtil.getLookupType(eTable,"sorId");

			arapallot.setValue(rowIndex, "select", false);
			arapallot.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
			arapallot.setValue(rowIndex, "type", ("arDepo".equals(sourceType) ? "debtor" : "creditor"));
			arapallot.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
			arapallot.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
			setLookupShow(true, sTranLookup, lookupResult, i, "");
      arapallot.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
      setLookupShow(true, sorLookup, lookupResult, i, "sor");
			arapallot.setValue(rowIndex, "refType", lookupResult.getValue(i, "refType"));
			arapallot.setValue(rowIndex, "refTypeMess", lookupResult.getValue(i, "refTypeMess"));
			arapallot.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
			arapallot.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
			arapallot.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
			arapallot.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
			arapallot.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
			arapallot.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "amt"));
			arapallot.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));

			arapallot.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));
			for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
				arapallot.setValue(rowIndex, "AI" + k, lookupResult.getValue(i, "AI" + k));
			}

			// Deposits get an empty cash-discount date and zero discount figures, so no early
			// discount can be entered on them.
			arapallot.setValue(rowIndex, "cpDate", DateLib.getEmptyTime());
			arapallot.setValue(rowIndex, "eDiscAmtMax", 0);
			arapallot.setValue(rowIndex, "eDiscAmtUsed",0);
			arapallot.setValue(rowIndex, "eDiscAmtAvail", 0);
			arapallot.setValue(rowIndex, "eDiscRate",0);
			arapallot.setValue(rowIndex, "eDiscAmt", 0);
			arapallot.setValue(rowIndex, "domEDiscAmt",0);
			arapallot.setValue(rowIndex, "amt", 0);
			arapallot.setValue(rowIndex, "domAmt", 0);

			calFooterSummaryAmount(rowIndex);
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
            count++;
        }
	}



	// Refreshes balance, date and discount columns of saved invoice rows from the server, leaving
	// the amounts entered on the allocation untouched; rows the query does not return keep their
	// old values.
	public void reloadOsBalance(){

		SqlTable arapallot = getMainFooter();

		// The empty copies keep arapallot's columns so the XML list can be built from sTranId and
		// sTranType.
		SqlTable arInvSettleList = arapallot.genEmptyTable();
		SqlTable apInvSettleList = arapallot.genEmptyTable();
		int arRow = 0;
		int apRow = 0;
		for (int i = 1; i <= arapallot.size(); i++ ){
			if (arapallot.getLong(i, "sTranId") == 0 ) {
				continue;
			}
			String sourceType = getSourceType(arapallot.getString(i,"sTranType") );
			if ("arInvoice".equals(sourceType) ) {
				arRow = arInvSettleList.addRow();
				arInvSettleList.setLong(arRow, "sTranId",arapallot.getLong(i, "sTranId"));
				arInvSettleList.setString(arRow, "sTranType",arapallot.getString(i, "sTranType"));
			} else if("apInvoice".equals(sourceType)){
				apRow = apInvSettleList.addRow();
				apInvSettleList.setLong(apRow, "sTranId",arapallot.getLong(i, "sTranId"));
				apInvSettleList.setString(apRow, "sTranType",arapallot.getString(i, "sTranType"));
			}
		}

		if(arInvSettleList != null && arInvSettleList.size() > 0 ){
			// Passing the list makes load_outstandingInvoice include group-company invoices, so
			// every saved invoice can be found.
			String invList = MacXMLUtil.buildXmlString(arInvSettleList, new String[]{"sTranId", "sTranType"}, new String[]{"sTranId", "sTranType"});
			startDate = DateLib.getEmptyTime();
			endDate = (Date) getMainData().getValue(1, "tDate");
			sDueDate = DateLib.getEmptyTime();
			eDueDate = DateLib.getMaxDate();
			sStaffCode = "";
			eStaffCode = "";
			sTranType = "";

			SqlTable arInvInfo = load_outstandingInvoice(invList, "arInvoice");

			if(arInvInfo != null && arInvInfo.size() > 0){
				for (int i = 1; i <= arapallot.size(); i++) {
				    String sourceType = getSourceType(arapallot.getString(i, "sTranType"));
                    if (arapallot.getLong(i, "sTranId") == 0) {
                    	continue;
					}
					if ("arInvoice".equals(sourceType)) {
							// Rows are matched on sTranId and sTranType; -1 means not returned.
							int rec = MacSqlTableLib.seek(arInvInfo, new String[]{"sTranId", "sTranType"}, arapallot,new String[]{"sTranId", "sTranType"}, i);
							if (rec != -1) {
								arapallot.setValue(i, "invDate", arInvInfo.getValue(rec, "tDate"));
								arapallot.setValue(i, "cpDate", arInvInfo.getValue(rec, "cpDate"));
                                arapallot.setValue(i, "invNetAmt", arInvInfo.getValue(rec, "amt"));
                                arapallot.setValue(i, "paidAmt", arInvInfo.getValue(rec, "bal"));
                                arapallot.setValue(i, "bal", arInvInfo.getValue(rec, "balAmt"));
								arapallot.setValue(i, "eDiscAmtMax", MathLib.round(arInvInfo.getDouble(rec, "amt") * arInvInfo.getDouble(rec, "eDiscRate") / 100.0, getAmtDecimal()));
								arapallot.setValue(i, "eDiscAmtUsed", arInvInfo.getValue(rec, "eDiscAmt"));
								arapallot.setValue(i, "eDiscAmtAvail", MathLib.round(arapallot.getDouble(i, "eDiscAmtMax") - arapallot.getDouble(i, "eDiscAmtUsed"), getAmtDecimal()));
                            }
                        }
                    }
                }
		}

		if(apInvSettleList != null && apInvSettleList.size() > 0 ){

			String invList = MacXMLUtil.buildXmlString(apInvSettleList, new String[]{"sTranId", "sTranType"}, new String[]{"sTranId", "sTranType"});
			startDate = DateLib.getEmptyTime();
			endDate = (Date) getMainData().getValue(1, "tDate");
			sDueDate = DateLib.getEmptyTime();
			eDueDate = DateLib.getMaxDate();
			sStaffCode = "";
			eStaffCode = "";
			sTranType = "";

			SqlTable apInvInfo = load_outstandingInvoice(invList, "apInvoice");

			if(apInvInfo != null && apInvInfo.size() > 0){
				for (int i = 1; i <= arapallot.size(); i++) {
					String sourceType = getSourceType(arapallot.getString(i, "sTranType"));
					if (arapallot.getLong(i, "sTranId") == 0) {
                    	continue;
					}
                    if ("apInvoice".equals(sourceType)) {
							int rec = MacSqlTableLib.seek(apInvInfo, new String[]{"sTranId", "sTranType"}, arapallot,new String[]{"sTranId", "sTranType"}, i);
							if (rec != -1) {
								arapallot.setValue(i, "invDate", apInvInfo.getValue(rec, "tDate"));
								arapallot.setValue(i, "cpDate", apInvInfo.getValue(rec, "cpDate"));
                                arapallot.setValue(i, "invNetAmt", apInvInfo.getValue(rec, "amt"));
                                arapallot.setValue(i, "paidAmt", apInvInfo.getValue(rec, "bal"));
                                arapallot.setValue(i, "bal", apInvInfo.getValue(rec, "balAmt"));
								arapallot.setValue(i, "eDiscAmtMax", MathLib.round(apInvInfo.getDouble(rec, "amt") * apInvInfo.getDouble(rec, "eDiscRate") / 100.0, getAmtDecimal()));
								arapallot.setValue(i, "eDiscAmtUsed", apInvInfo.getValue(rec, "eDiscAmt"));
								arapallot.setValue(i, "eDiscAmtAvail", MathLib.round(arapallot.getDouble(i, "eDiscAmtMax") - arapallot.getDouble(i, "eDiscAmtUsed"), getAmtDecimal()));
                            }
                        }
                    }
                }
		}
	}

	// Refreshes lookup display, amounts and date of saved deposit rows, matching on sTranType,
	// sTranId, refType, sorId and lot together.
	public void reloadOsDepoBalance(){

		SqlTable arapallot = getMainFooter();
		EditTable eTable = (EditTable) WebUtil.findComponent("arapallot");
		if (arapallot != null && arapallot.size() > 0) {

			SqlTable arDepoList = arapallot.genEmptyTable();
			SqlTable apDepoList = arapallot.genEmptyTable();
			int arRow = 0;
			int apRow = 0;
			for (int i = 1; i <= arapallot.size(); i++) {
				if (arapallot.getLong(i, "sTranId") == 0) {
					continue;
				}
				String sourceType = getSourceType(arapallot.getString(i,"sTranType"));
				if ("arDepo".equals(sourceType) ) {
					arRow =  arDepoList.addRow();
					arDepoList.setString(arRow, "sTranType",arapallot.getString(i, "sTranType"));
					arDepoList.setLong(arRow, "sTranId",arapallot.getLong(i, "sTranId"));
					arDepoList.setLong(arRow, "sorId",arapallot.getLong(i,"sorId"));
					arDepoList.setString(arRow, "lot",arapallot.getString(i,"lot"));
					arDepoList.setString(arRow, "refType",arapallot.getString(i,"refType"));
				} else if ("apDepo".equals(sourceType)) {
					apRow = apDepoList.addRow();
					apDepoList.setString(apRow, "sTranType",arapallot.getString(i, "sTranType"));
					apDepoList.setLong(apRow, "sTranId",arapallot.getLong(i,"sTranId"));
					apDepoList.setLong(apRow, "sorId",arapallot.getLong(i,"sorId"));
					apDepoList.setString(apRow, "lot",arapallot.getString(i,"lot"));
					apDepoList.setString(apRow, "refType",arapallot.getString(i, "refType"));
				}
			}

			if(arDepoList != null && arDepoList.size() > 0){
				String orderList = MacXMLUtil.buildXmlString(arDepoList,new String[]{"sTranType","sTranId","refType","sorId","lot"},new String[]{"sTranType","sTranId","refType","sorId","lot"});
				SqlTable orderInfo = load_depositReceipt("arDepo", orderList);
				if (orderInfo != null && orderInfo.size() > 0) {
					for (int i = 1; i <= arapallot.size(); i++) {
						String sourceType = getSourceType(arapallot.getString(i,"sTranType"));
						if (arapallot.getLong(i, "sTranId") != 0 && "arDepo".equals(sourceType)) {
							int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"}, arapallot,i);
							if (rec != -1) {
								String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
								String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
								setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
								setLookupShow(true, sorLookup, orderInfo, rec, "sor");
								arapallot.setValue(i, "invNetAmt", orderInfo.getValue(rec, "amt"));
								arapallot.setValue(i, "paidAmt", orderInfo.getValue(rec, "bal"));
								arapallot.setValue(i, "bal", orderInfo.getValue(rec, "balAmt"));
								arapallot.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
							}
						}
					}
				}
			}

			if(apDepoList != null && apDepoList.size() > 0){
				String orderList = MacXMLUtil.buildXmlString(apDepoList,new String[]{"sTranType","sTranId","refType","sorId","lot"},new String[]{"sTranType","sTranId","refType","sorId","lot"});
				SqlTable orderInfo = load_depositReceipt("apDepo",orderList);
				if (orderInfo != null && orderInfo.size() > 0) {
					for (int i = 1; i <= arapallot.size(); i++) {
						String sourceType = getSourceType(arapallot.getString(i,"sTranType"));
						if (arapallot.getLong(i, "sTranId") != 0 && "apDepo".equals(sourceType)) {
							int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"}, arapallot,i);
							if (rec != -1) {
								String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
								String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
								setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
								setLookupShow(true, sorLookup, orderInfo, rec, "sor");
								arapallot.setValue(i, "invNetAmt", orderInfo.getValue(rec, "amt"));
								arapallot.setValue(i, "paidAmt", orderInfo.getValue(rec, "bal"));
								arapallot.setValue(i, "bal", orderInfo.getValue(rec, "balAmt"));
								arapallot.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
							}
						}
					}
				}
			}
		}
	}

	// Returns the bal of the first row from the receivable or payable remaining-balance query, and
	// 0 when the transaction or type is missing, the type is not an invoice type, or nothing comes
	// back.
	public double getActualRemainDomBalance(long sTranId, String sTranType) {

    UserDto user = CawContext.getUser();
		long uId = user.getUid();
		long beId = getBeId();
		long AIId = 0;
		String AIType = "";
		long sourceId = getMainData().getLong(1, "id");
		double domRemainBalance = 0.0;
		String tdate = DateLib.dateToString((Date) getMainData().getValue(1, "tDate"));
		String sourceType = getSourceType(sTranType);

		if(sTranId == 0 || "".equals(sTranType)){
			return 0;
		}

		List<SqlTable> myTables = null;

		if ("arInvoice".equals(sourceType)) {
			AIId = getMainData().getLong(1, "dAIId" );
			AIType = getMainData().getString(1, "dAIType" );

			myTables = ArQueryUtil.getActualRemainDomBalance(beId, uId,
					AIType, AIId, sourceId, sTranId, 0L, sTranType, tdate, getModule());
    } else if ("apInvoice".equals(sourceType)) {
      AIId = getMainData().getLong(1, "cAIId");
      AIType = getMainData().getString(1, "cAIType" );

      myTables = ApQueryUtil.getActualRemainDomBalance(beId, uId,
          AIType, AIId, sourceId, sTranId, 0L, sTranType, tdate, getModule());
    }

    if (myTables != null) {
      SqlTable remainBalance = myTables.get(0);
      if(remainBalance != null && remainBalance.size() > 0){
        domRemainBalance = remainBalance.getDouble(1, "bal");
      }
    }

    return domRemainBalance;
  }

	// Without an order list, group-company data follows the loadGpCoData variable.
	private SqlTable load_depositReceipt(String sourceType){
		return load_depositReceipt(sourceType, "");
	}

	private SqlTable load_depositReceipt(String sourceType, String orderList) {

		UserDto user = CawContext.getUser();
		long uId = user.getUid();
		long beId = getBeId();
		long sourceId = getMainData().getLong(1, "id");
		long AIId = 0;
		String AIType = "";
		String tDate = DateLib.dateToString((Date)getMainData().getObject(1, "tDate"));
		boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
		// An order list forces group-company data on, as for invoices.
		if (!orderList.equals("")) {
			loadGpCo = true;
		}

		if ("arDepo".equals(sourceType)) {
			AIId = getMainData().getLong(1, "dAIId" );
			AIType = getMainData().getString(1, "dAIType" );
		} else if ("apDepo".equals(sourceType)) {
			AIId = getMainData().getLong(1, "cAIId");
			AIType = getMainData().getString(1, "cAIType" );
		}

		List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId, sourceId, tDate, orderList, getModule(), loadGpCo, sourceType);

    // Adds the type message and AI code to each row; a row without an AI type keeps an empty code.
    if (myTables != null) {
      SqlTable myResult = myTables.get(0);
      if (myResult != null && myResult.size() > 0) {
				myResult.addField(new SqlTableField("AICode", String.class));
				myResult.addField(new SqlTableField("AIDesc", String.class));

				for (int i = 1; i <= myResult.size(); i++) {
					myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));

					String curAIType = myResult.getString(i, "AIType");
					long curAiId = myResult.getLong(i, "AIId");

					if(!StringLib.isEmpty(curAIType)){
						AIType aitype = AITypeUtil.getAIType(curAIType);
						StLookupDto dto = getLookupDto(aitype.getFooterLookupType(), curAiId);
            myResult.setString(i, "AICode", dto.getCode());
          }

        }
      }
      return myResult;
		}
		return null;
	}

	// Each label is a message followed by the domestic symbol in parentheses, and the
	// converted-amount labels also append the exchange-rate message.
	public void updateLabel(){
		String sym = getDomSym();
		setDrAmtLabel(CawGlobal.getMess("ce01_core.debit") + "(" + sym + ")");
		setCrAmtLabel(CawGlobal.getMess("ce01_core.credit") + "(" + sym + ")");
		setFooterAmtLabel(CawGlobal.getMess("ce01_core.amt") + "(" + sym + ")");
		setFooterCurDomAmtLabel(CawGlobal.getMess("ce01_core.amt") + "(" + sym + ") ("+ CawGlobal.getMess("ce01_core.curExRate") +")");
		setFooterDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ")");
		setFooterCurDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ") ("+ CawGlobal.getMess("ce01_core.curExRate") +")");
	}

	// Returns an empty symbol when no domestic currency is set or the currency record is not
	// found.
	public String getDomSym(){
		String curSym = "";
		if(getDomCurId() != 0){
			SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
			if(cur != null && cur.size() > 0){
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

	public String getFooterAmtLabel() {
		return footerAmtLabel;
	}

	public void setFooterAmtLabel(String footerAmtLabel) {
		this.footerAmtLabel = footerAmtLabel;
	}

	public String getFooterCurDomAmtLabel() {
		return footerCurDomAmtLabel;
	}

	public void setFooterCurDomAmtLabel(String footerCurDomAmtLabel) {
		this.footerCurDomAmtLabel = footerCurDomAmtLabel;
	}

	public String getFooterDomEdiscAmtLabel() {
		return footerDomEdiscAmtLabel;
	}

	public void setFooterDomEdiscAmtLabel(String footerDomEdiscAmtLabel) {
		this.footerDomEdiscAmtLabel = footerDomEdiscAmtLabel;
	}

	public String getFooterCurDomEdiscAmtLabel() {
		return footerCurDomEdiscAmtLabel;
	}

  public void setFooterCurDomEdiscAmtLabel(String footerCurDomEdiscAmtLabel) {
    this.footerCurDomEdiscAmtLabel = footerCurDomEdiscAmtLabel;
  }

	// Fills the header debtor or creditor from the first distinct AIType and AIId pair of a lookup
	// result; validateValue rejects results spanning several AIId values in the case where
	// valueChange calls this.
	private void assign_header(SqlTable resultSet, String type) {
		SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, new String[]{"AIType", "AIId"});
		if (aiDistinctTable != null && aiDistinctTable.size() > 0) {
			String aiType = aiDistinctTable.getString(1, "AIType");
			long aiId = aiDistinctTable.getLong(1, "AIId");
			if (aiId > 0L) {
				if ("debtor".equals(ConvertLib.toString(getVariable("lookupType")))) {
					getMainData().setValue(1, "dAIType", aiType);
					getMainData().setValue(1, "dAIId", aiId);
					WebUtil.update(getMTName() + "_dAIType", getMTName() + "_dAIId");
				} else {
					getMainData().setValue(1, "cAIType", aiType);
					getMainData().setValue(1, "cAIId", aiId);
					WebUtil.update(getMTName() + "_cAIType", getMTName() + "_cAIId");
				}
				if ("cus".equals(aiType)) {
					// Invoices are not auto-loaded here, so the picked rows are not joined by
					// every other outstanding invoice.
					assign_cus(aiId, false);
				} else if ("ven".equals(aiType)) {
					assign_ven(aiId, false);
				}
			}
		}

	}



	// Applies only while the cash-discount date is on or after tDate; the discount is amt times
	// eDiscRate percent, capped at what remains, e.g. 500 at 2 gives 10, capped to 6.
	private void reCalEarlyDiscountAmt(int rowIndex){
			SqlTable arapallot = getMainFooter();
      if(arapallot.getValue(rowIndex, "cpDate") != null && ((Date)arapallot.getValue(rowIndex, "cpDate")).compareTo((Date)getMainData().getValue(1, "tDate")) >= 0){
        double eDiscAmt = MathLib.round(arapallot.getDouble(rowIndex, "amt") * arapallot.getDouble(rowIndex, "eDiscRate") / 100.0, getAmtDecimal());
        // For a negative availability the larger value is the tighter cap: -10 against -6 keeps
        // -6; availability 0 with a non-negative discount gives 0.
        if (arapallot.getDouble(rowIndex, "eDiscAmtAvail") > 0 || arapallot.getDouble(rowIndex, "eDiscAmtAvail") == 0 && eDiscAmt >= 0) {
          arapallot.setValue(rowIndex, "eDiscAmt", MathLib.min(eDiscAmt, arapallot.getDouble(rowIndex, "eDiscAmtAvail")));
        } else {
          arapallot.setValue(rowIndex, "eDiscAmt", MathLib.max(eDiscAmt, arapallot.getDouble(rowIndex, "eDiscAmtAvail")));
						}
        arapallot.setValue(rowIndex, "domEDiscAmt", MathLib.round((Double) arapallot.getValue(rowIndex, "eDiscAmt") * arapallot.getDouble(rowIndex, "invRate"), getAmtDecimal()));
        arapallot.setValue(rowIndex, "curDomEDiscAmt", MathLib.round((Double) arapallot.getValue(rowIndex, "eDiscAmt") * arapallot.getDouble(rowIndex, "rate"), getAmtDecimal()));
      }
	}

	// Looks up all distinct accounts of the lines in one query with their currency, then fills
	// descriptions and marks lines whose account fixes a currency.
	private void updateAccName(){

    SqlTable arapallodbt = getDbt();

    SqlTable account = MacSqlTableLib.selectDistinctTable(arapallodbt, "accId");
		if (account != null && account .size() > 0) {

      List<Long> idList = new ArrayList<>();
      List<String> extraFields = null;
			for (int i = 1; i <= account.size(); i++) {
        if (account.getLong(i, "accId") != 0) {
          idList.add(account.getLong(i, "accId"));
				}
			}
      if(idList.size() > 0) {
        extraFields = ListLib.newList();
				extraFields.add("curId");
        SqlTable accList = ErpQueryUtil.searchData("nGroupAcc",idList,extraFields );

				TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
          public String getIndexKey() {
					    return src.getValueStr(this.srcRow, "id");
				    }
        };

				accStaticIndex.action();

				int accIndex = 0;
				for(int i = 1; i <= arapallodbt.size(); i++){
					accIndex = accStaticIndex.seek(arapallodbt.getValueStr(i, "accId"));
					if(accIndex > 0){
						arapallodbt.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
						// Only sets isFixedCur to true; lines keep whatever value they had
						// otherwise.
						if(accList.getLong(accIndex, "curId") != 0){
							arapallodbt.setValue(i,"isFixedCur",true);
						}
					}
				}
			}
		}
	}


	// Fills settlement-method descriptions for all distinct non-zero ids with one query.
	private void updateSlmDesc(){

		SqlTable arapallodbt = getDbt();

		SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(arapallodbt, "slmId");
		if(slmInfo != null && slmInfo.size() > 0 ){
      List<Long> idList = new ArrayList<>();
			for(int i = 1; i <= slmInfo.size(); i++){
					if (slmInfo.getLong(i, "slmId") != 0) {
						idList.add(slmInfo.getLong(i, "slmId"));
					}
			}

          if(idList.size() > 0){

            SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);

    				TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList) {
      					public String getIndexKey() {
      						return src.getValueStr(this.srcRow, "id");
      					}
    				};

    				slmStaticIndex.action();

    				int slmIndex = 0;

    				for(int i = 1; i <= arapallodbt.size(); i++){
    					slmIndex = slmStaticIndex.seek(arapallodbt.getValueStr(i, "slmId"));
						if(slmIndex > 0){
							arapallodbt.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
						}
					}

          }

		}
	}

	// Empties every amount and source column of a row but keeps its transaction type and side,
	// with dates set to the empty time.
	public void clearMainFooter(int rowIndex){
		SqlTable arapallot = getMainFooter();
		arapallot.setValue(rowIndex, "select", false);
		arapallot.setValue(rowIndex, "sTranId", 0L);
		arapallot.setValue(rowIndex, "lot", "");
		arapallot.setValue(rowIndex, "invDate", DateLib.getEmptyTime());
		arapallot.setValue(rowIndex, "cpDate", DateLib.getEmptyTime());
		arapallot.setValue(rowIndex, "curId", 0);
		arapallot.setValue(rowIndex, "invRate", 0);
		arapallot.setValue(rowIndex, "rate", 0);
		arapallot.setValue(rowIndex, "invNetAmt", 0);
		arapallot.setValue(rowIndex, "paidAmt", 0);
		arapallot.setValue(rowIndex, "bal", 0);
		arapallot.setValue(rowIndex, "amt", 0);
		arapallot.setValue(rowIndex, "domAmt", 0);
		arapallot.setValue(rowIndex, "curDomAmt", 0);
		arapallot.setValue(rowIndex, "eDiscAmtMax", 0);
		arapallot.setValue(rowIndex, "eDiscAmtUsed",0);
		arapallot.setValue(rowIndex, "eDiscAmtAvail", 0);
		arapallot.setValue(rowIndex, "eDiscAmt", 0);
		arapallot.setValue(rowIndex, "domEDiscAmt",0);
		arapallot.setValue(rowIndex, "curDomEDiscAmt",0);
		arapallot.setValue(rowIndex, "drAmt",0);
		arapallot.setValue(rowIndex, "crAmt",0);
		arapallot.setValue(rowIndex,"refType","");
		arapallot.setValue(rowIndex, "refTypeMess", "");
	}

	public void autoLoadInvoice(String type){
		startDate = DateLib.getEmptyTime();
		endDate = (Date) getMainData().getValue(1, "tDate");
		this.sDueDate = DateLib.getEmptyTime();
		this.eDueDate = DateLib.getMaxDate();
		this.sStaffCode = "";
		this.eStaffCode = "";
		this.sTranType = "";

		EditTable eTable = (EditTable) WebUtil.findComponent("arapallot");
		int rowIndex = 1;
		// The first matched invoice overwrites the row at currentRowIndex, which is set to the
		// footer size here. With a footer holding one blank row, that row is filled first and
		// later invoices get new rows; a new allocation's empty footer gets that row first.
		if (getMainFooter().size() == 0) {
			getTableModel("arapallot").triggerTableEvent(eTable, TableAction.ActionType.addRow);
		}
		// A new row added through the table model lands last, so currentRowIndex is set after that
		// add.
		this.currentRowIndex = getMainFooter().size();

		SqlTable OSInvoiceList = removeRecordWithoutAccessRight(load_outstandingInvoice("", type));

		if (OSInvoiceList != null && OSInvoiceList.size() > 0) {
			assign_footer(eTable, OSInvoiceList, type);
			// After a fill, a blank row is added for further picks unless the footer is a single
			// empty row; one filled row of size 1 adds a blank row and points currentRowIndex at
			// it.
			if(getMainFooter().size() != 1 || getMainFooter().size()!= 0 && getMainFooter().getLong(1,"sTranId") != 0){
				getTableModel("arapallot").triggerTableEvent(eTable, TableAction.ActionType.addRow);
				rowIndex = eTable.getNewIndex();
				this.currentRowIndex = rowIndex;
			}
		}
		calSettledARAmt();
		calSettledAPAmt();
		calSuspenseAmt();
		MacWebUtil.reloadEditTable("arapallot");
	}

	// Offers the configured invoice keys first, then the dep-utilised keys, keeping only keys
	// defined in the module's flow definition; with none, loadDefaultTranType sets an empty type.
	public ArrayList<MessComboOption> createSTranTypeList(){
		ArrayList<MessComboOption> sTranList = new ArrayList<MessComboOption>();
		MessComboOption option = new MessComboOption();

		BsFlowAcc acc = BsFlowAccUtil.getBsFlowAcc(getModule());
		String invoiceList = BsFlowAccUtil.getInvoiceList(getBeId(), getModule());
		String[] invoices = invoiceList.split(",");
		for(String key : invoices){
			if(acc.getInvoiceList().containsKey(key)){
				option = new MessComboOption();
				option.setLabel(acc.getInvoiceList().get(key).getMess());
				option.setValue(key);
				option.setType("option");
				sTranList.add(option);
			}
		}
		String depUtilisedList = BsFlowAccUtil.getDepUtilisedList(getBeId(), getModule());
		String[] deps = depUtilisedList.split(",");
		for(String key : deps){
			if(acc.getDepUtilisedList().containsKey(key)){
				option = new MessComboOption();
				option.setLabel(acc.getDepUtilisedList().get(key).getMess());
				option.setValue(key);
				option.setType("option");
				sTranList.add(option);
			}
		}
		return sTranList;
	}

	// Maps a transaction type to its ledger through the flow definition, checking invoices before
	// dep-utilised entries; an unknown type gives "", which every handler treats as neither
	// invoice nor deposit.
	public String getSourceType(String sTranType){
		BsFlowAcc acc = BsFlowAccUtil.getBsFlowAcc(getModule());
		if(acc.getInvoiceList().containsKey(sTranType)){
			return acc.getInvoiceList().get(sTranType).getLedger();
		}else if(acc.getDepUtilisedList().containsKey(sTranType)){
			return acc.getDepUtilisedList().get(sTranType).getLedger();
		}
		return "";
	}

	// Books a row by source type: receivable invoices and payable deposits as credits, the others
	// as debits, with invoices net of discount, e.g. curDomAmt 780 less 15.60 gives 764.40; other
	// types and rows beyond the table are left alone.
	public void calFooterSummaryAmount(int rowIndex){

		SqlTable arapallot = getMainFooter();

		if(arapallot != null && arapallot.size() >= rowIndex ){
			String sourceType = getSourceType(arapallot.getString(rowIndex, "sTranType") );
			if ("arInvoice".equals(sourceType)) {
				arapallot.setInteger(rowIndex,"c_d", 1);
				arapallot.setDouble(rowIndex, "crAmt", arapallot.getDouble(rowIndex, "curDomAmt") - arapallot.getDouble(rowIndex, "curDomEDiscAmt") );
				arapallot.setDouble(rowIndex, "drAmt", 0);
			} else if ("apInvoice".equals(sourceType)) {
				arapallot.setInteger(rowIndex,"c_d", -1);
				arapallot.setDouble(rowIndex, "crAmt", 0);
				arapallot.setDouble(rowIndex, "drAmt", arapallot.getDouble(rowIndex, "curDomAmt") - arapallot.getDouble(rowIndex, "curDomEDiscAmt") );
			} else if ("arDepo".equals(sourceType)) {
				arapallot.setInteger(rowIndex,"c_d", -1);
				arapallot.setDouble(rowIndex, "crAmt", 0);
				arapallot.setDouble(rowIndex, "drAmt", arapallot.getDouble(rowIndex, "curDomAmt"));
			} else if ("apDepo".equals(sourceType)) {
				arapallot.setInteger(rowIndex,"c_d", 1);
				arapallot.setDouble(rowIndex, "crAmt", arapallot.getDouble(rowIndex, "curDomAmt"));
				arapallot.setDouble(rowIndex, "drAmt", 0);
      }
    }
  }

	@SuppressWarnings("unchecked")
	@Override
	public void loadDefaultTranType(SqlTable footer, int rowIndex){
		if (!footer.isFieldExist("sTranType")) {
			return; // the account lines (arapallodbt) have no transaction type
		}
      List<OptionItem> sTranTypeList = (List<OptionItem>) getVariable("sTranTypeList");
		if(sTranTypeList.size() > 0){
			footer.setValue(rowIndex, "sTranType", sTranTypeList.get(0).getValue());
		}else{
			footer.setValue(rowIndex, "sTranType", "");
		}
		String sourceType = getSourceType(footer.getString(rowIndex, "sTranType"));
		if(MacUtil.isIn(sourceType, new String[]{"arInvoice","arDepo"} )){
			footer.setValue(rowIndex, "type", "debtor");
		}else{
			footer.setValue(rowIndex, "type", "creditor");
		}
	}

  // Fills a row with its whole balance, but only when no amount was entered, so a partial amount
  // is kept; curDomAmt uses the current rate and domAmt the invoice rate.
  public void fullySettle(int rowIndex) {
    SqlTable arapallot = getMainFooter();
    if (arapallot.getDouble(rowIndex, "amt") != 0) {
      return;
  }
  
    arapallot.setValue(rowIndex, "amt", arapallot.getDouble(rowIndex, "bal"));
    arapallot.setValue(rowIndex, "curDomAmt", MathLib.round(arapallot.getDouble(rowIndex, "amt") * arapallot.getDouble(rowIndex, "rate"), getAmtDecimal()));
		String sourceType = getSourceType(arapallot.getString(rowIndex, "sTranType"));
		if(MacUtil.isIn(sourceType, new String[]{"arInvoice", "apInvoice"} )){
			double domAmt = 0.0;
			domAmt = MathLib.round(arapallot.getDouble(rowIndex, "amt") * arapallot.getDouble(rowIndex, "invRate"), getAmtDecimal());
			arapallot.setValue(rowIndex, "domAmt", domAmt);
		}else{
      arapallot.setValue(rowIndex, "domAmt", MathLib.round(arapallot.getDouble(rowIndex, "amt") * arapallot.getDouble(rowIndex, "invRate"), getAmtDecimal()));
    }
  }

  // Fills an empty account line with whatever balance remains: a positive remainder becomes a
  // credit, a negative one a debit, and 0 leaves the line as it is; e.g. a ticked invoice with
  // crAmt 980 gives drAmt 980 and amt 980 divided by the rate.
  public void autoSettleBottomUp(int rowIndex) {
    SqlTable arapallodbt = getDbt();
    if (arapallodbt.getDouble(rowIndex, "amt") != 0) {
      return;
  }

    double ttlDebitAmt = calNetDebitAmt();

    double ttlInvDepoOffset = calNetInvDepoOffset();

    double balanceAmt = ttlDebitAmt + ttlInvDepoOffset;
    if (balanceAmt > 0) {
      arapallodbt.setValue(rowIndex, "c_d", 1);
      arapallodbt.setValue(rowIndex, "crAmt", MathLib.abs(balanceAmt));
      arapallodbt.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(balanceAmt) / arapallodbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
    } else if (balanceAmt < 0) {
      arapallodbt.setValue(rowIndex, "c_d", -1);
      arapallodbt.setValue(rowIndex, "drAmt", MathLib.abs(balanceAmt));
      arapallodbt.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(balanceAmt) / arapallodbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
}
	}

	// Debit lines add drAmt and all others subtract crAmt; lines without an account, currency,
	// positive rate or non-zero amt are skipped, which is why callers zero a line before refilling
	// it.
	public double calNetDebitAmt() {
		double ttlDebitAmt = 0.00;
		SqlTable arapallodbt = getDbt();
		if (arapallodbt != null && arapallodbt.size() > 0) {
			for (int i = 1; i <= arapallodbt.size(); i++) {
				if (arapallodbt.getLong(i, "accId") > 0 && arapallodbt.getLong(i, "curId") > 0 && !(arapallodbt.getDouble(i, "rate") <= 0) && arapallodbt.getDouble(i, "amt") != 0) {
					if (arapallodbt.getInteger(i, "c_d") < 0) {
						ttlDebitAmt += arapallodbt.getDouble(i, "drAmt");
					} else {
						ttlDebitAmt -= arapallodbt.getDouble(i, "crAmt");
					}
				}
			}
		}
		return ttlDebitAmt;
	}

	// Ticked footer rows with a currency, positive rate and non-zero curDomAmt add drAmt when
	// booked as debits and subtract crAmt otherwise.
	public double calNetInvDepoOffset() {
		double ttlInvDepoOffset = 0.00;
		SqlTable arapallot = getMainFooter();
		if (arapallot != null && arapallot.size() > 0) {
			for (int i = 1; i <= arapallot.size(); i++) {
				if (arapallot.getBoolean(i, "select") && arapallot.getLong(i, "curId") > 0 && !(arapallot.getDouble(i, "rate") <= 0) && arapallot.getDouble(i, "curDomAmt") != 0) {
					if (arapallot.getInteger(i, "c_d") < 0) {
						ttlInvDepoOffset += arapallot.getDouble(i, "drAmt");
					} else {
						ttlInvDepoOffset -= arapallot.getDouble(i, "crAmt");
					}
				}
			}
		}
		return ttlInvDepoOffset;
	}
}
