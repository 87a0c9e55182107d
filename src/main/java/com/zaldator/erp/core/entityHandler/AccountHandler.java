/*
 * Adapts the generic data import and export flow to the chart-of-accounts table "chacc" by scoping
 * work to one chart-of-accounts set ID carried in the "extendDto" parameter. Before import it
 * rejects an AccImportDto without a positive coaSetId. During import it resolves account and
 * upper-level account codes to IDs inside that set and writes the set ID into each entity's main
 * row. After import it regenerates the account tree and group-account descriptions, and on export
 * it adds a coaSetId filter.
 */
package com.zaldator.erp.core.entityHandler;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.dataTran.DataImportConfig;
import com.zaldator.core.share.dto.WorkbookMapping;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.importation.AccImportDto;
import com.zaldator.erp.core.share.interfaces.local.AccountTreeLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

public class AccountHandler extends EntityHandlerAdapter {

	@Override
	public void afterDataImportFinished(String moduleName, long beId, DataImportConfig config, Set<Long> updateSuccessIdSet) {
		// Only the "account" module is handled; any other module name returns at once.
		if (!moduleName.equals("account")) {
			return;
		}

		if (updateSuccessIdSet.size() > 0) {
			//regenerate the account tree from the first updated record.
			AccountTreeLocal ejb = null;
			try {
				// A failed lookup is only printed, leaving ejb null, which the next check turns
				// into a quiet return.
				ejb = JNDILocator.getInstance().lookupEJB("ce01_core/AccountTreeEJB", AccountTreeLocal.class);
			} catch (NamingException e) {
				e.printStackTrace();
			}

			if (ejb == null) {
				return;
			}

			String ids = "";
			// Builds a comma-separated ID list, e.g. IDs 5, 9, 12 give "5,9,12"; reGenAccTree runs
			// only while the list is still empty, that is, for the first ID the set's iterator
			// yields.
			for (long accId : updateSuccessIdSet) {
				if (StringLib.isEmpty(ids)) {
					ejb.reGenAccTree(accId);
				} else {
					ids += ",";
				}
				ids += accId;
			}

			//call re-gen desc cn for synchro Parent ID
			StringBuilder sb = new StringBuilder();
			sb.append(" select id, accLvl ");
			sb.append(" from chacc a");
			// The list holds only digits and commas because it is built from long values.
			sb.append(" where a.id in (" + ids + ")");
			sb.append(" and a.groupAcc = 1");
			// Ordering by the second column sorts rows by ascending accLvl, so lower level values
			// are processed first in the loop below.
			sb.append(" order by 2");

			SqlTable chkTable = CawDs.getResult(sb.toString());
			if (chkTable == null || chkTable.size() == 0) {
				return;
			}

			// Each imported group account gets reGenSubAccDescCn with 0 as its first argument, in
			// the level order set by the query.
			for (int rec : chkTable) {
				ejb.reGenSubAccDescCn(0, chkTable.getLong(rec, "id"));
			}
		}
	}

	@Override
	public CheckMsg checkInfoBeforeDataImport(String menuCode, String moduleName, long beId,
											  WorkbookMapping mapping, DataImportConfig dataImportConfig) {
		// The DTO supplies the chart-of-accounts set the whole import is bound to.
		final Object dtoObj = dataImportConfig.getParamMap().get("extendDto");
		if (dtoObj != null && dtoObj instanceof AccImportDto) {
			final AccImportDto accDto = (AccImportDto)dtoObj;
			// The instanceof check has already excluded null, so this fires only when coaSetId is
			// zero or negative.
			if (accDto == null || accDto.getCoaSetId() <= 0) {
				final CheckMsg msg = CheckMsgLib.createMsg(CawError.DATATRAN_IMPORTDATAEMPTY, CawGlobal.getMess("ce01_core.importFillCoaSetId"));
				msg.setInfo_desc(CawGlobal.getMess("ce01_core.importFillCoaSetId"));
				// The locator ties the error to the coaSetId column of chacc so the caller can
				// point the user at that field.
				final MsgLocator locator = new MsgLocator("lkAccImpotCoaSet");
				locator.setTableName("chacc");
				locator.setColName("coaSetId");
				msg.getLocators().add(locator);
				return msg;
			}
		}

		// Without an AccImportDto no set check is made and the adapter's default result is
		// returned.
		return super.checkInfoBeforeDataImport(menuCode, moduleName, beId, mapping, dataImportConfig);
	}

