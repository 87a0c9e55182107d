/*
 * Assembles a BsRuleItem: chained setters collect the rule's attributes and parameters, then build
 * fills defaults, validates and copies the values onto a new BsRuleItem with
 * BeanUtils.copyProperties. The copy works by reflection, matching this class's getters against
 * BsRuleItem's setters by property name, so a value carries over only where the names agree. check
 * requires the mandatory strings and at least one parameter, and it requires every bracketed name
 * found in formula, retFormula and formula1 to be a key of paramList. Defaults are applied before
 * check, so an unset retType or ejbMethod never fails validation.
 */
package com.zaldator.erp.sho.share.builder;

import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.meta.bsrule.MathOp;
import com.zaldator.erp.core.share.meta.bsrule.RetType;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.exception.CommonException;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.beanutils.BeanUtils;

public class BsRuleItemBuilder {
	private String name;
	private String formula;
	private String formula1;
	private String retValue;
	private String retType;
	private String retFormula;
	private String mess;
	private String key;
	private int chkOrder;
	private String errorKey;
	private boolean skipFM = false;
	private String chkTable;
	private String ejbClass;
	private String ejbMethod;
	private String condFormula;
	private boolean mapping = false;
	private String mappingInfo;
	private boolean required = true;
	private boolean probitted = false;

	/**
	 * Parameters are keyed by their own name. setBsRuleParamMap and setParamList replace the whole
	 * map with the caller's map, so later setBsRuleParam calls write into that caller-owned map.
	 */
	Map<String, BsRuleParam> paramList = new HashMap<String, BsRuleParam>();
	Map<String, BsRuleCond> condList = new HashMap<String, BsRuleCond>();

	/**
	 * Holds the item from the most recent successful build; each build overwrites it.
	 */
	private BsRuleItem bsruleItem = null;

	public static BsRuleItemBuilder createBsRuleItemBuilder(String name) {
		return new BsRuleItemBuilder(name);
	}

	public BsRuleItemBuilder(String name) {
		this.name = name;
	}

	public BsRuleItemBuilder setBsRuleParam(BsRuleParam param) {
		// A second parameter with the same name replaces the first.
		paramList.put(param.getName(), param);
		return this;
	}

	public BsRuleItemBuilder setBsRuleParamMap(Map<String, BsRuleParam> params) {
		paramList = params;
		return this;
	}

	public BsRuleItemBuilder setBsRuleParams(List<BsRuleParam> params) {
		for (BsRuleParam bsRuleParam : params) {
			paramList.put(bsRuleParam.getName(), bsRuleParam);
		}
		return this;
	}

	private boolean check() {

		// Any one of these eight attributes empty fails the whole check; the error is only logged,
		// and build then throws.
		if (StrUtil.ifAnyEmptyStrings(name, formula, mess, key, retFormula, ejbMethod, retType, ejbClass)) {
			SHOUtil.error("necessary attribute is NOT existed");
			return false;
		}
		if (!SHOUtil.hasData(paramList)) {
			SHOUtil.error("paramList is NOT existed");
			return false;
		}

		// every bracketed name used in the formulas must be a known parameter
		List<String> keys = ListLib.newList();
		// formula1 is optional, so entries that StringLib.isEmpty reports as empty (such as an
		// unset formula1) are skipped rather than scanned.
		String[] strs = { formula, retFormula, formula1 };
		Arrays.asList(strs).forEach(val -> {
			if (!StringLib.isEmpty(val)) {

				Matcher match = StrUtil.extract_bracket_content.matcher(val);
				while (null != match && match.find())
					keys.add(match.group());
			}
		});
		// distinct collapses repeats such as retFormula defaulting to formula, and allMatch stops
		// at the first unknown name, so only that name is logged.
		if (!keys.stream().distinct().allMatch(val -> {
			if (!paramList.keySet().contains(val)) {
				SHOUtil.error("paramList is NOT matached with formula;" + val + " is NOT existed in param");
				return false;
			}
			return true;
		})) {
			return false;
		}

		return true;
	}

	/**
	 * Standalone run of the same bracket extraction on a sample formula, printing the collected
	 * names; the two identical strings show that keys keeps duplicates, and the null mirrors an
	 * unset formula1.
	 */
	public static void main(String[] args) {
		List<String> keys = ListLib.newList();
		String[] strs = { "[invAmt] - [depoAmt] + [curAmt] > (1+[tolerance]/100) * [iPostCl]",
				"[invAmt] - [depoAmt] + [curAmt] > (1+[tolerance]/100) * [iPostCl]", null };
		Arrays.asList(strs).forEach(val -> {
			if (!StringLib.isEmpty(val)) {

				Matcher match = StrUtil.extract_bracket_content.matcher(val);
				while (null != match && match.find())
					keys.add(match.group());
			}
		});
		System.out.println(keys.toString());
	}

