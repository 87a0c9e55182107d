/*
 * Widens two period lookups by requesting extra columns before the query runs, and leaves results
 * unchanged afterwards; which columns are added depends only on the search name.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/AccountPeriodSlave")
@Local(SearchSlave.class)
public class AccountPeriodSlave extends SearchSlaveAdapter {

	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {

	}

	@Override
	public void beforeDatalookup(StParameter param) {
		// A search name matching neither case gets no extra columns, since the switch has no
		// default branch.
		switch (param.getStSearch()) {
			case "accountPeriod":
				param.addExtraField("accountPeriod.accPrdType");
				break;
			case "v_beperiodt":
				param.addExtraField("v_beperiodt.finYear");
				param.addExtraField("v_beperiodt.accPeriod");
				param.addExtraField("v_beperiodt.extraNo");
				break;
		}
	}
	
}
