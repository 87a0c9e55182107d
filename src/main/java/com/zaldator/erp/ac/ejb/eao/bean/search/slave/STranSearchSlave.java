/*
 * Hook that requests AI, reference and source columns before the lookup. Afterwards it adds
 * sorCode, AICode and AIDesc to each row. sorCode comes from the reference lookup for refType and
 * sorId. The code and description come from a footer lookup search for the row's AI type and id,
 * memoized within one call.
 */
package com.zaldator.erp.ac.ejb.eao.bean.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;

import java.util.HashMap;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_ac/STranSearchSlave")
@Local(SearchSlave.class)
public class STranSearchSlave extends SearchSlaveAdapter {

	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {
		SqlTable myTable = result.getResultTable();
		myTable.addField(new SqlTableField("AICode", String.class));
		myTable.addField(new SqlTableField("AIDesc", String.class));
		myTable.addField(new SqlTableField("sorCode", String.class));

		// Maps a type and id to {code, desc}. For example, type X with id 12 gives the key
		// "X^-^12".
		HashMap<String, String[]> map = new HashMap<String, String[]>();

		for (int i = 1; i <= myTable.size(); i++) {
			long sorId = myTable.getLong(i, "sorId");
			StLookupDto stLookupDto = StLookupLib.getDto(myTable.getValueStr(i, "refType"), sorId);
			// The lookup runs even when sorId is 0 or less. sorCode is set only for a positive id
			// whose DTO is found.
			if (sorId > 0 && stLookupDto != null) {
				myTable.setValue(i, "sorCode", stLookupDto.getCode());
			}

			String curAIType = myTable.getString(i, "AIType");
			long curAIId = myTable.getLong(i, "AIId");
			if (!StringLib.isEmpty(curAIType)) {
				String key = curAIType + "^-^" + curAIId;
				if (map.containsKey(key)) {
					myTable.setString(i, "AICode", map.get(key)[0]);
					myTable.setString(i, "AIDesc", map.get(key)[1]);
					// A pair already resolved earlier in this table skips the search.
					continue;
				}

				AIType aitype = AITypeUtil.getAIType(curAIType);
				if (aitype != null) {
					SqlTable dto = MacEJBLib.getMacSearchEJB().searchData(0l,
							aitype.getFooterLookupType(), curAIId);
					// Only the first returned row is used. If nothing is found, nothing is cached,
					// so later rows with the same pair search again.
					if (dto != null && dto.size() > 0) {
						myTable.setString(i, "AICode", dto.getValueStr(1, "code"));
						// The language-specific description is preferred; plain desc is used when
						// it is empty.
						if (!StringLib.isEmpty(dto.getString(1, "desc__lang"))) {
							myTable.setValue(i, "AIDesc", dto.getValueStr(1, "desc__lang"));
						} else {
							myTable.setValue(i, "AIDesc", dto.getValueStr(1, "desc"));
						}
						map.put(key, new String[] { myTable.getString(i, "AICode"),
								myTable.getString(i, "AIDesc") });
					}
				}
			}

		}
	}

	@Override
	public void beforeDatalookup(StParameter param) {
		param.addExtraField("AIType");
		param.addExtraField("AIId");
		param.addExtraField("lot");
		param.addExtraField("refType");
		param.addExtraField("sorId");
		param.addExtraField("sTranId");
	}
}
