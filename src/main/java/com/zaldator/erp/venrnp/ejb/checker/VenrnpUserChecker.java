/*
 * Runs entity checks around saving a user record flagged as a vendor portal user (venrnpVenUser).
 * Before the save, the checks verify the required vendor settings, require all role rows to share
 * one business entity, and reject identity values already used by another vendor user of that
 * entity. They also append the vendor access row and role row the user needs. After the save, they
 * refresh the user's vendor cache, raise a cluster event, and keep the user listed in the
 * product-cache scheduler record exactly while the flag is set. Each method is selected by its
 * @EntityCheck annotation, and a non-null CheckMsg carries the problem found.
 */
package com.zaldator.erp.venrnp.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.venrnp.ejb.VenrnpCacheLib;
import com.zaldator.erp.venrnp.share.util.VenrnpUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.rnbase.share.message.RnbaseError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VenrnpUserChecker {

    /**
     * Collects every missing vendor setting into one REQUIRED_FIELD message, with one locator per
     * empty field, so all gaps are reported together. Entities without a user row, and users
     * without the vendor flag, pass.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -1)
    public CheckMsg checkRequiredField(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        if(entity == null)return null;

        SqlTable user = entity.getData("user");
        if(user != null && user.size() > 0){
            // Only row 1 is read, so the user table is treated as a single header record.
            boolean isVenUser = user.getBoolean(1,"venrnpVenUser");
            if(!isVenUser)return null;
            CheckMsg requiredMsg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "module.required");
            long venId = user.getLong(1,"venrnpVendor");
            // An id counts as unset when it is zero or negative; for example, venrnpVendor 0 adds
            // a locator for user.venrnpVendor.
            if(venId <= 0L){
                MsgLocator l = new MsgLocator("user", "venrnpVendor");
                requiredMsg.getLocators().add(l);
            }

            long venBeId = user.getLong(1, "venrnpBeId");
            if(venBeId <= 0L){
                MsgLocator l = new MsgLocator("user", "venrnpBeId");
                requiredMsg.getLocators().add(l);
            }

            long venRoleId = user.getLong(1, "venrnpRoleId");
            if(venRoleId <= 0L){
                MsgLocator l = new MsgLocator("user", "venrnpRoleId");
                requiredMsg.getLocators().add(l);
            }

            // defStaffId lives in the useroption table, so its locator names useroption rather
            // than user.
            SqlTable useroption = entity.getData("useroption");
            long defStaffId = useroption.getLong(1, "defStaffId");
            if(defStaffId <= 0L){
                MsgLocator l = new MsgLocator("useroption", "defStaffId");
                requiredMsg.getLocators().add(l);
            }
            // No locators means every required value was present, so the method returns null and
            // the save goes on.
            if(requiredMsg.getLocators().size() > 0)return requiredMsg;
        }
        return null;
    }

    /**
     * A vendor user must have at least one userrole row, and all of those rows must carry the same
     * beId. An empty role table or rows in two entities fails the save with a localized message.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1)
    public CheckMsg checkUniqueAccessBeId(SeSaveParam param) {
        CheckMsg msg = null;
        SqlTable user = param.getSqlEntity().getData("user");
        if(user != null && user.size() > 0){
            boolean isVenUser = user.getBoolean(1,"venrnpVenUser");
            if(!isVenUser)return null;
            SqlTable userrole = param.getSqlEntity().getData("userrole");
            if(userrole != null && userrole.size() > 0){
                boolean hasMutiBE = false;
                long currentBeId = userrole.getLong(1, "beId");
                // Each row is compared with row 1's beId; for example, beIds 5, 5, 7 stop at the
                // third row and flag multiple entities.
                for(int i=1; i<=userrole.size(); i++){
                    long beId = userrole.getLong(i, "beId");
                    if(currentBeId != beId){
                        hasMutiBE = true;
                        break;
                    }
                }
                if(hasMutiBE){
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_venrnp.error.vendorUserMutiBE"));
                    return msg;
                }
            } else {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_venrnp.error.vendorUserEmptyBE"));
                return msg;
            }
        }
        return null;
    }

    /**
     * Rejects the save when another vendor user in the same business entity already holds the same
     * value in any field that the entity's vendor portals list as a login field. The beId is taken
     * from role row 1, which checkUniqueAccessBeId (order 1) requires to match every other row.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 2)
    public CheckMsg checkUniqueIdentity(SeSaveParam param) {
        CheckMsg msg = null;
        SqlTable user = param.getSqlEntity().getData("user");
        if(user != null && user.size() > 0){
            boolean isVenUser = user.getBoolean(1,"venrnpVenUser");
            if(!isVenUser)return null;
            SqlTable userrole = param.getSqlEntity().getData("userrole");
            if(userrole != null && userrole.size() > 0){
                // The current user's id is excluded from matches, so re-saving an existing user
                // does not conflict with itself.
                long curUserId = user.getLong(1,"id");
                long beId = userrole.getLong(1,"beId");
                // A beId of 0 gives no entity to compare against, so the check passes.
                if( beId == 0L) return null;
                StringBuilder sb = new StringBuilder();
                // Reads the distinct field names from login lists whose portal belongs to this
                // beId, has portalStatus '3' and has type 'ven'.
                sb.append("select distinct field from rnptloginqlist as a, rnportalqlist as b").append(" ");
                sb.append("where a.hId = b.id").append(" ");
                sb.append("and b.beId = "+beId).append(" ");
                sb.append("and b.portalStatus = '3'").append(" ");
                sb.append("and b.type = 'ven'");
                List<SqlTable> mTables = CawDs.getSqlResults(sb.toString());
                SqlTable myPortalFooter = mTables.get(0);
                if(myPortalFooter!= null && myPortalFooter.size()>0){
                    // These lists gather, without duplicates, the conflicting user ids and the
                    // fields they conflict on, across all portal fields.
                    List<Long> userIdList = new ArrayList<>();
                    List<String> fieldList = new ArrayList<>();
                    // The data-dictionary columns of user supply each field's type, which decides
                    // how a plain field is quoted.
                    DdTable dd= CawGlobal.getDDTable("user");
                    Map<String, DdColumn> cols = dd.getColumn();
                    for(int i=1; i<= myPortalFooter.size(); i++){
                        String fieldname = myPortalFooter.getString(i,"field");
                        // A field missing from the user table, or holding null or an empty string,
                        // is skipped, so blank values never count as duplicates.
                        Object curFieldValue = user.isFieldExist(fieldname) ? user.getValue(1,fieldname) : null;
                        DdColumn col = cols.get(fieldname);
                        if(curFieldValue == null || curFieldValue.equals("")){
                            continue;
                        }
                        String mysqlCond = "";
                        // Phone numbers are compared as country code, area code and number joined
                        // into one string. The same local number under a different country code is
                        // therefore not a duplicate.
                        if(fieldname.equals("tel")){
                            Object relatedFieldVal1 = user.getValue(1,"telCountry");
                            Object relatedFieldVal2 = user.getValue(1,"telArea");
                            mysqlCond = "and CONCAT(a.telCountry, a.telArea, a."+fieldname+") = " + "'" + escapeSql(relatedFieldVal1) + escapeSql(relatedFieldVal2) + escapeSql(curFieldValue)+"'";
                        } else if(fieldname.equals("mobile")){
                            Object relatedFieldVal1 = user.getValue(1,"mobileCountry");
                            mysqlCond = "and CONCAT(a.mobileCountry, a."+fieldname+") = " + "'" + escapeSql(relatedFieldVal1) + escapeSql(curFieldValue)+"'";
                        } else{
                            // Other fields are quoted as text when the dictionary type is varchar;
                            // otherwise sqlLiteral decides the quoting.
                            mysqlCond = "and a."+fieldname+" = " + (col.getType().equals("varchar") ? "'"+escapeSql(curFieldValue)+"'":sqlLiteral(curFieldValue));
                        }
                        sb = new StringBuilder();
                        // Matches other vendor users (id not the current one and not 0) that have
                        // a role in the same beId and a non-empty equal value. The join on
                        // userrole can return one user several times, which the contains checks
                        // absorb.
                        sb.append("select a.id as refuserId, a."+fieldname+" ");
                        sb.append("from user as a, userrole as b ");
                        sb.append("where a."+fieldname+" != '' and a.venrnpVenUser = 1 and a.id = b.hId ");
                        sb.append("and b.beId = "+beId+" and a.id != "+curUserId+" and a.id != 0 ");
                        sb.append(mysqlCond);
                        String mysql = sb.toString();
                        List<SqlTable> myTables = CawDs.getSqlResults(mysql);
                        SqlTable myTable = myTables.get(0);
                        if(myTable != null && myTable.size()>0){
                            for(int j=1; j<=myTable.size(); j++){
                                Long refuserId = myTable.getLong(j,"refuserId");
                                if(!userIdList.contains(refuserId)) userIdList.add(refuserId);
                                if(!fieldList.contains(fieldname)) fieldList.add(fieldname);
                            }
                        }
                    }
                    // When any conflict was found, a second query reads the conflicting users' ids
                    // and field values, with phone fields joined as above, to attach to the
                    // message.
                    if(!userIdList.isEmpty() && !fieldList.isEmpty()){
                        String sqlUserIdList = "";
                        for(Long userId : userIdList){
                            if(!sqlUserIdList.equals("")) sqlUserIdList += ", ";
                            // Ids are written as quoted strings inside the IN list; for example,
                            // users 7 and 9 give '7', '9'.
                            sqlUserIdList += "'"+String.valueOf(userId)+"'";
                        }
                        String sqlFieldList = "";
                        for(String field : fieldList){
                            if(!sqlFieldList.equals("")) sqlFieldList += ", ";
                            if(field.equals("tel")){
                                sqlFieldList += "CONCAT(a.telCountry, a.telArea, a."+field+") as "+field;
                            } else if(field.equals("mobile")){
                                sqlFieldList += "CONCAT(a.mobileCountry, a."+field+") as "+field;
                            } else sqlFieldList += "a."+field;
                        }
                        String sqlUserId = "a.id in ("+sqlUserIdList+")";
                        String sqlField = sqlFieldList;
                        // beId is echoed as a constant column, so each result row names the
                        // entity.
                        String mysql = "select "+beId+" as beId, a.id, "+sqlField+" from user as a where "+sqlUserId;

                        List<SqlTable> myTables = CawDs.getSqlResults(mysql);
                        SqlTable myTable = myTables.get(0);
                        if(myTable != null && myTable.size()>0){
                            RnbaseError errorMsg = RnbaseError.DUPUSERIDENTITY;
                            errorMsg.setMess("ce01_venrnp.error.dupUserIdentity");
                            msg = CheckMsgLib.createMsg(errorMsg, "ce01_venrnp.error.dupUserIdentity");
                            // The conflicting rows are serialized with fastjson into the message's
                            // JSON string.
                            msg.setJsonStr(JSON.toJSONString(myTable));
                            return msg;
                        }
                    }
                }
            }
        }
        return null;
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String escapeSql(Object value) {
        // Backslashes are doubled before quotes are doubled, so O'Brien becomes O''Brien and a\b
        // becomes a\\b. A null value yields the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    // Formats a value as a SQL literal, quoting anything that is not numeric or boolean
    private static String sqlLiteral(Object value) {
        // Numbers and booleans go in unquoted (42 stays 42); anything else is escaped and wrapped
        // in single quotes.
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "'" + escapeSql(value) + "'";
    }

    /**
     * Appends the child rows a vendor user needs before the save: a uservenrnpright row for the
     * user's own vendor, and a userrole row for venrnpBeId and venrnpRoleId. It always returns
     * null, so it only changes data. Its checkOrder is lower than the checkOrder values of the
     * beId and identity checks.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -1)
    public CheckMsg handleVenUserData(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();

        SqlTable user = entity.getData("user");
        if(user != null && user.size() > 0){
            boolean isVenUser = user.getBoolean(1,"venrnpVenUser");
            if(!isVenUser)return null;
            SqlTable uservenrnpright = entity.getData("uservenrnpright");
            SqlTable userrole = entity.getData("userrole");

            long venId = user.getLong(1,"venrnpVendor");
            boolean myVendorFound = false;
            // A row is appended only when no access row names the same vendor, so repeated saves
            // do not add duplicates.
            if(uservenrnpright.size() > 0){
                for(int i=1; i<=uservenrnpright.size(); i++){
                    long accVen = uservenrnpright.getLong(i, "venrnpVendor");
                    if(accVen == venId){
                        myVendorFound = true;
                        break;
                    }
                }
            }
            if(!myVendorFound){
                int r = uservenrnpright.addRow();
                uservenrnpright.setLong(r, "venrnpVendor", venId);
            }

            long beId = user.getLong(1,"venrnpBeId");
            long roleId = user.getLong(1,"venrnpRoleId");
            // The role row is added only when both ids are set and that pair is not already
            // listed; for example, beId 10 with roleId 0 adds nothing.
            if(beId > 0L && roleId > 0L){
                boolean isExist = false;
                for(int i=1; i<=userrole.size(); i++){
                    long srcBeId = userrole.getLong(i, "beId");
                    long srcRoleId = userrole.getLong(i, "roleId");
                    if(beId == srcBeId && roleId == srcRoleId){
                        isExist = true;
                    }
                }
                if(!isExist){
                    int index = userrole.addRow();
                    userrole.setLong(index,"beId",beId);
                    userrole.setLong(index,"roleId",roleId);
                }
            }
        } else {
            return null;
        }
        return msg;
    }

    /**
     * Runs after every user save, whether or not the vendor flag is set. It rebuilds this user's
     * vendor cache entry and raises the venrnpUser cluster event with the id as text.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg checkCache(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable userTable = entity.getMainData();
        long myId = userTable.getLong(1, "id");
        VenrnpCacheLib.initVendorUser(myId);
        CawClusterLib.callClusterEvent("venrnpUser", myId+"");
        return null;
    }

    /**
     * Keeps the user listed in the venrnpProCacheScheduler record's venrnpproscheusert table
     * exactly while the user is a vendor user. The id is added when the flag is set and the id is
     * missing, and removed when the flag is off and the id is present. The scheduler record is
     * then saved directly through the entity EAO.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg addUserInProCacheScheduler(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        long id = mainData.getLong(1, "id");
        boolean isVenUser = mainData.getBoolean(1,"venrnpVenUser");
        boolean isAddRecord = isVenUser;
        CawEntityCurdAction curdEJB = null;
        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch(Exception e){
            CawLog.error(e);
        }
        // A positive schedule id loads the existing scheduler record; otherwise a new record is
        // created, and the save below persists it.
        long scheId = VenrnpUtil.getAccessProCacheScheduleId();
        String moduleName = "venrnpProCacheScheduler";

        SeCurdParam curdParam = null;
        EntityResult entityResult = null;

        try {
            if(scheId > 0L) {
                curdParam = new SeReadParam(moduleName);
                curdParam.setEntityId(scheId);
                entityResult = curdEJB.loadEntity((SeReadParam)curdParam);
            } else {
                entityResult = curdEJB.createEntity(new SeCreateParam(moduleName));
            }

        } catch(Exception e){
            CawLog.error(e);
        }

        if(entityResult != null && entityResult.getEntity() != null){
            SqlEntity scheEntity = entityResult.getEntity();
            boolean update = false;

            boolean isExist = false;

            SqlTable usert = scheEntity.getData("venrnpproscheusert");

            // Scans the scheduler's user rows for this user's id.
            for(int rec : usert){
                long srcUserId = usert.getLong(rec,"userId");
                if(id == srcUserId){
                    isExist = true;
                }
            }
            if(isAddRecord && !isExist){
                int rowIndex = usert.addRow();
                usert.setLong(rowIndex, "userId", id);
                update = true;
            }
            // When the flag is off and the id is listed, the matching rows are deleted and the
            // record is marked for saving.
            if(!isAddRecord && isExist) {
                for (int rec : usert) {
                    long srcUserId = usert.getLong(rec, "userId");
                    if (id == srcUserId) {
                        usert.deleteRow(rec);
                        rec--;
                    }
                }
                update = true;
            }
            // A write happens only when the user list changed.
            if(update){
                SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
                if(curdEao == null) {
                    CawLog.error("SqlEntityEAOLocal is null");
                    return null;
                }
                SeSaveParam saveParam = new SeSaveParam(moduleName);
                saveParam.setMenuCode(moduleName);
                saveParam.setSqlEntity(scheEntity);

                // The scheduler module's before-save checkers run first, then the save. The
                // after-save checkers run only if isPass is still true and the returned id is not
                // negative.
                CheckerLib.runChecker(saveParam, CheckType.SAVE, CheckRange.BEFORE);
                long afterSaveId = curdEao.saveEntity(saveParam);;
                if(saveParam.isPass() && afterSaveId >= 0) {
                    CheckerLib.runChecker(saveParam, CheckType.SAVE, CheckRange.AFTER);
                }
            }
        }

        // Failures in this method never block the user save, because it always returns null.
        return null;
    }

}
