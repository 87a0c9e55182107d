/*
 * Reads and updates purchase-quotation entities through the entity CRUD service, and rebuilds the
 * per-vendor accessible-product cache. Both quotation methods use the module key "vqu". The read
 * returns the loaded entity or null. The save first checks that the original record loads, then
 * pushes each supplied entity as an update and collects the resulting messages. The cache path
 * takes a table of user ids and keeps the vendor users. For each one it replaces the vendor's rows
 * in venrnpaccesspro with the products its stored filter yields, then records a per-user status in
 * venrnpproscheusert, and finally bumps the revision counter on venrnpproschedule.
 */
package com.zaldator.erp.venrnp.ejb.eao.ext;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.venrnp.share.interfaces.local.VenrnpLocal;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_venrnp/venrnpEJB")
@Local(value = VenrnpLocal.class)
public class VenrnpEJB implements VenrnpLocal {

    /**
     * Entity CRUD service used both for the quotation load and for the per-entity updates.
     */
    @EJB
    CawEntityCurdAction curdEJB;

    /**
     * Bulk table writer for the cache rows; if injection leaves it null, initSqlTableCurd looks it
     * up through JNDI before use.
     */
    @EJB
    SqlTableCurdEAO     sqlTableCurd;

    @Override
    public SqlEntity readPurchaseQuotation(long id) {
        // Non-positive ids are rejected without a service call, so callers get null both for bad
        // ids and for records that fail to load.
        if(id <= 0) return null;
        String moduleName = "vqu";
        SqlEntity entity = null;

        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(id);
        EntityResult readEntity = curdEJB.loadEntity(readParam);

        if (readEntity != null && readEntity.getEntity() != null) {
            entity = readEntity.getEntity();
        }

        return entity;
    }

    @Override
    public List<CheckMsg> savePurchaseQuotation(long originalId, List<SqlEntity> entityList) {
        List<CheckMsg> msgs = new ArrayList<CheckMsg>();
        String moduleName = "vqu";

        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(originalId);
        // The original quotation is loaded only to check that it exists; its content is not
        // compared or merged with the list.
        EntityResult readEntity = curdEJB.loadEntity(readParam);

        if (readEntity != null && readEntity.getEntity() != null) {
            // When the original exists but no entities are given, the method returns null rather
            // than an empty list, so callers must handle both.
            if(entityList == null || entityList.isEmpty()) return null;

            for (SqlEntity entity : entityList) {
                // Null entries are skipped silently and produce no message.
                if (entity == null) {
                    continue;
                }

                SeSaveParam saveParam = new SeSaveParam(moduleName);
                saveParam.setSqlEntity(entity);
                CheckResult saveResult = curdEJB.updateEntity(saveParam);

                // Messages from all entities are appended in list order into one list, so a
                // failure on one entity does not stop later updates.
                if (saveResult != null) {
                    for (CheckMsg msg : saveResult.getMsgs()) {
                        msgs.add(msg);
                    }
                }
            }
        } else {
            // When the original cannot be loaded, nothing is saved and a single failed message,
            // built from the localized key, is returned.
            String errorMess = "ce01_venrnp.saveBeforeGenPurQuot";
            String error = CawGlobal.getMess(errorMess);
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, error);
            msg.setInfo_desc(error);
            msg.setPass(false);
            msgs.add(msg);
        }

