/*
 * Answers finance questions for one business entity (beId) from settings tables held in CawCache,
 * and builds SQL text, lot codes, grouped balances and default report dates from them. Setting
 * readers mostly read row 1 of a cached SqlTable and fall back to a fixed default when the cache
 * entry is missing or empty. The batch-number SQL builders emit statements only when batch-number
 * control is on and the module counts as an accounting module (see checkAccountingModule);
 * otherwise they return an empty string, which adds nothing when appended to other SQL. The
 * report-date helpers fill only the dates a report does not show to the user, through getCalcDate,
 * with a fixed fallback for each date.
 */
package com.zaldator.erp.ac.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.DatePattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.pattern.TextPattern;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udf.FormulaLib;
import com.zaldator.erp.ac.share.data.ireport.acrep.AcRepJrDto;
import com.zaldator.erp.ac.share.data.ireport.acrepcn.AcRepcnJrDto;
import com.zaldator.erp.ac.share.data.ireport.cmon.CmonJrDto;
import com.zaldator.erp.ac.share.interfaces.local.ArLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.ehcache.Ehcache;

/**
 * Holds only static helpers and no state; everything shared lives in CawCache under keys such as
 * "ac_financeSetting", "ac_voucherGenerationRule", "erp_accPrdSetting", "moduleCache" and
 * "ddCache".
 */
public class FinanceUtil {
	/**
	 * The cached value for a beId is a list of tables whose position gives its name: index 0
	 * becomes "financefile" and index 1 "finfooter"; any further entries are dropped. A new map is
	 * built on each call, and null means nothing is cached for this beId.
	 */
	public static Map<String, SqlTable> getFinanceSetting(Long beId) {
		Object setting = CawCache.getObject("ac_financeSetting", beId);
		if (setting != null) {
			List<SqlTable> cacheList  = (List<SqlTable>)setting;
			Map<String, SqlTable> cacheMap = new HashMap<String, SqlTable>();
			int count = 0;
			for (SqlTable table : cacheList) {
				String tableName = "";
				switch (count) {
				case 0: tableName = "financefile"; break;
				case 1: tableName = "finfooter"; break;
				default: break;
				}
				if (!StringLib.isEmpty(tableName)) {
					cacheMap.put(tableName, table);
				}
				count++;
			}
			return cacheMap;
		}
		return null;
	}
	/**
	 * Looks up the cached AI field definition by name; when the "erp_extAICodeConfig" cache is
	 * absent or has no entry for the name, it logs an error and returns null.
	 */
	public static com.zaldator.erp.ac.share.meta.extaicodeconfig.AIField getAIField(String name) {
		if (CawCache.isCacheExist("erp_extAICodeConfig")) {
			com.zaldator.erp.ac.share.meta.extaicodeconfig.AIField field = (com.zaldator.erp.ac.share.meta.extaicodeconfig.AIField) CawCache.getObject("erp_extAICodeConfig", name);
			if (field != null) {
				return field;
			}
		}
		CawLog.error("cannot find AIField for extAICodeConfig.xml");
		
		
		return null;
	}
	
	/**
	 * Returns the "financefile" table, the one most other readers here take row 1 from; null when
	 * no setting is cached for the entity.
	 */
	public static SqlTable getFinanceSettingData(Long beId) {
		Map<String, SqlTable> setting = getFinanceSetting(beId);
		if (setting != null) {
			return setting.get("financefile");
		}
		return null;
	}
	/**
	 * Returns the "finfooter" table, which has one row per module; null when no setting is cached.
	 */
	public static SqlTable getFinanceFooterSetting(Long beId) {
		Map<String, SqlTable> setting = getFinanceSetting(beId);
		if (setting != null) {
			return setting.get("finfooter");
		}
		return null;
	}
	
	/**
	 * 返回模块在财务分录设置中的 replaceFooterFields 设定，未设置时返回false
	 * @param beId
	 * @param moduleName
	 * @return
	 */
	public static boolean needRelpaceFieldsFromHeaderToFooters(long beId ,String moduleName){
		// False is kept when the footer table is missing or empty or no row names this module.
		boolean need = false;
		SqlTable finfooter = FinanceUtil.getFinanceFooterSetting(beId);
		if(finfooter != null && finfooter.size() > 0){
			// Rows are scanned in order and the first row whose module matches decides; later rows
			// for the same module are never read.
			for(int i:finfooter){
				if(finfooter.getValueStr(i, "module").equals(moduleName)){
					need =finfooter.getBoolean(i, "replaceFooterFields");
					break;
				}
			}
		}
		
		
		
		return need;
	}
	
	
	/**
	 * The cached list for one rule id holds three tables in a fixed order that the three getters
	 * below depend on: main table at index 0, rule table at 1, field mapping at 2. Null when the
	 * id is not cached.
	 */
	public static List<SqlTable> getVoucherRuleSetting(Long Id){		
		return (List<SqlTable>) CawCache.getObject("ac_voucherGenerationRule",Id);		
	}
	public static SqlTable getVoucherRuleMainTable(Long Id){
		List<SqlTable> accdf = getVoucherRuleSetting(Id);
		if(accdf !=null){
			return accdf.get(0);			
		}
		return null;
	}
	public static SqlTable getVoucherRuleTable(Long Id){
		List<SqlTable> accdf = getVoucherRuleSetting(Id);
		if(accdf !=null){		
			return accdf.get(1);			
		}
		return null;
	}
	public static SqlTable getVoucherRuleFieldMappingTable(Long Id){
		List<SqlTable> accdf = getVoucherRuleSetting(Id);
		if(accdf !=null){
			return accdf.get(2);			
		}
		return null;
	}
	


	/**
	 * Returns a new table with the same structure as the cached flow-source setting, holding
	 * copies of only the rows whose module equals srcModule. With no matching rows the result is
	 * an empty table, not null; null only when nothing or an empty table is cached for the beId.
	 */
	public static SqlTable getBsFlowSrcSetting(Long beId, String srcModule){
		SqlTable bsFlowSrcSetting = (SqlTable) CawCache.getObject("ac_bsFlowSrcSetting",beId);
		
		if(bsFlowSrcSetting != null && bsFlowSrcSetting.size()>0){
			SqlTable setting = bsFlowSrcSetting.genEmptyTable();
			// SqlTable rows are numbered from 1, so the loop runs from 1 up to and including
			// size().
			for(int rec =1; rec<=bsFlowSrcSetting.size();rec++){
				if(bsFlowSrcSetting.getValueStr(rec, "module").equals(srcModule)){
					SqlTableLib.copyRow(rec, bsFlowSrcSetting, setting);
				}
				
			}
			return setting;		
		}
		return null;
	}

