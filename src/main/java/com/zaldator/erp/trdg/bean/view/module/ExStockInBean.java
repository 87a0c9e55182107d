/*
 * Runs a JSF view-scoped screen for an entry module made of one header record (row 1 of the main
 * data) and a footer table "exstkint" of item lines. Footer lines are filled either from a product
 * lookup (load_pro_code) or from a source-document lookup (assign_footer), picked by the current
 * proId or sourceId lookup type. Changing the flow type or virtual department while lines exist
 * opens a confirmation dialog. valueChange first stores the old value in a view variable, and
 * dialogCallback either clears the lines or restores that value. Header location changes flow down
 * to lines, and the lot-number columns are shown, hidden or locked per business-entity settings
 * and per line.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as managed bean "trdgExStkIn". View scope keeps the same instance across postbacks of
 * one view, so the multi-step flows (valueChange, then a dialog, then dialogCallback) all reach
 * the same bean.
 */
@ManagedBean(name = "trdgExStkIn")
@ViewScoped
public class ExStockInBean extends MacCalcModuleBean {

    private static final long serialVersionUID = 1L;

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // Runs after the base class has built the new record, so the header fields it disables
        // already exist.
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Field locking is re-applied only when the read action carries a true status; a missing
        // status counts as false.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        // flowTypeId is locked whenever chkload() is true. virDeptId is locked only if, in
        // addition, the business entity derives source ids from the virtual department.
        boolean isDisable = chkload();
        WebUtil.setDisabled(isDisable, getMTName() + "_flowTypeId");
        WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), getMTName() + "_virDeptId");
    }

    @Override
    public boolean isViewStatus(Long beId) {
        boolean status = super.isViewStatus(beId);
        // Business entity id 0 skips the QC check. Otherwise, when QC is off, an HTML message is
        // posted and the view is refused by returning false.
        if (status && beId != 0 && !TradeUtil.isQCEnabled(beId)) {
            Map<String, Object> params = new HashMap<>();
            params.put("beId", beId);
            // The %module% placeholder becomes a link that opens "beFile" with the params as JSON.
            // Double quotes are swapped for single quotes so the JSON fits inside the
            // double-quoted onclick attribute, e.g. {"beId":5} becomes {'beId':5}.
            MessageUtil.postHtmlMessage(CawGlobal.getMess("ce01_trdg.notEnableQC")
                            .replace("%module%", "<a onclick=\"top.myApp.openFrame('" +
                                    "beFile" + "',"
                                    + JSONObject.toJSONString(params).replace("\"", "'") + ")\">["
                                    + CawGlobal.getMess("ce01_core.beGlobalSetting") + "]</a>")
                    , false, true);
            return false;
        }
        return status;
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if ("exstkint".equals(tableName)) {
            // New lines start with no new lot number and inherit the header's alocId.
            footer.setValue(rowIndex, "newLotno", 0);
            footer.setValue(rowIndex, "alocId", getMainData().getValue(1, "alocId"));
            // Only lines whose sourceType is "pro" inherit the header locId; any other source type
            // starts with location 0.
            if (footer.getString(rowIndex, "sourceType").equals("pro")) {
                footer.setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
            } else {
                footer.setValue(rowIndex, "locId", 0);
            }
        }
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        // These rules apply only to the footer table; every other table, and any column not
        // decided here, falls back to the base class.
        if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
            // loadOutQty is always hidden, although assign_footer sets it on lines loaded from a
            // source document.
            if (columnName.equals("loadOutQty")) {
                return false;
            } else if (isLotnoControlField(columnName)) {
                if (!getUseLotno()) {
                    return false;
                }
                // These four lot columns stay hidden even when lot numbers are in use.
                if (isIn(columnName, "newLotno", "lotNoId", "lotNoTable", "lotnoOutQty")) {
                    return false;
                }
                if (columnName.equals("lotnoLot")) {
                    return TradeUtil.checkUseLotnoLot(getBeId());
                } else if (columnName.equals("lotno")) {
                    return true;
                } else if (columnName.equals("lotnoExpDate")) {
                    return TradeUtil.checkUseLotnoExpDate(getBeId());
                } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                    // The entity setting key comes from the column name by replacing "lotno" with
                    // "use", e.g. a column "lotnoAttr1" is checked against "useAttr1".
                    return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
                }
            }
        }
        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
            if (isLotnoControlField(columnName)) {
                if (!getUseLotno()) {
                    return false;
                }
                // Once a product is chosen (proId not 0), lot columns lock if that product is not
                // lot-tracked or not an inventory item. A line with no product yet stays editable.
                if ((!getMainFooter().getBoolean(rowIndex, "useLotno") || !getMainFooter().getBoolean(rowIndex, "inventoryItem"))
                        && getMainFooter().getLong(rowIndex, "proId") != 0) {
                    return false;
                }
                // lotno and newLotno are read-only on "qc" lines.
                if (isIn(columnName, "lotno", "newLotno")) {
                    return !"qc".equals(getMainFooter().getString(rowIndex, "sourceType"));
                }
            } else if (isIn(columnName, "unitId", "locId")) {
                // unitId and locId are also read-only on "qc" lines, matching the values
                // assign_footer copies from the source lookup.
                return !"qc".equals(getMainFooter().getString(rowIndex, "sourceType"));
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        // Adds nothing to the base lookup data.
        super.lookupData(event);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        // Each location lookup is filtered by its counterpart field. On a footer line, alocId is
        // filtered by that line's locId and locId by its alocId; the header pair does the same
        // with row 1.
        if (compId.equals("mainFooter")) {
            int index = event.getLookupAction().getRowIndex();
            String fieldName = event.getLookupAction().getFrom();
            if (fieldName.equals("alocId")) {
                param = setLocParameter(param, getMainFooter().getLong(index, "locId"));
            } else if (fieldName.equals("locId")) {
                param = setLocParameter(param, getMainFooter().getLong(index, "alocId"));
            }
        } else if ((getMTName() + "_alocId").equals(compId)) {
            param = setLocParameter(param, getMainData().getLong(1, "locId"));
        } else if ((getMTName() + "_locId").equals(compId)) {
            param = setLocParameter(param, getMainData().getLong(1, "alocId"));
        }
    }

    /**
     * Public wrapper so subclasses or pages can reuse TradeBeanUtil's location filter.
     */
    public StParameter setLocParameter(StParameter param, Long locId) {
        return TradeBeanUtil.setLocParameter(param, locId);
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        // The QC footer product dialog writes lines only when closed with OK and a non-empty
        // "data" table.
        if (isIn(dialogName, getFTName() + "_proId_qcfooter")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                    if (dialogName.equals(getFTName() + "_proId_qcfooter")) {
                        // The target line is the row index that valueChange stored under
                        // "<footer>_rowIndex" when a multi-QC source was picked. After filling,
                        // the proId UDF update runs and the table is partially refreshed.
                        assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);
                        MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                        MacWebUtil.partialUpdateEditTable(eTable);
                    }
                }
            }
        } else if ("changeVirDept".equals(dialogName)) {
            // YES clears the lines and re-checks the business flow for the new department. Any
            // other answer puts back the old value saved by valueChange and refreshes the field.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter(false);
                checkBsFlow("virDeptId");
            } else {
                getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
                WebUtil.update(getMTName() + "_virDeptId");
            }
        } else if ("changeFlowType".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // The flow type is read after the change; 0 means it was cleared.
                long flowTypeId = getMainData().getLong(1, "flowTypeId");
                if (flowTypeId == 0) {
                    clearFooter(false);
                } else {
                    String srcModules = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());
                    // When there are no source modules, or the list contains "pro^v^",
                    // clearFooter(false) is used; any other source list uses the no-argument
                    // clearFooter().
                    if (StringLib.isEmpty(srcModules) || srcModules.contains("pro^v^")) {
                        clearFooter(false);
                    } else {
                        clearFooter();
                    }
                }
            } else {
                // Declining restores the flow type saved by valueChange. The cast works because
                // that value was stored as a boxed long.
                getMainData().setLong(1, "flowTypeId", (Long) getVariable("oldFlowTypeId"));
                WebUtil.update(getMTName() + "_flowTypeId");
            }
        } else if (dialogName.startsWith("remexstkin_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remexstkin"), dialogName, dialog.getReturn().getResult());
            }
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if ((getMTName() + "_curId").equals(component.getId())) {
            // A currency change resets the exchange-rate field.
            setRateField();
        } else if ((getMTName() + "_virDeptId").equals(component.getId())) {
            // The old department is saved before any dialog, so dialogCallback can restore it if
            // the user declines.
            setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
            // Confirmation is needed only when the department drives source ids and lines already
            // exist. Otherwise the flow is re-checked and product prices reloaded at once.
            if (TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
                askClearTableData("changeVirDept");
            } else {
                checkBsFlow("virDeptId");
                reload_price_pro();
            }
        } else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
            setVariable("oldFlowTypeId", ((Long) vce.getOldValue()).longValue());
            // With lines present the user must confirm; with none, the footer is simply redrawn.
            if (hasTableData()) {
                askClearTableData("changeFlowType");
            } else {
                MacWebUtil.reloadEditTable("mainFooter");
            }
        } else if ((getMTName() + "_tDate").equals(component.getId())) {
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_locId").equals(component.getId())) {
            SqlTable mFooter = getMainFooter();
            // Footer rows are 1-based. A header locId change fills every non-"qc" line that has no
            // product or no location. For example, a line with proId 12 and locId 3 keeps 3, while
            // a line with proId 0 takes the header value.
            for (int i = 1; i <= mFooter.size(); i++) {
                if (!mFooter.getString(i, "sourceType").equals("qc") &&
                        (mFooter.getLong(i, "proId") == 0 || mFooter.getLong(i, "locId") == 0)) {
                    mFooter.setValue(i, "locId", getMainData().getValue(1, "locId"));
                }
            }
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_alocId").equals(component.getId())) {
            SqlTable mFooter = getMainFooter();
            // Same as for locId, but "qc" lines are included, since only the product and the
            // alocId itself are checked.
            for (int i = 1; i <= mFooter.size(); i++) {
                if (mFooter.getLong(i, "proId") == 0 || mFooter.getLong(i, "alocId") == 0) {
                    mFooter.setValue(i, "alocId", getMainData().getValue(1, "alocId"));
                }
            }
            MacWebUtil.reloadEditTable("mainFooter");
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            // The edited cell's row id is mapped to a row index through the table model.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if ("mainFooter".equals(component.getId())) {
                if ("proId".equals(columnName)) {
                    // The line is cleared before refilling, so fields from a previous product do
                    // not survive. An empty lookup leaves it cleared.
                    clearMainFooterInfo(rowIndex);
                    SqlTable proList = eTable.getLookupResult();
                    if (proList != null && proList.size() > 0) {
                        if (getVarProIdLookupType().equals("stPro")) {
                            load_pro_code(rowIndex, proList, eTable);
                        } else if (getVarProIdLookupType().equals("qcfooter")) {
                            assign_footer(rowIndex, eTable, proList);
                        }
                    }
                } else if ("sourceId".equals(columnName)) {
                    SqlTable lookupList = eTable.getLookupResult();
                    if (lookupList != null && lookupList.size() > 0) {
                        String lookupType = getVarSourceIdLookupType();
                        if (isIn(lookupType, "multiqc")) {
                            // The flow type is read before assign_header, so askLoadingOption can
                            // be told whether assign_header left it unchanged.
                            long bsFlowType = getMainData().getLong(1, "flowTypeId");
                            assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
                            clearMainFooterInfo(rowIndex);
                            // The lookup list and row index are kept in view variables for the
                            // dialog step that follows; dialogCallback reads the row index back.
                            setVariable(getFTName() + "_sourceId_lookupList", lookupList);
                            setVariable(getFTName() + "_rowIndex", rowIndex);
                            askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"),
                                    bsFlowType == getMainData().getLong(1, "flowTypeId"));
                        }
                    } else {
                        // An empty source lookup clears the line and its source lot.
                        clearMainFooterInfo(rowIndex);
                        getMainFooter().setValue(rowIndex, "sourceLot", "");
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
            if ("exstkint".equals(eTable.getTableName())) {
                // Applies only to multi-source picks on sourceId or QC-footer picks on proId.
                if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), "multiqc"))
                        || (columnName.equals("proId") && isIn(getVarProIdLookupType(), "qcfooter"))) {
                    SqlTable porList = eTable.getLookupResult();
                    if (porList != null && porList.size() > 0) {
                        // The pick is rejected if checkDuplicateFlowType reports a clash among the
                        // picked rows' flowTypeId values for this line's sourceType.
                        if (BsFlowUtil.checkDuplicateFlowType(getModule(), getMainFooter().getValueStr(rowIndex, "sourceType"), porList, "flowTypeId")) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
                            return false;
                        } else {
                            // When the department drives source ids, all picked rows must share
                            // one virDeptId. For example, rows with virDeptId 4 and 7 give a
                            // two-row distinct table and are rejected, as is a null result.
                            SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
                            if (TradeUtil.useVirDeptSourceId(getBeId())) {
                                if (virDeptList == null || virDeptList.size() > 1) {
                                    MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.differentVirDept");
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // Remark commands have the form "add_<a>_<b>": the second and third underscore-separated
        // parts are passed to addRemark. A command with fewer than two underscores would fail on
        // splits[2].
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remexstkin"), "remexstkin", splits[2], getBeId());
        }
    }

    /**
     * Spreads a multi-row product lookup over the footer. The first product fills the edited line,
     * and each further product gets a new row from addRow. For example, three products picked on
     * row 5 fill row 5 plus two new rows.
     */
    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable) {
        SqlTable exstkint = getMainFooter();
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        int currentIndex = rowIndex;
        List<Integer> rowIndexs = ListLib.newList();
        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                boolean flag = getTableModel("exstkint").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                // If the table refuses a new row, that product is skipped and currentIndex keeps
                // its last value.
                if (!flag) {
                    continue;
                }
                currentIndex = eTable.getNewIndex();
            }
            // Every filled row index is collected so dual-unit defaults can be applied to all of
            // them after the loop.
            rowIndexs.add(currentIndex);
            exstkint.setValue(currentIndex, "sourceType", sourceType);
            exstkint.setValue(currentIndex, "proId", proList.getValue(i, "id"));
            exstkint.setValue(currentIndex, "unitId", proList.getValue(i, "stkPro.id.price.id"));
            exstkint.setValue(currentIndex, "useLotno", proList.getValue(i, "stkPro.id.proco.useLotno"));
            exstkint.setValue(currentIndex, "soleLotno", proList.getValue(i, "stkPro.id.proco.soleLotno"));
            exstkint.setValue(currentIndex, "inventoryItem", proList.getValue(i, "stkPro.id.proco.inventoryItem"));
            exstkint.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "stkPro.id.proco.dualUnitNeed"));
            exstkint.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "stkPro.id.proco.catchWeightNeed"));
            exstkint.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "stkPro.id.proco.catchWeightUnit"));
            // The product's own default location is used when it is non-zero; otherwise the header
            // location is used.
            if (proList.getLong(i, "stkPro.id.proco.locId.loc.id") != 0) {
                exstkint.setValue(currentIndex, "locId", proList.getValue(i, "stkPro.id.proco.locId.loc.id"));
            } else {
                exstkint.setValue(currentIndex, "locId", getMainData().getValue(1, "locId"));
            }
            setLookupShow(true, "stPro", proList, i, "");
            setLookupShow(true, "proUnit", proList, i, "stkPro.id.price.unitId.unit.");
            if (getUseLotno()) {
                // When lot numbers are on but the product is not lot-tracked or not an inventory
                // item, the entity's default lot number is assigned.
                if (!exstkint.getBoolean(currentIndex, "useLotno") || !exstkint.getBoolean(currentIndex, "inventoryItem")) {
                    exstkint.setValue(currentIndex, "lotNoId", TradeUtil.getdefaProLotno(getBeId()));
                }
            }
            exstkint.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
            exstkint.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", currentIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", currentIndex, i, true);
            // The lot and sub-footer key are generated only after the row fields are set, and the
            // table model then records the lookup row for this line.
            TradeBeanUtil.generateLOT(currentIndex, exstkint);
            MacUtil.genSubFooterkey(currentIndex, exstkint);
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
        }
        MacBeanUtil.assignDualUnit(getBeId(), exstkint, rowIndexs);
        // The whole footer is redrawn once, after all rows are written.
        MacWebUtil.reloadEditTable("mainFooter");
    }

    /**
     * Fills footer lines from source-document rows and fills the header from the matching source
     * header.
     */
    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
        if (lookupResult != null && lookupResult.size() > 0) {
            // "mainTable" holds source header rows. seek finds the one whose orderId equals the
            // first lookup row's orderId, and only that row is passed to assign_header.
            SqlTable mainTable = (SqlTable) getVariable("mainTable");
            int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
            String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
            assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");
            SqlTable exstkint = getMainFooter();
            EditTableModel tableModel = getTableModel("exstkint");
            // Points the edit table at the target row and fires a row update before any new rows
            // are added.
            eTable.setCellRowid(tableModel.getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());
            // The unit lookup type is read once and reused for every line.
            String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
            int currentIndex = rowIndex;
            List<Integer> rowIndexs = ListLib.newList();
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    // Extra lookup rows get new table rows as in load_pro_code; a refused addRow
                    // skips that row.
                    boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) {
                        continue;
                    }
                    currentIndex = eTable.getNewIndex();
                }
                rowIndexs.add(currentIndex);
                exstkint.setValue(currentIndex, "sourceType", sourceType);
                // loadOutQty marks the line as loaded from a source. Quantities are rounded to the
                // module's quantity decimals.
                exstkint.setValue(currentIndex, "loadOutQty", true);
                exstkint.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
                exstkint.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
                exstkint.setLong(currentIndex, "proId", lookupResult.getLong(i, "proId"));
                exstkint.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
                exstkint.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
                exstkint.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
                exstkint.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
                exstkint.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
                getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
                exstkint.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
                exstkint.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
                exstkint.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
                // These three flags are copied only if the lookup has those columns; otherwise the
                // line keeps whatever value it had.
                if (lookupResult.isFieldExist("dualUnitNeed")) {
                    exstkint.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
                }
                if (lookupResult.isFieldExist("catchWeightNeed")) {
                    exstkint.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
                }
                if (lookupResult.isFieldExist("catchWeightUnit")) {
                    exstkint.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
                }
                // Display labels for the source key, source transaction and unit lookups are
                // filled from lookup columns with the given prefixes.
                setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
                setLookupShow(true, getSourceTranLookupType(sourceType), lookupResult, i, "sor");
                setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
                TradeBeanUtil.generateLOT(currentIndex, exstkint);
                MacUtil.genSubFooterkey(currentIndex, exstkint);
                TradeBeanUtil.assignedLotnoFieldValue(exstkint, currentIndex, lookupResult, i);
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
            }
            // The whole table is refreshed only when checkFlowTypeId returns true for the current
            // flow type and the saved "srcModuleNames".
            if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(), ConvertLib.toString(getVariable("srcModuleNames")), exstkint)) {
                eTable.fireTableDataChanged();
            }
        }
    }
}
