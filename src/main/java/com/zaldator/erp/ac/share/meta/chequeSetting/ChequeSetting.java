/*
 * Holds one module's cheque configuration as plain strings (an ejb class and method name, a main
 * and a payee table, and a filterSearch value) plus a list of ChequeFilterField entries. None of
 * the strings are checked or parsed here.
 */
package com.zaldator.erp.ac.share.meta.chequeSetting;

import java.io.Serializable;
import java.util.ArrayList;

public class ChequeSetting implements Serializable{

	private static final long serialVersionUID = -7497866098365414871L;
	
	private String module;
	private String ejbClass;
	private String ejbMethod;
	private String mainTable;
	private String payeeTable;
	private String filterSearch;
	
	/**
	 * Not initialized, so getFilterFieldList returns null until setFilterFieldList is called, and
	 * callers must check for null before iterating.
	 */
	private ArrayList<ChequeFilterField> filterFieldList;
	

	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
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
	/**
	 * Returns the stored list itself, so edits to it change this setting.
	 */
	public ArrayList<ChequeFilterField> getFilterFieldList() {
		return filterFieldList;
	}
	public void setFilterFieldList(ArrayList<ChequeFilterField> filterFieldList) {
		this.filterFieldList = filterFieldList;
	}
	public String getMainTable() {
		return mainTable;
	}
	public String getPayeeTable() {
		return payeeTable;
	}
	public void setMainTable(String mainTable) {
		this.mainTable = mainTable;
	}
	public void setPayeeTable(String payeeTable) {
		this.payeeTable = payeeTable;
	}
	public String getFilterSearch() {
		return filterSearch;
	}
	public void setFilterSearch(String filterSearch) {
		this.filterSearch = filterSearch;
	}
}
