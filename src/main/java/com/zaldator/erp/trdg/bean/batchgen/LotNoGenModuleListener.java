/*
 * Drives the lot-number side of a batch-generation screen whose generated rows sit in the
 * "mainFooter" table (getShowTable()). It keeps two in-memory SqlTables with the same columns:
 * genLotnoTable holds the lot rows of every footer row, each tagged with that row's footerKey, and
 * showLotnoTable is the working table published to the view for the lot dialog. The "lotNoTable"
 * action copies one footer's lot rows into the dialog and records that row in editFooterIndex. An
 * OK from the dialog replaces that footer's rows in genLotnoTable and writes them as JSON into the
 * row's lotnoTableStr. Validation and lookup filters for the dialog read editFooterIndex, so they
 * assume the dialog was opened through that action first.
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
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenOptionField;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Layers lot handling onto GenModuleListener by overriding its event hooks and calling super first
 * in each override that does so, so the base behaviour runs before the lot-specific steps.
 */
public class LotNoGenModuleListener extends GenModuleListener {
    private static final long serialVersionUID = -2501957677697012478L;
    /**
     * Master store of lot rows for all footer rows, joined to them by the footerKey column. It is
     * created by initLotnoTableStru, emptied on "refresh", and rows for one footerKey are replaced
     * in dialogCallback or removed when a footer row is deleted or its location changes.
     */
    public SqlTable genLotnoTable;
    /**
     * Working table behind the lot dialog's "lotnoTable" component, also set as the view variable
     * "showLotnoTable". New dialog rows get their defaults in footerDefault, and row indexes from
     * the lotnoTable model are used on it directly.
     */
    public SqlTable showLotnoTable;
    /**
     * 1-based index of the footer row whose lot dialog was opened last. initVat sets it to 0, and
     * it stays 0 until the "lotNoTable" action runs. Lot validation and lotnoTable lookups read
     * code, tranDate, virDeptId, sourceType and sourceId from this row.
     */
    public int editFooterIndex;

    @Override
    public String getSupportModule() {
        return "";
    }

    @Override
    public void controllerInitialized(final ViewController controller) {
        super.controllerInitialized(controller);
        this.initVat();
    }

    /**
     * Publishes the lot-related flags the view reads and then builds the lot tables. useLotno is
     * true only when the lot setting is on for the current beId and either the module is an
     * inventory module or the module's own lot setting is on.
     */
    public void initVat() {
        this.editFooterIndex = 0;
        this.controller.setVariable("isInventoryModule", isInventoryModule());
        this.controller.setVariable("useLotno", TradeUtil.getUseLotno(getBeId()) && (isInventoryModule() || TradeUtil.getUseLotno(getSupportModule())));
        this.controller.setVariable("useLotnoTable", TradeUtil.checkUseLotnoTable(this.getBeId(), getSupportModule()));
        this.controller.setVariable("isShowLotnoTable", false);
        this.controller.setVariable("showLotnowpos", TradeUtil.getShowLotnowpos(getBeId(), getSupportModule()));
        this.controller.setVariable("showLotnownz", TradeUtil.getShowLotnownz(getBeId(), getSupportModule()));
        // Publishes one lookup name per lot attribute index; with a count of 2 this sets
        // lotnoAttr1Lookup and lotnoAttr2Lookup.
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            this.controller.setVariable("lotnoAttr" + i + "Lookup", getAttrLookup(i));
        }

