package com.zaldator.erp.core.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;

import java.util.Date;

/**
 * Helpers over the cached erp_accPrd and erp_accPrdSetting tables, keyed by beId. Rows are
 * 1-based.
 */
public class AccPeriodUtil {
	/**
	 * get financial year end date by week day
	 * @param sYear int
	 * @param sMonth int
	 * @param sDate int
	 * @param eWeek String
	 * @param yearEndPolicy String
	 * @return Date
	 */
	public static Date  getFinancialYearEndDateByWeek(int sYear, int sMonth, int sDate,String eWeek,String yearEndPolicy){
		int weekday=0;
		// Any other eWeek value, including case variants such as "Thu", leaves weekday at 0, which
		// is Sunday. A null eWeek throws.
		switch (eWeek) {
		case "Sun":
			weekday=0;
			break;
		case "Mon":
			weekday=1;
			break;
		case "Tue":
			weekday=2;
			break;
		case "Wed":
			weekday=3;
			break;
		case "Thur":
			weekday=4;
			break;
		case "Fri":
			weekday=5;
			break;
		case "Sat":
			weekday=6;
			break;
		}
		Date thisEndDate = null;
		// "last" picks the last given weekday on or before the day before month sMonth of sYear+1.
		// For example, with a March start, the search begins on the last day of February.
		if ("last".equals(yearEndPolicy)) {
			thisEndDate = DateLib.dateAdd(DateLib.createDateWithFormat((sYear+1)+"-"+sMonth+"-"+1, "yyyy-MM-dd"),-1,"day");
			while(thisEndDate.getDay()!=weekday){
				thisEndDate = DateLib.dateAdd(thisEndDate, -1, "day");
			}
		}else {
			thisEndDate = DateLib.dateAdd(DateLib.createDateWithFormat((sYear+1)+"-"+sMonth+"-"+1, "yyyy-MM-dd"),-1,"day");
			Date thisEndDatePlusOne = DateLib.dateAdd(thisEndDate,1,"day");
			Date thisEndDateDeductOne = DateLib.dateAdd(thisEndDate,-1,"day");
			// The end date's own check never changes inside the loop. It only exits the loop when
			// the end date is already on the weekday.
			while(thisEndDate.getDay()!=weekday && thisEndDatePlusOne.getDay()!=weekday && thisEndDateDeductOne.getDay()!=weekday){
				thisEndDatePlusOne =DateLib.dateAdd(thisEndDatePlusOne,1,"day");
				thisEndDateDeductOne =DateLib.dateAdd(thisEndDateDeductOne,-1,"day");
			}
			if(thisEndDatePlusOne.getDay()==weekday){
				thisEndDate = thisEndDatePlusOne;
			}else if(thisEndDateDeductOne.getDay()==weekday){
				thisEndDate = thisEndDateDeductOne;
			}
		}
		return thisEndDate;
	}
	/**
	 * check whether weekly or monthly period is enabled
	 * @param beId long
	 * @param accPrdType String
	 * @return boolean
	 */
	public static boolean isPeriodEnabled(long beId,String accPrdType) {
		// Both flags stay false when there is no cached setting for this beId.
		boolean monthlyEnable = false;
		boolean weeklyEnable = false;
		if(CawCache.isCacheExist("erp_accPrdSetting") && CawCache.getObject("erp_accPrdSetting", beId)!=null) {
			SqlTable accPrdSetting = (SqlTable)CawCache.getObject("erp_accPrdSetting", beId);
			monthlyEnable = accPrdSetting.getBoolean(1, "monthlyEnable");
			weeklyEnable = accPrdSetting.getBoolean(1, "weeklyEnable");
		}
		
		// A null accPrdType throws here. Any type other than "monthly" or "weekly" gives false.
		switch(accPrdType)
		{
		case "monthly":
			return monthlyEnable;
		case "weekly":
			return weeklyEnable;
		}
		
		return false;
	}

