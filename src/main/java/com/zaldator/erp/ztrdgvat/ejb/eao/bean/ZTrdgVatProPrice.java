/*
 * Fetches purchase prices for a batch of product rows by calling a stored procedure chosen by
 * getPriceProcName, with the rows passed as XML. getProPriceData builds and runs the CALL text.
 * When the JSON param sets needNetUc, it then folds each row's discount into that row's up and uc
 * values.
 */
package com.zaldator.erp.ztrdgvat.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.erp.ztrdgvat.share.util.VatTrdgUtil;

public class ZTrdgVatProPrice {

  public SqlTable getProPriceData(String i_strModuleCd, Long i_lBeId, Long i_lEmpId, Long i_lCtId,
      Long i_lDfVdId, String i_strTrmDate, String i_strModuleOrigin, Boolean i_bIcApp,
      SqlTable i_rst, String[] i_strarrayReplace, String param) {

    String strSQL = "";

    String strProcedure = getPriceProcName(i_strModuleCd, i_lBeId, param);

    if (strProcedure.isEmpty()) {
      return null;
    }

    String strIcModuleOrigin = "";
    // i_strModuleOrigin must be non-null, and any origin other than GRN or PI is sent as an empty
    // string.
    if (i_strModuleOrigin.equals("GRN")) {
      strIcModuleOrigin = "an";
    } else if (i_strModuleOrigin.equals("PI")) {
      strIcModuleOrigin = "pi";
    }

    boolean bIcId = true;
    // Stock-editor modules send -1 in place of i_lCtId.
    if (TradeUtil.isStockEditor(i_strModuleCd)) {
      bIcId = false;
    }

    // When the entity does not use virtual department prices, -1 is sent instead of the given
    // i_lDfVdId.
    if (!TradeUtil.useVirDeptPrice(i_lBeId)) {
      i_lDfVdId = -1L;
    }

    StringBuffer sb = new StringBuffer();
    sb.append("CALL ").append(strProcedure);
    sb.append("(").append(i_lBeId);
    sb.append(", ").append(i_lEmpId);
    sb.append(", ").append(i_bIcApp ? 1 : 0);
    sb.append(", ").append(bIcId ? i_lCtId : -1);
    // The product table is turned into XML and escaped, because it sits between single quotes in
    // the call.
    sb.append(", '").append(escapeSqlStr(MacXMLUtil.buildXmlString(i_rst, i_strarrayReplace)));
    sb.append("', '").append(escapeSqlStr(i_strTrmDate));
    sb.append("', '").append(strIcModuleOrigin);
    sb.append("', ").append(i_lDfVdId);
    sb.append(")");
    strSQL = sb.toString();

    SqlTable srt = CawDs.getSqlResult(strSQL);

    // Rows are rewritten only when the call returned at least one row and param is non-empty JSON.
    if (srt != null && srt.size() > 0 && !StringLib.isEmpty(param)) {
      JSONObject obj = JSON.parseObject(param);
      // Example: up 200 with disc 15 becomes 200 × (1 - 15/100) = 170, rounded to the entity's up
      // precision; uc is scaled the same way with its own precision.
      if (obj.containsKey("needNetUc") && ConvertLib.toBoolean(obj.get("needNetUc"))) {
        for (Integer integer : srt) {
          int i = integer;
          srt.setValue(i, "up", MathLib
              .round(srt.getDouble(i, "up") * (1 - srt.getDouble(i, "disc") / 100),
                  TradeUtil.getUpDecimal(i_lBeId)));

          srt.setValue(i, "uc", MathLib
              .round(srt.getDouble(i, "uc") * (1 - srt.getDouble(i, "disc") / 100),
                  TradeUtil.getUcDecimal(i_lBeId)));
        }
      }
    }

    return srt;
  }

  /**
   * The pre-tax procedure is chosen only when the module is not a VAT module and VAT is enabled
   * for the entity.
   */
  private String getPriceProcName(String i_strModuleCd, long i_lBeId, String i_strParams) {
    String strProName = "getpurchase_price_multi";

    if (!VatTrdgUtil.isVatModule(i_strModuleCd) && VatUtil.isVatEnabled(i_lBeId)) {
      strProName = "getpurchase_preTax_price_multi";
    }

    return strProName;
  }

  // Escapes a value placed inside a quoted SQL string literal
  private static String escapeSqlStr(String i_str) {
    if (i_str == null) {
      return null;
    }
    // Backslashes are doubled, then each single quote becomes two, so it's\x turns into it''s\\x;
    // a null input stays null.
    return i_str.replace("\\", "\\\\").replace("'", "''");
  }
}
