/*
 * Declares one loader that returns a single SqlTable and takes filList, ddDocDate and ddAccId as
 * strings.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

public interface ReRateLocal {

	SqlTable loadReRateAcc(long lang, long idSup, String filList, String ddDocDate, String ddAccId);
	
}
