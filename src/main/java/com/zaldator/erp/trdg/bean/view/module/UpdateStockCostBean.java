/*
 * Drives a stock-cost closing screen for one selected beId, shown as a tree table of five years
 * with their months. Loading runs in a fixed order: updateVarlist reads the global setting row to
 * set stkClosed and the view variables, then refreshAccPeriod rebuilds showTable, where addMonth
 * compares each month against stkClosed to mark it closed. A close or undo request first turns the
 * clicked row into month ranges. It then runs the cost checks and the update or reverse in a
 * background thread, and the thread reports through a long-request cache and threadMessage. When
 * the page sends the follow-up afterClosed or afterUndo command, actionPerformed posts any failed
 * checks and the thread's message, then reloads the settings and rebuilds the tree.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.DecorateVisitCallback;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.exception.ProcessInterruptException;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.decorator.IUpdateSoctkCostDecorator;
import com.zaldator.erp.trdg.share.entity.StockCheckInfo;
import com.zaldator.erp.trdg.share.interfaces.local.CostLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.WaitAction;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * View-scoped managed bean, so showTable, stkClosed and the other fields last across requests on
 * one view; the unchecked suppression covers casts of cached maps and long-request results.
 */
@SuppressWarnings("unchecked")
@ManagedBean(name = "trdgUpdateStockCost")
@ViewScoped
public class UpdateStockCostBean extends MacViewBean {
    private static final long serialVersionUID = 1L;

    /**
     * Selected beId; every query, cost call and schedule lookup in this bean filters by it, so it
     * must be set through setBeId before any data is loaded.
     */
    private long beId = 0l;
    /**
     * Tree rows, numbered from 1: level-0 year rows and level-1 month rows whose parentId is the
     * row number of their year row.
     */
    private SqlTable showTable;
    /**
     * Last closed date from the global setting row; updateVarlist replaces a null with the empty
     * time, so the code that reads it never sees null.
     */
    private Date stkClosed;
    /**
     * Result of isViewStatus, taken when the bean is initialized or the beId changes;
     * getViewStatus combines it with a live check.
     */
    private boolean viewStatus;
    /**
     * Written by the worker thread with the first status message from the cost call, and read when
     * afterClosed or afterUndo arrives; it is cleared before each new run.
     */
    private String threadMessage = "";
    /**
     * Transient, so the worker thread is not serialized with the view-scoped bean.
     */
    private transient Thread waitThread = null;

    /**
     * Log filter; "all" is sent to the cost service as an empty type, which refreshLog does.
     */
    private String logType = "all";

    private SqlTable chkstklog = new SqlTable();
    /**
     * Maximum number of closing log rows requested by refreshLog.
     */
    private int logSize = 10;

    @Override
    protected void initialized(){
        super.initialized();

        // showTable must exist and be bound to the upStkCost model before initBeData fills it.
        initShowTable();

        ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
        setVariable("beList", beList);
        // A beId request parameter overrides the stored default; the loop below then makes sure
        // the id is one of the options.
        beId = getDefBeId();
        if (FacesUtil.getRequestParamMap().get("beId")!=null){
            beId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("beId"));
        }
        // An id that is not in the list falls back to the first option, for example a stale
        // default of 7 with options 3 and 5 becomes 3; a null or empty list keeps the id
        // unchanged.
        if(beList !=null && beList.size()>0){
            boolean match = false;
            for(BtnSelectOption comb : beList){
                if (ConvertLib.toLong(comb.getValue()) == beId){
                    match = true;
                    break;
                }
            }
            if(!match){
                beId = ConvertLib.toLong(beList.get(0).getValue());
            }
        }
        // setBeId also saves the id as the default and as a view variable, so this runs before the
        // status check and the data load.
        setBeId(beId);
        viewStatus = isViewStatus(getBeId());
        setVariable("viewStatus",getViewStatus());

        initBeData();
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        // Choosing another beId reloads the status, the settings and the tree, then redraws the
        // whole form.
        if (vce.getComponent().getId().equals("beList")){
            setBeId(ConvertLib.toLong(vce.getNewValue()));
            viewStatus = isViewStatus(getBeId());
            setVariable("viewStatus",getViewStatus());
            initBeData();
            WebUtil.update(new String[]{"upStkCostForm"});
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // A period date must not be later than today; today itself passes, and the new value is
        // cast to Date without a null check.
        if (ve.getComponent().getId().equals("periodDate")){
            Date time = (Date) ve.getNewValue();
            return !time.after(DateLib.getCurDate());
        }else{
            return super.validateValue(ve);
        }
    }

