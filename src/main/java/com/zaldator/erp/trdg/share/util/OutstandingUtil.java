/*
 * Supports loading outstanding lines from a source document into a target trade module. For one
 * module/source pair, it gives the name of the search slave class to use and the stored-procedure
 * call that lists the outstanding lines. Both methods recognise the same ten pairs and return an
 * empty string for any other pair, so callers can treat empty as not supported.
 */
package com.zaldator.erp.trdg.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;

import java.util.Date;

public class OutstandingUtil {

  /**
   * Fully qualified class names returned to callers, which pick the search slave by name.
   */
  static String salesSlaveName = "com.zaldator.erp.trdg.ejb.eao.bean.search.slave.SalesSearchSlave";
  static String purchaseSlaveName = "com.zaldator.erp.trdg.ejb.eao.bean.search.slave.PurchaseSearchSlave";

  /**
   * Pairs whose source is oldso or dn use the sales slave, and pairs whose source is po or an use
   * the purchase slave. A PO loading from oldso therefore uses the sales slave, and oldso loading
   * from po uses the purchase slave.
   */
  public static String getSlaveName(String module, String sourceModule) {
    String slaveName = "";

    if (("dn".equals(module) && "oldso".equals(sourceModule)) || ("po".equals(module) && "oldso".equals(sourceModule))
            || ("aso".equals(module) && "oldso".equals(sourceModule)) || ("siso".equals(module) && "oldso".equals(sourceModule))
            || ("siso".equals(module) && "dn".equals(sourceModule)))  {

      slaveName = salesSlaveName;

    } else if (("an".equals(module) && "po".equals(sourceModule)) || ("oldso".equals(module) && "po".equals(sourceModule))
            || ("asi".equals(module) && "po".equals(sourceModule)) || ("pi".equals(module) && "po".equals(sourceModule))
            || ("pi".equals(module) && "an".equals(sourceModule)) ){

      slaveName = purchaseSlaveName;

    }


    return slaveName;
  }

  /**
   * Doubles each backslash and each single quote, so that "a'b" becomes "a''b" and the text can be
   * placed inside a single-quoted SQL literal. Null is returned unchanged.
   */
  private static String quoteLiteralContent(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "''");
  }


  /**
   * Reads the first row of mainTable, the document header. It returns "" when the table is null or
   * empty or the pair is not one of the ten. Every call passes these arguments: beId, party id,
   * curId, virDeptId, module, tranId, tDate, sourceIds, gpCoData.
   */
  public static String getSlaveOutStandingSql(boolean loadGpCoData, final String module, final String sourceModule,
                                              final SqlTable mainTable, final String sourceIds) {
    String outSql = "";
    if (mainTable != null && mainTable.size() > 0) {
      long beId = mainTable.getLong(1, "beId");
      long tranId = mainTable.getLong(1, "id");
      long curId = mainTable.getLong(1, "curId");
      // tDate must hold a Date, because the value is cast before it is formatted.
      final String tDate = DateLib.dateToString((Date) mainTable.getValue(1, "tDate"));
      // The group-company flag is sent as 1 or 0.
      int gpCoData = loadGpCoData ? 1 : 0;
      final String sourceIdsText = quoteLiteralContent(sourceIds);

      // Unless the BE uses virtual departments on sources, 0 is sent in place of the header's
      // department.
      long virDeptId = mainTable.getLong(1, "virDeptId");
      if (!TradeUtil.useVirDeptSourceId(beId)) {
        virDeptId = 0;
      }

      if ("dn".equals(module) && "oldso".equals(sourceModule)) {

        final long cusId = mainTable.getLong(1, "cusId");
        // Example: beId 1, cusId 5, curId 2, virDeptId 0, tranId 10, sourceIds "3,4" and no group
        // data give "call get_lookup_dnso(1,5,2, 0,'dn',10, '<tDate>','3,4',0)".
        outSql = "call get_lookup_dnso(" + beId + "," + cusId + "," + curId + ", " + virDeptId + ",'" + module + "'," + tranId + ", '" +tDate + "','" +sourceIdsText + "'," + gpCoData + ")";

      } else if ("oldso".equals(module) && "po".equals(sourceModule)) {


        final long cusId = mainTable.getLong(1, "cusId");
        outSql = "call get_lookup_sopo(" + beId + "," + cusId + "," + curId + ", " + virDeptId + ",'" + module + "'," + tranId + ", '" +tDate + "','" +sourceIdsText + "'," + gpCoData + ")";

      } else if ("aso".equals(module) && "oldso".equals(sourceModule)) {


        // For aso, the party argument is asnRefId, not cusId.
        final long cusId = mainTable.getLong(1, "asnRefId");
        outSql = "call get_lookup_asoso(" + beId + "," + cusId + "," + curId + ", " + virDeptId + ",'" + module + "'," + tranId + ", '" +tDate + "','" + sourceIdsText + "'," + gpCoData + ")";

      } else if ("siso".equals(module) && "oldso".equals(sourceModule)) {

        final long cusId = mainTable.getLong(1, "cusId");
        outSql = "call get_lookup_arso(" + beId + "," + cusId + "," + curId + ", " + virDeptId + ",'" + module + "'," + tranId + ", '" +tDate + "','" +sourceIdsText + "'," + gpCoData + ")";

      } else if ("siso".equals(module) && "dn".equals(sourceModule)) {


        final long cusId = mainTable.getLong(1, "cusId");
        outSql = "call get_lookup_ardn(" + beId + "," + cusId + "," + curId + ", " + virDeptId + ",'" + module + "'," + tranId + ", '" +tDate + "','" + sourceIdsText + "'," + gpCoData + ")";

      } else if ("an".equals(module) && "po".equals(sourceModule)) {

        // The purchase-side pairs pass venId as the party argument.
        final long venId = mainTable.getLong(1, "venId");
        outSql = "call get_lookup_anpo(" + beId + "," + venId + "," + curId + ", " + virDeptId + ",'" + module + "'," + tranId + ", '" +tDate + "','" + sourceIdsText + "'," + gpCoData + ")";

      } else if ("po".equals(module) && "oldso".equals(sourceModule)) {

        final long venId = mainTable.getLong(1, "venId");
        outSql = "call get_lookup_poso(" + beId + "," + venId + "," + curId + ", " + virDeptId + ",'" + module + "'," + tranId + ", '" +tDate + "','" +sourceIdsText + "'," + gpCoData + ")";

      } else if ("asi".equals(module) && "po".equals(sourceModule)) {

        // For asi, the party argument is asnRefId, not venId.
        final long venId = mainTable.getLong(1, "asnRefId");
        outSql = "call get_lookup_asipo(" + beId + "," + venId + "," + curId + ", " + virDeptId + ",'" + module + "'," + tranId + ", '" +tDate + "','" + sourceIdsText + "'," + gpCoData + ")";

      } else if ("pi".equals(module) && "po".equals(sourceModule)) {

        final long venId = mainTable.getLong(1, "venId");
        outSql = "call get_lookup_appo(" + beId + "," + venId + "," + curId + ", " + virDeptId + ",'" + module + "'," + tranId + ", '" +tDate + "','" + sourceIdsText + "'," + gpCoData + ")";

      } else if ("pi".equals(module) && "an".equals(sourceModule)) {

        final long venId = mainTable.getLong(1, "venId");
        outSql = "call get_lookup_apan(" + beId + "," + venId + "," + curId + ", " + virDeptId + ",'" + module + "'," + tranId + ", '" +tDate + "','" +sourceIdsText+ "'," + gpCoData + ")";
      }
    }

    return outSql;
  }
}
