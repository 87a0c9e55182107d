/*
 * Local contract for business-entity VAT checks: formula setup and status.
 */
package com.zaldator.erp.vat.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

public interface VatCommonLocal {

	public boolean isVatConfigBeFormulaSet(Long beId);
	
	public SqlTable check_be_status(Long beId);
}
