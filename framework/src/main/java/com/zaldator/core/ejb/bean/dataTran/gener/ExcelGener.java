package com.zaldator.core.ejb.bean.dataTran.gener;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.dd.DdColumn;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import java.util.Map;

public class ExcelGener {

    public Map<String, ExportCombo> eComboMap;

    protected void addComboList(Sheet arg0, int arg1, com.zaldator.core.ejb.bean.dataTran.gener.ExportColumn arg2) {
        throw new UnsupportedOperationException();
    }

    protected String getColDataValue(SqlEntity arg0, SqlTable arg1, String arg2, DdColumn arg3, int arg4) {
        throw new UnsupportedOperationException();
    }

    public Workbook createTemplate(String arg0, long arg1, String arg2) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Workbook exportData(com.zaldator.core.share.dataTran.DataExportConfig arg0, SqlEntity arg1) throws Exception {
        throw new UnsupportedOperationException();
    }

    public com.zaldator.core.share.dataTran.DataExportConfig getConfig() {
        throw new UnsupportedOperationException();
    }
}
