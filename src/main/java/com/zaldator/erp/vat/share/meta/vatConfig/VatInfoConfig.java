package com.zaldator.erp.vat.share.meta.vatConfig;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The VAT mapping of one table (or template) of vatConfig.xml: its footer type, the column of each
 * VAT variable (varMap, variable code to field), the field each changed field recalculates
 * (triggerMap, changed field to mapped field) and the fields whose messages are replaced.
 */
public class VatInfoConfig implements Serializable {

	private static final long serialVersionUID = 8126370345512893301L;

	private String tableName;

	private String fType;

	private boolean template;

	private Map<String, String> varMap = new LinkedHashMap<>();

	private Map<String, String> triggerMap = new LinkedHashMap<>();

	private Map<String, VatField> fields = new LinkedHashMap<>();

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getfType() {
		return fType;
	}

	public void setfType(String fType) {
		this.fType = fType;
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public Map<String, String> getVarMap() {
		return varMap;
	}

	public Map<String, String> getTriggerMap() {
		return triggerMap;
	}

	public Map<String, VatField> getFields() {
		return fields;
	}
}
