/*
 * Builds business-flow definitions from every loaded bsflow.xml and publishes them, with derived
 * option lists, to shared caches. process walks each flow element and hands it to processFlow.
 * processFlow merges the element into the BsFlow already known for its module, or a new one, and
 * records reverse references on the flows of the modules it draws from; both are stored under
 * erp_bsFlow. After all documents are read, processSourceTypePattern turns the merged flows into a
 * per-module sourceType option pattern on footer tables, plus one pattern listing every module
 * involved. The pattern step reads the flows back, so it must run after the document loop.
 */
package com.zaldator.erp.core.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.server.util.ServerUtil;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace="http://www.zaldator.com/erp/bsflow", path="/META-INF/bsflow.xml", xsdPath="/META-INF/bsflow.xsd")
public class BsFlowProcessor extends XmlBaseProcessor implements ConfigProcessor {

	public BsFlowProcessor() {
		super();
	}

	@Override
	public void process(ServletContext sc, List<DocumentInfo> docs) {
		// Created only when missing, so a repeated call to process reuses the existing cache.
		if (!CawCache.isCacheExist("erp_fkCheck")) {
			CawCache.addSelfPopulatingCache("erp_fkCheck", 1000, 0, false,
					new CawCacheEntryFactory());
		}
		Set<String> moduleSet = new HashSet<String>();
		// Only documents whose path ends in bsflow.xml are read. Each flow element is handled on
		// its own, so a failing flow is logged and skipped while the rest still load.
		for (DocumentInfo di : docs) {
			if (!di.getSourceURI().getPath().endsWith("bsflow.xml"))
				continue;
			Document doc = di.getDocument();
			NodeList tableNode = doc.getElementsByTagName("flow");
			for (int i = 0; i < tableNode.getLength(); i++) {
				Node node = tableNode.item(i);
				try {
					BsFlow flow = processFlow((Element) node);
					// Each successfully processed module is collected once. HashSet iteration
					// order is unspecified, and it later sets the order of entries in
					// bsflow_allModule.
					if (!moduleSet.contains(flow.getModule()))
						moduleSet.add(flow.getModule());
				} catch (XmlProcessException e) {
					CawLog.logException(e);
				}
			}
		}

		processSourceTypePattern(moduleSet);
	}

