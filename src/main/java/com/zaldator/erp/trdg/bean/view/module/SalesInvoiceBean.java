/*
 * Runs the sales invoice screen. The create, read and refresh hooks call prepareData, which adds
 * display columns, sets labels and flags, and prepares the payment-method and deposit helpers that
 * initialized stored as controller variables. valueChange, validateValue, lookupParameter,
 * lookupData, dialogCallback and actionPerformed then react to header fields and to the
 * mainFooter, discFooter, sidepo and sipaym edit tables. Totals flow one way: line amounts give
 * ttlAmt in calc_invamt, charge and discount rows give ttlCharge and ttlDisc in calc_adisc, and
 * applied deposits give depoAmt in calDepositAmt; each of the three rewrites amt as ttlAmt +
 * ttlCharge − ttlDisc − depoAmt. A change of customer, currency, department or flow type while
 * lines exist opens a confirm dialog. Its callback either clears what no longer fits and applies
 * the change, or restores the old value that valueChange saved in a view variable.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.decorator.BatchGenDataDecorator;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.util.DepositApplicationHelper;
import com.zaldator.erp.core.bean.view.util.PayMethodHelper;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.decorator.ITransactionDecorator;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View bean of the sales invoice module. Handles value changes for the main
 * form and its edit tables, such as customer, currency, virtual department,
 * flow type, discount, deposit and payment rows.
 */
/**
 * Sales invoice bean. Handles dialog callbacks and view actions for the invoice, such as
 * customer, currency, department and flow type changes, account and deposit lookups,
 * and remark and GPS address entry.
 */
@ManagedBean(name = "trdgSalesInvoice")
@ViewScoped
public class SalesInvoiceBean extends MacCalcModuleBean implements BatchGenListener {

	/**
	 * Row index of the current deposit lookup, kept per view.
	 */
	private int currentRowIndex = 0;
	private static final long serialVersionUID = 1L;

	/**
	 * Set in initialized to whether the ce01_ac app is available, and read by the page through
	 * getEditable.
	 */
	private boolean editable = false;
	/**
	 * Account ids still to be placed in further discount rows. With ce01_ac present,
	 * MacBeanUtil.getAccountList fills it when an account is picked in discFooter. The
	 * sidisc_accDesc dialog callback then hands it to MacBeanUtil.assignAccount, starting at the
	 * row below the edited one, and stores whatever is returned back here.
	 */
	List<Long> accList = new ArrayList<>();
	/**
	 * Captions for the deposit table, built by updateLabel from the utilised-amount message and
	 * the domestic currency symbol. They are rebuilt when the business entity or the language
	 * changes.
	 */
	private String depoAmtLabel = "";
	private String curDepoAmtLabel = "";

	/**
	 * Runs once when the view is built. The two helpers are stored under the variable names their
	 * getters read back, so getPayMethodHelper and getDepositApplicationHelper only work after
	 * this has run. Nearly every event handler forwards to them.
	 */
	@Override
	protected void initialized() {
		super.initialized();
		updateLabel();
		// The payment-method helper works on the sihp table and the deposit helper on sidepo, and
		// both round to the business entity's amount decimals.
		PayMethodHelper hpInfo = new PayMethodHelper(getModuleController(), "sihp", getAmtDecimal());
		controller.setVariable("payMethodHelper", hpInfo);
		DepositApplicationHelper depoInfo = new DepositApplicationHelper(getModuleController(), "sidepo",
				getAmtDecimal());
		controller.setVariable("DepositApplicationHelper", depoInfo);
		// Checked once here; the rest of the class asks AppManager again wherever ce01_ac matters.
		editable = AppManager.getApp("ce01_ac") != null;
		setVariable("assginCusLookupType", "approvedSalesCus");
		setVariable("eTableId_art", "mainFooter");
		initBatchGenListener();
	}

	/**
	 * Casts the controller variable set in initialized, so the name must stay the same in both
	 * places.
	 */
	public PayMethodHelper getPayMethodHelper() {
		return (PayMethodHelper) getVariable("payMethodHelper");
	}

	public DepositApplicationHelper getDepositApplicationHelper() {
		return (DepositApplicationHelper) getVariable("DepositApplicationHelper");
	}

	/**
	 * Screen data is prepared before the batch generation listener is told about the new record.
	 */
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

