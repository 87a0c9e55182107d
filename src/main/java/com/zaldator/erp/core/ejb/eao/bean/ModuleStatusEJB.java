/*
 * Computes status-field values for transaction records from prioritized configuration rows and
 * writes them to the records' main tables. manualUpdate re-evaluates one field of one record.
 * autoUpdateItself reacts to an entity change by recomputing the changed record's own status
 * fields, and autoUpdate recomputes the fields of other modules' records that reference it. The
 * two auto paths share updateModuleField, and every path decides each row through checkCurStatus.
 * checkCurStatus first applies the row's module filter through searchEJB and then asks a helper
 * class, named by the status, for the final answer.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.lib.EaoLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.ModuleStatusHelper;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.ModuleStatusLocal;
import com.zaldator.erp.core.share.interfaces.restful.ModuleStatusRestful;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.modulestatus.AutoUpdateInfo;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatus;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionField;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusOptionStatus;
import com.zaldator.erp.core.share.meta.modulestatus.ModuleStatusRef;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.ModuleStatusUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/ModuleStatusEJB")
@Local({ModuleStatusLocal.class, ModuleStatusRestful.class})
public class ModuleStatusEJB implements ModuleStatusLocal, ModuleStatusRestful {

    // Used only by checkCurStatus, to test whether one record passes a configuration row's module
    // filter.
    @EJB
    protected MacSearchLocal searchEJB;

    /**
     * 功能：手動更新狀態欄位
     * 返回：
     *      1. long：       更新後的狀態id
     */
    public long manualUpdate(long beId, String tranType, long tranId, String chkField, long curStatus, long confId) {
        
        // Starts from curStatus, so every early return leaves the caller with the status the
        // record already holds.
        long updateStatusId = curStatus;
        
        // If the module type has no status definition or does not define chkField, nothing is
        // evaluated and curStatus comes back unchanged.
        ModuleStatus moduleStatus = ModuleStatusUtil.getModuleStatus(tranType);
        if (moduleStatus == null || !moduleStatus.isFieldExists(chkField))
            return updateStatusId;
        ModuleStatusOptionField field = moduleStatus.getField(chkField);
        
        // A missing or empty configuration also returns curStatus unchanged. Only a configuration
        // with rows, none of which match, clears the status below.
        SqlTable confTable = ModuleStatusUtil.getConfDetailTable(confId);
        if(confTable == null || confTable.size() <= 0)
            return updateStatusId;
        
        boolean chkStatus = false;
        // Rows are evaluated from the highest priority down, as the configuration lists them, and the
        // first matching row wins: a completed status is checked before the partial one it includes.
        MacSqlTableLib.changeOrder(confTable, "priority", false);
        for(int rec : confTable) {
            
            // Each row is checked in turn against the record, using its enabled flag, its filter
            // and its helper.
            chkStatus = checkCurStatus(confTable, rec, beId, tranType, tranId, field);
            if (chkStatus) {
                
                updateStatusId = confTable.getLong(rec, "statusId");
                break;
            }
        }
        
        // When no row matches, the status becomes 0. Example: with curStatus 5 and no matching
        // row, 0 differs from 5, so 0 is written below.
        if(!chkStatus)
            updateStatusId = 0;
        
        // Writes only on a change, so an unchanged status bumps no revision and adds no mirror
        // statement.
        if(updateStatusId != curStatus) {
            
            // With no user in the context, lastModifyUid is stored as 0.
            long uId = 0;
            if(CawContext.getUser() != null)
                uId = CawContext.getUser().getUid();
            
            Module tranModule = CawGlobal.getModule(tranType);
            StringBuilder sb = new StringBuilder();
            // Reads the current revision into the session variable @iRev before the update
            // increments it, so the EaoLib statement in the same batch gets the pre-update
            // revision.
            sb.append(" select iRev into @iRev ");
            sb.append(" from " + tranModule.getMainTable() + " where id = " + tranId);
            sb.append(";");
            sb.append(EaoLib.getInsertMirSql(tranModule, tranId, "@iRev", null));
            // One statement bumps iRev, sets the status field and stamps the modification time and
            // user.
            sb.append(" update " + tranModule.getMainTable());
            sb.append(" set iRev = iRev + 1");
            sb.append(" , " + chkField + " = " + updateStatusId);
            sb.append(" , lastModifyDate = now()");
            sb.append(" , lastModifyUid = " + uId);
            sb.append(" where id = " + tranId);
            sb.append(";");
            
            // A failed update is logged and the current status is returned, as the record still
            // holds it, so callers show no status that was never stored.
            try {
                
                // The select, the mirror statement and the update are sent together in a single
                // runUpdate call.
                CawDs.runUpdate(sb.toString());
                
            } catch (Exception e) {
                
                CawLog.error(e.getMessage());
                updateStatusId = curStatus;
                
            }
        }
        
        return updateStatusId;
        
    }
    
    /**
     * 功能：判斷當前狀態
     *      1. 從manualUpdate執行
     *      2. 從updateModuleField執行
     * 返回：
     *      1. boolean：       是否符合該狀態
     */
    private boolean checkCurStatus(SqlTable confTable, int curRec, long beId, String tranType, long tranId, ModuleStatusOptionField field) {
        
        //is enabled
        if(!confTable.getBoolean(curRec, "enabled"))
            return false;
        
        // An empty filter skips the search step, and the row is then decided by its status helper
        // alone.
        String moduleFilter = confTable.getValueStr(curRec, "moduleFilter");
        if(!MacUtil.isEmptyFilter(moduleFilter)) {
            
            // The row's JSON filter becomes search conditions, and an id = tranId condition is
            // added. The search then returns the record only if that record satisfies the filter.
            List<FormatCond> appendConds = StLookupLib.filter2Cond(MacJSONUtil.jsonToObject(moduleFilter, FilterGroupDto.class));
            // If the filter converts to null, it is not applied and checking continues.
            if (appendConds != null) {

                appendConds.add(MacUtil.simpleCond("id", "=", tranId + ""));

                SqlTable chkTable = searchEJB.searchData(beId, tranType, null, appendConds);

                // The record failing the filter means this row does not match.
                if (chkTable == null || chkTable.size() == 0)
                    return false;
            }
        }
        
        // Stays false when the row names a status the field lacks, or when the helper cannot be
        // created.
        boolean checkStatus = false;
        String fieldStatus = confTable.getValueStr(curRec, "fieldStatus");
        ModuleStatusOptionStatus status = field.getStatus(fieldStatus);
        if(status != null) {
            
            String statusOption = confTable.getValueStr(curRec, "statusOption");
            String refModules = status.getRefModules();//check cross module
            
            ModuleStatusHelper helper = null;
            try {
                
                // A new helper is created through its no-arg constructor on every call. A failure
                // is logged and leaves helper null.
                helper = (ModuleStatusHelper) status.getHelper().newInstance();
                
            } catch (Exception e) {
                
                CawLog.error(e.getMessage());
                
            }
            
            if(helper != null) 
                checkStatus = helper.manualUpdate(beId, tranType, tranId, field.getFieldName(), status.getStatusName(), refModules, statusOption);
        }
        
        return checkStatus;
    }
    
    /**
     * 功能：自動更新自己
     */
    @Override
    public void autoUpdateItself(SqlEntity oldEntity, SqlEntity newEntity, long uId) {

        // With no new entity, nothing is recomputed.
        if(newEntity != null) {
            
            // beId is read from the first row of the entity's main data.
            long beId = newEntity.getMainData().getLong(1, "beId");
            String tranType = newEntity.getModuleType();
            if(!StringLib.isEmpty(tranType)) {
                
                ModuleStatusRef sr = ModuleStatusUtil.getModuleStatusRef(tranType, beId);
                // Proceeds only if the module's reference map lists the module itself, that is, if
                // some of its own status fields depend on its own data.
                if(sr != null && sr.getRefMap().containsKey(tranType)) {
                    
                    Map<String, Long> fieldMap = sr.getRefMap().get(tranType);

                    Map<String, AutoUpdateInfo> updateMap = new HashMap<>();
                    String mainTableName = newEntity.getMainTableName();
                    
                    // tranType is passed as both the changed module and the referencing module, so
                    // the check in updateModuleField passes through its tranType.equals(refModule)
                    // case.
                    updateModuleField(beId, tranType, tranType, fieldMap, oldEntity, newEntity, updateMap);
                    
                    // Unlike manualUpdate, these plain updates bump no iRev, insert no mirror and
                    // do not touch lastModifyDate or lastModifyUid.
                    if(updateMap.size() > 0) {
                        
                        StringBuilder sb = new StringBuilder();
                        for(AutoUpdateInfo info : updateMap.values()) {

                            // Every collected key belongs to tranType, so each statement targets
                            // the new entity's main table.
                            sb.append(" update " + mainTableName);
                            sb.append(" set " + info.getFieldName() + " = " + info.getStatusId());
                            sb.append(" where id = " + info.getTranId());
                            sb.append(";");
                            
                        }
                        
                        try {
                            
                            // All statements go in one call, and a failure is logged without being
                            // rethrown.
                            CawDs.runUpdate(sb.toString());
                            
                        } catch (Exception e) {
                            
                            CawLog.error(e.getMessage());
                            
                        }
                        
                    }
                }
            }
        }
    }
    
    /**
     * 功能：自動更新別人
     */
    @Override
    @Asynchronous
    public void autoUpdate(SqlEntity oldEntity, SqlEntity newEntity, long uId) {
        
        // Type and beId come from the old entity when one exists, and from the new entity only
        // when there is no old one.
        long beId = 0;
        String tranType = "";
        
        if (oldEntity != null) {
            
            tranType = oldEntity.getModuleType();
            beId = oldEntity.getMainData().getLong(1, "beId");
            
        } else if (newEntity != null) {
            
            tranType = newEntity.getModuleType();
            beId = newEntity.getMainData().getLong(1, "beId");
        }
        
        if(!StringLib.isEmpty(tranType)) {
            
            ModuleStatusRef sr = ModuleStatusUtil.getModuleStatusRef(tranType, beId);
            if (sr == null)
                return;
            
            Map<String, AutoUpdateInfo> updateMap = new HashMap<>();
            Map<String, Map<String, Long>> rm = sr.getRefMap();

            // Walks every module whose status fields reference tranType.
            for (String refModule : rm.keySet()) {
                
                // The module's own fields are left to autoUpdateItself.
                if (refModule.equals(tranType))
                    continue;
                
                updateModuleField(beId, tranType, refModule, rm.get(refModule), oldEntity, newEntity, updateMap);
                
            }
            
            // Collected entries are grouped by module key, so each group yields one select and at
            // most one update.
            if (updateMap.size() > 0) {

                // 按單據分組
                Map<String, List<AutoUpdateInfo>> tranMap = new HashMap<>();
                
                for (AutoUpdateInfo info : updateMap.values()) {

                    List<AutoUpdateInfo> infoList = tranMap.get(info.getModuleKey());
                    if (infoList == null)
                        infoList = new ArrayList<>();
                    infoList.add(info);
                    tranMap.put(info.getModuleKey(), infoList);
                }
                
                for (String moduleKey : tranMap.keySet()) {
                    
                    List<AutoUpdateInfo> infoList = tranMap.get(moduleKey);
                    // The module and record id are taken from the group's first entry and used for
                    // every field in the group.
                    Module module = CawGlobal.getModule(infoList.get(0).getTranType());
                    if (module == null)
                        continue;
                    
                    long tranId = infoList.get(0).getTranId();
                    String mainTableName = module.getMainTable();
                    
                    // Reads the current iRev and every field in the group, so a record whose
                    // fields already hold the computed values is not written.
                    StringBuilder sql = new StringBuilder();
                    sql.append(" select iRev");
                    for(AutoUpdateInfo info : infoList) 
                        sql.append("," + info.getFieldName());
                    sql.append(" from " + mainTableName);
                    sql.append(" where id = " + tranId);
                    
                    SqlTable chkTable = CawDs.getResult(sql.toString());
                    if (chkTable != null && chkTable.size() > 0) {

                        String iRev = chkTable.getValueStr(1, "iRev");

                        boolean updateStatus = false;
                        for (AutoUpdateInfo info : infoList) {

                            // A single differing field is enough to rewrite the record. Example:
                            // computed values 3 and 7 against stored 3 and 4 trigger an update.
                            if (info.getStatusId() != chkTable.getLong(1, info.getFieldName())) {

                                updateStatus = true;
                                break;
                            }
                        }

                        if (updateStatus) {

                            StringBuilder sb = new StringBuilder();
                            // Here the revision just read is passed as a literal, where
                            // manualUpdate uses the @iRev session variable.
                            sb.append(EaoLib.getInsertMirSql(module, tranId, iRev, null));
                            sb.append(" update " + mainTableName);
                            sb.append(" set iRev = iRev + 1");
                            
                            // Every field in the group is set, including those that already held
                            // their value.
                            for (AutoUpdateInfo info : infoList) 
                                sb.append(" , " + info.getFieldName() + " = " + info.getStatusId());
                            
                            sb.append(" , lastModifyDate = now()");
                            sb.append(" , lastModifyUid = " + uId);
                            sb.append(" where id = " + tranId);
                            sb.append(";");

                            try {

                                CawDs.runUpdate(sb.toString());

                            } catch (Exception e) {

                                // A failure for one record is logged, and the remaining groups are
                                // still processed.
                                CawLog.error(e.getMessage());

                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 功能：收集需要更新的狀態欄位至updateMap
     */
    private void updateModuleField(long beId, String tranType, String refModule, Map<String, Long> fieldMap, SqlEntity oldEntity, SqlEntity newEntity, Map<String, AutoUpdateInfo> updateMap) {
        
        // For each referencing field, every enabled configuration row is tried from the highest
        // priority down, as in manualUpdate; the first row that matches a given record claims its
        // key, and later rows skip that record.
        for (String refField : fieldMap.keySet()) {
            
            // The status field definition is looked up on the referencing module, because the
            // referencing record is the one being evaluated.
            ModuleStatusOptionField field = ModuleStatusUtil.getStatusField(refModule, refField);
            
            long confId = fieldMap.get(refField);
            SqlTable confTable = ModuleStatusUtil.getConfDetailTable(confId);
            MacSqlTableLib.changeOrder(confTable, "priority", false);
            for(int rec : confTable) {
                
                if(!confTable.getBoolean(rec, "enabled"))
                    continue;
                
                String statusName = confTable.getValueStr(rec, "fieldStatus");
                String statusOption = confTable.getValueStr(rec,"statusOption");
                // Resolves the row's status on the referencing module's field. An unknown status
                // skips the row.
                ModuleStatusOptionStatus os = ModuleStatusUtil.getStatus(refModule, refField, statusName);
                // 引用模組包含tranType, 或更新自己
                if (os == null || !(os.getRefModules().contains(tranType) || tranType.equals(refModule)))
                    continue;
                
                ModuleStatusHelper helper = null;
                try {
                    
                    // Created the same way as in checkCurStatus. A failure is logged and the row
                    // is skipped.
                    helper = (ModuleStatusHelper) os.getHelper().newInstance();
                    
                } catch (Exception e) {
                    
                    CawLog.error(e.getMessage());
                    
                }
                
                if (helper != null) {

                    // The helper returns the ids of refModule records affected by the old-to-new
                    // change.
                    List<Long> tranList = helper.getRelatedTranList(oldEntity, newEntity, tranType, refModule, refField, statusName, statusOption);
                    if (tranList == null || tranList.size() <= 0)
                        continue;
                    // Duplicate ids are removed, and id 0 is skipped below.
                    tranList = removeDupItem(tranList);
                    
                    for (long refId : tranList) {
                        
                        if(refId == 0)
                            continue;
                        
                        // For example, module A, id 12 and field f give the key A^v^12^v^f. A key
                        // already present was claimed by an earlier row or field.
                        String key = refModule + "^v^" + refId + "^v^" + refField;
                        if(updateMap.containsKey(key))
                            continue;
                    
                        // The filter and the helper are applied to the referencing record, not to
                        // the changed entity.
                        boolean chkStatus = checkCurStatus(confTable, rec, beId, refModule, refId, field);
                        if(chkStatus) {
                            
                            // A record that matches no row gets no entry, so unlike manualUpdate,
                            // its status is not reset to 0.
                            updateMap.put(key, new AutoUpdateInfo(refModule, refId, refField, confTable.getLong(rec, "statusId")));
                        }
                    }
                }
            }
        }
    }    
    
    /**
     * 功能：去除重複的item
     */
    private List<Long> removeDupItem(List<Long> inList) {
        
        // Rebuilds the list in place from a HashSet. This loses the original order and modifies
        // the list the helper returned.
        HashSet h = new HashSet(inList);
        inList.clear();
        inList.addAll(h);
        return inList;
    }
    
}
