/*
 * Builds stored-procedure calls for sales lookups from the given parameters and runs them through
 * CawDs. Results come back either as raw SqlTable data or as a JAX-RS Response whose body is the
 * JSON form of those results. The methods share no state and do not call one another.
 * getSalesFooter first turns the product table into an XML string, then picks one of five
 * procedures by lookup type.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.local.SalesLocal;
import com.zaldator.erp.trdg.share.interfaces.restful.SalesRestful;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

import org.jboss.ejb3.annotation.TransactionTimeout;

@Stateless(name = "ce01_trdg/SalesEJB")
@Local({ SalesLocal.class, SalesRestful.class })
public class SalesEJB implements SalesLocal, SalesRestful {

    @Override
    public List<SqlTable> getSalesFooter(long beId, long uId, String lookupType,
            SqlTable proTable, long cusId, long curId, String tDate,
            long tranId, String tranType, int loadAll, int loadGpCoData) {
        // The product table must have hId, proId and lot columns; if any is missing the method
        // returns null rather than an empty list, so callers must check for null.
        if (!proTable.isFieldExist("hId") || !proTable.isFieldExist("proId")
                || !proTable.isFieldExist("lot")) {
            return null;
        }

        // The two arrays pair up by position, so the hId column is written into the XML under the
        // name orderId while proId and lot keep their names.
        String proInfo = MacXMLUtil.buildXmlString(proTable, new String[] { "hId", "proId", "lot" },
                new String[] { "orderId", "proId", "lot" });

        // If lookupType matches none of the five footer types, sql stays empty and is still handed
        // to CawDs. A null lookupType throws at the first equals call.
        String sql = "";
        // The quotation call is the only one without loadAll; the other four pass loadAll just
        // before loadGpCoData. Text values such as proInfo, tDate and tranType go inside single
        // quotes, while numbers are inlined.
        if (lookupType.equals("qufooter")) {
            sql = "CALL get_qu (" + beId + ", " + uId + ", '" + proInfo + "', "
                    + cusId + "," + curId + ", '" + tDate + "', " + tranId + ", '"
                    + tranType + "', " + loadGpCoData + ")";
        } else if (lookupType.equals("sofooter")) {
            sql = "CALL get_so (" + beId + ", " + uId + ", '" + proInfo + "', "
                    + cusId + "," + curId + ", '" + tDate + "', " + tranId + ", '"
                    + tranType + "', " + loadAll + ", " + loadGpCoData + ")";
        } else if (lookupType.equals("dnfooter")) {
            sql = "CALL get_dn (" + beId + ", " + uId + ", '" + proInfo + "', "
                    + cusId + "," + curId + ", '" + tDate + "', " + tranId + ", '"
                    + tranType + "', " + loadAll + ", " + loadGpCoData + ")";
        } else if (lookupType.equals("sretfooter")) {
            sql = "CALL get_sr (" + beId + ", " + uId + ", '" + proInfo + "', "
                    + cusId + "," + curId + ", '" + tDate + "', " + tranId + ", '"
                    + tranType + "', " + loadAll + ", " + loadGpCoData + ")";
        } else if (lookupType.equals("sifooter")) {
            sql = "CALL get_si (" + beId + ", " + uId + ", '" + proInfo + "', "
                    + cusId + "," + curId + ", '" + tDate + "', " + tranId + ", '"
                    + tranType + "', " + loadAll + ", " + loadGpCoData + ")";
        }

        List<SqlTable> result = CawDs.getSqlResults(sql);

        return result;
    }

    @Deprecated
    public Response wsGetPriceList(long beId, long uId, Long proId, int loadAll,
            String upnoIds) {
        // proId is a boxed Long, so a null value is concatenated into the call as the word null.
        String sql = "CALL get_pricelist(" + beId + "," + uId + "," + proId + ","
                + loadAll + ",'" + upnoIds + "')";

        SqlTable results = CawDs.getSqlResult(sql);
        // Always answers 200 OK with the JSON text, even when the result is empty.
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // Lets the transaction run for up to one hour, because this procedure can take longer than the
    // container's default timeout.
    @TransactionTimeout(value = 1, unit = TimeUnit.HOURS)
    public SqlTable getUpdateUplist(long beId, String proInfo, String upnoIds) {
        String sql = "CALL get_updateuplist(" + beId + ",'" + proInfo + "','"
                + upnoIds + "')";
        return CawDs.getSqlResult(sql);
    }

    public Response wsGetUpList(long beId, long uId, int nonApproved, long refId,
            String proInfo, String tDate, long virDeptId) {
        String sql = "CALL getuplist_multi_buyxy(" + beId + "," + uId + ","
                + nonApproved + "," + refId + ",'" + proInfo + "', '" + tDate + "', "
                + virDeptId + ")";

        List<SqlTable> results = CawDs.getSqlResults(sql);

        // Unlike wsGetPriceList, this returns null rather than an OK response when the procedure
        // yields no result tables.
        if (results == null || results.size() == 0) {
            return null;
        }

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    public SqlTable getFreeQty(long beId, long refId, String proInfo, String tDate,
            long virDeptId, String freeType) {
        // When virtual-department pricing is off for this entity, the passed department is
        // replaced by -1. The caller's virDeptId is then ignored.
        if (!TradeUtil.useVirDeptPrice(beId)) {
            virDeptId = -1;
        }

        String sql = "CALL getfreeqty_buyxy(" + beId + "," + refId + ",'" + proInfo
                + "','" + tDate + "'," + virDeptId + ",'" + freeType + "')";

        return CawDs.getSqlResult(sql);
    }

}
