/*
 * Drives the edit screen of a view-scoped JSF module made of a header row (getMainData), line rows
 * in consigncsrt, charge and discount rows in consigncsrdisc, one remarks row in consignremcsr and
 * lot rows in consigncsrtlot. Framework callbacks feed it UI events: lookupParameter narrows
 * lookups by the header's customer, currency, date and locations, validateValue rejects bad input,
 * valueChange updates rows and totals, and dialogCallback finishes actions that first asked the
 * user. Values pass between these calls through view variables such as oldCusId, currentRowIndex,
 * currentTable and the saved row of a pending load. Line amounts roll up through calc_invamt into
 * ttlAmt, and calc_adisc adds charges and subtracts discounts to give the header amt.
 */
package com.zaldator.erp.consign.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.decorator.ITransactionDecorator;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as the managed bean consignConsignmentReturn and kept for the life of one view. Its
 * fields (accList, defaultALocDto) and the view variables it sets therefore survive between
 * requests on the same page.
 */
@ManagedBean(name = "consignConsignmentReturn")
@ViewScoped
public class ConsignmentReturnBean extends MacCalcModuleBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Names of view variables. currentRowIndex holds the line row a lookup or value change started
	 * from, which assign_foot reads back as an Integer. currentTable holds the last lookup or
	 * dialog result.
	 */
	private static final String currentRowIndex = "currentRowIndex";
	private static final String currentTable = "currentTable";

	/**
	 * Account ids still waiting to be placed into consigncsrdisc rows. valueChange fills it from
	 * MacBeanUtil.getAccountList when an accId changes and the ce01_ac app is present. The accDesc
	 * dialog callback then places them from the next row down and stores back whatever is left.
	 */
	List<Long> accList = new ArrayList<>();

	/**
	 * Cached lookup display for the header alocId. getDefaultALocDto replaces it only when its id
	 * differs from the header value, so repeated refreshes with an unchanged location do not look
	 * it up again.
	 */
	private StLookupDto defaultALocDto = new StLookupDto();

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// Only reads whose action carries a true status flag rebuild lookups and field states.
		// Without the flag, the screen stays as the superclass left it.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	/**
	 * Shared by create, read and refresh. It sets the currency symbol, fills lookup displays for
	 * the two header locations when they are non-zero, and sets whether the header fields that
	 * drive line loading can be edited.
	 */
	private void prepareData(ModuleAction action) {
		setCurSym();
		if (getMainData().getLong(1, "locId") != 0) {
			setLookupShow("approvedLoc", getDefaultLocDto());
		}
		if (getMainData().getLong(1, "alocId") != 0) {
			setLookupShow("approvedLoc", getDefaultALocDto());
		}
		// chkload() decides the lock. When it returns true, flow type, customer, currency and rate
		// are disabled together.
		boolean isDisable = chkload();
		WebUtil.setDisabled(isDisable,
				new String[] { getMTName() + "_flowTypeId", getMTName() + "_cusId", getMTName() + "_curId", getMTName() + "_rate" });
		// virDeptId is locked only when chkload() is true and TradeUtil.useVirDeptSourceId holds
		// for this business entity. Otherwise it stays editable.
		WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()),
				new String[] { getMTName() + "_virDeptId" });
		if(!isDisable) {
			// The rate field is handed to enableRateField only when the header is not locked. A
			// locked rate stays disabled.
			enableRateField();
		}
		setVariable("countryList", MacBeanUtil.getISOCountryList());
	}

	/**
	 * Returns null when no entity is loaded yet. Callers such as the discFooter lookups and dialog
	 * callbacks read it without a null check, so they rely on an entity being present.
	 */
	public SqlTable getADisc() {
		if (getEntity() == null) return null;
		return getEntity().getData("consigncsrdisc");
	}

	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);
		SqlTable footer = getEntity().getData(tableName);
		// New line rows take both header locations as their defaults. New charge and discount rows
		// start with c_d set to "charge", which calc_adisc counts as a charge. Any other value
		// there counts as a discount.
		if ("consigncsrt".equals(tableName)) {
			footer.setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
			footer.setValue(rowIndex, "alocId", getMainData().getValue(1, "alocId"));
		} else if ("consigncsrdisc".equals(tableName)) {
			footer.setValue(rowIndex, "c_d", "charge");
		}
	}

	@Override
	public void afterFooterDelete(String tableName) {
		super.afterFooterDelete(tableName);
		// After a delete, totals are rebuilt from what is left. A removed line changes ttlAmt
		// through calc_invamt, and a removed charge or discount row changes ttlCharge or ttlDisc
		// through calc_adisc.
		if ("consigncsrt".equals(tableName)) {
			calc_invamt();
		} else if ("consigncsrdisc".equals(tableName)) {
			calc_adisc();
		}
	}

	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		return super.footerCellVisible(tableName, columnName);
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		// reDelivery can be edited only on rows that hold a reDeliveryId. assign_footer sets one
		// when the row comes from, or is linked through, a consignCo source.
		if ("consigncsrt".equals(tableName) && isIn(columnName, new String[] { "reDelivery" })) {
			return getMainFooter().getLong(rowIndex, "reDeliveryId") != 0l;
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		if ("consigncsrt".equals(tableName) && isIn(columnName, new String[] { "reDeliveryId" })) {
			// The lookup type for reDeliveryId is read from the row's own reDeliveryType. A row
			// linked to a consignCo document therefore looks up that kind of document.
			return getMainFooter().getValueStr(rowIndex, "reDeliveryType");
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	@Override
	public void lookupData(LookupDecorateEvent event) {
		super.lookupData(event);
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		// The superclass fills the parameter first, and the branches below only add conditions.
		// They are tested in order, so a dcur lookup takes the first branch whatever component
		// opened it.
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		List<FormatCond> appendConds = param.getAppendConds();
		if ("dcur".equals(event.getLookupAction().getLookupType())) {
			setlookupParameter(param, "dcur");
		} else if ((getMTName() + "_manId").equals(compId) && "salesMan".equals(event.getLookupAction().getLookupType())) {
			// The salesman and ship-code lookups are tied to the header customer. With no
			// customer, cusId is 0 and the condition becomes hId = 0.
			appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
		} else if ("consignremcsr_shipCodeId".equals(compId) && "salesShipCode".equals(event.getLookupAction().getLookupType())) {
			appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
		} else if ((getMTName() + "_alocId").equals(compId)) {
			param = setLocParameter(param, getMainData().getLong(1, "locId"));
		} else if ((getMTName() + "_locId").equals(compId)) {
			param = setLocParameter(param, getMainData().getLong(1, "alocId"));
			// Offers only the customer's unexpired consignment locations. When the customer has no
			// cusconsloc rows at all, every location is allowed. #loc# is the lookup's own
			// location alias, which the search layer replaces.
			param.getAppendConds().add(ErpQueryUtil.simpleCond(" and (exists (select null from cusconsloc where cusconsloc.hId = "
					+ getMainData().getLong(1, "cusId")
					+ " and cusconsloc.locId = #loc#.id and cusconsloc.expired = 0) or not exists(select null from cusconsloc where cusconsloc.hId = "
					+ getMainData().getLong(1, "cusId") + "))"));
		} else if ("mainFooter".equals(compId)) {
			// For a line-table lookup, the row index and source column tell which row's locations
			// to use. The same swap as in the header applies: alocId is built from the row's locId
			// and locId from the row's alocId.
			int index = event.getLookupAction().getRowIndex();
			String fieldName = event.getLookupAction().getFrom();
			if (fieldName.equals("alocId")) {
				param = setLocParameter(param, getMainFooter().getLong(index, "locId"));
			} else if (fieldName.equals("locId")) {
				param = setLocParameter(param, getMainFooter().getLong(index, "alocId"));
				param.getAppendConds().add(ErpQueryUtil.simpleCond(
						" and (exists (select null from cusconsloc where cusconsloc.hId = " + getMainData().getLong(1, "cusId")
								+ " and cusconsloc.locId = #loc#.id and cusconsloc.expired = 0) or not exists(select null from cusconsloc where cusconsloc.hId = "
								+ getMainData().getLong(1, "cusId") + "))"));
			}

			// This second test runs after the location handling above, so a location lookup can
			// also receive these conditions if its type matches. Product lookups show only
			// unexpired products.
			if ("approvedSalesPro".equals(event.getLookupAction().getLookupType())) {
				appendConds.add(ErpQueryUtil.simpleCond("expired", "=", "0"));
			} else if ("consignMulticdn".equals(event.getLookupAction().getLookupType())) {
				// Source documents for the multi-select are limited to those dated on or before
				// the header date. Customer, currency and virtual department are added only when
				// the header has a non-zero value for them.
				appendConds
						.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
				long cusId = getMainData().getLong(1, "cusId");
				if (cusId != 0) {
					// getGpCoData supplies the list used with "in". Documents of other customers
					// in that list can then be offered, not just the header customer's own.
					appendConds.add(ErpQueryUtil.simpleCond("cusId", "in", getGpCoData(cusId)));
				}
				long curId = getMainData().getLong(1, "curId");
				if (curId != 0) {
					appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
				}
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
					appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
				}
			} else if ("consignCdnfooter".equals(event.getLookupAction().getLookupType())) {
				// Uses the same filters as consignMulticdn, but the filtered fields sit on the
				// line's parent document, so each one is prefixed with this path. When the row
				// already has a sourceId, only lines of that one document are offered.
				String prefix = "consignCdnfooter.hId.consignMulticdn.";
				if (getMainFooter().getLong(index, "sourceId") != 0) {
					appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
				}
				appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=",
						DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
				long cusId = getMainData().getLong(1, "cusId");
				if (cusId != 0) {
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "cusId", "in", getGpCoData(cusId)));
				}
				long curId = getMainData().getLong(1, "curId");
				if (curId != 0) {
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
				}
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
				}
			}
		} else if ("discFooter".equals(compId)) {
			String columnName = event.getLookupAction().getFrom();
			int index = event.getLookupAction().getRowIndex();
			if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
				// Account lookups are limited to accounts flagged isCorrAccAR in the entity's
				// chart-of-accounts set. When opened from the accId column, they are narrowed
				// further by the row's accDesc.
				appendConds.add(ErpQueryUtil.simpleCond("isCorrAccAR", "=", "1"));
				param.getAppendConds().add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
				setlookupParameter(param, "nGroupAcc");

				if (columnName.equals("consigncsrdisc_accId")) {
					loadAcctCondFromBjm(param, getADisc().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
				}
			} else if ("bjm".equals(event.getLookupAction().getLookupType())) {
				setlookupParameter(param, "bjm");

				// The bjm lookup opened from the accDesc column is narrowed by the account already
				// on the row, which keeps accDesc and accId consistent.
				if (columnName.equals("consigncsrdisc_accDesc")) {
					loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
				}
			}
		}

	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		// Returns false to reject the new value. Anything not rejected here still goes through
		// super.validateValue at the end.
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();
		if ((getMTName() + "_rate").equals(component.getId())) {
			// The rate must be strictly positive, so 0 and -1 are both rejected.
			return ConvertLib.toDouble(value) > 0;
		} else if ("consignremcsr_country".equals(component.getId())) {
			// An empty country skips the check and falls through to the superclass. Any other text
			// must be a valid country code.
			if (!ve.getNewValue().toString().isEmpty()) return MacUtil.isCountryCode(ve.getNewValue().toString());
		} else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) ve.getComponent();
			String columnName = eTable.getCellColumnName();
			if ("consigncsrt".equals(eTable.getTableName())) {
				if ("disc".equals(columnName)) {
					// Line discount is a percentage from 0 to 100 inclusive. For example, 100
					// passes and 100.5 is rejected.
					return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
				} else if ("refCode".equals(columnName)) {
					// Typed reference text with no lookup match is rejected only when
					// isCusRefCtrl() is on. Otherwise free text is accepted.
					if (StringLib.isNotEmpty(ve.getNewValue().toString()) && MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
						return !isCusRefCtrl();
					}
				} else if (columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[] { "consignMulticdn" })
						|| columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[] { "consignCdnfooter" })) {

					// Documents picked in one multi-select must agree. The pick is rejected if
					// they mix flow types, mix customer groups, differ in currency, or differ in
					// virtual department when that setting is on. Each case shows its own message.
					SqlTable porList = eTable.getLookupResult();
					if (porList != null && porList.size() > 0) {
						if (BsFlowUtil.checkDuplicateFlowType(getModule(),
								getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"), porList,
								"flowTypeId")) {
							MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
							return false;
						}
						if (TradeWebUtil.multiGpCoData(porList, "cusId", loadGpCoData())) {
							MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.multipleCusWarning");
							return false;
						}
						// selectDistinctTable gives one row per distinct curId, so more than one
						// row means mixed currencies. For example, picks in two currencies give
						// two rows and are rejected. A null result is rejected too.
						SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
						if (curList == null || curList.size() > 1) {
							MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.differentCurSO");
							return false;
						}
						SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
						if (TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
							MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.differentVirDept");
							return false;
						}
					}
				}
			}
		}
		return super.validateValue(ve);
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		// The superclass runs first, and only the two commands below are handled here.
		super.actionPerformed(vae);

		String command = vae.getActionCommand();
		if (command.startsWith("add_")) {
			// An "add_" command must have at least three underscore-separated parts. For
			// "add_x_y", splits[1] is "x" and splits[2] is "y", and both are passed to addRemark
			// for the consignremcsr row.
			String[] splits = command.split("_");

			MacBeanUtil.addRemark(splits[1], getEntity().getData("consignremcsr"), "consignremcsr", splits[2], getBeId());
		} else if (command.equals("getGPS")) {
			CawDialog dialog = new CawDialog("/view/erp/core/dialog/gpsSearch", "gpsSearch");
			SqlTable consignremcsr = getEntity().getData("consignremcsr");
			// Province, city and the four address lines of remarks row 1 are joined with single
			// spaces and passed to the GPS search dialog as its starting text.
			String location = consignremcsr.getString(1, "province") + " " + consignremcsr.getString(1, "city") + " "
					+ MacUtil.getI18nValueStr(consignremcsr, "consignremcsr", 1, "shipAd1") + " "
					+ MacUtil.getI18nValueStr(consignremcsr, "consignremcsr", 1, "shipAd2") + " "
					+ MacUtil.getI18nValueStr(consignremcsr, "consignremcsr", 1, "shipAd3") + " "
					+ MacUtil.getI18nValueStr(consignremcsr, "consignremcsr", 1, "shipAd4");
			// When every part is empty, the joined text is only spaces. For example, six empty
			// parts give five spaces, so the dialog gets "" instead.
			if (location.replace(" ", "").equals("")) {
				location = "";
			}
			dialog.addParam("location", location);
			dialog.addParam("rowIndex", 1);
			WebUtil.showDialog(dialog);
		}
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		// The superclass reacts first. The branches below are chosen by component id, and
		// edit-table changes are then split by table and column.
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		String id = component.getId();
		if ((getMTName() + "_alocId").equals(id)) {
			SqlTable consigncsrt = getMainFooter();
			// A new header alocId is copied only into rows with no product or no alocId of their
			// own. Rows that have both keep their value.
			for (int i = 1; i <= consigncsrt.size(); i++) {
				if (consigncsrt.getLong(i, "proId") == 0 || consigncsrt.getLong(i, "alocId") == 0) {
					consigncsrt.setValue(i, "alocId", getMainData().getValue(1, "alocId"));
				}
			}
			setLookupShow("approvedLoc", getDefaultALocDto());
			MacWebUtil.reloadEditTable("mainFooter");

		} else if ((getMTName() + "_manId").equals(id)) {
			MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", (Long) vce.getNewValue(), true);
		} else if ("consignremcsr_shipCodeId".equals(id)) {
			MacBeanUtil.assignShipCode(getEntity().getData("consignremcsr"), "consignremcsr", "cusship", (Long) vce.getNewValue(), true);
		} else if ((getMTName() + "_cusId").equals(component.getId())) {
			// The previous customer is saved so that dialogCallback can put it back if the user
			// declines a prompt. The old value must be non-null for this cast and unboxing to
			// work.
			setVariable("oldCusId", ((Long) vce.getOldValue()).longValue());

			// A customer that fails efe_check_cli_status is confirmed first through the
			// blackStatus dialog. The message fills %1 with the customer label and %2 with its
			// code. Otherwise, existing lines bring up the changeCus prompt, and with no lines the
			// customer is applied at once.
			if (ErpQueryUtil.efe_check_cli_status(((LookupField) component).getLookupType(), (Long) vce.getNewValue())) {
				StLookupDto dto = getLookupDto(((LookupField) component).getLookupType(), ConvertLib.toLong(vce.getNewValue()));

				WebUtil.askif("blackStatus", null,
						CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.cus"))
								.replace("%2", dto.getCode()),
						"");
			} else if (hasTableData()) {
				askClearUnmatchCusData("changeCus");
			} else {
				assign_cus();
			}
		} else if ((getMTName() + "_curId").equals(component.getId())) {
			// Same pattern for currency. The old id is kept, and existing lines make
			// dialogCallback ask changeCur before anything is cleared.
			setVariable("oldCurId", ((Long) vce.getOldValue()).longValue());
			if (hasTableData()) {
				askClearTableData("changeCur");
			} else {
				assign_cur();
			}
		} else if ((getMTName() + "_virDeptId").equals(component.getId())) {
			setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
			// The prompt appears only when virtual departments steer source selection and lines
			// exist. Otherwise the flow is rechecked and prices reloaded directly.
			if (TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
				askClearTableData("changeVirDept");
			} else {
				checkBsFlow("virDeptId");
				reload_price_pro();
			}
		} else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			if ("mainFooter".equals(id)) {
				SqlTable consigncsrt = getMainFooter();
				// The row is saved before any branch runs, so later dialog callbacks and
				// assign_foot know which line the change came from.
				setVariable(currentRowIndex, rowIndex);
				if ("proId".equals(columnName)) {
					// A new product drops the row's loaded details and its CO link (coId, coLot)
					// before filling. An empty lookup result leaves the row cleared and only
					// recomputes totals.
					clearMainFooterInfo(rowIndex);
					consigncsrt.setValue(rowIndex, "coId", 0);
					consigncsrt.setValue(rowIndex, "coLot", "");
					SqlTable proList = eTable.getLookupResult();
					if (proList != null && proList.size() > 0) {
						if (getVarProIdLookupType().equals("approvedSalesPro")) {
							// Direct product picks go through load_pro_code with clearref true, so
							// reference codes are looked up afterwards. Picks of source lines go
							// through assign_footer.
							load_pro_code(rowIndex, eTable, proList, true);
						} else if (getVarProIdLookupType().equals("consignCdnfooter")) {
							assign_footer(rowIndex, eTable, proList);
						}
					} else {
						calc_invamt();
					}
				} else if ("sourceId".equals(columnName)) {
					SqlTable lookupList = eTable.getLookupResult();
					if (lookupList != null && lookupList.size() > 0) {
						String lookupType = getVarSourceIdLookupType();
						if (isIn(lookupType, new String[] { "consignMulticdn" })) {
							// The flow type is read before assign_header runs. askLoadingOption
							// can then be told whether loading the source changed the header
							// flowTypeId.
							long bsFlowType = getMainData().getLong(1, "flowTypeId");
							assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
							clearMainFooterInfo(rowIndex);
							consigncsrt.setValue(rowIndex, "coId", 0);
							consigncsrt.setValue(rowIndex, "coLot", "");

							// The picked documents and the row are stored under the line-table
							// name so the later dialog (for example the proId_consignCdnfooter
							// callback) can find them.
							setVariable(getFTName() + "_sourceId_lookupList", lookupList);
							setVariable(getFTName() + "_rowIndex", rowIndex);
							askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"),
									bsFlowType == getMainData().getLong(1, "flowTypeId"));

						}
					} else {
						// Clearing the source also drops the CO link, the source lot and the
						// source customer, then recomputes totals.
						clearMainFooterInfo(rowIndex);
						consigncsrt.setValue(rowIndex, "coId", 0);
						consigncsrt.setValue(rowIndex, "coLot", "");
						getMainFooter().setValue(rowIndex, "sourceLot", "");
						getMainFooter().setValue(rowIndex, "sourceCliId", 0);
						calc_invamt();
					}
				} else if ("refCode".equals(columnName)) {

					SqlTable lookupList = eTable.getLookupResult();
					// Both variables are set before the early returns, so a dialog opened from
					// this cell still sees the row and the lookup result.
					setVariable(currentRowIndex, rowIndex);
					setVariable(currentTable, lookupList);
					// Nothing is loaded when the reference matched nothing, when the row already
					// has a product, or when no customer is chosen.
					if (MacSqlTableLib.isEmptyTable(lookupList)) {
						return;
					} else if (getMainFooter().getLong(rowIndex, "proId") != 0l) {
						// No need load when proId has value.
						return;
					} else if (getMainData().getLong(1, "cusId") == 0) {
						return;
					}
					// Only the first match's proId is used. The loader is then picked from the
					// lookup type linked to the row's sourceType.
					long loadProId = lookupList.getLong(1, "proId");
					if (loadProId == 0) {
						return;
					} else {
						String lookupType = getSourceKeyLookupType(consigncsrt.getString(rowIndex, "sourceType"));
						if (lookupType.equals("approvedSalesPro")) {
							// The product is searched by id and header date in the
							// approvedSalesPro lookup, then filled as a normal product pick
							// without the reference-code step, so the typed refCode stays.
							SqlTable proList = ErpQueryUtil.searchWsData(lookupType, null,
									TradeUtil.getProductSearchCond(loadProId, lookupType, getMainData().getValueStr(1, "tDate")));
							if (!MacSqlTableLib.isEmptyTable(proList)) {
								load_pro_code(rowIndex, eTable, proList, false);
							}
						} else if (lookupType.equals("consignCdnfooter")) {
							SqlTable proList = load_footer(rowIndex, lookupType, lookupList);
							if (!MacSqlTableLib.isEmptyTable(proList)) {
								assign_footer(rowIndex, eTable, proList);
							}
						}
					}
				} else if ("unitId".equals(eTable.getCellColumnName())) {
					// Repricing needs both a product and a unit. reload is true here, so the price
					// reloads whatever descOrigin says.
					if (consigncsrt.getLong(rowIndex, "proId") != 0 && consigncsrt.getLong(rowIndex, "unitId") != 0) {
						reload_price_one_pro(true, consigncsrt, rowIndex);
					}
					// The unit price is converted using the new and old unit ids before the line
					// amount is recomputed from it.
					getCalcDelegate().calc_up_byUnit(rowIndex, (Long) vce.getNewValue(), (Long) vce.getOldValue());
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					calc_invamt();
				} else if ("up".equals(eTable.getCellColumnName())) {
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					calc_invamt();
				} else if ("disc".equals(eTable.getCellColumnName())) {
					// The old discount is passed so the delegate can work from the previous value.
					// The cast expects the value to be a Double.
					getCalcDelegate().calc_a_mainfooter_disc(rowIndex, (Double) vce.getOldValue());
					calc_invamt();
				} else if ("amt".equals(eTable.getCellColumnName())) {
					getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
					calc_invamt();
				} else if ("qty".equals(eTable.getCellColumnName())) {
					if (consigncsrt.getLong(rowIndex, "proId") != 0) {
						// With reload false, reload_price_one_pro reprices only when descOrigin is
						// neither PRO nor CUSREF. The up-based amount is then recomputed either
						// way.
						reload_price_one_pro(false, consigncsrt, rowIndex);
					}
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					calc_invamt();
				} else if ("packingUnitId".equals(columnName)) {
					ProPackUtil.changePackingUnit(consigncsrt, rowIndex, this);
				}
			} else if ("discFooter".equals(id)) {

				SqlTable consigncsrdisc = getEntity().getData(tableName);
				if ("accId".equals(columnName)) {
					SqlTable accInfo = eTable.getLookupResult();

					if (accInfo != null && accInfo.size() > 0) {
						// Without the ce01_ac app, the account is assigned directly. With it,
						// getAccountList assigns the first account and returns the rest to accList
						// for the accDesc dialog to place.
						if (AppManager.getApp("ce01_ac") == null) {
							assignAccount(accInfo, eTable, rowIndex, "consigncsrdisc");
						} else {
							accList = MacBeanUtil.getAccountList(getTableModel("consigncsrdisc"), consigncsrdisc, "discFooter", accInfo,
									eTable, rowIndex, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
						}
					} else {
						// An empty account result clears only the description. accId itself is not
						// cleared here.
						consigncsrdisc.setValue(rowIndex, "aDesc", "");

					}
				} else if ("discRate".equals(columnName)) {
					getCalcDelegate().calc_a_adisc_discrate(rowIndex);
					eTable.fireTableRowUpdate(eTable.getCellRowid());

				} else if ("amt".equals(columnName)) {
					getCalcDelegate().calc_a_adisc_amt(rowIndex);
					eTable.fireTableRowUpdate(eTable.getCellRowid());

				} else if ("accDesc".equals(eTable.getCellColumnName())) {
					// Two shortcuts for accDesc: ".." copies the previous row's value, but not on
					// row 1. "//" copies row 1's value. For example, ".." typed on row 3 takes row
					// 2's accDesc. The account id is then looked up from the final accDesc,
					// limited to isCorrAccAR accounts.
					if (vce.getNewValue().equals("..")) {
						if (rowIndex > 1) {
							consigncsrdisc.setValue(rowIndex, "accDesc", consigncsrdisc.getValue(rowIndex - 1, "accDesc"));
						}
					} else if (vce.getNewValue().equals("//")) {
						consigncsrdisc.setValue(rowIndex, "accDesc", consigncsrdisc.getValue(1, "accDesc"));
					}

					List<FormatCond> bjmtConds = ListLib.newList();
					bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAR", "=", "1"));
					loadAccIdFromBjm(consigncsrdisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
				}
				// Every change in the charge and discount table ends with a fresh sum of charges
				// and discounts into the header.
				calc_adisc();
			}
		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		// Finishes actions that asked the user first, keyed by dialog name. A No answer puts back
		// the value saved in valueChange (oldCusId, oldCurId or oldVirDeptId) and refreshes that
		// field.
		super.dialogCallback(vae);

		CawDialog dialog = (CawDialog) vae.getSource();
		if ("blackStatus".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				// Yes to the customer-status warning continues with the same check valueChange
				// would have made: prompt when lines exist, otherwise apply the customer.
				if (hasTableData()) {
					askClearUnmatchCusData("changeCus");
				} else {
					assign_cus();
				}
			} else {
				getMainData().setLong(1, "cusId", (Long) getVariable("oldCusId"));
				WebUtil.update(new String[] { getMTName() + "_cusId" });
			}
		} else if ("changeCus".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				// Lines that no longer match the new customer are removed, along with their lots,
				// before the customer's defaults are applied.
				clearUnmatchCliFooter();
				assign_cus();
			} else {
				getMainData().setLong(1, "cusId", (Long) getVariable("oldCusId"));
				WebUtil.update(new String[] { getMTName() + "_cusId" });
			}
		} else if ("changeCur".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				// A currency change empties the lines and lots completely, because their prices
				// were in the old currency.
				clearFooter();
				assign_cur();
			} else {
				getMainData().setLong(1, "curId", (Long) getVariable("oldCurId"));
				WebUtil.update(new String[] { getMTName() + "_curId" });
			}
		} else if ("changeVirDept".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				clearFooter();
				checkBsFlow("virDeptId");
			} else {
				getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
				WebUtil.update(new String[] { getMTName() + "_virDeptId" });
			}
		} else if ("tablelookup".equals(dialog.getDialogName())) {

			// The row index comes from the module controller's browseDataParam and defaults to 1
			// when absent.
			Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
			int rowIndex = 1;
			if (params != null && params.containsKey("rowIndex")) {
				rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
			}

			SqlTable lookupResult = null;
			Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
			if (retMap != null) {
				lookupResult = (SqlTable) retMap.get("data");
			}
			setVariable(currentTable, lookupResult);

			if (params != null && params.containsKey("from")) {
				// The multi refCode dialog fills rows starting at the row saved in currentRowIndex
				// by valueChange, adding rows for the extra picks.
				if (params.get("from").equals("consigncsrt_refCode")) {// multi refCode footer
					if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK && lookupResult != null && lookupResult.size() > 0) {
						EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
						assign_foot(lookupResult, "consignCdnfooter");
						MacWebUtil.partialUpdateEditTable(eTable);
					}
				} else if (params.get("from").equals("consigncsrdisc_accDesc")) {
					if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
						loadBjmFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accDesc");
					}

					// After the accDesc dialog, account ids still in accList are placed from the
					// next row down. Whatever assignAccount returns replaces the list.
					if (!(accList == null || accList.isEmpty())) {

						SqlTable consigncsrdisc = getEntity().getData("consigncsrdisc");
						accList = MacBeanUtil.assignAccount(consigncsrdisc, "discFooter", rowIndex + 1, accList, "accId", "accDesc",
								getBeId(), getMainData().getValueStr(1, "tDate"));
					}
					MacWebUtil.reloadEditTable("discFooter");

				} else if (params.get("from").equals("consigncsrdisc_accId")) {
					if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
						loadAcctIdFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accId");
						// The account description comes from the first dialog row's desc. It is
						// cleared when the dialog returned nothing.
						if (lookupResult != null && lookupResult.size() > 0) {
							getADisc().setValue(rowIndex, "aDesc", lookupResult.getValue(1, "desc"));
						} else {
							getADisc().setValue(rowIndex, "aDesc", "");
						}
						EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
						eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
						MacWebUtil.partialUpdateEditTable(eTable);
					}

				}
			}
		} else if (dialog.getDialogName().startsWith("consignremcsr_")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {

				MacBeanUtil.loadRemark(getEntity().getData("consignremcsr"), dialog.getDialogName(), dialog.getReturn().getResult());
			}
		} else if (dialog.getDialogName().equals(getFTName() + "_proId_consignCdnfooter")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				// Lines from the chosen source document are filled starting at the row saved under
				// the line-table name when the sourceId changed.
				Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
				SqlTable lookupResult = (SqlTable) retMap.get("data");
				if (lookupResult != null && lookupResult.size() > 0) {
					EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
					assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);
					MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
					MacWebUtil.partialUpdateEditTable(eTable);
				}
			}
			// Discount and remark copying runs whether or not the dialog closed with OK. It needs
			// both its flag and the tables saved earlier under discTable, remTable and
			// remTableName.
			if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc")) && getVariable("discTable") != null) {
				assign_disc((SqlTable) getVariable("discTable"));
			}
			if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks")) && getVariable("remTable") != null
					&& getVariable("remTableName") != null) {
				assign_remarks((SqlTable) getVariable("remTable"), (String) getVariable("remTableName"));
			}
		} else if ("gpsSearch".equals(dialog.getDialogName()) && (DialogObject.DialogStatus.YES).equals(dialog.getCloseStatus())) {
			// The dialog's close object holds the picked address parts, which go into the shipAd
			// fields of remarks row 1.
			HashMap<String, Object> hm = (HashMap<String, Object>) dialog.getCloseObject();
			MacBeanUtil.assignGpsSearch(getEntity().getData("consignremcsr"), "consignremcsr", 1, "shipAd", hm);
			WebUtil.update(new String[] { "fpDeli" + "veryAddress" });
		}
	}

	public void assign_cus() {
		// Copies the customer's data into the header and remarks row, then rechecks the flow for
		// the new customer.
		MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("consignremcsr"), "consignremcsr", getMainData().getLong(1, "cusId"));

		checkBsFlow("cusId");
		SqlTable consigncsrt = getMainFooter();
		List<FormatCond> conds = ListLib.newList();
		// Looks up the customer's default consignment location. When the location-type list is not
		// "0", only locations of those types count.
		conds.add(ErpQueryUtil.simpleCond("#cusConsLoc#.hId = " + getMainData().getLong(1, "cusId") + " and #cusConsLoc#.default = 1"));
		String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
		if (!locTypeList.equals("0")) {
			conds.add(ErpQueryUtil.simpleCond("#cusConsLoc.locId.loc#.locTypeId in (" + locTypeList + ")"));
		}

		SqlTable cusConsLoc = ErpQueryUtil.searchWsData("cusConsLoc", null, conds);

		// The first match becomes the header locId. With no match, locId is reset to 0.
		if (cusConsLoc != null && cusConsLoc.size() > 0) {
			getMainData().setValue(1, "locId", cusConsLoc.getValue(1, "locId"));
			setLookupShow(true, "approvedLoc", cusConsLoc, 1, "cusConsLoc.locId.loc");
		} else {
			getMainData().setValue(1, "locId", 0);
		}
		WebUtil.update(new String[] { getMTName() + "_locId" });
		// Every line takes the header locId, overwriting any location the line had.
		for (int i = 1; i <= consigncsrt.size(); i++) {
			consigncsrt.setValue(i, "locId", getMainData().getValue(1, "locId"));
		}
		MacWebUtil.reloadEditTable("mainFooter");
	}

	public void load_contact() {
		MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", getMainData().getLong(1, "cusId"), false);
	}

	@Override
	public void clearFooter() {
		super.clearFooter();
		// The full clear also empties every lot row. The two overrides below remove only lots
		// whose line is gone.
		getEntity().getData("consigncsrtlot").clear();
	}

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
	 * Removes lot rows whose line no longer exists. Lines are indexed by footerKey, and any lot
	 * whose footerKey is not found is deleted. For example, lines A and B with lots A and C leave
	 * only lot A.
	 */
	public void clearSubFooter() {
		final SqlTable csrt = getMainFooter();
		final SqlTable csrtlot = getEntity().getData("consigncsrtlot");
		TableStaticIndexAdapter footerStaticIndex = new TableStaticIndexAdapter(csrt) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "footerKey");
			}
		};
		footerStaticIndex.action();

		TableDeleteAdapter delete = new TableDeleteAdapter(csrtlot) {
			@Override
			public boolean condition() {
				return footerStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
			}
		};
		delete.action();
	}

	public void calc_invamt() {
		calc_invamt(false);
	}

	/**
	 * Sums line amounts, each rounded to the amount decimals first. For example, with 2 decimals,
	 * 10.004 and 2.003 give 10.00 + 2.00 = 12.00 as ttlAmt.
	 */
	public void calc_invamt(boolean notRecalcADISC) {

		double myOriginalTTLAMT = getMainData().getDouble(1, "ttlAmt");
		double totalamt = 0;

		SqlTable consigncsrt = getMainFooter();
		for (int i = 1; i <= consigncsrt.size(); i++) {

			totalamt += MathLib.round(consigncsrt.getDouble(i, "amt"), this.getAmtDecimal());
		}

		getMainData().setValue(1, "ttlAmt", totalamt);

		// Charges and discounts are refreshed only when ttlAmt moved by more than 1e-7. By default
		// the delegate's calc_update_adisc runs and the table is reloaded. With notRecalcADISC
		// set, the existing rows are just summed again.
		if (MathLib.abs(myOriginalTTLAMT - totalamt) > 0.0000001) {

			if (!notRecalcADISC) {
				getCalcDelegate().calc_update_adisc();
				MacWebUtil.reloadEditTable("discFooter");
			} else {
				calc_adisc();
			}

		}

		// The header total is ttlAmt plus ttlCharge minus ttlDisc, rounded. For example, 12.00 +
		// 1.50 - 0.50 gives 13.00. When ttlAmt did not change, the stored charge and discount
		// totals are used as they are.
		getMainData().setValue(1, "amt",
				MathLib.round(totalamt + getMainData().getDouble(1, "ttlCharge") - getMainData().getDouble(1, "ttlDisc"), this
						.getAmtDecimal()));
		updateSummaryUI();
	}

	public void calc_adisc() {

		double ttlCharge = 0;
		double ttlDiscount = 0;
		SqlTable consigncsrdisc = getEntity().getData("consigncsrdisc");
		// Rows without an account are skipped. For example, a charge of 5 with an account, a
		// discount of 2 with an account and a charge of 3 with accId 0 give ttlCharge 5 and
		// ttlDisc 2.
		for (int i = 1; i <= consigncsrdisc.size(); i++) {
			if (consigncsrdisc.getLong(i, "accId") != 0) {
				if ("charge".equals(consigncsrdisc.getString(i, "c_d"))) {

					ttlCharge += consigncsrdisc.getDouble(i, "amt");
				} else {
					ttlDiscount += consigncsrdisc.getDouble(i, "amt");
				}
			}
		}

		getMainData().setValue(1, "ttlCharge", ttlCharge);
		getMainData().setValue(1, "ttlDisc", ttlDiscount);
		getMainData().setValue(1, "amt",
				MathLib.round(getMainData().getDouble(1, "ttlAmt") + ttlCharge - ttlDiscount, this.getAmtDecimal()));

		updateSummaryUI();
	}

	public void reload_price_one_pro(boolean reload, SqlTable dnt, int rowIndex) {
		String upOrigin = "";
		// descOrigin is read from the controller and must be set, since toString is called on it.
		// upOrigin is passed to the price lookup as an empty string.
		String descOrigin = controller.getVariable("descOrigin").toString();
		// only rows sourced from a product get their price reloaded
		boolean flag = getMainFooter().getValueStr(rowIndex, "sourceType").equals("pro")
				&& (reload || !descOrigin.equals("PRO") && !descOrigin.equals("CUSREF"));

		// With reload true, any descOrigin reprices. With reload false, a PRO or CUSREF descOrigin
		// keeps the current price. A null price list leaves the row unchanged.
		if (flag) {

			SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
					MacPriceUtil.buildFooterTable(dnt, rowIndex), upOrigin, descOrigin);
			if (priceList != null) {
				getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
			}
		}
	}

	public void load_product(int rowIndex, SqlTable lookupData) {
		// Prints the lookup table, then asks the loadProduct question, passing the row and the
		// table as dialog parameters for the callback to read.
		SqlTableLib.printSqlTable(lookupData, null);
		Map<String, Object> extraParam = new HashMap();
		extraParam.put("currentRowIndex", rowIndex);
		extraParam.put("myTable", lookupData);
		askIf("loadProduct", null, null, CawGlobal.getMess("ce01_core.loadProduct"), null, extraParam);
	}

	private void askIf(String command, String name, CawDialog.DialogTarget target, String message, String title,
			Map<String, Object> extraParams) {
		// Dialogs default to the name "askIf". The command travels as the myCommand parameter, and
		// any extra parameters are merged into the dialog's parameter map.
		if (name == null) {
			name = "askIf";
		}
		CawDialog dialog = CawDialog.createAskif(name, target, message, title);
		dialog.addParam("myCommand", command);
		if (extraParams != null && extraParams.size() > 0) {
			dialog.getParams().putAll(extraParams);
		}
		WebUtil.showDialog(dialog);
	}

	private void assign_foot(SqlTable myTable, String lookupType) {
		// Starts at the row saved in currentRowIndex, which must hold an Integer. The first result
		// row fills that line, and each later one asks the table to add a row.
		int rowIndex = (Integer) getVariable(currentRowIndex);

		EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
		eTable.setCellRowid(getTableModel("consigncsrt").getRowId(rowIndex));
		eTable.fireTableRowUpdate(eTable.getCellRowid());
		SqlTable consigncsrt = getMainFooter();
		for (int i = 1; i <= myTable.size(); i++) {

			if (i != 1) {
				// When the add-row event is refused, that result row is skipped and the next one
				// is tried.
				boolean flag = getTableModel("consigncsrt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag) {
					continue;
				}
				rowIndex = eTable.getNewIndex();
			}
			if (lookupType.equals("consignMultico")) {
				getMainFooter().setValue(rowIndex, "corId", myTable.getValue(i, "id"));

				setLookupShow(true, "consignMultico", myTable, i);
			} else if (lookupType.equals("consignCdnfooter")) {
				// Copies every column the source shares with the lines. A source row without a
				// location falls back to the header locId.
				for (String key : myTable.getFieldsName()) {
					if (getMainFooter().isFieldExist(key)) {
						getMainFooter().setValue(rowIndex, key, myTable.getValue(i, key));
					}
				}

				if (myTable.getLong(i, "locId") == 0) {
					getMainFooter().setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
				}

				setLookupShow(true, "consignMultico", myTable, i, "cor");
				setLookupShow(true, "consignMulticdn", myTable, i, "cdn");
				setLookupShow(true, "approvedSalesPro", myTable, i, "pro");
				setLookupShow(true, "proUnit", myTable, i, "unit");
				setLookupShow(true, "approvedLoc", myTable, i, "loc");
			}
			// Each filled row gets a lot and a sub-footer key, which clearSubFooter later uses to
			// match lot rows to lines.
			TradeBeanUtil.generateLOT(rowIndex, consigncsrt);
			MacUtil.genSubFooterkey(rowIndex, consigncsrt);
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, myTable, i);
		}
		// Totals are recomputed only for consignCdnfooter loads. consignMultico loads only set
		// links.
		if (lookupType.equals("consignCdnfooter")) {
			calc_invamt();
		}

		MacWebUtil.reloadEditTable("mainFooter");
	}

	public void load_pro_code(int rowIndex, EditTable eTable, SqlTable proList, boolean clearref) {
		long cusId = getMainData().getLong(1, "cusId");
		EditTableModel model = getTableModel("consigncsrt");
		SqlTable consigncsrt = getMainFooter();
		String unitLookup = MacWebUtil.getLookupType(eTable, "unitId");
		String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
		String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());

		eTable.setCellRowid(model.getRowId(rowIndex));
		eTable.fireTableRowUpdate(eTable.getCellRowid());

		// sourceType and loadOutQty are taken from the starting row and copied into every row this
		// load adds.
		String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
		boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");

		boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);

		int currentIndex = rowIndex;
		List<Integer> rowIndexs = ListLib.newList();
		// The first product fills rowIndex, and each further product goes into a newly added row.
		// A refused add skips that product, so rowIndexs lists only rows actually filled.
		for (int i = 1; i <= proList.size(); i++) {
			if (i != 1) {
				boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag) {
					continue;
				}
				currentIndex = eTable.getNewIndex();
			}
			rowIndexs.add(currentIndex);
			consigncsrt.setValue(currentIndex, "sourceType", sourceType);
			consigncsrt.setValue(currentIndex, "loadOutQty", loadOutQty);
			consigncsrt.setValue(currentIndex, "proId", proList.getLong(i, "id"));
			// The unit comes from the product's price record, salesPro.id.price.id.
			consigncsrt.setValue(currentIndex, "unitId", proList.getLong(i, "salesPro.id.price.id"));

			consigncsrt.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
			consigncsrt.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));
			consigncsrt.setValue(currentIndex, "useLotno", proList.getValue(i, "salesPro.id.proco.useLotno"));
			consigncsrt.setValue(currentIndex, "soleLotno", proList.getValue(i, "salesPro.id.proco.soleLotno"));
			consigncsrt.setValue(currentIndex, "inventoryItem", proList.getValue(i, "salesPro.id.proco.inventoryItem"));
			consigncsrt.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "salesPro.id.proco.dualUnitNeed"));
			consigncsrt.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "salesPro.id.proco.catchWeightNeed"));
			consigncsrt.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "salesPro.id.proco.catchWeightUnit"));

			setLookupShow(true, "approvedSalesPro", proList, i, "");
			setLookupShow(true, unitLookup, proList, i, "salesPro.id.price.unitId.unit.");
			MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", currentIndex, i, true);

			MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", currentIndex, i, true);

			// default to the header location, use the product's own location when its type is allowed
			String locName = "salesPro.id.proco.locId.loc.";
			consigncsrt.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
			// locTypeList is matched as whole ids, and "0" allows every type. For example, type 1
			// does not match the list "10,12".
			if (proList.getLong(i, locName + "id") != 0 && (locTypeList.equals("0") || ("," + locTypeList.replace(" ", "") + ",").contains("," + proList.getLong(i, locName + "locTypeId") + ","))) {
				consigncsrt.setValue(currentIndex, "locId", proList.getValue(i, locName + "id"));
				setLookupShow(true, locIdLookup, proList, i, locName);
			}
			SqlTable proInfo = proList.genEmptyTable();
			SqlTableLib.copyRow(i, proList, proInfo);

			TradeBeanUtil.generateLOT(currentIndex, consigncsrt);

			MacUtil.genSubFooterkey(currentIndex, consigncsrt);

			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
		}
		// Dual units are set for all filled rows at once, before any pricing.
		MacBeanUtil.assignDualUnit(getBeId(), consigncsrt, rowIndexs);

		SqlTable priceList = null;
		// Prices by origin are fetched in one call for all filled rows, and only when the source
		// type needs them.
		if (useOrigin) {
			String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
			String descOrigin = ConvertLib.toString(getVariable("descOrigin"));

			priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
					MacPriceUtil.buildFooterTable(consigncsrt, rowIndexs), upOrigin, descOrigin);

		}
		SqlTable refCode = null;
		TableStaticIndexAdapter refCodeStaticIndex = null;
		// With clearref, the customer's last reference code per product is loaded and indexed by
		// proId for the loop below.
		if (clearref) {
			refCode = TradeQueryUtil.getLastSalesRefCode(getBeId(), cusId, (Date) getMainData().getValue(1, "tDate"),
					ConvertLib.toString(getVariable("descOrigin")), consigncsrt, rowIndexs);

			refCodeStaticIndex = new TableStaticIndexAdapter(refCode) {
				@Override
				public String getIndexKey() {
					return src.getValueStr(srcRow, "proId");
				}
			};
			refCodeStaticIndex.action();
		}

		for (int i : rowIndexs) {
			if (priceList != null) {
				// With a non-zero header rate, the price lookup sets the unit price. With rate 0,
				// only the description is taken from it.
				if (getMainData().getDouble(1, "rate") != 0) {

					getCalcDelegate().efe_mainfooter_up(true, i, priceList);

				} else {

					getCalcDelegate().efe_mainfooter_desc(i, priceList);
				}
			}
			getCalcDelegate().calc_a_mainfooter_up(i);

			// Only rows with an empty refCode are filled. A seek result above 0 is the matching
			// row, and anything else sets an empty code.
			if (clearref && StringLib.isEmpty(consigncsrt.getValueStr(i, "refCode"))) {
				int index = refCodeStaticIndex.seek(consigncsrt.getValueStr(i, "proId"));
				if (index > 0) {
					consigncsrt.setValue(i, "refCode", refCode.getValue(index, "refCode"));
				} else {
					consigncsrt.setValue(i, "refCode", "");
				}
			}
		}

		calc_invamt();
	}

	public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
		if (lookupResult != null && lookupResult.size() > 0) {
			// Needs the mainTable and lotnoTable view variables to have been stored before this
			// runs. incRow is the mainTable row whose orderId matches the first result row.
			SqlTable mainTable = (SqlTable) getVariable("mainTable");
			SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");

			int incRow = MacSqlTableLib.seek(mainTable, new String[] { "orderId" }, lookupResult, 1);

			String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
			boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
			assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");

			// Header locations are filled only when empty, and they are swapped. The header locId
			// takes the source's alocId and the header alocId takes the source's locId.
			if (getMainData().getLong(1, "locId") == 0) {
				getMainData().setValue(1, "locId", mainTable.getValue(incRow, "alocId"));
				String myLookupType = MacWebUtil.getLookupType(getMTName() + "_locId");
				setLookupShow(false, myLookupType, mainTable, incRow, "aloc");
				WebUtil.update(new String[] { getMTName() + "_locId" });
			}
			if (getMainData().getLong(1, "alocId") == 0) {
				getMainData().setValue(1, "alocId", mainTable.getValue(incRow, "locId"));
				String myLookupType = MacWebUtil.getLookupType(getMTName() + "_alocId");
				setLookupShow(false, myLookupType, mainTable, incRow, "loc");
				WebUtil.update(new String[] { getMTName() + "_alocId" });
			}
			SqlTable consigncsrt = getMainFooter();
			eTable.setCellRowid(getTableModel("consigncsrt").getRowId(rowIndex));
			eTable.fireTableRowUpdate(eTable.getCellRowid());

			long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
			// The source's flow type is compared with the header's to decide whether price and
			// description come from the source or from the price origins.
			long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType, SqlTableLib.copyRow(incRow, mainTable), "flowTypeId");

			boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
			boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);

			boolean nedRefCode = false;
			String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
			String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
			String alocIdLookup = MacWebUtil.getLookupType(eTable, "alocId");
			String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());

			int currentIndex = rowIndex;
			List<Integer> rowIndexs = ListLib.newList();
			List<Integer> skipCalcAmtList = ListLib.newList();
			for (int i = 1; i <= lookupResult.size(); i++) {
				if (i != 1) {
					boolean flag = getTableModel("consigncsrt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
					if (!flag) {
						continue;
					}
					currentIndex = eTable.getNewIndex();
				}
				rowIndexs.add(currentIndex);
				consigncsrt.setValue(currentIndex, "sourceType", sourceType);
				consigncsrt.setValue(currentIndex, "loadOutQty", loadOutQty);
				consigncsrt.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
				consigncsrt.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
				consigncsrt.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "cusId"));

				// The CO link is taken directly when the result has coId and coLot. Otherwise it
				// is taken from the result's own source when that source is consignCo.
				if (lookupResult.isFieldExist("coId") && lookupResult.isFieldExist("coLot")) {
					consigncsrt.setValue(currentIndex, "coId", lookupResult.getValue(i, "coId"));
					consigncsrt.setValue(currentIndex, "coLot", lookupResult.getValue(i, "coLot"));
				} else if (lookupResult.isFieldExist("sourceType") && lookupResult.isFieldExist("sourceId")
						&& lookupResult.isFieldExist("sourceLot")) {
					String fromSource = lookupResult.getValueStr(i, "sourceType");
					if (fromSource.equals("consignCo")) {
						consigncsrt.setValue(currentIndex, "coId", lookupResult.getValue(i, "sourceId"));
						consigncsrt.setValue(currentIndex, "coLot", lookupResult.getValue(i, "sourceLot"));
					}
				}

				consigncsrt.setLong(currentIndex, "proId", lookupResult.getLong(i, "proId"));
				consigncsrt.setLong(currentIndex, "unitId", lookupResult.getLong(i, "unitId"));
				// Quantities come from the source's outstanding amounts (outQty, outDualQty),
				// rounded to the quantity decimals.
				consigncsrt.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
				consigncsrt.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
				consigncsrt.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
				// A consignCo source becomes the row's re-delivery link. An aso source passes on
				// its own re-delivery link only when that link points at consignCo. In both cases
				// the reDelivery flag comes from the trading settings.
				if (lookupResult.isFieldExist("sourceType") && lookupResult.isFieldExist("sourceId")
						&& lookupResult.isFieldExist("sourceLot")) {
					String curSource = lookupResult.getValueStr(i, "sourceType");
					if (curSource.equals("consignCo")) {
						consigncsrt.setValue(currentIndex, "reDelivery",
								TradeUtil.getTradingSettingData(getBeId()).getBoolean(1, "reDeliveryconsigncsrt"));
						consigncsrt.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "sourceType"));
						consigncsrt.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "sourceId"));
						consigncsrt.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "sourceLot"));
					} else if (curSource.equals("aso")) {
						if (lookupResult.isFieldExist("reDeliveryType") && lookupResult.isFieldExist("reDeliveryId")
								&& lookupResult.isFieldExist("reDeliveryLot")) {
							String refSource = lookupResult.getValueStr(i, "reDeliveryType");
							if (refSource.equals("consignCo")) {
								consigncsrt.setValue(currentIndex, "reDelivery",
										TradeUtil.getTradingSettingData(getBeId()).getBoolean(1, "reDeliveryconsigncsrt"));
								consigncsrt.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "reDeliveryType"));
								consigncsrt.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "reDeliveryId"));
								consigncsrt.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "reDeliveryLot"));
							}
						}
					}
				}

				consigncsrt.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));

				// One row without a reference code is enough for handleSalesRefcode to run over
				// all filled rows after the loop.
				if (!nedRefCode && StringLib.isEmpty(consigncsrt.getValueStr(currentIndex, "refCode"))) {
					nedRefCode = true;
				}

				// Without price origins, the unit price comes from the source row.
				if (!usePriceOrigin) {
					getCalcDelegate().efe_mainfooter_up(!useDescOrigin, currentIndex, lookupResult, i, false);
					// using cdn tran price first
					if (lookupResult.isFieldExist("cdnQty") && MathLib.round(lookupResult.getDouble(i, "cdnQty"), getQtyDecimal())==MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
						getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
						getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
						getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "cdnAmt"));
						skipCalcAmtList.add(currentIndex);
					} else if (lookupResult.isFieldExist("asoQty") && MathLib.round(lookupResult.getDouble(i, "asoQty"), getQtyDecimal())== MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
						getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
						getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
						getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "asoAmt"));
						skipCalcAmtList.add(currentIndex);
					}
				} else if (!useDescOrigin) {
					getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
				}

				consigncsrt.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
				// For the location, the source's alocId is used. For the alocId, the source's
				// locId is used. These are swapped on purpose for the return direction, and each is
				// checked by the type of the location it takes.
				if (lookupResult.getLong(i, "alocId") != 0 && (locTypeList.equals("0") || ("," + locTypeList.replace(" ", "") + ",").contains("," + lookupResult.getLong(i, "alocTypeId") + ","))) {
					consigncsrt.setValue(currentIndex, "locId", lookupResult.getValue(i, "alocId"));
					setLookupShow(true, locIdLookup, lookupResult, i, "aloc");
				}
				consigncsrt.setLong(currentIndex, "alocId", getMainData().getLong(1, "alocId"));
				if (lookupResult.getLong(i, "locId") != 0 && (locTypeList.equals("0") || ("," + locTypeList.replace(" ", "") + ",").contains("," + lookupResult.getLong(i, "locTypeId") + ","))) {
					consigncsrt.setValue(currentIndex, "alocId", lookupResult.getValue(i, "locId"));
					setLookupShow(true, alocIdLookup, lookupResult, i, "loc");
				}

				consigncsrt.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
				consigncsrt.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
				consigncsrt.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
				if (lookupResult.isFieldExist("dualUnitNeed")) {
					consigncsrt.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
				}
				if (lookupResult.isFieldExist("catchWeightNeed")) {
					consigncsrt.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
				}

				if (lookupResult.isFieldExist("catchWeightUnit")) {
					consigncsrt.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
				}

				// The source-key lookup display reads columns prefixed with "st_", and the unit
				// display reads columns prefixed with "unit".
				setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
				setLookupShow(true, unitIdLookup, lookupResult, i, "unit");

				TradeBeanUtil.generateLOT(currentIndex, consigncsrt);
				MacUtil.genSubFooterkey(currentIndex, consigncsrt);

				getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
				// Lot details are matched by the source line's footerKey in lotnoTable and copied
				// into the new row.
				TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(), lookupResult.getValueStr(i, "footerKey"), lotnoTable,
						eTable);
			}
			SqlTable priceList = null;
			// multi_get_price takes both origins. When only one kind is wanted, the other is set
			// equal to it. For example, with usePriceOrigin true and useDescOrigin false,
			// descOrigin becomes upOrigin.
			if (usePriceOrigin || useDescOrigin) {
				String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
				String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
				if (!usePriceOrigin) {
					upOrigin = descOrigin;
				} else if (!useDescOrigin) {
					descOrigin = upOrigin;
				}

				priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
						MacPriceUtil.buildFooterTable(consigncsrt, rowIndexs), upOrigin, descOrigin);
			}

			for (int i : rowIndexs) {
				if (priceList != null) {
					// Origin prices set the unit price only with a non-zero rate. Otherwise only
					// description origins apply here.
					if (usePriceOrigin && getMainData().getDouble(1, "rate") != 0) {

						getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList);

					} else if (useDescOrigin) {

						getCalcDelegate().efe_mainfooter_desc(i, priceList);
					}
				}
				// Rows that kept the source amount are not recomputed unless TradeUtil.isRecalcUp
				// is on for the business entity.
				if (skipCalcAmtList.contains(i)) {
					if (!TradeUtil.isRecalcUp(getBeId())) {
						continue;
					}
				}

				getCalcDelegate().calc_a_mainfooter_up(i);
			}

			calc_invamt();

			// When checkFlowTypeId returns true for the filled lines, the whole table is redrawn,
			// not just the edited rows.
			if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(),
					ConvertLib.toString(getVariable("srcModuleNames")), consigncsrt)) {
				eTable.fireTableDataChanged();
			}

			if (nedRefCode) {

				handleSalesRefcode(getBeId(), getMainData().getLong(1, "cusId"), (Date) getMainData().getValue(1, "tDate"),
						ConvertLib.toString(getVariable("descOrigin")), consigncsrt, rowIndexs);
			}

		}
	}

	private void assign_disc(SqlTable discTable) {
		SqlTable consigncsrdisc = getADisc();

		EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
		if (eTable != null && discTable != null && discTable.size() > 0) {
			String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
			// Registered transaction decorators see the source table before any row is written,
			// and are told again after totals are updated.
			controller.notifyDecorator(ITransactionDecorator.class, (decorator, params) -> {
				decorator.beforeAssignDisc((SqlTable) params[0]);
			}, new Object[] { discTable });

			// New rows are appended after existing ones. The first source row reuses the last
			// existing row only when that row has accId 0. An empty table always adds a row.
			int rowIndex = consigncsrdisc.size();
			for (int i = 1; i <= discTable.size(); i++) {
				if (i != 1 || rowIndex == 0 || consigncsrdisc.getLong(rowIndex, "accId") != 0) {
					boolean flag = getTableModel("consigncsrdisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
					if (!flag) {
						continue;
					}
					rowIndex = eTable.getNewIndex();
				}
				if (discTable.getLong(i, "id") != 0) {
					consigncsrdisc.setValue(rowIndex, "accId", discTable.getLong(i, "id"));
					setLookupShow(true, accIdLookup, discTable, i, "");
				}
				consigncsrdisc.setString(rowIndex, "aDesc", discTable.getString(i, "desc"));
				consigncsrdisc.setString(rowIndex, "accDesc", discTable.getString(i, "accDesc"));
				consigncsrdisc.setValue(rowIndex, "c_d", discTable.getValue(i, "c_d"));

				consigncsrdisc.setValue(rowIndex, "discRate", discTable.getValue(i, "discRate"));

				// A positive rate recomputes the amount from the absolute ttlAmt. For example,
				// ttlAmt -200 and rate 5 give 10. Otherwise the source amount is copied as it is.
				double discRate = discTable.getDouble(i, "discRate");
				if (discRate > 0) {
					consigncsrdisc.setValue(rowIndex, "amt",
							MathLib.round(MathLib.abs(getMainData().getDouble(1, "ttlAmt")) * discRate / 100, this.getAmtDecimal()));
				} else {
					consigncsrdisc.setValue(rowIndex, "amt", discTable.getValue(i, "amt"));
				}
				getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, discTable, i);
			}
			// One more row is added after the loop, leaving a new row at the end of the table.
			getTableModel("consigncsrdisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
			MacWebUtil.reloadEditTable("discFooter");
			calc_adisc();
			controller.notifyDecorator(ITransactionDecorator.class, (decorator, params) -> {
				decorator.afterAssignDisc();
			}, null);
		}
	}

	private void assign_remarks(SqlTable remTable, String remName) {
		SqlTable consignremcsr = getEntity().getData("consignremcsr");
		if (remTable != null && remTable.size() > 0) {
			// Heading and remarks are taken from the last row of remTable, with translations from
			// that same row.
			consignremcsr.setValue(1, "heading", remTable.getValue(remTable.size(), "heading"));
			consignremcsr.setValue(1, "remarks", remTable.getValue(remTable.size(), "remarks"));

			MacBeanUtil.setI18nTextFieldValue(consignremcsr, remTable, remName, "heading", "consignremcsr", "heading", 1,
					remTable.size());

			MacBeanUtil.setI18nTextFieldValue(consignremcsr, remTable, remName, "remarks", "consignremcsr", "remarks", 1,
					remTable.size());
			WebUtil.update(new String[] { "consignremcsr_heading", "consignremcsr_remarks" });
		}
	}

	public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
		// Runs only for consignCdn sources with at least one picked document.
		if (isIn(sourceType, new String[] { "consignCdn" }) && lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
			String idList = "";
			// Ids are joined with commas and the trailing comma is dropped. For example, ids 4 and
			// 7 give "4,7," and then "4,7".
			for (int i = 1; i <= lookupSourceIdList.size(); i++) {
				idList += lookupSourceIdList.getLong(i, "id") + ",";
			}

			if (idList.length() > 0) {
				SqlTable discTable = ErpQueryUtil.searchDataByCond("consigncdndisc", " id in (" + idList.substring(0, idList.length() - 1)
						+ ")");
				assign_disc(discTable);
			}
		}
	}

	public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
		if (isIn(sourceType, new String[] { "consignCdn" }) && lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
			String idList = "";
			for (int i = 1; i <= lookupSourceIdList.size(); i++) {
				idList += lookupSourceIdList.getLong(i, "id") + ",";
			}

			if (idList.length() > 0) {
				// The source module gives both its main table and, through its remTable parameter,
				// the table to read remarks from.
				Module module = CawGlobal.getModule(sourceType);
				String mainTableName = module.getMainTable();
				String remName = module.getParam().get("remTable");
				SqlTable remTable = TradeQueryUtil.getRemarks(mainTableName, remName, idList.substring(0, idList.length() - 1));
				assign_remarks(remTable, remName);
			}
		}

	}

	public void updateSummaryUI() {

		WebUtil.update(new String[] { "consignmaincsr_ttlAmt", "consignmaincsr_ttlCharge", "consignmaincsr_ttlDisc",
				"consignmaincsr_amt" });
	}

	public void load_shipCode() {
		SqlTable consignremcsr = getEntity().getData("consignremcsr");
		List<FormatCond> appendConds = new ArrayList();
		// Loads the customer's default ship code. The lookup display is built from the result only
		// when it is not already cached, and a cached one is reused.
		appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
		appendConds.add(ErpQueryUtil.simpleCond("default", "=", "1"));
		SqlTable shipInfo = ErpQueryUtil.searchWsData("salesShipCode", null, appendConds, true);
		if (shipInfo != null && shipInfo.size() > 0) {
			long shipId = shipInfo.getLong(1, "id");
			StLookupDto dto = new StLookupDto();

			if (!containsDtoKey("salesShipCode", shipId)) {
				dto.setId(shipId);
				dto.setCode(shipInfo.getString(1, "shipCode"));
				dto.setDesc(shipInfo.getString(1, "shipCode"));
				setLookupShow("salesShipCode", dto);
			} else {
				dto = getLookupDto("salesShipCode", shipId);
			}

			consignremcsr.setValue(1, "shipCodeId", dto.getId());
			consignremcsr.setValue(1, "shipAd1", shipInfo.getValue(1, "shipAd1"));
			consignremcsr.setValue(1, "shipAd2", shipInfo.getValue(1, "shipAd2"));
			consignremcsr.setValue(1, "shipAd3", shipInfo.getValue(1, "shipAd3"));
			consignremcsr.setValue(1, "shipAd4", shipInfo.getValue(1, "shipAd4"));
			consignremcsr.setValue(1, "telCountry", shipInfo.getValue(1, "telCountry"));
			consignremcsr.setValue(1, "telArea", shipInfo.getValue(1, "telArea"));
			consignremcsr.setValue(1, "tel", shipInfo.getValue(1, "tel"));
			consignremcsr.setValue(1, "fax", shipInfo.getValue(1, "fax"));

			MacBeanUtil.setI18nTextFieldValue(getEntity().getData("consignremcsr"), shipInfo, "cust", "consignremcsr", "shipAd1");
			MacBeanUtil.setI18nTextFieldValue(getEntity().getData("consignremcsr"), shipInfo, "cust", "consignremcsr", "shipAd2");
			MacBeanUtil.setI18nTextFieldValue(getEntity().getData("consignremcsr"), shipInfo, "cust", "consignremcsr", "shipAd3");
			MacBeanUtil.setI18nTextFieldValue(getEntity().getData("consignremcsr"), shipInfo, "cust", "consignremcsr", "shipAd4");
		} else {
			// With no default ship code, the ship code and every address and phone field are
			// cleared.
			consignremcsr.setValue(1, "shipCodeId", 0);
			consignremcsr.setValue(1, "shipAd1", "");
			consignremcsr.setValue(1, "shipAd2", "");
			consignremcsr.setValue(1, "shipAd3", "");
			consignremcsr.setValue(1, "shipAd4", "");
			consignremcsr.setValue(1, "telCountry", "");
			consignremcsr.setValue(1, "telArea", "");
			consignremcsr.setValue(1, "tel", "");
			consignremcsr.setValue(1, "fax", "");
		}
		WebUtil.update(new String[] { "consignremcsr_shipCodeId", "consignremcsr_shipAd1", "consignremcsr_shipAd2",
				"consignremcsr_shipAd3", "consignremcsr_shipAd4", "consignremcsr_telCountry", "consignremcsr_telArea",
				"consignremcsr_tel", "consignremcsr_fax" });
	}

	public StLookupDto getDefaultALocDto() {
		long locId = getMainData().getLong(1, "alocId");
		// The cache is refreshed only when the header alocId differs from the cached id.
		if (defaultALocDto.getId() != locId) {
			defaultALocDto = StLookupLib.getDto("approvedLoc", locId);
		}
		return defaultALocDto;
	}

	private StParameter setLocParameter(StParameter param, Long locId) {
		// The given location is always excluded, even when it is 0. A non-zero id also limits the
		// lookup to location types whose calcCost equals that of the given location's type. For
		// example, locId 5 whose type has calcCost 1 allows only other locations whose type also
		// has calcCost 1.
		param.getAppendConds().add(ErpQueryUtil.simpleCond("#loc#.id != " + locId));
		if (locId != 0) {
			param.getAppendConds()
					.add(ErpQueryUtil
							.simpleCond("and exists (select null from loc as l, locType as m, locType as n where l.id = " + locId
									+ " and l.locTypeId = m.id and #loc#.locTypeId = n.id and m.calcCost = n.calcCost )"));
		}
		return param;
	}
}
