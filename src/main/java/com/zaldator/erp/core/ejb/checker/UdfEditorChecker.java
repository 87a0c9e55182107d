/*
 * After a new entity of editor type attribute is saved, this sets up user-defined attribute fields
 * and message texts for its module, then registers a print report for it and stores a matching
 * print format. handleEntityInfo drives the flow. For each required attribute type of the option's
 * appModule it calls UdfAttTemplateUtil.saveUDFFild on the module's main table. It lets updateMess
 * collect missing message rows into one shared mymess table, which is saved once and followed by a
 * cache refresh. addUdfEditorReport must run before createPrintFormat, because the latter reads
 * the report back from CawGlobal by the code the former returns.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.MessLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.meta.pr.CawReportFormat;
import com.zaldator.core.share.meta.pr.CawReportJrxml;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.template.AttributeOption;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttTemplateUtil;
import com.zaldator.erp.core.share.util.UdfAttributeUtil;
import com.zaldator.ireport.base.CawJrXmlEJB;
import com.zaldator.ireport.base.ReportFormatDataRestoreEJB;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UdfEditorChecker {


    /**
     * Registered as an after-save check with checkOrder 999. Returns null to let the save stand
     * unchanged, or an Info message that still passes when some attribute fields could not be
     * created.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 999)
    public CheckMsg handleEntityInfo(SeSaveParam param){
        // Nothing is done when the save itself did not pass.
        if(!param.isPass()){
            return null;
        }

        SqlEntity entity = param.getSqlEntity();
        if(entity == null){
            return null;
        }
        SqlTable data = entity.getMainData();
        // Only newly created records get fields, messages and a report; the flag comes from the
        // request JSON, and fastjson's getBooleanValue gives false when it is absent.
        boolean newData = param.getJsonParam().getBooleanValue("newData");
        if(newData){
            // Row 1 is the main record; only editors of type attribute are handled.
            String editorType = data.getString(1, "editorType");
            if("attribute".equals(editorType)){
                String code    = data.getString(1, "code");
                String jsonStr = data.getString(1, "backEndInfo");
                // backEndInfo holds the AttributeOption JSON; without it the field step is skipped
                // but the report is still created below.
                if (!StringLib.isEmpty(jsonStr)) {
                    AttributeOption option = JSON.parseObject(jsonStr, AttributeOption.class);
                    // The editor code is used as the module code; an unknown module skips the
                    // field step.
                    Module module = CawGlobal.getModule(code);
                    if (module != null) {
                        SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
                        // Empty mymess table that collects the new message rows from every
                        // updateMess call in the loop, so they are saved in one batch.
                        SqlTable myMess = stEAO.getEmptyTable("mymess");
                        //check same field save to table
                        String appModule = option.getAppModule();
                        // dupCount goes to both saveUDFFild and updateMess; in updateMess a value
                        // of 3 yields message codes ending _3, _2 and _1.
                        int dupCount     = option.getDupCount();
                        StringBuilder sb = new StringBuilder();
                        sb.append(" select a.id, a.code, a.colType, a.textLength, a.numPoint, a.numDecimal");
                        sb.append(" from atttype a, atttypet b ");
                        sb.append(" where a.id = b.hId ");
                        // Single quotes in appModule are doubled before it is placed in the SQL
                        // literal; String.valueOf turns a null into the text null.
                        sb.append(" and b.appModule='" + String.valueOf(appModule).replace("'", "''") +"'");
                        sb.append(" and b.required = 1");
                        SqlTable chkTable = CawDs.getResult(sb.toString());
                        if(chkTable != null && chkTable.size() > 0){
                            boolean showError = false;
                            String codeStr    = "";
                            String tableName  = module.getMainTable();
                            // Each row is a required attribute type. A true result from
                            // saveUDFFild is treated as a failure to add that field to tableName,
                            // and the field name is appended to the comma-separated codeStr, so
                            // two failures give two names joined by a comma.
                            for(int rec : chkTable){
                                if(UdfAttTemplateUtil.saveUDFFild(dupCount,
                                                                  tableName,
                                                                  chkTable,
                                                                  rec)){
                                    showError = true;
                                    if(!StringLib.isEmpty(codeStr)){
                                        codeStr += ",";
                                    }
                                    codeStr += MacUtil.getUDFAttFieldName(chkTable.getValueStr(rec, "code"));
                                }
                                //update mess
                                updateMess(dupCount, chkTable.getValueStr(rec, "code"), myMess);
                            }
                            // A save failure is only logged; the message cache is refreshed either
                            // way.
                            if(myMess.size() > 0){
                                StUpdateParam messParam = new StUpdateParam();
                                messParam.setTableName("mymess");
                                messParam.setData(myMess);
                                try {
                                    stEAO.save(messParam);
                                } catch (SQLException e) {
                                    CawLog.logException(e);
                                }
                                updateMessCache();
                            }

                            // Returned with pass set and type Info, so the save is kept and the
                            // user only sees which fields failed: %1 becomes codeStr and %2 the
                            // module's message text. This early return also skips the report
                            // creation below.
                            if(showError){
                                //show message some field create to table failed, please check data map
                                String errorMsg = CawGlobal.getMess("ce01_core.createFieldFailInTable").replace("%1", codeStr).replace("%2", CawGlobal.getMess(module.getMess()));
                                CheckMsg msg =  CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
                                msg.setInfo_desc(errorMsg);
                                msg.setPass(true);
                                msg.setType(MsgType.Info);
                                return msg;
                            }
                        }
                    }
                }

                //auto create printer template
                String reportCode= addUdfEditorReport(data, 1);
                createPrintFormat(reportCode);

            }
        }
        return null;
    }

    /**
     * Adds dupCount message rows to myMess for one attribute code, then removes those whose codes
     * already exist in mymess, so only missing messages are inserted. Each row copies the en,
     * zh-TW and zh-CN texts of the base message code. For dupCount 2 and base code c it adds c_2
     * and c_1 with c's texts; if c_1 is already stored, only c_2 stays. dupCount is a copy, so the
     * countdown does not affect the caller.
     */
    private void updateMess(int dupCount, String fieldName, SqlTable myMess){
        //update mess
        Map<String, Integer> recMap = new HashMap<>();
        String mess = "";
        String messcode = UdfAttributeUtil.getMessCode(fieldName);
        for(;dupCount > 0; dupCount --){
            if(!StringLib.isEmpty(mess)){
                mess += ",";
            }
            // Builds a quoted, comma-separated IN list of the new codes, with single quotes
            // doubled.
            mess += "'" + String.valueOf(messcode).replace("'", "''") + "_" + dupCount + "'";

            int i = myMess.addRow();
            myMess.setValue(i, "code", messcode + "_" + dupCount);
            myMess.setValue(i, "en", CawGlobal.getMess("en", messcode));
            myMess.setValue(i, "zh-TW", CawGlobal.getMess("zh-TW", messcode));
            myMess.setValue(i, "zh-CN", CawGlobal.getMess("zh-CN", messcode));
            recMap.put(messcode + "_" + dupCount, i);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" select id, code ");
        sb.append(" from mymess");
        sb.append(" where code in (" + mess + ")");
        SqlTable oldMess = CawDs.getResult(sb.toString());
        if(oldMess != null && oldMess.size() > 0){
            List<Integer> recList = ListLib.newList();
            for(int rec : oldMess){
                String oldCode = oldMess.getValueStr(rec, "code");
                // Row index of the newly added row whose code is already stored.
                recList.add(recMap.get(oldCode));
            }
            myMess.deleteRows(recList);
        }
    }

    /**
     * Calls updateMess on the MessEJB found through JNDI after mymess was saved. Lookup or update
     * errors are logged and not passed on, so the check result is unaffected.
     */
    private void updateMessCache(){
        try {
            MessLocal messEJB = JNDILocator.getInstance().lookupEJB("MessEJB", MessLocal.class);
            messEJB.updateMess();
        } catch (Exception e) {
           CawLog.logException(e);
        }
    }

    public static String addUdfEditorReport(SqlTable data, int row){
        String code = data.getString(row, "code");
        CawReport report = CawGlobal.getCawReport("@udfeditor_" + code);
        if(report != null){
            // Already registered: the empty code signals that nothing new was set up.
            return "";
        }
        report = new CawReport();
        String reportCode    = "@udfeditor_" + code;
        String editorMess    = data.getString(row, "editorMess");
        String desc          = data.getString(row,"desc");
        report.setModule(code);
        report.setCode("@udfeditor_" + code);
        report.setProviderOrder(1);
        report.setProviderMess(editorMess);
        report.setReportDto("com.zaldator.core.share.util.ireport.UdfEditorModuleJrDto");
        report.setProviderCode("com.zaldator.ireport.provider.UdfEditorModuleProvider@" + code);

        CawReportFormat format = new CawReportFormat();
        format.setCode(reportCode);
        format.setDescription(desc);
        format.setRemark(desc);
        format.setPackageName("com.zaldator.core.share.data.ireport.resource.udfeditor");
        CawReportJrxml jrxml = new CawReportJrxml();
        jrxml.setName("udfeditor.jrxml");
        jrxml.setMain(true);
        format.addJrxml(jrxml);
        report.addFormat(format);
        report.setReportDtoSettingSrc("/extension/udfEditorPrintSetup.xhtml");
        // Both caches are filled so the report can be resolved from its provider code and by its
        // own code.
        CawCache.putObject("reportProviderCache", report.getProviderCode(), reportCode);
        CawCache.putObject("reportCache",reportCode, report);
        // The provider is added as a selectable option labelled with the editor message; no check
        // for an existing item with the same value is made here.
        OptionsPattern providerOption = (OptionsPattern) CawGlobal.getPattern("providerOption");
        if(providerOption == null){
            providerOption = new OptionsPattern();
            providerOption.setCode("providerOption");
            providerOption.setType("options");
            providerOption.setValueClass("String");
            providerOption.setItems(new ArrayList<>());
        }
        OptionItem item = new OptionItem();
        item.setValue(report.getProviderCode());
        item.setLabel(report.getProviderMess());
        providerOption.getItems().add(item);
        // A module without a provider list gets a new one, put in moduleProviderCache under the
        // editor code before the provider code is appended.
        List<String> providerList = CawGlobal.getProviderCodeByModule(code);
        if (providerList == null) {
            providerList = new ArrayList<>();
            CawCache.putObject("moduleProviderCache", code, providerList);
        }
        providerList.add(report.getProviderCode());
        return reportCode;
    }

    /**
     * Creates and saves a new printFormat entity for the registered report, uploading each of its
     * jrxml files and recording them as rows of the jrxmlfile sub-table. Returns silently when an
     * EJB lookup fails, the report is unknown or the upload directory cannot be created.
     */
    private static void createPrintFormat(String reportCode) {
        SqlEntityEAOLocal entityEao = null;
        CawJrXmlEJB jrejb = null;
        CawEntityCurdAction entityCurd = null;
        try {
            entityEao = JNDILocator.getInstance().lookupEJB("SqlEntityEAO", SqlEntityEAOLocal.class);
            jrejb = JNDILocator.getInstance().lookupEJB(CawJrXmlEJB.class);
            entityCurd = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (Exception e) {
            CawLog.logException(e);
            return;
        }
        // Read back from CawGlobal, so addUdfEditorReport must have registered it first.
        CawReport report = CawGlobal.getCawReport(reportCode);
        if (report == null) {
            return;
        }
        SeCreateParam createParam = new SeCreateParam("printFormat");
        SqlEntity entity = entityEao.newEntity(createParam);
        SqlTable mainTable = entity.getMainData();
        // A fresh entity may come without a main row, and row 1 is written below.
        if (mainTable.size() == 0) {
            mainTable.addRow();
        }

        // The format carries the same code as the report (see addUdfEditorReport) and is fetched
        // by it here.
        CawReportFormat format = report.getFormat().get(reportCode);
        mainTable.setString(1, "code", reportCode);
        String desc = format.getDescription();
        // An empty or null description falls back to the format code.
        if (desc != null && !desc.isEmpty()) {
            mainTable.setString(1, "desc", format.getDescription());
        } else {
            mainTable.setString(1, "desc", format.getCode());
        }
        mainTable.setString(1, "provider", report.getProviderCode());
        mainTable.setString(1, "remark", format.getRemark());
        mainTable.setBoolean(1, "systemFormat", true);
        mainTable.setBoolean(1, "expired", format.isExpired());

        // Upload folder under the JBoss path: ir/jrxml/jar plus a date-based unique key. If it
        // cannot be created, the method stops before anything is saved.
        File directory = FileLib.createJavaFile(CawLib.getPath_Jboss(), "ir" + File.separator + "jrxml" + File.separator + "jar" + File.separator + CawLib.getDateUqKey());
        boolean mk = true;
        if (!directory.exists()) {
            mk = directory.mkdirs();
        }
        if (!mk) {
            CawLog.error("ReportFormatDataRestore:create directory \"" + directory.getPath() + "\" failed!");
            return;
        }
        SqlTable jxFileTable = entity.getSubDatas().get("jrxmlfile");
        int i = 1;
        boolean hasMain = false;
        // Row i is the next row to fill. It only advances after a successful upload, so the row of
        // a failed jrxml is reused by the next one. The size is stored before the upload, and
        // File.length gives 0 for a missing file.
        for (CawReportJrxml jrxml : format.getJrxml().values()) {
            if (jxFileTable.size() < i)
                jxFileTable.addRow();
            String path = ReportFormatDataRestoreEJB.getLoadPath(directory, format.getPackageName(), format.getCode(), jrxml.getName());
            File file = FileLib.createJavaFile(path);
            jxFileTable.setLong(i, "size", file.length());
            long fileId = jrejb.uploadByPath(path);
            // A file id of 0 means the upload failed, so a row is dropped and this jrxml skipped.
            if (fileId == 0) {
                jxFileTable.deleteRow();
                continue;
            }
            jxFileTable.setLong(i, "baseFileId", fileId);
            jxFileTable.setString(i, "fileName", jrxml.getName());
            // hasMain becomes true once any uploaded jrxml is flagged main.
            if (!hasMain)
                hasMain = jrxml.isMain();
            jxFileTable.setBoolean(i, "mainFile", jrxml.isMain());
            i++;
        }
        // With no main file, the largest uploaded file is marked main and ties keep the earlier
        // row. Sizes 100, 300, 300 pick row 2; if every size is 0, row 1 is marked.
        if (!hasMain) {
            long size = 0;
            i = 1;
            for (int j = 1; j <= jxFileTable.size(); j++) {
                if (jxFileTable.getLong(j, "size") > size) {
                    i = j;
                    size = jxFileTable.getLong(j, "size");
                }
            }
            jxFileTable.setBoolean(i, "mainFile", true);
        }
        // i18nField is cleared so it does not enter the MD5 of the entity JSON; the hash is taken
        // before md5key itself is written.
        mainTable.setString(1,"i18nField", null);
        String md5Src = JSON.toJSONString(entity);
        md5Src = CawLib.getMd5Str(md5Src);

        mainTable.setString(1, "md5key", md5Src);

        SeSaveParam param = new SeSaveParam("printFormat");
        param.setSqlEntity(entity);
        // Saves the new print format through the CRUD EJB.
        entityCurd.updateEntity(param);
    }
}
