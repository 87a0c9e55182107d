/*
 * Holds the options for an "acRepcn" account report as a data object built on MacModuleReportDto.
 * Boolean flags select balance columns, the left and right numbers, titles and columnType set the
 * column layout, and periodType, periodDate and periodQuarter pick the period. The optional
 * amtDateRange table supplies amount column titles, which getAmtTypeCount and getAmtTitle read
 * with 1-based indexes. getTitle uses the caller's report title when one is set, and otherwise a
 * localised default.
 */
package com.zaldator.erp.ac.share.data.ireport.acrepcn;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

import java.util.Date;

public class AcRepcnJrDto extends MacModuleReportDto {

  private static final long serialVersionUID = 6779562093542318835L;

  /**
   * Starts as "acRepcn" but has a setter, so a caller can replace it.
   */
  private String reportType = "acRepcn";
  /**
   * Stays 0 until a caller sets it; nothing in this class reads it.
   */
  private long acRepcnId = 0L;
  private boolean ytd = false;
  private boolean lytd = false;
  private boolean closeBal = false;
  private boolean openBal = false;
  private boolean openYBal = false;
  private boolean openLYBal = false;
  private boolean thisPeriodBal = false;
  private boolean lastPeriodBal = false;
  /**
   * Row numbers print by default, while every balance flag above starts false.
   */
  private boolean prtRowNo = true;

  /**
   * leftNo and rightNo both start at 1 and are stored as given, with no range check.
   */
  private int leftNo = 1;
  private int rightNo = 1;
  /**
   * Defaults to "single"; the setter accepts any string.
   */
  private String columnType = "single";
  private String leftTitle = "";
  private String rightTitle = "";

  private String periodType = "month";
  /**
   * Set to the moment the object is constructed, not to the start of a period.
   */
  private Date periodDate = new Date();
  private int periodQuarter = 1;
  
  private String periodDateFor = "";
  private boolean showPeriodDate = false;

  /**
   * May stay null; getAmtTypeCount and getAmtTitle treat null as a table with no rows.
   */
  private SqlTable amtDateRange;

  public SqlTable getAmtDateRange() {
    return amtDateRange;
  }

  public void setAmtDateRange(SqlTable amtDateRange) {
    this.amtDateRange = amtDateRange;
  }

  public String getPeriodDateFor() 
{
    return periodDateFor;
  }

  public void setPeriodDateFor(String periodDateFor) 
{
    this.periodDateFor = periodDateFor;
  }

  public boolean isShowPeriodDate() 
{
    return showPeriodDate;
  }

  public void setShowPeriodDate(boolean showPeriodDate) 
{
    this.showPeriodDate = showPeriodDate;
  }

  public String getReportType() 
{
    return reportType;
  }

  public void setReportType(String reportType) 
{
    this.reportType = reportType;
  }

  public long getAcRepcnId() 
{
    return acRepcnId;
  }

  public void setAcRepcnId(long acRepcnId) 
{
    this.acRepcnId = acRepcnId;
  }

  public boolean isYtd() 
{
    return ytd;
  }

  public void setYtd(boolean ytd) 
{
    this.ytd = ytd;
  }

  public boolean isLytd() 
{
    return lytd;
  }

  public void setLytd(boolean lytd) 
{
    this.lytd = lytd;
  }

  public boolean isCloseBal() 
{
    return closeBal;
  }

  public void setCloseBal(boolean closeBal) 
{
    this.closeBal = closeBal;
  }

  public boolean isOpenBal() 
{
    return openBal;
  }

  public void setOpenBal(boolean openBal) 
{
    this.openBal = openBal;
  }

  public boolean isOpenYBal() 
{
    return openYBal;
  }

  public void setOpenYBal(boolean openYBal) 
{
    this.openYBal = openYBal;
  }

  public boolean isOpenLYBal() 
{
    return openLYBal;
  }

  public void setOpenLYBal(boolean openLYBal) 
{
    this.openLYBal = openLYBal;
  }

  public boolean isThisPeriodBal() 
{
    return thisPeriodBal;
  }

  public void setThisPeriodBal(boolean thisPeriodBal) 
{
    this.thisPeriodBal = thisPeriodBal;
  }

  public boolean isLastPeriodBal() 
{
    return lastPeriodBal;
  }

  public void setLastPeriodBal(boolean lastPeriodBal) 
{
    this.lastPeriodBal = lastPeriodBal;
  }

  public Date getPeriodDate() 
{
    return periodDate;
  }

  public void setPeriodDate(Date periodDate) 
{
    this.periodDate = periodDate;
  }

  public boolean isPrtRowNo() 
{
    return prtRowNo;
  }

  public void setPrtRowNo(boolean prtRowNo) 
{
    this.prtRowNo = prtRowNo;
  }

  public int getLeftNo() 
{
    return leftNo;
  }

  public void setLeftNo(int leftNo) 
{
    this.leftNo = leftNo;
  }

  public int getRightNo() 
{
    return rightNo;
  }

  public void setRightNo(int rightNo) 
{
    this.rightNo = rightNo;
  }

  @Override
  public String getDefaultTitle() {
    // Looks up the message key in the language from getLangCode, so the default title follows the
    // report language.
    return CawGlobal.getMess(this.getLangCode(),"ce01_ac.prtAcRepCn");
  }

  @Override
  public String getTitle() 
{
    // An empty report title counts as unset. isEmpty is called directly, so getReportTitle
    // returning null would throw here.
    return !this.getReportTitle().isEmpty() ? this.getReportTitle() : this.getDefaultTitle();
  }

  public String getColumnType() 
{
    return columnType;
  }

  public void setColumnType(String columnType) 
{
    this.columnType = columnType;
  }

  public String getLeftTitle() 
{
    return leftTitle;
  }

  public void setLeftTitle(String leftTitle) 
{
    this.leftTitle = leftTitle;
  }

  public String getRightTitle() 
{
    return rightTitle;
  }

  public void setRightTitle(String rightTitle) 
{
    this.rightTitle = rightTitle;
  }

  public int getAmtTypeCount() 
{
    // Returns 0 when no table is set, so a loop from 1 to the count runs zero times without a null
    // check.
    int count = 0;
    if (amtDateRange != null) {
      count = amtDateRange.size();
    }
    return count;
  }

  public String getAmtTitle(int index) 
{
    // The guard accepts only 1 to size. With a 3-row table, indexes 1, 2 and 3 read the amtTitle
    // column, while 0, 4 or any negative index returns the empty string instead of failing.
    if (index > 0 && amtDateRange != null && index <= amtDateRange.size()) {
      return amtDateRange.getValueStr(index, "amtTitle");
    }

    return "";
  }

  public String getPeriodType() 
{
    return periodType;
  }

  public void setPeriodType(String periodType) 
{
    this.periodType = periodType;
  }

  public int getPeriodQuarter() 
{
    return periodQuarter;
  }

  public void setPeriodQuarter(int periodQuarter) 
{
    this.periodQuarter = periodQuarter;
  }
}
