/*
 * Carries the print options for the consignment order report. Beside the flags shared with the
 * delivery and return reports, it adds discount, net price, shipping mark, photo, amount-in-words
 * and price-placement options. The constructor fills in every default. getTitle prefers the
 * report's own title and otherwise falls back to the localized "consignmentOrder" message. Photos
 * per row is stored as a string and turned into an int by getPhoto, and the photo and watermark
 * flags each have a second getter that reads the same field.
 */
package com.zaldator.erp.consign.share.data.ireport.consignco;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.consign.share.ConsignStaticVar;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class ConsignCoJrDto extends MacModuleReportDto{
	private static final long serialVersionUID = 2450871386698399190L;
	private boolean prtLogo;
	private boolean prtCode;
	private boolean prtBDesc;
	private boolean prtDDesc;
	private boolean prtSmark;
	private boolean prtDisc;
	private boolean prtNetup;
	private boolean prtTTLQty;
	private String prtUnitType;
	/**
	 * Language code for the amount-in-words text; it defaults to "en".
	 */
	private String sayTotallang;
	private boolean prtPhoto_;
	/**
	 * Kept as text so that a string value can be bound to it directly, with getPhoto converting it
	 * whenever an int is needed.
	 */
	private String photosPerRow;
	private boolean prtWaterMark_;
	private boolean rightPrice;
	private boolean prtSayTotal;
	private boolean prtPacking;
	private boolean prtDimension;
	private boolean prtVolume;
	private boolean prtWeight;
	private boolean prtCusShip;

	public String getDefaultTitle(){
		// The message key works out to "ce01_consign.consignmentOrder" and is resolved for
		// getLangCode().
		return CawGlobal.getMess(getLangCode(),ConsignStaticVar.appName+".consignmentOrder");
	}
	public String getTitle(){
		// An empty report title falls back to the localized default title.
		return !getReportTitle().isEmpty()?getReportTitle():getDefaultTitle();
	}
	/**
	 * By default the logo, code, both descriptions, discount, price placement and amount in words
	 * are switched on. The shipping mark, net price, total quantity, photos, watermark, packing
	 * and the dimension, volume, weight and customer shipping fields are off. Photos per row is
	 * "3" and the unit type is "inputUnit".
	 */
	public ConsignCoJrDto(){
		super();
		this.prtLogo = true;
		this.prtCode= true;
		this.prtBDesc= true;
		this.prtDDesc= true;
		this.prtSmark= false;
		this.prtDisc= true;
		this.prtNetup= false;
		this.prtTTLQty= false;
		this.prtUnitType= "inputUnit";
		this.sayTotallang= "en";
		this.prtPhoto_= false;
		this.photosPerRow= "3";
		this.prtWaterMark_= false;
		this.rightPrice= true;
		this.prtSayTotal= true;
		this.prtPacking= false;
		this.prtDimension= false;
		this.prtVolume= false;
		this.prtWeight= false;
		this.prtCusShip= false;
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
	public boolean isPrtDisc() {
		return prtDisc;
	}
	public void setPrtDisc(boolean prtDisc) {
		this.prtDisc = prtDisc;
	}
	public boolean isPrtNetup() {
		return prtNetup;
	}
	public void setPrtNetup(boolean prtNetup) {
		this.prtNetup = prtNetup;
	}
	public boolean isPrtSmark() {
		return prtSmark;
	}
	public void setPrtSmark(boolean prtSmark) {
		this.prtSmark = prtSmark;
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
	public boolean isPrtPacking() {
		return prtPacking;
	}
	public void setPrtPacking(boolean prtPacking) {
		this.prtPacking = prtPacking;
	}

	public String getPhotosPerRow() {
		return photosPerRow;
	}

	public void setPhotosPerRow(String photosPerRow) {
		this.photosPerRow = photosPerRow;
	}

	public boolean isRightPrice() {
		return rightPrice;
	}

	public void setRightPrice(boolean rightPrice) {
		this.rightPrice = rightPrice;
	}
	public boolean isPrtPhoto_() {
		return prtPhoto_;
	}
	public void setPrtPhoto_(boolean prtPhoto_) {
		this.prtPhoto_ = prtPhoto_;
	}
	/**
	 * This reads the same field as isPrtPhoto_, and only the underscore form has a setter.
	 */
	public boolean isPrtPhoto() {
		return prtPhoto_;
	}
	public int getPhoto() {
		// The string is parsed on every call; the default "3" gives 3, and a non-numeric value
		// makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(photosPerRow);
	}
	
	public boolean isPrtWaterMark_() {
		return prtWaterMark_;
	}
	public void setPrtWaterMark_(boolean prtWaterMark_) {
		this.prtWaterMark_ = prtWaterMark_;
	}
	/**
	 * Both watermark getters return one shared field, so changing it through setPrtWaterMark_
	 * affects both.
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
	public boolean isPrtCusShip() {
		return prtCusShip;
	}
	public void setPrtCusShip(boolean prtCusShip) {
		this.prtCusShip = prtCusShip;
	}
}
