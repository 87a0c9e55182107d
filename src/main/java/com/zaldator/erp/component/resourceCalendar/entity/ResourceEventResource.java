/*
 * Serializable resource row with an id, a description and a lookup type, filled either through
 * setters or from a StLookupDto, whose id and code it copies.
 */
package com.zaldator.erp.component.resourceCalendar.entity;

import com.zaldator.core.share.meta.search.StLookupDto;

import java.io.Serializable;

public class ResourceEventResource implements Serializable {

	private static final long serialVersionUID = 6073859734530306662L;

	long id;
	String desc;
	String lookupType;

	public ResourceEventResource() {
	}

	public ResourceEventResource(String type, StLookupDto nameCard) {
		id = nameCard.getId();
		desc = nameCard.getCode();
		this.lookupType = type;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setLookupType(String lookupType) {
		this.lookupType = lookupType;
	}

	public long getNameCardId() {
		return id;
	}

	public String getNameCardType() {
		return lookupType;
	}

	/**
	 * Returns id and type joined as text, e.g. 7 and X give 7X, the same key shape as
	 * ResourceEvent.getResourceId.
	 */
	public String getId(){
		return id + lookupType;
	}

	public String get_erType(){
		return lookupType;
	}

	public long get_erId(){
		return id;
	}

}