	/**
	 * The module param "remarkFooter" wins over "remTable" when both are set; an unknown module or
	 * one with neither param gives an empty string.
	 */
	public static String getRemTable(String moduleName) {
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && module.getParam().containsKey("remarkFooter")) {
			return ConvertLib.toString(module.getParam().get("remarkFooter"));
		} else if (module != null && module.getParam().containsKey("remTable")) {
			return ConvertLib.toString(module.getParam().get("remTable"));
		} else {
			return "";
		}
	}

	/**
	 * The listed journal, revaluation and budget modules count as accounting modules without any
	 * lookup; every other module counts only if its flow-source setting marks it as posting.
	 */
	public static boolean checkAccountingModule(long beId, String moduleName) {
		if (MacUtil.isIn(moduleName, new String[]{"jl","viewJl","extjl","viewExtJl","reRate","reRateNon", "acBudget"})) {
			return true;
		}else{
			return checkPostingModule(beId,moduleName);
		}
	}
	
	/**
	 * Reads "isPosting" from the first row of the module's flow-source setting, so duplicated
	 * module rows after the first are ignored; false when the module has no row.
	 */
	public static boolean checkPostingModule(long beId, String moduleName) {
		boolean status = false;
		SqlTable setting = getBsFlowSrcSetting(beId, moduleName);
		if(setting !=null && setting.size() > 0){		
			status = setting.getBoolean(1, "isPosting");
		}
		return status;
	}

	/**
	 * 执行outstanding invoice depostit 的方法用
	 * 
	 * @param param
	 * @return
	 */
	public static List<String> getDepoAppliedTableName(String param){
		// Only "arDepoFooter" and "apDepoFooter" are recognised; any other value, including null,
		// gives null.
		if("arDepoFooter".equals(param)){
			return getARDepoAppliedTableName();
		}else if("apDepoFooter".equals(param)){
			return getAPDepoAppliedTableName();
		}
		return null;		
	}
	
	/**
	 * Walks every key in the module cache and collects the "arDepoFooter" param of each module
	 * that has it, so the list order follows the cache key order. Keys whose module is no longer
	 * cached are skipped.
	 */
	public static List<String> getARDepoAppliedTableName(){
		
		List<String> depoTableList = new ArrayList<>();
		List moduleList = CawCache.getCache("moduleCache").getKeys();
		Module module = null;
		String myModule = "";
		for(Object name: moduleList) {;
			myModule = ConvertLib.toString(name);
			module = (Module)CawCache.getObject("moduleCache", myModule);
			if(module!=null && module.getParam().containsKey("arDepoFooter")){
				depoTableList.add(module.getParam().get("arDepoFooter"));
			}
		}
		return depoTableList;
	}
	
	/**
	 * Same scan as getARDepoAppliedTableName but for the "apDepoFooter" param.
	 */
	public static List<String> getAPDepoAppliedTableName(){
		
		List<String> depoTableList = new ArrayList<>();
		List moduleList = CawCache.getCache("moduleCache").getKeys();
		Module module = null;
		String myModule = "";
		for(Object name: moduleList) {;
			myModule = ConvertLib.toString(name);
			module = (Module)CawCache.getObject("moduleCache", myModule);
			if(module!=null && module.getParam().containsKey("apDepoFooter")){
				depoTableList.add(module.getParam().get("apDepoFooter"));
			}
		}
		return depoTableList;
	}
	

	
    /**
     * Sorts the given table in place and returns the same instance. Keys in order: the configured
     * priority field, then sTranCode ascending, then lot ascending. Example: a setting of tDate
     * with order "desc" sorts by tDate descending, then sTranCode, then lot.
     */
    public static SqlTable defSortOutInvoDepo(Long beId, SqlTable outstandingInvoice) {
		
		List<SortField> sortFields = ListLib.newList();
		sortFields.add(getOutInvoDepoSortField(beId));
		//二次默认排序
		if(sortFields.size() > 0 && sortFields.get(0) != null){
			
			// Adds sTranCode as a tie-breaker only when it is not already the primary key, so it
			// never appears twice in the sort list.
			if(!sortFields.get(0).getFieldName().equals("sTranCode")){
				SortField invoiceNo = new SortField();
				invoiceNo.setFieldName("sTranCode");
				invoiceNo.setAscending(true);
				sortFields.add(invoiceNo);
			}
		}
 
		//根据lot 排序
		SortField lot = new SortField();
		lot.setFieldName("lot");
		lot.setAscending(true);
		sortFields.add(lot);
		
		SqlTableLib.sort(sortFields, outstandingInvoice);
		return outstandingInvoice;
	}	   

    /**
     * Defaults to tDate ascending. A beId of 0 skips the settings lookup. When settings exist, the
     * field comes from "outstandSortSetting", and any order value other than exactly "desc"
     * (including empty) gives ascending.
     */
    public static SortField getOutInvoDepoSortField(Long beId) {
		String fieldName = "tDate";
		Boolean isAsc = true;
		
		if (beId != 0) {
			SqlTable financeData = getFinanceSettingData(beId);
			if(financeData!=null && financeData.size() > 0) {
				fieldName = financeData.getString(1, "outstandSortSetting");
				isAsc = !"desc".equals(financeData.getString(1, "outstandOrderSetting"));
			}
		}
		SortField prioritySort = new SortField();
		prioritySort.setFieldName(fieldName);
		prioritySort.setAscending(isAsc);
		
		return prioritySort;
	}
    
	/**
	 * Lists which enabled period kinds ("monthly", "weekly") have no id in row 1 of accPrd. A
	 * missing or empty accPrd reports both names whatever the enable flags say. Both kinds count
	 * as enabled unless the cached "erp_accPrdSetting" for the beId says otherwise.
	 */
	public static List<String> notExistsPeriod(Long beId, SqlTable accPrd) {
		Boolean monthlyEnable = true;
		Boolean weeklyEnable = true;
		List<String> result = new ArrayList<>();
		if(accPrd == null || accPrd.size() == 0) {
			result.add("monthly");
			result.add("weekly");
			return result;
		}
		
		
		if(CawCache.isCacheExist("erp_accPrdSetting") && CawCache.getObject("erp_accPrdSetting", beId) != null) {
			SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
			monthlyEnable = accPrdSetting.getBoolean(1, "monthlyEnable");
			weeklyEnable = accPrdSetting.getBoolean(1, "weeklyEnable");
		}
		
		
		if (monthlyEnable && accPrd.getLong(1, "monthlyPeriodId") == 0) {
			result.add("monthly");
		}
		
		if (weeklyEnable && accPrd.getLong(1, "weeklyPeriodId") == 0) {
			result.add("weekly");
		}
		return result;
	}
	
	public static String getAccPrdMissingError(List<String> notExistsPeriods) {
		return  CawGlobal.getMess("ce01_core.invalidAccPeriod");
	}
	
	/**
	 * Uses the same enable flags and zero-id test as notExistsPeriod but answers with one boolean:
	 * true only when every enabled kind has a non-zero period id. With both kinds disabled, any
	 * non-empty accPrd passes.
	 */
	public static boolean isEnablePeriodExists(Long beId, SqlTable accPrd) {
		Boolean monthlyEnable = true;
		Boolean weeklyEnable = true;
		if(accPrd == null || accPrd.size() == 0) {
			return false;
		}
		
		
		
		if(CawCache.isCacheExist("erp_accPrdSetting") && CawCache.getObject("erp_accPrdSetting", beId) != null) {
			SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
			monthlyEnable = accPrdSetting.getBoolean(1, "monthlyEnable");
			weeklyEnable = accPrdSetting.getBoolean(1, "weeklyEnable");
		}
		
		
		if (monthlyEnable && accPrd.getLong(1, "monthlyPeriodId") == 0) {
			return false;
		}
		
		if (weeklyEnable && accPrd.getLong(1, "weeklyPeriodId") == 0) {
			return false;
		}
		return true;
		
		
	}
	/**
	 * Writes period ids into one row of targetTable, only for enabled kinds and only when the
	 * given id is non-zero, so a zero id leaves the row's existing value untouched. Both kinds
	 * default to enabled when no period setting is cached.
	 */
	public static void assignEnabledPeriodId(SqlTable targetTable, Integer rowIndex, Long beId, Long monthlyPeriodId, Long weeklyPeriodId) {
		
		Boolean monthlyEnable = true;
		Boolean weeklyEnable = true;
		if(CawCache.isCacheExist("erp_accPrdSetting") && CawCache.getObject("erp_accPrdSetting", beId) != null) {
			SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
			monthlyEnable = accPrdSetting.getBoolean(1, "monthlyEnable");
			weeklyEnable = accPrdSetting.getBoolean(1, "weeklyEnable");
		}
		if (!monthlyEnable && !weeklyEnable) {
			return;
		}
		
		// rowIndex is 1-based; a row beyond the table's size, or a null table, makes the call a
		// no-op instead of writing out of range.
		if (targetTable == null || targetTable.size() < rowIndex) {
			return;
		}
		
		if (monthlyEnable && monthlyPeriodId != 0) {
			targetTable.setLong(rowIndex, "monthlyPeriodId", monthlyPeriodId);
		}
		
		if (weeklyEnable && weeklyPeriodId != 0) {
			targetTable.setLong(rowIndex, "weeklyPeriodId", weeklyPeriodId);
		}
		
	}
	
	/**
	 * Maps the stock flag to the voucher-rule module name: true gives "accDFS", false gives
	 * "accDF".
	 */
	@Deprecated
	public static boolean isVoucherRuleSaved(Long beId, String module, boolean isStock) {
		String accdfModule = isStock ? "accDFS" : "accDF";
		return isVoucherRuleSaved(beId, module, accdfModule);
	}
	
	/**
	 * The cache key joins the three parts with "^v^", for example beId 5, module "arTran" and
	 * "accDF" give "5^v^arTran^v^accDF". The result is true only when that key holds a non-empty
	 * set of rule ids.
	 */
	public static boolean isVoucherRuleSaved(Long beId, String module, String accdfModule) {
		boolean status = false;
		String key = beId + "^v^" + module + "^v^" + accdfModule;
		Set<Long> ruleSet = (Set<Long>)CawCache.getObject("ac_voucherGenerationRuleSet", key);
		if (ruleSet != null && ruleSet.size() > 0) {
			status = true;
		}
		
		return status;
	}
	
	/**
	 * Same stock-flag mapping as the deprecated isVoucherRuleSaved: true gives "accDFS", false
	 * gives "accDF".
	 */
	@Deprecated
	public static boolean isEffVoucherRuleSaved(Long beId, String module,Date tDate, boolean isStock) {
		String accdfModule = isStock ? "accDFS" : "accDF";
		return isEffVoucherRuleSaved(beId, module, tDate, accdfModule);
	}
	

	
	/**
	 * Scans every cached voucher rule and stops at the first whose main row matches the entity,
	 * module and ce01Module and whose tDate..expDate range contains the given date. Both ends are
	 * inclusive: a date equal to expDate compares as 0 and still matches. The cost grows with the
	 * number of cached rules.
	 */
	public static boolean isEffVoucherRuleSaved(Long beId, String module,Date tDate, String accdfModule) {
		boolean status = false;
		List<Long> keyList = CawCache.getCache("ac_voucherGenerationRule").getKeys();
		for(Long key: keyList) {
			List<SqlTable> accdf = (List<SqlTable>) CawCache.getObject("ac_voucherGenerationRule",key);
			// Keys can outlive their value in the cache, so a null entry is skipped rather than
			// read.
			if(accdf==null)continue;
			SqlTable mainaccdf = accdf.get(0);
			Date accDfTDate = (Date)mainaccdf.getValue(1,"tDate");
			Date accDfExpDate = (Date)mainaccdf.getValue(1,"expDate");
			if(mainaccdf.getLong(1,"beId") == beId&&mainaccdf.getValueStr(1, "module").equals(module)
					&& accdfModule.equals(mainaccdf.getValueStr(1, "ce01Module"))
			&& (tDate.compareTo(accDfTDate)>=0)&& (tDate.compareTo(accDfExpDate)<=0)){
				status = true;
				break;
			}		
			
			
		}
		
		return status;
	}
	/**
	 * Splits a comma-separated list into a one-column "sTranType" table, one row per item, and
	 * serialises it with MacXMLUtil. Example: "arTran,apTran" gives two rows. Items are not
	 * trimmed, so spaces after commas stay in the values.
	 */
	public static String getsTranTypeXMLString(String sTranType) {
		SqlTable tempsTranTypeTable = new SqlTable();
		tempsTranTypeTable.addField(new SqlTableField("sTranType", String.class));
		String[] sTranTypeList = sTranType.split(",");
		int rec = 0;
		for (String type : sTranTypeList) {
			rec = tempsTranTypeTable.addRow();
			tempsTranTypeTable.setString(rec, "sTranType", type);
		}
		if (tempsTranTypeTable != null && tempsTranTypeTable.size()>0) {
			return MacXMLUtil.buildXmlString(tempsTranTypeTable, new String[]{"sTranType"}, new String[]{"sTranType"});
		}
		return "";
	}
	
	/**
	 * Collects modules that own at least one dictionary table carrying every AI column from AI1 up
	 * to AI<numAICode>. The fixed exclude list is skipped by name, and a module is added at most
	 * once because the table loop stops at its first qualifying table.
	 */
	public static List<Module> getAICodeModuleList() {
		List<Module> result = new ArrayList<>();
		Ehcache moduleCache = CawCache.getCache("moduleCache");
		List<String> excludeList = new ArrayList<>();
		excludeList.add("viewJl");
		excludeList.add("multiPay");
		excludeList.add("multiRec");
		excludeList.add("reRate");
		excludeList.add("reRateNon");
		excludeList.add("extAccountBal");
		excludeList.add("account");
		for (final Object obKey : moduleCache.getKeys()) {
			String moduleName = (String)obKey;
			Module module = (Module)CawCache.getObject("moduleCache", moduleName);
			if (module == null) {continue;}
			if (excludeList.contains(moduleName)) {continue;}
			if (module.getTable() == null) {continue;}
			for (String tableCode : module.getTable().keySet()) {
				DdTable table = (DdTable)CawCache.getObject("ddCache", tableCode);
				if (table == null || table.getColumn() == null) {continue;} 
				boolean hasAllAICode = true;
				// A single missing AI column disqualifies the table; the check stops at the first
				// gap.
				for(int i=1; i<=ErpStaticVar.AICode.numAICode; i++) {
					if(!table.getColumn().containsKey("AI" + i)) {
						hasAllAICode = false;
						break;
					}
				}
				if (hasAllAICode) {
					result.add(module);
					break;
				}
			}
		}
		return result;
	}
	
	public static boolean isEnabledBatchNo(long beId) {
		return MacUtil.isBePluginSettingEnabled(beId, "enableBatchNoControl");
	}
	
	/**
	 * Governance counts as on only when batch-number control itself is also enabled.
	 */
	public static boolean isEnabledBatchNoGovern(long beId) {
		return MacUtil.isBePluginSettingEnabled(beId, "enableBatchNoControl")
			&& MacUtil.isBePluginSettingEnabled(beId, "batchNoGovern");
	}
	
	public static boolean isEnabledOtherARAP(long beId) {
		return MacUtil.isBePluginSettingEnabled(beId, "enableOtherArAp");
	}
	
	/**
	 * Reads the same plugin flag as isEnabledAcMultiFlow, so both always give the same answer.
	 */
	@Deprecated
	public static boolean isEnabledJlMultiFlow(Long beId) {
		return MacUtil.isBePluginSettingEnabled(beId, "enableAcMultiFlow");
	}
	
	public static boolean isEnabledAcMultiFlow(Long beId) {
		return MacUtil.isBePluginSettingEnabled(beId, "enableAcMultiFlow");
	}
	
	/**
	 * Returns "reverseCodeRule" from row 1 of the finance file, or an empty string when no finance
	 * file is cached.
	 */
	public static String getReverseCodeRule(long beId) {
		String reverseCodeRule = "";
		SqlTable financeFile = FinanceUtil.getFinanceSettingData(beId);
    	if (financeFile != null && financeFile.size() > 0) {
    		reverseCodeRule = financeFile.getString(1, "reverseCodeRule");
    	}
    	return reverseCodeRule;
	}
	
	/**
	 * Returns "reverseCodeSuffix" from row 1 of the finance file, or an empty string when no
	 * finance file is cached.
	 */
	public static String getReverseCodeSuffix(long beId) {
		String reverseCodeSuffix = "";
		SqlTable financeFile = FinanceUtil.getFinanceSettingData(beId);
    	if (financeFile != null && financeFile.size() > 0) {
    		reverseCodeSuffix = financeFile.getString(1, "reverseCodeSuffix");
    	}
    	return reverseCodeSuffix;
	}
	
	/**
	 * Defaults to true when no finance file is cached; otherwise the stored flag, which may be
	 * false.
	 */
	public static boolean getReverseNegAmt(long beId) {
		boolean reverseNegAmt = true;
		SqlTable financeFile = FinanceUtil.getFinanceSettingData(beId);
    	if (financeFile != null && financeFile.size() > 0) {
    		reverseNegAmt = financeFile.getBoolean(1 , "reverseNegAmt");
    	}
    	return reverseNegAmt;
	}
	
	/**
	 * Emits one UPDATE ending in a semicolon that sets postStatus to 'Y' when posting and 'N'
	 * otherwise, for the batch row of this module and transaction header id.
	 */
	public static String genUpdateBatchNoPostStatusSql(long beId, String moduleName, long tranId, boolean isPost) {
		if (!isEnabledBatchNo(beId) || !checkAccountingModule(beId, moduleName)) {return "";}
		StringBuffer sb1 = new StringBuffer();
		sb1.append(" update batchnomanagement as a");
		sb1.append(" set a.postStatus = '" + (isPost ? "Y" : "N") + "'");
		sb1.append(" where ");
		sb1.append(" a.beId = " + beId); 
		sb1.append(" and a.fromModule = '" + moduleName + "'");
		sb1.append(" and a.hId = " + tranId + ";");
		return sb1.toString();
	}
	
	/**
	 * A non-blank batch number updates the code of the existing batch row; a blank one deletes
	 * that row instead. With updateJl the journal header in maint for the same source transaction
	 * also gets the new batch number and its irev is raised by one.
	 */
	public static String genUpdateBatchNoSql(long beId, String moduleName, long tranId, String batchNo, boolean updateJl) {
		if (!isEnabledBatchNo(beId) || !checkAccountingModule(beId, moduleName)) {return "";}
		StringBuffer sb1 = new StringBuffer();
		// Single quotes are doubled so the value stays one SQL string literal, for example AB'1
		// becomes AB''1.
		String myBatchNo = batchNo.replace("'", "''");
		if (!StringLib.isEmpty(batchNo.trim())) {
			sb1.append(" UPDATE batchnomanagement AS a");
			sb1.append(" SET a.code = '" + myBatchNo + "'");
			sb1.append(" WHERE ");
			sb1.append(" a.beId = " + beId);
			sb1.append(" AND a.fromModule = '" + moduleName + "'");
			sb1.append(" AND a.hId = " + tranId + "; ");
		} else {
			sb1.append(" DELETE FROM batchnomanagement ");
			sb1.append(" WHERE ");
			sb1.append(" beId = " + beId);
			sb1.append(" AND fromModule = '" + moduleName + "'");
			sb1.append(" AND hId = " + tranId + "; ");
		}
		
		if (updateJl) {
			sb1.append(" UPDATE maint AS a");
			sb1.append(" SET a.batchNo = '" + myBatchNo + "', irev = irev + 1");
			sb1.append(" WHERE ");
			sb1.append(" a.beId = " + beId);
			sb1.append(" AND a.ce01Module = '" + moduleName + "'");
			sb1.append(" AND a.sTranId = " + tranId + "; ");
		}
		return sb1.toString();
	}
	
	/**
	 * Inserts a new batch row with postStatus 'N' only when the batch number is non-blank. The
	 * maint update under updateJl is emitted even for a blank number, which then sets maint's
	 * batchNo to ''.
	 */
	public static String genInsertBatchNoSql(long beId, String moduleName, long tranId, String batchNo, boolean updateJl) {
		if (!isEnabledBatchNo(beId) || !checkAccountingModule(beId, moduleName)) {return "";}
		StringBuffer sb1 = new StringBuffer();
		String myBatchNo = batchNo.replace("'", "''"); 
		if (!StringLib.isEmpty(myBatchNo.trim())) {
			sb1.append(" INSERT INTO batchnomanagement ");
			sb1.append(" (beId, code, fromModule, hId, postStatus) ");
			sb1.append(" VALUES (");
			sb1.append(" " + beId + ", ");
			sb1.append(" '" + myBatchNo + "', ");
			sb1.append(" '" + moduleName + "', ");
			sb1.append(" " + tranId + ", ");
			sb1.append(" 'N' ); ");
		}
		
		if (updateJl) {
			sb1.append(" UPDATE maint AS a");
			sb1.append(" SET a.batchNo = '" + myBatchNo + "', irev = irev + 1");
			sb1.append(" WHERE ");
			sb1.append(" a.beId = " + beId);
			sb1.append(" AND a.ce01Module = '" + moduleName + "'");
			sb1.append(" AND a.sTranId = " + tranId + "; ");
		}
		return sb1.toString();
	}
	
	/**
	 * Updates the batch number on the module's own main table, matched by its id, rather than on
	 * batchnomanagement. Returns an empty string when the module has no main table or that table's
	 * dictionary entry has no batchNo column.
	 */
	public static String genUpdateTranBatchNoSql(long beId, String moduleName, long tranId, String batchNo) {
		if (!isEnabledBatchNo(beId) || !checkAccountingModule(beId, moduleName)) {return "";}
		Module module = CawGlobal.getModule(moduleName);
		if (module == null || StringLib.isEmpty(module.getMainTable())) {
			return "";
		}
		String mainTableName = module.getMainTable();
		DdTable ddTable = CawGlobal.getDDTable(mainTableName);
		if (ddTable == null || !ddTable.getColumn().containsKey("batchNo")) {
			return "";
		}
		// A null batch number gives myBatchNo empty, which clears the stored batch number.
		String myBatchNo = batchNo == null ? "" : batchNo.replace("'", "''");
		StringBuffer sb1 = new StringBuffer();
		sb1.append(" UPDATE " + mainTableName + " AS a") ;
		sb1.append(" SET a.batchNo = '" + myBatchNo + "', irev = irev + 1 ");
		sb1.append(" WHERE ");
		sb1.append(" a.beId = " + beId);
		sb1.append(" AND a.ce01Module = '" + moduleName + "'");
		sb1.append(" AND a.id = " + tranId + "; ");
		return sb1.toString();
	}
	
	/**
	 * Maps each accounting module name to its localized caption. Each key runs through
	 * checkAccountingModule, so non-journal modules cost one flow-source cache lookup apiece;
	 * modules missing from the cache are left out.
	 */
	public static Map<String, String> getAccountModule(long beId) {
		Map<String, String> accModuleMap = new HashMap<>();
		List<Object> moduleList = CawCache.getCache("moduleCache").getKeys();
		
		for(Object name: moduleList) {
			String moduleName = ConvertLib.toString(name);
			if (!checkAccountingModule(beId, moduleName)) {
				continue;
			}
			Module module = (Module)CawCache.getObject("moduleCache", moduleName);
			if (module != null) {
				accModuleMap.put(moduleName, CawGlobal.getMess(module.getMess()));
			}
		}
		return accModuleMap;
	}
	
	/**
	 * Picks the next deposit lot for footer row rowIndex from the lots already used by other rows
	 * whose chkFields values all equal those of rowIndex. Used lots are split into letter-only
	 * codes and all others, and the highest is tracked. With no used lot, the start value comes
	 * from the finance setting for receipt or payment modules, or "A", and is used as is.
	 * Otherwise the next free code follows the highest one. The result is trimmed, written to the
	 * row when lotField exists, and returned.
	 */
	public static String generateDepoLot(String module, Long beId, int rowIndex, SqlTable footer, String[] emptyField, String lotField, String[] chkFields) {
		String mylot = "";
		ArrayList<String> charLot = new ArrayList<>();
		ArrayList<String> numLot = new ArrayList<>();
		
		Pattern charP = Pattern.compile("[A-Z]+");
		Pattern numP = Pattern.compile("\\d+");
		boolean calclot = true;
		List<String> emptyFields = null;
		if(!ListLib.isEmptyArray(emptyField)) {
			emptyFields = Arrays.asList(emptyField);
		}
		
		for(int i = 1; i<=footer.size(); i++) {
			calclot = true;
			// When emptyField is given, another row that is not empty in those fields is left out
			// of the lot scan; the current row itself is never compared with itself.
			if(emptyFields != null && rowIndex != i && !SqlTableLib.isEmptyRow(footer, i, emptyFields))
				calclot = false;
			else if(calclot && rowIndex != i) {
				boolean isMatch = true;
				for(String chkField : chkFields) {
					if(!footer.getValueStr(rowIndex, chkField).equals(footer.getValueStr(i, chkField))) {
						isMatch = false;
						break;
					}
				}
				if(isMatch) {
					String lot = footer.getValueStr(i, lotField);
					lot = lot == null?"":lot;
					if(!StringLib.isEmpty(lot)) {
						// matches() needs the whole lot to be uppercase letters; any other
						// non-blank lot, for example "07" or "a1", goes into the numeric list.
						Matcher m = charP.matcher(lot);
						if(m.matches()) {
							charLot.add(lot);
						}
						else {
							numLot.add(lot);
						}
					}
					// Left-padding both values to width 2 ranks lots by length first and then by
					// character, so "Z" becomes " Z" and ranks below "AA", and "9" becomes " 9"
					// and ranks below "10".
					if(StringLib.padl(mylot, 2, ' ').compareTo(StringLib.padl(lot, 2, ' ')) < 0) {
						mylot = lot;
					}
					
				}
			}
		}
		
		if(mylot.equals("")) {
			if(MacUtil.isIn(module, new String[]{"recReg", "multiRec"})) {
					SqlTable data = getFinanceSettingData(beId);
					if(data!=null&&data.isFieldExist("depoRecLotFormat"))
						mylot = data.getString(1, "depoRecLotFormat");
					else
						mylot = "A";				
			}
			else if(MacUtil.isIn(module, new String[]{"payReg", "multiPay"})) {
					SqlTable data = getFinanceSettingData(beId);
					if(data!=null&&data.isFieldExist("depoPayLotFormat"))
						mylot = data.getString(1, "depoPayLotFormat");
					else
						mylot = "A";
			}
			else
				mylot = "A";
		}
		else {
			// has_char stays true while fewer than 702 letter lots are in use and has_num while
			// fewer than 100 numeric lots are; when both limits are reached the lot is left blank.
			boolean has_char = charLot.size() < 702;
			boolean has_num = numLot.size() < 100;
			if(!has_char && !has_num) {
				mylot = "";
			}
			else {
				Matcher m = charP.matcher(mylot);
				if(has_char && (m.matches() ||!has_num)) { // either has char only or have both, default char first in sorting
					if(!m.matches()) {
						mylot = "A";
					}
					// Steps through genCharLot until a code not yet used is found. Example: used
					// lots A and B give highest "B", then "C".
					while(charLot.contains(mylot)) {
						mylot = FinanceUtil.genCharLot(mylot);
					}										
				}
				else if(has_num) {
					// If the highest lot is not all digits, counting restarts at "0" before
					// skipping over used numeric lots.
					m = numP.matcher(mylot);
					if(!m.matches()) {
						mylot = "0";
					}
					while(numLot.contains(mylot)) {
						mylot = FinanceUtil.genNumLot(mylot);
					}	
				}
				
			}
		}
		
		if(footer.isFieldExist(lotField)) {
			footer.setString(rowIndex, lotField, mylot.trim());
		}
		
		return mylot.trim();
	}
	
	/**
	 * Gives the next letter code in the order A..Z, AA..ZZ, then back to A; blank input gives "A".
	 * Only the first two characters take part. Examples: "C" gives "D", "Z" gives "AA", "AZ" gives
	 * "BA", "ZZ" gives "A".
	 */
	public static String genCharLot(String lot) {
		String mylot = "";
		
		if(lot.trim().isEmpty()) {
			mylot = "A";
		}
		else {
			
			// Right-padding to width 2 lets a one-letter code be read as a letter followed by a
			// space, which the branches below test for.
			mylot = StringLib.padr(lot, 2, ' ');
			
			char ascvalue1 = mylot.charAt(0);
			char ascvalue2 = mylot.charAt(1);
			
		    if ((ascvalue1>= 'A') && (ascvalue1<'Z') && (ascvalue2 == ' ' )) {
		    	ascvalue1 = (char) (ascvalue1 + 1);
		    }
		    else if((ascvalue1 == 'Z')&& (ascvalue2 == ' ')) {
		    	ascvalue1 = 'A'; ascvalue2 = 'A';
		    }
		    else if((ascvalue1>= 'A') && (ascvalue1<='Z')&&(ascvalue2 != ' ')&&(ascvalue2< 'Z')) {
		    	ascvalue2 =(char) (ascvalue2 + 1); 
		    }
		    else if((ascvalue1>= 'A') && (ascvalue1<'Z') && (ascvalue2 != ' ')&&(ascvalue2 == 'Z')) {
		    	ascvalue1 = (char) (ascvalue1+1); ascvalue2 = 'A';
		    }
		    else if(ascvalue1 == 'Z' && ascvalue2 == 'Z') {
		    	ascvalue1 = 'A'; ascvalue2 = ' ';
		    }
			    
			mylot = new String(new char[]{ascvalue1,ascvalue2}).trim();
			
		}
		
		return mylot;
	}
	
	/**
	 * Gives the next numeric code in the order 0..9, 10..99, then back to 0; blank input gives
	 * "0". Only the first two characters take part. Examples: "8" gives "9", "9" gives "10", "19"
	 * gives "20", "99" gives "0".
	 */
	public static String genNumLot(String lot) {
		String mylot = "";
		
		if(lot.trim().isEmpty()) {
			mylot = "0";
		}
		else {
			
			mylot = StringLib.padr(lot, 2, ' ');
			
			char ascvalue1 = mylot.charAt(0);
			char ascvalue2 = mylot.charAt(1);

		    if ((ascvalue1>= '0') && (ascvalue1<'9') && (ascvalue2 == ' ' )) {
		    	ascvalue1 = (char) (ascvalue1 + 1);
		    }
		    else if((ascvalue1 == '9')&& (ascvalue2 == ' ')) {
		    	ascvalue1 = '1'; ascvalue2 = '0';
		    }
		    else if((ascvalue1>= '0') && (ascvalue1<='9')&&(ascvalue2 != ' ')&&(ascvalue2< '9')) {
		    	ascvalue2 =(char) (ascvalue2 + 1);
		    	
		    }
		    else if((ascvalue1>= '0') && (ascvalue1<'9') && (ascvalue2 != ' ')&&(ascvalue2 == '9')) {
		    	ascvalue1 = (char) (ascvalue1+1); ascvalue2 = '0';
		    }
		    else if(ascvalue1 == '9' && ascvalue2 == '9') {
		    	ascvalue1 = '0'; ascvalue2 = ' ';
		    }
			    
			mylot = new String(new char[]{ascvalue1,ascvalue2}).trim();
			
		}
		
		return mylot;
	}
	
	/**
	 * This and the following setting readers check only that the column exists in the finance
	 * file, then read row 1; without the table or the column they return false.
	 */
	public static boolean useVirDeptSourceId(Long beId) {
		SqlTable data = getFinanceSettingData(beId);
		if(data!=null&&data.isFieldExist("useVirDeptSourceId")) {
			return data.getBoolean(1, "useVirDeptSourceId");
		}
		else {
			return false;
		}
	}
	
	public static boolean useVirDeptDepo(Long beId) {
		SqlTable data = getFinanceSettingData(beId);
		if(data!=null&&data.isFieldExist("useVirDeptDepo")) {
			return data.getBoolean(1, "useVirDeptDepo");
		}
		else {
			return false;
		}
	}

	public static boolean useVirDeptJlBal(Long beId) {
		SqlTable data = getFinanceSettingData(beId);
		if(data!=null&&data.isFieldExist("useVirDeptJlBal")) {
			return data.getBoolean(1, "useVirDeptJlBal");
		}
		else {
			return false;										
		}
	}
	
	public static boolean useAdjExAcc(Long beId) {
		SqlTable data = getFinanceSettingData(beId);
		if(data!=null&&data.isFieldExist("useAdjExAcc")) {
			return data.getBoolean(1, "useAdjExAcc");
		} else {
			return false;
		}
	}
	
	/**
	 * Without the table or the column this returns the literal text "empty", not an empty string.
	 */
	public static String getAdjExDir(Long beId) {
		SqlTable data = getFinanceSettingData(beId);
		if(data!=null&&data.isFieldExist("adjExDir")) {
			return data.getValueStr(1, "adjExDir");
		} else {
			return "empty";
		}
	}
	
	public static boolean saveImbalBudget(Long beId) {
		SqlTable data = getFinanceSettingData(beId);
		if(data!=null&&data.isFieldExist("saveImbalBudget")) {
			return data.getBoolean(1, "saveImbalBudget");
		} else {
			return false;
		}
	}
	
	/**
	 * Passing null makes the overload below fall back to selecting only the "code" column besides
	 * the fixed ones.
	 */
	public static String createAICodeViewSql(int aiCode, String tableName) {
		return createAICodeViewSql(aiCode, tableName, null);
	}
	
	/**
	 * Builds SQL that drops any table named v_aicode<N> and creates or replaces a view of that
	 * name. The default view selects id, code and desc from analy<N> plus a constant aiCode
	 * column. When a dictionary entry for v_aicode<N> is cached, the view instead selects that
	 * entry's columns from tableName. Example: aiCode 3, tableName "analy3" and columns id and
	 * code give "SELECT a.id, a.code, 3 as aiCode FROM analy3 a".
	 */
	public static String createAICodeViewSql(int aiCode, String tableName, List<String> extraFieldList) {
		DdTable table = null;
		DdTable aiCodeTable = (DdTable)CawCache.getObject("ddCache", "v_aicode" + aiCode);
		String sql = "drop table if exists v_aicode" + aiCode + "; " + "CREATE OR REPLACE VIEW " + " v_aicode" + aiCode + " as " + 
				"SELECT a.id, a.code, a.desc, " + aiCode + " as aiCode " + 
				" FROM analy" + aiCode + " a";
		
		if (extraFieldList == null || extraFieldList.size() == 0) {
			extraFieldList = new ArrayList<>();
			extraFieldList.add("code");
		}
		if (aiCodeTable != null) {
			if (CawCache.getObject("ddCache", tableName) != null) {
				table = (DdTable)CawCache.getObject("ddCache", tableName);
			}
			if (table != null) {
				// The column set is rebuilt from tableName's dictionary, keeping system and
				// built-in columns, id, and the requested extra fields. If tableName has no
				// dictionary entry, the cached columns stay as they were.
				aiCodeTable.getColumn().clear();
				for(Map.Entry<String, DdColumn>  entry : table.getColumn().entrySet()) {
					DdColumn ddc = entry.getValue();
					if (ddc != null) {
						if (ddc.isSys() || ddc.isBuildin()
							|| extraFieldList.contains(ddc.getName())
							|| "id".equals(ddc.getName())) {
							aiCodeTable.getColumn().put(entry.getKey(), ddc);
						}
					}
				}
			}
			String columnSql = "";
			String zeroRecordColumnSql = "";
			boolean processed = false;
			for(Map.Entry<String, DdColumn>  entry : aiCodeTable.getColumn().entrySet()) {
				processed = false;
				String columnName = entry.getKey();
				DdColumn dc = entry.getValue();
				CawPattern cawPattern = CawGlobal.getPattern(dc.getDefPattern());
				if (columnName.equals("id")) {
					zeroRecordColumnSql += (StringLib.isEmpty(zeroRecordColumnSql) ? "" : ", ") + "0";
				} else {
					if (cawPattern != null) {
						if (cawPattern instanceof NumberPattern || cawPattern instanceof LookupPattern) {
							zeroRecordColumnSql += (StringLib.isEmpty(zeroRecordColumnSql) ? "" : ", ") + "0";
							processed = true;
						} else if (cawPattern instanceof TextPattern || cawPattern instanceof OptionsPattern) {
							zeroRecordColumnSql += (StringLib.isEmpty(zeroRecordColumnSql) ? "" : ", ") + "''";
							processed = true;
						} else if (cawPattern instanceof DatePattern) {
							zeroRecordColumnSql += (StringLib.isEmpty(zeroRecordColumnSql) ? "" : ", ") + "'" + DateLib.dateTimeToString(DateLib.getEmptyTime()) + "'";
							processed = true;
						}
					}
					if (!processed && dc.getType() != null) {
						switch (dc.getType()) {
							case "int_unsigned":
							case "decimal":
							case "int":
							case "bit":
							case "bigint":
							case "numeric":
								zeroRecordColumnSql += (StringLib.isEmpty(zeroRecordColumnSql) ? "" : ", ") + 0;
								break;
							case "datetime":
							case "timestamp":
								zeroRecordColumnSql += (StringLib.isEmpty(zeroRecordColumnSql) ? "" : ", ") + "'" + DateLib.dateTimeToString(DateLib.getEmptyTime()) + "'";
							case "varchar":
							case "text":
							case "longtext":
							case "json":
							default:
								zeroRecordColumnSql += (StringLib.isEmpty(zeroRecordColumnSql) ? "" : ", ") + "''";
								break;
						}
					}
				}
				// Every column of the view definition is listed with the "a." alias used in the
				// FROM clause, comma-separated.
				columnSql += (StringLib.isEmpty(columnSql) ? "" : ", ") + " a." + columnName;
			}
			
			// Only a non-empty column list replaces the default SQL; an empty column set keeps the
			// analy<N> view built above.
			if (!StringLib.isEmpty(columnSql)) {
				sql = "drop table if exists v_aicode" + aiCode + "; " + "CREATE OR REPLACE VIEW " + "v_aicode" + aiCode + " as " + 
						"SELECT  " + columnSql +  ", " + aiCode + " as aiCode " +
						" FROM " + tableName + " a";
			}
		}
		return sql;
	}
	
	/**
	 * Groups balance rows by curId plus each listed field that exists in the source, and adds up
	 * signed foreign and domestic amounts within each group. A null table gives null.
	 */
	public static SqlTable groupAccountBalData(SqlTable dataTable, List<String> groupByFields) {
		if (dataTable == null) {return null;}
		TableGroupSelectAdapter select = new TableGroupSelectAdapter(dataTable) {
			@Override
			public void adjustResultStru(SqlTable result) {
				// Result columns are fixed: currency, amounts with their sign columns, the party
				// and department ids, and AI1 through AI30.
				result.addField(new SqlTableField("curId", Long.class));
	    		result.addField(new SqlTableField("sym", String.class));
	    		result.addField(new SqlTableField("rate", Double.class));
	    		result.addField(new SqlTableField("amt", Double.class));
	    		result.addField(new SqlTableField("c_d", Integer.class));
	    		result.addField(new SqlTableField("domamt", Double.class));
	    		result.addField(new SqlTableField("domcd", Integer.class));	    		
	    		result.addField(new SqlTableField("staffId", Long.class));
	    		result.addField(new SqlTableField("cnDeptId", Long.class));
	    		result.addField(new SqlTableField("virDeptId", Long.class));
	    		result.addField(new SqlTableField("proId", Long.class));
	    		result.addField(new SqlTableField("cusId", Long.class));
	    		result.addField(new SqlTableField("venId", Long.class));
	    		for(int i=1; i<=30; i++) {
	    			result.addField(new SqlTableField("AI" + i, Long.class));
	    		}
	    		
			}

			@Override
			public boolean condition() {
				return true;
			}

			@Override
			public void groupReuslt(SqlTable result, int row) {
				
				// groupReuslt folds one source row into its group's result row, so the currency,
				// symbol and group-by values are simply copied from the latest source row.
				result.setLong(row, "curId", src.getLong(srcRow, "curId"));
	    		result.setString(row, "sym", src.getString(srcRow, "sym"));
	    		result.setDouble(row, "rate", src.getDouble(srcRow, "rate"));
	    		
	    		if (groupByFields != null) {
		    		for (String groupByField : groupByFields) {
		    			if (src.isFieldExist(groupByField)) {
		    				result.setLong(row, groupByField, src.getLong(srcRow, groupByField));
		    			}
		    		}
	    		}
	    		
	    		// Amounts are combined with their sign: amt times c_d. Example: a running 100 with
	    		// c_d 1 plus a source row of 30 with c_d -1 gives 70.
	    		double groupAmt = result.getDouble(row, "amt") * result.getInteger(row, "c_d") 
	    				            + src.getDouble(srcRow, "amt") * src.getInteger(srcRow, "c_d");
	    		// The result side uses domcd, while the source row's domestic amount is signed
	    		// with its c_d column.
	    		double groupDomAmt = result.getDouble(row,"domamt") * result.getInteger(row,"domcd") 
	    				               + src.getDouble(srcRow, "domamt") * src.getInteger(srcRow, "c_d");
	    		// The group rate is recomputed as domestic total over foreign total, for example
	    		// 780 / 100 gives 7.8; it stays 0 when the foreign total nets to zero.
	    		double groupCur = 0;
	    		if (groupAmt != 0) {
	    			groupCur = groupDomAmt / groupAmt;
	    		}
	    		
	    		int domcd = 1;
	    		int cd = 1;
	    		if (groupDomAmt < 0) {domcd = -1;}
	    		if (groupAmt < 0) {cd = -1;}
	    		
	    		// Totals are stored as absolute values, with their signs moved into c_d and domcd
	    		// (-1 for negative, otherwise 1), so the next fold can sign them again.
	    		result.setDouble(row, "amt", MathLib.abs(groupAmt));
	    		result.setValue(row, "c_d", cd);
	    		result.setDouble(row, "domamt", MathLib.abs(groupDomAmt));
	    		result.setInteger(row, "domcd", domcd);
	    		result.setDouble(row, "rate", groupCur);
	    		
			}
			
			@Override
			public boolean useUserGroup() {
				return true;
			};
			
			@Override
			public String getGroupbyStr() {
				// Builds the group key as curId followed by "_" and each existing group-by value,
				// for example "3_12_0" for curId 3 and two group fields.
				String key = src.getLong(srcRow, "curId") + "";
	    		
	    		if (groupByFields != null) {
		    		for (String groupByField : groupByFields) {
		    			if (src.isFieldExist(groupByField)) {
		    				key = key + "_" + src.getLong(srcRow, groupByField);
		    			}
		    		}
	    		}
	    		
				return key;
			}
			
		};
		
		SqlTable groupData = select.action();
		MacSqlTableLib.changeOrder(groupData, new String[]{"curId", "rate", "c_d"}, true);
		return groupData;
	}
	
	public static boolean isAllowEditDomAmt(long beId) {
		return MacUtil.isAllowEditDomAmt(beId);
	}
	
	/**
	 * Any stored "amtTolerance" replaces the default, including 0.
	 */
	public static double getDomAmtToleance(long beId) {
		//default value is 0.03
		double tol = 0.03;
		SqlTable financeFile = FinanceUtil.getFinanceSettingData(beId);
    	if (financeFile != null && financeFile.size() > 0) {
    		tol = financeFile.getDouble(1, "amtTolerance");
    	}
    	return tol;
		
	}
	
	/**
	 * Returns the cached direction of the account, or "debit" when the account has no cached info.
	 */
	public static String getAccountDefDirection(long accId) {
		String dir = "debit";
		SqlTable accInfo = MacUtil.getAccInfoCache(accId);
		if (accInfo != null && accInfo.size() > 0) {
			return accInfo.getString(1, "direction");
		}
		return dir;
	}
	
	/**
	 * Takes the domestic amount from drFieldName when the direction column holds -1 and from
	 * crFieldName otherwise. A null footer or a row beyond its size gives false.
	 */
	public static boolean isFooterRowExceedTolerenceLevel(Long beId, SqlTable footer, int rowIndex, String amtFieldName, String rateFieldName, String directionFieldName, String crFieldName, String drFieldName) {
		boolean exceed = false;
		if (footer != null && footer.size()>= rowIndex) {
			String domamtFieldName = crFieldName;
			if (footer.getInteger(rowIndex, directionFieldName) == -1) {
				domamtFieldName = drFieldName;
			}
			exceed = isExceedTolerenceLevel(beId, footer.getValueNum(rowIndex, amtFieldName), footer.getValueNum(rowIndex, rateFieldName), 
							footer.getValueNum(rowIndex, domamtFieldName));
		}
		return exceed;
	}
	
	/**
	 * Variant that is given the domestic-amount column directly; returns false for a null footer
	 * or a row beyond its size.
	 */
	public static boolean isFooterRowExceedTolerenceLevel(Long beId, SqlTable footer, int rowIndex, String amtFieldName, String rateFieldName, String domamtFieldName) {
		boolean exceed = false;
		if (footer != null && footer.size()>= rowIndex) {			
			exceed = isExceedTolerenceLevel(beId, footer.getValueNum(rowIndex, amtFieldName), footer.getValueNum(rowIndex, rateFieldName), 
							footer.getValueNum(rowIndex, domamtFieldName));
		}
		return exceed;
	}
	
	/**
	 * Cases are tested in order: amount and rate both zero is never an excess; a zero rate with a
	 * non-zero amount always is; a rate of exactly 1 needs the amounts to be equal after rounding
	 * to the entity's amount decimals; any other rate allows a rounded difference up to the
	 * tolerance.
	 */
	public static boolean isExceedTolerenceLevel(Long beId, Double amt, Double rate, Double domamt) {
		int amtDeci = MacUtil.getAmtDecimal(beId);
		double tolLevel = FinanceUtil.getDomAmtToleance(beId);
		
		if (amt == 0 && rate == 0) {
			return false;
		}
		if (rate == 0) {
			return true;
		}
		if (rate == 1) {
			// Example at 2 decimals: amount 100.004 and domestic amount 100.00 both round to
			// 100.00, so there is no excess.
			return MathLib.round(amt, amtDeci) != MathLib.round(domamt, amtDeci);
		}
		
		// Example at tolerance 0.03 and 2 decimals: amount 100, rate 7.8 and domestic 780.02
		// differ by 0.02, which is within tolerance. amt x rate is rounded first, as the domestic
		// amount is: 1.90 x 6.05 (11.495) and 11.50 differ by 0.
		if(MathLib.abs(MathLib.round(MathLib.round(amt*rate, amtDeci) - domamt,amtDeci)) <= tolLevel) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Only when the amounts exceed tolerance is the checked amount recomputed as domamt / rate,
	 * and it fails if its absolute value is larger than the control amount's at 2 decimals.
	 * Example: control 100, rate 7.8, domamt 795 give 101.92, which is invalid. A zero rate always
	 * passes.
	 */
	public static boolean isValidWithTolerenceLevel(Long beId, Double controlAmt, Double chkAmt, Double rate, Double domamt) {
		
		if (rate != 0 && isExceedTolerenceLevel(beId, chkAmt, rate, domamt)) {
			double newChkAmt = domamt / rate;
			if (MathLib.round(MathLib.abs(newChkAmt) - MathLib.abs(controlAmt), 2) > 0) {
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Uses "accDF" as the voucher-rule module, so it checks the "jl" and "maint" tables.
	 */
	@Deprecated
	public static String getCheckDupCodeSql(Long beId, String chkCode, String tranType, Long tranId) {
		return FinanceUtil.getCheckDupCodeSql(beId, chkCode, tranType, tranId, "accDF");
	}
	
	/**
	 * Builds a query for voucher headers that already use chkCode, leaving out the transaction
	 * being checked. "accDFE" switches to the "extmaint" table and "extjl" journal; other values
	 * use "maint" and "jl". Example for "arTran", id 9, "accDF": NOT (ce01Module = 'arTran' and
	 * sTranId = 9 and isStock = 0) or (ce01Module = 'jl' and id != 9).
	 */
	public static String getCheckDupCodeSql(Long beId, String chkCode, String tranType, Long tranId, String accDFModule) {
		StringBuilder sb = new StringBuilder();
		String jlName = "jl";
		String maintName = "maint";
		if (accDFModule.equals("accDFE")) {
			jlName = "extjl";
			maintName = "extmaint";
		}
		
		String myChkCode = chkCode == null ? null : chkCode.replace("'", "''");
		sb.append("select beId, ce01Module, id, sumJLId, batchGen from " + maintName + " where code = '" + myChkCode + "'");
		
		MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
		if (searchEJB != null) {
			// The entity filter is added only when the journal's auto-code setting allows the same
			// code in different entities; otherwise a code clash is searched across all entities.
			SqlTable setting = searchEJB.searchDataByCode("autogencode", jlName);
			if (setting != null && setting.size() > 0 && setting.getBoolean(1, "allowBeCodeDup")) {
				sb.append(" and beId = " + beId);
			}
		}
		
		if (accDFModule.equals("accDFE")) {
			sb.append(" and (  ");
			// When the journal itself is being checked, rows from any other module count as
			// duplicates, and journal rows count only if their id differs from tranId.
			if (tranType.equals("extjl")) {
				sb.append(" (ce01Module != 'extjl') or ");
			} else {
				sb.append(" NOT (ce01Module = '" + tranType + "' and sTranId = " + tranId + ") or ");
			}
			sb.append("(ce01Module = 'extjl' and id != " + tranId + "));");
		} else {
			sb.append(" and (  ");
			if (tranType.equals("jl")) {
				sb.append(" (ce01Module != 'jl') or ");
			} else {
				sb.append(" NOT (ce01Module = '" + tranType + "' and sTranId = " + tranId + " and isStock = " + (accDFModule.equals("accDFS") ? 1 : 0) + ") or ");
			}
			sb.append("(ce01Module = 'jl' and id != " + tranId + "));");
		}
		
		
		
		
		return sb.toString();
	}
	
    /**
     * Returns "replaceDate" from row 1 of the finance file, or the literal "ask" when no finance
     * file or column exists.
     */
    public static String getReplaceDate(Long beId) {    	  	
    	SqlTable data = getFinanceSettingData(beId);
		if(data!=null&&data.isFieldExist("replaceDate")) {
			return data.getString(1, "replaceDate");
		}
		else {
			return "ask";
		}
    }
    
    /**
     * For the listed AR and AP modules, copies AIId from row 1 into the one id field chosen by
     * AIType and zeroes the other four. An unrecognised AIType leaves all five fields unchanged,
     * and other modules are left untouched.
     */
    public static void assignAI(String moduleName,SqlTable mainData) {
    	
    	if (MacUtil.isIn(moduleName, new String[]{"arTran", "recReg", "arIni", "drIni", "apTran", "payReg", "apIni", "dpIni"})) {
			
			if("cus".equals(mainData.getString(1, "AIType"))){
				mainData.setLong(1, "aiCusId", mainData.getLong(1,"AIId"));
				mainData.setLong(1, "aiVenId", 0L);
				mainData.setLong(1, "aiStaffId", 0L);
				mainData.setLong(1, "aiCnDeptId", 0L);
				mainData.setLong(1, "aiVirDeptId", 0L);
				
			}else if("ven".equals(mainData.getString(1, "AIType"))){
				mainData.setLong(1, "aiCusId", 0L);
				mainData.setLong(1, "aiVenId", mainData.getLong(1,"AIId"));
				mainData.setLong(1, "aiStaffId", 0L);
				mainData.setLong(1, "aiCnDeptId", 0L);
				mainData.setLong(1, "aiVirDeptId", 0L);
				
			}else if("staff".equals(mainData.getString(1, "AIType"))){
				mainData.setLong(1, "aiCusId", 0L);
				mainData.setLong(1, "aiVenId", 0L);
				mainData.setLong(1, "aiStaffId", mainData.getLong(1,"AIId"));
				mainData.setLong(1, "aiCnDeptId", 0L);
				mainData.setLong(1, "aiVirDeptId", 0L);
				
			}else if("dept".equals(mainData.getString(1, "AIType"))){
				mainData.setLong(1, "aiCusId", 0L);
				mainData.setLong(1, "aiVenId", 0L);
				mainData.setLong(1, "aiStaffId", 0L);
				mainData.setLong(1, "aiCnDeptId", mainData.getLong(1,"AIId"));
				mainData.setLong(1, "aiVirDeptId", 0L);
				
			}else if("virDept".equals(mainData.getString(1, "AIType"))){
				mainData.setLong(1, "aiCusId", 0L);
				mainData.setLong(1, "aiVenId", 0L);
				mainData.setLong(1, "aiStaffId", 0L);
				mainData.setLong(1, "aiCnDeptId", 0L);
				mainData.setLong(1, "aiVirDeptId", mainData.getLong(1,"AIId"));
				
			}
			
		}
    }
    
    /**
     * Delegates to AcRepUtil, which does all the work.
     */
    public static void updatePositionList(SqlTable acreptemt) {
    	AcRepUtil.updatePositionList(acreptemt);
    }
    
    public static void updateCashTitlePositionList(SqlTable acrepcasht) {
    	AcRepUtil.updateCashTitlePositionList(acrepcasht);
    }
    
    public static void updateCashUdfPositionList(SqlTable acrepcasht, SqlTable acrepcashtitle) {
    	AcRepUtil.updateCashUdfPositionList(acrepcasht, acrepcashtitle);
    }
    
    /**
     * True when the module's "extJlModule" param converts to true; an unknown module gives false.
     */
    public static boolean isExtJlModule(long beId, String moduleName) {
    	boolean result = false;
    	
    	Module module = CawGlobal.getModule(moduleName);
    	
    	if (module != null && ConvertLib.toBoolean(module.getParam().get("extJlModule"))) {
    		result = true;
    	}
    	
    	return result;
    }
    
    /**
     * Delegates to AcRepUtil for the cash-nature position type.
     */
    public static String getCashNaturePositionType(String value) {
		return AcRepUtil.getCashNaturePositionType(value);
	}
    
	public static String getCashTitlePositionType(String value) {
		return AcRepUtil.getCashTitlePositionType(value);
	}
	
	/**
	 * Rewrites the analyId column of each analy<N>dependt dictionary table to follow the AI code
	 * it depends on. The first pass maps every positive aiCode to its source, with later rows
	 * overwriting earlier ones; it must finish before the second pass because a row may depend on
	 * a code listed after it. Without a known dependency the column gets an empty pattern and the
	 * "ce01_core.analyId" caption.
	 */
	public static void changeAnalyDependtDatadict(SqlTable aicodesetting) {
		Map<Integer, String> aiCodeSourceMap= new HashMap<>();
		if (aicodesetting != null && aicodesetting.size() > 0) {
			for (int i : aicodesetting) {
				int aiCode = aicodesetting.getInteger(i, "aiCode");
				if (aiCode > 0) {
					aiCodeSourceMap.put(aicodesetting.getInteger(i, "aiCode"), aicodesetting.getValueStr(i, "source"));
				}
			}
			for (int i : aicodesetting) {
				int dependAiCode =  aicodesetting.getInteger(i, "dependAiCode");
				int aiCode = aicodesetting.getInteger(i, "aiCode");
				DdTable ddt = CawGlobal.getDDTable("analy" + aiCode + "dependt");
				DdColumn col  = ddt.getColumn().get("analyId");
				String source = "";
				String messCode = "ce01_core.analyId";
				if (dependAiCode > 0 && aiCodeSourceMap.containsKey(dependAiCode)) {
					source = aiCodeSourceMap.get(dependAiCode);
					messCode = MacUtil.getAiCodeDependMessCode(dependAiCode);
				}
				if (col != null) {
					col.setDefPattern(source);
					col.setMess(messCode);
				}
			}
		}
	}
	
	/**
	 * Collects maint columns whose "batchGenJlUpdateField" param converts to true, and, when
	 * needAI is set, the AI1..AI<numAICode> columns of dictionary table "t". Each added column is
	 * the result of ClassLib.copyObject on the dictionary column.
	 */
	public static List<DdColumn> getBatchGenJlUpdateFields(boolean needAI) {
		List<DdColumn> columns = ListLib.newList();
		DdTable ddt = CawGlobal.getDDTable("maint");
		for (String colName : ddt.getColumn().keySet()) {
			DdColumn ddc = ddt.getColumn().get(colName);
			if (ConvertLib.toBoolean(ddc.getParam("batchGenJlUpdateField"))) {
				DdColumn temp = ClassLib.copyObject(ddc);
				columns.add(temp);
			}
		}
		if (needAI) {
			ddt = CawGlobal.getDDTable("t");
			for (int aiNum = 1; aiNum <= ErpStaticVar.AICode.numAICode; aiNum++) {
				String colName = "AI" + aiNum;
				columns.add(ClassLib.copyObject(ddt.getColumn().get(colName)));
			}
		}
		
		return columns;
	}
	
	/**
	 * Decides whether a value counts as empty for its type: an empty date, or zero for the
	 * primitive int, double and long classes. Only primitive class objects are matched, so a boxed
	 * type such as Long.class takes the final branch and is tested as an empty string.
	 */
	public static boolean isUpdateFieldEmptyValue(Class<?> javaType, Object value) {
		if (javaType.equals(Date.class)) {
			Date date = (Date)value;
			return DateLib.isEmptyDate(date);
		} else if (javaType.equals(int.class)) {
			return ConvertLib.toInteger(value) == 0;
		} else if (javaType.equals(double.class)) {
			return ConvertLib.toDouble(value) == 0;
		} else if (javaType.equals(long.class)) {
			return ConvertLib.toLong(value) == 0;
		} else if (javaType.equals(boolean.class)) {
			//boolean values are never treated as empty
			return false;
		} else {
			return ConvertLib.toString(value).isEmpty();
		}
	}
	/**
	 * 检查重复传票号
	 */
	public static CheckMsg checkAccountDuplicateCode(long beId, long uId, long sTranId, String moduleName, String code) {
		if (StringLib.isEmpty(code)) {return null;}
		ArLocal ArEJB = AcEJBLib.getArEJB();
		List<SqlTable> myTables = ArEJB.getDuplicateCode(beId, uId, sTranId, moduleName, code);
		if (myTables != null) {
			SqlTable duplicateCode = myTables.get(0);
			if (duplicateCode != null && duplicateCode.size() > 0) {
				String retMessage="";
				retMessage = CawGlobal.getMess("ce01_ac.duplicatedAccCode2");
				// Only the first "%code%" placeholder in the message is replaced.
				retMessage = retMessage.replaceFirst("%code%", code);
				// The caption column starts as a duplicate of ce01Module and is then overwritten
				// with the module's message key; rows whose module is not registered keep the
				// copied value.
				duplicateCode.addDupCol("ce01Module", "ce01ModuleMess");
				for (int i : duplicateCode) {
					String dupModuleName = duplicateCode.getValueStr(i, "ce01Module");
					Module dupModule = CawGlobal.getModule(dupModuleName);
					if (dupModule!=null) {
						duplicateCode.setValue(i, "ce01ModuleMess", dupModule.getMess());
					}
				}
				List<BrowseItem> bsItems = new ArrayList<>();
				bsItems.add(new BrowseItem("ce01ModuleMess", "cawMess", "ce01_ac.isSameModule", "char200"));
				bsItems.add(new BrowseItem("beId", "cawLookup", "core.beId", "beId"));
				return MacUtil.getTableMsg(beId, false, retMessage, duplicateCode, bsItems);
			}
		}

		return null;
	}
	
	/**
	 * 根据传入日期获取当月第一天日期
	 *
	 * @param date
	 * @return
	 */
	public static Date getCurMonthFirstDay(Date date) {
		// The time of day of the input is kept, since only the day field is set.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(ClassLib.copyObject(date));
		calendar.add(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}

	/**
	 * 根据传入日期获取当月最后一天日期
	 *
	 * @param date
	 * @return
	 */
	public static Date getCurMonthLastDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(ClassLib.copyObject(date));
		calendar.add(Calendar.MONTH, 0);
		// getActualMaximum gives the length of this particular month, 28 to 31 depending on month
		// and leap year.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return calendar.getTime();
	}

	/**
	 * 根据传入日期获取当季第一天日期
	 *
	 * @param date
	 * @return
	 */
	public static Date getCurQuarterFirstDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(ClassLib.copyObject(date));
		// The quarter number from DateLib (1 to 4) becomes a zero-based Calendar month: quarter 2
		// gives month index 3, the fourth month.
		int quarter = ConvertLib.toInteger(DateLib.dateValue(date, DatePart.Quarter));
		calendar.set(Calendar.MONTH, (quarter - 1) * 3);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}

	/**
	 * 根据传入日期获取当季最后一天日期
	 *
	 * @param date
	 * @return
	 */
	public static Date getCurQuarterLastDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(ClassLib.copyObject(date));
		int quarter = ConvertLib.toInteger(DateLib.dateValue(date, DatePart.Quarter));
		// The day is set to 1 before the month changes so that a day such as 31 cannot roll into
		// the next month when the target month has 30 days, which would make getActualMaximum read
		// the wrong month.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, (quarter - 1) * 3 + 2);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return calendar.getTime();
	}

	/**
	 * 根据传入日期获取当年第一天日期
	 *
	 * @param date
	 * @return
	 */
	public static Date getCurYearFirstDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(ClassLib.copyObject(date));
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTime();
	}

	/**
	 * 根据传入日期获取当年最后一天日期
	 *
	 * @param date
	 * @return
	 */
	public static Date getCurYearLastDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(ClassLib.copyObject(date));
		// December always has 31 days, so setting the month cannot overflow the current day of
		// month.
		calendar.set(Calendar.MONTH, Calendar.DECEMBER);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return calendar.getTime();
	}
	
	/**
	 * Fills only the dates the report does not show. Activity reports reset sDate (default: empty
	 * time) and eDate (default: today); other report types reset eDate and settleEDate (both
	 * default: today). A formula, when present, is evaluated through getCalcDate with that default
	 * as the fallback.
	 */
	public static void resetCMonFormulaDate(CmonJrDto jrDto) {
		if ("activity".equals(jrDto.getRepType())) {
			if (!jrDto.isShowSDate()) {
				//default sDate is the empty time
				String sdateFormula = jrDto.getsDateFor();
				if (StringLib.isEmpty(sdateFormula)) {
					jrDto.setsDate(DateLib.getEmptyTime());
				} else {
					jrDto.setsDate(FinanceUtil.getCalcDate(sdateFormula, DateLib.getEmptyTime()));
				}
			}
			if (!jrDto.isShowEDate()) {
				String edateFormula = jrDto.geteDateFor();
				if (StringLib.isEmpty(edateFormula)) {
					jrDto.seteDate(DateLib.getCurDate());
				} else {
					jrDto.seteDate(FinanceUtil.getCalcDate(edateFormula, DateLib.getCurDate()));
				}
			}
			
		} else {
			if (!jrDto.isShowIeDate()) {
				//ieDate is stored in eDate
				String iedateFormula = jrDto.getIeDateFor();
				if (StringLib.isEmpty(iedateFormula)) {
					jrDto.seteDate(DateLib.getCurDate());
				} else {
					jrDto.seteDate(FinanceUtil.getCalcDate(iedateFormula, DateLib.getCurDate()));
				}
			}
			if (!jrDto.isShowSeDate()) {
				String sedateFormula = jrDto.getSeDateFor();
				if (StringLib.isEmpty(sedateFormula)) {
					jrDto.setSettleEDate(DateLib.getCurDate());
				} else {
					jrDto.setSettleEDate(FinanceUtil.getCalcDate(sedateFormula, DateLib.getCurDate()));
				}
			}
			
		}
		
	}

	/**
	 * Also resets the advanced start dates that have no formula.
	 */
	public static void resetAcRepFormulaDate(long beId, AcRepJrDto jrDto) {
		resetAcRepFormulaDate(beId, jrDto, true);
	}
	
	/**
	 * The start-date default is the empty time for balance reports and otherwise the first day of
	 * the accounting period containing today. The end and budget dates default to today, and each
	 * comparison date defaults to one year before its counterpart. Only dates hidden from the user
	 * are touched.
	 */
	public static void resetAcRepFormulaDate(long beId, AcRepJrDto jrDto, boolean needResetNoFormulaDate) {
		
		//sDate
		Date sDate = DateLib.getEmptyTime();
		if (!jrDto.isBalance()) {
			sDate = MacUtil.getAccprdFirstDate(beId, DateLib.getCurDate());
		}
		
		if (!jrDto.isShowSDate()) {
			String sdateFormula = jrDto.getsDateFor();
			if (StringLib.isEmpty(sdateFormula)) {
				jrDto.setsDate(sDate);
			} else {
				jrDto.setsDate(FinanceUtil.getCalcDate(sdateFormula,sDate));
			}
		}
		
		//eDate
		if (!jrDto.isShowEDate()) {
			String edateFormula = jrDto.geteDateFor();
			if (StringLib.isEmpty(edateFormula)) {
				jrDto.seteDate(DateLib.getCurDate());
			} else {
				jrDto.seteDate(FinanceUtil.getCalcDate(edateFormula, DateLib.getCurDate()));
			}
		}
		
		//cDate
		if ("budget".equals(jrDto.getDataSource())) {
			if (!jrDto.isShowCDate()) {
				
				String cdateFormula = jrDto.getcDateFor();
				if (StringLib.isEmpty(cdateFormula)) {
					jrDto.setcDate(DateLib.getCurDate());
				} else {
					jrDto.setcDate(FinanceUtil.getCalcDate(cdateFormula, DateLib.getCurDate()));
				}
			}
		} 
		
		//Com
		if (jrDto.isRequireCompare()) {
			//S
			if (!jrDto.isShowSComDate()) {
				// For balance reports sDate is the empty time, so this default is one year before
				// the empty time.
				Date defDate = DateLib.dateAdd(sDate, -1, DatePart.Year);
				String sdateFormula = jrDto.getsComDateFor();
				if (StringLib.isEmpty(sdateFormula)) {
					jrDto.setsDateCompare(defDate);
				} else {
					jrDto.setsDateCompare(FinanceUtil.getCalcDate(sdateFormula, defDate));
				}
			}
			
			//E
			if (!jrDto.isShowEComDate()) {
				Date defDate = DateLib.dateAdd(DateLib.getCurDate(), -1, DatePart.Year);
				String edateFormula = jrDto.geteComDateFor();
				if (StringLib.isEmpty(edateFormula)) {
					jrDto.seteDateCompare(defDate);
				} else {
					jrDto.seteDateCompare(FinanceUtil.getCalcDate(edateFormula, defDate));
				}
			}
			
			//C
			if ("budget".equals(jrDto.getDataSourceCompare())) {
				if (!jrDto.isShowCComDate()) {
					
					Date defDate = DateLib.dateAdd(DateLib.getCurDate(), -1, DatePart.Year);
					String cdateFormula = jrDto.getcComDateFor();
					if (StringLib.isEmpty(cdateFormula)) {
						jrDto.setcDateCompare(defDate);
					} else {
						jrDto.setcDateCompare(FinanceUtil.getCalcDate(cdateFormula, defDate));
					}
				}
			} 
		}
		
		
		// The advanced start dates are set without any formula: today for balance reports,
		// otherwise the period's first day, each with a comparison date one year earlier.
		if (needResetNoFormulaDate) {
			if (jrDto.isBalance()) {
				jrDto.setAdvSDate(DateLib.getCurDate());
				jrDto.setAdvSDateCompare(DateLib.dateAdd(DateLib.getCurDate(), -1, DatePart.Year));
			} else {
				Date firstDate = MacUtil.getAccprdFirstDate(beId, DateLib.getCurDate());
				jrDto.setAdvSDate(firstDate);
				jrDto.setAdvSDateCompare(DateLib.dateAdd(firstDate, -1, DatePart.Year));
			}
			
		}
		
		
	}
	
	/**
	 * Runs the formula as a DATE formula and parses its string result. Any exception while parsing
	 * returns defDate, so a bad formula falls back quietly instead of failing the report.
	 */
	public static Date getCalcDate(String formula, Date defDate) {
		FormulaDto dto = new FormulaDto();
		dto.setFormula(formula);
		dto.setType(FormulaReturnType.DATE);

		Object value = FormulaLib.run(dto);
		Date retDate  = DateLib.getCurDate();
		try {
			retDate = DateLib.parseDate(ConvertLib.toString(value));
		} catch (final Exception e) {
			retDate = defDate;
		}
		return retDate;
	}

	/**
	 * Joins the bank code and the account code from row 1 with a hyphen; for example bank code
	 * "BK1" and account code "1010" give "BK1-1010".
	 */
	public static String genBankRuleCode(SqlTable bankrule) {
		long bankId = bankrule.getLong(1, "bankId");
		long accfId = bankrule.getLong(1, "accId");
		StLookupDto bankDto = StLookupLib.getDto("acBank", bankId);
		StLookupDto accDto = StLookupLib.getDto("account", accfId);
		return bankDto.getCode() + "-" + accDto.getCode();
	}
	
	
	/**
	 * A hidden period date defaults to the last day of the current month, or the result of its
	 * formula with that date as the fallback.
	 */
	public static void resetAcRepcnFormulaDate(long beId, AcRepcnJrDto jrDto) {
		
		Date periodDate = getCurMonthLastDay(DateLib.getCurDate());
		//periodDate
		if (!jrDto.isShowPeriodDate()) {
			String periodDateFor = jrDto.getPeriodDateFor();
			if (StringLib.isEmpty(periodDateFor)) {
				jrDto.setPeriodDate(periodDate);
			} else {
				jrDto.setPeriodDate(FinanceUtil.getCalcDate(periodDateFor,periodDate));
			}
		}
		
		
		
	}
	
}