        return msgs;
    }
    
    @Override
    public long getAccessProCacheScheduleId(){
        StringBuilder sb = new StringBuilder();
        sb.append("select * from venrnpproschedule");
        // Only the first row's id is used, since SqlTable rows are indexed from 1; 0 is returned
        // when the table is missing or empty.
        SqlTable table = CawDs.getSqlResult(sb.toString());
        if(table!=null&&table.size()>0){
            return table.getLong(1, "id");
        }
        return 0;
    }
    
    // Rebuilds the accessible-product cache of each vendor user and records the outcome per user.
    @Override
    public boolean runAccessProCacheSchedule(SqlTable srcUser,String srcField){
        if(srcUser!=null&&srcUser.size()>0){
            // Ids are de-duplicated in first-seen order: column values 5, 3, 5 give the list 5, 3
            // and the clause "id in (5,3)".
            List<Long> userIds = ListLib.newList();
            for(int row : srcUser){
                long id = srcUser.getLong(row, srcField);
                if(!userIds.contains(id)){
                    userIds.add(id);
                }
            }
            StringBuilder sb = null;
            StringBuilder userStr = new StringBuilder();
            for(Object id : userIds){
                if(StringLib.isNotEmpty(userStr.toString())){
                    userStr.append(",");
                }
                userStr.append(ConvertLib.toLong(id));
            }
            sb = new StringBuilder();
            sb.append(" select * from user");
            sb.append(" where id in ("+userStr.toString()+")");
            SqlTable user = CawDs.getSqlResult(sb.toString());
            // An empty input table, or no matching users, counts as success and returns true
            // without touching the revision counter.
            if(user!=null&&user.size()>0){
                initSqlTableCurd();
                boolean isUpdate = false;
                for(int row : user){
                    boolean isVenUser = user.getBoolean(row, "venrnpVenUser");
                    // Users not flagged as vendor users are passed over and get no status update.
                    if(!isVenUser){
                        continue;
                    }
                    String tableName = "venrnpaccesspro";
                    long userId = user.getLong(row, "id");
                    long venId = user.getLong(row, "venrnpVendor");
                    String message = "core.success";
                    try{
                        sb = new StringBuilder();
                        // Old cache rows are removed per vendor, not per user, so two vendor users
                        // of the same vendor each rewrite the same rows and the last one processed
                        // wins.
                        sb.append("delete from "+tableName+" where venId = "+venId);
                        CawDs.runUpdate(sb.toString());
                        String proCond = user.getString(row, "venrnpProCond");
                        FilterGroupDto proFilterData = new FilterGroupDto();
                        // An empty stored condition leaves an empty filter group, which adds no
                        // extra conditions to the product search.
                        if(StringLib.isNotEmpty(proCond)){
                            proFilterData = MacJSONUtil.jsonToObject(proCond, FilterGroupDto.class);
                        }
                        StParameter stParam = new StParameter();
                        stParam.setStSearch("pro");
                        // With access checking on, the product list is limited to what the search
                        // service allows for the current context user, on top of the stored
                        // filter.
                        stParam.setCheckAccess(true);
                        stParam.getAppendConds().addAll(StLookupLib.filter2Cond(proFilterData));
                        SearchResult searchResult = MacEJBLib.getSearchEJB().searchData(stParam);
                        SqlTable pro = searchResult.getResultTable();
                        // A null result table skips straight to the next user and bypasses the
                        // status update below, so this user's lastCacheTime and status stay
                        // unchanged.
                        if(pro==null){
                            continue;
                        }
                        List<SortField> sortFields = new ArrayList<>();
                        SortField sortField = new SortField();
                        sortField.setFieldName("id");
                        sortField.setAscending(true);
                        sortFields.add(sortField);
                        // Sorting by id ascending makes the rows save in product-id order.
                        SqlTableLib.sort(sortFields, pro);
                        List<String> fields = ListLib.newList();
                        fields.add("venId");
                        fields.add("proId");
                        SqlTable tempProTable = new SqlTable();
                        tempProTable.addField(new SqlTableField("venId", Long.class));
                        tempProTable.addField(new SqlTableField("proId", Long.class));
                        for (int i = 1; i <= pro.size(); i++) {
                            long proId = pro.getLong(i, "id");
                            // Non-positive product ids are left out, so a search returning ids 7,
                            // 0, 9 yields the pairs (venId, 7) and (venId, 9).
                            if (proId > 0) {
                                int rowIndex = tempProTable.addRow();
                                tempProTable.setLong(rowIndex, "venId", venId);
                                tempProTable.setLong(rowIndex, "proId", proId);
                            }
                        }
                        StUpdateParam param = new StUpdateParam();
                        param.setTableName(tableName);
                        param.setData(tempProTable);
                        param.setFields(fields);
                        sqlTableCurd.save(param);
                    }catch(Exception e){
                        CawLog.error(e);
                        message = "failed";
                    }
                    // The status write runs in its own try so that a failed rebuild is still
                    // recorded; a failure of the write itself is only logged.
                    try{
                        sb = new StringBuilder();
                        sb.append(" update venrnpproscheusert");
                        sb.append(" set lastCacheTime = NOW(),status = '"+message+"'");
                        sb.append(" where userId = "+userId);
                        CawDs.runUpdate(sb.toString());
                        isUpdate = true;
                    }catch(Exception e){
                        CawLog.logException(e);
                    }
                }
                // The revision counter on every schedule row is bumped once per run, after all
                // users, whether or not any user succeeded.
                try{
                    sb  = new StringBuilder();
                    sb.append("update venrnpproschedule set iRev = iRev + 1");
                    CawDs.runUpdate(sb.toString());
                }catch(Exception e){
                    CawLog.logException(e);
                }
                // True when at least one user's status row was updated; false when none were,
                // including when no user was a vendor user.
                return isUpdate;
            }else{
                return true;
            }
        }else{
            return true;
        }
    }

    private void initSqlTableCurd() {
        // A failed lookup is only logged, and the field stays null.
        if (sqlTableCurd == null) {
            try {
                sqlTableCurd = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
            } catch (Exception e) {
                CawLog.logException(e);
            }
        }
    }
}
