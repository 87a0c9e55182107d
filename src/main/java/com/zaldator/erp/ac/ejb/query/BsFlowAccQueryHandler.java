package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles derivative output field like sTranTypeMess, sTranCode
 */
public class BsFlowAccQueryHandler extends QueryRowHandler {
	int batchSize = 1;

    @Override
    protected void init() {
        // init passes batchSize, which is 1 here, to the base class. pass still iterates every
        // record in the table it receives.
        setBatchHandleSize(batchSize);
    }
    
	@Override
	protected boolean pass(SqlTable rowData) {
		if (rowData.isFieldExist("ce01Module") && rowData.isFieldExist("settleType") && rowData.isFieldExist("sTranType")) {
			boolean updateTranMess = rowData.isFieldExist("sTranTypeMess");
			// sTranCode is filled only when sTranId is also present, because that id is the lookup
			// key.
			boolean updateTranCode = rowData.isFieldExist("sTranId") && rowData.isFieldExist("sTranCode");
			Map<String, Set<Long>> lookupMap = new HashMap<>();
			Map<String, List<Integer>> tranMap = new HashMap<>();						// <lookupType, rec list>
			for (Integer rec : rowData) {
				String srcModule = rowData.getString(rec, "ce01Module");
				String sTranType = rowData.getString(rec, "sTranType");
				String settleType = rowData.getString(rec, "settleType");
				if (updateTranMess) {
					String mess = BsFlowAccUtil.getSourceListMess(srcModule, settleType, sTranType);
					rowData.setString(rec, "sTranTypeMess", mess);
				}
				if (updateTranCode) {
					// fill lookupMap
					String lookupType = "";
					// The settle type decides which BsFlowAccUtil method names the lookup type.
					// Any other settle type leaves it empty, so that record gets no code.
					if (settleType.equals(BsFlowAccUtil.INVOICE)) {
						lookupType = BsFlowAccUtil.getInvoiceLookupType(srcModule, sTranType);
					} else if(settleType.equals(BsFlowAccUtil.DEPOSIT)) {
						lookupType = BsFlowAccUtil.getDepositLookupType(srcModule, sTranType);
					} else if (settleType.equals(BsFlowAccUtil.DEPUTILISED)) {
						lookupType = BsFlowAccUtil.getDepUtilisedLookupType(srcModule, sTranType);
					}
					long sTranId = rowData.getLong(rec, "sTranId");
					// Records with no lookup type, or with an id of 0 or less, are never looked
					// up, and their sTranCode stays as loaded.
					if (!StringLib.isEmpty(lookupType) && sTranId > 0) {
						Set<Long> idSet = new HashSet<>();
						if (lookupMap.containsKey(lookupType)) {
							idSet = lookupMap.get(lookupType);
						}
						// The set keeps each id once per type. tranMap keeps every record, so
						// records that share an id each receive the code.
						if (!idSet.contains(sTranId)) {
							idSet.add(sTranId);
						}
						lookupMap.put(lookupType, idSet);
						// fill tranMap
						List<Integer> recList = ListLib.newList();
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
				// update column sTranCode
				for (String lookupType : tranMap.keySet()) {
					// Each record index was stored under exactly one lookup type, so each record
					// is updated at most once.
					List<Integer> recList = tranMap.get(lookupType);
					for (Integer rec : recList) {
						long sTranId = rowData.getLong(rec, "sTranId");
						StLookupDto dto = StLookupLib.getDto(lookupType, sTranId);
						// An id with no record yields a null dto, and its sTranCode stays as loaded.
						if (dto != null) {
							rowData.setString(rec, "sTranCode", dto.getCode());
						}
					}
				}
			}
		}
		return true;
	}
	
}
