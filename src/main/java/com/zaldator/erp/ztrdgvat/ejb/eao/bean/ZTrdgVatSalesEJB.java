/*
 * Provides sales-side footer figures and an up-list lookup through stored procedure calls.
 * getSalesFooter checks the row table for orderId, proId and lot, turns it into XML, picks a
 * procedure from a footer code and returns all result sets. wsGetUpList runs
 * getuplist_multi_ztrdgvat and wraps the result sets in a JSON HTTP response. escapeSqlStr escapes
 * every quoted argument in both calls.
 */
package com.zaldator.erp.ztrdgvat.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.ztrdgvat.share.interfaces.local.ZTrdgVatSalesLocal;
import com.zaldator.erp.ztrdgvat.share.interfaces.restful.ZTrdgVatSalesRestful;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_ztrdgvat/SalesZTrdgVatEJB")
@Local({ZTrdgVatSalesLocal.class, ZTrdgVatSalesRestful.class})
public class ZTrdgVatSalesEJB implements ZTrdgVatSalesLocal, ZTrdgVatSalesRestful {

  @Override
  public List<SqlTable> getSalesFooter(long i_lBeId, long i_lEmpId, String i_strIcModuleCd,
      SqlTable i_bpTbl, long i_lCusId, long i_lCcyId, String i_strTrxDate, long i_lIcId,
      String i_strIcModuleCode, int i_iAutoPush, int i_iGpInc) {
    String strSQL = "";

    // If any of orderId, proId or lot is missing, the method returns null and runs nothing.
    if (i_bpTbl.isFieldExist("orderId") && i_bpTbl.isFieldExist("proId") && i_bpTbl
        .isFieldExist("lot")) {


      String strarrayReplace[] = {"orderId", "proId", "lot"};
      // The row table becomes XML keyed by the three checked columns, and the result is escaped
      // because it is placed inside single quotes.
      String strProInfo = escapeSqlStr(MacXMLUtil.buildXmlString(i_bpTbl, strarrayReplace));
      String strTrxDate = escapeSqlStr(i_strTrxDate);
      String strIcModuleCode = escapeSqlStr(i_strIcModuleCode);

      // The footer code arrives in i_strIcModuleCd and must be non-null, while the value sent to
      // the procedures as module code is i_strIcModuleCode.
      if (i_strIcModuleCd.equals("qufooter")) {
        // The qufooter call passes nine arguments and leaves out i_iAutoPush, whereas the six
        // other calls pass it just before i_iGpInc.
        strSQL = "CALL get_qu_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo
            + "', " + i_lCusId + "," + i_lCcyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCode + "', " + i_iGpInc + ")";
      } else if (i_strIcModuleCd.equals("sofooter")) {
        strSQL = "CALL get_so_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo
            + "', " + i_lCusId + "," + i_lCcyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCode + "', " + i_iAutoPush + ", " + i_iGpInc + ")";
      } else if (i_strIcModuleCd.equals("dnfooter")) {
        strSQL = "CALL get_dn_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo
            + "', " + i_lCusId + "," + i_lCcyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCode + "', " + i_iAutoPush + ", " + i_iGpInc + ")";
      } else if (i_strIcModuleCd.equals("sretfooter")) {
        strSQL = "CALL get_sr_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo
            + "', " + i_lCusId + "," + i_lCcyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCode + "', " + i_iAutoPush + ", " + i_iGpInc + ")";
      } else if (i_strIcModuleCd.equals("sifooter")) {
        strSQL = "CALL get_si_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo
            + "', " + i_lCusId + "," + i_lCcyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCode + "', " + i_iAutoPush + ", " + i_iGpInc + ")";
      } else if (i_strIcModuleCd.equals("asofooter")) {
        strSQL = "CALL get_aso_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo
            + "', " + i_lCusId + "," + i_lCcyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCode + "', " + i_iAutoPush + ", " + i_iGpInc + ")";
      } else if (i_strIcModuleCd.equals("qcfooter")) {
        // qcfooter calls the same get_qc_ztrdgvat procedure that the purchase footer uses, here
        // with the customer and currency ids in the counterparty slots.
        strSQL = "CALL get_qc_ztrdgvat (" + i_lBeId + ", " + i_lEmpId + ", '" + strProInfo
            + "', " + i_lCusId + "," + i_lCcyId + ", '" + strTrxDate + "', " + i_lIcId + ", '"
            + strIcModuleCode + "', " + i_iAutoPush + ", " + i_iGpInc + ")";
      }
    }

    else {
      return null;
    }

    // Each result set the procedure yields becomes one SqlTable in the returned list.
    return CawDs.getSqlResults(strSQL);
  }

  // i_bIcApp is an int here and is sent as given. i_strProInfo and i_strDate are escaped because
  // they are quoted, while the ids are appended as plain numbers.
  public Response wsGetUpList(long i_lBeId, long i_lEmpId, int i_bIcApp, long i_lIndId,
      String i_strProInfo, String i_strDate, long i_lDepId) {
    String strSQL =
        "CALL getuplist_multi_ztrdgvat(" + i_lBeId + "," + i_lEmpId + "," + i_bIcApp + "," + i_lIndId
        + ",'" + escapeSqlStr(i_strProInfo) + "', '" + escapeSqlStr(i_strDate) + "', " + i_lDepId
        + ")";

    List<SqlTable> srt = CawDs.getSqlResults(strSQL);

    // A null or empty list yields null rather than a Response; otherwise the whole list is
    // serialized to JSON and returned with status 200.
    if (srt == null || srt.size() == 0) {
      return null;
    }
    return Response.ok(MacJSONUtil.objectToJson(srt)).build();
  }

  // Escapes a value placed inside a quoted SQL string literal
  private static String escapeSqlStr(String i_str) {
    if (i_str == null) {
      return null;
    }
    // Backslashes are doubled first, then each single quote is doubled, so x'y\z becomes x''y\\z;
    // null passes through unchanged.
    return i_str.replace("\\", "\\\\").replace("'", "''");
  }

}
