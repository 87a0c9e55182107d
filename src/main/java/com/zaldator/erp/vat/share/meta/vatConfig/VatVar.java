package com.zaldator.erp.vat.share.meta.vatConfig;

import java.io.Serializable;
import java.util.List;

/**
 * One VAT variable (var) of vatConfig.xml: its code, message and value, and the footer types it
 * applies to. Cached under the code; a later definition may add footer types.
 */
public class VatVar implements Serializable {

	private static final long serialVersionUID = -1577031528170646552L;

	private String code;

	private String messCode;

	private String value;

	private List<String> fTypeList;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessCode() {
		return messCode;
	}

	public void setMessCode(String messCode) {
		this.messCode = messCode;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<String> getfTypeList() {
		return fTypeList;
	}

	public void setfTypeList(List<String> fTypeList) {
		this.fTypeList = fTypeList;
	}
}
