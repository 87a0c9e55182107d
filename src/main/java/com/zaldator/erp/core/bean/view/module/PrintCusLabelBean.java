/*
 * Backs a view for printing and exporting customer labels from one footer table, cusList, which is
 * the customer list held inside the report DTO. initialized sets up the report DTO and the filter
 * definitions. addField lets the user pick extra dictionary columns; rebuildETable and
 * addTableColumn add them to the grid. loadData fills the table from the query EJB and merges
 * customer rows with their related cust rows. print sends the selected rows to the PDF printer,
 * export writes them to an Excel file, and downloadExport streams that file.
 */
package com.zaldator.erp.core.bean.view.module;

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
import com.zaldator.erp.core.share.data.ireport.cuslabel.CusLabelJrDto;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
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
import com.zaldator.web.component.edittable.EditTableModel;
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

@ManagedBean(name = "corePrtCusLabel")
@ViewScoped
public class PrintCusLabelBean extends MacModuleReportBean {

    private static final long serialVersionUID = 4723053246085513196L;

    /**
     * Path of the workbook written by export; downloadExport reads it, so export must run before a
     * download.
     */
    private String exportFilePath = "";

    FilterGroupDto filterData = new FilterGroupDto();
    FilterFieldData filterFields = new FilterFieldData();

    /**
     * ddKeyList and ddColList are parallel: entry i of ddKeyList is the footer key (table_column)
     * for the dictionary column at entry i of ddColList. rebuildETable depends on that pairing,
     * and loadData passes ddKeyList to the query so the chosen extra columns are fetched.
     */
    List<String> ddKeyList = new ArrayList<>();
    List<DdColumn> ddColList = new ArrayList<>();

