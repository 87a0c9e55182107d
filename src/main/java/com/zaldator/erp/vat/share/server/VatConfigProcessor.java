/*
 * Reads every vatConfig.xml document, puts the documents in app priority order, and loads their
 * fType, var, defFormula and info elements into four CawCache caches, keyed by code, by formula
 * key and by table name. Because a repeated key is either rejected or merged into the entry
 * already cached, the app order decides which definition wins. Info elements marked as templates
 * are loaded as soon as their document is reached; all other info elements wait until every
 * document has been walked, so their inherit references can find templates from any app. A failing
 * element is logged and skipped, and the remaining elements still load.
 */
package com.zaldator.erp.vat.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.vat.share.VatStaticVar;
import com.zaldator.erp.vat.share.meta.vatConfig.VatFType;
import com.zaldator.erp.vat.share.meta.vatConfig.VatField;
import com.zaldator.erp.vat.share.meta.vatConfig.VatFormula;
import com.zaldator.erp.vat.share.meta.vatConfig.VatInfoConfig;
import com.zaldator.erp.vat.share.meta.vatConfig.VatVar;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace="http://www.zaldator.com/vat/vatConfig", path="/META-INF/vatConfig.xml", xsdPath="/META-INF/vatConfig.xsd")
public class VatConfigProcessor extends XmlBaseProcessor implements ConfigProcessor{

