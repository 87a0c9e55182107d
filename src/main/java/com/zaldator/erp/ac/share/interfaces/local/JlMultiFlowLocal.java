/*
 * Declares one check on a boxed Long flow id.
 */
package com.zaldator.erp.ac.share.interfaces.local;

public interface JlMultiFlowLocal {

    boolean chkFLowUsed(Long jlFlowId);

}
