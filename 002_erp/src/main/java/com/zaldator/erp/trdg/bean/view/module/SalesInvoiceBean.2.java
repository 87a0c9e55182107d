package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View bean of the sales invoice module. Handles value changes for the main
 * form and its edit tables, such as customer, currency, virtual department,
 * flow type, discount, deposit and payment rows.
 */
@ManagedBean(name = "trdgSalesInvoice")
@ViewScoped
public class SalesInvoiceBean extends MacCalcModuleBean implements BatchGenListener {
	List<Long> accList = new ArrayList<>();

	@Override
	public void valueChange(ValueChangeEvent vce) {


		// The parent handler and the payment-method and deposit-application helpers see every
		// event first, so the branches below run after their updates.
		super.valueChange(vce);
		getPayMethodHelper().valueChange(vce);
		getDepositApplicationHelper().valueChange(vce);

		UIComponent component = vce.getComponent();
		String id = component.getId();

		if (id.equals("beSelect")) {
			updateLabel();

			WebUtil.update("sisodepo");
		}

		else if ((getMTName() + "_tDate").equals(component.getId())) {

			// The credit-period date, rate and hire-purchase due dates are only recalculated when
			// the askClearTranDate variable is false. Otherwise another step is expected to handle
			// the date change.
			if (!ConvertLib.toBoolean(getVariable("askClearTranDate"))) {

				getMainData().setValue(1, "cpDate", MacBeanUtil.credit_period(
						(Date) getMainData().getValue(1, "tDate"),
						getMainData().getString(1, "method"),
						getMainData().getInteger(1, "cp"),
						ConvertLib.toInteger(getMainData().getValue(1, "monthEndDate"))));

				setRateField();
				getPayMethodHelper().change_hire_purchase_duedate();
				WebUtil.update(new String[] { getMTName()+"_cpDate", getMTName()+"_rate" });
				MacWebUtil.reloadEditTable("pihp");
			}

		} else if ((getMTName() + "_cusId").equals(component.getId())) {
			// The old customer is saved before any dialog so a declined confirmation can restore
			// it. The old value must be a non-null Long here, or the unboxing fails.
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
			setVariable("oldCurId", ((Long) vce.getOldValue()).longValue());

			// This uses the same emptiness rule as the customer change. With data present, the
			// user is asked before the currency change clears every table except the products.
			if (!hasTableData()
					&& (AppManager.getApp("ce01_ac") == null || !hasDepoFooterData()))
				assign_cur();

			else
				askClearTableExceptPro("changeCur");

			// isDomCur is refreshed on both paths, so the rate field's state follows the currency
			// now held in the main data.
			controller.setVariable("isDomCur", getMainData().getLong(1, "curId") == getDomCurId());
			WebUtil.update(getMTName()+"_rate");

		} else if ((getMTName() + "_virDeptId").equals(component.getId())) {
			setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());

			// When the business entity does not use the virtual department as a source, the change
			// is applied at once whatever the tables hold. Otherwise it is applied only when there
			// is nothing to clear.
			if (!TradeUtil.useVirDeptSourceId(getBeId())
					|| (!hasTableData()
							&& (AppManager.getApp("ce01_ac") == null || !hasDepoFooterData()))) {
				checkBsFlow("virDeptId");
				reload_price_pro();
			}

			else
				askClearTableExceptPro("changeVirDept");

		} else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
			setVariable("oldFlowTypeId", ((Long) vce.getOldValue()).longValue());

