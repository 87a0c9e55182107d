/*
 * Builds and runs a stored-procedure call that returns consignment sales prices or descriptions
 * for a set of products. The two public wrappers only fix isPrice. getPriceDescData works out the
 * module type (from the lastTran in jsonParam, or else from origin), picks the procedure, adjusts
 * refId and virDeptId, reads optional flags from jsonParam and assembles the CALL text. Only sales
 * editors have a procedure; for any other module type the result is null.
 */
package com.zaldator.erp.consign.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.meta.origin.LatestTran;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class ConsignProPriceDesc {

  public SqlTable getProPriceData(String moduleName, Long beId, Long uId, Long refId, Long virDeptId, String date,
                                  String origin, Boolean nonApproved, SqlTable proData, String[] proFields, String jsonParam) {
    return getPriceDescData(moduleName, true, beId, uId, refId, virDeptId, date, origin, nonApproved, proData, proFields, jsonParam);
  }

  public SqlTable getProDescData(String moduleName, Long beId, Long uId, Long refId, Long virDeptId, String date,
                                 String origin, Boolean nonApproved, SqlTable proData, String[] proFields, String jsonParam) {
    return getPriceDescData(moduleName, false, beId, uId, refId, virDeptId, date, origin, nonApproved, proData, proFields, jsonParam);
  }

  public SqlTable getPriceDescData(String moduleName, Boolean isPrice, Long beId, Long uId, Long refId, Long virDeptId, String date,
                                   String origin, Boolean nonApproved, SqlTable proData, String[] proFields, String jsonParam) {
    String moduleType = getModuleType(origin, jsonParam);
    String proc = "";
    if (isPrice) {
      proc = getPriceProcName(moduleType, beId, origin, jsonParam);
    } else {
      proc = getDescProcName(moduleType, beId, origin, jsonParam);
    }
    // An empty proc means the module type is not a sales editor, so there is no procedure and null
    // is returned before any SQL runs.
    if (proc.isEmpty()) {
      return null;
    }

    // Stock editors pass -1 in place of refId, so refId is not sent to the procedure.
    boolean matchRefId = true;
    if (TradeUtil.isStockEditor(moduleName)) {
      matchRefId = false;
    }

    // related to virDepId
    if ((!isPrice || !TradeUtil.useVirDeptPrice(beId)) &&
        (isPrice || !TradeUtil.useVirDeptDesc(beId))) {

      // virDeptId is kept only when the matching setting is on: useVirDeptPrice for prices,
      // useVirDeptDesc for descriptions. For example, a price call with useVirDeptPrice false
      // sends -1.
      virDeptId = -1L;
    }

    // optional flags from jsonParam
    boolean considerUnit = false;
    boolean considerGroupCo = false;
    String considerGroupCoLevel = "";
    // Missing keys leave the defaults false, false and an empty level.
    if (!StringLib.isEmpty(jsonParam)) {
      JSONObject param = JSON.parseObject(jsonParam);
      if (param != null) {
        if (param.containsKey("considerUnit")) {
          considerUnit = param.getBooleanValue("considerUnit");
        }
        if (param.containsKey("considerGroupCo")) {
          considerGroupCo = param.getBooleanValue("considerGroupCo");
        }
        if (param.containsKey("considerGroupCoLevel")) {
          considerGroupCoLevel = param.getString("considerGroupCoLevel");
        }
      }
    }

    StringBuffer sql = new StringBuffer();
    // The argument order is beId, uId, nonApproved as 1 or 0, refId or -1, then the product XML,
    // date and moduleType as quoted strings. Each quote opened here is closed by a later append.
    sql.append("CALL ").append(proc).append("(").append(beId).append(", ").append(uId).
        append(", ").append(nonApproved ? 1 : 0).append(", ").append(matchRefId ? refId.longValue() : -1L)
        .append(", '").append(escapeSqlString(MacXMLUtil.buildXmlString(proData, proFields))).
        append("'").append(", '").append(escapeSqlString(date));

    sql.append("', '").append(escapeSqlString(moduleType));
    // Only getconsignsales_price_multi2 takes the three extra arguments: considerUnit and
    // considerGroupCo as 1 or 0, then considerGroupCoLevel.
    if (isPrice && MacUtil.isIn(proc, "getconsignsales_price_multi2")) {
      sql.append("', ").append(considerUnit ? 1 : 0)
          .append(", ").append(considerGroupCo ? 1 : 0)
          .append(", '").append(escapeSqlString(considerGroupCoLevel));
    }

    // Sales editors get virDeptId as the last argument, so the moduleType quote is closed before
    // it; otherwise the quote and the call close together.
    if (TradeUtil.isSalesEditor(moduleType, beId)) {
      sql.append("', ").append(virDeptId).append(")");
    } else {
      sql.append("')");
    }

    return CawDs.getSqlResult(sql.toString());
  }

  /**
   * Doubles backslashes and single quotes so a value can sit inside a quoted SQL literal; e.g.
   * it's becomes it''s. null is returned as null.
   */
  private static String escapeSqlString(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  private String getPriceProcName(String moduleType, long beId, String origin, String jsonParam) {
    if (TradeUtil.isSalesEditor(moduleType, beId)) {
      return "getconsignsales_price_multi2";
    }
    return "";
  }

  private String getDescProcName(String moduleType, long beId, String origin, String jsonParam) {
    if (TradeUtil.isSalesEditor(moduleType, beId)) {
      return "getconsignsales_desc_multi";
    }
    return "";
  }

  /**
   * firstly, get from jsonParam, then origin
   */
  private String getModuleType(String origin, String jsonParam) {
    // A lastTran entry in jsonParam wins, and its module is returned directly. Otherwise origin
    // codes map to lower-case module types, with GRN mapped to an, and any unlisted code gives an
    // empty string.
    String type = "";
    if (!StringLib.isEmpty(jsonParam)) {
      JSONObject param = JSON.parseObject(jsonParam);
      if (param.containsKey("lastTran")) {
        LatestTran tran = JSON.parseObject(param.get("lastTran").toString(), LatestTran.class);
        if (tran != null) {
          return tran.getModule();
        }
      }
    }

    //from origin
    switch (origin) {
      case "VENREF":
        type = "venref";
        break;
      case "VQU":
        type = "vqu";
        break;
      case "PO":
        type = "po";
        break;
      case "GRN":
        type = "an";
        break;
      case "PRET":
        type = "pret";
        break;
      case "PI":
        type = "pi";
        break;
      case "CUSREF":
        type = "cusref";
        break;
      case "OLDQU":
        type = "oldqu";
        break;
      case "OLDSO":
        type = "oldso";
        break;
      case "DN":
        type = "dn";
        break;
      case "SRET":
        type = "sret";
        break;
      case "SISO":
        type = "siso";
        break;
      default:
        break;
    }

    return type;
  }

}
