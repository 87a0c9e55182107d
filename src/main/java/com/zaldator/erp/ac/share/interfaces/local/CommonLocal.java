/*
 * Declares assorted lookups that each return one SqlTable. Their Long parameters are boxed, so by
 * the language a caller can pass null.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

public interface CommonLocal {
	
	SqlTable chkload(Long accId, Long idcId, String trnTypeId);

	SqlTable get_source_cli(long beId, String docId, SqlTable fromIdcNo, String trnTypeId, String accLevelList, String remark);

	@Deprecated
	SqlTable getSpecRate(Long currId);

	SqlTable check_be_status(Long beId);

}
