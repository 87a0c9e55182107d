package com.zaldator.erp.ac.share.meta.jlConf;

import java.io.Serializable;

/**
 * One condition of a journal configuration item (a cond of jlConf.xml): a table.field, an
 * Operators name such as EQUAL, and the value it is compared with.
 */
public class JlConfCond implements Serializable {

	private static final long serialVersionUID = 1L;

	String field;
	String operator;
	String value;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