	/**
	 * check whether the period of given id is an extra period
	 * @param beId long
	 * @param id long
	 * @return boolean
	 */
	public static boolean isExtraAccPeriod(long beId,long id) {
		
		SqlTable accPrd = (SqlTable)CawCache.getObject("erp_accPrd", beId);
		if(accPrd!=null && accPrd.size()>0) {
			for(int i = 1; i <= accPrd.size(); i++) {
				if(accPrd.getLong(i, "id")==id) {
					return accPrd.getBoolean(i, "isExtra");
				}
			}
		}	
		return false;
	}
	/**
	 * Have ExtraAccPeriod
	 * @param beId long
	 * @param accPrdType String
	 * @param sDate Date
	 * @return boolean
	 */
	public static boolean haveExtraAccPeriod(long beId,String accPrdType,Date sDate) {
		SqlTable accPrd = (SqlTable)CawCache.getObject("erp_accPrd", beId);
		if(accPrd!=null){
			String dateStr = ConvertLib.toString(sDate);
			for(int i = 1; i <= accPrd.size(); i++) {
				if(accPrd.getString(i, "accPrdType").equals(accPrdType) && accPrd.getBoolean(i, "isExtra") && accPrd.getValueStr(i, "startDate").compareTo(dateStr)==0 && accPrd.getValueStr(i, "endDate").compareTo(dateStr)==0) {
					return true;
				}
			}
		}		
		return false;
	}
	
	/**
	 * get accPrd by accPrdId
	 * @param beId long
	 * @param accPrdId long
	 * @return SqlTable
	 */
	public static SqlTable getAccPrd(long beId, long accPrdId) {
		
		// Returns a one-row copy, so changes to it do not touch the cached table.
		SqlTable accPrd = (SqlTable)CawCache.getObject("erp_accPrd",beId);
		if(accPrd != null) {
			for(int i = 1; i <= accPrd.size(); i++) {
				if(accPrd.getLong(i, "id")==accPrdId) {  //get one
					return SqlTableLib.copyRow(i, accPrd);
				}
			}
		}
		return null;
	}


	/**
	 * get all the accPrd objects by using accPrdType
	 * @param beId long
	 * @param accPrdType String
	 * @return SqlTable
	 */
	public static SqlTable getAccPrd(long beId, String accPrdType) {

		SqlTable accPrd = (SqlTable)CawCache.getObject("erp_accPrd",beId);
		SqlTable result = new SqlTable();
		if(accPrd != null) {
			result = accPrd.genEmptyTable();
			result.addField(new SqlTableField("periodAnalysis", String.class));
			
			for(int i = 1; i <= accPrd.size(); i++) {  
				// The type check runs first, so a null accPrdType throws here before the isEmpty
				// check is reached.
				if(accPrd.getString(i, "accPrdType").equals(accPrdType) || StringLib.isEmpty(accPrdType)) {  //get all accPrd objects by using accPrdType
					int row = SqlTableLib.copyRow(i, accPrd, result);
					
					int finYear = accPrd.getInteger(i, "finYear");
					int accPeriod = accPrd.getInteger(i, "accPeriod");
					int extraNo = accPrd.getInteger(i, "extraNo");
					// periodAnalysis is the finYear, then the period padded to two digits, then
					// the extra number when it is above 0. For example, 2024, 3, 0 gives
					// "2024-03", and 2024, 12, 2 gives "2024-12-2".
					result.setValue(row, "periodAnalysis", finYear + "-" + (accPeriod>=10?"":"0") + accPeriod + (extraNo>0?"-"+extraNo:""));
				}
			}
		}	
		return result;
	}


