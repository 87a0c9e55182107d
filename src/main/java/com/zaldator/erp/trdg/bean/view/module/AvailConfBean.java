package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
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
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.Option;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View-scoped managed bean, so its fields keep their values across postbacks of the same view. Its
 * lambdas and anonymous callbacks are kept with it, which is why the dialog callbacks below are
 * made Serializable.
 */
@ManagedBean(name = "trdgAvailConf")
@ViewScoped
public class AvailConfBean extends MacModuleBean {

    private static final long serialVersionUID = -5670641220198304436L;

    /**
     * Pivot grid behind the availFormulaConf edit table, one row per availability type. It gets
     * fixed fields in initialized, then qtyType_<id> columns and the modify fields in
     * prepareAvailFMData. Edit-table row indexes are used directly as showTable row numbers,
     * starting at 1.
     */
    private SqlTable showTable;
    /**
     * Working copy of the availsourceconf rows for the quantity type being edited
     * (editQtyTypeIndex). resetVarData fills it, and updateVarData replaces that quantity type's
     * rows in availsourceconf with its contents.
     */
    private SqlTable showSourceTable;
    /**
     * Id of the last column or table picker button pressed. lookupParameter reads it to narrow the
     * lookup, and dialogCallback reads it to decide which view variables receive the result.
     */
    private String actionCommand;
    /**
     * Ids of the availability types currently in showTable. It is kept in step by valueChange,
     * footerDefault, afterFooterDupRow and afterFooterDelete, so that validateValue can reject a
     * duplicate type and chkAvailSet can pick a free one.
     */
    private Set<Long> availSet = new HashSet<>();
    /**
     * Combo options for the availability type column: a "--" entry with value 0, followed by one
     * entry per cached availability type in cache order.
     */
    private List<ComboOption> availList = new ArrayList<>();
    /**
     * Combo options of module menu codes, led by a "--" entry with an empty value.
     * prepareLastTranList also uses it as the list of modules whose last transaction dates are
     * fetched.
     */
    private List<MessComboOption> moduleList = new ArrayList<>();


    /**
     * Condition being edited for the formula row at editFormulaIndex. resetVarData loads it from
     * the row's condFormula JSON, and updateVarData writes it back as JSON.
     */
    private FilterGroupDto filterData;
    /**
     * Condition being edited for the source row at editSourceIndex. It round-trips through that
     * row's condFormula JSON the same way filterData does.
     */
    private FilterGroupDto sourceFilterData;
    /**
     * Fields offered by the source condition editor. getFilterField rebuilds them from the
     * module's main table and the chosen footer table.
     */
    private FilterFieldData sourceFilterFields;
    /**
     * 1-based row in qtytype whose source table panel is open, or 0 when none is open.
     * footerDefault reads it to give new source rows the footerKey of that quantity type.
     */
    private int editQtyTypeIndex;
    private int editSourceIndex;
    private int editFormulaIndex;
    /**
     * One row per moduleList entry, holding the module code and the date returned by the stock
     * service, or the empty time when the service returned nothing. It is reused across calls and
     * cleared rather than recreated.
     */
    private SqlTable lastTranList;
    /**
     * Index over lastTranList keyed by module code. seek gives the matching row number, and a
     * value of 0 or less is treated as not found.
     */
    private ITableStaticIndex tranStaticIndex ;
    /**
     * Ids of the rows in MacBeanUtil.getBeTable(). The beBtn callback keeps any previously chosen
     * id that is missing from this set.
     */
    private Set<Long> beListSet = new HashSet<>();

    /**
     * Creates the filter holders up front so that their getters return objects before initialized
     * or the first clearVarData runs.
     */
    public AvailConfBean() {
        filterData = new FilterGroupDto();
        sourceFilterData = new FilterGroupDto();
        sourceFilterFields = new FilterFieldData();
    }

    @Override
    protected void initialized() {
        super.initialized();

        showTable = new SqlTable();
        showTable.addField(new SqlTableField("availTypeId", Long.class));
        showTable.addField(new SqlTableField("desc", String.class));
        showTable.addField(new SqlTableField("condFormula", String.class));
        showTable.addField(new SqlTableField("newRow", Boolean.class));
        showTable.addField(new SqlTableField("editBtn", String.class));

        // A menu code is offered only when its nav menu exists and its module uses both apv and
        // be. The module must also carry a non-empty mainFooter param and either match app module
        // ce01_trdg or be a trading UDF editor.
        moduleList = MacBeanUtil.createModuleList(new MenuFilter() {

            private static final long serialVersionUID = 1L;

            @Override
            public boolean isMenuIncluded(String code) {
                // The first getNavMenu call is the null guard that the second call on the next
                // statement relies on.
                if (CawGlobal.getNavMenu(code) == null) {
                    return false;
                }
                String moduleName = CawGlobal.getNavMenu(code).getModule();
                Module module = CawGlobal.getModule(moduleName);
                if (module != null && module.isUseApv() && module.isUseBe()) {
                    if (module != null && module.getParam().containsKey("mainFooter")) {
                        return (MacUtil.matchAppModule(moduleName, "ce01_trdg") || TradeUtil.isTradingUdfEditor(code)) && !StringLib.isEmpty(ConvertLib.toString(module.getParam().get("mainFooter")));
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });
        // The blank "--" option is inserted at index 0 so that it heads the list. It still becomes
        // a lastTranList row with an empty module key.
        MessComboOption option = new MessComboOption();
        option.setLabel("--");
        option.setValue("");
        option.setType("option");
        moduleList.add(0, option);
    }


    @Override
    public void afterCreated(ModuleAction action) {
        SqlTable mainavailconf = TradeUtil.getMainAvailConfTable(getBeId());
        if (mainavailconf != null && mainavailconf.size() > 0) {
            Long id = mainavailconf.getLong(1, "id");
            getModuleController().readRecord(id);
            WebUtil.update("mainView");
        } else {
            super.afterCreated(action);
            prepareData(action);
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    @Override
    public boolean beforeSaveAction(ModuleAction action) {
        EntityLib.i18nFieldToJson(getEntity(), CawGlobal.getModule("availConf"), false);
        SqlTable availTypeConf = this.getEntity().getData("availtypeconf");
        SqlTable availFormulaConf = this.getEntity().getData("availformulaconf");
        availTypeConf.clear();
        availFormulaConf.clear();
        for (int rec = 1; rec <= showTable.size(); rec++) {
            availTypeConf.addRow();
            // availTypeConf.size() is the number of the row that addRow just appended.
            availTypeConf.setValue(availTypeConf.size(), "availTypeId", showTable.getValue(rec, "availTypeId"));
            availTypeConf.setValue(availTypeConf.size(), "condFormula", showTable.getValue(rec, "condFormula"));
            availTypeConf.setValue(availTypeConf.size(), "desc", showTable.getValue(rec, "desc"));
            availTypeConf.setValue(availTypeConf.size(), "modifyDate", showTable.getValue(rec, "modifyDate"));
            availTypeConf.setValue(availTypeConf.size(), "modifyUid", showTable.getValue(rec, "modifyUid"));

            for (String fieldName : showTable.getFieldsName()) {
                // Only names with exactly one underscore, shaped like qtyType_<id>, qualify. A
                // name such as qtyType_12_x splits into three parts and is skipped.
                if (!fieldName.startsWith("qtyType_") || fieldName.split("_").length != 2)
                    continue;
                Long qtyTypeId = ConvertLib.toLong(fieldName.split("_")[1]);
                if (qtyTypeId != 0) {
                    availFormulaConf.addRow();
                    availFormulaConf.setValue(availFormulaConf.size(), "availTypeId", showTable.getValue(rec, "availTypeId"));
                    availFormulaConf.setValue(availFormulaConf.size(), "qtyTypeId", qtyTypeId);
                    availFormulaConf.setValue(availFormulaConf.size(), "availEffType", showTable.getValue(rec, fieldName));
                }
            }
        }

        return true;
    }

    private void prepareData(ModuleAction action) {
        // Rebuilds every grid from the caches. The order matters: prepareAvailFMData adds the
        // qtyType_<id> and modify fields to showTable before prepareShowTableData writes into
        // them. prepareLastTranList must finish before its dates are copied into the source rows.
        // clearVarData then resets all editing state and panels.
        SqlTable availType = this.getEntity().getData("availtype");
        SqlTable qtyType = this.getEntity().getData("qtytype");
        SqlTable availSourceConf = this.getEntity().getData("availsourceconf");
        SqlTable availformulaconf = this.getEntity().getData("availformulaconf");

        // These display and UI-only fields are added to the entity tables so that the qtytype
        // label columns and the source grid columns have somewhere to hold values.
        qtyType.addField(new SqlTableField("locTypeListMess", String.class));
        qtyType.addField(new SqlTableField("locListMess", String.class));
        qtyType.addField(new SqlTableField("beListMess", String.class));

        availSourceConf.addField(new SqlTableField("lastDate", java.util.Date.class));
        availSourceConf.addField(new SqlTableField("newRow", Boolean.class));
        availSourceConf.addField(new SqlTableField("condBtn", String.class));

        // All three caches are read under key 0L. The source rows loaded into availsourceconf come
        // from erp_availSource, not from the record that was read.
        SqlTable cacheAvailType = (SqlTable) CawCache.getObject("erp_availType", 0L);
        SqlTable cacheQtyType = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
        SqlTable cacheAvailSource = (SqlTable) CawCache.getObject("erp_availSource", 0L);

        prepareAvailFMData(availType, qtyType, cacheAvailType, cacheQtyType);

        // Replaces the source rows with a fresh copy of the cache, so source edits that were not
        // saved are dropped on every prepareData.
        availSourceConf.clear();
        SqlTableLib.append(availSourceConf, cacheAvailSource);
        // Empty table with the same fields as availsourceconf, including the three fields added
        // above, because genEmptyTable runs after they were added.
        showSourceTable = availSourceConf.genEmptyTable();

        SqlTable availFormulaConf = this.getEntity().getData("availformulaconf");
        SqlTable availTypeConf = this.getEntity().getData("availtypeconf");
        prepareShowTableData(cacheAvailType, cacheQtyType, availTypeConf, availFormulaConf);

        prepareLastTranList();
        clearVarData();

        // Fills lastDate on each source row from the stock service result, matched by module code.
        // Rows whose module is not in lastTranList keep whatever lastDate they had.
        for (int rec = 1; rec <= availSourceConf.size(); rec++) {
            String moduleName = availSourceConf.getValueStr(rec, "module");
            if (tranStaticIndex != null && tranStaticIndex.seek(moduleName) > 0 ) {
                availSourceConf.setValue(rec, "lastDate", lastTranList.getValue(tranStaticIndex.seek(moduleName),"lastDate"));
            }
        }
        // Marks each loaded formula row through setModifyField with false, after the rows were
        // rebuilt from the cache.
        for (int rec = 1; rec <= availformulaconf.size(); rec++) {
            MacBeanUtil.setModifyField(availformulaconf, rec, false);
        }
        MacBeanUtil.customizedBeSelect(getModule(), getBeId());

        // View variable sf is true for a super user, or when SFUtil reports flag g as enabled.
        this.setVariable("sf", (MacUtil.isSuperUser() || SFUtil.isFlagEnable("g")));

    }

    private void prepareAvailFMData(SqlTable availType, SqlTable qtyType, SqlTable cacheAvailType, SqlTable cacheQtyType) {
        // Refills the availtype and qtytype tables from the caches and builds availList. It adds
        // or re-shows one edit-table column and one showTable field per visible quantity type. It
        // also builds the readable location type, location and be list texts, and rebuilds
        // beListSet.
        boolean availUseI18n;
        boolean qtyUseI18n;
        availType.clear();
        qtyType.clear();
        // When i18n applies to desc, combo labels and column labels are message keys built from
        // the row code; otherwise the raw desc is used.
        availUseI18n = MessLib.isUseI18n("availtype", "desc");
        qtyUseI18n = MessLib.isUseI18n("qtytype", "desc");

        if (cacheAvailType != null && cacheAvailType.size() > 0) {
            MacBeanUtil.createI18InfoField(cacheAvailType, "availtype");
            SqlTableLib.append(availType, cacheAvailType);
            // availList is rebuilt only when the avail type cache has rows; with an empty or
            // missing cache the previous list stays.
            availList.clear();
            ComboOption option = new ComboOption();
            option.setLabel("--");
            option.setValue(0);
            option.setType("option");
            availList.add(option);
            for (int rec = 1; rec <= cacheAvailType.size(); rec++) {
                option = new ComboOption();
                option.setLabel(availUseI18n ? "ce01_trdg.availType_" + cacheAvailType.getString(rec, "code") : cacheAvailType.getValueStr(rec, "desc"));
                option.setValue(cacheAvailType.getValue(rec, "id"));
                option.setType("option");
                availList.add(option);
            }
        }

        if (cacheQtyType != null && cacheQtyType.size() > 0) {
            MacBeanUtil.createI18InfoField(cacheQtyType, "qtytype");
            SqlTableLib.append(qtyType, cacheQtyType);
            EditTable eTable = (EditTable) WebUtil.findComponent("availFormulaConf");
            // mark existing qty type columns as system columns; active ones are reset below
            List<String> fieldsName = showTable.getFieldsName();
            for (int i = 0; i < fieldsName.size(); i++) {
                String colname = fieldsName.get(i);
                if (colname.startsWith("qtyType_")) {
                    if (eTable.getColumn(colname) != null) {
                        eTable.getColumn(colname).addAttribute("sysColumn", true);
                    }
                }
            }

            // A quantity type gets a column unless it is expired or its beList is restricted to
            // other be ids. For example, with beList "3,7", be id 7 is shown and be id 5 is
            // skipped, while an empty beList is shown for every be id. Matching is exact on each
            // comma-separated piece, so "3, 7" with a space does not match 7.
            for (int rec = 1; rec <= cacheQtyType.size(); rec++) {
                String beList = ConvertLib.toString(cacheQtyType.getValueStr(rec, "beList"));
                boolean isInFlag = false;
                String[] beLists = beList.split(",");
                for (String be : beLists) {
                    if (ConvertLib.toString(getBeId()).equals(be)) {
                        isInFlag = true;
                        break;
                    }
                }

                if (cacheQtyType.getBoolean(rec, "expired") || (!StringLib.isEmpty(beList) && !isInFlag)) {
                    continue;
                }
                // An existing column from an earlier prepareData is reused. Only a new column also
                // gets a showTable field, so fields accumulate across refreshes rather than being
                // recreated.
                Option column = eTable.getColumn("qtyType_" + cacheQtyType.getLong(rec, "id"));

                if (column == null) {
                    column = new Option("tableColumn");
                    column.addAttribute("columnName", "qtyType_" + cacheQtyType.getLong(rec, "id"));
                    column.addAttribute("label", qtyUseI18n ? "ce01_trdg.qtyType_" + cacheQtyType.getString(rec, "code") : cacheQtyType.getValueStr(rec, "desc"));
                    column.addAttribute("edittype", "cawCombo");
                    column.addAttribute("pattern", "trdg_availEffType");
                    column.addAttribute("width", 100);
                    eTable.addOption(column);
                    showTable.addField(new SqlTableField("qtyType_" + cacheQtyType.getLong(rec, "id"), String.class));
                }
                // Setting sysColumn to false re-exposes this column after the loop above flagged
                // every qtyType_ column; columns of expired or excluded types stay flagged.
                column.addAttribute("sysColumn", false);
            }
            // The modifyDate, modifyDateStr and modifyUid fields are added to showTable only here.
            // They exist only after a non-empty quantity type cache has been processed once.
            Option column = eTable.getColumn("modifyDateStr");
            if (column == null) {
                column = new Option("tableColumn");
                column.addAttribute("columnName", "modifyDateStr");
                column.addAttribute("label", "core.lastModifyDate");
                column.addAttribute("edittype", "cawText");
                column.addAttribute("pattern", "char40");
                eTable.addOption(column);

                showTable.addField(new SqlTableField("modifyDate", java.util.Date.class));
                showTable.addField(new SqlTableField("modifyDateStr", String.class));
            }
            column.addAttribute("sysColumn", false);

            column = eTable.getColumn("modifyUid");

            if (column == null) {
                column = new Option("tableColumn");
                column.addAttribute("columnName", "modifyUid");
                column.addAttribute("label", "core.lastModifyUid");
                column.addAttribute("edittype", "cawLookup");
                column.addAttribute("pattern", "simpleUser");
                eTable.addOption(column);
                showTable.addField(new SqlTableField("modifyUid", Long.class));
            }
            column.addAttribute("sysColumn", false);

            eTable.getColumnInfo();
        }

        // Lookup tables for turning the comma-separated id lists on each qtytype row into readable
        // text; each is indexed by id as a string.
        SqlTable locType = ErpQueryUtil.searchDataByCond("loctype","id != 0");
        ITableStaticIndex locTypeStaticIndex = new TableStaticIndexAdapter(locType) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "id");
            }
        };
        locTypeStaticIndex.action();

        SqlTable loc = ErpQueryUtil.searchDataByCond("loc","id != 0");
        ITableStaticIndex locStaticIndex = new TableStaticIndexAdapter(loc) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "id");
            }
        };
        locStaticIndex.action();

