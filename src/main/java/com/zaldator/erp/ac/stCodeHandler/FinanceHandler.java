/*
 * Extends the generic entity-handler hooks for modules that match the "ce01_ac" application
 * module. It resolves codes to ids and ids back to codes for fields whose lookup type comes from
 * another column of the same row. It also adjusts which tables and columns import and export skip,
 * and recalculates rates and rate-based amounts on imported rows. Several hooks build SQL from
 * module metadata (main tables, footer tables named in module params, data dictionary columns) to
 * find related records, collect email recipients, read values from source transactions or build a
 * to-do summary. Code-to-id lookups share the caller's lookupCaches map, keyed by lookup type, so
 * later rows reuse earlier query results.
 */
package com.zaldator.erp.ac.stCodeHandler;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dataTran.DataImportConfig;
import com.zaldator.core.share.dto.VersionType;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.UpdateVersionSettingLocal;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.core.share.util.ireport.PdfEmailDto;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAcc;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccDepUtilised;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccDeposit;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccInvoice;
import com.zaldator.erp.ac.share.server.BsFlowAccLib;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.importation.ReloadRateImportDto;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.erp.core.stCodeHandler.CoreHandlerLib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import net.sf.ehcache.Ehcache;

/**
 * Holds no fields: every hook works only from its arguments, the global caches (CawCache,
 * CawGlobal) and database queries, so calls do not depend on each other's order.
 */
