/*
 * Loads taxable transactions for one business entity from several source modules, lets the user
 * pick rows, and turns the picked rows into a GST export: a TXT or XML file built by an export
 * EJB, or an Excel GST return built here. postCnstrInit fills the module filter list, initialized
 * chooses the entity, defines table columns and looks up the two EJBs, and actionPerformed
 * dispatches every button and toolbar command. Loading and generating run on a background thread
 * that stores its result under a long-request key; the page sends that key back with an "after..."
 * action, which reads the result and updates the tables. The worker writes shared fields
 * (loadDataTable, sel_loadDataTable, exportFile, fileName, lastFileType) that the follow-up and
 * download methods read, so those methods depend on the worker having finished. Filter choices and
 * dates are saved and reloaded as JSON in an iafGenSetting record.
 */
package com.zaldator.erp.sggst.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.util.FileUtil;
import com.zaldator.bean.view.FrameController;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ExcelLib;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sggst.share.datashare.IafGenFilterItem;
import com.zaldator.erp.sggst.share.datashare.IafGenSettingDto;
import com.zaldator.erp.sggst.share.interfaces.local.IafExportLocal;
import com.zaldator.erp.sggst.share.interfaces.local.IafGenLocal;
import com.zaldator.erp.trdg.bean.view.module.FilterItem;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

