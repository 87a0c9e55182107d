/*
 * Plain mutable bean of eight data-guard settings, with one getter and setter per field and no
 * validation; string fields start as null and the two flags as false.
 */
package com.zaldator.erp.cusrnp.ejb.dto;

public class RnpDataGuardDto {
	private boolean isFooter;
	private boolean isMain;
	private String lookupField;
	private String containedTable;
	private String subLookupType;
	private String hpkField;
	private String srcTable;
	private String srcAccessField;

	/**
	 * The flag accessors are named isFooter/setFooter and isMain/setMain, so bean tools see the
	 * properties footer and main rather than isFooter and isMain.
	 */
	public boolean isFooter() {
		return isFooter;
	}

	public void setFooter(boolean isFooter) {
		this.isFooter = isFooter;
	}

	public String getContainedTable() {
		return containedTable;
	}

	public void setContainedTable(String containedTable) {
		this.containedTable = containedTable;
	}

	public boolean isMain() {
		return isMain;
	}

	public void setMain(boolean isMain) {
		this.isMain = isMain;
	}

	public String getSubLookupType() {
		return subLookupType;
	}

	public void setSubLookupType(String subLookupType) {
		this.subLookupType = subLookupType;
	}

	public String getHpkField() {
		return hpkField;
	}

	public void setHpkField(String hpkField) {
		this.hpkField = hpkField;
	}

	public String getSrcTable() {
		return srcTable;
	}

	public void setSrcTable(String srcTable) {
		this.srcTable = srcTable;
	}

	public String getLookupField() {
		return lookupField;
	}

	public void setLookupField(String lookupField) {
		this.lookupField = lookupField;
	}

	public String getSrcAccessField() {
		return srcAccessField;
	}

	public void setSrcAccessField(String srcAccessField) {
		this.srcAccessField = srcAccessField;
	}

}
