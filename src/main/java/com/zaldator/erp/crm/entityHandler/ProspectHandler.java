/*
 * Overrides the import and export extra-column hooks for prospect entities. Each override passes
 * its arguments straight to EntityHandlerAdapter and returns its result unchanged.
 */
package com.zaldator.erp.crm.entityHandler;

import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerAdapter;
import com.zaldator.core.share.meta.dd.DdColumn;

import java.util.List;
import java.util.Map;

public class ProspectHandler extends EntityHandlerAdapter {
    @Override
    public Map<String, List<DdColumn>> getImportExtraColumn(String moduleName, long beId) {
        // Returns the adapter's extra import columns for the module unchanged.
        return super.getImportExtraColumn(moduleName, beId);
    }

    @Override
    public Map<String, List<DdColumn>> getExportExtraColumn(String moduleName, long beId) {
        // Returns the adapter's extra export columns unchanged.
        return super.getExportExtraColumn(moduleName, beId);
    }

    @Override
    public void updateExportExtraColumnValue(SqlEntity entity, DataExportConfig exportConfig) {
        // Filling export values is left entirely to the adapter.
        super.updateExportExtraColumnValue(entity, exportConfig);
    }

    @Override
    public void updateExtraColumnValue(SqlEntity entity, int sqlTableRow, String moduleName, String tableName, DdColumn ddColumn, Object cellValue, long beId) {
        // Writing an imported extra cell value into the entity row is left to the adapter.
        super.updateExtraColumnValue(entity, sqlTableRow, moduleName, tableName, ddColumn, cellValue, beId);
    }
}
