/*
 * Serves OEM data both locally and as a REST response. loadOemData calls the load_oem_data stored
 * procedure, and wsLoadOemData turns its tables into JSON inside an OK response.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.share.interfaces.local.OemLocal;
import com.zaldator.erp.trdg.share.interfaces.restful.OemRestful;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_trdg/OemEJB")
@Local({OemLocal.class, OemRestful.class})
public class OemEJB implements OemLocal, OemRestful {

    public Response wsLoadOemData(Long beId, Long oemSourceId, String tDate, String oemSource) {
        List<SqlTable> myTables = loadOemData(beId, oemSourceId, tDate, oemSource);
        return Response.ok(MacJSONUtil.objectToJson(myTables)).build();
    }

    public List<SqlTable> loadOemData(Long beId, Long oemSourceId, String tDate, String oemSource) {
        MacQuery query = new MacQuery();
        query.setQuery("CALL load_oem_data(" + beId + ", " + oemSourceId + ", " + toSqlLiteral(tDate) + ", " + toSqlLiteral(oemSource) + ")");
        return CawDs.getSqlResults(query);
    }

    // Builds a quoted SQL literal, doubling backslashes and then quotes; for example, it's becomes
    // 'it''s'. Null becomes the unquoted keyword NULL, so the procedure receives a real null
    // rather than the text null.
    private static String toSqlLiteral(String value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
