/*
 * Carries report print options on top of MacModuleReportDto, with Lombok generating accessors for
 * each field. The title falls back to the localized "ce01_trdg.exStkQc" message when the report
 * title is empty, and the constructor registers item number and product code as sort-order fields.
 */
package com.zaldator.erp.trdg.share.data.ireport.exstk;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class ExstkJrDto extends MacModuleReportDto {

  private static final long serialVersionUID = 4958510368776698199L;

  // report parameters ---------------------------------------------------------------------------------------------------------------------------------- //
  private boolean prtLogo = true;
  private boolean prtCode = true;
  private boolean prtBDesc = true;
  private boolean prtDDesc = true;
  private boolean prtLotno = true;
  private boolean prtExpDate = true;
  private boolean prtWaterMark_ = false;

  public String getDefaultTitle() { return CawGlobal.getMess(this.getLangCode(),"ce01_trdg.exStkQc"); }

  public String getTitle() { return !this.getReportTitle().isEmpty() ? this.getReportTitle() : this.getDefaultTitle(); }

  public ExstkJrDto() {

    // The arrays pair up by index: "exstkt.itemNo" with "core.itemNo" and "exstkt.proCode" with
    // "ce01_core.product".
    this.setSortOrderFields(new String[]{"exstkt.itemNo", "exstkt.proCode"}, new String[]{"core.itemNo", "ce01_core.product"});
  }

  /**
   * Gives the watermark flag a name without the trailing underscore that Lombok's own getter
   * keeps.
   */
  public boolean isPrtWaterMark() {
    return this.prtWaterMark_;
  }
}
