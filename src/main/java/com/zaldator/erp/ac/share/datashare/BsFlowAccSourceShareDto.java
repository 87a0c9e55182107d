package com.zaldator.erp.ac.share.datashare;

import com.zaldator.core.share.datashare.DsBaseDto;

/**
 * Client Data Share Dto for the bsFlowAccSource module.
 */
public class BsFlowAccSourceShareDto extends DsBaseDto{
	
	public BsFlowAccSourceShareDto() {}

	@Override
	public String getModuleType() {
		return "bsFlowAccSource";
	}
	
	/**
	 * Codes of bsFlowAccSource records cannot be modified through data share.
	 */
	@Override
	public boolean isAllowModifyCode() {
		return false;
	}
}
