package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceWebUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acPayReg")
@ViewScoped
public class PayRegBean extends MacAcCalcModuleBean{

	public int currentRowIndex = 0;

	
	private boolean assign_ven(long venId, boolean autoLoadApInvoice) {
		// The page variable, when present, overrides the caller's choice of auto-loading invoices.
		if(getVariable("extend_param_autoLoadApInvoice") != null) {
			autoLoadApInvoice = ConvertLib.toBoolean(getVariable("extend_param_autoLoadApInvoice"));
		}
		List<FormatCond> conds = ListLib.newList();
		conds.add(ErpQueryUtil.simpleCond("id", "=", venId + ""));
		conds.add(ErpQueryUtil.simpleCond("status", "=", ApvStatus.Approved.getValue()));
		SqlTable venInfo = ErpQueryUtil.searchWsData("approvedSalesVen", null, conds);
		//validate 
		if(venInfo != null && venInfo.size() > 0) {
			
		}else {
			getMainData().setLong(1, "manId", 0);
			getMainData().setString(1, "position", "");
			WebUtil.update(new String[]{getMTName() + "_manId", getMTName() + "_position"});
			return false;
		}
		assignStaff(venInfo, "salesVen.staffId.staff.");
		
		MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", venId, false);
		
		// Inter-account edits keep their existing debit rows untouched.
		if(!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
			SqlTable payregdbt = getDbt();
			
			// Row 1 must exist before its currency and bank fields are written.
			if(payregdbt.size() == 0)
				payregdbt.addRow();
			
			// The vendor's account currency and rate are set only while row 1 has no account
			// chosen, so a user-picked account is never overwritten.
			if(payregdbt.getLong(1, "accId") == 0) {
				long curId = venInfo.getLong(1, "salesVen.id.venacc.curId.cur.id");
				payregdbt.setValue(1, "curId", curId);
				payregdbt.setValue(1, "rate", getRate(curId));
			}
			//default bkopNoId and bkopAc from vendor bank, row 1 
			List<FormatCond> appendConds = new ArrayList<>();
			//find venbank by AIId
			appendConds = new ArrayList<>();
			// Only the bank record with item number 1 under the chosen AIId is used as the
			// default.
			appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getValueStr(1, "AIId")));
			appendConds.add(ErpQueryUtil.simpleCond("itemNo = 1"));
			SqlTable bank = ErpQueryUtil.searchWsData("venbank", null, appendConds);
			if(bank != null && bank.size() > 0) {
				if(payregdbt.size() == 0)
					payregdbt.addRow();
				payregdbt.setLong(1, "bkopNoId", bank.getLong(1,"id"));
				payregdbt.setString(1, "bkopAc", bank.getString(1,"bkopAc"));
				setLookupShow(false, "venbank", bank, 1, null, 
						new String[] {"id", "bkopNo", "bkopName"});
			}
			
