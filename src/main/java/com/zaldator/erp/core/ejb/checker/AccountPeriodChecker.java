/*
 * Validates and adjusts a business entity's accounting period setup when it is saved. Each public
 * method is an @EntityCheck hook that receives a SeSaveParam and is tagged with a range (before,
 * during or after saving) and a checkOrder; a non-null CheckMsg reports a failure and null means
 * the check passed. The checks read the main settings row and the accprd rows of monthly and
 * weekly periods, testing enablement, gaps between periods, extra periods, required dates and
 * references from other records. For an existing entity, checkDeleteReference and fixData treat
 * the settings and period rows that updateCache stored in CawCache under beId after the last save
 * as the earlier state. fixData hands follow-up SQL back through the param.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.AccPrdRefErrorItem;
import com.zaldator.erp.core.share.interfaces.local.AccPrdLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no state of its own; every check works only on the SeSaveParam it is given, plus the
 * shared cache and the period EJB.
 */
public class AccountPeriodChecker {

  /**
   * Normalises the accprd rows so later checks can compare dates without null tests: a row missing
   * either date gets the empty time as both its start and its end. Always returns null.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 20)
  public CheckMsg resetValue(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable accprd = entity.getData("accprd");
    for (int i = accprd.size(); i > 0; i --) {
      // One missing date clears both, so a row with a start but no end ends up with neither.
      if (accprd.getValue(i, "startDate") == null || accprd.getValue(i, "endDate") == null) {
        accprd.setValue(i, "startDate", DateLib.getEmptyTime());
        accprd.setValue(i, "endDate", DateLib.getEmptyTime());
      }
    }
    return null;
  }

  /**
   * Rejects a settings row whose main period type (accPrdType on row 1 of beperiod) is monthly or
   * weekly while that type's enable flag is off. The error points at the flag column on the main
   * table. Returns null when neither case applies.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 30)
  public CheckMsg validateValue(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable beperiod = entity.getData("beperiod");
    // The type is compared case-insensitively, so 'Monthly' or 'MONTHLY' also match; any other
    // value passes both tests.
    if ("monthly".toUpperCase().equals(beperiod.getString(1, "accPrdType").toUpperCase()) && !beperiod.getBoolean(1, "monthlyEnable")) {
      msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.mainAccPrdTypeMustEnable"));
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.mainAccPrdTypeMustEnable"));
      msg.getLocators().add(new MsgLocator(entity.getMainTableName(), "monthlyEnable"));
      return msg;
    }
    if ("weekly".toUpperCase().equals(beperiod.getString(1, "accPrdType").toUpperCase()) && !beperiod.getBoolean(1, "weeklyEnable")) {
      msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.mainAccPrdTypeMustEnable"));
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.mainAccPrdTypeMustEnable"));
      msg.getLocators().add(new MsgLocator(entity.getMainTableName(), "weeklyEnable"));
      return msg;
    }
    return msg;
  }

  /**
   * Checks, separately for monthly and weekly periods, that the regular periods with real dates
   * form one unbroken run of days: after sorting by start date, each period must begin the day
   * after the previous one ends. Rows with empty dates or the isExtra flag are ignored here. The
   * first gap or overlap returns a discontinuous-date error; otherwise null.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 40)
  public CheckMsg checkHaveMissedDate(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable accprd = entity.getData("accprd");

    List<SortField> sortFields = ListLib.newList();
    SortField tempSort = new SortField();
    tempSort.setFieldName("startDate");
    tempSort.setAscending(true);
    sortFields.add(tempSort);

    List<String> subFields = ListLib.newList();
    subFields.add("accPrdType");
    subFields.add("startDate");
    subFields.add("endDate");
    subFields.add("isExtra");

    if (accprd != null && accprd.size() > 0) {
      String[] periodTypes = {"monthly", "weekly"};

      for (int periodTypesCounter = 0; periodTypesCounter < periodTypes.length; periodTypesCounter++) {
        String periodType = periodTypes[periodTypesCounter];

        // Taken anew for each type, since the delete below strips every row that is not of the
        // current type.
        final SqlTable subSelectSqlTable = SqlTableLib.subSelect(accprd, subFields);

        // Drops rows of the other type, rows with a blank or empty-time start or an empty-time
        // end, and extra periods, leaving only the regular dated periods of periodType.
        ITableDelete delete = new TableDeleteAdapter(subSelectSqlTable) {
          @Override
          public boolean condition() {
            return !subSelectSqlTable.getString(srcRow, "accPrdType").equals(periodType)
                || StringLib.isEmpty(subSelectSqlTable.getValueStr(srcRow, "startDate"))
                || ((Date)subSelectSqlTable.getValue(srcRow, "startDate")).compareTo(DateLib.getEmptyTime()) == 0
                || ((Date)subSelectSqlTable.getValue(srcRow, "endDate")).compareTo(DateLib.getEmptyTime()) == 0
                || subSelectSqlTable.getBoolean(srcRow, "isExtra");
          }
        };
        delete.action();

        if (subSelectSqlTable != null && subSelectSqlTable.size() > 0) {
          // After sorting by start, minDate is the first start and maxDate is the end of the row
          // with the latest start, which marks the last period in the run.
          SqlTableLib.sort(sortFields, subSelectSqlTable);
          Date minDate = (Date)subSelectSqlTable.getValue(1, "startDate");
          Date maxDate = (Date)subSelectSqlTable.getValue(subSelectSqlTable.size(), "endDate");
          Date startDate = minDate;

          // startDate holds the day on which the current row is expected to begin.
          for (int i = 1; i <= subSelectSqlTable.size(); i++) {
            Date curRowStartDate = (Date)subSelectSqlTable.getValue(i, "startDate");
            Date curRowEndDate = (Date)subSelectSqlTable.getValue(i, "endDate");

            // Worked case: 1–31 Jan then 1–28 Feb passes, since 31 Jan plus one day is 1 Feb. 1–31
            // Jan then 3–28 Feb fails on a gap, and 1–31 Jan then 25 Jan–28 Feb fails on an
            // overlap.
            if(curRowStartDate.compareTo(startDate) != 0) {
              msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.discontinuousDate"));
              msg.setInfo_desc(CawGlobal.getMess("ce01_core.discontinuousDate"));
              return msg;
            }

            if(curRowEndDate.compareTo(maxDate) != 0) {
              //If curDate equals to maxDate, no need to find the next curRowStartDate, while it will be error.
              startDate = DateLib.dateAdd(curRowEndDate, 1, "day");
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Checks extra periods with the rows ordered by type, financial year and start date. Each row
   * flagged isExtra must cover a single day (start equals end) that falls on the end date of the
   * row before it in the same financial year. The first failing row returns an error; otherwise
   * null. It shares checkOrder 40 with checkHaveMissedDate.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 40)
  public CheckMsg checkExtraPeriod(SeSaveParam param) {
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable accprd = entity.getData("accprd");

    if (accprd != null && accprd.size() > 0) {
      // The loop below depends on this order being applied to accprd itself.
      MacSqlTableLib.changeOrder(accprd, new String[] { "accPrdType", "finYear", "startDate" }, true);
      Date previousEndDate = DateLib.getEmptyTime();
      int lastFinYear = 0;
      for (int i = 1; i <= accprd.size(); i ++) {
        int finYear = accprd.getInteger(i, "finYear");
        Date startDate = (Date) accprd.getValue(i, "startDate");
        Date endDate = (Date) accprd.getValue(i, "endDate");

        // At the first row of each financial year the expected end is set to the day before that
        // row's start. A normal first period therefore passes, but an extra period cannot be the
        // first row of a year: an extra on 1 Apr would be compared with 31 Mar and rejected.
        if(lastFinYear != finYear) {
          previousEndDate = DateLib.dateAdd(startDate,-1,"day");
          lastFinYear = finYear;
        }

        if (accprd.getBoolean(i,"isExtra")) {
          // Example: a period 1–31 Dec followed by an extra with start and end 31 Dec passes. An
          // extra of 1–1 Jan after it fails, as does an extra spanning 31 Dec to 2 Jan.
          if(startDate.compareTo(endDate) != 0 || startDate.compareTo(previousEndDate) != 0) {
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("Extra Period should be the same as previous period"));
            msg.setInfo_desc(CawGlobal.getMess("Extra Period should be the same as previous period"));
            return msg;
          }
        }
        // Every row, extra or not, becomes the reference for the next one.
        previousEndDate = endDate;
      }
    }

    return null;
  }

  /**
   * For an existing entity, blocks the save when period rows in the cached accprd table are absent
   * from the incoming one and are still referenced by other records. The period EJB reports the
   * referencing records. Each distinct module, record id and period id gives one
   * AccPrdRefErrorItem, built from the removed period's cached values, and the items travel as
   * JSON on the message.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 80, actionBreaker = true)
  public CheckMsg checkDeleteReference(SeSaveParam param) {
    CheckMsg msg = null;
    if(param.getEntityId() <= 0) {
      return null;
    }
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainTable = entity.getMainData();
    SqlTable accprd = entity.getData("accprd");
    Long beId = mainTable.getLong(1, "beId");
    // These are the period rows as updateCache stored them after the last save; they stand for the
    // state before this edit.
    SqlTable oldAccPrd = (SqlTable) CawCache.getObject("erp_accPrd", beId);
    List<AccPrdRefErrorItem> errorItems = new ArrayList<>();
    List<String> keys = new ArrayList<>();

    TableStaticIndexAdapter newAccPrdIndex = new TableStaticIndexAdapter(accprd) {
      @Override
      public String getIndexKey() {
        return src.getValueStr(srcRow, "id");
      }
    };
    newAccPrdIndex.action();

    TableStaticIndexAdapter oldAccPrdIndex = new TableStaticIndexAdapter(oldAccPrd) {
      @Override
      public String getIndexKey() {
        return src.getValueStr(srcRow, "id");
      }
    };
    oldAccPrdIndex.action();

    // Starts with a -1 sentinel so the id list is never empty. Each old id not found in the new
    // table is appended, giving '-1,12,15' when periods 12 and 15 were removed.
    String deletedIds = "-1";
    if (oldAccPrd != null && oldAccPrd.size() > 0) {
      for (int i = 1; i <= oldAccPrd.size(); i ++) {
        int newTableRowIndex = newAccPrdIndex.seek(oldAccPrd.getValueStr(i, "id"));
        if (newTableRowIndex < 0) {
          deletedIds += "," + oldAccPrd.getLong(i, "id");
        }
      }
    }

    AccPrdLocal accPrdEjb = MacEJBLib.getAccPrdEJB();
    // The EJB is asked only when at least one id was appended to the sentinel.
    if (accPrdEjb != null && !deletedIds.equals("-1")) {
      SqlTable result = accPrdEjb.getDeleteReference(beId, deletedIds);

      if (result != null && result.size() > 0) {
        for (int i = 1; i <= result.size(); i ++) {
          String moduleName = result.getString(i, "ce01Module");
          long id = result.getLong(i, "id");
          String code = result.getString(i, "code");
          long periodId = result.getLong(i, "periodId");
          Date tDate = (Date) result.getValue(i, "tDate");
          // The key joins module, record id and period id; the keys list stops a record from being
          // reported twice for the same period.
          String key = moduleName + "~^~" + id +"~^~" + periodId;

          if (!keys.contains(key)) {
            int rowIndex = oldAccPrdIndex.seek(periodId + "");
            // Only periods found in the cached table become items. Their details come from the
            // cached row because the period no longer exists in the new data.
            if (rowIndex > 0) {
              String accPrdType = oldAccPrd.getString(rowIndex, "accPrdType");
              int finYear = oldAccPrd.getInteger(rowIndex, "finYear");
              int accPeriod = oldAccPrd.getInteger(rowIndex, "accPeriod");
              int extraNo = oldAccPrd.getInteger(rowIndex, "extraNo");
              boolean isExtra = oldAccPrd.getBoolean(rowIndex, "isExtra");
              Date startDate = (Date) oldAccPrd.getObject(rowIndex, "startDate");
              Date endDate = (Date) oldAccPrd.getObject(rowIndex, "endDate");

              AccPrdRefErrorItem item = new AccPrdRefErrorItem(moduleName, 0, code, accPrdType, finYear,
                  accPeriod, extraNo, tDate, startDate, endDate, isExtra);
              errorItems.add(item);
              keys.add(key);
            }
          }
        }
      }
    }


    // All collected items are sent at once, so the user sees every blocking reference, not just
    // the first.
    if(errorItems.size() > 0) {
        msg = CheckMsgLib.createMsg(CoreError.ACCPRD_REFERROR, CawGlobal.getMess("ce01_core.prdUsedInOtherEditor"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.prdUsedInOtherEditor"));
        msg.setJsonStr(JSON.toJSONString(errorItems));
      return msg;
    }

    return null;
  }

  /**
   * Runs during the save rather than before it. Reports the records returned by the EJB's
   * getDateUsedChanged for this beId and describes each with its period's values from the incoming
   * accprd table. Deduplication by module, record id and period id, and the JSON error payload,
   * work as in checkDeleteReference.
   */
  @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 50, actionBreaker = true)
  public CheckMsg checkDateUsedChanged(SeSaveParam param) {
    CheckMsg msg = null;
    if(param.getEntityId() <= 0) {
      return null;
    }
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainTable = entity.getMainData();
    SqlTable accprd = entity.getData("accprd");
    Long beId = mainTable.getLong(1, "beId");
    List<AccPrdRefErrorItem> errorItems = new ArrayList<>();
    List<String> keys = new ArrayList<>();

    TableStaticIndexAdapter accPrdIndex = new TableStaticIndexAdapter(accprd) {
      @Override
      public String getIndexKey() {
        return src.getValueStr(srcRow, "id");
      }
    };
    accPrdIndex.action();

    AccPrdLocal accPrdEjb = MacEJBLib.getAccPrdEJB();
    if (accPrdEjb != null) {
      SqlTable result = accPrdEjb.getDateUsedChanged(beId);

      if (result != null && result.size() > 0) {
        for (int i = 1; i <= result.size(); i ++) {
          String moduleName = result.getString(i, "ce01Module");
          long id = result.getLong(i, "id");
          String code = result.getString(i, "code");
          long periodId = result.getLong(i, "periodId");
          Date tDate = (Date) result.getValue(i, "tDate");
          String key = moduleName + "~^~" + id +"~^~" + periodId;

          if (!keys.contains(key)) {
            // Looks the period up in the incoming rows, so items show the new dates; results whose
            // period is not in the incoming table are left out.
            int rowIndex = accPrdIndex.seek(periodId + "");
            if (rowIndex > 0) {
              String accPrdType = accprd.getString(rowIndex, "accPrdType");
              int finYear = accprd.getInteger(rowIndex, "finYear");
              int accPeriod = accprd.getInteger(rowIndex, "accPeriod");
              int extraNo = accprd.getInteger(rowIndex, "extraNo");
              boolean isExtra = accprd.getBoolean(rowIndex, "isExtra");
              Date startDate = (Date) accprd.getObject(rowIndex, "startDate");
              Date endDate = (Date) accprd.getObject(rowIndex, "endDate");

              AccPrdRefErrorItem item = new AccPrdRefErrorItem(moduleName, 0, code, accPrdType, finYear,
                  accPeriod, extraNo, tDate, startDate, endDate, isExtra);
              errorItems.add(item);
              keys.add(key);
            }
          }
        }
      }
    }

    if(errorItems.size() > 0) {
      msg = CheckMsgLib.createMsg(CoreError.ACCPRD_REFERROR, CawGlobal.getMess("ce01_core.prdUsedInOtherEditor"));
      msg.setInfo_desc(CawGlobal.getMess("ce01_core.prdUsedInOtherEditor"));
      msg.setJsonStr(JSON.toJSONString(errorItems));
      return msg;
    }

    return null;
  }

  /**
   * When monthly or weekly periods are newly enabled on an existing entity, checks every record
   * that getDataFixTable returns for that period field. Each record's date must fall in some
   * period of that type; a date with no covering period stops the save with an incomplete-periods
   * error. Otherwise one UPDATE per record is collected and handed to the save through
   * setSqlAfter. Returns null on success.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 90, actionBreaker = true)
  public CheckMsg fixData(SeSaveParam param) {
    CheckMsg msg = null;
    if (param.getEntityId() <= 0) {
      return null;
    }
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainTable = entity.getMainData();
    SqlTable accprd = entity.getData("accprd");
    Long beId = mainTable.getLong(1, "beId");
    SqlTable oldMainTable = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
    List<String> checkDataFields = new ArrayList<>();

    // True only when the cached setting was off and the incoming one is on; a type that was
    // already enabled, or is being disabled, needs no change.
    if (!oldMainTable.getBoolean(1, "monthlyEnable") && oldMainTable.getBoolean(1, "monthlyEnable") != mainTable.getBoolean(1, "monthlyEnable")) {
      checkDataFields.add("monthlyPeriodId");
    }
    // This runs after the monthly test, so when both types are newly enabled in one save, both
    // fields are fixed.
    if (!oldMainTable.getBoolean(1, "weeklyEnable") && oldMainTable.getBoolean(1, "weeklyEnable") != mainTable.getBoolean(1, "weeklyEnable")) {
      checkDataFields.add("weeklyPeriodId");
    }

    AccPrdLocal accPrdEjb = MacEJBLib.getAccPrdEJB();
    List<String> sqlAfter = new ArrayList<>();
    for (String checkDataField : checkDataFields) {
    if (accPrdEjb != null) {
      SqlTable myTable = accPrdEjb.getDataFixTable(beId, checkDataField, false);
      if (myTable != null && myTable.size() > 0) {
        for (int i = 1; i <= myTable.size(); i++) {
          long currentId = myTable.getLong(i,"id");
          Date currentDate = (Date)myTable.getValue(i, "tDate");
          String tableName = myTable.getString(i, "tableName");
          String fieldName = myTable.getString(i, "fieldName");
          // Derives the type from the field name, so 'weeklyPeriodId' gives 'weekly'.
          String accPrdType = checkDataField.replace("PeriodId", "");
          boolean match = false;

          // A period covers the date when start <= date <= end, with both ends inclusive; the
          // first match is enough.
          for(int j = 1; j <= accprd.size(); j++) {
            if(accprd.getString(j, "accPrdType").equals(accPrdType)
                && ((Date)accprd.getValue(j, "startDate")).compareTo(currentDate) <= 0
                && ((Date)accprd.getValue(j, "endDate")).compareTo(currentDate) >= 0) {
              match = true;
              break;
            }
          }

          // Returning here discards any statements already collected, so no record is updated
          // unless every record has a covering period.
          if(!match) {
            // The message key drops 'Id' from the field, so 'monthlyPeriodId' looks up
            // 'ce01_core.monthlyPeriod'. That text replaces the placeholder in the detail, while
            // the main message gets an empty replacement.
            String mess = CawGlobal.getMess("ce01_core." + checkDataField.replace("Id", ""));
            msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, CawGlobal.getMess("ce01_core.accPrdNotCompleted").replace("%accPrdType%", ""));
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.accPrdNotCompleted").replace("%accPrdType%", mess));
            return msg;
          }

          // Queued for after the save. For each record it picks the first period of the type that
          // covers its date and bumps iRev, where its table has one (lines have none), so the row counts as changed.
          DdTable ddTable = CawGlobal.getDDTable(tableName);
          sqlAfter.add(" UPDATE " + tableName + " SET " + fieldName + " = ( SELECT id FROM accprd WHERE beId = "
              + beId + " AND accPrdType = '" + accPrdType + "' AND startDate <= '" + DateLib.dateTimeToString(currentDate) + "' AND endDate >= '" + DateLib.dateTimeToString(currentDate) + "' limit 1)"
              + (ddTable == null || ddTable.getColumn().containsKey("iRev") ? ", iRev=iRev + 1" : "") + " WHERE id = " + currentId + ";");
        }

      }
    }
    }
    // sqlAfter is set only when there is at least one statement.
    if(sqlAfter.size() > 0) {
      param.setSqlAfter(sqlAfter);
    }

    return null;
  }

  /**
   * Runs after the save and stores the saved settings row and a fresh read of the entity's accprd
   * rows in CawCache under beId, raising a cluster event after each write. It also drops the
   * static lookup entries of each period id. These cache entries are what checkDeleteReference and
   * fixData read as the earlier state on the next save.
   */
  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg updateCache(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    long beId = entity.getMainData().getLong(1, "beId");
    //erp_accPrdSetting
    CawCache.putObject("erp_accPrdSetting", beId, entity.getMainData());
    CawClusterLib.callClusterEvent(ErpClusterEvent.COREACCPRDSETTING, ConvertLib.toString(beId));

    //erp_accPrd
    SqlTable accprd = CawDs.getSqlResult("select * from accprd where beId = " + beId + ";");
    // The rows are read back from the database rather than taken from the entity, so the cache
    // holds them as stored.
    CawCache.putObject("erp_accPrd", beId, accprd);
    CawClusterLib.callClusterEvent(ErpClusterEvent.COREACCPRD, ConvertLib.toString(beId));

    //remove static lookup
    for(int i = 1; i <= accprd.size(); i++) {
      // Each period id is removed from all three lookups, whatever its type.
      StLookupLib.removeDto("v_beperiodt", accprd.getLong(i, "id"));
      StLookupLib.removeDto("monthlyPeriod", accprd.getLong(i, "id"));
      StLookupLib.removeDto("weeklyPeriod", accprd.getLong(i, "id"));
    }

    return null;
  }

  /**
   * For an existing entity, reports monthly and weekly periods whose start or end date is empty.
   * There is one locator per empty cell, carrying the row's id, a table caption naming the type
   * and the column caption. Monthly problems are returned first; weekly ones are returned only
   * when no monthly date is missing. Runs at checkOrder 39, between validateValue and the date
   * continuity checks.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 39, actionBreaker = true)
  public CheckMsg chkRequiredField(SeSaveParam param) {
    if(param.getEntityId() <= 0) {
      return null;
    }
    SqlEntity entity = param.getSqlEntity();
    SqlTable accprd = entity.getData("accprd");

    // Both messages are built up front and returned only if they gathered locators.
    CheckMsg monthlyMsg =  CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "module.required");
    List<Integer> monthlyYear = ListLib.newList();
    int monthlyIndex = 0;

    CheckMsg weeklyMsg =  CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "module.required");
    List<Integer> weeklyYear = ListLib.newList();
    int weeklyIndex = 0;

    // Iterating the table yields row indexes used with the getters below.
    for (int i : accprd ) {
      int finYear = accprd.getInteger(i, "finYear");
      String accPrdType = accprd.getValueStr(i, "accPrdType");
      if (accPrdType.equals("monthly")) {
        monthlyIndex ++;
        if (!monthlyYear.contains(finYear)) {
          monthlyYear.add(finYear);
        }
        if (DateLib.isEmptyDate((Date) accprd.getValue(i, "startDate"))) {
          MsgLocator locator = new MsgLocator("accprd", "startDate");
          locator.setId(accprd.getLong(i, "id"));
          locator.setTableMess("#ce01_core.accPeriod#(#ce01_core.monthlyPeriod#)");
          locator.setColMess("ce01_core.startDate");
          // The row number is the count of rows of this type so far plus the distinct financial
          // years seen so far. For example, the third monthly row, lying in the second year met,
          // gets row 5.
          locator.setRow(monthlyIndex + monthlyYear.size());
          monthlyMsg.getLocators().add(locator);
        }
        if (DateLib.isEmptyDate((Date) accprd.getValue(i, "endDate"))) {
          MsgLocator locator = new MsgLocator("accprd", "endDate");
          locator.setId(accprd.getLong(i, "id"));
          locator.setTableMess("#ce01_core.accPeriod#(#ce01_core.monthlyPeriod#)");
          locator.setColMess("ce01_core.endDate");
          locator.setRow(monthlyIndex + monthlyYear.size());
          monthlyMsg.getLocators().add(locator);
        }
      } else if (accPrdType.equals("weekly")) {
        weeklyIndex ++;
        if (!weeklyYear.contains(finYear)) {
          weeklyYear.add(finYear);
        }
        if (DateLib.isEmptyDate((Date) accprd.getValue(i, "startDate"))) {
          MsgLocator locator = new MsgLocator("accprd", "startDate");
          locator.setId(accprd.getLong(i, "id"));
          locator.setTableMess("#ce01_core.accPeriod#(#ce01_core.weeklyPeriod#)");
          locator.setColMess("ce01_core.startDate");
          locator.setRow(weeklyIndex + weeklyYear.size());
          weeklyMsg.getLocators().add(locator);
        }
        if (DateLib.isEmptyDate((Date) accprd.getValue(i, "endDate"))) {
          MsgLocator locator = new MsgLocator("accprd", "endDate");
          locator.setId(accprd.getLong(i, "id"));
          locator.setTableMess("#ce01_core.accPeriod#(#ce01_core.weeklyPeriod#)");
          locator.setColMess("ce01_core.endDate");
          locator.setRow(weeklyIndex + weeklyYear.size());
          weeklyMsg.getLocators().add(locator);
        }
      }

    }
      if (monthlyMsg.getLocators().size() > 0) {
        return monthlyMsg;
      } else if (weeklyMsg.getLocators().size() > 0) {
        return weeklyMsg;
      }
    return null;
  }
}
