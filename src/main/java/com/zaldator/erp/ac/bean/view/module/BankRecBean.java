/*
 * Backs a bank reconciliation screen. It loads ledger journal lines (t and extt rows) into
 * footerTable and bank statement lines into bankTable for a chosen business entity, account, bank,
 * currency and date range. The user ticks rows to reconcile or undo, and the code computes balance
 * and summary figures from them. The three long operations (loading journal lines, loading bank
 * lines, reconciling) run on a worker thread started from actionPerformed. Their result string is
 * picked up later through a long-request key by the matching after* command, and valueChange and
 * the clear-or-reload dialog wait for that worker before touching the shared tables. Fetched
 * source rows are cached in tablesMap with row positions kept in the *Rec fields, which bank-rule
 * matching and user-chosen extra columns both read, and row edits stamp user and time into an
 * operation-audit cache that is saved for the affected rows after a successful reconcile.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.AuditTrailData;
import com.zaldator.core.share.lib.AuditTrailLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.DatePattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.BankRecUtil;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.share.data.ireport.bankrec.BankRecJrDto;
import com.zaldator.erp.ac.share.util.BankRuleUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacPrintUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.BatchGenLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.lib.OpAuditLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.util.FacesUtil;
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
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

/**
 * View-scoped bean registered as acBankRec; its fields live across requests of the same view,
 * which lets a worker started by one command be picked up by the matching after* command later.
 */
@ManagedBean(name = "acBankRec")
@ViewScoped
public class BankRecBean extends FinanceModuleBean {

	private static final long serialVersionUID = 9160460120247028273L;

	/**
	 * Business entity that every query and reconcile is scoped to; initialized picks it, a beList
	 * change updates it, and getBeId returns it.
	 */
	private long beId = 0;
	/** Data of Footer Table. */
	private SqlTable footerTable;
	/** Data of Bank Table. */
	private SqlTable bankTable;

	/** Data of Balance Table. */
	private SqlTable balanceTable;

	/**
	 * Worker running the current load or reconcile; transient so it is not serialized with the
	 * view-scoped bean, and joined by waitForWorker before handlers touch the tables.
	 */
	private transient Thread waitThread = null;

	/**
	 * Cache of source rows fetched by loadExtTablesInfo, keyed by table name (t, maint, extt,
	 * extmaint, acbanktrant, acmainbanktran); each load replaces its own entries, and the *Rec
	 * fields in the grids hold row positions into these tables.
	 */
	private Map<String, SqlTable> tablesMap = new HashMap<>();

	/**
	 * Stores and returns the user-chosen extra columns under keys bankRec_jl and
	 * bankRec_acBankTran; both uses check it for null first.
	 */
	@EJB(name = "ce01_core/BatchGenEJB")
	BatchGenLocal udfEJB;

	/**
	 * Extra dictionary columns shown in the journal grid; each carries a myTableName param naming
	 * the table it is read from.
	 */
	List<DdColumn> jlDdColList = new ArrayList<>();
	/**
	 * Extra dictionary columns shown in the bank grid, tagged with myTableName in the same way.
	 */
	List<DdColumn> bankDdColList = new ArrayList<>();

	/** Store Last Refresh OpAudit Data for getting last modify user and date. */
	private SqlTable footerAudit = null;
	/**
	 * Seek index over footerAudit keyed on operationKey plus recordId, which match the jlType plus
	 * id of grid rows; rebuilt whenever rows are appended to footerAudit.
	 */
	private TableStaticIndexAdapter footerAuditIndex = null;

	/**
	 * Sets up the empty tables, picks a business entity, seeds every controller variable the page
	 * binds to and restores the saved extra columns for both grids.
	 */
	@Override
	protected void initialized() {
		super.initialized();
		initFooterTable();
		initBalanceTable();

		ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
		setVariable("beList", beList);
		// Falls back to the first entry of beList when the default entity is not in the list; a
		// default of 7 with list values 3 and 5 yields 3.
		beId = this.getDefBeId();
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

		// Zero ids mean nothing is selected; the load methods check for 0 before querying.
		controller.setVariable("bankId", 0L);
		controller.setVariable("bankRuleId", 0L);
		controller.setVariable("accId", 0L);
		controller.setVariable("tDate", DateLib.getCurDate());
		controller.setVariable("sDate", DateLib.getCurDate());
		// Starts on unreconciled rows, so the button label is set to the reconcile text.
		controller.setVariable("reconStatus", "N");
		this.updateReconBtnMessLabel();
		controller.setVariable("curId", getDomCurId());
		controller.setVariable("curId2", getDomCurId());
		// Zeroes every figure the summary panel shows until updateSummary and updateToSummary fill
		// them in.
		controller.setVariable("statementBal", 0.0);
		controller.setVariable("paymentTransit", 0.0);
		controller.setVariable("paymentTransitCnt", 0);
		controller.setVariable("receiptTransit", 0.0);
		controller.setVariable("receiptTransitCnt", 0);
		controller.setVariable("reconPayment", 0.0);
		controller.setVariable("reconPaymentCnt", 0);
		controller.setVariable("reconReceipt", 0.0);
		controller.setVariable("reconReceiptCnt", 0);
		controller.setVariable("reconNetAmt", 0.0);
		controller.setVariable("adjustedBankBal", 0.0);
		controller.setVariable("ledgerBal", 0.0);
		controller.setVariable("adjustments", 0.0);
		controller.setVariable("adjustedLedgerBal", 0.0);
		controller.setVariable("diff", 0.0);
		controller.setVariable("reconToPayment", 0.0);
		controller.setVariable("reconToPaymentCnt", 0);
		controller.setVariable("reconToReceipt", 0.0);
		controller.setVariable("reconToReceiptCnt", 0);
		controller.setVariable("reconToNetAmt", 0.0);
		
		// Reapplies extra columns saved for this entity to both grids; skipped inside
		// loadMoreModuleField when udfEJB is null.
		loadMoreModuleField("jl");
		loadMoreModuleField("acBankTran");
	}

	/**
	 * Defines the columns of the journal grid and the bank grid; the load methods fill rows field
	 * by field against these names, so a new column has to be added both here and in the matching
	 * fill loops.
	 */
	private void initFooterTable() {
		footerTable = new SqlTable();
		footerTable.addField(new SqlTableField("id", Long.class));
		footerTable.addField(new SqlTableField("tDate", Date.class));
		footerTable.addField(new SqlTableField("jlType", String.class));
		footerTable.addField(new SqlTableField("jlId", Long.class));
		footerTable.addField(new SqlTableField("module", String.class));
		footerTable.addField(new SqlTableField("ce01Module", String.class));
		footerTable.addField(new SqlTableField("bankSlipNo", String.class));
		footerTable.addField(new SqlTableField("chequeDate", Date.class));
		footerTable.addField(new SqlTableField("chequeNo", String.class));
		footerTable.addField(new SqlTableField("curId", Long.class));
		footerTable.addField(new SqlTableField("sym", String.class));
		// c_d is the sign taken from the source row: -1 puts amt into debit, any other value puts
		// it into credit.
		footerTable.addField(new SqlTableField("c_d", Integer.class));
		footerTable.addField(new SqlTableField("amt", Double.class));
		footerTable.addField(new SqlTableField("domAmt", Double.class));
		footerTable.addField(new SqlTableField("debit", Double.class));
		footerTable.addField(new SqlTableField("credit", Double.class));
		// reconcile and undoRecon are the user's tick boxes; reconStatus is the stored state and
		// v_reconStatus the state as at tDate.
		footerTable.addField(new SqlTableField("reconcile", Boolean.class));
		footerTable.addField(new SqlTableField("undoRecon", Boolean.class));
		footerTable.addField(new SqlTableField("reconStatus", String.class));
		footerTable.addField(new SqlTableField("reconDate", Date.class));
		footerTable.addField(new SqlTableField("lastModifyUid", Long.class));
		footerTable.addField(new SqlTableField("lastModifyDate", String.class));
		footerTable.addField(new SqlTableField("apvStatus", String.class));
		footerTable.addField(new SqlTableField("v_reconStatus", String.class));

		footerTable.addField(new SqlTableField("cnDeptId", Long.class));
		footerTable.addField(new SqlTableField("debtorType", String.class));
		footerTable.addField(new SqlTableField("cusId", Long.class));
		footerTable.addField(new SqlTableField("creditorType", String.class));
		footerTable.addField(new SqlTableField("venId", Long.class));
		footerTable.addField(new SqlTableField("proId", Long.class));
		footerTable.addField(new SqlTableField("staffId", Long.class));
		footerTable.addField(new SqlTableField("virDeptId", Long.class));
		footerTable.addField(new SqlTableField("sTranId", Long.class));
		footerTable.addField(new SqlTableField("sTranId", Integer.class));

		// AI1 to AI30 mirror the source rows' AI fields one for one.
		for (int i = 1; i <= 30; i++) {
			footerTable.addField(new SqlTableField("AI" + i, Long.class));
		}
		// Row positions into the cached t or extt table and maint or extmaint table in tablesMap;
		// 0 means no cached row was found.
		footerTable.addField(new SqlTableField("tRec", Integer.class));
		footerTable.addField(new SqlTableField("maintRec", Integer.class));

		// Bank statement lines; their jlType is acBankTran, which keeps their jlType plus id keys
		// apart from journal rows when both grids feed one reconcile.
		bankTable = new SqlTable();
		bankTable.addField(new SqlTableField("id", Long.class));
		bankTable.addField(new SqlTableField("jlType", String.class));
		bankTable.addField(new SqlTableField("bankTranId", Long.class));
		bankTable.addField(new SqlTableField("bankId", Long.class));
		bankTable.addField(new SqlTableField("accId", Long.class));
		bankTable.addField(new SqlTableField("tDate", Date.class));
		bankTable.addField(new SqlTableField("curId", Long.class));
		bankTable.addField(new SqlTableField("rate", Double.class));
		bankTable.addField(new SqlTableField("amt", Double.class));
		bankTable.addField(new SqlTableField("debit", Double.class));
		bankTable.addField(new SqlTableField("credit", Double.class));
		bankTable.addField(new SqlTableField("c_d", Integer.class));
		bankTable.addField(new SqlTableField("stateRef", String.class));
		bankTable.addField(new SqlTableField("tranRef", String.class));
		bankTable.addField(new SqlTableField("bankTranCode", String.class));
		bankTable.addField(new SqlTableField("bankTranDesc", String.class));
		bankTable.addField(new SqlTableField("bankTranInfo", String.class));
		bankTable.addField(new SqlTableField("refNo", String.class));
		bankTable.addField(new SqlTableField("reconcile", Boolean.class));
		bankTable.addField(new SqlTableField("undoRecon", Boolean.class));
		bankTable.addField(new SqlTableField("reconStatus", String.class));
		bankTable.addField(new SqlTableField("reconDate", Date.class));
		bankTable.addField(new SqlTableField("lastModifyUid", Long.class));
		bankTable.addField(new SqlTableField("lastModifyDate", String.class));
		bankTable.addField(new SqlTableField("apvStatus", String.class));
		bankTable.addField(new SqlTableField("v_reconStatus", String.class));

		// Row positions into the cached acbanktrant and acmainbanktran tables, read by bank-rule
		// matching and by the extra columns.
		bankTable.addField(new SqlTableField("acbanktrantRec", Integer.class));
		bankTable.addField(new SqlTableField("acmainbanktranRec", Integer.class));
	}

	/**
	 * One row per currency with the account's ledger balance up to tDate; amt is kept positive and
	 * c_d holds the text debit or credit.
	 */
	private void initBalanceTable() {
		balanceTable = new SqlTable();
		balanceTable.addField(new SqlTableField("id", Long.class));
		balanceTable.addField(new SqlTableField("curId", Long.class));
		balanceTable.addField(new SqlTableField("sym", String.class));
		balanceTable.addField(new SqlTableField("amt", Double.class));
		balanceTable.addField(new SqlTableField("c_d", String.class));
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
	}

