/*
 * Shows stock levels for each business entity and product, split into availability types and
 * quantity types, with an optional per-transaction detail grid. At start-up the bean reads the
 * cached availability types and quantity types. From them it builds the footerTable columns and
 * the matching showTable fields named avail_<availTypeId>_<qtyTypeId> and avail_<availTypeId>, and
 * it maps each location-dependent quantity type to its location ids in locQtyTypeMap. A refresh
 * runs LoadEJBData on a background thread, which fills showTable and allStock from the stock EJB
 * and then calls updateAvailQty to sum each formula line into the totals. Ticking showDetail calls
 * LoadDetails, which merges transaction rows into detailTable through tranMap. Saved settings and
 * chosen extra product columns are kept as JSON and replayed through loadSetting and
 * rebuildETable.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.DatePattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.interfaces.local.BatchGenLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.MessComboOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The bean of Jview Level
 */

@ManagedBean(name = "trdgJviewLvl")
@ViewScoped
public class JViewLvlBean extends MacViewBean {

    private static final long serialVersionUID = 1L;
    /**
     * Id of the saved setting record, zero until one exists. It is passed as dialogModuleId to the
     * save dialog and replaced by the id that the save dialog or the viewGenSetting browse
     * returns.
     */
    private long setId = 0 ;

    /**
     * Main grid data with one row per beId/proId pair. Its field set grows at run time:
     * rebuildETable adds the avail_ fields and addTableColumn adds the chosen dictionary columns.
     */
    private SqlTable showTable;
    /**
     * Holds only the per-location rows copied from allStock for one product and one quantity type
     * when an avail cell is double-clicked.
     */
    private SqlTable stockTable;
    /**
     * Per-location stock from the last load. LoadEJBData replaces it with the EJB's first result
     * table and fills unitCode and qtyDeci on each row so stockTable can show them.
     */
    private SqlTable allStock;
    /**
     * Transaction-level rows, only for products whose showDetail box is ticked. It has one
     * qty_<qtyTypeId> field per quantity type plus phy.
     */
    private SqlTable detailTable;
    private List<ComboOption> availTypeList;
    private List<MessComboOption> moduleList = new ArrayList<MessComboOption>();
    /**
     * Maps a quantity type id to the location ids, kept as strings, whose stock counts toward it.
     * Only quantity types with depLocType set get an entry, and only those entries are summed from
     * stock in LoadEJBData.
     */
    private Map<Long, List<String>> locQtyTypeMap ;
    /**
     * Selected business entity ids, joined into a comma list by getVarId for the EJB query.
     */
    private List<Long> beList = new ArrayList<Long>();
    FilterGroupDto filterData = new FilterGroupDto();
    FilterFieldData filterFields = new FilterFieldData();
    /**
     * Dictionary columns of pro or proco chosen as extra grid columns, in display order.
     * rebuildETable inserts them one after another behind dDesc.
     */
    List<DdColumn> ddColList = new ArrayList<DdColumn>();
    /**
     * Base column names handed to getColumnList as the skip list when the add-field dialog is
     * built.
     */
    List<String> defList = ListLib.newList();
    /**
     * Names of the extra columns currently selected. The add-field callback flags these columns
     * sysColumn true before it applies a new selection.
     */
    List<String> selList = ListLib.newList();
    /**
     * Maps a detail key (beId, tranType, tranId, proId and lot joined by ^v^) to its detailTable
     * row, so repeated rows for the same transaction and lot add into one row.
     */
    Map<String, Integer> tranMap = new HashMap<String, Integer>();

    /**
     * Stores and reads the list of extra columns under the key trdgJviewLvl. Every use checks it
     * for null first.
     */
    @EJB(name = "ce01_core/BatchGenEJB")
    BatchGenLocal udfEJB;

    /**
     * Read once during initialization. rebuildETable and LoadEJBData use it to add the _du columns
     * and to run the second, dual-unit query.
     */
    private boolean isDualUnitEnabled;

