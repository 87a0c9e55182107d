/*
 * For the dcur search, keeps only the currency returned by MacUtil.getDomCurId and currencies tied
 * to it by a drate row.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.util.MacUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/DcurSearchSlave")
@Local(SearchSlave.class)
public class DcurSearchSlave extends SearchSlaveAdapter {

	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {
	}

	@Override
	public void beforeDatalookup(StParameter param) {
		String searchName = param.getStSearch();

		if (searchName.equals("dcur")) {
			// Nothing is added when beId is 0 or getDomCurId returns 0. With domcurId 5, the
			// search keeps currency 5 and any currency that has a drate row whose domCurId is 5.
			if (param.getBeId() != 0l) {
				long domcurId = MacUtil.getDomCurId(param.getBeId());

				if (domcurId != 0) {
					String cond = " exists(select 1 from drate z where #dcur#.id = z.curId and z.domCurId = "
							+ domcurId + ") or #dcur#.id = " + domcurId;
					// This condition goes into getApBindConds, not getAppendConds as in the other
					// searches.
					param.getApBindConds().add(MacUtil.simpleCond(cond));
				}
			}
		}

	}

}
