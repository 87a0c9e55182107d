/*
 * Backs a view-scoped screen that turns transactions of the selected tranType for one business
 * entity (beId) into vouchers, or reverts vouchers made earlier. loadTransaction or loadVoucher
 * fills showTable, and loadVoucher also fills subTable. The user ticks rows and may override
 * fields through updateFields. genVoucher then POSTs the ticked rows, or revertVoucher PUTs them,
 * to the voucher REST service and reloads the transactions. The actionCommand field records which
 * load ran last and decides visible columns, editable cells and enabled buttons. initialized must
 * run first, and changing beList or tranType rebuilds the filters, and with beList also the field
 * list and grid.
 */
package com.zaldator.erp.pexp.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.util.BatchGenJlBeanUtil;
import com.zaldator.erp.ac.share.server.batchgenjlfield.BatchGenJlUpdateField;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pexp.share.interfaces.local.PexpBatchGenJLLocal;
import com.zaldator.erp.pexp.share.lib.PexpEJBLib;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

@ManagedBean(name = "pexpBatchGenJL")
@ViewScoped
public class PexpBatchGenJLBean extends MacViewBean {

    private static final long serialVersionUID = -3339105433045973542L;

    /**
     * Entity id used by every EJB call, REST path, lookup and setting read. initialized sets it
     * from the default or first option, from the request, or, on a beList change, from the bound
     * combo.
     */
    private long beId = 0;
    /**
     * The editable grid. Its columns are fixed in initialized plus one per configurable update
     * field. Rows are 1-based, so every loop runs from 1 to size().
     */
    private SqlTable showTable;
    /**
     * Voucher-to-transaction link rows. Only loadVoucher fills it, from the second result table;
     * revertVoucher and viewTranList read it by jlId.
     */
    private SqlTable subTable;
    /**
     * Ids of transactions handed in by the request. Cleared whenever the entity or tranType
     * changes.
     */
    private List<Long> mTranList = new ArrayList<>();
    /**
     * Search criteria for the load calls. updateFilterFields replaces it, then defatletFilterDate
     * adds the "id in" criterion, so that order must hold.
     */
    private FilterGroupDto filterData = new FilterGroupDto();
    private FilterFieldData filterFields = new FilterFieldData();
    /**
     * Last load mode, either "loadTransaction" or "loadVoucher". footerCellVisible,
     * footerCellEditable and refreshBtnStatus switch on it, so each load method sets it before
     * refreshBtnStatus runs.
     */
    private String actionCommand = "loadTransaction";

    /**
     * Combo options for choosing which field an update row edits, rebuilt per entity by
     * initUpdateFieldList.
     */
    private List<ComboOption> availableFieldList = new ArrayList<>();
    /**
     * Override rows. Each has a field name, an update-needed flag and a default value, which loads
     * and genVoucher write into showTable or the outgoing rows.
     */
    private List<BatchGenJlUpdateField> updateFields = new ArrayList<>();

