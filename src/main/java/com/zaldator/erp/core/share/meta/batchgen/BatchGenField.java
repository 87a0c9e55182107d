/*
 * Base bean for batch-generation field metadata: a name, a message, an edit type, a pattern, show
 * and required condition strings and an expired flag. BatchGenOptionField and BatchGenShowField
 * extend it.
 */
package com.zaldator.erp.core.share.meta.batchgen;

import java.io.Serializable;

public class BatchGenField implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * These fields are package-private so subclasses in this package can read them directly. For
	 * example, BatchGenOptionField.getFieldMess reads fieldMess without going through this getter.
	 */
	String fieldName;
	String fieldMess;
	String editType;
	String pattern;
	String showCond;
	String requiredCond;
	boolean expired;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldMess() {
		return fieldMess;
	}

	public void setFieldMess(String fieldMess) {
		this.fieldMess = fieldMess;
	}

	public String getEditType() {
		return editType;
	}

	public void setEditType(String editType) {
		this.editType = editType;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public String getShowCond() {
		return showCond;
	}

	public void setShowCond(String showCond) {
		this.showCond = showCond;
	}

	public String getRequiredCond() {
		return requiredCond;
	}

	public void setRequiredCond(String requiredCond) {
		this.requiredCond = requiredCond;
	}
}
