/*
 * Keeps currency data consistent on save and carries a changed currency code over to the
 * exchange-rate ("drate") records that reference that currency. Before the save,
 * checkNeedUpdateDrateCode compares the stored code with the submitted one and leaves a
 * "needUpdateDrateCode" flag in the shared JSON parameters. During the save, updateDrateCode reads
 * that flag, loads every linked rate through getDrateEntity, rebuilds each rate's code, runs the
 * rate's own before-save checkers, and saves it on the caller's connection. The flag is the only
 * state passed between the two steps, so the check with order 100 must run before the one with
 * order 200.
 */
package com.zaldator.erp.root.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.root.share.util.RootUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public class CurChecker {
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
  public CheckMsg checkDuplicated(SeCurdParam param) {
    if (!(param instanceof SeSaveParam)) {
      return null;
    }
    SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
    CheckMsg msg = null;
    SqlTable cur  = entity.getData("cur");
    if (cur != null) {
        cur.setString(1,"desc", cur.getString(1,"sym"));
    }
    return msg;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 100)
  public CheckMsg checkNeedUpdateDrateCode(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    SqlTable cur  = entity.getMainData();
    long curId = cur.getLong(1, "id");
    // Reads the currently stored row for the same id; a new currency has no stored row, so no flag
    // is set and later steps skip the rate update.
    SqlTable oldCur = CawDs.getSqlResult("select a.id, a.code from cur a where id = " + curId + ";");
    if(oldCur != null && oldCur.size() > 0) {
      String oldCode = oldCur.getValueStr(1, "code");
      String newCode = cur.getValueStr(1, "code");
      // The flag is true only when the code actually changed, e.g. stored "A" and submitted "B",
      // and false when the two are equal.
      boolean needUpdateDrateCode = !oldCode.equals(newCode);
      param.getJsonParam().put("needUpdateDrateCode", needUpdateDrateCode);
    }
    return null;
  }

  @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 200)
  public CheckMsg updateDrateCode(SeSaveParam param, Connection conn) {
    CheckMsg msg = null;
    boolean needUpdateDrateCode = param.getJsonParam().getBooleanValue("needUpdateDrateCode");
    if(needUpdateDrateCode) {
      List<SqlEntity> drateEntities = getDrateEntity(param);
      SqlTable cur  = param.getSqlEntity().getMainData();
      long curId = cur.getLong(1, "id");
      String code = cur.getValueStr(1, "code");
      if(drateEntities != null && drateEntities.size() > 0) {
        SqlEntityEAOLocal curdEao = getSqlEntityEAO();
        if(curdEao == null) {
          CawLog.error("SqlEntityEAOLocal is null");
          msg = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "SqlEntityEAOLocal is null");
          msg.setInfo_desc("SqlEntityEAOLocal is null");
          return null;
        }
        // Each rate names two currencies; the edited one takes the new code and the other side
        // keeps its looked-up code. For example, with currency 5 edited and a rate of curId 5 and
        // domCurId 7, curCode becomes the new code and domCurCode is currency 7's stored code.
        for(SqlEntity drateEntity : drateEntities) {
          SqlTable drate = drateEntity.getMainData();
          long drate_curId = drate.getLong(1, "curId");
          long drate_domCurId = drate.getLong(1, "domCurId");
          String curCode = "";
          String domCurCode = "";
          if(curId == drate_curId) {
            curCode = code;
            domCurCode = StLookupLib.getDto("cur", drate_domCurId).getCode();
          } else if(curId == drate_domCurId) {
            curCode = StLookupLib.getDto("cur", drate_curId).getCode();
            domCurCode = code;
          } else {
            continue;
          }
          // A missing code on either side leaves that rate unchanged instead of building a partial
          // rate code.
          if(curCode.isEmpty() || domCurCode.isEmpty()) {
            continue;
          }
          drate.setValue(1, "code", RootUtil.getDrateCode(curCode, domCurCode));
 
          SeSaveParam drateSaveParam = new SeSaveParam("drate");
          drateSaveParam.setSqlEntity(drateEntity);
          // The rebuilt rate goes through the normal before-save checkers of "drate" first, so a
          // rate edited this way must meet the same rules as one saved directly.
          CheckerLib.runChecker(drateSaveParam, CheckType.SAVE, CheckRange.BEFORE);
          if(!drateSaveParam.isPass()) {
            if(drateSaveParam.getMsgs().size() > 0) {
              // Puts the localized failure text in front of the rate checker's own message,
              // separated by an HTML line break, and marks the message as HTML so the break is
              // rendered.
              drateSaveParam.getMsgs().get(0).setInfo(CawGlobal.getMess("ce01_root.updateDrateCodeFailed")+"<br>"+drateSaveParam.getMsgs().get(0).getInfo());
              drateSaveParam.getMsgs().get(0).setInfo_desc(CawGlobal.getMess("ce01_root.updateDrateCodeFailed")+"<br>"+drateSaveParam.getMsgs().get(0).getInfo_desc());
              drateSaveParam.getMsgs().get(0).setHtmlMessage(true);
              return drateSaveParam.getMsgs().get(0);
            } else {
              msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_root.updateDrateCodeFail"));
              msg.setInfo_desc(CawGlobal.getMess("ce01_root.updateDrateCodeFail"));
              return msg;
            }
          }
          long afterSaveDrateId = curdEao.saveEntity(drateSaveParam, conn);
          // A negative id from saveEntity counts as a failed save and stops the whole currency
          // save with a generic failure message.
          if(afterSaveDrateId < 0) {
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_root.updateDrateCodeFail"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_root.updateDrateCodeFail"));
            return msg;
          }
        }
      }
    }
    return msg;
  }

  /**
   * Collects each rate whose curId or domCurId equals the currency being saved, loaded as full
   * entities. It returns an empty list if the loader bean cannot be found or the currency id is 0.
   */
  private List<SqlEntity> getDrateEntity(SeSaveParam param) {
    long curId = param.getSqlEntity().getMainData().getLong(1, "id");
    List<Long> drateIds = ListLib.newList();
    List<SqlEntity> drateEntities = ListLib.newList();

    CawEntityCurdAction curdEJB = null;
    try {
      curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }
    if (curdEJB == null) {
      return new ArrayList<>();
    }

    if(curId != 0) {
      SqlTable drate = CawDs.getSqlResult("select a.id from drate a where a.curId = " + curId + " or a.domCurId = "+curId+";");
      if(drate != null && drate.size() > 0) {
        for(int i=1; i<=drate.size(); i++) {
          long drateId = drate.getLong(i, "id");
          // A rate whose curId and domCurId both hold this currency would match both conditions,
          // so ids are kept unique to load each rate only once.
          if(!drateIds.contains(drateId)) {
            drateIds.add(drateId);
          }
        }
      }    
    }

    if(drateIds != null && drateIds.size() > 0) {
      for(Long drateId : drateIds) {
        if(drateId > 0) {
          SeReadParam drateReadParam = new SeReadParam("drate");
          drateReadParam.setEntityId(drateId);
          // Ids that fail to load, or that give a result with no entity, are dropped without
          // error.
          EntityResult drateEntityResult = curdEJB.loadEntity(drateReadParam);
          if(drateEntityResult != null && drateEntityResult.getEntity() != null) {
            drateEntities.add(drateEntityResult.getEntity());
          }
        }
      }
    }
    return drateEntities;
  }

  /**
   * Looks up the entity data-access bean by the JNDI name "SqlEntityEAO"; when the lookup fails,
   * the stack trace is printed and null is returned.
   */
  public SqlEntityEAOLocal getSqlEntityEAO() {
    SqlEntityEAOLocal entityEAO = null;
    try {
      entityEAO = JNDILocator.getInstance().lookupEJB("SqlEntityEAO", SqlEntityEAOLocal.class);
    } catch(NamingException e) {
      e.printStackTrace();
    }
    if(entityEAO == null) {
      return null;
    }
    return entityEAO;
  }
}
