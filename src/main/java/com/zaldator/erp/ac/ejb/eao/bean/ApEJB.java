/*
 * A stateless bean that serves payables balance lookups to local callers and over REST. Each ws
 * method calls its list-returning counterpart and returns JSON of the tables, or null when the
 * list is null or empty. Each list method builds one CALL statement to a stored procedure and
 * returns all its result tables from CawDs. Numeric arguments are concatenated directly. String
 * arguments are escaped by sqlStr and wrapped in single quotes, so the argument order in each
 * string must match the procedure's parameter list.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.ac.share.interfaces.local.ApLocal;
import com.zaldator.erp.ac.share.interfaces.restful.ApRestful;
import com.zaldator.erp.core.share.util.MacJSONUtil;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_ac/ApEJB")
@Local({ApLocal.class, ApRestful.class})
public class ApEJB implements ApLocal, ApRestful {

    // Returns null rather than an empty JSON body when nothing is found.
    @Override
    public Response wsGetOsInvoice(long beId, long uId, String AIType, long AIId, long payRegId, long multiPayId,
                                   String sDate, String eDate, String sDDate, String eDDate, String sStaff,
                                   String eStaff, int loadDbNote, String invList, String sTranType, String moduleFrom,
                                   boolean loadGroupCo) {
        List<SqlTable> results = this.getOsInvoice(beId, uId, AIType, AIId, payRegId, multiPayId, sDate, eDate,
                sDDate, eDDate, sStaff, eStaff, loadDbNote, invList, sTranType, moduleFrom, loadGroupCo);
        if (results == null || results.size() == 0) {
            return null;
        }
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // Loads outstanding payable invoices through l_napbal. loadDbNote is passed as the given int,
    // and loadGroupCo is passed as 1 or 0.
    @Override
    public List<SqlTable> getOsInvoice(long beId, long uId, String AIType, long AIId, long payRegId, long multiPayId,
                                       String sDate, String eDate, String sDDate, String eDDate, String sStaff,
                                       String eStaff, int loadDbNote, String invList, String sTranType,
                                       String moduleFrom, boolean loadGroupCo) {

        // Because sqlStr returns null for a null argument, a null string reaches the procedure as
        // the quoted text null, not as SQL NULL.
        String sql = "CALL l_napbal (" + beId + ", " + uId + ", '" + sqlStr(AIType) + "', " + AIId + ", " +
                payRegId + ", " + multiPayId + ", '" + sqlStr(sDate) + "','" + sqlStr(eDate) + "','" + sqlStr(sDDate) + "','" + sqlStr(eDDate) + "','" +
                sqlStr(sStaff) + "','" + sqlStr(eStaff) + "'," + loadDbNote + ", '" + sqlStr(invList) + "','" + sqlStr(sTranType) + "', '" + sqlStr(moduleFrom)
                + "', " + (loadGroupCo ? 1 : 0) + ")";

        return CawDs.getSqlResults(sql);
    }

    // Same wrapping as wsGetOsInvoice: null when the procedure returns no tables.
    public Response wsGetDepositBalance(long beId, long uId, long AIId, long payRegId, long multiPayId,
                                        String tDate, String orderList, boolean loadGroupCo){
        List<SqlTable> results = this.getDepositBalance(beId, uId, AIId, payRegId, multiPayId, tDate, orderList, loadGroupCo);
        if (results == null || results.size() == 0) {
            return null;
        }
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // A positive multiPayId wins: payRegId 7 with multiPayId 0 calls ("payReg", 7), and any
    // payRegId with multiPayId 9 calls ("multiPay", 9). loadAll is always false from this entry
    // point.
    @Override
    public List<SqlTable> getDepositBalance(long beId, long uId, long AIId, long payRegId, long multiPayId,
                                            String tDate, String orderList, boolean loadGroupCo) {
        String tranType = "payReg";
        long tranId = payRegId;
        if (multiPayId > 0){
            tranType = "multiPay";
            tranId = multiPayId;
        }
        return this.getDepositBalance(beId, uId, AIId, tranType, tranId, tDate, orderList, loadGroupCo, false);
    }

    // Calls l_poamt2 with an explicit transaction type and id. loadGroupCo and loadAll are sent as
    // 1 or 0.
    public List<SqlTable> getDepositBalance(long beId, long uId, long AIId, String tranType, long tranId,
                                            String tDate, String orderList, boolean loadGroupCo, boolean loadAll){
        String sql = "CALL l_poamt2 (" + beId + ", " + uId + ", " + AIId + ", '" + sqlStr(tranType) + "', " +
                tranId + ", '" + sqlStr(tDate) + "','" + sqlStr(orderList) + "'," + (loadGroupCo ? 1 : 0) + "," +
                (loadAll ? 1 : 0) + ")";
        return CawDs.getSqlResults(sql);
    }

    // Null when l_apRemain returns no tables, otherwise the tables as JSON.
    public Response wsGetActualRemainDomBalance(long beId, long uId, String AIType, long AIId, long sourceId,
                                                       long sTranId, long multiPayId, String sTranType, String tDate, String moduleFrom) {
        List<SqlTable> results = this.getActualRemainDomBalance(beId, uId, AIType, AIId, sourceId, sTranId,
                multiPayId, sTranType, tDate, moduleFrom);
        if (results == null || results.size() == 0) {
            return null;
        }
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // The call sends moduleFrom right after AIId and before sourceId, which is a different order
    // from this method's parameters.
    public List<SqlTable> getActualRemainDomBalance(long beId, long uId, String AIType, long AIId, long sourceId, long sTranId,
                                                    long multiPayId, String sTranType, String tDate, String moduleFrom) {
        String sql = "CALL l_apRemain (" + beId + ", " + uId + ", '" + sqlStr(AIType) + "', " + AIId + ", '" +
                sqlStr(moduleFrom) + "'," + sourceId + ", '" + sqlStr(sTranType) + "'," + sTranId + "," + multiPayId + ",'" +
                sqlStr(tDate) + "')";

        return CawDs.getSqlResults(sql);
    }

    // Doubles each backslash and each single quote, so "O'Br\x" becomes "O''Br\\x". The value can
    // then sit inside a quoted literal without a quote or backslash ending it early.
    private static String sqlStr(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
