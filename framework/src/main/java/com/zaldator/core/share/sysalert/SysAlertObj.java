package com.zaldator.core.share.sysalert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * What a system alert tells its receivers: a message and its detail (texts or message codes),
 * kept with the alert as JSON. Alerts with more to keep extend it.
 */
public class SysAlertObj implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String message = "";
    protected String detail = "";

    public String getMessageText() {
        return message;
    }

    public String getDetailText() {
        return detail;
    }

    public String saveJsonData() {
        JSONObject json = new JSONObject();
        json.put("message", message);
        json.put("detail", detail);
        return json.toJSONString();
    }

    public void restoreJsonData(String jsonData) {
        JSONObject json = JSON.parseObject(jsonData);
        if (json != null) {
            message = json.getString("message");
            detail = json.getString("detail");
        }
    }
}
