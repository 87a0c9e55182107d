/*
 * Backs a view-scoped page that shows the business entity's accounting periods as a two-level tree
 * (one header row per financial year, one leaf row per period) in the footer table "accbalprd",
 * and runs period balance closing and reversal on it. On read or refresh, updateHeaderDate loads
 * the lock and posting dates into view variables, then generateAccountPeriod merges the period
 * list into the footer, fetches posting status per date range, fills uppostJlMap and builds the
 * tree. actionPerformed closes rows forward or reverses them backward, one AccountBalUtil call per
 * row, and stops at the first failure. isLock and updateCloseTime read the view variables
 * lockDateAc_v, postPlDate_v and curEndDate, so those variables must be set before either runs.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.AccountBalUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.AccPeriodUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * JSF bean named acAccountBal; each view gets its own instance, so uppostJlMap and the view
 * variables live as long as the page.
 */
@ManagedBean(name = "acAccountBal")
@ViewScoped
public class AccountBalBean extends MacModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * Maps a "startDate^v^endDate" key, built from the value strings of a period's dates, to a
     * table of that range's unposted journals (jlId, tDate). generateAccountPeriod clears and
     * refills it, and the btn_unpostjl row button reads it.
     */
    public Map<String, SqlTable> uppostJlMap = new HashMap();

    @Override
    public void afterCreated(ModuleAction action) {
        // When a finance setting row exists for the entity, the existing record is opened by its
        // id instead of starting a new one, so the page always edits that one setting record.
        SqlTable financeFile = FinanceUtil.getFinanceSettingData(getBeId());
        if (financeFile != null && financeFile.size() > 0) {
            this.getModuleController().readRecord(financeFile.getLong(1, "id"));
            WebUtil.update(new String[]{"mainView"});
        } else {
            // No setting record yet: standard create, then the header dates are filled.
            super.afterCreated(action);
            prepareData(action);
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Rebuilds the view only when the read reports a true status; a missing status counts as
        // false.
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status,false)) {
            prepareData(action);
            generateAccountPeriod();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
        generateAccountPeriod();
    }

    /**
     * The action argument is not used; only the header dates are refreshed.
     */
    private void prepareData(ModuleAction action) {
        updateHeaderDate();
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (MacUtil.isIn(command, new String[]{"doClose", "undoClose"})) {
            EditTable eTable = (EditTable) WebUtil.findComponent("accbalprd");
            // Maps the "rowid" request parameter to the row index of the clicked period in
            // accbalprd.
            int rowIndex = getTableModel(eTable.getTableName()).getRowIndex(FacesUtil.getRequestParamMap().get("rowid"));
            // the periods are kept with the setting, so a close before they are first saved saves them first (read
            // back in the same order)
            boolean unsaved = getModuleController().getId() == 0;
            // Any footer row with id 0 is unsaved, as is a record with id 0.
            for (int i = 1; i <= getMainFooter().size(); i++) {
                unsaved = unsaved || getMainFooter().getLong(i, "id") == 0;
            }
            if (unsaved) {
                ModuleAction save = new ModuleAction(ModuleAction.ActionType.save, null);
                getModuleController().runModuleAction(save);
                // Stops without closing anything unless the save reports a true status.
                if (!ConvertLib.toBoolean(save.getData(ModuleAction.ActionParam.status))) {
                    return;
                }
            }
            SqlTable accbalprd = getMainFooter();
            boolean updateStatus = false;
            String updateMess = "";
            // The progress bar starts at 5 and the loops below move it toward 95.
            ProgressUtil.updateProcessStatus(5);
            if ("doClose".equals(command)) {
                // Closing an already closed row does nothing. No message is posted and the
                // progress bar is ended.
                if (accbalprd.getBoolean(rowIndex, "closed")) {
                    ProgressUtil.endProcess();
                    return;
                }
                long beId = this.getBeId();
                long accPeriodId = 0;
                int accPeriod = 0;
                int finYear = 0;
                int period = 0;
                Date startDate = DateLib.getEmptyTime();
                Date endDate = DateLib.getEmptyTime();
                // Walks from the first row down to the clicked row, so closing a period also
                // closes every earlier open leaf period in order. Year header rows (isLeaf false)
                // and extra periods are skipped, and so are rows already closed.
                for (int i = 1; i <= rowIndex; i++) {
                    if (accbalprd.getBoolean(i, "isLeaf") && !accbalprd.getBoolean(i, "closed") && !accbalprd.getBoolean(i, "isExtra")) {
                        updateStatus = false;
                        accPeriodId = accbalprd.getLong(i, "accPeriodId");
                        accPeriod = accbalprd.getInteger(i, "accPeriod");
                        finYear = accbalprd.getInteger(i, "finYear");
                        period = accbalprd.getInteger(i, "period");
                        startDate = (Date) accbalprd.getValue(i, "startDate");
                        endDate = (Date) accbalprd.getValue(i, "endDate");

                        // Integer arithmetic; for example, with rowIndex 10 and i = 6, the bar
                        // shows 5 + 5 * 90 / 10 = 50.
                        ProgressUtil.updateProcessStatus((5 + (i - 1) * 90 / rowIndex), DateLib.dateToString(startDate) + " -> " + DateLib.dateToString(endDate));
                        // Dates are sent as strings; the first returned table is read as the
                        // status of this one period.
                        List<SqlTable> myTables = AccountBalUtil.updateAccBal(beId, accPeriodId, accPeriod, finYear, period, DateLib.dateToString(startDate), DateLib.dateToString(endDate));
                        if (myTables != null && myTables.size() > 0) {
                            SqlTable myResult = myTables.get(0);
                            if (myResult != null && myResult.size() > 0) {
                                // Only the exact status "success" counts; the message is kept
                                // either way, so the one posted after the loop is from the last
                                // period tried.
                                if ("success".equals(myResult.getString(1, "status"))) {
                                    updateStatus = true;
                                }
                                updateMess = myResult.getValueStr(1, "message");
                            }
                        }
                        // On the first failure the loop stops: that period and all later ones stay
                        // open, while periods closed earlier in this loop keep their closed flag.
                        if (!updateStatus) {
                            break;
                        }
                        // Only the in-memory row is marked here; the saved state is left to the
                        // util call.
                        accbalprd.setValue(i, "closed", true);
                    }
                }
            } else if ("undoClose".equals(command)) {
                if (!accbalprd.getBoolean(rowIndex, "closed")) {
                    ProgressUtil.endProcess();
                    return;
                }
                long beId = this.getBeId();
                long accPeriodId = 0;
                int accPeriod = 0;
                int finYear = 0;
                int period = 0;
                Date startDate = DateLib.getEmptyTime();
                Date endDate = DateLib.getEmptyTime();
                // Walks backward from the last row to the clicked row, so reversing a period also
                // reverses every later closed period first. Unlike closing, this checks only the
                // closed flag, not isLeaf or isExtra.
                for (int i = accbalprd.size(); i >= rowIndex; i--) {
                    if (accbalprd.getBoolean(i, "closed")) {
                        updateStatus = false;
                        accPeriodId = accbalprd.getLong(i, "accPeriodId");
                        accPeriod = accbalprd.getInteger(i, "accPeriod");
                        finYear = accbalprd.getInteger(i, "finYear");
                        period = accbalprd.getInteger(i, "period");
                        startDate = (Date) accbalprd.getValue(i, "startDate");
                        endDate = (Date) accbalprd.getValue(i, "endDate");

                        // Progress runs from 5 up to about 95 as i counts down from the last row
                        // to the clicked row.
                        ProgressUtil.updateProcessStatus((5 + (accbalprd.size() - i) * 90 / (accbalprd.size() - rowIndex + 1)), DateLib.dateToString(startDate) + " -> " + DateLib.dateToString(endDate));
                        // Worked progress: with 12 rows and rowIndex 9 the divisor is 4, so i = 12
                        // shows 5 and i = 9 shows 5 + 3 * 90 / 4 = 72.
                        List<SqlTable> myTables = AccountBalUtil.reverseAccBal(beId, accPeriodId, accPeriod, finYear, period, DateLib.dateToString(startDate), DateLib.dateToString(endDate));
                        if (myTables != null && myTables.size() > 0) {
                            SqlTable myResult = myTables.get(0);
                            if (myResult != null && myResult.size() > 0) {
                                if ("success".equals(myResult.getString(1, "status"))) {
                                    updateStatus = true;
                                }
                                updateMess = myResult.getValueStr(1, "message");
                            }
                        }
                        if (!updateStatus) {
                            break;
                        }
                        // Clearing autoClose and autoCloseTime makes updateCloseTime show an empty
                        // last close time for the reversed row.
                        accbalprd.setValue(i, "closed", false);
                        accbalprd.setValue(i, "autoClose", false);
                        accbalprd.setValue(i, "autoCloseTime", DateLib.getEmptyTime());
                    }
                }
            }
            // Posts the message of the last period processed; when the loop ran no util call,
            // updateMess keeps its initial value.
            MessageUtil.postMessage(CawGlobal.getMess(updateMess));
            ProgressUtil.endProcess();
            // Refreshes accCloseAsAt from the new last closed row and recomputes the next close
            // times from the changed closed flags.
            updateHeaderDate();
            updateCloseTime();
            setVariable("viewStatus", false);
            WebUtil.update(new String[]{"accountBalForm"});
        } else if (command.equals("btn_autoClose")) {
            // The auto-close dialog is seeded with the job's next fire time (only when the cawjob
            // row exists), the current period's end date and the auto-close settings from the main
            // record.
            CawDialog dialog = new CawDialog("/view/erp/ac/dialog/autoAccBal.faces", "autoAccBal");
	    SqlTable myTable = getJob();
	    if(myTable != null && myTable.size() > 0){
		dialog.addParam("nextFireTime",myTable.getValueStr(1, "nextTime"));
	    }
            dialog.addParam("curEndDate",getVariable("curEndDate"));
            dialog.addParam("autoCloseDays",getMainData().getInteger(1,"autoCloseDays"));
            dialog.addParam("autoCloseTime",getMainData().getValueStr(1,"autoCloseTime"));
            dialog.addParam("alertUserList",getMainData().getValueStr(1,"alertUserList"));
            WebUtil.showDialog(dialog);
        } else {
            // Any other command is taken only from the accbalprd edit table; its row index comes
            // from the table itself, not from the request.
            if (vae.getComponent() instanceof  EditTable) {
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                if (vae.getComponent().getId().equals("accbalprd")) {
                    SqlTable accbalprd = getMainFooter();
                    if (isIn(eTable.getActionCommand(), new String[]{"btn_unpostjl"})) {
                        // Same key format as in generateAccountPeriod; when the range has no map
                        // entry, no dialog opens.
                        String key = accbalprd.getValueStr(rowIndex,"startDate") + "^v^" + accbalprd.getValueStr(rowIndex,"endDate");
                        if (uppostJlMap.containsKey(key)) {
                            BrowserData bData = new BrowserData();
                            bData.setBrowseData(uppostJlMap.get(key));
                            bData.setTitle(CawGlobal.getMess("ce01_ac.viewUnposted"));
                            bData.setTableHeight(160);
                            bData.setDialogWidth(600);
                            List<BrowseItem> browseItems = new ArrayList<>();
                            browseItems.add(new BrowseItem("jlId", "cawLookup", "ce01_ac.journalVoucher", "viewJl"));
                            browseItems.add(new BrowseItem("tDate", "cawDate", "core.date", "date"));
                            bData.setBrowseItems(browseItems);
                            MacWebUtil.showBrowseDialog("uppostJl", bData);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        boolean valid = true;
        valid = super.validateValue(ve);
        return valid;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        // Changing the business entity recomputes whether the page may act, which can also post
        // the running-close or missing-setting messages.
        if (vce.getComponent().getId().equals("beList")) {
            setVariable("viewStatus", isViewStatus(getBeId()));
            WebUtil.update(new String[]{"accountBalForm"});
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        // Only an OK close of the autoAccBal dialog with a non-empty result applies anything.
        if(dialog.getDialogName().equals("autoAccBal")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                JSONObject result = (JSONObject) dialog.getReturn().getResult();
                if (result != null && result.size() > 0) {
                    // The three settings are stored on the main record and also passed, with the
                    // dialog's "action" value, to setAutoCloseAccBal; updateCloseTime then reads
                    // autoCloseDays and autoCloseTime back from the main record.
                    getMainData().setInteger(1,"autoCloseDays",ConvertLib.toInteger(result.get("autoCloseDays")));
                    getMainData().setString(1,"autoCloseTime",ConvertLib.toString(result.get("autoCloseTime")));
                    getMainData().setString(1,"alertUserList",ConvertLib.toString(result.get("alertUserList")));
                    AccountBalUtil.setAutoCloseAccBal(getBeId(),ConvertLib.toInteger(result.get("action")),ConvertLib.toInteger(result.get("autoCloseDays")),
                            ConvertLib.toString(result.get("autoCloseTime")),ConvertLib.toString(result.get("alertUserList")));
                    updateCloseTime();
                    MacWebUtil.reloadEditTable("accbalprd");
                }
            }
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // Gates the row buttons of accbalprd; getFooterCellStyle calls this too, so the colour
        // always matches whether a button can be used.
        if (tableName.equals("accbalprd")) {
            SqlTable accbalprd = getMainFooter();
            if ("btn_close".equals(columnName)) {
                // Close needs a leaf, non-extra row whose allowedClose is true (it and all rows
                // above it fully posted), that is still open, and whose end date is on or before
                // both the lock date and the posting date.
                if (accbalprd.getBoolean(rowIndex, "isLeaf") && !accbalprd.getBoolean(rowIndex, "isExtra") && accbalprd.getBoolean(rowIndex, "allowedClose")) {
                    return !accbalprd.getBoolean(rowIndex, "closed") && isLock(rowIndex);
                } else {
                    return false;
                }
            } else if ("btn_reverse".equals(columnName)) {
                // Reverse is offered on the same kind of rows, but only when they are closed; the
                // lock dates are not checked.
                if (accbalprd.getBoolean(rowIndex, "isLeaf") && !accbalprd.getBoolean(rowIndex, "isExtra")&& accbalprd.getBoolean(rowIndex, "allowedClose")) {
                    return accbalprd.getBoolean(rowIndex, "closed");
                } else {
                    return false;
                }
            } else if("btn_unpostjl".equals(columnName)){
                // The unposted-journal button is disabled when postStatus is "Y" or empty;
                // otherwise the base rule decides.
                if(MacUtil.isIn(accbalprd.getValueStr(rowIndex,"postStatus"),new String[]{"Y",""})){
                    return false;
                }
            }
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public String getFooterCellStyle(String tableName, int rowIndex, String columnName) {
        // Green background only on close and reverse cells that are currently editable.
        if (tableName.equals("accbalprd") && isIn(columnName, new String[]{"btn_close", "btn_reverse"}) && footerCellEditable(tableName, rowIndex, columnName)) {
            return " background : #37BC9B !important; ";
        }
        return super.getFooterCellStyle(tableName, rowIndex, columnName);
    }

    /**
     * True when the row's end date is on or before both lockDateAc_v and postPlDate_v.
     * updateHeaderDate must have run first, since both are read from the view variables.
     */
    private boolean isLock(int rowIndex) {
        Date endDate = (Date) this.getMainFooter().getValue(rowIndex, "endDate");
        return (endDate.compareTo((Date) getVariable("lockDateAc_v")) <= 0) && (endDate.compareTo((Date) getVariable("postPlDate_v")) <= 0);
    }

    public void generateAccountPeriod() {
        SqlTable accbalprd = getMainFooter();
        // Display-only columns for the tree and the close times are added before any rows are
        // merged.
        accbalprd.addField(new SqlTableField("tree_id", Integer.class));
        accbalprd.addField(new SqlTableField("parentId", Integer.class));
        accbalprd.addField(new SqlTableField("level", Integer.class));
        accbalprd.addField(new SqlTableField("isLeaf", Boolean.class));
        accbalprd.addField(new SqlTableField("expanded", Boolean.class));
        accbalprd.addField(new SqlTableField("loaded", Boolean.class));
        accbalprd.addField(new SqlTableField("periodAnalysis", String.class));
        accbalprd.addField(new SqlTableField("isExtra", Boolean.class));
        accbalprd.addField(new SqlTableField("lastCloseTime", String.class));
        accbalprd.addField(new SqlTableField("nextCloseTime", String.class));

        // Uses only the entity's main account period type; periods are matched to footer rows by
        // accPeriodId against the period id.
        String accPrdType = AccPeriodUtil.getMainAccountPeriodType(this.getBeId());
        SqlTable accountPeriod = AccPeriodUtil.getAccPrd(this.getBeId(), accPrdType);
        if (accountPeriod != null && accountPeriod.size() > 0) {
            int row = 0;
            for (int i = 1; i <= accountPeriod.size(); i++) {
                int rec = MacSqlTableLib.seek(accbalprd, new String[]{"accPeriodId"}, accountPeriod, new String[]{"id"}, i);
                if (rec == -1) { // period not yet in accbalprd
                    row = accbalprd.addRow();
                    accbalprd.setLong(row, "accPeriodId", accountPeriod.getLong(i, "id"));
                    accbalprd.setValue(row, "accPeriod", accountPeriod.getValue(i, "accPeriod"));
                    accbalprd.setValue(row, "finYear", accountPeriod.getValue(i, "finYear"));
                    // The period column is copied only when the period list has it; otherwise new
                    // rows leave it unset.
                    if (accountPeriod.isFieldExist("period")) {
                        accbalprd.setValue(row, "period", accountPeriod.getValue(i, "period"));
                    }
                    accbalprd.setValue(row, "startDate", accountPeriod.getValue(i, "startDate"));
                    accbalprd.setValue(row, "endDate", accountPeriod.getValue(i, "endDate"));
                    accbalprd.setValue(row, "isExtra", accountPeriod.getBoolean(i, "isExtra"));
                    accbalprd.setValue(row, "periodAnalysis", accountPeriod.getString(i, "periodAnalysis"));
                    accbalprd.setValue(row, "closed", false);

                } else { // period already in accbalprd
                    // Existing rows keep their closed state and dates, and take only the analysis
                    // text and extra flag from the period list.
                    accbalprd.setValue(rec, "periodAnalysis", accountPeriod.getString(i, "periodAnalysis"));
                    accbalprd.setValue(rec, "isExtra", accountPeriod.getBoolean(i, "isExtra"));
                }
            }
        }

        // Rows are sorted before the status pass because the allowedClose chain below depends on
        // row order.
        MacSqlTableLib.changeOrder(accbalprd, new String[]{"finYear", "accPeriod", "extraNo", "isExtra"});


        Map<String, String> apvStatusMap = new HashMap();
        Map<String, String> postStatusMap = new HashMap();
        // The map is rebuilt from scratch each time, so ranges that no longer appear lose their
        // journal list.
        uppostJlMap.clear();
        accbalprd.addField(new SqlTableField("apvStatus", String.class));
        accbalprd.addField(new SqlTableField("postStatus", String.class));
        accbalprd.addField(new SqlTableField("allowedClose", Boolean.class));
        accbalprd.addField(new SqlTableField("unpostJl", String.class));

        String[] keys = new String[]{"startDate", "endDate"};
        // Every row's start and end date pair goes to loadPrdStatus as one XML string; the first
        // result table holds status per range, the second the unposted journals.
        String dateList = MacXMLUtil.buildXmlString(accbalprd, keys);
        List<SqlTable> myTables = AccountBalUtil.loadPrdStatus(this.getBeId(), dateList);
        if (myTables != null && myTables.size() > 0) {
            SqlTable myResult = myTables.get(0);
            SqlTable unpostJl = myTables.get(1);
            if (myResult != null && myResult.size() > 0) {
                for (int rec = 1; rec <= myResult.size(); rec++) {
                    String key = myResult.getValueStr(rec, "startDate") + "^v^" + myResult.getValueStr(rec, "endDate");
                    // A status value of zero maps to "Y" and any other value maps to "N", for both
                    // approval and posting.
                    apvStatusMap.put(key, myResult.getDouble(rec,"apvStatus") == 0 ? "Y" : "N");
                    postStatusMap.put(key, myResult.getDouble(rec,"postStatus") == 0 ? "Y" : "N");
                    if (unpostJl != null) {
                        // For each status row, an empty table with the unposted-journal columns is
                        // filled with the unpostJl rows whose range key equals this row's key. A
                        // range with no such rows still gets an empty table in the map.
                        SqlTable curUnpostJl = unpostJl.genEmptyTable();
                        ITableAppend lotnoAppend = new TableAppendAuto(curUnpostJl, unpostJl) {
                            @Override
                            public boolean condition() {
                                return (unpostJl.getValueStr(incRow, "startDate") + "^v^" + unpostJl.getValueStr(incRow, "endDate")).equals(key);
                            }
                        };
                        lotnoAppend.action();
                        uppostJlMap.put(key, curUnpostJl);
                    }

                }
            }
        }

	// Today's date picks the current period: the first row whose start and end dates enclose it.
	Date date = DateLib.getCurDate();
        Date curEndDate = null;
        // generate level,isleaf,parentid,treeid
        int size = accbalprd.size();
        // The bound is read before the loop, so year header rows that checkParentId appends during
        // the loop are not visited.
        for (int rec = 1; rec <= size; rec++) {
            String key = accbalprd.getValueStr(rec, "startDate") + "^v^" + accbalprd.getValueStr(rec, "endDate");
            // A range missing from the status result counts as fully approved and posted ("Y").
            if (apvStatusMap.containsKey(key)) {
                accbalprd.setValue(rec, "postStatus", postStatusMap.get(key));
                accbalprd.setValue(rec, "apvStatus", apvStatusMap.get(key));
            } else {
                accbalprd.setValue(rec, "postStatus", "Y");
                accbalprd.setValue(rec, "apvStatus", "Y");
            }
            // allowedClose is a running AND down the sorted rows. For example, postStatus Y, Y, N,
            // Y gives true, true, false, false, so one unposted period blocks closing every row
            // after it.
            boolean allowedClose = accbalprd.getString(rec, "postStatus").equals("Y");
            if (rec > 1) {
                allowedClose = allowedClose && accbalprd.getBoolean(rec - 1, "allowedClose");
            }
            accbalprd.setValue(rec, "allowedClose", allowedClose);
            
            // Both dates must be set; the first matching row wins, so later overlapping rows are
            // ignored.
            if(curEndDate == null && accbalprd.getValue(rec,"startDate") != null 
		    && accbalprd.getValue(rec,"endDate") != null  
                    && date.compareTo((Date)accbalprd.getValue(rec,"startDate")) >= 0
                    && date.compareTo((Date)accbalprd.getValue(rec,"endDate")) <= 0 ){
               curEndDate = (Date)accbalprd.getValue(rec,"endDate");
            }

            // a year's header row that was saved with the periods is read back as no period
            if (accbalprd.getLong(rec, "accPeriodId") == 0) {
                // The header row keeps its own new tree id and becomes a root (level 0, parent 0).
                accbalprd.setValue(rec, "tree_id", getNextTreeId(accbalprd));
                accbalprd.setValue(rec, "isLeaf", false);
                accbalprd.setValue(rec, "level", 0);
                accbalprd.setValue(rec, "parentId", 0);
                continue;
            }
            // Each leaf gets a tree id one above the current maximum, then is hung under its
            // year's header row, which checkParentId adds if it does not exist yet.
            int treeId = getNextTreeId(accbalprd);
            accbalprd.setValue(rec, "tree_id", treeId);
            accbalprd.setValue(rec, "isLeaf", true);
            accbalprd.setValue(rec, "level", 1);
            accbalprd.setValue(rec, "parentId", checkParentId(accbalprd, accbalprd.getInteger(rec, "finYear"), false));
        }
	
	// With no period covering today, today itself is used as the current end date.
	if(curEndDate == null){
            curEndDate = date;
        }
	// Read later by updateCloseTime and passed to the auto-close dialog.
	setVariable("curEndDate",curEndDate);

        // Sorted again so the header rows appended at the end move among their year's periods.
        MacSqlTableLib.changeOrder(accbalprd, new String[]{"finYear", "accPeriod", "extraNo", "isExtra"});

        for (int i = 1; i <= accbalprd.size(); i++) {
            // itemNo is the 1-based row number padded on the left with spaces to width 6; for
            // example, row 7 becomes five spaces and "7".
            accbalprd.setValue(i, "itemNo", StringLib.padl(i + "", 6, ' '));
        }

	// Runs after curEndDate is set, since it compares each period's end date with it.
	updateCloseTime();
        MacWebUtil.reloadEditTable("accbalprd");
    }

    /**
     * Returns the 1-based index of the last row whose closed flag is set, or 0 when no row is
     * closed.
     */
    public int getIndexOfLastClosePeriod() {
        SqlTable accbalprd = this.getMainFooter();
        for (int i = accbalprd.size(); i >= 1; i--) {
            if (accbalprd.getBoolean(i, "closed")) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Copies the entity's global lock date, posting date and last close modifier into view
     * variables. The _v variables hold Date values for isLock, while the plain names hold
     * formatted text for display; with no settings row, empty times and uid 0 are used.
     */
    public void updateHeaderDate() {
        SqlTable beFile = MacUtil.getBeGlobalSetting(this.getBeId());

        if (beFile != null && beFile.size() > 0) {
            setVariable("lockDateAc_v", (Date) beFile.getValue(1, "lockDateAc"));
            setVariable("postPlDate_v", (Date) beFile.getValue(1, "postPlDate"));
            setVariable("modifyDate", (Date) beFile.getValue(1, "accClosedModifyDate"));
            setVariable("modifyUid", beFile.getLong(1, "accClosedModifyUid"));
        } else {
            setVariable("lockDateAc_v", DateLib.getEmptyTime());
            setVariable("postPlDate_v", DateLib.getEmptyTime());
            setVariable("modifyDate", DateLib.getEmptyTime());
            setVariable("modifyUid", 0L);
        }
        setVariable("lockDateAc", MacUtil.formatDate((Date) getVariable("lockDateAc_v")));
        setVariable("postPlDate", MacUtil.formatDate((Date) getVariable("postPlDate_v")));

        // accCloseAsAt shows the end date of the last closed row, or the formatted empty time when
        // none is closed.
        int index = this.getIndexOfLastClosePeriod();
        if (index != 0) {
            setVariable("accCloseAsAt", MacUtil.formatDate((Date) this.getMainFooter().getValue(index, "endDate")));
        } else {
            setVariable("accCloseAsAt", MacUtil.formatDate(DateLib.getEmptyTime()));
        }
        WebUtil.update(new String[]{"accCloseAsAt", "lockDateAc", "postPlDate", "modifyDate", "modifyUid"});
    }

    /**
     * Returns the tree_id of the header row for the given year, creating that row when missing;
     * returns 0 only when the table is null. The index key is finYear and accPeriod concatenated
     * as strings, so the header of year Y is found under Y followed by "0", because header rows
     * have accPeriod 0.
     */
    private int checkParentId(SqlTable targetTable, int year, boolean expanded) {
        int rec = 0;
        int treeId = 0;
        if (targetTable != null && targetTable.size() > 0) {
            // The index is built over the whole table on every call, so a header added by an
            // earlier call is found by later ones.
            TableStaticIndexAdapter accPrdIndex = new TableStaticIndexAdapter(targetTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "finYear") + src.getValueStr(srcRow, "accPeriod");
                }
            };
            accPrdIndex.action();
            rec = accPrdIndex.seek(year + "0");
        }
        if (targetTable != null) {
            if (rec <= 0) {
                // The new header row is appended at the end; level 0, isLeaf false and loaded true
                // mark it as a tree root, and its analysis text is the year itself.
                rec = targetTable.addRow();
                treeId = getNextTreeId(targetTable);
                targetTable.setValue(rec, "tree_id", treeId);
                targetTable.setValue(rec, "loaded", true);
                targetTable.setValue(rec, "expanded", expanded);
                targetTable.setValue(rec, "parentId", 0);
                targetTable.setValue(rec, "level", 0);
                targetTable.setValue(rec, "isLeaf", false);
                targetTable.setValue(rec, "periodAnalysis", year);
                targetTable.setValue(rec, "finYear", year);
                targetTable.setValue(rec, "accPeriod", 0);
            } else {
                treeId = targetTable.getInteger(rec, "tree_id");
            }
        }
        return treeId;
    }

    /**
     * Returns one more than the largest positive tree_id in the table, or 1 when the table is
     * empty or has none; for example, ids 1, 3 and 2 give 4. Each call scans the whole table.
     */
    private int getNextTreeId(SqlTable accPeriod) {
        int newTreeId = 0;
        if (accPeriod != null && accPeriod.size() > 0) {
            for (int i = 1; i <= accPeriod.size(); i++) {
                int curTreeId = accPeriod.getInteger(i, "tree_id");
                if (curTreeId > 0) {
                    if (curTreeId > newTreeId) {
                        newTreeId = curTreeId;
                    }
                }
            }
        }
        return newTreeId + 1;
    }

    @Override
    public boolean isViewStatus(Long beId) {
        // Starts from the base rule and can only turn it false, never true.
        boolean status = super.isViewStatus(beId);
        if (status && beId != 0) {
            // A running close job for the entity makes the page read-only and posts a message;
            // this is skipped for entity 0.
            SqlTable myTable = AccountBalUtil.isRunningCloseAccBal(beId);
            if(myTable != null && myTable.size() > 0){
                if(myTable.getBoolean(1,"closeAccBal")){
                    MessageUtil.postMessage(CawGlobal.getMess("ce01_ac.accCloseRunning"));
                    status = false;
                }
            }
        }
	// The missing-setting check runs for every entity, including 0.
	if(FinanceUtil.getFinanceSetting(beId) == null){
            Map<String, Object> params = new HashMap<>();
            params.put("beId", beId);
            params.put("postingModuleName", getModule());
            // The link opens the financeFile frame with the entity id and module name as JSON;
            // double quotes are turned into single quotes so the JSON fits inside the
            // double-quoted onclick attribute.
            String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", "<a onclick=\"top.myApp.openFrame('financeFile'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">[" + CawGlobal.getMess("ce01_ac.financeSetting") + "]</a>");
            MessageUtil.postHtmlMessage(message, false, true);
            status = false;
        }
        return status;
    }
    
    /**
     * Fills the text columns lastCloseTime and nextCloseTime for each row that has an end date.
     * The last close time comes from autoCloseTime unless it is empty or equals the empty time.
     * The next close time is set only for open rows while the scheduled job exists: periods ending
     * on or before curEndDate get the job's next fire time, later periods get their own computed
     * time.
     */
    private void updateCloseTime(){
        SqlTable accbalprd = getMainFooter();
        Date curEndDat = (Date)getVariable("curEndDate");
       
        String nextCloseTime = "";
        SqlTable myTable = getJob();
        if(myTable != null && myTable.size() > 0){
            nextCloseTime = myTable.getValueStr(1, "nextTime");
        }
        for (int i = 1; i <= accbalprd.size(); i++) {
            Date endDate = (Date)accbalprd.getValue(i,"endDate");
          
            if(endDate != null){
                Date lastCloseTime = (Date)accbalprd.getValue(i,"autoCloseTime");
                if(lastCloseTime != null && !lastCloseTime.equals(DateLib.getEmptyTime())){
                    accbalprd.setValue(i,"lastCloseTime",DateLib.dateTimeToString(lastCloseTime));
                } else {
                    accbalprd.setValue(i,"lastCloseTime","");
                }
    
                if(!accbalprd.getBoolean(i,"closed") && !nextCloseTime.isEmpty()){
                    // curEndDate must already be set; generateAccountPeriod sets it before calling
                    // this method.
                    if(curEndDat.compareTo(endDate) >= 0){
                        accbalprd.setValue(i,"nextCloseTime",nextCloseTime);
                    } else {
                        accbalprd.setValue(i,"nextCloseTime",getNextTime(endDate));
                    }
                } else {
                    accbalprd.setValue(i,"nextCloseTime","");
                }
            }
            
        }
        
    }
    
    /**
     * Finds the scheduled job row whose name is "ce01_root.accountBal." followed by the entity id;
     * its nextTime column is the job's next fire time.
     */
    private SqlTable getJob(){
        return ErpQueryUtil.searchDataByCond("cawjob", "jobName='ce01_root.accountBal." + this.getBeId() +"'");
    }
    
    /**
     * Adds autoCloseDays days to the given date and appends the autoCloseTime text; for example,
     * autoCloseDays 3 gives the date three days after the period's end, followed by a space and
     * the stored time.
     */
    private String getNextTime(Date date){
        Date nextCloseDate = DateLib.dateAdd(date,getMainData().getInteger(1,"autoCloseDays"), DatePart.Day);
        return DateLib.dateToString(nextCloseDate) + " " + getMainData().getValueStr(1,"autoCloseTime");
    }
}
