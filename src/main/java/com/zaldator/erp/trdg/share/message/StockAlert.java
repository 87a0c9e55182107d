/*
 * Stock alert payload for the system alert framework, carrying a message, status, detail text,
 * beId and check flag. saveJsonData writes them as a flat JSON object and restoreJsonData reads
 * the same five keys back. The framework's text hooks then show the message and the status.
 */
package com.zaldator.erp.trdg.share.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.annotation.SysAlert;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.sysalert.SysAlertObj;

@SysAlert(value = "com.zaldator.trdg.stock.alert.message",
        rendererType = "com.zaldator.trdg.stock.alert.message")
public class StockAlert extends SysAlertObj {
    public static final String TYPE = "com.zaldator.trdg.stock.alert.message";

    private static final long serialVersionUID = -1729512694173799571L;

    /**
     * These defaults mean a newly built alert returns empty text, 0 and false from its getters
     * until values are set or restored.
     */
    String message = "";
    String status = "";
    String detail = "";
    Long beId = 0L;
    boolean isChk = false;

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getBeId() {
        return beId;
    }

    public void setBeId(Long beId) {
        this.beId = beId;
    }

    public boolean isChk() {
        return isChk;
    }

    public void setChk(boolean chk) {
        isChk = chk;
    }

    @Override
    public void restoreJsonData(String jsonData) {
        // jsonData must be a JSON object, since the parse result is cast to JSONObject. Message
        // and status pass through CawGlobal.getMess, while detail, beId and chk are copied as
        // read.
        JSONObject jsonObj = (JSONObject) JSON.parse(jsonData);
        this.setMessage(CawGlobal.getMess(jsonObj.getString("message")));
        this.setDetail(jsonObj.getString("detail"));
        this.setBeId(jsonObj.getLong("beId"));
        // getBoolean yields a Boolean that is unboxed into setChk's boolean, so the payload must
        // contain "chk".
        this.setChk(jsonObj.getBoolean("chk"));
        this.setStatus(CawGlobal.getMess(jsonObj.getString("status")));
    }

    @Override
    public String saveJsonData() {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("message", this.getMessage());
        jsonObj.put("detail", this.getDetail());
        jsonObj.put("status", this.getStatus());
        jsonObj.put("chk", this.isChk());
        jsonObj.put("beId", this.getBeId());
        return jsonObj.toJSONString();
    }

    @Override
    public String getMessageText() {
        return getMessage();
    }

    /**
     * The detail text shown by the framework comes from status, not from the detail field, which
     * only travels through the JSON.
     */
    @Override
    public String getDetailText() {
        return getStatus();
    }
}
