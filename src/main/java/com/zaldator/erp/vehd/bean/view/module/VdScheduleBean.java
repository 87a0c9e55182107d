/*
 * Backs the vehicle delivery schedule view. The header names a route, a vehicle and a flow type.
 * Each main footer row points to a source transaction by sourceType and sourceId. A product table
 * holds lines tied to their footer row by a shared footerKey. To edit one footer row, its lines
 * are copied into showProTable (tracked by editFooterIndex and the isShowProTable flag) and later
 * written back by updateProTable. Weight and volume roll up from lines (gw or volume times ctn) to
 * footer row totals, then to the header's ttlWeight and ttlVol, and are checked against vehicle
 * limits kept in view variables.
 */
package com.zaldator.erp.vehd.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.vehd.bean.query.VdsBeanUtil;
import com.zaldator.erp.vehd.share.util.VehdOutstandingUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.util.FacesUtil;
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
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * A view-scoped managed bean, so its fields keep their values across the requests made from one
 * open page.
 */
@ManagedBean(name = "vehdVdSchedule")
@ViewScoped
public class VdScheduleBean extends MacCalcModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * The 1-based main footer row whose product lines are copied into showProTable; 0 means no row
     * is open. reSetShowVariable resets it and the proBtn action sets it. The sub-footer lookups
     * and totals that work on the open row read it.
     */
    private int editFooterIndex;

    /**
     * Working copy of the open footer row's product lines, shown in subfooterPanel. Edits stay
     * here until updateProTable moves them back into the product table.
     */
    protected SqlTable showProTable;
    /**
     * Per-vehicle totals shown in vehSummaryPanel; updateVehSummary clears and refills it.
     */
    protected SqlTable vehSummaryTable;

    private transient Thread waitThread = null;

    @Override
    protected void initialized() {
        super.initialized();

        // The map from source type to remark search-table name must be stored before the entries
        // below, because setSourceRemStInfoName does nothing while the variable is missing. Source
        // types not listed here fall back to the module's remTable parameter in
        // getSourceRemStInfoName.
        setVariable("sourceRemStInfoName", new HashMap<String, String>());
        setSourceRemStInfoName("oldso", "remso");
        setSourceRemStInfoName("siso", "remtar");
        setSourceRemStInfoName("dn", "remdn");
        setSourceRemStInfoName("move", "remmove");
    }

    private void checkWaitAction(){
        if(waitThread != null && waitThread.isAlive()){
            waitThread.interrupt();
        }
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);

        // The header's units are the trading setting's, as a trading document's are.
        SqlTable tradingFile = TradeUtil.getTradingSettingData(getBeId());
        // Without a trading setting the header keeps the units it already has, and the vehicle
        // limits are converted against those.
        if (!MacSqlTableLib.isEmptyTable(tradingFile)) {
            getMainData().setValue(1, "weightUnit", tradingFile.getValue(1, "weightUnit"));
            getMainData().setValue(1, "measUnit", tradingFile.getValue(1, "measUnit"));
        }
        // Runs after the units are set, because getMaxWeight and getMaxVol convert the vehicle
        // limits into the header's units.
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);

        // A read record already has footer rows, so unlike afterCreated the per-vehicle summary is
        // rebuilt once the working tables exist.
        prepareData(action);
        updateVehSummary();
        loadFooterInfo();
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);

        // Same sequence as afterRead, so a refreshed record gets fresh working tables, limits and
        // vehicle summary.
        prepareData(action);
        updateVehSummary();
        loadFooterInfo();
    }

    /**
     * Returns true in every case, so saving is never stopped here. Its job is to bring the saved
     * tables into line with what the page shows.
     */
    public boolean beforeSaveAction(ModuleAction action) {
        // Edits to the open row live only in showProTable. Without this write-back they would be
        // missing from the saved product table.
        if(ConvertLib.toBoolean(getVariable("isShowProTable"))){
            updateProTable();
        }
        // The input row left after the loaded lines has no source and is not saved.
        new TableDeleteAdapter(getMainFooter()) {
            @Override
            public boolean condition() {
                // Every row whose sourceId is 0 is removed, wherever it sits in the table, not
                // only the trailing one.
                return src.getLong(srcRow, "sourceId") == 0;
            }
        }.action();
        return true;
    }

    /**
     * Prepare data and set it to SqlTables.
     *
     * @param action
     */
    private void prepareData(ModuleAction action) {
        // Rebuilding the working tables invalidates any open row, so the open-row index and the
        // flag are cleared first.
        reSetShowVariable();

        // Both working tables are created as new objects and registered again as view variables.
        // Anything still holding the old objects no longer sees updates.
        initProTableStru();
        initVehSummaryTableStru();

        SqlEntity entity = getEntity();

        // With no entity there is no header to read, so the limit variables keep whatever values
        // they already held.
        if (entity != null) {
            List<String> extraFieldList = new ArrayList<>();
            extraFieldList.add("weightUnit");
            extraFieldList.add("measUnit");
            extraFieldList.add("maxWeight");
            extraFieldList.add("maxVol");

            List<Long> idList = new ArrayList<Long>();
            // A header without a vehicle passes id 0 here. The search result then decides, in
            // setVehicleLimits, whether the limits fall back to 0.0.
            idList.add(getMainData().getLong(1, "vehicleId"));

            SqlTable vehicleInfo = ErpQueryUtil.searchData("vehicle",
                    idList, extraFieldList);

            setVehicleLimits(vehicleInfo);

            prepareFooter();
        }
    }

    /** The view's maxWeight and maxVol: the vehicle's limits in the header's weight and measure units. */
    private void setVehicleLimits(SqlTable vehicleInfo) {
        // A null or empty result sets both limits to 0.0, so checkTtlVal reports any positive
        // total as over the limit.
        if (vehicleInfo != null && vehicleInfo.size() > 0) {
            setVariable("maxWeight", getMaxWeight(vehicleInfo, 1));
            setVariable("maxVol", getMaxVol(vehicleInfo, 1));
        } else {
            setVariable("maxWeight", 0.0);
            setVariable("maxVol", 0.0);
        }
    }

    /** The maximum weight of the vehicle in row rec, in the header's weight unit. */
    private double getMaxWeight(SqlTable vehicleInfo, int rec) {
        // When the units match, the stored limit is used as is. Otherwise only two cases are told
        // apart: a kg header divides by 2.2 and any other header multiplies by 2.2, both rounded
        // to 2 places. A limit of 1000 becomes 454.55 under kg, or 2200 under the other unit.
        if (getMainData().getString(1, "weightUnit").equals(vehicleInfo.getString(rec, "weightUnit"))) {
            return vehicleInfo.getDouble(rec, "maxWeight");
        } else if ("kg".equals(getMainData().getString(1, "weightUnit"))) {
            return MathLib.round(vehicleInfo.getDouble(rec, "maxWeight")/2.2, 2);
        } else {
            return MathLib.round(vehicleInfo.getDouble(rec, "maxWeight")*2.2, 2);
        }
    }

    /** The maximum volume of the vehicle in row rec, in the header's measure unit. */
    private double getMaxVol(SqlTable vehicleInfo, int rec) {
        // Same pattern for volume, rounded to 3 places. Under a cbm header a limit of 100 becomes
        // round(100 * 28316.846591999998 / 1000000, 3) = 2.832. Any other header reverses the
        // factor, so 2.832 becomes 100.011.
        if (getMainData().getString(1, "measUnit").equals(vehicleInfo.getString(rec, "measUnit"))) {
            return vehicleInfo.getDouble(rec, "maxVol");
        } else if ("cbm".equals(getMainData().getString(1, "measUnit"))) {
            return MathLib.round(vehicleInfo.getDouble(rec, "maxVol")*28316.846591999998d/1000000, 3);
        } else {
            return MathLib.round(vehicleInfo.getDouble(rec, "maxVol")*1000000/28316.846591999998d, 3);
        }
    }

    /**
     * Starts from the parent's answer and forces false when the business entity has vehicle
     * delivery turned off. In that case it first posts a message whose %module% placeholder
     * becomes a link to the entity's global setting.
     */
    @Override
    public boolean isViewStatus(Long beId) {
        boolean status = super.isViewStatus(beId);
        if (!isBeEnableVehd()) {
            Map<String, Object> params = new HashMap<>();
            params.put("beId", beId);
            // The params map is written as JSON with its double quotes turned into single quotes,
            // so it fits inside the double-quoted onclick attribute. For beId 5 the call reads
            // openFrame('beFile',{'beId':5}).
            String message = CawGlobal.getMess("ce01_vehd.vehdNotSet").replace("%module%",
                    "<a onclick=\"top.myApp.openFrame('beFile',"
                            + JSONObject.toJSONString(params).replace("\"", "'")
                            + ")\">[" + CawGlobal.getMess("ce01_core.beGlobalSetting") + "]</a>");
            MessageUtil.postHtmlMessage(message, false, true);
            status = false;
        }
        return status;
    }

    /**
     * Closes the panel's state but leaves showProTable's rows in place. Callers that need the rows
     * gone clear the table themselves, as afterFooterDelete does.
     */
    private void reSetShowVariable() {
        editFooterIndex = 0;
        setVariable("isShowProTable", false);
    }

    public void prepareFooter() {
        // set default value or calculate footer table here
    }

    /**
     * Passes one fact from beforeFooterDelete to afterFooterDelete: whether the row being deleted
     * is the open one, in which case the panel must close.
     */
    @SuppressWarnings("rawtypes")
    boolean needUpdatePanel = false;

    /**
     * A new vdst row takes a copy of the header delivery date. Cloning keeps a later change to one
     * Date object from showing up in the other.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public void footerDefault(String tableName, final int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if ("vdst".equals(tableName)) {
            SqlTable footer = getEntity().getData(tableName);
            footer.setValue(rowIndex, "dDate", ((Date) getMainData().getValue(1, "dDate")).clone());
        } else if ("vdsprot".equals(tableName)) {

        }
    }

    @SuppressWarnings("rawtypes")
	@Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        // Only the main footer tracks the open row. The flag is set again on each delete, so a
        // true left over from an earlier delete cannot carry over.
        if (tableName.equals(this.getFTName())) {
            needUpdatePanel = false;
            if (rowIndex == editFooterIndex) {
                needUpdatePanel = true;
            }
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    /**
     * A deleted main footer row loses its product lines by footer key. If it was the open row, the
     * panel closes and showProTable is emptied, and the header totals are summed again without
     * rereading showProTable. Deleting a vdsprot line instead recomputes the open row's totals
     * from showProTable first.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);

        if (tableName.equals(this.getFTName())) {
            if (getProTable() != null) {
                // The deleted row's footer key is read from the view variable named after the
                // table plus _footerKey.
                final String myfooterkey = ConvertLib.toString(getVariable(tableName + "_footerKey"));
                TableDeleteAdapter delete = new TableDeleteAdapter(getProTable()) {
                    @Override
                    public boolean condition() {
                        return myfooterkey.equals(getProTable().getString(srcRow, "footerKey"));
                    }
                };
                delete.action();

                if (needUpdatePanel) {
                    reSetShowVariable();
                    showProTable.clear();

                    WebUtil.update("subfooterPanel");
                }

                calTtlVal(false);
            }
        } else if (tableName.equals("vdsprot")) {
            calTtlVal(true);
        }

    }

    /**
     * proBtn can be clicked only once the row has a source. In vdsprot, every cell follows
     * isEnablePartial for the open row's source type, bypassing the parent's rule. Other main
     * footer cells and other tables fall through to the parent.
     */
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (!StringLib.isEmpty(this.getFTName()) && tableName.equals(this.getFTName())) {
            if (columnName.equals("proBtn")) {
                return this.getMainFooter().getLong(rowIndex, "sourceId") > 0;
            }
        } else if (tableName.equals("vdsprot")) {
            return isEnablePartial(this.getMainFooter().getString(editFooterIndex, "sourceType"));
        }

        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    /**
     * Adds filters to lookups, chosen by component id and source column, before the parent's
     * handling runs. The one exception is the subFooter proId branch, which returns early and
     * never reaches the parent call.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public void lookupParameter(LookupDecorateEvent event) {
        String compId = event.getComponentId();
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        if ((getMTName() + "_vehicleId").equals(compId)) {
            Long routeId = getMainData().getLong(1, "routeId");
            // Vehicle choices are narrowed through vehroute to vehicles linked to the chosen
            // route; with no route, every vehicle stays available. The route lookup below applies
            // the same link the other way round.
            if (routeId > 0) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("exists ( select null from vehroute vt where vt.hId = #vehicle#.id and vt.routeId = "+routeId+")"));
            }
        } else if ((getMTName() + "_routeId").equals(compId)) {
            Long vehicleId = getMainData().getLong(1, "vehicleId");
            if (vehicleId > 0) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("#route#.id in (select routeId from vehroute where hId = "+vehicleId+")"));
            }
        } else if ("mainFooter".equals(compId)) {
            int index = event.getLookupAction().getRowIndex();
            String columnName = event.getLookupAction().getFrom();
            if ("flowTypeId".equals(columnName)) {
                BsFlowUtil.setlookupParameter(param, getMainData(), getModule(), getBeId(), false);
            } else if ("sourceId".equals(columnName)) {
                // A sourceId lookup shows the source header's extra fields (location, phone,
                // ship-to lines). It lists only headers that pass getLookupHeaderConds for this
                // row's source type.
                String sourceType = getMainFooter().getValueStr(index, "sourceType");

                List<String> extraFields = getExtraHeaderFieldsList(sourceType);
                for (String field : extraFields) {
                    param.addExtraField(field);
                }

                List<FormatCond> conds = getLookupHeaderConds(index);
                param.getAppendConds().addAll(conds);

            } else if ("routeDesc".equals(columnName) || "subRouteId".equals(columnName)) {
                // Route descriptions and sub-routes are limited to children of the header's route.
                param.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getValueStr(1, "routeId")));
            }
        } else if ("vdsprot_proId_lookupType".equals(compId)) {
            // Serves the product selection dialog opened after a sourceId pick. valueChange stored
            // the picked headers and the footer row as view variables, and product lines are
            // limited to those whose hId is one of the picked headers.
            SqlTable lookupList = (SqlTable)getVariable(this.getFTName()+ "_sourceId_lookupList");
            int rowIndex = (Integer)getVariable(this.getFTName() + "_rowIndex");
            if (lookupList != null && lookupList.size() > 0) {
                // Builds a comma-separated id list; picks 12 and 15 give "12,15".
                String idList = "";
                for (int i = 1; i <= lookupList.size(); i++) {
                    if (i > 1) {
                        idList += ",";
                    }
                    idList += lookupList.getLong(i, "id");
                }
                if (idList.length() == 0) {
                    // 1 = 2 is a condition no row can meet; here and elsewhere it forces an empty
                    // result.
                    appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                } else {
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "in", idList));
                }

                String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
                boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
                // The id list is passed on so the outstanding helper can limit its slave SQL to
                // these headers.
                List<FormatCond> conds = getLookupConds(sourceType, loadOutQty, param, idList);
                appendConds.addAll(conds);

                List<String> extraFields = getExtraFooterFieldsList(sourceType);
                for(String field : extraFields){
                    param.addExtraField(field);
                }
            }
        } else if ("subFooter".equals(compId)) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if ("proId".equals(columnName)) {
                String lookupType = event.getLookupAction().getLookupType();

                // Products for the open row come from its source type's key lookup, which replaces
                // the lookup type the page asked for. They are limited to lines of that row's
                // source document.
                String sourceType = getMainFooter().getValueStr(editFooterIndex, "sourceType");
                // When the sourceList variable holds no source types, the lookup is forced empty
                // instead.
                if (((ArrayList)getVariable("sourceList")).size() > 0) {
                    lookupType = getSourceKeyLookupType(sourceType);
                    event.getLookupAction().setLookupType(lookupType);
                    param.setStSearch(lookupType);
                    param.setFormat(null);

                    StSearchInfo info = CawGlobal.getSearchInfo(lookupType);
                    if (info != null && !StringLib.isEmpty(info.getAccessModule())) {
                        Module m = CawGlobal.getModule(info.getAccessModule());
                        // Modules that work per business entity also get a beId filter, so lines
                        // of other entities are not listed.
                        if (m != null && m.isUseBe()) {
                            appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                        }
                    }
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getValueStr(editFooterIndex, "sourceId") + ""));
                    boolean loadOutQty = getMainFooter().getBoolean(editFooterIndex, "loadOutQty");
                    List<FormatCond> conds = getLookupConds(sourceType, loadOutQty, param,

                            getMainFooter().getValueStr(editFooterIndex, "sourceId"));
                    appendConds.addAll(conds);

                    List<String> extraFields = getExtraFooterFieldsList(sourceType);
                    for(String field : extraFields){
                        param.addExtraField(field);
                    }
                } else {
                    appendConds.add(ErpQueryUtil.simpleCond(" 1 = 2"));
                }
                // Returning here skips super.lookupParameter, so the parent adds nothing to
                // product lookups.
                return;
            } else if ("unitId".equals(columnName)) {
                // Unit choices are the product's non-expired units whose effective range covers a
                // date: the header's tDate, or today when that is empty.
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=", showProTable.getLong(index, "proId") + ""));
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));
                String tDate = getMainData().getValueStr(1, "tDate");
                if (StringLib.isEmpty(tDate)) {
                    tDate = DateLib.dateToString(DateLib.getCurDate());
                }
                String sourceType = ConvertLib.toString(getMainFooter().getValueStr(editFooterIndex, "sourceType"));
                // A pro source uses that date. Other sources whose main table has a tDate column
                // must instead cover the source document's own tDate, read by a subquery on its
                // id.
                if (sourceType.equals("pro")) {
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
                } else {
                    String module = BsFlowUtil.getBsFlowModule(getModule(), sourceType);
                    String mainTableName = CawGlobal.getModule(module).getMainTable();
                    if (CawGlobal.getDDTable(mainTableName) != null &&
                            CawGlobal.getDDTable(mainTableName).getColumn().containsKey("tDate")) {
                        appendConds.add(ErpQueryUtil.simpleCond("(select tDate from "
                                + mainTableName + " where id = "
                                + getMainFooter().getLong(index, "sourceId")
                                + ") between #proUnit#.effDate and #proUnit#.endDate"));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                        appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
                    }
                }
            } else if (MacUtil.isIn(columnName, "packingUnitId")) {
                ProPackUtil.setlookupParameter(param, columnName, showProTable, index);
            } else if (columnName.equals("dualUnitId") && event.getLookupAction().getLookupType().equals("proDualUnit")) {
                appendConds.add(ErpQueryUtil.simpleCond("proDualUnit.hId", "=", showProTable.getLong(index, "proId") + ""));
            }
        }
        super.lookupParameter(event);
    }

    /**
     * After the parent builds the result, product lookups from the subFooter or the selection
     * dialog can gain extra columns from the source flow's LoadDataHelper. appendSourceTableData
     * merges them into the table.
     */
    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        String compId = event.getComponentId();
        if ("subFooter".equals(compId) || "vdsprot_proId_lookupType".equals(compId) ) {
        	String lookupType = event.getLookupAction().getLookupType();
            String sourceType = getMainFooter().getValueStr(editFooterIndex, "sourceType");
            // The dialog has no open row, so its footer row comes from the _rowIndex variable
            // saved when the sourceId was picked.
            if ("vdsprot_proId_lookupType".equals(compId)) {
            	sourceType = getMainFooter().getValueStr(ConvertLib.toInteger(this.getVariable(this.getFTName()+ "_rowIndex")), "sourceType");
            }
            BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
            if(item != null){
            	String sourceModule = item.getModule();
            	// The helper is skipped for the flow's skip module and for any lookup type other
            	// than the item's key lookup, the same test loadSubFooter applies.
            	if(!sourceModule.equals(BsFlowUtil.getBsFlow(getModule()).getSkipModule())
            			&& lookupType.equals(item.getKeyLookupType())){
	            	LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
	            	if(outHelper != null){
	            		SqlTable myTable = (SqlTable)event.getSource();
	            		event.setSource(appendSourceTableData(myTable, outHelper.getLookupData(lookupType, myTable, this)));
	            	}
            	}
            }
        }
    }

    /**
     * A rate must be above 0. For the main footer, a blank or zero value always passes. A sourceId
     * pick fails when the picked headers mix flow types, when another row holds the same source
     * type and id, or when the distinct flow type list is null or has more than one entry.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        if ((getMTName() + "_rate").equals(component.getId())) {
            return ((Double) value) > 0.0;
        } else if ("mainFooter".equals(component.getId())) {
            if (ve.getNewValue().toString().isEmpty()
                    || ConvertLib.toLong(ve.getNewValue().toString()) == 0) {
                return true;
            }

            EditTable eTable = (EditTable) ve.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable footer = getMainFooter();
            String sourceType = footer.getValueStr(rowIndex, "sourceType");

            if (eTable.getCellColumnName().equals("sourceId")) {
                SqlTable porList = eTable.getLookupResult();
                if (porList != null && porList.size() > 0) {
                	// Checked first, so a mixed selection gets the doctype warning rather than a
                	// duplicate message.
                	if(BsFlowUtil.checkDuplicateFlowType(getModule(), sourceType, porList, "flowTypeId")){
                		MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
                		return false;
                	}
                }

                boolean isDupSource = false;

                // Rows are 1-based, as everywhere in this class. A row counts as a duplicate only
                // when both sourceId and sourceType match, so the same id under another type is
                // accepted.
                for (int i = 1; i <= footer.size(); i++) {
                    if (i != rowIndex && footer.getValue(i, "sourceId").equals(value)
                            && footer.getValue(i, "sourceType").equals(sourceType)) {
                        isDupSource = true;
                    }
                }

                if (isDupSource) {
                    MacWebUtil.addDuplicatedMessage(ve.getComponent(), "ce01_core.sourceTransaction");
                    return false;
                }

                SqlTable flowTypeList = MacSqlTableLib.selectDistinctTable(porList, "flowTypeId");

                if (flowTypeList == null || flowTypeList.size() > 1) {
                    MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
                    return false;
                }
            }
        }
        return super.validateValue(ve);
    }

    /**
     * The parent handles the event first; after that, commands are matched by name.
     */
    @Override
    public void actionPerformed(final ViewActionEvent vae) {
        super.actionPerformed(vae);

        final String command = vae.getActionCommand();

        // Unit changes arrive as myrefresh_weightUnit or myrefresh_measUnit. The part after the
        // underscore names both the header field and the view variable that holds the last unit
        // applied, so values are converted only when the unit actually differs from that variable.
        if (command.equals("myrefresh_weightUnit") || command.equals("myrefresh_measUnit")) {
            String[] splits = command.split("_");

            String headUnit = getMainData().getString(1, splits[1]);
            if (!headUnit.equals(getVariable(splits[1]))) {
                setVariable(splits[1], headUnit);
                changeHeadUnit(headUnit, splits[1]);
            }
        } else if("loadTran".equals(command)) {
            if (getMainData().getLong(1, "routeId") == 0 || getMainData().getLong(1, "vehicleId") == 0
            		|| getMainData().getLong(1, "flowTypeId") == 0) {
                return;
            }
            controller.setVariable("refreshStatus", "RUNNING");
            controller.setVariable("loadTranResult", loadTransactions());

        } else if(command.equals("chkRefreshStatus")){
            final String chkLoadStatus = ConvertLib.toString(controller.getVariable("refreshStatus"));
            // Hands the current status back to the page's callback so the client can poll until
            // the load ends.
            FacesUtil.getAssistant().addCallbackParam("chkStatus", chkLoadStatus);
		} else if(command.equals("chkStatusFinished")){
			// The result is appended here only in the SaaS deployment, once the page sees that the
			// load has finished. Elsewhere afterActionPerformed appends it directly, so each
			// deployment appends once.
			if (!CawLib.isAwsSaas()) {
			    return;
			}
			SqlTable myfooter = (SqlTable)getVariable("loadTranResult");
			if (myfooter == null || myfooter.size() == 0) {
			    WebUtil.showMessage(CawGlobal.getMess("ce01_vehd.noMatchedRecord"), "");
			    return;
			}
			appendTranToFooter(myfooter);
		} else if ("proBtn".equals(command) && vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable footer = getMainFooter();
            // The clicked row's proId and footerKey are left in view variables for the page.
            this.setVariable("proId", footer.getLong(rowIndex, "proId"));
            this.setVariable("footerKey", footer.getValueStr(rowIndex, "footerKey"));

            if (editFooterIndex != rowIndex && ConvertLib.toBoolean(getVariable("isShowProTable"))) {
                updateProTable();
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(editFooterIndex));
            }
            if (editFooterIndex == rowIndex && ConvertLib.toBoolean(getVariable("isShowProTable"))) {
                updateProTable();
                setVariable("isShowProTable", false);
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(editFooterIndex));
                editFooterIndex = 0;
            } else {
                setVariable("isShowProTable", true);
                editFooterIndex = rowIndex;
                resetShowProTable();
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(editFooterIndex));
            }
            WebUtil.update("subfooterPanel");
        } else if (command.startsWith("add_")) {
            // add_ commands have three underscore-separated parts; the second and third are passed
            // to addRemark for the remvds table.
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remvds"), "remvds", splits[2], getBeId());
        }
    }

    /**
     * Ends the loadTran sequence. The status becomes OK before any check, so a polling page stops
     * waiting even when the load was refused. Route and vehicle are checked before flow type, so a
     * header missing both reports only the first problem.
     */
    public void afterActionPerformed(final ViewActionEvent vae) {
        super.afterActionPerformed(vae);

        final String command = vae.getActionCommand();

        if(command.equals("loadTran")){
        	controller.setVariable("refreshStatus", "OK");
        	if (getMainData().getLong(1, "routeId") == 0 || getMainData().getLong(1, "vehicleId") == 0) {
        	    MessageUtil.postMessage(vae.getComponent(), WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_vehd.emptyRouteVehicle"));
        	    return;
        	}
            if (getMainData().getLong(1, "flowTypeId") == 0) {
                MessageUtil.postMessage(vae.getComponent(), WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_vehd.emptyFlowType"));
                return;
            }
        	// In SaaS mode the append waits for the chkStatusFinished command instead.
        	if (CawLib.isAwsSaas()) {
        		return;
        	}

			SqlTable myfooter = (SqlTable)getVariable("loadTranResult");
			// A null or empty result shows the no-match message and leaves the footer unchanged.
			if (myfooter == null || myfooter.size() == 0) {
			    WebUtil.showMessage(CawGlobal.getMess("ce01_vehd.noMatchedRecord"), "");
			    return;
			}
			appendTranToFooter(myfooter);
        }

    }

    /**
     * Handles dialog answers after the parent's handling.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();

        String dialogName = dialog.getDialogName();
        // Products chosen in the dialog opened after a sourceId pick are added to the product
        // table, and the footer totals are recomputed. A cancel or an empty choice changes
        // nothing.
        if (dialogName.startsWith("vdsprot_proId_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    assign_profooter(lookupResult);
                    calTtlVal(true);
                    WebUtil.update("mainFooter");
                }
            }
        } else if (dialogName.startsWith("remvds_")) {
            // Remark dialogs load their OK result into the remvds table.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remvds"),
                        dialog.getDialogName(), dialog.getReturn().getResult());
            }
        } else if ("changeFlowType".equals(dialog.getDialogName())) {
            // The answer to the flow type change prompt. YES calls clearFooter() when the new flow
            // type has a non-empty source module list without a pro^v^ entry. It calls
            // clearFooter(false) otherwise, including flow type 0. Any other answer restores the
            // old flow type saved in valueChange.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
            	long flowTypeId = getMainData().getLong(1, "flowTypeId");
            	if(flowTypeId == 0) {
            	    clearFooter(false);
            	} else {
            	    String srcModules = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());
            	    //only not pro
            	    if(!StringLib.isEmpty(srcModules) && !srcModules.contains("pro^v^")){
            	    	clearFooter();
            	    } else {
                	    clearFooter(false);
            	    }
            	}
            } else {
                getMainData().setLong(1, "flowTypeId", (Long)getVariable("oldFlowTypeId"));
                WebUtil.update(getMTName() + "_flowTypeId");
            }
        }
    }

    /**
     * Reacts to edits after the parent's handling, by component id for header fields and by table
     * and column for edit tables.
     */
    @Override
    public void valueChange(final ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        // A new delivery date fills only footer rows that have none; rows with their own date keep
        // it. An empty new date changes nothing.
        if ((getMTName() + "_dDate").equals(component.getId())) {
            if (DateLib.isEmptyDate((Date) vce.getNewValue())) {
                return;
            }

            SqlTable footer = getMainFooter();
            for (int i = 1; i <= footer.size(); i++) {
                if (DateLib.isEmptyDate((Date) footer.getValue(i, "dDate"))) {
                    footer.setValue(i, "dDate", ((Date) vce.getNewValue()).clone());
                }
            }

            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
        	// The old flow type is saved so that a refused prompt can restore it in
        	// dialogCallback. If the tables hold data, the user is asked before anything is
        	// cleared.
        	setVariable("oldFlowTypeId", (Long)vce.getOldValue());
            if (hasTableData()) {
                askClearTableExceptPro("changeFlowType");
            } else {
                MacWebUtil.reloadEditTable("mainFooter");
            }
        } else if ((getMTName() + "_routeId").equals(component.getId())) {
            // Every row's routeDesc is blanked because the description lookup is tied to the
            // header route. subRouteId is left as it is.
            SqlTable footer = getMainFooter();
            for (int i = 1; i <= footer.size(); i++) {
                footer.setValue(i, "routeDesc", "");
            }
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_vehicleId").equals(component.getId())) {
            // The same vehicle search as prepareData, using the newly chosen vehicle id.
            List<String> extraFieldList = new ArrayList<>();
            extraFieldList.add("weightUnit");
            extraFieldList.add("measUnit");
            extraFieldList.add("maxWeight");
            extraFieldList.add("maxVol");

            List<Long> idList = new ArrayList<Long>();
            idList.add((Long) vce.getNewValue());

            SqlTable vehicleInfo = ErpQueryUtil.searchData("vehicle", idList, extraFieldList);

            setVehicleLimits(vehicleInfo);

            WebUtil.update("maxWeight", "maxVol");
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();

            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();

            EditTableModel tableModel = getTableModel(tableName);
            // The edited row's 1-based index is found from the cell's row id through the table
            // model.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            if ("vdst".equals(tableName)) {
                SqlTable vdst = getEntity().getData(tableName);

                // Changing flow type or source type unlinks the row: sourceId becomes 0, and
                // clearVdst drops the row's totals, contact fields and product lines. Another open
                // row is written back first, because clearVdst closes the panel.
                if ("flowTypeId".equals(columnName) || "sourceType".equals(columnName)) {
                    if (editFooterIndex != rowIndex && ConvertLib.toBoolean(getVariable("isShowProTable"))) {
                        updateProTable();
                    }

                    vdst.setValue(rowIndex, "sourceId", 0l);
                    clearVdst(rowIndex);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());

                } else if ("sourceId".equals(columnName)) {
                    clearVdst(rowIndex);

                    String lookupType = getVarSourceIdLookupType();
                    SqlTable tranList = eTable.getLookupResult();

                    if (tranList != null && tranList.size() > 0) {
                    	assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), tranList, lookupType, false);
                        assign_footer(rowIndex, eTable, tranList, false);

                        if (ConvertLib.toBoolean(getVariable("isShowProTable"))) {
                            reSetShowVariable();
                            WebUtil.update("subfooterPanel");
                        }

                        setVariable(getFTName()+ "_sourceId_lookupList", tranList);
                        setVariable(getFTName()+ "_rowIndex", rowIndex);

                        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
                        String subLookupType = getSourceKeyLookupType(sourceType);

                        // The dialog name ends with the product lookup type after vdsprot_proId_,
                        // which dialogCallback matches by prefix. Its sourceId parameter names the
                        // lookupParameter branch that filters the dialog.
                        CawDialog dialog = new CawDialog("/view/dialog/tablelookup.faces", "vdsprot_proId_" + subLookupType);
                        dialog.addParam("lookupType", subLookupType);
                        dialog.addParam("multiSelect", true);
                        dialog.addParam("selectAll", true);
                        dialog.addParam("selectStatus", "selectStatus");
                        dialog.addParam("sourceId", "vdsprot_proId_lookupType");
                        // The dialog's beId comes from the frame controller, or 0 when the view
                        // has none.
                        if(WebUtil.getViewController() instanceof FrameController){
                            dialog.addParam("beId", ((FrameController)WebUtil.getViewController()).getBeId());
                        }else{
                            dialog.addParam("beId", 0);
                        }
                        dialog.addParam("pvs", FacesUtil.getViewState());
                        WebUtil.showDialog(dialog);
                    }
                }
            } else if ("vdsprot".equals(tableName)) {
                // A product pick fills this line and any new lines; an empty pick blanks the line.
                // The whole table is then redrawn.
                if ("proId".equals(columnName)) {
                    SqlTable proList = eTable.getLookupResult();
                    if (proList != null && proList.size() > 0) {
                    	assign_pro(rowIndex, eTable, proList);
                    } else {
                        clearVdsProt(rowIndex);
                    }
                    eTable.fireTableDataChanged();
                } else if ("qty".equals(columnName) || "perCtn".equals(columnName)) {
                	// Cartons are qty divided by perCtn, rounded up by MathLib.ceil, and 0 when
                	// perCtn is not above 0. qty 25 with perCtn 12 gives ceil(2.083) = 3.
                	int ctn = 0;
                	if (showProTable.getDouble(rowIndex, "perCtn") > 0) {
                	    ctn = (int) MathLib.ceil(showProTable.getDouble(rowIndex, "qty")/showProTable.getDouble(rowIndex, "perCtn"));
                	}
                	showProTable.setValue(rowIndex, "ctn", ctn);
                	calTtlVal(true);
                } else if ("ctn".equals(columnName)) {
                    calTtlVal(true);
                } else if ("packingUnitId".equals(columnName)) {
                    ProPackUtil.changePackingUnit(showProTable, rowIndex, this);
                    calTtlVal(true);
                } else if ("gw".equals(columnName)) {
                    calTtlVal(true);
                } else if ("volume".equals(columnName)) {
                    calTtlVal(true);
                } else if ("length".equals(columnName) || "width".equals(columnName)
                        || "height".equals(columnName)) {
                    ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, showProTable);
                    calTtlVal(true);
                    eTable.fireTableRowUpdate(eTable.getCellRowid());
                }
            }
        }
    }

    /**
     * In vdsprot, while a row is open, the sourceId column uses the open row's source transaction
     * lookup type. Every other case follows the parent.
     */
    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("vdsprot")
                && editFooterIndex > 0 && columnName.equals("sourceId")) {
            String sourceType = getMainFooter().getValueStr(editFooterIndex, "sourceType");
            return getSourceTranLookupType(sourceType);
        } else {
            return super.getFooterLookupType(tableName, rowIndex, columnName);
        }
    }

    /**
     * proBtn is styled as edit when any product line carries the row's footer key. tableAction is
     * styled as edit on the open row. A row with an empty footer key is never matched.
     */
    @Override
    public String getFooterCellStyleClass(String tableName, int rowIndex, String columnName) {
        if ("vdst".equals(tableName)) {
            if (columnName.equals("proBtn")) {
                String footerKey = getMainFooter().getString(rowIndex, "footerKey");
                if (!"".equals(footerKey)) {
                    SqlTable vdsprot = getProTable();
                    if (vdsprot != null && vdsprot.size() > 0) {
                        for (int rec = 1; rec <= vdsprot.size(); rec++) {
                            if (vdsprot.getString(rec, "footerKey").equals(footerKey)) {
                                return MacWebUtil.getTableStyleClass("edit");
                            }
                        }
                    }
                }
            } else if (columnName.equals("tableAction")) {
                if (rowIndex == editFooterIndex) {
                    return MacWebUtil.getTableStyleClass("edit");
                }
            }
        }

        return super.getFooterCellStyleClass(tableName, rowIndex, columnName);
    }

    public boolean isBeEnableVehd() {
    	// Reads the vehDelivery plugin setting of the current business entity.
    	return MacUtil.isBePluginSettingEnabled(getBeId(), "vehDelivery");
    }

    /**
     * Answers true for any module. Callers use it to choose between line-level delivery rules and
     * whole-document rules.
     */
    public boolean isEnablePartial(String module) {
        return true;
    }

    /**
     * A source module takes part only when its trade module setting has vehDelivery on and the
     * entity plugin is enabled. A missing setting row gives false, which getLookupHeaderConds
     * turns into an empty lookup.
     */
    public boolean isEnableVehd(String module) {
        SqlTable viewSetting = TradeUtil.getTradeModuleSetting(getBeId(), module);
        if (viewSetting != null && viewSetting.size() > 0) {
            return viewSetting.getBoolean(1, "vehDelivery") && isBeEnableVehd();
        } else {
            return false;
        }
    }

    /**
     * Fills footer rows from a result table: result row 1 goes into rowIndex and each later row
     * into a newly added row, skipped when the add is refused. Results with a sourceType field
     * copy route and contact fields by name. Other results map id to sourceId and read contact
     * fields through getExtraHeaderFieldsMap.
     */
    private void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult, boolean loadSubFooter) {
        if (lookupResult != null && lookupResult.size() > 0) {
            // The rowIndex column records which footer row each result row landed in.
            // assign_profooter later reads it through the saved lookup list to send chosen
            // products to their rows.
            lookupResult.addField(new SqlTableField("rowIndex", Integer.class));
            SqlTable mainFooter = getMainFooter();

            EditTableModel tableModel = getTableModel("vdst");
            // Points the cell row id at the target row so the updates that follow act on it.
            eTable.setCellRowid(tableModel.getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());

            String sourceType = mainFooter.getValueStr(rowIndex, "sourceType");
            boolean loadOutQty = mainFooter.getBoolean(rowIndex, "loadOutQty");
            int currentIndex = rowIndex;
            List<Integer> rowIndexs = ListLib.newList();

            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    // trigger add action for more row
                    boolean flag =  tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if(!flag){
                    	continue;
                    }
                    currentIndex = eTable.getNewIndex();
                }
                rowIndexs.add(currentIndex);

                if(lookupResult.isFieldExist("sourceType")){
                	sourceType = lookupResult.getValueStr(i, "sourceType");

                	mainFooter.setValue(currentIndex, "flowTypeId", lookupResult.getValue(i, "flowTypeId"));
                    mainFooter.setValue(currentIndex, "sourceType",  lookupResult.getValueStr(i, "sourceType"));
                    mainFooter.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "sourceId"));
                    mainFooter.setValue(currentIndex, "routeDesc", lookupResult.getValue(i, "routeDesc"));
                    mainFooter.setValue(currentIndex, "subRouteId", lookupResult.getValue(i, "subRouteId"));

                    // move sources carry no phone or ship-to fields, so those stay untouched; the
                    // same test guards manId below.
                    if(!"move".equals(sourceType)){
	                    mainFooter.setValue(currentIndex, "tel", lookupResult.getValue(i, "tel"));
	                    mainFooter.setValue(currentIndex, "shipAd1", lookupResult.getValue(i, "shipAd1"));
	                    mainFooter.setValue(currentIndex, "shipAd2", lookupResult.getValue(i, "shipAd2"));
	                    mainFooter.setValue(currentIndex, "shipAd3", lookupResult.getValue(i, "shipAd3"));
	                    mainFooter.setValue(currentIndex, "shipAd4", lookupResult.getValue(i, "shipAd4"));
	                    String tableRem = getSourceRemName(sourceType);
	                    MacBeanUtil.setI18nTextFieldValue(mainFooter, lookupResult, tableRem, "shipAd1", getFTName(), "shipAd1", currentIndex, i, false, "");
	                    MacBeanUtil.setI18nTextFieldValue(mainFooter, lookupResult, tableRem, "shipAd2", getFTName(), "shipAd2", currentIndex, i, false, "");
	                    MacBeanUtil.setI18nTextFieldValue(mainFooter, lookupResult, tableRem, "shipAd3", getFTName(), "shipAd3", currentIndex, i, false, "");
	                    MacBeanUtil.setI18nTextFieldValue(mainFooter, lookupResult, tableRem, "shipAd4", getFTName(), "shipAd4", currentIndex, i, false, "");
                    }
                }else{
                	mainFooter.setValue(currentIndex, "flowTypeId", lookupResult.getValue(i, "flowTypeId"));
                    mainFooter.setValue(currentIndex, "sourceType", sourceType);
                    mainFooter.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "id"));
                    if(!"move".equals(sourceType)){
	                    Map<String, String> fieldMap = getExtraHeaderFieldsMap(sourceType);
	                    mainFooter.setValue(currentIndex, "tel", lookupResult.getValue(i, fieldMap.get("tel")));
	                    mainFooter.setValue(currentIndex, "shipAd1", lookupResult.getValue(i, fieldMap.get("shipAd1")));
	                    mainFooter.setValue(currentIndex, "shipAd2", lookupResult.getValue(i, fieldMap.get("shipAd2")));
	                    mainFooter.setValue(currentIndex, "shipAd3", lookupResult.getValue(i, fieldMap.get("shipAd3")));
	                    mainFooter.setValue(currentIndex, "shipAd4", lookupResult.getValue(i, fieldMap.get("shipAd4")));

	                    BsFlowItem bsflow = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
	                    StSearchInfo stSearchMain = CawGlobal.getSearchInfo(bsflow.getModuleLookupType());
	                    String tableMain = stSearchMain.getSrcSt();
	                    String tableRem = getSourceRemName(sourceType);

	                    // The i18n values are read from columns named by the main table, .id., and
	                    // the remark search-table name, which is the path getExtraHeaderFieldsList
	                    // requested.
	                    String sourceColNamePrefix = tableMain+".id."+getSourceRemStInfoName(sourceType)+".";
	                    MacBeanUtil.setI18nTextFieldValue(mainFooter, lookupResult, tableRem, "shipAd1", getFTName(), "shipAd1", currentIndex, i, false, sourceColNamePrefix);
	                    MacBeanUtil.setI18nTextFieldValue(mainFooter, lookupResult, tableRem, "shipAd2", getFTName(), "shipAd2", currentIndex, i, false, sourceColNamePrefix);
	                    MacBeanUtil.setI18nTextFieldValue(mainFooter, lookupResult, tableRem, "shipAd3", getFTName(), "shipAd3", currentIndex, i, false, sourceColNamePrefix);
	                    MacBeanUtil.setI18nTextFieldValue(mainFooter, lookupResult, tableRem, "shipAd4", getFTName(), "shipAd4", currentIndex, i, false, sourceColNamePrefix);
	                }
                }
                mainFooter.setValue(currentIndex, "cusId", lookupResult.getValue(i, "cusId"));
                mainFooter.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
                if(!"move".equals(sourceType)){
                	mainFooter.setValue(currentIndex, "manId", lookupResult.getValue(i, "manId"));
                }

                // Every row created from one pick gets the target row's loadOutQty.
                mainFooter.setValue(currentIndex, "loadOutQty", loadOutQty);

                // Each row gets its own footer key, which links it to its product lines from here
                // on.
                MacUtil.genSubFooterkey(currentIndex, mainFooter);

                lookupResult.setValue(i, "rowIndex", currentIndex);
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex,
                        lookupResult, i);
                // Lines are loaded at once when partial delivery is off or when the caller asks,
                // as appendTranToFooter does. After a single lookup pick, they come from the
                // product dialog instead.
                if(!isEnablePartial(sourceType) || loadSubFooter){
                    loadSubFooter(currentIndex);
                }
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(currentIndex));
            }
            // false because showProTable is not tied to these rows.
            calTtlVal(false);
            eTable.fireTableDataChanged();
        }
    }

    /**
     * Fills showProTable lines of the open row from a product lookup, one result row per line,
     * adding lines as needed. Each line gets the open row's footer key and sourceId so that
     * updateProTable files it under that row.
     */
    private void assign_pro(int rowIndex, EditTable eTable, SqlTable lookupResult) {
        if (lookupResult != null && lookupResult.size() > 0) {
            eTable.setCellRowid(getTableModel("vdsprot").getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());

            String footerKey = getMainFooter().getValueStr(editFooterIndex, "footerKey");
            String sourceType = getMainFooter().getValueStr(editFooterIndex, "sourceType");
            Long sourceId = getMainFooter().getLong(editFooterIndex, "sourceId");

            int currentIndex = rowIndex;
            List<Integer> rowIndexs = ListLib.newList();
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    // trigger add action for more row
                	boolean flag = getTableModel("vdsprot").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if(!flag){
                    	continue;
                    }
                    currentIndex = eTable.getNewIndex();
                }
                rowIndexs.add(currentIndex);

                showProTable.setValue(currentIndex, "footerKey", footerKey);
                showProTable.setLong(currentIndex, "proId", lookupResult.getLong(i, "proId"));
                showProTable.setValue(currentIndex, "sourceId", sourceId);
                // The source's lot goes to sourceLot; the line's own lot is left to generateLOT
                // below.
                showProTable.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
                showProTable.setLong(currentIndex, "unitId", lookupResult.getLong(i, "unitId"));
                showProTable.setValue(currentIndex, "bDesc", lookupResult.getValue(i, "bDesc"));
                // generate lot
                TradeBeanUtil.generateLOT(currentIndex, showProTable);

				// outQty, when the result has it, takes the place of qty.
				if (lookupResult.isFieldExist("outQty")) {
					showProTable.setValue(currentIndex, "qty", lookupResult.getValue(i, "outQty"));
				} else {
					showProTable.setValue(currentIndex, "qty", lookupResult.getValue(i, "qty"));
				}
                showProTable.setValue(currentIndex, "dualQty", lookupResult.getValue(i, "dualQty"));
                showProTable.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));

                assignWeightVol(showProTable, currentIndex, lookupResult, i, sourceType);

                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(),
                        currentIndex, lookupResult, i);
            }

            calTtlVal(true);
        }
    }

    /**
     * Adds the dialog's chosen lines straight into the product table and adds each line's share to
     * its footer row's totals, which accumulate rather than being recomputed. A line with gw 2.5
     * and ctn 4 adds 10 to ttlgw. The footer row is found by the line's hId through the lookup
     * list saved at the sourceId pick.
     */
    public void assign_profooter(SqlTable fData) {
        if (fData != null && fData.size() > 0) {
            SqlTable lookupList = (SqlTable)getVariable(this.getFTName()+ "_sourceId_lookupList");
            Map<Long, Integer> lookupMap = new HashMap<Long, Integer>();
            for (int i = 1; i <= lookupList.size(); i++) {
                lookupMap.put(lookupList.getLong(i, "id"), lookupList.getInteger(i, "rowIndex"));
            }

            SqlTable proTable = getProTable();

            for (int i = 1; i <= fData.size(); i++) {

                Long sourceId = fData.getLong(i, "hId");
                // Each line's hId must be one of the picked headers, as the dialog's hId filter in
                // lookupParameter ensures; the map has no entry for any other id.
                int rowIndex = lookupMap.get(sourceId);
                String sourceType = getMainFooter().getString(rowIndex, "sourceType");
                String footerKey = getMainFooter().getString(rowIndex, "footerKey");

                int currentIndex = proTable.addRow();

                proTable.setValue(currentIndex, "sourceType", sourceType);
                proTable.setLong(currentIndex, "sourceId", sourceId);
                proTable.setValue(currentIndex, "sourceLot", fData.getValue(i, "lot"));
                proTable.setValue(currentIndex, "footerKey", footerKey);
                proTable.setLong(currentIndex, "proId", fData.getLong(i, "proId"));
                proTable.setLong(currentIndex, "unitId", fData.getLong(i, "unitId"));
                proTable.setValue(currentIndex, "bDesc", fData.getValue(i, "bDesc"));
                // The i18n bDesc comes from the physical table behind the key lookup's search
                // source. If either lookup is missing, an empty table name is passed.
                String sourceTableName = "";
		        String keyLookupType = BsFlowUtil.getSourceKeyLookupType(getModule(), sourceType);
		        StSearchInfo stSearch = CawGlobal.getSearchInfo(keyLookupType);
            	if (stSearch != null) {
            	    StInfo stInfo = CawGlobal.getStInfo(stSearch.getSrcSt());
            	    if (stInfo != null) {
            	        sourceTableName = stInfo.getTable();
            	    }
            	}
                MacBeanUtil.setI18nTextFieldValue(proTable, fData, sourceTableName, "bDesc",
                        "vdsprot", "bDesc", currentIndex, i, true);
                // generate lot
                TradeBeanUtil.generateLOT(currentIndex, proTable);

				proTable.setValue(currentIndex, "qty", fData.getValue(i, "qty"));

                proTable.setValue(currentIndex, "dualQty", fData.getValue(i, "dualQty"));
                proTable.setLong(currentIndex, "dualUnitId", fData.getLong(i, "dualUnitId"));

                assignWeightVol(proTable, currentIndex, fData, i, sourceType);

				getMainFooter().setValue(rowIndex, "ttlgw",
						getMainFooter().getDouble(rowIndex, "ttlgw") + (proTable.getDouble(currentIndex, "gw")
								* proTable.getInteger(currentIndex, "ctn")));
				getMainFooter().setValue(rowIndex, "ttlvolume",
						getMainFooter().getDouble(rowIndex, "ttlvolume") + (proTable.getDouble(currentIndex, "volume")
								* proTable.getInteger(currentIndex, "ctn")));
                getMainFooter().setValue(rowIndex, "ttlctn",
                        getMainFooter().getDouble(rowIndex, "ttlctn") + proTable.getInteger(currentIndex, "ctn"));
			}
        }
    }

    /**
     * Copies packing data and converts weight and dimensions into the header's units, using the
     * source header's units found through getExtraFooterFieldsMap. Volume is then derived from the
     * dimensions. move sources keep none of these values.
     */
    public void assignWeightVol(SqlTable footer, int currentIndex, SqlTable lookupResult, int row, String sourceType) {
        if("move".equals(sourceType)){
            return;
        }

        footer.setValue(currentIndex, "packingUnitId", lookupResult.getValue(row, "packingUnitId"));

        footer.setValue(currentIndex, "perCtn", lookupResult.getValue(row, "perCtn"));
        footer.setValue(currentIndex, "ctn", lookupResult.getValue(row, "ctn"));

        Map<String, String> fieldMap = getExtraFooterFieldsMap(sourceType);
        String weightUnit = lookupResult.getValueStr(row, fieldMap.get("weightUnit"));
        String measUnit = lookupResult.getValueStr(row, fieldMap.get("measUnit"));

        // A kg header with a non-kg source divides by 2.2, and an lb header with a non-lb source
        // multiplies by 2.2, both rounded to 2 places; gw 11 becomes 5.0 under kg. In any other
        // case gw is copied unrounded.
        if (getMainData().getValueStr(1, "weightUnit").equals("kg")
                && !weightUnit.equals("kg")) {
            footer.setValue(currentIndex, "gw",
                    MathLib.round((lookupResult.getDouble(row, "gw")) / 2.2, 2));
        } else if (getMainData().getValueStr(1, "weightUnit").equals("lb")
                && !weightUnit.equals("lb")) {
            footer.setValue(currentIndex, "gw",
                    MathLib.round((lookupResult.getDouble(row, "gw")) * 2.2, 2));
        } else {
            footer.setValue(currentIndex, "gw", lookupResult.getDouble(row, "gw"));
        }

        // A cbm header with a non-cbm source multiplies by 2.54, and a cuft header with a non-cuft
        // source divides by 2.54, both rounded to 3 places; a length of 10 becomes 25.4 under cbm.
        // Matching units are only rounded.
        if (getMainData().getValueStr(1, "measUnit").equals("cbm")
                && !measUnit.equals("cbm")) {
            footer.setValue(currentIndex, "length", MathLib.round((lookupResult.getDouble(row, "length")) * 2.54, 3));
            footer.setValue(currentIndex, "width", MathLib.round((lookupResult.getDouble(row, "width")) * 2.54, 3));
            footer.setValue(currentIndex, "height", MathLib.round((lookupResult.getDouble(row, "height")) * 2.54, 3));
        } else if (getMainData().getValueStr(1, "measUnit").equals("cuft")
                && !measUnit.equals("cuft")) {
            footer.setValue(currentIndex, "length", MathLib.round((lookupResult.getDouble(row, "length")) / 2.54, 3));
            footer.setValue(currentIndex, "width", MathLib.round((lookupResult.getDouble(row, "width")) / 2.54, 3));
            footer.setValue(currentIndex, "height", MathLib.round((lookupResult.getDouble(row, "height")) / 2.54, 3));
        } else {
            footer.setValue(currentIndex, "length", MathLib.round(lookupResult.getDouble(row, "length"), 3));
            footer.setValue(currentIndex, "width", MathLib.round(lookupResult.getDouble(row, "width"), 3));
            footer.setValue(currentIndex, "height", MathLib.round(lookupResult.getDouble(row, "height"), 3));
        }

        // Volume is recomputed rather than copied, so it follows the header measure unit.
        ProPackUtil.calc_vol(getMainData().getValueStr(1, "measUnit"), currentIndex, footer);
    }

    /**
     * Converts every stored line, and every open line when the panel is open, then writes the open
     * lines back. It then recomputes each footer row's total of the changed kind, the header total
     * and the vehicle limit variable. The total of the other kind is left as it was.
     */
    public void changeHeadUnit(final String unitValue, final String unitType) {
        final SqlTable protable = getProTable();

        for (int i = 1; i <= protable.size(); i++) {
            if (unitType.equals("weightUnit")) {
                changeWeightUnit(protable, i, unitValue);
            } else {
                changeMeasUnit(protable, i, unitValue);
            }
        }

        if (ConvertLib.toBoolean(getVariable("isShowProTable"))) {
            for (int i = 1; i <= showProTable.size(); i++) {
                if (unitType.equals("weightUnit")) {
                    changeWeightUnit(showProTable, i, unitValue);
                } else {
                    changeMeasUnit(showProTable, i, unitValue);
                }
            }

            MacWebUtil.reloadEditTable("subFooter");
        }

        // Runs after both tables are converted. The open row's converted lines replace their
        // copies in the product table, so each line ends up converted once.
        updateProTable();

        double ttlWeight = 0;
        double ttlVol = 0;
        SqlTable footer = getMainFooter();
        for (int i = 1; i <= footer.size(); i++) {
            String footerKey = footer.getValueStr(i, "footerKey");

            if (unitType.equals("weightUnit")) {
                double ttlgw = 0.0;
                // Lines with gw 2 and ctn 3 and with gw 1.5 and ctn 2 under one key give a ttlgw
                // of 9.
                for (int j = 1; j <= protable.size(); j++) {
                    if (protable.getString(j, "footerKey").equals(footerKey)) {
                        ttlgw += protable.getDouble(j, "gw")
                                * protable.getInteger(j, "ctn");
                    }
                }
                footer.setValue(i, "ttlgw",
                        MathLib.round(ttlgw, 2));

                ttlWeight += footer.getDouble(i, "ttlgw");
            } else {
                double ttlvolume = 0.0;
                for (int j = 1; j <= protable.size(); j++) {
                    if (protable.getString(j, "footerKey").equals(footerKey)) {
                        ttlvolume += protable.getDouble(j, "volume")
                                * protable.getInteger(j, "ctn");
                    }
                }
                footer.setValue(i, "ttlvolume", MathLib.round(ttlvolume, 3));

                ttlVol += footer.getDouble(i, "ttlvolume");
            }

            MacWebUtil.reloadEditTable("mainFooter");
        }

        SqlTable mainTable = getMainData();
        if (unitType.equals("weightUnit")) {
        	// The limit uses the same factors as the lines, so limit and totals stay in one unit;
        	// 1000 becomes 454.55 when switching to kg.
        	if("kg".equals(unitValue)) {
        		setVariable("maxWeight", MathLib.round(ConvertLib.toDouble(getVariable("maxWeight")) / 2.2, 2));
        	} else {
        		setVariable("maxWeight", MathLib.round(ConvertLib.toDouble(getVariable("maxWeight")) * 2.2, 2));
        	}
            mainTable.setValue(1, "ttlWeight", MathLib.round(ttlWeight, 2));
            WebUtil.update("ttlWeight", "maxWeight");
        } else {
            if ("cbm".equals(unitValue)) {
            	setVariable("maxVol", MathLib.round(ConvertLib.toDouble(getVariable("maxVol")) * 28316.846591999998d / 1000000, 3));
            } else {
            	setVariable("maxVol", MathLib.round(ConvertLib.toDouble(getVariable("maxVol")) * 1000000 / 28316.846591999998d, 3));
            }
            mainTable.setValue(1, "ttlVol", MathLib.round(ttlVol, 3));
            WebUtil.update("ttlVol", "maxVol");
        }
    }

    /**
     * Treats the stored value as being in the other unit: kg divides by 2.2 and anything else
     * multiplies, rounded to 2 places.
     */
    private static void changeWeightUnit(SqlTable table, int rowIndex, String weightUnit) {
        if ("kg".equals(weightUnit)) {
            table.setValue(rowIndex, "gw",
                    MathLib.round(table.getDouble(rowIndex, "gw") / 2.2, 2));
        } else {
            table.setValue(rowIndex, "gw",
                    MathLib.round(table.getDouble(rowIndex, "gw") * 2.2, 2));
        }
    }

    /**
     * cbm multiplies each dimension by 2.54 and anything else divides by it, rounded to 3 places.
     * Volume is then recomputed in the new unit.
     */
    private static void changeMeasUnit(SqlTable footer, int rowIndex, String measUnit) {
        if ("cbm".equals(measUnit)) {
            footer.setValue(rowIndex, "length",
                    MathLib.round(footer.getDouble(rowIndex, "length") * 2.54, 3));
            footer.setValue(rowIndex, "width",
                    MathLib.round(footer.getDouble(rowIndex, "width") * 2.54, 3));
            footer.setValue(rowIndex, "height",
                    MathLib.round(footer.getDouble(rowIndex, "height") * 2.54, 3));
        } else {
            footer.setValue(rowIndex, "length",
                    MathLib.round(footer.getDouble(rowIndex, "length") / 2.54, 3));
            footer.setValue(rowIndex, "width",
                    MathLib.round(footer.getDouble(rowIndex, "width") / 2.54, 3));
            footer.setValue(rowIndex, "height",
                    MathLib.round(footer.getDouble(rowIndex, "height") / 2.54, 3));
        }

        ProPackUtil.calc_vol(measUnit, rowIndex, footer);
    }

    /**
     * Unlinks a footer row from its source content. It zeroes the row's totals and contact fields
     * and removes its lines from both the product table and showProTable by footer key. It then
     * recomputes header totals and closes the panel. The footer key is kept, so lines added later
     * still belong to this row.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public void clearVdst(int currentIndex) {
        final SqlTable footer = getMainFooter();
        final SqlTable protable = getProTable();

        footer.setValue(currentIndex, "ttlgw", (double)0);
        footer.setValue(currentIndex, "ttlvolume", (double)0);
        footer.setValue(currentIndex, "ttlctn", 0);
        footer.setValue(currentIndex, "subRouteId", 0L);

        footer.setValue(currentIndex, "tel", "");
        footer.setValue(currentIndex, "shipAd1", "");
        footer.setValue(currentIndex, "shipAd2", "");
        footer.setValue(currentIndex, "shipAd3", "");
        footer.setValue(currentIndex, "shipAd4", "");
        footer.setValue(currentIndex, "cusId", 0l);
        footer.setValue(currentIndex, "locId", 0l);
        footer.setValue(currentIndex, "manId", 0l);

        final String footerKey = footer.getString(currentIndex, "footerKey");

        ITableDelete delete = new TableDeleteAdapter(protable) {
            @Override
            public boolean condition() {
                return src.getValueStr(srcRow, "footerKey").equals(footerKey);
            }
        };
        delete.action();
        delete = new TableDeleteAdapter(showProTable) {
            @Override
            public boolean condition() {
                return src.getValueStr(srcRow, "footerKey").equals(footerKey);
            }
        };
        delete.action();

        calTtlVal(false);

        setVariable("isShowProTable", false);
        WebUtil.update("subfooterPanel");
    }

    /**
     * Blanks one open line after its product is cleared and recomputes the open row's totals. The
     * line itself stays in the table.
     */
    public void clearVdsProt(final int currentIndex) {
        showProTable.setLong(currentIndex, "sourceId", 0l);
        showProTable.setValue(currentIndex, "sourceLot", "");
        showProTable.setLong(currentIndex, "proId", 0l);
        showProTable.setValue(currentIndex, "lot", "");
        showProTable.setLong(currentIndex, "unitId", 0l);
        showProTable.setValue(currentIndex, "bDesc", "");
        showProTable.setValue(currentIndex, "qty", 0.0);
        showProTable.setValue(currentIndex, "packingUnitId", 0l);
        showProTable.setValue(currentIndex, "perCtn", 0l);
        showProTable.setValue(currentIndex, "ctn", 0l);
        showProTable.setValue(currentIndex, "gw", 0.0);
        showProTable.setValue(currentIndex, "length", 0.0);
        showProTable.setValue(currentIndex, "width", 0.0);
        showProTable.setValue(currentIndex, "height", 0.0);
        showProTable.setValue(currentIndex, "volume", 0.0);

        calTtlVal(true);
    }

    /**
     * The entity's product line table, shared by every footer row and divided among them by
     * footerKey.
     */
    public SqlTable getProTable() {
        return !StringLib.isEmpty("vdsprot") ? getEntity().getData("vdsprot") : null;
    }

    /**
     * Sums totals as if the open row held the given values and every other linked row its stored
     * ones, then compares them with the limit variables. Returns 0 within both limits, 1 when
     * weight is over (checked first, so a load over both reports 1), and 2 when only volume is
     * over. With a limit of 1000 and rows of 600 and 500, the result is 1.
     */
    public int checkTtlVal(double editTtlgw, double editTtlvolume) {
        int result = 0;

        double ttlgw = 0.0;
        double ttlvolume = 0.0;
        SqlTable footer = getMainFooter();
        for (int i = 1; i <= footer.size(); i++) {
            if (i == editFooterIndex) {
                ttlgw += editTtlgw;
                ttlvolume += editTtlvolume;
            } else if(footer.getLong(i, "sourceId") > 0) {
                ttlgw += footer.getDouble(i, "ttlgw");
                ttlvolume += footer.getDouble(i, "ttlvolume");
            }
        }

        // Both limit variables must hold Double values, as setVehicleLimits stores them.
        if (ttlgw > (Double) getVariable("maxWeight")) {
            result = 1;

            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_vehd.ttlWeightOverMax"));

        } else if (ttlvolume > (Double) getVariable("maxVol")) {
            result = 2;

            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_vehd.ttlVolOverMax"));

        }

        return result;
    }

    /**
     * With updateShow, the open row is first recomputed from showProTable. The header totals are
     * then summed only over rows that have a source, so unlinked rows never count.
     */
    public void calTtlVal(boolean updateShow) {
        if (updateShow) {
            calShowFooterTtlValue();
        }

        double ttlgw = 0.0;
        double ttlvolume = 0.0;
        SqlTable footer = getMainFooter();
        for (int i = 1; i <= footer.size(); i++) {
            if(footer.getLong(i, "sourceId") > 0){
                ttlgw += footer.getDouble(i, "ttlgw");
                ttlvolume += footer.getDouble(i, "ttlvolume");
            }
        }

        getMainData().setValue(1, "ttlWeight", ttlgw);
        getMainData().setValue(1, "ttlVol", ttlvolume);

        WebUtil.update("ttlWeight", "ttlVol");
    }

    /**
     * Only lines with a product count: gw 2.5, volume 0.1 and ctn 4 add 10 to ttlgw, 0.4 to
     * ttlvolume and 4 to ttlctn. The sums are written to the row at editFooterIndex.
     */
    public void calShowFooterTtlValue() {
        double ttlgw = 0;
        double ttlvolume = 0;
        int ttlctn = 0;
        for (int i = 1; i <= showProTable.size(); i++) {
            if(showProTable.getLong(i, "proId") > 0){
                ttlgw += showProTable.getDouble(i, "gw") * showProTable.getInteger(i, "ctn");

                ttlvolume += showProTable.getDouble(i, "volume") * showProTable.getInteger(i, "ctn");

                ttlctn += showProTable.getInteger(i, "ctn");
            }
        }
        SqlTable footer = getMainFooter();
        footer.setValue(editFooterIndex, "ttlgw", ttlgw);
        footer.setValue(editFooterIndex, "ttlvolume", ttlvolume);
        footer.setValue(editFooterIndex, "ttlctn", ttlctn);

        MacWebUtil.reloadEditTable("mainFooter");
    }

    /**
     * Builds a footer-shaped table without touching the footer. It holds one row per source header
     * that passes the header rules, across every source type in sourceList that the flow type
     * allows. Returns null when route, vehicle or flow type is missing.
     */
    public SqlTable loadTransactions() {
        if ((getMainData().getLong(1, "routeId") == 0) || (getMainData().getLong(1, "vehicleId") == 0)
        		|| (getMainData().getLong(1, "flowTypeId") == 0)) {
            return null;
        }
        // genEmptyTable gives the footer's fields with no rows, so the result can later be handed
        // to assign_footer.
        final SqlTable myfooter = getMainFooter().genEmptyTable();

    	@SuppressWarnings("unchecked")
        ArrayList<ComboOption> sourceList = (ArrayList<ComboOption>)getVariable("sourceList");
        Long flowTypeId = getMainData().getLong(1, "flowTypeId");

        // search source modules
        for (ComboOption source : sourceList) {
        	String sourceType = (String)source.getValue();

        	//check sourceType valid or not with flowTypeId
        	if(flowTypeId != 0){
	        	String srcModuleNames = MacBeanUtil.getSrcModuleNames(flowTypeId, getModule());
	        	// A source type is tried only when its name followed by ^v^ appears in the flow
	        	// type's source module list.
	        	if(!srcModuleNames.contains(sourceType+"^v^")){
	        		continue;
	        	}
        	}

            // Both flags are on for the bulk load: headers must fit the chosen flow type and have
            // a delivery-required line for which calc_outstand_vds is above 0.
            List<FormatCond> mainConds = getLookupHeaderConds(sourceType, flowTypeId, true, true);
            List<String> mainExtraFields = getExtraHeaderFieldsList(sourceType);

        	String mainlookType = BsFlowUtil.getSourceTranLookupType(getModule(), sourceType);
            SqlTable mData = ErpQueryUtil.searchWsData(getBeId(), mainlookType, mainExtraFields, mainConds);

            if (mData != null) {
            	for (int i = 1; i <= mData.size(); i++) {
            		int currentIndex = myfooter.addRow();
        			myfooter.setValue(currentIndex, "sourceType", sourceType);
        			myfooter.setValue(currentIndex, "sourceId", mData.getValue(i, "id"));

        			myfooter.setValue(currentIndex, "cusId", mData.getValue(i, "cusId"));
                    myfooter.setValue(currentIndex, "locId", mData.getValue(i, "locId"));
                    if(!"move".equals(sourceType)){
                        myfooter.setValue(currentIndex, "manId", mData.getValue(i, "manId"));

                        Map<String, String> fieldMap = getExtraHeaderFieldsMap(sourceType);
                        myfooter.setValue(currentIndex, "tel", mData.getValue(i, fieldMap.get("tel")));
                        myfooter.setValue(currentIndex, "shipAd1", mData.getValue(i, fieldMap.get("shipAd1")));
                        myfooter.setValue(currentIndex, "shipAd2", mData.getValue(i, fieldMap.get("shipAd2")));
                        myfooter.setValue(currentIndex, "shipAd3", mData.getValue(i, fieldMap.get("shipAd3")));
                        myfooter.setValue(currentIndex, "shipAd4", mData.getValue(i, fieldMap.get("shipAd4")));
                    }
            	}
            }
        }

        return myfooter;
    }

    /**
     * With a route, the loaded rows go as JSON to getAssignSubRoute together with the entity and
     * the user id (0 without a user), and its result is used instead. Without a route, or with an
     * empty result, a message is shown and the footer stays as it is. Otherwise the footer and
     * product table are emptied and refilled.
     */
    public void appendTranToFooter(SqlTable footer) {
    	SqlTable result = footer;

    	long routeId = getMainData().getLong(1, "routeId");

    	if (routeId > 0) {
			long beId = getBeId();
			long uId = 0;
			UserDto user = CawContext.getUser();
			if (user != null) {
				uId = user.getUid();
			}
			String tranInfo = JSON.toJSONString(footer);
			result = VdsBeanUtil.getAssignSubRoute(beId, uId, tranInfo, routeId);
		}

    	if (routeId == 0 || result.size() == 0) {
    	    WebUtil.showMessage(CawGlobal.getMess("ce01_vehd.noMatchedRecord"), "");
            return;
    	}

    	getMainFooter().clear();
    	getProTable().clear();

		reSetShowVariable();
		EditTable eTable = (EditTable)WebUtil.findComponent("mainFooter");
		EditTableModel tableModel = getTableModel(this.getFTName());
		// An empty row is added first because assign_footer writes result row 1 into footer row 1.
		// The row added afterwards is an empty input row, which beforeSaveAction drops.
		tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);

		assign_footer(1, eTable, result, true);

		tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
		WebUtil.update("subfooterPanel");
    }

	/**
	 * Replaces one footer row's product lines with the source document's lines that qualify now,
	 * then sets the row's totals from them. When nothing qualifies, the old lines are still
	 * removed and the totals keep their previous values.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void loadSubFooter(int rec) {
	    SqlTable footer = getMainFooter();
	    SqlTable proTable = getProTable();

	    String sourceType = footer.getValueStr(rec, "sourceType");
	    long sourceId = footer.getLong(rec, "sourceId");

	    final String footerKey = footer.getValueStr(rec, "footerKey");

	    ITableDelete delete = new TableDeleteAdapter(proTable) {
            @Override
            public boolean condition() {
                return src.getString(srcRow, "footerKey").equals(footerKey);
            }
        };
        delete.action();

	    String lookupType = getSourceKeyLookupType(sourceType);
        List<FormatCond> conds = getLookupConds(sourceType, true);
        // Limits the lines to this row's source document, using the same a.hId alias that the
        // outstanding condition below matches.
        conds.add(ErpQueryUtil.simpleCond("a.hId = "+sourceId));

        BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
        if(item != null){
            String sourceModule = item.getModule();
            String sourceIds = sourceId+"";
            // The outstanding condition is built for this one source id and matches a.hId, a.proId
            // and a.lot against orderId, proId and lot; an empty result adds nothing.
            String outCond = VehdOutstandingUtil.getOutStandingCondSql(loadGpCoData(), getModule(),
            		sourceModule, getMainData(), sourceIds, new String[]{"a.hId", "a.proId", "a.lot"}, new String[]{"orderId", "proId", "lot"});

            if(!StringLib.isEmpty(outCond)){
            	conds.add(ErpQueryUtil.simpleCond(outCond));
            }
        }

        List<String> extraFields = getExtraFooterFieldsList(sourceType);

        SqlTable fData = ErpQueryUtil.searchWsData(lookupType, extraFields, conds);
        String sourceTableName = "";
        StSearchInfo stSearch = CawGlobal.getSearchInfo(lookupType);
    	if (stSearch != null) {
    	    StInfo stInfo = CawGlobal.getStInfo(stSearch.getSrcSt());
    	    if (stInfo != null) {
    	        sourceTableName = stInfo.getTable();
    	    }
    	}
        if(fData != null && fData.size() > 0){
        	if(item != null){
            	String sourceModule = item.getModule();
            	if(!sourceModule.equals(BsFlowUtil.getBsFlow(getModule()).getSkipModule())
            			&& lookupType.equals(item.getKeyLookupType())){
	            	LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
	            	if(outHelper != null){
	            		appendSourceTableData(fData, outHelper.getLookupData(lookupType, fData, this));
	            	}
            	}
            }

            double ttlgw = 0;
            double ttlvolume = 0;
            int ttlctn = 0;

            for (int i = 1; i <= fData.size(); i++) {
                int currentIndex = proTable.addRow();

                proTable.setValue(currentIndex, "sourceType", sourceType);
                proTable.setLong(currentIndex, "sourceId", sourceId);
                proTable.setValue(currentIndex, "sourceLot", fData.getValue(i, "lot"));
                proTable.setValue(currentIndex, "footerKey", footerKey);
                proTable.setLong(currentIndex, "proId", fData.getLong(i, "proId"));
                proTable.setLong(currentIndex, "unitId", fData.getLong(i, "unitId"));
                proTable.setValue(currentIndex, "bDesc", fData.getValue(i, "bDesc"));
                MacBeanUtil.setI18nTextFieldValue(proTable, fData, sourceTableName, "bDesc",
                        "vdsprot", "bDesc", currentIndex, i, true);
                // generate lot
                TradeBeanUtil.generateLOT(currentIndex, proTable);

				proTable.setValue(currentIndex, "qty", fData.getValue(i, "qty"));

                proTable.setValue(currentIndex, "dualQty", fData.getValue(i, "dualQty"));
                proTable.setLong(currentIndex, "dualUnitId", fData.getLong(i, "dualUnitId"));

                assignWeightVol(proTable, currentIndex, fData, i, sourceType);

                // Summed like calShowFooterTtlValue, but over every loaded line, whatever its
                // proId.
                ttlgw += proTable.getDouble(currentIndex, "gw") * proTable.getInteger(currentIndex, "ctn");

                ttlvolume += proTable.getDouble(currentIndex, "volume") * proTable.getInteger(currentIndex, "ctn");

                ttlctn += proTable.getInteger(currentIndex, "ctn");
            }

            footer.setValue(rec, "ttlgw", ttlgw);
            footer.setValue(rec, "ttlvolume", ttlvolume);
            footer.setValue(rec, "ttlctn", ttlctn);
        }
    }

    /**
     * Uses the row's source type and the header flow type, with the flow type link and the
     * outstanding test both off, as the interactive sourceId lookup needs.
     */
    public List<FormatCond> getLookupHeaderConds(int rowIndex) {
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        Long flowTypeId = getMainData().getLong(1, "flowTypeId");

        return getLookupHeaderConds(sourceType, flowTypeId, false, false);
    }

    /**
     * Conditions a source header must meet to be listed. Vehicle delivery must be on for its
     * module, otherwise 1 = 2 blocks everything. Its tDate must not be later than the schedule's
     * tDate, and a bsflow link may be required. It needs a delivery-required line or, in
     * whole-document mode, must be delivery-required and not on another schedule.
     */
    public List<FormatCond> getLookupHeaderConds(String sourceType, Long flowTypeId, boolean chkFlowType, boolean loadOutQty) {
        List<FormatCond> conds = new ArrayList<FormatCond>();
        // check vehicle delivery
        if (!isEnableVehd(sourceType)) {
            conds.add(ErpQueryUtil.simpleCond("1 = 2"));
            return conds;
        }

        // The source module must define mainFooter and a bsflow item with a module lookup type;
        // the main search table becomes the #...# alias in the SQL below.
        Module srcModule = CawGlobal.getModule(sourceType);
        String tableFooter = srcModule.getParam().get("mainFooter");
        BsFlowItem bsflow = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
        StSearchInfo stSearchMain = CawGlobal.getSearchInfo(bsflow.getModuleLookupType());
        String tableMain = stSearchMain.getSrcSt();

        // conds
        conds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date)getMainData().getValue(1, "tDate"))));

        // With flowTypeId 0, any bsflow whose hId is the header's own flow type qualifies.
        // Otherwise the bsflow must belong to this flow type, and loadOtherFlowType also lets
        // headers of the bsflow's flowTypeId qualify.
        if(chkFlowType){
        	conds.add(ErpQueryUtil.simpleCond("exists (select 1 from flowtype ft, bsflow bf where ((bf.hId = #"+tableMain+"#.flowTypeId) "
        			+(flowTypeId == 0? " " : " or (bf.flowTypeId = #"+tableMain+"#.flowTypeId and bf.loadOtherFlowType = 1)")+")"
        			+" and bf.srcModuleName = '"+sourceType+"' "
        			+" and bf.tarModuleName = '"+getModule()+"'"
        			+(flowTypeId == 0 ? " " : " and bf.hId = "+flowTypeId)
        			+" and ft.id = bf.hId and ft.expired = 0) "));
		}

        if (isEnablePartial(sourceType)) {
            String outCond = "";
            // With loadOutQty, a line also needs calc_outstand_vds above 0 for this schedule's id.
            // When the flow helper supplies slave SQL, the condition from VehdOutstandingUtil
            // replaces that call, provided it is non-empty.
            if(loadOutQty){
                outCond = " and calc_outstand_vds("+getBeId()+", '"+getModule()+"', "+getMainData().getLong(1, "id")+", '"+srcModule.getName()+"', ft.hId, ft.proId, ft.lot) > 0";
                LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(bsflow.getHelper());
                if(outHelper != null){
                    String slaveSql = outHelper.getSlaveOutStandingSql(loadGpCoData(), getModule(),
                    		bsflow.getModule(), getMainData(), "");
                    if(!StringLib.isEmpty(slaveSql)){
                    	String temp_outCond = VehdOutstandingUtil.getOutStandingCondSql(loadGpCoData(), getModule(),
                    			bsflow.getModule(), getMainData(), "", new String[]{"ft.hId","ft.proId","ft.lot"}, new String[]{"orderId","proId","lot"});
                    	if(!temp_outCond.isEmpty()){
                    		outCond = " and "+temp_outCond;
                    	}
                    }
                }
            }

        	conds.add(ErpQueryUtil.simpleCond("exists( select null from "+tableFooter+" as ft where #"+tableMain+"#.id = ft.hId and ft.deliveryRequire = 1"+(loadOutQty ? outCond : "")+")"));
        } else {
            // Whole-document mode excludes a header already used by a vdst row of another
            // schedule. Rows of this schedule stay allowed, so an edit can keep them.
            conds.add(ErpQueryUtil.simpleCond("#"+tableMain+"#.deliveryRequire = 1"));
            conds.add(ErpQueryUtil.simpleCond("not exists ( select null from vdst as vt where vt.hId != "+getMainData().getLong(1, "id")+" and vt.sourceType = '"+sourceType+"' and vt.sourceId = #"+tableMain+"#.id )"));
        }

        return conds;
    }

    public List<FormatCond> getLookupConds(String sourceType, boolean loadOutQty) {
        return getLookupConds(sourceType, loadOutQty, null, "");
    }

    /**
     * Conditions on the source's product lines: delivery-required lines and, with loadOutQty, an
     * outstanding filter from the flow helper. If the helper has slave SQL, it goes onto the
     * StParameter as slaveOutSql and slaveName instead of becoming a condition, and is dropped
     * when param is null. Otherwise the helper's own condition is added.
     */
    private List<FormatCond> getLookupConds(String sourceType, boolean loadOutQty, StParameter param, String sourceIds){
        String lookupType = getSourceKeyLookupType(sourceType);

        List<FormatCond> conds = new ArrayList<FormatCond>();
        String tableMain = "";

        BsFlowItem bsflow = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
        StSearchInfo stSearch = CawGlobal.getSearchInfo(lookupType);
        String st = stSearch.getSrcSt();

        StSearchInfo stSearchMain = CawGlobal.getSearchInfo(bsflow.getModuleLookupType());
        // The path from the line's search table through hId to the header's table, used by the
        // whole-document branch.
        tableMain = st + ".hId."+stSearchMain.getSrcSt();
        if (isEnablePartial(sourceType)) {
            conds.add(ErpQueryUtil.simpleCond("#"+st+"#.deliveryRequire = 1"));
            if(loadOutQty){

                BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
                if(item != null){
                    String sourceModule = item.getModule();
                    LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
                    if(outHelper != null){
                        String slaveSql = outHelper.getSlaveOutStandingSql(loadGpCoData(), getModule(), sourceModule, getMainData(), sourceIds);
                        if(!StringLib.isEmpty(slaveSql) ){
                            if(param != null){
                                param.addParam("slaveOutSql", slaveSql);
                                param.addParam("slaveName", outHelper.getSlaveName(getModule(), sourceModule));
                            }
                        } else {
                            conds.add(outHelper.getOutStandingFormatCond(getModule(), sourceModule, lookupType, getBeId(), getMainData().getLong(1, "id")));
                        }
                    }
                }
            }
        } else {
            conds.add(ErpQueryUtil.simpleCond("#"+tableMain+"#.deliveryRequire = 1"));
            conds.add(ErpQueryUtil.simpleCond("not exists ( select null from vdst vt where vt.sourceType = '"+sourceType+"' and vt.hId != "+getMainData().getLong(1, "id")+" and vt.sourceId = #"+st+"#.hId )"));
        }

        return conds;
    }

    /**
     * Extra line columns for product lookups. The id columns are always included. Non-move sources
     * add the header's units, reached from the line through hId, plus the packing, weight and
     * dimension fields that assignWeightVol reads.
     */
    public List<String> getExtraFooterFieldsList(String sourceType) {
        List<String> extraFields = ListLib.newList();
        extraFields.add("proId");
        extraFields.add("lot");
        extraFields.add("hId");
        extraFields.add("unitId");

        if("move".equals(sourceType)){
        	return extraFields;
        }

        BsFlowItem bsflow = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
        String lookupType = bsflow.getKeyLookupType();
        StSearchInfo stSearch = CawGlobal.getSearchInfo(lookupType);
        String st = stSearch.getSrcSt();

        StSearchInfo stSearchMain = CawGlobal.getSearchInfo(bsflow.getModuleLookupType());
        String tableMain = stSearchMain.getSrcSt();

        extraFields.add(st+".hId."+tableMain+".weightUnit");
        extraFields.add(st+".hId."+tableMain+".measUnit");
        extraFields.add("packingUnitId");
        extraFields.add("perCtn");
        extraFields.add("ctn");
        extraFields.add("gw");
        extraFields.add("length");
        extraFields.add("width");
        extraFields.add("height");
        extraFields.add("volume");

        return extraFields;
    }

    /**
     * Maps the names assignWeightVol uses to result columns. Only the two units differ from their
     * keys, as in weightUnit mapping to line table.hId.header table.weightUnit. move sources get
     * an empty map.
     */
    public Map<String, String> getExtraFooterFieldsMap(String sourceType) {
    	Map<String, String> dataTableMap = new HashMap<String,String>();

    	if("move".equals(sourceType)){
        	return dataTableMap;
        }

        BsFlowItem bsflow = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
        String lookupType = bsflow.getKeyLookupType();
        StSearchInfo stSearch = CawGlobal.getSearchInfo(lookupType);
        String st = stSearch.getSrcSt();

        StSearchInfo stSearchMain = CawGlobal.getSearchInfo(bsflow.getModuleLookupType());
        String tableMain = stSearchMain.getSrcSt();

        dataTableMap.put("weightUnit", st + ".hId." + tableMain + ".weightUnit");
        dataTableMap.put("measUnit", st + ".hId." + tableMain + ".measUnit");
        dataTableMap.put("packingUnitId", "packingUnitId");
        dataTableMap.put("perCtn", "perCtn");
        dataTableMap.put("ctn", "ctn");
        dataTableMap.put("gw", "gw");
        dataTableMap.put("length", "length");
        dataTableMap.put("width", "width");
        dataTableMap.put("height", "height");
        dataTableMap.put("volume", "volume");

        return dataTableMap;
    }

    /**
     * Extra header columns. locId is always included; move adds only flowTypeId. Other sources add
     * the phone through manId's customer, plus the four ship-to lines and i18nField from the
     * remark search table joined by id.
     */
    public List<String> getExtraHeaderFieldsList(String sourceType) {
        List<String> extraFields = ListLib.newList();
        extraFields.add("locId");

        if("move".equals(sourceType)){
        	extraFields.add("flowTypeId");
        	return extraFields;
        }

        BsFlowItem bsflow = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
        StSearchInfo stSearchMain = CawGlobal.getSearchInfo(bsflow.getModuleLookupType());
        String tableMain = stSearchMain.getSrcSt();
    	String tableRem = getSourceRemStInfoName(sourceType);

    	extraFields.add(tableMain+".manId.cust.tel");
        extraFields.add(tableMain+".id."+tableRem+".shipAd1");
        extraFields.add(tableMain+".id."+tableRem+".shipAd2");
        extraFields.add(tableMain+".id."+tableRem+".shipAd3");
        extraFields.add(tableMain+".id."+tableRem+".shipAd4");
        extraFields.add(tableMain+".id."+tableRem+".i18nField");

        return extraFields;
    }

    /**
     * Keys are the footer field names set by assign_footer and loadTransactions. locId maps to
     * itself, and move sources get nothing more.
     */
    public Map<String, String> getExtraHeaderFieldsMap(String sourceType) {
    	Map<String, String> dataTableMap = new HashMap<String,String>();

    	dataTableMap.put("locId", "locId");

    	if("move".equals(sourceType)){
        	return dataTableMap;
        }

        BsFlowItem bsflow = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
        StSearchInfo stSearchMain = CawGlobal.getSearchInfo(bsflow.getModuleLookupType());
        String tableMain = stSearchMain.getSrcSt();
    	String tableRem = getSourceRemStInfoName(sourceType);

        dataTableMap.put("tel", tableMain + ".manId.cust.tel");
        dataTableMap.put("shipAd1", tableMain+".id."+tableRem+".shipAd1");
        dataTableMap.put("shipAd2", tableMain+".id."+tableRem+".shipAd2");
        dataTableMap.put("shipAd3", tableMain+".id."+tableRem+".shipAd3");
        dataTableMap.put("shipAd4", tableMain+".id."+tableRem+".shipAd4");

        return dataTableMap;
    }

    public void loadFooterInfo() {
        // load footer relevant data here
    }

    /**
     * Groups main footer rows by vehicleId and sums gw and volume per vehicle. It then looks up
     * each vehicle's description and limits in the header units and refills vehSummaryTable. Rows
     * without a vehicle are left out.
     */
    public void updateVehSummary() {
        SqlTable footer = getMainFooter();
        TableGroupSelectAdapter select = new TableGroupSelectAdapter(footer) {

            @Override
            public void adjustResultStru(SqlTable result) {
                result.addField(new SqlTableField("vehicleId", Long.class));
                result.addField(new SqlTableField("desc", String.class));
                result.addField(new SqlTableField("ttlGW", Double.class));
                result.addField(new SqlTableField("ttlVol", Double.class));
                result.addField(new SqlTableField("maxWeight", Double.class));
                result.addField(new SqlTableField("maxVol", Double.class));
            }

            @Override
            public boolean condition() {
                return this.src.getLong(srcRow, "vehicleId") > 0;
            }

            @Override
            public void groupReuslt(SqlTable result, int row) {
                result.setLong(row, "vehicleId", this.src.getLong(srcRow, "vehicleId"));
                result.setDouble(row, "ttlGW", result.getDouble(row, "ttlGW") + this.src.getDouble(srcRow, "gw"));
                result.setDouble(row, "ttlVol", result.getDouble(row, "ttlVol") + this.src.getDouble(srcRow, "volume"));
            }

            @Override
            public boolean useUserGroup() {
                return true;
            }

            @Override
            public String getGroupbyStr() {
                // The group key is the vehicle id as text, such as "42", so rows with equal ids
                // share one group.
                return String.valueOf(this.src.getLong(srcRow, "vehicleId"));
            }
        };
        SqlTable summaryTable = select.action();
        // update vehicle desc, max weight, max vol
        SqlTable vehicleInfo = getVehicleInfo(summaryTable, "vehicleId");
        TableStaticIndexAdapter vehicleStaticIndex = new TableStaticIndexAdapter(vehicleInfo) {

            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "id");
            }
        };

        vehicleStaticIndex.action();
        for (int i = 1; i <= summaryTable.size(); i++) {
            // seek gives 0 for a vehicle not in the search result, leaving that group's desc and
            // limits unset.
            int rec = vehicleStaticIndex.seek(summaryTable.getValueStr(i, "vehicleId"));
            if (rec > 0) {
                summaryTable.setValue(i, "desc", MacBeanUtil.getI18nValueStr("route", vehicleInfo, rec, "desc"));
                summaryTable.setValue(i, "maxWeight", getMaxWeight(vehicleInfo, rec));
                summaryTable.setValue(i, "maxVol", getMaxVol(vehicleInfo, rec));
            }

        }
        // The registered table object is cleared and refilled, not replaced, so the view variable
        // keeps pointing at it.
        vehSummaryTable.clear();

        SqlTableLib.append(vehSummaryTable, summaryTable);

        WebUtil.update("vehSummaryPanel");
    }

    /**
     * Joins the non-zero vehicle ids into a list such as "3, 7" and searches vehicles with an id
     * in it, asking for weightUnit and measUnit. Duplicate ids are not removed. With no ids it
     * returns null without searching.
     */
    public static SqlTable getVehicleInfo(SqlTable srcTable, String vehicleIdField) {
        String vehicleIdList = "";
        for (int i = 1; i <= srcTable.size(); i++) {
            if (srcTable.getLong(i, vehicleIdField) != 0) {
                vehicleIdList += (StringLib.isEmpty(vehicleIdList) ? "" : ", ") + srcTable.getLong(i, vehicleIdField);
            }
        }
        if (StringLib.isEmpty(vehicleIdList)) {
            return null;
        }
        List<FormatCond> appendConds = new ArrayList<FormatCond>();
        appendConds.add(ErpQueryUtil.simpleCond("id", "in", vehicleIdList));

        List<String> extraFieldList = new ArrayList<>();
        extraFieldList.add("weightUnit");
        extraFieldList.add("measUnit");

        return ErpQueryUtil.searchWsData("vehicle", extraFieldList, appendConds);
    }

    public void initProTableStru() {
        showProTable = new SqlTable();
        // The new table is replaced at once by an empty copy of the product table's structure, so
        // showProTable always has the product fields.
        showProTable = getProTable().genEmptyTable();
        setVariable("showProTable", showProTable);
    }

    /**
     * Column set for the per-vehicle summary, registered as a view variable for the page.
     */
    public void initVehSummaryTableStru() {
        vehSummaryTable = new SqlTable();
        vehSummaryTable.addField(new SqlTableField("vehicleId", Long.class));
        vehSummaryTable.addField(new SqlTableField("desc", String.class));
        vehSummaryTable.addField(new SqlTableField("ttlGw", Double.class));
        vehSummaryTable.addField(new SqlTableField("maxWeight", Double.class));
        vehSummaryTable.addField(new SqlTableField("ttlVol", Double.class));
        vehSummaryTable.addField(new SqlTableField("maxVol", Double.class));
        setVariable("vehSummaryTable", vehSummaryTable);
    }

    /**
     * Only while the panel is open: copies the open row's lines, matched by footer key, into an
     * emptied showProTable. With no lines, one blank row is added so the panel has an input row.
     */
    public void resetShowProTable() {
        if(ConvertLib.toBoolean(getVariable("isShowProTable"))){
            showProTable.clear();
            final String footerKey = getMainFooter().getValueStr(editFooterIndex, "footerKey");
            final SqlTable protable = getProTable();
            ITableAppend append = new TableAppendAuto(showProTable, protable) {
                @Override
                public boolean condition() {
                    return protable.getValueStr(incRow, "footerKey").equals(footerKey);
                }
            };
            append.action();
            if (showProTable.size() == 0) {
                showProTable.addRow();
            }
        }
    }

    /**
     * Writes the open row back. Lines without a product or lot are dropped, the row's old lines
     * are removed from the product table, and the rest are appended. Nothing happens unless the
     * panel is open and editFooterIndex points at an existing footer row.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public void updateProTable() {
        if (ConvertLib.toBoolean(getVariable("isShowProTable")) && editFooterIndex > 0
                && editFooterIndex <= getMainFooter().size()) {
            final String footerKey = getMainFooter().getValueStr(editFooterIndex, "footerKey");
            final SqlTable protable = getProTable();

            ITableDelete delete = new TableDeleteAdapter(showProTable) {
                @Override
                public boolean condition() {
                    // A line is kept only when it has both proId and lot, so the blank row added
                    // by resetShowProTable is never written back.
                    return src.getLong(srcRow, "proId") == 0 || StringLib.isEmpty(src.getValueStr(srcRow, "lot"));
                }
            };
            delete.action();
            delete = new TableDeleteAdapter(protable) {
                @Override
                public boolean condition() {
                    return src.getValueStr(srcRow, "footerKey").equals(footerKey);
                }
            };
            delete.action();
            SqlTableLib.append(protable, showProTable);
        }
    }

    /**
     * @param sourceType
     * @return remark table name
     */
    public String getSourceRemName(String sourceType) {
        // Reads the source module's remTable parameter; an unknown module, or one without that
        // parameter, gives an empty name.
        String tableName = "";
        Module module = CawGlobal.getModule(sourceType);
        if (module != null && module.getParam().containsKey("remTable")) {
            tableName = ConvertLib.toString(module.getParam().get("remTable"));
        }

        return tableName;
    }

    /**
     * @param sourceType
     * @return remark st info name
     */
    public String getSourceRemStInfoName(String sourceType) {
        // Prefers the name registered in initialized (dn gives remdn) and otherwise falls back to
        // getSourceRemName.
        String stInfo = "";
        HashMap<String, String> sourceRemStInfoName = (HashMap<String, String>)getVariable("sourceRemStInfoName");
        if (sourceRemStInfoName != null && sourceRemStInfoName.containsKey(sourceType)) {
            stInfo = sourceRemStInfoName.get(sourceType);
        }

        if(StringLib.isEmptyStr(stInfo)){
            stInfo = getSourceRemName(sourceType);
        }

        return stInfo;
    }

    /**
     * Has no effect until initialized has stored the map.
     */
    public void setSourceRemStInfoName(String sourceType, String stInfoName) {
        HashMap<String, String> sourceRemStInfoName = (HashMap<String, String>)getVariable("sourceRemStInfoName");
        if(sourceRemStInfoName != null){
            sourceRemStInfoName.put(sourceType, stInfoName);
        }
    }
}
