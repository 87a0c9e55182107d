/*
 * Holds the print options for a larger module report on MacModuleReportDto, with the same sort and
 * title logic as the sibling report DTOs. Most options are booleans with plain getters and
 * setters. Three are strings: a unit type, a language code for the spoken total, and the
 * photos-per-row count. The count is kept as text and is only turned into a number when getPhoto
 * is called. Two base-class queries, isPrtPhoto and isPrtWaterMark, are answered from the
 * underscore-named bean flags.
 */
package com.zaldator.erp.trdg.share.data.ireport.qu;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class QuJrDto extends MacModuleReportDto {

  private static final long serialVersionUID = 1384633420947168586L;

  private boolean prtLogo = true;
  private boolean prtCode = true;
  private boolean prtBDesc = true;
  private boolean prtDDesc = true;
  private boolean prtDisc = true;
  private boolean prtCifup = false;
  private boolean prtTTLQty = false;
  /**
   * Free text with no check in the setter; it starts as "inputUnit".
   */
  private String prtUnitType = "inputUnit";
  /**
   * Language code for the spoken total, starting as "en"; the setter accepts any string.
   */
  private String sayTotallang = "en";
  private boolean prtPacking = false;
  private boolean prtDimension = false;
  private boolean prtVolume = false;
  private boolean prtWeight = false;
  private boolean prtPhoto_ = false;
  /**
   * Kept as a string so it can be bound directly, but getPhoto parses it, so it must hold a plain
   * integer such as the default "3".
   */
  private String photosPerRow = "3";
  private boolean prtWaterMark_ = false;
  private boolean rightPrice = true;
  private boolean prtNetup = false;
  private boolean prtChargeDisc = false;
  private boolean prtSayTotal = true;
  private boolean prtOEM = false;
  private boolean prtOEMBompt = false;
  private boolean prtOEMBomt = false;
  private boolean prtCusShip = false;


  public QuJrDto() {
    // Sort fields paired by index: qut.itemNo with core.itemNo and qut.proCode with
    // ce01_core.product.
    setSortOrderFields(
        new String[]{"qut.itemNo", "qut.proCode"},
        new String[]{"core.itemNo", "ce01_core.product"}
    );
  }

  @Override
  public String getDefaultTitle() {
    return CawGlobal.getMess(getLangCode(), "ce01_trdg.salesQu");
  }

  @Override
  public String getTitle() {
    // A non-empty custom title is used as is; an empty one falls back to the localized default for
    // the message key in getDefaultTitle.
    return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
  }

  public boolean isPrtLogo() {
    return this.prtLogo;
  }

  public void setPrtLogo(final boolean prtLogo) {
    this.prtLogo = prtLogo;
  }

  public boolean isPrtCode() {
    return this.prtCode;
  }

  public void setPrtCode(final boolean prtCode) {
    this.prtCode = prtCode;
  }

  public boolean isPrtBDesc() {
    return this.prtBDesc;
  }

  public void setPrtBDesc(final boolean prtBDesc) {
    this.prtBDesc = prtBDesc;
  }

  public boolean isPrtDDesc() {
    return this.prtDDesc;
  }

  public void setPrtDDesc(final boolean prtDDesc) {
    this.prtDDesc = prtDDesc;
  }

  public boolean isPrtDisc() {
    return this.prtDisc;
  }

  public void setPrtDisc(final boolean prtDisc) {
    this.prtDisc = prtDisc;
  }

  public boolean isPrtCifup() {
    return this.prtCifup;
  }

  public void setPrtCifup(final boolean prtCifup) {
    this.prtCifup = prtCifup;
  }

  public boolean isPrtTTLQty() {
    return this.prtTTLQty;
  }

  public void setPrtTTLQty(final boolean prtTTLQty) {
    this.prtTTLQty = prtTTLQty;
  }

  public String getPrtUnitType() {
    return this.prtUnitType;
  }

  public void setPrtUnitType(final String prtUnitType) {
    this.prtUnitType = prtUnitType;
  }

  public String getSayTotallang() {
    return this.sayTotallang;
  }

  public void setSayTotallang(final String sayTotallang) {
    this.sayTotallang = sayTotallang;
  }

  public boolean isPrtPacking() {
    return this.prtPacking;
  }

  public void setPrtPacking(final boolean prtPacking) {
    this.prtPacking = prtPacking;
  }

  public boolean isPrtDimension() {
    return this.prtDimension;
  }

  public void setPrtDimension(final boolean prtDimension) {
    this.prtDimension = prtDimension;
  }

  public boolean isPrtVolume() {
    return this.prtVolume;
  }

  public void setPrtVolume(final boolean prtVolume) {
    this.prtVolume = prtVolume;
  }

  public boolean isPrtWeight() {
    return this.prtWeight;
  }

  public void setPrtWeight(final boolean prtWeight) {
    this.prtWeight = prtWeight;
  }


  public String getPhotosPerRow() {
    return this.photosPerRow;
  }

  /**
   * No validation happens here, so a value like "three" is stored silently and only fails later
   * when getPhoto parses it.
   */
  public void setPhotosPerRow(final String photosPerRow) {
    this.photosPerRow = photosPerRow;
  }

  public boolean isRightPrice() {
    return this.rightPrice;
  }

  public void setRightPrice(final boolean rightPrice) {
    this.rightPrice = rightPrice;
  }

  public boolean isPrtNetup() {
    return this.prtNetup;
  }

  public void setPrtNetup(final boolean prtNetup) {
    this.prtNetup = prtNetup;
  }

  public boolean isPrtChargeDisc() {
    return this.prtChargeDisc;
  }

  public void setPrtChargeDisc(final boolean prtChargeDisc) {
    this.prtChargeDisc = prtChargeDisc;
  }

  public boolean isPrtPhoto_() {
    return this.prtPhoto_;
  }

  public void setPrtPhoto_(final boolean prtPhoto_) {
    this.prtPhoto_ = prtPhoto_;
  }

  /**
   * Answers the base class's photo query from prtPhoto_, so setPrtPhoto_ is what turns photo
   * printing on; it starts false.
   */
  @Override
  public boolean isPrtPhoto() {
    return this.prtPhoto_;
  }


  /**
   * Parses photosPerRow with Integer.parseInt each time it is called: "3" gives 3. A null, empty
   * or non-numeric value throws NumberFormatException instead of falling back to a default.
   */
  public int getPhoto() {
    return Integer.parseInt(this.photosPerRow);
  }

  public boolean isPrtWaterMark_() {
    return this.prtWaterMark_;
  }

  public void setPrtWaterMark_(final boolean prtWaterMark_) {
    this.prtWaterMark_= prtWaterMark_;
  }

  /**
   * Answers the base class's watermark query from prtWaterMark_, which starts false and is changed
   * only through setPrtWaterMark_.
   */
  @Override
  public boolean isPrtWaterMark() {
    return this.prtWaterMark_;
  }

  public boolean isPrtSayTotal() {
    return this.prtSayTotal;
  }

  public void setPrtSayTotal(final boolean prtSayTotal) {
    this.prtSayTotal = prtSayTotal;
  }

  public boolean isPrtOEMBompt() {
    return this.prtOEMBompt;
  }

  public void setPrtOEMBompt(final boolean prtOEMBompt) {
    this.prtOEMBompt = prtOEMBompt;
  }

  public boolean isPrtOEMBomt() {
    return this.prtOEMBomt;
  }

  public void setPrtOEMBomt(final boolean prtOEMBomt) {
    this.prtOEMBomt = prtOEMBomt;
  }

  public boolean isPrtCusShip() {
    return this.prtCusShip;
  }

  public void setPrtCusShip(final boolean prtCusShip) {
    this.prtCusShip = prtCusShip;
  }

  public boolean isPrtOEM() {
    return this.prtOEM;
  }

  public void setPrtOEM(final boolean prtOEM) {
    this.prtOEM = prtOEM;
  }
}
