package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.web.LookupDecorateEvent;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgSalesInvoice")
@ViewScoped
public class SalesInvoiceBean extends MacCalcModuleBean implements BatchGenListener {

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
        String lookupType = event.getLookupAction().getLookupType();
        if ("arDepoApp".equals(lookupType)) {

            // Without a cached deposit table there is nothing to merge, so the lookup result is
            // left as the parent produced it.
            if (getVariable("lastDepoRecTable") == null) {
                return;
            }
            SqlTable lastarDepoTable = (SqlTable) getVariable("lastDepoRecTable");

            // Deposit rows are indexed by the composite key sTranId~^~sorId~^~lot, so two rows
            // match only when all three parts agree; the lookup below must build the key with the
            // same separator and order.
            final TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastarDepoTable) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sTranId") + "~^~"
                            + src.getValueStr(srcRow, "sorId") + "~^~" + src.getValueStr(srcRow, "lot");
                }
            };

            footerIndex.action();

            SqlTable myTable = (SqlTable) event.getSource();
            // The extra columns are added only when the lookup returned rows; an empty table gets
            // no new fields and is not sorted.
            if (myTable != null && myTable.size() > 0) {
                myTable.addField(new SqlTableField("sTranTypeMess", String.class));
                myTable.addField(new SqlTableField("sorCode", String.class));
                myTable.addField(new SqlTableField("AIId", Long.class));
                myTable.addField(new SqlTableField("AICode", String.class));
                myTable.addField(new SqlTableField("curCode", String.class));
                myTable.addField(new SqlTableField("rate", Double.class));
                myTable.addField(new SqlTableField("curId", Long.class));
                myTable.addField(new SqlTableField("AIType", String.class));
                myTable.addField(new SqlTableField("virDeptId", Long.class));
                myTable.addField(new SqlTableField("virDeptCode", String.class));
                myTable.addField(new SqlTableField("virDeptDesc", String.class));
                myTable.addField(new SqlTableField("refType", String.class));
                myTable.addField(new SqlTableField("refTypeMess", String.class));
                // One AI column is added per analysis code, from AI1 up to numAICode, matching the
                // AI1..AIn columns copied from the deposit row below.
                for(int k=1;k<=ErpStaticVar.AICode.numAICode;k++) {
                    myTable.addField(new SqlTableField("AI"+k, Long.class));
                }

                for (int i = 1; i <= myTable.size(); i++) {
                    long sTranId = myTable.getLong(i, "sTranId");
                    long sorId = myTable.getLong(i, "sorId");
                    String lot = myTable.getString(i, "lot");
                    // The key is rebuilt from the lookup row in the same order as getIndexKey; a
                    // row with no match in lastDepoRecTable gets a non-positive index and keeps
                    // only the columns added above, left unset.
                    int rowIndex = footerIndex.seek(sTranId + "~^~" + sorId + "~^~" + lot);
                    if (rowIndex > 0) {
                        myTable.setValue(i, "sTranTypeMess",
                                getSTranTypeMess(lastarDepoTable.getString(rowIndex, "sTranType")));
                        myTable.setValue(i, "AIId", lastarDepoTable.getLong(rowIndex, "AIId"));
                        myTable.setValue(i, "AICode", getLookupDto("cus", lastarDepoTable.getLong(rowIndex, "AIId")).getCode());

                        // An empty sorCode is shown as "-" so that deposits without an order still
                        // display a value.
                        if(StringLib.isEmpty(lastarDepoTable.getValueStr(rowIndex,"sorCode"))){
                            myTable.setValue(i, "sorCode", "-");
                        }else{
                            myTable.setValue(i, "sorCode", lastarDepoTable.getString(rowIndex, "sorCode"));
                        }

                        
                        myTable.setValue(i, "curCode", lastarDepoTable.getString(rowIndex, "curCode"));
                        myTable.setValue(i, "bal", lastarDepoTable.getValue(rowIndex, "bal"));
                        myTable.setValue(i, "balAmt", lastarDepoTable.getValue(rowIndex, "balAmt"));
                        myTable.setValue(i, "rate", lastarDepoTable.getValue(rowIndex, "rate"));
                        myTable.setValue(i, "curId", lastarDepoTable.getValue(rowIndex, "curId"));
                        myTable.setValue(i, "AIType", lastarDepoTable.getValue(rowIndex, "AIType"));
                        myTable.setValue(i, "refType", lastarDepoTable.getValue(rowIndex, "refType"));
                        myTable.setValue(i, "refTypeMess",
                                MacBeanUtil.getModuleMess(lastarDepoTable.getString(rowIndex, "refType")));
                        myTable.setValue(i, "virDeptId", lastarDepoTable.getValue(rowIndex, "virDeptId"));
                        myTable.setValue(i, "virDeptCode", lastarDepoTable.getValue(rowIndex, "virDeptCode"));
                        myTable.setValue(i, "virDeptDesc", lastarDepoTable.getValue(rowIndex, "virDeptDesc"));
                        for(int k=1;k<=ErpStaticVar.AICode.numAICode;k++){
                            myTable.setValue(i, "AI"+k, lastarDepoTable.getValue(rowIndex, "AI"+k));
                        }

                    }
                }
                // Sorting runs after every row is enriched, so it can use the copied columns.
                MacBeanUtil.defSortUnusedDepo(getBeId(), myTable);
            }

        }
    }

     private SqlTable load_depositReceipt() {

        return load_depositReceipt("");
    }

    private SqlTable load_depositReceipt(String orderList) {

        long beId = getBeId();
        // A uId of 0 is passed to the query for every call from this bean.
        long uId = 0;
        long siId = getMainData().getLong(1, "id");
        Long AIId = getMainData().getLong(1, "cusId");
        String tDate = DateLib.dateToString((Date) getMainData().getObject(1, "tDate"));

        boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));

        // A non-empty order list always forces group/company data to load, whatever the
        // loadGpCoData controller setting says.
        if (!orderList.equals("")) {
            loadGpCo = true;
        }


        List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId, "(aiType) values (''cus'')",
                AIId, siId, tDate, orderList, "siso", loadGpCo);
        if (myTables != null) {
            // Only the first table from the query is used; null is returned when the list is null
            // or that first table is null.
            SqlTable myResult = (SqlTable) myTables.get(0);
            if (myResult != null && myResult.size() > 0) {

                for (int i = 1; i <= myResult.size(); i++) {
                    myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
                }

            }
            if (myResult != null) {
                return myResult;
            }
            

        }
        return null;
    }

    @Override
    public void calc_adisc() {

        double ttlCharge = 0;
        double ttlDiscount = 0;

        // Only rows with a non-zero accId are counted. Any c_d other than "discount" counts as a
        // charge, and new rows default to "charge" in footerDefault.
        SqlTable sidisc = getEntity().getData("sidisc");
        for (int i = 1; i <= sidisc.size(); i++) {
            if (sidisc.getLong(i, "accId") != 0) {
                if ("discount".equals(sidisc.getString(i, "c_d"))) {
                    ttlDiscount += sidisc.getDouble(i, "amt");
                } else {
                    ttlCharge += sidisc.getDouble(i, "amt");
                }
            }
        }
        getMainData().setValue(1, "ttlCharge", ttlCharge);
        getMainData().setValue(1, "ttlDisc", ttlDiscount);
        // Net amount is ttlAmt + charges - discounts - deposit, rounded to the amount decimals.
        // For example, 100 + 5 - 10 - 20 gives 75. calc_invamt and calDepositAmt use the same
        // formula.
        getMainData().setValue(1, "amt", MathLib.round(getMainData().getDouble(1,"ttlAmt")+ ttlCharge - ttlDiscount - getMainData().getDouble(1, "depoAmt"), getAmtDecimal()));

        updateSummaryUI();
    }

    @Override
    public void clearFooter() {

        super.clearFooter();
        // Lot rows are cleared before the totals are recalculated, so calc_netAmt sees the emptied
        // footer.
        getEntity().getData("artlot").clear();
        calc_netAmt();
    }

    @Override
    public void clearFooter(boolean delProSource) {
        super.clearFooter(delProSource);
        clearSubFooter();
    }

    @Override
    public void clearUnmatchCliFooter() {
        super.clearUnmatchCliFooter();
        clearSubFooter();

    }

    public void clearSubFooter() {
        final SqlTable art = getMainFooter();
        final SqlTable artlot = getEntity().getData("artlot");
        //Delete lot rows whose footer line no longer exists in the main footer
        final TableStaticIndexAdapter footerStaticIndex = new TableStaticIndexAdapter(art) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "footerKey");
            }
        };
        footerStaticIndex.action();

        TableDeleteAdapter delete = new TableDeleteAdapter(artlot) {

            @Override
            public boolean condition() {
                // A negative seek result means no main-footer row has this footerKey, so the
                // orphan lot row is deleted.
                return footerStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
            }
        };
        delete.action();
        calc_netAmt();
    }

    @Override
    public void calc_invamt() {
        calc_invamt(false);
    }

    public void calc_invamt(boolean notRecalcADISC) {

        // The old total is kept so that discounts and charges are recalculated only when the item
        // total really changes.
        double orgTTLAMT = getMainData().getDouble(1, "ttlAmt");

        // *** Calculating total amount
        double totalamt = 0;
        // fetch data
        SqlTable art = getMainFooter();

        for (int i = 1; i <= art.size(); i++) {

            // Lines without a product or with zero quantity are left out. Each line amount is
            // rounded before it is summed, so the total equals the sum of the displayed line
            // amounts.
            if (art.getLong(i, "proId") != 0 && art.getDouble(i, "qty") != 0) {
                totalamt = totalamt + MathLib.round(art.getDouble(i, "amt"), getAmtDecimal());
            }
        }

        getMainData().setValue(1, "ttlAmt", totalamt);

        // A change smaller than 1e-7 is treated as equal, so float noise does not trigger a
        // discount recalculation.
        if (MathLib.abs(orgTTLAMT - totalamt) > 1e-7) {
            // By default the discount lines are rebuilt through the calc delegate and the discount
            // table is reloaded; when notRecalcADISC is true, only the existing sidisc rows are
            // re-totalled by calc_adisc.
            if (!notRecalcADISC) {
                getCalcDelegate().calc_update_adisc();
                MacWebUtil.reloadEditTable("discFooter");
            } else {
                calc_adisc();
            }
        }

        // This recomputes the net amount with the new ttlAmt, after any discount or charge update
        // above.
        getMainData().setValue(1, "amt", MathLib.round(totalamt + getMainData().getDouble(1, "ttlCharge") - getMainData().getDouble(1, "ttlDisc") - getMainData().getDouble(1, "depoAmt"), getAmtDecimal()));

        getPayMethodHelper().recalc_hpamt();
        updateSummaryUI();
    }

    //deposit
    public void calDepositAmt() {

        SqlTable sidepo = this.getDepo();

        double rate = getMainData().getDouble(1, "rate");
        long curId = getMainData().getLong(1, "curId");
        double ttlDepoAppliedAmt = 0;
        // A zero invoice rate skips the loop, so depoAmt becomes 0 rather than causing a division
        // by zero.
        if (sidepo != null && sidepo.size() > 0 && rate != 0) {
            for (int i = 1; i <= sidepo.size(); i++) {
                // Rows without a source transaction or currency are ignored.
                if (sidepo.getLong(i, "sTranId") != 0 && sidepo.getLong(i, "curId") != 0) {
                    if (sidepo.getLong(i, "curId") == curId) {
                        ttlDepoAppliedAmt += sidepo.getDouble(i, "depoAmt");
                    } else {
                        // A deposit in a different currency is converted from its domestic amount
                        // at the invoice rate. For example, domDepoAmt 780 at rate 7.8 gives
                        // 100.00 at 2 decimals.
                        ttlDepoAppliedAmt += MathLib.round(sidepo.getDouble(i, "domDepoAmt") / rate, getAmtDecimal());
                    }
                }
            }
        }

        getMainData().setValue(1, "depoAmt", ttlDepoAppliedAmt);
        getMainData().setValue(1, "amt", MathLib.round(getMainData().getDouble(1,"ttlAmt") + getMainData().getDouble(1,"ttlCharge") - getMainData().getDouble(1,"ttlDisc") - getMainData().getDouble(1,"depoAmt"), getAmtDecimal()));

        updateSummaryUI();
    }

    public void calc_netAmt() {
        calc_netAmt(false, false);
    }

    /**
     * Discounts are totalled before the deposit is applied; both steps rewrite "amt", and the
     * payment amounts and summary are refreshed afterwards.
     */
    public void calc_netAmt(boolean notRecalcADISC, boolean notRecalDeposit) {

        if (!notRecalcADISC) {
            calc_adisc();
        }

        if (!notRecalDeposit) {
            calDepositAmt();
        }

        getPayMethodHelper().recalc_hpamt();
        updateSummaryUI();
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        if ("art".equals(tableName)) {
            footer.setValue(rowIndex, "locId", getMainData().getLong(1, "locId"));
        } else if ("sidisc".equals(tableName)) {
            footer.setValue(rowIndex, "c_d", "charge");
        } else if ("sidepo".equals(tableName)) {
            // New deposit rows start as not applied.
            footer.setValue(rowIndex, "apply", false);
        }
    }

    //calc
    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if ("art".equals(tableName)) {
            calc_invamt();
        } else if ("sidisc".equals(tableName)) {
            calc_adisc();
        } else if ("sidepo".equals(tableName)) {
            calDepositAmt();
        }
    }

    public void setAsnFields() {
        SqlTable mainFooter = this.getMainFooter();
        for (Iterator iterator = mainFooter.iterator(); iterator.hasNext();) {
            Integer integer =  (Integer)iterator.next();
            int rec = integer.intValue();
            String sourceType = mainFooter.getValueStr(rec, "sourceType");
            if(sourceType.equals("qc"))
            {
                 // Only lines sourced from "qc" get loadOutQty set to true; lines of other types
                 // are left unchanged.
                 mainFooter.setValue(rec, "loadOutQty", true);
            }
        }

    }
    
    public void assign_cus(boolean fromSource) {

        MacBeanUtil.assignCus(getMainData(), getMTName(), 
                getEntity().getData("remtar"), "remtar", getMainData().getLong(1, "cusId"), getPayMethodHelper(),
                getEntity().getData("sihp"), "sihp", fromSource);

        // checkBsFlow runs after the customer is assigned.
        checkBsFlow("cusId");

        SqlTable art = getMainFooter();
        // refCode is cleared only when a customer was already set before (oldCusId > 0), since
        // references from a previous customer may not apply to the new one. The first assignment
        // keeps them.
        if (getVariable("oldCusId") != null) {
            if ((Long) getVariable("oldCusId") > 0) {
                for (int i = 1; i <= art.size(); i++) {
                    art.setString(i, "refCode", "");
                }
                MacWebUtil.reloadEditTable("mainFooter");
            }
        }
    }

    @Override
    public void reload_price_one_pro(boolean reload, SqlTable art, int rowIndex) {

        // The controller variables upOrigin and descOrigin are read with toString() and must be
        // set before this method is called.
        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();

        // Only "pro" lines get a price lookup. Unit price reloads when forced or when upOrigin is
        // not PRO; the description reloads when forced or when descOrigin is neither PRO nor
        // CUSREF.
        boolean loadUp = (art.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !upOrigin.equals("PRO")));

        boolean loadDesc = (art.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || (!descOrigin.equals("PRO") && !descOrigin.equals("CUSREF"))));

        if (loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"), MacPriceUtil.buildFooterTable(art, rowIndex), upOrigin, descOrigin);
            if (priceList != null) {
                // Unit price is applied only when the header rate is non-zero.
                if (getMainData().getDouble(1, "rate") != 0 && loadUp) {

                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);

                }
                if (loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                } else {
                    // When the description is not reloaded, only the product pack is taken from
                    // the first price row.
                    if (priceList.size() > 0) {
                        ProPackUtil.assignPropack(art, rowIndex, priceList, 1, this);
                    }
                }
            }

            // An empty or missing price result clears the line's product pack.
            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(art, rowIndex);
            }
        }
    }

    @Override
    public void reload_price_one_pro(boolean reload, SqlTable art, int rowIndex, boolean loadUp, boolean loadDesc) {

        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();
        // This overload takes the load flags from the caller; reload forces both the unit price
        // and the description.
        if (reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"), MacPriceUtil.buildFooterTable(art, rowIndex), upOrigin, descOrigin);
            if (priceList != null) {
                if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {

                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);

                }
                if (reload || loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                } else {
                    if (priceList.size() > 0) {
                        ProPackUtil.assignPropack(art, rowIndex, priceList, 1, this);
                    }
                }
            }

            if (priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(art, rowIndex);
            }
        }
    }
}
