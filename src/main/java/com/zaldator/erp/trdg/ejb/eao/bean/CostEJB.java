/*
 * Calculates stock cost and closes stock for one business entity (beId), working through date
 * ranges held in a varList table of msDate/meDate rows. A full close (no product list) takes the
 * closeStock flag in befileinfo so only one close runs at a time, clears cost data, ranks products
 * by low-level code from BOM links, and costs each level in batches on worker threads through
 * stored procedures and CostCalcUtil. After each range it saves balances to costbal and moves the
 * close and frozen dates forward. The ws* REST methods and runJob wrap these local methods and
 * report a status/message table, while reversal, pre-close checks, stock reset and the chkstklog
 * run log use the same date and cache helpers.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.bean.general.entity.EntityCalcLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.AuditTrailData;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.exception.ProcessInterruptException;
import com.zaldator.core.share.lib.AuditTrailLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.progress.ProcessStatus;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.core.share.util.SysAlertUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.UpdateFrozenDate;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.ejb.checker.StockCheckerUtil;
import com.zaldator.erp.trdg.ejb.util.cost.CostCalcUtil;
import com.zaldator.erp.trdg.share.entity.StockCheckInfo;
import com.zaldator.erp.trdg.share.interfaces.UpdateProCost;
import com.zaldator.erp.trdg.share.interfaces.local.CostLocal;
import com.zaldator.erp.trdg.share.interfaces.restful.CostRestful;
import com.zaldator.erp.trdg.share.message.StockAlert;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

import org.jboss.ejb3.annotation.TransactionTimeout;

/**
 * Stateless bean with no fields, so every run keeps its state in SqlTable objects passed between
 * methods. During a cost run some of those tables are shared with worker threads and written only
 * through the synchronized sync methods.
 */
@Stateless(name = "ce01_trdg/CostEJB")
@Local({ CostLocal.class, CostRestful.class })
public class CostEJB implements CostLocal, CostRestful {
  // Joins each log row to its schedule and orders by log id descending with limit 1, so only the
  // newest log entry for the entity comes back. infoOnly limits the result to beId and logInfo. An
  // entity with no log rows gives an empty table.
  @Override
  public SqlTable getScheduleStatus(long beId, boolean infoOnly) {
    StringBuilder sb = new StringBuilder();
    sb.append(" select m.beId, l.logInfo");
    if (!infoOnly) {
      sb.append(", l.startDate, l.endDate, l.logDate, l.logDetail");
    }
    sb.append(" from trdgcostschedulelog l, trdgcostschedule m");
    sb.append(" where m.beId = l.beId");
    sb.append(" and m.beId =" + beId);
    sb.append(" order by l.id desc limit 1");
    return CawDs.getResult(sb.toString());
  }

  // Runs one scheduled cost job. It looks up the schedule row, finds the open period after the
  // stock close date, splits that period into month-long varList rows, runs the pre-close checks
  // unless the type is chkStkData, and then costs the stock items. Every exit after the period is
  // found writes a row to trdgcostschedulelog and, when varList has rows, to chkstklog. An unknown
  // job id returns null with nothing logged.
  @Override
  @TransactionTimeout(value = 24, unit = TimeUnit.HOURS)
  public CheckMsg runJob(long jobId, boolean runThreed) {
    CheckMsg msg = null;
    // get schedule info
    StringBuilder sb = new StringBuilder();
    sb.append(" select id, beId, type from trdgcostschedule where id =" + jobId);
    SqlTable scheduleTable = CawDs.getResult(sb.toString());
    if (scheduleTable != null && scheduleTable.size() > 0) {
      // Only the first schedule row is read, because the id lookup returns at most one match.
      long beId = scheduleTable.getLong(1, "beId");
      String scheduleType = scheduleTable.getValueStr(1, "type");
      // check date
      Date startDate = DateLib.getEmptyTime();
      Date endDate = DateLib.getCurDate();

      SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
      Date stkClosed = null;
      if (beFile != null && beFile.size() > 0) {
        stkClosed = (Date) beFile.getValue(1, "stkClosed");
        /*****
         * If Last Stock Closing date is empty, take the earliest stock date and set
         * the closing date as the last day of its previous month.
         */
        if (DateLib.isEmptyDate(stkClosed)) {
          // Worked example: if the earliest allstock tDate is day 15 of month M, the parse gives
          // day 1 of M, and subtracting one day gives the last day of month M-1. With no stock
          // rows at all, today's month is used the same way.
          StringBuilder sql = new StringBuilder();
          sql.append(" select tDate");
          sql.append(" from allstock");
          sql.append(" where beId = " + beId);
          sql.append(" order by tDate limit 0,1");
          SqlTable stock = CawDs.getResult(sql.toString());
          if (stock != null && stock.size() >= 1) {
            stkClosed = (Date) stock.getValue(1, "tDate");
          } else {
            stkClosed = DateLib.getCurDate();
          }
          stkClosed = DateLib.parseDate(
              ConvertLib.toInteger(DateLib.dateValue(stkClosed, "y")) + "-" + StringLib.padl(DateLib.dateValue(stkClosed, "m"), 2, '0') + "-01");
          stkClosed = DateLib.dateAdd(stkClosed, -1, "d");
        }

        // When stock is already closed up to today or later there is nothing to calculate, so the
        // job returns null without writing any log row.
        if (!stkClosed.before(endDate)) {
          return null;
        }
        if (stkClosed.after(startDate)) {
          startDate = DateLib.dateAdd(stkClosed, 1, "d");
        }
      }
      SqlTable varList = null;
      // Only these two schedule types get a varList. Any other type passes a null varList into
      // updateStock.
      if (MacUtil.isIn(scheduleType, new String[] { "updateStkCost", "chkStkData" })) {
        varList = new SqlTable();
        varList.addField(new SqlTableField("msDate", Date.class));
        varList.addField(new SqlTableField("meDate", Date.class));
        varList.addField(new SqlTableField("isCalcStock", Boolean.class));
        varList.addField(new SqlTableField("addChkStkLog", Boolean.class));
        varList.addField(new SqlTableField("startTime", Date.class));
        varList.addField(new SqlTableField("logType", String.class));
        Date tempStartDate = (Date) startDate.clone();
        // A range ends one day before the same day of the next month. Worked example: a close at
        // the end of month M with today on day 10 of month M+2 gives two rows. The first covers
        // all of M+1. The second runs from day 1 to day 10 of M+2, because its end is clamped to
        // endDate, and the next start then falls after endDate.
        Date tempEndDate = DateLib.dateAdd(DateLib.dateAdd(tempStartDate, 1, "m"), -1, "d");

        while (!tempStartDate.after(endDate)) {
          if (tempEndDate.after(endDate)) {
            tempEndDate = (Date) endDate.clone();
          }
          // addRow returns the index of the new row, and that index is the 1-based position
          // setValue uses. addChkStkLog=true is what later makes genChkStkLog write a chkstklog
          // row; startTime becomes the log's beginTime.
          int i = varList.addRow();
          varList.setValue(i, "msDate", tempStartDate);
          varList.setValue(i, "meDate", tempEndDate);
          varList.setValue(i, "isCalcStock", true);
          varList.setValue(i, "addChkStkLog", true);
          varList.setValue(i, "startTime", DateLib.getCurTime());
          varList.setValue(i, "logType", "schedule");

          tempStartDate = DateLib.dateAdd(tempEndDate, 1, "d");
          tempEndDate = DateLib.dateAdd(DateLib.dateAdd(tempStartDate, 1, "m"), -1, "d");
        }
      }
      // If a close is already running for this entity, the job fails at once and logs the failure.
      // It does not wait for the other run.
      if (TradeUtil.isRunningCloseStock(beId)) {
        msg = CheckMsgLib.createMsg(CawError.FAILED, "");
        msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.costCalcRunning"));
        addAuditTrail(beId, startDate, endDate, msg);
        genChkStkLog(beId, msg, varList);
        return msg;
      }
      // chkStkData jobs skip beforeCheck. Every other type must pass all non-expired stock checks
      // before any cost work starts.
      if (!scheduleType.equals("chkStkData")) {
        msg = beforeCheck(beId, startDate, endDate);
        if (msg != null && !msg.isPass()) {
          addAuditTrail(beId, startDate, endDate, msg);
          genChkStkLog(beId, msg, varList);
          return msg;
        }
      }
      /*******************************************************************
       * Update stock
       *******************************************************************/
      msg = updateStock(beId, varList, runThreed);
      if (msg != null && !msg.isPass()) {
        addAuditTrail(beId, startDate, endDate, msg);
        genChkStkLog(beId, msg, varList);
        return msg;
      }
      addAuditTrail(beId, startDate, endDate, msg);
      // In threaded mode the worker thread writes its own chkstklog row when it ends, so one is
      // written here only for the synchronous path.
      if (!runThreed)
        genChkStkLog(beId, msg, varList);
    }
    return msg;
  }

  // Writes one row to trdgcostschedulelog. logInfo and logDetail are filled only for a failed msg,
  // so an empty logInfo in getScheduleStatus marks a run that passed. If the lookup or the save
  // fails, the error is only logged and the caller goes on.
  private void addAuditTrail(long beId, Date startDate, Date endDate, CheckMsg msg) {
    // Audit Trail
    SqlTableCurdEAO sqlTableEao = null;
    try {
      sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
    } catch (Exception e) {
      CawLog.logException(e);
    }
    if (sqlTableEao != null) {
      SqlTable logTable = new SqlTable();
      logTable.addField(new SqlTableField("id", Long.class));
      logTable.addField(new SqlTableField("beId", Long.class));
      logTable.addField(new SqlTableField("startDate", Date.class));
      logTable.addField(new SqlTableField("endDate", Date.class));
      logTable.addField(new SqlTableField("logDate", Date.class));
      logTable.addField(new SqlTableField("logInfo", String.class));
      logTable.addField(new SqlTableField("logDetail", String.class));

      // The table holds exactly one row, which is why every setValue below targets row 1.
      logTable.addRow();
      logTable.setValue(1, "beId", beId);
      logTable.setValue(1, "startDate", startDate);
      logTable.setValue(1, "endDate", endDate);
      logTable.setValue(1, "logDate", DateLib.getCurTime());
      if (msg != null && !msg.isPass()) {
        logTable.setValue(1, "logInfo", msg.getInfo_desc());
        logTable.setValue(1, "logDetail", msg.getJsonStr());
      }

      StUpdateParam param = new StUpdateParam();
      param.setData(logTable);
      param.setTableName("trdgcostschedulelog");
      try {
        sqlTableEao.save(param);
      } catch (Exception e) {
        CawLog.logException(e);
      }
    }
  }

