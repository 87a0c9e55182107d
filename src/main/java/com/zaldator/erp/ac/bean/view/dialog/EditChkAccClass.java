/*
 * Lists the accounts of one set in a dialog, either with their report class and group details or
 * without them. initialized reads the set id, marks the with-class choice as the default and
 * builds an empty six-column accTable, but it loads no rows. Rows appear only when a
 * "chkAccWithClass" or "chkAccWithoutClass" action calls loadAcc, which refills the table from the
 * report EJB and redraws the accTable component. Confirm and cancel both close the dialog without
 * returning data.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.ac.share.interfaces.local.AcReportLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.util.AcRepUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acEditChkAccClass")
@ViewScoped
public class EditChkAccClass extends MacViewBean {

    private static final long serialVersionUID = 1L;

    private long coaSetId;
    /**
     * Columns are fixed by initAccTable, and loadAcc writes only those columns.
     */
    private SqlTable accTable;

    public SqlTable getAccTable() {
        return accTable;
    }

    public void setAccTable(SqlTable accTable) {
        this.accTable = accTable;
    }

    @Override
    public DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public void initialized() {
        super.initialized();
        coaSetId = ConvertLib.toLong(getController().getParam("coaSetId"));
        // Only the flag is set here; the table stays empty until one of the load actions runs.
        setVariable("loadAccWithClass", true);//默认加载有分类的科目
        initAccTable();
    }

    private void initAccTable(){
        accTable = new SqlTable();
        accTable.addField(new SqlTableField("accId", Long.class));
        accTable.addField(new SqlTableField("aDesc", String.class));
        accTable.addField(new SqlTableField("acRepcnId", Long.class));
        accTable.addField(new SqlTableField("acRepcnRepName", String.class));
        accTable.addField(new SqlTableField("groupField", String.class));
        accTable.addField(new SqlTableField("groupFieldId", Long.class));
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        if ("confirm".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, null);
        } else if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
        } else if("chkAccWithClass".equals(actionCommand)) {
            loadAcc(true);
            WebUtil.update(new String[]{"accTable"});
        } else if("chkAccWithoutClass".equals(actionCommand)) {
            loadAcc(false);
            WebUtil.update(new String[]{"accTable"});
        }
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String colName) {

        if(tableName.equals("accTable") && colName.equals("groupFieldId")) {
            // The lookup type for the groupFieldId footer depends on that row's groupField value;
            // every other column gets an empty string.
            return AcRepUtil.getCnGroupFieldLookupType(accTable.getValueStr(rowIndex, "groupField"));
        } else {
            return "";
        }
    }

    /**
     * The table is cleared and the flag recorded before any early return, so when the EJB is
     * unavailable or returns nothing the table ends up empty and the flag still shows the chosen
     * mode.
     */
    private void loadAcc(boolean withClass) {
        accTable.clear();
        setVariable("loadAccWithClass", withClass);
        AcReportLocal acReportEJB = AcEJBLib.getAcReportEJB();
        if (acReportEJB == null) return;
        SqlTable accInfo = acReportEJB.loadClassAccCn(coaSetId, withClass);
        if (accInfo == null || accInfo.size() <= 0) {
            return;
        }
        // Iterating a SqlTable yields row indexes, which are used both to read accInfo and to pick
        // values.
        for (int i : accInfo) {
            int accTableRec = accTable.addRow();
            accTable.setValue(accTableRec, "accId", accInfo.getValue(i, "accId"));
            accTable.setValue(accTableRec, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accInfo, i, "desc"));
            // Falls back to the raw desc column when no localized description is found.
            if(accTable.getValueStr(accTableRec, "aDesc").isEmpty()) {
                accTable.setValue(accTableRec, "aDesc", accInfo.getValue(i, "desc"));
            }
            accTable.setValue(accTableRec, "groupField", accInfo.getValue(i, "groupField"));
            // Without class, acRepcnId, acRepcnRepName and groupFieldId stay unset on each row.
            if(withClass) {
                accTable.setValue(accTableRec, "acRepcnId", accInfo.getValue(i, "acRepcnId"));
                accTable.setValue(accTableRec, "acRepcnRepName", MacBeanUtil.getI18nValueStr("acmainrepcn", accInfo,
                        i, "repName", "acrepcni18nField"));
                // As with the description, the raw report name is used when the localized one is
                // empty.
                if(accTable.getValueStr(accTableRec, "acRepcnRepName").isEmpty()) {
                    accTable.setValue(accTableRec, "acRepcnRepName", accInfo.getValue(i, "acRepcnRepName"));
                }
                accTable.setValue(accTableRec, "groupFieldId", accInfo.getValue(i, "groupFieldId"));
            }
        }
    }
}
