/*
 * Declares loading and updating of settings held as SqlTable data. loadData chooses its columns
 * through two lists of field names, and one overload adds an isPrint flag.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface ChequeSettingLocal {

    SqlTable loadData(long beId, long chqSettingId, List<String> tranFields, List<String> accFields);

    SqlTable loadData(long beId, long chqSettingId, List<String> tranFields, List<String> accFields, boolean isPrint);

    boolean updateData(long beId, long chqSettingId, SqlTable tran);

    boolean updatePrint(long beId, long chqSettingId, SqlTable tree);
	
}