public class FinanceHandler extends EntityHandlerAdapter{
	/**
	 * Maps each code in codeList to a record id for one field on row sqlTableRow of tableName. The
	 * lookup type to search is not fixed: it is read from a sibling column on that row, AIType for
	 * AIId and manId, and sTranType, refType, debtorType or creditorType for the other fields.
	 * Returns null when the module does not match "ce01_ac", the field name is empty, or the field
	 * is not one of these. Returns an empty map when the field is handled but the row's type value
	 * is empty or unknown.
	 */
	public Map<String, Long> getIdByCode(String searchType, String moduleType,
			Collection<String> codeList, long beId,
			Map<String, Map<String, Long>> lookupCaches, SqlEntity entity, String tableName, String fieldName, int sqlTableRow,
			Map<String, Object> paramMap) {
		// The entity's own module type replaces the moduleType argument whenever an entity is
		// given.
		if(entity != null){
			moduleType = entity.getModuleType();
		}
		if (!MacUtil.matchAppModule(moduleType, "ce01_ac")) {
			return null;
		}
		if(StringLib.isEmpty(fieldName)){
			return null;
		}
		String aiType = "";
		if(fieldName.equals("AIId")){
			aiType = "AIType";
		}
		//handle AIId / manId, otherwise sTranId / sorId / cusId / venId
		if("AIId".equals(fieldName) || "manId".equals(fieldName)){
			// Without an AIType column the row cannot say which lookup to search, so the field is
			// declined with null.
			if(!entity.getData(tableName).isFieldExist("AIType")){
				return null;
			}
			aiType = "AIType";
			String curAIType = entity.getData(tableName).getValueStr(sqlTableRow, aiType);
			// An empty AIType value, or one AITypeUtil does not know, also gives null.
			if(StringLib.isEmpty(curAIType) || AITypeUtil.getAIType(curAIType) == null){return null;}
			Map<String,Long> retMap = new HashMap<>();
			if("AIId".equals(fieldName)){
				String stSearch = AITypeUtil.getAIType(curAIType).getLookupType();
				// When a cached map exists for this lookup type, retMap is that same map object.
				// New results are added to it in place and it is stored back at the end, so the
				// cache grows across rows and calls.
				if(lookupCaches != null && lookupCaches.containsKey(stSearch)){
					retMap = lookupCaches.get(stSearch);
				}
				String aiCodeVal = "";
				for(String curAICode:codeList){
					// Codes already present in the cache are not queried again.
					if(retMap.containsKey(curAICode)) continue;
					// Builds the quoted list for an IN condition, each code first passed through
					// replaceSqlStr. Example: uncached codes A01 and B02 give 'A01','B02'.
					curAICode = StringLib.replaceSqlStr(curAICode);
					aiCodeVal+=(StringLib.isEmpty(aiCodeVal) ? ("'" + curAICode +"'") : (",'" + curAICode +"'"));
				}
				if(!StringLib.isEmpty(aiCodeVal)){
					List<FormatCond> appendConds = new ArrayList<>();
					FormatCond cond = new FormatCond();
					cond.setLeftField("code");
					cond.setOperator("in");
					cond.setRightField(aiCodeVal);
					appendConds.add(cond);
					// Adds the approval conditions for this lookup type that CoreHandlerLib
					// derives from paramMap, next to the code condition.
					CoreHandlerLib.addMultiSourceApvCond(beId, stSearch, paramMap, appendConds);
					// The checkAccess entry of paramMap decides whether the search applies access
					// checks.
					SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, stSearch, null, appendConds, ConvertLib.toBoolean(paramMap.get("checkAccess")));
					if(myTable != null && myTable.size() > 0){
						// SqlTable rows are numbered from 1, so the loop runs from 1 to size
						// inclusive.
						for(int i = 1; i <= myTable.size(); i++){
							retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i, "id")));
						}
					}
				}
				// The map is stored even when no query ran. Codes that matched no record are never
				// added, so they are searched again on the next call.
				if(lookupCaches != null) {
					lookupCaches.put(stSearch, retMap);
				}
			}else if("manId".equals(fieldName)){
				// manId codes are resolved through the contact-person lookup type of the row's
				// AIType; an AI type without one gives null.
				String contactPersonLookupType = AITypeUtil.getAIType(curAIType).getContactPersonLookupType();
				if(StringLib.isEmpty(contactPersonLookupType)){
					return null;
				}
				// The row's AIId is part of both the cache key and the query. Example: AIId 15 and
				// code C1 give the cache key "15^v^C1", so the same code under another AIId is
				// looked up separately.
				long AIId = entity.getData(tableName).getLong(sqlTableRow, "AIId");
				Map<String, Long> cacheMap = new HashMap<>();
				if(lookupCaches != null && lookupCaches.containsKey(contactPersonLookupType)){
					cacheMap = lookupCaches.get(contactPersonLookupType);
				}
				// Unlike the AIId branch, each uncached code is searched with its own query rather
				// than one IN list.
				for(String curManIdCode:codeList){
					final String curCode = AIId + "^v^" + curManIdCode;
					if(cacheMap.containsKey(curCode)){
						retMap.put(curManIdCode, cacheMap.get(curCode));
						continue;
					}
					curManIdCode = StringLib.replaceSqlStr(curManIdCode);
					List<FormatCond> appendConds = new ArrayList<>();
					FormatCond cond = new FormatCond();
					cond.setLeftField("code");
					cond.setOperator("=");
					cond.setRightField(curManIdCode);
					appendConds.add(cond);
					
					// Restricts contact records to those whose hId equals the row's AIId.
					FormatCond aiCond = new FormatCond();
					aiCond.setLeftField("hId");
					aiCond.setOperator("=");
					aiCond.setRightField(AIId+"");
					appendConds.add(aiCond);
					
					// This search passes neither the checkAccess flag nor the approval conditions
					// used in the other branches.
					SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, contactPersonLookupType, (List)null, appendConds);
					if(myTable != null && myTable.size() > 0){
						for(int i = 1; i <= myTable.size(); i++){
							retMap.put(curManIdCode, ConvertLib.toLong(myTable.getValue(i, "id")));
							cacheMap.put(curCode, ConvertLib.toLong(myTable.getValue(1, "id")));
						}
					}
				}
				// The cache holds the composite AIId^v^code keys under the contact-person lookup
				// type. The returned retMap is keyed by the plain code.
				if(lookupCaches != null) {
					lookupCaches.put(contactPersonLookupType, cacheMap);
				}
			}
			// For AIId the returned map is the shared cache map itself, so it can also hold codes
			// resolved for earlier rows.
			return retMap;
		}else{
			// cusId and venId take their lookup type from a row column only on tables acbudt,
			// intercot, t and extt. On other tables these fields fall through to the null return.
			String sourceType = "";
			if("sTranId".equals(fieldName)){
				sourceType = "sTranType";
			}else if("sorId".equals(fieldName)) {
				sourceType = "refType";
			}else if(MacUtil.isIn(tableName, "acbudt", "intercot", "t", "extt") 
					&& "cusId".equals(fieldName)){
				sourceType = "debtorType";
			}else if(MacUtil.isIn(tableName, "acbudt", "intercot", "t", "extt")
					&& "venId".equals(fieldName)){
				sourceType = "creditorType";
			}
			// If no source column applies, or the table lacks it, the method ends with null below.
			if(!StringLib.isEmpty(sourceType) && entity.getData(tableName).isFieldExist(sourceType)){
				Map<String,Long> retMap = new HashMap<>();
				String sTranType = ConvertLib.toString(entity.getData(tableName).getValue(sqlTableRow, sourceType));
				// Here an empty map, not null, is returned when the row's type is empty or has no
				// search definition in CawGlobal.
				if(StringLib.isEmpty(sTranType) || CawGlobal.getSearchInfo(sTranType) == null){
					return retMap;
				}
				// Same reuse of the cached map as for AIId: this map is filled in place, and
				// cached codes are skipped when building the IN list.
				if(lookupCaches != null && lookupCaches.containsKey(sTranType)){
					retMap = lookupCaches.get(sTranType);
				}
				String soruceCodeVal = "";
				for(String sourceCode:codeList){
					if(retMap.containsKey(sourceCode)) continue;
					sourceCode = StringLib.replaceSqlStr(sourceCode);
					soruceCodeVal+=(StringLib.isEmpty(soruceCodeVal) ? ("'" + sourceCode + "'") : (",'" + sourceCode +"'"));
				}
				if(!StringLib.isEmpty(soruceCodeVal)){
					List<FormatCond> appendConds = new ArrayList<>();
					FormatCond cond = new FormatCond();
					cond.setLeftField("code");
					cond.setOperator("in");
					cond.setRightField(soruceCodeVal);
					appendConds.add(cond);
					// The approval conditions and the checkAccess flag are applied the same way as
					// in the AIId branch.
					CoreHandlerLib.addMultiSourceApvCond(beId, sTranType, paramMap, appendConds);
					SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, sTranType, null, appendConds, ConvertLib.toBoolean(paramMap.get("checkAccess")));
					if(myTable != null && myTable.size() > 0){
						for(int i = 1; i <= myTable.size(); i++){
							retMap.put(myTable.getString(i, "code"), ConvertLib.toLong(myTable.getValue(i, "id")));
						}
					}
				}
				// Results are cached under the row's own type value, so rows with different
				// sTranType values keep separate maps.
				if(lookupCaches != null) {
					lookupCaches.put(sTranType, retMap);
				}
				return retMap;
			}
		}
		return null;
	}
	
	/**
	 * Reverse of getIdByCode: returns the code of record id, searched in the lookup type chosen
	 * from the same row columns (sTranType, refType, debtorType, creditorType, or the lookups of
	 * the row's AIType). Returns null when the module does not match "ce01_ac", the id is 0, the
	 * type cannot be resolved or no record matches.
	 */
	public String getCodeById(String searchType, String moduleType,
			String menuCode, long id, long beId, SqlEntity entity, String tableName, String fieldName, int sqlTableRow) {
		if(entity != null){
			moduleType = entity.getModuleType();
		}
		if (!MacUtil.matchAppModule(moduleType, "ce01_ac")) {
			return null;
		}
		if(StringLib.isEmpty(fieldName)){
			return null;
		}
		String sourceType  = "";
		if("sTranId".equals(fieldName)){
			sourceType = "sTranType";
		}else if("sorId".equals(fieldName)) {
			sourceType = "refType";
		}else if(MacUtil.isIn(tableName, "acbudt", "intercot", "t", "extt")
			 && "cusId".equals(fieldName)){
			sourceType = "debtorType";
		}else if(MacUtil.isIn(tableName, "acbudt", "intercot", "t", "extt")
					&& "venId".equals(fieldName)){
			sourceType = "creditorType";
		}
		// When this source-type search finds nothing, control falls through to the manId and AIId
		// checks. Those do not match these field names, so the result is null.
		if(!StringLib.isEmpty(sourceType) && entity.getData(tableName).isFieldExist(sourceType)){
			String sTranType = ConvertLib.toString(entity.getData(tableName).getValue(sqlTableRow, sourceType));
			if(StringLib.isEmpty(sTranType) || CawGlobal.getSearchInfo(sTranType) == null){
				return null;
			}
			// An id of 0 means no linked record, so no query is run.
			if(id != 0l){
				List<FormatCond> appendConds = new ArrayList<>();
				appendConds.add(MacUtil.simpleCond("id", "=", String.valueOf(id)));
				SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, sTranType, (List)null, appendConds);
				if(myTable != null && myTable.size() > 0){
					return myTable.getValueStr(1, "code");
				}
			}
		}
		//handle manId
		if (fieldName.equals("manId")) {
			// manId is searched in the contact-person lookup type and AIId in the main lookup type
			// of the row's AIType, each matched by id.
			String curAIType = entity.getData(tableName).getValueStr(sqlTableRow, "AIType");
			if (StringLib.isEmpty(curAIType) || (AITypeUtil.getAIType(curAIType) == null)) {
				return null;
			}
			String contactPersonLookupType = AITypeUtil.getAIType(curAIType).getContactPersonLookupType();
			if (StringLib.isEmpty(contactPersonLookupType)) {
				return null;
			}
			if (id != 0l) {
				List<FormatCond> appendConds = new ArrayList<FormatCond>();
				appendConds.add(MacUtil.simpleCond("id", "=", String.valueOf(id)));
				SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, contactPersonLookupType, (List) null, appendConds);
				if (myTable != null && myTable.size() > 0) {
					return myTable.getValueStr(1, "code");
				}
			}
		}
		//handle AIId
		if (fieldName.equals("AIId")) {
			String curAIType = entity.getData(tableName).getValueStr(sqlTableRow, "AIType");
			if (StringLib.isEmpty(curAIType) || (AITypeUtil.getAIType(curAIType) == null)) {
				return null;
			}
			String lookupType = AITypeUtil.getAIType(curAIType).getLookupType();
			if (StringLib.isEmpty(lookupType)) {
				return null;
			}
			if (id != 0l) {
				List<FormatCond> appendConds = new ArrayList<FormatCond>();
				appendConds.add(MacUtil.simpleCond("id", "=", String.valueOf(id)));
				SqlTable myTable = MacEJBLib.getMacSearchEJB().searchData(beId, lookupType, (List) null, appendConds);
				if (myTable != null && myTable.size() > 0) {
					return myTable.getValueStr(1, "code");
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns, per table name, the columns an import of this module should ignore. Only modules
	 * that match "ce01_ac" itself qualify; otherwise null. The main-table set depends on version,
	 * expiry, virtual-department and batch-number settings for beId, and getSkipColumn then adds
	 * the jl-specific entries.
	 */
	public Map<String,Set<String>> getImportSkipColumn(String moduleName, long beId){
		if (!MacUtil.matchAppModuleItself(moduleName, "ce01_ac")) {
			return null;
		}
		// The module definition comes from moduleCache and supplies the main table name used as
		// the map key.
		Module module = (Module) CawCache.getObject("moduleCache", moduleName);
		Map<String,Set<String>> skipMap = new HashMap<>();
		Set<String> skipSetM = new HashSet<>();
		//for no update revison module, need to remove rev column from main table
		boolean manualUpdateRev = false;
		UpdateVersionSettingLocal ejb = null;
		// If the EJB lookup fails, the stack trace is printed and manualUpdateRev stays false, so
		// rev is skipped.
		try {
			ejb = JNDILocator.getInstance().lookupEJB("UpdateVersionSettingEJB",
					UpdateVersionSettingLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (ejb != null) {
			VersionType versionType = ejb.getModuleSetting(beId, moduleName);
			// Only the "ManualUpdate" version type keeps rev importable; every other setting drops
			// it.
			if ("ManualUpdate".equals(versionType.getType())) {
				manualUpdateRev = true;
			}
		}
		if(!manualUpdateRev){
			skipSetM.add("rev");
		}
		skipSetM.add("viewCode");
		// expired is skipped for every module except acBank and acBankRule.
		if(!MacUtil.isIn(moduleName, "acBank", "acBankRule")){
			skipSetM.add("expired");
		}
		// virDeptId and batchNo stay importable only while their features are enabled for beId.
		if(!VirDeptUtil.enableVirDept(beId)){
			skipSetM.add("virDeptId");
		}
		if(!FinanceUtil.isEnabledBatchNo(beId)){
			skipSetM.add("batchNo");
		}
		skipMap.put(module.getMainTable(), skipSetM);
		// recReg additionally ignores the shipping columns of its remrecreg table.
		if("recReg".equals(moduleName)){
			Set<String> remrecregCol = new HashSet<>();
			remrecregCol.add("shipCodeId");
			remrecregCol.add("shipAd1");
			remrecregCol.add("shipAd2");
			remrecregCol.add("shipAd3");
			remrecregCol.add("shipAd4");
			skipMap.put("remrecreg", remrecregCol);
		}
		// For jl this may add a "maint" entry, replacing any set already stored under that key.
		skipMap = getSkipColumn(moduleName, beId, skipMap);
		return skipMap;
	}
	
	/**
	 * Adds to the email dto the addresses of the AI records referenced by the main rows whose ids
	 * are given. Nothing is added when the module does not match "ce01_ac", has no main table, or
	 * no rows are found.
	 */
	public void handlePdfEmailDto(PdfEmailDto emailDto, Set<Long> ids,
			String moduleName, String menuCode, long beId) {
		if (!MacUtil.matchAppModule(moduleName, "ce01_ac")) {
			return;
		}
		Module module = CawGlobal.getModule(moduleName);
		if (module == null || StringLib.isEmpty(module.getMainTable())) {
			return;
		}
		// The list is seeded with -1 so that each id can be appended with a leading comma.
		// Example: ids 7 and 9 give "-1,7,9", and an empty id set gives just "-1".
		String idstr = "-1";
		for (Long id : ids) {
			idstr += ("," + id);
		}
		// The whole id list is bound as one string parameter and split by find_in_set, so the
		// query text does not depend on the number of ids.
		MacQuery query = new MacQuery("select * from " + module.getMainTable() + " where find_in_set(id, :idstr)");
		query.addParam("idstr", idstr);
		SqlTable mainData = CawDs.getSqlResult(query);
		if (mainData == null || mainData.size() == 0) {
			return;
		}
		sendTo(emailDto, mainData);
	}
	
	/**
	 * Groups the main rows by AIType and reads the non-empty email of each referenced AIId from
	 * the table named by that AI type. All types go into one union all query that runs once. Rows
	 * without both AIId and AIType columns add nothing.
	 */
	private void sendTo(PdfEmailDto emailDto, SqlTable mainData){
		if(!mainData.isFieldExist("AIId") || !mainData.isFieldExist("AIType")){
			return;
		}
		// Each AI type name is used both as the AIType value to compare and as the table name to
		// query.
		List<String> aiTypeList = AITypeUtil.getAllAITypeName();
		StringBuffer sqlBf = new StringBuffer();
		Map<String, String> queryParams = new HashMap<>();
		for (int index = 0; index < aiTypeList.size(); index++ ) {
			String aiType = aiTypeList.get(index);
			// A type with no matching rows keeps the bare "-1" list and is left out of the query.
			StringBuffer keyIds = new StringBuffer("-1");
			for (int i = 1; i <= mainData.size(); i++) {
				if(mainData.getString(i, "AIType").equals(aiType)){
					keyIds.append("," + mainData.getLong(i, "AIId"));
				}
			}
			if(!keyIds.toString().equals("-1")){
				if(sqlBf.length() != 0){
					sqlBf.append(" union all ");
				}
				// Each branch binds its own parameter, suffixed with the type's list index, for
				// example keyIds0 and keyIds2. Distinct rows are selected and empty email values
				// are excluded.
				sqlBf.append("select distinct id, email, '" + aiType +"' as AIType from " + aiType + " where find_in_set(id, :keyIds"+ index +") and email != '' ");
				queryParams.put("keyIds"+index, keyIds.toString());
			}
		}
		// No AI type matched any row, so there is nothing to query.
		if(sqlBf.length() == 0){
			return;
		}
		MacQuery query = new MacQuery(sqlBf.toString());
		for (Map.Entry<String, String> param : queryParams.entrySet()) {
			query.addParam(param.getKey(), param.getValue());
		}
		
		SqlTable myTable = CawDs.getSqlResult(query);
		if(myTable == null || myTable.size() == 0){
			return;
		}
		// Addresses are added to the dto's own set, so the caller sees them without a return
		// value, and an address already present stays once.
		Set<String> addressSet = emailDto.getAddressSet();
		for (int i = 1; i <= myTable.size(); i++) {
			String addr = myTable.getString(i, "email");
			if(!addressSet.contains(addr)){
				addressSet.add(addr);
			}
		}
		return;
	}
	

	/**
	 * Collects the "source" value from the first row of each cached ac_aiCodeSetting entry, in the
	 * order the cache returns its keys. Entries that are missing or empty are skipped, and an
	 * empty cache gives an empty array.
	 */
	public static String[] getAiModuleList() {
		List<String> aiList = ListLib.newList();
		Ehcache aiCodeSetting = CawCache.getCache("ac_aiCodeSetting");
		List<Long> aiCodes = aiCodeSetting.getKeys();
		for (Long aiCode : aiCodes) {
			SqlTable aiCodeSettingTable = (SqlTable) CawCache.getObject("ac_aiCodeSetting", aiCode);
			if (aiCodeSettingTable != null && aiCodeSettingTable.size() > 0) {
				aiList.add(aiCodeSettingTable.getString(1, "source"));
			}
		}
		String[] itemsArray = new String[aiList.size()];
		itemsArray = aiList.toArray(itemsArray);
		return itemsArray;
	}
	
	/**
	 * Names the modules whose records should be searched for references to a record of moduleName.
	 * A module listed as an AI code source is covered by viewJl and every AI code module. Any
	 * other module is covered by the modules BsFlowAccLib reports as referencing it, plus those
	 * referencing it through deposit utilisation. Duplicate names collapse in the set.
	 */
	public Set<String> appendCoverRange(String moduleName){
		Set<String> appendSet = new HashSet<>();
		
		String[] aiModuleList = getAiModuleList();
		if(MacUtil.isIn(moduleName, aiModuleList)){
			appendSet.add("viewJl");
			List<Module> moduleList = FinanceUtil.getAICodeModuleList();
			
			for (Module aiModule : moduleList) {
				appendSet.add(aiModule.getName());
			}
		}else{
			List<String> refModules = BsFlowAccLib.getRefModule(moduleName);
			if(refModules != null && refModules.size() > 0){
				for (String refModule : refModules) {
					appendSet.add(refModule);
				}
			}
			List<String> depoModules = BsFlowAccLib.getDepUtilisedRefModule(moduleName);
			if(depoModules != null && depoModules.size() > 0){
				for (String depoModule : depoModules) {
					appendSet.add(depoModule);
				}
			}
		}
		return appendSet;
	}
	

	/**
	 * Rows stored in t or maint that belong to a module other than jl are shown through viewJl.
	 * Rows in extt or extmaint outside extjl are shown through viewExtJl. Any other table keeps
	 * moduleName.
	 */
	public String restoreModuleName(String moduleName, String tableName, long id) {
		if(MacUtil.isIn(tableName, "t", "maint") && !"jl".equals(moduleName)){
			return "viewJl";
		}else if(MacUtil.isIn(tableName, "extt", "extmaint") && !"extjl".equals(moduleName)){
			return "viewExtJl";
		}
		return moduleName;
	}
	
	/**
	 * Finds records in the covered modules that point at recordId and appends them to result as
	 * extra rows. AI source modules are matched through an "AI" plus setting-key column. Other
	 * modules are matched through footer rows whose sTranType and sTranId name the record. All
	 * branches go into one union all query that runs once at the end.
	 */
	public SqlTable extendResultRange(String moduleName, Long recordId, SqlTable result, Set<String> coverModule){
		StringBuilder sb = new StringBuilder();
		String[] aiModuleList = getAiModuleList();
		if(MacUtil.isIn(moduleName, aiModuleList)){
			// chkCode becomes the ac_aiCodeSetting key whose source equals moduleName. That key
			// names the referencing column: key 3, for example, means column AI3.
			long chkCode = 0;
			Ehcache aiCodeSetting = CawCache.getCache("ac_aiCodeSetting");
			List<Long> aiCodes = aiCodeSetting.getKeys();
			for (Long aiCode : aiCodes) {
				SqlTable aiCodeSettingTable = (SqlTable) CawCache.getObject("ac_aiCodeSetting", aiCode);
				if (aiCodeSettingTable != null && aiCodeSettingTable.size() > 0) {
					if(moduleName.equals(aiCodeSettingTable.getString(1, "source"))){
						chkCode = aiCode;
						break;
					}
				}
			}
			
			// When no setting names this module, chkCode stays 0, no SQL is built and result is
			// returned unchanged.
			if(chkCode > 0){//has setting
				List<String> aiList = ListLib.newList();
				aiList.add("viewJl");
				List<Module> moduleList = FinanceUtil.getAICodeModuleList();
				for (Module aiModule : moduleList) {
					aiList.add(aiModule.getName());
				}
				// Only covered modules that are viewJl or an AI code module are searched in this
				// branch.
				for(String cvModule:coverModule){
					if(aiList.contains(cvModule)){
						Module module = (Module)CawCache.getObject("moduleCache", cvModule);
						if(module == null) continue;
						for (String tableCode : module.getTable().keySet()) {
							DdTable table = (DdTable)CawCache.getObject("ddCache", tableCode);
							// Only tables of the module that carry the AIchkCode column are
							// queried.
							if(table != null && table.getColumn().containsKey("AI"+chkCode)){
								boolean isMain = table.getName().equals(module.getMainTable());
								// Main-table rows reference themselves by id; detail rows are
								// reported by their hId so that each hit names the header record.
								String chkField = isMain ? "id" : "hId";
								if(sb.length() > 0){sb.append(" union all ");}
								String addSql = "";
								// Tables with a ce01Module column hold lines of several modules:
								// viewJl takes every line not of jl, and any other covered module
								// takes only its own lines.
								if(table.getColumn().containsKey("ce01Module")){//restrict to lines of the covered module
									addSql +=" and ";
									if("viewJl".equals(cvModule)){
										addSql += " ce01Module != 'jl'";
									}else{
										addSql += " ce01Module = '" + cvModule + "'";
									}
								}
								// Each branch yields the columns moduleName, tname and id, so all
								// branches of the union line up.
								sb.append("(");
								sb.append(" select '"+ cvModule+"' as moduleName,");
								sb.append(" '"+table.getName()+"' as tname,");
								sb.append(" "+chkField+" as id ");
								sb.append(" from "+table.getName());
								sb.append(" where "+ "AI" + chkCode + " = "+recordId);
								sb.append(" " + addSql);
								sb.append(")");
							}
						}
					}
				}
			}
		}else{
			for(String curModuleName:coverModule){
				
				//handle AP/AR flow
				BsFlowAcc flow = BsFlowAccUtil.getBsFlowAcc(curModuleName);
				if(flow != null){
					//check invoice
					if(flow.getInvoiceList().containsKey(moduleName)){
						Module curModule = CawGlobal.getModule(curModuleName);
						if(curModule != null && curModule.getParam().containsKey("mainFooter")){
							String footerTable = ConvertLib.toString(curModule.getParam().get("mainFooter"));
							DdTable dTable = CawGlobal.getDDTable(footerTable);
							if(!StringLib.isEmpty(footerTable) && dTable != null 
									&& dTable.getColumn().containsKey("sTranType")
									&& dTable.getColumn().containsKey("sTranId")){
								if(sb.length() > 0){sb.append(" union all ");}
								// The same check is repeated in the deposit branch below, which
								// filters on settleType 'deposit'. These branches yield only tname
								// and id, without a moduleName column.
								boolean incSettle = dTable.getColumn().containsKey("settleType");
								sb.append("(select '"+footerTable+"' as tname, hId as id  from "+ footerTable +" where sTranType = '"+moduleName+"' and sTranId = "+recordId);
								if(incSettle){
									sb.append(" and settleType = 'invoice'");
								}
								sb.append(")");
							}
						}
					}
					//check deposit
					if(flow.getDepositList().containsKey(moduleName)){
						Module curModule = CawGlobal.getModule(curModuleName);
						if(curModule != null && curModule.getParam().containsKey("mainFooter")){
							String footerTable = ConvertLib.toString(curModule.getParam().get("mainFooter"));
							DdTable dTable = CawGlobal.getDDTable(footerTable);
							if(!StringLib.isEmpty(footerTable) && dTable != null 
									&& dTable.getColumn().containsKey("sTranType")
									&& dTable.getColumn().containsKey("sTranId")){
								if(sb.length() > 0){sb.append(" union all ");}
								boolean incSettle = dTable.getColumn().containsKey("settleType");
								sb.append("(select '"+footerTable+"' as tname, hId as id  from "+ footerTable +" where sTranType = '"+moduleName+"' and sTranId = "+recordId);
								if(incSettle){
									sb.append(" and settleType = 'deposit'");
								}
								sb.append(")");
							}
						}
					}
					//check deposit utilised
					if(flow.getDepUtilisedList().containsKey(moduleName)){
						// Deposit utilisation can be recorded in two footers, arDepoFooter and
						// apDepoFooter. Each present footer with sTranType and sTranId columns is
						// searched, without a settleType filter.
						Module curModule = CawGlobal.getModule(curModuleName);
						if(curModule != null && curModule.getParam().containsKey("arDepoFooter")) {
							String footerTable = ConvertLib.toString(curModule.getParam().get("arDepoFooter"));
							DdTable dTable = CawGlobal.getDDTable(footerTable);
							if (!StringLib.isEmpty(footerTable) && dTable != null
									&& dTable.getColumn().containsKey("sTranType")
									&& dTable.getColumn().containsKey("sTranId")) {
								if (sb.length() > 0) {
									sb.append(" union all ");
								}
								sb.append("(select '" + footerTable + "' as tname, hId as id  from " + footerTable + " where sTranType = '" + moduleName + "' and sTranId = " + recordId + ")");
							}
						}
						if(curModule != null && curModule.getParam().containsKey("apDepoFooter")) {
							String footerTable = ConvertLib.toString(curModule.getParam().get("apDepoFooter"));
							DdTable dTable = CawGlobal.getDDTable(footerTable);
							if (!StringLib.isEmpty(footerTable) && dTable != null
									&& dTable.getColumn().containsKey("sTranType")
									&& dTable.getColumn().containsKey("sTranId")) {
								if (sb.length() > 0) {
									sb.append(" union all ");
								}
								sb.append("(select '" + footerTable + "' as tname, hId as id  from " + footerTable + " where sTranType = '" + moduleName + "' and sTranId = " + recordId + ")");
							}
						}
					}
				}
			}

		}
		// The combined query runs once. With no prior result the found rows become the result;
		// otherwise a moduleName column is added to result before the found rows are appended.
		if(sb.length() > 0){
			SqlTable refTable = CawDs.getResult(sb.toString());
			if(refTable != null && refTable.size() > 0){
				if(result == null){
					result = refTable;
				}else{
					result.addField(new SqlTableField("moduleName",String.class));
					SqlTableLib.append(result, refTable);
				}
			}
		}
		return result;
	}

	/**
	 * After an import, generates vouchers for each successfully updated record: "accDF" when
	 * FinanceUtil reports moduleName as a posting module, "accDFE" when it reports it as an ExtJl
	 * module. The entity is loaded only when at least one voucher is needed. Records that fail to
	 * load or are marked expired are skipped. Nothing happens for unknown modules, modules not
	 * using be, or when no EAO is available.
	 */
	@Override
	public void afterDataImportFinished(String moduleName, long beId, DataImportConfig config,
			Set<Long> updateSuccessIdSet) {
		Module module = CawGlobal.getModule(moduleName);
		SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
		if(module == null || !module.isUseBe() || curdEao == null){return;}
		for(long tranId:updateSuccessIdSet){
			SqlEntity entity = null;
			boolean genJl = false;
			boolean genExtJl = false;
			//check if need to generate voucher
			if(FinanceUtil.checkPostingModule(beId, moduleName)){
				genJl = true;
			}
			if(FinanceUtil.isExtJlModule(beId, moduleName)){
				genExtJl = true;
			}
			if(genJl || genExtJl){
				SeReadParam readParam = new SeReadParam(moduleName);
				readParam.setEntityId(tranId);
				entity = curdEao.loadEntity(readParam);
			}
			if(entity == null){continue;}
			SqlTable mainData = entity.getMainData();
			// The expired flag is read from the first main row, and expired records get no
			// voucher.
			if(mainData.getBoolean(1, "expired")){continue;}//expired
			//generate JL / ExtJL
			if(genJl){
				VoucherLib.generateVoucher(beId, moduleName, entity, null, false, "accDF");
			}
			if(genExtJl){
				VoucherLib.generateVoucher(beId, moduleName, entity, null, false, "accDFE");
			}
		}
	}
	
	/**
	 * Adjusts rates and rate-based amounts on the footer rows of an entity before it is imported.
	 * Only recReg, payReg, jl, extjl, acBudget and arapAllo are handled. With reloadRate set,
	 * rates are replaced from rate tables and amounts recomputed. Otherwise only amounts that are
	 * zero or negative are filled. In both cases missing source rates on the footers are then
	 * reloaded.
	 */
	@Override
	public void handlerEntityBeforeImport(SqlEntity entity, boolean save,
			long beId, DataImportConfig dataImportConfig) {
		String moduleName = entity.getModuleType();
		if(!MacUtil.isIn(moduleName, "recReg", "payReg", "jl", "extjl", "acBudget", "arapAllo")){
			return;
		}
		Module module = CawGlobal.getModule(moduleName);
		// Rate reloading is requested through a ReloadRateImportDto stored under "reloadRateDto";
		// any other object there is ignored.
		Object dtoObj = dataImportConfig.getParamMap().get("reloadRateDto");
		SqlTable main = entity.getMainData();
		boolean reloadRate = false;
		if(dtoObj != null && dtoObj instanceof ReloadRateImportDto){
			ReloadRateImportDto reloadRateDto = (ReloadRateImportDto)dtoObj;
			if(reloadRateDto != null){
				reloadRate = reloadRateDto.isReloadRate();
			}
		}
		// The footer tables are named by module params and may be absent from a module; each is
		// checked for null and emptiness before use.
		SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
		SqlTable depoAppFooter = entity.getData(module.getParam().get("depoAppFooter"));
		SqlTable aiTable = entity.getData(module.getParam().get("aiTable"));
		if(reloadRate){
			// curTable has only a curId column. Both footers are appended into it so the distinct
			// currency ids of both can be fetched in one call.
			SqlTable curTable = new SqlTable();
			curTable.addField(new SqlTableField("curId", Long.class));
			if(mainFooter != null && mainFooter.size() > 0){
				SqlTableLib.append(curTable, mainFooter);
			}
			if(depoAppFooter != null && depoAppFooter.size() > 0){
				SqlTableLib.append(curTable, depoAppFooter);
			}
			if(curTable != null && curTable.size() > 0){
				// The distinct curId values are serialised as an XML string and passed to
				// getRateMulti, together with the getDomCurId value and the main row's tDate.
				String curIds = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(curTable, "curId"),new String[]{"curId"});
				long domCurId = MacUtil.getDomCurId(beId);
				ErpQueryLocal local = MacEJBLib.getQueryEJB();
				SqlTable rateInfo = local.getRateMulti(CawContext.getUser().getUid(), curIds, domCurId, main.getValueStr(1, "tDate"));
				if(rateInfo != null && rateInfo.size() > 0){
					// Indexes the rate rows by curId; seek returns a row number greater than 0
					// when the currency is found.
					TableStaticIndexAdapter rateInfoIndex = MacUtil.getStaticIndex(rateInfo, new String[]{"curId"});
					if(mainFooter != null && mainFooter.size() > 0){
						for(int i:mainFooter){
							long curId = mainFooter.getLong(i, "curId");
							int rateInfoRec = rateInfoIndex.seek(curId+"");
							// Footer rows whose currency has no rate row keep their current rate
							// and amounts.
							if(rateInfoRec > 0){
								double rate = rateInfo.getValueNum(rateInfoRec,"openRate");
								mainFooter.setValue(i, "rate",  rate);
								afterMainFooterRate(beId, moduleName, mainFooter, i);
							}
						}
					}
					if(depoAppFooter != null && depoAppFooter.size() > 0){
						for(int i:depoAppFooter){
							long curId = depoAppFooter.getLong(i, "curId");
							int rateInfoRec = rateInfoIndex.seek(curId+"");
							if(rateInfoRec > 0){
								double rate = rateInfo.getValueNum(rateInfoRec,"openRate");
								depoAppFooter.setValue(i, "rate",  rate);
								afterDepoAppFooterRate(beId, moduleName, depoAppFooter, i);
							}
						}
					}
					if(aiTable != null && aiTable.size() > 0){
						for(int i:aiTable){
							long curId = aiTable.getLong(i, "curId");
							// Each AI row is priced at the later of the main tDate and its own
							// chequeDate. A rate found for that date is used; otherwise the tDate
							// rate from rateInfo; otherwise 0. Example: a chequeDate after tDate
							// uses the chequeDate rate.
							Date tDate = (Date) main.getValue(1, "tDate");
							Date chequeDate = (Date) aiTable.getValue(i, "chequeDate");
							Date myDate = tDate.after(chequeDate) ? tDate:chequeDate;
							SqlTable myRateInfo = local.getRate(CawContext.getUser().getUid(), curId, domCurId, DateLib.dateToString(myDate));
							int rateInfoRec = rateInfoIndex.seek(curId+"");
							if(myRateInfo != null && myRateInfo.size() > 0){
								aiTable.setValue(i, "rate",  myRateInfo.getValue(1, "openRate"));
							}else if(rateInfoRec > 0){
								double rate = rateInfo.getValueNum(rateInfoRec,"openRate");
								aiTable.setValue(i, "rate",  rate);
							}else{
								aiTable.setValue(i, "rate",  0);
							}
							// The AI row amounts are recomputed even when the rate fell back to 0.
							afterAiFooterRate(beId, moduleName, aiTable, i);
						}
					}
				}
			}
		}else{
			// Without reloading, existing positive amounts are kept; only values of zero or less
			// are computed from the row's rate.
			if(mainFooter != null && mainFooter.size() > 0){
				for(int i:mainFooter){
					recalMainFooterDomAmt(beId, moduleName, mainFooter, i);
				}
			}
			if(depoAppFooter != null && depoAppFooter.size() > 0){
				for(int i:depoAppFooter){
					recalDepoAppFooterDomAmt(beId, moduleName, depoAppFooter, i);
				}
			}
			if(aiTable != null && aiTable.size() > 0){
				for(int i:aiTable){
					recalAiFooterDomAmt(beId, moduleName, aiTable, i);
				}
			}
		}
		//reload source Rate
		if(mainFooter != null && mainFooter.size() > 0){
			for(int i:mainFooter){
				reloadMainFooterSourceRate(beId, moduleName, mainFooter, i);
			}
		}
		if(depoAppFooter != null && depoAppFooter.size() > 0){
			for(int i:depoAppFooter){
				reloadDepoAppFooterSourceRate(beId, moduleName, depoAppFooter, i);
			}
		}
	}
	
	/**
	 * Recomputes rate-based amounts for one main footer row after its rate changed. Each is amt or
	 * eDiscAmt times rate, rounded to the amount decimals of beId. Example: amt 100, rate 7.8123
	 * and 2 decimals give 781.23. recReg and payReg also set domAmt, but only on deposit rows; jl,
	 * extjl and acBudget set only domAmt; arapAllo sets the curDom fields.
	 */
	private void afterMainFooterRate(long beId, String moduleName, SqlTable mainFooter, int i){
		int amtDeci = MacUtil.getAmtDecimal(beId);
		if(MacUtil.isIn(moduleName, "recReg", "payReg")){
			if("deposit".equals(mainFooter.getString(i, "settleType"))){
				mainFooter.setValue(i, "domAmt",  MathLib.round(mainFooter.getDouble(i, "amt") * mainFooter.getDouble(i, "rate"),amtDeci));
			}
			mainFooter.setValue(i, "curDomAmt",  MathLib.round(mainFooter.getDouble(i, "amt") * mainFooter.getDouble(i, "rate"),amtDeci));
			mainFooter.setValue(i, "curDomEDiscAmt", MathLib.round(((Double)mainFooter.getValue(i, "eDiscAmt")).doubleValue() * mainFooter.getDouble(i, "rate"),amtDeci));
		}else if(MacUtil.isIn(moduleName, "jl", "extjl", "acBudget")){
			mainFooter.setValue(i, "domAmt",  MathLib.round(mainFooter.getDouble(i, "amt") * mainFooter.getDouble(i, "rate"),amtDeci));
		}else if(MacUtil.isIn(moduleName, "arapAllo")){
			mainFooter.setValue(i, "curDomAmt",  MathLib.round(mainFooter.getDouble(i, "amt") * mainFooter.getDouble(i, "rate"),amtDeci));
			mainFooter.setValue(i, "curDomEDiscAmt", MathLib.round(((Double)mainFooter.getValue(i, "eDiscAmt")).doubleValue() * mainFooter.getDouble(i, "rate"),amtDeci));
		}
	}
	
	/**
	 * Same formulas and module split as afterMainFooterRate, but each field is set only when its
	 * current value is zero or less, so imported positive amounts survive.
	 */
	private void recalMainFooterDomAmt(long beId, String moduleName, SqlTable mainFooter, int i){
		int amtDeci = MacUtil.getAmtDecimal(beId);
		if(MacUtil.isIn(moduleName, "recReg", "payReg")){
			double curDomAmt = mainFooter.getValueNum(i, "curDomAmt");
			if(curDomAmt <= 0){
				mainFooter.setValue(i, "curDomAmt",  MathLib.round(mainFooter.getDouble(i, "amt") * mainFooter.getDouble(i, "rate"),amtDeci));
			}
			double curDomEDiscAmt = mainFooter.getValueNum(i, "curDomEDiscAmt");
			if(curDomEDiscAmt <= 0){
				mainFooter.setValue(i, "curDomEDiscAmt", MathLib.round(((Double)mainFooter.getValue(i, "eDiscAmt")).doubleValue() * mainFooter.getDouble(i, "rate"),amtDeci));
			}
			if("deposit".equals(mainFooter.getString(i, "settleType"))){
				double domAmt = mainFooter.getValueNum(i, "domAmt");
				if(domAmt <= 0){
					mainFooter.setValue(i, "domAmt",  MathLib.round(mainFooter.getDouble(i, "amt") * mainFooter.getDouble(i, "rate"),amtDeci));
				}
			}
		}else if(MacUtil.isIn(moduleName, "jl", "extjl", "acBudget")){
			double domAmt = mainFooter.getValueNum(i, "domAmt");
			if(domAmt <= 0){
				mainFooter.setValue(i, "domAmt",  MathLib.round(mainFooter.getDouble(i, "amt") * mainFooter.getDouble(i, "rate"),amtDeci));
			}
		}else if(MacUtil.isIn(moduleName, "arapAllo")){
			double curDomAmt = mainFooter.getValueNum(i, "curDomAmt");
			if(curDomAmt <= 0){
				mainFooter.setValue(i, "curDomAmt",  MathLib.round(mainFooter.getDouble(i, "amt") * mainFooter.getDouble(i, "rate"),amtDeci));
			}
			double curDomEDiscAmt = mainFooter.getValueNum(i, "curDomEDiscAmt");
			if(curDomEDiscAmt <= 0){
				mainFooter.setValue(i, "curDomEDiscAmt", MathLib.round(((Double)mainFooter.getValue(i, "eDiscAmt")).doubleValue() * mainFooter.getDouble(i, "rate"),amtDeci));
			}
		}
	}
	
	/**
	 * For recReg and payReg rows whose invRate is zero or less, reads the rate from the main-table
	 * record of the source transaction named by sTranType and sTranId. It then sets domAmt to amt
	 * times that rate, rounded to the amount decimals. Rows whose source module is unknown, whose
	 * sTranId is not positive, or whose record is not found are left as they are.
	 */
	private void reloadMainFooterSourceRate(long beId, String moduleName, SqlTable mainFooter, int i){
		int amtDeci = MacUtil.getAmtDecimal(beId);
		if(MacUtil.isIn(moduleName, "recReg", "payReg")){
			double invRate = mainFooter.getValueNum(i, "invRate");
			if(invRate <= 0){
				String sTranType = mainFooter.getValueStr(i, "sTranType");
				long sTranId = mainFooter.getLong(i, "sTranId");
				Module sTranModule = CawGlobal.getModule(sTranType);
				if(sTranModule != null && sTranId > 0){
					String sTranMainTableName = sTranModule.getMainTable();
					SqlTable sTranMainTable = CawDs.getResult("select * from "+sTranMainTableName+" where id = "+sTranId+";");
					if(sTranMainTable != null && sTranMainTable.size() > 0){
						mainFooter.setValue(i, "invRate",  sTranMainTable.getValue(1, "rate"));
						// This overwrites any domAmt set earlier from the row's own rate, so rows
						// with a reloaded source rate end with domAmt based on invRate.
						mainFooter.setValue(i, "domAmt",  MathLib.round(mainFooter.getDouble(i, "amt") * mainFooter.getDouble(i, "invRate"),amtDeci));
					}
				}
			}
		}
	}
	
	/**
	 * For recReg and payReg, sets curDomDepoAmt to depoAmt times the row's rate, rounded to the
	 * amount decimals of beId.
	 */
	private void afterDepoAppFooterRate(long beId, String moduleName, SqlTable depoAppFooter, int i){
		int amtDeci = MacUtil.getAmtDecimal(beId);
		if(MacUtil.isIn(moduleName, "recReg","payReg")){
			depoAppFooter.setValue(i, "curDomDepoAmt",  MathLib.round(depoAppFooter.getDouble(i, "depoAmt") * depoAppFooter.getDouble(i, "rate"),amtDeci));
		}
	}
	
	/**
	 * Fills curDomDepoAmt from depoAmt times rate only when its current value is zero or less, for
	 * recReg and payReg.
	 */
	private void recalDepoAppFooterDomAmt(long beId, String moduleName, SqlTable depoAppFooter, int i){
		int amtDeci = MacUtil.getAmtDecimal(beId);
		if(MacUtil.isIn(moduleName, "recReg","payReg")){
			double curDomDepoAmt = depoAppFooter.getValueNum(i, "curDomDepoAmt");
			if(curDomDepoAmt <= 0){
				depoAppFooter.setValue(i, "curDomDepoAmt",  MathLib.round(depoAppFooter.getDouble(i, "depoAmt") * depoAppFooter.getDouble(i, "rate"),amtDeci));
			}
		}
	}
	
	/**
	 * For recReg and payReg rows whose depositRate is zero or less, reads the rate from the
	 * main-table record named by refType and sorId. It then sets domDepoAmt to depoAmt times that
	 * rate, rounded to the amount decimals. Rows without a resolvable source are left as they are.
	 */
	private void reloadDepoAppFooterSourceRate(long beId, String moduleName, SqlTable depoAppFooter, int i){
		int amtDeci = MacUtil.getAmtDecimal(beId);
		if(MacUtil.isIn(moduleName, "recReg","payReg")){
			double depositRate = depoAppFooter.getValueNum(i, "depositRate");
			if(depositRate <= 0){
				String refType = depoAppFooter.getValueStr(i, "refType");
				long sorId = depoAppFooter.getLong(i, "sorId");
				Module sTranModule = CawGlobal.getModule(refType);
				if(sTranModule != null && sorId > 0){
					String sTranMainTableName = sTranModule.getMainTable();
					SqlTable sTranMainTable = CawDs.getResult("select * from "+sTranMainTableName+" where id = "+sorId+";");
					if(sTranMainTable != null && sTranMainTable.size() > 0){
						depoAppFooter.setValue(i, "depositRate",  sTranMainTable.getValue(1, "rate"));
						depoAppFooter.setValue(i, "domDepoAmt",  MathLib.round(depoAppFooter.getDouble(i, "depoAmt") * depoAppFooter.getDouble(i, "depositRate"),amtDeci));
					}
				}
			}
		}
	}
	
	/**
	 * For recReg, payReg and arapAllo, sets the AI row's domAmt to amt times rate, rounded to the
	 * amount decimals of beId.
	 */
	private void afterAiFooterRate(long beId, String moduleName, SqlTable aiTable, int i){
		int amtDeci = MacUtil.getAmtDecimal(beId);
		if(MacUtil.isIn(moduleName, "recReg","payReg","arapAllo")){
			aiTable.setValue(i, "domAmt",  MathLib.round(aiTable.getDouble(i, "amt") * aiTable.getDouble(i, "rate"),amtDeci));
		}
	}
	
	/**
	 * Fills the AI row's domAmt from amt times rate only when its current value is zero or less,
	 * for recReg, payReg and arapAllo.
	 */
	private void recalAiFooterDomAmt(long beId, String moduleName, SqlTable aiTable, int i){
		int amtDeci = MacUtil.getAmtDecimal(beId);
		if(MacUtil.isIn(moduleName, "recReg","payReg", "arapAllo")){
			double domAmt = aiTable.getValueNum(i, "domAmt");
			if(domAmt <= 0){
				aiTable.setValue(i, "domAmt",  MathLib.round(aiTable.getDouble(i, "amt") * aiTable.getDouble(i, "rate"),amtDeci));
			}
		}
	}
	
	/**
	 * Export and import skip the same tables.
	 */
	public Set<String> getExportSkipTable(String moduleName, long beId){
		return getSkipTable(moduleName, beId);
	}
	
	public Set<String> getImportSkipTable(String moduleName, long beId){
		return getSkipTable(moduleName, beId);
	}
	
	/**
	 * For jl, the maininterco and intercot tables are skipped unless both the "x" flag and the
	 * enableAcMultiFlow plugin setting for beId are enabled. Every other module skips no table.
	 */
	private Set<String> getSkipTable(String moduleName, long beId) {
		Set<String> skipSet = new HashSet<String>();
		if(MacUtil.isIn(moduleName, "jl")){
			if(!SFUtil.isFlagEnable("x")
					|| !MacUtil.isBePluginSettingEnabled(beId, "enableAcMultiFlow")){
				skipSet.add("maininterco");
				skipSet.add("intercot");
			}
		}
		return skipSet;
	}
	
	/**
	 * Export starts from an empty map, so only the jl-specific columns can appear.
	 */
	public Map<String, Set<String>> getExportSkipColumn(String moduleName, long beId){
		Map<String, Set<String>> skipMap = new HashMap<String, Set<String>>();
		return getSkipColumn(moduleName, beId, skipMap);
	}
	
	/**
	 * For jl under the same condition as getSkipTable, skips the listed columns of the maint
	 * table. put replaces any set already stored for "maint". The given map is changed in place
	 * and also returned.
	 */
	private Map<String, Set<String>> getSkipColumn(String moduleName, long beId, Map<String, Set<String>> skipMap){
		if(MacUtil.isIn(moduleName, "jl")){
			if(!SFUtil.isFlagEnable("x")
					|| !MacUtil.isBePluginSettingEnabled(beId, "enableAcMultiFlow")){
				Set<String> skipSetM = new HashSet<String>();
				skipSetM.add("interVoucherType");
				skipSetM.add("multiFlowId");
				skipSetM.add("fromInterCoId");
				skipSetM.add("toInterCoId");
				skipSetM.add("toDate");
				skipSetM.add("toBeId");
				skipMap.put("maint", skipSetM);
			}
		}
		return skipMap;
	}
	
	/**
	 * Lists the data dictionary tables that can supply values to tableName within the flow of
	 * moduleName. For the flow's deposit-utilised table, these are each deposit-utilised module's
	 * invDepoSetFooter table, or its main table when it has none. For the module's own
	 * invDepoSetFooter table, these are the main tables of the flow's invoice and deposit modules.
	 * Entries flagged skipCommonUdfUpdateSetting and unknown modules are left out. An empty result
	 * is returned as null.
	 */
	public List<DdTable> getExtraTableSrc(String moduleName, String tableName){
		BsFlowAcc flow = BsFlowAccUtil.getBsFlowAcc(moduleName);
		if(flow == null){return null;}
		Module module = CawGlobal.getModule(moduleName);
		if(module == null){return null;}
		List<DdTable> results = ListLib.newList();
		if(tableName.equals(flow.getDepUtilisedTable())){
			for(String depModule:flow.getDepUtilisedList().keySet()){
				if(flow.getDepUtilisedList().get(depModule).isSkipCommonUdfUpdateSetting()){continue;}
				Module dModule = CawGlobal.getModule(depModule);
				if(dModule == null){continue;}
				if(dModule.getParam().containsKey("invDepoSetFooter")){
					results.add(CawGlobal.getDDTable(dModule.getParam().get("invDepoSetFooter")));
				}else{
					results.add(CawGlobal.getDDTable(dModule.getMainTable()));
				}
			}
		}else if(module.getParam().containsKey("invDepoSetFooter") 
				&& tableName.equals(module.getParam().get("invDepoSetFooter"))){
			for(String invModule:flow.getInvoiceList().keySet()){
				if(flow.getInvoiceList().get(invModule).isSkipCommonUdfUpdateSetting()){continue;}
				Module iModule = CawGlobal.getModule(invModule);
				if(iModule == null){continue;}
				results.add(CawGlobal.getDDTable(iModule.getMainTable()));
			}
			for(String depModule : flow.getDepositList().keySet()){
				if(flow.getDepositList().get(depModule).isSkipCommonUdfUpdateSetting()){continue;}
				Module dModule = CawGlobal.getModule(depModule);
				if(dModule == null){continue;}
				results.add(CawGlobal.getDDTable(dModule.getMainTable()));
			}
		}
		if(results.size() > 0){
			return results;
		}
		return null;
	}
	
	/**
	 * Reads the value of column ecol from source table etable for footer row row of tableName. The
	 * row's sTranType (with sTranId, and for deposit utilisation refType, sorId and lot)
	 * identifies the source record. Null is returned when the flow or module is unknown, the row
	 * is past the end, the entry is flagged to skip, etable is not the table the row's source
	 * uses, the column is not in the dictionary or no record matches.
	 */
	public Object getExtraTableSrcValue(String moduleName, String tableName, String etable, String ecol, SqlEntity entity, int row){
		BsFlowAcc flow = BsFlowAccUtil.getBsFlowAcc(moduleName);
		if(flow == null){return null;}
		Module module = CawGlobal.getModule(moduleName);
		if(module == null){return null;}
		SqlTable footerTable = entity.getData(tableName);
		if(footerTable.size() < row){return null;}
		if(tableName.equals(flow.getDepUtilisedTable())){
			String sTranType = footerTable.getValueStr(row, "sTranType");
			long sTranId = footerTable.getLong(row, "sTranId");
			String refType = footerTable.getValueStr(row, "refType");
			long sorId = footerTable.getLong(row, "sorId");
			String lot = footerTable.getValueStr(row, "lot");
			BsFlowAccDepUtilised item = flow.getDepUtilisedList().get(sTranType);
			if(item != null && item.isSkipCommonUdfUpdateSetting()){return null;}
			
			String chkTableName = "";
			Module srcModule = CawGlobal.getModule(sTranType);
			if(srcModule != null){
				if(srcModule.getParam().containsKey("invDepoSetFooter")){
					chkTableName = srcModule.getParam().get("invDepoSetFooter");
				}else{
					chkTableName = srcModule.getMainTable();
				}
			}
			// etable must be the same table getExtraTableSrc would pick for this row's source
			// module: its invDepoSetFooter table, or else its main table.
			if(!chkTableName.equals(etable)){return null;}
			DdTable ddTable = CawGlobal.getDDTable(chkTableName);
			if(ddTable == null){return null;}
			String fieldName = ecol;
			String lang = "";
			// A name with an underscore is split: the part before it must be a dictionary column,
			// and the value is read from the i18nField JSON under the full name. Example:
			// "desc_en" checks column desc and reads key "desc_en".
			if(fieldName.contains("_")){
				fieldName = ecol.split("_")[0];
				lang = ecol.split("_")[1];
			}
			if(!ddTable.getColumn().containsKey(fieldName)){
				return null;
			}
			StringBuilder sb = new StringBuilder();
			if(StringLib.isEmpty(lang)){
				sb.append(" select `"+ ecol +"` as ss");
			}else{
				sb.append(" select ifnull(json_unquote(json_extract(i18nField,'$.\""+ ecol +"\"')),'') as ss");
			}
			sb.append(" from " + chkTableName);
			// drIni and dpIni sources are matched on the table's own id. Other sources are matched
			// through footer lines of header sTranId that point at this row's refType, sorId and
			// lot, limited to deposit lines when a settleType column exists.
			if(MacUtil.isIn(sTranType,"drIni", "dpIni")){
				sb.append(" where id = " + sTranId);
			}else{
				sb.append(" where hId = "+ sTranId);
				if(ddTable.getColumn().containsKey("settleType")){
					sb.append(" and settleType = 'deposit'");
				}
				sb.append(" and sTranType = '" + StringLib.replaceSqlStr(refType) +"'");
				sb.append(" and sTranId = " + sorId);
				sb.append(" and lot = '" + StringLib.replaceSqlStr(lot) +"'");
			}
			SqlTable chkTable = CawDs.getResult(sb.toString());
			if(chkTable != null && chkTable.size() > 0){
				return chkTable.getValue(1, "ss");
			}
		}else if(module.getParam().containsKey("invDepoSetFooter")
				&& tableName.equals(module.getParam().get("invDepoSetFooter"))){
			String sTranType = footerTable.getValueStr(row, "sTranType");
			long sTranId = footerTable.getLong(row, "sTranId");
			String settleType  = footerTable.getValueStr(row, "settleType");
			// The row's settleType decides whether the deposit or the invoice list of the flow is
			// checked for the skip flag.
			if(settleType.equals(BsFlowAccUtil.DEPOSIT)){
				BsFlowAccDeposit item = flow.getDepositList().get(sTranType);
				if(item != null && item.isSkipCommonUdfUpdateSetting()){return null;}
			}else{
				BsFlowAccInvoice item = flow.getInvoiceList().get(sTranType);
				if(item != null && item.isSkipCommonUdfUpdateSetting()){return null;}
			}
			
			
			Module srcModule = CawGlobal.getModule(sTranType);
			if(srcModule == null){return null;}
			// Invoice and deposit sources are read from their main table, matched by id equal to
			// sTranId.
			if(!etable.equals(srcModule.getMainTable())){return null;}
			
			DdTable ddTable = CawGlobal.getDDTable(etable);
			if(ddTable == null){return null;}
			String fieldName = ecol;
			String lang = "";
			if(fieldName.contains("_")){
				fieldName = ecol.split("_")[0];
				lang = ecol.split("_")[1];
			}
			if(!ddTable.getColumn().containsKey(fieldName)){
				return null;
			}
			StringBuilder sb = new StringBuilder();
			if(StringLib.isEmpty(lang)){
				sb.append(" select `"+ ecol +"` as ss");
			}else{
				sb.append(" select ifnull(json_unquote(json_extract(i18nField,'$.\""+ ecol +"\"')),'') as ss");
			}
			sb.append(" from " + etable);
			sb.append(" where id = "+ sTranId);
			SqlTable chkTable = CawDs.getResult(sb.toString());
			if(chkTable != null && chkTable.size() > 0){
				return chkTable.getValue(1, "ss");
			}
		}
		return null;
	}

	/**
	 * Builds a short summary of a record for the workflow to-do widget from tDate, the customer or
	 * vendor name and the amount, joined with " / ". Parts whose columns or data are missing are
	 * left out. An empty string is returned for modules not matching "ce01_ac", unknown modules,
	 * modules not using be, modules whose skipFinanceWfTodoWidget param is true, or when the
	 * record is not found.
	 */
	public String getWfTodoWidgetExtendDesc(String moduleName, long recordId, long beId){
		String addMsg = "";
		if (!MacUtil.matchAppModule(moduleName, "ce01_ac")) {
			return addMsg;
		}
		Module module = CawGlobal.getModule(moduleName);
		if(module == null || !module.isUseBe()){return addMsg;}
		if(module.getParam().containsKey("skipFinanceWfTodoWidget") 
				&& ConvertLib.toBoolean(module.getParam().get("skipFinanceWfTodoWidget"))){
			return addMsg;
		}
		DdTable mTable = CawGlobal.getDDTable(module.getMainTable());
		if(mTable == null){
			return addMsg;
		}
		boolean incDate = false;
		boolean incAmt = false;
		boolean incAIType = false;
		// The selected columns depend on which exist in the main table's dictionary; AIType and
		// AIId are used only as a pair.
		String fields = "code";
		if(mTable.getColumn().containsKey("tDate")){
			fields += ",tDate";
			incDate = true;
		}
		if(mTable.getColumn().containsKey("AIType") && mTable.getColumn().containsKey("AIId")){
			fields += ",AIType,AIId";
			incAIType = true;
		}
		if(mTable.getColumn().containsKey("amt")){
			fields += ",amt";
			incAmt = true;
		}
		// With only code available there is nothing to summarise, so no query is run.
		if(!incAIType && !incDate && !incAmt){return addMsg;}
		StringBuilder sb = new StringBuilder();
		sb.append(" select "+fields);
		sb.append(" from "+ module.getMainTable());
		sb.append(" where id = "+ recordId);
		SqlTable chkTable = CawDs.getResult(sb.toString());
		if(chkTable != null && chkTable.size() > 0){
			addMsg = "";
			if(incDate){
				if(!StringLib.isEmpty(addMsg)){
					addMsg += " / ";
				}
				addMsg += DateLib.dateToString((Date)chkTable.getValue(1, "tDate"));
			}
			if(incAIType){
				String aiType = chkTable.getValueStr(1, "AIType");
				final long aiId = chkTable.getLong(1, "AIId");
				// A name is added only for AI types cus and ven with a nonzero AIId; an empty
				// description falls back to the record's code.
				if(aiId != 0 && MacUtil.isIn(aiType, "cus", "ven")){
					StLookupDto dto = StLookupLib.getDto(aiType, aiId);
					String cusName = dto.getDesc();
					if(StringLib.isEmpty(cusName)){
						cusName = dto.getCode();
					}
					if(!StringLib.isEmpty(addMsg)){
						addMsg += " / ";
					}
					addMsg += cusName;
				}
			}
			if(incAmt){
				double amt = chkTable.getDouble(1, "amt");
				if(!StringLib.isEmpty(addMsg)){
					addMsg += " / ";
				}
				// The amount is formatted to the amount decimals of beId.
				addMsg += MacUtil.jmisNumericToString(amt, MacUtil.getAmtDecimal(Long.valueOf(beId)));
			}else if("jl".equals(moduleName)){
				sb = new StringBuilder();
				sb.append(" select sum(domAmt) as amt");
				sb.append(" from t");
				sb.append(" where hId = "+ recordId);
				sb.append(" and c_d = -1");
				chkTable = CawDs.getResult(sb.toString());
				if(chkTable != null && chkTable.size() > 0) {
					double amt = chkTable.getDouble(1, "amt");
					if (!StringLib.isEmpty(addMsg)) {
						addMsg += " / ";
					}
					addMsg += MacUtil.jmisNumericToString(amt, MacUtil.getAmtDecimal(Long.valueOf(beId)));
				}
			}

		}
		return addMsg;
	}

}
