/*
 * Adds module-dependent dynamic participant sources and relationships ("ships") to workflow and
 * resolves them to id sets. extendDynamicPatorSource and extendDynamicPatorShip look the module up
 * in the module cache and check its main table's dictionary columns. Each returns a map from
 * pattern code to label key, and it is empty when the module or column is absent.
 * getExtendPatorSourceValue resolves a source code against a record. getExtendPatorShipValue
 * resolves the hbuildin_self relationship, for a virtual-department source, to user ids.
 */
package com.zaldator.erp.core.entityHandler;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Extends workflow with dynamic participant sources and ships
 * and resolves their values for a given record.
 */
public class WfSourceHandler extends EntityHandlerAdapter {

	// extend dynamic sources depending on the module's main table columns
	public Map<String, String> extendDynamicPatorSource(String moduleName) {
		Map<String, String> extendSource = new HashMap<>();
		Module module = (Module) CawCache.getObject("moduleCache", moduleName);
		if (module != null) {
			DdTable dd = CawGlobal.getDDTable(module.getMainTable());
			if(dd != null && dd.getColumn().containsKey("staffId")) {
				extendSource.put("staff", "ce01_core.staff"); //key is the dynamic source pattern code, and value is its label key
			}
			if(dd != null && dd.getColumn().containsKey("virDeptId")) {
				extendSource.put("hbuildin_coreVirDeptHead_srelafilter", "ce01_core.businessUnitHead");
				extendSource.put("hbuildin_coreVirDeptMember", "ce01_core.businessUnitMember");
			}
		}
		return extendSource;
	}
	
    public Set<Long> getExtendPatorSourceValue(String moduleName, SqlEntity data, String srcField) {
		Set<Long> targetUser = new HashSet<Long>(); // resolved source values
		// Records of a different module type yield an empty set, as do unknown source codes.
		if(data.getModuleType().equals(moduleName)) {
			if("staff".equals(srcField)) {
				Long staffId = data.getMainData().getLong(1, "staffId");
				// Staff are matched to users through employeeId, and staff with employeeId 0 are
				// excluded, so an unlinked staff member yields no users.
				String sql = "SELECT a.id from user a, staff b where a.employeeId = b.employeeId and b.employeeId != 0 and b.id =" + staffId;
				SqlTable myTable = CawDs.getSqlResult(sql);
				if(myTable != null && myTable.size() > 0) {
					for(int rec = 1; rec <= myTable.size(); rec++) {
						targetUser.add(myTable.getLong(rec, "id"));
					}
				}
			}else if(srcField.equals("hbuildin_coreVirDeptHead_srelafilter") || srcField.equals("hbuildin_coreVirDeptMember") ) {
				SqlTable mainData = data.getMainData();
				if(mainData != null && mainData.size() > 0) {
					// For both virtual-department sources the set holds the record's virDeptId
					// itself, not user ids.
					targetUser.add(mainData.getLong(1, "virDeptId"));
				}
			}
		}
		
    	return targetUser;
	}
	
	// extend dynamic ships depending on the module's main table columns
	public Map<String, String> extendDynamicPatorShip(String moduleName) {
		Map<String, String> extendShip = new HashMap<>();
		Module module = (Module) CawCache.getObject("moduleCache", moduleName);
		if (module != null) {
			DdTable dd = CawGlobal.getDDTable(module.getMainTable());
			if(dd != null && dd.getColumn().containsKey("virDeptId")) {
				extendShip.put("hbuildin_self", "wf.self"); //key is the dynamic ship pattern code, and value is its label key
			}
			
		}
		return extendShip;
	}
	
	public Set<Long> getExtendPatorShipValue(String moduleName, SqlEntity data, String ship, long uid, long empId, long reportingLineId, String source) {
		Set<Long> targetUser = new HashSet<Long>(); // matching user ids
		// Only the hbuildin_self relationship with a positive uid produces ids; anything else
		// returns an empty set.
		if(ship.equals("hbuildin_self") && uid > 0) {
			String tableName = "";
			if(source.equals("hbuildin_coreVirDeptHead_srelafilter")) {
				tableName = "virdeptpic";
			}else if(source.equals("hbuildin_coreVirDeptMember")) {
				tableName = "virdeptmember";
			}
			
			// A source other than the two virtual-department codes leaves tableName empty and
			// skips the query.
			if(!tableName.isEmpty()) {
				// With the member source and uid 7 this gives "SELECT distinct a.userId from
				// virdeptmember a where a.hId = 7;"; for the head source a positive
				// reportingLineId 3 adds " and a.picTypeId = 3".
				String sql = "SELECT distinct a.userId from " + tableName + " a where a.hId = " + uid +
						(tableName.equals("virdeptpic") && reportingLineId > 0 ? " and a.picTypeId = " + reportingLineId : "") + ";";
				SqlTable myTable = CawDs.getSqlResult(sql);
				if(myTable != null && myTable.size() > 0) {
					for(int rec = 1; rec <= myTable.size(); rec++) {
						targetUser.add(myTable.getLong(rec, "userId"));
					}
				}
			}
		}
    	return targetUser;
	}

}
