/*
 * Returns purchase-side footer figures by calling the stored procedure that matches a footer code,
 * passing the product rows as XML with the vendor, currency, date and linked-document values.
 * getPurchaseFooter checks the product table's columns, escapes the quoted arguments with
 * escapeSqlStr, builds the CALL text and returns every result set.
 */
package com.zaldator.erp.ztrdgvat.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.ztrdgvat.share.interfaces.local.ZTrdgVatPurLocal;
import com.zaldator.erp.ztrdgvat.share.interfaces.restful.ZTrdgVatPurRestful;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_ztrdgvat/PurZTrdgVatYEJB")
@Local({ZTrdgVatPurLocal.class, ZTrdgVatPurRestful.class})
public class ZTrdgVatPurEJB implements ZTrdgVatPurLocal, ZTrdgVatPurRestful {

  @Override
  public List<SqlTable> getPurchaseFooter(long i_lBeId, long i_lEmpId, String i_strCdWdFooter,
      SqlTable i_srtPro, long i_lVdId, long i_lCyId, String i_strTrxDate, long i_lIcId,
      String i_strIcModuleCd, int i_iAutoPush, int i_iGpIncl) {

    String strSQL = "";

    // The product table must carry orderId, proId and lot columns; if any one is missing, no call
    // is made and null is returned.
    if (i_srtPro.isFieldExist("orderId") && i_srtPro.isFieldExist("proId") && i_srtPro
        .isFieldExist("lot")) {

      // These three column names are handed to the XML builder as its replace list.
      String strarrayReplace[] = {"orderId", "proId", "lot"};
      String strProInfo = escapeSqlStr(MacXMLUtil.buildXmlString(i_srtPro, strarrayReplace));
      String strTrxDate = escapeSqlStr(i_strTrxDate);
      String strIcModuleCd = escapeSqlStr(i_strIcModuleCd);

      // i_strCdWdFooter must be non-null, and it selects one of seven procedures by exact,
      // case-sensitive match.
      if (i_strCdWdFooter.equals("vqufooter")) {
        // The vqufooter call takes seven arguments and leaves out the i_lIcId, module code and
        // i_iAutoPush values that the other six calls pass.
        strSQL = "CALL get_vqu_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo
            + "', " + i_lVdId + "," + i_lCyId + ", '" + strTrxDate + "', " + i_iGpIncl + ")";
      } else if (i_strCdWdFooter.equals("pofooter")) {
        // The remaining calls share one argument order: entity, employee, product XML, i_lVdId,
        // i_lCyId, date, i_lIcId, module code, i_iAutoPush, i_iGpIncl. Only the quoted values are
        // escaped; the numbers are appended as text.
        strSQL = "CALL get_po_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo
            + "', " + i_lVdId + "," + i_lCyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCd + "', " + i_iAutoPush + ", " + i_iGpIncl + ")";
      } else if (i_strCdWdFooter.equals("anfooter")) {
        strSQL = "CALL get_an_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo
            + "', " + i_lVdId + "," + i_lCyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCd + "', " + i_iAutoPush + ", " + i_iGpIncl + ")";
      } else if (i_strCdWdFooter.equals("pretfooter")) {
        strSQL = "CALL get_pr_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo + "', "
            + i_lVdId + "," + i_lCyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCd + "', " + i_iAutoPush + ", " + i_iGpIncl + ")";
      } else if (i_strCdWdFooter.equals("pifooter")) {
        strSQL = "CALL get_pi_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo + "', "
            + i_lVdId + "," + i_lCyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCd + "', " + i_iAutoPush + ", " + i_iGpIncl + ")";
      } else if (i_strCdWdFooter.equals("asifooter")) {
        strSQL = "CALL get_asi_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo
            + "', " + i_lVdId + "," + i_lCyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCd + "', " + i_iAutoPush + ", " + i_iGpIncl + ")";
      } else if (i_strCdWdFooter.equals("qcfooter")) {
        strSQL = "CALL get_qc_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo
            + "', " + i_lVdId + "," + i_lCyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCd + "', " + i_iAutoPush + ", " + i_iGpIncl + ")";
      }

    } else {
      return null;
    }

    // getSqlResults returns a List, so each result set of the procedure comes back as its own
    // SqlTable.
    return CawDs.getSqlResults(strSQL);

  }

  // Escapes a value placed inside a quoted SQL string literal
  private static String escapeSqlStr(String i_str) {
    // A null input stays null, which string concatenation then writes as the text null. Otherwise
    // backslashes are doubled before quotes, so a'b\c becomes a''b\\c.
    if (i_str == null) {
      return null;
    }
    return i_str.replace("\\", "\\\\").replace("'", "''");
  }

}