	/**
	 * Does nothing unless the read reported success; the status flag defaults to false when it is
	 * absent.
	 */
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// Stored deposit rows get fresh outstanding balances. After that, a due date earlier than
		// the transaction date is moved up to it; for example, a due date two days before tDate
		// becomes tDate.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
			reloadOsDepoBalance();
			// due date may not be earlier than the transaction date
			SqlTable mainData = getMainData();
			Date tDate = (Date) mainData.getObject(1, "tDate");
			Date cpDate = (Date) mainData.getObject(1, "cpDate");
			if (cpDate.compareTo(tDate) < 0) {
				mainData.setValue(1, "cpDate", tDate);
			}
		}
	}

	/**
	 * Prepares data the same way as after a read, but without the status check and without the due
	 * date adjustment.
	 */
	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
		reloadOsDepoBalance();
	}

	/**
	 * For the art table's reDeliveryId column, each row picks its own lookup type from its
	 * reDeliveryType value, which assignSourceRelatedFields sets to the source kind, such as oldso
	 * or consignCo. Every other cell uses the inherited rule.
	 */
	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		if ("art".equals(tableName) && isIn(columnName, new String[] { "reDeliveryId" })) {
			return getMainFooter().getValueStr(rowIndex, "reDeliveryType");
		} else {
			return super.getFooterLookupType(tableName, rowIndex, columnName);
		}
	}

	/**
	 * The reDelivery flag in art can be edited only on a line that has a reDeliveryId, whose
	 * sourceType is listed in reDeliveryType, and whose qty is negative. For example, a dn line
	 * with qty −3 can be flagged but one with qty 3 cannot. Other art columns fall through to the
	 * parent rule. In sidepo, domDepoAmt follows the business entity's domestic amount setting,
	 * and every other column is left to the deposit helper.
	 */
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if ("art".equals(tableName)) {
			if (columnName.equals("reDelivery")) {
				if (getMainFooter().getLong(rowIndex, "reDeliveryId") == 0) {
					return false;
				} else if (MacUtil.isIn(getMainFooter().getValueStr(rowIndex, "sourceType"), getReDeliveryType())) {
					return getMainFooter().getDouble(rowIndex, "qty") < 0;
				} else
					return false;
			}
		} else if ("sidepo".equals(tableName)) {
			if ("domDepoAmt".equals(columnName)) {
				return MacUtil.isAllowEditDomAmt(getBeId());
			}
			return getDepositApplicationHelper().footerCellEditable(tableName, rowIndex, columnName);
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	/**
	 * Hides the three scrap quantity columns in the footer table named by getFTName. When that
	 * name is empty, the check is skipped.
	 */
	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
			if (MacUtil.isIn(columnName, new String[] { "scrapQty", "scrapQty1", "scrapQty2" })) {
				return false;
			}
		}

		return super.footerCellVisible(tableName, columnName);

	}

	/**
	 * Source kinds whose lines may carry a re-delivery reference. footerCellEditable and
	 * updateReDelivery read it through getReDeliveryType, and setReDeliveryType can replace it.
	 */
	String[] reDeliveryType = { "oldso", "consignCo", "aso", "qc", "dn", "sret", "siso" };

	/**
	 * Both captions start with the utilised-amount message followed by the symbol in brackets; the
	 * second caption adds the current-rate message. For example, with symbol HK$ both begin "…
	 * (HK$)".
	 */
	public void updateLabel() {
		String sym = getDomSym();
		setDepoAmtLabel(CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ")");
		setCurDepoAmtLabel(
				CawGlobal.getMess("ce01_core.utilisedAmount") + "(" + sym + ") (" + CawGlobal.getMess("ce01_core.curExRate") + ")");
	}

	/**
	 * Looks up the domestic currency by id through the web service search and returns its sym
	 * field. It returns an empty string when the domestic currency id is 0 or no row comes back.
	 */
	public String getDomSym() {
		String curSym = "";
		if (getDomCurId().longValue() != 0) {
			SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + getDomCurId());
			if (cur != null && cur.size() > 0) {
				curSym = cur.getValueStr(1, "sym");
			}
		}
		return curSym;
	}

	/**
	 * Returns null while no entity is loaded; prepareUIData and calDepositAmt check for that
	 * before using the table.
	 */
	public SqlTable getDepo() {
		if (getEntity() == null) {
			return null;
		} else {
			return getEntity().getData("sidepo");
		}
	}

	/**
	 * Shared by create, read and refresh. Columns are added before anything reads them:
	 * prepareUIData adds the deposit display columns, and slmDesc is added to sipaym before
	 * updateSlmDesc fills it. runJSScript comes last, after every variable has been set.
	 */
	private void prepareData(ModuleAction action) {
		setVariable("loadNeed", true);
		WebUtil.update(new String[] { "loadNeed" });
		prepareUIData(action);
		setCurSym();
		showEarlyPayDisc();
		setAsnFields();
		
		getSiPaym().addField(new SqlTableField("slmDesc", String.class));
		updateSlmDesc();
		
		// The default location's lookup text is shown only when the header already has a location.
		if (getMainData().getLong(1, "locId") != 0) {
			setLookupShow("approvedLoc", getDefaultLocDto());
		}
		// chkload's result is stored for the page. When departments drive sourcing, the same
		// result also disables the department field.
		boolean isDisable = chkload();
		controller.setVariable("isDisable", isDisable);
		// set domcur / forcur
		controller.setVariable("isDomCur", getMainData().getLong(1, "curId") == getDomCurId().longValue());

		// Re-renders the rate field now that isDomCur is known.
		WebUtil.update(new String[] { getMTName() + "_rate" });

		WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), new String[] { getMTName() + "_virDeptId" });
		getPayMethodHelper().prepareData(action);
		getDepositApplicationHelper().prepareData(action);
		setVariable("countryList", MacBeanUtil.getISOCountryList());

		runJSScript();
	}

	/**
	 * Only the deposit table gets extra columns here; the payment table is passed to
	 * refreshAccTable afterwards.
	 */
	private void prepareUIData(ModuleAction action) {
		// Add display columns to the deposit table
		SqlTable sidepo = getDepo();
		if (sidepo != null) {
			sidepo.addField(new SqlTableField("depoReceived", Double.class));
			sidepo.addField(new SqlTableField("depoUsed", Double.class));
			sidepo.addField(new SqlTableField("depoBal", Double.class));
			sidepo.addField(new SqlTableField("sTranTypeMess", String.class));
			sidepo.addField(new SqlTableField("refTypeMess", String.class));
			sidepo.addField(new SqlTableField("invDate", Date.class));
			// Only the two message columns are filled for loaded rows. The amounts and invDate
			// stay empty until reloadOsDepoBalance or a deposit pick fills them.
			for (int i = 1; i <= sidepo.size(); i++) {
				sidepo.setValue(i, "sTranTypeMess", getSTranTypeMess(sidepo.getString(i, "sTranType")));
				sidepo.setValue(i, "refTypeMess", MacBeanUtil.getModuleMess(sidepo.getString(i, "refType")));
			}
		}

		refreshAccTable(getSiPaym());
	}

	/**
	 * Returns the sidisc table of charges and discounts, or null when no entity is loaded.
	 */
	@Override
	public SqlTable getADisc() {
		if (getEntity() == null) {
			return null;
		}
		return getEntity().getData("sidisc");
	}

	/**
	 * Returning false rejects the new value. The two helpers are asked first. Header rules follow:
	 * rate and attachment must be above 0, the early payment discount rate must be 0–100, the due
	 * date may not precede tDate, and a non-blank country must be a country code. Edit-table rules
	 * come after that. Values these rules do not decide go to the parent check.
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();
		if (!getPayMethodHelper().validateValue(ve)) {
			return false;
		}
		if (!getDepositApplicationHelper().validateValue(ve)) {
			return false;
		}

		// These header checks return directly, so such values never reach the parent check.
		if (component.getId().equals(getMTName() + "_rate") || component.getId().equals(getMTName() + "_attachment")) {
			return ConvertLib.toDouble(value) > 0;
		} else if (component.getId().equals(getMTName() + "_eDiscRate")) {
			return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;

		} else if ((getMTName() + "_cpDate").equals(component.getId())) {
			boolean pass = ((Date) value).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
			if (!pass) {
				MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.dueDateInvalid"), false,
						true);
				return false;
			}
		} else if ("remtar_country".equals(component.getId())) {
			// An empty country passes on to the parent check.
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
					// A typed customer reference that matched no lookup row is rejected only while
					// customer reference control is on.
					if (StringLib.isNotEmpty(ve.getNewValue().toString())
							&& MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
						return !isCusRefCtrl();
					}
				} else if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[] { "multiso", "multidn", "multisret", "multiaso", "multiqc", "multisi" }))
						|| (columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[] { "sofooter", "dnfooter", "sretfooter", "asofooter", "qcfooter", "sifooter" }))) {
					// For multi-source header picks, or source-line picks by product, all picked
					// rows must share one flow type. Order, delivery, return and invoice kinds
					// must also agree on customer group and currency. ASN picks, and ASN or QC
					// line picks, must agree on ASN reference and currency. When departments drive
					// sourcing, all rows must also share one department. For example, picking two
					// orders in different currencies gives the differentCurSO warning.
					SqlTable porList = eTable.getLookupResult();
					if (porList != null && porList.size() > 0) {
						if (BsFlowUtil.checkDuplicateFlowType(getModule(),
								getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"),
								porList, "flowTypeId")) {
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_core.multipleDoctypeWarning" });
							return false;
						}
						if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[] { "multiso", "multidn", "multisret", "multisi" }))
								|| (columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[] { "sofooter", "dnfooter", "sretfooter", "sifooter" }))) {
							// Customers are compared through TradeWebUtil.multiGpCoData against
							// the group-company data from loadGpCoData.
							if (TradeWebUtil.multiGpCoData(porList, "cusId", loadGpCoData())) {
								MacWebUtil.addValidateMessage(ve.getComponent(),
										new String[] { "ce01_trdg.multipleCusWarning" });
								return false;
							}
							SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
							// A null distinct table counts as more than one currency, so the pick
							// is rejected.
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

						// The department test applies to every kind above, including multiqc and
						// qcfooter, which skip the customer and currency tests.
						SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
						if (TradeUtil.useVirDeptSourceId(getBeId())
								&& (virDeptList == null || virDeptList.size() > 1)) {
							MacWebUtil.addValidateMessage(ve.getComponent(),
									new String[] { "ce01_core.differentVirDept" });
							return false;
						}
					}
				}
			} else if ("sidepo".equals(eTable.getTableName())) {
				// For a deposit pick, when the header has no customer yet, every picked row must
				// have the same AIId. assign_depofooter copies the first row's AIId into the
				// header.
				if (columnName.equals("sTranId") || columnName.equals("sorId")) {
					SqlTable tranList = eTable.getLookupResult();
					SqlTable cusList = MacSqlTableLib.selectDistinctTable(tranList, "AIId");
					if (getMainData().getLong(1, "cusId") == 0) {
						if (cusList == null || cusList.size() > 1) {
							MacWebUtil.addValidateMessage(ve.getComponent(),
									new String[] { "ce01_trdg.multipleCusWarning" });
							return false;
						}
					}
				}
			} else if ("sipaym".equals(eTable.getTableName())) {
				// A payment amount may be negative only when the business entity allows negative
				// quantities.
				if (columnName.equals("amt")) {
					return ConvertLib.toDouble(ve.getNewValue()) >= 0 || (ConvertLib.toDouble(ve.getNewValue()) < 0 && TradeUtil.checkAllowNegativeQty(getBeId(), getModule()));
				}
			}
		}
		return super.validateValue(ve);

	}

	/**
	 * The parent and both helpers see every change first. The branches below then handle one
	 * header field or edit-table cell, chosen by component id.
	 */
	@Override
	public void valueChange(ValueChangeEvent vce) {


		super.valueChange(vce);
		getPayMethodHelper().valueChange(vce);
		getDepositApplicationHelper().valueChange(vce);

		UIComponent component = vce.getComponent();
		String id = component.getId();

		// A business entity switch can change the domestic currency, so the deposit captions are
		// rebuilt and the sisodepo area re-rendered.
		if (id.equals("beSelect")) {
			updateLabel();

			WebUtil.update("sisodepo");
		}

		else if ((getMTName() + "_tDate").equals(component.getId())) {

			// Skipped while askClearTranDate is set. Otherwise the due date is recomputed from the
			// new tDate and the credit terms (method, cp, monthEndDate). Then the rate and the
			// hire-purchase due dates follow, and the fields and the sihp table are re-rendered.
			if (!ConvertLib.toBoolean(getVariable("askClearTranDate"))) {

				getMainData().setValue(1, "cpDate", MacBeanUtil.credit_period(
						(Date) getMainData().getValue(1, "tDate"),
						getMainData().getString(1, "method"),
						getMainData().getInteger(1, "cp"),
						ConvertLib.toInteger(getMainData().getValue(1, "monthEndDate"))));

				setRateField();
				getPayMethodHelper().change_hire_purchase_duedate();
				WebUtil.update(new String[] { getMTName()+"_cpDate", getMTName()+"_rate" });
				MacWebUtil.reloadEditTable("sihp");
			}

		} else if ((getMTName() + "_cusId").equals(component.getId())) {
			// The previous customer is saved first, because the dialog callbacks put it back when
			// the user declines. A blacklisted customer raises the blackStatus question. Otherwise
			// the customer is applied directly when the invoice has no lines and either ce01_ac is
			// absent or there are no deposit rows. In all remaining cases changeCus asks whether
			// unmatched data should be cleared.
			setVariable("oldCusId", ((Long) vce.getOldValue()).longValue());

			// Check the customer's blacklist status
			if (ErpQueryUtil.efe_check_cli_status(
					((LookupField) component).getLookupType(), (Long) vce.getNewValue())) {

				StLookupDto dto = getLookupDto(
						((LookupField) component).getLookupType(),
						ConvertLib.toLong(vce.getNewValue()));

				WebUtil.askif("blackStatus", null,
						CawGlobal.getMess("ce01_core.useBlackList").replace("%1",
								CawGlobal.getMess("ce01_core.cus")).replace("%2", dto.getCode()),
						"");

			} else if (!hasTableData()
					&& (AppManager.getApp("ce01_ac") == null || !hasDepoFooterData())) {
				assign_cus(false);
			}

			else
				askClearUnmatchCusData("changeCus");

		} else if ((getMTName() + "_curId").equals(component.getId())) {
			// Follows the same pattern as the customer, using changeCur. isDomCur is recomputed
			// here at once, and again in the callback after the answer.
			setVariable("oldCurId", ((Long) vce.getOldValue()).longValue());

			if (!hasTableData()
					&& (AppManager.getApp("ce01_ac") == null || !hasDepoFooterData()))
				assign_cur();

			else
				askClearTableExceptPro("changeCur");

			controller.setVariable("isDomCur", getMainData().getLong(1, "curId") == getDomCurId());
			WebUtil.update(getMTName()+"_rate");

		} else if ((getMTName() + "_virDeptId").equals(component.getId())) {
			setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());

			// When departments do not drive sourcing, the new department is always applied
			// directly, followed by a flow check and a price reload. Otherwise existing lines or
			// deposit rows lead to the changeVirDept question.
			if (!TradeUtil.useVirDeptSourceId(getBeId())
					|| (!hasTableData()
							&& (AppManager.getApp("ce01_ac") == null || !hasDepoFooterData()))) {
				checkBsFlow("virDeptId");
				reload_price_pro();
			}

			else
				askClearTableExceptPro("changeVirDept");

		} else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
			// With no lines or deposit rows, only the footer table is reloaded; otherwise
			// changeFlowType asks first.
			setVariable("oldFlowTypeId", ((Long) vce.getOldValue()).longValue());

			if (!hasTableData()
					&& (AppManager.getApp("ce01_ac") == null || !hasDepoFooterData())) {

				MacWebUtil.reloadEditTable("mainFooter");

			} else {
				askClearTableExceptPro("changeFlowType");
			}

		} else if ((getMTName() + "_manId").equals(id)) {
			// Passes the chosen contact id to MacBeanUtil.assignContact for the cust contact
			// fields of the header.
			MacBeanUtil.assignContact(getMainData(), getMTName(), "cust",
					(Long) vce.getNewValue(), true);

		} else if ((getMTName() + "_showEarlyPayDisc").equals(id)){
			showEarlyPayDisc();

		} else if (id.startsWith(getMTName()+"_AI")) {
			String fieldName = id.replace(getMTName()+"_", "");
			if (MacUtil.isAIField(fieldName)) {
				MacWebUtil.reloadEditTable("discFooter");
			}

		}else if ("remtar_shipCodeId".equals(id)) {
			// Passes the chosen ship code to MacBeanUtil.assignShipCode for row 1 of remtar, using
			// the cusship lookup.
			MacBeanUtil.assignShipCode(getEntity().getData("remtar"), "remtar",
					"cusship", (Long) vce.getNewValue(), true);
		} else if (component instanceof EditTable) {
			// The changed cell's row index and lookup result are read once here; the component id
			// then selects the table.
			EditTable eTable = (EditTable) vce.getComponent();
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable myTable = eTable.getLookupResult();

			if ("mainFooter".equals(id)) {
				SqlTable art = getMainFooter();
				// Picking a product first clears the row's source links. Looked-up rows are loaded
				// according to the row's product lookup type. When the product is cleared, only
				// the total is recalculated.
				if ("proId".equals(columnName)) {
					clearMainFooterInfo(rowIndex);
					if (myTable != null && myTable.size() > 0) {

						 if (getVarProIdLookupType() .equals("salesProWithAcc")) {
							 
							 	load_pro_code(rowIndex, myTable, eTable, true);

						} else if (getVarProIdLookupType() .equals("sofooter") || getVarProIdLookupType() .equals("dnfooter")
								|| getVarProIdLookupType() .equals("sretfooter") || getVarProIdLookupType() .equals("qufooter")
								|| getVarProIdLookupType() .equals("asofooter") || getVarProIdLookupType() .equals("qcfooter")
								|| getVarProIdLookupType() .equals("sifooter")) {
							
							assign_footer(rowIndex, eTable, myTable);
						}

					}
						else {	
											
						calc_invamt();
					}

				} else if ("sourceId".equals(columnName)) {
					// When a source header is picked, assign_header copies it into the invoice
					// header and asks how its lines should be loaded. Only the multi lookup kinds
					// are handled. When the source is cleared, sourceLot and sourceCliId are
					// blanked as well.
					if (myTable != null && myTable.size() > 0) {
						String lookupType = getVarSourceIdLookupType();
						if (isIn(lookupType, "multiso", "multidn", "multisret", "multiqu",
								"multiaso", "multiqc", "multisi")) {
							assign_header(rowIndex, myTable, lookupType);
						}

					} else {
						clearMainFooterInfo(rowIndex);
						getMainFooter().setValue(rowIndex, "sourceLot", "");
						getMainFooter().setValue(rowIndex, "sourceCliId", 0);

						calc_invamt();
					}

				} else if (MacUtil.isIn(columnName, "soId", "asnId")) {
					// Picking an order or ASN number for a line works like a source header pick,
					// but it uses the row's own source kind and the lookup type of that column.
					SqlTable lookupList = eTable.getLookupResult();
					if (lookupList != null && lookupList.size() > 0) {
						// The flow type is read before assign_header, so that the loading option
						// can be told whether assign_header changed it.
						long bsFlowType = getMainData().getLong(1, "flowTypeId");
						assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList,
								MacWebUtil.getLookupType(eTable, columnName));
						clearMainFooterInfo(rowIndex);
						// The picked rows and the row index are parked as view variables for the
						// loading-option step that follows.
						setVariable(getFTName() + "_" + columnName + "_lookupList",
								lookupList);
						setVariable(getFTName() + "_rowIndex", rowIndex);
						// Handle the product loading option of the selected source
						TradeWebUtil.handleLoadingProOption(getModule(), getFTName(),
								getMainFooter().getValueStr(rowIndex, "sourceType"),
								bsFlowType == getMainData().getLong(1, "flowTypeId"));
					} else {
						clearMainFooterInfo(rowIndex);
						getMainFooter().setValue(rowIndex, "sourceLot", "");
						getMainFooter().setValue(rowIndex, "sourceCliId", 0);

						calc_invamt();
					}
				} else if ("refCode".equals(columnName)) {
					// A customer reference only fills an empty line. Nothing happens when no row
					// matched, the line already has a product, the header has no customer, or the
					// match has no product.
					if (MacSqlTableLib.isEmptyTable(myTable))
						return;

					if (getMainFooter().getLong(rowIndex, "proId") != 0
							|| getMainData().getLong(1, "cusId") == 0)
						return;
					if (myTable.getLong(1, "proId") == 0)
						return;

					// The product is searched again through the lookup type of the row's source
					// kind, so it arrives with the same columns a direct product pick gives.
					String lookupType = getSourceKeyLookupType(art.getString(rowIndex, "sourceType"));

					if (lookupType.equals("salesProWithAcc")) {
						List<FormatCond> appendConds = ListLib.newList();
						appendConds.add(ErpQueryUtil.simpleCond("trdgProWithAcc.id", "=", myTable.getValueStr(1, "proId")));
						appendConds.addAll(TradeUtil.getProductSearchCond(lookupType, getMainData().getValueStr(1, "tDate")));

						SqlTable proList = ErpQueryUtil.searchWsData(getBeId(), lookupType,null, appendConds,
								null, null, true, false);
						if (!MacSqlTableLib.isEmptyTable(proList)) {
							load_pro_code(rowIndex, proList, eTable, false);
						}
					} else if (lookupType.equals("sofooter") || lookupType.equals("dnfooter") 
							|| lookupType.equals("sretfooter") || lookupType.equals("asofooter") 
							|| lookupType.equals("sifooter")) {
						// For source-line kinds, load_footer finds the matching source line, which
						// is then assigned like a line pick.
						SqlTable proList = load_footer(rowIndex, lookupType,myTable);
						if (!MacSqlTableLib.isEmptyTable(proList)) {
							assign_footer(rowIndex, eTable, proList);
						}
					}

				} else if ("qty1".equals(columnName)) {
					// updateReDelivery acts only when the value changes sign.
					updateReDelivery(vce, rowIndex);

				} else if ("qty".equals(columnName)) {
					// A product line's price is reloaded first. Then amount, totals, carton count
					// and the re-delivery flag follow in that order.
					if (art.getLong(rowIndex, "proId") != 0) {
						reload_price_one_pro(false, art, rowIndex);
					}

					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					calc_invamt();

					ProPackUtil.calc_ctn(rowIndex, art);

					updateReDelivery(vce, rowIndex);

				} else if ("unitId".equals(columnName)) {
					// Recalculate the unit price by the unit conversion of the new unit
					if (art.getLong(rowIndex, "proId") != 0
							&& art.getLong(rowIndex, "unitId") != 0) {
						reload_price_one_pro(true, art, rowIndex);

					}
					// Converts the price between the old and new unit ids taken from the event,
					// before the amount is recalculated from that price.
					getCalcDelegate().calc_up_byUnit(rowIndex, (Long) vce.getNewValue(), (Long) vce.getOldValue());
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					calc_invamt();

					ProPackUtil.changeProUnit(art, rowIndex, this);

				} else if ("up".equals(columnName)) {
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					calc_invamt();

				} else if ("amt".equals(columnName)) {
					getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
					calc_invamt();

				} else if ("disc".equals(columnName)) {
					getCalcDelegate().calc_a_mainfooter_disc(rowIndex, (Double) vce.getOldValue());
					calc_invamt();

				} else if ("length".equals(eTable.getCellColumnName())
						|| "width".equals(eTable.getCellColumnName())
						|| "height".equals(eTable.getCellColumnName())) {

					ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex,
							art);
				} else if ("perCtn".equals(eTable.getCellColumnName())) {
					ProPackUtil.calc_ctn(rowIndex, art);

				} else if ("packingUnitId".equals(columnName)) {
					ProPackUtil.changePackingUnit(art, rowIndex, this);
				}

				// Every mainFooter change ends with a full recalculation, even when a branch above
				// already ran calc_invamt. This way charges, deposits and hire-purchase amounts
				// all see the final line total.
				calc_invamt();
				calc_netAmt();

			} else if ("discFooter".equals(id)) {
				// Without ce01_ac, the picked account is assigned directly. With it,
				// getAccountList fills the row and keeps any picked accounts not yet placed in
				// accList. When the account is cleared, the row's aDesc is blanked.
				SqlTable sidisc = getEntity().getData(tableName);
				if ("accId".equals(columnName)) {
					SqlTable accInfo = eTable.getLookupResult();
					if (accInfo != null && accInfo.size() > 0) {
						if (AppManager.getApp("ce01_ac") == null) {
							assignAccount(accInfo, eTable, rowIndex, "sidisc");
						} else {

							accList = MacBeanUtil.getAccountList(getTableModel("sidisc"), sidisc, "discFooter",
									accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(),
									getMainData().getValueStr(1, "tDate"));

						}
					} else {
						sidisc.setValue(rowIndex, "aDesc", "");
					}

				} else if ("discRate".equals(columnName)) {
					// A new rate recomputes the row's amount, and a new amount recomputes the row
					// from it, both through the calc delegate.
					getCalcDelegate().calc_a_adisc_discrate(rowIndex);

				} else if ("amt".equals(columnName)) {
					getCalcDelegate().calc_a_adisc_amt(rowIndex);

				} else if ("accDesc".equals(eTable.getCellColumnName())) {
					// ".." copies the previous row's description, "//" the first row's
					if (vce.getNewValue().equals("..")) {
						if (rowIndex > 1) {
							sidisc.setValue(rowIndex, "accDesc", sidisc.getValue(rowIndex - 1, "accDesc"));
						}

					} else if (vce.getNewValue().equals("//")) {
						sidisc.setValue(rowIndex, "accDesc", sidisc.getValue(1, "accDesc"));
					}

					// After the shortcut, the description goes to loadAccIdFromBjm for this row,
					// limited to accounts flagged isCorrAccAR in this chart set and business
					// entity.
					List<FormatCond> bjmtConds = ListLib.newList();
					bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAR", "=", "1"));
					loadAccIdFromBjm(sidisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
				}

				// Totals are recalculated in order: charges and discounts, then deposits and amt,
				// then the hire-purchase amounts that depend on amt.
				calc_adisc();
				calc_netAmt();
				getPayMethodHelper().recalc_hpamt();
			} else if ("sidepo".equals(id)) {
				SqlTable sidepo = getDepo();

				if ("sTranId".equals(columnName)) {

					// A picked deposit fills the row from the lookup. Clearing it resets every
					// copied column and the AI1…AIn codes to empty or zero, so calDepositAmt stops
					// counting the row.
					if (sidepo.getLong(rowIndex, "sTranId") != 0) {
						assign_depofooter(eTable, myTable);
					}

					else {
						sidepo.setValue(rowIndex, "sTranType", "");
						sidepo.setValue(rowIndex, "sTranTypeMess", "");
						sidepo.setValue(rowIndex, "sorId", 0);
						sidepo.setValue(rowIndex, "refType", "");
						sidepo.setValue(rowIndex, "refTypeMess", "");
						sidepo.setValue(rowIndex, "lot", "");
						sidepo.setValue(rowIndex, "invDate", DateLib.getEmptyTime());
						sidepo.setValue(rowIndex, "curId", 0);
						sidepo.setValue(rowIndex, "rate", 0);
						sidepo.setValue(rowIndex, "depositRate", 0);
						sidepo.setValue(rowIndex, "depoReceived", 0);
						sidepo.setValue(rowIndex, "depoUsed", 0);
						sidepo.setValue(rowIndex, "depoBal", 0);
						sidepo.setValue(rowIndex, "depoAmt", 0);
						sidepo.setValue(rowIndex, "domDepoAmt", 0);
						sidepo.setValue(rowIndex, "curDomDepoAmt", 0);

						for (int j = 1; j <= ErpStaticVar.AICode.numAICode.intValue(); j++) {
							sidepo.setValue(rowIndex, "AI" + j, 0);
						}
					}

				} else if ("sorId".equals(columnName)
						&& sidepo.getLong(rowIndex, "sorId") != 0) {
					assign_depofooter(eTable, myTable);
				}

				// The row is re-rendered before the deposit total and amt change.
				eTable.fireTableRowUpdate(
						eTable.getModel().getRowId(rowIndex));

				calDepositAmt();
				calc_netAmt();
			} else if ("sipaym".equals(id)) {
				SqlTable sipaym = getEntity().getData(tableName);

				if ("accId".equals(columnName)) {
					SqlTable accInfo = eTable.getLookupResult();
					if (accInfo != null && accInfo.size() > 0) {
						// The lookup rows carry the account under accId, so it is also copied into
						// id before assignSettlemthAccount reads them.
						for (int i = 1; i <= accInfo.size(); i++) {
							accInfo.setValue(i, "id", accInfo.getValue(i, "accId"));
						}
						TradeBeanUtil.assignSettlemthAccount(accInfo, eTable,
								sipaym, rowIndex, getBeId());

					} else {
						sipaym.setValue(rowIndex, "aDesc", "");
					}

				} else if ("amt".equals(columnName)) {
					// domAmt is the amount times the header rate, rounded to 2 places. For
					// example, 100 at rate 7.8 gives 780.00.
					sipaym.setValue(rowIndex, "domAmt",
							MathLib.round(sipaym.getDouble(rowIndex, "amt")
									* getMainData().getDouble(1, "rate"), 2));
					getCalcDelegate().calc_a_adisc_amt(rowIndex);

					eTable.fireTableRowUpdate(eTable.getCellRowid());
				} else if ("accDesc".equals(eTable.getCellColumnName())) {
					if (vce.getNewValue().equals("..")) {
						if (rowIndex > 1) {
							sipaym.setValue(rowIndex, "accDesc", sipaym.getValue(rowIndex - 1, "accDesc"));
						}

					} else if (vce.getNewValue().equals("//")) {
						sipaym.setValue(rowIndex, "accDesc", sipaym.getValue(1, "accDesc"));
					}
				} else if ("slmId".equals(eTable.getCellColumnName())) {
					// Several settlement methods can be picked at once. The first fills the
					// current row, and each further one adds a row; a method is skipped when the
					// add is refused. Each row gets the method's translated description and its
					// payment account for the current chart set.
					SqlTable slmInfo = eTable.getLookupResult();
					if (slmInfo != null && slmInfo.size() > 0) {
						for (int i = 1; i <= slmInfo.size(); i++) {

							if (i != 1) {
								boolean flag = getTableModel(tableName).triggerTableEvent(eTable, TableAction.ActionType.addRow);
								if (!flag)
									continue;
								else
									rowIndex = eTable.getNewIndex();
							}
							sipaym.setValue(rowIndex, "slmId", slmInfo.getValue(i, "id"));
							sipaym.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, i, "desc"));
							// Only the first picked method is given an amount, taken from the
							// header amt.
							if (i == 1) {
								sipaym.setDouble(rowIndex, "amt",
										getMainData().getDouble(i, "amt"));
							}

							List<FormatCond> conds = ListLib.newList();
							conds.add(ErpQueryUtil.simpleCond("settlemthAccount.id.paymentAccount.hId", "=", slmInfo.getValueStr(i, "id")));
							conds.add(ErpQueryUtil.simpleCond("coaSetId", "=",
									ConvertLib.toString(getCoaSetId())));
							SqlTable accInfo = ErpQueryUtil.searchWsData(
									"settlemthAccount", null, conds, true);
							TradeBeanUtil.assignSettlemthAccount(accInfo, eTable,
									sipaym, rowIndex, getBeId());
							getTableModel(eTable.getTableName())
									.assignedLookupData(eTable.getTableName(), rowIndex, slmInfo, i);
						}
					} else {
						sipaym.setValue(rowIndex, "slmDesc", "");
					}
				}
			}
		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		// Handles the answer of each dialog this bean opens, chosen by dialog name. The four
		// change dialogs pair with valueChange: YES clears what no longer fits and applies the new
		// value, while any other answer restores the saved old value and re-renders the field.
		// Dialog names that start with sipaym_accDesc_ or remtar_ carry their target in the name
		// itself.
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		// Accepting a blacklisted customer continues like a normal change. If lines or deposit
		// rows exist, the user is asked to clear unmatched data; otherwise the customer is applied
		// at once.
		if("blackStatus".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				if (this.hasTableData() || (AppManager.getApp("ce01_ac") != null && this.hasDepoFooterData())) {
					this.askClearUnmatchCusData("changeCus");
				} else {
					this.assign_cus(false);
				}
			} else {
				this.getMainData().setLong(1, "cusId", (Long)getVariable("oldCusId"));
				WebUtil.update(new String[]{getMTName() + "_cusId"});
			}
		} else if ("changeCus".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				this.clearUnmatchCliFooter();
				this.clearDepoFooter();
				this.assign_cus(false);
			} else {
				getMainData().setLong(1, "cusId", (Long)getVariable("oldCusId"));
				WebUtil.update(new String[]{getMTName() + "_cusId"});
			}
		} else if ("changeCur".equals(dialog.getDialogName())) {
			// The footer is cleared with clearFooter(false) and the deposit rows dropped before
			// the currency is applied. isDomCur and the rate field are refreshed whichever answer
			// was given.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				
				this.clearFooter(false);
				this.clearDepoFooter();
				this.assign_cur();
			} else {
				this.getMainData().setLong(1, "curId", (Long)getVariable("oldCurId"));
				WebUtil.update(new String[]{getMTName() + "_curId"});
			}
			controller.setVariable("isDomCur", this.getMainData().getLong(1, "curId") == this.getDomCurId());
			WebUtil.update(new String[]{getMTName() + "_rate"});
		} else if ("changeVirDept".equals(dialog.getDialogName())) {
			// On YES, lines and deposits are cleared and the flow is checked against the
			// department, but prices are not reloaded as they are in the direct path.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				this.clearFooter(false);
				this.clearDepoFooter();
				this.checkBsFlow("virDeptId");
			} else {
				this.getMainData().setLong(1, "virDeptId", (Long)getVariable("oldVirDeptId"));
				WebUtil.update(new String[]{getMTName() + "_virDeptId"});
			}
		} else if ("changeFlowType".equals(dialog.getDialogName())) {
			// clearFooter(false) is used when there is no flow type, or when its source module
			// list is empty or contains pro^v^. A non-empty list without pro^v^ gets the full
			// clearFooter, which also empties the lot table. Deposit rows are dropped in every YES
			// case.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				long flowTypeId = this.getMainData().getLong(1, "flowTypeId");
				if (flowTypeId == 0L) {
					this.clearFooter(false);
				} else {
					String srcModules = MacBeanUtil.getSrcModuleNames(this.getMainData().getLong(1, "flowTypeId"), this.getModule());
					if (!StringLib.isEmpty(srcModules) && !srcModules.contains("pro^v^")) {
						this.clearFooter();
					} else {
						this.clearFooter(false);
					}
				}
				
				this.clearDepoFooter();
			} else {
				this.getMainData().setLong(1, "flowTypeId", (Long)getVariable("oldFlowTypeId"));
				WebUtil.update(new String[]{getMTName() + "_flowTypeId"});
			}
		} else if ("tablelookup".equals(dialog.getDialogName())) {
			// The row defaults to 1 when browseDataParam has no rowIndex; the from key picks the
			// target column.
			Map<String, Object> params = (Map<String, Object>)getModuleController().getVariable("browseDataParam");
			int rowIndex = 1;
			if((params != null) && params.containsKey("rowIndex")) {
				rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
			}
			Map<String, Object> retMap = (Map)dialog.getReturn().getResult();
			SqlTable lookupResult = null;
			if(retMap != null) {
				lookupResult = (SqlTable)retMap.get("data");
			}
			
			if(params != null && params.containsKey("from")) {
				if(params.get("from").equals("sidisc_accDesc")) {
					if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
						loadBjmFromDialog(dialog, this.getADisc(), "discFooter", rowIndex, "accDesc");
					}
					// After the description step, accounts still waiting in accList are placed
					// from the next row down, and the table is reloaded whatever the close status.
					if(accList != null && !accList.isEmpty()) {
						SqlTable sidisc = getEntity().getData("sidisc");
						accList = MacBeanUtil.assignAccount(sidisc, "discFooter", rowIndex + 1, accList, "accId", 
								"accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
					}
					MacWebUtil.reloadEditTable("discFooter");
				} else if(params.get("from").equals("sidisc_accId")) {
					if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
						// Only the rows the dialog changed are re-rendered, followed by a partial
						// table update.
						List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, this.getADisc(), "discFooter", rowIndex, "accId", "aDesc");
						EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
						for(int i : updatedRowIndexes) {
							eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
						}
						MacWebUtil.partialUpdateEditTable(eTable);
					}
				} else if(params.get("from").equals("sidepo_sTranId")) {
					// A deposit picked from the browse dialog fills the row saved in
					// currentRowIndex by the last sidepo lookup.
					if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
						if(lookupResult != null && lookupResult.size() > 0) {
							
							EditTable eTable = (EditTable) WebUtil.findComponent("sidepo");
							
							assign_depofooter(eTable, lookupResult);
							MacWebUtil.reloadEditTable("sidepo");
						}
					}
				}
			}
		} else if(dialog.getDialogName().startsWith("sipaym_accDesc_")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				// The target row is the dialog name's suffix. For example, sipaym_accDesc_3 writes
				// the picked desc into row 3.
				int rowIndex = ConvertLib.toInteger(dialog.getDialogName().substring("sipaym_accDesc_".length()));
				Map<String, Object> retMap = (Map)dialog.getReturn().getResult();
				SqlTable lookupResult = (SqlTable)retMap.get("data");
				
				getSiPaym().setValue(rowIndex, "accDesc", lookupResult.getValue(1, "desc"));
				
				EditTable eTable = (EditTable) WebUtil.findComponent("sipaym");
				eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
				MacWebUtil.partialUpdateEditTable(eTable);
				
			}
		} else if(dialog.getDialogName().startsWith("remtar_")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				// Remark dialogs hand their result to MacBeanUtil.loadRemark for remtar, keyed by
				// the dialog name.
				MacBeanUtil.loadRemark(getEntity().getData("remtar"), dialog.getDialogName(), dialog.getReturn().getResult());
			}
		} else if(dialog.getDialogName().equals(this.getFTName() + "_proId_sofooter") || dialog.getDialogName().equals(this.getFTName() + "_proId_dnfooter") 
				|| dialog.getDialogName().equals(this.getFTName() + "_proId_sretfooter") || dialog.getDialogName().equals(this.getFTName() + "_proId_qufooter") 
				|| dialog.getDialogName().equals(this.getFTName() + "_proId_asofooter") || dialog.getDialogName().equals(this.getFTName() + "_proId_qcfooter")
				|| dialog.getDialogName().equals(this.getFTName() + "_proId_sifooter")) {
			// The source-line pickers for each footer kind all end in assign_dialog.
			assign_dialog(dialog);
		} else if("gpsSearch".equals(dialog.getDialogName()) && DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
			HashMap<String, Object> hm = (HashMap<String,Object>) dialog.getCloseObject();
			MacBeanUtil.assignGpsSearch(getEntity().getData("remtar"),"remtar", 1, "shipAd", hm);
			WebUtil.update(new String[]{"addresss"});
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		// Commands are handled after the parent and the batch listener. The helpers see every
		// command last.
		super.actionPerformed(vae);
		this.batchGenListenerActionPerformed(vae);
		String command = vae.getActionCommand();
		// An add command is split on underscores, and its second and third parts are passed to
		// MacBeanUtil.addRemark. For example, add_a_b passes a and b.
		if (command.startsWith("add_")) {
			String[] splits = command.split("_");
			MacBeanUtil.addRemark(splits[1], getEntity().getData("remtar"), "remtar", splits[2], getBeId());
		} else if ("langChanged".equals(command)) {
			updateLabel();
			WebUtil.update(new String[] {"sidepo"});
		} else if (command.equals("getGPS")) {
			CawDialog dialog = new CawDialog("/view/erp/core/dialog/gpsSearch", "gpsSearch");
			SqlTable remtar = getEntity().getData("remtar");
			// The location is province, city and the four translated ship address lines joined by
			// spaces. When nothing but spaces remains, an empty location is sent.
			String location = remtar.getString(1, "province") + " " + remtar.getString(1, "city") + " " +
					MacUtil.getI18nValueStr(remtar, "remtar", 1, "shipAd1") + " " + MacUtil.getI18nValueStr(remtar, "remtar", 1, "shipAd2")+ " "
					+ MacUtil.getI18nValueStr(remtar, "remtar", 1, "shipAd3")+ " " +  MacUtil.getI18nValueStr(remtar, "remtar", 1, "shipAd4");
			if (location.replace(" ", "").equals("")) {
				location = "";
			}  
			dialog.addParam("location", location);
			dialog.addParam("rowIndex", 1);
			WebUtil.showDialog(dialog);
		}
		getPayMethodHelper().actionPerformed(vae);
		getDepositApplicationHelper().actionPerformed(vae);
	}

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        // Adds search conditions before a lookup runs, keyed by search name or component id. The
        // conditions list is changed in place, so whatever the parent added stays.
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        List<FormatCond> fcListConds = param.getAppendConds();
        if ("dcur".equals(event.getStSearch())) {
            setlookupParameter(param, "dcur");
        } else if ("salesMan".equals(event.getStSearch())) {
            // Sales staff are filtered to hId equal to the header customer.
            param.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getValueStr(1, "cusId")));
        } else if ("remtar_shipCodeId".equals(compId)) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
        } else if ("mainFooter_proId_lookupType".equals(compId)) {
            // Product lookups on order or ASN lines leave out lines with qcRequired set.
            if (MacUtil.isIn(param.getStSearch(), new String[]{"sofooter", "asofooter"})) {
                fcListConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
            }
        } else if (compId.equals("mainFooter")) {

            final String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            final String lookupType = event.getLookupAction().getLookupType();
            String sourceType = getMainFooter().getValueStr(index, "sourceType");

            // Source header lookups from a line's order or ASN column. For soId the customer is
            // matched on cusId and the outstanding check uses sourceType oldso; for asnId the
            // match is on asnRefId and the check uses aso.
            if (MacUtil.isIn(columnName, new String[]{"soId", "asnId"})) {

                final String cusField = columnName.equals("soId") ? "cusId" : "asnRefId";
                final String chkSourceType = columnName.equals("soId") ? "oldso" : "aso";

                // Customer group, currency and department are only filtered when the header has
                // them; a zero id leaves that filter out.
                fcListConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));

                long cusId = getMainData().getLong(1, "cusId");
                if (cusId != 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond(cusField, "in", getGpCoData(cusId)));

                }
                long curId = getMainData().getLong(1, "curId");
                if (curId != 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                }

               // Department
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }

                // When the row's source kind has a flow item with an outstanding table, an exists
                // condition keeps only sources that table still references. For example, table sot
                // with a completed column gives "exists (select straight_join 1 from sot where
                // #lt#.id = sot.sourceId and sot.sourceType = 'oldso' and sot.completed = 0)".
                final BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
                if (item != null) {

                    final String sourceModule = item.getModule();

                    if (item.isCheckFlowType()) {
                        TradeBeanUtil.addClosedParameter(event.getStSearch(), param);
                    }

                    final String chkTableName = item.getOutstrandingTable();
                    if (!StringLib.isEmpty(chkTableName)) {
                        DdTable ddTable = CawGlobal.getDDTable(chkTableName);
                        if (ddTable != null) {
                            boolean chkStatus = ddTable.getColumn().containsKey("completed");

                            String outstrandingSQL = "";
                            outstrandingSQL += " exists (select straight_join 1 from " + chkTableName;
                            outstrandingSQL += " where #" + lookupType + "#.id = " + chkTableName + ".sourceId";
                            outstrandingSQL += " and " + chkTableName + ".sourceType = '" + chkSourceType + "' ";
                            outstrandingSQL += chkStatus ? " and " + chkTableName + ".completed = 0" : " ";

                            long sourceId = getMainFooter().getLong(index, "sourceId");
                            if (sourceId != 0) {
                                outstrandingSQL += " and " + chkTableName + ".hId = " + sourceId;
                            }

                            // The helper's outstanding-quantity SQL is added only when the line
                            // loads outstanding quantities and the flow item allows it.
                            // setAsnFields turns this on for QC lines.
                            boolean loadOutQty = ConvertLib.toBoolean(getMainFooter().getValue(index, "loadOutQty"));
                            if (loadOutQty && item.isLoadOutstanding()) {
                                LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
                                if (outHelper != null) {
                                    outstrandingSQL += " and " + outHelper.getOutStandingSql(getModule(), sourceModule, chkTableName, getBeId(), getMainData().getLong(1, "id"));
                                }
                            }
                            outstrandingSQL += ")";
                            fcListConds.add(ErpQueryUtil.simpleCond(outstrandingSQL));
                        }
                    }
                }
            } else if (isIn(lookupType, new String[]{"multiso", "multidn", "multisret", "multiqu", "multiaso", "multiqc", "multisi"})) {
                // Multi-source header lookups only show sources dated on or before the invoice.
                // Quotations must also be unexpired and belong to an active, non-expired customer.
                fcListConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                if ("multiqu".equals(lookupType)) {
                    fcListConds.add(ErpQueryUtil.simpleCond("expDate", ">=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                    fcListConds.add(ErpQueryUtil.simpleCond("#multiqu.cusId.cus#.status = 'Y' and #multiqu.cusId.cus#.expired = 0"));
                }

                // Order, delivery, return, quotation and invoice headers match on customer group
                // and currency. ASN headers instead require asnRefType cus and match asnRefId.
                if (isIn(lookupType, new String[]{"multiso", "multidn", "multisret", "multiqu", "multisi"})) {
                    long cusId = getMainData().getLong(1, "cusId");
                    if (cusId != 0) {
                        fcListConds.add(ErpQueryUtil.simpleCond("cusId", "in", getGpCoData(cusId)));
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) {
                        fcListConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                    }
                } else if ("multiaso".equals(lookupType)) {
                    fcListConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "cus"));
                    long cusId = getMainData().getLong(1, "cusId");
                    if (cusId != 0) {
                        fcListConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", cusId + ""));
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) {
                        fcListConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                    }
                } else if ("multiqc".equals(lookupType)) {
                    // QC headers are matched through their qct lines, where the customer and
                    // currency are tested on x.asnRefId and x.curId.
                    StringBuffer cond = new StringBuffer(" #multiqc#.id in (select x.hId from qct x where x.asnRefType = 'cus' ");
                    long cusId = getMainData().getLong(1, "cusId");
                    if (cusId != 0) {
                        cond.append(" and x.asnRefId = " + cusId + " ");
                    }
                    long curId = getMainData().getLong(1, "curId");
                    if (curId != 0) {
                        cond.append(" and x.curId = " + curId + " ");
                    }
                    cond.append(")");
                    fcListConds.add(ErpQueryUtil.simpleCond(cond.toString()));
                }

                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }

                // Returns and earlier invoices are offered only when negative quantities are
                // allowed; otherwise the condition 1=2 empties the result.
                if (isIn(lookupType, new String[]{"multisret", "multisi"}) 
                    && !TradeUtil.checkAllowNegativeQty(getBeId(), getModule())) {

                    fcListConds.add(ErpQueryUtil.simpleCond("1=2"));
                }
                
                // An invoice may not pick itself as a source.
                if("multisi".equals(lookupType)){
                    fcListConds.add(ErpQueryUtil.simpleCond("#multisi#.id != " + getMainData().getLong(1, "id")));
                }
                //pack
                if (sourceType.equals("pack")) {
                    // For the pack source kind, only sources referenced by a packt row with
                    // sourceType dn in this business entity qualify.
                    fcListConds.add(ErpQueryUtil.simpleCond("exists (select * from packt as pt where pt.sourceType = 'dn' and pt.sourceId = #"+lookupType+"#.id  and pt.beId = @beId )"));
                }
                
                
            } else if ("sofooter".equals(lookupType) || "dnfooter".equals(lookupType) || "sretfooter".equals(lookupType)
                    || "qufooter".equals(lookupType) || "asofooter".equals(lookupType) || "qcfooter".equals(lookupType) || "sifooter".equals(lookupType)) {
                // Source-line lookups reach header columns through a path prefix; for example,
                // sofooter filters on sofooter.hId.multiso.tDate. qufooter keeps the initial
                // prefix.
                String prefix = "qufooter.hId.multiqu.";
                if ("sofooter".equals(lookupType)) {
                    prefix = "sofooter.hId.multiso.";
                } else if ("dnfooter".equals(lookupType)) {
                    prefix = "dnfooter.hId.multidn.";
                } else if ("sretfooter".equals(lookupType)) {
                    prefix = "sretfooter.hId.multisret.";
                } else if ("asofooter".equals(lookupType)) {
                    prefix = "asofooter.hId.multiaso.";
                } else if ("qcfooter".equals(lookupType)) {
                    prefix = "qcfooter.hId.multiqc.";
                } else if ("sifooter".equals(lookupType)) {
                    prefix = "sifooter.hId.multisi.";
                }
                // When the row already has a source header, only that header's lines are shown and
                // none of the header-level filters apply.
                if (getMainFooter().getLong(index, "sourceId") != 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
                } else {
                    fcListConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                    if ("qufooter".equals(lookupType)) {
                        fcListConds.add(ErpQueryUtil.simpleCond(prefix + "expDate", ">=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                        fcListConds.add(ErpQueryUtil.simpleCond("#qufooter.hId.multiqu.cusId.cus#.status = 'Y' and #qufooter.hId.multiqu.cusId.cus#.expired = 0"));
                    }

                    if (isIn(lookupType, new String[]{"sofooter", "dnfooter", "sretfooter", "qufooter", "sifooter"})) {
                        long cusId = getMainData().getLong(1, "cusId");
                        if (cusId != 0) {
                            fcListConds.add(ErpQueryUtil.simpleCond(prefix + "cusId", "in", getGpCoData(cusId)));
                        }
                        long curId = getMainData().getLong(1, "curId");
                        if (curId != 0) {
                            fcListConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
                        }

                        // Order lines that need QC are excluded, as are ASN lines further down.
                        if(lookupType.equals("sofooter")){
                            fcListConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));
                        }
                    } else if ("asofooter".equals(lookupType)) {
                        fcListConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefType", "=", "cus"));
                        fcListConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "0"));

                        long cusId = getMainData().getLong(1, "cusId");
                        if (cusId != 0) {
                            fcListConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefId", "=", cusId + ""));
                        }
                        long curId = getMainData().getLong(1, "curId");
                        if (curId != 0) {
                            fcListConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
                        }
                    } else if ("qcfooter".equals(lookupType)) {
                        // QC lines test asnRefType, asnRefId and curId on their own columns,
                        // without the prefix.
                        fcListConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "cus"));
                        long cusId = getMainData().getLong(1, "cusId");
                        if (cusId != 0) {
                            fcListConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", cusId + ""));
                        }
                        long curId = getMainData().getLong(1, "curId");
                        if (curId != 0) {
                            fcListConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                        }
                    }

                    long virDeptId = getMainData().getLong(1, "virDeptId");
                    if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                        fcListConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
                    }
                    
                    // Delivery lines get the pack filter. Return and invoice lines are emptied
                    // unless negative quantities are allowed.
                    if(!"sofooter".equals(lookupType)){
                        if ("dnfooter".equals(lookupType)) {
                            //pack
                            if (sourceType.equals("pack")) {
                             fcListConds.add(ErpQueryUtil.simpleCond("exists (select 1 from packt as pt where pt.sourceType = 'dn' and pt.sourceId = #" + lookupType + "#.hId  and pt.beId = @beId )"));
                            }
                         
                        } else if (("sretfooter".equals(lookupType) || "sifooter".equals(lookupType))
                                && !TradeUtil.checkAllowNegativeQty(getBeId(), getModule())) {
                            fcListConds.add(ErpQueryUtil.simpleCond("1=2"));
                        }
                    }
                    
                    // Lines of this invoice itself are excluded.
                    if("sifooter".equals(lookupType)){
                        fcListConds.add(ErpQueryUtil.simpleCond("#sifooter#.hId != " + getMainData().getLong(1, "id")));
                    }
                }
            }  else if ("unitId".equals(columnName)) {
                    // Units are limited to those of the row's product.
                    param.getAppendConds().add(ErpQueryUtil.simpleCond("proUnit.hId", "=", getMainFooter().getValueStr(index, "proId")));
                }
        } else if ("discFooter".equals(compId)) {
            final String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            // Account lookups are limited to isCorrAccAR accounts. When the search comes from the
            // accId column, the row's description narrows them further. bjm lookups are narrowed
            // by the row's account instead.
            if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("account.isCorrAccAR", "=", "1"));
                setlookupParameter(param, "nGroupAcc");
                if (columnName.equals("sidisc_accId")) {
                    loadAcctCondFromBjm(param, getADisc().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
                }
            } else if ("bjm".equals(event.getLookupAction().getLookupType())) {
                setlookupParameter(param, "bjm");
                loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
            }
        } else if (compId.equals("sidepo")) {
            final String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            // Saves the row for later handling of this lookup.
            currentRowIndex = index;
            // Both deposit columns are switched to the arDepoApp search whatever lookup was
            // configured. The extra fields requested are the ones assign_depofooter copies.
            if ("sTranId".equals(columnName) || "sorId".equals(columnName)) {
                param.setFormat(null);
                param.setBeId(getBeId());
                param.setStSearch("arDepoApp");
                event.getLookupAction().setLookupType("arDepoApp");

                param.getExtraFields().add("sorId");
                param.getExtraFields().add("sTranType");
                param.getExtraFields().add("sTranId");
                param.getExtraFields().add("sTranCode");
                param.getExtraFields().add("sTranDesc");

                // validate balance of deposite.
                SqlTable depoRecTable = load_depositReceipt();
                // Receipts the user may not access are removed. The rest are kept in
                // lastDepoRecTable, which lookupData merges into the results.
                SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
                controller.setVariable("lastDepoRecTable", validDepoRecTable);

                // The allowed receipts become a tuple list with quotes doubled, for example
                // ('recReg', 12, 'oldso', 34, 'A'). An empty list adds 1 = 2 below, so nothing is
                // found.
                String idList = "";
                for (int i = 1; i <= validDepoRecTable.size(); i++) {
                    idList += ("".equals(idList) ? "" : ", ") + "('" + validDepoRecTable.getValueStr(i, "sTranType").replace("'", "''") + "', "
                            + validDepoRecTable.getLong(i, "sTranId") + ", '"
                            + validDepoRecTable.getValueStr(i, "refType").replace("'", "''") + "', "
                            + validDepoRecTable.getLong(i, "sorId") + ", '"
                            + validDepoRecTable.getValueStr(i, "lot").replace("'", "''") + "')";
                }

                // exclude deposite with zero balance.
                fcListConds.add(ErpQueryUtil.simpleCond("calc_fin_outstand2('depo', 'siso', " + getMainData().getLong(1, "id")
                        + ",  #arDepoApp#.sTranType,  #arDepoApp#.sTranId, #arDepoApp#.refType, #arDepoApp#.sorId, #arDepoApp#.lot, '"
                        + getMainData().getValueStr(1, "tDate") + "') > 0"));

                // always add this condition
                fcListConds.add(ErpQueryUtil.simpleCond("AIType", "=", "cus"));
                fcListConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                if (!"".equals(idList)) {
                    fcListConds.add(ErpQueryUtil.simpleCond("(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList + ")"));
                } else {
                    fcListConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
                }
                // A customer on the header limits deposits to its group companies. With no
                // customer, any customer's deposits can be picked, and validateValue then insists
                // on a single one.
                long cusId = getMainData().getLong(1, "cusId");
                if (cusId != 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond("AIId", "in", getGpCoData(cusId)));
                }
                fcListConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));

            } else if ("sidepo_sTranId".equals(columnName)) {
                // From the table-lookup dialog the search becomes loadArDepo, with no extra
                // conditions added here.
                param.setFormat(null);
                param.setBeId(getBeId());
                param.setStSearch("loadArDepo");
            }
        } else if (compId.equals("sipaym")) {
            int index = event.getLookupAction().getRowIndex();
            // Settlement accounts are limited to the chart set and, when the row has one, to its
            // settlement method; the row's description narrows them further. changeId is passed as
            // a search parameter.
            if ("settlemthAccount".equals(event.getLookupAction().getLookupType())) {
                fcListConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
                long slmId = getSiPaym().getLong(index, "slmId");
                if (slmId > 0) {
                    fcListConds.add(ErpQueryUtil.simpleCond("settlemthAccount.id.paymentAccount.hId", "=", slmId + ""));
                }
                loadAcctCondFromBjm(param, getSiPaym().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
                param.addParam("changeId", true);
            } else if ("bjm".equals(event.getLookupAction().getLookupType())) {
                setlookupParameter(param, "bjm");
                loadBjmCondFromAcct(param, getSiPaym().getLong(index, "accId"));
            }
        }

    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        // Runs after an arDepoApp search returns. Each result row is matched to lastDepoRecTable
        // by sTranId~^~sorId~^~lot and gets the receipt's type message, customer id and code,
        // currency, rates, balances, department, reference type and AI codes. Rows without a match
        // keep only what the search returned.
        super.lookupData(event);
        String lookupType = event.getLookupAction().getLookupType();
        // Nothing is merged when lookupParameter has not stored receipts in this view.
        if ("arDepoApp".equals(lookupType)) {

            if (getVariable("lastDepoRecTable") == null) {
                return;
            }
            SqlTable lastarDepoTable = (SqlTable) getVariable("lastDepoRecTable");

            final TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastarDepoTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sTranId") + "~^~"
                            + src.getValueStr(srcRow, "sorId") + "~^~" + src.getValueStr(srcRow, "lot");
                }
            };

            footerIndex.action();

            SqlTable myTable = (SqlTable) event.getSource();
            if (myTable != null && myTable.size() > 0) {
                myTable.addField(new SqlTableField("sTranTypeMess", String.class));
                myTable.addField(new SqlTableField("sorCode", String.class));
                myTable.addField(new SqlTableField("AIId", Long.class));
                myTable.addField(new SqlTableField("AICode", String.class));
                myTable.addField(new SqlTableField("curCode", String.class));
                myTable.addField(new SqlTableField("rate", Double.class));
                myTable.addField(new SqlTableField("curId", Long.class));
                myTable.addField(new SqlTableField("AIType", String.class));
                myTable.addField(new SqlTableField("virDeptId", Long.class));
                myTable.addField(new SqlTableField("virDeptCode", String.class));
                myTable.addField(new SqlTableField("virDeptDesc", String.class));
                myTable.addField(new SqlTableField("refType", String.class));
                myTable.addField(new SqlTableField("refTypeMess", String.class));
                for(int k=1;k<=ErpStaticVar.AICode.numAICode;k++) {
                    myTable.addField(new SqlTableField("AI"+k, Long.class));
                }

                for (int i = 1; i <= myTable.size(); i++) {
                    long sTranId = myTable.getLong(i, "sTranId");
                    long sorId = myTable.getLong(i, "sorId");
                    String lot = myTable.getString(i, "lot");
                    // For example, sTranId 12, sorId 34 and lot A give the key 12~^~34~^~A.
                    int rowIndex = footerIndex.seek(sTranId + "~^~" + sorId + "~^~" + lot);
                    if (rowIndex > 0) {
                        myTable.setValue(i, "sTranTypeMess",
                                getSTranTypeMess(lastarDepoTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "AIId", lastarDepoTable.getLong(rowIndex, "AIId"));
                        myTable.setValue(i, "AICode", getLookupDto("cus", lastarDepoTable.getLong(rowIndex, "AIId")).getCode());

                        // A missing order code is shown as -.
                        if(StringLib.isEmpty(lastarDepoTable.getValueStr(rowIndex,"sorCode"))){
                            myTable.setValue(i, "sorCode", "-");
                        }else{
                            myTable.setValue(i, "sorCode", lastarDepoTable.getString(rowIndex, "sorCode"));
                        }

                        
                        myTable.setValue(i, "curCode", lastarDepoTable.getString(rowIndex, "curCode"));
                        myTable.setValue(i, "bal", lastarDepoTable.getValue(rowIndex, "bal"));
                        myTable.setValue(i, "balAmt", lastarDepoTable.getValue(rowIndex, "balAmt"));
                        myTable.setValue(i, "rate", lastarDepoTable.getValue(rowIndex, "rate"));
                        myTable.setValue(i, "curId", lastarDepoTable.getValue(rowIndex, "curId"));
                        myTable.setValue(i, "AIType", lastarDepoTable.getValue(rowIndex, "AIType"));
                        myTable.setValue(i, "refType", lastarDepoTable.getValue(rowIndex, "refType"));
                        myTable.setValue(i, "refTypeMess",
                                MacBeanUtil.getModuleMess(lastarDepoTable.getString(rowIndex, "refType")));
                        myTable.setValue(i, "virDeptId", lastarDepoTable.getValue(rowIndex, "virDeptId"));
                        myTable.setValue(i, "virDeptCode", lastarDepoTable.getValue(rowIndex, "virDeptCode"));
                        myTable.setValue(i, "virDeptDesc", lastarDepoTable.getValue(rowIndex, "virDeptDesc"));
                        for(int k=1;k<=ErpStaticVar.AICode.numAICode;k++){
                            myTable.setValue(i, "AI"+k, lastarDepoTable.getValue(rowIndex, "AI"+k));
                        }

                    }
                }
                // Results are sorted after merging, so the sort can use the merged columns.
                MacBeanUtil.defSortUnusedDepo(getBeId(), myTable);
            }

        }
    }

     private SqlTable load_depositReceipt() {

        // With no order list, group-company loading follows the loadGpCoData variable.
        return load_depositReceipt("");
    }

    /**
     * Fetches the customer deposit receipts usable by this invoice as of its transaction date,
     * using only the first returned table and filling its sTranTypeMess. A non-empty order list
     * (XML of deposit keys) forces group-company loading, so listed receipts of related companies
     * are found. Returns null when the query gives no list or no first table.
     */
    private SqlTable load_depositReceipt(String orderList) {

        long beId = getBeId();
        long uId = 0;
        long siId = getMainData().getLong(1, "id");
        Long AIId = getMainData().getLong(1, "cusId");
        String tDate = DateLib.dateToString((Date) getMainData().getObject(1, "tDate"));

        boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));

        if (!orderList.equals("")) {
            loadGpCo = true;
        }


        // uId is passed as 0, and the AI type list is given as SQL text selecting cus.
        List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId, "(aiType) values (''cus'')",
                AIId, siId, tDate, orderList, "siso", loadGpCo);
        if (myTables != null) {
            SqlTable myResult = myTables.get(0);
            if (myResult != null && myResult.size() > 0) {

                for (int i = 1; i <= myResult.size(); i++) {
                    myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
                }

            }
            if (myResult != null) {
                return myResult;
            }
            

        }
        return null;
    }

    /**
     * Only rows that have an account count: rows with c_d discount add to ttlDisc, all others to
     * ttlCharge. amt is then ttlAmt + ttlCharge − ttlDisc − depoAmt, rounded; for example, 1000 +
     * 50 − 30 − 200 gives 820.
     */
    @Override
    public void calc_adisc() {

        double ttlCharge = 0;
        double ttlDiscount = 0;

        SqlTable sidisc = getEntity().getData("sidisc");
        for (int i = 1; i <= sidisc.size(); i++) {
            if (sidisc.getLong(i, "accId") != 0) {
                if ("discount".equals(sidisc.getString(i, "c_d"))) {
                    ttlDiscount += sidisc.getDouble(i, "amt");
                } else {
                    ttlCharge += sidisc.getDouble(i, "amt");
                }
            }
        }
        getMainData().setValue(1, "ttlCharge", ttlCharge);
        getMainData().setValue(1, "ttlDisc", ttlDiscount);
        getMainData().setValue(1, "amt", MathLib.round(getMainData().getDouble(1,"ttlAmt")+ ttlCharge - ttlDiscount - getMainData().getDouble(1, "depoAmt"), getAmtDecimal()));

        updateSummaryUI();
    }

    /**
     * Also empties the lot table, because lots belong to lines, and recalculates totals.
     */
    @Override
    public void clearFooter() {

        super.clearFooter();
        getEntity().getData("artlot").clear();
        calc_netAmt();
    }

    /**
     * After the parent removes lines, lot rows whose line is gone are deleted.
     */
    @Override
    public void clearFooter(boolean delProSource) {
        super.clearFooter(delProSource);
        clearSubFooter();
    }

    @Override
    public void clearUnmatchCliFooter() {
        super.clearUnmatchCliFooter();
        clearSubFooter();

    }

    /**
     * Keeps artlot matched to art by footerKey, then recalculates totals. It runs after
     * clearFooter(false) and clearUnmatchCliFooter.
     */
    public void clearSubFooter() {
        final SqlTable art = getMainFooter();
        final SqlTable artlot = getEntity().getData("artlot");
        //Delete lot rows whose footer line no longer exists in the main footer
        final TableStaticIndexAdapter footerStaticIndex = new TableStaticIndexAdapter(art) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "footerKey");
            }
        };
        footerStaticIndex.action();

        TableDeleteAdapter delete = new TableDeleteAdapter(artlot) {

            @Override
            public boolean condition() {
                // A negative seek result means no remaining line has that footerKey, so the lot
                // row is deleted.
                return footerStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
            }
        };
        delete.action();
        calc_netAmt();
    }

    @Override
    public void calc_invamt() {
        calc_invamt(false);
    }

    /**
     * Sums the rounded amt of lines that have a product and a non-zero qty. For example, 10.004
     * and 5.006 at 2 decimals give 10.00 + 5.01 = 15.01. Percentage charges are recalculated only
     * when the total actually changed.
     */
    public void calc_invamt(boolean notRecalcADISC) {

        double orgTTLAMT = getMainData().getDouble(1, "ttlAmt");

        // *** Calculating total amount
        double totalamt = 0;
        // fetch data
        SqlTable art = getMainFooter();

        for (int i = 1; i <= art.size(); i++) {

            if (art.getLong(i, "proId") != 0 && art.getDouble(i, "qty") != 0) {
                totalamt = totalamt + MathLib.round(art.getDouble(i, "amt"), getAmtDecimal());
            }
        }

        getMainData().setValue(1, "ttlAmt", totalamt);

        // A change beyond 1e-7 recalculates charges and discounts: through the delegate with a
        // table reload, or by calc_adisc alone when notRecalcADISC is true.
        if (MathLib.abs(orgTTLAMT - totalamt) > 1e-7) {
            if (!notRecalcADISC) {
                getCalcDelegate().calc_update_adisc();
                MacWebUtil.reloadEditTable("discFooter");
            } else {
                calc_adisc();
            }
        }

        // amt is recomputed from the stored charge, discount and deposit totals, so those must
        // already be current.
        getMainData().setValue(1, "amt", MathLib.round(totalamt + getMainData().getDouble(1, "ttlCharge") - getMainData().getDouble(1, "ttlDisc") - getMainData().getDouble(1, "depoAmt"), getAmtDecimal()));

        getPayMethodHelper().recalc_hpamt();
        updateSummaryUI();
    }

    //deposit
    public void calDepositAmt() {

        // Totals the applied deposits in invoice currency. Rows in the invoice currency add
        // depoAmt; rows in another currency add domDepoAmt divided by the header rate, rounded.
        // For example, domDepoAmt 780 at rate 7.8 adds 100.
        SqlTable sidepo = this.getDepo();

        double rate = getMainData().getDouble(1, "rate");
        long curId = getMainData().getLong(1, "curId");
        double ttlDepoAppliedAmt = 0;
        if (sidepo != null && sidepo.size() > 0 && rate != 0) {
            for (int i = 1; i <= sidepo.size(); i++) {
                // Rows without a deposit or currency count nothing. With header rate 0 the total
                // stays 0, so the division never runs with 0.
                if (sidepo.getLong(i, "sTranId") != 0 && sidepo.getLong(i, "curId") != 0) {
                    if (sidepo.getLong(i, "curId") == curId) {
                        ttlDepoAppliedAmt += sidepo.getDouble(i, "depoAmt");
                    } else {
                        ttlDepoAppliedAmt += MathLib.round(sidepo.getDouble(i, "domDepoAmt") / rate, getAmtDecimal());
                    }
                }
            }
        }

        getMainData().setValue(1, "depoAmt", ttlDepoAppliedAmt);
        getMainData().setValue(1, "amt", MathLib.round(getMainData().getDouble(1,"ttlAmt") + getMainData().getDouble(1,"ttlCharge") - getMainData().getDouble(1,"ttlDisc") - getMainData().getDouble(1,"depoAmt"), getAmtDecimal()));

        updateSummaryUI();
    }

    public void calc_netAmt() {
        calc_netAmt(false, false);
    }

    /**
     * Charges and discounts come first, then deposits, each rewriting amt; the hire-purchase
     * amounts then follow the final amt. The two flags skip the first and second steps.
     */
    public void calc_netAmt(boolean notRecalcADISC, boolean notRecalDeposit) {

        if (!notRecalcADISC) {
            calc_adisc();
        }

        if (!notRecalDeposit) {
            calDepositAmt();
        }

        getPayMethodHelper().recalc_hpamt();
        updateSummaryUI();
    }

    /**
     * New rows get defaults: art lines take the header location, sidisc rows start as charges, and
     * sidepo rows start unapplied.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if ("art".equals(tableName)) {
            footer.setValue(rowIndex, "locId", getMainData().getLong(1, "locId"));
        } else if ("sidisc".equals(tableName)) {
            footer.setValue(rowIndex, "c_d", "charge");
        } else if ("sidepo".equals(tableName)) {
            footer.setValue(rowIndex, "apply", false);
        }
    }

    //calc
    @Override
    public void afterFooterDelete(String tableName) {
        // Deleting rows recalculates only that table's total, and each of these also rewrites amt.
        super.afterFooterDelete(tableName);
        if ("art".equals(tableName)) {
            calc_invamt();
        } else if ("sidisc".equals(tableName)) {
            calc_adisc();
        } else if ("sidepo".equals(tableName)) {
            calDepositAmt();
        }
    }

    /**
     * Marks every QC-sourced line to load outstanding quantities, which lookupParameter reads to
     * add the outstanding-quantity SQL.
     */
    public void setAsnFields() {
        SqlTable mainFooter = this.getMainFooter();
        for (Iterator iterator = mainFooter.iterator(); iterator.hasNext();) {
            Integer integer =  (Integer)iterator.next();
            int rec = integer.intValue();
            String sourceType = mainFooter.getValueStr(rec, "sourceType");
            if(sourceType.equals("qc"))
            {
                 mainFooter.setValue(rec, "loadOutQty", true);
            }
        }

    }
    
    /**
     * Copies the customer's defaults into the header, the remtar table and the sihp table, then
     * checks the flow against the customer.
     */
    public void assign_cus(boolean fromSource) {

        MacBeanUtil.assignCus(getMainData(), getMTName(), 
                getEntity().getData("remtar"), "remtar", getMainData().getLong(1, "cusId"), getPayMethodHelper(),
                getEntity().getData("sihp"), "sihp", fromSource);

        checkBsFlow("cusId");

        SqlTable art = getMainFooter();
        // When a customer was set before (oldCusId above 0), every line's reference code is
        // blanked and the table reloaded.
        if (getVariable("oldCusId") != null) {
            if ((Long) getVariable("oldCusId") > 0) {
                for (int i = 1; i <= art.size(); i++) {
                    art.setString(i, "refCode", "");
                }
                MacWebUtil.reloadEditTable("mainFooter");
            }
        }
    }

    /**
     * Only product-entered lines (sourceType pro) reload. The unit price is fetched when reload is
     * set or upOrigin is not PRO. The description is fetched when reload is set or descOrigin is
     * neither PRO nor CUSREF.
     */
    @Override
    public void reload_price_one_pro(boolean reload, SqlTable art, int rowIndex) {

        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();

        boolean loadUp = (art.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !upOrigin.equals("PRO")));

        boolean loadDesc = (art.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || (!descOrigin.equals("PRO") && !descOrigin.equals("CUSREF"))));

        if (loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"), MacPriceUtil.buildFooterTable(art, rowIndex), upOrigin, descOrigin);
            if (priceList != null) {
                // The unit price is applied only with a non-zero header rate.
                if (getMainData().getDouble(1, "rate") != 0 && loadUp) {

                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);

                }
                if (loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                } else {
                    // When descriptions are not loaded, pack data from the first price row is
                    // assigned instead.
                    if (priceList.size() > 0) {
                        ProPackUtil.assignPropack(art, rowIndex, priceList, 1, this);
                    }
                }
            }

            // An empty or missing price list clears the line's pack data.
            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(art, rowIndex);
            }
        }
    }

    /**
     * Here the caller decides: any of reload, loadUp or loadDesc triggers the price fetch,
     * whatever the line's source type.
     */
    @Override
    public void reload_price_one_pro(boolean reload, SqlTable art, int rowIndex, boolean loadUp, boolean loadDesc) {

        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();
        if (reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"), MacPriceUtil.buildFooterTable(art, rowIndex), upOrigin, descOrigin);
            if (priceList != null) {
                if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {

                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);

                }
                if (reload || loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                } else {
                    if (priceList.size() > 0) {
                        ProPackUtil.assignPropack(art, rowIndex, priceList, 1, this);
                    }
                }
            }

            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(art, rowIndex);
            }
        }
    }

    /**
     * Fills lines from product search rows. The first row goes into rowIndex and each further one
     * into a newly added row; a row is skipped when the add is refused. Every line inherits the
     * starting row's source kind and loadOutQty, starts with qty and dualQty 0, and gets lot and
     * sub-footer keys.
     */
    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable, boolean clearref) {
        long cusId = getMainData().getLong(1, "cusId");
        SqlTable art = getMainFooter();

        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");

        // Whether prices come from the price origins depends on the source kind's flow settings.
        boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);

        String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
        String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
        List<Integer> rowIndexs = ListLib.newList();
        int currentIndex = rowIndex;
        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                boolean flag = getTableModel("art").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                currentIndex = eTable.getNewIndex();
            }

            rowIndexs.add(currentIndex);
            art.setValue(currentIndex, "sourceType", sourceType);
            art.setValue(currentIndex, "loadOutQty", loadOutQty);

            art.setValue(currentIndex, "proId", proList.getValue(i, "id"));
            art.setValue(currentIndex, "unitId", proList.getValue(i, "trdgProWithAcc.id.price.id"));

            art.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
            art.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));

            setLookupShow(true, getSourceKeyLookupType(sourceType), proList, i, "");
            setLookupShow(true, "proUnit", proList, i, "trdgProWithAcc.id.price.unitId.unit.");

            art.setValue(currentIndex, "useLotno", proList.getValue(i, "trdgProWithAcc.id.proco.useLotno"));
            art.setValue(currentIndex, "soleLotno", proList.getValue(i, "trdgProWithAcc.id.proco.soleLotno"));
            art.setValue(currentIndex, "inventoryItem", proList.getValue(i, "trdgProWithAcc.id.proco.inventoryItem"));

            art.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "trdgProWithAcc.id.proco.dualUnitNeed"));
            art.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "trdgProWithAcc.id.proco.catchWeightNeed"));
            art.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "trdgProWithAcc.id.proco.catchWeightUnit"));

            art.setValue(currentIndex, "qty", 0);
            art.setValue(currentIndex, "dualQty", 0);

            // With lot expiry dates on, the expiry is tDate plus expDay in expDayUnit. An expDay
            // of 0 gives the maximum date.
            if (TradeUtil.checkUseLotnoExpDate(getBeId())) {
                if (art.isFieldExist("lotnoExpDate")) {
                    int expDay = (int) proList.getValueNum(i, "trdgProWithAcc.id.proco.expDay");
                    String expDayUnit = proList.getValueStr(i, "trdgProWithAcc.id.proco.expDayUnit");
                    if (expDay == 0) {
                        art.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
                    } else {
                        art.setValue(currentIndex, "lotnoExpDate",
                                DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                    }
                }
            }

            String locName = "trdgProWithAcc.id.proco.locId.loc.";
            // The header location is the default. The product's location overrides it only when
            // that location is set and its type id appears in the module's allowed location-type
            // list. That list is checked by whole id, against the id's text form.
            art.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
            if (proList.getLong(i, locName + "id") != 0 && MacUtil.isIn(proList.getLong(i, locName + "locTypeId") + "", locTypeList.split("\\D+"))) {
                art.setValue(currentIndex, "locId", proList.getValue(i, locName + "id"));
                setLookupShow(true, locIdLookup, proList, i, locName);
            }

            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc",
                    currentIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc",
                    currentIndex, i, true);

            // The lot and the sub-footer key are generated per line before the table model records
            // the lookup row.
            TradeBeanUtil.generateLOT(currentIndex, art);
            MacUtil.genSubFooterkey(currentIndex, art);

            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
        }


        // Dual units are assigned for all new lines in one call.
        MacBeanUtil.assignDualUnit(getBeId(), art, rowIndexs);

        SqlTable priceList = null;

        // One price lookup serves all new lines. Without origin pricing no price is fetched, and
        // only the amounts are recalculated.
        if (useOrigin) {
            String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
            String descOrigin = ConvertLib.toString(getVariable("descOrigin"));

            priceList = MacPriceUtil.multi_get_price(cusId, MacPriceUtil.buildFooterTable(art, rowIndexs), upOrigin, descOrigin);
        }

        for (int i : rowIndexs) {
            if (priceList != null) {
                // A non-zero rate applies the unit price; a zero rate applies only descriptions.
                if (getMainData().getDouble(1, "rate") != 0.0) {
                    getCalcDelegate().efe_mainfooter_up(true, i, priceList);
                } else {
                    getCalcDelegate().efe_mainfooter_desc(i, priceList);
                }
            }
            getCalcDelegate().calc_a_mainfooter_up(i);
        }

        calc_invamt();

        // Reference codes are looked up only when clearref is set, which is the case for a direct
        // product pick.
        if (clearref) {
            handleSalesRefcode(getBeId(), cusId, (Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin")), art, rowIndexs);
        }

    }

    /**
     * Copies a picked source header into the invoice header and takes the customer defaults if the
     * invoice had no customer. It then clears the row's links, parks the lookup list and row for
     * the loading step, and asks for the loading option.
     */
    public void assign_header(int rowIndex, SqlTable lookupList, String lookupType) {
        boolean cusEmpty = getMainData().getLong(1, "cusId") == 0L;
        long bsFlowType = getMainData().getLong(1, "flowTypeId");
        assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
        if (cusEmpty) {
            assign_cus(true);
        }
        clearMainFooterInfo(rowIndex);

        setVariable(getFTName() + "_sourceId_lookupList", lookupList);
        setVariable(getFTName() + "_rowIndex", rowIndex);

        // The second argument tells the loading option whether the flow type stayed the same
        // during assign_header.
        askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), bsFlowType == getMainData().getLong(1, "flowTypeId"));
    }

    /**
     * Closing a source-line picker with OK loads the picked lines into the row saved in the
     * footer's rowIndex variable. Discounts and remarks of the sources are then merged when the
     * loading option asked for them, whatever the close status.
     */
    public void assign_dialog(CawDialog dialog) {
        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            SqlTable lookupResult = (SqlTable) retMap.get("data");
            if (lookupResult != null && lookupResult.size() > 0) {
                EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);
                MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                MacWebUtil.partialUpdateEditTable(eTable);
            }
        }

        // Return and invoice line pickers load discounts as a return, which swaps charge and
        // discount.
        if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc")) && getVariable("discTable") != null) {
            assign_disc((SqlTable) getVariable("discTable"), isIn(
                    dialog.getDialogName(),
                    getFTName() + "_proId_sretfooter",
                    getFTName() + "_proId_sifooter"
            ));
        }

        // Remarks from the source order's remso table are merged after those of the source itself.
        if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks")) && getVariable("remTable") != null && getVariable("remTableName") != null) {
            assign_remarks((SqlTable) getVariable("remTable"), (String) getVariable("remTableName"));
            if(getVariable("soRemTable")!=null){
                assign_remarks((SqlTable) getVariable("soRemTable"), "remso");
            }
        }
    }

    /**
     * Loads source lines (orders, delivery notes, returns, ASN, QC or invoices) into the main
     * footer. Each line fills rowIndex or a newly added row with source links, quantities,
     * reference code, location, lot flags, expiry, keys and lot details. Prices come from the
     * source line or from one price lookup, depending on the flow type. Totals, then reference
     * codes for lines lacking one, follow.
     */
    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
        if (lookupResult != null && lookupResult.size() > 0) {
            boolean cusEmpty = getMainData().getLong(1, "cusId") == 0L;

            SqlTable mainTable = (SqlTable) getVariable("mainTable");
            SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");

            // incRow is the mainTable row whose orderId matches the first picked line; the header
            // fields come from it.
            int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);

            String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
            boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");

            // QC sources also copy header fields from the first picked line itself.
            assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");


            if (sourceType.equals("qc")) {
                assign_header(sourceType, SqlTableLib.copyRow(1, lookupResult), "");
            }

            if (cusEmpty) {
                assign_cus(true);
            }
            SqlTable art = getMainFooter();

            // The edited row is made current and re-rendered after the header and customer change.
            eTable.setCellRowid(getTableModel("art").getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());

            long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
            // The flow type of the source header decides, together with the invoice's own, whether
            // prices and descriptions come from the price origins.
            long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType, SqlTableLib.copyRow(incRow, mainTable), "flowTypeId");

            boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
            boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);

            boolean nedRefCode = false;


            String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
            String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
            String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());

            // returns are loaded with negated quantities
            int c_d = isIn(sourceType, "sret", "siso") ? -1 : 1;
            List<Integer> rowIndexs = ListLib.newList();
            // Holds lines whose amount was copied from the source, so they are not recalculated
            // unless the business entity recalculates unit prices.
            List<Integer> skipCalcAmtList = ListLib.newList();

            int currentIndex = rowIndex;
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    boolean flag = getTableModel("art").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) {
                        continue;
                    }
                    currentIndex = eTable.getNewIndex();
                }

                rowIndexs.add(currentIndex);
                art.setValue(currentIndex, "sourceType", sourceType);
                art.setValue(currentIndex, "loadOutQty", loadOutQty);
                art.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
                art.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));

                art.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "cusId"));

                assignSourceRelatedFields(art, currentIndex, sourceType, lookupResult, i);

                // When the source carries an ASN reference, its id replaces the customer id as
                // sourceCliId (an order's or a delivery note's line has the columns, with no reference).
                if (lookupResult.isFieldExist("asnRefType") && lookupResult.isFieldExist("asnRefId") && lookupResult.getLong(i, "asnRefId") != 0) {
                    art.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "asnRefId"));
                }

                if (lookupResult.isFieldExist("cuspono")) {
                    art.setValue(currentIndex, "cuspono", lookupResult.getValue(i, "cuspono"));
                }

                art.setValue(currentIndex, "proId", lookupResult.getValue(i, "st_id"));
                // the source line's product, by which the source's references (fkCheck) find this line, as a generated line has it
                art.setValue(currentIndex, "pproId", lookupResult.getValue(i, "st_id"));

                art.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
                art.setValue(currentIndex, "dualUnitId", lookupResult.getValue(i, "dualUnitId"));


                if (sourceType.equals("oldqu")) {
                    art.setValue(currentIndex, "qty", lookupResult.getValue(i, "qty"));
                    art.setValue(currentIndex, "dualQty", lookupResult.getValue(i, "dualQty"));
                } else {
                    // Other kinds take the outstanding quantity times c_d, rounded to the quantity
                    // decimals; for example, a return with outQty 4 gives qty −4. oldqu lines take
                    // qty and dualQty as they are.
                    art.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty") * c_d, getQtyDecimal()));
                    art.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty") * c_d, getQtyDecimal()));
                }

                art.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));

                // Records whether any loaded line lacks a reference code.
                if (!nedRefCode && StringLib.isEmpty(art.getValueStr(currentIndex, "refCode"))) {
                    nedRefCode = true;
                }


                // Without origin pricing, the source line's price is applied. If the outstanding
                // qty equals the source line's full quantity (soQty, siQty, dnQty, sretQty or
                // asoQty, checked in that order), up, disc and amt are copied, with invoice and
                // return amounts times c_d. For example, soQty 10 with outQty 10 copies soAmt,
                // while outQty 6 recalculates.
                if (!usePriceOrigin) {
                    getCalcDelegate().efe_mainfooter_up(!useDescOrigin, currentIndex, lookupResult, i, false);


                    // inc QTY may be not equal to new QTY, try detect AMT
                    if (lookupResult.isFieldExist("soQty") && MathLib.round(lookupResult.getDouble(i, "soQty"), getQtyDecimal())
                            == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "soAmt"));
                        skipCalcAmtList.add(currentIndex);
                    } else if (lookupResult.isFieldExist("siQty") && MathLib.round(lookupResult.getDouble(i, "siQty"), getQtyDecimal())
                            == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", MathLib.round(lookupResult.getDouble(i, "siAmt") * c_d, getAmtDecimal()));
                        skipCalcAmtList.add(currentIndex);
                    } else if (lookupResult.isFieldExist("dnQty") && MathLib.round(lookupResult.getDouble(i, "dnQty"), getQtyDecimal())
                            == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "dnAmt"));
                        skipCalcAmtList.add(currentIndex);
                    } else if (lookupResult.isFieldExist("sretQty") && MathLib.round(lookupResult.getDouble(i, "sretQty"), getQtyDecimal())
                            == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", MathLib.round(lookupResult.getDouble(i, "sretAmt") * c_d, getAmtDecimal()));
                        skipCalcAmtList.add(currentIndex);
                    } else if (lookupResult.isFieldExist("asoQty") && MathLib.round(lookupResult.getDouble(i, "asoQty"), getQtyDecimal())
                            == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "asoAmt"));
                        skipCalcAmtList.add(currentIndex);
                    }

                } else {
                    // With origin pricing and no description origin, descriptions are taken from
                    // the source line.
                    if (!useDescOrigin) {
                        getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
                    }
                }


                setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
                setLookupShow(true, unitIdLookup, lookupResult, i, "unit");

                // The header location is the default; the source line's location wins when set and
                // its type id is in the allowed list. For example, the list "1, 3" accepts type 3
                // but not type 13.
                art.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
                if (lookupResult.getLong(i, "locId") != 0 && ("," + locTypeList.replace(" ", "") + ",").contains("," + lookupResult.getLong(i, "locTypeId") + ",")) {
                    art.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
                    setLookupShow(true, locIdLookup, lookupResult, i, "loc");
                }

                art.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
                art.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
                art.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));

                if (lookupResult.isFieldExist("dualUnitNeed")) {
                    art.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
                }

                if (lookupResult.isFieldExist("catchWeightNeed")) {
                    art.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
                }

                if (lookupResult.isFieldExist("catchWeightUnit")) {
                    art.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
                }

                if (TradeUtil.checkUseLotnoExpDate(getBeId())) {
                    if (art.isFieldExist("lotnoExpDate") && lookupResult.isFieldExist("expDay")) {
                        int expDay = (int) lookupResult.getValueNum(i, "expDay");
                        String expDayUnit = lookupResult.getValueStr(i, "expDayUnit");
                        if (expDay == 0) {
                            art.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
                        } else {
                            art.setValue(currentIndex, "lotnoExpDate",
                                    DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                        }
                    }
                }

                TradeBeanUtil.generateLOT(currentIndex, art);
                MacUtil.genSubFooterkey(currentIndex, art);
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
                // Lot detail rows of the source line, found by its footerKey in lotnoTable, are
                // assigned to the new line with the same sign c_d.
                TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(), lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable, c_d);
            }

            SqlTable priceList = null;

            // When only one of price or description uses an origin, the other origin is set equal
            // to it so that one lookup serves both.
            if (usePriceOrigin || useDescOrigin) {
                String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
                String descOrigin = ConvertLib.toString(getVariable("descOrigin"));

                if (!usePriceOrigin) {
                    upOrigin = descOrigin;
                } else if (!useDescOrigin) {
                    descOrigin = upOrigin;
                }

                priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"), MacPriceUtil.buildFooterTable(art, rowIndexs), upOrigin, descOrigin);
            }


            for (int i : rowIndexs) {
                if (priceList != null) {
                    if (usePriceOrigin) {
                        if (getMainData().getDouble(1, "rate") != 0.0) {
                            getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList);
                        } else if (useDescOrigin) {
                            getCalcDelegate().efe_mainfooter_desc(i, priceList);
                        }
                    } else if (useDescOrigin) {
                        getCalcDelegate().efe_mainfooter_desc(i, priceList);
                    }
                }

                // Lines whose amount was copied keep it unless the business entity recalculates
                // unit prices.
                if (skipCalcAmtList.contains(i) && !TradeUtil.isRecalcUp(getBeId())) {
                    continue;
                }

                getCalcDelegate().calc_a_mainfooter_up(i);
            }

            calc_invamt();
            // The whole table is re-rendered when checkFlowTypeId returns true.
            if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(), ConvertLib.toString(getVariable("srcModuleNames")), art)) {
                eTable.fireTableDataChanged();
            }

            if (nedRefCode) {
                handleSalesRefcode(getBeId(), getMainData().getLong(1, "cusId"), (Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin")), art, rowIndexs);
            }
        }
    }

    /**
     * Returns false in this bean.
     */
    public boolean isDnTiedSi() {
        return false;
    }

    /**
     * Copies a source line's chain of references. The direct source kind sets soId/soLot,
     * asnId/asnLot, qcId or the re-delivery reference; then the source's own source and
     * re-delivery columns, explicit soId or asnId columns, or a refType reference override them
     * when present. For example, a dn line whose sourceType is oldso gives soId and reDeliveryId
     * equal to that order.
     */
    private void assignSourceRelatedFields(SqlTable art, int currentIndex,
                                           String sourceType,
                                           SqlTable lookupResult, int i) {
        if (MacUtil.isIn(sourceType, new String[]{"oldso", "consignCo"})) {
            if ("oldso".equals(sourceType)) {
                art.setValue(currentIndex, "soId", lookupResult.getValue(i, "orderId"));
                art.setValue(currentIndex, "soLot", lookupResult.getValue(i, "lot"));
            }
            art.setValue(currentIndex, "reDeliveryType", sourceType);
            art.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "orderId"));
            art.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "lot"));
        } else if (sourceType.equals("aso")) {
            art.setValue(currentIndex, "asnId", lookupResult.getValue(i, "orderId"));
            art.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "lot"));
        } else if (sourceType.equals("qc")) {
            art.setValue(currentIndex, "qcId", lookupResult.getValue(i, "orderId"));
        } else if (sourceType.equals("sret")) {
            art.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "reDeliveryType"));
            art.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "reDeliveryId"));
            art.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "reDeliveryLot"));
        }
        // Delivery notes and returns pass on their QC reference.
        if (MacUtil.isIn(sourceType, new String[]{"dn", "sret"})) {
            art.setValue(currentIndex, "qcId", lookupResult.getValue(i, "qcId"));
        }
        if (lookupResult.isFieldExist("sourceType") &&
                lookupResult.isFieldExist("sourceId") &&
                lookupResult.isFieldExist("sourceLot")) {
            String fromSource = lookupResult.getValueStr(i, "sourceType");
            if (MacUtil.isIn(fromSource, new String[]{"oldso", "consignCo"})) {
                if ("oldso".equals(fromSource)) {
                    art.setValue(currentIndex, "soId", lookupResult.getValue(i, "sourceId"));
                    art.setValue(currentIndex, "soLot", lookupResult.getValue(i, "sourceLot"));
                }
                art.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "sourceType"));
                art.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "sourceId"));
                art.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "sourceLot"));
            } else if (fromSource.equals("aso")) {
                art.setValue(currentIndex, "asnId", lookupResult.getValue(i, "sourceId"));
                art.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "sourceLot"));
            }
            if (lookupResult.isFieldExist("reDeliveryType") &&
                    lookupResult.isFieldExist("reDeliveryId") &&
                    lookupResult.isFieldExist("reDeliveryLot")) {
                String refSource = lookupResult.getValueStr(i, "reDeliveryType");
                if (MacUtil.isIn(refSource, new String[]{"oldso", "consignCo"})) {
                    if (refSource.equals("oldso")) {
                        art.setValue(currentIndex, "soId", lookupResult.getValue(i, "reDeliveryId"));
                        art.setValue(currentIndex, "soLot", lookupResult.getValue(i, "reDeliveryLot"));
                    }
                    art.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "reDeliveryType"));
                    art.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "reDeliveryId"));
                    art.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "reDeliveryLot"));
                }
            }
        }
        // Explicit soId and asnId columns on the source line take precedence over everything set
        // above.
        if (lookupResult.isFieldExist("soId") && lookupResult.isFieldExist("soLot")) {
            art.setValue(currentIndex, "soId", lookupResult.getValue(i, "soId"));
            art.setValue(currentIndex, "soLot", lookupResult.getValue(i, "soLot"));
        }
        if (lookupResult.isFieldExist("asnId") && lookupResult.isFieldExist("asnLot")) {
            art.setValue(currentIndex, "asnId", lookupResult.getValue(i, "asnId"));
            art.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "asnLot"));
        } else if (lookupResult.isFieldExist("refType") &&
                lookupResult.isFieldExist("refId") &&
                lookupResult.isFieldExist("refLot")) {
            String refSource = lookupResult.getValueStr(i, "refType");
            if (refSource.equals("aso")) {
                art.setValue(currentIndex, "asnId", lookupResult.getValue(i, "refId"));
                art.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "refLot"));
            } else if (MacUtil.isIn(refSource, new String[]{"oldso", "consignCo"})) {
                art.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "refType"));
                art.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "refId"));
                art.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "refLot"));
            }
        }
    }

    public void assign_disc(SqlTable discTable) {
        assign_disc(discTable, false);
    }

    /**
     * Appends source discounts and charges to sidisc. Rates above 0 recompute amt from the
     * absolute ttlAmt (for example, 5 on 1000 gives 50); otherwise the source amount is copied.
     * isReturn swaps charge and discount. Decorators are notified before and after.
     */
    public void assign_disc(SqlTable discTable, boolean isReturn) {
        SqlTable sidisc = getADisc();
        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
        if (eTable == null || discTable == null || discTable.size() <= 0) {
            return;
        }
        String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
        controller.notifyDecorator(ITransactionDecorator.class,
                (given0, given1) -> given0.beforeAssignDisc((SqlTable) given1[0]),
                new Object[]{discTable});
        // Starts from the last existing row, so the first entry can reuse it when it is still
        // blank.
        int rowIndex = sidisc.size();
        Set<Long> accList = new HashSet<>();
        for (int i = 1; i <= discTable.size(); i++) {
            // With loadDiscType 2, each account id is taken once. Repeats are kept only when they
            // come from the same source as the first row (same orderId).
            if (ConvertLib.toInteger(getVariable(getFTName() + "_loadDiscType")) == 2) {
                if (!accList.contains(discTable.getLong(i, "id"))) {
                    accList.add(discTable.getLong(i, "id"));
                } else if (discTable.getLong(i, "orderId") != discTable.getLong(1, "orderId")) {
                    continue;
                }
            }
            if (i == 1 && rowIndex != 0 && sidisc.getLong(rowIndex, "accId") == 0) {
                // the last existing row is still empty, so it is filled instead of adding a new one
            } else {
                boolean flag = getTableModel("sidisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                rowIndex = eTable.getNewIndex();
            }
            if (discTable.getLong(i, "id") != 0) {
                sidisc.setValue(rowIndex, "accId", discTable.getLong(i, "id"));
                setLookupShow(true, accIdLookup, discTable, i, "");
            }
            sidisc.setString(rowIndex, "aDesc", discTable.getString(i, "desc"));
            sidisc.setString(rowIndex, "accDesc", discTable.getString(i, "accDesc"));
            sidisc.setValue(rowIndex, "c_d", discTable.getValue(i, "c_d"));
            // Under isReturn, a source charge becomes a discount and anything else becomes a
            // charge.
            if (isReturn) {
                String c_d = discTable.getValueStr(i, "c_d").equals("charge")? "discount" : "charge";
                sidisc.setValue(rowIndex, "c_d", c_d);
            } else
                sidisc.setValue(rowIndex, "c_d", discTable.getValue(i, "c_d"));
            sidisc.setValue(rowIndex, "discRate", discTable.getValue(i, "discRate"));
            double discRate = discTable.getDouble(i, "discRate");
            if (discRate > 0) {
                sidisc.setValue(rowIndex, "amt", MathLib
                        .round(MathLib.abs(getMainData().getDouble(1, "ttlAmt")) * discRate / 100,
                                getAmtDecimal()));
            } else {
                sidisc.setValue(rowIndex, "amt", discTable.getValue(i, "amt"));
            }
            getTableModel(eTable.getTableName())
                    .assignedLookupData(eTable.getTableName(), rowIndex, discTable, i);
        }
        // A blank row is appended at the end for further entry before the totals are recalculated.
        getTableModel("sidisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
        MacWebUtil.reloadEditTable("discFooter");
        calc_adisc();
        controller.notifyDecorator(ITransactionDecorator.class,
                (given0, given1) -> given0.afterAssignDisc(), null);
    }

    /**
     * Copies row 1 of the source remark table into remtar: ship code and address, contacts, trade
     * and shipping texts, and their translations. Returns at once on a null or empty table.
     */
    public void assign_remarks(SqlTable remTable, String remName) {
        SqlTable remtar = getEntity().getData("remtar");
        if (remTable == null || remTable.size() <= 0) {
            return;
        }
        int loadRemType = ConvertLib.toInteger(getVariable(getFTName() + "_loadRemType"));
        // With any load type set, source rows are ordered by serialNo before copying.
        if (loadRemType > 0 && remTable.isFieldExist("serialNo")) {
            MacSqlTableLib.changeOrder(remTable, "serialNo");
        }
        // Only tables with a remarks column bring remarks along.
        boolean fromSource = remTable.isFieldExist("remarks");
        remtar.setValue(1, "shipCodeId", remTable.getValue(1, "shipCodeId"));
        if (remTable.isFieldExist("shipCodeCode")) {
            setLookupShow(false, "salesShipCode", remTable, 1, "shipCode");
        }
        remtar.setValue(1, "shipAd1", remTable.getValue(1, "shipAd1"));
        remtar.setValue(1, "shipAd2", remTable.getValue(1, "shipAd2"));
        remtar.setValue(1, "shipAd3", remTable.getValue(1, "shipAd3"));
        remtar.setValue(1, "shipAd4", remTable.getValue(1, "shipAd4"));
        remtar.setValue(1, "telCountry", remTable.getValue(1, "telCountry"));
        remtar.setValue(1, "telArea", remTable.getValue(1, "telArea"));
        remtar.setValue(1, "tel", remTable.getValue(1, "tel"));
        remtar.setValue(1, "fax", remTable.getValue(1, "fax"));
        remtar.setValue(1, "city", remTable.getValue(1, "city"));
        remtar.setValue(1, "country", remTable.getValue(1, "country"));
        remtar.setValue(1, "zipcode", remTable.getValue(1, "zipcode"));
        remtar.setValue(1, "province", remTable.getValue(1, "province"));
        remtar.setValue(1, "email", remTable.getValue(1, "email"));
        remtar.setValue(1, "gpsLong", remTable.getValue(1, "gpsLong"));
        remtar.setValue(1, "gpsLat", remTable.getValue(1, "gpsLat"));
        remtar.setValue(1, "recipient", remTable.getValue(1, "recipient"));
        remtar.setValue(1, "l_C", remTable.getValue(1, "l_C"));
        remtar.setValue(1, "issueBank", remTable.getValue(1, "issueBank"));
        remtar.setValue(1, "buyerNo", remTable.getValue(1, "buyerNo"));
        remtar.setValue(1, "loading", remTable.getValue(1, "loading"));
        remtar.setValue(1, "discharge", remTable.getValue(1, "discharge"));
        remtar.setValue(1, "onAbout", remTable.getValue(1, "onAbout"));
        remtar.setValue(1, "ship", remTable.getValue(1, "ship"));
        remtar.setValue(1, "dest", remTable.getValue(1, "dest"));
        remtar.setValue(1, "manufact", remTable.getValue(1, "manufact"));
        remtar.setValue(1, "origin", remTable.getValue(1, "origin"));
        remtar.setValue(1, "tgw", remTable.getValue(1, "tgw"));
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "remtar", "shipAd1", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "remtar", "shipAd2", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "remtar", "shipAd3", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "remtar", "shipAd4", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "loading", "remtar", "loading", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "discharge", "remtar", "discharge", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "onAbout", "remtar", "onAbout", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "ship", "remtar", "ship", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "dest", "remtar", "dest", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "manufact", "remtar", "manufact", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "origin", "remtar", "origin", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "tgw", "remtar", "tgw", 1, 1);
        // With load type 2, heading, terms, packing, ship mark and remarks are joined from every
        // source row with spaces. Otherwise only row 1's values are copied.
        if (loadRemType == 2) {
            MacBeanUtil.setI18nField1vsN(remtar, remTable, remName, "heading", "remtar",
                    "heading", 1, " ", true);
            MacBeanUtil.setI18nField1vsN(remtar, remTable, remName, "tradeTerm", "remtar",
                    "tradeTerm", 1, " ", true);
            MacBeanUtil.setI18nField1vsN(remtar, remTable, remName, "payTerm", "remtar",
                    "payTerm", 1, " ", true);
            MacBeanUtil.setI18nField1vsN(remtar, remTable, remName, "packing", "remtar",
                    "packing", 1, " ", true);
            MacBeanUtil.setI18nField1vsN(remtar, remTable, remName, "shipMark", "remtar",
                    "shipMark", 1, " ", true);
            if (fromSource) {
                MacBeanUtil.setI18nField1vsN(remtar, remTable, remName, "remarks", "remtar",
                        "remarks", 1, " ", true);
            }
        } else {
            remtar.setValue(1, "heading", remTable.getValue(1, "heading"));
            remtar.setValue(1, "tradeTerm", remTable.getValue(1, "tradeTerm"));
            remtar.setValue(1, "payTerm", remTable.getValue(1, "payTerm"));
            remtar.setValue(1, "packing", remTable.getValue(1, "packing"));
            remtar.setValue(1, "shipMark", remTable.getValue(1, "shipMark"));

            MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                    "heading", "remtar", "heading", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                    "tradeTerm", "remtar", "tradeTerm", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                    "payTerm", "remtar", "payTerm", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                    "packing", "remtar", "packing", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                    "shipMark", "remtar", "shipMark", 1, 1);
            if (fromSource) {
                remtar.setValue(1, "remarks", remTable.getValue(1, "remarks"));
                MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                        "remarks", "remtar", "remarks", 1, 1);
            }
        }
        WebUtil.update(new String[] { "remtar_shipCodeId", "remtar_shipAd1", "remtar_shipAd2",
                "remtar_shipAd3", "remtar_shipAd4", "remtar_telCountry", "remtar_telArea", "remtar_tel",
                "remtar_fax", "remtar_city", "remtar_country", "remtar_zipcode", "remtar_province",
                "remtar_email", "remtar_gpsLong", "remtar_gpsLat", "remtar_recipient", "remtar_l_C",
                "remtar_issueBank", "remtar_buyerNo", "remtar_heading", "remtar_tradeTerm", "remtar_payTerm",
                "remtar_packing", "remtar_shipMark", "remtar_loading", "remtar_remarks", "remtar_discharge",
                "remtar_onAbout", "remtar_ship", "remtar_dest", "remtar_manufact", "remtar_origin",
                "remtar_tgw" });
    }

    /**
     * Only these source kinds load discounts. The table is the kind plus disc, except oldso, which
     * uses sodisc.
     */
    @Override
    public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
        if (isIn(sourceType, new String[]{"oldso", "dn", "sret", "aso", "qc"})) {
            String discName = sourceType.equals("oldso") ? "sodisc" : sourceType + "disc";
            handleLoadingDisc(sourceType, lookupSourceIdList, discName);
        }
    }

    /**
     * Table names come from the source module's definition: its main table and its remTable
     * parameter.
     */
    @Override
    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
        if (isIn(sourceType, new String[]{"oldso", "dn", "sret", "aso", "qc"})) {
            Module module = CawGlobal.getModule(sourceType);
            String mainTableName = module.getMainTable();
            String remName = module.getParam().get("remTable");
            handleLoadingRemarks(sourceType, lookupSourceIdList, mainTableName, remName);
        }
    }

    /**
     * Builds a comma list of source ids (for example, 12,15 with the trailing comma removed) and
     * loads their discount rows. Only sret sources are treated as returns.
     */
    public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList, String discName) {
        if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
            String idList = "";
            for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                idList += lookupSourceIdList.getLong(i, "id") + ",";
            }
            if (idList.length() > 0) {
                SqlTable discTable = TradeQueryUtil
                        .getDiscTable(discName, idList.substring(0, idList.length() - 1));
                assign_disc(discTable, isIn(sourceType, new String[]{"sret"}));
            }
        }
    }

    /**
     * Works like the discount loader, fetching remark rows of all listed sources for
     * assign_remarks.
     */
    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList, String mainTableName,
                                     String remName) {
        if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
            String idList = "";
            for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                idList += lookupSourceIdList.getLong(i, "id") + ",";
            }
            if (idList.length() > 0) {
                SqlTable remTable = TradeQueryUtil
                        .getRemarks(mainTableName, remName, idList.substring(0, idList.length() - 1));
                assign_remarks(remTable, remName);
            }
        }
    }

    /**
     * With early payment discount off, the rate is set to 0 and made read-only.
     */
    private void showEarlyPayDisc() {
        boolean showEarlyPay = getMainData().getBoolean(1, "showEarlyPayDisc");
        if (!showEarlyPay) {
            getMainData().setDouble(1, "eDiscRate", 0.0);
        }
        WebUtil.setReadonly(!showEarlyPay, new String[]{getMTName() + "_eDiscRate"});
        WebUtil.update(new String[]{getMTName() + "_eDiscRate"});
    }

    /**
     * Re-renders the header totals; the field ids use maintar as the header table name.
     */
    public void updateSummaryUI() {
        WebUtil.update(new String[] {"maintar_ttlAmt", "maintar_ttlCharge", "maintar_ttlDisc", "maintar_amt", "maintar_depoAmt"});
    }

    /**
     * Acts only when the value changes sign, that is, when old times new, rounded, is below 0. The
     * flag is set from the reDeliverySret setting only for a negative new value on a
     * re-delivery-sourced line in an inventory module; any other sign change resets it to false.
     * For example, 5 → −2 may set it, −2 → 5 clears it, and 5 → 3 leaves it.
     */
    public void updateReDelivery(ValueChangeEvent vce, int rowIndex) {
        double oldValue = ConvertLib.toDouble(vce.getOldValue());
        double newValue = ConvertLib.toDouble(vce.getNewValue());
        if (MathLib.round(oldValue * newValue, 2) < 0) {
            boolean status = false;
            if (getMainFooter().getLong(rowIndex, "reDeliveryId") != 0 && ConvertLib.toBoolean(getVariable("isInventoryModule"))) {
                String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
                if (MacUtil.isIn(sourceType, getReDeliveryType()) && newValue < 0) {
                    status = TradeUtil.getTradingSettingData(getBeId()).getBoolean(1, "reDeliverySret");
                }
            }
            getMainFooter().setValue(rowIndex, "reDelivery", status);
        }
    }

    public String[] getReDeliveryType() {
        return reDeliveryType;
    }

    public void setReDeliveryType(String[] reDeliveryType) {
        this.reDeliveryType = reDeliveryType;
    }

	/**
	 * Maps a deposit transaction type to its display message; any other type gives an empty
	 * string.
	 */
	public String getSTranTypeMess(String sTranType){
		if("oldso".equals(sTranType))
			return CawGlobal.getMess("ce01_core.salesOrder");
		if("recReg".equals(sTranType))
			return CawGlobal.getMess("ce01_ac.recReg");
		if("drIni".equals(sTranType))
			return CawGlobal.getMess("ce01_ac.drIni");
		if("arTran".equals(sTranType))
			return CawGlobal.getMess("ce01_ac.arTran");
		if("arIni".equals(sTranType))
			return CawGlobal.getMess("ce01_ac.arIni");
		if("siso".equals(sTranType))
			return CawGlobal.getMess("ce01_trdg.salesInvoice");
		return "";
	}
	/**
	 * Fills deposit rows from an arDepoApp pick, starting at currentRowIndex, the row saved by
	 * lookupParameter. A missing header department or customer is taken from the first picked row,
	 * and a customer taken this way is applied through assign_cus.
	 */
	public void assign_depofooter(EditTable eTable, SqlTable lookupResult){
		SqlTable sidepo = this.getDepo();
		int rowIndex = currentRowIndex;

		if(this.getMainData().getLong(1,"virDeptId") == 0  && lookupResult.isFieldExist("virDeptId")){
			this.getMainData().setValue(1,"virDeptId", lookupResult.getValue(1,"virDeptId"));
			MacBeanUtil.setLookupShow(false,"core_virDept",lookupResult,1,"virDept");
			WebUtil.update(new String[]{this.getMTName() + "_virDeptId"});
		}
		if(this.getMainData().getLong(1,"cusId") == 0 && lookupResult.isFieldExist("AIId")){
			this.getMainData().setValue(1,"cusId", lookupResult.getValue(1,"AIId"));
			MacBeanUtil.setLookupShow(false,"approvedSalesCus",lookupResult,1,"cus");
			assign_cus(false);
			WebUtil.update(new String[]{this.getMTName() + "_cusId"});
		}
		for(int i = 1; i <= lookupResult.size(); i++){
			if(i != 1){
				boolean flag = this.getTableModel("sidepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if(!flag)
					continue;
				rowIndex = eTable.getNewIndex();
			}
			String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
			String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");

			sidepo.setValue(rowIndex, "sTranType", lookupResult.getValue(i,"sTranType"));
			sidepo.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i,"sTranTypeMess"));
			sidepo.setValue(rowIndex, "sTranId", lookupResult.getValue(i,"sTranId"));
			this.setLookupShow(true, sTranLookup, lookupResult, i, "sTran");

			sidepo.setValue(rowIndex, "sorId", lookupResult.getValue(i,"sorId"));
			this.setLookupShow(true, sorLookup, lookupResult, i, "sor");
			sidepo.setValue(rowIndex, "refType", lookupResult.getString(i,"refType"));
			sidepo.setValue(rowIndex, "refTypeMess", lookupResult.getString(i,"refTypeMess"));

			sidepo.setValue(rowIndex, "lot", lookupResult.getValue(i,"lot"));
			sidepo.setValue(rowIndex, "invDate", lookupResult.getValue(i,"tDate"));
			sidepo.setValue(rowIndex, "curId", lookupResult.getValue(i,"curId"));
			// rate is today's rate to the domestic currency on the invoice date, while depositRate
			// is the receipt's own rate.
			sidepo.setValue(rowIndex, "rate", this.getRate(lookupResult.getLong(i, "curId")));
			sidepo.setValue(rowIndex, "depositRate", lookupResult.getValue(i,"rate"));

			sidepo.setValue(rowIndex, "depoReceived", lookupResult.getValue(i,"amt"));
			sidepo.setValue(rowIndex, "depoUsed", lookupResult.getValue(i,"bal"));
			sidepo.setValue(rowIndex, "depoBal", lookupResult.getValue(i,"balAmt"));

			//copy AI code data
			for(int j = 1; j <= ErpStaticVar.AICode.numAICode.intValue(); j++)
				sidepo.setValue(rowIndex, "AI" + j, lookupResult.getValue(i,"AI" + j));

			// The applied amounts start at 0 for the user to enter.
			sidepo.setValue(rowIndex, "depoAmt", 0);
			sidepo.setValue(rowIndex, "domDepoAmt", 0);
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
		}
	}
	/**
	 * Returns 1 for the domestic currency and the openRate on the invoice date for other
	 * currencies. Returns 0 when there is no currency or no rate.
	 */
	private double getRate(long curId){
		if(curId == 0)
			return 0;
		if(curId == getDomCurId().longValue())
			return 1.0;
		SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(),
				getMainData().getValueStr(1,"tDate"));
		if(rateInfo != null && rateInfo.size() > 0)
			return rateInfo.getDouble(1, "openRate");
		return 0;
	}
	/**
	 * Refreshes stored deposit rows. Their keys are sent as XML, and each row with a deposit that
	 * matches a returned receipt on all five keys gets its received, used and balance amounts,
	 * date and lookup texts updated.
	 */
	public void reloadOsDepoBalance(){
		SqlTable sidepo = this.getDepo();
		EditTable eTable = (EditTable)WebUtil.findComponent("sidepo");
		if(sidepo != null && sidepo.size() > 0){
			String orderList = MacXMLUtil.buildXmlString(sidepo, 
							new String[]{"sTranType","sTranId","refType","sorId","lot"},
							new String[]{"sTranType","sTranId","refType","sorId","lot"}
			);

			SqlTable orderInfo = load_depositReceipt(orderList);
			if(orderInfo != null && orderInfo.size() > 0){
				for(int i = 1; i <= sidepo.size(); i++){
					if(sidepo.getLong(i, "sTranId") != 0){
						int rec = MacSqlTableLib.seek(orderInfo, 
								new String[]{"sTranType","sTranId","refType","sorId","lot"}, 
								sidepo,i);
						// Rows with no matching receipt keep their stored values.
						if(rec != -1){
							String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
							String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");

							this.setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
							this.setLookupShow(true, sorLookup, orderInfo, rec, "sor");
							sidepo.setValue(i, "depoReceived", orderInfo.getValue(rec,"amt"));
							sidepo.setValue(i, "depoUsed", orderInfo.getValue(rec,"bal"));
							sidepo.setValue(i, "depoBal", orderInfo.getValue(rec,"balAmt"));
							sidepo.setValue(i, "invDate", orderInfo.getValue(rec,"tDate"));
						}
					}
				}
			}
		}
	}

	public boolean getEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	public String getDepoAmtLabel() {
		return depoAmtLabel;
	}
	public void setDepoAmtLabel(String depoAmtLabel) {
		this.depoAmtLabel = depoAmtLabel;
	}

	public SqlTable getSiPaym(){
		if(this.getEntity() == null) return null;
		return this.getEntity().getData("sipaym");
	}
	/**
	 * Fills slmDesc on payment rows from a single search of all distinct non-zero settlement
	 * method ids, indexed by id. Rows whose method is not found are left as they are.
	 */
	private void updateSlmDesc(){
		SqlTable sipaym = this.getSiPaym();

		SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(sipaym,"slmId");
		if(slmInfo != null && slmInfo.size() > 0){
			List<Long> idList = new ArrayList<Long>();

			for(int i = 1; i <= slmInfo.size(); i++){
				if(slmInfo.getLong(i, "slmId") != 0)
					idList.add(slmInfo.getLong(i, "slmId"));
			}
			if(idList.size() > 0){
				SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);
				TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList){
					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "id");
					}
				};
				slmStaticIndex.action();
				int slmIndex = 0;
				for(int i = 1; i <= sipaym.size(); i++){
					slmIndex = slmStaticIndex.seek(sipaym.getValueStr(i, "slmId"));
					if(slmIndex > 0){
						sipaym.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex,"desc"));
					}
				}
			}

		}
	}

	/**
	 * Returns true when any sidepo row has a value in any of the edit table's primary key columns
	 * (listed with semicolons): a non-zero Long or Double, or a non-empty String. Returns false
	 * when the component is not on the page.
	 */
	public boolean hasDepoFooterData(){
		boolean flag = false;
		EditTable eTable = (EditTable)WebUtil.findComponent("sidepo");
		if(eTable == null) return false;
		SqlTable sidepo = this.getEntity().getData("sidepo");

		String primaryKey = eTable.getPrimarykey();
		String[] primaryKeyList = primaryKey.split(";");
		if(sidepo != null && sidepo.size() > 0){
			for(int rec = 1; rec <= sidepo.size(); rec++){
				Object myField = null;
				for(int i = 0; i < primaryKeyList.length; i++){
					myField = sidepo.getValue(rec, primaryKeyList[i]);
					if(myField instanceof Long){
						if(sidepo.getLong(rec, primaryKeyList[i]) != 0){
							flag = true;
							break;
						}
					}else if(myField instanceof Double){
						if(sidepo.getDouble(rec, primaryKeyList[i]) != 0){
							flag = true;
							break;
						}
					}else if(myField instanceof String){
						if(!"".equals(sidepo.getString(rec, primaryKeyList[i]))){
							flag = true;
							break;
						}
					}
				}
			}
		}

		return flag;
	}
	/**
	 * Does nothing without ce01_ac. Otherwise it empties the deposit table, leaves one blank row,
	 * and recalculates depoAmt and amt.
	 */
	public void clearDepoFooter(){
		if (AppManager.getApp("ce01_ac") == null)
			return;
		EditTable eTable = (EditTable)WebUtil.findComponent("sidepo");
		eTable.getModel().clear();
		eTable.getModel().triggerTableEvent(eTable, TableAction.ActionType.addRow);
		MacWebUtil.reloadEditTable("sidepo");
		this.calDepositAmt();
	}

	public String getCurDepoAmtLabel() {
		return curDepoAmtLabel;
	}
	public void setCurDepoAmtLabel(String curDepoAmtLabel) {
		this.curDepoAmtLabel = curDepoAmtLabel;
	}
	/**
	 * Names aso as the ASN source kind for the parent.
	 */
	@Override
	public String getAsnType(){
		return "aso";
	}
	/**
	 * After the parent copies the source header, a missing customer is taken from the list's
	 * asnRefId when the list has that column. The customer field is re-rendered either way.
	 */
	@Override
	public void assign_header(String sourceType, SqlTable lookupList,
			String lookupType) {
		super.assign_header(sourceType, lookupList, lookupType);

		long cusId = this.getMainData().getLong(1,"cusId");
		if(cusId == 0 && lookupList.isFieldExist("asnRefId"))
			this.getMainData().setValue(1,"cusId",lookupList.getValue(1, "asnRefId"));
		WebUtil.update(new String[]{this.getMTName() + "_cusId"});
	}

	/**
	 * Order and ASN line tables only count while no QC is required. For example, sot gives " and
	 * sot.qcRequired = 0"; other tables add nothing.
	 */
	@Override
	public String getSourceAddSql(String chkTableName){
		String addSql = "";
		if(MacUtil.isIn(chkTableName, new String[]{"sot","asot"}))
			addSql = " and " + chkTableName + ".qcRequired = 0";
		return addSql;
	}
	/**
	 * Also resets the re-delivery, order and ASN links that assignSourceRelatedFields sets.
	 */
	@Override
	public void clearMainFooterInfo(int rowIndex){
		super.clearMainFooterInfo(rowIndex);
		getMainFooter().setValue(rowIndex, "reDelivery", false);
		getMainFooter().setValue(rowIndex, "reDeliveryType", "");
		getMainFooter().setValue(rowIndex, "reDeliveryId", 0);
		getMainFooter().setValue(rowIndex, "reDeliveryLot", "");

		getMainFooter().setValue(rowIndex, "soId", 0);
		getMainFooter().setValue(rowIndex, "soLot", "");
		getMainFooter().setValue(rowIndex, "asnId", 0);
		getMainFooter().setValue(rowIndex, "asnLot", "");
	}

	/**
	 * Builds the invoice from batch rows in origTable. Header columns come from row 1. Each
	 * distinct order, delivery note or invoice source is read in full for header details, remarks
	 * and discount rows, and its lines are collected into one indexed table. Each batch row then
	 * becomes a completed, priced line with reference code and lots, and deposits of the source
	 * orders are added last.
	 */
	@Override
	public void loadBatchGenData(SqlTable origTable, final JSONObject param) {
		for (String fieldName : origTable.getFieldsName()) {
			if (fieldName.equals("tranCode") && getMainData().isFieldExist("code")) {
				getMainData().setValue(1, "code", origTable.getValue(1, "tranCode"));
			} else if (fieldName.equals("tranDate") && getMainData().isFieldExist("tDate")) {
				getMainData().setValue(1, "tDate", origTable.getValue(1, "tranDate"));
			} else if (fieldName.equals("doctypeId") && getMainData().isFieldExist("jlTypeId")) {
				getMainData().setValue(1, "jlTypeId", origTable.getValue(1, "doctypeId"));
			}
			// Besides the three renamed columns, every column name that also exists in the header
			// is copied.
			if (getMainData().isFieldExist(fieldName))
				getMainData().setValue(1, fieldName, origTable.getValue(1, fieldName));
		}

		SqlTable _comsoSot = null;
		String cuspono = "";
		SqlTable distSourceTable = MacSqlTableLib
				.selectDistinctTable(origTable, new String[] { "sourceType", "sourceId" });
		// Each source contributes its lines to one combined table, and its discount rows are
		// appended to sidisc.
		for (int i : distSourceTable) {
			String sourceType = distSourceTable.getString(i, "sourceType");
			long sourceId = distSourceTable.getLong(i, "sourceId");
			if ("oldso".equals(sourceType)) {
				if (sourceId != 0) {
					SqlEntity soEntity = MacBeanUtil.readModuleEntity("oldso", sourceId);
					if (soEntity != null) {
						SqlTable mainso = soEntity.getData("mainso");
						getMainData().setValue(1, "manId", mainso.getValue(1, "manId"));
						getMainData().setValue(1, "position", mainso.getValue(1, "position"));
						getMainData().setValue(1, "weightUnit", mainso.getValue(1, "weightUnit"));
						getMainData().setValue(1, "measUnit", mainso.getValue(1, "measUnit"));
						getMainData().setValue(1, "pchuSourceCode", mainso.getValue(1, "code"));
						getMainData().setValue(1, "vehicleId", mainso.getValue(1, "vehicleId"));
						cuspono = mainso.getString(1, "cuspono");
						SqlTable sot = soEntity.getData("sot");
						if (_comsoSot == null) {
							_comsoSot = sot;
						} else {
							SqlTableLib.append(_comsoSot, sot);
						}
						SqlTable remtar = getEntity().getData("remtar");
						SqlTable remso = soEntity.getData("remso");
						// Remark columns present in both tables are copied, except id, iRev, hId,
						// beId, itemNo and ce01Module.
						for (String fieldName : remso.getFieldsName()) {
							if (remtar.isFieldExist(fieldName) && !MacUtil.isIn(fieldName,
									new String[] { "id", "iRev", "hId", "beId", "itemNo", "ce01Module" })) {
								remtar.setValue(1, fieldName, remso.getValue(1, fieldName));
							}
						}
						SqlTable sodisc = soEntity.getData("sodisc");
						SqlTableLib.append(getEntity().getData("sidisc"), sodisc);
					}
				}
			} else if ("dn".equals(sourceType)) {
				if (sourceId != 0) {
					SqlEntity soEntity = MacBeanUtil.readModuleEntity("dn", sourceId);
					if (soEntity != null) {
						SqlTable maindn = soEntity.getData("maindn");
						getMainData().setValue(1, "manId", maindn.getValue(1, "manId"));
						getMainData().setValue(1, "position", maindn.getValue(1, "position"));
						getMainData().setValue(1, "weightUnit", maindn.getValue(1, "weightUnit"));
						getMainData().setValue(1, "measUnit", maindn.getValue(1, "measUnit"));
						SqlTable dnt = soEntity.getData("dnt");
						if (_comsoSot == null) {
							_comsoSot = dnt;
						} else {
							SqlTableLib.append(_comsoSot, dnt);
						}
						SqlTable remtar = getEntity().getData("remtar");
						SqlTable remdn = soEntity.getData("remdn");
						for (String fieldName : remdn.getFieldsName()) {
							if (remtar.isFieldExist(fieldName) && !MacUtil.isIn(fieldName,
									new String[] { "id", "iRev", "hId", "beId", "itemNo", "ce01Module" })) {
								remtar.setValue(1, fieldName, remdn.getValue(1, fieldName));
							}
						}
						SqlTable dndisc = soEntity.getData("dndisc");
						SqlTableLib.append(getEntity().getData("sidisc"), dndisc);
					}
				}
			} else if ("siso".equals(sourceType)) {
				if (sourceId != 0) {
					SqlEntity soEntity = MacBeanUtil.readModuleEntity("siso", sourceId);
					if (soEntity != null) {
						SqlTable maintar = soEntity.getData("maintar");
						getMainData().setValue(1, "manId", maintar.getValue(1, "manId"));
						getMainData().setValue(1, "position", maintar.getValue(1, "position"));
						getMainData().setValue(1, "weightUnit", maintar.getValue(1, "weightUnit"));
						getMainData().setValue(1, "measUnit", maintar.getValue(1, "measUnit"));
						SqlTable art = soEntity.getData("art");
						if (_comsoSot == null) {
							_comsoSot = art;
						} else {
							SqlTableLib.append(_comsoSot, art);
						}
						SqlTable remtar = getEntity().getData("remtar");
						SqlTable sourceRem = soEntity.getData("remtar");
						for (String fieldName : sourceRem.getFieldsName()) {
							if (remtar.isFieldExist(fieldName) && !MacUtil.isIn(fieldName,
									new String[] { "id", "iRev", "hId", "beId", "itemNo", "ce01Module" })) {
								remtar.setValue(1, fieldName, sourceRem.getValue(1, fieldName));
							}
						}
						SqlTable sourceDisc = soEntity.getData("sidisc");
						SqlTableLib.append(getEntity().getData("sidisc"), sourceDisc);
					}
				}
			}
		}
		// The key is hId^v^proId^v^lot, for example 34^v^7^v^A; batch lines look it up with their
		// sourceId, proId and sourceLot.
		ITableStaticIndex myIndex = new TableStaticIndexAdapter(_comsoSot) {
			@Override
			public String getIndexKey() {
				return src.getLong(srcRow, "hId") + "^v^" + src.getLong(srcRow, "proId") + "^v^" + src.getString(srcRow,
						"lot");
			}

		};
		myIndex.action();
		long curId = getMainData().getLong(1, "curId");
		MacWebUtil.setCurSym(curId);
		// The rate field is disabled when the invoice currency is the domestic one.
		WebUtil.setDisabled(curId == MacUtil.getDomCurId(getBeId()), new String[] { "maintar_rate" });

		setVariable("srcModuleNames",
				MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule()));

		long cusId = getMainData().getLong(1, "cusId");

		List<FormatCond> conds = ListLib.newList();
		conds.add(ErpQueryUtil.simpleCond("id", "=", cusId + ""));
		// Hire-purchase settings come from the customer's account record; an installment count of
		// 0 is stored as 1.
		SqlTable cusInfo = ErpQueryUtil.searchWsData("approvedSalesCus", null, conds);
		if (cusInfo != null && cusInfo.size() > 0) {
			String acc = "salesCus.id.cusacc.";
			getMainData().setValue(1, "hpSetting", cusInfo.getValue(1, acc + "hpSetting"));
			getMainData().setValue(1, "dayOfMonth", cusInfo.getValue(1, acc + "dayOfMonth"));
			getMainData().setValue(1, "aInvMonth", cusInfo.getValue(1, acc + "aInvMonth"));
			getMainData().setValue(1, "installNo",
					cusInfo.getValueNum(1, acc + "installNo") == 0 ? 1 : cusInfo.getValueNum(1, acc + "installNo"));
		}

		MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", cusId, false);

		int rec;
		int newIndex = 0;

		EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");

		List<Integer> rowIndexs = ListLib.newList();
		// Each batch row adds a footer line, through the edit table when it is on the page or
		// directly otherwise. The row's same-named columns are copied into it.
		for (rec = 1; rec <= origTable.size(); rec++) {
			if (eTable != null) {
				boolean flag = getTableModel(getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag) {
					continue;
				}
				newIndex = eTable.getNewIndex();

			} else {
				newIndex = getMainFooter().addRow();
			}
			rowIndexs.add(newIndex);
			int i1 = 0;
			// Remembers which columns the batch row supplied, so the source line fills only the
			// rest.
			String[] fields = new String[origTable.getFieldsName().size()];
			for (String fieldName : origTable.getFieldsName()) {
				if (getMainFooter().isFieldExist(fieldName)) {
					getMainFooter().setValue(newIndex, fieldName, origTable.getValue(rec, fieldName));
				}
				fields[i1] = fieldName;
				i1++;
			}
			getMainFooter().setValue(newIndex, "useLotno", 1);
			getMainFooter().setValue(newIndex, "inventoryItem", 1);


			getMainFooter().setValue(newIndex, "cuspono", cuspono);

			int rec1 = myIndex
					.seek(getMainFooter().getLong(newIndex, "sourceId")
							+ "^v^"
							+ getMainFooter()
							.getLong(newIndex, "proId")
							+ "^v^"
							+ getMainFooter()
							.getString(newIndex, "sourceLot"));
			// Columns the batch row lacked come from the matching source line, except keys and
			// source identity columns.
			if (rec1 > 0) {

				for (String fieldName : _comsoSot.getFieldsName()) {

					if (getMainFooter().isFieldExist(fieldName)
							&& !MacUtil.isIn(fieldName, fields)
							&& !MacUtil.isIn(fieldName, new String[] { "id", "iRev", "hId",
									"beId", "itemNo", "ce01Module", "sourceType",
									"sourceId", "sourceLot", "proId", "lot",
									"unitId", "footerKey", "lotNoId", "newLotno", "sourceCliId" })) {
						getMainFooter().setValue(newIndex, fieldName, _comsoSot.getValue(rec1, fieldName));
					}
				}
				// the source line's price in the row's unit, as the line's unit change converts it
				getCalcDelegate().calc_up_byUnit(newIndex, getMainFooter().getLong(newIndex, "unitId"), _comsoSot.getLong(rec1, "unitId"));
			}
			// the source line's product, by which the source's references (fkCheck) find this line, as the delivery note's batch sets it
			getMainFooter().setValue(newIndex, "pproId", getMainFooter().getValue(newIndex, "proId"));
			// The lot and sub-footer key are generated before lot details are rekeyed to this
			// line.
			TradeUtil.generateLot(getModule(), getBeId(), newIndex, getMainFooter(), null, "lot", "proId");
			MacUtil.genSubFooterkey(newIndex, getMainFooter());

			// qty1, unit1Id and unit2Id start from the line's own quantity and unit.
			getMainFooter().setValue(newIndex, "qty1", getMainFooter().getValue(newIndex, "qty"));
			getMainFooter().setValue(newIndex, "unit1Id", getMainFooter().getValue(newIndex, "unitId"));
			getMainFooter().setValue(newIndex, "unit2Id", getMainFooter().getValue(newIndex, "unitId"));
			// With lot tables on, the row's lot details arrive as JSON in lotnoTableStr. They are
			// rekeyed to the new line's footerKey and appended when they carry a lot number or a
			// new-lot flag and a non-zero qty.
			if (TradeUtil.checkUseLotnoTable(getBeId(), "siso")) {
				SqlTable myLotnoTable_temp = null;
				if (!origTable.getString(rec, "lotnoTableStr").isEmpty())
					myLotnoTable_temp = JSON.parseObject(origTable.getString(rec, "lotnoTableStr"), SqlTable.class);
				SqlTable myLotnoTable = myLotnoTable_temp;
				if (myLotnoTable != null) {
					for (int i = 1; i <= myLotnoTable.size(); i++) {
						myLotnoTable.setValue(i, "footerKey", getMainFooter().getValue(newIndex, "footerKey"));
					}
					SqlTable lotnoTable = getModuleController().getEntity()
							.getData(ConvertLib.toString(getVariable("mainLotnoName")));
					if (lotnoTable != null) {
						ITableAppend lotnoTempAppend = new TableAppendAuto(lotnoTable, myLotnoTable) {
							@Override
							public boolean condition() {
								return (!(StringLib.isEmpty(myLotnoTable.getValueStr(incRow, "lotno"))) ||
										myLotnoTable.getInteger(incRow, "newLotno") == 1) &&
										myLotnoTable.getDouble(incRow, "qty") != 0;
							}
						};
						lotnoTempAppend.action();
						// the row's lots cut to the quantity typed in the batch, as the line's quantity change does
						getCalcDelegate().calc_a_mainfooter_lotnoOutQty(newIndex);
					}
				}
			}
			// A JSON copy of the source row in sourceTableDataStr restores the reference chain
			// through assignSourceRelatedFields.
			if (origTable.isFieldExist("sourceTableDataStr") && !origTable.getValueStr(rec, "sourceTableDataStr").isEmpty()) {
				SqlTable sourceTableData = MacJSONUtil.jsonToObject(origTable.getValueStr(rec, "sourceTableDataStr"), SqlTable.class);
				if (sourceTableData != null && sourceTableData.size() > 0) {
					assignSourceRelatedFields(getMainFooter(), newIndex, getMainFooter().getValueStr(newIndex, "sourceType"), sourceTableData, 1);
				}
			}
		}
		String sumProQty = "";
		if (param.containsKey("sumProQty")) {
			sumProQty = ConvertLib.toString(param.get("sumProQty"));
			if (sumProQty.equals("--")) {
				sumProQty = "";
			}
		}

		if (eTable != null) {
			eTable.setPartialUpdate(false);
		}

		// Price and description origins given in param override the stored ones and are saved back
		// as view variables.
		String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
		if (param.containsKey("upOrigin") && !StringLib.isEmpty(param.getString("upOrigin"))) {
			upOrigin = param.getString("upOrigin");
			setVariable("upOrigin", upOrigin);
		}
		String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
		if (param.containsKey("descOrigin") && !StringLib.isEmpty(param.getString("descOrigin"))) {
			descOrigin = param.getString("descOrigin");
			setVariable("descOrigin", descOrigin);
		}

		// Prices are looked up with each product's quantity summed across all new lines, so
		// pricing sees the combined quantity.
		SqlTable priceQty = getSumQtyTable(MacPriceUtil.buildFooterTable(getMainFooter(), rowIndexs, new String[] {}));

		SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"), priceQty, upOrigin,
				descOrigin);

		// The customer's last reference code per product fills lines that have none; lines with no
		// match get an empty code.
		SqlTable refCode = TradeQueryUtil
				.getLastSalesRefCode(getBeId(), getMainData().getLong(1, "cusId"),
						(Date) getMainData().getValue(1, "tDate"),
						ConvertLib.toString(getVariable("descOrigin")), getMainFooter(), rowIndexs);
		TableStaticIndexAdapter refCodeStaticIndex = new TableStaticIndexAdapter(refCode) {

			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "proId");
			}
		};
		refCodeStaticIndex.action();

		for (int i : rowIndexs) {
			if (StringLib.isEmpty(getMainFooter().getValueStr(i, "refCode"))) {
				int index = refCodeStaticIndex.seek(getMainFooter().getValueStr(i, "proId"));
				if (index > 0) {
					getMainFooter().setValue(i, "refCode", refCode.getValue(index, "refCode"));
				} else {
					getMainFooter().setValue(i, "refCode", "");
				}
			}
			// Only pro lines take prices from the price list; with rate 0 they take descriptions
			// only.
			if (getMainFooter().getString(i, "sourceType").equals("pro") && priceList != null) {
				if (getMainData().getDouble(1, "rate") != 0) {
					getCalcDelegate().efe_mainfooter_up(true, i, priceList, false);
				} else {
					getCalcDelegate().efe_mainfooter_desc(i, priceList);
				}
			}
			getCalcDelegate().calc_a_mainfooter_up(i);
		}

		getCalcDelegate().calc_invamt();
		// Deposits of the source orders follow. Order ids form an in-list that starts with -1, for
		// example -1,12,15.
		Set<Long> orderIds = new HashSet<>();
		for (int footerRec = 1; footerRec <= getMainFooter().size(); footerRec++) {
			String newsourceType = getMainFooter().getString(footerRec, "sourceType");
			long newsourceId = getMainFooter().getLong(footerRec, "sourceId");
			if ("oldso".equals(newsourceType) && newsourceId != 0) {
				orderIds.add(newsourceId);
			}
		}
		if (orderIds.size() > 0) {
			StringBuffer buf = new StringBuffer("-1");
			for (Long id : orderIds) {
				buf.append("," + id);
			}
			List<FormatCond> conds1 = ListLib.newList();
			List<String> extraFields = ListLib.newList();
			extraFields.add("mainso.recId");
			conds1.add(ErpQueryUtil.simpleCond("id", "in", buf.toString()));
			SqlTable recInfo = ErpQueryUtil.searchWsData("oldso", extraFields, conds1);
			if (recInfo != null && recInfo.size() > 0) {
				recInfo.addField(new SqlTableField("refType", String.class));
				recInfo.addField(new SqlTableField("lot", String.class));
				recInfo.addField(new SqlTableField("recRegName", String.class));
				for (int k = 1; k <= recInfo.size(); k++) {
					recInfo.setValue(k, "recRegName", "recReg");
					recInfo.setValue(k, "refType", "oldso");
					recInfo.setValue(k, "lot", "A");
				}
				// Each order's receipt id becomes an XML key with sTranType recReg, refType oldso
				// and lot A. The matching receipts are appended as new deposit rows.
				String orderList = MacXMLUtil.buildXmlString(recInfo,
						new String[] { "recRegName", "recId", "refType", "id", "lot" },
						new String[] { "sTranType", "sTranId", "refType", "sorId", "lot" });
				SqlTable orderInfo = load_depositReceipt(orderList);
				if (orderInfo != null && orderInfo.size() > 0) {
					EditTable eTable1 = (EditTable) WebUtil.findComponent("sidepo");
					if (eTable1 != null) {
						assign_depofooter(orderInfo, eTable1);
					}
				}
			}
		}

		// Decorators are told after all data is loaded, with the original batch table.
		getController().notifyDecorator(BatchGenDataDecorator.class,
				(decorator, params) -> decorator.afterLoadData((SqlTable) params[0]),
				new Object[] { origTable });
	}

	/**
	 * Replaces each line's qty with its product's total across all lines, expressed in the line's
	 * own unit. Pass one converts by ratioN/ratioD (1/1 when the product-unit pair is unknown) and
	 * sums per product; pass two converts back by ratioD/ratioN. For example, 2 boxes at 12/1 plus
	 * 6 pieces give 30, so the box line gets 2.5.
	 */
	public SqlTable getSumQtyTable(SqlTable table) {
		if (table != null) {
			SqlTable myPrice = ErpQueryUtil.getProRatioList(table, getBeId());
			TableStaticIndexAdapter myPriceIndex = MacUtil.getStaticIndex(myPrice, new String[] { "proId", "priceId" });
			HashMap<Long, Double> sumQty = new HashMap<>();
			for (int i = 1; i <= table.size(); i++) {
				long proId = table.getLong(i, "proId");
				double qty = 0.0;
				if (sumQty.containsKey(proId)) {
					qty = sumQty.get(proId);
				}
				int priceRec = myPriceIndex.seek(MacUtil.getIndexStr(table, i, new String[] { "proId", "unitId" }));
				int ratio_n = 1;
				int ratio_d = 1;
				if (priceRec > 0) {
					ratio_n = myPrice.getInteger(priceRec, "ratioN");
					ratio_d = myPrice.getInteger(priceRec, "ratioD");
				}
				qty += MathLib.round(table.getValueNum(i, "qty") * ratio_n / ratio_d,
						TradeUtil.getQtyDecimal(getBeId()));

				sumQty.put(proId, qty);
			}

			// The table is changed in place and also returned; a null table passes through.
			for (int i = 1; i <= table.size(); i++) {
				long proId = table.getLong(i, "proId");
				double qty = 0.0;
				if (sumQty.containsKey(proId)) {
					qty = sumQty.get(proId);
				}

				int priceRec = myPriceIndex.seek(MacUtil.getIndexStr(table, i, new String[] { "proId", "unitId" }));
				int ratio_n = 1;
				int ratio_d = 1;
				if (priceRec > 0) {
					ratio_n = myPrice.getInteger(priceRec, "ratioN");
					ratio_d = myPrice.getInteger(priceRec, "ratioD");
				}
				qty = MathLib.round(qty * ratio_d / ratio_n, TradeUtil.getQtyDecimal(getBeId()));

				table.setValue(i, "qty", qty);
			}

		}
		return table;
	}

  /**
   * Appends receipts as new deposit rows marked as applied, used by batch loading. A blank row is
   * added at the end.
   */
  public void assign_depofooter(SqlTable lookupResult, EditTable eTable) {
    final SqlTable sidepo = getEntity().getData("sidepo");
    int rowIndex = sidepo.size();
    for (int i = 1; i <= lookupResult.size(); i++) {
      boolean flag =
          getTableModel("sidepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
      if (flag) {
        rowIndex = eTable.getNewIndex();


        sidepo.setValue(rowIndex, "apply", true);
        sidepo.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
        String sTranLookup = "recRegInfo";
        String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
        sidepo.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
        sidepo.setValue(rowIndex, "refType", lookupResult.getString(i, "refType"));
        sidepo.setValue(rowIndex, "refTypeMess", MacBeanUtil.getModuleMess(lookupResult.getString(i, "refType")));
        sidepo.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));

        MacUtil.containsDtoKey(sTranLookup, lookupResult.getLong(i, "sTranId"));
        StLookupLib.getDto(sTranLookup, lookupResult.getLong(i, "sTranId"));
        sidepo.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));

        MacUtil.containsDtoKey(sorLookup, lookupResult.getLong(i, "sorId"));
        StLookupLib.getDto(sorLookup, lookupResult.getLong(i, "sorId"));
        sidepo.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));

        sidepo.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
        sidepo.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
        sidepo.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
        sidepo.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate"));
        sidepo.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
        sidepo.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
        sidepo.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));

        for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
          sidepo.setValue(rowIndex, "AI" + j, lookupResult.getValue(i, "AI" + j));
        }
        // the deposit applied is capped by both the invoice amount and the deposit balance
        if (getMainData().getDouble(1, "amt") > sidepo.getDouble(rowIndex, "depoBal")) {
          // For example, amt 500 with balance 300 applies 300, amt 200 applies 200, and an amt of
          // 0 or less applies 0.
          sidepo.setValue(rowIndex, "depoAmt",
                  sidepo.getDouble(rowIndex, "depoBal"));
        } else if (getMainData().getDouble(1, "amt") > 0) {
          sidepo.setValue(rowIndex, "depoAmt", getMainData().getDouble(1, "amt"));
        } else {
          sidepo.setValue(rowIndex, "depoAmt", 0);
        }
        // domDepoAmt uses the receipt's rate and curDomDepoAmt the current rate, both rounded. For
        // example, 300 at 7.8 gives 2340.00.
        sidepo.setValue(rowIndex, "domDepoAmt", MathLib.round((double) sidepo.getValue(rowIndex, "depoAmt")
                * sidepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
        sidepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round((double) sidepo.getValue(rowIndex, "depoAmt")
                * sidepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
        getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
      }
    }
    getTableModel("sidepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
    MacWebUtil.reloadEditTable("sidepo");
  }

}
