/*
 * Checks an entity's date columns against frozen-period dates and builds one CheckMsg that lists
 * every offending row. checkEntity takes its rules from one of two places: the per-business-entity
 * frozen settings returned by MacUtil.getFrozenSetting, or, when those are empty, the cached
 * module setting. For each unexpired frozen type that has a frozen date, it calls chkDate for each
 * configured table column. Across calls, chkDate shares with its caller the message and two JSON
 * maps keyed table^v^column, holding a display label and the latest recorded offending date. At
 * the end, checkEntity attaches the chosen frozen type and these maps to the message as JSON.
 */
package com.zaldator.erp.core.share.util;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.ICawMsg;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;

import java.util.Date;
import java.util.List;

public class LockDateUtil {
  /**
   * Returns null in these cases: the entity is null; the module setting has skipChk; the module is
   * missing or does not use business entities; this module's filtered settings or fields are
   * empty; or no row falls on or before a frozen date. Otherwise it returns a message with one
   * locator per offending table, column and row.
   */
  public static CheckMsg checkEntity(String moduleName, SqlEntity entity, ICawMsg msgInfo) {
    CheckMsg msg = null;
    // showIndex is a frozentype row and showDate is its frozen date; both feed the summary built
    // at the end.
    int showIndex = 0;
    Date showDate = null;
    JSONObject dateList = new JSONObject();
    // Filled by chkDate. fieldList maps table^v^column to a label plus the last offending date,
    // and fieldMaxDateList maps the same key to the latest such date.
    JSONObject fieldList = new JSONObject();
    JSONObject fieldMaxDateList = new JSONObject();
    if(entity != null) {
      // Cached per module name; skipChk true returns before any other lookup.
      JSONObject moduleSetting = (JSONObject)CawCache.getObject("erp_lockDate", moduleName);
      if (moduleSetting != null && moduleSetting.getBooleanValue("skipChk")) {
        return msg;
      }
      final Module chkModule = CawGlobal.getModule(moduleName);
      if(chkModule != null && chkModule.isUseBe()) {
        // beId comes from row 1 of the main data and keys both the frozen dates and the frozen
        // settings, while the frozen types are cached once under key 0.
        Long beId = entity.getMainData().getLong(1, "beId");
        SqlTable frozentype = (SqlTable)CawCache.getObject("erp_frozenType", 0L);
        SqlTable frozendate = (SqlTable)CawCache.getObject("erp_frozenDate", beId);

        List<SqlTable> frozenSettings = MacUtil.getFrozenSetting(beId);
        // The guard tests that the table at position 0 is non-empty, but only the tables at
        // positions 1 and 2 are read.
        if(frozenSettings != null && frozenSettings.size()>0 && frozenSettings.get(0).size()>0) {
          SqlTable frozensetting = frozenSettings.get(1);
          SqlTable fieldsetting = frozenSettings.get(2);
          SqlTable setting = frozensetting.genEmptyTable();
          // Copies into setting only the frozensetting rows whose module equals the checked
          // module's name; fields is filtered the same way below.
          ITableAppend append = new TableAppendAuto(setting, frozensetting) {
            @Override
            public boolean condition() {
              return frozensetting.getValueStr(incRow, "module").equals(chkModule.getName());
            }
          };
          append.action();

          SqlTable fields = fieldsetting.genEmptyTable();
          append = new TableAppendAuto(fields, fieldsetting) {
            @Override
            public boolean condition() {
              return fieldsetting.getValueStr(incRow, "module").equals(chkModule.getName());
            }
          };
          append.action();

          //查询没有冻结锁润信息
          if(setting.size()==0||fields.size()==0){
            return null;
          }

          // These indexes turn each later lookup into a seek by key; a seek result of 0 or less is
          // treated as not found.
          ITableStaticIndex frozenTypeStaticIndex = new TableStaticIndexAdapter(frozentype) {
            @Override
            public String getIndexKey() {
              return src.getValueStr(srcRow, "id");
            }
          };
          frozenTypeStaticIndex.action();
          ITableStaticIndex frozenStaticIndex = new TableStaticIndexAdapter(frozendate) {
            @Override
            public String getIndexKey() {
              return src.getValueStr(srcRow, "frozenTypeId");
            }
          };
          frozenStaticIndex.action();

          for (int rec = 1; rec <= setting.size(); rec++) {
            // The setting row's frozenTypeId is matched against frozen type ids, and the same
            // value against frozen dates; expired types are skipped.
            int i = frozenTypeStaticIndex.seek(setting.getValueStr(rec, "frozenTypeId"));
            if (i > 0 && !frozentype.getBoolean(i, "expired")) {
              int index = frozenStaticIndex.seek(setting.getValueStr(rec, "frozenTypeId"));
              if (index > 0) {
                Date frozenDate = (Date) frozendate.getValue(index, "frozenDate");

                // Every field row of the module is checked against this frozen date; a table
                // absent from the entity gives null, which chkDate ignores.
                for (int rowIndex = 1; rowIndex <= fields.size(); rowIndex++) {
                  String tableName = fields.getValueStr(rowIndex, "tableName");
                  String columnName = fields.getValueStr(rowIndex, "columnName");
                  SqlTable chkTable = entity.getData(tableName);

                  msg = chkDate(chkTable, tableName, columnName, frozenDate, fieldList, fieldMaxDateList, msg, msgInfo);
                }

                // msg carries over between frozen types, so after the first violation any later
                // frozen type with a later date replaces the shown one.
                if (msg != null && (showDate == null || frozenDate.compareTo(showDate) > 0)) {
                  showDate = frozenDate;
                  showIndex = i;
                }
              }
            }
          }
        } else {
          // Used when no frozen settings exist. The module setting's chkDate lists frozen type
          // codes separated by ';', and its keys containing ^v^ name the columns to check.
          if(moduleSetting != null) {
            // Frozen types are indexed by code here because chkDate holds codes; the found row's
            // id then locates the frozen date.
            final ITableStaticIndex frozenTypeStaticIndex = new TableStaticIndexAdapter(frozentype) {
              @Override
              public String getIndexKey() {
                return src.getValueStr(srcRow, "code");
              }
            };
            frozenTypeStaticIndex.action();
            final ITableStaticIndex frozenStaticIndex = new TableStaticIndexAdapter(frozendate) {
              @Override
              public String getIndexKey() {
                return src.getValueStr(srcRow, "frozenTypeId");
              }
            };
            frozenStaticIndex.action();
            // For example, "A;B" checks the frozen types coded A and then B.
            String[] chkDate = moduleSetting.getString("chkDate").split(";");
            int index;
            int rec;
            Date frozenDate;
            for (String key : chkDate) {
              index = frozenTypeStaticIndex.seek(key);
              if (index > 0 && !frozentype.getBoolean(index, "expired")) {
                rec = frozenStaticIndex.seek(frozentype.getValueStr(index, "id"));
                if (rec > 0) {
                  frozenDate = (Date) frozendate.getValue(rec, "frozenDate");

                  for (String field : moduleSetting.keySet()) {
                    // Only ^v^ keys whose value is a JSON object describe a column; skipChk,
                    // chkDate and any other keys are passed over.
                    if (field.contains("^v^") && moduleSetting.get(field) instanceof JSONObject) {
                      String tableName = ((JSONObject) moduleSetting.get(field)).getString("tableName");
                      String columnName = ((JSONObject) moduleSetting.get(field)).getString("columnName");
                      SqlTable chkTable = entity.getData(tableName);

                      msg = chkDate(chkTable, tableName, columnName, frozenDate, fieldList, fieldMaxDateList, msg, msgInfo);
                    }
                  }

                  if (msg != null && (showDate == null || frozenDate.compareTo(showDate) > 0)) {
                    showDate = frozenDate;
                    showIndex = index;
                  }
                }
              }
            }
          }
        }

        if (msg != null) {
          // The label is the message for ce01_core.frozenType_ plus the shown type's code,
          // followed by the formatted date.
          dateList.put("frozenDate", CawGlobal.getMess("ce01_core.frozenType_" + frozentype.getValueStr(showIndex, "code")) + " : " + MacUtil.formatDate(showDate));
          JSONObject showInfo = new JSONObject();
          showInfo.put("dateList", dateList);
          showInfo.put("fieldList", fieldList);
          showInfo.put("frozentypeId", frozentype.getLong(showIndex, "id"));
          showInfo.put("maxFrozenDate", showDate);
          showInfo.put("fieldMaxDateList", fieldMaxDateList);
          // The summary is serialized with fastjson and stored as the message's JSON string.
          msg.setJsonStr(MacJSONUtil.objectToJson(showInfo));
        }
      }
    }
    return msg;
  }

