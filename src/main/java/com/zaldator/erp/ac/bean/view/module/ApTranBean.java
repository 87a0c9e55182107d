/*
 * Drives the editing view for a payable transaction record. The record has a header row, charge
 * and discount lines in aptrant, deposit application rows in aptrandepo and pay method rows in
 * aptranhp. The create, read and refresh hooks run prepareData, which adds display-only columns
 * and sets read-only state. Lookups add query conditions, and valueChange keeps domestic amounts
 * in step and recomputes the header totals through calc_netAmt, calc_adisc and calDepositAmt.
 * Header changes that would affect deposit rows open a confirm dialog, and dialogCallback applies
 * or reverts the change using the view variables oldValue, oldVirDeptId and lookupType that
 * valueChange saved. Two helpers, created in initialized and kept as controller variables, receive
 * most of the same events.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceWebUtil;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.util.DepositApplicationHelper;
import com.zaldator.erp.core.bean.view.util.PayMethodHelper;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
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
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * JSF view-scoped bean, so one instance lives as long as its view. Its fields (currentRowIndex,
 * accList and the labels) keep their values across postbacks of that view.
 */
@ManagedBean(name = "acApTran")
@ViewScoped
public class ApTranBean extends MacAcCalcModuleBean {
	private static final long serialVersionUID = 2317815376958298733L;
    /**
     * This is kept per bean instance. It holds the row that
     * the last lookup or edit touched, and assign_depofooter and the dialog callback write to that
     * row.
     */
    private int currentRowIndex = 0;
    /**
     * This is a view variable key, not a table name: dialogCallback stores the data returned by
     * the tablelookup dialog under it.
     */
    private static final String currentTable = "currentTable";
    /**
     * Holds the account ids that MacBeanUtil.getAccountList returned for the last accId lookup
     * that had data. The aptrant_accDesc dialog branch passes the list to assignAccount, which
     * fills the rows after currentRowIndex and replaces the list with whatever it returns.
     */
    List<Long> accList = new ArrayList<>();

	/**
	 * Column captions for the deposit table. updateLabel builds them from message text and the
	 * domestic currency symbol, and the view reads them through the getters.
	 */
	private String depoAmtLabel = "";
	private String curDepoAmtLabel = "";

