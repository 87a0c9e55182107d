/*
 * Carries the same print options as the pet report DTO: logo, watermark, and a spelled-out total
 * with its language. Its default title comes from the ce01_ac.retPrinting message instead.
 */
package com.zaldator.erp.ac.share.data.ireport.ret;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class RetJrDto extends MacModuleReportDto {
	private static final long serialVersionUID = 6779562093542318835L;

	private boolean prtLogo = true;

	/**
	 * Language code used to word the total when prtSayTotal is on; defaults to en.
	 */
	private String sayTotallang = "en";
	/** prt WaterMark **/
	private boolean prtWaterMark_ = false;
	/**prt said prices .eg: Only 5 dollars**/
	private boolean prtSayTotal = true;

	public RetJrDto() {
		super();
	}

	public String getDefaultTitle(){
		return CawGlobal.getMess(getLangCode(), "ce01_ac.retPrinting");
	}

	public String getTitle(){
		// Falls back to the localized default only when the stored report title is empty.
		return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
	}

	public boolean isPrtLogo() {
		return prtLogo;
	}

	public void setPrtLogo(boolean prtLogo) {
		this.prtLogo = prtLogo;
	}

	public String getSayTotallang() {
		return sayTotallang;
	}

	public void setSayTotallang(String sayTotallang) {
		this.sayTotallang = sayTotallang;
	}

	public boolean isPrtWaterMark_() {
		return prtWaterMark_;
	}

	public void setPrtWaterMark_(boolean prtWaterMark_) {
		this.prtWaterMark_ = prtWaterMark_;
	}

	/**
	 * Shares its field with isPrtWaterMark_; only setPrtWaterMark_ changes the value.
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
