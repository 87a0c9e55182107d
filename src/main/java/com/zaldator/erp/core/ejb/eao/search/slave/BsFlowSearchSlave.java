/*
 * For the bsFLowType search, adds a correlated SQL condition that limits flow types by the current
 * user's roles; results are not touched after the lookup.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.util.MacUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/BsFlowSearchSlave")
@Local(SearchSlave.class)
public class BsFlowSearchSlave extends SearchSlaveAdapter {

	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {
	}

	@Override
	public void beforeDatalookup(StParameter param) {
		if (param.getStSearch().equals("bsFLowType")) {
			long uid = 0l;
			if (CawContext.getUser() != null) {
				uid = CawContext.getUser().getUid();
			}
			
			// A row passes when chkBe is 0, or when each flowtypebe entry whose hId is the row's
			// id has a userrole row for this uid on its flowBeId. With no user, uid stays 0.
			String condStr =  " and (chkBe = 0 or not exists(select 1 from flowtypebe as MT " + 
					" left join userrole as UR on MT.flowBeId = UR.beId and UR.hId = " + uid +  
					" where MT.hId = #bsFLowType#.id and ifnull(UR.beId, 0) = 0))";

			param.getAppendConds().add(MacUtil.simpleCond(condStr));
		}
	}

}
