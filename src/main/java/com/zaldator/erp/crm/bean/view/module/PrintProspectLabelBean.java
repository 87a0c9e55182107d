/*
 * Drives a prospect-label print screen. initialized sets up the report, the filter criteria and
 * the filter field tree. addField lets the user pick extra prospect or cust columns, which
 * rebuildETable adds to the prospectList grid. loadData fills that grid by merging prospect and
 * prospectt query rows, and print or export then use the selected rows. The grid's SqlTable lives
 * inside the reportDto view variable, and ddKeyList and ddColList are parallel lists shared by
 * addField, rebuildETable, addTableColumn and loadData.
 */
package com.zaldator.erp.crm.bean.view.module;

import com.zaldator.bean.util.FileUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ExcelLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.DatePattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacPrintUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleReportBean;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.crm.share.data.ireport.prospectlabel.ProspectLabelJrDto;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

@ManagedBean(name = "crmPrtProspectLabel")
@ViewScoped
public class PrintProspectLabelBean extends MacModuleReportBean {
    private static final long serialVersionUID = 4723053246085513196L;
    private static final String subtable = "cust";

    /**
     * Path of the workbook written by export; it stays empty until export runs, so downloadExport
     * only has a file to stream after an export.
     */
    private String exportFilePath = "";
    /**
     * Criteria edited in the condFilter component; loadData turns them into query conditions. It
     * is reset to one blank "id EQUAL" criterion on init and whenever the BE list changes.
     */
    FilterGroupDto filterData = new FilterGroupDto();
    /**
     * Field tree offered by the filter editor, built once in initialized from the
     * "prospectLabelFilter" search format.
     */
    FilterFieldData filterFields = new FilterFieldData();

    @Override
    protected void initialized() {
        this.reportCode = "@crm_prospectlabel_sql";
        this.provider = "com.zaldator.erp.crm.ireport.provider.prospectlabel.ProspectLabelProvider";
        this.reportDtoName = "com.zaldator.erp.crm.share.data.ireport.prospectlabel.ProspectLabelJrDto";
        super.initialized();

        ProspectLabelJrDto reportDto = new ProspectLabelJrDto();
        // The DTO is kept as a view variable, and getMainFooter reads its prospect list on every
        // call, so the grid data is the same object print hands to the report.
        setVariable("reportDto", reportDto);
        // formatId 0 means print uses the default "@crm_prospectlabel_sql" format; only a positive
        // id makes print look up a jrxml row.
        setVariable("formatId", 0L);

        setVariable("showBeList", MacUtil.isBESeparate("prospect"));
        // When prospects are not separated by business entity, beId is forced to 0, and loadData
        // then filters on beId = 0.
        if (!ConvertLib.toBoolean(getVariable("showBeList"))) {
            beId = 0;
        }

        FilterGroupDto filterGroupDto = new FilterGroupDto();
        filterGroupDto.addCriteria(new FilterCriteriaDto("id", Operators.EQUAL, ""));
        setFilterData(filterGroupDto);

        FilterFieldData fieldInfo = new FilterFieldData();
        // Folder entries become groups and the others become fields carrying their pattern; if the
        // format or its condition fields are missing, the tree is left empty.
        SearchFormatSrc formatData = StLookupLib.getFormatSrc("prospectLabelFilter");
        if (formatData != null) {
            List<SearchField> fields = formatData.getCondFields();
            if (fields != null && !fields.isEmpty()) {
                for (SearchField field : fields) {
                    if (field.isFolder()) {
                        fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
                    } else {
                        fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
                    }
                }
            }
        }

        setFilterFields(fieldInfo);
        super.afterInitialized();
    }

