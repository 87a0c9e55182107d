/*
 * Adds project-module hooks for Excel import and export to an entity handler. Extra columns are
 * added per module: pjmf gets a sortOrder column and an actionId column, and vo, pjchg and vochg
 * get tree-node columns. On export, each extra column is filled from entity data or from the
 * project base EJB. On import, cell values are turned back into ids, and footer keys are assigned.
 * For pjmf only, blank contact, site, member and pay-term fields are filled from the records they
 * reference. The extra-column getters and the update methods must agree on table keys and column
 * names, because each update matches on those names.
 */
package com.zaldator.erp.pjm.handler.excel;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.handler.EntityHandlerLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmStaticVar.TreeConfig.TreeType;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjm.share.data.ItemDto;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Entity handler for project modules that overrides code and id conversion and adds Excel
 * extra-column hooks.
 */
public class PjmBaseHandler extends EntityHandlerAdapter {

  /**
   * Returns the extra export columns keyed by table name. For pjmf, one sortOrder column is shared
   * by costpj and pricepj, and one list holding impdatespj's actionId column is shared by
   * acstaffpj and accontactpj. For vo, pjchg and vochg there is one list per tree type. Any other
   * module gets an empty map, never null.
   */
  public Map<String, List<DdColumn>> getExportExtraColumn(String moduleName, long beId) {
    Map<String, List<DdColumn>> extraMap = new HashMap<>();
    if (moduleName.equals("pjmf")) {
      DdColumn itemNoCol = new DdColumn();
      itemNoCol.setMess("ce01_core.sortOrder");
      itemNoCol.setType("varchar");
      itemNoCol.setDefPattern("char10");
      itemNoCol.setName("sortOrder");

      // Arrays.asList gives a fixed-size list, and both tables hold the same DdColumn instance.
      extraMap.put("costpj", Arrays.asList(itemNoCol));
      extraMap.put("pricepj", Arrays.asList(itemNoCol));

      List<DdColumn> extraList = new ArrayList<>();

      // The actionId definition comes from the impdatespj data dictionary table, and the same list
      // object is put under both footer tables.
      extraList.add(CawGlobal.getDDTable("impdatespj").getColumn()
          .get("actionId"));
      extraMap.put("acstaffpj", extraList);
      extraMap.put("accontactpj", extraList);

    }
    else if(MacUtil.isIn(moduleName, "vo", "pjchg", "vochg")) {
      for (TreeType type : PjmUtil.getTreeTypes()) {
        List<DdColumn> extraList = new ArrayList<>();
        DdTable table = CawGlobal.getDDTable(type.getTable());
        extraList.add(table.getColumn().get("level"));
        extraList.add(table.getColumn().get("levelNo"));
        // A copy of the bDesc column gets the pjm label before it is added to the export list.
        DdColumn bDesc = ClassLib.copyObject(table.getColumn().get("bDesc"));
        bDesc.setMess("ce01_pjm.bDesc");
        extraList.add(bDesc);
        extraList.add(table.getColumn().get("remarks"));
        // The key is the module-specific table name, so updateExportExtraColumnValue must look the
        // table up with the same key.
        extraMap.put(type.getTableByModule(moduleName),extraList);
      }
      return extraMap;
    }
    return extraMap;
  } //end getExportExtraColumn

