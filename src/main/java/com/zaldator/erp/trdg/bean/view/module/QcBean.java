package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.ITableSum;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.decorator.IQcDecorator;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.erp.trdg.bean.view.TradeModuleBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.erp.trdg.share.interfaces.local.QcLocal;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.application.FacesAssistant;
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
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgQcBean")
@ViewScoped
public class QcBean extends TradeModuleBean implements IMacCalculateHelper{

    String failResult = "fail^v^critical";

    private static final long serialVersionUID = 1688221862106685211L;

    /**
     * Editable copy of the defect rows bound to the qcdefect table. With showQcdtIndex 0 it holds
     * every defect row; otherwise only the rows whose footerKey matches that detail row. The
     * stored defect table keeps its own rows, and restoreDefectTable replaces the matching ones
     * with these edited copies.
     */
    SqlTable showQcDefect;
    /**
     * Unit ratio rows for the header product, read by assignProInfo. Stays null while the header
     * has no product, and every basic-unit conversion then falls back to the raw footer quantity
     * or to zero totals.
     */
    SqlTable myPriceTable;
    /**
     * Index over myPriceTable keyed "proId^v^priceId". Every seek builds the key from proId and a
     * footer unitId, so priceId is matched against unit ids. A seek returns the matching row
     * number, and only values above 0 count as a hit.
     */
    ITableStaticIndex myPriceIndex;
    /**
     * Module metadata set in prepareData. Every table-name getter reads its params, so none of
     * them may run before prepareData.
     */
    Module curModule;
    // groups of source types, registered by addTypeOfSource and checked by isTypeOfSource
    private Map<String, List<String>> typeOfSourceMap = new HashMap<>();

    /**
     * Keys into typeOfSourceMap; each names a group of source types that gets special handling.
     */
    public static String ONE_TO_ONE = "oneToOneSource";
    public static String SALES = "salesSource";
    /**
     * initialized registers no source type under this key, so isExcludeFlowTypeSource is false
     * unless an entry is added with addTypeOfSource.
     */
    public static String EXCLUDE_FLOWTYPE = "excludeFlowTypeId";

    /**
     * Carry the deleted row's detail index and footerKey from beforeFooterDelete to
     * afterFooterDelete, because the row is gone by the time the second call runs.
     */
    int deleteRowIndex = 0;
    String deleteFooterKey = "";

    // provides the sample quantity calculation
    @EJB(name = "ce01_trdg/QcEJB")
    QcLocal QCEJB;


    @Override
    protected void initialized() {
        // The base class is set up first; the source-type groups are registered afterwards on this
        // instance.
        super.initialized();

        // each source line of these types can be inspected by one QC only
        addTypeOfSource(ONE_TO_ONE, "asi");
        addTypeOfSource(ONE_TO_ONE, "aso");
        // scrap quantity is not editable for these types
        addTypeOfSource(SALES, "oldso");
        addTypeOfSource(SALES, "aso");
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
        // sourceType must be in the header before setAsnRefType and changeSourceIdLookupType run,
        // because both derive their result from it.
        getMainData().setValue(1, "sourceType",
                ConvertLib.toString(getVariable("defaultSourceType")));
        setAsnRefType();
        WebUtil.update(new String[]{"flowTypeIdPanel"});

        changeSourceIdLookupType();
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Data is prepared only when the read reported success; a missing status parameter counts
        // as false.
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
    protected boolean beforeSaveAction(ModuleAction action) {

        // still showing defect to other than showQCdtindex, restore to save value table and then delete from showqcdefect
        int dtIndex = ConvertLib.toInteger(getVariable("showQcdtIndex"));
        // Merges the edits still held in showQcDefect into the stored defect table. Then the index
        // is reset and showQcDefect is refilled with every defect row, so the saved data and the
        // shown table agree.
        restoreDefectTable(dtIndex);
        setVariable("showQcdtIndex", 0);
        resetDefectTable();

        // Saving goes ahead only if every footer line's pass, fail and scrap quantities add up to
        // its quantity.
        return checkSummaryQty();
    }

    private void prepareData(ModuleAction action) {
        // Index 0 must be set before refreshShowQcDefectTable so the shown table starts as the
        // all-defects view.
        setVariable("showQcdtIndex", 0);
        // Must come before any call below, since the detail, defect and MRB table getters read
        // their names from curModule.
        curModule = CawGlobal.getModule(getModule());
        initLotnoInfo();
        // false builds the unit-ratio index only and keeps the stored QC detail rows instead of
        // reloading them from the product.
        assignProInfo(false);
        refreshQcPlanField();
        // Copies the stored defect rows, enriched with plan, set and type ids, into showQcDefect.
        refreshShowQcDefectTable();

        updateCNDeptDesc();
        changeSourceIdLookupType();
    }

    /**
     * Fills the display-only columns cnDeptDesc and mrbConclusion of every MRB row. Each column is
     * filled from one batch search over the distinct ids, matched back through a static index on
     * the record id. Rows whose id finds no record keep their current value. Also rerun on
     * langChanged so the department text follows the new language.
     */
    public void updateCNDeptDesc() {
        SqlTable qcmrb = getQcMrbTable();
        // The columns are not stored data, so they are added to the table before they are filled.
        qcmrb.addField(new SqlTableField("cnDeptDesc", String.class));
        qcmrb.addField(new SqlTableField("mrbConclusion", String.class));
        // One search per distinct department id list; for example rows with department ids 4, 4
        // and 7 query ids 4 and 7 only.
        SqlTable cnDept = MacSqlTableLib.selectDistinctTable(qcmrb, "cnDeptId");
        if(cnDept != null && cnDept.size() > 0){
            List<Long> idList = new ArrayList<>();
            for(int i = 1; i <= cnDept.size(); i++){
                idList.add(cnDept.getLong(i,"cnDeptId"));
            }
            SqlTable cus = ErpQueryUtil.searchData("cnDept", idList);
            TableStaticIndexAdapter cndeptStaticIndex = new TableStaticIndexAdapter(cus) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            cndeptStaticIndex.action();
            int cusIndex = 0;
            for (int i = 1; i <= qcmrb.size(); i++) {
                // seek returns the row of cus whose id string equals this cnDeptId, or a value of
                // 0 or below when there is none.
                cusIndex = cndeptStaticIndex.seek(qcmrb.getValueStr(i, "cnDeptId"));
                if (cusIndex > 0) {
                    qcmrb.setValue(i, "cnDeptDesc", MacBeanUtil.getI18nValueStr("dept", cus, cusIndex, "desc"));
                }
            }
        }
        // Same pass for the MRB records, copying each record's conclusion onto the MRB rows that
        // reference it.
        SqlTable mrbTable = MacSqlTableLib.selectDistinctTable(qcmrb,"mrbId");
        if(mrbTable != null && mrbTable.size() > 0){
            List<Long> idList = new ArrayList<>();
            for(int i = 1; i <= mrbTable.size(); i++){
                idList.add(mrbTable.getLong(i,"mrbId"));
            }
            SqlTable mrbList = ErpQueryUtil.searchData("mrb", idList);
            TableStaticIndexAdapter mrbStaticIndex = new TableStaticIndexAdapter(mrbList) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            mrbStaticIndex.action();
            int mrbIndex = 0;
            for (int i = 1; i <= qcmrb.size(); i++) {
                mrbIndex = mrbStaticIndex.seek(qcmrb.getValueStr(i, "mrbId"));
                if (mrbIndex > 0) {
                    qcmrb.setValue(i, "mrbConclusion", mrbList.getValue(mrbIndex, "mrbConclusion"));
                }
            }
        }


    }

    /**
     * Spreads a multi-select department lookup over MRB rows. The first result fills rowIndex and
     * each further result asks the table model for a new row. If the model refuses, that result is
     * skipped; otherwise rowIndex moves to the added row. Selecting three departments on row 2
     * fills row 2 and two appended rows.
     */
    public void assignCNDept(SqlTable lookupResult, EditTable eTable, int rowIndex){
        SqlTable qcmrb = getQcMrbTable();
        if(lookupResult != null && lookupResult.size() > 0){
            for(int i = 1; i <= lookupResult.size(); i++){
                if(i != 1){
                    boolean flag = this.getTableModel("qcmrb").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if(!flag) {
                        continue;
                    }else {
                        rowIndex = eTable.getNewIndex();
                    }
                }

                // Results are read from lookup row i but written to rowIndex, which moves only
                // when a row was actually added.
                qcmrb.setValue(rowIndex, "cnDeptId", lookupResult.getValue(i, "id"));
                qcmrb.setValue(rowIndex, "cnDeptDesc", MacBeanUtil.getI18nValueStr("dept", lookupResult, i, "desc"));
                // Lets the table model copy the remaining looked-up columns for this row.
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
            }
        }
    }


    @Override
    public boolean isViewStatus(Long beId) {
        boolean status = super.isViewStatus(beId);

        // A module in view status is still refused when a business entity is given and QC is not
        // enabled for it. A message then links to that entity's settings.
        if (status && beId != 0 && !TradeUtil.isQCEnabled(beId)) {
            Map<String, Object> params = new HashMap<>();
            params.put("beId", beId);

            // Double quotes in the JSON parameters become single quotes so they fit inside the
            // double-quoted onclick attribute of the link.
            MessageUtil.postHtmlMessage(CawGlobal.getMess("ce01_trdg.notEnableQC")
                    .replace("%module%",
                            "<a onclick=\"top.myApp.openFrame('beFile'," +
                                    JSONObject.toJSONString(params).replace("\"", "'") +
                                    ")\">[" + CawGlobal.getMess("ce01_core.beGlobalSetting") + "]</a>"), false, true);

            return false;
        }

        return status;
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if (tableName.equals(getFTName())) {
            // A new footer line inherits the header's source type and source document.
            getMainFooter().setValue(rowIndex, "sourceType", getMainData().getValueStr(1, "sourceType"));
            getMainFooter().setValue(rowIndex, "sourceId", getMainData().getValue(1, "sourceId"));
        } else if (tableName.equals(getDetailTableName())) {
            // Each detail row gets a footerKey, the only link from defect rows back to their
            // detail row.
            MacUtil.genSubFooterkey(rowIndex, getQcDetailTable());
        } else if (tableName.equals(getDefectTableName())) {
            SqlTable qcdt = getQcDetailTable();
            SqlTable qcdefect = getShowQcDefect();
            int dtIndex = ConvertLib.toInteger(getVariable("showQcdtIndex"));
            // When a single detail row is shown, new defect rows take its plan, set, type and
            // footerKey. In the all-defects view these stay empty for the user to pick.
            if (dtIndex > 0 && qcdt.size() >= dtIndex) {
                qcdefect.setValue(rowIndex, "qcSetId", qcdt.getValue(dtIndex, "qcSetId"));
                qcdefect.setValue(rowIndex, "qcTypeId", qcdt.getValue(dtIndex, "qcTypeId"));
                qcdefect.setValue(rowIndex, "qcPlanId", qcdt.getValue(dtIndex, "qcPlanId"));
                qcdefect.setValue(rowIndex, "footerKey", qcdt.getValue(dtIndex, "footerKey"));
            }
        }
    }

    /**
     * The lot-number lookup icon is hidden for vendor-referenced documents, where lot fields are
     * typed in.
     */
    @Override
    public boolean footerCellShowLookupIcon(String tableName, int rowIndex, String columnName) {
        if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName()) && columnName.equals("lotno")) {
            return !getMainData().getValueStr(1, "asnRefType").equals("ven");
        }

