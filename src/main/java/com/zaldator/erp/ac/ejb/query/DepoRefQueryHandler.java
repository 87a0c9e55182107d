package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles derivative output field like refTypeMess, refTypeCode
 */
public class DepoRefQueryHandler extends QueryRowHandler {
	int batchSize = 1;

    @Override
    protected void init() {
        // batchSize is 1 and is handed to the base class before any record is handled.
        setBatchHandleSize(batchSize);
    }
    
	@Override
	protected boolean pass(SqlTable rowData) {
		if (rowData.isFieldExist("refType") && rowData.isFieldExist("sorId")) {
			boolean updateTranMess = rowData.isFieldExist("refTypeMess");
			boolean updateTranCode = rowData.isFieldExist("refTypeCode");
			Map<String, Set<Long>> lookupMap = new HashMap<>();
			Map<String, List<Integer>> tranMap = new HashMap<>();						// <lookupType, rec list>
			for (Integer rec : rowData) {
				String refType = rowData.getString(rec, "refType");
				if (updateTranMess) {
					if (refType != null && !refType.equals("")){
						// The key is ce01_ac plus refType. When the result equals that key, the
						// module named by refType supplies the text; with no such module, the key
						// text stays.
						rowData.setString(rec, "refTypeMess", CawGlobal.getMess("ce01_ac." + refType));
						String tempMess = rowData.getValueStr(rec, "refTypeMess");
						if(tempMess.equals("ce01_ac." +refType)){
							Module module = CawGlobal.getModule(refType);
							if(module != null){
								rowData.setString(rec, "refTypeMess",CawGlobal.getMess(module.getMess()));
							}
						}
					}
				}
				if (updateTranCode) {
					// fill lookupMap
					String lookupType = refType;
					long sorId = rowData.getLong(rec, "sorId");
					// An empty refType or an sorId of 0 or less skips the lookup for that record,
					// and refTypeCode keeps its loaded value.
					if (!StringLib.isEmpty(lookupType) && sorId > 0) {
						Set<Long> idSet = new HashSet<>();
						if (lookupMap.containsKey(lookupType)) {
							idSet = lookupMap.get(lookupType);
						}
						if (!idSet.contains(sorId)) {
							idSet.add(sorId);
						}
						lookupMap.put(lookupType, idSet);
						// fill tranMap
						List<Integer> recList = ListLib.newList();
						// Each record joins the list for its own type, so records sharing an id
						// each get the code.
						if (tranMap.containsKey(lookupType)) {
							recList = tranMap.get(lookupType);
						}
						recList.add(rec);
						tranMap.put(lookupType, recList);
					}
				}
			}
			if (lookupMap.size() > 0) {
				// cache all lookup value once
				StLookupLib.fillCacheDto(lookupMap);
				// update column refTypeCode
				for (String lookupType : tranMap.keySet()) {
					List<Integer> recList = tranMap.get(lookupType);
					for (Integer rec : recList) {
						long sorId = rowData.getLong(rec, "sorId");
						StLookupDto dto = StLookupLib.getDto(lookupType, sorId);
						// An id with no matching record yields a null dto, and refTypeCode is left
						// as loaded.
						if (dto != null) {
							rowData.setString(rec, "refTypeCode", dto.getCode());
						}
					}
				}
			}
		}
		return true;
	}
	
}
