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

/** entity handler for customer data import and export.
 *
 */
public class CusHandler extends EntityHandlerAdapter {

    /** do nothing, just delegate to the adapter.
     * @param moduleName code of module
     * @param beId business entity ID
     * @return extra columns for importing.
     */
    @Override
    public Map<String, List<DdColumn>> getImportExtraColumn(String moduleName, long beId) {
        return super.getImportExtraColumn(moduleName, beId);
    }

    /** do nothing, just delegate to the adapter.
     * @param moduleName code of module
     * @param beId business entity ID
     * @return extra columns for exporting.
     */
    @Override
    public Map<String, List<DdColumn>> getExportExtraColumn(String moduleName, long beId) {
        return super.getExportExtraColumn(moduleName, beId);
    }

    /** do nothing, just delegate to the adapter.
     * @param entity the data entity lookup the value
     * @param exportConfig data export config parameters
     */
    @Override
    public void updateExportExtraColumnValue(SqlEntity entity, DataExportConfig exportConfig) {
        super.updateExportExtraColumnValue(entity, exportConfig);
    }

    /** do nothing, just delegate to the adapter.
     * @param entity the data entity lookup the value
     * @param sqlTableRow current row of the sql table to lookup ddColumn value
     * @param moduleName code of module
     * @param tableName code of table
     * @param ddColumn the ddColumn by which to update the data
     * @param cellValue current cell value
     * @param beId business entity ID
     */
    @Override
    public void updateExtraColumnValue(SqlEntity entity, int sqlTableRow, String moduleName, String tableName, DdColumn ddColumn, Object cellValue, long beId) {
        super.updateExtraColumnValue(entity, sqlTableRow, moduleName, tableName, ddColumn, cellValue, beId);
    }

    /** regenerate the customer tree
     * @param moduleName code of module
     * @param beId business entity ID
     * @param config current config for importing data
     * @param updateSuccessIdSet imported data ID set.
     */
    @Override
    public void afterDataImportFinished(String moduleName, long beId, DataImportConfig config, Set<Long> updateSuccessIdSet) {
        // Only the customer module triggers the tree update.
        if (!moduleName.equals("cus")) {
            return;
        }
        if (updateSuccessIdSet.size() > 0) {
            // The customer tree is rebuilt once for the whole business entity, however many rows
            // were imported.
            GroupCoTreeUtil.runUpdateThreed("cus", beId);
        }
    }

}
