/*
 * Option field that adds an info string and an untyped value. The message and info getters pass
 * the stored value through CawGlobal.getMess, while the inherited setter stores it unchanged.
 */
package com.zaldator.erp.core.share.meta.batchgen;

import com.zaldator.core.share.server.CawGlobal;

public class BatchGenOptionField extends BatchGenField {

	private static final long serialVersionUID = 1L;
	String fieldInfo;
	/**
	 * Serializing this object fails with NotSerializableException if the value held here is not
	 * Serializable.
	 */
	Object fieldValue;

	@Override
	public String getFieldMess() {
		return CawGlobal.getMess(fieldMess);
	}

	public String getFieldInfo() {
		return CawGlobal.getMess(fieldInfo);
	}

	public void setFieldInfo(String fieldInfo) {
		this.fieldInfo = fieldInfo;
	}

	public Object getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(Object fieldValue) {
		this.fieldValue = fieldValue;
	}
}
