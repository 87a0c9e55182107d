/*
 * Serializable holder for attribute-template options parsed from JSON: attachment support,
 * application module and a duplicate count. These default to false, "" and 1 when the JSON leaves
 * them out.
 */
package com.zaldator.erp.core.share.template;

import java.io.Serializable;

public class AttributeOption implements Serializable{

	private static final long serialVersionUID = 1L;

	private boolean supportAttachment = false;

	private String appModule = "";
	
	private int dupCount = 1;
	
	public boolean isSupportAttachment(){
		return supportAttachment;
	}
	
	public void setSupportAttachment(boolean supportAttachment){
		this.supportAttachment = supportAttachment;
	}
	
	public String getAppModule() {
		return appModule;
	}

	public void setAppModule(String appModule) {
		this.appModule = appModule;
	}

	public int getDupCount() {
		return dupCount;
	}

	public void setDupCount(int dupCount) {
		this.dupCount = dupCount;
	}

}
