/*
 * Loads accounts for rate re-evaluation by calling the stored procedure loadReRateAcc and
 * returning its rows. It passes beId and coaSetId as numbers and the date and the two id lists as
 * quoted, escaped strings.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.ac.share.interfaces.local.ReRateLocal;
import com.zaldator.erp.ac.share.interfaces.restful.ReRateRestful;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_ac/ReRateEJB")
@Local({ReRateLocal.class, ReRateRestful.class})
public class ReRateEJB implements ReRateLocal, ReRateRestful {

  @Override
  public SqlTable loadReRateAcc(long beId, long coaSetId, String tDate, String accIds, String curIds) {
    String sql = "CALL loadReRateAcc (" + beId + ", " +
        coaSetId + ", '" + escapeSql(tDate) + "', '" + escapeSql(accIds) + "', '" + escapeSql(curIds) + "')";
    return CawDs.getSqlResult(sql);
  }

  // 转义字符串字面量中的反斜杠与单引号，null 原样返回
  private static String escapeSql(String value) {
    if (value == null) {
      return null;
    }
    // For example, O'Hara becomes O''Hara and a\b becomes a\\b.
    return value.replace("\\", "\\\\").replace("'", "''");
  }

}
