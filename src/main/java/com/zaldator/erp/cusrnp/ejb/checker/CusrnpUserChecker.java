/*
 * Runs save-time checks on a user entity, and almost all of them do nothing unless the first
 * "user" row has cusrnpCusUser set. Before saving, they check the required customer fields and
 * keep the user's "userrole" rows in a single BE. They also look for other customer users in that
 * BE who share identity values that the active customer portals list, and they add the
 * customer-right and role rows implied by the user's own fields. The checkOrder values put the two
 * -1 checks ahead of the BE check (1) and the identity check (2), so a role row added from
 * cusrnpBeId is already in the userrole table those two read. After saving, it refreshes the
 * customer-user cache and keeps the user's id in the scheduler entity's user list.
 */
package com.zaldator.erp.cusrnp.ejb.checker;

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
import com.zaldator.erp.cusrnp.ejb.CusrnpCacheLib;
import com.zaldator.erp.cusrnp.share.util.CusrnpUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.rnbase.share.message.RnbaseError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps no fields, so each check works only on the entity carried by its SeSaveParam; tables are
 * indexed from row 1, and only the first "user" row is read.
 */
public class CusrnpUserChecker {
    /**
     * Gathers a locator for every missing value into one REQUIRED_FIELD message, so the caller
     * sees all gaps at once, not just the first; returns null for a missing entity, an empty user
     * table or a non-customer user.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -1)
    public CheckMsg checkRequiredField(SeSaveParam param){

        SqlEntity entity = param.getSqlEntity();
        if(entity==null) {
            return null;
        }
        SqlTable user = entity.getData("user");
        if(user!=null && user.size() > 0) {
            boolean isCusUser = user.getBoolean(1, "cusrnpCusUser");

            if(!isCusUser) {//mean it is rnbase user, no check
                return null;
            }

            CheckMsg requiredMsg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "module.required");

            // An id of 0 or below counts as unset, so a negative id is flagged just like 0.
            long cusId = user.getLong(1, "cusrnpCustomer");
            if(cusId<=0) {
                MsgLocator locator = new MsgLocator("user", "cusrnpCustomer");
                requiredMsg.getLocators().add(locator);
            }

            long cusBeId = user.getLong(1, "cusrnpBeId");
            if(cusBeId<=0) {
                MsgLocator locator = new MsgLocator("user", "cusrnpBeId");
                requiredMsg.getLocators().add(locator);
            }

            long cusRoleId = user.getLong(1, "cusrnpRoleId");
            if(cusRoleId<=0) {
                MsgLocator locator = new MsgLocator("user", "cusrnpRoleId");
                requiredMsg.getLocators().add(locator);
            }

            // The default staff comes from the first row of "useroption", not from the user table.
            SqlTable useroption = entity.getData("useroption");
            long defStaffId = useroption.getLong(1, "defStaffId");
            if(defStaffId<=0) {
                MsgLocator locator = new MsgLocator("useroption", "defStaffId");
                requiredMsg.getLocators().add(locator);
            }

            // Example: customer 12 set but cusrnpBeId 0 and cusrnpRoleId 0 gives two locators, and
            // the message is returned.
            if(requiredMsg.getLocators().size() > 0) {
                return requiredMsg;
            }
            else {
                return null;
            }
        }
        return null;
    }

    /**
     * A customer user must have at least one userrole row, and every row must carry the same beId;
     * roles within that BE may differ. Example: beIds 5,5 pass with null; 5,7 break at row 2 and
     * fail with the multi-BE message; no rows fail with the empty-BE message.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1)
    public CheckMsg checkUniqueAccessBeId(SeSaveParam param) {

        CheckMsg msg = null;

        SqlTable user = param.getSqlEntity().getData("user");
        if(user!=null && user.size() > 0) {
            boolean isCusUser = user.getBoolean(1, "cusrnpCusUser");

            if(!isCusUser) {//mean it is rnbase user, no check
                return null;
            }

            SqlTable userrole = param.getSqlEntity().getData("userrole");
            if(userrole!=null && userrole.size()>0) {
                boolean hasMutiBE = false;
                // Every row is compared against the first; the loop also starts at row 1, which
                // simply matches itself.
                long currentBeId = userrole.getLong(1, "beId");

                for(int i=1; i<=userrole.size(); i++) {
                    long beId = userrole.getLong(i, "beId");

                    if(currentBeId!=beId) {
                        hasMutiBE = true;
                        break;
                    }
                }

                if(hasMutiBE) { //有customer user设置了多个生效BE的情况
                    // The message key is empty, so the text the user sees comes from info_desc.
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_cusrnp.error.customerUserMutiBE"));
                    return msg;
                }
                else {//没有customer user设置了多个生效BE的情况
                    return msg;
                }
            }
            else {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_cusrnp.error.customerUserEmptyBE"));
                return msg;
            }

        }
        return null;
    }

    /**
     * Reports other customer users in the same BE whose identity fields hold the same value as
     * this user, for each field that an active customer portal uses for login; returns null when
     * nothing clashes or the check does not apply.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 2)
    public CheckMsg checkUniqueIdentity(SeSaveParam param) {
        CheckMsg msg = null;

        SqlTable user = param.getSqlEntity().getData("user");
        if(user!=null && user.size() > 0) {
            boolean isCusUser = user.getBoolean(1, "cusrnpCusUser");

            if(!isCusUser) {//mean it is rnbase user, no check
                return null;
            }

            //when check the unique of user, you must check every unique BE
            SqlTable userrole = param.getSqlEntity().getData("userrole");
            if(userrole!=null && userrole.size()>0) {
                // The first userrole row's beId stands for the user's BE, which the order-1 check
                // requires to be the same on all rows; a beId of 0 skips the check.
                long curUserId = user.getLong(1,"id");
                long beId = userrole.getLong(1, "beId");
                if(beId==0L) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                // Lists the distinct login field names of customer portals in this BE whose
                // portalStatus is '3'; only the first result set is read.
                sb.append("select distinct field from rnptloginqlist as a, rnportalqlist as b").append(" ");
                sb.append("where a.hId = b.id").append(" ");
                sb.append("and b.beId = " + beId).append(" ");
                sb.append("and b.portalStatus = '3'").append(" ");
                sb.append("and b.type = 'cus'");
                String sql = sb.toString();
                List<SqlTable> mTables = CawDs.getSqlResults(sql);//query the identity fields of the customer portals

                SqlTable myPortalFooter = mTables.get(0);
                if (myPortalFooter != null && myPortalFooter.size() > 0) {
                    List<Long> userIdList = new ArrayList<>();
                    List<String> fieldList = new ArrayList<>();

                    DdTable dd = CawGlobal.getDDTable("user");
                    Map<String, DdColumn> cols = dd.getColumn();

                    for(int i=1; i<=myPortalFooter.size(); i++) {
                        String fieldname = myPortalFooter.getString(i, "field");
                        // A field missing from the user table gives null and, like an empty
                        // string, is skipped, so blank identities never clash.
                        Object curFieldValue = user.isFieldExist(fieldname) ? user.getValue(1, fieldname) : null;
                        DdColumn col = cols.get(fieldname);

                        if (curFieldValue != null && !curFieldValue.equals("")) {
                            String mysqlCond = "";
                            // Phone numbers are matched as one string: telCountry "852", telArea
                            // "2", tel "1234567" compares CONCAT(...) with '85221234567'.
                            if(fieldname.equals("tel")) {
                                Object relatedFieldVal1 = user.getValue(1, "telCountry");
                                Object relatedFieldVal2= user.getValue(1, "telArea");
                                mysqlCond = "and CONCAT(a.telCountry, a.telArea, a." + fieldname + ") = " + "'" + escapeSqlValue("" + relatedFieldVal1 + relatedFieldVal2 + curFieldValue) + "'";
                            }
                            else if(fieldname.equals("mobile")) {
                                Object relatedFieldVal1= user.getValue(1, "mobileCountry");
                                mysqlCond = "and CONCAT(a.mobileCountry, a." + fieldname + ") = " + "'" + escapeSqlValue("" + relatedFieldVal1 + curFieldValue) + "'";
                            }
                            else {
                                // The column type from the data dictionary chooses between a
                                // quoted, escaped string (varchar) and toSqlLiteral for any other
                                // type.
                                mysqlCond = "and a." + fieldname + " = " + (col.getType().equals("varchar") ? "'" + escapeSqlValue(curFieldValue) + "'" : toSqlLiteral(curFieldValue));
                            }


                            // Per field, finds customer users other than this one (and not id 0)
                            // that hold a role in the same BE, have a non-empty value and match
                            // the condition built above.
                            sb = new StringBuilder();
                            sb.append("select a.id as refuserId, a." + fieldname + " ");
                            sb.append("from user as a, userrole as b ");
                            sb.append("where a." + fieldname + " != ''" + " and a.cusrnpCusUser = 1 and a.id = b.hId" + " ");
                            sb.append("and b.beId = " + beId + " and a.id != " + curUserId + " and a.id != 0" + " ");
                            sb.append(mysqlCond);

                            String mysql = sb.toString();
                            List<SqlTable> myTables = CawDs.getSqlResults(mysql);//queryMulti the result

                            SqlTable myTable = myTables.get(0);
                            if (myTable != null && myTable.size() > 0) {
                                // Ids and field names are gathered across all fields without
                                // duplicates, so a user clashing on two fields is listed once.
                                for(int j=1; j<=myTable.size(); j++) {
                                    Long refuserId = myTable.getLong(j, "refuserId");
                                    if(!userIdList.contains(refuserId)) {
                                        userIdList.add(refuserId);
                                    }

                                    if(!fieldList.contains(fieldname)) {
                                        fieldList.add(fieldname);
                                    }
                                }
                            }
                        }
                    }

                    if(!userIdList.isEmpty() && !fieldList.isEmpty()) {
                        String sqlUserIdList = "";
                        for(Long userId: userIdList) {
                            if(!sqlUserIdList.equals("")) {
                                sqlUserIdList += ", ";
                            }
                            // Each id is written as a quoted literal inside the IN list.
                            sqlUserIdList += "'" + String.valueOf(userId) + "'";
                        }

                        String sqlFieldList = "";
                        for(String field: fieldList) {
                            if(!sqlFieldList.equals("")) {
                                sqlFieldList += ", ";
                            }

                            // Selects tel and mobile in the same combined form used for matching,
                            // so the reported value is the one that clashed.
                            if(field.equals("tel")) {
                                sqlFieldList += "CONCAT(a.telCountry, a.telArea, a." + field + ") as " + field;
                            }
                            else if(field.equals("mobile")) {
                                sqlFieldList += "CONCAT(a.mobileCountry, a." + field + ") as " + field;
                            }
                            else {
                                sqlFieldList += "a." + field;
                            }

                        }

                        String sqlUserId = "a.id in (" + sqlUserIdList + ")";
                        String sqlField = sqlFieldList;

                        // Example: ids 12 and 15 clashing on email and mobile in BE 5 give "select
                        // 5 as beId, a.id, a.email, CONCAT(a.mobileCountry, a.mobile) as mobile
                        // from user as a where a.id in ('12', '15')"; every listed user shows
                        // every clashing field.
                        String mysql = "select " + beId + " as beId, a.id, " + sqlField + " from user as a where " + sqlUserId;
                        List<SqlTable> myTables = CawDs.getSqlResults(mysql);//queryMulti the result

                        SqlTable myTable = myTables.get(0);
                        if (myTable != null && myTable.size() > 0) {
                            RnbaseError errorMsg = RnbaseError.DUPUSERIDENTITY;
                            errorMsg.setMess("ce01_cusrnp.error.dupUserIdentity");
                            msg = CheckMsgLib.createMsg(errorMsg, "ce01_cusrnp.error.dupUserIdentity");
                            // The clashing rows travel as JSON on the message, so the caller can
                            // show which users and values collide.
                            msg.setJsonStr(JSON.toJSONString(myTable));
                            return msg;
                        }
                        else {
                            return msg;
                        }
                    }
                    else {
                        return msg;
                    }
                }
                else {
                    return msg;
                }




            }
            else {
                return null;
            }
        }
        return null;
    }

    //escapes a value for use inside a quoted SQL string literal
    private static String escapeSqlValue(Object value) {
        // Example: O'Brien becomes O''Brien and a\b becomes a\\b, so the value cannot end the
        // quoted literal early.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    //numbers and booleans are written as they are, any other value as a quoted string literal
    private static String toSqlLiteral(Object value) {
        // Example: 42 stays 42 and true stays true; anything else, such as a date, is quoted from
        // its string form.
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "'" + escapeSqlValue(value) + "'";
    }

    /**
     * Adds the rows implied by the user's own fields: a usercusrnpright row for cusrnpCustomer,
     * and a userrole row for the cusrnpBeId and cusrnpRoleId pair, each only when no matching row
     * exists; existing rows are never removed.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = -1)
    public CheckMsg handleCusUserData(SeSaveParam param){
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        SqlTable user = entity.getData("user");
        if(user!=null && user.size() > 0) {

            boolean isCusUser = user.getBoolean(1, "cusrnpCusUser");

            if(!isCusUser) {//mean it is rnbase user, no check
                return null;
            }

            SqlTable usercusrnpright = param.getSqlEntity().getData("usercusrnpright");

            SqlTable userrole = entity.getData("userrole");

            long cusId = user.getLong(1, "cusrnpCustomer");

            boolean myCustomerFound = false;
            if(usercusrnpright.size() > 0) { //如果改用户是cusrnp用户，那关联表的记录应该只用一条
                for(int i=1; i<=usercusrnpright.size(); i++) {
                    long accCus = usercusrnpright.getLong(i, "cusrnpCustomer");
                    if(accCus==cusId) {
                        myCustomerFound = true;
                        break;
                    }
                }
            }

            if(myCustomerFound==false) {
                // addRow returns the new row's index, which is then filled with the customer id.
                int r = usercusrnpright.addRow();

                usercusrnpright.setLong(r, "cusrnpCustomer", cusId);
            }

            long beId = user.getLong(1, "cusrnpBeId");
            long roleId = user.getLong(1, "cusrnpRoleId");



            // The role row is added only when both ids are set; example: beId 5, roleId 3 with an
            // existing row (5,2) adds a row (5,3), while an existing (5,3) adds nothing.
            if (beId > 0 && roleId > 0) {
                boolean isExist = false;

                for(int i=1; i<=userrole.size(); i++) {
                    long srcBeId = userrole.getLong(i, "beId");
                    long srcRoleId = userrole.getLong(i, "roleId");

                    if(beId==srcBeId && roleId==srcRoleId) {
                        isExist = true;
                        break;
                    }
                }

                if (isExist == false) {
                    int index = userrole.addRow();
                    userrole.setLong(index, "beId", beId);
                    userrole.setLong(index, "roleId", roleId);
                }
            }
            return msg;
        }
        return null;
    }

    /**
     * Runs after every user save, including non-customer users: it reinitialises the cached
     * customer user for the saved id, then raises a "cusrnpUser" cluster event carrying that id.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg checkCache(SeSaveParam param){
        SqlEntity entity = param.getSqlEntity();
        SqlTable userTable = entity.getMainData();
        long myId = userTable.getLong(1, "id");

        CusrnpCacheLib.initCustomerUser(myId);

        CawClusterLib.callClusterEvent("cusrnpUser", String.valueOf(myId));
        return null;
    }

    /**
     * Keeps the scheduler entity's "cusrnpproscheusert" list in step with the flag: a customer
     * user's id is added and a non-customer user's id is removed. The entity is loaded when
     * CusrnpUtil gives an id above 0, and created otherwise.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg addUserInProCacheScheduler(SeSaveParam param){

        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        long id = mainData.getLong(1, "id");
        boolean isCusUser = mainData.getBoolean(1, "cusrnpCusUser");

        boolean isAddRecord = isCusUser;

        CawEntityCurdAction curdEJB = null;
        // A failed lookup or load is only logged; with no entity result, the method returns
        // without changing anything.
        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (Exception e) {
            CawLog.error(e);
        }
        long scheId = CusrnpUtil.getAccessProCacheScheduleId();
        String moduleName = "cusrnpProCacheScheduler";

        SeCurdParam curdParam = null;
        EntityResult entityResult = null;
        try {
            if (scheId > 0) {
                curdParam = new SeReadParam(moduleName);
                curdParam.setEntityId(scheId);
                entityResult = curdEJB.loadEntity((SeReadParam) curdParam);
            } else {
                entityResult = curdEJB.createEntity(new SeCreateParam(moduleName));
            }
        } catch (Exception e) {
            CawLog.error(e);
        }

        if (entityResult != null && entityResult.getEntity() != null) {

            SqlEntity scheEntity = entityResult.getEntity();
            boolean update = false;
            boolean isExist = false;

            SqlTable usert = scheEntity.getData("cusrnpproscheusert");

            // Iterating the table yields row indexes, which are then used to read each row's
            // userId.
            for(int rec: usert) {
                long srcUserId = usert.getLong(rec, "userId");

                if(id==srcUserId) {
                    isExist = true;
                }
            }

            if (isAddRecord && !isExist) {
                int rowIndex = usert.addRow();
                usert.setLong(rowIndex, "userId", id);
                update = true;
            }

            if (!isAddRecord && isExist) {
                // Removes every row holding this user's id, so a duplicated id is cleared too.
                for(int rec: usert) {
                    long srcUserId = usert.getLong(rec, "userId");

                    if(id==srcUserId) {
                        usert.deleteRow(rec);
                        rec = rec -1;
                    }
                }
                update = true;
            }

            // The scheduler entity is saved only when a row was added or removed.
            if (update) {

                SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
                if (curdEao == null) {
                    CawLog.error("SqlEntityEAOLocal is null");
                    return null;
                }

                SeSaveParam saveParam = new SeSaveParam(moduleName);
                saveParam.setMenuCode(moduleName);
                saveParam.setSqlEntity(scheEntity);
                long afterSaveId = -1;

                // The scheduler module's BEFORE checkers run explicitly ahead of the EAO save, and
                // its AFTER checkers run only when the save passes and returns an id of 0 or more.
                CheckerLib.runChecker(saveParam, CheckType.SAVE, CheckRange.BEFORE);

                afterSaveId = curdEao.saveEntity(saveParam);

                if (saveParam.isPass()) {
                    if (afterSaveId >= 0) {

                        CheckerLib.runChecker(saveParam, CheckType.SAVE, CheckRange.AFTER);
                    }
                }
            }
        }
        return null;
    }
}
