package com.zaldator.erp.ac.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

/**
 * Client Data Share Dto for the financeFile module.
 */
public class FinanceFileShareDto extends DsBaseDto{
	
	public FinanceFileShareDto() {}

	@Override
	public String getModuleType() {
		return "financeFile";
	}
	
	/**
	 * Codes of financeFile records cannot be modified through data share.
	 */
	@Override
	public boolean isAllowModifyCode() {
		return false;
	}
}
