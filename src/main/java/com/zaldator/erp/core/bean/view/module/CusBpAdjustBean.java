/*
 * Lets a user look up one customer's bonus-point records for a chosen beId, filter them by
 * programme and action, and post either a point adjustment or an expiry-date extension. A search
 * action starts searchInfoTable on a background thread, which fills balTable and the programme
 * combo. The later afterSearch action then copies the chosen programme's rows into infoTable
 * through updateInfoTable, which signs the points and adds a running balance, and updateBpSummary
 * totals those signed rows. Filter buttons and the programme combo rebuild infoTable from the
 * already loaded balTable. The two confirm actions check the ids set by earlier value-change and
 * row-select events, call the bonus EJB and reload everything.
 */
package com.zaldator.erp.core.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.interfaces.local.BonusLocal;
import com.zaldator.erp.core.share.lib.BonusEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.WaitAction;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View-scoped JSF bean registered as coreCusBpAdjust, so its fields live across the requests of
 * one view; the balTable loaded by a search is reused by every later filter action without
 * querying again.
 */
@ManagedBean(name = "coreCusBpAdjust")
@ViewScoped
public class CusBpAdjustBean extends ViewBean {
    private static final long serialVersionUID = 1L;

    /**
     * Every row found by the last search, across all programmes, with bonusPt as read and its sign
     * kept apart in direction; filter actions only read it, and only searchInfoTable clears and
     * refills it.
     */
    private SqlTable balTable;
    /**
     * Rows of balTable shown in the grid for the current filter and programme; after
     * updateInfoTable its bonusPt is signed and bonusPtBal holds the running total, so its row
     * numbers do not match balTable's.
     */
    private SqlTable infoTable;
    /**
     * 1-based infoTable row picked as the target of a date extension; 0 means no usable row, and
     * the extend action refuses to save while it is 0.
     */
    private int selectRow = 0;
    private List<BtnSelectOption> beList = new ArrayList<BtnSelectOption>();
    /**
     * beId passed to the search and to both EJB saves.
     */
    private long beId = 0;
    /**
     * rpId, staffId and cusId are set by value-change events; 0 means nothing chosen, and
     * bpAdjustment refuses to save while a needed one is 0.
     */
    private long rpId = 0;
    private long staffId = 0;
    private long cusId = 0;
    /**
     * Points to add (positive) or remove (negative); while it is non-zero the expiry-date inputs
     * are disabled, and a non-empty newExpDate disables these inputs in turn, so only one kind of
     * change is entered at a time.
     */
    private double adjustBp = 0;
    /**
     * Totals written by updateBpSummary from the signed rows of infoTable, so they follow the
     * current filter and programme rather than the whole balance.
     */
    private double ttlEarn = 0;
    private double ttlRedeemPaym = 0;
    private double ttlAdjust = 0;
    private double ttlExpired = 0;
    private double ttlBalance = 0;
    /**
     * Source filter for the search; the value na, set in prepareData, adds no source condition.
     */
    String sourceApp = "";
    String sourceTranNo = "";

    /**
     * Programme whose rows every filter shows; each balTable row's rpId is compared with it, so 0
     * shows no rows.
     */
    private long rpOptionId = 0;
    /**
     * One combo option per distinct rpId of the last search, in the order first seen.
     */
    private List<ComboOption> rpOptionList = new ArrayList<ComboOption>();

    /**
     * Search window on effDate; an empty date drops its bound. With sDate empty and eDate today,
     * as prepareData sets them, only rows already effective and not yet expired today are found.
     */
    private Date sDate = DateLib.getEmptyTime();
    private Date eDate = DateLib.getEmptyTime();
    /**
     * Requested expiry date for an extension; an empty date means no extension is being entered.
     */
    private Date newExpDate = DateLib.getEmptyTime();

    /**
     * Thread of the current background search; transient so it is left out when the view-scoped
     * bean is serialised.
     */
    private transient Thread waitThread = null;

    /**
     * Loads the beId choices and the default beId, falling back to the first choice when the
     * default is not among them. Example: choices 3 and 5 with default 7 give beId 3; default 5
     * stays 5.
     */
    public CusBpAdjustBean() {
        beList = MacBeanUtil.createBeSelectList();
        beId = MacBeanUtil.getDefBeId();

        boolean match = false;
        for (BtnSelectOption comb : beList) {
            if (ConvertLib.toLong(comb.getValue()).longValue() == beId) {
                match = true;
                break;
            }
        }
        if (!match && beList != null && beList.size() > 0)
            beId = ConvertLib.toLong(beList.get(0).getValue());  // default to 1st be
    }

