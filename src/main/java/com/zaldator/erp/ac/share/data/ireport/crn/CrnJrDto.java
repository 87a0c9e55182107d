/*
 * Holds the print options for a credit note report, on top of the shared module report settings,
 * with each option's default set on its field. The constructor registers the sort columns.
 * getTitle uses the localized credit note message when no report title is set. All other members
 * are plain flags and a language code that report code reads through the getters.
 */
package com.zaldator.erp.ac.share.data.ireport.crn;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class CrnJrDto extends MacModuleReportDto {

	private static final long serialVersionUID = 6779562093542318835L;
	
	private boolean prtLogo = true;
	private String sayTotallang = "en";
	private boolean prtWaterMark_ = false;
	private boolean rightPrice = true;
	private boolean prtChargeDisc = false;
	private boolean prtHpInfo = false;
	private boolean prtHpRate = false;
	private boolean prtNetamt = false;
	private boolean prtSayTotal = true;
	
	public CrnJrDto() {
		// Both arrays list item number and then account code in the same order; the first array
		// uses the aptrant alias.
		setSortOrderFields(new String[] { "aptrant.itemNo", "aptrant.accCode" },
				new String[] { "core.itemNo", "ce01_core.accNo" });
		
	}
	@Override
	public String getDefaultTitle() {
		return CawGlobal.getMess(getLangCode(), "ce01_ac.creditNote");
	}

	@Override
	public String getTitle() {
		// getReportTitle must not return null, because isEmpty is called on it. An empty title ""
		// yields getDefaultTitle, while "Note A" is returned unchanged.
		return getReportTitle().isEmpty() ? getDefaultTitle() : getReportTitle();
	}

	public boolean isPrtLogo() {
		return prtLogo;
	}

	public void setPrtLogo(boolean prtLogo) {
		this.prtLogo = prtLogo;
	}
	
	
	public boolean isPrtNetamt() {
		return prtNetamt;
	}
	public void setPrtNetamt(boolean prtNetamt) {
		this.prtNetamt = prtNetamt;
	}
	public boolean isPrtChargeDisc() {
		return prtChargeDisc;
	}
	public void setPrtChargeDisc(boolean prtChargeDisc) {
		this.prtChargeDisc = prtChargeDisc;
	}
	public boolean isPrtHpInfo() {
		return prtHpInfo;
	}
	public void setPrtHpInfo(boolean prtHpInfo) {
		this.prtHpInfo = prtHpInfo;
	}
	public boolean isPrtHpRate() {
		return prtHpRate;
	}
	public void setPrtHpRate(boolean prtHpRate) {
		this.prtHpRate = prtHpRate;
	}
	public String getSayTotallang() {
		return sayTotallang;
	}
	public void setSayTotallang(String sayTotallang) {
		this.sayTotallang = sayTotallang;
	}
	public boolean isRightPrice() {
		return rightPrice;
	}
	public void setRightPrice(boolean rightPrice) {
		this.rightPrice = rightPrice;
	}
	public boolean isPrtWaterMark_() {
		return prtWaterMark_;
	}
	public void setPrtWaterMark_(boolean prtWaterMark_) {
		this.prtWaterMark_ = prtWaterMark_;
	}
	/**
	 * Reads the same field as isPrtWaterMark_. There is no setPrtWaterMark, so the flag is changed
	 * only through setPrtWaterMark_.
	 */
	public boolean isPrtWaterMark() {
		return prtWaterMark_;
	}
	public boolean isPrtSayTotal() {
		return prtSayTotal;
	}
	public void setPrtSayTotal(boolean prtSayTotal) {
		this.prtSayTotal = prtSayTotal;
	}
}
