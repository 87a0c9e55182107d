/*
 * Maintains one batch-number record per accounting document in batchnomanagement, keyed by
 * business entity, module name and header id. Each check returns null early unless the module uses
 * business entities and FinanceUtil confirms it is an accounting module for that entity. If the
 * MacSearchLocal bean is missing, the check returns a null-exception message instead. After a save
 * the record is inserted or updated, before a save an already-posted batch number is refused, and
 * before a delete the record's removal is queued.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;

public class BatchNoChecker {

  /** Records the saved document's batch number in batchnomanagement, inserting or updating it. */
  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 99)
  public CheckMsg insertBatchNo(SeSaveParam param) {
    CheckMsg msg = null;
    String moduleName = param.getModule();
    Module module = CawGlobal.getModule(moduleName);
    if (module == null || !module.isUseBe()) {
      return msg;
    }
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    long beId = mainData.getLong(1, "beId");
    long id = mainData.getLong(1, "id");

    if (!FinanceUtil.checkAccountingModule(beId, moduleName)) {
      return msg;
    }

    MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
    // This test runs before the batch-number switch below, so a missing bean returns an error even
    // when batch numbers are disabled.
    if (search == null) {
      msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "MacSearchLocal can not access");
      msg.setInfo_desc("MacSearchLocal can not access");
      return msg;
    }

    // A record is kept only when batch numbers are enabled for the entity and the header has a
    // batchNo column; otherwise nothing is written.
    if (FinanceUtil.isEnabledBatchNo(beId) && mainData.isFieldExist("batchNo")) {

      String curBatchNo = mainData.getString(1, "batchNo");

      List<FormatCond> appendConds = new ArrayList<>();
      appendConds.add(MacUtil.simpleCond("fromModule", "=", moduleName));
      appendConds.add(MacUtil.simpleCond("beId", "=", beId + ""));
      appendConds.add(MacUtil.simpleCond("hId", "=", id + ""));

      SqlTable batchNoSqlTable =
          search.searchData(beId, "batchNoManagement", null, appendConds);

      // If no record exists for this document, one is inserted with postStatus N; otherwise only
      // its code is updated and postStatus keeps its stored value. The batch number is bound as
      // the named parameter curBatchNo instead of being concatenated into the SQL.
      if (MacSqlTableLib.isEmptyTable(batchNoSqlTable)) {
        MacQuery query =
            new MacQuery(
                "INSERT INTO batchnomanagement (beId, code, fromModule, hId, postStatus) VALUES ("
                    + beId
                    + ", :curBatchNo"
                    + ", '"
                    + moduleName
                    + "', "
                    + id
                    + ", 'N');");
        query.addParam("curBatchNo", curBatchNo);
        CawDs.getSqlResult(query);

      } else {
        MacQuery query =
            new MacQuery(
                "UPDATE batchnomanagement SET code =:curBatchNo WHERE beId = "
                    + beId
                    + " AND fromModule = '"
                    + moduleName
                    + "' AND hId = "
                    + id
                    + ";");
        query.addParam("curBatchNo", curBatchNo);
        CawDs.getSqlResult(query);
      }
    }
    return msg;
  }

  /** Rejects saving with a batch number that has already been posted. */
  @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 50)
  public CheckMsg revaluationCheckingBeforeSave(SeSaveParam param) {
    CheckMsg msg = null;
    String moduleName = param.getModule();
    // This check takes the module from the save parameter, whereas the other two look it up by
    // name through CawGlobal.
    Module module = param.getModuleInfo();
    if (module == null || !module.isUseBe()) {
      return msg;
    }
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    long beId = mainData.getLong(1, "beId");
    long id = mainData.getLong(1, "id");

    if (!FinanceUtil.checkAccountingModule(beId, moduleName)) {
      return msg;
    }

    // Governance is a separate switch from isEnabledBatchNo, which the insert and delete checks
    // test.
    if (FinanceUtil.isEnabledBatchNoGovern(beId)) {
      String batchNo = mainData.getString(1, "batchNo");

      List<FormatCond> appendConds = new ArrayList<>();
      appendConds.add(MacUtil.simpleCond("beId", "=", beId + ""));
      appendConds.add(MacUtil.simpleCond("batchNo", "=", batchNo));
      appendConds.add(MacUtil.simpleCond("postStatus", "=", "Y"));

      MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
      if (search == null) {
        msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "MacSearchLocal can not access");
        msg.setInfo_desc("MacSearchLocal can not access");
        return msg;
      }

      SqlTable batchNoSqlTable =
          search.searchData(beId, "batchNoStatus", null, appendConds);

      // Any batchNoStatus row with this entity, this batch number and postStatus Y marks the batch
      // as posted. The message points at the batchNo column of the module's main table.
      if (!MacSqlTableLib.isEmptyTable(batchNoSqlTable)) {
        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.postedBatchNoUsed"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_ac.postedBatchNoUsed"));
        msg.getLocators().add(new MsgLocator(module.getMainTable(), "batchNo"));
        return msg;
      }
    }

    return msg;
  }

  /** Queues removal of the document's batchnomanagement record to run after the delete. */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 99)
  public CheckMsg deleteBatchNo(SeDeleteParam param) {
    CheckMsg msg = null;
    String moduleName = param.getModule();
    Module module = CawGlobal.getModule(moduleName);
    if (module == null || !module.isUseBe()) {
      return msg;
    }
    // The delete parameter carries only the entity id, so the stored entity is loaded to read its
    // beId and id. If the bean or the entity is unavailable, the check returns null without
    // touching batchnomanagement.
    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
    if (curdEao == null) {
      CawLog.error("SqlEntityEAOLocal is null");
      return msg;
    }
    SeReadParam readParam = new SeReadParam(moduleName);
    readParam.setEntityId(param.getEntityId());
    SqlEntity entity = curdEao.loadEntity(readParam);
    if (entity == null) {
      return msg;
    }
    SqlTable mainData = entity.getMainData();
    long beId = mainData.getLong(1, "beId");
    long id = mainData.getLong(1, "id");

    if (!FinanceUtil.checkAccountingModule(beId, moduleName)) {
      return msg;
    }

    MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
    if (search == null) {
      msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "MacSearchLocal can not access");
      msg.setInfo_desc("MacSearchLocal can not access");
      return msg;
    }

    if (FinanceUtil.isEnabledBatchNo(beId) && mainData.isFieldExist("batchNo")) {

      List<FormatCond> appendConds = new ArrayList<>();
      appendConds.add(MacUtil.simpleCond("fromModule", "=", moduleName));
      appendConds.add(MacUtil.simpleCond("beId", "=", beId + ""));
      appendConds.add(MacUtil.simpleCond("hId", "=", id + ""));

      SqlTable batchNoSqlTable =
          search.searchData(beId, "batchNoManagement", null, appendConds);

      // The DELETE statement is added to the parameter's after-SQL list only when a record exists.
      // It is not executed by this method.
      if (!MacSqlTableLib.isEmptyTable(batchNoSqlTable)) {
        param
            .getSqlAfter()
            .add(
                "DELETE FROM batchnomanagement WHERE beId = "
                    + beId
                    + " AND fromModule = '"
                    + moduleName
                    + "' AND hId = "
                    + id
                    + ";");
      }
    }
    return msg;
  }
}
