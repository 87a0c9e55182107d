/*
 * Drives the batch-generation screen for the "dn" module: it fills default values into the rows of
 * the dnFooter table, narrows lookups, and manages the lots picked for each footer row. Lot rows
 * for all footer rows are held together in genLotnoTable and tied to their footer row by
 * footerKey. The lotNoTable action copies one footer row's lots into a dialog, and dialogCallback
 * writes the edited rows back and also stores them as JSON in that row's lotnoTableStr.
 * editFooterIndex records which footer row the dialog belongs to, so validation and lookups on
 * lotnoTable read that row's tranCode, tranDate, virDeptId and sourceId. initVat runs when the
 * controller starts and again when beList changes, rebuilding both lot tables and the view
 * variables the page reads.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenSourceListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.module.BatchGenSettingBean;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenOptionField;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Listener for the "dn" module. Most handlers act only while getBeanModule() equals
 * getSupportModule(), so the same bean can host listeners for other modules without this one
 * reacting to them.
 */
public class GenDnListener extends GenModuleListener {

    private static final long serialVersionUID = 1L;
    /**
     * All lot rows for every footer row, each carrying the footerKey of its footer row.
     * initLotnoTableStru replaces it with a new empty table, and refresh clears it.
     */
    protected SqlTable genLotnoTable;
    /**
     * Empty table with the same columns as genLotnoTable, published as the view variable
     * "showLotnoTable". Row indexes taken from the lotnoTable component are applied to it.
     */
    protected SqlTable showLotnoTable;

    /**
     * Footer row used by lotnoTable lookups for tranDate, virDeptId and sourceId. It is set to 0
     * in initVat, and to the footer row whose lot dialog is opened.
     */
    private int editFooterIndex;


    /**
     * The module code compared with getBeanModule() and passed to the TradeUtil settings lookups;
     * subclasses that return another code change both.
     */
    @Override
    public String getSupportModule() {
        return "dn";
    }

    /**
     * Asks TradeUtil whether "dn" counts as an inventory module for the current business entity;
     * initVat uses the answer for both isInventoryModule and useLotno.
     */
    public boolean isInventoryModule() {
        return TradeUtil.checkInventoryModule(getBeId(), getSupportModule());
    }

    @Override
    public void controllerInitialized(ViewController controller) {
        super.controllerInitialized(controller);
        initVat();
    }

    /**
     * Resets editFooterIndex, republishes the lot and visibility settings for the current business
     * entity and rebuilds both lot tables, so any lot rows collected before the call are
     * discarded. valueChange calls it again when beList changes.
     */
    public void initVat() {
        editFooterIndex = 0;

        controller.setVariable("isInventoryModule", isInventoryModule());
        // useLotno holds only when the entity uses lots and either "dn" is an inventory module for
        // it or lots are switched on for the module itself.
        controller.setVariable("useLotno", TradeUtil.getUseLotno(getBeId())
                && (isInventoryModule() || TradeUtil.getUseLotno(getSupportModule())));
        controller.setVariable("useLotnoTable", TradeUtil.checkUseLotnoTable(getBeId(), getSupportModule()));
        controller.setVariable("isShowLotnoTable", false);
        controller.setVariable("showLotnowpos", TradeUtil.getShowLotnowpos(getBeId(), getSupportModule()));
        controller.setVariable("showLotnownz", TradeUtil.getShowLotnownz(getBeId(), getSupportModule()));


        // Publishes one lookup name per lot attribute, from 1 through numLotnoAttr inclusive; for
        // i = 2 the variable is "lotnoAttr2Lookup".
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            controller.setVariable("lotnoAttr" + i + "Lookup", getAttrLookup(i));
        }

        // An entity id of 0 publishes no AI-code variables. Otherwise each code gets two variables
        // with the same value; code 5 marked visible sets both "aiCode_5_visible" and
        // "aiCode_5_visible_footer" to true.
        if (getBeId() != 0) {
            Map<Integer, Boolean> visibleMap = MacBeanUtil.getIfAICodeVisible(getBeId());
            for (Map.Entry<Integer, Boolean> entry : visibleMap.entrySet()) {
                Integer aiCode = entry.getKey();
                Boolean show = entry.getValue();
                controller.setVariable("aiCode_" + aiCode + "_visible", show);
                controller.setVariable("aiCode_" + aiCode + "_visible_footer", show);
            }
        }
        // Turns on the filter of each DnSourceSoListener among the bean's source listeners.
        setDefaSource();

