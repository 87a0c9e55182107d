/*
 * Carries the print options of a report built on MacModuleReportDto, with Lombok generating a
 * getter and setter for each field. The title falls back to a localized message when the report
 * title is empty, and the constructor registers item number and product code as sort-order fields.
 */
package com.zaldator.erp.trdg.share.data.ireport.dso;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class DsoJrDto extends MacModuleReportDto {

  private static final long serialVersionUID = 2450871386698399190L;

  // report parameters ---------------------------------------------------------------------------------------------------------------------------------- //
  private boolean prtLogo = true;
  private boolean prtCode = true;
  private boolean prtBDesc = true;
  private boolean prtDDesc = true;
  private boolean prtDisc = true;
  private boolean prtNetup = false;
  private boolean prtSmark = false;
  private boolean prtTTLQty = false;
  private String prtUnitType = "inputUnit";
  private boolean prtChargeDisc = true;
  private String sayTotallang = "en";
  private boolean prtCusShip = false;
  private boolean prtPacking = false;
  private boolean prtDimension = false;
  private boolean prtVolume = false;
  private boolean prtWeight = false;
  private boolean prtPhoto_ = false;
  /**
   * Kept as text and turned into a number by getPhoto, so "3" yields 3, while a non-numeric string
   * makes that call throw NumberFormatException.
   */
  private String photosPerRow = "3";
  private boolean prtWaterMark_ = false;
  private boolean rightPrice = true;
  private boolean prtSayTotal = true;


  public String getDefaultTitle() { return CawGlobal.getMess(getLangCode(), "ce01_trdg.dso"); }

  /**
   * A non-empty report title wins; an empty one gives the message looked up under "ce01_trdg.dso"
   * for the language code.
   */
  public String getTitle() { return !this.getReportTitle().isEmpty() ? this.getReportTitle() : this.getDefaultTitle(); }

  public DsoJrDto() {

    this.setSortOrderFields(new String[]{"sot.itemNo", "sot.proCode"}, new String[]{"core.itemNo", "ce01_core.product"});
  }

  /**
   * Exposes prtPhoto_ under a name without the trailing underscore that Lombok's own getter keeps.
   */
  public boolean isPrtPhoto() {
    return this.prtPhoto_;
  }

  public int getPhoto() {
    return Integer.parseInt(this.photosPerRow);
  }

  public boolean isPrtWaterMark() {
    return this.prtWaterMark_;
  }
}