			MacWebUtil.reloadEditTable("payregdbt");
		}
		// Invoices are loaded before deposits, after the debit row's currency has been settled.
		if (autoLoadApInvoice) {
			autoLoadApInvoice();
			autoLoadDepoUtilised();
		}
		return true;
	}
	
	private boolean assign_cus(long cusId) {
		return assign_cus(cusId, true);
	}
	
	private boolean assign_cus(long cusId, boolean autoLoadApInvoice) {
		List<FormatCond> conds = ListLib.newList();
		conds.add(ErpQueryUtil.simpleCond("id", "=", cusId + ""));
		conds.add(ErpQueryUtil.simpleCond("status", "=", ApvStatus.Approved.getValue()));
		SqlTable cusInfo = ErpQueryUtil.searchWsData("approvedSalesCus", null, conds);
		//validate
		if(cusInfo != null && cusInfo.size() > 0) {
			
		}else {
			getMainData().setLong(1, "manId", 0);
			getMainData().setString(1, "position", "");
			WebUtil.update(new String[]{getMTName() + "_manId", getMTName() + "_position"});
			return false;
		}
		assignStaff(cusInfo, "salesCus.staffId.staff.");
		
		MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", cusId, false);
		
		if(!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
			SqlTable payregdbt = getDbt();
			
			if(payregdbt.size() == 0)
				payregdbt.addRow();
			
			// Customer account currency and rate fill row 1 only while it has no account.
			if(payregdbt.getLong(1, "accId") == 0) {
				long curId = cusInfo.getLong(1, "salesCus.id.cusacc.curId.cur.id");
				payregdbt.setValue(1, "curId", curId);
				payregdbt.setValue(1, "rate", getRate(curId));
			}
			//default bkopNoId and bkopAc from customer bank, row 1 
			List<FormatCond> appendConds = new ArrayList<>();
			//find cusbank by AIId
			appendConds = new ArrayList<>();
			appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getValueStr(1, "AIId")));
			appendConds.add(ErpQueryUtil.simpleCond("itemNo = 1"));
			SqlTable bank = ErpQueryUtil.searchWsData("cusbank", null, appendConds);
			if(bank != null && bank.size() > 0) {
				if(payregdbt.size() == 0)
					payregdbt.addRow();
				payregdbt.setLong(1, "bkopNoId", bank.getLong(1,"id"));
				payregdbt.setString(1, "bkopAc", bank.getString(1,"bkopAc"));
				setLookupShow(false, "cusbank", bank, 1, null, 
						new String[] {"id", "bkopNo", "bkopName"});
			}
			
			MacWebUtil.reloadEditTable("payregdbt");
		}
		if (autoLoadApInvoice) {
			autoLoadApInvoice();
			autoLoadDepoUtilised();
		}
		return true;
	}
	
	public void updateSummaryUI() {
		WebUtil.update(new String[] {
			"receivedAmt",
			"settledAmt",
			"depoAppliedAmt",
			"creditAmt",
			"suspenseAmt"
		});
	}

	
	private void clearTableData() {
		clearAcFooterTableData();
	}


	/**
	 * Empties the invoice footer, resets the deposit footer, then gives each table one blank row
	 * before the totals are recalculated.
	 */
	@Override
	public void clearAcFooterTableData() {
		EditTable payregt = (EditTable)WebUtil.findComponent("payregt");
		EditTable payregdepo = (EditTable)WebUtil.findComponent("payregdepo");
		getTableModel("payregt").clear();
		FinanceWebUtil.clearUnmatchCliFooter(getModule(), getMainData(), 
				"payregdepo", "payregdepo", getDepo(), loadGpCoData());
		getTableModel("payregt").triggerTableEvent(payregt, TableAction.ActionType.addRow);
		getTableModel("payregdepo").triggerTableEvent(payregdepo, TableAction.ActionType.addRow);
		MacWebUtil.reloadEditTable("payregt");
		MacWebUtil.reloadEditTable("payregdepo");
		recalSummary();
	}

	public SqlTable getDepo() {
		if (getEntity() == null)
			return null;

		return getEntity().getData("payregdepo");
	}
	

	public SqlTable getDbt() {
		if (getEntity() == null)
			return null;

		return getEntity().getData("payregdbt");
	}
	
	/**
	 * Returns 0 for no currency or when no open rate exists for the header's transaction date, and
	 * 1 for the domestic currency.
	 */
	private double getRate(long curId) {
		if (curId == 0)
			return 0;
		if (curId == getDomCurId())
			return 1;

		SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(1, "tDate"));

		if(rateInfo != null && rateInfo.size() > 0)
			return rateInfo.getDouble(1, "openRate");
		
		return 0;
	}
	
	public void calReceivedAmt() {
		
		SqlTable payregt = getMainFooter();
		long receivedAmtCurId = getMainData().getLong(1, "receivedAmtCurId");
		double receivedAmtRate = getMainData().getDouble(1, "receivedAmtRate");
		double ttlReceivedAmt = 0;
		// A zero summary rate would divide by zero, so the total is left at 0.
		if(payregt != null 
				&& payregt.size() > 0 
				&& receivedAmtRate != 0) {
			
			for(int i = 1; i <= payregt.size(); i++) {
				// Only deposit rows count as received; rows in another currency are converted
				// through their domestic amount divided by the summary rate.
				if("deposit".equals(payregt.getString(i, "settleType"))) {
					if(payregt.getLong(i, "curId") == receivedAmtCurId) {
						ttlReceivedAmt += payregt.getDouble(i, "amt");
					}else {
						ttlReceivedAmt += MathLib.round(
								payregt.getDouble(i, "curDomAmt") / receivedAmtRate, 
								getAmtDecimal());
					}
				}
			}
		}
		
		setVariable("receivedAmt", ttlReceivedAmt);
		updateSummaryUI();
	}
	
	public void calSettledAmt() {

		SqlTable payregt = getMainFooter();
		long settledAmtCurId = getMainData().getLong(1, "settledAmtCurId");
		double settledAmtRate = getMainData().getDouble(1, "settledAmtRate");
		double ttlSettledAmt = 0;
		if(payregt != null 
				&& payregt.size() > 0 
				&& settledAmtRate != 0) {
			
			for(int i = 1; i <= payregt.size(); i++) {
				// Settled amount is the invoice amount less the early discount, taken in domestic
				// terms when the currency differs.
				if("invoice".equals(payregt.getString(i, "settleType"))) {
					if(payregt.getLong(i, "curId") == settledAmtCurId) {
						ttlSettledAmt += payregt.getDouble(i, "amt");
						ttlSettledAmt -= payregt.getDouble(i, "eDiscAmt");
					}else {
						ttlSettledAmt += MathLib.round(
								(payregt.getDouble(i, "curDomAmt") 
										- payregt.getDouble(i, "curDomEDiscAmt"))
								/ settledAmtRate, 
								getAmtDecimal());
					}
				}
			}
		}
		
		setVariable("settledAmt", ttlSettledAmt);
		updateSummaryUI();
	}
	
	public void calDepoAppliedAmt() {

		SqlTable payregdepo = getDepo();
		long depoAppliedAmtCurId = getMainData().getLong(1, "depoAppliedAmtCurId");
		double depoAppliedAmtRate = getMainData().getDouble(1, "depoAppliedAmtRate");
		double ttlDepoAppliedAmt = 0;
		if(payregdepo != null 
				&& payregdepo.size() > 0 
				&& depoAppliedAmtRate != 0) {
			
			for(int i = 1; i <= payregdepo.size(); i++) {
				// Deposit rows without a source transaction or currency are ignored.
				if(payregdepo.getLong(i, "sTranId") != 0
						&&payregdepo.getLong(i, "curId") != 0) {
					
					if(payregdepo.getLong(i, "curId") == depoAppliedAmtCurId) {
						ttlDepoAppliedAmt += payregdepo.getDouble(i, "depoAmt");
					}else {
						ttlDepoAppliedAmt += MathLib.round(
								payregdepo.getDouble(i, "curDomDepoAmt") 
								/ depoAppliedAmtRate, 
								getAmtDecimal());
					}
				}
			}
		}
		
		setVariable("depoAppliedAmt", ttlDepoAppliedAmt);
		updateSummaryUI();
	}
	
	public void calCreditAmt() {

		SqlTable payregdbt = getDbt();
		long creditAmtCurId = getMainData().getLong(1, "creditAmtCurId");
		double creditAmtRate = getMainData().getDouble(1, "creditAmtRate");
		double ttlCreditAmt = 0;
		if(payregdbt != null 
				&& payregdbt.size() > 0 
				&& creditAmtRate != 0) {
			
			for(int i = 1; i <= payregdbt.size(); i++) {
				// Rows without an account or currency are ignored; credit rows (c_d 1) add and
				// debit rows subtract.
				if(payregdbt.getLong(i, "accId") != 0
						&&payregdbt.getLong(i, "curId") != 0) {
					if(payregdbt.getLong(i, "curId") == creditAmtCurId) {
						if(payregdbt.getInteger(i, "c_d") == 1) {
							ttlCreditAmt += payregdbt.getDouble(i, "amt");
						}else {
							ttlCreditAmt -= payregdbt.getDouble(i, "amt");
						}
					}else {
						// In a foreign currency the credit side uses crAmt and the debit side
						// drAmt, both in domestic terms.
						if(payregdbt.getInteger(i, "c_d") == 1) {
							ttlCreditAmt += MathLib.round(
									payregdbt.getDouble(i, "crAmt") 
									/ creditAmtRate, 
									getAmtDecimal());
						}else {
							ttlCreditAmt -= MathLib.round(
									payregdbt.getDouble(i, "drAmt") 
									/ creditAmtRate, 
									getAmtDecimal());
						}
					}
				}
			}
		}
		
		setVariable("creditAmt", ttlCreditAmt);
		updateSummaryUI();
	}

	public void calSuspenseAmt() {
		double ttlDebitAmt = calNetDebitAmt();
		double ttlDepositUsed = calNetDepositUsed(false);
		double ttlInvoiceSettled = calNetInvoiceSettled(false);
		// Suspense is what remains unapplied: net debit plus deposits used, minus invoices
		// settled.
		double suspenseAmt = ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
		
		setVariable("suspenseAmt", MathLib.round(suspenseAmt, getAmtDecimal()));
		updateSummaryUI();
	}

	/**
	 * Suspense is calculated last and is computed separately from the four totals above.
	 */
	public void recalSummary() {
		calReceivedAmt();//1. receivedAmt
		calSettledAmt();//2. settledAmt
		calDepoAppliedAmt();//3. deposit
		calCreditAmt();//4. credit
		
		calSuspenseAmt();
	}
	
	/**
	 * Row 1 starts as a zero credit line in domestic currency at rate 1, marked as payment and
	 * copying the header's analysis codes.
	 */
	public void generateFirstDbtRecord() {
		SqlTable payregdbt = getDbt();
		if(payregdbt.size() == 0) {
			payregdbt.addRow();
		}
		payregdbt.setValue(1, "c_d", 1);
		payregdbt.setLong(1, "curId", getDomCurId());
		payregdbt.setDouble(1, "rate", 1);
		
		payregdbt.setDouble(1, "amt", 0);
		payregdbt.setDouble(1, "drAmt", 0);
		payregdbt.setDouble(1, "crAmt", 0);
		
		payregdbt.setBoolean(1, "payment", true);
		for (int i = 1; i <= ErpStaticVar.AICode.numAICode; i++) {
			payregdbt.setLong(1, "AI"+i, getMainData().getLong(1, "AI"+i));
		}

		MacWebUtil.reloadEditTable("payregdbt");
	}
	
	public void updateFirstDbtRecord() {
		updateFirstDbtRecord(0);
	}
	
	public void updateFirstDbtRecord(int rowIndex) {
		SqlTable payregdbt = getDbt();
		SqlTable payregt = getMainFooter();
		if(payregdbt.size() == 0) {
			generateFirstDbtRecord();
		}
		
		long curId = payregdbt.getLong(1, "curId");
		double rate = payregdbt.getDouble(1, "rate");
		
		double availBal = calAvailableBalance(true, false, rowIndex);
		double amt = 0;
		if(payregt != null && payregt.size() >= rowIndex) {
			if(payregt.getLong(rowIndex, "curId") == curId) 
				amt = MathLib.abs(availBal);
			else {
				// Converts the balance from the footer row's currency into the debit row's
				// currency through the rates of both rows, e.g. balance 100 at footer rate 7.8 and
				// debit rate 1 gives 780.
				amt = MathLib.round(MathLib.abs(availBal) * payregt.getDouble(rowIndex, "rate") / rate, getAmtDecimal());
			}
		}
		
		// A balance of zero or less is posted as credit (c_d 1) and a positive one as debit (c_d
		// -1); only one of crAmt and drAmt is ever non-zero, and both hold amt times rate.
		double crAmt = availBal <= 0 ? MathLib.round(amt * rate, getAmtDecimal()) : 0;
		double drAmt = availBal > 0 ? MathLib.round(amt * rate, getAmtDecimal()) : 0;
		
		//update dbt
		if(rate != 0) {
			payregdbt.setValue(1, "c_d", availBal <= 0 ? 1 : -1);
			payregdbt.setDouble(1, "amt", amt);
			payregdbt.setDouble(1, "drAmt", drAmt);
			payregdbt.setDouble(1, "crAmt", crAmt);
		}
		
		MacWebUtil.reloadEditTable("payregdbt");
	}

	public void assign_footer(EditTable eTable, SqlTable lookupResult) {
		SqlTable payregt = getMainFooter();
		int rowIndex = currentRowIndex;
		
		// default mainData from 1st item
		if (getMainData().getLong(1, "virDeptId") == 0 && lookupResult.isFieldExist("virDeptId") ) {
			getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
			MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
			WebUtil.update(new String[]{getMTName() + "_virDeptId"});
		}
		
		int count = 1;
		for (int i = 1; i <= lookupResult.size(); i++) {
			//skip items of another virtual department
			if (FinanceUtil.useVirDeptSourceId(getBeId()) && lookupResult.isFieldExist("virDeptId") ) {
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (lookupResult.getLong(i, "virDeptId") != virDeptId)
					continue;
			}
			
			// When editing an inter-account entry, each accepted lookup row is appended straight
			// to the data table without firing the table's add-row event.
			if(ConvertLib.toBoolean(getVariable("fromEditInterAc"))){
				rowIndex = payregt.addRow();
			}else {
				// The first accepted lookup row fills the row the user is on (currentRowIndex);
				// every later one needs a new row, and a refused add-row event drops that lookup
				// row without advancing count.
				if(count != 1){
					boolean flag = getTableModel("payregt").triggerTableEvent(
							eTable, TableAction.ActionType.addRow);
					if(!flag) {
						continue;
					}
					rowIndex = eTable.getNewIndex();
				}
			}
			payregt.setValue(rowIndex, "settle", false);
			payregt.setValue(rowIndex, "settleType", "invoice");
			payregt.setValue(rowIndex, "sTranType", 
					lookupResult.getValue(i, "sTranType"));
			payregt.setValue(rowIndex, "sTranTypeMess", 
					lookupResult.getString(i, "sTranTypeMess"));
			String sTranLookup = getFooterLookupType("payregt", rowIndex, "sTranId");
			payregt.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
			payregt.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
			setLookupShow(true, sTranLookup, lookupResult, i, "sTran");
			payregt.setValue(rowIndex, "invDate", 
					lookupResult.getValue(i, "tDate"));
			payregt.setValue(rowIndex, "cpDate", 
					lookupResult.getValue(i, "cpDate"));
			payregt.setValue(rowIndex, "curId", 
					lookupResult.getValue(i, "curId"));
			payregt.setValue(rowIndex, "invRate", 
					lookupResult.getValue(i, "rate"));
			payregt.setValue(rowIndex, "rate", 
					getRate(lookupResult.getLong(i, "curId")));
			
			payregt.setValue(rowIndex, "amt", 0);
			payregt.setValue(rowIndex, "domAmt", 0);
			payregt.setValue(rowIndex, "curDomAmt", 0);
			payregt.setValue(rowIndex, "invNetAmt", 
					lookupResult.getValue(i, "amt"));
			payregt.setValue(rowIndex, "paidAmt", 
					lookupResult.getValue(i, "bal"));
			payregt.setValue(rowIndex, "bal", 
					lookupResult.getValue(i, "balAmt"));
			// Maximum early-payment discount is the invoice amount times the discount percentage,
			// e.g. amt 1000 at eDiscRate 2 gives 20.00 when two decimals are used.
			payregt.setValue(rowIndex, "eDiscAmtMax", 
					MathLib.round(
							lookupResult.getDouble(i, "amt")
							* lookupResult.getDouble(i, "eDiscRate")/100d, 
							getAmtDecimal())
					);
			payregt.setValue(rowIndex, "eDiscAmtUsed", 
					lookupResult.getValue(i, "eDiscAmt"));
			// Available discount depends on eDiscAmtMax and eDiscAmtUsed, so it must be set after
			// both of them.
			payregt.setValue(rowIndex, "eDiscAmtAvail", 
					payregt.getDouble(rowIndex, "eDiscAmtMax") 
					- payregt.getDouble(rowIndex, "eDiscAmtUsed"));
			payregt.setValue(rowIndex, "eDiscRate", 
					lookupResult.getValue(i, "eDiscRate"));
			payregt.setValue(rowIndex, "eDiscAmt", 0);
			payregt.setValue(rowIndex, "domEDiscAmt", 0);
			payregt.setValue(rowIndex, "curDomEDiscAmt", 0);
			payregt.setValue(rowIndex, "venInvNo",
					lookupResult.getValue(i, "venInvNo"));
					
			payregt.setValue(rowIndex, "accDesc",
					lookupResult.getValue(i, "accDesc"));

			for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
				payregt.setValue(rowIndex, "AI"+k, 
						lookupResult.getValue(i, "AI"+k));
			}
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(),
					rowIndex, lookupResult, i);
			
			count++;
		}
		
		
		// A blank row is added only if the last filled row received a source transaction;
		// currentRowIndex then points at that blank row for the next lookup.
		if(!ConvertLib.toBoolean(getVariable("fromEditInterAc")) 
				&&payregt.getLong(rowIndex, "sTranId") != 0) {
			//add a new line for next entry
			getTableModel("payregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
			currentRowIndex =eTable.getNewIndex();
			eTable.setTriggerAddRow(false);
		}
	}
}
