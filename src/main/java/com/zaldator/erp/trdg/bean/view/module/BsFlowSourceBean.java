/*
 * Backs a view-scoped settings page that keeps, per business entity, one row in the bsflowsource
 * footer table for each qualifying menu module. Each row holds its allowed sources, default
 * source, inventory and location-type options and related flags. After create, read, refresh and
 * some saves, prepareData adds display-only columns, creates default rows for modules with no
 * stored row, and moves rows for modules not shown into notInMenuData, which beforeSave copies
 * back so they are saved too. Row edits go through valueChange, actionPerformed and
 * dialogCallback: the buttons store the row index in a view variable and open a lookup dialog, and
 * the callback writes the chosen codes back as comma-separated lists with readable labels.
 * footerCellEditable, footerCellVisible and the beforeFooter hooks keep the row set fixed and
 * decide which columns each row may change, partly from flags set by remote checks in
 * chkModuleData.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.OemIcsUtil;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.SelectItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.MessComboOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Navigation Menu - setting - BsFlowSource bean.
 */
@ManagedBean(name = "trdgBsFlowSource")
@ViewScoped
public class BsFlowSourceBean extends MacModuleBean {

    private static final long serialVersionUID = -2909140079012503068L;

    /**
     * Module options for the rows, rebuilt by initMenuList on every prepareData; each option's
     * value is a module name, and both row matching and itemNo numbering follow this list's order.
     */
    private List<MessComboOption> menuList = new ArrayList<>();
    /**
     * Module names used by MacUtil.orderModuleSet to order source codes in getSourceListStr and
     * getSourceListMess; loaded in initialized, so both helpers rely on it having run first.
     */
    private List<String> moduleList = new ArrayList<>();

    // Rows whose module is no longer in the menu list.
    // They are kept aside while editing and added back on save.
    private SqlTable notInMenuData = new SqlTable();

    /**
     * The table is replaced on each prepareData and emptied by beforeSave once its rows have been
     * copied back into the entity.
     */
    public SqlTable getNotInMenuData() {
        return notInMenuData;
    }

    @Override
    protected void initialized() {
        super.initialized();

        moduleList = MacUtil.getModuleList();
    }

