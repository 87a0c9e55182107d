/*
 * Carries the print options for a project report: a set of boolean flags and two string options,
 * each with a default set where the field is declared. The constructor registers the sort fields,
 * and the title falls back to a localized default when no report title is given. Serialization
 * uses a fixed serialVersionUID.
 */
package com.zaldator.erp.pjm.share.data.ireport.project;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class ProjectJrDto extends MacModuleReportDto {

	private static final long serialVersionUID = 6779562093542318835L;
	
	private boolean prtLogo  = true;
	/**
	 * Defaults to the language code "en".
	 */
	private String sayTotallang = "en";
	/**
	 * Defaults to the string "all".
	 */
	private String priceCodeLevel = "all";
	/**
	 * The trailing underscore shapes the accessor names, so the flag is written through
	 * setPrtWaterMark_ and read through either getter.
	 */
	private boolean prtWaterMark_ = false;
	private boolean rightPrice = true;
	private boolean prtChargeDisc = false;
	private boolean prtHpInfo = false;
	private boolean prtHpRate = false;
	private boolean prtNetamt = false;
	private boolean prtSayTotal = true;
	private boolean prtPriceCode = false;
	private boolean prtSummary = false;
	
	
	
	public ProjectJrDto() {
		super();
		// The two arrays are paired by index: each field path in the first array sits at the same
		// position as a message key in the second. Both arrays must stay the same length and
		// order.
		setSortOrderFields(new String[] { "pricepjdetail.itemNo", "pricepjdetail.accCode" },
				new String[] { "core.itemNo", "ce01_pjm.priceCode" });
	}
	
	@Override
	public String getDefaultTitle() {
		// Resolves the message key in this report's own language code.
		return CawGlobal.getMess(this.getLangCode(), "ce01_pjm.pjmf");
	}

	@Override
	public String getTitle() {
		// A non-empty report title wins, and an empty one yields the localized default.
		// getReportTitle must not return null, because isEmpty is called on it directly.
		return !this.getReportTitle().isEmpty() ? this.getReportTitle() : this.getDefaultTitle();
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
	 * Reads the same field as isPrtWaterMark_. There is no setter under this name, so writes still
	 * go through setPrtWaterMark_.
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

	public boolean isPrtPriceCode() {
		return prtPriceCode;
	}

	public void setPrtPriceCode(boolean prtPriceCode) {
		this.prtPriceCode = prtPriceCode;
	}

	public String getPriceCodeLevel() {
		return priceCodeLevel;
	}

	public void setPriceCodeLevel(String priceCodeLevel) {
		this.priceCodeLevel = priceCodeLevel;
	}

	public boolean isPrtSummary() {
		return prtSummary;
	}

	public void setPrtSummary(boolean prtSummary) {
		this.prtSummary = prtSummary;
	}

}
