/*
 * Drives the editing screen for an attribute-relationship record that links an attribute set to
 * chosen attribute values, regions and series. When a record is created, read or refreshed, the
 * entity's child tables attrelt, attreltregion and attreltseries are loaded into in-memory lists:
 * attSetTypeList, typeValueMap, regionList and seriesList. The page edits those lists through
 * three footer edit tables. A button fills one footer from its list, and the lookup dialog and
 * footer deletes change the footer table and the list together. Before saving, the lists are
 * written back into the child tables. Lookups on the screen are narrowed to the record's current
 * attribute set.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.UdfAttributeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;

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
 * View-scoped JSF bean whose state lasts across requests on one view, so the lists and footer
 * tables below carry the user's unsaved selection between button clicks, dialog returns and the
 * final save.
 */
@ManagedBean(name = "coreAttRelationship")
@ViewScoped
public class AttributeRelationshipBean extends MacModuleBean {
    private static final long serialVersionUID = 1L;

    /**
     * Attribute types shown for the current attribute set, one entry per type button; its ids are
     * the keys that typeValueMap and setAttributeSetValues expect.
     */
    private List<StLookupDto> attSetTypeList = new ArrayList<>();

    /**
     * Chosen attribute values per attribute type id; this map, not the attrelt table, is the
     * working selection until setAttributeSetValues copies it back on save.
     */
    private Map<Long, List<StLookupDto>> typeValueMap = new HashMap<>();

    /**
     * The appModule of the current attribute set, or an empty string when the set is unknown or
     * not found.
     */
    private String attSetModule;

    /**
     * Regions currently chosen for the record, deduplicated by id when loaded from attreltregion
     * and written back by convertRegions.
     */
    private List<StLookupDto> regionList = new ArrayList<>();

    /**
     * Series currently chosen for the record, handled the same way as regionList but against
     * attreltseries.
     */
    private List<StLookupDto> seriesList = new ArrayList<>();

    /**
     * Scratch table behind the attribute-value footer; it holds only the values of the type whose
     * button was last pressed and is emptied by clearAllFooter.
     */
    private SqlTable editAttRelAttType = new SqlTable();

    private SqlTable editAttRelRegion = new SqlTable();

    private SqlTable editAttRelSeries = new SqlTable();

    /**
     * Action command of the button that opened the current footer, for example btn_attType_42;
     * getBtnAttTypeId parses the type id back out of it.
     */
    private String curEditBtnName = "";

    /**
     * Which footer is open: attType, region, series, or empty when none is open; afterFooterDelete
     * dispatches on this value rather than on the table name.
     */
    private String curEditBtnType = "";

