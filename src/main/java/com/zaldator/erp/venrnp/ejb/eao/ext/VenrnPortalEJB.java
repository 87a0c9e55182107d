/*
 * Stateless EJB behind a vendor portal. It checks that the portal's login fields pick out vendor
 * users uniquely within one business entity. It trades portal login data for a key issued by a
 * login servlet, and validates such keys. It also answers which vendor, vendors, products and
 * users belong to the context user. Entity loads and saves go through the injected curd bean, raw
 * reads go through CawDs SQL, and per-user vendor facts come from VenrnpCacheLib; the bean holds
 * no other state.
 */
package com.zaldator.erp.venrnp.ejb.eao.ext;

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
import com.zaldator.erp.venrnp.ejb.VenrnpCacheLib;
import com.zaldator.erp.venrnp.share.interfaces.local.VenrnPortalLocal;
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

@Stateless(name = "ce01_venrnp/venrnPortalEJB")
@Local(VenrnPortalLocal.class)
public class VenrnPortalEJB implements VenrnPortalLocal {

  /**
   * Shared by every entity load and save in this bean; injected by the container.
   */
  @EJB
  CawEntityCurdAction curdEJB;

  /**
   * Used only by getPortalNnlKey; checkUniqueIdentity names its module and tables directly.
   */
  private String moduleNameQueue = "rnportalQList";
  private String mainTableQueue = "rnportalqlist";
  private String loginFTTableQueue = "rnptloginqlist";

