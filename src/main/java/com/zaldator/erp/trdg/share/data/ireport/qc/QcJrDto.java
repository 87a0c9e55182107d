/*
 * Holds the report options for a module report built on MacModuleReportDto. The constructor
 * registers the sort fields, and getTitle prefers a custom report title over the localized
 * default. Plain boolean getters and setters carry the print options; all of them start true
 * except the watermark flag, which starts false.
 */
package com.zaldator.erp.trdg.share.data.ireport.qc;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class QcJrDto extends MacModuleReportDto {

  private static final long serialVersionUID = 8142728286130044585L;

  private boolean prtLogo = true;
  private boolean prtCode = true;
  private boolean prtBDesc = true;
  private boolean prtDDesc = true;
  private boolean prtWaterMark_ = false;

  /**
   * The two arrays are paired by index, so qct.itemNo goes with core.itemNo and qct.proCode with
   * ce01_core.product; keep them the same length and order when adding a field.
   */
  public QcJrDto() {
    setSortOrderFields(
        new String[]{"qct.itemNo", "qct.proCode"},
        new String[]{"core.itemNo", "ce01_core.product"}
    );
  }

  @Override
  public String getDefaultTitle() {
    return CawGlobal.getMess(getLangCode(), "ce01_trdg.inspectionNote");
  }

  @Override
  public String getTitle() {
    // A non-empty report title wins; an empty one falls back to getDefaultTitle, which passes the
    // current language code and a fixed message key to CawGlobal.getMess.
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

  public boolean isPrtWaterMark_() {
    return this.prtWaterMark_;
  }

  public void setPrtWaterMark_(final boolean prtWaterMark_) {
    this.prtWaterMark_ = prtWaterMark_;
  }

  /**
   * Reports the underscore bean flag through the base class's watermark query, so setPrtWaterMark_
   * is what switches the watermark on; it starts false.
   */
  @Override
  public boolean isPrtWaterMark() {
    return this.prtWaterMark_;
  }
}
