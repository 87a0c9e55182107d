/*
 * Requires a per-module inventory check and a table of stock modules.
 */
package com.zaldator.erp.trdg.share.interfaces;

import com.zaldator.core.share.data.SqlTable;

public interface ModuleSettingHelper {

    boolean checkInventoryModule(long beId, String module);

    SqlTable getStkModule();

}
