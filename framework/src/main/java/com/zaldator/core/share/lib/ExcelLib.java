package com.zaldator.core.share.lib;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import java.io.File;

public class ExcelLib {

    public static Object row_footer_row2;

    public static Object row_footer_row1;

    public static Object row_header_code;

    public static CellStyle createCellStyle(Workbook arg0, Object arg1, boolean arg2, Object arg3) {
        throw new UnsupportedOperationException();
    }

    public static Workbook newWorkbook() {
        throw new UnsupportedOperationException();
    }

    public static Object getOutputDir() {
        throw new UnsupportedOperationException();
    }

    public static void setColumnWidth(Sheet arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException();
    }

    public static File workbookToFile(Workbook arg0) {
        throw new UnsupportedOperationException();
    }

    public static Sheet createSheet(Workbook arg0, String arg1) {
        throw new UnsupportedOperationException();
    }
}
