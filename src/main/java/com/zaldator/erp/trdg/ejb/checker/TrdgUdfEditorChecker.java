package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.meta.pr.CawReportFormat;
import com.zaldator.core.share.meta.pr.CawReportJrxml;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.UdfEditorPrintTempUtil;

/**
 *
 * Transaction checker for UdfEditor
 *
 * @see EntityCheck
 */
public class TrdgUdfEditorChecker {

    /**
     * Save data check
     *
     * Checks
     * <ul>
     *   <li>Handle EntityInfo after save.</li>
     * </ul>
     *
     * @param param the SeSaveParam include the SqlEntity
     * @return the check message
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 100)
    public CheckMsg handleEntityInfo(SeSaveParam param) {
        // Skips the report work when an earlier check has already failed the save.
        if(!param.isPass()){
            return null;
        }

        SqlEntity entity = param.getSqlEntity();
        if(entity == null){
            return null;
        }

        SqlTable data = entity.getMainData();
        // The newData flag is read from the JSON parameters, so a missing key is taken as an edit
        // and no report is created.
        boolean newData = param.getJsonParam().getBooleanValue("newData");
        handleUdfEditor(data, newData);

        return null;
    }

    /**
     * handle udfEditor
     * Checks
     * <ul>
     *   <li>Only add report after save of an inventory UdfEditor</li>
     *   <li>Only add report after save for new data, not edit</li>
     * </ul>
     *
     * @param data the sqltable UdfEditor
     * @param newData whether the saved record is new
     * @return always true
     */
    public static boolean handleUdfEditor(SqlTable data, boolean newData){
        String ueType = data.getString(1, "editorType");
        //Only add report after save of UdfEditor
        if (newData && "inventory".equals(ueType)) { //Only add report after save for new data, not edit
            // Row 1 is used because the main table holds a single editor record.
            String reportCode = addUdfEditorReport(data, 1);
            // The returned code is passed on so a print format is created for the report just
            // registered.
            UdfEditorPrintTempUtil.createPrintFormat(reportCode, 0L);
        }
        return true;
    }

    /** Builds the inventory template report for the editor in the given row and registers it; returns the report code. **/
    public static String addUdfEditorReport(SqlTable data, int row) {
        String code = data.getString(row, "code");
        // An existing report is reused and its settings are overwritten below; only when none is
        // found is a new one built.
        CawReport report = CawGlobal.getCawReport(code);//get the exist report

        if (report == null) {
            report = new CawReport();
        }

        // For example, code "INV01" gives the report code "@udfeditor_INV01"; the format code and
        // the returned value use the same string.
        String reportCode = "@udfeditor_" + code;
        String editorMess = data.getString(row, "editorMess");
        String desc = data.getString(row, "desc");

        report.setModule(code);
        report.setCode("@udfeditor_" + code);
        report.setProviderOrder(1);
        report.setProviderMess(editorMess);
        report.setReportDto("com.zaldator.erp.trdg.share.data.ireport.inventorytemplate.InventoryTemplateJrDto");
        // The provider code carries the editor code after "@", so each editor gets its own
        // provider entry.
        report.setProviderCode("com.zaldator.erp.trdg.ireport.provider.inventorytemplate.InventoryTemplateProvider" + "@" + code);
        CawReportFormat format = new CawReportFormat();
        format.setCode(reportCode);
        format.setDescription(desc);
        format.setRemark(desc);
        format.setPackageName("com.zaldator.erp.trdg.share.data.ireport.resource.report.inventorytemplate");

        CawReportJrxml jrxml = new CawReportJrxml();
        // Exactly one jrxml is marked main; the other two are added as non-main.
        jrxml.setName("prtInventorytemplate.jrxml");
        jrxml.setMain(true);
        format.addJrxml(jrxml);

        jrxml = new CawReportJrxml();
        jrxml.setName("prtInventorytemplatet.jrxml");
        jrxml.setMain(false);
        format.addJrxml(jrxml);

        jrxml = new CawReportJrxml();
        jrxml.setName("prtInventorytemplatedisc.jrxml");
        jrxml.setMain(false);
        format.addJrxml(jrxml);

        report.addFormat(format);

        report.setReportDtoSettingSrc("/view/erp/trdg/dialog/inventoryTemplatePrintSetting.xhtml");

        UdfEditorPrintTempUtil.addUdfEditorReport(code, report);
        return reportCode;
    }
}
