package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceWebUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acRecReg")
@ViewScoped
public class RecRegBean extends MacAcCalcModuleBean {

    private int currentRowIndex = 0; //for table poping again lookup dialog

    /**
     * Links a customer to the document. Returns true only when an approved customer record is
     * found. Otherwise it clears manId and position and returns false. An
     * extend_param_autoLoadInvoice variable, when set, overrides the caller's autoLoadInvoice.
     */
    private boolean assign_cus(long cusId, boolean autoLoadInvoice) {
        // Override auto load invoice according to extendParam value
        if (getVariable("extend_param_autoLoadInvoice") != null)
            autoLoadInvoice = (ConvertLib.toBoolean(getVariable("extend_param_autoLoadInvoice")));

        List<FormatCond> conds;
        conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond("id", "=", cusId + ""));
        conds.add(ErpQueryUtil.simpleCond("status", "=", ApvStatus.Approved.getValue()));
        SqlTable cusInfo = ErpQueryUtil.searchWsData("approvedSalesCus", null, conds);

        // An id that is unknown or not approved gives an empty result and falls to the else
        // branch, which clears the staff fields instead of keeping the previous customer's values.
        if (cusInfo != null && cusInfo.size() > 0) {
            assignStaff(cusInfo, "salesCus.staffId.staff.");
            
            MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", cusId, false);
            // When the call comes from the inter-account edit flow, the debit table and the bank
            // are left untouched, and only staff, contact and the optional invoice load are
            // applied.
            if (!(ConvertLib.toBoolean(getVariable("fromEditInterAc")))) {
                SqlTable recregdbt = getDbt(); // DBT - default 1st row, curId , rate
                if (recregdbt.size() == 0) {
                    recregdbt.addRow();
                }

                // Currency and rate are only defaulted while row 1 has no account. Once an account
                // is chosen, its currency is not overwritten.
                if (recregdbt.getLong(1, "accId") == 0L) {
                    long curId = cusInfo.getLong(1, "salesCus.id.cusacc.curId.cur.id");
                    recregdbt.setValue(1, "curId", curId);
                    recregdbt.setValue(1, "rate", getRate(curId));
                }

                List<FormatCond> appendConds = new ArrayList<>();

                /* assign primary bank */
                appendConds = new ArrayList<FormatCond>();
                // The bank lookup is keyed on the main data's AIId, not on cusId, so the row it
                // finds depends on that value already being set on the header.
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getValueStr(1, "AIId")));
                // itemNo 1 is taken as the primary bank entry.
                appendConds.add(ErpQueryUtil.simpleCond("itemNo = 1"));
                SqlTable bank = ErpQueryUtil.searchWsData("cusbank", null, appendConds);
                if (bank != null && bank.size() > 0) {
                    // Row 1 was already created above, so this guard only matters if the table was
                    // emptied in between.
                    if (recregdbt.size() == 0) {
                        recregdbt.addRow();
                    }
                    recregdbt.setLong(1, "bkopNoId", bank.getLong(1, "id"));
                    recregdbt.setString(1, "bkopAc", bank.getString(1, "bkopAc"));
                    setLookupShow(false, "cusbank", bank, 1, null, new String[]{"id", "bkopNo", "bkopName"});
                }

