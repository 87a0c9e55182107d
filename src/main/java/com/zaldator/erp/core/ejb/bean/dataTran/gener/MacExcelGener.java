/*
 * Subclass of ExcelGener whose two overrides, createTemplate and exportData, pass every argument
 * straight to the parent and return its result unchanged, so template building and data export
 * behave exactly as inherited.
 */
package com.zaldator.erp.core.ejb.bean.dataTran.gener;

import com.zaldator.core.ejb.bean.dataTran.gener.ExcelGener;
import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.entity.SqlEntity;

import org.apache.poi.ss.usermodel.Workbook;

@SuppressWarnings("deprecation")
public class MacExcelGener extends ExcelGener {

	@Override
	public Workbook createTemplate(String moduleName, long beId, 
			String dataExportConfigJson) throws Exception {
		return super.createTemplate(moduleName, beId, dataExportConfigJson);
	}

	@Override
	public Workbook exportData(DataExportConfig dataExportConfig, SqlEntity currentQuery) throws Exception {
		return super.exportData(dataExportConfig, currentQuery);
	}

}
