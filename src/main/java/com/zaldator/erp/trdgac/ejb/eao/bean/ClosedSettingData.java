/*
 * Builds SQL CALL statements for the `get_trdgac_closed` and `up_trdgac_closed` stored procedures
 * and returns their result tables, and passes transaction info through to a shared utility. String
 * arguments are escaped by quoteLiteral and wrapped in single quotes, while the numeric arguments
 * are concatenated as they are.
 */
package com.zaldator.erp.trdgac.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.ejb.eao.bean.ClosedSettingDataUtil;

import java.util.List;

public class ClosedSettingData {

  public List<SqlTable> loadData(Long uId, Long beId, String moduleName, String footerIds) {
    String sql = "CALL get_trdgac_closed(" + uId + ", " + beId + ", '" + quoteLiteral(moduleName) + "', '" + quoteLiteral(footerIds) + "')";
    return CawDs.getSqlResults(sql);
  }

  public List<SqlTable> updateData(Long uId, Long beId, String moduleName, Integer isclosing, String tranInfo) {
    String sql = "CALL up_trdgac_closed(" + uId + ", " + beId + ", '" + quoteLiteral(moduleName) + "', " + isclosing + ",'" + quoteLiteral(tranInfo) + "')";
    return CawDs.getSqlResults(sql);
  }

  public String handleTranInfo(Long beId, String module, String tranInfoStr) {
    return ClosedSettingDataUtil.handleTranInfo(beId, module, tranInfoStr);
  }

  /**
   * Doubles backslashes and single quotes, so the input it's becomes it''s and a\b becomes a\\b. A
   * null input is returned as null.
   */
  private static String quoteLiteral(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "''");
  }
}
