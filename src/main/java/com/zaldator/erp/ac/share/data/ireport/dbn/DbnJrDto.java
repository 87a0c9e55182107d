/*
 * Holds the print options for a debit note report, on top of the shared module report settings,
 * with each option's default set on its field. The constructor registers the sort columns.
 * getTitle uses the localized debit note message when no report title is set. It has the same
 * flags as the credit note options, plus a customer shipping flag that is off by default.
 */
package com.zaldator.erp.ac.share.data.ireport.dbn;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class DbnJrDto extends MacModuleReportDto {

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
	/**
	 * Off by default, so shipping details print only when a caller turns this on.
	 */
	private boolean prtCusShip = false;
	public DbnJrDto() {
		// Both arrays list item number and then account code in the same order; the first array
		// uses the artrant alias.
		setSortOrderFields(new String[] { "artrant.itemNo", "artrant.accCode" },
				new String[] { "core.itemNo", "ce01_core.accNo" });
	}
	@Override
	public String getDefaultTitle() {
		return CawGlobal.getMess(getLangCode(), "ce01_ac.debitNote");
	}

	@Override
	public String getTitle() {
		// getReportTitle must not return null, because isEmpty is called on it. An empty title ""
		// yields getDefaultTitle, while "Note B" is returned unchanged.
		return getReportTitle().isEmpty() ? getDefaultTitle() : getReportTitle();
	}

	public boolean isPrtLogo() {
		return prtLogo;
	}
	public void setPrtLogo(boolean prtLogo) {
		this.prtLogo = prtLogo;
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
	public boolean isPrtNetamt() {
		return prtNetamt;
	}
	public void setPrtNetamt(boolean prtNetamt) {
		this.prtNetamt = prtNetamt;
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
	public boolean isPrtCusShip() {
		return prtCusShip;
	}
	public void setPrtCusShip(boolean prtCusShip) {
		this.prtCusShip = prtCusShip;
	}
	
}