    @Override
    protected void initialized() {
        super.initialized();
        // Columns must exist before any load, because SqlTableLib.append copies into showTable's
        // layout. "updateIrev" marks rows that received an override, and the *Src columns hold the
        // values as loaded.
        showTable = new SqlTable();
        showTable.addField(new SqlTableField("select", Boolean.class));
        showTable.addField(new SqlTableField("updateIrev", Boolean.class));
        showTable.addField(new SqlTableField("module", String.class));
        showTable.addField(new SqlTableField("moduleMess", String.class));
        showTable.addField(new SqlTableField("doctypeIdSrc", Long.class));
        showTable.addField(new SqlTableField("staffIdSrc", Long.class));
        showTable.addField(new SqlTableField("cnDeptIdSrc", Long.class));
        showTable.addField(new SqlTableField("batchNoSrc", String.class));

        showTable.addField(new SqlTableField("accdfId", Long.class));
        showTable.addField(new SqlTableField("tranJlId", Long.class));
        showTable.addField(new SqlTableField("tranId", Long.class));
        showTable.addField(new SqlTableField("tranCode", String.class));
        showTable.addField(new SqlTableField("mainDate", Date.class));
        showTable.addField(new SqlTableField("tranDate", Date.class));
        showTable.addField(new SqlTableField("jlId", Long.class));
        showTable.addField(new SqlTableField("jlCode", String.class));
        showTable.addField(new SqlTableField("jlDate", Date.class));
        showTable.addField(new SqlTableField("jlDoctypeId", Long.class));
        showTable.addField(new SqlTableField("v_tranDate", Date.class));
        showTable.addField(new SqlTableField("periodNo", Long.class));
        showTable.addField(new SqlTableField("indVoucherFormat", Boolean.class));
        showTable.addField(new SqlTableField("expired", Boolean.class));
        // Adds one column per configurable update field, typed from its DdColumn, so override
        // values written by name have a matching column.
        List<DdColumn> updateFieldList = FinanceUtil.getBatchGenJlUpdateFields(false);
        for (DdColumn ddc : updateFieldList) {
            showTable.addField(new SqlTableField(ddc.getName(), BatchGenJlBeanUtil.getJavaType(ddc)));
        }
        subTable = new SqlTable();
        subTable.addField(new SqlTableField("module", String.class));
        subTable.addField(new SqlTableField("tranJlId", Long.class));
        subTable.addField(new SqlTableField("tranId", Long.class));
        subTable.addField(new SqlTableField("tranCode", String.class));
        subTable.addField(new SqlTableField("tranDate", Date.class));
        subTable.addField(new SqlTableField("jlId", Long.class));

        // Keeps the default entity only if it appears among the options; otherwise it takes the
        // first option. Example: default 5 with options 3 and 7 gives beId 3. A null list keeps
        // the default unchanged.
        ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
        beId = getDefBeId();
        if (beList != null) {
            boolean match = false;
            for (BtnSelectOption comb : beList) {
                if (ConvertLib.toLong(comb.getValue()) == beId) {
                    match = true;
                    break;
                }
            }
            if (!match && beList != null && beList.size() > 0) {
                beId = ConvertLib.toLong(beList.get(0).getValue());
            }
        }
        // Seeds the screen's variables: date range from empty time to max date, merge off, the
        // merged voucher date taken from the latest transaction, and the "addRunNo" code type.
        setVariable("beList", beList);
        setVariable("tranType", "pexp");
        setVariable("sDate", DateLib.getEmptyTime());
        setVariable("eDate", DateLib.getMaxDate());
        setVariable("mergeJL", false);
        setVariable("jlCode", "");
        setVariable("jlDate", DateLib.getEmptyTime());
        setVariable("jlDateType", "latestDate");
        setVariable("jlCodeType", "addRunNo");
        setVariable("updateOption", "upEmpty");

        // Must precede defatletFilterDate, because updateFilterFields swaps in a fresh
        // FilterGroupDto that would drop the id criterion.
        updateFilterFields();
        Long[] ids = new Long[0];
        // When the request carries goToBatchGenJL, the entity, tranType and a single tranId come
        // from request parameters, and that id becomes the only value of the "id in" filter.
        if (FacesUtil.getRequestParamMap().get("goToBatchGenJL") != null) {
            beId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("beId"));
            setVariable("tranType", (Serializable) FacesUtil.getRequestParamMap().get("tranType"));
            mTranList.add(ConvertLib.toLong(FacesUtil.getRequestParamMap().get("tranId")));
            ids = new Long[]{ConvertLib.toLong(FacesUtil.getRequestParamMap().get("tranId"))};
        }
        defatletFilterDate(ids);

        // Publishes the final beId as the default entity, into the view data, and to window.beId
        // in the browser when that variable exists.
        MacBeanUtil.setDefBeId(beId);
        WebUtil.getViewData().setBeId(beId);
        FacesAssistant.getCurrentInstance().execute("if(window.beId){window.beId=" + beId + ";}");
        // frozenDate must be set before the grid renders, since footerCellEditable casts and
        // compares it for each row.
        updateFrozenDate();
        refreshBtnStatus();

