package com.zaldator.erp.ac.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

/**
 * Client Data Share Dto for the aiCodeConfig module.
 */
public class AiCodeConfigShareDto extends DsBaseDto{
	
	public AiCodeConfigShareDto() {}

	@Override
	public String getModuleType() {
		return "aiCodeConfig";
	}
	
	/**
	 * Codes of aiCodeConfig records cannot be modified through data share.
	 */
	@Override
	public boolean isAllowModifyCode() {
		return false;
	}
}