        // Runs last and replaces genLotnoTable and showLotnoTable with new empty tables.
        initLotnoTableStru();
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        // On lotnoTable, a lotno typed without a match from its lookup is checked by
        // validLotnoInput against the showLotnoTable row and the tranCode of footer row
        // editFooterIndex. Its result is returned directly, so the superclass validation does not
        // run for that cell.
        if (component.getId().equals("lotnoTable")) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            if (columnName.equals("lotno")) {
                SqlTable proList = eTable.getLookupResult();
                // The row index comes from the lotnoTable model and is used on showLotnoTable.
                int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
                if (proList == null || proList.size() == 0) {
                    return TradeBeanUtil.validLotnoInput(component, getBeId(),
                            getShowTable().getValueStr(editFooterIndex, "tranCode"),
                            showLotnoTable, rowIndex,
                            ConvertLib.toString(ve.getNewValue()));
                }
            }
        } else if (component.getId().equals("showTable")) {
            EditTable eTable = (EditTable) component;
            // The model index turns the cell's row id into the index used on the showTable data.
            int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
            // a lot typed on a row of a lot in stock is taken as its lookup gives it, as on the document's line
            if (eTable.getCellColumnName().equals("lotno") && eTable.getLookupResult() == null && getShowTable().getInteger(rowIndex, "newLotno") == 0) {
                eTable.setLookupResult(TradeBeanUtil.findLotno(eTable, rowIndex, ConvertLib.toString(ve.getNewValue())));
            }
        }

        // Every other cell, and a lotno cell that already has a lookup result, goes through the
        // superclass validation.
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        // The superclass handles the change first; the branches below then adjust the footer table
        // or the lot tables.
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        // A change of business entity reloads every entity-dependent setting and empties the lot
        // tables. It then asks the setting bean, when one is present, to reset its module listener
        // list.
        if (id.equals("beList")) {
            initVat();
            if (getCurrentBatchGenSettingBean() != null) {
                getCurrentBatchGenSettingBean().resetModuleListenerList();
            }
        } else if (component.getId().equals("lookupField3")) {
            // Copies each lookup option of group 3 into footer rows whose field is still 0, so
            // values already set stay as they are. With option staffId = 12, a row holding 0
            // becomes 12 while a row holding 7 is left alone. Footer rows are indexed from 1 to
            // size().
            for (BatchGenOptionField optionField : getBean().getCurOptionList3()) {
                if (optionField.getEditType().equals("lookupField") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                    for (int i = 1; i <= getShowTable().size(); i++) {
                        if (getShowTable().getLong(i, optionField.getFieldName()) == 0) {
                            getShowTable().setValue(i, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() + ""));
                        }
                    }
                }
            }
            // Re-renders tablePanel so the filled-in values show.
            WebUtil.update(new String[]{"tablePanel"});
        } else if (component.getId().equals("lookupField2")) {
            // Same fill-blank rule as above, for the lookup options of group 2.
            for (BatchGenOptionField optionField : getBean().getCurOptionList2()) {
                if (optionField.getEditType().equals("lookupField") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                    for (int i = 1; i <= getShowTable().size(); i++) {
                        if (getShowTable().getLong(i, optionField.getFieldName()) == 0) {
                            getShowTable().setValue(i, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() + ""));
                        }
                    }
                }
            }
            WebUtil.update(new String[]{"tablePanel"});
        } else if (component.getId().equals("lookupField1")) {
            // Same fill-blank rule, for the lookup options of group 1.
            for (BatchGenOptionField optionField : getBean().getCurOptionList1()) {
                if (optionField.getEditType().equals("lookupField") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                    for (int i = 1; i <= getShowTable().size(); i++) {
                        if (getShowTable().getLong(i, optionField.getFieldName()) == 0) {
                            getShowTable().setValue(i, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() + ""));
                        }
                    }
                }
            }
            WebUtil.update(new String[]{"tablePanel"});
        } else if (component.getId().equals("inputDate3")) {
            // Unlike the lookup branches, a date option overwrites its field in every footer row,
            // not only in empty ones. The text is parsed with the default date format.
            for (BatchGenOptionField optionField : getBean().getCurOptionList3()) {
                if (optionField.getEditType().equals("inputDate") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                    for (int i = 1; i <= getShowTable().size(); i++) {
                        getShowTable().setValue(i, optionField.getFieldName(), DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat()));
                    }
                }
            }
            WebUtil.update(new String[]{"tablePanel"});
        } else if (component.getId().equals("inputDate2")) {
            // Same overwrite rule, for the date options of group 2.
            for (BatchGenOptionField optionField : getBean().getCurOptionList2()) {
                if (optionField.getEditType().equals("inputDate") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                    for (int i = 1; i <= getShowTable().size(); i++) {

                        getShowTable().setValue(i, optionField.getFieldName(), DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat()));
                    }
                }
            }
            WebUtil.update(new String[]{"tablePanel"});
        } else if (component.getId().equals("inputDate1")) {
            // Same overwrite rule, for the date options of group 1.
            for (BatchGenOptionField optionField : getBean().getCurOptionList1()) {
                if (optionField.getEditType().equals("inputDate") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                    for (int i = 1; i <= getShowTable().size(); i++) {
                        getShowTable().setValue(i, optionField.getFieldName(), DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat()));
                    }
                }
            }
            WebUtil.update(new String[]{"tablePanel"});
        } else if (component.getId().equals("showTable")) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            // The row index is resolved through the dnFooter model held in the view variable
            // "cawTableModel".
            int rowIndex = getTableModel(getTableName()).getRowIndex(eTable.getCellRowid());
            if (columnName.equals("lotno")) {
                SqlTable proList = eTable.getLookupResult();
                if (proList != null && proList.size() > 0) {
                    // newLotno is read before the lookup row is copied in, so the branch below
                    // uses the row's value from before the copy.
                    int newLotNo = getShowTable().getInteger(rowIndex, "newLotno");
                    // Copies the lot fields from the first lookup row. A row for an existing lot
                    // (newLotno 0) then links to that lot through its st_id, while a new-lot row
                    // (newLotno 1) keeps lotNoId at 0.
                    TradeBeanUtil.assignedLotnoFieldValue(getShowTable(), rowIndex, proList, 1);
                    if (newLotNo == 0) {
                        getShowTable().setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
                    } else if (newLotNo == 1) {
                        getShowTable().setValue(rowIndex, "lotNoId", 0);
                    }
                } else if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                    TradeBeanUtil.clearLotnoInfo(getShowTable(), rowIndex);
                } else if (getShowTable().getInteger(rowIndex, "newLotno") == 0) {
                    getShowTable().setValue(rowIndex, "lotNoId", 0);
                }
            } else if (columnName.equals("locId")) {
                // Only a change away from an already set location acts here; a first choice from 0
                // keeps the row's lots. A real change clears the row's lot data and removes every
                // collected lot row with the same footerKey.
                if(ConvertLib.toLong(vce.getOldValue())!=0) {
                    TradeBeanUtil.clearLotnoInfo(getShowTable(), rowIndex);
                    SqlTable mLotno = getLotnoTable();
                    if (mLotno != null && mLotno.size() > 0) {
                        ITableDelete delete = new TableDeleteAdapter(mLotno) {
                            @Override
                            public boolean condition() {
                                // srcRow is the genLotnoTable row being tested, and rowIndex the
                                // footer row whose location changed.
                                return mLotno.getValueStr(srcRow, "footerKey").equals(getShowTable().getValueStr(rowIndex, "footerKey"));
                            }

                        };
                        delete.action();
                    }
                }
            }
        } else if (component.getId().equals("lotnoTable")) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            // The row index is taken from the lotnoTable model and used on showLotnoTable.
            int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
            // Same lookup handling as the showTable branch above, applied to the lot dialog row in
            // showLotnoTable.
            if (columnName.equals("lotno")) {
                SqlTable proList = eTable.getLookupResult();
                if (proList != null && proList.size() > 0) {
                    int newLotNo = showLotnoTable.getInteger(rowIndex, "newLotno");
                    TradeBeanUtil.assignedLotnoFieldValue(showLotnoTable, rowIndex, proList, 1);
                    if (newLotNo == 0) {
                        showLotnoTable.setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
                    } else if (newLotNo == 1) {
                        showLotnoTable.setValue(rowIndex, "lotNoId", 0);
                    }
                } else if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                    TradeBeanUtil.clearLotnoInfo(showLotnoTable, rowIndex);
                } else if (showLotnoTable.getInteger(rowIndex, "newLotno") == 0) {
                    showLotnoTable.setValue(rowIndex, "lotNoId", 0);
                }
            } else if (columnName.equals("locId")) {
                if(ConvertLib.toLong(vce.getOldValue())!=0) {
                    TradeBeanUtil.clearLotnoInfo(showLotnoTable, rowIndex);
                }
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();

        // Commands from beans of other modules are ignored.
        if (getBeanModule().equals(getSupportModule())) {
            if (command.equals("refresh")) {

                // Refresh first drops every collected lot, even when the footer table is empty and
                // the method returns at once.
                getLotnoTable().clear();
                getShowLotnoTable().clear();


                if (getShowTable().size() == 0) {
                    return;
                }

                // Sorts the footer rows by customer and then by source.
                MacSqlTableLib.changeOrder(getShowTable(), new String[]{"cusId", "sourceId"});

                final long staffId;

                // The default staff is overridden by a non-null staffId lookup option from group
                // 1, then group 2, then group 3. The last group that sets one wins, so group 3
                // takes precedence.
                long g_staffId = MacUtil.getDefStaffId();
                for (BatchGenOptionField optionField : getBean().getCurOptionList1()) {
                    if (optionField.getEditType().equals("lookupField") && optionField.getFieldName().equals("staffId") && optionField.getFieldValue() != null) {
                        g_staffId = Long.valueOf(optionField.getFieldValue() + "");
                    }
                }
                for (BatchGenOptionField optionField : getBean().getCurOptionList2()) {
                    if (optionField.getEditType().equals("lookupField") && optionField.getFieldName().equals("staffId") && optionField.getFieldValue() != null) {
                        g_staffId = Long.valueOf(optionField.getFieldValue() + "");
                    }
                }
                for (BatchGenOptionField optionField : getBean().getCurOptionList3()) {
                    if (optionField.getEditType().equals("lookupField") && optionField.getFieldName().equals("staffId") && optionField.getFieldValue() != null) {
                        g_staffId = Long.valueOf(optionField.getFieldValue() + "");
                    }
                }
                staffId = g_staffId;
                final long g_cnDeptId;
                long cnDeptId = 0;
                // The staff member's department is looked up only when the footer table has a
                // cnDeptId column. It stays 0 when staffInfo has no row.
                if (getShowTable().isFieldExist("cnDeptId")) {
                    SqlTable staffInfo = ErpQueryUtil.searchData("staffInfo", staffId);
                    if (staffInfo != null && staffInfo.size() > 0) {
                        cnDeptId = staffInfo.getLong(1, "staffInfo.dept.dept.id");
                    }
                }
                g_cnDeptId = cnDeptId;

                SqlTable proInfo = TradeUtil.getProInfo(getShowTable(), getBeId());
                // Maps each product id to its row in proInfo; when a product id appears twice, the
                // later row wins.
                Map<Long, Integer> proMap = new HashMap<Long, Integer>();
                if (proInfo != null && proInfo.size() > 0) {
                    for (int rec = 1; rec <= proInfo.size(); rec++) {
                        Long proId = proInfo.getLong(rec, "proId");
                        proMap.put(proId, rec);
                    }
                }


                for (int rec = 1; rec <= getShowTable().size(); rec++) {

                    // tranDate starts from the row's own value, or from today when that value is
                    // empty. Date options from groups 1, 2 and 3 then replace it in turn, so group
                    // 3 wins.
                    Date tranDate = (Date)getShowTable().getValue(rec, "tranDate");
                    if (DateLib.isEmptyDate(tranDate)){
                        tranDate = DateLib.getCurDate();
                    }

                    for (BatchGenOptionField optionField : getBean().getCurOptionList1()) {
                        if (optionField.getEditType().equals("inputDate") && optionField.getFieldName().equals("tranDate")&&optionField.getFieldValue() != null){
                            tranDate =  DateLib.createDateWithFormat(optionField.getFieldValue().toString(),MacUtil.getDefaultDateFormat());
                        }
                    }


                    for (BatchGenOptionField optionField : getBean().getCurOptionList2()) {
                        if (optionField.getEditType().equals("inputDate") && optionField.getFieldName().equals("tranDate")&&optionField.getFieldValue() != null){
                            tranDate =  DateLib.createDateWithFormat(optionField.getFieldValue().toString(),MacUtil.getDefaultDateFormat());
                        }
                    }

                    for (BatchGenOptionField optionField : getBean().getCurOptionList3()) {
                        if (optionField.getEditType().equals("inputDate") && optionField.getFieldName().equals("tranDate")&&optionField.getFieldValue() != null){
                            tranDate =  DateLib.createDateWithFormat(optionField.getFieldValue().toString(),MacUtil.getDefaultDateFormat());
                        }
                    }

                    // A null or empty date left after the options falls back to today, so later
                    // comparisons never see a null tranDate.
                    if (tranDate == null || DateLib.isEmptyDate(tranDate)) {
                        tranDate = DateLib.getCurDate();
                    }
                    getShowTable().setValue(rec, "tranDate", tranDate);

                    // Lookup options fill only fields that are 0 or below, and group 1 runs first.
                    // Because of that, group 1 wins here, which is the opposite of the date rule.
                    // A blank field with value 5 in group 1 and 9 in group 3 ends up as 5, since
                    // group 3 then sees a positive value and skips it.
                    for (BatchGenOptionField optionField : getBean().getCurOptionList1()) {
                        if (optionField.getEditType().equals("lookupField") && getShowTable().isFieldExist(optionField.getFieldName()) && getShowTable().getLong(rec, optionField.getFieldName()) <= 0 && optionField.getFieldValue() != null) {
                            getShowTable().setValue(rec, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() + ""));
                        }
                    }

                    for (BatchGenOptionField optionField : getBean().getCurOptionList2()) {
                        if (optionField.getEditType().equals("lookupField") && getShowTable().isFieldExist(optionField.getFieldName()) && getShowTable().getLong(rec, optionField.getFieldName()) <= 0 && optionField.getFieldValue() != null) {
                            getShowTable().setValue(rec, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() + ""));
                        }
                    }

                    for (BatchGenOptionField optionField : getBean().getCurOptionList3()) {
                        if (optionField.getEditType().equals("lookupField") && getShowTable().isFieldExist(optionField.getFieldName()) && getShowTable().getLong(rec, optionField.getFieldName()) <= 0 && optionField.getFieldValue() != null) {
                            getShowTable().setValue(rec, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() + ""));
                        }
                    }

                    // An empty sourceDate is filled from getSourceDate and written back. If
                    // tranDate falls before a non-empty sourceDate, tranDate is moved up to it;
                    // for example, a tranDate two days before sourceDate becomes sourceDate.
                    if (getShowTable().isFieldExist("sourceDate")) {
                        Date sourceDate = DateLib.getEmptyTime();
                        if (DateLib.isEmptyDate((Date)getShowTable().getValue(rec, "sourceDate"))){
                            sourceDate = getSourceDate(getShowTable(), rec);
                        } else {
                            sourceDate = (Date)getShowTable().getValue(rec, "sourceDate");
                        }
                        getShowTable().setValue(rec, "sourceDate", sourceDate);
                        if (!DateLib.isEmptyDate(sourceDate) && tranDate.before(sourceDate)) {
                            getShowTable().setValue(rec, "tranDate", sourceDate);
                            tranDate = sourceDate;
                        }
                    }

                    // cpDate is raised to tranDate when it is missing or earlier, so it never ends
                    // before the final tranDate.
                    Date dDate = (Date)getShowTable().getValue(rec, "cpDate");
                    if (dDate == null || dDate.before(tranDate)) {
                        getShowTable().setValue(rec, "cpDate", tranDate);
                    }

                    // The resolved staff id fills only an empty staffId, and only when that id is
                    // not 0.
                    if (getShowTable().isFieldExist("staffId") && staffId != 0 && getShowTable().getLong(rec, "staffId") == 0 ) {
                        getShowTable().setValue(rec, "staffId", staffId);
                    }

                    // An empty cnDeptId gets the staff department found above, which may itself be
                    // 0.
                    if (getShowTable().isFieldExist("cnDeptId") && getShowTable().getLong(rec, "cnDeptId") == 0) {
                       getShowTable().setValue(rec, "cnDeptId", g_cnDeptId);
                    }

                   long proId = getShowTable().getLong(rec, "proId");
                    if (proMap.containsKey(proId)) {
                    }
                }
            } else if ("lotNoTable".equals(command) && vae.getComponent() instanceof EditTable
                    && ((EditTable) vae.getComponent()).getTableName().equals(getTableName())) {
                // Handles the lot button of a dnFooter row. It records the row in editFooterIndex,
                // so dialog validation and lookups read this footer row.
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                editFooterIndex = rowIndex;
                final String footerKey = getShowTable().getValueStr(rowIndex, "footerKey");
                // Copies only the lots of this footer row, selected by footerKey, into a fresh
                // table for the dialog; genLotnoTable itself is not changed until dialogCallback.
                SqlTable lotnoTable = getLotnoTable().genEmptyTable();
                ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, getLotnoTable()) {
                    @Override
                    public boolean condition() {
                        return getLotnoTable().getValueStr(incRow, "footerKey").equals(footerKey);
                    }
                };
                lotnoAppend.action();
                // A source location is passed only for moving modules whose footer table has an
                // alocId column; otherwise 0 is passed.
                long alocId = TradeUtil.isMovingModule(getSupportModule()) && getShowTable().isFieldExist("alocId") ?
                        getShowTable().getLong(rowIndex, "alocId") : 0;
                // Opens the lot dialog with the footer row's product, location, unit, quantity,
                // source and date values, plus the two stock-display settings published by
                // initVat. The dialog reports back through dialogCallback.
                TradeWebUtil.edit_lotno_table("mainFooter", getTableName(), getLTName(), getBeId(), getSupportModule(),
                        getShowTable().getValueStr(rowIndex, "tranCode"),
                        getShowTable().getValueStr(rowIndex, "tranDate"),
                        rowIndex, footerKey, getShowTable().getLong(rowIndex, "proId"),
                        getShowTable().getLong(rowIndex, "locId"),
                        alocId,
                        getShowTable().getLong(rowIndex, "unitId"),
                        getShowTable().getDouble(rowIndex, "qty"),
                        lotnoTable,
                        getShowTable().getBoolean(rowIndex, "soleLotno"),
                        getShowTable().getValueStr(rowIndex, "sourceType"),
                        getShowTable().getLong(rowIndex, "sourceId"),
                        getShowTable().getLong(rowIndex, "tranId"),
                        ConvertLib.toBoolean(getViewController().getVariable("showLotnowpos")),
                        ConvertLib.toBoolean(getViewController().getVariable("showLotnownz")),
                        getLTDialogJSONParam()
                );
            }

        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        // Only an OK close of the lotNoTable dialog is handled. The result map names the
        // component, the footer table, the lot table, the row, the footer key and the edited rows.
        if ("lotNoTable".equals(dialogName) && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            String compId = ConvertLib.toString(retMap.get("compId"));
            final String footerName = ConvertLib.toString(retMap.get("footerName"));
            String lotnoName = ConvertLib.toString(retMap.get("lotnoName"));
            // A lot dialog whose lot table is not genLotnoTable belongs to another listener and is
            // ignored.
            if (!lotnoName.equals(getLTName())) {
                return;
            }

            SqlTable footerTable = getShowTable();
            final SqlTable lotnoTable = getLotnoTable();
            if (StringLib.isEmpty(compId) || lotnoTable == null ||
                    footerTable == null) {
                return;
            }
            SqlTable lookupResult = (SqlTable) retMap.get("data");
            int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
            final String footerKey = ConvertLib.toString(retMap.get("footerKey"));
            // Replaces this footer row's lots: every genLotnoTable row with the returned footerKey
            // is removed before the dialog rows are appended.
            ITableDelete delete = new TableDeleteAdapter(lotnoTable) {
                @Override
                public boolean condition() {
                    return lotnoTable.getValueStr(srcRow, "footerKey").equals(footerKey);
                }
            };
            delete.action();

            // A dialog row is kept only if it has lot text or is marked new, and its qty is not 0.
            // So a row with empty lotno, newLotno 0 and qty 3 is dropped; a row with empty lotno,
            // newLotno 1 and qty 2 is kept; and a row with lotno text and qty 0 is dropped.
            ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, lookupResult) {
                @Override
                public boolean condition() {
                    return (!StringLib.isEmpty(lookupResult.getValueStr(incRow, "lotno")) ||
                            lookupResult.getInteger(incRow, "newLotno") == 1) &&
                            lookupResult.getDouble(incRow, "qty") != 0;
                }
            };
            lotnoAppend.action();

            // The same filter builds a table of this row's lots alone. It is serialised to JSON
            // into the footer row's lotnoTableStr, so each footer row carries its own lots.
            SqlTable lotnoTable_temp = lotnoTable.genEmptyTable();
            ITableAppend lotnoTempAppend = new TableAppendAuto(lotnoTable_temp, lookupResult) {
                @Override
                public boolean condition() {
                    return (!StringLib.isEmpty(lookupResult.getValueStr(incRow, "lotno")) ||
                            lookupResult.getInteger(incRow, "newLotno") == 1) &&
                            lookupResult.getDouble(incRow, "qty") != 0;
                }
            };
            lotnoTempAppend.action();

            String lotnoTableStr = SqlTableLib.sqlTable2jsonStr(lotnoTable_temp);
            footerTable.setValue(rowIndex, "lotnoTableStr", lotnoTableStr);

            // The footer row is re-rendered through the table model named by footerName. If the
            // component cannot be found, the data is still updated but nothing is redrawn.
            UIComponent comp = WebUtil.findComponent(compId);
            if (comp != null) {
                ((EditTable) comp).fireTableRowUpdate(getTableModel(footerName).getRowId(rowIndex));
                MacWebUtil.partialUpdateEditTable((EditTable) comp);
            }
        }
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        // After a dnFooter row is deleted, lot rows whose footerKey equals the view variable
        // "dnFooter_footerKey" are removed. Nothing happens when that variable is null.
        if (tableName.equals(getTableName()) && !getTableName().equals(getLTName()) && getLotnoTable() != null && getViewController().getVariable(tableName + "_footerKey") != null) {
            final String myfooterkey = ConvertLib.toString(getViewController().getVariable(tableName + "_footerKey"));
            TableDeleteAdapter delete = new TableDeleteAdapter(getLotnoTable()) {
                @Override
                public boolean condition() {
                    return myfooterkey.equals(getLotnoTable().getString(srcRow, "footerKey"));
                }
            };
            delete.action();
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        // New rows of the lot table take product, location, unit, footerKey and soleLotno from the
        // lotno* view variables. The expiry date starts at the maximum date and every date
        // attribute starts empty.
        if (!StringLib.isEmpty(getLTName()) && tableName.equals(getLTName())) {
            showLotnoTable.setValue(rowIndex, "proId", ConvertLib.toLong(getViewController().getVariable("lotnoProId")));
            showLotnoTable.setValue(rowIndex, "locId", ConvertLib.toLong(getViewController().getVariable("lotnoLocId")));
            showLotnoTable.setValue(rowIndex, "unitId", ConvertLib.toLong(getViewController().getVariable("lotnoUnitId")));
            showLotnoTable.setValue(rowIndex, "footerKey",  ConvertLib.toString(getViewController().getVariable("lotnoFooterKey")));
            showLotnoTable.setValue(rowIndex, "soleLotno",  ConvertLib.toBoolean(getViewController().getVariable("lotnoSoleLotno")));

            showLotnoTable.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
            for(int i =1;i<=TradeStaticVar.numLotnoAttr;i++){
                showLotnoTable.setValue(rowIndex, "lotnoDateAttr"+i, DateLib.getEmptyTime());
            }
        }
    }

    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (getBeanModule().equals(getSupportModule()) && MacUtil.isIn(columnName, new
                String[]{"qty", "unitId"})) {
        }
        // For dnFooter, lotNoTable can be opened only when the row has a product and lots are kept
        // in a separate table; lotno is editable. Any other lot-control column reaches the final
        // true.
        if(!StringLib.isEmpty(getTableName()) && tableName.equals(getTableName())){
            if(TradeBeanUtil.isLotnoControlField(columnName)){
                if(columnName.equals("lotNoTable")){
                    return getShowTable().getLong(rowIndex, "proId") !=0 &&
                            TradeUtil.checkUseLotnoTable(getBeId(),getSupportModule());
                }
                if(MacUtil.isIn(columnName, new String[]{"lotno"})){
                    return true;
                }
            }else{
                // A supplier can be chosen on rows sourced from "pro". On other rows it can be
                // chosen only when group companies are enabled and loaded by default. Currency can
                // be chosen only on "pro" rows.
                if(MacUtil.isIn(columnName, new String[]{"venId"})){
                    return getShowTable().getValueStr(rowIndex,"sourceType").equals("pro") ||
                            (MacUtil.isEnabledGroupCo(getBeId()) && MacUtil.isDefaultLoadGroupCo(getBeId()));
                }else if(MacUtil.isIn(columnName, new String[]{"curId"})){
                    return getShowTable().getValueStr(rowIndex,"sourceType").equals("pro");
                }
            }
        }else if(!StringLib.isEmpty(getLTName()) && tableName.equals(getLTName())){
            // In the lot table, the lot code, expiry date and attributes can be edited only on
            // rows marked as new lots (newLotno 1); existing lots keep the values read from their
            // lookup.
            if(MacUtil.isIn(columnName, new String[]{"newLotno"})){
                return true;
            }
            if(MacUtil.isIn(columnName, new String[]{"lotnoLot","lotnoExpDate"}) ||
                    TradeBeanUtil.isLotnoAttrField(columnName)){
                return showLotnoTable.getInteger(rowIndex,"newLotno")==1;
            }
        }
        // Any table or column not caught above stays editable.
        return true;
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if(!StringLib.isEmpty(getTableName()) && tableName.equals(getTableName())) {

            // footerKey, lotnoTableStr and cpDate are kept on each footer row but never shown.
            if(MacUtil.isIn(columnName,new String[]{"footerKey","lotnoTableStr","cpDate"})){
                return false;
            }else if (TradeBeanUtil.isLotnoControlField(columnName)) {
                // Lot columns in the footer table are hidden when the entity does not use lots.
                // Otherwise, in lot-table mode only the lotNoTable button and lotnoOutQty show;
                // without it, the inline lot columns show as the settings allow. Any other
                // lot-control column is hidden.
                if (getShowTable() == null || !TradeUtil.getUseLotno(getBeId())) {
                    return false;
                }
                if(TradeUtil.checkUseLotnoTable(getBeId(),getSupportModule())){
                    if(MacUtil.isIn(columnName,new String[]{"lotNoTable","lotnoOutQty"})) {
                        return true;
                    }
                }else{
                    if(MacUtil.isIn(columnName,new String[]{"newLotno","lotno","lotNoId"})) {
                        return true;
                    }else if (columnName.equals("lotnoLot")) {
                        return TradeUtil.checkUseLotnoLot(getBeId());
                    }else if (columnName.equals("lotnoExpDate")) {
                        return TradeUtil.checkUseLotnoExpDate(getBeId());
                      } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                        // The setting key comes from replacing "lotno" with "use", so
                        // "lotnoTextAttr1" is checked as "useTextAttr1".
                        return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
                    }
                }
                return false;
            }
        } else if(!StringLib.isEmpty(getLTName()) && tableName.equals(getLTName())) {
            // In the lot table, newLotno and lotno are visible; lot code, expiry date and
            // attributes follow the entity's settings; every other column is shown.
            if(MacUtil.isIn(columnName,new String[]{"newLotno","lotno"})){
                return true;
            }else if (columnName.equals("lotnoLot")) {
                return TradeUtil.checkUseLotnoLot(getBeId());
            }else if (columnName.equals("lotnoExpDate")) {
                return TradeUtil.checkUseLotnoExpDate(getBeId());
            } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
            }
            return true;
        }
       // Non-lot columns of dnFooter, and other tables, take the superclass's visibility.
       return super.footerCellVisible(tableName,columnName);
    }

    public int getFooterNumberDecimal(String tableName, int rowIndex, String columnName) {
        // Quantity columns use the entity's quantity precisions for this module. Every other
        // column or module returns -1.
        if (getBeanModule().equals(getSupportModule())) {

            if (MacUtil.isIn(columnName, new String[]{"qty"})) {
                return TradeUtil.getQtyDecimal(getBeId(), getBeanModule());
            }
            if (MacUtil.isIn(columnName, new String[]{"dualQty"})) {
                return TradeUtil.getDualQtyDecimal(getBeId(), getBeanModule());
            }
        }
        return -1;
    }

    public void lookupParameter(LookupDecorateEvent event) {
        if (getBeanModule().equals(getSupportModule())) {
            StParameter param = (StParameter) event.getSource();
            String compId = ConvertLib.toString(event.getComponentId());
            List<FormatCond> appendConds = param.getAppendConds();
            int index = event.getLookupAction().getRowIndex();
            // lotcost lookups are limited to this entity and to transactions other than "system".
            // When the entity does not use soleLotno as a lot attribute and the row is not
            // sole-lot, the search switches to lotcostDup with its format cleared.
            if (event.getStSearch().equals("lotcost")) {
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() +
                        ""));
                appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "system"));
                if(event.getComponentId().equals("showTable")){
                    // On the footer table, the lot search uses the edited row's own product,
                    // virDeptId and tranDate.
                    appendConds.add(ErpQueryUtil.simpleCond("proId", "=", getShowTable().getValueStr(index, "proId")));
                    if (!TradeUtil.checkUseLotnoAttr(getBeId(), "soleLotno") && !getShowTable().getBoolean(index, "soleLotno")) {
                        event.getLookupAction().setLookupType("lotcostDup");
                        param.setStSearch("lotcostDup");
                        param.setFormat(null);
                    }


                    // With virtual-department lots, a lot is offered only if a stock movement from
                    // its transaction has the virDeptId of the footer row being edited.
                    if (TradeUtil.useVirDeptLotno(getBeId()) && getShowTable().isFieldExist("virDeptId")) {
                        appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement"
                                                + " where stockmovement.tranType = #lotcost#.tranType"
                                                + " and stockmovement.tranId = #lotcost#.tranId"
														+" and stockmovement.virDeptId = "
                                                + getShowTable().getLong(index, "virDeptId")
                                                +")"
                                        )
                        );
                    }

                    // When showLotnowpos is on, only lots with a non-zero result from
                    // calc_locstklvl are offered. It is called with entity, module, 0, the row's
                    // tranDate, location 0, product and lot id. Quotes in the date are doubled, so
                    // a value a'b is sent as 'a''b'.
                    if(ConvertLib.toBoolean(getViewController().getVariable("showLotnowpos"))){
                        FormatCond cond = new FormatCond();
                        cond.setCondString("calc_locstklvl("
                                + getBeId() +
                                ", '" + getSupportModule()
                                + "', "
                                + 0
                                + ", '" + getShowTable().getValueStr(index, "tranDate").replace("'", "''")
                                + "', 0, "
                                + getShowTable().getLong(index, "proId")
                                + ",  #lotcost#.id) != 0");
                        appendConds.add(cond);
                    }

                }else if(event.getComponentId().equals("lotnoTable")){
                    // On the lot dialog, the product comes from the lot row, but virDeptId and
                    // tranDate come from footer row editFooterIndex. The stock check uses the lot
                    // row's location instead of 0.
                    appendConds.add(ErpQueryUtil.simpleCond("proId", "=", showLotnoTable.getValueStr(index, "proId")));


                    if (!TradeUtil.checkUseLotnoAttr(getBeId(), "soleLotno") && !showLotnoTable.getBoolean(index, "soleLotno")) {
                        event.getLookupAction().setLookupType("lotcostDup");
                        param.setStSearch("lotcostDup");
                        param.setFormat(null);
                    }


                    if (TradeUtil.useVirDeptLotno(getBeId()) && getShowTable().isFieldExist("virDeptId")) {
                        appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement"
                                                + " where stockmovement.tranType = #lotcost#.tranType"
                                                + " and stockmovement.tranId = #lotcost#.tranId"
												+" and stockmovement.virDeptId = "
                                                + getShowTable().getLong(editFooterIndex, "virDeptId")
                                                +")"
                                )
                        );
                    }

                    if(ConvertLib.toBoolean(getViewController().getVariable("showLotnowpos"))){
                        FormatCond cond = new FormatCond();
                        cond.setCondString("calc_locstklvl("
                                + getBeId() +
                                ", '" + getSupportModule()
                                + "', "
                                + 0
                                + ", '" + getShowTable().getValueStr(editFooterIndex, "tranDate").replace("'", "''")
                                + "', "
                                + showLotnoTable.getLong(index, "locId")
                                + ", "
                                +showLotnoTable.getLong(index, "proId")
                                + ",  #lotcost#.id) != 0");
                        appendConds.add(cond);
                    }
                }
            } else if (event.getStSearch().equals("approvedDoctype") && compId.startsWith("lookupField")) {
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() +
                        ""));
                appendConds.add(ErpQueryUtil.simpleCond(" exists (select 1 from doctypet where doctypet.hId = #doctype#.id and doctypet.module = '"
                        + getSupportModule() + "' and doctypet.required = 1)"
                ));
            } else {
                // Non-lotcost lookups from the main table get no extra conditions. The lotnoTable
                // branch below repeats the lot conditions for any other search on that table but
                // the unit lookup.
                if (compId.equals("showTable")) {
                } else if (compId.equals("lotnoTable") && !(event.getLookupAction().getFrom().equals("unitId")
                        && event.getLookupAction().getLookupType().equals("proUnit"))) {
                    appendConds.add(ErpQueryUtil.simpleCond("proId", "=", showLotnoTable.getValueStr(index, "proId")));


                    if (!TradeUtil.checkUseLotnoAttr(getBeId(), "soleLotno") && !showLotnoTable.getBoolean(index, "soleLotno")) {
                        event.getLookupAction().setLookupType("lotcostDup");
                        param.setStSearch("lotcostDup");
                        param.setFormat(null);
                    }


                    if (TradeUtil.useVirDeptLotno(getBeId()) && getShowTable().isFieldExist("virDeptId")) {
                        appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement"
                                                + " where stockmovement.tranType = #lotcost#.tranType"
                                                + " and stockmovement.tranId = #lotcost#.tranId"
												+" and stockmovement.virDeptId = "
                                                + getShowTable().getLong(editFooterIndex, "virDeptId")
                                                +")"
                                )
                        );
                    }

                    if(ConvertLib.toBoolean(getViewController().getVariable("showLotnowpos"))){
                        FormatCond cond = new FormatCond();
                        cond.setCondString("calc_locstklvl("
                                + getBeId() +
                                ", '" + getSupportModule()
                                + "', "
                                + 0
                                + ", '" + getShowTable().getValueStr(editFooterIndex, "tranDate").replace("'", "''")
                                + "', "
                                + showLotnoTable.getLong(index, "locId")
                                + ", "
                                +showLotnoTable.getLong(index, "proId")
                                + ",  #lotcost#.id) != 0");
                        appendConds.add(cond);
                    }
                } else if (event.getLookupAction().getFrom().equals("unitId") && event.getLookupAction().getLookupType().equals
                        ("proUnit") && event.getComponentId().equals("lotnoTable")) {
                    // Unit lookups in the lot dialog offer only unexpired units of product
                    // lotnoProId. Their effective range must cover a reference date taken from
                    // footer row editFooterIndex.
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=", ConvertLib.toLong(getViewController().getVariable("lotnoProId")) + ""));
                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));
                    String tDate = getShowTable().getValueStr(editFooterIndex, "tranDate");
                    String sourceType = getShowTable().getValueStr(editFooterIndex, "sourceType");
                    // Rows sourced from "pro" check the footer row's tranDate. Other sources use
                    // the source document's tDate when the main table of the mapped module has
                    // that column. Otherwise, or when no module is mapped, they fall back to
                    // tranDate.
                    if (sourceType.equals("pro")) {
                        appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                        appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
                    } else {
                        String moduleName = BsFlowUtil.getBsFlowModule(getSupportModule(), sourceType);
                        if (!moduleName.isEmpty()) {
                            String mainTableName = CawGlobal.getModule(moduleName).getMainTable();
                            if (CawGlobal.getDDTable(mainTableName) != null && CawGlobal.getDDTable(mainTableName).getColumn().containsKey("tDate")) {
                                appendConds.add(ErpQueryUtil.simpleCond("(select tDate from " + mainTableName + " where id = "
                                        + getShowTable().getLong(editFooterIndex, "sourceId") + ") between #proUnit#.effDate and #proUnit#.endDate"));
                            } else {
                                appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                                appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
                            }
                        } else {
                            appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                            appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
                        }
                    }

                }
            }
        }
    }


    public void processOptionField(BatchGenOptionField field) {
        // Presets option values: origin price and description from the trading settings, "--" for
        // sumProQty, today's formatted date for tranDate and the default staff for staffId. Any
        // other field keeps its value.
        if (field.getFieldName().equals("upOrigin")) {
            field.setFieldValue(getOriginValue(getBeId(), getSupportModule(), true));
        } else if (field.getFieldName().equals("descOrigin")) {
            field.setFieldValue(getOriginValue(getBeId(), getSupportModule(), false));
        } else if (field.getFieldName().equals("sumProQty")) {
            field.setFieldValue("--");
        }else if (field.getFieldName().equals("tranDate")) {
            field.setFieldValue(MacUtil.formatDate(new Date()));
        }else if (field.getFieldName().equals("staffId")) {
            field.setFieldValue(MacUtil.getDefStaffId());
        }

    }

    /**
     * Returns origin choices for the two origin fields, and items of the field's pattern, with
     * translated labels, for sumProQty. Any other field, or a missing pattern, yields null.
     */
    public List<ComboOption> getComboOption(BatchGenOptionField field) {
        List<ComboOption> optionList = null;
        if (field.getFieldName().equals("upOrigin")) {
            optionList = TradeBeanUtil.creatOriginOption(getBeId(), getSupportModule(), true);
        } else if (field.getFieldName().equals("descOrigin")) {
            optionList = TradeBeanUtil.creatOriginOption(getBeId(), getSupportModule(), false);
        } else if (field.getFieldName().equals("sumProQty")) {
            OptionsPattern comboPattern = (OptionsPattern) (Object) CawGlobal.getPattern(field.getPattern());
            if(comboPattern != null) {
                optionList = new ArrayList<ComboOption>();
                for (OptionItem item : comboPattern.getItems()) {
                    ComboOption option = new ComboOption();
                    option.setLabel(CawGlobal.getMess(item.getLabel()));
                    option.setValue(item.getValue());
                    option.setType("option");
                    optionList.add(option);
                }
            }
        }
        return optionList;
    }

    /**
     * Returns the defaultPrice or defaultDesc of the first moduleorigin row for the module. It
     * returns an empty string when the setting table or a matching row is absent.
     */
    private Object getOriginValue(long beId, String module, boolean isPrice) {
        Object origin = "";
        Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);
        if (setting != null && setting.containsKey("moduleorigin")) {
            SqlTable moduleOrigin = setting.get("moduleorigin");
            for (int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++) {
                if (moduleOrigin.getString(moduleRow, "module").equals(module)) {
                    origin = moduleOrigin.getString(moduleRow, isPrice ? "defaultPrice" : "defaultDesc");
                    return origin;
                }
            }
        }
        return origin;
    }

    /**
     * Builds the lot columns: lot identity, lot code, expiry date and four columns per attribute
     * from 1 through numLotnoAttr. Product, unit, location, qty, up and footerKey follow.
     * showLotnoTable is an empty table of the same columns and is republished to the view each
     * time.
     */
    public void initLotnoTableStru() {
        genLotnoTable = new SqlTable();
        genLotnoTable.addField(new SqlTableField("newLotno", Integer.class));
        genLotnoTable.addField(new SqlTableField("lotNoId", Long.class));
        genLotnoTable.addField(new SqlTableField("lotno", String.class));
        genLotnoTable.addField(new SqlTableField("lotnoLot", String.class));
        genLotnoTable.addField(new SqlTableField("lotnoExpDate", Date.class));

        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            genLotnoTable.addField(new SqlTableField("lotnoTextAttr" + i, String.class));
            genLotnoTable.addField(new SqlTableField("lotnoDateAttr" + i, Date.class));
            genLotnoTable.addField(new SqlTableField("lotnoNumAttr" + i, Double.class));
            genLotnoTable.addField(new SqlTableField("lotnoLookupAttr" + i, Long.class));
        }

        genLotnoTable.addField(new SqlTableField("proId", Long.class));
        genLotnoTable.addField(new SqlTableField("unitId", Long.class));
        genLotnoTable.addField(new SqlTableField("locId", Long.class));
        genLotnoTable.addField(new SqlTableField("qty", Double.class));
        genLotnoTable.addField(new SqlTableField("up", Double.class));
        genLotnoTable.addField(new SqlTableField("footerKey", String.class));
        showLotnoTable = genLotnoTable.genEmptyTable();
        getViewController().setVariable("showLotnoTable",showLotnoTable);
    }

    /**
     * genLotnoTable is the table matched by footerKey in the dialog, delete and refresh code
     * above.
     */
    public SqlTable getLotnoTable() {
        return genLotnoTable;
    }

    /**
     * The footer table this listener handles; it is compared with incoming table names throughout.
     */
    public String getTableName() {
        return "dnFooter";
    }

    /**
     * Name of the lot table. dialogCallback checks it against the dialog result, and the cell
     * rules and footerDefault use it to recognise lot-table events.
     */
    public String getLTName() {
        return "genLotnoTable";
    }

    public SqlTable getShowLotnoTable() {
        return showLotnoTable;
    }

    public void setShowLotnoTable(SqlTable showLotnoTable) {
        this.showLotnoTable = showLotnoTable;
    }

    /**
     * Extra dialog parameters passed to edit_lotno_table; this class passes an empty object.
     */
    public JSONObject getLTDialogJSONParam(){
        return new JSONObject();
    }

    public String getAttrLookup(int num){
        return TradeUtil.getAttrLookup(num,getBeId());
    }

    /**
     * Looks up a table model by table name in the view variable "cawTableModel". It returns null
     * when that map is missing or has no entry for the name.
     */
    public EditTableModel getTableModel(String tableName) {
        Map<String, EditTableModel> map = (Map<String, EditTableModel>) getViewController().getVariable("cawTableModel");
        if (map == null) {
            return null;
        }
        return map.get(tableName);
    }

    /**
     * Only listeners of type DnSourceSoListener get their filter turned on; the others are left as
     * they are.
     */
    public void setDefaSource(){
        for(BatchGenSourceListener curListener:getBean().getCurListenerList()){
            if(curListener instanceof DnSourceSoListener) {
                curListener.setFilter(true);
            }
        }
    }

    @Override
    public List<String> getSeparateFields() {
        return super.getSeparateFields();
    }

    /**
     * Fetches the "coreBatchGenSetting" bean instance; valueChange checks it for null before use.
     */
    private BatchGenSettingBean getCurrentBatchGenSettingBean() {
        return (BatchGenSettingBean) MacBeanUtil.getCurrentBeanInstance("coreBatchGenSetting");
    }
}
