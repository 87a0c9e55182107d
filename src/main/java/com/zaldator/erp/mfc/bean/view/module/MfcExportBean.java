/*
 * Backs a view-scoped JSF page that offers a consolidation setup package for download and keeps a
 * list of numeric ids on the module's main data. After the module is created, refreshed or read
 * while searching, prepareData publishes the service version and a "zh"/"en" language into view
 * variables. It also parses the "beList" field into mBeList, and beforeSave joins that list back
 * into the same field. A download is two-step: downloadMfc32 or downloadMfc64 records the bit
 * width and flags the client, then a later "downloadFile" action streams the matching zip.
 */
package com.zaldator.erp.mfc.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.bean.util.FileUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.mfc.share.interfaces.local.MfcLocal;
import com.zaldator.erp.mfc.share.lib.MfcEJBLib;
import com.zaldator.ui.config.FileInfo;
import com.zaldator.ui.config.FileInputHelper;
import com.zaldator.ui.event.FileUploadEvent;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawFileReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.Resource;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "mfcExport")
@ViewScoped
public class MfcExportBean extends MacModuleBean {

    private final static long serialVersionUID = 6799126620619774603L;

    /**
     * Ids parsed from the comma-separated "beList" value in row 1 of the main data; rebuilt by
     * prepareData and written back by beforeSave.
     */
    private List<Long> mBeList = new ArrayList<Long>();
    /**
     * Set by downloadMfc32 or downloadMfc64 and read by downloadExport; stays empty until one of
     * them runs in this view.
     */
    private String bitWidth = "";

    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status parameter defaults to false, so a plain read keeps the current variables and
        // list; only a searching read reloads them.
        boolean isSearching = action.getDataOrDefault(ModuleAction.ActionParam.status,false);
        if (isSearching)
            prepareData(action);
    }

    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        MfcLocal mfcEjb = MfcEJBLib.getMfcEJB();
        if (mfcEjb != null) {
            setVariable("version", mfcEjb.getVersion());
        } else setVariable("version", "");
        String lang = CawContext.getUser().getLang();
        // Users whose language is sys_tw or sys_cn get "zh"; every other language gets "en", which
        // selects the zip file's language suffix.
        setVariable("lang", MacUtil.isIn(lang, new String[]{
                MessLib.sys_tw, MessLib.sys_cn
        }) ? "zh" : "en");
        WebUtil.update(new String[]{"mfcVersion", "mfcLanguage"});
        // Cleared first so repeated refreshes replace the list rather than appending duplicate
        // ids.
        mBeList.clear();
        String beList = getMainData().getString(1, "beList");
        // An empty field leaves the list empty; "3,7" yields the ids 3 and 7.
        if (!beList.isEmpty()) {
            String[] beIds = beList.split(",");
            for (String beId : beIds) {
                mBeList.add(ConvertLib.toLong(beId));
            }
        }
    }

    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        String beList = "";
        for (Long thisbe : mBeList) {
            // A comma is added only after the first id, so the ids 3 and 7 are stored as "3,7" and
            // an empty list as "".
            beList += (beList.isEmpty() ? "" : ",") + thisbe;
        }
        getMainData().setValue(1, "beList", beList);
    }

    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
    }

    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        if ("downloadFile".equals(command))
            downloadExport();
    }

    public void dialogCallback(ViewActionEvent vae) {

    }

    public void downloadMfc32() {
        bitWidth = "32";
        // Only tells the client to start a download; the file is sent when the client later issues
        // the "downloadFile" action, which uses the stored bitWidth.
        FacesUtil.getAssistant().addCallbackParam("download", true);
    }

    public void downloadMfc64() {
        bitWidth = "64";
        FacesUtil.getAssistant().addCallbackParam("download", true);
    }

    public void downloadExport() {
        downloadMfc(bitWidth);
    }

    public void downloadMfc(String bitWidth) {
        // With bitWidth "64", lang "en" and version "2.1", the resource
        // "iConsolidationSetup_64bit_en.zip" is sent as "iConsolidationSetup_64bit_2.1_en.zip".
        String fileName = "iConsolidationSetup_" + bitWidth + "bit_" + ConvertLib.toString(controller.getVariable("lang")) + ".zip";
        String newFileName = "iConsolidationSetup_" + bitWidth + "bit_" + ConvertLib.toString(controller.getVariable("version")) + "_" + ConvertLib.toString(controller.getVariable("lang")) +".zip";
        try {
            Resource resource = FacesUtil.getContext().getApplication().getResourceHandler().createResource(fileName, "mfc");
            if (resource != null) {
                FileUtil.fileStreamToRespStream(resource.getInputStream(), newFileName);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached when the "mfc" resource library has no such file or reading it throws an
        // IOException.
        WebUtil.showMessage(CawGlobal.getMess("msg.fail"));
    }

    public FileInputHelper getFileHelper() {
        return CawFileReader.getInstance();
    }

    public void uploadFile(FileUploadEvent event) {
        FileInfo[] infos = event.getFiles();
        // Only the first uploaded file's key is stored in "fileId"; with no files the field keeps
        // its value.
        if (infos != null && infos.length > 0)
            getMainData().setValue(1, "fileId", infos[0].getKey());
    }

    public List<Long> getmBeList() {
        return mBeList;
    }

    public void setmBeList(List<Long> mBeList) {
        this.mBeList = mBeList;
    }
}
