/*
 * Installs and exports frozen-configuration settings for a business entity, keeping the shared
 * frozen-type list in sync. The cached table under "erp_frozenType" (key 0) is the common state:
 * fillupDto appends it to each exported entity, and install uses it to match frozen types by code.
 * Install first checks that the entity's global setting exists, then stamps beId and copies the
 * old record fields. genFkTableRecord then saves any missing frozen types and remaps ids before
 * the two delete passes prune rows for unregistered modules or columns, and finally hands over to
 * the parent install.
 */
package com.zaldator.erp.core.ejb.dataobject;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dataobject.dto.DataObjectBaseDto;
import com.zaldator.core.share.dataobject.dto.DataShareObjectDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.datashare.DataShareUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FrozenConfObjectHandler extends BeSettingObjectHandler{

	public String getName() {
		return "frozenType";
	}

	public String getMenuCode() {
		return "frozenConf";
	}

	@Override
	public String getModuleName() {
		return "frozenType";
	}

	public String getSearchType() {
		return "coreFrozenConf";
	}

	public String getMess() {
		return "ce01_core.frozenConf";
	}

	public List<String> getInfoMessList() {
		return null;
	}

	@Override
	public void fillupDto(DataObjectBaseDto dto, DataShareObjectDto dsDto) {
		super.fillupDto(dto, dsDto);
		if (dto.getKeys().isEmpty()) {
			return;
		}
		
		for (SqlEntity entity : dto.getEntitys().values()) {
			// The cached table is looked up again on each pass, so each entity gets the current
			// shared frozen-type rows appended to its own "frozentype" data.
			SqlTable cacheFrozenType = (SqlTable)CawCache.getObject("erp_frozenType", 0L);
			
			SqlTable frozenType = entity.getData("frozentype");
			SqlTableLib.append(frozenType, cacheFrozenType);
		}
	}

	@Override
	public DataObjectBaseDto restoreDsDto(DsEntryObject entryObj) {
	    DataObjectBaseDto dto = super.restoreDsDto(entryObj);
	    for (DsExportDto expDto : dto.getKeys().values()) {
	      // Frozen types are resolved by code in genFkTableRecord during install, so the exported
	      // id dependency is not kept.
	      expDto.getDepends().remove("frozenTypeId");
	    }
	    return dto;
	}
	
	@Override
	public Map<Long, CheckMsg> install(long beId, DataObjectBaseDto dsDto, List<DsInstallDto> insList,
	      Map<String, Map<Long, Long>> depMapping, Object detail) {
	    SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
	    if (beFile == null || beFile.size() == 0) {
	      return DataShareUtil.msgConfNotSet(insList);
	    }
	    
	    resetDeptCode(beId, dsDto);
	    // Falls back to uid 0 when there is no current user; curUId is reassigned, so its value is
	    // copied into uId, which the anonymous delete classes below can capture.
	    long curUId = 0;
	    if (CawContext.getUser() != null) {
	      curUId = CawContext.getUser().getUid();
	    }
	    
	    long uId = curUId;
	    Date dateTime = new Date();
	    for (SqlEntity entity : dsDto.getEntitys().values()) {
	      entity.getMainData().setValue(1, "beId", beId);
	      setOldBeRecordField(beId, getModuleName(), entity, insList);
	      
	      // Must run before the delete passes because it rewrites frozenTypeId in "frozensetting"
	      // to ids that exist in the target database; on failure the whole install returns the
	      // not-set message instead of continuing.
	      boolean status = genFkTableRecord(entity);
	      if (!status) {
	      	return DataShareUtil.msgConfNotSet(insList, CawGlobal.getMess("syspage.somethingWrong"));
	      }
	      
	      final SqlTable frozensetting = entity.getData("frozensetting");
	      ITableDelete delete = new TableDeleteAdapter(frozensetting) {
	        // The condition answers true when the row's module is not registered; only rows
	        // answered false are stamped with the target beId.
	        public boolean condition() {
	          String moduleName = frozensetting.getValueStr(srcRow, "module");
	          boolean status = CawGlobal.getModule(moduleName) == null;
	          if (!status) {
	            frozensetting.setValue(srcRow, "beId", beId);
	          }
	          return status;
	        }
	      };
	      delete.action();
	      
	      final SqlTable frozenfieldsetting = entity.getData("frozenfieldsetting");
	      delete = new TableDeleteAdapter(frozenfieldsetting) {
	        public boolean condition() {
	          String moduleName = frozenfieldsetting.getValueStr(srcRow, "module");
	          boolean status = CawGlobal.getModule(moduleName) == null;
	          if (!status) {
	          	String tableName = frozenfieldsetting.getValueStr(srcRow, "tableName");
	          	String columnName = frozenfieldsetting.getValueStr(srcRow, "columnName");
	          	DdTable dTable = CawGlobal.getDDTable(tableName);
	          	// A row on a registered module is still answered true when its table is missing
	          	// from the data dictionary or the table lacks the named column.
	          	if (dTable == null || !dTable.getColumn().containsKey(columnName)) {
	          		status = true;
	          	}
	          }
	          
	          if (!status) {
	            // Rows that pass get the target beId and the same modify time and user, taken once
	            // before the loop.
	            frozenfieldsetting.setValue(srcRow, "beId", beId);
	            frozenfieldsetting.setValue(srcRow, "modifyDate", dateTime);
	            frozenfieldsetting.setValue(srcRow, "modifyUid", uId);
	          }
	          
	          return status;
	        }
	      };
	      delete.action();
	    }
	    
	    return super.install(beId, dsDto, insList, depMapping, detail);
	}
	
	/**
	 * Adds exported frozen types whose code is not yet cached, refreshes the shared cache and maps
	 * exported ids to cached ids by code. Example: exported row id 12 code "A" and cached row code
	 * "A" id 5 give map 12→5, so a frozensetting row with frozenTypeId 12 becomes 5. Returns false
	 * only when the EJB lookup or the save fails.
	 */
	private boolean genFkTableRecord(SqlEntity entity){
		int iRev = 0;
		List<String> frozenTypeList = ListLib.newList();
		SqlTable cacheFrozenType = (SqlTable)CawCache.getObject("erp_frozenType", 0L);

		for (int rec = 1; rec <= cacheFrozenType.size(); rec++) {
			// iRev is always read from cached row 1, so new rows take the revision of the first
			// cached frozen type (0 if the cache is empty).
			iRev = cacheFrozenType.getInteger(1, "iRev");
			String code = cacheFrozenType.getValueStr(rec, "code");
			if (!frozenTypeList.contains(code)) {
				frozenTypeList.add(code);
			}
		}
		
		final int curIRev = iRev;
		SqlTable frozenType = entity.getData("frozentype");
		
		SqlTable frozenType_v = cacheFrozenType.genEmptyTable();
		
		// Iterating a SqlTable yields row numbers; rows whose code is already cached are skipped,
		// and the rest are copied with id 0 and expiredUid 0 as new records.
		for (int i : frozenType) {
			boolean status = frozenTypeList.contains(frozenType.getValueStr(i, "code"));
			if (status) {
				continue;
			}
			
			int srcRow = SqlTableLib.copyRow(i, frozenType, frozenType_v);
			frozenType_v.setValue(srcRow, "iRev", curIRev);
			frozenType_v.setValue(srcRow, "id", 0);
			frozenType_v.setValue(srcRow, "expiredUid", 0L);
		}
		
		if(frozenType_v.size() > 0) {
			SqlTableCurdEAO sqlTableEao = null;
			try {
				sqlTableEao = JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class);
			} catch (Exception e) {
				CawLog.logException(e);
				return false;
			}
			
			StUpdateParam param = new StUpdateParam();
			param.setTableName("frozentype");
			param.setData(frozenType_v);
	  	  
			try {
				sqlTableEao.save(param);
			} catch (SQLException e) {
				CawLog.logException(e);
				return false;
			}
			
			// Reloads the cache from the database so the saved rows carry their assigned ids, then
			// broadcasts a cluster event so that other nodes can refresh their copy.
			cacheFrozenType = CawDs.getSqlResult("select * from frozentype where hId = 0 and id != 0");
			CawCache.putObject("erp_frozenType", 0L, cacheFrozenType);
			CawClusterLib.callClusterEvent(ErpClusterEvent.COREFROZENTYPE, ConvertLib.toString(0));
		}
		
	  Map<Long, Long> frozenTypeMap = new HashMap<Long, Long>();
    
		for (int i : frozenType) {
			// The seek runs against the refreshed cache, so newly saved types are matched too; a
			// result of 0 or less means no code match and the row is left out of the map.
			int index = MacSqlTableLib.seek(cacheFrozenType, new String[]{"code"}, frozenType, i);
			if (index > 0) {
				frozenTypeMap.put(frozenType.getLong(i, "id"), cacheFrozenType.getLong(index, "id"));
			}
		}
		
		// The entity's frozen types are replaced by the full cached list, and frozenTypeId values
		// not found in the map stay unchanged.
		frozenType.clear();
		SqlTableLib.append(frozenType, cacheFrozenType);
		
		SqlTable frozensetting = entity.getData("frozensetting");
		for (int i : frozensetting) {
			if (frozenTypeMap.containsKey(frozensetting.getLong(i, "frozenTypeId"))) {
				frozensetting.setValue(i, "frozenTypeId", frozenTypeMap.get(frozensetting.getLong(i, "frozenTypeId")));
			}
		}
		
		return true;
	}
}
