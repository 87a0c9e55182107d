/*
 * Backs a read-only dialog for a table check result. The constructor reads the EL lambda argument
 * "message" and, when it is a CheckMsg, parses its JSON into a CoreTableMessChkResult that
 * supplies beId, the table shown and the browse items. Without such a message the defaults remain:
 * beId 0, an empty table and an empty list.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.meta.tablemess.CoreTableMessChkResult;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.util.FacesUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreTableMess")
@ViewScoped
public class CoreTableMessBean extends ViewBean {

    private static final long serialVersionUID = 7945411281354920925L;
    private Long beId = 0l;
    private SqlTable table = new SqlTable();
    private List<BrowseItem> items = new ArrayList<>();

    public CoreTableMessBean() {
        Object message = FacesUtil.getContext().getELContext().getLambdaArgument("message");
        if (message instanceof CheckMsg) {
            CoreTableMessChkResult result = JSON.parseObject(((CheckMsg) message).getJsonStr(), CoreTableMessChkResult.class);
            if (result != null) {
                beId = result.getBeId();
                table = result.getShowTable();
                items = result.getBrowseItems();
            }
        }
    }


    public SqlTable getTable() {
        return table;
    }

    public void setTable(SqlTable table) {
        this.table = table;
    }

    public List<BrowseItem> getItems() {
        return items;
    }

    /**
     * An explicit decimal wins unless it is -1. For -1, a field whose lowercased name contains
     * "amt", such as "totalAmt", uses the amount decimals for beId, and any other field gets 0.
     */
    public int getDecimal(String field, int decimal) {
        if (decimal != -1) {
            return decimal;
        }
        if (field.toLowerCase().contains("amt")) {
            return MacUtil.getAmtDecimal(beId);
        }
        return 0;
    }
}