        // be rows are taken from dept where beDept = 1 and indexed by id like the location tables.
        SqlTable be = ErpQueryUtil.searchDataByCond("dept","beDept = 1");
        ITableStaticIndex beStaticIndex = new TableStaticIndexAdapter(be) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "id");
            }
        };
        beStaticIndex.action();
        // Fills the three display texts on every qtytype row. For example, a locTypeList of "4,9"
        // becomes the desc(code) labels of rows 4 and 9, joined with " , ".
        for (int rec = 1; rec <= qtyType.size(); rec++) {
            qtyType.setValue(rec, "locTypeListMess", getLocTypeListMess(locType,locTypeStaticIndex,qtyType.getValueStr(rec,"locTypeList")));
            qtyType.setValue(rec, "locListMess", getLocTypeListMess(loc,locStaticIndex,qtyType.getValueStr(rec,"locList")));
            qtyType.setValue(rec, "beListMess", getLocTypeListMess(be,beStaticIndex,qtyType.getValueStr(rec,"beList")));
        }

        // Rebuilt on every prepareData from getBeTable() ids; the beBtn callback reads it to keep
        // selections outside this set.
        beListSet = new HashSet<>();

        SqlTable beTable = MacBeanUtil.getBeTable();
        if (beTable != null && beTable.size() > 0) {
            for (int i = 1; i <= beTable.size(); i++) {
                beListSet.add(beTable.getLong(i, "id"));
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void prepareLastTranList() {
        if (lastTranList == null) {
            lastTranList = new SqlTable();
            lastTranList.addField(new SqlTableField("module", String.class));
            lastTranList.addField(new SqlTableField("lastDate", java.util.Date.class));
        } else {
            lastTranList.clear();
        }
        List<String> chkList = new ArrayList<>();
        // moduleList is walked as ComboOption through a raw cast; any element that is not a
        // ComboOption at runtime makes the loop throw ClassCastException.
        for ( ComboOption option : (List<ComboOption>) (List) moduleList ) {
            lastTranList.addRow();
            lastTranList.setValue(lastTranList.size(), "module", ConvertLib.toString(option.getValue()));
            chkList.add(ConvertLib.toString(option.getValue()));
        }
        // The index can be built before the service call because the module keys of lastTranList
        // do not change afterwards; only lastDate is filled in.
        tranStaticIndex = new TableStaticIndexAdapter(lastTranList) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow,"module");
            }
        };
        tranStaticIndex.action();

        Map<String, String> queryParam = new HashMap<>();
        queryParam.put("menuList", MacJSONUtil.objectToJson(chkList));
        SqlTable stkInfo = ErpQueryUtil.getWsDataWithQueryParam("erp/trdg/stock/0", queryParam);
        ITableStaticIndex stkStaticIndex = new TableStaticIndexAdapter(stkInfo) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow,"module");
            }
        };
        stkStaticIndex.action();

        // A module missing from the service result gets the empty time rather than a leftover
        // date, because the table was cleared and refilled above.
        for ( int rec = 1 ; rec <= lastTranList.size(); rec ++ ) {
            int index = stkStaticIndex.seek(lastTranList.getValueStr(rec,"module"));
            if ( index > 0 ) {
                lastTranList.setValue(rec, "lastDate", stkInfo.getValue(index, "lastDate"));
            } else {
                lastTranList.setValue(rec, "lastDate", DateLib.getEmptyTime());
            }
        }
    }

    private void prepareShowTableData(SqlTable cacheAvailType, SqlTable cacheQtyType, SqlTable availTypeConf, SqlTable availFormulaConf) {
        // Rebuilds showTable and availSet. With no saved availtypeconf rows, it seeds one new row
        // per cached avail type flagged sysUse and presets effects from quantity type codes.
        // Otherwise it copies the saved type rows and pivots the formula rows into their
        // qtyType_<id> cells. Formula rows whose availability type has no saved type row are
        // ignored.
        showTable.clear();
        availSet.clear();
        if (availTypeConf.size() == 0) {
            for (int rec = 1; rec <= cacheAvailType.size(); rec++) {
                Long availTypeId = cacheAvailType.getLong(rec, "id");
                // Only sysUse avail types are seeded; the others have to be added by the user.
                if (!cacheAvailType.getBoolean(rec, "sysUse")) {
                    continue;
                }
                showTable.addRow();
                showTable.setValue(showTable.size(), "availTypeId", availTypeId);
                showTable.setValue(showTable.size(), "condFormula", "");
                showTable.setValue(showTable.size(), "newRow", true);
                showTable.setValue(showTable.size(), "modifyDate", DateLib.getEmptyTime());
                // Seeded rows get an empty modify time and user 0, so the modify columns show
                // nothing until the row is saved.
                showTable.setValue(showTable.size(), "modifyUid", 0L);

                updateEditBtn(showTable, showTable.size());

                availSet.add(availTypeId);

                // Presets the effect for known quantity type codes and leaves every other code
                // unset. For example, a type with code STK sets qtyType_<its id> to "inc", code
                // CSN sets it to "dec", and an unlisted code leaves the cell empty.
                for (int index = 1; index <= cacheQtyType.size(); index++) {
                    Long qtyTypeId = cacheQtyType.getLong(index, "id");
                    String qtyTypeCode = cacheQtyType.getString(index, "code");
                    if (isIn(qtyTypeCode, new String[] { "ETA_PO", "VSN", "STK", "PRCOM", "QC_PO&VSN", "ETA_SJB", "SSN", "QC_SJB&SSN",
                            "ETA_MJB", "PDN", "QC_PJB&PDN" })) {
                        showTable.setValue(showTable.size(), "qtyType_" + qtyTypeId, "inc");
                    } else if (isIn(qtyTypeCode, new String[] { "ETD_SO", "CSN", "ETD_CO", "QC_SO&CSN", "RESV_SJB", "RESV_MJB" })) {
                        showTable.setValue(showTable.size(), "qtyType_" + qtyTypeId, "dec");
                    }
                }
            }
        } else {
            // Maps availTypeId to its showTable row. If the same type appears twice in
            // availtypeconf, the later row wins and receives all of its formula values.
            Map<Long, Integer> recList = new HashMap<>();
            for (int rec = 1; rec <= availTypeConf.size(); rec++) {
                Long availTypeId = availTypeConf.getLong(rec, "availTypeId");
                availSet.add(availTypeId);
                showTable.addRow();
                showTable.setValue(showTable.size(), "availTypeId", availTypeId);
                showTable.setValue(showTable.size(), "condFormula", availTypeConf.getValue(rec, "condFormula"));
                showTable.setValue(showTable.size(), "desc", availTypeConf.getValue(rec, "desc"));
                showTable.setValue(showTable.size(), "modifyDate", availTypeConf.getValue(rec, "modifyDate"));
                showTable.setValue(showTable.size(), "modifyUid", availTypeConf.getValue(rec, "modifyUid"));

                updateEditBtn(showTable, showTable.size());

                recList.put(availTypeId, showTable.size());
            }
            // Pivots each formula row into a cell. For example, the row (availTypeId 5, qtyTypeId
            // 12, availEffType "inc") sets the qtyType_12 cell of the showTable row for type 5 to
            // "inc".
            for (int rec = 1; rec <= availFormulaConf.size(); rec++) {
                Long availTypeId = availFormulaConf.getLong(rec, "availTypeId");
                Long qtyTypeId = availFormulaConf.getLong(rec, "qtyTypeId");
                if (recList.containsKey(availTypeId)) {
                    showTable.setValue(recList.get(availTypeId), "qtyType_" + qtyTypeId, availFormulaConf.getValue(rec, "availEffType"));
                }
            }
        }
    }

    @Override
    public String getFTName() {
        return "availformulaconf";
    }

    public SqlTable getShowTable() {
        return showTable;
    }

    public void setShowTable(SqlTable showTable) {
        this.showTable = showTable;
    }

    public SqlTable getShowSourceTable() {
        return showSourceTable;
    }

    public void setShowSourceTable(SqlTable showSourceTable) {
        this.showSourceTable = showSourceTable;
    }

    public List<ComboOption> getAvailList() {
        return availList;
    }

    public void setAvailList(List<ComboOption> availList) {
        this.availList = availList;
    }

    public List<MessComboOption> getModuleList() {
        return moduleList;
    }

    public void setModuleList(List<MessComboOption> moduleList) {
        this.moduleList = moduleList;
    }

    public FilterGroupDto getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterGroupDto filterData) {
        this.filterData = filterData;
    }

    public FilterGroupDto getSourceFilterData() {
        return sourceFilterData;
    }

    public void setSourceFilterData(FilterGroupDto sourceFilterData) {
        this.sourceFilterData = sourceFilterData;
    }

    public FilterFieldData getSourceFilterFields() {
        return sourceFilterFields;
    }

    public void setSourceFilterFields(FilterFieldData sourceFilterFields) {
        this.sourceFilterFields = sourceFilterFields;
    }

    /**
     * Builds the field list for the formula condition editor. It is rebuilt on every call, not
     * cached. The pro group lists seven fixed fields first, in a set order, and id uses the
     * trdgpro pattern. All other pro columns follow, except the excluded ones, which also include
     * those seven so that none appears twice. The proco group adds every column except its key and
     * system columns.
     */
    public FilterFieldData getFilterFields() {

        FilterFieldData fields = new FilterFieldData();
        DdTable table = CawGlobal.getDDTable("pro");
        if (table != null) {
            fields.addField(FilterField.createGroup("pro", "pro", table.getMess()));
            String[] proFields = { "code", "id", "seriesId", "matcatId", "barCode", "desc", "dDesc" };
            for (String fieldName : proFields) {
                // Each of the seven fixed names must be a column of the pro table, because the
                // column is used without a null check.
                DdColumn field = table.getColumn().get(fieldName);
                String defPattern = field.getDefPattern();
                if ( fieldName.equals("id")) {
                    defPattern = "trdgpro";
                }
                fields.addField(FilterField.createField("pro." + fieldName, "pro", field.getMess(), defPattern));
            }
            for (String fieldName : table.getColumn().keySet()) {
                if (MacUtil.isIn(fieldName,
                        new String[] { "useAccessWI", "itemNo", "footerKey", "ce01Module", "sysJson", "useAccess", "code", "id", "seriesId", "matcatId", "barCode", "desc", "dDesc" })) {
                    continue;
                }
                DdColumn field = table.getColumn().get(fieldName);
                fields.addField(FilterField.createField("pro." + fieldName, "pro", field.getMess(), field.getDefPattern()));
            }
        }
        DdTable proco = CawGlobal.getDDTable("proco");
        if (proco != null) {
            fields.addField(FilterField.createGroup("proco", "proco", proco.getMess()));
            for (String fieldName : proco.getColumn().keySet()) {
                if ( MacUtil.isIn(fieldName, new String[]{"id", "hId", "beId", "useAccessWI", "ce01Module", "sysJson", "useAccess"}) ) {
                    continue;
                }

                DdColumn field = proco.getColumn().get(fieldName);
                fields.addField(FilterField.createField("proco." + fieldName, "proco", field.getMess(), field.getDefPattern()));
            }
        }
        return fields;
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        if (isIn(ve.getComponent().getId(), new String[] { "qtytype", "availtype" })) {
            EditTable eTable = (EditTable) ve.getComponent();
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if (eTable.getCellColumnName().equals("code")) {
                if (!StringLib.isEmpty(ConvertLib.toString(ve.getNewValue()))) {
                    SqlTable chkTable = getEntity().getData(ve.getComponent().getId());
                    for (int i = 1; i <= chkTable.size(); i++) {
                        // The row being edited is skipped, so keeping a row's own code is not a
                        // duplicate.
                        if ( i != index && chkTable.getValue(i, "code").equals(ve.getNewValue()) ) {
                            MacWebUtil.addDuplicatedMessage(ve.getComponent(), "code");
                            return false;
                        }
                    }
                }
            } else if ( eTable.getCellColumnName().equals("depLoc")) {
                // The depLoc check returns directly, so the base validateValue does not run for
                // that column.
                return !StringLib.isEmpty(ConvertLib.toString(ve.getNewValue()));
            }
        } else if ( ve.getComponent().getId().equals("availFormulaConf")) {
            EditTable eTable = (EditTable) ve.getComponent();
            if ( eTable.getCellColumnName().equals("availTypeId")) {
                // availSet still holds the type this row had before the change, so choosing the
                // value the row already holds is rejected as well.
                if ( availSet.contains(ConvertLib.toLong(ve.getNewValue()))) {
                    MessageUtil.postMessage(ve.getComponent(), WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.duplicated_key").replace("%dupMess%", CawGlobal.getMess("ce01_trdg.availType")));
                    return false;
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange( vce );
        UIComponent component = vce.getComponent();
        if ( component.getId().equals("qtytype")) {
            EditTable eTable = (EditTable) component;
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if ( eTable.getCellColumnName().equals("depLocType")) {
                // For example, switching depLocType to "specific" keeps locTypeList, sets depLoc
                // to "all" and clears locList. Switching it to "all" clears both lists. Any other
                // value empties depLoc.
                if ( isIn(ConvertLib.toString(vce.getNewValue()), new String[] { "all", ""  })) {
                    getEntity().getData("qtytype").setValue(index, "locTypeListMess", "");
                    getEntity().getData("qtytype").setValue(index, "locTypeList", "");
                }
                if ( isIn(ConvertLib.toString(vce.getNewValue()), new String[] { "all" ,  "specific" }) ) {
                    getEntity().getData("qtytype").setValue(index, "depLoc", "all");
                } else {
                    getEntity().getData("qtytype").setValue(index, "depLoc", "");
                }
                getEntity().getData("qtytype").setValue(index, "locListMess", "");
                getEntity().getData("qtytype").setValue(index, "locList", "");
            } else if (eTable.getCellColumnName().equals("depLoc")) {
                if ( isIn(ConvertLib.toString(vce.getNewValue()), new String[] { "all", ""})) {
                    getEntity().getData("qtytype").setValue(index, "locListMess", "");
                    getEntity().getData("qtytype").setValue(index, "locList", "");
                }
            } else if (eTable.getCellColumnName().equals("expired")) {
                // Checking expired stamps the current user and date, and unchecking resets them to
                // 0 and the empty time.
                if ( ConvertLib.toBoolean(vce.getNewValue())) {
                    getEntity().getData("qtytype").setValue(index, "expiredUid", CawContext.getUser().getUid());
                    getEntity().getData("qtytype").setValue(index, "expiredDate", DateLib.getCurDate());
                } else {
                    getEntity().getData("qtytype").setValue(index, "expiredUid", 0L);
                    getEntity().getData("qtytype").setValue(index, "expiredDate", DateLib.getEmptyTime());
                }
            } else if (eTable.getCellColumnName().equals("isStandard")) {
                // A standard quantity type is not tied to particular be ids, so checking
                // isStandard clears beList and its text.
                if ( ConvertLib.toBoolean(vce.getNewValue())) {
                    getEntity().getData("qtytype").setValue(index, "beList", "");
                    getEntity().getData("qtytype").setValue(index, "beListMess", "");
                }
            }
            MacBeanUtil.setModifyField(getEntity().getData("qtytype"),index);
        } else if ( component.getId().equals("availtype")) {
            EditTable eTable = (EditTable) component;
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            // Availability type expiry is stamped the same way as for qtytype, but the row is not
            // passed to setModifyField here.
            if ( eTable.getCellColumnName().equals("expired")) {
                if (ConvertLib.toBoolean(vce.getNewValue())) {
                    getEntity().getData("availtype").setValue(index, "expiredUid", CawContext.getUser().getUid());
                    getEntity().getData("availtype").setValue(index, "expiredDate", DateLib.getCurDate());
                } else {
                    getEntity().getData("availtype").setValue(index, "expiredUid", 0L);
                    getEntity().getData("availtype").setValue(index, "expiredDate", DateLib.getEmptyTime());
                }
            }
        } else if ( component.getId().equals("availFormulaConf")) {
            EditTable eTable = (EditTable) component;
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if ( eTable.getCellColumnName().equals("availTypeId")) {
                // Swaps the old type for the new one so that availSet keeps matching the grid.
                // Choosing "--" (0) on the row whose condition panel is open closes that panel.
                availSet.remove(ConvertLib.toLong(vce.getOldValue()));
                availSet.add(ConvertLib.toLong(vce.getNewValue()));
                if (ConvertLib.toLong(vce.getNewValue()) == 0 && editFormulaIndex == index) {
                    clearVarData(1);
                    WebUtil.update("footerPanel2");
                }
            }
            MacBeanUtil.setModifyField(showTable, index);
        } else if ( component.getId().equals("availSourceConf")) {
            EditTable eTable = (EditTable) component;
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if ( eTable.getCellColumnName().equals("module")) {
                String moduleName = ConvertLib.toString(vce.getNewValue());
                // Clearing the module empties lastDate and availEffType. When this row's settings
                // panel is open, clearVarData(2) also resets editQtyTypeIndex and hides the source
                // table, not only the source panel.
                if ( StringLib.isEmpty(moduleName)) {
                    showSourceTable.setValue(index, "lastDate", DateLib.getEmptyTime());
                    showSourceTable.setValue(index, "availEffType", "");
                    if ( editSourceIndex == index) {
                        clearVarData(2);
                        WebUtil.update("sourceSettingPanel");
                    }
                } else {
                    // Fills the default column mapping for the module, with the last argument true
                    // only for pret and sret.
                    TradeUtil.setDefaultFieldMapping(moduleName, index, showSourceTable, isIn(moduleName, new String[] { "pret", "sret" }));
                    if (tranStaticIndex != null && tranStaticIndex.seek(moduleName) > 0) {
                        java.util.Date lastDate = (java.util.Date) lastTranList.getValue(tranStaticIndex.seek(moduleName), "lastDate");
                        // effDate defaults to the day after the module's last transaction; for
                        // example, a lastDate of the 10th gives an effDate of the 11th.
                        java.util.Date effDate = DateLib.dateAdd(lastDate, 1, "day");
                        showSourceTable.setValue(index, "lastDate", lastDate);
                        showSourceTable.setValue(index, "effDate", effDate);
                    }
                    // When the row whose panel is open changes module, the panel variables are
                    // reloaded from the row so they show its new mapping.
                    if ( editSourceIndex == index) {
                        resetVarData();
                        WebUtil.update("sourceSettingPanel");
                    }
                    updateCondBtn(showSourceTable, index);
                }
            }
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        if (event.getLookupAction().getFrom().equals("lookupAddon")) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("tableSchema", "=", CawLib.getConfig("caw.database.dbname")));
            if (isIn(actionCommand, new String[] { "btn_set_date", "btn_set_dDate" })) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "datetime"));
                // Audit date columns are never offered as date fields, and expDate is offered only
                // when lot numbers are in use for this be id.
                param.getAppendConds().add(
                        ErpQueryUtil.simpleCond("columnName", " not in ", "'statusModifyDate','lastModifyDate','createDate','expiredDate'" + (TradeUtil.getUseLotno(getBeId()) ? "" : ",'expDate'")));
                // The main date field comes from the main table of the module on the edited source
                // row, while the other date field comes from the chosen footer table.
                if (isIn(actionCommand, new String[] { "btn_set_date" })) {
                    String moduleName = showSourceTable.getString(editSourceIndex, "module");
                    Module module = CawGlobal.getModule(moduleName);
                    if (module != null) {
                        param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "=", module.getMainTable()));
                    }
                } else {
                    param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "=", ConvertLib.toString(getVariable("footer_value"))));
                }
            } else if (isIn(actionCommand, new String[] { "btn_set_pro", "btn_set_unit", "btn_set_dualUnit", "btn_set_sourceTran", "btn_set_ppro", })) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "bigInt"));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("columnName", " not in ", "'id','hId','beId'"));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "=", ConvertLib.toString(getVariable("footer_value"))));
            } else if (isIn(actionCommand, new String[] { "btn_set_qty", "btn_set_dualQty" })) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "decimal"));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "=", ConvertLib.toString(getVariable("footer_value"))));
            } else if (isIn(actionCommand, new String[] { "btn_set_lot", "btn_set_sourceType", "btn_set_sourceLot" })) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "varchar"));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("columnName", " not in ", "'itemNo','footerKey'"));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "=", ConvertLib.toString(getVariable("footer_value"))));
            }
            else if (isIn(actionCommand, new String[] { "btn_set_footer" })) {
                // Builds a quoted, comma-separated list of the module's tables, skipping _attach,
                // _black and _white tables and the mainLotno table. For example, tables a, b and
                // a_attach give 'a','b'. If every table is skipped, the condition is still added
                // with an empty list.
                String moduleName = showSourceTable.getString(editSourceIndex, "module");
                Module module = CawGlobal.getModule(moduleName);
                if (module != null) {
                    String tableName = "";
                    // get all tables except "_attach","_black","_white" and the main lot number table
                    for ( String key : module.getTable().keySet() ) {
                        if ( key.endsWith("_attach") || key.endsWith("_black") || key.endsWith("_white") || key.equals(ConvertLib.toString(module.getParam().get("mainLotno")))) {
                            continue;
                        }
                        tableName+= "'" + key + "',";
                    }
                    if ( tableName.length() > 0 ) tableName = tableName.substring(0,tableName.length() - 1);
                    param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "in", tableName));
                }
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        if ("lookup".equals(dialog.getDialogName()) && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            JSONObject lookupResult = (JSONObject) dialog.getReturn().getResult();
            if (actionCommand.equals("btn_set_footer")) {
                // need clear other field when footer changed
                if ( !ConvertLib.toString(getVariable("footer")).equals(lookupResult.getString("code"))) {
                    setVariable("footer", lookupResult.getString("code"));
                    setVariable("footer_value", lookupResult.getString("tableName"));
                    String moduleName = showSourceTable.getValueStr(editSourceIndex,"module");
                    setSourceFilterFields(getFilterField(moduleName,lookupResult.getString("tableName")));
                    setVariable("pro", "");
                    setVariable("proField_value", "");
                    setVariable("unit", "");
                    setVariable("unitField_value", "");
                    setVariable("qty", "");
                    setVariable("qtyField_value", "");
                    setVariable("dualUnit", "");
                    setVariable("dualUnitField_value", "");
                    setVariable("dualQty", "");
                    setVariable("dualQtyField_value", "");
                    WebUtil.update("footer_text", "condFilter", "pro_text", "unit_text", "qty_text" , "dualUnit_text", "dualQty_text");
                }
            } else if (actionCommand.equals("btn_set_date")) {
                setVariable("dateField", lookupResult.getString("code"));
                // The date pick also keeps its table name, because the date column may come from
                // the module's main table rather than the footer table.
                setVariable("dateTable_value", lookupResult.getString("tableName"));
                setVariable("dateField_value", lookupResult.getString("columnName"));
                WebUtil.update("date_text");
            } else if (actionCommand.equals("btn_set_pro")) {
                setVariable("pro", lookupResult.getString("code"));
                setVariable("proField_value", lookupResult.getString("columnName"));
                WebUtil.update("pro_text");
            } else if (actionCommand.equals("btn_set_unit")) {
                setVariable("unit", lookupResult.getString("code"));
                setVariable("unitField_value", lookupResult.getString("columnName"));
                WebUtil.update("unit_text");
            } else if (actionCommand.equals("btn_set_qty")) {
                setVariable("qty", lookupResult.getString("code"));
                setVariable("qtyField_value", lookupResult.getString("columnName"));
                WebUtil.update("qty_text");
            } else if (actionCommand.equals("btn_set_dualUnit")) {
                setVariable("dualUnit", lookupResult.getString("code"));
                setVariable("dualUnitField_value", lookupResult.getString("columnName"));
                WebUtil.update("dualUnit_text");
            } else if (actionCommand.equals("btn_set_dualQty")) {
                setVariable("dualQty", lookupResult.getString("code"));
                setVariable("dualQtyField_value", lookupResult.getString("columnName"));
                WebUtil.update("dualQty_text");
            } else if (actionCommand.equals("btn_set_lot")) {
                setVariable("lot", lookupResult.getString("code"));
                setVariable("lotField_value", lookupResult.getString("columnName"));
                WebUtil.update("lot_text");
            } else if (actionCommand.equals("btn_set_dDate")) {
                setVariable("dDateField", lookupResult.getString("code"));
                setVariable("dDateField_value", lookupResult.getString("columnName"));
                WebUtil.update("dDate_text");
            } else if (actionCommand.equals("btn_set_ppro")) {
                setVariable("ppro", lookupResult.getString("code"));
                setVariable("pproField_value", lookupResult.getString("columnName"));
                WebUtil.update("ppro_text");
            } else if (actionCommand.equals("btn_set_sourceType")) {
                setVariable("sourceType", lookupResult.getString("code"));
                setVariable("sourceTypeField_value", lookupResult.getString("columnName"));
                WebUtil.update("sourceType_text");
            } else if (actionCommand.equals("btn_set_sourceTran")) {
                setVariable("sourceTran", lookupResult.getString("code"));
                setVariable("sourceTranField_value", lookupResult.getString("columnName"));
                WebUtil.update("sourceTran_text");
            } else if (actionCommand.equals("btn_set_sourceLot")) {
                setVariable("sourceLot", lookupResult.getString("code"));
                setVariable("sourceLotField_value", lookupResult.getString("columnName"));
                WebUtil.update("sourceLot_text");
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        if ( vae.getComponent().getId().equals("btn_clear_source")) {
            setVariable("sourceType", "");
            setVariable("sourceTypeField_value", "");
            setVariable("sourceTran", "");
            setVariable("sourceTranField_value", "");
            setVariable("sourceLot", "");
            setVariable("sourceLotField_value", "");
            WebUtil.update("sourceType_text", "sourceTran_text", "sourceLot_text");
        } else if ( vae.getComponent().getId().equals("availFormulaConf")) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if (vae.getActionCommand().equals("editBtn")) {
                // Redraws the row that was being edited before, so getFooterCellStyle drops its
                // edit style. The clicked row is redrawn so it gains that style.
                if ( editFormulaIndex != rowIndex && editFormulaIndex != 0) {
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(editFormulaIndex));
                }
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                // Clicking the same row while its panel is open closes the panel; any other click
                // points the panel at the clicked row and loads its values.
                if (editFormulaIndex == rowIndex && ConvertLib.toBoolean(getVariable("showCond"))) {
                    clearVarData(1);
                } else {
                    editFormulaIndex = rowIndex;
                    setVariable("showCond", true);
                    resetVarData();
                }
                WebUtil.update("footerPanel2");
            }
        } else if ( vae.getComponent().getId().equals("availSourceConf")) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if (vae.getActionCommand().equals("editBtn")) {
                // The source panels share editSourceIndex. Closing with scope 3 keeps
                // editQtyTypeIndex, so the source table stays open behind the closed panel.
                if ( editSourceIndex != rowIndex && editSourceIndex != 0) {
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(editSourceIndex));
                }
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                if (editSourceIndex == rowIndex && ConvertLib.toBoolean(getVariable("showSourceConf"))) {
                    clearVarData(3);
                } else {
                    // setShowVariable runs before resetVarData because resetVarData picks what to
                    // load from the show flags it sets.
                    setShowVariable(3);
                    editSourceIndex = rowIndex;
                    resetVarData();
                }
                WebUtil.update("sourceSettingPanel");
            } else if (vae.getActionCommand().equals("condBtn")) {
                if ( editSourceIndex != rowIndex && editSourceIndex != 0) {
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(editSourceIndex));
                }
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                if (editSourceIndex == rowIndex && ConvertLib.toBoolean(getVariable("showSourceFilter"))) {
                    clearVarData(3);
                } else {
                    setShowVariable(4);
                    editSourceIndex = rowIndex;
                    resetVarData();
                }
                // Refreshes the condition button label of the clicked row whether the panel was
                // opened or closed.
                updateCondBtn(showSourceTable, rowIndex);
                WebUtil.update("sourceSettingPanel");
            }
        } else if ( vae.getComponent().getId().equals("qtytype")) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable qtyType = getEntity().getData("qtytype");
            if (vae.getActionCommand().equals("locTypeBtn")) {
                // Current ids are parsed from the comma-separated list, skipping empty and 0
                // entries, so that they are preselected in the lookup.
                String locTypeListStr = ConvertLib.toString(qtyType.getValue(rowIndex, "locTypeList"));
                String[] idArray = locTypeListStr.split(",");
                List<Long> idList = new ArrayList<>();
                for ( String id : idArray ) {
                    if ( !StringLib.isEmpty(id) && !id.equals("0")) {
                        idList.add(ConvertLib.toLong(id));
                    }
                }

                // The intersection cast makes the lambda serializable, so it can be kept with the
                // view-scoped bean. It captures qtyType, rowIndex and eTable from this call.
                MacWebUtil.showMLookupDialog("loctype" , idList , true , null , "TradeAvailConf_loctype" , (DialogCallback & Serializable) d -> {
                    if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        String v_data = qtyType.getString(rowIndex, "locTypeList");
                        Map<String, Object> retMap = (Map<String, Object>) d.getReturn().getResult();
                        ArrayList<StLookupDto> dtoList = (ArrayList<StLookupDto>) retMap.get("lookupDto");
                        @SuppressWarnings("unchecked")
                        List<Long> lookupList = (List<Long>) retMap.get("lookupList");
                        // Joins the selected ids with commas; for example, ids 4 and 9 become
                        // "4,9". An empty selection resets both location filters to "all" and
                        // clears their lists.
                        if ( lookupList != null && lookupList.size() > 0) {
                            String locTypeList = "";
                            for ( Long lookupId : lookupList ) {
                                locTypeList += ( locTypeList.isEmpty() ? "" : ",") + lookupId;
                            }
                            qtyType.setValue(rowIndex, "locTypeList", locTypeList);
                            qtyType.setValue(rowIndex, "locTypeListMess", getLocTypeListMess(dtoList));
                        } else {
                            qtyType.setValue(rowIndex, "depLocType", "all");
                            qtyType.setValue(rowIndex, "locTypeList", "");
                            qtyType.setValue(rowIndex, "locTypeListMess", "");
                            qtyType.setValue(rowIndex, "depLoc", "all");
                            qtyType.setValue(rowIndex, "locList", "");
                            qtyType.setValue(rowIndex, "locListMess", "");
                        }
                        // The row is marked modified only when the stored list text actually
                        // changed.
                        if (!v_data.equals(qtyType.getString(rowIndex, "locTypeList"))) {
                            MacBeanUtil.setModifyField(qtyType, rowIndex);
                        }
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                        MacWebUtil.partialUpdateEditTable(eTable);
                        // Runs a client script that flags the enclosing frame as modified when a
                        // myFrame object exists in the page.
                        FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
                    }
                });
            } else if (vae.getActionCommand().equals("locBtn")) {
                String locListStr = ConvertLib.toString(qtyType.getValue(rowIndex, "locList"));
                String[] idArray = locListStr.split(",");
                List<Long> idList = new ArrayList<>();
                for ( String id : idArray ) {
                    if ( !StringLib.isEmpty(id) && !id.equals("0")) {
                        idList.add(ConvertLib.toLong(id));
                    }
                }
                // Collects the locations already used by other quantity type rows. For example,
                // with row 1 at "3,5" and row 3 at "8" while row 2 is edited, it gives "3,5,8",
                // which the lookup then excludes.
                String chkLocList = "";
                for ( int rec = 1 ; rec <= qtyType.size(); rec++ ) {
                    String curLocList = ConvertLib.toString(qtyType.getValue(rec, "locList"));
                    if ( rec != rowIndex && !StringLib.isEmpty(curLocList)) {
                        if ( !StringLib.isEmpty(chkLocList)) chkLocList = chkLocList + ",";
                        chkLocList = chkLocList + curLocList;
                    }
                }

                List<FormatCond> conds = new ArrayList<>();
                if ( !StringLib.isEmpty(chkLocList)) conds.add(ErpQueryUtil.simpleCond("id", "not in", chkLocList));
                // With a specific location type dependency, only locations of the row's chosen
                // location types are offered.
                if ( qtyType.getValueStr(rowIndex, "depLocType").equals("specific")) conds.add(ErpQueryUtil.simpleCond("locTypeId", "in", ConvertLib.toString(qtyType.getValue(rowIndex, "locTypeList"))));

                MacWebUtil.showMLookupDialog("loc" , idList , true , null , "TradeAvailConf_loc" , (DialogCallback & Serializable) d -> {
                    if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        String v_data = qtyType.getString(rowIndex, "locList");
                        Map<String, Object> retMap = (Map<String, Object>) d.getReturn().getResult();
                        ArrayList<StLookupDto> dtoList = (ArrayList<StLookupDto>) retMap.get("lookupDto");
                        @SuppressWarnings("unchecked")
                        List<Long> lookupList = (List<Long>) retMap.get("lookupList");
                        if ( lookupList != null && lookupList.size() > 0) {
                            String locList = "";
                            for ( Long lookupId : lookupList ) {
                                locList += ( locList.isEmpty() ? "" : ",") + lookupId;
                            }
                            qtyType.setValue(rowIndex, "locList", locList);
                            qtyType.setValue(rowIndex, "locListMess", getLocTypeListMess(dtoList));
                        } else {
                            qtyType.setValue(rowIndex, "depLoc", "all");
                            qtyType.setValue(rowIndex, "locList", "");
                            qtyType.setValue(rowIndex, "locListMess", "");
                        }
                        if (!v_data.equals(qtyType.getString(rowIndex, "locList"))) {
                            MacBeanUtil.setModifyField(qtyType, rowIndex);
                        }
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                        MacWebUtil.partialUpdateEditTable(eTable);
                        FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
                    }
                } , conds);
            } else if (vae.getActionCommand().equals("beBtn")) {
                String beListStr = ConvertLib.toString(qtyType.getValue(rowIndex, "beList"));
                String[] idArray = beListStr.split(",");
                List<Long> idList = new ArrayList<>();
                String beListMessStr = ConvertLib.toString(qtyType.getValue(rowIndex, "beListMess"));
                String[] idMessArray = beListMessStr.split(",");
                List<String> idMessList = new ArrayList<>();
                // Pairs each id with the label at the same position in beListMess, falling back to
                // the id itself when there are fewer labels than ids.
                for ( int i = 0 ; i < idArray.length ; i ++ ) {
                    String id = idArray[i];
                    if ( !StringLib.isEmpty(id) && !id.equals("0")) {
                        idList.add(ConvertLib.toLong(id));
                        if ( i < idMessArray.length ) idMessList.add(idMessArray[i]);
                        else idMessList.add(id);
                    }
                }

                MacWebUtil.showMLookupDialog("beId" , idList , true , null , "TradeAvailConf_be" , (DialogCallback & Serializable) d -> {
                    if (d.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        String v_data = qtyType.getString(rowIndex, "beList");
                        Map<String, Object> retMap = (Map<String, Object>) d.getReturn().getResult();
                        ArrayList<StLookupDto> dtoList = (ArrayList<StLookupDto>) retMap.get("lookupDto");
                        @SuppressWarnings("unchecked")
                        List<Long> lookupList = (List<Long>) retMap.get("lookupList");
                        // Starts from the ids chosen in the lookup; for example, the choice 1 and
                        // 3 gives "1,3".
                        String newBeList = "";
                        String newBeListMess = "";
                        if (lookupList != null && lookupList.size() > 0) {
                            String beList = "";
                            for (Long lookupId : lookupList) {
                                beList += (beList.isEmpty() ? "" : ",") + lookupId;
                            }
                            newBeList = beList;
                            newBeListMess = getLocTypeListMess(dtoList);
                        } else {
                            newBeList = "";
                            newBeListMess = "";
                        }

                        // keep previously selected business entities that are not available to this user
                        for (int i = 0; i < idList.size(); i++) {
                            if (!beListSet.contains(idList.get(i))) {
                                newBeList = newBeList + (newBeList.isEmpty() ? "" : ",") + idList.get(i);
                                newBeListMess = newBeListMess + (newBeListMess.isEmpty() ? "" : ",") + idMessList.get(i);
                            }
                        }

                        // For example, an old list "2,15" with beListSet {1,2,3} and a new choice
                        // of 1 gives "1,15": id 15 is kept because the lookup could not offer it.
                        qtyType.setValue(rowIndex, "beList", newBeList);
                        qtyType.setValue(rowIndex, "beListMess", newBeListMess);

                        if (!v_data.equals(qtyType.getString(rowIndex, "beList"))) {
                            MacBeanUtil.setModifyField(qtyType, rowIndex);
                        }
                        // A row tied to no be id is treated as standard, and one with any id is
                        // not.
                        if ( newBeList.isEmpty()) {
                            qtyType.setValue(rowIndex, "isStandard", true);
                        } else {
                            qtyType.setValue(rowIndex, "isStandard", false);
                        }
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                        MacWebUtil.partialUpdateEditTable(eTable);
                        FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
                    }
                });
            } else if (vae.getActionCommand().equals("editBtn")) {
                if ( editQtyTypeIndex != rowIndex && editQtyTypeIndex != 0) {
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(editQtyTypeIndex));
                }
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                // Opening the source table for another quantity type resets editSourceIndex before
                // resetVarData, so the table is reloaded from that type's source rows instead of
                // reopening a source panel.
                if (editQtyTypeIndex == rowIndex && ConvertLib.toBoolean(getVariable("showSourceTable"))) {
                    clearVarData(2);
                } else {
                    setShowVariable(2);
                    editQtyTypeIndex = rowIndex;
                    editSourceIndex = 0;
                    resetVarData();
                }
                WebUtil.update("footerPanel1");
            }
        } else if ( isIn( vae.getActionCommand() , new String[]{ "btn_apply" , "btn_cancel"})) {
            // Only apply writes the panel values back; cancel closes the panel the same way. One
            // panel is closed per click, in the order condition, then source settings or filter,
            // then source table.
            if ( vae.getActionCommand().equals("btn_apply")) updateVarData();
            if ( ConvertLib.toBoolean(getVariable("showCond")) ) {
                clearVarData(1);
                MacWebUtil.reloadEditTable("availFormulaConf");
                WebUtil.update("footerPanel2");
            } else if ( ConvertLib.toBoolean (getVariable("showSourceFilter")) || ConvertLib.toBoolean(getVariable("showSourceConf"))) {
                clearVarData(3);
                MacWebUtil.reloadEditTable("availSourceConf");
                WebUtil.update("footerPanel1");
            } else if ( ConvertLib.toBoolean(getVariable("showSourceTable"))) {
                clearVarData(2);
                MacWebUtil.reloadEditTable("qtytype");
                WebUtil.update("footerPanel1");
            }
        } else if ( isIn( vae.getActionCommand() , new String[]{ "btn_set_footer"})) {
            // The table browse and the column browse both go through lookupParameter and
            // dialogCallback, which branch on the stored actionCommand.
            actionCommand = vae.getActionCommand();
            MacWebUtil.browseData("tableList");
        } else if ( isIn( vae.getActionCommand() , new String[]{
                "btn_set_date", "btn_set_pro", "btn_set_unit", "btn_set_qty", "btn_set_dualUnit",
                "btn_set_dualQty", "btn_set_lot", "btn_set_sourceType", "btn_set_sourceTran", "btn_set_sourceLot",
                "btn_set_dDate", "btn_set_ppro"})) {
            actionCommand = vae.getActionCommand();
            MacWebUtil.browseData("columnList");
        } else if ( vae.getActionCommand().equals("langChanged")) {
            // The button labels are translated messages stored in the grid cells, so they are
            // rebuilt when the language changes.
            updateEditBtn(showTable);
            updateCondBtn(showSourceTable);
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (isIn(tableName, new String[] { "availtype" })) {
            if ( isIn(columnName,new String[] { "code" ,  "desc_" + MessLib.sys_en ,"desc_" + MessLib.sys_tw ,"desc_" + MessLib.sys_cn })) {
                return !getEntity().getData(tableName).getBoolean(rowIndex,"sysUse");
            }
        } else if (tableName.equals("qtytype")) {
            if ( isIn(columnName,new String[] { "code" ,  "desc_" + MessLib.sys_en ,"desc_" + MessLib.sys_tw ,"desc_" + MessLib.sys_cn })) {
                return !getEntity().getData(tableName).getBoolean(rowIndex,"sysUse");
            } else if (isIn(columnName, new String[] { "locTypeBtn" })) {
                return getEntity().getData(tableName).getValueStr(rowIndex,"depLocType").equals("specific");
            } else if (isIn(columnName, new String[] { "depLoc" })) {
                return !StringLib.isEmpty(getEntity().getData(tableName).getValueStr(rowIndex,"depLocType"));
            } else if (isIn(columnName, new String[] { "locBtn" })) {
                return getEntity().getData(tableName).getValueStr(rowIndex,"depLoc").equals("specific");
            } else if (isIn(columnName, new String[] { "editBtn" })) {
                return StringLib.isEmpty(getEntity().getData(tableName).getValueStr(rowIndex,"depLocType"));
            }
        } else if (tableName.equals("availSourceConf")) {
            if ( isIn( columnName , new String[] { "editBtn" , "condBtn" }) ) {
                return !StringLib.isEmpty(showSourceTable.getValueStr(rowIndex,"module"));
            }
        } else if (tableName.equals("availFormulaConf") ) {
            if ( isIn( columnName , new String[] { "modifyDate" ,  "modifyUid" , "modifyDateStr"})) {
                return false;
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
        if ( isIn( tableName, new String[]{"qtytype","availtype"})) {
            if ( action.equals("delRow")) {
                return !getEntity().getData(tableName).getBoolean(rowIndex, "sysUse");
            }
        } else if ( "availFormulaConf".equals(tableName) ) {
            if ( action.equals("delRow")) {
                return false;
            }
        } else if ( "availSourceConf".equals(tableName)) {
            if ( action.equals("delRow")) {
            }
        }
        return super.footerActionEnable(tableName, rowIndex, columnName, action);
    }

    /**
     * State passed from beforeFooterDelete to afterFooterDelete. defaultAvailTypeId is set by
     * chkAvailSet and read by footerDefault and afterFooterDupRow, so those must run after a check
     * in the same request.
     */
    boolean needUpdatePanel = false ;
    long removeAvailTypeId = 0L;
    String removeQtyTypeKey = "";
    Long defaultAvailTypeId ;

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if ( tableName.equals("availSourceConf")) {
            needUpdatePanel = false;
            if (rowIndex == editSourceIndex) {
                needUpdatePanel = true;
            }
        } else if (tableName.equals("availFormulaConf")) {
            needUpdatePanel = false;
            removeAvailTypeId = showTable.getLong(rowIndex, "availTypeId");
            if ( removeAvailTypeId != 0) return false;
            if (rowIndex == editFormulaIndex) {
                needUpdatePanel = true;
            }
        } else if (tableName.equals("qtytype")) {
            removeQtyTypeKey = getEntity().getData("qtytype").getValueStr(rowIndex, "footerKey");
            needUpdatePanel = false;
            if (rowIndex == editQtyTypeIndex) {
                needUpdatePanel = true;
            }
        }
        return super.beforeFooterDelete(tableName,rowIndex);
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if ( tableName.equals("availSourceConf")) {
            if ( needUpdatePanel) {
                clearVarData(3);
                WebUtil.update("sourceSettingPanel");
            }
        } else if (tableName.equals("availFormulaConf")) {
            if ( needUpdatePanel ) {
                clearVarData(1);
                WebUtil.update("footerPanel2");
            }
            availSet.remove(removeAvailTypeId);
        } else if (tableName.equals("qtytype")) {
            if ( needUpdatePanel ) {
                clearVarData(2);
                WebUtil.update("footerPanel1");
            }
            ITableDelete delete = new TableDeleteAdapter(getEntity().getData("availsourceconf")) {
                @Override
                public boolean condition() {
                    return src.getValueStr(srcRow,"footerKey").equals(removeQtyTypeKey);
                }
            };
            delete.action();
        }
    }

    @Override
    public String getFooterCellStyle(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("qtytype") && columnName.equals("tableAction")) {
            SqlTable qtytype = getEntity().getData("qtytype");
            if ( qtytype.getLong(rowIndex,"id") == 0 ) {
                if ( editQtyTypeIndex != rowIndex) {
                    return MacWebUtil.getTableStyle("new");
                } else {
                    return MacWebUtil.getTableStyle("edit");
                }
            } else if (editQtyTypeIndex == rowIndex) {
                return MacWebUtil.getTableStyle("edit");
            }
        } else if (tableName.equals("availFormulaConf") && columnName.equals("tableAction")) {
            if (showTable.getBoolean(rowIndex,"newRow")) {
                if ( editFormulaIndex != rowIndex) {
                    return MacWebUtil.getTableStyle("new");
                } else {
                    return MacWebUtil.getTableStyle("edit");
                }
            } else if (editFormulaIndex == rowIndex) {
                return MacWebUtil.getTableStyle("edit");
            }
        } else if (tableName.equals("availSourceConf") && columnName.equals("tableAction")) {
            if (showSourceTable.getBoolean(rowIndex,"newRow")) {
                if ( editSourceIndex != rowIndex) {
                    return MacWebUtil.getTableStyle("new");
                } else {
                    return MacWebUtil.getTableStyle("edit");
                }
            } else if (editSourceIndex == rowIndex) {
                return MacWebUtil.getTableStyle("edit");
            }
        }
        return super.getFooterCellStyle(tableName,rowIndex,columnName);
    }

    @Override
    public boolean beforeFooterAction(String tableName, TableAction.ActionType actionType) {
        if ( actionType.equals(TableAction.ActionType.loadData) ) return true;
        if ( actionType.equals(TableAction.ActionType.dupRow)) {
            if ( tableName.equals("availFormulaConf")) {
                return chkAvailSet() && availList.size() != availSet.size();
            }
        }
        return true;
    }
    @Override
    public boolean beforeFooterAddRow(String tableName, int rowIndex) {
        if ( tableName.equals("availFormulaConf")) {
            return chkAvailSet();
        }
        return super.beforeFooterAddRow(tableName, rowIndex);
    }
    /**
     * Finds the first type in availList order that is not in availSet and is not 0. For example,
     * with availList "--",1,2,3 and availSet {1}, the id 0 is taken but does not stop the loop, 1
     * is skipped, and 2 is chosen. When no type is free the result is 0 and the method returns
     * false.
     */
    private boolean chkAvailSet() {
        defaultAvailTypeId = 0L;
        for (  ComboOption option : availList ) {
            if ( availSet.contains( ConvertLib.toLong(option.getValue()) )) continue;
            defaultAvailTypeId = ConvertLib.toLong(option.getValue());
            if ( defaultAvailTypeId != 0 ) break;
        }

        return defaultAvailTypeId != 0 ;
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if (tableName.equals("qtytype")) {
            getEntity().getData("qtytype").setValue(rowIndex, "isStandard", true);
            getEntity().getData("qtytype").setValue(rowIndex, "footerKey", "");
            MacBeanUtil.setModifyField(getEntity().getData("qtytype"),rowIndex);
            MacUtil.genSubFooterkey(rowIndex, getEntity().getData("qtytype"));
        } else if (tableName.equals("availFormulaConf")) {
            availSet.add( defaultAvailTypeId );
            showTable.setValue(rowIndex, "newRow", true);
            showTable.setValue(rowIndex,"availTypeId",defaultAvailTypeId);
            MacBeanUtil.setModifyField(showTable, rowIndex);
            updateEditBtn(showTable, rowIndex);
        } else if ( tableName.equals("availSourceConf")) {
            showSourceTable.setValue(rowIndex, "newRow", true);
            String footerKey = getEntity().getData("qtytype").getValueStr(editQtyTypeIndex,"footerKey");
            showSourceTable.setValue(rowIndex,"footerKey",footerKey);
            showSourceTable.setValue(rowIndex, "lastDate", DateLib.getEmptyTime());
            showSourceTable.setValue(rowIndex, "effDate", DateLib.getEmptyTime());
            showSourceTable.setValue(rowIndex, "expDate", DateLib.getEmptyTime());
            showSourceTable.setValue(rowIndex, "availEffType", "inc");
            updateCondBtn(showSourceTable,rowIndex);
        }
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);
        if ( tableName.equals("availtype")) {
            getEntity().getData("availtype").setValue(tarIndex, "id", 0L);
            getEntity().getData("availtype").setValue(tarIndex, "sysUse", false);
            getEntity().getData("availtype").setValue(tarIndex, "expired", false);
            getEntity().getData("availtype").setValue(tarIndex, "expiredDate", DateLib.getEmptyTime());
        } else if ( tableName.equals("qtytype")) {
            getEntity().getData("qtytype").setValue(tarIndex, "id", 0L);
            getEntity().getData("qtytype").setValue(tarIndex, "sysUse", false);
            getEntity().getData("qtytype").setValue(tarIndex, "expired", false);
            getEntity().getData("qtytype").setValue(tarIndex, "expiredDate", DateLib.getEmptyTime());
            getEntity().getData("qtytype").setValue(tarIndex, "footerKey", "");
            MacBeanUtil.setModifyField(getEntity().getData("qtytype"),tarIndex);
            MacUtil.genSubFooterkey(tarIndex, getEntity().getData("qtytype"));

            // The original row's key is read after the copy got its new key, so the copied source
            // rows are those of the original quantity type.
            String orgFooterKey = getEntity().getData("qtytype").getValueStr(orgIndex, "footerKey");
            SqlTable availsourceconf = getEntity().getData("availsourceconf");
            SqlTable dupTable = availsourceconf.genEmptyTable();
            ITableAppend append = new TableAppendAuto(dupTable, availsourceconf) {
                @Override
                public boolean condition() {
                    return availsourceconf.getValueStr(incRow , "footerKey").equals(orgFooterKey);
                }
            };
            append.action();
            for ( int i = 1 ; i <= dupTable.size() ; i ++ ) {
                dupTable.setValue(i,"id", 0L);
                dupTable.setValue(i,"qtyTypeId", 0L);
                dupTable.setValue(i,"footerKey", getEntity().getData("qtytype").getValueStr(tarIndex, "footerKey"));
                dupTable.setValue(i,"newRow",true);
            }
            SqlTableLib.append(availsourceconf, dupTable);
        } else if ( tableName.equals("availFormulaConf")) {
            availSet.add( defaultAvailTypeId );
            showTable.setValue(tarIndex, "newRow", true);
            showTable.setValue(tarIndex,"availTypeId",defaultAvailTypeId);
            MacBeanUtil.setModifyField(showTable, tarIndex);
        } else if ( tableName.equals("availSourceConf")) {
            showSourceTable.setValue(tarIndex, "id", 0L);
            showSourceTable.setValue(tarIndex, "newRow", true);
            java.util.Date effDate = (java.util.Date) showSourceTable.getValue(tarIndex, "effDate");
            java.util.Date lastDate = (java.util.Date) showSourceTable.getValue(tarIndex, "lastDate");
            // For example, a lastDate of the 10th with an effDate of the 5th moves effDate to the
            // 11th; an empty lastDate leaves effDate as it was.
            if (!DateLib.isEmptyDate(lastDate) && lastDate.after(effDate)) {
                showSourceTable.setValue(tarIndex, "effDate", DateLib.dateAdd(lastDate,1,"d"));
            }

        }
    }

    @Override
    public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
        super.afterFooterAction(tableName, actionType);
        UIComponent comp = WebUtil.findComponent(tableName);
        if ( comp != null && comp instanceof EditTable) {
            EditTable eTable = (EditTable) comp;
            String columnName = eTable.getCellColumnName();
            SqlTable data = getEntity().getData(tableName);
            if ( actionType.equals(TableAction.ActionType.selectAllChange)) {
                if ( tableName.equals("availtype")) {
                    if (columnName.equals("expired")) {
                        for ( int i = 1 ; i <= data.size(); i ++ ) {
                            if ( data.getBoolean(i, columnName)) {
                                data.setValue(i,"expiredUid",CawContext.getUser().getUid());
                                data.setValue(i,"expiredDate", DateLib.getCurDate());
                            } else {
                                data.setValue(i,"expiredUid",0L);
                                data.setValue(i,"expiredDate", DateLib.getEmptyTime());
                            }
                        }
                    }
                } else if (tableName.equals("qtytype")) {
                    if (columnName.equals("expired")) {
                        for ( int i = 1 ; i <= data.size(); i ++ ) {
                            if ( data.getBoolean(i, columnName)) {
                                data.setValue(i,"expiredUid",CawContext.getUser().getUid());
                                data.setValue(i,"expiredDate", DateLib.getCurDate());
                            } else {
                                data.setValue(i,"expiredUid",0L);
                                data.setValue(i,"expiredDate", DateLib.getEmptyTime());
                            }
                            MacBeanUtil.setModifyField(data,i);
                        }
                    } else if ( columnName.equals("isStandard")) {
                        for ( int i = 1 ; i <= data.size(); i ++ ) {
                            if ( data.getBoolean(i, columnName)) {
                                data.setValue(i, "beList", "");
                                data.setValue(i, "beListMess", "");
                            }
                            MacBeanUtil.setModifyField(data,i);
                        }
                    }
                } else if ( tableName.equals("availFormulaConf")) {
                    for ( int i = 1 ; i <= data.size() ; i ++ ) {
                        MacBeanUtil.setModifyField(showTable,i);
                    }
                }
                eTable.fireTableDataChanged();
            }
        }
    }

    /**
     * Joins the lookup results with " , ", using each desc or, when it is empty, its code; for
     * example, (A, "Main") and (B, "") give "Main , B".
     */
    private String getLocTypeListMess(ArrayList<StLookupDto> dtoList) {
        String locTypeListMess = "";
        for ( StLookupDto dto : dtoList ) {
            if ( !StringLib.isEmpty(locTypeListMess) ) locTypeListMess = locTypeListMess + " , ";
            locTypeListMess += StringLib.isEmpty(dto.getDesc()) ? dto.getCode() : dto.getDesc();
        }
        return locTypeListMess;
    }
    /**
     * Turns a comma-separated id list into labels through the given index, skipping ids that are
     * not found. Each label is desc(code), or just code when desc is empty; for example, "4,99"
     * with 4 as North/N1 and 99 missing gives "North(N1)".
     */
    private String getLocTypeListMess(SqlTable locTypeTable, ITableStaticIndex locTypeStaticIndex, String locTypeList) {
        String locTypeListMess = "";
        String[] locTypeArray = locTypeList.split(",");
        for ( String locType : locTypeArray ) {
            int rec = locTypeStaticIndex.seek(locType);
            if ( rec > 0 ) {
                if (!StringLib.isEmpty(locTypeListMess)) locTypeListMess = locTypeListMess + " , ";
                String desc = locTypeTable.getValueStr(rec, "desc");
                String code = locTypeTable.getValueStr(rec, "code");
                locTypeListMess += StringLib.isEmpty(desc) ? code : (desc + "(" + code + ")");
            }
        }
        return locTypeListMess;
    }

    private void clearVarData() {
        clearVarData(0);
    }

    /**
     * Resets editing state by scope. Scope 1 is the formula condition panel. Scope 2 is the
     * quantity type source table, together with everything in scope 3. Scope 3 is the source
     * settings and filter panels and all column picks. Scope 0 is all of them. allowUpdate is set
     * back to true for every scope.
     */
    private void clearVarData(int scope) {
        if ( scope == 0 || scope == 1) {
            editFormulaIndex = 0;
            setVariable("formulaCondDesc", "");
            setVariable("showCond", false);
            setFilterData(new FilterGroupDto());
        }
        if ( scope == 0 || scope == 2) {
            editQtyTypeIndex = 0;
            setVariable("showConfig", false);
            setVariable("showSourceTable", false);
        }

        if ( scope == 0 || scope == 2 || scope == 3) {
            setVariable("showSourceConf", false);
            setVariable("showSourceFilter", false);
            setVariable("sourceCondDesc", "");
            setSourceFilterData(new FilterGroupDto());
            setSourceFilterFields(new FilterFieldData());
            editSourceIndex = 0;
            setVariable("footer", "");
            setVariable("footer_value", "");
            setVariable("dateField", "");
            setVariable("dateTable_value", "");
            setVariable("dateField_value", "");
            setVariable("pro", "");
            setVariable("proField_value", "");
            setVariable("unit", "");
            setVariable("unitField_value", "");
            setVariable("qty", "");
            setVariable("qtyField_value", "");
            setVariable("dualUnit", "");
            setVariable("dualUnitField_value", "");
            setVariable("dualQty", "");
            setVariable("dualQtyField_value", "");
            setVariable("lot", "");
            setVariable("lotField_value", "");
            setVariable("dDateField", "");
            setVariable("dDateField_value", "");
            setVariable("ppro", "");
            setVariable("pproField_value", "");
            setVariable("sourceType", "");
            setVariable("sourceTypeField_value", "");
            setVariable("sourceTran", "");
            setVariable("sourceTranField_value", "");
            setVariable("sourceLot", "");
            setVariable("sourceLotField_value", "");
        }
        setVariable("allowUpdate", true);
    }

    /**
     * The values 2, 3 and 4 open the source table alone, with its settings panel, or with its
     * filter panel. For example, 3 gives showSourceTable true (3 >= 2), showSourceConf true and
     * showSourceFilter false.
     */
    private void setShowVariable(int var) {
        setVariable("showConfig", true);
        setVariable("showSourceTable", var >= 2);
        setVariable("showSourceConf", var == 3);
        setVariable("showSourceFilter", var == 4);
    }

    public void updateVarData() {
        updateVarData(false);
    }
    /**
     * Writes the open panels' variables back into the rows under edit. With sourceOnly true, the
     * formula condition and the copy of the source table into availsourceconf are skipped. The
     * settings and filter writes go into showSourceTable before that copy, so when both apply they
     * are saved in the same call.
     */
    public void updateVarData(boolean sourceOnly) {
        if ( !sourceOnly && ConvertLib.toBoolean(getVariable("showCond")) && editFormulaIndex > 0 ) {
            // The condition is stored as JSON and the button label is rebuilt from it, so the grid
            // shows whether a filter is set.
            showTable.setValue(editFormulaIndex,"condFormula",MacJSONUtil.objectToJson(getFilterData())) ;
            showTable.setValue(editFormulaIndex,"desc", ConvertLib.toString(getVariable("formulaCondDesc")));
            updateEditBtn(showTable, editFormulaIndex);
            MacBeanUtil.setModifyField(showTable,editFormulaIndex);
        }

        if ( ConvertLib.toBoolean(getVariable("showSourceConf")) && editSourceIndex > 0 ) {
            showSourceTable.setValue(editSourceIndex,"footerTableName",ConvertLib.toString(getVariable("footer_value"))) ;
            showSourceTable.setValue(editSourceIndex,"dateTableName",ConvertLib.toString(getVariable("dateTable_value"))) ;
            showSourceTable.setValue(editSourceIndex,"dateFieldName",ConvertLib.toString(getVariable("dateField_value"))) ;
            showSourceTable.setValue(editSourceIndex,"proFieldName",ConvertLib.toString(getVariable("proField_value"))) ;
            showSourceTable.setValue(editSourceIndex,"unitFieldName",ConvertLib.toString(getVariable("unitField_value"))) ;
            showSourceTable.setValue(editSourceIndex,"qtyFieldName",ConvertLib.toString(getVariable("qtyField_value"))) ;
            showSourceTable.setValue(editSourceIndex,"dualUnitFieldName",ConvertLib.toString(getVariable("dualUnitField_value"))) ;
            showSourceTable.setValue(editSourceIndex,"dualQtyFieldName",ConvertLib.toString(getVariable("dualQtyField_value"))) ;
            showSourceTable.setValue(editSourceIndex,"lotFieldName",ConvertLib.toString(getVariable("lotField_value"))) ;
            showSourceTable.setValue(editSourceIndex,"dDateFieldName",ConvertLib.toString(getVariable("dDateField_value"))) ;
            showSourceTable.setValue(editSourceIndex,"pproFieldName",ConvertLib.toString(getVariable("pproField_value"))) ;
            showSourceTable.setValue(editSourceIndex,"sourceTypeFieldName",ConvertLib.toString(getVariable("sourceTypeField_value"))) ;
            showSourceTable.setValue(editSourceIndex,"sourceTranFieldName",ConvertLib.toString(getVariable("sourceTranField_value"))) ;
            showSourceTable.setValue(editSourceIndex,"sourceLotFieldName",ConvertLib.toString(getVariable("sourceLotField_value"))) ;
        }

        if ( ConvertLib.toBoolean(getVariable("showSourceFilter")) && editSourceIndex > 0 ) {
            showSourceTable.setValue(editSourceIndex, "condFormula", MacJSONUtil.objectToJson(getSourceFilterData()) );
            showSourceTable.setValue(editSourceIndex, "desc", ConvertLib.toString(getVariable("sourceCondDesc")) );
            updateCondBtn(showSourceTable, editSourceIndex);
        }

        // Replaces the edited quantity type's source rows in availsourceconf. Rows with no module
        // are dropped from the working copy first. The old rows with this footerKey are deleted,
        // and the remaining rows are stamped with the key and given empty dates in place of null,
        // then appended.
        if ( !sourceOnly && ConvertLib.toBoolean(getVariable("showSourceTable")) && editQtyTypeIndex > 0 ) {
            String footerKey = getEntity().getData("qtytype").getValueStr(editQtyTypeIndex, "footerKey");
            SqlTable availSourceConf = getEntity().getData("availsourceconf");
            ITableDelete delete = new TableDeleteAdapter(showSourceTable) {
                @Override
                public boolean condition() {
                    return StringLib.isEmpty(src.getValueStr(srcRow,"module"));
                }
            };
            delete.action();
            delete = new TableDeleteAdapter(availSourceConf) {
                @Override
                public boolean condition() {
                    return src.getValueStr(srcRow,"footerKey").equals(footerKey);
                }
            };
            delete.action();
            for ( int rec = 1 ; rec <= showSourceTable.size() ; rec ++ ) {
                showSourceTable.setValue(rec, "footerKey", footerKey);
                if (showSourceTable.getValue(rec,"effDate") == null )
                    showSourceTable.setValue(rec,"effDate", DateLib.getEmptyTime());
                if (showSourceTable.getValue(rec,"expDate") == null )
                    showSourceTable.setValue(rec,"expDate", DateLib.getEmptyTime());
            }
            SqlTableLib.append(availSourceConf, showSourceTable );
            MacBeanUtil.setModifyField(getEntity().getData("qtytype"), editQtyTypeIndex);
        }
    }

    public void resetVarData() {
        // Loads the panel variables from the row under edit and sets allowUpdate to false while a
        // panel is open. The condition panel is handled on its own. The source settings, source
        // filter and source table branches are exclusive in that order, and since setShowVariable
        // also sets showSourceTable for the settings and filter panels, the table is reloaded only
        // when neither is open.
        if ( ConvertLib.toBoolean(getVariable("showCond"))) {
            setVariable("allowUpdate", false);
            setVariable("formulaCondDesc", showTable.getValueStr(editFormulaIndex,"desc"));
            if (!StringLib.isEmpty(showTable.getString(editFormulaIndex, "condFormula"))) {
                setFilterData(MacJSONUtil.jsonToObject(showTable.getString(editFormulaIndex, "condFormula"), FilterGroupDto.class));
            } else {
                setFilterData(new FilterGroupDto());
            }
        }
        if ( ConvertLib.toBoolean(getVariable("showSourceConf"))) {
            setVariable("allowUpdate", false);
            // Display texts come from data dictionary messages, while the _value variables keep
            // the raw table and column names that updateVarData stores.
            setVariable("footer", getTableMess(showSourceTable.getValueStr(editSourceIndex,"footerTableName")));
            setVariable("footer_value", showSourceTable.getValueStr(editSourceIndex,"footerTableName"));
            setVariable("dateField", getColumnMess(showSourceTable.getValueStr(editSourceIndex,"dateTableName"), showSourceTable.getValueStr(editSourceIndex,"dateFieldName")));
            setVariable("dateTable_value", showSourceTable.getValueStr(editSourceIndex,"dateTableName"));
            setVariable("dateField_value", showSourceTable.getValueStr(editSourceIndex,"dateFieldName"));
            setVariable("pro", getColumnMess(showSourceTable.getValueStr(editSourceIndex,"footerTableName"), showSourceTable.getValueStr(editSourceIndex,"proFieldName")));
            setVariable("proField_value", showSourceTable.getValueStr(editSourceIndex,"proFieldName"));
            setVariable("unit", getColumnMess(showSourceTable.getValueStr(editSourceIndex,"footerTableName"), showSourceTable.getValueStr(editSourceIndex,"unitFieldName")));
            setVariable("unitField_value", showSourceTable.getValueStr(editSourceIndex,"unitFieldName"));
            setVariable("qty", getColumnMess(showSourceTable.getValueStr(editSourceIndex,"footerTableName"), showSourceTable.getValueStr(editSourceIndex,"qtyFieldName")));
            setVariable("qtyField_value", showSourceTable.getValueStr(editSourceIndex,"qtyFieldName"));
            setVariable("dualUnit", getColumnMess(showSourceTable.getValueStr(editSourceIndex,"footerTableName"), showSourceTable.getValueStr(editSourceIndex,"dualUnitFieldName")));
            setVariable("dualUnitField_value", showSourceTable.getValueStr(editSourceIndex,"dualUnitFieldName"));
            setVariable("dualQty", getColumnMess(showSourceTable.getValueStr(editSourceIndex,"footerTableName"), showSourceTable.getValueStr(editSourceIndex,"dualQtyFieldName")));
            setVariable("dualQtyField_value", showSourceTable.getValueStr(editSourceIndex,"dualQtyFieldName"));
            setVariable("lot", getColumnMess(showSourceTable.getValueStr(editSourceIndex,"footerTableName"), showSourceTable.getValueStr(editSourceIndex,"lotFieldName")));
            setVariable("lotField_value", showSourceTable.getValueStr(editSourceIndex,"lotFieldName"));
            setVariable("dDateField", getColumnMess(showSourceTable.getValueStr(editSourceIndex,"footerTableName"), showSourceTable.getValueStr(editSourceIndex,"dDateFieldName")));
            setVariable("dDateField_value", showSourceTable.getValueStr(editSourceIndex,"dDateFieldName"));
            setVariable("ppro", getColumnMess(showSourceTable.getValueStr(editSourceIndex,"footerTableName"), showSourceTable.getValueStr(editSourceIndex,"pproFieldName")));
            setVariable("pproField_value", showSourceTable.getValueStr(editSourceIndex,"pproFieldName"));
            setVariable("sourceType", getColumnMess(showSourceTable.getValueStr(editSourceIndex,"footerTableName"), showSourceTable.getValueStr(editSourceIndex,"sourceTypeFieldName")));
            setVariable("sourceTypeField_value", showSourceTable.getValueStr(editSourceIndex,"sourceTypeFieldName"));
            setVariable("sourceTran", getColumnMess(showSourceTable.getValueStr(editSourceIndex,"footerTableName"), showSourceTable.getValueStr(editSourceIndex,"sourceTranFieldName")));
            setVariable("sourceTranField_value", showSourceTable.getValueStr(editSourceIndex,"sourceTranFieldName"));
            setVariable("sourceLot", getColumnMess(showSourceTable.getValueStr(editSourceIndex,"footerTableName"), showSourceTable.getValueStr(editSourceIndex,"sourceLotFieldName")));
            setVariable("sourceLotField_value", showSourceTable.getValueStr(editSourceIndex,"sourceLotFieldName"));
        } else if ( ConvertLib.toBoolean (getVariable("showSourceFilter"))) {
            setVariable("allowUpdate", false);
            setVariable("sourceCondDesc", showSourceTable.getValueStr(editSourceIndex,"desc"));
            setVariable("sourceModule", showSourceTable.getValueStr(editSourceIndex,"module"));
            setSourceFilterFields(getFilterField(showSourceTable.getValueStr(editSourceIndex,"module"), showSourceTable.getValueStr(editSourceIndex,"footerTableName")));
            if (!StringLib.isEmpty(showSourceTable.getString(editSourceIndex, "condFormula"))) {
                setSourceFilterData(MacJSONUtil.jsonToObject(showSourceTable.getString(editSourceIndex, "condFormula"), FilterGroupDto.class));
            } else {
                setSourceFilterData(new FilterGroupDto());
            }
        } else if ( ConvertLib.toBoolean(getVariable("showSourceTable"))) {
            // Copies the source rows whose footerKey matches the edited quantity type into the
            // working table. When there are none, the availSourceConf table model is switched to
            // append data; otherwise the condition button labels are refreshed.
            showSourceTable.clear();
            String footerKey = getEntity().getData("qtytype").getValueStr(editQtyTypeIndex, "footerKey");
            SqlTable availSourceConf = getEntity().getData("availsourceconf");
            ITableAppend append = new TableAppendAuto(showSourceTable, availSourceConf) {
                @Override
                public boolean condition() {
                    return availSourceConf.getValueStr(incRow , "footerKey").equals(footerKey);
                }
            };
            append.action();
            if ( showSourceTable.size() == 0 ) {
                getTableModel("availSourceConf").setAppendData(true);
            } else {
                updateCondBtn(showSourceTable);
            }
        }
    }

    /**
     * Returns the translated message of a data dictionary table, or an empty string when the table
     * is unknown.
     */
    public String getTableMess(String tableName) {
        DdTable table = CawGlobal.getDDTable(tableName);
        if ( table == null ) return "";
        return CawGlobal.getMess(table.getMess());
    }

    /**
     * Returns "table message-column message", for example "Order-Quantity", or an empty string
     * when the table or column is unknown.
     */
    public String getColumnMess(String tableName, String columnName) {
        DdTable table = CawGlobal.getDDTable(tableName);
        if ( table == null ) return "";
        DdColumn column = table.getColumn().get(columnName);
        if ( column == null ) return "";
        return CawGlobal.getMess(table.getMess()) + "-" + CawGlobal.getMess(column.getMess());
    }

    /**
     * Builds the source filter fields: one group for the module's main table and one for the
     * chosen footer table, each leaving out system columns. An empty module name gives no fields
     * at all. The footer group is still added when the module itself is unknown.
     */
    private FilterFieldData getFilterField(String moduleName, String mainFooterName) {
        FilterFieldData fields = new FilterFieldData();
        if ( !StringLib.isEmpty(moduleName)) {
            Module module = CawGlobal.getModule(moduleName);
            if ( module != null ) {
                DdTable table = CawGlobal.getDDTable(module.getMainTable());
                if (table != null) {
                    fields.addField(FilterField.createGroup(module.getMainTable(), module.getMainTable(), table.getMess()));
                    for (String fieldName : table.getColumn().keySet()) {
                        if (MacUtil.isIn(fieldName, new String[] { "length", "itemNo", "footerKey", "ce01MenuCode", "ce01Module",
                                "sysJson", "useAccess" })) {
                            continue;
                        }

                        DdColumn field = table.getColumn().get(fieldName);

                        fields.addField(FilterField.createField(module.getMainTable() + "." + fieldName, module.getMainTable(), field.getMess(), field.getDefPattern()));
                    }
                }
            }
            if ( !StringLib.isEmpty(mainFooterName) ) {
                DdTable mainFooter = CawGlobal.getDDTable(mainFooterName);
                if ( mainFooter != null ) {
                    fields.addField(FilterField.createGroup(mainFooterName, mainFooterName , mainFooter.getMess()));
                    for ( String fieldName : mainFooter.getColumn().keySet() ) {
                        if ( MacUtil.isIn(fieldName , new String[] { "length" , "itemNo", "footerKey" , "ce01MenuCode", "ce01Module" , "sysJson" , "useAccess","stockUc" })) {
                            continue;
                        }

                        DdColumn field = mainFooter.getColumn().get(fieldName);
                        String pattern = field.getDefPattern();
                        fields.addField(FilterField.createField(mainFooterName + "." + fieldName, mainFooterName, field.getMess(), pattern));
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Refreshes the condition button label on every row of the given grid, for example after a
     * language change or a bulk load.
     */
    private void updateEditBtn(SqlTable showTable) {
        for ( int rec = 1 ; rec <= showTable.size(); rec ++ ) {
            updateEditBtn(showTable,rec);
        }
    }

    private void updateCondBtn(SqlTable showSourceTable) {
        for ( int rec = 1 ; rec <= showSourceTable.size(); rec ++ ) {
            updateCondBtn(showSourceTable,rec);
        }
    }
    /**
     * The label says a filter is set or that everything is included, depending on whether
     * isEmptyFilter treats the stored JSON as empty.
     */
    private void updateEditBtn(SqlTable showTable,int rec) {
        boolean hasCondFormula = !MacUtil.isEmptyFilter(showTable.getValueStr(rec,"condFormula")) ;
        showTable.setValue(rec,"editBtn", CawGlobal.getMess( (hasCondFormula ? "ce01_core.filter" :  "ce01_core.includedAll")));
    }
    private void updateCondBtn(SqlTable showSourceTable,int rec) {
        boolean hasCondFormula = !MacUtil.isEmptyFilter(showSourceTable.getValueStr(rec,"condFormula")) ;
        showSourceTable.setValue(rec,"condBtn", CawGlobal.getMess( (hasCondFormula ? "ce01_core.filter" :  "ce01_core.includedAll")));
    }

    /**
     * Tells the page whether dual units are enabled for the current getBeId().
     */
    public boolean isDualUnitEnabled() {
        return TradeUtil.isDualUnitEnabled(getBeId());
    }
}
