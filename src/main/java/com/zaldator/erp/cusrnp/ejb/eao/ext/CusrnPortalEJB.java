/*
 * Stateless bean that serves customer-portal logins and the data scoping of portal users.
 * checkUniqueIdentity finds portal users of one business entity who share a login-field value, and
 * getPortalNnlKey matches a login form to exactly one such user before asking the key servlet for
 * a login key. checkPortalNnlKey accepts a key only within its effective time window. The
 * remaining methods read the current or a given user's portal flag, customer and accessible
 * customers from the per-user cache or the user table, and getAccessibleProducts builds on
 * getAccessibleCustomers. Every SqlTable here is addressed by 1-based row numbers.
 */
package com.zaldator.erp.cusrnp.ejb.eao.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.cusrnp.ejb.CusrnpCacheLib;
import com.zaldator.erp.cusrnp.share.interfaces.local.CusrnPortalLocal;
import com.zaldator.rnbase.share.message.RnbaseError;
import com.zaldator.rnbase.share.util.RnbaseNnlKeyUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.apache.http.HttpResponse;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

@Stateless(name = "ce01_cusrnp/cusrnPortalEJB")
@Local(CusrnPortalLocal.class)
public class CusrnPortalEJB implements CusrnPortalLocal {
    /**
     * Injected CRUD service that checkUniqueIdentity, getPortalNnlKey and updateProFilter use to
     * load entities, and that updateProFilter also uses to save them.
     */
    @EJB
    CawEntityCurdAction curdEJB;

    /**
     * Module and table names that getPortalNnlKey uses to load a portal with its login-field rows;
     * checkUniqueIdentity loads the "rnportal" module instead.
     */
    private String moduleNameQueue = "rnportalQList";
    private String mainTableQueue = "rnportalqlist";
    private String loginFTTableQueue = "rnptloginqlist";

