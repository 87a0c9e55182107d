/*
 * Carries the outcome of a rule check: a record ID, a pass flag, a returned value, an optional
 * table and browse list for display, and the message locators collected along the way.
 */
package com.zaldator.erp.core.share.meta.bsrule;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.erp.core.share.entity.BrowseItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BsRuleChkResult implements Serializable {
	private static final long serialVersionUID = 3877175158541806122L;
	
	private Long beId;
	private boolean status;
	private Object retValue;
	private SqlTable showTable;
	/**
	 * Starts null and has no add method, so it is filled only through setBrowseItems.
	 */
	private List<BrowseItem> browseItems;
	/**
	 * Starts as an empty list so addLocators works without a prior setter call. Passing null to
	 * setLocators makes later addLocators calls throw NullPointerException.
	 */
	private List<MsgLocator> locators = new ArrayList<MsgLocator>();

	public Long getBeId() {
		return beId;
	}
	public void setBeId(Long beId) {
		this.beId = beId;
	}
	public boolean isStatus() {
		return status;
	}
	public void setStatus(boolean status) {
		this.status = status;
	}
	public Object getRetValue() {
		return retValue;
	}
	public void setRetValue(Object retValue) {
		this.retValue = retValue;
	}
	public SqlTable getShowTable() {
		return showTable;
	}
	public void setShowTable(SqlTable showTable) {
		this.showTable = showTable;
	}
	
	public List<BrowseItem> getBrowseItems() {
		return browseItems;
	}
	public void setBrowseItems(List<BrowseItem> items) {
		this.browseItems = items;
	}
	
	public void addLocators(MsgLocator ltor) {
		this.locators.add(ltor);
	}
	
	public List<MsgLocator> getLocators() {
		return locators;
	}
	public void setLocators(List<MsgLocator> locators) {
		this.locators = locators;
	}
	

}
