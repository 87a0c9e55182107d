/*
 * Hook that adds four id and option columns to the fields returned, but only for the
 * acMultiFlowTran search. Other searches pass through unchanged.
 */
package com.zaldator.erp.ac.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_ac/MultiFlowSearchSlave")
@Local(SearchSlave.class)
public class MultiFlowSearchSlave extends SearchSlaveAdapter {

	@Override
	public void beforeDatalookup(StParameter param) {
		String searchName = param.getStSearch();

		// The name must match exactly, case included.
		if (searchName.equals("acMultiFlowTran")) {
			param.addExtraField("hId");
			param.addExtraField("srcBeId");
			param.addExtraField("tarBeId");
			param.addExtraField("dataOption");
		}
	}
}
