/*
 * View-scoped JSF bean for a bank transaction form: a header record holding a bank and an account,
 * plus footer rows of transactions. Lookups on the header bank and account fields only offer
 * unexpired acbankt links in the current chart-of-accounts set, each narrowed by the other field
 * once it is set. Changing either header field fills the empty other one from acbankt, copies both
 * into every footer row and reloads the footer table. Picking a row currency sets its rate.
 * Reconciled rows lock their cells and deletion, and new, duplicated and save-as rows start
 * unreconciled.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acBankTran")
@ViewScoped
public class BankTranBean extends FinanceModuleBean {

	private static final long serialVersionUID = 1L;

	@Override
	protected void initialized() {
		super.initialized();
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// prepareData runs only when the read reports success through the status parameter, which
		// defaults to false when absent.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) { // read success
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	/**
	 * Shared hook run after create, successful read and refresh, handing on to prepareUIData.
	 */
	private void prepareData(ModuleAction action) {
		prepareUIData(action);
	}

	private void prepareUIData(ModuleAction action) {

	}

	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		String compId = event.getComponentId();
		StParameter param = (StParameter) event.getSource();
		List<FormatCond> appendConds = param.getAppendConds();

		// The account lookup is limited to accounts linked in acbankt for this coaSetId and not
		// expired. With header bankId 5 the subquery also gains " and x.hId = 5"; with bankId 0
		// any bank's links count.
		if (compId.equals(getMTName() + "_accId")) {
			StringBuffer cond = new StringBuffer(
					" #account#.id in (select x.accId from acbankt x where x.coaSetId = " + getCoaSetId() + " and x.expired = 0");
			long bankId = getMainData().getLong(1, "bankId");
			if (bankId > 0) {
				cond.append(" and x.hId = " + bankId);
			}
			// The closing parenthesis ends the subquery opened in the prefix, so it is appended
			// after the optional bank clause.
			cond.append(")");

			appendConds.add(ErpQueryUtil.simpleCond(cond.toString()));
		} else if (compId.equals(getMTName() + "_bankId")) {
			// Mirror of the account case: banks are limited to unexpired links in this coaSetId,
			// and to the chosen account when accId > 0.
			StringBuffer cond = new StringBuffer(
					" #acBank#.id in (select x.hId from acbankt x where x.coaSetId = " + getCoaSetId() + " and x.expired = 0");
			long accId = getMainData().getLong(1, "accId");
			if (accId > 0) {
				cond.append(" and x.accId = " + accId);
			}
			cond.append(")");
			appendConds.add(ErpQueryUtil.simpleCond(cond.toString()));
		} else if (compId.equals("mainFooter")) {
			// For the footer currency column, the lookup gets "dcur" plus that row's tDate, so
			// currencies are offered as of the transaction date.
			int rowIndex = event.getLookupAction().getRowIndex();
			String colName = event.getLookupAction().getFrom();
			if ("curId".equals(colName)) {
				setlookupParameter(param, new String[] { "dcur" , getMainFooter().getValueStr(rowIndex, "tDate")});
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
		UIComponent component = vce.getComponent();
		if (component.getId().equals(getMTName() + "_bankId")) {
			long bankId = getMainData().getLong(1, "bankId");
			long accId = getMainData().getLong(1, "accId");
			// Fills the account only when it is still empty, taking the bank's link flagged
			// `default` (one row at most). The field refresh, footer copy and table reload below
			// run whether or not a link was found.
			if (bankId > 0 && accId <= 0) {
				String cond = "hId = " + bankId + " and `default` = 1 and expired = 0 and coaSetId = " + getCoaSetId();
				SqlTable banAcc = ErpQueryUtil.searchDataByCond("acbankt", cond, 1);
				if (banAcc != null && banAcc.size() > 0) {
					getMainData().setValue(1, "accId", banAcc.getValue(1, "accId"));
				}
			}
			WebUtil.update(new String[] { getMTName() + "_accId" });
			resetFooterReadFields();
			MacWebUtil.reloadEditTable("mainFooter");
		} else if (component.getId().equals(getMTName() + "_accId")) {
			long bankId = getMainData().getLong(1, "bankId");
			long accId = getMainData().getLong(1, "accId");
			// Unlike the bank case, any unexpired link for the account supplies the bank, with no
			// default flag required.
			if (accId > 0 && bankId <= 0) {
				String cond = "accId = " + accId + " and expired = 0 and coaSetId = " + getCoaSetId();
				SqlTable banAcc = ErpQueryUtil.searchDataByCond("acbankt", cond, 1);
				if (banAcc != null && banAcc.size() > 0) {
					getMainData().setValue(1, "bankId", banAcc.getValue(1, "hId"));
				}
			}
			WebUtil.update(new String[] { getMTName() + "_bankId" });
			resetFooterReadFields();
			MacWebUtil.reloadEditTable("mainFooter");
		} else if (component.getId().equals("mainFooter")) {
			EditTable eTable = (EditTable) vce.getComponent();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable acbanktrant = getMainFooter();

			// Rate derivation: an empty lookup result or curId 0 gives 0, the domestic currency
			// gives 1, and any other currency takes openRate from the rate table for that row's
			// tDate, or 0 when none exists. For example, a foreign curId with no rate on the
			// chosen date leaves rate 0.
			if (MacUtil.isIn(columnName, new String[] { "curId" })) {
				SqlTable dcurList = eTable.getLookupResult();
				if (dcurList != null && dcurList.size() > 0) {
					long curId = acbanktrant.getLong(rowIndex, "curId");
					boolean isDomCur = curId == getDomCurId().longValue();
					if (curId == 0) {
						acbanktrant.setValue(rowIndex, "rate", 0);
					} else if (isDomCur) {
						acbanktrant.setValue(rowIndex, "rate", 1);
					} else {
						SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(),
								acbanktrant.getValueStr(rowIndex, "tDate"));
						if (rateInfo != null && rateInfo.size() > 0) {
							acbanktrant.setValue(rowIndex, "rate", rateInfo.getValue(1, "openRate"));
						} else {
							acbanktrant.setValue(rowIndex, "rate", 0);
						}
					}
				} else {
					acbanktrant.setValue(rowIndex, "rate", 0);
				}
			}

		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String action = vae.getActionCommand();

		if ("langChanged".equals(action)) {

		}
	}

	@Override
	public void afterFooterDelete(String tableName) {

	}

	@Override
	public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
		super.afterFooterDupRow(tableName, orgIndex, tarIndex);
		// A duplicated row starts unreconciled with an empty reconciliation date, so the copy is
		// not locked by the reconciled checks below.
		if (tableName.equals("acbanktrant")) {
			getMainFooter().setValue(tarIndex, "reconciled", false);
			getMainFooter().setValue(tarIndex, "reconDate", DateLib.getEmptyTime());
		}
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if (tableName.equals(getFTName())) {
			// A reconciled row is fully read-only. Otherwise rate is editable only for
			// non-domestic currencies, matching valueChange forcing 1 for the domestic one.
			if (getMainFooter().getBoolean(rowIndex, "reconciled")) {
				return false;
			}

			if (columnName.equals("rate")) {
				return getMainFooter().getLong(rowIndex, "curId") != getDomCurId().longValue();
			}
		}
		return true;
	}

	@Override
	public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
		// Row deletion is disabled for reconciled transaction rows; all other actions defer to the
		// parent.
		if (isIn(tableName, new String[] { "acbanktrant" }) && action.equals("delRow")) {
			return !getMainFooter().getBoolean(rowIndex, "reconciled");
		}
		return super.footerActionEnable(tableName, rowIndex, columnName, action);
	}

	@Override
	public void footerDefault(String tableName, int rowIndex) {
		// New footer rows take bank, account and date from the header, with the domestic currency
		// at rate 1.0 and no reconciliation.
		if (tableName.equals(getFTName())) {
			getMainFooter().setValue(rowIndex, "bankId", getMainData().getValue(1, "bankId"));
			getMainFooter().setValue(rowIndex, "accId", getMainData().getValue(1, "accId"));
			getMainFooter().setValue(rowIndex, "tDate", getMainData().getValue(1, "tDate"));
			getMainFooter().setValue(rowIndex, "curId", getDomCurId());
			getMainFooter().setValue(rowIndex, "rate", 1.0D);
			getMainFooter().setValue(rowIndex, "reconciled", false);
			getMainFooter().setValue(rowIndex, "reconDate", DateLib.getEmptyTime());
		}
	}

	/**
	 * Pushes the header bankId and accId onto every footer row by iterating the table's row
	 * indexes. A null or empty footer is skipped.
	 */
	public void resetFooterReadFields() {
		SqlTable acbanktrant = getMainFooter();
		if (acbanktrant != null && acbanktrant.size() > 0) {
			for (int i : acbanktrant) {
				acbanktrant.setValue(i, "bankId", getMainData().getValue(1, "bankId"));
				acbanktrant.setValue(i, "accId", getMainData().getValue(1, "accId"));
			}
		}
	}

	@Override
	public void handlerSaveAsAction() {
		super.handlerSaveAsAction();

		// A saved copy clears reconciliation on every footer row so the new document's
		// transactions stay editable and deletable.
		SqlTable acbanktrant = getMainFooter();
		for (int i : acbanktrant) {
			acbanktrant.setValue(i, "reconciled", false);
			acbanktrant.setValue(i, "reconDate", DateLib.getEmptyTime());
		}
	}
}
