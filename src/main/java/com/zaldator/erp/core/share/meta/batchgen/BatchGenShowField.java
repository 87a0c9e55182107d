/*
 * Metadata for a displayed field. It adds a class name, a dependency, the field it shows after, a
 * read-only condition, a group, and footer and batch-update flags. All of these are plain
 * accessors over package-private fields.
 */
package com.zaldator.erp.core.share.meta.batchgen;

public class BatchGenShowField extends BatchGenField {

	private static final long serialVersionUID = 1L;
	String fieldClass;
	String fieldDependency;
	String showAfter;
	String readonlyCond;
	/**
	 * Both flags default to false until set.
	 */
	boolean footerField;
	boolean batchUpdate;
	String fieldGroup;

	public boolean isBatchUpdate() {
		return batchUpdate;
	}

	public void setBatchUpdate(boolean batchUpdate) {
		this.batchUpdate = batchUpdate;
	}

	public boolean isFooterField() {
		return footerField;
	}

	public void setFooterField(boolean footerField) {
		this.footerField = footerField;
	}

	public String getFieldClass() {
		return fieldClass;
	}

	public void setFieldClass(String fieldClass) {
		this.fieldClass = fieldClass;
	}

	public String getFieldDependency() {
		return fieldDependency;
	}

	public void setFieldDependency(String fieldDependency) {
		this.fieldDependency = fieldDependency;
	}

	public String getShowAfter() {
		return showAfter;
	}

	public void setShowAfter(String showAfter) {
		this.showAfter = showAfter;
	}

	public String getReadonlyCond() {
		return readonlyCond;
	}

	public void setReadonlyCond(String readonlyCond) {
		this.readonlyCond = readonlyCond;
	}

	public String getFieldGroup() {
		return fieldGroup;
	}

	public void setFieldGroup(String fieldGroup) {
		this.fieldGroup = fieldGroup;
	}
}
