/*
 * A JSF view-scoped managed bean backs a currency revaluation document with two detail tables: a
 * currency-and-rate table ("reratet", the footer) and an account table ("rerateacct"). After a
 * document is created, read or refreshed, prepareUIData adds display columns (currency symbol,
 * account description and currency) and fills them with one bulk lookup per table, then
 * enableRateField runs. The "loadRate" action rebuilds the currency rows from transactions on
 * revaluable accounts up to the document date. The "loadAccount" action rebuilds the account rows
 * and takes a pending-data flag from the ReRate EJB. Changing the date refreshes every rate and
 * warns when another revaluation of the same business entity is dated later, and chkRate moves
 * rows with no usable rate into a warning message.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.ac.share.interfaces.local.ReRateLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as "acReRate" and kept for the life of the view, so both detail tables and their
 * added columns survive between requests on the same page.
 */
@ManagedBean(name = "acReRate")
@ViewScoped
public class ReRateBean extends FinanceModuleBean {
    private static final long serialVersionUID = -4014447619337008213L;

    @Override
    protected void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    /**
     * Display columns are prepared only when the action data carries a true status; the default is
     * false, so an unsuccessful read leaves the tables as they are.
     */
    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Only the profit and loss account lookups are narrowed, to accounts of the current
     * chart-of-accounts set; every other component gets just the superclass conditions.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        if (isIn(compId, new String[]{getMTName() + "_accPlId", getMTName() + "_accLossId"})) {
            long coaSetId = getCoaSetId();
            appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId+""));
        }
    }

    /**
     * The display columns are added and filled before enableRateField is called.
     */
    private void prepareData(ModuleAction action) {
        prepareUIData(action);
        enableRateField();
    }

    /**
     * Each table is decorated with a single query keyed by a comma-joined id list rather than one
     * query per row; rows whose id is not found keep an empty value in the added columns.
     */
    private void prepareUIData(ModuleAction action) {
        SqlTable reratet = getMainFooter();
        if (reratet != null) {
            reratet.addField(new SqlTableField("sym", String.class));
            String curList = "";
            // Rows are 1-based and zero ids are skipped, so currency ids 5, 0, 7 give the list "5,
            // 7".
            for(int i = 1; i <= reratet.size(); i++) {
                if(reratet.getLong(i, "curId")!= 0L) {
                    curList = curList + ("".equals(curList) ? "" : ", ") + reratet.getLong(i, "curId");
                }
            }
            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(ErpQueryUtil.simpleCond("id", "in", curList));
            SqlTable curInfo = ErpQueryUtil.searchWsData("cur", null, appendConds);
            for(int i = 1; i <= reratet.size(); i++) {
                // seek matches the lookup's "id" against row i's "curId" and returns -1 when
                // nothing matches.
                int rec = MacSqlTableLib.seek(curInfo, new String[] {"id"}, reratet, new String[] {"curId"}, i);
                if(rec != -1) {
                    reratet.setValue(i, "sym", curInfo.getValue(rec, "sym"));
                }
            }
        }
        SqlTable rerateacct = getAccountTable();
        if (rerateacct != null) {
            rerateacct.addField(new SqlTableField("aDesc", String.class));
            // each account row carries its account's currency, which the save checks against the account's fixed currency
            rerateacct.addField(new SqlTableField("curId", Long.class));
            String accIdList = "";
            for(int i = 1; i <= rerateacct.size(); i++) {
                if(rerateacct.getLong(i, "accId") != 0L) {
                    accIdList = accIdList + ("".equals(accIdList) ? "" : ", ") + rerateacct.getLong(i, "accId");
                }
            }
            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(ErpQueryUtil.simpleCond("id", "in", accIdList));
            SqlTable accInfo = ErpQueryUtil.searchWsData("account", null, appendConds);
            for(int i = 1; i <= rerateacct.size(); i++) {
                int rec = MacSqlTableLib.seek(accInfo, new String[] {"id"}, rerateacct, new String[] {"accId"}, i);
                if(rec != -1) {
                    // The description is resolved through the i18n helper under "chacc", so it
                    // follows the user's language rather than the raw "desc" column.
                    rerateacct.setValue(i, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accInfo, rec, "desc"));
                    rerateacct.setValue(i, "curId", accInfo.getLong(rec, "curId"));
                }
            }
        }
    }

    /**
     * The superclass handles the event first; this method then dispatches on the action command,
     * and table buttons fall through to the EditTable branch.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (command.equals("loadRate")) {
            // 【ReRate】1.	加载Rate
            SqlTable reratet = getMainFooter();
            // 先清空以前的重算汇率数据
            reratet.clear();
            // The domestic currency is read once here and used below to leave its row out, because
            // its rate against itself is 1.
            long domCurId = getDomCurId();
            // Candidate accounts are active, flagged for revaluation and of the reverse type;
            // unlike loadAccount, group and expired accounts are not filtered out here.
            List<FormatCond> accAppendConds = new ArrayList<>();
            accAppendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
            accAppendConds.add(ErpQueryUtil.simpleCond("needReval", "=", "1"));
            accAppendConds.add(ErpQueryUtil.simpleCond("revalType", "=", "reverse"));
            //【ReRate】应该只拉当前账套的科目
            accAppendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
            List<String> fieldIds = null;
            SqlTable accInfo = ErpQueryUtil.searchWsData("account", fieldIds, accAppendConds);
            String strAccIds = "";
            // Only positive ids are joined, with commas and no spaces, e.g. ids 12 and 15 give
            // "12,15".
            if(accInfo != null && accInfo.size() > 0) {
                for(int i = 1; i <= accInfo.size(); i++) {
                    long accId = accInfo.getLong(i, "id");
                    if(accId > 0) {
                        if(!StringLib.isEmpty(strAccIds)) {
                            strAccIds += ",";
                        }
                        strAccIds += accId;
                    }
                }
            }
            // With no candidate account the currency table stays empty, but it is still reloaded
            // below so the cleared state reaches the page.
            if(!StringLib.isEmpty(strAccIds)) {
                // An empty document date falls back to today; the same date bounds the transaction
                // search and serves as the rate date.
                Date maintDate = (Date) getMainData().getObject(1, "tDate");
                if(DateLib.isEmptyDate(maintDate)) {
                    maintDate = DateLib.getCurDate();
                }
                List<FormatCond> tAppendConds = new ArrayList<>();
                tAppendConds.add(ErpQueryUtil.simpleCond("accId", "in", strAccIds));
                tAppendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString(maintDate)));
                List<String> tExtraFields = ListLib.newList();
                tExtraFields.add("curId");
                tExtraFields.add("t.curId.cur.id");
                tExtraFields.add("t.curId.cur.sym");
                tExtraFields.add("t.curId.cur.expired");
                // The extra fields bring each transaction's currency id, symbol and expired flag
                // in the same query, so no second currency lookup is needed.
                SqlTable tInfo = ErpQueryUtil.searchWsData("allt", tExtraFields, tAppendConds);
                // 按币种去重，忽略已失效的币种
                long curId;
                boolean expired;
                String curSym;
                // Keyed by currency id, the map keeps one entry per currency; a later transaction
                // with the same currency only rewrites its symbol.
                Map<Long, String> distinctCurInfo = new HashMap<>();
                String strCurIds = "";
                if(tInfo != null && tInfo.size() > 0) {
                    for(int i = 1; i <= tInfo.size(); i++) {
                        curId = tInfo.getLong(i, "curId");
                        expired = tInfo.getBoolean(i, "t.curId.cur.expired");
                        curSym = tInfo.getString(i, "t.curId.cur.sym");
                        if(curId > 0 && !expired) {
                            if(!distinctCurInfo.containsKey(curId)) {
                                if(!StringLib.isEmpty(strCurIds)) {
                                    strCurIds += ",";
                                }
                                strCurIds += curId;
                            }
                            distinctCurInfo.put(curId, curSym);
                        }
                    }
                }
                int newRowIndex;
                // HashMap iteration order is unspecified, so new currency rows are not sorted by
                // id or by transaction order.
                for(Map.Entry<Long, String> entry : distinctCurInfo.entrySet()) {
                    curId = entry.getKey();
                    curSym = entry.getValue();
                    if(curId != domCurId) {
                        newRowIndex = reratet.addRow();
                        reratet.setLong(newRowIndex, "curId", curId);
                        reratet.setValue(newRowIndex, "sym", curSym);
                        // getRate returns 0 when no closing rate exists for that date, and chkRate
                        // below then moves such rows out of the table.
                        reratet.setValue(newRowIndex, "rate", getRate(curId, DateLib.dateToString(maintDate)));
                    }
                }
                chkRate();
            }
            MacWebUtil.reloadEditTable("reratet");
        } else if (command.equals("loadAccount")) {
            // Account setting entry:产生页面所有可以重估的科目
            // 加载当前账套下 status = ‘Y'且needReval=1且revalType=‘reverse’且groupAcc=false
            SqlTable rerateacct = getAccountTable();
            // The rebuild re-adds every account with revaluate set to false, so ticks made earlier
            // on the page are lost.
            rerateacct.clear();
            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
            appendConds.add(ErpQueryUtil.simpleCond("needReval", "=", "1"));
            appendConds.add(ErpQueryUtil.simpleCond("revalType", "=", "reverse"));
            // Besides the loadRate filters, group accounts and expired accounts are excluded here.
            appendConds.add(ErpQueryUtil.simpleCond("groupAcc", "=", "0"));
            appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=",  getCoaSetId() + ""));
            appendConds.add(ErpQueryUtil.simpleCond("expired", "=",  "0"));
            SqlTable accInfo = ErpQueryUtil.searchWsData("account", null, appendConds);
            if(accInfo != null && accInfo.size() > 0) {
                long accId;
                int row = 0;
                String accIds = MacUtil.getIdByComma(accInfo, "id");
                SqlTable reratenont = getMainFooter();
                // The currencies passed to the EJB are those currently in the rate table, so
                // running loadRate beforehand changes what is sent.
                String curIds = MacUtil.getIdByComma(reratenont, "curId");
                String tDate = getMainData().getValueStr(1, "tDate");
                ReRateLocal reRateEJB = AcEJBLib.getReRateEJB();
                SqlTable reRateAcc = reRateEJB.loadReRateAcc(getBeId(), getCoaSetId(), tDate, accIds, curIds);
                // The EJB result is indexed on its "id" column so each account row can be looked
                // up directly inside the loop below.
                TableStaticIndexAdapter reRateAccIndex = MacUtil.getStaticIndex(reRateAcc, new String[]{"id"});
                int reRateAccRec;
                for(int i = 1; i <= accInfo.size(); i++) {
                    row = rerateacct.addRow();
                    accId = accInfo.getLong(i, "id");
                    rerateacct.setLong(row, "accId", accId);
                    rerateacct.setValue(row, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accInfo, i, "desc"));
                    rerateacct.setValue(row, "curId", accInfo.getLong(i, "curId"));
                    rerateacct.setBoolean(row, "revaluate", false);
                    // A positive seek result is a 1-based row in the EJB result; accounts absent
                    // from it leave hasNonApvData unset.
                    reRateAccRec = reRateAccIndex.seek(MacUtil.getIndexStr(rerateacct, row, new String[]{"accId"}));
                    if(reRateAccRec > 0) {
                        // 是否有未审批传票
                        rerateacct.setValue(row, "hasNonApvData", reRateAcc.getValue(reRateAccRec, "hasNonApvData"));
                    }
                }
            }
            MacWebUtil.reloadEditTable("rerateacct");
        } else if (vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            // The row index comes from the clicked row of the edit table and selects which
            // account's balance is shown.
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            if("btn_viewBalance".equals(command)) {
                SqlTable mainrerate = getMainData();
                SqlTable rerateacct = getAccountTable();
                long accId = rerateacct.getLong(rowIndex, "accId");
                Date tDate = (Date) mainrerate.getValue(1, "tDate");
                // The dialog receives the document id, module, business entity, account and date,
                // and is told to check for expired currencies.
                CawDialog dialog = new CawDialog("/view/erp/ac/dialog/viewBalance.faces", "viewBalance");
                dialog.addParam("id", mainrerate.getLong(1, "id"));
                dialog.addParam("moduleName", getModule());
                dialog.addParam("beId", getBeId());
                dialog.addParam("accId", accId);
                dialog.addParam("tDate", DateLib.dateToString(tDate));
                dialog.addParam("needChkCurExpired", true);
                WebUtil.showDialog(dialog);
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
    }

    @Override
    public String getFTName() {
        return "reratet";
    }

    /**
     * Returns null when no entity is loaded; prepareUIData checks for that before using the table.
     */
    public SqlTable getAccountTable() {
        if(getEntity() == null) {
            return null;
        }
        return getEntity().getData("rerateacct");
    }
    /**
     * A rate cell in the currency table must be strictly positive, so 0 or -1.5 is rejected; every
     * other cell is left to the superclass.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        if(component instanceof EditTable) {
            EditTable eTable  = (EditTable) component;
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            if("reratet".equals(tableName) && "rate".equals(columnName)) {
                return ConvertLib.toDouble(ve.getNewValue()) > 0;
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        // Only the main table's date field triggers a rate refresh and the check for later
        // revaluations.
        if((getMTName()+"_tDate").equals(id)) {
            //【ReRate】日期改变之后，重刷下汇率
            SqlTable reratet = getMainFooter();
            for (int i = 1; i <= reratet.size(); i++) {
                // Each row's rate is read again for the date stored on the main row, and rows that
                // end up with no rate are removed by chkRate.
                reratet.setValue(i, "rate", getRate(reratet.getLong(i, "curId")));
            }
            chkRate();
            MacWebUtil.reloadEditTable("reratet");
            // 【ReRate】检查是否存在比选择的日期更晚的已经重估过的日期
            List<FormatCond> appendConds = new ArrayList<>();
            // The search covers other revaluation documents of the same business entity, excluding
            // the current one by id.
            appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
            appendConds.add(ErpQueryUtil.simpleCond("id", "!=", getMainData().getLong(1,"id") + ""));

            SqlTable reRateInfo = ErpQueryUtil.searchWsData("reRate", null, appendConds);
            boolean isValid = true;
            if(reRateInfo != null && reRateInfo.size() > 0) {
                // 按日期倒叙
                MacSqlTableLib.changeOrder(reRateInfo, new String[]{"tDate"}, false);
                // After the descending sort, row 1 holds the latest other date; e.g. a latest date
                // of 31 March with 28 February chosen makes the choice invalid.
                if(vce.getNewValue() != null && ((Date)vce.getNewValue()).compareTo((Date) reRateInfo.getValue(1, "tDate")) < 0) {
                    // 选择的日期 “小于”
                    isValid = false;
                }
            }
            // Only an information message is posted; the chosen date itself is kept.
            if(!isValid) {
                // 【ReRate】错误信息
                MessageUtil.postMessage(WebMessage.MessageType.INFO, CawGlobal.getMess("ce01_ac.earlierThanLastRerateDate"), false, true);
            }
        }
    }
    /**
     * Uses the main row's date as a string for the rate lookup.
     */
    private double getRate (long curId) {
        return getRate(curId, getMainData().getValueStr(1, "tDate"));
    }

    /**
     * No currency gives 0, the domestic currency gives 1, and otherwise the first row's closing
     * rate against the domestic currency is used, or 0 when no rate row is found for that date.
     */
    private double getRate (long curId, String rateDate) {
        if(curId == 0L) {
            return 0.0;
        } else if (curId == getDomCurId()) {
            return 1.0;
        } else {
            //【ReRate】加载汇率
            SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), rateDate);
            if(rateInfo != null && rateInfo.size() > 0) {
                return rateInfo.getDouble(1, "closeRate");
            }
        }
        return 0.0;
    }

    /**
     * Rows with a currency but a non-positive rate are copied into an empty table with the same
     * columns and deleted from the rate table; rows without a currency stay even when their rate
     * is zero.
     */
    private void chkRate(){
        SqlTable reratet = getMainFooter();
        SqlTable chkRate = reratet.genEmptyTable();
        int rec;
        // The scan runs from the last row down so deleting row i does not shift rows that are
        // still to be visited.
        for(int i = reratet.size(); i >= 1; i--){
            if (reratet.getLong(i, "curId") > 0L && reratet.getValueNum(i, "rate") <= 0) {
                rec= chkRate.addRow();
                SqlTableLib.copyRow(i, reratet, rec, chkRate);
                reratet.deleteRow(i);
            }
        }
        if (chkRate != null && chkRate.size() > 0) {
            List<BrowseItem> bsItems = new ArrayList<>();
            // The currency column is shown through a currency lookup, so the warning lists
            // readable currencies instead of raw ids.
            bsItems.add(new BrowseItem("curId", "cawLookup", "ce01_core.cur", "dcur"));
            CheckMsg msg = MacUtil.getTableMsg(getBeId(), true, "ce01_ac.reRateChkRate", chkRate, bsItems);
            msg.setType(MsgType.Warning);
            WebMessage message = MessageUtil.createMessage(msg);
            // The warning does not close by itself but can be closed, so the user can read which
            // currencies were removed.
            message.setAutoClose(false);
            message.setClosable(true);
            MessageUtil.postMessage(message);
        }
    }
}
