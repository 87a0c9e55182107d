package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.WebUtil;
import java.util.Date;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acPayReg")
@ViewScoped
public class PayRegBean extends MacAcCalcModuleBean {

	/**
	 * Fills the amt of one settlement row from whatever balance the debit and deposit rows leave
	 * over. Rows whose amt is already non-zero are left as the user entered them.
	 */
	private void autoSettleTopDown(int rowIndex, boolean fromSelectAll) { // settle the selected src t row from the available balance
		SqlTable payregt =  getMainFooter();
		if (payregt.getDouble(rowIndex, "amt") != 0)
			return;
		// get netDebitAmt
		double ttlDebitAmt = calNetDebitAmt(); // accounting used
		
		// get netDepositAmt used
		double ttlDepositUsed = calcRateDepositUsed();
		// get netInvoiceAmt settled
		double ttlInvoiceSettled;
		
		boolean fullySettle = false;
		
		// netDebitAmt + depositUsedAmt - netInvoiceAmt
		if (ttlDebitAmt + ttlDepositUsed > 0.0) {
			// net other amt still available
			ttlInvoiceSettled = calRateInvoiceSettled();
			
			// Available balance is net debit plus deposits used minus what is already settled, all
			// at row rates. For example, 1000 + 200 - 700 = 500.
			double availBal = ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
			// no balance available: indicate full settle
			if (availBal <= 0.0 && payregt.getDouble(rowIndex, "bal") > 0.0) {
				// No balance left, so the row is zeroed first. The full-settle block below then
				// overwrites amt with bal unless the call came from Select All.
				payregt.setValue(rowIndex, "amt",   0 );
				payregt.setValue(rowIndex, "curDomAmt", 0);
				payregt.setValue(rowIndex, "domAmt", 0);
				
	            fullySettle = true;
				
				// for select all, if available balance less are insufficient and set all balance, the selected amount is not 100% settled
				// and the settle flag should be unselected to let user to choose is it involved in auto settlement
				if(fromSelectAll)
					fullySettle = false;
			} 
			else {
				// get src t bal rate (src t.bal * rate)
				if (payregt.getValue(rowIndex, "cpDate") != null && ((Date)payregt.getValue(rowIndex, "cpDate")).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0) { 
					// before cpDate
					availBal = availBal/(1-(payregt.getDouble(rowIndex, "eDiscRate")/100));
				}
				// availBal may have been grossed up above for early discount while tDate is on or
				// before cpDate. For example, 490 at a 2% discount becomes 490 / 0.98 = 500.
				double amt = MathLib.round(payregt.getDouble(rowIndex, "bal")*payregt.getDouble(rowIndex, "rate"), getAmtDecimal());
				//amt more than available balance
				boolean noSourceDepo = payregt.getValueStr(rowIndex, "settleType").equals("deposit") && payregt.getValueStr(rowIndex, "sTranType").isEmpty() ? true : false;
				// A deposit row with no source transaction never takes its full balance; it only
				// gets what is available.
				if(amt > availBal || noSourceDepo) {
					// Divides by rate to turn the domestic available balance back into row
					// currency. For example, 500 / 7.8 = 64.10 at 2 decimals.
					payregt.setValue(rowIndex, "amt", MathLib.round(availBal/payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
					payregt.setValue(rowIndex, "curDomAmt", MathLib.round(payregt.getDouble(rowIndex, "amt")*payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
					// Invoice rows value domAmt at the invoice's own rate (invRate); other rows
					// reuse curDomAmt.
					if("invoice".equals(payregt.getString(rowIndex, "settleType"))){
						payregt.setValue(rowIndex, "domAmt",MathLib.round(payregt.getDouble(rowIndex, "amt") *payregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));
					}else{
						payregt.setValue(rowIndex, "domAmt", payregt.getDouble(rowIndex, "curDomAmt"));
					}
	
				}				
				else {
					// amt less than the available balance
		            fullySettle = true;
				}			
			}
		}
	    else
	        fullySettle = true;

	    if(fullySettle) {
			// Full settle takes the whole outstanding bal, whether or not the balance covers it.
			payregt.setValue(rowIndex, "amt", payregt.getDouble(rowIndex, "bal"));
			payregt.setValue(rowIndex, "curDomAmt", MathLib.round(payregt.getDouble(rowIndex, "amt")*payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));//settle src t balance

			if("invoice".equals(payregt.getString(rowIndex, "settleType"))){
				double domAmt = 0;
				domAmt = MathLib.round(payregt.getDouble(rowIndex, "amt") *payregt.getDouble(rowIndex, "invRate"), getAmtDecimal());//settle src t balance
				payregt.setValue(rowIndex, "domAmt", domAmt);
				
				// early discount amount check
				reCalEarlyDiscountAmt(rowIndex);
				
			}else{
				// Non-invoice rows value domAmt at the current rate, the same as curDomAmt.
				payregt.setValue(rowIndex, "domAmt", MathLib.round(payregt.getDouble(rowIndex, "amt")*payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
			}
		}
		
		// for Select All, untick rows whose allocated amount is zero
		if(fromSelectAll && payregt.getBoolean(rowIndex, "settle") && MathLib.round(payregt.getValueNum(rowIndex, "amt"), getAmtDecimal()) == 0)
			payregt.setValue(rowIndex, "settle", false);
	}
	
	/**
	 * Writes the leftover balance into one debit row whose amt is still zero. A zero balance
	 * leaves the row untouched.
	 */
	public void autoSettleBottomUp(int rowIndex) {
		// get netDebitAmt
		SqlTable payregdbt =  getDbt();
		if (payregdbt.getDouble(rowIndex, "amt") != 0)
			return;
		double ttlDebitAmt = calNetDebitAmt();
		
		// get netDepositAmt used
		double ttlDepositUsed = calcRateDepositUsed();

		// get netInvoiceAmt settled
		double ttlInvoiceSettled = calRateInvoiceSettled();
		
		// netDebitAmt + depositUsedAmt - netInvoiceAmt
		double balanceAmt = ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
		// greater than zero dr, less than zero cr
		if (balanceAmt > 0.0) {
			// A positive balance gives c_d -1 with drAmt, and a negative one gives c_d 1 with
			// crAmt. This is the reverse of how calNetDebitAmt reads c_d, so the row offsets the
			// balance.
			payregdbt.setValue(rowIndex, "c_d", -1);
			// For example, a balance of -780 at rate 7.8 gives amt 100 and crAmt 780.
			payregdbt.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(balanceAmt) / payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
			payregdbt.setValue(rowIndex, "drAmt", MathLib.round(payregdbt.getDouble(rowIndex, "amt")*payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
		}
		else if (balanceAmt < 0.0) {
			payregdbt.setValue(rowIndex, "c_d", 1);
			payregdbt.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(balanceAmt) / payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
			payregdbt.setValue(rowIndex, "crAmt", MathLib.round(payregdbt.getDouble(rowIndex, "amt")*payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
			
		}
	}
	
	// calculate rate deposit amount
	public double calcRateDepositUsed() { //payregdepo
		return calcRateDepositUsed(false);
	}
	
	/**
	 * Sums deposit usage with each row rounded to the amount decimals. Rows with no source
	 * transaction, a non-positive rate or a zero depoAmt are skipped. The one-argument form
	 * defaults to not requiring the apply tick.
	 */
	public double calcRateDepositUsed(boolean needApplyMark) { //payregdepo	
		double ttlDepositUsed = 0.0;
		
		SqlTable payregdepo =  getDepo();
		for (int i : payregdepo) {
			if (needApplyMark && !payregdepo.getBoolean(i, "apply")) 
				continue; 
			// The zero test here is on depoAmt, while calNetDepositUsed tests curDomDepoAmt.
			if (payregdepo.getLong(i, "sTranId") <= 0 ||
				payregdepo.getDouble(i, "rate") <= 0 ||	payregdepo.getDouble(i, "depoAmt") == 0) 
				continue;	 
			ttlDepositUsed += MathLib.round(payregdepo.getDouble(i, "curDomDepoAmt"), getAmtDecimal());		
		}			
		
		return 	ttlDepositUsed;
	}
	
	public double calRateInvoiceSettled() {
		return calRateInvoiceSettled(false);
	}
	
	/**
	 * Settled total per row is curDomAmt minus eDiscAmt, rounded. Without the flag, unticked rows
	 * are counted too.
	 */
	public double calRateInvoiceSettled(boolean needSettleMark) {
		double ttlInvoiceSettled = 0.0;
		SqlTable payregt =  getMainFooter();
		if (payregt != null && payregt.size() > 0) {
			for (int i : payregt) {
				if (needSettleMark && !payregt.getBoolean(i, "settle")) 
					continue; 				
				if (payregt.getLong(i, "curId") <= 0 || 
					payregt.getDouble(i, "rate") <= 0 || payregt.getDouble(i, "amt") == 0) 
					continue;
				
				// eDiscAmt is taken as stored here, while calNetInvoiceSettled subtracts
				// curDomEDiscAmt.
				ttlInvoiceSettled += MathLib.round(payregt.getDouble(i, "curDomAmt")-payregt.getDouble(i, "eDiscAmt"), getAmtDecimal());
			}
		}
		
		return ttlInvoiceSettled;		
	}
	
	/**
	 * Net credit from the debit rows. c_d > 0 adds crAmt and any other value subtracts drAmt. Rows
	 * without an account, currency, positive rate or amt are ignored.
	 */
	public double calNetDebitAmt() {
		double ttlDebitAmt = 0.0;
		SqlTable payregdbt =  getDbt();

		if (payregdbt != null && payregdbt.size() > 0) {
			for (int i=1; i<=payregdbt.size(); i++) {	
				if (payregdbt.getLong(i, "accId") <= 0 || payregdbt.getLong(i, "curId") <= 0||
					payregdbt.getDouble(i, "rate") <= 0 || payregdbt.getDouble(i, "amt") == 0) {
					continue;
				}
				if (payregdbt.getInteger(i, "c_d") > 0) {
					ttlDebitAmt += payregdbt.getDouble(i, "crAmt");
				} else {
					ttlDebitAmt -= payregdbt.getDouble(i, "drAmt");
				}
			}
		}
		
		return 	ttlDebitAmt;		
	}
	
	/**
	 * Unlike calcRateDepositUsed, this defaults to counting only applied rows and does not round
	 * each row.
	 */
	public double calNetDepositUsed() { //payregdepo
		return calNetDepositUsed(true);
	}
	
	public double calNetDepositUsed(boolean needApplyMark) { //payregdepo
		double ttlDepositUsed = 0.0;
		SqlTable payregdepo =  getDepo();
		if (payregdepo != null && payregdepo.size() > 0) {
			for (int i=1; i<=payregdepo.size(); i++) {
				if (needApplyMark && !payregdepo.getBoolean(i, "apply")) 
					continue; 
				if (payregdepo.getLong(i, "sTranId") <= 0 || 
					payregdepo.getDouble(i, "rate") <= 0 || payregdepo.getDouble(i, "curDomDepoAmt") == 0) 
					continue;
				
				ttlDepositUsed += payregdepo.getDouble(i, "curDomDepoAmt");								
			}
		}
		return 	ttlDepositUsed;
	}
	
	/**
	 * Defaults to counting only rows ticked settle, and does not round each row.
	 */
	public double calNetInvoiceSettled() {
		return calNetInvoiceSettled(true);
	}	
	
	public double calNetInvoiceSettled(boolean needSettleMark) {		
		double ttlInvoiceSettled = 0.0;
		SqlTable payregt =  getMainFooter();
		if (payregt != null && payregt.size() > 0) {			
			for (int i=1; i<=payregt.size(); i++) {
				if (needSettleMark && !payregt.getBoolean(i, "settle")) 
					continue; 				
				if (payregt.getLong(i, "curId") <= 0 || payregt.getDouble(i, "rate") <= 0 || payregt.getDouble(i, "curDomAmt") == 0) 
					continue;

				ttlInvoiceSettled += payregt.getDouble(i, "curDomAmt");
				ttlInvoiceSettled -= payregt.getDouble(i, "curDomEDiscAmt");
			}
		}
		return ttlInvoiceSettled;		
	}
	
	// update all summary table currency tran and dom amt
	private void changeHeaderCurrency(long curId) {
		double rate = getRate(curId);
		// set header level currency for all summary fields
        getMainData().setValue(1, "creditAmtCurId", curId);
        getMainData().setDouble(1, "creditAmtRate", rate);
        calCreditAmt();
        
        getMainData().setValue(1, "depoAppliedAmtCurId", curId);
        getMainData().setDouble(1, "depoAppliedAmtRate", rate);
        calDepoAppliedAmt();

        getMainData().setValue(1, "settledAmtCurId", curId);
        getMainData().setDouble(1, "settledAmtRate", rate);
        calSettledAmt();

        getMainData().setValue(1, "receivedAmtCurId", curId);
        getMainData().setDouble(1, "receivedAmtRate", rate);
        calReceivedAmt();

        // update series currency component in client side
        WebUtil.update(new String[] {getMTName() + "_creditAmtCurId",
            getMTName() + "_depoAppliedAmtCurId",
            getMTName() + "_settledAmtCurId",
            getMTName() + "_receivedAmtCurId"});
	}
	
	@Override
	public SqlTable getDepoApp() {
		return getEntity().getData("payregdepo");
	}

	@Override
	public SqlTable getSettlement() {
		return getEntity().getData("payregt");
	}

	@Override
	public void calc_netAmt() {	
		recalSummary();
	}

	@Override
	public void calc_chargeDiscount() {		

	}

	@Override
	public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
		super.afterFooterDupRow(tableName, orgIndex, tarIndex);
		// A duplicated debit row is marked not calculated, and totals are recomputed so the copy
		// is counted.
		if (MacUtil.isIn(tableName, new String[]{"payregdbt"})) {
			this.getDbt().setValue(tarIndex, "calculate", false);
			this.calc_netAmt();
		}
	}

	public void afterChangeFooterTDate(String tableName, int rowIndex) {
		this.afterChangeFooterTDate(tableName, rowIndex, null);
	}

	/**
	 * rateMap caches rates by "curId^v^date" across calls, so rows sharing a currency and date
	 * reuse one lookup. A null map means every row is looked up.
	 */
	public void afterChangeFooterTDate(String tableName, int rowIndex, Map<String, Double> rateMap) {
		if (tableName.equals("payregt")) {
			SqlTable payregt =  getMainFooter();
			// Deposit settlement rows with a source transaction keep their rate and are not
			// recalculated.
			if (!"deposit".equals(payregt.getString(rowIndex, "settleType")) ||	payregt.getLong(rowIndex, "sTranId") <= 0)  {
				Date tDate = (Date) getMainData().getValue(1, "tDate");
				String key = payregt.getLong(rowIndex, "curId") + "^v^" + DateLib.dateToString(tDate);
				if (rateMap != null && rateMap.containsKey(key)) {
					payregt.setValue(rowIndex, "rate", rateMap.get(key));
				} else {
					MacBeanUtil.setFooterRateField(getMainData(), payregt, getDomCurId(), "curId", "rate", "tDate", rowIndex);
				}
				// Only newly looked-up rates are added, so the first rate found for a key wins.
				if (rateMap != null && !rateMap.containsKey(key)) { rateMap.put(key, payregt.getValueNum(rowIndex, "rate")); }
				afterChagneFooterRate(tableName, payregt, rowIndex);
			}
		} else if (tableName.equals("payregdbt")) {
			SqlTable payregdbt =  getDbt();

			Date tDate = (Date) getMainData().getValue(1, "tDate");
			// chequeDate must be non-null here. A cheque dated after tDate takes its rate from the
			// cheque date.
			Date chequeDate = (Date) payregdbt.getValue(rowIndex, "chequeDate");
			boolean useCheQueDate = chequeDate.after(tDate);
			String dateField = useCheQueDate ? "chequeDate" : "tDate";
			String key = payregdbt.getLong(rowIndex, "curId") + "^v^" + DateLib.dateToString(useCheQueDate ? chequeDate : tDate);
			if (rateMap != null && rateMap.containsKey(key)) {
				payregdbt.setValue(rowIndex, "rate", rateMap.get(key));
			} else {
				MacBeanUtil.setFooterRateField(getMainData(), payregdbt, getDomCurId(), "curId", "rate", dateField, rowIndex);
			}
			if (rateMap != null && !rateMap.containsKey(key)) { rateMap.put(key, payregdbt.getValueNum(rowIndex, "rate")); }
			afterChagneFooterRate(tableName, payregdbt, rowIndex);
		} else if (tableName.equals("payregdepo")) {
			SqlTable payregdepo =  getDepo();

			Date tDate = (Date) getMainData().getValue(1, "tDate");
			String key = payregdepo.getLong(rowIndex, "curId") + "^v^" + DateLib.dateToString(tDate);
			if (rateMap != null && rateMap.containsKey(key)) {
				payregdepo.setValue(rowIndex, "rate", rateMap.get(key));
			} else {
				MacBeanUtil.setFooterRateField(getMainData(), payregdepo, getDomCurId(), "curId", "rate", "tDate", rowIndex);
			}
			if (rateMap != null && !rateMap.containsKey(key)) { rateMap.put(key, payregdepo.getValueNum(rowIndex, "rate")); }
			afterChagneFooterRate(tableName, payregdepo, rowIndex);
		}
	}

	/**
	 * Recomputes the domestic amounts of one footer row after its rate changed.
	 */
	public void afterChagneFooterRate(String tableName, SqlTable footer,int rowIndex) {

		if (tableName.equals("payregt")) {
			// For deposit settlements, invRate follows rate, so domAmt and curDomAmt come out
			// equal.
			if ("deposit".equals(footer.getString(rowIndex, "settleType"))) {//get value from rate
				footer.setValue(rowIndex, "invRate", footer.getValue(rowIndex,"rate"));// src t rate
				footer.setValue(rowIndex, "domAmt", MathLib.round(((Double) footer.getValue(rowIndex, "amt")) * footer.getDouble(rowIndex, "rate"), getAmtDecimal()));//settle src t balance
			}
			footer.setValue(rowIndex, "curDomAmt", MathLib.round(footer.getDouble(rowIndex, "amt") * footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
			footer.setValue(rowIndex, "curDomEDiscAmt", MathLib.round(((Double)footer.getValue(rowIndex, "eDiscAmt")).doubleValue()* footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
		} else if (tableName.equals("payregdbt")) {
			// c_d values other than 1 and -1 leave both domestic amounts unchanged.
			if (footer.getInteger(rowIndex, "c_d") == 1) {
				footer.setValue(rowIndex, "crAmt", MathLib.round(footer.getDouble(rowIndex, "amt")
						* footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
			} else if (footer.getInteger(rowIndex, "c_d") == -1) {
				footer.setValue(rowIndex, "drAmt", MathLib.round(footer.getDouble(rowIndex, "amt")
						* footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
			}
		} else if (tableName.equals("payregdepo")) {
			// Domestic amounts are recomputed unless manual editing is allowed and the row is
			// still within the tolerance level.
			if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), footer, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
				footer.setValue(rowIndex, "curDomDepoAmt", MathLib.round(footer.getDouble(rowIndex, "depoAmt")
						* footer.getDouble(rowIndex, "rate"), getAmtDecimal()));
			}
			if (!FinanceUtil.isAllowEditDomAmt(getBeId()) || (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), footer, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
				footer.setValue(rowIndex, "domDepoAmt", MathLib.round(footer.getDouble(rowIndex, "depoAmt")
						* footer.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
			}
		}
	}
	
	/**
	 * Row index held for the view between requests.
	 */
	public int currentRowIndex = 0;

	public int getCurrentRowIndex() {
		return currentRowIndex;
	}

	public void setCurrentRowIndex(int currentRowIndex) {
		this.currentRowIndex = currentRowIndex;
	}
}
