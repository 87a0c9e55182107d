/*
 * Entity handler for vendor data import and export. Its four extra-column overrides only delegate
 * to EntityHandlerAdapter. afterDataImportFinished triggers GroupCoTreeUtil.runUpdateThreed for
 * the "ven" module after an import.
 */
package com.zaldator.erp.core.entityHandler;

import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.dataTran.DataImportConfig;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.erp.core.ejb.checker.GroupCoTreeUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class VenHandler extends EntityHandlerAdapter {

	@Override
	public Map<String, List<DdColumn>> getImportExtraColumn(String moduleName, long beId) {
		return super.getImportExtraColumn(moduleName, beId);
	}

	@Override
	public Map<String, List<DdColumn>> getExportExtraColumn(String moduleName, long beId) {
		return super.getExportExtraColumn(moduleName, beId);
	}

	@Override
	public void updateExportExtraColumnValue(SqlEntity entity, DataExportConfig exportConfig) {
		super.updateExportExtraColumnValue(entity, exportConfig);
	}

	@Override
	public void updateExtraColumnValue(SqlEntity entity, int sqlTableRow, String moduleName, String tableName, DdColumn ddColumn, Object cellValue, long beId) {
		super.updateExtraColumnValue(entity, sqlTableRow, moduleName, tableName, ddColumn, cellValue, beId);
	}
	
	public void afterDataImportFinished(String moduleName, long beId, DataImportConfig config, Set<Long> updateSuccessIdSet) {
	    // moduleName and updateSuccessIdSet must be non-null here, since both are dereferenced
	    // directly.
	    if(moduleName.equals("ven") && updateSuccessIdSet.size() > 0) { // only when some records were updated
	    	// Only the module name and beId are passed, so the update covers the whole business
	    	// entity, not just the updated ids.
	    	GroupCoTreeUtil.runUpdateThreed("ven", beId);
	    }
	}
}
