/*
 * Holds the print options for a report built on a finance template, on top of the shared module
 * report settings. Unlike the fixed note reports, its default title comes from the module named by
 * getModuleName. getTitle uses that default only when no report title is set. All other members
 * are plain flags and a language code, with each default set on its field.
 */
package com.zaldator.erp.ac.share.data.ireport.financetemplate;

import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class FinanceTemplateJrDto extends MacModuleReportDto {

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
	
	public FinanceTemplateJrDto() {
		// Both arrays list item number and then account code in the same order; the first array
		// uses the t alias.
		setSortOrderFields(new String[] { "t.itemNo", "t.accCode" },
				new String[] { "core.itemNo", "ce01_core.accNo" });
	}
	@Override
	public String getDefaultTitle() {
		// Looks up the module registered under this report's module name.
		Module mod = CawGlobal.getModule(getModuleName());
		if(mod != null) {
			// Localizes the module's own message key in the report language, so each template
			// module shows its own name as the title.
			return CawGlobal.getMess(getLangCode(), mod.getMess());
		}
		// No module is found for the name, so the default title is the empty string. getTitle then
		// returns "" when the report title is also empty.
		return "";
	}

	@Override
	public String getTitle() {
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
}
