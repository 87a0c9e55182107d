/*
 * Loads multi-flow configuration from every multiflow.xml document into the "erp_multiFlow" cache,
 * as one MultiFlow per source/target module pair, and then builds option patterns in
 * "patternCache" for choosing flows, modules and reference modules. process creates the cache if
 * needed and hands each flow element to processMultiFlow. processMultiFlow checks table names
 * against the source and target modules and passes each mapping element to processMapping. process
 * also collects dataOption elements. The module and reference patterns are built last because they
 * read the flows back out of the cache, so every document must be parsed first.
 */
package com.zaldator.erp.core.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.menu.UdfMenu;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlow;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowFunction;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowFunctionField;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowMapping;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowMappingField;
import com.zaldator.erp.core.share.meta.multiflow.MultiFlowOption;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MultiFlowUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The processor is bound to the multiflow namespace, but process reads only the documents whose
 * path ends in multiflow.xml.
 */
@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/multiflow", path = "/META-INF/multiflow.xml", xsdPath = "/META-INF/multiflow.xsd")
public class MultiFlowProcessor extends XmlBaseProcessor implements ConfigProcessor {

	@Override
	public void process(ServletContext sc, List<DocumentInfo> docs) {
		// The cache is created only when absent, so flows cached earlier stay in place, and an
		// element marked extend can merge into them.
		if (!CawCache.isCacheExist("erp_multiFlow")) {
			CawCache.addSelfPopulatingCache("erp_multiFlow", 1000, 0, false, new CawCacheEntryFactory());
		}

		NodeList tableNode;
		Node node;
		// Items are gathered across all documents, so the data option pattern holds the dataOption
		// entries of every multiflow.xml in document order.
		List<OptionItem> items = new ArrayList<>();

		for (DocumentInfo documentInfo : docs) {
			if (documentInfo.getSourceURI().getPath().endsWith("multiflow.xml")) {
				final Document doc = documentInfo.getDocument();
				// getElementsByTagName matches flow elements at any depth, not only direct
				// children of the root.
				tableNode = doc.getElementsByTagName("flow");
				for (int i = 0; i < tableNode.getLength(); i++) {
					node = tableNode.item(i);
					try {
						processMultiFlow((Element) node);
					} catch (XmlProcessException e) {
						CawLog.logException(e);
					}
				}

				tableNode = doc.getElementsByTagName("dataOption");
				for (int i = 0; i < tableNode.getLength(); i++) {
					node = tableNode.item(i);
					OptionItem item = new OptionItem();
					item.setValue(getAttributeValue(node, "name"));
					item.setLabel(getAttributeValue(node, "mess"));
					items.add(item);
				}
			}
		}

		// These run only after all documents are read, because the module and reference patterns
		// scan the keys of the flow cache.
		processDataOptionPattern(items);
		processModulePattern();
		processRefPattern();
	}

