/*
 * Before-save hooks on the budgetcurt rows of an entity. They reject duplicate start dates and
 * flag rows that have a start date but a zero average or closing rate. They also sort the rows by
 * start date, latest first, set each row's end date from its neighbour, renumber itemNo, and copy
 * each average rate into openRate.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AcDrateChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkDuplicated(SeCurdParam param) {
    // Only a save parameter carries the entity that holds the rows.
    if (!(param instanceof SeSaveParam)) {
      return null;
    }
    SqlEntity entity = ((SeSaveParam)param).getSqlEntity();
    CheckMsg msg = null;
    SqlTable budgetcurt = entity.getData("budgetcurt");
    if (budgetcurt != null && budgetcurt.size() > 0) {
      return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(),
          budgetcurt, "budgetcurt", "startDate");
    }
    return msg;
  }
  
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 30)
  public CheckMsg resetValue(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable budgetcurt = entity.getData("budgetcurt");
    List<SortField> sortFields = new ArrayList<>();
    SortField sortField = new SortField();
    sortField.setFieldName("startDate");
    sortField.setAscending(false);
    sortFields.add(sortField);
    // A descending sort puts the latest start date in row 1, which is what the end-date chain
    // below relies on.
    SqlTableLib.sort(sortFields, budgetcurt);
    // Row 1 ends at the end of the maximum date, so the latest period has no end.
    Date tempDate = DateLib.toEndTime(DateLib.getMaxDate());
    for (int i = 1; i <= budgetcurt.size(); i++) {
      budgetcurt.setValue(i, "endDate", tempDate);
      // Each later row ends at the end of the day before the previous row's start. If row 1 starts
      // on day D, row 2 ends at the end of day D-1.
      tempDate = DateLib.toEndTime(DateLib.dateAdd((Date)budgetcurt.getValue(i, "startDate"), -1, "day"));
      // itemNo is renumbered 1..n in the sorted order.
      budgetcurt.setValue(i, "itemNo", i);
    }
    return null;
  }
  
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg assignOpenRate(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable budgetcurt = entity.getData("budgetcurt");
    if (budgetcurt != null && budgetcurt.size() > 0) {
      for (int i = 1; i <= budgetcurt.size(); i++) {
        // openRate is overwritten on every row, whatever value it held before.
        budgetcurt.setValue(i, "openRate", budgetcurt.getValue(i, "avgRate"));
      }
    }
    return null;
  }
  
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 20, actionBreaker = true)
  public CheckMsg checkEmpty(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable budgetcurt = entity.getData("budgetcurt");
    CheckMsg msg = null;
    // The message is built before the loop and returned only if at least one locator was added.
    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD);
    for (int i = 1; i <= budgetcurt.size(); i++) {
      double avgRate = budgetcurt.getDouble(i, "avgRate");
      double closeRate = budgetcurt.getDouble(i, "closeRate");
      Date startDate = (Date)budgetcurt.getObject(i, "startDate");
      // Rows without a start date are skipped. Each zero rate gets its own locator with field and
      // row, so one message can mark several cells.
      if (!DateLib.isEmptyDate(startDate)) {
        if (avgRate == 0) {
          MsgLocator locator = new MsgLocator("budgetcurt", "avgRate");
          locator.setRow(i);
          msg.getLocators().add(locator);
        }
        if (closeRate == 0) {
          MsgLocator locator = new MsgLocator("budgetcurt", "closeRate");
          locator.setRow(i);
          msg.getLocators().add(locator);
        }
      }
    }
    if (msg.getLocators().size() > 0) {
      return msg;
    }
    return null;
  }
}
