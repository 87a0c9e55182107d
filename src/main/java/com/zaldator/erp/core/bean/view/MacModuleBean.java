/*
 * Module view beans of this kind build on ModuleBean lifecycle callbacks (created, read, refresh,
 * save, delete) to recompute page variables, toolbar state, lock-date checks and the workflow
 * template id. Variable storage and most module metadata getters are routed through a lazily
 * created MacModuleBeanDelegate, while most other helpers forward to the static MacBeanUtil and
 * MacWebUtil. The multi-flow footer table, whose name comes from the module's "multiFlowTable"
 * parameter, is handled across several hooks: lookups are filtered, cell editability and row
 * deletion depend on whether a target record exists, and lookup results fill the row. Two buttons
 * post generate or undo requests to REST endpoints and re-read the record on success.
 * Business-rule checks run on a background thread; their messages reach the page through a
 * long-request key that the client sends back with a second action command.
 */
package com.zaldator.erp.core.bean.view;

import com.zaldator.bean.decorator.DraftTemplateDecorator;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.listener.ApproveListener;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleBean;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.module.udflogic.UdfLogicUtil;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.ChangenoteDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udflogic.ValueChangeDto;
import com.zaldator.erp.core.bean.decorator.AssignDataDecorator;
import com.zaldator.erp.core.bean.decorator.ERPViewDecorator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.interfaces.local.MultiFlowLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.meta.closedSetting.ClosedSetting;
import com.zaldator.erp.core.share.util.BsRuleUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfUpdateVirUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.application.WaitAction;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

/**
 * Mac Module Bean
 */
public abstract class MacModuleBean extends ModuleBean implements IMacModuleBeanHelper, IMacBeanHelper, ERPViewDecorator, AssignDataDecorator, DraftTemplateDecorator {

    private static final long serialVersionUID = 1L;

    /**
     * Created in initialized(); stays null until then.
     */
    protected MacBeanDelegate beanDelegate;
    /**
     * Created on first use by getModuleDelegate(), so every delegating override below works
     * whichever of them is called first.
     */
    protected MacModuleBeanDelegate moduleBeanDelegate;

    /**
     * Returns the single delegate for this bean, creating it on the first call with this bean as
     * its owner.
     */
    public MacModuleBeanDelegate getModuleDelegate() {
        if (moduleBeanDelegate == null) {
            moduleBeanDelegate = new MacModuleBeanDelegate(this);
        }
        return moduleBeanDelegate;
    }


    /**
     * Runs the parent setup first, then builds the bean delegate and seeds the view variables that
     * the page and later hooks read. prepareForData later overwrites the multi-flow defaults set
     * here.
     */
    @Override
    protected void initialized() {
        super.initialized();
        beanDelegate = new MacBeanDelegate(this);
        beanDelegate.init();
        Module module = CawGlobal.getModule(getModule());
        if (module != null) {
            if (module.getParam().containsKey("mainFooter")) {
                // Module parameter values are cast to Serializable because setVariable only
                // accepts that type; a non-serializable value would fail here with a
                // ClassCastException.
                this.setVariable("mainFooterName", (Serializable) module.getParam().get("mainFooter"));
            }
        }

        // Sets the void button's initial state from view data and the current main data;
        // prepareForData repeats this after each create, read or refresh.
        resetVoidButtonStatus();

        // Neutral multi-flow defaults, so pages that read these variables see defined values even
        // when the main table has no multiFlowSrcModule field.
        this.setVariable("multiFlowSrcModule", "");
        this.setVariable("fromSrcModule", false);
        this.setVariable("isMidMultiFlowTran", false);
        // canPrint is true with either the preview or the print right, while canPrintAs needs the
        // print right itself.
        this.setVariable("canPrint", this.getViewData().getRight().isPreview() || this.getViewData().getRight().isPrint());
        this.setVariable("canPrintAs", this.getViewData().getRight().isPrint());

        MacBeanUtil.initAssignVariable();
    }

    @Override
    public ModuleController getController() {
        return (ModuleController) controller;
    }