	@Override
	public void process(ServletContext sc, List<DocumentInfo> docs) {
		// Caches are created only when missing, so a second run writes into the entries left by
		// the first, and the duplicate checks below then see those entries.
		if (!CawCache.isCacheExist(VatStaticVar.vatConfigFType)) {
			CawCache.addSelfPopulatingCache(VatStaticVar.vatConfigFType, 1000, 0, false, new CawCacheEntryFactory());
		}
		if (!CawCache.isCacheExist(VatStaticVar.vatConfigVar)) {
			CawCache.addSelfPopulatingCache(VatStaticVar.vatConfigVar, 1000, 0, false, new CawCacheEntryFactory());
		}
		if (!CawCache.isCacheExist(VatStaticVar.vatConfigDefFormula)) {
			CawCache.addSelfPopulatingCache(VatStaticVar.vatConfigDefFormula, 1000, 0, false, new CawCacheEntryFactory());
		}
		if (!CawCache.isCacheExist(VatStaticVar.vatConfigInfo)) {
			CawCache.addSelfPopulatingCache(VatStaticVar.vatConfigInfo, 1000, 0, false, new CawCacheEntryFactory());
		}
		// non-template info elements are processed after all templates are loaded
		List<Element> tableSet = new ArrayList<Element>();
		
		// One row per app: its name and its numeric order, filled from priority blocks first and
		// then from apps that have none.
		SqlTable appPriority = new SqlTable();
		// Maps an app name to its document; if two documents resolve to the same name, HashMap.put
		// keeps only the later one.
		Map<String, Document> docReference = new HashMap<>();
		Set<String> declaredApps = new HashSet<>();
		// Starting at 0 means an app with no declared order gets at least 1.
		double maxPriority = 0.0;
		appPriority.addField(new SqlTableField("appName", String.class));
		appPriority.addField(new SqlTableField("priority", Double.class));
		
		for (DocumentInfo documentInfo : docs) {
			if(documentInfo.getSourceURI().getPath().endsWith("vatConfig.xml")) {
				Document doc = documentInfo.getDocument();
				
				// app name is taken from the jar file name (<app>_share.jar); a file in no such jar
				// (the one web application's classes) goes by its path
				String docPath = documentInfo.getSourceURI().getPath();
				// Worked example: a path containing /caw_ear.ear/lib/ce01_vat_share.jar yields
				// ce01_vat, the text between the lib folder and _share.jar.
				String docAppName = docPath.lastIndexOf("_share.jar") < 0 ? docPath : docPath.substring(
						docPath.lastIndexOf("/caw_ear.ear/lib/")+ "/caw_ear.ear/lib/".length() ,
						docPath.lastIndexOf("_share.jar")) ;
				// A priority block in any app's file can set the order of every app. If two files
				// name the same app, only the first declaration is kept.
				NodeList priorityNode = doc.getElementsByTagName("priority");
				for(int i = 0; i < priorityNode.getLength(); i++) {
					Element elem = (Element) priorityNode.item(i);
					NodeList appNodeList = elem.getElementsByTagName("app");
					for(int appNodeListCounter = 0; appNodeListCounter < appNodeList.getLength(); appNodeListCounter++) {
						Node varMapNode = appNodeList.item(appNodeListCounter);
						
						String appName = this.getAttributeValue(varMapNode, "name");
						// Set.add returns false when the name was already declared, which drops
						// the repeat.
						if(!declaredApps.add(appName)) {
							continue;
						}
						// The highest order seen so far is kept so that undeclared apps can be
						// placed after it.
						double priority = ConvertLib.toDouble(this.getAttributeValue(varMapNode, "order"));
						if(priority > maxPriority) {
							maxPriority = priority;
						}
						
						int newRowIndex = appPriority.addRow();
						appPriority.setValue(newRowIndex, "appName", appName);
						appPriority.setValue(newRowIndex, "priority", priority);
					}
				}
				
				docReference.put(docAppName, doc);
			}
		}
		
		// The index is keyed on appName and built by action() before the undeclared rows are
		// added, so seek sees only declared apps.
		TableStaticIndexAdapter priorityTableIndex = new TableStaticIndexAdapter(appPriority) {
			@Override
			public String getIndexKey() {
				return src.getString(srcRow, "appName");
			}
		};
		priorityTableIndex.action();
		
		// apps without a declared priority are appended after the highest one
		for(Entry<String, Document> entry : docReference.entrySet()) {
			String curAppName = entry.getKey();
			int i = priorityTableIndex.seek(curAppName);
			// A result of 0 or less counts as not found, since rows are numbered from 1. Example:
			// declared a=1 and b=5 give maxPriority 5; undeclared c then gets 6 and d gets 7, in
			// HashMap iteration order.
			if(i <= 0) {
				int newRowIndex = appPriority.addRow();
				appPriority.setValue(newRowIndex, "appName", curAppName);
				appPriority.setValue(newRowIndex, "priority", maxPriority + 1);
				maxPriority = maxPriority + 1;
			}
		}
		
		// Rows are reordered by priority before the loop below walks them from row 1, so this sort
		// sets which app's definitions are loaded first.
		MacSqlTableLib.changeOrder(appPriority, "priority", true);
		if(appPriority != null && appPriority.size() > 0) {
			for(int appPriorityCounter = 1; appPriorityCounter <= appPriority.size(); appPriorityCounter++) {
				String curAppName = appPriority.getString(appPriorityCounter, "appName");
				// An app named in a priority block with no vatConfig.xml of its own has no
				// document and is skipped.
				Document doc = docReference.get(curAppName);
				
				if(doc != null) {
					// Within a document, footer types, vars and default formulas load before info,
					// so info elements can find the vars from this document and from the documents
					// before it.
					NodeList fTypeNode = doc.getElementsByTagName("fType");
					for (int i = 0; i < fTypeNode.getLength(); i++) {
						Node node = fTypeNode.item(i);
						try {
							processFType((Element) node);
						} catch (XmlProcessException e) {
							CawLog.logException(e);
						}
					}
					
					NodeList varNode = doc.getElementsByTagName("var");
					for (int i = 0; i < varNode.getLength(); i++) {
						Node node = varNode.item(i);
						try {
							processVar((Element) node);
						} catch (XmlProcessException e) {
							CawLog.logException(e);
						}
					}
					
					// A later app's defFormula with the same key updates only enabled and formula
					// on the cached entry.
					NodeList defFormulaNode = doc.getElementsByTagName("defFormula");
					for (int i = 0; i < defFormulaNode.getLength(); i++) {
						Node node = defFormulaNode.item(i);
						try {
							processDefFormula((Element) node);
						} catch (XmlProcessException e) {
							CawLog.logException(e);
						}
					}
					
					NodeList messNode = doc.getElementsByTagName("info");
					for (int i = 0; i < messNode.getLength(); i++) {
						Node node = messNode.item(i);
						try {
							Element elem = (Element) node;
							// A template info element is processed now, so it can use only vars
							// loaded from this document or an earlier one; other elements are
							// queued in priority order.
							boolean template = ConvertLib.toBoolean(getAttributeValue(elem, "template"));
							if (template) {
								processInfo(elem);
							} else {
								tableSet.add(elem);
							}
						} catch (XmlProcessException e) {
							CawLog.logException(e);
						}
					}
				}
			}
		}
		
		// Deferred table configs run last, when all vars and templates from every app are cached.
		for (Element elem : tableSet) {
			try {
				processInfo(elem);
			} catch (XmlProcessException e) {
				CawLog.logException(e);
			}
		}
	}

