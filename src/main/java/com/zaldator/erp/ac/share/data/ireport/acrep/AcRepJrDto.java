/*
 * Holds the options for one accounting report print: a current period and an optional comparison
 * period, each with its own dates, data source, extension id, filter, date formats and show flags,
 * kept in parallel fields with a Compare or Com suffix. Besides plain accessors it derives a few
 * values: the title, falling back to a localised default, the search source name from each data
 * source code, and a comma-separated id list from beLookupList. Most fields carry defaults, so a
 * fresh instance can be used without every setter being called.
 */
package com.zaldator.erp.ac.share.data.ireport.acrep;

import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

import java.util.ArrayList;
import java.util.Date;

public class AcRepJrDto extends MacModuleReportDto {
    private static final long serialVersionUID = 6779562093542318835L;

    private boolean prtLogo = true;

    /**
     * Defaults to "acreptem", with acreptemId starting at 0 until a setter supplies one.
     */
    private String reportType = "acreptem";
    private long acreptemId = 0L;

    private long repCurId = 0L;
    private boolean requireCompare = false;// print with comparative data

    private boolean requireVariance = false;// calc difference

    private boolean prtAccCode = true;// print with acc code
    private boolean prtCondition = false;// print with search condition

    /**
     * Named isBalance, so the bean accessors are isBalance and setBalance, giving a property
     * called balance rather than isBalance.
     */
    private boolean isBalance = false;

    //current period condition
    private String titleAmt = "";   //주기간
    /**
     * Every date field defaults to the moment the object is built, so an unset date holds that
     * construction time rather than null.
     */
    private Date sDate = new Date();
    private Date eDate = new Date();
    private Date cDate = new Date();
    private String dataSource = "t";//search by t: ac_transCurrent, b: ac_budget and ac_budt in ac_transaction

    private long acrepextId = 0L;

    /**
     * Current-period filter; filterCompare gets its own instance, so changing one does not change
     * the other unless a setter makes them share.
     */
    private AcRepJrFilter filter = new AcRepJrFilter();

    /**
     * Paired by name with showSDate, showEDate and showCDate; all start empty or false.
     */
    private String sDateFor = "";
    private String eDateFor = "";
    private String cDateFor = "";

    private boolean showSDate = false;
    private boolean showEDate = false;
    private boolean showCDate = false;

    //compare period condition
    private String titleAmtCompare = "";   // 비교기간
    /**
     * Comparison-period counterparts of the current-period fields, in the same order; they exist
     * and keep their defaults even when requireCompare is false.
     */
    private Date sDateCompare = new Date();
    private Date eDateCompare = new Date();
    private Date cDateCompare = new Date();
    private String dataSourceCompare = "t";;//search by t: ac_transCurrent, b: ac_budget and ac_budt in ac_transaction

    private long acrepextIdCompare = 0L;

    private AcRepJrFilter filterCompare = new AcRepJrFilter();

    private String sComDateFor = "";
    private String eComDateFor = "";
    private String cComDateFor = "";

    private boolean showSComDate = false;
    private boolean showEComDate = false;
    private boolean showCComDate = false;

    /**
     * Only a flag here; getBeIds builds its list from beLookupList without reading it.
     */
    private boolean incMultiBe = false;
    /**
     * Starts as an empty list, so getBeIds returns an empty string until entries are added.
     */
    private ArrayList<StLookupDto> beLookupList = new ArrayList<StLookupDto>();

    private boolean showMultiPeriod = false;
    private int periods = 2;
    private String periodType = "month";

    /**
     * Extra start dates for each period, also defaulting to construction time and set
     * independently of sDate and sDateCompare.
     */
    private Date advSDate = new Date();
    private Date advSDateCompare = new Date();

    private String repCloseRateSource = "tDateRate";//repCurId's closeRate source, should default as rate on transaction date
    private String repAvgRateSource = "tDateRate";//repCurId's avgRate source, should default as rate on transaction date

    /**
     * Looks up the "ce01_ac.prtAcRep" message in the language from getLangCode, so the default
     * title follows the report language.
     */
    public String getDefaultTitle() {
        return CawGlobal.getMess(getLangCode(), "ce01_ac.prtAcRep");
    }

    /**
     * A non-empty inherited report title wins; an empty one falls back to the default, so an empty
     * title gives the localised "ce01_ac.prtAcRep" text.
     */
    public String getTitle() {
        return !getReportTitle().isEmpty() ? getReportTitle() : this.getDefaultTitle();
    }

