/*
 * Checks whether saving a document would push stock below zero, without any dual-unit gate, and
 * returns a rule result. allowNs first tests the rule's condition formula, then runs
 * StockCheckerUtil's negative-stock check. It passes the tolerance and outcome into the rule
 * parameters and evaluates the return formula. When the check fails, the failing rows from the
 * message get a projected balance and the column layout from getBrowseItems.
 */
package com.zaldator.erp.trdg.ejb.checker.bsrule;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.ejb.checker.StockCheckerUtil;
import com.zaldator.erp.trdg.share.entity.NegativeStockInfo;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.List;

public class AllowNsChecker {
    public BsRuleChkResult allowNs(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
        SqlTable mainTable = entity.getMainData();
        long beId = mainTable.getLong(1, "beId");

        // The condition is evaluated at document level (row 0, no table); a false result makes the
        // method return null.
        if (!BsRuleCheckerUtil.chkCondFormula(item, entity, 0, null)) {
            return null;
        }

        SeSaveParam mySave = new SeSaveParam(entity.getModuleType());
        mySave.setSqlEntity(entity);
        // The allowNs_required flag is placed in the save parameter's JSON options before the
        // shared stock check reads them.
        mySave.getJsonParam().put("allowNs_required", true);
        CheckMsg msg = StockCheckerUtil.negativeStockChk(mySave, false);
        // status is true only when the stock check returns no message.
        boolean status = msg == null;

        // The return formula reads these parameters in place, so tolerance and status must be set
        // before it runs.
        for (BsRuleParam param : paramList) {
            if (param.getName().equals("tolerance")) {
                param.setValue(tolerance);
            } else if (param.getName().equals("status")) {
                param.setValue(status);
            }
        }

        // The return value is computed whether the check passed or failed.
        Object retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);

        BsRuleChkResult chkResult = new BsRuleChkResult();
        chkResult.setBeId(beId);
        chkResult.setStatus(status);
        chkResult.setShowTable(null);
        chkResult.setBrowseItems(null);

        if (!status) {
            boolean showMoreField = true;

            // Reached only on failure, so msg is non-null; a null decode leaves the show table,
            // browse items and locators unset.
            NegativeStockInfo info = MacJSONUtil.jsonToObject(msg.getJsonStr(), NegativeStockInfo.class);

            if (info != null) {
                SqlTable chkData = info.getChkData();
                if (chkData != null) {
                    chkData.addField(new SqlTableField("ttlQty", Double.class));

                    // Without a unit column, balances are skipped and getBrowseItems drops the
                    // item, balance and unit columns.
                    if (!chkData.isFieldExist("unitId") && !chkData.isFieldExist("unitCode")) {
                        showMoreField = false;
                    }

                    if(showMoreField) {
                        for (int rec = 1; rec <= chkData.size(); rec++) {
                            double atHand = chkData.getDouble(rec, "atHand");
                            double curQty = chkData.getDouble(rec, "qty");
                            // 2 marks an outgoing movement
                            if (chkData.getInteger(rec, "stock_in_out") == 2) {
                                // Example: atHand 5, qty 8 outgoing gives ttlQty -3, which shows
                                // the shortfall; incoming gives 13.
                                curQty = -curQty;
                            }

                            chkData.setValue(rec, "ttlQty", MathLib.round(atHand + curQty, TradeUtil.getCalcQtyDecimal(beId)));
                        }
                    }
                }

                // chkData can be null here; browse items are still built with showMoreField true.
                chkResult.setShowTable(chkData);
                chkResult.setBrowseItems(getBrowseItems(beId, showMoreField));
                chkResult.setLocators(msg.getLocators());
            }
        }
        chkResult.setRetValue(retValue);
        return chkResult;
    }

    /**
     * Builds the display columns; the balance column gets the entity's quantity decimals through
     * d.
     */
    private List<BrowseItem> getBrowseItems(long beId, boolean showMoreField) {
        int d = TradeUtil.getCalcQtyDecimal(beId);
        List<BrowseItem> bsItems = new ArrayList<>();

        if(showMoreField){
            bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char80", 80));
        }
        bsItems.add(new BrowseItem("proId",   "cawLookup", "ce01_core.pro", "pro", 150));
        bsItems.add(new BrowseItem("locId",   "cawLookup", "ce01_core.loc", "loc", 150));
        if(TradeUtil.getUseLotno(beId)) {
            bsItems.add(new BrowseItem("lotnoId", "cawLookup", "ce01_core.lotno", "lotnoAll", 150));
        }

        if(TradeUtil.checkUseLotnoAttr(beId, "useLot")) {
            bsItems.add(new BrowseItem("lotnoLot", "cawText", "ce01_trdg.lotnoLot", "char2"));
        }

        if(showMoreField){
            bsItems.add(new BrowseItem("ttlQty", "cawNum", "ce01_core.bal", "n_number16_4", 150, false, d));
            bsItems.add(new BrowseItem("unitId", "cawLookup", "ce01_core.unit", "proUnit"));
        }

        bsItems.add(new BrowseItem("tDate", "cawDate", "ce01_core.asAt", "date"));
        return bsItems;
    }
}
