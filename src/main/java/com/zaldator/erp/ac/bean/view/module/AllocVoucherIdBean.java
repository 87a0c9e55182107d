/*
 * Runs a view where a user loads accounting vouchers for one business entity, picks a voucher rule
 * (an accDF id) for chosen rows, and sends them to the voucher EJB, which posts voucher ids and
 * journal ids back into the rows. initialized builds the entity choice, the transaction-type list,
 * the filter fields and the empty showTable. actionPerformed runs each load, assign, clear or
 * generate step on a background thread and stores its message in the long-request cache under a
 * key sent to the browser. The browser then sends the matching "after..." command, which reads
 * that message, refreshes the table or shows errors, and resets the buttons. The shared state is
 * showTable, actionCommand and the view variables tranType, tranTypeList, newAccdfId, accdfId and
 * toDate.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.FrameController;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.interfaces.local.VoucherLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacSearchUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acAllocVoucherId")
@ViewScoped
public class AllocVoucherIdBean extends MacViewBean {
    private static final long serialVersionUID = -3931256978686854702L;

    /**
     * Business entity used by every EJB call and lookup; 0 until initialized picks one from the
     * request or the default, and then forces it onto one of the listed options.
     */
    private long beId = 0;

    /**
     * Rows on screen, with the columns set in initShowTable; row indexes start at 1. Background
     * workers read and write it, so its contents change outside the request thread.
     */
    private SqlTable showTable;

    /**
     * Name of the last worker step run; while it is "loadVoucher", the accdfId footer cells are
     * read-only.
     */
    private String actionCommand = "loadTransaction";

    /**
     * Current background worker; transient, so it is not carried when the view is serialized.
     */
    private transient Thread waitThread = null;

    /**
     * The user's filter group; getModuleCondMap serializes it to JSON and loadCond turns it into
     * an SQL condition.
     */
    FilterGroupDto filterData = new FilterGroupDto();

    /**
     * Filter fields offered on screen; resetFilterFields replaces them whenever the transaction
     * type, entity or language changes.
     */
    FilterFieldData filterFields = new FilterFieldData();

    /**
     * Order matters: setTranTypeList sets tranType to "all" before resetFilterFields reads it, and
     * initShowTable must create showTable before disabledButtons checks whether it is empty.
     */
    @Override
    protected void initialized() {
        super.initialized();
        ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
        setVariable("beList", beList);
        setVariable("staffId", MacUtil.getDefStaffId());
        setVariable("toDate", DateLib.getCurDate());
        setVariable("newAccdfId", 0);
        setVariable("accdfId", 0);
        beId = getDefBeId();
        // A beId request parameter overrides the default entity.
        if (FacesUtil.getRequestParamMap().get("beId") != null) beId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("beId"));
        // If beId is not among the options, the first option is used; for example options 5 and 7
        // with a requested 9 give 5. With an empty list, beId is kept as it is.
        if (beList != null) {
            boolean match = false;
            for (BtnSelectOption comb : beList) {
                if (ConvertLib.toLong(comb.getValue()) == beId) {
                    match = true;
                    break;
                }
            }
            if (!match && beList != null && beList.size() > 0)
                beId = ConvertLib.toLong(beList.get(0).getValue());
        }
        // Sets the chosen entity as the default and on the frame, so other parts of the view use
        // the same entity.
        MacBeanUtil.setDefBeId(beId);
        if (controller instanceof FrameController) ((FrameController) controller).setBeId(ConvertLib.toLong(beId));
        initShowTable();
        setTranTypeList();
        resetFilterFields();
        disabledButtons();
    }

    /**
     * Narrows lookups. The header fields newAccdfId and accdfId only offer accDF rules for the
     * chosen module or modules. In a showTable row, the newAccdfId cell only offers rules that
     * affect that row's transaction.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        String compId = event.getComponentId();
        StParameter param = (StParameter)event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        if (MacUtil.isIn(compId, "newAccdfId", "accdfId")) {
            appendConds.add(ErpQueryUtil.simpleCond("ce01Module", "=", "accDF"));
            String module = ConvertLib.toString(getVariable("tranType"));
            // With "all", every listed module except "all" is quoted and joined; options all, X, Y
            // give "'X','Y'". If the list holds only "all", no module condition is added.
            if (module.equals("all")) {
                String moduleList = "";
                ArrayList<MessComboOption> itemList = (ArrayList<MessComboOption>)getVariable("tranTypeList");
                for (MessComboOption item : itemList) {
                    if (item.getValue().equals("all"))
                        continue;
                    moduleList += (moduleList.isEmpty() ? "" : ",") + "'" + ConvertLib.toString(item.getValue()) + "'";
                }
                if (!moduleList.isEmpty())
                    appendConds.add(ErpQueryUtil.simpleCond("module", "in", moduleList));
            } else {
                appendConds.add(ErpQueryUtil.simpleCond("module", "=", module));
            }
        }
        else if (compId.equals("showTable")) {
            param.setBeId(getBeId());
            event.getLookupAction().setBeId(getBeId());
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if (columnName.equals("newAccdfId")) {
                // The list starts with -1, so the "in" condition is never empty. When the EJB is
                // missing or returns no rules, the condition is "id in (-1)".
                String idList = "-1";
                VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
                if (voucherEJB != null) {
                    // Asks for the rules of this row's module and tranId with the last argument
                    // true, the same value assignVoucherId passes when a header rule is chosen.
                    SqlTable mainaccdf = voucherEJB.getAffectVoucherRuleMainTable(getBeId(), getShowTable().getValueStr(index, "module"), getShowTable().getLong(index, "tranId"), "accDF", true);
                    if (mainaccdf != null && mainaccdf.size() > 0) {
                        for (int i:mainaccdf) {
                            idList += "," + mainaccdf.getLong(i, "id");
                        }
                    }
                }
                appendConds.add(ErpQueryUtil.simpleCond("id", "in", idList));
            }
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // accdfId footer cells can be edited except while the table holds loaded vouchers.
        if (tableName.equals("showTable") && columnName.equals("accdfId"))
            return !actionCommand.equals("loadVoucher");
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if (tableName.equals("showTable") && isIn(columnName, "jlId")) {
        }
        return super.footerCellVisible(tableName, columnName);
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        // Each row's tranId looks up against that row's own module, so rows of different types
        // open different transaction kinds.
        if (tableName.equals("showTable") && columnName.equals("tranId")) {
            return getShowTable().getValueStr(rowIndex, "module");
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        // An entity change rebuilds the type list and filters and clears the table, because the
        // rows belong to the previous entity. It also pushes beId to the browser script, the view
        // data and genJLForm.
        if (component.getId().equals("beList")) {
            MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));
            setTranTypeList();
            resetFilterFields();
            EditTableModel table = getTableModel("showTable");
            table.clear();
            WebUtil.update("showTable", "tranType", "condPanel");
            if (controller instanceof FrameController) ((FrameController) controller).setBeId(ConvertLib.toLong(beId));
            FacesAssistant.getCurrentInstance().execute("window.beId = " + beId + ";");
            WebUtil.getViewData().setBeId(beId);
            WebUtil.update(new String[]{"genJLForm"});
        } else if (component.getId().equals("tranType")) {
            // A type change rebuilds the filter fields for the new type. Header rule ids are reset
            // only for a single module, since a rule picked under "all" may not belong to it.
            resetFilterFields();

            if (!ConvertLib.toString(getVariable("tranType")).equals("all")) {
                setVariable("newAccdfId", 0);
                setVariable("accdfId", 0);
                WebUtil.update("newAccdfId", "accdfId");
            }
            WebUtil.update("condPanel");
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // A language change rebuilds the entity list only when department descriptions are
        // translated, and always rebuilds the filter fields so their labels follow the language.
        if ("langChanged".equals(command)) {
            if (MessLib.isUseI18n("dept", "desc")) setVariable("beList", MacBeanUtil.createBeSelectList());
            resetFilterFields();
            WebUtil.update(new String[]{"condPanel"});
        } else if (isIn(command, "loadVoucher", "assignVoucherId", "clearVoucherId", "genVoucher")) {
            // Only one background action per view. A still-running worker is interrupted, and the
            // new one waits for it to finish, so it may still put its own result.
            if (waitThread != null && waitThread.isAlive()) {
                waitThread.interrupt();
            }
            // The key is created before the thread starts and sent back as the longReqKey callback
            // parameter; the browser returns it with the matching "after..." command.
            final String longReqKey = LongRequestLib.addLrCache();
            waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Locking on the bean runs the workers one at a time over showTable and
                    // actionCommand.
                    synchronized (AllocVoucherIdBean.this) {
                        String message = "";
                        if ("loadVoucher".equals(command)) {
                            message = loadVoucher();
                        } else if ("assignVoucherId".equals(command)) {
                            message = assignVoucherId();
                        } else if ("clearVoucherId".equals(command)) {
                            message = clearVoucherId();
                        } else if ("genVoucher".equals(command)) {
                            message = genVoucher();
                        }
                        // An empty message means success; anything else is a message text or a
                        // JSON error map from genVoucher.
                        LongRequestLib.putResult(longReqKey, message);
                    }
                }
            });
            waitThread.start();
            FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
        }
        else if (isIn(command, "afterLoadVoucher", "afterAssignVoucherId", "afterClearVoucherId", "afterGenVoucher")) {
            // If no cache entry is found for the key, nothing is posted, refreshed or re-enabled.
            String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
            LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
            if (longReqCache != null) {
                MessageUtil.clearMessage();
                String message = ConvertLib.toString(longReqCache.getResult());
                // On success the table is redrawn and a completed message is posted. Otherwise the
                // result is read as an error map and shown per transaction, or posted as plain
                // text when that conversion gives null, as with the no-selection message.
                if (StringLib.isEmpty(message)) {
                    WebUtil.update(new String[]{"showTable"});
                    MessageUtil.postMessage(CawGlobal.getMess("ce01_core.completed"));
                } else {
                    Map<String, String> errorMap = (Map<String, String>) MacJSONUtil.jsonToObject(message, HashMap.class);
                    if (errorMap != null)
                        showErrorInfo(errorMap);
                    else
                        MessageUtil.postMessage(message);
                }
                // Buttons are re-checked because the worker may have filled or emptied the table.
                disabledButtons();
            }
        } else if (vae.getComponent() instanceof EditTable) {
            // The affTran row action opens the affected-transactions dialog for the clicked row.
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if (vae.getComponent().getId().equals("showTable")) {
                if (isIn(eTable.getActionCommand(), "affTran")) {
                    showEffTranInfo(rowIndex);
                }
            }
        } else if (command.equals("langChanged")) {
            resetFilterFields();
        }
    }

    private String loadTransaction() {
        actionCommand = "loadTransaction";
        showTable.clear();

        List<String> moduleList = getModuleList();
        if (moduleList.size() == 0)
            return CawGlobal.getMess("ce01_ac.voucherRuleNotSet");

        VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
        if (voucherEJB == null) return "";

        String toDate = DateLib.dateToString((Date) getVariable("toDate"));
        SqlTable myTable = voucherEJB.getAllocVoucherIdLoadTran(beId, toDate, moduleList);
        if (myTable != null && myTable.size() > 0) {
            SqlTableLib.append(showTable, myTable);
            for (int rec = 1; rec <= showTable.size(); rec++) {
                String module = showTable.getValueStr(rec, "module");
                if (CawGlobal.getModule(module) != null)
                    showTable.setValue(rec, "moduleMess", CawGlobal.getModule(module).getMess());
                else
                    showTable.setValue(rec, "moduleMess", module);
            }
        }
        return "";
    }

    /**
     * Replaces the table with the vouchers up to toDate that match each module's condition, then
     * fills moduleMess with the module's display text, or the raw module code when the module is
     * unknown.
     */
    private String loadVoucher() {
        actionCommand = "loadVoucher";
        showTable.clear();

        Map<String, String> moduleMap = getModuleCondMap();
        // The map is empty only when tranType is "all" and the list holds no module beyond "all".
        if (moduleMap.size() == 0)
            return CawGlobal.getMess("ce01_ac.voucherRuleNotSet");

        VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
        // Without the EJB it returns an empty message, which the follow-up command reports as
        // completed with an empty table.
        if (voucherEJB == null) return "";

        String toDate = DateLib.dateToString((Date) getVariable("toDate"));
        SqlTable myTable = voucherEJB.getAllocVoucherIdLoadVoucher(beId, toDate, moduleMap);
        if (myTable != null && myTable.size() > 0) {
            SqlTableLib.append(showTable, myTable);
            for (int rec = 1; rec <= showTable.size(); rec++) {
                String module = showTable.getValueStr(rec, "module");
                if (CawGlobal.getModule(module) != null)
                    showTable.setValue(rec, "moduleMess", CawGlobal.getModule(module).getMess());
                else
                    showTable.setValue(rec, "moduleMess", module);
            }
        }
        return "";
    }

    /**
     * For each selected row that has no proposed rule yet, picks one from the rules affecting its
     * transaction. With a header rule chosen, the row gets it only if it is among those rules.
     * Otherwise the row gets the first rule returned. For example, a row whose rules are 10 and 12
     * gets 12 when the header holds 12, and 10 when the header holds 0.
     */
    private String assignVoucherId() {
        actionCommand = "assignVoucherId";
        VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
        if (voucherEJB != null) {
            boolean select = false;
            boolean updated = false;
            long newAccdfId = ConvertLib.toLong(getVariable("newAccdfId"));
            for (int rec : showTable) {
                if (showTable.getBoolean(rec, "select")) {
                    select = true;
                    // Rows that already have a proposal are skipped, so the user must clear them
                    // first to change it.
                    if (showTable.getLong(rec, "newAccdfId") <= 0) {
                        String module = showTable.getValueStr(rec, "module");
                        long tranId = showTable.getLong(rec, "tranId");
                        boolean loadAll = newAccdfId > 0 ? true : false;
                        SqlTable mainaccdf = voucherEJB.getAffectVoucherRuleMainTable(getBeId(), module, tranId, "accDF", loadAll);
                        if (newAccdfId > 0) {
                            if (mainaccdf != null && mainaccdf.size() > 0) {
                                for (int i : mainaccdf) {
                                    if (mainaccdf.getLong(i, "id") == newAccdfId) {
                                        showTable.setValue(rec, "newAccdfId", mainaccdf.getLong(i, "id"));
                                        updated = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (mainaccdf != null && mainaccdf.size() > 0) {
                                showTable.setValue(rec, "newAccdfId", mainaccdf.getLong(1, "id"));
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Selected rows that all end up unchanged give the noneUpdateInfo message; %code%
            // becomes the header rule's code, or empty when no header rule is set.
            if (!select) return CawGlobal.getMess("ce01_ac.noTranSelected");
            if (!updated) {
                String newAccdfCode = "";
                if (newAccdfId > 0)
                    newAccdfCode = StLookupLib.getDto("allAccDf", newAccdfId).getCode();
                return CawGlobal.getMess("ce01_ac.noneUpdateInfo").replace("%code%", newAccdfCode);
            }
        }

        return "";
    }

    /**
     * Resets the proposed rule on every selected row to 0, so a later assign picks again; it fails
     * only when no row is selected.
     */
    private String clearVoucherId() {
        actionCommand = "clearVoucherId";
        boolean select = false;
        for (int rec : showTable) {
            if (showTable.getBoolean(rec, "select")) {
                select = true;
                showTable.setValue(rec, "newAccdfId", 0);
            }
        }
        if (!select) return CawGlobal.getMess("ce01_ac.noTranSelected");
        return "";
    }

    /**
     * Copies the selected rows that have a proposed rule into a table with the same columns and
     * sends it to the EJB. Each success value is JSON whose jlId, accdfId and chkTable are written
     * back onto the matching row. Errors are returned as a JSON map, which afterGenVoucher
     * converts back for the error dialog.
     */
    private String genVoucher() {
        SqlTable tempTable = showTable.genEmptyTable();
        ITableAppend append = new TableAppendAuto(tempTable, showTable) {
            @Override
            public boolean condition() {
                // incRow is the showTable row being checked; rows without a selection or without a
                // proposed rule are left out.
                return showTable.getBoolean(incRow, "select") && showTable.getLong(incRow, "newAccdfId") > 0;
            }
        };
        append.action();
        if (tempTable.size() == 0) return CawGlobal.getMess("ce01_ac.noTranSelected");
        VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
        if (voucherEJB != null) {
            Map<String, Map<String, String>> retMap = voucherEJB.allocVoucherId(beId, tempTable);
            if (retMap != null) {
                Map<String, String> successMap = new HashMap<>();
                if (retMap.containsKey("success"))
                    successMap = retMap.get("success");
                Map<String, String> errorMap = new HashMap<>();
                if (retMap.containsKey("error"))
                    errorMap = retMap.get("error");
                for (int rec : showTable) {
                    String tranType = showTable.getString(rec, "module");
                    long tranId = showTable.getLong(rec, "tranId");
                    // result maps are keyed by "<module>^v^<tranId>"
                    String key = tranType + "^v^" + tranId;
                    if (successMap.containsKey(key)) {
                        String value = successMap.get(key);
                        JSONObject json = JSON.parseObject(value);
                        if (json != null) {
                            // fastjson's getLongValue gives 0 when the key is absent, so a missing
                            // id clears the cell to 0.
                            long jlId = json.getLongValue("jlId");
                            long accdfId = json.getLongValue("accdfId");
                            showTable.setValue(rec, "jlId", jlId);
                            showTable.setValue(rec, "accdfId", accdfId);
                            // chkTable is kept as effTranJsonStr for the affected-transactions
                            // dialog; an empty string is stored when it is absent.
                            if (json.get("chkTable") != null)
                                showTable.setValue(rec, "effTranJsonStr", json.get("chkTable"));
                            else
                                showTable.setValue(rec, "effTranJsonStr", "");
                        }
                    }
                }
                if (errorMap.size() > 0)
                    return MacJSONUtil.objectToJson(errorMap);
            }
        }
        return "";
    }

    private String revertVoucher() {
        SqlTable tempTable = showTable.genEmptyTable();
        ITableAppend append = new TableAppendAuto(tempTable, showTable) {
            @Override
            public boolean condition() {
                return showTable.getBoolean(incRow, "select") && showTable.getLong(incRow, "accdfId") != 0;
            }
        };
        append.action();
        if (tempTable.size() == 0) return CawGlobal.getMess("ce01_ac.noTranSelected");
        VoucherLocal voucherEJB = AcEJBLib.getVoucherEJB();
        if (voucherEJB != null) {
            Map<String, Map<String, String>> retMap = voucherEJB.revertVoucherId(beId, tempTable);
            if (retMap != null) {
                Map<String, String> successMap = new HashMap<>();
                if (retMap.containsKey("success"))
                    successMap = retMap.get("success");
                Map<String, String> errorMap = new HashMap<>();
                if (retMap.containsKey("error"))
                    errorMap = retMap.get("error");
                for (int rec : showTable) {
                    String tranType = showTable.getString(rec, "module");
                    long tranId = showTable.getLong(rec, "tranId");
                    String key = tranType + "^v^" + tranId;
                    if (successMap.containsKey(key)) {
                        showTable.setValue(rec, "jlId", 0);
                        showTable.setValue(rec, "accdfId", 0);
                    }
                }
                if (errorMap.size() > 0)
                    return MacJSONUtil.objectToJson(errorMap);
            }
        }
        return "";
    }

    /**
     * Shows a dialog with one row for each error. Each key is split at "^v^": "mod^v^1001" gives
     * tranType "mod" and tranId 1001, the +3 skipping the three-character separator. The map value
     * becomes the error text.
     */
    private void showErrorInfo(Map<String, String> errorMap) {
        BrowserData data = new BrowserData();
        data.setDialogWidth(600);
        data.setTitle(CawGlobal.getMess("errorInfo"));

        List<BrowseItem> itemList = new ArrayList<>();
        itemList.add(new BrowseItem("tranMess", "cawMess", "moduleName", ""));
        BrowseItem item = new BrowseItem("tranId", "cawLookup", "ce01_core.tranCode", "");
        item.setLookupField("tranType");
        itemList.add(item);
        // The error text column gets a wider width of 300.
        itemList.add(new BrowseItem("errorInfo", "cawText", "errorInfo", "char2000", 300));
        data.setBrowseItems(itemList);
        SqlTable errorTable = new SqlTable();
        errorTable.addField(new SqlTableField("tranType", String.class));
        errorTable.addField(new SqlTableField("tranMess", String.class));
        errorTable.addField(new SqlTableField("tranId", Long.class));
        errorTable.addField(new SqlTableField("errorInfo", String.class));

        for (String key : errorMap.keySet()) {
            int i = errorTable.addRow();
            String tranType = key.substring(0, key.indexOf("^v^"));
            long tranId = ConvertLib.toLong(key.substring(key.indexOf("^v^") + 3));

            errorTable.setValue(i, "tranType", tranType);
            errorTable.setValue(i, "tranMess", CawGlobal.getModule(tranType).getMess());
            errorTable.setValue(i, "tranId", tranId);
            errorTable.setValue(i, "errorInfo", errorMap.get(key));
        }
        data.setBrowseData(errorTable);

        MacWebUtil.showBrowseDialog("", data);
    }

    private List<String> getModuleList() {
        List<String> moduleList = new ArrayList<>();

        String searchModule = ConvertLib.toString(getVariable("tranType"));
        if (searchModule.equals("all")) {
            ArrayList<MessComboOption> itemList = (ArrayList<MessComboOption>)getVariable("tranTypeList");
            for (MessComboOption item : itemList) {
                if (item.getValue().equals("all"))
                    continue;
                moduleList.add(ConvertLib.toString(item.getValue()));
            }
        } else {
            moduleList.add(searchModule);
        }
        return moduleList;
    }

    /**
     * Builds one SQL condition and maps it to each module in scope. The user's filters come from
     * loadCond, and a header accdfId adds a clause, joined with " and " only if the condition is
     * not empty; with no filters and accdfId 7 the result is " a.accdfId = 7 ".
     */
    private Map<String, String> getModuleCondMap() {
        Map<String, String> moduleCondMap = new HashMap<>();

        String cond = loadCond(getBeId(), JSON.toJSONString(getFilterData()));
        long accdfId = ConvertLib.toLong(getVariable("accdfId"));
        if (accdfId > 0) {
            cond += (cond.isEmpty() ? "" : " and ") + " a.accdfId = " + accdfId + " ";
        }

        String searchModule = ConvertLib.toString(getVariable("tranType"));
        if (searchModule.equals("all")) {
            ArrayList<MessComboOption> itemList = (ArrayList<MessComboOption>)getVariable("tranTypeList");
            for (MessComboOption item : itemList) {
                if (item.getValue().equals("all"))
                    continue;
                moduleCondMap.put(ConvertLib.toString(item.getValue()), cond);
            }
        } else {
            moduleCondMap.put(ConvertLib.toString(searchModule), cond);
        }
        return moduleCondMap;
    }

    /**
     * Columns: select marks rows for the actions, newAccdfId holds the proposed rule, accdfId and
     * jlId hold the posted results, and effTranJsonStr keeps the affected transactions from
     * genVoucher.
     */
    private void initShowTable() {
        showTable = new SqlTable();
        showTable.addField(new SqlTableField("select", Boolean.class));
        showTable.addField(new SqlTableField("module", String.class));
        showTable.addField(new SqlTableField("moduleMess", String.class));
        showTable.addField(new SqlTableField("doctypeId", Long.class));
        showTable.addField(new SqlTableField("staffId", Long.class));
        showTable.addField(new SqlTableField("cnDeptId", Long.class));
        showTable.addField(new SqlTableField("virDeptId", Long.class));
        showTable.addField(new SqlTableField("batchNo", String.class));
        showTable.addField(new SqlTableField("tranId", Long.class));
        showTable.addField(new SqlTableField("tranDate", Date.class));
        showTable.addField(new SqlTableField("accdfId", Long.class));
        showTable.addField(new SqlTableField("jlId", Long.class));
        showTable.addField(new SqlTableField("newAccdfId", Long.class));
        showTable.addField(new SqlTableField("effTran", String.class));
        showTable.addField(new SqlTableField("effTranJsonStr", String.class));
    }

    /**
     * Lists only menus whose module has a saved voucher rule for the current entity, puts an "all"
     * option first and selects it. It is rebuilt on each entity change because the rules differ
     * per entity.
     */
    private void setTranTypeList() {
        ArrayList<MessComboOption> tranTypeList = (ArrayList<MessComboOption>) MacBeanUtil.createModuleList(new MenuFilter() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isMenuIncluded(String code) {
                MenuItemConfig menu = CawGlobal.getNavMenu(code);
                if (menu != null && !StringLib.isEmpty(menu.getModule())) {
                    return FinanceUtil.isVoucherRuleSaved(getBeId(), menu.getModule(), false);
                }
                return false;
            }
        });

        MessComboOption allOption = new MessComboOption();
        allOption.setMessCode("ce01_core.all");
        allOption.setType("option");
        allOption.setValue("all");
        tranTypeList.add(0, allOption);

        setVariable("tranType", "all");
        setVariable("tranTypeList", tranTypeList);
    }

    /**
     * Shows the batch number column only when the current entity has batch numbers enabled.
     */
    public boolean getShowBatchNo() {
        return FinanceUtil.isEnabledBatchNo(getBeId());
    }

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public SqlTable getShowTable() { return showTable; }
    public void setShowTable(SqlTable showTable) { this.showTable = showTable; }

    /**
     * Shows the transactions affected by a row's generated voucher. The row's effTranJsonStr is
     * parsed into a table, and its rows are copied into a table with tranType, tranMess and
     * tranId. When the parsed table is null or empty, the dialog has no rows.
     */
    private void showEffTranInfo(int rowIndex) {
        BrowserData data = new BrowserData();
        data.setDialogWidth(600);
        data.setTitle(CawGlobal.getMess("ce01_ac.affTran"));

        List<BrowseItem> itemList = new ArrayList<>();
        itemList.add(new BrowseItem("tranMess", "cawMess", "moduleName", ""));
        BrowseItem item = new BrowseItem("tranId", "cawLookup", "ce01_core.tranCode", "");
        item.setLookupField("tranType");
        itemList.add(item);
        data.setBrowseItems(itemList);
        SqlTable effTranTable = new SqlTable();
        effTranTable.addField(new SqlTableField("tranType", String.class));
        effTranTable.addField(new SqlTableField("tranMess", String.class));
        effTranTable.addField(new SqlTableField("tranId", Long.class));

        String chkTableStr = showTable.getValueStr(rowIndex, "effTranJsonStr");
        SqlTable chkTable = MacJSONUtil.jsonToObject(chkTableStr, SqlTable.class);
        if (chkTable != null && chkTable.size() > 0) {
            SqlTableLib.append(effTranTable, chkTable);
        }
        for (int i : effTranTable) {
            String tranType = effTranTable.getValueStr(i, "tranType");
            // Unknown modules show their raw code instead of a display text.
            if (CawGlobal.getModule(tranType) != null)
                effTranTable.setValue(i, "tranMess", CawGlobal.getModule(tranType).getMess());
            else
                effTranTable.setValue(i, "tranMess", tranType);
        }

        data.setBrowseData(effTranTable);
        MacWebUtil.showBrowseDialog("", data);
    }

    public FilterGroupDto getFilterData() { return filterData; }
    public void setFilterData(FilterGroupDto filterData) { this.filterData = filterData; }

    public FilterFieldData getFilterFields() { return filterFields; }
    public void setFilterFields(FilterFieldData filterFields) { this.filterFields = filterFields; }

    /**
     * "all" uses the entity's maint filter fields and a single module uses that module's own
     * fields, matching the two ways loadCond builds conditions.
     */
    public void resetFilterFields() {
        if (ConvertLib.toString(getVariable("tranType")).equals("all"))
            setFilterFields(FinanceBeanUtil.getMaintFilterField(getBeId()));
        else
            setFilterFields(MacBeanUtil.getFilterFields(ConvertLib.toString(getVariable("tranType"))));
    }

    /**
     * With "all", the filters become a bracketed condition on maint columns with alias a, and
     * filters on unknown columns are dropped. With a single module, they are resolved to matching
     * ids as "b.id in (...)". No filter gives "", which adds no restriction. A filter with no
     * match gives a condition that matches no id.
     */
    public String loadCond(long beId, String filterData) {
        String searchModule = ConvertLib.toString(getVariable("tranType"));

        if (!StringLib.isEmpty(filterData)) {
            FilterGroupDto voucherFilterData = JSON.parseObject(filterData, FilterGroupDto.class);
            List<FormatCond> conds = StLookupLib.filter2Cond(voucherFilterData);
            if (searchModule.equals("all")) {
                // Filters are checked against the maint table's columns, and each column's default
                // pattern is used to format its value.
                DdTable table = CawGlobal.getDDTable("maint");
                StringBuilder sb = new StringBuilder();
                // The opening "1 = 1" keeps the bracket valid even when no filter maps to a
                // column, giving " ( 1 = 1  ) ".
                sb.append( " ( 1 = 1 ");
                for (FormatCond cond : conds) {
                    DdColumn field = table.getColumn().get(cond.getLeftField());
                    if (field != null) {
                        MacSearchUtil.appendCondition(sb, cond, "a." + cond.getLeftField(), field.getDefPattern());
                    }
                }
                sb.append(" ) ");
                return sb.toString();
            } else {
                // Searches the module's own data with the filters and keeps the ids above 0; ids 3
                // and 8 give " b.id in (3,8) ".
                SqlTable voucherInfo = ErpQueryUtil.searchWsData(Long.valueOf(beId), searchModule, null, conds);

                String idList = "";
                for (int rec=1; rec<=voucherInfo.size(); rec++) {
                    if (voucherInfo.getLong(rec, "id") > 0) {
                        if (!StringLib.isEmpty(idList))
                            idList += ",";
                        idList += voucherInfo.getLong(rec, "id");
                    }
                }

                if (!idList.isEmpty()) {
                    return " b.id in (" + idList + ") ";
                } else if (conds != null && !conds.isEmpty()) {
                    return " b.id in (-1) ";
                }
            }
        }
        return "";
    }

    /**
     * Builds the load prompt with the chosen type's display text; if tranType is not found in the
     * list, the "all" text is used.
     */
    public String getLoadModuleCondMess() {
        String value = ConvertLib.toString(getVariable("tranType"));
        String messCode = "ce01_core.all";
        ArrayList<MessComboOption> itemList = (ArrayList<MessComboOption>)getVariable("tranTypeList");
        for (MessComboOption item : itemList) {
            if (item.getValue().equals(value)) {
                messCode = item.getMessCode();
                break;
            }
        }
        return CawGlobal.getMess("ce01_ac.loadModuleCond").replace("%module%", CawGlobal.getMess(messCode));
    }

    /**
     * Assign, clear and generate are disabled while showTable is empty; btnPanel is redrawn so the
     * browser shows the change.
     */
    public void disabledButtons() {
        boolean disabled = MacSqlTableLib.isEmptyTable(showTable);
        WebUtil.setDisabled(disabled, new String[]{"assignVoucherId", "clearVoucherId", "genVoucher"});
        WebUtil.update("btnPanel");
    }
}