    /**
     * Returns null, never an empty list, when the portal, its tables or its business entity are
     * missing or when no clash is found. Otherwise it returns one message whose JSON lists each
     * clashing user with the clashing values.
     */
    @Override
    public List<CheckMsg> checkUniqueIdentity(long portalId) {
        List<CheckMsg> msgs = new ArrayList<>();
        SeReadParam param = new SeReadParam("rnportal");
        param.setEntityId(portalId);
        EntityResult entity = curdEJB.loadEntity(param);
        if (entity == null || entity.getEntity() == null) {
            return null;
        }

        SqlEntity myEntity = entity.getEntity();
        CheckMsg msg = null;

        SqlTable main = myEntity.getData("rnportal");
        SqlTable footer = myEntity.getData("rnptlogin");
        if (main == null || main.size() <= 0) {
            return null;
        }
        if (footer == null || footer.size() <= 0) {
            return null;
        }

        // A business entity id of 0 leaves no users to scope the comparison to, so nothing is
        // checked.
        long beId = main.getLong(1, "beId");
        if (beId == 0) {
            return null;
        }

        // collect portal users of this business entity that share a login field value with another one
        List<Long> userIdList = new ArrayList<>();
        List<String> fieldList = new ArrayList<>();
        for (int i=1; i<=footer.size(); i++) {
            String fieldname = footer.getString(i, "field");
            String mysqlCond = "";
            // Phone numbers are compared as the concatenation of their parts; for example, country
            // "1", area "23" and number "456" compare as "123456".
            if (fieldname.equals("tel")) {
                mysqlCond = new StringBuilder("and CONCAT(a.telCountry, a.telArea, a.").append(fieldname)
                        .append(") = ").append("CONCAT(c.telCountry, c.telArea, c.").append(fieldname).append(") ").toString();
            }
            else if (fieldname.equals("mobile")) {
                mysqlCond = new StringBuilder("and CONCAT(a.mobileCountry, a.").append(fieldname)
                        .append(") = ").append("CONCAT(c.mobileCountry, c.").append(fieldname).append(") ").toString();
            }
            else {
                mysqlCond = new StringBuilder("and a.").append(fieldname).append(" = ").append("c.").append(fieldname).append(" ").toString();
            }
            // The self-join on a.id > c.id reports each clashing pair once and never pairs a user
            // with itself, and the != '' test ignores blank values. For example, users 5 and 9
            // sharing an email give one row with userId 9 and refuserId 5.
            String mysql = new StringBuilder("select a.id as userId, c.id as refuserId, a.").append(fieldname).append(" ")
                    .append("from user as a, userrole as b, user as c, userrole as d " +
                            "where a.").append(fieldname).append(" != ''")
                    .append(" and a.cusrnpCusUser = 1 and a.id = b.hId and b.beId = ").append(beId)
                    .append(" and c.cusrnpCusUser = 1 and c.id = d.hId and d.beId = ").append(beId)
                    .append(" and a.id > c.id ")
                    .append(mysqlCond).toString();
            List<SqlTable> myTables = CawDs.getSqlResults(mysql);
            // Only the first result set is read.
            SqlTable myTable = myTables.get(0);
            if (myTable == null || myTable.size() <= 0) {
                continue;
            }
            for (int j=1; j<=myTable.size(); j++) {
                Long userId = myTable.getLong(j, "userId");
                Long refuserId = myTable.getLong(j, "refuserId");
                // The list checks keep each id once, in order of first appearance.
                if (!userIdList.contains(userId)) {
                    userIdList.add(userId);
                }
                if (!userIdList.contains(refuserId)) {
                    userIdList.add(refuserId);
                }
                // Only fields that produced at least one clash are kept, so the summary query
                // selects just those columns.
                if (!fieldList.contains(fieldname)) {
                    fieldList.add(fieldname);
                }
            }
        }
        if (userIdList.isEmpty() || fieldList.isEmpty()) {
            return null;
        }

        // Builds a quoted, comma-separated id list; ids 9 and 5 give "'9', '5'".
        String sqlUserIdList = "";
        for (Long userId: userIdList) {
            if (!sqlUserIdList.equals("")) {
                sqlUserIdList += ", ";
            }
            sqlUserIdList += ("'" + String.valueOf(userId) + "'");
        }

        String sqlFieldList = "";
        for (String field: fieldList) {
            if (!sqlFieldList.equals("")) {
                sqlFieldList += ", ";
            }
            // The concatenated phone value is aliased back to the field name, so the result column
            // is named like the configured field.
            if (field.equals("tel")) {
                sqlFieldList += ("CONCAT(a.telCountry, a.telArea, a." + field + ") as " + field);
            }
            else if (field.equals("mobile")) {
                sqlFieldList += ("CONCAT(a.mobileCountry, a." + field + ") as " + field);
            }
            else {
                sqlFieldList += ("a." + field);
            }
        }

        String sqlUserId = "a.id in ("
                + sqlUserIdList + ")";
        String sqlField = sqlFieldList;
        // For example, beId 7 and a clash on email give "select 7 as beId, a.id, a.email from user
        // as a where a.id in ('9', '5')", one row per involved user.
        String mysql = new StringBuilder("select ").append(beId)
                .append(" as beId, a.id, ").append(sqlField)
                .append(" from user as a where ").append(sqlUserId).toString();

        List<SqlTable> myTables = CawDs.getSqlResults(mysql);
        SqlTable myTable = myTables.get(0);
        if (myTable == null || myTable.size() <= 0) {
            return null;
        }


        // The error key is set on the error and also passed to the message, and the result table
        // is serialized into the message so the caller can show which users clash.
        RnbaseError errorMsg = RnbaseError.DUPUSERIDENTITY;
        errorMsg.setMess("ce01_cusrnp.error.dupUserIdentity");
        msg = CheckMsgLib.createMsg(errorMsg, "ce01_cusrnp.error.dupUserIdentity");
        msg.setJsonStr(JSON.toJSONString(myTable));
        msgs.add(msg);
        return msgs;
    }

