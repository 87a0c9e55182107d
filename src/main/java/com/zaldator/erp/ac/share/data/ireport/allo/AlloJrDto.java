/*
 * Carries print options for an allocation printout: logo, watermark and total-text flags, plus a
 * separate language for that text. getTitle falls back to a localised default message when no
 * report title is set.
 */
package com.zaldator.erp.ac.share.data.ireport.allo;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class AlloJrDto extends MacModuleReportDto {

  private static final long serialVersionUID = 4839207687319082217L;

  private boolean prtLogo = true;
  /**
   * Language code for the sayTotal text, "en" by default and set apart from the report's own
   * langCode.
   */
  private String sayTotallang= "en";
  /**
   * Off by default. Both isPrtWaterMark_ and isPrtWaterMark read this one field.
   */
  private boolean prtWaterMark_= false;
  private boolean prtSayTotal= true;

  @Override
  public String getDefaultTitle() {
    return CawGlobal.getMess(this.getLangCode(),"ce01_ac.alloPrinting");
  }

  @Override
  public String getTitle() 
{
    // An empty report title falls back to the message looked up in the report language.
    return !this.getReportTitle().isEmpty() ? this.getReportTitle() : this.getDefaultTitle();
  }

  public boolean isPrtLogo() 
{
    return prtLogo;
  }

  public void setPrtLogo(boolean prtLogo) 
{
    this.prtLogo = prtLogo;
  }

  public String getSayTotallang() 
{
    return sayTotallang;
  }

  public void setSayTotallang(String sayTotallang) 
{
    this.sayTotallang = sayTotallang;
  }

  public boolean isPrtWaterMark_() 
{
    return prtWaterMark_;
  }

  public void setPrtWaterMark_(boolean prtWaterMark_) 
{
    this.prtWaterMark_ = prtWaterMark_;
  }

  /**
   * Returns the same field as isPrtWaterMark_. It has no matching setter, so changes go through
   * setPrtWaterMark_.
   */
  public boolean isPrtWaterMark() 
{
    return prtWaterMark_;
  }

  public boolean isPrtSayTotal() 
{
    return prtSayTotal;
  }

  public void setPrtSayTotal(boolean prtSayTotal) 
{
    this.prtSayTotal = prtSayTotal;
  }
}
