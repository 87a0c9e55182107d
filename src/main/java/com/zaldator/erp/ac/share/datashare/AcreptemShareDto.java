package com.zaldator.erp.ac.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

/**
 * Client Data Share Dto for the acreptem module.
 */
public class AcreptemShareDto extends DsBaseDto{
	
	public AcreptemShareDto() {}

	@Override
	public String getModuleType() {
		return "acreptem";
	}
	
	/**
	 * Codes of acreptem records cannot be modified through data share.
	 */
	@Override
	public boolean isAllowModifyCode() {
		return false;
	}
}
