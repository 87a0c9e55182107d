/*
 * Holds the parameters for a bank reconciliation printout: three ids, two dates, the statement
 * balance, adjustments and a status string, plus logo and EOE print flags. getTitle uses the
 * report title when it is not empty, and otherwise a localised default.
 */
package com.zaldator.erp.ac.share.data.ireport.bankrec;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

import java.util.Date;

public class BankRecJrDto extends MacModuleReportDto {

  private static final long serialVersionUID = 6779562093542318835L;

  private boolean prtLogo = true;
  private boolean prtEOE = true;

  /**
   * All three ids stay 0 until a caller sets them.
   */
  private long beId = 0L ;
  private long accId = 0L ;
  private long curId = 0L ;
  
  /**
   * Both dates default to the moment of construction. Their accessors keep the one-letter prefix,
   * as gettDate and getsDate.
   */
  private Date tDate = new Date();
  private Date sDate = new Date();
  
  /**
   * Amounts are plain doubles, 0 by default, and are stored without rounding or currency scale.
   */
  private double statementBal = 0d ;
  private double adjustments = 0d ;
  /**
   * Empty by default; any string is accepted.
   */
  private String reconStatus = "" ;
  
  @Override
  public String getDefaultTitle() {
    return CawGlobal.getMess(this.getLangCode(),"ce01_ac.prtBankRec");
  }

  @Override
  public String getTitle() 
{
    // getReportTitle must not return null, since isEmpty is called on it directly.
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

  public boolean isPrtEOE() 
{
    return prtEOE;
  }

  public void setPrtEOE(boolean prtEOE) 
{
    this.prtEOE = prtEOE;
  }

  public long getBeId() 
{
    return beId;
  }

  public void setBeId(long beId) 
{
    this.beId = beId;
  }

  public long getAccId() 
{
    return accId;
  }

  public void setAccId(long accId) 
{
    this.accId = accId;
  }

  public long getCurId() 
{
    return curId;
  }

  public void setCurId(long curId) 
{
    this.curId = curId;
  }

  public Date gettDate() 
{
    return tDate;
  }

  public void settDate(Date tDate) 
{
    this.tDate = tDate;
  }

  public Date getsDate() 
{
    return sDate;
  }

  public void setsDate(Date sDate) 
{
    this.sDate = sDate;
  }

  public double getStatementBal() 
{
    return statementBal;
  }

  public void setStatementBal(double statementBal) 
{
    this.statementBal = statementBal;
  }

  public double getAdjustments() 
{
    return adjustments;
  }

  public void setAdjustments(double adjustments) 
{
    this.adjustments = adjustments;
  }

  public String getReconStatus() 
{
    return reconStatus;
  }

  public void setReconStatus(String reconStatus) 
{
    this.reconStatus = reconStatus;
  }
}
