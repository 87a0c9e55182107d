/*
 * Resolves code values to record ids for the srcId and tarId fields of the coremoltiflowreft
 * table. getIdByCode reads the row's refModule and passes it through getSettingModule, which may
 * swap it for a configured source module. It then searches that module for records whose code is
 * in the given list and returns a code-to-id map. It returns null for any other table or field, or
 * when no reference module is set.
 */
package com.zaldator.erp.core.entityHandler;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiFlowRefHandler extends EntityHandlerAdapter {

	@Override
	public Map<String, Long> getIdByCode(String searchType, String moduleType, Collection<String> codeList, long beId,
			Map<String, Map<String, Long>> lookupCaches, SqlEntity entity, String tableName, String fieldName,
			int sqlTableRow, Map<String, Object> paramMap) {
		// A missing table name short-circuits before entity is read, so entity may be null in that
		// case.
		if(StringLib.isEmpty(tableName)) return null;
		
		if("coremoltiflowreft".equals(tableName) && MacUtil.isIn(fieldName, new String[] { "srcId", "tarId" })) {
			// The module is always read from row 1 of the main data, whatever sqlTableRow is.
			String refModule = getSettingModule(entity.getMainData().getValueStr(1, "refModule"));
			if(!StringLib.isEmpty(refModule)) {
				boolean useBe = MacUtil.isBESeparate(refModule); 
				Map<String, Long> retMap = new HashMap<String, Long>();
				String codeVal = "";
				for(String curCode : codeList) {
					curCode = StringLib.replaceSqlStr(curCode);
					// Each code is passed through replaceSqlStr, then quoted and comma-joined;
					// codes A and B give 'A','B'.
					codeVal += StringLib.isEmpty(codeVal) ? "'" + curCode + "'" : ",'" + curCode + "'";
				}
				// An empty codeList leaves codeVal empty, so an empty map is returned rather than
				// null.
				if(!StringLib.isEmpty(codeVal)) {
					List<FormatCond> appendConds = new ArrayList<FormatCond>();
					appendConds.add(MacUtil.simpleCond("code", "in", codeVal));
					if(useBe) {
						// For business-entity-separated modules the caller's beId is replaced by
						// the row's srcBeId or tarBeId, matching the field being resolved.
						beId = entity.getMainData().getLong(1, "srcId".equals(fieldName) ? "srcBeId" : "tarBeId");
					}
					SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, refModule, (List) null, appendConds);
					if(myTable != null && myTable.size() > 0) {
						for(int i = 1; i <= myTable.size(); i++) {
							// Only codes found in the search appear as keys; unmatched codes are
							// simply absent.
							retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i, "id")));
						}
					}
				}
				return retMap;
			}
		}

		return null;
	}
	
	public String getSettingModule(String curModule) {
		// analysis code modules are mapped to their configured source module
		if(curModule.startsWith("analy") && MacUtil.getFlag("ce01_ac")) {
			// substring(5) drops the five-character "analy" prefix, so "analyX1" looks up aiCode
			// "X1".
			String aiCode = curModule.substring(5);
			StringBuilder sb = new StringBuilder();
			sb.append(" select source from aiCodeSetting where aiCode ='" + StringLib.replaceSqlStr(aiCode) + "'");
			SqlTable aiTable = CawDs.getResult(sb.toString());
			if(aiTable != null && aiTable.size() > 0) {
				// The first matching row's source is used; with no row the module name comes back
				// unchanged.
				curModule = aiTable.getString(1, "source");
			}
		}
		return curModule;
	}
	
}
