/*
 * Runs two save-time checks on an account record, both reading only the first row of the main
 * table. The before-save check rejects a profit-and-loss account whose account nature has
 * incomeStatement set. The after-save check rebuilds cached voucher generation rules that refer to
 * the account's upper-level account, and announces each rebuild as a cluster event. checkOrder 50
 * and 5000 set where each runs within the framework's before- and after-save sequences.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.ac.ejb.cluster.FinanceCacheLib;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountExtensionChecker {

	/**
	 * This will check the following condition using the accNatureId in form and value:
	 * profitLoss in form = 1 and incomeStatement = 1 in accNature fails the save.
	 * 
	 * @param param SeSaveParam
	 * @return checkMsg
	 */
	@EntityCheck(range = CheckRange.BEFORE,type = CheckType.SAVE,checkOrder=50)
	public CheckMsg checkIncomeStatmentAccount(SeSaveParam param) {
    	SqlEntity entity = param.getSqlEntity();
    	SqlTable mainTable = entity.getMainData();
    	
    	// The account nature lookup runs only when the main table has a row, profitLoss is true
    	// and accNatureId is non-zero. Otherwise the save passes without a query.
    	if (mainTable != null && mainTable.size() > 0 && mainTable.getBoolean(1, "profitLoss") && mainTable.getLong(1, "accNatureId") != 0){
    		List<FormatCond> appendCond = new ArrayList<>();
    		appendCond.add(MacUtil.simpleCond("id","=",mainTable.getValueStr(1,"accNatureId")));
    		List<String> extraFields = new ArrayList<>();
    		extraFields.add("incomeStatement");

			// Searches npAccNature by id with incomeStatement requested as an extra field. Only
			// the first returned row is examined, and an empty result lets the save pass.
			SqlTable accountNature = MacCheckerUtil.getMacSearchEJB().searchData(0L, "npAccNature", extraFields, appendCond);
			if(accountNature != null && accountNature.size() > 0 && accountNature.getBoolean(1, "incomeStatement")){
				// The same localized message serves as both the message text and the info
				// description.
				CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.accIncomeInRetainEarning"));
            	msg.setInfo_desc(CawGlobal.getMess("ce01_ac.accIncomeInRetainEarning"));
				return msg;
			}
    	}
    			
		return null;
	}

	/**
	 * 判斷如果upLvlAccId > 0則更新相應的voucherGenerationRule的cache
	 * @param param
	 * @return
	 */
	@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 5000)
	public CheckMsg chaccReplaceUpCache(SeSaveParam param) {

		CheckMsg msg = null;
		SqlEntity entity = param.getSqlEntity();
		SqlTable data = entity.getMainData();
		data.getLong(1,"id");

		long upLvlAccId = data.getLong(1,"upLvlAccId");

		// An upLvlAccId of zero or less means there is no parent account, so no cached rule set is
		// scanned.
		if(upLvlAccId > 0) {
			List<Long> keyList = CawCache.getCache("ac_voucherGenerationRule").getKeys();
			for (Long key : keyList) {
				boolean needUpCache = false;
				SqlTable accdfrule = VoucherLib.getVoucherRuleTable(key);
				if (accdfrule != null && accdfrule.size() > 0) {
					for (int i=1; i<=accdfrule.size(); i++) {
						// A rule row matches when its accId equals the parent id or its accFormula
						// text is exactly that id. For parent 1200, accFormula "1200" matches but
						// "1200+1300" does not. The first matching row ends the scan of that rule
						// set.
						if (accdfrule.getLong(i, "accId") == upLvlAccId || accdfrule.getString(i, "accFormula").equals(upLvlAccId+"")) {
							needUpCache = true;
							break;
						}
					}
				}
				if (needUpCache) {
					// Reloads this rule set in the local cache, then raises the
					// acVoucherGeneration cluster event with the key passed as text.
					FinanceCacheLib.reInitVoucherGenerationRule(key);
					CawClusterLib.callClusterEvent("acVoucherGeneration",key+"");
				}
			}
		}
		// msg is never assigned, so this check returns null and does not block the save.
		return msg;
	}
}