  /**
   * Writes the values of the extra export columns into the entity's tables, reading the column
   * lists from the export config for pjmf and walking the tree types directly for the other
   * modules.
   */
  public void updateExportExtraColumnValue(SqlEntity entity, DataExportConfig exportConfig) {
    String moduleName = entity.getModuleType();

    if (moduleName.equals("pjmf")) {
      Map<String, List<DdColumn>> columns = exportConfig.getExtraColumns();

      for (String tableName : columns.keySet()) {
        if (MacUtil.isIn(tableName, TreeType.Cost.getTable(),
            TreeType.Price.getTable())) {
          SqlTable table = entity.getData(tableName);
          List<DdColumn> extraList = columns.get(tableName);
          // SqlTable rows are 1-based here, so the loop runs from 1 through size.
          for (int rec = 1; rec <= table.size(); rec++) {
            String itemNo = table.getString(rec, "itemNo");
            for (DdColumn col : extraList) {
              if (col.getName().equals("sortOrder")) {
                // The sort order is the trimmed item number, so an itemNo of "   12" exports as
                // "12".
                table.setString(rec, col.getName(), itemNo.trim());
              }
            }
          }
        }


        // Every footer row whose hId and footerKey match an impdatespj row gets that row's
        // actionId. For example, an impdatespj row with hId 5, footerKey 2 and actionId 40 sets
        // actionId 40 on all footer rows with hId 5 and footerKey 2.
        if (MacUtil.isIn(tableName, "acstaffpj", "accontactpj")) {
          SqlTable impdatespj = entity.getData("impdatespj");
          SqlTable subFooterData = entity.getData(tableName);
          if (impdatespj != null) {
            TableStaticIndexAdapter subFooterIndex = null;
            if (subFooterData != null) {
              // The index is built once over the footer table, so each impdatespj row costs one
              // lookup instead of a scan.
              subFooterIndex = MacUtil
                  .getStaticIndex(subFooterData, new String[]{"hId",
                      "footerKey"});
            }

            for (int rec = 1; rec <= impdatespj.size(); rec++) {
              long actionId = impdatespj.getLong(rec, "actionId");
              // Without footer data the index stays null and no row is changed.
              if (subFooterIndex != null) {
                Integer[] tempIndex = subFooterIndex.seekMultiple(
                    MacUtil.getIndexStr(impdatespj, rec,
                        new String[]{"hId", "footerKey"}));

                if (tempIndex != null) {
                  for (Integer index : tempIndex) {
                    subFooterData.setValue(index, "actionId", actionId);
                  }
                }
              }
            }
          }
        }
      }
    }

    else if(MacUtil.isIn(moduleName, "vo", "pjchg", "vochg")) {
      Module module = CawGlobal.getModule(moduleName);
      PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
      if (null == module) {
        return;
      }
      for (TreeType type : PjmUtil.getTreeTypes()) {
        SqlTable result = entity.getData(type.getTableByModule(moduleName));
        // All node ids are gathered into one array so the nodes for each tree type are fetched in
        // a single EJB call.
        long[] costpjIds = result.getLongArray(type.getIdField());
        Map<Long, ItemDto> items = ejb.getNodesInfo(costpjIds, type);
        for (int rec : result) {
          long id = result.getLong(rec, type.getIdField());
          // Rows whose id is missing from the returned map keep their existing column values.
          if (items.containsKey(id)) {
            ItemDto dto = items.get(id);
            result.setValue(rec, "level", dto.getLevel());
            result.setValue(rec, "levelNo", dto.getLevelNo());
            result.setValue(rec, "bDesc", dto.getDescription());
            result.setValue(rec, "remarks", dto.getRemarks());
          }
        }
      }
    }
  } //end updateExportExtraColumnValue

  /**
   * Works only for modules matching the ce01_trdg app module; the entity's module type, when an
   * entity is given, replaces the argument. For codeId it searches accounts by id and returns the
   * first code, or an empty string if nothing matches. Other fields go to the superclass, and a
   * null field name gives null.
   */
  @Override
  public String getCodeById(String searchType, String moduleType, String menuCode, long id,
      long beId, SqlEntity entity, String tableName, String fieldName, int sqlTableRow) {
    if (entity != null) {
      moduleType = entity.getModuleType();
    }

    if (!MacUtil.matchAppModule(moduleType, "ce01_trdg")) {
      return null;
    }

    if (fieldName == null) {
      return null;
    }

    if (fieldName.equals("codeId")) {
      String sourceType = "account";

      List<FormatCond> appendConds = new ArrayList<>();
      FormatCond cond = new FormatCond();
      cond.setLeftField("id");
      cond.setOperator("=");
      // The id is passed as text, so id 123 becomes the condition id = "123".
      cond.setRightField(id + "");
      appendConds.add(cond);
      SqlTable myTable = MacCheckerUtil.getMacSearchEJB().searchData(beId, sourceType, null,
          appendConds);

      if (myTable != null && myTable.size() > 0) {
        return myTable.getString(1, "code");
      } else {
        return "";
      }
    } else {
      return super.getCodeById(searchType, moduleType, menuCode, id, beId, entity, tableName,
          fieldName, sqlTableRow);
    }
  }

  /**
   * Names the extra columns to place before all others: sortOrder for the cost and price tables,
   * actionId for the two footer tables, and null for any other table.
   */
  public List<String> handleExtraBeforeAllColumn(String moduleName, String table) {
    if (MacUtil
        .isIn(table, TreeType.Cost.getTable(), TreeType.Price.getTable())) {
      return Arrays.asList("sortOrder");
    }
    if (MacUtil.isIn(table, "acstaffpj", "accontactpj")) {
      return Arrays.asList("actionId");
    }
    return null;
  }


