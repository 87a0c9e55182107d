/*
 * Evaluates two business-rule checks against the blacklist flag of the vendor or customer
 * referenced in row 1 of an entity's main table. Each method fetches that partner record through
 * the MAC search bean and feeds its blackListed value into parameters named status. It resolves
 * the other parameters from the main table, then evaluates the check formula and the return
 * formula. Both methods return null when the id field is absent or the lookup finds no rows.
 */
package com.zaldator.erp.core.ejb.checker.bsrule;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;

import java.util.List;

public class CoreRulesChecker {
	/**
	 * Only row 1 of the main table is read, and the search asks for just the extra blackListed
	 * column of entity type ven.
	 */
	public BsRuleChkResult check_ven_status(BsRuleItem item,
			List<BsRuleParam> paramList, List<BsRuleCond> condList,
			SqlEntity entity, double tolerance) {
		SqlTable mainTable = entity.getMainData();
		if (mainTable.isFieldExist("venId")) {
			List<String> extraFields = ListLib.newList();
			extraFields.add("blackListed");
			SqlTable data = MacCheckerUtil.getMacSearchEJB().searchData(0L, "ven",
					mainTable.getLong(1, "venId"), extraFields);
			if (data != null && data.size() > 0) {
				for (BsRuleParam param : paramList) {
					// A status parameter takes the partner's blackListed flag, so a formula
					// testing status sees true for a blacklisted vendor; other parameters resolve
					// from main-table row 1.
					if (param.getName().equals("status")) {
						param.setValue(data.getBoolean(1, "blackListed"));
					} else {
						BsRuleCheckerUtil.processParam(param, entity,
								entity.getMainTableName(), 1, 0.0);
					}
				}
				Object result = BsRuleCheckerUtil.processFormula(
						item.getFormula(), paramList);
				Object retValue = null;
				// When the return formula is the same text as the check formula, the first result
				// is reused rather than evaluated twice.
				if (item.getFormula().equals(item.getRetFormula())) {
					retValue = result;
				} else {
					retValue = BsRuleCheckerUtil.processFormula(
							item.getRetFormula(), paramList);
				}
				BsRuleChkResult chkResult = new BsRuleChkResult();
				// Pass or fail comes from the formula result converted to boolean, while the
				// return value is kept unconverted.
				chkResult.setStatus(ConvertLib.toBoolean(result));
				chkResult.setRetValue(retValue);
				return chkResult;
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Same steps as check_ven_status, but keyed on cusId and searching entity type cus.
	 */
	public BsRuleChkResult check_cus_status(BsRuleItem item,
			List<BsRuleParam> paramList, List<BsRuleCond> condList,
			SqlEntity entity, double tolerance) {
		SqlTable mainTable = entity.getMainData();
		if (mainTable.isFieldExist("cusId")) {
			List<String> extraFields = ListLib.newList();
			extraFields.add("blackListed");
			SqlTable data = MacCheckerUtil.getMacSearchEJB().searchData(0L, "cus",
					mainTable.getLong(1, "cusId"), extraFields);
			if (data != null && data.size() > 0) {
				for (BsRuleParam param : paramList) {
					if (param.getName().equals("status")) {
						param.setValue(data.getBoolean(1, "blackListed"));
					} else {
						BsRuleCheckerUtil.processParam(param, entity,
								entity.getMainTableName(), 1, 0.0);
					}
				}
				Object result = BsRuleCheckerUtil.processFormula(
						item.getFormula(), paramList);
				Object retValue = null;
				if (item.getFormula().equals(item.getRetFormula())) {
					retValue = result;
				} else {
					retValue = BsRuleCheckerUtil.processFormula(
							item.getRetFormula(), paramList);
				}
				BsRuleChkResult chkResult = new BsRuleChkResult();
				chkResult.setStatus(ConvertLib.toBoolean(result));
				chkResult.setRetValue(retValue);
				return chkResult;
			}
		} else {
			return null;
		}
		return null;
	}
}