	/**
	 * Flow-level attributes are overwritten on each merge. Items are keyed by sourceType, so a
	 * sourceType seen before only takes the attributes present on this element. A thrown
	 * XmlProcessException skips the final put, but reverse-reference entries already cached for
	 * earlier items remain.
	 */
	private BsFlow processFlow(Element elem) throws XmlProcessException {
		String moduleName = getAttributeValue(elem, "module");
		BsFlow flow = BsFlowCoreUtil.getBsFlow(moduleName);
		if (flow == null) {
			flow = new BsFlow();
			flow.setModule(getAttributeValue(elem, "module"));
		}
		flow.setRefOnly(ConvertLib.toBoolean(getAttributeValue(elem, "refOnly",
				"false")));
		flow.setSkipModule(getAttributeValue(elem, "skipModule"));
		flow.setCompId(getAttributeValue(elem, "compId", "mainFooter"));
		flow.setDisablePro(ConvertLib.toBoolean(getAttributeValue(elem,
				"disablePro", "false")));
		
		NodeList ruleNodeList = elem.getElementsByTagName("item");
		for (int i = 0; i < ruleNodeList.getLength(); i++) {
			Node node = ruleNodeList.item(i);
			String itemName = getAttributeValue(node, "sourceType");
			// First sighting of this sourceType: every attribute is read, and gaps are filled from
			// the source module.
			if (!flow.getSourceTypeList().containsKey(itemName)) {
				BsFlowItem flowItem = new BsFlowItem();
				flowItem.setSourceType(itemName);
				flowItem.setModule(getAttributeValue(node, "module"));
				// Without a module attribute, the sourceType itself must name a registered module.
				// For example, sourceType qt with no module becomes module qt, while an unknown
				// name throws and process drops the whole flow.
				if (StringLib.isEmpty(flowItem.getModule())) {
					if (CawGlobal.getModule(itemName) == null) {
						throw new XmlProcessException("Error module",
								"module (" + itemName + ") is not exists!");
					} else {
						flowItem.setModule(itemName);
					}
				} else {
					if (CawGlobal.getModule(flowItem.getModule()) == null) {
						throw new XmlProcessException("Error module",
								"module (" + flowItem.getModule()
										+ ") is not exists!");
					} 
				}
				Module sourceModule = CawGlobal.getModule(flowItem.getModule());
					
				// An empty mess falls back to the source module's own message.
				flowItem.setMess(getAttributeValue(node, "mess"));
				if (StringLib.isEmpty(flowItem.getMess()))
					flowItem.setMess(sourceModule.getMess());
				flowItem.setModuleLookupType(getAttributeValue(node,
						"moduleLookupType"));
				flowItem.setKeyLookupType(getAttributeValue(node,
						"keyLookupType"));
				flowItem.setSkipCheckLoad(ConvertLib.toBoolean(getAttributeValue(node,
						"skipCheckLoad")));
				flowItem.setCheckFlowType(ConvertLib.toBoolean(getAttributeValue(node,
						"checkFlowType", "true")));
				flowItem.setSingleFlowType(ConvertLib.toBoolean(getAttributeValue(node,
						"singleFlowType")));
				flowItem.setLoadDisc(ConvertLib.toBoolean(getAttributeValue(node,
						"loadDisc")));
				flowItem.setLoadRemarks(ConvertLib.toBoolean(getAttributeValue(node,
						"loadRemarks")));
				flowItem.setLoadOutstanding(ConvertLib.toBoolean(getAttributeValue(node,
						"loadOutstanding")));
				flowItem.setOutstrandingTable(getAttributeValue(node,
						"outstrandingTable"));
				// When no outstrandingTable is given, the source module's mainFooter parameter is
				// used if it has one; otherwise the value stays empty.
				if (StringLib.isEmpty(flowItem.getOutstrandingTable())
						&& sourceModule.getParam().containsKey("mainFooter")) {
					flowItem.setOutstrandingTable(sourceModule
							.getParam().get("mainFooter"));
				}
				
				// A helper class is optional unless loadOutstanding is set. A missing name with
				// loadOutstanding, or a class that cannot be loaded, throws for this sourceType.
				try {
					String helper = getAttributeValue(node, "loadDataHelper");
					if (helper != null && !helper.isEmpty()) {
						flowItem.setHelper(ServerUtil.loadClass(helper, this));
					} else {
						if (flowItem.isLoadOutstanding())
							throw new XmlProcessException("Error Load Data Helper", "LoadData Helper (" + itemName + ") is not exists!");
					}
				} catch (ClassNotFoundException e) {
					throw new XmlProcessException("Error Load Data Helper", "LoadData Helper (" + itemName + ") is not exists!");
				}

				// fkCheck
				flowItem.setCheckFK(ConvertLib.toBoolean(
						getAttributeValue(node, "checkFK", "true")));
				// singleFlowType forces foreign-key checking on, whatever checkFK says.
				if (flowItem.isSingleFlowType()) {
					flowItem.setCheckFK(true);
				}

				flowItem.setUseOrigin(ConvertLib.toBoolean(getAttributeValue(node, "useOrigin", "false")));
				// Items drawn from the flow's skipModule always use the origin, whatever useOrigin
				// says.
				if (flow.getSkipModule().equals(flowItem.getModule())) {
					flowItem.setUseOrigin(true);
				}

				flowItem.setCheckSFFlag(getAttributeValue(node, "checkSFFlag"));
				flowItem.setSkipCommonUdfUpdateSetting(ConvertLib.toBoolean(
					getAttributeValue(node, "skipCommonUdfUpdateSetting", "false")));

				flow.addItem(flowItem);

				// Records on the source module's flow that this module draws from it, creating a
				// stub when getBsFlow returns none. The stub is refOnly exactly when the source is
				// the skipModule, and it is cached even if that module has no flow element of its
				// own.
				BsFlow refFlow = BsFlowCoreUtil.getBsFlow(flowItem.getModule());
				if (refFlow == null) {
					refFlow = new BsFlow();
					refFlow.setModule(flowItem.getModule());
					refFlow.setRefOnly(flow.getSkipModule().equals(flowItem.getModule()));
				}
				if (!refFlow.getRefModuleList().containsKey(moduleName)) {
					refFlow.addRefItem(moduleName);
				}
				// The stub is cached under its own module name, the same key it was looked up by.
				ErpXmlCache.getInstance().putCache("erp_bsFlow", flowItem.getModule(),
						refFlow);

				// When an item's module is this flow's own module, the flow references itself. A
				// stub cached above under the same key is replaced by the put at the end of this
				// method. If getBsFlow returned this same flow, the ref added above already
				// satisfies the check.
				if (moduleName.equals(flowItem.getModule()) && !flow.getRefModuleList().containsKey(moduleName)) {
					flow.addRefItem(flowItem.getModule());
				}
			} else {
				// Later sighting of a known sourceType: only attributes present on the node
				// override earlier values, so absent ones keep what previous documents set.
				// module, singleFlowType and checkSFFlag keep their first values.
				BsFlowItem flowItem = flow.getSourceTypeList().get(itemName);
				Module curModule = CawGlobal.getModule(flowItem.getModule());

				if (containAttribute(node, "mess"))
					flowItem.setMess(getAttributeValue(node, "mess"));
				if (containAttribute(node, "moduleLookupType"))
					flowItem.setModuleLookupType(getAttributeValue(node,
							"moduleLookupType"));
				if (containAttribute(node, "keyLookupType"))
					flowItem.setKeyLookupType(getAttributeValue(node,
							"keyLookupType"));
				if (containAttribute(node, "skipCheckLoad"))
					flowItem.setSkipCheckLoad(ConvertLib.toBoolean(
							getAttributeValue(node, "skipCheckLoad")));
				if (containAttribute(node, "checkFlowType"))
					flowItem.setCheckFlowType(ConvertLib.toBoolean(
							getAttributeValue(node, "checkFlowType")));
				if (containAttribute(node, "loadDisc"))
					flowItem.setLoadDisc(ConvertLib.toBoolean(
							getAttributeValue(node, "loadDisc")));
				if (containAttribute(node, "loadRemarks"))
					flowItem.setLoadRemarks(ConvertLib.toBoolean(
							getAttributeValue(node, "loadRemarks")));
				if (containAttribute(node, "loadOutstanding"))
					flowItem.setLoadOutstanding(ConvertLib.toBoolean(
							getAttributeValue(node, "loadOutstanding")));
				// An outstrandingTable that is present but empty falls back to the item module's
				// mainFooter parameter, as on first sighting.
				if (containAttribute(node, "outstrandingTable")) {
					flowItem.setOutstrandingTable(getAttributeValue(node,
							"outstrandingTable"));
					if (StringLib.isEmpty(flowItem.getOutstrandingTable())
							&& curModule.getParam().containsKey("mainFooter")) {
						flowItem.setOutstrandingTable(curModule
								.getParam().get("mainFooter"));
					}
				}
				if (containAttribute(node, "loadDataHelper")) {
					try {
						String helper = getAttributeValue(node, "loadDataHelper");
						if (!StringLib.isEmpty(helper)) {
							flowItem.setHelper(ServerUtil.loadClass(helper, this));
						} else {
							if (flowItem.isLoadOutstanding())
								throw new XmlProcessException("Error Load Data Helper", "LoadData Helper (" + itemName + ") is not exists!");
						}
					} catch (ClassNotFoundException e) {
						throw new XmlProcessException("Error Load Data Helper", "LoadData Helper (" + itemName + ") is not exists!");
					}
				}

				if (containAttribute(node, "checkFK")) {
					flowItem.setCheckFK(ConvertLib.toBoolean(
							getAttributeValue(node, "checkFK")));
				}

				if (containAttribute(node, "useOrigin")) {
					flowItem.setUseOrigin(ConvertLib.toBoolean(getAttributeValue(node, "useOrigin")));
				}

				if (containAttribute(node, "skipCommonUdfUpdateSetting")) {
					flowItem.setSkipCommonUdfUpdateSetting(ConvertLib.toBoolean(
						getAttributeValue(node, "skipCommonUdfUpdateSetting")));
				}
			}
		}
		// Caches the merged flow under its module name, replacing any stub or earlier entry for
		// that key.
		ErpXmlCache.getInstance().putCache("erp_bsFlow", moduleName, flow);
		return flow;
	}

