/*
 * Builds an Excel (.xls) data dictionary and sends it as a file download. It lists every column of
 * the tables in a fixed set of modules. service calls createExcel, which checks the deployment
 * directory, fills a workbook through exportToExcel and its three style helpers, and saves it with
 * workbook2File to a uniquely named temporary file. service then reads that file back into memory,
 * deletes it and writes the bytes as the response. If createExcel returns null, the file is
 * missing or no bytes are read, the request ends without a body.
 */
package com.zaldator.erp.core.web.servlet;

import com.zaldator.core.share.app.App;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

@WebServlet(name = "ExportDatadictExcelServlet", urlPatterns = "/test/exportDatadict")
public class ExportDatadictServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    
    request.setCharacterEncoding("UTF-8");
    response.setCharacterEncoding("UTF-8");
    // The stream is fetched before any early return so that the finally block can close it on
    // every path, including the empty responses.
    OutputStream out = response.getOutputStream();
    try {
      String fileName = this.createExcel();
      if (fileName == null) {
        return;
      }

      File file = new File(fileName);
      if (!file.exists()) {
        return;
      }

      byte[] buf = null;
      // The temporary file is deleted in a finally block, so it is removed even when reading it
      // throws.
      try {
        buf = FileLib.getBytes(file);
      } finally {
        file.delete();
      }

      if (buf == null) {

        return;
      }
      String outputFileName = "ws.xls";
      
      // URL-encoding keeps the header value safe for non-ASCII names; "ws.xls" passes through
      // unchanged.
      outputFileName = URLEncoder.encode(outputFileName, "UTF-8");

      response.setCharacterEncoding("UTF-8");
      response.setHeader("Content-Disposition", "attachment; filename=\"" + outputFileName + "\"");

      response.setContentType("application/x-msdownload;charset=UTF-8");
      out = response.getOutputStream();
      out.write(buf);
      out.flush();
    } catch (IOException e) {
      CawLog.logException(e);
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        CawLog.logException(e);
      }
    }
  }
  
  private String createExcel() {
    
    App app = AppManager.getApp("caw");

    // The path is resolved against the process working directory. Export only goes ahead when the
    // ear exists there as a directory; otherwise null makes service return an empty response.
    File ear = new File("../standalone/deployments/" + app.getEar() + ".ear");
    if (!ear.isDirectory()) {
      return null;
    }
    final Workbook wb = exportToExcel();
    String dir = CawLib.getPath_Jboss() + File.separator + "DatadictExcel" + File.separator;
    File dirFile = new File(dir);
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }
    // The file name comes from StringLib.genUqKey, so two requests do not share one temporary
    // file.
    final String path =
        CawLib.getPath_Jboss() + File.separator + "DatadictExcel" + File.separator + StringLib
            .genUqKey() + ".xls";
    // A failed write may leave a partial file, so it is deleted before null is returned.
    if (!workbook2File(wb, new File(path))) {
      new File(path).delete();
      return null;
    }
    return path;
  }
  
  private Workbook exportToExcel() {

    final Workbook wb = new HSSFWorkbook();
    final Sheet sheet = wb.createSheet();
    Row row = sheet.createRow(0);
    final CellStyle headerStyle = getHeaderStyle(wb);

    Cell cell = row.createCell(0);
    cell.setCellValue("Module Name");
    cell.setCellStyle(headerStyle);
    // POI widths are in 1/256 of a character, so 13953 is about 54 characters wide.
    sheet.setColumnWidth(0, 13953);

    cell = row.createCell(1);
    cell.setCellValue("Table Name");
    cell.setCellStyle(headerStyle);
    sheet.setColumnWidth(1, 9302);

    cell = row.createCell(2);
    cell.setCellValue("Field Name");
    cell.setCellStyle(headerStyle);
    sheet.setColumnWidth(2, 13953);

    cell = row.createCell(3);
    cell.setCellValue("Field Type");
    cell.setCellStyle(headerStyle);
    sheet.setColumnWidth(3, 3255);

    cell = row.createCell(4);
    cell.setCellValue("Field Length");
    cell.setCellStyle(headerStyle);
    sheet.setColumnWidth(4, 18604);

    cell = row.createCell(5);
    cell.setCellValue("Field Decimal");
    cell.setCellStyle(headerStyle);
    sheet.setColumnWidth(5, 18604);

    final CellStyle row1Style = getRow1CellStyle(wb);
    final CellStyle row2Style = getRow2CellStyle(wb);
    // i holds the index of the last row written; the header takes row 0, so the first data row is
    // 1.
    int i = 0;
    CellStyle cellStyle = null;
    
    // Modules are exported in this order, and names with no module are skipped below.
    final String[] exportModuleList = {"dn", "siso", "sret", "an", "pi", "pret", "os", "move", "k", "consignCdn", "consignCsr",
    "arIni", "drIni", "arTran", "recReg", "multiRec", "arapAllo", "apIni", "dpIni", "apTran",
    "payReg"};
    
    for (String moduleName : exportModuleList) {

      final Module module = CawGlobal.getModule(moduleName);
      
      if (module == null) continue;
      // j counts rows within the current module and k counts rows within the current table; each
      // is reset when its module or table starts.
      int j = 0;
      
      for (String tableName : module.getTable().keySet()) {
        // Tables with these suffixes are left out of the export.
        if(tableName.endsWith("_black") || tableName.endsWith("_white") || tableName.endsWith("_attach") || tableName.endsWith("_beshare")) {
          continue;
        }
        DdTable table = CawGlobal.getDDTable(tableName);
        if (table == null) continue;
        int k = 0;
        for (String columnName : table.getColumn().keySet()) {
          DdColumn column = table.getColumn().get(columnName);

          i++;
          row = sheet.createRow(i);
          
          // Odd rows get the grey style and even rows the plain one. The blank row added after
          // each module shifts the parity: if a module ends at row 5, i becomes 6, so the next
          // module starts grey at row 7.
          if (i % 2 == 0) {
            cellStyle = row2Style;
          } else {
            cellStyle = row1Style;
          }
          // module and table names are only written on their first row
          cell = row.createCell(0);
          cell.setCellValue((j == 0) ? CawGlobal.getMess(module.getMess()) + "(" + module.getName() + ")" : "");
          cell.setCellStyle(cellStyle);
          cell = row.createCell(1);
          cell.setCellValue((k == 0) ? CawGlobal.getMess(table.getMess()) + "(" + table.getName() + ")" : "");
          cell.setCellStyle(cellStyle);
          
          cell = row.createCell(2);
          cell.setCellValue(CawGlobal.getMess(column.getMess()) + "(" + column.getName() + ")");
          cell.setCellStyle(cellStyle);
          cell = row.createCell(3);
          cell.setCellValue(column.getType());
          cell.setCellStyle(cellStyle);
          cell = row.createCell(4);
          cell.setCellValue(column.getLength());
          cell.setCellStyle(cellStyle);
          cell = row.createCell(5);
          cell.setCellValue(column.getDecimal());
          cell.setCellStyle(cellStyle);
          j++;
          k++;
        }
      }
      // blank row between modules
      i++;
    }

    return wb;
  }
  
  /**
   * Header cells are bold, centred and filled light orange. The cast to HSSFFont holds because
   * exportToExcel always creates an HSSFWorkbook.
   */
  private CellStyle getHeaderStyle(Workbook wb) {

    final CellStyle headerStyle = wb.createCellStyle();
    final Font headerFont = wb.createFont();
    ((HSSFFont) headerFont).setBold(true);
    headerStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
    headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    headerStyle.setAlignment(HorizontalAlignment.CENTER);
    headerStyle.setFont(headerFont);
    return headerStyle;
  }
  
  /**
   * Style for odd data rows: a solid grey fill with wrapped text. Locking takes effect only if the
   * sheet is protected.
   */
  private CellStyle getRow1CellStyle(Workbook wb) {

    final CellStyle xlsx_oddStyle = wb.createCellStyle();
    xlsx_oddStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
    xlsx_oddStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    xlsx_oddStyle.setLocked(true);
    xlsx_oddStyle.setWrapText(true);

    return xlsx_oddStyle;
  }
  
  /**
   * Style for even data rows: the same as the odd style but with no fill.
   */
  private CellStyle getRow2CellStyle(Workbook wb) {

    final CellStyle xlsx_evenStyle = wb.createCellStyle();
    xlsx_evenStyle.setLocked(true);
    xlsx_evenStyle.setWrapText(true);

    return xlsx_evenStyle;
  }
  
  /**
   * Returns true once the workbook is written. Any exception is logged and gives false, and
   * try-with-resources closes the stream either way.
   */
  private boolean workbook2File(Workbook wb, File file) {

    try (FileOutputStream fos = new FileOutputStream(file)) {
      wb.write(fos);
      return true;
    } catch (Exception e) {
      CawLog.logException(e);
    }
    return false;
  }
  
}