	/**
	 * Registers a footer type by code; the first definition wins, and any repeat throws, which
	 * process logs before moving on.
	 */
	private VatFType processFType(Element elem) throws XmlProcessException {
		String code = getAttributeValue(elem, "code");
		VatFType config = (VatFType) CawCache.getObject(VatStaticVar.vatConfigFType, code);
		if(config == null) {
			config = new VatFType();
			config.setCode(getAttributeValue(elem, "code"));
			config.setMessCode(this.getAttributeValue(elem, "mess"));
			
			CawCache.putObject(VatStaticVar.vatConfigFType, code, config);
		}else {
			throw new XmlProcessException("Duplicate Footer Type", "Footer Type (" + config.getCode() + ") alread exists");
		}
		return config;
	}
	
	/**
	 * Creates a var or extends the cached one with the same code. A new var takes mess, value and
	 * the semicolon-separated fType list with repeats dropped. An existing var keeps its value,
	 * takes a new mess only when one is given, and gains any new footer types; for example, cached
	 * A;B plus a new B;C gives A, B, C. An empty code throws.
	 */
	private VatVar processVar(Element elem) throws XmlProcessException {
		String code = this.getAttributeValue(elem, "code");
		// On the extend path, mess keeps the earlier message when the new element gives none.
		String mess =  "";
		String value = "";
		List<String> fTypeList = new ArrayList<>();
		if(StringLib.isEmpty(code)) {
			throw new XmlProcessException("Variable code cannot be empty", "Variable code is empty");
		}
		VatVar config = (VatVar) CawCache.getObject(VatStaticVar.vatConfigVar, code);
		if(config == null) {
			config = new VatVar();
			
			mess = this.getAttributeValue(elem, "mess");
			value = this.getAttributeValue(elem, "value");
			String fTypes = this.getAttributeValue(elem, "fType");
			if(fTypes.trim().length() > 0) {
				String[] arrFType = fTypes.split(";");
				if(arrFType.length > 0) {
					for(String fType : arrFType) {
						if(!fTypeList.contains(fType)) {
							fTypeList.add(fType);
						}
					}
				}
			}
		}else {
			mess = config.getMessCode();
			if(!StringLib.isEmpty(this.getAttributeValue(elem, "mess"))) {
				mess = this.getAttributeValue(elem, "mess");
			}
			value = config.getValue();
			// The cached list object itself is appended to and then stored back.
			fTypeList = config.getfTypeList();
			if(fTypeList == null) {
				fTypeList = new ArrayList<>();
			}
			if(!StringLib.isEmpty(this.getAttributeValue(elem, "fType"))) {
				String fTypes = this.getAttributeValue(elem, "fType");
				if(fTypes.trim().length() > 0) {
					String[] arrFType = fTypes.split(";");
					for(String fType : arrFType) {
						if(!fTypeList.contains(fType)) {
							fTypeList.add(fType);
						}
					}
				}
			}
		}
		
		config.setCode(code);
		config.setValue(value);
		config.setMessCode(mess);
		config.setfTypeList(fTypeList);
		
		// The entry is stored again even when it was already cached, which is harmless because it
		// is the same object.
		CawCache.putObject(VatStaticVar.vatConfigVar, code, config);
		return config;
	}
	
