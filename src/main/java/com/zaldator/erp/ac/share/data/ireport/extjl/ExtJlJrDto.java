/*
 * Holds the layout options for an external journal voucher report, on top of the shared module
 * report settings. The constructor registers the extt item and account sort columns. getTitle uses
 * the localized message when no title is set. One-row mode has no field of its own and simply
 * follows the page-break flag.
 */
package com.zaldator.erp.ac.share.data.ireport.extjl;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

import java.util.ArrayList;
import java.util.List;

public class ExtJlJrDto extends MacModuleReportDto {

	private static final long serialVersionUID = 6779562093542318835L;
	private boolean pageBreak = true;
	private boolean prtGrid = false;
	private boolean prtGroup = true;
	private boolean prtBDesc = true;
	private boolean prtTDesc = true;
	private boolean prtAI = true;
	/**
	 * Starts as an empty mutable list. The getter hands out this same list, so a caller's edits
	 * change these settings.
	 */
	private List<String> prtAISetting = new ArrayList<>();
	private String batchPrtSort = "sortByInput";

	public ExtJlJrDto() {
		setSortOrderFields(new String[] { "extt.itemNo", "extt.accCode" },
				new String[] { "core.itemNo", "ce01_core.accNo" });
	}

	/**
	 * Returns pageBreak, so setPageBreak(false) also turns one-row mode off.
	 */
	public boolean isOneRowMode() {
		return isPageBreak();
	}

	@Override
	public String getDefaultTitle() {
		return CawGlobal.getMess(getLangCode(), "ce01_ac.extJournalVoucher");
	}

	@Override
	public String getTitle() {
		// getReportTitle must not return null, because isEmpty is called on it. An empty title
		// falls back to getDefaultTitle.
		return getReportTitle().isEmpty() ? getDefaultTitle() : getReportTitle();
	}

	public boolean isPageBreak() {
		return pageBreak;
	}

	public void setPageBreak(boolean pageBreak) {
		this.pageBreak = pageBreak;
	}

	public boolean isPrtGrid() {
		return prtGrid;
	}

	public void setPrtGrid(boolean prtGrid) {
		this.prtGrid = prtGrid;
	}

	public boolean isPrtAI() {
		return prtAI;
	}

	public void setPrtAI(boolean prtAI) {
		this.prtAI = prtAI;
	}

	public boolean isPrtGroup() {
		return prtGroup;
	}

	public void setPrtGroup(boolean prtGroup) {
		this.prtGroup = prtGroup;
	}
	public boolean isPrtBDesc() {
		return prtBDesc;
	}

	public boolean isPrtTDesc() {
		return prtTDesc;
	}

	public void setPrtBDesc(boolean prtBDesc) {
		this.prtBDesc = prtBDesc;
	}
	
	public void setPrtTDesc(boolean prtTDesc) {
		this.prtTDesc = prtTDesc;
	}

	public List<String> getPrtAISetting() {
		return prtAISetting;
	}

	/**
	 * Stores the given list itself, with no copy and no null check.
	 */
	public void setPrtAISetting(List<String> prtAISetting) {
		this.prtAISetting = prtAISetting;
	}

	public String getBatchPrtSort() {
		return batchPrtSort;
	}

	public void setBatchPrtSort(String batchPrtSort) {
		this.batchPrtSort = batchPrtSort;
	}
}