    /**
     * Returns the cached check items as a list sorted by ascending chkOrder; fastjson's
     * getIntValue gives 0 for a missing chkOrder, so such items come first. Example: orders 3, 1,
     * 2 come out as 1, 2, 3.
     */
    private List<Map.Entry<String,JSONObject>> sortMap(Map<String, JSONObject> wcMap){

        Set<Map.Entry<String,JSONObject>> mapEntries = wcMap.entrySet();
        List<Map.Entry<String, JSONObject>> result = new LinkedList<>(mapEntries);
        Collections.sort(result, new Comparator< Map.Entry<String, JSONObject> >() {
            @Override
            public int compare(Map.Entry<String, JSONObject> o1, Map.Entry<String, JSONObject> o2) {
                return o1.getValue().getIntValue("chkOrder") - o2.getValue().getIntValue("chkOrder");
            }
        });

        return result;
    }

    /**
     * Only asks a still-running earlier worker to stop and does not wait for it, so two workers
     * can briefly overlap.
     */
    private void checkWaitAction(){
        if (waitThread!=null && waitThread.isAlive()){
            waitThread.interrupt();
        }
    }

    /**
     * Builds the month ranges on the request thread, then runs the stock check and update_cost in
     * a new thread, so the request returns at once while the page waits on the registered wait
     * action.
     */
    private void doClose(final int rowIndex){
        final SqlTable varList = genClosedTable(rowIndex);
        threadMessage = "";
        // The progress key is read on the request thread and set again inside the worker, so the
        // worker's progress steps report under this request's key.
        final String mainProgressKey = ProgressUtil.getProgressKey();
        checkWaitAction();
        final WaitAction waitAction = FacesUtil.getAssistant().registerWaitAction("doClose");
        waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ProgressUtil.setProgressKey(mainProgressKey);
                SqlTable chkList = genChkTable(varList);
                CostLocal costEJB = TrdgEJBLib.getCostEJB();
                if(costEJB != null) {
                    try {
                        // The check step covers progress 10 to 30 and the cost update covers 35 to
                        // 95.
                        ProgressUtil.startWrappedProcess("beforeCloseCheck",CawGlobal.getMess("ce01_trdg.chkStockData"),10,30);
                        List<StockCheckInfo> infoList = costEJB.check_stock(beId,chkList);
                        boolean chkPassed = true;
                        for(StockCheckInfo chkInfo : infoList){
                            CheckMsg msg = chkInfo.getMsg();
                            if(msg!=null && !msg.isPass()){
                                // At the first failed check the whole list is stored as the
                                // long-request result, which afterClosed later reads to post each
                                // failure.
                                LongRequestLib.putResult(waitAction.getId(),infoList);
                                chkPassed = false;
                                break;
                            }
                        }
                        ProgressUtil.endProcess();

                        ProgressUtil.startWrappedProcess("updateStockCost",CawGlobal.getMess("ce01_trdg.calcStockCost"),35,95);
                        // When a check fails the cost update is skipped, but its progress step is
                        // still started and ended, so the bar runs to the end.
                        if (chkPassed){
                            SqlTable status = costEJB.update_cost(beId,varList,true);
                            if(status!=null && status.size()>0){
                                // Only the message in the first status row is kept.
                                threadMessage = status.getValueStr(1,"message");
                            }
                        }
                        ProgressUtil.endProcess();
                    } catch (ProcessInterruptException e) {
                        CawLog.info(e.getMessage());
                    }
                }
                // Marked finished on every path, even when no cost EJB is found, so the waiting
                // page always gets its completion.
                LongRequestLib.getCache(waitAction.getId()).setFinished(true);
            }
        });
        waitThread.start();
    }

    /**
     * Unlike doClose, the pre-checks here run on the request thread through the
     * IUpdateSoctkCostDecorator decorators; the worker only inspects their results and calls
     * reverse_cost.
     */
    private void undoClose(final int rowIndex){
        final SqlTable varList = genUndoTable(rowIndex);
        final List<StockCheckInfo> infoList = ListLib.newList();
        DecorateVisitCallback<IUpdateSoctkCostDecorator> callback = new DecorateVisitCallback<IUpdateSoctkCostDecorator>() {
            @Override
            public boolean visited(IUpdateSoctkCostDecorator decorator, Object returnObject) {
                // Each non-null value a decorator returns is wrapped as a StockCheckInfo, and a
                // null return adds nothing.
                if (returnObject!=null){
                    StockCheckInfo chkInfo = new StockCheckInfo();
                    chkInfo.setMsg((CheckMsg) returnObject);
                    infoList.add(chkInfo);
                }
                return true;
            }
        };

        // The parameter array order is fixed: index 0 is beId (boxed as Long) and index 1 is the
        // undo ranges, which the lambda casts back.
        controller.visitDecorator(IUpdateSoctkCostDecorator.class,(decorator,params)->{
            return decorator.beforeUnDoClose((Long)(params)[0],
                    (SqlTable)(params)[1]);
            },
                new Object[]{beId,varList},
                callback);

        threadMessage = "";
        final String mainProgressKey = ProgressUtil.getProgressKey();
        checkWaitAction();
        final WaitAction waitAction = FacesUtil.getAssistant().registerWaitAction("undoClose");

        waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ProgressUtil.setProgressKey(mainProgressKey);
                CostLocal costEJB = TrdgEJBLib.getCostEJB();
                if(costEJB != null) {
                    try {
                        // Checking the decorator results covers progress 10 to 30; nothing is
                        // recomputed here, the list was filled before the thread started.
                        ProgressUtil.startWrappedProcess("beforeReverseCheck",CawGlobal.getMess("ce01_trdg.beforeReverseCheck"),10,30);
                        boolean chkPassed = true;
                        for(StockCheckInfo chkInfo : infoList){
                            CheckMsg msg = chkInfo.getMsg();
                            if(msg!=null && !msg.isPass()){
                                // Same contract as in doClose: the first failure stores the whole
                                // list for afterUndo to post.
                                LongRequestLib.putResult(waitAction.getId(),infoList);
                                chkPassed = false;
                                break;
                            }
                        }
                        ProgressUtil.endProcess();

                        ProgressUtil.startWrappedProcess("reverseStockCost",CawGlobal.getMess("ce01_trdg.reverseStock"),10,90);
                        if (chkPassed){
                            // Runs only when every decorator result passed; as in doClose, only
                            // the first status row's message is kept.
                            SqlTable status = costEJB.reverse_cost(beId,varList);
                            if(status!=null && status.size()>0){
                                threadMessage = status.getValueStr(1,"message");
                            }
                        }
                        ProgressUtil.endProcess();
                    } catch (ProcessInterruptException e) {
                        CawLog.info(e.getMessage());
                    }
                }
                // Marked finished even after an interrupt or without a cost EJB, so the page does
                // not wait forever.
                LongRequestLib.getCache(waitAction.getId()).setFinished(true);
            }
        });
        waitThread.start();
    }

    /**
     * Builds one row per check item whose expired flag is not true, in chkOrder order, and each
     * row covers the whole span being closed. Example: ranges Jan 1 to Jan 31 and Feb 1 to Feb 28
     * give every row msDate Jan 1 and meDate Feb 28.
     */
    private SqlTable genChkTable(SqlTable varList){
        SqlTable chkList = new SqlTable();

        chkList.addField(new SqlTableField("chkItem", String.class));
        chkList.addField(new SqlTableField("msDate", Date.class));
        chkList.addField(new SqlTableField("meDate", Date.class));

        Map<String, JSONObject> stkChkList = (Map<String, JSONObject>) CawCache.getObject("erp_stkChk", "stkChk");
        List<Map.Entry<String,JSONObject>> chkItemList = sortMap(stkChkList);
        for (Map.Entry<String, JSONObject> chkItem:chkItemList) {
            JSONObject obj = chkItem.getValue();
            // An item with no expired key counts as active.
            if (!obj.containsKey("expired") || !obj.getBooleanValue("expired")) {
                chkList.addRow();
                chkList.setValue(chkList.size(), "chkItem", chkItem.getKey());
                chkList.setValue(chkList.size(), "msDate", varList.getValue(1, "msDate"));
                chkList.setValue(chkList.size(), "meDate", varList.getValue(varList.size(), "meDate"));
            }
        }

        return chkList;
    }

    /**
     * Returns one row per calendar month from the day after stkClosed up to the clicked row's
     * endDate. Example: stkClosed 2023-03-31 and a clicked June row (endDate 2023-06-30) give Apr
     * 1–30, May 1–31 and Jun 1–30; if stkClosed is already at or after endDate, the table is
     * empty.
     */
    public SqlTable genClosedTable(int rowIndex){
        SqlTable varList = new SqlTable();

        varList.addField(new SqlTableField("msDate", Date.class));
        varList.addField(new SqlTableField("meDate", Date.class));
        varList.addField(new SqlTableField("addChkStkLog",Boolean.class));
        varList.addField(new SqlTableField("startTime",Date.class));
        varList.addField(new SqlTableField("logType",String.class));

        Date closeDate = (Date) showTable.getValue(rowIndex, "endDate");
        Date curDate = (Date) stkClosed.clone();
        // A single start time shared by every month row, so the log entries of one close run carry
        // the same time.
        Date startTime = DateLib.getCurTime();

        // With no closed date, the start is the first of the month of the earliest stock
        // transaction, or of today if there is none. That start is pulled back to one month before
        // the day after the clicked end date when it lies later, and one day is then taken off so
        // the loop starts on it. Example: earliest 2023-02-15 and clicked Jan 2023 row: Feb 1 is
        // after Jan 31, so it becomes Jan 1, then Dec 31, which yields the single range Jan 1–31.
        if (DateLib.isEmptyDate(curDate)) {

            SqlTable stock = ErpQueryUtil.searchDataByCond("allstock", " beId = " + beId + " order by tDate limit 0,1");
            if (stock != null && stock.size() >= 1) {
                curDate = (Date) stock.getValue(1, "tDate");
            } else {
                curDate = DateLib.getCurDate();
            }

            curDate = DateLib.parseDate(ConvertLib.toInteger(DateLib.dateValue(curDate, "y")) + "-" + StringLib.padl(DateLib.dateValue(curDate, "m"), 2, '0') + "-01");

            if (curDate.compareTo(closeDate) > 0) {
                curDate = DateLib.dateAdd(DateLib.dateAdd(closeDate, 1, "d"), -1, "m");
            }
            curDate = DateLib.dateAdd(curDate, -1, "d");
        }

        // Each pass moves curDate to the month end it just added, so the next month starts the
        // following day.
        while(curDate.compareTo(closeDate)<0){
            Date startDate = DateLib.dateAdd(curDate, 1, "d");
            Date endDate = DateLib.dateAdd(DateLib.dateAdd(startDate,1,"m"),-1,"d");
            curDate = endDate;

            varList.addRow();
            varList.setValue(varList.size(),"msDate",startDate);
            varList.setValue(varList.size(),"meDate",endDate);
            varList.setValue(varList.size(),"addChkStkLog",true);
            varList.setValue(varList.size(),"startTime",startTime);
            varList.setValue(varList.size(),"logType","manual");
        }

        return varList;
    }

    /**
     * Collects every closed month row from the clicked row to the end of the table, in table
     * order, so undoing a month also undoes all later closed months shown. An index outside
     * 1..size gives an empty table.
     */
    public SqlTable genUndoTable(int rowIndex){
        SqlTable varList = new SqlTable();

        varList.addField(new SqlTableField("msDate", Date.class));
        varList.addField(new SqlTableField("meDate", Date.class));

        if (rowIndex >0 && rowIndex<=showTable.size()){
            for (int rec=rowIndex;rec<=showTable.size();++rec){
                // Year rows are skipped, and only month rows carry the stkClosed flag set by
                // addMonth.
                if (showTable.getBoolean(rec,"stkClosed") && showTable.getInteger(rec,"level")==1){
                    varList.addRow();
                    varList.setValue(varList.size(),"msDate",showTable.getValue(rec,"startDate"));
                    varList.setValue(varList.size(),"meDate",showTable.getValue(rec,"endDate"));
                }
            }
        }

        return varList;
    }

    /**
     * Maps the client rowid request parameter to the row number in the upStkCost model.
     */
    public int getActionRowIndex(){
        EditTable eTable = (EditTable) WebUtil.findComponent("upStkCost");
        EditTableModel model = getTableModel(eTable.getTableName());
        return model.getRowIndex(FacesUtil.getRequestParamMap().get("rowid"));
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (command.equals("doClose")){
            doClose(getActionRowIndex());
        } else if (command.equals("undoClose")){
            undoClose(getActionRowIndex());
        } else if (MacUtil.isIn(command,new String[]{"afterClosed","afterUndo"})){
            String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
            LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
            if (longReqCache == null){
                return;
            }
            List<StockCheckInfo> infoList = (List<StockCheckInfo>) longReqCache.getResult();
            if (infoList!=null){
                for(StockCheckInfo chkInfo:infoList){
                    CheckMsg msg = chkInfo.getMsg();
                    if(msg!=null && !msg.isPass()){
                        WebMessage message = MessageUtil.createMessage(msg);
                        message.setAutoClose(false);
                        MessageUtil.postMessage("upStkCost",message);
                    }
                }
            }
            // threadMessage comes from the worker; it stays empty when the checks failed or the
            // cost call returned no status.
            if (!StringLib.isEmpty(threadMessage)){
                MessageUtil.postMessage(threadMessage);
            }

            // Settings are read again first, so stkClosed reflects the close or undo before the
            // tree is rebuilt from January of the period year.
            updateVarlist(MacUtil.getBeGlobalSetting(beId));
            refreshAccPeriod();
            if (command.equals("afterClosed")){
                setVariable("viewStatus",getViewStatus());
            }
            WebUtil.update(new String[]{"upStkCostForm"});
        } else if (command.equals("refreshStatus")){
            // LoadData rebuilds with updatePeriodDate set, which moves periodDate to the day after
            // the current closed date.
            LoadData();
            setVariable("viewStatus",getViewStatus());
            WebUtil.update("@form",vae.getComponent());
        } else if (command.equals("refresh_period")){
            refreshAccPeriod();
            MacWebUtil.reloadEditTable("upStkCost");
        } else if (command.equals("langChanged")){
            // Only month rows are relabelled; year rows show just the year number. Users with the
            // tw or cn language get the month number plus the localized month word, and everyone
            // else gets jmisSimpleMonth; with no user, sys_en is used.
            if(MessLib.isUseI18n("dept", "desc")){
                setVariable("beList",MacBeanUtil.createBeSelectList());
            }
            String lang = MessLib.sys_en;
            UserDto user = CawContext.getUser();
            if (user!=null) {
                lang = user.getLang();
            }

            for (int i = 1; i <= showTable.size(); ++i) {
                if (showTable.getBoolean(i, "isLeaf")) {
                    showTable.setValue(i,"periodAnalysis",
                            ((lang.equals(MessLib.sys_tw)) || (lang.equals(MessLib.sys_cn))?
                                    showTable.getInteger(i,"month") + CawGlobal.getMess(lang,"ce01_core.month"):
                                    MacUtil.jmisSimpleMonth(showTable.getInteger(i,"month"))  ) + " / " + showTable.getInteger(i,"year"));
                }
            }
        } else if (command.equals("viewSchedule")){
            // Opens the schedule dialog for this beId; its close is handled in dialogCallback.
            CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/viewSchedule.faces", "viewSchedule");
            dialog.addParam("beId",getBeId());
            dialog.addParam("scheduleType","updateStkCost");

            WebUtil.showDialog(dialog);
        } else if (command.equals("viewExcpStatus")){
            CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/viewException.faces", "viewException");
            dialog.addParam("beId",getBeId());

            WebUtil.showDialog(dialog);
        } else if(command.equals("refreshLog")) {
            this.refreshLog();
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae){
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog)vae.getSource();
        String dialogName = dialog.getDialogName();
        // After the schedule dialog closes, only the schedule status indicator and the exception
        // button are redrawn.
        if ("viewSchedule".equals(dialogName)){
            refreshScheduleStatus();
            WebUtil.update(new String[]{"scheduleStatus","viewExcpStatus"});
        }
    }

    /**
     * Returns false and posts a notice when stock closing is running for the bean's current beId;
     * a beId of 0 skips the check and returns true.
     */
    public boolean isViewStatus(Long beId){
        boolean status = true;
        if (status && beId !=0l && TradeUtil.isRunningCloseStock(getBeId())) {
            MessageUtil.postMessage(CawGlobal.getMess("ce01_trdg.costCalcRunning"));
            status = false;
        }

        return status;
    }

    /**
     * True when closing was running at the last status check or is running now; this value is what
     * is published as the viewStatus variable.
     */
    public boolean getViewStatus(){
        return !viewStatus || TradeUtil.isRunningCloseStock(getBeId());
    }

    @Override
    public boolean beforeFooterAddRow(String tableName, int rowIndex) {
        // Rows of the period tree can't be added or deleted from the footer.
        if (tableName.equals("upStkCost")){
            return false;
        }
        return super.beforeFooterAddRow(tableName, rowIndex);
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if (tableName.equals("upStkCost")){
            return false;
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // The close button is enabled only on month rows not yet closed, and the undo button only
        // on rows flagged closed, which addMonth sets only on month rows.
        if (tableName.equals("upStkCost")){
            if (columnName.equals("doCloseBtn")){
                if (!showTable.getBoolean(rowIndex,"stkClosed") && showTable.getInteger(rowIndex,"level") ==1){
                    return true;
                } else {
                    return false;
                }
            } else if (columnName.equals("undoCloseBtn")){
                if (showTable.getBoolean(rowIndex,"stkClosed") ){
                    return true;
                } else {
                    return false;
                }
            }
        }
        return super.footerCellEditable(tableName,rowIndex,columnName);
    }

    public void setShowTable(SqlTable showTable){
        this.showTable = showTable;
    }

    public SqlTable getShowTable(){
        return showTable;
    }

    public long getBeId() {
        return beId;
    }

    /**
     * Also stores the id as the default and as the beId view variable, so later screens and the
     * page use the same entity.
     */
    public void setBeId(long beId) {
        this.beId = beId;
        MacBeanUtil.setDefBeId(beId);
        setVariable("beId", beId);
    }

    /**
     * Defines the tree columns and binds the table to the upStkCost model once; later rebuilds
     * clear it through that model rather than replacing it.
     */
    private void initShowTable(){
        showTable = new SqlTable();
        showTable.addField(new SqlTableField("tree_id", Integer.class));
        showTable.addField(new SqlTableField("parentId", Integer.class));
        showTable.addField(new SqlTableField("level", Integer.class));
        showTable.addField(new SqlTableField("isLeaf", Boolean.class));
        showTable.addField(new SqlTableField("expanded", Boolean.class));
        showTable.addField(new SqlTableField("loaded", Boolean.class));
        showTable.addField(new SqlTableField("periodAnalysis",String.class));
        showTable.addField(new SqlTableField("startDate", Date.class));
        showTable.addField(new SqlTableField("endDate", Date.class));
        showTable.addField(new SqlTableField("stkClosed",Boolean.class));
        showTable.addField(new SqlTableField("year", Integer.class));
        showTable.addField(new SqlTableField("month", Integer.class));
        getTableModel("upStkCost").setTable(showTable);
    }

    /**
     * Without a global setting row, it posts an HTML notice with a link that opens the settings
     * frame for this beId, and it returns before the tree is built, so the table stays empty.
     */
    private void initBeData(){
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);

        updateVarlist(beFile);

        if (beFile ==null || beFile.size() ==0 ){
            Map<String, Object> params = new HashMap<>();
            params.put("beId", beId);
            String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%",
                    "<a onclick=\"top.myApp.openFrame('beFile',"+JSONObject.toJSONString(params).replace("\"", "'")+")\">"+
                            "["+CawGlobal.getMess("ce01_core.beGlobalSetting")+"]"+
                            "</a>"
            );
            MessageUtil.postHtmlMessage(message,false,true);
            return ;
        }

        refreshScheduleStatus();

        // stkStartDate was just set by updateVarlist to the earliest stock date, or to the empty
        // time, in which case the period starts on Jan 1 of the current year. Example: an earliest
        // date of 2021-05-10 gives accYear 2021 and accMonth 5, so the first year row lists May to
        // December.
        Date stkStartDate = (Date) getVariable("stkStartDate");
        Date periodDate = (Date)stkStartDate.clone();
        if(DateLib.isEmptyDate(periodDate))
            periodDate = DateLib.parseDate(ConvertLib.toInteger(DateLib.dateValue(DateLib.getCurDate(),"y")) + "-01-01");
        int curYear = ConvertLib.toInteger(DateLib.dateValue(periodDate,"y"));
        int curMonth = ConvertLib.toInteger(DateLib.dateValue(periodDate,"m"));
        setVariable("accYear",curYear);
        setVariable("accMonth",curMonth);
        setVariable("periodDate",periodDate);
        refreshAccPeriod(curYear,curMonth,false);
    }

    /**
     * Rebuilds from January of periodDate's year, ignoring accMonth.
     */
    private void refreshAccPeriod(){
        Date periodDate = (Date) getVariable("periodDate");
        int curYear = ConvertLib.toInteger(DateLib.dateValue(periodDate,"y"));
        int curMonth = 1;
        refreshAccPeriod(curYear,curMonth,false);
    }

    /**
     * Reloads the settings, then rebuilds from the stored accYear and accMonth, moving periodDate
     * to just after the closed date.
     */
    private void LoadData(){
        updateVarlist(MacUtil.getBeGlobalSetting(beId));
        int curYear = ConvertLib.toInteger(getVariable("accYear"));
        int curMonth = ConvertLib.toInteger(getVariable("accMonth"));
        refreshAccPeriod(curYear,curMonth,true);
    }

    /**
     * Clears the table and adds five year nodes starting at curYear; only the first starts at
     * curMonth, and the rest start in January. The year expanded is the one holding the next open
     * month: stkClosed's year, plus one if it closed in December. Example: stkClosed 2022-12-31
     * and curYear 2021 give closeYear 2023, so the third year row is expanded.
     */
    private void refreshAccPeriod(int curYear, int curMonth, boolean updatePeriodDate){
        EditTableModel tableModel =  getTableModel("upStkCost");
        if (tableModel != null){
            tableModel.clear();
        }
        int closeYear = curYear;

        if (!DateLib.isEmptyDate(stkClosed)){
            closeYear = ConvertLib.toInteger(DateLib.dateValue(stkClosed,"year"));
            int closeMonth = ConvertLib.toInteger(DateLib.dateValue(stkClosed,"month"));
            if(closeMonth == 12){
                closeYear ++;
            }
            // When asked, periodDate moves to the day after stkClosed and the five-year window
            // starts at stkClosed's year, while curMonth stays as passed in.
            if (updatePeriodDate) {
                setVariable("periodDate", DateLib.dateAdd(stkClosed, 1, "d"));
                curYear = ConvertLib.toInteger(DateLib.dateValue(stkClosed, "y"));
            }
        }

        // The first year is also expanded when closeYear lies outside the five-year window, or
        // when nothing is closed (closeYear then equals curYear).
        addYear(curYear, curMonth,closeYear==curYear||closeYear>(curYear+4)||closeYear<(curYear));
        ++curYear;
        addYear(curYear, 1,closeYear==curYear);
        ++curYear;
        addYear(curYear, 1,closeYear==curYear);
        ++curYear;
        addYear(curYear, 1,closeYear==curYear);
        ++curYear;
        addYear(curYear, 1,closeYear==curYear);

    }

    /**
     * The row number from addRow doubles as tree_id and as the parentId of the months added below
     * it. The year spans Jan 1 to Dec 31, and months curMonth..12 follow in order.
     */
    private void addYear(int curYear, int curMonth,boolean expanded){
        int rec = showTable.addRow();
        showTable.setValue(rec,"tree_id",rec);
        showTable.setValue(rec,"loaded",true);
        showTable.setValue(rec,"expanded",expanded);
        showTable.setValue(rec, "parentId", 0);
        showTable.setValue(rec, "level", 0);
        showTable.setValue(rec, "isLeaf", false);
        showTable.setValue(rec, "year", curYear);
        showTable.setValue(rec, "periodAnalysis", curYear);
        Date startDate = DateLib.parseDate(curYear + "-" + StringLib.padl("01",2, '0') + "-01");
        Date endDate = DateLib.dateAdd(DateLib.dateAdd(startDate,1,"y"),-1,"d");
        showTable.setValue(rec,"startDate",startDate);
        showTable.setValue(rec,"endDate",endDate);

        while (curMonth <= 12){
            addMonth(curYear, curMonth++,rec);
        }
    }

    /**
     * The month runs from the 1st to the day before the next month's 1st, so Feb 2024 ends on Feb
     * 29. Its label follows the same language rule as langChanged.
     */
    private void addMonth(int curYear, int curMonth, int parentId){
        int rec = showTable.addRow();
        showTable.setValue(rec,"tree_id",rec);
        showTable.setValue(rec,"loaded",true);
        showTable.setValue(rec,"expanded",false);
        showTable.setValue(rec,"parentId",parentId);
        showTable.setValue(rec,"level",1);
        showTable.setValue(rec,"isLeaf",true);
        showTable.setValue(rec, "year", curYear);
        showTable.setValue(rec, "month", curMonth);

        String lang = MessLib.sys_en;
        UserDto user = CawContext.getUser();
        if (user!=null) {
            lang = user.getLang();
        }

        showTable.setValue(rec,"periodAnalysis",
                ((lang.equals(MessLib.sys_tw)) || (lang.equals(MessLib.sys_cn))?
                        curMonth + CawGlobal.getMess(lang,"ce01_core.month"):
                        MacUtil.jmisSimpleMonth(curMonth)  ) + " / " + curYear);
        Date startDate = DateLib.parseDate(curYear + "-" + StringLib.padl(String.valueOf(curMonth), 2, '0') + "-01");

        Date endDate = DateLib.dateAdd(DateLib.dateAdd(startDate,1,"m"),-1,"d");
        showTable.setValue(rec,"startDate",startDate);
        showTable.setValue(rec,"endDate",endDate);

        // A month counts as closed only when stkClosed is on or after its last day; otherwise
        // stkClosed is left unset.
        if ( stkClosed.compareTo((Date) showTable.getValue(rec,"endDate")) >=0){
            showTable.setValue(rec,"stkClosed",true);
        }
        // Applies only when the table has a genStkJL column: months starting on or before that
        // date are flagged.
        if (showTable.isFieldExist("genStkJL") && getVariable("genStkJL")!=null){
            Date stkGenJL = (Date) getVariable("genStkJL");
            if (stkGenJL.compareTo((Date) showTable.getValue(rec,"startDate")) >=0 ){
                showTable.setValue(rec,"genStkJL",true);
            }
        }
    }

    /**
     * Copies the first settings row into view variables and stkClosed. With no row, or a null
     * closed date, the empty time is used instead, so addMonth can always compare against
     * stkClosed.
     */
    private void updateVarlist(SqlTable beFile){
        if (beFile !=null && beFile.size() > 0){
            setVariable("lockDateSc", (Date)beFile.getValue(1,"lockDateSc"));
            setVariable("stkClosed",(Date)beFile.getValue(1,"stkClosed"));
            setVariable("modifyDate",(Date)beFile.getValue(1,"stkClosedModifyDate"));
            setVariable("modifyUid",beFile.getLong(1,"stkClosedModifyUid"));
            stkClosed = (Date)beFile.getValue(1,"stkClosed");
        } else {
            setVariable("lockDateSc", DateLib.getEmptyTime());
            setVariable("stkClosed",DateLib.getEmptyTime());
            setVariable("modifyDate",DateLib.getEmptyTime());
            setVariable("modifyUid",0l);
            stkClosed = DateLib.getEmptyTime();
        }
        if (stkClosed ==null){
            stkClosed = DateLib.getEmptyTime();
        }

        Date stkStartDate = DateLib.getCurDate();

        // Earliest stock transaction for this beId, found by sorting on tDate and taking one row;
        // the empty time is used when there is none.
        SqlTable stock = ErpQueryUtil.searchDataByCond("allstock"," beId = " + beId + " order by tDate limit 0,1");
        if (stock !=null && stock.size() >=1){
            stkStartDate = (Date)stock.getValue(1,"tDate");
            setVariable("stkStartDate",stkStartDate);
        } else {
            setVariable("stkStartDate",DateLib.getEmptyTime());
        }
        WebUtil.update(new String[]{"modifyDate","modifyUid"});
    }

    /**
     * Publishes 0 when there is no cost EJB or no schedule row, 1 when the first row's logInfo is
     * empty, and 2 when it holds text.
     */
    public void refreshScheduleStatus(){
        int scheduleStatus = 0;
        CostLocal costEJB = TrdgEJBLib.getCostEJB();
        if(costEJB != null) {
            SqlTable ScheduleStatus = costEJB.getScheduleStatus(beId,true);
            if(ScheduleStatus!=null && ScheduleStatus.size()>0){
                scheduleStatus = StringLib.isEmptyStr(ScheduleStatus.getValueStr(1,"logInfo"))?1:2 ;
            }
        }

        setVariable("scheduleStatus", scheduleStatus);
    }

    public String getLogType(){
        return this.logType;
    }

    public void setLogType(String logType){
        this.logType = logType;
    }

    public SqlTable getChkstklog(){
        return this.chkstklog;
    }

    public void setChkstklog(SqlTable chkstklog){
        this.chkstklog = chkstklog;
    }

    public int getLogSize(){
        return logSize;
    }

    public void setLogSize(int logSize){
        this.logSize = logSize;
    }

    /**
     * Loads at most logSize closing log rows of the chosen type, with "all" meaning no filter. It
     * adds a statusInfo column holding the localized success or failed text, chosen from each
     * row's status flag.
     */
    public void refreshLog() {
        String type = this.logType;
        if("all".equals(type))  type = "";

        CostLocal costEJB = TrdgEJBLib.getCostEJB();

        this.chkstklog = costEJB.getChkStkLog(this.getBeId(),this.logSize,type);
        chkstklog.addField(new SqlTableField("statusInfo",String.class));

        String successStr = CawGlobal.getMess("success");
        String failedStr = CawGlobal.getMess("failed");
        // Iterating the SqlTable yields row numbers, which are used directly as indexes.
        for (int i : chkstklog) {
            if (chkstklog.getBoolean(i,"status")){
                chkstklog.setString(i,"statusInfo",successStr);
            } else {
                chkstklog.setString(i,"statusInfo",failedStr);
            }
        }

        WebUtil.update(new String[]{"log_panel"});
    }
}
