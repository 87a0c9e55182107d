/*
 * Groups three sets of BsFlowAccSource-derived items (invoice, deposit and deposit utilised) for
 * one module, along with a table name for each set and a posting flag. Each set is a map keyed by
 * the item's own module and filled through the matching add method. The item's type picks the map,
 * and its module picks the slot within it.
 */
package com.zaldator.erp.ac.share.meta.bsflowacc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BsFlowAcc implements Serializable{

	private static final long serialVersionUID = -3968635215218032263L;
	
	String module;
	String invoiceTable;
	String depositTable;
	String depUtilisedTable;
	boolean isPosting;

	/**
	 * Each map starts empty and is keyed by the stored item's getModule(). Adding an item whose
	 * module is already present replaces the earlier item.
	 */
	Map<String, BsFlowAccInvoice> invoiceList = new HashMap<>(); 
	Map<String, BsFlowAccDeposit> depositList = new HashMap<>(); 
	Map<String, BsFlowAccDepUtilised> depUtilisedList = new HashMap<>(); 
	
	
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	
	public boolean isPosting() {
		return isPosting;
	}
	public void setPosting(boolean isPosting) {
		this.isPosting = isPosting;
	}
	public String getInvoiceTable() {
		return invoiceTable;
	}
	public void setInvoiceTable(String invoiceTable) {
		this.invoiceTable = invoiceTable;
	}
	public String getDepositTable() {
		return depositTable;
	}
	public void setDepositTable(String depositTable) {
		this.depositTable = depositTable;
	}
	public String getDepUtilisedTable() {
		return depUtilisedTable;
	}
	public void setDepUtilisedTable(String depUtilisedTable) {
		this.depUtilisedTable = depUtilisedTable;
	}
	/**
	 * Returns the map itself, not a copy, so changes made through it show in this object.
	 */
	public Map<String, BsFlowAccInvoice> getInvoiceList() {
		return invoiceList;
	}
	/**
	 * Replaces the whole map, so later addInvoice calls write into the supplied map.
	 */
	public void setInvoiceList(Map<String, BsFlowAccInvoice> invoiceList) {
		this.invoiceList = invoiceList;
	}
	public Map<String, BsFlowAccDeposit> getDepositList() {
		return depositList;
	}
	public void setDepositList(Map<String, BsFlowAccDeposit> depositList) {
		this.depositList = depositList;
	}
	public Map<String, BsFlowAccDepUtilised> getDepUtilisedList() {
		return depUtilisedList;
	}
	public void setDepUtilisedList(Map<String, BsFlowAccDepUtilised> depUtilisedList) {
		this.depUtilisedList = depUtilisedList;
	}
	/**
	 * Reads the module from the item, so a null item throws NullPointerException before anything
	 * is stored.
	 */
	public void addInvoice(BsFlowAccInvoice invoiceItem) {
		invoiceList.put(invoiceItem.getModule(), invoiceItem);
	}
	public void addDeposit(BsFlowAccDeposit depositItem) {
		depositList.put(depositItem.getModule(), depositItem);
	}
	public void addDepositUtilised(BsFlowAccDepUtilised depUtilisedItem) {
		depUtilisedList.put(depUtilisedItem.getModule(), depUtilisedItem);
	}
}
