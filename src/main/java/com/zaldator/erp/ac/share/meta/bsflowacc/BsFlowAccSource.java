/*
 * Base bean shared by the invoice, deposit and deposit-utilised items: plain string settings plus
 * one flag, with no logic beyond get and set.
 */
package com.zaldator.erp.ac.share.meta.bsflowacc;

import java.io.Serializable;

public class BsFlowAccSource implements Serializable{

	private static final long serialVersionUID = 3866146745084076583L;
	
	/**
	 * Key under which BsFlowAcc files this item, read when the item is added. Changing it
	 * afterwards does not move the existing map entry.
	 */
	String module;
	String mess;
	String AIType;
	String lookupType;
	String ledger;
	/**
	 * False until set.
	 */
	boolean skipCommonUdfUpdateSetting;
	
	
	public String getLedger() {
		return ledger;
	}
	public void setLedger(String ledger) {
		this.ledger = ledger;
	}
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	public String getMess() {
		return mess;
	}
	public void setMess(String mess) {
		this.mess = mess;
	}
	public String getAIType() {
		return AIType;
	}
	public void setAIType(String aIType) {
		AIType = aIType;
	}
	public String getLookupType() {
		return lookupType;
	}
	public void setLookupType(String lookupType) {
		this.lookupType = lookupType;
	}
	public boolean isSkipCommonUdfUpdateSetting() {
		return skipCommonUdfUpdateSetting;
	}
	public void setSkipCommonUdfUpdateSetting(boolean skipCommonUdfUpdateSetting) {
		this.skipCommonUdfUpdateSetting = skipCommonUdfUpdateSetting;
	}

}
