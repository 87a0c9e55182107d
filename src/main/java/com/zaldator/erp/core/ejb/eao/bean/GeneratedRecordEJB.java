/*
 * Copies one record into a new record of another menu's module. It reads the source, creates a
 * blank target, copies the mapped sub tables and the main row, fills reference fields from
 * jsonParam and clears identity fields before saving the target. The read and create steps may be
 * served from the entity cache as serialized JSON; otherwise they, and the save, go through the
 * injected entity CRUD bean. Every GenerateRecord implementation gets beforeCopyData before any
 * copying and beforeSaveRecord before saving, and any one returning false from beforeSaveRecord
 * stops the save.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.EntityCacheInfo;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.GenerateRecord;
import com.zaldator.erp.core.share.interfaces.local.GeneratedRecordLocal;
import com.zaldator.erp.core.share.interfaces.restful.GeneratedRecordRestful;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * Generated Record EJB
 */
@Stateless(name = "ce01_core/GeneratedRecordEJB")
@Local({GeneratedRecordLocal.class, GeneratedRecordRestful.class})
public class GeneratedRecordEJB implements GeneratedRecordLocal, GeneratedRecordRestful {

    // Entity CRUD bean used to load and create entities when the cache does not serve them, and
    // for every update.
    @EJB
    CawEntityCurdAction curdEJB;

