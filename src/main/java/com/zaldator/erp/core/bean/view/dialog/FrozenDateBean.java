/*
 * Builds two display strings for a frozen-date message shown in a view. The constructor reads the
 * "message" lambda argument from the current EL context. When that argument is a CheckMsg, its
 * JSON payload holds "dateList" and "fieldList" as JSON text. The values of each list are joined
 * with semicolons into dateStr and fieldStr; for any other argument, both strings stay empty.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.ui.util.FacesUtil;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreFrozenDate")
@ViewScoped
public class FrozenDateBean extends ViewBean {
    private static final long serialVersionUID = 3867333149509712079L;

    String dateStr;
    String fieldStr;

    public FrozenDateBean() {
        this.dateStr = "";
        this.fieldStr = "";
        // The message is read once at construction, so later changes to the lambda argument do not
        // affect this bean.
        Object message = FacesUtil.getContext().getELContext().getLambdaArgument("message");
        if (message instanceof CheckMsg) {
            JSONObject showInfo = JSON.parseObject(((CheckMsg) message).getJsonStr().toString());
            JSONObject dateList = JSON.parseObject(showInfo.getString("dateList"));
            JSONObject fieldList = JSON.parseObject(showInfo.getString("fieldList"));
            // Values are joined in key-set order, with a separator before every value except the
            // first; values "A" and "B" give "A;B".
            for (String key : dateList.keySet()) {
                if (!dateStr.isEmpty()) {
                    dateStr += ";";
                }
                dateStr += dateList.getString(key);
            }
            for (String key : fieldList.keySet()) {
                if (!fieldStr.isEmpty()) {
                    fieldStr += ";";
                }
                fieldStr += fieldList.getString(key);
            }
        }
    }

    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public String getFieldStr() {
        return fieldStr;
    }

    public void setFieldStr(String fieldStr) {
        this.fieldStr = fieldStr;
    }
}
