package com.zaldator.erp.core.share.meta.bsrule;

import java.io.Serializable;

/**
 * One condition of a check (a condParam of bsrule.xml), completed by the operator, values and
 * formula of a rule setting. Status 1 means the condition passed, -1 that it failed.
 */
public class BsRuleCond implements Serializable, Cloneable {
	private static final long serialVersionUID = 5317466023174120741L;
	String name;
	String mess;
	String tableName;
	String columnName;
	String type; // CondType key: sql or boolean
	String ejbClass;
	String ejbMethod;

	String operator;
	String paramValue1;
	String paramValue2;
	String formula;
	String paramType; // and / or: how this condition joins the others

	/**
	 * A condition that was never judged counts as failed.
	 */
	int status = -1;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMess() {
		return mess;
	}
	public void setMess(String mess) {
		this.mess = mess;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getEjbClass() {
		return ejbClass;
	}
	public void setEjbClass(String ejbClass) {
		this.ejbClass = ejbClass;
	}
	public String getEjbMethod() {
		return ejbMethod;
	}
	public void setEjbMethod(String ejbMethod) {
		this.ejbMethod = ejbMethod;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	public String getParamValue1() {
		return paramValue1;
	}
	public void setParamValue1(String paramValue1) {
		this.paramValue1 = paramValue1;
	}
	public String getParamValue2() {
		return paramValue2;
	}
	public void setParamValue2(String paramValue2) {
		this.paramValue2 = paramValue2;
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}
	public String getParamType() {
		return paramType;
	}
	public void setParamType(String paramType) {
		this.paramType = paramType;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * A shallow copy: every field is a String or int, so the copy's status is its own.
	 */
	@Override
	public BsRuleCond clone() {
		try {
			return (BsRuleCond) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