        // Runs after beId is final, because both the field options and the batchNo default depend
        // on the entity.
        initUpdateFieldList();
        defaultUpdateField();
    }

    /**
     * Narrows lookups. Entity-checked lookup types are bound to beId, and the "approvedDoctype"
     * search keeps only doctypes that have a doctypet row with module 'jl' and required = 1.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        if (MacUtil.isStSerchCheckBE(event.getLookupAction().getLookupType())) {
            param.setBeId(beId);
            event.getLookupAction().setBeId(beId);
        } else if (param.getStSearch().equals("approvedDoctype")) {
            appendConds.add(ErpQueryUtil.simpleCond(" exists (select 1 from doctypet where doctypet.hId = #doctype#.id and doctypet.module = 'jl' and doctypet.required = 1)"));
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        String compId = component.getId();
        Object newV = ve.getNewValue();
        if (compId.equals("sDate") || compId.equals("eDate")) {

        }
        return super.validateValue(ve);
    }

    /**
     * Reacts to edits of header controls and of the update-field rows. Several branches redraw
     * showTable because the override columns or values change.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String compId = component.getId();
        // Changing entity invalidates everything tied to the old one. Selected ids, lock date,
        // filters, field options and defaults are rebuilt, the grid is emptied, and the new beId
        // is pushed out the same way as in initialized.
        if (component.getId().equals("beList")) {
            mTranList.clear();
            updateFrozenDate();
            updateFilterFields();
            defatletFilterDate(null);
            initUpdateFieldList();
            defaultUpdateField();
            getTableModel("showTable").clear();
            MacBeanUtil.setDefBeId(beId);
            WebUtil.getViewData().setBeId(beId);
            FacesAssistant.getCurrentInstance().execute("if(window.beId){window.beId=" + beId + ";}");
            WebUtil.update("pexpBatchGenJLForm");
        } else if (compId.equals("tranType")) {
            mTranList.clear();
            updateFilterFields();
            defatletFilterDate(null);
            WebUtil.update("mTranList", "condFilter");
        } else if (compId.equals("mergeJL")) {
            WebUtil.update("mainHeader");
        } else if (compId.equals("jlDateType")) {
            setVariable("jlDate", DateLib.getEmptyTime());
            WebUtil.update("mainHeader");
        } else if (compId.equals("eDate")) {
            Date eDate = (Date) getVariable("eDate");
            if (DateLib.isEmptyDate(eDate)) {
                setVariable("eDate", DateLib.getMaxDate());
                WebUtil.update("eDate");
            }
        } else if ("jlDoctypeId".equals(compId)) {
            long jlDoctypeId = ConvertLib.toLong(getVariable("jlDoctypeId"));
            if (jlDoctypeId > 0) {
                for (int i = 1; i <= getShowTable().size(); i++) {
                    if (getShowTable().getLong(i, "jlDoctypeId") == 0) {
                        getShowTable().setValue(i, "jlDoctypeId", jlDoctypeId);
                    }
                }
                MacWebUtil.reloadEditTable("showTable");
            }
        } else if (component.getId().equals("fieldName")) {
            BatchGenJlUpdateField myField = (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vce.getComponent());
            if (myField != null) {
                String fieldName = ConvertLib.toString(vce.getNewValue());
                myField.setFieldName(fieldName);
                BatchGenJlBeanUtil.resetUpdateField(myField);
                EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
                BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "jlDate");
                WebUtil.update("showTable");
            }
            WebUtil.update("fieldAttr", vce.getComponent());
        } else if (component.getId().equals("updateNeeded")) {
            BatchGenJlUpdateField myField = (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vce.getComponent());
            if (myField != null && myField.getDdColumn() != null) {
                EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
                BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "jlDate");
                WebUtil.update("showTable");
                Object value = myField.getDfValue();
                if (myField.isUpdateNeed() && !FinanceUtil.isUpdateFieldEmptyValue(myField.getDdColumn().getJavaType(), value) && getShowTable().size() > 0) {
                    String fieldName = myField.getFieldName();
                    // The grid keeps the voucher document type in jlDoctypeId, apart from the
                    // loaded doctypeIdSrc, so the doctypeId field is written there. The same
                    // mapping recurs wherever update fields touch rows.
                    if (fieldName.equals("doctypeId")) {
                        fieldName = "jlDoctypeId";
                    }
                    boolean updateTable = false;
                    for (int rec = 1; rec <= getShowTable().size(); rec++) {
                        getShowTable().setValue(rec, fieldName, value);
                        getShowTable().setValue(rec, "updateIrev", true);
                        updateTable = true;
                    }
                    if (updateTable) {
                        MacWebUtil.reloadEditTable("showTable");
                    }
                }
            }
        } else if (MacUtil.isIn(component.getId(), "lookupField", "comboField", "textField", "decimalField")) {
            BatchGenJlUpdateField myField = (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vce.getComponent());
            if (myField != null && myField.getDdColumn() != null) {
                Object value = vce.getNewValue();
                if (myField.isUpdateNeed() && !FinanceUtil.isUpdateFieldEmptyValue(myField.getDdColumn().getJavaType(), value) && getShowTable().size() > 0) {
                    String fieldName = myField.getFieldName();
                    if (fieldName.equals("doctypeId")) {
                        fieldName = "jlDoctypeId";
                    }
                    boolean updateTable = false;
                    for (int rec = 1; rec <= getShowTable().size(); rec++) {
                        getShowTable().setValue(rec, fieldName, vce.getNewValue());
                        getShowTable().setValue(rec, "updateIrev", true);
                        updateTable = true;
                    }
                    if (updateTable) {
                        MacWebUtil.reloadEditTable("showTable");
                    }
                }
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
    }

    /**
     * Dispatches toolbar and grid commands. Each load or post is followed by refreshBtnStatus,
     * because the mode and row count may have changed.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // The entity list is rebuilt only when dept descriptions are localised. The update-field
        // options are always rebuilt, since their labels come from messages.
        if ("langChanged".equals(vae.getActionCommand())) {
            if (MessLib.isUseI18n("dept", "desc")) {
                setVariable("beList", MacBeanUtil.createBeSelectList());
            }
            initUpdateFieldList();
        } else if ("loadTransaction".equals(command)) {
            loadTransaction();
            refreshBtnStatus();
        } else if ("loadVoucher".equals(command)) {
            actionCommand = command;
            loadVoucher();
            refreshBtnStatus();
        } else if ("genVoucher".equals(command)) {
            genVoucher();
            refreshBtnStatus();
        } else if ("revertVoucher".equals(command)) {
            revertVoucher();
            refreshBtnStatus();
        } else if (vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = eTable.getCellRow();
            if ("viewTranList".equals(command)) {
                viewTranList(rowIndex);
            } else if ("viewVoucher".equals(command)) {
                Map<String, Object> paras = new HashMap<>();
                paras.put("id", showTable.getLong(rowIndex, "jlId"));
                WebUtil.openFrame("viewJl", paras);
            }
        } else if ("addField".equals(vae.getActionCommand())) {
            int index = FacesUtil.getInteratorIndex(vae.getComponent());
            BatchGenJlBeanUtil.addUpdateField(updateFields, "", index + 1);
            WebUtil.update("updateFields");
            EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
            BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "jlDate");
            WebUtil.update("showTable");
        } else if ("deleteField".equals(vae.getActionCommand())) {
            BatchGenJlUpdateField myField = (BatchGenJlUpdateField) FacesUtil.getInteratorVar(vae.getComponent());
            if (myField != null) {
                updateFields.remove(myField);
            }
            if (updateFields.size() <= 0) {
                BatchGenJlBeanUtil.addUpdateField(updateFields, "");
            }
            WebUtil.update("updateFields");
            EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
            BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "jlDate");
            WebUtil.update("showTable");
        }
    }


    /**
     * The tranId column of each row looks up the document in that row's own module, so
     * mixed-module rows link correctly.
     */
    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("showTable") && columnName.equals("tranId")) {
            return showTable.getValueStr(rowIndex, "module");
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    /**
     * accdfId shows only after a transaction load. Voucher code, date and the two view buttons
     * show only after a voucher load.
     */
    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if (tableName.equals("showTable")) {
            if (isIn(columnName, "accdfId")) {
                return actionCommand.equals("loadTransaction");
            } else if (isIn(columnName, "jlCode", "jlDate", "viewTranList", "viewVoucher")) {
                return actionCommand.equals("loadVoucher");
            }
        }
        return super.footerCellVisible(tableName, columnName);
    }

    /**
     * A row can be ticked only in one of the two load modes and only when its original transaction
     * date (v_tranDate) falls strictly after frozenDate. Example: with frozenDate 31 March, a 31
     * March row stays locked and a 1 April row is selectable.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("showTable")) {
            if (columnName.equals("select")) {
                boolean lock = ((Date) getVariable("frozenDate")).before((Date) showTable.getValue(rowIndex, "v_tranDate"));
                return isIn(actionCommand, "loadTransaction", "loadVoucher") && lock;
            } else if (columnName.equals("viewTranList")) {
                return showTable.getLong(rowIndex, "tranId") == 0;
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    /**
     * Reads the lock date from row 1 of the entity's global settings. Without settings it falls
     * back to DateLib.getEmptyTime().
     */
    public void updateFrozenDate() {
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile != null && beFile.size() > 0) {
            setVariable("frozenDate", (Date) beFile.getValue(1, "lockDateAc"));
        } else {
            setVariable("frozenDate", DateLib.getEmptyTime());
        }
    }

    /**
     * Resets both filter objects first, so each early return leaves an empty filter. It then
     * builds the field tree from the module's search condition fields: folders become groups, the
     * others become fields linked by parent key.
     */
    public void updateFilterFields() {
        // init
        setFilterData(new FilterGroupDto());
        setFilterFields(new FilterFieldData());
        String moduleName = ConvertLib.toString(getVariable("tranType"));
        if (CawGlobal.getSearchInfo(moduleName) == null) {
            return;
        }
        SearchFormatSrc formatData = StLookupLib.getFormatSrc(moduleName);
        if (formatData != null) {
            List<SearchField> fields = formatData.getCondFields();
            if (fields == null || fields.isEmpty()) {
                return;
            }
            FilterFieldData fieldInfo = new FilterFieldData();
            for (SearchField field : fields) {
                if (field.isFolder()) {
                    fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
                } else {
                    fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
                }
            }
            setFilterFields(fieldInfo);
        }
    }

    /**
     * Adds an "id in" criterion to the current filter. A null argument is treated as an empty id
     * array.
     */
    private void defatletFilterDate(Long[] ids) {
        if (ids == null) {
            ids = new Long[0];
        }
        getFilterData().addCriteria(new FilterCriteriaDto("id", Operators.getOperator("in"), ids));
    }

    /**
     * Returns an empty list when there are no criteria; otherwise it converts the filter to query
     * conditions.
     */
    public List<FormatCond> getTranConds() {
        List<FormatCond> conds = ListLib.newList();
        if (filterData.getCriterias().size() > 0) {
            conds = StLookupLib.filter2Cond(filterData);
        }
        return conds;
    }

    /**
     * Sets the mode and clears the grid before the EJB check, so a missing EJB leaves an empty
     * grid in transaction mode.
     */
    public void loadTransaction() {
        actionCommand = "loadTransaction";
        showTable.clear();
        PexpBatchGenJLLocal ejb = PexpEJBLib.getPexpBatchGenJLEJB();
        if (ejb == null) {
            WebUtil.showMessage("PexpBatchGenJLLocal is null");
            return;
        }
        String tranType = ConvertLib.toString(getVariable("tranType"));
        String sDate = DateLib.dateToString((Date) getVariable("sDate"));
        String eDate = DateLib.dateToString((Date) getVariable("eDate"));
        SqlTable dataTable = ejb.loadTran(beId, tranType, getTranConds(), sDate, eDate);
        if (dataTable != null && dataTable.size() > 0) {
            // Copies loaded values into *Src columns and doctypeId into jlDoctypeId, so the loaded
            // originals stay next to the columns overrides write to.
            dataTable.addDupCol("doctypeId", "doctypeIdSrc");
            dataTable.addDupCol("doctypeId", "jlDoctypeId");
            dataTable.addDupCol("staffId", "staffIdSrc");
            dataTable.addDupCol("cnDeptId", "cnDeptIdSrc");
            dataTable.addDupCol("virDeptId", "virDeptIdSrc");
            dataTable.addDupCol("batchNo", "batchNoSrc");
            SqlTableLib.append(showTable, dataTable);
            for (int i = 1; i <= showTable.size(); i++) {
                // Shows the module's message as its label, or the raw module code when the module
                // is not registered.
                String module = showTable.getValueStr(i, "module");
                if (CawGlobal.getModule(module) != null) {
                    showTable.setValue(i, "moduleMess", CawGlobal.getModule(module).getMess());
                } else {
                    showTable.setValue(i, "moduleMess", module);
                }
                // v_tranDate keeps the real transaction date, which the lock check uses.
                showTable.setValue(i, "v_tranDate", showTable.getValue(i, "tranDate"));
                // Applies each active override that has a column and a non-empty default to the
                // new row and sets updateIrev. Fields lacking any of these leave the loaded value.
                for (BatchGenJlUpdateField field : updateFields) {
                    if (field.getDdColumn() == null || !field.isUpdateNeed() || FinanceUtil.isUpdateFieldEmptyValue(field.getDdColumn().getJavaType(), field.getDfValue()))
                        continue;
                    String fieldName = field.getFieldName();
                    if (fieldName.equals("doctypeId")) {
                        fieldName = "jlDoctypeId";
                    }
                    showTable.setValue(i, fieldName, field.getDfValue());
                    showTable.setValue(i, "updateIrev", true);
                }
            }
        }
        WebUtil.update("showTable");
    }

    /**
     * Loads existing vouchers. Nothing is shown unless the EJB returns at least two tables with
     * the first non-empty: the first goes to showTable and the second to subTable.
     */
    public void loadVoucher() {
        actionCommand = "loadVoucher";
        showTable.clear();
        subTable.clear();
        PexpBatchGenJLLocal ejb = PexpEJBLib.getPexpBatchGenJLEJB();
        if (ejb == null) {
            WebUtil.showMessage("PexpBatchGenJLLocal is null");
            return;
        }
        String tranType = ConvertLib.toString(getVariable("tranType"));
        String sDate = DateLib.dateToString((Date) getVariable("sDate"));
        String eDate = DateLib.dateToString((Date) getVariable("eDate"));
        List<SqlTable> results = ejb.loadVoucher(beId, tranType, getTranConds(), sDate, eDate);

        if (results != null && results.size() > 1 && results.get(0) != null && results.get(0).size() > 0) {
            SqlTable myTable = results.get(0);
            myTable.addDupCol("doctypeId", "doctypeIdSrc");
            myTable.addDupCol("doctypeId", "jlDoctypeId");
            myTable.addDupCol("staffId", "staffIdSrc");
            myTable.addDupCol("cnDeptId", "cnDeptIdSrc");
            myTable.addDupCol("virDeptId", "virDeptIdSrc");
            myTable.addDupCol("batchNo", "batchNoSrc");
            SqlTableLib.append(showTable, myTable);
            SqlTableLib.append(subTable, results.get(1));
            for (int i = 1; i <= showTable.size(); i++) {
                String module = showTable.getValueStr(i, "module");
                if (CawGlobal.getModule(module) != null) {
                    showTable.setValue(i, "moduleMess", CawGlobal.getModule(module).getMess());
                } else {
                    showTable.setValue(i, "moduleMess", module);
                }
                showTable.setValue(i, "v_tranDate", showTable.getValue(i, "tranDate"));
                // Rows with tranId 0 get an empty displayed tranDate, while v_tranDate still holds
                // the loaded date for the lock check.
                if (showTable.getLong(i, "tranId") == 0) {
                    showTable.setValue(i, "tranDate", DateLib.getEmptyTime());
                }
            }
        }
        WebUtil.update("showTable");
    }

    /**
     * Collects ticked rows into tempTable. TableAppendAuto calls condition() once per source row
     * with incRow set, and copies the rows where it returns true.
     */
    public void genVoucher() {
        SqlTable tempTable = showTable.genEmptyTable();
        ITableAppend append = new TableAppendAuto(tempTable, showTable) {
            @Override
            public boolean condition() {
                return showTable.getBoolean(incRow, "select");
            }
        };
        append.action();
        if (tempTable.size() == 0) {
            MessageUtil.postMessage(CawGlobal.getMess("ce01_ac.noTranSelected"));
            return;
        }

        // Aborts before any other work if any ticked row has no staff (staffId 0).
        for (int i : tempTable) {
            if (tempTable.getLong(i, "staffId") == 0) {
                MessageUtil.postMessage(CawGlobal.getMess("ce01_ac.emptyStaff"));
                return;
            }
        }

        // Distinct names of fields flagged for update, with doctypeId mapped to jlDoctypeId. Sent
        // as JSON on every row along with updateOption.
        List<String> updateFieldsFromUI = ListLib.newList();
        tempTable.addField(new SqlTableField("updateOption", String.class));
        tempTable.addField(new SqlTableField("updateFieldsFromUI", String.class));
        for (BatchGenJlUpdateField updateField : updateFields) {
            String filedName = updateField.getFieldName();
            if (filedName.equals("doctypeId")) {
                filedName = "jlDoctypeId";
            }
            if (updateField.isUpdateNeed() && !updateFieldsFromUI.contains(filedName)) {
                updateFieldsFromUI.add(filedName);
            }
        }
        String updateOption = ConvertLib.toString(getVariable("updateOption"));

        boolean mergeJL = ConvertLib.toBoolean(getVariable("mergeJL"));

        // Merge mode gives all ticked rows one voucher code and one date. "specDate" requires an
        // entered date; "latestDate" and "earliestDate" scan tranDate. Example: dates 3 and 10
        // January give 10 January for latest and 3 January for earliest.
        if (mergeJL) {
            String jlCode = ConvertLib.toString(getVariable("jlCode"));
            Date jlDate = (Date) getVariable("jlDate");
            String jlDateType = ConvertLib.toString(getVariable("jlDateType"));
            if (jlDateType.equals("specDate") && DateLib.isEmptyDate(jlDate)) {
                MessageUtil.postMessage(CawGlobal.getMess("msg.requiredFieldMiss"));
                return;
            }
            if (jlDateType.equals("latestDate")) {
                jlDate = DateLib.getEmptyTime();
                for (int i = 1; i <= tempTable.size(); i++) {
                    if (jlDate.before((Date) tempTable.getValue(i, "tranDate"))) {
                        jlDate = (Date) tempTable.getValue(i, "tranDate");
                    }
                }
            }
            if (jlDateType.equals("earliestDate")) {
                jlDate = DateLib.getMaxDate();
                for (int i = 1; i <= tempTable.size(); i++) {
                    if (jlDate.after((Date) tempTable.getValue(i, "tranDate"))) {
                        jlDate = (Date) tempTable.getValue(i, "tranDate");
                    }
                }
            }

            // Each row's tranDate is overwritten with the voucher date. Overrides fill only fields
            // still empty, so values the user set per row survive.
            for (int rec = 1; rec <= tempTable.size(); rec++) {
                tempTable.setValue(rec, "jlCode", jlCode);
                tempTable.setValue(rec, "jlDate", jlDate);
                tempTable.setValue(rec, "tranDate", jlDate);
                for (BatchGenJlUpdateField updateField : updateFields) {
                    String filedName = updateField.getFieldName();
                    if (filedName.equals("doctypeId")) {
                        filedName = "jlDoctypeId";
                    }
                    if (updateField.isUpdateNeed()) {
                        Object value = tempTable.getValue(rec, filedName);
                        if (FinanceUtil.isUpdateFieldEmptyValue(updateField.getDdColumn().getJavaType(), value)) {
                            tempTable.setValue(rec, filedName, updateField.getDfValue());
                        }
                    }
                }
                tempTable.setValue(rec, "updateOption", updateOption);
                tempTable.setValue(rec, "updateFieldsFromUI", MacJSONUtil.objectToJson(updateFieldsFromUI));
            }
        } else {
            // Without merging, each row gets its own code. "useFormat" rows lacking
            // indVoucherFormat are flagged reGenJlCode with a blank code. Other rows get tranCode
            // plus the period padded to three digits, for example "PE001" with period 7 giving
            // "PE001-007", or tranCode alone when periodNo is 0 or less.
            String jlCodeType = ConvertLib.toString(getVariable("jlCodeType"));
            tempTable.addField(new SqlTableField("reGenJlCode", Boolean.class));

            for (int i = 1; i <= tempTable.size(); i++) {
                if (jlCodeType.equals("useFormat") && !tempTable.getBoolean(i, "indVoucherFormat")) {
                    tempTable.setValue(i, "reGenJlCode", true);
                    tempTable.setValue(i, "jlCode", "");
                } else {
                    int periodNo = tempTable.getInteger(i, "periodNo");
                    if (periodNo > 0) {
                        tempTable.setValue(i, "jlCode", tempTable.getString(i, "tranCode") + "-" + StringLib.padl(periodNo + "", 3, '0'));
                    } else {
                        tempTable.setValue(i, "jlCode", tempTable.getString(i, "tranCode"));
                    }
                }

                for (BatchGenJlUpdateField updateField : updateFields) {
                    String filedName = updateField.getFieldName();
                    if (filedName.equals("doctypeId")) {
                        filedName = "jlDoctypeId";
                    }
                    if (updateField.isUpdateNeed()) {
                        Object value = tempTable.getValue(i, filedName);
                        if (FinanceUtil.isUpdateFieldEmptyValue(updateField.getDdColumn().getJavaType(), value)) {
                            tempTable.setValue(i, filedName, updateField.getDfValue());
                        }
                    }
                }
                tempTable.setValue(i, "updateOption", updateOption);
                tempTable.setValue(i, "updateFieldsFromUI", MacJSONUtil.objectToJson(updateFieldsFromUI));
            }
        }
        // The request body carries the rows as JSON plus fixed options, with enableVoucherMerge
        // following mergeJL. It is POSTed to the genVoucher path for the current entity.
        JSONObject entityParam = new JSONObject();
        entityParam.put("tranList", MacJSONUtil.objectToJson(tempTable));
        entityParam.put("reGenJL", false);
        entityParam.put("tranOption", "ac");
        entityParam.put("useFirstTranData", true);
        entityParam.put("enableVoucherMerge", mergeJL);
        entityParam.put("sumDate", false);
        StringBuffer path = new StringBuffer();
        path.append("erp/ac/voucher").append("/batchGenJL/genVoucher/").append(beId);
        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.post);
        StringEntity entity = new StringEntity(entityParam.toJSONString(), "UTF-8");
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");
        ws.setEntity(entity);
        HttpResponse response = ws.sendRequest();
        // On success the transactions are reloaded, which also resets the mode to loadTransaction.
        // On failure the server's message is shown, or the generic saveFail text when it is empty.
        if (WsFactory.isResponseOK(response)) {
            loadTransaction();
            MessageUtil.postMessage(CawGlobal.getMess("ce01_core.completed"));

        } else {
            String errorStr = WsLib.resolveResponse(response);
            if (!StringLib.isEmpty(errorStr)) {
                MessageUtil.postMessage(errorStr);
            } else {
                MessageUtil.postMessage(CawGlobal.getMess("saveFail"));
            }
        }
    }

    /**
     * Gathers the ticked rows and their jlIds in one pass, then copies the subTable links of those
     * vouchers. Both go in a PUT to the revertVoucher path.
     */
    public void revertVoucher() {
        HashSet<Long> jlSet = new HashSet<>();
        SqlTable tempTable = showTable.genEmptyTable();
        ITableAppend append = new TableAppendAuto(tempTable, showTable) {
            @Override
            public boolean condition() {
                boolean status = showTable.getBoolean(incRow, "select");
                if (status) {
                    jlSet.add(showTable.getLong(incRow, "jlId"));
                }
                return status;
            }
        };
        append.action();
        if (tempTable.size() == 0) {
            MessageUtil.postMessage(CawGlobal.getMess("ce01_ac.noTranSelected"));
            return;
        }

        SqlTable tempSub = subTable.genEmptyTable();
        append = new TableAppendAuto(tempSub, subTable) {
            @Override
            public boolean condition() {
                return jlSet.contains(subTable.getLong(incRow, "jlId"));
            }
        };
        append.action();

        JSONObject entityParam = new JSONObject();
        entityParam.put("tranList", MacJSONUtil.objectToJson(tempTable));
        entityParam.put("subList", MacJSONUtil.objectToJson(tempSub));
        entityParam.put("tranOption", "ac");
        StringBuffer path = new StringBuffer();
        path.append("erp/ac/voucher").append("/batchGenJL/revertVoucher/").append(beId);
        RestfulWs ws = WsFactory.createWS(path.toString(), WsType.put);
        StringEntity entity = new StringEntity(entityParam.toJSONString(), "UTF-8");
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");
        ws.setEntity(entity);
        HttpResponse response = ws.sendRequest();
        // A successful revert reloads transactions, so the grid leaves voucher mode. On failure
        // the server's message is shown, or deleteFail when it is empty.
        if (WsFactory.isResponseOK(response)) {
            loadTransaction();
            MessageUtil.postMessage(CawGlobal.getMess("ce01_core.completed"));
        } else {
            String errorStr = WsLib.resolveResponse(response);
            if (!StringLib.isEmpty(errorStr)) {
                MessageUtil.postMessage(errorStr);
            } else {
                MessageUtil.postMessage(CawGlobal.getMess("deleteFail"));
            }
        }
    }

    /**
     * Shows the subTable links for this row's voucher in a browse dialog. The tranId lookup is
     * resolved against the row's module.
     */
    public void viewTranList(int rowIndex) {
        long jlId = showTable.getLong(rowIndex, "jlId");

        SqlTable tempSub = subTable.genEmptyTable();
        ITableAppend append = new TableAppendAuto(tempSub, subTable) {
            @Override
            public boolean condition() {
                return subTable.getLong(incRow, "jlId") == jlId;
            }
        };
        append.action();

        String moduleName = showTable.getValueStr(rowIndex, "module");
        List<BrowseItem> browseItems = new ArrayList<>();
        browseItems.add(new BrowseItem("tranId", "cawLookup", "ce01_core.tranCode", moduleName));
        browseItems.add(new BrowseItem("tranDate", "cawDate", "ce01_core.tranDate", "Date"));

        BrowserData bData = new BrowserData();
        bData.setBrowseData(tempSub);
        bData.setBrowseItems(browseItems);
        MacWebUtil.showBrowseDialog(moduleName, bData);
    }

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public SqlTable getShowTable() {
        return showTable;
    }

    public void setShowTable(SqlTable showTable) {
        this.showTable = showTable;
    }

    public List<Long> getmTranList() {
        return mTranList;
    }

    public void setmTranList(List<Long> mTranList) {
        this.mTranList = mTranList;
    }

    public FilterGroupDto getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterGroupDto filterData) {
        this.filterData = filterData;
    }

    public FilterFieldData getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(FilterFieldData filterFields) {
        this.filterFields = filterFields;
    }

    /**
     * Only "displayPanel" yields text: the module label is put in place of %module% in the
     * load-condition message. Any other type returns an empty string.
     */
    public String getMess(String type) {
        if (type.equals("displayPanel")) {
            String moduleMess = CawGlobal.getMess("ce01_pexp.pexp");
            return CawGlobal.getMess("ce01_ac.loadModuleCond").replace("%module%", moduleMess);
        }
        return "";
    }

    public List<BatchGenJlUpdateField> getUpdateFields() {
        return updateFields;
    }

    public void setUpdateFields(List<BatchGenJlUpdateField> updateFields) {
        this.updateFields = updateFields;
    }

    public List<ComboOption> getAvailableFieldList() {
        return availableFieldList;
    }

    public void setAvailableFieldList(List<ComboOption> availableFieldList) {
        this.availableFieldList = availableFieldList;
    }

    /**
     * Refills the same list object with the options for the current entity rather than replacing
     * it.
     */
    public void initUpdateFieldList() {
        availableFieldList.clear();
        availableFieldList.addAll(BatchGenJlBeanUtil.getUpdateFieldList(getBeId(), false));
    }

    /**
     * Resets overrides to staffId, cnDeptId and doctypeId, plus batchNo when the entity has batch
     * numbers enabled, then rebuilds showTable's override columns.
     */
    public void defaultUpdateField() {
        updateFields.clear();
        BatchGenJlBeanUtil.addUpdateField(updateFields, "staffId");
        BatchGenJlBeanUtil.addUpdateField(updateFields, "cnDeptId");
        BatchGenJlBeanUtil.addUpdateField(updateFields, "doctypeId");
        if (getShowBatchNo()) {
            BatchGenJlBeanUtil.addUpdateField(updateFields, "batchNo");
        }
        EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
        BatchGenJlBeanUtil.refreshUpdateColumn(updateFields, eTable, "jlDate");
    }

    public boolean getShowBatchNo() {
        return FinanceUtil.isEnabledBatchNo(getBeId());
    }

    /**
     * Pass-throughs that give the page the input attributes for an override row's field.
     */
    public int getTextLength(BatchGenJlUpdateField mf) {
        return BatchGenJlBeanUtil.getTextLength(mf);
    }

    public boolean getTextTrim(BatchGenJlUpdateField mf) {
        return BatchGenJlBeanUtil.getTextTrim(mf);
    }

    public boolean getTextUpperCase(BatchGenJlUpdateField mf) {
        return BatchGenJlBeanUtil.getTextUpperCase(mf);
    }

    public String getTextMask(BatchGenJlUpdateField mf) {
        return BatchGenJlBeanUtil.getTextMask(mf);
    }

    public boolean isType(BatchGenJlUpdateField mf, String type) {
        return BatchGenJlBeanUtil.isType(mf, type);
    }

    public List<ComboOption> getComboOption(BatchGenJlUpdateField mf) {
        return BatchGenJlBeanUtil.getComboOption(mf);
    }

    /**
     * genVoucher is enabled only with rows in transaction mode, and revertVoucher only with rows
     * in voucher mode. Example: an empty grid disables both.
     */
    public void refreshBtnStatus() {
        boolean emptyFooter = getShowTable().size() <= 0;
        boolean laodTran = actionCommand.equals("loadTransaction");
        WebUtil.setDisabled(emptyFooter || !laodTran, "genVoucher");
        WebUtil.setDisabled(emptyFooter || laodTran, "revertVoucher");
        WebUtil.update("btnPanel");
    }
}