        // When beId is 0 the visibility map is not read, so no aiCode_*_visible variables are set
        // at all.
        if (this.getBeId() != 0) {
            final Map<Integer, Boolean> visibleMap = MacBeanUtil.getIfAICodeVisible(this.getBeId());
            for (final Map.Entry<Integer, Boolean> entry : visibleMap.entrySet()) {
                final Integer aiCode = entry.getKey();
                final Boolean show = entry.getValue();
                this.controller.setVariable("aiCode_" + aiCode + "_visible", show);
                // The footer variable is given the same value as the body variable for each code,
                // so both follow one setting.
                this.controller.setVariable("aiCode_" + aiCode + "_visible_footer", show);
            }
        }
        // Hook that is empty in this class; it runs before the tables are rebuilt.
        setDefaSource();
        // Runs last so both lot tables start empty with the current attribute count; calling
        // initVat again drops every lot row already collected.
        this.initLotnoTableStru();
    }

    /**
     * Same test that feeds the "isInventoryModule" view variable and the useLotno flag.
     */
    public boolean isInventoryModule() {
        return TradeUtil.checkInventoryModule(getBeId(), getSupportModule());
    }

    @Override
    public boolean validateValue(final ValidateEvent ve) {
        final UIComponent component = ve.getComponent();

        if (component.getId().equals("lotnoTable")) {
            final EditTable eTable = (EditTable) component;
            final String columnName = eTable.getCellColumnName();
            if (columnName.equals("lotno")) {
                final SqlTable proList = eTable.getLookupResult();
                final int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
                // An empty or null lookup result means the value was typed rather than chosen from
                // the list, so the typed text is checked against the footer row's code and the
                // current dialog rows.
                if (proList == null || proList.size() == 0) {
                    // The code passed is taken from the footer row whose lot dialog is open.
                    return TradeBeanUtil.validLotnoInput(component, getBeId(), getShowTable().getValueStr(this.editFooterIndex, "code"), showLotnoTable, rowIndex, ConvertLib.toString(ve.getNewValue()));
                }
            }
        }

        return super.validateValue(ve);
    }

    @Override
    public void valueChange(final ValueChangeEvent vce) {
        super.valueChange(vce);
        final UIComponent component = vce.getComponent();

        // Lookup options fill only rows whose field is still 0, so values set per row are kept.
        // For example, with a staffId option of 5, a row with staffId 0 becomes 5 and a row with 7
        // stays 7. The value is turned into a Long through its string form, so text that is not a
        // number throws NumberFormatException.
        if (component.getId().equals("lookupField3")) {
            for (final BatchGenOptionField optionField : getBean().getCurOptionList3()) {
                if (optionField.getEditType().equals("lookupField") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                    for (int i = 1; i <= getShowTable().size(); i++) {
                        if (getShowTable().getLong(i, optionField.getFieldName()) == 0) {
                            getShowTable().setValue(i, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() + ""));
                        }
                    }
                }
            }
            // Re-renders the table panel so the filled values appear.
            WebUtil.update("tablePanel");
        } else if (component.getId().equals("lookupField2")) {
            for (final BatchGenOptionField optionField : getBean().getCurOptionList2()) {
                if (optionField.getEditType().equals("lookupField") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                    for (int i = 1; i <= getShowTable().size(); i++) {
                        if (getShowTable().getLong(i, optionField.getFieldName()) == 0) {
                            getShowTable().setValue(i, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() + ""));
                        }
                    }
                }
            }
            WebUtil.update("tablePanel");
        } else if (component.getId().equals("lookupField1")) {
            for (final BatchGenOptionField optionField : getBean().getCurOptionList1()) {
                if (optionField.getEditType().equals("lookupField") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                    for (int i = 1; i <= getShowTable().size(); i++) {
                        if (getShowTable().getLong(i, optionField.getFieldName()) == 0) {
                            getShowTable().setValue(i, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() + ""));
                        }
                    }
                }
            }
            WebUtil.update("tablePanel");
        } else if (component.getId().equals("inputDate3")) {
            for (final BatchGenOptionField optionField : getBean().getCurOptionList3()) {
                if (optionField.getEditType().equals("inputDate") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                    for (int i = 1; i <= getShowTable().size(); i++) {
                        getShowTable().setValue(i, optionField.getFieldName(), DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat()));
                    }

                }
            }
            WebUtil.update("tablePanel");
        } else if (component.getId().equals("inputDate2")) {
            for (final BatchGenOptionField optionField : getBean().getCurOptionList2()) {
                if (optionField.getEditType().equals("inputDate") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                    for (int i = 1; i <= getShowTable().size(); i++) {
                        getShowTable().setValue(i, optionField.getFieldName(), DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat()));

                    }
                }
            }
            WebUtil.update("tablePanel");
        } else if (component.getId().equals("inputDate1")) {
            for (final BatchGenOptionField optionField : getBean().getCurOptionList1()) {
                if (optionField.getEditType().equals("inputDate") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                    for (int i = 1; i <= getShowTable().size(); i++) {
                        getShowTable().setValue(i, optionField.getFieldName(), DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat()));

                    }
                }
            }
            WebUtil.update("tablePanel");
        } else if (component.getId().equals(this.getTableName())) {
            final EditTable eTable = (EditTable) component;
            final String columnName = eTable.getCellColumnName();
            // The row id is turned into an index through the model stored for "mainFooter" in the
            // cawTableModel map.
            final int rowIndex = this.getTableModel(this.getTableName()).getRowIndex(eTable.getCellRowid());


            if (columnName.equals("lotno")) {
                final SqlTable proList = eTable.getLookupResult();
                if (proList != null && proList.size() > 0) {
                    // The row's newLotno flag is read before the lookup values are copied in, so
                    // the branch below uses the row's earlier mode.
                    final int newLotNo = getShowTable().getInteger(rowIndex, "newLotno");
                    // Copies lot fields from lookup row 1; when the lookup returns several rows,
                    // only the first one is used.
                    TradeBeanUtil.assignedLotnoFieldValue(getShowTable(), rowIndex, proList, 1);

                    // An existing-lot row (0) is linked to the picked lot's st_id, while a new-lot
                    // row (1) keeps lotNoId at 0; for any other flag value lotNoId is left as the
                    // copy made it.
                    if (newLotNo == 0) {
                        getShowTable().setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
                    } else if (newLotNo == 1) {
                        getShowTable().setValue(rowIndex, "lotNoId", 0);
                    }
                } else {
                    // Clearing the text wipes all lot fields on the row. Typed text not taken from
                    // the lookup unlinks lotNoId for existing-lot rows and leaves new-lot rows
                    // alone.
                    if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                        TradeBeanUtil.clearLotnoInfo(getShowTable(), rowIndex);
                    } else {
                        if (getShowTable().getInteger(rowIndex, "newLotno") == 0) {
                            getShowTable().setValue(rowIndex, "lotNoId", 0);
                        }
                    }
                }
            } else if (columnName.equals("locId")){
                // Only a change away from a set location clears anything; the first assignment,
                // from 0, keeps the row's lot data.
                if(ConvertLib.toLong(vce.getOldValue()) != 0)	//修改倉庫清空
                {
                    TradeBeanUtil.clearLotnoInfo(getShowTable(), rowIndex);
                    // Besides the footer's own lot fields, every genLotnoTable row with this
                    // footer's footerKey is removed, so lots picked for the old location are
                    // dropped too.
                    final SqlTable mLotno = getLotnoTable();
                    if(mLotno!= null && mLotno.size() > 0) {
                        // condition() is asked once per source row, srcRow, and decides which rows
                        // the delete removes.
                        final ITableDelete delete = new TableDeleteAdapter(mLotno) {
                            public boolean condition() {
                                return mLotno.getValueStr(this.srcRow, "footerKey").equals(getShowTable().getValueStr(rowIndex, "footerKey"));
                            };
                        };
                        delete.action();
                    }
                }
            }
        } else if (component.getId().equals("lotnoTable")) {
            final EditTable eTable = (EditTable) component;
            final String columnName = eTable.getCellColumnName();
            // The row index is resolved against the lotnoTable model and then used on
            // showLotnoTable.
            final int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());


            if (columnName.equals("lotno")) {
                final SqlTable proList = eTable.getLookupResult();
                if (proList != null && proList.size() > 0) {
                    // The flag is read before the copy, as in the main-table branch.
                    final int newLotNo = this.showLotnoTable.getInteger(rowIndex, "newLotno");
                    TradeBeanUtil.assignedLotnoFieldValue(this.showLotnoTable, rowIndex, proList, 1);

                    if (newLotNo == 0) {
                        // Same rule as the footer: link st_id for existing lots, 0 for new ones.
                        this.showLotnoTable.setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
                    } else if (newLotNo == 1) {
                        this.showLotnoTable.setValue(rowIndex, "lotNoId", 0);
                    }
                } else {
                    // Empty text clears the dialog row's lot fields; typed text unlinks
                    // existing-lot rows only.
                    if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                        TradeBeanUtil.clearLotnoInfo(this.showLotnoTable, rowIndex);
                    } else {
                        if (this.showLotnoTable.getInteger(rowIndex, "newLotno") == 0) {
                            this.showLotnoTable.setValue(rowIndex, "lotNoId", 0);
                        }
                    }
                }
            } else if (columnName.equals("locId")){
                if(ConvertLib.toLong(vce.getOldValue()) != 0){	//修改倉庫清空
                    TradeBeanUtil.clearLotnoInfo(this.showLotnoTable, rowIndex);
                }
            }
        }
    }

    /**
     * Handles the "refresh" and "lotNoTable" commands, but only when the bean's module equals
     * getSupportModule().
     */
    @Override
    public void actionPerformed(final ViewActionEvent vae) {
        super.actionPerformed(vae);
        final String command = vae.getActionCommand();

        if (getBeanModule().equals(this.getSupportModule())) {
            if (command.equals("refresh")) {
                // Both lot tables are emptied because their rows are tied by footerKey to the rows
                // being regenerated.
                this.getLotnoTable().clear();
                this.getShowLotnoTable().clear();

                // Starts from the default staff and then scans option lists 1, 2 and 3 in turn, so
                // a later list wins. For example, staffId 10 in list 1 and 20 in list 3 gives 20.
                long staffId = MacUtil.getDefStaffId();
                for (final BatchGenOptionField optionField : getBean().getCurOptionList1()) {
                    if (optionField.getEditType().equals("lookupField")) {
                        if (optionField.getFieldName().equals("staffId")) {
                            if (optionField.getFieldValue() != null) {
                                staffId = Long.valueOf(optionField.getFieldValue() + "");
                            }
                        }
                    }
                }
                for (final BatchGenOptionField optionField : getBean().getCurOptionList2()) {
                    if (optionField.getEditType().equals("lookupField")) {
                        if (optionField.getFieldName().equals("staffId")) {
                            if (optionField.getFieldValue() != null) {
                                staffId = Long.valueOf(optionField.getFieldValue() + "");
                            }
                        }
                    }
                }
                for (final BatchGenOptionField optionField : getBean().getCurOptionList3()) {
                    if (optionField.getEditType().equals("lookupField")) {
                        if (optionField.getFieldName().equals("staffId")) {
                            if (optionField.getFieldValue() != null) {
                                staffId = Long.valueOf(optionField.getFieldValue() + "");
                            }
                        }
                    }
                }

                // The department is looked up only when the footer has a cnDeptId column, and
                // stays 0 when the staff record is not found.
                long cnDeptId = 0l;
                if (getShowTable().isFieldExist("cnDeptId")) {
                    final SqlTable staffInfo = ErpQueryUtil.searchData("staffInfo", staffId);
                    if (staffInfo != null && staffInfo.size() > 0) {
                        cnDeptId = staffInfo.getLong(1, "staffInfo.dept.dept.id");
                    }
                }
                final SqlTable proInfo = TradeUtil.getProInfo(getShowTable(), getBeId());
                final Map<Long, Integer> proMap = new HashMap<>();
                if(proInfo!=null && proInfo.size() > 0){
                    for(int rec = 1; rec <= proInfo.size(); rec ++){
                        final Long proId = proInfo.getLong(rec,"proId");
                        proMap.put(proId, rec);
                    }
                }


                // Footer rows are 1-based and are processed one at a time.
                for (int rec = 1; rec <= getShowTable().size(); rec++) {
                    Date tranDate = (Date) getShowTable().getValue(rec, "tranDate");
                    // An empty row date falls back to today before the options are applied.
                    if (DateLib.isEmptyDate(tranDate)) {
                        tranDate = DateLib.getCurDate();
                    }


                    // tranDate options from lists 1, 2 and 3 replace the row date in that order,
                    // so the last non-null one wins.
                    for (final BatchGenOptionField optionField : getBean().getCurOptionList1()) {
                        if (optionField.getEditType().equals("inputDate")) {
                            if (optionField.getFieldName().equals("tranDate")) {
                                if (optionField.getFieldValue() != null) {
                                    tranDate = DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat());
                                }
                            }
                        }
                    }
                    for (final BatchGenOptionField optionField : getBean().getCurOptionList2()) {
                        if (optionField.getEditType().equals("inputDate")) {
                            if (optionField.getFieldName().equals("tranDate")) {
                                if (optionField.getFieldValue() != null) {
                                    tranDate = DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat());
                                }
                            }
                        }
                    }
                    for (final BatchGenOptionField optionField : getBean().getCurOptionList3()) {
                        if (optionField.getEditType().equals("inputDate")) {
                            if (optionField.getFieldName().equals("tranDate")) {
                                if (optionField.getFieldValue() != null) {
                                    tranDate = DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat());
                                }
                            }
                        }
                    }
                    // A second fallback to today covers a null or empty result from parsing an
                    // option value.
                    if (tranDate == null || DateLib.isEmptyDate(tranDate)) {
                        tranDate = DateLib.getCurDate();
                    }
                    // Stored now, before the source-date check, which may move it later.
                    getShowTable().setValue(rec, "tranDate", tranDate);

                    // On refresh, lookup options overwrite the field in every row, unlike
                    // valueChange, which fills only zeros.
                    for (final BatchGenOptionField optionField : getBean().getCurOptionList1()) {
                        if (optionField.getEditType().equals("lookupField") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                            getShowTable().setValue(rec, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() + ""));
                        }
                    }
                    for (final BatchGenOptionField optionField : getBean().getCurOptionList2()) {
                        if (optionField.getEditType().equals("lookupField") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                            getShowTable().setValue(rec, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() + ""));
                        }
                    }
                    for (final BatchGenOptionField optionField : getBean().getCurOptionList3()) {
                        if (optionField.getEditType().equals("lookupField") && getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
                            getShowTable().setValue(rec, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() + ""));
                        }
                    }


                    // A stored sourceDate is kept; an empty one is computed through getSourceDate
                    // and written back.
                    if (getShowTable().isFieldExist("sourceDate")) {
                        Date sourceDate = DateLib.getEmptyTime();
                        if (DateLib.isEmptyDate(((Date) getShowTable().getValue(rec, "sourceDate")))) {
                            sourceDate = getSourceDate(getShowTable(), rec);
                        } else {
                            sourceDate = ((Date) getShowTable().getValue(rec, "sourceDate"));
                        }
                        getShowTable().setValue(rec, "sourceDate", sourceDate);

                        // The transaction date may not come before its source. For example, a
                        // tranDate of the 1st with a sourceDate of the 5th becomes the 5th, and
                        // the local tranDate is updated so the cpDate check uses it.
                        if (!DateLib.isEmptyDate(sourceDate) && tranDate.before(sourceDate)) {
                            getShowTable().setValue(rec, "tranDate", sourceDate);
                            tranDate = sourceDate;
                        }
                    }

                    // cpDate is raised to tranDate when it is missing or earlier; a later cpDate
                    // is kept.
                    final Date dDate = (Date) getShowTable().getValue(rec, "cpDate");
                    if (dDate == null || dDate.before(tranDate)) {
                        getShowTable().setValue(rec, "cpDate", tranDate);
                    }

                    // Staff and department fill only rows that have the column and still hold 0.
                    if (getShowTable().isFieldExist("staffId") && getShowTable().getLong(rec, "staffId") == 0) {
                        getShowTable().setValue(rec, "staffId", staffId);
                    }

                    if (getShowTable().isFieldExist("cnDeptId") && getShowTable().getLong(rec, "cnDeptId") == 0) {
                        getShowTable().setValue(rec, "cnDeptId", cnDeptId);
                    }

                    final long proId = getShowTable().getLong(rec, "proId");
                    int proRec = 0;
                    if(proMap.containsKey(proId)){
                        proRec = proMap.get(proId);
                    }

                }

            }
            // open the lot number table dialog for the clicked footer row
            else if ("lotNoTable".equals(command) && vae.getComponent() instanceof EditTable && ((EditTable) vae.getComponent()).getTableName().equals(this.getTableName())) {

                final EditTable eTable = (EditTable) vae.getComponent();
                // The clicked row is remembered in editFooterIndex so later validation and lookups
                // in the dialog refer to this footer row.
                final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                this.editFooterIndex = rowIndex;
                final String footerKey = getShowTable().getValueStr(rowIndex, "footerKey");

                // Builds a separate table with only this footer's lot rows. The dialog edits this
                // copy, and genLotnoTable is left unchanged until an OK comes back.
                final SqlTable lotnoTable = getLotnoTable().genEmptyTable();
                final ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, getLotnoTable()) {
                    @Override
                    public boolean condition() {
                        // incRow is the candidate row of the source table; only rows whose
                        // footerKey equals the clicked row's are copied.
                        return getLotnoTable().getValueStr(this.incRow, "footerKey").equals(footerKey);
                    }
                };
                lotnoAppend.action();

                // A second location is passed only for moving modules that have an alocId column;
                // otherwise 0.
                final long alocId = TradeUtil.isMovingModule(this.getSupportModule()) && getShowTable().isFieldExist("alocId") ? getShowTable().getLong(rowIndex, "alocId") : 0;
                // Sends the footer row's identifiers, quantity and unit, the filtered lot rows,
                // the showLotnowpos and showLotnownz flags and the id from footer row 1 to the
                // dialog, along with the row index and footerKey that the dialog hands back in its
                // result.
                TradeWebUtil.edit_lotno_table("mainFooter", getTableName(), getLTName(), this.getBeId(), this.getSupportModule(), getShowTable().getValueStr(rowIndex, "code"), getShowTable().getValueStr(rowIndex, "tranDate"), rowIndex, footerKey,
                        getShowTable().getLong(rowIndex, "proId"), getShowTable().getLong(rowIndex, "locId"), alocId, getShowTable().getLong(rowIndex, "unitId"), getShowTable().getDouble(rowIndex, "qty"),
                        lotnoTable, getShowTable().getBoolean(rowIndex, "soleLotno"), getShowTable().getValueStr(rowIndex, "sourceType"), getShowTable().getLong(rowIndex, "sourceId"), getShowTable().getLong(1, "id"), ConvertLib.toBoolean(getViewController().getVariable("showLotnowpos")), ConvertLib.toBoolean(getViewController().getVariable("showLotnownz")), getLTDialogJSONParam());
            }
        }
    }

    @Override
    public void dialogCallback(final ViewActionEvent vae) {
        super.dialogCallback(vae);
        final CawDialog dialog = (CawDialog) vae.getSource();
        final String dialogName = dialog.getDialogName();

        if ("lotNoTable".equals(dialogName) && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            // The result map carries the editing component id, the footer table name, the lot
            // table name, the edited rows under "data", the footer rowIndex and footerKey.
            final Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            final String compId = ConvertLib.toString(retMap.get("compId"));
            final String footerName = ConvertLib.toString(retMap.get("footerName"));
            final String lotnoName = ConvertLib.toString(retMap.get("lotnoName"));
            if (!lotnoName.equals(this.getLTName())) {
                return;
            }
            final SqlTable footerTable = getShowTable();
            final SqlTable lotnoTable = this.getLotnoTable();
            // Returns without changes when no component id came back or either table is missing.
            if (StringLib.isEmpty(compId) || lotnoTable == null || footerTable == null) {
                return;
            }
            final SqlTable lookupResult = (SqlTable) retMap.get("data");
            final int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
            final String footerKey = ConvertLib.toString(retMap.get("footerKey"));
            final double ttlQty = ConvertLib.toDouble(retMap.get("ttlQty"));

            // All earlier rows for this footerKey are removed first, so pressing OK again replaces
            // rather than duplicates them.
            final ITableDelete delete = new TableDeleteAdapter(lotnoTable) {
                @Override
                public boolean condition() {
                    //比对footerKey, 然后更新lotnoTableStr
                    return lotnoTable.getValueStr(this.srcRow, "footerKey").equals(footerKey);
                }
            };
            delete.action();

            // Keeps only rows that have lot text or are marked as new lots, and that have a
            // non-zero qty. For example, a blank lotno with newLotno 0 is dropped, and lotno text
            // with qty 0 is dropped too.
            final ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, lookupResult) {
                @Override
                public boolean condition() {
                    return (!StringLib.isEmpty(lookupResult.getValueStr(this.incRow, "lotno")) || lookupResult.getInteger(this.incRow, "newLotno") == 1) && (lookupResult.getDouble(this.incRow, "qty") != 0);
                }
            };
            lotnoAppend.action();

            // A second table with the same filter holds only this footer's rows; genLotnoTable
            // cannot be used for this because it holds every footer's lots.
            final SqlTable lotnoTable_temp = lotnoTable.genEmptyTable();
            final ITableAppend lotnoTempAppend = new TableAppendAuto(lotnoTable_temp, lookupResult) {
                @Override
                public boolean condition() {
                    return (!StringLib.isEmpty(lookupResult.getValueStr(this.incRow, "lotno")) || lookupResult.getInteger(this.incRow, "newLotno") == 1) && (lookupResult.getDouble(this.incRow, "qty") != 0);
                }
            };
            lotnoTempAppend.action();

            final String lotnoTableStr = SqlTableLib.sqlTable2jsonStr(lotnoTable_temp);

            // The footer row gets its own lots as a JSON string in lotnoTableStr.
            footerTable.setValue(rowIndex, "lotnoTableStr", lotnoTableStr);

            // When the component is found, its row is redrawn through the model of the returned
            // footer table; when it is not, the tables are still updated but nothing is
            // re-rendered.
            final UIComponent comp = WebUtil.findComponent(compId);
            if (comp != null) {
                ((EditTable) comp).fireTableRowUpdate(this.getTableModel(footerName).getRowId(rowIndex));
                MacWebUtil.partialUpdateEditTable((EditTable) comp);
            }
        }
    }

    @Override
    public void afterFooterDelete(final String tableName) {
        super.afterFooterDelete(tableName);

        if (tableName.equals(getTableName()))//主表
        {
            if (!this.getTableName().equals(this.getLTName()) && this.getLotnoTable() != null && this.getViewController().getVariable(tableName + "_footerKey") != null) {
                final String myfooterkey = ConvertLib.toString(this.getViewController().getVariable(tableName + "_footerKey"));

                final TableDeleteAdapter delete = new TableDeleteAdapter(this.getLotnoTable()) {
                    @Override
                    public boolean condition() {
                        return myfooterkey.equals(getLotnoTable().getString(this.srcRow, "footerKey"));
                    }
                };
                delete.action();
            }
        }
    }

    @Override
    public void footerDefault(final String tableName, final int rowIndex) {
        super.footerDefault(tableName, rowIndex);

        if (!StringLib.isEmpty(this.getLTName())) {
            if (tableName.equals(this.getLTName())) {
                this.showLotnoTable.setValue(rowIndex, "proId", ConvertLib.toLong(this.getViewController().getVariable("lotnoProId")));
                this.showLotnoTable.setValue(rowIndex, "locId", ConvertLib.toLong(this.getViewController().getVariable("lotnoLocId")));
                this.showLotnoTable.setValue(rowIndex, "unitId", ConvertLib.toLong(this.getViewController().getVariable("lotnoUnitId")));
                this.showLotnoTable.setValue(rowIndex, "footerKey", ConvertLib.toString(this.getViewController().getVariable("lotnoFooterKey")));
                this.showLotnoTable.setValue(rowIndex, "soleLotno", ConvertLib.toBoolean(this.getViewController().getVariable("lotnoSoleLotno")));

                this.showLotnoTable.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
                for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
                    this.showLotnoTable.setValue(rowIndex, "lotnoDateAttr" + i, DateLib.getEmptyTime());
                }
            }
        }
    }

    public boolean footerCellEditable(final String tableName, final int rowIndex, final String columnName) {
        if (this.getBeanModule().equals(this.getSupportModule())) {
            if (MacUtil.isIn(columnName, new String[]{"qty", "unitId"})) {

            }
        }
        // In the main table, the lot-table button is editable only when the row has a product and
        // lot-table mode is on, and lotno is always editable; any other column, including other
        // lot-control ones, falls through to true.
        if (!StringLib.isEmpty(this.getTableName()) && tableName.equals(this.getTableName())) {
            if (TradeBeanUtil.isLotnoControlField(columnName)) {
                if (columnName.equals("lotNoTable")) {
                    return getShowTable().getLong(rowIndex, "proId") != 0 && TradeUtil.checkUseLotnoTable(this.getBeId(), this.getSupportModule());
                } else if (MacUtil.isIn(columnName, new String[]{"lotno"})) {
                    return true;
                }
            }
        } else if (!StringLib.isEmpty(this.getLTName()) && tableName.equals(this.getLTName())) {
            if (MacUtil.isIn(columnName, new String[]{"newLotno"})) {
                return true;
            } else {
                if (MacUtil.isIn(columnName, new String[]{"lotnoLot", "lotnoExpDate"}) || TradeBeanUtil.isLotnoAttrField(columnName)) {
                    return this.showLotnoTable.getInteger(rowIndex, "newLotno") == 1;
                }
            }
        }
        return true;
    }

    @Override
    public boolean footerCellVisible(final String tableName, final String columnName) {
        if (!StringLib.isEmpty(this.getTableName()) && tableName.equals(this.getTableName())) {
            if (MacUtil.isIn(columnName, new String[]{"footerKey", "lotnoTableStr", "cpDate"})) {
                return false;
            } else {
                if (TradeBeanUtil.isLotnoControlField(columnName)) {
                    if (getShowTable() != null && TradeUtil.getUseLotno(this.getBeId())) {
                        if (TradeUtil.checkUseLotnoTable(this.getBeId(), this.getSupportModule())) {
                            if (MacUtil.isIn(columnName, new String[]{"lotNoTable", "lotnoOutQty"})) {
                                return true;
                            }
                        } else {
                            if (MacUtil.isIn(columnName, new String[]{"newLotno", "lotno", "lotNoId"})) {
                                return true;
                            }
                            if (columnName.equals("lotnoLot")) {
                                return TradeUtil.checkUseLotnoLot(this.getBeId());
                            } else if (columnName.equals("lotnoExpDate")) {
                                return TradeUtil.checkUseLotnoExpDate(this.getBeId());
                            } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                                // The setting name comes from the column name, so "lotnoTextAttr1"
                                // is checked as "useTextAttr1".
                                return TradeUtil.checkUseLotnoAttr(this.getBeId(), columnName.replace("lotno", "use"));
                            }
                        }
                        return false;
                    }
                    return false;
                }
            }
        } else if (!StringLib.isEmpty(this.getLTName()) && tableName.equals(this.getLTName())) {
            if (MacUtil.isIn(columnName, new String[]{"newLotno", "lotno"})) {
                return true;
            } else if (columnName.equals("lotnoLot")) {
                return TradeUtil.checkUseLotnoLot(this.getBeId());
            } else if (columnName.equals("lotnoExpDate")) {
                return TradeUtil.checkUseLotnoExpDate(this.getBeId());
            } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                return TradeUtil.checkUseLotnoAttr(this.getBeId(), columnName.replace("lotno", "use"));
            }
            return true;
        }
        // Main-table columns that are not lot-control fields, and tables other than these two, use
        // the superclass rule.
        return super.footerCellVisible(tableName, columnName);
    }

    /**
     * Gives qty the module's quantity decimals when the modules match and returns -1 for every
     * other case.
     */
    public int getFooterNumberDecimal(final String tableName, final int rowIndex, final String columnName) {
        if (this.getBeanModule().equals(this.getSupportModule())) {
            if (columnName.equals("qty")) {
                return TradeUtil.getQtyDecimal(this.getBeId(), this.getBeanModule());
            }
        }
        return -1;
    }
    
    /**
     * Adds search conditions to lookups opened from this screen, only when the bean's module
     * equals getSupportModule(). The row index comes from the lookup action and refers to the
     * table the lookup was opened from.
     */
    public void lookupParameter(final LookupDecorateEvent event) {
		if (this.getBeanModule().equals(this.getSupportModule())) {
			final StParameter param = (StParameter) event.getSource();
			final String compId = ConvertLib.toString(event.getComponentId());
			final List<FormatCond> appendConds = param.getAppendConds();
			final String from = event.getLookupAction().getFrom();
			final int index = event.getLookupAction().getRowIndex();

			if (event.getStSearch().equals("lotcost")) {

				// Lot searches are always limited to the current beId and exclude tranType
				// "system".
				appendConds.add(ErpQueryUtil.simpleCond("beId", "=", this.getBeId() + ""));
				appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "system"));

				// In the footer, the lot list is limited to the row's product. It switches to the
				// lotcostDup search when neither the soleLotno attribute setting nor the row's
				// soleLotno flag is on.
				if (event.getComponentId().equals("showTable")) {
					appendConds.add(
							ErpQueryUtil.simpleCond("proId", "=", this.getShowTable().getValueStr(index, "proId")));

					if (!TradeUtil.checkUseLotnoAttr(this.getBeId(), "soleLotno")
							&& !this.getShowTable().getBoolean(index, "soleLotno")) {
						event.getLookupAction().setLookupType("lotcostDup");
						param.setStSearch("lotcostDup");
						param.setFormat(null); // 清空format
					}

					// 部門批號
					if (TradeUtil.useVirDeptLotno(this.getBeId()) && this.getShowTable().isFieldExist("virDeptId")) {
						// Keeps only lots with a stock movement on the row's virDeptId, when
						// department lots are on and the footer has that column.
						appendConds.add(ErpQueryUtil.simpleCond(
								"exists(select 1 from stockmovement "
										+ "where stockmovement.tranType = #lotcost#.tranType and "
										+ "stockmovement.tranId = #lotcost#.tranId and "
										+ "stockmovement.virDeptId = " + this.getShowTable()
												.getLong(index, "virDeptId") + ")"));
					}

					// With showLotnowpos on, keeps only lots for which calc_locstklvl gives a
					// non-zero result; from the footer the location argument is passed as 0.
					if (ConvertLib.toBoolean(this.getViewController().getVariable("showLotnowpos"))) {
						final FormatCond cond = new FormatCond();
						cond.setCondString("calc_locstklvl(" + this.getBeId() + ", '" + this.getSupportModule() + "', "
								+ 0 + ", '" + this.getShowTable().getValueStr(index, "tranDate") + "', " + 0 + ", "
								+ this.getShowTable().getValueStr(index, "proId") + ", " + "" + " #lotcost#.id) != 0");
						appendConds.add(cond);
					}

				} else if (event.getComponentId().equals("lotnoTable")) {
					appendConds.add(ErpQueryUtil.simpleCond("proId", "=",
							this.showLotnoTable.getValueStr(index, "proId")));

					if (!TradeUtil.checkUseLotnoAttr(this.getBeId(), "soleLotno")
							&& !this.showLotnoTable.getBoolean(index, "soleLotno")) {
						event.getLookupAction().setLookupType("lotcostDup");
						param.setStSearch("lotcostDup");
						param.setFormat(null); // 清空format
					}

					// 部門批號
					if (TradeUtil.useVirDeptLotno(this.getBeId()) && this.getShowTable().isFieldExist("virDeptId")) {
						appendConds.add(ErpQueryUtil.simpleCond(
								"exists(select 1 from stockmovement "
										+ "where stockmovement.tranType = #lotcost#.tranType and "
										+ "stockmovement.tranId = #lotcost#.tranId and "
										+ "stockmovement.virDeptId = " + this.getShowTable()
												.getLong(this.editFooterIndex, "virDeptId") + ")"));
					}

					if (ConvertLib.toBoolean(this.getViewController().getVariable("showLotnowpos"))) {
						final FormatCond cond = new FormatCond();
						cond.setCondString("calc_locstklvl(" + this.getBeId() + ", '" + this.getSupportModule() + "', "
								+ 0 + ", '" + this.getShowTable().getValueStr(this.editFooterIndex, "tranDate") + "', "
								+ this.showLotnoTable.getValueStr(index, "locId") + ", "
								+ this.showLotnoTable.getValueStr(index, "proId") + ", " + "" + " #lotcost#.id) != 0");
						appendConds.add(cond);
					}
				}

			} else if (!compId.equals("showTable")) {
				if (compId.equals("lotnoTable") && !(from.equals("unitId")
						&& event.getLookupAction().getLookupType().equals("proUnit"))) {
					appendConds.add(ErpQueryUtil.simpleCond("proId", "=",
							this.showLotnoTable.getValueStr(index, "proId")));

					// 預設共用批號
					if (!TradeUtil.checkUseLotnoAttr(this.getBeId(), "soleLotno")
							&& !this.showLotnoTable.getBoolean(index, "soleLotno")) {
						event.getLookupAction().setLookupType("lotcostDup");
						param.setStSearch("lotcostDup");
						param.setFormat(null); // 清空format
					}

					// 部門批號
					if (TradeUtil.useVirDeptLotno(this.getBeId()) && this.getShowTable().isFieldExist("virDeptId")) {
						appendConds.add(ErpQueryUtil.simpleCond(
								"exists(select 1 from stockmovement "
										+ "where stockmovement.tranType = #lotcost#.tranType and "
										+ "stockmovement.tranId = #lotcost#.tranId and "
										+ "stockmovement.virDeptId = " + this.getShowTable()
												.getLong(this.editFooterIndex, "virDeptId") + ")"));
					}

					if (ConvertLib.toBoolean(this.getViewController().getVariable("showLotnowpos"))) {
						final FormatCond cond = new FormatCond();
						cond.setCondString("calc_locstklvl(" + this.getBeId() + ", '" + this.getSupportModule() + "', "
								+ 0 + ", '" + this.getShowTable().getValueStr(this.editFooterIndex, "tranDate") + "', "
								+ this.showLotnoTable.getValueStr(index, "locId") + ", "
								+ this.showLotnoTable.getValueStr(index, "proId") + ", " + "" + " #lotcost#.id) != 0");
						appendConds.add(cond);
					}
				} else if (event.getLookupAction().getFrom().equals("unitId")
						&& event.getLookupAction().getLookupType().equals("proUnit")
						&& event.getComponentId().equals("lotnoTable")) {
					appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=",
							ConvertLib.toLong(this.getViewController().getVariable("lotnoProId")) + ""));
					appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));

					// proUnit date filter;
					final String tDate = this.getShowTable().getValueStr(this.editFooterIndex, "tranDate");
					final String sourceType = this.getShowTable().getValueStr(this.editFooterIndex, "sourceType");
					// Source type "pro" uses the footer's tranDate. Other source types use the
					// source document's tDate when the module mapped from the source type has a
					// main table with that column, and otherwise fall back to tranDate.
					if (sourceType.equals("pro")) {
						appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
						appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
					} else {
						final String moduleName = BsFlowUtil.getBsFlowModule(this.getSupportModule(), sourceType);
						if (!moduleName.isEmpty()) {
							final String mainTableName = CawGlobal.getModule(moduleName).getMainTable();

							if (CawGlobal.getDDTable(mainTableName) != null
									&& CawGlobal.getDDTable(mainTableName).getColumn().containsKey("tDate")) {
								appendConds.add(ErpQueryUtil
										.simpleCond("(select tDate from " + mainTableName + " where id = " + this
												.getShowTable().getLong(this.editFooterIndex, "sourceId") + ") between "
												+ "#proUnit#.effDate and #proUnit#.endDate"));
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

    /**
     * Seeds option defaults: tranDate becomes today in the default format and staffId the default
     * staff; other fields are left unchanged.
     */
    public void processOptionField(final BatchGenOptionField field) {
        if (field.getFieldName().equals("tranDate")) {
            field.setFieldValue(MacUtil.formatDate(new Date()));
        } else if (field.getFieldName().equals("staffId")) {
            field.setFieldValue(MacUtil.getDefStaffId());
        }
    }

    /**
     * Builds the lot table columns: 5 lot fields, four attribute columns per attribute index and 6
     * misc fields, so 2 attributes give 5 + 8 + 6 = 19 columns. showLotnoTable is an empty table
     * with the same columns, so rows can be appended between the two.
     */
    public void initLotnoTableStru() {
        this.genLotnoTable = new SqlTable();

        this.genLotnoTable.addField(new SqlTableField("newLotno", Integer.class));
        this.genLotnoTable.addField(new SqlTableField("lotNoId", Long.class));
        this.genLotnoTable.addField(new SqlTableField("lotno", String.class));
        this.genLotnoTable.addField(new SqlTableField("lotnoLot", String.class));
        this.genLotnoTable.addField(new SqlTableField("lotnoExpDate", Date.class));

        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            this.genLotnoTable.addField(new SqlTableField("lotnoTextAttr" + i, String.class));
            this.genLotnoTable.addField(new SqlTableField("lotnoDateAttr" + i, Date.class));
            this.genLotnoTable.addField(new SqlTableField("lotnoNumAttr" + i, Double.class));
            this.genLotnoTable.addField(new SqlTableField("lotnoLookupAttr" + i, Long.class));
        }

        // misc
        this.genLotnoTable.addField(new SqlTableField("proId", Long.class));
        this.genLotnoTable.addField(new SqlTableField("unitId", Long.class));
        this.genLotnoTable.addField(new SqlTableField("locId", Long.class));
        this.genLotnoTable.addField(new SqlTableField("qty", Double.class));
        this.genLotnoTable.addField(new SqlTableField("up", Double.class));
        this.genLotnoTable.addField(new SqlTableField("footerKey", String.class));

        this.showLotnoTable = this.genLotnoTable.genEmptyTable();
        this.getViewController().setVariable("showLotnoTable", this.showLotnoTable);
    }

    /**
     * Returns the master lot store, which is null until initLotnoTableStru has run.
     */
    public SqlTable getLotnoTable() {
        return this.genLotnoTable;
    }

    /**
     * Name of the footer table; valueChange matches component ids against it, and table-name
     * checks in the footer hooks use it.
     */
    public String getTableName() {
        return "mainFooter";
    }

    /**
     * Name of the lot table, matched against the lotnoName returned by the dialog and against
     * tableName in footerDefault, footerCellEditable and footerCellVisible.
     */
    public String getLTName() {
        return "genLotnoTable";
    }

    public SqlTable getShowLotnoTable() {
        return this.showLotnoTable;
    }

    /**
     * Replaces only the field; the "showLotnoTable" view variable keeps the table it was set to in
     * initLotnoTableStru.
     */
    public void setShowLotnoTable(final SqlTable showLotnoTable) {
        this.showLotnoTable = showLotnoTable;
    }

    /**
     * Extra dialog parameters, passed as the last argument when the lot dialog opens; empty here.
     */
    public JSONObject getLTDialogJSONParam() {
        return new JSONObject();
    }
    
    /**
     * Lookup name for lot attribute num under the current beId, published by initVat.
     */
    public String getAttrLookup(final int num) {
		return TradeUtil.getAttrLookup(num, this.getBeId());
	}
    
    /**
     * Reads the cawTableModel map from the view; returns null when the map is absent or has no
     * model for the name.
     */
    public EditTableModel getTableModel(final String tableName) {
 		final Map<String, EditTableModel> map = (Map<String, EditTableModel>) this.getViewController()
 				.getVariable("cawTableModel");

 		if (map == null) {
 			return null;
 		}

 		return map.get(tableName);

 	}

    /**
     * Empty hook called by initVat just before the lot tables are built.
     */
    public void setDefaSource() {

    }
}
