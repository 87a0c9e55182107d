/*
 * Shows a business-rule check result. The constructor parses the CheckMsg JSON from the EL lambda
 * argument into a BsRuleChkResult and takes its entity id, the table to show and the column
 * definitions. getDecimal chooses how many decimal places a column displays.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.util.FacesUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreBsruleDialog")
@ViewScoped
public class BsRuleBean extends ViewBean {

    private static final long serialVersionUID = 7945411281354920925L;

    /**
     * Stays 0 when no check result was given. It is used only to look up amount decimals.
     */
    private Long beId = 0L;
    private SqlTable table = new SqlTable();

    private List<BrowseItem> items = new ArrayList<>();

    public BsRuleBean() {
        Object message = FacesUtil.getContext().getELContext().getLambdaArgument("message");
        // If the argument is missing or not a CheckMsg, the empty table and the empty item list
        // stay in place.
        if (message instanceof CheckMsg) {
            BsRuleChkResult result = JSON.parseObject(((CheckMsg) message).getJsonStr(), BsRuleChkResult.class);
            if (!(result == null)) {
                this.beId = result.getBeId();
                this.table = result.getShowTable();
                this.items = result.getBrowseItems();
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
     * -1 means "not specified", and any other value is returned unchanged. Otherwise, field names
     * that contain "amt" in any case use the amount decimals for beId, and all other fields use 0.
     * Examples: ("lineAmt", -1) gives getAmtDecimal(beId), ("qty", 2) gives 2, and ("qty", -1)
     * gives 0.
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
