/*
 * Before-save checks for a single-row record in mainapini. calNetArAmt (checkOrder 10) recomputes
 * domAmt from amt and rate. validateValue checks iniDate against tDate when posting applies, then
 * rate, eDiscRate and cpDate. checkBalance and checkDuplicateVendorInvoiceCode (both checkOrder
 * 20) require iniAmt minus alAmt to equal amt, and the vendor invoice number to be unique for the
 * same beId and AIId. Each returns null or an empty list when nothing is wrong.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;
import java.util.List;

public class ApIniChecker {

	/**
	 * Calculate domAmt from amt and rate while insert and update.
	 * @param param SeSaveParam
	 * @return Error Msg
	 */
	@EntityCheck(type=CheckType.SAVE,range=CheckRange.BEFORE,checkOrder=10)
	public CheckMsg calNetArAmt(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainTable = entity.getMainData();
        // The number of decimal places depends on beId. With amt 100.005, rate 7.8 and 2 decimals,
        // the product 780.039 is rounded to 780.04 and stored in domAmt.
        int amtDecimal = MacUtil.getAmtDecimal(mainTable.getLong(1,"beId"));
        double rate = mainTable.getDouble(1,"rate");
        mainTable.setValue(1,"domAmt",MathLib.round(mainTable.getDouble(1,"amt") * rate,amtDecimal));
		return null;
	}

	@EntityCheck(range = CheckRange.BEFORE,type = CheckType.SAVE)
	public List<CheckMsg> validateValue(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainTable = entity.getMainData();
		String mainTable_name = entity.getMainTableName();
		List<CheckMsg> msgs = ListLib.newList();

		long beId = mainTable.getLong(1, "beId");
		// The iniDate rule applies only when checkPostingModule returns true for this beId and
		// module type. An iniDate before tDate returns at once, so the remaining checks do not
		// run.
		if (FinanceUtil.checkPostingModule(beId, entity.getModuleType())) {
			Date tDate = (Date) mainTable.getValue(1,"tDate");
			Date iniDate = (Date) mainTable.getValue(1, "iniDate");
			if (iniDate.before(tDate)) {
				CheckMsg iniDateError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID,"");
				iniDateError.setInfo_desc(CawGlobal.getMess("ce01_ac.iniDateInvalid1"));
				iniDateError.getLocators().add(new MsgLocator(mainTable_name, "iniDate"));
				msgs.add(iniDateError);
				return msgs;
			}
		}

		// A single message collects a locator for each invalid field. It is added to the result
		// only if at least one field failed.
		CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID,"");
		validError.setInfo_desc(CawGlobal.getMess("ce01_core.invalid_input"));
		//check exchange Rate
		if (mainTable.getDouble(1, "rate") <= 0)
			validError.getLocators().add(new MsgLocator(mainTable_name, "rate"));

		// 檢查 eDiscRate，cpDate
		double ediscRate = mainTable.getDouble(1, "eDiscRate");
		// eDiscRate must lie between 0 and 100 inclusive.
		if (ediscRate < 0 || ediscRate > 100) {
			validError.getLocators().add(new MsgLocator(mainTable_name, "eDiscRate"));
		}

		Date cpDate = (Date) mainTable.getValue(1, "cpDate");
		Date tDate = (Date) mainTable.getValue(1, "tDate");

		// A cpDate earlier than tDate is invalid; equal dates pass.
		if(cpDate.compareTo(tDate) < 0)
			validError.getLocators().add(new MsgLocator(mainTable_name, "cpDate"));

		if(validError.getLocators().size() > 0)
			msgs.add(validError);

		return msgs;
	}

	@EntityCheck(type=CheckType.SAVE,range=CheckRange.BEFORE,checkOrder=20)
	public CheckMsg checkBalance(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainTable = entity.getMainData();
		double amt = mainTable.getDouble(1, "amt");
		double appliedAmt = mainTable.getDouble(1, "alAmt");
		double iniAmt = mainTable.getDouble(1,"iniAmt");

		// When alAmt and iniAmt are both zero the balance check is skipped, even if amt is
		// non-zero.
		if(appliedAmt == 0 && iniAmt == 0)
			return null;

		// Both sides are rounded to 4 decimals before comparing. With iniAmt 1000 and alAmt 250.5,
		// an amt of 749.5 passes and 750 fails.
		if(MathLib.round(iniAmt - appliedAmt,4) != MathLib.round(amt,4)) {
			CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_core.incorrectBalance"));
			msg.setInfo_desc(CawGlobal.getMess("ce01_core.incorrectBalance"));
			return msg;
		}
		return null;
	}

	@EntityCheck(type=CheckType.SAVE,range=CheckRange.BEFORE,checkOrder=20)
	public CheckMsg checkDuplicateVendorInvoiceCode(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainTable = entity.getMainData();
		long sTranId = mainTable.getLong(1, "id");
		long beId = mainTable.getLong(1, "beId");
		long creditorId = mainTable.getLong(1, "AIId");
		String venInvNo = mainTable.getString(1, "venInvNo");
		// An empty vendor invoice number skips the uniqueness check.
		if("".equals(venInvNo)) {
		    return null;
        }

		// venInvNo is bound as a named parameter, while the numeric ids are appended as text. The
		// id != condition keeps the record from matching itself when it is saved again.
		MacQuery query = new MacQuery("");
        StringBuffer sb = new StringBuffer();
        sb.append("select a.code from mainapini as a ");
        sb.append("where a.beId = " + beId + " ");
        sb.append("and a.AIId = " + creditorId + " ");
        sb.append("and a.id != " + sTranId + " ");
        sb.append("and a.venInvNo = :venInvNo");
        query.addParam("venInvNo", venInvNo);
        query.setQuery(sb.toString());

        SqlTable myTable = CawDs.getSqlResult(query);

        // Any other record with the same beId, AIId and venInvNo fails the save.
        if (myTable != null && myTable.size() > 0) {
			CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_ac.duplicateVenInvNo"));
			msg.setInfo_desc(CawGlobal.getMess("ce01_ac.duplicateVenInvNo"));

			return msg;
		}
		return null;
	}
}
