/*
 * Serializable description of a default VAT formula running from a start field to an end field for
 * one footer type, with an enabled flag, the formula text, a priority and a group;
 * VatConfigProcessor caches these keyed by fType, sField and eField.
 */
package com.zaldator.erp.vat.share.meta.vatConfig;

import java.io.Serializable;

public class VatFormula implements Serializable{

	private static final long serialVersionUID = -3968635215218032263L;

	private String fType;
	
	private String sField;
	
	private String eField;
	
	private boolean enabled;
	
	private String strFormula;
	
	private int priority;

	private int group;

	public String getfType() {
		return fType;
	}

	public void setfType(String fType) {
		this.fType = fType;
	}

	public String getsField() {
		return sField;
	}

	public void setsField(String sField) {
		this.sField = sField;
	}

	public String geteField() {
		return eField;
	}

	public void seteField(String eField) {
		this.eField = eField;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getStrFormula() {
		return strFormula;
	}

	public void setStrFormula(String strFormula) {
		this.strFormula = strFormula;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}
	
	/**
	 * Returns a new instance with all seven fields copied; the strings are shared, but String is
	 * immutable, so changing the copy leaves the cached original untouched.
	 */
	public VatFormula copy(){
		VatFormula vf = new VatFormula();
		vf.fType = this.fType;
		vf.enabled = this.enabled;
		vf.sField = this.sField;
		vf.eField = this.eField;
		vf.strFormula = this.strFormula;
		vf.priority = this.priority;
		vf.group = this.group;
		return vf;
	}
	
}
