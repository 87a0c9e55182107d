/*
 * Drives a finance entry screen: it sets up view variables when a record is created, read or
 * refreshed, checks that the business entity's finance and source settings exist, and keeps footer
 * amounts in line with the header exchange rate. Lifecycle hooks call prepareData, which publishes
 * flags such as revision mode, the footer table name and AI-code visibility as view variables;
 * later handlers read these back, chiefly mainFooterName through getFTName. Edits to the record
 * code are checked for duplicate serial numbers, and account lookups in the footer can fill
 * several rows by passing accList from valueChange on to dialogCallback.
 */
package com.zaldator.erp.ac.bean.view.listener;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleData;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ModuleFuncRight;
import com.zaldator.erp.ac.bean.query.ArQueryUtil;
import com.zaldator.erp.ac.bean.view.util.FinanceWebUtil;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAcc;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

public class FinanceListener extends MacModuleRecordViewListener {

    /**
     * Account ids returned by MacBeanUtil.getAccountList when an accId cell changes;
     * dialogCallback later passes them to assignAccount from the row after the edited one and
     * stores whatever list that call returns.
     */
    List<Long> accList = new ArrayList<>();

    private transient Thread waitThread = null;

    /**
     * Runs the base initialisation first, then sets the lookup types that MacBeanUtil uses when it
     * assigns a customer or vendor.
     */
    @Override
    protected void initialized() {
        super.initialized();
        MacBeanUtil.initAssignVariable();
        setVariable("assginCusLookupType", "approvedSalesCus");
        setVariable("assginVenLookupType", "approvedSalesVen");
    }

