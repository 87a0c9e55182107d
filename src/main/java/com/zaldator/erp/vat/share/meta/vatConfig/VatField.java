/*
 * Serializable holder for one configured field of a VAT info table: its column name plus two
 * message codes that VatConfigProcessor fills in.
 */
package com.zaldator.erp.vat.share.meta.vatConfig;

import java.io.Serializable;

public class VatField implements Serializable{

	private static final long serialVersionUID = -3968635215218032263L;

	private String fieldName;
	
	/**
	 * For a real table this is overwritten with the data dictionary column's message.
	 */
	private String oriMessCode;
	
	/**
	 * Taken from the mess attribute of a field element.
	 */
	private String tarMessCode;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getOriMessCode() {
		return oriMessCode;
	}

	public void setOriMessCode(String oriMessCode) {
		this.oriMessCode = oriMessCode;
	}

	public String getTarMessCode() {
		return tarMessCode;
	}

	public void setTarMessCode(String tarMessCode) {
		this.tarMessCode = tarMessCode;
	}
	
}