    // Answers the new record's id on success, the first check message when validation fails, or an
    // error response otherwise. fromId must be a decimal number, since Long.parseLong throws
    // NumberFormatException for anything else.
    public Response wsXGenerateY(String fromMenu, String fromId, String toMenu, String jsonSubTables, String jsonParam) {
        List<GenerateRecord> interfacesList = MacUtil.getAllImplClassInstance(GenerateRecord.class.getName(), GenerateRecord.class);
        long fromEntityId = Long.parseLong(fromId);

        //--- read
        String fromModule = CawGlobal.getNavMenu(fromMenu).getModule();
        // Revision 0 is read, so the cache may serve the source.
        SqlEntity fromEntity = readEntity(fromModule, fromMenu, fromEntityId, 0, jsonParam);

        if (fromEntity == null) {
            return CheckMsgLib.createErrorResp(CawError.EMPTY_RESULT, "empty result");
        }
        //--- create target
        String toModule = CawGlobal.getNavMenu(toMenu).getModule();
        SqlEntity toEntity = create(toModule, toMenu, jsonParam);

        if (toEntity == null) {
            return CheckMsgLib.createErrorResp(CawError.EMPTY_RESULT, "cannot create empty entity");
        }
        for (GenerateRecord implClass : interfacesList) {
            implClass.beforeCopyData(fromEntity, toEntity, jsonParam);
        }

        //--- lines
        Map<String, String> subTables = JSON.parseObject(jsonSubTables, Map.class);
        if (subTables != null && subTables.size() > 0) {
            for (Map.Entry<String, String> table : subTables.entrySet()) {
                SqlTable fromSubData = fromEntity.getData(table.getKey());
                SqlTable toSubData = toEntity.getData(table.getValue());
                if (fromSubData == null || toSubData == null) {
                    CawLog.error("Table Data is empty : " + table.getKey());
                } else {
                    // Clearing first drops any rows the created target already held, so the target
                    // table ends up holding only the copied rows.
                    toSubData.clear();
                    SqlTableLib.append(toSubData, fromSubData);
                }
            }
            // The copied rows have their ids, header links, menu code, module and revision cleared so
            // they save as new rows of the new record.
            resetData(toEntity.getSubDatas().values());
        }

        SqlTable fromMainData = fromEntity.getMainData();
        SqlTable toMainData = toEntity.getMainData();
        // Copies row 1 by the source's field names, which also carries over the source's id,
        // viewCode and revision; those are cleared further down.
        SqlTableLib.copyRow(1, fromMainData, fromMainData.getFieldsName(), 1, toMainData, fromMainData.getFieldsName());

        if (!StringLib.isEmpty(jsonParam)) {
            try {
                JSONObject param = JSON.parseObject(jsonParam);
                String toRefField = param.getString("toRefField");
                // toRefField names the target field that receives the source id; when the key is
                // absent or names no field, nothing is linked.
                if (toMainData.isFieldExist(toRefField)) {
                    toMainData.setValue(1, toRefField, fromEntityId);
                    // and the module of the record it names, where the target keeps it (a purchase invoice's fromModule)
                    if (toMainData.isFieldExist("fromModule")) {
                        toMainData.setValue(1, "fromModule", fromModule);
                    }
                }
                if (param.containsKey("code")) {
                    toMainData.setString(1, "code", param.getString("code"));
                }

                // Both keys are needed, and then every row of the named target table gets the
                // source id in the named field.
                if (param.containsKey("toMainFooter") && param.containsKey("toMainFooterRefField")) {
                    SqlTable toMainFooter = toEntity.getData(param.getString("toMainFooter"));
                    String refField = param.getString("toMainFooterRefField");
                    if (toMainFooter != null && toMainFooter.isFieldExist(refField)) {
                        for (int i = 1; i <= toMainFooter.size(); i++) {
                            toMainFooter.setValue(i, refField, fromEntityId);
                        }
                    }
                }
            } catch (Exception e) {
                return CheckMsgLib.createExcepResp(e, e.getMessage());
            }

        }
        // Clearing id makes saveEntity leave the entity id unset, so the save creates a new
        // record.
        toMainData.setValue(1, "id", 0);
        toMainData.setValue(1, "viewCode", "");
        toMainData.setValue(1, "ce01MenuCode", "");
        toMainData.setValue(1, "ce01Module", "");
        toMainData.setValue(1, "iRev", 0);

        boolean canUpdate = true;
        for (GenerateRecord implClass : interfacesList) {
            if(!implClass.beforeSaveRecord(fromEntity, toEntity, jsonParam)){
                canUpdate = false;
                break;
            }
        }

        if(canUpdate) {
            CheckResult result = saveEntity(toModule, toMenu, toEntity, jsonParam);
            if (result != null) {
                if (result.isPass()) {
                    return Response.ok(result.getEntityId()).build();
                } else {
                    // Only the first message of a failed check is returned.
                    return CheckMsgLib.returnCheckMsg(result.getMsgs().get(0));
                }
            }
        }

        // Reached when a hook vetoed the save or saveEntity returned null.
        return CheckMsgLib.createErrorResp(CawError.FAILED_SAVE, "Cannot Generate" + CawGlobal.getMess(CawGlobal.getNavMenu(toMenu).getMessCode()));
    }

    // Runs over every sub table of the target, not only the copied ones, and skips null tables.
    private void resetData(Collection<SqlTable> tables) {
        for (SqlTable table : tables) {
            if (table != null) {
                for (int i = 1; i <= table.size(); i++) {
                    table.setValue(i, "id", 0);
                    table.setValue(i, "hId", 0);
                    table.setValue(i, "ce01MenuCode", "");
                    table.setValue(i, "ce01Module", "");
                    table.setValue(i, "iRev", 0);
                }
            }
        }
    }

