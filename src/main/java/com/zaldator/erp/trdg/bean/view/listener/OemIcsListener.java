/*
 * Adds OEM costing to a trading document's edit view: each main footer line can own process rows
 * and material rows in two entity tables, linked by footerKey, with each material also pointing to
 * its process row by ndFooterKey. One main line's processes are edited at a time in the scratch
 * table showProcessFooter, and one of those process rows' materials in showMatFooter;
 * editProcessFooterIndex and editMatFooterIndex record which rows are open. The update* methods
 * copy scratch rows into the entity tables and the resetShow* methods copy them back out. Value
 * changes, buttons, lookups and table row events all lead into the calc_* methods, which roll
 * process and material costs with markup up into the main line's pc, matUc and uc, and on request
 * into its up. Most handlers act only when the controller variable enableOemIcs, set by
 * prepareData, is true, and everything reads state through the controller stored by
 * controllerInitialized.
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
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.ITableSum;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.decorator.OemIcsDecorator;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.IMacCalcDelegate;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.ITradingHelper;
import com.zaldator.erp.trdg.share.interfaces.LoadBomDataSourceHelper;
import com.zaldator.erp.trdg.share.util.OemIcsUtil;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * The type OemIcs listener.
 */
public class OemIcsListener implements ModuleViewListener, ITradingHelper, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set once in controllerInitialized; every variable, entity, module and business-entity lookup
     * goes through it, so it must be set before any other method runs.
     */
    ModuleController controller;

    /**
     * Scratch copy of the process rows that belong to the main line at editProcessFooterIndex. It
     * gets the entity process table's structure in initBomFooterTableStru, is refilled by
     * resetShowProcessFooterTable, is written back by updateProcessFooterTable, and is also
     * published as the controller variable of the same name.
     */
    protected SqlTable showProcessFooter;
    /**
     * Scratch copy of the material rows of one process row, the one at editMatFooterIndex in
     * showProcessFooter, matched by both footerKey and ndFooterKey.
     */
    protected SqlTable showMatFooter;
    /**
     * 1-based row in the main footer whose processes are open in showProcessFooter; 0 means none,
     * and the update methods do nothing until it is above 0.
     */
    private int editProcessFooterIndex;
    /**
     * 1-based row in showProcessFooter, not in the entity process table, whose materials are open
     * in showMatFooter.
     */
    private int editMatFooterIndex;

    /**
     * Cache of unit ratio rows (ratioN, ratioD) that grows by appending each query result;
     * myPriceIndex is rebuilt over the whole cache after every append.
     */
    private SqlTable myPriceTable;
    private ITableStaticIndex myPriceIndex;

    /**
     * Cache of dual-unit ratio rows (dualRatioN, dualRatioD), kept the same way as myPriceTable
     * and indexed by myDualUnitIndex on proId and dualUnitId.
     */
    private SqlTable myDualUnitTable;
    private ITableStaticIndex myDualUnitIndex;

    /**
     * Lookup type picked by the btn_load command, either "bomOem" or the source type followed by
     * "Bom". lookupParameter and dialogCallback use it to recognise their own lookup; it stays
     * null until the first load.
     */
    private String oemLookupType;

    @Override
    public void controllerInitialized(ViewController rootController) {
        // Assumes the root controller is a ModuleController; the cast throws otherwise.
        this.controller = (ModuleController) rootController;
        // Registers one instance of the inner listener on each of the process, material and main
        // footer tables; its methods branch on the table name, so a single class serves all three.
        getTableModel(getOemProcessTableName()).addListener(new OemIcsListener.ActionListener());
        getTableModel(getOemMatTableName()).addListener(new OemIcsListener.ActionListener());
        getTableModel(getFTName()).addListener(new OemIcsListener.ActionListener());
    }

    /**
     * The delegate is stored under "calcDelegate" elsewhere. It is used here for dual-quantity
     * refresh, unit conversion of material quantities and the main line's up and amount
     * recalculation.
     */
    public IMacCalcDelegate getCalcDelegate() {
        return (IMacCalcDelegate) getVariable("calcDelegate");
    }

    @Override
    public void afterCreated(ModuleAction action) {
        this.prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        // The status flag defaults to false when the action carries none, so a read that did not
        // succeed skips the setup.
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            // After prepareData, the whole main footer is passed to the ratio queries so the unit
            // and dual-unit caches start out primed from its rows, and load_oem_data seldom needs
            // a query per line.
            this.prepareData(action);
            //init price
            initPriceStru(getMainFooter());

            //init dual ratio
            initDualUnitStru(getMainFooter());
        }

    }

    @Override
    public void afterRefresh(ModuleAction action) {
        this.prepareData(action);
    }

    /**
     * Runs after create, read and refresh. enableOemIcs is decided per business entity; when it is
     * false nothing else is reset, so the scratch tables and indexes keep whatever they held.
     */
    private void prepareData(ModuleAction action) {
        setVariable("enableOemIcs", OemIcsUtil.enableOemIcs(getBeId()));
        if(ConvertLib.toBoolean(getVariable("enableOemIcs"))) {
            initBomFooterTableStru();

            //init Oem Cost Source Type combobox
            creatOemSourceOption();

            // Both panels start closed, since the scratch tables have just been replaced with
            // empty ones.
            setVariable("isShowProcessFooter", false);
            setVariable("isShowMatFooter", false);

            // Indexes go back to 0 to match the empty scratch tables; a stale index would make
            // later flushes read rows that are no longer there.
            editProcessFooterIndex = 0;
            editMatFooterIndex = 0;
        }
    }

    @Override
    public void beforeSave(ModuleAction action) {
        ModuleViewListener.super.beforeSave(action);

        // Edits in an open process panel exist only in the scratch tables. They must be flushed
        // before saving or they are lost; this flush also writes the open material panel.
        if (ConvertLib.toBoolean(getVariable("isShowProcessFooter"))) {
            updateProcessFooterTable();
        }

        // Fills in currency and rate on lines that have no OEM currency or no product, so saved
        // lines carry the document's values.
        defaultOemCur();

        //delete empty row
        ITableDelete delete = new TableDeleteAdapter(getOemProcessFooter()) {
            @Override
            public boolean condition() {
                // Rows with no process, such as the default row added when a panel opens empty,
                // are dropped before saving.
                return src.getLong(srcRow, "processId") <= 0;
            }
        };
        delete.action();

        delete = new TableDeleteAdapter(getOemMatFooter()) {
            @Override
            public boolean condition() {
                // Material rows with no product are dropped in the same way.
                return src.getLong(srcRow, "proId") <= 0;
            }
        };
        delete.action();
    }

    /**
     * Rejects an OEM rate that is not strictly positive and any negative markup or profit. For
     * example oemRate 0 gives false while markup 0 gives true. Table cell ids are built as the
     * table name, an underscore and the column, and any id not listed here is accepted.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();

        String id = component.getId();
        if ("oemRate".equals(id)) {
            return ConvertLib.toDouble(value) > 0;
        } else if ("markup".equals(id)) {
            return ConvertLib.toDouble(value) >= 0;
        } else if ((getMTName()+"_profit").equals(id)) {
            return ConvertLib.toDouble(value) >= 0;
        } else if ((getOemProcessTableName()+"_markup").equals(id)) {
            return ConvertLib.toDouble(value) >= 0;
        } else if ((getOemMatTableName()+"_markup").equals(id)) {
            return ConvertLib.toDouble(value) >= 0;
        }

        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        // Every branch below is skipped when OEM costing is off for this business entity.
        if (ConvertLib.toBoolean(getVariable("enableOemIcs"))) {
            UIComponent component = vce.getComponent();

            // A change to the document's currency or customer re-runs defaultOemCur, which only
            // touches lines whose oemCurId or proId is 0, so lines with their own OEM currency
            // keep it.
            if ((getMTName()+"_curId").equals(component.getId())) {
                defaultOemCur();
            }else if ((getMTName()+"_cusId").equals(component.getId())) {
                defaultOemCur();
            } else if ("oemCurId".equals(component.getId())) {
                // The previous currency is kept as oldOemCurId before assign_oem_cur recalculates
                // the rate variable for the new one.
                setVariable("oldOemCurId", ConvertLib.toLong(vce.getOldValue()));
                assign_oem_cur();
            } else if ("markup".equals(component.getId())) {
                // The previous markup is kept as oldMarkup; assign_markup then pushes the new
                // value to the process and material rows of the open main line.
                setVariable("oldMarkup", ConvertLib.toDouble(vce.getOldValue()));
                assign_markup();
            } else if (component instanceof EditTable) {
                EditTable eTable = (EditTable) vce.getComponent();
                String tableName = eTable.getTableName();
                String columnName = eTable.getCellColumnName();
                EditTableModel tableModel = getTableModel(tableName);
                // The edited cell's row id is turned into the 1-based row index that the SqlTable
                // calls below use.
                int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

                if ("mainFooter".equals(component.getId())) {
                    SqlTable footer = getEntity().getData(tableName);
                    // A new product or source makes the open scratch rows belong to the old
                    // choice, so both panels are closed without writing them back.
                    if (MacUtil.isIn(columnName, new String[]{"proId", "sourceType", "sourceId"})) {
                        setVariable("isShowProcessFooter", false);
                        setVariable("isShowMatFooter", false);
                        WebUtil.update(new String[]{"oemInstantCost"});
                    } else if ("unitId".equals(eTable.getCellColumnName())) {
                        // A unit change recalculates only this line's costs, without flushing the
                        // scratch tables.
                        calc_main_uc(footer, rowIndex);
                    } else if ("profit".equals(eTable.getCellColumnName())) {
                    }
                } else if ("processFooter".equals(component.getId())) {
                    // The old process is cleared first, which also deletes its materials from the
                    // entity table. When the lookup returned rows, the first one fills this row
                    // and any further ones go into new rows.
                    if (columnName.equals("processId")) {
                        clearProcessFooterInfo(rowIndex);
                        SqlTable processList = eTable.getLookupResult();
                        if (processList != null && processList.size() > 0) {
                            load_process(rowIndex, processList, eTable);
                        }
                    } else if (MacUtil.isIn(columnName, new String[]{"uc", "hour", "costUnitPer"})) {
                        // uc, hour or costUnitPer all feed pc, so pc and then markupPc are
                        // recalculated. The roll-up passes true so the scratch rows reach the
                        // entity tables before they are summed; otherwise the sum would miss this
                        // edit.
                        calc_process_pc(showProcessFooter, rowIndex);
                        calc_process_markupPc(showProcessFooter, rowIndex);
                        calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
                        MacWebUtil.reloadEditTable("mainFooter");
                    } else if (MacUtil.isIn(columnName, new String[]{"markup"})) {
                        // A markup change leaves pc as it is, so only markupPc and the roll-up are
                        // redone.
                        calc_process_markupPc(showProcessFooter, rowIndex);
                        calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
                        MacWebUtil.reloadEditTable("mainFooter");
                    }
                } else if ("matFooter".equals(component.getId())) {
                    if (columnName.equals("proId")) {
                        SqlTable proList = eTable.getLookupResult();
                        // An empty lookup result means the product was cleared, so the row's
                        // product data is wiped instead of loaded.
                        if (proList == null || proList.size() == 0) {
                            clearMatFooterInfo(rowIndex);
                        } else {
                            load_mat_code(rowIndex, proList, eTable);
                        }
                    } else if (MacUtil.isIn(columnName, new String[]{"matcatId", "refdest"})) {
                        // matcatId and refdest are part of the duplicate key (proId, matcatId,
                        // refdest), so only the edited row is checked again.
                        check_dup_bomt(eTable, rowIndex, rowIndex);
                    } else if (MacUtil.isIn(columnName, new String[]{"qtyNeed"})) {
                        //Dual Unit Need
                        getCalcDelegate().refresh_dual_qty_field(showMatFooter, rowIndex, "unitId", "qtyNeed", "dualUnitId", "dualQty");

                        // After the delegate refreshes the dual quantity, matUc and then
                        // markupMatUc are recalculated and the open main line is rolled up again.
                        calc_mat_matUc(showMatFooter, rowIndex);
                        calc_mat_markupMatUc(showMatFooter, rowIndex);
                        calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
                        MacWebUtil.reloadEditTable("mainFooter");
                    } else if (MacUtil.isIn(columnName, new String[]{"unitId"})) {
                        // The previous unit id is given to the delegate so qtyNeed can be
                        // recalculated for the new unit, and the costs that depend on it follow.
                        long oldUnitId = ConvertLib.toLong(vce.getOldValue());
                        getCalcDelegate().calc_qty_a_unit(showMatFooter, rowIndex, oldUnitId, false, "unitId","qtyNeed");

                        calc_mat_matUc(showMatFooter, rowIndex);
                        calc_mat_markupMatUc(showMatFooter, rowIndex);
                        calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
                        MacWebUtil.reloadEditTable("mainFooter");
                    } else if (MacUtil.isIn(columnName, new String[]{"dualUnitId"})) {
                        long oldDualUnitId = ConvertLib.toLong(vce.getOldValue());
                        // A dual-unit change only recalculates the dual quantity through the
                        // delegate; no cost changes, so no roll-up follows.
                        getCalcDelegate().calc_qty_a_unit(showMatFooter, rowIndex, oldDualUnitId, true);
                    } else if (MacUtil.isIn(columnName, new String[]{"uc"})) {
                        // A new material unit cost changes matUc and markupMatUc, and the main
                        // line is rolled up again.
                        calc_mat_matUc(showMatFooter, rowIndex);
                        calc_mat_markupMatUc(showMatFooter, rowIndex);
                        calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
                        MacWebUtil.reloadEditTable("mainFooter");
                    } else if (MacUtil.isIn(columnName, new String[]{"markup"})) {
                        // A material markup change leaves matUc as it is, so only markupMatUc and
                        // the roll-up are redone.
                        calc_mat_markupMatUc(showMatFooter, rowIndex);
                        calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
                        MacWebUtil.reloadEditTable("mainFooter");
                    }
                }
            }
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        // Adds filter conditions to lookups opened from the OEM tables or from the source load;
        // with OEM costing off every lookup stays unfiltered.
        if (ConvertLib.toBoolean(getVariable("enableOemIcs"))) {
            StParameter param = (StParameter) event.getSource();
            List<FormatCond> appendConds = param.getAppendConds();

            String compId = event.getComponentId();
            if ("matFooter".equals(compId)) {
                int index = event.getLookupAction().getRowIndex();
                String columnName = event.getLookupAction().getFrom();
                if("proId".equals(columnName)){
                    // The finished product of the open main line is excluded, so it is not offered
                    // as its own material.
                    appendConds.add(ErpQueryUtil.simpleCond("id", "<>", getMainFooter().getValueStr(editProcessFooterIndex, "proId")));

                    // Prices must be effective on the document's tDate, or on today's date when
                    // the document has none; the same fallback is used for the unit lookup below.
                    String tDate = getMainData().getValueStr(1, "tDate");
                    if (StringLib.isEmpty(tDate))
                        tDate = DateLib.dateToString(DateLib.getCurDate());
                    // Joins the price row's unit to the product's unit, so only prices in matching
                    // units count.
                    appendConds.add(ErpQueryUtil.simpleCond("#oemPro#.unitId = #oemPro.id.price#.unitId"));
                    appendConds.add(ErpQueryUtil.simpleCond("oemPro.id.price.effDate", "<=", tDate));
                    appendConds.add(ErpQueryUtil.simpleCond("oemPro.id.price.endDate", ">=", tDate));
                } else if ("unitId".equals(columnName)) {
                    // Offers only units of this row's product that are not expired and are
                    // effective on the document date.
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=", showMatFooter.getLong(index, "proId") + ""));
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));

                    String tDate = getMainData().getValueStr(1, "tDate");
                    if (StringLib.isEmpty(tDate))
                        tDate = DateLib.dateToString(DateLib.getCurDate());
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
                } else if (columnName.equals("dualUnitId")) {
                    // Dual-unit parameters are added only for the proDualUnit lookup type; other
                    // lookup types on this column get no extra conditions.
                    if (event.getLookupAction().getLookupType().equals("proDualUnit"))
                        TradeBeanUtil.addDualUnitParameter(param,showMatFooter,index);
                }
            } else if("processFooter".equals(compId)) {
                String columnName = event.getLookupAction().getFrom();
                if("processId".equals(columnName)){
                    // These parameters give the process lookup the document date and the open main
                    // line's product and unit, and ask it to recalculate uc for them.
                    param.getParams().put("reCalcUc", true);
                    param.getParams().put("tDate", getMainData().getValueStr(1, "tDate"));
                    param.getParams().put("proId", getMainFooter().getLong(editProcessFooterIndex, "proId"));
                    param.getParams().put("unitId", getMainFooter().getLong(editProcessFooterIndex, "unitId"));
                }
            } else if (oemLookupType != null && oemLookupType.equals(event.getLookupAction().getLookupType())) {
                // When the source module is a form-editor module that is not separated by business
                // entity, the lookup searches with beId 0; in every other case it uses the current
                // business entity.
                if (ConvertLib.toString(getVariable("oemSourceType")) != null && CawGlobal.getModule(ConvertLib.toString(getVariable("oemSourceType"))).isFmEditor() && !MacUtil.isBESeparate(ConvertLib.toString(getVariable("oemSourceType")))) {
                    event.getLookupAction().setBeId(0L);
                } else {
                    event.getLookupAction().setBeId(getBeId());
                }

                // The document date, or today when it is empty, limits source records to those
                // dated on or before it.
                String tDate = getMainData().getValueStr(1, "tDate");
                if (StringLib.isEmpty(tDate))
                    tDate = DateLib.dateToString(DateLib.getCurDate());

                if (MacUtil.isIn(oemLookupType,new String[]{"bomOem"})) {
                    // BOM sources are filtered by their own tDate and by the parent product
                    // pproId, which must equal the open main line's product.
                    appendConds.add(ErpQueryUtil.simpleCond(oemLookupType+".tDate", "<=", tDate));
                    appendConds.add(ErpQueryUtil.simpleCond(oemLookupType+".pproId", "=", getMainFooter().getValueStr(editProcessFooterIndex, "proId")));
                } else {
                    // For document sources the header fields are reached through the hId path to
                    // the source module's main table: a date on or before, the same customer, and
                    // a footer product equal to the open main line's.
                    String mainPrefix = oemLookupType+".hId."+getOemSourceMainTableName()+".";
                    appendConds.add(ErpQueryUtil.simpleCond(mainPrefix+"tDate", "<=", tDate));
                    appendConds.add(ErpQueryUtil.simpleCond(mainPrefix+"cusId", "=", getMainData().getValueStr(1, "cusId")));
                    appendConds.add(ErpQueryUtil.simpleCond(oemLookupType+".proId", "=", getMainFooter().getValueStr(editProcessFooterIndex, "proId")));

                    // Keeps only source lines that have at least one process row, matched on hId
                    // and footerKey in the source module's process table.
                    appendConds.add(ErpQueryUtil.simpleCond(" exists (select 1 from " + getOemSourceProcessTableName() + " where " + getOemSourceProcessTableName() + ".hId = #"+oemLookupType+"#.hId and " + getOemSourceProcessTableName() + ".footerKey = #"+oemLookupType+"#.footerKey)" ));

                    // When the source is this same module, the document being edited is excluded
                    // so it cannot load its own lines.
                    if (getModule().equals(getVariable("oemSourceType"))) {
                        appendConds.add(ErpQueryUtil.simpleCond(mainPrefix+"id", "!=", getMainData().getValueStr(1, "id")));
                    }
                }
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        // Changing business entity closes both panels without flushing them.
        if ("beChange".equals(command)) {
            setVariable("isShowProcessFooter", false);
            setVariable("isShowMatFooter", false);
        } else if (command.equals("viewMatLocLvl") && vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            TradeWebUtil.view_sub_table_location_stock_level(eTable, getOemMatTableName(), showMatFooter, rowIndex);
        } else if (ConvertLib.toBoolean(getVariable("enableOemIcs"))) {
            if ("btn_load".equals(command)) {
                // With no source type chosen, the load button does nothing.
                if (!ConvertLib.toString(getVariable("oemSourceType")).isEmpty()) {
                    // A plain BOM source opens the bomOem lookup, whose result comes back through
                    // dialogCallback.
                    if(ConvertLib.toString(getVariable("oemSourceType")).equals("bom")){
                        oemLookupType = "bomOem";
                    } else {
                        // This source type opens no lookup and loads straight from the effective
                        // data of the open line. When no match is found and the BOM module is
                        // enabled, it falls back to BOM data and takes its first row. For example,
                        // effOemDataIndex 0 with sourceBomType "x" and BOM enabled reloads with
                        // "bom" and uses row 1.
                        if(ConvertLib.toString(getVariable("oemSourceType")).equals("srcOemIcsType")){
                            String sourceBomType = getSourceBomType();
                            SqlTable effOemData = loadEffOemData(editProcessFooterIndex, sourceBomType);
                            int effOemDataIndex = getSourceOemBomDataIndex(effOemData);
                            if (effOemDataIndex <= 0) {
                                if (isBomAppEnabled() && !sourceBomType.equals("bom")) {
                                    effOemData = loadEffOemData(editProcessFooterIndex,"bom");
                                    effOemDataIndex = 1;
                                    sourceBomType = "bom";
                                }
                            }
                            if (effOemData != null && effOemData.size() > 0 && effOemDataIndex > 0) {
                                // BOM rows identify the record through bomId instead of id.
                                long id = effOemData.getLong(effOemDataIndex, "id");
                                if (sourceBomType.equals("bom")) {
                                    id = effOemData.getLong(effOemDataIndex, "bomId");
                                }
                                load_oem_data(id, sourceBomType);
                            }
                            // Returns early so the lookup dialog below is not opened.
                            return;
                        } else {
                            // Every other source type uses a lookup named after the type with
                            // "Bom" added.
                            oemLookupType = ConvertLib.toString(getVariable("oemSourceType"))+"Bom";
                        }

                    }
                    // The chosen record comes back in dialogCallback, which matches the dialog
                    // name against oemLookupType.
                    MacWebUtil.browseData(oemLookupType, false, oemLookupType);
                }
            } else if ("processBtn".equals(command) && vae.getComponent() instanceof EditTable) {//Process Btn
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                SqlTable footer = getMainFooter();
                // A process panel needs a product on the line; otherwise a message is shown and
                // nothing opens.
                if (footer.getLong(rowIndex, "proId") == 0) {
                    WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput")  + CawGlobal.getMess("ce01_core.pro"));
                    return;
                }

                // When another line's panel is open, that line is flushed and its material panel
                // closed first, and its row is redrawn so its cost columns refresh.
                if (editProcessFooterIndex != rowIndex && ConvertLib.toBoolean(getVariable("isShowProcessFooter"))) {
                    updateProcessFooterTable();
                    setVariable("isShowMatFooter", false);

                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(editProcessFooterIndex));
                }
                // Clicking the open line again flushes it and closes the panels. Otherwise the
                // clicked line is opened; the index must be set before
                // resetShowProcessFooterTable, which reads it to pick the rows.
                if (editProcessFooterIndex == rowIndex && ConvertLib.toBoolean(getVariable("isShowProcessFooter"))) {
                    updateProcessFooterTable();
                    setVariable("isShowProcessFooter", false);
                    setVariable("isShowMatFooter", false);
                } else {
                    setVariable("isShowProcessFooter", true);
                    editProcessFooterIndex = rowIndex;
                    resetShowProcessFooterTable();

                }
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                WebUtil.update(new String[]{"oemInstantCost"});
            } else if ("matBtn".equals(command) && vae.getComponent() instanceof EditTable) {//Mat Btn
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                // The same toggle for materials: another process row's open panel is flushed
                // before switching, and the same row flushes and closes.
                if (editMatFooterIndex != rowIndex && ConvertLib.toBoolean(getVariable("isShowMatFooter"))) {
                    updateMatFooterTable();

                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(editMatFooterIndex));
                }
                if (editMatFooterIndex == rowIndex && ConvertLib.toBoolean(getVariable("isShowMatFooter"))) {
                    updateMatFooterTable();
                    setVariable("isShowMatFooter", false);
                } else {
                    setVariable("isShowMatFooter", true);
                    editMatFooterIndex = rowIndex;
                    resetShowMatFooterTable();
                }
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
                WebUtil.update(new String[]{"oemMatFooterPanel"});
            } else if ("updateOemUp".equals(command)) {
                // Iterating a SqlTable yields its row indexes. Each line's up is recalculated;
                // calc_main_up leaves a line alone when its qty is 0 or it has no process or
                // material rows.
                for (Integer integer : getMainFooter()) {
                    int i = integer;
                    calc_main_up(getMainFooter(), i);
                }
                MacWebUtil.reloadEditTable("mainFooter");
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        if (ConvertLib.toBoolean(getVariable("enableOemIcs"))) {
            CawDialog dialog = (CawDialog) vae.getSource();
            String dialogName = dialog.getDialogName();
            if ("changeCur".equals(dialogName)) {
                // Confirming the currency-change dialog re-defaults the OEM currency on lines that
                // lack one.
                if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                    defaultOemCur();
                }
            } else if (oemLookupType != null && oemLookupType.equals(dialog.getDialogName())) {
                // Only an OK close loads data; the id is taken from the returned JSON, and the
                // current oemSourceType variable is used as the source type.
                if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                    JSONObject lookupResult = ((JSONObject) dialog.getReturn().getResult());
                    load_oem_data(lookupResult.getLong("id"));
                }
            }
        }
    }

    @Override
    public String getFTName() {
        // Read from the controller variable mainFooterName; with no name set, the result is an
        // empty string and getMainFooter returns null.
        if (!StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
            return ConvertLib.toString(controller.getVariable("mainFooterName"));
        }

        return "";
    }

    @Override
    public SqlTable getMainFooter() {
        if (!StringLib.isEmpty(getFTName())) {
            return getEntity().getData(getFTName());
        }

        return null;
    }

    public String getMTName() {
        // With no entity loaded the result is an empty string, so the cell ids built from it in
        // validateValue and valueChange match nothing.
        if(getEntity() == null){
            return "";
        }
        return getEntity().getMainTableName();
    }

    @Override
    public SqlTable getMainData(){
        SqlEntity entity =  getEntity();
        if (entity == null) {
            return null;
        }
        return entity.getMainData();
    }

    public String getOemSourceMainTableName() {
        // The module named by the oemSourceType variable supplies the main table used in source
        // lookup paths.
        String name = CawGlobal.getModule((String)getVariable("oemSourceType")).getMainTable();
        if(!StringLib.isEmpty(name)) {
            return name;
        }

        return "";
    }

    public String getOemSourceProcessTableName() {
        // The source module's "processFooter" parameter names the table used by the exists
        // condition in lookupParameter.
        String name = CawGlobal.getModule((String)getVariable("oemSourceType")).getParam().get("processFooter");
        if(!StringLib.isEmpty(name)) {
            return name;
        }
        return "";
    }

    public String getOemProcessTableName() {
        // This module's "processFooter" parameter names the entity process table, or an empty
        // string when it is unset.
        String name = CawGlobal.getModule(getModule()).getParam().get("processFooter");
        if(!StringLib.isEmpty(name)) {
            return name;
        }
        return "";
    }

    public String getOemMatTableName() {
        // This module's "matFooter" parameter names the entity material table, or an empty string
        // when it is unset.
        String name = CawGlobal.getModule(getModule()).getParam().get("matFooter");
        if(!StringLib.isEmpty(name)) {
            return name;
        }
        return "";
    }

    public SqlTable getOemProcessFooter(){
        return getEntity().getData(getOemProcessTableName());
    }

    public SqlTable getOemMatFooter(){
        return getEntity().getData(getOemMatTableName());
    }

    @Override
    public String getModule() {
        return controller.getModule();
    }

    public SqlEntity getEntity(){
        return controller.getEntity();
    }

    @Override
    public void setVariable(String key, Serializable value) {
        controller.setVariable(key,value);
    }

    @Override
    public Serializable getVariable(String key){
        return controller.getVariable(key);
    }


    public Long getCoaSetId() {
        return MacUtil.getCoaSetId(getBeId());
    }

    public int getAmtDecimal(){
        return MacUtil.getAmtDecimal(getBeId());
    }

    public int getUpDecimal(){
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

    public Map<String, EditTableModel> getEditTableModels() {
        // The table model map is stored under cawTableModel; null is returned when it is absent,
        // and the cast is unchecked.
        Serializable tableModels = controller.getVariable("cawTableModel");
        if (tableModels == null)
            return null;
        return (Map<String, EditTableModel>) tableModels;
    }

    public EditTableModel getTableModel(String tableName) {
        Map<String, EditTableModel> map = getEditTableModels();
        if (map == null)
            return null;
        return map.get(tableName);
    }


    //Process Start
    private boolean beforeFooterDelete(String tableName, int rowIndex) {
        // Deleting a main line removes all of its process and material rows from the entity tables
        // by footerKey, and closes the panels when it was the open line.
        if (getFTName().equals(tableName)) {
            String myfooterkey = getMainFooter().getString(rowIndex, "footerKey");
            ITableDelete delete = new TableDeleteAdapter(getOemProcessFooter()) {
                public boolean condition() {
                    return myfooterkey.equals(src.getString(srcRow, "footerKey"));
                }
            };
            delete.action();

            delete = new TableDeleteAdapter(getOemMatFooter()) {
                public boolean condition() {
                    return myfooterkey.equals(src.getString(srcRow, "footerKey"));
                }
            };
            delete.action();
            if (rowIndex == editProcessFooterIndex) {
                setVariable("isShowProcessFooter", false);
                setVariable("isShowMatFooter", false);
                WebUtil.update(new String[]{"oemInstantCost"});
            }
        } else if (getOemProcessTableName().equals(tableName)) {
            // For the process table, rowIndex addresses the scratch table; that row's materials
            // are removed from the entity material table by footerKey and ndFooterKey together.
            String footerkey = showProcessFooter.getString(rowIndex, "footerKey");
            String ndfooterkey = showProcessFooter.getString(rowIndex, "ndFooterKey");
            ITableDelete delete = new TableDeleteAdapter(getOemMatFooter()) {
                public boolean condition() {
                    return footerkey.equals(src.getString(srcRow, "footerKey")) && ndfooterkey.equals(src.getString(srcRow, "ndFooterKey"));
                }
            };
            delete.action();
            // Both values are scratch indexes, so this detects deletion of the process row whose
            // material panel is open.
            if (rowIndex == editMatFooterIndex) {
                setVariable("isShowMatFooter", false);
                WebUtil.update(new String[]{"oemMatFooterPanel"});
            }
        }
        // Every path returns true, so the deletion always goes ahead.
        return true;
    }

    private void afterFooterDelete(String tableName) {
        // After a process or material row is deleted, the open main line is rolled up again, with
        // the scratch rows flushed first.
        if (getOemProcessTableName().equals(tableName)) {
            calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
            MacWebUtil.reloadEditTable("mainFooter");
        } else if (getOemMatTableName().equals(tableName)) {
            calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
            MacWebUtil.reloadEditTable("mainFooter");
        }
    }

    private void footerDefault(String tableName, int rowIndex) {
        // New rows in the process or material tables get defaults in the scratch tables, taken
        // from the variables the open panel set.
        if (ConvertLib.toBoolean(getVariable("enableOemIcs"))) {
            if (getOemProcessTableName().equals(tableName)) {
                processFooterDefault(showProcessFooter, rowIndex);
            } else if (getOemMatTableName().equals(tableName)) {
                matFooterDefault(showMatFooter, rowIndex);
            }
        }
    }

    private boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // In the material table processId is never editable, because it comes from the open
        // process row, and the dual-unit fields are editable only when the product needs a dual
        // unit.
        if (tableName.equals(getOemMatTableName())) {
            if (MacUtil.isIn(columnName, new String[]{"processId"})) {
                return false;
            } else if (MacUtil.isIn(columnName, new String[]{"dualQty", "dualUnitId"})) {
                return showMatFooter.getBoolean(rowIndex, "dualUnitNeed");
            }
        } else if (tableName.equals(getOemProcessTableName())) {
            if ("matBtn".equals(columnName)) {
                // The material button works only once the process row has a process.
                return showProcessFooter.getLong(rowIndex, "processId") > 0;
            } else if (MacUtil.isIn(columnName, new String[]{"hour", "timeUnit"})) {
                // Hours and time unit are editable only for rows costed per "cu".
                return showProcessFooter.getValueStr(rowIndex, "costUnitPer").equals("cu");
            }
        } else if (tableName.equals(getFTName())) {
            if ("processBtn".equals(columnName)) {
                // The process button works only once the main line has a product.
                return getMainFooter().getLong(rowIndex, "proId") > 0;
            }
        }
        return true;
    }


    private boolean footerCellVisible(String tableName, String columnName) {
        // The OEM cost columns of the main footer are shown only when OEM costing is on; all other
        // columns are always visible.
        if (!StringLib.isEmpty(getFTName()) && getMainFooter() != null && tableName.equals(getFTName()) && MacUtil.isIn(columnName, new String[] { "processBtn", "pc", "matUc", "uc", "profit" })) {
            return ConvertLib.toBoolean(getVariable("enableOemIcs"));
        }
        return true;
    }
    //Process end

    private void initBomFooterTableStru(){
        // genEmptyTable gives each scratch table the structure of its entity table with no rows.
        showProcessFooter = getOemProcessFooter().genEmptyTable();
        setVariable("showProcessFooter", showProcessFooter);

        showMatFooter = getOemMatFooter().genEmptyTable();
        setVariable("showMatFooter", showMatFooter);
    }

    //update processFooter table update
    private void updateProcessFooterTable(){
        updateProcessFooterTable(true);
    }

    private void updateProcessFooterTable(boolean needDelete){
        // Runs only when a process panel is open on a real line.
        if (ConvertLib.toBoolean(getVariable("isShowProcessFooter")) && editProcessFooterIndex > 0) {
            //UI
            controller.notifyDecorator(OemIcsDecorator.class, (decorator, params) -> decorator.beforUpdateProcessFooterTable((boolean)params[0]), needDelete);

            // Materials are flushed first because their keys come from showProcessFooter at
            // editMatFooterIndex, and pruning the process rows below could move that row.
            updateMatFooterTable(needDelete);
            String footerKey = getMainFooter().getValueStr(editProcessFooterIndex, "footerKey");
            SqlTable processFooter = getOemProcessFooter();

            // needDelete removes placeholder rows with no process from the scratch table; roll-ups
            // during editing pass false so a blank row the user is filling stays.
            if (needDelete) {
                ITableDelete delete = new TableDeleteAdapter(showProcessFooter) {
                    public boolean condition() {
                        return src.getLong(srcRow, "processId") <= 0;
                    }
                };
                delete.action();
            }

            // Every entity row of this main line is replaced by the scratch rows, so the scratch
            // table is the authority while the panel is open.
            ITableDelete delete = new TableDeleteAdapter(processFooter) {
                public boolean condition() {
                    return src.getValueStr(srcRow, "footerKey").equals(footerKey);
                }
            };
            delete.action();

            // Next the panel's header variables are copied onto the main line and uc is
            // recalculated with needUpdateSubFooter false; passing true would call back into this
            // method and loop.
            SqlTableLib.append(processFooter, showProcessFooter);

            //update var
            updateProcessFooterVar();

            //update main line uc
            calc_main_uc(getMainFooter(), editProcessFooterIndex);
            MacWebUtil.reloadEditTable("mainFooter");
        }
    }

    private void resetShowProcessFooterTable(){
        // Runs only when the panel flag is on.
        if (ConvertLib.toBoolean(getVariable("isShowProcessFooter"))) {
            //UI
            controller.notifyDecorator(OemIcsDecorator.class, (decorator, params) -> decorator.beforeResetShowProcessFooterTable(), new Object[0]);

            showProcessFooter.clear();
            // The header variables must be loaded before the default row below is filled, because
            // processFooterDefault reads markup and footerKey from them.
            prepareProcessFooterVar(getMainFooter(), editProcessFooterIndex);

            String footerKey = getMainFooter().getValueStr(editProcessFooterIndex, "footerKey");
            SqlTable processFooter = getOemProcessFooter();
            ITableAppend append = new TableAppendAuto(showProcessFooter, processFooter) {
                @Override
                public boolean condition() {
                    return processFooter.getValueStr(incRow, "footerKey").equals(footerKey);
                }
            };
            append.action();

            // An empty line gets one default row, so the user has a row to type into.
            if (showProcessFooter.size() == 0) {
                int rowIndex = showProcessFooter.addRow();
                processFooterDefault(showProcessFooter, rowIndex);
            }
        }
    }

    private void processFooterDefault(SqlTable footer, int rowIndex){
        // New process rows default to costing per "cu" with hours in "hh", and take their markup
        // and footerKey from the open panel.
        footer.setValue(rowIndex, "costUnitPer", "cu");
        footer.setValue(rowIndex, "timeUnit", "hh");
        footer.setValue(rowIndex, "markup", ConvertLib.toDouble(getVariable("markup")));
        footer.setValue(rowIndex, "footerKey", ConvertLib.toLong(getVariable("footerKey")));
    }

    private void updateMatFooterTable() {
        updateMatFooterTable(true);
    }

    private void updateMatFooterTable(boolean needDelete) {
        // Runs only when a material panel is open; the keys come from the open scratch process
        // row.
        if (ConvertLib.toBoolean(getVariable("isShowMatFooter")) && editMatFooterIndex > 0) {
            String footerKey = showProcessFooter.getValueStr(editMatFooterIndex, "footerKey");
            String ndFooterKey = showProcessFooter.getValueStr(editMatFooterIndex, "ndFooterKey");

            SqlTable matFooter = getOemMatFooter();

            // The prune drops rows missing a product or unit, or with a qtyNeed of 0 or less,
            // before they are written back.
            if (needDelete) {
                ITableDelete delete = new TableDeleteAdapter(showMatFooter) {
                    public boolean condition() {
                        return src.getLong(srcRow, "proId") <= 0 || src.getLong(srcRow, "unitId") <= 0 || src.getDouble(srcRow, "qtyNeed") <= 0;

                    }
                };
                delete.action();
            }

            // The entity rows for this process row are replaced by the scratch rows, matched on
            // both keys.
            ITableDelete delete = new TableDeleteAdapter(matFooter) {
                public boolean condition() {
                    return src.getValueStr(srcRow, "footerKey").equals(footerKey) && src.getValueStr(srcRow, "ndFooterKey").equals(ndFooterKey);
                }
            };
            delete.action();

            SqlTableLib.append(matFooter, showMatFooter);
        }
    }

    private void resetShowMatFooterTable() {
        // Refills showMatFooter from the entity rows of the process row at editMatFooterIndex,
        // after setting the variables that matFooterDefault reads; an empty result gets one
        // default row.
        if (ConvertLib.toBoolean(getVariable("isShowMatFooter"))) {
            showMatFooter.clear();
            prepareMatFooterVar(showProcessFooter, editMatFooterIndex);

            String footerKey = showProcessFooter.getValueStr(editMatFooterIndex, "footerKey");
            String ndFooterKey = showProcessFooter.getValueStr(editMatFooterIndex, "ndFooterKey");

            SqlTable matFooter = getOemMatFooter();
            ITableAppend append = new TableAppendAuto(showMatFooter, matFooter) {
                @Override
                public boolean condition() {
                    return matFooter.getValueStr(incRow, "footerKey").equals(footerKey) && matFooter.getValueStr(incRow, "ndFooterKey").equals(ndFooterKey);
                }
            };
            append.action();

            if (showMatFooter.size() == 0) {
                int rowIndex = showMatFooter.addRow();
                matFooterDefault(showMatFooter, rowIndex);
            }
        }
    }

    private void matFooterDefault(SqlTable footer, int rowIndex){
        // New material rows inherit the open process row's process, markup and both keys through
        // the controller variables.
        footer.setValue(rowIndex, "processId", ConvertLib.toLong(getVariable("processId")));

        footer.setValue(rowIndex, "markup", ConvertLib.toDouble(getVariable("markup")));
        footer.setValue(rowIndex, "footerKey", ConvertLib.toString(getVariable("footerKey")));
        footer.setValue(rowIndex, "ndFooterKey", ConvertLib.toString(getVariable("ndFooterKey")));
    }

    private void prepareProcessFooterVar(SqlTable footer, int rowIndex){
        // A line with no source type of its own shows the default source chosen in
        // creatOemSourceOption.
        setVariable("footerKey", footer.getString(rowIndex, "footerKey"));
        String oemSourceType = StringLib.isEmpty(footer.getString(rowIndex, "oemSourceType")) ? ConvertLib.toString(getVariable("defaultBomSource")) : footer.getString(rowIndex, "oemSourceType");
        setVariable("oemSourceType", oemSourceType);
        setVariable("oemCurId", footer.getLong(rowIndex, "oemCurId"));
        setVariable("oemRate", footer.getDouble(rowIndex, "oemRate"));
        setVariable("markup", footer.getDouble(rowIndex, "markup"));
    }

    private void updateProcessFooterVar(){
        // Copies the panel header values (source type, currency, rate, markup) back onto the open
        // main line, reversing prepareProcessFooterVar.
        getMainFooter().setValue(editProcessFooterIndex, "oemSourceType", getVariable("oemSourceType"));
        getMainFooter().setValue(editProcessFooterIndex, "oemCurId", getVariable("oemCurId"));
        getMainFooter().setValue(editProcessFooterIndex, "oemRate", getVariable("oemRate"));
        getMainFooter().setValue(editProcessFooterIndex, "markup", getVariable("markup"));
    }

    private void prepareMatFooterVar(SqlTable footer, int rowIndex){
        // Sets the variables that matFooterDefault copies into new material rows.
        setVariable("footerKey", footer.getString(rowIndex, "footerKey"));
        setVariable("ndFooterKey", footer.getString(rowIndex, "ndFooterKey"));
        setVariable("processId", footer.getLong(rowIndex, "processId"));
        setVariable("markup", footer.getDouble(rowIndex, "markup"));
    }

    private void defaultOemCur() {
        // A line gets the document's currency and rate when its OEM currency is 0 or its product
        // is 0. A line with no product is reset even when it already has a currency.
        SqlTable sot = this.getMainFooter();
        for (int i = 1; i <= sot.size(); i++) {
            if (sot.getLong(i, "oemCurId") == 0 || sot.getLong(i, "proId") == 0) {
                sot.setValue(i, "oemCurId", getMainData().getValue(1, "curId"));
                sot.setValue(i, "oemRate", getMainData().getValue(1, "rate"));
            }
        }
    }

    private void creatOemSourceOption() {
        // Builds the source type combo from the configured source list and picks the default
        // source.
        SqlTable sourceList = OemIcsUtil.getAllOemSource(getBeId(), getModule());
        ArrayList<ComboOption> optionList = new ArrayList<>();
        String module;
        String defaultBomSource = OemIcsUtil.getOemDefSourceBom(getBeId(), getModule());
        boolean hasDefSource = false;
        for (int rowIndex = 1; rowIndex <= sourceList.size(); rowIndex++) {
            module = sourceList.getString(rowIndex, "code");
            ComboOption option = new ComboOption();
            option.setValue(module);
            option.setValueExpression("label", new MessAttributeDecorator(sourceList.getValueStr(rowIndex, "labelMess")));
            option.setType("option");
            optionList.add(option);
            // Records whether the configured default is one of the listed codes.
            if(defaultBomSource.equals(module)) {
                hasDefSource = true;
            }
        }

        UIComponent component = WebUtil.findComponent("oemSourceType");
        // The combo is updated only when the component is in the current view; the default below
        // is set either way.
        if (component != null) {
            ((InputCombo) component).setDataOption(optionList);
        }

        // A default that is missing from the list, or empty, falls back to the first listed code.
        // For example, a default "x" with codes "bom" and "so" becomes "bom"; an empty list leaves
        // the default as it was returned.
        if((!hasDefSource || defaultBomSource.isEmpty()) && sourceList.size() > 0){
            defaultBomSource = sourceList.getString(1, "code");
        }

        setVariable("defaultBomSource", defaultBomSource);

        WebUtil.update(new String[]{"oemSourceType"});
    }

    private void assign_oem_cur() {
        // Recalculates only the rate variable and its field; no rows are costed again here.
        long curId = ConvertLib.toLong(getVariable("oemCurId")), domcurId = getDomCurId();

        boolean isDomCur = curId == domcurId;

        // No currency: the variable is reset to 0 and the rate is left as it is.
        if (curId == 0) {
            setVariable("oemCurId",0.0d);
        } else if (isDomCur) {
            setVariable("oemRate",1.0d);
        } else {
            // Any other currency uses the openRate against the domestic currency on the document
            // date, or 0 when no rate exists.
            SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, domcurId, getMainData().getValueStr(1, "tDate"));
            if (rateInfo != null && rateInfo.size() > 0) {
                setVariable("oemRate",rateInfo.getDouble(1, "openRate"));
            } else {
                setVariable("oemRate",0.0d);
            }
        }
        WebUtil.update(new String[]{"oemRate"});
    }

    private void load_process(final int rowIndex, SqlTable processList, final EditTable eTable) {
        // The first lookup row fills the edited row. Each further row needs an addRow event first,
        // and a refused event skips that row. nRowIndex ends at the last filled row, so the
        // duplicate check covers the whole new range.
        int nRowIndex = rowIndex, beginIndex = rowIndex;
        final String footerKey = getMainFooter().getString(editProcessFooterIndex, "footerKey");
        String processIdLookup = MacWebUtil.getLookupType(eTable, "processId");

        // The rate column read below comes from the list returned by addMultiRate for the document
        // date.
        processList = TradeBeanUtil.addMultiRate(getBeId(), processList, DateLib.dateToString((Date) getMainData().getValue(1, "tDate")));

        long curId = ConvertLib.toLong(getVariable("oemCurId"));
        double rate = ConvertLib.toDouble(getVariable("oemRate"));

        for (int i = 1; i <= processList.size(); i++) {
            if (i == 1) {
                nRowIndex = rowIndex;
            } else {
                boolean flag = getTableModel(getOemProcessTableName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                nRowIndex = eTable.getNewIndex();
            }
            showProcessFooter.setValue(nRowIndex, "processId", processList.getValue(i, "id"));
            showProcessFooter.setValue(nRowIndex, "processDesc", processList.getValue(i, "desc"));
            MacBeanUtil.setI18nTextFieldValue(showProcessFooter, processList, "process", "desc", getOemProcessTableName(), "processDesc", nRowIndex, i);
            showProcessFooter.setValue(nRowIndex, "costUnitPer", processList.getValue(i, "costUnitPer"));
            showProcessFooter.setValue(nRowIndex, "timeUnit", processList.getValue(i, "timeUnit"));
            showProcessFooter.setValue(nRowIndex, "hour", processList.getValue(i, "hour"));
            // A process priced in another currency is converted through the domestic rate: uc 10
            // at rate 7.8 with oemRate 1.0 becomes 78. With oemRate 0 or the same currency, uc is
            // copied unchanged.
            if (rate != 0.0D && curId != processList.getLong(i, "curId")) {
                showProcessFooter.setValue(nRowIndex, "uc", MathLib.round(processList.getValueNum(i, "uc") * processList.getValueNum(i, "rate") / rate, getUcDecimal()));
            } else {
                showProcessFooter.setValue(nRowIndex, "uc", processList.getValue(i, "uc"));
            }
            showProcessFooter.setValue(nRowIndex, "footerKey", footerKey);
            MacBeanUtil.setLookupShow(true, processIdLookup, processList, i, "");
            // Each process row gets its own ndFooterKey, which its material rows use to point back
            // to it.
            MacUtil.genNdFooterkey(nRowIndex, showProcessFooter);

            // Lets the table model apply its own lookup assignments to the filled row.
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), nRowIndex, processList, i);
        }
        // The roll-up flushes the scratch rows, so the new processes are counted in the main
        // line's pc.
        calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
        MacWebUtil.reloadEditTable("mainFooter");

        check_dup_bompt(eTable, beginIndex, nRowIndex);
        MacWebUtil.reloadEditTable("processFooter");
    }

    private void check_dup_bompt(EditTable eTable, int beginIndex, int endIndex) {
        // Each row from beginIndex to endIndex is compared with every other scratch row; a
        // repeated processId adds one message for that row.
        SqlTable footer = showProcessFooter;
        for (int rowIndex = beginIndex; rowIndex <= endIndex; rowIndex++) {
            long processId = footer.getLong(rowIndex, "processId");
            for (int i = 1; i <= footer.size(); i++) {
                if (i != rowIndex && processId == footer.getLong(i, "processId")) {
                    MacWebUtil.addValidateMessage(eTable, new String[] { "ce01_trdg.dupProcessRow" });
                    break;
                }
            }
        }
    }

    private void clearMatFooterInfo(int rowIndex){
        // Clears the row's product data and uc, so it no longer adds to the roll-up that follows.
        SqlTable matFooter = showMatFooter;
        matFooter.setValue(rowIndex, "proId", 0);
        matFooter.setValue(rowIndex, "bDesc", "");
        matFooter.setValue(rowIndex, "dDesc", "");
        matFooter.setValue(rowIndex, "attrib", "");
        matFooter.setValue(rowIndex, "isSemi", 0);
        matFooter.setValue(rowIndex, "unitId", 0);
        matFooter.setValue(rowIndex, "matcatId", 0);
        matFooter.setValue(rowIndex, "uc", 0);
        matFooter.setValue(rowIndex, "refdest", "");
        matFooter.setValue(rowIndex, "remarks", "");

        calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
        MacWebUtil.reloadEditTable("mainFooter");
    }

    private void load_mat_code(final int rowIndex, SqlTable proList, final EditTable eTable) {
        // New material rows take their keys from the open process row, not from the row that was
        // edited.
        int nRowIndex = rowIndex, beginIndex = rowIndex;
        final String footerKey = showProcessFooter.getString(editMatFooterIndex, "footerKey");
        final String ndFooterKey = showProcessFooter.getString(editMatFooterIndex, "ndFooterKey");

        String proIdLookup = MacWebUtil.getLookupType(eTable, "proId");
        String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
        String matcatIdLookup = MacWebUtil.getLookupType(eTable, "matcatId");

        // The price currencies of all picked products are collected so one rate query covers them
        // all; the result is indexed by curId for the per-row lookups below.
        String curIds = MacXMLUtil.buildXmlString(proList, new String[] { "oemPro.id.price.ucCurId" }, new String[] { "curId" });

        SqlTable rateInfo = ErpQueryUtil.getRateInfoMulti(curIds, getDomCurId(), DateLib.dateToString((Date) getMainData().getValue(1, "tDate")));

        TableStaticIndexAdapter rateInfoIndex = MacUtil.getStaticIndex(rateInfo, new String[] { "curId" });

        long curId = ConvertLib.toLong(getVariable("oemCurId"));
        double rate = ConvertLib.toDouble(getVariable("oemRate"));
        // Holds the rows actually filled, for the dual-unit assignment after the loop.
        List<Integer> rowIndexs = ListLib.newList();
        for (int i = 1; i <= proList.size(); i++) {
            if (i == 1) {
                nRowIndex = rowIndex;
            } else {
                boolean flag = this.getTableModel(getOemMatTableName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                nRowIndex = eTable.getNewIndex();
            }
            rowIndexs.add(nRowIndex);
            showMatFooter.setValue(nRowIndex, "proId", proList.getValue(i, "id"));
            showMatFooter.setValue(nRowIndex, "bDesc", proList.getValue(i, "desc"));
            showMatFooter.setValue(nRowIndex, "dDesc", proList.getValue(i, "dDesc"));
            // Converts when an OEM currency and rate are set and the price is in another currency:
            // price uc 5 with openRate 0.128 and oemRate 1.0 gives 0.64. When no rate exists for
            // that currency, uc is not written.
            if (curId != 0L && rate != 0d && curId != proList.getLong(i, "oemPro.id.price.ucCurId")) {
                int rec = rateInfoIndex.seek(proList.getValueStr(i, "oemPro.id.price.ucCurId"));
                if (rec > 0) {
                    showMatFooter.setValue(nRowIndex, "uc", MathLib.round(proList.getValueNum(i, "oemPro.id.price.uc")
                            * rateInfo.getValueNum(rec, "openRate") / rate, getUcDecimal()));
                }
            } else {
                showMatFooter.setValue(nRowIndex, "uc", proList.getValue(i, "oemPro.id.price.uc"));
            }
            showMatFooter.setValue(nRowIndex, "dualUnitNeed", proList.getValue(i, "oemPro.id.proco.dualUnitNeed"));
            showMatFooter.setValue(nRowIndex, "catchWeightNeed", proList.getValue(i, "oemPro.id.proco.catchWeightNeed"));
            showMatFooter.setValue(nRowIndex, "catchWeightUnit", proList.getValue(i, "oemPro.id.proco.catchWeightUnit"));

            // unitId holds the price row's id, matching how myPriceIndex keys price rows.
            showMatFooter.setValue(nRowIndex, "unitId", proList.getValue(i, "oemPro.id.price.id"));
            showMatFooter.setValue(nRowIndex, "matcatId", proList.getValue(i, "oemPro.matcatId.matcat.id"));

            showMatFooter.setValue(nRowIndex, "refdest", "");
            showMatFooter.setValue(nRowIndex, "remarks", "");

            showMatFooter.setValue(nRowIndex, "footerKey", footerKey);
            showMatFooter.setValue(nRowIndex, "ndFooterKey", ndFooterKey);

            MacBeanUtil.setLookupShow(true, proIdLookup, proList, i, "");
            MacBeanUtil.setLookupShow(true, unitIdLookup, proList, i, "oemPro.id.price.unitId.unit.");
            MacBeanUtil.setLookupShow(true, matcatIdLookup, proList, i, "oemPro.matcatId.matcat.");

            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), nRowIndex, proList, i);
        }
        // Dual-unit data is assigned only to the rows filled above.
        MacBeanUtil.assignDualUnit(getBeId(), showMatFooter, rowIndexs);

        check_dup_bomt(eTable, beginIndex, nRowIndex);
        calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
        MacWebUtil.reloadEditTable("mainFooter");
        MacWebUtil.reloadEditTable("processFooter");
        MacWebUtil.reloadEditTable("matFooter");
    }

    private void check_dup_bomt(final EditTable eTable, int beginIndex, int endIndex) {
        // The keys come from beginIndex, so the range is assumed to lie within one process row.
        final String footerKey = showMatFooter.getString(beginIndex, "footerKey");
        final String ndFooterKey = showMatFooter.getString(beginIndex, "ndFooterKey");
        final SqlTable matFooter = getOemMatFooter();
        SqlTable checkData = showMatFooter.genEmptyTable();
        // Scratch rows are copied first, so indexes beginIndex..endIndex still address the same
        // rows. Entity rows of the same main line but other process rows (a different ndFooterKey)
        // are then appended, so duplicates across processes of the line are found too.
        SqlTableLib.append(checkData, showMatFooter);
        ITableAppend append = new TableAppendAuto(checkData, matFooter) {
            @Override
            public boolean condition() {
                return matFooter.getValueStr(incRow, "footerKey").equals(footerKey)
                        && !matFooter.getValueStr(incRow, "ndFooterKey").equals(ndFooterKey);
            }
        };
        append.action();

        // A row counts as a duplicate when another row has the same proId, matcatId and refdest;
        // one message is added per such row.
        for (int rowIndex = beginIndex; rowIndex <= endIndex; rowIndex++) {
            long proId = checkData.getLong(rowIndex, "proId");
            long matcatId = checkData.getLong(rowIndex, "matcatId");
            String refdest = checkData.getString(rowIndex, "refdest");
            for (int i = 1; i <= checkData.size(); i++) {
                if (i != rowIndex && proId == checkData.getLong(i, "proId")
                        && matcatId == checkData.getLong(i, "matcatId")
                        && refdest.equals(checkData.getString(i, "refdest"))) {
                    MacWebUtil.addValidateMessage(eTable, new String[] { "ce01_trdg.dupMaterialRow" });
                    break;
                }
            }
        }
    }

    private void clearProcessFooterInfo(int rowIndex) {
        // Clears the process row and removes its materials from the entity material table; the
        // material scratch table is left unchanged.
        final SqlTable matFooter = getOemMatFooter();
        final String footerKey = showProcessFooter.getValueStr(rowIndex, "footerKey");
        final String ndFooterKey = showProcessFooter.getValueStr(rowIndex, "ndFooterKey");
        showProcessFooter.setValue(rowIndex, "processId", 0);
        showProcessFooter.setValue(rowIndex, "processDesc", "");
        showProcessFooter.setValue(rowIndex, "uc", 0);

        // The delete runs only when the material table has rows.
        if (matFooter != null && matFooter.size() > 0) {
            ITableDelete delete = new TableDeleteAdapter(matFooter) {
                public boolean condition() {
                    return (matFooter.getValueStr(srcRow, "footerKey").equals(footerKey))
                            && (matFooter.getValueStr(srcRow, "ndFooterKey").equals(ndFooterKey));
                }
            };
            delete.action();
        }
        calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
        MacWebUtil.reloadEditTable("mainFooter");
    }

    public void load_oem_data(long oemSourceId) {
        // Uses the source type from the panel variable; actionPerformed calls the two-argument
        // form with its own type instead.
        load_oem_data(oemSourceId, (String) getVariable("oemSourceType"));
    }

    public void load_oem_data(long oemSourceId, String oemSourceType) {
        // The result holds the source header at index 0, its process rows at 1 and its material
        // rows at 2.
        List<SqlTable> oemInfo = TradeQueryUtil.loadOemData(getMainData().getLong(1, "beId"), oemSourceId,getMainData().getValueStr(1, "tDate"), oemSourceType);

        List<LoadBomDataSourceHelper> LoadBomDataSourceHelperList = TradeUtil.getLoadBomDataSourceHelper();
        // Each registered helper may replace the loaded tables before they are used.
        for (LoadBomDataSourceHelper loadBomHelper : LoadBomDataSourceHelperList) {
            if (loadBomHelper != null) {
                oemInfo = loadBomHelper.updateBomDataSourceData(getEntity(), 1, editProcessFooterIndex, oemInfo, oemSourceType);
            }
        }

        // The open line's current process and material rows are wiped from both scratch and entity
        // tables, so the source replaces them instead of adding to them.
        final String footerKey = getMainFooter().getString(editProcessFooterIndex, "footerKey");
        //clear processFooter and show table
        showProcessFooter.clear();
        SqlTable processFooter = getOemProcessFooter();
        ITableDelete delete = new TableDeleteAdapter(processFooter) {
            public boolean condition() {
                return processFooter.getValueStr(srcRow, "footerKey").equals(footerKey);
            }
        };
        delete.action();

        //clear matFooter and show table
        showMatFooter.clear();
        SqlTable matFooter = getOemMatFooter();
        delete = new TableDeleteAdapter(matFooter) {
            public boolean condition() {
                return matFooter.getValueStr(srcRow, "footerKey").equals(footerKey);
            }
        };
        delete.action();

        // The three tables are read by position, so the query and helpers must keep that order.
        SqlTable mainData = oemInfo.get(0);
        SqlTable bompt = oemInfo.get(1);
        SqlTable bomt = oemInfo.get(2);

        // With no OEM currency chosen yet, the source's currency and rate are adopted and shown.
        if (ConvertLib.toLong(getVariable("oemCurId")) <= 0 && mainData != null && mainData.size() > 0) {
            setVariable("oemCurId", mainData.getLong(1, "oemCurId"));
            setVariable("oemRate", mainData.getValueNum(1, "oemRate"));
            WebUtil.update(new String[]{"oemCurId","oemRate"});
        }

        //adj cur rate
        long oemCurId = ConvertLib.toLong(getVariable("oemCurId"));
        // The source values default to the OEM ones, so without a source header no currency
        // conversion takes place.
        double oemRate = ConvertLib.toDouble(getVariable("oemRate"));
        long sourceCurId = oemCurId;
        double sourceRate = oemRate;
        // qtyRatio and dualQtyRatio scale the source's quantities to this line's quantity; both
        // stay 1 without a source header.
        double qty = getMainFooter().getDouble(editProcessFooterIndex, "qty");
        double qtyRatio = 1;
        double dualQty = getMainFooter().getDouble(editProcessFooterIndex, "dualQty");
        double dualQtyRatio = 1;

        if (mainData != null && mainData.size() > 0) {
            sourceCurId = mainData.getLong(1, "oemCurId");
            sourceRate = mainData.getDouble(1, "oemRate");

            // When units differ, the line qty is turned into the source's unit. qty 10 with ratio
            // 12/1 and source ratio 1/1 becomes 120; an uncached ratio counts as 1/1.
            if (getMainFooter().getLong(editProcessFooterIndex, "unitId") != mainData.getLong(1, "unitId")) {
                int row = getRatioRec(getMainFooter(), editProcessFooterIndex);
                int ratio_n = 1 ;
                int ratio_d = 1;
                if (row > 0) {
                    ratio_n = myPriceTable.getInteger(row, "ratioN");
                    ratio_d = myPriceTable.getInteger(row, "ratioD");
                }
                //Adj Qty
                qty = MathLib.round(((qty * ratio_n / ratio_d) * mainData.getValueNum(1, "ratioD")) / mainData.getValueNum(1, "ratioN"),getQtyDecimal());
            }

            // With that 120 and a source rqty of 60, qtyRatio is 2, so hours and material
            // quantities are doubled.
            qtyRatio = qty / mainData.getValueNum(1, "rqty");
            // The dual quantity is converted between dual units in the same way, using the dual
            // ratio cache and the source's dual ratios.
            if (getMainFooter().getLong(editProcessFooterIndex, "dualUnitId") != mainData.getLong(1, "dualUnitId")) {
                int row = getDualRatioRec(getMainFooter(), editProcessFooterIndex);
                int ratio_n = 1 ;
                int ratio_d = 1;
                if (row > 0) {
                    ratio_n = myDualUnitTable.getInteger(row, "dualRatioN");
                    ratio_d = myDualUnitTable.getInteger(row, "dualRatioD");
                }
                //Adj dual Qty
                dualQty = MathLib.round(((dualQty * ratio_n / ratio_d) * mainData.getValueNum(1, "dualRatioD")) / mainData.getValueNum(1, "dualRatioN"), getDualQtyDecimal());
            }
            // A source with no positive dualQty gives ratio 0, so copied material dual quantities
            // become 0.
            if (mainData.getValueNum(1, "dualQty") > 0) {
                dualQtyRatio = dualQty / mainData.getValueNum(1, "dualQty");
            } else {
                dualQtyRatio = 0d;
            }
        }

        // Each source process row is copied under this line's footerKey. Its uc is converted when
        // currencies differ, e.g. uc 50 at sourceRate 7.8 and oemRate 1.0 gives 390. Hours are
        // scaled by qtyRatio to 2 decimals only for "cu" rows.
        if (bompt != null && bompt.size() > 0) {
            for (int i = 1; i <= bompt.size(); i++) {
                int rowIndex = processFooter.addRow();
                processFooter.setValue(rowIndex, "footerKey", bompt.getValue(i, "footerKey"));
                MacUtil.copyRowExceptSys(i, bompt, rowIndex, processFooter);

                if (oemCurId != sourceCurId) {
                    processFooter.setValue(rowIndex, "uc", MathLib.round(processFooter.getDouble(rowIndex, "uc") * sourceRate / oemRate, getUcDecimal()));
                }

                if ((processFooter.getValueStr(rowIndex, "costUnitPer")).equals("cu")) {
                    processFooter.setValue(rowIndex, "hour", MathLib.round(processFooter.getDouble(rowIndex, "hour") * qtyRatio, 2));
                }
                processFooter.setValue(rowIndex, "footerKey", footerKey);
                // The copied ndFooterKey is cleared and a new one generated, so materials point at
                // the new process row and not the source one.
                processFooter.setValue(rowIndex, "ndFooterKey", "");
                MacUtil.genNdFooterkey(rowIndex, processFooter);

                calc_process_pc(processFooter, rowIndex);
                calc_process_markupPc(processFooter, rowIndex);
                String ndFooterKey = processFooter.getString(rowIndex, "ndFooterKey");
                String sourceFooterKey = bompt.getString(i, "footerKey");
                String sourceNdFooterKey = bompt.getString(i, "ndFooterKey");
                if (bomt != null && bomt.size() > 0) {
                    for (int j = 1; j <= bomt.size(); j++) {
                        // Materials are matched to the source process row by its original keys,
                        // then stored with the new keys, with quantities scaled to 8 decimals.
                        if (bomt.getString(j, "footerKey").equals(sourceFooterKey) && bomt.getString(j, "ndFooterKey").equals(sourceNdFooterKey)) {
                            int matRowIndex = matFooter.addRow();
                            MacUtil.copyRowExceptSys(j, bomt, matRowIndex, matFooter);
                            matFooter.setValue(matRowIndex, "qtyNeed", MathLib.round(matFooter.getDouble(matRowIndex, "qtyNeed") * qtyRatio, 8));
                            matFooter.setValue(matRowIndex, "dualQty", MathLib.round(matFooter.getDouble(matRowIndex, "dualQty") * dualQtyRatio, 8));

                            if (oemCurId != sourceCurId) {
                                matFooter.setValue(matRowIndex, "uc", MathLib.round(matFooter.getDouble(matRowIndex, "uc") * sourceRate / oemRate, getUcDecimal()));
                            }

                            matFooter.setValue(matRowIndex, "footerKey", footerKey);
                            matFooter.setValue(matRowIndex, "ndFooterKey", ndFooterKey);

                            calc_mat_matUc(matFooter, matRowIndex);
                            calc_mat_markupMatUc(matFooter, matRowIndex);
                        }
                    }
                }
            }
        }

        //Revise data by Decorator after bom data load
        controller.notifyDecorator(OemIcsDecorator.class, (decorator, params) -> decorator.after_load_oem_data((long)params[0], (double)params[1], (long)params[2], (double)params[3]),oemSourceId, qtyRatio, sourceCurId, sourceRate);

        // The entity tables were filled directly and the scratch tables cleared, so the roll-up
        // runs without a flush, which would otherwise overwrite them with empty scratch data.
        calc_main_uc(getMainFooter(), editProcessFooterIndex);
        MacWebUtil.reloadEditTable("mainFooter");

        // Rows left with no footerKey are removed from both entity tables.
        delete = new TableDeleteAdapter(processFooter) {
            public boolean condition() {
                return processFooter.getValueStr(srcRow, "footerKey") == null;
            }
        };
        delete.action();

        delete = new TableDeleteAdapter(matFooter) {
            public boolean condition() {
                return matFooter.getValueStr(srcRow, "footerKey") == null;
            }
        };
        delete.action();

        //update main var
        updateProcessFooterVar();
        // The process scratch table is refilled before the material one, because the material
        // reset reads showProcessFooter at editMatFooterIndex.
        resetShowProcessFooterTable();
        resetShowMatFooterTable();
        WebUtil.update(new String[] { "oemInstantCost" });
    }

    private void calc_process_pc(SqlTable footer, int rowIndex) {
        // Process costs depend on the open main line's qty, which is passed to PapdUtil.
        double proQty = getMainFooter().getValueNum(editProcessFooterIndex, "qty");
        PapdUtil.calc_process_pc(proQty, footer, rowIndex, getBeId());
    }

    private void calc_process_markupPc(SqlTable footer, int rowIndex) {
        // Applies the markup as a percentage: pc 200 with markup 15 gives 230, rounded to the uc
        // decimals.
        double markupPc = MathLib.round(footer.getDouble(rowIndex , "pc") * (1 + footer.getDouble(rowIndex, "markup") / 100), getUcDecimal());
        footer.setValue(rowIndex, "markupPc", markupPc);
    }

    private void calc_mat_matUc (SqlTable footer, int rowIndex) {
        PapdUtil.calc_mat_matUc(footer, rowIndex, getBeId());
    }

    private void calc_mat_markupMatUc(SqlTable footer, int rowIndex) {
        // Same percentage rule on matUc: matUc 40 with markup 25 gives 50.
        double markupMatUc = MathLib.round(footer.getDouble(rowIndex , "matUc") * (1 + footer.getDouble(rowIndex, "markup") / 100), getUcDecimal());
        footer.setValue(rowIndex, "markupMatUc", markupMatUc);
    }

    public void calc_main_uc(SqlTable footer, int rowIndex) {
        this.calc_main_uc(footer, rowIndex, false);
    }

    public void calc_main_uc(final SqlTable footer, int rowIndex, boolean needUpdateSubFooter) {
        // A line with qty 0 is left as it is, which also avoids dividing by 0 below.
        if (footer.getDouble(rowIndex, "qty") == 0D) return;

        // The scratch rows are flushed without pruning so the sums include edits still in
        // progress.
        if(needUpdateSubFooter){
            updateProcessFooterTable(false);
            updateMatFooterTable(false);
        }

        final String footerKey = footer.getValueStr(rowIndex, "footerKey");
        final SqlTable processFooter = getOemProcessFooter();
        // Sums markupPc over this line's process rows that have a process, and below markupMatUc
        // over its material rows that have a product.
        ITableSum sum = new TableSumAdapter(processFooter) {
            public boolean condition() {
                return footerKey.equals(processFooter.getValueStr(srcRow, "footerKey")) && processFooter.getLong(srcRow, "processId") > 0;
            }

            public double sumExpr() {
                return processFooter.getDouble(srcRow, "markupPc");
            }
        };
        double markupPc = sum.action();

        final SqlTable matFooter = getOemMatFooter();
        sum = new TableSumAdapter(matFooter) {
            public boolean condition() {
                return footerKey.equals(matFooter.getValueStr(srcRow, "footerKey")) && matFooter.getLong(srcRow, "proId") > 0;
            }

            public double sumExpr() {
                return matFooter.getDouble(srcRow, "markupMatUc");
            }
        };
        double markupMatUc = sum.action();

        //Special handling if oem cur != document cur
        if (footer.getLong(rowIndex, "oemCurId") != getMainData().getLong(1, "curId") && getMainData().getDouble(1, "rate") != 0d) {
            // Totals in the OEM currency become the document currency: 300 and 200 at oemRate 7.8
            // with document rate 1.0 become 2340 and 1560. A document rate of 0 skips this step.
            markupPc = MathLib.round(markupPc * footer.getDouble(rowIndex, "oemRate") / getMainData().getDouble(1, "rate"), getUcDecimal());
            markupMatUc = MathLib.round(markupMatUc * footer.getDouble(rowIndex, "oemRate") / getMainData().getDouble(1, "rate"), getUcDecimal());
        }
        // Totals become per-unit costs: at qty 10, 2340 and 1560 give pc 234, matUc 156 and uc
        // 390.
        markupPc = MathLib.round(markupPc /  footer.getDouble(rowIndex, "qty"), getUcDecimal());
        markupMatUc = MathLib.round(markupMatUc / footer.getDouble(rowIndex, "qty"), getUcDecimal());
        footer.setValue(rowIndex, "pc", markupPc);
        footer.setValue(rowIndex, "matUc", markupMatUc);
        footer.setValue(rowIndex, "uc", markupPc + markupMatUc);

        //Revise data by Decorator after main uc calc
        controller.notifyDecorator(OemIcsDecorator.class, (decorator, params) -> decorator.after_calc_main_uc((SqlTable)params[0], (int)params[1], (Boolean)params[2]),footer, rowIndex, needUpdateSubFooter);
    }


    public void calc_main_up(SqlTable footer, int rowIndex) {
        // Skips lines with qty 0 and lines that have no process row with a process and no material
        // row with a product.
        if (footer.getDouble(rowIndex, "qty") == 0D) return;

        boolean noCost = true;
        final String footerKey = footer.getValueStr(rowIndex, "footerKey");
        final SqlTable processFooter = getOemProcessFooter();
        for (int i = 1; i <= processFooter.size(); i++) {
            if (footerKey.equals(processFooter.getValueStr(i, "footerKey")) && processFooter.getLong(i, "processId") > 0) {
                noCost = false;
                break;
            }
        }

        if (noCost) {
            final SqlTable matFooter = getOemMatFooter();
            for (int i = 1; i <= matFooter.size(); i++) {
                if (footerKey.equals(matFooter.getValueStr(i, "footerKey")) && matFooter.getLong(i, "proId") > 0) {
                    noCost = false;
                    break;
                }
            }
        }
        if (noCost) return;

        // Adds profit as a percentage of uc: uc 390 with profit 20 gives up 468. The delegate then
        // recalculates the line and the document amounts.
        double up = MathLib.round(footer.getDouble(rowIndex, "uc") * (1 + footer.getDouble(rowIndex, "profit") / 100), getUcDecimal());
        footer.setValue(rowIndex, "up", up);

        getCalcDelegate().calc_a_mainfooter_up(rowIndex);
        getCalcDelegate().calc_invamt();
    }

    private void initPriceStru(long proId) {
        // Wraps one product id in a one-row table for the ratio query.
        SqlTable myTable = new SqlTable();
        myTable.addField(new SqlTableField("proId", Long.class));
        myTable.addRow();
        myTable.setValue(myTable.size(), "proId", proId);
        initPriceStru(myTable);
    }

    private void initPriceStru(SqlTable proTable) {
        // New rows are appended to the cache and the index is rebuilt over all cached rows.
        SqlTable peiceTable = ErpQueryUtil.getProRatioList(proTable, getBeId());

        if (this.myPriceTable == null) {
            this.myPriceTable = peiceTable;
        } else {
            SqlTableLib.append(this.myPriceTable, peiceTable);
        }

        myPriceIndex = new TableStaticIndexAdapter(this.myPriceTable) {
            @Override
            public String getIndexKey() {
                // Keyed as proId^v^priceId: a row's unitId holds its price row id.
                return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "priceId");
            }
        };
        myPriceIndex.action();
    }

    private int getRatioRec(SqlTable footer, int rowIndex) {
        // On a miss the product's ratios are queried and the seek is repeated; 0 means there is
        // still no ratio, and load_oem_data then uses 1/1.
        long proId = footer.getLong(rowIndex, "proId");
        long unitId = footer.getLong(rowIndex, "unitId");
        int row = 0;

        if (myPriceIndex == null || myPriceIndex.seek(proId + "^v^" + unitId) <= 0) {
            initPriceStru(proId);
        }
        row = myPriceIndex.seek(proId + "^v^" + unitId);

        return row;
    }

    private void initDualUnitStru(long proId){
        // Wraps one product id in a one-row table for the dual ratio query.
        SqlTable myTable = new SqlTable();
        myTable.addField(new SqlTableField("proId", Long.class));
        myTable.addRow();
        myTable.setValue(myTable.size(), "proId", proId);
        initDualUnitStru(myTable);
    }

    private void initDualUnitStru(SqlTable proTable) {
        // Appends to the dual-unit cache and rebuilds its proId and dualUnitId index over all
        // rows.
        SqlTable dualUnitTable = ErpQueryUtil.getProDualRatioList(proTable, getBeId());

        if (this.myDualUnitTable == null) {
            this.myDualUnitTable = dualUnitTable;
        } else {
            SqlTableLib.append(this.myDualUnitTable, dualUnitTable);
        }

        myDualUnitIndex = new TableStaticIndexAdapter(this.myDualUnitTable) {
            @Override
            public String getIndexKey() {
                return src.getLong(srcRow, "proId")+"^v^"+src.getLong(srcRow, "dualUnitId");
            }
        };
        myDualUnitIndex.action();
    }

    private int getDualRatioRec(SqlTable footer, int rowIndex) {
        // Same miss-then-query rule as getRatioRec, keyed by proId and dualUnitId.
        long proId = footer.getLong(rowIndex, "proId");
        long dualUnitId = footer.getLong(rowIndex, "dualUnitId");
        int row = 0;

        if (myDualUnitIndex == null || myDualUnitIndex.seek(proId+"^v^"+dualUnitId) <= 0) {
            initDualUnitStru(proId);
        }
        row = myDualUnitIndex.seek(proId+"^v^"+dualUnitId);

        return row;
    }

    private void assign_markup() {
        // Sets the new markup on this line's scratch process rows, its scratch material rows and
        // its entity material rows. The roll-up then flushes the scratch rows into the entity
        // tables, so entity process rows receive it as well.
        String footerkey = getMainFooter().getString(editProcessFooterIndex, "footerKey");
        double markUp = ConvertLib.toDouble(getVariable("markup"));
        for (int i = 1; i <= showProcessFooter.size(); i++) {
            if (footerkey.equals(showProcessFooter.getString(i, "footerKey"))) {
                showProcessFooter.setValue(i, "markup", markUp);
                calc_process_markupPc(showProcessFooter, i);
            }
        }

        for (int i = 1; i <= showMatFooter.size(); i++) {
            if (footerkey.equals(showMatFooter.getString(i, "footerKey"))) {
                showMatFooter.setValue(i, "markup", markUp);
                calc_mat_markupMatUc (showMatFooter,i);
            }
        }

        SqlTable matFooter = getOemMatFooter();
        for (int i = 1; i <= matFooter.size(); i++) {
            if (footerkey.equals(matFooter.getString(i, "footerKey"))) {
                matFooter.setValue(i, "markup", markUp);
                calc_mat_markupMatUc (matFooter,i);
            }
        }
        calc_main_uc(getMainFooter(), editProcessFooterIndex, true);
        MacWebUtil.reloadEditTable("mainFooter");
        MacWebUtil.reloadEditTable("processFooter");
        MacWebUtil.reloadEditTable("matFooter");
    }

    public int getEditProcessFooterIndex() {
        return editProcessFooterIndex;
    }

    /**
     * Callers must keep the index consistent with the scratch tables, since flushes and roll-ups
     * read it.
     */
    public void setEditProcessFooterIndex(int editProcessFooterIndex) {
        this.editProcessFooterIndex = editProcessFooterIndex;
    }


    /**
     * Returns false when the process table is not in the view. Otherwise the entity and scratch
     * process rows are merged, and the result is true when any row has a non-zero or non-empty
     * value in a primary key column of that table. Columns of other types are ignored.
     */
    public boolean hasSubFooterData() {
        boolean flag;
        flag = false;

        EditTable eTable = (EditTable) WebUtil.findComponent("processFooter");
        if (eTable == null) {
            return false;
        }

        SqlTable chkData = getOemProcessFooter().genEmptyTable();
        SqlTableLib.append(chkData, getOemProcessFooter());
        SqlTableLib.append(chkData, showProcessFooter);

        Object myField;
        int rec;
        String primaryKey = eTable.getPrimarykey();
        // The table's primary key may name several columns, separated by semicolons.
        String[] primaryKeyList = primaryKey.split(";");

        if (chkData != null && chkData.size() > 0) {
            for (rec = 1; rec <= chkData.size(); rec++) {
                myField = null;
                for (int i = 0; i < primaryKeyList.length; i++) {
                    myField = chkData.getValue(rec, primaryKeyList[i]);
                    if (myField instanceof Long) {
                        if (chkData.getLong(rec, primaryKeyList[i]) != 0) {
                            flag = true;
                            break;
                        }
                    } else if (myField instanceof Double) {
                        if (chkData.getDouble(rec, primaryKeyList[i]) != 0.0D) {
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

    private String getSourceBomLookupType(){
        String oemSourceType = getSourceBomType();
        // The source lookup type is derived from the current source type by PapdUtil.
        return PapdUtil.getSourceBomLookupType(oemSourceType);
    }

    private String getSourceBomType(){
        String oemSourceType = ConvertLib.toString(getVariable("oemSourceType"));
        // Passes the panel's source type and the open main line to OemIcsUtil.
        return OemIcsUtil.getSourceBomType(oemSourceType, getMainFooter(), editProcessFooterIndex);
    }

    public boolean isBomAppEnabled(){
        // Reports whether the BOM module is enabled, through the "ce01_bom" flag.
        return MacUtil.getFlag("ce01_bom");
    }

    private SqlTable loadEffOemData(int rowIndex, String sourceBomType) {
        return OemIcsUtil.loadEffOemData(getBeId(), getModule(), getMainData(), getMainFooter(), rowIndex, sourceBomType);
    }

    /**
     * Removes every row of one main line, by footerKey, from both entity tables and both scratch
     * tables; the cost panel is refreshed only when it is open.
     */
    public void clearMainFooterInfo(final String footerKey){
        //clear process and show data
        final SqlTable processFooter = getOemProcessFooter();
        if(processFooter != null && processFooter.size() > 0){
            ITableDelete delete = new TableDeleteAdapter(processFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(processFooter, srcRow).equals(footerKey);
                }
            };
            delete.action();
        }
        if(showProcessFooter != null && showProcessFooter.size() > 0){
            ITableDelete delete = new TableDeleteAdapter(showProcessFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(showProcessFooter, srcRow).equals(footerKey);
                }
            };
            delete.action();
        }

        //clear mat data and show data
        final SqlTable matFooter = getOemMatFooter();
        if(matFooter != null && matFooter.size() > 0){
            ITableDelete delete = new TableDeleteAdapter(matFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(matFooter, srcRow).equals(footerKey);
                }
            };
            delete.action();
        }

        if(showMatFooter != null && showMatFooter.size() > 0){
            ITableDelete delete = new TableDeleteAdapter(showMatFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(showMatFooter, srcRow).equals(footerKey);
                }
            };
            delete.action();
        }

        if (ConvertLib.toBoolean(getVariable("isShowProcessFooter"))) {
            WebUtil.update(new String[]{"oemInstantCost"});
        }
    }

    /**
     * For srcOemIcsType, returns the first row whose hId, proId and lot match the open line's
     * sourceId, proId and sourceLot, or 0 when none does. Any other type uses row 1 when there is
     * data, and empty data gives 0.
     */
    private int getSourceOemBomDataIndex(SqlTable effOemData){
        int index = 0;
        String oemSourceType = ConvertLib.toString(getVariable("oemSourceType"));
        if(effOemData != null && effOemData.size() > 0){
            if (oemSourceType.equals("srcOemIcsType")) {
                for (int i : effOemData) {
                    if(
                        getMainFooter().getLong(editProcessFooterIndex,"sourceId") == effOemData.getLong(i,"hId")
                        && getMainFooter().getLong(editProcessFooterIndex,"proId") == effOemData.getLong(i,"proId")
                        && getMainFooter().getValueStr(editProcessFooterIndex,"sourceLot").equals(effOemData.getValueStr(i,"lot"))
                    ) {
                        index = i;
                        break;
                    }
                }
            } else {
                index = 1;
            }
        }
        return index;
    }

    /**
     * Turns edit-table events on the three OEM tables into calls on the outer listener, so all
     * table rules live in one class.
     */
    class ActionListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean beforeAction(TableAction action) {
            // Only deletions are checked first; the outer method removes dependent rows and allows
            // the deletion.
            EditTable table = action.getEditTable();
            if (TableAction.ActionType.delRow.equals(action.getActionType())) {
                return beforeFooterDelete(table.getTableName(), table.getCellRow());
            }
            return true;
        }

        @Override
        public void afterAction(TableAction action) {
            EditTable table = action.getEditTable();
            // Rows added at the end or before another row both get defaults; deletions trigger a
            // roll-up.
            if (TableAction.ActionType.addRow.equals(action.getActionType()) || TableAction.ActionType.addBeforeRow.equals(action.getActionType())) {
                footerDefault(table.getTableName(),  table.getNewIndex());
            } else if (TableAction.ActionType.delRow.equals(action.getActionType())) {
                OemIcsListener.this.afterFooterDelete(table.getTableName());
            }
        }

        @Override
        public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
            return footerCellEditable(tableName, rowIndex, columnName);
        }

        @Override
        public boolean isCellVisible(String tableName, String columnName) {
            return footerCellVisible(tableName, columnName);
        }

        @Override
        public String getCellStyleClass(String tableName, int rowIndex, String columnName) {
            // The material button is shown as "edit" when its process row has at least one
            // material with a product. For the open row the scratch table is checked, because the
            // entity rows may not be flushed yet.
            if (getOemProcessTableName().equals(tableName) && columnName.equals("matBtn")) {
                String footerKey = MacUtil.getNdFooterKey(showProcessFooter, rowIndex);
                SqlTable matFooter = ConvertLib.toBoolean(getVariable("isShowMatFooter")) && rowIndex == editMatFooterIndex ? showMatFooter : OemIcsListener.this.getOemMatFooter();
                for (int rec = 1; rec <= matFooter.size(); rec++) {
                    if(MacUtil.getNdFooterKey(matFooter, rec).equals(footerKey) && matFooter.getLong(rec, "proId") > 0){
                        return MacWebUtil.getTableStyleClass("edit");
                    }
                }
            }
            return TableActionListener.super.getCellStyleClass(tableName, rowIndex, columnName);
        }

        /**
         * When a lookup fills a main line, the line takes the default source type. Unless that
         * default is srcOemIcsType, the line's existing process and material rows are cleared,
         * since they came from its earlier data.
         */
        public void assignedLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
            if (ConvertLib.toBoolean(getVariable("enableOemIcs"))) {
                if(tableName.equals(getFTName())) {
                    getMainFooter().setValue(tarIndex, "oemSourceType", ConvertLib.toString(getVariable("defaultBomSource")));
                    if(!ConvertLib.toString(getVariable("defaultBomSource")).equals("srcOemIcsType")) {
                        clearMainFooterInfo(getMainFooter().getValueStr(tarIndex, "footerKey"));
                    }
                }

            }
        }
    }
}