	/**
	 * Acts only on modules that have a flow, a registration and a mainFooter parameter whose table
	 * has a sourceType column. For each, it builds pattern trdg_<module>SourceType with one option
	 * per sourceType, labelled by the item's mess. Example: module so with items qt and so gives
	 * trdg_soSourceType with options qt and so, and adds so and qt to the module list.
	 */
	private void processSourceTypePattern(Set<String> moduleSet) {
		// Holds modules that qualified for a footer pattern plus every module their items draw
		// from, unique and in first-seen order. It feeds bsflow_allModule.
		List<String> flowModule = new ArrayList<>();
		for (String moduleName : moduleSet) {
			BsFlow flow = BsFlowCoreUtil.getBsFlow(moduleName);
			if (flow == null) continue;
			Module module = CawGlobal.getModule(moduleName);
			if (module == null) 
				continue;
			if (!module.getParam().containsKey("mainFooter")) 
				continue;

			DdTable mainFooter = CawGlobal.getDDTable(ConvertLib.toString(module.getParam().get("mainFooter")));
			if (mainFooter != null && mainFooter.getColumn().containsKey("sourceType")) {
				// The pattern is attached to the object returned by ClassLib.copyObject, which
				// then replaces the sourceType entry in the footer tables.
				DdColumn newColumn = ClassLib.copyObject(mainFooter.getColumn().get("sourceType"));

				OptionsPattern pattern = new OptionsPattern();
				pattern.setCode("trdg_" + moduleName + "SourceType");
				pattern.setType("options");
				pattern.setValueClass("String");
				if (!flowModule.contains(moduleName))
					flowModule.add(moduleName);
				List<OptionItem> items = new ArrayList<OptionItem>();
				for (String sourceType : flow.getSourceTypeList().keySet()) {
					BsFlowItem flowItem = flow.getSourceTypeList().get(sourceType);
					if (!flowModule.contains(flowItem.getModule()))
						flowModule.add(flowItem.getModule());

					OptionItem item = new OptionItem();
					item.setValue(sourceType);
					item.setLabel(flowItem.getMess());
					items.add(item);
				}
				
				// A flow without items changes no column and caches no pattern, though its module
				// was already added to flowModule.
				if (items.size() == 0) { continue; }

				pattern.setItems(items);
				newColumn.setDefPattern(pattern.getCode());
				mainFooter.getColumn().put("sourceType", newColumn);
				if (module.getParam().containsKey("sumProFooter")) {
					DdTable sumProFooter = CawGlobal.getDDTable(ConvertLib.toString(module.getParam().get("sumProFooter")));
					if (sumProFooter != null && sumProFooter.getColumn().containsKey("sourceType")) {
						// sumProFooter gets the same column object as mainFooter, so both point at
						// the same pattern code.
						sumProFooter.getColumn().put("sourceType", newColumn);
					}
				}
				CawCache.putObject("patternCache", pattern.getCode(), pattern);
			}
		}

		// bsflow_allModule is cached on every call, even with no items. Modules that are not
		// registered are left out.
		OptionsPattern pattern = new OptionsPattern();
		pattern.setCode("bsflow_allModule");
		pattern.setType("options");
		pattern.setValueClass("String");
		List<OptionItem> items = new ArrayList<OptionItem>();
		for (String moduleName : flowModule) {
			Module module = CawGlobal.getModule(moduleName);
			if (module == null) continue;

			OptionItem item = new OptionItem();
			item.setValue(moduleName);
			item.setLabel(module.getMess());
			items.add(item);
		}
		pattern.setItems(items);
		CawCache.putObject("patternCache", pattern.getCode(), pattern);
	}

}
