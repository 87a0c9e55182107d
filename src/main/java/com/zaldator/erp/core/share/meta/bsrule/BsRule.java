/*
 * Groups the rule checks of one module in a map keyed by check name.
 */
package com.zaldator.erp.core.share.meta.bsrule;

import java.io.Serializable;
import java.util.HashMap;

public class BsRule implements Serializable
{
	private static final long serialVersionUID = -3968635215218032263L;
	String module; //Module Name
	HashMap<String,BsRuleItem> chkList = new HashMap<String, BsRuleItem>();
	
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	public HashMap<String, BsRuleItem> getChkList() {
		return chkList;
	}
	public void setChkList(HashMap<String, BsRuleItem> chkList) {
		this.chkList = chkList;
	}
	public void addItem(BsRuleItem item){
		// A second item with the same name replaces the earlier one.
		chkList.put(item.getName(),item);
	}
	
	
}
