/*
 * Applies to whatever search it is attached to. Before the lookup it requests <search>.beId and
 * that record's dept code. After the lookup it fills department descriptions that came back null
 * or empty, choosing a shared label or the dept code.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/EBIAIShowBESlave")
@Local(SearchSlave.class)
public class EBIAIShowBESlave extends SearchSlaveAdapter {

	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {
		SqlTable myTable = result.getResultTable();

		if (myTable == null) {return;}

		for (int rec = 1; rec <= myTable.size(); rec++) {
			List<SqlTableField> fieldList = myTable.getFields();

			// Names are matched with contains, so any column whose name includes the dept.desc
			// text is filled, including longer suffixed names.
			for (int i = 0; i < fieldList.size(); i++) {

				// fill an empty department description with the shared label or the department code
				if (fieldList.get(i).getName().contains(param.getStSearch() + ".beId.dept.desc") && (myTable.getString(rec, fieldList.get(i).getName()) == null || myTable.getString(rec, fieldList.get(i).getName()).equals(""))) {
					// The unprefixed beId column decides the fill: 0 gives the "fm.share" message,
					// and any other value gives the dept code requested in beforeDatalookup.
					if (myTable.getLong(rec, "beId") == 0) {
						myTable.setValue(rec, fieldList.get(i).getName(), CawGlobal.getMess("fm.share"));
					} else {
						myTable.setValue(rec, fieldList.get(i).getName(), myTable.getString(rec, param.getStSearch() + ".beId.dept.code"));
					}
				}

			}
		}

	}

	@Override
	public void beforeDatalookup(StParameter param) {
		param.addExtraField(param.getStSearch() + ".beId");
		param.addExtraField(param.getStSearch() + ".beId.dept.code");
	}

}
