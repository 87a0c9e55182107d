/*
 * Holds the flow settings of one module: the module and skip-module names, the company ID field
 * name, reference-only and disable switches, the source-type items keyed by name, and a set of
 * referenced modules. The getters return the live maps, so callers can change their contents in
 * place.
 */
package com.zaldator.erp.core.share.meta.bsflow;

import java.io.Serializable;
import java.util.HashMap;

public class BsFlow implements Serializable {
	private static final long serialVersionUID = -3968635215218032263L;
	String module; //Module Name
	String skipModule; //Skip Module Name for check flow type
	String compId; //company ID field name
	boolean refOnly; //"Only copy for non father/son flow type"
	
	HashMap<String,BsFlowItem> sourceTypeList = new HashMap<String, BsFlowItem>();
	HashMap<String,String> refModuleList = new HashMap<String,String>();
	boolean disablePro;
	
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	public String getSkipModule() {
		return skipModule;
	}
	public void setSkipModule(String skipModule) {
		this.skipModule = skipModule;
	}
	
	public String getCompId() {
		return compId;
	}
	public void setCompId(String compId) {
		this.compId = compId;
	}
	public boolean isRefOnly() {
		return refOnly;
	}
	public void setRefOnly(boolean refOnly) {
		this.refOnly = refOnly;
	}
	public HashMap<String, BsFlowItem> getSourceTypeList() {
		return sourceTypeList;
	}
	public void setSourceTypeList(HashMap<String, BsFlowItem> sourceTypeList) {
		this.sourceTypeList = sourceTypeList;
	}
	public void addItem(BsFlowItem flowItem){
		// Keyed by the item's source type, so adding a second item with the same source type
		// replaces the first one.
		sourceTypeList.put(flowItem.getSourceType(), flowItem);
	}
	
	public HashMap<String, String> getRefModuleList() {
		return refModuleList;
	}
	public void setRefModuleList(HashMap<String, String> refModuleList) {
		this.refModuleList = refModuleList;
	}
	public void addRefItem(String module){
		// Maps each module name to itself, so the map works as a set: adding the same module twice
		// still leaves one entry.
		refModuleList.put(module, module);
	}
	public boolean isDisablePro() {
		return disablePro;
	}
	public void setDisablePro(boolean disablePro) {
		this.disablePro = disablePro;
	}
	
	
	
}