    // Returns a blank entity for the module, or null when jsonParam is not valid JSON.
    private SqlEntity create(String module, String menuCode, String jsonParam) {
        SeCreateParam param = new SeCreateParam(module);
        param.setMenuCode(menuCode);
        // The entity cache is used only when no jsonParam is given, or when jsonParam does not contain
        // "skip_entity_cache", and the module enables caching.
        boolean useCache = true;

        if(!StringLib.isEmpty(jsonParam)) {
            try {
                param.setJsonParam(JSON.parseObject(jsonParam));
            } catch (Exception e) {
                CawLog.logException(e);
                return null;
            }

            if (param.getJsonParam().containsKey("skip_entity_cache")) {
                useCache = false;
            }
        }

        if(useCache) {
            Module moduleInfo = param.getModuleInfo();
            if(moduleInfo == null || !moduleInfo.isUseCache()) {
                useCache = false;
            }
            if(useCache) {
                // Blank entities share the key module + ".0", such as "mod.0". Parsing the cached
                // JSON yields a fresh entity on each call, so callers may change it.
                String key = module + "." + 0;
                EntityCacheInfo eci = (EntityCacheInfo) CawCache.getObject("com.zaldator.core.share.entity", key);
                if(eci != null) {
                    String entityStr = eci.getEntityStr();
                    if (!StringLib.isEmpty(entityStr)) {
                        return JSON.parseObject(entityStr, SqlEntity.class);
                    }
                }
            }
        }

        EntityResult result = curdEJB.createEntity(param);
        if (result.getEntity() != null) {
            // The newly created entity is serialized and cached only when caching stayed enabled,
            // so later calls skip createEntity.
            String entityStr = JSON.toJSONString(result.getEntity());
            if (useCache && !StringLib.isEmpty(entityStr)) {
                String key = module + "." + 0;
                EntityCacheInfo eci = new EntityCacheInfo();
                eci.setModule(module);
                eci.setEntityStr(entityStr);
                CawCache.putObject("com.zaldator.core.share.entity", key, eci);
            }
        }
        return result.getEntity();
    }

    // Loads the source entity. The cache key is module + "." + id, such as "mod.42", and the cache
    // is used only for revision 0 when enabled; a loaded entity is not written back to the cache.
    private SqlEntity readEntity(String module, String menu, long fromId, int fromIRev, String jsonParam) {
        SeReadParam param = new SeReadParam(module);
        param.setMenuCode(menu);
        param.setEntityId(fromId);
        param.setIrev(fromIRev);
        boolean useCache = true;

        if(!StringLib.isEmpty(jsonParam)) {
            try {
                param.setJsonParam(JSON.parseObject(jsonParam));
            } catch (Exception e) {
                CawLog.logException(e);
                return null;
            }

            if (param.getJsonParam().containsKey("skip_entity_cache")) {
                useCache = false;
            }
        }
        if (fromIRev != 0) {
            useCache = false;
        }
        if(useCache) {
            Module moduleInfo = param.getModuleInfo();
            if(moduleInfo == null || !moduleInfo.isUseCache()) {
                useCache = false;
            }

            if(useCache) {
                String key = module + "." + fromId;
                EntityCacheInfo eci = (EntityCacheInfo) CawCache.getObject("com.zaldator.core.share.entity", key);
                if(eci != null) {
                    String entityStr = eci.getEntityStr();
                    if (!StringLib.isEmpty(entityStr)) {
                        return JSON.parseObject(entityStr, SqlEntity.class);
                    }
                }
            }
        }

        EntityResult result = curdEJB.loadEntity(param);
        return result.getEntity();
    }

    // Saves only when the entity's module type equals the module. A mismatch, or a jsonParam that
    // fails to parse, returns null, which the caller reports as a failed save.
    private CheckResult saveEntity(String module, String menuCode, SqlEntity entity, String jsonParam) {
        if (entity != null && module.equals(entity.getModuleType())) {
            SeSaveParam param = new SeSaveParam(module);
            param.setMenuCode(menuCode);
            param.setSqlEntity(entity);
            // A positive id marks an existing record to update; with id 0, no entity id is set.
            long thisEntityId = entity.getMainData().getLong(1, "id");
            if (thisEntityId > 0) {
                param.setEntityId(thisEntityId);
            }
            if (!StringLib.isEmpty(jsonParam)) {
                try {
                    param.setJsonParam(JSON.parseObject(jsonParam));
                } catch (Exception e) {
                    CawLog.logException(e);
                    return null;
                }
            }
            return curdEJB.updateEntity(param);
        }

        return null;
    }

}
