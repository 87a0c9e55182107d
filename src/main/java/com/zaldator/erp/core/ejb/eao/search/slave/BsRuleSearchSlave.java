/*
 * Adds readable labels to bsRuleModule results. The lookup is asked for module, desc and bsRule,
 * and each returned row then gets moduleMess and ruleMess texts resolved through CawGlobal.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/BsRuleSearchSlave")
@Local(SearchSlave.class)
public class BsRuleSearchSlave extends SearchSlaveAdapter {

	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {
		if (param.getStSearch().equals("bsRuleModule")) {
			SqlTable myTable = result.getResultTable();

			for (int rec = 1; rec <= myTable.size(); rec++) {
				String moduleName = myTable.getValueStr(rec, "module");
				Module module = CawGlobal.getModule(moduleName);
				// A known module supplies its own message key. The name "core" gets the "all"
				// message instead, and any other unknown name leaves moduleMess unset.
				if (module != null) {
					myTable.setValue(rec, "moduleMess", CawGlobal.getMess(module.getMess()));
				} else {
					if (moduleName.equals("core")) {
						myTable.setValue(rec, "moduleMess", CawGlobal.getMess("all"));
					}
				}

				// The rule's desc value is used as a message key rather than shown directly.
				myTable.setValue(rec, "ruleMess", CawGlobal.getMess(myTable.getValueStr(rec, "desc")));
			}
		}
	}

	@Override
	public void beforeDatalookup(StParameter param) {
		if (param.getStSearch().equals("bsRuleModule")) {
			param.addExtraField("module");
			param.addExtraField("desc");
			param.addExtraField("bsRule");
		}
	}

}
