/*
 * Rejects a save that marks a currency as expired while any befile record still uses it as its
 * domestic currency.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;

/**
 * @description 幣別擴展信息checker
 *
 */
public class CurExtChecker {

	/** 判断基本幣別不可以失效
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200)
	public CheckMsg chkData(SeSaveParam param) {
		CheckMsg msg = null;

		SqlEntity entity = param.getSqlEntity();
		SqlTable cur = entity.getMainData();
		// A currency that is not being expired passes at once, so the query runs only for expiring
		// ones.
		if(!cur.getBoolean(1, "expired")) {
			// 不等于失效时不做检查
			return msg;
		}

		long curId = cur.getLong(1, "id");

		// The domCurId > 0 condition keeps befile rows that have no domestic currency set out of
		// the match.
		MacQuery query = new MacQuery("select a.id from befile a where a.domCurId > 0 and a.domCurId = " + curId +";");
		SqlTable chkTable = CawDs.getResult(query);

		// A single referencing BE is enough to fail the save.
		if(chkTable != null && chkTable.size() > 0) {
			msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.domCurIdCanNotExpired")); 
			msg.setInfo_desc(CawGlobal.getMess("ce01_core.domCurIdCanNotExpired"));
			return msg;
		}

		return msg;
	}

}