    public SqlTable getMainFooter() {
        // The grid's SqlTable; loadData, setProspect, addTableColumn, chkPrint and export all read
        // or write rows and fields through this call.
        ProspectLabelJrDto reportDto = (ProspectLabelJrDto) getVariable("reportDto");
        return reportDto.getProspectList();
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        if ("printFormat".equals(compId)) {
            // Limits the print-format lookup to jrxml rows whose provider equals this bean's
            // provider, so only layouts for this report are offered.
            param.getAppendConds().add(ErpQueryUtil.simpleCond("#jrxml#.provider = '" + provider + "'"));
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String compId = component.getId();

        // A new BE makes the current criteria stale, so they are reset to the blank criterion and
        // the filter component is redrawn.
        if ("beList".equals(compId)) {
            FilterGroupDto filterGroupDto = new FilterGroupDto();
            filterGroupDto.addCriteria(new FilterCriteriaDto("id", Operators.EQUAL, ""));
            setFilterData(filterGroupDto);
            WebUtil.update(new String[]{"condFilter"});
        }
    }

    /**
     * Only the "select" column of prospectList is editable; every other grid cell is read-only.
     */
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if ("prospectList".equals(tableName)) {
            if (isIn(columnName, "select")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();

        // "refresh" reloads the grid, "btnPrint" prints, and "downloadFile" streams the workbook
        // from the last export.
        if ("addField".equals(command)) {
            addField();
        } else if ("refresh".equals(command)) {
            loadData();
        } else if ("btnPrint".equals(command)) {
            print();
        } else if ("downloadFile".equals(command)) {
            downloadExport();
        }
    }

    public void addField() {
        // Matches columns of prospect or cust that are not yet in the grid; each side is a
        // fragment from applyFilterCond such as "( tableName = 'prospect' and columnName in
        // ('name') )".
        String conds = "(" + applyFilterCond("prospect") + " or " + applyFilterCond("cust") + " )";

        List<FormatCond> appendConds = new ArrayList<>();
        // 1 - searching column list for specific database only
        appendConds.add(ErpQueryUtil.simpleCond("tableSchema", "=", CawLib.getConfig("caw.database.dbname")));
        appendConds.add(ErpQueryUtil.simpleCond(conds));
        SqlTable searchTable = ErpQueryUtil.searchWsData("columnList", null, appendConds);

        if (searchTable != null && searchTable.size() > 0) {
            for (int i = 1; i <= searchTable.size(); i++) {
                String tableName = searchTable.getValueStr(i, "tableName");
                String columnName = searchTable.getValueStr(i, "columnName");

                // Keys are rewritten as "<table>_<column>", with cust mapped to the prefix
                // "prospectt"; for example cust.tel becomes "prospectt_tel", matching the field
                // names of the prospectt rows that loadData receives.
                if (tableName.equals("cust")) {
                    tableName = "prospectt";
                }
                searchTable.setValue(i, "columnName", tableName + "_" + columnName);
            }

            SqlTable treeTable = MacBeanUtil.genTreeTableByColumnList(searchTable);
            MacWebUtil.showTreeDialog("ce01_core.columnList", treeTable, new DialogCallback() {
                private static final long serialVersionUID = 4474099425028555843L;

                @Override
                public void processAction(CawDialog dialog) {
                    if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
                        // The dialog returns JSON mapping a table name to the chosen prefixed
                        // field names.
                        Map<String, List<String>> fieldMap = (Map<String, List<String>>) MacJSONUtil.jsonToObject(ConvertLib.toString(dialog.getReturn().getResult()), Map.class);
                        if (fieldMap != null && fieldMap.size() > 0) {
                            for (String tableName : fieldMap.keySet()) {
                                for (String fieldName : fieldMap.get(tableName)) {
                                    DdTable dTable = CawGlobal.getDDTable(tableName);
                                    // The text after the first underscore is the data-dictionary
                                    // column, e.g. "prospectt_tel" gives "tel"; the prefixes
                                    // contain no underscore, so a column name with its own
                                    // underscore stays whole.
                                    String columnName = fieldName.substring(fieldName.indexOf("_") + 1);
                                    // A field is kept only if its table and column exist in the
                                    // data dictionary; the column and its key are appended
                                    // together, so index i in both lists always refers to the same
                                    // field.
                                    if (dTable != null && dTable.getColumn().containsKey(columnName)) {
                                        DdColumn ddColumn = dTable.getColumn().get(columnName);
                                        if (ddColumn != null) {
                                            ddColList.add(ddColumn);
                                            ddKeyList.add(fieldName);
                                        }
                                    }
                                }
                            }
                            rebuildETable();

                            // If the grid already has rows, a click on the refresh button is
                            // triggered in the browser, so loadData runs again with the new keys
                            // and fills the new columns.
                            if (getMainFooter().size() > 0) {
                                FacesAssistant.getCurrentInstance().execute("$(\"button[id$='refresh']\").trigger('click')");
                            }
                        }
                    }
                }
            });
        }
    }

    public void loadData() {
        // The grid is emptied first, so a failed or partial query leaves it empty rather than
        // stale; it is still redrawn at the end.
        if (getTableModel("prospectList") != null) {
            getTableModel("prospectList").clear();
        }
        ErpQueryLocal searchEJB = MacEJBLib.getQueryEJB();
        if (searchEJB != null) {
            // Filter criteria plus the current BE make up the conditions; ddKeyList is passed so
            // the extra user-chosen columns come back too.
            List<FormatCond> conds = StLookupLib.filter2Cond(filterData);
            conds.add(MacUtil.simpleCond("beId", "=", getBeId() + ""));
            List<SqlTable> results = searchEJB.get_label_data("prospect", conds, ddKeyList);

            // At least two tables are needed: index 0 holds prospects and index 1 holds prospectt
            // rows; with fewer, nothing is added.
            if (results != null && results.size() >= 2) {
                SqlTable prospect = results.get(0);
                SqlTable prospectt = results.get(1);

                // Caches prospect_id to row number in prospect, so the seek runs once per prospect
                // that has a match.
                HashMap<Long, Integer> prospectMap = new HashMap<Long, Integer>();
                // Each prospectt row becomes one grid row, with each field copied through its i18n
                // lookup by the part of the name after the first underscore.
                for (int i = 1; i <= prospectt.size(); i++) {
                    int index = getMainFooter().addRow();
                    for (String field : prospectt.getFieldsName()) {
                        String name = field.substring(field.indexOf("_") + 1);
                        getMainFooter().setValue(index, field, MacBeanUtil.getI18nValueStr("cust", prospectt, i, name, "prospectt_i18nField", field));
                    }

                    // If a matching prospect is found (k > 0), its fields fill the same grid row.
                    // For example, prospect 7 with two prospectt rows yields two rows that both
                    // carry prospect 7's data, and only the first needs the seek; an unmatched key
                    // is not cached and is sought again.
                    int k = 0;
                    long key = prospectt.getLong(i, "prospect_id");
                    if (prospectMap.containsKey(key)) {
                        k = prospectMap.get(key);
                    } else {
                        k = MacSqlTableLib.seek(prospect, new String[]{"prospect_id"}, prospectt, i);
                    }
                    if (k > 0) {
                        prospectMap.put(key, k);
                        setProspect(prospect, k, index);
                    }
                }
                // Prospects that matched no prospectt row get a row of their own, so every
                // prospect returned appears at least once.
                for (int i = 1; i <= prospect.size(); i++) {
                    if (!prospectMap.containsKey(prospect.getLong(i, "prospect_id"))) {
                        int index = getMainFooter().addRow();
                        setProspect(prospect, i, index);
                    }
                }

                // Sorting on prospect_id keeps the rows of one prospect next to each other.
                MacSqlTableLib.changeOrder(getMainFooter(), new String[]{"prospect_id"});
            }
        }
        //reload table
        MacWebUtil.reloadEditTable("prospectList");
    }

    /**
     * Copies prospect row i into grid row index: every field with its i18n value, then the region
     * description, then the joined shipping address.
     */
    public void setProspect(SqlTable prospect, int i, int index) {
        for (String field : prospect.getFieldsName()) {
            String name = field.substring(field.indexOf("_") + 1);
            getMainFooter().setValue(index, field, MacBeanUtil.getI18nValueStr("prospect", prospect, i, name, "prospect_i18nField", field));
        }
        getMainFooter().setValue(index, "prospect_regionDesc", MacBeanUtil.getI18nValueStr("region", prospect, i, "desc", "prospect_regioni18nField", "prospect_regionDesc"));
        setShipAd(prospect, i, "prospect", index, "ad");//shipping
    }

    /**
     * Fills the four address parts and their joined form. For tableName "prospect" and shipAd
     * "ad", it reads prospect_ad1..4 and writes prospect_ad1..4 plus prospect_ad = "p1 p2 p3 p4".
     * Empty parts still leave their separating space.
     */
    public void setShipAd(SqlTable prospect, int i, String tableName, int index, String shipAd) {
        String field = tableName + "_" + shipAd;
        String tableField = tableName + "_" + shipAd;
        String i18nField = tableName + "_i18nField";

        // If the source has no "<table>_i18nField" column, it reads the unprefixed names ("ad1",
        // "i18nField") instead; the target columns stay prefixed either way.
        if (!prospect.isFieldExist(i18nField)) {
            field = shipAd;
            i18nField = "i18nField";
        }

        String sep = " ";
        String shipAd1 = MacBeanUtil.getI18nValueStr(tableName, prospect, i, shipAd + "1", i18nField, field + "1");
        String shipAd2 = MacBeanUtil.getI18nValueStr(tableName, prospect, i, shipAd + "2", i18nField, field + "2");
        String shipAd3 = MacBeanUtil.getI18nValueStr(tableName, prospect, i, shipAd + "3", i18nField, field + "3");
        String shipAd4 = MacBeanUtil.getI18nValueStr(tableName, prospect, i, shipAd + "4", i18nField, field + "4");
        getMainFooter().setValue(index, tableField + "1", shipAd1);
        getMainFooter().setValue(index, tableField + "2", shipAd2);
        getMainFooter().setValue(index, tableField + "3", shipAd3);
        getMainFooter().setValue(index, tableField + "4", shipAd4);
        getMainFooter().setValue(index, tableField, shipAd1 + sep + shipAd2 + sep + shipAd3 + sep + shipAd4);
    }

    /**
     * Returns true when the check fails, i.e. no row is selected; callers stop on true. Old
     * messages are cleared first, and the error stays on screen until closed.
     */
    public boolean chkPrint() {
        MessageUtil.clearMessage();

        String message = "";

        boolean select = false;
        for (int i = 1; i <= getMainFooter().size(); i++) {
            if (getMainFooter().getBoolean(i, "select")) {
                select = true;
                break;
            }
        }
        if (!select) {
            message = "ce01_core.selectRecordInfo";  //用戶必須選擇至少一筆上層記錄
        }

        if (!message.isEmpty()) {
            CheckMsg msg = new CheckMsg();
            msg.setPass(false);
            msg.setType(MsgType.Error);
            msg.setInfo_desc(CawGlobal.getMess(message));
            WebMessage amsg = MessageUtil.createMessage(msg);
            amsg.setAutoClose(false);
            MessageUtil.postMessage(amsg);

            return true;
        }

        return false;
    }

    public void print() {
        if (chkPrint()) {
            return;
        }

        ProspectLabelJrDto reportDto = (ProspectLabelJrDto) getVariable("reportDto");

        String formatCode = "@crm_prospectlabel_sql";
        // A positive formatId replaces the default code with that jrxml row's code; if no row is
        // found, the default stays.
        if (ConvertLib.toLong(getVariable("formatId")) > 0) {
            SqlTable jrxml = ErpQueryUtil.searchDataByCond("jrxml", "id = " + ConvertLib.toLong(getVariable("formatId")));
            if (jrxml != null && jrxml.size() > 0) {
                formatCode = jrxml.getValueStr(1, "code");
            }
        }

        reportDto.setBeId(this.getBeId()); // 1 - B/E list result
        Set<Long> ids = new HashSet<Long>();
        ids.add(0L);
        MacPrintUtil.printPdf(provider, formatCode, reportDto, getViewBeanDelegate(), ids, null);
    }

    /**
     * Exports only selected rows, with one column per grid column that is not flagged sysColumn,
     * exists in the table and is not "select".
     */
    public void export() {
        if (chkPrint()) {
            return;
        }

        SqlTable myTable = this.getMainFooter();
        List<String> fieldList = new ArrayList<>();
        String excelName = CawGlobal.getMess("ce01_crm.prtProspectLabel");

        Workbook wb = ExcelLib.newWorkbook();
        Sheet sheet = ExcelLib.createSheet(wb, excelName);

        Row headerRow = sheet.createRow(0);

        int col = 0;
        EditTable eTable = (EditTable) WebUtil.findComponent("prospectList");

        for (String fieldName : eTable.getColumnKey()) {
            Option column = eTable.getColumn(fieldName);
            if (column != null && ! ConvertLib.toBoolean(column.getAttributeValue("sysColumn"))) {
                if (myTable.isFieldExist(fieldName)) {
                    if (isIn(fieldName, "select")) {
                        continue;
                    }

                    // fieldList is filled in header order, so data cell j always lines up with
                    // header cell j.
                    fieldList.add(fieldName);
                    String mess = ConvertLib.toString(column.getAttributeValue("label"));
                    Cell headerCell = headerRow.createCell(col);
                    headerCell.setCellValue(CawGlobal.getMess(mess));
                    ExcelLib.setColumnWidth(sheet, col, 15);

                    // Address columns get width 30 instead of the default 15.
                    if (isIn(fieldName, "prospect_ad")) {
                        ExcelLib.setColumnWidth(sheet, col, 30);
                    }
                    col++;
                }

            }
        }

        // Data rows start at sheet row 1 because row 0 holds the headers; styles alternate, with
        // even counts using the row2 style.
        int count = 1;
        CellStyle row1_cellStyle = ExcelLib.createCellStyle(wb, null, false, ExcelLib.row_footer_row1);
        CellStyle row2_cellStyle = ExcelLib.createCellStyle(wb, null, false, ExcelLib.row_footer_row2);
        for (int i = 1; i <= myTable.size(); i++) {
            if (myTable.getBoolean(i, "select")) {
                Row row = sheet.createRow(count);
                CellStyle cellStyle = row1_cellStyle;
                if (count % 2 == 0) {
                    cellStyle = row2_cellStyle;
                }
                for (int j = 0; j < fieldList.size(); j++) {
                    String fieldName = fieldList.get(j);
                    Cell footerCell = row.createCell(j);
                    // Date-time fields go through DateLib.dateToString; all others become plain
                    // strings.
                    if (ClassLib.isDateTimeType(myTable.getField(fieldName).getClassType())) {
                        footerCell.setCellValue(DateLib.dateToString((Date) myTable.getValue(i, fieldName)));
                    } else {
                        footerCell.setCellValue(ConvertLib.toString(myTable.getValue(i, fieldName)));
                    }

                    Option column = eTable.getColumn(fieldName);
                    String edittype = ConvertLib.toString(column.getAttributeValue("edittype"));
                    String pattern = ConvertLib.toString(column.getAttributeValue("pattern"));

                    // For lookup columns, the stored id is replaced by the looked-up code when a
                    // DTO is found; otherwise the id text stays.
                    if ("cawLookup".equals(edittype)) {
                        StLookupDto dto = StLookupLib.getDto(pattern, myTable.getLong(i, fieldName));
                        if (dto != null) {
                            footerCell.setCellValue(dto.getCode());
                        }
                    }

                    footerCell.setCellStyle(cellStyle);
                }
                count++;
            }
        }

        wb.setSelectedTab(0);
        // Only the path is kept here; the file is sent later by downloadExport when the client
        // issues "downloadFile".
        File file = ExcelLib.workbookToFile(wb);
        exportFilePath = file.getPath();
        FacesUtil.getAssistant().addCallbackParam("download", true);
    }

    public void downloadExport() {
        FileUtil.fileToRespStream(exportFilePath, CawGlobal.getMess("ce01_crm.prtProspectLabel") + ".xlsx");
    }

    public FilterGroupDto getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterGroupDto filterData) {
        this.filterData = filterData;
    }