    @Override
    protected void initialized() {
        super.initialized();
        // Defaults: asAt is today, apv is "1", and avail is 0, which is the first option added by
        // initAvailType and means every availability column is shown.
        controller.setVariable("asAt", DateLib.getCurDate());
        controller.setVariable("apv", "1");
        controller.setVariable("avail", 0);
        // The flag is also exposed as a view variable so the page can read it.
        isDualUnitEnabled = SFUtil.isFlagEnable("F");
        controller.setVariable("isDualUnitEnabled", isDualUnitEnabled);
        initAvailType();
        // initTable must run before loadMoreModuleField and initDetailTable, because rebuildETable
        // (called from initTable and loadMoreModuleField) adds fields to the showTable object that
        // initTable creates.
        initTable();
        initLocQtyType();
        prepareFilterInfo();
        loadMoreModuleField();
        initDetailTable();
        // The module list keeps only menus whose module uses both approval and business entity and
        // defines a non-empty mainFooter parameter. The module must also belong to ce01_trdg, or
        // the menu must be a trading UDF editor.
        this.moduleList = MacBeanUtil.createModuleList(new MenuFilter() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isMenuIncluded(String menuCode) {
                // A menu code with no navigation entry is excluded here, before getModule would be
                // called on a null menu.
                if (CawGlobal.getNavMenu(menuCode) == null) {
                    return false;
                }
                final String moduleName = CawGlobal.getNavMenu(menuCode).getModule();
                Module module = CawGlobal.getModule(moduleName);
                if (module == null || !module.isUseApv() || !module.isUseBe()) {
                    return false;
                }

                if (module != null && module.getParam().containsKey("mainFooter")) {
                    return (MacUtil.matchAppModule(moduleName, "ce01_trdg") || TradeUtil.isTradingUdfEditor(menuCode)) &&
                            !StringLib.isEmpty(ConvertLib.toString(module.getParam()
                                    .get("mainFooter")));
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Option 0, labelled as all, is always first. Each non-expired cached availability type then
     * adds an option whose value is its id, and footerCellVisible filters the avail_ columns by
     * that value.
     */
    public void initAvailType() {
        this.availTypeList = new ArrayList<>();
        ComboOption option = new ComboOption();
        option.setValueExpression("label", new MessAttributeDecorator("ce01_core.all"));
        option.setValue(0);
        option.setType("option");
        availTypeList.add(option);
        SqlTable cacheAvailType = (SqlTable) CawCache.getObject("erp_availType", 0L);
        // SqlTable rows are addressed from 1, so this loop and every other row loop in the bean
        // runs from 1 to size inclusive.
        for (int rec = 1; rec <= cacheAvailType.size(); rec++) {
            if (!cacheAvailType.getBoolean(rec, "expired")) {
                option = new ComboOption();
                option.setValueExpression("label",
                        new MessAttributeDecorator("ce01_trdg.availType_" + cacheAvailType.getString(rec, "code")));
                option.setValue(cacheAvailType.getLong(rec, "id"));
                option.setType("option");
                this.availTypeList.add(option);
            }
        }
    }

    /**
     * Creates the empty showTable and stockTable with their fixed fields, records the base column
     * names, and builds the grid columns. rebuildETable then adds the avail_ fields to showTable.
     */
    public void initTable() {
        showTable = new SqlTable();
        showTable.addField(new SqlTableField("beId", long.class));
        showTable.addField(new SqlTableField("proId", long.class));
        showTable.addField(new SqlTableField("desc", String.class));
        showTable.addField(new SqlTableField("dDesc", String.class));
        // getFooterCellStyle compares availability totals against maxAvail, and location-dependent
        // quantities against rol.
        showTable.addField(new SqlTableField("maxAvail", Double.class));
        showTable.addField(new SqlTableField("rol", Double.class));
        showTable.addField(new SqlTableField("unitId", long.class));
        showTable.addField(new SqlTableField("unitId_du", long.class));
        // Number of decimals for the row, taken from the business entity. getFooterNumberDecimal
        // applies it to every Double column of the row.
        showTable.addField(new SqlTableField("qtyDeci", int.class));
        showTable.addField(new SqlTableField("showDetail", Boolean.class));

        stockTable = new SqlTable();
        stockTable.addField(new SqlTableField("locCode", String.class));
        stockTable.addField(new SqlTableField("locTypeCode", String.class));
        stockTable.addField(new SqlTableField("qty", Double.class));
        stockTable.addField(new SqlTableField("unitCode", String.class));
        stockTable.addField(new SqlTableField("qtyDeci", int.class));
        // allStock starts with no fields and is replaced by the EJB result table on the first
        // load.
        allStock = new SqlTable();
        defList.add("desc");
        defList.add("dDesc");
        defList.add("maxAvail");
        defList.add("rol");
        defList.add("unitId");
        rebuildETable();
    }

    /**
     * Resolves which locations feed each location-dependent quantity type. The first pass groups
     * every location id by its locTypeId and also collects all ids. In the second pass, an
     * explicit locList wins, then a locTypeList expanded through the first map, and otherwise all
     * locations are used. Example: locList "3,7" gives ["3","7"]; empty locList with locTypeList
     * "2" gives every location whose locTypeId is 2; both empty gives every location.
     */
    public void initLocQtyType() {
        Map<Long, List<String>> locTypeMap = new HashMap<Long, List<String>>();
        List<String> allLocList = new ArrayList<String>();
        SqlTable locTable = ErpQueryUtil.searchDataByCond("loc", "id != 0");
        for (int rec = 1; rec <= locTable.size(); rec++) {
            List<String> locList = new ArrayList<String>();
            // Appends to the list already stored for this location type, so locations of the same
            // type end up in one list.
            if (locTypeMap.containsKey(locTable.getLong(rec, "locTypeId"))) {
                locList = locTypeMap.get(locTable.getLong(rec, "locTypeId"));
            }
            // Ids are stored as strings because they are later matched against getValueStr of
            // locId.
            locList.add(locTable.getValueStr(rec, "id"));
            locTypeMap.put(locTable.getLong(rec, "locTypeId"), locList);
            allLocList.add(locTable.getValueStr(rec, "id"));
        }
        locQtyTypeMap = new HashMap<Long, List<String>>();
        SqlTable cacheQtyType = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
        for (int rec = 1; rec <= cacheQtyType.size(); rec++) {
            // Quantity types without depLocType get no entry. Their values in updateAvailQty
            // therefore come only from the EJB's avail table.
            if (!StringLib.isEmpty(cacheQtyType.getValueStr(rec, "depLocType"))) {
                String locListStr = ConvertLib.toString(cacheQtyType.getValueStr(rec, "locList"));
                String locTypeListStr = ConvertLib.toString(cacheQtyType.getValueStr(rec, "locTypeList"));
                if (!StringLib.isEmpty(locListStr)) {
                    String[] locIdList = locListStr.split(",");
                    locQtyTypeMap.put(cacheQtyType.getLong(rec, "id"), Arrays.asList(locIdList));
                } else if (!StringLib.isEmpty(locTypeListStr)) {
                    String[] locTypeIdList = locTypeListStr.split(",");
                    List<String> locIdList = new ArrayList<String>();
                    for (String locTypeId : locTypeIdList) {
                        // Location type ids with no locations are skipped, so such a type can map
                        // to an empty list that never matches any stock.
                        if (locTypeMap.containsKey(ConvertLib.toLong(locTypeId))) {
                            locIdList.addAll(locTypeMap.get(ConvertLib.toLong(locTypeId)));
                        }
                    }
                    locQtyTypeMap.put(cacheQtyType.getLong(rec, "id"), locIdList);
                } else {
                    // Every quantity type that falls back to all locations shares this same list
                    // object.
                    locQtyTypeMap.put(cacheQtyType.getLong(rec, "id"), allLocList);
                }
            }
        }
    }

    /**
     * Same as the full overload with cacheLookupDto false.
     */
    public void newColumn(EditTable eTable, final String columnName, final String messCode, final String pattern,
                          final String edittype) {
        newColumn(false, eTable, columnName, messCode, pattern, edittype);
    }

    /**
     * Reuses an existing column of the same name, so rebuildETable can run many times without
     * adding duplicates. Label, pattern, edit type and the other attributes are set only when the
     * column is first created. sysColumn false and sysDynamicColumn true are set on every call,
     * which undoes the sysColumn true that rebuildETable puts on all dynamic columns before
     * re-adding them.
     */
    public void newColumn(final boolean cacheLookupDto, EditTable eTable, final String columnName, final String messCode,
                          final String pattern, final String edittype) {
        Option column = eTable.getColumn(columnName);
        if (column == null) {
            column = new Option("tableColumn");
            column.setCacheMode(true);
            column.addAttribute("columnName", columnName);
            column.addAttribute("label", messCode);
            column.addAttribute("pattern", pattern);
            column.addAttribute("edittype", edittype);
            // Only memo columns are editable by default. The showDetail checkbox below is made
            // editable and gets select-all.
            column.addAttribute("editable", edittype.equals("cawMemo"));
            if (columnName.equals("showDetail")) {
                column.addAttribute("allowSelectAll", true);
                column.addAttribute("editable", true);
            }
            column.addAttribute("cacheLookupDto", cacheLookupDto);
            eTable.addOption(column);
        }
        column.addAttribute("sysColumn", false);
        column.addAttribute("sysDynamicColumn", true);
    }

    /**
     * Resets filterData to an empty group and builds the filter field tree from the condition
     * fields of the pro search format. Folder fields become groups and the others become fields
     * with their pattern. If no format or no fields exist, the tree stays empty.
     */
    public void prepareFilterInfo() {
        FilterGroupDto filterGroupDto = new FilterGroupDto();
        this.setFilterData(filterGroupDto);

        FilterFieldData fieldInfo = new FilterFieldData();
        SearchFormatSrc formatData = StLookupLib.getFormatSrc("pro");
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
        this.setFilterFields(fieldInfo);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        // Changing avail or showDualQty only needs a re-render, because footerCellVisible reads
        // those variables directly.
        if (vce.getComponent().getId().equals("avail")) {
            WebUtil.update(new String[]{"footerTable"});
        } else if (vce.getComponent().getId().equals("showDualQty")) {
            WebUtil.update(new String[]{"footerTable"});
        } else if (vce.getComponent().getId().equals("footerTable")) {
            EditTable eTable = (EditTable) vce.getComponent();
            final String columnName = eTable.getCellColumnName();
            // Maps the cell's row id to the row index of the jviewlvl model, which is the
            // showTable row used below.
            final int rowIndex = getTableModel("jviewlvl").getRowIndex(eTable.getCellRowid());

            if (columnName.equals("showDetail")) {
                // A ticked box loads details only for this one row, since the XML covers the range
                // from rowIndex to rowIndex.
                if (ConvertLib.toBoolean(vce.getNewValue())) {
                    LoadDetails(MacXMLUtil.buildXmlString(showTable,
                            new String[]{"beId", "proId"}, rowIndex, rowIndex));
                } else {
                    long beId = showTable.getLong(rowIndex, "beId");
                    long proId = showTable.getLong(rowIndex, "proId");
                    // Walks backwards so that deleteRow does not shift rows that are still to be
                    // visited.
                    for (int rec = detailTable.size(); rec >= 1; rec--) {
                        if (detailTable.getLong(rec, "beId") == beId && detailTable.getLong(rec, "proId") == proId) {
                            // The key must be built exactly as in LoadDetails, or the tranMap
                            // entry for the deleted row is not found.
                            String key = beId + "^v^" + detailTable.getString(rec, "tranType") + "^v^"
                                    + detailTable.getLong(rec, "tranId") + "^v^" + proId + "^v^"
                                    + detailTable.getString(rec, "lot");
                            if (tranMap.containsKey(key)) {
                                tranMap.remove(key);
                            }
                            detailTable.deleteRow(rec);
                        }
                    }
                }
                MacWebUtil.reloadEditTable("detailTable");
            }
        }
    }

    @Override
    public void lookupParameter(final LookupDecorateEvent event) {
        // For setting lookups, only records of this screen (ce01Module = jviewLvl) are offered,
        // with access and expiry checks turned on.
        super.lookupParameter(event);
        final StParameter param = (StParameter) event.getSource();
        if (param.getStSearch().equals("coreGenSetting2")) {
            param.setCheckAccess(true);
            param.setCheckExpired(true);
            param.getAppendConds().add(ErpQueryUtil.simpleCond("ce01Module", "=", "jviewLvl"));
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        final String command = vae.getActionCommand();
        if (command.equals("refresh")) {
            // An empty as-at date stops the refresh with a message, because LoadEJBData turns the
            // date into a query string.
            if (((Date) this.getVariable("asAt")).compareTo(DateLib.getEmptyTime()) == 0) {
                WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput") + " " + CawGlobal.getMess("core.date"));
                return;
            }
            loadData();
        } else if (command.equals("afterRefresh")) {
            String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
            LongRequestLib.get(longReqKey);
            MacWebUtil.reloadEditTable("footerTable");
            MacWebUtil.reloadEditTable("stockTable");
            // Resets the frame's modified flag and title, only if the page defines myFrame.
            FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(false, false);myFrame.updateFrameTitle();}");
            getTableModel("jviewlvldetail").clear();
            detailTable.clear();
            tranMap.clear();
            MacWebUtil.reloadEditTable("detailTable");
        } else if (command.equals("viewLocLvl")) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            long beId = showTable.getLong(rowIndex, "beId");
            // Opens the per-location stock view for the clicked row's product and business entity.
            TradeWebUtil.view_location_stock_level(rowIndex, showTable, "jviewlvl", "pro", "proId", "", "", 0l, beId, false, TradeWebUtil.viewLocPath);
        } else if (command.equals("langChanged")) {
            WebUtil.update(new String[]{"footerTable"});
        } else if (command.startsWith("dblClick_avail_")) {
            String[] splits = command.split("_");
            this.getTableModel("stockTable").clear();
            stockTable.clear();
            // Locations are listed only for location-dependent quantity types, and only after a
            // load has filled allStock.
            if ((splits.length == 4) && (locQtyTypeMap.containsKey(Long.valueOf(splits[3])) && allStock.size() > 0)) {
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                long beId = showTable.getLong(rowIndex, "beId");
                long proId = showTable.getLong(rowIndex, "proId");

                for (int rec = 1; rec <= allStock.size(); rec++) {
                    if (allStock.getLong(rec, "beId") == beId && allStock.getLong(rec, "proId") == proId) {
                        // Locations with zero quantity are skipped, and only locations mapped to
                        // the chosen quantity type are copied.
                        if (allStock.getDouble(rec, "qty") != 0) {
                            if (locQtyTypeMap.get(Long.valueOf(splits[3])).contains(allStock.getValueStr(rec, "locId"))) {
                                SqlTableLib.copyRow(rec, allStock, stockTable);
                            }
                        }
                    }
                }
            }
            MacWebUtil.reloadEditTable("stockTable");
        } else if (command.equals("excelExport")) {
            // Triggers the client-side jqGrid Excel export of footerTable.
            FacesAssistant.getCurrentInstance().execute(
                    "$($.CawFaces.escapeClientId(\"" + WebUtil.findComponent("footerTable").getClientId() + ":jqGrid\"))"
                            + ".jqgridTable(\"excelExport\");");
        } else if (command.equals("addModuleField")) {
            // Builds the column picker from the pro and proco dictionaries. It leaves out the base
            // columns, every built-in, system or skipLookup column, and passes the current
            // selection.
            List<String> tableList = ListLib.newList();
            tableList.add("pro");
            tableList.add("proco");
            List<String> skipColList = ListLib.newList();
            skipColList.addAll(getDefaultCol());
            Map<String, List<String>> skipTableMap = new HashMap<String, List<String>>();
            for (String tableName : tableList) {
                genSkipTableColMap(tableName, skipTableMap);
            }
            final SqlTable searchTable = MacUtil.getColumnList(true, tableList, skipColList, skipTableMap,
                    getSelectedColList());
            if (searchTable != null && searchTable.size() > 0) {
                SqlTable treeTable = MacBeanUtil.genTreeTableByColumnList(searchTable);
                MacWebUtil.showTreeDialog("ce01_core.columnList", treeTable, new DialogCallback() {
                    private static final long serialVersionUID = 318984761600660737L;

                    @Override
                    public void processAction(CawDialog dialog) {
                        // On OK, the columns of the previous selection are first flagged sysColumn
                        // true. The dialog result is then parsed as a map from table name to
                        // column names, ddColList and selList are rebuilt from it, and every
                        // picked column is stored through udfEJB.
                        if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
                            boolean updateEditTable = false;
                            if (selList.size() > 0) {
                                EditTable eTable = (EditTable) WebUtil.findComponent("footerTable");
                                for (String selField : selList) {
                                    if (eTable.getColumnKey().contains(selField)) {
                                        Option column = eTable.getColumn(selField);
                                        if (column != null) {
                                            column.addAttribute("sysColumn", true);
                                            updateEditTable = true;
                                        }
                                    }
                                }
                                selList.clear();
                            }
                            Map<String, List<String>> fieldMap = MacJSONUtil.jsonToObject(
                                    ConvertLib.toString(dialog.getReturn().getResult()), Map.class);
                            JSONArray udfArray = new JSONArray();
                            if (fieldMap != null && fieldMap.size() > 0) {
                                // The new selection replaces ddColList entirely. A name with no
                                // dictionary column is still sent to udfArray but gets no grid
                                // column.
                                ddColList.clear();
                                for (String tableName : fieldMap.keySet()) {
                                    DdTable dTable = CawGlobal.getDDTable(tableName);
                                    List<String> fieldList = fieldMap.get(tableName);
                                    for (String columnName : fieldList) {
                                        JSONObject udfObj = new JSONObject();
                                        udfObj.put("tableName", tableName);
                                        udfObj.put("columnName", columnName);
                                        udfArray.add(udfObj);
                                        DdColumn ddColumn = getDdColumn(dTable, columnName);
                                        if (ddColumn != null) {
                                            ddColList.add(ddColumn);
                                            selList.add(columnName);
                                        }
                                    }
                                }
                                rebuildETable();
                                // Loaded rows lack values for the new fields, so a refresh is
                                // triggered by clicking the refresh button on the client.
                                if (showTable.size() > 0) {
                                    FacesAssistant.getCurrentInstance()
                                            .execute("$(\"button[id$='refresh']\").trigger('click')");
                                }
                            } else {
                                // With an empty selection, the grid is only re-rendered so that
                                // the flagged columns change. udfArray stays empty in that case,
                                // and the stored list is not touched.
                                if (updateEditTable) {
                                    WebUtil.update(new String[]{"footerTable"});
                                }
                            }
                            if (udfArray.size() > 0 && udfEJB != null) {
                                udfEJB.saveUDFColumn(0l, "trdgJviewLvl", udfArray);
                            }
                        }
                    }
                });
            }
        } else if (command.equals("saveSetting")) {
            // Opens the save dialog with the current settings as JSON. On OK, the returned id
            // becomes setId, so the next save passes that record's id.
            CawDialog dialog = new CawDialog("/view/erp/core/dialog/saveGenSetting.faces");
            dialog.addParam("dialogModule", "coreGenSetting2");
            dialog.addParam("dialogModuleId", this.setId);
            dialog.addParam("sourceMenu", "jviewLvl");
            dialog.addParam("optionJSON", saveSetting().toJSONString());
            dialog.setCallback(new DialogCallback() {
                private static final long serialVersionUID = -6857964033526056354L;

                @Override
                public void processAction(CawDialog dialog) {
                    if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
                        setId = ConvertLib.toLong(dialog.getReturn().getResult());
                    }
                }
            });
            WebUtil.showDialog(dialog);
        } else if (command.equals("viewSetting")) {
            // The chosen record comes back through dialogCallback under the dialog name
            // viewGenSetting.
            MacWebUtil.browseData("coreGenSetting2",false, "viewGenSetting");
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        final CawDialog dialog = (CawDialog) vae.getSource();
        final String dialogName = dialog.getDialogName();

        // Applies a chosen saved setting. It reads the record's optionJson, replays it through
        // loadSetting, and clears the grid data so rows from the old settings are not shown until
        // the next refresh.
        if ("viewGenSetting".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                JSONObject obj = (JSONObject) dialog.getReturn().getResult();
                if (obj != null && obj.containsKey("id")) {
                    setId = ConvertLib.toLong(obj.get("id"));
                    SqlEntity entity = MacBeanUtil.readModuleEntity("coreGenSetting2", setId);
                    if (entity != null) {
                        String optionStr = entity.getMainData().getValueStr(1 , "optionJson");
                        if (!StringLib.isEmpty(optionStr)) {
                            JSONObject option = MacJSONUtil.jsonToObject(optionStr, JSONObject.class);
                            loadSetting(option);
                            getTableModel("jviewlvl").clear();
                            getTableModel("stockTable").clear();
                            showTable.clear();
                        }
                    }
                }
            }
        }
    }

    /**
     * Transient, so the thread is not kept when the view-scoped bean is serialized.
     */
    private transient Thread waitThread = null;

    /**
     * Interrupts a load that is still running and waits for it to finish, so two threads never
     * fill showTable at the same time. join waits either way; whether the load stops early depends
     * on whether the code it runs reacts to interruption. If this thread is itself interrupted
     * while waiting, its interrupt flag is set again.
     */
    private void checkWaitAction() {
        if (waitThread != null && waitThread.isAlive()){
            waitThread.interrupt();
            try {
                waitThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The query runs on a background thread, and any load still running is interrupted and awaited first. The
     * client receives longReqKey and later sends it back with "afterRefresh", which reloads the
     * tables once the result has been stored.
     */
    public void loadData() {
        checkWaitAction();
        // The grid data is cleared on the request thread before the worker starts, so the worker
        // always begins from an empty showTable.
        this.getTableModel("jviewlvl").clear();
        this.getTableModel("stockTable").clear();
        showTable.clear();
        final String longReqKey = LongRequestLib.addLrCache();
        waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LoadEJBData();
                // The result is stored even when LoadEJBData returns early because no stock EJB
                // was found. If LoadEJBData throws, nothing is stored for the key.
                LongRequestLib.putResult(longReqKey, true);
            }
        });
        waitThread.start();
        // The key is returned to the client, which sends it back with the afterRefresh command.
        FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
    }

    /**
     * Runs on the worker thread. The first EJB call returns five tables: per-location stock,
     * availability quantities, products, business entities, and valid beId/proId/availTypeId
     * combinations. Stock rows are sorted and grouped into one showTable row per business entity
     * and product. Their quantities are summed per location-dependent quantity type into
     * stockQtyMap, which updateAvailQty merges with the avail table.
     */
    public void LoadEJBData() {
        StockLocal stockEjb = TrdgEJBLib.getStockEJB();
        if (stockEjb == null) {
            return;
        }
        long uId = CawContext.getUser().getUid();
        String asAt = DateLib.dateToString((Date) this.getVariable("asAt"));
        List<FormatCond> appendConds = StLookupLib.filter2Cond(this.filterData);
        int apv = ConvertLib.toInteger(this.getVariable("apv"));
        List<SqlTable> results = stockEjb.jviewLvl(uId, asAt, getVarId("beList"), appendConds, apv);
        // With fewer than five tables nothing is loaded, and showTable stays as cleared by
        // loadData.
        if (results != null && results.size() >= 5) {
            SqlTable stock = results.get(0);
            SqlTable avail = results.get(1);
            SqlTable proTable = results.get(2);
            SqlTable beTable = results.get(3);
            SqlTable availtype = results.get(4);
            // allStock and stock are the same object, so the fields added and the sort below also
            // apply to allStock.
            allStock = stock;
            allStock.addField(new SqlTableField("unitCode", String.class));
            allStock.addField(new SqlTableField("qtyDeci", int.class));
            stock.addField(new SqlTableField("proCode", String.class));
            stock.addField(new SqlTableField("beCode", String.class));

            // Each adapter indexes its table by the key that getIndexKey returns. seek returns the
            // matching row index, or a value that is not positive when there is no match.
            ITableStaticIndex proStaticIndex = new TableStaticIndexAdapter(proTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "proId");
                }
            };
            proStaticIndex.action();

            ITableStaticIndex beStaticIndex = new TableStaticIndexAdapter(beTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            beStaticIndex.action();

            // Keyed as beId_proId_availTypeId. updateAvailQty uses it to skip availability types
            // that do not apply to a product.
            ITableStaticIndex availtypeIndex = new TableStaticIndexAdapter(availtype) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "beId") + "_"
                            + src.getValueStr(srcRow, "proId") + "_"
                            + src.getValueStr(srcRow, "availTypeId");
                }
            };
            availtypeIndex.action();

            for (int i : stock) {
                int index = proStaticIndex.seek(stock.getValueStr(i, "proId"));
                if (index > 0) {
                    stock.setValue(i, "proCode", proTable.getValueStr(index, "proCode"));
                }
                index = beStaticIndex.seek(stock.getValueStr(i, "beId"));
                if (index > 0) {
                    stock.setValue(i, "beCode", beTable.getValueStr(index, "code"));
                }
            }

            // Sorting puts all rows of one beId/proId pair next to each other. The grouping loop
            // below depends on that order; without it the same pair would get several showTable
            // rows.
            MacSqlTableLib.changeOrder(stock, new String[]{"beCode", "beId", "proCode", "proId", "locTypeId", "locId"}, true);
            Map<String,Double> stockQtyMap = new HashMap<String, Double>();
            int rowIndex = 0;
            for (int rec = 1; rec <= stock.size(); rec++) {
                long beId = stock.getLong(rec, "beId");
                long proId = stock.getLong(rec, "proId");
                // Starts a new showTable row whenever the pair changes. rowIndex 0 means no row
                // has been added yet.
                if (rowIndex == 0 || showTable.getLong(rowIndex, "beId") != beId || showTable.getLong(rowIndex, "proId") != proId) {
                    rowIndex = showTable.addRow();
                    int index = proStaticIndex.seek(String.valueOf(proId));
                    if (index > 0) {
                        // Copies the matching product fields into the row. maxAvail2 and rol2 then
                        // fill the maxAvail and rol columns.
                        SqlTableLib.copyRow(index, proTable, rowIndex, showTable);
                        setLookupShow(true, "pro", proTable, index, "pro");
                        showTable.setValue(rowIndex, "maxAvail", proTable.getValue(index, "maxAvail2"));
                        showTable.setValue(rowIndex, "rol", proTable.getValue(index, "rol2"));
                        // i18nField holds JSON whose keys name showTable fields. For example,
                        // {"desc": "..."} overwrites desc. Keys with no such field are ignored,
                        // and a parse failure is logged and skips only this step.
                        String i18nFieldStr = proTable.getString(index, "i18nField");
                        if(!StringLib.isEmpty(i18nFieldStr)) {
                            try {
                                JSONObject i18nJObj = JSONObject.parseObject(i18nFieldStr);
                                if(i18nJObj != null) {
                                    for(String fieldName : i18nJObj.keySet() ) {
                                        if(showTable.isFieldExist(fieldName)) {
                                            showTable.setValue(rowIndex, fieldName, i18nJObj.get(fieldName));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                CawLog.logException(e);
                            }
                        }

                    }
                    // beId and proId are set after the copy, so the row keeps the stock pair even
                    // when the product lookup fails.
                    showTable.setValue(rowIndex, "beId", beId);
                    showTable.setValue(rowIndex, "proId", proId);
                    index = beStaticIndex.seek(String.valueOf(beId));
                    if(index > 0) {
                        setLookupShow(true, "beId", beTable, index, "");
                        showTable.setValue(rowIndex, "qtyDeci", beTable.getInteger(index, "qtyDeci"));
                    }
                }
                // Every location-dependent quantity type gets a key for each pair, even with total
                // 0. Example: type 5 mapped to ["3","7"]; rows for be 1, pro 10 at location 3 with
                // qty 4 and location 9 with qty 2 give "1_10_5" = 4.
                for (Long qtyTypeId : locQtyTypeMap.keySet()) {
                    String key = beId + "_" + proId + "_" + qtyTypeId;
                    double ttlQty = 0;
                    if (stockQtyMap.containsKey(key)) {
                        ttlQty = stockQtyMap.get(key);
                    }
                    if (locQtyTypeMap.get(qtyTypeId).contains(stock.getValueStr(rec, "locId"))) {
                        // Rounds to 8 decimals so repeated additions do not build up
                        // floating-point error.
                        ttlQty = MathLib.round(ttlQty + stock.getValueNum(rec, "qty"), 8);
                    }
                    stockQtyMap.put(key, ttlQty);
                }
                // The stock row takes the decimals and unit code of its product row, and
                // stockTable uses them when rows are copied.
                allStock.setValue(rec, "qtyDeci", showTable.getValue(rowIndex, "qtyDeci"));
                int index = proStaticIndex.seek(String.valueOf(proId));
                if (index > 0) {
                    allStock.setValue(rec, "unitCode", proTable.getValue(index, "unitCode"));
                }
            }
            updateAvailQty(false, avail, stockQtyMap, availtypeIndex);
        }
        // Second pass for dual units. It finds each product's dual unit, then repeats the EJB
        // query with a trailing argument of 1 and writes the results into the _du fields of the
        // existing showTable rows.
        if (isDualUnitEnabled && showTable.size() > 0) {
            //display the dual unit for product
            String ids = "";
            // The ids are joined with commas; the test rec > 1 works because the first row index
            // is 1.
            for (int rec : showTable) {
                if (rec > 1) {
                    ids += ",";
                }
                ids += showTable.getLong(rec, "proId");
            }

            StringBuilder sb = new StringBuilder();
            // The basicUnit = 1 row of produalunit for each product gives the unit shown in
            // unitId_du.
            sb.append(" hId in (" + ids + ")");
            sb.append(" and basicUnit = 1");
            SqlTable duUnitTable = ErpQueryUtil.searchDataByCond("produalunit", sb.toString());
            if (duUnitTable != null && duUnitTable.size() > 0) {
                ITableStaticIndex duUnitIndex = new TableStaticIndexAdapter(duUnitTable) {
                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "hId");
                    }
                };
                duUnitIndex.action();

                for (int rowIndex : showTable) {
                    long proId = showTable.getLong(rowIndex, "proId");
                    int index = duUnitIndex.seek(String.valueOf(proId));
                    if (index > 0) {
                        showTable.setValue(rowIndex, "unitId_du", duUnitTable.getLong(index, "unitId"));
                    }
                }
            }
            //display the avail value for dual unit
            results = stockEjb.jviewLvl(uId, asAt, getVarId("beList"), appendConds, apv, 1);
            if (results != null && results.size() >= 5) {
                SqlTable stock = results.get(0);
                SqlTable avail = results.get(1);
                SqlTable availtype = results.get(4);

                ITableStaticIndex availtypeIndex = new TableStaticIndexAdapter(availtype) {
                    @Override
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "beId") + "_"
                                + src.getValueStr(srcRow, "proId") + "_"
                                + src.getValueStr(srcRow, "availTypeId");
                    }
                };
                availtypeIndex.action();

                // Same summing as the first pass, but no showTable rows are created here. Pairs
                // with no row from the first pass are ignored by updateAvailQty.
                Map<String,Double> stockQtyMap = new HashMap<String, Double>();
                for (int rec = 1; rec <= stock.size(); rec++) {
                    long beId = stock.getLong(rec, "beId");
                    long proId = stock.getLong(rec, "proId");
                    for (Long qtyTypeId : locQtyTypeMap.keySet()) {
                        String key = beId + "_" + proId + "_" + qtyTypeId;
                        double ttlQty = 0;
                        if (stockQtyMap.containsKey(key)) {
                            ttlQty = stockQtyMap.get(key);
                        }
                        if (locQtyTypeMap.get(qtyTypeId).contains(stock.getValueStr(rec, "locId"))) {
                            ttlQty = MathLib.round(ttlQty + stock.getValueNum(rec, "qty"), 8);
                        }
                        stockQtyMap.put(key, ttlQty);
                    }
                }
                updateAvailQty(true, avail, stockQtyMap, availtypeIndex);
            }
        }
    }

    /**
     * For each showTable row and each formula line of its business entity (availTypeId, qtyTypeId,
     * availEffType), it writes the quantity to avail_<a>_<q> and adds it with a sign to avail_<a>.
     * Lines whose availability type is not in availtypeIndex for the pair are skipped. Example
     * with type 2, qty type 5 inc = 10 and qty type 6 dec = 3: avail_2_5 = 10, avail_2_6 = 3, and
     * avail_2 increases by 7.
     */
    public void updateAvailQty(boolean updateDualQty, SqlTable avail, Map<String,Double> stockQtyMap, ITableStaticIndex availtypeIndex) {
        // Avail rows are keyed as beId_proId_qtyTypeId, the same form as stockQtyMap.
        Map<String,Double> availQtyMap = new HashMap<String, Double>();
        for (int rec = 1; rec <= avail.size(); rec++) {
            String key = avail.getLong(rec, "beId") + "_" + avail.getLong(rec, "proId") + "_"
                    + avail.getLong(rec, "qtyTypeId");
            availQtyMap.put(key, avail.getValueNum(rec, "qty"));
        }
        boolean showNonZeroOnly = ConvertLib.toBoolean(this.getVariable("showNonZeroOnly"));
        // rows are never removed while updating the dual unit quantities
        if (updateDualQty) {
        	showNonZeroOnly = false;
        }
        List<Integer> removedList = ListLib.newList();
        for (int rec = 1; rec <= showTable.size(); rec++) {
            long beId = showTable.getLong(rec, "beId");
            long proId = showTable.getLong(rec, "proId");
            // A row is removed only when showNonZeroOnly is on and every signed contribution to it
            // is zero. This includes rows with no formula lines or no applicable availability
            // type.
            boolean nonZero = showNonZeroOnly;
            SqlTable formulaTable = TradeUtil.getAvailFormulaConfTable(beId);
            if (formulaTable != null && formulaTable.size() > 0) {
                for (int i = 1; i <= formulaTable.size(); i++) {
                    long availTypeId = formulaTable.getLong(i, "availTypeId");
                    long qtyTypeId = formulaTable.getLong(i, "qtyTypeId");
                    String availEffType = formulaTable.getValueStr(i, "availEffType");
                    String chkkey = beId + "_" + proId + "_" + availTypeId;
                    String Key = beId + "_" + proId + "_" + qtyTypeId;
                    int index = availtypeIndex.seek(chkkey);
                    if (index > 0) {
                        double curQty = 0;
                        // A stock total overrides the avail value for the same key. Because
                        // stockQtyMap has a key for every location-dependent type, those types
                        // always take their value from stock.
                        if (availQtyMap.containsKey(Key)) {
                            curQty = availQtyMap.get(Key);
                        }
                        if (stockQtyMap.containsKey(Key)) {
                            curQty = stockQtyMap.get(Key);
                        }
                        // Any availEffType other than inc or dec gives sign 0: the quantity is
                        // shown in its own column but not added to the total.
                        int sign = 0;
                        if (availEffType.equals("inc")) {
                            sign = 1;
                        } else if (availEffType.equals("dec")) {
                            sign = -1;
                        }
                        String qtyFieldName = "avail_" + availTypeId + "_" + qtyTypeId;
                        if (updateDualQty) {
                            qtyFieldName += "_du";
                        }
                        showTable.setValue(rec, qtyFieldName, curQty);
                        curQty = sign * curQty;
                        String availFieldName = "avail_" + availTypeId;
                        if (updateDualQty) {
                            availFieldName += "_du";
                        }
                        double sumQty = MathLib.round(showTable.getDouble(rec, availFieldName) + curQty, 8);
                        showTable.setValue(rec, availFieldName, sumQty);
                        if (curQty != 0) {
                            nonZero = false;
                        }
                    }
                }
            }
            if (nonZero) {
                removedList.add(rec);
            }
        }
        // Rows are deleted after the loop, so the row indexes used during the loop stay valid.
        if (removedList.size() > 0) {
            showTable.deleteRows(removedList);
        }
    }

    /**
     * Only beList is supported; any other name returns an empty string. Example: beList [3, 8]
     * gives "3,8", and an empty list gives "".
     */
    public String getVarId(String varName) {
        StringBuffer buf = new StringBuffer();
        if (varName.equals("beList")) {
            for (Long beId : beList) {
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append("" + beId);
            }
        }
        return buf.toString();
    }

    public void setShowTable(SqlTable showTable) {
        this.showTable = showTable;
    }

    public SqlTable getShowTable() {
        return this.showTable;
    }

    public SqlTable getStockTable() {
        return this.stockTable;
    }

    public void setStockTable(SqlTable stockTable) {
        this.stockTable = stockTable;
    }

    public List<ComboOption> getAvailTypeList() {
        return this.availTypeList;
    }

    public List<Long> getBeList() {
        return this.beList;
    }

    public void setBeList(List<Long> beList) {
        this.beList = beList;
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

    public boolean footerCellVisible(String tableName, String columnName) {
        boolean visible = true;
        // avail 0 is the "all" option built in initAvailType and shows every availability column.
        // Any other value keeps only avail_ columns of exactly that id.
        int avail = ConvertLib.toInteger(this.getVariable("avail"));
        if (avail != 0) {
            // Example with avail 2: avail_2, avail_2_5 and avail_2_du stay visible, but avail_12
            // is hidden, because the match needs equality or the prefix avail_2_ with its
            // underscore.
            if (columnName.startsWith("avail_")) {
                visible = columnName.equals("avail_" + avail) || columnName.startsWith("avail_" + avail + "_");
            }
        }
        // Dual-unit columns are shown only when showDualQty is true, whatever the availability
        // filter.
        if (visible && columnName.endsWith("_du")) {
            visible = ConvertLib.toBoolean(this.getVariable("showDualQty"));
        }
        return visible;
    }

    @Override
    public int getFooterNumberDecimal(String tableName, int rowIndex, String columnName) {
        // Every Double column of the main and detail grids, and qty of stockTable, uses the row's
        // own qtyDeci. Other columns use the inherited setting.
        if (tableName.equals("jviewlvl") && showTable.isFieldExist(columnName)) {
            if (showTable.getField(columnName).getFieldClass() == Double.class) {
                return showTable.getInteger(rowIndex, "qtyDeci") ;
            }
        } else if (tableName.equals("stockTable") && columnName.equals("qty")) {
            return stockTable.getInteger(rowIndex, "qtyDeci");
        } else if (tableName.equals("jviewlvldetail") && detailTable.isFieldExist(columnName)) {
            if (detailTable.getField(columnName).getFieldClass() == Double.class) {
                return detailTable.getInteger(rowIndex, "qtyDeci") ;
            }
        }
        return super.getFooterNumberDecimal(tableName, rowIndex, columnName);
    }

    @Override
    public String getFooterCellStyle(String tableName, int rowIndex, String columnName) {
        // avail_<a> splits into two parts and gets the edit style when it exceeds maxAvail.
        // avail_<a>_<q> splits into three and gets the new style when q is a location-dependent
        // type and the value is below rol. avail_<a>_<q>_du splits into four and is not styled
        // here.
        if (columnName.startsWith("avail_")) {
            String[] splits = columnName.split("_");
            if (splits.length == 2) {
                if (showTable.getDouble(rowIndex, columnName) > showTable.getDouble(rowIndex, "maxAvail")) {
                    return MacWebUtil.getTableStyle("edit");
                }
            } else if (splits.length == 3){
                if (locQtyTypeMap.containsKey(ConvertLib.toLong(splits[2]))) {
                    if (showTable.getDouble(rowIndex, columnName) < showTable.getDouble(rowIndex, "rol")) {
                        return MacWebUtil.getTableStyle("new");
                    }
                }
            }
        }
        return super.getFooterCellStyle(tableName, rowIndex, columnName);
    }

    public List<String> getDefaultCol() {
        return defList;
    }

    public List<String> getSelectedColList() {
        return selList;
    }

    /**
     * Collects, per table, the columns that are built-in, system or skipLookup in the data
     * dictionary. An unknown table still gets an empty entry.
     */
    public void genSkipTableColMap(String tableName, Map<String, List<String>> skipTableColMap) {
        List<String> skipList = ListLib.newList();
        DdTable ddTable = CawGlobal.getDDTable(tableName);
        if (ddTable != null) {
            for (Map.Entry<String, DdColumn> entry : ddTable.getColumn().entrySet()) {
                String columnName = entry.getKey();
                DdColumn ddColumn = entry.getValue();
                if (ddColumn.isBuildin() || ddColumn.isSys() || ddColumn.isSkipLookup()) {
                    skipList.add(columnName);
                }
            }
        }
        skipTableColMap.put(tableName, skipList);
    }

    /**
     * First every dynamic column is flagged sysColumn true. Then the base columns, the chosen
     * extra columns and one group per non-expired availability type are re-added, and each
     * re-added column is set back to sysColumn false. Columns no longer chosen therefore keep the
     * flag. Each availability group holds one column per non-expired quantity type (and its _du
     * twin when dual units are on) followed by the total.
     */
    public void rebuildETable() {
        EditTable eTable = (EditTable) WebUtil.findComponent("footerTable");

        List<String> fieldsName = eTable.getColumnKey();
        for (int i = 0; i < fieldsName.size(); i++) {
            String colname = fieldsName.get(i);
            Option column = eTable.getColumn(colname);
            if (column != null && ConvertLib.toBoolean(column.getAttributeValue("sysDynamicColumn", false))) {
                column.addAttribute("sysColumn", true);
            }
        }

        newColumn(true, eTable, "beId", "core.beId", "beId", "cawLookup");
        // Reuses the first column group as the product group if one exists.
        Option group = eTable.getColumnGroup(1);
        if (group == null) {
            group = new Option("columnGroup");
            group.addAttribute("label", "ce01_core.product");
        }
        eTable.addOption(group);
        eTable.startOption("columnGroup");
        newColumn(true, eTable, "proId", "ce01_core.pro", "pro", "cawLookup");
        newColumn(eTable, "showDetail", "ce01_core.details", "trdg_enabled", "cawCheckbox");
        newColumn(eTable, "desc", "ce01_core.proBDesc", "char100", "cawText");
        newColumn(eTable, "dDesc", "ce01_core.proDDesc", "char2000", "cawMemo");
        // Extra columns are chained through afterColumn. Example: ddColList [a, b] puts a after
        // dDesc and b after a.
        String lastField = "dDesc";
        for (int i = 0; i < ddColList.size(); i++) {
            addTableColumn(eTable, ddColList.get(i), lastField);
            lastField = ddColList.get(i).getName();
        }
        newColumn(eTable, "maxAvail", "ce01_core.maxAvail", "number17_2", "cawNum");
        newColumn(eTable, "rol", "ce01_core.rol", "number10_2", "cawNum");
        newColumn(true, eTable, "unitId", "ce01_core.basicUnit", "unit", "cawLookup");
        if (isDualUnitEnabled) {
            newColumn(true, eTable, "unitId_du", "#ce01_core.basicUnit#(#ce01_core.dualUnit#)", "unit", "cawLookup");
        }
        eTable.endOption("columnGroup");

        SqlTable cacheAvailType = (SqlTable) CawCache.getObject("erp_availType", 0L);
        SqlTable cacheQtyType = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
        for (int rec = 1; rec <= cacheAvailType.size(); rec++) {
            if (!cacheAvailType.getBoolean(rec, "expired")) {
                long curAvailTypeId = cacheAvailType.getLong(rec, "id");
                eTable.startOption("columnGroup");
                group = new Option("columnGroup");
                group.addAttribute("label", "ce01_trdg.availType_" + cacheAvailType.getString(rec, "code"));
                eTable.addOption(group);
                for (int index = 1; index <= cacheQtyType.size(); index++) {
                    if (!cacheQtyType.getBoolean(index, "expired")) {
                        String qtyCode = cacheQtyType.getString(index, "code");
                        // Example: availability type 2 with quantity type 5 gives avail_2_5, the
                        // name that updateAvailQty writes and footerCellVisible and
                        // getFooterCellStyle parse.
                        String fieldName = "avail_" + curAvailTypeId + "_" + cacheQtyType.getLong(index, "id");
                        newColumn(eTable, fieldName, "ce01_trdg.qtyType_" + qtyCode, "n_number16_4", "cawNum");
                        showTable.addField(new SqlTableField(fieldName, Double.class));

                        if (isDualUnitEnabled) {
                            fieldName += "_du";
                            newColumn(eTable, fieldName, "#ce01_trdg.qtyType_" + qtyCode + "#(#ce01_core.dualUnit#)", "n_number16_4", "cawNum");
                            showTable.addField(new SqlTableField(fieldName, Double.class));
                        }
                    }
                }
                // The total column avail_<a> closes each group and receives the signed sum in
                // updateAvailQty.
                newColumn(eTable, "avail_" + curAvailTypeId, "ce01_core.total", "n_number16_4", "cawNum");
                showTable.addField(new SqlTableField("avail_" + curAvailTypeId, Double.class));

                if (isDualUnitEnabled) {
                    newColumn(eTable, "avail_" + curAvailTypeId + "_du", "#ce01_core.total#(#ce01_core.dualUnit#)", "n_number16_4", "cawNum");
                    showTable.addField(new SqlTableField("avail_" + curAvailTypeId + "_du", Double.class));
                }
                eTable.endOption("columnGroup");
            }
        }

        WebUtil.update(new String[]{"footerTable"});
    }

    /**
     * Adds the dictionary column as a showTable field if missing, then creates or updates its grid
     * column. Columns flagged optionField keep their own attributes and only get sysColumn false.
     * The method always returns true.
     */
    public boolean addTableColumn(EditTable eTable, DdColumn ddColumn, String lastField) {
        String key = ddColumn.getName();
        if (!showTable.isFieldExist(key)) {
            showTable.addField(new SqlTableField(key, ddColumn.getJavaType()));
        }
        boolean addColumn = false;
        Option column = eTable.getColumn(key);
        if (column == null) {
            column = new Option("tableColumn");
            addColumn = true;
        }
        if (!ConvertLib.toBoolean(column.getAttributeValue("optionField"))) {
            String editType = "";
            CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
            if (pattern != null) {
                // The first matching pattern type decides the edit type; a pattern coded html
                // gives a memo.
                if ((Object) pattern instanceof DatePattern) {
                    editType = "cawDate";
                } else if ((Object) pattern instanceof LookupPattern) {
                    editType = "cawLookup";
                } else if ((Object) pattern instanceof OptionsPattern) {
                    editType = "cawCombo";
                } else if ((Object) pattern instanceof NumberPattern) {
                    editType = "cawNum";
                } else if ("html".equals(pattern.getCode())) {
                    editType = "cawMemo";
                }
            }
            // A bit column is always a checkbox, whatever its pattern.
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
            // Only lookup columns cache their lookup data, as newColumn does for the built-in
            // lookups.
            column.addAttribute("cacheLookupDto", "cawLookup".equals(editType));
            column.addAttribute("afterColumn", lastField);
            column.addAttribute("editable", editType.equals("cawMemo"));
        }
        column.addAttribute("sysColumn", false);
        if (addColumn) {
            eTable.addOption(column);
        }
        return true;
    }

    public JSONObject saveSetting() {
        JSONObject option = new JSONObject();
        option.put("asAt", this.getVariable("asAt"));
        option.put("apv", this.getVariable("apv"));
        option.put("avail", this.getVariable("avail"));
        option.put("showDualQty", this.getVariable("showDualQty"));
        option.put("showNonZeroOnly", this.getVariable("showNonZeroOnly"));
        // beList, filterData and the chosen column names are stored as nested JSON strings, which
        // loadSetting reads back with getString.
        option.put("beList", MacJSONUtil.objectToJson(beList));
        option.put("filterData", MacJSONUtil.objectToJson(filterData));
        List<String> fieldsName = ListLib.newList();
        for (int i = 0; i < ddColList.size(); i++) {
            fieldsName.add(ddColList.get(i).getName());
        }
        option.put("fieldsName", MacJSONUtil.objectToJson(fieldsName));
        return option;
    }

    /**
     * showDualQty and showNonZeroOnly change only when present in the option; apv, avail, beList,
     * filterData and fieldsName are always read. Each saved column name is looked up in pro first
     * and then in proco, and names found in neither are dropped. The grid columns and the header
     * are rebuilt afterwards.
     */
    public void loadSetting(JSONObject option) {
        selList.clear();
        if (option.containsKey("showDualQty")) {
            this.setVariable("showDualQty", ConvertLib.toBoolean(option.get("showDualQty")));
        }
        if (option.containsKey("showNonZeroOnly")) {
        	this.setVariable("showNonZeroOnly", ConvertLib.toBoolean(option.get("showNonZeroOnly")));
        }
        this.setVariable("apv", option.getString("apv"));
        this.setVariable("avail", option.getInteger("avail"));
        List<Long> ObjList = MacJSONUtil.jsonToList(option.getString("beList"), Long.class);
        // Copies into the existing beList instead of replacing it, so any holder of the list sees
        // the new ids.
        beList.clear();
        for (Long obj : ObjList) {
            beList.add(obj);
        }
        filterData = MacJSONUtil.jsonToObject(option.getString("filterData"), FilterGroupDto.class);
        List<String> fieldsName = MacJSONUtil.jsonToList(option.getString("fieldsName"), String.class);
        DdTable dTablePro = CawGlobal.getDDTable("pro");
        DdTable dTableProco = CawGlobal.getDDTable("proco");
        ddColList.clear();
        for (String field : fieldsName) {
            DdColumn ddColumn = getDdColumn(dTablePro, field);
            if (ddColumn != null) {
                ddColList.add(ddColumn);
                selList.add(field);
            } else {
                ddColumn = getDdColumn(dTableProco, field);
                if (ddColumn != null) {
                    ddColList.add(ddColumn);
                    selList.add(field);
                }
            }
        }
        rebuildETable();
        WebUtil.update(new String[]{"header"});
    }

    public DdColumn getDdColumn(DdTable dTable, String fieldName) {
        return MacUtil.getDdColumn(dTable, fieldName);
    }

    /**
     * Restores the extra columns stored through udfEJB at start-up. Only pro and proco entries
     * that still have a dictionary column are kept. During initialization showTable is still
     * empty, so no refresh is triggered.
     */
    public void loadMoreModuleField() {
        if (udfEJB != null) {
            JSONArray udfArray = udfEJB.getUDFColumn(0l, "trdgJviewLvl");
            if (udfArray != null && udfArray.size() > 0) {
                List<String> tableList = ListLib.newList();
                tableList.add("pro");
                tableList.add("proco");
                ddColList.clear();
                for (int index = 0; index < udfArray.size(); index++) {
                    JSONObject obj = udfArray.getJSONObject(index);
                    String tableName = obj.getString("tableName");
                    String columnName = obj.getString("columnName");
                    if (tableList.contains(tableName)) {
                        DdTable dTable = CawGlobal.getDDTable(tableName);
                        if (dTable != null) {
                            DdColumn ddColumn = MacUtil.getDdColumn(dTable, columnName);
                            if (ddColumn != null) {
                                ddColList.add(ddColumn);
                            }
                        }
                    }
                }
            }
            rebuildETable();
            if (showTable.size() > 0) {
                FacesAssistant.getCurrentInstance().execute("$(\"button[id$='refresh']\").trigger('click')");
            }
        }
    }

    public void initDetailTable() {
        detailTable = new SqlTable();
        detailTable.addField(new SqlTableField("beId", Long.class));
        detailTable.addField(new SqlTableField("proId", Long.class));
        detailTable.addField(new SqlTableField("tranType", String.class));
        detailTable.addField(new SqlTableField("tranId", Long.class));
        detailTable.addField(new SqlTableField("tDate", Date.class));
        detailTable.addField(new SqlTableField("lot", String.class));
        detailTable.addField(new SqlTableField("unitId", Long.class));
        detailTable.addField(new SqlTableField("dDate", Date.class));
        detailTable.addField(new SqlTableField("qtyDeci", int.class));
        rebuildDetailETable();
    }

    /**
     * Adds one qty_<qtyTypeId> column and field per non-expired quantity type, then phy for
     * on-hand quantity. Dynamic columns are flagged sysColumn true first, as in rebuildETable.
     */
    public void rebuildDetailETable() {
        final EditTable eTable = (EditTable) WebUtil.findComponent("detailTable");

        final List<String> fieldsName = eTable.getColumnKey();
        for (int i = 0; i < fieldsName.size(); i++) {
            final String colname = fieldsName.get(i);
            Option column = eTable.getColumn(colname);
            if (column != null && ConvertLib.toBoolean(column.getAttributeValue("sysDynamicColumn", false))) {
                column.addAttribute("sysColumn", true);
            }
        }
        SqlTable cacheQtyType = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
        for (int index = 1; index <= cacheQtyType.size(); index++) {
            if (!cacheQtyType.getBoolean(index, "expired")) {
                String fieldName = "qty_" + cacheQtyType.getLong(index, "id");
                newColumn(eTable, fieldName, "ce01_trdg.qtyType_"
                        + cacheQtyType.getString(index, "code"), "n_number16_4", "cawNum");
                detailTable.addField(new SqlTableField(fieldName, Double.class));
            }
        }
        newColumn(eTable, "phy", "ce01_trdg.onHand", "n_number16_4", "cawNum");
        detailTable.addField(new SqlTableField("phy", Double.class));
        WebUtil.update(new String[]{"detailTable"});
    }

    public SqlTable getDetailTable() {
        return detailTable;
    }

    public void setDetailTable(SqlTable detailTable) {
        this.detailTable = detailTable;
    }

    public List<MessComboOption> getModuleList() {
        return moduleList;
    }

    public void setModuleList(List<MessComboOption> moduleList) {
        this.moduleList = moduleList;
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        // The tranId lookup of each detail row uses that row's tranType, so each row links to its
        // own kind of transaction.
        if (tableName.equals("jviewlvldetail") && columnName.equals("tranId")) {
            return detailTable.getValueStr(rowIndex, "tranType");
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    /**
     * beProList is XML of beId/proId rows. The EJB returns detail rows, business entities and
     * products. Each detail row adds its quantity into one detailTable row per key: qtyTypeId 0
     * goes to phy, any other to qty_<qtyTypeId>. Example: two rows with the same key, qty type 0
     * with 3 and qty type 5 with 2, give one row with phy 3 and qty_5 2.
     */
    public void LoadDetails(String beProList) {
        StockLocal stockEjb = TrdgEJBLib.getStockEJB();
        if (stockEjb == null) {
            return;
        }
        long uId = CawContext.getUser().getUid();
        String asAt = DateLib.dateToString((Date) this.getVariable("asAt"));
        int apv = ConvertLib.toInteger(this.getVariable("apv"));

        List<SqlTable> results = stockEjb.jviewComstk(uId, asAt, beProList, apv);
        if (results != null && results.size() >= 3) {
            SqlTable avail = results.get(0);
            SqlTable beTable = results.get(1);
            SqlTable proTable = results.get(2);

            ITableStaticIndex proStaticIndex = new TableStaticIndexAdapter(proTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "proId");
                }
            };
            proStaticIndex.action();

            ITableStaticIndex beStaticIndex = new TableStaticIndexAdapter(beTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            beStaticIndex.action();

            int rowIndex = 0;
            for(int rec = 1; rec <= avail.size(); rec++){
                long beId = avail.getLong(rec, "beId");
                long proId = avail.getLong(rec, "proId");
                String key = beId + "^v^" + avail.getString(rec, "tranType")
                        + "^v^" + avail.getLong(rec, "tranId") + "^v^" + proId
                        + "^v^" + avail.getString(rec, "lot");
                // A key seen before, from this call or an earlier one, reuses its row, so
                // quantities keep adding up until tranMap is cleared.
                if (tranMap.containsKey(key)) {
                    rowIndex = tranMap.get(key);
                } else {
                    // A new key copies the detail row. It then takes the decimals of its business
                    // entity and the unit of its product.
                    rowIndex = detailTable.addRow();
                    SqlTableLib.copyRow(rec, avail, rowIndex, detailTable);

                    int index = beStaticIndex.seek(String.valueOf(beId));
                    if(index > 0) {
                        setLookupShow(true, "beId", beTable, index, "");
                        detailTable.setValue(rowIndex, "qtyDeci", beTable.getInteger(index, "qtyDeci"));
                    }

                    index = proStaticIndex.seek(String.valueOf(proId));
                    if (index > 0) {
                        detailTable.setValue(rowIndex, "unitId", proTable.getLong(index, "unitId"));
                        setLookupShow(true, "pro", proTable, index, "pro");
                    }
                }
                if (rowIndex > 0) {
                    long qtyTypeId = avail.getLong(rec, "qtyTypeId");
                    double thisQty = avail.getDouble(rec, "qty");
                    if (qtyTypeId == 0) {
                        thisQty = MathLib.round(thisQty + detailTable.getDouble(rowIndex, "phy"), 8);
                        detailTable.setValue(rowIndex, "phy", thisQty);
                    } else {
                        thisQty = MathLib.round(thisQty + detailTable.getDouble(rowIndex, "qty_" + qtyTypeId), 8);
                        detailTable.setValue(rowIndex, "qty_" + qtyTypeId, thisQty);
                    }

                    tranMap.put(key, rowIndex);
                }
            }
        }
    }

    @Override
    public void afterFooterAction(TableAction action) {
        super.afterFooterAction(action);
        // For select-all on the showDetail column, all detail data is cleared. The first row's
        // showDetail value then decides whether details are reloaded for every showTable row at
        // once.
        if (action.getActionType().equals(TableAction.ActionType.selectAllChange)) {
            EditTable eTable = action.getEditTable();
            if (eTable != null) {
                String tableName = eTable.getTableName();
                String columnName = eTable.getCellColumnName();
                if ("jviewlvl".equals(tableName) && "showDetail".equals(columnName) && showTable.size() > 0) {
                    getTableModel("jviewlvldetail").clear();
                    detailTable.clear();
                    tranMap.clear();
                    if (showTable.getBoolean(1, "showDetail")) {
                        LoadDetails(MacXMLUtil.buildXmlString(showTable, new String[]{"beId", "proId"}));
                    }
                    MacWebUtil.reloadEditTable("detailTable");
                }
            }
        }
    }
}