	public BsRuleItem build() throws CommonException {
		// fill in default property
		if (null == retType || !MacUtil.isIn(retType, RetType.B.getKey(), RetType.C.getKey(), RetType.D.getKey(),
				RetType.N.getKey())) {
			// Any retType outside B, C, D and N, including null, falls back to N's key; for
			// example "X" becomes N.
			retType = RetType.N.getKey();
		}
		if (StringLib.isEmpty(ejbMethod)) {
			// An empty ejbMethod defaults to "check", so it can only fail validation when set to
			// something that is still empty.
			ejbMethod = "check";
		}
		if (null == retValue || !MacUtil.isIn(retValue, MathOp.avg.name(), MathOp.max.name(), MathOp.min.name(),
				MathOp.sum.name(), MathOp.count.name())) {
			// Any retValue other than avg, max, min, sum or count, null included, becomes "max".
			retValue = MathOp.max.name();
		}
		if (StringLib.isEmpty(retFormula)) {
			// When retFormula is empty it is set to formula; if formula is also empty, retFormula
			// stays empty and check rejects it.
			retFormula = formula;
		}

		// When check fails, a CommonException with no message is thrown; the reason exists only in
		// the SHOUtil.error log.
		if (check()) {
			bsruleItem = new BsRuleItem();

			try {
				// Copies from this builder's getters to matching BsRuleItem setters. If reflection
				// fails, the error is logged and the partly filled item is still returned.
				BeanUtils.copyProperties(bsruleItem, this);
			} catch (IllegalAccessException e) {
				SHOUtil.error("cannot copy properties: " + getName());
				SHOUtil.error(e.getMessage());
			} catch (InvocationTargetException e) {
				SHOUtil.error("cannot copy properties: " + getName());
				SHOUtil.error(e.getMessage());
			}

			if (null != bsruleItem) {
				return bsruleItem;
			} else {
				return bsruleItem;
			}
		}

		throw new CommonException();
	}

	public BsRuleItemBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public BsRuleItemBuilder setFormula(String formula) {
		this.formula = formula;
		return this;
	}

	public BsRuleItemBuilder setFormula1(String formula1) {
		this.formula1 = formula1;
		return this;
	}

	public BsRuleItemBuilder setRetValue(String retValue) {
		this.retValue = retValue;
		return this;
	}

	public BsRuleItemBuilder setRetType(String retType) {
		this.retType = retType;
		return this;
	}

	public BsRuleItemBuilder setRetFormula(String retFormula) {
		this.retFormula = retFormula;
		return this;
	}

	public BsRuleItemBuilder setMess(String mess) {
		this.mess = mess;
		return this;
	}

	public BsRuleItemBuilder setKey(String key) {
		this.key = key;
		return this;
	}

	/**
	 * The String form parses with Integer.parseInt, so null or non-numeric text throws
	 * NumberFormatException before anything is set.
	 */
	public BsRuleItemBuilder setChkOrder(String chkOrder) {
		this.chkOrder = Integer.parseInt(chkOrder);
		return this;
	}

	public BsRuleItemBuilder setErrorKey(String errorKey) {
		this.errorKey = errorKey;
		return this;
	}

	public BsRuleItemBuilder setSkipFM(boolean skipFM) {
		this.skipFM = skipFM;
		return this;
	}

	public BsRuleItemBuilder setChkTable(String chkTable) {
		this.chkTable = chkTable;
		return this;
	}

	public BsRuleItemBuilder setEjbClass(String ejbClass) {
		this.ejbClass = ejbClass;
		return this;
	}

	public BsRuleItemBuilder setEjbMethod(String ejbMethod) {
		this.ejbMethod = ejbMethod;
		return this;
	}

	public BsRuleItemBuilder setCondFormula(String condFormula) {
		this.condFormula = condFormula;
		return this;
	}

	public BsRuleItemBuilder setMapping(boolean mapping) {
		this.mapping = mapping;
		return this;
	}

	public BsRuleItemBuilder setMappingInfo(String mappingInfo) {
		this.mappingInfo = mappingInfo;
		return this;
	}

	public BsRuleItemBuilder setRequired(final boolean required) {
		this.required = required;
		return this;
	}

	public BsRuleItemBuilder setProbitted(boolean probitted) {
		this.probitted = probitted;
		return this;
	}

	/**
	 * Replaces the map rather than merging, exactly as setBsRuleParamMap does.
	 */
	public BsRuleItemBuilder setParamList(Map<String, BsRuleParam> paramList) {
		this.paramList = paramList;
		return this;
	}

	public BsRuleItemBuilder setCondList(Map<String, BsRuleCond> condList) {
		this.condList = condList;
		return this;
	}

	public int getChkOrder() {
		return chkOrder;
	}

	/**
	 * The int overload returns void, so unlike the String overload it can't be chained.
	 */
	public void setChkOrder(int chkOrder) {
		this.chkOrder = chkOrder;
	}

	public BsRuleItem getBsruleItem() {
		return bsruleItem;
	}

	public void setBsruleItem(BsRuleItem bsruleItem) {
		this.bsruleItem = bsruleItem;
	}

	public String getName() {
		return name;
	}

	public String getFormula() {
		return formula;
	}

	public String getFormula1() {
		return formula1;
	}

	public String getRetValue() {
		return retValue;
	}

	public String getRetType() {
		return retType;
	}

	public String getRetFormula() {
		return retFormula;
	}

	public String getMess() {
		return mess;
	}

	public String getKey() {
		return key;
	}

	public String getErrorKey() {
		return errorKey;
	}

	public boolean isSkipFM() {
		return skipFM;
	}

	public String getChkTable() {
		return chkTable;
	}

	public String getEjbClass() {
		return ejbClass;
	}

	public String getEjbMethod() {
		return ejbMethod;
	}

	public String getCondFormula() {
		return condFormula;
	}

	public boolean isMapping() {
		return mapping;
	}

	public String getMappingInfo() {
		return mappingInfo;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isProbitted() {
		return probitted;
	}

	public Map<String, BsRuleParam> getParamList() {
		return paramList;
	}

	public Map<String, BsRuleCond> getCondList() {
		return condList;
	}

}
