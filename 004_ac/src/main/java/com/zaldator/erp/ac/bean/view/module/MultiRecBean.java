package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.CawBeanUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.util.DepositApplicationHelper;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.WebUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acMultiRec")
@ViewScoped
public class MultiRecBean extends MacAcCalcModuleBean {

	private static final long serialVersionUID = 9160460120247028273L;

	private int currentRowIndex = 0;

	private static final String currentTable = "currentTable";

	private String depoAmtLabel = "";
	private String curDepoAmtLabel = "";
	private String footerAmtLabel = "";
	private String footerCurDomAmtLabel = "";
	private String footerDomEdiscAmtLabel = "";
	private String footerCurDomEdiscAmtLabel = "";

	private int selectedDebtorRow = 0;
	private long selectedDebtorId = 0L;
	private long selectedDebtorVirDeptId = 0L;
	private String selectedAIType = "";

	private long debtorId = 0L;
	private String debtorType = "all";
	private String sTranType = "";

	private SqlTable debtorNameTable = new SqlTable();
	private SqlTable subFTDepoUsed = new SqlTable();
	private SqlTable subFTInvSetDepoRec = new SqlTable();

	List<String> dbtFields = new ArrayList<>();//multirecdbt

	// Overriding methods

	@Override
	protected void initialized() {
		super.initialized();

		updateLabel();

		// The helper works on the "subFTDepoUsed" footer and is stored as a controller variable,
		// so getDepositApplicationHelper can find it later.
		final DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(), "subFTDepoUsed",
				getAmtDecimal());
		controller.setVariable("DepositApplicationHelper", depoInfo);

