/*
 * Holds the print options for a delivery-note style module report on MacModuleReportDto. The
 * constructor sets the sort fields, and getTitle picks a custom or a localized default title. Most
 * options are booleans with plain accessors; prtUnitType is a free-text string. The base class
 * sees the watermark option through isPrtWaterMark, which reads the underscore bean flag.
 */
package com.zaldator.erp.trdg.share.data.ireport.sidn;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class SidnJrDto extends MacModuleReportDto {

  private static final long serialVersionUID = -4687767404323913356L;

  /**
   * Starts false, as do prtSmark, prtTTLQty, prtWaterMark_ and prtCusShip; the other flags start
   * true.
   */
  private boolean prtLocal = false;
  private boolean prtLogo = true;
  private boolean prtCode = true;
  private boolean prtBDesc = true;
  private boolean prtDDesc = true;
  private boolean prtSmark = false;
  private boolean prtLotno = true;
  private boolean prtExpDate = true;
  private boolean prtTTLQty = false;
  /**
   * Free text with no validation in the setter, starting as "inputUnit" like the matching field in
   * the quotation DTO.
   */
  private String prtUnitType = "inputUnit";
  private boolean prtWaterMark_ = false;
  private boolean prtCusShip = false;

  public SidnJrDto() {
    // Sort fields paired by index: sit.itemNo with core.itemNo and sit.proCode with
    // ce01_core.product.
    setSortOrderFields(
        new String[]{"sit.itemNo", "sit.proCode"},
        new String[]{"core.itemNo", "ce01_core.product"}
    );
  }

  @Override
  public String getDefaultTitle() {
    return CawGlobal.getMess(getLangCode(), "ce01_trdg.deliveryNote");
  }

  @Override
  public String getTitle() {
    // A non-empty custom title is used as is; an empty one falls back to the default from
    // getDefaultTitle.
    return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
  }

  public boolean isPrtLocal() {
    return this.prtLocal;
  }

  public void setPrtLocal(final boolean prtLocal) {
    this.prtLocal = prtLocal;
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

  public boolean isPrtLotno() {
    return this.prtLotno;
  }

  public void setPrtLotno(final boolean prtLotno) {
    this.prtLotno = prtLotno;
  }

  public boolean isPrtSmark() {
    return this.prtSmark;
  }

  public void setPrtSmark(final boolean prtSmark) {
    this.prtSmark = prtSmark;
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

  public boolean isPrtWaterMark_() {
    return this.prtWaterMark_;
  }

  public void setPrtWaterMark_(final boolean prtWaterMark_) {
    this.prtWaterMark_= prtWaterMark_;
  }

  @Override
  public boolean isPrtWaterMark() {
    // Exposes prtWaterMark_ to the base class, so setPrtWaterMark_ is the switch for the
    // watermark; it starts false.
    return this.prtWaterMark_;
  }

  public boolean isPrtCusShip() {
    return this.prtCusShip;
  }

  public void setPrtCusShip(final boolean prtCusShip) {
    this.prtCusShip = prtCusShip;
  }

  public boolean isPrtExpDate() {
    return this.prtExpDate;
  }

  public void setPrtExpDate(final boolean prtExpDate) {
    this.prtExpDate = prtExpDate;
  }
}