    public boolean isPrtLogo() {
        return prtLogo;
    }

    public void setPrtLogo(boolean prtLogo) {
        this.prtLogo = prtLogo;
    }

    public long getAcreptemId() {
        return acreptemId;
    }

    public void setAcreptemId(long acreptemId) {
        this.acreptemId = acreptemId;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public long getRepCurId() {
        return repCurId;
    }

    public void setRepCurId(long repCurId) {
        this.repCurId = repCurId;
    }

    public boolean isRequireCompare() {
        return requireCompare;
    }

    public void setRequireCompare(boolean requireCompare) {
        this.requireCompare = requireCompare;
    }

    public boolean isRequireVariance() {
        return requireVariance;
    }

    public void setRequireVariance(boolean requireVariance) {
        this.requireVariance = requireVariance;
    }

    public String getTitleAmt() {
        return titleAmt;
    }

    public void setTitleAmt(String titleAmt) {
        this.titleAmt = titleAmt;
    }

    public Date getsDate() {
        return sDate;
    }

    public void setsDate(Date sDate) {
        this.sDate = sDate;
    }

    public Date geteDate() {
        return eDate;
    }

    public void seteDate(Date eDate) {
        this.eDate = eDate;
    }

    public String getTitleAmtCompare() {
        return titleAmtCompare;
    }

    public void setTitleAmtCompare(String titleAmtCompare) {
        this.titleAmtCompare = titleAmtCompare;
    }

    public Date getsDateCompare() {
        return sDateCompare;
    }

    public void setsDateCompare(Date sDateCompare) {
        this.sDateCompare = sDateCompare;
    }

    public Date geteDateCompare() {
        return eDateCompare;
    }

    public void seteDateCompare(Date eDateCompare) {
        this.eDateCompare = eDateCompare;
    }

    public boolean isPrtAccCode() {
        return prtAccCode;
    }

    public void setPrtAccCode(boolean prtAccCode) {
        this.prtAccCode = prtAccCode;
    }

    public boolean isPrtCondition() {
        return prtCondition;
    }

    public void setPrtCondition(boolean prtCondition) {
        this.prtCondition = prtCondition;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSourceCompare() {
        return dataSourceCompare;
    }

    public void setDataSourceCompare(String dataSourceCompare) {
        this.dataSourceCompare = dataSourceCompare;
    }

    /**
     * Only the exact code "t" maps to "acrep"; every other value, including "b" or an empty
     * string, maps to "acrepBudt", and a null dataSource throws because equals is called on it.
     */
    public String getStSearchSource() {
        return this.getDataSource().equals("t") ? "acrep" : "acrepBudt";
    }

    /**
     * Same mapping applied to the comparison period's own data source, so the two periods may read
     * different sources.
     */
    public String getStSearchSourceCompare() {
        return this.getDataSourceCompare().equals("t") ? "acrep" : "acrepBudt";
    }

    public long getAcrepextId() {
        return acrepextId;
    }

    public void setAcrepextId(long acrepextId) {
        this.acrepextId = acrepextId;
    }

    public long getAcrepextIdCompare() {
        return acrepextIdCompare;
    }

    public void setAcrepextIdCompare(long acrepextIdCompare) {
        this.acrepextIdCompare = acrepextIdCompare;
    }

    public AcRepJrFilter getFilter() {
        return filter;
    }

    /**
     * Setters store the filter reference given, so a caller can share one filter between both
     * periods.
     */
    public void setFilter(AcRepJrFilter filter) {
        this.filter = filter;
    }

    public AcRepJrFilter getFilterCompare() {
        return filterCompare;
    }

    public void setFilterCompare(AcRepJrFilter filterCompare) {
        this.filterCompare = filterCompare;
    }

    public Date getcDate() {
        return cDate;
    }

    public void setcDate(Date cDate) {
        this.cDate = cDate;
    }

    public Date getcDateCompare() {
        return cDateCompare;
    }

    public void setcDateCompare(Date cDateCompare) {
        this.cDateCompare = cDateCompare;
    }

    public boolean isIncMultiBe() {
        return incMultiBe;
    }

    public void setIncMultiBe(boolean incMultiBe) {
        this.incMultiBe = incMultiBe;
    }

    /**
     * Joins the ids of the non-null lookups in list order with commas: ids 101, null, 205 give
     * "101,205", and an empty list gives "". The list itself must not be null, since the loop
     * iterates it directly.
     */
    public String getBeIds() {
        StringBuffer beIds = new StringBuffer();
        for (StLookupDto dto : this.getBeLookupList()) {
            if (dto != null) {
                // A comma goes in only when something was already written, so skipped nulls never
                // leave a leading or doubled comma.
                if (!beIds.toString().isEmpty()) {
                    beIds.append(",");
                }
                // Appends the string form of whatever getId returns.
                beIds.append(dto.getId());
            }
        }
        return beIds.toString();
    }

    /**
     * Returns the stored list itself, so changes made through it show up in getBeIds.
     */
    public ArrayList<StLookupDto> getBeLookupList() {
        return beLookupList;
    }

    /**
     * Stores the given list reference as is; passing null makes a later getBeIds call fail.
     */
    public void setBeLookupList(ArrayList<StLookupDto> beLookupList) {
        this.beLookupList = beLookupList;
    }

    public boolean isShowMultiPeriod() {
        return showMultiPeriod;
    }

    public void setShowMultiPeriod(boolean showMultiPeriod) {
        this.showMultiPeriod = showMultiPeriod;
    }

    /**
     * Starts at 2 with period type "month"; the setter stores any int, including zero or
     * negatives.
     */
    public int getPeriods() {
        return periods;
    }

    public void setPeriods(int periods) {
        this.periods = periods;
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public Date getAdvSDate() {
        return advSDate;
    }

    public void setAdvSDate(Date advSDate) {
        this.advSDate = advSDate;
    }

    public Date getAdvSDateCompare() {
        return advSDateCompare;
    }

    public void setAdvSDateCompare(Date advSDateCompare) {
        this.advSDateCompare = advSDateCompare;
    }

    public boolean isBalance() {
        return isBalance;
    }

    public void setBalance(boolean isBalance) {
        this.isBalance = isBalance;
    }

    public String getsDateFor() {
        return sDateFor;
    }

    public void setsDateFor(String sDateFor) {
        this.sDateFor = sDateFor;
    }

    public String geteDateFor() {
        return eDateFor;
    }

    public void seteDateFor(String eDateFor) {
        this.eDateFor = eDateFor;
    }

    public String getcDateFor() {
        return cDateFor;
    }

    public void setcDateFor(String cDateFor) {
        this.cDateFor = cDateFor;
    }

    public boolean isShowSDate() {
        return showSDate;
    }

    public void setShowSDate(boolean showSDate) {
        this.showSDate = showSDate;
    }

    public boolean isShowEDate() {
        return showEDate;
    }

    public void setShowEDate(boolean showEDate) {
        this.showEDate = showEDate;
    }

    public boolean isShowCDate() {
        return showCDate;
    }

    public void setShowCDate(boolean showCDate) {
        this.showCDate = showCDate;
    }

    public String getsComDateFor() {
        return sComDateFor;
    }

    public void setsComDateFor(String sComDateFor) {
        this.sComDateFor = sComDateFor;
    }

    public String geteComDateFor() {
        return eComDateFor;
    }

    public void seteComDateFor(String eComDateFor) {
        this.eComDateFor = eComDateFor;
    }

    public String getcComDateFor() {
        return cComDateFor;
    }

    public void setcComDateFor(String cComDateFor) {
        this.cComDateFor = cComDateFor;
    }

    public boolean isShowSComDate() {
        return showSComDate;
    }

    public void setShowSComDate(boolean showSComDate) {
        this.showSComDate = showSComDate;
    }

    public boolean isShowEComDate() {
        return showEComDate;
    }

    public void setShowEComDate(boolean showEComDate) {
        this.showEComDate = showEComDate;
    }

    public boolean isShowCComDate() {
        return showCComDate;
    }

    public void setShowCComDate(boolean showCComDate) {
        this.showCComDate = showCComDate;
    }

    public String getRepCloseRateSource() {
        return repCloseRateSource;
    }

    public void setRepCloseRateSource(String repCloseRateSource) {
        this.repCloseRateSource = repCloseRateSource;
    }

    public String getRepAvgRateSource() {
        return repAvgRateSource;
    }

    public void setRepAvgRateSource(String repAvgRateSource) {
        this.repAvgRateSource = repAvgRateSource;
    }

}
