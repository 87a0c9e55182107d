/*
 * Describes one rule check: its name, main and secondary formulas, expected value and return type,
 * message and error key, a check table, a class and method name to call, enabling conditions,
 * mapping details, and named parameters and conditions. BsRule stores these items by name, and
 * chkOrder carries each one's sequence number.
 */
package com.zaldator.erp.core.share.meta.bsrule;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BsRuleItem implements Serializable {
	@SuppressWarnings("unused")
	private static final long serialVersionUID = -8411261290753585787L;
	String name;
	String formula; //Formula
	String formula1; //secondary formula for SQL purpose
	
	String retValue; //True/False Equation
	String retType; //Return Type (initialized field)
	String retFormula;
	
	String mess; //Message
	String key; //KeyField
	/**
	 * Defaults to 0 when never set, so items without an explicit order all share the same value.
	 */
	int chkOrder; // Check Order (Sequence)
	
	String errorKey;
	/**
	 * Defaults to false, like mapping and probitted below.
	 */
	boolean skipFM = false; // skip Field Mapping
	
	String chkTable; //Check Table
	
	String ejbClass;
	String ejbMethod;
	
	String condFormula;
	
	boolean mapping = false; // is Mapping or not record?
	
	String mappingInfo;
	
	/**
	 * Unlike the other boolean switches here, this one defaults to true.
	 */
	boolean required = true; // if this field not existed, ignore this check or not
	
	boolean probitted = false; 
	
	/**
	 * Starts as an empty string rather than null, so getEnableCond returns null only if a caller
	 * sets null.
	 */
	String enableCond = "";
	
	/**
	 * Both maps are keyed by each entry's name. addParam and addCond replace any entry with the
	 * same name, and the getters return the live maps.
	 */
	Map<String, BsRuleParam> paramList = new HashMap<String, BsRuleParam>();	
	Map<String, BsRuleCond> condList = new HashMap<String, BsRuleCond>();
	
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}
	public String getFormula1() {
		return formula1;
	}
	public void setFormula1(String formula1) {
		this.formula1 = formula1;
	}
	public String getRetValue() {
		return retValue;
	}
	public void setRetValue(String retValue) {
		this.retValue = retValue;
	}
	public String getMess() {
		return mess;
	}
	public void setMess(String mess) {
		this.mess = mess;
	}
	
	public String getErrorKey() {
		return errorKey;
	}
	public void setErrorKey(String errorKey) {
		this.errorKey = errorKey;
	}
	public boolean isSkipFM() {
		return skipFM;
	}
	public void setSkipFM(boolean skipFM) {
		this.skipFM = skipFM;
	}
	public boolean isRequired() {
		return required;
	}
	public void setRequired(boolean required) {
		this.required = required;
	}
	public boolean isProbitted() {
		return probitted;
	}
	public void setProbitted(boolean probitted) {
		this.probitted = probitted;
	}
	public String getChkTable() {
		return chkTable;
	}
	public void setChkTable(String chkTable) {
		this.chkTable = chkTable;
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
	public String getCondFormula() {
		return condFormula;
	}
	public void setCondFormula(String condFormula) {
		this.condFormula = condFormula;
	}
	public boolean isMapping() {
		return mapping;
	}
	public void setMapping(boolean mapping) {
		this.mapping = mapping;
	}
	public String getMappingInfo() {
		return mappingInfo;
	}
	public void setMappingInfo(String mappingInfo) {
		this.mappingInfo = mappingInfo;
	}
	public int getChkOrder() {
		return chkOrder;
	}
	public void setChkOrder(int chkOrder) {
		this.chkOrder = chkOrder;
	}
	public String getRetType() {
		return retType;
	}
	public void setRetType(String retType) {
		this.retType = retType;
	}
	public String getRetFormula() {
		return retFormula;
	}
	public void setRetFormula(String retFormula) {
		this.retFormula = retFormula;
	}
	public Map<String, BsRuleParam> getParamList() {
		return paramList;
	}
	public void setParamList(Map<String, BsRuleParam> paramList) {
		// Replaces the whole map. A null here makes later addParam calls throw
		// NullPointerException, and the same holds for setCondList and addCond.
		this.paramList = paramList;
	}
	public void addParam(BsRuleParam param)
	{
		paramList.put(param.getName(), param);
	}
	
	public Map<String, BsRuleCond> getCondList() {
		return condList;
	}
	public void setCondList(Map<String, BsRuleCond> condList) {
		this.condList = condList;
	}
	
	public void addCond(BsRuleCond cond)
	{
		condList.put(cond.getName(),cond);
	}
	public String getEnableCond() {
		return enableCond;
	}
	public void setEnableCond(String enableCond) {
		this.enableCond = enableCond;
	}
	
	
}