  /**
   * Returns null when the portal, its rows or its beId are missing, or when no clash exists.
   * Otherwise it returns one message whose JSON string holds the clashing users and their values.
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

    // SqlTable rows are 1-based, so row 1 is the portal's only main row.
    long beId = main.getLong(1, "beId");
    if (beId == 0L) {
      return null; // if beId = 0, can't do the check
    }

    List<Long> userIdList = new ArrayList<Long>();
    List<String> fieldList = new ArrayList<String>();
    // Each footer row names one user column used for login. For each column, a self-join finds
    // pairs of vendor users in the same beId that share a nonblank value.
    for(int i = 1; i <= footer.size(); i++)
    {
      String fieldname = footer.getString(i, "field");
      String mysqlCond = "";

      // Phone numbers are compared as concatenations. Country 852, area empty and number 1234
      // gives "8521234", which also matches country 852, area 12 and number 34.
      if (fieldname.equals("tel"))
        mysqlCond = "and CONCAT(a.telCountry, a.telArea, a." + fieldname +") = " +
            "CONCAT(c.telCountry, c.telArea, c." + fieldname +") ";
      else if (fieldname.equals("mobile"))
        mysqlCond = "and CONCAT(a.mobileCountry, a." + fieldname +") = " +
            "CONCAT(c.mobileCountry, c." + fieldname +") ";
      else mysqlCond = "and a." + fieldname +" = " +
            "c." + fieldname +" ";

      // The a.id > c.id test lists each pair once, with the higher id as userId, and keeps a user
      // from matching itself.
      String mysql = "select a.id as userId, c.id as refuserId, a." + fieldname + " " +
          "from user as a, userrole as b, user as c, userrole as d where a." + fieldname + " != ''" +
          " and a.venrnpVenUser = 1 and a.id = b.hId and b.beId = " + beId +
          " and c.venrnpVenUser = 1 and c.id = d.hId and d.beId = " + beId +
          " and a.id > c.id " + mysqlCond;

      List<SqlTable> myTables = CawDs.getSqlResults(mysql);
      SqlTable myTable = myTables.get(0);
      if (myTable == null || myTable.size() <= 0) {
        continue;
      }

      // loop records
      for (int j = 1; j <= myTable.size(); j++) {
        Long userId = myTable.getLong(j, "userId");
        Long refuserId = myTable.getLong(j, "refuserId");
        // The contains checks keep each id once, even when a user clashes in several pairs or
        // fields.
        if (!userIdList.contains(userId))
          userIdList.add(userId);
        if (!userIdList.contains(refuserId))
          userIdList.add(refuserId);

        // Only fields that produced at least one clash are added, so the report shows only those
        // columns.
        if (!fieldList.contains(fieldname))
          fieldList.add(fieldname);
      }

    }

    if (userIdList.isEmpty() || fieldList.isEmpty())
      return null;


    // Builds a quoted, comma-separated id list; ids 7 and 3 give "'7', '3'".
    String sqlUserIdList = "";
    for (Long userId : userIdList) {
      if (!sqlUserIdList.equals("")) {
        sqlUserIdList = sqlUserIdList + ", ";
      }
      sqlUserIdList = sqlUserIdList + "'" + String.valueOf(userId) + "'";
    }

    String sqlFieldList = "";
    for (String field : fieldList) {
      if (!sqlFieldList.equals("")) {
        sqlFieldList = sqlFieldList + ", ";
      }

      // The select list repeats the phone concatenation, so the reported values are the same
      // strings that were compared.
      if (field.equals("tel"))
        sqlFieldList = sqlFieldList + "CONCAT(a.telCountry, a.telArea, a." + field +") as " + field;
      else if (field.equals("mobile"))
        sqlFieldList = sqlFieldList + "CONCAT(a.mobileCountry, a." + field +") as " + field;
      else sqlFieldList = sqlFieldList + "a." + field;
    }

    String sqlUserId = "a.id in (" + sqlUserIdList + ")";
    String sqlField = sqlFieldList;
    // Returns one row per clashing user with beId, id and each clashing field. The whole table is
    // serialized into the message.
    String mysql = "select " + beId + " as beId, a.id, " + sqlField + " from user as a where " + sqlUserId;
    List<SqlTable> myTables = CawDs.getSqlResults(mysql);
    SqlTable myTable = myTables.get(0);

    if (myTable != null && myTable.size() > 0) {
      RnbaseError errorMsg = RnbaseError.DUPUSERIDENTITY;
      errorMsg.setMess("ce01_venrnp.error.dupUserIdentity");
      msg = CheckMsgLib.createMsg(errorMsg, "ce01_venrnp.error.dupUserIdentity");
      msg.setJsonStr(JSON.toJSONString(myTable));
      msgs.add(msg);
      return msgs;
    }
    return null;
  }

  /**
   * Switches the context user to the system user before loading, so the portal read runs as the
   * system user. The result always has nnlKey and error keys, both empty at first.
   */
  @Override
  public JSONObject getPortalNnlKey(long portalId, JSONObject body) {
    UserDto sysUser = CawGlobal.getSysUser();
    CawContext.setUser(sysUser);

    JSONObject result = new JSONObject();
    result.put("nnlKey", "");
    result.put("error", "");
    // loginInfo maps each field name, and "password", to an object whose "value" holds the entered
    // text.
    JSONObject dataJSON = body.getJSONObject("loginInfo");

    // load portal
    SqlTable main = null;
    SqlTable footer = null;

    SeReadParam readParam = new SeReadParam(this.moduleNameQueue);
    readParam.setEntityId(portalId);
    EntityResult readEntity = this.curdEJB.loadEntity(readParam);
    if(readEntity != null && readEntity.getEntity() != null) {
      SqlEntity readSqlEntity = readEntity.getEntity();
      main = readSqlEntity.getData(this.mainTableQueue);
      footer = readSqlEntity.getData(this.loginFTTableQueue);
    }

    if (main == null || main.size() <= 0) {
      result.put("error","mac_rnbase.react.login_invalid_user");
      return result;
    }

    if (footer == null || footer.size() <= 0) {
      result.put("error","mac_rnbase.react.login_invalid_user");
      return result;
    }

    // beId limits the user search to users with a role in the portal's business entity.
    long beId = main.getLong(1, "beId");

    // construct sql
    String sql = "select a.code from user as a " +
        "where a.venrnpVenUser = 1 and exists (select null from userrole as b " +
        "where b.hId = a.id and b.beId = " + beId + ") " +
        "and ";

    String sqlCond = "";
    // ANDs one condition per footer field that is present and nonblank, and uses a named parameter
    // for each value. Supplying email and mobile gives "a.email = :email AND
    // CONCAT(a.mobileCountry, a.mobile) = :mobile".
    for(int i = 1; i <= footer.size(); i++) {
      String key = footer.getString(i, "field");

      if (dataJSON.containsKey(key)) {
        String value = (String)((JSONObject)dataJSON.get(key)).get("value");
        if (!value.equals("")) {
          if (!sqlCond.equals(""))
            sqlCond = sqlCond + "AND ";

          if (key.equals("tel"))
            sqlCond = sqlCond + "CONCAT(a.telCountry, a.telArea, a." + key + ") = :" + key +" ";
          else if (key.equals("mobile"))
            sqlCond = sqlCond + "CONCAT(a.mobileCountry, a." + key + ") = :" + key +" ";
          else sqlCond = sqlCond + "a." + key + " = :" + key +" ";
        }
      }
    }

    // Without any usable field the query would end in "and ()", so an invalid-user error is
    // returned first.
    if(StringLib.isEmpty(sqlCond)) {
      result.put("error","mac_rnbase.react.login_invalid_user");
      return result;
    }

    sql = sql + "(" + sqlCond + ")";

    MacQuery mysql  = new MacQuery(sql);

    // Binds the value of every footer field present in loginInfo under its field name.
    for(int i = 1; i <= footer.size(); i++) {
      String key = footer.getString(i, "field");
      if(dataJSON.containsKey(key)) {
        String value = (String)((JSONObject)dataJSON.get(key)).get("value");
        mysql.addParam(key, value);
      }
    }

    List<SqlTable> myUsers = CawDs.getSqlResults(mysql);
    SqlTable user = myUsers.get(0);
    // Exactly one user must match. Zero matches, or two or more, gives the same invalid-user
    // error, so ambiguous login data never picks a user.
    if (user == null || user.size() == 0 || user.size() >= 2) {
      result.put("error","mac_rnbase.react.login_invalid_user");
      return result;
    }

    String userCode = user.getString(1, "code");
    // The password is read only now, after the user is resolved, and is passed on to the servlet.
    String password = (String)((JSONObject)dataJSON.get("password")).get("value");

    String baseUrl = CawLib.getWsUrl();
    // The servlet sits at the base address without the "rfws/" segment used by the web services.
    if(baseUrl.contains("rfws/")) {
      baseUrl = baseUrl.replace("rfws/", "");
    }


    // The code and password are posted as a form, so that the password is in no address.
    WsParameter wsParam = new WsParameter(baseUrl, "nnlKeyServlet",  WsType.post);
    wsParam.addHeaderParam("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    wsParam.setSendEntity(URLEncodedUtils.format(Arrays.asList(new BasicNameValuePair("userCode", userCode),
        new BasicNameValuePair("password", password)), StandardCharsets.UTF_8));

    HttpResponse response = WsLib.callWs(wsParam);
    // On a non-OK response both fields stay empty, so callers see no key and no error.
    if(WsLib.isResponseOK(response)) {
      Map<String, String> entryJson = WsLib.resolveResponseAsMap(response);

      String nnlKey = entryJson.get("key");
      String error = entryJson.get("errorInfo");
      if(!StringLib.isEmpty(nnlKey)) {
        // The key is flagged as a portal-user key before it is returned.
        RnbaseNnlKeyUtil.updatePortalUserFlag(nnlKey,1);
        result.put("nnlKey",nnlKey);

      } else if(!StringLib.isEmpty(error)) {
        // Error text containing "ID" maps to invalid user. Any other error text maps to the lock
        // message.
        if(StringLib.isContainValue(Pattern.compile("ID"), error)) {
          error = "mac_rnbase.react.login_invalid_user";
          result.put("error",error);
        } else {
          error = "mac_rnbase.react.mandatory_lock";
          result.put("error",error);
        }
      } else {
        result.put("error","mac_rnbase.react.login_invalid_user");
      }
    }

    return result;
  }

  /**
   * Status is true only when the key exists, was created after the cutoff, and its user has
   * forbitLogin 0. Otherwise the expired message is kept.
   */
  @Override
  public JSONObject checkPortalNnlKey(String nnlKey) {
    JSONObject result = new JSONObject();
    result.put("status",false);
    result.put("error","msg.nnlKey_expired");

    // The cutoff is now minus the configured number of hours. With 8 hours at 12:00 the cutoff is
    // 04:00, and keys created at or before it fail.
    String nnlKeyEffectiveTime = DateLib.dateTimeToString(DateLib.dateAdd(DateLib.getCurTime(),-CawLib.getNnlKeyEffectiveTime(), DatePart.Hour));

    final String sql = "select a.domainLogin, a.domainUserCode, b.id, b.code from nnlkey as a inner join user as b on a.userId = b.id where a.nnlkey = :nnlKey and a.createDate > '" + nnlKeyEffectiveTime + "' and forbitLogin = 0;";

    MacQuery query = new MacQuery(sql);
    query.addParam("nnlKey", nnlKey);

    final SqlTable table = CawDs.getSqlResults(query).get(0);

    // id stays 0 when no row matches, which selects the expired branch.
    long id = 0L;
    if(table != null && table.size() > 0) {
      id = table.getLong(1, "id");
    }

    if(id == 0L) {
      result.put("status",false);
      result.put("error","msg.nnlKey_expired");
    } else {
      result.put("status",true);
      result.put("error","");
    }
    return result;
  }

  /**
   * Reads the cached row for the context user. Returns false when there is no user, the user code
   * is blank, or no cache or userMain row exists.
   */
  @Override
  public boolean isVendorPortalUser() {
    UserDto user = CawContext.getUser();
    if (user != null && StringLib.isNotEmpty(user.getUsercode())) {
      Map<String, SqlTable> venrnpUserConfig = VenrnpCacheLib.getCachedVenrnpUserInfo(user.getUid());
      if (venrnpUserConfig != null) {
        SqlTable myTable = venrnpUserConfig.get("userMain");
        if (myTable != null && myTable.size() > 0) {
          return myTable.getBoolean(1, "venrnpVenUser");
        }
      }
    }
    return false;
  }

  /**
   * Same cache path as isVendorPortalUser, but returns the user's vendor id, or 0 when any step
   * finds nothing.
   */
  @Override
  public long getVendorIdPortalUser() {
    UserDto user = CawContext.getUser();
    if (user != null && StringLib.isNotEmpty(user.getUsercode())) {
      Map<String, SqlTable> venrnpUserConfig = VenrnpCacheLib.getCachedVenrnpUserInfo(user.getUid());
      if (venrnpUserConfig != null) {
        SqlTable myTable = venrnpUserConfig.get("userMain");
        if (myTable != null && myTable.size() > 0) {
          return myTable.getLong(1, "venrnpVendor");
        }
      }
    }
    return 0L;
  }

  /**
   * Unlike the methods above, this checks uid > 0 rather than the user code, and reads the rights
   * table, which can list many vendors.
   */
  @Override
  public Set<Long> getAccessibleVendors() {
    Set<Long> ids = new HashSet<Long>();
    // 0 is always present, so rows with a blank vendor count as accessible. The set is therefore
    // never empty.
    ids.add(0L); // blank is same as id =0L

    UserDto user = CawContext.getUser();
    if (user != null && user.getUid() > 0L) {
      Map<String, SqlTable> venrnpUserConfig = VenrnpCacheLib.getCachedVenrnpUserInfo(user.getUid());
      if (venrnpUserConfig != null) {
        SqlTable myTable = venrnpUserConfig.get("userVenrnpRight");
        if (myTable != null && myTable.size() > 0) {
          for (int i = 1; i <= myTable.size(); i++) {
            long myId = myTable.getLong(i, "venrnpVendor");
            // Non-positive ids are skipped, since 0 is already in the set.
            if (myId > 0  && !ids.contains(myId)) {
              ids.add(myId);
            }
          }
        }
      }
    }
    return ids;
  }

  /**
   * Reads the user row straight from the database rather than the cache. The context user must be
   * set, because its uid is read without a null check.
   */
  @Override
  public long getPortalVendor() {
    UserDto user = CawContext.getUser();
    long uId = user.getUid();

    StringBuilder sb = new StringBuilder();
    sb.append("select * from user");
    sb.append(" ");
    sb.append("where id = " + uId);

    SqlTable table = CawDs.getSqlResult(sb.toString());
    if(table != null && table.size() > 0) {
      return table.getLong(1,"venrnpVendor");
    }

    return 0L;
  }

  /**
   * Same direct read as getPortalVendor, returning the vendor contact person column, or 0 when no
   * row is found.
   */
  @Override
  public long getPortalVendorContactPerson() {
    UserDto user = CawContext.getUser();
    long uId = user.getUid();

    StringBuilder sb = new StringBuilder();
    sb.append("select * from user");
    sb.append(" ");
    sb.append("where id = " + uId);

    SqlTable table = CawDs.getSqlResult(sb.toString());
    if(table != null && table.size() > 0) {
      return table.getLong(1,"venrnpVendorCP");
    }

    return 0L;
  }

  /**
   * Lists every user flagged as a vendor user, in the order the query returns them, whoever is
   * calling.
   */
  @Override
  public List<Long> getVendorUsers() {
    StringBuilder sb = new StringBuilder();
    sb.append("select * from user");
    sb.append(" ");
    sb.append("where venrnpVenUser = 1");

    List<Long> userIds = ListLib.newList();
    SqlTable table = CawDs.getSqlResult(sb.toString());
    if(table != null && table.size() > 0) {
      // Iterating a SqlTable yields row numbers, which are then used to read each row's values.
      for(int rec : table) {
        userIds.add(table.getLong(rec,"id"));
      }
    }

    return userIds;
  }

  /**
   * Collects the product ids mapped to any accessible vendor. Because the vendor set always holds
   * 0, the IN list is never empty; vendors {0, 12} give "venId in (0,12)".
   */
  @Override
  public Set<Long> getAccessibleProducts() {
    Set<Long> accessibleProIds = new HashSet<Long>();

    Set<Long> accessibleVenIds = this.getAccessibleVendors();
    StringBuilder venStr = new StringBuilder();
    for(Long id : accessibleVenIds) {
      if (StringLib.isNotEmpty(venStr.toString())) {
        venStr.append(",");
      }
      venStr.append(id);
    }

    StringBuilder sb = new StringBuilder();
    sb.append(" select * from venrnpaccesspro");
    sb.append(" where venId in (" + venStr.toString() + ")");

    SqlTable table = CawDs.getSqlResult(sb.toString());
    if(table != null && table.size() > 0) {
      for(int rec : table) {
        long proId = table.getLong(rec,"proId");

        if(!accessibleProIds.contains(proId)) {
          accessibleProIds.add(proId);
        }
      }
    }

    return accessibleProIds;
  }

  /**
   * For each id, loads the user, sets venrnpProCond on its main row, and saves it with
   * setInsertMir(true). Messages from all updates are collected, and the loop goes on whatever
   * each result holds. A null or empty list returns null.
   */
  @Override
  public List<CheckMsg> updateProFilter(List<Long> userIds, String proFilterCond) {
    if(userIds != null && userIds.size() > 0) {
      List<CheckMsg> msgs = ListLib.newList();
      for (long id : userIds) {
        SeReadParam readParam = new SeReadParam("user");
        readParam.setEntityId(id);
        EntityResult cr = curdEJB.loadEntity(readParam);

        SqlEntity entity = cr.getEntity();
        SqlTable main = entity.getMainData();
        main.setString(1,"venrnpProCond",proFilterCond);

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
   * Same cache lookup as the no-argument form, but for the given id. Ids of 0 or less return false
   * without a lookup.
   */
  @Override
  public boolean isVendorPortalUser(long userId) {
    if (userId > 0L) {
      Map<String, SqlTable> venrnpUserConfig = VenrnpCacheLib.getCachedVenrnpUserInfo(userId);
      if (venrnpUserConfig != null) {
        SqlTable myTable = venrnpUserConfig.get("userMain");
        if (myTable != null && myTable.size() > 0) {
          return myTable.getBoolean(1, "venrnpVenUser");
        }
      }
    }
    return false;
  }
}
