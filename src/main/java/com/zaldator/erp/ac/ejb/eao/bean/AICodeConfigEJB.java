/*
 * Stateless bean, reachable through both the local and the RESTful interface, that answers whether
 * an analysis code is in use and saves the analysis-code configuration. Both check methods build
 * SQL from a table name and run it through `CawDs`, returning false when the table or module
 * cannot be resolved. `saveConf` converts the JSON `showTable` into `aicodeconfig` rows and saves
 * three fields through the curd bean. It answers 200 on success and 500 when the save throws
 * `SQLException`.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.AICodeConfigLocal;
import com.zaldator.erp.ac.share.interfaces.restful.AICodeConfigRestful;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_ac/AICodeConfigEJB")
@Local({AICodeConfigLocal.class, AICodeConfigRestful.class})
public class AICodeConfigEJB implements AICodeConfigLocal, AICodeConfigRestful {
    @EJB protected MacSearchLocal search;
    @EJB protected SqlTableCurdEAO stEAO;

    @Override
    public boolean chkAiCodeUsed(final String tableName, final String aiCode) {
        boolean used = false;
        if (tableName == null || aiCode == null
                || CawGlobal.getDDTable(tableName) == null
                || !CawGlobal.getDDTable(tableName).getColumn().containsKey(aiCode)) {
            return used;
        }
        StringBuilder sb = new StringBuilder();
        // At most two distinct values are read. For example, a column holding only 0 returns one
        // row and false, while values 0 and 7 yield 7 > 0 and true.
        sb.append("select distinct " + aiCode + " as " + aiCode
                + " from " + tableName + " limit 2");
        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            for (int rec : chkTable) {
                if (chkTable.getValueNum(rec, aiCode) > 0) {
                    used = true;
                    break;
                }
            }
        }
        return used;
    }

    @Override
    public Response saveConf(JSONObject data) {
        SqlTable showTable = MacJSONUtil.jsonToObject(data.getString("showTable"), SqlTable.class);
        SqlTable mappingTable = MacJSONUtil.jsonToObject(data.getString("mappingTable"), SqlTable.class);
        SqlTable messConfig = MacJSONUtil.jsonToObject(data.getString("messConfig"), SqlTable.class);

        SqlTable aiConfig = stEAO.getEmptyTable("aicodeconfig");
        // Rows are 1-based, so each new row is addressed by `aiConfig.size()` right after
        // `addRow`.
        for (int rec = 1; rec <= showTable.size(); rec++) {
            long curId = showTable.getLong(rec, "id");
            aiConfig.addRow();
            // An id of 0 is not copied, leaving the new row without an id.
            if (curId != 0) {
                aiConfig.setLong(aiConfig.size(), "id", curId);
            }
            aiConfig.setBoolean(aiConfig.size(), "needValidate", showTable.getBoolean(rec, "needValidate"));
            aiConfig.setString(aiConfig.size(), "source", showTable.getString(rec, "source"));
            aiConfig.setLong(aiConfig.size(), "aiCode", showTable.getLong(rec, "aiCode"));
        }
        // An empty `showTable` skips the save yet still answers 200.
        if (aiConfig.size() > 0) {
            // Only these three columns are passed to the save, so other columns in the table are
            // not written.
            List<String> fields = ListLib.newList();
            fields.add("needValidate");
            fields.add("source");
            fields.add("aiCode");
            final StUpdateParam param = new StUpdateParam();
            param.setTableName("aicodeconfig");
            param.setData(aiConfig);
            param.setFields(fields);
            try {
                stEAO.save(param);
            } catch (SQLException e) {
                CawLog.logException(e);
                // A failed save is logged and reported as a server error instead of being thrown.
                return Response.serverError().build();
            }
        }
        return Response.ok().build();
    }

    @Override
    public boolean chkAiCodeDependData(final int aiCode) {
        boolean used = false;
        // The module name is built from the code; for example, `aiCode` 3 looks up `analy3`.
        Module module = CawGlobal.getModule("analy" + aiCode);
        // A missing module or a missing `analyDependt` parameter leaves the answer false.
        if (module != null && module.getParam().containsKey("analyDependt")) {
            String tableName = module.getParam().get("analyDependt");
            StringBuilder sb = new StringBuilder();
            // Any one row with a positive `analyId` in the dependent table counts as in use.
            sb.append("select analyId from " + tableName
                    + " where analyId > 0 limit 1");
            SqlTable chkTable = CawDs.getResult(sb.toString());
            if (chkTable != null && chkTable.size() > 0) {
                used = true;
            }
        }
        return used;
    }
}
