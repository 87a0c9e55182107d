package com.zaldator.erp.ac.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

/**
 * Client Data Share Dto for the accDF module.
 */
public class AccDFShareDto extends DsBaseDto{
	
	public AccDFShareDto() {}

	@Override
	public String getModuleType() {
		return "accDF";
	}
	
	/**
	 * Codes of accDF records cannot be modified through data share.
	 */
	@Override
	public boolean isAllowModifyCode() {
		return false;
	}
}
