/*
 * After a save has passed, this registers a print report for a user-defined editor record whose
 * editorType is "finance". handleEntityInfo takes the main row and the newData flag from the save
 * parameter and hands them to handleUdfEditor. For finance editors, handleUdfEditor has
 * addUdfEditorReport build the report and then asks UdfEditorPrintTempUtil to create a print
 * format under the returned report code. addUdfEditorReport reuses the report cached globally
 * under the editor's code when one exists, and otherwise starts a new one.
 */
package com.zaldator.erp.ac.ejb.checker;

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

public class AcUdfEditorChecker {
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 100)
    public CheckMsg handleEntityInfo(SeSaveParam param) {
        // Nothing is registered unless the save has passed so far. Every path returns null, so
        // this check never adds a message.
        if (!param.isPass()) {
            return null;
        }
        SqlEntity entity = param.getSqlEntity();
        if (entity == null) {
            return null;
        }
        SqlTable data = entity.getMainData();
        boolean newData = param.getJsonParam().getBooleanValue("newData");
        handleUdfEditor(data, newData);
        return null;
    }

    public static boolean handleUdfEditor(SqlTable data, boolean newData) {
        // Only row 1 of the main table is read. Other editor types return true without touching
        // any report.
        String ueType = data.getString(1, "editorType");
        if ("finance".equals(ueType)) {
            // The report is built first so that its code can be handed on to the print-format
            // step. For example, code "inv" gives "@udfeditor_inv".
            String reportCode = addUdfEditorReport(data, 1);
            UdfEditorPrintTempUtil.createPrintFormat(reportCode, 0L);
        }
        return true;
    }

    /**
     * Fills the report from row i. The editor code becomes the module and is appended to the
     * provider code, and one format carrying two jrxml templates is added before the report is
     * registered under that code.
     */
    public static String addUdfEditorReport(SqlTable data, int i) {
        String code = data.getString(i, "code");
        CawReport report = CawGlobal.getCawReport(code);
        if (report == null)
            report = new CawReport();
        String reportCode = "@udfeditor_" + code;
        String editorMess = data.getString(i, "editorMess");
        String desc = data.getString(i, "desc");
        report.setModule(code);
        report.setCode("@udfeditor_" + code);
        report.setProviderOrder(1);
        report.setProviderMess(editorMess);
        report.setReportDto("com.zaldator.erp.ac.share.data.ireport.financetemplate.FinanceTemplateJrDto");
        report.setProviderCode("com.zaldator.erp.ac.ireport.provider.financetemplate.FinanceTemplateProvider@" + code);

        // The format code matches the report code. Description and remark both take the row's
        // desc.
        CawReportFormat format = new CawReportFormat();
        format.setCode(reportCode);
        format.setDescription(desc);
        format.setRemark(desc);
        format.setPackageName("com.zaldator.erp.ac.share.data.ireport.resource.report.financetemplate");
        // Two templates are attached, and only the first is flagged as main.
        CawReportJrxml jrxml = new CawReportJrxml();
        jrxml.setName("PrtFinancetemplate.jrxml");
        jrxml.setMain(true);
        format.addJrxml(jrxml);
        jrxml = new CawReportJrxml();
        jrxml.setName("PrtFinancetemplatet.jrxml");
        jrxml.setMain(false);
        format.addJrxml(jrxml);

        report.addFormat(format);
        report.setReportDtoSettingSrc("/view/erp/ac/dialog/financetemplatePrintSetting.xhtml");
        UdfEditorPrintTempUtil.addUdfEditorReport(code, report);
        return reportCode;
    }
}