    /**
     * Order matters: viewStatus and amtDecimal are set first, then prepareForData derives the
     * version, plugin and AI-code variables, and only then is the default staff assigned into the
     * new main record.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        initErpModule();
        prepareForData();
        assginDefStaff();
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status flag defaults to false when the action does not carry it, so a read without a
        // success status skips all ERP preparation below.
        Boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);
        if (status) {
            initErpModule();
            prepareForData();
            // Records opened from a BPM request ask the page, if it has an editorFrame, to start a
            // long action: the client sends triggerBsRuleAction, which starts the background rule
            // check, and then afterBsRuleAction, which posts the collected messages (both handled
            // in actionPerformed).
            if (isOpenFromBpm()) {
                FacesAssistant.getCurrentInstance().execute(
                        "if(window.editorFrame){" +
                                "editorFrame.prototype." +
                                "longActionRequest('triggerBsRuleAction','afterBsRuleAction');" +
                                "}");
            }
        }
    }

    /**
     * A refresh only re-runs prepareForData; viewStatus and amtDecimal keep the values set by the
     * last create or read.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareForData();
    }

    /**
     * updateCompleted runs before every save but only changes data for saveAs or an unsaved
     * record; the saveAs hook runs after it.
     */
    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        updateCompleted(action);
        // The action type is compared through its enum name string.
        if (action.getActionType().name().equals("saveAs")) {
            handlerSaveAsAction();
        }
    }

    /**
     * Empty hook for subclasses that need to adjust data before a saveAs.
     */
    @Override
    public void handlerSaveAsAction() {
    }

    /**
     * After a delete, the lock-date state is recalculated for the data left in the view.
     */
    @Override
    protected void afterDeleteAction(ModuleAction action) {
        super.afterDeleteAction(action);
        chkLockDate(action);
    }

    /**
     * The create, read, refresh and save action hooks all finish the same way: the lock date and
     * completed flags are refreshed through updateToolbarStatus, then the workflow template id is
     * stored on the controller.
     */
    @Override
    protected void afterCreateAction(ModuleAction action) {
        super.afterCreateAction(action);
        updateToolbarStatus(action);
        updateWfptlInfo(action);
    }

    @Override
    protected void afterReadAction(ModuleAction action) {
        super.afterReadAction(action);
        updateToolbarStatus(action);
        updateWfptlInfo(action);
    }

    @Override
    protected void afterRefreshAction(ModuleAction action) {
        super.afterRefreshAction(action);
        updateToolbarStatus(action);
        updateWfptlInfo(action);
    }

    @Override
    protected void afterSaveAction(ModuleAction action) {
        super.afterSaveAction(action);
        updateToolbarStatus(action);
        updateWfptlInfo(action);
    }

    /**
     * After the parent adds its conditions, three cases add more: the flowId lookup in the
     * multi-flow table, remark add-on lookups, and "nGroupAcc" account lookups, which get filtered
     * by currency.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();
        String compId = ConvertLib.toString(event.getComponentId());

        // A flowId lookup in the multi-flow table is switched to the coreMultiFlowModule search,
        // with its format cleared, and limited to flows whose source is this business entity and
        // module.
        if (compId.equals("multiFlowTable")) {
            if (event.getLookupAction().getFrom().equals("flowId")) {
                String lookupType = "coreMultiFlowModule";
                event.getLookupAction().setLookupType(lookupType);
                param.setStSearch(lookupType);
                param.setFormat(null);
                // The expired filter is only added when the parameter asks for expired records to
                // be checked.
                if (param.isCheckExpired())
                    param.getAppendConds().add(ErpQueryUtil.simpleCond(" #coreMultiFlowModule.hId.coreMultiFlow#.expired = 0"));
                // Concatenating with an empty string turns the long business entity id into the
                // string form simpleCond takes.
                param.getAppendConds().add(ErpQueryUtil.simpleCond("srcBeId", "=", getBeId() + ""));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("srcModule", "=", getModule()));

                // Only flows linked to the record's flow type, or to flow type 0, qualify.
                // Example: flowTypeId 4 keeps flows with a link row of type 4 or type 0.
                if (getMainData() != null && getMainData().isFieldExist("flowTypeId")) {
                    param.getAppendConds().add(ErpQueryUtil.simpleCond(
                            " exists(select 1 from coremultiflowbe be where be.hId = " +
                                    "#coreMultiFlowModule#.hId and (be.flowTypeId = " +
                                    getMainData().getLong(1, "flowTypeId") + " or be.flowTypeId = 0))"));
                }

                // For a saved record (id > 0) that is not yet approved, flows with dataOption
                // "save" are excluded; a new record with id 0 gets no such filter.
                if (getMainData().getLong(1, "id") > 0 && !getMainData().getValueStr(1, "status").equals(ApvStatus.Approved.getValue())) {
                    param.getAppendConds().add(ErpQueryUtil.simpleCond("dataOption", "!=", "save"));
                }
            }
        } else if (compId.startsWith("lookupAddon_remarks_")) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("status", "=", "Y"));
            param.getAppendConds().add(ErpQueryUtil.simpleCond("expired", "=", "0"));
            param.getAppendConds().add(ErpQueryUtil.simpleCond("locked", "=", "0"));
        } else if (event.getLookupAction().getFrom().equals("accId") && event.getLookupAction().getLookupType().equals("nGroupAcc")) {
            List<FormatCond> appendConds = param.getAppendConds();
            long curId = 0;
            int rowIndex = event.getLookupAction().getRowIndex();
            String tableName = event.getLookupAction().getSource();
            // "discFooter" stands for the table named by the mainDiscName variable, so the real
            // table name is resolved before reading rows.
            if (tableName.equals("discFooter")) {
                tableName = ConvertLib.toString(this.getVariable("mainDiscName"));
            }

            SqlTable table = this.getEntity().getData(tableName);
            if (table != null) {
                // The row's own currency wins; the header currency is used only when the footer
                // table has no curId column.
                if (table.isFieldExist("curId")) {
                    curId = table.getLong(rowIndex, "curId");
                } else if (getMainData().isFieldExist("curId")) {
                    curId = getMainData().getLong(1, "curId");
                }
                // No filter is added for currency 0 or the domestic currency. Example: foreign
                // currency 5 adds "curId = 0 or curId = 5", so only currency-neutral accounts and
                // accounts in currency 5 are offered.
                if (curId != 0 && (curId != getDomCurId())) {
                    appendConds.add(ErpQueryUtil.simpleCond("curId = 0 or curId = " + curId));
                }

            }
        }
    }

    /**
     * New footer rows get their AI values assigned from the module settings for that table and
     * row.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        MacBeanUtil.assignAI(getModule(), getEntity(), tableName, rowIndex);
    }

    /**
     * In the multi-flow table, the tarId column looks up records of the module named in that row's
     * tarModule; every other column and table returns "", meaning no override.
     */
    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        Module module = CawGlobal.getModule(this.getModule());
        if (module != null && module.getParam().containsKey("multiFlowTable") &&
                tableName.equals(module.getParam().get("multiFlowTable"))) {
            if (columnName.equals("tarId"))
                return getEntity().getData(tableName).getValueStr(rowIndex, "tarModule");
        }

        return "";
    }

    /**
     * Rules apply only to the table named by the module's "multiFlowTable" parameter; every other
     * table and any column without a rule here stays editable.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        Module module = CawGlobal.getModule(this.getModule());
        if (module != null && module.getParam().containsKey("multiFlowTable") &&
                tableName.equals(module.getParam().get("multiFlowTable"))) {
            boolean isChangeNoteView = false;
            // The presence of this controller variable marks the page as a change-note view, where
            // the generate and undo buttons are disabled.
            ChangenoteDto changenoteDto = (ChangenoteDto) this.getController().getVariable("com.zaldator.changenote.changenoteDto");
            if (changenoteDto != null) {
                isChangeNoteView = true;
            }
            SqlTable flowTable = getEntity().getData(tableName);
            // The generate button is active only when the header status is "Y", the row has an id
            // and a target business entity and module, and no target record (tarId) exists yet.
            if (columnName.equals("manualBtn")) {
                if (isChangeNoteView) {
                    return false;
                }
                // The flow id is read from the current row.
                long flowId = flowTable.getLong(rowIndex, "id");
                long tarBeId = flowTable.getLong(rowIndex, "tarBeId");
                String tarModule = flowTable.getValueStr(rowIndex, "tarModule");
                long tarId = flowTable.getLong(rowIndex, "tarId");
                if ("Y".equals(getMainData().getValueStr(1, "status")) &&
                        flowId != 0 &&
                        tarBeId != 0 &&
                        tarId == 0 && !StringLib.isEmpty(tarModule)) {
                    return true;
                }
                return false;
            } else if (isIn(columnName, "flowId")) {
                return flowTable.getLong(rowIndex, "tarId") == 0;
            } else if (columnName.equals("percent")) {
                if (flowTable.getLong(rowIndex, "tarId") == 0) {
                    Module tarModule = CawGlobal.getModule(flowTable.getValueStr(rowIndex, "tarModule"));
                    if (tarModule != null && tarModule.getParam().containsKey("supportMultiFlowSplit")) {
                        return ConvertLib.toBoolean(tarModule.getParam().get("supportMultiFlowSplit"));
                    }
                    return false;
                }
                return false;
            } else if (columnName.equals("undoFlowBtn")) {
                if (isChangeNoteView) {
                    return false;
                }
                return flowTable.getLong(rowIndex, "tarId") != 0;
            }
        }
        return true;
    }

    /**
     * Multi-flow rows that already have a target record (tarId != 0) return false; rows in other
     * tables always return true.
     */
    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        Module module = CawGlobal.getModule(this.getModule());
        if (module != null && module.getParam().containsKey("multiFlowTable") &&
                tableName.equals(module.getParam().get("multiFlowTable"))) {
            return getEntity().getData(tableName).getLong(rowIndex, "tarId") == 0;
        }
        return true;
    }

    /**
     * Only the main table's "_rev" component gets this check; all others go to the parent.
     * NumSequence revisions must be digits and non-zero, other types uppercase A to Z. Examples:
     * "012" passes (12), "000" fails (0), "AB" passes, "Ab" fails; an empty value passes both.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if (this.getEntity() != null && component.getId().equals(this.getEntity().getMainTableName() + "_rev")) {
            boolean numSequence = ConvertLib.toString(this.getVariable("revType")).equals("NumSequence");
            String thisSeq = ConvertLib.toString(ve.getNewValue());
            char[] charArray = thisSeq.toCharArray();
            for (int i = charArray.length - 1; i >= 0; i--) {
                if (numSequence) {
                    if (charArray[i] < '0' || charArray[i] > '9') {
                        return false;
                    }
                } else {
                    if (charArray[i] < 'A' || charArray[i] > 'Z') {
                        return false;
                    }
                }
            }

            // After the digit check, a value that converts to 0, such as "00", is refused.
            if (numSequence && !StringLib.isEmpty(thisSeq)) {
                return ConvertLib.toInteger(thisSeq) != 0;
            }
            return true;
        }
        return super.validateValue(ve);
    }

    /**
     * The parent handles the event first; then the component id decides which single branch below
     * runs.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String compId = component.getId();
        if (this.getEntity() != null) {
            if (compId.equals(this.getEntity().getMainTableName() + "_rev")) {
                boolean numSequence = ConvertLib.toString(this.getVariable("revType")).equals("NumSequence");
                String thisSeq = ConvertLib.toString(vce.getNewValue());
                // A numeric revision is stored as an integer and the field is re-rendered, so
                // "007" becomes 7 on screen.
                if (numSequence && !StringLib.isEmpty(thisSeq)) {
                    this.getEntity().getMainData().setValue(1, "rev", ConvertLib.toInteger(thisSeq));
                    WebUtil.update(new String[]{this.getEntity().getMainTableName() + "_rev"});
                }
            } else if (compId.equals("multiFlowTable") && component instanceof EditTable) {
                Module module = CawGlobal.getModule(this.getModule());
                if (module != null && module.getParam().containsKey("multiFlowTable")) {
                    SqlTable multiFlowTable = getEntity().getData(ConvertLib.toString(module.getParam().get("multiFlowTable")));
                    if (multiFlowTable != null) {
                        EditTable eTable = (EditTable) component;
                        int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                        if (eTable.getCellColumnName().equals("flowId")) {
                            SqlTable lookList = eTable.getLookupResult();
                            if (lookList != null && lookList.size() > 0) {
                                multiFlowTable.setValue(rowIndex, "flowId", lookList.getValue(1, "hId"));
                                StLookupDto dto = MacUtil.genLookupDto(true, lookList, 1, "st_");
                                dto.setId(lookList.getLong(1, "hId"));
                                StLookupLib.cacheDto("coreMultiFlowModule", dto);
                                multiFlowTable.setValue(rowIndex, "tarBeId", lookList.getValue(1, "tarBeId"));
                                multiFlowTable.setValue(rowIndex, "tarModule", lookList.getValue(1, "tarModule"));
                                multiFlowTable.setValue(rowIndex, "percent", lookList.getValue(1, "percent"));
                                // tarId is reset to 0 so the newly picked flow starts without a
                                // target record, which keeps the generate button and flowId cell
                                // available.
                                multiFlowTable.setValue(rowIndex, "tarId", 0);
                            } else {
                                // An empty lookup result clears the target fields but leaves the
                                // flowId value as it was.
                                multiFlowTable.setValue(rowIndex, "tarBeId", 0);
                                multiFlowTable.setValue(rowIndex, "tarId", 0);
                                multiFlowTable.setValue(rowIndex, "tarModule", "");
                            }
                        }
                    }
                }
            } else if (compId.equals(this.getMTName() + "_tDate")) {
                this.setRateField();
            } else if (compId.equals(this.getMTName() + "_staffId")) {
                this.assginCndept(ConvertLib.toLong(vce.getNewValue()));
            } else if (compId.startsWith(this.getMTName() + "_AI")) {
                // Removing the main-table prefix gives the field name; for example "<mt>_AI1"
                // becomes "AI1", which is then checked with MacUtil.isAIField before the AI values
                // are assigned.
                String fieldName = compId.replace(this.getMTName() + "_", "");
                if (MacUtil.isAIField(fieldName)) {
                    MacBeanUtil.assignAI(this.getModule(), this.getEntity(), fieldName);
                }
            }
        }
    }

    /**
     * Set by the client's "updateModifiedStatus" command and kept on the bean across requests;
     * while true, the generate button refuses to run.
     */
    boolean frameModified = false;

    /**
     * The parent handles the event first. The command string covers the modified flag and the two
     * business-rule steps; otherwise a multi-flow table component is matched by its id.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);

        String command = ConvertLib.toString(vae.getActionCommand());
        String compId = ConvertLib.toString(vae.getComponent().getId());
        if ("updateModifiedStatus".equals(command)) {
            frameModified = ConvertLib.toBoolean(FacesUtil.getRequestParamMap().get("frameModified"));
        } else if ("triggerBsRuleAction".equals(command)) {
            triggerBsRuleAction();
        } else if ("afterBsRuleAction".equals(command)) {
            // The key is the wait action id that triggerBsRuleAction passed back to the client as
            // the "longReqKey" callback parameter.
            String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
            LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
            // No cached request means no result to show, so the action ends quietly.
            if (longReqCache == null) {
                return;
            }
            // The result is the CheckMsg list stored by the background thread; each message is
            // posted as a closable message that does not close by itself.
            List<CheckMsg> msgs = (List<CheckMsg>) longReqCache.getResult();
            if (msgs != null) {
                for (CheckMsg message : msgs) {
                    WebMessage webMessage = MessageUtil.createMessage(message);
                    webMessage.setAutoClose(false);
                    webMessage.setClosable(true);
                    MessageUtil.postMessage(webMessage);
                }
            }
        } else if ("multiFlowTable".equals(compId)) {
            Module module = CawGlobal.getModule(this.getModule());
            if (module != null && module.getParam().containsKey("multiFlowTable")) {
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                SqlTable multiFlowTable = getEntity().getData(module.getParam().get("multiFlowTable"));
                // Generation posts to the genMultiFlow endpoint for this module and record id,
                // with the row's itemNo as a query parameter.
                if (eTable.getActionCommand().equals("manualBtn")) {
                    // A successful call re-reads the record, which would replace unsaved edits, so
                    // pending frame changes stop it with the "unsaveInfo" message.
                    if (frameModified) {
                        WebUtil.showMessage(CawGlobal.getMess("unsaveInfo"));
                        return;
                    }
                    String path = "erp/multiFlow/genMultiFlow/" + this.getModule() + "/" + this.getEntity().getMainData().getLong(1, "id");
                    RestfulWs ws = WsFactory.createWS(path, WsType.post);
                    ws.addQueryParam("itemNo", multiFlowTable.getValueStr(rowIndex, "itemNo"));
                    HttpResponse response = ws.sendRequest();
                    WebUtil.showMessageInfo(response, "saveSuccess", "saveFail");
                    // On success the record is re-read and the main view re-rendered so the new
                    // target id appears in the row.
                    if (WsFactory.isResponseOK(response)) {
                        this.getModuleController().readRecord(this.getModuleController().getId());
                        WebUtil.update(new String[]{"mainView"});
                    }
                } else if (eTable.getActionCommand().equals("undoFlowBtn")) {
                    String path = "erp/multiFlow/undoMultiFlow/"
                            + this.getModule()
                            + "/" + this.getEntity().getMainData().getLong(1, "id")
                            + "/" + multiFlowTable.getValueStr(rowIndex, "tarModule")
                            + "/" + multiFlowTable.getLong(rowIndex, "tarId");
                    RestfulWs ws = WsFactory.createWS(path, WsType.put);
                    HttpResponse response = ws.sendRequest();
                    WebUtil.showMessageInfo(response, "ce01_core.undoSuccess", "ce01_core.undoFailed");
                    if (WsFactory.isResponseOK(response)) {
                        this.getModuleController().readRecord(this.getModuleController().getId());
                        WebUtil.update(new String[]{"mainView"});
                    }
                }
            }
        }
    }

    /**
     * Adds nothing to the parent's dialog handling.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
    }

    /**
     * Recomputes view variables from settings and the current record; it runs after every create,
     * every read with a true status, and every refresh.
     */
    protected void prepareForData() {
        resetVoidButtonStatus();
        // Single quotes in the module name are doubled so it fits inside the SQL literal; "a'b"
        // becomes "a''b".
        String cond = "beId = " + this.getBeId() + " and moduleType = '" + this.getModule().replace("'", "''") + "'";
        SqlTable versionsetting = ErpQueryUtil.searchDataByCond("versionsetting", cond);
        // The first versionsetting row decides: manualUpdate false disables the revision field.
        // With no row, revision stays disabled and NumSequence is assumed, which validateValue and
        // valueChange then use.
        if (versionsetting != null && versionsetting.size() > 0) {
            this.setVariable("revDisabled", !versionsetting.getBoolean(1, "manualUpdate"));
            this.setVariable("revType", versionsetting.getString(1, "sequenceType"));
        } else {
            this.setVariable("revDisabled", true);
            this.setVariable("revType", "NumSequence");
        }
        this.setVariable("enableVirDept", VirDeptUtil.enableVirDept(this.getBeId()));
        this.setVariable("enableMultiFlow", MacUtil.isBePluginSettingEnabled(this.getBeId(), "enableMultiFlow"));
        this.setVariable("enableGpCo", MacUtil.isEnabledGroupCo(this.getBeId()));
        // When group-company mode is off, or the module's record has no flag, the business entity's
        // default decides loadGpCoData. Otherwise the value comes from the record.
        if (!ConvertLib.toBoolean(this.getVariable("enableGpCo")) || !this.getMainData().isFieldExist("loadGpCoData")) {
            this.setVariable("loadGpCoData", MacUtil.isDefaultLoadGroupCo(this.getBeId()));
        } else {
            this.setVariable("loadGpCoData", this.getMainData().getBoolean(1, "loadGpCoData"));
        }

        // fromSrcModule is true only when the record names a non-empty source module;
        // isMidMultiFlowTran stays false if the module has no multi-flow table.
        if (this.getMainData().isFieldExist("multiFlowSrcModule")) {
            this.setVariable("multiFlowSrcModule", this.getMainData().getValueStr(1, "multiFlowSrcModule"));
            this.setVariable("fromSrcModule", !StringLib.isEmpty(this.getMainData().getValueStr(1, "multiFlowSrcModule")));
            boolean isMidMultiFlowTran = false;
            Module module = CawGlobal.getModule(this.getModule());
            if (module != null && module.getParam().containsKey("multiFlowTable")) {
                SqlTable flowTable = getEntity().getData(module.getParam().get("multiFlowTable"));
                isMidMultiFlowTran = MacUtil.isMidMultiFlowTran(this.getMainData(), flowTable);
            }
            this.setVariable("isMidMultiFlowTran", isMidMultiFlowTran);
        }

        boolean isAnyAICodeVisible = false;
        //handle AI Code field display
        if (this.getBeId() != 0) {
            Map<Integer, Boolean> visibleMap = MacBeanUtil.getIfAICodeVisible(this.getBeId());
            for (Map.Entry<Integer, Boolean> entry : visibleMap.entrySet()) {
                Integer aiCode = entry.getKey();
                Boolean show = entry.getValue();
                if (show)
                    isAnyAICodeVisible = true;
                this.setVariable("aiCode_" + aiCode + "_visible", show);
            }
        }
        this.setVariable("aiCodeAreaVisible", isAnyAICodeVisible);

        // When the variable is set, the invoice amount is recalculated through the controller's
        // calcDelegate; anything that is not an ICalcDelegate is ignored.
        if (ConvertLib.toBoolean(this.getVariable("reCalcAfterDraftTemplate"))) {
            Serializable calcImpl = this.controller.getVariable("calcDelegate");
            if (calcImpl != null && calcImpl instanceof ICalcDelegate) {
                ((ICalcDelegate) calcImpl).calc_invamt();
            }
        }
    }

    /**
     * Stores the negation of isViewStatus as viewStatus, plus the amount decimals from the
     * delegate.
     */
    private void initErpModule() {
        this.setVariable("viewStatus", !isViewStatus(getBeId()));
        this.setVariable("amtDecimal", getAmtDecimal());
    }

    /**
     * The result comes from MacWebUtil.checkViewStatus for this bean's own business entity and
     * module.
     */
    public boolean isViewStatus(Long beId) {
        return MacWebUtil.checkViewStatus(getBeId(), this.getModule());
    }

    /**
     * Editable table models are kept by the delegate, not by the parent bean.
     */
    @Override
    public Map<String, EditTableModel> getEditTableModels() {
        return getModuleDelegate().getEditTableModels();
    }

    /**
     * Variable storage is redirected to the delegate, so every getVariable and setVariable in this
     * bean uses the same store.
     */
    @Override
    public void setVariable(String key, Serializable value) {
        getModuleDelegate().setVariable(key, value);
    }

    @Override
    public Serializable getVariable(String key) {
        return getModuleDelegate().getVariable(key);
    }


    @Override
    public String getFTName() {
        return getModuleDelegate().getFTName();
    }

    public SqlTable getMainFooter() {
        return getModuleDelegate().getMainFooter();
    }

    public String getMainFooterId() {
        return getModuleDelegate().getMainFooterId();
    }

    /**
     * True when MacWebUtil finds data in the main footer table with the id given by
     * getMainFooterId.
     */
    public boolean hasTableData() {
        return MacWebUtil.hasTableData(this.getMainFooter(), this.getMainFooterId());
    }

    /**
     * This and the next three askClear methods only forward the change type to the matching
     * MacWebUtil prompt.
     */
    public void askClearTableData(String changeType) {
        MacWebUtil.askClearTableData(changeType);
    }

    public void askClearTableExceptPro(String changeType) {
        MacWebUtil.askClearTableExceptPro(changeType);
    }

    public void askClearUnmatchCusData(String changeType) {
        MacWebUtil.askClearUnmatchCusData(changeType);
    }

    public void askClearUnmatchVenData(String changeType) {
        MacWebUtil.askClearUnmatchVenData(changeType);
    }

    /**
     * Batch-generation state for the page, read and written only through the accessors below.
     */
    int curCount = 0;
    long genId = 0;
    boolean batchGenFlag = false;

    public int getCurCount() {
        return curCount;
    }

    public void setCurCount(int curCount) {
        this.curCount = curCount;
    }

    public long getGenId() {
        return genId;
    }

    public void setGenId(long genId) {
        this.genId = genId;
    }

    public boolean getBatchGenFlag() {
        return batchGenFlag;
    }

    public void setBatchGenFlag(boolean status) {
        this.batchGenFlag = status;
    }

    /**
     * The batch model is the edit table model of the footer table named by getFTName.
     */
    public EditTableModel getBatchGenModel() {
        return getTableModel(getFTName());
    }

    @Override
    public boolean isNewRecord() {
        return getModuleDelegate().isNewRecord();
    }

    @Override
    public String getMenuCode() {
        return getModuleDelegate().getMenuCode();
    }

    public String getModule() {
        return getModuleDelegate().getModule();
    }

    @Override
    public long getBeId() {
        return getModuleDelegate().getBeId();
    }

    public String getMTName() {
        return getModuleDelegate().getMTName();
    }

    public int getAmtDecimal() {
        return getModuleDelegate().getAmtDecimal();
    }

    @Override
    public Long getDomCurId() {
        return getModuleDelegate().getDomCurId();
    }

    /**
     * Called once a currency is assigned; refreshes rate, symbol, summary and the currency field
     * through assign_cur.
     */
    @Override
    public void afterAssignCur() {
        assign_cur();
    }

    public Long getCoaSetId() {
        return getModuleDelegate().getCoaSetId();
    }

    @Override
    public boolean getFlag(String flagName) {
        return getModuleDelegate().getFlag(flagName);
    }

    @Override
    public boolean isIn(String name, String... keys) {
        return getModuleDelegate().isIn(name, keys);
    }

    @Override
    public long getDefBeId() {
        return getModuleDelegate().getDefBeId();
    }

    public long getFMDefBeId() {
        return getModuleDelegate().getFMDefBeId();
    }

    public void refreshAccTable(SqlTable accTable) {
        MacBeanUtil.refreshAccTable(accTable);
    }

    @Override
    public StLookupDto getLookupDto(UIComponent component, Object key) {
        // The lookup type comes from the component, and the key is converted to a Long before the
        // delegate is asked.
        return getModuleDelegate().getLookupDto(MacWebUtil.getLookupType(component), ConvertLib.toLong(key));
    }

    @Override
    public boolean containsDtoKey(String lookupType, Long id) {
        return getModuleDelegate().containsDtoKey(lookupType, id);
    }

    @Override
    public StLookupDto getLookupDto(String lookupType, Long key) {
        return getModuleDelegate().getLookupDto(lookupType, key);
    }

    @Override
    public void setLookupShow(String lookupType, StLookupDto dto) {
        getModuleDelegate().setLookupShow(lookupType, dto);
    }

    /**
     * The shorter setLookupShow overloads fill trailing arguments with "" and null before reaching
     * the delegate's six-argument form.
     */
    @Override
    public void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex) {
        getModuleDelegate().setLookupShow(isFooter, lookupType, dataTable, dataIndex, "");
    }

    @Override
    public void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex, String dataField) {
        getModuleDelegate().setLookupShow(isFooter, lookupType, dataTable, dataIndex, dataField, null);
    }

    @Override
    public void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex, String prefix, String[] suffixs) {
        getModuleDelegate().setLookupShow(isFooter, lookupType, dataTable, dataIndex, prefix, suffixs);
    }

    /**
     * Business entity-aware variant: passes this bean's business entity id along with the lookup
     * type.
     */
    public void setlookupParameter(StParameter stParam, String lookupType) {
        MacBeanUtil.setlookupParameter(stParam, lookupType, this.getBeId());
    }

    public void setlookupParameter(StParameter stParam, String... paraList) {
        MacBeanUtil.setlookupParameter(stParam, paraList);
    }

    /**
     * Order matters: the rate is derived first, then the currency symbol and summary, and finally
     * the currency component is re-rendered.
     */
    public void assign_cur() {
        this.setRateField();
        this.setCurSym();
        this.updateSummaryUI();
        WebUtil.update(new String[]{this.getMTName() + "_curId"});
    }

    public void setCurSym() {
        MacWebUtil.setCurSym(this.getMainData().getLong(1, "curId"));
    }

    /**
     * Empty hook; subclasses re-render their totals here after a currency change.
     */
    public void updateSummaryUI() {

    }

    /**
     * Defaults use curId and tDate, write the "rate" field, and target the "<mt>_rate" component.
     */
    public void setRateField() {
        setRateField("curId", "tDate");
    }

    public void setRateField(String curFieldName, String dateField) {
        this.setRateField(curFieldName, "rate", this.getMTName() + "_rate", dateField);
    }

    public void setRateField(String curFieldName, String rateFieldName, String rateFieldId, String dateField) {
        MacBeanUtil.setRateField(this.getMainData(), this.getDomCurId(), curFieldName, rateFieldName, rateFieldId, dateField);
    }

    /**
     * Decides whether the "<mt>_rate" field may be edited, from the business entity and the header
     * currency.
     */
    public void enableRateField() {
        enableRateField("curId", this.getMTName() + "_rate");
    }

    public void enableRateField(String curFieldName, String rateFieldId) {
        MacBeanUtil.enableRateField(this.getBeId(), this.getMainData(), curFieldName, rateFieldId);
    }

    public void loadBjmFromAccId(SqlTable footerTable, String footerId, int rowIndex, String accIdFieldName, String bjmFieldName, String tDate) {
        MacBeanUtil.loadBjmFromAccId(footerTable, footerId, rowIndex, accIdFieldName, bjmFieldName, tDate);
    }

    /**
     * Returns at once when the row already has an account or its bjm text is empty; for example
     * accId 12 is never replaced from bjm.
     */
    public void loadAccIdFromBjm(SqlTable footerTable, String footerId, int rowIndex, String accIdFieldName, String bjmFieldName, Long coaSetId, List<FormatCond> addBjmtCondList, long beId) {
        if (footerTable.getLong(rowIndex, accIdFieldName) != 0L || StringLib.isEmpty(footerTable.getString(rowIndex, bjmFieldName))) {
            return;
        }
        MacBeanUtil.loadAccIdFromBjm(footerTable, footerId, rowIndex, accIdFieldName, bjmFieldName, coaSetId, addBjmtCondList, beId);
    }

    public void loadAcctCondFromBjm(StParameter stParam, String bjmDesc, Long coaSetId, long beId) {
        MacBeanUtil.loadAcctCondFromBjm(stParam, bjmDesc, coaSetId, beId);
    }

    public void loadBjmCondFromAcct(StParameter stParam, Long accId) {
        MacBeanUtil.loadBjmCondFromAcct(stParam, accId);
    }

    public void loadBjmFromDialog(CawDialog dialog, SqlTable footer, String tableId, int rowIndex, String fieldName) {
        MacWebUtil.loadBjmFromDialog(dialog, footer, tableId, rowIndex, fieldName);
    }

    public List<Integer> loadAcctIdFromDialog(CawDialog dialog, SqlTable footer, String tableId, int rowIndex, String accFieldName) {
        return MacWebUtil.loadAcctIdFromDialog(dialog, footer, tableId, rowIndex, accFieldName);
    }

    public List<Integer> loadAcctIdFromDialog(CawDialog dialog, SqlTable footer, String tableId, int rowIndex, String accFieldName, String accDescFieldName) {
        return MacWebUtil.loadAcctIdFromDialog(dialog, footer, tableId, rowIndex, accFieldName, accDescFieldName);
    }

    /**
     * Fills the default staff into the main record and its "<mt>_" components.
     */
    public void assginDefStaff() {
        MacBeanUtil.assginDefStaff(this.getMainData(), this.getMTName());
    }

    public void enableStaffField() {
        MacBeanUtil.enableStaffField(this.getMTName());
    }

    public void assginStaff(long staffId) {
        MacBeanUtil.assginStaff(this.getMainData(), this.getMTName(), staffId);
    }

    public void assignStaff(SqlTable myTable, String staffName) {
        MacBeanUtil.assignStaff(this.getMainData(), this.getMTName(), myTable, staffName);
    }

    /**
     * Kept for older callers; it does the same as assginStaff.
     */
    @Deprecated
    public void assginCndept(long staffId) {
        assginStaff(staffId);
    }

    /**
     * Uses "staff" and "cnDept" as the default lookup types for the staff and department columns.
     */
    @Deprecated
    public void assignStaff(SqlTable myTable, String staffName, String deptName) {
        this.assignStaff(myTable, staffName, "staff", deptName, "cnDept");
    }

    @Deprecated
    public void assignStaff(SqlTable myTable, String staffName, String staffLookup, String deptName, String deptLookup) {
        MacBeanUtil.assignStaff(this.getMainData(), myTable, staffName, staffLookup, deptName, deptLookup);
    }

    /**
     * Recomputes the void button state from view data and the main record.
     */
    public void resetVoidButtonStatus() {
        MacWebUtil.resetVoidButtonStatus(this.getViewData(), this.getMainData());
    }

    public boolean getRemarkRendered(String tableName, String columnName) {
        return MacWebUtil.isRemarkRendered(this.getBeId(), this.getMenuCode(), tableName, columnName);
    }

    /**
     * Uses this bean's business entity; the two-argument form accepts another one.
     */
    public SqlTable removeRecordWithoutAccessRight(SqlTable inTable) {
        return removeRecordWithoutAccessRight(this.getBeId(), inTable);
    }

    public SqlTable removeRecordWithoutAccessRight(long beId, SqlTable inTable) {
        return MacBeanUtil.removeRecordWithoutAccessRight(beId, inTable);
    }

    /**
     * Lock date first, then completed flags.
     */
    public void updateToolbarStatus(ModuleAction action) {
        chkLockDate(action);
        updateCompleted(action);
    }

    /**
     * Only modules with a cached closed setting are affected. A saveAs copy, or a read whose main
     * record has id 0, is reset to uncompleted: header completed 0, completedDate empty, and every
     * main footer row completed 0.
     */
    public void updateCompleted(ModuleAction action) {
        ClosedSetting setting = (ClosedSetting) CawCache.getObject("erp_closedSetting", this.getModule());
        if (setting != null) {
            String actionName = action.getActionType().name();
            if (getMainData() != null && getMainData().isFieldExist("completed") &&
                    (actionName.equals("saveAs") || (actionName.equals("read") && getMainData().getLong(1, "id") == 0))) {
                getMainData().setValue(1, "completed", 0);
                if (getMainData().isFieldExist("completedDate"))
                    getMainData().setValue(1, "completedDate", DateLib.getEmptyTime());
                if (getMainFooter() != null && getMainFooter().isFieldExist("completed")) {
                    // Footer rows are numbered from 1 to size inclusive.
                    for (int i = 1; i <= getMainFooter().size(); i++) {
                        getMainFooter().setValue(i, "completed", 0);
                    }
                }
            }
        }
    }

    /**
     * The lock state is derived from the business entity, module and main record; the action
     * argument is not consulted.
     */
    public void chkLockDate(ModuleAction action) {
        MacBeanUtil.chkLockDate(this.getBeId(), this.getModule(), this.getMainData());
    }

    /**
     * Empty and deprecated; callers get no effect.
     */
    @Deprecated
    public void appendLockDateFields(SqlEntity moduleEntity) {

    }

    public boolean isBeSeparate() {
        return MacUtil.isBESeparate(this.getModule());
    }

    /**
     * Shown only when the toolbar's print action is visible and the variable named by reportAction
     * is not true; for example, if that variable is true the action is hidden.
     */
    public boolean renderedReportAction(String reportAction) {
        boolean rendered = false;
        ToolbarStatus ts = (ToolbarStatus) this.getVariable("ToolbarStatus");
        if (ts != null && ts.getPrint().isVisible()) {
            rendered = !ConvertLib.toBoolean(this.getVariable(reportAction));
        }
        return rendered;
    }

    /**
     * The template id comes from the first registered ApproveListener view, or is 0 when none is
     * registered.
     */
    public void updateWfptlInfo(ModuleAction action) {
        ViewListener[] views = controller.getViewListener("com.zaldator.bean.listener.ApproveListener");
        if (views != null && views.length > 0) {
            ApproveListener apvListener = (ApproveListener) views[0];
            controller.setVariable("wfTpltId", apvListener.getWfTpltId());
        } else
            controller.setVariable("wfTpltId", 0);
    }

    /**
     * Empty two-argument hook; the three-argument form does the work.
     */
    public void handlerDraftTemplate(SqlEntity entity, List<CheckMsg> allMsg) {

    }

    /**
     * Draft or template data is aligned with current settings: an unset staff, or any staff when
     * staff editing is off, is replaced by the default, and header and footer rates are
     * recalculated.
     */
    public void handlerDraftTemplate(SqlEntity entity, List<CheckMsg> allMsg, boolean isTemplate) {
        SqlTable mainData = entity.getMainData();
        if (mainData.isFieldExist("staffId")) {
            if (mainData.getLong(1, "staffId") <= 0 || !MacUtil.isEditStaff()) {
                mainData.setValue(1, "staffId", 0L);
                MacBeanUtil.assginDefStaff(mainData, this.getMTName());
            }

        }
        // The header rate is recalculated only when curId, rate and tDate all exist.
        if (mainData.isFieldExist("curId") && mainData.isFieldExist("rate") && mainData.isFieldExist("tDate")) {
            MacBeanUtil.setRateField(mainData, this.getDomCurId(), "curId", "rate", this.getMTName() + "_rate", "tDate");
        }

        // Each non-empty sub table with curId and rate has every row's rate recalculated, with
        // chequeDate as the row's date field.
        for (SqlTable subData : entity.getSubDatas().values()) {
            if (subData != null && subData.size() > 0 && subData.isFieldExist("curId") && subData.isFieldExist("rate")) {
                for (int i = 1; i <= subData.size(); i++) {
                    MacBeanUtil.setFooterRateField(mainData, subData, this.getDomCurId(), "curId", "rate", "chequeDate", i);
                }
            }
        }
    }

    /**
     * A veto from the parent is returned as is. Otherwise the default staff is forced when default
     * staff is in use with a non-zero id, on saveAs, or on save of an existing record whose code
     * no longer equals oldPrimaryKey. Example: id 15, oldPrimaryKey "A001", code "A002" gives the
     * default staff.
     */
    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        boolean ok = super.beforeSaveAction(action);
        if (!ok) {
            return ok;
        }
        SqlTable mainData = getMainData();
        if (mainData.isFieldExist("staffId")) {
            if (MacUtil.isUseDefStaff() && MacUtil.getDefStaffId() != 0) {
                if (action.getActionType().equals(ModuleAction.ActionType.saveAs) ||
                        (action.getActionType().equals(ModuleAction.ActionType.save) &&
                                mainData.getLong(1, "id") > 0 &&
                                !ConvertLib.toString(getVariable("oldPrimaryKey")).equals(mainData.getValueStr(1, "code")))) {
                    mainData.setValue(1, "staffId", MacUtil.getDefStaffId());
                }
            }
        }
        return true;
    }

    /**
     * Limits a lookup to the flows linked to this record through the multi-flow service, as an
     * "hId in (...)" condition.
     */
    public void addFlowIdFlowHistoryCond(StParameter param) {
        MultiFlowLocal multiFlowEJB = MacEJBLib.getMultiFlowEJB();
        SqlTable multiFlowLink = multiFlowEJB.getMultiFlowLink(this.getBeId(), this.getModule(), this.getEntity());
        if (multiFlowLink != null && multiFlowLink.size() > 0) {
            String idList = "";
            // Iterating the table yields row indexes starting at 1, so a comma goes before every
            // id after the first; rows with ids 7, 9 and 11 give "7,9,11".
            for (int i : multiFlowLink) {
                if (i > 1) {
                    idList += ",";
                }
                idList += multiFlowLink.getLong(i, "multiFlowFlowId");
            }

            if (idList.length() > 0) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("hId", "in", idList));
            }
        }
    }

    /**
     * Check if Entity is open from BPM
     *
     * @return boolean indicating the status
     */
    public static boolean isOpenFromBpm() {
        // fromType is compared without regard to case; a missing parameter map or value means
        // false.
        Map<String, String> params = FacesUtil.getRequestParamMap();
        if (params != null && "bpm".equalsIgnoreCase(params.get("fromType"))) {
            return true;
        }
        return false;
    }

    /**
     * Transient, so it is not serialized with the bean; it holds the latest rule-check thread, and
     * a new check interrupts any that is still running.
     */
    private transient Thread bsRuleWaitThread = null;

    /**
     * Check business rule wait action
     */
    public void checkBsRuleWaitAction() {
        // Only sends an interrupt; it does not wait for the old thread to finish.
        if (bsRuleWaitThread != null && bsRuleWaitThread.isAlive()) {
            bsRuleWaitThread.interrupt();
        }
    }

    /**
     * Trigger business rule action
     */
    public void triggerBsRuleAction() {
        // The business entity, module and entity are read here on the request thread and captured
        // in locals that the runnable uses.
        long beId = getBeId();
        String moduleName = getModule();
        SqlEntity myEntity = getEntity();

        checkBsRuleWaitAction();

        // The wait action's id serves as the long-request key: the thread stores its result under
        // it, and the client gets it back as "longReqKey" for the afterBsRuleAction step.
        final WaitAction waitAction = FacesUtil.getAssistant()
                .registerWaitAction("triggerBsRuleAction");

        bsRuleWaitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LongRequestLib.putResult(waitAction.getId(),
                        BsRuleUtil.triggerBsRuleCheckMsg(beId, moduleName, myEntity));
            }
        });
        bsRuleWaitThread.start();
        FacesUtil.getAssistant().addCallbackParam("longReqKey", waitAction.getId());
    }

    /**
     * Converts the edit table's partially updated row ids into row indexes and runs the UDF update
     * once, for the virtual table derived from refTableName and the given column, flagged as
     * changed in the web view.
     */
    protected void runUdfUpdateVirTable(String refTableName, EditTable eTable, String columnName) {
        List<ValueChangeDto> dtoList = new ArrayList<>();
        List<String> updateList = eTable.getPartialUpdateList();
        List<Integer> rowList = new ArrayList<>();
        for (String rowId : updateList) {
            rowList.add(eTable.getModel().getRowIndex(rowId));
        }

        ValueChangeDto dto = new ValueChangeDto();
        String virTableName = UdfUpdateVirUtil.getUdfUdpateVirTableName(refTableName);
        dto.setTableName(virTableName);
        dto.setColumnName(columnName);
        dto.setRowList(rowList);
        dto.setChangeInWeb(true);
        dtoList.add(dto);
        UdfLogicUtil.runUdfUpdate(dtoList, getModuleController());
    }
}