	/**
	 * A flow whose source or target module is not registered is skipped with no error. Any
	 * validation failure throws before the flow is put back into the cache.
	 */
	private void processMultiFlow(final Element elem) throws XmlProcessException {
		final String srcModuleName = getAttributeValue(elem, "srcModule");
		final Module srcModule;
		srcModule = CawGlobal.getModule(srcModuleName);
		if (srcModule == null) {
			return;
		}
		final String tarModuleName = getAttributeValue(elem, "tarModule");
		final Module tarModule = CawGlobal.getModule(tarModuleName);
		if (tarModule == null) {
			return;
		}
		// For example, srcModule "po" and tarModule "gr" give the key "po^v^gr". The same "^v^"
		// joining is used below for fields, handlers, options and mappings.
		final String key = srcModuleName + "^v^" + tarModuleName;
		MultiFlow flow = (MultiFlow) CawCache.getObject("erp_multiFlow", key);
		// A second flow element for the same module pair is rejected unless its extend attribute
		// converts to true. In that case its children are merged into the cached flow.
		if (flow == null) {
			flow = new MultiFlow();
			flow.setSrcModule(srcModuleName);
			flow.setTarModule(tarModuleName);
		} else if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
			throw new XmlProcessException("Duplicate Config", "conf (" + key + ")");
		}
		// This is set on every element, so an extending element replaces the flow's ejbClass. It
		// also becomes the default class for handlers that leave handlerClass empty.
		flow.setEjbClass(getAttributeValue(elem, "ejbClass"));
		if (containAttribute(elem, "msgKeys")) {
			flow.setMsgKeys(getAttributeValue(elem, "msgKeys"));
		}
		NodeList ruleNodeList;
		Node node;
		ruleNodeList = elem.getElementsByTagName("functionField");
		for (int i = 0; i < ruleNodeList.getLength(); i++) {
			node = ruleNodeList.item(i);
			final String tableName = getAttributeValue(node, "tableName");
			final String fieldName = getAttributeValue(node, "fieldName");
			// A function field must name a table of the target module. The same table and field
			// pair may not appear twice, even across extending elements.
			if (!tarModule.getTable().containsKey(tableName)) {
				throw new XmlProcessException("Function Field Error", "table(" + tableName + ") is not exists");
			}
			final String fieldKey = tableName + "^v^" + fieldName;
			MultiFlowFunctionField field = flow.getField(fieldKey);
			if (field != null) {
				throw new XmlProcessException("Duplicate function field", "field (" + fieldKey + ")");
			}
			field = new MultiFlowFunctionField();
			field.setTableName(tableName);
			field.setFieldName(fieldName);
			flow.addField(field);
		}

		ruleNodeList = elem.getElementsByTagName("functionHandler");
		for (int i = 0; i < ruleNodeList.getLength(); i++) {
			node = ruleNodeList.item(i);

			String ejbClass = getAttributeValue(node, "handlerClass");
			final String ejbMethod = getAttributeValue(node, "handlerMethod");
			// With handlerClass empty, a handler with method "run" on a flow whose ejbClass is
			// "FlowBean" gets the key "FlowBean^v^run". Two handlers that resolve to the same
			// class and method are rejected as duplicates.
			if (StringLib.isEmpty(ejbClass)) {
				ejbClass = flow.getEjbClass();
			}
			final String funcKey = ejbClass + "^v^" + ejbMethod;
			MultiFlowFunction func = flow.getFunc(funcKey);
			if (func != null) {
				throw new XmlProcessException("Duplicate function handler", "handler (" + funcKey + ")");
			}
			func = new MultiFlowFunction();
			func.setHandlerMethod(ejbMethod);
			func.setHandlerClass(ejbClass);
			flow.addFunc(func);
		}
		ruleNodeList = elem.getElementsByTagName("fieldOption");
		for (int i = 0; i < ruleNodeList.getLength(); i++) {
			node = ruleNodeList.item(i);
			final String tableName = getAttributeValue(node, "tableName");
			final String fieldName = getAttributeValue(node, "fieldName");
			if (!tarModule.getTable().containsKey(tableName)) {
				throw new XmlProcessException("Field Option Error", "table(" + tableName + ") is not exists");
			}
			final String optionKey = tableName + "^v^" + fieldName;
			// Options are grouped per table and field key into a map from optionItem to option. A
			// repeated optionItem within one group is an error.
			HashMap<String, MultiFlowOption> optionList = flow.getOption(optionKey);
			if (optionList == null) {
				optionList = new HashMap<>();
			}
			final String optionItem = getAttributeValue(node, "optionItem");
			if (optionList.containsKey(optionItem)) {
				throw new XmlProcessException("Duplicate Field Option", "Option (" + optionItem + ")");
			}
			final MultiFlowOption option = new MultiFlowOption();
			option.setTableName(tableName);
			option.setFieldName(fieldName);
			option.setOptionItem(optionItem);
			option.setOptionMess(getAttributeValue(node, "optionMess"));
			option.setOptionClass(getAttributeValue(node, "optionClass"));
			option.setOptionMethod(getAttributeValue(node, "optionMethod"));
			optionList.put(optionItem, option);
			flow.addOption(optionKey, optionList);
		}

