/*
 * Runs before-save and before-delete checks for three journal-style modules, "jl", "extjl" and
 * "acBudget", whose detail rows sit in tables "t", "extt" and "acbudt". Each method reads the
 * module's header (row 1 of the main data) and detail table from the parameter's SqlEntity and
 * returns null to pass, or one or more CheckMsg objects with locators that point at failing cells.
 * Several checks also fill in row fields that other checks later read: rate, amt, domAmt, c_d,
 * tDate, the period ids, jlTypeId and isMainAccPrdExtra. Their checkOrder values (-10, 10, 30, 50,
 * 90) set that sequence, so checkData's balance sum uses the c_d and domAmt values that
 * validateValue has already filled.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.JlLocal;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.AccPeriodUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no state. Every check works only on the entity, module and JSON options carried by its
 * parameter.
 */
public class JlChecker {

	/**
	 * Runs at checkOrder -10, the lowest in this class, so a domestic-currency row's rate is set
	 * to 1 before validateValue treats a zero rate as invalid. For a module other than the three,
	 * t stays an empty table and the loop does nothing.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -10)
	public CheckMsg setDomRate(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable t = new SqlTable();
		if(param.getModule().equals("jl")) {
			t = entity.getData("t");
		} else if(param.getModule().equals("extjl")) {
			t = entity.getData("extt");
		} else if(param.getModule().equals("acBudget")) {
			t = entity.getData("acbudt");
		}
		long beId = entity.getMainData().getLong(1, "beId");
		for (int rec = 1; rec <= t.size(); rec++) {
			// Only rows with rate exactly 0 in the business entity's domestic currency change. For
			// example, if the domestic currency id is 5, a row with curId 5 and rate 0 gets rate
			// 1, while a row with curId 7 and rate 0 keeps 0 and is flagged later.
			if (t.getDouble(rec, "rate") == 0 && t.getLong(rec, "curId") == MacUtil.getDomCurId(beId)) {
				t.setValue(rec, "rate", 1);
			}
		}
		return null;
	}

	/**
	 * Checks that the journal balances. Rows are grouped by date and period ids, plus virDeptId
	 * when virtual-department balancing is on, and domAmt times c_d is summed in each group. Any
	 * group whose sum is not zero stops the save, except an acBudget whose business entity allows
	 * unbalanced budgets, which gets a passing warning instead.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 90)
	public CheckMsg checkData(SeSaveParam param) {
		CheckMsg msg = null;
		SqlEntity entity = param.getSqlEntity();
		SqlTable t = new SqlTable();
		if(param.getModule().equals("jl")) {
			t = entity.getData("t");
		} else if(param.getModule().equals("extjl")) {
			t = entity.getData("extt");
		} else if(param.getModule().equals("acBudget")) {
			t = entity.getData("acbudt");
		}
		// A missing or empty detail table passes without further checks.
		if(t == null || t.size() == 0) {
			return msg;
		}
		long beId = entity.getMainData().getLong(1, "beId");
		boolean monthlyPeriodEnable = false;
		boolean weeklyPeriodEnable = false;
		// The period setting is cached per beId, and only its first row's flags are read. With no
		// setting, both flags stay false and rows get no period ids here.
		SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
		if (accPrdSetting != null && accPrdSetting.size() > 0) {
			monthlyPeriodEnable = accPrdSetting.getBoolean(1, "monthlyEnable");
			weeklyPeriodEnable = accPrdSetting.getBoolean(1, "weeklyEnable");
		}
		for (int rec = 1; rec <= t.size(); rec++) {
			// A row with no date inherits the header's tDate before it is grouped by date below.
			if(StringLib.isEmpty(t.getValueStr(rec, "tDate")) || DateLib.isEmptyDate((Date) t.getValue(rec, "tDate"))) {
				t.setValue(rec, "tDate", entity.getMainData().getValue(1, "tDate"));
			}
			if(monthlyPeriodEnable || weeklyPeriodEnable) {
				Date myDate = (Date)t.getValue(rec, "tDate");
				SqlTable myTable = MacUtil.getAccprdTable(beId, myDate);
				if(myTable != null && myTable.size()>0) {
					// Only a zero period id is filled, so an id already on the row is kept.
					if(monthlyPeriodEnable && t.getLong(rec, "monthlyPeriodId") == 0) {
						t.setValue(rec, "monthlyPeriodId", myTable.getLong(1, "monthlyPeriodId"));
					}
					if(weeklyPeriodEnable && t.getLong(rec, "weeklyPeriodId") == 0) {
						t.setValue(rec, "weeklyPeriodId", myTable.getLong(1, "weeklyPeriodId"));
					}
				}
			}
		}
		String[] keys = FinanceUtil.useVirDeptJlBal(beId) 
				? new String[]{"tDate", "monthlyPeriodId", "weeklyPeriodId", "virDeptId"}
				: new String[]{"tDate", "monthlyPeriodId", "weeklyPeriodId"}; 
		// Yields one row per distinct key combination. These are the balance groups.
		SqlTable tempT = MacSqlTableLib.selectDistinctTable(t, keys);

		if(tempT==null) return null;
		tempT.addField(new SqlTableField("amt",Double.class));

		// The index is keyed by the same getKeyStr string built from the same keys, so seeking a
		// detail row's key string returns the row number of its group.
		TableStaticIndexAdapter tempTStaticIndex = new TableStaticIndexAdapter(tempT) {
			public String getIndexKey() {
				return MacUtil.getKeyStr(src, srcRow, keys);
			}
		};
		tempTStaticIndex.action();

		for (int rec=1;rec <= t.size();rec++){
			int i = tempTStaticIndex.seek(MacUtil.getKeyStr(t, rec, keys));
			if (i > 0) {
				// The sign comes from c_d, which validateValue sets to 1 or -1. For example, two
				// rows on the same date with domAmt 100 and c_d 1, and domAmt 100 and c_d -1, sum
				// to 0. Each step is rounded to the amount decimals of the row's beId.
				tempT.setValue(i,"amt", MathLib.round(tempT.getDouble(i, "amt")+t.getDouble(rec, "domAmt")*t.getInteger(rec, "c_d"), MacUtil.getAmtDecimal(t.getLong(rec, "beId") )));
			}
		}

		ITableDelete delete = new TableDeleteAdapter(tempT){
			public boolean condition() {
				// Rounds to 4 places so floating-point residue such as 1e-10 counts as zero.
				// Balanced groups are then removed, and only unbalanced ones remain.
				return MathLib.round(tempT.getDouble(srcRow, "amt"), 4)==0;	
			}
		};
		delete.action();


		// Any group left after the deletion means at least one date or period combination does not
		// balance.
		if(tempT!=null && tempT.size()>0) {
			String message = CawGlobal.getMess(FinanceUtil.useVirDeptJlBal(beId) ? "ce01_ac.jlBalanceError2" : "ce01_ac.jlBalanceError");

			msg = new CheckMsg();
			msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE,message);

			msg.setInfo_desc(message);

			// For acBudget, when FinanceUtil.saveImbalBudget allows it, the failure is replaced by
			// a warning marked as passed, so the save continues.
			if (param.getModule().equals("acBudget") && FinanceUtil.saveImbalBudget(beId)) {
				message = CawGlobal.getMess(FinanceUtil.useVirDeptJlBal(beId) ? "ce01_ac.jlBalanceWarning2" : "ce01_ac.jlBalanceWarning");
				msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, message);

				msg.setType(MsgType.Warning);
				msg.setInfo_desc(message);
				msg.setPass(true);
			}
		}
		return msg;
	}

	/**
	 * Checks that each row whose account has a fixed currency uses that currency. It returns one
	 * failure per mismatched row, located on its accId cell, or a single NULL_EXCEPTION message
	 * when the journal EJB cannot be reached.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public List<CheckMsg> checkAccCur(SeCurdParam param){

		List<CheckMsg> msgs = new ArrayList<CheckMsg>();

		JlLocal search = FinanceCheckerUtil.getJlEJB();
		if (search == null){
			msgs.add(CheckMsgLib.createMsg(CawError.NULL_EXCEPTION,"JlLocal is can not access"));
			return msgs;
		}
		SqlEntity entity = ((SeSaveParam)param).getSqlEntity();
		SqlTable maint = entity.getMainData();
		
		SqlTable t = new SqlTable();
		String tableName="";
		if(param.getModule().equals("jl")) {
			tableName = "t";
		} else if(param.getModule().equals("extjl")) {
			tableName = "extt";
		} else if(param.getModule().equals("acBudget")) {
			tableName = "acbudt";
		}
		// An unknown module leaves tableName empty and t an empty table, so the check passes.
		if(!tableName.isEmpty()) {
			t = entity.getData(tableName);
		}
		
		if(t == null || t.size() == 0) {
			return null;
		}

		long beId = maint.getLong(1,"beId");
		// The user id stays 0 when no user is in the current context.
		long uId =0;
		UserDto user = CawContext.getUser();
		if (user != null){
			uId = user.getUid();
		}
		// The rows' account ids are serialised as XML and passed, with beId and the user id, to
		// getAccInfo. Only the first result table is used.
		String accList = MacXMLUtil.buildXmlString(t,new String[]{"accId"});
		List<SqlTable> results = search.getAccInfo(beId,uId,accList);

		SqlTable accTable = null;
		if (results != null && results.size()>0){
			accTable = results.get(0);
		}
		// With no account information returned, nothing can be compared and the empty list passes.
		if (accTable==null || accTable.size()==0)
			return msgs;

		TableStaticIndexAdapter accTableIndex = new TableStaticIndexAdapter(accTable) {

			@Override
			public String getIndexKey() {
				// Indexes account rows by accId string so each detail row finds its account by the
				// same string form.
				return src.getValueStr(srcRow, "accId");
			}
		}; 
		accTableIndex.action();

		for (int i=1; i<=t.size(); i++){
			int myIndex = accTableIndex.seek(t.getValueStr(i, "accId"));
			if (myIndex >0){
				// An account curId of 0 means the account accepts any currency. Only a non-zero
				// curId that differs from the row's is reported.
				if (accTable.getLong(myIndex, "curId")!=0 && t.getLong(i, "curId") != accTable.getLong(myIndex, "curId")){
					String message = CawGlobal.getMess("ce01_ac.jlChkCur") + " : "+ accTable.getString(myIndex, "accCode");
					CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE,message);
					msg.setPass(false);
					msg.setInfo_desc(message);
					MsgLocator locator = new MsgLocator(tableName,"accId");
					locator.setRow(i);
					msg.getLocators().add(locator);
					msgs.add(msg);
				}
			}
		}

		return msgs;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 50)
	public CheckMsg validateValue(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();

		String footerName = "t";
		SqlTable t = new SqlTable();
		if(param.getModule().equals("jl")) {
			footerName = "t";
		} else if(param.getModule().equals("extjl")) {
			footerName = "extt";
		} else if(param.getModule().equals("acBudget")) {
			footerName = "acbudt";
		}
		long beId = mainData.getLong(1, "beId");
		
		t = entity.getData(footerName);

		CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess(CawGlobal.getDDTable(footerName).getColumn().get("amt").getMess()));

		for (int i=1; i<=t.size();i++){

			// Amount and rate rules apply only to rows where amt or rate is non-zero. A row with
			// both 0 skips them.
			if (t.getDouble(i, "amt")!=0 || t.getDouble(i, "rate")!=0) {

				if((t.getDouble(i, "amt")==0)){//accept domAmt as amt

					if(t.getDouble(i, "domAmt")!=0 && t.getDouble(i, "rate")!=0){	
						// Derives amt from domAmt when only domAmt and rate are given. For
						// example, domAmt 78 and rate 7.8 give amt 10, rounded to the entity's
						// amount decimals. Otherwise the amt cell is flagged.
						t.setValue(i, "amt", MathLib.round(t.getDouble(i, "domAmt")/t.getDouble(i, "rate"), MacUtil.getAmtDecimal(mainData.getLong(1, "beId"))));
					} else {
						MsgLocator loc = new MsgLocator();
						loc.setTableName(footerName);
						loc.setColName("amt");
						loc.setRow(i);
						msg.getLocators().add(loc);
					}
				} 
				// A zero or negative rate is flagged even when amt was just derived.
				if (t.getDouble(i, "rate") <= 0){
					MsgLocator loc = new MsgLocator();
					loc.setTableName(footerName);
					loc.setColName("rate");
					loc.setRow(i);
					msg.getLocators().add(loc);
				}
			}

			// c_d 0 means the sign is carried in amt. For example, amt -50 becomes c_d -1 and amt
			// 50. An amt of 0 gets c_d -1.
			if(t.getInteger(i, "c_d")==0){
				if(t.getDouble(i, "amt")>0){
					t.setValue(i, "c_d", 1);
				}else{
					t.setValue(i, "c_d", -1);
				}
				t.setValue(i, "amt", MathLib.abs(t.getDouble(i, "amt")));
			}
			if(param.getModule().equals("jl") && t.getDouble(i, "domAmt")==0){
				// A zero domAmt is derived as amt times rate. For example, amt 10 at rate 7.8
				// gives 78.
				t.setValue(i, "domAmt", MathLib.round(t.getDouble(i, "amt")*t.getDouble(i, "rate") , MacUtil.getAmtDecimal(mainData.getLong(1, "beId"))) );
			}
			if(t.getDouble(i, "domAmt")==0){
				t.setValue(i, "domAmt", MathLib.round(t.getDouble(i, "amt")*t.getDouble(i, "rate") , MacUtil.getAmtDecimal(mainData.getLong(1, "beId"))) );
			}

			//check balance domAmt = amt*rate
			if (t.getDouble(i, "amt")!=0 || t.getDouble(i, "rate")!=0) {
				double domAmt = t.getDouble(i, "domAmt");
				double rate = t.getDouble(i, "rate");
				double amt = t.getDouble(i, "amt");
				// The tolerance comparison of domAmt against amt times rate is skipped only when
				// the JSON flag isFromYearEndPosting is present and true.
				if (!param.getJsonParam().containsKey("isFromYearEndPosting") || !param.getJsonParam().getBooleanValue("isFromYearEndPosting")) {
					if (FinanceUtil.isExceedTolerenceLevel(beId,amt,rate,domAmt)){

						MsgLocator loc = new MsgLocator();
						loc.setTableName(footerName);
						loc.setColName("amt");
						loc.setRow(i);
						msg.getLocators().add(loc);

					}
				}

			}
		}

		// Returns the message only if some cell was flagged, so a fully valid table passes with
		// null.
		if(msg.getLocators().size()>0){
			return msg;
		}

		return null;
	}
	
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10)
	public CheckMsg assignJournalType(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();

		String footerName = "t";
		SqlTable t = new SqlTable();
		if(param.getModule().equals("jl")) {
			footerName = "t";
		} else if(param.getModule().equals("extjl")) {
			footerName = "extt";
		} else if(param.getModule().equals("acBudget")) {
			footerName = "acbudt";
		}
		
		t = entity.getData(footerName);
		// a budget's header has no journal type
		long jlTypeId = mainData.isFieldExist("doctypeId") ? mainData.getLong(1, "doctypeId") : 0;
		// Overwrites jlTypeId on every row, including a value already present, so all rows carry
		// the header's type.
		for (int i=1; i<=t.size();i++){
			t.setLong(i, "jlTypeId", jlTypeId);
		}
		
		return null;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 30, actionBreaker = true)
	public CheckMsg checkAndMapAccPeriod(SeSaveParam param) {
		CheckMsg msg = null;

		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();

		String footerName = "t";
		SqlTable t = new SqlTable();
		if(param.getModule().equals("jl")) {
			footerName = "t";
		} else if(param.getModule().equals("extjl")) {
			footerName = "extt";
		} else if(param.getModule().equals("acBudget")) {
			footerName = "acbudt";
		}
		
		t = entity.getData(footerName);
		long beId = mainData.getLong(1, "beId");
		Date tDate = (Date) mainData.getObject(1,"tDate");

		SqlTable mainAccPrd = MacUtil.getAccprdTable(beId, tDate);

		boolean montlyEnabled = AccPeriodUtil.isPeriodEnabled(beId, "monthly");
		boolean weeklyEnabled = AccPeriodUtil.isPeriodEnabled(beId,	"weekly");
		
		
		// A header date with no enabled period fails at once, with the locator on the header's
		// tDate.
		if(!FinanceUtil.isEnablePeriodExists(beId, mainAccPrd)) {
			
			String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(beId, mainAccPrd));
			errorMsg = errorMsg.replace("%module%", "[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]");
			msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
			msg.setInfo_desc(errorMsg);
			MsgLocator locator = new MsgLocator(entity.getMainTableName(),"tDate");
			locator.setRow(1);
			msg.getLocators().add(locator);
			return msg;
		}
		// Header period ids are assigned only when yearEndVoucherToPeriod is 0 (a budget has none).
		if(!mainData.isFieldExist("yearEndVoucherToPeriod") || mainData.getLong(1, "yearEndVoucherToPeriod") == 0) {
			FinanceUtil.assignEnabledPeriodId(mainData, 1, beId,
					mainAccPrd.getLong(1, "monthlyPeriodId"),
					mainAccPrd.getLong(1, "weeklyPeriodId"));
		}
		
		// Blank row dates take the header date before indexing, so every row falls into some date
		// group.
		if(t != null && t.size() > 0){
			for (int rec = 1; rec <= t.size(); rec++) {
				if(StringLib.isEmpty(t.getValueStr(rec, "tDate")) || DateLib.isEmptyDate((Date) t.getValue(rec, "tDate"))) {
					t.setValue(rec, "tDate", entity.getMainData().getValue(1, "tDate"));
				}
			}
		}
		// Keys rows by their tDate string. seekMultiple then returns all rows sharing a date, in
		// the same string form read from the distinct table.
		TableStaticIndexAdapter invIndex = new TableStaticIndexAdapter(t) {

			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "tDate");
			}
		};
		invIndex.action();

		Integer[] rowIndexs;
		// Periods are looked up once per distinct date rather than once per row.
		SqlTable disTDate = MacSqlTableLib.selectDistinctTable(t, "tDate");
		int i=1;
		while(i <= disTDate.size()) {
			String curTDateStr = disTDate.getValueStr(i, "tDate");
			Date footerDate = (Date) disTDate.getObject(i, "tDate");
			SqlTable cccPrd = MacUtil.getAccprdTable(beId, footerDate);
			if (FinanceUtil.isEnablePeriodExists(beId, cccPrd)) {
				
				rowIndexs = invIndex.seekMultiple(curTDateStr);
				if(rowIndexs!=null) {
					for(int rowIndex:rowIndexs) { // row of footer with same date
						if(montlyEnabled) {
							// A non-zero period id on the row must actually contain the
							// date. Otherwise the save stops with the first failing date.
							if(t.getLong(rowIndex, "monthlyPeriodId") != 0) {
								if(!AccPeriodUtil.isDateWithinPeriod(beId, t.getLong(rowIndex, "monthlyPeriodId"),footerDate)) {
									String errorMsg = CawGlobal.getMess("ce01_core.dateNotWithinAccPeriod")
											.replace("%date%", DateLib.dateToString(footerDate))
											.replace("%accPrdType%", CawGlobal.getMess("ce01_core.monthlyPeriod"));
									msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
									msg.setInfo_desc(errorMsg);
									return msg;
								}
							} else {
								// Fills only the monthly id from the date's period row, passing 0
								// for the weekly one.
								FinanceUtil.assignEnabledPeriodId(t, rowIndex, beId, cccPrd.getLong(1, "monthlyPeriodId"), 0L);
							}
						}
						if(weeklyEnabled) {
							if(t.getLong(rowIndex, "weeklyPeriodId") != 0) { 
								if(!AccPeriodUtil.isDateWithinPeriod(beId, t.getLong(rowIndex, "weeklyPeriodId"),(Date) disTDate.getValue(i, "tDate"))) {
									String errorMsg = CawGlobal.getMess("ce01_core.dateNotWithinAccPeriod")
											.replace("%date%", DateLib.dateToString(footerDate))
											.replace("%accPrdType%", CawGlobal.getMess("ce01_core.weeklyPeriod"));
									msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
									msg.setInfo_desc(errorMsg);
									return msg;
								}
							} else {
								// Fills only the weekly id, passing 0 for the monthly one.
								FinanceUtil.assignEnabledPeriodId(t, rowIndex, beId,  0L, cccPrd.getLong(1, "weeklyPeriodId"));
							}
						}
					}
				}
			} else {
				// A row date with no enabled period fails, with a locator on every row of that
				// date. Later dates are not examined.
				String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(beId, cccPrd));
				errorMsg = errorMsg.replace("%module%", "[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]");
				msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
				msg.setInfo_desc(errorMsg);
				rowIndexs = invIndex.seekMultiple(curTDateStr);
				if(rowIndexs!=null) {
					for(int rowIndex:rowIndexs) { // row of footer with same date
						MsgLocator locator = new MsgLocator(footerName,"tDate");
						locator.setRow(rowIndex);
						msg.getLocators().add(locator);
					}
				}
				return msg;
			}
			i++;
		}
		
		// Only a monthly or weekly main period type picks a field. Any other value leaves
		// accPrdFieldName empty, and no row is marked.
		String mainAccPrdType = AccPeriodUtil.getMainAccountPeriodType(beId);
		String accPrdFieldName = "";
		switch(mainAccPrdType) {
			case "monthly":
				accPrdFieldName = "monthlyPeriodId";
				break;
			case "weekly":
				accPrdFieldName = "weeklyPeriodId";
				break;
		}
		
		if(!StringLib.isEmpty(accPrdFieldName) && t != null && t.size() > 0) {
			for (int j = 1; j <= t.size(); j++) {
				boolean isExtra = AccPeriodUtil.isExtraAccPeriod(beId, t.getLong(j, accPrdFieldName));
				// Stores whether the row's main-type period id is an extra accounting period, as
				// decided by AccPeriodUtil.isExtraAccPeriod.
				t.setValue(j, "isMainAccPrdExtra", isExtra);
			}
		}
		
		return null;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 40)
	public CheckMsg checkAccPrdRange (SeSaveParam param){
		return null;
	}
	

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
	public CheckMsg checkSaveReverse(SeSaveParam param) {
		CheckMsg msg = null;
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();

		// Applies only to "jl". The other modules always pass.
		if(!"jl".equals(param.getModule())){
			return msg;
		}

		// A header flagged reverse cannot be saved.
		if (mainData.getBoolean(1,"reverse")){
			 msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE,CawGlobal.getMess("ce01_ac.reverseVoucherCannotSave"));
			msg.setInfo_desc(CawGlobal.getMess("ce01_ac.reverseVoucherCannotSave"));
		}
		// Year-end posting sets header status to "Y" whether or not the reverse failure above was
		// raised.
		if(param.getJsonParam().containsKey("isFromYearEndPosting") && param.getJsonParam().getBooleanValue("isFromYearEndPosting")) {
			mainData.setValue(1, "status", "Y");
		}

		return msg;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, actionBreaker = true)
	public CheckMsg checkDeleteReverse(SeDeleteParam param) {
		CheckMsg msg = null;
		String moduleName = param.getModule();

		if(!"jl".equals(moduleName)){
			return msg;
		}

		SqlEntity entity = null;
		SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
		if (curdEao == null) {
			CawLog.error("SqlEntityEAOLocal is null");
			return null;
		}

		SeReadParam readParam = new SeReadParam(moduleName);
		readParam.setEntityId(param.getEntityId());
		entity = curdEao.loadEntity(readParam);

		if (entity==null) {
			return msg;
		}

		SqlTable mainData = entity.getMainData();

		if (mainData.getBoolean(1,"reverse")){
			msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE,CawGlobal.getMess("ce01_ac.reverseVoucherCannotDelete"));
			msg.setInfo_desc(CawGlobal.getMess("ce01_ac.reverseVoucherCannotDelete"));
		}
		
		return msg;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
	public CheckMsg checkValidAcc(SeSaveParam param){
		CheckMsg msg = null;

		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();

		String footerName = "t";
		SqlTable t = new SqlTable();
		if(param.getModule().equals("jl")) {
			footerName = "t";
		} else if(param.getModule().equals("extjl")) {
			footerName = "extt";
		} else if(param.getModule().equals("acBudget")) {
			footerName = "acbudt";
		}
		
		t = entity.getData(footerName);

		List<Long> accList = new ArrayList<>();
		String strAccList = "";
		if (t != null && t.size() > 0) {

			for (int i = 1; i <= t.size(); i++) {

				long curAccId = t.getLong(i, "accId");
				// Rows with accId 0 or below, and repeated ids, are left out of the list. For
				// example, accIds 11, 11 and 12 give strAccList "11,12" and a count of 2.
				if (curAccId > 0 && !accList.contains(curAccId)) {

					accList.add(curAccId);

					strAccList += StringLib.isEmpty(strAccList)
							? curAccId
							: ("," + curAccId);
				}
			}

			long beId = mainData.getLong(1, "beId");
			long coaSetId = MacUtil.getCoaSetId(beId);

			List<FormatCond> appendConds = new ArrayList<>();
			appendConds.add(MacUtil.simpleCond("coaSetId", "=", coaSetId + ""));
			appendConds.add(MacUtil.simpleCond("id", "in", strAccList));

			SqlTable accfooter = MacEJBLib.getMacSearchEJB().searchData(0L, "nGroupAcc", null, appendConds);
			// Fewer rows found than distinct ids means at least one account is not in the chart.
			// For example, finding only 11 for "11,12" triggers the failure.
			if (accfooter.size() < accList.size()) {

				boolean fromYearEndVoucher = ConvertLib.toBoolean(param.getJsonParam().getBooleanValue("isFromYearEndPosting"));
				String mess = CawGlobal.getMess("ce01_ac.invalidAccountUsed");
				msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, mess);
				msg.setInfo_desc(mess);

				TableStaticIndexAdapter tStaticIndex = new TableStaticIndexAdapter(accfooter) {

					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "id");
					}
				};
				tStaticIndex.action();

				for (int i = 1; i <= t.size(); i++) {
					long curAccId = t.getLong(i, "accId");
					int rowIndex = tStaticIndex.seek(curAccId + "");
					// A negative seek result means the row's account was not found by the search.
					if (rowIndex < 0) { // not exists

						// For year-end posting, the codes of missing accounts are appended to an
						// HTML message because row locators are not added. Otherwise each failing
						// row gets an accId locator.
						if (fromYearEndVoucher) {
							StLookupDto dto = StLookupLib.getDto("account", curAccId);
							if (dto != null && !dto.getCode().isEmpty()) {
								mess += "<br/>" + dto.getCode();
							}

						} else {
							MsgLocator locator = new MsgLocator(footerName, "accId");
							locator.setRow(i);
							msg.getLocators().add(locator);

						}
					}
				}

				if (fromYearEndVoucher) {
					msg.setHtmlMessage(true);
					msg.setInfo_desc(mess);
				}
			}

		}

		return msg;
	}
	
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
	public List<CheckMsg> checkDefOtherARAP(SeSaveParam param) {
		List<CheckMsg> msgs = new ArrayList<>();
		SqlEntity sqlEntity = param.getSqlEntity();
		if (sqlEntity == null) {
			return null;
		}
		SqlTable mainData = sqlEntity.getMainData();
		long beId = mainData.getLong(1, "beId");
		if(FinanceUtil.isEnabledOtherARAP(beId)) {
			return null;
		}

		if (param.getModule().equals("jl")) {
			SqlTable t = sqlEntity.getData("t");
			SqlTable intercot = sqlEntity.getData("intercot");

			CheckMsg msg = AITypeUtil.checkDefOtherARAP(beId, t, "t", "debtorType");
			if (msg != null) {
				msgs.add(msg);
			}
			msg = AITypeUtil.checkDefOtherARAP(beId, t, "t", "creditorType");
			if (msg != null) {
				msgs.add(msg);
			}
			
			msg = AITypeUtil.checkDefOtherARAP(beId, intercot, "intercot", "debtorType");
			if (msg != null) {
				msgs.add(msg);
			}
			msg = AITypeUtil.checkDefOtherARAP(beId, intercot, "intercot", "creditorType");
			if (msg != null) {
				msgs.add(msg);
			}
			
		} else if (param.getModule().equals("acBudget")) {
			SqlTable acbudt = sqlEntity.getData("acbudt");	
			
			CheckMsg msg = AITypeUtil.checkDefOtherARAP(beId, acbudt, "acbudt", "debtorType");
			if (msg != null) {
				msgs.add(msg);
			}
			msg = AITypeUtil.checkDefOtherARAP(beId, acbudt, "acbudt", "creditorType");
			if (msg != null) {
				msgs.add(msg);
			}
		}
		
		return msgs;
	}

}
