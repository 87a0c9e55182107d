/*
 * Declares a flow-usage check and a paired generate and undo step, where the generate and undo
 * steps report their outcome as a CheckMsg.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.message.CheckMsg;

public interface AcMultiFlowLocal {

    boolean chkFLowUsed(Long flowId);

    /**
     * Here flowId is a String, while chkFLowUsed takes it as a boxed Long.
     */
    CheckMsg genMultiFlow(String flowId, long docId, String docNo);

    CheckMsg undoMultiFlow(String tranId, long tranStatus, String flowId, long docId);

}
