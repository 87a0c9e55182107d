package com.zaldator.core.ejb.bean.dataTran.gener;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the records of a module to Excel: a sheet per table of the module, its first row the
 * column names (which an import reads back), its second the columns' labels, then one row per
 * record row. A column of an options pattern offers its options as a drop-down list; a lookup
 * column shows the code of the record it points at.
 */
public class ExcelGener {

    /** The first sheet row that holds data. */
    protected static final int FIRST_DATA_ROW = 2;
    /** The rows of a template that offer the drop-down lists. */
    protected static final int TEMPLATE_ROWS = 1000;

    /** The options of each options pattern written so far, by pattern name. */
    public Map<String, ExportCombo> eComboMap = new HashMap<>();

    private DataExportConfig config = new DataExportConfig();
    private final Map<String, List<ExportColumn>> sheetColumns = new LinkedHashMap<>();

    public DataExportConfig getConfig() {
        return config;
    }

    /** An empty workbook for the module's records, for the business entity and export settings (JSON) given. */
    public Workbook createTemplate(String moduleName, long beId, String dataExportConfigJson) throws Exception {
        config = dataExportConfigJson == null || dataExportConfigJson.isEmpty() ? new DataExportConfig()
                : JSON.parseObject(dataExportConfigJson, DataExportConfig.class);
        config.setBeId(beId);
        return create(moduleName);
    }

    /** A workbook holding the entity's rows. */
    public Workbook exportData(DataExportConfig exportConfig, SqlEntity entity) throws Exception {
        config = exportConfig == null ? new DataExportConfig() : exportConfig;
        Workbook workbook = create(entity.getModuleType());
        for (Map.Entry<String, List<ExportColumn>> e : sheetColumns.entrySet()) {
            SqlTable table = entity.getData(e.getKey());
            Sheet sheet = workbook.getSheet(e.getKey());
            if (table == null || sheet == null) {
                continue;
            }
            for (int row = 1; row <= table.size(); row++) {
                Row sheetRow = sheet.createRow(FIRST_DATA_ROW + row - 1);
                for (int i = 0; i < e.getValue().size(); i++) {
                    ExportColumn ec = e.getValue().get(i);
                    String value = table.isFieldExist(ec.getColName())
                            ? getColDataValue(entity, table, e.getKey(), ec.getCol(), row) : "";
                    sheetRow.createCell(i).setCellValue(value);
                }
            }
        }
        return workbook;
    }

    private Workbook create(String moduleName) {
        Workbook workbook = new XSSFWorkbook();
        sheetColumns.clear();
        Module module = CawGlobal.getModule(moduleName);
        if (module == null) {
            return workbook;
        }
        for (String tableName : module.getTable().keySet()) {
            DdTable ddTable = CawGlobal.getDDTable(tableName);
            if (ddTable == null || ddTable.isVirtual()) {
                continue;
            }
            List<ExportColumn> columns = new ArrayList<>();
            for (DdColumn col : ddTable.getColumn().values()) {
                if (col.isDataExport() && !col.isSys()) {
                    columns.add(new ExportColumn(col.getName(), col));
                }
            }
            List<DdColumn> extra = config.getExtraColumns().get(tableName);
            if (extra != null) {
                for (DdColumn col : extra) {
                    columns.add(new ExportColumn(col.getName(), col));
                }
            }
            Sheet sheet = workbook.createSheet(tableName);
            Row names = sheet.createRow(0);
            Row labels = sheet.createRow(1);
            for (int i = 0; i < columns.size(); i++) {
                ExportColumn ec = columns.get(i);
                names.createCell(i).setCellValue(ec.getColName());
                labels.createCell(i).setCellValue(CawGlobal.getMess(ec.getCol().getMess()));
                addComboList(sheet, i, ec);
            }
            sheetColumns.put(tableName, columns);
        }
        return workbook;
    }

    /** Offers the options of the column's options pattern as a drop-down list in its data rows. */
    protected void addComboList(Sheet curSheet, int colIndex, ExportColumn ec) {
        CawPattern pattern = CawGlobal.getPattern(ec.getCol().getDefPattern());
        if (!(pattern instanceof OptionsPattern)) {
            return;
        }
        ExportCombo combo = eComboMap.get(pattern.getCode());
        if (combo == null) {
            combo = new ExportCombo();
            combo.setOptions(new ArrayList<>(((OptionsPattern) pattern).getItems()));
            eComboMap.put(pattern.getCode(), combo);
        }
        List<String> labels = new ArrayList<>();
        for (OptionItem item : combo.getOptions()) {
            labels.add(CawGlobal.getMess(item.getLabel()));
        }
        if (labels.isEmpty()) {
            return;
        }
        DataValidationHelper helper = curSheet.getDataValidationHelper();
        DataValidation validation = helper.createValidation(
                helper.createExplicitListConstraint(labels.toArray(new String[0])),
                new CellRangeAddressList(FIRST_DATA_ROW, FIRST_DATA_ROW + TEMPLATE_ROWS, colIndex, colIndex));
        curSheet.addValidationData(validation);
    }

    /**
     * The text a cell shows for a column of a row: the label of an option, the code of a looked-up
     * record, a date as yyyy-MM-dd (with the time when it has one), else the value.
     */
    protected String getColDataValue(SqlEntity entity, SqlTable table, String tableName, DdColumn col, int row) {
        Object value = table.getValue(row, col.getName());
        if (value == null) {
            return "";
        }
        CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
        if (pattern instanceof OptionsPattern) {
            ExportCombo combo = eComboMap.get(pattern.getCode());
            List<OptionItem> items = combo != null ? combo.getOptions() : ((OptionsPattern) pattern).getItems();
            for (OptionItem item : items) {
                if (String.valueOf(value).equals(item.getValue())) {
                    return CawGlobal.getMess(item.getLabel());
                }
            }
        } else if (pattern instanceof LookupPattern && value instanceof Number) {
            long id = ((Number) value).longValue();
            StLookupDto dto = id == 0 ? null : StLookupLib.getDto(pattern.getCode(), id);
            return dto == null || dto.getCode() == null ? "" : dto.getCode();
        } else if (value instanceof Date) {
            String time = new SimpleDateFormat("HH:mm:ss").format((Date) value);
            return new SimpleDateFormat("00:00:00".equals(time) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return String.valueOf(value);
    }
}
