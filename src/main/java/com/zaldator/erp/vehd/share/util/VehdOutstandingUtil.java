/*
 * Builds SQL fragments for outstanding-document lookups. getSlaveName and getSlaveOutStandingSql
 * recognise only trade "vds" with order "dn" and return an empty string for anything else.
 * getSlaveOutStandingSql builds a stored-procedure call from the main table. getOutStandingCondSql
 * asks the local EJB for candidate rows and turns them into a tuple IN condition.
 */
package com.zaldator.erp.vehd.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.vehd.share.interfaces.local.VdsLocal;
import com.zaldator.erp.vehd.share.lib.VdsEJBLib;

import java.util.Date;

public class VehdOutstandingUtil {

  public static String vdsSlaveName = "com.zaldator.erp.vehd.ejb.bean.slave.VdsSearchSlave";

  public static String getSlaveName(String trade, String order) {
    String slaveName = "";
    if ("vds".equals(trade) && MacUtil.isIn(order, new String[]{"dn"})) {
      slaveName = vdsSlaveName;
    }
    return slaveName;
  }

  public static String getSlaveOutStandingSql(boolean loadGpCoData, String trade, String order, SqlTable mainTable, String sourceIds) {
    String outSql = "";
    if (mainTable != null && mainTable.size() > 0) {
      // Every procedure argument is read from row index 1 of the main table.
      long beId = mainTable.getLong(1, "beId");
      long id = mainTable.getLong(1, "id");
      long curId = mainTable.getLong(1, "curId");
      String tDate = DateLib.dateToString((Date) mainTable.getValue(1, "tDate"));
      int gpCoData = loadGpCoData ? 1 : 0;
      long virDeptId = mainTable.getLong(1, "virDeptId");
      // The virtual department id is zeroed unless TradeUtil enables virtual-department source ids
      // for this entity.
      if (!TradeUtil.useVirDeptSourceId(beId)) virDeptId = 0;
      long refId = 0;
      String procName = "";
      if ("vds".equals(trade) &&
              "dn".equals(order)) {

        procName = "get_lookup_vehd_vdsdn";
      }
      if (!StringLib.isEmpty(procName)) {
        // For beId 5, curId 2, virDeptId 0, id 9, sourceIds "1,2" and loadGpCoData true, this
        // yields call get_lookup_vehd_vdsdn(5,0,2, 0,'vds',9, '<tDate>','1,2',1). refId is always
        // 0.
        outSql = "call " + procName + "(" + beId + "," + refId + "," + curId
                + ", " + virDeptId
                + ",'" + trade + "'"
                + "," + id
                + ", '" + tDate + "'"
                + ",'" + escapeSqlLiteral(sourceIds) + "'"
                + "," + gpCoData
                + ")";
      }
    }
    return outSql;
  }

  // Doubles single quotes so the value stays inside its SQL string literal
  private static String escapeSqlLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  public static String getOutStandingCondSql(boolean loadGpCoData, String trade, String order, SqlTable mainTable, String keyword, String[] condFields, String[] tableFields) {
    StringBuffer condBuffer = new StringBuffer();
    // Both arrays must be non-empty and of equal length, because each condition column pairs with
    // the table field at the same index. Otherwise the method returns an empty string.
    if (condFields != null && condFields.length > 0
            && tableFields != null && tableFields.length == condFields.length) {
      VdsLocal vdsEJB = VdsEJBLib.getVdsEJB();
      if (vdsEJB != null) {
        SqlTable outTable = vdsEJB.loadOutstandingCondTable(loadGpCoData, trade, order, mainTable, keyword);
        if (outTable != null && outTable.size() > 0) {
          condBuffer.append("(");
          for (int i = 0; i < condFields.length; i++) {
            // For condFields {"a","b"} the buffer becomes "(a,b) in (" followed by MacUtil's comma
            // list of the tableFields values from outTable, then ")".
            condBuffer.append((i == 0 ? "" : ",") + condFields[i]);
          }
          condBuffer.append(") in (");
          condBuffer.append(MacUtil.getFieldsByComma(outTable, tableFields));
          condBuffer.append(")");
        }
      }
    }
    return condBuffer.toString();
  }
}
