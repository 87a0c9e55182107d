/*
 * Displays the result table of a settings copy. The table is parsed from the JSON string of the
 * inherited message.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.message.CawMessageBean;
import com.zaldator.core.share.data.SqlTable;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreCopySettingResult")
@ViewScoped
public class CopySettingResultBean extends CawMessageBean {

    private static final long serialVersionUID = 7945411281354920925L;

    private SqlTable table = new SqlTable();

    public CopySettingResultBean() {
        // Java runs the superclass constructor first, and this line relies on it having set the
        // inherited msg. If parsing returns null, the empty table stays.
        SqlTable result = JSON.parseObject(msg.getJsonStr(), SqlTable.class);
        if (!(result == null)) {
            this.table = result;
        }
    }

    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }
}