			if (!hasTableData()
					&& (AppManager.getApp("ce01_ac") == null || !hasDepoFooterData())) {

				MacWebUtil.reloadEditTable("mainFooter");

			} else {
				askClearTableExceptPro("changeFlowType");
			}

		} else if ((getMTName() + "_manId").equals(id)) {
			MacBeanUtil.assignContact(getMainData(), getMTName(), "cust",
					(Long) vce.getNewValue(), true);

		} else if ((getMTName() + "_showEarlyPayDisc").equals(id)){
			showEarlyPayDisc();

		} else if (id.startsWith(getMTName()+"_AI")) {
			// The main-table prefix is stripped so MacUtil.isAIField gets the bare field name. For
			// example, "<mt>_AI3" becomes "AI3".
			String fieldName = id.replace(getMTName()+"_", "");
			if (MacUtil.isAIField(fieldName)) {
				MacWebUtil.reloadEditTable("discFooter");
			}

		}else if ("remtar_shipCodeId".equals(id)) {
			MacBeanUtil.assignShipCode(getEntity().getData("remtar"), "remtar",
					"cusship", (Long) vce.getNewValue(), true);
		} else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable myTable = eTable.getLookupResult();

			if ("mainFooter".equals(id)) {
				SqlTable art = getMainFooter();
				// The row's product details are cleared before the lookup result is applied. An
				// empty result leaves the row cleared and only recalculates the invoice amount.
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
					SqlTable lookupList = eTable.getLookupResult();
					if (lookupList != null && lookupList.size() > 0) {
						// The flow type is captured before assign_header runs. The comparison
						// passed below then tells whether loading the source header changed the
						// flow type.
						long bsFlowType = getMainData().getLong(1, "flowTypeId");
						assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList,
								MacWebUtil.getLookupType(eTable, columnName));
						clearMainFooterInfo(rowIndex);
						// The lookup list and row index are kept as view variables so the
						// product-loading option handled next can read them back.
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
					// A reference code fills the row only if the lookup returned a row with a
					// product, the row has no product yet, and a customer is chosen. Otherwise the
					// existing data stays untouched.
					if (MacSqlTableLib.isEmptyTable(myTable))
						return;

					if (getMainFooter().getLong(rowIndex, "proId") != 0
							|| getMainData().getLong(1, "cusId") == 0)
						return;
					if (myTable.getLong(1, "proId") == 0)
						return;

					String lookupType = getSourceKeyLookupType(art.getString(rowIndex, "sourceType"));

					if (lookupType.equals("salesProWithAcc")) {
						List<FormatCond> appendConds = ListLib.newList();
						// The search is limited to the single product found by the reference code,
						// plus the product conditions that apply on the transaction date.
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
						SqlTable proList = load_footer(rowIndex, lookupType,myTable);
						if (!MacSqlTableLib.isEmptyTable(proList)) {
							assign_footer(rowIndex, eTable, proList);
						}
					}

				} else if ("qty1".equals(columnName)) {
					// Only the redelivery data depends on qty1. Prices and amounts are left to the
					// common recalculation at the end of this block.
					updateReDelivery(vce, rowIndex);

				} else if ("qty".equals(columnName)) {
					if (art.getLong(rowIndex, "proId") != 0) {
						// The price is reloaded before the amount is recalculated so the new
						// quantity is priced with any quantity-dependent price.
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
					// The unit price is converted from the old unit to the new one after any price
					// reload, then the row amount follows from the converted price.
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

				// These totals run after every main footer column change, including columns whose
				// branch already recalculated the invoice amount.
				calc_invamt();
				calc_netAmt();

			} else if ("discFooter".equals(id)) {
				SqlTable sidisc = getEntity().getData(tableName);
				if ("accId".equals(columnName)) {
					SqlTable accInfo = eTable.getLookupResult();
					if (accInfo != null && accInfo.size() > 0) {
						if (AppManager.getApp("ce01_ac") == null) {
							assignAccount(accInfo, eTable, rowIndex, "sidisc");
						} else {

							// With ce01_ac present, the account list returned by the helper is
							// kept in accList for later use by this bean.
							accList = MacBeanUtil.getAccountList(getTableModel("sidisc"), sidisc, "discFooter",
									accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(),
									getMainData().getValueStr(1, "tDate"));

						}
					} else {
						sidisc.setValue(rowIndex, "aDesc", "");
					}

				} else if ("discRate".equals(columnName)) {
					getCalcDelegate().calc_a_adisc_discrate(rowIndex);

				} else if ("amt".equals(columnName)) {
					getCalcDelegate().calc_a_adisc_amt(rowIndex);

				} else if ("accDesc".equals(eTable.getCellColumnName())) {
					// ".." copies the previous row's description, "//" the first row's
					if (vce.getNewValue().equals("..")) {
						// Rows are 1-based, so the first row has no previous row to copy from and
						// keeps the typed text.
						if (rowIndex > 1) {
							sidisc.setValue(rowIndex, "accDesc", sidisc.getValue(rowIndex - 1, "accDesc"));
						}

					} else if (vce.getNewValue().equals("//")) {
						sidisc.setValue(rowIndex, "accDesc", sidisc.getValue(1, "accDesc"));
					}

					List<FormatCond> bjmtConds = ListLib.newList();
					bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAR", "=", "1"));
					loadAccIdFromBjm(sidisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
				}

				// The discount total, net amount and hire-purchase amounts are recalculated after
				// any discount footer change, in that order, because each depends on the one
				// before.
				calc_adisc();
				calc_netAmt();
				getPayMethodHelper().recalc_hpamt();
			} else if ("sidepo".equals(id)) {
				SqlTable sidepo = getDepo();

				if ("sTranId".equals(columnName)) {

					// A cleared source transaction resets every field the deposit row took from
					// it, including all AI fields from 1 to numAICode, so the deposit totals below
					// drop its amounts.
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

				// The row is redrawn because several of its cells were set from code rather than
				// by the editor.
				eTable.fireTableRowUpdate(
						((EditTableModel) eTable.getModel()).getRowId(rowIndex));

				calDepositAmt();
				calc_netAmt();
			} else if ("sipaym".equals(id)) {
				SqlTable sipaym = getEntity().getData(tableName);

				if ("accId".equals(columnName)) {
					SqlTable accInfo = eTable.getLookupResult();
					if (accInfo != null && accInfo.size() > 0) {
						// The lookup returns the account under accId. Copying it into id lets
						// assignSettlemthAccount read it as the selected record's key.
						for (int i = 1; i <= accInfo.size(); i++) {
							accInfo.setValue(i, "id", accInfo.getValue(i, "accId"));
						}
						TradeBeanUtil.assignSettlemthAccount(accInfo, eTable,
								sipaym, rowIndex, getBeId());

					} else {
						sipaym.setValue(rowIndex, "aDesc", "");
					}

				} else if ("amt".equals(columnName)) {
					// The domestic amount is the amount times the header rate, rounded to 2
					// places. For example, 12.345 × 1.1 = 13.5795 becomes 13.58.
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
					SqlTable slmInfo = eTable.getLookupResult();
					if (slmInfo != null && slmInfo.size() > 0) {
						for (int i = 1; i <= slmInfo.size(); i++) {

							// The first selected settlement method fills the current row. Each
							// further one gets a newly added row, and a settlement whose row could
							// not be added is skipped.
							if (i != 1) {
								boolean flag = getTableModel(tableName).triggerTableEvent(eTable, TableAction.ActionType.addRow);
								if (!flag)
									continue;
								else
									rowIndex = eTable.getNewIndex();
							}
							sipaym.setValue(rowIndex, "slmId", slmInfo.getValue(i, "id"));
							sipaym.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, i, "desc"));
							// Only the first row receives the amount, taken from the amount in row
							// 1 of the main data. Added rows start without an amount.
							if (i == 1) {
								sipaym.setDouble(rowIndex, "amt",
										getMainData().getDouble(i, "amt"));
							}

							List<FormatCond> conds = ListLib.newList();
							conds.add(ErpQueryUtil.simpleCond("settlemthAccount.id.paymentAccount.hId", "=", slmInfo.getValueStr(i, "id")));
							conds.add(ErpQueryUtil.simpleCond("coaSetId", "=",
									ConvertLib.toString(getCoaSetId())));
							// Each row's payment account is looked up from its settlement method
							// within the current chart-of-accounts set.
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
}