    /**
     * Resets all search and input state once the view controller is attached, since prepareData
     * writes view variables through controller.
     */
    @Override
    public void controllerInitialized(ViewController controller) {
        super.controllerInitialized(controller);
        prepareData();
    }

    /**
     * Starts each view with empty tables in their column layouts and default inputs; isCusEmpty is
     * set true here and when cusId is cleared, and false after a search.
     */
    private void prepareData() {
        initBalTable();
        initInfoTable();
        adjustBp = 0;
        newExpDate = DateLib.getEmptyTime();
        sDate = DateLib.getEmptyTime();
        eDate = DateLib.getCurDate();
        rpId = 0;
        staffId = 0;
        cusId = 0;
        ttlBalance = 0;
        ttlEarn = 0;
        ttlRedeemPaym = 0;
        ttlAdjust = 0;
        ttlExpired = 0;
        sourceApp = "na";
        rpOptionList.clear();
        sourceTranNo = "";
        controller.setVariable("adjustReason", "");
        controller.setVariable("isCusEmpty", true);
    }

    /**
     * Narrows only the coreRp lookup, to programmes whose type needs no serial number and that are
     * member-only, by appending conditions to the lookup's parameter; other lookups keep the base
     * behaviour.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String searchName = event.getStSearch();
        if ("coreRp".equals(searchName)) {
            appendConds.add(MacUtil.simpleCond("coreRp.rpTypeId.coreRpType.needSerialNo", "=", "false"));
            appendConds.add(MacUtil.simpleCond("isMemOnly", "=", "true"));
        }
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    /**
     * Dispatches on the action command; only the grid's row event is chosen by component id, and
     * that branch is reached only when no earlier command matched.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String action = vae.getActionCommand();
        UIComponent component = vae.getComponent();
        String compId = component.getId();
        if ("search".equals(action)) {
            // With no customer nothing is queried: the tables and totals are emptied, an error is
            // posted on cusId, and the callback gets a null longReqKey instead of a wait action
            // id.
            if (cusId == 0) {
                getBalTable().clear();
                updateInfoTable("all");
                updateBpSummary();
                controller.setVariable("isCusEmpty", false);
                WebUtil.update("btnEarn", "btnAdjust", "btnShowAll", "btnRedeemPaym", "btnBalance", "btnExpired", "btnShowAll", "rpOption");
                String msgStr = CawGlobal.getMess("ce01_core.msgEmptyCusId");
                MessageUtil.postMessage("cusId", WebMessage.MessageType.ERROR, msgStr);
                FacesUtil.getAssistant().addCallbackParam("longReqKey", null);
            } else {
                // An earlier search thread that is still alive is interrupted before a new one
                // starts.
                checkWaitAction();
                final WaitAction waitAction = FacesUtil.getAssistant().registerWaitAction("searchdata");
                // The search runs off the request thread; once it ends, with or without an
                // exception, the result is stored under the wait action id, which is returned as
                // longReqKey and read back from the request by afterSearch.
                waitThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            searchInfoTable();
                        } catch (Exception e) {
                            // Only the exception message is logged, and the result is still stored
                            // so afterSearch runs on whatever balTable holds.
                            CawLog.error(e.getMessage());
                        }
                        LongRequestLib.putResult(waitAction.getId(), true);
                    }
                });
                waitThread.start();
                FacesUtil.getAssistant().addCallbackParam("longReqKey", waitAction.getId());
            }
        } else if ("afterSearch".equals(action)) {
            // Runs after the background search ends; when no cached result exists for the key,
            // nothing is redrawn.
            String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
            LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
            if (longReqCache == null)
                return;
            // The programme list, shown empty while the search ran, posted no programme: the search's first one is shown.
            rpOptionId = rpOptionList.isEmpty() ? 0 : ConvertLib.toLong(rpOptionList.get(0).getValue());
            // With rpOptionId set, the grid, the totals and the buttons are rebuilt from the new
            // balTable.
            updateInfoTable("all");
            updateBpSummary();
            controller.setVariable("isCusEmpty", false);
            WebUtil.update("btnEarn", "btnAdjust", "btnShowAll", "btnRedeemPaym", "btnBalance", "btnExpired", "btnShowAll", "rpOption");
        } else if ("btnEarn".equals(action)) {
            updateInfoTable("earn");
        } else if ("btnAdjust".equals(action)) {
            updateInfoTable("adjust");
        } else if ("btnShowAll".equals(action)) {
            updateInfoTable("all");
        } else if ("btnRedeemPaym".equals(action)) {
            updateInfoTable("use");
        } else if ("btnBalance".equals(action)) {
            updateInfoTable("all");
        } else if ("btnExpired".equals(action)) {
            updateInfoTable("expired");
        } else if ("confirmAdjust".equals(action)) {
            // Both confirm actions share bpAdjustment, which picks its checks and EJB call by the
            // string passed.
            bpAdjustment("bpAdjust");
        } else if ("confirmExtend".equals(action)) {
            bpAdjustment("extend");
        } else if ("infoTable".equals(compId)) {
            EditTable eTable = (EditTable) component;
            String tableName = eTable.getTableName();
            // Maps the clicked row id of the grid to its 1-based index in infoTable.
            int rowIndex = getTableModel(tableName).getRowIndex(eTable.getCellRowid());
            if ("rowSelectEvent".equals(action)) {
                String actionType = ConvertLib.toString(infoTable.getString(rowIndex, "action"));
                // Adjustment rows cannot be extended, so picking one sets selectRow to 0 and
                // leaves sourceTranNo as it was; any other row becomes the extension target and
                // its sourceTranNo is shown.
                if (!"adjust".equals(actionType)) {
                    sourceTranNo = ConvertLib.toString(infoTable.getString(rowIndex, "sourceTranNo"));
                    selectRow = rowIndex;
                } else {
                    selectRow = 0;
                }
                WebUtil.update("sourceTranNo");
            }
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        String compId = vce.getComponent().getId();
        Object value = vce.getNewValue();
        // Clearing the customer marks isCusEmpty and redraws the buttons; choosing one starts no
        // search, only the search action does that.
        if ("cusId".equals(compId)) {
            cusId = ConvertLib.toLong(value);
            if (cusId == 0) {
                controller.setVariable("isCusEmpty", true);
                WebUtil.update("btnEarn", "btnAdjust", "btnShowAll", "btnRedeemPaym", "btnBalance", "btnExpired", "btnShowAll");
            }
        } else if ("adjustBp".equals(compId)) {
            // Non-zero points disable the expiry-date inputs; setting the points back to 0 enables
            // them again.
            adjustBp = ConvertLib.toInteger(value);
            if (adjustBp != 0) {
                WebUtil.setDisabled(true, "newExpDate", "confirmExtend");
            } else {
                WebUtil.setDisabled(false, "newExpDate", "confirmExtend");
            }
            WebUtil.update("newExpDate", "confirmExtend");

        } else if ("newExpDate".equals(compId)) {
            // Mirrors the adjustBp rule: a non-empty date disables the point inputs, and clearing
            // it enables them.
            newExpDate = ConvertLib.toDate(ConvertLib.toString(value));
            if (!DateLib.isEmptyDate(newExpDate)) {
                WebUtil.setDisabled(true, "adjustBp", "confirmAdjust");
            } else {
                WebUtil.setDisabled(false, "adjustBp", "confirmAdjust");
            }
            WebUtil.update("adjustBp", "confirmAdjust");

        } else if ("staffId".equals(compId)) {
            staffId = ConvertLib.toInteger(value);
        } else if ("rpId".equals(compId)) {
            rpId = ConvertLib.toInteger(value);
        } else if ("rpOption".equals(compId)) {
            updateInfoTable("all");
            updateBpSummary();
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
    }

    public SqlTable getInfoTable() {
        return infoTable;
    }

    public void setInfoTable(SqlTable infoTable) {
        this.infoTable = infoTable;
    }

    public SqlTable getBalTable() {
        return balTable;
    }

    public void setBalTable(SqlTable balTable) {
        this.balTable = balTable;
    }

    /**
     * Same columns as balTable plus bonusPtBal, which only updateInfoTable fills; addInfoTableRow
     * copies each balTable column into this table by name, so the two layouts are kept in step.
     */
    private void initInfoTable() {
        setInfoTable(new SqlTable());
        getInfoTable().addField(new SqlTableField("sourceApp", String.class)); // sourceApp
        getInfoTable().addField(new SqlTableField("sourcePlatform", String.class));
        getInfoTable().addField(new SqlTableField("memCardNo", String.class)); // card no
        getInfoTable().addField(new SqlTableField("sourceTranNo", String.class)); // source trans no
        getInfoTable().addField(new SqlTableField("tDate", Date.class)); // tran date
        getInfoTable().addField(new SqlTableField("sourceId", Long.class));
        getInfoTable().addField(new SqlTableField("staffId", Long.class));
        getInfoTable().addField(new SqlTableField("action", String.class)); // earn, use, adjust
        getInfoTable().addField(new SqlTableField("bonusPt", Double.class)); // bonuspt of this record
        getInfoTable().addField(new SqlTableField("bonusPtBal", Double.class)); // bonux bal of accumulation
        getInfoTable().addField(new SqlTableField("direction", Integer.class)); // 1, -1
        getInfoTable().addField(new SqlTableField("effDate", Date.class));
        getInfoTable().addField(new SqlTableField("expDate", Date.class));
        getInfoTable().addField(new SqlTableField("amt", Double.class)); // transaction $amt
        getInfoTable().addField(new SqlTableField("shopNo", String.class));
        getInfoTable().addField(new SqlTableField("pcNo", String.class));
        getInfoTable().addField(new SqlTableField("remarks", String.class));
        getInfoTable().addField(new SqlTableField("url", String.class));
        getInfoTable().addField(new SqlTableField("hostname", String.class));
        getInfoTable().addField(new SqlTableField("balanceId", Long.class));
        getInfoTable().addField(new SqlTableField("rpId", Long.class));
    }

