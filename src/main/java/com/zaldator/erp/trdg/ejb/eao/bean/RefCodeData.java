/*
 * Fetches the last customer or vendor reference codes for a list of products by calling a
 * multi-row stored procedure chosen by the isSales flag. Before calling, it checks that the module
 * has a mainFooter parameter and that its main table has the matching party column.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.Map;

public class RefCodeData {

    /**
     * Returns null when the module lacks mainFooter, or when its main table lacks cusId for sales
     * or venId otherwise. tDate is bound as the named parameter :tDate. The other values, the
     * footer and main table names and the proId XML are written into the call text. jsonParam is
     * not used.
     */
    public SqlTable getLastRefCode(Boolean isSales, String moduleName, Long beId, Long uId, Long refId, String tDate, SqlTable proData, String jsonParam) {
        StringBuffer sql = new StringBuffer();
        Module module = CawGlobal.getModule(moduleName);
        if (!module.getParam().containsKey("mainFooter")) {
            return null;
        }

        Map<String, DdColumn> columns = CawGlobal.getDDTable(module.getMainTable()).getColumn();
        if (isSales && !columns.containsKey("cusId")) {
            return null;
        }
        if (!isSales && !columns.containsKey("venId")) {
            return null;
        }

        sql.append("call ").append(getProcName(isSales, moduleName))
                .append("(").append(beId)
                .append(", ").append(uId)
                .append(", ").append(refId)
                .append(", :tDate")
                .append(", '").append(module.getParam().get("mainFooter"))
                .append("', '").append(module.getMainTable())
                .append("', '").append(MacXMLUtil.buildXmlString(proData, new String[]{"proId"}))
                .append("')");
        MacQuery query = new MacQuery(sql.toString());
        query.addParam("tDate", tDate);
        return CawDs.getSqlResult(query);

    }

    private String getProcName(boolean isSales, String moduleName) {
        if (isSales) {
            return "cusref_multi";
        } else {
            return "venref_multi";
        }

    }
}
