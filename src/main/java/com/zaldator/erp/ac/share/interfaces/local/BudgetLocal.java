/*
 * Declares one rate lookup that returns a single SqlTable for a code, a numeric id and a document
 * id string.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

public interface BudgetLocal {

	SqlTable getRate(long code, long beId, String docId);
	
}
