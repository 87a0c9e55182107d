/*
 * Serializable description of one table in a module's configuration, of the kind held in
 * PjmModuleDto's tableNames list. It records the module and table names, the TreeType, the amount
 * field, and flags for expansion, sign (isNegatvie), needanalyarap and saving. The Boolean flags
 * start as null, so code that unboxes them must handle the unset case. needanalyarap is a
 * primitive and defaults to false.
 */
package com.zaldator.erp.pjm.share;

import com.zaldator.erp.pjm.share.PjmStaticVar.TreeConfig.TreeType;

import java.io.Serializable;

public class PjmTableDto  implements Serializable{
	@Override
	public String toString() {
		return "PjmTableDto [moduleName=" + moduleName + ", tableName=" + tableName + ", isExpand=" + isExpand
				+ ", type=" + type + ", amtField=" + amtField + ", isNegatvie=" + isNegatvie + ", needanalyarap="
				+ needanalyarap + ", needSaveTable=" + needSaveTable + "]";
	}
	public Boolean getNeedSaveTable() {
		return needSaveTable;
	}
	public void setNeedSaveTable(Boolean needSaveTable) {
		this.needSaveTable = needSaveTable;
	}
	public String getAmtField() {
		return amtField;
	}
	public void setAmtField(String amtField) {
		this.amtField = amtField;
	}
	private static final long serialVersionUID = 1L;
	
	private String moduleName;
	private String tableName;
	private Boolean isExpand;
	/**
	 * Typed as TreeType, so it can hold only Cost, Price or null, and it serialises as the enum
	 * constant's name.
	 */
	private TreeType type;
	private String amtField;
	private Boolean isNegatvie;
	private boolean needanalyarap;
	private Boolean needSaveTable;
	
	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public Boolean getIsExpand() {
		return isExpand;
	}
	public void setIsExpand(Boolean isExpand) {
		this.isExpand = isExpand;
	}
	public TreeType getType() {
		return type;
	}
	public void setType(TreeType type) {
		this.type = type;
	}
	public Boolean getIsNegatvie() {
		return isNegatvie;
	}
	public void setIsNegatvie(Boolean isNegatvie) {
		this.isNegatvie = isNegatvie;
	}
	public boolean isNeedanalyarap() {
		return needanalyarap;
	}
	public void setNeedanalyarap(boolean needanalyarap) {
		this.needanalyarap = needanalyarap;
	}
	
	
}