	@Override
	public Map<String, Long> getIdByCode(String searchType, String moduleType, Collection<String> codeList, long beId, Map<String, Map<String, Long>> lookupCaches, SqlEntity entity, String tableName, String fieldName, int sqlTableRow, Map<String, Object> paramMap) {
		//only process for account code and upper level account
		if (!tableName.equals("chacc") || !MacUtil.isIn(fieldName, new String[]{"code", "upLvlAccId"})) {
			return super.getIdByCode(searchType, moduleType, codeList, beId, lookupCaches, entity, tableName, fieldName, sqlTableRow, paramMap);
		}

		// An empty or unknown search type yields null.
		if (StringLib.isEmpty(searchType) || CawGlobal.getSearchInfo(searchType) == null) {
			//not support
			return null;
		}

		Map<String, Long> retMap = null;
		String codeVal = "";
		for (String curCode : codeList) {
			// Each code is escaped, then quoted and joined, e.g. A1 and B2 give "'A1','B2'" for
			// the IN condition.
			curCode = StringLib.replaceSqlStr(curCode);
			codeVal += (StringLib.isEmpty(codeVal) ? "'" + curCode + "'" : ",'" + curCode + "'");
		}

		// An empty code list returns null, as retMap is still unset.
		if (StringLib.isEmpty(codeVal)) {
			return retMap;
		}

		long coaSetId = 0;
		final Object dtoObj = paramMap.get("extendDto");
		if (dtoObj != null && dtoObj instanceof AccImportDto) {
			final AccImportDto accDto = (AccImportDto)dtoObj;
			if (accDto != null) {
				coaSetId = accDto.getCoaSetId();
			}
		}

		// Only an AccImportDto is read here, so with no positive coaSetId the result stays null.
		if (coaSetId > 0) {
			retMap = new HashMap<>();

			List<FormatCond> appendConds = new ArrayList<>();
			appendConds.add(MacUtil.simpleCond("coaSetId", "=", coaSetId + ""));
			appendConds.add(MacUtil.simpleCond("code", "in", codeVal));

			//search the accounts of the chart of accounts set by code
			SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, searchType, null, appendConds);

			if (myTable != null && myTable.size() > 0) {
				for (int i = 1; i <= myTable.size(); i++) {
					// The map is keyed by code; if the search returns a code twice, the later
					// row's ID wins.
					retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i,"id")));
				}
			}
		}

		return retMap;
	}

	@Override
	public void handlerEntityBeforeImport(SqlEntity entity, boolean save, long beId, DataImportConfig dataImportConfig) {
		//handle input chacc
		long coaSetId = 0;
		final Object dtoObj = dataImportConfig.getParamMap().get("extendDto");
		if (dtoObj != null && dtoObj instanceof AccImportDto) {
			final AccImportDto accDto = (AccImportDto) dtoObj;
			if (accDto != null && accDto.getCoaSetId() > 0) {
				coaSetId = accDto.getCoaSetId();
			}
		}

		// A JSONObject is read only when the DTO gave no positive coaSetId.
		if (coaSetId <= 0 && dtoObj != null && dtoObj instanceof JSONObject) {
			final JSONObject accJObj = (JSONObject) dtoObj;
			if (accJObj != null && accJObj.containsKey("coaSetId")) {
				coaSetId = ConvertLib.toLong(accJObj.getLongValue("coaSetId"));
			}
		}

		if (entity != null) {
			SqlTable mainData = entity.getMainData();
			if (mainData != null && mainData.isFieldExist("coaSetId")) {
				// Row 1 is set even when coaSetId is still 0.
				mainData.setLong(1, "coaSetId", coaSetId);
			}
		}
	}

	@Override
	public List<FormatCond> getExtendCondsForExport(String moduleName, long beId, DataExportConfig config) {
		long coaSetId = 0;
		final Object dtoObj = config.getParamMap().get("extendDto");
		if (dtoObj != null && dtoObj instanceof AccImportDto) {
			final AccImportDto accDto = (AccImportDto) dtoObj;
			if (accDto != null && accDto.getCoaSetId() > 0) {
				coaSetId = accDto.getCoaSetId();
			}
		}

		if (coaSetId <= 0 && dtoObj != null && dtoObj instanceof JSONObject) {
			final JSONObject accJObj = (JSONObject) dtoObj;
			if (accJObj != null && accJObj.containsKey("coaSetId")) {
				coaSetId = ConvertLib.toLong(accJObj.getLongValue("coaSetId"));
			}
		}

		// Returning null adds no export condition, so all sets are exported.
		if (coaSetId > 0) {
			List<FormatCond> conds = ListLib.newList();
			conds.add(MacUtil.simpleCond("coaSetId", "=", coaSetId + ""));
			return conds;
		} else {
			return null;
		}
	}

}
