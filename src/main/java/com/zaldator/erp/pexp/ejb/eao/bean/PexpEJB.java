/*
 * Exposes pexp journal lookups as local and REST calls, each building SQL from its ids and
 * returning the rows as JSON in an OK response. It also wraps void and unvoid handlers, returning
 * null when they give no rows.
 */
package com.zaldator.erp.pexp.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.pexp.share.interfaces.local.PexpLocal;
import com.zaldator.erp.pexp.share.interfaces.restful.PexpRestful;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_pexp/PexpEJB")
@Local({PexpLocal.class , PexpRestful.class})
public class PexpEJB implements PexpLocal, PexpRestful {
    @Override
    public Response loadPexppaJl(long beId, long tranId) {
        String moduleName = "pexp";
        // Links each pexppat row of the transaction to its temporary voucher through the
        // 'pexppat-' plus footerKey mapping key, giving the line's journal code, summary journal
        // id and post status.
        List<SqlTable> results = CawDs.getSqlResults("select a.jlCode, m.sumJLId as jlId, m.postStatus, a.footerKey from pexppat a, actempvoucher m where a.hId = "+ tranId + " and m.ce01Module = '" + moduleName +"' and m.sTranId = " + tranId + " and m.beId =" + beId + " and m.sourceMappingKey = concat('pexppat-', a.footerKey);");

        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // Wraps doVoid's result sets as JSON; a null or empty result gives null instead of a response.
    @Override
    public Response wsDoVoid(long beId, long uId, long sTranId, String voidDate, String moduleName, String mainTableName, String reverseCodeSuffix, boolean reverseNegAmt) {
        List<SqlTable> results = doVoid(beId, uId, sTranId, voidDate, moduleName, mainTableName, reverseCodeSuffix, reverseNegAmt);

        if (results != null && results.size() != 0)
            return Response.ok(MacJSONUtil.objectToJson(results)).build();
        else
            return null;
    }

    public List<SqlTable> doVoid(long beId, long uId, long sTranId, String voidDate, String moduleName, String mainTableName, String reverseCodeSuffix, boolean reverseNegAmt) {
        return null;
    }

    // Same wrapping as wsDoVoid, applied to doUnvoid.
    @Override
    public Response wsDoUnvoid(long beId, long uId, long sTranId, String moduleName, String mainTableName) {
        List<SqlTable> results = doUnvoid(beId, uId, sTranId, moduleName, mainTableName);

        if (results != null && results.size() != 0)
            return Response.ok(MacJSONUtil.objectToJson(results)).build();
        else
            return null;
    }

    public List<SqlTable> doUnvoid(long beId, long uId, long sTranId, String moduleName, String mainTableName) {
        return null;
    }

    @Override
    public Response wsGetJlList(long beId, long uId, long sTranId) {
        String moduleName = "pexp";
        // Lists the summary journals that this transaction's temporary vouchers point to, skipping
        // reversed ones, oldest first.
        SqlTable jlList = CawDs.getSqlResult("select a.id as jlId, a.code, a.tDate from maint as a where a.ce01Module = '" + moduleName +"' and a.beId =" + beId + " and a.id in (select sumJLId from actempvoucher where ce01Module = '" + moduleName + "' and beId = " + beId + " and sTranId = "+ sTranId + ") and a.reverse = 0 order by a.tDate");

        return Response.ok(MacJSONUtil.objectToJson(jlList)).build();
    }

}
