/*
 * Static helpers for fixed-asset depreciation: they read accumulated amounts and voucher dates
 * through the MacEJBLib search EJB, step schedule dates from one period to the next, and rebuild
 * an asset's fadepret schedule in place. recalDepreciation is the core. It keeps the schedule rows
 * already posted, resizes the table to one opening-balance row plus one row per remaining month,
 * and refills the rest with straight-line or reducing-balance amounts. The getNextDate variants
 * set both the first period date and the step from each row to the next. Schedule amounts are
 * domestic figures, derived by multiplying cost and opening amounts by the asset's rate.
 */
package com.zaldator.erp.fa.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FixedAssetUtil {

  /**
   * Same as the three-argument form with depreCurMonth false, so tDate is used as given.
   */
  public static Map<String, Double> getAccumulatedDomAmt(long faId, Date tDate) {
    return getAccumulatedDomAmt(faId, tDate, false);
  }

  /**
   * Returns the asset's accumulated depreciation and impairment at tDate under the keys
   * depreciation and impairment; both stay 0.0 when faId is not positive or no schedule row is
   * dated on or before the cut-off.
   */
  public static Map<String, Double> getAccumulatedDomAmt(long faId, Date tDate, boolean depreCurMonth) {

    Map<String, Double> result = new HashMap<>();

    result.put("depreciation", 0.0D);
    result.put("impairment", 0.0D);

    if (faId > 0) {

      // Moves the cut-off to the last day of tDate's month, so rows dated later in that same month
      // also count.
      if (depreCurMonth) {
        tDate = getNextDate(tDate);
      }

      if (DateLib.isEmptyDate(tDate)) {
        tDate = DateLib.getCurDate();
      }

      SqlTable depreTable = MacEJBLib.getMacSearchEJB()
          .searchDataByCond("fadepret", " hId = " + faId + " and tDate <= '" + DateLib.dateToString(tDate) + "'");

      if (depreTable != null && depreTable.size() > 0) {

        List<SortField> sortFields = new ArrayList();

        SortField sortField = new SortField();
        sortField.setFieldName("tDate");
        sortField.setAscending(true);
        sortFields.add(sortField);

        // Sorting by tDate ascending makes the loop below finish on the latest qualifying row,
        // because each match overwrites the values stored before it.
        SqlTableLib.sort(sortFields, depreTable);

        for (int i = 1; i <= depreTable.size(); i++) {
          Date curDate = (Date) depreTable.getObject(i, "tDate");
          // Rows without a date are skipped.
          if (curDate != null && !curDate.after(tDate)) {
            result.put("depreciation", depreTable.getDouble(i, "accuDepreAmt"));
            result.put("impairment", depreTable.getDouble(i, "accuImpairAmt"));
          }
        }

      }
    }
    return result;
  }

  /**
   * Collects the tDate of each fixed-asset voucher in maint for this asset that has a sumJLId or
   * at least one row in t linked by hId. Null dates are kept in the list, and the list is empty
   * when faId is not positive or nothing matches.
   */
  public static List<Date> getFAVouchersDates(long faId) {
    Date maxVoucherDate = DateLib.getEmptyTime();

    List<Date> voucherDates = new ArrayList<>();

    if (faId > 0) {

      SqlTable vouchers = MacEJBLib.getMacSearchEJB().searchDataByCond("maint", "ce01Module = 'faFixedAsset' AND A.sTranId = "
          + faId + " AND (A.sumJLId != 0 or exists ( select * from t abc where abc.hId = A.id ) )");

      if (vouchers != null && vouchers.size() > 0) {
        for (int i = 1; i <= vouchers.size(); i++) {
          Date voucherDate = (Date) vouchers.getObject(i, "tDate");

          if (voucherDate != null) {
            if (voucherDate.after(maxVoucherDate)) {
              maxVoucherDate = voucherDate;
            }
          }
          voucherDates.add(voucherDate);
        }
      }
    }

    return voucherDates;
  }

  /**
   * Returns the latest non-null date from getFAVouchersDates, or DateLib's empty time when there
   * is none.
   */
  public static Date getLastestFAVoucherDate(long faId) {
    List<Date> voucherDates = getFAVouchersDates(faId);
    Date maxVoucherDate = DateLib.getEmptyTime();

    if (voucherDates != null && voucherDates.size() > 0) {
      for (Date voucherDate : voucherDates) {
        if (voucherDate != null && voucherDate.after(maxVoucherDate)) {
          maxVoucherDate = voucherDate;
        }
      }
    }

    return maxVoucherDate;
  }

  /**
   * Returns the id of the first faDisposal row whose faId matches, or 0 when faId is not positive
   * or no row is found.
   */
  public static long getFADisposalId(long faId) {
    if (faId > 0) {

      List<FormatCond> appendConds = new ArrayList<>();
      appendConds.add(MacUtil.simpleCond("faId", "=", faId + ""));

      SqlTable vouchers = MacEJBLib.getMacSearchEJB().searchData(0L, "faDisposal",
          null, appendConds, null, false);

      if (vouchers != null && vouchers.size() > 0) {
        return vouchers.getLong(1, "id");
      }

    }

    return 0;
  }

  /**
   * Returns the last day of curDate's own month, or DateLib's empty time for null. Example: day 10
   * of month 2 in a leap year builds day 1 of month 2, adds a month to reach day 1 of month 3,
   * then steps back to day 29 of month 2.
   */
  public static Date getNextDate(Date curDate) {
    Date nextDate = DateLib.getEmptyTime();

    if (curDate != null) {
      int nextDateYear = curDate.getYear() + 1900;
      int nextDateMonth = curDate.getMonth() + 1;

      Calendar cal = Calendar.getInstance();
      if (cal != null) {
        cal.setTime(curDate);
        nextDateYear = cal.get(Calendar.YEAR);
        nextDateMonth = cal.get(Calendar.MONTH) + 1;
      }

      if (nextDateMonth > 12) {
        nextDateYear++;
        nextDateMonth = 1;
      }

      nextDate = DateLib.createDate(nextDateYear + "-" + nextDateMonth + "-" + 1, "");
      nextDate = DateLib.dateAdd(nextDate, 1, "month");
      nextDate = DateLib.dateAdd(nextDate, -1, "day");
    }

    return nextDate;
  }

  /**
   * Builds a date from its parts and delegates; only curYear and curMonth affect the result.
   */
  public static Date getNextDate(int curYear, int curMonth, int curDay, String dateSetting, int startDay) {
    return getNextDate(DateLib.createDate(curYear + "-" + curMonth + "-" + curDay, ""), dateSetting, startDay);
  }

  /**
   * Returns the schedule date in the month after curDate: its last day when dateSetting is end,
   * its startDay when dateSetting is day, and DateLib's empty time for any other setting or a null
   * date.
   */
  public static Date getNextDate(Date curDate, String dateSetting, int startDay) {
    Date nextDate = DateLib.getEmptyTime();

    if (curDate != null) {
      int nextDateYear = curDate.getYear() + 1900;
      int nextDateMonth = curDate.getMonth() + 1;

      Calendar cal = Calendar.getInstance();

      if (cal != null) {
        cal.setTime(curDate);
        nextDateYear = cal.get(Calendar.YEAR);

        // Calendar.MONTH is 0-based, so adding 2 gives the following month as a 1-based number;
        // month 12 becomes 13 and wraps below to January of the next year.
        nextDateMonth = cal.get(Calendar.MONTH) + 2;
      }

      if (nextDateMonth > 12) {
        nextDateYear++;
        nextDateMonth = 1;
      }

      // Example: curDate in month 3 gives month 4; the first of month 4 plus a month minus a day
      // is the last day of month 4.
      if ("end".equals(dateSetting)) {
        nextDate = DateLib.createDate(nextDateYear + "-" + nextDateMonth + "-" + 1, "");
        nextDate = DateLib.dateAdd(nextDate, 1, "month");
        nextDate = DateLib.dateAdd(nextDate, -1, "day");
      } else if ("day".equals(dateSetting)) {
        nextDate = DateLib.createDate(nextDateYear + "-" + nextDateMonth + "-" + startDay, "");

        // if the start day overflows the month, fall back to the last day of that month
        cal.setTime(nextDate);
        int curMonth = cal.get(Calendar.MONTH);

        // The target month is 1-based while the Calendar month is 0-based, hence the plus one; on
        // a mismatch, the day before the first of the following month is taken.
        if (nextDateMonth != (curMonth + 1)) {
          nextDate = DateLib.createDate(nextDateYear + "-" + (nextDateMonth + 1) + "-" + 1, "");
          nextDate = DateLib.dateAdd(nextDate, -1, "day");
        }
      }
    }

    return nextDate;
  }

  /**
   * Rebuilds the entity's fadepret schedule in place from the main row's settings. Leading rows
   * that are posted keep their amounts and only feed the running totals. Row 1 holds the opening
   * balance, and each later row covers one month. curDomSym is written as the currency of each
   * rewritten row, and amtDeci is the rounding scale.
   */
  public static void recalDepreciation(SqlEntity entity, Date maxVoucherDate, String curDomSym, int amtDeci) {
    SqlTable mainfa = entity.getMainData();
    SqlTable fadepret = entity.getData("fadepret");

    int ttlLife = mainfa.getInteger(1, "life");
    int usedLife = mainfa.getInteger(1, "monthUsed");
    // Months still to depreciate; reduced once per kept row below and once per rewritten row
    // later.
    int netLife = ttlLife - usedLife;

    double rate = mainfa.getDouble(1, "rate");
    String depreMethod = mainfa.getString(1, "depreMethod");
    double reducBalRate = mainfa.getDouble(1, "reducingBalRate");
    int changeMonth = mainfa.getInteger(1, "changeMonth");
    double cost = mainfa.getDouble(1, "cost");

    double initDepreciation = mainfa.getDouble(1, "initDepre");
    double initImpairment = mainfa.getDouble(1, "initImpair");

    double domResidualValue = mainfa.getDouble(1, "domResidualValue");

    // Residual value is divided by rate to bring it to the same scale as cost, because the
    // remaining total below multiplies cost minus residual by rate.
    double residualValue = MathLib.round(domResidualValue / rate, amtDeci);

    double initDomDepreciation = MathLib.round(initDepreciation * rate, amtDeci);
    double initDomImpairment = MathLib.round(initImpairment * rate, amtDeci);

    /********************************************************************************************
     * Calculate the Date
     ********************************************************************************************/
    int startMonth = 1;
    int startDateOfMonth = mainfa.getInteger(1, "startDay");
    int startYear = 0;

    Calendar cal = Calendar.getInstance();
    Date tdate = (Date) mainfa.getObject(1, "tDate");

    if (cal != null) {
      startYear = cal.get(Calendar.YEAR);

      if (tdate != null) {
        cal.setTime(tdate);
        startYear = cal.get(Calendar.YEAR);
        startMonth = cal.get(Calendar.MONTH);
      }
    }

    // Calendar.MONTH is 0-based, so this makes startMonth the 1-based month of tDate.
    startMonth++;

    if (mainfa.getBoolean(1, "depreNextMonth")) {
      startMonth++;
    }

    String dateSetting = mainfa.getString(1, "dateSetting");
    int startDay = mainfa.getInteger(1, "startDay");

    Date nextDate = DateLib.createDate(startYear + "-" + startMonth + "-" + startDateOfMonth, "");

    // For end, the month is stepped back so that getNextDate below lands on the last day of the
    // start month itself. For other settings, the step back happens only when the candidate is
    // after tDate, so the first date is the first startDay falling after tDate. Example, without
    // depreNextMonth: tDate on day 20 of month 5 with startDay 15 gives day 15 of month 6, while
    // startDay 25 gives day 25 of month 5.
    if ("end".equals(dateSetting)) {
      if (--startMonth <= 0) {
        startYear--;
        startMonth = 12;
      }
    } else if (nextDate.after(tdate)) {
      if (--startMonth <= 0) {
        startYear--;
        startMonth = 12;
      }
    }

    nextDate = getNextDate(startYear, startMonth, 1, dateSetting, startDay);

    /********************************************************************************************
     * Start to add the data
     ********************************************************************************************/

    double accuDomDepreciation = 0.0;
    double accuDomImpairment = 0.0;

    int startRowIndex = 1;
    boolean isInitRowExists = false;

    // The counter starts at its maximum so that the first reducing-balance month triggers a fresh
    // yearly calculation.
    int maxReducingBalCounter = 12;
    int reducingBalCounter = maxReducingBalCounter;

    // Each kept non-opening row adds its amounts to the totals, uses up one month and advances
    // nextDate one period. As a result, the first rewritten row receives the following period's
    // date.
    if (fadepret != null && fadepret.size() > 0) {
      for (int i = 1; i <= fadepret.size(); i++) {
        Date tDate = (Date) fadepret.getObject(i, "tDate");
        boolean voucherGenerated = fadepret.getBoolean(i, "voucherGenerated");
        boolean isInitBalance = fadepret.getBoolean(i, "isInitBalance");

        // The scan stops at the first row that has no voucher and is dated after maxVoucherDate;
        // that row and every row after it are recalculated.
        if (!voucherGenerated && maxVoucherDate.before(tDate)) {
          break;
        }

        // An opening-balance row adds nothing here; its opening amounts are added later from the
        // main row.
        if (isInitBalance) {
          isInitRowExists = true;
          startRowIndex = 2;
        } else {
          nextDate = getNextDate(nextDate, dateSetting, startDay);
          double curDomDepreciation = fadepret.getDouble(i, "depreAmt");
          double curDomImpairment = fadepret.getDouble(i, "impairAmt");
          accuDomDepreciation += curDomDepreciation;
          accuDomImpairment += curDomImpairment;
          netLife--;
          startRowIndex = i + 1;
        }
      }
    }

    // The domestic amount left to depreciate is (cost - residual) x rate, less what kept rows and
    // the opening balance already cover. Example: cost 10000, residual 1000, rate 1 and nothing
    // posted give 9000.
    double remainingTtlDepreciation = MathLib.round(((cost - residualValue) * rate)
        - accuDomDepreciation - accuDomImpairment - initDomDepreciation - initDomImpairment, amtDeci);

    // The target size is one opening row plus one row per month left after monthUsed. Surplus rows
    // are removed from the end until a row with a voucher or the opening balance is reached; a
    // shortfall is filled with new empty rows.
    if (fadepret.size() > (ttlLife - usedLife) + 1) {
      for (int deleteCounter = fadepret.size(); deleteCounter > (ttlLife
        - usedLife) + 1; deleteCounter--) {
        if (!fadepret.getBoolean(deleteCounter, "voucherGenerated")
            && !fadepret.getBoolean(deleteCounter, "isInitBalance")) {
          fadepret.deleteRow(deleteCounter);
        } else {
          break;
        }
      }
    } else if (fadepret.size() < (ttlLife - usedLife) + 1) {
      for (int i = fadepret.size() + 1; i <= (ttlLife - usedLife) + 1; i++) {
        fadepret.addRow();
      }
    }

    // When no opening row was found, row 1 becomes the opening row, using the main row's date and
    // the converted opening amounts.
    if (!isInitRowExists) {
      fadepret.setValue(1, "cur", curDomSym);

      fadepret.setValue(1, "depreAmt", initDomDepreciation);
      fadepret.setValue(1, "impairAmt", initDomImpairment);

      fadepret.setValue(1, "accuDepreAmt", initDomDepreciation);
      fadepret.setValue(1, "accuImpairAmt", initDomImpairment);

      fadepret.setValue(1, "isInitBalance", true);
      fadepret.setValue(1, "desc", CawGlobal.getMess("ce01_core.openBal"));
      fadepret.setValue(1, "tDate", mainfa.getObject(1, "tDate"));
      fadepret.setValue(1, "voucherGenerated", false);

      startRowIndex = 2;
    }

    // Runs only if months remain after the kept rows. The opening amounts join the totals here so
    // that the accumulated figures on rewritten rows include them.
    if (netLife > 0 && fadepret != null) {

      accuDomDepreciation += initDomDepreciation;
      accuDomImpairment += initDomImpairment;

      double reduceBalDomDepreAmt = 0.0;
      double reduceTtlDomDepreAmt_reducing = 0.0;
      // Example: 9000 over 36 months gives 250.00 a month with amtDeci 2.
      double depreciationPerMonth = MathLib.round(remainingTtlDepreciation / netLife, amtDeci);

      boolean reCalDepreciationPerMonth = false;

      for (int i = startRowIndex; i <= (ttlLife - usedLife) + 1; i++) {

        fadepret.setValue(i, "cur", curDomSym);

        if ("straight".equals(depreMethod)) {

          if (reCalDepreciationPerMonth) {
            depreciationPerMonth = MathLib.round(remainingTtlDepreciation / netLife, amtDeci);
          }

          double curMonthDepreciation = depreciationPerMonth;
          // Impairment already on the row is kept and added to the totals; only depreciation is
          // recalculated.
          double curMonthImpairment = fadepret.getDouble(i, "impairAmt");

          // The final row takes whatever remains, absorbing rounding. Example: 1000 over 3 months
          // gives 333.33, 333.33, then 333.34.
          if (i == (ttlLife - usedLife) + 1) {
            curMonthDepreciation = remainingTtlDepreciation;
          }

          if (curMonthDepreciation < 0) {
            curMonthDepreciation = 0;
          }

          accuDomImpairment += curMonthImpairment;
          accuDomDepreciation += curMonthDepreciation;

          // Each row receives the current period date, and nextDate then moves one period on.
          fadepret.setValue(i, "tDate", nextDate);
          nextDate = getNextDate(nextDate, dateSetting, startDay);

          fadepret.setValue(i, "depreAmt", curMonthDepreciation);
          fadepret.setValue(i, "impairAmt", curMonthImpairment);

          fadepret.setValue(i, "accuDepreAmt", accuDomDepreciation);
          fadepret.setValue(i, "accuImpairAmt", accuDomImpairment);

          fadepret.setValue(i, "depreNotReq", false);

          remainingTtlDepreciation = remainingTtlDepreciation - curMonthDepreciation;

          if (curMonthImpairment > 0) {
            remainingTtlDepreciation = remainingTtlDepreciation - curMonthImpairment;
          }
          netLife--;

          // An impairment lowers the remaining total, so the next month spreads the new remainder
          // evenly over the months still left.
          if (curMonthImpairment > 0) {
            reCalDepreciationPerMonth = true;
          } else {
            reCalDepreciationPerMonth = false;
          }

        } else if ("reducing".equals(depreMethod)) {

          // Every twelfth month, and right after an impairment, the yearly amount is recomputed as
          // reducBalRate percent of the domestic cost less accumulated depreciation and
          // impairment, then split into twelfths. Example: 12000 at 20 percent gives 2400 a year,
          // or 200 a month.
          if (++reducingBalCounter > maxReducingBalCounter) {

            reduceTtlDomDepreAmt_reducing = MathLib.round(((cost * rate)
                - accuDomDepreciation - accuDomImpairment)
                * (reducBalRate / 100.0), amtDeci);

            reduceBalDomDepreAmt = MathLib.round(reduceTtlDomDepreAmt_reducing / 12.0, amtDeci);
            reducingBalCounter = 1;

          }

          if (reduceBalDomDepreAmt > remainingTtlDepreciation) {
            reduceBalDomDepreAmt = remainingTtlDepreciation;
          }

          if (reduceBalDomDepreAmt < 0) {
            reduceBalDomDepreAmt = 0;
          }

          // The twelfth month of a cycle takes the yearly amount less eleven months, so rounding
          // does not drift. Example: 1000 a year is 83.33 a month, with 83.37 in month 12.
          if (reducingBalCounter == maxReducingBalCounter) {
            reduceBalDomDepreAmt = MathLib.round(reduceTtlDomDepreAmt_reducing
                - reduceBalDomDepreAmt * (maxReducingBalCounter - 1), amtDeci);
          }

          // The final row, if it still carries an amount, brings accumulated depreciation up to
          // the domestic cost less domResidualValue.
          if (i == (ttlLife - usedLife) + 1 && reduceBalDomDepreAmt != 0.0) {
            reduceBalDomDepreAmt = (cost * rate) - domResidualValue
                - accuDomDepreciation - accuDomImpairment;
          }

          if (reduceBalDomDepreAmt < 0) {
            reduceBalDomDepreAmt = 0;
          }

          double curMonthImpairment = fadepret.getDouble(i, "impairAmt");

          accuDomImpairment += curMonthImpairment;
          accuDomDepreciation += reduceBalDomDepreAmt;

          fadepret.setValue(i, "tDate", nextDate);
          nextDate = getNextDate(nextDate, dateSetting, startDay);

          fadepret.setValue(i, "depreAmt", reduceBalDomDepreAmt);
          fadepret.setValue(i, "impairAmt", curMonthImpairment);

          fadepret.setValue(i, "accuDepreAmt", accuDomDepreciation);
          fadepret.setValue(i, "accuImpairAmt", accuDomImpairment);

          fadepret.setValue(i, "depreNotReq", false);

          remainingTtlDepreciation = remainingTtlDepreciation - reduceBalDomDepreAmt;

          // After an impairment, the counter is set to its maximum so the next month restarts the
          // yearly calculation on the reduced balance.
          if (curMonthImpairment > 0) {
            remainingTtlDepreciation = remainingTtlDepreciation - curMonthImpairment;
            reducingBalCounter = maxReducingBalCounter;
          }

          netLife--;

          // Once the row index reaches the table size less changeMonth, the rest of the schedule
          // switches to straight-line. Example: 61 rows with changeMonth 12 switch after row 49,
          // so rows 50 to 61 are straight-line.
          if (i >= fadepret.size() - changeMonth) {
            depreMethod = "straight";
            reCalDepreciationPerMonth = true;
          }

        }
      }

      boolean depreNotReq = mainfa.getBoolean(1, "depreNotReq");
      int notReqMonth = mainfa.getInteger(1, "notReqMonth");

      // When the main row marks the last notReqMonth months as needing no depreciation, those
      // rows, unless posted or frozen, get zero amounts and carry forward the previous row's
      // accumulated totals. Example: 61 rows with notReqMonth 3 affect rows 59 to 61.
      if (depreNotReq && notReqMonth > 0) {

        for (int i = fadepret.size() - notReqMonth + 1; i <= fadepret.size(); i++) {
          if (!fadepret.getBoolean(i, "voucherGenerated") && !fadepret.getBoolean(i, "isFrozen")) {
            fadepret.setValue(i, "depreAmt", 0);
            fadepret.setValue(i, "impairAmt", 0);
            // Rows are visited in order, so a zeroed row copies totals already carried into the
            // row before it.
            fadepret.setValue(i, "accuDepreAmt", fadepret.getValue(i - 1, "accuDepreAmt"));
            fadepret.setValue(i, "accuImpairAmt", fadepret.getValue(i - 1, "accuImpairAmt"));
            fadepret.setValue(i, "depreNotReq", depreNotReq);
          }
        }
      }
    }

    /********************************************************************************************
     * End to add the data
     ********************************************************************************************/
  }

  /**
   * For fadepret only, builds a key of the table name, type and the row's footerKey joined by
   * hyphens; any other table gives an empty string.
   */
  public static String getJlSourceMappingKey(String tableName, SqlTable table, int rowIndex, String type) {
    if (tableName.equals("fadepret")) {
      return tableName + "-" + type + "-" + table.getValueStr(rowIndex, "footerKey");
    }

    return "";
  }
}
