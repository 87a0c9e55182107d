/*
 * Helpers for mobile-app endpoints: they turn SqlTable rows into fastjson objects, parse the
 * "sortby=..&order=.." and "page_num=..&per_page=.." request strings into SQL fragments or
 * in-memory paging, pick i18n texts, mask restricted fields and rebuild tables from posted JSON.
 * Parsing helpers do not throw on bad input; they write a status code and message into the
 * caller's retObj through getJSONObjert and return a default, so a caller inspects retObj
 * afterwards. The language used by the i18n handlers comes from getLang. handleFieldRight writes
 * "*****" masks, and handlePhoto, which getImgCodeLink calls, carries a masked imgCode into
 * urlLink, so masking must run before photo links are built.
 */
package com.zaldator.erp.core.ejb.util.erpphone;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.bean.right.RightLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.AuditTrailData;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.dto.FieldRightDto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.lib.AuditTrailLib;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoreMerpPhoneUtil {

  /**
   * Parses a JSON array of ids, e.g. "[1,2]" gives [1, 2]; a blank string, a null parse result or
   * an empty array such as "[]" falls back to CoreMerpSearchUtil.getBeList().
   */
  public static List<Long> getBeList(String beStr) {
    List<Long> beList = new ArrayList<>();
    if (!StringLib.isEmpty(beStr)) {
      beList = MacJSONUtil.jsonToList(beStr, Long.class);
    }
    if (StringLib.isEmpty(beStr) || beList == null || beList.size() == 0) {
      beList = CoreMerpSearchUtil.getBeList();
    }
    return beList;
  }

  /**
   * Resolves the language with an empty tranType, so only the mobile setting for "" is consulted
   * before the user and English fallbacks.
   */
  public static String getLang() {
    return getLang("");
  }

  /**
   * Resolution order: the langId of the first row of the mobile-app setting for tranType if it is
   * positive, else the current user's language, else MessLib.sys_en, so the result is never empty.
   */
  public static String getLang(String tranType) {
    String lang = "";
    SqlTable mobileApp = MacUtil.getMobileAppSetting(tranType);
    if (mobileApp != null && mobileApp.size() > 0) {
      long langId = mobileApp.getLong(1, "langId");
      if (langId > 0) {
        lang = MessLib.getMessInfo().getLang(langId).getKey();
      }
    }
    if (lang.isEmpty()) {
      UserDto user = CawContext.getUser();
      if (user != null && !StringLib.isEmpty(user.getLang())) {
        lang = user.getLang();
      }
    }
    if (lang.isEmpty()) {
      lang = MessLib.sys_en;
    }
    return lang;
  }

  /**
   * Overwrites the context user's language with the one configured for tranType, when a positive
   * langId with a non-empty key exists, and returns the language the user had before, which lets a
   * caller put it back afterwards. Unlike getLang, the context user must be present.
   */
  public static String setLang(String tranType) {
    UserDto user = CawContext.getUser();
    String defLang = user.getLang();
    SqlTable mobileApp = MacUtil.getMobileAppSetting(tranType);
    if (mobileApp != null && mobileApp.size() > 0) {
      long langId = mobileApp.getLong(1, "langId");
      if (langId > 0) {
        String lang = MessLib.getMessInfo().getLang(langId).getKey();
        if (!StringLib.isEmpty(lang)) {
          user.setLang(lang);
          CawContext.setUser(user);
        }
      }
    }
    return defLang;
  }

  /**
   * Date values go through DateLib formatting; anything else, including null, goes through
   * ConvertLib.toString.
   */
  public static String getDateStr(Object value) {
    if (value instanceof Date) {
      return DateLib.dateToString((Date) value);
    } else {
      return ConvertLib.toString(value);

    }
  }

  /**
   * A blank input returns defDate formatted as a string. A non-blank input that does not parse as
   * yyyy-MM-dd is still returned unchanged, but error code 3 is written into retObj. The
   * reassignment only changes the local reference; the caller sees the error because getJSONObjert
   * mutates the same object.
   */
  public static String getDate(String inDate, Date defDate, JSONObject retObj) {
    inDate = ConvertLib.toString(inDate);
    if (inDate.isEmpty()) {
      inDate = DateLib.dateToString(defDate);
    } else if (DateFormatLib.createDate(inDate, "yyyy-MM-dd") == null) {
      retObj = getJSONObjert(retObj, 3);
    }
    return inDate;
  }

  /**
   * Starts from a new Date holding defDate's time, so the caller's Date is never returned or
   * modified. Blank input gives that default. Unparseable input keeps the default and sets error
   * code 3 in retObj.
   */
  public static Date strToDate(String inDate, Date defDate, JSONObject retObj) {
    Date date = new Date(defDate.getTime());
    inDate = ConvertLib.toString(inDate);
    if (!inDate.isEmpty()) {
      if (DateFormatLib.createDate(inDate, "yyyy-MM-dd") == null) {
        retObj = getJSONObjert(retObj, 3);
      } else {
        date = DateFormatLib.createDate(inDate, "yyyy-MM-dd");
      }
    }
    return date;
  }

  /**
   * Maps each column of myTable to its caption: the search definition supplies the message key for
   * the field, which is then translated into defLang.
   */
  public static JSONObject getFieldDesc(String defLang, SqlTable myTable, String stSearch) {
    JSONObject obj = new JSONObject();
    StSearchInfo myInfo = CawGlobal.getSearchInfo(stSearch);
    for (String fieldName : myTable.getFieldsName()) {
      String mess = myInfo.getFieldMess(fieldName);
      obj.put(fieldName, CawGlobal.getMess(defLang, mess));
    }
    return obj;
  }

  /**
   * Emits one JSON object per row in row order, from 1 to size; a null or empty table gives an
   * empty array.
   */
  public static JSONArray transaleSqlTableToArray(SqlTable myTable) {
    JSONArray array = new JSONArray();
    if (myTable != null && myTable.size() > 0) {
      for (int rec = 1; rec <= myTable.size(); rec++) {
        array.add(transaleSqlTableToObject(myTable, rec));
      }
    }
    return array;
  }

  /**
   * Converts only row 1, the usual case for a single-record result.
   */
  public static JSONObject transaleSqlTableToObject(SqlTable myTable) {
    return transaleSqlTableToObject(myTable, 1);
  }

  public static JSONObject transaleSqlTableToObject(SqlTable myTable, int rec) {
    return transaleSqlTableToObject(myTable, rec, null);
  }

  /**
   * The ordered JSONObject keeps the keys in the table's column order. Columns in skipFieldList
   * and columns whose names end with "i18nField" are left out, so the raw i18n JSON is not sent
   * back.
   */
  public static JSONObject transaleSqlTableToObject(SqlTable myTable, int rec, ArrayList<String> skipFieldList) {
    JSONObject obj = new JSONObject(true);
    List<String> fieldsName = myTable.getFieldsName();

    for (String fieldName : fieldsName) {
      if (skipFieldList != null && skipFieldList.contains(fieldName)) {
        continue;
      } else if (fieldName.endsWith("i18nField")) {
        continue;
      }
      // Date and DateTime columns are formatted through getDateStr so the client gets strings;
      // other values are put as stored.
      if (myTable.getField(fieldName).getClassType().equals(SqlClassType.Date) ||
          myTable.getField(fieldName).getClassType().equals(SqlClassType.DateTime)) {
        obj.put(fieldName, CoreMerpPhoneUtil.getDateStr(myTable.getValue(rec, fieldName)));
      } else {
        obj.put(fieldName, myTable.getValue(rec, fieldName));
      }
    }
    return obj;
  }

  /**
   * Uses the default MessLib.i18nField column, no extra columns and all rows.
   */
  public static void handleI18InfoField(String moduleName, SqlTable entity, String tableName, String colName, String tarName) {
    handleI18InfoField(moduleName, entity, tableName, colName, tarName, MessLib.i18nField);
  }

  /**
   * Defaults addField to false, so only tarName is written.
   */
  public static void handleI18InfoField(String moduleName, SqlTable entity, String tableName, String colName, String tarName, String i18nField) {
    handleI18InfoField(moduleName, entity, tableName, colName, tarName, i18nField, false);
  }

  /**
   * rowIndex 0 means every row is processed.
   */
  public static void handleI18InfoField(String moduleName, SqlTable entity, String tableName, String colName, String tarName, String i18nField,
        boolean addField) {
    handleI18InfoField(moduleName, entity, 0, tableName, colName, tarName, i18nField, addField);
  }

  /**
   * Reads each row's i18n JSON, whose keys look like colName_lang, and copies the text for the
   * current language into tarName. For example, with colName "desc", language "en" and
   * {"desc_en":"Apple","desc_zh":"..."}, tarName becomes "Apple". With addField, every key also
   * becomes a String column holding its text.
   */
  public static void handleI18InfoField(String moduleName, SqlTable entity, int rowIndex, String tableName, String colName, String tarName, String i18nField,
      boolean addField) {
    // add/set other assistant field
    if (entity == null) {
      return;
    } else if (!entity.isFieldExist(i18nField)) {
      return;
    }
    // The moduleName is passed as getLang's tranType, so one language applies to all rows.
    String lang = CoreMerpPhoneUtil.getLang(moduleName);
    if (MessLib.isUseI18n(tableName, colName)) {
      // A positive rowIndex narrows the loop to that single row. Otherwise it runs from 1 to size,
      // and an empty table runs no iteration.
      int startIndex = rowIndex > 0 ? rowIndex : 1;
      int endIndex = rowIndex > 0 ? rowIndex : entity.size();
      for (int i = startIndex; i <= endIndex; i++) {
        // Rows with an empty i18n string keep their current tarName value.
        if (!entity.getString(i, i18nField).isEmpty()) {
          JSONObject i18nObject = JSONObject.parseObject(entity.getString(i, i18nField));
          Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();
          for (Map.Entry<String, Object> i18nSingleItem : entrySet) {
            // The column is added on each matching key; each row's values are written to that row
            // only.
            if (addField) {
              // add field
              entity.addField(new SqlTableField(i18nSingleItem.getKey(), String.class));
              entity.setString(i, i18nSingleItem.getKey(), i18nSingleItem.getValue().toString());
            }
            // The key is split on "_": part 0 must equal colName and part 1 the language. If
            // several keys match, the last one wins, because the loop does not stop.
            if (i18nSingleItem.getKey().split("_")[0].equals(colName) && i18nSingleItem.getKey().split("_")[1].equals(lang)) {
              // set value
              entity.setString(i, tarName, i18nSingleItem.getValue().toString());
            }
          }
        }
      }
    }
  }

  /**
   * Same matching as the rowIndex variant, but the language is resolved per row from the value in
   * tranTypeField. This lets one table mix records of different transaction types.
   */
  public static void handleI18InfoField(SqlTable entity, String tableName, String colName, String tarName, String i18nField,
                                        boolean addField, String tranTypeField) {
    // add/set other assistant field
    if (entity == null) {
      return;
    } else if (!entity.isFieldExist(i18nField)) {
      return;
    }
    if (MessLib.isUseI18n(tableName, colName)) {
      for (int i = 1; i <= entity.size(); i++) {
        if (!entity.getString(i, i18nField).isEmpty()) {
          // The language is looked up only for rows that carry i18n text, one getLang call per
          // such row.
          String lang = CoreMerpPhoneUtil.getLang(entity.getValueStr(i, tranTypeField));
          JSONObject i18nObject = JSONObject.parseObject(entity.getString(i, i18nField));
          Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();
          for (Map.Entry<String, Object> i18nSingleItem : entrySet) {
            if (addField) {
              // add field
              entity.addField(new SqlTableField(i18nSingleItem.getKey(), String.class));
              entity.setString(i, i18nSingleItem.getKey(), i18nSingleItem.getValue().toString());
            }
            if (i18nSingleItem.getKey().split("_")[0].equals(colName) && i18nSingleItem.getKey().split("_")[1].equals(lang)) {
              // set value
              entity.setString(i, tarName, i18nSingleItem.getValue().toString());
            }
          }
        }
      }
    }
  }

  /**
   * tableNames and moduleNames are parallel arrays: a module qualifies when its table uses i18n
   * for colName. A row is processed only if its orderType column holds a qualifying module name.
   * Mismatched array lengths or a blank orderType make the method return without changes.
   */
  public static void handleI18InfoField(SqlTable entity, String[] tableNames, String[] moduleNames,
                                        String orderType, String colName, String tarName) {
    // add/set other assistant field
    if (entity == null) {
      return;
    } else if (!entity.isFieldExist(MessLib.i18nField)) {
      return;
    } else if (tableNames == null || moduleNames == null || tableNames.length != moduleNames.length
        || StringLib.isEmpty(orderType)) {
      return;
    }
    // The set is built once, so MessLib.isUseI18n runs once per table instead of once per row.
    Set<String> useI18nSet = new HashSet<>();
    for (int i = 0; i < tableNames.length; i++) {
      if (MessLib.isUseI18n(tableNames[i], colName)) {
        useI18nSet.add(moduleNames[i]);
      }
    }

    if (!useI18nSet.isEmpty()) {
      for (int i = 1; i <= entity.size(); i++) {
        // The row's orderType value serves both as the membership test and as the tranType for the
        // language lookup.
        if (!entity.getString(i, MessLib.i18nField).isEmpty() && useI18nSet.contains(entity.getValueStr(i, orderType))) {
          String lang = CoreMerpPhoneUtil.getLang(entity.getValueStr(i, orderType));
          JSONObject i18nObject = JSONObject.parseObject(entity.getString(i, MessLib.i18nField));
          Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();
          for (Map.Entry<String, Object> i18nSingleItem : entrySet) {
            if (i18nSingleItem.getKey().split("_")[0].equals(colName) && i18nSingleItem.getKey().split("_")[1].equals(lang)) {
              // set value
              entity.setString(i, tarName, i18nSingleItem.getValue().toString());
              // Stops at the first matching key, so unlike the other variants the first match
              // wins.
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Looks up the field rights of uId on tableName and overwrites every row of each censored or
   * hidden column with "*****". A column ending in "Id" also masks its companion Code and Desc
   * columns, e.g. "cusId" masks cusCode and cusDesc.
   */
  public static void handleFieldRight(SqlTable table, String tableName, long uId) {
    if (table == null || table.size() == 0) {
      return;
    }
    Set<String> tableSet = new HashSet<>();
    tableSet.add(tableName);
    List<FieldRightDto> frList = RightLib.getFieldRight(0, tableSet, uId);
    if (frList == null || frList.isEmpty()) {
      return;
    } else {
      for (FieldRightDto frDto : frList) {
        FieldRight fr = frDto.getFieldRight();
        if (fr != null && (fr.equals(FieldRight.censored) || fr.equals(FieldRight.hidden))) {
          String colName = frDto.getColumnName();
          // Without the "Id" suffix the prefix is empty, so plain "Code" and "Desc" columns would
          // be masked if they exist.
          String prefix = colName.endsWith("Id") ? colName.substring(0, colName.length() - 2) : "";
          if (table.isFieldExist(colName)) {
            for (int i = 1; i <= table.size(); i++) {
              table.setValue(i, colName, "*****");
              if (table.isFieldExist(prefix + "Code")) {
                table.setValue(i, prefix + "Code", "*****");
              }
              if (table.isFieldExist(prefix + "Desc")) {
                table.setValue(i, prefix + "Desc", "*****");
              }
            }
          }
        }
      }
    }
  }

  /**
   * Adds a urlLink column and fills it with the thumbnail servlet URL plus imgCode. Rows with a
   * blank imgCode keep an empty link.
   */
  public static void handlePhoto(SqlTable table) {
    if (table == null) {
      return;
    }
    table.addField(new SqlTableField("urlLink", String.class));
    String path = CawLib.getWebUrl() + "imageServlet?thumbnail=true&code=";
    for (int i = 1; i <= table.size(); i++) {
      if (StringLib.isEmpty(table.getValueStr(i, "imgCode"))) {
        continue;
      }
      // An imgCode already masked by handleFieldRight yields a masked link instead of a URL that
      // exposes the code.
      if (table.getValueStr(i, "imgCode").equals("*****")) {
        table.setValue(i, "urlLink", "*****");
      } else {
        table.setValue(i, "urlLink", path + table.getValueStr(i, "imgCode"));

      }
    }
  }

  /**
   * Expects "sortby=a,b&order=asc,desc". Each pair becomes a FormatSort, and a direction is
   * ascending only when it equals "asc" in any case. Any parse failure, such as a missing "&"
   * part, adds error code 5 and keeps the sorts built so far.
   */
  public static List<FormatSort> handleFormatSort(String sorting, JSONObject retObj) {
    List<FormatSort> sorts = ListLib.newList();
    if(!StringLib.isEmpty(sorting)) {
      try {
        String[] sortSplits = sorting.split("&");
        String[] sortby = sortSplits[0].substring("sortby=".length()).split(",");
        String[] order = sortSplits[1].substring("order=".length()).split(",");
        // The loop runs over the order list: extra sortby names are ignored, while fewer names
        // than orders throws and lands in the catch.
        for(int i=0;i<order.length;i++) {
          FormatSort sort = new FormatSort();
          sort.setColName(sortby[i]);
          sort.setAscending(order[i].toLowerCase().equals("asc"));
          sorts.add(sort);
        }
      }catch (Exception e) {
        retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 5);
      }
    }
    return sorts;
  }

  /**
   * Builds an SQL ORDER BY clause. For "sortby=a,b&order=asc,desc" the result is " order by `a`
   * asc,`b` desc". Blank sorting returns "", and a malformed string adds error code 5.
   */
  public static String handleOrderBy(String sorting, JSONObject retObj) {
    StringBuffer newSorting = new StringBuffer();
    if(!StringLib.isEmpty(sorting)) {
      try {
        String[] sortSplits = sorting.split("&");
        String[] sortby = sortSplits[0].substring("sortby=".length()).split(",");
        String[] order = sortSplits[1].substring("order=".length()).split(",");
        newSorting.append(" order by ");
        for(int i=0;i<order.length;i++) {
          // quote the column name and only allow asc/desc as direction
          String direction = order[i].trim().equalsIgnoreCase("desc") ? "desc" : "asc";
          newSorting.append("`"+sortby[i].replace("`", "``")+"`").append(" ").append(direction).append(",");
        }
        // Removes the comma that the loop appends after the last column.
        newSorting.deleteCharAt(newSorting.length()-1);
      }catch (Exception e) {
        retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 5);
      }
    }
    return newSorting.toString();
  }

  /**
   * Converts "page_num=3&per_page=20" into the zero-based offset (3 - 1) * 20 = 40. Blank paging
   * returns 0.
   */
  public static int handleStartRow(String paging, JSONObject retObj) {
    if(!StringLib.isEmpty(paging)) {
      try {
        String[] pageSplits = paging.split("&");
        int page_num = Integer.valueOf(pageSplits[0].substring("page_num=".length()));
        int per_page = Integer.valueOf(pageSplits[1].substring("per_page=".length()));
        // A page_num of 0 or below gives a negative offset. Error code 6 is recorded, but the
        // negative value is still returned.
        int startRow = (page_num - 1) * per_page;
        if(startRow < 0) {
          retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 6);
        }
        return startRow;
      }catch (Exception e) {
        retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 6);
      }
    }
    return 0;
  }

  /**
   * Returns per_page as given. Blank paging gives the default of 20, and a parse failure records
   * error code 6 and also returns 20.
   */
  public static int handlePageSize(String paging, JSONObject retObj) {
    if(!StringLib.isEmpty(paging)) {
      try {
        String[] pageSplits = paging.split("&");
        return Integer.valueOf(pageSplits[1].substring("per_page=".length()));
      }catch (Exception e) {
        retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 6);
      }
    }
    return 20;
  }

  /**
   * Joins the sort clause and the LIMIT clause. For example, sorting "sortby=a&order=desc" with
   * paging "page_num=2&per_page=10" gives " order by `a` desc limit 10, 10", and blank inputs give
   * " limit 0, 20". All three parsers share retObj, so the last error written wins.
   */
  public static String handlePageAndSort(String paging,String sorting,JSONObject retObj) {
    return handleOrderBy(sorting,retObj)+" limit " + handleStartRow(paging,retObj) + ", "+handlePageSize(paging,retObj);
  }

  /**
   * In-memory version: sorts the table with MacSqlTableLib.changeOrder, then replaces its rows
   * with the requested page and stores the page count in a totalPages column on row 1. A null or
   * empty table is returned untouched.
   */
  public static SqlTable handlePageAndSort(SqlTable table, String paging, String sorting, JSONObject retObj) {
    if(table == null ||table.size() == 0 ) {
      return table;
    }
    if(!StringLib.isEmpty(sorting)) {
      try {
        String[] sortSplits = sorting.split("&");
        String[] sortby = sortSplits[0].substring("sortby=".length()).split(",");
        String[] order = sortSplits[1].substring("order=".length()).split(",");
        Boolean[] order2 = new Boolean[order.length];
        for(int i=0;i<order.length;i++) {
          // Only the exact, case-sensitive "desc" gives descending; any other text, including
          // "DESC", sorts ascending.
          order2[i]=!order[i].equals("desc");
        }
        MacSqlTableLib.changeOrder(table, sortby, order2);
      }catch (Exception e) {
        retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 5);
      }
    }

    if(!StringLib.isEmpty(paging)) {
      try {
        String[] pageSplits = paging.split("&");
        int page_num = Integer.valueOf(pageSplits[0].substring("page_num=".length()));
        int per_page = Integer.valueOf(pageSplits[1].substring("per_page=".length()));
        int total = table.size();
        // Ceiling division: 45 rows at 20 per page gives 2 + 1 = 3 pages. A per_page of 0 throws
        // ArithmeticException, which is reported as error code 6.
        int totalPages = total/per_page + (total%per_page==0?0:1);
        // These are 1-based row bounds: page 3 of 20 over 45 rows gives 41 to 45, with endPage
        // capped at total. They are final because the anonymous class reads them.
        final int startPage = ( page_num - 1 ) * per_page + 1;
        final int endPage = page_num * per_page>total?total:page_num * per_page;


        // rowid numbers rows after sorting, so the page is taken from the sorted order.
        table.addField(new SqlTableField("rowid", Integer.class));
        table.addField(new SqlTableField("totalPages", Integer.class));
        for(int i=1;i<=total;i++) {
          table.setValue(i, "rowid", i);
        }
        SqlTable query = table.genEmptyTable();
        // The condition reads rowid at incRow and lets only rows from startPage to endPage into
        // query.
        ITableAppend pageAppend = new TableAppendAuto(query, table) {

          @Override
          public boolean condition() {
            return table.getInteger(incRow, "rowid")>=startPage&&table.getInteger(incRow, "rowid")<=endPage;
          }
        };
        pageAppend.action();
        // The same table object is cleared and refilled, so callers holding the reference see the
        // paged rows.
        table.clear();
        SqlTableLib.append(table, query);
        table.deleteField("rowid");
        // Only the first row carries totalPages; the other rows leave it unset.
        table.setValue(1, "totalPages", totalPages);
      }catch (Exception e) {
        retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 6);
      }
    }
    return table;
  }

  /**
   * Builds a new table with renamed columns from a lookup result. A column "alias_field" whose
   * alias belongs to a table other than the search's source table becomes tableName plus the
   * capitalized field, and a trailing "__lang" is dropped. For example, "a_name__lang" with alias
   * a on "x.pro" becomes "proName". An unknown searchName returns an empty table.
   */
  public static SqlTable resetLookupTableField(String searchName, SqlTable srcTable) {
    SqlTable myTable = new SqlTable();
    StSearchInfo info = CawGlobal.getSearchInfo(searchName);
    if (info != null) {
      // The alias map is reversed so that a column prefix can be resolved to its table name.
      Map<String, String> tableAlias = info.getTableAlias();
      Map<String, String> aliasTable = new HashMap<>();
      for (Map.Entry<String, String> entry : tableAlias.entrySet()) {
        aliasTable.put(entry.getValue(), entry.getKey());
      }
      Map<String, String> fieldMap = new LinkedHashMap<>();
      for (SqlTableField field : srcTable.getFields()) {
        // st_code and st_desc are not copied.
        if (MacUtil.isIn(field.getName(), "st_code", "st_desc")) {
          continue;
        }
        SqlTableField thisField = ClassLib.copyObject(field);
        if (field.getName().contains("_")) {
          String alias = field.getName().substring(0, field.getName().indexOf("_"));
          String fieldName = field.getName().substring(field.getName().indexOf("_") + 1);
          // curId keeps its bare name even when its alias is a joined table.
          if (!MacUtil.isIn(fieldName, "curId") && aliasTable.containsKey(alias)
              && !aliasTable.get(alias).equals(info.getSrcSt())) {
            String[] tables = aliasTable.get(alias).split("\\.");
            String tableName = tables[tables.length - 1];
            fieldName = tableName + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
          }
          // Six characters is the length of "__lang".
          if (fieldName.endsWith("__lang")) {
            fieldName = fieldName.substring(0, fieldName.length() - 6);
          }
          thisField.setName(fieldName);
        }
        myTable.addField(thisField);
        fieldMap.put(field.getName(), thisField.getName());
      }
      // Values are copied row by row through fieldMap, from old names to new names, which
      // preserves the column order.
      for (int rec = 1; rec <= srcTable.size(); rec++) {
        int i = myTable.addRow();
        for (String srcField : fieldMap.keySet()) {
          String tarField = fieldMap.get(srcField);
          myTable.setValue(i, tarField, srcTable.getValue(rec, srcField));
        }
      }
    }
    srcTable = null;
    return myTable;
  }

  public static void resetData(SqlTable tarTable, String jsonStr, String jsonType, String tableName) {
    resetData(tarTable, jsonStr, jsonType, tableName, null);
  }

  /**
   * Writes posted JSON into tarTable by jsonType. Footer, charge and contact payloads are arrays,
   * with one new row per element. jsonMain sets every key on row 1. Any other type keeps only keys
   * prefixed with "tableName." whose field exists, on row 1. Row 1 must already exist for the
   * object types.
   */
  public static void resetData(SqlTable tarTable, String jsonStr, String jsonType, String tableName, SqlTable photo) {
    // Footer and charge rows are replaced, while contact rows are appended to the existing ones.
    if (MacUtil.isIn(jsonType, "jsonFooter", "jsonCharge")) {
      tarTable.clear();
    }
    if (!StringLib.isEmpty(jsonStr)) {
      if (MacUtil.isIn(jsonType, "jsonFooter", "jsonCharge", "jsonContact")) {
        JSONArray jsArray = JSONArray.parseArray(jsonStr);
        for (int i = 0; i < jsArray.size(); i++) {
          int rec = tarTable.addRow();
          JSONObject jsObj = (JSONObject) jsArray.get(i);
          for (String key : jsObj.keySet()) {
            tarTable.setValue(rec, key, jsObj.get(key));
            // genSubFooterkey runs after each key is set, so it has already run for this row when
            // the proPhoto key is reached and resetPhotoData reads footerKey.
            if (MacUtil.isIn(jsonType, "jsonFooter")) {
              MacUtil.genSubFooterkey(rec, tarTable);
              if (key.equals("proPhoto") && photo != null) {
                resetPhotoData(tarTable, rec, photo, jsObj.getJSONArray(key));
              }
            }
          }
        }
      } else {
        // Object payloads update a single record; nothing is written when jsonStr is blank.
        JSONObject jsObj = JSONObject.parseObject(jsonStr);
        for (String key : jsObj.keySet()) {
          if (MacUtil.isIn(jsonType, "jsonMain")) {
            tarTable.setValue(1, key, jsObj.get(key));
          } else {
            // For tableName "t", the key "t.qty" targets column qty. Only the part after the first
            // dot is used.
            if (key.startsWith(tableName + ".")) {
              String newKey = key.split("\\.")[1];
              if (tarTable.isFieldExist(newKey)) {
                if (tarTable.getField(newKey).getClassType().equals(SqlClassType.Date) ||
                    tarTable.getField(newKey).getClassType().equals(SqlClassType.DateTime)) {
                  // Date and DateTime columns get a parsed Date, so a string value is not stored
                  // in a date column.
                  tarTable.setValue(1, newKey, DateFormatLib.createDate(jsObj.getString(key)));
                } else {
                  tarTable.setValue(1, newKey, jsObj.get(key));
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Appends one photo row per array element, linked to the footer row by footerKey, taking photoId
   * and photoDesc from the element. A null photo table or array does nothing.
   */
  public static void resetPhotoData(SqlTable footer, int footerRec, SqlTable photo, JSONArray photoArray) {
    if (photo == null || photoArray == null) {
      return;
    }
    String footerKey = footer.getValueStr(footerRec, "footerKey");
    for (int photoArrayRec = 0; photoArrayRec < photoArray.size(); photoArrayRec++) {
      JSONObject photoJson = (JSONObject) photoArray.get(photoArrayRec);
      int photoRec = photo.addRow();
      photo.setString(photoRec, "footerKey", footerKey);
      photo.setValue(photoRec, "photoId", photoJson.getLong("photoId"));
      photo.setValue(photoRec, "desc", photoJson.getString("photoDesc"));
    }
  }

  public static void resetI18nField(SqlTable myTable, String tableName) {
    resetI18nField(myTable, tableName, 0);
  }

  /**
   * For each i18n-enabled column of the dictionary table, the value that was shown is moved into
   * column_<cache language>, and the column takes the value of column_<default language key>. A
   * rowIndex of 0 applies this to every row.
   */
  public static void resetI18nField(SqlTable myTable, String tableName, int rowIndex) {
    String landKey = MessLib.getMessInfo().getDefLangKey();
    DdTable ddTable = CawGlobal.getDDTable(tableName);
    if (ddTable != null) {
      for (DdColumn ddColumn : ddTable.getColumn().values()) {
        String fieldName = ddColumn.getName();
        if (ddColumn.isI18nField() && MessLib.isUseI18n(tableName, fieldName)) {
          String langName = fieldName + "_" + landKey;
          String defaultName = fieldName + "_" + MacUtil.getCacheLang();
          // Iterating the SqlTable yields its row numbers.
          for (int rec : myTable) {
            if (rowIndex == 0 || rec == rowIndex) {
              // The copy must come first: the next line overwrites fieldName, and the displayed
              // value would otherwise be lost.
              myTable.setValue(rec, defaultName, myTable.getValue(rec, fieldName));
              myTable.setValue(rec, fieldName, myTable.getValue(rec, langName));
            }
          }
        }
      }
    }
  }

  /**
   * Joins the non-empty parts with " - ". ("852","2","1234") gives "852 - 2 - 1234", and
   * (null,"","1234") gives "1234"; a null telCountry counts as empty.
   */
  public static String concatTel(String telCountry, String telArea, String tel) {
    String retStr = telCountry == null ? "" : telCountry;

    if (!StringLib.isEmpty(telArea)) {
      if (!StringLib.isEmpty(retStr)) {
        retStr = retStr + " - ";
      }
      retStr += telArea;
    }
    if (!StringLib.isEmpty(tel)) {
      if (!StringLib.isEmpty(retStr)) {
        retStr = retStr + " - ";
      }
      retStr += tel;
    }
    return retStr;
  }

  /**
   * Builds a comma list of distinct ids from mainTable.id and footerTable.hId. It starts with
   * "-1", so it is never empty: main ids 5,5 and a footer hId of 7 give "-1,5,7".
   */
  public static String getIdsStr(SqlTable mainTable, SqlTable footerTable) {
    String ids = "-1";
    Set<Long> idSet = new HashSet<>();
    for (int rec = 1; rec <= mainTable.size(); rec++) {
      long cusId = mainTable.getLong(rec, "id");
      if (!idSet.contains(cusId)) {
        idSet.add(cusId);
        ids += "," + cusId;
      }
    }
    for (int rec = 1; rec <= footerTable.size(); rec++) {
      long cusId = footerTable.getLong(rec, "hId");
      if (!idSet.contains(cusId)) {
        idSet.add(cusId);
        ids += "," + cusId;
      }
    }
    return ids;
  }

  /**
   * Writes status code, translated message and usually data into retObj and returns the same
   * object. Type 1 sets data to an empty array, types 2 to 10 set data to the string "null", type
   * 0 leaves data alone, and any other type changes nothing. retObj must be non-null for types 0
   * to 10.
   */
  public static JSONObject getJSONObjert(JSONObject retObj, int type) {
    switch (type) {
      case 0:
        retObj.put("code", "0");
        retObj.put("message", CawGlobal.getMess("success"));
        break;
      case 1:
        retObj.put("code", "1");
        retObj.put("data", new JSONArray());
        retObj.put("message", CawGlobal.getMess("emptyData"));
        break;
      case 2:
        retObj.put("code", "2");
        retObj.put("message", CawGlobal.getMess("msg.sql_excep"));
        retObj.put("data", "null");
        break;
      case 3:
        retObj.put("code", "3");
        retObj.put("message", CawGlobal.getMess("Parameters date error"));
        retObj.put("data", "null");
        break;
      case 4:
        retObj.put("code", "4");
        retObj.put("message", CawGlobal.getMess("Parameters xxxfilter error"));
        retObj.put("data", "null");
        break;
      case 5:
        retObj.put("code", "5");
        retObj.put("message", CawGlobal.getMess("Parameters sorting error"));
        retObj.put("data", "null");
        break;
      case 6:
        retObj.put("code", "6");
        retObj.put("message", CawGlobal.getMess("Parameters paging error"));
        retObj.put("data", "null");
        break;
      case 7:
        retObj.put("code", "7");
        retObj.put("message", CawGlobal.getMess("Parameters beId/tranType error"));
        retObj.put("data", "null");
        break;
      case 8:
        retObj.put("code", "8");
        retObj.put("message", CawGlobal.getMess("Parameters templateId error"));
        retObj.put("data", "null");
        break;
      case 9:
        retObj.put("code", "9");
        retObj.put("message", CawGlobal.getMess("Get ProPrice error"));
        retObj.put("data", "null");
        break;
      case 10:
        retObj.put("code", "10");
        retObj.put("message", CawGlobal.getMess("Parameters entityId or moduleName error"));
        retObj.put("data", "null");
        break;
      default:
        break;
    }
    return retObj;
  }

  /**
   * Requires a fieldKey + "Id" column. It adds Code and Desc columns and fills them per row from
   * the lookupType lookup; rows whose lookup returns null keep them empty.
   */
  public static void addFieldLookupDto(SqlTable table, String fieldKey, String lookupType) {
    if (table == null || !table.isFieldExist(fieldKey + "Id")) {
      return;
    }
    table.addField(new SqlTableField(fieldKey + "Code", String.class));
    table.addField(new SqlTableField(fieldKey + "Desc", String.class));
    for (int i = 1; i <= table.size(); i++) {
      StLookupDto dto = StLookupLib.getDto(lookupType, table.getLong(i, fieldKey + "Id"));
      if (dto != null) {
        table.setValue(i, fieldKey + "Code", dto.getCode());
        table.setValue(i, fieldKey + "Desc", dto.getDesc());
      }
    }
  }

  /**
   * Wraps one entry in a list, because AuditTrailLib takes a batch.
   */
  public static void addAuditTrail(String menuCode, String module, String operation, String operationDesc, long beId, String code, long exeTime) {
    AuditTrailData data = new AuditTrailData();
    data.setBeId(beId);
    data.setCode(code);
    data.setExeTime(exeTime);
    data.setMenuCode(menuCode);
    data.setModuleName(module);
    data.setOperation(operation);
    data.setOperationDesc(operationDesc);
    List<AuditTrailData> datas = ListLib.newList();
    datas.add(data);
    AuditTrailLib.addAuditTrail(datas);
  }

  /**
   * Adds imgCode to each product row from the product photo table, indexed on proId and matched on
   * proField's value, then builds the thumbnail links. proTable must not be null, and rows without
   * a photo keep an empty imgCode.
   */
  public static SqlTable getImgCodeLink(SqlTable proTable, String proField) {
    proTable.addField(new SqlTableField("imgCode", String.class));
    SqlTable photoTable = CoreMerpSearchUtil.getProPhotoTable(proTable, false, proField);
    ITableStaticIndex photoIndex = MacUtil.getStaticIndex(photoTable, "proId");

    for (int rec : proTable) {
      // seek returns a positive row number on a hit.
      int index = photoIndex.seek(proTable.getValueStr(rec, proField));
      if (index > 0) {
        proTable.setValue(rec, "imgCode", photoTable.getValue(index, "imgCode"));
      }
    }
    handlePhoto(proTable);
    return proTable;
  }

  /**
   * Modules other than pro, cus and ven always pass. For these three, visit right on the module
   * itself grants access; otherwise a related transaction module counts: stock for pro, sales for
   * pro and cus, purchase for pro and ven. For example, cus with no direct right but visit on "dn"
   * is allowed.
   */
  public static boolean checkFmModuleAccess(UserRightInfo urInfo, long beId, String moduleName) {
    if (!MacUtil.isIn(moduleName, "pro", "cus", "ven")) {
      return true;
    }
    String[] stockModule = {"st", "stlot", "os", "k", "move"};
    String[] salesModule = {"uplist", "oldqu", "oldso", "dn", "siso", "lspMainPick"};
    String[] purchaseModule = {"vqu", "po", "an", "pi"};

    boolean access = false;
    // A null right set denies access for the three master modules.
    if (urInfo == null) {
      return access;
    }
    FrameRight fmRight = urInfo.getFrameRight(moduleName, beId);
    access = fmRight.isVisit();

    // Each loop stops at the first visible module, and the later groups are checked only while
    // access is still false.
    if (!access && moduleName.equals("pro")) {
      for (int i = 0; i < stockModule.length; i++) {
        FrameRight tranRight = urInfo.getFrameRight(stockModule[i], beId);
        access = tranRight.isVisit();
        if (access) break;
      }
    }

    if (!access && MacUtil.isIn(moduleName, "pro", "cus")) {
      for (int i = 0; i < salesModule.length; i++) {
        FrameRight tranRight = urInfo.getFrameRight(salesModule[i], beId);
        access = tranRight.isVisit();
        if (access) break;
      }
    }

    if (!access && MacUtil.isIn(moduleName, "pro", "ven")) {
      for (int i = 0; i < purchaseModule.length; i++) {
        FrameRight tranRight = urInfo.getFrameRight(purchaseModule[i], beId);
        access = tranRight.isVisit();
        if (access) break;
      }
    }
    return access;
  }

}