    public FilterFieldData getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(FilterFieldData filterFields) {
        this.filterFields = filterFields;
    }

    /**
     * Builds the SQL fragment for addField's columnList search. An unknown table gives " 1 != 1 ".
     * Fields already in the grid (cust checked under the "prospectt" prefix) and built-in, system
     * or skip-lookup columns are left out. For example, with prospect columns code and name and
     * prospect_code already present, it returns "( tableName = 'prospect'  and columnName in
     * ('name') )"; if none are left, it adds "1 != 1".
     */
    public String applyFilterCond(String tableName) {
        String cond = " 1 != 1 ";

        DdTable ddTable = CawGlobal.getDDTable(tableName);

        if (ddTable != null) {
            String fieldList = "";
            for (String fieldName : ddTable.getColumn().keySet()) {
                if (getMainFooter().isFieldExist((tableName.equals("cust") ? "prospectt" : tableName) + "_" + fieldName)) {
                    continue;
                }
                DdColumn ddColumn = ddTable.getColumn().get(fieldName);
                if (ddColumn != null && (! ddColumn.isBuildin() && ! ddColumn.isSys()) && ! ddColumn.isSkipLookup()) {
                    if (! StringLib.isEmpty(fieldList)) {
                        fieldList += ",";
                    }
                    fieldList += "'" + fieldName + "'";
                }
            }
            cond = " ( tableName = '" + tableName + "' ";
            if (! StringLib.isEmpty(fieldList)) {
                cond += " and columnName in (" + fieldList + ")";
            } else {
                cond += " and  1 != 1 ";
            }
            cond += " ) ";
        }

        return cond;
    }

