/*
 * Installs business-flow settings for a business entity. For a BsFlowShareDto it drops flow rows
 * whose source or target module is not registered, reorders the remaining rows by item number and
 * runs the pre-copy step. It also remaps the flow type's id-list columns through the dependency
 * mapping. Each flow row's flowTypeId is cleared, and when the row pointed to a flow type in the
 * install list, an UPDATE is queued that relinks it by code. The queued SQL runs only after the
 * parent install, because it joins on the saved flowtype rows.
 */
package com.zaldator.erp.core.ejb.datashare;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.datashare.DataShareDto;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.datashare.BsFlowShareDto;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;
import java.util.Map;

public class BsFlowHandler  extends BeSettingDsBaseHandler  {
	public Class<?> getDtoClass() {
		return BsFlowShareDto.class;
	}
	
	@Override
	public void fillupDto(DsBaseDto dto, DataShareDto dsDto) {
		super.fillupDto(dto, dsDto);
		if (dto.getKeys().isEmpty()) {
			return;
		}
		
		if (!(dto instanceof BsFlowShareDto)) {
			return;
		}
	}
	
	@Override
	public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
	    DsBaseDto dto = super.restoreDsDto(beId, entryObj);

	    // A restored DTO without keys is returned unchanged.
	    if(dto.getKeys() == null || dto.getKeys().isEmpty())
	    	return dto;
	    
	    for (DsExportDto exDto : dto.getKeys().values()) {
	    	// The key name is used exactly as written here.
	    	exDto.getDepends().remove("bsFLowType");
	    }
	    
	    return dto;
	}
	
	  @Override
	  public Map<Long, CheckMsg> install(long beId, DsBaseDto dsDto, List<DsInstallDto> insList, Map<String, Map<Long, Long>> depMapping) {
		  // Collects relink statements for all entities so they can run in one batch after the
		  // parent install.
		  StringBuffer buf = new StringBuffer();
		  
		  if (dsDto != null && (dsDto instanceof BsFlowShareDto)) {
		      SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
		      if (beFile == null || beFile.size() == 0) {
		        return DataShareUtil.msgConfNotSet(insList);
		      }
		      
		      for (SqlEntity entity : dsDto.getEntitys().values()) {
		        entity.getMainData().setValue(1, "beId", beId);
		        
		        SqlTable bsflow = entity.getData("bsflow");
		        ITableDelete delete = new TableDeleteAdapter(bsflow) {
		          public boolean condition() {
		            String srcModule = bsflow.getValueStr(srcRow, "srcModuleName");
		            String tarModule = bsflow.getValueStr(srcRow, "tarModuleName");
		            // Rows are answered true when either the source or the target module is not
		            // registered.
		            return (CawGlobal.getModule(srcModule) == null || CawGlobal.getModule(tarModule) == null);
		          }
		        };
		        delete.action();
		        
		        // Called after pruning, so only the remaining rows are affected.
		        MacSqlTableLib.changeOrder(bsflow, "itemNo");
		        
		        BsFlowCoreUtil.beforeCopyAction(entity);
		        
		        SqlTable flowtype = entity.getData("flowtype");
		        
		        // The two arrays are paired by index: the dependency key list[j] remaps column
		        // list2[j], e.g. "cus" remaps "cusList"; empty columns are left unchanged.
		        String[] list = {"cus", "ven", "doctype", "staff", "cnDept", "core_virDept"};
		        String[] list2 = {"cusList", "venList", "docTypeList", "staffList", "deptList", "virDeptList"};
		        for (int j = 0; j < list.length; j++) {
		            if (!StringLib.isEmpty(flowtype.getValueStr(1, list2[j])))
		            	flowtype.setValue(1, list2[j], getDepMappStr(depMapping, list[j], flowtype.getValueStr(1, list2[j])));
		          }
		        
		        long flowTypeId;
		        for (int i = 1; i <= bsflow.size(); i++) {
		        	flowTypeId = bsflow.getLong(i, "flowTypeId");
	        	
		        	// Every row loses its flowTypeId here; a link comes back only through the
		        	// queued UPDATE, and only when the old id matches an entry in insList.
		        	bsflow.setValue(i, "flowTypeId", 0L);
		        	
		        	if(flowTypeId != 0) {
			        	for(int j = 0; j < insList.size(); j++) {
				        	if(insList.get(j).getId() == flowTypeId) {				        		
					        	buf.append("update bsflow a, flowtype b, flowtype c ");
					        	buf.append("set a.flowTypeId = c.id ");
					        	buf.append("where a.hId = b.id ");
					        	buf.append(" and a.loadOtherFlowType = 1");
					        	// Backslashes are doubled and single quotes are doubled so each
					        	// value stays inside its SQL literal, e.g. O'k becomes 'O''k';
					        	// each statement ends with ';' so several can share one string.
					        	buf.append(" and a.itemNo = '" + bsflow.getString(i, "itemNo").replace("\\", "\\\\").replace("'", "''") + "'");
					        	buf.append(" and b.beId = " + beId);
					        	buf.append(" and b.code = '" + flowtype.getString(1, "code").replace("\\", "\\\\").replace("'", "''") + "'");
					        	buf.append(" and c.beId = " + beId);
					        	buf.append(" and c.code = '" + insList.get(j).getCode().replace("\\", "\\\\").replace("'", "''") + "';");
					        	break;
				        	}
			        	}
		        	}
		        }
		      }
		  }
		  
		  // The parent install runs first so that both the flow type being installed (b) and the
		  // referenced one (c) exist under this beId when the relink UPDATE matches them by code.
		  Map<Long, CheckMsg> msgs = super.install(beId, dsDto, insList, depMapping);
		  if(buf.length() > 0) {
			  CawDs.getSqlResult(buf.toString());
		  }
		  
		  return msgs;
	  }
}