	/**
	 * Both helpers are stored under the keys "payMethodHelper" and "DepositApplicationHelper", and
	 * the getters below read them back by the same keys. Each helper is bound to its footer table,
	 * aptranhp or aptrandepo, and rounds to the module's amount decimals.
	 */
	@Override
	protected void initialized() {
		super.initialized();
		updateLabel();

		PayMethodHelper hpInfo = new PayMethodHelper(getModuleController(),"aptranhp", getAmtDecimal());
		controller.setVariable("payMethodHelper", hpInfo);

		DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(),"aptrandepo", getAmtDecimal());
		controller.setVariable("DepositApplicationHelper", depoInfo);
		
	}

    /**
     * Unlike afterRead and afterRefresh, a new record does not reload outstanding deposit
     * balances, because prepareData is the only step run here.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

	/**
	 * Data is prepared only when the action reports status true; the status defaults to false when
	 * absent.
	 */
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);

		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
			reloadOsDepoBalance();

			SqlTable mainData = getMainData();
			Date tDate = (Date) mainData.getObject(1, "tDate");
			Date cpDate = (Date) mainData.getObject(1, "cpDate");
			// Keeps the due date from falling before the transaction date, the same rule
			// validateValue applies to cpDate. Example: tDate the 10th and cpDate the 5th gives
			// cpDate the 10th.
			if (cpDate.compareTo(tDate) < 0) {
				mainData.setValue(1, "cpDate", tDate);
			}
		}
	}

    /**
     * Runs the full preparation again and refreshes each deposit row's received, used and balance
     * amounts from current data.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
        reloadOsDepoBalance();
    }

    /**
     * Tells the base class that aptrant is this module's footer table, the one holding the charge
     * and discount lines.
     */
    @Override
    public String getFTName() {
        return "aptrant";
    }

	/**
	 * For deposit rows the lookup type depends on the row itself. sTranId uses the row's source
	 * transaction type, and sorId uses the row's refType under payReg. Any other table or column,
	 * or a bean with no entity loaded, falls back to the base class.
	 */
	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		if(getDepo() != null && tableName.equals("aptrandepo")){
			SqlTable aptrandepo = getDepo();
			if ("sTranId".equals(columnName)) {
				String sourceType = aptrandepo.getString(rowIndex, "sTranType");
				return BsFlowAccUtil.getDepUtilisedLookupType(getModule(), sourceType);
			}
			else if("sorId".equals(columnName)) {
				String refType = aptrandepo.getString(rowIndex,"refType");
				return BsFlowAccUtil.getDepositLookupType("payReg", refType);
			}
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	/**
	 * Builds "utilised amount (SYM)" and a second caption that adds the current exchange rate
	 * text. With no symbol found, the brackets are left empty. Callers refresh aptrandepo
	 * afterwards so the column headers show the new text.
	 */
	public void updateLabel(){
		String sym = getDomSym();
		setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
		setCurDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
	}

	/**
	 * Reads the domestic currency record through the web service search path by id. Returns ""
	 * when the domestic currency id is 0 or the search finds nothing.
	 */
	public String getDomSym() {
		String curSym = "";
		if (getDomCurId() != 0) {
			SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
			if (cur != null && cur.size() > 0) {
				curSym = cur.getValueStr(1, "sym");
			}
		}
		return curSym;
	}

	/**
	 * prepareUIData runs first so the display columns exist before the helpers prepare their own
	 * data. When the record is referenced elsewhere, the counterparty, currency, rate, early
	 * payment discount and transaction date fields become read-only. The virtual department is
	 * disabled only when, in addition, the business entity takes it from the source id.
	 */
	private void prepareData(ModuleAction action) {
		prepareUIData(action);
		enableRateField();
		setCurSym();

		boolean isReferenced = isRecordReferenced();
		WebUtil.setReadonly(isReferenced, new String[]{getMTName() + "_AIType", getMTName() + "_AIId", getMTName() + "_curId", getMTName() + "_rate",
				getMTName() + "_showEarlyPayDisc", getMTName() + "_eDiscRate", getMTName() + "_tDate"});
		WebUtil.setDisabled(isReferenced && FinanceUtil.useVirDeptSourceId(getBeId()), new String[]{getMTName() + "_virDeptId"});

		// showEarlyPayDisc can zero eDiscRate. Because it runs only for records that are not
		// referenced, a referenced record keeps its stored rate.
		if (!isReferenced) {
			showEarlyPayDisc();
		}

		getPayMethodHelper().prepareData(action);
		getDepositApplicationHelper().prepareData(action);

		// suspenseAmt is reset to 0.0 on every create, read and refresh.
		setVariable("suspenseAmt", 0.0);

		// The fromEditInterAc flag is true only while the counterparty defaults are applied again
		// and handlerFromEditInterAc2 runs, then it is cleared. Only the cus and ven types get
		// defaults applied.
		if (handlerFromEditInterAc()) {
			setVariable("fromEditInterAc", true);
			String AIType = getMainData().getString(1,"AIType");
			if ("cus".equals(AIType)) {
				assign_cus();
			}
			else if ("ven".equals(AIType)) {
				assign_ven();
			}
			handlerFromEditInterAc2();
			setVariable("fromEditInterAc", false);
		}
	}

	/**
	 * Adds transient display columns and fills them with a single account search for the whole
	 * footer. The search uses every non-zero accId, joined as "a, b". Example: rows with accId 5,
	 * 0 and 9 give "5, 9".
	 */
	private void prepareUIData(ModuleAction action) {
		SqlTable aptrant = getMainFooter();
		if (aptrant != null) {
			aptrant.addField(new SqlTableField("aDesc", String.class));
			if (aptrant.size() > 0) {
				String accIdList = "";
				for (int i = 1; i <= aptrant.size(); i++) {
					if (aptrant.getLong(i, "accId") != 0) {
						accIdList += ("".equals(accIdList) ? "" : ", ") + aptrant.getLong(i, "accId");
					}
				}
				List<FormatCond> appendConds = new ArrayList<>();
				appendConds.add(ErpQueryUtil.simpleCond("id", "in", accIdList));
				SqlTable accInfo = ErpQueryUtil.searchWsData("account", null, appendConds);
				for (int i = 1; i <= aptrant.size(); i++) {
					// seek returns -1 when no account matches the row's accId; such rows keep
					// aDesc unset.
					int rec = MacSqlTableLib.seek(accInfo, new String[]{"id"}, aptrant, new String[]{"accId"}, i);
					if (rec != -1) {
						aptrant.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accInfo, rec, "desc"));
					}
				}
			}
		}

		// The balance columns added here are filled later by reloadOsDepoBalance or
		// assign_depofooter. The two message columns are filled right away from sTranType and
		// refType.
		SqlTable aptrandepo = getDepo();
		if (aptrandepo != null) {
			aptrandepo.addField(new SqlTableField("depoReceived", Double.class));
			aptrandepo.addField(new SqlTableField("depoUsed", Double.class));
			aptrandepo.addField(new SqlTableField("depoBal", Double.class));

			aptrandepo.addField(new SqlTableField("sTranTypeMess", String.class));
			aptrandepo.addField(new SqlTableField("refTypeMess", String.class));
			aptrandepo.addField(new SqlTableField("invDate", Date.class));

			for (int i = 1; i <= aptrandepo.size(); i++) {
				aptrandepo.setValue(i, "sTranTypeMess", getSTranTypeMess(aptrandepo.getString(i, "sTranType")));
				aptrandepo.setValue(i, "refTypeMess", MacBeanUtil.getModuleMess(aptrandepo.getString(i, "refType")));
			}
		}
	}

	/**
	 * Reads the helper stored in initialized; it is null if initialized has not run.
	 */
	public PayMethodHelper getPayMethodHelper() {
		return (PayMethodHelper) getVariable("payMethodHelper");
	}

    public DepositApplicationHelper getDepositApplicationHelper() {
        return (DepositApplicationHelper) getVariable("DepositApplicationHelper");
    }

    /**
     * When charges are below discounts (isDebitNote), every deposit cell is locked. domDepoAmt
     * follows the entity's setting for editing domestic amounts. Other deposit cells are decided
     * by the deposit helper.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    	if(tableName.equals("aptrandepo")){
    		if(isDebitNote()){
    			return false;
			}
			if("domDepoAmt".equals(columnName)){
    			return FinanceUtil.isAllowEditDomAmt(getBeId());
			}
			return getDepositApplicationHelper().footerCellEditable(tableName, rowIndex, columnName);
		}
		else {
			return super.footerCellEditable(tableName, rowIndex, columnName);
		}
    }

	/**
	 * The condition list is created when absent, so every branch below can append to it. The dcur
	 * lookup type is checked before the component ids, so it takes precedence over them.
	 */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
    	final StParameter param = (StParameter) event.getSource();
    	String compId = event.getComponentId();
		List<FormatCond> appendConds = param.getAppendConds();
    	if (appendConds == null) {
    		appendConds = ListLib.newList();
    		param.setAppendConds(appendConds);
    	}

    	if("dcur".equals(event.getLookupAction().getLookupType())){
			setlookupParameter(param,"dcur");
		}
        else if ((getMTName() + "_manId").equals(compId)) {
            // Contact lookup is limited to contacts whose hId is the header's counterparty id.
            // With no counterparty this sends "0".
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "AIId") + ""));
        }
		else if (compId.equals("aptrant")) {
			String columnName = event.getLookupAction().getFrom();
			int index = event.getLookupAction().getRowIndex();
			currentRowIndex = index;
			if("nGroupAcc".equals(event.getLookupAction().getLookupType())){
				param.getAppendConds().add(ErpQueryUtil.simpleCond("account.isCorrAccAP","=","1"));
				setlookupParameter(param,"nGroupAcc");
				if (columnName.equals("aptrant_accId")) {
					loadAcctCondFromBjm(param,getMainFooter().getValueStr(index, "accDesc"),getCoaSetId(), getBeId());
				}
			}else if ("bjm".equals(event.getLookupAction().getLookupType())) {
			    setlookupParameter(param,"bjm");
				loadBjmCondFromAcct(param, getMainFooter().getLong(index, "accId"));
			}
		}
		else if (compId.equals("aptrandepo")) {
			String columnName = event.getLookupAction().getFrom();
			int index = event.getLookupAction().getRowIndex();
			currentRowIndex = index;
			if ("sTranId".equals(columnName) || "sorId".equals(columnName)) {
				param.setFormat(null);
				param.setBeId(getBeId());
				param.setStSearch("apDepoApp");
				event.getLookupAction().setLookupType("apDepoApp");
				param.getExtraFields().add("sorId");
				param.getExtraFields().add("sTranType");
				param.getExtraFields().add("sTranId");
				param.getExtraFields().add("sTranCode");
				param.getExtraFields().add("sTranDesc");

				// The candidate deposits are filtered by access right and kept as
				// lastDepoRecTable, then turned into a tuple list for an SQL in clause. Single
				// quotes are doubled inside the string values. Example: a row ("x", 12, "y", 3,
				// "L1") becomes ('x', 12, 'y', 3, 'L1').
				SqlTable depoRecTable = load_depositReceipt();
				SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
				controller.setVariable("lastDepoRecTable", validDepoRecTable);
				String idList = "";
				for (int i = 1; i <= validDepoRecTable.size(); i++) {
                    idList = idList + (("".equals(idList) ? "" : ", ") + "('" + validDepoRecTable.getValueStr(i, "sTranType").replace("'", "''") + "', " + validDepoRecTable.getLong(i, "sTranId") + "" + ", '" + validDepoRecTable.getValueStr(i, "refType").replace("'", "''") + "', " + validDepoRecTable.getLong(i, "sorId") + ", '" + validDepoRecTable.getValueStr(i, "lot").replace("'", "''") + "')"
                    );
				}
				// only deposits still outstanding at the transaction date
				appendConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('depo', 'apTran', " + getMainData().getLong(1, "id") + ",  #apDepoApp#.sTranType,  #apDepoApp#.sTranId, #apDepoApp#.reftype, #apDepoApp#.sorId, #apDepoApp#.lot, '"
						+ getMainData().getValueStr(1,"tDate") + "') > 0"));
				// Source transaction types are limited to those the module may use deposits from.
				appendConds.add(ErpQueryUtil.simpleCond("sTranType", "in", BsFlowAccUtil.getDepUtilisedSQLList(getBeId(), getModule())));
				// With no candidate deposits, the always-false condition 1 = 2 makes the lookup
				// return no rows instead of an unfiltered list.
				if(!"".equals(idList)){
					appendConds.add(ErpQueryUtil.simpleCond("(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList + ")"));
				}else{
					appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
				}
				// When the header has a counterparty, results must match its AIType and this
				// business entity. If group company ids are available, the counterparty id must be
				// one of them.
				if(getMainData().getLong(1,"AIId")!=0){
					appendConds.add(ErpQueryUtil.simpleCond("AIType", "=", getMainData().getString(1, "AIType")));
					appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
					String AIIds = getGpCoData();
					if (!StringLib.isEmpty(AIIds)) {
						appendConds.add(ErpQueryUtil.simpleCond("AIId", "in", AIIds));
					}
				}
				// When virtual departments are on for both the entity and deposits, a header
				// without a department gets no rows; otherwise the department must match exactly.
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptDepo(getBeId())) {
					if (virDeptId == 0) {
						appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
					} else {
						appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
					}
				}

				// Only deposits with status Y are offered.
				appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));

			}else if ("aptrandepo_sTranId".equals(columnName)) {
			    param.setFormat(null);
                param.setBeId(getBeId());
                param.setStSearch("loadApDepo");
            }
		}
		else if(compId.equals("acMultiFlowTable")) {
			String columnName = event.getLookupAction().getFrom();
			if ("flowId".equals(columnName)) {
				appendConds.add(ErpQueryUtil.simpleCond("acMultiFlowTran.hId.acmultiflow.expired", "=", "0"));
			}
		}
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
    }

    /**
     * An empty orderList leaves group company loading to the loadGpCoData controller variable.
     */
    private SqlTable load_depositReceipt() {
    	return load_depositReceipt("");
	}

	/**
	 * Calls the deposit receipt query and uses only the first table of the result. A non-empty
	 * orderList, which reloadOsDepoBalance passes, forces group company data on. The user id is
	 * always 0. The method returns null when the query gives no list, and it may return an empty
	 * table.
	 */
	private SqlTable load_depositReceipt(String orderList) {
		long beId = getBeId();
		long uId = 0;
		long aptranId = getMainData().getLong(1, "id");
		Long AIId = getMainData().getLong(1, "AIId");
		String AIType1 = getMainData().getString(1, "AIType");
		String tDate = DateLib.dateToString((Date) getMainData().getObject(1, "tDate"));
		boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));

		if (!orderList.equals("")) {
			loadGpCo = true;
		}

		// With no counterparty and other AR/AP enabled, deposits of every counterparty type are
		// requested by using "all".
		if (AIId == 0 && FinanceUtil.isEnabledOtherARAP(getBeId())) {
			AIType1 = "all";
		}

		List<SqlTable> myTables = ErpQueryUtil
				.getDepositReceipt(beId, uId, AITypeUtil.getAITypeXMLString(AIType1), AIId, aptranId, tDate, orderList, "apTran", loadGpCo);
		if (myTables != null) {
			SqlTable myResult = myTables.get(0);
			if (myResult != null && myResult.size() > 0) {

				myResult.addField(new SqlTableField("AICode", String.class));
				myResult.addField(new SqlTableField("AIDesc", String.class));
				// Each row gets its type message and the code and description of its counterparty,
				// found through that type's footer lookup. Rows with an empty AIType keep AICode
				// and AIDesc empty.
				for (int i = 1; i <= myResult.size(); i++) {
					myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));

					String curAIType = myResult.getString(i, "AIType");
					long curAIId = myResult.getLong(i, "AIId");
					if (!StringLib.isEmpty(curAIType)) {
						AIType aitype = AITypeUtil.getAIType(curAIType);
						StLookupDto dto = getLookupDto(aitype.getFooterLookupType(), curAIId);
						myResult.setString(i, "AICode", dto.getCode());
						myResult.setString(i, "AIDesc", dto.getDesc());
					}
				}
			}
			return myResult;
		} else {
			return null;
		}
	}

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // Remark commands have the form add_X_Y: X goes to addRemark as its first argument and Y
        // as the remark key on remaptran.
        if (command.startsWith("add_")) {
            String splits[] = command.split("_");
            MacBeanUtil.addRemark(splits[1],getEntity().getData("remaptran"),"remaptran",splits[2], getBeId());
        }else if("langChanged".equals(command)){
           updateLabel();
			WebUtil.update(new String[]{"aptrandepo"});
        }
		// Every command, handled here or not, is then passed to both helpers.
		getPayMethodHelper().actionPerformed(vae);
		getDepositApplicationHelper().actionPerformed(vae);
	}


	/**
	 * The helpers validate first, and a false from either stops validation. Passing header checks
	 * for rate, eDiscRate and cp return directly without the base check. A passing cpDate and
	 * passing edit table cells fall through to super.validateValue.
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();
		String id = component.getId();
		if (!getPayMethodHelper().validateValue(ve)) {
			return false;
		}if (!getDepositApplicationHelper().validateValue(ve)) {
			return false;
		}
		// Rate must be strictly positive, and the early payment discount must be between 0 and 100
		// inclusive.
		if ((getMTName() + "_rate").equals(id)) {
			return ConvertLib.toDouble(ve.getNewValue()) > 0;

		} else if ((getMTName() + "_eDiscRate").equals(id)) {
			return ConvertLib.toDouble(ve.getNewValue()) >= 0 && ConvertLib.toDouble(ve.getNewValue()) <= 100.0;

		} else if ((getMTName() + "_cpDate").equals(id)) {
			boolean pass = ((Date) value).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
			if (!pass) {
				MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.dueDateInvalid"), false, true);
				return false;
			}
		} else if ((getMTName() + "_cp").equals(id)) {
			return ConvertLib.toDouble(ve.getNewValue()) >= 0;
		}
		else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) component;
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

			if("aptrandepo".equals(tableName)) {
				SqlTable aptrandepo = getEntity().getData("aptrandepo");
				// Rows picked in one sTranId lookup must share one counterparty type. When the
				// header has no counterparty they must also share one AIId, and with deposit
				// virtual departments, one virDeptId. Example: picking deposits of AIId 4 and 7
				// with header AIId 0 is rejected.
				if("sTranId".equals(columnName)){
					SqlTable resultSet = eTable.getLookupResult();
					if(resultSet != null && resultSet.size() > 0){
						SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, "AIId");
						if (getMainData().getLong(1,"AIId") == 0 && (aiDistinctTable == null || aiDistinctTable.size() > 1)) {
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_ac.multipleCreditorCodeWarning"});
							return false;
						}
						SqlTable curList = MacSqlTableLib.selectDistinctTable(resultSet, "AIType");
						if (curList == null || curList.size() > 1) {
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_ac.multipleCreditorTypeWarning"});
							return false;
						}
						SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(resultSet,"virDeptId");
						if(FinanceUtil.useVirDeptDepo(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
							MacWebUtil.addValidateMessage(ve.getComponent(),new String[]{"ce01_core.differentVirDept"});
							return false;
						}
					}
				}else if ("domDepoAmt".equals(columnName)) {
					if(!FinanceUtil.isValidWithTolerenceLevel(getBeId(), aptrandepo.getDouble(rowIndex, "depoBal"), aptrandepo.getDouble(rowIndex, "depoAmt"), aptrandepo.getDouble(rowIndex, "depositRate"), ConvertLib.toDouble(ve.getNewValue())) ){
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
						return false;
					}
				}
				else if ("curDomDepoAmt".equals(columnName)) {
					if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), aptrandepo.getDouble(rowIndex, "depoBal"), aptrandepo.getDouble(rowIndex, "depoAmt"), aptrandepo.getDouble(rowIndex, "rate"), ConvertLib.toDouble(ve.getNewValue()))) {
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
						return false;
					}
				}
			}
		}
		return super.validateValue(ve);
	}

	/**
	 * The base class and both helpers handle the change before this bean does.
	 */
	@Override
    public void valueChange(ValueChangeEvent vce) {
    	super.valueChange(vce);
		getPayMethodHelper().valueChange(vce);
		getDepositApplicationHelper().valueChange(vce); 

		UIComponent component = vce.getComponent();
		String id = component.getId();

		if (id.equals("beSelect")) {
			updateLabel();
			WebUtil.update(new String[]{"aptrandepo"});
		} else if ((getMTName() + "_AIId").equals(id)) {
			String curAIType = getMainData().getString(1, "AIType");
			if ("ven".equals(curAIType)) {
			    if(!isBlackStatus() && !hasTableData()) {
                    assign_ven();
                    recalc_footerDomAmt();
                } else {
                    setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    setVariable("lookupType", "ven");
                }
			} else if ("cus".equals(curAIType)) {
			    if(!isBlackStatus() && !hasTableData()) {
                    assign_cus();
                    recalc_footerDomAmt();
                } else {
                    setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    setVariable("lookupType", "cus");
                }
			} else {
                if(!isBlackStatus() && !hasTableData()) {
                    recalc_footerDomAmt();
                } else {
                    setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    setVariable("lookupType", curAIType);
                }
			}
		} else if ((getMTName() + "_virDeptId").equals(id)) {
			if (FinanceUtil.useVirDeptDepo(getBeId()) && hasTableData()) {
				setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
				setVariable("lookupType", "virDept");
			}
		} else if ((getMTName() + "_manId").equals(id)) {
			// Contact data is assigned from a table whose name is the header AIType followed by
			// "t".
			MacBeanUtil.assignContact(getMainData(), getMTName(), getMainData().getString(1, "AIType") + "t", (Long) vce.getNewValue(), true);
		} else if ((getMTName() + "_tDate").equals(id)) {
			getMainData().setValue(1, "cpDate",
					MacBeanUtil.credit_period((Date) getMainData().getValue(1, "tDate"), getMainData().getString(1, "method"), getMainData().getInteger(1, "cp"),
							ConvertLib.toInteger(getMainData().getValue(1, "monthEndDate"))));
			setRateField();
			resetDepoRate();
			recalc_footerDomAmt();
            calDepositAmt();
			getPayMethodHelper().change_hire_purchase_duedate();
			WebUtil.update(new String[]{getMTName() + "_cpDate", getMTName() + "_rate"});
			MacWebUtil.reloadEditTable("aptranhp");
        } else if ((getMTName() + "_curId").equals(id)) {
			assign_cur();
			recalc_footerDomAmt();
            calDepositAmt();
		} else if ((getMTName() + "_showEarlyPayDisc").equals(id)) {
			showEarlyPayDisc();
		}else if ((getMTName() + "_rate").equals(id)) {
            resetDepoRate();
            recalc_footerDomAmt();
            calDepositAmt();
		} else if (id.startsWith(getMTName() + "_AI") && !(getMTName() + "_AIId").equals(id)) {
			upDateAI(id.substring(getMTName().length() + 1));
		} else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable myTable = eTable.getLookupResult();

			// Stores the row so the tablelookup dialog callback writes to it. An accId lookup with
			// data may fill more rows, and the account list it returns is kept in accList. A
			// cleared lookup blanks aDesc.
			if ("aptrant".equals(id)) {
				SqlTable aptrant = getMainFooter();
                currentRowIndex = rowIndex;
				if ("accId".equals(columnName)) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        accList = MacBeanUtil.getAccountList(getTableModel("aptrant"), aptrant, "aptrant",accInfo, eTable, rowIndex, "accId", "accDesc",getBeId(), getMainData().getValueStr(1, "tDate"));
                    } else {
                        aptrant.setValue(rowIndex, "aDesc", "");
                    }
				} else if ("accDesc".equals(columnName)) {
					// ".." copies the previous row's description (ignored on row 1) and "//"
					// copies the first row's. The account is then resolved from the description,
					// limited to AP correspondence accounts.
					if (vce.getNewValue().equals("..")) {
						if(rowIndex > 1) aptrant.setValue(rowIndex, "accDesc", aptrant.getValue(rowIndex - 1, "accDesc"));
					} else if (vce.getNewValue().equals("//")) {
						aptrant.setValue(rowIndex, "accDesc", aptrant.getValue(1, "accDesc"));
					}
					List<FormatCond> bjmtConds = ListLib.newList();
					bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAP", "=", "1"));
					loadAccIdFromBjm(aptrant, "aptrant", rowIndex, "accId", "accDesc",getCoaSetId(),bjmtConds, getBeId());

				} else if ("amt".equals(columnName)) {

					double amt = aptrant.getDouble(rowIndex, "amt");
					double rate = getMainData().getDouble(1, "rate");
					double domAmt = aptrant.getDouble(rowIndex, "domAmt");
					if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isExceedTolerenceLevel(getBeId(), amt, rate, domAmt))) {
						aptrant.setValue(rowIndex, "domAmt", MathLib.round(aptrant.getDouble(rowIndex, "amt") * getMainData().getDouble(1, "rate"), getAmtDecimal()));
						getPayMethodHelper().recalc_hpamt();
					}
				} else if ("domAmt".equals(columnName)) {
					double amt = aptrant.getDouble(rowIndex, "amt");
					double rate = getMainData().getDouble(1, "rate");
					double domAmt = aptrant.getDouble(rowIndex, "domAmt");
					if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isExceedTolerenceLevel(getBeId(), amt, rate, domAmt))) {
						aptrant.setValue(rowIndex, "amt",
								MathLib.round(aptrant.getDouble(rowIndex, "domAmt") / getMainData().getDouble(1, "rate"), getAmtDecimal()));
						getPayMethodHelper().recalc_hpamt();
					}
				}
				// After any line edit the totals are recomputed including deposits. The deposit
				// table is reloaded because updateDepo may have cleared it when discounts now
				// exceed charges.
				eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
				calc_netAmt(false, false, true);
				getPayMethodHelper().recalc_hpamt();
				MacWebUtil.reloadEditTable("aptrandepo");
			} else if ("aptrandepo".equals(id)) {

				SqlTable aptrandepo = getDepo();
				if ("depoAmt".equals(columnName)) {
					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId())&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), aptrandepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
						aptrandepo.setValue(rowIndex, "domDepoAmt",
								MathLib.round(aptrandepo.getDouble(rowIndex, "depoAmt") * aptrandepo.getDouble(rowIndex,"depositRate"), getAmtDecimal()));
					}
					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId())&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), aptrandepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
						aptrandepo.setValue(rowIndex, "curDomDepoAmt",
								MathLib.round(aptrandepo.getDouble(rowIndex, "depoAmt") * aptrandepo.getDouble(rowIndex,"rate"), getAmtDecimal()));
					}
				} else if ("domDepoAmt".equals(columnName)) {
					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId())&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), aptrandepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
						aptrandepo.setValue(rowIndex, "depoAmt",
								MathLib.round(aptrandepo.getDouble(rowIndex, "domDepoAmt") / aptrandepo.getDouble(rowIndex,"depositRate"), getAmtDecimal()));
					}
					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId())&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), aptrandepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
						aptrandepo.setValue(rowIndex, "curDomDepoAmt",
								MathLib.round(aptrandepo.getDouble(rowIndex, "depoAmt") * aptrandepo.getDouble(rowIndex,"rate"), getAmtDecimal()));
					}
				}
				else if ("curDomDepoAmt".equals(columnName)) {
					if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), aptrandepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
						aptrandepo.setValue(rowIndex, "depoAmt",
								MathLib.round(aptrandepo.getDouble(rowIndex, "curDomDepoAmt") / aptrandepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId())&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), aptrandepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
						aptrandepo.setValue(rowIndex, "domDepoAmt",
								MathLib.round(aptrandepo.getDouble(rowIndex, "depoAmt") * aptrandepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
					}
				} else if ("sTranId".equals(columnName)) {

					// With no header counterparty, the header takes the first distinct
					// counterparty from the picked rows.
					if(getMainData().getLong(1,"AIId") == 0) {
						assign_header(myTable);
	                }
					// The row is filled only when a source transaction was actually picked; a
					// cleared id leaves the row as it is.
					if (aptrandepo.getLong(rowIndex, "sTranId") != 0) {
						assign_depofooter(eTable, myTable);
					}
				} else if ("sorId".equals(columnName)){
					if(aptrandepo.getLong(rowIndex, "sorId") != 0){
						assign_depofooter(eTable, myTable);
					}
				}else if ("rate".equals(columnName)) {
					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId())&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), aptrandepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
						aptrandepo.setValue(rowIndex, "curDomDepoAmt",
								MathLib.round(aptrandepo.getDouble(rowIndex, "depoAmt") * aptrandepo.getDouble(rowIndex,"rate"), getAmtDecimal()));
					}
				}
				// The row is refreshed, then the header deposit total and the net amount are
				// recomputed.
				eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
				calDepositAmt();
				calc_netAmt(false, false, true);
			}
		}
    }

    /**
     * blackStatus YES applies the defaults only when there are no deposit rows; otherwise
     * hasTableData has opened the cleartable dialog. NO restores the AIId saved in valueChange.
     * cleartable YES clears the deposit rows and applies the defaults for the saved lookupType. NO
     * restores the saved department or counterparty.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
		if ("blackStatus".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (!hasTableData()) {
                    String curAIType = getMainData().getString(1, "AIType");
                    if ("ven".equals(curAIType)) {
                        assign_ven();
                    } else if ("cus".equals(curAIType)) {
                        assign_cus();
                    }
                }
			} else {
				getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
				WebUtil.update(new String[]{getMTName() + "_AIId"});
			}
        }
        else if ("cleartable".equals(dialog.getDialogName())) {
            String lookupType = getVariable("lookupType").toString();
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData();
                if ("ven".equals(lookupType)) {
                    assign_ven();
                } else if ("cus".equals(lookupType)) {
                    assign_cus();
                }
            } else {
                if ("virDept".equals(lookupType)) {
                    getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
                    WebUtil.update(new String[]{getMTName() + "_virDeptId"});
                } else {
                    getMainData().setLong(1, "AIId", (Long) getVariable("oldValue"));
                    WebUtil.update(new String[]{getMTName() + "_AIId"});
                }
            }
        }
        else if(dialogName.startsWith("remaptran_")){
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remaptran"), dialog.getDialogName(),dialog.getReturn().getResult());
            }
        }
        else if ("tablelookup".equals(dialog.getDialogName())) {
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            if (params != null) {
                currentRowIndex = ConvertLib.toInteger(params.get("rowIndex"));
            }
            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            SqlTable lookupResult = null;
            if (retMap != null) {
                lookupResult = (SqlTable) retMap.get("data");
            }
            setVariable(currentTable, lookupResult);

            if (params != null && params.containsKey("from")) {
                // The description is loaded only on OK, but the pending accList is still assigned
                // from the next row onward after a cancel.
                if (params.get("from").equals("aptrant_accDesc")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        loadBjmFromDialog(dialog, getMainFooter(), "aptrant", currentRowIndex, "accDesc");
                    }
                    if (accList != null && !accList.isEmpty()) {
                        SqlTable aptrant = getEntity().getData("aptrant");
                        accList = MacBeanUtil.assignAccount(aptrant, "aptrant", (currentRowIndex + 1), accList, "accId","accDesc",getBeId(),getMainData().getValueStr(1, "tDate"));
                    }
                    MacWebUtil.reloadEditTable("aptrant");
                } else if (params.get("from").equals("aptrant_accId")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getMainFooter(), "aptrant", currentRowIndex,"accId", "aDesc");

                        EditTable eTable = (EditTable) WebUtil.findComponent("aptrant");
                        for (int i : updatedRowIndexes) {
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                        }
                        MacWebUtil.partialUpdateEditTable(eTable);
                    }
                } else if (params.get("from").equals("aptrandepo_sTranId")) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        if (lookupResult != null && lookupResult.size() > 0) {
                            EditTable eTable = (EditTable) WebUtil.findComponent("aptrandepo");
                            assign_depofooter(eTable, lookupResult);
                            MacWebUtil.reloadEditTable("aptrandepo");
                        }
                    }
                }
            }
        }
	}

    /**
     * New lines default to charge, and calc_adisc counts any c_d other than discount as a charge.
     * New deposit rows start with apply false.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName,rowIndex);
        SqlTable footer = getEntity().getData(tableName);

        if ("aptrant".equals(tableName)) {
            footer.setValue(rowIndex, "c_d", "charge");
        } else if ("aptrandepo".equals(tableName)) {
            footer.setValue(rowIndex, "apply", false);
        }
    }

    /**
     * Besides returning true for a counterparty that is set and flagged by the status check, this
     * opens the blackStatus dialog. In its message, %1 is the counterparty type name and %2 its
     * code.
     */
    private boolean isBlackStatus() {
        long aiId = getMainData().getLong(1, "AIId");
        String curAIType = getMainData().getString(1, "AIType");
        if (aiId != 0 && ErpQueryUtil.efe_check_cli_status(curAIType, aiId)) {
            StLookupDto dto = getLookupDto(curAIType, aiId);
            WebUtil.askif("blackStatus", CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess(AITypeUtil.getAIType(curAIType).getMessCode())).replace("%2", dto.getCode()), "");
            return true;
        }
        return false;
    }

    @Override
    public boolean hasTableData() {
        return hasAcFooterTableData("cleartable");
    }

	/**
	 * A deposit row counts as data when its sTranType is non-empty or its sTranId is non-zero. The
	 * first such row opens the confirm dialog under the given name and returns at once, so at most
	 * one dialog opens. An empty table opens none.
	 */
	@Override
	public boolean hasAcFooterTableData(String dialogName) {
		SqlTable aptrandepo = getDepo();
		for (int i = 1; i <= aptrandepo.size(); i++) {
		    if (!aptrandepo.getString(i,"sTranType").isEmpty() || aptrandepo.getLong(i, "sTranId") != 0) {
				WebUtil.askif(dialogName, CawGlobal.getMess("ce01_core.clearTableData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes the header, remark table, pay method helper and aptranhp to MacBeanUtil.assignCus for
	 * the header's current AIId.
	 */
	public void assign_cus() {
		MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("remaptran"),"remaptran",getMainData().getLong(1, "AIId"),getPayMethodHelper(),getEntity().getData("aptranhp"), "aptranhp");
	}

	/**
	 * Same as assign_cus, through MacBeanUtil.assignVen.
	 */
	public void assign_ven() {
		MacBeanUtil.assignVen(getMainData(), getMTName(), getEntity().getData("remaptran"),"remaptran",getMainData().getLong(1, "AIId"),getPayMethodHelper(),getEntity().getData("aptranhp"), "aptranhp");
	}

    /**
     * With the flag off, eDiscRate is set to 0 and made read-only; with it on, the field becomes
     * editable and keeps its value.
     */
    private void showEarlyPayDisc() {
        boolean showEarlyPay = getMainData().getBoolean(1, "showEarlyPayDisc");
        if (!showEarlyPay) {
            getMainData().setDouble(1, "eDiscRate", 0.0);
        }
        WebUtil.setReadonly(!showEarlyPay, new String[]{getMTName() + "_eDiscRate"});
        WebUtil.update(new String[]{getMTName() + "_eDiscRate"});
    }

    @Override
    public void calc_chargeDiscount() {
        calc_adisc(false);
    }

    /**
     * Only lines with an account are summed. amt = round(ttlCharge − ttlDisc − header depoAmt).
     * Example: charges 500 and 200, a discount of 50 and depoAmt 100 give ttlCharge 700, ttlDisc
     * 50 and amt 550.
     */
    public void calc_adisc(boolean isValueChange) {
        double ttlCharge = 0.0;
        double ttlDiscount = 0.0;
        SqlTable aptrant = getEntity().getData("aptrant");
        for (int i = 1; i <= aptrant.size(); i++) {
            if (aptrant.getLong(i, "accId") != 0) {
                if ("discount".equals(aptrant.getString(i, "c_d"))) {
                    ttlDiscount += aptrant.getDouble(i, "amt");
                }
                else {
                    ttlCharge += aptrant.getDouble(i, "amt");
                }
            }
        }
        getMainData().setValue(1, "ttlCharge", ttlCharge);
        getMainData().setValue(1, "ttlDisc", ttlDiscount);
        getMainData().setValue(1, "amt", MathLib.round((ttlCharge - ttlDiscount - getMainData().getDouble(1, "depoAmt")), getAmtDecimal()));
        updateDepo(isValueChange);
        updateSummaryUI();
    }

    /**
     * The field ids are fixed strings with the mainaptran prefix rather than getMTName().
     */
    public void updateSummaryUI() {
        WebUtil.update(new String[]{"mainaptran_ttlCharge", "mainaptran_ttlDisc", "mainaptran_amt", "mainaptran_depoAmt"});
    }

    private void clearTableData() {
        clearAcFooterTableData();
    }

    /**
     * The deposit rows are handed to FinanceWebUtil.clearUnmatchCliFooter, then a row is added
     * through the table model's addRow event, and the table and totals are recomputed.
     */
    @Override
    public void clearAcFooterTableData() {
        EditTable aptrandepo = (EditTable) WebUtil.findComponent("aptrandepo");
		FinanceWebUtil.clearUnmatchCliFooter(getModule(), getMainData(), "aptrandepo", "aptrandepo", getDepo(),loadGpCoData());
		getTableModel("aptrandepo").triggerTableEvent(aptrandepo, TableAction.ActionType.addRow);
		MacWebUtil.reloadEditTable("aptrandepo");
		calc_netAmt();
    }

	/**
	 * After deleting a deposit row, the deposit total is recomputed before the net amount.
	 */
	@Override
	public void afterFooterDelete(String tableName) {
		super.afterFooterDelete(tableName);
		if("aptrant".equals(tableName)){
			calc_netAmt(false, false, true);
		}
		else if("aptrandepo".equals(tableName)){
			calDepositAmt();
			calc_netAmt(false, false, true);
		}
	}

    /**
     * A full recalculation with isValueChange false, so a debit note clears the deposits without
     * adding a blank row.
     */
    @Override
    public void calc_netAmt() {
        calc_netAmt(false, false, false);
    }

    /**
     * Each true flag skips its step. calc_adisc runs before calDepositAmt, which then sets amt
     * again from a freshly summed deposit total.
     */
    public void calc_netAmt(boolean notRecalcADISC, boolean notRecalDeposit, boolean isValueChange) {
        if (!notRecalcADISC) {
            calc_adisc(isValueChange);
        }
        if (!notRecalDeposit) {
            calDepositAmt();
        }
        getPayMethodHelper().recalc_hpamt();
        updateSummaryUI();
    }

	/**
	 * Sets every line's domAmt to round(amt × header rate) with no tolerance check, so domestic
	 * amounts edited by hand are overwritten.
	 */
	public void recalc_footerDomAmt() {

		SqlTable aptrant = getMainFooter();
		for (int i = 1; i <= aptrant.size(); i++) {
			aptrant.setValue(i, "domAmt", MathLib.round((Double) aptrant.getValue(i, "amt") * (getMainData().getDouble(1, "rate")), getAmtDecimal()));
		}
		MacWebUtil.reloadEditTable("aptrant");
	}
    
    /**
     * Returns null when no entity is loaded.
     */
    public SqlTable getDepo(){
    	if(getEntity() == null){
    		return null;
    	}
    	return getEntity().getData("aptrandepo");
    }

	/**
	 * Copies a header AI field into footer rows that are not yet fixed: lines without an account
	 * and deposit rows without a source transaction. Dependent code columns are cleared on each
	 * copied row.
	 */
	public void upDateAI(String fieldName) {
		long aiId = getMainData().getLong(1, fieldName);
		SqlTable aptrant = getMainFooter();
		for (int i = 1; i <= aptrant.size(); i++) {
			if (aptrant.getLong(i, "accId") == 0) { // only update if accId is blank
				aptrant.setLong(i, fieldName, aiId); 
				AiCodeSettingUtil.clearAiCodeDependCol(aptrant,i, fieldName);
			}
		}

		SqlTable aptrandepo = getDepo();
		for (int i = 1; i <= aptrandepo.size(); i++) {
			if(aptrandepo.getLong(i, "sTranId") == 0) {
				aptrandepo.setLong(i, fieldName, aiId);
				AiCodeSettingUtil.clearAiCodeDependCol(aptrandepo,i, fieldName);
			}

		}
	}

    /**
     * The first result row goes to currentRowIndex, and each later one to a row added through
     * addRow. If addRow is refused, that result row is skipped. A header without a department
     * takes the first result's virDeptId.
     */
    public void assign_depofooter(EditTable eTable, SqlTable lookupResult) {
        SqlTable aptrandepo = getDepo();

    	int rowIndex = currentRowIndex;

        if(getMainData().getLong(1, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId")) {
			getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
			MacBeanUtil.setLookupShow(false,"core_virDept",lookupResult, 1, "virDept");
			WebUtil.update(new String[]{getMTName() + "_virDeptId"});
		}

        for (int i = 1; i <= lookupResult.size(); i++) {
        	
        	if (i != 1){
        		boolean flag = getTableModel("aptrandepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
        		if (! flag) continue;
        		rowIndex = eTable.getNewIndex();
        	}
        	
        	aptrandepo.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
			String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
			String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
        	aptrandepo.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
            aptrandepo.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
            aptrandepo.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
			setLookupShow(true, sTranLookup, lookupResult, i, "sTran");
			aptrandepo.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
			setLookupShow(true, sorLookup, lookupResult, i, "sor");
            aptrandepo.setValue(rowIndex, "refType", lookupResult.getValue(i, "refType"));
            aptrandepo.setValue(rowIndex, "refTypeMess", lookupResult.getValue(i, "refTypeMess"));
            aptrandepo.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
            aptrandepo.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
            aptrandepo.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
            // rate is today's conversion from getRate, while depositRate keeps the deposit's own
            // rate. The applied amounts start at 0.
            aptrandepo.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
            aptrandepo.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate"));
            aptrandepo.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
			aptrandepo.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
            aptrandepo.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));
            for(int j = 1; j <= ErpStaticVar.AICode.numAICode;j++){
            	aptrandepo.setValue(rowIndex, "AI"+j, lookupResult.getValue(i, "AI"+j));
            }
            aptrandepo.setValue(rowIndex, "depoAmt", 0);
            aptrandepo.setValue(rowIndex, "domDepoAmt", 0);
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(),rowIndex, lookupResult, i);
        }
    }

    private double getRate(long curId) {
        // Returns 0 for no currency or a missing rate, 1 for the domestic currency and the header's
        // rate for the header's currency (as resetDepoRate gives it). Otherwise it returns the
        // opening rate on the transaction date.
        if (curId == 0L) {
            return 0;
        } else if (curId == getDomCurId()) {
            return 1;

        } else if (curId == getMainData().getLong(1, "curId")) {
            return getMainData().getValueNum(1, "rate");
        } else {
            SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(1, "tDate"));
            if (rateInfo != null && rateInfo.size() > 0) {
                return rateInfo.getDouble(1, "openRate");
            }
        }
        return 0;
    }

	/**
	 * With a header rate of 0 nothing changes. Rows in the header currency add depoAmt as is;
	 * others add round(depoAmt × row rate / header rate). Example: depoAmt 100 at rate 7.75 with
	 * header rate 7.8 adds 99.36. amt is then set from the charge and discount totals.
	 */
	public void calDepositAmt(){
		SqlTable aptrandepo = getDepo();
		double ttlDepoAmt = 0;
		double rate = getMainData().getDouble(1,"rate");

		if(rate == 0) return;

		for (int i = 1; i <= aptrandepo.size(); i++) {
			if (aptrandepo.getLong(i, "curId") == getMainData().getLong(1, "curId")) {
				ttlDepoAmt = ttlDepoAmt + aptrandepo.getDouble(i,"depoAmt");
			} else {
				ttlDepoAmt = ttlDepoAmt + MathLib.round((aptrandepo.getDouble(i,"depoAmt") * aptrandepo.getDouble(i,"rate")) / rate, getAmtDecimal());
			}
		}
		getMainData().setValue(1, "depoAmt", ttlDepoAmt);
        getMainData().setValue(1, "amt", MathLib.round((getMainData().getDouble(1, "ttlCharge") - getMainData().getDouble(1, "ttlDisc") - ttlDepoAmt), getAmtDecimal()));
        updateSummaryUI();
	}

	/**
	 * The key columns of all deposit rows go to the query as XML, so only those deposits come
	 * back, and rows without a source transaction are skipped.
	 */
	public void reloadOsDepoBalance(){
		SqlTable aptrandepo = getDepo();
		EditTable eTable = (EditTable) WebUtil.findComponent("aptrandepo");

		if(aptrandepo != null && aptrandepo.size() > 0) {
			String orderList = MacXMLUtil.buildXmlString(aptrandepo,
					new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"},
					new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"});
			SqlTable orderInfo = load_depositReceipt(orderList);

			if (orderInfo != null && orderInfo.size() > 0) {
				for (int i = 1; i <= aptrandepo.size(); i++) {
                    if (aptrandepo.getLong(i, "sTranId") != 0) {
						// Rows are matched on sTranType, sTranId, refType, sorId and lot. Rows that don't
						// match keep their old balances.
						int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"}, aptrandepo, i);
                        if (rec != -1) {
							String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
							String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
							setLookupShow(true, sTranLookup, orderInfo, rec,"sTran");
							setLookupShow(true, sorLookup, orderInfo, rec, "sor");
							aptrandepo.setValue(i, "depoReceived", orderInfo.getValue(rec, "amt"));
							aptrandepo.setValue(i, "depoUsed", orderInfo.getValue(rec, "bal"));
							aptrandepo.setValue(i, "depoBal", orderInfo.getValue(rec, "balAmt"));
							aptrandepo.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
						}
					}
				}
			}
		}
	}

	/**
	 * When discounts exceed charges, every deposit row is removed. A blank row is added back only
	 * when a value change triggered the call.
	 */
	public void updateDepo(boolean isValueChange) {
		if (isDebitNote()){
			SqlTable aptrandepo = getDepo();
			aptrandepo.clear();
			if (isValueChange) {
				aptrandepo.addRow();
			}

			MacWebUtil.reloadEditTable("aptrandepo");
		}
	}

	/**
	 * Equal totals do not count. Example: ttlCharge 100 and ttlDisc 150 give true.
	 */
	public boolean isDebitNote() {
		return getMainData().getDouble(1, "ttlCharge") < getMainData().getDouble(1, "ttlDisc");
	}

	public String getDepoAmtLabel() {
		return depoAmtLabel;
	}

	public void setDepoAmtLabel(String depoAmtLabel) {
		this.depoAmtLabel = depoAmtLabel;
	}

	/**
	 * Takes the first distinct type and id pair and applies it only when the id is positive, then
	 * applies the defaults for cus or ven.
	 */
	private void assign_header(SqlTable resultSet) {
		SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet,new String[]{"AIType","AIId"});
		if (aiDistinctTable != null && aiDistinctTable.size() > 0) {
			String aiType = aiDistinctTable.getString(1, "AIType");
			long aiId = aiDistinctTable.getLong(1,"AIId");
			if (aiId > 0) {
				getMainData().setValue(1, "AIId", aiId);
				getMainData().setValue(1, "AIType", aiType);
				WebUtil.update(new String[]{getMTName() + "_AIId", getMTName() + "_AIType"});
				if ("cus".equals(aiType)) {
					assign_cus();
				} else if ("ven".equals(aiType)) {
					assign_ven();
				}
			}
		}
	}

	/**
	 * Exposes the deposit rows to the base class.
	 */
	@Override
	public SqlTable getDepoApp() {
		return getEntity().getData("aptrandepo");
	}

	/**
	 * Exposes the charge and discount lines to the base class.
	 */
	@Override
	public SqlTable getSettlement() {
		return getEntity().getData("aptrant");
	}

	public String getCurDepoAmtLabel() {
		return curDepoAmtLabel;
	}

	public void setCurDepoAmtLabel(String curDepoAmtLabel) {
		this.curDepoAmtLabel = curDepoAmtLabel;
	}

	/**
	 * Rates are cached per currency so each foreign currency is queried once per call. The header
	 * currency is put after the domestic one, so if both are the same the header rate wins. A
	 * missing rate is stored as 0.0.
	 */
	public void resetDepoRate() {
		Map<Long, Double> rateMap = new HashMap<>();
		rateMap.put(getDomCurId(), 1.0);
		rateMap.put(getMainData().getLong(1, "curId"), getMainData().getValueNum(1, "rate"));

		SqlTable depo = getDepo();
		for (int i : depo) {
			long curId = depo.getLong(i, "curId");

			// Rows without a currency are left untouched. domDepoAmt is never changed here, so it
			// stays on the deposit-time rate.
			if (curId > 0) {
				if (!rateMap.containsKey(curId)) {
					SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(1, "tDate"));
					if (rateInfo != null && rateInfo.size() > 0) {
						rateMap.put(curId, rateInfo.getValueNum(1, "openRate"));
					} else {
						rateMap.put(curId, 0.0);
					}
				}
				
				depo.setValue(i, "rate", rateMap.get(curId));
				
				if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), depo, i, "depoAmt", "rate", "curDomDepoAmt"))) { 
					depo.setValue(i, "curDomDepoAmt", MathLib.round(depo.getDouble(i, "depoAmt") * depo.getDouble(i, "rate"), getAmtDecimal()));
				}
				
			}
		}
		// The table is reloaded, then the header deposit total and the net amount are recomputed
		// from the new rates.
		MacWebUtil.reloadEditTable("aptrandepo");
		calDepositAmt();
		calc_netAmt(false, false, true);
	}


}