	/**
	 * Registers a default formula under the key fType~^~sField~^~eField, for example
	 * F1~^~amt~^~tax, and throws if any of the three parts is empty. The first definition sets
	 * every property; a later one with the same key changes only enabled and formula, and only
	 * when those attributes are present, while priority stays as first set.
	 */
	private VatFormula processDefFormula(Element elem) throws XmlProcessException {
		String fType = getAttributeValue(elem, "fType");
		String sField = getAttributeValue(elem, "sField");
		String eField = getAttributeValue(elem, "eField");
		if(StringLib.isEmpty(fType) ||
				StringLib.isEmpty(sField) ||
				StringLib.isEmpty(eField)) {
			throw new XmlProcessException("Not complete structure for default formula", "Footer Type (" + fType + ") ; Start Field (" + sField + ") ; End Field (" + eField + ") ");
		}
		String key = fType + "~^~" + sField + "~^~" + eField;
		VatFormula config = (VatFormula) CawCache.getObject(VatStaticVar.vatConfigDefFormula, key);
		if(config == null) {
			config = new VatFormula();
			
			config.setfType(fType);
			config.setsField(sField);
			config.seteField(eField);
			config.setEnabled(ConvertLib.toBoolean(getAttributeValue(elem, "enabled")));
			config.setStrFormula(getAttributeValue(elem, "formula"));
			config.setPriority(ConvertLib.toInteger(getAttributeValue(elem, "priority")));
		}else {
			if(getAttributeValue(elem, "enabled") != null) {
				config.setEnabled(ConvertLib.toBoolean(getAttributeValue(elem, "enabled")));
			}
			if(getAttributeValue(elem, "formula") != null) {
				config.setStrFormula(getAttributeValue(elem, "formula"));
			}
		}
		CawCache.putObject(VatStaticVar.vatConfigDefFormula, key, config);
		return config;
	}
	
	/**
	 * Builds or extends the config for one table (or template) name. A repeat name throws unless
	 * it carries extend="true"; in that case it merges into the cached config, and fType and
	 * template keep their first values. A non-template name must be a data dictionary table. The
	 * order is inherited templates, then varmap elements, then field elements, so later steps
	 * override earlier ones for the same key.
	 */
	private VatInfoConfig processInfo(Element elem) throws XmlProcessException {
		String tableName = getAttributeValue(elem, "table");
		VatInfoConfig config = (VatInfoConfig) CawCache.getObject(VatStaticVar.vatConfigInfo, tableName);
		if(config == null) {
			config = new VatInfoConfig();
			
			config.setTableName(getAttributeValue(elem, "table"));
			config.setfType(getAttributeValue(elem, "fType"));
			config.setTemplate(ConvertLib.toBoolean(getAttributeValue(elem, "template")));
		}else {
			if(!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
				throw new XmlProcessException("Duplicate Flow", "flow (" + config.getTableName() + ")");
			}
		}
		
		Boolean isTemplate = config.isTemplate();
		DdTable table = CawGlobal.getDDTable(tableName);
		// Past this check, a non-template config always has a table, so the column lookups below
		// do not meet a null table.
		if(!isTemplate && table == null) {
			throw new XmlProcessException("Table Not Exists", "Table (" + tableName + ") does not exists.");
		}
		
		NodeList inheritList = elem.getElementsByTagName("inherit");
		for(int i = 0; i < inheritList.getLength(); i++) {
			Node inheritNode = inheritList.item(i);
			String templateName = getAttributeValue(inheritNode, "name");
			// Templates are looked up in the same cache as tables, so a template must already be
			// loaded, and template and table names share one key space.
			VatInfoConfig templateConfig = (VatInfoConfig) CawCache.getObject(VatStaticVar.vatConfigInfo, templateName);
			if(templateConfig == null) {
				throw new XmlProcessException("Template not exists","Tempalte (" + templateName + ") does not exists.");
			}
			Map<String, String> varMap = templateConfig.getVarMap();
			for(Entry<String, String> entry : varMap.entrySet()) {
				String varCode = entry.getKey();
				String fieldName = entry.getValue();
				VatVar vatVarConfig = (VatVar) CawCache.getObject(VatStaticVar.vatConfigVar, varCode);
				// Each inherited var must still exist in the var cache.
				if(vatVarConfig == null) {
					throw new XmlProcessException("Var does not exists", "Variable (" + varCode + ") does not exists");
				}
				
				if(!isTemplate) {
					if(!table.getColumn().containsKey(fieldName)) {
						throw new XmlProcessException("Column does not exists", "Column (" + fieldName + ") does not exists in Table (" + tableName + ")");
					}
				}
				config.getVarMap().put(varCode, fieldName);
			}
			Map<String, VatField> templateFields = templateConfig.getFields();
			for(Entry<String, VatField> entry : templateFields.entrySet()) {
				String fieldName = entry.getKey();
				// Each table takes its own copy of the template's field, so the messages set on it
				// below or by its own field elements leave the template and other tables alone.
				VatField tempField = new VatField();
				tempField.setFieldName(entry.getValue().getFieldName());
				tempField.setOriMessCode(entry.getValue().getOriMessCode());
				tempField.setTarMessCode(entry.getValue().getTarMessCode());
				
				if(!config.isTemplate()) {
					if(!table.getColumn().containsKey(fieldName)) {
						throw new XmlProcessException("Column Not Exists", "Column (" + fieldName + ") in Table ( " + tableName + ") does not exists.");
					}
					DdColumn column = table.getColumn().get(fieldName);
					tempField.setOriMessCode(column.getMess());
				}
				config.getFields().put(fieldName, tempField);
			}
			Map<String, String> triggerMap = templateConfig.getTriggerMap();
			// Inherited triggers are copied as they are; a trigger key already present is
			// overwritten by the template's target.
			for(Entry<String, String> entry : triggerMap.entrySet()) {
				String triggeredBy = entry.getKey();
				String fieldName = entry.getValue();
				
				config.getTriggerMap().put(triggeredBy, fieldName);
			}
		}
		
		// Each varmap binds a var code to a column and records triggers in a map from trigger
		// field to target field. The field triggers itself, and each alsoTriggeredBy entry points
		// to it; for example field amt with qty;price gives amt→amt, qty→amt and price→amt. A
		// trigger used by two varmaps keeps only the last target.
		NodeList varMapList = elem.getElementsByTagName("varmap");
		for(int i = 0; i < varMapList.getLength(); i++) {
			Node varMapNode = varMapList.item(i);
			String code = getAttributeValue(varMapNode, "code");
			String fieldName = getAttributeValue(varMapNode, "field");
			String alsoTriggeredBy = getAttributeValue(varMapNode, "alsoTriggeredBy");
			VatVar vatVarConfig = (VatVar) CawCache.getObject(VatStaticVar.vatConfigVar, code);
			if(vatVarConfig == null) {
				throw new XmlProcessException("Var does not exists", "Variable (" + code + ") does not exists");
			}
			
			if(!isTemplate) {
				if(!table.getColumn().containsKey(fieldName)) {
					throw new XmlProcessException("Column does not exists", "Column (" + fieldName + ") does not exists in Table (" + tableName + ")");
				}
			}
			config.getVarMap().put(code, fieldName);
			config.getTriggerMap().put(fieldName, fieldName);
			
			if(!StringLib.isEmpty(alsoTriggeredBy)) {
				String[] triggeredFields = alsoTriggeredBy.split(";");
				for(String f : triggeredFields) {
					config.getTriggerMap().put(f, fieldName);
				}
			}
		}
		// Field elements come after inheritance, so their messages replace the inherited ones for
		// the same column.
		NodeList fieldList = elem.getElementsByTagName("field");
		for(int i = 0; i < fieldList.getLength(); i++) {
			Node fieldNode = fieldList.item(i);
			putFieldIntoConfig(config, fieldNode);
		}
		// The config goes back into the cache under the table name, where the inherit steps of
		// later info elements can find it.
		CawCache.putObject(VatStaticVar.vatConfigInfo, tableName, config);
		return config;
	}

