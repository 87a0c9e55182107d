/*
 * Adds up to two availsourceconf rows, one for module sret under qty type CSN and one for pret
 * under VSN, each only when that pair is not already present. It builds a single insert ... select
 * statement, appends one select per missing pair and joins two with union all. It runs the insert
 * only if at least one select was appended. The result is 0 when both rows exist, the inserted-row
 * count after a run, or -1 when the insert throws.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class AvailAdvShipDataFix extends DataFixAdapter {
  @Override
  public int run() {
    int count = 0;
    // The column list is fixed here, and each appended select must supply its 18 values in this
    // same order, from qtyTypeId through footerKey.
    StringBuilder sql = new StringBuilder();
    sql.append(" insert into availsourceconf");
    sql.append("(");
    sql.append("qtyTypeId, iRev, module, availEffType,condFormula,");
    sql.append("dateTableName, dateFieldName, footerTableName, ");
    sql.append("proFieldName, unitFieldName, qtyFieldName, lotFieldName, dDateFieldName, pproFieldName,");
    sql.append("sourceTypeFieldName, sourceTranFieldName, sourceLotFieldName, ");
    sql.append("footerKey");
    sql.append(")");

    StringBuilder sb = new StringBuilder();
    sb.append(" select 1 ");
    sb.append(" from availsourceconf a, qtytype b");
    sb.append(" where a.module = 'sret' and a.qtyTypeId = b.id");
    sb.append(" and b.`code` = 'CSN'");
    SqlTable chkTable = CawDs.getResult(sb.toString());
    // A null result skips this branch just as a found row does; only an empty result adds the CSN
    // select.
    if (chkTable != null && chkTable.size() == 0) {
      JSONObject condObj = new JSONObject();
      JSONArray criteriasList = new JSONArray();
      condObj.put("mode", "and");

      JSONObject item = new JSONObject();
      item.put("field", "srett.sourceType");
      item.put("operator", "EQUAL");
      item.put("value", "aso");
      criteriasList.add(item);

      condObj.put("criterias", criteriasList);
      // condFormula holds one criterion, srett.sourceType EQUAL aso, under mode and; doubling
      // single quotes keeps the JSON text inside the SQL string literal.
      sql.append("select id, iRev, 'sret', 'inc', '" + condObj.toJSONString().replace("'", "''") + "',");
      sql.append("'mainsret','tDate','srett',");
      sql.append("'proId','unitId','qty','lot', '', 'proId',");
      sql.append("'sourceType','sourceId','sourceLot',");
      sql.append("fn_lpad(6, id, ' ')");
      sql.append(" from qtytype");
      sql.append(" where `code` = 'CSN'");
      // Here count tracks how many selects were appended (0 to 2), not rows; it decides the union
      // all joiner and whether the insert runs.
      count++;
    }

    sb = new StringBuilder();
    sb.append(" select 1 ");
    sb.append(" from availsourceconf a, qtytype b");
    sb.append(" where a.module = 'pret' and a.qtyTypeId = b.id");
    sb.append(" and b.`code` = 'VSN'");
    chkTable = CawDs.getResult(sb.toString());
    if (chkTable != null && chkTable.size() == 0) {
      // union all is needed only when the CSN select was already appended; when both are missing
      // the statement becomes insert ... select CSN union all select VSN.
      if (count > 0)
        sql.append(" union all ");

      JSONObject condObj = new JSONObject();
      JSONArray criteriasList = new JSONArray();
      condObj.put("mode", "and");

      JSONObject item = new JSONObject();
      item.put("field", "prett.sourceType");
      item.put("operator", "EQUAL");
      item.put("value", "asi");
      criteriasList.add(item);

      condObj.put("criterias", criteriasList);
      sql.append("select id, iRev, 'pret', 'inc', '" + condObj.toJSONString().replace("'", "''") + "',");
      sql.append("'mainpret','tDate','prett',");
      sql.append("'proId','unitId','qty','lot', '', 'proId',");
      sql.append("'sourceType','sourceId','sourceLot',");
      sql.append("fn_lpad(6, id, ' ')");
      sql.append(" from qtytype");
      sql.append(" where `code` = 'VSN'");
      count++;
    }

    // With nothing appended the statement is only the column list, so it is not run and 0 is
    // returned.
    if (count > 0) {
      try {
        // On success count becomes the number of inserted rows; on failure it is -1.
        count = CawDs.runUpdate(sql.toString());
      } catch (Exception e) {
        CawLog.error(e);
        count = -1;
      }
    }

    return count;
  }
}
