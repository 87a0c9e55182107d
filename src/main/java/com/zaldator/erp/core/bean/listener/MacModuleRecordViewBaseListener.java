/*
 * Marks the module record view listener base that the Mac listeners extend.
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.listener.ModuleRecordViewListener;

public class MacModuleRecordViewBaseListener extends ModuleRecordViewListener {
}