	/**
	 * get acc fin year by accPrdId
	 * @param beId long
	 * @param accPrdId long
	 * @return int
	 */
	public static int getAccPrdFinYear(long beId, long accPrdId) {
		
		SqlTable accPrdTable = AccPeriodUtil.getAccPrd(beId, accPrdId);
		if(accPrdTable != null && accPrdTable.size()>0) {
			return accPrdTable.getInteger(1, "finYear");
		}
		// -1 means no matching period.
		return  -1;
	}

	
	/**
	 * get acc period by accPrdId
	 * @param beId long
	 * @param accPrdId long
	 * @return int
	 */
	public static int getAccPrdAccPeriod(long beId, long accPrdId) {
		
		SqlTable accPrdTable = AccPeriodUtil.getAccPrd(beId, accPrdId);
		if(accPrdTable != null && accPrdTable.size()>0) {
			return accPrdTable.getInteger(1, "accPeriod");
		}
		return  -1;
	}
	
	
	/**
	 * get startDate  by accPrdId
	 * @param beId long
	 * @param accPrdId long
	 * @return Date
	 */
	public static Date getAccPrdStartDate(long beId, long accPrdId) {
		
		SqlTable accPrdTable = AccPeriodUtil.getAccPrd(beId, accPrdId);
		if(accPrdTable != null && accPrdTable.size()>0) {
			return (Date)accPrdTable.getObject(1, "startDate");
		}
		// The empty time means no matching period. Callers should test it with DateLib.isEmptyDate
		// rather than null.
		return  DateLib.getEmptyTime();
	}

	
	/**
	 * get endDate  by accPrdId
	 * @param beId long
	 * @param accPrdId long
	 * @return Date
	 */
	public static Date getAccPrdEndDate(long beId, long accPrdId) {
		
		SqlTable accPrdTable = AccPeriodUtil.getAccPrd(beId, accPrdId);
		if(accPrdTable != null && accPrdTable.size()>0) {
			return (Date)accPrdTable.getObject(1, "endDate");
		}
		return  DateLib.getEmptyTime();
	}

/**
 * return true if testDate is within given accounting period
 * @param beId  long
 * @param accPrdId long
 * @param testDate Date
 * @return boolean
 */
	public static boolean isDateWithinPeriod(long beId, long accPrdId, Date testDate) {		
		if(testDate == null) return false;

		SqlTable accPrdTable = AccPeriodUtil.getAccPrd(beId, accPrdId);
		if(accPrdTable != null && accPrdTable.size()>0) {
			Date startDate = (Date)accPrdTable.getObject(1, "startDate");
			Date endDate = (Date)accPrdTable.getObject(1, "endDate");
			if (startDate != null && endDate!=null) {
				// Both bounds are inclusive.
				if (startDate.compareTo(testDate) <= 0 && testDate.compareTo(endDate) <= 0) {
					return true;
				}
			}
		}
		return false;
	}

/**
 * input a start date,return the last period end date.
 * @param beId  long
 * @param startDate  Date
 * @return Date
 */
	public static Date getLastPeriodDate(long beId, Date startDate) {		

		Date endDate = DateLib.dateAdd(startDate,-1,"d"); //get end date

		SqlTable accPrd = AccPeriodUtil.getAccPrd(beId, AccPeriodUtil.getMainAccountPeriodType(beId));
		if(accPrd != null && accPrd.size()>0) {
			for(int i = 1; i <= accPrd.size(); i++) {
				if (endDate.compareTo((Date)accPrd.getValue(i, "endDate"))==0) { //match with normal period
					return endDate;
				}
			}
		}

		return  DateLib.getEmptyTime();
	}

