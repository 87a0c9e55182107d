/*
 * Moves rows of the bsrulet table between installations as shared data objects, translating the
 * role, user and lookup ids they carry. On export, fillupDto reads role and user ids from the
 * comma-separated roleList and userList columns and the lookup ids inside each condFormula filter,
 * and records the matching lookup entries in the dto's sysAddDependce map. On import,
 * checkCodeMapping reports role and user codes that have no target id yet. install then drops rows
 * of modules that are not installed, stamps the remaining rows, and rewrites their formulas and id
 * lists to target ids before the superclass install runs.
 */
package com.zaldator.erp.core.ejb.dataobject;

import com.alibaba.fastjson.JSON;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.bean.datashare.DsObjectLib;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dataobject.DataObjectLib;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BsRuleObjectHandler extends BeSettingObjectHandler{

    public String getName() {
        return "bsRule";
    }

	public String getMenuCode() {
		return "bsRule";
	}

	@Override
	public String getModuleName() {
		return "bsRule";
	}

    public String getMess() {
        return "ce01_core.bsRuleConf";
    }

    public List<String> getInfoMessList() {
        return null;
    }
    
    /**
     * install overwrites modifyUid of every kept bsrulet row with the installing user, so its
     * imported value is left out of code mapping.
     */
    @Override
	protected boolean skipCodeMappingLookupCol(DdTable ddTable, DdColumn col) {
		boolean skip = super.skipCodeMappingLookupCol(ddTable, col);
		return skip || ("bsrulet".equals(ddTable.getName()) && "modifyUid".equals(col.getName()));
	}

	/**
	 * The superclass fills the dto first, and this method then adds the role, user and filter
	 * lookups that the bsrulet rows depend on.
	 */
	@Override
	public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
		super.fillupDto(dto, dsDto);
		// With no keys there is nothing to export, so no lookups are gathered.
		if (dto.getKeys().isEmpty()) {
			return;
		}
		// Both keys are created up front so the gets for "role" and "user" below never return
		// null.
		Map<String, Set<Long>> lookupIds = new HashMap<>();
		lookupIds.put("user", new HashSet<Long>());
		lookupIds.put("role", new HashSet<Long>());
		
		// Filled by handlerFilterGroupLookupId with the ids found in the filters, keyed by lookup
		// type.
		Map<String, Set<Long>> condSetMap = new HashMap<>();
		for (SqlEntity entity : dto.getEntitys().values()) {
			SqlTable bsrulet = entity.getData("bsrulet");
			FilterGroupDto filterData = null;
			for (int rec : bsrulet) {
				String roleList = bsrulet.getValueStr(rec, "roleList");
				
				if (!StringLib.isEmpty(roleList)) {
					// For example, "5,9" adds 5 and 9; because these are sets, an id used in
					// several rows is listed once.
					String[] roles = roleList.split(",");
					Set<Long> roleSet = lookupIds.get("role");
					for (String role : roles) {
						roleSet.add(ConvertLib.toLong(role));	
					}
					
					lookupIds.put("role", roleSet);
				}
				
				String userList = bsrulet.getValueStr(rec, "userList");
				if (!StringLib.isEmpty(userList)) {
					String[] users = userList.split(",");
					Set<Long> userSet = lookupIds.get("user");
					for (String user : users) {
						userSet.add(ConvertLib.toLong(user));	
					}
					
					lookupIds.put("user", userSet);
				}
				
				// Role and user ids are collected even when the module is unknown; only the
				// formula step is skipped for such a row.
				Module module = CawGlobal.getModule(bsrulet.getValueStr(rec, "module"));
				if (module == null) {
					continue;
				}
				String condFormula = bsrulet.getValueStr(rec, "condFormula");
						
				if (!StringLib.isEmpty(condFormula)) {
					filterData = JSON.parseObject(condFormula, FilterGroupDto.class);
					if (filterData != null) {
						ErpDataObjectLib.handlerFilterGroupLookupId(filterData, module, condSetMap);
						// The row's formula is replaced by the filter reserialised after
						// handlerFilterGroupLookupId has processed it.
						bsrulet.setValue(rec, "condFormula", JSON.toJSONString(filterData));
					}
				}	
			}
		}
		
		// Returns one list of lookup entries per key, here "role" and "user".
		Map<String, List<StLookupDto>> dtoMap = DsObjectLib.getStLookupDtoMap(lookupIds);			
		  
		for (String key : dtoMap.keySet()) {
			List<StLookupDto> dtoList = dtoMap.get(key);
			List<StLookupDto> sysList = dto.getSysAddDependce().get(key);
			if (sysList == null) {
				sysList = new ArrayList<>();
			}
			
			// These entries are appended without a duplicate check, unlike the filter lookups
			// added below.
			sysList.addAll(dtoList);
			dto.getSysAddDependce().put(key, sysList);
		}  

		// Every id of a lookup type goes to fillCacheDto in one call before the per-id getDto
		// calls that follow.
		for (Map.Entry<String, Set<Long>> et : condSetMap.entrySet()) {
			StLookupLib.fillCacheDto(et.getKey(), et.getValue());
		}
		
		for (Map.Entry<String, Set<Long>> et : condSetMap.entrySet()) {
			String key = et.getKey();
			
			for (Long id : et.getValue()) {
				StLookupDto stLookupDto = StLookupLib.getDto(key, id);
				
	            // Ids with no lookup entry are skipped, and contains keeps an entry that is
	            // already listed from being added again.
	            if (stLookupDto != null) {
	            	List<StLookupDto> dtoList = dto.getSysAddDependce().get(key);
					if (dtoList == null) {
						dtoList = new ArrayList<>();
					}	
					if (!dtoList.contains(stLookupDto)) {
						dtoList.add(stLookupDto);
					}

					dto.getSysAddDependce().put(key, dtoList);	                
	            }
	            
	        }
		}
	}

	/**
	 * Adds to the superclass result, under bsrulet, the roleList and userList codes that have no
	 * id in the target, e.g. roleList "4,8" with 4 matched and 8 known as code "OPS" but unmatched
	 * adds "OPS" to bsrulet/roleList.
	 */
	@Override
	public Map<String, Map<String, Set<String>>> checkCodeMapping(long beId, DataObjectBaseDto importDto, DataShareObjectDto dsDto) {
		Map<String, Map<String, Set<String>>> tableColumnMap = super.checkCodeMapping(beId, importDto, dsDto);
		Map<String, Map<Long, String>> stSearchIdCodeMap = new HashMap<>();	
	    Map<String, List<StLookupDto>> dtoMap = importDto.getSysAddDependce();
	    Map<String, Map<Long, Long>> stSearchIdIdMap = new HashMap<>();  
	    // Without exported dependencies no role or user code can be resolved, so only the
	    // superclass result is returned.
	    if (dtoMap == null || dtoMap.isEmpty()) {
	    	return tableColumnMap;
	    }
	    // Fills stSearchIdCodeMap with source id to code and returns source id to target id for
	    // the codes that matched.
	    stSearchIdIdMap = DataObjectLib.codeMatchCode(dtoMap, stSearchIdCodeMap); 
		Map<Long, String> roleMap = stSearchIdCodeMap.get("role");
		Map<Long, Long> roleIdMap = stSearchIdIdMap.get("role");	
		Map<Long, String> userMap = stSearchIdCodeMap.get("user");
		Map<Long, Long> userIdMap = stSearchIdIdMap.get("user");
	    
	    for (Map.Entry<Long, SqlEntity> et : importDto.getEntitys().entrySet()) {
			SqlTable bsrulet = et.getValue().getData("bsrulet");
			
			for (int rec : bsrulet) {
				String roleList = bsrulet.getValueStr(rec, "roleList");
				
				if (!StringLib.isEmpty(roleList)) {
					String[] roles = roleList.split(",");
					
					for (String roleStr : roles) {                     
						long role = ConvertLib.toLong(roleStr);
						String roleCode = roleMap.get(role);
						
						// Ids with no known code are ignored here.
						if (!StringLib.isEmpty(roleCode)) {
							Map<String, Set<String>> roleColumnMap = tableColumnMap.get("bsrulet");
							if (roleIdMap != null && roleIdMap.containsKey(role)) {
								continue;		// do not need to check code mapping
							}
							// The bsrulet entry is shared by the role and user branches and
							// created the first time either needs it.
							if (roleColumnMap == null) {
								roleColumnMap = new HashMap<>();
								
								tableColumnMap.put("bsrulet", roleColumnMap);
							}
							
							Set<String> roleSet = roleColumnMap.get("roleList");
							if (roleSet == null) {
								roleSet = new HashSet<>();
								
								roleColumnMap.put("roleList", roleSet);
							}
							
							roleSet.add(roleCode);
						}
					}							
				}
				
				String userList = bsrulet.getValueStr(rec, "userList");
				if (!StringLib.isEmpty(userList)) {
					String[] users = userList.split(",");
					
					for (String userStr : users) {                     
						long user = ConvertLib.toLong(userStr);
						String userCode = userMap.get(user);
						
						if (!StringLib.isEmpty(userCode)) {
							Map<String, Set<String>> userColumnMap = tableColumnMap.get("bsrulet");
							if (userIdMap != null && userIdMap.containsKey(user)) {
								continue;		// do not need to check code mapping
							}
							if (userColumnMap == null) {
								userColumnMap = new HashMap<>();
								
								tableColumnMap.put("bsrulet", userColumnMap);
							}
							
							Set<String> userSet = userColumnMap.get("userList");
							if (userSet == null) {
								userSet = new HashSet<>();
								
								userColumnMap.put("userList", userSet);
							}
							
							userSet.add(userCode);
						}
					}							
				}								
			}
		}
		return tableColumnMap;
	}

	/**
	 * Prepares every entity's bsrulet rows for the target BE, then leaves the actual writing to
	 * the superclass install.
	 */
	@Override
	public Map<Long, CheckMsg> install(long beId, final DataObjectBaseDto dsDto, final List<DsInstallDto> insList,
			Map<String, Map<Long, Long>> depMapping, Object detail){
		SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
		// Without a BE global setting every install entry gets the not-set message and nothing is
		// written.
		if (beFile == null || beFile.size() == 0) {
			return DataShareUtil.msgConfNotSet(insList);
		}
		resetDeptCode(beId, dsDto);	
		// Stays 0 when no user is in the context, so rows are stamped with uid 0.
		long curUId = 0;
		if (CawContext.getUser() != null) {
			curUId = CawContext.getUser().getUid();
		}		
		final long uId = curUId;
		// One timestamp is shared by every row stamped in this install.
		final Date dateTime = new Date();
		
		Map<Long, CheckMsg> result = new HashMap<>();
	    Map<String, Map<Long, String>> stSearchIdCodeMap = new HashMap<>();	
	    Map<String, List<StLookupDto>> dtoMap = dsDto.getSysAddDependce();
	    Map<String, Map<Long, Long>> stSearchIdIdMap = new HashMap<>();  
	    // Without dependencies the map stays empty, so roleIdMap and userIdMap are null and every
	    // non-empty roleList and userList is rewritten to an empty string.
	    if (dtoMap != null && !dtoMap.isEmpty()) {
	    	stSearchIdIdMap = ErpDataObjectLib.codeMatchCode(beId, dtoMap, stSearchIdCodeMap);          
	    }

		Map<Long, Long> roleIdMap = stSearchIdIdMap.get("role");
		Map<Long, Long> userIdMap = stSearchIdIdMap.get("user");
		for (Long key : dsDto.getEntitys().keySet()) {
			final SqlEntity entity = dsDto.getEntitys().get(key);
			// Row 1 of the main table is the record itself and is moved to the target BE.
			entity.getMainData().setValue(1, "beId", beId);
			setOldBeRecordField(beId, getModuleName(), entity, insList);
			
			final SqlTable bsrulet = entity.getData("bsrulet");
			
			// drops rows of modules that are not installed, stamps the rest
			ITableDelete delete = new TableDeleteAdapter(bsrulet) {

				// Returning true deletes the row: only rows whose module is neither "core" nor
				// installed go, and kept rows are stamped during the same pass.
				public boolean condition() {
					String moduleName = bsrulet.getValueStr(srcRow, "module");
					boolean status = !"core".equals(moduleName) && CawGlobal.getModule(moduleName) == null;
					if (!status) {
						bsrulet.setValue(srcRow, "beId", beId);
						bsrulet.setValue(srcRow, "modifyDate", dateTime);
						bsrulet.setValue(srcRow, "modifyUid", uId);
					}
					 								
					return status;
				}
				
			};
			delete.action();
			// Only rows kept by the delete pass are visited here.
			for (int srcRow : bsrulet) {
				String condRule = bsrulet.getString(srcRow, "condFormula");
				if (!StringLib.isEmpty(condRule)) {
					Module module = CawGlobal.getModule(bsrulet.getValueStr(srcRow, "module"));
					if (module != null) {
						FilterGroupDto filterData = JSON.parseObject(condRule, FilterGroupDto.class);
						
						if (filterData != null) {
							// A non-null message stops the whole install: the result holds only
							// this entity's key, and later entities and the superclass install are
							// skipped.
							CheckMsg msg = ErpDataObjectLib.handlerFilterGroupLookupString(filterData, module, stSearchIdIdMap, stSearchIdCodeMap);
							if (msg != null) {
								result.put(key, msg);
								
								return result;
							}
							
							bsrulet.setValue(srcRow, "condFormula", JSON.toJSONString(filterData));
						}
					}					
				}
				
				String roleList = bsrulet.getValueStr(srcRow, "roleList");
				if (!StringLib.isEmpty(roleList)) {
					String[] roles = roleList.split(",");
					// Source ids are mapped to target ids and unmapped or non-positive ones
					// dropped, e.g. "3,7" with map {3=12} becomes "12".
					String newList = "";
					for (String roleStr : roles) {
						 long role = ConvertLib.toLong(roleStr);
						 if (roleIdMap != null) {
							 Long newRole = roleIdMap.get(role);
							 if (newRole != null && newRole > 0) {
								 if (!StringLib.isEmpty(newList)) {
									 newList += ",";
								 }
								 newList += newRole;
							 }
						 }
					}	
					
					// Becomes an empty string when none of the ids maps.
					bsrulet.setValue(srcRow, "roleList", newList);
				}
				
				String userList = bsrulet.getValueStr(srcRow, "userList");
				if (!StringLib.isEmpty(userList)) {
					String[] users = userList.split(",");
					String newList = "";
					for (String userStr : users) {
						 long user = ConvertLib.toLong(userStr);
						 if (userIdMap != null) {
							 Long newUser = userIdMap.get(user);
							 if (newUser != null && newUser > 0) {
								 if (!StringLib.isEmpty(newList)) {
									 newList += ",";
								 }
								 newList += newUser;
							 }
						 }
					}	
					
					bsrulet.setValue(srcRow, "userList", newList);
				}																															
			}									
		}
		
		return super.install(beId, dsDto, insList, depMapping, detail);
	}
}
