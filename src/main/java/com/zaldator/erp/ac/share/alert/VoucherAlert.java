/*
 * Carries a voucher alert through the system alert framework: saveJsonData writes the alert fields
 * to a JSON string, restoreJsonData reads them back, and getMessageText and getDetailText turn
 * them into display text, with message and status resolved through CawGlobal.getMess.
 */
package com.zaldator.erp.ac.share.alert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.annotation.SysAlert;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.sysalert.SysAlertObj;

/**
 * Registers the class under TYPE both as the alert type and as its renderer type.
 */
@SysAlert(value = VoucherAlert.TYPE, rendererType= VoucherAlert.TYPE)
public class VoucherAlert extends SysAlertObj {
	private static final long serialVersionUID = 1L;
	public static final String TYPE="com.zaldator.ac.voucher.alert.message";

	long beId = 0l;
	String moduleName = "";
	String message = "";
	String status = "";
	String detail = "";
	String code = "";
	/**
	 * Starts as an empty object, so saveJsonData writes an empty param until a value is set.
	 */
	JSONObject param = new JSONObject();
	public long getBeId() {
		return beId;
	}
	public void setBeId(long beId) {
		this.beId = beId;
	}
	public String getModuleName() {
		return moduleName;
	}
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}

	public JSONObject getParam() {
		return param;
	}
	public void setParam(JSONObject param) {
		this.param = param;
	}
	@Override
	public void restoreJsonData(String jsonData) {
		JSONObject jsonObj = (JSONObject) JSON.parse(jsonData);
		// The stored message value is looked up through CawGlobal.getMess before being kept, while
		// saveJsonData writes the field as it stands.
		setMessage(CawGlobal.getMess(jsonObj.getString("message")));
		setStatus(jsonObj.getString("status"));
		setDetail(jsonObj.getString("detail"));
		setCode(jsonObj.getString("code"));
		setModuleName(jsonObj.getString("moduleName"));
		setBeId(jsonObj.getLong("beId"));
		// param is optional in the stored JSON; when the key is absent the current object is left
		// in place.
		if(jsonObj.containsKey("param")) {
			setParam(jsonObj.getJSONObject("param"));
		}
	}
	@Override
	public String saveJsonData() {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("message",   getMessage());
		jsonObj.put("detail", getDetail());
		jsonObj.put("status", getStatus());
		jsonObj.put("code", getCode());
		jsonObj.put("moduleName", getModuleName());
		jsonObj.put("beId", getBeId());
		jsonObj.put("param", getParam());
		return jsonObj.toJSONString();
	}
	@Override
	public String getMessageText() {
		return getMessage();
	}
	@Override
	public String getDetailText() {
		// Status acts as a message key; with no code the looked-up text is returned unchanged,
		// otherwise each "%code%" in it is replaced, so a text "Voucher %code% used" with code
		// "V01" becomes "Voucher V01 used".
		if (getCode() == null || "".equals(getCode())) return CawGlobal.getMess(getStatus());
		return CawGlobal.getMess(getStatus()).replace("%code%", getCode());
	}
}
