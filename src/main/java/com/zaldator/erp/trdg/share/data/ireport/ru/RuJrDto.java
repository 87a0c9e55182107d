/*
 * Holds the print options for a stock-receipt style module report on MacModuleReportDto. The
 * constructor sets the sort fields, and getTitle picks a custom or a localized default title.
 * Boolean flags with getters and setters carry the options; each starts true except the watermark
 * flag. The base class reads the watermark option through isPrtWaterMark.
 */
package com.zaldator.erp.trdg.share.data.ireport.ru;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class RuJrDto extends MacModuleReportDto {

  private static final long serialVersionUID = 6037123279415512401L;

  private boolean prtLogo = true;
  private boolean prtCode = true;
  private boolean prtBDesc = true;
  private boolean prtDDesc = true;
  private boolean prtLotno = true;
  private boolean prtExpDate = true;
  private boolean prtWaterMark_ = false;

  public RuJrDto() {
    // Sort fields paired by index: footer.itemNo with core.itemNo and footer.proCode with
    // ce01_core.product. Unlike the sibling DTOs, the field paths use the footer prefix.
    setSortOrderFields(
        new String[]{"footer.itemNo", "footer.proCode"},
        new String[]{"core.itemNo", "ce01_core.product"}
    );
  }

  @Override
  public String getDefaultTitle() {
    return CawGlobal.getMess(getLangCode(), "ce01_trdg.defStkRec");
  }

  @Override
  public String getTitle() {
    // An empty report title falls back to the message for the default key, looked up with the
    // current language code.
    return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
  }

  @Override
  public boolean isPrtWaterMark() {
    // Answers the base class from prtWaterMark_, which starts false and is set through
    // setPrtWaterMark_.
    return this.prtWaterMark_;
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

  public boolean isPrtWaterMark_() {
    return this.prtWaterMark_;
  }

  public void setPrtWaterMark_(final boolean prtWaterMark_) {
    this.prtWaterMark_ = prtWaterMark_;
  }

  public boolean isPrtExpDate() {
    return this.prtExpDate;
  }

  public void setPrtExpDate(final boolean prtExpDate) {
    this.prtExpDate = prtExpDate;
  }
}
