/*
 * Exports and installs accDF records (voucher-generation rules tied to a module, each with
 * "accdfrule" rows) between business entities through the data-sharing framework. On export,
 * fillupDto builds the record keys, rewrites lookup ids in condition formulas into portable form,
 * and records the referenced accounts and other lookups as dependencies. It also stores the source
 * entity's global settings as JSON in the dto. On install, install maps those dependencies to
 * target ids by code, rewrites entity id, audit fields, accounts and formulas on each record, and
 * rejects records whose settings or posting module don't match. The remaining records go to the
 * parent install, and the local rejection messages are merged into its result.
 */
package com.zaldator.erp.ac.ejb.dataobject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.dataobject.dto.ObjectImportDto;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.dataobject.ErpDataObjectLib;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccDFObjectHandler extends ModuleObjectHandler {

	public String getName() {
		return "accDF";
	}

	public String getMenuCode() {
		return "accDF";
	}

	public String getModuleName() {
		return "accDF";
	}

	public String getMess() {
		return "ce01_ac.voucherGenerationAC";
	}

	public List<String> getInfoMessList() {
		List<String> infoList = new ArrayList<String>();
		infoList.add("ce01_ac.accDFObjectInfo");
		return infoList;
	}

	public boolean isUseBe() {
		return true;
	}

	public boolean isSelectAll() {
		return false;
	}

	public boolean isSelectRecord() {
		return true;
	}
	
	/**
	 * Runs only when the parent reports failure and detail is a SqlTable: every row with a
	 * non-empty "info" overwrites the install info, so the last such row is the one that remains.
	 */
	@Override
	public boolean handlerInstallMsg(Map<Long, CheckMsg> insInfo, ObjectImportDto importDto, Object detail) {
		boolean ins_ok = super.handlerInstallMsg(insInfo, importDto, detail);
		if (! ins_ok && detail instanceof SqlTable) {
			SqlTable sqlTable = (SqlTable) detail;
			for (int rec : sqlTable) {
				if (! StringLib.isEmpty(sqlTable.getValueStr(rec, "info"))) {
					importDto.setInstallInfo(sqlTable.getValueStr(rec, "info"));
				}
			}
		}
		return ins_ok;
	}
	
	/**
	 * Returns false, so the column is mapped by code, only when the parent does not skip it, it is
	 * not beId, and it is not accId or modifyUid of accdfrule. install sets those columns itself:
	 * beId and modifyUid directly, and accId through reGenAccMap.
	 */
	@Override
	protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col) {
		boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
		if (! skip && ! col.getName().equals("beId")
				&& ! ("accdfrule".equals(ddTable.getName())
						&& MacUtil.isIn(col.getName(), new String[]{"accId", "modifyUid"}))
				)
			return false;
		
		return true;
	}
	
	@Override
	public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
		// The first parent call fills the keys and entities for the selection.
		super.fillupDto(dto, dsDto);
		
		Module curModule = CawGlobal.getModule(getModuleName());
		if (curModule == null)
			return;
		
		// A key of -1 is replaced by every row of the module's main table for the source entity
		// whose ce01Module is "accDF", excluding id 0; code doubles as the description.
		if (dto.getKeys().containsKey(-1L)) {
			dto.getKeys().clear();
			String sql = "select a.id, a.code from " + curModule.getMainTable()
					+ " a where a.id != 0" 
					+ " and a.beId = " + dsDto.getBeId()
					+ " and a.ce01Module = '" + getModuleName() + "'";
			SqlTable sourceTable = CawDs.getResult(sql);
			if (sourceTable != null && sourceTable.size() > 0) {
				for (int rec : sourceTable) {
					StLookupDto idDto = new StLookupDto();
					idDto.setId(sourceTable.getLong(rec, "id"));
					idDto.setCode(sourceTable.getValueStr(rec, "code"));
					idDto.setDesc(sourceTable.getValueStr(rec, "code"));
					DsExportDto expDto = new DsExportDto(idDto);			
					dto.getKeys().put(idDto.getId(), expDto);
				}
			}
		}
		// Runs the parent again so it works from the rebuilt key set; if no keys remain, nothing
		// else is exported.
		super.fillupDto(dto, dsDto);
		if (dto.getKeys().isEmpty())
			return;
		// Collects lookup ids per search type across all records, so each type's cache is filled
		// only once, after the loop.
		Map<String, Set<Long>> condSetMap = new HashMap<>();
		for (SqlEntity entity : dto.getEntitys().values()) {
			// Row 1 of the main data is the record header; its "module" selects the module used to
			// interpret the formulas.
			String condFormula = entity.getMainData().getString(1, "condFormula");
			String moduleName = entity.getMainData().getString(1, "module");
			Module module = CawGlobal.getModule(moduleName);
			if (module == null)
				continue;
			FilterGroupDto filterData = null;
			if (! StringLib.isEmpty(condFormula)) {
			    filterData = JSON.parseObject(condFormula, FilterGroupDto.class);
			    if (filterData != null) {
			    	ErpDataObjectLib.handlerFilterGroupLookupId(filterData, module, condSetMap);
			    	entity.getMainData().setValue(1, "condFormula", JSON.toJSONString(filterData));
			    }
			}
			
			// Account ids from every rule row of every record go into one shared "nGroupAcc"
			// dependency list; the contains check keeps each account once across records.
			String searchType = "nGroupAcc";	
			List<StLookupDto> dtoList = dto.getSysAddDependce().get(searchType);
			if (dtoList == null)
				dtoList = new ArrayList<StLookupDto>();
			SqlTable ruleTable = entity.getData("accdfrule");
			for (int rec : ruleTable) {
				long accId = ruleTable.getLong(rec, "accId");
				if (accId != 0) {
					StLookupDto stLookupDto = StLookupLib.getDto(searchType, accId);
					if (! dtoList.contains(stLookupDto))
						dtoList.add(stLookupDto);
				}
				// Row formulas are rewritten in place by the lib and stored back as JSON, exactly
				// as the header formula is.
				condFormula = ruleTable.getString(rec, "condFormula");
				if (! StringLib.isEmpty(condFormula)) {
				    filterData = JSON.parseObject(condFormula, FilterGroupDto.class);
				    if (filterData != null) {
				    	ErpDataObjectLib.handlerFilterGroupLookupId(filterData, module, condSetMap);
				    	ruleTable.setValue(rec, "condFormula", JSON.toJSONString(filterData));
				    }
				}				
			}
			dto.getSysAddDependce().put(searchType, dtoList);
		}
		
		// The cache must be filled before getDto below, so that each collected id resolves; ids
		// that still give no dto are dropped from the dependencies.
		for (Map.Entry<String, Set<Long>> entry : condSetMap.entrySet()) {
			StLookupLib.fillCacheDto(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, Set<Long>> entry : condSetMap.entrySet()) {
			String key = entry.getKey();
			for (Long id : entry.getValue()) {
				StLookupDto stLookupDto = StLookupLib.getDto(key, id);
				if (stLookupDto == null)
					continue;
				List<StLookupDto> dtoList = dto.getSysAddDependce().get(key);
				if (dtoList == null)
					dtoList = new ArrayList<StLookupDto>();
				if (! dtoList.contains(stLookupDto))
					dtoList.add(stLookupDto);
				dto.getSysAddDependce().put(key, dtoList);
			}
		}
		// Any existing JSON content is kept; "beFile" is added so that install can compare the
		// source and target settings in beforeCopyCheck.
		JSONObject json = null;
		if (dto.getJsonStr() != null && !dto.getJsonStr().isEmpty()) {
			json = JSON.parseObject(dto.getJsonStr());
		}
		if (json == null)
			json = new JSONObject();
		SqlTable beFile = MacUtil.getBeGlobalSetting(dsDto.getBeId());
		if (beFile != null) {
			String beFileJsonStr = MacJSONUtil.objectToJson(beFile);
			json.put("beFile", beFileJsonStr);
		}
		dto.setJsonStr(json.toJSONString());
	}
	
	@Override
	public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList,
                                       Map<String, Map<Long, Long>> depMapping, Object detail) {
		// With no global setting rows for the target entity, nothing is installed, and every
		// listed record gets the config-not-set message.
		SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
		if (beFile == null || beFile.size() == 0) {
			return DataShareUtil.msgConfNotSet(insList);
		}
		Map<Long, CheckMsg> result = new HashMap<Long, CheckMsg>();
		Map<String, Map<Long, String>> stSearchIdCodeMap = new HashMap<>();
		Map<String, List<StLookupDto>> dtoMap = dsDto.getSysAddDependce();
		Map<String, Map<Long, Long>> stSearchIdIdMap = new HashMap<String, Map<Long, Long>>();
		if (dtoMap != null && !dtoMap.isEmpty()) {
			// Maps source ids to target ids for each dependency type by code, and fills
			// stSearchIdCodeMap for the later formula rewriting.
			stSearchIdIdMap = ErpDataObjectLib.codeMatchCode(beId, dtoMap, stSearchIdCodeMap);
		}
		// Source account ids are mapped to target ids by code within the target chart-of-accounts
		// set. A missing dtoMap or "nGroupAcc" entry gives an empty mapping.
		Map<Long, Long> accMap = reGenAccMap(MacUtil.getCoaSetId(beId),
				dtoMap == null || dtoMap.get("nGroupAcc") == null
						? new ArrayList<StLookupDto>() : dtoMap.get("nGroupAcc"));
		String searchType = "nGroupAcc";
		// The code-based account map replaces any "nGroupAcc" mapping that codeMatchCode produced.
		stSearchIdIdMap.put(searchType, accMap);
		
		JSONObject json = null;
		if (dsDto.getJsonStr() != null && !dsDto.getJsonStr().isEmpty()) {
			json = JSON.parseObject(dsDto.getJsonStr());
		}
		// Stays null when the export carried no "beFile"; beforeCopyCheck then skips the setting
		// comparisons.
		SqlTable fromBeFile = null;
		if (json != null && json.containsKey("beFile")) {
			fromBeFile = MacJSONUtil.jsonToObject(json.getString("beFile"), SqlTable.class);
		}
		
		List<DsInstallDto> newList = new ArrayList<DsInstallDto>();
		for (DsInstallDto dto : insList) {
			SqlEntity entity = dsDto.getEntitys().get(dto.getId());
			String moduleName = entity.getMainData().getValueStr(1, "module");
			Module module = CawGlobal.getModule(moduleName);
			// A record whose module is unknown is skipped without a message and is not installed.
			if (module == null)
				continue;
			CheckMsg myMsg = beforeCopyCheck(moduleName, dto.getId(), beId, fromBeFile);
			if (myMsg != null) {
				result.put(dto.getId(), myMsg);
				continue;
			}
			
			entity.getMainData().setValue(1, "beId", beId);
			String condRule = entity.getMainData().getString(1, "condFormula");
			FilterGroupDto filterData = null;
			if (! StringLib.isEmpty(condRule)) {
			    filterData = JSON.parseObject(condRule, FilterGroupDto.class);
			    if (filterData != null) {
			    	// A non-null message means a lookup in the header formula could not be mapped;
			    	// the record is rejected before any of its rule rows are touched.
			    	CheckMsg msg = ErpDataObjectLib.handlerFilterGroupLookupString(filterData, module, stSearchIdIdMap, stSearchIdCodeMap);
			    	if (msg != null) {
			    		result.put(dto.getId(), msg);
			    		continue;
			    	}
			    	entity.getMainData().setValue(1, "condFormula", JSON.toJSONString(filterData));
			    }
			}
			// Uses 0 as the modifier when no user is in context; every row of the record shares
			// one timestamp.
			long curUId = 0L;
			if (CawContext.getUser() != null)
				curUId = CawContext.getUser().getUid();
			long uId = curUId;
			Date dateTime = new Date();
			SqlTable accdfrule = entity.getData("accdfrule");
			for (int srcRow : accdfrule) {			
				accdfrule.setValue(srcRow, "beId", beId);
				accdfrule.setValue(srcRow, "modifyDate", dateTime);
				accdfrule.setValue(srcRow, "modifyUid", uId);
				long accId = accdfrule.getLong(srcRow, "accId");
				// An account with no target mapping clears accId and accFormula, records the row
				// index in the message (row 3 ends with ":3"), and stops the loop. The message
				// also excludes the record from the install.
				if (accId != 0) {
					if (! accMap.containsKey(accId)) {
						accdfrule.setValue(srcRow, "accId", 0L);
						accdfrule.setValue(srcRow, "accFormula", "");
						String info = CawGlobal.getMess("ce01_core.tranCode") + ":" + dto.getCode() + "; " + CawGlobal.getMess("msg.requiredFieldMiss");
						info += ":" + CawGlobal.getMess("ce01_core.account") + "; " 
								+ CawGlobal.getMess("ce01_core.rowno") + ":" + srcRow;
						CheckMsg msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
						msg.setInfo(info);
						msg.setInfo_desc(info);
						result.put(dto.getId(), msg);
						break;
					}
					accId = accMap.get(accId);
					accdfrule.setValue(srcRow, "accId", accId);
					// accFormula is set to the mapped target account id itself.
					accdfrule.setValue(srcRow, "accFormula", accId);
				}
				condRule = accdfrule.getString(srcRow, "condFormula");
				if (StringLib.isEmpty(condRule))
					continue;
				
				filterData = JSON.parseObject(condRule, FilterGroupDto.class);
				if (filterData == null)
					continue;
				// A failed lookup in a row formula also stops the row loop and rejects the whole
				// record.
				CheckMsg msg = ErpDataObjectLib.handlerFilterGroupLookupString(filterData, module, stSearchIdIdMap, stSearchIdCodeMap);
				if (msg != null) {
					result.put(dto.getId(), msg);
					break;
				}
				accdfrule.setValue(srcRow, "condFormula", JSON.toJSONString(filterData));
			}
			// Only records without a local message go on to the parent install.
			if (! result.containsKey(dto.getId())) {
				newList.add(dto);
			}
		}
		
		Map<Long, CheckMsg> msgs = super.install(beId, dsDto, newList, depMapping, detail);
		// Local messages are added last, so they override a parent message for the same id.
		msgs.putAll(result);
		return msgs;
	}	

	/**
	 * For each exported account, looks up a "chacc" row with the same code in the given
	 * chart-of-accounts set and maps source id to the id in row 1. Single quotes are doubled, so
	 * code A'1 becomes 'A''1'. Codes that are not found are left out of the map, and install then
	 * treats them as unmapped.
	 */
	private Map<Long, Long> reGenAccMap(long coaSetId, List<StLookupDto> dtoList) {
		Map<Long, Long> retMap = new HashMap<Long, Long>();
		String cond;
		for (StLookupDto dto : dtoList) {
			cond = " coaSetId = " + coaSetId + " and code = '" + dto.getCode().replaceAll("'", "''") + "'";
			SqlTable chkTable = MacEJBLib.getMacSearchEJB()
					.searchDataByCond("chacc", cond);
			if (chkTable != null && chkTable.size() > 0) {
				retMap.put(dto.getId(), chkTable.getLong(1, "id"));
			}
		}		
		return retMap;
	}
   
	/**
	 * install 前check
	 */
	public CheckMsg beforeCopyCheck(String moduleName, long accdfId, long toBeId, SqlTable fromBeFile) {
		// The error message is built up front but returned only when a check fails; a null return
		// means the record passes.
		CheckMsg msg = CheckMsgLib.createMsg(CawError.INVALID_PARAM);
		msg.setType(MsgType.Error);
		
		if (fromBeFile != null && fromBeFile.size() > 0) {
			// A useVat mismatch between the exported and target settings blocks the copy; the
			// buy-X-get-Y setting is compared as well, but only for the siso and pi modules.
			boolean fromUseVat = isBePluginSettingEnabled(fromBeFile, "useVat");
			boolean toUseVat = MacUtil.isBePluginSettingEnabled(toBeId, "useVat");
			if (fromUseVat != toUseVat) {
			    String info = CawGlobal.getMess("ce01_ac.diffFound").
						replace("%setting%", CawGlobal.getMess("ce01_vat.enableVat"));
				msg.setInfo(info);
				msg.setInfo_desc(info);
				return msg;
			}
			if (MacUtil.isIn(moduleName, new String[]{"siso", "pi"})) {
				boolean fromUseBuyXGetY = isBePluginSettingEnabled(fromBeFile, "enableBuyXGetY");
				boolean toUseBuyXGetY = MacUtil.isBePluginSettingEnabled(toBeId, "enableBuyXGetY");
				if (fromUseBuyXGetY != toUseBuyXGetY) {
				    String info = CawGlobal.getMess("ce01_ac.diffFound").
							replace("%setting%", CawGlobal.getMess("ce01_bxgy.enableBuyXGetY"));
					msg.setInfo(info);
					msg.setInfo_desc(info);
					return msg;
				}
			}
		}
		
		// Even when every setting matches, the target entity must accept postings from this
		// module; the generic text goes in info and the module-specific text in info_desc.
		if (isCheckPostingModule()) {
			boolean validPosting = FinanceUtil.checkPostingModule(toBeId, moduleName);
			if (! validPosting) {
			    String info = CawGlobal.getMess("ce01_ac.notGenVoucher").
					replace("%module%", CawGlobal.getMess(CawGlobal.getModule(moduleName).getMess()));
				msg.setInfo(CawGlobal.getMess("ce01_ac.notGenAcVoucherModule"));
				msg.setInfo_desc(CawGlobal.getMess(info));
				return msg;
			}
		}
		
		return null;		
	}

	/**
	 * Always true here, so the posting-module check in beforeCopyCheck always runs for this
	 * handler.
	 */
	public boolean isCheckPostingModule() {
		return true;
	}
	
	/**
	 * Reads row 1 of the settings table; a null table or a missing column counts as disabled.
	 */
	public boolean isBePluginSettingEnabled(SqlTable beFile, String key) {
		if (beFile != null && beFile.isFieldExist(key)) {
			return beFile.getBoolean(1, key);
		}
		return false;
	}
		
}