        return super.footerCellShowLookupIcon(tableName, rowIndex, columnName);
    }

    /**
     * Decides footer column visibility. Lot-number fields are shown only when lot numbers are in
     * use and the business entity enables that field. loadOutQty is always hidden here.
     */
    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if (tableName.equals(getFTName())) {
            if (TradeBeanUtil.isLotnoControlField(columnName)) {
                if (!getUseLotno()) {
                    return false;
                }

                if (isIn(columnName, new String[]{"lotno"})) {
                    return true;
                } else if (columnName.equals("lotnoLot")) {
                    return TradeUtil.checkUseLotnoLot(getBeId());
                } else if (columnName.equals("lotnoExpDate")) {
                    return TradeUtil.checkUseLotnoExpDate(getBeId());
                } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                    // Lot attribute columns map to their setting by name; for example
                    // lotnoTextAttr1 is checked as useTextAttr1.
                    return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
                }
            } else if (columnName.equals("loadOutQty")) {
                return false;
            }
        }

        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals(getFTName())) {
            if (TradeBeanUtil.isLotnoControlField(columnName)) {
                if (!getUseLotno()) {
                    return false;
                }

                // A line with a product that is not both lot-controlled and an inventory item
                // cannot edit lot fields. Lines without a product (proId 0) skip this check.
                if (!(getMainFooter().getBoolean(rowIndex, "useLotno")
                        && getMainFooter().getBoolean(rowIndex, "inventoryItem"))
                        && getMainFooter().getLong(rowIndex, "proId") != 0) {
                    return false;
                }

                // Stock-transfer (exstk) lines take their lot number from the source, so it stays
                // read-only.
                if (isIn(columnName, new String[]{"lotno"})
                        && getMainFooter().getString(rowIndex, "sourceType").equals("exstk")) {
                    return false;
                }

                // Lot fields other than lotno are editable only for vendor-referenced documents;
                // lotno itself falls through to the base rule.
                if (!isIn(columnName, new String[]{"lotno"})) {
                    return getMainData().getValueStr(1, "asnRefType").equals("ven");
                }
            } else {
                // Accepted quantity can be typed only when the header passed or the MRB accepted,
                // and never for one-to-one source types.
                if ("passQty".equals(columnName)) {
                    return ((getMainData().getValueStr(1, "qcResult").equals("pass"))
                            || (getMainData().getValueStr(1, "mrbConclusion").equals("accept")))
                            && !isTypeOfSource(ONE_TO_ONE, getMainData().getString(1, "sourceType"));
                }
                else if ("showScrapQty".equals(columnName)) {
                    return !isTypeOfSource(SALES, getMainData().getString(1, "sourceType"));
                }
                else if ("locId".equals(columnName) && getMainFooter().getString(rowIndex, "sourceType").equals("exstk")) {
                    return false;
                }
            }
        }
        else if (tableName.equals(getDetailTableName())) {
            // Detail rows cannot be edited until the header has a product, since assignProInfo
            // loads the QC rows from it.
            if (getMainData().getLong(1, "proId") == 0) {
                return false;
            }
            // Sample type and AQL only matter for the sample method, and changing them recomputes
            // the sample quantity.
            if (MacUtil.isIn(columnName, new String[]{"qcSampleType", "aql"})) {
                return getQcDetailTable().getValueStr(rowIndex, "qcMth").equals("sample");
            }
            else if ("defectBtn".equals(columnName)) {
                // Defects can be opened only on a row with a positive sample quantity.
                return getQcDetailTable().getDouble(rowIndex, "sampleQty") > 0;
            }
            else if ("scrapQty".equals(columnName)) {
                return !isTypeOfSource(SALES, getMainData().getString(1, "sourceType"));
            }
        }
        else if (tableName.equals(getDefectTableName())) {
            if (getMainData().getLong(1, "proId") == 0) {
                return false;
            }
            // Plan, set and type are picked by hand only in the all-defects view. In a single-row
            // view footerDefault copies them from the shown detail row.
            if (MacUtil.isIn(columnName, new String[]{"qcSetId", "qcTypeId", "qcPlanId"})) {
                return ConvertLib.toInteger(getVariable("showQcdtIndex")) == 0;
            }
            else if ("qty".equals(columnName)) {
                return showQcDefect.getLong(rowIndex, "qcSetId") != 0
                        && showQcDefect.getLong(rowIndex, "qcTypeId") != 0
                        && showQcDefect.getLong(rowIndex, "qcPlanId") != 0
                        && showQcDefect.getLong(rowIndex, "qcDefectId") != 0;
            }
        }
        else if (tableName.equals(getMrbTableName())) {
            // conclusion can only be set once an MRB is selected
            if (columnName.equals("isConclusion")) {
                return getQcMrbTable().getLong(rowIndex, "mrbId") != 0;
            }
        }

        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if (tableName.equals(getDefectTableName())) {
            // Remembers the detail row that owns the defect being deleted, so afterFooterDelete
            // can recompute its failQty.
            deleteRowIndex = getQcDetailIndex(rowIndex);
        }
        else if (tableName.equals(getDetailTableName())) {
            // Both values are needed afterwards to remove the deleted detail row's defects by
            // footerKey.
            deleteRowIndex = rowIndex;
            deleteFooterKey = getQcDetailTable().getValueStr(rowIndex, "footerKey");
        }
        else if (tableName.equals(getMrbTableName())) {
            // Keeps whether the deleted MRB row was the conclusion row, since the header
            // conclusion must then be cleared.
            setVariable(getMrbTableName() + "_isConclusion", getQcMrbTable().getBoolean(rowIndex,"isConclusion"));
        }

        return super.beforeFooterDelete(tableName, rowIndex);
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if (tableName.equals(getDefectTableName())) {
            // 0 means the defect row belonged to no detail row, so there is no failQty to
            // recompute.
            if (deleteRowIndex > 0) {
                updateFailedQty(deleteRowIndex);
            }
        }
        else if (tableName.equals(getFTName())) {
            // Removing a source line changes the header total, which every detail row's sample
            // quantity is computed from.
            updateMainQtyField();
            refreshQcDetailTable();
        }
        else if (tableName.equals(getDetailTableName())) {
            deleteDefectTable(deleteRowIndex, deleteFooterKey);
        }
        else if (tableName.equals(getMrbTableName()) && ConvertLib.toBoolean(getVariable(getMrbTableName() + "_isConclusion"))) {
            getMainData().setValue(1, "mrbConclusion","");
            getMainData().setValue(1, "qcJudgement","");
            WebUtil.update(new String[]{getMTName() + "_mrbConclusion", getMTName() + "_qcJudgement"});
        }
    }

    /**
     * Narrows lookups by component id. The header source lookup is limited to open, flow-matched
     * sources. The header product lookup is limited to the chosen source. Footer lookups follow
     * the header date, department and counterparty. Detail and defect lookups are limited to
     * combinations already present in the detail table.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event){
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();

        if ("mainqc_sourceId".equals(compId)) {
            String lookupType = event.getLookupAction().getLookupType();
            String sourceType = getMainData().getValueStr(1, "sourceType");
            // With no flow item for the source type, the lookup keeps its configured type and only
            // the later generic conditions apply.
            BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
            if (item != null) {
                String sourceModule = item.getModule();

                long flowTypeId = getMainData().getLong(1, "flowTypeId");
                // Unless the source module is the flow's skip module, the lookup switches to the
                // source's transaction lookup type. The format is cleared and the chosen type is
                // kept in a view variable for later events.
                if (!sourceModule.equals(BsFlowUtil.getBsFlow(getModule()).getSkipModule())) {
                    lookupType = getSourceTranLookupType(sourceType);

                    event.getLookupAction().setLookupType(lookupType);

                    param.setStSearch(lookupType);
                    param.setFormat(null);
                    setVariable(getMTName() + "_sourceId_lookupType", lookupType);

                    // The outstanding-only choice is read from the first footer line.
                    boolean loadOutQty = ConvertLib.toBoolean(getMainFooter().getValue(1, "loadOutQty"));
                    String chkTableName = item.getOutstrandingTable();
                    String lookupType_stInfo = CawGlobal.getSearchInfo(lookupType).getSrcSt();

                    // Limits results to sources with outstanding lines. The helper's SQL is
                    // wrapped as "#st#.id in (select straight_join T.hId from T where #st#.id =
                    // T.hId and ...)", with T the outstanding table and st the search's source
                    // table. A "T.completed = 0" test is added only when the data dictionary lists
                    // that column.
                    if (!isTypeOfSource(ONE_TO_ONE, sourceType) && loadOutQty && item.isLoadOutstanding() && !StringLib.isEmpty(chkTableName)) {
                        DdTable ddTable = CawGlobal.getDDTable(chkTableName);
                        LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
                        if (outHelper != null && ddTable != null) {
                            String outstrandingSQL =
                                    outHelper.getOutStandingSql(getModule(), sourceModule, chkTableName, getBeId(), getMainData().getLong(1, "id"));
                            if (!StringLib.isEmpty(outstrandingSQL)) {
                                outstrandingSQL = " #" + lookupType_stInfo + "#.id in (select straight_join " + chkTableName + ".hId from " + chkTableName
                                        + " where #" + lookupType_stInfo + "#.id = " + chkTableName + ".hId and "
                                        + (ddTable.getColumn().containsKey("completed") ? chkTableName + ".completed = 0 and " : " ")
                                        + outstrandingSQL + ")";
                            }
                            if (!StringLib.isEmpty(outstrandingSQL)) {
                                appendConds.add(ErpQueryUtil.simpleCond(outstrandingSQL));
                            }
                        }
                    }
                    // Flow items that check flow types also restrict sources to the header's flow
                    // type.
                    if (item.isCheckFlowType()) {
                        appendConds.add(BsFlowUtil.applyBsFlowCond(lookupType, sourceModule, getModule(), flowTypeId));
                    }

                    TradeBeanUtil.addClosedParameter(event.getStSearch(), param);
                    // exclude source lines already used by another QC
                    if (isTypeOfSource(ONE_TO_ONE, sourceType) && !StringLib.isEmpty(chkTableName)) {
                        // A source stays selectable while at least one of its (hId, proId, lot)
                        // lines is unused by any other QC. For example, if QC 10 already inspects
                        // source 5, product 7, lot 1 and source 5 has no other line, a lookup from
                        // QC 11 hides source 5 while QC 10 itself still sees it.
                        String cond = " #" + lookupType_stInfo + "#.id in (select x.hId from " + chkTableName
                                + " x where (x.hId, x.proId, x.lot) not in "
                                + "(select y.sourceId, y.proId, y.sourceLot from qct y where y.sourceType = '"
                                +sourceType+"' and y.hId <> "+getMainData().getLong(1, "id")+"))";
                        appendConds.add(ErpQueryUtil.simpleCond(cond));
                    }
                }
            }

            // Applies to the multi-select source lookups whether or not the lookup type was
            // switched above.
            if (isIn(lookupType, new String[]{"multiso", "multipo", "multiasi", "multiaso", "multiexstk"})) {
                // Only sources dated on or before the QC date are offered.
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=",
                        DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }

                long asnRefId = getMainData().getLong(1, "asnRefId");
                // The header counterparty filters by source kind: multiso on customer, multipo on
                // vendor, and multiasi and multiaso on both ASN reference type and id.
                if (asnRefId != 0) {
                    if (lookupType.equals("multiso")) {
                        appendConds.add(ErpQueryUtil.simpleCond("cusId", "=", asnRefId + ""));
                    } else if (lookupType.equals("multipo")) {
                        appendConds.add(ErpQueryUtil.simpleCond("venId", "=", asnRefId + ""));
                    } else if (MacUtil.isIn(lookupType, new String[]{"multiasi", "multiaso"})) {
                        appendConds.add(ErpQueryUtil.simpleCond("asnRefType", "=",
                                getMainData().getValueStr(1, "asnRefType")));
                        appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", asnRefId + ""));
                    }
                }

                // Stock transfers do not carry the QC-required flag, so that filter is skipped for
                // them. It is also skipped when no flow item was found.
                if (!lookupType.equals("multiexstk") && item != null) {
                    String chkTableName = item.getOutstrandingTable();
                    if (!StringLib.isEmpty(chkTableName)) {
                        long proId = getMainData().getLong(1, "proId");
                        // only sources having lines that require QC (for the header product, if set)
                        StringBuilder sb = new StringBuilder();
                        sb.append(" exists (select 1 from " + chkTableName);
                        sb.append(" where #" + lookupType + "#.id = " + chkTableName + ".hId");
                        sb.append(" and "+chkTableName+".qcRequired = 1");
                        if (proId != 0) {
                            sb.append(" and " + chkTableName + ".proId = " + proId);
                        }
                        sb.append(" )");
                        appendConds.add(ErpQueryUtil.simpleCond(sb.toString()));
                    }
                }
            }

        }
        else if ("mainqc_proId".equals(compId)) {
            String sourceType = getMainData().getValueStr(1, "sourceType");
            long sourceId = getMainData().getLong(1, "sourceId");
            // The product lookup is narrowed only once a header source is chosen; with sourceId 0
            // every product is offered.
            if (sourceId > 0) {
                BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
                if (item != null) {
                    String chkTableName = item.getOutstrandingTable();
                    if (!StringLib.isEmpty(chkTableName)) {
                        // only products on the selected source
                        StringBuilder sb = new StringBuilder();
                        sb.append(" a.id in (select " + chkTableName + ".proId from " + chkTableName);
                        sb.append(" where " + chkTableName + ".hId = " + sourceId);
                        // exstk lines are offered regardless of the QC-required flag.
                        if(!sourceType.equals("exstk")) {
                            sb.append(" and " + chkTableName + ".qcRequired = 1");
                        }

                        // Products whose line is already inspected on another QC are hidden for
                        // one-to-one sources.
                        if (isTypeOfSource(ONE_TO_ONE, sourceType)) {
                            sb.append(" and (" + chkTableName + ".hId, " + chkTableName + ".proId, " + chkTableName + ".lot) not in "
                                    + "(select y.sourceId, y.proId, y.sourceLot from qct y where y.sourceType = '"
                                    + sourceType + "' and y.hId <> " + getMainData().getLong(1, "id") + ")");
                        }

                        sb.append(")");
                        appendConds.add(ErpQueryUtil.simpleCond(sb.toString()));
                    }
                }
            }
        }
        else if ("mainFooter".equals(compId)) {
            int index = event.getLookupAction().getRowIndex();
            String lookupType = event.getLookupAction().getLookupType();
            if (isIn(lookupType, new String[]{"multiso", "multipo", "multiasi", "multiaso", "multiexstk"})) {
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=",
                        DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }

                long asnRefId = getMainData().getLong(1, "asnRefId");
                if (asnRefId != 0) {
                    if (lookupType.equals("multiso")) {
                        appendConds.add(ErpQueryUtil.simpleCond("cusId", "=", asnRefId + ""));
                    } else if (lookupType.equals("multipo")) {
                        appendConds.add(ErpQueryUtil.simpleCond("venId", "=", asnRefId + ""));
                    } else if (MacUtil.isIn(lookupType, new String[]{"multiasi", "multiaso"})) {
                        appendConds.add(ErpQueryUtil.simpleCond("asnRefType", "=",
                                getMainData().getValueStr(1, "asnRefType")));
                        appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", asnRefId + ""));
                    }
                }

                // Same rule as the header branch, but the flow item comes from the footer line's
                // own source type.
                if (!lookupType.equals("multiexstk")) {
                    BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), getMainFooter().getValueStr(index, "sourceType"));
                    if (item != null) {
                        String chkTableName = item.getOutstrandingTable();
                        if (!StringLib.isEmpty(chkTableName)) {
                            long proId = getMainData().getLong(1, "proId");
                            // only sources having lines that require QC (for the header product, if set)
                            StringBuilder sb = new StringBuilder();
                            sb.append(" exists (select 1 from " + chkTableName);
                            sb.append(" where #" + lookupType + "#.id = " + chkTableName + ".hId");
                            sb.append(" and "+chkTableName+".qcRequired = 1");
                            if (proId != 0) {
                                sb.append(" and " + chkTableName + ".proId = " + proId);
                            }
                            sb.append(" )");
                            appendConds.add(ErpQueryUtil.simpleCond(sb.toString()));
                        }
                    }
                }
            }
            else if (isIn(lookupType, new String[]{"sofooter", "pofooter", "asifooter", "asofooter", "exstkfooter"})) {
                // Product lookups on the footer take their conditions from addProIdLookupCond.
                addProIdLookupCond(appendConds, lookupType, index);
            }
            else if (isIn(lookupType, new String[]{"lotcost"})) {
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId()+""));
                appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "system"));
                appendConds.add(ErpQueryUtil.simpleCond("proId", "=", getMainFooter().getValueStr(index, "proId")));
            }
        }
        else if (event.getComponentId().equals("qcdt_qcsett")) {
            SqlTable lookupList = (SqlTable) controller.getVariable("qcdt_searchList");
            if (lookupList != null && lookupList.size() > 0) {
                String idList = "";
                for (int i = 1; i <= lookupList.size(); i++) {
                    if (i>1) {
                        idList += ",";
                    }
                    idList += lookupList.getLong(i, "id");
                }
                if (idList.length() == 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                }
                else {
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "in", idList));
                }

                // The stored list is used only once; the next dialog starts from a fresh
                // selection.
                setVariable("qcdt_searchList", null);
            }
        }
        else if ("qcdt".equals(compId)) {
            int index = event.getLookupAction().getRowIndex();
            String columnName = event.getLookupAction().getFrom();
            SqlTable qcdt = getQcDetailTable();
            if (columnName.equals("qcPlanId")) {
                // no extra condition for the QC plan lookup
            }
            else if (columnName.equals("qcSetId")) {
                // Only sets that contain the row's QC plan are offered, when a plan is set.
                long qcPlanId = qcdt.getLong(index, "qcPlanId");
                if (qcPlanId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond(" exists (select 1 from qcsett where #qcset#.id = qcsett.hId and qcsett.qcPlanId = "+qcPlanId+")"));
                }
            }
            else if (columnName.equals("qcTypeId")) {
                // The type column is looked up through the set-type rows, filtered by the row's
                // set and plan when they are set.
                String lookupType = "qcsett";

                event.getLookupAction().setLookupType(lookupType);

                param.setStSearch(lookupType);
                param.setFormat(null);

                long qcSetId = qcdt.getLong(index, "qcSetId");
                if (qcSetId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=", qcSetId+""));
                }
                long qcPlanId = qcdt.getLong(index, "qcPlanId");
                if (qcPlanId != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("qcPlanId", "=", qcPlanId+""));
                }
            }
        }
        else if ("qcdefect".equals(compId)) {
            // Defect ids are limited to combinations in the detail table. Each list starts with 0,
            // so the condition never has an empty list. For example, detail rows (plan 3, set 5,
            // type 8) and (plan 4, set 6, type 9), with set 5 already on the defect row, offer
            // plans "0,3".
            int index = event.getLookupAction().getRowIndex();
            String columnName = event.getLookupAction().getFrom();
            SqlTable qcdefect = getShowQcDefect();
            SqlTable qcdt = getQcDetailTable();
            if (columnName.equals("qcPlanId")) {
                long qcSetId = qcdefect.getLong(index, "qcSetId");
                long qcTypeId = qcdefect.getLong(index, "qcTypeId");
                String ids = "0";
                for (int rec = 1; rec <= qcdt.size(); rec++) {
                    long curSetId = qcdt.getLong(rec, "qcSetId");
                    long curTypeId = qcdt.getLong(rec, "qcTypeId");
                    if ((qcSetId == 0 || qcSetId == curSetId) && (qcTypeId == 0 || qcTypeId == curTypeId)) {
                        ids +=",";
                        ids += qcdt.getLong(rec, "qcPlanId");
                    }
                }
                appendConds.add(ErpQueryUtil.simpleCond("id", "in", ids));
            }
            else if (columnName.equals("qcSetId")) {
                long qcPlanId = qcdefect.getLong(index, "qcPlanId");
                long qcTypeId = qcdefect.getLong(index, "qcTypeId");
                String ids = "0";
                for (int rec = 1; rec <= qcdt.size(); rec++) {
                    long planId = qcdt.getLong(rec, "qcPlanId");
                    long typeId = qcdt.getLong(rec, "qcTypeId");
                    if ((qcPlanId == 0 || qcPlanId == planId) && (qcTypeId == 0 || qcTypeId == typeId)) {
                        ids +=",";
                        ids += qcdt.getLong(rec, "qcSetId");
                    }
                }
                appendConds.add(ErpQueryUtil.simpleCond("id", "in", ids));
            }
            else if (columnName.equals("qcTypeId")) {
                long qcPlanId = qcdefect.getLong(index, "qcPlanId");
                long qcSetId = qcdefect.getLong(index, "qcSetId");
                String ids = "0";
                for (int rec = 1; rec <= qcdt.size(); rec++) {
                    long planId = qcdt.getLong(rec, "qcPlanId");
                    long curSetId = qcdt.getLong(rec, "qcSetId");
                    if ((qcPlanId == 0 || qcPlanId == planId) && (qcSetId == 0 || qcSetId == curSetId)) {
                        ids +=",";
                        ids += qcdt.getLong(rec, "qcTypeId");
                    }
                }
                appendConds.add(ErpQueryUtil.simpleCond("id", "in", ids));
            }
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        // Transaction date changes are checked against the footer lines unless the
        // askClearTranDate flag is set.
        if ((getMTName() + "_tDate").equals(component.getId())) {
            if (!ConvertLib.toBoolean(getVariable("askClearTranDate"))) {
                TradeBeanUtil.chk_header_date(this, vce, "mainFooter");
            }
        }
        else if ((getMTName() + "_virDeptId").equals(component.getId())) {
            // Old values are kept in view variables so the dialog callback can put them back when
            // the user declines to clear the tables.
            setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
            // Only departments tied to source ids make existing lines invalid; otherwise only the
            // flow is rechecked.
            if (TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
                askClearTableData("changeVirDept");
            }
            else {
                checkBsFlow("virDeptId");
            }
        }
        else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
            setVariable("oldFlowTypeId", ((Long) vce.getOldValue()).longValue());
            // Lines with a product exist, so the user must confirm before they are cleared.
            if (hasTableData()) {
                askClearTableData("changeFlowType");
            }
            else {
                MacWebUtil.reloadEditTable("mainFooter");
            }
        }
        else if ((getMTName() + "_sourceType").equals(component.getId())) {
            setVariable("oldSourceType", ConvertLib.toString(vce.getOldValue()));
            if (hasTableData()) {
                askClearTableData("changeSourceType");
            }
            else {
                // With no lines to lose, every footer row is reset to the new source type
                // directly. The header source, product and flow type are also reset, since they
                // belonged to the old type.
                String sourceType = ConvertLib.toString(vce.getNewValue());
                for (int rec = 1; rec <= getMainFooter().size(); rec++) {
                    getMainFooter().setValue(rec, "sourceType", sourceType);
                    getMainFooter().setValue(rec, "sourceLot", "");
                    getMainFooter().setValue(rec, "sourceId", 0);
                }
                MacWebUtil.reloadEditTable("mainFooter");

                setAsnRefType();

                getMainData().setValue(1,"sourceId", 0);
                getMainData().setValue(1,"proId", 0);
                getMainData().setValue(1, "flowTypeId", 0);
                WebUtil.update(new String[]{"flowTypeIdPanel",
                        getMTName() + "_sourceId",
                        getMTName() + "_proId"});

                // Runs last so the header source lookup uses the new type's transaction lookup.
                changeSourceIdLookupType();
            }
        }
        else if ((getMTName() + "_sourceId").equals(component.getId())) {
            setVariable("oldSourceId", ConvertLib.toString(vce.getOldValue()));
            if (hasTableData()) {
                askClearTableData("changeSourceId");
            }
            else {
                long sourceId = ConvertLib.toLong(vce.getNewValue());
                // Copies empty header fields from the new source and clears the product; then
                // every footer line points at the new source.
                afterAssignHeaderSourceId();

                for (int rec = 1; rec <= getMainFooter().size(); rec++) {
                    getMainFooter().setValue(rec, "sourceId", sourceId);
                }
                MacWebUtil.reloadEditTable("mainFooter");
            }
        }
        else if ((getMTName() + "_proId").equals(component.getId())) {
            setVariable("oldProId", ((Long) vce.getOldValue()).longValue());
            if (hasTableData()) {
                askClearTableData("changeProId");
            }
            else {
                // Loads unit ratios and the product's QC rows first, because autoLoadFooter
                // converts quantities with them.
                assignProInfo(true);
                autoLoadFooter();
            }
        }
        else if ((getMTName() + "_asnRefId").equals(component.getId())) {
            setVariable("oldAsnRefId", ((Long) vce.getOldValue()).longValue());
            if (hasTableData()) {
                askClearTableData("changeAsnRefId");
            }
            else {
                assign_asnRef();
            }
        }
        else {
            if (component instanceof EditTable) {
                EditTable eTable = (EditTable) vce.getComponent();
                String tableName = eTable.getTableName();
                String columnName = eTable.getCellColumnName();
                EditTableModel tableModel = getTableModel(tableName);
                int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
                if ("mainFooter".equals(component.getId())) {
                    // Editing one quantity recomputes the row's complementary quantity and then
                    // the header totals.
                    if (MacUtil.isIn(columnName, new String[]{"passQty", "showFailQty", "showScrapQty"})) {
                        updateMainFooterQty(columnName, rowIndex);
                        updateMainQtyField();
                    }
                    else if ("proId".equals(eTable.getCellColumnName())) {
                        clearMainFooterInfo(rowIndex);
                        SqlTable proList = eTable.getLookupResult();
                        if (proList != null && proList.size() > 0) {
                            if (getVarProIdLookupType().equals("asifooter")) {
                                assign_footer(rowIndex, eTable, proList, true);
                            }
                            else if (isIn(getVarProIdLookupType(), new String[]{"sofooter", "pofooter", "asofooter", "exstkfooter"})) {
                                assign_footer(rowIndex, eTable, proList, false);
                            }
                        }
                    }
                    else if ("sourceId".equals(columnName)) {
                        SqlTable lookupList = eTable.getLookupResult();
                        if (lookupList != null && lookupList.size() > 0) {
                            String lookupType = getVarSourceIdLookupType();
                            if (isIn(lookupType, new String[]{"multiso", "multipo", "multiasi", "multiaso", "multiexstk"})) {
                                // Read before assign_header, which may fill an empty flow type.
                                // The comparison below tells askLoadingOption whether the flow
                                // type stayed the same.
                                long bsFlowType = getMainData().getLong(1, "flowTypeId");
                                assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
                                clearMainFooterInfo(rowIndex);

                                // The list and row are kept for the product dialog that
                                // askLoadingOption may open; its dialogCallback reads the row
                                // back.
                                setVariable(getFTName() + "_sourceId_lookupList", lookupList);
                                setVariable(getFTName() + "_rowIndex", rowIndex);
                                askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"),
                                        bsFlowType == getMainData().getLong(1, "flowTypeId"));
                            }
                        }
                        else {
                            // Clearing the source also clears the line's product data and source
                            // lot.
                            clearMainFooterInfo(rowIndex);
                            getMainFooter().setValue(rowIndex, "sourceLot", "");
                        }
                    }
                    else if (columnName.equals("lotno")) {
                        SqlTable proList = eTable.getLookupResult();
                        if (proList != null && proList.size() > 0) {
                            // The first lot found fills the lot fields, and its st_id becomes the
                            // line's lot id.
                            TradeBeanUtil.assignedLotnoFieldValue(getMainFooter(), rowIndex, proList, 1);
                            getMainFooter().setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
                        }
                        else if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                            TradeBeanUtil.clearLotnoInfo(getMainFooter(), rowIndex);
                        }
                    }
                }
                else if ("qcdt".equals(component.getId())) {
                    SqlTable qcdt = getQcDetailTable();
                    if (columnName.equals("qcPlanId")) {
                        SqlTable searchList = eTable.getLookupResult();
                        if (searchList != null && searchList.size() > 0) {
                            // Each selected plan fills its own detail row. The first goes to the
                            // edited row, each further one to an appended row, and a refused
                            // append skips that plan.
                            int currentIndex = rowIndex;
                            for (int rec = 1; rec <= searchList.size(); rec++) {
                                if (rec != 1) {
                                    boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                    if(!flag) {
                                        continue;
                                    }else {
                                        currentIndex = eTable.getNewIndex();
                                    }
                                }
                                qcdt.setValue(currentIndex, "qcPlanId", searchList.getValue(rec, "id"));
                                qcdt.setValue(currentIndex, "qcPlanDesc", MacUtil.getI18nValueStr(searchList, "qcplan", rec, "desc"));
                                qcdt.setValue(currentIndex, "qcMth", searchList.getValue(rec, "qcMth"));
                                qcdt.setValue(currentIndex, "samplePlan", searchList.getValue(rec, "samplePlan"));
                                qcdt.setValue(currentIndex, "qcStandard", searchList.getValue(rec, "qcStandard"));
                                qcdt.setValue(currentIndex, "qcClass", searchList.getValue(rec, "qcClass"));
                                qcdt.setValue(currentIndex, "qcLevel", searchList.getValue(rec, "qcLevel"));
                                qcdt.setValue(currentIndex, "aql", 0);
                                qcdt.setValue(currentIndex, "qcSampleType", "");
                                // The sample method defaults to normal sampling; other methods
                                // keep an empty sample type.
                                if (searchList.getValueStr(rec, "qcMth").equals("sample")) {
                                    qcdt.setValue(currentIndex, "qcSampleType", "normal");
                                }
                                // A new plan invalidates the earlier set and type, so they are
                                // cleared.
                                qcdt.setValue(currentIndex, "qcTypeId", 0);
                                qcdt.setValue(currentIndex, "qcSetId", 0);
                                qcdt.setValue(currentIndex, "qcSetDesc", "");
                                qcdt.setValue(currentIndex, "qcTypeDesc", "");

                                // Recomputes the sample quantity without reloading; the defect
                                // table is reloaded once after the loop.
                                refreshQcPlanSampleQty(false, currentIndex);
                            }
                            MacWebUtil.reloadEditTable("qcdefect");
                        }
                        else {
                            // A cleared plan empties every plan-derived field of the row.
                            qcdt.setValue(rowIndex, "qcMth", "");
                            qcdt.setValue(rowIndex, "samplePlan", "");
                            qcdt.setValue(rowIndex, "qcStandard", "");
                            qcdt.setValue(rowIndex, "qcClass", "");
                            qcdt.setValue(rowIndex, "qcLevel", "");
                            qcdt.setValue(rowIndex, "qcSampleType", "");
                            qcdt.setValue(rowIndex, "aql", 0);
                            qcdt.setValue(rowIndex, "qcTypeId", 0);
                            qcdt.setValue(rowIndex, "qcSetId", 0);
                            qcdt.setValue(rowIndex, "qcSetDesc", "");
                            qcdt.setValue(rowIndex, "qcPlanDesc", "");
                            qcdt.setValue(rowIndex, "qcTypeDesc", "");

                        }
                    }
                    else if (columnName.equals("qcSetId")) {
                        SqlTable searchList = eTable.getLookupResult();
                        if (searchList != null && searchList.size() > 0) {
                            qcdt.setValue(rowIndex, "qcSetDesc", MacUtil.getI18nValueStr(searchList, "qcset", 1, "desc"));

                            // The set lookup result and row are kept in controller variables.
                            // lookupParameter then limits the qcsett dialog to these sets, and
                            // dialogCallback assigns the chosen rows to this row.
                            controller.setVariable("qcdt_searchList", searchList);
                            controller.setVariable("qcdt_rowIndex", rowIndex);

                            handleLoadingQcType();
                        }
                        else {
                            qcdt.setValue(rowIndex, "qcTypeId", 0);
                            qcdt.setValue(rowIndex, "qcTypeDesc", "");
                            qcdt.setValue(rowIndex, "qcSetDesc", "");
                        }
                    }
                    else if (columnName.equals("qcTypeId")) {
                        SqlTable searchList = eTable.getLookupResult();
                        if (searchList != null && searchList.size() > 0) {
                            assign_qcType_footer(rowIndex, eTable, searchList);
                        }
                        else {
                            qcdt.setValue(rowIndex, "qcTypeDesc", "");
                        }

                    }
                    else if (MacUtil.isIn(columnName, new String[]{"qcSampleType", "aql"})) {
                        refreshQcPlanSampleQty(true, rowIndex);
                    }
                    else if (MacUtil.isIn(columnName,new String[]{"defectClass"})){
                    }
                }
                else if ("qcdefect".equals(component.getId())) {
                    if ("qty".equals(columnName)) {
                        // The defect's detail row is found by footerKey, or is the shown row in a
                        // single-row view.
                        updateFailedQty(getQcDetailIndex(rowIndex));
                    }
                    else if ("qcDefectId".equals(columnName)) {
                        SqlTable lookupTable = eTable.getLookupResult();
                        if (lookupTable != null && lookupTable.size() != 0) {
                            int currentIndex = rowIndex;
                            for (int rec = 1; rec <= lookupTable.size(); rec++) {
                                if (rec != 1) {
                                    boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                    if(!flag) {
                                        continue;
                                    }else {
                                        currentIndex = eTable.getNewIndex();
                                    }
                                }
                                getShowQcDefect().setValue(currentIndex, "qcDefectId", lookupTable.getValue(rec, "id"));
                                // The language-specific description is used when the lookup
                                // returns one.
                                if (lookupTable.isFieldExist("desc__lang")) {
                                    getShowQcDefect().setValue(currentIndex, "qcDefectDesc", lookupTable.getValue(rec, "desc__lang"));
                                }
                                else {
                                    getShowQcDefect().setValue(currentIndex, "qcDefectDesc", lookupTable.getValue(rec, "desc"));
                                }
                            }
                        }
                        else {
                            // A cleared defect has no count, so the owning detail row's failQty is
                            // recomputed.
                            getShowQcDefect().setValue(rowIndex, "qty", 0);
                            getShowQcDefect().setValue(rowIndex, "qcDefectDesc", "");

                            updateFailedQty(getQcDetailIndex(rowIndex));
                        }
                    }
                    else if (MacUtil.isIn(columnName, new String[]{"qcSetId", "qcTypeId", "qcPlanId"})) {
                        SqlTable lookupTable = eTable.getLookupResult();
                        if (lookupTable != null && lookupTable.size() != 0) {
                            int dtIndex = ConvertLib.toInteger(getVariable("showQcdtIndex"));
                            // In the all-defects view the row is attached to the first detail row
                            // with the same set, type and plan. With no match its footerKey is
                            // left unchanged. In a single-row view footerDefault already set it.
                            if (dtIndex == 0) {
                                long qcSetId = getShowQcDefect().getLong(rowIndex, "qcSetId");
                                long qcTypeId = getShowQcDefect().getLong(rowIndex, "qcTypeId");
                                long qcPlanId = getShowQcDefect().getLong(rowIndex, "qcPlanId");
                                for (int rec = 1; rec <= getQcDetailTable().size(); rec++) {
                                    if (getQcDetailTable().getLong(rec, "qcSetId") == qcSetId
                                            && getQcDetailTable().getLong(rec, "qcTypeId") == qcTypeId
                                            && getQcDetailTable().getLong(rec, "qcPlanId") == qcPlanId) {
                                        getShowQcDefect().setValue(rowIndex, "footerKey", getQcDetailTable().getValue(rec, "footerKey"));
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            // Clearing plan, set or type detaches the defect from its detail row
                            // after its count is removed from that row's failQty.
                            getShowQcDefect().setValue(rowIndex, "qcDefectId", 0);
                            getShowQcDefect().setValue(rowIndex, "qty", 0);

                            updateFailedQty(getQcDetailIndex(rowIndex));

                            getShowQcDefect().setValue(rowIndex, "footerKey", "");
                        }
                    }
                }

                else if("qcmrb".equals(component.getId())){
                    if(columnName.equals("mrbId")){
                        SqlTable lookupTable = eTable.getLookupResult();
                        // Captured before any change so that footer quantities are redistributed
                        // only when the conclusion really changes.
                        String oldConclusion = getMainData().getValueStr(1,"mrbConclusion");
                        if(lookupTable != null && lookupTable.size() > 0){

                            if(lookupTable.isFieldExist("desc__lang")){
                                getQcMrbTable().setValue(rowIndex,"mrbDesc", lookupTable.getValue(1,"desc__lang"));
                            }else{
                                getQcMrbTable().setValue(rowIndex,"mrbDesc", lookupTable.getValue(1,"desc"));
                            }

                            getQcMrbTable().setValue(rowIndex,"mrbConclusion",lookupTable.getValue(1,"mrbConclusion"));

                            // Only the conclusion row drives the header. Accept redistributes
                            // every footer line to pass; any other value redistributes it to fail.
                            if(getQcMrbTable().getBoolean(rowIndex,"isConclusion")){
                                String mrbConclusion = getQcMrbTable().getValueStr(rowIndex,"mrbConclusion");
                                getMainData().setValue(1,"mrbConclusion", mrbConclusion);
                                getMainData().setValue(1,"qcJudgement", mrbConclusion);

                                if(!mrbConclusion.equals(oldConclusion)){
                                    updateQcResult(mrbConclusion.equals("accept"));
                                    updateMainQtyField();
                                }

                                WebUtil.update(new String[]{getMTName() + "_mrbConclusion", getMTName() + "_qcJudgement"});

                            }

                        }else{
                            // Read before it is cleared below: an accepted row that loses its MRB
                            // must move the footer back to fail.
                            String mrbConclusion = getQcMrbTable().getValueStr(rowIndex,"mrbConclusion");
                            if(getQcMrbTable().getBoolean(rowIndex,"isConclusion")){
                                getMainData().setValue(1,"mrbConclusion", "");
                                getMainData().setValue(1,"qcJudgement", "");
                                WebUtil.update(new String[]{getMTName() + "_mrbConclusion", getMTName() + "_qcJudgement"});
                            }
                            getQcMrbTable().setValue(rowIndex,"isConclusion",false);
                            getQcMrbTable().setValue(rowIndex,"mrbConclusion","");

                            if(mrbConclusion.equals("accept")){
                                updateQcResult(false);
                                updateMainQtyField();
                            }
                        }
                    }else if(columnName.equals("cnDeptId")){
                        // assignCNDept spreads multi-selected departments over this and new rows.
                        SqlTable lookupTable = eTable.getLookupResult();
                        if(lookupTable != null && lookupTable.size() > 0){
                            SqlTable lookupData = eTable.getLookupResult();
                            if(lookupData != null && lookupData.size() > 0){
                                assignCNDept(lookupData, eTable, rowIndex);
                            }else{
                                getQcMrbTable().setValue(rowIndex,"cnDeptDesc", "");
                            }
                        }


                    }else if(columnName.equals("isConclusion")){
                        String oldConclusion = getMainData().getValueStr(1,"mrbConclusion");
                        String mrbConclusion = "";
                        // Ticking one row unticks the first other ticked row, so at most one
                        // conclusion remains. The header then takes this row's conclusion.
                        if(ConvertLib.toBoolean(vce.getNewValue())){
                            // only one line can be the conclusion
                            for(int rec = 1; rec <= getQcMrbTable().size(); rec++){
                                if(rowIndex != rec){
                                    if(getQcMrbTable().getBoolean(rec,"isConclusion")){
                                        getQcMrbTable().setValue(rec,"isConclusion",false);
                                        eTable.fireTableRowUpdate(tableModel.getRowId(rec));
                                        break;
                                    }
                                }

                            }

                            mrbConclusion = getQcMrbTable().getValueStr(rowIndex,"mrbConclusion");

                            getMainData().setValue(1,"mrbConclusion", mrbConclusion);
                            getMainData().setValue(1,"qcJudgement", mrbConclusion);
                        }else{
                            mrbConclusion = "";
                            getMainData().setValue(1,"mrbConclusion", "");
                            getMainData().setValue(1,"qcJudgement", "");
                        }

                        // Footer pass and fail quantities are redistributed only when the
                        // conclusion text changed.
                        if(!mrbConclusion.equals(oldConclusion)){
                            updateQcResult(mrbConclusion.equals("accept"));
                            updateMainQtyField();
                        }

                        WebUtil.update(new String[]{getMTName() + "_mrbConclusion", getMTName() + "_qcJudgement"});
                    }

                }
            }



        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
            if ("qcdt".equals(eTable.getId())) {
                SqlTable qcdt = getQcDetailTable();
                if ("scrapQty".equals(columnName)) {
                    double sampleQty = qcdt.getDouble(rowIndex, "sampleQty");
                    double defectQty = qcdt.getDouble(rowIndex, "failQty");
                    double scrapQty = ConvertLib.toDouble(ve.getNewValue());

                    // Scrap plus defects must not exceed the sample, e.g. sample 20 with 5 defects
                    // rejects a scrap of 16.
                    if (sampleQty < scrapQty + defectQty) {
                        MacWebUtil.addValidateMessage(ve.getComponent(),
                                new String[]{"ce01_trdg.scrapDefectOverSampleQty"});

                        return false;
                    }
                }
            }
            else if ("qcdefect".equals(eTable.getId())) {
                if ("qty".equals(columnName)) {
                    double newQty = ConvertLib.toDouble(ve.getNewValue());
                    double oldQty = getShowQcDefect().getDouble(rowIndex, "qty");
                    // Only increases are checked, since a lower count cannot exceed the sample.
                    if (oldQty < newQty) {
                        SqlTable qcdt = getQcDetailTable();
                        String footerKey = getShowQcDefect().getValueStr(rowIndex, "footerKey");

                        // The sum still contains this row's old count, so the new total is ttlQty
                        // + newQty - oldQty.
                        double ttlQty = getTTLQty(footerKey);

                        // In a single-row view the owning detail row is the shown one; otherwise
                        // it is found by footerKey, and with no match no check is made.
                        int dtIndex = ConvertLib.toInteger(getVariable("showQcdtIndex"));
                        if (dtIndex == 0) {
                            for (int rec = 1; rec <= qcdt.size(); rec ++) {
                                String curKey = qcdt.getValueStr(rec, "footerKey");
                                if (curKey.equals(footerKey)) {
                                    dtIndex = rec;
                                    break;
                                }
                            }
                        }

                        if (dtIndex != 0) {
                            double sampleQty = qcdt.getDouble(dtIndex, "sampleQty");
                            double scrapQty = qcdt.getDouble(dtIndex, "scrapQty");

                            // Example: sample 10, scrap 2, defects 3 on other rows and this row
                            // raised from 1 to 6: 4 + 6 - 1 + 2 = 11 > 10, so it is rejected.
                            if (sampleQty <
                                    MathLib.round(ttlQty + newQty - oldQty + scrapQty, getQtyDecimal())) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        new String[]{"ce01_trdg.scrapDefectOverSampleQty"});

                                return false;
                            }
                        }
                    }
                }
            }
            else if (getFTName().equals(eTable.getTableName())) {
                if (MacUtil.isIn(columnName, new String[]{"passQty", "showFailQty", "showScrapQty"})) {
                    long proId = getMainFooter().getLong(rowIndex, "proId");
                    long unitId = getMainFooter().getLong(rowIndex, "unitId");
                    // The line quantity is converted to the basic unit, since pass, fail and scrap
                    // are held in basic units. For example, 2 units at ratio 12/1 give 24.
                    double qty = getMainFooter().getDouble(rowIndex, "qty");
                    int row = -1;
                    if (myPriceIndex != null) {
                        row = myPriceIndex.seek(proId+ "^v^" +unitId);
                    }
                    if (row > 0) {
                        qty = MathLib.round(qty * myPriceTable.getInteger(row, "ratioN")
                                / myPriceTable.getInteger(row, "ratioD"), getQtyDecimal());
                    }
                    double ttlQty = 0;
                    double passQty = getMainFooter().getDouble(rowIndex, "passQty");
                    double failQty = getMainFooter().getDouble(rowIndex, "showFailQty");
                    double scrapQty = getMainFooter().getDouble(rowIndex, "showScrapQty");
                    // Pass and fail are never summed together: the other one is recomputed from
                    // the remainder by updateMainFooterQty. For example, with qty 24, pass 20 and
                    // scrap 5 give 25 > 24 and are rejected.
                    if (columnName.equals("passQty")) {
                        passQty = ConvertLib.toDouble(ve.getNewValue());
                        ttlQty = passQty + scrapQty;
                    }
                    else if (columnName.equals("showFailQty")) {
                        failQty = ConvertLib.toDouble(ve.getNewValue());
                        ttlQty = failQty + scrapQty;
                    }
                    else if (columnName.equals("showScrapQty")) {
                        scrapQty = ConvertLib.toDouble(ve.getNewValue());
                        ttlQty = failQty + scrapQty;
                    }
                    if (qty < MathLib.round(ttlQty, getQtyDecimal())) {
                        MacWebUtil.addValidateMessage(ve.getComponent(),
                                new String[]{"ce01_trdg.overSourceQty"});

                        return false;
                    }
                }
                else if (columnName.equals("sourceId")
                        && isIn(getVarSourceIdLookupType(), new String[]{"multiso", "multipo", "multiasi", "multiaso", "multiexstk"})
                        ||columnName.equals("proId")
                        && isIn(getVarProIdLookupType(), new String[]{"sofooter", "pofooter", "asifooter", "asofooter",  "exstkfooter"})) {
                    SqlTable proList = eTable.getLookupResult();
                    if (proList != null && proList.size() > 0) {
                        // Multi-selected sources or products must share one flow type, one virtual
                        // department (when departments bind sources), one counterparty and, for
                        // product lookups, one product. A distinct list that is null or longer
                        // than one rejects the selection.
                        if (BsFlowUtil.checkDuplicateFlowType(getModule(),
                                getMainFooter().getValueStr(rowIndex, "sourceType"), proList, "flowTypeId")) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[]{"ce01_core.multipleDoctypeWarning"});
                            return false;
                        }

                        SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(proList, "virDeptId");
                        if (TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(),
                                    new String[]{"ce01_core.differentVirDept"});
                            return false;
                        }

                        if (columnName.equals("sourceId") && getVarSourceIdLookupType().equals("multiso")
                                || columnName.equals("proId") && getVarProIdLookupType().equals("sofooter")) {
                            SqlTable cusList = MacSqlTableLib.selectDistinctTable(proList, "cusId");
                            if (cusList == null || cusList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        new String[]{"ce01_trdg.multipleCusWarning"});
                                return false;
                            }
                        }
                        else if (columnName.equals("sourceId") && getVarSourceIdLookupType().equals("multipo")
                                || columnName.equals("proId") && getVarProIdLookupType().equals("pofooter")) {
                            SqlTable venList = MacSqlTableLib.selectDistinctTable(proList, "venId");
                            if (venList == null || venList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        new String[]{"ce01_trdg.multipleVenWarning"});
                                return false;
                            }
                        }
                        else if (columnName.equals("sourceId") && getVarSourceIdLookupType().equals("multiasi")
                                || columnName.equals("proId") && getVarProIdLookupType().equals("asifooter")) {
                            SqlTable cusList = MacSqlTableLib.selectDistinctTable(proList, new String[]{"asnRefType", "asnRefId"});
                            if (cusList == null || cusList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        new String[]{"ce01_trdg.multipleCusWarning"});
                                return false;
                            }
                        }
                        else if (columnName.equals("sourceId") && getVarSourceIdLookupType().equals("multiaso")
                                || columnName.equals("proId") && getVarProIdLookupType().equals("asofooter")) {
                            SqlTable venList = MacSqlTableLib.selectDistinctTable(proList, new String[]{"asnRefType", "asnRefId"});
                            if (venList == null || venList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        new String[]{"ce01_trdg.multipleVenWarning"});
                                return false;
                            }
                        }

                        if (columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[]{"sofooter", "pofooter", "asifooter", "asofooter", "exstkfooter"})) {
                            SqlTable venList = MacSqlTableLib.selectDistinctTable(proList, "proId");
                            if (venList == null || venList.size() > 1) {
                                MacWebUtil.addValidateMessage(ve.getComponent(),
                                        new String[]{"ce01_trdg.multipleProWarning"});
                                return false;
                            }
                        }
                    }
                }
                else if (columnName.equals("lotno")) {
                    // Lot numbers skip the base validation.
                    return true;
                }
            }
        }

        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // Commands shaped "add_<a>_<b>" pass the second and third parts to addRemark, e.g.
        // "add_x_y" passes x and y.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getQcRemTable(), getRemarkTableName(), splits[2],
                    getBeId());
        }
        else if (vae.getActionCommand().equals("langChanged")) {
            // After a language switch, department texts and the source type list are rebuilt in
            // the new language.
            updateCNDeptDesc();
            setVariable("sourceList", getSourceList());
        }
        else if (command.equals("viewLocLvl") && vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            // Opens stock by location for the clicked footer line, using its source type's key
            // lookup.
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            TradeWebUtil.view_location_stock_level(rowIndex, new String[]{getFTName(),
                        getSourceKeyLookupType(getMainFooter().getValueStr(rowIndex, "sourceType"))});
        }
        else if (vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if (eTable.getTableName().equals(getDetailTableName())) {
                if (command.equals("defectBtn")) {
                    int dtIndex = ConvertLib.toInteger(getVariable("showQcdtIndex"));

                    // Edits of the currently shown rows are merged back before another detail row
                    // is shown.
                    restoreDefectTable(dtIndex);

                    // Clicking the shown row again returns to the all-defects view. For example,
                    // showing row 2, a click on row 2 sets 0 and a click on row 3 sets 3.
                    if (rowIndex == dtIndex) {
                        setVariable("showQcdtIndex", 0);
                    }
                    else {
                        setVariable("showQcdtIndex", rowIndex);
                    }

                    resetDefectTable();
                }
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        // Product dialogs opened from a footer line. On OK the result must hold a single product,
        // and it is assigned at the row stored in the FT_rowIndex variable. asifooter results
        // carry new lot numbers.
        if (isIn(dialogName,
                new String[]{
                        getFTName() + "_proId_asifooter",
                        getFTName() + "_proId_asofooter",
                        getFTName() + "_proId_exstkfooter",
                        getFTName() + "_proId_sofooter",
                        getFTName() + "_proId_pofooter"})) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");

                    SqlTable proList = MacSqlTableLib.selectDistinctTable(lookupResult, "proId");
                    if (proList == null || proList.size() > 1) {
                        MacWebUtil.addValidateMessage(eTable,
                                new String[]{"ce01_trdg.multipleProWarning"});
                        return;
                    }
                    if (dialogName.equals(getFTName() + "_proId_asifooter")) {
                        assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")),
                                eTable, lookupResult, true);
                    } else {
                        assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")),
                                eTable, lookupResult, false);
                    }

                    MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                    MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
        }
        else if ("changeVirDept".equals(dialogName)) {
            // On YES the footer is cleared while detail rows stay, and the flow is rechecked;
            // otherwise the old department is put back.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter(false);
                checkBsFlow("virDeptId");
            }
            else {
                getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
                WebUtil.update(new String[]{getMTName() + "_virDeptId"});
            }
        }
        else if ("changeFlowType".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // A flow type of 0, or one whose source modules are empty or include "pro^v^",
                // clears only the footer; any other flow type uses the base clearFooter.
                long flowTypeId = getMainData().getLong(1, "flowTypeId");
                if (flowTypeId == 0) {
                    clearFooter(false);
                }
                else {
                    String srcModuleNames = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());
                    if (StringLib.isEmpty(srcModuleNames) || srcModuleNames.contains("pro^v^")) {
                        clearFooter(false);
                    }
                    else {
                        clearFooter();
                    }
                }
            }
            else {
                getMainData().setLong(1, "flowTypeId", (Long) getVariable("oldFlowTypeId"));
                WebUtil.update(new String[]{getMTName() + "_flowTypeId"});
            }
        }
        else if ("changeSourceType".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Confirmed: every header field derived from the old source type is reset, and the
                // result is recomputed from the remaining detail rows.
                clearFooter();

                setAsnRefType();

                getMainData().setValue(1, "sourceId", 0);
                getMainData().setValue(1, "proId", 0);

                getMainData().setValue(1, "flowTypeId", 0);
                WebUtil.update(new String[]{"flowTypeIdPanel",
                        getMTName() + "_sourceId",
                        getMTName() + "_proId"});

                changeSourceIdLookupType();
                updateResult();
            }
            else {
                getMainData().setValue(1, "sourceType", ConvertLib.toString(getVariable("oldSourceType")));
                WebUtil.update(new String[]{getMTName() + "_sourceType"});
            }
        }
        else if ("changeSourceId".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // Header fields are copied from the new source before the footer is cleared.
                afterAssignHeaderSourceId();
                clearFooter();
                updateResult();
            }
            else {
                getMainData().setValue(1, "sourceId", ConvertLib.toLong(getVariable("oldSourceId")));
                WebUtil.update(new String[]{getMTName() + "_sourceId"});
            }
        }
        else if ("changeProId".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // A new product resets the detail, defect and MRB tables too, then reloads ratios
                // and QC rows before the footer is reloaded from the source.
                clearFooter(true);
                updateResult();
                assignProInfo(true);
                autoLoadFooter();
            }
            else {
                // Declined: the old product is restored and its ratios reloaded, and the totals
                // are refreshed.
                getMainData().setValue(1, "proId", ConvertLib.toString(getVariable("oldProId")));
                assignProInfo(true);
                WebUtil.update(new String[]{getMTName() + "_proId", getMTName() + "_ttlQty", getMTName() + "_passQty", getMTName() + "_failQty",
                        getMTName() + "_scrapQty"});
            }
        }
        else if ("changeAsnRefId".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter(false);
                assign_asnRef();
            }
            else {
                getMainData().setValue(1, "asnRefId", ConvertLib.toString(getVariable("oldAsnRefId")));
                WebUtil.update(new String[]{getMTName() + "_asnRefId"});
            }
        }
        else if ("qcdt_qcsett".equals(dialogName)) {
            // Assigns the chosen set-type rows at the detail row kept when the set was picked.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    EditTable eTable = (EditTable) WebUtil.findComponent("qcdt");

                    assign_qcType_footer(ConvertLib.toInteger(getVariable("qcdt_rowIndex")), eTable, lookupResult);

                    MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
        }
        else {
            // Remark dialogs are named after the remark table followed by an underscore.
            if (dialogName.startsWith(getRemarkTableName() + "_")) {
                if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                    MacBeanUtil.loadRemark(getQcRemTable(), dialog.getDialogName(),
                            dialog.getReturn().getResult());
                }
            }
            else if (dialogName.equals("askDelFooter")) {
                // Confirmed footer deletion also clears the header source and product.
                if (DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {
                    getMainData().setValue(1, "sourceId", 0L);
                    getMainData().setValue(1, "proId", 0L);
                    WebUtil.update(new String[]{getMTName() + "_sourceId", getMTName() + "_proId"});
                }
            }
        }
    }

    /**
     * Fills detail rows from set-type lookup rows. Plan attributes come from the joined plan
     * columns, the first row goes to rowIndex and the rest to appended rows, and each row's sample
     * quantity is recomputed.
     */
    public void assign_qcType_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
        if (lookupResult != null && lookupResult.size() > 0) {

            EditTableModel tableModel = eTable.getModel();
            // Makes rowIndex the table's current row before new rows are requested.
            eTable.setCellRowid(tableModel.getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());

            SqlTable qcdt = getQcDetailTable();

            int currentIndex = rowIndex;
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if(!flag) {
                        continue;
                    }else {
                        currentIndex = eTable.getNewIndex();
                    }
                }
                qcdt.setValue(currentIndex, "qcSetId", lookupResult.getValue(i, "hId"));
                qcdt.setValue(currentIndex, "qcTypeId", lookupResult.getValue(i, "qcTypeId"));
                qcdt.setValue(currentIndex, "qcPlanId", lookupResult.getValue(i, "qcPlanId"));
                qcdt.setValue(currentIndex, "qcSetDesc", lookupResult.getValue(i, "qcsett.hId.qcset.desc"));
                qcdt.setValue(currentIndex, "qcPlanDesc", lookupResult.getValue(i, "qcsett.qcPlanId.qcplan.desc"));
                qcdt.setValue(currentIndex, "qcTypeDesc", lookupResult.getValue(i, "qcsett.qcTypeId.qctype.desc"));
                qcdt.setValue(currentIndex, "qcMth", lookupResult.getValue(i, "qcsett.qcPlanId.qcplan.qcMth"));
                qcdt.setValue(currentIndex, "samplePlan", lookupResult.getValue(i, "qcsett.qcPlanId.qcplan.samplePlan"));
                qcdt.setValue(currentIndex, "qcStandard", lookupResult.getValue(i, "qcsett.qcPlanId.qcplan.qcStandard"));
                qcdt.setValue(currentIndex, "qcClass", lookupResult.getValue(i, "qcsett.qcPlanId.qcplan.qcClass"));
                qcdt.setValue(currentIndex, "qcLevel", lookupResult.getValue(i, "qcsett.qcPlanId.qcplan.qcLevel"));
                qcdt.setValue(currentIndex, "defectClass", lookupResult.getValue(i,"defectClass"));
                qcdt.setValue(currentIndex, "aql", lookupResult.getValue(i, "aql"));
                qcdt.setValue(currentIndex, "qcSampleType", lookupResult.getValue(i, "qcSampleType"));
                refreshQcPlanSampleQty(false, currentIndex);
            }
            MacWebUtil.reloadEditTable("qcdefect");
        }
    }

    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult, boolean isNewLotno) {
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        // The source footer table is named by appending "t" to the source type, e.g. asi gives
        // asit. It is used for the translated description fields.
        assign_footer(rowIndex, eTable, lookupResult, sourceType + "t", isNewLotno);
    }

    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult,
            String sourceFTName, boolean isNewLotno) {
        if (lookupResult != null && lookupResult.size() > 0) {
            // The source header matching the first result's orderId is found in the mainTable view
            // variable. Its copy fills empty header fields under the default field names.
            SqlTable mainTable = (SqlTable)getVariable("mainTable");
            int incRow = MacSqlTableLib.seek(mainTable, new String[] {"orderId"}, lookupResult, 1);
            String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
            boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
            assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");

            // Only an empty header product is taken from the first result. assignProInfo(false)
            // then builds the unit ratios needed by the quantity conversions below.
            boolean assignPro = true;
            if (getMainData().getLong(1, "proId") != 0) {
                assignPro = false;
            }

            if (assignPro) {
                getMainData().setValue(1, "proId", lookupResult.getLong(1, "proId"));
                WebUtil.update(new String[]{getMTName() + "_proId"});
                assignProInfo(false);
            }

            SqlTable qct = getMainFooter();
            EditTableModel tableModel = getTableModel(getFTName());
            // Makes rowIndex the current row before further rows are appended.
            eTable.setCellRowid(tableModel.getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());

            String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");

            int currentIndex = rowIndex;
            // The first result goes to rowIndex and each further one to an appended row; a refused
            // append skips that result.
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if(!flag) {
                        continue;
                    }else {
                        currentIndex = eTable.getNewIndex();
                    }
                }

                // The counterparty comes from explicit ASN columns, else from customer, else from
                // vendor. Otherwise the line is product-only, with reference 0 and currency 0.
                if (lookupResult.isFieldExist("curId")) {
                    qct.setValue(currentIndex, "curId", lookupResult.getValue(i, "curId"));
                }
                if (lookupResult.isFieldExist("asnRefType") && lookupResult.isFieldExist("asnRefId")) {
                    qct.setValue(currentIndex, "asnRefType", lookupResult.getValue(i, "asnRefType"));
                    qct.setValue(currentIndex, "asnRefId", lookupResult.getValue(i, "asnRefId"));
                }
                else if (lookupResult.isFieldExist("cusId")) {
                    qct.setValue(currentIndex, "asnRefType", "cus");
                    qct.setValue(currentIndex, "asnRefId", lookupResult.getValue(i, "cusId"));
                }
                else if (lookupResult.isFieldExist("venId")) {
                    qct.setValue(currentIndex, "asnRefType", "ven");
                    qct.setValue(currentIndex, "asnRefId", lookupResult.getValue(i, "venId"));
                }
                else {
                    qct.setValue(currentIndex, "asnRefType", "pro");
                    qct.setValue(currentIndex, "asnRefId", 0L);
                    qct.setValue(currentIndex, "curId", 0L);
                }

                qct.setValue(currentIndex, "sourceType", sourceType);
                qct.setValue(currentIndex, "loadOutQty", loadOutQty);
                qct.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
                qct.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));

                if (lookupResult.isFieldExist("soId") && lookupResult.isFieldExist("soLot")) {
                    qct.setValue(currentIndex, "soId", lookupResult.getValue(i, "soId"));
                    qct.setValue(currentIndex, "soLot", lookupResult.getValue(i, "soLot"));
                }

                if (lookupResult.isFieldExist("poId") && lookupResult.isFieldExist("poLot")) {
                    qct.setValue(currentIndex, "poId", lookupResult.getValue(i, "poId"));
                    qct.setValue(currentIndex, "poLot", lookupResult.getValue(i, "poLot"));
                }

                qct.setLong(currentIndex, "proId", lookupResult.getLong(i, "proId"));
                qct.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
                // Quantities come from the source line's outstanding quantity, rounded to the
                // quantity precision.
                qct.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
                qct.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
                qct.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
                qct.setValue(currentIndex, "bDesc", lookupResult.getValue(i, "bDesc"));
                qct.setValue(currentIndex, "dDesc", lookupResult.getValue(i, "dDesc"));
                MacBeanUtil.setI18nTextFieldValue(qct, lookupResult, sourceFTName, getFTName(), "bDesc", currentIndex, i, true);
                MacBeanUtil.setI18nTextFieldValue(qct, lookupResult, sourceFTName, getFTName(), "dDesc", currentIndex, i, true);

                if (lookupResult.isFieldExist("cuspono")) {
                    qct.setValue(currentIndex, "cuspono", lookupResult.getValue(i, "cuspono"));
                }

                qct.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
                qct.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
                qct.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
                qct.setValue(currentIndex, "newLotno", lookupResult.getValue(i, "newLotno"));
                qct.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));

                if (lookupResult.isFieldExist("sourceType")) {
                    String refSource = lookupResult.getValueStr(i, "sourceType");
                    // Marks a re-delivery when an old or consignment sales line feeds a sales
                    // shipment, or a purchase line feeds a receipt, and keeps that source.
                    if ((refSource.equals("oldso") && sourceType.equals("aso"))
                            || (refSource.equals("consignCo") && sourceType.equals("aso"))
                            || (refSource.equals("po") && sourceType.equals("asi"))) {
                        qct.setValue(currentIndex, "reDelivery", true);
                        qct.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "sourceType"));
                        qct.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "sourceId"));
                        qct.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "sourceLot"));
                    }
                }

                // New lot numbers are copied as given, with lot id 0 and no existing lot record.
                // Otherwise the lot fields come from the existing lot.
                if (isNewLotno) {
                    qct.setValue(currentIndex, "lotNoId", 0);
                    qct.setValue(currentIndex, "lotno", lookupResult.getValue(i, "lotno"));
                    qct.setValue(currentIndex, "lotnoExpDate", lookupResult.getValue(i, "lotnoExpDate"));
                    for (int j = 1; j <= TradeStaticVar.numLotnoAttr; j++) {
                        qct.setValue(currentIndex, "lotnoTextAttr" + j, lookupResult.getValue(i, "lotnoTextAttr" + j));
                        qct.setValue(currentIndex, "lotnoNumAttr" + j, lookupResult.getValue(i, "lotnoNumAttr" + j));
                        qct.setValue(currentIndex, "lotnoDateAttr" + j, lookupResult.getValue(i, "lotnoDateAttr" + j));
                        qct.setValue(currentIndex, "lotnoLookupAttr" + j, lookupResult.getValue(i, "lotnoLookupAttr" + j));
                    }
                }
                else {
                    TradeBeanUtil.assignedLotnoFieldValue(qct, currentIndex, lookupResult, i);
                }

                setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
                setLookupShow(true, unitIdLookup, lookupResult, i, "unit");

                TradeBeanUtil.generateLOT(currentIndex, qct);

                // The default accepted quantity is the whole outstanding quantity in basic units,
                // e.g. 3 at ratio 12/1 gives 36.
                if (myPriceTable != null && myPriceIndex != null) {
                    long proId = qct.getLong(currentIndex, "proId");
                    long unitId = qct.getLong(currentIndex, "unitId");
                    int ratio_n = 1;
                    int ratio_d = 1;
                    int row = myPriceIndex.seek(proId+ "^v^" +unitId);
                    if (row > 0) {
                        ratio_n = myPriceTable.getInteger(row, "ratioN");
                        ratio_d = myPriceTable.getInteger(row, "ratioD");
                    }
                    qct.setValue(currentIndex, "passQty", MathLib.round(
                            lookupResult.getDouble(i, "outQty") * ratio_n / ratio_d, getQtyDecimal()));
                }
                // Sets fail to qty - pass - scrap in basic units, which is 0 for a fresh line
                // without scrap.
                updateMainFooterQty("passQty", currentIndex);
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
            }

            // A full table redraw is needed when checkFlowTypeId reports a change to the lines.
            if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(),
                    ConvertLib.toString(getVariable("srcModuleNames")), qct)) {
                eTable.fireTableDataChanged();
            }

            // The QC rows are loaded once after the loop when this call set the product. Otherwise
            // only their sample quantities are recomputed for the new total.
            updateMainQtyField();
            if (assignPro) {
                assignProInfo(true);
            }
            else {
                refreshQcDetailTable();
            }
        }
    }

    /**
     * Fills customer or vendor fields from the header reference and rechecks the flow;
     * product-only documents are left as they are.
     */
    public void assign_asnRef() {
        String asnRefType = getMainData().getString(1, "asnRefType");
        if ("cus".equals(asnRefType)) {
            MacBeanUtil.assignCus(getMainData(), getMTName(), null, "", getMainData().getLong(1, "asnRefId"));
            checkBsFlow("cusId");
        }
        else if ("ven".equals(asnRefType)) {
            MacBeanUtil.assignVen(getMainData(), getMTName(), null, "", getMainData().getLong(1, "asnRefId"));
            checkBsFlow("venId");
        }
    }

    /**
     * Fills header fields from the first lookup row. Flow type, source, staff, department and
     * virtual department are set only while still 0, but the counterparty reference is always
     * overwritten. With an empty lookupType the lookup display reads default field names such as
     * "staff"; otherwise prefixed paths such as "<type>.staffId.staff.".
     */
    public void assign_header(String sourceType, SqlTable lookupList, String lookupType) {
        if (lookupList != null && lookupList.size() != 0) {
            if (getMainData().getLong(1, "flowTypeId") == 0) {
                if (lookupList.isFieldExist("flowTypeId")) {
                    // A returned 0 means no flow type could be chosen, and the header keeps 0.
                    Long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType, lookupList, "flowTypeId");
                    if (flowTypeId != 0) {
                        getMainData().setValue(1, "flowTypeId", flowTypeId);
                        setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(flowTypeId, getModule()));
                        TradeBeanUtil.resetBsFlowApplicationCond(getModuleController(), getMainData().getLong(1, "flowTypeId"));

                        String myLookupType = MacWebUtil.getLookupType(getMTName() + "_flowTypeId");
                        String dataField = lookupType.isEmpty() ? "flowType" : lookupType + ".flowTypeId.bsFLowType.";
                        setLookupShow(false, myLookupType, lookupList, 1, dataField);
                        WebUtil.update(new String[]{getMTName() + "_flowTypeId"});
                    }
                }
            }

            if (getMainData().getLong(1, "sourceId") == 0) {
                if (lookupList.isFieldExist("orderId")) {
                    getMainData().setValue(1, "sourceId", lookupList.getValue(1, "orderId"));
                    WebUtil.update(new String[]{getMTName() + "_sourceId"});
                }
            }

            if (getMainData().getLong(1, "staffId") == 0) {
                if (lookupList.isFieldExist("staffId")) {
                    getMainData().setValue(1, "staffId", lookupList.getValue(1, "staffId"));

                    String myLookupType = MacWebUtil.getLookupType(getMTName() + "_staffId");
                    String dataField = lookupType.isEmpty() ? "staff" : lookupType + ".staffId.staff.";
                    setLookupShow(false, myLookupType, lookupList, 1, dataField);
                    WebUtil.update(new String[]{getMTName() + "_staffId"});
                }
            }

            if (getMainData().getLong(1, "cnDeptId") == 0) {
                if (lookupList.isFieldExist("cnDeptId")) {
                    getMainData().setValue(1, "cnDeptId", lookupList.getValue(1, "cnDeptId"));

                    String myLookupType = MacWebUtil.getLookupType(getMTName() + "_cnDeptId");
                    String dataField = lookupType.isEmpty() ? "cnDept" : lookupType + ".cnDeptId.dept.";
                    setLookupShow(false, myLookupType, lookupList, 1, dataField);
                    WebUtil.update(new String[]{getMTName() + "_cnDeptId"});
                }
            }

            if (getMainData().getLong(1, "virDeptId") == 0) {
                if (lookupList.isFieldExist("virDeptId")) {
                    getMainData().setValue(1, "virDeptId", lookupList.getValue(1, "virDeptId"));

                    String myLookupType = MacWebUtil.getLookupType(getMTName() + "_virDeptId");
                    String dataField = lookupType.isEmpty() ? "virDept" : lookupType + ".virDeptId.virDept.";
                    setLookupShow(false, myLookupType, lookupList, 1, dataField);
                    WebUtil.update(new String[]{getMTName() + "_virDeptId"});
                }
            }

            // The counterparty type and id follow the same precedence as the footer lines in
            // assign_footer.
            if (lookupList.isFieldExist("asnRefType") && lookupList.isFieldExist("asnRefId")) {
                getMainData().setValue(1, "asnRefType", lookupList.getValue(1, "asnRefType"));
                getMainData().setValue(1, "asnRefId", lookupList.getValue(1, "asnRefId"));
                WebUtil.update(new String[]{"asnRefPanel"});
            }
            else if (lookupList.isFieldExist("cusId")) {
                getMainData().setValue(1, "asnRefType", "cus");
                getMainData().setValue(1, "asnRefId", lookupList.getValue(1, "cusId"));
                WebUtil.update(new String[]{"asnRefPanel"});
            }
            else if (lookupList.isFieldExist("venId")) {
                getMainData().setValue(1, "asnRefType", "ven");
                getMainData().setValue(1, "asnRefId", lookupList.getValue(1, "venId"));
                WebUtil.update(new String[]{"asnRefPanel"});
            }
            else {
                getMainData().setValue(1, "asnRefType", "pro");
                getMainData().setValue(1, "asnRefId", 0);
                WebUtil.update(new String[]{"asnRefPanel"});
            }
        }
    }

    // clears the footer; with delPro also resets the detail, defect and MRB tables
    @Override
    public void clearFooter(boolean delPro) {
        // Header totals are zeroed first since they are sums over the lines being removed.
        getMainData().setValue(1, "ttlQty", 0);
        getMainData().setValue(1, "passQty", 0);
        getMainData().setValue(1, "failQty", 0);
        getMainData().setValue(1, "scrapQty", 0);
        WebUtil.update(new String[]{getMTName() + "_ttlQty", getMTName() + "_passQty", getMTName() + "_failQty",
                getMTName() + "_scrapQty"});
        getMainFooter().clear();
        getQcDetailTable().clear();
        getQcDefectTable().clear();
        getQcMrbTable().clear();
        // The footer model is left with one blank row when the table component is on the page.
        EditTableModel footerModel = getTableModel(getFTName());
        if (footerModel != null) {
            footerModel.clear();
            EditTable eTable = (EditTable)WebUtil.findComponent("mainFooter");
            if(eTable!=null)
            footerModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
            MacWebUtil.reloadEditTable("mainFooter");
        }
        // Resetting the product also resets the tables whose rows depend on it, and returns the
        // defect view to all rows.
        if(delPro) {
            EditTableModel detailModel = getTableModel(getDetailTableName());
            if (detailModel != null) {
                detailModel.clear();
                EditTable eTable = (EditTable)WebUtil.findComponent("qcdt");
                if(eTable!=null)
                detailModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                MacWebUtil.reloadEditTable("qcdt");
            }
            EditTableModel defectModel = getTableModel(getDefectTableName());
            if (defectModel != null) {
                defectModel.clear();
                getQcDefectTable().clear();
                setVariable("showQcdtIndex", 0);
                EditTable eTable = (EditTable)WebUtil.findComponent("qcdefect");
                if(eTable!=null)
                defectModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                MacWebUtil.reloadEditTable("qcdefect");
            }
            EditTableModel mrbModel = getTableModel(getMrbTableName());
            if (mrbModel != null) {
                mrbModel.clear();
                EditTable eTable = (EditTable)WebUtil.findComponent("qcmrb");
                if(eTable!=null)
                mrbModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                MacWebUtil.reloadEditTable("qcmrb");
            }
        }
    }

    public void refreshQcPlanSampleQty(int rowIndex) {
        refreshQcPlanSampleQty(true, rowIndex);
    }

    /**
     * Asks the QC service for the sample, pass and reject quantities of one detail row, from its
     * plan, method, sample type, AQL and the header total. A sample of 0 or less means the whole
     * total is inspected; for example, a total of 500 gives sampleQty 500. Without the service
     * nothing changes.
     */
    public void refreshQcPlanSampleQty(boolean reload, int rowIndex) {

        if (QCEJB != null) {

            long qcPlanId = getQcDetailTable().getLong(rowIndex, "qcPlanId");
            String qcMethod = getQcDetailTable().getValueStr(rowIndex, "qcMth");
            String qcSampleType = getQcDetailTable().getValueStr(rowIndex, "qcSampleType");
            int aql = getQcDetailTable().getInteger(rowIndex, "aql");
            double qty = getMainData().getDouble(1, "ttlQty");

            SqlTable sampleTable = QCEJB.getSampleQty(qcPlanId, qcMethod, qcSampleType, aql,
                    qty);

            if (sampleTable != null && sampleTable.size() > 0) {
                // An empty service answer leaves sample, pass, reject and result unchanged, yet
                // failQty is still zeroed below.
                if (sampleTable.getValueNum(1, "sampleQty") <= 0) { // no sample quantity: inspect the whole quantity
                    getQcDetailTable().setValue(rowIndex, "sampleQty", qty);
                } else {
                    getQcDetailTable().setValue(rowIndex, "sampleQty", sampleTable.getValueNum(1, "sampleQty"));
                }
                getQcDetailTable().setValue(rowIndex, "passQty", sampleTable.getValueNum(1, "passQty"));
                getQcDetailTable().setValue(rowIndex,"rejectedQty", sampleTable.getValueNum(1, "rejectedQty"));
                getQcDetailTable().setValue(rowIndex, "qcResult", "pass");
            }
            getQcDetailTable().setValue(rowIndex, "failQty", 0);
            
            String footerKey = getQcDetailTable().getValueStr(rowIndex, "footerKey");
            // The row's recorded defects are deleted, so every recalculation discards them along
            // with failQty.
            deleteDefectTable(reload, rowIndex, footerKey);
        }
    }

    /**
     * Runs client script that disables the MRB tab when the header passed and enables it
     * otherwise.
     */
    public void enableMrbTab(){
        String qcResult = getMainData().getValueStr(1,"qcResult");
        if(qcResult.equals("pass")){
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.mrb']\").addClass(\"disabled\");$(\"li[data-mess='ce01_trdg.mrb']\").children(\"a.nav-link\").addClass(\"disabled\");");
        }else{
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_trdg.mrb']\").removeClass(\"disabled\");$(\"li[data-mess='ce01_trdg.mrb']\").children(\"a.nav-link\").removeClass(\"disabled\");");
        }
    }

    public void refreshQcPlanField() {
        SqlTable qcdt = getQcDetailTable();
        if (qcdt != null) {
            TradeBeanUtil.appendQcPlanFields(qcdt);
        }
    }

    /**
     * Each row's sample is recomputed, which also clears its defects; both tables are then
     * redrawn.
     */
    public void refreshQcDetailTable() {
        for (int rec = 1; rec <= getQcDetailTable().size(); rec++) {
            refreshQcPlanSampleQty(false, rec);
        }
        MacWebUtil.reloadEditTable("qcdt");
        MacWebUtil.reloadEditTable("qcdefect");
    }

    public void refreshShowQcDefectTable() {
        SqlTable qcdefect = getQcDefectTable();
        if (qcdefect != null) {
            // Display columns are added before they are filled from the detail rows.
            qcdefect.addField(new SqlTableField("qcPlanId", Long.class));
            qcdefect.addField(new SqlTableField("qcSetId", Long.class));
            qcdefect.addField(new SqlTableField("qcTypeId", Long.class));

            qcdefect.addField(new SqlTableField("qcDefectDesc", String.class));

            SqlTable qcdt = getQcDetailTable();
            // footerKey to detail row; if keys repeat, the last detail row wins.
            Map<String, Integer> recMap = new HashMap<>();
            for (int rec = 1; rec <= qcdt.size(); rec++) {
                recMap.put(qcdt.getValueStr(rec, "footerKey"), rec);
            }

            for (int rec = 1; rec <= qcdefect.size(); rec++) {
                String footerKey = qcdefect.getValueStr(rec, "footerKey");
                if (recMap.containsKey(footerKey)) {
                    int index = recMap.get(footerKey);
                    qcdefect.setValue(rec, "qcPlanId", qcdt.getValue(index, "qcPlanId"));
                    qcdefect.setValue(rec, "qcSetId", qcdt.getValue(index, "qcSetId"));
                    qcdefect.setValue(rec, "qcTypeId", qcdt.getValue(index, "qcTypeId"));
                }

                // The description comes from the defect record cached by id.
                qcdefect.setValue(rec, "qcDefectDesc", StLookupLib.getDto("defect", qcdefect.getLong(rec, "qcDefectId")).getDesc());
            }

            // showQcDefect gets the same columns, then a copy of every defect row, matching the
            // all-defects view.
            showQcDefect = qcdefect.genEmptyTable();
            SqlTableLib.append(showQcDefect, qcdefect);
        }
    }

    /**
     * Merges showQcDefect back into the stored defect table and empties it. For a single detail
     * row only that row's stored defects are replaced. In the all-defects view the shown table
     * held every row, so the stored table is emptied first. resetDefectTable must follow to refill
     * the view.
     */
    public void restoreDefectTable(int dtIndex) {
        SqlTable qcdt = getQcDetailTable();
        SqlTable qcdefect = getQcDefectTable();
        if (dtIndex != 0) {
            String footerKey = qcdt.getValueStr(dtIndex, "footerKey");
            ITableDelete delete = new TableDeleteAdapter(qcdefect) {
                @Override
                public boolean condition() {
                    return qcdefect.getValueStr(srcRow, "footerKey").equals(footerKey);
                }
            };
            delete.action();
        }
        else {
            qcdefect.clear();
        }

        // drop incomplete defect rows before merging them back
        ITableDelete delete = new TableDeleteAdapter(showQcDefect) {
            // Rows missing any id or with a zero count are dropped; e.g. a blank placeholder row
            // is never stored.
            @Override
            public boolean condition() {
                return showQcDefect.getLong(srcRow, "qcSetId") == 0
                        || showQcDefect.getLong(srcRow, "qcTypeId") == 0
                        || showQcDefect.getLong(srcRow, "qcPlanId") == 0
                        || showQcDefect.getLong(srcRow, "qcDefectId") == 0
                        || showQcDefect.getDouble(srcRow, "qty") == 0;
            }
        };
        delete.action();

        SqlTableLib.append(qcdefect, showQcDefect);
        showQcDefect.clear();
    }

    public void resetDefectTable() {
        resetDefectTable(true);
    }

    /**
     * Refills showQcDefect with every stored defect, or with those of the shown detail row. It
     * appends, so showQcDefect must already be empty, as restoreDefectTable leaves it.
     */
    public void resetDefectTable(boolean reload) {
        SqlTable qcdt = getQcDetailTable();
        SqlTable qcdefect = getQcDefectTable();
        int dtIndex = ConvertLib.toInteger(getVariable("showQcdtIndex"));
        if (dtIndex == 0) {
            SqlTableLib.append(showQcDefect, qcdefect);
        }
        else {
            String footerKey =  qcdt.getValueStr(dtIndex, "footerKey");

            for (int rec = 1;rec <= qcdefect.size(); rec++) {
                String curKey = qcdefect.getValueStr(rec, "footerKey");
                if (curKey.equals(footerKey)) {
                    SqlTableLib.copyRow(rec, qcdefect, showQcDefect);
                }
            }
        }

        // keep at least one row in the shown defect table
        if (showQcDefect.size() == 0) {
            int i = showQcDefect.addRow();
            if (dtIndex != 0) {
                showQcDefect.setValue(i, "qcSetId", qcdt.getValue(dtIndex, "qcSetId"));
                showQcDefect.setValue(i, "qcPlanId", qcdt.getValue(dtIndex, "qcPlanId"));
                showQcDefect.setValue(i, "qcTypeId", qcdt.getValue(dtIndex, "qcTypeId"));
                showQcDefect.setValue(i, "footerKey", qcdt.getValue(dtIndex, "footerKey"));
            }
        }

        if (reload) {
            MacWebUtil.reloadEditTable("qcdefect");
        }
    }

    /**
     * Returns the detail row a shown defect row belongs to. In a single-row view that is always
     * the shown index; otherwise the first row with the same footerKey, or 0 when none matches.
     */
    public int getQcDetailIndex(int defectIndex) {
        int dtIndex = ConvertLib.toInteger(getVariable("showQcdtIndex"));
        if (dtIndex == 0) {
            SqlTable qcdt = getQcDetailTable();
            String footerKey = getShowQcDefect().getValueStr(defectIndex, "footerKey");

            for (int rec = 1; rec <= qcdt.size(); rec ++) {
                String curKey = qcdt.getValueStr(rec, "footerKey");
                if (curKey.equals(footerKey)) {
                    dtIndex = rec;
                    break;
                }
            }
        }

        return dtIndex;
    }

    /**
     * Sets a detail row's failQty to the sum of its shown defect counts. The row fails once that
     * sum reaches rejectedQty: with rejectedQty 3, defects 2 + 1 fail and 2 alone pass. A
     * rejectedQty of 0 fails even with no defects.
     */
    public void updateFailedQty(int rowIndex) {
        SqlTable qcdt = getQcDetailTable();
        String footerKey = qcdt.getValueStr(rowIndex,"footerKey");
        double ttlQty = getTTLQty(footerKey);
        qcdt.setValue(rowIndex, "failQty", ttlQty);
        double rejectedQty = qcdt.getDouble(rowIndex,"rejectedQty");

        if (rejectedQty <= ttlQty) {
            qcdt.setValue(rowIndex, "qcResult", "fail");
        }
        else {
            qcdt.setValue(rowIndex, "qcResult", "pass");
        }

        // Recomputes the header result and redistributes footer quantities.
        updateResult();
        MacWebUtil.reloadEditTable("qcdt");
    }

    /**
     * Sums the qty of the shown defect rows with the given footerKey; rows outside showQcDefect
     * are not counted.
     */
    public double getTTLQty(String footerKey) {
        SqlTable chkTable = getShowQcDefect();
        ITableSum sum = new TableSumAdapter(chkTable) {
            @Override
            public boolean condition() {
                return src.getValueStr(srcRow, "footerKey").equals(footerKey);
            }
            @Override
            public double sumExpr() {
                return src.getDouble(srcRow, "qty");
            }
        };
        return sum.action();
    }

    /**
     * The header fails when any detail row fails and passes otherwise, e.g. with no detail rows.
     * The MRB tab, footer pass and fail quantities and header totals then follow, replacing any
     * hand-entered split on the footer.
     */
    public void updateResult() {
        String qcResult = "pass";
        if (qcResult.equals("pass")) {
            for(int rec = 1;rec <= getQcDetailTable().size(); rec++){
                String detailResult = getQcDetailTable().getValueStr(rec, "qcResult");
                if(detailResult.equals("fail")){
                    qcResult = "fail";
                    break;
                }
            }
        }
        getMainData().setValue(1, "qcResult", qcResult);
        enableMrbTab();
        WebUtil.update(new String[] {"mainqc_qcResult", "mrbConclusionPanel"});
        updateQcResult(qcResult.equals("pass"));
        updateMainQtyField();
    }

    public void assignProInfo(boolean loadQcType) {
        // The old ratios are dropped first, so a header without a product leaves no conversion
        // data.
        myPriceTable = null;
        myPriceIndex = null;
        long proId = getMainData().getLong(1, "proId");
        if (proId != 0) {
            // The ratio list is looked up for the header data and business entity.
            myPriceTable = ErpQueryUtil.getProRatioList(getMainData(), getBeId());

            if (myPriceTable != null && myPriceTable.size() > 0) {
                // The first ratio row's basic unit code is exposed to the page.
                setVariable("unitCode", myPriceTable.getValueStr(1, "basicUnitCode"));
                myPriceIndex = new TableStaticIndexAdapter(myPriceTable) {
                    @Override
                    public String getIndexKey() {
                        return src.getLong(srcRow, "proId")+ "^v^" + src.getLong(srcRow, "priceId");
                    }
                };
                myPriceIndex.action();
            }

            if (loadQcType) {
                // Set-type rows linked to the product through proqct, with hId duplicated as
                // qcSetId so the rows can be copied field by field.
                String cond = " hId in (select proqct.qcSetId from proqct where proqct.hId = "+proId+")";
                SqlTable proqct = ErpQueryUtil.searchDataByCond("qcsett", cond);
                proqct.addDupCol("hId", "qcSetId");
                if (proqct != null && proqct.size() > 0) {
                    TradeBeanUtil.appendQcPlanFields(proqct);

                    // The detail and defect models are cleared only when the product has QC rows;
                    // otherwise the existing rows stay.
                    EditTableModel tableModel = getTableModel(getDetailTableName());
                    if (tableModel != null) {
                        tableModel.clear();
                    }

                    EditTableModel defectModel = getTableModel(getDefectTableName());
                    if (defectModel != null) {
                        defectModel.clear();
                    }

                    String[] fields = new String[]{"qcSetId", "qcSetDesc", "qcTypeId", "qcTypeDesc", "qcPlanId", "qcPlanDesc",
                        "qcMth", "samplePlan", "qcStandard", "qcClass", "qcLevel", "defectClass", "aql", "qcSampleType"};
                    // One detail row per set-type row, each with its own footerKey and a freshly
                    // computed sample.
                    for (int rec = 1; rec <= proqct.size(); rec++) {
                        int i = getQcDetailTable().addRow();
                        for (String field : fields) {
                            getQcDetailTable().setValue(i, field, proqct.getValue(rec, field));
                        }
                        MacUtil.genSubFooterkey(i, getQcDetailTable());
                        refreshQcPlanSampleQty(false, i);
                    }

                    // always add an empty row in detail table
                    int i = getQcDetailTable().addRow();
                    MacUtil.genSubFooterkey(i, getQcDetailTable());

                    // always add an empty row in show table
                    getShowQcDefect().addRow();
                }
            }

            MacWebUtil.reloadEditTable("qcdt");
            MacWebUtil.reloadEditTable("qcdefect");

            WebUtil.update(new String[]{getMTName() + "_proId"});
        }
    }

    /**
     * Splits each footer line between pass and fail from the overall result. The line quantity in
     * basic units minus scrap goes entirely to one side, e.g. 10 units at ratio 6/1 with scrap 4
     * give 56 pass and 0 fail.
     */
    public void updateQcResult(boolean isPass) {
        for (int rec = 1; rec <= getMainFooter().size(); rec++) {
            long proId = getMainFooter().getLong(rec, "proId");
            long unitId = getMainFooter().getLong(rec, "unitId");
            double qty = getMainFooter().getValueNum(rec, "qty");
            // Without a ratio match the line quantity is used as stored.
            if (myPriceIndex != null) {
                int row = myPriceIndex.seek(proId+ "^v^" +unitId);
                if (row > 0) {
                    qty = MathLib.round(qty * myPriceTable.getInteger(row, "ratioN")
                            / myPriceTable.getInteger(row, "ratioD"), getQtyDecimal());
                }
            }
            double scrapQty = getMainFooter().getValueNum(rec, "showScrapQty");
            if (isPass) {
                getMainFooter().setValue(rec, "passQty", MathLib.round(qty - scrapQty, getQtyDecimal()));
                getMainFooter().setValue(rec, "showFailQty", 0);
            }
            else {
                getMainFooter().setValue(rec, "passQty", 0);
                getMainFooter().setValue(rec, "showFailQty", MathLib.round(qty - scrapQty, getQtyDecimal()));
            }
        }

        MacWebUtil.reloadEditTable("mainFooter");
    }

    /**
     * Sets the header totals from the footer. Line quantities are converted with the header
     * product's ratio for each line's unit; pass, fail and scrap are already in basic units. With
     * no ratio data all totals become 0.
     */
    public void updateMainQtyField() {
        double ttlQty = 0;
        double passQty = 0;
        double failQty = 0;
        double scrapQty = 0;
        if (myPriceTable != null && myPriceIndex != null) {
            long proId = getMainData().getLong(1, "proId");
            for (int rec = 1; rec <= getMainFooter().size(); rec++) {
                long unitId = getMainFooter().getLong(rec, "unitId");
                int ratio_n = 1;
                int ratio_d = 1;
                int row = myPriceIndex.seek(proId+ "^v^" +unitId);
                if (row > 0) {
                    ratio_n = myPriceTable.getInteger(row, "ratioN");
                    ratio_d = myPriceTable.getInteger(row, "ratioD");
                }

                // For example, 2 units at ratio 12/1 add 24 to the total.
                ttlQty  += getMainFooter().getDouble(rec, "qty")  * ratio_n / ratio_d ;
                passQty += getMainFooter().getDouble(rec, "passQty");
                failQty += getMainFooter().getDouble(rec, "showFailQty");
                scrapQty += getMainFooter().getDouble(rec, "showScrapQty");
            }
        }

        ttlQty = MathLib.round(ttlQty, getQtyDecimal());
        passQty  = MathLib.round(passQty, getQtyDecimal());
        failQty = MathLib.round(failQty, getQtyDecimal());
        scrapQty = MathLib.round(scrapQty, getQtyDecimal());

        // The total is raised to the parts when they exceed it; for example, parts of 20 + 3 + 5
        // lift a total of 24 to 28.
        if (ttlQty < MathLib.round(passQty + failQty + scrapQty, getQtyDecimal())) {
            ttlQty = MathLib.round(passQty + failQty + scrapQty, getQtyDecimal());
        }

        getMainData().setValue(1, "ttlQty", ttlQty);
        getMainData().setValue(1, "passQty", passQty);
        getMainData().setValue(1, "failQty", failQty);
        getMainData().setValue(1, "scrapQty", scrapQty);
        WebUtil.update(new String[]{getMTName() + "_ttlQty", getMTName() + "_passQty", getMTName() + "_failQty", getMTName() + "_scrapQty"});
    }

    /**
     * Requires each footer line's quantity in basic units to equal pass + fail + scrap after
     * rounding. For example, qty 24 with parts 20 + 3 + 0 is flagged. Each failing line marks four
     * fields, and one message that stays open lists them all.
     */
    public boolean checkSummaryQty() {
        boolean status = true;
        SqlTable qct = getMainFooter();
        JSONArray msgArray = new JSONArray();
        for (int rec = 1; rec <= qct.size(); rec++) {
            long proId = getMainFooter().getLong(rec, "proId");
            long unitId = getMainFooter().getLong(rec, "unitId");
            double qty = getMainFooter().getDouble(rec, "qty");
            if (myPriceIndex != null) {
                int row = myPriceIndex.seek(proId+ "^v^" +unitId);
                if (row > 0) {
                    qty = MathLib.round(qty * myPriceTable.getInteger(row, "ratioN")
                            / myPriceTable.getInteger(row, "ratioD"), getQtyDecimal());
                }
            }
            double passQty = qct.getDouble(rec, "passQty");
            double failQty = qct.getDouble(rec, "showFailQty");
            double scrapQty = qct.getDouble(rec, "showScrapQty");
            // An exact comparison, so the parts must round to the same value as the converted
            // quantity.
            if (qty != MathLib.round(passQty + failQty + scrapQty, getQtyDecimal())) {

                JSONObject obj1 = new JSONObject();
                obj1.put("tableName", getFTName());
                obj1.put("fieldName", "qty");
                obj1.put("fieldMess", "ce01_core.qty");
                obj1.put("row", rec);
                msgArray.add(obj1);

                JSONObject obj2 = new JSONObject();
                obj2.put("tableName", getFTName());
                obj2.put("fieldName", "passQty");
                obj2.put("fieldMess", "ce01_trdg.acceptedQty");
                obj2.put("row", rec);
                msgArray.add(obj2);

                JSONObject obj3 = new JSONObject();
                obj3.put("tableName", getFTName());
                obj3.put("fieldName", "showFailQty");
                obj3.put("fieldMess", "ce01_trdg.rejectedQty");
                obj3.put("row", rec);
                msgArray.add(obj3);

                JSONObject obj4 = new JSONObject();
                obj4.put("tableName", getFTName());
                obj4.put("fieldName", "showScrapQty");
                obj4.put("fieldMess", "ce01_trdg.scrapQty");
                obj4.put("row", rec);
                msgArray.add(obj4);
            }
        }

        if (msgArray.size() > 0) {
            CheckMsg msg = CheckMsgLib.createMsg(CoreError.REQUIRED_FIELD, "module.required");
            msg.setJsonStr(msgArray.toJSONString());
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.qcCheckSource"));
            WebMessage message = MessageUtil.createMessage(msg);
            message.setAutoClose(false);
            message.setClosable(true);
            MessageUtil.postMessage("", message);
            status = false;
        }

        return status;
    }

    public void initLotnoInfo() {
        setVariable("useLotno", getUseLotno());
        TradeBeanUtil.addProInfoFields(getMainFooter());
        // Lot data is prepared only when lot numbers are used and lines exist. Vendor-referenced
        // documents read product lot settings; others load existing lots.
        if (getUseLotno() && getMainFooter().size() > 0) {
            if (getMainData().getValueStr(1, "asnRefType").equals("ven")) {
                TradeBeanUtil.prepareProInfo(getBeId(), getMainFooter());
            }
            else {
                TradeBeanUtil.prepareLotnoInfo(getBeId(), getModule(), getModuleController());
            }
        }
    }

    /**
     * Derives the counterparty type from the source module. An explicit asnRefType parameter wins,
     * then aso gives cus and asi gives ven. Otherwise a cusId or venId column on the module's main
     * table decides, and the fallback is pro. The reference id is reset to 0 either way.
     */
    public void setAsnRefType() {
        String sourceType = getMainData().getValueStr(1,"sourceType");
        boolean setFlag = false;

        Module sourceModule = CawGlobal.getModule(sourceType);
        if (sourceModule != null) {
            if (sourceModule.getParam().containsKey("asnRefType")) {
                getMainData().setValue(1, "asnRefType",
                        ConvertLib.toString(sourceModule.getParam().get("asnRefType")));
                setFlag = true;
            }
            else if (sourceModule.getName().equals("aso")) {
                getMainData().setValue(1, "asnRefType", "cus");
                setFlag = true;
            }
            else if (sourceModule.getName().equals("asi")) {
                getMainData().setValue(1, "asnRefType", "ven");
                setFlag = true;
            }
            else {
                DdTable mainTable = CawGlobal.getDDTable(sourceModule.getMainTable());
                if (mainTable != null) {
                    if (mainTable.getColumn().containsKey("cusId")) {
                        getMainData().setValue(1, "asnRefType", "cus");
                        setFlag = true;
                    }
                    else if (mainTable.getColumn().containsKey("venId") ) {
                        getMainData().setValue(1, "asnRefType", "ven");
                        setFlag = true;
                    }
                }
            }
        }

        if (!setFlag) {
            getMainData().setValue(1, "asnRefType", "pro");
        }

        getMainData().setValue(1, "asnRefId", 0);
        WebUtil.update(new String[]{"asnRefPanel"});
    }

    public void deleteDefectTable(int rowIndex, String footerKey) {
        deleteDefectTable(true, rowIndex, footerKey);
    }

    /**
     * Deletes the defect rows with footerKey from the shown table in the all-defects view or when
     * rowIndex is the shown row, else from the stored table. Deleting the shown row's defects
     * returns the view to all rows and refills it without reloading.
     */
    public void deleteDefectTable(boolean reload, int rowIndex, String footerKey) {
        int dtIndex = ConvertLib.toInteger(getVariable("showQcdtIndex"));
        SqlTable qcdefect = null;
        if (dtIndex == 0 || dtIndex == rowIndex) {
            qcdefect = getShowQcDefect();
        }
        else {
            qcdefect = getQcDefectTable();
        }

        ITableDelete delete = new TableDeleteAdapter(qcdefect) {
            @Override
            public boolean condition() {
                return src.getValueStr(srcRow, "footerKey").equals(footerKey);
            }
        };
        delete.action();

        // The shown detail row lost its defects, so the single-row view is left.
        if (dtIndex == rowIndex) {
            setVariable("showQcdtIndex", 0);
            resetDefectTable(false);
        }

        if (reload) {
            MacWebUtil.reloadEditTable("qcdefect");
        }
    }

    /**
     * Opens the multi-select set-type dialog. Its dialog name and sourceId "qcdt_qcsett" are the
     * names that lookupParameter and dialogCallback test for.
     */
    public void handleLoadingQcType() {
        CawDialog dialog = new CawDialog("/view/dialog/tablelookup.faces", "qcdt_qcsett");
        dialog.addParam("lookupType", "qcsett");
        dialog.addParam("multiSelect", true);
        dialog.addParam("selectAll", false);
        dialog.addParam("selectStatus", "selectStatus");
        dialog.addParam("sourceId", "qcdt_qcsett");
        dialog.addParam("beId", getBeId());
        dialog.addParam("pvs", FacesUtil.getViewState());
        WebUtil.showDialog(dialog);
    }

    @Override
    public ArrayList<ComboOption> getSourceList() {
        return TradeBeanUtil.createSourceList(false, getBeId(), getModule());
    }

    //** Getter & Setter **//
    public SqlTable getShowQcDefect() {
        return showQcDefect;
    }

    public void setShowQcDefect(SqlTable showQcDefect) {
        this.showQcDefect = showQcDefect;
    }

    /**
     * Each table-name getter reads a module parameter and needs curModule, which prepareData sets.
     */
    public String getDetailTableName() {
        return curModule.getParam().get("qcDetailTableName");
    }

    public SqlTable getQcDetailTable() {
        return getEntity().getData(getDetailTableName());
    }

    public String getDefectTableName() {
        return curModule.getParam().get("qcDefectTableName");
    }

    public SqlTable getQcDefectTable() {
        return getEntity().getData(getDefectTableName());
    }

    public String getMrbTableName() {
        return curModule.getParam().get("qcMrbTableName");
    }

    public SqlTable getQcMrbTable() {
        return getEntity().getData(getMrbTableName());
    }

    public String getRemarkTableName() {
        return curModule.getParam().get("remTable");
    }

    public SqlTable getQcRemTable() {
        return getEntity().getData(getRemarkTableName());
    }

    public boolean getRemarkRendered(String columnName) {
        return MacWebUtil.isRemarkRendered(getBeId(), getMenuCode(), getRemarkTableName(),
                columnName);
    }

    @Override
    public void clearMainFooterInfo(int rowIndex) {
        super.clearMainFooterInfo(rowIndex);

        // Besides the base reset, a cleared line loses its re-delivery link.
        getMainFooter().setValue(rowIndex, "reDelivery", false);
        getMainFooter().setValue(rowIndex, "reDeliveryType", "");
        getMainFooter().setValue(rowIndex, "reDeliveryId", 0);
        getMainFooter().setValue(rowIndex, "reDeliveryLot", "");

    }

    @Override
    public SqlTable getMainLotno() {
        return null;
    }

    @Override
    public void calc_invamt() {

    }

    @Override
    public void calc_adisc() {

    }

    @Override
    public SqlTable getADisc() {
        return null;
    }

    /**
     * Keeps pass + fail + scrap equal to the line quantity in basic units. Editing pass sets fail
     * to the rest, e.g. qty 50, pass 40, scrap 2 gives fail 8. Editing fail or scrap sets pass to
     * the rest.
     */
    public void updateMainFooterQty(String columnName, int rowIndex) {
        long proId = getMainFooter().getLong(rowIndex, "proId");
        long unitId = getMainFooter().getLong(rowIndex, "unitId");
        double qty = getMainFooter().getDouble(rowIndex, "qty");
        if (myPriceIndex != null) {
            int row = myPriceIndex.seek(proId+ "^v^" +unitId);
            if (row > 0) {
                qty = MathLib.round(qty * myPriceTable.getInteger(row, "ratioN")
                        / myPriceTable.getInteger(row, "ratioD"), getQtyDecimal());
            }
        }
        double passQty = getMainFooter().getDouble(rowIndex, "passQty");
        double failQty = getMainFooter().getDouble(rowIndex, "showFailQty");
        double scrapQty = getMainFooter().getDouble(rowIndex, "showScrapQty");
        if (MacUtil.isIn(columnName, new String[]{"passQty"})) {
            double qtyDiff = MathLib.round(qty - passQty - scrapQty, getQtyDecimal());
            getMainFooter().setValue(rowIndex, "showFailQty", qtyDiff);
        }
        else if (MacUtil.isIn(columnName, new String[]{"showFailQty", "showScrapQty"}) ) {
            double qtyDiff = MathLib.round(qty - failQty - scrapQty, getQtyDecimal());
            getMainFooter().setValue(rowIndex, "passQty", qtyDiff);
        }
    }

    /**
     * Points the header source lookup at the source type's transaction lookup. Nothing changes
     * when the component is absent, no flow item exists, or the source module is the flow's skip
     * module.
     */
    public void changeSourceIdLookupType() {
        LookupField sourceIdField = (LookupField) (Object) WebUtil.findComponent("mainqc_sourceId");
        if (sourceIdField != null) {
            String sourceType = getMainData().getValueStr(1, "sourceType");
            BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
            if (item != null) {
                String sourceModule = item.getModule();
                if (sourceModule.equals(BsFlowUtil.getBsFlow(getModule()).getSkipModule())) {
                    return;
                }
                String lookupType = getSourceTranLookupType(sourceType);
                sourceIdField.setLookupType(lookupType);
                WebUtil.update(new String[]{"mainqc_sourceId"});
            }
        }
    }

    public void afterAssignHeaderSourceId() {
        String sourceType = getMainData().getValueStr(1, "sourceType");
        long sourceId = getMainData().getLong(1, "sourceId");
        String lookupType = getSourceTranLookupType(sourceType);
        // Only a chosen source with a known lookup type is read back to fill empty header fields;
        // the product is cleared in every case.
        if (sourceId > 0 && !lookupType.isEmpty()) {
            SqlTable source = ErpQueryUtil.searchData(lookupType, sourceId);
            if (source != null && source.size() > 0) {
                assign_header(sourceType, source, lookupType);
            }
        }

        getMainData().setValue(1, "proId", 0);
        WebUtil.update(new String[]{getMTName() + "_proId"});
    }

    public Map<String, List<String>> getTypeOfSourceMap() {
        return typeOfSourceMap;
    }

    public void setTypeOfSourceMap(Map<String, List<String>> typeOfSourceMap) {
        this.typeOfSourceMap = typeOfSourceMap;
    }

    /**
     * Creates the map and the group on first use and ignores a source type already in the group.
     */
    public void addTypeOfSource(String type, String sourceType) {
        if (getTypeOfSourceMap() == null) {
            setTypeOfSourceMap(new HashMap<>());
        }
        if (!getTypeOfSourceMap().containsKey(type)) {
            getTypeOfSourceMap().put(type, ListLib.newList());
        }
        if (!getTypeOfSourceMap().get(type).contains(sourceType)) {
            getTypeOfSourceMap().get(type).add(sourceType);
        }
    }

    /**
     * Unknown groups or a missing map count as not matching.
     */
    public boolean isTypeOfSource(String type, String sourceType) {
        if (getTypeOfSourceMap() != null && getTypeOfSourceMap().get(type) != null) {
            return getTypeOfSourceMap().get(type).contains(sourceType);
        }
        return false;
    }

    public boolean isExcludeFlowTypeSource() {
        return isTypeOfSource(EXCLUDE_FLOWTYPE, getMainData().getValueStr(1, "sourceType"));
    }

    /**
     * Loads the footer from the header source for the header product; both ids must be positive.
     * Conditions are the source and product, the outstanding filter when the first line asks for
     * it, the footer product conditions and any decorator conditions. Results are then assigned
     * from footer row 1 onward.
     */
    public void autoLoadFooter() {
        String sourceType = getMainData().getValueStr(1, "sourceType");
        Long sourceId = getMainData().getLong(1, "sourceId");
        Long proId = getMainData().getLong(1, "proId");
        if (sourceId > 0 && proId > 0) {

            BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
            if (item != null) {
                int rowIndex = 1;
                boolean loadOutQty = ConvertLib.toBoolean(getMainFooter().getValue(rowIndex, "loadOutQty"));
                setVariable(getFTName()+"_loadOutQty", loadOutQty);

                String lookupType = item.getKeyLookupType();
                List<FormatCond> appendConds = ListLib.newList();
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", sourceId + ""));
                appendConds.add(ErpQueryUtil.simpleCond("proId", "=", proId + ""));

                // The outstanding SQL is built against the lookup's source table name placed
                // between # marks.
                if (item.isLoadOutstanding() && (loadOutQty)) {
                    LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
                    if (outHelper != null) {
                        String outstrandingSQL =
                                outHelper.getOutStandingSql(getModule(), item.getModule(), "#"+TradeUtil.getSrcSt(lookupType)+"#", getBeId(), getMainData().getLong(1, "id"));
                        if (!StringLib.isEmpty(outstrandingSQL)) {
                            appendConds.add(ErpQueryUtil.simpleCond(outstrandingSQL));
                        }
                    }
                }
                // Uses row 1's source, date, department and counterparty conditions, as a manual
                // product lookup would.
                if (isIn(lookupType, new String[]{"sofooter", "pofooter", "asifooter", "asofooter", "exstkfooter"})) {
                    addProIdLookupCond(appendConds, lookupType, rowIndex);
                }

                // let decorators add conditions for the auto load
                controller.notifyDecorator(IQcDecorator.class, (decorator, params) -> decorator.addAutoLoadFooterCond((List<FormatCond>) params[0], (String) params[1], (Integer) params[2], (JSONObject) params[3]),
                        new Object[]{appendConds, lookupType, rowIndex, null});

                SqlTable searchTable =
                        ErpQueryUtil.searchWsData(getBeId(), lookupType, null, appendConds, true);
                LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
                if (searchTable != null && searchTable.size() > 0 && outHelper != null) {

                    // Helper data is merged into the search result, and both names refer to the
                    // merged table afterwards.
                    SqlTable proList = searchTable = appendSourceTableData(searchTable,
                            outHelper.getLookupData(lookupType, searchTable, this));
                    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                    // asifooter results carry new lot numbers and are copied as given.
                    if (lookupType.equals("asifooter")) {
                        assign_footer(rowIndex, eTable, proList, true);
                    }
                    else if (isIn(lookupType, new String[]{"sofooter", "pofooter", "asofooter", "exstkfooter"})) {
                        assign_footer(rowIndex, eTable, proList, false);
                    }

                    // let decorators handle the assigned footer
                    controller.notifyDecorator(IQcDecorator.class, (decorator, params) -> decorator.autoLoadAssignFooter((Integer) params[0], (EditTable) params[1], (SqlTable) params[2], (String) params[3], (JSONObject) params[4]),
                            new Object[]{rowIndex, eTable, proList, lookupType, null});

                    MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                    MacWebUtil.reloadEditTable("mainFooter");
                }
            }
        }
    }

    /**
     * Adds the conditions for footer product lookups. Source header fields are reached through a
     * path prefix per lookup type, with asifooter's as the default; e.g. sofooter filters
     * "sofooter.hId.multiso.tDate" to on or before the QC date.
     */
    public void addProIdLookupCond(List<FormatCond> appendConds, String lookupType, int index) {

        String prefix = "asifooter.hId.multiasi.";
        if ("asofooter".equals(lookupType)) {
            prefix = "asofooter.hId.multiaso.";
        }
        else if ("exstkfooter".equals(lookupType)) {
            prefix = "exstkfooter.hId.multiexstk.";
        }
        else if ("sofooter".equals(lookupType)) {
            prefix = "sofooter.hId.multiso.";
        }
        else if ("pofooter".equals(lookupType)) {
            prefix = "pofooter.hId.multipo.";
        }

        appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=",
                DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
        long virDeptId = getMainData().getLong(1, "virDeptId");
        if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
        }

        long asnRefId = getMainData().getLong(1, "asnRefId");
        if (asnRefId != 0) {
            if (lookupType.equals("sofooter")) {
                appendConds.add(ErpQueryUtil.simpleCond(prefix + "cusId", "=", asnRefId + ""));
            } else if (lookupType.equals("pofooter")) {
                appendConds.add(ErpQueryUtil.simpleCond(prefix + "venId", "=", asnRefId + ""));
            } else if (MacUtil.isIn(lookupType, new String[]{"asifooter", "asofooter"})) {
                appendConds.add(ErpQueryUtil.simpleCond(
                        prefix + "asnRefType", "=", getMainData().getValueStr(1, "asnRefType")));
                appendConds
                        .add(ErpQueryUtil.simpleCond(prefix + "asnRefId", "=", asnRefId + ""));
            }
        }

        // Line-level filters follow: the header product, the footer row's source, and the
        // QC-required flag except for stock transfers.
        long proId = getMainData().getLong(1, "proId");
        if (proId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond("proId", "=", proId + ""));
        }

        long sourceId = getMainFooter().getLong(index, "sourceId");
        if (sourceId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond("hId", "=", sourceId + ""));
        }

        if (!lookupType.equals("exstkfooter")) {
            appendConds.add(ErpQueryUtil.simpleCond("qcRequired", "=", "1"));
        }

        String sourceType = getMainData().getValueStr(1, "sourceType");
        // One-to-one sources hide lines already inspected on another QC, matched by source,
        // product and lot.
        if (isTypeOfSource(ONE_TO_ONE, sourceType)) {
            appendConds.add(ErpQueryUtil.simpleCond(" and (a.hId, a.proId, a.lot) not in "
                    + "(select y.sourceId, y.proId, y.sourceLot from qct y where y.sourceType = '"
                    +sourceType+"' and y.hId <> "+getMainData().getLong(1, "id")+")"));
        }
    }

    @Override
    public boolean hasTableData() {

        boolean flag = false;
        SqlTable footerTable = getMainFooter();

        if (footerTable != null && footerTable.size() > 0) {

            // Any line with a product counts as data, so a blank footer never triggers the
            // clear-confirmation dialogs.
            for (int rec : footerTable) {

                if (footerTable.getLong(rec, "proId") != 0) {
                    flag = true;
                    break;
                }
            }
        }

        return flag;
    }

}