	/**
	 * Narrows lookup searches for the filter fields by appending SQL conditions to the search
	 * parameter; the condition list is created and attached when the parameter has none.
	 */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		List<FormatCond> appendConds = param.getAppendConds();
		if (appendConds == null) {
			appendConds = ListLib.newList();
			param.setAppendConds(appendConds);
		}
		if ("accId".equals(compId)) {
			appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
			// Only bank or cash accounts of the current chart-of-accounts set can be picked.
			appendConds.add(ErpQueryUtil.simpleCond("#account#.bankAcc = 1 or #account#.cashAcc = 1"));
		} else if ("bankId".equals(compId)) {
			// Banks are limited to those with a non-expired acbankt link in the current set, and
			// to the selected account once one is chosen.
			StringBuffer cond = new StringBuffer(" #acBank#.id in (select x.hId from acbankt x where x.coaSetId = " + getCoaSetId() + " and x.expired = 0");
			long accId = ConvertLib.toLong(this.getVariable("accId"));
			if (accId > 0) {
				cond.append(" and x.accId = " + accId);
			}
			cond.append(")");
			appendConds.add(ErpQueryUtil.simpleCond(cond.toString()));
		} else if ("bankRuleId".equals(compId)) {
			long bankId = ConvertLib.toLong(this.getVariable("bankId"));
			long accId = ConvertLib.toLong(this.getVariable("accId"));
			if (bankId > 0) {
				appendConds.add(ErpQueryUtil.simpleCond("bankId", "=", bankId + ""));
			}
			if (accId > 0) {
				appendConds.add(ErpQueryUtil.simpleCond("accId", "=", accId + ""));
			}
			// Bank rules are filtered by whichever of bank and account are set, and expired rules
			// are dropped.
			appendConds.add(ErpQueryUtil.simpleCond("expired", "=", "0"));
		} else if ("curId".equals(compId)) {
			long accId = ConvertLib.toLong(controller.getVariable("accId"));
			// Currencies are those used by the account's t or extt rows; with no account the
			// condition 1 = 2 matches nothing, so the list is empty.
			if (accId != 0) {
				appendConds.add(ErpQueryUtil.simpleCond("#cur#.id in (select distinct curId from t"
						+ " where accId = " + accId + ") or #cur#.id in (select distinct curId from "
						+ "extt where accId = " + accId + ")"));
			} else {
				appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
			}
		}
	}

	/**
	 * Dispatches page commands. Long operations run on a worker and hand a key back to the page;
	 * the after* commands read that key from the request to fetch the result string, refresh the
	 * summaries and reload the grids.
	 */
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		final String command = vae.getActionCommand();
		if (isIn(command, "loadTransaction", "loadBankTransaction", "reconcile")) {
			// A running worker is interrupted and then joined, so a new worker normally starts
			// only after the previous one has ended; interruption only shortens its work if the
			// worker's code reacts to it.
			if (waitThread != null && waitThread.isAlive()) {
				waitThread.interrupt();
			}
			waitForWorker();
			// Registers a long-request slot; the worker stores its message under this key and the
			// after* branches read it back.
			String longReqKey = LongRequestLib.addLrCache();
			waitThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// An empty result means success; any text is an error or notice shown to the
					// user.
					String message = "";
					if ("loadTransaction".equals(command)) {
						message = loadTransactions();
					} else if ("loadBankTransaction".equals(command)) {
						message = loadBankTransactions();
					} else if ("reconcile".equals(command)) {
						message = reconcile();
					}
					LongRequestLib.putResult(longReqKey, message);
				}
			});
			waitThread.start();
			// Hands the key to the page through the callback parameters.
			FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
		} else if (isIn(command, "afterLoadTransaction")) {
			String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
			LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
			// An unknown key finds no cache entry and leaves the page unchanged.
			if (longReqCache != null) {
				MessageUtil.clearMessage();
				String message = ConvertLib.toString(longReqCache.getResult());
				// Empty means the load succeeded, so the generic completed message is shown
				// instead.
				if (StringLib.isEmpty(message)) {
					message = CawGlobal.getMess("ce01_core.completed");
				}
				// Summaries are recomputed because the journal rows and the balance table were
				// replaced.
				updateSummary();
				updateToSummary();
				MacWebUtil.reloadEditTable("footerTable");
				MacWebUtil.reloadEditTable("balanceTable");
				MessageUtil.postMessage(message);
			}
		} else if (isIn(command, "afterLoadBankTransaction")) {
			String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
			LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
			if (longReqCache != null) {
				MessageUtil.clearMessage();
				String message = ConvertLib.toString(longReqCache.getResult());
				if (StringLib.isEmpty(message)) {
					message = CawGlobal.getMess("ce01_core.completed");
				}
				// Only the bank grid changes on a bank load, so the summaries are left as they
				// are.
				MacWebUtil.reloadEditTable("bankTable");
				MessageUtil.postMessage(message);
			}
		} else if (isIn(command, "afterReconcile")) {
			String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
			LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
			if (longReqCache != null) {
				MessageUtil.clearMessage();
				String message = ConvertLib.toString(longReqCache.getResult());
				// An empty result marks a successful reconcile: the audit trail records success,
				// the summaries and both grids refresh and the success message names the action
				// taken.
				if (StringLib.isEmpty(message)) {
					addAuditTrail(true);
					updateSummary();
					updateToSummary();
					MacWebUtil.reloadEditTable("footerTable");
					MacWebUtil.reloadEditTable("bankTable");
					// reconcileMessLabel was set inside reconcile by updateReconMessLabel, so the
					// message reads reconcile, undo or both.
					message = CawGlobal.getMess("ce01_ac.reconSuccess").replace("%xxxx%", ConvertLib.toString(this.getVariable("reconcileMessLabel")));
					MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, message, false, true);
					SqlTable postList = (SqlTable) this.getVariable("postList");
					SqlTable unpostList = (SqlTable) this.getVariable("unpostList");
					if (postList != null && unpostList != null && (postList.size() > 0 || unpostList.size() > 0)) {
						message = "";
						if (postList.size() > 0 && unpostList.size() > 0) {
							message = "ce01_ac.bankrecDoPost";
						} else if (postList.size() > 0) {
							message = "ce01_ac.bankrecPost";
						} else if (unpostList.size() > 0) {
							message = "ce01_ac.bankrecUnPost";
						}
					}
				} else {
					// Failures and the no-selection notice are both logged as a failed operation.
					addAuditTrail(false);
					MessageUtil.postMessage(message);
				}
			}
		} else if (command.equals("btnPrint") | command.equals("btnPreview")) {
			// The report is driven by the filter values put in the DTO; the id set holds only 0.
			Set<Long> ids = new HashSet<>();
			ids.add(ConvertLib.toLong(0));

			BankRecJrDto reportDto = new BankRecJrDto();
			reportDto.setBeId(getBeId());
			reportDto.setAccId(ConvertLib.toLong(controller.getVariable("accId")));
			reportDto.setCurId(ConvertLib.toLong(controller.getVariable("curId")));
			reportDto.settDate((Date) controller.getVariable("tDate"));
			reportDto.setsDate((Date) controller.getVariable("sDate"));
			reportDto.setStatementBal(ConvertLib.toDouble(controller.getVariable("statementBal")));
			reportDto.setAdjustments(ConvertLib.toDouble(controller.getVariable("adjustments")));
			reportDto.setReconStatus((String) controller.getVariable("reconStatus"));
			MacPrintUtil.printPdf("com.zaldator.erp.ac.ireport.provider.bankrec.BankRecProvider", "@ac_bankrec_sql", reportDto, getModuleDelegate(), ids,
					null);

		} else if ("langChanged".equals(command)) {
			// Relabels the reconcile button and, when department descriptions are translated,
			// rebuilds the entity list in the new language.
			updateReconBtnMessLabel();
			if (MessLib.isUseI18n("dept", "desc")) {
				setVariable("beList", MacBeanUtil.createBeSelectList());
			}
		} else if (command.equals("addJlField")) {
			// Opens the column picker for the journal grid, or in the next branch for the bank
			// grid.
			this.addModuleField("jl");
		} else if (command.equals("addBankTranField")) {
			this.addModuleField("acBankTran");
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		return super.validateValue(ve);
	}

	/**
	 * Reacts to filter and grid edits; it first waits for the worker so a change does not overlap
	 * a running load or reconcile.
	 */
	@Override
	public void valueChange(ValueChangeEvent vce) {
		waitForWorker();
		super.valueChange(vce);

		final UIComponent component = vce.getComponent();
		String id = component.getId();
		// Switching entity resets the currency to that entity's domestic currency, clears all ids
		// and both grids, refreshes the page and stores the choice as the default entity.
		if (id.equals("beList")) {
			setBeId(ConvertLib.toLong(vce.getNewValue()));
			controller.setVariable("curId", getDomCurId());
			controller.setVariable("curId2", getDomCurId());
			controller.setVariable("accId", 0L);
			controller.setVariable("bankId", 0L);
			controller.setVariable("bankRuleId", 0L);
			footerTable.clear();
			bankTable.clear();
			updateSummary();
			updateToSummary();
			// Virtual departments are enabled per entity, so the flag is read again.
			setVariable("enableVirDept", VirDeptUtil.enableVirDept(getBeId()));
			MacWebUtil.reloadEditTable("footerTable");
			MacWebUtil.reloadEditTable("bankTable");
			WebUtil.update("curId", "accId", "bankId", "bankRuleId", "footerTable", "bankTable");

			// A frame controller also tracks the entity and is kept in step.
			if (controller instanceof FrameController) {
				((FrameController) controller).setBeId(ConvertLib.toLong(vce.getNewValue()));
			}
			FacesUtil.getAssistant().addCallbackParam("beId", ConvertLib.toLong(vce.getNewValue()));
			WebUtil.update("@form", vce.getComponent());

			MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));

		} else if (component.getId().equals("bankId")) {
			// Saves the filter values as they were before this change so askClearFooter can
			// restore them if the user declines.
			backupOldParam("bankId", vce.getOldValue());

			long bankId = ConvertLib.toLong(this.getVariable("bankId"));
			long accId = ConvertLib.toLong(this.getVariable("accId"));
			// Choosing a bank with no account fills in that bank's default non-expired account in
			// the current set.
			if (bankId > 0 && accId <= 0) {
				String cond = "hId = " + bankId + " and `default` = 1 and expired = 0 and coaSetId = " + getCoaSetId();
				SqlTable banAcc = ErpQueryUtil.searchDataByCond("acbankt", cond, 1);
				if (banAcc != null && banAcc.size() > 0) {
					this.setVariable("accId", banAcc.getLong(1, "accId"));
				}
			}
			// Any bank change drops the rule, then autoLoadBankRule picks a rule for the new bank
			// and account pair.
			this.setVariable("bankRuleId", 0L);
			WebUtil.update("panel1");
			autoLoadBankRule();
			askClearFooter("bankId", vce.getOldValue());
		} else if (component.getId().equals("accId")) {
			backupOldParam("accId", vce.getOldValue());

			long bankId = ConvertLib.toLong(this.getVariable("bankId"));
			long accId = ConvertLib.toLong(this.getVariable("accId"));
			// Choosing an account sets the bank from the first acbankt row for it, but keeps the
			// bank already selected when one of the returned rows belongs to it.
			if (accId > 0) {
				String cond = "accId = " + accId + " and expired = 0 and coaSetId = " + getCoaSetId();
				SqlTable banAcc = ErpQueryUtil.searchDataByCond("acbankt", cond, 1);
				if (banAcc != null && banAcc.size() > 0) {
					this.setVariable("bankId", banAcc.getLong(1, "hId"));
					if (bankId > 0) {
						for (int i : banAcc) {
							if (banAcc.getLong(i, "hId") == bankId) {
								this.setVariable("bankId", bankId);
								break;
							}
						}
					}
				}
			}
			this.setVariable("bankRuleId", 0L);
			WebUtil.update("bankId", "bankRuleId");
			autoLoadBankRule();
			askClearFooter("accId", vce.getOldValue());
		} else if (component.getId().equals("bankRuleId")) {
			backupOldParam("bankRuleId", vce.getOldValue());

			long bankRuleId = ConvertLib.toLong(this.getVariable("bankRuleId"));
			long bankId = ConvertLib.toLong(this.getVariable("bankId"));
			long accId = ConvertLib.toLong(this.getVariable("accId"));
			// A chosen rule fills in whichever of bank and account is missing; the rule is read at
			// most once and shared by both branches.
			if (bankRuleId > 0) {
				SqlTable bankRule = null;
				if (bankId <= 0) {
					if (bankRule == null) {
						bankRule = ErpQueryUtil.searchDataByCond("acbankrule", "id = " + bankRuleId, 1);
					}
					this.setVariable("bankId", bankRule.getLong(1, "bankId"));
					WebUtil.update("bankId");
				}
				if (accId <= 0) {
					if (bankRule == null) {
						bankRule = ErpQueryUtil.searchDataByCond("acbankrule", "id = " + bankRuleId, 1);
					}
					this.setVariable("accId", bankRule.getLong(1, "accId"));
					WebUtil.update("accId");
				}
			}
		} else if (id.equals("reconStatus")) {
			// Changing the status filter also changes the reconcile button label.
			backupOldParam("reconStatus", vce.getOldValue());
			updateReconBtnMessLabel();
			WebUtil.update("reconcile");
			askClearFooter("reconStatus", vce.getOldValue());
		} else if (id.equals("sDate")) {
			backupOldParam("sDate", vce.getOldValue());
			askClearFooter("sDate", vce.getOldValue());
		} else if (id.equals("tDate")) {
			backupOldParam("tDate", vce.getOldValue());
			askClearFooter("tDate", vce.getOldValue());
		} else if (id.equals("curId")) {
			backupOldParam("curId", vce.getOldValue());
			askClearFooter("curId", vce.getOldValue());
		} else if (id.equals("statementBal")) {
			// Balance inputs only change the computed figures, so no reload is offered.
			updateSummary();
			updateToSummary();
		} else if (id.equals("adjustments")) {
			updateSummary();
			updateToSummary();
		} else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			if ("footerTable".equals(id)) {
				if (isIn(columnName, "reconcile", "undoRecon")) {
					updateSummary();
					updateToSummary();
					afterFooterChange(footerTable, rowIndex);
				}
			} else if ("bankTable".equals(id)) {
				if (isIn(columnName, "reconcile", "undoRecon")) {
					afterFooterChange(bankTable, rowIndex);
				}
			}
			// Redraws just the edited row.
			eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
		}
	}

	/**
	 * On a yes in the doPostUnpost dialog, posts the vouchers in postList and then unposts those
	 * in unpostList, each sent as a JSON body with a voucherList entry; an empty or missing list
	 * is skipped.
	 */
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();
		if ("doPostUnpost".equals(dialogName) && dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
			if (this.getVariable("postList") != null && (this.getVariable("postList") instanceof SqlTable)) {
				SqlTable postList = (SqlTable) this.getVariable("postList");
				if (postList.size() > 0) {
					JSONObject entityParam = new JSONObject();
					entityParam.put("voucherList", MacJSONUtil.objectToJson(postList));
					doPostUnpost(true, entityParam.toJSONString());
				}
			}
			if (this.getVariable("unpostList") != null && (this.getVariable("unpostList") instanceof SqlTable)) {
				SqlTable unpostList = (SqlTable) this.getVariable("unpostList");
				if (unpostList.size() > 0) {
					JSONObject entityParam = new JSONObject();
					entityParam.put("voucherList", MacJSONUtil.objectToJson(unpostList));
					doPostUnpost(false, entityParam.toJSONString());
				}
			}
		}
	}

	/**
	 * The reconcile tick and the reconcile date can be edited only on unreconciled rows, the undo
	 * tick only on reconciled ones; other columns follow the base rules.
	 */
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if (tableName.equals("footerTable")) {
			if (isIn(columnName, "reconcile")) {
				return "N".equals(footerTable.getString(rowIndex, "reconStatus"));
			} else if (isIn(columnName, "undoRecon")) {
				return "Y".equals(footerTable.getString(rowIndex, "reconStatus"));
			} else if (isIn(columnName, "reconDate")) {
				return "N".equals(footerTable.getString(rowIndex, "reconStatus"));
			}
		} else if (tableName.equals("bankTable")) {
			if (isIn(columnName, "reconcile")) {
				return "N".equals(bankTable.getString(rowIndex, "reconStatus"));
			} else if (isIn(columnName, "undoRecon")) {
				return "Y".equals(bankTable.getString(rowIndex, "reconStatus"));
			} else if (isIn(columnName, "reconDate")) {
				return "N".equals(bankTable.getString(rowIndex, "reconStatus"));
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	/**
	 * Rows cannot be added to the postData table.
	 */
	@Override
	public boolean beforeFooterAddRow(String tableName, int rowIndex) {
		if (tableName.equals("postData")) {
			return false;
		}
		return super.beforeFooterAddRow(tableName, rowIndex);
	}

	/**
	 * Rows cannot be deleted from the postData table.
	 */
	@Override
	public boolean beforeFooterDelete(String tableName, int rowIndex) {
		if (tableName.equals("postData")) {
			return false;
		}
		return super.beforeFooterDelete(tableName, rowIndex);
	}

	/**
	 * The journal id lookup opens the view matching each row's source module: extjl, jl, or the
	 * general viewJl for any other module.
	 */
	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		if (footerTable != null && tableName.equals("footerTable") && "jlId".equals(columnName)) {
			if ("extjl".equals(footerTable.getString(rowIndex, "ce01Module"))) {
				return "extjl";
			} else if ("jl".equals(footerTable.getString(rowIndex, "ce01Module"))) {
				return "jl";
			} else {
				return "viewJl";
			}
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	/**
	 * Returns this bean's own entity field rather than the base class value, so every query here
	 * follows the beList choice.
	 */
	@Override
	public long getBeId() {
		return beId;
	}

	public void setBeId(long beId) {
		this.beId = beId;
	}

	public SqlTable getFooterTable() {
		return footerTable;
	}

	public void setFooterTable(SqlTable footerTable) {
		this.footerTable = footerTable;
	}

	public SqlTable getBalanceTable() {
		return balanceTable;
	}

	public void setBalanceTable(SqlTable balanceTable) {
		this.balanceTable = balanceTable;
	}

	/**
	 * Writes one audit-trail entry for the reconcile action. With a message code such as
	 * ce01_ac.reconcile the description becomes #ce01_ac.reconcile# #core.success#; with no code
	 * it is just the success or failure key.
	 */
	public void addAuditTrail(boolean isSuccess) {
		String menuCode = this.getMenuCode();
		String moduleName = this.getModule();
		List<AuditTrailData> datas = new ArrayList<>();
		AuditTrailData data = new AuditTrailData();
		data.setMenuCode(menuCode);
		data.setModuleName(moduleName);
		String mess = isSuccess ? "core.success" : "core.failure";
		String reconcileMessCode = ConvertLib.toString(this.getVariable("reconcileMessCode"));
		if (!reconcileMessCode.isEmpty())
			mess = "#" + reconcileMessCode + "# #" + mess + "#";
		data.setOperationDesc(mess);
		data.setOperation(ConvertLib.toString(this.getVariable("reconcileMessCode")));
		datas.add(data);
		AuditTrailLib.addAuditTrail(datas);
	}

	/**
	 * Runs on the worker: rebuilds footerTable from approved, non-expired t and extt rows of the
	 * selected entity, account and currency dated up to tDate, then reloads audit data and
	 * balances. Returns an empty string on success, or a message when an input is missing or no
	 * row matches.
	 */
	public String loadTransactions() {
		// Cleared before the input checks, so a failed check leaves the grid empty.
		footerTable.clear();
		long beId = getBeId();
		long accId = ConvertLib.toLong(controller.getVariable("accId"));
		long curId = ConvertLib.toLong(controller.getVariable("curId"));
		String tDate = DateLib.dateToString((Date) controller.getVariable("tDate"));
		String sDate = DateLib.dateToString((Date) controller.getVariable("sDate"));
		String reconStatus = (String) controller.getVariable("reconStatus");

		if (accId == 0) {
			return CawGlobal.getMess("ce01_ac.accountEmptyInput");
		}
		if (curId == 0) {
			return CawGlobal.getMess("ce01_ac.curEmptyInput");
		}
		// A tDate rendered as 1900-01-01 is treated as not entered.
		if (tDate.equals("1900-01-01")) {
			return CawGlobal.getMess("ce01_ac.dateEmptyInput");
		}

		List<FormatCond> conds = new ArrayList<>();
		conds.add(ErpQueryUtil.simpleCond("beId", "=", beId + ""));
		conds.add(ErpQueryUtil.simpleCond("accId", "=", accId + ""));
		conds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
		conds.add(ErpQueryUtil.simpleCond("tDate", "<=", tDate));
		// all: open rows plus rows reconciled on or after sDate.
		if ("all".equals(reconStatus)) {
			conds.add(ErpQueryUtil.simpleCond("a.reconciled = 0 or a.reconDate >= '" + sDate + "'"));

		} else {
			// N: rows open as at tDate, meaning never reconciled or reconciled after tDate.
			if ("N".equals(reconStatus)) {
				conds.add(ErpQueryUtil.simpleCond("a.reconciled = 0 or a.reconDate > '" + tDate + "'"));
			}
			// Y: rows reconciled between sDate and tDate inclusive.
			if ("Y".equals(reconStatus)) {
				conds.add(ErpQueryUtil.simpleCond(
						"a.reconciled = 1 and a.reconDate between '" + sDate + "' and '" + tDate + "'"));
			}
		}
		// Rows from the reRate and reRateNon modules are left out of both searches.
		conds.add(ErpQueryUtil.simpleCond("ce01Module", "not in", "'reRate','reRateNon'"));
		// The shared conditions are copied before the header filters are added, since t and extt
		// use different header paths.
		List<FormatCond> extConds = ClassLib.copyObject(conds);

		conds.add(ErpQueryUtil.simpleCond("t.hId.maint.status", "=", "Y"));
		conds.add(ErpQueryUtil.simpleCond("t.hId.maint.expired", "=", "0"));
		extConds.add(ErpQueryUtil.simpleCond("extt.hId.extmaint.status", "=", "Y"));
		extConds.add(ErpQueryUtil.simpleCond("extt.hId.extmaint.expired", "=", "0"));

		List<String> extraFields_t = this.getExtraFieldsList("t");
		List<String> extraFields_extt = this.getExtraFieldsList("extt");

		SqlTable tData = ErpQueryUtil.searchWsData(beId, "allt", extraFields_t, conds);
		SqlTable exttData = ErpQueryUtil.searchWsData(beId, "allextt", extraFields_extt, extConds);

		// Sorts each result by module then date, so the grid groups rows by module.
		MacSqlTableLib.changeOrder(tData, "ce01Module", "tDate");
		MacSqlTableLib.changeOrder(exttData, "ce01Module", "tDate");

		// Maps each ce01Module code to the module name shown in the grid.
		Map<String, String> accModuleList = FinanceUtil.getAccountModule(beId);

		// The branch is entered when either side has data; a null table is skipped by its loop.
		if (tData != null && tData.size() > 0 || exttData != null && exttData.size() > 0) {
			
			// Caches the t and maint rows and writes their positions into tRec and maintRec before
			// the copy loop, so those positions land in footerTable.
			loadExtTablesInfo(tData, "maint", "t");
			int row = 0;
			
			// t rows come first, then extt rows; each gets jlType jl or extjl, and jlType with id
			// is the row key used by reconcile and audit.
			for (int i = 1; tData != null && i <= tData.size(); i++) {
				row = footerTable.addRow();
				footerTable.setValue(row, "id", tData.getValue(i, "id"));
				footerTable.setValue(row, "jlId", tData.getValue(i, "hId"));
				footerTable.setValue(row, "jlType", "jl");
				footerTable.setValue(row, "curId", tData.getValue(i, "curId"));
				footerTable.setValue(row, "sym", tData.getValue(i, "t.curId.cur.sym"));
				footerTable.setValue(row, "amt", tData.getValue(i, "amt"));
				footerTable.setValue(row, "domAmt", tData.getValue(i, "domAmt"));
				footerTable.setValue(row, "c_d", tData.getInteger(i, "c_d"));
				if (tData.getInteger(i, "c_d") == -1) {
					footerTable.setValue(row, "debit", tData.getValue(i, "amt"));
				} else {
					footerTable.setValue(row, "credit", tData.getValue(i, "amt"));
				}
				footerTable.setValue(row, "tDate", tData.getValue(i, "tDate"));
				footerTable.setValue(row, "ce01Module", tData.getValue(i, "ce01Module"));
				footerTable.setValue(row, "module", accModuleList.get(tData.getString(i, "ce01Module")));
				footerTable.setValue(row, "bankSlipNo", tData.getValue(i, "bankSlipNo"));
				footerTable.setValue(row, "chequeDate", tData.getValue(i, "chequeDate"));
				footerTable.setValue(row, "chequeNo", tData.getValue(i, "chequeNo"));
				// Unreconciled rows default reconDate to tDate, which reconcile will store unless
				// the user edits it.
				footerTable.setValue(row, "reconStatus", tData.getBoolean(i, "reconciled") ? "Y" : "N");
				footerTable.setValue(row, "reconDate",
						tData.getBoolean(i, "reconciled") ? tData.getValue(i, "reconDate")
								: controller.getVariable("tDate"));

				footerTable.setValue(row, "v_reconStatus", tData.getBoolean(i, "reconciled") ? "Y" : "N");
				// A row reconciled after tDate is shown as still open at tDate: for tDate 31 March
				// and reconDate 5 April, reconStatus is Y but v_reconStatus is N.
				if (tData.getBoolean(i, "reconciled")
						&& ((Date) tData.getValue(i, "reconDate")).after((Date) controller.getVariable("tDate"))) {
					footerTable.setValue(row, "v_reconStatus", "N");
				}

				footerTable.setValue(row, "apvStatus", tData.getValue(i, "t.hId.maint.status"));

				footerTable.setValue(row, "cnDeptId", tData.getValue(i, "cnDeptId"));
				footerTable.setValue(row, "debtorType", tData.getValue(i, "debtorType"));
				footerTable.setValue(row, "cusId", tData.getValue(i, "cusId"));
				footerTable.setValue(row, "creditorType", tData.getValue(i, "creditorType"));
				footerTable.setValue(row, "venId", tData.getValue(i, "venId"));
				footerTable.setValue(row, "proId", tData.getValue(i, "proId"));
				footerTable.setValue(row, "staffId", tData.getValue(i, "staffId"));
				footerTable.setValue(row, "virDeptId", tData.getValue(i, "virDeptId"));
				footerTable.setValue(row, "sTranId", tData.getValue(i, "sTranId"));
				for (int j = 1; j <= 30; j++) {
					footerTable.setValue(row, "AI" + j, tData.getValue(i, "AI" + j));
				}
				footerTable.setValue(row, "reconcile", false);
				footerTable.setValue(row, "undoRecon", false);
				footerTable.setValue(row, "tRec", tData.getValue(i, "tRec"));
				footerTable.setValue(row, "maintRec", tData.getValue(i, "maintRec"));
			}

			// extt rows are cached under extt and extmaint, but their positions go into tRec and
			// maintRec, the same fields the t rows use.
			loadExtTablesInfo(exttData, "extmaint", "extt");
			
			for (int i = 1; exttData != null && i <= exttData.size(); i++) {
				row = footerTable.addRow();
				footerTable.setValue(row, "id", exttData.getValue(i, "id"));
				footerTable.setValue(row, "jlType", "extjl");
				footerTable.setValue(row, "jlId", exttData.getValue(i, "hId"));
				footerTable.setValue(row, "curId", exttData.getValue(i, "curId"));
				footerTable.setValue(row, "sym", exttData.getValue(i, "extt.curId.cur.sym"));
				footerTable.setValue(row, "amt", exttData.getValue(i, "amt"));
				footerTable.setValue(row, "domAmt", exttData.getValue(i, "domAmt"));
				footerTable.setValue(row, "c_d", exttData.getInteger(i, "c_d"));
				if (exttData.getInteger(i, "c_d") == -1) {
					footerTable.setValue(row, "debit", exttData.getValue(i, "amt"));
				} else {
					footerTable.setValue(row, "credit", exttData.getValue(i, "amt"));
				}
				footerTable.setValue(row, "tDate", exttData.getValue(i, "tDate"));
				footerTable.setValue(row, "ce01Module", exttData.getValue(i, "ce01Module"));
				footerTable.setValue(row, "module", accModuleList.get(exttData.getString(i, "ce01Module")));
				footerTable.setValue(row, "bankSlipNo", exttData.getValue(i, "bankSlipNo"));
				footerTable.setValue(row, "chequeDate", exttData.getValue(i, "chequeDate"));
				footerTable.setValue(row, "chequeNo", exttData.getValue(i, "chequeNo"));
				footerTable.setValue(row, "reconStatus", exttData.getBoolean(i, "reconciled") ? "Y" : "N");
				footerTable.setValue(row, "reconDate", exttData.getBoolean(i, "reconciled") ? exttData.getValue(i, "reconDate") : controller.getVariable("tDate"));

				footerTable.setValue(row, "v_reconStatus", exttData.getBoolean(i, "reconciled") ? "Y" : "N");
				if (exttData.getBoolean(i, "reconciled") && ((Date) exttData.getValue(i, "reconDate")).after((Date) controller.getVariable("tDate"))) {
					footerTable.setValue(row, "v_reconStatus", "N");
				}
				
				footerTable.setValue(row, "apvStatus", exttData.getValue(i, "extt.hId.extmaint.status"));

				footerTable.setValue(row, "cnDeptId", exttData.getValue(i, "cnDeptId"));
				footerTable.setValue(row, "debtorType", exttData.getValue(i, "debtorType"));
				footerTable.setValue(row, "cusId", exttData.getValue(i, "cusId"));
				footerTable.setValue(row, "creditorType", exttData.getValue(i, "creditorType"));
				footerTable.setValue(row, "venId", exttData.getValue(i, "venId"));
				footerTable.setValue(row, "proId", exttData.getValue(i, "proId"));
				footerTable.setValue(row, "staffId", exttData.getValue(i, "staffId"));
				footerTable.setValue(row, "virDeptId", exttData.getValue(i, "virDeptId"));
				footerTable.setValue(row, "sTranId", exttData.getValue(i, "sTranId"));
				for (int j = 1; j <= 30; j++) {
					footerTable.setValue(row, "AI" + j, exttData.getValue(i, "AI" + j));
				}
				footerTable.setValue(row, "reconcile", false);
				footerTable.setValue(row, "undoRecon", false);
				footerTable.setValue(row, "tRec", exttData.getValue(i, "tRec"));
				footerTable.setValue(row, "maintRec", exttData.getValue(i, "maintRec"));
			}

			
			// Replaces the journal part of the audit cache and fills each row's last modify user
			// and date.
			this.loadFooterAudit("jl", footerTable);
			// curId2 records the currency the grid was loaded with.
			controller.setVariable("curId2", controller.getVariable("curId"));
			loadBalanceTable();
	        // Copies values of any chosen extra columns from the freshly cached rows.
	        appendExtFieldData("jl");
			return "";
		}

		// With no rows, balances are still refreshed and a no-record notice is returned.
		controller.setVariable("curId2", controller.getVariable("curId"));
		loadBalanceTable();
		return CawGlobal.getMess("ce01_core.NoRecord");
	}

	/**
	 * Runs on the worker: rebuilds bankTable from approved bank transaction lines for the selected
	 * entity, bank, account and currency dated up to tDate, using the same status filters as
	 * loadTransactions. Returns an empty string even when nothing matches, so the page then shows
	 * the completed message.
	 */
	private String loadBankTransactions() {
		bankTable.clear();

		long beId = getBeId();
		long bankId = ConvertLib.toLong(controller.getVariable("bankId"));
		long accId = ConvertLib.toLong(controller.getVariable("accId"));
		long curId = ConvertLib.toLong(controller.getVariable("curId"));
		String tDate = DateLib.dateToString((Date) controller.getVariable("tDate"));
		String sDate = DateLib.dateToString((Date) controller.getVariable("sDate"));
		String reconStatus = (String) controller.getVariable("reconStatus");

		// Unlike the journal load, a bank is required.
		if (bankId == 0) {
			return CawGlobal.getMess("ce01_ac.bankEmptyInput");
		}
		if (accId == 0) {
			return CawGlobal.getMess("ce01_ac.accountEmptyInput");
		}
		if (curId == 0) {
			return CawGlobal.getMess("ce01_ac.curEmptyInput");
		}
		if (tDate.equals("1900-01-01")) {
			return CawGlobal.getMess("ce01_ac.dateEmptyInput");
		}

		List<FormatCond> conds = new ArrayList<>();
		conds.add(ErpQueryUtil.simpleCond("beId", "=", beId + ""));
		conds.add(ErpQueryUtil.simpleCond("bankId", "=", bankId + ""));
		conds.add(ErpQueryUtil.simpleCond("accId", "=", accId + ""));
		conds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
		conds.add(ErpQueryUtil.simpleCond("tDate", "<=", tDate));
		if ("all".equals(reconStatus)) {
			conds.add(ErpQueryUtil.simpleCond("a.reconciled = 0 or a.reconDate >= '" + sDate + "'"));

		} else {
			if ("N".equals(reconStatus)) {
				conds.add(ErpQueryUtil.simpleCond("a.reconciled = 0 or a.reconDate > '" + tDate + "'"));
			}
			if ("Y".equals(reconStatus)) {
				conds.add(ErpQueryUtil.simpleCond(
						"a.reconciled = 1 and a.reconDate between '" + sDate + "' and '" + tDate + "'"));
			}
		}
		// Only lines whose bank transaction header has status Y are loaded.
		conds.add(ErpQueryUtil.simpleCond("acBankTrant.hId.acBankTran.status", "=", "Y"));

		List<String> extraFields_t = this.getExtraFieldsList("acbanktrant");
		SqlTable bankTranData = ErpQueryUtil.searchWsData(beId, "acBankTrant", extraFields_t, conds);

		MacSqlTableLib.changeOrder(bankTranData, "ce01Module", "tDate");
		
		if (bankTranData != null && bankTranData.size() > 0) {
			
			// Caches the acbanktrant and acmainbanktran rows and fills acbanktrantRec and
			// acmainbanktranRec.
			loadExtTablesInfo(bankTranData, "acmainbanktran", "acbanktrant");
			int row = 0;
			
			for (int i = 1; i <= bankTranData.size(); i++) {
				row = bankTable.addRow();
				bankTable.setValue(row, "id", bankTranData.getValue(i, "id"));
				bankTable.setValue(row, "jlType", "acBankTran");
				bankTable.setValue(row, "bankTranId", bankTranData.getValue(i, "hId"));
				bankTable.setValue(row, "bankId", bankTranData.getValue(i, "bankId"));
				bankTable.setValue(row, "tDate", bankTranData.getValue(i, "tDate"));
				bankTable.setValue(row, "curId", bankTranData.getValue(i, "curId"));
				bankTable.setValue(row, "rate", bankTranData.getValue(i, "rate"));
				bankTable.setValue(row, "amt", bankTranData.getValue(i, "amt"));
				bankTable.setValue(row, "c_d", bankTranData.getValue(i, "c_d"));
				if (bankTranData.getInteger(i, "c_d") == -1) {
					bankTable.setValue(row, "debit", bankTranData.getValue(i, "amt"));
				} else {
					bankTable.setValue(row, "credit", bankTranData.getValue(i, "amt"));
				}
				bankTable.setValue(row, "stateRef", bankTranData.getValue(i, "stateRef"));
				bankTable.setValue(row, "tranRef", bankTranData.getValue(i, "tranRef"));
				bankTable.setValue(row, "bankTranCode", bankTranData.getValue(i, "bankTranCode"));
				bankTable.setValue(row, "bankTranDesc", bankTranData.getValue(i, "bankTranDesc"));
				bankTable.setValue(row, "bankTranInfo", bankTranData.getValue(i, "bankTranInfo"));
				bankTable.setValue(row, "refNo", bankTranData.getValue(i, "acBankTrant.hId.acBankTran.refNo"));
				bankTable.setValue(row, "reconStatus", bankTranData.getBoolean(i, "reconciled") ? "Y" : "N");
				bankTable.setValue(row, "reconDate",
						bankTranData.getBoolean(i, "reconciled") ? bankTranData.getValue(i, "reconDate")
								: controller.getVariable("tDate"));

				bankTable.setValue(row, "v_reconStatus", bankTranData.getBoolean(i, "reconciled") ? "Y" : "N");
				if (bankTranData.getBoolean(i, "reconciled")
						&& ((Date) bankTranData.getValue(i, "reconDate")).after((Date) controller.getVariable("tDate"))) {
					bankTable.setValue(row, "v_reconStatus", "N");
				}
				
				bankTable.setValue(row, "apvStatus", bankTranData.getValue(i, "acBankTrant.hId.acBankTran.status"));

				bankTable.setValue(row, "reconcile", false);
				bankTable.setValue(row, "undoRecon", false);
				
				bankTable.setValue(row, "acbanktrantRec", bankTranData.getValue(i, "acbanktrantRec"));
				bankTable.setValue(row, "acmainbanktranRec", bankTranData.getValue(i, "acmainbanktranRec"));
			}

			// Only the bank part of the audit cache is replaced; journal entries stay.
			this.loadFooterAudit("acBankTran", bankTable);
		}
		
		appendExtFieldData("acBankTran");
		return "";
	}

	/**
	 * Runs on the worker: collects every ticked row of both grids into a reconcile list (jlType,
	 * id, reconDate) and an undo list (jlType, id), sends both in one call to
	 * BankRecUtil.doReconcile and, on success, updates the grid rows in place and saves audit
	 * data. Returns empty on success, otherwise a no-selection or failure message.
	 */
	public String reconcile() {
		// With a bank rule chosen, matching rows are ticked first, adding to the user's own ticks.
		if (ConvertLib.toLong(this.getVariable("bankRuleId")) > 0) {
			autoSelectRowByBankRule();
		}
		SqlTable reconcileTable = new SqlTable();
		reconcileTable.addField(new SqlTableField("jlType", String.class));
		reconcileTable.addField(new SqlTableField("id", Long.class));
		reconcileTable.addField(new SqlTableField("reconDate", Date.class));

		SqlTable undoReconTable = new SqlTable();
		undoReconTable.addField(new SqlTableField("jlType", String.class));
		undoReconTable.addField(new SqlTableField("id", Long.class));

		for (int i = 1; i <= footerTable.size(); i++) {
			if (footerTable.getBoolean(i, "reconcile")) {
				reconcileTable.addRow();
				reconcileTable.setValue(reconcileTable.size(), "jlType", footerTable.getValue(i, "jlType"));
				reconcileTable.setValue(reconcileTable.size(), "id", footerTable.getValue(i, "id"));
				reconcileTable.setValue(reconcileTable.size(), "reconDate", footerTable.getValue(i, "reconDate"));
			}
			if (footerTable.getBoolean(i, "undoRecon")) {
				undoReconTable.addRow();
				undoReconTable.setValue(undoReconTable.size(), "jlType", footerTable.getValue(i, "jlType"));
				undoReconTable.setValue(undoReconTable.size(), "id", footerTable.getValue(i, "id"));
			}
		}
		for (int i = 1; i <= bankTable.size(); i++) {
			if (bankTable.getBoolean(i, "reconcile")) {
				reconcileTable.addRow();
				reconcileTable.setValue(reconcileTable.size(), "jlType", bankTable.getValue(i, "jlType"));
				reconcileTable.setValue(reconcileTable.size(), "id", bankTable.getValue(i, "id"));
				reconcileTable.setValue(reconcileTable.size(), "reconDate", bankTable.getValue(i, "reconDate"));
			}
			if (bankTable.getBoolean(i, "undoRecon")) {
				undoReconTable.addRow();
				undoReconTable.setValue(undoReconTable.size(), "jlType", bankTable.getValue(i, "jlType"));
				undoReconTable.setValue(undoReconTable.size(), "id", bankTable.getValue(i, "id"));
			}
		}

		// Picks the label for what is being done: both lists non-empty gives all, only reconcile
		// gives N, only undo gives Y. With 2 reconcile rows and 0 undo rows the label reads
		// reconcile.
		String reconStatus = "N";
		if (reconcileTable.size() > 0 && undoReconTable.size() > 0) {
			reconStatus = "all";
		} else if (reconcileTable.size() > 0) {
			reconStatus = "N";
		} else if (undoReconTable.size() > 0) {
			reconStatus = "Y";
		}
		// Set before the empty check, so the after-reconcile message and audit trail use a current
		// label.
		this.updateReconMessLabel(reconStatus);

		// With no ticks in either grid nothing is sent and a notice is returned.
		if (reconcileTable.size() == 0 && undoReconTable.size() == 0) {
			return CawGlobal.getMess("core.noSelectRecord");
		}

		// One call covers both lists; the grids are changed only when it reports success.
		boolean isSuccess = BankRecUtil.doReconcile(getBeId(), reconcileTable, undoReconTable);
		if (isSuccess) {
			// Indexes both lists by jlType plus id so each grid row can find whether it was sent.
			TableStaticIndexAdapter reconcileListIndex = MacUtil.getStaticIndex(reconcileTable, "jlType", "id");
			TableStaticIndexAdapter undoReconTableIndex = MacUtil.getStaticIndex(undoReconTable, "jlType", "id");
			for (int i = 1; i <= footerTable.size(); i++) {
				int reconcileTableRec = reconcileListIndex.seek(MacUtil.getIndexStr(footerTable, i, "jlType", "id"));
				int undoReconTableRec = undoReconTableIndex.seek(MacUtil.getIndexStr(footerTable, i, "jlType", "id"));
				// A reconciled row takes the reconDate that was sent and shows as open if that
				// date is after tDate.
				if (reconcileTableRec != -1) {
					footerTable.setBoolean(i, "reconcile", false);
					footerTable.setString(i, "reconStatus", "Y");
					footerTable.setValue(i, "reconDate", reconcileTable.getValue(reconcileTableRec, "reconDate"));
					footerTable.setString(i, "v_reconStatus", "Y");
					if (((Date) footerTable.getValue(i, "reconDate")).after((Date) controller.getVariable("tDate"))) {
						footerTable.setValue(i, "v_reconStatus", "N");
					}
				} else if (undoReconTableRec > 0) {
					footerTable.setBoolean(i, "undoRecon", false);
					footerTable.setString(i, "reconStatus", "N");
					footerTable.setValue(i, "reconDate", controller.getVariable("tDate"));
					footerTable.setString(i, "v_reconStatus", "N");
				}
			}

			for (int i = 1; i <= bankTable.size(); i++) {
				bankTable.getLong(i, "id");
				int reconcileTableRec = reconcileListIndex.seek(MacUtil.getIndexStr(bankTable, i, "jlType", "id"));
				int undoReconTableRec = undoReconTableIndex.seek(MacUtil.getIndexStr(bankTable, i, "jlType", "id"));
				if (reconcileTableRec != -1) {
					bankTable.setBoolean(i, "reconcile", false);
					bankTable.setString(i, "reconStatus", "Y");
					bankTable.setValue(i, "reconDate", reconcileTable.getValue(reconcileTableRec, "reconDate"));
					bankTable.setString(i, "v_reconStatus", "Y");
					if (((Date) bankTable.getValue(i, "reconDate")).after((Date) controller.getVariable("tDate"))) {
						bankTable.setValue(i, "v_reconStatus", "N");
					}
				} else if (undoReconTableRec > 0) {
					bankTable.setBoolean(i, "undoRecon", false);
					bankTable.setString(i, "reconStatus", "N");
					bankTable.setValue(i, "reconDate", controller.getVariable("tDate"));
					bankTable.setString(i, "v_reconStatus", "N");
				}

			}

			// Saves audit rows for the keys just sent, then reloads both audit parts so the shown
			// modify user and date match the saved state.
			this.updateFooterAudit(reconcileListIndex, undoReconTableIndex);
			this.loadFooterAudit("jl", footerTable);
			this.loadFooterAudit("acBankTran", bankTable);
			return "";
		}

		// The failure message names the attempted action through the %xxxx% placeholder.
		return CawGlobal.getMess("ce01_ac.reconFail").replace("%xxxx%", ConvertLib.toString(this.getVariable("reconcileMessLabel")));
	}

	/**
	 * Lists the columns requested from the web-service search. acbanktrant gets the bank-line
	 * fields plus header status and reference; any other name is treated as a journal table and
	 * gets journal fields, the currency symbol path under that name, the matching header status
	 * and AI1 to AI30.
	 */
	public List<String> getExtraFieldsList(String tableName) {
		List<String> extraFields = ListLib.newList();
		if (tableName.equals("acbanktrant")) {
			extraFields.add("hId");
			extraFields.add("bankId");
			extraFields.add("accId");
			extraFields.add("tDate");
			extraFields.add("acBankTrant.curId.cur.sym");
			extraFields.add("ce01Module");
			extraFields.add("curId");
			extraFields.add("rate");
			extraFields.add("amt");
			extraFields.add("domAmt");
			extraFields.add("c_d");
			extraFields.add("stateRef");
			extraFields.add("tranRef");
			extraFields.add("bankTranCode");
			extraFields.add("bankTranDesc");
			extraFields.add("bankTranInfo");
			extraFields.add("reconciled");
			extraFields.add("reconDate");
			extraFields.add("acBankTrant.hId.acBankTran.status");
			extraFields.add("acBankTrant.hId.acBankTran.refNo");
		} else {
			extraFields.add("tDate");
			extraFields.add("curId");
			extraFields.add(tableName + ".curId.cur.sym");
			extraFields.add("ce01Module");
			extraFields.add("bankSlipNo");
			extraFields.add("chequeDate");
			extraFields.add("chequeNo");
			extraFields.add("c_d");
			extraFields.add("amt");
			extraFields.add("domAmt");
			extraFields.add("reconciled");
			extraFields.add("reconDate");
			// Only t uses the maint header; every other name here gets the extmaint status path.
			if ("t".equals(tableName)) {
				extraFields.add("t.hId.maint.status");
			} else {
				extraFields.add("extt.hId.extmaint.status");
			}
	
			extraFields.add("cnDeptId");
			extraFields.add("debtorType");
			extraFields.add("cusId");
			extraFields.add("creditorType");
			extraFields.add("venId");
			extraFields.add("proId");
			extraFields.add("staffId");
			extraFields.add("virDeptId");
			extraFields.add("sTranId");
			for (int i = 1; i <= 30; i++) {
				extraFields.add("AI" + i);
			}
		}

		return extraFields;
	}

	/**
	 * Recomputes the reconciliation panel from footerTable, balanceTable and the two entered
	 * figures. Rows open as at tDate count as in transit and reconciled rows as reconciled; a
	 * non-zero credit counts as payment, otherwise a non-zero debit as receipt. Example: statement
	 * 1000, payments in transit 200 and receipts in transit 50 give an adjusted bank balance of
	 * 850; ledger 900 with adjustments -50 gives adjusted ledger 850, so diff is 0.
	 */
	public void updateSummary() {
		double paymentTransit = 0.0;
		double receiptTransit = 0.0;
		double reconPayment = 0.0;
		double reconReceipt = 0.0;
		double reconNetAmt = 0.0;
		double adjustedBankBal = 0.0;
		double ledgerBal = 0.0;
		double adjustments = 0.0;
		double adjustedLedgerBal = 0.0;
		double diff = 0.0;

		int paymentTransitCnt = 0;
		int receiptTransitCnt = 0;
		int reconPaymentCnt = 0;
		int reconReceiptCnt = 0;

		for (int i = 1; i <= footerTable.size(); i++) {
			// Sums use amt in the row currency, not domAmt.
			double amt = footerTable.getDouble(i, "amt");
			if ("N".equals(footerTable.getString(i, "v_reconStatus"))) {
				if (footerTable.getDouble(i, "credit") != 0.0) {
					paymentTransit += amt;
					paymentTransitCnt++;
				} else if (footerTable.getDouble(i, "debit") != 0.0) {
					receiptTransit += amt;
					receiptTransitCnt++;
				}
			} else if ("Y".equals(footerTable.getString(i, "v_reconStatus"))) {
				if (footerTable.getDouble(i, "credit") != 0.0) {
					reconPayment += amt;
					reconPaymentCnt++;
				} else if (footerTable.getDouble(i, "debit") != 0.0) {
					reconReceipt += amt;
					reconReceiptCnt++;
				}
			}
		}

		// Ledger balance is the balance row for the selected currency, signed +1 for debit and -1
		// otherwise; with no matching row it stays 0.
		long curId = ConvertLib.toLong(controller.getVariable("curId"));
		for (int i = 1; i <= balanceTable.size(); i++) {
			if (curId == balanceTable.getLong(i, "curId")) {
				int c_d = balanceTable.getString(i, "c_d").equals("debit") ? 1 : -1;
				ledgerBal = balanceTable.getDouble(i, "amt") * c_d;
				break;
			}
		}

		// Derived figures are rounded to the entity's amount decimals; the transit and reconciled
		// sums are stored unrounded.
		int amtDeci = MacUtil.getAmtDecimal(this.beId);
		reconNetAmt = MathLib.round(reconReceipt - reconPayment, amtDeci);
		adjustedBankBal = MathLib.round(ConvertLib.toDouble(controller.getVariable("statementBal")) - paymentTransit + receiptTransit, amtDeci);
		adjustments = MathLib.round(ConvertLib.toDouble(controller.getVariable("adjustments")), amtDeci);
		adjustedLedgerBal = MathLib.round(ledgerBal + adjustments, amtDeci);
		diff = MathLib.round(adjustedBankBal - adjustedLedgerBal, amtDeci);
		
		controller.setVariable("paymentTransit", paymentTransit);
		controller.setVariable("paymentTransitCnt", paymentTransitCnt);
		controller.setVariable("receiptTransit", receiptTransit);
		controller.setVariable("receiptTransitCnt", receiptTransitCnt);
		controller.setVariable("reconPayment", reconPayment);
		controller.setVariable("reconPaymentCnt", reconPaymentCnt);
		controller.setVariable("reconReceipt", reconReceipt);
		controller.setVariable("reconReceiptCnt", reconReceiptCnt);
		controller.setVariable("reconNetAmt", reconNetAmt);
		controller.setVariable("adjustedBankBal", adjustedBankBal);
		controller.setVariable("ledgerBal", ledgerBal);
		controller.setVariable("adjustments", adjustments);
		controller.setVariable("adjustedLedgerBal", adjustedLedgerBal);
		controller.setVariable("diff", diff);
		WebUtil.update("statementBalCurId", "paymentTransit", "paymentTransitCnt", "receiptTransit", "receiptTransitCnt", "reconPayment", "reconPaymentCnt",
				"reconReceipt", "reconReceiptCnt", "reconNetAmt", "adjustedBankBal", "ledgerBal", "adjustments", "adjustedLedgerBal", "diff");
	}

	/**
	 * Totals the journal rows currently ticked to reconcile, split into payments and receipts as
	 * in updateSummary; bank rows and undo ticks are not counted. With ticked receipts of 300 and
	 * payments of 120, reconToNetAmt is 180.
	 */
	public void updateToSummary() {
		double reconToPayment = 0.0;
		double reconToReceipt = 0.0;
		double reconToNetAmt = 0.0;

		int reconToPaymentCnt = 0;
		int reconToReceiptCnt = 0;

		for (int i = 1; i <= footerTable.size(); i++) {
			double amt = footerTable.getDouble(i, "amt");
			if (footerTable.getBoolean(i, "reconcile")) {
				if (footerTable.getDouble(i, "credit") != 0.0) {
					reconToPayment += amt;
					reconToPaymentCnt++;
				} else if (footerTable.getDouble(i, "debit") != 0.0) {
					reconToReceipt += amt;
					reconToReceiptCnt++;
				}
			}
		}

		int amtDeci = MacUtil.getAmtDecimal(this.beId);
		reconToNetAmt = MathLib.round(reconToReceipt - reconToPayment, amtDeci);
		controller.setVariable("reconToPayment", reconToPayment);
		controller.setVariable("reconToPaymentCnt", reconToPaymentCnt);
		controller.setVariable("reconToReceipt", reconToReceipt);
		controller.setVariable("reconToReceiptCnt", reconToReceiptCnt);
		controller.setVariable("reconToNetAmt", reconToNetAmt);
		WebUtil.update("reconToPayment", "reconToPaymentCnt", "reconToReceipt", "reconToReceiptCnt", "reconToNetAmt");
	}

	/**
	 * Rebuilds balanceTable with one row per currency the account used up to tDate, each total
	 * being amt times c_d summed over approved, non-expired t and extt rows. Rows of 100 with c_d
	 * -1 and 30 with c_d 1 total -70, stored as amt 70 with c_d debit, which updateSummary turns
	 * into a ledger balance of 70.
	 */
	@SuppressWarnings("unchecked")
	public void loadBalanceTable() {
		balanceTable.clear();
		long beId = getBeId();
		long accId = ConvertLib.toLong(controller.getVariable("accId"));
		String tDate = DateLib.dateToString((Date) controller.getVariable("tDate"));
		List<FormatCond> conds = new ArrayList<>();
		conds.add(ErpQueryUtil.simpleCond("beId", "=", beId + ""));
		conds.add(ErpQueryUtil.simpleCond("accId", "=", accId + ""));
		conds.add(ErpQueryUtil.simpleCond("tDate", "<=", tDate));
		List<FormatCond> extConds = ClassLib.copyObject(conds);

		conds.add(ErpQueryUtil.simpleCond("t.hId.maint.status", "=", "Y"));
		conds.add(ErpQueryUtil.simpleCond("t.hId.maint.expired", "=", "0"));
		extConds.add(ErpQueryUtil.simpleCond("extt.hId.extmaint.status", "=", "Y"));
		extConds.add(ErpQueryUtil.simpleCond("extt.hId.extmaint.expired", "=", "0"));

		List<String> extraFields_t = ListLib.newList();
		extraFields_t.add("curId");
		extraFields_t.add("c_d");
		extraFields_t.add("amt");

		List<String> extraFields_extt = ListLib.newList();
		extraFields_extt.add("curId");
		extraFields_extt.add("c_d");
		extraFields_extt.add("amt");
		
		// The currency list comes from a subquery on both ledger tables, not from tData or
		// exttData.
		List<FormatCond> curCond = new ArrayList<>();
		curCond.add(ErpQueryUtil.simpleCond("#cur#.id in (select distinct curId from t where accId = " + accId + " and beId = " + beId
				+ " and tDate <= '" + tDate + "') or #cur#.id in (select distinct curId from extt where accId = " + accId
				+ " and beId = " + beId + " and tDate <= '" + tDate + "')"));

		SqlTable curData = ErpQueryUtil.searchWsData(beId, "curSym", null, curCond);
		SqlTable tData = ErpQueryUtil.searchWsData(beId, "allt", extraFields_t, conds);
		SqlTable exttData = ErpQueryUtil.searchWsData(beId, "allextt", extraFields_extt, extConds);
		// Every ledger row is scanned once per currency.
		for (int i = 1; i <= curData.size(); i++) {
			double totalAmt = 0.0;
			long cur = curData.getLong(i, "id");
			if (tData != null && tData.size() > 0) {
				for (int j = 1; j <= tData.size(); j++) {
					if (tData.getLong(j, "curId") == cur) {
						totalAmt += tData.getDouble(j, "amt") * tData.getInteger(j, "c_d");
					}
				}
			}

			if (exttData != null && exttData.size() > 0) {
				for (int j = 1; j <= exttData.size(); j++) {
					if (exttData.getLong(j, "curId") == cur) {
						totalAmt += exttData.getDouble(j, "amt") * exttData.getInteger(j, "c_d");
					}
				}
			}

			int row = balanceTable.addRow();
			if (totalAmt < 0) {
				balanceTable.setValue(row, "c_d", "debit");
			} else {
				balanceTable.setValue(row, "c_d", "credit");
			}
			balanceTable.setValue(row, "curId", cur);
			balanceTable.setValue(row, "sym", curData.getValue(i, "sym"));
			balanceTable.setValue(row, "amt", MathLib.abs(totalAmt));
		}
	}

	/**
	 * The button label follows the status filter: Y shows undo, N shows reconcile, anything else
	 * the combined label.
	 */
	private void updateReconBtnMessLabel() {
		String reconStatus = ConvertLib.toString(controller.getVariable("reconStatus"));
		if ("Y".equals(reconStatus)) {
			controller.setVariable("reconcileBtnMessLabel", CawGlobal.getMess("ce01_ac.undoRecon"));
		} else if ("N".equals(reconStatus)) {
			controller.setVariable("reconcileBtnMessLabel", CawGlobal.getMess("ce01_ac.reconcile"));
		} else {
			controller.setVariable("reconcileBtnMessLabel", CawGlobal.getMess("ce01_ac.recon_undoRecon"));
		}
	}

	/**
	 * Sets the label and message code for the action reconcile is about to perform; the code is
	 * what addAuditTrail records as the operation.
	 */
	private void updateReconMessLabel(String reconStatus) {
		if ("Y".equals(reconStatus)) {
			controller.setVariable("reconcileMessLabel", CawGlobal.getMess("ce01_ac.undoRecon"));
			controller.setVariable("reconcileMessCode", "ce01_ac.undoRecon");
		} else if ("N".equals(reconStatus)) {
			controller.setVariable("reconcileMessLabel", CawGlobal.getMess("ce01_ac.reconcile"));
			controller.setVariable("reconcileMessCode", "ce01_ac.reconcile");
		} else {
			controller.setVariable("reconcileMessLabel", CawGlobal.getMess("ce01_ac.recon_undoRecon"));
			controller.setVariable("reconcileMessCode", "ce01_ac.recon_undoRecon");
		}
	}

	/**
	 * Posts or unposts vouchers through a REST POST on erp/ac/postunpost/doPost/{beId}/{isPost};
	 * posting for entity 5 uses erp/ac/postunpost/doPost/5/true. The first row's message of an OK
	 * response is shown, a non-OK response shows nothing, and any exception shows the posting or
	 * unposting failure message.
	 */
	public void doPostUnpost(boolean isPost, String entityJson) {
		try {
			StringBuffer path = new StringBuffer();
			path.append("erp/ac/postunpost").append("/doPost/").append(beId).append("/").append(isPost);
			RestfulWs ws = WsFactory.createWS(path.toString(), WsType.post);
			StringEntity entity = new StringEntity(entityJson, "UTF-8");
			entity.setContentEncoding("UTF-8");
			entity.setContentType("application/json");
			ws.setEntity(entity);
			HttpResponse response = ws.sendRequest();
			if (WsFactory.isResponseOK(response)) {
				SqlTable status = WsFactory.resolveResponseAsSqlTable(response);
				if (status != null && status.size() > 0) {
					MessageUtil.postMessage(status.getValueStr(1, "message"));
				}
			}
		} catch (Exception e) {
			MessageUtil.postMessage(CawGlobal.getMess((isPost) ? "ce01_ac.postingFail" : "ce01_ac.unpostingFail"));
		}
	}

	public SqlTable getBankTable() {
		return bankTable;
	}

	public void setBankTable(SqlTable bankTable) {
		this.bankTable = bankTable;
	}

	/**
	 * Fetches the full source rows behind a search result: footerName rows by the result's id and
	 * mainName rows by its hId. Caches them in tablesMap and writes each result row's position in
	 * those tables into two new Rec fields. Does nothing for a null or empty result.
	 */
	public void loadExtTablesInfo(SqlTable table, String mainName, String footerName) {
		
		if (table != null && table.size() > 0) {
			
			String footerRecField = footerName + "Rec";
			String mainRecField = mainName + "Rec";
			// special for ext
			if (footerName.equals("extt")) {
				footerRecField = "tRec";
			}
			if (mainName.equals("extmaint")) {
				mainRecField = "maintRec";
			}

			table.addField(new SqlTableField(footerRecField, Integer.class));
			table.addField(new SqlTableField(mainRecField, Integer.class));

			String footerIdField = "id";
			String mainIdField = "hId";
			

			// Comma list of the result's ids, used in an in (...) condition.
			String ids = MacUtil.getIdByComma(table, footerIdField);
			
			TableStaticIndexAdapter footerIndex = null;
			SqlTable footer = null;
			if (!ids.isEmpty()) {
				footer = ErpQueryUtil.searchDataByCond(footerName, " id in (" + ids + ")");
				if (footer != null && footer.size() > 0) {
					// Cached rows get the same debit and credit split as the grids: c_d -1 into
					// debit, any other value into credit.
					footer.addField(new SqlTableField("debit", Double.class));
					footer.addField(new SqlTableField("credit", Double.class));
					for (int i : footer) {
						if (footer.getInteger(i, "c_d") == -1) {
							footer.setValue(i, "debit", footer.getValue(i, "amt"));
						} else {
							footer.setValue(i, "credit", footer.getValue(i, "amt"));
						}
					}
					tablesMap.put(footerName, footer);
					footerIndex = MacUtil.getStaticIndex(footer, "id");
				}
			}

			
			TableStaticIndexAdapter mainIndex = null;
			SqlTable main = null;
			// Main rows are queried only when the id list was non-empty; their ids come from hId.
			if (!ids.isEmpty()) {
				ids = MacUtil.getIdByComma(table, mainIdField);
				main = ErpQueryUtil.searchDataByCond(mainName, " id in (" + ids + ")");
				if (main != null && main.size() > 0) {
					tablesMap.put(mainName, main);
					mainIndex = MacUtil.getStaticIndex(main, "id");
				}
			}
			
			
			
			// Each row starts at 0, so a row without a cached match reads as none.
			for (int i : table) {

				table.setValue(i, footerRecField, 0);
				if (footerIndex != null) {
					// seek gives the position in the cached table, and only positive positions are
					// stored.
					int footerRec = footerIndex.seek(MacUtil.getIndexStr(table, i, footerIdField));
					if (footerRec > 0) {
						table.setValue(i, footerRecField, footerRec);
					}
				}

				table.setValue(i, mainRecField, 0);
				if (mainIndex != null) {
					int mainRec = mainIndex.seek(MacUtil.getIndexStr(table, i, mainIdField));
					if (mainRec > 0) {
						table.setValue(i, mainRecField, mainRec);
					}
				}

			}
		}
	}

	/************************************************* Module Field Funtion *************************************************/

	public void loadMoreModuleField(String type) {
		// Reloads the saved extra columns for type jl or acBankTran: keeps only entries whose
		// table belongs to that type and exists in the data dictionary, tags each with
		// myTableName, then rebuilds the grid columns and values. The column list is cleared only
		// when saved entries exist.
		if (udfEJB != null) {
			JSONArray udfArray = udfEJB.getUDFColumn(beId, "bankRec_" + type);
			if (udfArray != null && udfArray.size() > 0) {
				List<String> tableList = getAddMoreFieldTables(type);
				String tableName, columnName;
				List<DdColumn> ddColList =  getDdColList(type);
				ddColList.clear();
				for (int index = 0; index < udfArray.size(); index++) {
					JSONObject obj = udfArray.getJSONObject(index);
					tableName = obj.getString("tableName");
					columnName = obj.getString("columnName");
					// Entries from tables outside this type's list are ignored.
					if (tableList.contains(tableName)) {
						DdTable dTable = CawGlobal.getDDTable(tableName);
						if (dTable != null) {
							DdColumn ddColumn = MacUtil.getDdColumn(dTable, columnName);
							if (ddColumn != null) {
								ddColumn.addParam("myTableName", tableName);
								ddColList.add(ddColumn);
							}
						}
					}
				}
			}
			this.rebuildETable(type);
			this.appendExtFieldData(type);
		}
	}

	/**
	 * jl draws extra columns from maint and t; any other type from acmainbanktran and acbanktrant.
	 */
	public List<String> getAddMoreFieldTables(String type) {
		List<String> tableList = ListLib.newList();
		if (type.equals("jl")) {
			tableList.add("maint");
			tableList.add("t");
		} else {
			tableList.add("acmainbanktran");
			tableList.add("acbanktrant");
		}
		return tableList;
	}

	/**
	 * Any type other than jl selects the bank side.
	 */
	public List<DdColumn> getDdColList(String type) {
		return type.equals("jl") ? jlDdColList : bankDdColList;
	}
	
	/**
	 * Same jl-or-bank choice as getDdColList, returning the grid data instead.
	 */
	public SqlTable getFooterTableData(String type) {
		return type.equals("jl") ? footerTable : bankTable;
	}

	/**
	 * Adds or refreshes a grid column for each chosen extra column and chains their positions: the
	 * first goes after AI30 (journal) or bankTranInfo (bank), each next one after the one before.
	 * For t__a then maint__b, t__a follows AI30 and maint__b follows t__a.
	 */
	public void rebuildETable(String type) {
		String compId = type.equals("jl") ? "footerTable" : "bankTable";
		
		String lastField = type.equals("jl") ? "AI30" : "bankTranInfo";
		
        List<DdColumn> ddColList = getDdColList(type);
        EditTable eTable = (EditTable)WebUtil.findComponent(compId);
        for (int i = 0; i < ddColList.size(); i++) {
        	addTableColumn(eTable, ddColList.get(i), lastField, type);
            lastField = getExtFieldName(ddColList.get(i));
        }
        WebUtil.update(compId);
    }

	/**
	 * Makes sure the data table has a field for the column and the grid has a matching column,
	 * reusing an existing one. Attributes are set only when the column is not an optionField
	 * column: the edit type comes from the default pattern, a bit column becomes a checkbox,
	 * anything else plain text, and the column is 100 wide, placed after lastField and read-only.
	 * Returns true in every case.
	 */
	public boolean addTableColumn(EditTable eTable, DdColumn ddColumn, String lastField, String type) {
		String key = getExtFieldName(ddColumn);
		SqlTable showTable = getFooterTableData(type);
		if (!showTable.isFieldExist(key)) {
			showTable.addField(new SqlTableField(key, ddColumn.getJavaType()));
		}
		boolean addColumn = false;
		Option column = eTable.getColumn(key);
		if (column == null) {
			column = new Option("tableColumn");
			addColumn = true;
		}
		if (!ConvertLib.toBoolean(column.getAttributeValue("optionField"))) {
			String editType = "";
			CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
			if (pattern != null) {
				if (pattern instanceof DatePattern) {
					editType = "cawDate";
				} else if (pattern instanceof LookupPattern) {
					editType = "cawLookup";
				} else if (pattern instanceof OptionsPattern) {
					editType = "cawCombo";
				} else if (pattern instanceof NumberPattern) {
					editType = "cawNum";
				}
			}
			if (ddColumn.getType().equals("bit")) {
				editType = "cawCheckbox";
			}
			if (StringLib.isEmpty(editType)) {
				editType = "cawText";
			}
			column.addAttribute("columnName", key);
			column.addAttribute("label", ddColumn.getMess());
			column.addAttribute("edittype", editType);
			column.addAttribute("pattern", ddColumn.getDefPattern());
			column.addAttribute("width", 100);
			column.addAttribute("afterColumn", lastField);
			column.addAttribute("editable", false);
		}
		// Cleared here and set to true by addModuleField on columns from the previous pick.
		column.addAttribute("sysColumn", false);
		if (addColumn) {
			eTable.addOption(column);
		}
		return true;
	}
	
	public String getExtFieldName(DdColumn ddColumn) {
		return getExtFieldName(ConvertLib.toString(ddColumn.getParam("myTableName")), ddColumn.getName());
	}

	/**
	 * Extra column keys are the table and field joined by a double underscore, for example
	 * maint__note.
	 */
	public String getExtFieldName(String tableName, String fieldName) {
		return tableName + "__" + fieldName;
	}

	/**
	 * Reverses getExtFieldName: maint__note splits into maint and note.
	 */
	public String[] getExtTableFieldName(String columnName) {
		return columnName.split("__");
	}

	/**
	 * Fills each chosen extra column of the grid from the cached source rows. The key's table part
	 * names the Rec field (t gives tRec), and for extjl journal rows maint and t are read from the
	 * extmaint and extt caches at that same position. A Rec of 0, a missing cache or a missing
	 * field leaves the value unchanged.
	 */
	public void appendExtFieldData(String type) {
		
		SqlTable showTable = getFooterTableData(type);
		List<DdColumn> ddColList = getDdColList(type);
		for (int i : showTable) {
			for (DdColumn ddColumn : ddColList) {
				String key = getExtFieldName(ddColumn);
				if (showTable.isFieldExist(key)) {
					String[] tableFieldName = getExtTableFieldName(key);
					if (tableFieldName.length >= 2) {
						String tableName = tableFieldName[0];
						String fieldName = tableFieldName[1];
						String tableRecField = tableName + "Rec";
						int tableDataRec = showTable.getInteger(i, tableRecField);
						
						if (type.equals("jl") && showTable.getValue(i, "jlType").equals("extjl")) {
							if (tableName.equals("maint")) {
								tableName = "extmaint";
							} else if (tableName.equals("t")) {
								tableName = "extt";
							}
						}
						SqlTable tableData = tablesMap.get(tableName);
						if (tableData != null && tableDataRec > 0 && tableData.isFieldExist(fieldName)) {
							showTable.setValue(i, key, tableData.getValue(tableDataRec, fieldName)); 
							// A translated value in the source row's i18nField JSON replaces the
							// plain value; a parse error is logged and the plain value stays.
							String i18nFieldStr = tableData.getString(tableDataRec, "i18nField");
							if (!StringLib.isEmpty(i18nFieldStr)) {
								try {
									JSONObject i18nJObj = JSONObject.parseObject(i18nFieldStr);
									if (i18nJObj != null && i18nJObj.containsKey(fieldName)) {
										showTable.setValue(i, key, i18nJObj.get(fieldName));
									}
								} catch (Exception e) {
									CawLog.logException(e);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Opens a tree dialog listing the columns of the type's tables, minus built-in, system,
	 * lookup-skipped, reconciled, reconDate and id columns, with the current picks marked. On OK
	 * it replaces the chosen list with the returned picks, rebuilds the grid and saves the picks
	 * through udfEJB, an empty pick included.
	 */
	public void addModuleField(String type) {
		List<String> tableList = getAddMoreFieldTables(type);
		// No column is skipped across all tables; exclusions are per table through skipTableMap.
		List<String> skipColList = ListLib.newList();
		Map<String, List<String>> skipTableMap = new HashMap<>();
		for (String tableName : tableList) {
			genSkipTableColMap(tableName, skipTableMap);
		}
		SqlTable searchTable = MacUtil.getTableColumnList(true, tableList, skipColList, skipTableMap, getSelectedTableColList(type));
		if (searchTable != null && searchTable.size() > 0) {
			final SqlTable treeTable = MacBeanUtil.genTreeTableByColumnList(searchTable, true);
			MacWebUtil.showTreeDialog("ce01_core.columnList", treeTable, new DialogCallback() {
				private static final long serialVersionUID = 318984761600660737L;
				@Override
				public void processAction(CawDialog dialog) {
					if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
						List<DdColumn> ddColList = getDdColList(type);
						// Columns from the old pick are flagged sysColumn before the list is
						// cleared; addTableColumn clears the flag again on any that are picked
						// again.
						if (ddColList.size() > 0) {
							EditTable eTable = (EditTable)WebUtil.findComponent(type.equals("jl") ? "footerTable" : "bankTable");
							for (DdColumn selField : ddColList) {
								if (eTable.getColumnKey().contains(BankRecBean.this.getExtFieldName(selField))) {
									Option column = eTable.getColumn(BankRecBean.this.getExtFieldName(selField));
									if (column != null) {
										column.addAttribute("sysColumn", true);
									}
								}
							}
							ddColList.clear();
						}

						// The dialog returns a JSON map of table name to column names, which are
						// converted from tree names to column names.
						Map<String, List<String>> fieldMap = (Map<String, List<String>>)MacJSONUtil.jsonToObject(ConvertLib.toString(dialog.getReturn().getResult()),Map.class);
						JSONArray udfArray = new JSONArray();
						if (fieldMap != null && fieldMap.size() > 0) {
							for (String tableName : fieldMap.keySet()) {
								List<String> fieldList = fieldMap.get(tableName);
								DdTable dTable = CawGlobal.getDDTable(tableName);
								for (String columnName : fieldList) {
									columnName = MacBeanUtil.getTreeTableColumnName(columnName);
									JSONObject udfObj = new JSONObject();
									udfObj.put("tableName", tableName);
									udfObj.put("columnName", columnName);
									udfArray.add(udfObj);
									DdColumn ddColumn = ClassLib.copyObject(MacUtil.getDdColumn(dTable, columnName));
									if (ddColumn != null) {
										ddColumn.addParam("myTableName", tableName);
										ddColList.add(ddColumn);
									}
								}
							}
							rebuildETable(type);
							appendExtFieldData(type);
						} else { 
							String compId = type.equals("jl") ? "footerTable" : "bankTable";
							WebUtil.update(compId);
						}

						if (udfEJB != null) {
							udfEJB.saveUDFColumn(beId, "bankRec_" + type, udfArray);
						}
					}
				}
			});
		}
	}

	/**
	 * Lists the columns of one table to hide from the picker and stores them under the table name;
	 * a table missing from the dictionary gets an empty list.
	 */
	public void genSkipTableColMap(String tableName, Map<String, List<String>> skipTableColMap) {
		List<String> skipList = ListLib.newList();
		DdTable ddTable = CawGlobal.getDDTable(tableName);
		if (ddTable != null) {
			for (Map.Entry<String, DdColumn> entry : ddTable.getColumn().entrySet()) {
				String columnName = entry.getKey();
				DdColumn ddColumn = entry.getValue();
				if (ddColumn.isBuildin() || ddColumn.isSys() || ddColumn.isSkipLookup() || MacUtil.isIn(columnName, "reconciled", "reconDate", "id")) {
					skipList.add(columnName);
				}
			}
		}
		skipTableColMap.put(tableName, skipList);
	}

	/**
	 * Returns only column names without their tables; getSelectedTableColList keeps both.
	 */
	@Deprecated
	public List<String> getSelectedColList(String type) {
		List<String> selList = ListLib.newList();
		List<DdColumn> ddColList = getDdColList(type);
		if (ddColList.size() > 0) {
			for (DdColumn ddc : ddColList) {
				selList.add(ddc.getName());
			}
		}
		return selList;
	}
	
	/**
	 * Groups the chosen extra columns by their myTableName, for example t to [a] and maint to [b],
	 * so the picker can mark them.
	 */
	public Map<String, List<String>> getSelectedTableColList(String type) {
		Map<String, List<String>> selListMap = new HashMap<>();
		List<DdColumn> ddColList = getDdColList(type);
		if (ddColList.size() > 0) {
			for (DdColumn ddc : ddColList) {
				String tableName = ddc.getParam("myTableName");
				List<String> selList = selListMap.get(tableName);
				if (selList == null) {
					selList = ListLib.newList();
				}
				selList.add(ddc.getName());
				selListMap.put(tableName, selList);
			}
		}
		return selListMap;
	}

	/**
	 * Ticks matching pairs of bank and journal rows using the selected rule's enabled lines, when
	 * the rule is not expired and both grids have rows. Each bank row is compared with every
	 * journal row that has its v_reconStatus; on a match both get undoRecon if reconciled at
	 * tDate, reconcile otherwise, and both are stamped as modified. Matching does not stop at the
	 * first hit, so one bank row can tick several journal rows.
	 */
	public void autoSelectRowByBankRule() {
		if (bankTable != null && bankTable.size() > 0 && footerTable != null && footerTable.size() > 0) {
			long bankRuleId = ConvertLib.toLong(this.getVariable("bankRuleId"));
			if (bankRuleId > 0) {
				SqlTable bankrulet = ErpQueryUtil.searchDataByCond("acbankrulet", "hId = " + bankRuleId
						+ " and disabled = 0 and hId in (select acbankrule.id from acbankrule where acbankrule.expired = 0)");
				if (bankrulet != null && bankrulet.size() > 0) {
					// Rule lines are ordered by group before checking.
					MacSqlTableLib.changeOrder(bankrulet, "group");
					for (int bankTableRec : bankTable) {
						SqlTable srcTableData = tablesMap.get("acbanktrant");
						// Reads positions written by the last loads, so both grids must come from
						// loadBankTransactions and loadTransactions.
						int srcTableDataRec = bankTable.getInteger(bankTableRec, "acbanktrantRec");
						String v_reconStatus = bankTable.getValueStr(bankTableRec, "v_reconStatus");
						
						for (int footerTableRec : footerTable) {
							// The journal row's tRec points into the t cache for jl rows and into
							// the extt cache for extjl rows.
							SqlTable tarTableData = tablesMap.get("t");
							if (footerTable.getValue(footerTableRec, "jlType").equals("extjl")) {
								tarTableData = tablesMap.get("extt");
							}
							int tarTableDataRec = footerTable.getInteger(footerTableRec, "tRec");
							if (v_reconStatus.equals(footerTable.getValueStr(footerTableRec, "v_reconStatus")) &&
									BankRuleUtil.chkBankRuleValid(bankrulet, srcTableData, srcTableDataRec, tarTableData, tarTableDataRec)) {
								if (v_reconStatus.equals("Y")) {
									bankTable.setValue(bankTableRec, "undoRecon", true);
									footerTable.setValue(footerTableRec, "undoRecon", true);
								} else {
									bankTable.setValue(bankTableRec, "reconcile", true);
									footerTable.setValue(footerTableRec, "reconcile", true);
								}
								afterFooterChange(bankTable, bankTableRec);
								afterFooterChange(footerTable, footerTableRec);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * After a filter change, asks whether to clear or reload grids that still hold data; a bank
	 * change leaves the journal grid alone. A grid is reloaded when its filters are complete
	 * (account, currency and date, plus bank for bank lines) and cleared otherwise; when both
	 * grids are affected the wording follows the bank grid.
	 */
	private void askClearFooter(String fieldName, Object oldVal) {

		boolean paramCanReloadTran = paramCanReloadTran();
		boolean paramCanReloadBankTran = paramCanReloadBankTran();
		boolean tranEmpty = footerTable.size() <= 0;
		boolean bankTranEmpty = bankTable.size() <= 0;

		String footerNames = "";
		String clearOrReload = "";
		boolean reloadTran = false;
		boolean clearTran = false;
		boolean reloadBankTran = false;
		boolean clearBankTran = false;

		if (!tranEmpty && !fieldName.equals("bankId")) {
			footerNames = "[" + CawGlobal.getMess("ce01_ac.journalVoucher") + "]";
			if (paramCanReloadTran) {
				clearOrReload = CawGlobal.getMess("ce01_ac.banRecReload");
				reloadTran = true;
			} else {
				clearOrReload = CawGlobal.getMess("ce01_ac.banRecClear");
				clearTran = true;
			}
		}
		if (!bankTranEmpty) {
			if (!footerNames.isEmpty()) {
				footerNames += " " + CawGlobal.getMess("ce01_ac.and") + " ";
			}
			footerNames += "[" + CawGlobal.getMess("ce01_ac.bankTran") + "]";
			if (paramCanReloadBankTran) {
				clearOrReload = CawGlobal.getMess("ce01_ac.banRecReload");
				reloadBankTran = true;
			} else {
				clearOrReload = CawGlobal.getMess("ce01_ac.banRecClear");
				clearBankTran = true;
			}
		}

		final boolean reloadTran_temp = reloadTran;
		final boolean clearTran_temp = clearTran;
		final boolean reloadBankTran_temp = reloadBankTran;
		final boolean clearBankTran_temp = clearBankTran;

		// Nothing is asked when every affected grid is empty.
		if (reloadTran || clearTran || reloadBankTran || clearBankTran) {
			String askMess = CawGlobal.getMess("ce01_ac.askClearBankRecData").replace("%footer%", footerNames).replace("%do%", clearOrReload);
			// Yes waits for the worker, then clears data or clicks the page's load buttons through
			// script; No puts back the old filter values.
			WebUtil.askif("askClearFooter", null, askMess, "", new DialogCallback() {
				private static final long serialVersionUID = 2886217772365356531L;

				@Override
				public void processAction(CawDialog dialog) {
					if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.YES)) {
						waitForWorker();
						if (clearTran_temp) {
							footerTable.clear();
							balanceTable.clear();
							BankRecBean.this.setVariable("statementBal", 0.0);
							BankRecBean.this.setVariable("adjustments", 0.0);
							updateSummary();
							updateToSummary();
							MacWebUtil.reloadEditTable("footerTable");
							MacWebUtil.reloadEditTable("balanceTable");
							WebUtil.update("statementBal");
						}
						if (reloadTran_temp) {
							FacesAssistant.getCurrentInstance()
									.execute("if( $(\"button[id$='loadTransaction']\").length>0 ) {$(\"button[id$='loadTransaction']\").trigger('click')};");
						}
						if (clearBankTran_temp) {
							bankTable.clear();
							MacWebUtil.reloadEditTable("bankTable");
						}
						if (reloadBankTran_temp) {
							FacesAssistant.getCurrentInstance()
									.execute("if( $(\"button[id$='loadBankTransaction']\").length>0 ) {$(\"button[id$='loadBankTransaction']\").trigger('click')};");
						}
					} else {
						// For account, bank or rule changes all three are restored from the *_old
						// values, since those handlers also change the other two.
						if (MacUtil.isIn(fieldName, "accId", "bankId", "bankRuleId")) {
							BankRecBean.this.setVariable("accId", ConvertLib.toLong(BankRecBean.this.getVariable("accId_old")));
							BankRecBean.this.setVariable("bankId", ConvertLib.toLong(BankRecBean.this.getVariable("bankId_old")));
							BankRecBean.this.setVariable("bankRuleId", ConvertLib.toLong(BankRecBean.this.getVariable("bankRuleId_old")));
						}
						// The changed field is restored from the event's old value with its own
						// type: dates as Date, status as text, ids as long.
						if (MacUtil.isIn(fieldName, "tDate", "sDate")) {
							BankRecBean.this.setVariable(fieldName, (Date) oldVal);
						} else if (MacUtil.isIn(fieldName, "reconStatus")) {
							BankRecBean.this.setVariable(fieldName, ConvertLib.toString(oldVal));
						} else {
							BankRecBean.this.setVariable(fieldName, ConvertLib.toLong(oldVal));
						}
					}
					WebUtil.update("panel1");
				}
			});
		}
	}

	/**
	 * Selects the first non-expired rule for the current bank and account pair, or 0 when either
	 * is unset or no rule exists.
	 */
	private void autoLoadBankRule() {
		long bankId = ConvertLib.toLong(this.getVariable("bankId"));
		long accId = ConvertLib.toLong(this.getVariable("accId"));
		long bankRuleId = 0;
		if (bankId > 0 && accId > 0) {
			String cond = "bankId = " + bankId + " and accId = " + accId + " and expired = 0";
			SqlTable bankRule = ErpQueryUtil.searchDataByCond("acbankrule", cond, 1);
			if (bankRule != null && bankRule.size() > 0) {
				bankRuleId = bankRule.getLong(1, "id");
			}
		}
		this.setVariable("bankRuleId", bankRuleId);
		WebUtil.update("bankRuleId");
	}

	/**
	 * Refreshes the audit cache for one grid: drops cached entries with its operation keys (jl and
	 * extjl, or acBankTran), queries the operation audit for every row by module, jlType and id,
	 * appends the result and rebuilds the index. Each matched row gets its last modify user and
	 * formatted date.
	 */
	public void loadFooterAudit(String type, SqlTable footer) {
		if (footerAudit != null) {
			String[] jlTypes = new String[] { "acBankTran" };
			if (type.equals("jl")) {
				jlTypes = new String[] { "jl", "extjl" };
			}
			final String[] myJlTypes = jlTypes;

			ITableDelete delete = new TableDeleteAdapter(footerAudit) {
				@Override
				public boolean condition() {
					return MacUtil.isIn(footerAudit.getString(srcRow, "operationKey"), myJlTypes);
				}
			};
			delete.action();
		} else {
			footerAudit = OpAuditLib.getEmptyOpAudit();
		}

		if (footer.size() > 0) {
			SqlTable auditTable = OpAuditLib.getEmptyOpAudit();
			for (int i : footer) {
				int rec = auditTable.addRow();
				auditTable.setValue(rec, "moduleName", this.getModule());
				auditTable.setValue(rec, "operationKey", footer.getValue(i, "jlType"));
				auditTable.setValue(rec, "recordId", footer.getValue(i, "id"));
			}
			SqlTable audit = OpAuditLib.getOpAudit(auditTable);
			if (audit != null && audit.size() > 0) {
				if (footerAudit == null) {
					footerAudit = audit;
				} else {
					SqlTableLib.append(footerAudit, audit);
				}
				// Index over the whole cache, both grids included, used by afterFooterChange.
				footerAuditIndex = MacUtil.getStaticIndex(footerAudit, "operationKey", "recordId");

				TableStaticIndexAdapter auditIndex = MacUtil.getStaticIndex(audit, "operationKey", "recordId");
				for (int i : footer) {
					int rec = auditIndex.seek(MacUtil.getIndexStr(footer, i, "jlType", "id"));
					if (rec > 0) {
						footer.setValue(i, "lastModifyUid", audit.getValue(rec, "lastModifyUid"));
						footer.setValue(i, "lastModifyDate", DateLib.dateTimeToString((Date) audit.getValue(rec, "lastModifyDate")));
					}
				}
			}

		}
	}

	/**
	 * Copies the cache rows whose operationKey plus recordId was in the reconcile or undo list and
	 * saves them as operation audit records; nothing is written when none match.
	 */
	private void updateFooterAudit(final TableStaticIndexAdapter reconcileListIndex, final TableStaticIndexAdapter undoReconTableIndex) {
		SqlTable updateAudit = footerAudit.genEmptyTable();

		ITableAppend append = new TableAppendAuto(updateAudit, footerAudit) {
			@Override
			public boolean condition() {
				return reconcileListIndex.seek(MacUtil.getIndexStr(footerAudit, incRow, "operationKey", "recordId")) > 0
						|| undoReconTableIndex.seek(MacUtil.getIndexStr(footerAudit, incRow, "operationKey", "recordId")) > 0;
			}
		};
		append.action();
		if (updateAudit.size() > 0) {
			OpAuditLib.addOpAudit(updateAudit);
		}
	}

	/**
	 * Stamps a grid row with the current user and time and mirrors that into footerAudit, updating
	 * the entry for the row's jlType and id or adding a new one. The grid shows the date as text
	 * while the cache keeps the Date.
	 */
	public void afterFooterChange(SqlTable footer, int footerRec) {

		long uId = CawContext.getUser().getUid();
		Date date = DateLib.getCurTime();
		footer.setValue(footerRec, "lastModifyUid", uId);
		footer.setValue(footerRec, "lastModifyDate", DateLib.dateTimeToString(date));

		int rec = 0;
		if (footerAuditIndex != null) {
			rec = footerAuditIndex.seek(MacUtil.getIndexStr(footer, footerRec, "jlType", "id"));
		}
		if (rec > 0) {
			footerAudit.setValue(rec, "lastModifyUid", uId);
			footerAudit.setValue(rec, "lastModifyDate", date);
		} else {
			rec = footerAudit.addRow();
			footerAudit.setValue(rec, "beId", this.getBeId());
			footerAudit.setValue(rec, "moduleName", this.getModule());
			footerAudit.setValue(rec, "operationKey", footer.getValue(footerRec, "jlType"));
			footerAudit.setValue(rec, "recordId", footer.getValue(footerRec, "id"));
			footerAudit.setValue(rec, "lastModifyUid", uId);
			footerAudit.setValue(rec, "lastModifyDate", date);
			// Rebuilt so the new entry is found by the next seek.
			footerAuditIndex = MacUtil.getStaticIndex(footerAudit, "operationKey", "recordId");

		}

	}

	/**
	 * After a select-all on the reconcile or undo column, stamps every row of that grid and
	 * redraws the whole grid.
	 */
	@Override
	public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
		super.afterFooterAction(tableName, actionType);
		if (actionType.equals(TableAction.ActionType.selectAllChange)) {
			if (tableName.equals("footerTable")) {
				UIComponent comp = WebUtil.findComponent("footerTable");
				if (comp != null && comp instanceof EditTable) {
					EditTable eTable = (EditTable) comp;
					String columnName = eTable.getCellColumnName();
					if (isIn(columnName, "reconcile", "undoRecon")) {
						for (int rowIndex = 1; rowIndex <= footerTable.size(); rowIndex++) {
							afterFooterChange(footerTable, rowIndex);
						}
					}
					eTable.fireTableDataChanged();
				}
			} else if (tableName.equals("bankTable")) {
				UIComponent comp = WebUtil.findComponent("bankTable");
				if (comp != null && comp instanceof EditTable) {
					EditTable eTable = (EditTable) comp;
					String columnName = eTable.getCellColumnName();
					if (isIn(columnName, "reconcile", "undoRecon")) {
						for (int rowIndex = 1; rowIndex <= bankTable.size(); rowIndex++) {
							afterFooterChange(bankTable, rowIndex);
						}
					}
					eTable.fireTableDataChanged();
				}
			}
		}
	}

	/**
	 * Journal lines can be reloaded once an account, a currency and a date are set; 1900-01-01
	 * counts as no date.
	 */
	private boolean paramCanReloadTran() {
		long accId = ConvertLib.toLong(this.getVariable("accId"));
		long curId = ConvertLib.toLong(this.getVariable("curId"));
		String tDate = DateLib.dateToString((Date) controller.getVariable("tDate"));
		return accId > 0 && curId > 0 && !tDate.equals("1900-01-01");
	}

	/**
	 * Blocks until the current worker ends. Skipped when called on the worker itself, since a
	 * thread joining itself would not return; if the wait is interrupted, the interrupt flag is
	 * set again and the call returns early.
	 */
	private void waitForWorker() {
		Thread t = waitThread;
		if (t != null && t.isAlive() && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Bank lines additionally need a bank.
	 */
	private boolean paramCanReloadBankTran() {
		long bankId = ConvertLib.toLong(this.getVariable("bankId"));
		return bankId > 0 && paramCanReloadTran();
	}

	/**
	 * Records every filter value as *_old before a change: the changed field takes the event's old
	 * value and the others their current value, so askClearFooter can restore a consistent set.
	 */
	private void backupOldParam(String fieldName, Object oldVal) {
		this.setVariable("bankId_old", ConvertLib.toLong(fieldName.equals("bankId") ? oldVal : getVariable("bankId")));
		this.setVariable("bankRuleId_old", ConvertLib.toLong(fieldName.equals("bankRuleId") ? oldVal : getVariable("bankRuleId")));
		this.setVariable("accId_old", ConvertLib.toLong(fieldName.equals("accId") ? oldVal : getVariable("accId")));
		this.setVariable("tDate_old", (Date) (fieldName.equals("tDate") ? oldVal : getVariable("tDate")));
		this.setVariable("sDate_old", (Date) (fieldName.equals("sDate") ? oldVal : getVariable("sDate")));
		this.setVariable("reconStatus_old", ConvertLib.toString(fieldName.equals("reconStatus") ? oldVal : getVariable("reconStatus")));
		this.setVariable("curId_old", ConvertLib.toLong(fieldName.equals("curId") ? oldVal : getVariable("curId")));
	}
}
