/*
 * Drives the defective stock registration screen: it locks header fields, sets which footer cells
 * can be edited, and fills footer rows from product or quality-check lookups. Header values are
 * read from row 1 of the main data, and footer rows live in the "defstkregt" table. When the
 * virtual department or flow type changes and the footer already has data, valueChange saves the
 * old value in a view variable and opens a confirmation dialog. dialogCallback then either clears
 * the footer or puts the saved value back. The sourceId lookup branch saves a row index in a view
 * variable, and the qcfooter2 dialog callback reads it later, so that branch must run first.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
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

import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as "trdgDefStkReg" and view scoped, so values kept with setVariable stay available
 * across requests for as long as the same view is open.
 */
@ManagedBean(name = "trdgDefStkReg")
@ViewScoped
public class DefectiveStockRegBean extends MacCalcModuleBean {

    private static final long serialVersionUID = 1L;

    @Override
    public void afterCreated(ModuleAction action) {
        // The parent hook runs first, so prepareData sees the newly created record when it sets
        // which header fields are disabled.
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Field locking is refreshed only when the action carries a true status flag; a missing
        // flag counts as false, so the fields keep their current state.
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
        // The same chkload() result locks the flow type on its own, but it locks the virtual
        // department only when the business entity also uses the virtual department as a source
        // id.
        boolean isDisable = chkload();
        WebUtil.setDisabled(isDisable, getMTName() + "_flowTypeId");
        WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), getMTName() + "_virDeptId");
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);

        // New "defstkregt" rows take their defaults from header row 1. Only rows whose source type
        // is "pro" inherit the header location; every other row starts with location 0, and
        // newLotno always starts at 0.
        SqlTable footer = getEntity().getData(tableName);
        if ("defstkregt".equals(tableName)) {
            footer.setValue(rowIndex, "newLotno", 0);
            footer.setValue(rowIndex, "alocId", getMainData().getValue(1, "alocId"));

            if (footer.getString(rowIndex, "sourceType").equals("pro")) {
                footer.setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
            } else {
                footer.setValue(rowIndex, "locId", 0);
            }
        }
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        // The getFTName() emptiness check means no table matches when no footer table name is set;
        // in that case loadOutQty visibility is left to the parent.
        if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
            if (columnName.equals("loadOutQty")) {
                return false;
            }
        }
        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
            // Lot-control columns are read-only when the module does not use lot numbers. They are
            // also read-only when a product is chosen (proId not 0) that either lacks lot tracking
            // or is not an inventory item; for example, proId 5 with useLotno false locks them.
            // Rows with no product yet fall through to the later checks.
            if (isLotnoControlField(columnName)) {
                if (!getUseLotno()) {
                    return false;
                }
                if ((!getMainFooter().getBoolean(rowIndex, "useLotno")
                        || !getMainFooter().getBoolean(rowIndex, "inventoryItem"))
                        && getMainFooter().getLong(rowIndex, "proId") != 0L) {
                    return false;
                }
                // Quality-check rows ("qc") keep their lot, unit and location as loaded from the
                // source, so these columns are locked only for them. Other lot-control columns go
                // on to the parent's rule.
                if (isIn(columnName, "lotNoId", "lotno", "newLotno")) {
                    return !"qc".equals(getMainFooter().getString(rowIndex, "sourceType"));
                }
            } else if (isIn(columnName, "unitId", "locId")) {
                return !"qc".equals(getMainFooter().getString(rowIndex, "sourceType"));
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        String lookupType = event.getLookupAction().getLookupType();
        // Quality-check footer lookups of type "qcfooter2" are limited to products flagged as
        // inventory items.
        if ("qcfooter2".equals(lookupType)) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("qcfooter.proId.proco.inventoryItem", "=", "1"));
        }
        // Each location lookup is filtered by the row's other location: the alocId lookup uses
        // locId and the locId lookup uses alocId. This holds for footer cells, looked up by the
        // lookup row index, and for the header fields, which use row 1.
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

    public StParameter setLocParameter(StParameter param, Long locId) {
        // Passes the filtering to TradeBeanUtil and returns the parameter it gives back.
        return TradeBeanUtil.setLocParameter(param, locId);
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();

        // On OK with a non-empty "data" result, the selected quality-check rows are written into
        // the footer starting at the row saved earlier. The product user-defined update then runs,
        // and only the edit table is partly refreshed.
        if (isIn(dialogName, getFTName() + "_proId_qcfooter2")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                @SuppressWarnings("unchecked")
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                    // The row index comes from the "_rowIndex" view variable, which the sourceId
                    // branch of valueChange sets; it is converted to an Integer because view
                    // variables are stored as Objects.
                    assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);

                    MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                    MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
        } else if ("changeVirDept".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter(false);
                checkBsFlow("virDeptId");
            } else {
                getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
                WebUtil.update(getMTName() + "_virDeptId");
            }
        } else if ("changeFlowType".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                // After a YES, the footer is cleared with the false argument when the flow type is
                // 0, when it has no source modules, or when its source modules contain "pro^v^".
                // Otherwise the no-argument clearFooter() is used. Any other answer puts back the
                // saved flow type.
                long flowTypeId = getMainData().getLong(1, "flowTypeId");
                if (flowTypeId == 0L) {
                    clearFooter(false);
                } else {
                    String srcModules = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());
                    if (StringLib.isEmpty(srcModules) || srcModules.contains("pro^v^")) {
                        clearFooter(false);
                    } else {
                        clearFooter();
                    }
                }
            } else {
                getMainData().setLong(1, "flowTypeId", (Long) getVariable("oldFlowTypeId"));
                WebUtil.update(getMTName() + "_flowTypeId");
            }
        } else if (dialogName.startsWith("remdefstkreg_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remdefstkreg"), dialogName, dialog.getReturn().getResult());
            }
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if ((getMTName() + "_curId").equals(component.getId())) {
            setRateField();
        } else if ((getMTName() + "_virDeptId").equals(component.getId())) {

            // The old value is saved before any dialog opens, so that dialogCallback can restore
            // it if the user declines.
            setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
            // Confirmation is needed only when the department drives the source id and the footer
            // has rows. Otherwise the change takes effect at once, and the flow is checked before
            // prices are reloaded.
            if (TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
                askClearTableData("changeVirDept");
            } else {
                checkBsFlow("virDeptId");
                reload_price_pro();
            }

        } else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
            // A flow type change asks for confirmation whenever the footer has data, whatever the
            // business entity's settings are.
            setVariable("oldFlowTypeId", ((Long) vce.getOldValue()).longValue());
            if (hasTableData()) {
                askClearTableData("changeFlowType");
            } else {
                MacWebUtil.reloadEditTable("mainFooter");
            }
        } else if ((getMTName() + "_tDate").equals(component.getId())) {
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_locId").equals(component.getId())) {
            // The header location is copied only to non-qc rows that have no product or no
            // location yet. For example, a row with proId 0 gets the new value, while a row with
            // proId 7 and locId 3 keeps 3.
            SqlTable mFooter = getMainFooter();
            for (int i = 1; i <= mFooter.size(); i++) {
                if (!mFooter.getString(i, "sourceType").equals("qc")) {
                    if (mFooter.getLong(i, "proId") == 0L || mFooter.getLong(i, "locId") == 0L) {
                        mFooter.setValue(i, "locId", getMainData().getValue(1, "locId"));
                    }
                }
            }
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_alocId").equals(component.getId())) {
            // Unlike locId, the alternate location is also pushed into qc rows, under the same
            // no-product or no-location rule.
            SqlTable mFooter = getMainFooter();
            for (int i = 1; i <= mFooter.size(); i++) {
                if (mFooter.getLong(i, "proId") == 0L || mFooter.getLong(i, "alocId") == 0L) {
                    mFooter.setValue(i, "alocId", getMainData().getValue(1, "alocId"));
                }
            }
            MacWebUtil.reloadEditTable("mainFooter");
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            // The model maps the edited cell's row id to the row index that the SqlTable calls
            // use.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if ("mainFooter".equals(component.getId())) {
                if ("proId".equals(columnName)) {
                    // The row is cleared before the lookup result is applied, so an empty result
                    // leaves the row blank. The lookup type then picks the filler: "stPro" uses
                    // load_pro_code and "qcfooter2" uses assign_footer.
                    clearMainFooterInfo(rowIndex);
                    SqlTable proList = eTable.getLookupResult();
                    if (proList != null && proList.size() > 0) {
                        if (getVarProIdLookupType().equals("stPro")) {
                            load_pro_code(rowIndex, proList, eTable);
                        } else if (getVarProIdLookupType().equals("qcfooter2")) {
                            assign_footer(rowIndex, eTable, proList);
                        }
                    }
                } else if ("sourceId".equals(columnName)) {
                    SqlTable lookupList = eTable.getLookupResult();
                    if (lookupList != null && lookupList.size() > 0) {
                        String lookupType = getVarSourceIdLookupType();
                        if (isIn(lookupType, "multiqc")) {
                            // The flow type is read before assign_header, so the flag passed to
                            // askLoadingOption is true only when loading the header left the flow
                            // type unchanged.
                            long bsFlowType = getMainData().getLong(1, "flowTypeId");
                            assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
                            clearMainFooterInfo(rowIndex);

                            // The lookup list and the row index are kept in view variables, so
                            // that a later dialog step can fill rows at this position.
                            setVariable(getFTName() + "_sourceId_lookupList", lookupList);
                            setVariable(getFTName() + "_rowIndex", rowIndex);
                            askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"),
                                    bsFlowType == getMainData().getLong(1, "flowTypeId"));
                        }
                    } else {
                        // An empty sourceId lookup clears the row and also blanks the source lot.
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
            // Because && binds tighter than ||, the check covers two cases: a sourceId edit with a
            // "multiqc" lookup, or a proId edit with a "qcfooter2" lookup, both in "defstkregt".
            if ("defstkregt".equals(eTable.getTableName())
                    && (columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), "multiqc")
                    || columnName.equals("proId") && isIn(getVarProIdLookupType(), "qcfooter2"))) {
                SqlTable porList = eTable.getLookupResult();
                if (porList != null && porList.size() > 0) {
                    // A multi-row selection is rejected when its rows span more than one flow
                    // type.
                    if (BsFlowUtil.checkDuplicateFlowType(getModule(), getMainFooter().getValueStr(rowIndex, "sourceType"),
                            porList, "flowTypeId")) {
                        MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
                        return false;
                    }
                    // When departments drive the source id, every selected row must share one
                    // department; for example, rows with virDeptId 4, 4 and 9 give two distinct
                    // values and are rejected. A null distinct table is rejected as well.
                    SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
                    if (TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
                        MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.differentVirDept");
                        return false;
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

        // Commands look like "add_X_Y": splitting on "_" sends "X" and "Y" to addRemark, so the
        // command must have at least three parts.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remdefstkreg"), "remdefstkreg", splits[2], getBeId());
        }
    }

    /**
     * The first selected product fills the row being edited. Each further product asks the table
     * for a new row through an addRow event. If that event returns false, the product is skipped
     * and not counted. For example, three products picked on row 2 fill row 2 plus two new rows.
     */
    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable) {
        SqlTable defstkregt = getMainFooter();
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        int currentIndex = rowIndex;
        List<Integer> rowIndexs = ListLib.newList();
        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                boolean flag = getTableModel("defstkregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                currentIndex = eTable.getNewIndex();
            }
            // The filled row indexes are collected so that dual units can be assigned to all of
            // them at once after the loop.
            rowIndexs.add(currentIndex);

            defstkregt.setValue(currentIndex, "sourceType", sourceType);
            defstkregt.setValue(currentIndex, "proId", proList.getValue(i, "id"));
            defstkregt.setValue(currentIndex, "unitId", proList.getValue(i, "stkPro.id.price.id"));
            defstkregt.setValue(currentIndex, "useLotno", proList.getValue(i, "stkPro.id.proco.useLotno"));
            defstkregt.setValue(currentIndex, "soleLotno", proList.getValue(i, "stkPro.id.proco.soleLotno"));
            defstkregt.setValue(currentIndex, "inventoryItem", proList.getValue(i, "stkPro.id.proco.inventoryItem"));
            defstkregt.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "stkPro.id.proco.dualUnitNeed"));
            defstkregt.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "stkPro.id.proco.catchWeightNeed"));
            defstkregt.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "stkPro.id.proco.catchWeightUnit"));

            // The product's own default location wins when it is not 0; otherwise the row falls
            // back to the header location.
            if (proList.getLong(i, "stkPro.id.proco.locId.loc.id") != 0L) {
                defstkregt.setValue(currentIndex, "locId", proList.getValue(i, "stkPro.id.proco.locId.loc.id"));
            } else {
                defstkregt.setValue(currentIndex, "locId", getMainData().getValue(1, "locId"));
            }

            // These calls set the display values of the product and unit lookups from the selected
            // row; the unit fields are read under the "stkPro.id.price.unitId.unit." prefix.
            setLookupShow(true, "stPro", proList, i, "");
            setLookupShow(true, "proUnit", proList, i, "stkPro.id.price.unitId.unit.");

            // When the module tracks lots but this product is not lot-tracked or is not an
            // inventory item, the row gets the business entity's default lot so it is not left
            // empty.
            if (getUseLotno() && (!defstkregt.getBoolean(currentIndex, "useLotno")
                    || !defstkregt.getBoolean(currentIndex, "inventoryItem"))) {
                defstkregt.setValue(currentIndex, "lotNoId", TradeUtil.getdefaProLotno(getBeId()));
            }

            defstkregt.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
            defstkregt.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", currentIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", currentIndex, i, true);

            // The lot and sub-footer key are generated only after all the row's fields are set, so
            // both use the final values.
            TradeBeanUtil.generateLOT(currentIndex, defstkregt);
            MacUtil.genSubFooterkey(currentIndex, defstkregt);

            getTableModel(eTable.getTableName()).assignedLookupData(
                    eTable.getTableName(), currentIndex, proList, i);
        }

        MacBeanUtil.assignDualUnit(getBeId(), defstkregt, rowIndexs);

        MacWebUtil.reloadEditTable("mainFooter");
    }

    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
        if (lookupResult == null || lookupResult.size() <= 0) return;

        // The header is loaded from the "mainTable" view variable, using the row that matches the
        // first lookup row's orderId. Because of this, a multi-row result takes its header from
        // its first row only.
        SqlTable mainTable = (SqlTable) getVariable("mainTable");
        int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");

        SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");
        SqlTable defstkregt = getMainFooter();

        EditTableModel tableModel = getTableModel("defstkregt");
        // The edit table's current cell is moved to the target row, and that row is redrawn before
        // any new rows are added.
        eTable.setCellRowid(tableModel.getRowId(rowIndex));
        eTable.fireTableRowUpdate(eTable.getCellRowid());

        // The unit lookup type is read once and reused for every row.
        String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");

        int currentIndex = rowIndex;
        List<Integer> rowIndexs = ListLib.newList();
        for (int i = 1; i <= lookupResult.size(); i++) {
            if (i != 1) {
                boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                currentIndex = eTable.getNewIndex();
            }
            rowIndexs.add(currentIndex);

            defstkregt.setValue(currentIndex, "sourceType", sourceType);
            defstkregt.setValue(currentIndex, "loadOutQty", true);//fixed value= true
            defstkregt.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
            defstkregt.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
            defstkregt.setLong(currentIndex, "proId", lookupResult.getLong(i, "proId"));
            defstkregt.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
            // Quantities are rounded to the module's quantity decimals; with 2 decimals, an outQty
            // of 2.3456 becomes 2.35.
            defstkregt.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));

            defstkregt.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
            defstkregt.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));

            defstkregt.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
            // Descriptions are copied from a one-row copy of the current lookup row, which the
            // description helper takes as its source.
            getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
            defstkregt.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
            defstkregt.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
            defstkregt.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
            // These optional columns are copied only when the lookup result has them; otherwise
            // the row keeps its current value.
            if (lookupResult.isFieldExist("dualUnitNeed")) {
                defstkregt.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
            }
            if (lookupResult.isFieldExist("catchWeightNeed")) {
                defstkregt.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
            }
            if (lookupResult.isFieldExist("catchWeightUnit")) {
                defstkregt.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
            }

            setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
            setLookupShow(true, getSourceTranLookupType(sourceType), lookupResult, i, "sor");
            setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
            TradeBeanUtil.generateLOT(currentIndex, defstkregt);
            MacUtil.genSubFooterkey(currentIndex, defstkregt);
            getTableModel(eTable.getTableName()).assignedLookupData(
                    eTable.getTableName(), currentIndex, lookupResult, i);
            // Lot details are found in the "lotnoTable" view variable using the source row's
            // footerKey.
            TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(), lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable);
        }
        // The whole table is redrawn once after the loop, and only when the flow type check
        // returns true.
        if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(),
                ConvertLib.toString(getVariable("srcModuleNames")), defstkregt)) {
            eTable.fireTableDataChanged();
        }
    }

    @Override
    public void reload_price_one_pro(boolean reload, SqlTable mainFooter, int rowIndex, boolean loadUp, boolean loadDesc) {
        // The unit-price and description origins are read from controller variables and passed
        // straight to the price lookup.
        String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
        String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
        // Prices are fetched only when at least one flag is set. Unit prices are applied only when
        // the header rate is not 0 and either reload or loadUp is set, and descriptions are
        // applied when reload or loadDesc is set. For example, loadUp alone with rate 0 fetches
        // prices but changes nothing.
        if (reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(
                    0L,
                    MacPriceUtil.buildFooterTable(mainFooter, rowIndex), ucOrigin, descOrigin, "");

            if (priceList != null) {
                if (getMainData().getDouble(1, "rate") != 0.0 && (reload || loadUp)) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (reload || loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                }
            }
        }
    }

}