    @Override
    protected void initialized() {
        // The report code, provider and DTO class are assigned before super.initialized() is
        // called, so they are already in place while the base initialization runs.
        this.reportCode = "@core_cuslabel_sql";
        this.provider = "com.zaldator.erp.core.ireport.provider.cuslabel.CusLabelProvider";
        this.reportDtoName = "com.zaldator.erp.core.share.data.ireport.cuslabel.CusLabelJrDto";

        super.initialized();

        CusLabelJrDto reportDto = new CusLabelJrDto();
        setVariable("reportDto", reportDto);

        setVariable("formatId", 0l);

        // When business entities are not kept separate for customers, beId is forced to 0.
        // loadData always filters on beId, so every load then uses 0.
        setVariable("showBeList", MacUtil.isBESeparate("cus"));
        if (!ConvertLib.toBoolean(getVariable("showBeList"))) {
            this.beId = 0l;
        }

        // Starts the filter with a single criterion of id equal to an empty value. The beList
        // change handler resets the filter to this same state.
        FilterGroupDto filterGroupDto = new FilterGroupDto();
        filterGroupDto.addCriteria(new FilterCriteriaDto("id", Operators.EQUAL, ""));
        setFilterData(filterGroupDto);

        FilterFieldData fieldInfo = new FilterFieldData();
        // Builds the filter field tree from the cusLabelFilter search format. Folder entries
        // become groups and the others become fields with their pattern. If the format is missing
        // or has no condition fields, the tree stays empty.
        SearchFormatSrc formatData = StLookupLib.getFormatSrc("cusLabelFilter");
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

    /**
     * The footer table is the cus list inside the reportDto variable. Every grid edit and load
     * therefore writes straight into the data that print hands to the report.
     */
    public SqlTable getMainFooter() {
        CusLabelJrDto reportDto = (CusLabelJrDto) this.getVariable("reportDto");
        return reportDto.getCusList();
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        // The print format lookup only offers jrxml rows whose provider matches this bean's
        // provider.
        if ("printFormat".equals(compId)) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("#jrxml#.provider = '" + provider + "'"));

        } else if ("cusList".equals(compId)) { //footer
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();

            // The ship-to lookup on a footer row only offers ship addresses whose hId equals that
            // row's cus_id. For example, a row with cus_id 42 gets the condition hId = 42.
            if ("cusship_shipId".equals(columnName)) {
                long cusId = getMainFooter().getLong(index, "cus_id");
                param.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "=", String.valueOf(cusId)));
            }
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

        // Changing the business entity clears the filter back to the empty id criterion and
        // redraws the condFilter component.
        if ("beList".equals(compId)) {
            FilterGroupDto filterGroupDto = new FilterGroupDto();
            filterGroupDto.addCriteria(new FilterCriteriaDto("id", Operators.EQUAL, ""));
            setFilterData(filterGroupDto);

            WebUtil.update(new String[]{"condFilter"});

        } else if ("cusList".equals(compId)) { //footer
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            // After a ship-to lookup, a non-empty result fills the row's cusship address fields
            // from result row 1 through setShipAd. An empty result blanks the ship code, the four
            // address lines and the joined address.
            SqlTable myTable = eTable.getLookupResult();

            if ("cusship_shipId".equals(columnName)) {
                if (myTable != null && myTable.size() > 0) {
                    setShipAd(myTable, 1, "cusship", rowIndex, "shipAd");
                } else {
                    getMainFooter().setValue(rowIndex, "cusship_shipCode", "");
                    getMainFooter().setValue(rowIndex, "cusship_shipAd1", "");
                    getMainFooter().setValue(rowIndex, "cusship_shipAd2", "");
                    getMainFooter().setValue(rowIndex, "cusship_shipAd3", "");
                    getMainFooter().setValue(rowIndex, "cusship_shipAd4", "");
                    getMainFooter().setValue(rowIndex, "cusship_shipAd", "");
                }
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);

        String command = vae.getActionCommand();

        // Routes the view commands: addField opens the column picker, refresh reloads, btnPrint
        // prints and downloadFile streams the exported workbook.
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

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {

        // In cusList only the select checkbox and the ship-to lookup are editable. Every other
        // cell, including columns added by addField, is read-only.
        if ("cusList".equals(tableName) && isIn(columnName, "select", "cusship_shipId")) {
            return true;
        }

        return false;
    }

    public void addField() {
        // The column search is limited to the current database schema and to columns of cus or
        // cust that are not yet in the footer.
        String conds = "(" + applyFilterCond("cus") + " or " + applyFilterCond("cust") + " )";

        List<FormatCond> appendConds = new ArrayList<>();
        appendConds.add(ErpQueryUtil.simpleCond("tableSchema", "=", CawLib.getConfig("caw.database.dbname")));
        appendConds.add(ErpQueryUtil.simpleCond(conds));

        SqlTable searchTable = ErpQueryUtil.searchWsData("columnList", null, appendConds);
        if (searchTable != null && searchTable.size() > 0) {
            // Search rows are 1-based. columnName is rewritten to the footer key form, so table
            // cus and column remark become cus_remark before the tree is built.
            for (int i = 1; i <= searchTable.size(); i++) {
                String tableName = searchTable.getValueStr(i, "tableName");
                String columnName = searchTable.getValueStr(i, "columnName");
                searchTable.setValue(i, "columnName", tableName + "_" + columnName);
            }

            SqlTable treeTable = MacBeanUtil.genTreeTableByColumnList(searchTable);

            MacWebUtil.showTreeDialog("ce01_core.columnList", treeTable, new DialogCallback() {
                private static final long serialVersionUID = 4474099425028555843L;

                @Override
                public void processAction(CawDialog dialog) {
                    if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
                        // The dialog returns JSON mapping each table name to a list of chosen
                        // footer keys.
                        Map<String, List<String>> fieldMap = (Map<String, List<String>>) MacJSONUtil.jsonToObject(ConvertLib
                                .toString(dialog.getReturn().getResult()), Map.class);

                        if (fieldMap != null && fieldMap.size() > 0) {

                            for (String tableName : fieldMap.keySet()) {
                                for (String fieldName : fieldMap.get(tableName)) {
                                    DdTable dTable = CawGlobal.getDDTable(tableName);
                                    // The part after the first underscore is the dictionary
                                    // column, so cus_remark gives remark. Keys whose column is
                                    // missing from the dictionary table are dropped. The same key
                                    // picked again is added to both lists again.
                                    String columnName = fieldName.substring(fieldName.indexOf("_") + 1);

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

                            // If rows are already loaded, clicking the refresh button on the
                            // client runs loadData again, so the new columns get values.
                            if (getMainFooter().size() > 0) {
                                FacesAssistant.getCurrentInstance().execute("$(\"button[id$='refresh']\").trigger('click')");
                            }
                        }
                    }
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    public void loadData() {
        // The footer is cleared first, so every load replaces the rows rather than adding to them.
        if (getTableModel("cusList") != null) {
            getTableModel("cusList").clear();
        }

        ErpQueryLocal searchEJB = MacEJBLib.getQueryEJB();
        if (searchEJB != null) {
            // Turns the current filter into conditions and adds the beId condition.
            List<FormatCond> conds = StLookupLib.filter2Cond(filterData);
            conds.add(MacUtil.simpleCond("beId", "=", String.valueOf(getBeId())));

            List<SqlTable> results = searchEJB.get_label_data("cus", conds, ddKeyList);

            // Result 0 holds customer rows and result 1 holds cust rows. Fewer than two results
            // leaves the footer empty, but the grid is still reloaded.
            if (results != null && results.size() >= 2) {
                SqlTable cus = results.get(0);
                SqlTable cust = results.get(1);

                HashMap<Long, Integer> cusMap = new HashMap<>();

                // Each cust row becomes one footer row. Its fields are copied with i18n values,
                // using the name after the first underscore, so cust_name reads name.
                for (int i = 1; i <= cust.size(); i++) {
                    int index = getMainFooter().addRow();

                    for (String field : cust.getFieldsName()) {
                        String name = field.substring(field.indexOf("_") + 1);

                        getMainFooter().setValue(index, field, MacBeanUtil.getI18nValueStr("cust", cust, i, name, "cust_i18nField", field));
                    }

                    int k = 0;
                    long key = cust.getLong(i, "cus_id");

                    // cusMap caches the cus row index found for each cus_id, so repeated cust rows
                    // for one customer skip the seek. A seek result of 0 means no match: it is not
                    // cached, and no customer fields are set.
                    if (cusMap.containsKey(key)) {
                        k = cusMap.get(key);
                    } else {
                        k = MacSqlTableLib.seek(cus, new String[]{"cus_id"}, cust, i);
                    }

                    if (k > 0) {
                        cusMap.put(key, k);
                        setCus(cus, k, index);
                    }
                }

                // Customers without any matched cust row still get one footer row. For example, if
                // cus ids are 5 and 7 and cust has two rows for 5, the result is two rows for 5
                // and one row for 7.
                for (int i = 1; i <= cus.size(); i++) {
                    if (!cusMap.containsKey(cus.getLong(i, "cus_id"))) {
                        int index = getMainFooter().addRow();
                        setCus(cus, i, index);
                    }
                }

                // The footer is reordered by cus_id, so rows from the two passes end up grouped by
                // customer.
                MacSqlTableLib.changeOrder(getMainFooter(), new String[]{"cus_id"});

            }
        }

        MacWebUtil.reloadEditTable("cusList");
    }

    /**
     * Copies every cus field into footer row index, then adds the region description and the
     * joined postal and ship address fields.
     */
    public void setCus(SqlTable cus, int i, int index) {
        for (String field : cus.getFieldsName()) {
            String name = field.substring(field.indexOf("_") + 1);

            getMainFooter().setValue(index, field, MacBeanUtil.getI18nValueStr("cus", cus, i, name, "cus_i18nField", field));
        }

        getMainFooter().setValue(index, "cus_regionDesc", MacBeanUtil.getI18nValueStr("region", cus, i, "desc", "cus_regioni18nField", "cus_regionDesc"));

        setShipAd(cus, i, "cus", index, "ad");
        setShipAd(cus, i, "cusship", index, "shipAd");
    }

    public void setShipAd(SqlTable cus, int i, String tableName, int index, String shipAd) {
        // field and tableField both start as table_prefix, for example cus_ad. When the source has
        // no table-prefixed i18n column, the source columns are read unprefixed (ad1..ad4 with
        // i18nField). The footer still receives prefixed keys.
        String field = tableName + "_" + shipAd;

        String tableField = tableName + "_" + shipAd;
        String i18nField = tableName + "_i18nField";

        if (!cus.isFieldExist(i18nField)) {
            field = shipAd;
            i18nField = "i18nField";
        }

        String sep = " ";

        String shipAd1 = MacBeanUtil.getI18nValueStr(tableName, cus, i, shipAd + "1", i18nField, field + "1");
        String shipAd2 = MacBeanUtil.getI18nValueStr(tableName, cus, i, shipAd + "2", i18nField, field + "2");
        String shipAd3 = MacBeanUtil.getI18nValueStr(tableName, cus, i, shipAd + "3", i18nField, field + "3");
        String shipAd4 = MacBeanUtil.getI18nValueStr(tableName, cus, i, shipAd + "4", i18nField, field + "4");

        getMainFooter().setValue(index, tableField + "1", shipAd1);
        getMainFooter().setValue(index, tableField + "2", shipAd2);
        getMainFooter().setValue(index, tableField + "3", shipAd3);
        getMainFooter().setValue(index, tableField + "4", shipAd4);

        // The joined address is the four lines with single spaces between them. Empty lines still
        // add their separators.
        getMainFooter().setValue(index, tableField, shipAd1 + sep + shipAd2 + sep + shipAd3 + sep + shipAd4);
    }

    /**
     * Returns true when printing must stop: no row has select ticked. In that case a persistent
     * error message is posted. Returns false when at least one row is selected.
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
            message = "ce01_core.selectRecordInfo";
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
        if (chkPrint()) return;

        CusLabelJrDto reportDto = (CusLabelJrDto) this.getVariable("reportDto");

        String formatCode = "@core_cuslabel_sql";

        // A chosen print format with id above 0 replaces the default report code with that jrxml's
        // code. If no jrxml row is found, the default is kept.
        if (ConvertLib.toLong(getVariable("formatId")) > 0) {
            SqlTable jrxml = ErpQueryUtil.searchDataByCond("jrxml", "id = " + ConvertLib.toLong(getVariable("formatId")));
            if (jrxml != null && jrxml.size() > 0) {
                formatCode = jrxml.getValueStr(1, "code");
            }
        }

        reportDto.setBeId(this.getBeId());

        // The id set holds only 0. The rows to print come from reportDto, whose cus list is the
        // footer table.
        Set<Long> ids = new HashSet<Long>();
        ids.add(0l);

        MacPrintUtil.printPdf(provider, formatCode, reportDto, getViewBeanDelegate(), ids, null);
    }

    public void export() {
        if (chkPrint()) return;

        SqlTable myTable = getMainFooter();
        List<String> fieldList = new ArrayList<>();

        String excelName = CawGlobal.getMess("ce01_core.prtCusLabel");

        Workbook wb = ExcelLib.newWorkbook();
        Sheet sheet = ExcelLib.createSheet(wb, excelName);
        Row headerRow = sheet.createRow(0);

        int col = 0;

        EditTable eTable = (EditTable) WebUtil.findComponent("cusList");

        // Exported columns follow the grid's column order. Columns marked sysColumn, columns not
        // in the footer table and the select column are skipped. Address columns get width 30 and
        // the others width 15.
        for (String fieldName : eTable.getColumnKey()) {
            Option column = eTable.getColumn(fieldName);
            if (column != null && !ConvertLib.toBoolean(column.getAttributeValue("sysColumn")) && myTable.isFieldExist(fieldName) && !isIn(fieldName, "select")) {
                fieldList.add(fieldName);

                String mess = ConvertLib.toString(column.getAttributeValue("label"));
                Cell headerCell = headerRow.createCell(col);
                headerCell.setCellValue(CawGlobal.getMess(mess));

                ExcelLib.setColumnWidth(sheet, col, 15);
                if (isIn(fieldName, "cus_ad", "cusship_shipAd")) {
                    ExcelLib.setColumnWidth(sheet, col, 30);
                }

                col++;
            }
        }

        // Data rows start at sheet row 1 under the header and include only selected rows. count is
        // odd for rows 1, 3, … and picks the row1 style; even rows use the row2 style.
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
                    // Date-time fields are written through DateLib.dateToString, and everything
                    // else as its string form.
                    if (ClassLib.isDateTimeType(myTable.getField(fieldName).getClassType())) {
                        footerCell.setCellValue(DateLib.dateToString((Date) myTable.getValue(i, fieldName)));
                    } else {
                        footerCell.setCellValue(ConvertLib.toString(myTable.getValue(i, fieldName)));
                    }

                    Option column = eTable.getColumn(fieldName);
                    String edittype = ConvertLib.toString(column.getAttributeValue("edittype"));
                    String pattern = ConvertLib.toString(column.getAttributeValue("pattern"));

                    // For lookup columns the cell text is replaced with the code of the referenced
                    // record when the lookup finds one.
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
        // The workbook is saved to a file, and its path is kept for downloadExport. The download
        // callback parameter tells the client a file is ready.
        File file = ExcelLib.workbookToFile(wb);
        exportFilePath = file.getPath();

        FacesUtil.getAssistant().addCallbackParam("download", true);
    }

    public void downloadExport() {
        FileUtil.fileToRespStream(exportFilePath, CawGlobal.getMess("ce01_core.prtCusLabel") + ".xlsx");
    }

    public FilterGroupDto getFilterData() {
        return this.filterData;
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
     * Builds an SQL fragment for the column search. It matches nothing (1 != 1) when the
     * dictionary table is unknown or has no eligible columns. Eligible columns are not yet in the
     * footer and are not built-in, system or skip-lookup columns. For example, table cus with
     * eligible remark and phone gives ( tableName = 'cus' and columnName in ('remark','phone') ).
     */
    public String applyFilterCond(String tableName) {
        String cond = "";
        cond = " 1 != 1 ";

        DdTable ddTable = CawGlobal.getDDTable(tableName);
        if (ddTable != null) {
            String fieldList = "";

            for (String fieldName : ddTable.getColumn().keySet()) {
                if (getMainFooter().isFieldExist(tableName + "_" + fieldName)) continue;

                DdColumn ddColumn = ddTable.getColumn().get(fieldName);

                if (ddColumn != null && !ddColumn.isBuildin() && !ddColumn.isSys() && !ddColumn.isSkipLookup()) {
                    if (!StringLib.isEmpty(fieldList)) {
                        fieldList += ",";
                    }

                    fieldList += ("'" + fieldName + "'");
                }
            }

            cond = " ( tableName = '" + tableName + "' ";

            if (!StringLib.isEmpty(fieldList)) {
                cond += (" and columnName in (" + fieldList + ")");
            } else {
                cond += " and  1 != 1 ";
            }

            cond += " ) ";
        }

        return cond;
    }

    public void rebuildETable() {
        EditTable eTable = (EditTable) WebUtil.findComponent("cusList");

        // Grid columns whose key is in ddKeyList are first marked sysColumn. Each added column is
        // then processed by addTableColumn, which sets sysColumn back to false.
        for (String fieldName : eTable.getColumnKey()) {
            Option column = eTable.getColumn(fieldName);
            if (column != null && ddKeyList.contains(fieldName)) {
                column.addAttribute("sysColumn", true);
            }
        }

        for (int i = 0; i < ddColList.size(); i++) {
            addTableColumn(eTable, ddColList.get(i), ddKeyList.get(i));
        }

        WebUtil.update(new String[]{"cusList"});
    }

    /**
     * Adds the key as a typed field to the footer table when missing, and reuses an existing grid
     * column or creates one. Always returns true.
     */
    public boolean addTableColumn(EditTable eTable, DdColumn ddColumn, String key) {
        if (!getMainFooter().isFieldExist(key)) {
            getMainFooter().addField(new SqlTableField(key, ddColumn.getJavaType()));
        }

        boolean addColumn = false;
        Option column = eTable.getColumn(key);

        if (column == null) {
            column = new Option("tableColumn");
            addColumn = true;
        }

        // Columns flagged optionField keep their configured attributes. Other columns get an edit
        // type from the default pattern: date, lookup, options or number. A bit type overrides
        // this with a checkbox, and anything else falls back to plain text. The width is 100 and
        // the column is not editable.
        if (!ConvertLib.toBoolean(column.getAttributeValue("optionField"))) {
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
        column.addAttribute("sysColumn", false);

        if (addColumn) {
            eTable.addOption(column);
        }

        return true;
    }

    /**
     * beId is read and written directly on the inherited field. initialized and loadData use this
     * value.
     */
    @Override
    public long getBeId() {
        return beId;
    }

    @Override
    public void setBeId(long beId) {
        this.beId = beId;
    }
}
