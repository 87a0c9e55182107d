/*
 * Backs a JSF view-scoped receipt screen that settles invoices and deposits for several debtors in
 * one document. Every debtor's rows live in the entity tables multirect (settlements),
 * multirecdepo (deposits applied), multirecdbt (receipt lines) and multirecdebtor (one row per
 * debtor). subFTInvSetDepoRec and subFTDepoUsed are working copies that hold only the debtor whose
 * showDetails is ticked. changeShowDetails writes those rows back with updateUIFooterToDBTable and
 * loads the next debtor's rows with refreshUIFooterData, matching on AIType, AIId and virDeptId.
 * Lookup hooks add search conditions and enrich results, and value-change handlers keep amounts,
 * rates and each debtor's diffAmt in step.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.CawBeanUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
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
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.ArQueryUtil;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.aitype.AITypeHandler;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.util.DepositApplicationHelper;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.ui.application.FacesAssistant;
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
import com.zaldator.web.util.MessageUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Handles the lookup parameter setup for the multi-receipt screen: it builds
 * search conditions for the settlement, deposit application and debtor
 * sub-tables.
 *
 * Multi-receipt view bean. Handles the lookup data requests for invoices,
 * deposits and settlements, and loads the related outstanding and deposit
 * tables.
 *
 * View bean for receiving against several invoices and deposits at once. It validates edits to the
 * invoice/deposit settlement, debtor and deposit-used tables.
 *
 * Backs the multi-debtor receipt screen. One debtor at a time is edited in two working tables; the
 * other debtors' figures are read from the stored footers.
 */
@ManagedBean(name = "acMultiRec")
@ViewScoped
public class MultiRecBean extends MacAcCalcModuleBean {

	private static final long serialVersionUID = 9160460120247028273L;

    // The current row index at the sub footer.
	private int currentRowIndex = 0;

	private static final String currentTable = "currentTable";

	/**
	 * Column captions for the footer grids. updateLabel builds each one from a message text plus
	 * the domestic currency symbol in brackets, and rebuilds them on a language or business-entity
	 * change, so the captions follow the current domestic currency.
	 */
	private String depoAmtLabel = "";
	private String curDepoAmtLabel = "";
	private String footerAmtLabel = "";
	private String footerCurDomAmtLabel = "";
	private String footerDomEdiscAmtLabel = "";
	private String footerCurDomEdiscAmtLabel = "";

    // The applier (AI) row index at Applier DataTable.
	private int selectedDebtorRow = 0;
    // The applier (AI) id at Applier DataTable.
	private long selectedDebtorId = 0L;
    // The applier virDeptId at Applier DataTable.
	private long selectedDebtorVirDeptId = 0L;
    // The applier (AI) type at Applier DataTable.
	private String selectedAIType = "";

	/**
	 * Scope read by the load_* query helpers. lookupParameter sets these from the row being
	 * searched, or from the selected debtor when the row has none. The debtor AIId handler in
	 * valueChange also sets debtorId once for each distinct debtor it loads. prepareData resets
	 * them to 0 and "all", and reloadOsBalance clears sTranType to "" before it reloads invoices.
	 */
	private long debtorId = 0L;
	private String debtorType = "all";
	private String sTranType = "";

	/**
	 * Name cache filled by getDebtorName, one row per AIType and id already looked up, holding the
	 * code and the localized description when there is one. The shown code only adds rows to it,
	 * so a name fetched once is served from here for the rest of the view.
	 */
	private SqlTable debtorNameTable = new SqlTable();
    // The sub footer of deposit use.
    /**
     * Backing table for deposits applied, validated by depoBal and depoAmt.
     *
     * Working copy of the selected debtor's applied deposits. It replaces getDepo() in the
     * calculations while that debtor is selected.
     */
	private SqlTable subFTDepoUsed = new SqlTable();
    // The sub footer of invoice / deposit settlement of the selected applier.
    /**
     * Backing table for the invoice and deposit settlement grid. It is read by row index during
     * validation.
     *
     * Working copy of the selected debtor's invoice and deposit settlement rows. It replaces
     * getMainFooter() while that debtor is selected.
     */
	private SqlTable subFTInvSetDepoRec = new SqlTable();

	/**
	 * Columns that a multirecdebtor row shares with its multirecdbt line, listed by prepareUIData:
	 * the account, currency, amount, cheque, bank and settlement-method fields plus one AI<n>
	 * column for each index. copyRow uses this list to move values between the two tables in both
	 * directions, and clearDebtorDetailsOtherFields nulls every listed column. valueChange also
	 * uses it to decide which debtor-row edits must reach multirecdbt through updateDbt.
	 */
	List<String> dbtFields = new ArrayList<>();//multirecdbt

	// Overriding methods

	@Override
	protected void initialized() {
		// The parent's setup runs first. The captions are then built once, so the grids have
		// labels before the first render.
		super.initialized();

		updateLabel();

		// The deposit helper is bound to the working table's component name "subFTDepoUsed" and is
		// stored as a controller variable, so getDepositApplicationHelper can fetch it later.
		// prepareData gives it the new working table after each load, because the table object is
		// replaced at that point.
		final DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(), "subFTDepoUsed",
				getAmtDecimal());
		controller.setVariable("DepositApplicationHelper", depoInfo);

