package com.zaldator.core.share.lib;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Excel (xlsx) workbooks for exports: sheets, column widths, the styles of header and
 * alternating data rows, and the file they are written to.
 */
public class ExcelLib {

    /** Style of the odd data rows: thin borders, no fill. */
    public static final String row_footer_row1 = "footer_row1";

    /** Style of the even data rows: thin borders on a light grey fill. */
    public static final String row_footer_row2 = "footer_row2";

    /** Style of the header row: bold on a grey fill, thin borders. */
    public static final String row_header_code = "header_code";

    public static Workbook newWorkbook() {
        return new XSSFWorkbook();
    }

    /** A new sheet; the name is cleaned of the characters Excel refuses. */
    public static Sheet createSheet(Workbook wb, String name) {
        return wb.createSheet(WorkbookUtil.createSafeSheetName(name == null || name.isEmpty() ? "Sheet" + (wb.getNumberOfSheets() + 1) : name));
    }

    /** Sets the column's width in characters. */
    public static void setColumnWidth(Sheet sheet, int column, int width) {
        sheet.setColumnWidth(column, Math.min(width, 255) * 256);
    }

    /**
     * A style for the given row kind (row_header_code, row_footer_row1 or row_footer_row2), with
     * the font when one is given and wrapped text when asked.
     */
    public static CellStyle createCellStyle(Workbook wb, Font font, boolean wrapText, String rowType) {
        CellStyle style = wb.createCellStyle();
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setWrapText(wrapText);
        Font cellFont = font;
        if (row_header_code.equals(rowType)) {
            if (cellFont == null) {
                cellFont = wb.createFont();
                cellFont.setBold(true);
            }
            style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        } else if (row_footer_row2.equals(rowType)) {
            style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        if (cellFont != null) {
            style.setFont(cellFont);
        }
        return style;
    }

    /** The folder export files are written to, made when missing. */
    public static String getOutputDir() {
        File dir = new File(CawLib.getPath_Jboss(), "export");
        dir.mkdirs();
        return dir.getPath();
    }

    /** Writes the workbook to a new .xlsx file in the export folder and closes it. */
    public static File workbookToFile(Workbook wb) {
        File file = new File(getOutputDir(), CawLib.getUqKey() + ".xlsx");
        try (Workbook book = wb; OutputStream out = new FileOutputStream(file)) {
            book.write(out);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
        return file;
    }
}
