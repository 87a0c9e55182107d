package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.util.DepositApplicationHelper;
import com.zaldator.erp.core.bean.view.util.PayMethodHelper;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgSalesInvoice")
@ViewScoped
public class SalesInvoiceBean extends MacCalcModuleBean implements BatchGenListener {

	/**
	 * Static, so this index is shared by every view and session of this bean, not kept per view.
	 */
	private static int currentRowIndex = 0;
	private static final long serialVersionUID = 1L;

	private boolean editable = false;
	List<Long> accList = new ArrayList<>();
	private String depoAmtLabel = "";
	private String curDepoAmtLabel = "";

	@Override
	protected void initialized() {
		super.initialized();
		updateLabel();
		PayMethodHelper hpInfo = new PayMethodHelper(getModuleController(), "sihp", getAmtDecimal());
		controller.setVariable("payMethodHelper", hpInfo);
		DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(), "sidepo",
				getAmtDecimal());
		controller.setVariable("DepositApplicationHelper", depoInfo);
		editable = AppManager.getApp("ce01_ac") != null;
		setVariable("assginCusLookupType", "approvedSalesCus");
		setVariable("eTableId_art", "mainFooter");
		initBatchGenListener();
	}

	public PayMethodHelper getPayMethodHelper() {
		return (PayMethodHelper) getVariable("payMethodHelper");
	}

	public DepositApplicationHelper getDepositApplicationHelper() {
		return (DepositApplicationHelper) getVariable("DepositApplicationHelper");
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);

		batchGenListenerAfterCreated(action);
	}

	@Override
	public void afterSaved(ModuleAction action) {
		super.afterSaved(action);
		batchGenListenerAfterSaved(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// The status flag defaults to false, so the data preparation runs only when the read says
		// it succeeded.
		if ((Boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
			reloadOsDepoBalance();
			// due date may not be earlier than the transaction date
			SqlTable mainData = getMainData();
			Date tDate = (Date) mainData.getObject(1, "tDate");
			// Both dates are cast and compared without a null check, so a read record with no
			// tDate or cpDate throws here; the fix-up runs only when the read reports status true.
			Date cpDate = (Date) mainData.getObject(1, "cpDate");
			// A due date earlier than the transaction date is pulled forward to equal it, the same
			// rule validateValue enforces on the cpDate field.
			if (cpDate.compareTo(tDate) < 0) {
				mainData.setValue(1, "cpDate", tDate);
			}
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
		reloadOsDepoBalance();
	}

	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		if ("art".equals(tableName) && isIn(columnName, new String[] { "reDeliveryId" })) {
			return getMainFooter().getValueStr(rowIndex, "reDeliveryType");
		} else {
			return super.getFooterLookupType(tableName, rowIndex, columnName);
		}
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if ("art".equals(tableName)) {
			if (columnName.equals("reDelivery")) {
				// A footer row with no redelivery document selected (id 0) never allows editing
				// the redelivery column.
				if (getMainFooter().getLong(rowIndex, "reDeliveryId") == 0) {
					return false;
				} else if (MacUtil.isIn(getMainFooter().getValueStr(rowIndex, "sourceType"), getReDeliveryType())) {
					// For a source type listed in reDeliveryType, the redelivery column opens only
					// on return lines, where qty is negative; zero counts as not editable.
					return getMainFooter().getDouble(rowIndex, "qty") < 0;
				} else
					return false;
			}
		} else if ("sidepo".equals(tableName)) {
			if ("domDepoAmt".equals(columnName)) {
				// The domestic deposit amount follows the business entity's edit permission and
				// skips the helper's own rule.
				return MacUtil.isAllowEditDomAmt(getBeId());
			}
			return getDepositApplicationHelper().footerCellEditable(tableName, rowIndex, columnName);
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		// Scrap quantities are hidden only in the footer table named by getFTName; other tables
		// fall through to the parent rule.
		if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
			if (MacUtil.isIn(columnName, new String[] { "scrapQty", "scrapQty1", "scrapQty2" })) {
				return false;
			}
		}

		return super.footerCellVisible(tableName, columnName);

	}

	String[] reDeliveryType = { "oldso", "consignCo", "aso", "qc", "dn", "sret", "siso" };

	public void updateLabel() {
		String sym = getDomSym();
		setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
		setCurDepoAmtLabel(
				CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
	}

	public String getDomSym() {
		String curSym = "";
		// With no domestic currency (id 0) or no currency record found, the symbol is empty and
		// the labels end in "()".
		if (getDomCurId().longValue() != 0) {
			SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
			if (cur != null && cur.size() > 0) {
				curSym = cur.getValueStr(1, "sym");
			}
		}
		return curSym;
	}

	public SqlTable getDepo() {
		if (getEntity() == null) {
			return null;
		} else {
			return getEntity().getData("sidepo");
		}
	}

	private void prepareData(ModuleAction action) {
		setVariable("loadNeed", true);
		WebUtil.update(new String[] { "loadNeed" });
		prepareUIData(action);
		setCurSym();
		showEarlyPayDisc();
		setAsnFields();
		
		// slmDesc is a display-only column; it must exist before updateSlmDesc fills it.
		getSiPaym().addField(new SqlTableField("slmDesc", String.class));
		updateSlmDesc();
		
		if (getMainData().getLong(1, "locId") != 0) {
			setLookupShow("approvedLoc", getDefaultLocDto());
		}
		// The isDisable result also drives the virtual department lock below, which applies only
		// when the entity takes the department from the source document.
		boolean isDisable = chkload();
		controller.setVariable("isDisable", isDisable);
		// set domcur / forcur
		controller.setVariable("isDomCur", getMainData().getLong(1, "curId") == getDomCurId().longValue());

		WebUtil.update(new String[] { getMTName() + "_rate" });

		WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), new String[] { getMTName() + "_virDeptId" });
		getPayMethodHelper().prepareData(action);
		getDepositApplicationHelper().prepareData(action);
		setVariable("countryList", MacBeanUtil.getISOCountryList());

		runJSScript();
	}

	private void prepareUIData(ModuleAction action) {
		// Add display columns to the deposit table
		SqlTable sidepo = getDepo();
		// The deposit table may be missing when there is no entity, and then no display columns
		// are added.
		if (sidepo != null) {
			sidepo.addField(new SqlTableField("depoReceived", Double.class));
			sidepo.addField(new SqlTableField("depoUsed", Double.class));
			sidepo.addField(new SqlTableField("depoBal", Double.class));
			sidepo.addField(new SqlTableField("sTranTypeMess", String.class));
			sidepo.addField(new SqlTableField("refTypeMess", String.class));
			sidepo.addField(new SqlTableField("invDate", Date.class));
			// SqlTable rows are 1-based, so the loop runs from 1 to size inclusive.
			for (int i = 1; i <= sidepo.size(); i++) {
				sidepo.setValue(i, "sTranTypeMess", getSTranTypeMess(sidepo.getString(i, "sTranType")));
				sidepo.setValue(i, "refTypeMess", MacBeanUtil.getModuleMess(sidepo.getString(i, "refType")));
			}
		}

		refreshAccTable(getSiPaym());
	}

	@Override
	public SqlTable getADisc() {
		if (getEntity() == null) {
			return null;
		}
		return getEntity().getData("sidisc");
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();
		// The payment and deposit helpers validate first; a rejection from either stops every
		// check below.
		if (!getPayMethodHelper().validateValue(ve)) {
			return false;
		}
		if (!getDepositApplicationHelper().validateValue(ve)) {
			return false;
		}

		if (component.getId().equals(getMTName() + "_rate") || component.getId().equals(getMTName() + "_attachment")) {
			// Rate and attachment must be strictly positive, so 0 is rejected as well.
			return ConvertLib.toDouble(value) > 0;
		} else if (component.getId().equals(getMTName() + "_eDiscRate")) {
			// Discount rates are percentages, so 0 and 100 are both accepted and 100.01 is
			// rejected.
			return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;

		} else if ((getMTName() + "_cpDate").equals(component.getId())) {
			boolean pass = ((Date) value).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
			if (!pass) {
				MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.dueDateInvalid"), false,
						true);
				return false;
			}
		} else if ("remtar_country".equals(component.getId())) {
			// An empty country is accepted without a check; only a non-empty value has to be a
			// valid country code.
			if (!ve.getNewValue().toString().isEmpty()) {
				return MacUtil.isCountryCode(ve.getNewValue().toString());
			}

		}

		else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) component;
			String columnName = eTable.getCellColumnName();
			if ("art".equals(eTable.getTableName())) {
				if ("disc".equals(columnName)) {
					return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
				} else if ("refCode".equals(columnName)) {
					// A typed customer reference with no lookup match is rejected only when
					// customer reference control is on.
					if (StringLib.isNotEmpty(ve.getNewValue().toString())
							&& MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
						return !isCusRefCtrl();
					}
				} else if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[] { "multiso", "multidn", "multisret", "multiaso", "multiqc", "multisi" }))
						|| (columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[] { "sofooter", "dnfooter", "sretfooter", "asofooter", "qcfooter", "sifooter" }))) {
					SqlTable porList = eTable.getLookupResult();
					if (porList != null && porList.size() > 0) {
						// Lines picked together from a multi-select lookup must share one flow
						// type for the row's source type.
						if (BsFlowUtil.checkDuplicateFlowType(getModule(),
								getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"),
								porList, "flowTypeId")) {
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_core.multipleDoctypeWarning" });
							return false;
						}
						// Order, delivery, return and invoice sources must belong to one customer,
						// counting the group-company mapping, and use one currency.
						if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[] { "multiso", "multidn", "multisret", "multisi" }))
								|| (columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[] { "sofooter", "dnfooter", "sretfooter", "sifooter" }))) {
							if (TradeWebUtil.multiGpCoData(porList, "cusId", loadGpCoData())) {
								MacWebUtil.addValidateMessage(ve.getComponent(),
										new String[] { "ce01_trdg.multipleCusWarning" });
								return false;
							}
							SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
							if (curList == null || curList.size() > 1) {
								MacWebUtil.addValidateMessage(ve.getComponent(),
										new String[] { "ce01_trdg.differentCurSO" });
								return false;
							}
						} else if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[] { "multiaso" }))
								|| (columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[] { "asofooter", "qcfooter" }))) {
							SqlTable cusList = MacSqlTableLib.selectDistinctTable(porList, new String[] { "asnRefType", "asnRefId" });
							if (cusList == null || cusList.size() > 1) {
								MacWebUtil.addValidateMessage(ve.getComponent(),
										new String[] { "ce01_trdg.multipleCusWarning" });
								return false;
							}
							SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
							if (curList == null || curList.size() > 1) {
								MacWebUtil.addValidateMessage(ve.getComponent(),
										new String[] { "ce01_trdg.differentCurSO" });
								return false;
							}
						}

						SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
						// Picked lines may span several virtual departments unless the entity
						// takes the virtual department from the source; a null distinct result is
						// also rejected.
						if (TradeUtil.useVirDeptSourceId(getBeId())
								&& (virDeptList == null || virDeptList.size() > 1)) {
							MacWebUtil.addValidateMessage(ve.getComponent(),
									new String[] { "ce01_core.differentVirDept" });
							return false;
						}
					}
				}
			} else if ("sidepo".equals(eTable.getTableName())) {
				if (columnName.equals("sTranId") || columnName.equals("sorId")) {
					SqlTable tranList = eTable.getLookupResult();
					SqlTable cusList = MacSqlTableLib.selectDistinctTable(tranList, "AIId");
					// When the header has no customer yet, the picked deposit transactions must
					// all belong to one AIId, so that customer can be assumed.
					if (getMainData().getLong(1, "cusId") == 0) {
						if (cusList == null || cusList.size() > 1) {
							MacWebUtil.addValidateMessage(ve.getComponent(),
									new String[] { "ce01_trdg.multipleCusWarning" });
							return false;
						}
					}
				}
			} else if ("sipaym".equals(eTable.getTableName())) {
				if (columnName.equals("amt")) {
					// Negative payment amounts pass only when the entity and module allow negative
					// quantities; zero always passes.
					return ConvertLib.toDouble(ve.getNewValue()) >= 0 || (ConvertLib.toDouble(ve.getNewValue()) < 0 && TradeUtil.checkAllowNegativeQty(getBeId(), getModule()));
				}
			}
		}
		return super.validateValue(ve);

	}

}
