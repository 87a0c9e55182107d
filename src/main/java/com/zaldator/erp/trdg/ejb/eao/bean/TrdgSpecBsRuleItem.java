/*
 * Supplies extra business-rule check items for trading modules and their user-defined-field
 * editors. It copies template items out of the cached erp_bsRule entry and adds each one only when
 * the entity's settings or the module's parameters call for it.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.interfaces.SpecBsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRule;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.List;

public class TrdgSpecBsRuleItem implements SpecBsRuleItem {
	
	@Override
	public List<BsRuleItem> getSpecBsRuleItem(Long beId, String moduleName) {
		// Modules outside trading get null; a handled module with no applicable rule, or with no
		// cached rules, gets an empty list.
		if (!MacUtil.matchAppModule(moduleName, "ce01_trdg") && !TradeUtil.isTradingUdfEditor(moduleName)) {
			return null;
		}

		List<BsRuleItem> specItems = new ArrayList<>();
		BsRule rules = (BsRule) CawCache.getObject("erp_bsRule", "xxxx");
		if (rules != null) {
			// A beId of 0 with a lot-tracked module adds the item without checking any entity
			// setting; the two items below use the same shortcut.
			if ((beId == 0 && isStockModule(moduleName))
					|| (TradeUtil.isAllowNs(beId) && TradeUtil.checkInventoryModule(beId, moduleName))) {
				BsRuleItem allowNsItem = rules.getChkList().get("allowNs");
				specItems.add(allowNsItem);
			}
			
			// The dual-unit item also needs flag "F" on, even when beId is 0.
			if(SFUtil.isFlagEnable("F")
					&& ((beId == 0 && isStockModule(moduleName))
					|| (TradeUtil.isDualUnitEnabled(beId) && TradeUtil.isAllowDualNs(beId) && TradeUtil.checkInventoryModule(beId, moduleName)))) {
				BsRuleItem allowDualNsItem = rules.getChkList().get("allowDualNs");
				specItems.add(allowDualNsItem);
			}

			if ((beId == 0 && isStockModule(moduleName))
					|| (TradeUtil.getUseLotno(beId) && TradeUtil.checkUseLotnoExpDate(beId)
							&& TradeUtil.checkInventoryModule(beId, moduleName))) {
				Module module = CawGlobal.getModule(moduleName);
				if (module != null && module.getParam().containsKey("mainFooter")) {
					// The template is copied before setChkTable so the cached item keeps its own
					// table.
					BsRuleItem explotnoItem = BsRuleCheckerUtil.copyBsRuleItem(rules.getChkList().get("explotno"));
					explotnoItem.setChkTable((module.getParam().get("mainFooter")));
					specItems.add(explotnoItem);
				}
			}
		}

		return specItems;
	}

	public boolean isStockModule(String moduleName) {

		Module module = CawGlobal.getModule(moduleName);
		// A module is lot-tracked only if it is registered and its parameters hold a mainLotno
		// key; unknown modules give false.
		if (module != null && module.getParam().containsKey("mainLotno")) {
			return true;
		}

		return false;
	}

}
