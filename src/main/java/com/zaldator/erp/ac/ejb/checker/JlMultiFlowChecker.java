/*
 * Blocks the delete of a flow record before it runs when JlMultiFlowLocal reports that the flow is
 * in use.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.JlMultiFlowLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;

public class JlMultiFlowChecker {
	
	/**
	 * When the flow is used, returns a FAILED_DELETE message with the same localized text as info
	 * and description; null lets the delete go on, including when the EJB cannot be found.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
	public CheckMsg checkDelete(SeDeleteParam param) {
		JlMultiFlowLocal ejb = AcEJBLib.getJlMultiFlowEJB();
		if (ejb != null) {
			boolean used = ejb.chkFLowUsed(param.getEntityId());
			if (used) {
				String mess = CawGlobal.getMess("user.notAllowDelete");
				CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, mess);
				msg.setInfo_desc(mess);
				return msg;
			}
		}
		return null;
	}
	

}
