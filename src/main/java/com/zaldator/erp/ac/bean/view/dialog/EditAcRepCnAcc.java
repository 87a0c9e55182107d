/*
 * Edits a table of accounts inside a dialog and returns it under the key "acrepcnacct" when the
 * user confirms. initialized reads the set id, the row table, a group field name with its id, and
 * a footer key from the dialog parameters, and every later handler relies on them. Account lookups
 * in the grid are limited to the same set and leave out accounts already in the table, and
 * validation rejects an account id that another row already uses. Lookup results and the
 * "loadAccount" reload both fill rows through load_acc, which stamps each row with the footer key,
 * amount type "net" and operator "+".
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.DialogObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acEditAcRepCnAcc")
@ViewScoped
public class EditAcRepCnAcc extends MacViewBean {


    private static final long serialVersionUID = 1L;

    /**
     * Row table taken from the "acrepcnacct" dialog parameter; lookups, validation and load_acc
     * all read or write it, and confirm hands it back.
     */
    private SqlTable acrepcnacct;

    /**
     * Set id that both the account lookup and the reload query filter on.
     */
    private long coaSetId;

    /**
     * Column name used as the filter field in refreshAcc, matched for equality against
     * groupFieldId.
     */
    private String groupField;

    private long groupFieldId;

    /**
     * Copied into every row that load_acc fills and into rows stamped by footerDefault.
     */
    private String footerKey;

    public SqlTable getAcrepcnacct() {
        return acrepcnacct;
    }

    public void setAcrepcnacct(SqlTable acrepcnacct) {
        this.acrepcnacct = acrepcnacct;
    }

    @Override
    public DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void initialized() {
        super.initialized();
        coaSetId = ConvertLib.toLong(getController().getParam("coaSetId"));
        acrepcnacct = (SqlTable) getController().getParam("acrepcnacct");
        groupField = ConvertLib.toString(getController().getParam("groupField"));
        groupFieldId = ConvertLib.toLong(getController().getParam("groupFieldId"));
        footerKey = ConvertLib.toString(getController().getParam("footerKey"));
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }
        if ("acrepcnacct".equals(compId)) {// gridlookup
            String columnName = event.getLookupAction().getFrom();
            if ("accId".equals(columnName)) {//账户
                // The accId values already in the table are joined by comma and excluded with "not
                // in", so the lookup offers only accounts not yet chosen; the second condition
                // keeps it to the dialog's set.
                String ids = MacUtil.getIdByComma(acrepcnacct, "accId");
                appendConds.add(ErpQueryUtil.simpleCond("id", "not in", ids));
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId+""));
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if ("acrepcnacct".equals(eTable.getTableName()) && "accId".equals(columnName)) {
                // Only a positive account id is checked, so clearing a cell or entering zero
                // passes without a duplicate search.
                if ("accId".equals(columnName) && ConvertLib.toLong(ve.getNewValue())>0) {//Account Code
                    // Rows are numbered from 1, and the row being edited is skipped so it is not
                    // compared with itself; e.g. with rows 1 to 3 holding 10, 20, 30, setting row
                    // 2 to 30 matches row 3 and fails with the duplicate message.
                    for (int i = 1; i <= acrepcnacct.size(); i++) {
                        if (i == index) {//当前检核行
                            continue;
                        }
                        // The new value is known to be set, so an empty cell in another row
                        // simply does not match.
                        if (ve.getNewValue().equals(acrepcnacct.getValue(i, columnName))) {
                            String fieldMess = "ce01_ac.accCode";
                            MacWebUtil.addDuplicatedMessage(ve.getComponent(), fieldMess);
                            return false;
                        }

                    }
                }
            }
        }
        // With no duplicate found, the base validation still decides the result.
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        if(component instanceof EditTable){
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable myTable = eTable.getLookupResult();
            if ("acrepcnacct".equals(id)) {
                // Rows are filled only when the lookup returned at least one result.
                if ("accId".equals(columnName) && myTable!=null && myTable.size()>0) {//Account Code
                    load_acc(myTable, eTable, rowIndex);
                }
                // The edited row is redrawn after any column change in this table, whether or not
                // a lookup result was applied.
                eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        if ("confirm".equals(actionCommand)) {
            Map<String, Object> obj = new HashMap<>();
            obj.put("acrepcnacct", acrepcnacct);
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
        } else if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
        } else if ("loadAccount".equals(actionCommand)) {
            refreshAcc();
        }
    }

    /**
     * The first result goes into rowIndex; each later result asks the table model to add a row and
     * writes into the new index instead, so 3 results picked on row 2 fill row 2 plus two appended
     * rows.
     */
    private void load_acc(SqlTable lookupResult, EditTable eTable, int rowIndex) {
        if(lookupResult!=null && lookupResult.size()>0) {
            for (int i = 1; i <= lookupResult.size(); i++) {
                //明细行
                if (i != 1) {
                    boolean flag = this.getTableModel("acrepcnacct").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) {
                        // When the model refuses the new row, that result is skipped rather than
                        // overwriting the previous row.
                        continue;
                    }
                    rowIndex = eTable.getNewIndex();
                }
                acrepcnacct.setValue(rowIndex, "accId", lookupResult.getValue(i, "id"));
                acrepcnacct.setValue(rowIndex, "footerKey", footerKey);
                acrepcnacct.setValue(rowIndex, "amtType", "net");
                acrepcnacct.setValue(rowIndex, "operator", "+");
                // Lookup columns for result i are copied into the row after the fixed defaults are
                // set.
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
            }
        }
    }

    /**
     * Stamps the footer key on the row most recently added to the named edit table, which is found
     * by component id.
     */
    public void footerDefault(String tableName, int rowIndex) {
        EditTable eTable = (EditTable) WebUtil.findComponent(tableName);
        acrepcnacct.setValue(eTable.getNewIndex(), "footerKey", footerKey);
    }

    /**
     * Rebuilds the table from the query instead of appending, so the model and the data are both
     * cleared before the first row is added.
     */
    private void refreshAcc() {

        EditTableModel model = MacWebUtil.getTableModel("acrepcnacct");
        model.clear();
        acrepcnacct.clear();
        EditTable eTable = (EditTable) WebUtil.findComponent("acrepcnacct");
        boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
        // If the model refuses the add, the results start at row 1.
        int rowIndex = 1;
        if (flag) {
            rowIndex = eTable.getNewIndex();
        }
        List<FormatCond> appendConds = ListLib.newList();
        appendConds.add(ErpQueryUtil.simpleCond(groupField, "=", groupFieldId+""));
        appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId+""));
        // Fetches every account whose groupField equals groupFieldId within the dialog's set.
        SqlTable accInfo = ErpQueryUtil.searchWsData("nGroupAcc", null, appendConds);
        if (accInfo != null && accInfo.size() > 0) {
            load_acc(accInfo, eTable, rowIndex);
        }
        // The reload runs even when the query found nothing, so the table is shown cleared with
        // only the row added above.
        MacWebUtil.reloadEditTable("acrepcnacct");
    }

}