    /**
     * Order matters: viewStatus and amtDecimal are set and prepareData runs before the defaults go
     * into the new record. tDate is set only when the entity has finance settings. With
     * dateSetting "lastInput" it takes the tDate of the most recently modified record of the same
     * module and entity; in every other case, or when no such record exists, it takes the current
     * date.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        initErpModule();
        prepareData(action);

        if (getMainData() != null) {
            SqlTable financeFile = FinanceUtil.getFinanceSettingData(getBeId());
            if (!MacSqlTableLib.isEmptyTable(financeFile)) {
                Date tranDate = null;
                if (financeFile.getString(1, "dateSetting").equals("lastInput")) {
                    // The query is limited to one row, and sorting by lastModifyDate descending
                    // makes that row the latest edit.
                    SqlTable result = ErpQueryUtil.searchDataByCond(getMTName(), "ce01Module = '" + getModule() + "' and beId = "
                            +  getBeId() + " order by lastModifyDate desc", 1);
                    if (result != null && result.size() > 0) {
                        tranDate = (Date) result.getValue(1, "tDate");
                    }
                }
                if (tranDate == null) {
                    tranDate = DateLib.getCurDate();
                }
                getMainData().setValue(1, "tDate", tranDate);
            }

            MacBeanUtil.assginDefStaff(getMainData(), getMTName());

        }
    }

    /**
     * Rebuilds the screen state only when the action carries a true status parameter; a missing
     * parameter counts as false, so nothing is reinitialised.
     */
    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        if (ConvertLib.toBoolean(action.getDataOrDefault(ModuleAction.ActionParam.status, false))) {
            initErpModule();
            prepareData(action);
        }
    }

    /**
     * A refresh reruns prepareData but does not recompute viewStatus or amtDecimal.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        prepareData(action);
    }

    /**
     * Publishes the per-record view variables that the page and the handlers below rely on,
     * including mainFooterName, which getFTName reads.
     */
    private void prepareData(ModuleAction action) {
        resetVoidButtonStatus();

        setVariable("enableVirDept", VirDeptUtil.enableVirDept(getBeId()));

        MacBeanUtil.chkLockDate(getBeId(), getModule(), getMainData());

        FinanceWebUtil.initFinanceModule(getBeId(), getModule(), getMainData(), getEntity());

        // Single quotes in the module name are doubled so the value stays one SQL string literal.
        String cond = "beId = " + getBeId() + " and moduleType = '" + getModule().replace("'", "''") + "'";
        SqlTable versionsetting = ErpQueryUtil.searchDataByCond("versionsetting", cond);
        // With no versionsetting row, the revision field is disabled and the sequence type
        // defaults to NumSequence.
        if (versionsetting != null && versionsetting.size() > 0) {
            setVariable("revDisabled", !versionsetting.getBoolean(1, "manualUpdate"));
            setVariable("revType", versionsetting.getString(1, "sequenceType"));
        } else {
            setVariable("revDisabled", true);
            setVariable("revType", "NumSequence");
        }

        Module module = CawGlobal.getModule(getModule());
        if (module != null && module.getParam().containsKey("mainFooter")) {
            setVariable("mainFooterName", (Serializable) module.getParam().get("mainFooter"));
        }

        // Publishes one aiCode_<n>_visible flag for each code in the map; aiCodeAreaVisible
        // becomes true if at least one is visible. With beId 0 no flags are set and the area stays
        // hidden.
        boolean isAnyAICodeVisible = false;
        if (getBeId() != 0L) {
            Map<Integer, Boolean> visibleMap = MacBeanUtil.getIfAICodeVisible(getBeId());
            for (Map.Entry<Integer, Boolean> entry : visibleMap.entrySet()) {
                Integer aiCode = entry.getKey();
                Boolean show = entry.getValue();
                if (show) {
                    isAnyAICodeVisible = true;
                }
                setVariable("aiCode_" + aiCode + "_visible", show);
            }
        }
        setVariable("aiCodeAreaVisible", isAnyAICodeVisible);

        MacBeanUtil.refreshAccTable(getMainFooter());

    }

    /**
     * Returns true only when the needed configuration exists. Each missing setting posts an HTML
     * message whose link opens the matching setup frame, so both messages can appear at once.
     * Double quotes in the JSON parameters become single quotes so they fit inside the
     * double-quoted onclick attribute; for example {"beId":5} becomes {'beId':5}.
     */
    public boolean isViewStatus(Long beId, String moduleName) {
        boolean status = true;
        // A missing finance setting only blocks modules that use a business entity and whose menu
        // entry grants the SAVE_NEW function.
        if (FinanceUtil.getFinanceSetting(beId) == null) {
            Module module = CawGlobal.getModule(moduleName);
            MenuItemConfig mic = CawGlobal.getNavMenu(moduleName);
            if (module != null && module.isUseBe()
                    && mic != null && mic.getFuncs().contains(ModuleFuncRight.SAVE_NEW.getValue())) {
                Map<String, Object> params = new HashMap<>();
                params.put("beId", beId);
                params.put("postingModuleName", moduleName);
                String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", "<a onclick=\"top.myApp.openFrame('financeFile'," +
                        JSONObject.toJSONString(params).replace("\"", "'") + ")\">[" + CawGlobal.getMess("ce01_ac.financeSetting") + "]</a>");
                MessageUtil.postHtmlMessage(message, false, true);
                status = false;
            }
        }

        // The source-setting check applies to modules that have a business-flow accounting
        // definition or a udfType parameter equal to "finance".
        BsFlowAcc flow = BsFlowAccUtil.getBsFlowAcc(moduleName);
        Module m = CawGlobal.getModule(moduleName);
        if (flow != null || (m != null && m.getParam().containsKey("udfType")
                && m.getParam().get("udfType").equals("finance"))) {
            SqlTable srcSetting = FinanceUtil.getBsFlowSrcSetting(beId, moduleName);
            if (srcSetting == null || srcSetting.size() == 0) {
                Map<String, Object> params = new HashMap<>();
                params.put("beId", beId);
                params.put("postingModuleName", moduleName);
                String message = CawGlobal.getMess("ce01_core.confNotSet")
                        .replace("%module%", "<a onclick=\"top.myApp.openFrame('bsFlowAccSource'," +
                                JSONObject.toJSONString(params).replace("\"", "'") + ")\">[" +
                                CawGlobal.getMess("ce01_ac.bsFlowAccSource") + "]</a>");
                MessageUtil.postHtmlMessage(message, false, true);
                status = false;
            }
        }

        return status;
    }

    /**
     * viewStatus holds the negation, so it is true when a required setting is missing.
     */
    private void initErpModule() {
        setVariable("viewStatus", !isViewStatus(getBeId(), getModule()));
        setVariable("amtDecimal", getAmtDecimal());
    }

    /**
     * Applies the generic void-button rules to the current view data first and then the
     * finance-specific ones for this module.
     */
    public void resetVoidButtonStatus() {
        MacWebUtil.resetVoidButtonStatus((ModuleData) getVariable("com.zaldator.web.viewData"), getMainData());
        FinanceWebUtil.financeVoidButtonStatus(getMainData(), getModule());
    }

    /**
     * Returns the first table from ArQueryUtil.getDuplicateCode for this entity, module and code,
     * or null when there is none. The current record id is passed as sTranId and uId is always 0.
     */
    private SqlTable getSerialNoDuplicateInfo(String code) {
        long beId = getBeId();
        long uId = 0L;
        long sTranId = getMainData().getLong(1, "id");
        String module = this.getModule();
        if (FinanceUtil.checkPostingModule(beId, module)
                || MacUtil.isIn(module, new String[]{"jl", "extjl"})) {
            sTranId = getMainData().getLong(1, "id");
        }
        List<SqlTable> myTables = ArQueryUtil.getDuplicateCode(beId, uId, sTranId, module, code);
        if (myTables != null && myTables.size() > 0) {
            return myTables.get(0);
        }
        return null;
    }

    /**
     * Builds the duplicate-serial warning. The second message variant is used when the other
     * record was batch-generated and has no summary journal (sumJLId 0). %moduleName% becomes the
     * localised name of the duplicate's module. The result is an empty string when there is no
     * info or the module column is empty.
     */
    private String checkAccountDuplicateCode(SqlTable duplicateInfo) {
        if (duplicateInfo != null && duplicateInfo.size() > 0) {
            String duplicateModule = duplicateInfo.getString(1, "ce01Module");
            if (!StringLib.isEmpty(duplicateModule)) {
                String retMessage = CawGlobal.getMess("ce01_ac.openDuplicateSerialNoRecord");
                if (duplicateInfo.getBoolean(1, "batchGen")
                        && duplicateInfo.getLong(1, "sumJLId") == 0L) {
                    retMessage = CawGlobal.getMess("ce01_ac.openDuplicateSerialNoRecord2");
                }
                String dupModuleMess = "";
                Module dupModule = CawGlobal.getModule(duplicateModule);
                if (dupModule != null) {
                    dupModuleMess = dupModule.getMess();
                }
                return retMessage.replace("%moduleName%", CawGlobal.getMess(dupModuleMess));
            }
        }
        return "";
    }

    /**
     * Returns the footer table name that prepareData stored, or an empty string when the module
     * defines no mainFooter parameter.
     */
    public String getFTName() {
        if (!StringLib.isEmpty(ConvertLib.toString(getVariable("mainFooterName")))) {
            return ConvertLib.toString(getVariable("mainFooterName"));
        }
        return "";
    }

    /**
     * Acts only on lookups raised from the footer table. An nGroupAcc lookup is limited to the
     * entity, and when opened from t_accId it is also narrowed by that row's accDesc. A bjm lookup
     * is narrowed by the row's accId.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        if (event.getComponentId().equals(getFTName())) {
            int index = event.getLookupAction().getRowIndex();
            if (event.getLookupAction().getLookupType().equals("nGroupAcc")) {
                MacBeanUtil.setlookupParameter(param, "nGroupAcc", getBeId());
                if (event.getLookupAction().getFrom().equals("t_accId")) {
                    MacBeanUtil.loadAcctCondFromBjm(param,
                            getMainFooter().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
                }
            } else if (event.getLookupAction().getLookupType().equals("bjm")) {
                MacBeanUtil.setlookupParameter(param, new String[]{"bjm"});
                MacBeanUtil.loadBjmCondFromAcct(param, getMainFooter().getLong(index, "accId"));
            }
        }
    }

    /**
     * Only the record code field is checked. A duplicate from the same module is accepted. A
     * batch-generated duplicate with no summary journal is rejected with a message. Any other
     * duplicate is rejected while a dialog offers to open it. If checkAccountDuplicateCode returns
     * an empty message, the value passes.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        super.validateValue(ve);
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        String id = component.getId();

        if ((getMTName() + "_code").equals(id)) {
            // Clears messages first so a warning from an earlier value does not stay on screen.
            MessageUtil.clearMessage();
            SqlTable duplicateInfo = getSerialNoDuplicateInfo(ConvertLib.toString(value));
            if (duplicateInfo != null && duplicateInfo.size() > 0) {
                String dupModule = duplicateInfo.getString(1, "ce01Module");
                if (getModule().equals(dupModule)) {
                    return true;
                }

                String warnMess = checkAccountDuplicateCode(duplicateInfo);
                if (!"".equals(warnMess)) {
                    if (duplicateInfo.getBoolean(1, "batchGen")
                            && duplicateInfo.getLong(1, "sumJLId") == 0L) {
                        MessageUtil.postMessage(warnMess, false, true);
                        return false;
                    }
                    else {
                        CawDialog dialog = new CawDialog("/view/erp/core/dialog/askIf.faces", "sameSerialCodeExists");
                        dialog.setCallback(new DialogCallback() {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public void processAction(CawDialog dialog) {
                                // Only a YES answer opens the duplicate. A batch-generated record
                                // that has a summary journal opens that journal's id instead of
                                // its own. A "jl" duplicate opens in the jl frame and any other
                                // module opens in viewJl.
                                if (DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("id", duplicateInfo.getLong(1, "id"));

                                    if (duplicateInfo.getBoolean(1, "batchGen") &&
                                            duplicateInfo.getLong(1, "sumJLId") > 0L) {
                                        params.put("id", duplicateInfo.getLong(1, "sumJLId"));
                                    }

                                    if (dupModule.equals("jl")) {
                                        WebUtil.openFrame("jl", params);
                                    } else {
                                        WebUtil.openFrame("viewJl", params);
                                    }
                                }
                            }
                        });

                        dialog.addParam("message", warnMess);
                        WebUtil.showDialog(dialog);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A change to the currency or the transaction date reloads the rate and then recomputes domAmt
     * on every footer row. Staff, AI-code and footer-cell edits go to their own branches.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        if ((getMTName() + "_curId").equals(id)) {
            MacBeanUtil.setRateField(getMainData(), getDomCurId(), "curId", "rate",
                    getMTName() + "_rate", "tDate");
            recalc_footerDomAmt();
        } else if ((getMTName() + "_tDate").equals(id)) {
            MacBeanUtil.setRateField(getMainData(), getDomCurId(), "curId", "rate",
                    getMTName() + "_rate", "tDate");
            recalc_footerDomAmt();
        } else if ((getMTName() + "_staffId").equals(component.getId())) {
            MacBeanUtil.assginStaff(getMainData(), getMTName(), (Long) vce.getNewValue());
        } else if (id.startsWith(getMTName() + "_AI")) {
            // The table prefix is stripped so the field name can be checked, for example "X_AI1"
            // becomes "AI1" when the table name is X.
            String fieldName = id.replace(getMTName() + "_", "");
            if (MacUtil.isAIField(fieldName)) {
                MacBeanUtil.assignAI(getModule(), getEntity(), fieldName);
            }
        } else if (id.equals(getFTName())) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            String columnName = eTable.getCellColumnName();
            SqlTable t = getMainFooter();
            double rate = getMainData().getDouble(1, "rate");

            // Example with a rate of 7.8 and 2 decimals: an amt of 100 gives a domAmt of 780.00,
            // and a domAmt of 780 gives an amt back of 100.00.
            if (columnName.equals("amt")) {
                t.setValue(rowIndex, "domAmt", MathLib.round(t.getDouble(rowIndex, "amt") * rate, getAmtDecimal()));
            } else if (columnName.equals("domAmt")) {
                // When the rate is zero or negative, amt is set to 0 so there is no division by
                // the rate.
                if (rate > 0) {
                    t.setValue(rowIndex, "amt", MathLib.round(t.getDouble(rowIndex, "domAmt") / rate, getAmtDecimal()));
                } else {
                    t.setValue(rowIndex, "amt", 0);
                }
            } else if (columnName.equals("accId")) {
                // A lookup can return several accounts. The list returned by getAccountList is
                // kept in accList for dialogCallback; an empty result only clears aDesc.
                SqlTable accInfo = eTable.getLookupResult();
                if (accInfo != null && accInfo.size() > 0) {
                    accList = MacBeanUtil.getAccountList(getTableModel(getFTName()), t,
                            getFTName(),
                            accInfo, eTable, rowIndex, "accId", "accDesc",
                            getBeId(), getMainData().getValueStr(1, "tDate"));
                } else {
                    t.setValue(rowIndex, "aDesc", "");
                }
            } else if (columnName.equals("accDesc")) {
                // ".." copies the previous row's account, "//" copies the first row's
                if (vce.getNewValue().equals("..")) {
                    // Rows are 1-based, so ".." on the first row changes nothing.
                    if (rowIndex > 1) {
                        t.setValue(rowIndex, "accDesc", t.getValue(rowIndex - 1, "accDesc"));
                    }
                } else if (vce.getNewValue().equals("//")) {
                    t.setValue(rowIndex, "accDesc", t.getValue(1, "accDesc"));
                }
                // Runs for every accDesc edit, including the copy shortcuts, so accId always
                // follows the final accDesc.
                MacBeanUtil.loadAccIdFromBjm(t, getFTName(), rowIndex,
                        "accId", "accDesc", getCoaSetId(), null, getBeId());
            }
        }
    }

    /**
     * Runs the base handling first, then the finance commands: void and afterVoid are handed to
     * FinanceWebUtil, viewJl opens the voucher held in the voucherId variable, and a language
     * change recomputes the void button.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("void".equals(command)) {
            FinanceWebUtil.voidButtonBehavior(waitThread, getBeId(), getModule(), getEntity());
        } else if ("afterVoid".equals(command)) {
            FinanceWebUtil.afterVoidButtonBehavior(getBeId(), getMenuCode(), getModule(), getEntity());
        } else if ("viewJl".equals(command)) {
            Map<String, Object> paras = new HashMap<>();
            paras.put("id", getVariable("voucherId"));
            WebUtil.openFrame("viewJl", paras);
        }
        else if ("langChanged".equals(command)) {
            resetVoidButtonStatus();
        }
    }

    /**
     * Handles only the tablelookup dialog, using the browseDataParam map from the module
     * controller; rowIndex is parsed from its text form. For accDesc the chosen bjm is loaded only
     * on OK, but pending accList ids are still assigned from the next row and the table is always
     * reloaded. For accId an OK result can fill several rows, and each updated row is refreshed
     * before one partial update.
     */
    @Override
    public void dialogCallback (ViewActionEvent vae){
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog)vae.getSource();
        if (dialog.getDialogName().equals("tablelookup")) {
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");

            if (params != null) {
                int rowIndex = Integer.parseInt(params.get("rowIndex").toString());
                if (params.containsKey("from")) {
                    if (params.get("from").equals(getFTName() + "_accDesc")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            MacWebUtil.loadBjmFromDialog(dialog, getMainFooter(), getFTName(), rowIndex, "accDesc");
                        }

                        if (accList != null && !accList.isEmpty()) {
                            accList = MacBeanUtil.assignAccount(getMainFooter(), getFTName(), rowIndex + 1, accList,
                                    "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
                        }

                        MacWebUtil.reloadEditTable(getFTName());

                    } else if (params.get("from").equals(getFTName() + "_accId")) {
                        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                            List<Integer> updatedRowIndexes = MacWebUtil.loadAcctIdFromDialog(dialog,
                                    getMainFooter(), getFTName(), rowIndex, "accId", "aDesc");

                            EditTable eTable = (EditTable) WebUtil.findComponent(getFTName());
                            for(int i : updatedRowIndexes) {
                                eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                            }
                            MacWebUtil.partialUpdateEditTable(eTable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the AI-code defaults for a new row of the given table.
     */
    public void footerDefault(String tableName, int rowIndex) {
         MacBeanUtil.assignAI(getModule(), getEntity(), tableName, rowIndex);
    }

    /**
     * Recomputes domAmt as amt times the header rate, rounded to the amount precision, over rows 1
     * to size inclusive, then reloads the footer so the screen shows the new values.
     */
    public void recalc_footerDomAmt() {
        SqlTable artrant = getMainFooter();
        for (int i = 1; i <= artrant.size(); i++) {
            artrant.setValue(i, "domAmt", MathLib.round(artrant.getDouble(i, "amt") * getMainData().getDouble(1, "rate"), getAmtDecimal()));
        }
        MacWebUtil.reloadEditTable(getFTName());
    }
}