    // Init Menu List
    public void initMenuList() {
        // Keeps only menu codes that resolve to a navigation menu entry. UDF menus are decided by
        // TradeUtil.isTradingUdfEditor alone. Other menus must belong to one of the listed app
        // modules, or be prqPr, and must not match ce01_prod.
        menuList = MacBeanUtil.createModuleList(getBeId(), new MenuFilter() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isMenuIncluded(String code) {

                MenuItemConfig menu = CawGlobal.getNavMenu(code);
                if (menu == null) {
                    return false;
                }

                if (menu.isUdf()) {
                    // For Trading UDF
                    return TradeUtil.isTradingUdfEditor(code);
                }

                // For Trading, POS Front, Consignment (its documents' flows take their sources from these rows), vehicle delivery,
                // the purchase requisition
                boolean flag = (MacUtil.matchAppModule(menu.getModule(), "ce01_trdg") || MacUtil.matchAppModule(menu.getModule(), "ce01_posfront")
                        || MacUtil.matchAppModule(menu.getModule(), "ce01_consign") || MacUtil.matchAppModule(menu.getModule(), "ce01_vehd")
                        || "prqPr".equals(menu.getModule()))
                        && !MacUtil.matchAppModule(menu.getModule(), "ce01_prod");

                // A matching menu with no module name keeps flag true. Otherwise the module must
                // be registered, must declare a mainFooter parameter and must not declare
                // skipBsFlowSource; a module missing from CawGlobal also excludes the menu.
                if (flag && menu.getModule() != null) {
                    Module module = CawGlobal.getModule(menu.getModule());
                    if (module == null || !module.getParam().containsKey("mainFooter")
                            || module.getParam().containsKey("skipBsFlowSource")) {
                        flag = false;
                    }
                }
                return flag;
            }
        });
    }

    @Override
    protected void prepareForData() {
        super.prepareForData();
        // Published so the page can react to papd being enabled; the same check gates the autoAsb
        // and asbSourceType columns in footerCellVisible.
        setVariable("enablePapd", PapdUtil.enablePapd(getBeId()));
    }

    @Override
    public void afterCreated(ModuleAction action) {
        // If a record already exists for this BE, read it instead of creating a new one.
        SqlTable mainbsflowsource = ErpQueryUtil.searchDataByCond("mainbsflowsource",
                "beId = " + getBeId());
        // One settings record is kept per business entity. When the query finds one, the first
        // row's id is read into the controller and mainView is updated, so the create becomes an
        // edit of the existing record and the base create defaults are skipped.
        if (mainbsflowsource != null && mainbsflowsource.size() > 0) {
            Long id = mainbsflowsource.getLong(1, "id");
            getModuleController().readRecord(id);
            WebUtil.update("mainView");
        } else {
            // No record exists yet: the base class sets up the new record, then prepareData adds a
            // default row for every qualifying module.
            super.afterCreated(action);
            prepareData(action);
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Rows are rebuilt only when the read reports a true status; a missing status counts as
        // false and leaves the footer as loaded.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        // A refresh reloads the footer data, so the display columns and the set-aside rows must be
        // worked out again each time.
        prepareData(action);
    }

    /**
     * Turns the stored footer rows into the editable view. It adds display-only columns, then
     * walks menuList to find or create one row per module and number it. Next it walks the table
     * to move rows for modules not shown into notInMenuData and to derive combo values and labels
     * for the rest. Finally chkModuleData adds the remote stock flags. Because the table is
     * rebuilt from the entity each time, this must run after any load or save that replaces the
     * footer data.
     */
    private void prepareData(ModuleAction action) {

        //add field
        SqlTable source = getEntity().getData("bsflowsource");
        // These columns are not part of the stored fields the code reads back; they hold combo
        // states, translated labels and flags that the edit handlers and footerCellEditable read.
        source.addField(new SqlTableField("moduleMess", String.class));
        source.addField(new SqlTableField("sourceCombo", String.class));
        source.addField(new SqlTableField("allSourceList", String.class));
        source.addField(new SqlTableField("sourceListMess", String.class));
        source.addField(new SqlTableField("locCombo", String.class));
        source.addField(new SqlTableField("locTypeBtn", String.class));
        source.addField(new SqlTableField("locTypeListMess", String.class));
        source.addField(new SqlTableField("defaultRow", Integer.class));
        source.addField(new SqlTableField("withData", Boolean.class));
        source.addField(new SqlTableField("withNeQty", Boolean.class));
        source.addField(new SqlTableField("withAutoAsbData", Boolean.class));

        //init Data
        initMenuList();
        // A new empty table with the same columns, so rows set aside in a previous pass are
        // discarded before the split is redone.
        notInMenuData = source.genEmptyTable();

        // chkList collects every menu module, including ones later set aside, and is sent to the
        // remote checks in chkModuleData. triggerEditorStatus records whether any default row was
        // added.
        List<String> chkList = new ArrayList<>();
        boolean triggerEditorStatus = false;
        // The counter is pre-incremented before use, so the first module gets item number 2, the
        // second 3, and so on, each left-padded to six characters.
        int moduleRec = 1;
        for (ComboOption option : menuList) {
            boolean match = false;
            int rowIndex = 0;
            String module = ConvertLib.toString(option.getValue());
            // Linear search for this module's stored row, where the first row with that module
            // name wins. Example: with rows for modules a and b, option b gives match true and
            // rowIndex 2.
            for (int rec = 1; rec <= source.size(); rec++) {
                if (source.getValueStr(rec, "module").equals(module)) {
                    match = true;
                    rowIndex = rec;
                    break;
                }
            }

            chkList.add(module);

            if (!match) {
                // A module without a stored row gets a new default row, so the record now differs
                // from what is saved and the frame is flagged as modified later on.
                rowIndex = source.addRow();
                addDefaultRowData(source, rowIndex, module);
                triggerEditorStatus = true;
            } else {
                // Existing rows get the full source list recomputed from the current flow
                // definition. An empty stored sourceList means every source applies, so in that
                // case the label is built from the full list.
                source.setValue(rowIndex, "allSourceList", getSourceListStr(module));

                String sourceList = source.getValueStr(rowIndex, "sourceList");
                if (StringLib.isEmpty(sourceList)) {
                    sourceList = source.getValueStr(rowIndex, "allSourceList");
                }
                source.setValue(rowIndex, "sourceListMess", getSourceListMess(module, sourceList));
            }

            source.setValue(rowIndex, "itemNo", StringLib.padl("" + (++moduleRec), 6, ' '));

            // Falls back to the raw module name when the module is not registered, so the row
            // still has a label.
            if (CawGlobal.getModule(module) != null) {
                source.setValue(rowIndex, "moduleMess", CawGlobal.getModule(module).getMess());
            } else {
                source.setValue(rowIndex, "moduleMess", module);
            }
        }

        // The location type table is loaded once and indexed by id as a string, so
        // getLocTypeListMess can look up each id in a row's list without another query.
        if (source.size() > 0) {
            SqlTable locType = ErpQueryUtil.searchData("loctype");
            ITableStaticIndex locTypeStaticIndex = new TableStaticIndexAdapter(locType) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            locTypeStaticIndex.action();

            // For data no longer in menuList
            for (int rec = 1; rec <= source.size(); rec++) {
                // This second pass covers every row, including the ones just added. Rows are
                // deleted in place, so the index must step back after each deletion.
                String moduleName = source.getValueStr(rec, "module");
                boolean exists = false;

                for (ComboOption option : menuList) {
                    if (moduleName.equals(ConvertLib.toString(option.getValue()))) {
                        exists = true;
                        break;
                    }
                }

                // A module that is in menuList is still set aside when these checks fail: exstk,
                // exstkin and qc when QC is off for this business entity.
                if (!TradeUtil.isQCEnabled(getBeId())
                        && MacUtil.isIn(moduleName, new String[]{"exstk", "exstkin", "qc"})) {
                    exists = false;
                }

                // Hide the papd modules dsb and asb when papd is not enabled.
                if (!PapdUtil.enablePapd(getBeId())
                        && MacUtil.isIn(moduleName, new String[]{"dsb", "asb"})) {
                    exists = false;
                }

                // Set-aside rows are copied before deletion so beforeSave can restore them;
                // without the copy their settings would be lost from the saved record.
                if (!exists) {
                    // copy this record to notInMenuData
                    SqlTableLib.copyRow(rec, source, notInMenuData);

                    // remove this row from display data set
                    source.deleteRow(rec);
                    // deleteRow shifts the later rows up by one, so stepping back makes the loop
                    // look at the row that moved into this position instead of skipping it.
                    rec--;
                } else {
                    // update sourceCombo and locCombo
                    if (StringLib.isEmpty(source.getValueStr(rec, "sourceList"))) {
                        // sourceCombo is derived, not read from storage: an empty sourceList means
                        // all sources, and any stored list means specific.
                        source.setValue(rec, "sourceCombo", "all");
                    } else {
                        source.setValue(rec, "sourceCombo", "specific");
                    }

                    // locCombo follows the same rule for location types, except that a
                    // non-inventory row with no types shows notApplicable and gets the matching
                    // button label.
                    if (StringLib.isEmpty(source.getValueStr(rec, "locTypeList"))) {
                        if (!source.getBoolean(rec, "isInventory")) {
                            source.setValue(rec, "locCombo", "notApplicable");
                            updateLocTypeBtnMess(rec);
                        } else {
                            source.setValue(rec, "locCombo", "all");
                        }
                    } else {
                        // Example: locTypeList 3,7 where only id 3 exists in loctype gives a label
                        // for id 3 alone.
                        source.setValue(rec, "locCombo", "specific");
                        source.setValue(rec, "locTypeListMess",
                                getLocTypeListMess(locType, locTypeStaticIndex, source.getValueStr(rec, "locTypeList")));
                    }

                    // Only rows created by addDefaultRowData set defaultRow to 1. For those rows
                    // allowNegaQty starts true for the listed modules, or when the module declares
                    // defaultAllowNegaQty as true. Rows read from storage keep their saved value.
                    if (source.getInteger(rec, "defaultRow") == 1) {
                        if (MacUtil.isIn(moduleName, new String[]{"siso", "pi", "pdcoreSpi", "prodSi", "st", "stlot", "k"})) {
                            source.setValue(rec, "allowNegaQty", true);
                        } else if (!StringLib.isEmpty(moduleName) && CawGlobal.getModule(moduleName) != null) {
                            Module md = CawGlobal.getModule(moduleName);
                            if (md.getParam() != null && md.getParam().containsKey("defaultAllowNegaQty")
                                    && ConvertLib.toBoolean(md.getParam().get("defaultAllowNegaQty"))) {
                                source.setValue(rec, "allowNegaQty", true);
                            }
                        }
                    }
                    // Called with false after the derived columns are filled. The edit handlers,
                    // in contrast, call it without the flag when the user changes a row.
                    MacBeanUtil.setModifyField(source, rec, false);
                }
            }
        }

        // Runs after the split, so only displayed rows get the withData, withNeQty and
        // withAutoAsbData flags. It can override the combo values set above for default rows.
        chkModuleData(chkList);

        // Marks the client frame as modified so the added default rows count as unsaved changes.
        // The script first checks that myFrame exists and does nothing otherwise.
        if (triggerEditorStatus) {
            FacesAssistant.getCurrentInstance().execute(
                    "if (window.myFrame !== undefined) {" +
                            "myFrame.setModified(true);" +
                            "myFrame.updateFrameTitle();};");
        }

        MacBeanUtil.customizedBeSelect(getModule(), getBeId());
        // sf is true for super users, or when SFUtil reports flag b as enabled; the page reads it
        // as a view variable.
        setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("b"));
    }

    /**
     * Asks two remote endpoints, each given the menu module names as a JSON list, which modules
     * have stock data and which have autoAsb data, then copies the answers onto the displayed
     * rows. Each result is indexed by module, so every row needs one seek, and seek returns a
     * positive row index when the module is found. The flags set here later lock isInventory,
     * allowNegaQty and autoAsb in footerCellEditable.
     */
    private void chkModuleData(List<String> chkList) {
        Map<String, String> queryParam = new HashMap<String, String>();
        queryParam.put("menuList", MacJSONUtil.objectToJson(chkList));

        // The business entity id placed in the path is read from the first main data row.
        SqlTable stkInfo = ErpQueryUtil.getWsDataWithQueryParam("erp/trdg/stock/" + getMainData().getLong(1, "beId"), queryParam);
        ITableStaticIndex stkStaticIndex = new TableStaticIndexAdapter(stkInfo) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "module");
            }
        };
        stkStaticIndex.action();

        SqlTable autoAsbInfo = ErpQueryUtil.getWsDataWithQueryParam("erp/trdg/papd/chkAsbData/" + getMainData().getLong(1, "beId"), queryParam);
        ITableStaticIndex autoAsbInfoIndex = new TableStaticIndexAdapter(autoAsbInfo) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "module");
            }
        };
        autoAsbInfoIndex.action();

        SqlTable source = getEntity().getData("bsflowsource");
        for (int rec = 1; rec <= source.size(); rec++) {
            int index = stkStaticIndex.seek(source.getValueStr(rec, "module"));
            if (index > 0) {
                source.setValue(rec, "withData", true);
                // withNeQty is true only when the returned neQtyCount is above zero; it locks the
                // allowNegaQty column.
                source.setValue(rec, "withNeQty", (stkInfo.getValueNum(index, "neQtyCount") > 0));

                // Default rows with stock data are set to non-inventory
                if (source.getInteger(rec, "defaultRow") == 1) {
                    // A new default row for a module that already has stock data is forced to
                    // non-inventory, which overrides the isInventoryModule default from
                    // addDefaultRowData. Its location types are cleared and it gets the
                    // notApplicable button label.
                    source.setValue(rec, "isInventory", false);
                    source.setValue(rec, "locCombo", "notApplicable");
                    source.setValue(rec, "locTypeList", "");
                    source.setValue(rec, "locTypeListMess", "");
                    updateLocTypeBtnMess(rec);
                }
            }

            index = autoAsbInfoIndex.seek(source.getValueStr(rec, "module"));
            if (index > 0) {
                source.setValue(rec, "withAutoAsbData", true);
            }
        }
    }

    /**
     * Builds the lookup table for the source dialog, one row per source type of the module's flow,
     * with the same values in the plain and st_ prefixed columns. id and st_id are the 1-based row
     * number, read from size() right after addRow. Example: a flow with source types x and y gives
     * rows (1, x, message of x) and (2, y, message of y). A module with no flow gives the columns
     * but no rows.
     */
    private SqlTable initSourceTable(String sourceModule) {
        SqlTable myTable = new SqlTable();

        myTable.addField(new SqlTableField("id", Long.class));
        myTable.addField(new SqlTableField("code", String.class));
        myTable.addField(new SqlTableField("desc", String.class));
        myTable.addField(new SqlTableField("st_id", Long.class));
        myTable.addField(new SqlTableField("st_code", String.class));
        myTable.addField(new SqlTableField("st_desc", String.class));

        BsFlow flow = BsFlowCoreUtil.getBsFlow(sourceModule);

        if (flow != null) {
            for (String sourceType : flow.getSourceTypeList().keySet()) {
                myTable.addRow();
                myTable.setValue(myTable.size(), "id", myTable.size());
                myTable.setValue(myTable.size(), "st_id", myTable.size());

                myTable.setValue(myTable.size(), "code", sourceType);
                myTable.setValue(myTable.size(), "st_code", sourceType);

                // Descriptions are translated here through CawGlobal.getMess, keyed by each source
                // type's message.
                myTable.setValue(myTable.size(), "desc", CawGlobal.getMess((flow.getSourceTypeList().get(sourceType)).getMess()));
                myTable.setValue(myTable.size(), "st_desc", CawGlobal.getMess((flow.getSourceTypeList().get(sourceType)).getMess()));
            }
        }

        return myTable;
    }


    // Handler for Value Change Event.
    // Please specify its component in faces.
    @Override
    public void valueChange(ValueChangeEvent vce) {
        // Handles only edits in the bsflowsource table. The row index comes from converting the
        // edited cell's row id through the table model, and every edit in this table ends with
        // that row being marked modified, whichever column it was.
        super.valueChange(vce);
        final UIComponent component = vce.getComponent();
        // Selected Footer Table
        if (component.getId().equals("bsflowsource")) {
            // The component is cast to EditTable because the bsflowsource component id is the
            // footer edit table.
            EditTable eTable = (EditTable) component;
            int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());

            // Choosing all clears the stored list and shows the full list as the label. Choosing
            // specific changes nothing until the lookup dialog returns codes.
            if (eTable.getCellColumnName().equals("sourceCombo")) {
                if (ConvertLib.toString(vce.getNewValue()).equals("all")) {
                    getMainFooter().setValue(rowIndex, "sourceList", "");
                    getMainFooter().setValue(rowIndex, "sourceListMess",
                            getSourceListMess(getMainFooter().getValueStr(rowIndex, "module"),
                                    getMainFooter().getValueStr(rowIndex, "allSourceList")));
                }
            } else if (eTable.getCellColumnName().equals("locCombo")) {
                // The button label is refreshed for any location combo value, because its text
                // depends on whether the combo is notApplicable.
                if (ConvertLib.toString(vce.getNewValue()).equals("all")) {
                    getMainFooter().setValue(rowIndex, "locTypeList", "");
                    getMainFooter().setValue(rowIndex, "locTypeListMess", "");
                }
                updateLocTypeBtnMess(rowIndex);
            } else if (eTable.getCellColumnName().equals("isInventory")) {
                // Toggling isInventory resets the location settings: non-inventory means
                // notApplicable and inventory means all, and any chosen types are cleared.
                // updateInventoryStatus must then run after this row is updated, because it copies
                // this row's new value to the linked modules.
                if (!getMainFooter().getBoolean(rowIndex, "isInventory")) {
                    getMainFooter().setValue(rowIndex, "locCombo", "notApplicable");
                } else {
                    getMainFooter().setValue(rowIndex, "locCombo", "all");
                }
                getMainFooter().setValue(rowIndex, "locTypeList", "");
                getMainFooter().setValue(rowIndex, "locTypeListMess", "");

                updateLocTypeBtnMess(rowIndex);

                // sync the related stock modules to match this module's isInventory value
                updateInventoryStatus(eTable, rowIndex);
            } else if (eTable.getCellColumnName().equals("autoAsb")) {
                // Turning autoAsb on preselects the first code returned by
                // PapdUtil.getAllPapdSource, if there is one; turning it off clears asbSourceType.
                if(getMainFooter().getBoolean(rowIndex, "autoAsb")){
                    SqlTable sourceList = PapdUtil.getAllPapdSource(getBeId(), getMainFooter().getValueStr(rowIndex, "module"));
                    if(sourceList != null && sourceList.size() > 0){
                        getMainFooter().setValue(rowIndex, "asbSourceType",  sourceList.getValueStr(1, "code"));
                    }
                } else {
                    getMainFooter().setValue(rowIndex, "asbSourceType",  "");
                }
            }

            MacBeanUtil.setModifyField(getMainFooter(), rowIndex);
        }
    }

    /**
     * Keeps the five linked modules in the same isInventory state. When the edited row is in this
     * group, each group module is mapped to its row, with the last row winning for duplicates.
     * Every other member present then gets the same value and the same location reset as in
     * valueChange, is marked modified, and is redrawn through fireTableRowUpdate. Example:
     * clearing isInventory on dstn sets it false on the exstk, exstkin, defstkreg and ru rows that
     * exist, skipping exstk and exstkin when QC is off.
     */
    public void updateInventoryStatus(EditTable eTable, int rowIndex) {
        final String moduleName = getMainFooter().getValueStr(rowIndex, "module");
        final boolean newValue = getMainFooter().getBoolean(rowIndex, "isInventory");
        final String[] chkModules = new String[]{"exstk", "exstkin", "defstkreg", "dstn", "ru"};

        // Edits on modules outside the group change no other row.
        if (MacUtil.isIn(moduleName, chkModules)) {
            Map<String, Integer> recMap = new HashMap<>();

            for (int rec = 1; rec <= getMainFooter().size(); rec++) {
                String curName = getMainFooter().getValueStr(rec, "module");
                if (MacUtil.isIn(curName, chkModules)) {
                    recMap.put(curName, rec);
                }
            }

            for (String curModule : chkModules) {
                if (!curModule.equals(moduleName)) {

                    // Matches prepareData, which sets these modules aside when QC is off.
                    if (!TradeUtil.isQCEnabled(getBeId())
                            && MacUtil.isIn(curModule, new String[]{"exstk", "exstkin"})) {
                        continue;
                    }

                    if (recMap.containsKey(curModule)) {
                        int rec = recMap.get(curModule);
                        getMainFooter().setValue(rec, "isInventory", newValue);
                        if (!getMainFooter().getBoolean(rec, "isInventory")) {
                            getMainFooter().setValue(rec, "locCombo", "notApplicable");
                        } else {
                            getMainFooter().setValue(rec, "locCombo", "all");
                        }
                        getMainFooter().setValue(rec, "locTypeList", "");
                        getMainFooter().setValue(rec, "locTypeListMess", "");

                        updateLocTypeBtnMess(rec);
                        MacBeanUtil.setModifyField(getMainFooter(), rec);

                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rec));
                    }
                }
            }
        }
    }

    /**
     * After the base class runs, the set-aside rows are appended to the entity table so the saved
     * record keeps the settings of modules not shown. The holding table is then emptied, so a
     * second save does not append the same rows again.
     */
    @Override
    public void beforeSave(ModuleAction action) {
        // add back the data for notInMenuData
        super.beforeSave(action);

        SqlTable source = getEntity().getData("bsflowsource");
        if (notInMenuData != null && notInMenuData.size() > 0) {
            for (int rec = 1; rec <= notInMenuData.size(); rec++) {
                SqlTableLib.copyRow(rec, notInMenuData, source);
            }
            notInMenuData.clear();
        }

    }

    @Override
    public void afterSaved(ModuleAction action) {

        super.afterSaved(action);

        // Here a missing status counts as true, so rows are rebuilt only when the save reports
        // false; rebuilding moves the appended rows aside again.
        if (!ConvertLib.toBoolean(action.getDataOrDefault(ModuleAction.ActionParam.status, true))) {
            prepareData(action);
        }
    }

    /**
     * Narrows the approvedBsFLowType lookup opened from a bsflowsource row to the flow types that
     * fit that row's module and source list.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        // The conditions are appended to the lookup's own parameter object, so they only narrow
        // what it offers.
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();

        if ("bsflowsource".equals(event.getComponentId()) && event.getLookupAction().getLookupType().equals("approvedBsFLowType")) {

            // The lookup reports the row it was opened from. The effective source list is the
            // stored list, or all sources when the stored list is empty.
            int index = event.getLookupAction().getRowIndex();
            SqlTable bsflowsource = getEntity().getData("bsflowsource");
            String tarModule = bsflowsource.getValueStr(index, "module");
            // escape quotes before putting the module name into the SQL condition
            String safeModule = tarModule == null ? null : tarModule.replace("'", "''");

            boolean hasProSource = false;
            String sourceList = bsflowsource.getValueStr(index, "sourceList");
            if (StringLib.isEmpty(sourceList)) {
                sourceList = bsflowsource.getValueStr(index, "allSourceList");
            }
            // hasProSource ends true only when some code equals pro, because the loop stops at the
            // first match. Example: a,pro gives false after a, then true and a break.
            String[] codeArray = sourceList.split(",");
            for (String code : codeArray) {
                hasProSource = code.equals("pro");
                if (hasProSource) {
                    break;
                }
            }

            // Offers flow types whose bsflow lines name this module as target or source. When pro
            // is among the sources, types with no bsflow lines at all are offered too. The
            // #bsFLowType# token is kept as written in the condition string.
            String condStr =
                    " (exists (select 1 from bsflow where bsflow.hId = #bsFLowType#.id " +
                            "and (bsflow.tarModuleName = '" + safeModule + "'  " +
                            "or bsflow.srcModuleName = '" + safeModule + "')) " +
                            (hasProSource ? "or not exists(select 1 from bsflow where bsflow.hId = #bsFLowType#.id)" : "") + ")";

            appendConds.add(MacUtil.simpleCond(condStr));
            // Further limits the lookup to flow types whose chkBe, chkCus, chkVen, chkDocType,
            // chkStaff, chkDept and chkVirDept columns are all 0.
            appendConds.add(MacUtil.simpleCond("chkBe", "=", "0"));
            appendConds.add(MacUtil.simpleCond("chkCus", "=", "0"));
            appendConds.add(MacUtil.simpleCond("chkVen", "=", "0"));
            appendConds.add(MacUtil.simpleCond("chkDocType", "=", "0"));
            appendConds.add(MacUtil.simpleCond("chkStaff", "=", "0"));
            appendConds.add(MacUtil.simpleCond("chkDept", "=", "0"));
            appendConds.add(MacUtil.simpleCond("chkVirDept", "=", "0"));
        }
    }

    // Handler for View Action Event.
    // Please specify the action command in faces.
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);

        // The command decides the branch, and the two button commands act only when the event
        // comes from an EditTable.
        String command = vae.getActionCommand();

        if (command.equals("sourceListBtn") && vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            // The clicked row is saved as the view variable rowIndex, and dialogCallback reads it
            // back to know which row to update.
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

            String sourceList = getMainFooter().getValueStr(rowIndex, "sourceList");

            if (StringLib.isEmpty(sourceList)) {
                sourceList = getMainFooter().getValueStr(rowIndex, "allSourceList");
            }

            // The current codes are preselected in the dialog, and blank pieces from split are
            // dropped. Example: an empty list splits into a single empty string, which is removed,
            // so nothing is preselected.
            String[] codeArray = sourceList.split(",");
            List<String> codeList = new ArrayList<>();
            for (String code : codeArray) {
                if (!StringLib.isEmpty(code)) {
                    codeList.add(code);
                }
            }

            setVariable("rowIndex", rowIndex);

            // No dialog name is passed here, unlike the location type lookup, whose name
            // TradeBsFlowSource_loctype selects its own branch in dialogCallback.
            MacWebUtil.showMLookupDialog("moduleList", codeList, false,
                    initSourceTable(getMainFooter().getValueStr(rowIndex, "module")));
        } else if (command.equals("locTypeBtn") && vae.getComponent() instanceof EditTable) {

            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

            // Location type ids are stored as a comma-separated string. Blank pieces and 0 are
            // skipped so they are not preselected. Example: 3,0,7 gives ids 3 and 7.
            String locTypeList = ConvertLib.toString(getMainFooter().getValue(rowIndex, "locTypeList"));
            String[] idArray = locTypeList.split(",");
            List<Long> idList = new ArrayList<>();

            for (String id : idArray) {
                if (!StringLib.isEmpty(id) && !id.equals("0")) {
                    idList.add(ConvertLib.toLong(id));
                }
            }

            // Stored through controller here and read back through controller in dialogCallback,
            // while the source list path uses setVariable and getVariable; each pair must stay
            // matched.
            controller.setVariable("rowIndex", rowIndex);

            MacWebUtil.showMLookupDialog("loctype", idList, true, null, "TradeBsFlowSource_loctype");
        } else if (vae.getActionCommand().equals("langChanged")) {
            // Recomputes the translated labels after a language change.
            updateLabel();
        } else if (vae.getActionCommand().equals("openLotnoConf")) {
            // Both configuration frames receive the current business entity id as beId.
            Map<String, Object> paras = new HashMap<>();
            paras.put("beId", getBeId());
            WebUtil.openFrame("lotnoConf", paras);
        } else if (vae.getActionCommand().equals("openStkConf")) {
            Map<String, Object> paras = new HashMap<>();
            paras.put("beId", getBeId());
            WebUtil.openFrame("stkConf", paras);
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        // Handles the two lookup dialogs opened by actionPerformed, telling them apart by dialog
        // name. Nothing changes unless the dialog closes with OK.
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("MLookupDialog".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // The row index saved by actionPerformed; only a positive index is acted on.
                int rowIndex = ConvertLib.toInteger(getVariable("rowIndex"));

                if (rowIndex > 0) {
                    Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                    List<String> lookupList = (List<String>) retMap.get("lookupList");
                    // match tells whether the current default source is still among the chosen
                    // codes.
                    boolean match = false;
                    String defSource = getMainFooter().getValueStr(rowIndex, "defSource");
                    String sourceList = "";

                    if (lookupList != null && lookupList.size() > 0) {
                        for (String code : lookupList) {
                            // Joins the chosen codes in dialog order. Example: chosen a and b give
                            // a,b.
                            sourceList += (sourceList.isEmpty() ? "" : ",") + code;
                            if (defSource.equals(code)) {
                                match = true;
                            }
                        }
                    }

                    // Compared before writing, so the row is marked modified only when the list
                    // really changed.
                    boolean dataChange = !getMainFooter().getString(rowIndex, "sourceList").equals(sourceList);

                    getMainFooter().setValue(rowIndex, "sourceList", sourceList);
                    // An empty selection means all sources, so the combo returns to all and the
                    // label is built from the full list. A selection that drops the default source
                    // makes its first code the new default. Example: chosen a,b with default c
                    // gives default a.
                    if (lookupList != null && lookupList.size() > 0) {
                        getMainFooter().setValue(rowIndex, "sourceCombo", "specific");
                        if (!match) {
                            String[] sourceArray = sourceList.split(",");
                            if (sourceArray.length > 0) {
                                getMainFooter().setValue(rowIndex, "defSource", sourceArray[0]);
                            }
                        }
                    } else {
                        getMainFooter().setValue(rowIndex, "sourceCombo", "all");
                        sourceList = getMainFooter().getValueStr(rowIndex, "allSourceList");
                    }
                    getMainFooter().setValue(rowIndex, "sourceListMess",
                            getSourceListMess(getMainFooter().getValueStr(rowIndex, "module"), sourceList));

                    if (dataChange) {
                        MacBeanUtil.setModifyField(getMainFooter(), rowIndex);
                    }

                    // Redraws the edited row and sends a partial update so the new label reaches
                    // the client.
                    UIComponent comp = WebUtil.findComponent("bsflowsource");
                    if (comp != null && comp instanceof EditTable) {
                        ((EditTable) comp).fireTableRowUpdate(getTableModel("bsflowsource").getRowId(rowIndex));
                        // To update sourceListMess value
                        MacWebUtil.partialUpdateEditTable((EditTable) comp);
                    }

                    // The frame is flagged as modified even when the list did not change.
                    FacesAssistant.getCurrentInstance().execute(
                            "if (window.myFrame !== undefined) {" +
                                    "myFrame.setModified(true);" +
                                    "myFrame.updateFrameTitle();};");
                }
            }
        } else if ("TradeBsFlowSource_loctype".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                // Read through controller, matching the way actionPerformed stored it.
                int rowIndex = ConvertLib.toInteger(controller.getVariable("rowIndex"));

                if (rowIndex > 0) {
                    Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                    // The dialog returns both the chosen ids and their lookup entries. The ids go
                    // into locTypeList, and the entries supply codes and descriptions for the
                    // label.
                    ArrayList<StLookupDto> dtoList = (ArrayList<StLookupDto>) retMap.get("lookupDto");
                    List<Long> lookupList = (List<Long>) retMap.get("lookupList");
                    String locTypeList = "";

                    if (lookupList != null && lookupList.size() > 0) {
                        for (Long id : lookupList) {
                            locTypeList += (locTypeList.isEmpty() ? "" : ",") + id;
                        }
                    }

                    boolean dataChange = !getMainFooter().getString(rowIndex, "locTypeList").equals(locTypeList);

                    getMainFooter().setValue(rowIndex, "locTypeList", locTypeList);

                    // The combo follows the returned entries rather than the id list, so no
                    // entries means all location types.
                    if (dtoList != null && dtoList.size() > 0) {
                        getMainFooter().setValue(rowIndex, "locCombo", "specific");
                    } else {
                        getMainFooter().setValue(rowIndex, "locCombo", "all");
                    }

                    getMainFooter().setValue(rowIndex, "locTypeListMess", getLocTypeListMess(dtoList));

                    if (dataChange) {
                        MacBeanUtil.setModifyField(getMainFooter(), rowIndex);
                    }

                    UIComponent comp = WebUtil.findComponent("bsflowsource");
                    if (comp != null && comp instanceof EditTable) {
                        EditTable eTable = (EditTable) comp;
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                        // To update locTypeListMess value
                        MacWebUtil.partialUpdateEditTable((EditTable) comp);
                    }
                }
            }
        }
    }

    /**
     * Sets edit rules per row for bsflowsource, while other tables and unlisted columns fall
     * through to the base class. module is never editable because each row is tied to a menu
     * module. The button columns follow their combos: sourceListBtn unless sources are all, and
     * locTypeBtn only when locCombo is neither all nor notApplicable. locCombo itself is editable
     * only for inventory rows.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {

        if (tableName.equals("bsflowsource")) {
            if (columnName.equals("module")) {
                return false;
            } else if (MacUtil.isIn(columnName, new String[]{"sourceListBtn"})) {
                return !getMainFooter().getValueStr(rowIndex, "sourceCombo").equals("all");
            } else if (MacUtil.isIn(columnName, new String[]{"locCombo"})) {
                return getMainFooter().getBoolean(rowIndex, "isInventory");
            } else if (MacUtil.isIn(columnName, new String[]{"locTypeBtn"})) {
                return !getMainFooter().getValueStr(rowIndex, "locCombo").equals("all") && !getMainFooter().getValueStr(rowIndex, "locCombo").equals("notApplicable");
            } else if (MacUtil.isIn(columnName, new String[]{"isInventory"})) {
                // isInventory can change only for modules with a mainLotno parameter that have no
                // stock data yet, meaning withData is not set by chkModuleData.
                Module module = CawGlobal.getModule(getMainFooter().getValueStr(rowIndex, "module"));
                if (module != null && module.getParam().containsKey("mainLotno") && !getMainFooter().getBoolean(rowIndex, "withData")) {
                    return true;
                }
                return false;
            } else if (MacUtil.isIn(columnName, new String[]{"allowNegaQty"})) {
                // allowNegaQty is editable only when the module's allowNegaQty parameter is true
                // and chkModuleData found no negative quantity count.
                Module module = CawGlobal.getModule(getMainFooter().getValueStr(rowIndex, "module"));
                if (module != null && module.getParam().containsKey("allowNegaQty") && ConvertLib.toBoolean(module.getParam().get("allowNegaQty")) && !getMainFooter().getBoolean(rowIndex, "withNeQty")) {
                    return true;
                }
                return false;
            } else if (MacUtil.isIn(columnName, new String[]{"flowTypeId"})) {
                // flowTypeId is blocked when the module, its main table definition or that table's
                // flowTypeId column is missing; otherwise the base class decides.
                Module module = CawGlobal.getModule(getMainFooter().getValueStr(rowIndex, "module"));
                if (module == null || CawGlobal.getDDTable(module.getMainTable()) == null || !CawGlobal.getDDTable(module.getMainTable()).getColumn().containsKey("flowTypeId")) {
                    return false;
                }
            } else if (MacUtil.isIn(columnName, new String[]{"autoAsb"})) {
                // autoAsb needs the module's autoAsb parameter set to true, no existing autoAsb
                // data and an inventory row.
                Module module = CawGlobal.getModule(getMainFooter().getValueStr(rowIndex, "module"));
                if (module != null && module.getParam().containsKey("autoAsb")
                        && ConvertLib.toBoolean(module.getParam().get("autoAsb"))
                        && !getMainFooter().getBoolean(rowIndex, "withAutoAsbData")
                        && getMainFooter().getBoolean(rowIndex,  "isInventory")) {
                    return true;
                }
                return false;
            } else if (MacUtil.isIn(columnName, new String[]{"catchWeight"})) {
                if (TradeUtil.isCatchWeightEnabled(getBeId())
                        && getMainFooter().getBoolean(rowIndex,  "isInventory")) {
                    return true;
                }
                return false;
            } else if (MacUtil.isIn(columnName, new String[]{"asbSourceType"})) {
                // For OEM modules with OEM enabled, asbSourceType is always editable; otherwise it
                // is editable only while autoAsb is ticked.
                if(OemIcsUtil.enableOemIcs(getBeId()) && OemIcsUtil.isOemModule(getMainFooter().getValueStr(rowIndex,  "module"))) {
                    return true;
                } else {
                    return getMainFooter().getBoolean(rowIndex,  "autoAsb");
                }
            }
        }

        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        // Visibility is decided by column name alone, without checking the table name. autoAsb
        // shows only when papd is enabled for this business entity, asbSourceType also shows when
        // OEM is enabled, and catchWeight shows when catch weight is enabled.
        if (MacUtil.isIn(columnName, new String[]{"autoAsb"})) {
            return PapdUtil.enablePapd(getBeId());
        } else if (MacUtil.isIn(columnName, new String[]{"asbSourceType"})) {
            return PapdUtil.enablePapd(getBeId()) || OemIcsUtil.enableOemIcs((getBeId()));
        }else if (MacUtil.isIn(columnName, new String[]{"catchWeight"})) {
            return TradeUtil.isCatchWeightEnabled(getBeId());
        }
        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public boolean beforeFooterAddRow(String tableName, int rowIndex) {
        // The row set mirrors menuList, so rows cannot be added to or deleted from this table.
        if (tableName.equals("bsflowsource")) {
            return false;
        } else {
            return super.beforeFooterAddRow(tableName, rowIndex);
        }
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if (tableName.equals("bsflowsource")) {
            return false;
        } else {
            return super.beforeFooterDelete(tableName, rowIndex);
        }
    }

    @Override
    public boolean beforeFooterAction(String tableName, TableAction.ActionType actionType) {
        // Select-all changes are refused through this overload for every table.
        if (actionType.equals(TableAction.ActionType.selectAllChange)) {
            return false;
        }
        return super.beforeFooterAction(tableName, actionType);
    }

    @Override
    public boolean beforeFooterAction(TableAction action) {
        // For a select-all change on bsflowsource, this marks modified only the rows whose value
        // in that column differs from the new select state and whose cell footerCellEditable
        // allows, then reloads the table. The result still comes from the base class.
        if (action.getActionType().equals(TableAction.ActionType.selectAllChange)) {
            EditTable eTable = action.getEditTable();

            if (eTable != null) {
                String tableName = eTable.getTableName();
                String columnName = eTable.getCellColumnName();

                SqlTable data = getEntity().getData(tableName);

                if (tableName.equals("bsflowsource")) {
                    boolean select = ConvertLib.toBoolean(action.getRequestMap().get("selectAllChange"));

                    for (int i = 1; i <= data.size(); i++) {
                        if (data.getBoolean(i, columnName) != select && footerCellEditable("bsflowsource", i, columnName)) {
                            MacBeanUtil.setModifyField(data, i);
                        }
                    }
                    MacWebUtil.reloadEditTable("bsflowsource");
                }
            }
        }
        return super.beforeFooterAction(action);
    }

    @Override
    public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {

        // Supplies options that depend on the row: default source choices from the row's source
        // list, location options chosen by isInventory, and asbSourceType options from the OEM or
        // papd helpers.
        if (tableName.equals("bsflowsource") && columnName.equals("defSource")) {
            return createDefSourceList(rowIndex);
        } else if (tableName.equals("bsflowsource") && columnName.equals("locCombo")) {
            if (getMainFooter().getBoolean(rowIndex, "isInventory")) {
                return getLocComboList(rowIndex);
            } else {
                return getNotApplicableList(rowIndex);
            }
        } else if (tableName.equals("bsflowsource") && columnName.equals("asbSourceType")) {
            if(OemIcsUtil.enableOemIcs(getBeId()) && OemIcsUtil.isOemModule(getMainFooter().getValueStr(rowIndex, "module"))) {
                return TradeBeanUtil.creatOemSourceOption(getBeId(),
                        getMainFooter().getValueStr(rowIndex, "module"));
            } else {
                return TradeBeanUtil.creatPapdSourceOption(getBeId(),
                        getMainFooter().getValueStr(rowIndex, "module"));
            }
        }else {
            return super.getFooterComboOption(tableName, rowIndex, columnName);
        }

    }

    /**
     * One fixed notApplicable option, used for non-inventory rows so locCombo can only show that
     * value.
     */
    public ArrayList<OptionItem> getNotApplicableList(int rowIndex) {
        final ArrayList<OptionItem> list = new ArrayList<>();

        SelectItem option = new SelectItem();
        option.setLabel("ce01_core.notApplicable");
        option.setValue("notApplicable");

        ((List) list).add(option);

        return list;
    }

    public List<OptionItem> getLocComboList(int rowIndex) {
        final List<OptionItem> list = new ArrayList<>();

        // Options come from the trdg_sourceCombo pattern cached under patternCache; when it is not
        // cached the list is empty.
        OptionsPattern bomProAttribPattern = (OptionsPattern) CawCache.getObject("patternCache", "trdg_sourceCombo");

        if (bomProAttribPattern != null) {
            List<com.zaldator.core.share.meta.pattern.OptionItem> sourceList = bomProAttribPattern.getItems();
            for (com.zaldator.core.share.meta.pattern.OptionItem item : sourceList) {
                SelectItem option = new SelectItem();
                option.setLabel(item.getLabel());
                option.setValue(item.getValue());

                ((List) list).add(option);
            }
        }

        return list;
    }

    /**
     * Offers the codes in the row's stored source list, or all flag-passing sources when that list
     * is empty, in list order. A code is offered only when the module's flow has a source type
     * with that key and a non-empty message. The message key becomes the label without
     * CawGlobal.getMess, unlike in getSourceListMess.
     */
    public ArrayList<OptionItem> createDefSourceList(int rowIndex) {
        ArrayList<OptionItem> list = new  ArrayList<OptionItem>();

        String moduleName = getMainFooter().getValueStr(rowIndex, "module");
        String sourceList = getMainFooter().getValueStr(rowIndex, "sourceList");
        if (StringLib.isEmpty(sourceList)) {
            sourceList = getSourceListStr(moduleName);
        }

        if (!StringLib.isEmpty(sourceList)) {
            String[] sourceArray = sourceList.split(",");

            for (String source : sourceArray) {
                String mess = "";
                BsFlow flow = BsFlowCoreUtil.getBsFlow(moduleName);
                if (flow != null) {
                    for (String sourceType : flow.getSourceTypeList().keySet()) {
                        if (sourceType.equals(source)) {
                            mess = (flow.getSourceTypeList().get(sourceType)).getMess();
                        }
                    }
                }

                if (!StringLib.isEmpty(mess)) {
                    SelectItem option = new SelectItem();
                    option.setLabel(mess);
                    option.setValue(source);

                    ((List) list).add(option);
                }
            }
        }

        return list;
    }

    /**
     * Fills a new row for a module with no stored settings: the full flag-passing source list and
     * its label, the first source as default, defaultRow 1, and isInventory from the module's
     * isInventoryModule parameter when present. sourceList itself stays unset, which prepareData
     * shows as all sources. Example: allSourceList x,z gives defSource x.
     */
    private void addDefaultRowData(SqlTable source, int rowIndex, String module) {
        String sourceList = getSourceListStr(module);

        source.setValue(rowIndex, "module", module);
        source.setValue(rowIndex, "allSourceList", sourceList);
        source.setValue(rowIndex, "sourceListMess", getSourceListMess(module, sourceList));
        if (!StringLib.isEmpty(sourceList)) {
            String[] sourceArray = sourceList.split(",");
            if (sourceArray.length > 0) {
                source.setValue(rowIndex, "defSource", sourceArray[0]);
            }
        }

        source.setValue(rowIndex, "defaultRow", 1);

        Module curModule = CawGlobal.getModule(module);
        if (curModule != null && curModule.getParam().containsKey("isInventoryModule")) {
            source.setValue(rowIndex, "isInventory", ConvertLib.toBoolean(curModule.getParam().get("isInventoryModule")));
        }
    }

    /**
     * Builds the display label for a comma-separated list of source codes. The codes are first
     * ordered by MacUtil.orderModuleSet against moduleList, then each is matched to a source type
     * of srcModule's flow and its message is translated; codes with no match or message are
     * skipped. Example: codes a and b whose messages translate to A and B give A , B. An empty
     * list gives an empty label.
     */
    private String getSourceListMess(String srcModule, String sourceList) {
        String sourceListMess = "";

        if (!StringLib.isEmpty(sourceList)) {
            String[] sourceArray = sourceList.split(",");

            List<String> keyList = MacUtil.orderModuleSet(sourceArray, moduleList);
            for (int i = 0; i < keyList.size(); i++) {
                String source = keyList.get(i);
                String mess = "";
                BsFlow flow = BsFlowCoreUtil.getBsFlow(srcModule);
                if (flow != null) {
                    for (String sourceType : flow.getSourceTypeList().keySet()) {
                        if (sourceType.equals(source)) {
                            mess = (flow.getSourceTypeList().get(sourceType)).getMess();
                        }
                    }
                }

                if (!StringLib.isEmpty(mess)) {
                    if (!sourceListMess.isEmpty()) {
                        sourceListMess += " , ";
                    }
                    sourceListMess += CawGlobal.getMess(mess);
                }
            }
        }

        return sourceListMess;
    }

    /**
     * Returns the module's source type keys that pass isFlagPass, ordered against moduleList and
     * joined by commas. Example: sources x, y and z, where y fails isFlagPass, give x,z. A module
     * without a flow gives an empty string, which leaves defSource unset in addDefaultRowData.
     */
    private String getSourceListStr(String module) {
        String sourceList = "";

        BsFlow flow = BsFlowCoreUtil.getBsFlow(module);
        if (flow != null) {
            List<String> keyList = MacUtil.orderModuleSet(flow.getSourceTypeList().keySet(), moduleList);
            for (int i = 0; i < keyList.size(); i++) {
                BsFlowItem item = flow.getSourceTypeList().get(keyList.get(i));
                if (item != null && item.isFlagPass()) {
                    sourceList += (sourceList.isEmpty() ? "" : ",") + keyList.get(i);
                }
            }
        }

        return sourceList;
    }

    /**
     * Label for the location types chosen in the dialog: each entry's description, or its code
     * when the description is empty, joined with space-comma-space. Null or empty input gives an
     * empty label.
     */
    private String getLocTypeListMess(ArrayList<StLookupDto> dtoList) {
        String locTypeListMess = "";

        if (dtoList != null && dtoList.size() > 0) {
            for (StLookupDto dto : dtoList) {
                if (!StringLib.isEmpty(locTypeListMess)) {
                    locTypeListMess += " , ";
                }
                locTypeListMess += (StringLib.isEmpty(dto.getDesc()) ? dto.getCode() : dto.getDesc());
            }
        }

        return locTypeListMess;
    }

    /**
     * Label for a stored id list, looked up through the index built in prepareData. Ids that are
     * not found are skipped, and found ones show as desc(code), or just the code when desc is
     * empty. Example: ids 3,7 where only 3 exists, with desc Store and code ST, give Store(ST).
     */
    private String getLocTypeListMess(SqlTable locTypeTable, ITableStaticIndex locTypeStaticIndex, String locTypeList) {
        String locTypeListMess = "";
        String[] locTypeArray = locTypeList.split(",");
        for (String locType: locTypeArray) {
            int rec = locTypeStaticIndex.seek(locType);

            if (rec > 0) {
                if (!StringLib.isEmpty(locTypeListMess)) {
                    locTypeListMess += " , ";
                }
                String desc = locTypeTable.getValueStr(rec, "desc");
                String code = locTypeTable.getValueStr(rec, "code");
                locTypeListMess += (StringLib.isEmpty(desc) ? code : desc + "(" + code + ")");
            }
        }

        return locTypeListMess;
    }

    public List<MessComboOption> getMenuList() {
        return menuList;
    }

    public void setMenuList(List<MessComboOption> menuList) {
        this.menuList = menuList;
    }

    /**
     * The button text depends only on locCombo: notApplicable shows the translated notApplicable
     * message, and any other value shows the edit prompt. It must be called again whenever
     * locCombo changes.
     */
    private void updateLocTypeBtnMess(int rec) {
        SqlTable source = getEntity().getData("bsflowsource");
        if ("notApplicable".equals(source.getValueStr(rec, "locCombo"))) {
            source.setValue(rec, "locTypeBtn", CawGlobal.getMess("ce01_core.notApplicable"));
        } else {
            source.setValue(rec, "locTypeBtn", CawGlobal.getMess("ce01_trdg.editValidLocType"));
        }
    }

    /**
     * Recomputes the translated labels of every row: the location button text, and the source
     * label built from the stored list, or from the full list when the stored one is empty.
     */
    private void updateLabel() {
        SqlTable source = getEntity().getData("bsflowsource");
        for (int rec = 1; rec <= source.size(); rec++) {
            updateLocTypeBtnMess(rec);

            String module = source.getValueStr(rec, "module");

            String sourceList = source.getValueStr(rec, "sourceList");
            if (StringLib.isEmpty(sourceList)) {
                sourceList = source.getValueStr(rec, "allSourceList");
            }
            source.setValue(rec, "sourceListMess", getSourceListMess(module, sourceList));
        }
    }

    /**
     * Returns an empty string when SFUtil reports flag b as enabled, otherwise the translated
     * nbacInfo message.
     */
    public String getNbacInfo() {
        boolean enabled = SFUtil.isFlagEnable("b");
        if (enabled) {
            return "";
        }
        return CawGlobal.getMess("ce01_core.nbacInfo");
    }
}