    /**
     * Column layout of the search result; tDate is filled from effDate by searchInfoTable.
     */
    private void initBalTable() {
        setBalTable(new SqlTable());
        getBalTable().addField(new SqlTableField("sourceApp", String.class)); // sourceApp
        getBalTable().addField(new SqlTableField("sourcePlatform", String.class));
        getBalTable().addField(new SqlTableField("memCardNo", String.class)); // card no
        getBalTable().addField(new SqlTableField("sourceTranNo", String.class)); // source trans no
        getBalTable().addField(new SqlTableField("tDate", Date.class)); // tran date
        getBalTable().addField(new SqlTableField("sourceId", Long.class));
        getBalTable().addField(new SqlTableField("staffId", Long.class));
        getBalTable().addField(new SqlTableField("action", String.class)); // earn, use, adjust
        getBalTable().addField(new SqlTableField("bonusPt", Double.class)); // bonuspt of this record
        getBalTable().addField(new SqlTableField("direction", Integer.class)); // 1, -1
        getBalTable().addField(new SqlTableField("effDate", Date.class));
        getBalTable().addField(new SqlTableField("expDate", Date.class));
        getBalTable().addField(new SqlTableField("amt", Double.class)); // transaction $amt
        getBalTable().addField(new SqlTableField("shopNo", String.class));
        getBalTable().addField(new SqlTableField("pcNo", String.class));
        getBalTable().addField(new SqlTableField("remarks", String.class));
        getBalTable().addField(new SqlTableField("url", String.class));
        getBalTable().addField(new SqlTableField("hostname", String.class));
        getBalTable().addField(new SqlTableField("balanceId", Long.class));
        getBalTable().addField(new SqlTableField("rpId", Long.class));
    }

