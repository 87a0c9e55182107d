/*
 * Tracks module status around saves and deletes of entities whose module matches the "ce01_core"
 * app module and has a non-empty ModuleStatusRef cached under "erp_moduleStatusRef". The
 * before-save and before-delete checks load the stored entity and put it, as JSON, into the
 * param's JSON map under "moduleStatusRefEntity". The after checks read that snapshot back and
 * pass the old and new entities to updateModuleStatus. The JSON map is the state the two stages
 * share, so the after check sees an old version only if the matching before check stored one.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.interfaces.local.ModuleStatusLocal;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusRef;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import javax.naming.NamingException;

public class ModuleStatusChecker {

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 9999)
  public CheckMsg prepareEntityForSave(SeSaveParam param) {
    if(!MacUtil.matchAppModule(param.getModule(), "ce01_core")) return null;
    // beId comes from row 1 of the main table and forms the cache key with the module name, e.g.
    // module "m" and beId 5 give "m^v^5".
    long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
    String moduleName = param.getModule();
    ModuleStatusRef ref = (ModuleStatusRef)CawCache.getObject("erp_moduleStatusRef", moduleName +"^v^" + beId);
    // Modules without tracked references skip the rest, and returning null lets the save go on.
    if(ref == null || ref.getRefMap().size() == 0) return null;
    long tranId = param.getSqlEntity().getMainData().getLong(1, "id");
    // A zero id has no stored version to load, so no snapshot is put and the after check passes a
    // null old entity.
    if(tranId != 0) {
      SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
      if(curdEao != null) {
        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(tranId);
        SqlEntity entity = curdEao.loadEntity(readParam);
        if(entity != null) {
          // Serialized to JSON so the state read before the save reaches
          // updateModuleStatusByAutoSave through the param.
          param.getJsonParam().put("moduleStatusRefEntity", MacJSONUtil.objectToJson(entity));
        }
      }
    }
    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
  public CheckMsg updateModuleStatusByAutoSave(SeSaveParam param) {
    if(!MacUtil.matchAppModule(param.getModule(), "ce01_core")) return null;
    long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
    String moduleName = param.getModule();
    ModuleStatusRef ref = (ModuleStatusRef)CawCache.getObject("erp_moduleStatusRef", moduleName +"^v^" + beId);
    if(ref == null || ref.getRefMap().size() == 0) return null;
    SqlEntity oldEntity = null;
    // Without a snapshot oldEntity stays null, so the update sees only the new entity.
    if(param.getJsonParam().containsKey("moduleStatusRefEntity")) {
      oldEntity = MacJSONUtil.jsonToObject(param.getJsonParam().getString("moduleStatusRefEntity"), SqlEntity.class);
    }
    updateModuleStatus(oldEntity, param.getSqlEntity());
    return null;
  }

  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 9999)
  public CheckMsg prepareEntityForDelete(SeDeleteParam param) {
    if(!MacUtil.matchAppModule(param.getModule(), "ce01_core")) return null;
    String moduleName = param.getModule();
    // The delete param carries only the entity id, so beId is read from the database before the
    // cache key can be built.
    long beId = getBeId(moduleName, param.getEntityId());
    ModuleStatusRef ref = (ModuleStatusRef)CawCache.getObject("erp_moduleStatusRef", moduleName +"^v^" + beId);
    if(ref == null || ref.getRefMap().size() == 0) return null;
    SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
    if(curdEao != null) {
      SeReadParam readParam = new SeReadParam(moduleName);
      readParam.setEntityId(param.getEntityId());
      SqlEntity entity = curdEao.loadEntity(readParam);
      if(entity != null) {
        param.getJsonParam().put("moduleStatusRefEntity", MacJSONUtil.objectToJson(entity));
      }
    }
    return null;
  }

  @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
  public CheckMsg updateModuleStatusByDelete(SeDeleteParam param) {
    // Module and cache checks are not repeated here; in this class the key is written only by
    // prepareEntityForDelete, which has already passed them.
    if(param.getJsonParam().containsKey("moduleStatusRefEntity")) {
      SqlEntity entity = MacJSONUtil.jsonToObject(param.getJsonParam().getString("moduleStatusRefEntity"),SqlEntity.class);
      // A null new entity is what marks this update as a delete.
      if(entity != null) updateModuleStatus(entity, null);
    }
    return null;
  }

  /**
   * Returns 0 when the module is not BE-separate or no row has this id, so the cache key then ends
   * in "^v^0".
   */
  private long getBeId(String moduleName, long tranId) {
    long beId = 0L;
    if (MacUtil.isBESeparate(moduleName)) {
      StringBuilder sb = new StringBuilder();
      sb.append(" select beId ");
      sb.append(" from " + CawGlobal.getModule(moduleName).getMainTable());
      sb.append(" where id = " + tranId);
      SqlTable mainTable = CawDs.getSqlResult(sb.toString());
      if (mainTable != null && mainTable.size() > 0) {
        beId = mainTable.getLong(1, "beId");
      }
    }
    return beId;
  }

  /**
   * The EJB updates the entity's own status first and then the statuses of related entities. If
   * the lookup fails, both updates are skipped silently. A void or unvoid runs it as well.
   */
  public static void updateModuleStatus(SqlEntity oldEntity, SqlEntity newEntity) {
    // On a failed lookup the stack trace is printed and msEJB stays null.
    ModuleStatusLocal msEJB = null;
    try {
      msEJB = JNDILocator.getInstance().lookupEJB("ce01_core/ModuleStatusEJB",
              ModuleStatusLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
    }
    // Without a user in context the updates run with uid 0.
    long uId = 0L;
    if(CawContext.getUser() != null) {
      uId = CawContext.getUser().getUid();
    }
    if(msEJB != null) {
      msEJB.autoUpdateItself(oldEntity, newEntity, uId);
      msEJB.autoUpdate(oldEntity, newEntity, uId);
    }
  }

}