    /**
     * Parallel lists of chosen field keys and their dictionary columns; they grow with each
     * addField and are not cleared here.
     */
    List<String> ddKeyList = new ArrayList<>();
    List<DdColumn> ddColList = new ArrayList<>();

    public void rebuildETable() {
        // Existing grid columns whose keys are listed are flagged sysColumn first; then each
        // key/column pair is added or updated in list order, and the grid is redrawn.
        EditTable eTable = (EditTable) WebUtil.findComponent("prospectList");

        for (String fieldName : eTable.getColumnKey()) {
            Option column = eTable.getColumn(fieldName);
            if (column != null && ddKeyList.contains(fieldName)) {
                column.addAttribute("sysColumn", true);
            }
        }

        for (int i = 0; i < ddColList.size(); i++) {
            addTableColumn(eTable, ddColList.get(i), ddKeyList.get(i));
        }

        WebUtil.update("prospectList");
    }

    /**
     * Adds the key as a SqlTable field of the column's Java type when absent, then reuses the grid
     * column or creates a new "tableColumn" option.
     */
    public boolean addTableColumn(EditTable eTable, DdColumn ddColumn, String key) {
        if (! getMainFooter().isFieldExist(key)) {
            getMainFooter().addField(new SqlTableField(key, ddColumn.getJavaType()));
        }
        boolean addColumn = false;
        Option column = eTable.getColumn(key);
        if (column == null) {
            column = new Option("tableColumn");
            addColumn = true;
        }

        // Columns flagged optionField keep their attributes. Otherwise the edit type follows the
        // pattern class: Date gives cawDate, Lookup cawLookup, Options cawCombo, Number cawNum. A
        // "bit" type overrides this with cawCheckbox, and anything else falls back to cawText.
        if (! ConvertLib.toBoolean(column.getAttributeValue("optionField"))) {
            String editType = "";
            CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
            if (pattern != null) {
                if (pattern instanceof DatePattern) {
                    editType = "cawDate";
                } else if (pattern instanceof LookupPattern) {
                    editType = "cawLookup";
                } else if (pattern instanceof OptionsPattern) {
                    editType = "cawCombo";
                } else if (pattern instanceof NumberPattern) {
                    editType = "cawNum";
                }
            }

            if (ddColumn.getType().equals("bit")) {
                editType = "cawCheckbox";
            }

            if (StringLib.isEmpty(editType)) {
                editType = "cawText";
            }

            column.addAttribute("columnName", key);
            column.addAttribute("label", ddColumn.getMess());
            column.addAttribute("edittype", editType);
            column.addAttribute("pattern", ddColumn.getDefPattern());
            column.addAttribute("width", 100);
            column.addAttribute("editable", false);
        }
        // sysColumn false makes the column count in export; this return is always true.
        column.addAttribute("sysColumn", false);

        if (addColumn) {
            eTable.addOption(column);
        }

        return true;
    }

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

}
