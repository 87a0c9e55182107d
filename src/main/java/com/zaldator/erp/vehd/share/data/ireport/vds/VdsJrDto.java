/*
 * Report data that adds print options to the shared module report fields. Four flags default to
 * printing, and the watermark flag defaults to off. The title falls back to a localized message
 * when no report title is set.
 */
package com.zaldator.erp.vehd.share.data.ireport.vds;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class VdsJrDto extends MacModuleReportDto {

  private static final long serialVersionUID = -3317393859377079862L;
  private boolean prtLogo = true;
  private boolean prtCode = true;
  private boolean prtBDesc = true;
  private boolean prtDDesc = true;
  private boolean prtWaterMark_ = false;

  @Override
  public String getDefaultTitle() {
    return CawGlobal.getMess(getLangCode(), "ce01_vehd.vds");
  }

  public String getTitle() {
    // getReportTitle must not return null here. An empty title selects the message keyed
    // "ce01_vehd.vds" in the report's language code.
    return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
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

  public void  setPrtDDesc(boolean prtDDesc) {
    this.prtDDesc = prtDDesc;
  }

  public boolean isPrtWaterMark_() {
    return prtWaterMark_;
  }

  public void setPrtWaterMark_(boolean prtWaterMark_) {
    this.prtWaterMark_ = prtWaterMark_;
  }

  /**
   * Reads the same field as isPrtWaterMark_, so the flag has a second getter without the trailing
   * underscore.
   */
  public boolean isPrtWaterMark() {
    return prtWaterMark_;
  }
}