                MacWebUtil.reloadEditTable("recregdbt");
            }
            // Invoices load after the debit table is set up, so the loaded rows see the defaulted
            // currency and rate.
            if (autoLoadInvoice) {
                autoLoadArInvoice();
                autoLoadDepoUtilised();
            }
            return true;
        } else {
            getMainData().setLong(1, "manId", 0L);
            getMainData().setString(1, "position", "");
            WebUtil.update(new String[]{getMTName() + "_manId", getMTName() + "_position"});
            return false;
        }
    }

    private boolean assign_ven(long venId) {
        return assign_ven(venId, true);
    }

    /**
     * Vendor counterpart of assign_cus. It uses the vendor views, the vendor contact type and the
     * venbank lookup. It has no extend_param override, and the one-argument form always auto-loads
     * invoices.
     */
    private boolean assign_ven(long venId, boolean autoLoadInvoice) {
        List<FormatCond> conds;
        conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond("id", "=", venId + ""));
        conds.add(ErpQueryUtil.simpleCond("status", "=", ApvStatus.Approved.getValue()));
        SqlTable venInfo = ErpQueryUtil.searchWsData("approvedSalesVen", null, conds);

        if (venInfo != null && venInfo.size() > 0) {
            assignStaff(venInfo, "salesVen.staffId.staff.");
            MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", venId, false);
            if (!(ConvertLib.toBoolean(getVariable("fromEditInterAc")))) {
                // DBT - default 1st row, curId , rate
                SqlTable recregdbt = getDbt();
                if (recregdbt.size() == 0) {
                    recregdbt.addRow();
                }
                if (recregdbt.getLong(1, "accId") == 0L) {
                    long curId = venInfo.getLong(1, "salesVen.id.venacc.curId.cur.id");
                    recregdbt.setValue(1, "curId", curId);
                    recregdbt.setValue(1, "rate", getRate(curId));
                }

                List<FormatCond> appendConds = new ArrayList<>();

                /* assign primary bank */
                appendConds = new ArrayList<FormatCond>();
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getValueStr(1, "AIId")));
                appendConds.add(ErpQueryUtil.simpleCond("itemNo = 1"));
                SqlTable bank = ErpQueryUtil.searchWsData("venbank", null, appendConds);
                if (bank != null && bank.size() > 0) {
                    if (recregdbt.size() == 0) {
                        recregdbt.addRow();
                    }
                    recregdbt.setLong(1, "bkopNoId", bank.getLong(1, "id"));
                    recregdbt.setString(1, "bkopAc", bank.getString(1, "bkopAc"));
                    setLookupShow(false, "venbank", bank, 1, null, new String[]{"id", "bkopNo", "bkopName"});
                }

                MacWebUtil.reloadEditTable("recregdbt");
            }
            if (autoLoadInvoice) {
                autoLoadArInvoice();
                autoLoadDepoUtilised();
            }
            return true;
        } else {
            getMainData().setLong(1, "manId", 0L);
            getMainData().setString(1, "position", "");
            WebUtil.update(new String[]{getMTName() + "_manId", getMTName() + "_position"});
            return false;
        }
    }

    public void updateSummaryUI() {
        // It will update UI only
        WebUtil.update(new String[]{"receivedAmt", "settledAmt", "depoAppliedAmt", "debitAmt", "suspenseAmt"});
    }

    private void clearTableData() {
        clearAcFooterTableData();
    }

    /**
     * Clears the settlement footer and the deposit footer. It then triggers addRow on each table
     * so each keeps one blank entry row for input, reloads both tables, and recomputes the summary
     * so the header does not show stale totals.
     */
    @Override
    public void clearAcFooterTableData() {
        EditTable recregt = (EditTable) WebUtil.findComponent("recregt");
        EditTable recregdepo = (EditTable) WebUtil.findComponent("recregdepo");

        getTableModel("recregt").clear();
        // clear depo
        FinanceWebUtil.clearUnmatchCliFooter(getModule(), getMainData(), "recregdepo", "recregdepo", getDepo(), loadGpCoData());
        getTableModel("recregt").triggerTableEvent(recregt, TableAction.ActionType.addRow);
        getTableModel("recregdepo").triggerTableEvent(recregdepo, TableAction.ActionType.addRow);
        MacWebUtil.reloadEditTable("recregt");
        MacWebUtil.reloadEditTable("recregdepo");
        recalSummary();
    }

    /**
     * Returns null when no entity is loaded. Callers that index into the result without a null
     * check assume an entity exists.
     */
    public SqlTable getDepo() {
        if (this.getEntity() == null) {
            return null;
        }
        return this.getEntity().getData("recregdepo");
    }

    public SqlTable getDbt() {
        if (this.getEntity() == null) {
            return null;
        }
        return this.getEntity().getData("recregdbt");
    }

    /**
     * Rate from the given currency to the domestic currency on the document's tDate. It returns 0
     * for no currency, 1 for the domestic currency, and 0 when no rate is found. The summary
     * methods treat a 0 rate as "skip the total".
     */
    private double getRate(long curId) {
        if (curId == 0L) {
            return 0.0;
        } else if (curId == getDomCurId()) {
            return 1.0;
        } else {
            SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(1, "tDate"));
            if (rateInfo != null && rateInfo.size() > 0) {
                return rateInfo.getDouble(1, "openRate");
            }
            return 0.0;
        }
    }

    /**
     * Sums deposit-type footer rows in the received-amount currency. For example, a row in another
     * currency with curDomAmt 780 and receivedAmtRate 7.8 adds round(780 / 7.8) = 100. A zero
     * header rate leaves the total at 0 rather than dividing by zero.
     */
    public void calReceivedAmt() {
        SqlTable recregt = getMainFooter();
        long receivedAmtCurId = getMainData().getLong(1, "receivedAmtCurId");
        double receivedAmtRate = getMainData().getDouble(1, "receivedAmtRate");
        double ttlReceivedAmt = 0.0;

        if (recregt != null && recregt.size() > 0 && receivedAmtRate != 0.0) {
            for (int i = 1; i <= recregt.size(); i++) {
                if ("deposit".equals(recregt.getString(i, "settleType"))) { // ignore the invoice type
                    // if receivedAmtCur is the same as recregt's curId , just sum the amount
                    if (recregt.getLong(i, "curId") == receivedAmtCurId) {
                        ttlReceivedAmt += recregt.getDouble(i, "amt");
                    } else {
                        // Each converted row is rounded before it is added, so the total can
                        // differ by rounding from converting the domestic sum once.
                        ttlReceivedAmt += MathLib.round(recregt.getDouble(i, "curDomAmt") / receivedAmtRate, getAmtDecimal());
                    }
                }
            }
        }
        // Used for header show
        setVariable("receivedAmt", ttlReceivedAmt);
        updateSummaryUI();
    }

    /**
     * Sums invoice-type rows net of early discount. Same-currency rows use amt - eDiscAmt. Other
     * rows use (curDomAmt - curDomEDiscAmt) / settledAmtRate, with each row rounded.
     */
    public void calSettledAmt() {
        SqlTable recregt = getMainFooter();
        long settledAmtCurId = getMainData().getLong(1, "settledAmtCurId");
        double settledAmtRate = getMainData().getDouble(1, "settledAmtRate");
        double ttlSettledAmt = 0.0;

        if (recregt != null && recregt.size() > 0 && settledAmtRate != 0.0) {
            for (int i = 1; i <= recregt.size(); i++) {
                if ("invoice".equals(recregt.getString(i, "settleType"))) { // ignore deposit type
                    // if settledAmtCur is the same as recregt's curId , just get the amount from curAmt;
                    if (recregt.getLong(i, "curId") == settledAmtCurId) {
                        // curAmt - curEDiscAmt
                        ttlSettledAmt += recregt.getDouble(i, "amt");
                        ttlSettledAmt -= recregt.getDouble(i, "eDiscAmt");
                    } else {
                        // calculating different currency amount
                        ttlSettledAmt += MathLib.round((recregt.getDouble(i, "curDomAmt") - recregt.getDouble(i, "curDomEDiscAmt")) / settledAmtRate, getAmtDecimal());
                    }
                }
            }
        }
        // Used for header show
        setVariable("settledAmt", ttlSettledAmt);
        updateSummaryUI();
    }

    public void calDepoAppliedAmt() {
        SqlTable recregdepo = getDepo();
        long depoAppliedAmtCurId = getMainData().getLong(1, "depoAppliedAmtCurId");
        double depoAppliedAmtRate = getMainData().getDouble(1, "depoAppliedAmtRate");
        double ttlDepoAppliedAmt = 0;

        if (recregdepo != null && recregdepo.size() > 0 && depoAppliedAmtRate != 0.0) {
            for (int i = 1; i <= recregdepo.size(); i++) {
                // A row without a source transaction or without a currency is the blank entry row
                // and must not count.
                if (recregdepo.getLong(i, "sTranId") == 0L || recregdepo.getLong(i, "curId") == 0L) { // empty row of Depn
                    continue;
                }
                // if depoAppliedAmtCur is the same as recregdepo's curId , just get the amount from depoAmt;
                if (recregdepo.getLong(i, "curId") == depoAppliedAmtCurId) {
                    ttlDepoAppliedAmt += recregdepo.getDouble(i, "depoAmt");
                } else {
                    // calculating different currency amount
                    ttlDepoAppliedAmt += MathLib.round(recregdepo.getDouble(i, "curDomDepoAmt") / depoAppliedAmtRate, getAmtDecimal());
                }
            }
        }
        // Used for header show
        setVariable("depoAppliedAmt", ttlDepoAppliedAmt);
        updateSummaryUI();
    }

    /**
     * Net debit in the debit-amount currency. Rows with c_d of -1 add and all other rows subtract.
     * For example, a debit of 50 and a credit of 20 in the same currency give 30. Converted rows
     * use drAmt or crAmt according to the side.
     */
    public void calDebitAmt() {
        SqlTable recregdbt = getDbt();
        long debitAmtCurId = getMainData().getLong(1, "debitAmtCurId");
        double debitAmtRate = getMainData().getDouble(1, "debitAmtRate");
        double ttlDebitAmt = 0.0;

        if (recregdbt != null && recregdbt.size() > 0 && debitAmtRate != 0.0) {
            for (int i = 1; i <= recregdbt.size(); i++) {
                // Rows with no account or no currency are blank rows and are skipped.
                if (recregdbt.getLong(i, "accId") == 0L || recregdbt.getLong(i, "curId") == 0L) { // empty row
                    continue;
                }
                // if debitAmtCurId is the same as recregdbt's curId , just get the amount from amt column;
                if (recregdbt.getLong(i, "curId") == debitAmtCurId) {
                    if (recregdbt.getInteger(i, "c_d") == -1) { // debit
                        ttlDebitAmt += recregdbt.getDouble(i, "amt");
                    } else {
                        ttlDebitAmt -= recregdbt.getDouble(i, "amt");
                    }
                } else {
                    // calculating different currency amount
                    if (recregdbt.getInteger(i, "c_d") == -1) { // debit
                        ttlDebitAmt += MathLib.round(recregdbt.getDouble(i, "drAmt") / debitAmtRate, getAmtDecimal());
                    } else {
                        ttlDebitAmt -= MathLib.round(recregdbt.getDouble(i, "crAmt") / debitAmtRate, getAmtDecimal());
                    }
                }
            }
        }
        // Used for header show
        setVariable("debitAmt", ttlDebitAmt);
        updateSummaryUI();
    }

    /**
     * Suspense is net debit + deposit used - invoices settled. For example, 100 + 30 - 120 gives
     * 10. It comes from the calNet* helpers rather than the header totals, so it is not affected
     * by the display currencies.
     */
    public void calSuspenseAmt() {
        double ttlDebitAmt = calNetDebitAmt();
        double ttlDepositUsed = calNetDepositUsed(false);
        double ttlInvoiceSettled = calNetInvoiceSettled(false);

        double suspenseAmt = ttlDebitAmt + ttlDepositUsed - ttlInvoiceSettled;
        setVariable("suspenseAmt", MathLib.round(suspenseAmt, getAmtDecimal()));
        updateSummaryUI();
    }

    /**
     * The order only matters for the UI refresh. Each step stores its own variable independently.
     */
    public void recalSummary() {
        calReceivedAmt();
        calSettledAmt();
        calDepoAppliedAmt();
        calDebitAmt();
        calSuspenseAmt();
    }

    /**
     * Fills settlement rows from the invoice lookup result. Writing starts at currentRowIndex,
     * which is the blank row that opened the dialog. Later rows are added through the table's
     * addRow event. In the inter-account flow, rows are appended straight to the data table
     * instead.
     */
    public void assign_footer(EditTable eTable, SqlTable lookupResult) {
        SqlTable recregt = getMainFooter();

        int rowIndex = currentRowIndex;

        // assign virDeptId to mainData if virDeptId is not select
        if (getMainData().getLong(1, "virDeptId") == 0L && lookupResult.isFieldExist("virDeptId")) {
            getMainData().setValue(1, "virDeptId", lookupResult.getValue(1, "virDeptId"));
            MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
            WebUtil.update(new String[]{getMTName() + "_virDeptId"});
        }

        int count = 1;
        for (int i = 1; i <= lookupResult.size(); i++) {
            // When source-id matching by virtual department is on, results from other departments
            // are skipped and do not consume a row.
            if (FinanceUtil.useVirDeptSourceId(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (lookupResult.getLong(i, "virDeptId") != virDeptId) {
                    continue;
                }
            }

            if (ConvertLib.toBoolean(getVariable("fromEditInterAc"))) {
                rowIndex = recregt.addRow();
            } else {
                // The first matched result reuses the current blank row. Each later one needs a
                // new row, and if the addRow event is refused, that result is dropped.
                if (count != 1) {
                    //trigger add row event of table
                    boolean flag = getTableModel("recregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) {
                        continue;
                    } else {
                        rowIndex = eTable.getNewIndex();
                    }
                }
            }

            recregt.setValue(rowIndex, "settle", false);
            recregt.setValue(rowIndex, "settleType", "invoice");
            recregt.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
            recregt.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));

            // The lookup type depends on sTranType, so sTranType must be set before this call.
            String sTranLookup = getFooterLookupType("recregt", rowIndex, "sTranId");

            recregt.setValue(rowIndex, "srcAIId", lookupResult.getValue(i, "AIId"));
            recregt.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
            //assign to lkupDetail
            setLookupShow(true, sTranLookup, lookupResult, i, "sTran");

            recregt.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
            recregt.setValue(rowIndex, "cpDate", lookupResult.getValue(i, "cpDate"));
            recregt.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
            recregt.setValue(rowIndex, "invRate", lookupResult.getValue(i, "rate"));
            recregt.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
            // Amounts start at 0. The user enters how much to settle, so only the reference
            // figures are copied.
            recregt.setValue(rowIndex, "amt", 0);
            recregt.setValue(rowIndex, "domAmt", 0);
            recregt.setValue(rowIndex, "curDomAmt", 0);
            recregt.setValue(rowIndex, "invNetAmt", lookupResult.getValue(i, "amt"));
            recregt.setValue(rowIndex, "paidAmt", lookupResult.getValue(i, "bal"));
            recregt.setValue(rowIndex, "bal", lookupResult.getValue(i, "balAmt"));
            // For example, amt 1000 at eDiscRate 2 gives eDiscAmtMax 20. With 5 already used,
            // eDiscAmtAvail is 15.
            recregt.setValue(rowIndex, "eDiscAmtMax", MathLib.round(lookupResult.getDouble(i, "amt") * lookupResult.getDouble(i, "eDiscRate") / 100, getAmtDecimal()));
            recregt.setValue(rowIndex, "eDiscAmtUsed", lookupResult.getValue(i, "eDiscAmt"));
            recregt.setValue(rowIndex, "eDiscAmtAvail",
                    recregt.getDouble(rowIndex, "eDiscAmtMax") - recregt.getDouble(rowIndex, "eDiscAmtUsed"));
            recregt.setValue(rowIndex, "eDiscRate", lookupResult.getDouble(i, "eDiscRate"));
            recregt.setValue(rowIndex, "eDiscAmt", 0);
            recregt.setValue(rowIndex, "domEDiscAmt", 0);
            recregt.setValue(rowIndex, "curDomEDiscAmt", 0);
            recregt.setValue(rowIndex, "accDesc", lookupResult.getValue(i, "accDesc"));

            // Ship address fields are copied only when the lookup source carries them.
            if (lookupResult.isFieldExist("shipCodeId")) {
                recregt.setValue(rowIndex, "shipCodeId", lookupResult.getValue(i, "shipCodeId"));
                recregt.setValue(rowIndex, "shipAd1", lookupResult.getValue(i, "remshipAd1"));
                recregt.setValue(rowIndex, "shipAd2", lookupResult.getValue(i, "remshipAd2"));
                recregt.setValue(rowIndex, "shipAd3", lookupResult.getValue(i, "remshipAd3"));
                recregt.setValue(rowIndex, "shipAd4", lookupResult.getValue(i, "remshipAd4"));
                String remName = FinanceUtil.getRemTable(recregt.getValueStr(rowIndex, "sTranType"));

                // assign multilanguage of shipAdd
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd1", "recregt", "shipAd1", rowIndex, i, false, "rem");
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd2", "recregt", "shipAd2", rowIndex, i, false, "rem");
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd3", "recregt", "shipAd3", rowIndex, i, false, "rem");
                MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd4", "recregt", "shipAd4", rowIndex, i, false, "rem");
            }
            for (int k = 1; k <= ErpStaticVar.AICode.numAICode; k++) {
                recregt.setValue(rowIndex, "AI" + k, lookupResult.getValue(i, "AI" + k));
            }

            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);

            count++;
        }

        // for add a new row of lookup dialog
        if (!ConvertLib.toBoolean(getVariable("fromEditInterAc")) && recregt.getLong(rowIndex, "sTranId") != 0L) {
            getTableModel("recregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            currentRowIndex = eTable.getNewIndex();

            eTable.setTriggerAddRow(false);
        }

    }

}
