package com.zaldator.erp.core.share.meta.bsrule;

import java.io.Serializable;

/**
 * One named parameter of a check's formula (a formulaParam of bsrule.xml), with the value the
 * checker worked out for it.
 */
public class BsRuleParam implements Serializable {
	private static final long serialVersionUID = -2050431581949386411L;
	String name;
	String mess;
	String type; // RetType key
	String ejbClass;
	String ejbMethod;
	Object value;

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
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
}
