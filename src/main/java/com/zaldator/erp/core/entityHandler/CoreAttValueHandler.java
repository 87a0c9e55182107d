/*
 * Adapts the generic data import flow to attribute values, binding each import to an attribute
 * type ID carried in the "extendDto" parameter. Before import it rejects a CoreAttValueImportDto
 * without a positive attTypeId, and before each entity is saved it writes that type ID into the
 * main row. Code lookup covers two cases: value codes in "attvalue" are resolved within the chosen
 * type, and sub-attribute value codes in the detail table "attvaluet" are resolved within the sub
 * type stored on the current detail row.
 */
package com.zaldator.erp.core.entityHandler;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataTran.DataImportConfig;
import com.zaldator.core.share.dto.WorkbookMapping;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.importation.CoreAttValueImportDto;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoreAttValueHandler extends EntityHandlerAdapter {

  @Override
  public CheckMsg checkInfoBeforeDataImport(String menuCode, String moduleName, long beId,
      WorkbookMapping mapping, DataImportConfig dataImportConfig) {
    final Object dtoObj = dataImportConfig.getParamMap().get("extendDto");
    if (dtoObj != null && dtoObj instanceof CoreAttValueImportDto) {
      final CoreAttValueImportDto accDto = (CoreAttValueImportDto) dtoObj;
      // Null is already excluded by instanceof, so this fires only when attTypeId is zero or
      // negative.
      if (accDto == null || accDto.getAttTypeId() <= 0) {
        final CheckMsg msg = CheckMsgLib.createMsg(CawError.DATATRAN_IMPORTDATAEMPTY,
            CawGlobal.getMess("ce01_core.importFillAttTypeId"));
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.importFillAttTypeId"));
        // The locator names only "lkAttTypeId", with no table or column set.
        final MsgLocator locator = new MsgLocator("lkAttTypeId");
        msg.getLocators().add(locator);
        return msg;
      }
    }

    // Without a CoreAttValueImportDto the adapter's default check applies.
    return super.checkInfoBeforeDataImport(menuCode,moduleName,beId,mapping,dataImportConfig);
  }

  @Override
  public Map<String, Long> getIdByCode(String searchType, String moduleType,
      Collection<String> codeList, long beId,
      Map<String, Map<String, Long>> lookupCaches, SqlEntity entity, String tableName,
      String fieldName, int sqlTableRow, Map<String, Object> paramMap) {
    //only process for attribute value code
    if ("attvalue".equals(tableName) && MacUtil.isIn(fieldName, new String[]{"code"})) {
      // An empty or unknown search type yields null.
      if (StringLib.isEmpty(searchType) || CawGlobal.getSearchInfo(searchType) == null) {
        //not support
        return null;
      }

      Map<String, Long> retMap = null;
      String codeVal = "";
      for (String curCode : codeList) {
        curCode = StringLib.replaceSqlStr(curCode);
        // Codes are escaped, quoted and joined, e.g. X and Y give "'X','Y'".
        codeVal += (StringLib.isEmpty(codeVal) ? "'" + curCode + "'" : ",'" + curCode + "'");
      }

      // An empty code list returns null here, since retMap is still unset.
      if (StringLib.isEmpty(codeVal)) {
        return retMap;
      }

      long attTypeId = 0;
      final Object dtoObj = paramMap.get("extendDto");
      if (dtoObj != null && dtoObj instanceof CoreAttValueImportDto) {
        final CoreAttValueImportDto accDto = (CoreAttValueImportDto) dtoObj;
        if (accDto != null) {
          attTypeId = accDto.getAttTypeId();
        }
      }

      // With no positive attTypeId the result stays null and no search runs.
      if (attTypeId > 0) {
        retMap = new HashMap<>();

        List<FormatCond> appendConds = new ArrayList<>();
        appendConds.add(MacUtil.simpleCond("attTypeId", "=", attTypeId + ""));
        appendConds.add(MacUtil.simpleCond("code", "in", codeVal));

        //search the attribute values of the attribute type by code
        SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, searchType, null, appendConds);

        if (myTable != null && myTable.size() > 0) {
          for (int i = 1; i <= myTable.size(); i++) {
            // Keyed by code; a repeated code keeps the ID of its last row.
            retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i,"id")));
          }
        }
      }

      return retMap;
    } else if ( "attvaluet".equals(tableName) && "subAttValueId".equals(fieldName) ) {
      // Without a subAttTypeId column there is no type to scope the search, so null is returned.
      if (!entity.getData(tableName).isFieldExist("subAttTypeId")) { // the detail table has no sub attribute type column
        return null;
      }

      Map<String, Long> retMap = null;
      // Created before the code check, so an empty code list returns an empty map here rather than
      // null.
      retMap = new HashMap<>();

      String codeVal = "";
      for (String curCode : codeList) {
        curCode = StringLib.replaceSqlStr(curCode);
        codeVal += (StringLib.isEmpty(codeVal) ? "'" + curCode + "'" : ",'" + curCode + "'");
      }

      if (StringLib.isEmpty(codeVal)) {
        return retMap;
      }

      // The type is read from the detail row being imported, so each row resolves codes against
      // its own sub attribute type.
      long attTypeId = entity.getData(tableName).getLong(sqlTableRow,"subAttTypeId");

      List<FormatCond> appendConds = new ArrayList<>();
      appendConds.add(MacUtil.simpleCond("code", "in", codeVal));
      appendConds.add(MacUtil.simpleCond("attTypeId", "=", attTypeId + ""));
      // This branch always searches "attValue" and ignores the searchType argument.
      SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, "attValue", null, appendConds);


      if (myTable != null && myTable.size() > 0) {
        for (int i = 1; i <= myTable.size(); i++) {
          retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i,"id")));
        }
      }
      return retMap;

    }

    // Any other table or field is resolved by the adapter.
    return super.getIdByCode(searchType, moduleType, codeList, beId, lookupCaches, entity, tableName,
        fieldName, sqlTableRow, paramMap);

  }

  @Override
  public void handlerEntityBeforeImport(SqlEntity entity, boolean save, long beId,
      DataImportConfig dataImportConfig) {

    long attTypeId = 0;
    final Object dtoObj = dataImportConfig.getParamMap().get("extendDto");
    if (dtoObj != null && dtoObj instanceof CoreAttValueImportDto) {
      final CoreAttValueImportDto accDto = (CoreAttValueImportDto) dtoObj;
      if (accDto != null && accDto.getAttTypeId() > 0) {
        attTypeId = accDto.getAttTypeId();
      }
    }

    // A JSONObject is consulted only when the DTO gave no positive attTypeId.
    if (attTypeId <= 0 && dtoObj != null && dtoObj instanceof JSONObject) {
      final JSONObject accJObj = (JSONObject) dtoObj;
      if (accJObj != null && accJObj.containsKey("attTypeId")) {
        attTypeId = ConvertLib.toLong(accJObj.getLongValue("attTypeId"));
      }
    }

    if (entity != null) {
      SqlTable mainData = entity.getMainData();
      if (mainData != null && mainData.isFieldExist("attTypeId")) {
        // Row 1 is written even when attTypeId is still 0.
        mainData.setLong(1, "attTypeId", attTypeId);
      }
    }

  }
}
