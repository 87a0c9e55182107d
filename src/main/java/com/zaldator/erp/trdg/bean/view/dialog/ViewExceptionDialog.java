/*
 * Builds the schedule log dialog for one business entity and exports a failed run's details to an
 * Excel file. initialized reads the beId parameter and fills showTable with at most one row copied
 * from the cost EJB's schedule status. The viewDetail action parses that row's logDetail JSON into
 * CheckMsg entries. Each entry with a non-empty table becomes one sheet, with columns chosen by
 * getExportMap and written by genSheet. The file path is kept in filePath, so downloadFile serves
 * the file built by the last viewDetail in this view; before any viewDetail, filePath is null.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.util.FileUtil;
import com.zaldator.bean.view.DecorateVisitCallback;
import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ExcelLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.bean.decorator.StockCheckExceptionDecorator;
import com.zaldator.erp.trdg.share.interfaces.local.CostLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.DialogObject;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

@ManagedBean(name = "trdgViewExceptionDialog")
@ViewScoped
public class ViewExceptionDialog extends MacViewBean {

    private static final long serialVersionUID = 3083673251737968834L;
    private long beId = 0L;
    private SqlTable showTable;
    private String filePath;

    @Override
    public DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void initialized() {
        // beId must be read before initShowTable, because the schedule status query is keyed by
        // it.
        beId = ConvertLib.toLong(getController().getParam("beId"));
        initShowTable();
    }

    public void initShowTable() {
        // The table is built fresh on each call, so showTable holds either no row or exactly one
        // row.
        showTable = new SqlTable();
        showTable.addField(new SqlTableField("startDate", Date.class));
        showTable.addField(new SqlTableField("endDate", Date.class));
        showTable.addField(new SqlTableField("logDate", Date.class));
        showTable.addField(new SqlTableField("logInfo", String.class));
        showTable.addField(new SqlTableField("logDetail", String.class));
        showTable.addField(new SqlTableField("status", String.class));
        CostLocal costEJB = TrdgEJBLib.getCostEJB();
        if (costEJB != null) {
            SqlTable ScheduleStatus = costEJB.getScheduleStatus(beId, false);
            if (ScheduleStatus != null && ScheduleStatus.size() > 0) {
                // Only row 1 of the status result is copied; SqlTable rows are numbered from 1.
                SqlTableLib.copyRow(1, ScheduleStatus, showTable);
                // An empty logInfo counts as a successful run; any text there marks it failed and
                // makes the detail button usable (see footerCellEditable).
                if (StringLib.isEmpty(showTable.getValueStr(1, "logInfo"))) {
                    showTable.setValue(1, "status", "core.success");
                } else {
                    showTable.setValue(1, "status", "failed");
                }
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("viewDetail".equals(command)) {
            EditTable eTable = (EditTable) vae.getComponent();
            // The clicked row's index is used against showTable, so the page table must list
            // showTable's rows in the same order.
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            String jsonStr = showTable.getValueStr(rowIndex, "logDetail");
            if (!StringLib.isEmpty(jsonStr)) {
                List<CheckMsg> msgs = MacJSONUtil.jsonToList(jsonStr, CheckMsg.class);
                if (msgs != null) {
                    Workbook wb = ExcelLib.newWorkbook();
                    for (CheckMsg msg : msgs) {
                        // Each message carries its own JSON-encoded SqlTable of offending records;
                        // messages whose table is missing or empty produce no sheet.
                        SqlTable errorTable = MacJSONUtil.jsonToObject(msg.getJsonStr(), SqlTable.class);
                        if (errorTable != null && errorTable.size() > 0) {
                            String sheetName = msg.getInfo_desc();
                            Map<String, String> exportMap = getExportMap(msg, errorTable);
                            // A message key that matches no branch and gets no columns from any
                            // decorator yields an empty map, so that message is skipped.
                            if (exportMap.size() > 0) {
                                genSheet(wb, errorTable, exportMap.keySet(), exportMap.values(), sheetName);
                            }
                        }
                    }
                    wb.setSelectedTab(0);
                    File file = ExcelLib.workbookToFile(wb);
                    // The path is stored for the later downloadFile command rather than streamed
                    // here.
                    filePath = file.getPath();
                }
            }
        } else if ("downloadFile".equals(command)) {
            String excelName = CawGlobal.getMess("ce01_trdg.viewExcptionSchedule");
            // The download name is the localized message text plus ".xlsx", and the content is
            // whatever file the last viewDetail wrote.
            FileUtil.fileToRespStream(filePath, excelName + ".xlsx");
        } else if ("quitSchedule".equals(command)) {
            getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
        }
    }

    public void exportResult() {

    }

    /**
     * Maps source field names to message keys for column headers and may add code columns to
     * myTable in place. For known keys it resolves stored ids to display codes through
     * StLookupLib. For any other key, the maps returned by StockCheckExceptionDecorator
     * implementations are merged, and a later decorator overwrites earlier entries with the same
     * field name.
     */
    public Map<String, String> getExportMap(CheckMsg msg, SqlTable myTable) {
        Map<String, String> retMap = new HashMap<>();
        if (msg.getKey().equals("ce01_trdg_140102")) {
            retMap.put("tranType", "ce01_core.tranType");
            retMap.put("tranCode", "ce01_core.tranCode");
            retMap.put("tDate", "ce01_core.tranDate");
        } else if (msg.getKey().equals("ce01_trdg_140103")) {
            retMap.put("tranTypeMess", "ce01_core.tranType");
            retMap.put("tranCode", "ce01_core.tranCode");
            retMap.put("tranDate", "ce01_core.tranDate");
            retMap.put("proCode", "ce01_core.pro");
            retMap.put("qty", "ce01_core.qty");
            retMap.put("unitCode", "ce01_core.unit");
            // The unitCode column is added before the loop that fills it, because setValue needs
            // the field to exist.
            myTable.addField(new SqlTableField("unitCode", String.class));
            // Iterating a SqlTable yields row numbers, which are then used as the rec argument.
            for (int rec : myTable) {
                myTable.setValue(rec, "unitCode", StLookupLib.getDto("proUnit", myTable.getLong(rec, "unitId")).getCode());
            }
        } else if (msg.getKey().equals("ce01_trdg_140104")) {
            retMap.put("proCode", "ce01_core.pro");
            retMap.put("locCode", "ce01_core.loc");
            if (TradeUtil.getUseLotno(beId)) {
                // Lot number columns appear only when the business entity uses lot numbers, and
                // the same test guards adding and filling the lotno field below.
                retMap.put("lotno", "ce01_core.lotno");
            }
            if (TradeUtil.checkUseLotnoLot(beId)) {
                // No lotnoLot field is added to myTable here, so if the error table lacks it,
                // genSheet writes empty styled cells for that column.
                retMap.put("lotnoLot", "ce01_trdg.lotnoLot");
            }
            retMap.put("tDate", "ce01_core.date");
            retMap.put("qty", "ce01_core.qty");
            retMap.put("unitCode", "ce01_core.unit");
            myTable.addField(new SqlTableField("proCode", String.class));
            myTable.addField(new SqlTableField("locCode", String.class));
            myTable.addField(new SqlTableField("unitCode", String.class));
            if (TradeUtil.getUseLotno(beId)) {
                myTable.addField(new SqlTableField("lotno", String.class));
            }
            for (int rec : myTable) {
                myTable.setValue(rec, "proCode", StLookupLib.getDto("pro", myTable.getLong(rec, "proId")).getCode());
                myTable.setValue(rec, "locCode", StLookupLib.getDto("loc", myTable.getLong(rec, "locId")).getCode());
                myTable.setValue(rec, "unitCode", StLookupLib.getDto("proUnit", myTable.getLong(rec, "unitId")).getCode());
                if (TradeUtil.getUseLotno(beId)) {
                    myTable.setValue(rec, "lotno", StLookupLib.getDto("lotnoAll", myTable.getLong(rec, "lotNoId")).getCode());
                }
            }
        } else if (msg.getKey().equals("ce01_trdg_140105")) {
            retMap.put("proCode", "ce01_trdg.product");
            retMap.put("matCode", "ce01_core.material");
            myTable.addField(new SqlTableField("proCode", String.class));
            myTable.addField(new SqlTableField("matCode", String.class));
            for (int rec : myTable) {
                // p_proId is shown as the product and proId as the material, so the two code
                // columns come from different id fields of the same row.
                myTable.setValue(rec, "proCode", StLookupLib.getDto("pro", myTable.getLong(rec, "p_proId")).getCode());
                myTable.setValue(rec, "matCode", StLookupLib.getDto("pro", myTable.getLong(rec, "proId")).getCode());
            }
        } else {
            DecorateVisitCallback<StockCheckExceptionDecorator> reqCallBack = new DecorateVisitCallback<StockCheckExceptionDecorator>() {
                public boolean visited(StockCheckExceptionDecorator decorator, Object returnObject) {
                    if (returnObject != null) {
                        Map<String, String> implMap = (Map<String, String>) returnObject;
                        if (implMap != null) {
                            retMap.putAll(implMap);
                        }
                    }
                    // The callback returns true for every decorator it is given, whether or not
                    // that decorator produced a map.
                    return true;
                }
            };
            // The lambda forwards msg and myTable as params[0] and params[1], so decorators may
            // also add fields to myTable.
            controller.visitDecorator(StockCheckExceptionDecorator.class, (decorator, params) ->
                            decorator.getExportMap((CheckMsg) params[0], (SqlTable) params[1])
                    , new Object[]{msg, myTable}, reqCallBack);
        }
        return retMap;
    }

    /**
     * The caller passes keySet() and values() of one HashMap, which iterate in matching order, so
     * header i and data column i refer to the same field. Row 0 holds the localized headers, and
     * sheet row i holds table row i. Odd data rows use the row1 style and even rows the row2
     * style; for example, sheet rows 1 and 3 share one style and row 2 the other.
     */
    public void genSheet(Workbook wb, SqlTable myTable, Set<String> fieldsName, Collection<String> fieldsMess, String sheetName) {
        Sheet sheet = ExcelLib.createSheet(wb, sheetName);
        Row headerRow = sheet.createRow(0);
        int count = 0;
        for (String fieldMess : fieldsMess) {
            Cell headerCell = headerRow.createCell(count);
            headerCell.setCellValue(CawGlobal.getMess(fieldMess));
            // Each column is given width 25 through ExcelLib.
            ExcelLib.setColumnWidth(sheet, count, 25);
            count++;
        }
        CellStyle row1_cellStyle = ExcelLib.createCellStyle(wb, null, false, ExcelLib.row_footer_row1);
        CellStyle row2_cellStyle = ExcelLib.createCellStyle(wb, null, false, ExcelLib.row_footer_row2);
        for (int i = 1; i <= myTable.size(); i++) {
            Row row = sheet.createRow(i);
            CellStyle cellStyle = row1_cellStyle;
            if (i % 2 == 0) {
                cellStyle = row2_cellStyle;
            }
            count = 0;
            for (String fieldName : fieldsName) {
                Cell footerCell = row.createCell(count);
                // A field missing from the table still gets a cell with the row style, but no
                // value, so the columns keep their alignment.
                if (myTable.isFieldExist(fieldName)) {
                    // Date-time fields are turned into text with DateLib; all other values go
                    // through ConvertLib.toString.
                    if (ClassLib.isDateTimeType(myTable.getField(fieldName).getClassType())) {
                        footerCell.setCellValue(DateLib.dateToString((Date) myTable.getValue(i, fieldName)));
                    } else {
                        footerCell.setCellValue(ConvertLib.toString(myTable.getValue(i, fieldName)));
                    }
                }
                footerCell.setCellStyle(cellStyle);
                count++;
            }
        }
    }

    public SqlTable getShowTable() {
        return showTable;
    }

    public void setShowTable(SqlTable showTable) {
        this.showTable = showTable;
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // The viewDetail button of viewExceptionTable is enabled only for a row with logInfo text,
        // which is a failed run; every other cell stays editable.
        if (tableName.equals("viewExceptionTable") && columnName.equals("viewDetail")) {
            return !StringLib.isEmpty(showTable.getValueStr(rowIndex, "logInfo")) ? true : false;
        }
        return true;
    }
}
