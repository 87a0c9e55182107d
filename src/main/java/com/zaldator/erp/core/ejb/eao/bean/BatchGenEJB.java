/*
 * Stores and reads UDF column definitions as a JSON array in the `sysJson` column of
 * `corebatchgenudfcol`. Each row is keyed by business entity, owner user and module. Both public
 * methods locate the current user's row through `getUDFTable`; saving inserts the row when missing
 * and overwrites the array, and reading parses it back.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.interfaces.local.BatchGenLocal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.logging.CawLog;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/*
 * this business logic sub part is used for save & load the defined user udf column information
 */
@Stateless(name = "ce01_core/BatchGenEJB")
@Local(value = {BatchGenLocal.class})
public class BatchGenEJB implements BatchGenLocal{
    
    public static final String curTableName = "corebatchgenudfcol";

    @EJB
    protected SqlTableCurdEAO curdEAO;

    @Override
    public boolean saveUDFColumn(long beId, String moduleName, JSONArray udfCol) {
        boolean status = false;

        long userId = CawContext.getUser().getUid();

        SqlTable myTable = getUDFTable(userId,beId,moduleName);

        if(myTable!= null) {
            //insert new if no data
            if (myTable.size() == 0) {
                myTable.addRow();
                myTable.setValue(1, "beId", beId);
                myTable.setValue(1, "ownerUid", userId);
                myTable.setValue(1, "module", moduleName);
            }

            myTable.setValue(1, "sysJson", udfCol.toJSONString());

            StUpdateParam param = new StUpdateParam();
            param.setTableName(curTableName);
            param.setData(myTable);
            param.setFields(myTable.getFieldsName());
            try {
                curdEAO.save(param);
                status = true;
            } catch (Exception e) {
                CawLog.error(e.getMessage());
            }
        }
        return status;
    }

    @Override
    public JSONArray getUDFColumn(long beId, String moduleName) {
        long userId = CawContext.getUser().getUid();

        SqlTable myTable = getUDFTable(userId,beId,moduleName);

        // Returns null when no row exists or the search bean is unavailable.
        if (myTable != null && myTable.size() >= 1) {
            return JSON.parseArray(myTable.getValueStr(1, "sysJson"));
        }
        return null;
    }


    private SqlTable getUDFTable(long userId, long beId, String moduleName) {
        MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
        if(searchEJB != null) {
            // escape the module name before putting it into the SQL literal
            String safeModuleName = moduleName == null ? null : moduleName.replace("\\", "\\\\").replace("'", "''");
            String cond = " beId = " + beId + " and ownerUid = " + userId + " and module='"+ safeModuleName+"'";
            return searchEJB.searchDataByCond(curTableName, cond);
        }
        return null;
    }
}
