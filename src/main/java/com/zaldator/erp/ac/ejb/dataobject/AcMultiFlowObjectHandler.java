/*
 * Prepares multi-flow setup records for data-share export and maps them onto the target side on
 * install. On export, fillupDto can expand a -1 key into every record of the module's main table.
 * It then lets the base handler fill the entities and records, as dependencies, the lookup behind
 * each positive field default. On install, each incoming record is rejected if its flow is already
 * in use or a business entity lacks the plugin setting. Default values and account ids are
 * remapped from source to target ids through ErpDataObjectLib.getOldNewIdMap. Only records without
 * an error message reach the base install, and the two message maps are merged.
 */
package com.zaldator.erp.ac.ejb.dataobject;

import com.zaldator.core.ejb.bean.dataobject.handler.ModuleObjectHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.AcMultiFlowLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.ejb.dataobject.ErpDataObjectLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcMultiFlowObjectHandler extends ModuleObjectHandler {

	public String getName() {
		return "acMultiFlow";
	}

	public String getMenuCode() {
		return "acMultiFlow";
	}

	public String getModuleName() {
		return "acMultiFlow";
	}

	public String getMess() {
		return "ce01_ac.acmultiflow";
	}

	public List<String> getInfoMessList() {
		return null;
	}

	public boolean isUseBe() {
		return false;
	}

	public boolean isSelectAll() {
		return false;
	}

	public boolean isSelectRecord() {
		return true;
	}

	@Override
	public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
		// Without a registered module there is no main table to query, so nothing is filled, not
		// even by the base handler.
		Module curModule = CawGlobal.getModule(this.getModuleName());
		if(curModule == null) {
			return;
		}
		
		// A -1 key is a placeholder for every record: it is cleared and replaced by each row with
		// a non-zero id whose ce01Module matches this module, and the code is used as both code
		// and description.
		if (dto.getKeys().containsKey(-1l)) {
			dto.getKeys().clear();
			String sql = "select a.id, a.code from " + curModule.getMainTable() + " a where a.id != 0  and a.ce01Module = '" + this.getModuleName() + "'";
			SqlTable sourceTable = CawDs.getResult(sql);
			if(sourceTable != null && sourceTable.size() > 0) {
				for(int rec : sourceTable) {
					StLookupDto idDto = new StLookupDto();
					idDto.setId(sourceTable.getLong(rec, "id"));
					idDto.setCode(sourceTable.getValueStr(rec, "code"));
					idDto.setDesc(sourceTable.getValueStr(rec, "code"));
					DsExportDto expDto = new DsExportDto(idDto);
					dto.getKeys().put(idDto.getId(), expDto);
				}
			}
		}
		
		// The base handler is called only after the placeholder has been expanded, so it sees the
		// real key set.
		super.fillupDto(dto, dsDto);
		
		// An empty key set means there are no entities whose field defaults need dependencies.
		if(dto.getKeys().isEmpty()) {
			return;
		}
		
		for(SqlEntity entity : dto.getEntitys().values()) {
			String tableName = "acmultiflowfield";
			SqlTable footerTable = entity.getData(tableName);
			for(int rec : footerTable) {
				// fieldName holds "table.column"; for "t.c" the data dictionary is asked for table
				// "t" and column "c", and that column's default pattern names the lookup type.
				String fieldName = footerTable.getValueStr(rec, "fieldName");
				String tarTableName = fieldName.substring(0, fieldName.indexOf("."));
				String tarFieldName = fieldName.substring(fieldName.indexOf(".") + 1);
				if(!tarTableName.isEmpty() && !tarFieldName.isEmpty()) {
					DdTable ddTable = CawGlobal.getDDTable(tarTableName);
					DdColumn col = ddTable.getColumn().get(tarFieldName);
					String patternType = col.getDefPattern();
					// Only a positive numeric default is an id reference; text or zero defaults
					// add no dependency.
					long defId = getDefValue(footerTable, rec);
					if(defId > 0) {
						
						// Dependencies are grouped per lookup type; a new list is created when the
						// type is absent, which is why the list is put back afterwards.
						List<StLookupDto> dtoList = dto.getSysAddDependce().get(patternType);
						if(dtoList == null) {
							dtoList = new ArrayList<StLookupDto>();
						}
						StLookupDto stLookupDto = StLookupLib.getDto(patternType, defId);
						// contains keeps one entry per lookup even when several fields or records
						// share the same default.
						if(!dtoList.contains(stLookupDto)) {
							dtoList.add(stLookupDto);
						}
						dto.getSysAddDependce().put(patternType, dtoList);
					}
				}
			}
		}
	}

	@Override
	public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList,
			Map<String, Map<Long, Long>> depMapping, Object detail) {
		List<DsInstallDto> newList = new ArrayList<>();
		Map<Long, CheckMsg> result = new HashMap<>();
		String bePatternType = "beId";
		// beIdMap turns each exported business entity id into the target one by code; ids it lacks
		// are treated below as 0.
		List<StLookupDto> beIdList = dsDto.getCodeMappingLookupField().get(bePatternType);
		Map<Long, Long> beIdMap = ErpDataObjectLib.getOldNewIdMap(beId, bePatternType, beIdList);
		AcMultiFlowLocal multiFlowEJB = AcEJBLib.getAcMultiFlowEJB();
		for (DsInstallDto dto : insList) {
			SqlEntity entity = dsDto.getEntitys().get(dto.getId());

			// A flow already in use is rejected outright and none of its tables are checked or
			// remapped.
			boolean isUsed = multiFlowEJB.chkFLowUsed(dto.getId());
			if (isUsed) {
				String info = CawGlobal.getMess("ce01_core.multiFlowUsed");
				CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
				msg.setInfo(info);
				msg.setInfo_desc(info);
				result.put(dto.getId(), msg);
				continue;
			}
			
			SqlTable acmultiflowbe = entity.getData("acmultiflowbe");
			if(acmultiflowbe != null && acmultiflowbe.size() > 0) {
				// The first flow business entity that lacks the enableAcMultiFlow setting records
				// a message and ends the scan of these rows. Later checks still run and may
				// replace this message, so only the last one stored per record is returned.
				for(int rec : acmultiflowbe) {
					long oldFlowBeId = acmultiflowbe.getLong(rec, "flowBeId");
					long newFlowBeId = 0;
					if(beIdMap.containsKey(oldFlowBeId)) {
						newFlowBeId = beIdMap.get(oldFlowBeId);
					}
					if(!MacUtil.isBePluginSettingEnabled(newFlowBeId, "enableAcMultiFlow")) {
						StLookupDto stLookupDto = StLookupLib.getDto("beId", newFlowBeId);
						String info = CawGlobal.getMess("ce01_ac.beNotEnableMultiFlow").replace("%beCode%", stLookupDto.getCode());
						CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
						msg.setInfo(info);
						msg.setInfo_desc(info);
						result.put(dto.getId(), msg);
						break;
					}
				}
			}
			
			SqlTable acmultiflowtrans = entity.getData("acmultiflowtrans");
			// Maps each non-empty footerKey to its trans row, so field and field-map rows can find
			// their source and target entity; with duplicate keys the last row wins.
			Map<String, Integer> footerkeyRecMap = new HashMap<>();
			if(acmultiflowtrans != null && acmultiflowtrans.size() > 0) {
				for(int rec : acmultiflowtrans) {
					String footerKey = acmultiflowtrans.getValueStr(rec, "footerKey");
					if(!footerKey.isEmpty()) {
						footerkeyRecMap.put(footerKey, rec);
					}
				}
			}
			
			SqlTable acmultiflowfield = entity.getData("acmultiflowfield");
			if(acmultiflowfield != null && acmultiflowfield.size() > 0) {
				for(int rec : acmultiflowfield) {
					String footerKey = acmultiflowfield.getValueStr(rec, "footerKey");
					// Field rows whose footerKey has no trans row keep their default unchanged.
					if(footerkeyRecMap.containsKey(footerKey)) {
						int footerKeyRec = footerkeyRecMap.get(footerKey);
						long oldTarBeId = acmultiflowtrans.getLong(footerKeyRec, "tarBeId");
						long newTarBeId = 0;
						if(beIdMap.containsKey(oldTarBeId)) {
							newTarBeId = beIdMap.get(oldTarBeId);
						}
						String fieldName = acmultiflowfield.getValueStr(rec, "fieldName");
						String tarTableName = fieldName.substring(0, fieldName.indexOf("."));
						String tarFieldName = fieldName.substring(fieldName.indexOf(".") + 1);
						if(!tarTableName.isEmpty() && !tarFieldName.isEmpty()) {
							long oldDefId = getDefValue(acmultiflowfield, rec);
							if(oldDefId > 0) {
								DdTable ddt = CawGlobal.getDDTable(tarTableName);
								DdColumn column = ddt.getColumn().get(tarFieldName);
								String messCode = column.getMess();
								String lookupType = column.getDefPattern();
								// Candidates come from the export dependencies and are narrowed to
								// the entries whose id equals the old default.
								List<StLookupDto> dtoList = dsDto.getSysAddDependce().get(lookupType);
								List<StLookupDto> myDtoList = getDtoList(dtoList, oldDefId);
								List<FormatCond> appendConds = ListLib.newList();
								// Account-type lookups are limited to the chart-of-accounts set of
								// the target entity. A doctypeId field instead uses the
								// multiFlowDoctype lookup, restricted to doctypes that have a
								// required line for the trans row's target module.
								if(MacUtil.isIn(lookupType, "account", "nGroupAcc", "settlemthAccount", "chacc")) {
									appendConds.add(MacUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(newTarBeId) + ""));
								} else if(MacUtil.isIn(tarFieldName, "doctypeId")) {
									lookupType = "multiFlowDoctype";
									String tarModule = acmultiflowtrans.getValueStr(footerKeyRec, "tarModule");
									appendConds.add(MacUtil.simpleCond("exists (select 1 from doctypet where doctypet.hId = #doctype#.id and doctypet.module = '" + tarModule + "' and doctypet.required = 1)"));
								}
								// Maps the old id to the target id found in the target business
								// entity under these conditions.
								Map<Long, Long> defIdMap = ErpDataObjectLib.getOldNewIdMap(newTarBeId, lookupType, myDtoList, appendConds);
								if(defIdMap.containsKey(oldDefId)) {
									long newDefId = defIdMap.get(oldDefId);
									acmultiflowfield.setValue(rec, "defValue", newDefId);
								} else {
									// When no match exists, the default is reset to 0 and the
									// message names the candidate's code and the column's label.
									// The break leaves the remaining field rows unmapped.
									acmultiflowfield.setValue(rec, "defValue", 0l);
									String info = CawGlobal.getMess("ce01_core.cannotFindLookupCode").replace("%code%", myDtoList.get(0).getCode()).replace("%module%", CawGlobal.getMess(messCode));
									CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
									msg.setInfo(info);
									msg.setInfo_desc(info);
									result.put(dto.getId(), msg);
									break;
								}
							}
						}
					}
				}
			}
			
			SqlTable acmultiflowfieldmap = entity.getData("acmultiflowfieldmap");
			if(acmultiflowfieldmap != null && acmultiflowfieldmap.size() > 0) {
				// Both account columns take their lookup type and label from the data dictionary.
				// Unlike field defaults, their candidates come from the code-mapping lookups, not
				// the export dependencies.
				DdTable ddt = CawGlobal.getDDTable("acmultiflowfieldmap");
				DdColumn srcCol = ddt.getColumn().get("srcAccId");
				DdColumn tarCol = ddt.getColumn().get("tarAccId");
				String srcMessCode = srcCol.getMess();
				String tarMessCode = tarCol.getMess();
				String srcLookupType = srcCol.getDefPattern();
				String tarLookupType = tarCol.getDefPattern();
				List<StLookupDto> srcDtoList = dsDto.getCodeMappingLookupField().get(srcLookupType);
				List<StLookupDto> tarDtoList = dsDto.getCodeMappingLookupField().get(tarLookupType);
				
				for(int rec : acmultiflowfieldmap) {
					String footerKey = acmultiflowfieldmap.getValueStr(rec, "footerKey");
					if(footerkeyRecMap.containsKey(footerKey)) {
						int footerKeyRec = footerkeyRecMap.get(footerKey);
						// The source account is resolved within the mapped source entity and the
						// target account within the mapped target entity, each falling back to
						// entity 0 when unmapped.
						long oldSrcBeId = acmultiflowtrans.getLong(footerKeyRec, "srcBeId");
						long newSrcBeId = 0;
						if(beIdMap.containsKey(oldSrcBeId)) {
							newSrcBeId = beIdMap.get(oldSrcBeId);
						}
						
						long oldTarBeId = acmultiflowtrans.getLong(footerKeyRec, "tarBeId");
						long newTarBeId = 0;
						if(beIdMap.containsKey(oldTarBeId)) {
							newTarBeId = beIdMap.get(oldTarBeId);
						}
						long srcAccId = acmultiflowfieldmap.getLong(rec, "srcAccId");
						// A zero account id has nothing to remap and is left as is.
						if(srcAccId > 0) {
							List<StLookupDto> mySrcDtoList = getDtoList(srcDtoList, srcAccId);
							List<FormatCond> appendConds = ListLib.newList();
							if(MacUtil.isIn(srcLookupType, "account", "nGroupAcc", "settlemthAccount", "chacc")) {
								appendConds.add(MacUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(newSrcBeId) + ""));
							}
							Map<Long, Long> srcAccIdMap = ErpDataObjectLib.getOldNewIdMap(newSrcBeId, srcLookupType, mySrcDtoList, appendConds);
							if(srcAccIdMap.containsKey(srcAccId)) {
								long newSrcAccId = srcAccIdMap.get(srcAccId);
								acmultiflowfieldmap.setValue(rec, "srcAccId", newSrcAccId);
							} else {
								// An unresolved source account is cleared, the record gets a
								// message, and the break also skips the target account of this row
								// and all later rows.
								acmultiflowfieldmap.setValue(rec, "srcAccId", 0l);
								String info = CawGlobal.getMess("ce01_core.cannotFindLookupCode").replace("%code%", mySrcDtoList.get(0).getCode()).replace("%module%", CawGlobal.getMess(srcMessCode));
								CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
								msg.setInfo(info);
								msg.setInfo_desc(info);
								result.put(dto.getId(), msg);
								break;
							}
						}
						
						long tarAccId = acmultiflowfieldmap.getLong(rec, "tarAccId");
						if(tarAccId > 0) {
							List<StLookupDto> myTarDtoList = getDtoList(tarDtoList, tarAccId);
							List<FormatCond> appendConds = ListLib.newList();
							if(MacUtil.isIn(tarLookupType, "account", "nGroupAcc", "settlemthAccount", "chacc")) {
								appendConds.add(MacUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(newTarBeId) + ""));
							}
							Map<Long, Long> tarAccIdMap = ErpDataObjectLib.getOldNewIdMap(newTarBeId, tarLookupType, myTarDtoList, appendConds);
							if(tarAccIdMap.containsKey(tarAccId)) {
								long newTarAccId = tarAccIdMap.get(tarAccId);
								acmultiflowfieldmap.setValue(rec, "tarAccId", newTarAccId);
							} else {
								// An unresolved target account is handled the same way: it is
								// cleared and the rest of the field-map rows are left unmapped.
								acmultiflowfieldmap.setValue(rec, "tarAccId", 0l);
								String info = CawGlobal.getMess("ce01_core.cannotFindLookupCode").replace("%code%", myTarDtoList.get(0).getCode()).replace("%module%", CawGlobal.getMess(tarMessCode));
								CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
								msg.setInfo(info);
								msg.setInfo_desc(info);
								result.put(dto.getId(), msg);
								break;
							}
						}
						
					}
				}
			}
			
			// Any stored message, from the plugin check or a failed lookup, keeps the record out
			// of the base install.
			if(!result.containsKey(dto.getId())) {
				newList.add(dto);
			}
		}
		// Records rejected here never reach the base install, so the merged map holds the base
		// results plus one message per rejected record.
		Map<Long, CheckMsg> msgs = super.install(beId, dsDto, newList, depMapping, detail);
		msgs.putAll(result);
		return msgs;
	}

	/**
	 * Returns, in their original order, the lookups whose id equals the given id; if none match
	 * the list is empty. dtoList must not be null.
	 */
	public List<StLookupDto> getDtoList(List<StLookupDto> dtoList, long id) {
		List<StLookupDto> myDtoList = ListLib.newList();
		for(StLookupDto dto : dtoList) {
			if(dto.getId() == id) {
				myDtoList.add(dto);
			}
		}
		return myDtoList;
	}

	/**
	 * Reads defValue as text and parses it: "42" gives 42, and non-numeric text gives 0, which
	 * callers treat as no reference.
	 */
	public long getDefValue(SqlTable coremultiflowfield, int i) {
		String defValueStr = coremultiflowfield.getValueStr(i, "defValue");
		long defValue = 0;
		try {
			defValue = Long.parseLong(defValueStr);
		} catch(Exception e) {
			// non-numeric default values count as 0
		}
		return defValue;
	}

}