		// Columns for the debtor name lookup: the AI type and the id, code and description of the
		// entry.
		debtorNameTable.addField(new SqlTableField("AIType", String.class));
		debtorNameTable.addField(new SqlTableField("id", long.class));
		debtorNameTable.addField(new SqlTableField("code", String.class));
		debtorNameTable.addField(new SqlTableField("desc", String.class));
	}

	@Override
	public void afterCreated(final ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
		setSelectedDebtorRow(0);

	}

	@Override
	public void afterRead(final ModuleAction action) {
		super.afterRead(action);

		// Data is prepared only when the read succeeded; if the status parameter is missing, it
		// counts as a failed read.
		if ((Boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
			// Outstanding balances are reloaded before names and debtor details, since the debtor
			// totals and the summary fields are built from them.
			this.reloadOsBalance();

			reloadOsDepoSettleBalance();
			reloadOsDepoBalance();

			reload_allAIName();
			updateAllDebtorDetails(false);
			calSummaryFields();
			setSelectedDebtorRow(0);
		}
	}

	@Override
	public void afterRefresh(final ModuleAction action) {
		super.afterRefresh(action);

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

		controller.setVariable("saveActionType", action.getActionType());
		CawBeanUtil.addActionParamKey("saveActionType", new ModuleAction.ActionType[] { ModuleAction.ActionType.save });
		CawBeanUtil.addActionParamKey("saveActionType", new ModuleAction.ActionType[] { ModuleAction.ActionType.saveAs });

		// Anonymous subclasses supply the delete rule; action() removes every row for which
		// condition() is true, and srcRow is the row being tested.
		final ITableDelete depoDelete = new TableDeleteAdapter(getDepo()) {
			@Override
			public boolean condition() {
				// Deposit rows with nothing applied are removed before saving, so only deposits
				// that actually carry an amount are stored.
				return getDepo().getDouble(srcRow, "depoAmt") == 0.0;
			}
		};
		depoDelete.action();

		final ITableDelete multirectDelete = new TableDeleteAdapter(getMainFooter()) {
			@Override
			public boolean condition() {
				// && binds tighter than ||, so a row is dropped when it is an invoice with no
				// source transaction, or a deposit with a zero amount; rows of any other settle
				// type are kept.
				return getMainFooter().getString(srcRow, "settleType").equals("invoice")
						&& getMainFooter().getLong(srcRow, "sTranId") == 0
								|| getMainFooter().getString(srcRow, "settleType").equals("deposit")
										&& getMainFooter().getDouble(srcRow, "amt") == 0.0;
			}
		};
		multirectDelete.action();
	}

	@Override
	public boolean beforeSaveAction(final ModuleAction action) {
		// The footer being edited in the UI is written back to the debtor's table first, so the
		// balance check below reads the values the user last entered.
		updateUIFooterToDBTable(selectedAIType, selectedDebtorId, selectedDebtorVirDeptId);

		// The out-of-balance question is asked only for save, save as and rename, and only while
		// "allowSave" is false; once the user confirms, "allowSave" lets the next attempt through.
		if (!ConvertLib.toBoolean(getVariable("allowSave"))
				&& (action.getActionType().equals(ModuleAction.ActionType.save)
						|| action.getActionType().equals(ModuleAction.ActionType.saveAs)
						|| action.getActionType().equals(ModuleAction.ActionType.rename))) {
			final StringBuffer buf = new StringBuffer();

			final SqlTable multirecdebtor = getDebtorDetails();

			// Rows are numbered from 1, so the loop runs from 1 through size() inclusive.
			for (int i = 1; i <= multirecdebtor.size(); i++) {
				if (multirecdebtor.getDouble(i, "diffAmt") != 0.0) {
					if (buf.length() > 0) {
						buf.append(" / ");
					}

					// Only the size of each difference is shown; its sign is dropped, and the
					// amounts are joined with " / ".
					final double diff = MathLib.abs(multirecdebtor.getDouble(i, "diffAmt"));

					buf.append(getDomSym() + MacUtil.rep_amt_format(getBeId(), diff));
				}
			}

			// Ask the user before saving while debtor amounts are out of balance
			if (FinanceUtil.useAdjExAcc(getBeId()) && buf.length() > 0) {
				String errorMess = CawGlobal.getMess("ce01_ac.imBalSaveAskIf");
				errorMess = errorMess.replace("%diff%", buf.toString());

				WebUtil.askif("askSaveDiff", null, errorMess, "");
				setVariable("saveAction", action.getActionType());
				// Returning false stops this save; the action type is kept in "saveAction" so the
				// same action can be run again once the user answers.
				return false;
			}
		}
		// The flag is cleared on every pass that gets this far, so one confirmation covers exactly
		// one save.
		setVariable("allowSave", false);

		return super.beforeSaveAction(action);
	}

	// Getter / Setter

	public DepositApplicationHelper getDepositApplicationHelper() {
		return (DepositApplicationHelper) getVariable("DepositApplicationHelper");
	}

	@Override
	public String getFooterLookupType(final String tableName, final int rowIndex, final String columnName) {

		// A lookup type is chosen by table and column; any combination not handled here falls
		// through to the parent class.
		if (subFTInvSetDepoRec != null && tableName.equals("subFTInvSetDepoRec")) {
			if ("sTranId".equals(columnName)) {
				final String sTranType = subFTInvSetDepoRec.getString(rowIndex, "sTranType");
				if ("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
					return BsFlowAccUtil.getDepositLookupType(getModule(), sTranType);
				} else {
					return BsFlowAccUtil.getInvoiceLookupType(getModule(), sTranType);
				}

			} else if ("AIId".equals(columnName)) {
				final String curAIType = subFTInvSetDepoRec.getString(rowIndex, "AIType");
				if (AITypeUtil.isAITypeExists(curAIType)) {
					return AITypeUtil.getAIType(curAIType).getFooterLookupType();
				} else {
					// An AI type that is not registered falls back to the customer lookup.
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

				// An empty AI type is defaulted to "cus" and written back into the row, so later
				// reads of that row see the same type.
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
			}
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	/**
	 * Resets the per-document counters and flags, then adds the UI-only columns before the deposit
	 * helper's footers are built.
	 */
	private void prepareData(final ModuleAction action) {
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

		prepareUIData(action);
		enableRateField();
		setCurSym();

		// The working footers are new empty tables with the same structure as the entity tables,
		// so the deposit helper starts from no rows each time data is prepared.
		subFTDepoUsed = getDepo().genEmptyTable();
		subFTInvSetDepoRec = getMainFooter().genEmptyTable();

		getDepositApplicationHelper().setDepoInfoFooter(subFTDepoUsed);
		getDepositApplicationHelper().prepareData(action);

		debtorId = 0;
		debtorType = "all";
	}

	/**
	 * Adds display-only columns to the entity tables and fills in message text for each row; new
	 * columns start empty until filled here or by later reloads.
	 */
	private void prepareUIData(final ModuleAction action) {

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

			// One column "AI1" through "AI<numAICode>" is added for each analysis code, and the
			// same names are added to dbtFields below so that row copies include them.
			for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
				multirecdebtor.addField(new SqlTableField("AI" + i, Long.class));
			}

			// dbtFields lists the columns shared by multirecdebtor and multirecdbt; copyRow uses
			// the same list for both source and target.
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
			// Only a saved document (id > 0) has stored debtor rows to copy back.
			if (this.getMainData().getLong(1, "id") > 0) {
				for (int i = 1; i <= multirecdebtor.size(); i++) {
					// A debtor row is matched to its stored row by AI id, AI type and virtual
					// department; seek returns 0 when no row matches, and such a row is left
					// unfilled.
					final int index = MacSqlTableLib.seek(this.getDbt(), new String[] { "AIId", "AIType", "virDeptId" },
							multirecdebtor, i);

					if (index > 0) {
						SqlTableLib.copyRow(index, this.getDbt(), dbtFields, i, multirecdebtor, dbtFields);
						// The matched row number is kept in dbtIndex so the row can find its
						// stored source again later.
						multirecdebtor.setValue(i, "dbtIndex", index);

						// c_d of 1 puts the domestic amount in the credit column; any other value
						// puts it in debit.
						if (multirecdebtor.getInteger(i, "c_d") == 1) {
							multirecdebtor.setValue(i, "crAmt", multirecdebtor.getDouble(i, "domAmt"));
						} else {
							multirecdebtor.setValue(i, "drAmt", multirecdebtor.getDouble(i, "domAmt"));
						}
					}
				}

				updateAccName();
				updateSlmDesc();
			}
		}

		// Cleared first, so that it stays null when no other debit account is set in the finance
		// settings.
		setVariable("otherAccTable", null);
		final SqlTable financeFile = FinanceUtil.getFinanceSettingData(getBeId());
		// The finance settings are read from their first row only; an account id of 0 means none
		// is set.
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
		return "multirect";
	}

	/**
	 * Returns null when no entity is loaded; callers above check for null before use.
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
}
