/*
 * Save checks for a progress record's sequence field. One check rejects a value that is not an
 * integer. The other left-pads it to two characters with '0', rejects it when another crmProgress
 * record with the same beId already holds that value, and otherwise writes the padded value back.
 * Both return null when the record passes.
 */
package com.zaldator.erp.crm.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;

public class ProgressChecker {
	@EntityCheck(range = CheckRange.BEFORE, type = { CheckType.SAVE }, checkOrder=300)
	public CheckMsg checkIfSequenceIsNum(SeSaveParam param) {
		SqlTable mainData = param.getSqlEntity().getMainData();
		if (mainData!=null && !isNumeric(mainData.getString(1, "sequence"))) {
			CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
			msg.setInfo_desc(CawGlobal.getMess("ce01_crm.codeIsNotNum"));
			return msg;
		}
		return null;
	}
	
	@EntityCheck(range = CheckRange.BEFORE, type = { CheckType.SAVE })
	public CheckMsg updateSequence(SeSaveParam param) {
		SqlTable mainData = param.getSqlEntity().getMainData();
		// Padding makes 5 and 05 compare equal, because 5 becomes 05 before the duplicate search.
		String sequence = StringLib.padl(mainData.getString(1, "sequence"), 2, '0');
		long id = mainData.getLong(1, "id");
		List<FormatCond> conds = ListLib.newList();
		conds.add(MacUtil.simpleCond("crmProgress.sequence", "=", sequence+""));
		// Excludes the record itself, so re-saving an unchanged record is not a duplicate.
		conds.add(MacUtil.simpleCond("crmProgress.id", "!=", id+""));
		
		MacSearchLocal search = MacEJBLib.getMacSearchEJB();
		SqlTable crmProgress = search.searchData(mainData.getLong(1, "beId"), "crmProgress", null, conds);
		if(crmProgress.size() > 0) {
			CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
			msg.setInfo_desc(CawGlobal.getMess("ce01_crm.sequence") + " " + CawGlobal.getMess("core.isDup"));
			return msg;
		}
		
		mainData.setValue(1, "sequence", sequence);
		return null;
	}

	/**
	 * Accepts only strings Integer.parseInt can read, so 1.5, an empty string, null and values
	 * beyond the int range all return false.
	 */
	public static boolean isNumeric(String str) {
		try {
			double d = Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
}
