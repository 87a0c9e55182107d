/*
 * Holds the print options for the consignment delivery report, on top of what MacModuleReportDto
 * carries. The constructor sets a default for every option, and plain getters and setters read and
 * change them. getTitle gives the report's own title when it is not empty, and otherwise the
 * localized default from getDefaultTitle. The watermark flag can be read through either of two
 * getters, which share one field.
 */
package com.zaldator.erp.consign.share.data.ireport.consigncdn;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.consign.share.ConsignStaticVar;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class ConsignCdnJrDto extends MacModuleReportDto{
	private static final long serialVersionUID = -4687767404323913356L;

	private boolean prtLogo;
	private boolean prtCode;
	private boolean prtBDesc;
	private boolean prtDDesc;
	private boolean prtLotno;
	private boolean prtExpDate;
	private boolean prtTTLQty;
	/**
	 * This is a free-form string that defaults to "inputUnit"; the setter accepts any value
	 * without checking it.
	 */
	private String prtUnitType;
	private boolean prtPacking;
	private boolean prtWaterMark_;
	/**
	 * By default the logo, code, both descriptions, lot number and expiry date print, while the
	 * total quantity, watermark, packing, dimension, volume, weight and customer shipping stay
	 * off.
	 */
	public ConsignCdnJrDto(){
		super();
		this.prtLogo = true;
		this.prtCode = true;
		this.prtBDesc =true;
		this.prtDDesc = true;
		this.prtLotno = true;
		this.prtExpDate = true;
		this.prtTTLQty = false;
		this.prtUnitType = "inputUnit";
		this.prtWaterMark_ = false;
		this.prtPacking = false;
		// These four fields are declared further down the class but still get their defaults here,
		// because Java field initialization does not depend on where a field is declared.
		this.prtDimension = false;
		this.prtVolume = false;
		this.prtWeight = false;
		this.prtCusShip = false;
	}
	public String getDefaultTitle(){
		// The message key is appName plus a suffix, "ce01_consign.consignmentDelivery", looked up
		// for the DTO's language code.
		return CawGlobal.getMess(getLangCode(),ConsignStaticVar.appName+".consignmentDelivery");
	}
	public String getTitle(){
		// A non-empty report title takes precedence; an empty one falls back to the localized
		// default.
		return !getReportTitle().isEmpty()?getReportTitle():getDefaultTitle();
	}
	private boolean prtDimension;
	private boolean prtVolume;
	private boolean prtWeight;
	private boolean prtCusShip;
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
	public boolean isPrtWaterMark_() {
		return prtWaterMark_;
	}
	public void setPrtWaterMark_(boolean prtWaterMark_) {
		this.prtWaterMark_ = prtWaterMark_;
	}
	/**
	 * This returns the same field as isPrtWaterMark_ and has no setter of its own, so both getters
	 * always agree.
	 */
	public boolean isPrtWaterMark() {
		return prtWaterMark_;
	}
	public boolean isPrtPacking() {
		return prtPacking;
	}
	public void setPrtPacking(boolean prtPacking) {
		this.prtPacking = prtPacking;
	}
	public boolean isPrtDimension() {
		return prtDimension;
	}
	public void setPrtDimension(boolean prtDimension) {
		this.prtDimension = prtDimension;
	}
	public boolean isPrtVolume() {
		return prtVolume;
	}
	public void setPrtVolume(boolean prtVolume) {
		this.prtVolume = prtVolume;
	}
	public boolean isPrtWeight() {
		return prtWeight;
	}
	public void setPrtWeight(boolean prtWeight) {
		this.prtWeight = prtWeight;
	}
	public boolean isPrtExpDate() {
		return prtExpDate;
	}
	public void setPrtExpDate(boolean prtExpDate) {
		this.prtExpDate = prtExpDate;
	}
	public boolean isPrtCusShip() {
		return prtCusShip;
	}
	public void setPrtCusShip(boolean prtCusShip) {
		this.prtCusShip = prtCusShip;
	}
}
