/*
 * Hook that asks the search for the AIType column before the lookup, then writes the message text
 * for that type into AITypeMess on each row. beforeDatalookup must add the field first, because
 * afterDatalookup reads it from the result.
 */
package com.zaldator.erp.ac.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_ac/AICodeSearchSlave")
@Local(SearchSlave.class)
public class AICodeSearchSlave extends SearchSlaveAdapter {
	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {
		SqlTable myTable = result.getResultTable();

		// Rows are numbered from 1 to size(). A row whose AIType is null is left without an
		// AITypeMess value.
		for (int rec = 1; rec <= myTable.size(); rec++) {
			String aiType = myTable.getValueStr(rec, "AIType");
			if (aiType != null) {
				// translate the str tag to foreign language
				myTable.setValue(rec, "AITypeMess", CawGlobal.getMess("ce01_core."
						+ aiType));
			}
		}
	}

	@Override
	public void beforeDatalookup(StParameter param) {
		param.addExtraField("AIType");
	}
}
