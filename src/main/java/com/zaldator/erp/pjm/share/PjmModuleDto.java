/*
 * Serializable holder for one module's configuration: its name, an over-budget check handler and
 * table, a needbs flag that starts false, and the list of PjmTableDto entries for its tables. The
 * name is fixed at construction, since there is no no-argument constructor. The table list starts
 * empty, so callers can add to it without a null check, but setTableNames can replace it with any
 * list, null included.
 */
package com.zaldator.erp.pjm.share;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PjmModuleDto implements Serializable{

	@Override
	public String toString() {
		return "PjmModuleDto [moduleName=" + moduleName + ", overBudgetCheckhandler=" + overBudgetCheckhandler
				+ ", overBudgetCheckTable=" + overBudgetCheckTable + ", needbs=" + needbs + ", tableNames=" + tableNames
				+ "]";
	}

	public String getOverBudgetCheckhandler() {
		return overBudgetCheckhandler;
	}

	public void setOverBudgetCheckhandler(String overBudgetCheckhandler) {
		this.overBudgetCheckhandler = overBudgetCheckhandler;
	}


	private static final long serialVersionUID = 1L;
	private String moduleName;
	private String overBudgetCheckhandler;
	private String overBudgetCheckTable;
	private boolean needbs=false;
	
	private List<PjmTableDto> tableNames=new ArrayList<PjmTableDto>();

	public PjmModuleDto(String moduleName) {
		super();
		this.moduleName = moduleName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * Returns the field itself, not a copy, so adding to or removing from the result changes this
	 * object.
	 */
	public List<PjmTableDto> getTableNames() {
		return tableNames;
	}

	public void setTableNames(List<PjmTableDto> tableNames) {
		this.tableNames = tableNames;
	}

	public String getOverBudgetCheckTable() {
		return overBudgetCheckTable;
	}

	public void setOverBudgetCheckTable(String overBudgetCheckTable) {
		this.overBudgetCheckTable = overBudgetCheckTable;
	}

	public boolean isNeedbs() {
		return needbs;
	}

	public void setNeedbs(boolean needbs) {
		this.needbs = needbs;
	}



}
