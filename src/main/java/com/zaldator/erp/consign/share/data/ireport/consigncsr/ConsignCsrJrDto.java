/*
 * Holds the print options for the consignment return report, using the delivery report's flags
 * plus amount-in-words language and price placement. The constructor sets every default, and plain
 * getters and setters expose them. getTitle returns the report's own title when it is not empty,
 * and otherwise the localized "consignmentReturn" message. The watermark flag can be read through
 * two getters that share one field.
 */
package com.zaldator.erp.consign.share.data.ireport.consigncsr;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.consign.share.ConsignStaticVar;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class ConsignCsrJrDto extends MacModuleReportDto{
	private static final long serialVersionUID = -4308391742480609063L;
	private boolean prtLogo;
	private boolean prtCode;
	private boolean prtBDesc;
	private boolean prtDDesc;
	private boolean prtLotno;
	private boolean prtExpDate;
	private boolean prtTTLQty;
	private String prtUnitType;
	private String sayTotallang;
	private boolean prtWaterMark_;
	private boolean rightPrice;
	/**
	 * By default the logo, code, both descriptions, lot number, expiry date and price placement
	 * are on, the total quantity and watermark are off, the unit type is "inputUnit" and the
	 * amount-in-words language is "en".
	 */
	public ConsignCsrJrDto(){
		super();
		this.prtLogo = true;
		this.prtCode = true;
		this.prtBDesc =true;
		this.prtDDesc = true;
		this.prtLotno = true;
		this.prtExpDate = true;
		this.prtTTLQty = false;
		this.prtUnitType = "inputUnit";
		this.sayTotallang = "en";
		this.prtWaterMark_ = false;
		this.rightPrice = true;
	}
	public String getDefaultTitle(){
		// The message key works out to "ce01_consign.consignmentReturn" and is looked up for the
		// DTO's language code.
		return CawGlobal.getMess(getLangCode(),ConsignStaticVar.appName+".consignmentReturn");
	}
	public String getTitle(){
		// A non-empty report title takes precedence over the default title.
		return !getReportTitle().isEmpty()?getReportTitle():getDefaultTitle();
	}
	public boolean isPrtLogo() {
		return prtLogo;
	}
	public void setPrtLogo(boolean prtLogo) {
		this.prtLogo = prtLogo;
	}
	public boolean isPrtCode() {
		return prtCode;
	}
	public void setPrtCode(boolean prtCode) {
		this.prtCode = prtCode;
	}
	public boolean isPrtBDesc() {
		return prtBDesc;
	}
	public void setPrtBDesc(boolean prtBDesc) {
		this.prtBDesc = prtBDesc;
	}
	public boolean isPrtDDesc() {
		return prtDDesc;
	}
	public void setPrtDDesc(boolean prtDDesc) {
		this.prtDDesc = prtDDesc;
	}
	public boolean isPrtLotno() {
		return prtLotno;
	}
	public void setPrtLotno(boolean prtLotno) {
		this.prtLotno = prtLotno;
	}
	public boolean isPrtTTLQty() {
		return prtTTLQty;
	}
	public void setPrtTTLQty(boolean prtTTLQty) {
		this.prtTTLQty = prtTTLQty;
	}
	public String getPrtUnitType() {
		return prtUnitType;
	}
	public void setPrtUnitType(String prtUnitType) {
		this.prtUnitType = prtUnitType;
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
	 * This returns the same field as isPrtWaterMark_; only the underscore form can be set.
	 */
	public boolean isPrtWaterMark() {
		return prtWaterMark_;
	}
	public boolean isPrtExpDate() {
		return prtExpDate;
	}
	public void setPrtExpDate(boolean prtExpDate) {
		this.prtExpDate = prtExpDate;
	}
}