	/**
	 * Adds or updates one field on the config: an existing entry is reused, its target message is
	 * overwritten with this element's mess, and for a real table the column must exist and
	 * supplies the original message. The table is looked up again here so the method stands on its
	 * own.
	 */
	private void putFieldIntoConfig(VatInfoConfig config, Node fieldNode) throws XmlProcessException {
		String tableName = config.getTableName();
		Boolean isTemplate = config.isTemplate();
		DdTable table = CawGlobal.getDDTable(tableName);
		if(!isTemplate && table == null) {
			throw new XmlProcessException("Table Not Exists", "Table (" + tableName + ") does not exists.");
		}
		
		String fieldName = getAttributeValue(fieldNode, "name");
		String tarMess = getAttributeValue(fieldNode, "mess");
		VatField tempField = null;
		if(!config.getFields().containsKey(fieldName)) {
			tempField = new VatField();
		}else {
			tempField = config.getFields().get(fieldName);
		}
		if(tempField != null) {
			tempField.setFieldName(fieldName);
			tempField.setTarMessCode(tarMess);
			
			if(!config.isTemplate()) {
				if(!table.getColumn().containsKey(fieldName)) {
					throw new XmlProcessException("Column Not Exists", "Column (" + fieldName + ") in Table ( " + tableName + ") does not exists.");
				}
				DdColumn column = table.getColumn().get(fieldName);
				tempField.setOriMessCode(column.getMess());
			}
			config.getFields().put(fieldName, tempField);
		}
	}
	
}
