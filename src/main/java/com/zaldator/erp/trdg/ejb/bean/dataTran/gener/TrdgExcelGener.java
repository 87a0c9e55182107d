/*
 * Gives the trade module its own Excel generator. Its template creation and data export overrides
 * pass their arguments straight to the parent class. Both methods therefore behave exactly as the
 * inherited ones.
 */
package com.zaldator.erp.trdg.ejb.bean.dataTran.gener;

import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.ejb.bean.dataTran.gener.MacExcelGener;

import org.apache.poi.ss.usermodel.Workbook;

public class TrdgExcelGener extends MacExcelGener {

    @Override
    public Workbook createTemplate(String moduleName, long beId, String dataExportConfigJson) throws Exception {
        return super.createTemplate(moduleName, beId, dataExportConfigJson);
    }

    @Override
    public Workbook exportData(DataExportConfig config, SqlEntity entity) throws Exception {
        return super.exportData(config, entity);
    }
}
