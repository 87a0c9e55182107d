/*
 * Builds one SQL view per availability-source configuration row, named v_availstock_ followed by
 * the row id. Each view joins a document's main table and footer table with product inventory rows
 * (proco) and unit-price rows (price), and maps them onto one common column layout with signed
 * quantities. Each view's SELECT text is cached under "erp_availView" by source id, and all DROP
 * and CREATE statements run as one script at the end. Helpers turn a JSON filter formula into an
 * extra where clause, and runSqlList runs statements in order, turning a foreign-key failure into
 * a message that lists the codes still in use.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacSearchUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.AvailConfHelper;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class AvailConfCheckerUtil {

  /**
   * Reads both configuration tables from the cache under key 0 and ignores the returned message,
   * so a failing view script is not reported to callers of this overload.
   */
  public static void upAvailstockView() {
    SqlTable qtytype = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
    SqlTable availsourceconf = (SqlTable) CawCache.getObject("erp_availSource", 0L);
    upAvailstockView(qtytype, availsourceconf);
  }

  /**
   * Returns null when the combined script succeeds or when no row produced a view, and returns a
   * FAILED message with the exception text when the script throws. Rows are numbered from 1.
   */
  public static CheckMsg upAvailstockView(SqlTable qtytype, SqlTable availsourceconf) {
    StringBuffer sqlSB = new StringBuffer();
    // Each implementation found at runtime may contribute a "completed" column expression to every
    // view (see updateCompleted).
    List<AvailConfHelper> instanceList = MacUtil.getAllImplClassInstance(
        "com.zaldator.erp.trdg.share.interfaces.AvailConfHelper", AvailConfHelper.class);

    for (int rec = 1; rec <= availsourceconf.size(); rec++) {
      String moduleName = availsourceconf.getValueStr(rec, "module");
      Module module = CawGlobal.getModule(moduleName);
      // Finds the quantity type whose footerKey matches this row. If the module is unknown or no
      // quantity type matches, the row is skipped, and nothing is dropped or created for its id.
      int index = MacSqlTableLib.seek(qtytype, new String[] {"footerKey"}, availsourceconf, rec);
      if (module == null || index < 0) {
        continue;
      }
      long qtyTypeId = qtytype.getLong(index, "id");
      String beList = qtytype.getValueStr(index, "beList");
      long id = availsourceconf.getLong(rec, "id");
      Date effDate = (Date) availsourceconf.getValue(rec, "effDate");
      Date expDate = (Date) availsourceconf.getValue(rec, "expDate");
      String availEffType = availsourceconf.getValueStr(rec, "availEffType");
      String condFormula = availsourceconf.getValueStr(rec, "condFormula");
      boolean isSourceTran = availsourceconf.getBoolean(rec, "isSourceTran");
      String mainTableName = availsourceconf.getValueStr(rec, "dateTableName");
      String mainFooterName = availsourceconf.getValueStr(rec, "footerTableName");
      String dateFieldName = availsourceconf.getValueStr(rec, "dateFieldName");
      String proFieldName = availsourceconf.getValueStr(rec, "proFieldName");
      String unitFieldName = availsourceconf.getValueStr(rec, "unitFieldName");
      String qtyFieldName = availsourceconf.getValueStr(rec, "qtyFieldName");
      String dualUnitFieldName = availsourceconf.getValueStr(rec, "dualUnitFieldName");
      String dualQtyFieldName = availsourceconf.getValueStr(rec, "dualQtyFieldName");
      String lotFieldName = availsourceconf.getValueStr(rec, "lotFieldName");
      String dDateFieldName = availsourceconf.getValueStr(rec, "dDateFieldName");
      String pproFieldName = availsourceconf.getValueStr(rec, "pproFieldName");
      String sourceTypeFieldName = availsourceconf.getValueStr(rec, "sourceTypeFieldName");
      String sourceTranFieldName = availsourceconf.getValueStr(rec, "sourceTranFieldName");
      String sourceLotFieldName = availsourceconf.getValueStr(rec, "sourceLotFieldName");
      String bDescField = "bDesc";
      String dDescField = "dDesc";
      // Falls back to "code" when the module defines no code field. The column is only selected if
      // the main table really has it.
      String codeField = module.getGenCode_Field();
      if (StringLib.isEmpty(codeField)) {
        codeField = "code";
      }

      String dateCond = "";
      // When either bound is set, an empty expiry becomes the maximum date. For example, an
      // effective date with no expiry gives "between eff and max". The effective date is formatted
      // as it stands.
      if (!DateLib.isEmptyDate(effDate) || !DateLib.isEmptyDate(expDate)) {
        if (DateLib.isEmptyDate(expDate)) {
          expDate = DateLib.getMaxDate();
        }
        dateCond = "and mm." + dateFieldName + " between '" + DateLib.dateToString(effDate)
            + "' and '" + DateLib.dateToString(expDate) + "'";
      } else {
        dateCond = "";
      }

      StringBuilder filterCond = new StringBuilder();
      if (!StringLib.isEmpty(condFormula)) {
        FilterGroupDto filterData =
            MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
        List<FormatCond> myConds = StLookupLib.filter2Cond(filterData);
        // Opening the group with "1 = 1" keeps the clause valid even when filter2Cond yields no
        // conditions.
        filterCond.append(" and (1 = 1 ");
        for (FormatCond myCond : myConds) {
          getCondition(filterCond, myCond, mainTableName, mainFooterName);
        }
        filterCond.append(" ) ");
      }
      DdTable mmTable = CawGlobal.getDDTable(mainTableName);
      DdTable ffTable = CawGlobal.getDDTable(mainFooterName);
      if (mmTable == null || ffTable == null) {
        continue;
      }

      // updateCompleted start
      StringBuilder comSb = updateCompleted(instanceList, qtytype, index, availsourceconf, rec);
      // Without any helper output, a constant completed column of 0 keeps the column set the same
      // in every view.
      if (StringLib.isEmpty(comSb.toString())) {
        comSb.append(", 0 as completed");
      }
      // updateCompleted end

      StringBuilder buf = new StringBuilder();
      buf.append("select mm.beId, mm.createDate, mm.status");
      buf.append(", mm." + dateFieldName + " as tDate");
      buf.append(", '" + moduleName + "' as tranType");
      buf.append(", mm.id as tranId");
      if (mmTable.getColumn().containsKey(codeField)) {
        buf.append(", mm." + codeField + " as tranCode");
      } else {
        buf.append(", '' as tranCode");
      }
      buf.append(comSb);
      buf.append(", ff." + proFieldName + " as proId");
      // Converts the line quantity to the base unit through the price row's ratio and rounds it to
      // 8 places. Type "dec" negates it. For example, qty 3 with ratioN 12 and ratioD 1 gives 36,
      // and -36 for "dec".
      buf.append(", round(ff." + qtyFieldName + " * pp.ratioN / pp.ratioD, 8) * "
          + (availEffType.equals("dec") ? -1 : 1) + " as qty");
      buf.append(", ff." + unitFieldName + " as tUnitId");
      // Each optional footer column is selected when the footer table has it and otherwise
      // replaced by a typed constant, so every view keeps the same columns. Because du comes from
      // a left outer join, a line with no dual-unit row gives null, which ifnull turns into 0.
      if (ffTable.getColumn().containsKey(dualQtyFieldName)) {
        buf.append(", round(ifnull(ff." + dualQtyFieldName + "* du.ratioN / du.ratioD, CAST(0 AS DECIMAL(24, 8))),8) * "
            + (availEffType.equals("dec") ? -1 : 1) + " as dualQty");
      } else {
        buf.append(", CAST(0 AS DECIMAL(24, 8)) as dualQty");
      }
      if (ffTable.getColumn().containsKey(dualUnitFieldName)) {
        buf.append(", ff." + dualUnitFieldName + " as dualUnitId");
      } else {
        buf.append(", 0 as dualUnitId");
      }
      if (ffTable.getColumn().containsKey(lotFieldName)) {
        buf.append(", ff." + lotFieldName + " as lot");
      } else {
        buf.append(", '' as lot");
      }
      if (ffTable.getColumn().containsKey(bDescField)) {
        buf.append(", ff." + bDescField + " as bDesc");
      } else {
        buf.append(", '' as bDesc");
      }
      if (ffTable.getColumn().containsKey(dDescField)) {
        buf.append(", ff." + dDescField + " as dDesc");
      } else {
        buf.append(", '' as dDesc");
      }
      // dDate falls back to the document date, and pproId falls back to the line's product.
      if (ffTable.getColumn().containsKey(dDateFieldName)) {
        buf.append(", ff." + dDateFieldName + " as dDate");
      } else {
        buf.append(", mm." + dateFieldName + " as dDate");
      }
      if (ffTable.getColumn().containsKey(pproFieldName)) {
        buf.append(", ff." + pproFieldName + " as pproId");
      } else {
        buf.append(", ff." + proFieldName + " as pproId");
      }
      if (ffTable.getColumn().containsKey(sourceTypeFieldName)) {
        buf.append(", ff." + sourceTypeFieldName + " as sTranType");
      } else {
        buf.append(", '' as sTranType");
      }
      if (ffTable.getColumn().containsKey(sourceTranFieldName)) {
        buf.append(", ff." + sourceTranFieldName + " as sTranId");
      } else {
        buf.append(", 0 as sTranId");
      }
      if (ffTable.getColumn().containsKey(sourceLotFieldName)) {
        buf.append(", ff." + sourceLotFieldName + " as sLot");
      } else {
        buf.append(", '' as sLot");
      }
      if (ffTable.getColumn().containsKey(MessLib.i18nField)) {
        buf.append(", ff." + MessLib.i18nField + " as i18nField");
      } else {
        buf.append(", cast('{}' as json) as i18nField");
      }
      buf.append(", " + qtyTypeId + " as qtytypeId ");
      buf.append(", " + id + " as qtySourceId ");
      buf.append(", " + (isSourceTran ? 1 : 0) + " as isSourceTran");
      buf.append(" from " + mainTableName + " as mm, " + mainFooterName + " as ff ");
      // The outer join names ff and attaches to it. proco and price are then added by comma and
      // joined in the where clause.
      if (ffTable.getColumn().containsKey(dualUnitFieldName)) {
        buf.append(" left outer join produalunit du on ff." + dualUnitFieldName + " = du.id");
      }
      buf.append(" , proco as pr, price as pp");
      buf.append(" where mm.id != 0 ");
      if (!StringLib.isEmpty(beList)) {
        // beList is a comma-separated list matched with find_in_set. An empty list applies no
        // business-entity restriction.
        buf.append(" and find_in_set(mm.beId, '" + beList + "')");
      }
      buf.append(dateCond);
      buf.append(filterCond);
      buf.append(" and mm.id = ff.hId");
      // Inner conditions keep only inventory items that have a price row for the line's unit.
      // Lines missing either are left out of the view.
      buf.append(" and ff." + proFieldName + " = pr.hId and pr.inventoryItem = 1");
      buf.append(" and ff." + proFieldName + " = pp.hId and ff." + unitFieldName + " = pp.id");

      // The SELECT text is cached before the script runs, so the cache holds it even if creating
      // the view then fails.
      CawCache.putObject("erp_availView", id, buf.toString());
      // Statements are separated by semicolons so that all configured views are rebuilt in a
      // single call to CawDs.getSqlResult.
      sqlSB.append("drop table if exists v_availstock_" + id + ";");
      sqlSB.append("CREATE OR REPLACE VIEW v_availstock_" + id + " AS ");
      sqlSB.append(buf.toString());
      sqlSB.append("; ");
    }
    if (sqlSB.length() > 0) {
      try {
        CawDs.getSqlResult(sqlSB.toString());
      } catch (Exception e) {
        return CheckMsgLib.createMsg(CawError.FAILED, e.getMessage());
      }
    }
    return null;
  }

  public static void getCondition(StringBuilder whereSb, FormatCond myCond, String mainTableName,
      String mainFooterName) {
    MacSearchUtil.getCondition(whereSb, myCond, mainTableName, mainFooterName);
  }

  /**
   * Returns rows of pro with this id that have a proco row and satisfy the formula. An empty
   * result means the product does not meet the condition. An empty formula only checks that the
   * product and its proco row exist.
   */
  public static SqlTable needHandleAvail(long proId, String condFormula) {
    StringBuilder filterCond = new StringBuilder();
    if (!StringLib.isEmpty(condFormula)) {
      FilterGroupDto filterData =
          MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
      List<FormatCond> myConds = StLookupLib.filter2Cond(filterData);
      filterCond.append(" and (1 = 1 ");
      for (FormatCond myCond : myConds) {
        getCondition(filterCond, myCond, "pro", "proco");
      }
      filterCond.append(" ) ");
    }

    // check whether the product matches the condition
    StringBuffer buf = new StringBuffer();
    buf.append("select mm.id from pro mm, proco ff ");
    buf.append("where mm.id = " + proId);
    buf.append(" and mm.id = ff.hId");
    buf.append(filterCond);
    return CawDs.getSqlResult(buf.toString());
  }

  /**
   * Changes the given table in place. Each row stores its clause, built against pro and proco as
   * in needHandleAvail, in condFormulaSql. Rows without a formula get an empty string.
   */
  public static void handleAvailConf(SqlTable availtypeconf) {
    for (int i = 1; i <= availtypeconf.size(); i++) {
      String condFormula = availtypeconf.getValueStr(i, "condFormula");
      StringBuilder filterCond = new StringBuilder();
      if (!StringLib.isEmpty(condFormula)) {
        FilterGroupDto filterData =
            MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
        List<FormatCond> myConds = StLookupLib.filter2Cond(filterData);
        filterCond.append(" and (1 = 1 ");
        for (FormatCond myCond : myConds) {
          getCondition(filterCond, myCond, "pro", "proco");
        }
        filterCond.append(" ) ");
      }
      availtypeconf.setValue(i, "condFormulaSql", filterCond.toString());
    }
  }

  /**
   * Runs the statements in list order, logging each one before it runs, and stops at the first
   * failure. Returns null when all succeed.
   */
  public static CheckMsg runSqlList(Connection conn, List<String> sqlList) {
    PreparedStatement state = null;

    try {
      for (String sql : sqlList) {
        state = conn.prepareStatement(sql);
        CawLog.info(sql);
        state.execute();
        state.close();
      }
    } catch (Exception e) {
      String message = e.getMessage();
      // Parses the foreign-key error text. For "a foreign key constraint fails (`db`.`child`,
      // CONSTRAINT ... FOREIGN KEY (`col`) REFERENCES `parent` (`id`))", the offsets below yield
      // the child table "child", the column "col" and the referenced table "parent". The "+2" and
      // "-1" offsets skip the backticks around the names.
      int strInd = message.indexOf("a foreign key constraint fails");
      if (message.indexOf("FOREIGN KEY") > 0 && message.indexOf("REFERENCE") > 0 && strInd >= 0) {
        String tempStr = message.substring(strInd);
        String fkTableName =
            tempStr.substring(tempStr.indexOf("(") + 2, tempStr.indexOf(",") - 1);
        if (fkTableName.contains(".")) {
          fkTableName = fkTableName.substring(fkTableName.indexOf(".") + 2);
        }
        tempStr = tempStr.substring(tempStr.indexOf("FOREIGN KEY"));
        String fkColumnName =
            tempStr.substring(tempStr.indexOf("`") + 1, tempStr.indexOf(")") - 1);
        tempStr = tempStr.substring(tempStr.indexOf("REFERENCE"));
        String tableName = tempStr.substring(tempStr.indexOf("`") + 1, tempStr.indexOf("`",
            tempStr.indexOf("`") + 1));
        String fk_moduleName = EntityLib.getTableModule(fkTableName);
        String fk_moduleMess = CawGlobal.getModule(fk_moduleName).getMess();
        CheckMsg msg = CheckMsgLib.createMsg(TrdgError.AVAIL_FM_ERROR, "");
        // Lists the codes of parent rows still referenced by the child table. If a statement in
        // the list starts with "delete from <parent>", its "not in" tail narrows the list. For
        // example, "... where id not in (1,2)" appends "and a.id not in (1,2)".
        String fkSql = "select distinct a.code from " + tableName + " a, " + fkTableName
            + " b where a.id != 0 and a.id = b." + fkColumnName;
        for (String sql : sqlList) {
          if (sql.startsWith("delete from " + tableName)) {
            fkSql = fkSql + " and a.id " + sql.substring(sql.indexOf("not in"));
            break;
          }
        }
        SqlTable myTable = CawDs.getSqlResult(fkSql);
        if (myTable != null && myTable.size() > 0) {
          StringBuffer buf = new StringBuffer();
          for (int i = 1; i <= myTable.size(); i++) {
            if (buf.length() > 0) {
              buf.append(",");
            }
            buf.append(myTable.getValueStr(i, "code"));
          }
          // Uses the availType text when the referenced table is availtype and the qtyType text
          // otherwise. %yyyy% becomes the child module's label and %xxxx% the joined codes.
          msg.setInfo_desc(CawGlobal
              .getMess(tableName.equals("availtype") ? "ce01_trdg.availTypeUsed"
                  : "ce01_trdg.qtyTypeUsed")
              .replace("%yyyy%", CawGlobal.getMess(fk_moduleMess))
              .replace("%xxxx%", CawGlobal.getMess(buf.toString())));
        }
        // The foreign-key message is returned even when no codes were found, in which case its
        // description stays empty.
        return msg;
      }
      // Any other exception is returned as a FAILED message carrying the error text.
      return CheckMsgLib.createMsg(CawError.FAILED, message);
    } finally {
      if (state != null) {
        try {
          state.close();
        } catch (SQLException e) {
        }
      }
    }
    return null;
  }

  /**
   * Chains the helpers in list order. Each receives the builder returned by the previous one, and
   * the last result is used.
   */
  private static StringBuilder updateCompleted(List<AvailConfHelper> instanceList,
      SqlTable qtytype, int index, SqlTable availsourceconf, int rec) {
    StringBuilder comSb = new StringBuilder();
    for (AvailConfHelper helper : instanceList) {
      comSb = helper.updateCompleted(comSb, qtytype, index, availsourceconf, rec);
    }
    return comSb;
  }
}