    /**
     * Synchronized on the bean, as is updateInfoTable, so the background search and a filter
     * action do not work on the tables at once. Builds conditions from cusId, sourceApp and the
     * date window, reads cusBalance rows, rebuilds the programme combo and copies each row into
     * balTable.
     */
    public synchronized void searchInfoTable() {
        getBalTable().clear();
        List<FormatCond> conds = ListLib.newList();
        if (!StringLib.isEmpty(sourceApp) && !"na".equals(sourceApp))
            conds.add(ErpQueryUtil.simpleCond("sourceApp", " in ", "'na', '" + sourceApp.replace("'", "''") + "'"));
        conds.add(ErpQueryUtil.simpleCond("hId", "=", cusId + ""));

        if (!DateLib.isEmptyDate(sDate)) {
            conds.add(ErpQueryUtil.simpleCond("effDate", ">=", DateLib.dateToString(sDate)));
        }
        if (!DateLib.isEmptyDate(eDate)) {
            // Both bounds use eDate: a row must start on or before it and expire on or after it.
            conds.add(ErpQueryUtil.simpleCond("effDate", "<=", DateLib.dateToString(eDate)));
            conds.add(ErpQueryUtil.simpleCond("expDate", ">=", DateLib.dateToString(eDate)));
        }

        List<String> extraFields = ListLib.newList();
        extraFields.add("sourceApp");
        extraFields.add("sourcePlatform");
        extraFields.add("memCardNo");
        extraFields.add("sourceTranNo");
        extraFields.add("effDate");
        extraFields.add("sourceId");
        extraFields.add("action");
        extraFields.add("direction");
        extraFields.add("bonusPt");
        extraFields.add("effDate");
        extraFields.add("expDate");
        extraFields.add("amt");
        extraFields.add("shopNo");
        extraFields.add("pcNo");
        extraFields.add("remarks");
        extraFields.add("url");
        extraFields.add("hostname");
        extraFields.add("staffId");
        extraFields.add("rpId");
        // The programme description is fetched through this path so the combo gets labels without
        // a second query.
        extraFields.add("cusBalance.rpId.coreRp.desc");
        extraFields.add("i18nField");

        // Rows are 1-based like the other tables; a null result leaves balTable empty while the
        // combo and rpOptionId keep their old values.
        SqlTable balInfo = ErpQueryUtil.searchWsData(getBeId(), "cusBalance", extraFields, conds, true);
        if (balInfo != null) {
            List<Long> rpList = ListLib.newList();
            rpOptionList.clear();
            // The first programme seen becomes the selected one, and rpList keeps the combo free
            // of duplicates. Example: rows with rpId 4, 9, 4 give options 4 and 9 with rpOptionId
            // 4.
            rpOptionId = 0;
            for (int i = 1; i <= balInfo.size(); i++) {
                // This local rpId hides the field, so the user's rpId chosen for adjustments is
                // not touched by the search.
                long rpId = balInfo.getLong(i, "rpId");
                if (!rpList.contains(rpId)) {
                    String rpDesc = balInfo.getString(i, "cusBalance.rpId.coreRp.desc");
                    ComboOption option = new ComboOption();
                    option.setValue(rpId);
                    option.setDescription(rpDesc);
                    option.setLabel(rpDesc);
                    rpOptionList.add(option);
                    rpList.add(rpId);
                    if (rpOptionId == 0)
                        rpOptionId = rpId;
                }
                int row = getBalTable().addRow();
                getBalTable().setString(row, "sourceApp", balInfo.getString(i, "sourceApp"));
                getBalTable().setString(row, "sourcePlatform", balInfo.getString(i, "sourcePlatform"));
                getBalTable().setString(row, "memCardNo", balInfo.getString(i, "memCardNo"));
                getBalTable().setObject(row, "tDate", balInfo.getObject(i, "effDate"));
                getBalTable().setString(row, "sourceTranNo", balInfo.getString(i, "sourceTranNo"));
                getBalTable().setObject(row, "effDate", balInfo.getObject(i, "effDate"));
                getBalTable().setObject(row, "expDate", balInfo.getObject(i, "expDate"));
                getBalTable().setLong(row, "staffId", balInfo.getLong(i, "staffId"));
                getBalTable().setString(row, "action", balInfo.getString(i, "action"));
                getBalTable().setDouble(row, "amt", balInfo.getDouble(i, "amt"));
                getBalTable().setString(row, "shopNo", balInfo.getString(i, "shopNo"));
                getBalTable().setString(row, "pcNo", balInfo.getString(i, "pcNo"));
                getBalTable().setString(row, "remarks", balInfo.getString(i, "remarks"));
                getBalTable().setString(row, "url", balInfo.getString(i, "url"));
                getBalTable().setString(row, "hostname", balInfo.getString(i, "hostname"));
                // The cusBalance row id is kept as balanceId because the date extension is saved
                // against it.
                getBalTable().setLong(row, "balanceId", balInfo.getLong(i, "id"));
                getBalTable().setLong(row, "rpId", rpId);
                // bonusPt is copied as stored and direction kept apart; updateInfoTable and
                // getRpBalance multiply the two to get the signed value.
                getBalTable().setDouble(row, "bonusPt", balInfo.getDouble(i, "bonusPt"));
                getBalTable().setInteger(row, "direction", balInfo.getInteger(i, "direction"));
            }
        }
    }