		// The name cache needs these four columns before getDebtorName first reads or appends a
		// row.
		debtorNameTable.addField(new SqlTableField("AIType", String.class));
		debtorNameTable.addField(new SqlTableField("id", long.class));
		debtorNameTable.addField(new SqlTableField("code", String.class));
		debtorNameTable.addField(new SqlTableField("desc", String.class));
	}

	@Override
	public void afterCreated(final ModuleAction action) {
		super.afterCreated(action);
		// A new document starts with empty working tables and no debtor selected. The settlement
		// and deposit grids therefore stay empty until a debtor row is ticked.
		prepareData(action);
		setSelectedDebtorRow(0);

	}

	@Override
	public void afterRead(final ModuleAction action) {
		super.afterRead(action);

		// The reload runs only when the read succeeded. Outstanding invoice, deposit-settlement
		// and deposit-receipt balances are fetched again against the document date and names are
		// refreshed. Debtor totals are then recalculated without redrawing each row, and the last
		// step loads the first debtor row into the working grids.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
			this.reloadOsBalance();

			reloadOsDepoSettleBalance();
			reloadOsDepoBalance();

			reload_allAIName();
			updateAllDebtorDetails(false);
			calSummaryFields();
			// the grid shows the lines of the first debtor row, as a pick of it does
			changeShowDetails(0, 1);
		}
	}

	@Override
	public void afterRefresh(final ModuleAction action) {
		super.afterRefresh(action);

		// Same refresh sequence as a successful read. It ends with no debtor selected, so the
		// working grids are left empty instead of showing the first debtor.
		prepareData(action);
		this.reloadOsBalance();

		reloadOsDepoSettleBalance();
		reloadOsDepoBalance();

		reload_allAIName();
		updateAllDebtorDetails(false);
		calSummaryFields();
		setSelectedDebtorRow(0);

	}

	@Override
	public void beforeSave(final ModuleAction action) {
		super.beforeSave(action);

		// The action type is kept as a controller variable and registered as an action parameter
		// key for both save and save-as, so code reading saveActionType can tell which of the two
		// started the save.
		controller.setVariable("saveActionType", action.getActionType());
		CawBeanUtil.addActionParamKey("saveActionType", new ModuleAction.ActionType[] { ModuleAction.ActionType.save });
		CawBeanUtil.addActionParamKey("saveActionType", new ModuleAction.ActionType[] { ModuleAction.ActionType.saveAs });

		// Deposit rows whose applied depoAmt is exactly 0 are removed from the stored deposit
		// table before it is saved.
		final ITableDelete depoDelete = new TableDeleteAdapter(getDepo()) {
			@Override
			public boolean condition() {
				return getDepo().getDouble(srcRow, "depoAmt") == 0.0;
			}
		};
		depoDelete.action();

		// Settlement rows are removed when they are invoices with no transaction picked, or
		// deposits with a zero amount. Because && binds tighter than ||, the test reads as
		// (invoice and sTranId 0) or (deposit and amt 0.0).
		final ITableDelete multirectDelete = new TableDeleteAdapter(getMainFooter()) {
			@Override
			public boolean condition() {
				return getMainFooter().getString(srcRow, "settleType").equals("invoice")
						&& getMainFooter().getLong(srcRow, "sTranId") == 0
								|| getMainFooter().getString(srcRow, "settleType").equals("deposit")
										&& getMainFooter().getDouble(srcRow, "amt") == 0.0;
			}
		};
		// The delete runs on the stored table, so it only sees the selected debtor's rows if
		// beforeSaveAction has already written them back.
		multirectDelete.action();
	}

	@Override
	public boolean beforeSaveAction(final ModuleAction action) {
		// The selected debtor's working rows are copied back into the stored tables first. Without
		// this step the totals below, and the saved document, would miss that debtor's latest
		// edits.
		updateUIFooterToDBTable(selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
		// the header holds what is received and what of it is left in suspense, as the receipts it makes
		double suspenseAmt = 0;
		for (int i = 1; i <= getDebtorDetails().size(); i++) {
			suspenseAmt -= calDebtorDebitAmt(getDebtorDetails().getString(i, "AIType"),
					getDebtorDetails().getLong(i, "AIId"), getDebtorDetails().getLong(i, "virDeptId"));
		}
		// The header amt is the net of all receipt lines: the domAmt of lines with c_d -1, less
		// the domAmt of lines with c_d 1, rounded to amount decimals. For example, 500 in debit
		// lines and 30 in credit lines give 470.
		getMainData().setValue(1, "amt", MathLib.round(calDebtorDetailsAmt("debit") - calDebtorDetailsAmt("credit"), getAmtDecimal()));
		getMainData().setValue(1, "suspenseAmt", MathLib.round(suspenseAmt, getAmtDecimal()));

		// allowSave becomes true only through YES in the askSaveDiff dialog. While it is false, a
		// save, save-as or rename first collects the debtors that are out of balance.
		if (!ConvertLib.toBoolean(getVariable("allowSave"))
				&& (action.getActionType().equals(ModuleAction.ActionType.save)
						|| action.getActionType().equals(ModuleAction.ActionType.saveAs)
						|| action.getActionType().equals(ModuleAction.ActionType.rename))) {
			final StringBuffer buf = new StringBuffer();

			final SqlTable multirecdebtor = getDebtorDetails();

			for (int i = 1; i <= multirecdebtor.size(); i++) {
				// A debtor is listed when its diffAmt, rounded to amount decimals, is not 0. Each
				// listed amount is shown as an absolute value with the domestic symbol, and
				// entries are joined by " / ".
				if (MathLib.round(multirecdebtor.getDouble(i, "diffAmt"), getAmtDecimal()) != 0.0) {
					if (buf.length() > 0) {
						buf.append(" / ");
					}

					final double diff = MathLib.abs(multirecdebtor.getDouble(i, "diffAmt"));

					buf.append(getDomSym() + MacUtil.rep_amt_format(getBeId(), diff));
				}
			}

			// Ask the user before saving while debtor amounts are out of balance
			if (FinanceUtil.useAdjExAcc(getBeId()) && buf.length() > 0) {
				// The message's %diff% placeholder receives the joined list. Returning false stops
				// this save, and the action type is kept in saveAction so that dialogCallback can
				// click the same button again after YES.
				String errorMess = CawGlobal.getMess("ce01_ac.imBalSaveAskIf");
				errorMess = errorMess.replace("%diff%", buf.toString());

				WebUtil.askif("askSaveDiff", null, errorMess, "");
				setVariable("saveAction", action.getActionType());
				return false;
			}
		}
		// allowSave is reset here, so one confirmation lets exactly one save through and the next
		// save checks the balance again.
		setVariable("allowSave", false);

		return super.beforeSaveAction(action);
	}

	// Getter / Setter

	public DepositApplicationHelper getDepositApplicationHelper() {
		// Returns the helper that initialized stored; it is null before initialized has run.
		return (DepositApplicationHelper) getVariable("DepositApplicationHelper");
	}

	@Override
	public String getFooterLookupType(final String tableName, final int rowIndex, final String columnName) {

		// Chooses the lookup used by a footer column. In the settlement and deposit-used working
		// grids, the row's settleType, sTranType, refType or AIType decides which module the
		// lookup searches.
		if (subFTInvSetDepoRec != null && tableName.equals("subFTInvSetDepoRec")) {
			if ("sTranId".equals(columnName)) {
				final String sTranType = subFTInvSetDepoRec.getString(rowIndex, "sTranType");
				if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
					// For a deposit row, BsFlowAccUtil's deposit lookup for the transaction type
					// is used, and the bare sTranType is used when that lookup name is empty.
					String depositLookup = BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
					// a deposit paid in advance (a receipt's, a payment's, an opening balance's) is its own module's record
					return depositLookup.isEmpty() ? sTranType : depositLookup;
				} else {
					// Any settlement row that is not a deposit is treated as an invoice and uses
					// the invoice lookup for its sTranType.
					return BsFlowAccUtil.getInvoiceLookupType(getModule(), sTranType);
				}

			} else if ("AIId".equals(columnName)) {
				final String curAIType = subFTInvSetDepoRec.getString(rowIndex, "AIType");
				// An AIType that AITypeUtil does not know, including an empty one, falls back to
				// the customer type's footer lookup.
				if (AITypeUtil.isAITypeExists(curAIType)) {
					return AITypeUtil.getAIType(curAIType).getFooterLookupType();
				} else {
					return AITypeUtil.getAIType("cus").getFooterLookupType();
				}
			} else if ("settleAIId".equals(columnName)) {
				final String curAIType = subFTInvSetDepoRec.getString(rowIndex, "AIType");
				if (AITypeUtil.isAITypeExists(curAIType)) {
					return AITypeUtil.getAIType(curAIType).getFooterLookupType();
				} else {
					return AITypeUtil.getAIType("cus").getFooterLookupType();
				}
			}

		} else if (subFTDepoUsed != null && tableName.equals("subFTDepoUsed")) {
			if ("sTranId".equals(columnName)) {
				return BsFlowAccUtil.getDepUtilisedLookupType(getModule(),
						subFTDepoUsed.getString(rowIndex, "sTranType"));
			} else if ("sorId".equals(columnName)) {
				final String refType = subFTDepoUsed.getString(rowIndex, "refType");
				return BsFlowAccUtil.getDepositLookupType(getModule(), refType);
			} else if ("AIId".equals(columnName)) {
				String curAIType = subFTDepoUsed.getString(rowIndex, "AIType");

				// An empty AIType is written back to the row as "cus", not only used for the
				// return value, so later reads of this row see the customer type too.
				if (StringLib.isEmpty(curAIType)) {
					curAIType = "cus";
					subFTDepoUsed.setString(rowIndex, "AIType", curAIType);
				}

				return AITypeUtil.getAIType(curAIType).getFooterLookupType();
			} else if ("applyAIId".equals(columnName)) {
				String curAIType = subFTDepoUsed.getString(rowIndex, "AIType");

				if (StringLib.isEmpty(curAIType)) {
					curAIType = "cus";
					subFTDepoUsed.setString(rowIndex, "AIType", curAIType);
				}

				return AITypeUtil.getAIType(curAIType).getFooterLookupType();
			}

		} else if (this.getDepo() != null && tableName.equals("multirecdebtor")) {
			final SqlTable multirecdebtor = getDebtorDetails();

			if ("AIId".equals(columnName)) {
				String curAIType = multirecdebtor.getString(rowIndex, "AIType");

				if (StringLib.isEmpty(curAIType)) {
					curAIType = "cus";
					multirecdebtor.setString(rowIndex, "AIType", curAIType);
				}

				return AITypeUtil.getAIType(curAIType).getFooterLookupType();
			} else if ("bkopNoId".equals(columnName)) {
				// a debtor is a customer (the vendor type is no debtor type): its bank accounts
				return "cusbank";
			}
		}
		// Columns not handled above keep the parent's lookup type.
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	private void prepareData(final ModuleAction action) {
		// Resets the per-document counters and flags kept as view variables. loadCrNote true makes
		// load_outstandingInvoice pass 1 for its loadCrNote argument. needShowDuplicated true lets
		// checkDuplicated post its error, and allowSave false means the next save is checked for
		// balance.
		setVariable("recCount", 0);
		setVariable("debitAmt", 0.0);
		setVariable("eDiscAmt", 0.0);
		setVariable("depoAppliedAmt", 0.0);
		setVariable("addDrAmt", 0.0);
		setVariable("addCrAmt", 0.0);
		setVariable("loadCrNote", true);
		setVariable("needShowDuplicated", true);
		setVariable("allowSave", false);
		setSelectedDebtorRow(0);

		// prepareUIData runs before the working tables are made. genEmptyTable is called on the
		// stored tables after it, so the empty working tables get the display columns it adds.
		prepareUIData(action);
		enableRateField();
		setCurSym();

		// Both working tables are replaced by empty ones with the stored tables' columns. Any
		// working rows from a previous document are dropped here, not written back.
		subFTDepoUsed = getDepo().genEmptyTable();
		subFTInvSetDepoRec = getMainFooter().genEmptyTable();

		// The helper must receive the new working table, because the reference it held before now
		// points to the discarded one.
		getDepositApplicationHelper().setDepoInfoFooter(subFTDepoUsed);
		getDepositApplicationHelper().prepareData(action);

		// The lookup scope goes back to no debtor and every debtor type.
		debtorId = 0;
		debtorType = "all";
	}

	private void prepareUIData(final ModuleAction action) {

		// Adds display-only columns to the stored tables, fills the type texts, and for a saved
		// document pulls each debtor's receipt line into its multirecdebtor row.
		final SqlTable multirect = getMainFooter();
		if (multirect != null) {
			multirect.addField(new SqlTableField("sTranTypeMess", String.class));
			multirect.addField(new SqlTableField("sTranVirDeptId", Long.class));
			multirect.addField(new SqlTableField("AIName", String.class));
			multirect.addField(new SqlTableField("settleAIName", String.class));
			multirect.addField(new SqlTableField("invDate", Date.class));
			multirect.addField(new SqlTableField("cpDate", Date.class));
			multirect.addField(new SqlTableField("invNetAmt", Double.class));
			multirect.addField(new SqlTableField("paidAmt", Double.class));
			multirect.addField(new SqlTableField("bal", Double.class));
			multirect.addField(new SqlTableField("eDiscAmtMax", Double.class));
			multirect.addField(new SqlTableField("eDiscAmtUsed", Double.class));
			multirect.addField(new SqlTableField("eDiscAmtAvail", Double.class));
			multirect.addField(new SqlTableField("eDiscRate", Double.class));

			multirect.addField(new SqlTableField("isRef", Boolean.class));

			// Each settlement row gets its translated transaction type and isRef false.
			// footerCellEditable locks a deposit row whose isRef is true.
			for (int i = 1; i <= multirect.size(); i++) {
				multirect.setValue(i, "sTranTypeMess", this.getSTranTypeMess(multirect.getString(i, "sTranType")));
				multirect.setValue(i, "isRef", false);
			}
		}

		final SqlTable multirecdepo = getDepo();
		if (multirecdepo != null) {
			multirecdepo.addField(new SqlTableField("AIName", String.class));
			multirecdepo.addField(new SqlTableField("applyAIName", String.class));
			multirecdepo.addField(new SqlTableField("depoReceived", Double.class));
			multirecdepo.addField(new SqlTableField("depoUsed", Double.class));
			multirecdepo.addField(new SqlTableField("depoBal", Double.class));
			multirecdepo.addField(new SqlTableField("sTranTypeMess", String.class));
			multirecdepo.addField(new SqlTableField("sTranVirDeptId", Long.class));
			multirecdepo.addField(new SqlTableField("refTypeMess", String.class));
			multirecdepo.addField(new SqlTableField("invDate", Date.class));

			for (int i = 1; i <= multirecdepo.size(); i++) {
				multirecdepo.setValue(i, "sTranTypeMess", this.getSTranTypeMess(multirecdepo.getString(i, "sTranType")));
				// refTypeMess holds the module caption for the deposit's source type.
				multirecdepo.setValue(i, "refTypeMess", MacBeanUtil.getModuleMess(multirecdepo.getString(i, "refType")));
			}
		}

		final SqlTable multirecdebtor = getDebtorDetails();
		if (multirecdebtor != null) {
			multirecdebtor.addField(new SqlTableField("showDetails", Boolean.class));
			multirecdebtor.addField(new SqlTableField("AIName", String.class));
			multirecdebtor.addField(new SqlTableField("ttlDrAmt", Double.class));
			multirecdebtor.addField(new SqlTableField("ttlCrAmt", Double.class));
			multirecdebtor.addField(new SqlTableField("ttlSetAmt", Double.class));
			multirecdebtor.addField(new SqlTableField("ttlEDiscAmt", Double.class));
			multirecdebtor.addField(new SqlTableField("depoUsed", Double.class));
			multirecdebtor.addField(new SqlTableField("diffAmt", Double.class));

			// loadGroupCo and dbtIndex are working columns. dbtIndex records which multirecdbt row
			// holds this debtor's receipt line, and 0 means none yet.
			multirecdebtor.addField(new SqlTableField("loadGroupCo", Boolean.class));
			multirecdebtor.addField(new SqlTableField("dbtIndex", Integer.class));

			multirecdebtor.addField(new SqlTableField("calculate", Boolean.class));
			multirecdebtor.addField(new SqlTableField("accDesc", String.class));
			multirecdebtor.addField(new SqlTableField("accId", Long.class));
			multirecdebtor.addField(new SqlTableField("aDesc", String.class));
			multirecdebtor.addField(new SqlTableField("c_d", Integer.class));
			multirecdebtor.addField(new SqlTableField("curId", Long.class));
			multirecdebtor.addField(new SqlTableField("rate", Double.class));
			multirecdebtor.addField(new SqlTableField("amt", Double.class));
			multirecdebtor.addField(new SqlTableField("domAmt", Double.class));
			multirecdebtor.addField(new SqlTableField("drAmt", Double.class));
			multirecdebtor.addField(new SqlTableField("crAmt", Double.class));
			multirecdebtor.addField(new SqlTableField("isFixedCur", Boolean.class));
			multirecdebtor.addField(new SqlTableField("receipt", Boolean.class));
			multirecdebtor.addField(new SqlTableField("chequeDate", Date.class));
			multirecdebtor.addField(new SqlTableField("chequeNo", String.class));
			multirecdebtor.addField(new SqlTableField("bkopNoId", Long.class));
			multirecdebtor.addField(new SqlTableField("bkopAc", String.class));
			multirecdebtor.addField(new SqlTableField("slmId", Long.class));
			multirecdebtor.addField(new SqlTableField("slmDesc", String.class));
			multirecdebtor.addField(new SqlTableField("bankSlipNo", String.class));

			// One AI<n> column is added for each index from 1 up to ErpStaticVar.AICode.numAICode.
			for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
				multirecdebtor.addField(new SqlTableField("AI" + i, Long.class));
			}

			// The list is rebuilt on every call instead of appended to, so repeated loads do not
			// list the same column twice.
			dbtFields = new ArrayList<>();
			dbtFields.add("calculate");
			dbtFields.add("accDesc");
			dbtFields.add("accId");
			dbtFields.add("aDesc");
			dbtFields.add("c_d");
			dbtFields.add("curId");
			dbtFields.add("rate");
			dbtFields.add("amt");
			dbtFields.add("domAmt");
			dbtFields.add("drAmt");
			dbtFields.add("crAmt");
			dbtFields.add("isFixedCur");
			dbtFields.add("receipt");
			dbtFields.add("chequeDate");
			dbtFields.add("chequeNo");
			dbtFields.add("bkopNoId");
			dbtFields.add("bkopAc");
			dbtFields.add("slmId");
			dbtFields.add("slmDesc");
			dbtFields.add("bankSlipNo");

			for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
				dbtFields.add("AI" + i);
			}
			// Only a saved document (id > 0) has lines to match. Each debtor row is matched to a
			// multirecdbt line on AIId, AIType and virDeptId. A match copies the shared columns in
			// and stores the line's row number as dbtIndex, which updateDbt later writes back to.
			if (this.getMainData().getLong(1, "id") > 0) {
				for (int i = 1; i <= multirecdebtor.size(); i++) {
					final int index = MacSqlTableLib.seek(this.getDbt(), new String[] { "AIId", "AIType", "virDeptId" },
							multirecdebtor, i);

					if (index > 0) {
						SqlTableLib.copyRow(index, this.getDbt(), dbtFields, i, multirecdebtor, dbtFields);
						multirecdebtor.setValue(i, "dbtIndex", index);

						// c_d 1 puts domAmt in the credit column, and any other value puts it in
						// debit. For example, c_d -1 with domAmt 200 gives drAmt 200, and crAmt
						// stays as it was.
						if (multirecdebtor.getInteger(i, "c_d") == 1) {
							multirecdebtor.setValue(i, "crAmt", multirecdebtor.getDouble(i, "domAmt"));
						} else {
							multirecdebtor.setValue(i, "drAmt", multirecdebtor.getDouble(i, "domAmt"));
						}
					}
				}

				// Account and settlement-method descriptions are looked up only after the copy,
				// because they depend on the accId and slmId just copied in.
				updateAccName();
				updateSlmDesc();
			}
		}

		// otherAccTable holds the finance setting's otherDrAccId account together with its curId,
		// or null when the setting or account is missing. clearDebtorDetailsOtherFields takes its
		// first row as the default account of a debtor row.
		setVariable("otherAccTable", null);
		final SqlTable financeFile = FinanceUtil.getFinanceSettingData(getBeId());
		if (financeFile != null && financeFile.size() > 0 && financeFile.getLong(1, "otherDrAccId") != 0) {
			final List<Long> idList = ListLib.newList();
			idList.add(financeFile.getLong(1, "otherDrAccId"));

			final List<String> extraFields = ListLib.newList();
			extraFields.add("curId");

			setVariable("otherAccTable", ErpQueryUtil.searchData("nGroupAcc", idList, extraFields));
		}
	}

	@Override
	public String getFTName() {
		// "multirect" is the stored settlement table. reload_allAIName and clearTableData address
		// it by this name.
		return "multirect";
	}

	/**
	 * These accessors return null when no entity is loaded, and callers that go on to use the
	 * table assume one is.
	 */
	public SqlTable getDepo() {
		if (this.getEntity() == null) {
			return null;
		}
		return this.getEntity().getData("multirecdepo");
	}

	public SqlTable getDbt() {
		if (this.getEntity() == null) {
			return null;
		}
		return this.getEntity().getData("multirecdbt");
	}

	public SqlTable getDebtorDetails() {
		if (this.getEntity() == null) {
			return null;
		}
		return this.getEntity().getData("multirecdebtor");
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
	    // Adds search conditions before a footer lookup runs. An appendConds list is created and
	    // set on the parameter when it has none, so the conditions added below actually reach the
	    // query.
	    super.lookupParameter(event);
	    StParameter param = (StParameter) event.getSource();
	    String compId = event.getComponentId();

	    List<FormatCond> appendConds = param.getAppendConds();
	    if(appendConds == null) {
	        appendConds = ListLib.newList();
	        param.setAppendConds(appendConds);
        }


        // Settlement working grid. The row index is recorded in currentRowIndex so that dialog and
        // lookup callbacks know which row to fill.
        if(compId.equals("subFTInvSetDepoRec")) {
        	String columnName = event.getLookupAction().getFrom();
        	int index = event.getLookupAction().getRowIndex();
        	currentRowIndex = index;
        	if("sTranId".equals(columnName)) {
        		boolean loadGroupCo = false;
        		// The row's own debtor, type and transaction type scope the load_* queries below.
        		// When the row has no debtor or type yet, the selected debtor's values are used
        		// instead.
        		debtorId = subFTInvSetDepoRec.getLong(index, "AIId");
        		debtorType = subFTInvSetDepoRec.getString(index, "AIType");
        		sTranType = subFTInvSetDepoRec.getString(index, "sTranType");
        		if(getSelectedDebtorRow() > 0) {
        			loadGroupCo = getDebtorDetails().getBoolean(getSelectedDebtorRow(), "loadGroupCo");
        		}

        		if(debtorId == 0l) {
					debtorId = getSelectedDebtorId();
				}

				if(StringLib.isEmpty(debtorType)) {
        			debtorType = getSelectedAIType();
				}

        		// The parameter's format is cleared and the business entity is set, so the search
        		// runs for the current entity.
        		param.setFormat(null);
        		param.setBeId(getBeId());

        		// For oldso deposit rows, results are limited to the ids in the current deposit
        		// balance list. That list is also kept as lastDepoBalTable so that lookupData can
        		// join extra columns onto the results.
        		if("deposit".equals(subFTInvSetDepoRec.getString(index, "settleType"))) {
                    if("oldso".equals(subFTInvSetDepoRec.getString(index, "sTranType"))) {
                        String idListStr = "";
                        SqlTable depoBalTable = removeRecordWithoutAccessRight(load_depositBalance());
                        controller.setVariable("lastDepoBalTable", depoBalTable);

                        if(depoBalTable != null && depoBalTable.size() > 0) {
                            for(int i = 1; i <= depoBalTable.size(); i++) {
                                long id = depoBalTable.getLong(i, "sTranId");
                                // Ids are joined with commas. For example, ids 12, 15 and 18 give
                                // "12,15,18".
                                idListStr += (StringLib.isEmpty(idListStr) ? id+"" : "," + id);
                            }
                        }
                        if(!StringLib.isEmpty(idListStr)){
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
                        }else{
                            // An empty id list adds the condition 1 = 2. The lookup then returns
                            // no rows instead of every record.
                            appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                        }
                    }
                }else if(!StringLib.isEmpty(subFTInvSetDepoRec.getString(index, "sTranType")) && MacUtil.isIn(subFTInvSetDepoRec.getString(index, "sTranType"), "arTran", "arIni", "siso", "poscoreDeliveryNote")){
					param.addExtraField("sTranId");
					String idListStr = "";
                    SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice());
                    controller.setVariable("lastOsTable", outstandingTable);

                    if(outstandingTable != null && outstandingTable.size() > 0) {
                        for(int i = 1; i <= outstandingTable.size(); i++) {
                            long id = outstandingTable.getLong(i, "sTranId");
                            idListStr += (StringLib.isEmpty(idListStr) ? id+"" : "," + id);
                        }
                    }
                    if(!StringLib.isEmpty(idListStr)){
                        appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
                    }else{
                        appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                    }
				}
				// With virtual departments enabled and used for source ids, results are confined
				// to the selected debtor's virDeptId. When no department is picked, 1 = 2 blocks
				// every row.
				if(VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptSourceId(getBeId())) {
					if(getSelectedDebtorVirDeptId() == 0) {
						appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
					}else {
						appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + getSelectedDebtorVirDeptId()));
					}

				}

			} else if("subFTInvSetDepoRec_sTranId".equals(columnName)) {
        		// Cleared on purpose so the AIId filter below is built from the outstanding and
        		// deposit rows, not from the last row's debtor, and the invoices are of every type, not the last row's.
        		debtorId = 0l;
        		sTranType = "";
				param.setFormat(null);
				param.setBeId(getBeId());
				// The browse switches to the arSettlement search, which lists invoices and
				// deposits together. The lookup type is changed as well, so lookupData takes its
				// arSettlement branch.
				param.setStSearch("arSettlement");
				event.getLookupAction().setLookupType("arSettlement");

                // extra fields returned by the lookup
                param.getExtraFields().add("eDiscAmt");
                param.getExtraFields().add("eDiscRate");
                param.getExtraFields().add("AIType");
                param.getExtraFields().add("settleType");
                param.getExtraFields().add("sTranType");
                param.getExtraFields().add("sTranId");
                param.getExtraFields().add("sTranCode");
                param.getExtraFields().add("sTranDesc");

                for(int k=1; k<=ErpStaticVar.AICode.numAICode; k++) {
                    param.getExtraFields().add("AI" + k);
                }

				// The document date is escaped because it is placed inside quoted SQL literals in
				// the conditions below.
				String proposedDate = escapeSqlLiteral(getMainData().getValueStr(1, "tDate"));
                SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice());
                SqlTable depositBalTable = removeRecordWithoutAccessRight(load_depositBalance());
                controller.setVariable("lastOsTable", outstandingTable);
                controller.setVariable("lastDepoBalTable", depositBalTable);

                String indexCode="";
                if(outstandingTable != null && outstandingTable.size() > 0) {
                	for(int i=1; i<=outstandingTable.size(); i++) {
	                	// indexCode keys each candidate as 'type_id', quoted and comma-joined. For
	                	// example, records of types X and Y with ids 7 and 3 give 'X_7','Y_3'.
	                	indexCode+= ("".equals(indexCode) ? "" : ",") +  "'" + outstandingTable.getString(i, "sTranType") + "_" + outstandingTable.getLong(i, "sTranId") + "'";
	                }
                }

                if(depositBalTable != null && depositBalTable.size() > 0) {
                	for(int i=1; i<=depositBalTable.size(); i++) {
	                	indexCode+= ("".equals(indexCode) ? "" : ",") +  "'" + depositBalTable.getString(i, "sTranType") + "_" + depositBalTable.getLong(i, "sTranId") + "'";
	                }
                }

	            // Keeps only records for which calc_fin_outstand2, given this document's id, the
	            // record's type and id and the proposed date, returns more than zero.
	            appendConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('settle', 'multiRec', " + getMainData().getLong(1, "id") + ", #arSettlement#.sTranType, #arSettlement#.sTranId, '', 0,'', '"+ proposedDate +"') > 0"));
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId()+""));
                if(!"".equals(indexCode)) {
	                appendConds.add(ErpQueryUtil.simpleCond("indexCode", "in", indexCode));
                }else {
                	// With no outstanding invoice and no deposit balance, 1 = 2 empties the
                	// result.
                	appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                }

                // The AIId filter starts from the text of debtorId. Because debtorId was cleared
                // above, the AIId of every outstanding and deposit row is appended to it,
                // comma-joined.
                String gpCoCusList = ConvertLib.toString(debtorId);
                if(debtorId == 0l) {
                	if(outstandingTable != null && outstandingTable.size() > 0) {
	                	for(int i=1; i<=outstandingTable.size(); i++) {
		                	gpCoCusList+= (StringLib.isEmpty(gpCoCusList) ? outstandingTable.getValueStr(i, "AIId") : "," + outstandingTable.getValueStr(i, "AIId"));
		                }
	                }

					if(depositBalTable != null && depositBalTable.size() > 0) {
	                	for(int i=1; i<=depositBalTable.size(); i++) {
		                	gpCoCusList+= (StringLib.isEmpty(gpCoCusList) ? depositBalTable.getValueStr(i, "AIId") : "," + depositBalTable.getValueStr(i, "AIId"));
		                }
	                }
                }
                if(!StringLib.isEmpty(gpCoCusList)) {
                	appendConds.add(ErpQueryUtil.simpleCond("AIId", "in", gpCoCusList));
                }

				if(VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil.useVirDeptSourceId(getBeId())) {
					if(getSelectedDebtorVirDeptId() == 0) {
						appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
					}else {
						appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + getSelectedDebtorVirDeptId()));
					}

				}

				// Only records with status Y are offered.
				appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));

                // A record that has expired stays in the list only when its expiry date is after
                // the proposed date.
                appendConds.add(ErpQueryUtil.simpleCond("#arSettlement#.expired = 0 or (#arSettlement#.expired = 1 and #arSettlement#.expiredDate > '"+ proposedDate +"') "));

            } else if("AIId".equals(columnName)) {
                String curAIType = subFTInvSetDepoRec.getString(index, "AIType");
                if(AITypeUtil.isAITypeExists(curAIType)) {
                    AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
                    List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());

                    if (getSelectedDebtorId() > 0) {
                        String AIIds = getGpCoData(curAIType, getSelectedDebtorId());
                        if (!StringLib.isEmpty(AIIds)) {
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", AIIds));
                        }
                    } else {
                        param.getAppendConds().add(ErpQueryUtil.simpleCond("1=2"));
                    }

                    param.getAppendConds().addAll(tempFormatCond);
                }
			}
        } else if(compId.equals("subFTDepoUsed")) {
        	String columnName = event.getLookupAction().getFrom();
        	int index = event.getLookupAction().getRowIndex();
        	currentRowIndex = index;
        	// The transaction, browse and sorId columns share one setup and all search arDepoApp.
        	// lookupData has no arDepoApp branch, so these results are shown as the search returns
        	// them.
        	if("sTranId".equals(columnName) || "subFTDepoUsed_sTranId".equals(columnName) || "sorId".equals(columnName)) {
				boolean loadGroupCo = false;
				debtorId = subFTDepoUsed.getLong(index, "AIId");
				debtorType = subFTDepoUsed.getString(index, "AIType");
        		if(getSelectedDebtorRow() > 0) {
        			loadGroupCo = getDebtorDetails().getBoolean(getSelectedDebtorRow(), "loadGroupCo");
        		}

        		if(debtorId == 0l) {
					debtorId = getSelectedDebtorId();
				}

				if(StringLib.isEmpty(debtorType)) {
        			debtorType = getSelectedAIType();
				}

        		param.setFormat(null);
        		param.setBeId(getBeId());
        		param.setStSearch("arDepoApp");
        		event.getLookupAction().setLookupType("arDepoApp");

                // extra fields returned by the lookup
                param.getExtraFields().add("AIType");
                param.getExtraFields().add("sorId");
                param.getExtraFields().add("sTranType");
                param.getExtraFields().add("sTranId");
                param.getExtraFields().add("sTranCode");
                param.getExtraFields().add("sTranDesc");

                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    param.getExtraFields().add("AI" + k);
                }

				String proposedDate = escapeSqlLiteral(getMainData().getValueStr(1, "tDate"));
                // Deposit receipts that the user can access are saved as lastDepoRecTable, and
                // their keys scope the search below.
                SqlTable depoRecTable = load_depositReceipt();
                SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
                controller.setVariable("lastDepoRecTable", validDepoRecTable);

                String idList = "";
                // Each receipt becomes a quoted 5-tuple of sTranType, sTranId, refType, sorId and
                // lot, with the text parts escaped. For example, ('A', 9, 'B', 4, 'L1'). The
                // tuples are joined with ", ".
                for(int i = 1; i <= validDepoRecTable.size(); i++) {
                    idList += ("".equals(idList) ? "" : ", ")
                            + "('" + escapeSqlLiteral(validDepoRecTable.getValueStr(i, "sTranType"))
                            + "', " + validDepoRecTable.getLong(i, "sTranId")
                            + ", '"+ escapeSqlLiteral(validDepoRecTable.getValueStr(i, "refType"))
                            +"', "+ validDepoRecTable.getLong(i, "sorId")
                            +", '"+ escapeSqlLiteral(validDepoRecTable.getValueStr(i, "lot")) +"')";
                }

                // Keeps only receipts for which calc_fin_outstand2, in deposit mode with this
                // document's id, the receipt's five keys and the proposed date, returns more than
                // zero.
                appendConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('depo', 'multiRec', "
                        + getMainData().getLong(1, "id")
                        + ", #arDepoApp#.sTranType, #arDepoApp#.sTranId, #arDepoApp#.refType, #arDepoApp#.sorId, #arDepoApp#.lot, '"+ proposedDate +"') > 0"));

				appendConds.add(ErpQueryUtil.simpleCond("AIType", "=", debtorType));
				appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId()+""));
				// Source transaction types are limited to those BsFlowAccUtil lists as usable
				// deposits for recReg.
				appendConds.add(ErpQueryUtil.simpleCond("sTranType", "in", BsFlowAccUtil.getDepUtilisedSQLList(getBeId(), "recReg")));
				if(!StringLib.isEmpty(idList)) {
	                appendConds.add(ErpQueryUtil.simpleCond("(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList + ")"));
                }else {
                	appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                }

				// When neither the row nor the selected debtor gives a debtor id, 1 = 2 returns
				// nothing.
				if(debtorId == 0l) {
					appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
				}

				// Deposits are confined by useVirDeptDepo, while the settlement grid above uses
				// useVirDeptSourceId. The two settings can differ.
				if(VirDeptUtil.enableVirDept(getBeId())  && FinanceUtil.useVirDeptDepo(getBeId())) {
					if(getSelectedDebtorVirDeptId() == 0) {
						appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
					}else {
						appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + getSelectedDebtorVirDeptId()));
					}

				}

				appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
		    } else if("AIId".equals(columnName)) {
		        String curAIType = subFTDepoUsed.getString(index, "AIType");
                if(AITypeUtil.isAITypeExists(curAIType)) {
                    AITypeHandler handler = AITypeUtil.getAITypeHandler(curAIType);
                    List<FormatCond> tempFormatCond = handler.getSearchCond(getBeId(), getModule());

                    if (getSelectedDebtorId() > 0) {
                        String AIIds = getGpCoData(curAIType, getSelectedDebtorId());
                        if (!StringLib.isEmpty(AIIds)) {
                            appendConds.add(ErpQueryUtil.simpleCond("id", "in", AIIds));
                        }
                    } else {
                        param.getAppendConds().add(ErpQueryUtil.simpleCond("1=2"));
                    }
                    param.getAppendConds().addAll(tempFormatCond);
                }
			}
        } else if(compId.equals("multirecdebtor")){
            SqlTable multirecdebtor = getDebtorDetails();
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            currentRowIndex = index;

        	// Accounts are limited to the document's chart of accounts. Bank accounts are limited
        	// to those whose hId is the row's AIId. The two browse columns convert between the
        	// account id and its bjm code.
        	if("accId".equals(columnName)){
        		appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
        	}else if("bkopNoId".equals(columnName)){
        		appendConds.add(ErpQueryUtil.simpleCond("hId", "=", multirecdebtor.getLong(index, "AIId") + ""));
        	}else if(columnName.equals("multirecdebtor_accId")){
                MacBeanUtil.loadAcctCondFromBjm(param, multirecdebtor.getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
            }else if(event.getLookupAction().getLookupType().equals("bjm") && columnName.equals("multirecdebtor_accDesc")) {
                MacBeanUtil.loadBjmCondFromAcct(param, multirecdebtor.getLong(index, "accId"));
            }
        }
	}

	/**
	 * Doubles every backslash and single quote so that a value can sit inside a quoted SQL
	 * literal. null becomes "". For example, it's becomes it''s.
	 */
	private static String escapeSqlLiteral(String value) {
		if(value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        String lookupType = event.getLookupAction().getLookupType();

        if("invArTran".equals(lookupType)
                || "invArIni".equals(lookupType)
                || "invSiso".equals(lookupType)) {

            String tranType = "";
            String dataTableName = "";

            // All three invoice lookups join against lastOsTable. Each passes its own transaction
            // type, because search results carry only the record id.
            switch (lookupType) {
                case "invArTran": tranType = "arTran"; dataTableName = "lastOsTable";break;
                case "invArIni": tranType = "arIni"; dataTableName = "lastOsTable";break;
                case "invSiso": tranType = "siso"; dataTableName = "lastOsTable";break;
            }

            // Without a saved outstanding table there is nothing to join against, so the results
            // stay as the search returned them.
            if(getVariable(dataTableName)==null)return;

            SqlTable lastOsTable = (SqlTable)getVariable(dataTableName);

            // build index on last returned outstanding invoice
            TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastOsTable) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow,"sTranType") + "~^~" + src.getValueStr(srcRow,"sTranId");
                }
            };
            footerIndex.action();

            SqlTable myTable = (SqlTable) event.getSource();
            if (myTable != null && myTable.size() > 0) {

                myTable.addField(new SqlTableField("AIId", Long.class));
                myTable.addField(new SqlTableField("AIType", String.class));
                myTable.addField(new SqlTableField("sTranId", Long.class));
                myTable.addField(new SqlTableField("sTranType", String.class));
                myTable.addField(new SqlTableField("sTranTypeMess", String.class));
                myTable.addField(new SqlTableField("virDeptId", Long.class));
                myTable.addField(new SqlTableField("sTranCode", String.class));
                myTable.addField(new SqlTableField("AICode", String.class));
                myTable.addField(new SqlTableField("AIDesc", String.class));
                myTable.addField(new SqlTableField("curId", Long.class));
                myTable.addField(new SqlTableField("curCode", String.class));
                myTable.addField(new SqlTableField("rate", Double.class));
                myTable.addField(new SqlTableField("bal", Double.class));
                myTable.addField(new SqlTableField("balAmt", Double.class));
                myTable.addField(new SqlTableField("eDiscAmt", Double.class));
                myTable.addField(new SqlTableField("eDiscRate", Double.class));

                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    myTable.addField(new SqlTableField("AI" + k, Long.class));
                }

                // Result rows with no match in lastOsTable keep the added columns empty.
                for (int i = 1; i <= myTable.size(); i++) {
                    long curId = myTable.getLong(i, "id");
                    int rowIndex = footerIndex.seek(tranType + "~^~" + curId);

                    if (rowIndex > 0) {
                        myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
                        myTable.setValue(i, "AIType", lastOsTable.getString(rowIndex, "AIType"));
                        myTable.setValue(i, "sTranId", lastOsTable.getLong(rowIndex, "sTranId"));
                        myTable.setValue(i, "sTranType", lastOsTable.getString(rowIndex, "sTranType"));
                        myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastOsTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "virDeptId", lastOsTable.getLong(rowIndex, "virDeptId"));
                        myTable.setValue(i, "sTranCode", lastOsTable.getString(rowIndex, "code"));
                        myTable.setValue(i, "AICode", getLookupDto(
                                AITypeUtil.getAIType(lastOsTable.getString(rowIndex, "AIType")).getModule(),
                                lastOsTable.getLong(rowIndex, "AIId")).getCode());
                        myTable.setValue(i, "AIDesc", getDebtorName(lastOsTable.getString(rowIndex, "AIType"), lastOsTable.getLong(rowIndex, "AIId")));
                        myTable.setValue(i, "curId", lastOsTable.getValue(rowIndex, "curId"));
                        myTable.setValue(i, "curCode", lastOsTable.getString(rowIndex, "curCode"));
                        myTable.setValue(i, "rate", lastOsTable.getValue(rowIndex, "rate"));
                        myTable.setValue(i, "bal", lastOsTable.getValue(rowIndex, "bal"));
                        myTable.setValue(i, "balAmt", lastOsTable.getValue(rowIndex, "balAmt"));
                        myTable.setValue(i, "eDiscAmt", lastOsTable.getValue(rowIndex, "eDiscAmt"));
                        myTable.setValue(i, "eDiscRate", lastOsTable.getValue(rowIndex, "eDiscRate"));


                        for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                            myTable.setValue(i, "AI" + k, lastOsTable.getValue(rowIndex, "AI" + k));
                        }
                    }
                }
                // The enriched rows get the finance setting's default order first, then the
                // lookup's own sort.
                FinanceUtil.defSortOutInvoDepo(getBeId(), myTable);
                MacBeanUtil.sortlookupData(event, myTable);
            }
        }else if ("loadArInvoice".equals(lookupType)){
            event.setSource(removeRecordWithoutAccessRight(load_outstandingInvoice()));
        }else if ("loadSO".equals(lookupType)){
            event.setSource(removeRecordWithoutAccessRight(load_depositBalance()));
        }else if ("loadArDepo".equals(lookupType)){
            SqlTable myTable = MacBeanUtil.defSortUnusedDepo(getBeId(), load_depositReceipt());
            MacBeanUtil.sortlookupData(event, myTable);
            event.setSource(myTable);
        }else if("loadArInvoiceDeposit".equals(lookupType)){
            SqlTable myTable = FinanceUtil.defSortOutInvoDepo(getBeId(), load_OSInvoiceAndDeposit());
            MacBeanUtil.sortlookupData(event, myTable);
            event.setSource(myTable);
        }else if("depoSo".equals(lookupType)){
            String tranType = "oldso";
            SqlTable lastDepoBalTable = (SqlTable)getVariable("lastDepoBalTable");

            // build index on last returned deposit balance
            TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastDepoBalTable) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
                }
            };
            footerIndex.action();

            SqlTable myTable = (SqlTable)event.getSource();
            if (myTable != null && myTable.size() > 0) {

                myTable.addField(new SqlTableField("sTranId", Long.class));
                myTable.addField(new SqlTableField("sTranType", String.class));
                myTable.addField(new SqlTableField("sTranTypeMess", String.class));
                myTable.addField(new SqlTableField("sTranCode", String.class));
                myTable.addField(new SqlTableField("virDeptId", Long.class));
                myTable.addField(new SqlTableField("AIId", Long.class));
                myTable.addField(new SqlTableField("AIType", String.class));
                myTable.addField(new SqlTableField("AICode", String.class));
                myTable.addField(new SqlTableField("curId", Long.class));
                myTable.addField(new SqlTableField("curCode", String.class));
                myTable.addField(new SqlTableField("rate", Double.class));
                myTable.addField(new SqlTableField("bal", Double.class));
                myTable.addField(new SqlTableField("balAmt", Double.class));

                for (int i = 1; i <= myTable.size(); i++) {
                    long curId = myTable.getLong(i, "id");
                    int rowIndex = footerIndex.seek(tranType + "~^~" + curId);

                    if (rowIndex>0){
                        myTable.setValue(i, "sTranId", lastDepoBalTable.getLong(rowIndex, "sTranId"));
                        myTable.setValue(i, "sTranType", lastDepoBalTable.getString(rowIndex, "sTranType"));
                        myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "virDeptId", lastDepoBalTable.getLong(rowIndex, "virDeptId"));
                        myTable.setValue(i, "sTranCode", lastDepoBalTable.getString(rowIndex, "code"));
                        myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
                        myTable.setValue(i, "AIType", "cus");
                        myTable.setValue(i, "AICode", getLookupDto("cus", lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());
                        myTable.setValue(i, "curId", lastDepoBalTable.getLong(rowIndex, "curId"));
                        myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
                        myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
                        myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
                        myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
                    }
                }
            }
            MacBeanUtil.sortlookupData(event, myTable);
        }else if("arSettlement".equals(lookupType)){
            if(getVariable("lastOsTable")==null)return;

            SqlTable lastOsTable = (SqlTable)getVariable("lastOsTable");
            SqlTable lastDepoBalTable = (SqlTable)getVariable("lastDepoBalTable");

            // build index on last returned outstanding invoice
            TableStaticIndexAdapter osFooterIndex = new TableStaticIndexAdapter(lastOsTable) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
                }
            };
            osFooterIndex.action();

            // build index on last returned deposit balance
            TableStaticIndexAdapter depoBalFooterIndex = new TableStaticIndexAdapter(lastDepoBalTable) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow,"sTranId");
                }
            };
            depoBalFooterIndex.action();

            SqlTable myTable = (SqlTable)event.getSource();
            if (myTable != null && myTable.size() > 0) {
                myTable.addField(new SqlTableField("settleTypeMess", String.class));
                myTable.addField(new SqlTableField("sTranTypeMess", String.class));
                myTable.addField(new SqlTableField("sorCode", String.class));
                myTable.addField(new SqlTableField("AIId", Long.class));
                myTable.addField(new SqlTableField("AICode", String.class));
                myTable.addField(new SqlTableField("curCode", String.class));
                myTable.addField(new SqlTableField("rate", Double.class));
                myTable.addField(new SqlTableField("curId", Long.class));

                for (int i = 1; i <= myTable.size(); i++) {

                    String settleType = myTable.getString(i, "settleType");
                    // settleTypeMess is filled for invoice and deposit rows; any other value
                    // leaves it empty.
                    switch (settleType) {
                        case "invoice":
                            myTable.setValue(i, "settleTypeMess", CawGlobal.getMess("ce01_ac.settleTypeInvoice"));
                            break;
                        case "deposit":
                            myTable.setValue(i, "settleTypeMess", CawGlobal.getMess("ce01_ac.settleTypeDeposit"));
                            break;
                    }
                    String sTranType = myTable.getString(i, "sTranType");
                    long sTranId = myTable.getLong(i, "sTranId");

                    if (sTranType.equals("oldso")) {
                        int rowIndex = depoBalFooterIndex.seek(sTranType + "~^~" + sTranId);
                        if (rowIndex > 0) {
                            myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));
                            myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
                            myTable.setValue(i, "AIType", "cus");
                            myTable.setValue(i, "AICode",
                                    getLookupDto(AITypeUtil.getAIType("cus").getModule(),
                                            lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());
                            myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
                            myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
                            myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
                            myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
                            myTable.setValue(i, "curId", lastDepoBalTable.getValue(rowIndex, "curId"));
                        }
                    } else {
                        int rowIndex = osFooterIndex.seek(sTranType + "~^~" + sTranId);
                        if (rowIndex > 0) {
                            myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastOsTable.getString(rowIndex, "sTranType")));
                            myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
                            myTable.setValue(i, "AICode",
                                    getLookupDto(AITypeUtil.getAIType(lastOsTable.getString(rowIndex, "AIType")).getModule(),
                                            lastOsTable.getLong(rowIndex, "AIId")).getCode());
                            myTable.setValue(i, "curCode", lastOsTable.getString(rowIndex, "curCode"));
                            myTable.setValue(i, "bal", lastOsTable.getValue(rowIndex, "bal"));
                            myTable.setValue(i, "balAmt", lastOsTable.getValue(rowIndex, "balAmt"));
                            myTable.setValue(i, "rate", lastOsTable.getValue(rowIndex, "rate"));
                            myTable.setValue(i, "curId", lastOsTable.getValue(rowIndex, "curId"));
                        }
                    }
                }
                // Results get the default order for unused deposits, then the lookup's own sort.
                MacBeanUtil.defSortUnusedDepo(getBeId(), myTable);
                MacBeanUtil.sortlookupData(event, myTable);
            }
        }
    }

    private SqlTable load_outstandingInvoice() {
        // The no-argument form loads every outstanding invoice in the current scope without group
        // companies.
        return load_outstandingInvoice("", false);
    }

    /**
     * Queries outstanding invoices for the scope in debtorId, debtorType and sTranType, up to the
     * document date. sDate defaults to the empty date unless extend_param_sDate is set. invList,
     * when given, is the XML of sTranId and sTranType pairs to restrict to, as reloadOsBalance
     * builds it.
     */
    private SqlTable load_outstandingInvoice(String invList, Boolean loadGroupCo){
        long beId = getBeId();
        long uId = 0;
        long recregId = 0;
        long multiRecId = getMainData().getLong(1,"id");
        boolean isValidCond = true;
        Long AIId = debtorId;
        String AIType = debtorType;
        String sDate = DateLib.dateToString(DateLib.getEmptyTime());
        if (getVariable("extend_param_sDate")!=null){
            sDate = ConvertLib.toString(getVariable("extend_param_sDate"));
        }
        String eDate = DateLib.dateToString((Date)getMainData().getValue(1, "tDate"));
        String sDDate = DateLib.dateToString(DateLib.getEmptyTime());
        String eDDate = DateLib.dateToString(DateLib.getMaxDate());
        String sStaff = "";
        String eStaff = "";
        // sTranType is turned into the XML list of transaction types passed to getOsInvoice.
        String sTranTypeXML = getModulesTranTypeXMLString(sTranType);
        int loadCrNote = ConvertLib.toBoolean(getVariable("loadCrNote"))? 1 : 0;

        // uId and recregId are passed as 0 and multiRecId as this document's id. The due-date
        // range runs from the empty date to the maximum date, and the staff range is left blank.
        List<SqlTable> myTables = ArQueryUtil.getOsInvoice(beId, uId,
                AITypeUtil.getAITypeXMLString(AIType), AIId, recregId, multiRecId,
                sDate, eDate, sDDate, eDDate, sStaff, eStaff,
                loadCrNote, invList, "", sTranTypeXML, getModule(),
                loadGroupCo);

        if (myTables != null) {
            SqlTable myResult = myTables.get(0);
            if (myResult != null&& myResult.size()>0){

                // AICode, AIDesc and AIType are filled for each row from the row's AIType. Rows
                // with an empty AIType keep these columns empty.
                myResult.addField(new SqlTableField("AICode", String.class));
                myResult.addField(new SqlTableField("AIDesc", String.class));
                myResult.addField(new SqlTableField("AIType", String.class));
                for (int i = 1; i <= myResult.size(); i++) {
                    myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
                    String curAIType = myResult.getString(i, "AIType");

                    if (!StringLib.isEmpty(curAIType)){
                        AIType aiTypeObject = AITypeUtil.getAIType(curAIType);
                        StLookupDto dto = getLookupDto(aiTypeObject.getFooterLookupType(), myResult.getLong(i, "AIId"));
                        myResult.setString(i, "AICode", dto.getCode());
                        myResult.setString(i, "AIDesc", getDebtorName(curAIType, myResult.getLong(i, "AIId")));
                        myResult.setString(i, "AIType", curAIType);
                    }
                }

                // The rows are put in the finance setting's default order before they are
                // returned.
                FinanceUtil.defSortOutInvoDepo(getBeId(), myResult);
            }
            if (!isValidCond){return myResult.genEmptyTable();}else{return myResult;}
        }else{
            return null;
        }
    }

    private SqlTable load_depositBalance(){
        // With no order list, every deposit balance of debtorId is loaded.
        return load_depositBalance("");
    }

    /**
     * Loads deposit balances for debtorId at the document date. orderList, when given, is the XML
     * of sTranIds to restrict to, as reloadOsDepoSettleBalance builds it. The first returned table
     * is used, with type captions added and the default order for unused deposits applied.
     */
    private SqlTable load_depositBalance(String orderList) {
        long beId = getBeId();
        long uId = 0;
        long recregId = 0;
        long multiRecId = getMainData().getLong(1, "id");

        Long AIId = debtorId;
        String tDate = DateLib.dateToString((Date)getMainData().getObject(1, "tDate"));

        List<SqlTable> myTables = ArQueryUtil.getDepositBalance(beId, uId,
                AIId, recregId, multiRecId, tDate, orderList);

        if (myTables != null) {
            SqlTable myResult = myTables.get(0);

            for (int i=1;i<=myResult.size();i++) {
                myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
            }
            MacBeanUtil.defSortUnusedDepo(getBeId(), myResult);

            return myResult;
        }else{
            return null;
        }
    }

    private SqlTable load_depositReceipt(){
        // With no order list, every deposit receipt in scope is loaded without group companies.
        return load_depositReceipt("", false);
    }

    /**
     * Loads deposit receipts that can be applied, for debtorType and debtorId at the document
     * date. This document's id is passed as the recreg id with the source tag multiRec. orderList,
     * when given, is the XML of five-part receipt keys built by reloadOsDepoBalance.
     */
    private SqlTable load_depositReceipt(String orderList, boolean loadGroupCo) {
        long beId = getBeId();
        long uId = 0;
        long recregId = getMainData().getLong(1, "id");

        long AIId = debtorId;
        String AIType = debtorType;
        String tDate = DateLib.dateToString((Date)getMainData().getObject(1, "tDate"));

        boolean isValidCond = true;
        List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId,
                AITypeUtil.getAITypeXMLString(AIType), AIId, recregId, tDate, orderList, "multiRec", loadGroupCo);


        if (myTables != null) {
            SqlTable myResult = myTables.get(0);
            if (myResult != null&& myResult.size()>0){
                String curAIType;

                myResult.addField(new SqlTableField("AICode", String.class));
                myResult.addField(new SqlTableField("AIDesc", String.class));
                for (int i = 1; i <= myResult.size(); i++) {
                    myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
                    curAIType = myResult.getString(i, "AIType");
                    long curAiId = myResult.getLong(i,"AIId");

                    // The code and description are filled only for rows that carry an AIType.
                    if (!StringLib.isEmpty(curAIType)){
                        AIType aitype = AITypeUtil.getAIType(curAIType);
                        StLookupDto dto = getLookupDto(aitype.getFooterLookupType(), curAiId);
                        myResult.setString(i, "AICode", dto.getCode());
                        myResult.setString(i, "AIDesc", getDebtorName(curAIType, curAiId));
                    }

                }
            }
            if (!isValidCond && myResult != null){return myResult.genEmptyTable();}else{return myResult;}
        }else{
            return null;
        }
    }

    private SqlTable load_OSInvoiceAndDeposit(){
        // The no-argument form leaves group companies out.
        return load_OSInvoiceAndDeposit(false);
    } 

    /**
     * Merges outstanding invoices and deposit balances into one table with a common set of
     * columns, invoices first. id is the row's own position, so ids run 1..n across both parts.
     * The loadArInvoiceDeposit lookup and the debtor AIId handler use it.
     */
    private SqlTable load_OSInvoiceAndDeposit(boolean loadGroupCo) {
        SqlTable result = new SqlTable();
        result.addField(new SqlTableField("id", Long.class));
        result.addField(new SqlTableField("settleType", String.class));
        result.addField(new SqlTableField("settleTypeMess", String.class));
        result.addField(new SqlTableField("code", String.class));
        result.addField(new SqlTableField("st_desc", String.class));
        result.addField(new SqlTableField("sTranId", Long.class));
        result.addField(new SqlTableField("sTranType", String.class));
        result.addField(new SqlTableField("sTranTypeMess", String.class));
        result.addField(new SqlTableField("sTranCode", String.class));
        result.addField(new SqlTableField("AIType", String.class));
        result.addField(new SqlTableField("AICode", String.class));
        result.addField(new SqlTableField("AIDesc", String.class));
        result.addField(new SqlTableField("tDate", Date.class));
        result.addField(new SqlTableField("cpDate", Date.class));
        result.addField(new SqlTableField("dDate", Date.class));
        result.addField(new SqlTableField("curCode", String.class));
        result.addField(new SqlTableField("amt", Double.class));
        result.addField(new SqlTableField("deposit", Double.class));
        result.addField(new SqlTableField("bal", Double.class));
        result.addField(new SqlTableField("balAmt", Double.class));
        result.addField(new SqlTableField("AIId", Long.class));
        result.addField(new SqlTableField("curId", Long.class));
        result.addField(new SqlTableField("rate", Double.class));
        result.addField(new SqlTableField("eDiscRate", Double.class));
        result.addField(new SqlTableField("eDiscAmt", Double.class));
        result.addField(new SqlTableField("virDeptId", Long.class));

        for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
            result.addField(new SqlTableField("AI" + k, Long.class));
        }

        int rowIndex = 0;

        // Invoices the user has no access right to are removed before they are merged.
        SqlTable OSInvoice = removeRecordWithoutAccessRight(load_outstandingInvoice("", loadGroupCo)); // remove record which don't have access right
        if (OSInvoice != null && OSInvoice.size() > 0) {
            for (int i = 1; i <= OSInvoice.size(); i++) {
                rowIndex = result.addRow();
                result.setValue(rowIndex, "id", rowIndex);
                result.setValue(rowIndex, "settleType", "invoice");
                result.setValue(rowIndex, "settleTypeMess", CawGlobal.getMess("ce01_ac.settleTypeInvoice"));
                result.setValue(rowIndex, "code", OSInvoice.getValue(i, "code"));
                result.setValue(rowIndex, "st_desc", OSInvoice.getValue(i, "st_desc"));
                result.setValue(rowIndex, "sTranId", OSInvoice.getValue(i, "sTranId"));
                result.setValue(rowIndex, "sTranType", OSInvoice.getValue(i, "sTranType"));
                result.setValue(rowIndex, "sTranTypeMess", OSInvoice.getValue(i, "sTranTypeMess"));
                result.setValue(rowIndex, "sTranCode", OSInvoice.getValue(i, "sTranCode"));
                result.setValue(rowIndex, "AIType", OSInvoice.getValue(i, "AIType"));
                result.setValue(rowIndex, "AICode", OSInvoice.getValue(i, "AICode"));
                result.setValue(rowIndex, "AIDesc", OSInvoice.getValue(i, "AIDesc"));
                result.setValue(rowIndex, "tDate", OSInvoice.getValue(i, "tDate"));
                result.setValue(rowIndex, "cpDate", OSInvoice.getValue(i, "cpDate"));
                // An invoice has no separate dDate here, so dDate repeats cpDate.
                result.setValue(rowIndex, "dDate", OSInvoice.getValue(i, "cpDate"));
                result.setValue(rowIndex, "curCode", OSInvoice.getValue(i, "curCode"));
                result.setValue(rowIndex, "amt", OSInvoice.getValue(i, "amt"));
                result.setValue(rowIndex, "deposit", 0);
                result.setValue(rowIndex, "bal", OSInvoice.getValue(i, "bal"));
                result.setValue(rowIndex, "balAmt", OSInvoice.getValue(i, "balAmt"));
                result.setValue(rowIndex, "AIId", OSInvoice.getValue(i, "AIId"));
                result.setValue(rowIndex, "curId", OSInvoice.getValue(i, "curId"));
                result.setValue(rowIndex, "rate", OSInvoice.getValue(i, "rate"));
                result.setValue(rowIndex, "eDiscRate", OSInvoice.getValue(i, "eDiscRate"));
                result.setValue(rowIndex, "eDiscAmt", OSInvoice.getValue(i, "eDiscAmt"));
                result.setValue(rowIndex, "virDeptId", OSInvoice.getValue(i, "virDeptId"));

                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    result.setValue(rowIndex, "AI" + k, OSInvoice.getValue(i, "AI" + k));
                }
            }
        }

        // Deposit balances come from debtorId alone. The invoice query also filters by debtorType,
        // but this one does not.
        SqlTable OSDeposit = removeRecordWithoutAccessRight(load_depositBalance());
        if (OSDeposit != null && OSDeposit.size() > 0) {
            for (int i = 1; i <= OSDeposit.size(); i++) {
                rowIndex = result.addRow();
                result.setValue(rowIndex, "id", rowIndex);
                result.setValue(rowIndex, "settleType", "deposit");
                result.setValue(rowIndex, "settleTypeMess", CawGlobal.getMess("ce01_ac.settleTypeDeposit"));
                result.setValue(rowIndex, "code", OSDeposit.getValue(i, "code"));
                result.setValue(rowIndex, "st_desc", OSDeposit.getValue(i, "st_desc"));
                result.setValue(rowIndex, "sTranId", OSDeposit.getValue(i, "sTranId"));
                result.setValue(rowIndex, "sTranType", OSDeposit.getValue(i, "sTranType"));
                result.setValue(rowIndex, "sTranTypeMess", OSDeposit.getValue(i, "sTranTypeMess"));
                result.setValue(rowIndex, "sTranCode", OSDeposit.getValue(i, "code"));
                // Deposit rows are typed cus, take their AIId from cusId and their cpDate from
                // dDate, and carry no early discount.
                result.setValue(rowIndex, "AIType", "cus");
                result.setValue(rowIndex, "AICode", OSDeposit.getValue(i, "AICode"));
                result.setValue(rowIndex, "AIDesc", OSDeposit.getValue(i, "AIDesc"));
                result.setValue(rowIndex, "tDate", OSDeposit.getValue(i, "tDate"));
                result.setValue(rowIndex, "cpDate", OSDeposit.getValue(i, "dDate"));
                result.setValue(rowIndex, "dDate", OSDeposit.getValue(i, "dDate"));
                result.setValue(rowIndex, "curCode", OSDeposit.getValue(i, "curCode"));
                result.setValue(rowIndex, "amt", OSDeposit.getValue(i, "amt"));
                result.setValue(rowIndex, "deposit", OSDeposit.getValue(i, "deposit"));
                result.setValue(rowIndex, "bal", OSDeposit.getValue(i, "bal"));
                result.setValue(rowIndex, "balAmt", OSDeposit.getValue(i, "balAmt"));
                result.setValue(rowIndex, "AIId", OSDeposit.getValue(i, "cusId"));
                result.setValue(rowIndex, "curId", OSDeposit.getValue(i, "curId"));
                result.setValue(rowIndex, "rate", OSDeposit.getValue(i, "rate"));
                result.setValue(rowIndex, "virDeptId", OSDeposit.getValue(i, "virDeptId"));
                result.setValue(rowIndex, "eDiscRate", 0);
                result.setValue(rowIndex, "eDiscAmt", 0);
            }
        }

        return result;
    }

    /**
     * Triggers on any components action performed.
     *
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // A language change rebuilds the captions and redraws the deposit-used grid that shows
        // them.
        if ("langChanged".equals(command)) {
            updateLabel();
            WebUtil.update("subFTDepoUsed");
        } else if ("loadArInvoice".equals(command)) {
            // Opens the invoice-loading dialog. Its result returns to dialogCallback under the
            // name loadArInvoice.
            WebUtil.showDialog(new CawDialog("/view/erp/ac/dialog/loadInvoice.faces", "loadArInvoice"));
        } else if (vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            String tableName = eTable.getTableName();

            // Opens the receipt-line editor for one debtor. That debtor's multirecdbt lines,
            // matched on AIId, AIType and virDeptId, are copied into a fresh table and sent as
            // JSON, and the edited lines return to dialogCallback under dbtTable.
            if ("btn_debitDetails".equals(command)) {
                SqlTable multirecdebtor = getDebtorDetails();
                String aiType = multirecdebtor.getString(rowIndex, "AIType");
                long aiId = multirecdebtor.getLong(rowIndex, "AIId");
                long recId = multirecdebtor.getLong(rowIndex, "recId");
                String aiName = multirecdebtor.getString(rowIndex, "AIName");
                long virDeptId = multirecdebtor.getLong(rowIndex, "virDeptId");
                // The lines are editable only when checkReconciled reports that the debtor's recId
                // is not reconciled.
                boolean isDbtEditable = !checkReconciled("recReg", getBeId(), multirecdebtor.getLong(rowIndex, "recId"));
                double diffAmt = multirecdebtor.getDouble(rowIndex, "diffAmt");

                SqlTable dbtTable = getDbt().genEmptyTable();
                ITableAppend dbtAppend = new TableAppendAuto(dbtTable, getDbt()) {
                    @Override
                    public boolean condition() {
                        return (MultiRecBean.this.getDbt().getLong(incRow, "AIId") == aiId && MultiRecBean.this.getDbt().getString(incRow, "AIType").equals(aiType) && MultiRecBean.this.getDbt().getLong(incRow, "virDeptId") == virDeptId);
                    }
                };
                dbtAppend.action();

                CawDialog dialog = new CawDialog("/view/erp/ac/dialog/editDbt.faces", "dbtTable");
                dialog.addParam("beId", getBeId());
                dialog.addParam("AIType", aiType);
                dialog.addParam("AIId", aiId);
                dialog.addParam("AIName", aiName);
                dialog.addParam("virDeptId", virDeptId);
                dialog.addParam("recId", recId);
                dialog.addParam("rowIndex", rowIndex);
                dialog.addParam("tDate", getMainData().getValue(1, "tDate"));
                dialog.addParam("source", "recReg");
                dialog.addParam("isDbtEditable", isDbtEditable);
                dialog.addParam("imBal", diffAmt);

                // The header's settlement method is the dialog default. Its description is looked
                // up only when an id is set, and is passed as "" otherwise.
                long defaultSlmId = getMainData().getLong(1, "slmId");
                dialog.addParam("slmId", defaultSlmId);
                if (defaultSlmId != 0) {
                    SqlTable slmInfo = ErpQueryUtil.searchData("settlemth", defaultSlmId);
                    if (slmInfo != null && slmInfo.size() > 0) {
                        dialog.addParam("slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                    }
                } else {
                    dialog.addParam("slmDesc", "");
                }
                dialog.addParam("enableVirDept", ConvertLib.toBoolean(getVariable("enableVirDept")));

                for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
                    dialog.addParam("AI" + i, getMainData().getLong(1, "AI" + i));
                }

                dialog.addParam("data", MacJSONUtil.objectToJson(dbtTable));

                WebUtil.showDialog(dialog);

            } else if ("FooterKeySpaceEvent".equals(command) && tableName.equals("multirecdebtor")) {

                String columnName = eTable.getCellColumnName();
                SqlTable multirecdebtor = getDebtorDetails();

                if (columnName.equals("drAmt") || columnName.equals("crAmt")) {
                    double tempAmt = multirecdebtor.getDouble(rowIndex, "drAmt");
                    multirecdebtor.setValue(rowIndex, "drAmt", multirecdebtor.getDouble(rowIndex, "crAmt"));
                    multirecdebtor.setValue(rowIndex, "crAmt", tempAmt);

                    multirecdebtor.setValue(rowIndex, "c_d", multirecdebtor.getInteger(rowIndex, "c_d") * -1);
                    updateDbt(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                }
            }
        }
        // The deposit helper receives every action after this bean has handled it.
        getDepositApplicationHelper().actionPerformed(vae);
    }


    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        String id = component.getId();

        if (!getDepositApplicationHelper().validateValue(ve)) {
            return false;
        } else if ((getMTName() + "_rate").equals(id)) {
            return ConvertLib.toDouble(ve.getNewValue()) > 0;
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

            if ("subFTInvSetDepoRec".equals(tableName)) {
                if ("rate".equals(columnName)) {
                    return ConvertLib.toDouble(ve.getNewValue()) > 0;
                } else if ("amt".equals(columnName)) {
                    // A deposit with no transaction accepts any amount of 0 or more. A linked
                    // deposit accepts 0 up to its bal.
                    if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        if (subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0) {
                            if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0)) {
                                MessageUtil.clearMessage();
                                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                                return false;
                            }
                            return true;
                        } else {
                            if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0 && ConvertLib.toDouble(ve.getNewValue()) <= subFTInvSetDepoRec.getDouble(rowIndex, "bal"))) {
                                MessageUtil.clearMessage();
                                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                                return false;
                            }
                            return true;
                        }
                    } else {
                        // Invoice rows follow the sign of invNetAmt. A positive invoice takes
                        // 0..bal and a negative one takes bal..0. For example, with bal -50, -20
                        // is accepted but 10 is not.
                        if (subFTInvSetDepoRec.getDouble(rowIndex, "invNetAmt") >= 0) {
                            if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0 && ConvertLib.toDouble(ve.getNewValue()) <= subFTInvSetDepoRec.getDouble(rowIndex, "bal"))) {
                                MessageUtil.clearMessage();
                                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                                return false;
                            }
                        } else {
                            if (!(ConvertLib.toDouble(ve.getNewValue()) <= 0 && ConvertLib.toDouble(ve.getNewValue()) >= subFTInvSetDepoRec.getDouble(rowIndex, "bal"))) {
                                MessageUtil.clearMessage();
                                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                                return false;
                            }
                        }
                        return true;
                    }
                } else if ("eDiscAmt".equals(columnName)) {
                    // The early discount follows the sign of eDiscAmtAvail. For example, with 25
                    // available, 0..25 is accepted.
                    if (subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail") >= 0) {
                        if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0 && ConvertLib.toDouble(ve.getNewValue()) <= subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail"))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                            return false;
                        }
                    } else {
                        if (!(ConvertLib.toDouble(ve.getNewValue()) <= 0 && ConvertLib.toDouble(ve.getNewValue()) >= subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail"))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
                            return false;
                        }
                    }
                    return true;
                } else if ("domAmt".equals(columnName)) {
                    // For rows with a transaction type, the domestic amount must be within
                    // FinanceUtil's tolerance of the balance, checked with the row's bal, amt and
                    // invRate.
                    String sTranType = subFTInvSetDepoRec.getString(rowIndex, "sTranType");
                    if (!StringLib.isEmpty(sTranType)) {
                        if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), subFTInvSetDepoRec.getDouble(rowIndex, "bal"), subFTInvSetDepoRec.getDouble(rowIndex, "amt"), subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), ConvertLib.toDouble(ve.getNewValue()))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
                            return false;
                        }
                    }
                } else if ("curDomAmt".equals(columnName)) {
                    // The current-rate domestic amount is checked the same way but with rate,
                    // because curDomAmt is converted at the document date's rate.
                    String sTranType = subFTInvSetDepoRec.getString(rowIndex, "sTranType");
                    if (!StringLib.isEmpty(sTranType)) {
                        if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), subFTInvSetDepoRec.getDouble(rowIndex, "bal"), subFTInvSetDepoRec.getDouble(rowIndex, "amt"), subFTInvSetDepoRec.getDouble(rowIndex, "rate"), ConvertLib.toDouble(ve.getNewValue()))) {
                            MessageUtil.clearMessage();
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
                            return false;
                        }
                    }
                }
            } else if ("multirecdebtor".equals(tableName)) {
                if ("retAmt".equals(columnName)) {
                    return ConvertLib.toDouble(ve.getNewValue()) >= 0;
                } else if ("AIId".equals(columnName)) {
                    String aiType = getDebtorDetails().getString(rowIndex, "AIType");
                    long virDeptId = getDebtorDetails().getLong(rowIndex, "virDeptId");

                    if (isAIExists(aiType, ConvertLib.toLong(ve.getNewValue()), virDeptId)) {
                        MessageUtil.clearMessage();
                        if (VirDeptUtil.enableVirDept(getBeId()))
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.sameDebtorVirDeptNotAllowed"), false, true);
                        else
                            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.sameDebtorNotAllowed"), false, true);
                        return false;
                    } else {
                        return true;
                    }
                } else if ("virDeptId".equals(columnName)) {
                    String aiType = getDebtorDetails().getString(rowIndex, "AIType");
                    long aiId = getDebtorDetails().getLong(rowIndex, "AIId");

                    if (isAIExists(aiType, aiId, ConvertLib.toLong(ve.getNewValue()))) {
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.sameDebtorVirDeptNotAllowed"), false, true);
                        return false;
                    } else {
                        return true;
                    }
                } else if ("rate".equals(columnName)) {
                    return ConvertLib.toDouble(ve.getNewValue()) > 0;
                }
            } else if ("subFTDepoUsed".equals(tableName)) {
                // Applied deposits must stay within FinanceUtil's tolerance of depoBal, using
                // depositRate for the domestic amount and rate for the current-rate amount.
                if ("domDepoAmt".equals(columnName)) {
                    if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), subFTDepoUsed.getDouble(rowIndex, "depoBal"), subFTDepoUsed.getDouble(rowIndex, "depoAmt"), subFTDepoUsed.getDouble(rowIndex, "depositRate"), ConvertLib.toDouble(ve.getNewValue()))) {
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
                        return false;
                    }
                } else if ("curDomDepoAmt".equals(columnName)) {
                    if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), subFTDepoUsed.getDouble(rowIndex, "depoBal"), subFTDepoUsed.getDouble(rowIndex, "depoAmt"), subFTDepoUsed.getDouble(rowIndex, "rate"), ConvertLib.toDouble(ve.getNewValue()))) {
                        MessageUtil.clearMessage();
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
                        return false;
                    }
                }
            }
        }

        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {

        // The parent handles the change first, then the deposit helper, then the cases below.
        super.valueChange(vce);

        this.getDepositApplicationHelper().valueChange(vce);

        UIComponent component = vce.getComponent();
        String id = component.getId();
        // A business-entity change can change the domestic currency, so the captions are rebuilt.
        if (id.equals("beSelect")) {
            this.updateLabel();
            WebUtil.update(new String[]{"subFTDepoUsed"});
        } else if ((this.getMTName() + "_tDate").equals(id)) {
            if (this.isDateInvalid()) {
                this.setVariable("oldDate", (Date) vce.getOldValue());
            } else {
                this.assign_date();
            }
        } else if ((this.getMTName() + "_curId").equals(id)) {
            this.assign_cur();
        } else if (id.startsWith(this.getMTName() + "_AI") && !id.equals(this.getMTName() + "_AIId") && !id.equals(this.getMTName() + "_AIType")) {
            String fieldName = id.replace(this.getMTName() + "_", "");
            SqlTable multirecdbt = this.getDbt();
            if (multirecdbt.isFieldExist(fieldName)) {
                for(int i = 1; i <= multirecdbt.size(); ++i) {
                    if (multirecdbt.getLong(i, fieldName) == 0L) {
                        multirecdbt.setValue(i, fieldName, this.getMainData().getValue(1, fieldName));
                        AiCodeSettingUtil.clearAiCodeDependCol(multirecdbt, i, fieldName);
                    }
                }

                MacWebUtil.reloadEditTable("multirecdbt");
            }

            if (this.getDebtorDetails().isFieldExist(fieldName)) {
                for(int i = 1; i <= this.getDebtorDetails().size(); ++i) {
                    if (this.getDebtorDetails().getLong(i, fieldName) == 0L) {
                        this.getDebtorDetails().setValue(i, fieldName, this.getMainData().getValue(1, fieldName));
                        AiCodeSettingUtil.clearAiCodeDependCol(this.getDebtorDetails(), i, fieldName);
                    }
                }

                MacWebUtil.reloadEditTable("multirecdebtor");
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable)vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable myTable = eTable.getLookupResult();
            this.currentRowIndex = rowIndex;
            // The settlement working grid. currentRowIndex was set above so that later dialog
            // callbacks target this row.
            if ("subFTInvSetDepoRec".equals(id)) {
                // A new debtor type clears the row, including its debtor and settling debtor, and
                // blanks sTranType.
                if ("AIType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        this.clearMainFooter(rowIndex, true);
                        this.subFTInvSetDepoRec.setString(rowIndex, "sTranType", "");
                    }
                } else if ("settleType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        // A new settleType clears the transaction and loads the default
                        // transaction type for that settlement type.
                        this.clearMainFooter(rowIndex);
                        this.loadDefaultTranType(this.subFTInvSetDepoRec, rowIndex);
                        // A deposit with no source type takes the selected debtor's default
                        // currency, and invRate copies rate so that both conversions agree.
                        if (this.subFTInvSetDepoRec.getString(rowIndex, "settleType").equals("deposit") && this.subFTInvSetDepoRec.getString(rowIndex, "sTranType").isEmpty()) {
                            this.setAITypeDefaultCur(this.subFTInvSetDepoRec, rowIndex, this.getSelectedAIType(), this.getSelectedDebtorId());
                            this.subFTInvSetDepoRec.setValue(rowIndex, "invRate", this.subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                        }
                    }
                } else if ("sTranType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        this.clearMainFooter(rowIndex);
                        if (this.subFTInvSetDepoRec.getString(rowIndex, "settleType").equals("deposit") && this.subFTInvSetDepoRec.getString(rowIndex, "sTranType").isEmpty()) {
                            this.setAITypeDefaultCur(this.subFTInvSetDepoRec, rowIndex, this.getSelectedAIType(), this.getSelectedDebtorId());
                            this.subFTInvSetDepoRec.setValue(rowIndex, "invRate", this.subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                        }
                    }
                } else if ("settle".equals(columnName)) {
                    // Ticking settle fills the amount through autoSettleTopDown and then
                    // recalculates the discount. Unticking zeroes all six amount and discount
                    // columns.
                    if (this.subFTInvSetDepoRec.getBoolean(rowIndex, "settle")) {
                        this.autoSettleTopDown(rowIndex);
                        this.reCalEarlyDiscountAmt(rowIndex);
                    } else {
                        this.subFTInvSetDepoRec.setDouble(rowIndex, "amt", (double)0.0F);
                        this.subFTInvSetDepoRec.setDouble(rowIndex, "domAmt", (double)0.0F);
                        this.subFTInvSetDepoRec.setDouble(rowIndex, "curDomAmt", (double)0.0F);
                        this.subFTInvSetDepoRec.setDouble(rowIndex, "eDiscAmt", (double)0.0F);
                        this.subFTInvSetDepoRec.setDouble(rowIndex, "domEDiscAmt", (double)0.0F);
                        this.subFTInvSetDepoRec.setDouble(rowIndex, "curDomEDiscAmt", (double)0.0F);
                    }
                } else if ("amt".equals(columnName)) {
                    // settle follows amt > 0. domAmt is recomputed as amt times invRate, or times
                    // rate for a deposit with no transaction, unless domestic editing is allowed
                    // and the row is still within tolerance. For example, amt 100 at invRate 7.8
                    // gives 780.
                    this.subFTInvSetDepoRec.setBoolean(rowIndex, "settle", this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") > (double)0.0F);
                    if ("invoice".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "invRate", "domAmt")) {
                            double domAmt = (double)0.0F;
                            domAmt = MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal());
                            this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", domAmt);
                        }

                        this.reCalEarlyDiscountAmt(rowIndex);
                    } else if (this.subFTInvSetDepoRec.getLong(rowIndex, "sTranId") != 0L) {
                        if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "invRate", "domAmt")) {
                            this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal()));
                        }
                    } else if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "rate", "domAmt")) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }

                    // curDomAmt is recomputed from amt and rate only when it has drifted beyond
                    // tolerance.
                    if (FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "rate", "curDomAmt")) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }
                } else if ("domAmt".equals(columnName)) {
                    // An edited domAmt drives amt the other way, dividing by invRate, or by rate
                    // for a deposit with no transaction. For example, 780 at 7.8 gives 100.
                    this.subFTInvSetDepoRec.setBoolean(rowIndex, "settle", this.subFTInvSetDepoRec.getDouble(rowIndex, "domAmt") > (double)0.0F);
                    if ("invoice".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "invRate", "domAmt")) {
                            this.subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "domAmt") / this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal()));
                        }

                        this.reCalEarlyDiscountAmt(rowIndex);
                    } else if (this.subFTInvSetDepoRec.getLong(rowIndex, "sTranId") != 0L) {
                        if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "invRate", "domAmt")) {
                            this.subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "domAmt") / this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal()));
                        }
                    } else if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "rate", "domAmt")) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "domAmt") / this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }

                    if (FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "rate", "curDomAmt")) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }
                } else if ("curDomAmt".equals(columnName)) {
                    // An edited curDomAmt sets amt to curDomAmt divided by rate when out of
                    // tolerance, then recomputes domAmt from that amt.
                    this.subFTInvSetDepoRec.setBoolean(rowIndex, "settle", this.subFTInvSetDepoRec.getDouble(rowIndex, "domAmt") > (double)0.0F);
                    if (FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "rate", "curDomAmt")) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "amt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "curDomAmt") / this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }

                    if ("invoice".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "invRate", "domAmt")) {
                            double domAmt = (double)0.0F;
                            domAmt = MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal());
                            this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", domAmt);
                        }

                        this.reCalEarlyDiscountAmt(rowIndex);
                    } else if (this.subFTInvSetDepoRec.getLong(rowIndex, "sTranId") != 0L) {
                        if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "invRate", "domAmt")) {
                            this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal()));
                        }
                    } else if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTInvSetDepoRec, rowIndex, "amt", "rate", "domAmt")) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }
                } else if ("curId".equals(columnName)) {
                    // A new currency takes the document date's rate, and a deposit copies it into
                    // invRate. A deposit with no transaction also gets domAmt and a generated lot
                    // when it has none. Currency 0 clears the lot.
                    long curId = ConvertLib.toLong(vce.getNewValue());
                    this.subFTInvSetDepoRec.setDouble(rowIndex, "rate", this.getRate(curId));
                    if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "invRate", this.subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                    }

                    if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType")) && this.subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0L) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                        if (this.subFTInvSetDepoRec.getValueStr(rowIndex, "lot").isEmpty()) {
                            String[] chkFields = new String[]{"sTranId", "AIType", "settleAIId"};
                            this.subFTInvSetDepoRec.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, this.subFTInvSetDepoRec, null, "lot", chkFields));
                        }
                    }

                    this.subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    if (curId == 0L) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "lot", "");
                    }
                } else if ("rate".equals(columnName)) {
                    // A new rate refreshes the current-rate amount and discount. A deposit also
                    // copies the rate to invRate, and one with no transaction gets domAmt from it.
                    if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "invRate", this.subFTInvSetDepoRec.getValue(rowIndex, "rate"));
                    }

                    if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType")) && this.subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0L) {
                        this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }

                    this.subFTInvSetDepoRec.setValue(rowIndex, "curDomAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "amt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    this.subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                } else if ("eDiscAmt".equals(columnName)) {
                    // The discount's domestic value uses the invoice rate, and its current-rate
                    // value uses the document date's rate.
                    this.subFTInvSetDepoRec.setValue(rowIndex, "domEDiscAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), this.getAmtDecimal()));
                    this.subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", MathLib.round(this.subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * this.subFTInvSetDepoRec.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                } else if ("sTranId".equals(columnName)) {
                    // Clearing the transaction clears the row. A picked oldso deposit or one of
                    // the four invoice types is filled from the lookup result for the selected
                    // debtor.
                    if (this.subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0L) {
                        this.clearMainFooter(rowIndex);
                    } else if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                        if ("oldso".equals(this.subFTInvSetDepoRec.getString(rowIndex, "sTranType"))) {
                            this.assign_footer_deposit(myTable, rowIndex, this.selectedAIType, this.selectedDebtorId, this.selectedDebtorVirDeptId);
                        }
                    } else if (MacUtil.isIn(this.subFTInvSetDepoRec.getString(rowIndex, "sTranType"), new String[]{"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {
                        this.assign_footer_invoice(myTable, rowIndex, this.selectedAIType, this.selectedDebtorId, this.selectedDebtorVirDeptId);
                    }
                } else if ("AIId".equals(columnName)) {
                    this.subFTInvSetDepoRec.getLong(rowIndex, "settleAIId");

                    // A changed debtor clears the row, including its names. The new AIId is then
                    // set and settleAIId becomes the selected debtor.
                    if (this.subFTInvSetDepoRec.getLong(rowIndex, "AIId") != ConvertLib.toLong(vce.getOldValue())) {
                        this.clearMainFooter(rowIndex, true);
                    }

                    this.subFTInvSetDepoRec.setLong(rowIndex, "AIId", ConvertLib.toLong(vce.getNewValue()));
                    this.subFTInvSetDepoRec.setLong(rowIndex, "settleAIId", this.selectedDebtorId);
                    // The name comes from the lookup result's first row, preferring the localized
                    // desc__lang over desc.
                    if (!StringLib.isEmpty(myTable.getString(1, "desc__lang"))) {
                        this.subFTInvSetDepoRec.setString(rowIndex, "AIName", myTable.getString(1, "desc__lang"));
                    } else {
                        this.subFTInvSetDepoRec.setString(rowIndex, "AIName", myTable.getString(1, "desc"));
                    }

                    this.subFTInvSetDepoRec.setString(rowIndex, "settleAIName", this.getDebtorName(this.selectedAIType, this.selectedDebtorId));
                }

                // A row whose settling debtor is not yet listed in multirecdebtor adds that
                // debtor.
                if (rowIndex > 0 && this.subFTInvSetDepoRec.getLong(rowIndex, "AIId") > 0L && !this.isAIExists(this.subFTInvSetDepoRec.getString(rowIndex, "AIType"), this.subFTInvSetDepoRec.getLong(rowIndex, "settleAIId"), this.subFTInvSetDepoRec.getLong(rowIndex, "settleVirDeptId"))) {
                    this.addDebtorDetails(this.subFTInvSetDepoRec.getString(rowIndex, "AIType"), this.subFTInvSetDepoRec.getLong(rowIndex, "settleAIId"), this.subFTInvSetDepoRec.getString(rowIndex, "settleAIName"), this.subFTInvSetDepoRec.getLong(rowIndex, "settleVirDeptId"));
                }

                // An edit on the last row asks the grid to add a blank row after it.
                if (rowIndex == this.getTableModel("subFTInvSetDepoRec").getRowCount()) {
                    eTable.setTriggerAddRow(true);
                }

                // Only the selected debtor's totals are recalculated, and the settled-row count is
                // refreshed.
                this.updateDebtorDetails(this.selectedAIType, this.selectedDebtorId, this.selectedDebtorVirDeptId, false, true);
                this.calRecordCount();
            } else if ("subFTDepoUsed".equals(id)) {
                // depoAmt drives domDepoAmt through depositRate and curDomDepoAmt through rate.
                // Each is recomputed unless domestic editing is allowed and the value is still
                // within tolerance.
                if ("depoAmt".equals(columnName)) {
                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "depositRate", "domDepoAmt")) {
                        this.subFTDepoUsed.setValue(rowIndex, "domDepoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "depoAmt") * this.subFTDepoUsed.getDouble(rowIndex, "depositRate"), this.getAmtDecimal()));
                    }

                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "rate", "curDomDepoAmt")) {
                        this.subFTDepoUsed.setValue(rowIndex, "curDomDepoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "depoAmt") * this.subFTDepoUsed.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }
                } else if ("domDepoAmt".equals(columnName)) {
                    // An edited domDepoAmt sets depoAmt to domDepoAmt divided by depositRate, then
                    // refreshes curDomDepoAmt from it.
                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "depositRate", "domDepoAmt")) {
                        this.subFTDepoUsed.setValue(rowIndex, "depoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "domDepoAmt") / this.subFTDepoUsed.getDouble(rowIndex, "depositRate"), this.getAmtDecimal()));
                    }

                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "rate", "curDomDepoAmt")) {
                        this.subFTDepoUsed.setValue(rowIndex, "curDomDepoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "depoAmt") * this.subFTDepoUsed.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }
                } else if ("curDomDepoAmt".equals(columnName)) {
                    // An edited curDomDepoAmt sets depoAmt to curDomDepoAmt divided by rate, then
                    // refreshes domDepoAmt at depositRate.
                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "rate", "curDomDepoAmt")) {
                        this.subFTDepoUsed.setValue(rowIndex, "depoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "curDomDepoAmt") / this.subFTDepoUsed.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }

                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "depositRate", "domDepoAmt")) {
                        this.subFTDepoUsed.setValue(rowIndex, "domDepoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "depoAmt") * this.subFTDepoUsed.getDouble(rowIndex, "depositRate"), this.getAmtDecimal()));
                    }
                } else if ("sTranId".equals(columnName)) {
                    // Clearing the transaction clears the row. A picked one is filled from the
                    // lookup result for the selected debtor.
                    if (this.subFTDepoUsed.getLong(rowIndex, "sTranId") == 0L) {
                        this.clearDepoFooter(rowIndex);
                    } else {
                        this.assign_depoUsedFooter(myTable, rowIndex, this.selectedAIType, this.selectedDebtorId, this.selectedDebtorVirDeptId);
                    }
                } else if ("AIId".equals(columnName)) {
                    // A changed source debtor clears the row. The row is then applied to the
                    // selected debtor, with that debtor's name.
                    if (this.subFTDepoUsed.getLong(rowIndex, "AIId") != ConvertLib.toLong(vce.getOldValue())) {
                        this.clearDepoFooter(rowIndex);
                    }

                    this.subFTDepoUsed.setLong(rowIndex, "AIId", ConvertLib.toLong(vce.getNewValue()));
                    if (!StringLib.isEmpty(myTable.getString(1, "desc__lang"))) {
                        this.subFTDepoUsed.setString(rowIndex, "AIName", myTable.getString(1, "desc__lang"));
                    } else {
                        this.subFTDepoUsed.setString(rowIndex, "AIName", myTable.getString(1, "desc"));
                    }

                    this.subFTDepoUsed.setLong(rowIndex, "applyAIId", this.selectedDebtorId);
                    this.subFTDepoUsed.setString(rowIndex, "applyAIName", this.getDebtorName(this.selectedAIType, this.selectedDebtorId));
                } else if ("rate".equals(columnName) && (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), this.subFTDepoUsed, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
                    this.subFTDepoUsed.setValue(rowIndex, "curDomDepoAmt", MathLib.round(this.subFTDepoUsed.getDouble(rowIndex, "depoAmt") * this.subFTDepoUsed.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                }

                if (rowIndex == this.getTableModel("subFTDepoUsed").getRowCount()) {
                    eTable.setTriggerAddRow(true);
                }

                // Every debtor's totals are recalculated, because a deposit row can belong to a
                // debtor other than the one selected.
                this.updateDebtorDetails("", 0L, 0L, true, true);
            } else if ("multirecdebtor".equals(id)) {
                SqlTable multirecdebtor = this.getDebtorDetails();
                long curAIId = multirecdebtor.getLong(rowIndex, "AIId");
                String curAITypeName = multirecdebtor.getString(rowIndex, "AIType");
                long curVirDeptId = multirecdebtor.getLong(rowIndex, "virDeptId");
                // Only one debtor row may be expanded. The first other ticked row is unticked, the
                // current working rows are written back, and then the new debtor's rows are
                // loaded, or the grids are emptied when the row is unticked.
                if ("showDetails".equals(columnName)) {
                    for(int i = 1; i <= multirecdebtor.size(); ++i) {
                        if (i != rowIndex && multirecdebtor.getBoolean(i, "showDetails")) {
                            multirecdebtor.setBoolean(i, "showDetails", false);
                            eTable.fireTableRowUpdate(this.getTableModel("multirecdebtor").getRowId(i));
                            break;
                        }
                    }

                    this.updateCurrentUIFooterToDBTable();
                    if (ConvertLib.toBoolean(vce.getNewValue())) {
                        this.setSelectedDebtorRow(rowIndex);
                        this.refreshUIFooterData(curAITypeName, curAIId, curVirDeptId);
                    } else {
                        this.setSelectedDebtorRow(0);
                        this.refreshUIFooterData("", 0L, 0L);
                    }
                } else if ("retAmt".equals(columnName)) {
                    // Editing the received amount refreshes the row's diffAmt.
                    multirecdebtor.setDouble(rowIndex, "diffAmt", this.calDebtorDebitAmt(curAITypeName, curAIId, curVirDeptId));
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                } else if ("AIId".equals(columnName)) {
                    // The old debtor's dbt rows are deleted first, as changeIndividualInfo would move
                    // them to the new debtor; it then rekeys the footer-to-debtor link from the old id
                    // to the new one. changeShowDetails then keeps the expanded-row selection
                    // consistent with the edited row.
                    if (ConvertLib.toLong(vce.getOldValue()) != 0L) {
                        this.deleteDBDbt(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId);
                    }
                    this.changeIndividualInfo(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId, curAITypeName, ConvertLib.toLong(vce.getNewValue()), curVirDeptId);
                    this.changeShowDetails(this.selectedDebtorRow, rowIndex);
                    if (ConvertLib.toLong(vce.getOldValue()) != 0L) {
                        this.deleteDBDepo(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId);
                        this.deleteDBMainFooter(curAITypeName, ConvertLib.toLong(vce.getOldValue()), curVirDeptId);
                        this.refreshUIFooterData("", 0L, 0L);
                        this.clearDebtorDetailsOtherFields(rowIndex);
                        this.getDebtorDetails().setValue(rowIndex, "dbtIndex", 0);
                    }

                    // A debtor cleared to 0 loses its name as well.
                    if (ConvertLib.toLong(vce.getNewValue()) == 0L) {
                        multirecdebtor.setString(rowIndex, "AIName", "");
                    }

                    // Scope for load_OSInvoiceAndDeposit: every transaction type of this debtor's
                    // type.
                    this.sTranType = "";
                    this.debtorType = curAITypeName;
                    boolean loadGroupCo = multirecdebtor.getBoolean(rowIndex, "loadGroupCo");
                    // The lookup can return several debtors. Each distinct id is processed in
                    // turn: the first fills the edited row and each later one adds a debtor row.
                    SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(myTable, new String[]{"id"});
                    // Duplicate messages are silenced while the records load and switched back on
                    // at the end.
                    this.setVariable("needShowDuplicated", false);
                    if (aiDistinctTable != null && aiDistinctTable.size() > 0) {
                        if (this.subFTInvSetDepoRec != null) {
                            for(int i = 1; i <= aiDistinctTable.size(); ++i) {
                                this.debtorId = aiDistinctTable.getLong(i, "id");
                                // For each debtor, its outstanding invoices and deposits are
                                // loaded, and checkDuplicated is called with no target table.
                                SqlTable outStandDeposit = this.load_OSInvoiceAndDeposit(loadGroupCo);
                                this.checkDuplicated(this.getMainFooter(), this.subFTInvSetDepoRec, outStandDeposit, null, rowIndex);
                                // A row with no department takes the first loaded record's
                                // virDeptId.
                                if (outStandDeposit != null && outStandDeposit.size() > 0 && curVirDeptId == 0L && outStandDeposit.isFieldExist("virDeptId")) {
                                    curVirDeptId = outStandDeposit.getLong(1, "virDeptId");
                                }

                                boolean isDebtorExists = false;
                                // The first id is checked against the other debtor rows. A later
                                // id only needs isAIExists, because its row does not exist yet.
                                if (i == 1) {
                                    for(int debtorTableCounter = 1; debtorTableCounter <= multirecdebtor.size(); ++debtorTableCounter) {
                                        if (debtorTableCounter != rowIndex && multirecdebtor.getLong(debtorTableCounter, "AIId") == this.debtorId && multirecdebtor.getString(debtorTableCounter, "AIType").equals(this.debtorType) && multirecdebtor.getLong(debtorTableCounter, "virDeptId") == curVirDeptId) {
                                            // When the first id is already listed on another row,
                                            // this row's AIId is set back to 0 if this row has a
                                            // department.
                                            if (multirecdebtor.getLong(rowIndex, "virDeptId") != 0L) {
                                                multirecdebtor.setValue(rowIndex, "AIId", 0L);
                                            }

                                            isDebtorExists = true;
                                            break;
                                        }
                                    }
                                } else if (this.isAIExists(this.debtorType, this.debtorId, curVirDeptId)) {
                                    isDebtorExists = true;
                                }

                                if (!isDebtorExists) {
                                    if (i != 1) {
                                        // Each later id needs a new grid row. If the add is
                                        // refused, that id is skipped.
                                        boolean flag = this.getTableModel("multirecdebtor").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                        if (!flag) {
                                            continue;
                                        }

                                        rowIndex = eTable.getNewIndex();
                                    }

                                    multirecdebtor.setValue(rowIndex, "AIId", this.debtorId);
                                    multirecdebtor.setValue(rowIndex, "AIName", this.getDebtorName(this.debtorType, this.debtorId));
                                    multirecdebtor.setValue(rowIndex, "AIType", this.debtorType);
                                    multirecdebtor.setValue(rowIndex, "virDeptId", curVirDeptId);
                                    multirecdebtor.setValue(rowIndex, "loadGroupCo", loadGroupCo);
                                    // the customer's first bank account, as the single receipt takes it
                                    List<FormatCond> bankConds = ListLib.newList();
                                    bankConds.add(ErpQueryUtil.simpleCond("hId", "=", this.debtorId + ""));
                                    bankConds.add(ErpQueryUtil.simpleCond("itemNo = 1"));
                                    SqlTable bank = ErpQueryUtil.searchWsData("cusbank", null, bankConds);
                                    if (bank != null && bank.size() > 0) {
                                        multirecdebtor.setValue(rowIndex, "bkopNoId", bank.getLong(1, "id"));
                                        multirecdebtor.setValue(rowIndex, "bkopAc", bank.getString(1, "bkopAc"));
                                    }
                                    // The first deposit-used working row, when there is one, takes
                                    // the department, and the selected debtor's department is set
                                    // to it.
                                    if (this.subFTDepoUsed.size() > 0) {
                                        this.subFTDepoUsed.setValue(1, "applyVirDeptId", curVirDeptId);
                                    }
                                    this.setSelectedDebtorVirDeptId(curVirDeptId);
                                    // Each loaded record is placed through assign_footer_invoice
                                    // or assign_footer_deposit, which write to the working grid
                                    // when this debtor is the selected one and to the stored table
                                    // otherwise.
                                    if (outStandDeposit != null && outStandDeposit.size() > 0) {
                                        for(int j = 1; j <= outStandDeposit.size(); ++j) {
                                            String settleType = outStandDeposit.getString(j, "settleType");
                                            SqlTable copiedRow = SqlTableLib.copyRow(j, outStandDeposit);
                                            if ("invoice".equals(settleType)) {
                                                this.assign_footer_invoice(copiedRow, this.debtorType, this.debtorId, curVirDeptId);
                                            } else if ("deposit".equals(settleType)) {
                                                this.assign_footer_deposit(copiedRow, this.debtorType, this.debtorId, curVirDeptId);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                    }

                    // When the edited debtor is the selected one, each working grid gets a blank
                    // row if it has none, so the user can keep adding.
                    if (this.getSelectedDebtorId() == this.debtorId) {
                        if (this.getLastBlankRowIndex(this.subFTInvSetDepoRec, "AIId") <= 0) {
                            EditTable depoRecETable = (EditTable)WebUtil.findComponent("subFTInvSetDepoRec");
                            this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(depoRecETable, TableAction.ActionType.addRow);
                            MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                        }

                        if (this.getLastBlankRowIndex(this.subFTDepoUsed, "AIId") <= 0) {
                            EditTable depoUsedETable = (EditTable)WebUtil.findComponent("subFTDepoUsed");
                            this.getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);
                            MacWebUtil.reloadEditTable("subFTDepoUsed");
                        }
                    }

                    this.setVariable("needShowDuplicated", true);
                } else if ("AIType".equals(columnName)) {
                    // A type change moves the receipt lines to the new type, then deletes the old
                    // type's stored rows and lines and resets the row to an empty debtor.
                    this.changeIndividualInfo(ConvertLib.toString(vce.getOldValue()), curAIId, curVirDeptId, ConvertLib.toString(vce.getNewValue()), curAIId, curVirDeptId);
                    this.changeShowDetails(this.selectedDebtorRow, rowIndex);
                    String oldAIType = ConvertLib.toString(vce.getOldValue());
                    long aiId = this.getDebtorDetails().getLong(rowIndex, "AIId");
                    long virDeptId = this.getDebtorDetails().getLong(rowIndex, "virDeptId");
                    this.deleteDBDepo(oldAIType, aiId, virDeptId);
                    this.deleteDBMainFooter(oldAIType, aiId, virDeptId);
                    this.refreshUIFooterData("", 0L, 0L);
                    this.clearDebtorDetailsOtherFields(rowIndex);
                    this.deleteDBDbt(oldAIType, aiId, virDeptId);
                    this.getDebtorDetails().setValue(rowIndex, "dbtIndex", 0);
                    this.getDebtorDetails().setValue(rowIndex, "AIId", 0);
                    this.getDebtorDetails().setValue(rowIndex, "AIName", "");
                    this.getDebtorDetails().setValue(rowIndex, "virDeptId", 0L);
                    this.getDebtorDetails().setValue(rowIndex, "recId", 0);
                    this.getDebtorDetails().setValue(rowIndex, "loadGroupCo", false);
                } else if ("loadGroupCo".equals(columnName)) {
                    // Unticking loadGroupCo removes rows of the same type that belong to another
                    // debtor. They are removed from the working tables when this row is selected
                    // and from the stored tables otherwise.
                    if (!ConvertLib.toBoolean(vce.getNewValue())) {
                        SqlTable settleFooter;
                        SqlTable depoInfoFooter;
                        if (this.selectedDebtorRow == rowIndex) {
                            settleFooter = this.subFTInvSetDepoRec;
                            depoInfoFooter = this.subFTDepoUsed;
                            MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                            MacWebUtil.reloadEditTable("subFTDepoUsed");
                        } else {
                            settleFooter = this.getMainFooter();
                            depoInfoFooter = this.getDepo();
                        }

                        if (settleFooter != null && settleFooter.size() > 0) {
                            ITableDelete settleFooterDelete = new TableDeleteAdapter(settleFooter) {
                                public boolean condition() {
                                    return settleFooter.getLong(this.srcRow, "AIId") != curAIId && settleFooter.getString(this.srcRow, "AIType").equals(curAITypeName);
                                }
                            };
                            settleFooterDelete.action();
                        }

                        if (depoInfoFooter != null && depoInfoFooter.size() > 0) {
                            ITableDelete depoInfoDelete = new TableDeleteAdapter(depoInfoFooter) {
                                public boolean condition() {
                                    return depoInfoFooter.getLong(this.srcRow, "AIId") != curAIId && depoInfoFooter.getString(this.srcRow, "AIType").equals(curAITypeName);
                                }
                            };
                            depoInfoDelete.action();
                        }
                    }
                } else if ("virDeptId".equals(columnName)) {
                    // A department change rekeys the receipt lines and reselects the row. The
                    // working grids are emptied where the department is used for source ids or for
                    // deposits.
                    this.changeIndividualInfo(curAITypeName, curAIId, ConvertLib.toLong(vce.getOldValue()), curAITypeName, curAIId, ConvertLib.toLong(vce.getNewValue()));
                    this.changeShowDetails(this.selectedDebtorRow, rowIndex);
                    this.setSelectedDebtorVirDeptId(ConvertLib.toLong(vce.getNewValue()));
                    if (VirDeptUtil.enableVirDept(this.getBeId()) && FinanceUtil.useVirDeptSourceId(this.getBeId())) {
                        this.clearCurSettlementFooter();
                    }

                    if (VirDeptUtil.enableVirDept(this.getBeId()) && FinanceUtil.useVirDeptDepo(this.getBeId())) {
                        this.clearCurDepoUseFooter();
                    }
                } else if ("curId".equals(columnName)) {
                    // A picked currency takes the document date's rate. c_d 1 recomputes crAmt and
                    // c_d -1 recomputes drAmt, as amt times rate.
                    SqlTable dcurList = eTable.getLookupResult();
                    if (dcurList != null && dcurList.size() > 0) {
                        long curId = (Long)vce.getNewValue();
                        multirecdebtor.setDouble(rowIndex, "rate", this.getRate(curId));
                        if (multirecdebtor.getInteger(rowIndex, "c_d") == 1) {
                            multirecdebtor.setValue(rowIndex, "crAmt", MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                        } else if (multirecdebtor.getInteger(rowIndex, "c_d") == -1) {
                            multirecdebtor.setValue(rowIndex, "drAmt", MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                        }
                    }
                } else if ("rate".equals(columnName)) {
                    if (multirecdebtor.getInteger(rowIndex, "c_d") == 1) {
                        multirecdebtor.setValue(rowIndex, "crAmt", MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    } else if (multirecdebtor.getInteger(rowIndex, "c_d") == -1) {
                        multirecdebtor.setValue(rowIndex, "drAmt", MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                    }
                } else if ("amt".equals(columnName)) {
                    // The amount goes to crAmt when c_d is 1 and to drAmt otherwise, and the other
                    // column is zeroed. For example, amt 50 at rate 2 with c_d -1 gives drAmt 100.
                    String crDrField = "crAmt";
                    if (multirecdebtor.getInteger(rowIndex, "c_d") == 1) {
                        multirecdebtor.setValue(rowIndex, "drAmt", 0);
                    } else {
                        crDrField = "drAmt";
                        multirecdebtor.setValue(rowIndex, "crAmt", 0);
                    }

                    multirecdebtor.setValue(rowIndex, crDrField, MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                } else if (eTable.getCellColumnName().equals("drAmt")) {
                    // Typing a debit sets c_d to -1 and zeroes the credit, then derives amt as
                    // drAmt divided by rate unless the row is within tolerance. The credit branch
                    // below mirrors this with c_d 1.
                    multirecdebtor.setValue(rowIndex, "crAmt", 0);
                    multirecdebtor.setValue(rowIndex, "c_d", -1);
                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), multirecdebtor, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt")) {
                        multirecdebtor.setValue(rowIndex, "amt", MathLib.round(multirecdebtor.getDouble(rowIndex, "drAmt") / multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                        MacWebUtil.runUdfUpdate(eTable, "amt", this.getModuleController());
                    }
                } else if (eTable.getCellColumnName().equals("crAmt")) {
                    multirecdebtor.setValue(rowIndex, "drAmt", 0);
                    multirecdebtor.setValue(rowIndex, "c_d", 1);
                    if (!FinanceUtil.isAllowEditDomAmt(this.getBeId()) || FinanceUtil.isAllowEditDomAmt(this.getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(this.getBeId(), multirecdebtor, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt")) {
                        multirecdebtor.setValue(rowIndex, "amt", MathLib.round(multirecdebtor.getDouble(rowIndex, "crAmt") / multirecdebtor.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
                        MacWebUtil.runUdfUpdate(eTable, "amt", this.getModuleController());
                    }
                } else if ("bkopNoId".equals(columnName)) {
                    // The bank account text is taken from the cusbank record of the picked id.
                    SqlTable bankInfo = ErpQueryUtil.searchData("cusbank", (Long)vce.getNewValue());
                    if (bankInfo != null && bankInfo.size() > 0) {
                        multirecdebtor.setValue(rowIndex, "bkopAc", bankInfo.getValue(1, "bkopAc"));
                    }
                } else if ("slmId".equals(columnName)) {
                    SqlTable slmInfo = eTable.getLookupResult();
                    if (slmInfo != null && slmInfo.size() > 0) {
                        multirecdebtor.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                    } else {
                        multirecdebtor.setValue(rowIndex, "slmDesc", "");
                    }
                } else if ("accId".equals(columnName)) {
                    // A picked account loads its details through getAccountList. If the row still
                    // has amount 0 with a currency and a rate, autoSettleBottomUp fills an amount
                    // that balances the debtor. Clearing the account clears its dependent fields.
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        MacBeanUtil.getAccountList(this.getTableModel("multirecdebtor"), multirecdebtor, "multirecdebtor", accInfo, eTable, rowIndex, "accId", "accDesc", this.getBeId(), this.getMainData().getValueStr(1, "tDate"));
                        if (multirecdebtor.getDouble(rowIndex, "amt") == (double)0.0F && multirecdebtor.getLong(rowIndex, "curId") > 0L && multirecdebtor.getDouble(rowIndex, "rate") > (double)0.0F) {
                            multirecdebtor.setValue(rowIndex, "amt", 0);
                            multirecdebtor.setValue(rowIndex, "drAmt", 0);
                            multirecdebtor.setValue(rowIndex, "crAmt", 0);
                            this.autoSettleBottomUp(rowIndex);
                        }
                    } else {
                        multirecdebtor.setValue(rowIndex, "aDesc", "");
                        multirecdebtor.setValue(rowIndex, "slmId", 0L);
                        multirecdebtor.setValue(rowIndex, "slmDesc", "");
                        multirecdebtor.setValue(rowIndex, "isFixedCur", false);
                    }
                } else if ("accDesc".equals(columnName)) {
                    // ".." copies the account code from the row above and "//" copies it from the
                    // first row. The code is then resolved to an accId.
                    multirecdebtor.setValue(rowIndex, "accDesc", vce.getNewValue());
                    if (vce.getNewValue().equals("..")) {
                        if (rowIndex > 1) {
                            multirecdebtor.setValue(rowIndex, "accDesc", multirecdebtor.getValue(rowIndex - 1, "accDesc"));
                        }
                    } else if (vce.getNewValue().equals("//")) {
                        multirecdebtor.setValue(rowIndex, "accDesc", multirecdebtor.getValue(1, "accDesc"));
                    }

                    MacBeanUtil.loadAccIdFromBjm(multirecdebtor, "multirecdebtor", rowIndex, "accId", "accDesc", this.getCoaSetId(), null, this.getBeId());
                } else if ("calculate".equals(columnName) && ConvertLib.toBoolean(vce.getNewValue()) && multirecdebtor.getLong(rowIndex, "curId") > 0L && multirecdebtor.getDouble(rowIndex, "rate") > (double)0.0F) {
                    multirecdebtor.setValue(rowIndex, "amt", 0);
                    multirecdebtor.setValue(rowIndex, "drAmt", 0);
                    multirecdebtor.setValue(rowIndex, "crAmt", 0);
                    this.autoSettleBottomUp(rowIndex);
                }

                // Edits to shared columns and to the debtor key are copied to the receipt line
                // through updateDbt.
                if (columnName != null && (this.dbtFields.contains(columnName) || isIn(columnName, new String[]{"AIId", "AIType", "virDeptId"}))) {
                    this.updateDbt(rowIndex);
                }

                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
            }
        }

    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if ("subFTInvSetDepoRec".equals(tableName)) {
            if (columnName.matches("AI\\d+$")) {
                if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                    return true;
                } else if ("invoice".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                    return false;
                }
            }
            // A deposit row with isRef true is fully locked.
            if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType")) && this.subFTInvSetDepoRec.getBoolean(rowIndex, "isRef")) {
                return false;
            }
            // The currency can be chosen only on a deposit with no source type. The rate can be
            // edited only for a foreign currency.
            if (this.isIn(columnName, "curId")) {

                return "deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))
                        && "".equals(this.subFTInvSetDepoRec.getString(rowIndex, "sTranType"));
            } else if (this.isIn(columnName, "rate")) {
                return this.subFTInvSetDepoRec.getLong(rowIndex, "curId") != getDomCurId();
            } else if (this.isIn(columnName, "eDiscAmtMax", "eDiscAmtUsed", "eDiscAmtAvail", "eDiscAmt", "domEDiscAmt")) {
                if ("deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                    return false;
                }
                if (this.isIn(columnName, "eDiscAmt")) {
                    return this.subFTInvSetDepoRec.getValue(rowIndex, "cpDate") != null
                            && ((Date) this.subFTInvSetDepoRec.getValue(rowIndex, "cpDate")).compareTo((Date) this.getMainData().getValue(1, "tDate")) >= 0;
                }
            } else if ("sTranId".equals(columnName)) {
                // The transaction needs the parent's approval, a selected debtor and a transaction
                // type. Deposits can be linked only for cus rows and only while the ce01_trdg app
                // is present.
                boolean isContinue = super.footerCellEditable(tableName, rowIndex, columnName);
                if (!isContinue) {
                    return false;
                }
                if (this.selectedDebtorId <= 0) {
                    return false;
                }
                if (!"deposit".equals(this.subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
                    if ("".equals(this.subFTInvSetDepoRec.getString(rowIndex, "sTranType"))) {
                        return false;
                    }
                    return true;
                } else {
                    if ("".equals(this.subFTInvSetDepoRec.getString(rowIndex, "sTranType"))) {
                        return false;
                    }
                    return "cus".equals(this.subFTInvSetDepoRec.getString(rowIndex, "AIType")) && AppManager.getApp("ce01_trdg") != null;
                }
            } else if ("AIId".equals(columnName)) {
                // A settlement row's debtor, and its transaction type, can be set only after a
                // debtor is selected.
                if (this.getSelectedDebtorId() > 0) {
                    return true;
                } else {
                    return false;
                }
            } else if ("sTranType".equals(columnName)) {
                if (this.selectedDebtorId <= 0) {
                    return false;
                }
            }
        } else if ("subFTDepoUsed".equals(tableName)) {
            // Deposit-used grid. The rate is open for a foreign currency, and domDepoAmt is open
            // only when domestic editing is allowed.
            if (this.isIn(columnName, "rate")) {
                return this.subFTDepoUsed.getLong(rowIndex, "curId") != getDomCurId();
            } else if ("domDepoAmt".equals(columnName)) {
                return FinanceUtil.isAllowEditDomAmt(getBeId());
            }
        } else if ("multirecdebtor".equals(tableName)) {
            SqlTable multirecdebtor = getDebtorDetails();
            // Debtor table. loadGroupCo needs group companies enabled, the rate needs a foreign
            // currency, the currency must not be fixed by the account, and the settlement method
            // needs an account.
            if ("loadGroupCo".equals(columnName)) {
                return MacUtil.isEnabledGroupCo(getBeId());
            } else if ("rate".equals(columnName)) {
                return multirecdebtor.getLong(rowIndex, "curId") != MacUtil.getDomCurId(Long.valueOf(getBeId()));
            } else if ("curId".equals(columnName)) {
                return !multirecdebtor.getBoolean(rowIndex, "isFixedCur");
            } else if ("slmId".equals(columnName)) {
                return multirecdebtor.getLong(rowIndex, "accId") != 0;
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public String getFooterCellStyleClass(String tableName, int rowIndex, String columnName) {
        return super.getFooterCellStyleClass(tableName, rowIndex, columnName);
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        // Deleting a debtor row removes its stored settlements, deposits and receipt lines. If
        // that row was selected, the selection and the working grids are cleared.
        if (tableName.equals("multirecdebtor")) {
            SqlTable multirecdebtor = getDebtorDetails();
            long aiId = multirecdebtor.getLong(rowIndex, "AIId");
            String aiType = multirecdebtor.getString(rowIndex, "AIType");
            long virDeptId = multirecdebtor.getLong(rowIndex, "virDeptId");
            this.deleteDBDepo(aiType, aiId, virDeptId);
            this.deleteDBMainFooter(aiType, aiId, virDeptId);
            this.deleteDBDbt(aiType, aiId, virDeptId);

            if (getSelectedDebtorRow() == rowIndex) {
                this.setSelectedDebtorRow(0);
                refreshUIFooterData("", 0, 0);
            }
            MacWebUtil.reloadEditTable("subFTDepoUsed");
            MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        // Removing a working row changes totals, so every debtor is recalculated. The settled-row
        // count is refreshed for any table.
        if ("subFTInvSetDepoRec".equals(tableName) || "subFTDepoUsed".equals(tableName)) {
            this.updateAllDebtorDetails();
            MacWebUtil.reloadEditTable("multirecdebtor");
        }
        calSummaryFields();
    }

    public void updateLabel() {
        // Each caption is a message followed by the domestic symbol in brackets. For example, a
        // symbol $ gives "<settled amount>($)". The curDom variants add the exchange-rate text.
        String sym = getDomSym();
        this.setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
        this.setCurDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
        this.setFooterAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ")");
        this.setFooterCurDomAmtLabel(CawGlobal.getMess("ce01_ac.settledAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
        this.setFooterDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ")");
        this.setFooterCurDomEdiscAmtLabel(CawGlobal.getMess("ce01_ac.eDiscAmt") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
    }

    public String getDomSym() {
        // Looks the symbol up by the domestic currency id through the web-service search, and
        // returns "" when there is no domestic currency or no record.
        String curSym = "";
        if (getDomCurId() != 0) {
            SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
            if (cur != null && cur.size() > 0) {
                curSym = cur.getValueStr(1, "sym");
            }
        }
        return curSym;
    }

    private boolean isDateInvalid() {
        // True when any working settlement or deposit row has an invDate after the new tDate. In
        // that case it also asks dateChange, whose answer comes back through dialogCallback.
        boolean isInvalid = false;
        Date tDate = (Date) getMainData().getValue(1, "tDate");

        long aiId = this.getSelectedDebtorId();
        if (aiId > 0) {
            for (int i = 1; i <= this.subFTInvSetDepoRec.size(); i++) {
                if (this.subFTInvSetDepoRec.getValue(i, "invDate") != null && tDate.compareTo((Date) this.subFTInvSetDepoRec.getValue(i, "invDate")) < 0) {
                    isInvalid = true;
                    break;
                }
            }
        }
        for (int i = 1; i <= this.subFTInvSetDepoRec.size(); i++) {
            if (this.subFTInvSetDepoRec.getValue(i, "invDate") != null && tDate.compareTo((Date) this.subFTInvSetDepoRec.getValue(i, "invDate")) < 0) {
                isInvalid = true;
                break;
            }
        }
        // Deposit rows are checked only while no settlement row has been found.
        for (int i = 1; i <= this.subFTDepoUsed.size() && !isInvalid; i++) {
            if (this.subFTDepoUsed.getValue(i, "invDate") != null && tDate.compareTo((Date) this.subFTDepoUsed.getValue(i, "invDate")) < 0) {
                isInvalid = true;
                break;
            }
        }

        if (isInvalid) {
            WebUtil.askif("dateChange", CawGlobal.getMess("ce01_core.clearIncorrectDateData") + " <br>" + CawGlobal.getMess("ce01_core.wannerContinue"), null);
        }

        return isInvalid;
    }

    private void assign_date() {
        // The rate fields are reset for the new date. Any settlement row, stored or working, whose
        // cpDate is before tDate loses its early discount. For example, a cpDate two days before
        // tDate zeroes all three discount columns.
        setRateField();
        SqlTable multirect = getMainFooter();
        for (int i = 1; i <= multirect.size(); i++) {
            if (multirect.getValue(i, "cpDate") != null && ((Date) multirect.getValue(i, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
                multirect.setValue(i, "eDiscAmt", 0);
                multirect.setValue(i, "domEDiscAmt", 0);
                multirect.setValue(i, "curDomEDiscAmt", 0);
            }
        }

        for (int i = 1; i <= this.subFTInvSetDepoRec.size(); i++) {
            if (this.subFTInvSetDepoRec.getValue(i, "cpDate") != null && ((Date) this.subFTInvSetDepoRec.getValue(i, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
                this.subFTInvSetDepoRec.setValue(i, "eDiscAmt", 0);
                this.subFTInvSetDepoRec.setValue(i, "domEDiscAmt", 0);
                this.subFTInvSetDepoRec.setValue(i, "curDomEDiscAmt", 0);
            }
        }
        // All debtor totals are recalculated without adding a blank debtor row, and the settlement
        // grid is redrawn.
        this.updateDebtorDetails("", 0, 0, true, false);
        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
    }

    @Override
    public void assign_cur() {
        // A header currency change resets the rates and the symbol, then redraws the summary
        // fields.
        setRateField();
        setCurSym();
        updateSummaryUI();
    }

    public double calDebtorDebitAmt(String aiTypeName, long AIId, long virDeptId) {
        // Returns a debtor's imbalance, used as diffAmt: settled invoices, minus ttlEDiscAmt and
        // ttlDrAmt, plus ttlCrAmt and deposits received, minus deposits applied. For example, 1000
        // settled, 20 discount, 900 debit, 0 credit, 0 received and 80 applied give 0. Returns 0
        // when the debtor has no row.
        SqlTable multirecdebtor = getDebtorDetails();

        SqlTable multirectCalTable = new SqlTable();
        SqlTable depoUsedCalTable = new SqlTable();
        double ttlCurDomSetAmt = 0.0;
        double ttlCurDomDepoUsedAmt = 0.0;
        double ttlCurDomDepoReceivedAmt = 0.0;

        // the selected debtor is edited in the working tables, the others are read from the stored footers
        if (this.selectedAIType.equals(aiTypeName) && this.selectedDebtorId == AIId && this.selectedDebtorVirDeptId == virDeptId) {
            multirectCalTable = this.subFTInvSetDepoRec;
            depoUsedCalTable = this.subFTDepoUsed;
        } else {
            // Every other debtor is read from the stored tables, which hold its rows once they
            // have been written back.
            multirectCalTable = getMainFooter();
            depoUsedCalTable = getDepo();
        }

        if (multirectCalTable != null && multirectCalTable.size() > 0) {
            for (int i = 1; i <= multirectCalTable.size(); i++) {
                // Settlement rows count for a debtor by AIType, settleAIId and settleVirDeptId.
                // curDomAmt is used, so all totals share the document date's rate.
                if (multirectCalTable.getString(i, "AIType").equals(aiTypeName) && multirectCalTable.getLong(i, "settleAIId") == AIId && multirectCalTable.getLong(i, "settleVirDeptId") == virDeptId) {
                    if (multirectCalTable.getString(i, "settleType").equals("invoice")) {
                        ttlCurDomSetAmt += multirectCalTable.getDouble(i, "curDomAmt");
                    }
                    if (multirectCalTable.getString(i, "settleType").equals("deposit")) {
                        ttlCurDomDepoReceivedAmt += multirectCalTable.getDouble(i, "curDomAmt");
                    }
                }
            }
        }
        if (depoUsedCalTable != null && depoUsedCalTable.size() > 0) {
            for (int i = 1; i <= depoUsedCalTable.size(); i++) {
                if (depoUsedCalTable.getString(i, "AIType").equals(aiTypeName) && depoUsedCalTable.getLong(i, "applyAIId") == AIId && depoUsedCalTable.getLong(i, "applyVirDeptId") == virDeptId) {
                    ttlCurDomDepoUsedAmt += depoUsedCalTable.getDouble(i, "curDomDepoAmt");
                }
            }
        }

        double debitAmt = 0.0;
        for (int i = 1; i <= multirecdebtor.size(); i++) {
            if (multirecdebtor.getLong(i, "AIId") == AIId && multirecdebtor.getString(i, "AIType").equals(aiTypeName) && multirecdebtor.getLong(i, "virDeptId") == virDeptId) {
                // ttlEDiscAmt, ttlDrAmt and ttlCrAmt are read from the debtor row, so they must be
                // current. updateDebtorDetails sets them before it sets diffAmt.
                debitAmt = ttlCurDomSetAmt
                        - multirecdebtor.getDouble(i, "ttlEDiscAmt") - multirecdebtor.getDouble(i, "ttlDrAmt")
                        + multirecdebtor.getDouble(i, "ttlCrAmt") + ttlCurDomDepoReceivedAmt - ttlCurDomDepoUsedAmt;
                break;
            }
        }
        return debitAmt;
    }

    public void calRecordCount() {
        // Counts the rows with settle ticked in the stored settlement table. The selected debtor's
        // working rows count only after they have been written back.
        SqlTable multirect = getMainFooter();
        double recCount = 0;
        for (int i = 1; i <= multirect.size(); i++) {
            if (multirect.getBoolean(i, "settle")) {
                recCount += 1;
            }
        }
        this.setVariable("recCount", recCount);
        updateSummaryUI();
    }

    public double calDebtorSettledAmt(String AIType, long AIId, long virDeptId) {
        // Sums the current-rate domestic amounts of one debtor's invoice rows. The selected debtor
        // is read from the working grid and the others from the stored table. The received and
        // discount sums below follow the same pattern.
        SqlTable multirect = new SqlTable();
        if (AIType.equals(this.selectedAIType) && AIId == this.selectedDebtorId && virDeptId == this.selectedDebtorVirDeptId) {
            multirect = this.subFTInvSetDepoRec;
        } else {
            multirect = getMainFooter();
        }

        double ttlDomSettledAmt = 0;
        for (int i = 1; i <= multirect.size(); i++) {
            if ("invoice".equals(multirect.getString(i, "settleType")) && multirect.getLong(i, "settleAIId") == AIId
                    && multirect.getString(i, "AIType").equals(AIType)
                    && multirect.getLong(i, "settleVirDeptId") == virDeptId) {
                ttlDomSettledAmt += multirect.getDouble(i, "curDomAmt");
            }
        }

        return ttlDomSettledAmt;
    }

    public double calDebtorReceivedAmt(String AIType, long AIId, long virDeptId) {
        SqlTable multirect = new SqlTable();
        if (AIType.equals(this.selectedAIType) && AIId == this.selectedDebtorId && virDeptId == this.selectedDebtorVirDeptId) {
            multirect = this.subFTInvSetDepoRec;
        } else {
            multirect = getMainFooter();
        }

        double ttlDomReceivedAmt = 0;
        for (int i = 1; i <= multirect.size(); i++) {
            if ("deposit".equals(multirect.getString(i, "settleType")) && multirect.getLong(i, "settleAIId") == AIId
                    && multirect.getString(i, "AIType").equals(AIType)
                    && multirect.getLong(i, "settleVirDeptId") == virDeptId) {
                ttlDomReceivedAmt += multirect.getDouble(i, "curDomAmt");
            }
        }

        return ttlDomReceivedAmt;
    }

    public double calDebtorEDiscAmt(String AIType, long AIId, long virDeptId) {
        SqlTable multirect = new SqlTable();
        if (AIType.equals(this.selectedAIType) && AIId == this.selectedDebtorId && virDeptId == this.selectedDebtorVirDeptId) {
            multirect = this.subFTInvSetDepoRec;
        } else {
            multirect = getMainFooter();
        }

        double ttlDomEDiscAmt = 0;
        for (int i = 1; i <= multirect.size(); i++) {
            if ("invoice".equals(multirect.getString(i, "settleType")) && multirect.getLong(i, "settleAIId") == AIId
                    && multirect.getString(i, "AIType").equals(AIType)
                    && multirect.getLong(i, "settleVirDeptId") == virDeptId) {
                ttlDomEDiscAmt += multirect.getDouble(i, "curDomEDiscAmt");
            }
        }

        return ttlDomEDiscAmt;
    }

    public double calDebtorDepoAppliedAmt(String AIType, long AIId, long virDeptId) {
        // Sums curDomDepoAmt of one debtor's applied deposits, skipping rows with no transaction.
        // The selected debtor is read from the working grid.
        double ttlDomDepoAppliedAmt = 0;
        SqlTable depoFooter = new SqlTable();
        if (AIType.equals(this.selectedAIType) && AIId == this.selectedDebtorId && virDeptId == this.selectedDebtorVirDeptId) {
            depoFooter = this.subFTDepoUsed;
        } else {
            depoFooter = this.getDepo();
        }
        for (int i = 1; i <= depoFooter.size(); i++) {
            if (depoFooter.getLong(i, "sTranId") != 0 && depoFooter.getLong(i, "applyAIId") == AIId
                    && depoFooter.getString(i, "AIType").equals(AIType)
                    && depoFooter.getLong(i, "applyVirDeptId") == virDeptId) {
                ttlDomDepoAppliedAmt += depoFooter.getDouble(i, "curDomDepoAmt");
            }
        }
        return ttlDomDepoAppliedAmt;
    }

    public double calDebtorDetailsAmt(String direction) {
        // Totals one direction over every receipt line of all debtors.
        return this.calDbtAmt(direction, "", 0, 0, true);
    }

    public double calDbtAmt(String direction, String AIType, long AIId, long virDeptId) {
        return this.calDbtAmt(direction, AIType, AIId, virDeptId, false);
    }

    public double calDbtAmt(String direction, String AIType, long AIId, long virDeptId, boolean isCalAll) {
        // debit sums the domAmt of lines with c_d -1, and any other direction sums c_d 1. Lines
        // with other c_d values count for neither. isCalAll ignores the debtor key.
        double ttlDomAmt = 0;
        SqlTable multirecdbt = getDbt();
        for (int i = 1; i <= multirecdbt.size(); i++) {
            if (isCalAll || (multirecdbt.getLong(i, "AIId") == AIId && multirecdbt.getString(i, "AIType").equals(AIType) && multirecdbt.getLong(i, "virDeptId") == virDeptId)) {
                if ("debit".equals(direction)) {
                    if (multirecdbt.getInteger(i, "c_d") == -1) {
                        ttlDomAmt += multirecdbt.getDouble(i, "domAmt");
                    }
                } else {
                    if (multirecdbt.getInteger(i, "c_d") == 1) {
                        ttlDomAmt += multirecdbt.getDouble(i, "domAmt");
                    }
                }
            }
        }

        return ttlDomAmt;
    }

    public void clearMainFooter(int rowIndex) {
        clearMainFooter(rowIndex, false);
    }

    /**
     * Resets a settlement working row to no transaction. isClearAI also clears its debtor and
     * settling debtor. Dates go to the empty time and amounts, rates and discounts go to 0.
     */
    public void clearMainFooter(int rowIndex, boolean isClearAI) {
        this.subFTInvSetDepoRec.setValue(rowIndex, "sTranId", 0L);
        this.subFTInvSetDepoRec.setValue(rowIndex, "sTranTypeMess", "");
        if (isClearAI) {
            this.subFTInvSetDepoRec.setValue(rowIndex, "AIId", 0L);
            this.subFTInvSetDepoRec.setValue(rowIndex, "AIName", "");
            this.subFTInvSetDepoRec.setValue(rowIndex, "settleAIId", 0L);
            this.subFTInvSetDepoRec.setValue(rowIndex, "settleAIName", "");
        }
        this.subFTInvSetDepoRec.setValue(rowIndex, "lot", "");
        this.subFTInvSetDepoRec.setValue(rowIndex, "invDate", DateLib.getEmptyTime());
        this.subFTInvSetDepoRec.setValue(rowIndex, "cpDate", DateLib.getEmptyTime());
        this.subFTInvSetDepoRec.setValue(rowIndex, "curId", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "invRate", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "rate", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "invNetAmt", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "paidAmt", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "bal", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "amt", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "domAmt", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmtMax", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmtUsed", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmtAvail", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmt", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "domEDiscAmt", 0);
        this.subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", 0);
    }

    /**
     * Resets a deposit-used working row: its transaction, source and applying debtors, types,
     * rates and amounts.
     */
    public void clearDepoFooter(int rowIndex) {

        this.subFTDepoUsed.setValue(rowIndex, "sTranId", 0L);
        this.subFTDepoUsed.setValue(rowIndex, "AIId", 0);
        this.subFTDepoUsed.setValue(rowIndex, "AIName", "");
        this.subFTDepoUsed.setValue(rowIndex, "applyAIId", 0L);
        this.subFTDepoUsed.setValue(rowIndex, "applyAIName", "");
        this.subFTDepoUsed.setValue(rowIndex, "applyAIId", 0);
        this.subFTDepoUsed.setValue(rowIndex, "applyAIName", "");
        this.subFTDepoUsed.setValue(rowIndex, "applyVirDeptId", 0L);

        this.subFTDepoUsed.setValue(rowIndex, "sTranType", "");
        this.subFTDepoUsed.setValue(rowIndex, "sTranTypeMess", "");
        this.subFTDepoUsed.setValue(rowIndex, "refType", "");
        this.subFTDepoUsed.setValue(rowIndex, "refTypeMess", "");

        this.subFTDepoUsed.setValue(rowIndex, "curId", 0);
        this.subFTDepoUsed.setValue(rowIndex, "rate", 0);
        this.subFTDepoUsed.setValue(rowIndex, "depositRate", 0);
        this.subFTDepoUsed.setValue(rowIndex, "depoReceived", 0);
        this.subFTDepoUsed.setValue(rowIndex, "depoUsed", 0);
        this.subFTDepoUsed.setValue(rowIndex, "depoBal", 0);
        this.subFTDepoUsed.setValue(rowIndex, "depoAmt", 0);
        this.subFTDepoUsed.setValue(rowIndex, "domDepoAmt", 0);
    }

    private double getRate(long curId) {
        // Currency 0 gives 0 and the domestic currency gives 1. Any other currency takes openRate
        // at the document date, or 0 when no rate is found.
        if (curId == 0) {
            return 0;
        }
        if (curId == getDomCurId()) {
            return 1;
        } else {
            SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(BigDecimal.ONE.intValue(), "tDate"));
            if (rateInfo != null && rateInfo.size() > BigDecimal.ZERO.intValue()) {
                return rateInfo.getDouble(BigDecimal.ONE.intValue(), "openRate");
            } else {
                return 0;
            }
        }
    }

    public void updateSummaryUI() {
        // Redraws the summary fields that show the totals.
        WebUtil.update(new String[]{"eDiscAmt", "depoAppliedAmt", "addDrAmt", "addCrAmt"});

    }

    public String getDepoAmtLabel() {
        return depoAmtLabel;
    }

    public void setDepoAmtLabel(String depoAmtLabel) {
        this.depoAmtLabel = depoAmtLabel;
    }

    public String getFooterAmtLabel() {
        return footerAmtLabel;
    }

    public void setFooterAmtLabel(String footerAmtLabel) {
        this.footerAmtLabel = footerAmtLabel;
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

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("blackStatus".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (!hasTableData()) {
                }
            } else {
                // A NO to blackStatus puts back the header AIId saved in oldValue and redraws it.
                getMainData().setLong(1, "AIId", ConvertLib.toLong(getVariable("oldValue")));
                WebUtil.update(new String[]{getMTName() + "_AIId"});
            }
        }else if ("dateChange".equals(dialog.getDialogName())) {
            // YES removes the rows dated after the new date and then applies it. NO restores the
            // date saved by valueChange.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {


                removeInvalidDateFooterRecord();
                assign_date();
            } else {
                getMainData().setValue(1, "tDate", getVariable("oldDate"));
                WebUtil.update(new String[]{getMTName() + "_tDate"});
            }
        } else if (dialogName.startsWith("remmultirec_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // An OK from a remark dialog loads the returned remark into the remmultirec table.
                MacBeanUtil.loadRemark(getEntity().getData("remmultirec"), dialog.getDialogName(), dialog.getReturn().getResult());

            }
        } else if ("loadArInvoice".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // The picked invoices go to the last blank row, or to a new one, as Load invoices adds them.
                currentRowIndex = getLastBlankRowIndex(subFTInvSetDepoRec, "AIId");
                if (currentRowIndex <= 0) {
                    EditTable eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                    getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    currentRowIndex = eTable.getNewIndex();
                }
                // The browse targets the chosen row of the settlement grid, so the picked records
                // fill from that row down.
                MacWebUtil.browseData((EditTable) WebUtil.findComponent("subFTInvSetDepoRec"), "sTranId", "subFTInvSetDepoRec_sTranId", true, currentRowIndex);
            }
        } else if ("cleartableInvoice".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // YES clears the chosen stored table and reopens the browse on its last row.
                clearTableData("invoice");
                currentRowIndex = getMainFooter().size();
                MacWebUtil.browseData((EditTable) WebUtil.findComponent("subFTInvSetDepoRec"), "sTranId", "subFTInvSetDepoRec_sTranId", true, currentRowIndex);
            }
        } else if ("cleartableDeposit".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData("deposit");
                currentRowIndex = getDepo().size();
                MacWebUtil.browseData((EditTable) WebUtil.findComponent("subFTDepoUsed"), "sTranId", "subFTDepoUsed_sTranId", true, currentRowIndex);
            }
        } else if ("cleartableVirDept".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearTableData("invoice");
                clearTableData("deposit");
            } else {
                // NO to clearing for a department change restores the header virDeptId saved in
                // oldVirDeptId.
                getMainData().setLong(1, "virDeptId", ConvertLib.toLong(getVariable("oldVirDeptId")));
                WebUtil.update(new String[]{getMTName() + "_virDeptId"});
            }
        } else if ("tablelookup".equals(dialogName)) {
            // footer table lookup
            Map<String, Object> params = (Map) getModuleController().getVariable("browseDataParam");
            Map<String, Object> retMap = (Map) dialog.getReturn().getResult();
            SqlTable lookupResult;
            if (retMap != null) {
                lookupResult = (SqlTable) retMap.get("data");
            } else {
                lookupResult = null;
            }
            // The lookup result is kept under currentTable for any code that reads that variable
            // later.
            setVariable("currentTable", lookupResult);

            if (params != null) {
                int rowIndex = Integer.parseInt(params.get("rowIndex").toString());
                currentRowIndex = rowIndex;
                if (params.containsKey("from")) {
                    // The picked records are split into invoices and deposits. Each part is placed
                    // only when the target row's sTranType matches it: the four invoice types for
                    // invoices and oldso for deposits.
                    if (params.get("from").equals("subFTInvSetDepoRec_sTranId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
                            EditTable eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                            SqlTable invoiceResult = lookupResult.genEmptyTable();
                            ITableAppend invoiceAppend = new TableAppendAuto(invoiceResult, lookupResult) {
                                @Override
                                public boolean condition() {
                                    return "invoice".equals(lookupResult.getString(incRow, "settleType"));
                                }
                            };
                            invoiceAppend.action();
                            SqlTable depositResult = lookupResult.genEmptyTable();
                            ITableAppend depositAppend = new TableAppendAuto(depositResult, lookupResult) {
                                @Override
                                public boolean condition() {
                                    return "deposit".equals(lookupResult.getString(incRow, "settleType"));
                                }
                            };
                            depositAppend.action();
                            if (invoiceResult != null && invoiceResult.size() > 0) {
                                if (MacUtil.isIn(subFTInvSetDepoRec.getString(currentRowIndex, "sTranType"),
                                        new String[]{"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {
                                    assign_footer_invoice(invoiceResult, currentRowIndex, selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
                                }
                            }
                            if (depositResult != null && depositResult.size() > 0) {
                                if ("oldso".equals(subFTInvSetDepoRec.getString(currentRowIndex, "sTranType"))) {
                                    assign_footer_deposit(depositResult, currentRowIndex, selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
                                }
                            }
                            MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
                        }
                    } else if (params.get("from").equals("subFTDepoUsed_sTranId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
                            // Picked deposits go to the last blank row of the selected debtor's
                            // deposit grid, or to a new one.
                            assign_depoUsedFooter(lookupResult, selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);

                            MacWebUtil.reloadEditTable("subFTDepoUsed");
                        }
                    }else
                        if (params.get("from").equals("multirecdebtor_accDesc")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            // The picked bjm code fills accDesc of the row, and the grid is
                            // redrawn whatever the close status.
                            MacWebUtil.loadBjmFromDialog(dialog, getDebtorDetails(), "multirecdebtor", currentRowIndex, "accDesc");
                        }
                        MacWebUtil.reloadEditTable("multirecdebtor");
                    } else if (params.get("from").equals("multirecdebtor_accId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            // The account dialog can fill several rows. Each updated row is
                            // redrawn, then the grid is partially refreshed.
                            List<Integer> updatedRowIndexes = MacWebUtil.loadAcctIdFromDialog(dialog, getDebtorDetails(), "multirecdebtor", currentRowIndex, "accId");
                            EditTable eTable = (EditTable) WebUtil.findComponent("multirecdebtor");
                            for (int i : updatedRowIndexes) {
                                eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                            }
                            MacWebUtil.partialUpdateEditTable(eTable);
                        }
                    }
                }
            }
            // footer table lookup end
        } else if ("dbtTable".equals(dialogName)) {
            // The returned lines replace this debtor's lines. The old lines are removed, returned
            // lines with no account, zero amount or an empty cheque date are dropped, and the rest
            // are appended. The first line's values are copied to the debtor row, or the row is
            // reset when none remain.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
                long AIId = ConvertLib.toLong(retMap.get("AIId"));
                String AIType = ConvertLib.toString(retMap.get("AIType"));
                long virDeptId = ConvertLib.toLong(retMap.get("virDeptId"));
                ITableDelete delete = new TableDeleteAdapter(getDbt()) {
                    @Override
                    public boolean condition() {
                        return getDbt().getLong(srcRow, "AIId") == AIId
                                && getDbt().getString(srcRow, "AIType").equals(AIType)
                                && getDbt().getLong(srcRow, "virDeptId") == virDeptId;
                    }
                };
                delete.action();

                delete = new TableDeleteAdapter(lookupResult) {
                    @Override
                    public boolean condition() {
                        return lookupResult.getLong(srcRow, "accId") == 0 ||
                                lookupResult.getDouble(srcRow, "amt") == 0 ||
                                ((Date) lookupResult.getValue(srcRow, "chequeDate"))
                                        .compareTo(DateLib.getEmptyTime()) == 0;
                    }
                };
                delete.action();

                SqlTableLib.append(getDbt(), lookupResult);
                if (lookupResult.size() > 0) {
                    SqlTableLib.copyRow(1, lookupResult, dbtFields, rowIndex, getDebtorDetails(), dbtFields);
                } else {
                    clearDebtorDetailsOtherFields(rowIndex);
                }
                updateDebtorDetails(AIType, AIId, virDeptId);
            }
        } else if ("askSaveDiff".equals(dialogName)) {
            // on YES, re-trigger the pending save action button
            DialogObject.DialogStatus status = dialog.getCloseStatus();
            if ("YES".equals(status.name())) {
                setVariable("allowSave", true);
                ModuleAction.ActionType saveAction = (ModuleAction.ActionType) getVariable("saveAction");

                // save is rendered as a button and the other actions as links. The script clicks
                // the first element whose data-action matches.
                if (saveAction.name().equals("save")) {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='" + saveAction.name() + "']\").length>0 ){ $(\"button[data-action='" + saveAction.name() + "']\")[0].click() }");
                } else {
                    FacesAssistant.getCurrentInstance().execute("if( $(\"a[data-action='" + saveAction.name() + "']\").length>0 ){$(\"a[data-action='" + saveAction.name() + "']\")[0].click() }");
                }
            } else {
                // NO keeps the save blocked and redraws the form.
                setVariable("allowSave", false);
                WebUtil.update(new String[]{"multiRecForm"});
            }
        }
    }

    @Override
    public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
        // The settlement grid's options are built from the working table, so they follow the
        // selected debtor's rows.
        if ("subFTInvSetDepoRec".equals(tableName)) {
            return getFooterComboOption(subFTInvSetDepoRec, rowIndex, columnName);
        }
        return super.getFooterComboOption(tableName, rowIndex, columnName);
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        // A new settlement row is an unticked customer invoice row with no lot and the default
        // source type. It is tied to the selected debtor when there is one.
        super.footerDefault(tableName, rowIndex);
        if ("subFTInvSetDepoRec".equals(tableName)) {
            subFTInvSetDepoRec.setValue(rowIndex, "settle", false);
            subFTInvSetDepoRec.setValue(rowIndex, "settleType", "invoice");
            subFTInvSetDepoRec.setValue(rowIndex, "isRef", false);
            subFTInvSetDepoRec.setValue(rowIndex, "AIType", "cus");
            subFTInvSetDepoRec.setValue(rowIndex, "lot", "");
            subFTInvSetDepoRec.setValue(rowIndex, "sourceType", ConvertLib.toString(getVariable("defaultSourceType")));

            if (selectedDebtorId > 0) {
                subFTInvSetDepoRec.setValue(rowIndex, "settleAIId", selectedDebtorId);
                subFTInvSetDepoRec.setValue(rowIndex, "settleAIName", getDebtorName(selectedAIType, selectedDebtorId));
                subFTInvSetDepoRec.setValue(rowIndex, "settleVirDeptId", selectedDebtorVirDeptId);
            }
            // The selected debtor's type replaces the cus default.
            if (!StringLib.isEmpty(selectedAIType)) {
                subFTInvSetDepoRec.setValue(rowIndex, "AIType", selectedAIType);
            }
            financeFooterDefault(subFTInvSetDepoRec, rowIndex);
        } else if ("subFTDepoUsed".equals(tableName)) {
            // A new deposit-used row is an unapplied cus row, applied to the selected debtor when
            // there is one.
            subFTDepoUsed.setValue(rowIndex, "apply", false);
            subFTDepoUsed.setValue(rowIndex, "AIType", "cus");
            if (selectedDebtorId > 0) {
                subFTDepoUsed.setValue(rowIndex, "applyAIId", selectedDebtorId);
                subFTDepoUsed.setValue(rowIndex, "applyAIName", getDebtorName(selectedAIType, selectedDebtorId));
                subFTDepoUsed.setValue(rowIndex, "applyVirDeptId", selectedDebtorVirDeptId);
            }
            if (!StringLib.isEmpty(selectedAIType)) {
                subFTDepoUsed.setValue(rowIndex, "AIType", selectedAIType);
            }
        } else if ("multirecdebtor".equals(tableName)) {
            // A new debtor row ticks loadGroupCo by default only when group companies are enabled
            // and set to load. Its fields are reset, and it copies the header's AI<n> codes.
            boolean isLoadGroupCoOption = false;
            if (MacUtil.isEnabledGroupCo(getBeId())) {
                isLoadGroupCoOption = MacUtil.isDefaultLoadGroupCo(getBeId());
            }
            getDebtorDetails().setValue(rowIndex, "loadGroupCo", isLoadGroupCoOption);
            clearDebtorDetailsOtherFields(rowIndex);
            for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                getDebtorDetails().setValue(rowIndex, "AI" + k, getMainData().getValue(1, "AI" + k));
            }
        }
    }

    private void removeInvalidDateFooterRecord(){
        // Deletes every row dated after tDate from the stored tables, and from the working tables
        // when a debtor is selected. Each loop runs from the last row down, so a deletion does not
        // shift rows not yet checked.
        Date tDate =(Date) getMainData().getValue(1,"tDate");
        long aiId = getSelectedDebtorId();

        if(aiId>0 && subFTInvSetDepoRec != null && subFTInvSetDepoRec.size()>0){
            for(int   i   =   subFTInvSetDepoRec.size();  i   >=   1; i--){
                if(subFTInvSetDepoRec.getValue(i,"invDate")!= null){
                    if(tDate.compareTo((Date)subFTInvSetDepoRec.getValue(i,"invDate"))<0){
                        subFTInvSetDepoRec.deleteRow(i);
                    }

                }

            }
        }
        SqlTable multirect = getMainFooter();
        if (multirect != null && multirect.size() > 0) {
            for(int   i   =   multirect.size();  i   >=   1; i--){
                if(multirect.getValue(i,"invDate")!= null){
                    if(tDate.compareTo((Date)multirect.getValue(i,"invDate"))<0){
                        multirect.deleteRow(i);
                    }

                }

            }
        }
        if(aiId>0 && subFTDepoUsed != null && subFTDepoUsed.size()>0){
            for(int   i   =   subFTDepoUsed.size();  i   >=   1; i--){
                if(subFTDepoUsed.getValue(i,"invDate")!= null){
                    if(tDate.compareTo((Date)subFTDepoUsed.getValue(i,"invDate"))<0){
                        subFTDepoUsed.deleteRow(i);
                    }

                }

            }
        }
        SqlTable multirecdepo = getDepo();
        if (multirecdepo != null && multirecdepo.size() > 0) {
            for(int   i   =   multirecdepo.size();  i   >=   1; i--){
                if(multirecdepo.getValue(i,"invDate")!= null){
                    if(tDate.compareTo((Date)multirecdepo.getValue(i,"invDate"))<0){
                        multirecdepo.deleteRow(i);
                    }

                }

            }
        }


        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
        MacWebUtil.reloadEditTable("subFTDepoUsed");
    }

    public double getActualRemainDomBalance(String AIType, long AIId, long sTranId, String sTranType) {
        // Returns the domestic balance remaining on one transaction from the first row's bal. It
        // returns 0 when there is no transaction id or type, or when the query gives no row.
        double domRemainBalance = BigDecimal.ZERO.doubleValue();
        long beId = getBeId();
        long uId = 0;
        long recregId = 0;
        long multiRecId = getMainData().getLong(BigDecimal.ONE.intValue(), "id");
        String tdate = DateLib.dateToString((Date) getMainData().getValue(BigDecimal.ONE.intValue(), "tDate"));
        if (sTranId == 0 || "".equals(sTranType)) {
            return domRemainBalance;
        } else {
            List<SqlTable> myTables = ArQueryUtil.getActualRemainDomBalance(beId, uId, AIType, AIId, recregId, sTranId, multiRecId, sTranType, tdate, getModule());
            if(myTables != null ){
                SqlTable arBalance = myTables.get(0);
                if(arBalance != null && arBalance.size() > 0){
                    domRemainBalance = arBalance.getDouble(BigDecimal.ONE.intValue(),"bal");
                }
            }
            return domRemainBalance;
        }
    }

    private void assign_footer_invoice(SqlTable lookupResult, String settleAIType, long settleAIId, long settleVirDeptId) {
        // Picks the target table: the working grid for the selected debtor, otherwise the stored
        // table. Filling starts at the last blank row; when there is none a row is added, and a
        // refused add ends the call.
        boolean useUI = false;
        SqlTable footer = new SqlTable();
        if (settleAIType.equals(selectedAIType) && selectedDebtorId == settleAIId
                && selectedDebtorVirDeptId == settleVirDeptId) {
            useUI = true;
            footer = subFTInvSetDepoRec;
        } else {
            footer = this.getMainFooter();
        }

        int multirectFromRowIndex = getLastBlankRowIndex(footer, "AIId");
        if (multirectFromRowIndex < 0) {
            if (useUI) {
                EditTable eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                boolean flag = this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) return;
                else multirectFromRowIndex = eTable.getNewIndex();
            } else {
                multirectFromRowIndex = footer.addRow();
            }
        }

        assign_footer_invoice(lookupResult, multirectFromRowIndex, settleAIType, settleAIId, settleVirDeptId);
    }

    private void assign_footer_invoice(SqlTable lookupResult, int rowIndex, String settleAIType, long settleAIId, long settleVirDeptId) {
        // Writes invoice lookup rows into the target from rowIndex down. Records already present
        // at other rows of the target are dropped first by checkDuplicated.
        boolean useUI = false;
        EditTable eTable = null;
        SqlTable footer = new SqlTable();
        if (lookupResult != null && lookupResult.size() > 0) {
            if (settleAIType.equals(selectedAIType) && selectedDebtorId == settleAIId
                    && selectedDebtorVirDeptId == settleVirDeptId) {
                useUI = true;
                eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                footer = subFTInvSetDepoRec;
            } else {
                footer = this.getMainFooter();
            }
            checkDuplicated(this.getMainFooter(), subFTInvSetDepoRec, lookupResult, footer, rowIndex);
            for (int i = 1; i <= lookupResult.size(); i++) {
                // With virtual departments, records from another department are skipped when the
                // department is used for source ids. Otherwise a selected debtor with no
                // department takes the first record's department.
                if (VirDeptUtil.enableVirDept(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                    if (FinanceUtil.useVirDeptSourceId(getBeId())) {
                        if (lookupResult.getLong(i, "virDeptId") != settleVirDeptId) {
                            continue;
                        }
                    } else if (selectedDebtorRow > 0 && selectedDebtorRow <= getDebtorDetails().size()) {
                        // set the multirecdebtor virdept
                        if (settleVirDeptId == 0) {
                            settleVirDeptId = lookupResult.getLong(i, "virDeptId");
                            getDebtorDetails().setValue(selectedDebtorRow, "virDeptId", settleVirDeptId);
                            EditTable fTable = (EditTable) WebUtil.findComponent("multirecdebtor");
                            if (fTable != null) {
                                fTable.fireTableRowUpdate(getTableModel("multirecdebtor").getRowId(selectedDebtorRow));
                                MacWebUtil.partialUpdateEditTable(fTable);
                            }
                        }
                    }
                }
                // Each record after the first needs a new row. In the working grid a refused add
                // skips that record.
                if (i != 1) {
                    if (useUI) {
                        boolean flag = this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        if (!flag) continue;
                        else rowIndex = eTable.getNewIndex();
                    } else {
                        rowIndex = this.getMainFooter().addRow();
                    }
                }

                footer.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
                footer.setValue(rowIndex, "AIType", lookupResult.getValue(i, "AIType"));
                footer.setValue(rowIndex, "AIId", lookupResult.getValue(i, "AIId"));
                String aiName = "";
                if (lookupResult.isFieldExist("AIDesc")) {
                    aiName = lookupResult.getString(i, "AIDesc");
                } else {
                    aiName = this.getLookupDto(AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getModule(), lookupResult.getLong(i, "AIId")).getDesc();
                }
                footer.setValue(rowIndex, "AIName", aiName);
                footer.setValue(rowIndex, "settleAIId", settleAIId);
                footer.setValue(rowIndex, "settleAIName", this.getDebtorName(settleAIType, settleAIId));
                footer.setValue(rowIndex, "settleVirDeptId", settleVirDeptId);
                footer.setValue(rowIndex, "settle", false);
                footer.setValue(rowIndex, "settleType", "invoice");
                footer.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
                footer.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
                footer.setValue(rowIndex, "sTranVirDeptId", lookupResult.getLong(i, "virDeptId"));
                footer.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
                footer.setValue(rowIndex, "cpDate", lookupResult.getValue(i, "cpDate"));
                footer.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
                // invRate keeps the invoice's own rate, and rate takes the document date's rate,
                // so the two domestic amounts can differ.
                footer.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
                footer.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
                footer.setValue(rowIndex, "amt", 0);
                footer.setValue(rowIndex, "domAmt", 0);
                // The lookup's amt, bal and balAmt become invNetAmt, paidAmt and bal.
                footer.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "amt"));
                footer.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
                footer.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));
                // The maximum discount is amt times eDiscRate over 100. For example, 2000 at 2
                // gives 40, and with 15 used, 25 is left in eDiscAmtAvail.
                footer.setValue(rowIndex, "eDiscAmtMax", MathLib.round(lookupResult.getDouble(i, "amt") * lookupResult.getDouble(i, "eDiscRate") / 100.0, this.getAmtDecimal()));
                footer.setValue(rowIndex, "eDiscAmtUsed", lookupResult.getValue(i, "eDiscAmt"));
                footer.setValue(rowIndex, "eDiscAmtAvail", MathLib.round(footer.getDouble(rowIndex, "eDiscAmtMax") - footer.getDouble(rowIndex, "eDiscAmtUsed"), getAmtDecimal()));
                footer.setValue(rowIndex, "eDiscRate", lookupResult.getValue(i, "eDiscRate"));
                footer.setValue(rowIndex, "eDiscAmt", 0);
                footer.setValue(rowIndex, "domEDiscAmt", 0);
                footer.setValue(rowIndex, "curDomEDiscAmt", 0);
                for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                    footer.setValue(rowIndex, "AI" + k, lookupResult.getValue(i, "AI" + k));
                }
                String sTranLookup = BsFlowAccUtil.getInvoiceLookupType(getModule(), lookupResult.getString(i, "sTranType"));
                // The transaction and debtor lookup fields are refreshed, and the grid's model
                // takes the looked-up values for the row.
                setLookupShow(true, sTranLookup, lookupResult, i, "");
                String aiLookup = AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getFooterLookupType();
                setLookupShow(true, aiLookup, lookupResult, i, "AI");

                if (useUI) {
                    this.getTableModel("subFTInvSetDepoRec").assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
                }
            }
        }

        // Any settling debtor not yet listed is added to the debtor table.
        genDebtorDetails();

        // After a filled working row, a blank row is added and becomes currentRowIndex. The grid's
        // own auto add is switched off so it does not add a second one.
        if (useUI && footer.getLong(rowIndex, "sTranId") != 0) {
            this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();
            eTable.setTriggerAddRow(false);
        }
    }

    //执行每次进行refresh invoice信息
    public void reloadOsBalance() {
        // Collects the stored invoice rows that have a transaction and reloads their balances with
        // a single query keyed by an XML list of sTranId and sTranType.
        SqlTable multirect = this.getMainFooter();
        SqlTable invSetList = multirect.genEmptyTable();
        int row = 0;
        for (int i = 1; i <= multirect.size(); i++) {
            if (multirect.getLong(i, "sTranId") != 0 && "invoice".equals(multirect.getString(i, "settleType")) && MacUtil.isIn(multirect.getString(i, "sTranType"), new String[]{"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {
                row = invSetList.addRow();
                invSetList.setLong(row, "sTranId", multirect.getLong(i, "sTranId"));
                invSetList.setString(row, "sTranType", multirect.getString(i, "sTranType"));
            }
        }
        if (invSetList != null && invSetList.size() > 0) {
            String invList = MacXMLUtil.buildXmlString(invSetList, new String[]{"sTranId", "sTranType"}, new String[]{"sTranId", "sTranType"});
            // sTranType is cleared so that the reload covers every transaction type.
            sTranType = "";
            SqlTable invInfo = load_outstandingInvoice(invList, false);
            if (invInfo != null && invInfo.size() > 0) {
                for (int i = 1; i <= multirect.size(); i++) {
                    if (multirect.getLong(i, "sTranId") != 0 && "invoice".equals(multirect.getString(i, "settleType")) && MacUtil.isIn(multirect.getString(i, "sTranType"), new String[]{"arTran", "arIni", "siso", "poscoreDeliveryNote"})) {
                        // match by transaction id and type so that duplicated invoices show correctly
                        int rec = MacSqlTableLib.seek(invInfo, new String[]{"sTranId", "sTranType"}, multirect, new String[]{"sTranId", "sTranType"}, i);
                        if (rec != -1) {
                            multirect.setValue(i, "invDate", invInfo.getValue(rec, "tDate"));
                            multirect.setValue(i, "cpDate", invInfo.getValue(rec, "cpDate"));
                            multirect.setValue(i, "invNetAmt", invInfo.getValue(rec, "amt"));
                            multirect.setValue(i, "paidAmt", invInfo.getValue(rec, "bal"));
                            multirect.setValue(i, "bal", invInfo.getValue(rec, "balAmt"));
                            multirect.setValue(i, "eDiscAmtMax", MathLib.round(invInfo.getDouble(rec, "amt") * invInfo.getDouble(rec, "eDiscRate") / 100.0, this.getAmtDecimal()));
                            multirect.setValue(i, "eDiscAmtUsed", invInfo.getValue(rec, "eDiscAmt"));
                            multirect.setValue(i, "eDiscRate", invInfo.getDouble(rec, "eDiscRate"));
                            multirect.setValue(i, "eDiscAmtAvail", MathLib.round(multirect.getDouble(i, "eDiscAmtMax") - multirect.getDouble(i, "eDiscAmtUsed"), getAmtDecimal()));
                        }
                    }
                }
            }
        }
    }

    private void assign_footer_deposit(SqlTable lookupResult, String settleAIType, long settleAIId, long settleVirDeptId) {
        // The deposit twin of the invoice overload: it picks the target table and the starting row
        // the same way.
        boolean useUI = false;
        SqlTable footer = new SqlTable();
        if (settleAIType.equals(selectedAIType) && selectedDebtorId == settleAIId
                && selectedDebtorVirDeptId == settleVirDeptId) {
            useUI = true;
            footer = subFTInvSetDepoRec;
        } else {
            footer = this.getMainFooter();
        }

        int multirectFromRowIndex = getLastBlankRowIndex(footer, "AIId");
        if (multirectFromRowIndex < 0) {
            if (useUI) {
                EditTable eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                boolean flag = this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) return;
                else multirectFromRowIndex = eTable.getNewIndex();
            } else {
                multirectFromRowIndex = footer.addRow();
            }
        }

        assign_footer_deposit(lookupResult, multirectFromRowIndex, settleAIType, settleAIId, settleVirDeptId);
    }

    private void assign_footer_deposit(SqlTable lookupResult, int fromRowIndex, String settleAIType, long settleAIId, long settleVirDeptId) {

        boolean useUI = false;
        EditTable eTable = null;
        SqlTable footer = new SqlTable();
        int rowIndex = fromRowIndex;
        if (lookupResult != null && lookupResult.size() > 0) {
            if (settleAIType.equals(selectedAIType) && selectedDebtorId == settleAIId
                    && selectedDebtorVirDeptId == settleVirDeptId) {
                useUI = true;
                eTable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
                footer = subFTInvSetDepoRec;
            } else {
                footer = this.getMainFooter();
            }
            checkDuplicated(this.getMainFooter(), subFTInvSetDepoRec, lookupResult, footer, rowIndex);
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (VirDeptUtil.enableVirDept(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                    if (FinanceUtil.useVirDeptSourceId(getBeId())) {
                        if (lookupResult.getLong(i, "virDeptId") != settleVirDeptId) {
                            // skip rows of another virtual department
                            continue;
                        }
                    } else if (selectedDebtorRow > 0 && selectedDebtorRow <= getDebtorDetails().size()) {
                        // set the multirecdebtor virdept
                        if (settleVirDeptId == 0) {
                            settleVirDeptId = lookupResult.getLong(i, "virDeptId");
                            getDebtorDetails().setValue(selectedDebtorRow, "virDeptId", settleVirDeptId);
                            EditTable fTable = (EditTable) WebUtil.findComponent("multirecdebtor");
                            if (fTable != null) {
                                fTable.fireTableRowUpdate(getTableModel("multirecdebtor").getRowId(selectedDebtorRow));
                                MacWebUtil.partialUpdateEditTable(fTable);
                            }
                        }

                    }
                }
                if (i != 1) {
                    if (useUI) {
                        boolean flag = this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        if (!flag) {
                            continue;
                        } else {
                            rowIndex = eTable.getNewIndex();
                        }
                    } else {
                        rowIndex = this.getMainFooter().addRow();
                    }
                }
                String aiLookup = AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getFooterLookupType();
                footer.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
                footer.setValue(rowIndex, "AIId", lookupResult.getValue(i, "AIId"));
                footer.setValue(rowIndex, "AIType", lookupResult.getString(i, "AIType"));
                //set AI name as AI desc
                String aiName = "";
                if (lookupResult.isFieldExist("AIDesc")) {
                    aiName = lookupResult.getString(i, "AIDesc");
                } else {
                    AIType aiType = AITypeUtil.getAIType(lookupResult.getString(i, "AIType"));
                    if (aiType != null) {
                        StLookupDto aiDto = getLookupDto(aiType.getModule(), lookupResult.getLong(i, "AIId"));
                        if (aiDto != null) {
                            aiName = aiDto.getDesc();
                        }
                    }
                }
                footer.setValue(rowIndex, "AIName", aiName);
                footer.setValue(rowIndex, "settleAIId", settleAIId);
                footer.setValue(rowIndex, "settleAIName", aiName);
                footer.setValue(rowIndex, "settleVirDeptId", settleVirDeptId);
                //refresh the AI lookup display
                setLookupShow(true, aiLookup, lookupResult, i, "AI");
                footer.setValue(rowIndex, "settle", false);
                footer.setValue(rowIndex, "settleType", "deposit");
                footer.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
                // The transaction lookup uses the deposit lookup type for the source transaction
                // type.
                String sTranLookup = BsFlowAccUtil.getDepositLookupType(getModule(), lookupResult.getString(i, "sTranType"));
                setLookupShow(true, sTranLookup, lookupResult, i, "");
                footer.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
                footer.setValue(rowIndex, "sTranVirDeptId", lookupResult.getLong(i, "virDeptId"));
                footer.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
                footer.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
                footer.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
                // rate defaults to the deposit's own rate
                footer.setValue(rowIndex, "rate", footer.getValue(rowIndex, "invRate"));
                footer.setValue(rowIndex, "amt", 0);
                footer.setValue(rowIndex, "domAmt", 0);
                // invNetAmt takes the deposit amount, paidAmt its bal and bal its balAmt.
                footer.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "deposit"));
                footer.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
                footer.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));

                String[] chkFields = {"sTranId", "AIType", "settleAIId"};
                // A lot is generated for the row, with sTranId, AIType and settleAIId passed as
                // the fields to check against.
                footer.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, footer, null, "lot", chkFields));

                // no early discount
                footer.setValue(rowIndex, "eDiscAmtMax", 0);
                footer.setValue(rowIndex, "eDiscAmtUsed", 0);
                footer.setValue(rowIndex, "eDiscAmtAvail", 0);
                footer.setValue(rowIndex, "eDiscRate", 0);

                if (useUI) {
                    this.getTableModel("subFTInvSetDepoRec").assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
                }
            }
        }

        genDebtorDetails();

        if (useUI && footer.getLong(rowIndex, "sTranId") != 0) {
            this.getTableModel("subFTInvSetDepoRec").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();
            eTable.setTriggerAddRow(false);
        }
    }

    public void reloadOsDepoSettleBalance() {
        // Reloads the balances of oldso deposit rows in the stored settlement table with one query
        // keyed by an XML list of their sTranIds. Rows are matched back by sTranId.
        SqlTable multirect = this.getMainFooter();
        SqlTable depoSetList = multirect.genEmptyTable();
        int row = 0;
        for (int i = 1; i <= multirect.size(); i++) {
            if (multirect.getLong(i, "sTranId") != 0 && "deposit".equals(multirect.getString(i, "settleType")) && "oldso".equals(multirect.getString(i, "sTranType"))) {
                row = depoSetList.addRow();
                depoSetList.setLong(row, "sTranId", multirect.getLong(i, "sTranId"));
            }
        }
        if (depoSetList != null && depoSetList.size() > 0) {
            String orderList = MacXMLUtil.buildXmlString(depoSetList, new String[]{"sTranId"}, new String[]{"sTranId"});
            SqlTable orderInfo = load_depositBalance(orderList);
            if (orderInfo != null && orderInfo.size() > 0) {
                for (int i = 1; i <= multirect.size(); i++) {
                    if (multirect.getLong(i, "sTranId") != 0 && "deposit".equals(multirect.getString(i, "settleType")) && "oldso".equals(multirect.getString(i, "sTranType"))) {
                        int rec = MacSqlTableLib.seek(orderInfo, new String[]{"sTranId"}, multirect, i);
                        if (rec != -1) {
                            multirect.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
                            multirect.setValue(i, "invNetAmt", orderInfo.getValue(rec, "deposit"));
                            multirect.setValue(i, "paidAmt", orderInfo.getValue(rec, "bal"));
                            multirect.setValue(i, "bal", orderInfo.getValue(rec, "balAmt"));
                        }
                    }
                }
            }
        }
    }

    private void assign_depoUsedFooter(SqlTable lookupResult, String applyAIType, long applyAIId, long applyVirDeptId) {
        // Picks the target for deposits to apply: the working grid for the selected debtor,
        // otherwise the stored table. Filling starts at the last blank row or a new one.
        boolean useUI = false;
        SqlTable footer = new SqlTable();
        if (applyAIType.equals(selectedAIType) && selectedDebtorId == applyAIId
                && selectedDebtorVirDeptId == applyVirDeptId) {
            useUI = true;
            footer = subFTDepoUsed;
        } else {
            footer = this.getDepo();
        }

        int depoFromRowIndex = getLastBlankRowIndex(footer, "AIId");
        if (depoFromRowIndex < 0) {
            if (useUI) {
                EditTable eTable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
                boolean flag = this.getTableModel("subFTDepoUsed").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) return;
                else depoFromRowIndex = eTable.getNewIndex();
            } else {
                depoFromRowIndex = footer.addRow();
            }
        }

        assign_depoUsedFooter(lookupResult, depoFromRowIndex, applyAIType, applyAIId, applyVirDeptId);
    }

  public void assign_depoUsedFooter(
          SqlTable lookupResult, int rowIndex, String applyAIType, long applyAIId, long applyVirDeptId) {
    boolean useUI = false;
    EditTable eTable = null;
    SqlTable footer = new SqlTable();
    if (lookupResult != null && lookupResult.size() > 0) {
      // The working grid is chosen by type and id only; virDeptId is not compared in this
      // overload.
      if (applyAIType.equals(selectedAIType) && selectedDebtorId == applyAIId) {
        useUI = true;
        eTable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
        footer = subFTDepoUsed;
      } else {
        footer = getDepo();
      }
      // Duplicate receipts are dropped by comparing against the stored deposit table or the
      // working grid, whichever is the target.
      checkDuplicated(getDepo(), subFTDepoUsed, lookupResult, footer, rowIndex);
      for (int i = 1; i <= lookupResult.size(); i++) {
        if (VirDeptUtil.enableVirDept(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
          // Deposits are limited to the applying department when useVirDeptDepo is set. Otherwise
          // a selected debtor with no department takes the first receipt's department.
          if (FinanceUtil.useVirDeptDepo(getBeId())) {
            if (lookupResult.getLong(i, "virDeptId") != applyVirDeptId) {
              continue;
            }
          } else if (selectedDebtorRow > 0 && selectedDebtorRow <= getDebtorDetails().size()
                  && applyVirDeptId == 0l) {
            applyVirDeptId = lookupResult.getLong(i, "virDeptId");
            getDebtorDetails().setValue(selectedDebtorRow, "virDeptId", applyVirDeptId);
            EditTable fTable = (EditTable) WebUtil.findComponent("multirecdebtor");
            if (fTable != null) {
              fTable.fireTableRowUpdate(getTableModel("multirecdebtor").getRowId(selectedDebtorRow));
              MacWebUtil.partialUpdateEditTable(fTable);
            }
          }
        }
        if (i != 1) {
          if (useUI) {
            boolean flag = getTableModel("subFTDepoUsed").triggerTableEvent(
                    eTable,
                    TableAction.ActionType.addRow);
            if (!flag) {
              continue;
            }
            rowIndex = eTable.getNewIndex();
          } else {
            rowIndex = footer.addRow();
          }
        }
        footer.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
        footer.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
        footer.setValue(rowIndex, "sTranVirDeptId", lookupResult.getLong(i, "virDeptId"));
        footer.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
        footer.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
        footer.setValue(rowIndex, "refType", lookupResult.getValue(i, "refType"));
        footer.setValue(rowIndex, "refTypeMess", lookupResult.getValue(i, "refTypeMess"));
        footer.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
        footer.setValue(rowIndex, "AIType", lookupResult.getValue(i, "AIType"));
        footer.setValue(rowIndex, "AIId", lookupResult.getValue(i, "AIId"));
        String aiName = "";
        if (lookupResult.isFieldExist("AIDesc")) {
          aiName = lookupResult.getString(i, "AIDesc");
        } else {
          aiName = getDebtorName(AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getModule(),
                  lookupResult.getLong(i, "AIId"));
        }
        footer.setValue(rowIndex, "AIName", aiName);
        footer.setValue(rowIndex, "applyAIId", applyAIId);
        footer.setValue(rowIndex, "applyAIName", getDebtorName(applyAIType, applyAIId));
        footer.setValue(rowIndex, "applyVirDeptId", applyVirDeptId);
        footer.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
        footer.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
        // rate is the document date's rate and depositRate is the deposit's own rate, so the two
        // domestic amounts can differ.
        footer.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
        footer.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate"));
        // The lookup's amt, bal and balAmt become depoReceived, depoUsed and depoBal.
        footer.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
        footer.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
        footer.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));
        for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
          footer.setValue(rowIndex, "AI" + j, lookupResult.getValue(i, "AI" + j));
        }
        footer.setValue(rowIndex, "depoAmt", 0);
        footer.setValue(rowIndex, "domDepoAmt", 0);
        String sTranLookup = BsFlowAccUtil.getDepUtilisedLookupType(getModule(),
                lookupResult.getString(i, "sTranType"));
        setLookupShow(true, sTranLookup, lookupResult, i, "sTran");
        String sorLookup = BsFlowAccUtil.getDepositLookupType(getModule(), lookupResult.getString(i, "refType"));
        setLookupShow(true, sorLookup, lookupResult, i, "sor");
        String AILookup = AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getFooterLookupType();
        setLookupShow(true, AILookup, lookupResult, i, "AI");
        if (useUI) {
          getTableModel("subFTDepoUsed").assignedLookupData(
                  eTable.getTableName(),
                  rowIndex,
                  lookupResult,
                  i);
        }
      }
    }
    // Any applying debtor not yet listed is added.
    genDebtorDetails();
  }

  //recalculate the o/s amount for deposit received
  public void reloadOsDepoBalance() {
    // Reloads the balances of the stored applied deposits with one query keyed by an XML list of
    // their five-part keys. Rows are matched back on all five parts, and rows with no transaction
    // are skipped.
    SqlTable multirecdepo = getDepo();
    if (multirecdepo != null && multirecdepo.size() > 0) {
      String orderList = MacXMLUtil.buildXmlString(multirecdepo,
              new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"},
              new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"});
      SqlTable orderInfo = load_depositReceipt(orderList, false);
      if (orderInfo != null && orderInfo.size() > 0) {
        for (int i = 1; i <= multirecdepo.size(); i++) {
          if (multirecdepo.getLong(i, "sTranId") != 0) {
            int rec = MacSqlTableLib.seek(
                    orderInfo,
                    new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"},
                    multirecdepo,
                    i);
            if (rec != -1) {
              String sTranLookup = BsFlowAccUtil.getDepUtilisedLookupType(
                      getModule(),
                      multirecdepo.getString(i, "sTranType")
              );
              String sorLookup = BsFlowAccUtil.getDepositLookupType(
                      getModule(),
                      multirecdepo.getString(i, "refType")
              );
              setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
              setLookupShow(true, sorLookup, orderInfo, rec, "sor");
              multirecdepo.setValue(i, "depoReceived", orderInfo.getValue(rec, "amt"));
              multirecdepo.setValue(i, "depoUsed", orderInfo.getValue(rec, "bal"));
              multirecdepo.setValue(i, "depoBal", orderInfo.getValue(rec, "balAmt"));
              multirecdepo.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
            }
          }
        }
      }
    }
  }

  private void reload_AIName(String targetTableName, String AIIdFieldName, String AITypeFieldName, String targetField) {
    // Refills a name column of the named entity table from each row's id and type columns through
    // the cached getDebtorName.
    SqlTable targetTable = getEntity().getData(targetTableName);
    reload_AIName(targetTable, AIIdFieldName, AITypeFieldName, targetField);
  }

  private void reload_AIName(SqlTable footer, String AIIdFieldName, String AITypeFieldName, String targetField) {
    if (footer != null && footer.size() > 0) {
      for (int i = 1; i <= footer.size(); i++) {
        long AIId = footer.getLong(i, AIIdFieldName);
        String AIType = footer.getString(i, AITypeFieldName);
        footer.setValue(i, targetField, getDebtorName(AIType, AIId));
      }
    }
  }

  private void reload_allAIName() {
    // Refreshes the source and settling debtor names on settlements and deposits, and the debtor
    // names on the debtor table.
    reload_AIName("multirect", "AIId", "AIType", "AIName");
    reload_AIName("multirect", "settleAIId", "AIType", "settleAIName");
    reload_AIName("multirecdepo", "AIId", "AIType", "AIName");
    reload_AIName("multirecdepo", "applyAIId", "AIType", "applyAIName");
    reload_AIName("multirecdebtor", "AIId", "AIType", "AIName");
  }


  // Returns true if any settlement or deposit row, other than the given one, still refers to the debtor
    public boolean checkNeedAI(String aiType, long aiId, long virDeptId, String tableName, int rowIndex) {

        // tableName and rowIndex name the row to skip. Only "multirect" or "multirecdepo" skip a
        // row, and each loop stops at the first match.
        boolean needAI = false;
        SqlTable multirect = getMainFooter();
        if (multirect != null && multirect.size() > 0) {
            for (int i = 1; i <= multirect.size() && !needAI; i++) {
                if (("multirect".equals(tableName) && i == rowIndex)) {
                    continue;
                }

                if (multirect.getString(i, "AIType").equals(aiType)
                        && multirect.getLong(i, "settleAIId") == aiId
                        && multirect.getLong(i, "settleVirDeptId") == virDeptId) {
                    needAI = true;
                }
            }
        }

        SqlTable multirecdepo = getDepo();
        if (multirecdepo != null && multirecdepo.size() > 0) {
            for (int i = 1; i <= multirecdepo.size() && !needAI; i++) {
                if (("multirecdepo".equals(tableName) && i == rowIndex)) {
                    continue;
                }

                if (multirecdepo.getString(i, "AIType").equals(aiType)
                        && multirecdepo.getLong(i, "applyAIId") == aiId
                        && multirecdepo.getLong(i, "applyVirDeptId") == virDeptId) {
                    needAI = true;
                }
            }
        }
        return needAI;
    }


    // Returns the row index of the debtor with the given type, id and virDeptId, or -1 if not found
    private int getAIRowIndex(String aiType, long aiId, long virDeptId) {
        // Builds a fresh index on type~^~id~^~virDeptId for every call and returns the matching
        // row. For example, cus with id 12 and department 0 looks up cus~^~12~^~0.
        SqlTable multirecdebtor = getDebtorDetails();
        if (multirecdebtor != null) {
            final String sep = "~^~";
            TableStaticIndexAdapter aiTableIndex = new TableStaticIndexAdapter(multirecdebtor) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "AIType") + sep + src.getValueStr(srcRow, "AIId") + sep
                            + src.getValueStr(srcRow, "virDeptId");
                }
            };
            aiTableIndex.action();
            return aiTableIndex.seek(aiType + sep + aiId + sep + virDeptId);
        }
	  return -1;
	}

    // 根据debtor的类型，id，virdeptId 判断是否存在于debtor 表中，若存在返回true；
    public boolean isAIExists(String aiType, long aiId, long virDeptId) {
        boolean isExists = false;
        // An id of 0 never counts as existing, except when virtual departments are on and the
        // department is not 0.
        if (!VirDeptUtil.enableVirDept(getBeId()) && aiId == 0) {
            return false;
        }
        if (VirDeptUtil.enableVirDept(getBeId()) && aiId == 0 && virDeptId == 0) {
            return false;
        }
        if (getAIRowIndex(aiType, aiId, virDeptId) > 0) {
            isExists = true;
        }
        return isExists;
	}

  public void addDebtorDetails(String aiType, long aiId, String AIName, long virDeptId) {
    // Adds a debtor row only for a nonzero id that is not listed yet. The last blank row is
    // reused, or a row is added through the grid; a refused add ends the call.
    if (aiId != 0
            && !isAIExists(aiType, aiId, virDeptId)) {
        SqlTable multirecdebtor = getDebtorDetails();
        int rec = getLastBlankRowIndex(multirecdebtor, "AIId");
        if (rec <= 0) {
            EditTable eTable = (EditTable) WebUtil.findComponent("multirecdebtor");
            boolean flag = getTableModel("multirecdebtor").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            if (!flag) {
                return;
            }
            rec = eTable.getNewIndex();
        }
        multirecdebtor.setValue(rec, "AIType", aiType);
        multirecdebtor.setLong(rec, "AIId", aiId);
		multirecdebtor.setLong(rec, "virDeptId", virDeptId);
		multirecdebtor.setString(rec, "AIName", AIName);
		MacWebUtil.reloadEditTable("multirecdebtor");
	}
  }

  private int getLastBlankRowIndex(SqlTable table, String pkLongField) {
    // Returns the last row, scanning from the bottom, whose id column is 0, or -1. For example,
    // ids 5,0,7,0 give 4.
    if (table != null && table.size() > 0) {
      for (int i = table.size(); i > 0; i--) {
        if (table.getLong(i, pkLongField) == 0) {
          return i;
        }
      }
    }
    return -1;
  }

  private void deleteDebtorDetails(String AIType, long AIId, long virDeptId) {
    // Removes only the first debtor row that matches the key, then redraws.
    SqlTable multirecdebtor = getDebtorDetails();
    if (multirecdebtor != null && multirecdebtor.size() > 0) {
      for (int i = 1; i <= multirecdebtor.size(); i++) {
        if (multirecdebtor.getLong(i, "AIId") == AIId
                && multirecdebtor.getString(i, "AIType").equals(AIType)
                && multirecdebtor.getLong(i, "virDeptId") == virDeptId) {
          multirecdebtor.deleteRow(i);
          break;
        }
      }
    }
    MacWebUtil.reloadEditTable("multirecdebtor");
  }

  private void genDebtorDetails() {
    // Lists every settling or applying debtor found in the working grids. addDebtorDetails skips
    // ids already listed and id 0.
    if (subFTInvSetDepoRec != null && subFTInvSetDepoRec.size() > 0) {
      for (int i = 1; i <= subFTInvSetDepoRec.size(); i++) {
        addDebtorDetails(
                subFTInvSetDepoRec.getString(i, "AIType"),
                subFTInvSetDepoRec.getLong(i, "settleAIId"),
                subFTInvSetDepoRec.getString(i, "settleAIName"),
                subFTInvSetDepoRec.getLong(i, "settleVirDeptId"));
      }
    }

    if (subFTDepoUsed != null && subFTDepoUsed.size() > 0) {
      for (int i = 1; i <= subFTDepoUsed.size(); i++) {
        addDebtorDetails(
                subFTDepoUsed.getString(i, "AIType"),
                subFTDepoUsed.getLong(i, "applyAIId"),
                subFTDepoUsed.getString(i, "applyAIName"),
                subFTDepoUsed.getLong(i, "applyVirDeptId"));
      }
    }
    MacWebUtil.reloadEditTable("multirecdebtor");
  }

  private void updateAllDebtorDetails() {
    // These overloads fill the defaults: update everything, add a blank row, and redraw unless
    // told not to.
    updateAllDebtorDetails(true);
  }

  private void updateAllDebtorDetails(boolean reloadTable) {
    updateDebtorDetails("", 0, 0, true, false, reloadTable);
  }

  private void updateDebtorDetails(String AIType, long AIId, long virDeptId) {
    updateDebtorDetails(AIType, AIId, virDeptId, false);
  }

  private void updateDebtorDetails(String AIType, long AIId, long virDeptId, boolean isUpdateAll) {
    updateDebtorDetails(AIType, AIId, virDeptId, isUpdateAll, true);
  }

  private void updateDebtorDetails(String AIType, long AIId, long virDeptId, boolean isUpdateAll, boolean autoAddBlankRow) {
    updateDebtorDetails(AIType, AIId, virDeptId, isUpdateAll, autoAddBlankRow, true);
  }

  private void updateDebtorDetails(String AIType, long AIId, long virDeptId, boolean isUpdateAll, boolean autoAddBlankRow, boolean reloadTable) {
    // Recalculates totals, received amount, deposits applied and diffAmt for the matching debtor
    // row, or for every row when isUpdateAll is set.
    SqlTable multirecdebtor = getDebtorDetails();
    // rate stays 1, so each division leaves the total unchanged before rounding to amount
    // decimals.
    double rate = 1;
    EditTable eTable = (EditTable) WebUtil.findComponent("multirecdebtor");
    for (int i = 1; i <= multirecdebtor.size(); i++) {
      long curAIId = multirecdebtor.getLong(i, "AIId");
      String curAIType = multirecdebtor.getString(i, "AIType");
      long curVirDeptId = multirecdebtor.getLong(i, "virDeptId");
      if (isUpdateAll || ((curAIId == AIId) && curAIType.equals(AIType)
              && curVirDeptId == virDeptId)) {
        multirecdebtor.setDouble(i, "ttlDrAmt", MathLib.round(calDbtAmt(
                "debit",
                curAIType,
                curAIId,
                curVirDeptId
        ) / rate, getAmtDecimal()));
        multirecdebtor.setDouble(i, "ttlCrAmt", MathLib.round(calDbtAmt(
                "credit",
                curAIType,
                curAIId,
                curVirDeptId
        ) / rate, getAmtDecimal()));
        multirecdebtor.setDouble(i, "ttlSetAmt", MathLib.round(calDebtorSettledAmt(
                curAIType,
                curAIId,
                curVirDeptId) / rate, getAmtDecimal()));
        multirecdebtor.setDouble(i, "ttlEDiscAmt", MathLib.round(calDebtorEDiscAmt(
                curAIType,
                curAIId,
                curVirDeptId) / rate, getAmtDecimal()));
        multirecdebtor.setDouble(i, "retAmt", MathLib.round(calDebtorReceivedAmt(
                curAIType,
                curAIId,
                curVirDeptId) / rate, getAmtDecimal()));
        multirecdebtor.setDouble(i, "depoUsed", MathLib.round(calDebtorDepoAppliedAmt(
                curAIType,
                curAIId,
                curVirDeptId) / rate, getAmtDecimal()));
        // diffAmt is set last because calDebtorDebitAmt reads the ttl* fields set just above. It
        // is not rounded.
        multirecdebtor.setDouble(i, "diffAmt", calDebtorDebitAmt(
                curAIType,
                curAIId,
                curVirDeptId));
		if (reloadTable && eTable != null) {
			eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
		}
	  }
	}
	// only add a blank row when none exists yet
	if (autoAddBlankRow && getLastBlankRowIndex(multirecdebtor, "AIId") <= 0 && eTable != null) {
	  getTableModel("multirecdebtor").triggerTableEvent(eTable, TableAction.ActionType.addRow);
	}
	if (reloadTable) {
	  if (eTable != null) {
		MacWebUtil.partialUpdateEditTable(eTable);
	  } else {
		MacWebUtil.reloadEditTable("multirecdebtor");
	  }
	}
  }

  private void calSummaryFields() {
    // The settled-row count is the only summary field computed here.
    calRecordCount();
  }

  private boolean hasTableData(String type) {
    // Checks whether the stored settlement or deposit tables hold data. For the given type it asks
    // to clear them and returns true; otherwise it returns false.
    boolean hasInvoRecord = false;
    SqlTable multirect = getMainFooter();
    for (int i = 1; i <= multirect.size(); i++) {
      if (multirect.getLong(i, "AIId") != 0
              || multirect.getLong(i, "sTranId") != 0
              || multirect.getDouble(i, "amt") != 0) {
        hasInvoRecord = true;
        break;
      }
    }

    boolean hasDepoRecord = false;
    SqlTable multirecdepo = getDepo();
    for (int i = 1; i <= multirecdepo.size(); i++) {
      if (multirecdepo.getLong(i, "AIId") != 0
              || multirecdepo.getLong(i, "sTranId") != 0
              || multirecdepo.getDouble(i, "depoAmt") != 0) {
        hasDepoRecord = true;
        break;
      }
    }
    if ("invoice".equals(type) && hasInvoRecord) {
      WebUtil.askif("cleartableInvoice", CawGlobal.getMess("ce01_core.clearTableData")
              + " <br>"
              + CawGlobal.getMess("ce01_core.wannerContinue"), null);
      return true;
    }
    if ("deposit".equals(type) && hasDepoRecord) {
      WebUtil.askif("cleartableDeposit", CawGlobal.getMess("ce01_core.clearTableData")
              + " <br>"
              + CawGlobal.getMess("ce01_core.wannerContinue"), null);
      return true;
    }
    // virDept asks when the department drives settlements and they exist, or drives deposits and
    // those exist.
    if ("virDept".equals(type)
            && ((FinanceUtil.useVirDeptSourceId(getBeId()) && hasInvoRecord)
            || (FinanceUtil.useVirDeptDepo(getBeId()) && hasDepoRecord))) {
      WebUtil.askif("cleartableVirDept", CawGlobal.getMess("ce01_core.clearTableData")
              + " <br>"
              + CawGlobal.getMess("ce01_core.wannerContinue"), null);
      return true;
    }
    return false;
  }

  private void clearTableData(String type) {
    // Any type that "invoice" ends with, including "invoice", clears the settlements; other values
    // clear the deposits. The cleared table is redrawn and then gets one blank row.
    if ("invoice".endsWith(type)) {
      getMainFooter().clear();
      MacWebUtil.reloadEditTable("multirect");
      getMainFooter().addRow();
    } else {
      getDepo().clear();
      MacWebUtil.reloadEditTable("multirecdepo");
      getDepo().addRow();
    }
    // Totals are recalculated because the cleared rows no longer count.
    updateAllDebtorDetails();
    calSummaryFields();
  }

  public int getSelectedDebtorRow() {
    return selectedDebtorRow;
  }

  public void setSelectedDebtorRow(int selectedRow) {
    // Copies the chosen row's type, id and department into the selected debtor fields. Row 0
    // clears them, and the calculations then use only the stored tables.
    this.selectedDebtorRow = selectedRow;
    if (selectedRow != 0) {
      SqlTable multirecdebtor = getDebtorDetails();
      this.setSelectedDebtorId(multirecdebtor.getLong(selectedRow, "AIId"));
      this.setSelectedAIType(multirecdebtor.getString(selectedRow, "AIType"));
      this.setSelectedDebtorVirDeptId(multirecdebtor.getLong(selectedRow, "virDeptId"));
    } else {
      this.setSelectedDebtorId(0);
      this.setSelectedAIType("");
      this.setSelectedDebtorVirDeptId(0);
    }
  }

  public long getSelectedDebtorId() {
    return selectedDebtorId;
  }

  public void setSelectedDebtorId(long selectedDebtorId) {
    this.selectedDebtorId = selectedDebtorId;
  }

  public String getSelectedAIType() {
    return selectedAIType;
  }

  public void setSelectedAIType(String selectedAIType) {
    this.selectedAIType = selectedAIType;
  }


    public String getDebtorName(String aiTypeName, long id) {
        // Returns the cached name, or looks the debtor up through its type's lookup, caches the
        // code and name, and returns the name. It returns "" when the type or record is unknown,
        // and misses are not cached, so they query again.
        if (debtorNameTable != null && debtorNameTable.size() > 0) {
            for (int i = 1; i <= debtorNameTable.size(); i++) {
                String curAIType = debtorNameTable.getString(i, "AIType");
                long curId = debtorNameTable.getLong(i, "id");
                if (curAIType.equals(aiTypeName) && curId == id) {
                    return debtorNameTable.getString(i, "desc");
                }
            }
        }
        AIType AIType = AITypeUtil.getAIType(aiTypeName);
        if (AIType != null) {
            String keyLookupType = AIType.getLookupType();
            List<FormatCond> conds = ListLib.newList();
            conds.add(ErpQueryUtil.simpleCond("id", "=", id + ""));
            SqlTable debtorInfo = ErpQueryUtil.searchWsData(keyLookupType, null, conds);
            if (debtorInfo != null && debtorInfo.size() > 0) {
                debtorNameTable.addRow();
                debtorNameTable.setValue(debtorNameTable.size(), "AIType", aiTypeName);
                debtorNameTable.setValue(debtorNameTable.size(), "id", id);
                debtorNameTable.setValue(debtorNameTable.size(), "code", debtorInfo.getString(1, "code"));
                if (!StringLib.isEmpty(debtorInfo.getString(1, "desc__lang"))) {
                    debtorNameTable.setValue(debtorNameTable.size(), "desc", debtorInfo.getString(1, "desc__lang"));
                } else {
                    debtorNameTable.setValue(debtorNameTable.size(), "desc", debtorInfo.getString(1, "desc"));
                }
                return debtorNameTable.getString(debtorNameTable.size(), "desc");
            }
        }
        return "";
    }


    private void reCalEarlyDiscountAmt(int rowIndex) {
        // Works only while cpDate is on or after the document date. The discount is amt times
        // eDiscRate over 100, capped at eDiscAmtAvail. For example, 500 at 2 gives 10 and is cut
        // to 6 when only 6 is available.
        if (subFTInvSetDepoRec.getValue(rowIndex, "cpDate") != null && ((Date) subFTInvSetDepoRec.getValue(rowIndex, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0) {

            double eDiscAmt = MathLib.round(subFTInvSetDepoRec.getDouble(rowIndex, "amt") * subFTInvSetDepoRec.getDouble(rowIndex, "eDiscRate") / 100.0, getAmtDecimal());

            if (subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail") > 0) {
                subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmt", MathLib.min(eDiscAmt, subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail")));
            } else {
                // A negative availability takes the larger of the two, so the cap works in the
                // negative direction.
                subFTInvSetDepoRec.setValue(rowIndex, "eDiscAmt", MathLib.max(eDiscAmt, subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail")));
            }

            subFTInvSetDepoRec.setValue(rowIndex, "domEDiscAmt", MathLib.round(subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * subFTInvSetDepoRec.getDouble(rowIndex, "invRate"), getAmtDecimal()));
            subFTInvSetDepoRec.setValue(rowIndex, "curDomEDiscAmt", MathLib.round(subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmt") * subFTInvSetDepoRec.getDouble(rowIndex, "rate"), getAmtDecimal()));

        }
    }


    public String getFooterCurDomAmtLabel() {
        return footerCurDomAmtLabel;
    }

    public void setFooterCurDomAmtLabel(String footerCurDomAmtLabel) {
        this.footerCurDomAmtLabel = footerCurDomAmtLabel;
    }

    public String getCurDepoAmtLabel() {
        return curDepoAmtLabel;
    }

    public void setCurDepoAmtLabel(String curDepoAmtLabel) {
        this.curDepoAmtLabel = curDepoAmtLabel;
    }

    public SqlTable getSubFTDepoUsed() {
        return subFTDepoUsed;
    }

    public void setSubFTDepoUsed(SqlTable subFTDepoUsed) {
        this.subFTDepoUsed = subFTDepoUsed;
    }

    public SqlTable getSubFTInvSetDepoRec() {
        return subFTInvSetDepoRec;
    }

    public void setSubFTInvSetDepoRec(SqlTable subFTInvSetDepoRec) {
        this.subFTInvSetDepoRec = subFTInvSetDepoRec;
    }

    public void updateCurrentUIFooterToDBTable() {
        // Writes back the debtor currently shown in the working grids.
        updateUIFooterToDBTable(selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
    }

    public void updateUIFooterToDBTable(String aiType, long aiId, long virDeptId) {
        // Replaces a debtor's stored settlement and deposit rows with its working rows. Working
        // rows with AIId 0, the blank rows, are left out.
        deleteDBDepo(aiType, aiId, virDeptId);
        ITableAppend depoAppendToDb = new TableAppendAuto(getDepo(), subFTDepoUsed) {
            @Override
            public boolean condition() {
                return subFTDepoUsed.getLong(incRow, "applyAIId") == aiId
                        && subFTDepoUsed.getString(incRow, "AIType").equals(aiType)
                        && subFTDepoUsed.getLong(incRow, "applyVirDeptId") == virDeptId
                        && subFTDepoUsed.getLong(incRow, "AIId") != 0;
            }
        };
        depoAppendToDb.action();
        deleteDBMainFooter(aiType, aiId, virDeptId);
        ITableAppend mainFooterAppendToDB = new TableAppendAuto(getMainFooter(), subFTInvSetDepoRec) {
            @Override
            public boolean condition() {
                return subFTInvSetDepoRec.getLong(incRow, "settleAIId") == aiId
                        && subFTInvSetDepoRec.getString(incRow, "AIType").equals(aiType)
                        && subFTInvSetDepoRec.getLong(incRow, "settleVirDeptId") == virDeptId
                        && subFTInvSetDepoRec.getLong(incRow, "AIId") != 0;
            }
        };
        mainFooterAppendToDB.action();
    }

    private void deleteDBDepo(String aiType, long aiId, long virDeptId) {
        // Removes one debtor's stored deposits, matched on applyAIId, AIType and applyVirDeptId.
        // The settlement twin below matches settleAIId and settleVirDeptId.
        ITableDelete depoDelete = new TableDeleteAdapter(getDepo()) {
            @Override
            public boolean condition() {
                return getDepo().getLong(srcRow, "applyAIId") == aiId
                        && getDepo().getString(srcRow, "AIType").equals(aiType)
                        && getDepo().getLong(srcRow, "applyVirDeptId") == virDeptId;
            }
        };
        depoDelete.action();
    }

    private void deleteDBMainFooter(String aiType, long aiId, long virDeptId) {
        ITableDelete multirectDelete = new TableDeleteAdapter(getMainFooter()) {
            @Override
            public boolean condition() {
                return getMainFooter().getLong(srcRow, "settleAIId") == aiId
                        && getMainFooter().getString(srcRow, "AIType").equals(aiType)
                        && getMainFooter().getLong(srcRow, "settleVirDeptId") == virDeptId;
            }
        };
        multirectDelete.action();
    }


    public void refreshUIFooterData(String aiType, long aiId, long virDeptId) {
        // clear
        getTableModel("subFTDepoUsed").clear();
        getTableModel("subFTInvSetDepoRec").clear();
        EditTable depoUsedETable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
        EditTable settlementETable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
        if (!StringLib.isEmpty(aiType) && aiId != 0) {
            if (getDepo() != null && getDepo().size() > 0) {
                for (int i = 1; i <= getDepo().size(); i++) {
                    //find matching debtor
                    if (getDepo().getLong(i, "applyAIId") == aiId
                            && getDepo().getString(i, "AIType").equals(aiType)
                            && getDepo().getLong(i, "applyVirDeptId") == virDeptId) {
                        int rowIndex = -1;
                        // firstly addrow
                        boolean flag = getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);
                        if (flag) {
                            // get new row index
                            rowIndex = depoUsedETable.getNewIndex();
                            if (rowIndex > 0) {
                                SqlTableLib.copyRow(i, getDepo(), rowIndex, subFTDepoUsed);
                            }
                        }
                    }
                }
            }
            if (getMainFooter() != null && getMainFooter().size() > 0) {
                for (int i = 1; i <= getMainFooter().size(); i++) {
                    //find matching debtor
                    if (getMainFooter().getLong(i, "settleAIId") == aiId
                            && getMainFooter().getString(i, "AIType").equals(aiType)
                            && getMainFooter().getLong(i, "settleVirDeptId") == virDeptId) {
                        int rowIndex = -1;
                        // firstly addrow
                        boolean flag = getTableModel("subFTInvSetDepoRec").triggerTableEvent(settlementETable, TableAction.ActionType.addRow);
                        if (flag) {
                            // get new row index
                            rowIndex = settlementETable.getNewIndex();
                            if (rowIndex > 0) {
                                SqlTableLib.copyRow(i, getMainFooter(), rowIndex, subFTInvSetDepoRec);
                            }
                        }
                    }
                }
            }

            // add blank row for front end.
            getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);
            getTableModel("subFTInvSetDepoRec").triggerTableEvent(settlementETable, TableAction.ActionType.addRow);
        }


        MacWebUtil.reloadEditTable("subFTDepoUsed");
        MacWebUtil.reloadEditTable("subFTInvSetDepoRec");
    }


    private void deleteDBDbt(String aiType, long aiId, long virDeptId) {
        ITableDelete dbtDelete = new TableDeleteAdapter(getDbt()) {
            @Override
            public boolean condition() {
                return getDbt().getLong(srcRow, "AIId") == aiId
                        && getDbt().getString(srcRow, "AIType").equals(aiType)
                        && getDbt().getLong(srcRow, "virDeptId") == virDeptId;
            }
        };
        dbtDelete.action();
        // The lines after the deleted ones move up: each row's dbtIndex is found again, as on load.
        for (int i = 1; i <= getDebtorDetails().size(); i++) {
            getDebtorDetails().setValue(i, "dbtIndex", MacSqlTableLib.seek(getDbt(), new String[] {"AIId", "AIType", "virDeptId"}, getDebtorDetails(), i));
        }
    }


    /**
     * Resets a debtor-detail row to defaults. Currency becomes domestic with rate 1, and the
     * cheque date becomes the main transaction date. Every name listed in dbtFields is set to
     * null, and the default bank account is given again, as a new row has it.
     */
    public void clearDebtorDetailsOtherFields(int rowIndex) {
        SqlTable multirecdebtor = getDebtorDetails();
        multirecdebtor.setValue(rowIndex, "recId", 0L);
        multirecdebtor.setValue(rowIndex, "retAmt", 0.0);

        multirecdebtor.setValue(rowIndex, "ttlDrAmt", 0.0);
        multirecdebtor.setValue(rowIndex, "ttlCrAmt", 0.0);
        multirecdebtor.setValue(rowIndex, "ttlSetAmt", 0.0);
        multirecdebtor.setValue(rowIndex, "ttlEDiscAmt", 0.0);
        multirecdebtor.setValue(rowIndex, "depoUsed", 0.0);
        multirecdebtor.setValue(rowIndex, "diffAmt", 0.0);

        // Every shared column is nulled first. c_d, curId, rate and chequeDate are in that list,
        // so their defaults must be set after this loop.
        for (String field : dbtFields) {
            multirecdebtor.setValue(rowIndex, field, null);
        }


        multirecdebtor.setValue(rowIndex, "dbtIndex", 0);
        multirecdebtor.setValue(rowIndex, "c_d", -1);
        multirecdebtor.setValue(rowIndex, "curId", getDomCurId());
        multirecdebtor.setValue(rowIndex, "rate", 1);
        multirecdebtor.setValue(rowIndex, "chequeDate", getMainData().getValue(1, "tDate"));
        //default account taken from the first row of the other-account list
        if (getVariable("otherAccTable") != null && (getVariable("otherAccTable") instanceof SqlTable)) {
            SqlTable accList = (SqlTable) getVariable("otherAccTable");
            if (accList != null && accList.size() > 0) {
                getDebtorDetails().setValue(rowIndex, "accId", accList.getValue(1, "id"));
                getDebtorDetails().setValue(rowIndex, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, 1, "desc"));
                if (accList.getLong(1, "curId") != 0) {
                    getDebtorDetails().setValue(rowIndex, "isFixedCur", true);
                }
            }
        }
    }


    public void changeShowDetails(int fromRowIndex, int toRowIndex) {
        // Looks up the type, id and department of both rows; a row outside the table gives empty
        // values. It then switches the working grids from the first debtor to the second.
        String fromAIType = "";
        long fromAIId = 0, fromVirDeptId = 0;
        String toAIType = "";
        long toAIId = 0, toVirDeptId = 0;

        if (fromRowIndex > 0 && fromRowIndex <= getDebtorDetails().size()) {
            fromAIType = getDebtorDetails().getString(fromRowIndex, "AIType");
            fromAIId = getDebtorDetails().getLong(fromRowIndex, "AIId");
            fromVirDeptId = getDebtorDetails().getLong(fromRowIndex, "virDeptId");
        }
        if (toRowIndex > 0 && toRowIndex <= getDebtorDetails().size()) {
            toAIType = getDebtorDetails().getString(toRowIndex, "AIType");
            toAIId = getDebtorDetails().getLong(toRowIndex, "AIId");
            toVirDeptId = getDebtorDetails().getLong(toRowIndex, "virDeptId");
        }

        changeShowDetails(fromRowIndex, fromAIType, fromAIId, fromVirDeptId, toRowIndex, toAIType, toAIId, toVirDeptId);

    }

    public void changeShowDetails(String fromAIType, long fromAIId, long fromVirDeptId, String toAIType, long toAIId, long toVirDeptId) {
        // Finds the rows of both debtors by their keys, keeping the last match for each. An empty
        // debtor table clears the selection.
        if (getDebtorDetails() != null && getDebtorDetails().size() > 0) {
            int fromRowIndex = 0, toRowIndex = 0;
            for (int i = 1; i <= getDebtorDetails().size(); i++) {
                String aiType = getDebtorDetails().getString(i, "AIType");
                long aiId = getDebtorDetails().getLong(i, "AIId");
                long virDeptId = getDebtorDetails().getLong(i, "virDeptId");
                if (aiType.equals(fromAIType) && aiId == fromAIId && virDeptId == fromVirDeptId) {
                    fromRowIndex = i;
                }
                if (aiType.equals(toAIType) && aiId == toAIId && virDeptId == toVirDeptId) {
                    toRowIndex = i;
                }
            }
            changeShowDetails(fromRowIndex, toRowIndex);
        } else {
            changeShowDetails(0, "", 0, 0, 0, "", 0, 0);
        }
    }

    public void changeShowDetails(int fromRowIndex, String fromAIType, long fromAIId, long fromVirDeptId, int toRowIndex, String toAIType, long toAIId, long toVirDeptId) {
        // The from-debtor's working rows are written back first. Without this, reloading the grids
        // would lose that debtor's edits.
        updateUIFooterToDBTable(fromAIType, fromAIId, fromVirDeptId);
        if (fromRowIndex > 0) {
            getDebtorDetails().setValue(fromRowIndex, "showDetails", false);
        }
        if (toRowIndex > 0) {
            getDebtorDetails().setValue(toRowIndex, "showDetails", true);
        }
        EditTable eTable = (EditTable) WebUtil.findComponent("multirecdebtor");
        if (fromRowIndex > 0 && fromRowIndex <= getDebtorDetails().size()) {
            eTable.fireTableRowUpdate(getTableModel("multirecdebtor").getRowId(fromRowIndex));
        }
        // A row past the end of the table leaves the selection unchanged; row 0 clears it.
        if (toRowIndex <= getDebtorDetails().size()) {
            if (toRowIndex > 0) {
                eTable.fireTableRowUpdate(getTableModel("multirecdebtor").getRowId(toRowIndex));
            }
            setSelectedDebtorRow(toRowIndex);
        }


        refreshUIFooterData(toAIType, toAIId, toVirDeptId);
    }

    public long getSelectedDebtorVirDeptId() {
        return selectedDebtorVirDeptId;
    }

    public void setSelectedDebtorVirDeptId(long selectedDebtorVirDeptId) {
        this.selectedDebtorVirDeptId = selectedDebtorVirDeptId;
    }

    private void clearCurSettlementFooter() {
        // Empties a working grid and adds one blank row. These helpers run when a department
        // change makes the loaded rows stale.
        getTableModel("subFTInvSetDepoRec").clear();
        EditTable settlementETable = (EditTable) WebUtil.findComponent("subFTInvSetDepoRec");
        getTableModel("subFTInvSetDepoRec").triggerTableEvent(settlementETable, TableAction.ActionType.addRow);
    }

    private void clearCurDepoUseFooter() {
        getTableModel("subFTDepoUsed").clear();
        EditTable depoUsedETable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
        getTableModel("subFTDepoUsed").triggerTableEvent(depoUsedETable, TableAction.ActionType.addRow);
    }

    public void autoSettleTopDown(int rowIndex) {
        // Fills an empty settlement row with what the debtor's receipts can still cover. Funds are
        // debit lines minus credit lines plus deposits applied minus invoices already settled. For
        // example, 1000 in debit lines with 600 settled leaves 400.
        SqlTable recregt = subFTInvSetDepoRec;
        if (recregt.getDouble(rowIndex, "amt") != 0) {
            // means has amount not need set top down
            return;
        }
        double ttlDebitAmt = calDbtAmt("debit", selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
        double ttlCreditAmt = calDbtAmt("credit", selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
        double ttlDepositUsed = calDebtorDepoAppliedAmt(selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);

        boolean fullySettle = false;
        // When there are no debit lines or deposits yet, the row is settled in full.
        if (ttlDebitAmt + ttlDepositUsed > 0) {
            double ttlInvoiceSettled = calDebtorSettledAmt(selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
            double availBal = ttlDebitAmt - ttlCreditAmt + ttlDepositUsed - ttlInvoiceSettled;

            if (availBal <= 0 && recregt.getDouble(rowIndex, "bal") > 0) {
                recregt.setValue(rowIndex, "amt", 0);
                recregt.setValue(rowIndex, "curDomAmt", 0);
                recregt.setValue(rowIndex, "domAmt", 0);
                fullySettle = true;
            } else {

                if (subFTInvSetDepoRec.getValue(rowIndex, "cpDate") != null && ((Date) subFTInvSetDepoRec.getValue(rowIndex, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0) {
                    // A discount still in date grosses up the funds. For example, 400 at a 2 rate
                    // becomes 400 / 0.98, about 408.16.
                    availBal /= 1.0 - subFTInvSetDepoRec.getDouble(rowIndex, "eDiscRate") / 100.0;
                }
                // The row's bal times rate is compared with the funds. When it is larger, amt
                // becomes funds divided by rate; for example, bal 500 at rate 1 gives amt 408.16.
                double amt = MathLib.round(recregt.getDouble(rowIndex, "bal") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal());
                if (amt > availBal) {
                    recregt.setValue(rowIndex, "amt", MathLib.round(availBal / recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    recregt.setValue(rowIndex, "curDomAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                        recregt.setValue(rowIndex, "domAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));
                    } else {
                        recregt.setValue(rowIndex, "domAmt", recregt.getDouble(rowIndex, "curDomAmt"));
                    }
                } else {
                    fullySettle = true;
                }
            }
        } else {
            fullySettle = true;
        }

        if (fullySettle) {
            // Full settlement sets amt to bal. An invoice's domAmt uses invRate and its discount
            // is recalculated, while a deposit's domAmt uses rate.
            recregt.setValue(rowIndex, "amt", recregt.getDouble(rowIndex, "bal"));
            recregt.setValue(rowIndex, "curDomAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
            if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                double domAmt = 0;
                domAmt = MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"), getAmtDecimal());
                recregt.setValue(rowIndex, "domAmt", domAmt);
                reCalEarlyDiscountAmt(rowIndex);
            } else {
                recregt.setValue(rowIndex, "domAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
            }
        }




    }


    public void changeIndividualInfo(String fromAIType, long fromAIId, long fromVirDeptId, String toAIType, long toAIId, long toVirDeptId) {
        // Removes the old debtor's stored settlements and deposits and moves its receipt lines to
        // the new type, id and department.
        deleteDBDepo(fromAIType, fromAIId, fromVirDeptId);
        deleteDBMainFooter(fromAIType, fromAIId, fromVirDeptId);
        if (getDbt() != null && getDbt().size() > 0) {
            for (int i = 1; i <= getDbt().size(); i++) {
                if (getDbt().getLong(i, "AIId") == fromAIId
                        && getDbt().getString(i, "AIType").equals(fromAIType)
                        && getDbt().getLong(i, "virDeptId") == fromVirDeptId) {
                    getDbt().setValue(i, "AIId", toAIId);
                    getDbt().setValue(i, "AIType", toAIType);
                    getDbt().setValue(i, "virDeptId", toVirDeptId);
                }
            }
        }
    }

    public void checkDuplicated(SqlTable mainFooter, SqlTable subFooter, SqlTable lookupResult, SqlTable footer, int rowIndex) {
        // Removes from lookupResult any record whose sTranId and sTranType already sit at another
        // row of the target table. With footer null nothing is removed. If something was removed
        // and needShowDuplicated is set, an error is shown and the target row's sTranId is
        // cleared.
        final SqlTable mainFooter1 = mainFooter;
        final SqlTable subFooter1 = subFooter;
        final SqlTable footer1 = footer;
        final int rowIndex1 = rowIndex;
        final SqlTable lookupResult1 = lookupResult;
        int size = lookupResult.size();
        ITableDelete delete = new TableDeleteAdapter(lookupResult) {

            @Override
            public boolean condition() {
                long sTranId = ConvertLib.toLong(lookupResult1.getLong(this.srcRow, "sTranId"));
                String sTranType = ConvertLib.toString(lookupResult1.getValue(this.srcRow, "sTranType"));
                if (mainFooter1 == footer1) {
                    for (int i = 1; i <= mainFooter1.size(); i++) {
                        if ((i != rowIndex1) && (mainFooter1.getLong(i, "sTranId") == (sTranId)) && (mainFooter1.getString(i, "sTranType").equals(sTranType))) {
                            return true;
                        }
                    }
                }
                if (subFooter1 == footer1) {
                    for (int i = 1; i <= subFooter1.size(); i++) {
                        if ((i != rowIndex1) && (subFooter1.getLong(i, "sTranId") == (sTranId)) && (subFooter1.getString(i, "sTranType").equals(sTranType))) {
                            return true;
                        }
                    }

                }
                return false;
            }
        };
        delete.action();

        if (size != lookupResult.size() && ConvertLib.toBoolean(getVariable("needShowDuplicated"))) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("dataIsDup"));
            footer.setValue(rowIndex, "sTranId", 0l);
        }
    }


    @Override
    public SqlTable getDepoApp() {
        return subFTDepoUsed;
    }

    @Override
    public SqlTable getSettlement() {
        return subFTInvSetDepoRec;
    }

    @Override
    public void calc_netAmt() {
        updateDebtorDetails(selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);
    }

    @Override
    public void calc_chargeDiscount() {
        //no any calulation
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);
        if (MacUtil.isIn(tableName, "subFTDepoUsed", "subFTInvSetDepoRec")) {
            calc_netAmt();
        }
    }

    private void updateAccName() {
        // Loads the description and fixed currency for every distinct account on the debtor table.
        // Rows whose account has a currency get isFixedCur true.
        SqlTable multirecdebtor = getDebtorDetails();
        SqlTable account = MacSqlTableLib.selectDistinctTable(multirecdebtor, "accId");
        if (account == null || account.size() <= 0) return;

        List<Long> idList = new ArrayList<>();
        for (int i = 1; i <= account.size(); i++) {
            if (account.getLong(i, "accId") != 0) {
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
            for (int i = 1; i <= multirecdebtor.size(); i++) {
                accIndex = accStaticIndex.seek(multirecdebtor.getValueStr(i, "accId"));
                if (accIndex > 0) {
                    multirecdebtor.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
                    if (accList.getLong(accIndex, "curId") != 0) {
                        multirecdebtor.setValue(i, "isFixedCur", true);
                    }
                }
            }

        }
    }

    private void updateSlmDesc() {
        // Loads the settlement-method descriptions for every distinct slmId on the debtor table in
        // one search.
        SqlTable multirecdebtor = getDebtorDetails();
        SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(multirecdebtor, "slmId");
        if (slmInfo == null || slmInfo.size() <= 0) return;

        List<Long> idList = new ArrayList<>();
        for (int i = 1; i <= slmInfo.size(); i++) {
            if (slmInfo.getLong(i, "slmId") != 0) {
                idList.add(slmInfo.getLong(i, "slmId"));
            }
        }
        if (idList.size() > 0) {
            SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);

            TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            slmStaticIndex.action();

            int slmIndex = 0;
            for (int i = 1; i <= multirecdebtor.size(); i++) {
                slmIndex = slmStaticIndex.seek(multirecdebtor.getValueStr(i, "slmId"));
                if (slmIndex > 0) {
                    multirecdebtor.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
                }
            }

        }
    }

    private void autoSettleBottomUp(int rowIndex) {
        // The gap is c_d times domAmt minus diffAmt. A positive gap becomes a credit line and a
        // negative one a debit line. For example, diffAmt 150 with domAmt 0 and rate 1 gives c_d
        // -1, amt 150 and drAmt 150. A gap of 0 changes nothing.
        SqlTable multirecdebtor = getDebtorDetails();
        double balanceAmt = multirecdebtor.getInteger(rowIndex, "c_d") * multirecdebtor.getDouble(rowIndex, "domAmt")
                - multirecdebtor.getDouble(rowIndex, "diffAmt");
        if (balanceAmt > 0) {
            multirecdebtor.setValue(rowIndex, "c_d", 1);
            multirecdebtor.setValue(rowIndex, "amt",
                    MathLib.round(MathLib.abs(balanceAmt) / multirecdebtor.getDouble(rowIndex, "rate"),
                            this.getAmtDecimal()));

            multirecdebtor.setValue(rowIndex, "crAmt",
                    MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"),
                            this.getAmtDecimal()));
        } else if (balanceAmt < 0) {
            multirecdebtor.setValue(rowIndex, "c_d", -1);
            multirecdebtor.setValue(rowIndex, "amt",
                    MathLib.round(MathLib.abs(balanceAmt) / multirecdebtor.getDouble(rowIndex, "rate"),
                            this.getAmtDecimal()));
            multirecdebtor.setValue(rowIndex, "drAmt",
                    MathLib.round(multirecdebtor.getDouble(rowIndex, "amt") * multirecdebtor.getDouble(rowIndex, "rate"),
                            this.getAmtDecimal()));
        }
    }

    private void updateDbt(int rowIndex) {

        SqlTable multirecdebtor = this.getDebtorDetails();
        long AIId = multirecdebtor.getLong(rowIndex, "AIId");
        String AIType = multirecdebtor.getString(rowIndex, "AIType");
        long virDeptId = multirecdebtor.getLong(rowIndex, "virDeptId");

        int dbtIndex = multirecdebtor.getInteger(rowIndex, "dbtIndex");
        if (dbtIndex == 0){
            dbtIndex = this.getDbt().addRow();
            multirecdebtor.setValue(rowIndex, "dbtIndex", dbtIndex);
        }

        this.getDbt().setValue(dbtIndex, "AIId", AIId);
        this.getDbt().setValue(dbtIndex, "AIType", AIType);
        this.getDbt().setValue(dbtIndex, "virDeptId", virDeptId);

        // domAmt takes crAmt for c_d 1 and drAmt for c_d -1 before the copy.
        if (multirecdebtor.getInteger(rowIndex, "c_d") == 1) {
            multirecdebtor.setValue(rowIndex, "domAmt",multirecdebtor.getValue(rowIndex, "crAmt"));
        } else if (multirecdebtor.getInteger(rowIndex, "c_d") == -1) {
            multirecdebtor.setValue(rowIndex, "domAmt",multirecdebtor.getValue(rowIndex, "drAmt"));
        }

        SqlTableLib.copyRow(rowIndex, multirecdebtor, dbtFields, multirecdebtor.getInteger(rowIndex, "dbtIndex"), getDbt(), dbtFields);

        // The debtor's totals are recalculated without adding a blank row or redrawing.
        updateDebtorDetails(AIType, AIId, virDeptId, false, false, false);

    }

    @Override
    public Map<String, String> getRelpaceFieldsFromHeaderToFooters() {
        Map<String, String> map = new HashMap<>();

        String footerTableName = "multirecdbt";
        String compId = "multirecdbt";
        for (Integer index = 1; index <= ErpStaticVar.AICode.numAICode; index++) {
            map.put(footerTableName + "_AI" + index + "_" + compId, "AI" + index);
        }

        footerTableName = "multirecdebtor";
        compId = "multirecdebtor";
        for (Integer index = 1; index <= ErpStaticVar.AICode.numAICode; index++) {
            map.put(footerTableName + "_AI" + index + "_" + compId, "AI" + index);
        }
        return map;
    }

    @Override
    public SqlTable getAiCodeTable(String compId) {
        if (compId.equals("subFTDepoUsed")) {
            return subFTDepoUsed;
        }
        if (compId.equals("subFTInvSetDepoRec")) {
            return subFTInvSetDepoRec;
        }
        return super.getAiCodeTable(compId);
    }

    public int getCurrentRowIndex() {
        // The row that the last lookup, dialog or edit targeted; the callbacks use it to know
        // which row to fill.
        return currentRowIndex;
    }

    public void setCurrentRowIndex(int currentRowIndex) {
        this.currentRowIndex = currentRowIndex;
    }
}
