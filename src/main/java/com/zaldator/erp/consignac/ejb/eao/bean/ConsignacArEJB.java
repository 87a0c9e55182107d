/*
 * Serves deposit balance lookups from a stateless EJB exposed through both a local and a REST
 * interface. The REST method runs the query and turns the rows into a JSON response. The two-id
 * overload picks the transaction type and id, then calls the full overload. That overload builds a
 * CALL to the l_consigncoamt2 stored procedure and returns its result rows.
 */
package com.zaldator.erp.consignac.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.consignac.share.interfaces.local.ConsignacArLocal;
import com.zaldator.erp.consignac.share.interfaces.restful.ConsignacArRestful;
import com.zaldator.erp.core.share.util.MacJSONUtil;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_consignac/ConsignacArEJB")
@Local({ConsignacArLocal.class, ConsignacArRestful.class})
public class ConsignacArEJB implements ConsignacArLocal, ConsignacArRestful {

    @Override
    public Response wsGetDepositBalance(long vBEId, long vEmpId, long vAIId, long recRegId, long multiRecId, String tDate, String jsonArr, boolean loadGroupCo) {
        List<SqlTable> result = getDepositBalance(vBEId,vEmpId,vAIId,recRegId,multiRecId,tDate,jsonArr,loadGroupCo);
        Response rs = null;
        // A null or empty result leaves rs null, so no JSON body is built.
        if (result != null && result.size() != 0) {
            rs = Response.ok(MacJSONUtil.objectToJson(result)).build();
        }
        return rs;
    }

    @Override
    public List<SqlTable> getDepositBalance(long vBEId, long vEmpId, long vAIId, long recRegId, long multiRecId, String tDate, String jsonArr, boolean loadGroupCo) {

        // For example, recRegId 5 with multiRecId 0 gives ("recReg", 5), while multiRecId 7 gives
        // ("multiRec", 7) whatever recRegId is.
        String tranType = "recReg";
        long tranId = recRegId;

        // a multi-receipt id takes precedence over the receipt register id
        if(multiRecId > 0){
            tranType = "multiRec";
            tranId = multiRecId;
        }

        // loadAll is always false on this path.
        return getDepositBalance(vBEId, vEmpId, vAIId, tranType, tranId, tDate, jsonArr, loadGroupCo, false);
    }

    @Override
    public List<SqlTable> getDepositBalance(long vBEId, long vEmpId, long vAIId, String tranType, long recRegId,
                                            String tDate, String jsonArr, boolean loadGpCoData, boolean loadAll) {

        // Ids are written unquoted and the flags become 1 or 0; only the three strings are placed
        // in quotes and escaped.
        String sqlstr = "CALL l_consigncoamt2 ("
                + vBEId  + ", "
                + vEmpId + ", "
                + vAIId  + ", '"
                + quoteSql(tranType) + "', "
                + recRegId+", '"
                + quoteSql(tDate)   + "','"
                + quoteSql(jsonArr) + "',"
                + (loadGpCoData? 1:0) + ","
                + (loadAll? 1:0) +")";

        return CawDs.getSqlResults(sqlstr);
    }

    // doubles backslashes and single quotes so the value stays inside its SQL string literal
    private static String quoteSql(String value) {
        // A null value comes back unchanged, so the concatenation above writes the text null
        // between the quotes.
        if (value == null) {
            return null;
        }
        // For example, a\b's becomes a\\b''s.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
