/*
 * Backing bean for a view-scoped JSF page that runs stock data checks and partial cost
 * recalculation for one selected business entity (beId). On start it fills a check-item table from
 * a cache, resolves the entity from the request or the default, and loads that entity's lock and
 * stock-close dates into view variables. The calcStock and chkStock actions post JSON to cost web
 * service paths. calcStock splits the period after stock close into month slices. chkStock writes
 * the pass or fail result for each item back into showTable. Most handlers read beId, so it must
 * be resolved in initialized or by a beList change before they run.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.entity.StockCheckInfo;
import com.zaldator.erp.trdg.share.interfaces.local.CostLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

@ManagedBean(name = "trdgCheckStockData")
@ViewScoped
public class CheckStockData extends MacViewBean {
    private static final long serialVersionUID = 1L;
    /**
     * Id of the saved general-setting record; set when the save dialog closes OK or a saved
     * setting is picked, and passed back as dialogModuleId on the next save.
     */
    private long setId;
    /**
     * Selected business entity; replaced in initialized and used in every service path,
     * global-setting lookup and the allstock query.
     */
    private long beId = 0;
    /**
     * One row per non-expired check item with fields check, chkItem, chkContentMess, chkStatusMess
     * and chkMsg; the chkStockData table handlers read and write it by row number.
     */
    private SqlTable showTable;
    /**
     * Product filter criteria, sent as proFilterGroupDto to partialUpdateCost and saved under the
     * "pro" key by saveSetting.
     */
    FilterGroupDto filterData = new FilterGroupDto();
    FilterFieldData filterFields = new FilterFieldData();
    /**
     * "all" is sent to the cost EJB as an empty type in refreshLog; any other value is passed
     * unchanged.
     */
    private String logType = "all";
    /**
     * Log rows returned by getChkStkLog, extended with a statusInfo column by refreshLog.
     */
    private SqlTable chkstklog = new SqlTable();
    /**
     * Passed to getChkStkLog together with beId and the log type.
     */
    private int logSize = 10;

    @Override
    protected void initialized() {
        super.initialized();
        // The check table does not depend on beId, so it is built before the entity is resolved.
        initShowTable();
        ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
        setVariable("beList", beList);
        // The stored default entity is used unless the request carries a beId parameter.
        beId = getDefBeId();
        if (FacesUtil.getRequestParamMap().get("beId") != null) {
            beId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("beId"));
        }
        // A chosen id that is not among the selectable entities falls back to the first option;
        // for example request beId 7 with options 3 and 5 gives 3. A null or empty list leaves the
        // id as it is.
        if (beList != null && beList.size() > 0) {
            boolean match = false;
            for (BtnSelectOption comb : beList) {
                if (ConvertLib.toLong(comb.getValue()) == beId) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                beId = ConvertLib.toLong(beList.get(0).getValue());
            }
        }
        // Stores the negation of isViewStatus, so viewStatus is true when a nonzero entity has no
        // global setting; the call also posts the warning message in that case.
        setVariable("viewStatus", !isViewStatus(getBeId()));
        setFilterFields(getFilterField());
        initBeData();
    }

    /**
     * Returns false, after posting an HTML message with a link that opens the beFile frame for
     * this entity, when no global setting exists and beId is nonzero; beId 0 always returns true.
     */
    public boolean isViewStatus(Long beId) {
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile == null && beId != 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("beId", beId);
            // The JSON double quotes are turned into single quotes so the params object can sit
            // inside the double-quoted onclick attribute.
            String message = CawGlobal.getMess("ce01_core.confNotSet").replace
                    ("%module%", "<a onclick=\"top.myApp.openFrame('beFile'," + JSONObject.toJSONString(params)
                            .replace("\"", "'") + ")\">[" + CawGlobal.getMess("ce01_core.beGlobalSetting") + "]</a>");
            MessageUtil.postHtmlMessage(message, false, true);
            return false;
        }
        return true;
    }

    /**
     * Loads lockDateSc and stkClosed from row 1 of the global setting, or the empty time when none
     * exists, then resets the date option, calcDate and the product filter for the newly selected
     * entity.
     */
    private void initBeData() {
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile != null && beFile.size() > 0) {
            setVariable("lockDateSc", (Date) beFile.getValue(1, "lockDateSc"));
            setVariable("stkClosed", (Date) beFile.getValue(1, "stkClosed"));
        } else {
            setVariable("lockDateSc", DateLib.getEmptyTime());
            setVariable("stkClosed", DateLib.getEmptyTime());
        }
        setVariable("dateOption", "today");
        setVariable("calcDate", DateLib.getCurDate());
        FilterGroupDto filterGroupDto = new FilterGroupDto();
        // The filter is replaced with a single criterion on id using the unequal operator and an
        // empty value, which drops any filter loaded before.
        filterGroupDto.addCriteria(new FilterCriteriaDto("id", Operators.getOperator("unequal"), ""));
        setFilterData(filterGroupDto);
        // Only the two date components are refreshed here; callers that change more update their
        // own areas.
        WebUtil.update("lockDateSc", "stkClosed");
    }

    /**
     * Dispatches on the id of the changed component; unknown ids only reach the base class.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        if (vce.getComponent().getId().equals("beList")) {
            // setBeId also stores the entity as the default through MacBeanUtil.
            setBeId(ConvertLib.toLong(vce.getNewValue()));
            setVariable("viewStatus", !isViewStatus(getBeId()));
            initBeData();
            WebUtil.update("chkStockDataForm");
            // Client script clears the frame's modified flag and refreshes its title, guarded so
            // it does nothing when myFrame is absent.
            FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(false,false);myFrame.updateFrameTitle();}");
        } else if (vce.getComponent().getId().equals("dateOption")) {
            if (ConvertLib.toString(vce.getNewValue()).equals("today")) {
                setVariable("calcDate", DateLib.getCurDate());
            } else if (ConvertLib.toString(vce.getNewValue()).equals("monthEnd")) {
                // monthEnd builds the first day of the current month from the year and zero-padded
                // month, adds a month and subtracts a day; for a current date of 2024-02-10 this
                // gives 2024-02-01, then 2024-03-01, then 2024-02-29.
                Date endDate = DateLib.getCurDate();
                Date startDate = DateLib.parseDate(DateLib.dateValue(endDate, "y") + "-"
                        + StringLib.padl(DateLib.dateValue(endDate, "m"), 2, '0') + "-01");
                endDate = DateLib.dateAdd(DateLib.dateAdd(startDate, 1, "m"), -1, "d");
                setVariable("calcDate", endDate);
            }
            WebUtil.update("dateOptionDiv");
        } else if (vce.getComponent().getId().equals("calcDate")) {
            // calcDate must lie after the stock-close date; a new date on or before it is rejected
            // by restoring the old value, so with stkClosed 2024-03-31 choosing 2024-03-31
            // reverts.
            Date stkClosed = (Date) ((Date) MacUtil.getBeGlobalSetting(beId).getValue(1, "stkClosed")).clone();
            Date newDate = (Date) vce.getNewValue();
            if (!newDate.after(stkClosed)) {
                setVariable("calcDate", (Date) vce.getOldValue());
                WebUtil.update("dateOptionDiv");
            }
        } else if (vce.getComponent().getId().equals("condFilter")) {
            // A changed product filter enables the calcStock button again.
            WebUtil.setDisabled(false, "calcStock");
            WebUtil.update("calcStock");
        }
    }

    /**
     * Dispatches on the action command string; unknown commands do nothing beyond the base class.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (command.equals("clearData")) {
            StringBuffer path = new StringBuffer();
            // clearData posts to the clearClacData path for the entity with no body and reports
            // success or failure only from the response status.
            path.append("erp/trdg/cost").append("/clearClacData/").append(beId);
            RestfulWs ws = WsFactory.createWS(path.toString(), WsType.post);
            HttpResponse response = ws.sendRequest();
            if (WsFactory.isResponseOK(response)) {
                MessageUtil.postMessage(CawGlobal.getMess("ce01_core.updateSuccess"));
            } else {
                MessageUtil.postMessage(CawGlobal.getMess("ce01_core.updateFail"));
            }
            // calcStock stays disabled while a stock close is running for the entity, as reported
            // by getViewStatus.
            WebUtil.setDisabled(getViewStatus(), "calcStock");
            WebUtil.update("calcStock");
        } else if (command.equals("refreshStatus")) {
            // Re-reads the dates the same way as initBeData but leaves calcDate and the filter
            // untouched.
            SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
            if (beFile != null && beFile.size() > 0) {
                setVariable("lockDateSc", (Date) beFile.getValue(1, "lockDateSc"));
                setVariable("stkClosed", (Date) beFile.getValue(1, "stkClosed"));
            } else {
                setVariable("lockDateSc", DateLib.getEmptyTime());
                setVariable("stkClosed", DateLib.getEmptyTime());
            }
            WebUtil.setDisabled(getViewStatus(), "calcStock");
            WebUtil.update("lockDateSc", "stkClosed", "calcStock", "clearData");
        } else if (command.equals("calcStock")) {
            // The button is disabled and refreshed before the request, and this branch never
            // re-enables it; a condFilter change, clearData or refreshStatus does.
            WebUtil.setDisabled(true, "calcStock");
            WebUtil.update("calcStock");
            // getStartDate gives the last closed day, so the first slice starts the day after it
            // and its end is one month later minus a day.
            Date stkClosed = getStartDate();
            Date startDate = DateLib.dateAdd(stkClosed, 1, "d");
            Date tempDate = DateLib.dateAdd(DateLib.dateAdd(startDate, 1, "m"), -1, "d");
            Date endDate = (Date) getVariable("calcDate");
            // One start time is shared by every slice row so all slices of this run carry the same
            // value.
            Date startTime = DateLib.getCurTime();
            SqlTable varList = new SqlTable();
            varList.addField(new SqlTableField("msDate", Date.class));
            varList.addField(new SqlTableField("meDate", Date.class));
            varList.addField(new SqlTableField("isCalcStock", Boolean.class));
            varList.addField(new SqlTableField("addChkStkLog", Boolean.class));
            varList.addField(new SqlTableField("startTime", Date.class));
            varList.addField(new SqlTableField("logType", String.class));
            // Splits the range after the stock-close date into calendar-month slices, each from a
            // start day to the day before the same day next month, with the last slice clipped to
            // calcDate. Example: stkClosed 2024-01-31 and calcDate 2024-03-15 give Feb 1 to Feb 29
            // and Mar 1 to Mar 15. The loop runs while startDate is not after calcDate, so a last
            // slice of a single day is still added. If no slice is added the stkClosed message is
            // shown instead.
            while (!startDate.after(endDate)) {
                if (tempDate.after(endDate)) {
                    tempDate = (Date) endDate.clone();
                }
                // Rows are 1-based and addRow appends, so varList.size() is the index of the row
                // just added.
                varList.addRow();
                varList.setValue(varList.size(), "msDate", startDate);
                varList.setValue(varList.size(), "meDate", tempDate);
                varList.setValue(varList.size(), "isCalcStock", true);
                varList.setValue(varList.size(), "addChkStkLog", true);
                varList.setValue(varList.size(), "startTime", startTime);
                varList.setValue(varList.size(), "logType", "manual");
                // The next slice starts the day after this slice's end, and its end is computed
                // from that new start.
                startDate = DateLib.dateAdd(tempDate, 1, "d");
                tempDate = DateLib.dateAdd(DateLib.dateAdd(startDate, 1, "m"), -1, "d");
            }
            // No slice is added when calcDate is before the first start day, meaning it is on or
            // before the stock-close date.
            if (varList.size() == 0) {
                MessageUtil.postMessage(CawGlobal.getMess("ce01_core.stkClosed") + " " + MacUtil.formatDate(stkClosed));
                return;
            }
            try {
                // The body carries the slices, the product filter and runThreed set to true.
                JSONObject entityParam = new JSONObject();
                entityParam.put("varList", MacJSONUtil.objectToJson(varList));
                entityParam.put("proFilterGroupDto", MacJSONUtil.objectToJson(filterData));
                entityParam.put("runThreed", true);
                StringBuffer path = new StringBuffer();
                path.append("erp/trdg/cost").append("/partialUpdateCost/").append(beId);
                RestfulWs ws = WsFactory.createWS(path.toString(), WsType.post);
                // The body is encoded as UTF-8 and labelled as JSON with that encoding.
                StringEntity entity = new StringEntity(entityParam.toJSONString(), "UTF-8");
                entity.setContentEncoding("UTF-8");
                entity.setContentType("application/json");
                ws.setEntity(entity);
                HttpResponse response = ws.sendRequest();
                // Only the message in row 1 of the returned table is shown; a non-OK response
                // shows nothing.
                if (WsFactory.isResponseOK(response)) {
                    SqlTable status = WsFactory.resolveResponseAsSqlTable(response);
                    if (status != null && status.size() > 0) {
                        MessageUtil.postMessage(status.getValueStr(1, "message"));
                    }
                }
            } catch (Exception e) {
                // Failures are only logged; the user gets no message and the button stays
                // disabled.
                CawLog.error(e.getMessage());
            }
        } else if (command.equals("chkStock")) {
            // Unlike calcStock, every checked item gets one unsplit range from the day after stock
            // close to calcDate.
            Date stkClosed = getStartDate();
            Date startDate = DateLib.dateAdd(stkClosed, 1, "d");
            Date endDate = (Date) getVariable("calcDate");
            SqlTable varList = new SqlTable();
            varList.addField(new SqlTableField("chkItem", String.class));
            varList.addField(new SqlTableField("msDate", Date.class));
            varList.addField(new SqlTableField("meDate", Date.class));
            for (int rec = 1; rec <= showTable.size(); rec++) {
                if (showTable.getBoolean(rec, "check")) {
                    varList.addRow();
                    varList.setValue(varList.size(), "chkItem", showTable.getValueStr(rec, "chkItem"));
                    varList.setValue(varList.size(), "msDate", startDate);
                    varList.setValue(varList.size(), "meDate", endDate);
                }
                // chkMsg is cleared for every row, checked or not, so footerCellEditable disables
                // each message button until new results arrive.
                showTable.setValue(rec, "chkMsg", "");
            }
            // Index over showTable keyed by chkItem; it is built after the rows exist, and its
            // seek result is used as a showTable row number, with values above 0 meaning found.
            ITableStaticIndex chkIndex = new TableStaticIndexAdapter(showTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "chkItem");
                }
            };
            chkIndex.action();
            try {
                JSONObject entityParam = new JSONObject();
                entityParam.put("varList", MacJSONUtil.objectToJson(varList));
                StringBuffer path = new StringBuffer();
                path.append("erp/trdg/cost").append("/checkStock/").append(beId);
                RestfulWs ws = WsFactory.createWS(path.toString(), WsType.post);
                StringEntity entity = new StringEntity(entityParam.toJSONString(), "UTF-8");
                entity.setContentEncoding("UTF-8");
                entity.setContentType("application/json");
                ws.setEntity(entity);
                HttpResponse response = ws.sendRequest();
                if (WsFactory.isResponseOK(response)) {
                    String info = WsFactory.resolveResponse(response);
                    List<StockCheckInfo> chkList = MacJSONUtil.jsonToList(info, StockCheckInfo.class);
                    boolean checkStatus = true;
                    boolean refreshTable = false;
                    for (StockCheckInfo chkInfo : chkList) {
                        // A result with an empty chkItem is treated as a general error: its
                        // message is posted and the loop stops, leaving rows already updated as
                        // they are.
                        if (StringLib.isEmpty(chkInfo.getChkItem())) {
                            MessageUtil.postMessage(vae.getComponent(), WebMessage.MessageType.ERROR, chkInfo.getMsg().getInfo_desc());
                            checkStatus = false;
                            break;
                        } else {
                            // Results whose item is not in the table are skipped but still cause
                            // the table reload.
                            int index = chkIndex.seek(chkInfo.getChkItem());
                            if (index > 0) {
                                CheckMsg msg = chkInfo.getMsg();
                                // A null message counts as a pass.
                                if (msg != null && !msg.isPass()) {
                                    showTable.setValue(index, "chkStatusMess", "ce01_trdg.stkChkFail");
                                    // The failing message is stored as JSON so msgBtn can hand it
                                    // to the detail dialog and the message button becomes
                                    // editable.
                                    showTable.setValue(index, "chkMsg", MacJSONUtil.objectToJson(msg));
                                    checkStatus = false;
                                } else {
                                    showTable.setValue(index, "chkStatusMess", "ce01_trdg.stkChkPass");
                                }
                            }
                            refreshTable = true;
                        }
                    }
                    if (refreshTable) {
                        MacWebUtil.reloadEditTable("chkStockData");
                    }
                    // The overall pass message appears only when no row failed and no general
                    // error occurred, which includes an empty result list.
                    if (checkStatus) {
                        MessageUtil.postMessage(CawGlobal.getMess("ce01_trdg.stkChkPass"));
                    }
                    // After an OK response the method ends here; a non-OK response falls through
                    // with nothing shown.
                    return;
                }
            } catch (Exception e) {
                CawLog.error(e.getMessage());
            }
        } else if (command.equals("msgBtn") && vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            // The edit table's current row number is used directly as a showTable row.
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            String chkItem = showTable.getValueStr(rowIndex, "chkItem");
            // Only these four items have a detail page; other items open nothing.
            if (MacUtil.isIn(chkItem, "chkApv", "chkZero", "chkNeg", "chkLLC")) {
                String dialogUrl = "";
                if (chkItem.equals("chkApv")) {
                    dialogUrl = "/view/erp/trdg/message/stockCheckApv.faces";
                } else if (chkItem.equals("chkZero")) {
                    dialogUrl = "/view/erp/trdg/message/stockCheckZero.faces";
                } else if (chkItem.equals("chkNeg")) {
                    dialogUrl = "/view/erp/trdg/message/stockCheckNeg.faces";
                } else if (chkItem.equals("chkLLC")) {
                    dialogUrl = "/view/erp/trdg/message/stockCheckLLC.faces";
                }
                // The dialog is named after the check item and receives the stored chkMsg JSON as
                // its message.
                CawDialog dialog = new CawDialog(dialogUrl, chkItem);
                dialog.addParam("message", showTable.getValueStr(rowIndex, "chkMsg"));
                dialog.setCallback(new DialogCallback() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void processAction(CawDialog dialog) {
                        // Whatever the close status, the button classes of the check table are
                        // reset.
                        MacWebUtil.resetEditTableBtnClass("chkStockData");
                    }
                });
                WebUtil.showDialog(dialog);
            }
        } else if (command.equals("langChanged")) {
            // Filter labels come from language messages, so they are rebuilt; the entity list is
            // rebuilt only when department descriptions are internationalized.
            setFilterFields(getFilterField());
            if (MessLib.isUseI18n("dept", "desc")) {
                setVariable("beList", MacBeanUtil.createBeSelectList());
            }
        } else if (command.equals("saveSetting")) {
            // The option JSON is sent empty; only the source JSON carries data.
            JSONObject optionObj = new JSONObject();
            JSONObject sourceObj = new JSONObject();
            // The filter is saved under the getSettingStSearch key, the same key dialogCallback
            // reads when a setting is loaded.
            sourceObj.put(getSettingStSearch(), MacJSONUtil.objectToJson(getFilterData()));
            CawDialog dialog = new CawDialog("/view/erp/core/dialog/saveGenSetting.faces");
            dialog.addParam("dialogModule", "coreGenSetting");
            dialog.addParam("dialogModuleId", setId);
            dialog.addParam("beId", getBeId());
            dialog.addParam("sourceMenu", "trdgCheckStockDataSetting");
            dialog.addParam("sourceJSON", sourceObj.toJSONString());
            dialog.addParam("optionJSON", optionObj.toJSONString());
            dialog.setCallback(new DialogCallback() {
                private static final long serialVersionUID = 318984761600660737L;

                @Override
                public void processAction(CawDialog dialog) {
                    if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
                        // The dialog result is taken as the id of the saved record so the next
                        // save targets it.
                        setId = ConvertLib.toLong(dialog.getReturn().getResult());
                    }
                }
            });
            WebUtil.showDialog(dialog);
        } else if (command.equals("viewSetting")) {
            // Opens the setting browser limited to this page's setting menu.
            MacWebUtil.browseData("coreGenSetting", false, "trdgCheckStockDataSetting");
        } else if ("refreshLog".equals(command)) {
            refreshLog();
        } else if (command.equals("viewSchedule")) {
            // The schedule dialog is opened for the current entity with schedule type chkStkData.
            CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/viewSchedule.faces", "viewSchedule");
            dialog.addParam("beId", getBeId());
            dialog.addParam("scheduleType", "chkStkData");
            WebUtil.showDialog(dialog);
        }
    }

    /**
     * Handles the setting picker closing OK: loads the chosen coreGenSetting record and replaces
     * filterData with the JSON saved under the "pro" key, then refreshes the filter panel.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("trdgCheckStockDataSetting".equals(dialogName)
                && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            JSONObject obj = (JSONObject) dialog.getReturn().getResult();
            if (obj != null && obj.containsKey("id")) {
                // The picked id is kept so a later save updates the same record.
                setId = ConvertLib.toLong(obj.get("id"));
                SqlEntity entity = MacBeanUtil.readModuleEntity("coreGenSetting", setId);
                if (entity != null) {
                    String optionStr = entity.getMainData().getValueStr(1, "optionJson");
                    if (!StringLib.isEmpty(optionStr)) {

                    }
                    String sourceStr = entity.getMainData().getValueStr(1, "sourceJson");
                    if (!StringLib.isEmpty(sourceStr)) {
                        JSONObject sources = MacJSONUtil.jsonToObject(sourceStr, JSONObject.class);
                        if (sources != null && sources.containsKey(getSettingStSearch())) {
                            setFilterData(MacJSONUtil.jsonToObject(sources
                                    .getString(getSettingStSearch()), FilterGroupDto.class));
                        }
                    }
                    WebUtil.update("filterPanel");
                }
            }
        }
    }

    /**
     * Key under which the product filter is stored in a setting's source JSON.
     */
    public String getSettingStSearch() {
        return "pro";
    }

    /**
     * Limits lookups to the current entity where MacUtil requires it; setting lookups also check
     * access and expiry and only list records whose module is this page's setting menu.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        if (MacUtil.isStSerchCheckBE(param.getStSearch())) {
            param.setBeId(getBeId());
        }
        if (param.getStSearch().equals("coreGenSetting")) {
            param.setCheckAccess(true);
            param.setCheckExpired(true);
            param.getAppendConds().add(ErpQueryUtil.simpleCond(
                    "ce01Module", "=", "trdgCheckStockDataSetting"));
        }
    }

    /**
     * Returns the stock-close date; when it is empty, the entity's earliest allstock tDate is
     * used, capped at today and moved to the last day of the month before. For example an earliest
     * tDate of 2023-05-17 gives 2023-05-01, then 2023-04-30, so the first slice starts on
     * 2023-05-01.
     */
    private Date getStartDate() {
        Date stkClosed = (Date) ((Date) MacUtil.getBeGlobalSetting(beId).getValue(1, "stkClosed")).clone();
        if (DateLib.isEmptyDate(stkClosed)) {
            // Rows are sorted by tDate ascending and limited to one, giving the earliest stock
            // date of the entity.
            SqlTable stock = ErpQueryUtil.searchDataByCond("allstock", " beId = " + beId
                    + " order by tDate limit 0,1");
            if (stock != null && stock.size() >= 1) {
                stkClosed = (Date) stock.getValue(1, "tDate");
            }
            if (stkClosed.compareTo(DateLib.getCurDate()) > 0) {
                stkClosed = DateLib.getCurDate();
            }
            stkClosed = DateLib.parseDate(ConvertLib.toInteger(DateLib.dateValue(stkClosed, "y")) + "-"
                    + StringLib.padl(DateLib.dateValue(stkClosed, "m"), 2, '0') + "-01");
            stkClosed = DateLib.dateAdd(stkClosed, -1, "d");
        }
        return stkClosed;
    }

    /**
     * Builds the check table from the cached map, skipping expired items and ordering rows by
     * chkOrder.
     */
    private void initShowTable() {
        showTable = new SqlTable();
        showTable.addField(new SqlTableField("check", Boolean.class));
        showTable.addField(new SqlTableField("chkItem", String.class));
        showTable.addField(new SqlTableField("chkContentMess", String.class));
        showTable.addField(new SqlTableField("chkStatusMess", String.class));
        showTable.addField(new SqlTableField("chkMsg", String.class));
        // Cached map from check item key to a JSON object holding at least mess, chkOrder and
        // optionally expired.
        Map<String, JSONObject> stkChkList = (Map<String, JSONObject>) CawCache.getObject
                ("erp_stkChk", "stkChk");
        List<Map.Entry<String, JSONObject>> chkList = sortMap(stkChkList);
        for (Map.Entry<String, JSONObject> chkItem : chkList) {
            JSONObject obj = chkItem.getValue();
            if (obj.containsKey("expired") && obj.getBooleanValue("expired")) {
                continue;
            }
            showTable.addRow();
            // Every row starts checked and with the unchecked status message key.
            showTable.setValue(showTable.size(), "check", true);
            showTable.setValue(showTable.size(), "chkItem", chkItem.getKey());
            showTable.setValue(showTable.size(), "chkContentMess", obj.getString("mess"));
            showTable.setValue(showTable.size(), "chkStatusMess", "ce01_trdg.stkChkUnChk");
        }
    }

    /**
     * Copies the entries into a list and sorts them ascending by chkOrder; getIntValue gives 0 for
     * a missing value, and the sort is stable, so equal orders keep the map's iteration order.
     */
    private List<Map.Entry<String, JSONObject>> sortMap(Map<String, JSONObject> wcMap) {
        Set<Map.Entry<String, JSONObject>> mapEntries = wcMap.entrySet();
        List<Map.Entry<String, JSONObject>> result = new LinkedList<>
                (mapEntries);
        Collections.sort(result, new Comparator<Map
                .Entry<String, JSONObject>>() {
            @Override
            public int compare(Map.Entry<String, JSONObject> o1,
                               Map.Entry<String, JSONObject> o2) {
                return o1.getValue().getIntValue("chkOrder") - o2.getValue().getIntValue
                        ("chkOrder");
            }
        });
        return result;
    }

    /**
     * Rows of the check table cannot be added through the footer; other tables defer to the base
     * class.
     */
    @Override
    public boolean beforeFooterAddRow(String tableName, int rowIndex) {
        if (tableName.equals("chkStockData")) {
            return false;
        }
        return super.beforeFooterAddRow(tableName, rowIndex);
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        // Rows of the check table cannot be deleted through the footer either.
        if (tableName.equals("chkStockData")) {
            return false;
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // The message button is editable only on rows that hold a stored check message, which
        // chkStock sets on failed items.
        if (tableName.equals("chkStockData") && columnName.equals("msgBtn")) {
            return !StringLib.isEmpty(showTable.getValueStr(rowIndex, "chkMsg"));
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    /**
     * True while a stock close is running for the entity; used to disable calcStock.
     */
    public boolean getViewStatus() {
        return TradeUtil.isRunningCloseStock(getBeId());
    }

    /**
     * Builds filter fields for five product columns from the "pro" data dictionary; id gets a
     * fixed label and the trdgpro lookup, the others take their label and pattern from the
     * dictionary column. A missing table yields no fields.
     */
    private FilterFieldData getFilterField() {
        FilterFieldData fields = new FilterFieldData();
        DdTable table = CawGlobal.getDDTable("pro");
        if (table != null) {
            String[] proFields = new String[]{"id", "seriesId", "matcatId", "barCode", "desc"};
            for (String fieldName : proFields) {
                DdColumn field = table.getColumn().get(fieldName);
                if (fieldName.equals("id")) {
                    fields.addField(FilterField.createField(fieldName, "pro", "ce01_trdg.product",
                            "trdgpro"));
                } else {
                    fields.addField(FilterField.createField(fieldName, "pro", field.getMess(),
                            field.getDefPattern()));
                }
            }
        }
        return fields;
    }

    public void setShowTable(SqlTable showTable) {
        this.showTable = showTable;
    }

    public SqlTable getShowTable() {
        return showTable;
    }

    public FilterGroupDto getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterGroupDto filterData) {
        this.filterData = filterData;
    }

    public FilterFieldData getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(FilterFieldData filterFields) {
        this.filterFields = filterFields;
    }

    public long getBeId() {
        return beId;
    }

    /**
     * Also stores the entity as the default through MacBeanUtil, so later views start from it.
     */
    public void setBeId(long beId) {
        this.beId = beId;
        MacBeanUtil.setDefBeId(beId);
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public SqlTable getChkstklog() {
        return chkstklog;
    }

    public void setChkstklog(SqlTable chkstklog) {
        this.chkstklog = chkstklog;
    }

    public int getLogSize() {
        return logSize;
    }

    public void setLogSize(int logSize) {
        this.logSize = logSize;
    }

    /**
     * Reloads the check log for the entity and adds a localized success or failed text to each row
     * based on its status flag.
     */
    public void refreshLog() {
        String type = logType;
        if ("all".equals(type)) {
            type = "";
        }
        CostLocal costEJB = TrdgEJBLib.getCostEJB();
        chkstklog = costEJB.getChkStkLog(getBeId(), logSize, type);
        chkstklog.addField(new SqlTableField("statusInfo", String.class));
        String successStr = CawGlobal.getMess("success");
        String failedStr = CawGlobal.getMess("failed");
        // The iterator yields row numbers as Integer values, used directly with getBoolean and
        // setString.
        for (Iterator iterator = chkstklog.iterator(); iterator.hasNext();) {
            int row = (Integer) iterator.next();
            if (chkstklog.getBoolean(row, "status")) {
                chkstklog.setString(row, "statusInfo", successStr);
            } else {
                chkstklog.setString(row, "statusInfo", failedStr);
            }
        }
        // Only the log panel is refreshed.
        WebUtil.update("log_panel");
    }
}
