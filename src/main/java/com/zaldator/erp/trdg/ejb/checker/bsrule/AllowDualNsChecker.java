/*
 * Checks whether saving a document would push dual-unit stock below zero, and builds a rule result
 * with the failing rows. allowDualNs returns null when dual units are off for the business entity
 * or when the rule's condition formula is false. Otherwise it runs DualUnitStockUtil's
 * negative-stock check and writes the tolerance and pass flag into the rule parameters. It then
 * evaluates the return formula from those parameters. On failure it decodes the offending rows
 * from the check message, adds a projected balance to each, and pairs them with the column layout
 * from getBrowseItems.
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
import com.zaldator.erp.trdg.ejb.checker.DualUnitStockUtil;
import com.zaldator.erp.trdg.share.entity.NegativeStockInfo;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.List;

public class AllowDualNsChecker {
    public BsRuleChkResult allowDualNs(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity, double tolerance) {
        SqlTable mainTable = entity.getMainData();
        // The business entity id comes from the first main-table row and is reused below for
        // decimal places and lot settings.
        long beId = mainTable.getLong(1, "beId");

        boolean useDualUnit = TradeUtil.isDualUnitEnabled(beId);
        if (!useDualUnit) {
            return null;
        }

        // The condition is tested once for the whole document, with row 0 and no detail table, not
        // once per line.
        if (!BsRuleCheckerUtil.chkCondFormula(item, entity, 0, null)) {
            return null;
        }

        // The entity is wrapped in a save parameter so the shared stock check can run on it, with
        // the allowDualNs_required flag set in its JSON options.
        SeSaveParam mySave = new SeSaveParam(entity.getModuleType());
        mySave.setSqlEntity(entity);
        mySave.getJsonParam().put("allowDualNs_required", true);
        CheckMsg msg = DualUnitStockUtil.negativeStockChk(mySave, false);
        // A null message means no negative stock was found, so status is true when the check
        // passes.
        boolean status = msg == null;

        // Only parameters named tolerance and status are filled here; any other parameter keeps
        // the value it already holds when the return formula reads them.
        for (BsRuleParam param : paramList) {
            if (param.getName().equals("tolerance")) {
                param.setValue(tolerance);
            } else if (param.getName().equals("status")) {
                param.setValue(status);
            }
        }

        Object retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);

        BsRuleChkResult chkResult = new BsRuleChkResult();
        chkResult.setBeId(beId);
        chkResult.setStatus(status);
        // Detail fields start out null, so a passing check carries only the status and return
        // value.
        chkResult.setShowTable(null);
        chkResult.setBrowseItems(null);

        if (!status) {
            boolean showMoreField = true;

            // msg cannot be null here because status is false; if decoding yields no info, the
            // result keeps only status and return value.
            NegativeStockInfo info = MacJSONUtil.jsonToObject(msg.getJsonStr(), NegativeStockInfo.class);

            if (info != null) {
                SqlTable chkData = info.getChkData();
                if (chkData != null) {
                    // ttlQty is added before the unit test, so the column exists even when it is
                    // left unfilled.
                    chkData.addField(new SqlTableField("ttlQty", Double.class));

                    // When rows carry neither unitId nor unitCode, balances are not computed, and
                    // the item, balance and unit columns are left out of the layout.
                    if (!chkData.isFieldExist("unitId") && !chkData.isFieldExist("unitCode")) {
                        showMoreField = false;
                    }

                    if (showMoreField) {
                        for (int rec = 1; rec <= chkData.size(); rec++) {
                            double atHand = chkData.getDouble(rec, "atHand");
                            double curQty = chkData.getDouble(rec, "qty");
                            // 2 marks an outgoing movement
                            if (chkData.getInteger(rec, "stock_in_out") == 2) {
                                // For example, atHand 10 with qty 4 gives ttlQty 6 when outgoing
                                // and 14 otherwise, rounded to the entity's quantity decimals.
                                curQty = -curQty;
                            }

                            chkData.setValue(rec, "ttlQty", MathLib.round(atHand + curQty, TradeUtil.getCalcQtyDecimal(beId)));
                        }
                    }
                }

                // chkData may be null here, in which case the show table stays null while browse
                // items and locators are still set.
                chkResult.setShowTable(chkData);
                chkResult.setBrowseItems(getBrowseItems(beId, showMoreField));
                chkResult.setLocators(msg.getLocators());
            }
        }
        chkResult.setRetValue(retValue);
        return chkResult;
    }

    /**
     * Column order is item number, product, location, optional lot columns, balance and unit, then
     * date; d sets the balance's decimal places.
     */
    private List<BrowseItem> getBrowseItems(long beId, boolean showMoreField) {
        int d = TradeUtil.getCalcQtyDecimal(beId);
        List<BrowseItem> bsItems = new ArrayList<>();

        if(showMoreField){
            bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char80", 80));
        }
        bsItems.add(new BrowseItem("proId",   "cawLookup", "ce01_core.pro", "pro", 150));
        bsItems.add(new BrowseItem("locId",   "cawLookup", "ce01_core.loc", "loc", 150));
        // The two lot columns appear only when the business entity's lot settings enable them.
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