  /**
   * Flags each row of chkTable whose columnName date is on or before frozenDate; a row dated
   * exactly on frozenDate fails, because after() is then false. The message is created at the
   * first failure, from msgInfo when given and otherwise as CawError.FAILED, and is returned so
   * that the caller keeps adding to it. A null or empty table, an absent column or a null
   * frozenDate leaves everything unchanged.
   */
  private static CheckMsg chkDate(SqlTable chkTable,String tableName,String columnName, Date frozenDate, JSONObject fieldList,JSONObject fieldMaxDateList,CheckMsg msg, ICawMsg msgInfo){
    boolean needAppend = false;
    // Placeholder that is read only once needAppend is set.
    Date invalidDate = DateLib.getEmptyTime();
    if(chkTable != null && chkTable.size() > 0 && chkTable.isFieldExist(columnName) && frozenDate != null) {
      for (int chkIndex = 1; chkIndex <= chkTable.size(); chkIndex++) {
        if (!((Date) chkTable.getValue(chkIndex, columnName)).after(frozenDate)) {
          if (msg == null) {
            if(msgInfo==null) {
              msg = CheckMsgLib.createMsg(CawError.FAILED, "");
            }else{
              msg = CheckMsgLib.createMsg(msgInfo, "");
            }
          }

          MsgLocator locator = new MsgLocator(tableName, columnName);
          locator.setRow(chkIndex);
          msg.getLocators().add(locator);

          needAppend = true;
          // Overwritten for each failing row, so if rows 1 and 3 fail it ends as row 3's date.
          invalidDate = (Date)chkTable.getValue(chkIndex, columnName);
        }
      }
    }
    if(needAppend){
      // Labels combine the data dictionary's table message and column message.
      DdTable table = (DdTable)CawCache.getObject("ddCache", tableName);
      DdColumn column = table.getColumn().get(columnName);
      // Outside the dictionary, only lotnoExpDate and names starting with lotnoDateAttr get a
      // label; any other such column gets no fieldList entry, though its locators remain.
      if(column==null){
        if(columnName.equals("lotnoExpDate")){
          fieldList.put(tableName + "^v^" + columnName, CawGlobal.getMess(table.getMess()) + "-" + CawGlobal.getMess("ce01_trdg.expDate") + " : " + MacUtil.formatDate(invalidDate));
        }else if(columnName.startsWith("lotnoDateAttr")){
          // Uses the message key ce01_trdg.<column>Label.
          fieldList.put(tableName + "^v^" + columnName, CawGlobal.getMess(table.getMess()) + "-" + CawGlobal.getMess("ce01_trdg." + columnName+"Label") + " : " + MacUtil.formatDate(invalidDate));
        }
      }else{
        fieldList.put(tableName + "^v^" + columnName, CawGlobal.getMess(table.getMess()) + "-" + CawGlobal.getMess(column.getMess()) + " : " + MacUtil.formatDate(invalidDate));
      }
      Date maxFrozenDate = invalidDate;
      // Keeps the later of the stored date and this call's date, so checks of the same column
      // under several frozen types end with the latest one.
      if(fieldMaxDateList.containsKey(tableName + "^v^" + columnName) && invalidDate.before(fieldMaxDateList.getDate(tableName + "^v^" + columnName))){
        maxFrozenDate = fieldMaxDateList.getDate(tableName + "^v^" + columnName);
      }
      fieldMaxDateList.put(tableName + "^v^" + columnName, maxFrozenDate);
    }
    return msg;
  }
}
