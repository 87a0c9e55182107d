package com.zaldator.erp.ac.share.meta.jlConf;

import java.io.Serializable;

/**
 * How one voucher field of a journal configuration item gets its value (a mapping of
 * jlConf.xml): fieldType "value" takes defValue, "field" reads mappingField as table.field and
 * "source" names a field of the source record.
 */
public class JlConfMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	String fieldName;
	String fieldType;
	String mappingField;
	String defValue;
	/**
	 * True until a mapping element of an extending config has replaced this one, so that an
	 * extension may override a mapping once, including those the item's autoMapping made.
	 */
	boolean autoMapping = true;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getMappingField() {
		return mappingField;
	}

	public void setMappingField(String mappingField) {
		this.mappingField = mappingField;
	}

	public String getDefValue() {
		return defValue;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	public boolean isAutoMapping() {
		return autoMapping;
	}

	public void setAutoMapping(boolean autoMapping) {
		this.autoMapping = autoMapping;
	}
}