		ruleNodeList = elem.getElementsByTagName("mapping");
		for (int i = 0; i < ruleNodeList.getLength(); i++) {
			node = ruleNodeList.item(i);
			final String tarTableName = getAttributeValue(node, "tarTableName");
			final String srcTableName = getAttributeValue(node, "srcTableName");
			// The target table must belong to the target module, and the source table must belong
			// to the source module.
			if (!tarModule.getTable().containsKey(tarTableName)) {
				throw new XmlProcessException("Mapping Error", "table(" + tarTableName + ") is not exists");
			}
			if (!srcModule.getTable().containsKey(srcTableName)) {
				throw new XmlProcessException("Mapping Error", "table(" + srcTableName + ") is not exists");
			}
			final String mapKey = srcTableName + "^v^" + tarTableName;
			MultiFlowMapping mapping = flow.getMapping(mapKey);
			// autoMapping is read only when the mapping is created, so an extending mapping
			// element keeps the original setting.
			if (mapping == null) {
				mapping = new MultiFlowMapping();
				mapping.setSrcTableName(srcTableName);
				mapping.setTarTableName(tarTableName);
				mapping.setAutoMapping(ConvertLib.toBoolean(getAttributeValue(node, "autoMapping")));
				flow.addMapping(mapping);
			} else if (!ConvertLib.toBoolean(getAttributeValue(node, "extend"))) {
				throw new XmlProcessException("Duplicate mapping", "mapping (" + mapKey + ")");
			}
			// Field and handler children are merged for both new and extended mappings.
			processMapping((Element) node, mapping, flow.getEjbClass());
		}
		// This is reached only when every child element passed validation.
		CawCache.putObject("erp_multiFlow", key, flow);

	}

	/**
	 * Adds field and percentHander children to a mapping. Fields are keyed by tarFieldName, and
	 * handlers are keyed by class^v^method, with an empty handlerClass falling back to the flow's
	 * ejbClass. Unlike processMultiFlow, a repeated key is not an error: the first entry is kept
	 * and later ones are ignored.
	 */
	private void processMapping(final Element elem, final MultiFlowMapping mapping, String flowEjbClass) {
		NodeList ruleNodeList;
		Node node;
		ruleNodeList = elem.getElementsByTagName("field");
		for (int i = 0; i < ruleNodeList.getLength(); i++) {
			node = ruleNodeList.item(i);
			final String fieldName = getAttributeValue(node, "tarFieldName");
			MultiFlowMappingField field = mapping.getField(fieldName);
			if (field == null) {
				field = new MultiFlowMappingField();
				field.setTarFieldName(fieldName);
				field.setSrcFieldName(getAttributeValue(node, "srcFieldName"));
				field.setDefValue(getAttributeValue(node, "defValue"));
				field.setDefFormula(getAttributeValue(node, "defFormula"));
				field.setDefOption(getAttributeValue(node, "defOption"));
				field.setSkipAutoMapping(ConvertLib.toBoolean(getAttributeValue(node, "skipAutoMapping")));
				mapping.addField(field);
			}
		}

		ruleNodeList = elem.getElementsByTagName("percentHander");
		for (int i = 0; i < ruleNodeList.getLength(); i++) {
			node = ruleNodeList.item(i);

			String ejbClass = getAttributeValue(node, "handlerClass");
			final String ejbMethod = getAttributeValue(node, "handlerMethod");
			if (StringLib.isEmpty(ejbClass)) {
				ejbClass = flowEjbClass;
			}
			final String funcKey = ejbClass + "^v^" + ejbMethod;
			MultiFlowFunction handler = mapping.getHandler(funcKey);
			if (handler == null) {
				handler = new MultiFlowFunction();
				handler.setHandlerMethod(ejbMethod);
				handler.setHandlerClass(ejbClass);
				mapping.addHandler(handler);
			}
		}

	}

	/**
	 * Each item has the dataOption name as its value and mess as its label. No empty entry is
	 * added in front.
	 */
	private void processDataOptionPattern(final List<OptionItem> items) {
		final OptionsPattern pattern = new OptionsPattern();
		pattern.setCode("erp_multiFlowOption");
		pattern.setType("options");
		pattern.setValueClass("String");
		pattern.setItems(items);
		CawCache.putObject("patternCache", pattern.getCode(), pattern);

	}

	/**
	 * Builds three options patterns from the cached flows: source modules, target modules, and the
	 * union of both. Each list starts with a "--" entry whose value is empty, and each module is
	 * labelled with its module message.
	 */
	private void processModulePattern() {
		final OptionsPattern srcPattern = new OptionsPattern();
		srcPattern.setCode("erp_multiFlowSrcModule");
		srcPattern.setType("options");
		srcPattern.setValueClass("String");
		final List<String> srcModule = new ArrayList<>();
		final List<OptionItem> srcItems = new ArrayList<>();
		final OptionsPattern tarPattern = new OptionsPattern();
		tarPattern.setCode("erp_multiFlowTarModule");
		tarPattern.setType("options");
		tarPattern.setValueClass("String");
		final List<String> tarModule = new ArrayList<>();
		final List<OptionItem> tarItems = new ArrayList<>();
		final OptionsPattern tarViewPattern = new OptionsPattern();
		tarViewPattern.setCode("erp_multiFlowTarView");
		tarViewPattern.setType("options");
		tarViewPattern.setValueClass("String");
		final List<OptionItem> tarViewItems = new ArrayList<>();
		final OptionsPattern mudulePattern = new OptionsPattern();
		mudulePattern.setCode("erp_multiFlowModule");
		mudulePattern.setType("options");
		mudulePattern.setValueClass("String");
		final List<String> module = new ArrayList<>();
		final List<OptionItem> Items = new ArrayList<>();

		final UdfMenu um = CawGlobal.getUdfMenu();

		// Keys for which MultiFlowUtil returns no flow are skipped. The contains checks remove
		// duplicates while keeping first-seen order. For example, flows po^v^gr and po^v^inv give
		// source [po], target [gr, inv] and union [po, gr, inv].
		final List<String> flowList = CawCache.getCache("erp_multiFlow").getKeys();
		for (String key : flowList) {
			MultiFlow flow = MultiFlowUtil.getFlow(key);
			if (flow == null) {
				continue;
			}
			if (!srcModule.contains(flow.getSrcModule())) {
				srcModule.add(flow.getSrcModule());
			}
			if (!tarModule.contains(flow.getTarModule())) {
				tarModule.add(flow.getTarModule());

				List<String> menuList = um.getMenus(flow.getTarModule());
				for (String menuCode : menuList) {
					MenuItemConfig mi = CawGlobal.getNavMenu(menuCode);
					if (mi != null) {
						OptionItem item = new OptionItem();
						item.setValue(menuCode);
						item.setLabel(mi.getMessCode());
						tarViewItems.add(item);
					}
				}

			}
			if (!module.contains(flow.getSrcModule())) {
				module.add(flow.getSrcModule());
			}

			if (!module.contains(flow.getTarModule())) {
				module.add(flow.getTarModule());
			}

		}
		// One empty item instance is shared by all three item lists.
		OptionItem emptyitem = new OptionItem();

		emptyitem.setLabel("--");
		emptyitem.setValue("");

		srcItems.add(emptyitem);
		tarItems.add(emptyitem);
		Items.add(emptyitem);

		for (String moduleName : srcModule) {
			OptionItem item = new OptionItem();
			item.setValue(moduleName);
			item.setLabel(CawGlobal.getModule(moduleName).getMess());
			srcItems.add(item);
		}

		for (String moduleName : tarModule) {
			OptionItem item = new OptionItem();
			item.setValue(moduleName);
			item.setLabel(CawGlobal.getModule(moduleName).getMess());
			tarItems.add(item);
		}

		for (String moduleName : module) {
			OptionItem item = new OptionItem();
			item.setValue(moduleName);
			item.setLabel(CawGlobal.getModule(moduleName).getMess());
			Items.add(item);
		}

		srcPattern.setItems(srcItems);
		tarPattern.setItems(tarItems);
		mudulePattern.setItems(Items);
		CawCache.putObject("patternCache", srcPattern.getCode(), srcPattern);
		CawCache.putObject("patternCache", tarPattern.getCode(), tarPattern);
		CawCache.putObject("patternCache", mudulePattern.getCode(), mudulePattern);
	}

	/**
	 * Builds the "core_multiFlowRefModule" pattern, which lists the modules referenced through
	 * lookup columns of the source tables in every cached mapping. Each item has the access module
	 * as its value and the search message as its label, after a leading "--" empty entry.
	 */
	private void processRefPattern() {
		OptionsPattern refPattern = new OptionsPattern();
		refPattern.setCode("core_multiFlowRefModule");
		refPattern.setType("options");
		refPattern.setValueClass("String");
		List<OptionItem> optionItems = new ArrayList<>();
		OptionItem emptyitem = new OptionItem();
		emptyitem.setLabel("--");
		emptyitem.setValue("");
		optionItems.add(emptyitem);
		List<String> refTableList = new ArrayList<>();
		List<String> refModuleList = new ArrayList<>();
		final List<String> flowList = CawCache.getCache("erp_multiFlow").getKeys();
		for (String key : flowList) {
			MultiFlow flow = MultiFlowUtil.getFlow(key);
			if (flow == null) {
				continue;
			}
			List<MultiFlowMapping> mappingList = flow.getMappingList();
			for (MultiFlowMapping mapping : mappingList) {
				// each source table is scanned only once
				if (!refTableList.contains(mapping.getSrcTableName())) {
					refTableList.add(mapping.getSrcTableName());
				} else {
					continue;
				}
				DdTable dTable = CawGlobal.getDDTable(mapping.getSrcTableName());
				if (dTable != null) {
					for (DdColumn col : dTable.getColumn().values()) {
						// Columns marked skipAccess or buildin are ignored. Only columns whose
						// default pattern is a LookupPattern are considered further.
						if (col.isSkipAccess() || col.isBuildin()) {
							continue;
						}
						CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
						if (pattern instanceof LookupPattern) {

							// Lookups on "beId" and "erp_import_id" are excluded. The search info
							// must name an access module, and its access field must not be "hId".
							if (!MacUtil.isIn(pattern.getCode(), "beId", "erp_import_id")) {
								StSearchInfo stSearch = CawGlobal.getSearchInfoNoInit(col.getDefPattern());
								if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())
										&& !stSearch.getAccessField().equals("hId")) {

									String accessModule = stSearch.getAccessModule();

									// Each access module is judged only once. A module rejected by
									// the test below will not be added later through another
									// column.
									if (!refModuleList.contains(accessModule)) {
										refModuleList.add(accessModule);

										Module refModule = CawGlobal.getModule(accessModule);

										// The module must exist and not use BE. A skipMultiFlowRef
										// parameter that converts to true also excludes it.
										if (refModule != null && !refModule.isUseBe() && (!refModule.getParam().containsKey("skipMultiFlowRef")
												|| !ConvertLib.toBoolean(refModule.getParam().get("skipMultiFlowRef")))) {

											OptionItem item = new OptionItem();
											item.setValue(accessModule);
											item.setLabel(stSearch.getMess());

											// analysis code columns are labelled with the module's own message
											if (col.getName().startsWith("AI") && col.getDefPattern().startsWith("aiCode") && accessModule.startsWith("analy")) {
												item.setLabel(refModule.getMess());
											}

											optionItems.add(item);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		refPattern.setItems(optionItems);
		CawCache.putObject("patternCache", refPattern.getCode(), refPattern);
	}
}
