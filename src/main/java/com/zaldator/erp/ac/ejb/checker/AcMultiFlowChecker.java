/*
 * Blocks deleting a flow definition that is still in use. Before a delete, the flow EJB is asked
 * whether the entity id is in use. If it is, a FAILED_DELETE message with the localized
 * not-allowed text is returned. Otherwise the result is null.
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
import com.zaldator.erp.ac.share.interfaces.local.AcMultiFlowLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;

public class AcMultiFlowChecker {
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
  public CheckMsg checkDelete(SeDeleteParam param) {
    AcMultiFlowLocal ejb = AcEJBLib.getAcMultiFlowEJB();
    // If the EJB can't be obtained, no check is made and null is returned, the same as for an
    // unused flow.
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