    @Override
    protected void initialized() {
        super.initialized();

    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A new record also gets fresh lists, footer columns and hidden footers.
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The lists are reloaded only when the read action carries a true status flag; otherwise
        // they keep their earlier contents.
        if(action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Resets all in-memory selection state and then rebuilds it from the entity. Clearing first
     * matters because the lists are view-scoped and would otherwise accumulate entries from the
     * previous record.
     */
    private void prepareData(ModuleAction action) {
        this.attSetTypeList.clear();
        this.regionList.clear();
        this.seriesList.clear();
        this.typeValueMap.clear();
        this.attSetModule = "";
        // A record whose id is not positive has nothing to load, so its lists stay empty and the
        // user starts from a blank selection.
        if (getMainData().getLong(1,"id")>0) {
            loadAttributeTypeValues();
            // The attribute set id is read from the entity's main data, the same record
            // getMainData refers to in the line above.
            loadAttributeSetModule(getEntity().getMainData().getLong(1,"attSetId"));
            loadRegionList();
            loadSeriesList();
        }
        // Column definitions of the three footer tables; these names are the keys used by
        // actionPerformed, dialogCallback and beforeFooterDelete when reading and writing rows.
        editAttRelAttType.addField(new SqlTableField("attTypeId", Long.class));
        editAttRelAttType.addField(new SqlTableField("attValueId", Long.class));
        editAttRelAttType.addField(new SqlTableField("attValueCode", String.class));
        editAttRelAttType.addField(new SqlTableField("attValueDesc", String.class));
        editAttRelRegion.addField(new SqlTableField("regionId", Long.class));
        editAttRelRegion.addField(new SqlTableField("regionCode", String.class));
        editAttRelRegion.addField(new SqlTableField("regionDesc", String.class));
        editAttRelSeries.addField(new SqlTableField("seriesId", Long.class));
        editAttRelSeries.addField(new SqlTableField("seriesCode", String.class));
        editAttRelSeries.addField(new SqlTableField("seriesDesc", String.class));
        // Ends with every footer closed and empty, so a reload never leaves a footer showing rows
        // from the previous record.
        clearAllFooter();
    }


    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        setAttributeSetValues();
        convertRegions();
        convertSeries();
    }

    @Override
    public void afterSaved(ModuleAction action) {
        super.afterSaved(action);
    }

    /**
     * Adds search conditions to lookups according to the component that opened them, so each
     * lookup only offers entries that fit the current attribute set or open footer.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        // Each attribute type has its own lookup whose id ends in the type id; for example,
        // mlookup_attType_5 splits into mlookup, attType and 5, which gives three parts and the
        // condition attTypeId = 5.
        if(compId.startsWith("mlookup_attType_")) {
            String[] compIdArray = compId.split("_");
            if(compIdArray.length == 3) {
                String attTypeId = compId.split("_")[2];
                List<FormatCond> appendConds = param.getAppendConds();
                appendConds.add(ErpQueryUtil.simpleCond("attTypeId", "=", attTypeId));
            }
        } else if ((getMTName()+"_attSetId").equals(compId)) {
            // The attribute-set lookup only offers sets whose appModule is cus, ven or pro.
            param.getAppendConds().add(ErpQueryUtil.simpleCond("appModule", "in", "'cus','ven','pro'"));
        } else if ("mlookup_region".equals(compId) || "editAttRelRegion".equals(compId)) {
            // Region choices are limited to the regions attached to the record's attribute set,
            // read through the set's region footer.
            long curAttSetId = getMainData().getLong(1,"attSetId");
            List<FormatCond> attSetRegionAppendConds = new ArrayList<>();
            attSetRegionAppendConds.add(ErpQueryUtil.simpleCond("id","=",curAttSetId+""));
            List<String> attSetRegionExtraFields = new ArrayList<>();
            attSetRegionExtraFields.add("coreSearchAttSet.id.attSetRegion.regionId");
            SqlTable attSetRegion = ErpQueryUtil.searchWsData("coreSearchAttSet", attSetRegionExtraFields, attSetRegionAppendConds);
            if (attSetRegion != null && attSetRegion.size() > 0) {
                String attSetRegionIds = "";
                // Builds a quoted, comma-separated id list for the in condition; ids 4 and 9 give
                // '4','9'.
                for (int i=1;i<=attSetRegion.size();i++) {
                    attSetRegionIds += (StringLib.isEmpty(attSetRegionIds) ? "'"+attSetRegion.getLong(i,"coreSearchAttSet.id.attSetRegion.regionId")+"'" : ",'"+attSetRegion.getLong(i,"coreSearchAttSet.id.attSetRegion.regionId")+"'");
                }
                if (!StringLib.isEmpty(attSetRegionIds)) param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "in", attSetRegionIds));
            } else {
                // When the set yields no rows, 1=2 is appended so that the lookup returns nothing
                // instead of every region.
                param.getAppendConds().add(ErpQueryUtil.simpleCond("1=2"));
            }

        } else if ("mlookup_series".equals(compId) || "editAttRelSeries".equals(compId)) {
            long curAttSetId = getMainData().getLong(1,"attSetId");
            List<FormatCond> attSetSeriesAppendConds = new ArrayList<>();
            attSetSeriesAppendConds.add(ErpQueryUtil.simpleCond("id","=",curAttSetId+""));
            List<String> attSetSeriesExtraFields = new ArrayList<>();
            attSetSeriesExtraFields.add("coreSearchAttSet.id.attSetSeries.seriesId");
            SqlTable attSetSeries = ErpQueryUtil.searchWsData("coreSearchAttSet", attSetSeriesExtraFields, attSetSeriesAppendConds);
            if (attSetSeries != null && attSetSeries.size() > 0) {
                String attSetSeriesIds = "";
                for (int i=1;i<=attSetSeries.size();i++) {
                    attSetSeriesIds += (StringLib.isEmpty(attSetSeriesIds) ? "'"+attSetSeries.getLong(i,"coreSearchAttSet.id.attSetSeries.seriesId")+"'" : ",'"+attSetSeries.getLong(i,"coreSearchAttSet.id.attSetSeries.seriesId")+"'");
                }
                if (!StringLib.isEmpty(attSetSeriesIds)) param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "in", attSetSeriesIds));
            } else {
                // No rows for the set means an always-false condition, so no series can be picked.
                param.getAppendConds().add(ErpQueryUtil.simpleCond("1=2"));
            }
        } else if ("editAttRelAttType".equals(compId)) {
            String lookupType = param.getStSearch();
            // In the attribute-value footer, the value lookup is limited to the type whose footer
            // is open; getBtnAttTypeId gives 0 when no attribute-type footer is open.
            if ("attValueFooter".equals(lookupType)) {
                long attTypeId = getBtnAttTypeId();
                List<FormatCond> appendConds = param.getAppendConds();
                appendConds.add(ErpQueryUtil.simpleCond("attTypeId", "=", attTypeId+""));
            }
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getRootEvent().getComponent();
        String compId = component.getId();
        // Choosing a different attribute set discards the current type list and every chosen
        // value, then reloads the set's module and types. Regions and series are left as they are.
        if ((getMTName()+"_attSetId").equals(compId)) {
            this.attSetModule = "";
            this.attSetTypeList.clear();
            this.typeValueMap.clear();
            List<FormatCond> attSetAppendConds = new ArrayList<>();
            // The new set id goes into the condition as a string; the same id is reused for the
            // type query below.
            attSetAppendConds.add(ErpQueryUtil.simpleCond("id","=",vce.getNewValue()+""));
            List<String> attSetExtraFields = new ArrayList<>();
            attSetExtraFields.add("appModule");
            SqlTable attSet = ErpQueryUtil.searchWsData("attSet", attSetExtraFields, attSetAppendConds);
            if (attSet != null && attSet.size() > 0) {
                this.attSetModule = attSet.getString(1,"appModule");
            }
            List<FormatCond> attTypeAppendConds = new ArrayList<>();
            attTypeAppendConds.add(ErpQueryUtil.simpleCond("id","=",vce.getNewValue()+""));
            List<String> attTypeExtraFields = new ArrayList<>();
            attTypeExtraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId.attType.code");
            attTypeExtraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId.attType.id");
            attTypeExtraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId.attType.desc");
            attTypeExtraFields.add("appModule");
            // Each row of this search carries one attribute type from the set's footer, so a set
            // with three types returns three rows.
            SqlTable attTypes = ErpQueryUtil.searchWsData("coreSearchAttSet", attTypeExtraFields, attTypeAppendConds);
            if (attTypes != null && attTypes.size() > 0) {
                for (int i=1;i<=attTypes.size();i++) {
                    long attTypeId = attTypes.getLong(i,"coreSearchAttSet.id.attSetFooter.attTypeId.attType.id");
                    // A type that the attTypeDesc lookup does not know yet is registered from the
                    // query row before getLookupDto is used to read it back.
                    if (!containsDtoKey("attTypeDesc", attTypeId)) {
                        StLookupDto dto = new StLookupDto();
                        dto.setId(attTypeId);
                        dto.setCode(attTypes.getString(i,"coreSearchAttSet.id.attSetFooter.attTypeId.attType.code"));
                        dto.setDesc(attTypes.getString(i,"coreSearchAttSet.id.attSetFooter.attTypeId.attType.desc"));
                        setLookupShow("attTypeDesc", dto);
                    }
                    this.attSetTypeList.add(getLookupDto("attTypeDesc", attTypeId));
                }
            }
            // Gives each type an empty value list so that later code can call typeValueMap.get on
            // any listed type without getting null.
            for (StLookupDto curAttType : this.attSetTypeList) {
                long attTypeId = curAttType.getId();
                if (!this.typeValueMap.containsKey(attTypeId)) this.typeValueMap.put(attTypeId, new ArrayList<>());
            }
            // Re-renders the panel that holds the type buttons so the new set's types appear.
            WebUtil.update("attTypePanel");
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    @Override
    public boolean beforeFooterAddRow(String tableName, int rowIndex) {
        if ("editAttRelAttType".equals(tableName)) {
            MacWebUtil.browseData((EditTable) WebUtil.findComponent("editAttRelAttType")
                    , "attValueId", "addAttValues", true, rowIndex);
            return false;
        } else if ("editAttRelRegion".equals(tableName)) {
            MacWebUtil.browseData((EditTable) WebUtil.findComponent("editAttRelRegion")
                    , "regionId", "addRegions", true, rowIndex);
            return false;
        } else if ("editAttRelSeries".equals(tableName)) {
            MacWebUtil.browseData((EditTable) WebUtil.findComponent("editAttRelSeries")
                    , "seriesId", "addSeries", true, rowIndex);
            return false;
        }

        return super.beforeFooterAddRow(tableName, rowIndex);
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if (tableName.equals("editAttRelAttType")) {
            setVariable("deletedId", editAttRelAttType.getLong(rowIndex, "attValueId"));
        } else if(tableName.equals("editAttRelRegion")) {
            setVariable("deletedId", editAttRelRegion.getLong(rowIndex, "regionId"));
        } else if(tableName.equals("editAttRelSeries")) {
            setVariable("deletedId", editAttRelSeries.getLong(rowIndex, "seriesId"));
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if("series".equals(curEditBtnType)) {
            long deletedId = ConvertLib.toLong(getVariable("deletedId"));
            if(deletedId > 0) {
                // Removes only the first list entry with the deleted id and then refreshes the
                // series lookup; a deletedId of 0 or less removes nothing.
                for (int i = 0; i < seriesList.size(); i ++) {
                    StLookupDto dto = seriesList.get(i);
                    long curId = dto.getId();
                    if(curId == deletedId) {
                        seriesList.remove(i);
                        WebUtil.update("mlookup_series");
                        return;
                    }
                }
            }
        } else if ("region".equals(curEditBtnType)) {
            long deletedId = ConvertLib.toLong(getVariable("deletedId"));
            if(deletedId > 0) {
                for (int i = 0; i < regionList.size(); i ++) {
                    StLookupDto dto = regionList.get(i);
                    long curId = dto.getId();
                    if(curId == deletedId) {
                        regionList.remove(i);
                        WebUtil.update("mlookup_region");
                        return;
                    }
                }
            }
        } else if ("attType".equals(curEditBtnType)) {
            // For the attribute footer, the value list is the one stored under the type whose
            // button opened the footer, for example type 42 for btn_attType_42.
            long attTypeId = getBtnAttTypeId();
            if (attTypeId > 0) {
                long deletedId = ConvertLib.toLong(getVariable("deletedId"));
                if(deletedId > 0) {
                    List<StLookupDto> dtoList = typeValueMap.get(attTypeId);
                    for (int i = 0; i < dtoList.size(); i ++) {
                        StLookupDto dto = dtoList.get(i);
                        long curId = dto.getId();
                        if (curId == deletedId) {
                            dtoList.remove(i);
                            WebUtil.update("mlookup_attType_"+attTypeId);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the rows picked in the browse dialog opened by beforeFooterAddRow and appends them
     * to the open footer table and its in-memory list.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("tablelookup".equals(dialogName)) {
            // The browse parameters hold a from tag that tells which footer started the dialog.
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            if (params != null && params.containsKey("from")) {
                if ("addAttValues".equals(params.get("from"))) {
                    final Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                    SqlTable lookupResult;
                    // A missing result map or a missing data entry is treated as no selection, so
                    // only the footer reload below runs.
                    if (retMap != null) lookupResult = (SqlTable) retMap.get("data");
                    else lookupResult = null;
                    if(lookupResult != null) {
                        //find duplicate
                        TableStaticIndexAdapter attValueIndex = new TableStaticIndexAdapter(editAttRelAttType) {
                            @Override
                            public String getIndexKey() {
                                return src.getValueStr(srcRow, "attValueId");
                            }
                        };
                        // The index is built once here, before the loop, from the rows present at
                        // that moment.
                        attValueIndex.action();
                        long attTypeId = getBtnAttTypeId();
                        for(int i = 1;i <= lookupResult.size();i++) {
                            long attValueId = lookupResult.getLong(i,"id");
                            int oriIndex = attValueIndex.seek(attValueId + "");
                            // A seek result of 0 or less means the value is not in the footer yet;
                            // any other result marks a duplicate, which is skipped.
                            if(oriIndex <= 0) {
                                editAttRelAttType.addRow();
                                // After addRow the new row is the last one, so size() is its
                                // 1-based index for the setValue calls.
                                editAttRelAttType.setValue(editAttRelAttType.size(), "attTypeId", attTypeId);
                                editAttRelAttType.setValue(editAttRelAttType.size(), "attValueId", attValueId);
                                editAttRelAttType.setValue(editAttRelAttType.size(), "attValueCode", lookupResult.getValue(i, "code"));
                                editAttRelAttType.setValue(editAttRelAttType.size(), "attValueDesc", lookupResult.getValue(i, "desc"));
                                // The value is also added to the type's list in typeValueMap,
                                // which is what setAttributeSetValues saves; the footer table
                                // alone would be lost when the footer is cleared.
                                typeValueMap.get(attTypeId).add(getLookupDto("attValueDesc", attValueId));
                            }
                        }
                        // Refreshes the type's own lookup display so the new values appear next to
                        // its button.
                        WebUtil.update("mlookup_attType_"+attTypeId);
                    }
                    // The edit table is reloaded in every case, including when the dialog returned
                    // no rows.
                    MacWebUtil.reloadEditTable("editAttRelAttType");
                } else if ("addRegions".equals(params.get("from"))) {
                    final Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                    SqlTable lookupResult;
                    if (retMap != null) lookupResult = (SqlTable) retMap.get("data");
                    else lookupResult = null;
                    if(lookupResult != null) {
                        //find duplicate
                        TableStaticIndexAdapter attValueIndex = new TableStaticIndexAdapter(editAttRelRegion) {
                            @Override
                            public String getIndexKey() {
                                return src.getValueStr(srcRow, "regionId");
                            }
                        };
                        attValueIndex.action();
                        for(int i = 1;i <= lookupResult.size();i++) {
                            long regionId = lookupResult.getLong(i,"id");
                            int oriIndex = attValueIndex.seek(regionId + "");
                            if(oriIndex <= 0) {
                                editAttRelRegion.addRow();
                                editAttRelRegion.setValue(editAttRelRegion.size(), "regionId", regionId);
                                editAttRelRegion.setValue(editAttRelRegion.size(), "regionCode", lookupResult.getValue(i, "code"));
                                editAttRelRegion.setValue(editAttRelRegion.size(), "regionDesc", lookupResult.getValue(i, "desc"));
                                regionList.add(getLookupDto("region", regionId));
                            }
                        }
                        WebUtil.update("mlookup_region");
                    }
                    MacWebUtil.reloadEditTable("editAttRelRegion");
                } else if ("addSeries".equals(params.get("from"))) {
                    final Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                    SqlTable lookupResult;
                    if (retMap != null) lookupResult = (SqlTable) retMap.get("data");
                    else lookupResult = null;
                    if(lookupResult != null) {
                        //find duplicate
                        TableStaticIndexAdapter attValueIndex = new TableStaticIndexAdapter(editAttRelSeries) {
                            @Override
                            public String getIndexKey() {
                                return src.getValueStr(srcRow, "seriesId");
                            }
                        };
                        attValueIndex.action();
                        for(int i = 1;i <= lookupResult.size();i++) {
                            long seriesId = lookupResult.getLong(i,"id");
                            int oriIndex = attValueIndex.seek(seriesId + "");
                            if(oriIndex <= 0) {
                                editAttRelSeries.addRow();
                                editAttRelSeries.setValue(editAttRelSeries.size(), "seriesId", seriesId);
                                editAttRelSeries.setValue(editAttRelSeries.size(), "seriesCode", lookupResult.getValue(i, "code"));
                                editAttRelSeries.setValue(editAttRelSeries.size(), "seriesDesc", lookupResult.getValue(i, "desc"));
                                seriesList.add(getLookupDto("series", seriesId));
                            }
                        }
                        WebUtil.update("mlookup_series");
                    }
                    MacWebUtil.reloadEditTable("editAttRelSeries");
                }
            }
        }
    }

    public List<StLookupDto> getAttSetTypeList() {
        return attSetTypeList;
    }

    public void setAttSetTypeList(List<StLookupDto> attSetTypeList) {
        this.attSetTypeList = attSetTypeList;
    }

    public Map<Long, List<StLookupDto>> getTypeValueMap() {
        return typeValueMap;
    }

    public void setTypeValueMap(Map<Long, List<StLookupDto>> typeValueMap) {
        this.typeValueMap = typeValueMap;
    }

    /**
     * Loads the attribute types of the record's set and the values saved for them. Rows of attrelt
     * whose type no longer belongs to the set are deleted from the entity data first. For example,
     * with rows (3,10), (3,11) and (7,20) and a set holding only type 3, the row for type 7 is
     * dropped and typeValueMap becomes 3 mapped to the DTOs of 10 and 11.
     */
    private void loadAttributeTypeValues() {
        final SqlTable attrelt = getEntity().getData("attrelt");
        long attSetId = getMainData().getLong(1,"attSetId");
        // With no attribute set there are no types, so the lists stay as prepareData left them
        // (empty).
        if (attSetId == 0) return;
        final List<Long> attTypeList = new ArrayList<>();
        List<FormatCond> attTypeAppendConds = new ArrayList<>();
        attTypeAppendConds.add(ErpQueryUtil.simpleCond("id","=",attSetId+""));
        List<String> attTypeExtraFields = new ArrayList<>();
        attTypeExtraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId.attType.code");
        attTypeExtraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId.attType.id");
        attTypeExtraFields.add("coreSearchAttSet.id.attSetFooter.attTypeId.attType.desc");
        attTypeExtraFields.add("appModule");
        // Each result row gives one type id from the set's footer; the ids are kept in attTypeList
        // for the delete condition below.
        SqlTable attTypes = ErpQueryUtil.searchWsData("attSet", attTypeExtraFields, attTypeAppendConds);
        if (attTypes != null && attTypes.size() > 0) {
            for (int i=1;i<=attTypes.size();i++) {
                long attTypeId = attTypes.getLong(i,"coreSearchAttSet.id.attSetFooter.attTypeId.attType.id");
                this.attSetTypeList.add(getLookupDto("attTypeDesc", attTypeId));
                attTypeList.add(attTypeId);
            }
        }
        for (StLookupDto curAttType : this.attSetTypeList) {
            long attTypeId = curAttType.getId();
            if (!this.typeValueMap.containsKey(attTypeId)) this.typeValueMap.put(attTypeId, new ArrayList<>());
        }
        // Deletes every attrelt row whose attTypeId is not among the set's types, so rows of types
        // removed from the set are dropped from the entity data.
        ITableDelete delete = new TableDeleteAdapter(attrelt) {
            @Override
            public boolean condition() {
                return(!(attTypeList.contains(attrelt.getLong(srcRow, "attTypeId"))));
            }
        };
        delete.action();
        if(attrelt.size() > 0) {
            Set<Long> attTypeSet = new HashSet<>();
            for(int i = 1;i <= attrelt.size();i++) {
                long thisType = attrelt.getLong(i,"attTypeId");
                long thisValues = attrelt.getLong(i,"attValueId");
                // The first row seen for each positive type replaces that type's list with a fresh
                // empty one, before any value of that type is added.
                if(!attTypeSet.contains(thisType)) {
                    if(thisType>0) {
                        attTypeSet.add(thisType);
                        StLookupDto thisTypeDto = StLookupLib.getDto("attTypeDesc", thisType);
                        if (thisTypeDto != null && !attTypeList.contains(thisType)) attSetTypeList.add(thisTypeDto);
                        typeValueMap.put(thisType, new ArrayList<StLookupDto>());
                    }
                }
                // Value ids of 0 or less, and values the lookup cannot resolve, are skipped and
                // add no entry.
                if(thisValues>0) {
                    StLookupDto thisValueOfType = StLookupLib.getDto("attValueDesc", thisValues);
                    List<StLookupDto> attValueList = typeValueMap.get(thisType);
                    if (thisValueOfType != null) attValueList.add(thisValueOfType);
                }
            }
        }
        WebUtil.update("attTypePanel");
    }

    /**
     * Fills regionList from attreltregion, keeping each positive region id once in table order;
     * ids the region lookup cannot resolve are left out.
     */
    private void loadRegionList() {
        final SqlTable attreltregion = getEntity().getData("attreltregion");
        if (attreltregion.size() > 0) {
            Set<Long> regionSet = new HashSet<>();
            for(int i = 1;i <= attreltregion.size();i++) {
                long thisRegion = attreltregion.getLong(i,"regionId");
                // The set guards against duplicate rows, so two rows with region 4 give a single
                // entry.
                if(!regionSet.contains(thisRegion)) {
                    if(thisRegion > 0) {
                        regionSet.add(thisRegion);
                        StLookupDto thisRegionDto = StLookupLib.getDto("region", thisRegion);
                        if (thisRegionDto != null) regionList.add(thisRegionDto);
                    }
                }
            }
        }
        WebUtil.update("attTypePanel");
    }

    /**
     * Fills seriesList from attreltseries in the same way as loadRegionList: each positive id is
     * kept once, and unresolved ids are skipped.
     */
    private void loadSeriesList() {
        final SqlTable attreltseries = getEntity().getData("attreltseries");
        if (attreltseries.size() > 0) {
            Set<Long> seriesSet = new HashSet<>();
            for(int i = 1;i <= attreltseries.size();i++) {
                long thisSeries = attreltseries.getLong(i,"seriesId");
                if(!seriesSet.contains(thisSeries)) {
                    if(thisSeries > 0) {
                        seriesSet.add(thisSeries);
                        StLookupDto thisSeriesDto = StLookupLib.getDto("series", thisSeries);
                        if (thisSeriesDto != null) seriesList.add(thisSeriesDto);
                    }
                }
            }
        }
        WebUtil.update("attTypePanel");
    }

    /**
     * Makes attrelt match typeValueMap in three passes: it deletes rows that are no longer chosen,
     * collects the rows that remain, and appends the chosen pairs that are missing. For example,
     * with the choice 3 mapped to 10 and 12 and a table holding (3,10), (3,11) and (5,1), the rows
     * (3,11) and (5,1) are deleted, (3,10) is kept, and (3,12) is added.
     */
    public void setAttributeSetValues() {
        final SqlTable attrelt = getEntity().getData("attrelt");
        final Map<Long,Set<Long>> attTypeIds = new HashMap<>();
        // Every type in attSetTypeList must have an entry in typeValueMap; both loaders create one
        // for each listed type.
        for(StLookupDto thisType : attSetTypeList) {
            final Set<Long> attValueSet = new HashSet<>();
            attTypeIds.put(thisType.getId(),attValueSet);
            List<StLookupDto> attValueList = typeValueMap.get(thisType.getId());
            for (StLookupDto thisValueOfType : attValueList) {
                attValueSet.add(thisValueOfType.getId());
            }
        }
        // With no types, the map only holds key 0 with an empty set, so every row is deleted,
        // including rows whose attTypeId is 0.
        if(attSetTypeList.isEmpty()) {
            final Set<Long> attValueSet = new HashSet<>();
            attTypeIds.put(0L,attValueSet);
        }
        // A row is deleted when its type is not chosen, or when its value is not among that type's
        // chosen values.
        ITableDelete delete = new TableDeleteAdapter(attrelt) {
            @Override
            public boolean condition() {
                Set<Long> attValuesIdSet = attTypeIds.get(attrelt.getLong(srcRow, "attTypeId"));
                if(attValuesIdSet == null) return true;
                return (!(attValuesIdSet.contains(attrelt.getLong(srcRow, "attValueId"))));
            }
        };
        delete.action();
        // The map is reused to record which (type, value) pairs are still in the table after the
        // delete.
        attTypeIds.clear();
        for(int i = 1;i <= attrelt.size();i++) {
            long thisType = attrelt.getLong(i,"attTypeId");
            long thisValue = attrelt.getLong(i,"attValueId");
            Set<Long> roleIdSet = attTypeIds.get(thisType);
            if(roleIdSet == null) {
                roleIdSet = new HashSet<>();
                attTypeIds.put(thisType, roleIdSet);
            }
            roleIdSet.add(thisValue);
        }
        // Appends a row for each chosen value not already present, so existing rows keep their
        // place and only new pairs are added.
        for(StLookupDto thisType : attSetTypeList) {
            Set<Long> valueIdSet = attTypeIds.get(thisType.getId());
            List <StLookupDto> valueList = typeValueMap.get(thisType.getId());
            for (StLookupDto thisValueOfType : valueList) {
                if (valueIdSet != null && valueIdSet.contains(thisValueOfType.getId())) continue;
                int i = attrelt.addRow();
                attrelt.setLong(i, "attTypeId", thisType.getId());
                attrelt.setLong(i, "attValueId", thisValueOfType.getId());
            }
        }
    }

    /**
     * Makes attreltregion match regionList. Rows whose region was removed are deleted, and rows
     * are appended for new regions. With regionList holding 4 and 9 and a table holding 4 and 7,
     * the 7 row goes, 4 stays, and 9 is added.
     */
    private void convertRegions() {
        final SqlTable attreltregion = getEntity().getData("attreltregion");
        final Set<Long> attRegionSet = new HashSet<>();
        for (StLookupDto thisRegion : regionList) {
            attRegionSet.add(thisRegion.getId());
        }
        ITableDelete delete = new TableDeleteAdapter(attreltregion) {
            @Override
            public boolean condition() {
                return(!(attRegionSet.contains(attreltregion.getLong(srcRow, "regionId"))));
            }
        };
        delete.action();
        // The set is refilled from the surviving rows so that regions already stored are not
        // appended a second time.
        attRegionSet.clear();
        for(int i = 1;i <= attreltregion.size();i++) {
            long thisRegion = attreltregion.getLong(i,"regionId");
            attRegionSet.add(thisRegion);
        }
        for (StLookupDto thisRegion : regionList) {
            if (attRegionSet.contains(thisRegion.getId())) continue;
            int i = attreltregion.addRow();
            attreltregion.setLong(i,"regionId",thisRegion.getId());
        }
    }

    /**
     * Makes attreltseries match seriesList with the same delete-then-append steps as
     * convertRegions.
     */
    private void convertSeries() {
        final SqlTable attreltseries = getEntity().getData("attreltseries");
        final Set<Long> seriesSet = new HashSet<>();
        for (StLookupDto thisSeries : seriesList) {
            seriesSet.add(thisSeries.getId());
        }
        ITableDelete delete = new TableDeleteAdapter(attreltseries) {
            @Override
            public boolean condition() {
                return(!(seriesSet.contains(attreltseries.getLong(srcRow, "seriesId"))));
            }
        };
        delete.action();
        seriesSet.clear();
        for(int i = 1;i <= attreltseries.size();i++) {
            long thisSeries = attreltseries.getLong(i,"seriesId");
            seriesSet.add(thisSeries);
        }
        for (StLookupDto thisSeries : seriesList) {
            if (seriesSet.contains(thisSeries.getId())) continue;
            int i = attreltseries.addRow();
            attreltseries.setLong(i,"seriesId",thisSeries.getId());
        }
    }

    /**
     * Handles the buttons that open a footer. Each button first clears all footers, so at most one
     * footer is open, then fills the footer from the matching in-memory list and records the
     * button through updateFooter.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if(command != null) {
            if (command.startsWith("btn_attType_")) {
                clearAllFooter();
                // The type id is the part after the prefix, so btn_attType_42 gives 42. An id of 0
                // leaves every footer hidden because updateFooter is not called.
                long attTypeId = ConvertLib.toLong(command.substring("btn_attType_".length()));
                if (attTypeId != 0) {
                    List<StLookupDto> dtoList = typeValueMap.get(attTypeId);
                    if (dtoList != null && dtoList.size() > 0) {
                        for (int i = 0;i < dtoList.size();i++) {
                            long curAttValueId = dtoList.get(i).getId();
                            // One footer row per chosen value; the description is read from the
                            // attValueDesc lookup, and the code from the DTO held in the list.
                            editAttRelAttType.addRow();
                            editAttRelAttType.setValue(editAttRelAttType.size(), "attTypeId", attTypeId);
                            editAttRelAttType.setValue(editAttRelAttType.size(), "attValueId", curAttValueId);
                            editAttRelAttType.setValue(editAttRelAttType.size(), "attValueCode", dtoList.get(i).getCode());
                            editAttRelAttType.setValue(editAttRelAttType.size(), "attValueDesc", getLookupDto("attValueDesc", curAttValueId).getDesc());
                            MacWebUtil.reloadEditTable("editAttRelAttType");
                        }
                    }
                    // Recording the command here lets getBtnAttTypeId, lookupParameter and
                    // dialogCallback know later which type the open footer belongs to.
                    updateFooter("attType", command);
                }
            } else if ("btn_region_edit".equals(command)) {
                clearAllFooter();
                if (regionList != null && regionList.size() > 0) {
                    for (int i = 0;i < regionList.size();i++) {
                        long curRegionId = regionList.get(i).getId();
                        editAttRelRegion.addRow();
                        editAttRelRegion.setValue(editAttRelRegion.size(), "regionId", curRegionId);
                        editAttRelRegion.setValue(editAttRelRegion.size(), "regionCode", regionList.get(i).getCode());
                        editAttRelRegion.setValue(editAttRelRegion.size(), "regionDesc", getLookupDto("regionDesc", curRegionId).getDesc());
                        MacWebUtil.reloadEditTable("editAttRelRegion");
                    }
                }
                updateFooter("region", command);
            } else if ("btn_series_edit".equals(command)) {
                clearAllFooter();
                if (seriesList != null && seriesList.size() > 0) {
                    for (int i = 0;i < seriesList.size();i++) {
                        long curSeriesId = seriesList.get(i).getId();
                        editAttRelSeries.addRow();
                        editAttRelSeries.setValue(editAttRelSeries.size(), "seriesId", curSeriesId);
                        editAttRelSeries.setValue(editAttRelSeries.size(), "seriesCode", seriesList.get(i).getCode());
                        editAttRelSeries.setValue(editAttRelSeries.size(), "seriesDesc", getLookupDto("seriesDesc", curSeriesId).getDesc());
                        MacWebUtil.reloadEditTable("editAttRelSeries");
                    }
                }
                updateFooter("series", command);
            }
        }
    }

    public String getAttSetModule() {
        return attSetModule;
    }

    public void setAttSetModule(String attSetModule) {
        this.attSetModule = attSetModule;
    }

    /**
     * Reads the appModule of the given attribute set into attSetModule.
     */
    private void loadAttributeSetModule(long attSetId) {
        // Reset first so that a set that cannot be found leaves an empty module instead of the
        // previous set's value.
        this.attSetModule = "";
        List<FormatCond> appendConds = new ArrayList<>();
        appendConds.add(ErpQueryUtil.simpleCond("id","=",attSetId+""));
        List<String> extraFields = new ArrayList<>();
        extraFields.add("attSet.appModule");
        SqlTable attSet = ErpQueryUtil.searchWsData("attSet", extraFields, appendConds);
        if (attSet != null && attSet.size() > 0) {
            this.attSetModule = attSet.getString(1,"appModule");
        }
    }

    public List<StLookupDto> getRegionList() {
        return regionList;
    }

    public void setRegionList(List<StLookupDto> regionList) {
        this.regionList = regionList;
    }

    public List<StLookupDto> getSeriesList() {
        return seriesList;
    }

    public void setSeriesList(List<StLookupDto> seriesList) {
        this.seriesList = seriesList;
    }

    public SqlTable getEditAttRelAttType() {
        return editAttRelAttType;
    }

    public void setEditAttRelAttType(SqlTable editAttRelAttType) {
        this.editAttRelAttType = editAttRelAttType;
    }

    /**
     * Closes every footer: it forgets the open button, empties the three scratch tables and sets
     * the three show flags used by the view to false. The in-memory lists are not touched, so the
     * selection survives.
     */
    private void clearAllFooter() {
        curEditBtnType = "";
        curEditBtnName = "";
        editAttRelAttType.clear();
        editAttRelRegion.clear();
        editAttRelSeries.clear();
        setVariable("showEditAttRelAttType", false);
        setVariable("showEditAttRelRegion", false);
        setVariable("showEditAttRelSeries", false);
    }

    /**
     * Records which footer is open and which button opened it, then shows that footer. The show
     * flag is true only when the button name is not empty, and only the flag for the given type is
     * set.
     */
    public void updateFooter(String btnType, String btnName) {
        this.curEditBtnType = btnType;
        this.curEditBtnName = btnName;
        if ("attType".equals(btnType)) {
            setVariable("showEditAttRelAttType", !StringLib.isEmpty(curEditBtnName));
        } else if ("region".equals(btnType)) {
            setVariable("showEditAttRelRegion", !StringLib.isEmpty(curEditBtnName));
        } else if ("series".equals(btnType)) {
            setVariable("showEditAttRelSeries", !StringLib.isEmpty(curEditBtnName));
        }
        WebUtil.update("attTypePanel");
    }

    /**
     * Label for the open attribute footer, taken from the message whose code is derived from the
     * type's code; empty when no attribute-type footer is open.
     */
    public String getEditAttTypeName() {
        String resultLabel = "";
        long attTypeId = getBtnAttTypeId();
        if (attTypeId != 0) {
            String attTypeCode = getLookupDto("attTypeDesc", attTypeId).getCode();
            resultLabel = CawGlobal.getMess(UdfAttributeUtil.getMessCode(attTypeCode));
        }
        return resultLabel;
    }

    /**
     * Parses the type id from the button that opened the footer: btn_attType_42 gives 42, while
     * btn_region_edit or an empty name gives 0.
     */
    public long getBtnAttTypeId() {
        if (curEditBtnName.startsWith("btn_attType_")) {
            long attTypeId = ConvertLib.toLong(curEditBtnName.substring("btn_attType_".length()));
            if (attTypeId != 0) return attTypeId;
        }
        return 0;
    }

    public SqlTable getEditAttRelRegion() {
        return editAttRelRegion;
    }

    public void setEditAttRelRegion(SqlTable editAttRelRegion) {
        this.editAttRelRegion = editAttRelRegion;
    }

    public SqlTable getEditAttRelSeries() {
        return editAttRelSeries;
    }

    public void setEditAttRelSeries(SqlTable editAttRelSeries) {
        this.editAttRelSeries = editAttRelSeries;
    }



}
