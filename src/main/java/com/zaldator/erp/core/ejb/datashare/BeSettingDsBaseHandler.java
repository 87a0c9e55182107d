/*
 * Serves as the base for data-share handlers whose records belong to a business entity identified
 * by beId. Restoring drops the "beId" dependency from each export key; the subclasses shown stamp
 * beId on each entity during install. setOldBeRecordField lets a new entity take over the identity
 * and creation data of the entity's existing main record. getDepMappStr rewrites comma-separated
 * id lists through the dependency mapping.
 */
package com.zaldator.erp.core.ejb.datashare;

import com.zaldator.core.ejb.bean.datashare.DsBaseHandler;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.datashare.DsBaseDto;
import com.zaldator.core.share.datashare.DsEntryObject;
import com.zaldator.core.share.datashare.DsExportDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.CawGlobal;

import java.util.Map;

public abstract class BeSettingDsBaseHandler extends DsBaseHandler {

    @Override
    public DsBaseDto restoreDsDto(long beId, DsEntryObject entryObj) {
        DsBaseDto dto = super.restoreDsDto(beId, entryObj);

        for (DsExportDto expDto : dto.getKeys().values()) {
            expDto.getDepends().remove("beId");
        }
        return dto;
    }

    /**
     * Copies id, iRev and creation info of the business entity's existing main record into the new entity.
     */
	public void setOldBeRecordField(long beId, String moduleName, SqlEntity newEntity) {
		// The module must be registered, since its main table name is taken from it directly.
		String mainTableName = CawGlobal.getModule(moduleName).getMainTable();

	    // Only the first matching row with a non-zero id is used; when none exists the new entity
	    // keeps its own id and creation fields.
	    SqlTable oldMainTable = CawDs.getSqlResult("select * from " +mainTableName + " where beId = " + beId + " and id != 0");

	    if (oldMainTable == null || oldMainTable.size() <= 0)
	      return; 

	    SqlTable newMainTable = newEntity.getMainData();
	    newMainTable.setLong(1, "id", oldMainTable.getLong(1, "id"));
	    newMainTable.setInteger(1, "iRev", oldMainTable.getInteger(1, "iRev"));
	    newMainTable.setLong(1, "createUid", oldMainTable.getLong(1, "createUid"));
	    newMainTable.setObject(1, "createDate", oldMainTable.getObject(1, "createDate"));
	  }
	  
	/**
	 * Returns "" when the mapping or key is absent; otherwise keeps only ids with a mapping, in
	 * order. Example: key "cus" mapped {3→30, 4→40} and listStr "3,4,9" give "30,40"; 9 is
	 * dropped.
	 */
	public String getDepMappStr(Map<String, Map<Long, Long>> depMapping, String depMapKey, String listStr) {
		String retValue = "";
		if (depMapping != null && depMapping.containsKey(depMapKey)) {
			Map<Long, Long> depMap = depMapping.get(depMapKey);
			
			for (String id : listStr.split(",")) {
				if (depMap.containsKey(ConvertLib.toLong(id))) {
					retValue += (retValue.isEmpty() ? "" : ",") + depMap.get(ConvertLib.toLong(id));
				}
			}
		}
		
		return retValue;
	}
}
