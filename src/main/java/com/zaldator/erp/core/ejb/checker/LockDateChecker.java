/*
 * Runs lock-date checks before records of the ce01_core module are saved or deleted, with both
 * checks at check order 150. Each returns null, which lets the action go ahead, when the module
 * does not match or the request's JSON sets skipLockDateChecking to true. Otherwise
 * LockDateUtil.checkEntity judges the entity and reports the result with the save or the delete
 * error code.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.LockDateUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

public class LockDateChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 150, actionBreaker = true)
  public CheckMsg checkDateField(SeSaveParam param) {
    if(!MacUtil.matchAppModule(param.getModule(), "ce01_core"))
      return null;

    // containsKey is tested first, so a request that lacks the flag goes on to the check.
    if(param.getJsonParam().containsKey("skipLockDateChecking") && param.getJsonParam().getBooleanValue("skipLockDateChecking")){
      return null;
    }

    return LockDateUtil.checkEntity(param.getModule(),
      param.getSqlEntity(), CoreError.FROZENSAVEERROR);
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE,
    checkOrder = 150, actionBreaker = true)
  public CheckMsg checkDate(SeDeleteParam param) {
    if(!MacUtil.matchAppModule(param.getModule(), "ce01_core"))
      return null;

    if(param.getJsonParam().containsKey("skipLockDateChecking") && param.getJsonParam().getBooleanValue("skipLockDateChecking")){
      return null;
    }

    // The delete check judges the stored entity, which is loaded by id through the EAO.
    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
    // When the EAO is missing, the problem is only logged and the delete is allowed.
    if(curdEao == null) {
      CawLog.error("SqlEntityEAOLocal is null");
      return null;
    }

    SeReadParam readParam = new SeReadParam(param.getModule());
    readParam.setEntityId(param.getEntityId());

    return LockDateUtil.checkEntity(param.getModule(),
      curdEao.loadEntity(readParam),
      CoreError.FROZENDELETEERROR);
  }
}
