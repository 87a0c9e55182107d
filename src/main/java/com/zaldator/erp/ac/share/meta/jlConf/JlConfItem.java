/*
 * Configures one item type through strings, flags and two int settings, plus an ordered list of
 * JlConfMapping field mappings and a list of JlConfCond conditions. addFieldMapping appends each
 * mapping and records its list position under its field name, so getFieldMapping finds it by name
 * without scanning the list. Conditions are only appended and are read back in insertion order.
 * None of the formula or field strings are parsed or checked here.
 */
package com.zaldator.erp.ac.share.meta.jlConf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JlConfItem implements Serializable{
	private static final long serialVersionUID = -6165159804950325965L;
	
	/**
	 * JlConf stores this item under this key, reading it when the item is added, so setting it
	 * after addItem does not re-key the entry.
	 */
	String type;
	String mess;
	String sourceTable;
	/**
	 * Both order and direction start at 0 and accept any int, since this class puts no range on
	 * them.
	 */
	int order = 0;
	String curField;
	String rateField;
	String dateField;
	String accFormula;
	String amtFormula;
	String domAmtFormula;
	int direction = 0;
	String accDescFormula;
	String particularFormula;
	String sourceMappingKeyFormula;
	String sourceTableKeyFormula;
	String aiRefModuleField;
	String aiRefIdField;
	String aiRefLotField;
	/**
	 * Every boolean flag starts false until its setter runs.
	 */
	boolean enable;
	boolean isAdj;
	boolean isStock;
	boolean useSourceAcc;
	boolean useMainAcc;
	boolean use3pdAcc;
	String accDFModule;
	String sourceAccMapping;
	String source3pdTable;
	String app;
	String chkVarCond;
	
	// field name -> index of its mapping in fields
	Map<String, Integer> fieldMap = new HashMap<>();
	/**
	 * Keeps insertion order and may hold several mappings with the same field name, and fieldMap
	 * indexes into it.
	 */
	List<JlConfMapping> fields = new ArrayList<>();
	/**
	 * Conditions are kept in the order added, and duplicates are not filtered.
	 */
	List<JlConfCond> conds = new ArrayList<>();
	
	
	/**
	 * Stores fields.size() before the append, which is exactly the index the new mapping takes, so
	 * the first mapping gets 0 and the second gets 1. Swapping the two lines would record an index
	 * one too high. Adding a mapping whose name is already present points the name at the new
	 * index, while the older mapping stays in fields. A null mapping throws NullPointerException
	 * before either collection changes.
	 */
	public void addFieldMapping(JlConfMapping mapping) {
		fieldMap.put(mapping.getFieldName(), fields.size());
		fields.add(mapping);
	}
	/**
	 * Looks up the stored index and returns the mapping at it, or null when the name was never
	 * added. With duplicate names, the last-added mapping wins.
	 */
	public JlConfMapping getFieldMapping(String key) {
		if (fieldMap.containsKey(key)) {
			return fields.get(fieldMap.get(key));
		} else {
			return null;
		}
	}
	/**
	 * Returns the live list, so removing or reordering entries through it would leave fieldMap
	 * indices pointing at the wrong mappings.
	 */
	public List<JlConfMapping> getFields() {
		return fields;
	}

	/**
	 * Also returns the live list, so callers can change the conditions in place.
	 */
	public List<JlConfCond> getConds() {
		return conds;
	}
	public void addCond(JlConfCond cond) {
		conds.add(cond);
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getMess() {
		return mess;
	}
	public void setMess(String mess) {
		this.mess = mess;
	}
	public String getSourceTable() {
		return sourceTable;
	}
	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public String getCurField() {
		return curField;
	}
	public void setCurField(String curField) {
		this.curField = curField;
	}
	public String getRateField() {
		return rateField;
	}
	public void setRateField(String rateField) {
		this.rateField = rateField;
	}
	public String getDateField() {
		return dateField;
	}
	public void setDateField(String dateField) {
		this.dateField = dateField;
	}
	public String getAccFormula() {
		return accFormula;
	}
	public void setAccFormula(String accFormula) {
		this.accFormula = accFormula;
	}
	public String getAmtFormula() {
		return amtFormula;
	}
	public void setAmtFormula(String amtFormula) {
		this.amtFormula = amtFormula;
	}
	public String getDomAmtFormula() {
		return domAmtFormula;
	}
	public void setDomAmtFormula(String domAmtFormula) {
		this.domAmtFormula = domAmtFormula;
	}
	public int getDirection() {
		return direction;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}
	public String getAccDescFormula() {
		return accDescFormula;
	}
	public void setAccDescFormula(String accDescFormula) {
		this.accDescFormula = accDescFormula;
	}
	public String getParticularFormula() {
		return particularFormula;
	}
	public void setParticularFormula(String particularFormula) {
		this.particularFormula = particularFormula;
	}
	public String getAiRefModuleField() {
		return aiRefModuleField;
	}
	public void setAiRefModuleField(String aiRefModuleField) {
		this.aiRefModuleField = aiRefModuleField;
	}
	public String getAiRefLotField() {
		return aiRefLotField;
	}
	public void setAiRefLotField(String aiRefLotField) {
		this.aiRefLotField = aiRefLotField;
	}
	public boolean isUseSourceAcc() {
		return useSourceAcc;
	}
	public void setUseSourceAcc(boolean useSourceAcc) {
		this.useSourceAcc = useSourceAcc;
	}
	public boolean isUseMainAcc() {
		return useMainAcc;
	}
	public void setUseMainAcc(boolean useMainAcc) {
		this.useMainAcc = useMainAcc;
	}
	public boolean isUse3pdAcc() {
		return use3pdAcc;
	}
	public void setUse3pdAcc(boolean use3pdAcc) {
		this.use3pdAcc = use3pdAcc;
	}
	public String getAiRefIdField() {
		return aiRefIdField;
	}
	public void setAiRefIdField(String aiRefIdField) {
		this.aiRefIdField = aiRefIdField;
	}
	public boolean isEnable() {
		return enable;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	public boolean isAdj() {
		return isAdj;
	}
	public void setAdj(boolean isAdj) {
		this.isAdj = isAdj;
	}

	public boolean isStock() {
		return isStock;
	}

	public void setStock(boolean isStock) {
		this.isStock = isStock;
	}

	public String getAccDFModule() {
		return accDFModule;
	}

	public void setAccDFModule(String accDFModule) {
		this.accDFModule = accDFModule;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getSourceAccMapping() {
		return sourceAccMapping;
	}

	public void setSourceAccMapping(String sourceAccMapping) {
		this.sourceAccMapping = sourceAccMapping;
	}

	public String getSource3pdTable() {
		return source3pdTable;
	}

	public void setSource3pdTable(String source3pdTable) {
		this.source3pdTable = source3pdTable;
	}

	public String getChkVarCond() {
		return chkVarCond;
	}

	public void setChkVarCond(String chkVarCond) {
		this.chkVarCond = chkVarCond;
	}

	public String getSourceMappingKeyFormula() {
		return sourceMappingKeyFormula;
	}

	public void setSourceMappingKeyFormula(String sourceMappingKeyFormula) {
		this.sourceMappingKeyFormula = sourceMappingKeyFormula;
	}
	public String getSourceTableKeyFormula() {
		return sourceTableKeyFormula;
	}

	public void setSourceTableKeyFormula(String sourceTableKeyFormula) {
		this.sourceTableKeyFormula = sourceTableKeyFormula;
	}

}
