package com.zaldator.erp.vat.share.meta.vatConfig;

import java.io.Serializable;

/**
 * One footer type (fType) of vatConfig.xml: its code and message, cached under the code.
 */
public class VatFType implements Serializable {

	private static final long serialVersionUID = 5270919146233437264L;

	private String code;

	private String messCode;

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
}
