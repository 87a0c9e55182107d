/*
 * Backs a view-scoped page that filters "ven" rows, loads them with their "vent" rows into the
 * venList table held by the report DTO, and prints or exports the rows the user selects.
 * initialized sets up the report code, provider, report DTO, beId handling and filter tree, and
 * actionPerformed then sends each button command to addField, loadData, print or downloadExport.
 * All of these read and write the same venList table through getMainFooter. ddKeyList and
 * ddColList grow together as index-aligned pairs, and loadData and rebuildETable both read them.
 * export stores a file path that downloadExport streams, so export has to run before any download.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.util.FileUtil;
import com.zaldator.bean.view.FrameController;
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
import com.zaldator.erp.core.share.data.ireport.venlabel.VenLabelJrDto;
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

/**
 * Registered as corePrtVenLabel and kept for the life of the view, so the filter, the loaded rows
 * and the added columns carry over between requests on the same page.
 */
@ManagedBean(name = "corePrtVenLabel")
@ViewScoped
public class PrintVenLabelBean
    extends MacModuleReportBean {

  private static final long serialVersionUID = 4723053246085513196L;

  /**
   * Path of the workbook last written by export; it stays empty until then, and downloadExport
   * reads it.
   */
  private String exportFilePath = "";

  /**
   * Current filter criteria. initialized and a beList change replace the whole object, and
   * loadData turns it into query conditions.
   */
  FilterGroupDto filterData = new FilterGroupDto();
  /**
   * Field tree offered to the filter UI, built once in initialized from the venLabelFilter search
   * format.
   */
  FilterFieldData filterFields = new FilterFieldData();

  /** Keys (table_column) of the added dd fields */
  List<String> ddKeyList = new ArrayList<>();
  /** Dd columns of the added dd fields */
  List<DdColumn> ddColList = new ArrayList<>();

  /**
   * Assigns the report code, provider class and DTO class name before the parent setup runs, then
   * stores a fresh VenLabelJrDto as reportDto and a formatId of 0, which print reads as "use the
   * default format code".
   */
  @Override
  protected void initialized() {
    this.reportCode = "@core_venlabel_sql";
    this.provider = "com.zaldator.erp.core.ireport.provider.venlabel.VenLabelProvider";
    this.reportDtoName = "com.zaldator.erp.core.share.data.ireport.venlabel.VenLabelJrDto";
    super.initialized();
    final VenLabelJrDto reportDto = new VenLabelJrDto();
    setVariable("reportDto", reportDto);
    setVariable("formatId", 0L);

    // When MacUtil.isBESeparate is true for "ven", the current beId is pushed to a
    // FrameController; otherwise beId is forced to 0, and loadData and print then use that value.
    setVariable("showBeList", MacUtil.isBESeparate("ven"));
    if (ConvertLib.toBoolean(getVariable("showBeList"))) {
      if (this.controller instanceof FrameController) {
        ((FrameController) this.controller).setBeId(this.beId);
      }
    } else {
      this.beId = 0;
    }

    // Starts with a single criterion, id EQUAL empty string; valueChange repeats the same reset
    // when beList changes.
    final FilterGroupDto filterGroupDto = new FilterGroupDto();
    filterGroupDto.addCriteria(new FilterCriteriaDto("id", Operators.EQUAL, ""));
    setFilterData(filterGroupDto);

    // Folder entries of the search format become groups and all other entries become fields with
    // their pattern; a missing format or an empty field list leaves the tree empty.
    final FilterFieldData fieldInfo = new FilterFieldData();
    final SearchFormatSrc formatData = StLookupLib.getFormatSrc("venLabelFilter");
    if (formatData != null) {
      final List<SearchField> fields = formatData.getCondFields();
      if ((fields != null) && !fields.isEmpty()) {
        for (final SearchField field : fields) {
          if (field.isFolder()) {
            fieldInfo.addField(
                FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
          } else {
            fieldInfo.addField(
                FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field
                    .getPattern()));
          }
        }
      }
    }
    setFilterFields(fieldInfo);
    // Runs only after the filter data and filter fields are set.
    super.afterInitialized();
  }

  /**
   * Returns the venList table held by the report DTO, so rows loaded or ticked here are the same
   * object that print hands to the report.
   */
  public SqlTable getMainFooter() {
    final VenLabelJrDto reportDto = (VenLabelJrDto) getVariable("reportDto");
    return reportDto.getVenList();
  }

  /**
   * For the printFormat lookup only, adds a condition that keeps jrxml rows whose provider equals
   * this bean's provider class name.
   */
  @Override
  public void lookupParameter(final LookupDecorateEvent event) {
    super.lookupParameter(event);
    final StParameter param = (StParameter) event.getSource();
    final String compId = event.getComponentId();
    if ("printFormat".equals(compId)) {
      param.getAppendConds().add(
          ErpQueryUtil.simpleCond("#jrxml#.provider = '" + provider + "'"));
    }
  }

  @Override
  public boolean validateValue(final ValidateEvent ve) {
    return super.validateValue(ve);
  }

  /**
   * Only a beList change is handled; every other component is left to the parent.
   */
  @Override
  public void valueChange(final ValueChangeEvent vce) {
    super.valueChange(vce);

    final UIComponent component = vce.getComponent();
    final String compId = component.getId();
    if ("beList".equals(compId)) {
      if (this.controller instanceof FrameController) {
        ((FrameController) this.controller).setBeId(ConvertLib.toLong(vce.getNewValue()));
      }
      // The new value is converted to long three times: for the controller, for the client
      // callback parameter beId, and for the stored default.
      FacesUtil.getAssistant().addCallbackParam("beId", ConvertLib.toLong(vce.getNewValue()));
      WebUtil.update("@form", vce.getComponent());

      MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));

      // The filter is reset to the initial single id criterion and condFilter is redrawn, so
      // criteria chosen under the previous value are dropped.
      final FilterGroupDto filterGroupDto = new FilterGroupDto();
      filterGroupDto.addCriteria(new FilterCriteriaDto("id", Operators.EQUAL, ""));
      setFilterData(filterGroupDto);
      WebUtil.update(new String[] {"condFilter"});
    }
  }

  /**
   * After the parent handles the event, known commands are dispatched; any other command does
   * nothing more here.
   */
  @Override
  public void actionPerformed(final ViewActionEvent vae) {
    super.actionPerformed(vae);
    final String command = vae.getActionCommand();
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

  /**
   * Only the select column of venList is editable; every other cell, and every other table, is
   * read-only.
   */
  @Override
  public boolean footerCellEditable(final String tableName, final int rowIndex,
      final String columnName) {
    if ("venList".equals(tableName) && isIn(columnName, "select")) {
      return true;
    }
    return false;
  }

  /**
   * Lets the user pick extra dd fields and adds them as columns.
   */
  public void addField() {
    // Joins the two per-table conditions with OR, for example ( ( tableName = 'ven' and columnName
    // in ('a','b') ) or ( tableName = 'vent' and 1 != 1 ) ) when vent offers no columns.
    final String conds = "(" + applyFilterCond("ven") + " or " + applyFilterCond("vent") + " )";
    final List<FormatCond> appendConds = new ArrayList<>();
    // Limits the column search to the schema named by the caw.database.dbname setting.
    appendConds.add(ErpQueryUtil.simpleCond(
        "tableSchema", "=", CawLib.getConfig("caw.database.dbname")));
    appendConds.add(ErpQueryUtil.simpleCond(conds));

    // If the search returns null or no rows, no dialog is shown.
    final SqlTable searchTable = ErpQueryUtil.searchWsData("columnList", null, appendConds);
    if ((searchTable != null) && (searchTable.size() > 0)) {
      // Rows are 1-based. A row with tableName vent and columnName code becomes vent_code, which
      // matches the prefixed field names used in venList.
      for (int i = 1; i <= searchTable.size(); i++) {
        // convert tableName_columnName to result column name of table
        // (SqlTable)
        final String tableName = searchTable.getValueStr(i, "tableName");
        final String columnName = searchTable.getValueStr(i, "columnName");
        searchTable.setValue(i, "columnName", (tableName + "_" + columnName));
      }

      final SqlTable treeTable = MacBeanUtil.genTreeTableByColumnList(searchTable);
      MacWebUtil
          .showTreeDialog("ce01_core.columnList", treeTable, new DialogCallback() {

            private static final long serialVersionUID = 4474099425028555843L;

            @Override
            public void processAction(final CawDialog dialog) {
              // Only an OK close is processed. The dialog result is parsed from JSON into a map
              // from table name to a list of field keys.
              if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
                final Map<String, List<String>> fieldMap = MacJSONUtil.jsonToObject(ConvertLib
                    .toString(dialog.getReturn().getResult()), Map.class);

                if ((fieldMap != null) && (fieldMap.size() > 0)) {

                  for (final String tableName : fieldMap.keySet()) {
                    for (final String fieldName : fieldMap.get(tableName)) {
                      final DdTable dTable = CawGlobal.getDDTable(tableName);
                      // Takes the text after the first underscore, so vent_code gives code; a key
                      // with no underscore is kept whole, because indexOf returns -1 and the
                      // substring starts at 0.
                      final String columnName = fieldName.substring((fieldName.indexOf("_") + 1));
                      // Keys whose dd table or column is unknown are skipped. Fields already
                      // present in venList are never offered, because applyFilterCond leaves them
                      // out.
                      if ((dTable != null) && dTable.getColumn().containsKey(columnName)) {
                        final DdColumn ddColumn = dTable.getColumn().get(columnName);
                        if (ddColumn != null) {
                          ddColList.add(ddColumn);
                          ddKeyList.add(fieldName);
                        }
                      }
                    }
                  }

                  // After the columns are rebuilt, a click on the refresh button is triggered if
                  // rows are already loaded, so loadData runs again with the new ddKeyList and
                  // fills the new columns.
                  rebuildETable();
                  if (getMainFooter().size() > 0) {
                    FacesAssistant
                        .getCurrentInstance()
                        .execute(
                            "$(\"button[id$='refresh']\").trigger('click')");
                  }
                }
              }
            }
          });
    }
  }

  /**
   * Load data into venList table.
   */
  public void loadData() {
    // Existing rows are cleared first, so a refresh replaces the table instead of appending to it.
    if (getTableModel("venList") != null) {
      getTableModel("venList").clear();
    }

    // If no query EJB is available, the table stays empty but is still reloaded on the client.
    final ErpQueryLocal searchEJB = MacEJBLib.getQueryEJB();
    if (searchEJB != null) {

      final List<FormatCond> conds = StLookupLib.filter2Cond(this.filterData);
      // A beId equality condition from getBeId() is always added to the filter conditions.
      conds.add(MacUtil.simpleCond("beId", "=", getBeId() + ""));
      // Expects results[0] to hold ven rows and results[1] vent rows; with fewer than two tables
      // the list stays empty.
      final List<SqlTable> results = searchEJB.get_label_data("ven", conds, this.ddKeyList);
      if ((results != null) && (results.size() >= 2)) {
        final SqlTable ven = results.get(0);
        final SqlTable vent = results.get(1);
        // Maps ven_id to the row position in ven, so a matching ven row is reused without another
        // seek. It also records which ven rows already have a vent row.
        final HashMap<Long, Integer> venMap = new HashMap<>();
        // Adds one venList row per vent row, copying each vent field through the i18n lookup with
        // the part after the first underscore as the source name.
        for (int i = 1; i <= vent.size(); i++) {
          final int index = getMainFooter().addRow();
          for (final String field : vent.getFieldsName()) {
            final String name = field.substring((field.indexOf("_") + 1));
            getMainFooter().setValue(
                index,
                field,
                MacBeanUtil.getI18nValueStr("vent", vent, i, name, "vent_i18nField", field));
          }
          int k = 0;
          final long key = vent.getLong(i, "ven_id");
          if (venMap.containsKey(key)) {
            k = venMap.get(key);
          } else {
            // seek returns the 1-based position of the ven row with the same ven_id; 0 or less
            // means no match, which is not cached, so the ven columns of that row stay unset.
            k = MacSqlTableLib.seek(ven, new String[] {"ven_id"}, vent, i);
          }
          if (k > 0) {
            venMap.put(key, k);
            setVen(ven, k, index);
          }
        }

        // A ven row with no vent row still gets one venList row holding only ven values. For
        // example, ven ids 1 and 2 with two vent rows for id 1 give three rows.
        for (int i = 1; i <= ven.size(); i++) {
          if (venMap.containsKey(ven.getLong(i, "ven_id")) == false) {
            final int index = getMainFooter().addRow();
            setVen(ven, i, index);
          }
        }

        MacSqlTableLib.changeOrder(getMainFooter(), new String[] {"ven_id"});
      }
    }

    // The client table is reloaded in every case, including when nothing was loaded.
    MacWebUtil.reloadEditTable("venList");
  }

  /**
   * setVen.
   *
   * @param ven
   *          ven table
   * @param i
   *          ven index
   * @param index
   *          venList index
   */
  public void setVen(final SqlTable ven, final int i, final int index) {
    // Copies each ven field into venList row index, then the region description, then the address
    // parts and their joined value.
    for (final String field : ven.getFieldsName()) {
      final String name = field.substring((field.indexOf("_") + 1));
      getMainFooter().setValue(index, field,
          MacBeanUtil.getI18nValueStr("ven", ven, i, name, "ven_i18nField", field));
    }
    // The region description comes from the region table's desc using the ven_regioni18nField
    // column.
    getMainFooter().setValue(
        index, "ven_regionDesc",
        MacBeanUtil.getI18nValueStr("region", ven, i, "desc", "ven_regioni18nField",
            "ven_regionDesc"));
    setShipAd(ven, i, "ven", index, "ad");
  }

  /**
   * setShipAd.
   *
   * @param ven
   *          ven table
   * @param i
   *          ven index
   * @param tableName
   *          table name
   * @param index
   *          venList index
   * @param shipAd
   *          shipAd field name
   */
  public void setShipAd(final SqlTable ven, final int i,
      final String tableName, final int index, final String shipAd) {
    // The written column names always keep the prefix. If the source has no tableName_i18nField
    // column, the source names drop the prefix: with ven and ad it reads ad1..ad4 with i18nField
    // but still writes ven_ad1..ven_ad4.
    String field = tableName + "_" + shipAd;
    final String tableField = tableName + "_" + shipAd;
    String i18nField = tableName + "_" + "i18nField";
    if (!ven.isFieldExist(i18nField)) {
      field = shipAd;
      i18nField = "i18nField";
    }

    // The four parts are joined with single spaces and empty parts keep their separators, so "x",
    // "y", "", "" gives "x y  " (two trailing spaces).
    final String sep = " ";
    final String shipAd1 = MacBeanUtil.getI18nValueStr(
        tableName, ven, i, shipAd + "1", i18nField, field + "1");
    final String shipAd2 = MacBeanUtil.getI18nValueStr(
        tableName, ven, i, shipAd + "2", i18nField, field + "2");
    final String shipAd3 = MacBeanUtil.getI18nValueStr(
        tableName, ven, i, shipAd + "3", i18nField, field + "3");
    final String shipAd4 = MacBeanUtil.getI18nValueStr(
        tableName, ven, i, shipAd + "4", i18nField, field + "4");
    getMainFooter().setValue(index, tableField + "1", shipAd1);
    getMainFooter().setValue(index, tableField + "2", shipAd2);
    getMainFooter().setValue(index, tableField + "3", shipAd3);
    getMainFooter().setValue(index, tableField + "4", shipAd4);
    getMainFooter().setValue(
        index, tableField, shipAd1 + sep + shipAd2 + sep + shipAd3 + sep + shipAd4);
  }

  /**
   * Chk print condition.
   *
   * @return true if no row is selected and an error message was posted
   */
  public boolean chkPrint() {
    // Returns true when the caller must stop. If no row is selected, a non-auto-closing error
    // message is posted.
    MessageUtil.clearMessage();

    String message = "";

    // check select row
    boolean select = false;
    // Stops at the first selected row; an empty table counts as nothing selected.
    for (int i = 1; i <= getMainFooter().size(); i++) {
      if (getMainFooter().getBoolean(i, "select")) {
        select = true;
        break;
      }
    }
    if (select == false) {
      message = "ce01_core.selectRecordInfo";
    }

    if (!message.isEmpty()) {
      final CheckMsg msg = new CheckMsg();
      msg.setPass(false);
      msg.setType(MsgType.Error);
      msg.setInfo_desc(CawGlobal.getMess(message));
      final WebMessage amsg = MessageUtil.createMessage(msg);
      amsg.setAutoClose(false);
      MessageUtil.postMessage(amsg);
      return true;
    }
    return false;
  }

  /**
   * Prints the labels.
   */
  public void print() {
    if (chkPrint()) {
      return;
    }

    final VenLabelJrDto reportDto = (VenLabelJrDto) getVariable("reportDto");
    // The default format code equals the report code. A formatId above 0 switches to that jrxml
    // row's code, and falls back to the default if no row is found.
    String formatCode = "@core_venlabel_sql";
    if (ConvertLib.toLong(getVariable("formatId")) > 0) {
      final SqlTable jrxml = ErpQueryUtil.searchDataByCond(
          "jrxml", "id = " + ConvertLib.toLong(getVariable("formatId")));
      if ((jrxml != null) && (jrxml.size() > 0)) {
        formatCode = jrxml.getValueStr(1, "code");
      }
    }
    reportDto.setBeId(getBeId());
    // Passes a single id of 0 along with the report DTO, whose venList carries the rows and their
    // select flags.
    final Set<Long> ids = new HashSet<>();
    ids.add(0l);
    MacPrintUtil.printPdf(
        this.provider, formatCode, reportDto, getViewBeanDelegate(), ids, null);
  }

  /**
   * Export venList to excel file.
   */
  public void export() {
    if (chkPrint()) {
      return;
    }
    final SqlTable myTable = getMainFooter();
    final List<String> fieldList = new ArrayList<>();

    // The same message supplies the sheet name here and the download file name in downloadExport.
    final String excelName = CawGlobal.getMess("ce01_core.prtVenLabel");

    final Workbook wb = ExcelLib.newWorkbook();
    final Sheet sheet = ExcelLib.createSheet(wb, excelName);

    // header
    final Row headerRow = sheet.createRow(0);
    int col = 0;
    // Headers follow the edit table's column order. A column is kept only if it exists in the
    // data, is not flagged sysColumn, and is not select, so fieldList index j always matches sheet
    // column j.
    final EditTable eTable = (EditTable) WebUtil.findComponent("venList");
    for (final String fieldName : eTable.getColumnKey()) {
      final Option column = eTable.getColumn(fieldName);
      if ((column != null) && !ConvertLib.toBoolean(column.getAttributeValue("sysColumn"))
          && myTable.isFieldExist(fieldName) && !isIn(fieldName, "select")) {
        fieldList.add(fieldName);

        final String mess = ConvertLib.toString(column.getAttributeValue("label"));
        final Cell headerCell = headerRow.createCell(col);
        headerCell.setCellValue(CawGlobal.getMess(mess));
        // Every kept column is 15 wide except ven_ad, the joined address, which is 30.
        ExcelLib.setColumnWidth(sheet, col, 15);
        if (isIn(fieldName, "ven_ad")) {
          ExcelLib.setColumnWidth(sheet, col, 30);
        }
        col++;
      }
    }

    // footer
    int count = 1;
    // Data rows start at sheet row 1 under the header and advance only for selected rows, so there
    // are no gaps. Odd rows use the row1 style and even rows the row2 style.
    final CellStyle row1_cellStyle =
        ExcelLib
            .createCellStyle(wb, null, false, ExcelLib.row_footer_row1);
    final CellStyle row2_cellStyle =
        ExcelLib
            .createCellStyle(wb, null, false, ExcelLib.row_footer_row2);
    for (int i = 1; i <= myTable.size(); i++) {
      if (myTable.getBoolean(i, "select")) {
        final Row row = sheet.createRow(count);
        CellStyle cellStyle = row1_cellStyle;
        if ((count % 2) == 0) {
          cellStyle = row2_cellStyle;
        }

        for (int j = 0; j < fieldList.size(); j++) {
          final String fieldName = fieldList.get(j);
          final Cell footerCell = row.createCell(j);
          // Date-time fields are written through DateLib and all other values as strings.
          if (ClassLib.isDateTimeType(myTable.getField(fieldName).getClassType())) {
            footerCell.setCellValue(DateLib.dateToString((Date) myTable.getValue(i, fieldName)));
          } else {
            footerCell.setCellValue(ConvertLib.toString(myTable.getValue(i, fieldName)));
          }

          // The column is never null here, because the header loop kept only fields that have a
          // column.
          final Option column = eTable.getColumn(fieldName);
          final String edittype =
              ConvertLib.toString(column.getAttributeValue("edittype"));
          final String pattern =
              ConvertLib.toString(column.getAttributeValue("pattern"));
          // For lookup columns the stored id is replaced by the looked-up code when the lookup
          // finds one.
          if ("cawLookup".equals(edittype)) {
            final StLookupDto dto =
                StLookupLib.getDto(pattern, myTable.getLong(i, fieldName));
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
    // The workbook is written to a file whose path is kept for downloadExport, and the client is
    // told through the download callback parameter to request it.
    final File file = ExcelLib.workbookToFile(wb);
    this.exportFilePath = file.getPath();

    FacesUtil.getAssistant().addCallbackParam("download", true);
  }

  /**
   *
   * download the generated file
   */
  public void downloadExport() {
    // Streams the last exported file with the page message plus .xlsx as its name, so export has
    // to run first.
    FileUtil.fileToRespStream(
        this.exportFilePath, CawGlobal.getMess("ce01_core.prtVenLabel") + ".xlsx");
  }

  /**
   * @return the filterData
   */
  public FilterGroupDto getFilterData() {
    return this.filterData;
  }

  /**
   * @param filterData
   *          the filterData to set
   */
  public void setFilterData(final FilterGroupDto filterData) {
    this.filterData = filterData;
  }

  /**
   * @return the filterFields
   */
  public FilterFieldData getFilterFields() {
    return this.filterFields;
  }

  /**
   * @param filterFields
   *          the filterFields to set
   */
  public void setFilterFields(final FilterFieldData filterFields) {
    this.filterFields = filterFields;
  }

  /**
   * dd column filter condition
   *
   * @param tableName
   *          dd table name
   * @return the condition of dd column
   */
  public String applyFilterCond(final String tableName) {
    // Stays the always-false " 1 != 1 " when the dd table is unknown. Otherwise lists columns that
    // are not already in venList and are not buildin, sys or skipLookup.
    String cond = " 1 != 1 ";

    final DdTable ddTable = CawGlobal.getDDTable(tableName);
    if (ddTable != null) {
      String fieldList = "";
      for (final String fieldName : ddTable.getColumn().keySet()) {
        // Except the loaded field
        if (getMainFooter().isFieldExist(tableName + "_" + fieldName)) {
          continue;
        }

        final DdColumn ddColumn = ddTable.getColumn().get(fieldName);
        if ((ddColumn != null) &&
            !(ddColumn.isBuildin() || ddColumn.isSys() || ddColumn.isSkipLookup())) {
          if (StringLib.isEmpty(fieldList) == false) {
            fieldList += ",";
          }
          fieldList += "'" + fieldName + "'";
        }
      }
      // For example, ven with columns code and name where ven_code is already loaded gives " (
      // tableName = 'ven'  and columnName in ('name') ) ".
      cond = " ( tableName = '" + tableName + "' ";
      if (StringLib.isEmpty(fieldList) == false) {
        cond += " and columnName in (" + fieldList + ")";
      } else {
        // With no candidate column the condition is still false for this table, but keeps the same
        // parenthesised form so it can be joined with OR.
        cond += " and  1 != 1 ";
      }
      cond += " ) ";
    }

    return cond;
  }

  /**
   * Rebuild ET table
   */
  public void rebuildETable() {
    // Every existing column listed in ddKeyList is first flagged sysColumn, then addTableColumn
    // clears that flag again for each entry.
    final EditTable eTable = (EditTable) WebUtil.findComponent("venList");
    for (final String fieldName : eTable.getColumnKey()) {
      final Option column = eTable.getColumn(fieldName);
      if ((column != null) && this.ddKeyList.contains(fieldName)) {
        column.addAttribute("sysColumn", true);
      }
    }

    // Pairs ddColList[i] with ddKeyList[i], so both lists must have the same length.
    for (int i = 0; i < this.ddColList.size(); i++) {
      addTableColumn(eTable, this.ddColList.get(i), this.ddKeyList.get(i));
    }
    WebUtil.update(new String[] {"venList"});
  }

  /**
   * add table column or set exist column.
   *
   * @param eTable
   *          edittable
   * @param ddColumn
   *          ddcolumn
   * @param key
   *          table_column
   * @return success for true
   */
  public boolean addTableColumn(final EditTable eTable, final DdColumn ddColumn, final String key) {
    // Adds the data field with the dd column's Java type if it is missing, so loadData and export
    // can fill and read it.
    if (!getMainFooter().isFieldExist(key)) {
      getMainFooter().addField(new SqlTableField(key, ddColumn.getJavaType()));
    }

    boolean addColumn = false;
    Option column = eTable.getColumn(key);
    if (column == null) {
      column = new Option("tableColumn");
      addColumn = true;
    }

    // A column flagged optionField keeps its existing attributes, and only sysColumn is reset.
    final boolean optionField = ConvertLib.toBoolean(column.getAttributeValue("optionField"));
    if (!optionField) {// ddField
      String editType = "";
      // The edit type follows the pattern class, then a bit column is always cawCheckbox, and
      // anything left unset becomes cawText; for example, a bit column with a NumberPattern ends
      // up as cawCheckbox.
      final CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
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
      // Dd columns are set 100 wide and not editable.
      column.addAttribute("width", 100);
      column.addAttribute("editable", false);
    }
    column.addAttribute("sysColumn", false);
    if (addColumn) {
      eTable.addOption(column);
    }
    // Returns true on every path.
    return true;
  }

  /**
   * Reads and writes the inherited beId field directly; loadData and print read it through
   * getBeId.
   */
  @Override
  public long getBeId() {
    return this.beId;
  }

  @Override
  public void setBeId(long beId) {
    this.beId = beId;
  }

}
