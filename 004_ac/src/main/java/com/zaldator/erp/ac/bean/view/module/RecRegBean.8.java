package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acRecReg")
@ViewScoped
public class RecRegBean extends MacAcCalcModuleBean {
	private int currentRowIndex = 0;
	private Date startDate;
	private Date endDate;
	private Date sDueDate;
	private Date eDueDate;
	private String sStaffCode;
	private String eStaffCode;
	private String curDepoAmtLabel = "";
	private String footerCurDomAmtLabel = "";
	private SqlTable debtorNameTable = new SqlTable();
	List<Long> accList = new ArrayList<>();
	private String sTranType = "";

	private void updateAccName() {
		SqlTable recregdbt = getDbt();
		SqlTable account = MacSqlTableLib.selectDistinctTable(recregdbt, "accId");
		if (account != null && account.size() > 0) {
			List<Long> idList = new ArrayList<>();
			for (int i = 1; i <= account.size(); ++i) {
				// Zero account ids are left out of the query, and the query is skipped entirely
				// when none remain.
				if (account.getLong(i, "accId") != 0L) {
					idList.add(account.getLong(i, "accId"));
				}
			}
			if (idList.size() > 0) {
				List<String> extraFields = ListLib.newList();
				extraFields.add("curId");
				SqlTable accList = ErpQueryUtil.searchData("nGroupAcc", idList, extraFields);
				// Account rows are indexed by id so each footer row finds its account with one
				// seek; a seek result of zero or less means no match.
				TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
                    public String getIndexKey() {
                        return this.src.getValueStr(this.srcRow, "id");
                    }
                };
				accStaticIndex.action();
				int accIndex = 0;
				for (int i = 1; i <= recregdbt.size(); ++i) {
					accIndex = accStaticIndex.seek(recregdbt.getValueStr(i, "accId"));
					if (accIndex > 0) {
						recregdbt.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
						// An account with its own currency marks the row as having a fixed
						// currency.
						if (accList.getLong(accIndex, "curId") != 0L) {
							recregdbt.setValue(i, "isFixedCur", true);
						}
					}
				}
			}
		}
	}

	private void updateSlmDesc() {
		SqlTable recregdbt = getDbt();
		SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(recregdbt, "slmId");
		if (slmInfo != null && slmInfo.size() > 0) {
			List<Long> idList = new ArrayList<>();
			for (int i = 1; i <= slmInfo.size(); ++i) {
				// Zero ids are left out of the settlement-method query.
				if (slmInfo.getLong(i, "slmId") != 0L) {
					idList.add(slmInfo.getLong(i, "slmId"));
				}
			}
			if (idList.size() > 0) {
				SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);
				TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList) {
                    public String getIndexKey() {
                        return this.src.getValueStr(this.srcRow, "id");
                    }
                };
				slmStaticIndex.action();
				int slmIndex = 0;
				for (int i = 1; i <= recregdbt.size(); ++i) {
					slmIndex = slmStaticIndex.seek(recregdbt.getValueStr(i, "slmId"));
					if (slmIndex > 0) {
						recregdbt.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
					}
				}
			}
		}
	}

	public void clearMainFooter(int rowIndex) {
		this.clearMainFooter(rowIndex, false);
	}

	public void clearMainFooter(int rowIndex, boolean clearStranType) {
		SqlTable recregt = this.getMainFooter();
		recregt.setValue(rowIndex, "settle", false);
		recregt.setValue(rowIndex, "sTranId", 0L);
		recregt.setValue(rowIndex, "sTranTypeMess", "");
		recregt.setValue(rowIndex, "srcAIId", 0L);
		recregt.setValue(rowIndex, "lot", "");
		recregt.setValue(rowIndex, "invDate", DateLib.getEmptyTime());
		recregt.setValue(rowIndex, "cpDate", DateLib.getEmptyTime());
		recregt.setValue(rowIndex, "curId", 0);
		recregt.setValue(rowIndex, "invRate", 0);
		recregt.setValue(rowIndex, "rate", 0);
		recregt.setValue(rowIndex, "invNetAmt", 0);
		recregt.setValue(rowIndex, "paidAmt", 0);
		recregt.setValue(rowIndex, "bal", 0);
		recregt.setValue(rowIndex, "amt", 0);
		recregt.setValue(rowIndex, "domAmt", 0);
		recregt.setValue(rowIndex, "curDomAmt", 0);
		recregt.setValue(rowIndex, "eDiscAmtMax", 0);
		recregt.setValue(rowIndex, "eDiscAmtUsed", 0);
		recregt.setValue(rowIndex, "eDiscAmtAvail", 0);
		recregt.setValue(rowIndex, "eDiscAmt", 0);
		recregt.setValue(rowIndex, "domEDiscAmt", 0);
		recregt.setValue(rowIndex, "curDomEDiscAmt", 0);
		// The default transaction type is reloaded only when asked for; otherwise the row keeps
		// its current type.
		if (clearStranType) {
			this.loadDefaultTranType("recregt", rowIndex);
		}

	}
	
	// Flags deposit rows that are already referenced by applied-deposit records of this document
	private void chkReferencedDepositSettlement() {
		List<String> depoTableList = FinanceUtil.getARDepoAppliedTableName();
		SqlTable recregt = this.getMainFooter();
		long id = getMainData().getLong(1, "id");
		String sorList = "";
		for(int i = 1; i <= recregt.size(); i++) {
			if("deposit".equals(recregt.getString(i, "settleType"))) {
				sorList += ("".equals(sorList)? "" : ", ") + recregt.getLong(i, "sTranId" );
			}
		}
		if("".equals(sorList)) return;
		// The condition lists the source ids of every deposit row; it is built only when at least
		// one deposit row exists, because an empty list would not form valid SQL.
		String cond = "sTranId = " + id + " and sorId in ( " + sorList + " )";
		SqlTable myUsedRecord = null;
		for(String depoTable : depoTableList) {
			myUsedRecord = ErpQueryUtil.searchDataByCond(depoTable, cond);	
			if(myUsedRecord!= null && myUsedRecord.size() > 0) {
				for(int i = 1; i <= recregt.size(); i++) {
					if("deposit".equals(recregt.getString(i, "settleType"))) {
						// A match needs the document id, source id and lot all equal; the seek
						// returns -1 when no record matches.
						int rec = MacSqlTableLib.seek(myUsedRecord, new String[] {"sTranId" , "sorId" , "lot" }, recregt, new String[] {"hId" , "sTranId" , "lot" }, i);
						if(rec != -1){
							recregt.setBoolean(i, "isRef", true);
						}
					}
				}	
			}
		}
	}

	public void autoLoadArInvoice() {
		startDate = DateLib.getEmptyTime();
		endDate = (Date)this.getMainData().getValue(1, "tDate");
		sDueDate = DateLib.getEmptyTime();
		eDueDate = DateLib.getMaxDate();
		sStaffCode = "";
		eStaffCode = "";
		sTranType = "";
		EditTable eTable = (EditTable)WebUtil.findComponent("recregt");
		int rowIndex = 1;
		currentRowIndex = rowIndex;
		// Outstanding invoices and then deposit balances are loaded, dropping records the user has
		// no access right to, before the totals are recalculated.
		SqlTable OSInvoiceList = this.removeRecordWithoutAccessRight(this.load_outstandingInvoice());
		if(OSInvoiceList != null && OSInvoiceList.size() > 0){
			this.assign_footer(eTable, OSInvoiceList);
		}
		SqlTable depositList = this.removeRecordWithoutAccessRight(this.load_depositBalance());
		if(depositList != null && depositList.size() > 0){
			this.assign_depositfooter(eTable, depositList);
		}
		// Received, settled and suspense amounts are recalculated in this order after loading,
		// because later totals depend on earlier ones.
		this.calReceivedAmt();
		this.calSettledAmt();
		this.calSuspenseAmt();
		// The table is not reloaded when the call comes from inter-account editing.
		if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
			MacWebUtil.reloadEditTable("recregt");
		}
	}

	public void autoLoadDepoUtilised() {
		EditTable eTable = (EditTable)WebUtil.findComponent("recregdepo");
		int rowIndex = 1;
		currentRowIndex = rowIndex;
		SqlTable OSDepoUtilised = this.removeRecordWithoutAccessRight(this.load_depositReceipt());
		if(OSDepoUtilised != null && OSDepoUtilised.size() > 0){
			this.assign_depofooter(eTable, OSDepoUtilised);
		}
		// The applied deposit amount is recalculated first, since the received, settled and
		// suspense totals use it.
		this.calDepoAppliedAmt();
		this.calReceivedAmt();
		this.calSettledAmt();
		this.calSuspenseAmt();
		if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
			MacWebUtil.reloadEditTable("recregdepo");
		}
	}

	public String getDebtorName(String aiTypeName, long id) {
		// Names already looked up are cached per AI type and id, so repeated calls for the same
		// debtor skip the query.
		if (this.debtorNameTable != null && this.debtorNameTable.size() > 0) {
			for (int i = 1; i <= this.debtorNameTable.size(); ++i) {
				String curAIType = this.debtorNameTable.getString(i, "AIType");
				long curId = this.debtorNameTable.getLong(i, "id");
				if (curAIType.equals(aiTypeName) && curId == id) {
					return this.debtorNameTable.getString(i, "desc");
				}
			}
		}
		AIType AIType1 = AITypeUtil.getAIType(aiTypeName);
		if (AIType1 == null) {
			return "";
		} else {
			String keyLookupType = AIType1.getFooterLookupType();
			List<FormatCond> conds = ListLib.newList();
			conds.add(ErpQueryUtil.simpleCond("id", "=", id + ""));
			SqlTable debtorInfo = ErpQueryUtil.searchWsData(keyLookupType, null, conds);
			// Only a found debtor is cached; a miss returns an empty string and is queried again
			// on the next call.
			if (debtorInfo != null && debtorInfo.size() > 0) {
				this.debtorNameTable.addRow();
				this.debtorNameTable.setValue(this.debtorNameTable.size(), "AIType", aiTypeName);
				this.debtorNameTable.setValue(this.debtorNameTable.size(), "id", id);
				this.debtorNameTable.setValue(this.debtorNameTable.size(), "code", debtorInfo.getString(1, "code"));
				this.debtorNameTable.setValue(this.debtorNameTable.size(), "desc", debtorInfo.getString(1, "desc__lang"));

				return this.debtorNameTable.getString(this.debtorNameTable.size(), "desc");
			}
		}
		return "";
	}

	private void assign_header(SqlTable resultSet) {
		// Only the first distinct AI type and id of the result is used to fill the header.
		SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, new String[] { "AIType", "AIId" });
		if (aiDistinctTable != null && aiDistinctTable.size() > 0) {
			String aiType = aiDistinctTable.getString(1, "AIType");
			long aiId = aiDistinctTable.getLong(1, "AIId");
			// A non-positive AI id leaves the header unchanged.
			if (aiId > 0L) {
				String fromModuleName = this.getMainData().getValueStr(1, "AIType");
				String toModuleName = aiType;
				this.assignAIType(fromModuleName, toModuleName);
				this.getMainData().setValue(1, "AIType", aiType);
				this.getMainData().setValue(1, "AIId", aiId);
				WebUtil.update(new String[] { this.getMTName() + "_AIType", this.getMTName() + "_AIId" });
				if ("cus".equals(aiType)) {
					this.assign_cus(aiId, false);
				} else if ("ven".equals(aiType)) {
					this.assign_ven(aiId, false);
				}
			}
		}
	}

	private void reCalEarlyDiscountAmt(int rowIndex) {
		SqlTable recregt = this.getMainFooter();
		// The early discount applies only while the discount date is on or after the document
		// date.
		if (recregt.getValue(rowIndex, "cpDate") != null
				&& ((Date) recregt.getValue(rowIndex, "cpDate")).compareTo((Date) this.getMainData().getValue(1, "tDate")) >= 0) {
			// The discount is the settled amount times the percentage rate, e.g. 1000 at 2.5 gives
			// 25.00, and it is capped by the remaining available discount.
			double eDiscAmt = MathLib.round(
					recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "eDiscRate") / 100.0,
					this.getAmtDecimal());
			// A positive available discount is an upper bound; when it is zero or negative the
			// larger of the two is kept instead, so a negative amount is never pushed below it.
			if (recregt.getDouble(rowIndex, "eDiscAmtAvail") > 0.0) {
				recregt.setValue(rowIndex, "eDiscAmt", MathLib.min(
						new Number[] { eDiscAmt, recregt.getDouble(rowIndex, "eDiscAmtAvail") }));
			} else {
				recregt.setValue(rowIndex, "eDiscAmt", MathLib.max(
						new Number[] { eDiscAmt, recregt.getDouble(rowIndex, "eDiscAmtAvail") }));
			}

			recregt.setValue(rowIndex, "domEDiscAmt", 
					MathLib.round((double) recregt.getValue( rowIndex, "eDiscAmt") * recregt.getDouble(rowIndex, "invRate"), 
							this.getAmtDecimal()));
			recregt.setValue(rowIndex, "curDomEDiscAmt", 
					MathLib.round((double) recregt.getValue( rowIndex, "eDiscAmt") * recregt.getDouble(rowIndex, "rate"), 
							this.getAmtDecimal()));
		}
	}

	public String getFooterCurDomAmtLabel() {
		return this.footerCurDomAmtLabel;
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
	
	public void handleSettle(int rowIndex){
		this.handleSettle(rowIndex, false);
	}
	
	private void handleSettle(int rowIndex, boolean fromSelectAll) {
		SqlTable recregt = this.getMainFooter();
		if (recregt.getBoolean(rowIndex, "settle")) {
			// A row with no balance is only auto-settled when it is a deposit row without a source
			// transaction type.
			if (recregt.getDouble(rowIndex, "bal") != 0.0
					|| recregt.getValueStr(rowIndex, "settleType").equals("deposit")
							&& recregt.getValueStr(rowIndex, "sTranType").isEmpty()) {
				this.autoSettleTopDown(rowIndex, fromSelectAll);
				reCalEarlyDiscountAmt(rowIndex);
			}
		} else {
			// Unticking a row clears every amount and discount it carried, in all three
			// currencies.
			recregt.setDouble(rowIndex, "amt", 0.0);
			recregt.setDouble(rowIndex, "domAmt", 0.0);
			recregt.setDouble(rowIndex, "curDomAmt", 0.0);
			recregt.setDouble(rowIndex, "eDiscAmt", 0.0);
			recregt.setDouble(rowIndex, "domEDiscAmt", 0.0);
			recregt.setDouble(rowIndex, "curDomEDiscAmt", 0.0);
		}
	}

	public void autoSettleTopDown(int rowIndex) {
		this.autoSettleTopDown(rowIndex, false);
	}

	private void autoSettleTopDown(int rowIndex, boolean fromSelectAll) {
		SqlTable recregt = this.getMainFooter();
		// A row that already has an amount is left untouched, so reapplying never overwrites a
		// user-entered value.
		if (recregt.getDouble(rowIndex, "amt") != 0.0)
			return;
		double ttlDebitAmt = calNetDebitAmt();
		double ttlDepositUsed = calcRateDepositUsed(true);
		boolean fullySettle = false;
		// The full-settle path is taken when the net debit plus applied deposits is not positive,
		// so rows are settled without any cap.
		if (ttlDebitAmt + ttlDepositUsed > 0.0) {
			double ttlInvoiceSettled = calRateInvoiceSettled(true);
			double availBal = ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
			// Nothing is left to allocate, so a positive-balance row gets a zero amount; when
			// called from select-all the row is then left at zero instead of being settled in
			// full.
			if (availBal <= 0.0 && recregt.getDouble(rowIndex, "bal") > 0) {
				recregt.setValue(rowIndex, "amt", 0);
				recregt.setValue(rowIndex, "curDomAmt", 0);
				recregt.setValue(rowIndex, "domAmt", 0);
				fullySettle = true;
				if (fromSelectAll)
					fullySettle = false;
			} else {
				if (recregt.getValue(rowIndex, "cpDate") != null
						&& ((Date) recregt.getValue(rowIndex, "cpDate"))
								.compareTo((Date) this.getMainData().getValue(1, "tDate")) >= 0) {
					// When the row is still inside its early-payment window, the available balance
					// is grossed up so the amount settled plus its early discount fits the
					// balance; e.g. 98 available at a 2% rate becomes 98 / 0.98 = 100.
					availBal /= 1 - recregt.getDouble(rowIndex, "eDiscRate") / 100.0;
				}
				double amt = MathLib.round(recregt.getDouble(rowIndex, "bal") * recregt.getDouble(rowIndex, "rate"),
						this.getAmtDecimal());
				boolean noSourceDepo = recregt.getValueStr(rowIndex, "settleType").equals("deposit") && recregt.getValueStr(rowIndex, "sTranType").isEmpty();
				// A row is settled in full only when its whole balance, converted at the row rate,
				// fits the available balance; a deposit row with no source transaction type is
				// always given just the available balance.
				if (!(amt > availBal) && !noSourceDepo) {
					fullySettle = true;
				} else {
					// The available balance is in the rate-converted currency, so it is divided
					// back by the row rate to get the row amount; e.g. 500 available at rate 2
					// gives an amount of 250.
					recregt.setValue(rowIndex, "amt",
							MathLib.round(availBal / recregt.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
					recregt.setValue(rowIndex, "curDomAmt",
							MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"),
									this.getAmtDecimal()));
					// Invoice rows take their domestic amount at the invoice rate; other rows
					// reuse the amount converted at the current rate.
					if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
						recregt.setValue(rowIndex, "domAmt", MathLib.round(
								recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"),
								this.getAmtDecimal()));
					} else {
						recregt.setValue(rowIndex, "domAmt", recregt.getDouble(rowIndex, "curDomAmt"));
					}
				}
			}
		} else {
			fullySettle = true;
		}
		if (fullySettle) {
			recregt.setValue(rowIndex, "amt", recregt.getDouble(rowIndex, "bal"));
			recregt.setValue(rowIndex, "curDomAmt",
					MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"),
							this.getAmtDecimal()));
			if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
				double domAmt = 0.0;
				domAmt = MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"),
						this.getAmtDecimal());
				recregt.setValue(rowIndex, "domAmt", domAmt);
				reCalEarlyDiscountAmt(rowIndex);
			} else {
				recregt.setValue(rowIndex, "domAmt",
						MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"),
								this.getAmtDecimal()));
			}
		}

		// When selecting all, untick rows whose settled amount rounds to 0
		if (fromSelectAll && recregt.getBoolean(rowIndex, "settle") && MathLib.round(recregt.getValueNum(rowIndex, "amt"), getAmtDecimal()) == 0){
			recregt.setValue(rowIndex, "settle", false);	
		}
	}

	public void autoSettleBottomUp(int rowIndex) {
		SqlTable recregdbt = this.getDbt();
		// A row that already has an amount is not recalculated.
		if (recregdbt.getDouble(rowIndex, "amt") != 0.0) {
			return;
		}
		double ttlDebitAmt = this.calNetDebitAmt();
		double ttlDepositUsed = this.calcRateDepositUsed();
		double ttlInvoiceSettled = this.calRateInvoiceSettled();
		// The difference between debits plus deposits and settled invoices goes to this row as a
		// credit (c_d = 1) when positive or a debit (c_d = -1) when negative; a zero difference
		// leaves the row unchanged.
		double balanceAmt = ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
		if (balanceAmt > 0.0) {
			recregdbt.setValue(rowIndex, "c_d", 1);
			recregdbt.setValue(rowIndex, "amt",
					MathLib.round(MathLib.abs(balanceAmt) / recregdbt.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
			recregdbt.setValue(rowIndex, "crAmt",
					MathLib.abs(MathLib.round(
							recregdbt.getValueNum(rowIndex, "amt") * recregdbt.getDouble(rowIndex, "rate"), this.getAmtDecimal())));
		} else if (balanceAmt < 0.0) {
			recregdbt.setValue(rowIndex, "c_d", -1);
			recregdbt.setValue(rowIndex, "amt",
					MathLib.round(MathLib.abs(balanceAmt) / recregdbt.getDouble(rowIndex, "rate"), this.getAmtDecimal()));
			recregdbt.setValue(rowIndex, "drAmt",
					MathLib.abs(MathLib.round(
							recregdbt.getValueNum(rowIndex, "amt") * recregdbt.getDouble(rowIndex, "rate"), this.getAmtDecimal())));
		}
	}
	
	public double calcRateDepositUsed() {
		return this.calcRateDepositUsed(false);
	}
	public double calcRateDepositUsed(boolean needApplyMark) {
		double ttlDepositUsed = 0.0;
		SqlTable recregdepo = this.getDepo();
		for(int i : recregdepo){
			// When the apply mark is required, only deposit rows ticked to apply are counted.
			if(needApplyMark && !recregdepo.getBoolean(i, "apply")){
				continue;
			}
			// Rows without a source transaction, with a non-positive rate, or with no deposit
			// amount are skipped, so they never count toward the deposit used.
			if(recregdepo.getLong(i, "sTranId") <= 0 || recregdepo.getDouble( i, "rate" ) <= 0 || recregdepo.getDouble(i, "depoAmt") == 0) continue;
			ttlDepositUsed += 
					MathLib.round((double) recregdepo.getDouble(i, "curDomDepoAmt"), this.getAmtDecimal());
		}
		return ttlDepositUsed;
	}
	
	public double calRateInvoiceSettled() {
		return this.calRateInvoiceSettled(false);
	}	
}
