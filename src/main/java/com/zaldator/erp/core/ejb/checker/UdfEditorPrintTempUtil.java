/*
 * Registers an already built editor report in the report caches and provider lists, and creates or
 * refreshes the printFormat record for it. addUdfEditorReport avoids duplicate provider entries,
 * so it can be called again for the same report. createPrintFormat reads the report back from
 * CawGlobal, so the report must be registered first. With a positive printFormatId the stored
 * record is loaded, and its jrxml rows are rewritten and trimmed; otherwise a new record is
 * created. Unlike UdfEditorChecker, neither method builds the report itself.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.meta.pr.CawReportFormat;
import com.zaldator.core.share.meta.pr.CawReportJrxml;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.ireport.base.CawJrXmlEJB;
import com.zaldator.ireport.base.ReportFormatDataRestoreEJB;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UdfEditorPrintTempUtil {

   public static void addUdfEditorReport(String code, CawReport report) {
        String reportCode = "@udfeditor_" + code;
        CawCache.putObject("reportProviderCache", report.getProviderCode(), reportCode);
        CawCache.putObject("reportCache",reportCode, report);
        OptionsPattern providerOption = (OptionsPattern) CawGlobal.getPattern("providerOption");
        if(providerOption == null){
            providerOption = new OptionsPattern();
            providerOption.setCode("providerOption");
            providerOption.setType("options");
            providerOption.setValueClass("String");
            providerOption.setItems(new ArrayList<>());
        }
        // The provider code decides whether the option exists. The module list is only appended
        // when the option is new, so repeated calls add nothing.
        boolean existsPovider = false;
        for(OptionItem item : providerOption.getItems()){
            if (item.getValue().equals(report.getProviderCode())){
                existsPovider = true;
                break;
            }
        }
        if (!existsPovider) {
            OptionItem item = new OptionItem();
            item.setValue(report.getProviderCode());
            item.setLabel(report.getProviderMess());
            providerOption.getItems().add(item);
            List<String> providerList = CawGlobal.getProviderCodeByModule(code);
            if (providerList == null) {
                providerList = new ArrayList<>();
                CawCache.putObject("moduleProviderCache", code, providerList);
            }
            providerList.add(report.getProviderCode());
        }
    }

    /**
     * Writes the printFormat record for reportCode, uploading the format's jrxml files. It logs
     * and returns on a failed EJB lookup, and returns on an unknown report or a directory that
     * cannot be created.
     */
    public static void createPrintFormat(String reportCode, long printFormatId) {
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
        CawReport report = CawGlobal.getCawReport(reportCode);
        if (report == null) {
            return;
        }
        SqlEntity entity = null;
        // A positive id loads the stored record for update; a missing record, or an id of 0 or
        // less, falls back to a new entity.
        if(printFormatId > 0){
            SeReadParam readParam = new SeReadParam("printFormat");
            readParam.setEntityId(printFormatId);
            entity = entityEao.loadEntity(readParam);
        }
        if(entity == null){
            SeCreateParam createParam = new SeCreateParam("printFormat");
            entity = entityEao.newEntity(createParam);
        }
        SqlTable mainTable = entity.getMainData();
        if (mainTable.size() == 0) {
            mainTable.addRow();
        }

        CawReportFormat format = report.getFormat().get(reportCode);
        mainTable.setString(1, "code", reportCode);
        String desc = format.getDescription();
        if (desc != null && !desc.isEmpty()) {
            mainTable.setString(1, "desc", format.getDescription());
        } else {
            mainTable.setString(1, "desc", format.getCode());
        }
        mainTable.setString(1, "provider", report.getProviderCode());
        mainTable.setString(1, "remark", format.getRemark());
        mainTable.setBoolean(1, "systemFormat", true);
        mainTable.setBoolean(1, "expired", format.isExpired());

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
        // i only advances after a successful upload, so after the loop i - 1 rows are filled and a
        // failed file's row is reused.
        for (CawReportJrxml jrxml : format.getJrxml().values()) {
            if (jxFileTable.size() < i)
                jxFileTable.addRow();
            String path = ReportFormatDataRestoreEJB.getLoadPath(directory, format.getPackageName(), format.getCode(), jrxml.getName());
            File file = FileLib.createJavaFile(path);
            jxFileTable.setLong(i, "size", file.length());
            long fileId = jrejb.uploadByPath(path);
            if (fileId == 0) {
                jxFileTable.deleteRow();
                continue;
            }
            jxFileTable.setLong(i, "baseFileId", fileId);
            jxFileTable.setString(i, "fileName", jrxml.getName());
            if (!hasMain)
                hasMain = jrxml.isMain();
            jxFileTable.setBoolean(i, "mainFile", jrxml.isMain());
            i++;
        }
        // Removes rows left over from a loaded record beyond the filled ones. A stored record with
        // 3 rows and one uploaded file leaves i at 2, so two rows are deleted and one remains.
        for (int k = jxFileTable.size(); k >= i; k--) {
            jxFileTable.deleteRow();
        }
        // The largest file becomes main only when none is flagged and at least one row exists;
        // ties keep the earlier row.
        if (!hasMain && jxFileTable.size() > 0) {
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
        // i18nField is cleared so it is not part of the MD5 of the entity JSON, which is taken
        // before md5key is set.
        mainTable.setString(1,"i18nField", null);
        String md5Src = JSON.toJSONString(entity);
        md5Src = CawLib.getMd5Str(md5Src);
        mainTable.setString(1, "md5key", md5Src);
        SeSaveParam param = new SeSaveParam("printFormat");
        param.setSqlEntity(entity);
        entityCurd.updateEntity(param);
    }
}
