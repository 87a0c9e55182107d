/*
 * Loads business-rule definitions from every bsrule.xml into the erp_bsRule cache, one BsRule per
 * module. process hands each rule element to processRule, which either starts a rule set or, with
 * extend, merges into the cached one. processItem then fills each item, and processParam and
 * processCond fill its formulaParam and condParam children. Errors are logged per rule element, so
 * one bad rule does not stop the others.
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
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.core.share.meta.bsrule.BsRule;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.meta.bsrule.CondType;
import com.zaldator.erp.core.share.meta.bsrule.MathOp;
import com.zaldator.erp.core.share.meta.bsrule.RetType;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace="http://www.zaldator.com/erp/bsrule", path="/META-INF/bsrule.xml", xsdPath="/META-INF/bsrule.xsd")
public class BsRuleProcessor extends XmlBaseProcessor implements ConfigProcessor {

	public BsRuleProcessor() {
		super();
	}

	@Override
	public void process(ServletContext sc, List<DocumentInfo> docs) {
		// Created only when missing, so a later call keeps rules loaded earlier; processRule
		// relies on those entries for extend merging.
		if (!CawCache.isCacheExist("erp_bsRule")) {
			CawCache.addSelfPopulatingCache("erp_bsRule", 1000, 0, false,
					new CawCacheEntryFactory());
		}
		for (DocumentInfo di : docs) {
			if (!di.getSourceURI().getPath().endsWith("bsrule.xml"))
				continue;
			Document doc = di.getDocument();
			NodeList tableNode = doc.getElementsByTagName("rule");
			for (int i = 0; i < tableNode.getLength(); i++) {
				Node node = tableNode.item(i);
				try {
					processRule((Element) node);
				} catch (XmlProcessException e) {
					CawLog.logException(e);
				}
			}
		}
	}

	/**
	 * A second rule element for a module already cached throws unless it carries extend=true. The
	 * same flag, read from the rule element rather than the item, governs repeated item names.
	 * Without it a repeated name throws; with it the existing item is updated and put back under
	 * its name. The put at the end runs only when every item succeeds.
	 */
	private BsRule processRule(Element elem) throws XmlProcessException {
		String moduleName = getAttributeValue(elem, "module");
		BsRule rules = (BsRule) CawCache.getObject("erp_bsRule", moduleName);
		if (rules == null) {
			rules = new BsRule();
			rules.setModule(getAttributeValue(elem, "module"));
		} else {
			if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
				throw new XmlProcessException("Duplicate Rules", "Rule (" + rules.getModule() + ")");
			}
		}
		
		NodeList ruleNodeList = elem.getElementsByTagName("item");
		for (int i = 0; i < ruleNodeList.getLength(); i++) {
			Node node = ruleNodeList.item(i);
			String itemName = getAttributeValue(node, "name");
			if (rules.getChkList().containsKey(itemName)) {
				if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
					throw new XmlProcessException("Duplicate Item", "Item (" + itemName + ")");
				} else {
					rules.getChkList().put(itemName, processItem(rules.getChkList().get(itemName), node));
				}
			} else {
				BsRuleItem item = processItem(null, node);
				rules.addItem(item);
			}
		}
		CawCache.putObject("erp_bsRule", moduleName, rules);
		return rules;
	}
	
	/**
	 * Every scalar attribute is set unconditionally, so extending an item replaces each one with
	 * what the new node gives. Params and conds, by contrast, are merged by name.
	 */
	private BsRuleItem processItem(BsRuleItem item, Node node) throws XmlProcessException {
		if (item == null)
			item = new BsRuleItem();
		
		item.setName(getAttributeValue(node, "name"));
		item.setMess(getAttributeValue(node, "mess"));
		item.setFormula(getAttributeValue(node, "formula"));
		item.setFormula1(getAttributeValue(node, "formula1"));
		item.setChkTable(getAttributeValue(node, "chkTable"));
		item.setRetFormula(getAttributeValue(node, "retFormula"));
		item.setRetType(getAttributeValue(node, "retType").toLowerCase());

		// A retType outside the B, C, D and N keys, after lowercasing, falls back to the N key.
		if (!MacUtil.isIn(item.getRetType(), 
				RetType.B.getKey(),
				RetType.C.getKey(),
				RetType.D.getKey(),
				RetType.N.getKey())) {
			item.setRetType(RetType.N.getKey());
		}
		// The aggregate check applies only when there is a chkTable. Then retValue must be avg,
		// max, min, sum or count, or it becomes max: for example SUM becomes sum, and total
		// becomes max. Without a chkTable any lowercased value is kept.
		item.setRetValue(getAttributeValue(node, "retValue").toLowerCase());
		if (!StringLib.isEmpty(item.getChkTable())) {
			if (!MacUtil.isIn(item.getRetValue(), 
					MathOp.avg.name(),
					MathOp.max.name(),
					MathOp.min.name(),
					MathOp.sum.name(),
					MathOp.count.name())) {
				item.setRetValue(MathOp.max.name());
			}
		}
		item.setEjbClass(getAttributeValue(node, "ejbClass"));
		item.setEjbMethod(getAttributeValue(node, "ejbMethod"));
		item.setSkipFM(ConvertLib.toBoolean(getAttributeValue(node, "skipFM")));
		item.setMapping(ConvertLib.toBoolean(getAttributeValue(node, "mapping")));
		item.setChkOrder(ConvertLib.toInteger(getAttributeValue(node, "chkOrder")));
		item.setErrorKey(getAttributeValue(node, "errorKey"));
		item.setEnableCond(getAttributeValue(node, "enableCond"));
			
		// Unlike items, a repeated formulaParam name needs extend=true on the param node itself.
		// This covers a name repeated within one item and a name already held by an extended item.
		NodeList paramNodeList = ((Element) node).getElementsByTagName("formulaParam");
		for (int i = 0; i < paramNodeList.getLength(); i++) {
			Node paramNode = paramNodeList.item(i);
			String itemName = getAttributeValue(paramNode, "name");
			if (item.getParamList().containsKey(itemName)) {
				if (!ConvertLib.toBoolean(getAttributeValue(paramNode, "extend"))) {
					throw new XmlProcessException("Duplicate formulaParam", "formulaParam (" + itemName + ")");
				} else {
					item.getParamList().put(itemName, processParam(item.getParamList().get(itemName), paramNode));
				}
			} else {
				BsRuleParam param = processParam(null, paramNode);
				item.addParam(param);
			}
		}
			
		// condParam names follow the same extend rule as formulaParam names.
		NodeList condNodeList = ((Element) node).getElementsByTagName("condParam");
		for (int i = 0; i < condNodeList.getLength(); i++) {
			Node paramNode = condNodeList.item(i);
			String itemName = getAttributeValue(paramNode, "name");
			if (item.getCondList().containsKey(itemName)) {
				if (!ConvertLib.toBoolean(getAttributeValue(paramNode, "extend"))) {
					throw new XmlProcessException("Duplicate condParam", "condParam (" + itemName + ")");
				} else {
					item.getCondList().put(itemName, processCond(item.getCondList().get(itemName), paramNode));
				}
			} else {
				BsRuleCond param = processCond(null, paramNode);
				item.addCond(param);
			}
		}
		
		return item;
	}

	private BsRuleParam processParam(BsRuleParam param, Node node) throws XmlProcessException {
		if (param == null) 
			param = new BsRuleParam();
		
		param.setName(getAttributeValue(node, "name"));
		param.setMess(getAttributeValue(node, "mess"));
		param.setEjbClass(getAttributeValue(node, "ejbClass"));
		param.setEjbMethod(getAttributeValue(node, "ejbMethod"));
		param.setType(getAttributeValue(node, "type").toLowerCase());
		// Same rule as retType: a lowercased type outside the B, C, D and N keys becomes the N
		// key.
		if (!MacUtil.isIn(param.getType(), 
				RetType.B.getKey(),
				RetType.C.getKey(),
				RetType.D.getKey(),
				RetType.N.getKey())) {
			param.setType(RetType.N.getKey());
		}
		return param;
	}
	
	private BsRuleCond processCond(BsRuleCond param, Node node) throws XmlProcessException {
		if (param == null) 
			param = new BsRuleCond();
		
		param.setName(getAttributeValue(node, "name"));
		param.setMess(getAttributeValue(node, "mess"));
		param.setTableName(getAttributeValue(node, "tableName"));
		param.setColumnName(getAttributeValue(node, "columnName"));
		param.setType(getAttributeValue(node, "type").toLowerCase());
		// Condition type is lowercased and limited to the S or B keys, defaulting to S; the other
		// fields are copied as given.
		if (!MacUtil.isIn(param.getType(), 
				CondType.S.getKey(),
				CondType.B.getKey())) {
			param.setType(CondType.S.getKey());
		}
		param.setEjbClass(getAttributeValue(node, "ejbClass"));
		param.setEjbMethod(getAttributeValue(node, "ejbMethod"));
		return param;
	}

}