@ManagedBean(name = "iafGen")
@ViewScoped
public class IafGenBean extends MacViewBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the background thread for the current long request. A new load request interrupts the
     * previous one if it is still running; a generate request is refused while one is running.
     */
    private transient Thread waitThread = null;
    /**
     * Looked up in initialized; it stays null if the JNDI lookup fails, and every load, history
     * and revert call goes through it.
     */
    private IafGenLocal iafGenEJB;
    private IafExportLocal iafExportEJB;
    /**
     * When true, checkBeforeGenFile skips the voucher and already-generated checks and
     * updateIafGenResult returns true without storing any history.
     */
    private boolean debug = false;

    /**
     * Transactions found by loadData, one row per module and tranId, with columns defined in
     * initialized; selRec marks the rows the user picked, and the genFile* flags show which
     * outputs were already produced.
     */
    private SqlTable loadDataTable = new SqlTable();
    /**
     * Copy of the picked rows of loadDataTable, built by checkBeforeGenFile or gstRevert; the
     * generators and updateIafGenResult read it, and the after-actions and resetVar set it back to
     * null.
     */
    private SqlTable sel_loadDataTable = null;
    /**
     * Generation history shown in the history footer table, filled by loadHist; its revert column
     * is flipped after a successful revertHist.
     */
    private SqlTable iafGenResult = new SqlTable();
    /**
     * Set by genFileTxt, genFileXml or expGstReturn on the worker thread, passed to
     * updateIafGenResult, then streamed and cleared by downloadFile.
     */
    private File exportFile = null;
    private String fileName = "";
    /**
     * "txt", "xml" or "gstReturn" while a generation is pending; updateIafGenResult uses it to
     * choose which flag column to set, and the after-actions clear it.
     */
    private String lastFileType = "";

    /**
     * Set by downloadHandle from the stored history file and consumed and cleared by downloadHist.
     */
    private File histFile = null;
    private String histFileName = "";

    /**
     * One filter entry per source module that can be searched; readRecordAction and
     * beforeSaveRecordAction match entries by module, and changeBe resets their visibility and
     * filters.
     */
    List<FilterItem> items = new ArrayList<>();

    /**
     * Business entity that every load, save, lookup and export is scoped to.
     */
    private long beId = 0;

    /**
     * Builds the module list once per view: five modules are added unconditionally, and the rest
     * only when their feature flag is on, so saved settings for a module that is switched off find
     * no entry and are ignored.
     */
    @PostConstruct
    public void postCnstrInit() {
        items.add(new FilterItem("siso", "ce01_trdg.salesInvoice", "siso"));
        items.add(new FilterItem("pi", "ce01_trdg.purchaseInvoice", "pi"));
        items.add(new FilterItem("arTran", "ce01_ac.arTran", "arTran"));
        items.add(new FilterItem("apTran", "ce01_ac.apTran", "apTran"));
        items.add(new FilterItem("viewJl", "ce01_ac.viewJournalVoucher", "viewJl"));

        // Each optional module depends on one flag; the fixed-asset flag adds two entries, the
        // others one.
        if (MacUtil.getFlag("ce01_pdcore")) {
            items.add(new FilterItem("pdcoreSpi", "ce01_pdcore.spi", "pdcoreSpi"));
        }

        if (MacUtil.getFlag("ce01_poscore")) {
            items.add(new FilterItem("pos", "ce01_poscore.mainpos", "pos"));
        }

        if (MacUtil.getFlag("ce01_catering")) {
            items.add(new FilterItem("cateringInvoice", "ce01_catering.cateringInvoice", "cateringInvoice"));
        }

        if (MacUtil.getFlag("ce01_pexp")) {
            items.add(new FilterItem("pexp", "ce01_pexp.pexp", "pexp"));
        }

        if (MacUtil.getFlag("ce01_fa")) {
            items.add(new FilterItem("faFixedAsset", "ce01_fa.fixedAsset", "faFixedAsset"));
            items.add(new FilterItem("faDisposal", "ce01_fa.faDisposal", "faDisposal"));
        }
    }

    /**
     * Sets up the view: starts a blank setting record, resolves the entity, resets filters for it,
     * defines both table layouts and looks up the EJBs.
     */
    @Override
    public void initialized() {
        super.initialized();

        // Creates the iafGenSettingDto variable before anything else reads it, such as
        // validateValue or loadData.
        createRecordAction();

        ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
        setVariable("beList", beList);
        // The stored default entity is used only if it appears in the selectable list; otherwise
        // the first listed entity wins, and an empty list leaves the default unchanged.
        beId = getDefBeId();
        if (beList != null) {
            boolean match = false;
            for (BtnSelectOption comb : beList) {
                if (ConvertLib.toLong(comb.getValue()) == beId) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                //Fall back to the first business entity in the list
                if (beList != null && beList.size() > 0) {
                    beId = ConvertLib.toLong(beList.get(0).getValue());
                }
            }
        }

        if (controller instanceof FrameController) {
            ((FrameController) controller).setBeId(beId);
        }
        // Runs after beId is final so each module's visibility is read from the user's rights for
        // this entity.
        changeBe();

        // Column order defines the table's shape; module plus tranId together identify a
        // transaction, which revertHist relies on to match rows.
        loadDataTable.addField(new SqlTableField("selRec", Boolean.class));
        loadDataTable.addField(new SqlTableField("module", String.class));
        loadDataTable.addField(new SqlTableField("moduleMess", String.class));
        loadDataTable.addField(new SqlTableField("tranId", Long.class));
        loadDataTable.addField(new SqlTableField("genVoucher", Boolean.class));
        loadDataTable.addField(new SqlTableField("tDate", Date.class));
        loadDataTable.addField(new SqlTableField("lastModifyDate", Date.class));
        loadDataTable.addField(new SqlTableField("lastModifyUid", Long.class));
        loadDataTable.addField(new SqlTableField("genFileXml", Boolean.class));
        loadDataTable.addField(new SqlTableField("genFileTxt", Boolean.class));
        loadDataTable.addField(new SqlTableField("genGstReturn", Boolean.class));

        iafGenResult.addField(new SqlTableField("id", Long.class));                             //0
        iafGenResult.addField(new SqlTableField("fileType", String.class));                     //1
        iafGenResult.addField(new SqlTableField("taxRepTypeId", Long.class));                   //2
        iafGenResult.addField(new SqlTableField("periodFrom", Date.class));                    //3
        iafGenResult.addField(new SqlTableField("periodTo", Date.class));                      //4
        iafGenResult.addField(new SqlTableField("genDate", Date.class));                       //5
        iafGenResult.addField(new SqlTableField("genUid", Long.class));                         //6
        iafGenResult.addField(new SqlTableField("fileId", Long.class));                         //7
        iafGenResult.addField(new SqlTableField("revert", Boolean.class));                      //8

        // Each lookup failure is logged and leaves its field null without stopping the view from
        // opening.
        iafGenEJB = null;
        try {
            iafGenEJB = JNDILocator.getInstance().lookupEJB("ce01_sggst/IafGenEJB", IafGenLocal.class);
        } catch (Exception e) {
            CawLog.error(e);
        }

        iafExportEJB = null;
        try {
            iafExportEJB = JNDILocator.getInstance().lookupEJB("ce01_sggst/IafExportEJB", IafExportLocal.class);
        } catch (Exception e) {
            CawLog.error(e);
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        param.getAppendConds();
        if (compId.equals("taxRepTypeId")) {
        } else if (compId.equals("histTaxRepTypeId")) {
        } else if (compId.equals("gstReturnSettingId")) {
        }
    }

    /**
     * Keeps the period ordered: a new start date is compared with the stored end date, a new end
     * date with the stored start date, and equal dates pass. For example, start 10 March against
     * end 5 March returns false.
     */
    public boolean validateValue(ValidateEvent ve) {
        if (ve.getComponent().getId().equals("sDate")) {
            IafGenSettingDto settingDto = (IafGenSettingDto) getVariable("iafGenSettingDto");
            Date sDate = (Date) ve.getNewValue();
            Date eDate = settingDto.getEndDate();
            return sDate.compareTo(eDate) <= 0;
        } else if (ve.getComponent().getId().equals("eDate")) {
            IafGenSettingDto settingDto = (IafGenSettingDto) getVariable("iafGenSettingDto");
            Date sDate = settingDto.getStartDate();
            Date eDate = (Date) ve.getNewValue();
            return sDate.compareTo(eDate) <= 0;
        }
        return true;
    }

    /**
     * Beyond the superclass handling, reacts to the entity selector, the tax report type and any
     * sel_ checkbox.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        String id = component.getId();
        if (id.equals("beList")) {
            // The new entity is applied to the bean, the frame controller and the stored default,
            // then the module filters are rebuilt for it.
            setBeId(ConvertLib.toLong(vce.getNewValue()));

            if (controller instanceof FrameController) {
                ((FrameController) controller).setBeId(ConvertLib.toLong(vce.getNewValue()));
            }
            MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));

            changeBe();

            IafGenSettingDto settingDto = (IafGenSettingDto) getVariable("iafGenSettingDto");
            // The three setting ids are cleared because they were chosen under the previous
            // entity, and the loaded rows are dropped for the same reason.
            settingDto.setTaxRepTypeId(0L);
            settingDto.setHistTaxRepTypeId(0L);
            settingDto.setGstReturnSettingId(0L);
            loadDataTable.clear();
            // Pushes the new entity id to the page script and the view data as well as the bean,
            // then re-renders the whole form.
            FacesAssistant.getCurrentInstance().execute("window.beId = " + beId + ";");
            WebUtil.getViewData().setBeId(beId);
            WebUtil.update(new String[]{"iafGenForm"});
            return;
        }

        else if (id.equals("taxRepTypeId")) {
            // Rows loaded for a different tax report type are dropped so they cannot be exported
            // under the new one.
            loadDataTable.clear();
            MacWebUtil.reloadEditTable("loadDataTable");
        }
        else if (id.startsWith("sel_")) {
            // Re-renders the matching filter panel, for example sel_siso updates filter_siso;
            // every occurrence of sel_ in the id is replaced.
            WebUtil.update(new String[]{id.replace("sel_", "filter_")});
        }
    }

    /**
     * Dispatches by component id and action command; long work is handed to a worker thread and
     * finished by a separate "after..." action from the page.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String id = vae.getComponent().getId();
        String action = vae.getActionCommand();

        if (vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            // Row of the clicked button in the edit table, used to read that history row's fileId
            // or id.
            int index = MacWebUtil.getEditTableRowIndex(eTable);
            if (id.equals("iafgenresult")) {
                if ("downloadFileBtn".equals(action)) {
                    Long fileId = iafGenResult.getLong(index, "fileId");
                    downloadHandle(fileId);
                } else if ("revertBtn".equals(action)) {
                    Long resultId = iafGenResult.getLong(index, "id");
                    boolean success = revertHist(resultId);
                    if (!success) {
                        MessageUtil.postMessage(CawGlobal.getMess("ce01_sggst.revertFail"));
                    } else {
                        // Marking the row reverted makes footerCellEditable disable its revert
                        // button.
                        iafGenResult.setBoolean(index, "revert", true);
                        WebUtil.update(new String[]{ "histGenFooterPanel" });
                    }
                }
            }
        } else if ("curdToolbar".equals(id)) {
            if ("load".equals(action)) {
                // Opens the setting lookup under the dialog name readRecordAction; dialogCallback
                // reads the chosen record when it closes.
                this.browseData("iafGenSetting", false, "readRecordAction");
            } else if ("create".equals(action)) {
                this.createRecordAction();
            } else if ("save".equals(action)) {
                // Order matters: the filter items are copied into the dto before it is serialized,
                // and afterSaveRecordAction runs once the save is done.
                this.beforeSaveRecordAction();
                this.saveRecordAction();
                this.afterSaveRecordAction();
            } else if ("delete".equals(action)) {
                this.deleteRecordAction();
            } else if ("saveAs".equals(action)) {
                // On OK, dialogCallback saves the current settings as a new record under the
                // returned code.
                CawDialog dialog = CawDialog.createDialog("/view/dialog/printSettingSaveAs.faces");
                WebUtil.showDialog(dialog);
            }
        } else if ("gstLoadData".equals(action)) {
            // A load still running is interrupted before the new one starts; both workers write
            // the same loadDataTable.
            if (waitThread != null && waitThread.isAlive()) {
                waitThread.interrupt();
            }
            // The key goes to the page as the callback parameter longReqKey, and afterGstLoadData
            // reads it back from the request parameters to find the result.
            final String longReqKey = LongRequestLib.addLrCache();
            waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A load that fails still completes the request, with false as its result.
                    try {
                        loadData();
                        LongRequestLib.putResult(longReqKey, true);
                    } catch (RuntimeException ex) {
                        CawLog.logException(ex);
                        LongRequestLib.putResult(longReqKey, false);
                    }
                }
            });
            waitThread.start();
            FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
        } else if ("genFileTxt".equals(action) || "genFileXml".equals(action)) {
            // Only one generation may run at a time; a running worker causes a failure message and
            // nothing else.
            if (waitThread != null && waitThread.isAlive()) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("core.failure"));
                return;
            }
            // Runs on the request thread, so its error messages reach the user and
            // sel_loadDataTable is built before the worker reads it.
            if (!checkBeforeGenFile(action)) {
                return;
            }

            if (waitThread != null && waitThread.isAlive()) {
                waitThread.interrupt();
            }
            final String longReqKey = LongRequestLib.addLrCache();
            waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String message;
                    // A generation that fails reports the failure, not an empty message that means done.
                    try {
                        // genFile returns an empty string on success and a message otherwise; that
                        // string is the long-request result read by afterGenFile.
                        message = genFile(action);
                    } catch (RuntimeException ex) {
                        CawLog.logException(ex);
                        message = CawGlobal.getMess("core.failure") + ": " + ex;
                    }
                    LongRequestLib.putResult(longReqKey, message);
                }
            });
            waitThread.start();
            FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
        } else if("genGstReturn".equals(action)) {
            // Same guard as file generation: a running worker blocks a new GST return.
            if (waitThread != null && waitThread.isAlive()) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("core.failure"));
                return;
            }
            if (!checkBeforeGenFile(action)) {
                return;
            }

            if (waitThread != null && waitThread.isAlive()) {
                waitThread.interrupt();
            }
            final String longReqKey = LongRequestLib.addLrCache();
            waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String message;
                    try {
                        // Returns an empty string when the workbook was written, otherwise a
                        // message that afterGenGstReturn posts.
                        message = expGstReturn();
                    } catch (RuntimeException ex) {
                        CawLog.logException(ex);
                        message = CawGlobal.getMess("core.failure") + ": " + ex;
                    }
                    LongRequestLib.putResult(longReqKey, message);
                }
            });
            waitThread.start();
            FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
        } else if("afterGstLoadData".equals(action)) {
            // A missing key or cache entry, or any result other than Boolean.FALSE, posts success;
            // the table is re-rendered in every case.
            String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
            LongRequestCache longReqCache = longReqKey == null ? null : LongRequestLib.get(longReqKey);
            WebUtil.update(new String[] {"loadDataTable"} );
            if (longReqCache != null && Boolean.FALSE.equals(longReqCache.getResult())) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("core.failure"));
            } else {
                MessageUtil.postHtmlMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("core.success"));
            }
        } else if("afterGenFile".equals(action)) {
            String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
            LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
            if (longReqCache != null) {
                String message = ConvertLib.toString(longReqCache.getResult());
                if (StringLib.isEmpty(message)) {
                    if (!updateIafGenResult()) {
                        MessageUtil.postMessage(CawGlobal.getMess("ce01_sggst.updateIafGenResultFail"));
                    } else {
                        FacesAssistant.getCurrentInstance().execute(" $('.exportFile').click();");
                        MessageUtil.postMessage(CawGlobal.getMess("ce01_core.completed"));
                        WebUtil.update(new String[] {"loadDataTablePanel"} );
                        MacWebUtil.reloadEditTable("loadDataTable");
                    }
                } else {
                    MessageUtil.postMessage(message);
                }
                // Pending state is cleared whether or not generation succeeded, so
                // updateIafGenResult must run before this point; if no cache entry is found
                // nothing is cleared.
                lastFileType = "";
                sel_loadDataTable = null;
            }
        } else if("afterGenGstReturn".equals(action)) {
            String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
            LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
            if (longReqCache != null) {
                String message = ConvertLib.toString(longReqCache.getResult());
                if (StringLib.isEmpty(message)) {
                    if (!updateIafGenResult()) {
                        MessageUtil.postMessage(CawGlobal.getMess("ce01_sggst.updateIafGenResultFail"));
                    } else {
                        FacesAssistant.getCurrentInstance().execute(" $('.exportFile').click();");
                        MessageUtil.postMessage(CawGlobal.getMess("ce01_core.completed"));
                        WebUtil.update(new String[] {"loadDataTablePanel"} );
                        MacWebUtil.reloadEditTable("loadDataTable");
                    }
                } else {
                    MessageUtil.postMessage(message);
                }
                lastFileType = "";
                sel_loadDataTable = null;
            }
        } else if("loadHist".equals(action)) {
            loadHist();
        } else if("gstRevert".equals(action)) {
            gstRevert();
        }
    }

    /**
     * Routes closed dialogs by name; both branches act only when the dialog closed with OK.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("readRecordAction".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                JSONObject obj = (JSONObject) dialog.getReturn().getResult();
                // The lookup returns a JSON object; without an id key nothing is read.
                if (obj != null && obj.containsKey("id")) {
                    setVariable("curdSetId", ConvertLib.toLong(obj.get("id")));
                    readRecordAction();
                    afterReadRecordAction();
                }
            }
        }
        else if ("printSettingSaveAs".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                String code = (String) dialog.getReturn().getResult();
                // An id of 0 makes saveRecordAction create a new record, so this saves a copy
                // under the new code with the current description and settings.
                setVariable("curdSetId", 0L);
                setVariable("curdCode", code);
                this.beforeSaveRecordAction();
                this.saveRecordAction();
                this.afterSaveRecordAction();
            }
        }
    }

    /**
     * A tranId cell uses its own row's module as the lookup type, so each transaction opens a
     * lookup of the module it came from; other cells get no lookup.
     */
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("loadDataTable") && columnName.equals("tranId")) {
            return loadDataTable.getValueStr(rowIndex, "module");
        }
        return "";
    }

    /**
     * Table rows are numbered from 1 here (the first row is row 1, as in setValue(1, ...)), so
     * rowIndex equal to size is the last row. Only the revert button is restricted: it is editable
     * while the history row is not yet reverted.
     */
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("iafgenresult") && iafGenResult !=  null && iafGenResult.size() >= rowIndex) {
            if (columnName.equals("revertBtn"))
                return !iafGenResult.getBoolean(rowIndex, "revert");
        }
        return true;
    }

    /**
     * dialogName is also sent as sourceId, and dialogCallback uses the dialog name to tell which
     * lookup closed.
     */
    private void browseData(String lookupType, boolean multiSelect, String dialogName) {
        CawDialog dialog = new CawDialog("/view/dialog/lookup.faces", dialogName);
        dialog.addRequestParam("sourceId", dialogName);
        dialog.addRequestParam("beId", getBeId());
        dialog.addRequestParam("lookupType", lookupType);
        dialog.addRequestParam("multiSelect", multiSelect);
        dialog.addRequestParam("from", "lookupAddon");
        dialog.addRequestParam("pvs", FacesUtil.getViewState());
        WebUtil.showDialog(dialog);
    }

    /**
     * Resets to an unsaved record: id 0 makes the next save create a new entity. Filter items keep
     * their current selection and filter data.
     */
    public void createRecordAction() {
        setVariable("curdSetId", 0L);
        setVariable("curdCode", "");
        setVariable("curdDesc", "");

        IafGenSettingDto iafGenSettingDto = new IafGenSettingDto();
        setVariable("iafGenSettingDto", iafGenSettingDto);

        WebUtil.update(new String[]{"mainView"});
    }

    /**
     * Reads the record whose id is in curdSetId; row 1 of its main table holds code, desc and the
     * settingInfo JSON.
     */
    public void readRecordAction() {
        long setId = ConvertLib.toLong(getVariable("curdSetId"));
        CawLog.info("Try to load module = iafGenSetting with id = " + setId);

        SqlEntity entity = MacBeanUtil.readModuleEntity("iafGenSetting", setId);
        if (entity == null) {
            CawLog.info("Try to load module = iafGenSetting with id = " + setId + " with null entity!!!");
            return;
        }
        SqlTable iafgensetting = entity.getMainData();
        setVariable("curdCode", iafgensetting.getString(1, "code"));
        setVariable("curdDesc", iafgensetting.getString(1, "desc"));
        try {
            String settinginfo = iafgensetting.getString(1, "settingInfo");
            IafGenSettingDto iafGenSettingDto = null;
            // An empty settingInfo gives a fresh dto; any parse error is caught below, logged, and
            // leaves the previous dto in place.
            if(!settinginfo.isEmpty()) {
                iafGenSettingDto = JSON.parseObject(settinginfo, IafGenSettingDto.class);
            } else {
                iafGenSettingDto = new IafGenSettingDto();
            }

            List<IafGenFilterItem> filterItemList = iafGenSettingDto.getFilterItemList();

            // Saved filters are copied onto current items by module name; saved modules with no
            // current item are skipped, and items with no saved entry keep their state.
            if (ListLib.isNotEmpty(filterItemList)) {
                for (IafGenFilterItem iafItem : filterItemList) {
                    for (FilterItem fi : items) {
                        if (iafItem.getDataModule().equals(fi.getModule())) {
                            fi.setFilterData(iafItem.getFilterData());
                            fi.setSel(iafItem.isSel());
                            break;
                        }
                    }
                }
            }

            setVariable("iafGenSettingDto", iafGenSettingDto);
        } catch (Exception e) {
            CawLog.error(e);
        }

        WebUtil.update(new String[]{"mainView"});
    }

    public void afterReadRecordAction() {
    }

    /**
     * Rebuilds the dto's filter list from every item, shown or not, so the saved JSON reflects the
     * current screen; clearing first stops repeated saves from adding duplicates.
     */
    public void beforeSaveRecordAction() {
        IafGenSettingDto iafGenSettingDto = (IafGenSettingDto) getVariable("iafGenSettingDto");
        List<IafGenFilterItem> iafItemList = iafGenSettingDto.getFilterItemList();
        iafItemList.clear();
        for(int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);
            IafGenFilterItem c_iafItem = new IafGenFilterItem();
            c_iafItem = new IafGenFilterItem();
            c_iafItem.setDataModule(item.getModule());
            c_iafItem.setFilterData(item.getFilterData());
            c_iafItem.setSel(item.isSel());
            iafGenSettingDto.addFilterItem(c_iafItem);
        }
    }

    /**
     * Updates the record in curdSetId when it is above 0, otherwise creates one; a null entity
     * returns without saving or re-rendering.
     */
    public void saveRecordAction() {
        long setId = ConvertLib.toLong(getVariable("curdSetId"));
        SqlEntity entity;
        if (setId > 0) {
            entity = MacBeanUtil.readModuleEntity("iafGenSetting", setId);
        } else {
            entity = MacBeanUtil.createModuleEntity("iafGenSetting");
        }

        if (entity == null) {
            return;
        }
        SqlTable iafgensetting = entity.getMainData();
        iafgensetting.setValue(1, "code", ConvertLib.toString(getVariable("curdCode")));
        iafgensetting.setValue(1, "desc", ConvertLib.toString(getVariable("curdDesc")));

        iafgensetting.setValue(1, "beId", getBeId());
        // The whole settings dto, including dates, setting ids and filters, is stored as one JSON
        // string.
        iafgensetting.setValue(1, "settingInfo", JSON.toJSONString(getVariable("iafGenSettingDto")));

        // A positive id means success; it is kept and the record is read back, which also
        // reapplies its filter items.
        setId = MacBeanUtil.saveModuleEntity("iafGenSetting", entity, true);
        if (setId > 0) {
            setVariable("curdSetId", setId);
            readRecordAction();
        }
        WebUtil.update(new String[]{"curdPanel", "mainView"});
    }

    public void afterSaveRecordAction() {
    }

    /**
     * An unsaved record (id 0) cannot be deleted and posts an error notice; a successful delete
     * resets the screen to a blank record.
     */
    public void deleteRecordAction() {
        long setId = ConvertLib.toLong(getVariable("curdSetId"));
        if (setId == 0) {
            MessageUtil.postNotice(WebMessage.MessageType.ERROR, CawGlobal.getMess("deleteFail"));
            return;
        }

        boolean status = MacBeanUtil.deleteModuleRecord("iafGenSetting", setId, true);
        if (status) {
            this.createRecordAction();
        }

        WebUtil.update(new String[]{"mainView"});
    }

    /**
     * Resets every module filter for the current entity: each item is unselected, shown unless the
     * user's rights for that module and entity deny a visit, and given an empty filter group.
     */
    public void changeBe() {
        UserRightInfo urInfo =  UserLib.getRight(CawContext.getUser().getUid());
        for (int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);
            item.setSel(false);
            item.setShow(true);

            if (urInfo != null) {
                FrameRight frameRight = urInfo.getFrameRight(item.getModule(), getBeId());
                item.setShow(frameRight.isVisit());
            }

            // The filter field tree is built only once per item, from the condition fields of its
            // search format: folders become groups, other fields become filter fields with their
            // pattern.
            if (item.getFilterFields().getNode().size() == 0) {
                FilterFieldData fieldInfo = new FilterFieldData();
                SearchFormatSrc formatData = StLookupLib.getFormatSrc(item.getStSearch());
                if (formatData != null) {
                    List<SearchField> fields = formatData.getCondFields();
                    if (fields != null && fields.size() > 0 ) {
                        for (SearchField field : fields) {
                            if (field.isFolder()) {
                                fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
                            } else {
                                fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
                            }
                        }
                    }
                }
                item.setFilterFields(fieldInfo);
            }

            FilterGroupDto filterGroupDto = new FilterGroupDto();
            item.setFilterData(filterGroupDto);
        }
    }

    /**
     * Runs on the worker thread. Only selected modules go into the condition map, so unselected
     * modules are not queried.
     */
    public void loadData() {
        loadDataTable.clear();

        Map<String, FilterGroupDto> condMap = new HashMap<String, FilterGroupDto>();
        for(int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);
            if (item.isSel()) {
                condMap.put(item.getModule(), item.getFilterData());
            }
        }

        IafGenSettingDto settingDto = (IafGenSettingDto) getVariable("iafGenSettingDto");
        // The EJB query is scoped by entity, tax report type, the start and end dates and the
        // include-non-approved flag from the settings.
        SqlTable gstLoadData = iafGenEJB.getGstLoadData(getBeId(), settingDto.getTaxRepTypeId(), condMap, settingDto.getStartDate(), settingDto.getEndDate(), settingDto.isIncNonApv());
        if (gstLoadData != null) {
            SqlTableLib.append(loadDataTable, gstLoadData);
        }
        // Fills moduleMess after the rows are appended, since the query result does not carry
        // display labels.
        reloadModuleMess();
    }

    /**
     * Checks run in order and the first failure posts its message and returns false: a missing tax
     * report type (TXT or XML), a missing GST return setting, no selected rows, a selected row
     * without a voucher, then a row already generated for this action.
     */
    public boolean checkBeforeGenFile(String action) {
        IafGenSettingDto settingDto = (IafGenSettingDto) getVariable("iafGenSettingDto");
        if ( MacUtil.isIn(action, new String[] {"genFileTxt", "genFileXml"} ) && settingDto.getTaxRepTypeId() == 0) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_sggst.iafGenError1"));
            return false;
        } else if ( MacUtil.isIn(action, new String[] {"genGstReturn"} ) && settingDto.getGstReturnSettingId() == 0) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_sggst.iafGenError4"));
            return false;
        }

        // TableAppendAuto copies each source row for which condition() is true; incRow is the
        // loadDataTable row being tested, so only rows with selRec set are copied.
        sel_loadDataTable = loadDataTable.genEmptyCopy();

        ITableAppend append = new TableAppendAuto(sel_loadDataTable, loadDataTable) {
            public boolean condition() {
                return loadDataTable.getBoolean(incRow, "selRec");
            }
        };
        append.action();

        if (sel_loadDataTable == null || sel_loadDataTable.size() == 0) {
            MessageUtil.postMessage(CawGlobal.getMess("ce01_sggst.iafGenError5"));
            return false;
        } else {
            boolean chkVoucher = false;
            boolean chkGen = false;
            // The loop stops at the first problem row. A row without a voucher is accepted only
            // for the modules jl, viewJl, extjl and dept; for example, a siso row with genVoucher
            // false gives the voucher error, while a viewJl row passes that test and goes on to
            // the already-generated test.
            for (Integer i : sel_loadDataTable) {
                if (!sel_loadDataTable.getBoolean(i, "genVoucher")) {
                    if ( !MacUtil.isIn(sel_loadDataTable.getString(i, "module"), new String[] {"jl", "viewJl", "extjl", "dept" }) ) {
                        chkVoucher = true;
                        break;
                    }
                }

                if (action.equals("genFileTxt") && sel_loadDataTable.getBoolean(i, "genFileTxt")) {
                    chkGen = true;
                    break;
                }
                if (action.equals("genFileXml") && sel_loadDataTable.getBoolean(i, "genFileXml")) {
                    chkGen = true;
                    break;
                }
                if (action.equals("genGstReturn") && sel_loadDataTable.getBoolean(i, "genGstReturn")) {
                    chkGen = true;
                    break;
                }
            }
            if (chkVoucher && !debug) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_sggst.iafGenError3"));
                return false;
            }

            if (chkGen && !debug) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_sggst.iafGenError2"));
                return false;
            }
        }

        return true;
    }

    /**
     * Sets lastFileType before exporting so updateIafGenResult knows which flag to set; any other
     * action returns a message that afterGenFile posts.
     */
    private String genFile(String action) {
        if (action.equals("genFileTxt")) {
            lastFileType = "txt";
            return genFileTxt();
        }
        else if (action.equals("genFileXml")) {
            lastFileType = "xml";
            return genFileXml();
        } else {
            return "Invalid file type";
        }
    }

    /**
     * The export EJB builds the TXT file from the selected rows for the entity, tax report type
     * and period; an empty return means success.
     */
    private String genFileTxt() {
        IafGenSettingDto settingDto = (IafGenSettingDto) getVariable("iafGenSettingDto");
        exportFile = iafExportEJB.export(getBeId(), settingDto.getTaxRepTypeId(), sel_loadDataTable, "txt", settingDto.getStartDate(), settingDto.getEndDate());
        fileName = exportFile.getName();
        return "";
    }

    /**
     * Same export in XML form; a null file is reported as a message instead of success.
     */
    private String genFileXml() {
        IafGenSettingDto settingDto = (IafGenSettingDto) getVariable("iafGenSettingDto");
        exportFile = iafExportEJB.export(getBeId(), settingDto.getTaxRepTypeId(), sel_loadDataTable, "xml", settingDto.getStartDate(), settingDto.getEndDate());
        if ( exportFile ==  null )
            return "Null file";

        fileName = exportFile.getName();
        return "";
    }

    /**
     * Maps a section table name to its outer XML tag; unknown names give an empty string.
     */
    private String getFirstTagNameXml(String tableName) {
        switch (tableName) {
            case "piInfo":
                return "Purchase";

            case "siInfo":
                return "Supply";

            case "jlInfo":
                return "GLData";

            case "companyInfo":
                return "CompanyInfo";

            default:
                return "";
        }
    }

    /**
     * piInfo and siInfo add one row holding the summed values, the summed GST and the row count.
     * For example, two purchase rows of 100 and 50 with GST 9 and 4.5 give totals 150 and 13.5 and
     * a count of 2.
     */
    private SqlTable getFirstTagDataXml(String tableName, SqlTable data) {
        SqlTable summary = new SqlTable();
        double ttlPreTaxDomAmt = 0;
        double ttlTaxDomAmt = 0;
        double ttlDr = 0;
        double ttlCr = 0;

        switch (tableName) {
            case "piInfo":
                //PurchaseTotal, GSTTotal, TransactionCountTotal
                summary.addField(new SqlTableField("PurchaseTotalSGD", Double.class));
                summary.addField(new SqlTableField("GSTTotalSGD", Double.class));
                summary.addField(new SqlTableField("TransactionCountTotal", Integer.class));
                summary.addRow();

                for (int i : data) {
                    ttlPreTaxDomAmt += data.getValueNum(i, "PurchaseValueSGD");
                    ttlTaxDomAmt += data.getValueNum(i, "GSTValueSGD");
                }
                summary.setValue(1, "PurchaseTotalSGD", ttlPreTaxDomAmt);
                summary.setValue(1, "GSTTotalSGD", ttlTaxDomAmt);
                summary.setValue(1, "TransactionCountTotal", data.size());
                break;

            case "siInfo":
                summary.addField(new SqlTableField("SupplyTotalSGD", Double.class));
                summary.addField(new SqlTableField("GSTTotalSGD", Double.class));
                summary.addField(new SqlTableField("TransactionCountTotal", Integer.class));
                summary.addRow();

                for (int i : data) {
                    ttlPreTaxDomAmt += data.getValueNum(i, "SupplyValueSGD");
                    ttlTaxDomAmt += data.getValueNum(i, "GSTValueSGD");
                }
                summary.setValue(1, "SupplyTotalSGD", ttlPreTaxDomAmt);
                summary.setValue(1, "GSTTotalSGD", ttlTaxDomAmt);
                summary.setValue(1, "TransactionCountTotal", data.size());
                break;

            case "jlInfo":
                //TotalDebit, TotalCredit, TransactionCountTotal, GLTCurrency
                summary.addField(new SqlTableField("TotalDebit", Double.class));
                summary.addField(new SqlTableField("TotalCredit", Double.class));
                summary.addField(new SqlTableField("TransactionCountTotal", Integer.class));
                summary.addField(new SqlTableField("GLTCurrency", String.class));

                // Debit and Credit are summed over all rows, the currency is fixed to SGD, and
                // companyInfo or any other name leaves the summary with no fields.
                for (int i : data) {
                    ttlDr += data.getValueNum(i, "Debit");
                    ttlCr += data.getValueNum(i, "Credit");
                }
                summary.setValue(1, "TotalDebit", ttlDr);
                summary.setValue(1, "TotalCredit", ttlCr);
                summary.setValue(1, "TransactionCountTotal", data.size());
                summary.setValue(1, "GLTCurrency", "SGD");
                break;

            case "companyInfo":
                break;

            default:

        }
        return summary;
    }

    /**
     * Maps a section table name to the tag that wraps its line records; unknown names give an
     * empty string.
     */
    private String getSecondTagNameXml(String tableName) {
        switch (tableName) {
            case "piInfo":
                return "PurchaseLines";

            case "siInfo":
                return "SupplyLines";

            case "jlInfo":
                return "GLDataLines";

            case "companyInfo":
                //No second tag for company information
                return "";

            default:
                return "";
        }
    }

    /**
     * Writes one element indented by three tabs and ended with CRLF, with fieldContent placed
     * between the tags exactly as passed.
     */
    private void writeXmlElement(OutputStreamWriter writer, String fieldName, String fieldContent) throws IOException {
        writer.write("\t" + "\t" + "\t" + "<" + fieldName + ">" + fieldContent + "</" + fieldName + ">");
        writer.write("\r\n");
    }

    /**
     * Streams the generated file under fileName, then clears both fields in every case, so each
     * generation can be downloaded once; any exception is logged.
     */
    public void downloadFile() {
        try (FileInputStream fio = new FileInputStream(exportFile)) {
            FileUtil.download(fio, fileName);
        } catch (Exception ex) {
            CawLog.logException(ex);
        }
        exportFile = null;
        fileName = "";
    }


    /**
     * Runs on the worker thread. It sets lastFileType first, creates a uniquely named folder under
     * the server path, and asks the EJB for GST return lines for the entity, setting, period and
     * selected rows; no lines returns a message instead of a file.
     */
    private String expGstReturn() {
        lastFileType = "gstReturn";
        String path = CawLib.getPath_Jboss() + File.separator+ CawLib.getUqKey();
        FileLib.createFolder(path);
        IafGenSettingDto dto = (IafGenSettingDto) getVariable("iafGenSettingDto");
        SqlTable gstReturnData = iafGenEJB.getGstReturnData(getBeId(), dto.getGstReturnSettingId(), dto.getStartDate(), dto.getEndDate(), sel_loadDataTable);
        if(gstReturnData == null || gstReturnData.size() == 0)
            return "No valid data is found";

        Workbook wb = ExcelLib.newWorkbook();
        Sheet sheet = ExcelLib.createSheet(wb, CawGlobal.getMess("ce01_sggst.gstReturn"));

        // Row 0 holds the four localized headers; the description column is 60 wide, the others
        // 20, and the header row is frozen.
        Row headerRow = sheet.createRow(0);
        int colIndex = 0;
        CellStyle headerStyle = ExcelLib.createCellStyle(wb, null, false, ExcelLib.row_header_code);
        for (String fieldTitle: new String[]{"ce01_vat.boxNo", "core.desc", "ce01_vat.checkbox", "ce01_core.amt"}) {
            Cell headerCell = headerRow.createCell(colIndex);
            headerCell.setCellValue(CawGlobal.getMess(fieldTitle));
            headerCell.setCellStyle(headerStyle);
            if (fieldTitle.equals("core.desc")) {
                ExcelLib.setColumnWidth(sheet, colIndex, 60);
            } else {
                ExcelLib.setColumnWidth(sheet, colIndex, 20);
            }
            colIndex++;
        }
        sheet.createFreezePane(0, 1);

        CellStyle footerStyle = ExcelLib.createCellStyle(wb, null, false, ExcelLib.row_footer_row1);
        int rowIndex = 1;
        // Data starts at row 1, each row writing boxNo, desc, checkbox and amt as strings in the
        // footer style.
        for ( Integer i : gstReturnData) {
            Row row = sheet.createRow(rowIndex++);
            Cell c;

            colIndex = 0;
            for (String fieldName: new String [] {"boxNo", "desc", "checkbox", "amt"}) {
                c = row.createCell(colIndex++);
                c.setCellValue(gstReturnData.getString(i, fieldName));
                c.setCellStyle(footerStyle);
            }
        }

        // Leaves one blank row before the note. For example, three data rows fill rows 1 to 3, row
        // 4 stays empty and the note goes on row 5.
        rowIndex++;
        Row row = sheet.createRow(rowIndex++);
        Cell c = row.createCell(0);
        String text = "This GST F5 is not meant for partially exempt traders";
        c.setCellValue(text);

        wb.setSelectedTab(0);

        // The workbook is named after the entity's dept code, inside the new unique folder.
        String deptCode = StLookupLib.getDto("dept", getBeId()).getCode();
        exportFile = new File(path + File.separator + deptCode + ".xlsx");
        try (FileOutputStream fos = new FileOutputStream(exportFile)) {
            wb.write(fos);
        } catch (IOException ex) {
            CawLog.logException(ex);
            return "Gen excel file error";
        }
        fileName = exportFile.getName();
        return "";
    }

    /**
     * Sets each row's moduleMess to the localized label of its module; rows with an empty or
     * unknown module keep their current value.
     */
    public void reloadModuleMess() {
        if (loadDataTable != null) {
            for (Integer j : loadDataTable) {
               String curModule = loadDataTable.getString(j, "module");
               if (!curModule.equals("")) {
                   Module cawModule = CawGlobal.getModule(curModule);
                   if (cawModule != null) {
                       loadDataTable.setValue(j, "moduleMess", CawGlobal.getMess(cawModule.getMess()));
                   }
               }
            }
        }
    }

    /**
     * Stores a history record for the last generation and, on success, marks the matching flag on
     * every row whose selRec is set in loadDataTable.
     */
    public boolean updateIafGenResult() {
        if (debug) return true; // for debug only

        IafGenSettingDto settingDto = (IafGenSettingDto) getVariable("iafGenSettingDto");
        // The user id comes from the current context, or from the system user when there is no
        // user in the context.
        Long uid = 0l;
        if (CawContext.getUser() == null) {
            uid = CawGlobal.getSysUser().getUid();
        } else {
            uid = CawContext.getUser().getUid();
        }
        // The tax report type id is passed for every file type, including gstReturn, together with
        // the file, its name and the selected rows.
        boolean retResult = iafGenEJB.updateIafGenResult(exportFile, getBeId(), settingDto.getTaxRepTypeId(), uid
            , settingDto.getStartDate(), settingDto.getEndDate(), lastFileType, fileName, sel_loadDataTable);

        if (retResult) {
            for(Integer i: loadDataTable) {
                if( loadDataTable.getBoolean(i, "selRec")) {
                    if (lastFileType.equals("txt"))
                        loadDataTable.setBoolean(i, "genFileTxt", true);
                    else if (lastFileType.equals("xml"))
                        loadDataTable.setBoolean(i, "genFileXml", true);
                    else if (lastFileType.equals("gstReturn"))
                        loadDataTable.setBoolean(i, "genGstReturn", true);
                }
            }
        }
        return retResult;
    }

    /**
     * Replaces the history table with the results for the entity and the history tax report type
     * chosen in the settings.
     */
    public void loadHist() {
        IafGenSettingDto settingDto = (IafGenSettingDto) getVariable("iafGenSettingDto");
        iafGenResult.clear();

        SqlTable getResult = iafGenEJB.getIafGenResult(getBeId(), settingDto.getHistTaxRepTypeId());
        SqlTableLib.append(iafGenResult, getResult);

        WebUtil.update(new String[]{ "histGenFooterPanel" });
    }

    /**
     * The EJB returns a JSON object with a file and a fileName; only when both are present is the
     * file kept for downloadHist and the page's .downloadHist element clicked.
     */
    public void downloadHandle(Long fileId) {
        JSONObject jsonObj = iafGenEJB.getIafGenFile(fileId);

        if (jsonObj != null) {
            histFile =  (File ) jsonObj.get("file");
            histFileName = (String ) jsonObj.get("fileName");

            if (histFile != null && StringLib.isNotEmpty(histFileName)) {
                FacesAssistant.getCurrentInstance().execute(" $('.downloadHist').click();");
            }
        }
    }

    /**
     * Streams the history file, then clears both fields in every case; any exception is logged.
     */
    public void downloadHist() {
        try (FileInputStream fio = new FileInputStream(histFile)) {
            FileUtil.download(fio, histFileName);
        } catch (Exception ex) {
            CawLog.logException(ex);
        }
        histFile = null;
        histFileName = "";
    }

    /**
     * After a successful revert, reloads the generation flags of the loaded rows from the server
     * instead of guessing which rows were affected.
     */
    public boolean revertHist(Long id) {
        boolean revertResult = iafGenEJB.revertIafGenResult(id);
        if (revertResult) {
            SqlTable m_loadDataTable = loadDataTable.genEmptyCopy();
            SqlTableLib.append(m_loadDataTable, loadDataTable);
            if (m_loadDataTable != null && m_loadDataTable.size() > 0) {
                m_loadDataTable = iafGenEJB.chkRecIafGenStatus(m_loadDataTable);

                // Indexes the refreshed copy by module and tranId, for example "siso~^~123", so
                // each loaded row finds its refreshed status.
                TableStaticIndexAdapter myIndex = new TableStaticIndexAdapter(m_loadDataTable) {
                    public String getIndexKey() {
                        return src.getValueStr(srcRow, "module") + "~^~" + src.getValueStr(srcRow, "tranId");
                    }
                };
                myIndex.action();

                for (Integer i : loadDataTable) {
                    int seekRow = myIndex.seek(loadDataTable.getValueStr(i, "module") + "~^~" + loadDataTable.getValueStr(i, "tranId"));
                    // seek returns a row number above 0 when the key exists; rows with no match
                    // keep their current flags.
                    if (seekRow > 0) {
                        loadDataTable.setValue(i, "genFileTxt", m_loadDataTable.getValue(seekRow, "genFileTxt"));
                        loadDataTable.setValue(i, "genFileXml", m_loadDataTable.getValue(seekRow, "genFileXml"));
                        loadDataTable.setValue(i, "genGstReturn", m_loadDataTable.getValue(seekRow, "genGstReturn"));
                    }
                }
            }
            MacWebUtil.reloadEditTable("loadDataTable");
        }
        return revertResult;
    }

    /**
     * Reverts generation for the selected rows; with none selected it posts an error and stops.
     */
    public void gstRevert() {
        sel_loadDataTable = loadDataTable.genEmptyCopy();
        ITableAppend append = new TableAppendAuto(sel_loadDataTable, loadDataTable) {
            public boolean condition() {
                return loadDataTable.getBoolean(incRow, "selRec");
            }
        };
        append.action();

        if (sel_loadDataTable == null || sel_loadDataTable.size() == 0) {
            MessageUtil.postMessage(CawGlobal.getMess("ce01_sggst.iafGenError5"));
            return;
        }

        boolean revertResult = iafGenEJB.gstRevert(sel_loadDataTable);
        if (!revertResult)
            MessageUtil.postMessage(CawGlobal.getMess("ce01_sggst.revertFail"));
        else {
            // On success all three flags are cleared on the selected rows, so those rows can be
            // generated again.
            for(Integer i: loadDataTable) {
                if( loadDataTable.getBoolean(i, "selRec")) {
                    loadDataTable.setBoolean(i, "genFileTxt", false);
                    loadDataTable.setBoolean(i, "genFileXml", false);
                    loadDataTable.setBoolean(i, "genGstReturn", false);
                }
            }
            MacWebUtil.reloadEditTable("loadDataTable");
        }
    }

    /**
     * Clears the pending generation state in the same way as the after-actions.
     */
    public void resetVar() {
        lastFileType = "";
        sel_loadDataTable = null;
    }

    public long getBeId() {
        return beId;
    }

    /**
     * Only stores the field; valueChange also updates the frame controller and the stored default.
     */
    public void setBeId(long beId) {
        this.beId = beId;
    }

    public List<FilterItem> getItems() {
        return items;
    }

    public void setItems(List<FilterItem> items) {
        this.items = items;
    }

    public SqlTable getLoadDataTable() {
        return loadDataTable;
    }

    public void setLoadDataTable(SqlTable loadDataTable) {
        this.loadDataTable = loadDataTable;
    }

    public SqlTable getIafGenResult() {
        return iafGenResult;
    }
}