  // Selects the stock items (proco.inventoryItem = 1), limited to this entity when pro data is
  // kept per business entity. Because a product list is always passed on, the run counts as
  // partial: no closeStock flag, and no close date or frozen date updates. Returns null for pass,
  // for no products, and for any threaded run.
  private CheckMsg updateStock(long beId, SqlTable varList, boolean runThreed) {
    StringBuilder sb = new StringBuilder();
    sb.append(" select a.id as proId from pro a, proco b");
    sb.append(" where a.id = b.hId and b.inventoryItem = 1");
    if (MacUtil.isBESeparate("pro")) {
      sb.append(" and a.beId = " + beId);
    }
    SqlTable proList = CawDs.getResult(sb.toString());
    if (proList != null && proList.size() > 0) {
      if (runThreed) {
        runUpdateCostThread(beId, varList, proList);
      } else {
        // partial_update_cost goes straight to update_stk_cost, so the frozen-period check and the
        // closeStock flag handled in update_cost are not applied on this path.
        SqlTable statusTable = partial_update_cost(beId, varList, proList);
        if (statusTable != null && statusTable.size() > 0) {
          boolean status = statusTable.getBoolean(1, "status");
          if (!status) {
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED, "");
            msg.setInfo_desc(statusTable.getValueStr(1, "message"));
            return msg;
          }
        }
      }
    }
    return null;
  }

  // Builds one chkList row per cached stock check that is not marked expired, all with the same
  // period, and runs them through check_stock. Every failing CheckMsg is collected into a single
  // FAILED msg whose jsonStr holds the list. Returns null when all checks pass or none are active.
  // The erp_stkChk cache entry must exist, because its values are read without a null check.
  private CheckMsg beforeCheck(long beId, Date startDate, Date endDate) {
    // Check before closing stock
    SqlTable chkList = new SqlTable();
    chkList.addField(new SqlTableField("chkItem", String.class));
    chkList.addField(new SqlTableField("msDate", Date.class));
    chkList.addField(new SqlTableField("meDate", Date.class));
    Map<String, JSONObject> stkChkList = (Map<String, JSONObject>) CawCache.getObject("erp_stkChk", "stkChk");
    for (JSONObject chkItem : stkChkList.values()) {
      if (chkItem.getBooleanValue("expired")) {
        continue;
      }
      chkList.addRow();
      // chkList.size() right after addRow is the index of the row just added.
      chkList.setValue(chkList.size(), "chkItem", chkItem.get("name"));
      chkList.setValue(chkList.size(), "msDate", startDate);
      chkList.setValue(chkList.size(), "meDate", endDate);
    }
    if (chkList.size() > 0) {
      List<CheckMsg> msgs = new ArrayList<CheckMsg>();
      List<StockCheckInfo> result = check_stock(beId, chkList);
      for (StockCheckInfo info : result) {
        CheckMsg msg = info.getMsg();
        if (msg != null && !msg.isPass()) {
          msgs.add(msg);
        }
      }
      if (msgs.size() > 0) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED, "");
        msg.setInfo_desc(CawGlobal.getMess("import.checkFailed"));
        msg.setJsonStr(JSON.toJSONString(msgs));
        return msg;
      }
    }
    return null;
  }

  // Clears all calculated cost data after the stock close date: cost balances, the FIFO tables and
  // unit costs. meDate is set to the maximum date, but clearCostData uses only msDate and always
  // clears up to its own fixed end date. If the entity's settings are missing, msDate is the day
  // after empty time. Any failure gives HTTP 400.
  @Override
  public Response wsClearClacData(Long beId) {
    /**** check stock data date ****/
    SqlTable varList = new SqlTable();
    varList.addField(new SqlTableField("msDate", Date.class));
    varList.addField(new SqlTableField("meDate", Date.class));
    varList.addRow();
    varList.setValue(1, "meDate", DateLib.getMaxDate());
    // get be stock close date
    Date stkClosed = DateLib.getEmptyTime();
    SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
    if (beFile != null && beFile.size() > 0) {
      stkClosed = (Date) beFile.getValue(1, "stkClosed");
    }
    varList.setValue(1, "msDate", DateLib.dateAdd(stkClosed, 1, "d"));
    try {
      clearCostData(beId, varList);
    } catch (Exception e) {
      return Response.status(400).build();
    }
    return Response.ok().build();
  }

  // Recalculates cost for a subset of products without closing stock. Products come from an
  // explicit proList or from a filter group; if neither is given, proList stays an empty table.
  // The run is still partial, but calcLLC then applies no product filter. The reply is always HTTP
  // 200 with a status/message table serialized as JSON.
  @Override
  public Response wsPartialUpdateCost(Long beId, JSONObject entityParam) {
    SqlTable retTable = new SqlTable();
    retTable.addField(new SqlTableField("status", Boolean.class));
    retTable.addField(new SqlTableField("message", String.class));
    retTable.addRow();
    retTable.setValue(1, "status", true);

    if (entityParam != null && entityParam.containsKey("varList")) {
      SqlTable varList = MacJSONUtil.jsonToObject(entityParam.getString("varList"), SqlTable.class);
      // List of Pro (stock item)
      SqlTable proList = new SqlTable();
      if (entityParam.containsKey("proList")) {
        proList = MacJSONUtil.jsonToObject(entityParam.getString("proList"), SqlTable.class);
      } else if (entityParam.containsKey("proFilterGroupDto")) {
        FilterGroupDto filterData = MacJSONUtil.jsonToObject(entityParam.getString("proFilterGroupDto"),
            FilterGroupDto.class);
        filterProList(beId, proList, filterData);
        // The filter matched no stock item, so the call stops here and nothing is calculated.
        if (proList.size() <= 0) {
          retTable.setValue(1, "status", false);
          retTable.setValue(1, "message", CawGlobal.getMess("ce01_trdg.noValidPro"));
          return Response.ok(MacJSONUtil.objectToJson(retTable)).build();
        }
      }

      boolean runThreed = false;
      if (entityParam.containsKey("runThreed")) {
        runThreed = ConvertLib.toBoolean(entityParam.get("runThreed"));
      }
      // Threaded mode returns as soon as the thread starts. false means isRunningCloseStock
      // already reports a close in progress.
      if (runThreed) {
        boolean run = runUpdateCostThread(beId, varList, proList);
        if (run) {
          retTable.setValue(1, "status", true);
          retTable.setValue(1, "message", CawGlobal.getMess("ce01_trdg.costCalcSubmit"));
        } else {
          retTable.setValue(1, "status", false);
          retTable.setValue(1, "message", CawGlobal.getMess("ce01_trdg.costCalcRunning"));
        }
      } else {
        // Synchronous mode. The raw message from update_cost goes to the system alert as detail,
        // while the reply gets a fixed message key that depends on the outcome. The chkstklog row
        // is written only when varList carries addChkStkLog=true on its last row.
        Date startTime = DateLib.getCurTime();
        boolean update = true;
        String detail = "ce01_trdg.calcStockDone";
        long uId = 0;
        if (CawContext.getUser() != null) {
          uId = CawContext.getUser().getUid();
        }
        SqlTable status = update_cost(beId, varList, proList, uId);
        if (status != null && status.size() > 0) {
          update = status.getBoolean(1, "status");
          detail = status.getValueStr(1, "message");
          retTable.setValue(1, "status", update);
          retTable.setValue(1, "message", (update ? "ce01_trdg.calcStockDone" : "ce01_core.updateFail"));
        }
        genSystemAlert(update, detail, true, beId, uId, startTime, varList);
        genChkStkLog(beId, status, varList);
      }
    } else {
      retTable.setValue(1, "status", false);
      retTable.setValue(1, "message", CawGlobal.getMess("ce01_trdg.costVarEmpty"));
    }
    return Response.ok(MacJSONUtil.objectToJson(retTable)).build();
  }

  // Fills proList with a proId column holding every stock item that passes filterData. One
  // SqlEntity is reused: each pro row is copied in as its main data and checked by EntityCalcLib
  // against the filter, so proList holds only ids and not the pro columns.
  private void filterProList(long beId, SqlTable proList, FilterGroupDto filterData) {
    proList.addField(new SqlTableField("proId", Long.class));
    StringBuilder sb = new StringBuilder();
    sb.append(" select a.* from pro a, proco b");
    sb.append(" where a.id = b.hId and b.inventoryItem = 1");
    if (MacUtil.isBESeparate("pro")) {
      sb.append(" and a.beId = " + beId);
    }
    SqlTable pro = CawDs.getSqlResult(sb.toString());
    if (pro != null && pro.size() > 0) {
      SqlEntity calcEntity = new SqlEntity();
      for (int rec = 1; rec <= pro.size(); rec++) {
        calcEntity.setMainData(SqlTableLib.copyRow(rec, pro));
        calcEntity.setMainTableName("pro");
        if (EntityCalcLib.isConditionPass(calcEntity, filterData)) {
          proList.addRow();
          proList.setValue(proList.size(), "proId", pro.getLong(rec, "id"));
        }
      }
    }
  }

  // Runs a cost calculation directly and turns any exception into a one-row status table, so
  // callers always get a result. "Unknown Error Found!" is used when the exception has no message.
  // The 24-hour transaction timeout covers long multi-month runs.
  @Override
  @TransactionTimeout(value = 24, unit = TimeUnit.HOURS)
  public SqlTable partial_update_cost(Long beId, SqlTable varList, SqlTable proList) {
    SqlTable myTable = null;
    try {
      long uId = 0;
      if (CawContext.getUser() != null) {
        uId = CawContext.getUser().getUid();
      }
      myTable = update_stk_cost(beId, varList, proList, uId);
    } catch (Exception e) {
      CawLog.logException(e);
      myTable = new SqlTable();
      myTable.addField(new SqlTableField("status", Boolean.class));
      myTable.addField(new SqlTableField("message", String.class));
      myTable.addRow();
      myTable.setValue(1, "status", false);
      myTable.setValue(1, "message", StringLib.isEmpty(e.getMessage()) ? "Unknown Error Found!" : e.getMessage());
    }
    return myTable;
  }

  // Full stock close for the ranges in varList, with no product list. Threaded mode hands the work
  // to runUpdateCostThread. The synchronous path calls update_cost with needAlert=false and raises
  // the alert itself with the close-stock wording, but writes no chkstklog row.
  @Override
  public Response wsUpdateStockCost(Long beId, JSONObject entityParam) {
    SqlTable retTable = new SqlTable();
    retTable.addField(new SqlTableField("status", Boolean.class));
    retTable.addField(new SqlTableField("message", String.class));
    retTable.addRow();
    retTable.setValue(1, "status", true);

    if (entityParam != null && entityParam.containsKey("varList")) {
      SqlTable varList = MacJSONUtil.jsonToObject(entityParam.getString("varList"), SqlTable.class);
      boolean runThreed = false;
      if (entityParam.containsKey("runThreed")) {
        runThreed = ConvertLib.toBoolean(entityParam.get("runThreed"));
      }
      if (runThreed) {
        boolean run = runUpdateCostThread(beId, varList, null);
        if (run) {
          retTable.setValue(1, "status", true);
          retTable.setValue(1, "message", CawGlobal.getMess("ce01_trdg.costCloseSubmit"));
        } else {
          retTable.setValue(1, "status", false);
          retTable.setValue(1, "message", CawGlobal.getMess("ce01_trdg.costCalcRunning"));
        }
      } else {
        Date startTime = DateLib.getCurTime();
        boolean update = true;
        String detail = "ce01_trdg.closeStockDone";
        long uId = 0;
        if (CawContext.getUser() != null) {
          uId = CawContext.getUser().getUid();
        }
        SqlTable status = update_cost(beId, varList, false);
        if (status != null && status.size() > 0) {
          update = status.getBoolean(1, "status");
          detail = status.getValueStr(1, "message");
          retTable.setValue(1, "status", update);
          retTable.setValue(1, "message", (update ? "ce01_trdg.closeStockDone" : "ce01_core.updateFail"));
        }
        genSystemAlert(update, detail, false, beId, uId, startTime, varList);
      }
    } else {
      retTable.setValue(1, "status", false);
      retTable.setValue(1, "message", CawGlobal.getMess("ce01_trdg.costVarEmpty"));
    }
    return Response.ok(MacJSONUtil.objectToJson(retTable)).build();
  }

  // Public full-close entry point; it passes a null product list, so the run takes the closeStock
  // flag and moves the close and frozen dates. needAlert adds the system alert, the audit trail
  // and the chkstklog row. With no status row the alert reports success with an empty detail.
  @Override
  @TransactionTimeout(value = 24, unit = TimeUnit.HOURS)
  public SqlTable update_cost(Long beId, SqlTable varList, boolean needAlert) {
    Date startTime = DateLib.getCurTime();
    long uId = 0;
    if (CawContext.getUser() != null) {
      uId = CawContext.getUser().getUid();
    }
    SqlTable status = update_cost(beId, varList, null, uId);
    if (needAlert) {
      boolean update = true;
      String detail = "";
      if (status != null && status.size() > 0) {
        update = status.getBoolean(1, "status");
        detail = status.getValueStr(1, "message");
      }
      genSystemAlert(update, detail, false, beId, uId, startTime, varList);
      genChkStkLog(beId, status, varList);
    }
    return status;
  }

  // Starts the calculation on a new thread and returns true at once, or returns false when a close
  // is already running. The user id is read here, before the thread starts, and passed in.
  // update_cost checks the running flag again inside the thread, so two requests that both pass
  // this check can still only hold the flag one at a time.
  private boolean runUpdateCostThread(Long beId, SqlTable varList, SqlTable proList) {
    long uId = 0;
    if (CawContext.getUser() != null) {
      uId = CawContext.getUser().getUid();
    }
    final long uid = uId;
    if (TradeUtil.isRunningCloseStock(beId)) {
      return false;
    }
    Thread myThread = new Thread() {
      @Override
      public void run() {
        Date startTime = DateLib.getCurTime();
        SqlTable status = update_cost(beId, varList, proList, uid);
        boolean update = true;
        String detail = "";
        if (status != null && status.size() > 0) {
          update = status.getBoolean(1, "status");
          detail = status.getValueStr(1, "message");
        }
        // A non-null proList marks a partial calculation (isChk), which picks the calc-done status
        // text and the check-stock menu code in genSystemAlert.
        genSystemAlert(update, detail, proList != null, beId, uid, startTime, varList);
        genChkStkLog(beId, status, varList);
      }
    };
    myThread.start();
    return true;
  }

  // Sends a stock alert to the one user uId and writes a matching audit trail entry. The status
  // key is chosen in this order: failure gives updateFail, otherwise isChk gives calcStockDone,
  // otherwise closeStockDone. The audit description covers the whole run, from the first row's
  // msDate to the last row's meDate, and is empty when varList lacks either column.
  private void genSystemAlert(boolean update, String detail, boolean isChk, Long beId, Long uId, Date startTime, SqlTable varList) {
    // Generate Alert Message
    StockAlert alert = new StockAlert();
    alert.setMessage("ce01_trdg.stockAlert");
    alert.setDetail(detail);
    if (!update) {
      alert.setStatus("ce01_core.updateFail");
    } else if (isChk) {
      alert.setStatus("ce01_trdg.calcStockDone");
    } else {
      alert.setStatus("ce01_trdg.closeStockDone");
    }
    alert.setBeId(beId);
    alert.setChk(isChk);
    List<Long> recipients = new ArrayList<Long>();
    recipients.add(uId);
    SysAlertUtil.sendAlert(alert, recipients);

    // Audit Trail
    List<AuditTrailData> datas = new ArrayList<AuditTrailData>();
    AuditTrailData data = new AuditTrailData();
    // The dept lookup for beId must return a dto, because its code is read without a null check.
    data.setCode(StLookupLib.getDto("dept", beId).getCode());
    data.setExeTime(DateLib.dateDiff(startTime, DateLib.getCurTime(), "mm"));
    data.setMenuCode(isChk ? "trdgCheckStockData" : "trdgUpdateStockCost");
    data.setOperation(isChk ? "ce01_trdg.calcStockData" : "ce01_trdg.updateStkCost");
    data.setOperationDesc(alert.getStatus());
    String desc = "";
    if (varList != null && varList.size() > 0 && varList.isFieldExist("msDate") && varList.isFieldExist("meDate")) {
      Date msDate = (Date) varList.getValue(1, "msDate");
      Date meDate = (Date) varList.getValue(varList.size(), "meDate");
      desc = DateLib.dateToString(msDate) + " -> " + DateLib.dateToString(meDate);
    }
    data.setDesc(desc);
    datas.add(data);
    AuditTrailLib.addAuditTrail(datas);
  }

  // Guards and runs a cost calculation. It returns a failure table when a close is already
  // running, or when the first msDate is not after the stored close date (the frozen period). For
  // a full close (proList null) it also takes and holds the closeStock flag for the whole run and
  // releases it in finally. Partial runs skip the flag. The returned table always has one row with
  // status and message.
  private SqlTable update_cost(Long beId, SqlTable varList, SqlTable proList, Long uId) {
    SqlTable retTable = new SqlTable();
    retTable.addField(new SqlTableField("status", Boolean.class));
    retTable.addField(new SqlTableField("message", String.class));
    retTable.addRow();
    retTable.setValue(1, "status", true);
    if (TradeUtil.isRunningCloseStock(beId)) {
      retTable.setValue(1, "status", false);
      retTable.setValue(1, "message", CawGlobal.getMess("ce01_trdg.costCalcRunning"));
    } else {
      /**** check stock data date ****/
      // get be stock close date
      Date stkClosed = DateLib.getEmptyTime();
      SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
      if (beFile != null && beFile.size() > 0) {
        stkClosed = (Date) beFile.getValue(1, "stkClosed");

        Date sDate = (Date) varList.getValue(1, "msDate");
        // Worked example: with stock closed at the end of month M, an msDate of day 1 of M+1
        // passes, while any msDate on or before the end of M is refused.
        if (!stkClosed.before(sDate)) {
          retTable.setValue(1, "status", false);
          retTable.setValue(1, "message", CawGlobal.getMess("ce01_core.frozenPeriodSTKError"));
          return retTable;
        }
      }

      Thread waitThread = null;
      try {
        SqlTable table = null;
        if (proList == null) {
          // The flag is taken with a conditional update that matches only closeStock = 0. Of two
          // concurrent full closes, only one gets a row count above zero; the other, like an
          // entity with no befileinfo row, is reported as already running.
          StringBuilder sb = new StringBuilder();
          sb.append(" update befileinfo ");
          sb.append(" set closeStock = 1,");
          sb.append(" closeStockChkTime = '" + DateLib.dateTimeToString(DateLib.getCurTime()) + "'");
          sb.append(" where beId = " + beId);
          sb.append(" and closeStock = 0");
          try {
            int count = CawDs.runUpdate(sb.toString());
            // This return happens before waitThread is assigned, so the finally block does not
            // clear a flag owned by another run.
            if (count == 0) {
              retTable.setValue(1, "status", false);
              retTable.setValue(1, "message", CawGlobal.getMess("ce01_trdg.costCalcRunning"));
              return retTable;
            }
          } catch (Exception e) {
            CawLog.error(e);
            retTable.setValue(1, "status", false);
            retTable.setValue(1, "message", CawGlobal.getMess("ce01_trdg.costCalcRunning"));
            return retTable;
          }

          // keep the running flag alive while the calculation is in progress
          waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                while (true) {
                  Thread.sleep(59000);
                  StringBuilder sql = new StringBuilder();
                  sql.append(" update befileinfo ");
                  sql.append(" set closeStock = 1,");
                  sql.append(" closeStockChkTime = '" + DateLib.dateTimeToString(DateLib.getCurTime()) + "'");
                  sql.append(" where beId = " + beId);
                  CawDs.runUpdate(sql.toString());
                }
              } catch (Exception e) {
                // The interrupt from finally ends the sleep with InterruptedException, which ends
                // the loop; the interrupt status is then set again on the thread.
                Thread.currentThread().interrupt();
              }
            }
          });
          waitThread.start();
        }
        // A return inside try still runs finally, so the keep-alive thread stops and the flag is
        // reset even on success.
        table = update_stk_cost(beId, varList, proList, uId);
        return table;
      } catch (Exception e) {
        // A full close resets the cached close date to the one stored in the database.
        if (proList == null) {
          // update_stk_cost moves the cached close date to the final meDate before it calculates.
          // After a failed full close the cache is reloaded from the value stored in befile, so it
          // matches the ranges that were actually saved.
          SqlTable closeTable = CawDs.getResult(" select stkClosed from befile where beId = " + beId);
          if (closeTable != null && closeTable.size() > 0) {
            Date dbClosed = DateLib.parseDate(closeTable.getValueStr(1, "stkClosed"));
            if (dbClosed != null) {
              updateStkCloseDateCache(beId, dbClosed);
            }
          }
        }
        // An interrupted process returns the table as it is. Its status is still true, so the
        // caller sees no failure.
        if (e instanceof ProcessInterruptException) {
          return retTable;
        }
        CawLog.logException(e);
        String message = "Unknown Error Found!";
        if (e != null && !StringLib.isEmpty(e.getMessage())) {
          message = e.getMessage();
        }
        retTable.setValue(1, "status", false);
        retTable.setValue(1, "message", message);
        return retTable;
      } finally {
        if (waitThread != null) {
          waitThread.interrupt();
          try {
            StringBuilder sql = new StringBuilder();
            sql.append(" update befileinfo ");
            sql.append(" set closeStock = 0,");
            // Releasing the flag also writes '19000101' as the check time. Errors here are ignored
            // so they cannot hide the result being returned.
            sql.append(" closeStockChkTime = '19000101'");
            sql.append(" where beId = " + beId);
            CawDs.runUpdate(sql.toString());
          } catch (Exception e) {
          }
        }
      }
    }
    return retTable;
  }

  // Calculates cost range by range. First it validates varList, and for a full close it checks
  // frozen-date vetoes and moves the cached close date to the final meDate. It then clears cost
  // data from the first msDate on. For each range it marks product status, computes low-level
  // codes and costs each level in batches on worker threads. Per range it saves the balances; a
  // full close then updates gpallstk, the close date and the frozen dates. It throws on database
  // errors, and the callers turn those into status tables.
  private SqlTable update_stk_cost(Long beId, SqlTable varList, SqlTable proTable, Long uId) throws Exception {
    ProgressUtil.startGroupProcess("updateStockCost", CawGlobal.getMess("ce01_trdg.calcStockCost"));
    SqlTable retTable = new SqlTable();
    retTable.addField(new SqlTableField("status", Boolean.class));
    retTable.addField(new SqlTableField("message", String.class));
    retTable.addRow();
    retTable.setValue(1, "status", true);

    /****** Check Parameters Are Valid or not *****/
    checkValist(beId, varList, retTable);
    // A failure counts only when status is false and a message is set. checkValist always sets
    // both together, which also ensures varList has at least one row before the division below.
    if (!ConvertLib.toBoolean(retTable.getBoolean(1, "status")) && !StringLib.isEmpty(retTable.getValueStr(1, "message"))) {
      return retTable;
    }

    List<UpdateProCost> interfacesList = CostCalcUtil.getUpdateProCostList();

    List<Long> frozenTypeList = new ArrayList<Long>();
    List<UpdateFrozenDate> dateList = null;
    // The last row's meDate is the end of the whole run, because varList rows are in date order.
    Date meDate = (Date) varList.getValue(varList.size(), "meDate");
    if (proTable == null) {
      // get update cost frozen type
      frozenTypeList = getFrozenTypeList();
      dateList = getUpdateFrozenDateList(beId, frozenTypeList, meDate, retTable);
      if (!ConvertLib.toBoolean(retTable.getBoolean(1, "status")) && !StringLib.isEmpty(retTable.getValueStr(1, "message"))) {
        return retTable;
      }
    }

    ProcessStatus status = ProgressUtil.updateProcessStatus(10, CawGlobal.getMess("ce01_trdg.calcStockCost"));
    if (status == ProcessStatus.INTERRUPTED) {
      return retTable;
    }
    // Update the CacheData
    if (proTable == null) {
      // The cache moves ahead of the database. Interruption and error paths below set it back to
      // the day before the range being processed, and update_cost reloads it from befile on an
      // exception.
      updateStkCloseDateCache(beId, meDate);
    }

    // Clear Data from Cost Data tables
    clearCostData(beId, varList, (proTable != null ? true : false), proTable);

    // get Global Setting
    double costSize = 0.0;
    boolean costRunThread = true;
    double costThreadCount = 4;
    SqlTable setting = TradeUtil.getTradingSettingData(beId);
    if (setting != null) {
      costSize = setting.getValueNum(1, "costSize");
      costRunThread = setting.getBoolean(1, "costRunThread");
      costThreadCount = setting.getValueNum(1, "costThreadCount");
    }
    if (!costRunThread) {
      // Defaults: up to 4 worker threads, or 1 when threading is turned off, and batches of 200
      // products whenever costSize is 1 or less.
      costThreadCount = 1;
    }
    if (costSize <= 1) {
      costSize = 200;
    }
    List<Thread> threadList = new ArrayList<Thread>();
    /**** Execute Cost Calculation Date By Date ****/
    // get time process ratio
    int size = 70 / varList.size();
    for (int rec = 1; rec <= varList.size(); rec++) {
      int curProcess = 20 + (rec - 1) * size;
      status = ProgressUtil.updateProcessStatus(curProcess,
          CawGlobal.getMess("ce01_trdg.calcStockCost") + ":" + DateLib.dateToString((Date) varList.getValue(rec, "msDate")) + " -> "
              + DateLib.dateToString((Date) varList.getValue(rec, "meDate")));
      if (status == ProcessStatus.INTERRUPTED) {
        if (proTable == null) {
          // Interrupted before this range started, so the cached close date goes back to the end
          // of the last range that was saved.
          updateStkCloseDateCache(beId, DateLib.dateAdd((Date) varList.getValue(rec, "msDate"), -1, "day"));
        }
        return retTable;
      }

      // 1. Loop every date of varList to calculate
      // 2. Update stock status -- Begin
      SqlTable tempVar = SqlTableLib.copyRow(rec, varList);
      // Status 1 with no product list marks every product in the range as started; each level is
      // later set to 2 once it is costed.
      updateProStatus(beId, tempVar, null, 1);

      // 3. Calculate LLC
      SqlTable proLLC = calcLLC(beId, tempVar, proTable, interfacesList);
      // With no products, maxLLC stays -1 and the level loop is skipped, but an empty balance is
      // still saved and the dates still advance.
      int maxLLC = -1;
      if (proLLC != null && proLLC.size() > 0) {
        maxLLC = proLLC.getInteger(proLLC.size(), "llc");
      }
      // 4. Prepare the stock balance table
      SqlTable stkBal = getStkBalTable();
      for (int i = 0; i <= maxLLC; i++) {
        if (maxLLC > 0) {
          // Progress grows by an integer share per level. Worked example: a share of 23 with
          // maxLLC 3 adds 7 on each of the 4 levels 0–3.
          curProcess = curProcess + size / maxLLC;
        }
        // 5. Loop Code Level of proLLC to calculate
        // 5.1. call stock_in
        // 5.2. call calc_stk_cost
        // 5.3. call update uc
        final int llc = i;
        final SqlTable proLLCTemp = proLLC;
        // proList, llc and proLLCTemp are final copies because the anonymous append class below
        // captures them.
        final SqlTable proList = proLLC.genEmptyTable();
        // TableAppendAuto copies the proLLC rows for which condition() is true; incRow is the
        // source row being tested. This leaves only the products on the current level.
        ITableAppend append = new TableAppendAuto(proList, proLLCTemp) {
          @Override
          public boolean condition() {
            return proLLCTemp.getInteger(incRow, "llc") == llc;
          }
        };
        append.action();
        boolean calcError = false;
        int calcCount = 1;
        // Number of batches. Worked example: 450 products with costSize 200 give ceil(2.25) = 3
        // batches, covering rows 1–200, 201–400 and 401–450.
        int ttlCount = ConvertLib.toInteger(MathLib.ceil(proList.size() / costSize));
        while (ttlCount >= calcCount) {
          // A worker that fails writes status false into retTable through syncRetTable. No more
          // batches are started after that.
          if (retTable != null && retTable.size() > 0 && !retTable.getBoolean(1, "status")) {
            calcError = true;
            break; // cal error stop recursion
          }
          // getThread returns null while the number of live workers is at costThreadCount. The
          // loop then sleeps 1234 ms and tries the same batch number again.
          Thread thread = getThread(threadList, costThreadCount, calcCount, beId, costSize, tempVar, retTable, stkBal, proList, interfacesList);
          if (thread != null) {
            thread.start();
            calcCount++;
          } else {
            try {
              Thread.sleep(1234);
            } catch (Exception e) {
            }
          }
        }
        if (!calcError) {
          int aliveThreadCount = 0;
          // Waits for every worker to end. The limit is 39600 polls of at least 1234 ms each,
          // about 13.6 hours. threadList also holds finished threads from earlier levels, which do
          // not count because they are no longer alive.
          int maxLoop = 3600 * 11;
          do {
            maxLoop--;
            aliveThreadCount = 0;
            for (Thread thread : threadList) {
              if (thread.isAlive()) {
                aliveThreadCount++;
              }
            }
            if (aliveThreadCount > 0) {
              try {
                Thread.sleep(1234);
              } catch (Exception e) {
              }
            }
          } while (maxLoop > 0 && aliveThreadCount > 0);
          try {
            Thread.sleep(1234);
          } catch (Exception e) {
          }
        } else {
          try {
            for (Thread thread : threadList) {
              if (thread.isAlive()) {
                thread.interrupt();
              }
            }
          } catch (Exception e) {
          }
        }
        status = ProgressUtil.increaseProcessStatus(curProcess);
        if (status == ProcessStatus.INTERRUPTED) {
          if (proTable == null) {
            updateStkCloseDateCache(beId, DateLib.dateAdd((Date) tempVar.getValue(1, "msDate"), -1, "day"));
          }
          ProgressUtil.endProcess();
          return retTable;
        }
        // A worker failed on this level. The cached close date goes back to the end of the last
        // saved range, and the failure table is returned.
        if (retTable != null && retTable.size() > 0 && !retTable.getBoolean(1, "status")) {
          if (proTable == null) {
            updateStkCloseDateCache(beId, DateLib.dateAdd((Date) tempVar.getValue(1, "msDate"), -1, "day"));
          }
          ProgressUtil.endProcess();
          return retTable;
        }
        // update pro (i) cost status = 2
        updateProStatus(beId, tempVar, proList, 2);
        // End --- Loop Code Level of proLLC to calculate
      }

      // 8. save to costbal
      saveStockBalance(beId, stkBal);

      /*** 9. (Optional) interface hook after saving the balance ***/
      for (UpdateProCost impl : interfacesList) {
        impl.afterSaveBalance(beId, tempVar, proTable);
      }

      /*** 10. (GPALLSTOCK) update gpallstk ***/
      if (proTable == null) {
        updateGPALLSTOCK(beId, tempVar, false);
      }

      /*** 11. update close stock date ***/
      if (proTable == null) {
        // The stored close date moves forward after each range. If a later range fails, the
        // earlier ranges stay closed. The cache is already ahead, so updateCache is false.
        updateStkCloseDate(beId, (Date) tempVar.getValue(1, "meDate"), false);
      }

      /*** 12. update Frozen date ***/
      if (proTable == null) {
        Date lockDateSc = (Date) MacUtil.getBeGlobalSetting(beId).getValue(1, "lockDateSc");
        Date frozenDate = (Date) tempVar.getValue(1, "meDate");
        // Frozen dates are written only when the range end is after lockDateSc. Each upStkCost
        // frozen type is updated, and each UpdateFrozenDate implementation is told about it.
        if (frozenDate.after(lockDateSc)) {
          for (Long frozenTypeId : frozenTypeList) {
            updateFrozenDate(beId, frozenTypeId, frozenDate, uId);
            for (UpdateFrozenDate implClass : dateList) {
              implClass.afterUpdateFrozen(beId, frozenTypeId, frozenDate);
            }
          }
        }

        for (UpdateProCost impl : interfacesList) {
          impl.afterCloseStock(beId, tempVar);
        }
      }
      // End --- Loop every date of varList to calculate
    }
    // Success resets the message to empty. The only row is still the last row.
    retTable.setValue(retTable.size(), "status", true);
    retTable.setValue(retTable.size(), "message", "");
    ProgressUtil.endProcess();
    return retTable;
  }

  // Makes a worker for batch number count when fewer than threadCount workers are alive, and
  // returns null otherwise. The caller starts the thread. Past 120 entries the list is pruned to
  // the threads still alive, so it does not keep growing. The worker copies rows
  // (count-1)*costSize+1 to count*costSize, capped at proList.size(); for example batch 2 of 200
  // covers rows 201–400. It costs them into its own balance table, then merges either its error or
  // its balances under the bean's lock.
  public Thread getThread(List<Thread> threadList, double threadCount, int count, long beId, double costSize, SqlTable tempVar, SqlTable retTable,
      SqlTable stkBal, SqlTable proList, List<UpdateProCost> interfacesList) {
    int aliveThreadCount = 0;
    if (threadList.size() > 120) {
      List<Thread> myList = new ArrayList<Thread>();
      for (Thread thread : threadList) {
        if (thread.isAlive()) {
          myList.add(thread);
        }
      }
      threadList.clear();
      threadList.addAll(myList);

      aliveThreadCount = threadList.size();
    } else {
      for (Thread thread : threadList) {
        if (thread.isAlive()) {
          aliveThreadCount++;
        }
      }
    }

    if (aliveThreadCount < threadCount) {
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          /**** Loop Code Level of proLLC to calculate *****/
          SqlTable tempPro = proList.genEmptyTable();
          SqlTable tempBal = stkBal.genEmptyTable();
          int proSize = ConvertLib.toInteger(costSize);
          for (int size = (count - 1) * proSize + 1; size <= count * proSize && size <= proList.size(); size++) {
            SqlTableLib.copyRow(size, proList, tempPro);
          }
          SqlTable tempRetTable = calc_stk_cost(beId, tempVar, tempPro, tempBal, interfacesList);
          // On failure the worker's balances are discarded; only the first failure message row is
          // copied into the shared table.
          if (tempRetTable != null && tempRetTable.size() > 0 && !tempRetTable.getBoolean(1, "status")) {
            syncRetTable(retTable, tempRetTable);
          } else {
            syncTable(stkBal, tempBal);
          }
        }
      });
      threadList.add(thread);
      return thread;
    }
    return null;
  }

  // Synchronized on the bean instance, so workers cannot interleave their writes. The failure goes
  // into the last row, which is the only row of the shared status table.
  public synchronized void syncRetTable(SqlTable retTable, SqlTable tempRetTable) {
    retTable.setValue(retTable.size(), "status", false);
    retTable.setValue(retTable.size(), "message", tempRetTable.getValue(1, "message"));
  }

  // Uses the same lock as syncRetTable, so concurrent workers cannot corrupt stkBal while they
  // append their balances.
  public synchronized void syncTable(SqlTable stkBal, SqlTable tempBal) {
    SqlTableLib.append(stkBal, tempBal);
  }

  // Gets per-product record counts (ctn) from stock_chk_pro_count and costs the products in chunks
  // whose counts add up to at most 5000. A product over the limit gets a chunk of its own. Each
  // chunk's balances are appended to stkBal. The first failing chunk ends the loop and its table
  // is returned. When the procedure returns no rows, the returned table has no rows, which
  // getThread treats as success.
  private SqlTable calc_stk_cost(Long beId, SqlTable varlist, SqlTable proList, SqlTable stkBal, List<UpdateProCost> interfacesList) {
    SqlTable retTable = new SqlTable();
    retTable.addField(new SqlTableField("status", Boolean.class));
    retTable.addField(new SqlTableField("message", String.class));

    String sqlStr = "call stock_chk_pro_count(" + beId + ", '" + getSqlDateStr(varlist, 1, "msDate") + "', '" + getSqlDateStr(varlist, 1, "meDate")
        + "', '" + (proList == null || proList.size() == 0 ? "" : MacXMLUtil.buildXmlString(proList, new String[] { "proId" })) + "')";
    SqlTable myTable = CawDs.getSqlResult(sqlStr);
    if (myTable != null && myTable.size() > 0) {
      // order by count
      MacSqlTableLib.changeOrder(myTable, "ctn", false);
      SqlTable tempPro = null;
      if (proList != null) {
        tempPro = proList.genEmptyTable();
      } else {
        tempPro = new SqlTable();
        tempPro.addField(new SqlTableField("proId", Long.class));
      }
      SqlTable tempBal = null;
      if (stkBal != null) {
        tempBal = stkBal.genEmptyTable();
      }
      int countFlag = 5000;
      int count = 0;
      for (int rec = 1; rec <= myTable.size(); rec++) {
        Long proId = myTable.getLong(rec, "proId");
        int curCtn = ConvertLib.toInteger(myTable.getValue(rec, "ctn"));
        boolean runCalc = false;
        if (count == 0) {
          count = curCtn;
        } else if (count + curCtn <= countFlag) {
          count = count + curCtn;
        } else {
          // The row does not fit into the current chunk. Stepping rec back makes the loop reread
          // it after the flush below, so it starts the next chunk. Worked example: counts 3000,
          // 1500 and 800 give a first chunk of 3000+1500 = 4500 (adding 800 would make 5300). The
          // 800 row comes back, starts an empty chunk, and is flushed as the last row.
          rec = rec - 1;
          runCalc = true;
        }
        if (!runCalc) {
          tempPro.addRow();
          tempPro.setValue(tempPro.size(), "proId", proId);
        }
        // A chunk is flushed when it reaches the limit, when a row does not fit, or after the last
        // row.
        if (count >= countFlag || runCalc || rec == myTable.size()) {
          if (tempBal != null) {
            // tempBal is reused for each chunk and cleared first, so a chunk's balances are
            // appended to stkBal only once.
            tempBal.clear();
          }
          try {
            retTable = calc_stk_cost_codeLevel(beId, varlist, tempPro, tempBal, interfacesList);
            if (retTable != null && retTable.size() > 0 && !retTable.getBoolean(1, "status")) {
              return retTable;
            } else {
              if (stkBal != null) {
                SqlTableLib.append(stkBal, tempBal);
              }
              count = 0;
              tempPro.clear();
            }
          } catch (Exception e) {
            CawLog.logException(e);
            // The exception came from calc_stk_cost_codeLevel, so retTable here is still the
            // initial empty table or the previous chunk's result. A row is added so that row 1 can
            // carry the failure.
            retTable.addRow();
            retTable.setValue(1, "status", false);
            retTable.setValue(1, "message", e.getMessage());
            return retTable;
          }
        }
      }
    }
    return retTable;
  }

  // Costs one chunk of products. Hooks run before and after loading, stock_in returns five result
  // sets (stock in, stock out, opening stock, code list and main stock config), and helper columns
  // are added before CostCalcUtil.calcProCost fills retTable and stkBal. Unit costs are written
  // back through setUc only when row 1 of retTable reports success. A result that does not have
  // exactly five sets fails with "LOAD STOCK ERROR".
  private SqlTable calc_stk_cost_codeLevel(Long beId, SqlTable varlist, SqlTable proList, SqlTable stkBal, List<UpdateProCost> interfacesList)
      throws Exception {
    SqlTable retTable = new SqlTable();
    retTable.addField(new SqlTableField("status", Boolean.class));
    retTable.addField(new SqlTableField("message", String.class));
    for (UpdateProCost impl : interfacesList) {
      impl.beforeLoadData(beId, varlist, proList);
    }
    List<SqlTable> result = load_stklist(beId, varlist, proList, false);
    if (result != null && result.size() == 5) {
      SqlTable stock_in = result.get(0);
      SqlTable stock_out = result.get(1);
      SqlTable stock_open = result.get(2);
      SqlTable code_list = result.get(3);
      SqlTable mainstkconf = result.get(4);
      // isLocLevel and beId are copied onto varlist so calcProCost can read them from the same row
      // as the dates.
      varlist.addField(new SqlTableField("isLocLevel", Boolean.class));
      varlist.setValue(1, "isLocLevel", mainstkconf.getValue(1, "isLocLevel"));
      varlist.addField(new SqlTableField("beId", Long.class));
      varlist.setValue(1, "beId", beId);

      stock_in.addField(new SqlTableField("setUcFlag", Boolean.class));
      stock_out.addField(new SqlTableField("setUcFlag", Boolean.class));

      stock_in.addField(new SqlTableField("calcOrder", Integer.class));
      stock_out.addField(new SqlTableField("calcOrder", Integer.class));

      stock_in.addField(new SqlTableField("exceptionUcOption", String.class));
      stock_out.addField(new SqlTableField("exceptionUcOption", String.class));
      // orgQty keeps the quantity as it was loaded, next to the qty that the calculation works on.
      stock_out.addDupCol("qty", "orgQty");
      for (UpdateProCost impl : interfacesList) {
        impl.afterLoadData(beId, varlist, code_list, stock_in, stock_out, stock_open);
      }

      MacSqlTableLib.changeOrder(stock_open, new String[] { "proId", "tranDate", "fifoOrder", "tranCode", "itemNo" });
      // The sort keys group movements by product and date, then FIFO order and transaction.
      // sourceType is the only key with a false order flag.
      MacSqlTableLib.changeOrder(stock_in, new String[] { "proId", "tranDate", "fifoOrder", "tranCode", "sourceType", "sourceId", "sourceLot",
          "itemNo" }, new Boolean[] { true, true, true, true, false, true, true, true });
      MacSqlTableLib.changeOrder(stock_out, new String[] { "proId", "tranDate", "fifoOrder", "tranCode", "sourceType", "sourceId", "sourceLot",
          "itemNo" }, new Boolean[] { true, true, true, true, false, true, true, true });
      /**** Calculate Stock Cost *****/
      try {
        // calcProCost must add a status row to retTable, because row 1 is read just below. Any
        // exception it throws is logged and reported as "Cost Calculation ERROR".
        CostCalcUtil.calcProCost(retTable, varlist, code_list, stock_in, stock_out, stock_open, stkBal);
      } catch (Exception e) {
        CawLog.error(" calcProCost:"+e.getMessage());
        retTable.addRow();
        retTable.setValue(retTable.size(), "status", false);
        retTable.setValue(retTable.size(), "message", "Cost Calculation ERROR");
        return retTable;
      }

      /**** Update CostUnit *****/
      if (retTable.getBoolean(1, "status")) {
        // update Cost
        updateUc(beId, stock_in);
        updateUc(beId, stock_out);
        for (UpdateProCost impl : interfacesList) {
          impl.afterUpdateUc(beId, varlist, code_list);
          impl.afterUpdateUc(beId, varlist, code_list, stock_in, stock_out);
        }
      }
    } else {
      retTable.addRow();
      retTable.setValue(retTable.size(), "status", false);
      retTable.setValue(retTable.size(), "message", "LOAD STOCK ERROR");
    }
    return retTable;
  }

  // Upsert: updates the entity's frozen date for the type, and inserts a new row only when the
  // update changed no row.
  private void updateFrozenDate(Long beId, Long frozenTypeId, Date meDate, Long uId) throws Exception {
    String Sql = "update frozendate set frozenDate = cast('" + DateLib.dateToString(meDate) + "' as Date) ,modifyUid = " + uId
        + ", modifyDate = cast('" + DateLib.dateTimeToString(DateLib.getCurTime()) + "' as datetime) where beId = " + beId + " and frozenTypeId ="
        + frozenTypeId;
    int count = CawDs.runUpdate(Sql);
    if (count <= 0) {
      Sql = "insert into frozendate(beId,frozenTypeId,frozenDate,modifyDate,modifyUid) values(" + beId + ", " + frozenTypeId + ",cast('"
          + DateLib.dateToString(meDate) + "' as Date) " + ", cast('" + DateLib.dateTimeToString(DateLib.getCurTime())
          + "' as datetime), " + uId + ")";
      CawDs.runUpdate(Sql);
    }
  }

  // Bumps rev and stores meDate as stkClosed, together with the modify date and user. If meDate
  // equals the row's sysDate, '19000101' is stored instead. The cache mirrors this through
  // updateStkCloseDateCache when updateCache is true.
  private void updateStkCloseDate(Long beId, Date meDate, boolean updateCache) throws Exception {
    long uId = 0;
    if (CawContext.getUser() != null) {
      uId = CawContext.getUser().getUid();
    }

    StringBuffer buf = new StringBuffer();
    buf.append("update befile set rev = rev + 1 ");
    // Update Last Stock Close Date
    buf.append(", stkClosed = case when cast('" + DateLib.dateToString(meDate) + "' as Date) = sysDate then '19000101' else cast('"
        + DateLib.dateToString(meDate) + "' as Date) end");
    buf.append(", stkClosedModifyDate = cast('" + DateLib.dateToString(DateLib.getCurDate()) + "' as Date)");
    buf.append(", stkClosedModifyUid = " + uId);
    buf.append(" where beId = " + beId);
    CawDs.runUpdate(buf.toString());

    // Update the cache
    if (updateCache) {
      updateStkCloseDateCache(beId, meDate);
    }
  }

  // Updates stkClosed in the cached global settings. A date equal to sysDate is stored as empty
  // time, to match updateStkCloseDate. The table is put back into the cache and the change is
  // broadcast as a cluster event so other nodes refresh their copy. Nothing happens when the
  // entity has no cached settings.
  private void updateStkCloseDateCache(Long beId, Date meDate) {
    SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
    if (beFile != null && beFile.size() > 0) {
      long uId = 0;
      if (CawContext.getUser() != null) {
        uId = CawContext.getUser().getUid();
      }
      if (meDate.compareTo(DateLib.parseDate(beFile.getValueStr(1, "sysDate"))) == 0) {
        beFile.setValue(1, "stkClosed", DateLib.getEmptyTime());
      } else {
        beFile.setValue(1, "stkClosed", meDate);
      }
      beFile.setValue(1, "stkClosedModifyDate", DateLib.getCurDate());
      beFile.setValue(1, "stkClosedModifyUid", uId);
      CawCache.putObject("erp_beGlobalSetting", beId, beFile);
      // broadcast modified cache to cluster
      CawClusterLib.callClusterEvent(ErpClusterEvent.COREGLOBALSETTING, beFile.getValueStr(1, "beId"));
    }
  }

  // Sends the id and unit-cost columns of every movement to the setUc procedure as one XML string.
  // Empty tables make no call.
  private void updateUc(Long beId, SqlTable myTable) throws Exception {
    if (myTable != null && myTable.size() > 0) {
      // call setUc with the xml data
      String sqlStr = "call setUc(" + beId + ", '" + MacXMLUtil.buildXmlString(myTable,
          new String[] { "id", "domUc", "uc", "curId", "rate", "exceptionUcOption", "calcOrder" }) + "')";
      CawDs.runUpdate(sqlStr);
    }
  }

  private void clearCostData(Long beId, SqlTable varList) throws Exception {
    clearCostData(beId, varList, false, null);
  }

  // Deletes cost rows dated on or after msDate from costbal and the four FIFO tables. For a
  // partial run only the given products are deleted; proIds starts with "0", so products 5 and 9
  // give "in (0,5,9)" and an empty list gives "in (0)". A full clear also calls clearUc up to
  // 9999-12-31. All statements go in one runUpdate call, and the UpdateProCost hooks then clear
  // their own data.
  private void clearCostData(Long beId, SqlTable varList, boolean keepUc, SqlTable proTable) throws Exception {
    String proIds = "0";
    if (proTable != null && proTable.size() > 0) {
      for (int rec : proTable) {
        proIds = proIds + "," + proTable.getLong(rec, "proId");
      }
    }

    String msDate = getSqlDateStr(varList, 1, "msDate");
    String meDate = "9999-12-31";
    StringBuilder sb = new StringBuilder();
    sb.append(getClearSql("costbal", beId, msDate, keepUc, proIds));
    sb.append(getClearSql("fifoshipass", beId, msDate, keepUc, proIds));
    sb.append(getClearSql("fifoshipused", beId, msDate, keepUc, proIds));
    sb.append(getClearSql("fiforeturnass", beId, msDate, keepUc, proIds));
    sb.append(getClearSql("fiforeturnused", beId, msDate, keepUc, proIds));

    if (!keepUc) {
      sb.append(" call clearUc(" + beId + ", '" + msDate + "', '" + meDate + "');");
    }
    CawDs.runUpdate(sb.toString());

    List<UpdateProCost> interfacesList = CostCalcUtil.getUpdateProCostList();
    for (UpdateProCost impl : interfacesList) {
      impl.clearCostData(beId, varList, keepUc, proTable);
    }
  }

  // The product filter is added only when keepUc is true. A full clear removes every product's
  // rows from msDate on.
  private String getClearSql(String tableName, long beId, String msDate, boolean keepUc, String proIds) {
    StringBuilder sb = new StringBuilder();
    sb.append(" delete a from " + tableName + " a where a.beId = " + beId);
    sb.append(" and a.dateAsAt >= '" + msDate + "'");
    if (keepUc) {
      sb.append(" and a.proId in (" + proIds + ")");
    }
    sb.append(";");
    return sb.toString();
  }

  // Runs upgpallstk over the whole span from the first msDate to the last meDate; isReverse passes
  // 1 for the reversal path and 0 otherwise.
  private void updateGPALLSTOCK(Long beId, SqlTable varList, boolean isReverse) throws Exception {
    String sqlStr = "call upgpallstk(" + beId + ", '" + getSqlDateStr(varList, 1, "msDate") + "', '" + getSqlDateStr(varList, varList.size(), "meDate")
        + "', 1, " + (isReverse ? 1 : 0) + ")";
    CawDs.runUpdate(sqlStr);
  }

  // varList rows parsed from JSON may hold date strings rather than Date objects. Those are parsed
  // and formatted again, and an unparseable value becomes an empty string. Date and null values go
  // straight through getValueStr.
  private String getSqlDateStr(SqlTable table, int row, String fieldName) {
    Object value = table.getValue(row, fieldName);
    if (value == null || value instanceof Date) {
      return table.getValueStr(row, fieldName);
    }
    Date date = DateLib.parseDate(table.getValueStr(row, fieldName));
    return date == null ? "" : DateLib.dateToString(date);
  }

  // Marks product cost status for the range: 1 when a range starts, 2 after a level is costed. An
  // empty XML string means no product filter.
  private void updateProStatus(Long beId, SqlTable varList, SqlTable proList, int status) throws Exception {
    String sqlStr = "call update_pro_status(" + beId + ", '" + getSqlDateStr(varList, 1, "msDate") + "', '" + getSqlDateStr(varList, 1, "meDate") + "', "
        + status + ", '" + (proList == null || proList.size() == 0 ? "" : MacXMLUtil.buildXmlString(proList, new String[] { "proId" })) + "')";
    CawDs.runUpdate(sqlStr);
  }

  // Gives each product a low-level code and returns proLLC sorted by llc, so that update_stk_cost
  // reads the last row as the highest level. get_pro_llc returns product rows and BOM links
  // (p_proId is the parent, proId the part used), and hooks may add more links. Each product's
  // level is one more than the highest level of the parts it uses, so parts are always costed
  // before the products made from them.
  private SqlTable calcLLC(Long beId, SqlTable varList, SqlTable proList, List<UpdateProCost> interfacesList) throws Exception {
    String sqlStr = "call get_pro_llc(" + beId + ", '" + getSqlDateStr(varList, 1, "msDate") + "', '" + getSqlDateStr(varList, 1, "meDate") + "')";
    List<SqlTable> results = CawDs.getSqlResults(sqlStr);
    SqlTable proLLC = results.get(0);
    SqlTable proBom = results.get(1);
    if (interfacesList != null && interfacesList.size() > 0) {
      for (UpdateProCost impl : interfacesList) {
        SqlTable tempTable = impl.getMatList(beId, varList);
        if (tempTable != null && tempTable.size() > 0 && tempTable.isFieldExist("p_proId") && tempTable.isFieldExist("proId")) {
          SqlTableLib.append(proBom, tempTable);
        }
      }
    }
    if (proList != null && proList.size() > 0) {
      // The index on proList lets the delete below keep only the requested products. The BOM links
      // are still read in full.
      final ITableStaticIndex proIndex = new TableStaticIndexAdapter(proList) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "proId");
        }
      };
      proIndex.action();

      // delete the proLLC rows not found in proList
      ITableDelete delete = new TableDeleteAdapter(proLLC) {
        @Override
        public boolean condition() {
          return ((proIndex.seek(proLLC.getValueStr(srcRow, "proId"))) <= 0);
        }
      };
      delete.action();
    }
    HashMap<Long, ArrayList<Long>> codeLink = new HashMap<Long, ArrayList<Long>>();
    HashMap<Long, Integer> llc = new HashMap<Long, Integer>();
    /**** build the be loop link *****/
    for (int rec = 1; rec <= proLLC.size(); rec++) {
      Long proId = proLLC.getLong(rec, "proId");
      if (proLLC.getValueNum(rec, "llc") < 0) {
        // Only rows that the procedure reports with a negative llc get a link list. The scan from
        // the seek hit assumes proBom is grouped by p_proId, because it stops at the first row
        // with another parent.
        int index = MacSqlTableLib.seek(proBom, new String[] { "p_proId" }, proLLC, new String[] { "proId" }, rec);
        if (index > 0) {
          ArrayList<Long> link = new ArrayList<Long>();
          while (proBom.getLong(index, "p_proId") == proId.longValue()) {
            link.add(proBom.getLong(index, "proId"));
            index++;
            if (index > proBom.size()) {
              break;
            }
          }
          codeLink.put(proId, link);
        }
      }
      // Every product starts at level 0, so any value the procedure returned is replaced by the
      // one resolved below.
      llc.put(proId, 0);
    }
    /**** resolve the low level code through the links ****/
    ArrayList<Long> removelist = new ArrayList<Long>();
    while (codeLink.size() > 0) {
      Iterator<Long> codeKey = codeLink.keySet().iterator();
      removelist.clear();
      while (codeKey.hasNext()) {
        Long proId = codeKey.next();
        ArrayList<Long> link = codeLink.get(proId);
        for (int i = link.size() - 1; i >= 0; i--) {
          // A part counts as resolved when it has no pending links left. It also counts when its
          // only pending list equals the parent's own list, which keeps that pairing from blocking
          // both forever.
          if (codeLink.get(link.get(i)) == null || codeLink.get(link.get(i)).size() <= 0
              || (codeLink.get(link.get(i)) != null && codeLink.get(link.get(i)).size() == 1 && codeLink.get(link.get(i)).equals(link))) {
            int linkLLC = 0;
            if (llc.get(link.get(i)) != null) {
              linkLLC = llc.get(link.get(i));
            }
            // Worked example: A uses B, B uses C, C uses nothing, and only A and B have link
            // lists. B becomes 0+1 = 1 and A becomes 1+1 = 2, in the same pass or the next
            // depending on map order. C stays 0.
            if (llc.get(proId) < linkLLC + 1) {
              llc.put(proId, linkLLC + 1);
            }
            link.remove(i);
          }
        }
        if (link.size() <= 0) {
          removelist.add(proId);
        } else {
          codeLink.put(proId, link);
        }
      }
      if (removelist.size() > 0) {
        for (int i = 0; i < removelist.size(); i++) {
          codeLink.remove(removelist.get(i));
        }
      } else if (codeLink.size() > 0) {
        // A full pass that removed nothing means the remaining links form a cycle. The loop stops
        // and those products keep the levels reached so far.
        break;
      }
    }
    // sync the proId and llc back to proLLC
    for (int rec = 1; rec <= proLLC.size(); rec++) {
      if (llc.get(proLLC.getLong(rec, "proId")) != null) {
        proLLC.setValue(rec, "llc", llc.get(proLLC.getLong(rec, "proId")));
      }
    }
    MacSqlTableLib.changeOrder(proLLC, "llc");
    return proLLC;
  }

  // The trailing 0 and the report flag are passed to stock_in as they stand; an empty XML string
  // loads every product in the range.
  private List<SqlTable> load_stklist(Long beId, SqlTable varlist, SqlTable proList, boolean report) throws Exception {
    String sqlStr = "call stock_in(" + beId + ", '" + getSqlDateStr(varlist, 1, "msDate") + "', '" + getSqlDateStr(varlist, 1, "meDate") + "', 0, "
        + (report ? 1 : 0) + ", '" + (proList == null || proList.size() == 0 ? "" : MacXMLUtil.buildXmlString(proList, new String[] { "proId" }))
        + "')";
    return CawDs.getSqlResults(sqlStr);
  }

  // Inserts the range's balances into costbal in one batch on its own connection, then commits.
  // Null values become type defaults (empty time, "", false or 0) and dates are sent as strings.
  // Any failure is logged and rethrown, which aborts update_stk_cost before the range's dates move
  // forward.
  private void saveStockBalance(Long beId, SqlTable stkBal) {
    Connection conn = null;
    PreparedStatement statement = null;
    try {
      conn = CawDs.getConnection();
      conn.setAutoCommit(false);
      DdTable dbTable = CawGlobal.getDDTable("costbal");
      String insertSql = getInsertSql(dbTable);
      statement = conn.prepareStatement(insertSql);

      boolean insert = false;
      for (int i = 1; i <= stkBal.size(); i++) {
        int j = 1;
        // Binds every column in the order getInsertSql lists them, without the identity columns.
        for (DdColumn col : dbTable.getColumn().values()) {
          if (col.isIdentity()) {
            continue;
          }
          Object value = stkBal.getValue(i, col.getName());
          if (value == null) {
            if (col.getJavaType() == Date.class) {
              value = DateLib.getEmptyTime();
            } else if (col.getJavaType() == String.class) {
              value = "";
            } else if (col.getJavaType() == boolean.class) {
              value = false;
            } else {
              value = 0;
            }
          } else if (col.getJavaType() == Date.class){
            value = DateLib.dateToString((Date) value);
          }
          statement.setObject(j++, value);
        }
        statement.addBatch();
        insert = true;
      }
      if (insert) {
        statement.executeBatch();
      }
      statement.close();
      conn.commit();
    } catch (Exception e) {
      CawLog.logException(e);
      throw new RuntimeException(e);
    } finally {
      if (statement != null) {
        try {
          statement.close();
        } catch (SQLException e) {
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
        }
      }
    }
  }

  // Builds the costbal insert from the data dictionary, leaving out identity columns. For example,
  // columns id (identity), beId and proId give "insert into costbal(`beId`, `proId`)
  // values(?,?);".
  private String getInsertSql(DdTable dbTable) {
    StringBuilder iSb = new StringBuilder();
    StringBuffer valueSb = new StringBuffer();

    iSb.append("insert into ").append("costbal").append("(");
    boolean first = true;
    for (DdColumn col : dbTable.getColumn().values()) {
      if (col.isIdentity()) {
        continue;
      }
      if (first) {
        first = false;
      } else {
        iSb.append(", ");
        valueSb.append(",");
      }
      iSb.append("`").append(col.getName()).append("`");
      valueSb.append("?");
    }
    iSb.append(") values(");
    iSb.append(valueSb.toString());
    iSb.append(");");
    return iSb.toString();
  }

  // Sets status false with a message when varList is null, empty, or missing msDate or meDate. The
  // message names meDate when msDate exists and msDate otherwise. It also writes beId into every
  // row, adding the column if needed, for the procedures and hooks that read it from varList.
  private void checkValist(Long beId, SqlTable varList, SqlTable retTable) {
    if (varList == null || varList.size() == 0) {
      retTable.setValue(1, "status", false);
      retTable.setValue(1, "message", "Date is not exists!");
    }
    if (varList != null) {
      if (!varList.isFieldExist("msDate") || !varList.isFieldExist("meDate")) {
        retTable.setValue(1, "status", false);
        retTable.setValue(1, "message", (varList.isFieldExist("msDate") ? "meDate" : "msDate") + " is not exists!");
      }
      if (!varList.isFieldExist("beId")) {
        varList.addField(new SqlTableField("beId", Long.class));
      }
      for (int rec = 1; rec <= varList.size(); rec++) {
        varList.setValue(rec, "beId", beId);
      }
    }
  }

  // Loads every UpdateFrozenDate implementation and asks each one, for each frozen type, whether
  // the move to meDate may go ahead. Any non-empty message code is a veto and sets a fixed failure
  // message. The list is returned in every case so the same instances can get afterUpdateFrozen.
  private List<UpdateFrozenDate> getUpdateFrozenDateList(Long beId, List<Long> frozenTypeList, Date meDate, SqlTable retTable) {
    List<UpdateFrozenDate> dateList = MacUtil.getAllImplClassInstance("com.zaldator.erp.core.share.interfaces.UpdateFrozenDate",
        UpdateFrozenDate.class);
    if (dateList.size() > 0) {
      for (Long frozenTypeId : frozenTypeList) {
        for (UpdateFrozenDate implClass : dateList) {
          String messcode = implClass.beforeUpdateFrozen(beId, frozenTypeId, meDate);
          if (!StringLib.isEmpty(messcode)) {
            retTable.setValue(1, "status", false);
            retTable.setValue(1, "message", "update Frozen Date");
          }
        }
      }
    }
    return dateList;
  }

  // Returns the ids of cached frozen types whose updType is upStkCost; those are the types that
  // cost runs move forward. The cache entry under key 0 must exist.
  private List<Long> getFrozenTypeList() {
    List<Long> frozenTypeList = new ArrayList<Long>();
    SqlTable cacheFrozenType = (SqlTable) CawCache.getObject("erp_frozenType", 0L);
    for (int rec = 1; rec <= cacheFrozenType.size(); rec++) {
      if (cacheFrozenType.getValueStr(rec, "updType").equals("upStkCost")) {
        frozenTypeList.add(ConvertLib.toLong(cacheFrozenType.getValue(rec, "id")));
      }
    }
    return frozenTypeList;
  }

  // Unlike getInsertSql, the balance table keeps the identity columns too, so the calculation can
  // fill any costbal field.
  private SqlTable getStkBalTable() {
    /** Empty table with the columns of costbal. **/
    SqlTable stock_bal = new SqlTable();
    DdTable dbTable = CawGlobal.getDDTable("costbal");
    if (dbTable != null) {
      for (DdColumn col : dbTable.getColumn().values()) {
        stock_bal.addField(new SqlTableField(col.getName(), col.getJavaType()));
      }
    }
    return stock_bal;
  }

  // REST wrapper for reverse_cost. A missing varList gives costVarEmpty, and the reply is always
  // HTTP 200 with the status table as JSON.
  @Override
  public Response wsReverseStockCost(Long beId, JSONObject entityParam) {
    SqlTable retTable = new SqlTable();
    retTable.addField(new SqlTableField("status", Boolean.class));
    retTable.addField(new SqlTableField("message", String.class));
    retTable.addRow();
    retTable.setValue(1, "status", true);

    if (entityParam != null && entityParam.containsKey("varList")) {
      SqlTable varList = MacJSONUtil.jsonToObject(entityParam.getString("varList"), SqlTable.class);
      retTable = reverse_cost(beId, varList);
    } else {
      retTable.setValue(1, "status", false);
      retTable.setValue(1, "message", CawGlobal.getMess("ce01_trdg.costVarEmpty"));
    }
    return Response.ok(MacJSONUtil.objectToJson(retTable)).build();
  }

  // Reopens stock from the first msDate. It first moves the stored and cached close date back to
  // the day before. If a frozen-date implementation vetoes, it restores the close date to the last
  // row's meDate. Otherwise it clears cost data from msDate, runs the reverse hooks and the
  // reverse gpallstk update, and sets every upStkCost frozen type to the earlier date. Errors are
  // returned in the status table.
  @Override
  @TransactionTimeout(value = 2, unit = TimeUnit.HOURS)
  public SqlTable reverse_cost(Long beId, SqlTable varList) {
    SqlTable retTable = new SqlTable();
    retTable.addField(new SqlTableField("status", Boolean.class));
    retTable.addField(new SqlTableField("message", String.class));
    retTable.addRow();
    retTable.setValue(1, "status", true);

    /****** Check Parameters Are Valid or not *****/
    checkValist(beId, varList, retTable);
    if (!ConvertLib.toBoolean(retTable.getBoolean(1, "status")) && !StringLib.isEmpty(retTable.getValueStr(1, "message"))) {
      return retTable;
    }

    ProgressUtil.startGroupProcess("reverseStockCost", CawGlobal.getMess("ce01_trdg.startReverseStock"));

    Date frozenDate = DateLib.dateAdd((Date) varList.getValue(1, "msDate"), -1, "day");
    try {
      ProcessStatus status = ProgressUtil.updateProcessStatus(10, CawGlobal.getMess("ce01_trdg.updateStkCloseDate"));
      if (status == ProcessStatus.INTERRUPTED) {
        return retTable;
      }
      // update last close stock date
      updateStkCloseDate(beId, frozenDate, true);

      // get update cost frozen type
      List<Long> frozenTypeList = getFrozenTypeList();
      List<UpdateFrozenDate> dateList = getUpdateFrozenDateList(beId, frozenTypeList, frozenDate, retTable);
      // Here the run goes on only when status is still true and no message was set, which is the
      // opposite of the failure test used elsewhere.
      if (ConvertLib.toBoolean(retTable.getBoolean(1, "status")) && StringLib.isEmpty(retTable.getValueStr(1, "message"))) {
        // All ranges collapse into one row from the first msDate to the last meDate, so one clear
        // and one gpallstk call cover the whole span.
        SqlTable tempValist = varList.genEmptyTable();
        tempValist.addRow();
        tempValist.setValue(1, "msDate", varList.getValue(1, "msDate"));
        tempValist.setValue(1, "meDate", varList.getValue(varList.size(), "meDate"));
        // clear cost data from varlist
        status = ProgressUtil.updateProcessStatus(30, CawGlobal.getMess("ce01_trdg.clearCostData"));
        try {
          // A failed clear is only logged; the reversal still updates gpallstk and the frozen
          // dates.
          clearCostData(beId, tempValist);
        } catch (Exception e) {
          CawLog.logException(e);
        }
        status = ProgressUtil.updateProcessStatus(50, CawGlobal.getMess("ce01_trdg.reverseStock"));

        List<UpdateProCost> interfacesList = CostCalcUtil.getUpdateProCostList();
        for (UpdateProCost impl : interfacesList) {
          impl.afterReverseStock(beId, tempValist);
        }

        // call upgpallstk with option reverse
        status = ProgressUtil.updateProcessStatus(70, CawGlobal.getMess("ce01_trdg.updateGPALLSTOCK"));
        updateGPALLSTOCK(beId, tempValist, true);

        // update frozen date
        long uId = 0;
        if (CawContext.getUser() != null) {
          uId = CawContext.getUser().getUid();
        }
        for (Long frozenTypeId : frozenTypeList) {
          updateFrozenDate(beId, frozenTypeId, frozenDate, uId);
          for (UpdateFrozenDate implClass : dateList) {
            implClass.afterUpdateFrozen(beId, frozenTypeId, frozenDate);
          }
        }
        status = ProgressUtil.updateProcessStatus(90, CawGlobal.getMess("ce01_trdg.updateFrozenDate"));
        retTable.setValue(retTable.size(), "status", true);
        retTable.setValue(retTable.size(), "message", CawGlobal.getMess("ce01_trdg.costReverseDone"));
      } else {
        // restore the last close stock date
        updateStkCloseDate(beId, (Date) varList.getValue(varList.size(), "meDate"), true);
      }
    } catch (Exception e) {
      CawLog.logException(e);
      retTable.setValue(retTable.size(), "status", false);
      retTable.setValue(retTable.size(), "message", StringLib.isEmpty(e.getMessage()) ? "Unknown Error Found!" : e.getMessage());
    }
    ProgressUtil.endProcess();
    return retTable;
  }

  // REST wrapper for check_stock. Without varList it returns one StockCheckInfo with an empty item
  // and a costVarEmpty error, so callers always get a list.
  @Override
  public Response wsCheckStock(Long beId, JSONObject entityParam) {
    List<StockCheckInfo> chkList = new ArrayList<StockCheckInfo>();
    if (entityParam != null && entityParam.containsKey("varList")) {
      chkList = check_stock(beId, MacJSONUtil.jsonToObject(entityParam.getString("varList"), SqlTable.class));
    } else {
      CheckMsg msg = CheckMsgLib.createMsg(TrdgError.CLOSECHK_ERROR, "ce01_trdg.chkStockData");
      msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.costVarEmpty"));
      StockCheckInfo chkInfo = new StockCheckInfo();
      chkInfo.setChkItem("");
      chkInfo.setMsg(msg);
      chkList.add(chkInfo);
    }
    return Response.ok(MacJSONUtil.objectToJson(chkList)).build();
  }

  // Runs each check named in a varList row through the class and method configured in the cached
  // erp_stkChk entry, with beId and a date range. Items not in the cache are skipped. Any
  // reflection or check error becomes a CLOSECHK_ERROR message, and the finally block adds one
  // entry for every item it tried. Progress runs from 5 by 90/size per row; 3 rows report 5, 35
  // and 65.
  @Override
  @TransactionTimeout(value = 2, unit = TimeUnit.HOURS)
  public List<StockCheckInfo> check_stock(Long beId, SqlTable varList) {
    ProgressUtil.startGroupProcess("beforeCloseCheck", CawGlobal.getMess("ce01_trdg.chkStockData"));
    List<StockCheckInfo> chkList = new ArrayList<StockCheckInfo>();
    Map<String, JSONObject> stkChkList = (Map<String, JSONObject>) CawCache.getObject("erp_stkChk", "stkChk");

    Date stkClosed = (Date) MacUtil.getBeGlobalSetting(beId).getValue(1, "stkClosed");
    Date startDate = DateLib.getEmptyTime();
    Date endDate = DateLib.getCurDate();
    // Default period: with a close date set, the month starting the day after it; otherwise from
    // empty time to today. Rows with their own msDate and meDate replace it.
    if (!DateLib.isEmptyDate(stkClosed)) {
      startDate = DateLib.dateAdd(stkClosed, 1, "d");
      endDate = DateLib.dateAdd(DateLib.dateAdd(startDate, 1, "m"), -1, "d");
    }
    for (int rec = 1; rec <= varList.size(); rec++) {
      String chkItem = varList.getValueStr(rec, "chkItem");
      if (varList.isFieldExist("msDate") && varList.isFieldExist("meDate")) {
        startDate = (Date) varList.getValue(rec, "msDate");
        endDate = (Date) varList.getValue(rec, "meDate");
      }
      if (stkChkList.containsKey(chkItem)) {
        JSONObject obj = stkChkList.get(chkItem);
        CheckMsg result = null;
        ProcessStatus status = ProgressUtil.updateProcessStatus(5 + (rec - 1) * 90 / varList.size(), CawGlobal.getMess(obj.getString("mess")));
        if (status == ProcessStatus.INTERRUPTED) {
          return chkList;
        }
        try {
          String ejbStr = obj.getString("ejbClass");
          String methodStr = obj.getString("ejbMethod");

          Class<?> classz = Class.forName(ejbStr);
          // newInstance creates a plain object, not a container-managed bean, and the check method
          // is looked up by name with the (Long, Date, Date) signature.
          Object ejbClass = classz.newInstance();
          if (ejbClass == null) {
            CawLog.error(chkItem + " ejcClass:" + ejbStr + " is miss!");
            throw new Exception(chkItem + " ejcClass:" + ejbStr + " is miss!");
          }
          Method method = ejbClass.getClass().getDeclaredMethod(methodStr, Long.class, Date.class, Date.class);
          if (method == null) {
            CawLog.error(chkItem + " ejcMethod:" + methodStr + " is miss!");
            throw new Exception(chkItem + " ejcMethod:" + ejbStr + " is miss!");
          }
          result = (CheckMsg) method.invoke(ejbClass, beId, startDate, endDate);
        } catch (Exception e) {
          result = CheckMsgLib.createMsg(TrdgError.CLOSECHK_ERROR, "ce01_trdg.chkStockData");
          result.setInfo_desc(e.getMessage());
        } finally {
          StockCheckInfo chkInfo = new StockCheckInfo();
          chkInfo.setChkItem(chkItem);
          chkInfo.setMsg(result);
          chkList.add(chkInfo);
        }
      }
    }
    ProgressUtil.endProcess();
    return chkList;
  }

  @Override
  public Response wsIsRunningCloseStock(long beId) {
    SqlTable result = isRunningCloseStock(beId);
    return Response.ok(MacJSONUtil.objectToJson(result)).build();
  }

  // Reports the closeStock flag and its check time. A set flag whose time is more than 60000 ms
  // old is cleared. The clearing update matches the exact time that was read, so if the keep-alive
  // thread has refreshed it meanwhile, no row changes and the flag stays. Worked example: a flag
  // last refreshed 90 seconds ago is cleared and reported as false.
  @Override
  public SqlTable isRunningCloseStock(long beId) {
    beId = ConvertLib.toLong(beId);
    String sql = "select closeStock, closeStockChkTime from befileinfo where beId =" + beId + ";";
    SqlTable myTable = CawDs.getSqlResult(sql);
    if (myTable != null && myTable.size() > 0) {
      boolean closeStock = myTable.getBoolean(1, "closeStock");
      Date closeStockChkTime = (Date) myTable.getValue(1, "closeStockChkTime");
      // closeStockChkTime must be non-null whenever closeStock is set, because its time is read
      // without a check.
      if (closeStock && System.currentTimeMillis() - closeStockChkTime.getTime() > 60000) {
        try {
          StringBuilder sb = new StringBuilder();
          sb.append(" update befileinfo ");
          sb.append(" set closeStock = 0, closeStockChkTime = '19000101'");
          sb.append(" where beId =" + beId);
          sb.append(" and closeStock = 1");
          sb.append(" and closeStockChkTime = '" + DateLib.dateTimeToString(closeStockChkTime) + "'");
          int count = CawDs.runUpdate(sb.toString());
          if (count > 0) {
            myTable.setValue(1, "closeStock", false);
          }
        } catch (Exception e) {
          CawLog.logException(e);
        }
      }
    }
    return myTable;
  }

  @Override
  @TransactionTimeout(value = 24, unit = TimeUnit.HOURS)
  public void resetStock(long beId, List<String> skipList) {
    SqlTable stockconf = null;
    List<SqlTable> stkConf = (List<SqlTable>) CawCache.getObject("trdg_stkConf", beId);
    if (stkConf != null) {
      stockconf = stkConf.get(1);
    }
    if (stockconf == null) {
      return;
    }

    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
    if (curdEao == null) {
      CawLog.error("SqlEntityEAOLocal is null");
      return;
    }
    Map<String, List<Long>> updateList = new HashMap<String, List<Long>>();
    for (int rowIndex = 1; rowIndex <= stockconf.size(); rowIndex++) {
      String moduleName = stockconf.getValueStr(rowIndex, "module");
      if (!skipList.contains(moduleName)) {
        Date effDate = (Date) stockconf.getValue(rowIndex, "effDate");
        Date expDate = (Date) stockconf.getValue(rowIndex, "expDate");
        String dateTableName = stockconf.getString(rowIndex, "dateTableName");
        String dateFieldName = stockconf.getString(rowIndex, "dateFieldName");
        // An empty expiry date means the setting has no end, so the maximum date is used.
        if (DateLib.isEmptyDate(expDate)) {
          expDate = DateLib.getMaxDate();
        }

        Module module = CawGlobal.getModule(moduleName);
        if (module != null && module.isUseBe() && !StringLib.isEmpty(module.getMainTable())) {
          DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
          if (mainTable != null) {
            String sql = "select id from " + module.getMainTable() + " a";
            if (!dateTableName.equals(module.getMainTable())) {
              sql += ", " + dateTableName + " b";
            }
            sql += " where a.beId = " + beId;
            if (mainTable.getColumn().containsKey("ce01Module")) {
              sql += " and a.ce01Module ='" + moduleName + "'";
            }

            // When the date lives in a detail table, rows are joined to the main record through
            // b.hId; otherwise the main table's own field is used.
            if (!dateTableName.equals(module.getMainTable())) {
              sql += " and a.id = b.hId and b." + dateFieldName + " between '" + DateLib.dateToString(effDate) + "' and '"
                  + DateLib.dateToString(expDate) + "'";
            } else {
              sql += " and a." + dateFieldName + " between '" + DateLib.dateToString(effDate) + "' and '" + DateLib.dateToString(expDate) + "'";
            }

            SqlTable myTable = CawDs.getSqlResult(sql);
            if (myTable != null && myTable.size() > 0) {
              for (int rec = 1; rec <= myTable.size(); rec++) {
                List<Long> ids = new ArrayList<Long>();
                if (updateList.containsKey(moduleName)) {
                  ids = updateList.get(moduleName);
                }
                // A module can have several config rows with overlapping periods. The id list
                // keeps each document from being rebuilt twice, and every config row of the module
                // is applied in the one upallstk call.
                if (!ids.contains(myTable.getLong(rec, "id"))) {
                  ids.add(myTable.getLong(rec, "id"));
                  updateList.put(moduleName, ids);

                  SeReadParam readParam = new SeReadParam(moduleName);
                  readParam.setEntityId(myTable.getLong(rec, "id"));
                  SqlEntity entity = curdEao.loadEntity(readParam);
                  // collect the stock settings of this module
                  SqlTable v_stockconf = stockconf.genEmptyTable();
                  for (int index = 1; index <= stockconf.size(); index++) {
                    if (stockconf.getValueStr(index, "module").equals(moduleName)) {
                      SqlTableLib.copyRow(index, stockconf, v_stockconf);
                    }
                  }

                  try {
                    Object result = StockCheckerUtil.upallstk(moduleName, entity, v_stockconf);
                    if (result instanceof List) {
                      List<String> sqlList = (List<String>) result;
                      for (String sqlStr : sqlList) {
                        CawDs.runUpdate(sqlStr);
                      }
                    }
                  } catch (Exception e) {
                    CawLog.logException(e);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  @Override
  public SqlTable getChkStkLog(long beId, int logSize, String logType) {
    // Zero or negative sizes fall back to 1000 rows, newest beginTime first.
    if (logSize <= 0) {
      logSize = 1000;
    }
    StringBuilder sql = new StringBuilder();
    sql.append(" select * from chkstklog ");
    sql.append(" where beId = " + beId + " ");
    if (!StringLib.isEmpty(logType)) {
      // Backslashes are doubled before quotes, so the escape added for a quote is not escaped
      // again.
      sql.append(" and logType='").append(logType.replace("\\", "\\\\").replace("'", "''")).append("'");
    }
    sql.append(" order by beginTime desc limit ").append(logSize);
    return CawDs.getSqlResult(sql.toString());
  }

  // Turns a CheckMsg into the status/message table the other overload writes. A null or passing
  // msg is logged as success.
  public void genChkStkLog(long beId, CheckMsg msg, SqlTable varList) {
    SqlTable status = new SqlTable();
    status.addField(new SqlTableField("status", Boolean.class));
    status.addField(new SqlTableField("message", String.class));
    status.addRow();
    status.setValue(1, "status", true);
    if (msg != null && !msg.isPass()) {
      status.setValue(1, "status", false);
      status.setValue(1, "message", msg.getInfo_desc());
    }
    genChkStkLog(beId, status, varList);
  }

  // Writes a chkstklog row only when the last varList row has addChkStkLog=true, as the rows built
  // by runJob do. logType, asAt (meDate) and beginTime (startTime) come from that last row. status
  // must have a row, because its row 1 is read without a check.
  public void genChkStkLog(long beId, SqlTable status, SqlTable varList) {
    if (varList != null && varList.size() > 0 && varList.isFieldExist("addChkStkLog") && varList.getBoolean(varList.size(), "addChkStkLog")) {
      // write the job run log
      SqlTableCurdEAO sqlTableEao = null;
      try {
        sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
      } catch (Exception e) {
        CawLog.logException(e);
      }
      if (sqlTableEao != null) {
        SqlTable logTable = sqlTableEao.getEmptyTable("chkstklog");
        logTable.addRow();
        logTable.setValue(1, "beId", beId);
        logTable.setValue(1, "logType", varList.getValueStr(varList.size(), "logType"));
        logTable.setValue(1, "asAt", varList.getValue(varList.size(), "meDate"));
        logTable.setValue(1, "beginTime", varList.getValue(varList.size(), "startTime"));
        logTable.setValue(1, "endDate", DateLib.getCurTime());
        logTable.setValue(1, "status", status.getBoolean(1, "status"));
        logTable.setValue(1, "runInfo", status.getValueStr(1, "message"));
        StUpdateParam param = new StUpdateParam();
        param.setData(logTable);
        param.setTableName("chkstklog");
        try {
          sqlTableEao.save(param);
        } catch (Exception e) {
          CawLog.logException(e);
        }
      }
    }
  }
}