	/**
	 * get all extra period type by using accPrdType,return the accPrdTable
	 * @param beId long
	 * @param accPrdType String
	 * @return SqlTable
	 */
	public static SqlTable getExtraPeriod(long beId, String accPrdType) {
		return getExtraPeriod(beId, accPrdType, DateLib.getEmptyTime(), DateLib.getMaxDate());
	}
	/**
	 * get all extra periods of the main accPrdType within the date range,return the accPrdTable
	 * @param beId long
	 * @param startDate Date
	 * @param endDate Date
	 * @return SqlTable
	 */
	public static SqlTable getExtraPeriod(long beId, Date startDate, Date endDate) {
		
		String accPrdType = "";
		if (CawCache.isCacheExist("erp_accPrdSetting")) {
			if (CawCache.getObject("erp_accPrdSetting", beId) != null) {
				SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
				if (accPrdSetting != null && accPrdSetting.size() > 0) {
					accPrdType = accPrdSetting.getString(1, "accPrdType");
					return getExtraPeriod(beId, accPrdType, startDate, endDate);
				}
			}
		}
		return null;
	}
	/**
	 * get all extra period type by using accPrdType,return the accPrdTable
	 * @param beId long
	 * @param accPrdType String
	 * @param startDate Date
	 * @param endDate Date
	 * @return SqlTable
	 */
	public static SqlTable getExtraPeriod(long beId, String accPrdType, Date startDate, Date endDate) {
		//validation
		if(DateLib.isEmptyDate(endDate)) {
			endDate = DateLib.getMaxDate();
		}
		
		SqlTable extraPrdTable = null;
		
		SqlTable accPrd = (SqlTable)CawCache.getObject("erp_accPrd",beId);
		if(accPrd != null) {
			extraPrdTable = accPrd.genEmptyTable();
			extraPrdTable.addField(new SqlTableField("periodAnalysis", String.class));
			for(int i = 1; i <= accPrd.size(); i++) {
				if(accPrd.getString(i, "accPrdType").equals(accPrdType) && accPrd.getBoolean(i, "isExtra")) {   //get extra period by using accPrdType
					Date extraDate = (Date)accPrd.getObject(i, "startDate");
					// Only the start date of the extra period is tested against the range, and
					// both ends are inclusive.
					if(startDate.compareTo(extraDate)<= 0  && extraDate.compareTo(endDate) <= 0) {
						int row = SqlTableLib.copyRow(i, accPrd, extraPrdTable);
						
						int finYear = accPrd.getInteger(i, "finYear");
						int accPeriod = accPrd.getInteger(i, "accPeriod");
						int extraNo = accPrd.getInteger(i, "extraNo");
						extraPrdTable.setValue(row, "periodAnalysis", finYear + "-" + (accPeriod>=10?"":"0") + accPeriod + (extraNo>0?"-"+extraNo:""));
					}
				}
			}
			// Sorts ascending by finYear, then accPeriod, then extraNo.
			MacSqlTableLib.changeOrder(extraPrdTable, new String[] {"finYear", "accPeriod", "extraNo"}, true);
		}
		return extraPrdTable;
	}
	/**
	 * getMainAccountPeriodType
	 * @param beId long
	 * @return String
	 */
	public static String getMainAccountPeriodType(long beId) {
		if (CawCache.isCacheExist("erp_accPrdSetting")) {
			if (CawCache.getObject("erp_accPrdSetting", beId) != null) {
				SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
				if (accPrdSetting != null && accPrdSetting.size() > 0) {
					return accPrdSetting.getString(1, "accPrdType");
				}
			}
		}
		return "";
	}
	
	/**
	 * get Main AccPeriodType Financial year end date
	 * @param beId long
	 * @param tDate Date
	 * @return Date
	 */
	public static Date getMainFinancialYearEndDate(long beId, Date tDate) {
		SqlTable accPrd = AccPeriodUtil.getAccPrd(beId,AccPeriodUtil.getMainAccountPeriodType(beId));
		if(accPrd != null && accPrd.size()>0) {
			int finYear = 0;
			for(int i = 1; i <= accPrd.size(); i++) {
				if(tDate.compareTo((Date)accPrd.getValue(i, "startDate"))>= 0 && tDate.compareTo((Date) accPrd.getValue(i, "endDate")) <= 0) {
					finYear = accPrd.getInteger(i, "finYear");
				}	
				// If tDate falls in the last year listed, no later year follows, and the method
				// returns the max date.
				if(finYear>0 && finYear!=accPrd.getInteger(i, "finYear")) { 
					return (Date)accPrd.getValue(i-1,"endDate");
				}
			}
		}
		return DateLib.getMaxDate();
	}
}
