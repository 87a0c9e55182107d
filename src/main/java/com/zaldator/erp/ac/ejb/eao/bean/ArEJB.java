/*
 * A stateless bean that serves receivables balance lookups to local callers and over REST, in the
 * same way as the payables bean. Each ws method calls its list-returning counterpart and returns
 * JSON of the tables; wsGetDuplicateCode answers 204 on empty, and the others answer null. The
 * list methods build CALL statements to the l_narbal, l_soamt2 and l_arRemain procedures, or run
 * SQL from FinanceUtil for duplicate codes. String arguments are escaped by sqlStr and quoted,
 * while numbers are concatenated as they are.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.erp.ac.share.interfaces.local.ArLocal;
import com.zaldator.erp.ac.share.interfaces.restful.ArRestful;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_ac/ArEJB")
@Local({ArLocal.class, ArRestful.class})
public class ArEJB implements ArLocal, ArRestful {

    // Null response when no tables come back.
    @Override
    public Response wsGetOsInvoice(long beId, long uId, String AIType, long AIId, long recregId, long multiRecId,
                                   String sDate, String eDate, String sDDate, String eDDate, String sStaff,
                                   String eStaff, int loadCrNote, String invList, String sTranType, String moduleFrom,
                                   boolean loadGroupCo) {
        List<SqlTable> results = this.getOsInvoice(beId, uId, AIType, AIId, recregId, multiRecId,
                sDate, eDate, sDDate, eDDate, sStaff, eStaff, loadCrNote, invList, sTranType, moduleFrom,
                loadGroupCo);
        if (results == null || results.size() == 0) {
            return null;
        }
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // Outstanding receivable invoices come from l_narbal. The start date may be rewritten before
    // the call.
    @Override
    public List<SqlTable> getOsInvoice(long beId, long uId, String AIType, long AIId, long recregId, long multiRecId,
                                       String sDate, String eDate, String sDDate, String eDDate, String sStaff,
                                       String eStaff, int loadCrNote, String invList, String sTranType,
                                       String moduleFrom, boolean loadGroupCo) {

        // for this client code, the start date is reset to four months before the end date
        String clientCode = CawLib.getConfig("caw.client.code");

        // eDate must be yyyy-MM-dd. Calendar clamps the day to the target month's length, so a day
        // 31 can end up as 30 or earlier. On a ParseException, sDate stays as the caller passed
        // it.
        if (clientCode != null && clientCode.equals("caw02stress")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(sdf.parse(eDate));
                cal.add(Calendar.MONTH, -4);
                sDate = sdf.format(cal.getTime());
            } catch (ParseException e) {
            }
        }

        // As in the other calls, a null string argument arrives as the quoted text null.
        String sql = "CALL l_narbal (" + beId + ", " + uId + ", '" + sqlStr(AIType) + "', " + AIId + ", " +
                recregId + ", " + multiRecId + ", '" + sqlStr(sDate) + "','" + sqlStr(eDate) + "','" + sqlStr(sDDate) + "','" + sqlStr(eDDate) + "','" +
                sqlStr(sStaff) + "','" + sqlStr(eStaff) + "'," + loadCrNote + ", '" + sqlStr(invList) + "','" + sqlStr(sTranType) + "', '" + sqlStr(moduleFrom)
                + "', " + (loadGroupCo ? 1 : 0) + ")";

        return CawDs.getSqlResults(sql);
    }

    // Null when l_soamt2 yields nothing.
    public Response wsGetDepositBalance(long beId, long uId, long AIId, long recregId, long multiRecId,
                                        String tDate, String orderList, boolean loadGroupCo){
        List<SqlTable> results = this.getDepositBalance(beId, uId, AIId, recregId, multiRecId, tDate, orderList, loadGroupCo);
        if (results == null || results.size() == 0) {
            return null;
        }
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // A positive multiRecId selects ("multiRec", multiRecId); otherwise the call uses ("recReg",
    // recregId). loadAll is false here.
    @Override
    public List<SqlTable> getDepositBalance(long beId, long uId, long AIId, long recregId, long multiRecId,
                                            String tDate, String orderList, boolean loadGroupCo) {
        String tranType = "recReg";
        long tranId = recregId;
        if (multiRecId > 0){
            tranType = "multiRec";
            tranId = multiRecId;
        }
        return this.getDepositBalance(beId, uId, AIId, tranType, tranId, tDate, orderList, loadGroupCo, false);
    }

    // The overload lets callers name the transaction type and set loadAll directly.
    public List<SqlTable> getDepositBalance(long beId, long uId, long AIId, String tranType, long tranId,
                                            String tDate, String orderList, boolean loadGroupCo, boolean loadAll){
        String sql = "CALL l_soamt2 (" + beId + ", " + uId + ", " + AIId + ", '" + sqlStr(tranType) + "', " +
                tranId + ", '" + sqlStr(tDate) + "','" + sqlStr(orderList) + "'," + (loadGroupCo ? 1 : 0) + "," +
                (loadAll ? 1 : 0) + ")";
        return CawDs.getSqlResults(sql);
    }

    // Null when l_arRemain yields nothing.
    public Response wsGetActualRemainDomBalance(long beId, long uId, String AIType, long AIId, long sourceId,
                                                long sTranId, long multiRecId, String sTranType, String tDate, String moduleFrom) {
        List<SqlTable> results = this.getActualRemainDomBalance(beId, uId, AIType, AIId, sourceId, sTranId,
                multiRecId, sTranType, tDate, moduleFrom);
        if (results == null || results.size() == 0) {
            return null;
        }
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // As with l_apRemain, moduleFrom is sent before sourceId.
    public List<SqlTable> getActualRemainDomBalance(long beId, long uId, String AIType, long AIId, long sourceId, long sTranId,
                                                    long multiRecId, String sTranType, String tDate, String moduleFrom) {
        String sql = "CALL l_arRemain (" + beId + ", " + uId + ", '" + sqlStr(AIType) + "', " + AIId + ", '" +
                sqlStr(moduleFrom) + "', " + sourceId + ", '" + sqlStr(sTranType) + "', " + sTranId + "," + multiRecId + ",'" +
                sqlStr(tDate) + "')";

        return CawDs.getSqlResults(sql);
    }

    // Unlike the other ws methods, this one answers 204 No Content on an empty or null result
    // rather than returning null.
    public Response wsGetDuplicateCode(long beId, long uId, long sTranId, String module, String code) {
        List<SqlTable> results = this.getDuplicateCode(beId, uId, sTranId, module, code);
        if (results == null || results.size() == 0) {
            return Response.noContent().build();
        }
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // FinanceUtil supplies the whole statement. An empty string means no check applies, and the
    // null returned then becomes 204 in wsGetDuplicateCode.
    public List<SqlTable> getDuplicateCode(long beId, long uId, long sTranId, String module, String code) {
        String sql = FinanceUtil.getCheckDupCodeSql(beId, code, module, sTranId);
        if("".equals(sql))
            return null;

        return CawDs.getSqlResults(sql);
    }

    // Same escaping as in the payables bean: backslashes and single quotes are doubled.
    private static String sqlStr(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
