/*
 * Fills a three-column table (beId, beDesc, confId) for a dialog from the CheckMsg passed as EL
 * lambda argument "message". Its JSON object maps beId keys to confId values, and each key becomes
 * one row. Without such a message the table keeps its columns and no rows.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.ui.util.FacesUtil;

import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreDupStatusCondDialog")
@ViewScoped
public class DupStatusConfBean extends ViewBean {

    private static final long serialVersionUID = 7945411281354920925L;
    private SqlTable table = new SqlTable();

    public DupStatusConfBean() {
        // initTable must run first so that the columns exist before rows are added.
        initTable();
        Object message = FacesUtil.getContext().getELContext().getLambdaArgument("message");
        if (message instanceof CheckMsg) {
            Map<String, Long> result = (Map<String, Long>) JSON.parseObject(((CheckMsg) message).getJsonStr(), Map.class);
            if (result != null) {
                for(String key: result.keySet()){
                    int rec = table.addRow();
                    table.setValue(rec, "beId", key);
                    // The key string is converted to a long for the beId lookup. The returned
                    // DTO's description is used without a null check, so every key must resolve.
                    table.setValue(rec, "beDesc", StLookupLib.getDto("beId", ConvertLib.toLong(key)).getDesc());
                    table.setValue(rec, "confId", result.get(key));
                }
            }
        }
    }

    /**
     * Replaces the table with a new empty one, so calling it again discards all existing rows.
     */
    public void initTable() {
        table = new SqlTable();
        table.addField(new SqlTableField("beId", Long.class));
        table.addField(new SqlTableField("beDesc", String.class));
        table.addField(new SqlTableField("confId", Long.class));
    }


    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }

}
