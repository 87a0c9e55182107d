/*
 * Holds the options for a "cmon" customer or supplier report: the report type, the debtor kind,
 * lookup lists for filtering, grouping flags, date ranges with their paired text and show flags,
 * print switches, and ageing bounds. The fields are plain values with accessors, and no method
 * checks them or links one to another. The one link is at construction, where settleEDate starts
 * from eDate. getTitle returns the caller's report title when it is not empty, and otherwise a
 * message looked up in the report language.
 */
package com.zaldator.erp.ac.share.data.ireport.cmon;

import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CmonJrDto extends MacModuleReportDto {

  private static final long serialVersionUID = 6779562093542318835L;
  
  /**
   * Defaults to "balance"; the setter accepts any string.
   */
  private String repType = "balance";
  private String debtorType = "cus"; // cus: customer / sup: supplier
  /**
   * The four lookup lists start empty rather than null, so callers can add entries straight away.
   */
  private List<StLookupDto> debtorList = new ArrayList<>() ;
  private List<StLookupDto> curList = new ArrayList<>() ;
  private List<StLookupDto> shipcodeList = new ArrayList<>() ;
  private List<StLookupDto> staffList = new ArrayList<>() ;  

  /**
   * Empty by default; stored as given.
   */
  private String mStateLevel = "" ;
  
  private boolean groupCo = false;// group by company
  private boolean groupCus = true;// group by customer/supplier
  private boolean groupCur = false;// group by currency
  /**
   * Off by default, like groupCo and groupCur; of the grouping flags only groupCus starts true.
   */
  private boolean groupShipCode = false;
     
  /**
   * sDate starts from DateLib.getEmptyTime() and eDate from DateLib.getCurDate(), so the default
   * range ends at the current date.
   */
  private Date sDate = DateLib.getEmptyTime();  // Transactions date from
  private Date eDate = DateLib.getCurDate();    // Transactions date to
  /**
   * Built from eDate through ClassLib.copyObject. Field initialisers run in declaration order, so
   * eDate must stay declared above this line or it would still be null here.
   */
  private Date settleEDate = ClassLib.copyObject(eDate);  // Settlement To date

  /**
   * sDateFor and eDateFor are empty text fields paired with the showSDate and showEDate flags,
   * which both start false.
   */
  private String sDateFor = "";
  private String eDateFor = "";
  private boolean showSDate = false;// 開始日期(開始期數的字)
  private boolean showEDate = false;// 止日結期(結束期數的字)

  /**
   * The same pairing holds for ieDateFor with showIeDate and for seDateFor with showSeDate.
   */
  private String ieDateFor = "";
  private String seDateFor = "";
  private boolean showIeDate = false;// 交易日期(結束期數的字)
  private boolean showSeDate = false;// 結算日期(結束期數的字)
  
  private String sortOrder = "cus";   // Sort Order (cus:內碼&編碼/name:名稱)
  private boolean prtLogo = true;
  private boolean prtEOE = true;
  private boolean prtNonapproved = true;  // print non-approved transactions
  private boolean prtDepo = false;		// print deposits
  private boolean prtDepoDetail = true;		// include deposit detail and unapproved
  private boolean showCpDate = false;
  private boolean showCusName = true;     // include customer name
  private boolean exNilBal = true      ; // exclude nil balance

  /**
   * Defaults to "net"; any string is accepted.
   */
  private String moveType = "net";
  private boolean prtStateDesc = false;
  private boolean prtOpening = false;    // print opening balance
  
  private boolean groupSerial = false;        // group by serial
  private boolean exNoTran = true;			// exclude customers/suppliers without transactions
  
  private boolean showAging = false;
  private int ptOption = 2;               // 1-inclusive/2-exclusive
  private int calcDate = 1;               // 1-invoice date/2-due date/3-settlement date
  /**
   * Defaults to "cus", the same code debtorType uses for customers.
   */
  private String calcAccording = "cus";
  /**
   * Bounds default to 0, 30, 60, 90 and 90. The setters store any int, so nothing keeps the five
   * values in rising order.
   */
  private int period1To = 0;
  private int period2To = 30;
  private int period3To = 60;
  private int period4To = 90;
  private int period5To = 90;

  @Override
  public String getDefaultTitle() {
    return CawGlobal.getMess(this.getLangCode(),"ce01_ac.prtcmon");
  }

  @Override
  public String getTitle() 
{
    // An empty report title counts as unset. A null from getReportTitle would throw, because
    // isEmpty is called on it directly.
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

  public boolean isPrtNonapproved() 
{
    return prtNonapproved;
  }

  public void setPrtNonapproved(boolean prtNonapproved) 
{
    this.prtNonapproved = prtNonapproved;
  }

  public Date getsDate() 
{
    return sDate;
  }

  public void setsDate(Date sDate) 
{
    this.sDate = sDate;
  }

  /**
   * Returns the current end date. settleEDate took its value only at construction, so a later
   * seteDate leaves it unchanged.
   */
  public Date geteDate() 
{
    return eDate;
  }

  public void seteDate(Date eDate) 
{
    this.eDate = eDate;
  }

  public Date getSettleEDate() 
{
    return settleEDate;
  }

  /**
   * Sets the settlement end date on its own; eDate is not touched.
   */
  public void setSettleEDate(Date settleEDate) 
{
    this.settleEDate = settleEDate;
  }

  public String getsDateFor() 
{
    return sDateFor;
  }

  public void setsDateFor(String sDateFor) 
{
    this.sDateFor = sDateFor;
  }

  public String geteDateFor() 
{
    return eDateFor;
  }

  public void seteDateFor(String eDateFor) 
{
    this.eDateFor = eDateFor;
  }

  public String getIeDateFor() 
{
    return ieDateFor;
  }

  public void setIeDateFor(String ieDateFor) 
{
    this.ieDateFor = ieDateFor;
  }

  public String getSeDateFor() 
{
    return seDateFor;
  }

  public void setSeDateFor(String seDateFor) 
{
    this.seDateFor = seDateFor;
  }

  public boolean isShowSDate() 
{
    return showSDate;
  }

  public void setShowSDate(boolean showSDate) 
{
    this.showSDate = showSDate;
  }

  public boolean isShowEDate() 
{
    return showEDate;
  }

  public void setShowEDate(boolean showEDate) 
{
    this.showEDate = showEDate;
  }

  public boolean isShowIeDate() 
{
    return showIeDate;
  }

  public void setShowIeDate(boolean showIeDate) 
{
    this.showIeDate = showIeDate;
  }

  public boolean isShowSeDate() 
{
    return showSeDate;
  }

  public void setShowSeDate(boolean showSeDate) 
{
    this.showSeDate = showSeDate;
  }

  public String getSortOrder() 
{
    return sortOrder;
  }

  public void setSortOrder(String sortOrder) 
{
    this.sortOrder = sortOrder;
  }

  public String getRepType() 
{
    return repType;
  }

  public void setRepType(String repType) 
{
    this.repType = repType;
  }

  public String getDebtorType() 
{
    return debtorType;
  }

  public void setDebtorType(String debtorType) 
{
    this.debtorType = debtorType;
  }

  public List<StLookupDto> getDebtorList() 
{
    // Returns the held list itself, not a copy, so a caller's changes to it show up in this
    // object.
    return debtorList;
  }

  public void setDebtorList(List<StLookupDto> debtorList) 
{
    // Keeps the caller's list reference. Passing null makes getDebtorList return null from then
    // on.
    this.debtorList = debtorList;
  }

  public List<StLookupDto> getCurList() 
{
    // Like getDebtorList, this returns the live list, so edits made through it change this
    // object's state.
    return curList;
  }

  public void setCurList(List<StLookupDto> curList) 
{
    this.curList = curList;
  }

  public List<StLookupDto> getShipcodeList() 
{
    return shipcodeList;
  }

  public void setShipcodeList(List<StLookupDto> shipcodeList) 
{
    this.shipcodeList = shipcodeList;
  }

  public List<StLookupDto> getStaffList() 
{
    return staffList;
  }

  public void setStaffList(List<StLookupDto> staffList) 
{
    this.staffList = staffList;
  }

  public String getmStateLevel() 
{
    return mStateLevel;
  }

  public void setmStateLevel(String mStateLevel) 
{
    this.mStateLevel = mStateLevel;
  }

  public boolean isGroupCo() 
{
    return groupCo;
  }

  public void setGroupCo(boolean groupCo) 
{
    this.groupCo = groupCo;
  }

  public boolean isGroupCus() 
{
    return groupCus;
  }

  public void setGroupCus(boolean groupCus) 
{
    this.groupCus = groupCus;
  }

  public boolean isShowCpDate() 
{
    return showCpDate;
  }

  public void setShowCpDate(boolean showCpDate) 
{
    this.showCpDate = showCpDate;
  }

  /**
   * Returns the stored value; the setter does not limit it to 1 or 2.
   */
  public int getPtOption() 
{
    return ptOption;
  }

  public void setPtOption(int ptOption) 
{
    this.ptOption = ptOption;
  }

  public int getCalcDate() 
{
    return calcDate;
  }

  /**
   * Stored as given; values other than 1, 2 or 3 are not rejected here.
   */
  public void setCalcDate(int calcDate) 
{
    this.calcDate = calcDate;
  }

  public String getCalcAccording() 
{
    return calcAccording;
  }

  public void setCalcAccording(String calcAccording) 
{
    this.calcAccording = calcAccording;
  }

  public int getPeriod1To() 
{
    return period1To;
  }

  public void setPeriod1To(int period1To) 
{
    this.period1To = period1To;
  }

  public int getPeriod2To() 
{
    return period2To;
  }

  public void setPeriod2To(int period2To) 
{
    this.period2To = period2To;
  }

  public int getPeriod3To() 
{
    return period3To;
  }

  public void setPeriod3To(int period3To) 
{
    this.period3To = period3To;
  }

  public int getPeriod4To() 
{
    return period4To;
  }

  public void setPeriod4To(int period4To) 
{
    this.period4To = period4To;
  }

  public int getPeriod5To() 
{
    return period5To;
  }

  public void setPeriod5To(int period5To) 
{
    this.period5To = period5To;
  }

  public boolean isGroupCur() 
{
    return groupCur;
  }

  public void setGroupCur(boolean groupCur) 
{
    this.groupCur = groupCur;
  }

  public boolean isGroupShipCode() 
{
    return groupShipCode;
  }

  public void setGroupShipCode(boolean groupShipCode) 
{
    this.groupShipCode = groupShipCode;
  }

  public boolean isShowCusName() 
{
    return showCusName;
  }

  public void setShowCusName(boolean showCusName) 
{
    this.showCusName = showCusName;
  }

  public boolean isExNilBal() 
{
    return exNilBal;
  }

  public void setExNilBal(boolean exNilBal) 
{
    this.exNilBal = exNilBal;
  }

  public String getMoveType() 
{
    return moveType;
  }

  public void setMoveType(String moveType) 
{
    this.moveType = moveType;
  }

  public boolean isPrtStateDesc() 
{
    return prtStateDesc;
  }

  public void setPrtStateDesc(boolean prtStateDesc) 
{
    this.prtStateDesc = prtStateDesc;
  }

  public boolean isPrtOpening() 
{
    return prtOpening;
  }

  public void setPrtOpening(boolean prtOpening) 
{
    this.prtOpening = prtOpening;
  }

  public boolean isPrtDepo() 
{
    return prtDepo;
  }

  public void setPrtDepo(boolean prtDepo) 
{
    this.prtDepo = prtDepo;
  }

  public boolean isGroupSerial() 
{
    return groupSerial;
  }

  public void setGroupSerial(boolean groupSerial) 
{
    this.groupSerial = groupSerial;
  }

  public boolean isExNoTran() 
{
    return exNoTran;
  }

  public void setExNoTran(boolean exNoTran) 
{
    this.exNoTran = exNoTran;
  }

  public boolean isShowAging() 
{
    return showAging;
  }

  public void setShowAging(boolean showAging) 
{
    this.showAging = showAging;
  }

  /**
   * Defaults to true, although prtDepo itself defaults to false; each flag is set on its own.
   */
  public boolean isPrtDepoDetail() 
{
    return prtDepoDetail;
  }

  public void setPrtDepoDetail(boolean prtDepoDetail) 
{
    this.prtDepoDetail = prtDepoDetail;
  }
}
