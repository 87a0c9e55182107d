/*
 * Describes one filter field through a table name, a field name, a mess text and a pattern. All
 * four are plain strings that stay null until set. ChequeSetting keeps a list of these.
 */
package com.zaldator.erp.ac.share.meta.chequeSetting;

import java.io.Serializable;

public class ChequeFilterField implements Serializable{
	
	private static final long serialVersionUID = 2108179355672737391L;
	
	private String tableName;
	private String fieldName;
	private String mess;
	private String pattern;
	
	public String getTableName() {
		return tableName;
	}
	public String getFieldName() {
		return fieldName;
	}
	public String getMess() {
		return mess;
	}
	public String getPattern() {
		return pattern;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public void setMess(String mess) {
		this.mess = mess;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
}