    /**
     * Search run on the request thread after a save, so balTable is fresh before the grid is
     * rebuilt; with cusId 0 it only posts the error and leaves balTable as it was.
     */
    private void loadInfoTable() {
        try {
            if (cusId == 0) {
                String msgStr = CawGlobal.getMess("ce01_core.msgEmptyCusId");
                MessageUtil.postMessage("cusId", WebMessage.MessageType.ERROR, msgStr);
            } else {
                searchInfoTable();
            }
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }

    /**
     * Rebuilds infoTable from balTable for one filter, always limited to rows of rpOptionId; an
     * unknown filter leaves it empty. Then bonusPt is replaced by its signed value and bonusPtBal
     * gets the running total in row order. Example: 100 with direction 1, then 30 with direction
     * -1, become 100 and -30 with balances 100 and 70.
     */
    private synchronized void updateInfoTable(String filter) {
        getInfoTable().clear();
        if ("all".equals(filter)) {
            for (int row = 1; row <= getBalTable().size(); row++) {
                long rpId = getBalTable().getLong(row, "rpId");
                if (rpId == getRpOptionId())
                    addInfoTableRow(row);
            }
        } else if ("expired".equals(filter)) {
            for (int row = 1; row <= getBalTable().size(); row++) {
                Date curDate = DateLib.getCurDate();
                Date expDate = (Date) getBalTable().getObject(row, "expDate");
                long rpId = getBalTable().getLong(row, "rpId");
                // Rows whose expDate is today or earlier count as expired for this filter.
                if (expDate.compareTo(curDate) <= 0 && rpId == getRpOptionId())
                    addInfoTableRow(row);
            }
        } else if ("earn".equals(filter)) {
            for (int row = 1; row <= getBalTable().size(); row++) {
                String action = getBalTable().getString(row, "action");
                long rpId = getBalTable().getLong(row, "rpId");
                if ("earn".equals(action) && rpId == getRpOptionId())
                    addInfoTableRow(row);
            }
        } else if ("adjust".equals(filter)) {
            for (int row = 1; row <= getBalTable().size(); row++) {
                String action = getBalTable().getString(row, "action");
                long rpId = getBalTable().getLong(row, "rpId");
                if ("adjust".equals(action) && rpId == getRpOptionId())
                    addInfoTableRow(row);
            }
        } else if ("use".equals(filter)) {
            for (int row = 1; row <= getBalTable().size(); row++) {
                String action = getBalTable().getString(row, "action");
                long rpId = getBalTable().getLong(row, "rpId");
                if ("use".equals(action) && rpId == getRpOptionId())
                    addInfoTableRow(row);
            }
        }
        
        // put bonus points cumulations
        double tempTtlBp = 0;
        for (int rowIndex = 1; rowIndex <= getInfoTable().size(); rowIndex++) {
        	double bp = getInfoTable().getDouble(rowIndex, "bonusPt");
        	int direction = getInfoTable().getInteger(rowIndex, "direction");
        	double bpChange = bp * direction;
        	tempTtlBp += bpChange;
        	
        	// Signing bonusPt in place is what lets updateBpSummary add rows directly, so this
        	// loop must run before it.
        	getInfoTable().setDouble(rowIndex, "bonusPt", bpChange); // override
        	getInfoTable().setDouble(rowIndex, "bonusPtBal", tempTtlBp);
        }
        
        // The grid is redrawn here, so every caller gets the new rows without a separate update.
        MacWebUtil.reloadEditTable("infoTable");
    }

    /**
     * Sums the signed bonusPt of infoTable, so it must run after updateInfoTable and its totals
     * follow the current filter; after the all filter, ttlBalance is the programme's net points
     * within the search window. A row with direction -1 lowers its total, and ttlExpired takes
     * rows whose expDate is before today.
     */
    private void updateBpSummary() {
        ttlBalance = 0;
        ttlEarn = 0;
        ttlRedeemPaym = 0;
        ttlAdjust = 0;
        ttlExpired = 0;
        for (int rowIndex = 1; rowIndex <= getInfoTable().size(); rowIndex++) {
            String action = getInfoTable().getString(rowIndex, "action");
            Date expDate = (Date) getInfoTable().getObject(rowIndex, "expDate");
            double bp = getInfoTable().getDouble(rowIndex, "bonusPt");
            ttlBalance += bp;
            if ("earn".equals(action)) {
                ttlEarn += bp;
            } else if ("use".equals(action)) {
                ttlRedeemPaym += bp;
            } else if ("adjust".equals(action)) {
                ttlAdjust += bp;
            }
            if (expDate.before(DateLib.getCurDate())) {
                ttlExpired += bp;
            }
        }
        WebUtil.update("ttlEarn", "ttlAdjust", "ttlRedeemPaym", "ttlRedeemPaym", "ttlExpired", "ttlBalance");
    }

    /** The balance of one reward programme: the signed points of its rows in balTable. */
    private double getRpBalance(long rpId) {
        // Reads balTable rather than infoTable, so the current filter and combo choice do not
        // change it; only rows inside the last search's date window count.
        double balance = 0;
        for (int row = 1; row <= getBalTable().size(); row++) {
            if (getBalTable().getLong(row, "rpId") == rpId) {
                balance += getBalTable().getDouble(row, "bonusPt") * getBalTable().getInteger(row, "direction");
            }
        }
        return balance;
    }

    /**
     * Copies one balTable row into a new infoTable row column by column, by balTable's field
     * names; bonusPtBal stays unset until the running-total loop fills it.
     */
    private void addInfoTableRow(int row) {
        List<String> fieldList = getBalTable().getFieldsName();
        int rowIndex = getInfoTable().addRow();
        for (int fIndex = 0; fIndex < fieldList.size(); fIndex++) {
            String fieldName = fieldList.get(fIndex);
            Object value = getBalTable().getValue(row, fieldName);
            getInfoTable().setValue(rowIndex, fieldName, value);
        }
    }

    /**
     * Shared by both confirm actions; checks run in order and the first failing one posts its
     * message and stops. On a successful save the search runs again on this thread, the grid
     * returns to the all filter and every input is reset.
     */
    private void bpAdjustment(String processing) {
        List<CheckMsg> msgs = ListLib.newList();
        long beId = getBeId();
        // The reason is kept as a view variable, not a field, and is cleared after each successful
        // save.
        String adjustReason = ConvertLib.toString(controller.getVariable("adjustReason"));
        if (cusId == 0) {
            String msgStr = CawGlobal.getMess("ce01_core.msgEmptyCusId");
            MessageUtil.postMessage("cusId", WebMessage.MessageType.ERROR, msgStr);
        } else {
            if ("bpAdjust".equals(processing)) {
                if (staffId == 0) {
                    String msgStr = CawGlobal.getMess("ce01_core.msgEmptyStaff");
                    MessageUtil.postMessage("staffId", WebMessage.MessageType.ERROR, msgStr);
                } else if (rpId == 0) {
                    String msgStr = CawGlobal.getMess("ce01_core.msgEmptyRp");
                    MessageUtil.postMessage("rpId", WebMessage.MessageType.ERROR, msgStr);
                } else if ((adjustBp + getRpBalance(rpId) < 0)) {
                    String msgStr = CawGlobal.getMess("ce01_core.msgTtlPtNotNegtive");
                    MessageUtil.postMessage("adjustBp", WebMessage.MessageType.ERROR, msgStr);
                } else if (adjustBp == 0) {
                    String msgStr = CawGlobal.getMess("ce01_core.msgEmptyadjustPt");
                    MessageUtil.postMessage("adjustBp", WebMessage.MessageType.ERROR, msgStr);
                } else {
                    BonusLocal bonusEJB = BonusEJBLib.getBonusEJB();
                    // The EJB answers with a JSON object whose success flag picks the branch and
                    // whose message text is shown on failure.
                    JSONObject jObj = bonusEJB.saveBpPointAdjust(beId, cusId, adjustBp, adjustReason, staffId, rpId);
                    String msgInfo = jObj.getString("message");
                    if (!jObj.getBoolean("success")) {
                        CheckMsg msg = new CheckMsg();
                        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, msgInfo);
                        msg.setInfo_desc(msgInfo);
                        msgs.add(msg);
                        // On failure every input is kept, so the user can correct it and confirm
                        // again.
                        WebUtil.showMessageInfo(false, msgs, null, CawGlobal.getMess("ce01_core.msgFailSave"));
                    } else {
                        // When the search returns rows, it also resets rpOptionId to the first
                        // programme found, so the rebuilt grid may show a different programme than
                        // before.
                        loadInfoTable();
                        updateInfoTable("all");
                        updateBpSummary();
                        newExpDate = DateLib.getEmptyTime();
                        adjustBp = 0;
                        controller.setVariable("adjustReason", "");
                        // Both kinds of input are enabled again, since adjustBp and newExpDate
                        // were both just reset.
                        WebUtil.setDisabled(false, "newExpDate", "confirmExtend", "adjustBp", "confirmAdjust");
                        WebUtil.update("adjustReason", "newExpDate", "adjustBp", "confirmAdjust", "confirmExtend", "rpOption");
                        String msgStr = CawGlobal.getMess("ce01_core.msgAdjustPtSuccess");
                        MessageUtil.postMessage(WebMessage.MessageType.INFO, msgStr);
                    }
                }
            } else if ("extend".equals(processing)) {
                if (staffId == 0) {
                    String msgStr = CawGlobal.getMess("ce01_core.msgEmptyStaff");
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, msgStr);
                } else if (rpId == 0) {
                    String msgStr = CawGlobal.getMess("ce01_core.msgEmptyRp");
                    MessageUtil.postMessage("rpId", WebMessage.MessageType.ERROR, msgStr);
                } else if (selectRow == 0) {
                    String msgStr = CawGlobal.getMess("ce01_core.msgSelectRow");
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, msgStr);
                } else if (DateLib.isEmptyDate(newExpDate)) {
                    String msgStr = CawGlobal.getMess("ce01_core.msgEmptyNewExpDate");
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, msgStr);
                } else {
                    BonusLocal bonusEJB = BonusEJBLib.getBonusEJB();
                    // Transaction number, effective date and balanceId are taken from the selected
                    // row; this local sourceTranNo hides the field.
                    String sourceTranNo = getInfoTable().getString(selectRow, "sourceTranNo");
                    Date effDate = (Date) getInfoTable().getObject(selectRow, "effDate");
                    long balanceId = getInfoTable().getLong(selectRow, "balanceId");
                    JSONObject jObj = bonusEJB.saveBpDateAdjust(beId, cusId, effDate, newExpDate, adjustReason, sourceTranNo, staffId, balanceId);
                    String msgInfo = jObj.getString("message");
                    if (!jObj.getBoolean("success")) {
                        CheckMsg msg = new CheckMsg();
                        msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, msgInfo);
                        msg.setInfo_desc(msgInfo);
                        msgs.add(msg);
                        WebUtil.showMessageInfo(false, msgs, null, CawGlobal.getMess("ce01_core.msgFailSave"));
                    } else {
                        loadInfoTable();
                        updateInfoTable("all");
                        updateBpSummary();
                        newExpDate = DateLib.getEmptyTime();
                        adjustBp = 0;
                        controller.setVariable("adjustReason", "");
                        WebUtil.setDisabled(false, "newExpDate", "confirmExtend", "adjustBp", "confirmAdjust");
                        WebUtil.update("adjustReason", "newExpDate", "adjustBp", "confirmAdjust", "confirmExtend", "rpOption");
                        String msgStr = CawGlobal.getMess("ce01_core.msgAdjustPtSuccess");
                        MessageUtil.postMessage(WebMessage.MessageType.INFO, msgStr);
                    }
                }
            }
        }
    }

    /**
     * Read by every branch of updateInfoTable to keep only the chosen programme's rows.
     */
    public long getRpOptionId() {
        return rpOptionId;
    }

    public void setRpOptionId(long rpOptionId) {
        this.rpOptionId = rpOptionId;
    }

    public List<ComboOption> getRpOptionList() {
        return rpOptionList;
    }

    public void setRpOptionList(List<ComboOption> rpOptionList) {
        this.rpOptionList = rpOptionList;
    }

    public List<BtnSelectOption> getBeList() {
        return beList;
    }

    public void setBeList(List<BtnSelectOption> beList) {
        this.beList = beList;
    }

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public long getRpId() {
        return rpId;
    }

    public void setRpId(long rpId) {
        this.rpId = rpId;
    }

    public long getStaffId() {
        return staffId;
    }

    public void setStaffId(long staffId) {
        this.staffId = staffId;
    }

    public long getCusId() {
        return cusId;
    }

    public void setCusId(long cusId) {
        this.cusId = cusId;
    }

    public double getAdjustBp() {
        return adjustBp;
    }

    public void setAdjustBp(double adjustBp) {
        this.adjustBp = adjustBp;
    }

    public double getTtlEarn() {
        return ttlEarn;
    }

    public void setTtlEarn(double ttlEarn) {
        this.ttlEarn = ttlEarn;
    }

    public double getTtlRedeemPaym() {
        return ttlRedeemPaym;
    }

    public void setTtlRedeemPaym(double ttlRedeemPaym) {
        this.ttlRedeemPaym = ttlRedeemPaym;
    }

    public double getTtlAdjust() {
        return ttlAdjust;
    }

    public void setTtlAdjust(double ttlAdjust) {
        this.ttlAdjust = ttlAdjust;
    }

    public double getTtlExpired() {
        return ttlExpired;
    }

    public void setTtlExpired(double ttlExpired) {
        this.ttlExpired = ttlExpired;
    }

    public Date getNewExpDate() {
        return newExpDate;
    }

    public void setNewExpDate(Date newExpDate) {
        this.newExpDate = newExpDate;
    }

    public double getTtlBalance() {
        return ttlBalance;
    }

    public void setTtlBalance(double ttlBalance) {
        this.ttlBalance = ttlBalance;
    }

    public Date getsDate() {
        return sDate;
    }

    public void setsDate(Date sDate) {
        this.sDate = sDate;
    }

    public Date geteDate() {
        return eDate;
    }

    public void seteDate(Date eDate) {
        this.eDate = eDate;
    }

    public String getSourceApp() {
        return sourceApp;
    }

    public void setSourceApp(String sourceApp) {
        this.sourceApp = sourceApp;
    }

    public String getSourceTranNo() {
        return sourceTranNo;
    }

    public void setSourceTranNo(String sourceTranNo) {
        this.sourceTranNo = sourceTranNo;
    }

    /**
     * Interrupts the previous search thread only if it is still running; an absent or finished
     * thread is left alone.
     */
    private void checkWaitAction() {
        if (waitThread != null) {
            if (waitThread.isAlive())
                waitThread.interrupt();
        }
    }
}
