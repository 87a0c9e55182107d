/*
 * Record view listener that adds nothing to the inherited MacModuleRecordViewListener behaviour.
 */
package com.zaldator.erp.sggst.bean.view.listener;

import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;

public class SgGstBeFileListener extends MacModuleRecordViewListener {
}