    /**
     * Always returns an object holding "nnlKey" and "error". A key is issued only when the portal
     * exists, at least one non-empty login field is given, exactly one portal user of the business
     * entity matches, and the servlet returns a key.
     */
    @Override
    public JSONObject getPortalNnlKey(long portalId, JSONObject body) {
        UserDto sysUser = CawGlobal.getSysUser();
        // Runs the lookups as the system user by replacing the context user; the method does not
        // restore the previous user.
        CawContext.setUser(sysUser);

        JSONObject result = new JSONObject();
        result.put("nnlKey", "");
        result.put("error", "");

        // Each loginInfo entry is expected to be an object whose "value" holds the submitted text,
        // keyed by the configured field name or by "password".
        JSONObject dataJSON = body.getJSONObject("loginInfo");
        SqlTable main = null;
        SqlTable footer = null;
        SeReadParam readParam = new SeReadParam(moduleNameQueue);
        readParam.setEntityId(portalId);

        EntityResult readEntity = curdEJB.loadEntity(readParam);

        if (readEntity != null && readEntity.getEntity() != null) {
            SqlEntity readSqlEntity = readEntity.getEntity();
            main = readSqlEntity.getData(mainTableQueue);
            footer = readSqlEntity.getData(loginFTTableQueue);
        }
        if (main == null || main.size() <= 0 || footer == null || footer.size() <= 0) {
            result.put("error", "mac_rnbase.react.login_invalid_user");
            return result;
        }
        long beId = main.getLong(1, "beId");

        // The prefix ends in "and " so that the parenthesized condition appended later completes
        // the where clause.
        String sql = new StringBuilder("select a.code from user as a where a.cusrnpCusUser = 1 and exists")
                .append(" (select null from userrole as b where b.hId = a.id and b.beId = ").append(beId).append(") ")
                .append("and ")
                .toString();
        String sqlCond = "";

        // build the match condition from the portal's configured login fields
        for (int i=1; i<=footer.size(); i++) {
            String key = footer.getString(i, "field");
            if (dataJSON.containsKey(key)) {
                String value = (String)((JSONObject)dataJSON.get(key)).get("value");
                // Fields that are absent or blank are skipped, so they do not narrow the match.
                if (value.equals("")) {
                    continue;
                }
                // All given fields must match the same user; email and mobile give "a.email =
                // :email AND CONCAT(a.mobileCountry, a.mobile) = :mobile".
                if (!sqlCond.equals("")) {
                    sqlCond += "AND ";
                }
                if (key.equals("tel")) {
                    sqlCond += new StringBuilder("CONCAT(a.telCountry, a.telArea, a.tel) = :").append(key).append(" ").toString();
                }
                else if (key.equals("mobile")) {
                    sqlCond += new StringBuilder("CONCAT(a.mobileCountry, a.mobile) = :").append(key).append(" ").toString();
                }
                else {
                    sqlCond += new StringBuilder("a.").append(key).append(" = :").append(key).append(" ").toString();
                }
            }
        }

        // With no usable field the condition would be empty, so the login is rejected instead of
        // querying.
        if (StringLib.isEmpty(sqlCond)) {
            result.put("error", "mac_rnbase.react.login_invalid_user");
            return result;
        }

        sql += new StringBuilder("(").append(sqlCond).append(")").toString();

        MacQuery mysql = new MacQuery(sql);
        // Submitted values are bound as named parameters, using the same field names that the
        // condition refers to.
        for (int i=1; i<=footer.size(); i++) {
            String key = footer.getString(i, "field");
            if (dataJSON.containsKey(key)) {
                String value = (String)((JSONObject)dataJSON.get(key)).get("value");
                mysql.addParam(key, value);
            }
        }
        List<SqlTable> myUsers = CawDs.getSqlResults(mysql);
        SqlTable user = myUsers.get(0);
        // exactly one matching user is required
        if (user == null || user.size() == 0 || user.size() >= 2) {
            // Zero matches or more than one match both give the same invalid-user error, so the
            // caller cannot tell the two cases apart.
            result.put("error", "mac_rnbase.react.login_invalid_user");
            return result;
        }
        String userCode = user.getString(1 , "code");
        // The password is taken from loginInfo.password.value and sent to the servlet together
        // with the matched user's code.
        String password = (String)((JSONObject)dataJSON.get("password")).get("value");

        // The "rfws/" segment is removed so the servlet is called at the base of the web-service
        // URL.
        String baseUrl = CawLib.getWsUrl();
        if(baseUrl.contains("rfws/")){
            baseUrl = baseUrl.replace("rfws/", "");
        }

        // the code and password are posted as a form, so that the password is in no address
        WsParameter wsParam = new WsParameter(baseUrl, "nnlKeyServlet", WsType.post);
        wsParam.addHeaderParam("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        wsParam.setSendEntity(URLEncodedUtils.format(Arrays.asList(new BasicNameValuePair("userCode", userCode),
                new BasicNameValuePair("password", password)), StandardCharsets.UTF_8));

        HttpResponse response = WsLib.callWs(wsParam);
        // A non-OK response leaves both "nnlKey" and "error" empty.
        if(WsLib.isResponseOK(response)){
            Map<String, String> entryJson = WsLib.resolveResponseAsMap(response);
            String nnlKey = entryJson.get("key");
            String error = entryJson.get("errorInfo");
            if (!StringLib.isEmpty(nnlKey)) {
                // The key is flagged as a portal-user key (flag 1) before it is returned.
                RnbaseNnlKeyUtil.updatePortalUserFlag(nnlKey, 1);
                result.put("nnlKey", nnlKey);
            }
            else if (!StringLib.isEmpty(error)) {
                // Servlet errors whose text contains "ID" are reported as an invalid user, and any
                // other error text is reported as a locked account.
                if (StringLib.isContainValue(Pattern.compile("ID"), new String[]{error})) {
                    error = "mac_rnbase.react.login_invalid_user";
                    result.put("error", error);
                }
                else {
                    error = "mac_rnbase.react.mandatory_lock";
                    result.put("error", error);
                }
            }
            else {
                result.put("error", "mac_rnbase.react.login_invalid_user");
            }
        }
        return result;
    }

    /**
     * The cutoff is the current time minus the configured effective hours; with 24 hours at 10:00,
     * only keys created after 10:00 the previous day count. A key must exist, be newer than the
     * cutoff and belong to a user who is not barred from login.
     */
    @Override
    public JSONObject checkPortalNnlKey(String nnlKey) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        result.put("error", "msg.nnlKey_expired");

        String nnlKeyEffectiveTime = DateLib.dateTimeToString(DateLib.dateAdd(DateLib.getCurTime(), -CawLib.getNnlKeyEffectiveTime(), DatePart.Hour));
        String sql = new StringBuilder("select a.domainLogin, a.domainUserCode, b.id, b.code from nnlkey as a inner join user as b on a.userId = b.id where a.nnlkey = :nnlKey")
                .append(" and a.createDate > '").append(nnlKeyEffectiveTime).append("' and forbitLogin = 0;").toString();
        MacQuery query = new MacQuery(sql);
        query.addParam("nnlKey", nnlKey);
        SqlTable table = CawDs.getSqlResults(query).get(0);

        // Any failure, such as an unknown key, an old key or a barred user, leaves id at 0 and
        // reports the key as expired.
        long id = 0;
        if (table != null && table.size() > 0) {
            id = table.getLong(1, "id");
        }

        if (id == 0) {
            result.put("status", false);
            result.put("error", "msg.nnlKey_expired");
        }
        else {
            result.put("status", true);
            result.put("error", "");
        }

        return result;
    }

    /**
     * Reads the cached portal-user info of the current user and returns the first "userMain" row's
     * cusrnpCusUser flag. It returns false if there is no user, the user code is empty, or the
     * cache entry or table is missing.
     */
    @Override
    public boolean isCustomerPortalUser() {
        UserDto user = CawContext.getUser();

        if (user != null && StringLib.isNotEmpty(user.getUsercode())) {
            Map<String, SqlTable> cusrnpUserConfig = CusrnpCacheLib.getCachedCusrnpUserInfo(user.getUid());
            if (cusrnpUserConfig != null) {
                SqlTable myTable = cusrnpUserConfig.get("userMain");
                if (myTable != null && myTable.size() > 0) {
                    return myTable.getBoolean(1, "cusrnpCusUser");
                }
            }
        }
        return false;
    }

    /**
     * Uses the same cache lookup as isCustomerPortalUser but returns cusrnpCustomer, and also
     * requires a positive uid; returns 0 if anything is missing.
     */
    @Override
    public long getCustomerIdPortalUser() {
        UserDto user = CawContext.getUser();
        if (user != null && StringLib.isNotEmpty(user.getUsercode())) {
            if (user != null && user.getUid() > 0) {
                Map<String, SqlTable> cusrnpUserConfig = CusrnpCacheLib.getCachedCusrnpUserInfo(user.getUid());
                if (cusrnpUserConfig != null) {
                    SqlTable myTable = cusrnpUserConfig.get("userMain");
                    if (myTable != null && myTable.size() > 0) {
                        return myTable.getLong(1, "cusrnpCustomer");
                    }
                }
            }
        }
        return 0L;
    }

    /**
     * The set always holds 0, so it is never empty and the IN list built in getAccessibleProducts
     * always has a value.
     */
    @Override
    public Set<Long> getAccessibleCustomers() {
        Set<Long> ids = new HashSet<>();
        ids.add(0L);

        UserDto user = CawContext.getUser();
        if (user != null && user.getUid() > 0) {
            Map<String, SqlTable> cusrnpUserConfig = CusrnpCacheLib.getCachedCusrnpUserInfo(user.getUid());
            if (cusrnpUserConfig != null) {
                SqlTable myTable = cusrnpUserConfig.get("userCusrnpRight");
                if (myTable != null && myTable.size() > 0) {
                    for (int i=1; i<=myTable.size(); i++) {
                        // Only positive customer ids are added; rows 12, 0, 12 and 15 give {0, 12,
                        // 15}.
                        long myId = myTable.getLong(i, "cusrnpCustomer");
                        if (myId > 0 && !ids.contains(myId)) {
                            ids.add(myId);
                        }
                    }
                    return ids;
                }
            }
        }

        return ids;
    }

    /**
     * Reads cusrnpCustomer from the user table rather than the cache, so it reflects the stored
     * row; it expects a context user to be set.
     */
    @Override
    public long getPortalCustomer() {
        UserDto user = CawContext.getUser();
        long uId = user.getUid();

        StringBuilder sb = new StringBuilder();
        sb.append("select * from user");
        sb.append(" ");
        sb.append(new StringBuilder("where id = ").append(uId).toString());

        SqlTable table = CawDs.getSqlResult(sb.toString());

        if(table != null && table.size() > 0){
            return table.getLong(1, "cusrnpCustomer");
        }

        return 0L;
    }

    /**
     * Same direct user-table read as getPortalCustomer, returning the contact-person column
     * instead.
     */
    @Override
    public long getPortalCustomerContactPerson() {
        UserDto user = CawContext.getUser();
        long uId = user.getUid();

        StringBuilder sb = new StringBuilder();
        sb.append("select * from user");
        sb.append(" ");
        sb.append(new StringBuilder("where id = ").append(uId).toString());

        SqlTable table = CawDs.getSqlResult(sb.toString());

        if(table != null && table.size() > 0){
            return table.getLong(1, "cusrnpCustomerCP");
        }

        return 0L;
    }

    /**
     * Returns the ids of portal users across all business entities, as an empty list rather than
     * null when there are none.
     */
    @Override
    public List<Long> getCustomerUsers() {
        StringBuilder sb = new StringBuilder();
        sb.append("select * from user");
        sb.append(" ");
        sb.append("where cusrnpCusUser = 1");
        List<Long> userIds = ListLib.newList();
        SqlTable table = CawDs.getSqlResult(sb.toString());
        if(table != null && table.size() > 0){
            // Iterating a SqlTable yields row numbers, which are then used to read each row.
            for (int rec: table) {
                userIds.add(table.getLong(rec, "id"));
            }
            return userIds;
        }

        return userIds;
    }

    /**
     * Returns the distinct product ids granted to any accessible customer, including customer 0.
     */
    @Override
    public Set<Long> getAccessibleProducts() {
        Set<Long> accessibleProIds = new HashSet<>();
        Set<Long> accessibleCusIds = getAccessibleCustomers();
        StringBuilder cusStr = new StringBuilder();
        for (Long id: accessibleCusIds) {
            // Joins the ids with commas; {0, 12} gives "0,12", in HashSet order, which is not
            // fixed.
            if (StringLib.isNotEmpty(cusStr.toString())) {
                cusStr.append(",");
            }
            cusStr.append(id);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" select * from cusrnpaccesspro");
        sb.append(new StringBuilder(" where cusId in (").append(cusStr.toString()).append(")").toString());
        SqlTable table = CawDs.getSqlResult(sb.toString());
        if(table != null && table.size() > 0){
            for (int rec: table) {
                long proId = table.getLong(rec, "proId");
                if (!accessibleProIds.contains(proId)) {
                    accessibleProIds.add(proId);
                }
            }
            return accessibleProIds;
        }
        return accessibleProIds;
    }

    /**
     * Returns null for a null or empty id list, and otherwise a list of every save's check
     * messages, which may be empty.
     */
    @Override
    public List<CheckMsg> updateProFilter(List<Long> userIds, String proFilterCond) {
        if (userIds != null && userIds.size() > 0) {
            List<CheckMsg> msgs = ListLib.newList();
            for (long id: userIds) {
                SeReadParam readParam = new SeReadParam("user");
                readParam.setEntityId(id);
                EntityResult cr = curdEJB.loadEntity(readParam);
                SqlEntity entity = cr.getEntity();
                SqlTable main = entity.getMainData();
                // Sets the filter condition on row 1 of each user's main table, then saves that
                // user separately with insertMir enabled.
                main.setString(1, "cusrnpProCond", proFilterCond);
                SeSaveParam saveParam = new SeSaveParam("user");
                saveParam.setSqlEntity(entity);
                saveParam.setInsertMir(true);
                CheckResult chkResult = curdEJB.updateEntity(saveParam);
                msgs.addAll(chkResult.getMsgs());
            }
            return msgs;
        }
        return null;
    }

    /**
     * Same cache check as the no-argument version, but for an explicit user id; it does not
     * require a user code.
     */
    @Override
    public boolean isCustomerPortalUser(long userId) {
        if (userId > 0) {
            Map<String, SqlTable> cusrnpUserConfig = CusrnpCacheLib.getCachedCusrnpUserInfo(userId);
            if (cusrnpUserConfig != null) {
                SqlTable myTable = cusrnpUserConfig.get("userMain");
                if (myTable != null && myTable.size() > 0) {
                    return myTable.getBoolean(1, "cusrnpCusUser");
                }
            }
        }
        return false;
    }
}
