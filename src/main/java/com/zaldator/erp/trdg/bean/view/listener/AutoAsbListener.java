/*
 * Adds auto-asb behaviour to a module view. Each main-footer row can own process rows and material
 * rows, which are kept in the entity's process and material footer tables, tied to that row by
 * footerKey; material rows are tied to a process row by ndFooterKey. One main-footer row is edited
 * at a time (editMainFooterIndex). Its rows are copied into the working tables showProcessFooter
 * and showMatFooter by resetShowProcessFooterTable, and written back by updateProcessFooterTable,
 * which has to run before the edited row changes and before saving. View callbacks and the inner
 * ActionListener load data from a BOM source through PapdUtil, rescale material quantities when
 * the row quantity changes, and keep lot fields consistent, using state shared through controller
 * variables.
 */
package com.zaldator.erp.trdg.bean.view.listener;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.IMacCalcDelegate;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.interfaces.ITradingHelper;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;
import com.zaldator.web.util.ModuleUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Serves both as the view listener and as the ITradingHelper that supplies decimals, business
 * entity, module and footer tables. Because it is Serializable, every field, including the working
 * tables and the price index, has to stay serializable too.
 */
public class AutoAsbListener implements ModuleViewListener, ITradingHelper, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Set once in controllerInitialized. Nearly every accessor goes through it, so no other method
     * works before that call.
     */
    ModuleController controller;

    /**
     * Working copy of the process rows that belong to the main-footer row at editMainFooterIndex.
     * initBomFooterTableStru creates it with the entity process footer's structure and also
     * publishes it as the view variable showProcessFooter.
     */
    protected SqlTable showProcessFooter;
    /**
     * Working copy of the material rows for the edited main-footer row. It has the material
     * footer's structure and is published as showMatFooter, and the matFooter edit table reads and
     * writes it.
     */
    protected SqlTable showMatFooter;
    /**
     * 1-based index of the main-footer row whose process panel is open. prepareData resets it to
     * 0, which means no row is being edited yet.
     */
    private int editMainFooterIndex;
    /**
     * Product unit ratio rows (ratioN, ratioD), collected by initPriceStru. The table only grows:
     * rows for newly seen products are appended to it.
     */
    private SqlTable myPriceTable;
    /**
     * Index over myPriceTable keyed "proId^v^priceId". It is rebuilt after every append so that
     * getRatioRec can seek a product and unit pair.
     */
    private ITableStaticIndex myPriceIndex;
    /**
     * Lookup type of the current BOM source, set by the btn_load action. Lookups and dialogs whose
     * name equals it are handled as BOM-source picks. It stays null until the first load.
     */
    private String sourceBomLookupType;

    /**
     * Stores the controller and attaches a separate ActionListener to the process, material and
     * main footer table models. Each listener keeps its own rowIndexList. The three models must
     * already be registered under the cawTableModel variable when this runs.
     */
    public void controllerInitialized(ViewController rootController) {
        controller = (ModuleController) rootController;
        getTableModel(getProcessFooterTableName()).addListener(new ActionListener());
        getTableModel(getMatFooterTableName()).addListener(new ActionListener());
        getTableModel(getFTName()).addListener(new ActionListener());
    }

    /**
     * Returns the delegate stored under the calcDelegate variable. It is used for unit and
     * dual-quantity conversions on material rows and for lot out-quantity recalculation.
     */
    public IMacCalcDelegate getCalcDelegate() {
        return (IMacCalcDelegate) getVariable("calcDelegate");
    }

    public void afterCreated(ModuleAction action) {
        prepareData(action);
    }

    /**
     * After a read, also builds the unit ratio index for the products already in the main footer,
     * so that later unit changes can find their ratios.
     */
    public void afterRead(ModuleAction action) {
        prepareData(action);
        initPriceStru(getMainFooter());
    }

    public void afterRefresh(ModuleAction action) {
        prepareData(action);
    }

    /**
     * Recomputes the autoAsb flag on every create, read and refresh. The flag is true only when
     * PapdUtil enables the business entity and accepts this module. When it is false the working
     * tables are not rebuilt and the processing below is skipped.
     */
    private void prepareData(ModuleAction action) {
        setVariable("autoAsb", PapdUtil.enablePapd(getBeId()) && PapdUtil.checkAutoAsbModule(getBeId(), getModule()));
        if (ConvertLib.toBoolean(getVariable("autoAsb"))) {
            GenCodeSetting gcs = ModuleUtil.getGenCodeSetting("asb");
            // When the asb code numbering only allows system assignment, the asbCode input is
            // disabled so the user cannot type a code.
            if (gcs != null && gcs.isSysAssignOnly()) {
                WebUtil.setDisabled(true, "asbCode");
            } else {
                WebUtil.setDisabled(false, "asbCode");
            }
            // Adds the lot columns to the material footer and the asbLotno column to the main
            // footer before the working tables are copied from their structures. The copies
            // therefore carry these columns too.
            prepareMatLotnoInfo(getBeId(), controller, getMatFooter(), null);
            prepareAsbLotnoInfo(getBeId(), getMainFooter());
            initBomFooterTableStru();
            creatPapdSourceOption();
            // Closes the process panel and clears the edited row, because the working tables were
            // just recreated empty.
            setVariable("isShowProcessFooter", false);
            editMainFooterIndex = 0;
            setVariable("isBomAppEnabled", isBomAppEnabled());
        }
    }

    /**
     * Returns the main footer table name from the mainFooterName variable, or "" when it is unset.
     * The empty string lets callers concatenate it into component ids and compare it without null
     * checks.
     */
    @Override
    public String getFTName() {
        if (!StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
            return ConvertLib.toString(controller.getVariable("mainFooterName"));
        } else {
            return "";
        }
    }

    /**
     * Null when no main footer name is configured.
     */
    @Override
    public SqlTable getMainFooter() {
        if (!StringLib.isEmpty(getFTName())) {
            return getEntity().getData(getFTName());
        }
        return null;
    }

    public String getMTName() {
        if (getEntity() == null) {
            return "";
        }
        return getEntity().getMainTableName();
    }

    @Override
    public SqlTable getMainData() {
        SqlEntity entity = getEntity();
        if (entity == null) {
            return null;
        }
        return entity.getMainData();
    }

    /**
     * Main table name of the module that the current BOM source type refers to. Returns "" when
     * that module is unknown. lookupParameter uses it to build field prefixes.
     */
    public String getSourceMainTableName() {
        String asbSourceType = getSourceBomType();
        Module module = CawGlobal.getModule(asbSourceType);
        if (module != null) {
            return module.getMainTable();
        }
        return "";
    }

    /**
     * Process footer table name declared in the source module's processFooter parameter, or ""
     * when the source module is unknown or lacks that parameter.
     */
    public String getSourceProcessTableName() {
        String asbSourceType = getSourceBomType();
        Module module = CawGlobal.getModule(asbSourceType);
        if (module != null && module.getParam().containsKey("processFooter")) {
            return ConvertLib.toString(module.getParam().get("processFooter"));
        }
        return "";
    }

    /**
     * Process footer table name from this module's processFooter parameter. Empty or missing
     * values give "".
     */
    public String getProcessFooterTableName() {
        String name = CawGlobal.getModule(getModule()).getParam().get("processFooter");
        if (!StringLib.isEmpty(name)) {
            return name;
        }
        return "";
    }

    /**
     * Material footer table name from this module's matFooter parameter, or "".
     */
    public String getMatFooterTableName() {
        String name = CawGlobal.getModule(getModule()).getParam().get("matFooter");
        if (!StringLib.isEmpty(name)) {
            return name;
        }
        return "";
    }

    public SqlTable getProcessFooter() {
        return getEntity().getData(getProcessFooterTableName());
    }

    public SqlTable getMatFooter() {
        return getEntity().getData(getMatFooterTableName());
    }

    @Override
    public String getModule() {
        return controller.getModule();
    }

    public SqlEntity getEntity() {
        return controller.getEntity();
    }

    @Override
    public void setVariable(final String key, final Serializable value) {
        controller.setVariable(key, value);
    }

    @Override
    public Serializable getVariable(final String key) {
        return controller.getVariable(key);
    }

    public Long getCoaSetId() {
        return MacUtil.getCoaSetId(getBeId());
    }

    public int getAmtDecimal() {
        return MacUtil.getAmtDecimal(getBeId());
    }

    public int getUpDecimal() {
        return TradeUtil.getUpDecimal(getBeId());
    }

    @Override
    public int getQtyDecimal() {
        return TradeUtil.getQtyDecimal(getBeId(), getModule());
    }

    @Override
    public int getDualQtyDecimal() {
        return TradeUtil.getDualQtyDecimal(getBeId(), getModule());
    }

    public int getUcDecimal() {
        return TradeUtil.getUcDecimal(getBeId());
    }

    public Long getDomCurId() {
        return MacUtil.getDomCurId(getBeId());
    }

    @Override
    public long getBeId() {
        return controller.getBeId();
    }

    /**
     * Table models stored by the view under cawTableModel, keyed by table name. Returns null when
     * the variable is not set, and getTableModel then also returns null.
     */
    public Map<String, EditTableModel> getEditTableModels() {
        Serializable tableModels = controller.getVariable("cawTableModel");
        if (tableModels == null) {
            return null;
        }
        return (Map<String, EditTableModel>) tableModels;
    }

    public EditTableModel getTableModel(final String tableName) {
        Map<String, EditTableModel> map = getEditTableModels();
        if (map == null) {
            return null;
        }
        return map.get(tableName);
    }

    /**
     * Runs just before the document is stored. It writes the open working tables back into the
     * entity and fills the currencies and the shared asb code. On save or save-as it can also
     * clear the asb links so that a copied document does not reuse them.
     */
    @Override
    public void beforeSave(ModuleAction action) {
        ModuleViewListener.super.beforeSave(action);
        // Without this step, edits still held only in showProcessFooter and showMatFooter would be
        // lost from the saved entity.
        if (ConvertLib.toBoolean(getVariable("isShowProcessFooter"))) {
            updateProcessFooterTable();
        }
        defaultAsbCur();
        refreshAllAsbCode();
        // primaryField, oldPrimaryKey and orgPrimaryKey are view variables set elsewhere.
        // Comparing them with the main table's current key decides whether this save creates a
        // record under a new key.
        String primaryField = ConvertLib.toString(getVariable("primaryField"));
        if (action.getActionType().equals(ModuleAction.ActionType.save) && controller != null && !StringLib.isEmpty(primaryField)) {
            String oldKey = ConvertLib.toString(controller.getVariable("oldPrimaryKey"));
            String orgKey = ConvertLib.toString(controller.getVariable("orgPrimaryKey"));
            String newKey = controller.getEntity().getMainData().getValueStr(1, primaryField);
            // Example: orgKey "A", oldKey "A", new key "B". Both tests differ, so the asb fields
            // are reset. If oldKey were already "B" nothing would be reset. With no orgKey, only a
            // difference between oldKey and the new key counts.
            if (!StringLib.isEmpty(orgKey) && !orgKey.equals(newKey) && !oldKey.equals(newKey)) {
                saveAsResetField();
            } else if (StringLib.isEmpty(orgKey) && !oldKey.equals(newKey)) {
                saveAsResetField();
            }
        } else if (action.getActionType().equals(ModuleAction.ActionType.saveAs)) {
            saveAsResetField();
        }
    }

    /**
     * Returns false to reject a value. asbRate must be above 0 and the main-footer asbQty must be
     * 0 or more. An asbLotno cell is rejected while its row has no product, and a typed lot number
     * that was not picked from the lookup is checked by validAsbLotnoInput.
     */
    public boolean validateValue(final ValidateEvent ve) {
        final UIComponent component = ve.getComponent();
        final Object value = ve.getNewValue();
        String id = component.getId();
        if ("asbRate".equals(id)) {
            return ConvertLib.toDouble(value) > 0;
        }
        if ((getFTName() + "_asbQty").equals(id)) {
            return ConvertLib.toDouble(value) >= 0;
        }
        if (component.getId().equals("mainFooter")) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex((EditTable) component);
            if (columnName.equals("asbLotno")) {
                if (getMainFooter().getLong(rowIndex, "proId") == 0)
                    return false;
                // A non-empty lookup result means the lot number was picked from existing lots.
                // Only free-typed values need the duplicate and length checks.
                SqlTable proList = eTable.getLookupResult();
                if (proList == null || proList.size() == 0) {
                    return validAsbLotnoInput(component, getBeId(), getMainData().getValueStr(1, "code"), getMainFooter(), rowIndex
                            , ConvertLib.toString(ve.getNewValue()));
                }
            }
        }
        return true;
    }

    /**
     * Routes field and cell changes when autoAsb is on. Header currency, customer and location
     * changes re-default the footer rows. Panel inputs update the shared asb variables. Cell edits
     * in the three footer tables update related rows and scale or load BOM data.
     */
    public void valueChange(ValueChangeEvent vce) {
        if (ConvertLib.toBoolean(getVariable("autoAsb"))) {
            UIComponent component = vce.getComponent();
            // Both a header currency change and a customer change refill asbCurId and asbRate on
            // rows whose currency or product is still empty.
            if ((getMTName() + "_curId").equals(component.getId())) {
                defaultAsbCur();
            } else if ((getMTName() + "_cusId").equals(component.getId())) {
                defaultAsbCur();
            } else if ((getMTName() + "_locId").equals(component.getId())) {
                // default the empty location of the material rows
                SqlTable mFooter = getMatFooter();
                for (int i = 1; i <= mFooter.size(); i++) {
                    if (mFooter.getLong(i, "locId") == 0) {
                        mFooter.setValue(i, "locId", getMainData().getValue(1, "locId"));
                    }
                }
                // The open material working copy is a separate table, so it needs the same default
                // location, and the matFooter edit table is reloaded to show it.
                if (ConvertLib.toBoolean(getVariable("isShowProcessFooter"))) {
                    SqlTable sFooter = showMatFooter;
                    for (int i = 1; i <= sFooter.size(); i++) {
                        if (sFooter.getLong(i, "locId") == 0) {
                            sFooter.setValue(i, "locId", getMainData().getValue(1, "locId"));
                        }
                    }
                    MacWebUtil.reloadEditTable("matFooter");
                }
            } else if ("asbCurId".equals(component.getId())) {
                // The previous asb currency is kept under oldAsbCurId before assign_asb_cur
                // recalculates asbRate for the new one.
                setVariable("oldAsbCurId", ConvertLib.toLong(vce.getOldValue()));
                assign_asb_cur();
            } else if ("asbSourceType".equals(component.getId())) {
                // When the source switches to bom while no BOM id is set for the edited row, the
                // effective BOM for that row's product is looked up so that btn_load can use it
                // directly.
                if (isBomAppEnabled() && getSourceBomType().equals("bom")
                        && ConvertLib.toLong(getVariable("asbBomId")) <= 0L
                        && editMainFooterIndex > 0) {
                    loadEffBom(editMainFooterIndex);
                }

                WebUtil.update("autoAsbHeadPanel");
            } else if ("asbCode".equals(component.getId())) {
                // Copies the asbCode entered in the panel to every main-footer row.
                refreshAllAsbCode(ConvertLib.toString(getVariable("asbCode")));
            } else if (component instanceof EditTable) {
                EditTable eTable = (EditTable) vce.getComponent();
                String tableName = eTable.getTableName();
                String columnName = eTable.getCellColumnName();
                EditTableModel tableModel = getTableModel(tableName);
                // The cell's rowid is converted to a 1-based row index through the table model,
                // and that index is used for all footer table access below.
                int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
                if ("mainFooter".equals(component.getId())) {
                    if (columnName.equals("asbLotno")) {
                        // A picked lot (non-empty lookup result) copies the lot fields from result
                        // row 1. An existing lot (asbNewLotno 0) keeps its st_id as asbLotNoId,
                        // while a new lot (1) drops the id and lot. A typed value clears the lot
                        // when empty and otherwise marks the row as a new lot.
                        SqlTable proList = eTable.getLookupResult();
                        if (proList != null && proList.size() > 0) {
                            int newLotNo = getMainFooter().getInteger(rowIndex, "asbNewLotno");
                            TradeBeanUtil.assignedLotnoFieldValue(getMainFooter(), rowIndex, proList, 1);

                            if (newLotNo == 0) {
                                getMainFooter().setValue(rowIndex, "asbLotNoId", proList.getValue(1, "st_id"));
                            } else if (newLotNo == 1) {
                                getMainFooter().setValue(rowIndex, "asbLotNoId", 0);
                                getMainFooter().setValue(rowIndex, "asbLotnoLot", "");
                            }
                        } else {
                            if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                                TradeBeanUtil.clearLotnoInfo(getMainFooter(), rowIndex);
                            } else {
                                if (getMainFooter().getInteger(rowIndex, "asbNewLotno") == 0) {
                                    getMainFooter().setValue(rowIndex, "asbLotNoId", 0);
                                }
                                getMainFooter().setValue(rowIndex, "asbNewLotno", 1);
                            }
                        }
                    } else if (columnName.equals("asbNewLotno")) {
                        // Switching between an existing and a new lot first resets the flag and
                        // the typed lot number, then stores the chosen flag value.
                        if (getMainFooter().isFieldExist("asbNewLotno")) {
                            getMainFooter().setValue(rowIndex, "asbNewLotno", 0);
                        }
                        if (getMainFooter().isFieldExist("asbLotno")) {
                            getMainFooter().setValue(rowIndex, "asbLotno", "");
                        }
                        getMainFooter().setValue(rowIndex, "asbNewLotno", vce.getNewValue());
                    } else if ("qty".equals(columnName)) {
                        // Editing qty mirrors it into asbQty when the two differ. The previous
                        // asbQty is saved as oldAsbQty so that change_base_qty can scale existing
                        // materials by the ratio. Rows with no sub data get their BOM loaded
                        // instead.
                        double oldAsbQty = getMainFooter().getValueNum(rowIndex, "asbQty");
                        if (oldAsbQty != getMainFooter().getValueNum(rowIndex, "qty")) {
                            setVariable("oldAsbQty", oldAsbQty);
                            getMainFooter().setValue(rowIndex, "asbQty", getMainFooter().getValue(rowIndex, "qty"));
                            if (hasSubFooterData(rowIndex)) {
                                // for change asbQty
                                change_base_qty(rowIndex);
                            } else {
                                // no detail yet: load the BOM for a valid asbQty
                                if (getMainFooter().getValueNum(rowIndex, "asbQty") > 0.0) {
                                    autoLoadBom(rowIndex);
                                    WebUtil.update("autoAsb");
                                }
                            }
                        }
                    } else if ("unitId".equals(columnName)) {
                        // After a unit change, the old asbQty is converted into the new unit with
                        // the product's unit ratios, so that change_base_qty scales materials only
                        // by a real quantity change.
                        double oldAsbQty = getMainFooter().getValueNum(rowIndex, "asbQty");
                        long oldUnitId = ConvertLib.toLong(vce.getOldValue());
                        long proId = getMainFooter().getLong(rowIndex, "proId");
                        long unitId = getMainFooter().getLong(rowIndex, "unitId");
                        if (proId > 0 && hasSubFooterData(rowIndex)) {

                            // getRatioRec returns 0 or less when no ratio row exists. The ratios
                            // then stay 1/1 and the quantity is left unchanged.
                            int oldRec = getRatioRec(proId, oldUnitId);
                            int ratio_n = 1;
                            int ratio_d = 1;
                            if (oldRec > 0) {
                                ratio_n = myPriceTable.getInteger(oldRec, "ratioN");
                                ratio_d = myPriceTable.getInteger(oldRec, "ratioD");
                            }

                            int newRec = getRatioRec(proId, unitId);
                            int ratio_n1 = 1;
                            int ratio_d1 = 1;
                            if (newRec > 0) {
                                ratio_n1 = myPriceTable.getInteger(newRec, "ratioN");
                                ratio_d1 = myPriceTable.getInteger(newRec, "ratioD");
                            }
                            // Example: oldAsbQty 2 in a unit with ratioN 12, ratioD 1, changed to
                            // a unit with ratioN 1, ratioD 1, gives 2*12/1*1/1 = 24, rounded to
                            // the quantity decimals. Materials are then scaled by the row's
                            // current asbQty over 24.
                            oldAsbQty = MathLib.round((oldAsbQty * ratio_n / ratio_d) * ratio_d1 / ratio_n1, getQtyDecimal());

                            setVariable("oldAsbQty", oldAsbQty);
                            change_base_qty(rowIndex);
                        }
                    } else if ("asbQty".equals(columnName)) {
                        // The old quantity and the row index are stored in variables. The
                        // changeAsbQty dialog callback later either clears this row's sub data or
                        // restores asbQty from them.
                        setVariable("oldAsbQty", ConvertLib.toDouble(vce.getOldValue()));
                        setVariable(getFTName() + "_rowIndex", rowIndex);
                        // A zero or negative asbQty cannot scale materials, so the user is asked
                        // whether to clear the existing process and material rows.
                        if (ConvertLib.toDouble(vce.getNewValue()) <= 0) {
                            // clear BOM
                            if (hasSubFooterData(rowIndex)) {
                                askClearSubTableData("changeAsbQty");
                            }
                        } else {
                            if (hasSubFooterData(rowIndex)) {
                                // for change asbQty
                                change_base_qty(rowIndex);
                            } else {
                                // no detail yet: load the BOM for a valid asbQty
                                if (getMainFooter().getValueNum(rowIndex, "asbQty") > 0.0) {
                                    autoLoadBom(rowIndex);
                                    WebUtil.update("autoAsb");
                                }
                            }
                        }
                    } else if ("dualQty".equals(columnName)) {
                        // Dual quantity changes rescale only the dualQty of existing materials,
                        // and only when the row already has sub data.
                        setVariable("oldDualQty", ConvertLib.toDouble(vce.getOldValue()));
                        setVariable(getFTName() + "_rowIndex", rowIndex);
                        if (hasSubFooterData(rowIndex)) {
                            change_base_dualQty(rowIndex);
                        }
                    } else if ("locId".equals(columnName)) {
                        // A new row location is passed to this row's material rows that have no
                        // product or no location. Rows with their own location keep it.
                        setVariable("mainFooterLocId", ConvertLib.toLong(vce.getNewValue()));
                        String footerKey = MacUtil.getFooterKey(getMainFooter(), rowIndex);
                        SqlTable mFooter = getMatFooter();
                        for (int i = 1; i <= mFooter.size(); i++) {
                            if (MacUtil.getFooterKey(mFooter, i).equals(footerKey)) {
                                if (mFooter.getLong(i, "proId") == 0
                                        || mFooter.getLong(i, "locId") == 0) {
                                    mFooter.setValue(i, "locId", ConvertLib.toLong(vce.getNewValue()));
                                }
                            }
                        }
                        // The working copy is updated only when it currently shows this same row.
                        if (ConvertLib.toBoolean(getVariable("isShowProcessFooter")) && editMainFooterIndex == rowIndex) {

                            SqlTable sFooter = showMatFooter;
                            for (int i = 1; i <= sFooter.size(); i++) {
                                if (sFooter.getLong(i, "proId") == 0
                                        || sFooter.getLong(i, "locId") == 0) {
                                    sFooter.setValue(i, "locId", ConvertLib.toLong(vce.getNewValue()));
                                }
                            }
                            MacWebUtil.reloadEditTable("matFooter");
                        }
                    } else if (MacUtil.isIn(columnName, "proId", "sourceType", "sourceId")) {
                        if (isBomAppEnabled()) {
                            getMainFooter().setValue(rowIndex, "asbBomId", 0);
                        }
                        setVariable("isShowProcessFooter", false);
                        WebUtil.update("autoAsb");
                    }
                } else if ("processFooter".equals(component.getId())) {
                    // A new process clears the row and deletes the materials under its old key,
                    // then fills the row from the lookup. Materials still pointing at the old
                    // process id are moved to the new process.
                    if (columnName.equals("processId")) {
                        long oldProcessId = ConvertLib.toLong(vce.getOldValue());
                        clearProcessFooterInfo(rowIndex);
                        SqlTable processList = eTable.getLookupResult();
                        if (processList != null && processList.size() > 0) {
                            load_process(rowIndex, processList, eTable);
                        }
                        replaceMatProcesId(rowIndex, oldProcessId);
                    } else if (MacUtil.isIn(columnName, "uc", "hour", "costUnitPer")) {

                        calc_process_pc(showProcessFooter, rowIndex);
                    }

                } else if ("matFooter".equals(component.getId())) {
                    // An empty lookup result means the product was cleared, so all material fields
                    // are reset. Otherwise the picked products are loaded, one row per product.
                    if (columnName.equals("proId")) {
                        SqlTable proList = eTable.getLookupResult();
                        if (proList == null || proList.size() == 0) {
                            clearMatFooterInfo(rowIndex);
                        } else {
                            load_mat_code(rowIndex, proList, eTable);
                        }
                    } else if (columnName.equals("processId")) {
                        // A changed process on a material row looks up the matching process row
                        // again, so that the material's ndFooterKey follows it.
                        reGenMatFooterNdFooterKey(showProcessFooter, showMatFooter, rowIndex);
                    } else if (MacUtil.isIn(columnName, "qtyNeed")) {
                        // A changed quantity refreshes the dual quantity from unitId and qtyNeed,
                        // then recomputes the material unit cost.
                        getCalcDelegate().refresh_dual_qty_field(showMatFooter, rowIndex
                                , "unitId"
                                , "qtyNeed"
                                , "dualUnitId"
                                , "dualQty");
                        calc_mat_matUc(showMatFooter, rowIndex);
                    } else if (MacUtil.isIn(columnName, "unitId")) {
                        long oldUnitId = ConvertLib.toLong(vce.getOldValue());
                        // A unit change converts qtyNeed from the old unit to the new one before
                        // the cost is recomputed.
                        getCalcDelegate().calc_qty_a_unit(showMatFooter, rowIndex, oldUnitId, false, "unitId", "qtyNeed");
                        calc_mat_matUc(showMatFooter, rowIndex);
                    } else if (MacUtil.isIn(columnName, "dualUnitId")) {
                        long oldDualUnitId = ConvertLib.toLong(vce.getOldValue());
                        getCalcDelegate().calc_qty_a_unit(showMatFooter, rowIndex, oldDualUnitId, true);
                    } else if (MacUtil.isIn(columnName, "uc")) {
                        calc_mat_matUc(showMatFooter, rowIndex);
                    } else if (columnName.equals("lotno")) {
                        // Same lot handling as asbLotno on the main footer, applied to the
                        // material working copy through lotno, newLotno and lotNoId.
                        SqlTable proList = eTable.getLookupResult();
                        if (proList != null && proList.size() > 0) {
                            int newLotNo = showMatFooter.getInteger(rowIndex, "newLotno");
                            TradeBeanUtil.assignedLotnoFieldValue(showMatFooter, rowIndex, proList, 1);
                            if (newLotNo == 0) {
                                showMatFooter.setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
                            } else if (newLotNo == 1) {
                                showMatFooter.setValue(rowIndex, "lotNoId", 0);
                                showMatFooter.setValue(rowIndex, "lotnoLot", "");
                            }
                        } else {
                            if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                                TradeBeanUtil.clearLotnoInfo(showMatFooter, rowIndex);
                            } else {
                                if (showMatFooter.getInteger(rowIndex, "newLotno") == 0) {
                                    showMatFooter.setValue(rowIndex, "lotNoId", 0);
                                }
                                showMatFooter.setValue(rowIndex, "newLotno", 1);
                            }
                        }
                    } else if (columnName.equals("newLotno")) {
                        TradeBeanUtil.clearLotnoInfo(showMatFooter, rowIndex);
                        showMatFooter.setValue(rowIndex, "newLotno", vce.getNewValue());
                    }
                }
            }
        }
    }

    /**
     * Adds filter conditions and parameters to lookups opened from the auto-asb components.
     * Material lookups are limited to valid prices, units and lots. Process lookups get date and
     * product context. BOM source, approved BOM and flow type lookups are limited to records that
     * fit this document.
     */
    public void lookupParameter(final LookupDecorateEvent event) {
        if (ConvertLib.toBoolean(getVariable("autoAsb"))) {
            StParameter param = (StParameter) event.getSource();
            List<FormatCond> appendConds = param.getAppendConds();
            String compId = event.getComponentId();

            if ("matFooter".equals(compId)) {
                int index = event.getLookupAction().getRowIndex();
                String columnName = event.getLookupAction().getFrom();
                if ("proId".equals(columnName)) {
                    // The edited row's own product is excluded from its material list. Only
                    // products with a price for their unit that is in effect on the document date
                    // remain. The current date is used when tDate is empty.
                    appendConds.add(ErpQueryUtil.simpleCond("id", "<>", getMainFooter().getValueStr(editMainFooterIndex, "proId")));
                    String tDate = getMainData().getValueStr(1, "tDate");
                    if (StringLib.isEmpty(tDate)) {
                        tDate = DateLib.dateToString(DateLib.getCurDate());
                    }
                    appendConds.add(ErpQueryUtil.simpleCond("#oemPro#.unitId = #oemPro.id.price#.unitId"));
                    appendConds.add(ErpQueryUtil.simpleCond("oemPro.id.price.effDate", "<=", tDate));
                    appendConds.add(ErpQueryUtil.simpleCond("oemPro.id.price.endDate", ">=", tDate));
                } else if ("processId".equals(columnName)) {
                    // Builds a comma list of the process ids in the working copy. For example,
                    // rows 5 and 7 give "5,7," and then "5,7" after the trailing comma is cut.
                    String idList = "";
                    for (int i = 1; i <= showProcessFooter.size(); i++) {
                        idList = idList + showProcessFooter.getLong(i, "processId") + ",";
                    }

                    // With no process rows the list is empty, and the condition 1 = 2 makes the
                    // lookup return nothing.
                    if (idList.length() == 0) {
                        appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
                    } else {
                        appendConds.add(ErpQueryUtil.simpleCond("id", "in", idList.substring(0, idList.length() - 1)));
                    }
                } else if ("unitId".equals(columnName)) {
                    // Unit choices are limited to non-expired units of the row's product that are
                    // in effect on the document date.
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=", showMatFooter.getLong(index, "proId") + ""));
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));
                    String tDate = getMainData().getValueStr(1, "tDate");
                    if (StringLib.isEmpty(tDate)) {
                        tDate = DateLib.dateToString(DateLib.getCurDate());
                    }
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));

                } else if (columnName.equals("dualUnitId") && event.getLookupAction().getLookupType().equals("proDualUnit")) {
                    TradeBeanUtil.addDualUnitParameter(param, showMatFooter, index);
                } else if (event.getStSearch().equals("lotcost")) {
                    appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                    appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "system"));
                    appendConds.add(ErpQueryUtil.simpleCond("proId", "=", showMatFooter.getValueStr(index, "proId")));
                    param.addParam("locId", 0L);
                    if (!TradeUtil.checkUseLotnoAttr(getBeId(), "soleLotno") && !showMatFooter.getBoolean(index, "soleLotno")) {
                        event.getLookupAction().setLookupType("lotcostDup");
                        param.setStSearch("lotcostDup");
                        param.setFormat(null);
                    }

                    // With lots kept per virtual department, only lots that have stock movements
                    // in the header's virDeptId are shown.
                    if (TradeUtil.useVirDeptLotno(getBeId()) && getMainData().isFieldExist("virDeptId")) {
                        appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = " + getMainData().getLong(1, "virDeptId") + ")"));
                    }

                    // showLotnowpos keeps only lots whose calc_locstklvl for this document, date
                    // and product is non-zero.
                    if (ConvertLib.toBoolean(getVariable("showLotnowpos"))) {
                        FormatCond cond = new FormatCond();
                        cond.setCondString("calc_locstklvl(" + getBeId() + ", '" + getModule() + "', " + getMainData().getValueStr(1, "id") + ", '" + getMainData().getValueStr(1, "tDate") + "', 0, " + showMatFooter.getValueStr(index, "proId") + ",  #lotcost#.id) != 0");
                        appendConds.add(cond);
                    }
                }
            } else if ("processFooter".equals(compId)) {
                String columnName = event.getLookupAction().getFrom();
                if ("processId".equals(columnName)) {
                    // The process lookup receives the date and the edited row's product and unit,
                    // with reCalcUc set, so that it can return unit costs for them.
                    param.getParams().put("reCalcUc", true);
                    param.getParams().put("tDate", getMainData().getValueStr(1, "tDate"));
                    param.getParams().put("proId", getMainFooter().getLong(editMainFooterIndex, "proId"));
                    param.getParams().put("unitId", getMainFooter().getLong(editMainFooterIndex, "unitId"));
                }
            } else if (sourceBomLookupType != null && sourceBomLookupType.equals(event.getLookupAction().getLookupType())) {
                event.getLookupAction().setBeId(getBeId());
                String tDate = getMainData().getValueStr(1, "tDate");
                if (StringLib.isEmpty(tDate)) {
                    tDate = DateLib.dateToString(DateLib.getCurDate());
                }
                // bomOem sources are filtered by date and parent product. Other sources are
                // filtered through the source main table, e.g. prefix "type.hId.table." plus
                // tDate, cusId, status Y and optionally virDeptId, and only lines of the same
                // product that have process rows are kept.
                if (MacUtil.isIn(sourceBomLookupType, "bomOem")) {
                    appendConds.add(ErpQueryUtil.simpleCond(sourceBomLookupType + ".tDate", "<=", tDate));
                    appendConds.add(ErpQueryUtil.simpleCond(sourceBomLookupType + ".pproId", "=", getMainFooter().getValueStr(editMainFooterIndex, "proId")));
                } else {
                    String mainPrefix = sourceBomLookupType + ".hId." + getSourceMainTableName() + ".";
                    appendConds.add(ErpQueryUtil.simpleCond(mainPrefix + "tDate", "<=", tDate));
                    appendConds.add(ErpQueryUtil.simpleCond(mainPrefix + "cusId", "=", getMainData().getValueStr(1, "cusId")));
                    appendConds.add(ErpQueryUtil.simpleCond(mainPrefix + "status", "=", "Y"));
                    if (TradeUtil.useVirDeptSourceId(getBeId())) {
                        appendConds.add(ErpQueryUtil.simpleCond(mainPrefix + "virDeptId", "=", getMainData().getValueStr(1, "virDeptId")));
                    }
                    appendConds.add(ErpQueryUtil.simpleCond(sourceBomLookupType + ".proId", "=", getMainFooter().getValueStr(editMainFooterIndex, "proId")));
                    appendConds.add(ErpQueryUtil.simpleCond(" exists (select 1 from " + getSourceProcessTableName() + " where " + getSourceProcessTableName()
                            + ".hId = #" + sourceBomLookupType + "#.hId and " + getSourceProcessTableName() + ".footerKey = #" + sourceBomLookupType + "#.footerKey)"));
                    //add for not fetching cur BOM.
                    if (getModule().equals(getSourceBomType())) {
                        appendConds.add(ErpQueryUtil.simpleCond(mainPrefix + "id", "!=", getMainData().getValueStr(1, "id")));
                    }
                }
            } else if ("approvedCBom".equals(event.getLookupAction().getLookupType())) {
                event.getLookupAction().setBeId(getBeId());
                String tDate = getMainData().getValueStr(1, "tDate");
                if (StringLib.isEmpty(tDate)) {
                    tDate = DateLib.dateToString(DateLib.getCurDate());
                }
                // Approved BOMs are limited to those dated on or before the document date for the
                // edited row's product.
                appendConds.add(ErpQueryUtil.simpleCond("cmainbom.tDate", "<=", tDate));
                appendConds.add(ErpQueryUtil.simpleCond("cmainbom.pproId", "=", getMainFooter().getValueStr(editMainFooterIndex, "proId")));
            } else if ("approvedBsFLowType".equals(event.getLookupAction().getLookupType()) && compId.equals("asbFlowTypeId")) {
                // Flow types are offered when a bsflow links them to asb as target or source. When
                // "pro" is among asb's sources, flow types with no bsflow at all are also offered.
                // All the chk flags must be 0.
                String tarModule = "asb";
                boolean hasProSource = false;
                SqlTable setting = TradeUtil.getTradeModuleSetting(getBeId(), tarModule);
                String sourceList = "";
                if (setting != null && setting.size() > 0) {
                    sourceList = setting.getValueStr(1, "sourceList");
                }

                // The source list comes from the asb trade module setting first. When that setting
                // is empty, the business flow's passing source types are used instead.
                if (StringLib.isEmpty(sourceList)) {
                    sourceList = getSourceListStr("asb");
                }

                String[] codeList_ = sourceList.split(",");
                for (String code : codeList_) {
                    // Stops at the first code equal to "pro". hasProSource is true only when the
                    // loop ended on such a code.
                    hasProSource = code.equals("pro");
                    if (hasProSource) {
                        break;
                    }
                }

                String condStr = " (exists (select 1 from bsflow where bsflow.hId = #bsFLowType#.id and (bsflow.tarModuleName = '" + tarModule+ "'  or bsflow.srcModuleName = '" + tarModule+ "')) "
                        + (hasProSource ? "or not exists(select 1 from bsflow where bsflow.hId = #bsFLowType#.id)" : "")
                        + ")";

                appendConds.add(MacUtil.simpleCond(condStr));
                appendConds.add(MacUtil.simpleCond("chkBe", "=", "0"));
                appendConds.add(MacUtil.simpleCond("chkCus", "=", "0"));
                appendConds.add(MacUtil.simpleCond("chkVen", "=", "0"));
                appendConds.add(MacUtil.simpleCond("chkDocType", "=", "0"));
                appendConds.add(MacUtil.simpleCond("chkStaff", "=", "0"));
                appendConds.add(MacUtil.simpleCond("chkDept", "=", "0"));
                appendConds.add(MacUtil.simpleCond("chkVirDept", "=", "0"));
            }
        }
    }

    /**
     * Handles toolbar and table-button commands. beChange and viewMatLocLvl work even without
     * autoAsb. btn_load opens or applies the BOM source. processBtn and matBtn drive the process
     * and material panels, and lot or catch-weight buttons record the row's quantity before their
     * dialog opens.
     */
    public void actionPerformed(final ViewActionEvent vae) {
        String command = vae.getActionCommand();
        if ("beChange".equals(command)) {
            setVariable("isShowProcessFooter", false);
        } else if (command.equals("viewMatLocLvl") && vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            TradeWebUtil.view_sub_table_location_stock_level(eTable, getMatFooterTableName(), showMatFooter, rowIndex);
        } else if (ConvertLib.toBoolean(getVariable("autoAsb"))) {
            // With the BOM app on, a bom source and an asbBomId already known, the BOM is loaded
            // at once. Otherwise the source lookup dialog opens, and dialogCallback handles its
            // result because the dialog carries the lookup type as its name.
            if ("btn_load".equals(command)) {
                String soueceBomType = getSourceBomType();
                if (!soueceBomType.isEmpty()) {
                    sourceBomLookupType = getSourceBomLookupType();
                    if (isBomAppEnabled() && ConvertLib.toString(soueceBomType).equals("bom")
                            && ConvertLib.toLong(getVariable("asbBomId")) > 0L) {
                        load_papd_data(ConvertLib.toLong(getVariable("asbBomId")), soueceBomType);
                    } else if (!sourceBomLookupType.isEmpty()) {
                        MacWebUtil.browseData(sourceBomLookupType, false, sourceBomLookupType);
                    }
                }
            } else if (vae.getComponent() instanceof EditTable) {
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                if ("processBtn".equals(command)) {
                    SqlTable footer = getMainFooter();
                    // Opening the process panel needs a product on the row. Without one, only a
                    // message is shown.
                    if (footer.getLong(rowIndex, "proId") == 0) {
                        WebUtil.showMessage(CawGlobal.getMess("ce01_core.proEmptyInput"));
                        return;
                    }

                    // update last processFooter
                    if (editMainFooterIndex != rowIndex && ConvertLib.toBoolean(getVariable("isShowProcessFooter"))) {
                        updateProcessFooterTable();
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(editMainFooterIndex));
                    }

                    // Clicking the open row again writes it back and closes the panel. Any other
                    // click opens the clicked row and reloads the working tables for it.
                    if (editMainFooterIndex == rowIndex && ConvertLib.toBoolean(getVariable("isShowProcessFooter"))) {
                        // click self
                        updateProcessFooterTable();
                        setVariable("isShowProcessFooter", false);
                    } else {
                        // click new or not opened
                        setVariable("isShowProcessFooter", true);
                        editMainFooterIndex = rowIndex;
                        resetShowProcessFooterTable();
                    }
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                    WebUtil.update("autoAsb");
                    // Resets the remembered process row to 1, so that new material rows default to
                    // the first process of the newly shown row.
                    setVariable("last_click_matBtn_row", 1);
                } else if ("matBtn".equals(command)) {
                    // Remembers the clicked process row, finds the first material row with that
                    // process and assigns this process to blank material rows. The material table
                    // is then reloaded with focus on the found row, or on row 0 when none was
                    // found.
                    SqlTable mat = showMatFooter;
                    setVariable("last_click_matBtn_row", rowIndex);

                    long processId = showProcessFooter.getLong(rowIndex, "processId");
                    int matRec = 0;
                    boolean hasFind = false;
                    for (int i = 1; i <= mat.size(); i++) {
                        if (!hasFind && mat.getLong(i, "processId") == processId) {
                            matRec = i;
                            hasFind = true;
                        }

                        if (mat.getLong(i, "proId") <= 0) {
                            defaultMatProcessFields(mat, i);
                        }
                    }

                    MacWebUtil.reloadEditTable("matFooter");
                    MacWebUtil.focusEditTableCell("matFooter", matRec, "processId");
                } else if (MacUtil.isIn(command, "lotNoTable", "catchWeight")
                        && ((EditTable) vae.getComponent()).getTableName().equals(getFTName())) {
                    setVariable("oldFooterQty", getMainFooter().getDouble(rowIndex, "qty"));
                }
            }
        }
    }

    /**
     * Handles dialogs opened by this listener when autoAsb is on: the currency-change
     * confirmation, the BOM source lookup, the changeAsbQty confirmation and the lot or
     * catch-weight tables.
     */
    public void dialogCallback(ViewActionEvent vae) {
        if (ConvertLib.toBoolean(getVariable("autoAsb"))) {
            CawDialog dialog = (CawDialog) vae.getSource();
            String dialogName = dialog.getDialogName();
            if ("changeCur".equals(dialogName)) {
                if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                    defaultAsbCur();
                }
            } else if (sourceBomLookupType != null && sourceBomLookupType.equals(dialog.getDialogName())) {
                if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                    // The picked record's id is used as the source id for the current source BOM
                    // type.
                    JSONObject lookupResult = (JSONObject) dialog.getReturn().getResult();
                    load_papd_data(lookupResult.getLong("id"), getSourceBomType());
                }
            } else if ("changeAsbQty".equals(dialogName)) {
                // The row index and the old quantity were stored when asbQty was edited. Yes
                // removes the row's process and material data; any other answer puts the old
                // asbQty back.
                int rowIndex = ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex"));
                if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                    clearMainFooterInfo(MacUtil.getFooterKey(getMainFooter(), rowIndex));
                } else {
                    //rollback the asbQty
                    getMainFooter().setValue(rowIndex, "asbQty", ConvertLib.toDouble(getVariable("oldAsbQty")));
                }
                MacWebUtil.reloadEditTable(getFTName());
            } else if (MacUtil.isIn(dialogName, "lotNoTable", "catchWeightTable")) {
                if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                    Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                    String compId = ConvertLib.toString(retMap.get("compId"));
                    String footerName = ConvertLib.toString(retMap.get("footerName"));
                    String subFooterKey = dialogName.equals("catchWeightTable") ? "catchWeightName" : "lotnoName";
                    String subFooterTableName = dialogName.equals("catchWeightTable") ? getCwName() : getLTName();
                    String lotnoName = ConvertLib.toString(retMap.get(subFooterKey));
                    // The result is handled only when it belongs to this view's lot or
                    // catch-weight table and to the main footer. Other callers of the same dialog
                    // are ignored.
                    if (!lotnoName.equals(subFooterTableName) || !footerName.equals(getFTName())) {
                        return;
                    }
                    SqlTable footerTable = getEntity().getData(footerName);
                    SqlTable lotnoTable = getEntity().getData(lotnoName);
                    if (StringLib.isEmpty(compId) || lotnoTable == null || footerTable == null) {
                        return;
                    }

                    int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
                    double oldFooterQty = ConvertLib.toDouble(getVariable("oldFooterQty"));
                    double qty = footerTable.getValueNum(rowIndex, "qty");
                    // Quantities are compared after rounding to the quantity decimals. Only a real
                    // change mirrors qty into asbQty and then scales or loads the BOM, as the qty
                    // cell edit does.
                    if (MathLib.round(qty, getQtyDecimal()) != MathLib.round(oldFooterQty, getQtyDecimal())) {
                        double oldAsbQty = footerTable.getValueNum(rowIndex, "asbQty");
                        if (oldAsbQty != qty) {
                            setVariable("oldAsbQty", oldAsbQty);
                            footerTable.setValue(rowIndex, "asbQty", footerTable.getValue(rowIndex, "qty"));
                            if (hasSubFooterData(rowIndex)) {
                                // for change asbQty
                                change_base_qty(rowIndex);
                            } else {
                                // no detail yet: load the BOM for a valid asbQty
                                if (footerTable.getValueNum(rowIndex, "asbQty") > 0.0) {
                                    autoLoadBom(rowIndex);
                                    WebUtil.update("autoAsb");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the key of the row that is about to be deleted, because once afterFooterDelete runs
     * the row can no longer be read. Returns true so that the deletion goes ahead.
     */
    private boolean beforeFooterDelete(final String tableName, final int rowIndex) {
        if (tableName.equals(getFTName())) {
            // save the deleteTableData;
            setVariable(tableName + "_footerKey", MacUtil.getFooterKey(getMainFooter(), rowIndex));

        } else if (tableName.equals(getProcessFooterTableName())) {
            //save the deleteTableData;
            setVariable(tableName + "_ndFooterKey", MacUtil.getNdFooterKey(showProcessFooter, rowIndex));
        }
        return true;
    }

    /**
     * After a main-footer row is deleted, its process and material rows are removed by the saved
     * footerKey. A deleted process row takes its materials with it by ndFooterKey. A material
     * deletion only refreshes the process table, so that its button style follows.
     */
    private void afterFooterDelete(final String tableName) {
        if (tableName.equals(getFTName())) {
            if (getVariable(tableName + "_footerKey") != null) {
                clearMainFooterInfo(ConvertLib.toString(getVariable(tableName + "_footerKey")));
            }
        } else if (tableName.equals(getProcessFooterTableName())) {
            if (getVariable(tableName + "_ndFooterKey") != null) {
                clearProcessFooterInfo(ConvertLib.toString(getVariable(tableName + "_ndFooterKey")));
            }
        } else if (tableName.equals(getMatFooterTableName())) {
            MacWebUtil.reloadEditTable("processFooter");
        }
    }

    /**
     * New rows in the process or material edit tables get their keys, parent product and defaults
     * from the currently edited main-footer row.
     */
    private void footerDefault(final String tableName, final int rowIndex) {
        if (ConvertLib.toBoolean(getVariable("autoAsb"))) {
            if (getProcessFooterTableName().equals(tableName)) {
                processFooterDefault(showProcessFooter, rowIndex);
            } else if (getMatFooterTableName().equals(tableName)) {
                matFooterDefault(showMatFooter, rowIndex);
            }
        }
    }

    /**
     * Lot fields on material rows lock when the product is set but is not lot-tracked or not an
     * inventory item. newLotno and lotno stay editable, and other lot fields open only for new
     * lots (newLotno 1). The processBtn needs a product and a positive asbQty, and hour and
     * timeUnit are editable only with cost basis "cu".
     */
    private boolean footerCellEditable(final String tableName, final int rowIndex, final String columnName) {
        if (!StringLib.isEmpty(getMatFooterTableName()) && tableName.equals(getMatFooterTableName())) {
            if (isLotnoControlField(columnName)) {
                if ((!showMatFooter.getBoolean(rowIndex, "useLotno") || !showMatFooter.getBoolean(rowIndex, "inventoryItem"))
                        && showMatFooter.getLong(rowIndex, "proId") != 0) {
                    return false;
                }

                if (MacUtil.isIn(columnName, "newLotno")) {
                    return true;
                } else if (MacUtil.isIn(columnName, "lotno")) {
                    return true;
                } else if (!MacUtil.isIn(columnName, "lotno")) {
                    return showMatFooter.getInteger(rowIndex, "newLotno") == 1;
                }

                if (MacUtil.isIn(columnName, "dualQty", "dualUnitId")) {
                    return showMatFooter.getBoolean(rowIndex, "dualUnitNeed");
                }
            }
        } else if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
            if ("asbLotno".equals(columnName)) {
                if ((!getMainFooter().getBoolean(rowIndex, "useLotno") || !getMainFooter().getBoolean(rowIndex, "inventoryItem"))
                        && getMainFooter().getLong(rowIndex, "proId") != 0) {
                    return false;
                }
            } else if ("processBtn".equals(columnName)) {
                return getMainFooter().getLong(rowIndex, "proId") > 0 && getMainFooter().getValueNum(rowIndex, "asbQty") > 0;
            }
        } else if (tableName.equals(getProcessFooterTableName())) {
            if ("matBtn".equals(columnName)) {
                return showProcessFooter.getLong(rowIndex, "processId") > 0;
            } else if (MacUtil.isIn(columnName, "hour", "timeUnit")) {
                return showProcessFooter.getValueStr(rowIndex, "costUnitPer").equals("cu");
            }
        }
        return true;
    }

    /**
     * Material lot columns show only when lot numbers are enabled for the entity and the asb
     * inventory module. Each attribute column follows its "use" setting, e.g. lotnoTextAttr1
     * checks useTextAttr1. Auto-asb columns on the main footer show only with autoAsb, and
     * asbLotno also needs lot numbers on.
     */
    private boolean footerCellVisible(final String tableName, final String columnName) {
        if (!StringLib.isEmpty(getMatFooterTableName()) && tableName.equals(getMatFooterTableName())) {
            if (isLotnoControlField(columnName)) {
                if (showMatFooter != null && TradeUtil.getUseLotno(getBeId()) &&
                        TradeUtil.checkInventoryModule(getBeId(), "asb")) {
                    if (MacUtil.isIn(columnName, "newLotno", "lotno")) {
                        return true;
                    } else if (columnName.equals("lotnoLot")) {
                        return TradeUtil.checkUseLotnoLot(getBeId());
                    } else if (columnName.equals("lotnoExpDate")) {
                        return TradeUtil.checkUseLotnoExpDate(getBeId());
                    }
                    if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                        return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
                    }
                    return false;
                } else {
                    return false;
                }
            }
        } else if (!StringLib.isEmpty(getFTName()) && getMainFooter() != null && tableName.equals(getFTName())) {
            // asb
            if (MacUtil.isIn(columnName, "processBtn", "asbId", "asbLotNoId", "asbLotno", "asbQty")) {
                if ("asbLotno".equals(columnName) && (getMainFooter() == null ||
                        !TradeUtil.getUseLotno(getBeId()) ||
                        !TradeUtil.checkInventoryModule(getBeId(), "asb"))) {
                    return false;
                }
                return ConvertLib.toBoolean(getVariable("autoAsb"));
            }
        }
        return true;
    }

    /**
     * Bridges the edit-table callbacks to the outer listener. One instance is attached to each of
     * the three footer table models.
     */
    class ActionListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = 1L;

        public boolean beforeAction(TableAction action) {
            final EditTable table = action.getEditTable();
            // Only row deletion is intercepted before it happens, so that the row's key can be
            // saved.
            if (TableAction.ActionType.delRow.equals(action.getActionType())) {
                return beforeFooterDelete(table.getTableName(), table.getCellRow());
            }
            return true;
        }

        public void afterAction(TableAction action) {
            final EditTable table = action.getEditTable();
            if (TableAction.ActionType.addRow.equals(action.getActionType()) || TableAction.ActionType.addBeforeRow.equals(action.getActionType())) {
                footerDefault(table.getTableName(), table.getNewIndex());
            } else if (TableAction.ActionType.delRow.equals(action.getActionType())) {
                afterFooterDelete(table.getTableName());
            } else if (TableAction.ActionType.dupRow.equals(action.getActionType())) {
                if (table.getTableName().equals(getMatFooterTableName())) {
                    generateSubTableLot(showMatFooter, getMatFooter(), table.getNewIndex());
                }
            }
        }

        public boolean isCellEditable(final String tableName, final int rowIndex, final String columnName) {
            return footerCellEditable(tableName, rowIndex, columnName);
        }

        public boolean isCellVisible(final String tableName, final String columnName) {
            return footerCellVisible(tableName, columnName);
        }

        /**
         * Target rows collected across one multi-row lookup assignment. Their BOMs are loaded
         * together once the last lookup row arrives.
         */
        List<Integer> rowIndexList = ListLib.newList();

        /**
         * Called once per lookup result row with rowIndex counting 1..size. Example: picking three
         * products calls it with 1, 2 and 3. Call 1 resets the list and clears the first target's
         * sub rows, each call records its target when asbQty is positive, and call 3 loads the
         * BOMs for all recorded targets at once.
         */
        public void assignedLookupData(final String tableName, final int tarIndex,
                                       final SqlTable lookupResult, final int rowIndex) {
            if (ConvertLib.toBoolean(getVariable("autoAsb"))
                    && tableName.equals(getFTName())) {
                getMainFooter().setValue(tarIndex, "asbQty", getMainFooter().getValue(tarIndex, "qty"));

                // default process and mat
                boolean curRowShowProcess = ConvertLib.toBoolean(getVariable("isShowProcessFooter"))
                        && editMainFooterIndex == tarIndex;

                // If the target is the row shown in the panel, the panel's variables are written
                // into the row before its BOM data is replaced.
                if (curRowShowProcess) {
                    updateProcessFooterVar();
                }

                if (rowIndex == 1) {
                    rowIndexList.clear();
                    clearMainFooterInfo(getMainFooter().getValueStr(tarIndex, "footerKey"));
                }
                if (getMainFooter().getValueNum(tarIndex, "asbQty") > 0.0) {
                    rowIndexList.add(tarIndex);
                }
                if (rowIndex == lookupResult.size()) {
                    autoLoadBom(rowIndexList);
                    rowIndexList.clear();
                }
            }
        }

        /**
         * Highlights a process row's matBtn with the edit style when at least one material under
         * that process (same ndFooterKey) has a product.
         */
        @Override
        public String getCellStyleClass(String tableName, int rowIndex, String columnName) {
            if (getProcessFooterTableName().equals(tableName) && columnName.equals("matBtn")) {
                String footerKey = MacUtil.getNdFooterKey(showProcessFooter, rowIndex);
                SqlTable matFooter = showMatFooter;
                for (int rec = 1; rec <= matFooter.size(); rec++) {
                    if (MacUtil.getNdFooterKey(matFooter, rec).equals(footerKey) && matFooter.getLong(rec, "proId") > 0) {
                        return MacWebUtil.getTableStyleClass("edit");
                    }
                }
            }
            return TableActionListener.super.getCellStyleClass(tableName, rowIndex, columnName);
        }
    }

    /**
     * Creates empty working tables with the same structure as the entity's process and material
     * footers. This has to run after the lot columns are added, so that the copies include them.
     */
    private void initBomFooterTableStru() {
        showProcessFooter = getProcessFooter().genEmptyTable();
        setVariable("showProcessFooter", showProcessFooter);
        showMatFooter = getMatFooter().genEmptyTable();
        setVariable("showMatFooter", showMatFooter);
    }

    private void updateProcessFooterTable() {
        updateProcessFooterTable(true);
    }

    /**
     * Writes the working copies of the edited row back into the entity. Materials go first, and
     * then the entity rows with this footerKey are replaced by the working rows, so that edits,
     * additions and removals all take effect. needDelete also drops blank working rows first.
     */
    private void updateProcessFooterTable(boolean needDelete) {
        if (ConvertLib.toBoolean(getVariable("isShowProcessFooter"))
                && editMainFooterIndex > 0) {
            updateMatFooterTable(needDelete);
            String footerKey = MacUtil.getFooterKey(getMainFooter(), editMainFooterIndex);
            SqlTable processFooter = getProcessFooter();

            // delete blank line
            if (needDelete) {
                ITableDelete delete = new TableDeleteAdapter(showProcessFooter) {
                    @Override
                    public boolean condition() {
                        return src.getLong(srcRow, "processId") <= 0;
                    }
                };
                delete.action();
            }

            ITableDelete delete = new TableDeleteAdapter(processFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(src, srcRow).equals(footerKey);
                }
            };
            delete.action();
            SqlTableLib.append(processFooter, showProcessFooter);
            // Writes the panel values (source type, code, currency, rate, flow type, BOM id) into
            // the edited main-footer row.
            updateProcessFooterVar();
        }
    }

    /**
     * Loads the working copies for editMainFooterIndex when the panel is open. It refreshes the
     * row variables, copies the entity rows with matching footerKey and adds one default row when
     * none exist, so that the table always offers a row to edit.
     */
    private void resetShowProcessFooterTable() {
        if (ConvertLib.toBoolean(getVariable("isShowProcessFooter"))) {
            showProcessFooter.clear();
            prepareMainFooterVar(getMainFooter(), editMainFooterIndex);
            String footerKey = MacUtil.getFooterKey(getMainFooter(), editMainFooterIndex);
            SqlTable processFooter = getProcessFooter();
            ITableAppend append = new TableAppendAuto(showProcessFooter, processFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(processFooter, incRow).equals(footerKey);
                }
            };
            append.action();
            if (showProcessFooter.size() == 0) {
                int rowIndex = showProcessFooter.addRow();
                processFooterDefault(showProcessFooter, rowIndex);
            }
        }
        resetShowMatFooterTable();
    }

    /**
     * Same write-back as for processes, applied to materials. Blank rows (missing product or unit,
     * or a quantity of 0 or less) are dropped when needDelete is true.
     */
    private void updateMatFooterTable(boolean needDelete) {
        if (ConvertLib.toBoolean(getVariable("isShowProcessFooter"))
                && editMainFooterIndex > 0) {
            String footerKey = MacUtil.getFooterKey(getMainFooter(), editMainFooterIndex);
            SqlTable matFooter = getMatFooter();
            // delete blank line
            if (needDelete) {
                ITableDelete delete = new TableDeleteAdapter(showMatFooter) {
                    @Override
                    public boolean condition() {
                        return src.getLong(srcRow, "proId") <= 0 || src.getLong(srcRow, "unitId") <= 0 || src.getDouble(srcRow, "qtyNeed") <= 0.0;
                    }
                };
                delete.action();

            }
            ITableDelete delete = new TableDeleteAdapter(matFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(src, srcRow).equals(footerKey);
                }
            };
            delete.action();
            SqlTableLib.append(matFooter, showMatFooter);
        }
    }

    /**
     * Copies the edited row's material rows from the entity into showMatFooter, adding one default
     * row when the row has none.
     */
    private void resetShowMatFooterTable() {
        if (ConvertLib.toBoolean(getVariable("isShowProcessFooter"))) {
            showMatFooter.clear();
            String footerKey = MacUtil.getFooterKey(getMainFooter(), editMainFooterIndex);
            SqlTable matFooter = getMatFooter();
            ITableAppend append = new TableAppendAuto(showMatFooter, matFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(matFooter, incRow).equals(footerKey);
                }
            };
            append.action();
            if (showMatFooter.size() == 0) {
                int rowIndex = showMatFooter.addRow();
                matFooterDefault(showMatFooter, rowIndex);
            }
        }
    }

    /**
     * Publishes the edited row's key, product, lot, location, asbQty and panel fields as view
     * variables, which the default and load methods read. Empty source types fall back to
     * defaultBomSource, a missing flow type falls back to the entity's default asb flow type, and
     * a missing BOM id is looked up when the source is bom.
     */
    private void prepareMainFooterVar(SqlTable footer, int rowIndex) {
        setVariable("mainFooterKey", footer.getValueStr(rowIndex, "footerKey"));
        setVariable("mainFooterProId", footer.getLong(rowIndex, "proId"));
        setVariable("mainFooterLot", footer.getValueStr(rowIndex, "lot"));
        setVariable("mainFooterLocId", footer.getValueStr(rowIndex, "locId"));
        setVariable("mainFooterQty", footer.getValueNum(rowIndex, "asbQty"));
        setVariable("asbCode", footer.getValueStr(rowIndex, "asbCode"));
        setVariable("asbCurId", footer.getLong(rowIndex, "asbCurId"));
        setVariable("asbRate", footer.getDouble(rowIndex, "asbRate"));
        setVariable("asbSourceType", StringLib.isEmpty(footer.getString(rowIndex, "asbSourceType")) ? ConvertLib.toString(getVariable("defaultBomSource")) : footer.getString(rowIndex, "asbSourceType"));

        setVariable("asbFlowTypeId", footer.getLong(rowIndex, "asbFlowTypeId"));
        if (ConvertLib.toLong(getVariable("asbFlowTypeId")) <= 0) {
            setVariable("asbFlowTypeId",TradeUtil.getDefFlowType(getBeId(), "asb"));
        }

        if (isBomAppEnabled()) {
            setVariable("asbBomId", footer.getLong(rowIndex, "asbBomId"));
            if (getSourceBomType().equals("bom") && ConvertLib.toLong(getVariable("asbBomId")) <= 0) {
                loadEffBom(rowIndex);
            }
        }
    }

    /**
     * Default values for a new process row: cost basis "cu", time unit "hh", and the parent
     * product, lot and footerKey taken from the edited main-footer row's variables.
     */
    private void processFooterDefault(SqlTable footer, int rowIndex) {
        footer.setValue(rowIndex, "costUnitPer", "cu");
        footer.setValue(rowIndex, "timeUnit", "hh");
        footer.setValue(rowIndex, "pproId", ConvertLib.toLong(getVariable("mainFooterProId")));
        footer.setValue(rowIndex, "pLot", ConvertLib.toString(getVariable("mainFooterLot")));
        footer.setValue(rowIndex, "footerKey", ConvertLib.toLong(getVariable("mainFooterKey")));
    }

    /**
     * Links a new material row to the edited main-footer row. The location comes from that row, or
     * from the header when the row has no location. The lot expiry date is set to the maximum
     * date, and the process comes from the last clicked process row.
     */
    private void matFooterDefault(SqlTable footer, int rowIndex) {
        footer.setValue(rowIndex, "footerKey", ConvertLib.toString(getVariable("mainFooterKey")));
        footer.setValue(rowIndex, "pproId", ConvertLib.toLong(getVariable("mainFooterProId")));
        footer.setValue(rowIndex, "pLot", ConvertLib.toString(getVariable("mainFooterLot")));
        long locId =  ConvertLib.toLong(getVariable("mainFooterLocId"));
        if (locId != 0) {
            footer.setValue(rowIndex, "locId", locId);
        } else {
            footer.setValue(rowIndex, "locId", getMainData().getLong(1, "locId"));
        }

        footer.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
        defaultMatProcessFields(footer, rowIndex);
    }

    /**
     * The reverse of prepareMainFooterVar for the panel fields: variables are copied back into the
     * edited main-footer row.
     */
    private void updateProcessFooterVar() {
        getMainFooter().setValue(editMainFooterIndex, "asbSourceType", ConvertLib.toString(getVariable("asbSourceType")));
        getMainFooter().setValue(editMainFooterIndex, "asbCode", ConvertLib.toString(getVariable("asbCode")));
        getMainFooter().setValue(editMainFooterIndex, "asbCurId", ConvertLib.toLong(getVariable("asbCurId")));
        getMainFooter().setValue(editMainFooterIndex, "asbRate", ConvertLib.toDouble(getVariable("asbRate")));
        getMainFooter().setValue(editMainFooterIndex, "asbFlowTypeId", ConvertLib.toLong(getVariable("asbFlowTypeId")));
        if (isBomAppEnabled()) {
            getMainFooter().setValue(editMainFooterIndex, "asbBomId", ConvertLib.toDouble(getVariable("asbBomId")));
        }
    }

    /**
     * Rows with no asb currency, or with no product, take the header's currency and rate.
     */
    private void defaultAsbCur() {
        SqlTable mainFooter = getMainFooter();
        for (int i = 1; i <= mainFooter.size(); i++) {
            if (mainFooter.getLong(i, "asbCurId") == 0 || mainFooter.getLong(i, "proId") == 0) {
                mainFooter.setValue(i, "asbCurId", getMainData().getValue(1, "curId"));
                mainFooter.setValue(i, "asbRate", getMainData().getValue(1, "rate"));
            }
        }
    }

    /**
     * Fills the asbSourceType combo with the sources PapdUtil lists for this module. The
     * configured default is kept only when it is non-empty and present in that list; otherwise the
     * first source is used, and the default stays unchanged when the list is empty.
     */
    private void creatPapdSourceOption() {
        SqlTable sourceList = PapdUtil.getAllPapdSource(getBeId(), getModule());
        ArrayList<ComboOption> optionList = new ArrayList<>();
        String defaultBomSource = PapdUtil.getAutoAsbDefSourceBom(getBeId(), getModule());
        boolean hasDefSource = false;
        for (int rowIndex = 1; rowIndex <= sourceList.size(); rowIndex++) {
            String module = sourceList.getString(rowIndex, "code");
            ComboOption option = new ComboOption();
            option.setValue(module);
            option.setValueExpression("label", new MessAttributeDecorator(sourceList.getValueStr(rowIndex, "labelMess")));
            option.setType("option");
            optionList.add(option);
            if (defaultBomSource.equals(module)) {
                hasDefSource = true;
            }
        }

        setVariable("sourceBomList", optionList);
        UIComponent component = WebUtil.findComponent("asbSourceType");
        if (component != null) {
            ((InputCombo) (Object) component).setDataOption(optionList);
        }
        if (!hasDefSource || defaultBomSource.isEmpty()) {
            if (sourceList.size() > 0) {
                defaultBomSource = sourceList.getString(1, "code");
            }
        }

        setVariable("defaultBomSource", defaultBomSource);
        WebUtil.update("asbSourceType");
    }

    /**
     * asbRate becomes 0 with no currency and 1 for the domestic currency. Otherwise it is the
     * openRate from rate info for the document date, or 0 when no rate is found.
     */
    private void assign_asb_cur() {
        long curId = ConvertLib.toLong(getVariable("asbCurId"));
        long domcurId = getDomCurId();
        boolean isDomCur = curId == domcurId;
        if (curId == 0L) {
            setVariable("asbRate", 0D);
        } else if (isDomCur) {
            setVariable("asbRate", 1D);
        } else {
            SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, domcurId,
                    getMainData().getValueStr(1, "tDate"));
            if (rateInfo != null && rateInfo.size() > 0) {
                setVariable("asbRate", rateInfo.getDouble(1, "openRate"));
            } else {
                setVariable("asbRate", 0D);
            }
        }
        WebUtil.update("asbRate");
    }

    /**
     * Fills process rows from a multi-pick lookup. Result 1 goes into the edited row and each
     * further result goes into a row added through the table event; a result is skipped when the
     * add event is refused. It then flags duplicate processes and reloads the table.
     */
    private void load_process(int rowIndex, SqlTable processList, final EditTable eTable) {
        int beginIndex = rowIndex;
        String processIdLookup = MacWebUtil.getLookupType(eTable, "processId");
        processList = TradeBeanUtil.addMultiRate(getBeId(), processList, DateLib.dateToString((Date) getMainData().getValue(1, "tDate")));

        long curId = ConvertLib.toLong(getVariable("asbCurId"));
        double rate = ConvertLib.toDouble(getVariable("asbRate"));
        for (int i = 1; i <= processList.size(); i++) {
            if (i != 1) {
                // add new Row
                final boolean flag = getTableModel(getProcessFooterTableName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                rowIndex = eTable.getNewIndex();
            }
            showProcessFooter.setValue(rowIndex, "pproId", ConvertLib.toLong(getVariable("mainFooterProId")));
            showProcessFooter.setValue(rowIndex, "pLot", ConvertLib.toString(getVariable("mainFooterLot")));
            showProcessFooter.setValue(rowIndex, "processId", processList.getValue(i, "id"));
            showProcessFooter.setValue(rowIndex, "processDesc", processList.getValue(i, "desc"));
            showProcessFooter.setValue(rowIndex, "costUnitPer", processList.getValue(i, "costUnitPer"));
            showProcessFooter.setValue(rowIndex, "timeUnit", processList.getValue(i, "timeUnit"));
            showProcessFooter.setValue(rowIndex, "hour", processList.getValue(i, "hour"));
            showProcessFooter.setValue(rowIndex, "footerKey", ConvertLib.toString(getVariable("mainFooterKey")));
            MacBeanUtil.setI18nTextFieldValue(showProcessFooter, processList, "process", "desc", getProcessFooterTableName(), "processDesc", rowIndex, i);

            // handle the uc
            if (rate == 0.0 || curId == processList.getLong(i, "curId")) {
                showProcessFooter.setValue(rowIndex, "uc", processList.getValue(i, "uc"));
            } else {
                showProcessFooter.setValue(rowIndex, "uc", MathLib.round(processList.getValueNum(i, "uc") * processList.getValueNum(i, "rate") / rate, getUcDecimal()));
            }

            MacBeanUtil.setLookupShow(true, processIdLookup, processList, i, "");
            // Generates the row's ndFooterKey, which its material rows use to refer to this
            // process row.
            MacUtil.genNdFooterkey(rowIndex, showProcessFooter);
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, processList, i);
        }
        check_dup_bompt(eTable, beginIndex, rowIndex);
        MacWebUtil.reloadEditTable("processFooter");
    }

    /**
     * Adds a validation message when a process id in the newly loaded range also appears in
     * another row. Rows are not removed.
     */
    private void check_dup_bompt(final EditTable eTable, final int beginIndex, final int endIndex) {
        SqlTable footer = showProcessFooter;
        for (int rowIndex = beginIndex; rowIndex <= endIndex; rowIndex++) {
            long processId = footer.getLong(rowIndex, "processId");
            for (int i = 1; i <= footer.size(); i++) {
                if (i != rowIndex && processId == footer.getLong(i, "processId")) {
                    MacWebUtil.addValidateMessage(eTable, "ce01_trdg.dupProcessRow");
                    break;
                }
            }
        }
    }

    /**
     * Fills material rows from a multi-pick product lookup in the same way as load_process. Each
     * row takes the price, unit, category, product lot settings and location, the current process
     * and ndFooterKey, dual units and a lot value.
     */
    private void load_mat_code(int rowIndex, final SqlTable proList, final EditTable eTable) {
        String proIdLookup = MacWebUtil.getLookupType(eTable, "proId");
        String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
        String matcatIdLookup = MacWebUtil.getLookupType(eTable, "matcatId");

        SqlTable proInfo = ErpQueryUtil.getProInfo(proList, getBeId(), "id");

        // Collects the price currencies of the picked products to fetch their rates to the
        // domestic currency for the document date in one query.
        String curIds = MacXMLUtil.buildXmlString(proList, new String[]{"oemPro.id.price.ucCurId"}, new String[]{"curId"});
        SqlTable rateInfo = ErpQueryUtil.getRateInfoMulti(curIds, getDomCurId(), DateLib.dateToString((Date) getMainData().getValue(1, "tDate")));
        TableStaticIndexAdapter rateInfoIndex = MacUtil.getStaticIndex(rateInfo, new String[]{"curId"});

        long curId = ConvertLib.toLong(getVariable("asbCurId"));
        double rate = ConvertLib.toDouble(getVariable("asbRate"));
        long processId = showMatFooter.getLong(rowIndex, "processId");
        String ndFooterKey = showMatFooter.getValueStr(rowIndex, "ndFooterKey");
        List<Integer> rowIndexs = ListLib.newList();

        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                // add new Row
                final boolean flag = getTableModel(getMatFooterTableName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                rowIndex = eTable.getNewIndex();
            }
            rowIndexs.add(rowIndex);
            showMatFooter.setValue(rowIndex, "pproId", ConvertLib.toLong(getVariable("mainFooterProId")));
            showMatFooter.setValue(rowIndex, "processId", processId);
            showMatFooter.setValue(rowIndex, "proId", proList.getValue(i, "id"));
            showMatFooter.setValue(rowIndex, "bDesc", proList.getValue(i, "desc"));
            showMatFooter.setValue(rowIndex, "dDesc", proList.getValue(i, "dDesc"));
            // handle the uc
            if (curId == 0L || rate == 0.0 || curId == proList.getLong(i, "oemPro.id.price.ucCurId")) {
                showMatFooter.setValue(rowIndex, "uc", proList.getValue(i, "oemPro.id.price.uc"));
            } else {
                int rec = rateInfoIndex.seek(proList.getValueStr(i, "oemPro.id.price.ucCurId"));
                if (rec > 0) {
                    showMatFooter.setValue(rowIndex, "uc", MathLib.round(proList.getValueNum(i, "oemPro.id.price.uc") * rateInfo.getValueNum(rec, "openRate") / rate, getUcDecimal()));
                }
            }

            showMatFooter.setValue(rowIndex, "unitId", proList.getValue(i, "oemPro.id.price.id"));
            showMatFooter.setValue(rowIndex, "matcatId", proList.getValue(i, "oemPro.matcatId.matcat.id"));
            showMatFooter.setValue(rowIndex, "refdest", "");
            showMatFooter.setValue(rowIndex, "remarks", "");
            showMatFooter.setValue(rowIndex, "footerKey", ConvertLib.toString(getVariable("mainFooterKey")));

            // A row linked to a process keeps that process's ndFooterKey. A row without one gets
            // an empty key.
            if (processId > 0) {
                showMatFooter.setValue(rowIndex, "ndFooterKey", ndFooterKey);
            } else {
                showMatFooter.setValue(rowIndex, "ndFooterKey", "");
            }

            if (proInfo != null) {
                int rec = MacSqlTableLib.seek(proInfo, new String[]{"proId"}, showMatFooter, rowIndex);
                if (rec != -1) {
                    // With lot numbers off, useLotno is forced false and the stock method comes
                    // from stkMth2.
                    if (TradeUtil.getUseLotno(getBeId())) {
                        showMatFooter.setValue(rowIndex, "useLotno", proInfo.getValue(rec, "useLotno"));
                        showMatFooter.setValue(rowIndex, "soleLotno", proInfo.getValue(rec, "soleLotno"));
                        showMatFooter.setValue(rowIndex, "stkMth", proInfo.getValue(rec, "stkMth"));
                    } else {
                        showMatFooter.setValue(rowIndex, "useLotno", false);
                        showMatFooter.setValue(rowIndex, "stkMth", proInfo.getValue(rec, "stkMth2"));
                    }
                    showMatFooter.setValue(rowIndex, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));
                    showMatFooter.setValue(rowIndex, "dualUnitNeed", proInfo.getValue(rec, "dualUnitNeed"));
                    showMatFooter.setValue(rowIndex, "catchWeightNeed", proInfo.getValue(rec, "catchWeightNeed"));
                    showMatFooter.setValue(rowIndex, "catchWeightUnit", proInfo.getValue(rec, "catchWeightUnit"));
                    if (proInfo.getLong(rec, "locId") != 0) {
                        showMatFooter.setValue(rowIndex, "locId", proInfo.getValue(rec, "locId"));
                        MacBeanUtil.setLookupShow(true, "approvedLoc", proInfo, rec, "loc");
                    }
                }
            }

            // Auto set dual Unit
            MacBeanUtil.assignDualUnit(getBeId(), showMatFooter, rowIndexs);


            // set the lot
            generateSubTableLot(showMatFooter, getMatFooter(), rowIndex);
            MacUtil.genRdFooterkey(rowIndex, showMatFooter);
            MacBeanUtil.setLookupShow(true, proIdLookup, proList, i, "");
            MacBeanUtil.setLookupShow(true, unitIdLookup, proList, i, "oemPro.id.price.unitId.unit.");
            MacBeanUtil.setLookupShow(true, matcatIdLookup, proList, i, "oemPro.matcatId.matcat.");
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, proList, i);

        }
        MacWebUtil.reloadEditTable("matFooter");
        MacWebUtil.reloadEditTable("processFooter");
    }

    /**
     * Gives a material row a lot value that accounts for the working rows and the entity rows of
     * other main-footer rows. The working rows are appended first so that rowIndex points at the
     * same row in checkData.
     */
    private void generateSubTableLot(final SqlTable showTable, final SqlTable table, final int rowIndex) {
        String footerKey = showTable.getString(rowIndex, "footerKey");
        // generate the lot.
        SqlTable checkData = showTable.genEmptyTable();
        SqlTableLib.append(checkData, showTable);
        ITableAppend append1 = new TableAppendAuto(checkData, table) {
            @Override
            public boolean condition() {
                return !table.getValueStr(incRow, "footerKey").equals(footerKey);
            }
        };
        append1.action();
        TradeBeanUtil.generateLOT(rowIndex, checkData);
        showTable.setValue(rowIndex, "lot", checkData.getValueStr(rowIndex, "lot"));
    }

    /**
     * Loads the process and material rows of a source record into the entity for the edited row,
     * using the panel's currency and rate, and then reloads the working copies. When no asb
     * currency was chosen, the one the loader set on the row is shown instead.
     */
    private void load_papd_data(final long asbSourceId, final String sourceBomType) {
        showProcessFooter.clear();
        showMatFooter.clear();
        getMainFooter().setValue(editMainFooterIndex, "asbCurId", ConvertLib.toLong(getVariable("asbCurId")));
        getMainFooter().setValue(editMainFooterIndex, "asbRate", ConvertLib.toDouble(getVariable("asbRate")));
        PapdUtil.load_papd_data(getBeId(), getModule(), getEntity(), editMainFooterIndex, asbSourceId, sourceBomType);
        if (ConvertLib.toLong(getVariable("asbCurId")) <= 0L) {
            setVariable("asbCurId", getMainFooter().getLong(editMainFooterIndex, "asbCurId"));
            setVariable("asbRate", getMainFooter().getValueNum(editMainFooterIndex, "asbRate"));
            WebUtil.update("asbCurId", "asbRate");
        }
        updateProcessFooterVar();
        resetShowProcessFooterTable();
        WebUtil.update("autoAsb");
    }

    /**
     * The process cost is computed from the edited main-footer row's asbQty.
     */
    private void calc_process_pc(final SqlTable footer, final int rowIndex) {
        double proQty = getMainFooter().getValueNum(editMainFooterIndex, "asbQty");
        PapdUtil.calc_process_pc(proQty, footer, rowIndex, getBeId());
    }

    private void calc_mat_matUc(final SqlTable footer, final int rowIndex) {
        PapdUtil.calc_mat_matUc(footer, rowIndex, getBeId());
    }

    /**
     * Appends ratio rows for the given products and rebuilds the proId^v^priceId index over all
     * rows collected so far.
     */
    private void initPriceStru(final SqlTable proTable) {
        SqlTable peiceTable = ErpQueryUtil.getProRatioList(proTable, getBeId());
        if (myPriceTable == null) {
            myPriceTable = peiceTable;
        } else {
            // for every edit add the new proId
            SqlTableLib.append(myPriceTable, peiceTable);
        }

        myPriceIndex = new TableStaticIndexAdapter(myPriceTable) {
            public String getIndexKey() {
                return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "priceId");
            }
        };
        myPriceIndex.action();
    }

    /**
     * Builds a one-row product table so that the ratios of a single product can be added on
     * demand.
     */
    private void initPriceStru(final long proId) {
        SqlTable myTable = new SqlTable();
        myTable.addField(new SqlTableField("proId", Long.class));
        myTable.addRow();
        myTable.setValue(myTable.size(), "proId", proId);
        initPriceStru(myTable);
    }

    /**
     * Returns the ratio row for a product and unit. On a miss it loads that product's ratios and
     * seeks again. A result of 0 or less means not found.
     */
    private int getRatioRec(final long proId, final long unitId) {
        int row = 0;
        if (myPriceIndex == null
                || myPriceIndex.seek(proId + "^v^" + unitId) <= 0) {
            initPriceStru(proId);
        }
        row = myPriceIndex.seek(proId + "^v^" + unitId);
        return row;
    }

    public void clearMainFooterInfo(int rowIndex) {
        String footerKey = MacUtil.getFooterKey(getMainFooter(), rowIndex);
        clearMainFooterInfo(footerKey);
    }

    /**
     * Removes every process and material row, in the entity and in the working copies, whose
     * footerKey equals the given key. Null or empty tables are skipped.
     */
    public void clearMainFooterInfo(final String footerKey) {
        SqlTable processFooter = getProcessFooter();
        if (processFooter != null && processFooter.size() > 0) {
            ITableDelete delete = new TableDeleteAdapter(processFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(processFooter, srcRow).equals(footerKey);
                }
            };
            delete.action();
        }

        if (showProcessFooter != null && showProcessFooter.size() > 0) {
            ITableDelete delete = new TableDeleteAdapter(showProcessFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(showProcessFooter, srcRow).equals(footerKey);
                }
            };
            delete.action();
        }

        SqlTable matFooter = getMatFooter();
        if (matFooter != null && matFooter.size() > 0) {
            ITableDelete delete = new TableDeleteAdapter(matFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(matFooter, srcRow).equals(footerKey);
                }
            };
            delete.action();
        }

        if (showMatFooter != null && showMatFooter.size() > 0) {
            ITableDelete delete = new TableDeleteAdapter(showMatFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(showMatFooter, srcRow).equals(footerKey);
                }
            };
            delete.action();
        }

        if (ConvertLib.toBoolean(getVariable("isShowProcessFooter"))) {
            WebUtil.update("autoAsb");
        }
    }

    /**
     * Resets the process row's fields and keys, then removes the material rows found by the string
     * overload.
     */
    private void clearProcessFooterInfo(final int rowIndex) {
        showProcessFooter.setValue(rowIndex, "processId", 0);
        showProcessFooter.setValue(rowIndex, "processDesc", "");
        showProcessFooter.setValue(rowIndex, "uc", 0);
        showProcessFooter.setValue(rowIndex, "pc", 0);
        showProcessFooter.setValue(rowIndex, "footerKey", "");
        showProcessFooter.setValue(rowIndex, "ndFooterKey", "");
        String ndFooterKey = MacUtil.getNdFooterKey(showProcessFooter, rowIndex);
        clearProcessFooterInfo(ndFooterKey);
    }

    /**
     * Removes material rows, in the entity and in the working copy, whose ndFooterKey equals the
     * given key, then refreshes the material panel.
     */
    private void clearProcessFooterInfo(final String ndFooterKey) {
        SqlTable matFooter = getMatFooter();
        if (matFooter != null && matFooter.size() > 0) {
            ITableDelete delete = new TableDeleteAdapter(matFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getNdFooterKey(matFooter, srcRow).equals(ndFooterKey);
                }
            };
            delete.action();
        }

        if (showMatFooter != null && showMatFooter.size() > 0) {
            ITableDelete delete = new TableDeleteAdapter(showMatFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getNdFooterKey(showMatFooter, srcRow).equals(ndFooterKey);
                }
            };
            delete.action();
        }

        WebUtil.update("autoAsbMatFooterPanel");
    }

    /**
     * Empties a material row's product, unit, location, costs, text and all three keys, so that
     * the row no longer belongs to any main-footer row or process.
     */
    private void clearMatFooterInfo(final int rowIndex) {
        showMatFooter.setValue(rowIndex, "proId", 0);
        showMatFooter.setValue(rowIndex, "bDesc", "");
        showMatFooter.setValue(rowIndex, "dDesc", "");
        showMatFooter.setValue(rowIndex, "unitId", 0);
        showMatFooter.setValue(rowIndex, "locId", 0);
        showMatFooter.setValue(rowIndex, "matcatId", 0);
        showMatFooter.setValue(rowIndex, "uc", 0);
        showMatFooter.setValue(rowIndex, "matUc", 0);
        showMatFooter.setValue(rowIndex, "refdest", "");
        showMatFooter.setValue(rowIndex, "remarks", "");
        showMatFooter.setValue(rowIndex, "footerKey", "");
        showMatFooter.setValue(rowIndex, "ndFooterKey", "");
        showMatFooter.setValue(rowIndex, "rdFooterKey", "");
    }

    /**
     * True for the fixed lot columns and for any lotnoTextAttr, lotnoDateAttr, lotnoNumAttr or
     * lotnoLookupAttr column. The edit and visibility rules above rely on this set.
     */
    public boolean isLotnoControlField(final String columnName) {
        boolean flag = false;
        if (MacUtil.isIn(columnName, "lotNoTable", "newLotno", "lotNoId", "lotnoOutQty"
                , "lotno", "lotnoLot", "lotnoExpDate")) {
            flag = true;
        } else if (columnName.startsWith("lotnoTextAttr")
                || columnName.startsWith("lotnoDateAttr")
                || columnName.startsWith("lotnoNumAttr")
                || columnName.startsWith("lotnoLookupAttr")) {
            flag = true;
        }
        return flag;
    }

    /**
     * When lot numbers are on, adds the lot flag, lot number, lot, expiry and numLotnoAttr
     * attribute columns (four kinds each) to the footer, then fills them for existing rows. lotno
     * is not used, and with lot numbers off nothing changes.
     */
    public void prepareMatLotnoInfo(Long beId, ModuleController control, SqlTable footer, SqlTable lotno) {
        boolean useLotno = TradeUtil.getUseLotno(beId);
        if (footer != null && useLotno) {
            footer.addField(new SqlTableField("useLotno", Boolean.class));
            footer.addField(new SqlTableField("inventoryItem", Boolean.class));
            footer.addField(new SqlTableField("soleLotno", Boolean.class));
            control.setVariable("useMatLotno", useLotno);
            control.setVariable("useMatLotnoTable", false);
            footer.addField(new SqlTableField("lotno", String.class));
            footer.addField(new SqlTableField("lotnoLot", String.class));
            footer.addField(new SqlTableField("lotnoExpDate", Date.class));
            for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
                footer.addField(new SqlTableField("lotnoTextAttr" + i, String.class));
                footer.addField(new SqlTableField("lotnoDateAttr" + i, Date.class));
                footer.addField(new SqlTableField("lotnoNumAttr" + i, Double.class));
                footer.addField(new SqlTableField("lotnoLookupAttr" + i, Long.class));
            }

            if (footer.size() > 0) {
                SqlTable proInfo = null;
                proInfo = TradeBeanUtil.getLotnoInfo(footer, beId);
                if (proInfo != null) {
                    TradeBeanUtil.assignLotnoInfo(footer, proInfo);
                }
            }
        }
    }

    /**
     * Adds asbLotno when missing and fills it for existing rows by matching each row's proId and
     * asbLotNoId against lot info indexed "proId^v^lotNoId". Rows without a match keep their
     * value.
     */
    public void prepareAsbLotnoInfo(Long beId, SqlTable footer) {
        if (!footer.isFieldExist("asbLotno")) {
            footer.addField(new SqlTableField("asbLotno", String.class));
        }
        if (footer.size() > 0) {
            SqlTable proInfo = TradeBeanUtil.getLotnoInfo(footer, beId, "proId", "asbLotNoId");
            if (proInfo != null) {
                TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(proInfo) {
                    public String getIndexKey() {
                        return (src.getValueStr(srcRow, "proId") + "^v^"
                                + src.getValueStr(srcRow, "lotNoId"));
                    }
                };
                accStaticIndex.action();

                for (int i = 1; i <= footer.size(); i++) {
                    int rec = accStaticIndex.seek(footer.getValueStr(i, "proId")
                            + "^v^" + footer.getValueStr(i, "asbLotNoId"));
                    if (rec > 0 && footer.isFieldExist("asbLotno")) {
                        footer.setValue(i, "asbLotno", proInfo.getValue(rec, "lotno"));
                    }
                }
            }
        }
    }

    /**
     * Empty input passes, and input longer than 30 characters fails. An existing record returned
     * in the first check table is a duplicate, and a message with its details is posted. Otherwise
     * a sole-lot product may not reuse a new lot number typed on another row of the same product.
     */
    private boolean validAsbLotnoInput(UIComponent component, Long beId, String keyCode, SqlTable lotnoTable, int index, String newValue) {
        if (StringLib.isEmpty(newValue)) {
            return true;
        }

        if (newValue.length() > 30) {
            return false;
        }

        Long proId = lotnoTable.getLong(index, "proId");
        List<SqlTable> chkList = TradeQueryUtil.checkProSoleLotno(beId, keyCode, proId, newValue);
        if (chkList != null && chkList.size() > 0) {
            SqlTable soleLotno = chkList.get(0);
            if (soleLotno != null && soleLotno.size() > 0) { //	record existed
                // alert duplicated message
                if (MessLib.isUseI18n("pro", "desc")) {
                    String thisLang = MacUtil.getCacheLang();
                    for(int rec = 1; rec <= soleLotno.size(); rec++) {
                        JSONObject i18nObject = JSONObject.parseObject(soleLotno.getString(rec, "i18nField"));
                        if (i18nObject.containsKey("desc_" + thisLang)) {
                            soleLotno.setValue(rec, "proDesc", i18nObject.getString("desc_" + thisLang));
                        }
                        if (TradeUtil.checkSoleLotno(beId)) {
                            soleLotno.setValue(rec, "soleLotno", true);
                        }
                    }
                }
                CheckMsg msg = CheckMsgLib.createMsg(TrdgError.DUP_LOTNO, "");
                msg.setJsonStr(MacJSONUtil.objectToJson(soleLotno));
                WebMessage message = MessageUtil.createMessage(msg);
                message.setAutoClose(false);
                MessageUtil.postMessage(component, message);
                return false;
            } else {  	//	record not exists
                SqlTable pro = chkList.get(1);
                boolean sole_Lotno = pro.getBoolean(1, "soleLotno");
                if (sole_Lotno || TradeUtil.checkSoleLotno(beId)) {
                    for (int rec = 1; rec <= lotnoTable.size(); rec++) {
                        if (rec != index && lotnoTable.getLong(rec, "proId") == proId) {
                            if (lotnoTable.getInteger(rec, "asbNewLotno") == 1
                                    && ConvertLib.toString(lotnoTable.getValue(rec, "asbLotno")).equals(newValue)) {
                                MacWebUtil.addValidateMessage(component, "ce01_trdg.duplicated_asblotno");
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when any process row, in the entity or in the working copy, has a non-zero or non-empty
     * value in one of the processFooter table's primary key fields, which are separated by ';'.
     * Returns false when that component is not on the page.
     */
    public boolean hasSubFooterData() {
        boolean flag = false;
        EditTable eTable = (EditTable) WebUtil.findComponent("processFooter");
        if (eTable == null) {
            return false;
        }
        SqlTable chkData = getProcessFooter().genEmptyTable();
        SqlTableLib.append(chkData, getProcessFooter());
        SqlTableLib.append(chkData, showProcessFooter);
        String primaryKey = eTable.getPrimarykey();
        String[] primaryKeyList = primaryKey.split(";");
        if (chkData != null && chkData.size() > 0) {
            for (int rec = 1; rec <= chkData.size(); rec++) {
                Object myField = null;
                for (int i = 0; i < primaryKeyList.length; i++) {
                    myField = chkData.getValue(rec, primaryKeyList[i]);
                    if (myField instanceof Long) {
                        if (chkData.getLong(rec, primaryKeyList[i]) != 0) {
                            flag = true;
                            break;
                        }
                    } else if (myField instanceof Double) {
                        if (chkData.getDouble(rec, primaryKeyList[i]) != 0) {
                            flag = true;
                            break;
                        }
                    } else if (myField instanceof String) {
                        if (!"".equals(chkData.getString(rec, primaryKeyList[i]))) {
                            flag = true;
                            break;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Opens a confirmation dialog named after changeType. dialogCallback receives the answer under
     * that name.
     */
    public void askClearSubTableData(String changeType) {
        WebUtil.askif(changeType, null,
                CawGlobal.getMess("ce01_trdg.clearSubTableData") + " " + CawGlobal.getMess("ce01_core.wannerContinue"),
                "");
    }

    /**
     * Scales each material qtyNeed of the row by asbQty over oldAsbQty, e.g. qtyNeed 3 with old 10
     * and new 15 becomes 4.5, rounded to 8 places. The material cost is recomputed and the working
     * copy reloaded. Nothing happens when the old quantity is 0, so no division by zero occurs.
     */
    public void change_base_qty(int rowIndex) {
        double qty;
        double oldQty = ConvertLib.toDouble(getVariable("oldAsbQty"));
        if (oldQty != 0) {
            // Pending edits are written back first, so that the scaling also covers them.
            updateProcessFooterTable();
            qty = getMainFooter().getValueNum(rowIndex, "asbQty");
            String footerKey = MacUtil.getFooterKey(getMainFooter(), rowIndex);
            SqlTable matFooter = getMatFooter();
            for (int matIndex = 1; matIndex <= matFooter.size(); matIndex++) {
                if (footerKey.equals(MacUtil.getFooterKey(matFooter, matIndex))) {
                    matFooter.setValue(matIndex, "qtyNeed", MathLib.round(matFooter.getValueNum
                            (matIndex, "qtyNeed") * qty / oldQty, 8));
                    calc_mat_matUc(matFooter, matIndex);
                }
            }
            resetShowMatFooterTable();
            WebUtil.update("autoAsbMatFooterPanel");
        }
    }

    /**
     * Scales material dualQty by the row's new dual quantity over the old one, e.g. 4 with old 2
     * and new 3 becomes 6. A negative old value sets them to 0, and 0 skips everything.
     */
    private void change_base_dualQty(final int rowIndex) {
        double dualQty;
        double oldDualQty = ConvertLib.toDouble(getVariable("oldDualQty"));
        if (oldDualQty != 0) {
            updateProcessFooterTable();
            dualQty = getMainFooter().getValueNum(rowIndex, "dualQty");
            String footerKey = MacUtil.getFooterKey(getMainFooter(), rowIndex);
            SqlTable matFooter = getMatFooter();
            for (int matIndex = 1; matIndex <= matFooter.size(); matIndex++) {
                if (footerKey.equals(MacUtil.getFooterKey(matFooter, matIndex))) {
                    if (oldDualQty > 0) {
                        matFooter.setValue(matIndex, "dualQty", MathLib.round(matFooter.getValueNum
                                (matIndex, "dualQty") * dualQty / oldDualQty, 8));
                    } else {

                        matFooter.setValue(matIndex, "dualQty", 0D);
                    }
                }
            }
            resetShowMatFooterTable();
            WebUtil.update("autoAsbMatFooterPanel");
        }
    }

    /**
     * Takes the first asbCode found on a row with positive asbQty, or "" when no such row exists,
     * and writes it to every row. All rows therefore share one code.
     */
    private void refreshAllAsbCode() {
        String asbCode = "";
        SqlTable mainFooter = getMainFooter();
        for (int i = 1; i <= mainFooter.size(); i++) {
            if (mainFooter.getValueNum(i, "asbQty") > 0.0
                    && !mainFooter.getValueStr(i, "asbCode").isEmpty()) {
                asbCode = mainFooter.getValueStr(i, "asbCode");
                break;
            }
        }
        refreshAllAsbCode(asbCode);
    }

    private void refreshAllAsbCode(final String asbCode) {
        SqlTable mainFooter = getMainFooter();
        for (int i = 1; i <= mainFooter.size(); i++) {
            mainFooter.setValue(i, "asbCode", asbCode);
        }
    }

    /**
     * For rows already linked to an asb record (asbId above 0), drops the link, lot id, code and
     * lot number, and clears the lot info of that row's materials.
     */
    public void saveAsResetField() {
        SqlTable mainFooter = getMainFooter();
        SqlTable matFooter = getMatFooter();
        for (int i = 1; i <= mainFooter.size(); i++) {
            if (mainFooter.getLong(i, "asbId") > 0) {
                mainFooter.setValue(i, "asbId", 0);
                mainFooter.setValue(i, "asbLotNoId", 0);
                mainFooter.setValue(i, "asbCode", "");
                mainFooter.setValue(i, "asbLotno", "");
                String footerKey = mainFooter.getValueStr(i, "footerKey");
                for (int matFooterRec = 1; matFooterRec <= matFooter.size(); matFooterRec++) {
                    if (matFooter.getValueStr(matFooterRec, "footerKey").equals(footerKey)) {
                        TradeBeanUtil.clearLotnoInfo(matFooter, matFooterRec);
                    }
                }

                // With a lot table, the row's lot lines are removed and its out quantity
                // recomputed. The loop runs backwards so that deletions do not shift rows not yet
                // visited.
                if (TradeUtil.checkUseLotnoTable(getBeId(), getModule())) {
                    SqlTable lotnoTable = getEntity().getData(getLTName());
                    for (int lotnoTableRec = lotnoTable.size(); lotnoTableRec >= 1; lotnoTableRec--) {
                        if (lotnoTable.getValueStr(lotnoTableRec, "footerKey").equals(footerKey)) {
                            lotnoTable.deleteRow(lotnoTableRec);
                        }
                    }
                    getCalcDelegate().calc_a_mainfooter_lotnoOutQty(i);
                } else {
                    TradeBeanUtil.clearLotnoInfo(mainFooter, i);
                }
            }
        }
    }

    /**
     * Lot table name from mainLotnoName, or null when it is unset.
     */
    public String getLTName() {
        if (!StringLib.isEmpty(ConvertLib.toString(getVariable("mainLotnoName")))) {
            return ConvertLib.toString(getVariable("mainLotnoName"));
        } else {
            return null;
        }
    }

    /**
     * Catch-weight table name from mainCwName, or null when it is unset.
     */
    public String getCwName() {
        if (!StringLib.isEmpty(ConvertLib.toString(getVariable("mainCwName")))) {
            return ConvertLib.toString(getVariable("mainCwName"));
        } else {
            return null;
        }
    }

    /**
     * Sets a material row's ndFooterKey to that of the process row with the same footerKey and
     * processId. No process, or no match, leaves it empty.
     */
    public void reGenMatFooterNdFooterKey(SqlTable processFooter, SqlTable matFooter, int matRec) {
        long processId = matFooter.getLong(matRec, "processId");
        matFooter.setValue(matRec, "ndFooterKey", "");
        if (processId > 0) {
            TableStaticIndexAdapter processFooterIndex = MacUtil.getStaticIndex(processFooter, "footerKey", "processId");
            int processFooterRec = processFooterIndex.seek(MacUtil.getIndexStr(matFooter, matRec, "footerKey", "processId"));
            if (processFooterRec > 0) {
                matFooter.setValue(matRec, "ndFooterKey", processFooter.getValue(processFooterRec, "ndFooterKey"));
            }
        }
    }

    /**
     * After a process row changes from oldProcessId, every material row with the old id is moved
     * to the new process and key. A first selection (old id 0) changes nothing.
     */
    public void replaceMatProcesId(int rowIndex, final long oldProcessId) {
        if (oldProcessId > 0) {
            String ndFooterKey = showProcessFooter.getValueStr(rowIndex, "ndFooterKey");
            long processId = showProcessFooter.getLong(rowIndex, "processId");
            boolean update = false;
            for (int i = 1; i <= showMatFooter.size(); i++) {
                if (oldProcessId == showMatFooter.getLong(i, "processId")) {
                    showMatFooter.setValue(i, "processId", processId);
                    showMatFooter.setValue(i, "ndFooterKey", ndFooterKey);
                    update = true;
                }
            }

            if (update) {
                MacWebUtil.reloadEditTable("matFooter");
            }
        }
    }

    /**
     * Sets asbBomId to the bomId of the first effective BOM row for the given main-footer row. It
     * is left unchanged when none exists.
     */
    public void loadEffBom(final int rowIndex) {
        SqlTable bomNo = loadEffBomData(rowIndex);
        if (bomNo != null && bomNo.size() > 0) {
            setVariable("asbBomId", bomNo.getLong(1, "bomId"));
            WebUtil.update("asbBomId");
        }
    }

    public SqlTable loadEffBomData(final int rowIndex) {
        return PapdUtil.loadEffBomData(getBeId(), getMainData(), getMainFooter(), rowIndex);
    }

    public SqlTable loadEffPapdData(final int rowIndex) {
        return loadEffPapdData(rowIndex, getSourceBomType());
    }

    public SqlTable loadEffPapdData(final int rowIndex, final String sourceBomType) {
        return PapdUtil.loadEffPapdData(getBeId(), getModule(), getMainData(), getMainFooter(), rowIndex, sourceBomType);
    }

    /**
     * Joins the business flow's source types whose item passes, e.g. "a,b". Returns "" when the
     * module has no flow.
     */
    private String getSourceListStr(String module) {
        String sourceList = "";
        BsFlow flow = BsFlowCoreUtil.getBsFlow(module);
        if (flow != null) {
            HashMap<String, BsFlowItem> map = flow.getSourceTypeList();
            for (String sourceType: map.keySet()) {
                BsFlowItem item = map.get(sourceType);
                if (item != null && item.isFlagPass()) {
                    sourceList += (sourceList.isEmpty() ? "" : ",") + sourceType;
                }
            }
        }

        return sourceList;
    }

    private String getSourceBomLookupType() {
        String asbSourceType = getSourceBomType();
        return PapdUtil.getSourceBomLookupType(asbSourceType);
    }

    /**
     * PapdUtil works out the BOM type from the panel's asbSourceType and the edited row.
     */
    private String getSourceBomType() {
        String asbSourceType = ConvertLib.toString(getVariable("asbSourceType"));
        return PapdUtil.getSourceBomType(asbSourceType, getMainFooter(), editMainFooterIndex);
    }

    public boolean isBomAppEnabled() {
        return MacUtil.getFlag("ce01_bom");
    }

    /**
     * Loads the BOM for a single row through the list version.
     */
    private void autoLoadBom(final int rowIndex) {
        List<Integer> rowList = ListLib.newList();
        rowList.add(rowIndex);
        autoLoadBom(rowList);
    }

    /**
     * Groups rows by BOM type, then for each type loads the effective source data and matches it
     * on the row's product (pproId for bom, proId otherwise). Matching rows are loaded in one
     * call. When the BOM app is on, unmatched rows of a non-bom type fall back to their effective
     * BOM, whose id is also stored on the row.
     */
    private void autoLoadBom(final List<Integer> rowList) {
        SqlTable mainFooter = getMainFooter();
        Map<String, List<Integer>> sourceBomTypeMap = new HashMap<>();
        for (final int rowIndex : rowList) {
            String asbSourceType = StringLib.isEmpty(mainFooter.getString(rowIndex, "asbSourceType")) ?
                    ConvertLib.toString(getVariable("defaultBomSource")) :
                    mainFooter.getString(rowIndex, "asbSourceType");
            String sourceBomType = PapdUtil.getSourceBomType(asbSourceType, mainFooter, rowIndex);
            List<Integer> rowIndexList = ListLib.newList();
            // Reuses the list already started for this type, and skips duplicate rows, so that
            // each type gets one load call.
            if (sourceBomTypeMap.containsKey(sourceBomType)) {
                rowIndexList = sourceBomTypeMap.get(sourceBomType);
            }

            if (!rowIndexList.contains(rowIndex)) {
                rowIndexList.add(rowIndex);
            }
            sourceBomTypeMap.put(sourceBomType, rowIndexList);
        }

        if (sourceBomTypeMap.size() > 0) {
            for (String sourceBomType : sourceBomTypeMap.keySet()) {
                List<Integer> rowIndexList = sourceBomTypeMap.get(sourceBomType);
                SqlTable effPapdData = PapdUtil.loadEffPapdData(getBeId(), getModule(), getMainData(), mainFooter, rowIndexList, sourceBomType);
                Map<Integer, Long> hasSoueceBomMap = new HashMap<>();
                List<Integer> hasNoSoueceBomList = ListLib.newList();
                String[] proKeys = new String[]{"proId"};
                if (sourceBomType.equals("bom")) {
                    proKeys = new String[]{"pproId"};
                }
                TableStaticIndexAdapter effPapdDataIndex = MacUtil.getStaticIndex(effPapdData, proKeys);
                for (final int rowIndex : rowIndexList) {
                    int rec = effPapdDataIndex.seek(MacUtil.getIndexStr(mainFooter, rowIndex, "proId"));
                    if (rec <= 0) {
                        hasNoSoueceBomList.add(rowIndex);
                    } else {
                        if (sourceBomType.equals("bom")) {
                            hasSoueceBomMap.put(rowIndex, effPapdData.getLong(rec, "bomId"));
                        } else {
                            hasSoueceBomMap.put(rowIndex, effPapdData.getLong(rec, "id"));
                        }
                    }
                }

                if (hasSoueceBomMap.size() > 0) {
                    PapdUtil.load_papd_data(getBeId(), getModule(), getEntity(), hasSoueceBomMap, sourceBomType);
                }

                if (isBomAppEnabled() && !sourceBomType.equals("bom") && hasNoSoueceBomList.size() > 0) {
                    hasSoueceBomMap = new HashMap<>();
                    effPapdData = PapdUtil.loadEffPapdData(getBeId(), getModule(), getMainData(), mainFooter, hasNoSoueceBomList, "bom");
                    effPapdDataIndex = MacUtil.getStaticIndex(effPapdData, "pproId");
                    for (final int rowIndex : hasNoSoueceBomList) {
                        int rec = effPapdDataIndex.seek(MacUtil.getIndexStr(mainFooter, rowIndex, "proId"));
                        if (rec > 0) {
                            hasSoueceBomMap.put(rowIndex, effPapdData.getLong(rec, "bomId"));
                            mainFooter.setValue(rowIndex, "asbBomId", effPapdData.getLong(rec, "bomId"));
                        }
                    }

                    if (hasSoueceBomMap.size() > 0) {
                        PapdUtil.load_papd_data(getBeId(), getModule(), getEntity(), hasSoueceBomMap, "bom");
                    }

                }
            }
        }

        // When the edited row was among those loaded, its currency, rate, flow type and BOM id are
        // copied into the panel, written back and the working copies reloaded.
        if (ConvertLib.toBoolean(getVariable("isShowProcessFooter"))
                && editMainFooterIndex > 0 && rowList.contains(editMainFooterIndex)) {

            setVariable("asbCurId", getMainFooter().getLong(editMainFooterIndex, "asbCurId"));
            setVariable("asbRate", getMainFooter().getValueNum(editMainFooterIndex, "asbRate"));
            setVariable("asbFlowTypeId",getMainFooter().getLong(editMainFooterIndex, "asbFlowTypeId") );
            if (isBomAppEnabled()) {
                setVariable("asbBomId", getMainFooter().getValueNum(editMainFooterIndex, "asbBomId"));
            }
            updateProcessFooterVar();
            resetShowProcessFooterTable();
        }
    }

    /**
     * Same test as hasSubFooterData() but limited to process rows whose footerKey equals the given
     * main-footer row's key.
     */
    private boolean hasSubFooterData(final int rowIndex) {
        boolean flag = false;
        EditTable eTable = (EditTable) WebUtil.findComponent("processFooter");
        if (eTable == null) {
            return false;
        }
        String[] keyFields = new String[]{"footerKey"};
        String footerKey = MacUtil.getIndexStr(getMainFooter(), rowIndex, keyFields);
        SqlTable chkData = getProcessFooter().genEmptyTable();
        SqlTableLib.append(chkData, getProcessFooter());
        SqlTableLib.append(chkData, showProcessFooter);
        String primaryKey = eTable.getPrimarykey();
        String[] primaryKeyList = primaryKey.split(";");
        if (chkData != null && chkData.size() > 0) {
            for (int rec = 1; rec <= chkData.size(); rec++) {
                if (footerKey.equals(MacUtil.getIndexStr(chkData, rec, keyFields))) {
                    Object myField = null;
                    for (int i = 0; i < primaryKeyList.length; i++) {
                        myField = chkData.getValue(rec, primaryKeyList[i]);
                        if (myField instanceof Long) {
                            if (chkData.getLong(rec, primaryKeyList[i]) != 0) {
                                flag = true;
                                break;
                            }
                        } else if (myField instanceof Double) {
                            if (chkData.getDouble(rec, primaryKeyList[i]) != 0) {
                                flag = true;
                                break;
                            }
                        } else if (myField instanceof String) {
                            if (!"".equals(chkData.getString(rec, primaryKeyList[i]))) {
                                flag = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Assigns the process of the last clicked process row and its ndFooterKey to a material row.
     * It does nothing when the remembered index is 0 or outside the process working copy.
     */
    private void defaultMatProcessFields(SqlTable footer, int rowIndex) {
        int rec = ConvertLib.toInteger(getVariable("last_click_matBtn_row"));
        if (rec > 0 && rec <= showProcessFooter.size()) {
            long processId = showProcessFooter.getLong(rec, "processId");
            footer.setValue(rowIndex, "processId", processId);
            reGenMatFooterNdFooterKey(showProcessFooter, footer, rowIndex);
        }
    }
}