  /**
   * Maps codes to ids. For codeId, all codes are resolved with one account search using an IN
   * condition, and codes with no match are absent from the result. For contactId on accontactpj,
   * each code is matched against cust rows under the main customer. Any other field, or a null
   * field name, gives null.
   */
  public Map<String, Long> getIdByCode(String searchType, String moduleType,
      Collection<String> codeList, long beId, Map<String, Map<String, Long>> lookupCaches,
      SqlEntity entity, String tableName, String fieldName, int sqlTableRow) {
    if (fieldName == null) {
      return null;
    }

    if (fieldName.equals("codeId")) {
      String sourceType = "account";

      Map<String, Long> retMap = new HashMap<>();

      String soruceCodeVal = "";
      List<Object> sourceCodes = new ArrayList<>();
      for (String sourceCode : codeList) {
        // One placeholder is added per code, so three codes give "?,?,?"; an empty code list
        // leaves it empty and skips the search.
        soruceCodeVal += StringLib.isEmpty(soruceCodeVal) ? "?" : ",?";
        sourceCodes.add(sourceCode);
      }

      if (!StringLib.isEmpty(soruceCodeVal)) {
        List<FormatCond> appendConds = new ArrayList<>();
        FormatCond cond = new FormatCond();
        cond.setLeftField("code");
        cond.setOperator("in");
        // The placeholder list and the code values go together to StrUtil.genSqlStrObjects to form
        // the IN operand.
        cond.setRightField(StrUtil.genSqlStrObjects(soruceCodeVal, sourceCodes.toArray()));
        appendConds.add(cond);

        SqlTable myTable = MacCheckerUtil.getMacSearchEJB().searchData(beId, sourceType, null,
            appendConds);
        if (myTable != null && myTable.size() > 0) {
          for (int i = 1; i <= myTable.size(); i++) {
            retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i, "id")));
          }
          return retMap;
        }
      }
      return retMap;
    } else if (tableName.equals("accontactpj") && fieldName
        .equals("contactId") && entity.getData("mainpj").isFieldExist("cusId")) {
      // lookup contact based on cust code
      Map<String, Long> retMap = new HashMap<>();
      // The customer id is taken from the first mainpj row, and then one query runs per code;
      // codes with no match are left out of the map.
      long cusId = entity.getData("mainpj").getLong(1, "cusId");
      for (String code : codeList) {
        MacQuery query = new MacQuery("");
        query.setQuery(StrUtil.genSqlStrObjects(
            "select a.id from cust a where a.code = ? and a.hId = ?",
            new Object[]{code, cusId}));
        SqlTable myTable = CawDs.getSqlResult(query);
        if (myTable != null && myTable.size() > 0) {
          retMap.put(code, ConvertLib.toLong(myTable.getValue(1, "id")));
        }
      }
      return retMap;
    }

    return null;
  }

  /**
   * Returns the extra import columns: the same pjmf columns as on export, and for the tree modules
   * only a levelNo column per tree type.
   */
  public Map<String, List<DdColumn>> getImportExtraColumn(String moduleName, long beId) {
    Map<String, List<DdColumn>> extraMap = new HashMap<>();
    if (moduleName.equals("pjmf")) {
      DdColumn itemNoCol = new DdColumn();
      itemNoCol.setMess("ce01_core.sortOrder");
      itemNoCol.setType("varchar");
      itemNoCol.setDefPattern("char10");
      itemNoCol.setName("sortOrder");

      extraMap.put("costpj", Arrays.asList(itemNoCol));
      extraMap.put("pricepj", Arrays.asList(itemNoCol));

      List<DdColumn> extraList = new ArrayList<>();
      extraList.add(CawGlobal.getDDTable("impdatespj").getColumn()
          .get("actionId"));

      extraMap.put("acstaffpj", extraList);
      extraMap.put("accontactpj", extraList);
    } else if (MacUtil.isIn(moduleName, "vo", "pjchg", "vochg")) {
      for (TreeType type : PjmUtil.getTreeTypes()) {
        List<DdColumn> extraList = new ArrayList<>();
        DdColumn lvlNo = CawGlobal.getDDTable(type.getTable()).getColumn().get("levelNo");
        // A new DdColumn copies the label, type and pattern of the tree table's levelNo, with the
        // name fixed to "levelNo".
        DdColumn lvlNo1 = new DdColumn();
        lvlNo1.setMess(lvlNo.getMess());
        lvlNo1.setType(lvlNo.getType());
        lvlNo1.setDefPattern(lvlNo.getDefPattern());
        lvlNo1.setName("levelNo");
        extraList.add(lvlNo1);
        extraMap.put(type.getTableByModule(moduleName), extraList);
      }
      return extraMap;
    }
    return extraMap;
  }

  /**
   * Handles one cell of an extra column for row sqlTableRow, converting the cell into stored field
   * values.
   */
  public void updateExtraColumnValue(SqlEntity entity, int sqlTableRow, String moduleName, String tableName,
      DdColumn ddColumn, Object cellValue, long beId) {
    if (moduleName.equals("pjmf")) {
      if (MacUtil.isIn(tableName, TreeType.Cost.getTable(),
          TreeType.Price.getTable())) {
        if (ddColumn.getName().equals("sortOrder")) {
          // The sortOrderStr field is created on the table before any row is written to it.
          SqlTableUtil.createStringFields(entity.getData(tableName),
              new String[]{"sortOrderStr"});
          if (cellValue != null) {
            // The value is left-padded to 10 characters to fit the char10 pattern, so "7" is
            // stored as nine spaces followed by "7".
            entity.getData(tableName).setString(sqlTableRow, "sortOrderStr",
                StringUtils.leftPad(cellValue.toString(), 10, " "));
          } else {
            //the blank entry will set default to 1
            entity.getData(tableName).setString(sqlTableRow, "sortOrderStr", "1");
          }
        }
      }
    } else if (MacUtil.isIn(moduleName, "vo", "pjchg", "vochg")) {
      // A levelNo cell is resolved to a node id, using only the tree type whose module table
      // equals tableName.
      if (ddColumn.getName().equals("levelNo")) {
        String treeTable;
        for (TreeType type : PjmUtil.getTreeTypes()) {
          treeTable = type.getTableByModule(moduleName);
          if (!treeTable.equals(tableName)) {
            continue;
          }
          SqlTable main = entity.getMainData();
          // This gives up when the main table has no rows, or has neither a pjId nor a voId field.
          if (!SHOUtil.hasData(main) || (!main.isFieldExist("pjId") && !main
              .isFieldExist("voId"))) {
            return;
          }
          MacQuery query = new MacQuery("");
          long pjId = main.getLong(1, "pjId");
          // When voId is above 0, the project id comes from the matching mainvo row; otherwise
          // pjId is read from the main table.
          if (main.getLong(1, "voId") > 0) {
            query.setQuery(
                StrUtil.genSqlStrObjects("select pjId from mainvo where id = ?;",
                    new Object[]{main.getLong(1, "voId")}));
            SqlTable myTable = CawDs.getSqlResult(query);
            if (SHOUtil.hasData(myTable)) {
              pjId = myTable.getLong(1, "pjId");
            }
          }
          SqlTable table = entity.getData(tableName);
          String levelNo = "";
          if (cellValue != null) {
            levelNo = cellValue.toString();
          }
          if (StringLib.isEmpty(levelNo)) {
            table.setLong(sqlTableRow, type.getIdField(), 0);
            table.setLong(sqlTableRow, type.getIdField() + "LevelNo", 0);
          }
          // The node is matched by project (hId) and levelNo. The first match's id is written both
          // to the id field and to the id field plus "LevelNo", and no match sets both to 0.
          query.setQuery(
              StrUtil.genSqlStrObjects("select id from " + type.getTable() + " where "
                      + "hId" + " = ? and levelNo = ? ",
                  new Object[]{pjId, levelNo}));
          SqlTable myTable = CawDs.getSqlResult(query);
          if (SHOUtil.hasData(myTable)) {
            table.setLong(sqlTableRow, type.getIdField(), myTable.getLong(1, "id"));
            table.setLong(sqlTableRow, type.getIdField() + "LevelNo",
                myTable.getLong(1, "id"));
          } else {
            table.setLong(sqlTableRow, type.getIdField(), 0);
            table.setLong(sqlTableRow, type.getIdField() + "LevelNo", 0);
          }
        }
      }
    }

    // The footer actionId handling runs for every module, after the module-specific branch.
    if (tableName.equals("acstaffpj") || tableName
        .equals("accontactpj")) {
      SqlTable tableData = entity.getData(tableName);

      if ("actionId".equals(ddColumn.getName())) {
        if (!tableData.isFieldExist("actionId")) {
          // The actionId field is added as a Long column if the table lacks it, so setValue has a
          // field to write to.
          tableData.addField(new SqlTableField("actionId", Long.class));
        }

        String field = ddColumn.getName();
        String valueStr = ConvertLib.toString(cellValue);

        List<String> codeList = new ArrayList<>();
        codeList.add(valueStr);

        // The cell text is converted through EntityHandlerLib.getIdByCode, with the column's
        // defPattern as the search type. A null map stores 0, while a map lacking the code stores
        // the null from get.
        Map<String, Long> codeMap = EntityHandlerLib.getIdByCode(
            ddColumn.getDefPattern(), null, codeList, null, beId,
            moduleName, entity, tableName, field, sqlTableRow);

        if (codeMap != null) {
          tableData.setValue(sqlTableRow, ddColumn.getName(), codeMap.get(valueStr));
        } else {
          tableData.setValue(sqlTableRow, ddColumn.getName(), 0);
        }
      }
    }

  } //end updateExtraColumnValue

  /**
   * Before a pjmf import, links each footer table to impdatespj on actionId and then fills blank
   * reference fields. It returns early when the module is not registered, and reads beId from the
   * first main row.
   */
  public void handlerEntityBeforeImport(SqlEntity entity) {

    String moduleName = entity.getModuleType();

    Module module = CawGlobal.getModule(moduleName);
    if (null == module) {
      return;
    }
    SqlTable mainData = entity.getMainData();
    long beId = mainData.getLong(1, "beId");
    if (moduleName.equals("pjmf")) {
      SqlTable impdatespj = entity.getData("impdatespj");
      SqlTable acstaffpj = entity.getData("acstaffpj");
      SqlTable accontactpj = entity.getData("accontactpj");

      TradeUtil.assignImportFooterKey(impdatespj, new String[]{
          "actionId"}, acstaffpj, new String[]{"actionId"});
      TradeUtil.assignImportFooterKey(impdatespj, new String[]{
          "actionId"}, accontactpj, new String[]{"actionId"});

      setEmptyDefaultVal(entity, beId);
    }
  }

  /**
   * For contactpj, sitepj, memberpj and paytermpj, each row with a nonzero reference id is looked
   * up through the search EJB, and blank fields are filled from the first result row. The
   * reference columns are contactId, siteId, staffId and payTermId, and the search types are
   * cusContact, cusSite, staff and pTerm, in that order.
   */
  private void setEmptyDefaultVal(SqlEntity entity, long beId) {
    Arrays.asList("contactpj",
        "sitepj",
        "memberpj",
        "paytermpj").forEach(tableName -> {
      SqlTable contactpj = entity.getData(tableName);
      boolean isContact = tableName.equals("contactpj");
      boolean isSite = tableName.equals("sitepj");
      boolean isMember = tableName.equals("memberpj");
      if (SHOUtil.hasData(contactpj)) {
        for (int rec_contactpj : contactpj) {
          long contactId = contactpj
              .getLong(rec_contactpj,
                  isContact ? "contactId" : (isSite ? "siteId" : (isMember ? "staffId" : "payTermId")));
          if (contactId != 0L) {
            List<FormatCond> appendConds = new ArrayList<>();
            FormatCond cond = new FormatCond();
            cond.setLeftField("id");
            cond.setOperator("=");
            cond.setRightField(contactId + "");
            appendConds.add(cond);
            SqlTable myTable = MacCheckerUtil.getMacSearchEJB()
                .searchData(beId, isContact ? "cusContact" : (isSite ? "cusSite" : (isMember
                        ? "staff" : "pTerm")), null,
                    appendConds);
            if (SHOUtil.hasData(myTable)) {
              // Pay terms copy only desc, while the other three tables use their field lists from
              // PjmStaticVar.
              String[] fields = isContact ? PjmStaticVar.pjmContactFields
                  : isSite ? PjmStaticVar.pjmSiteFields
                      : isMember ? PjmStaticVar.pjmMemberFields : new String[]{"desc"};
              for (String field : fields) {
                // Only fields that are blank after trimming are overwritten, so values given in
                // the import file stay as they are.
                if (contactpj.getValueStr(rec_contactpj, field).trim().isEmpty()) {
                  contactpj.setValue(rec_contactpj, field,
                      myTable.getValue(1, field));
                  // For members, mobile is then replaced by the country code, a hyphen and the
                  // number, so "852" and "1234" give "852-1234".
                  if (isMember && field.equals("mobile")) {
                    contactpj.setValue(rec_contactpj, field,
                        myTable.getString(1, "mobileCountry") + "-" + myTable
                            .getString(1, "mobile"));
                  }
                }
              }
            }
          }
        }
      }
    });
  }
}
