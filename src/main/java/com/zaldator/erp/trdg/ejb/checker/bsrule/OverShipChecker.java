/*
 * Runs an over-ship business rule for a trading document. It takes the lines of the table named by
 * the rule item and merges them per key: product and lot for order rules, or source id, type and
 * lot plus product for the rest. Each merged quantity is then compared with totals from a stored
 * procedure chosen by the table name. overShip drives the flow: it copies and adjusts the lines,
 * calls loadOverShip for totals, price ratios and units, calls loadChkTable to convert and merge
 * quantities, then fills the rule parameters per merged row and evaluates the item's formula. Rows
 * whose formula is true become rows of the result's show table, with order, ship, return, bill and
 * outstanding totals, and getBrowseItems describes the columns shown.
 */
package com.zaldator.erp.trdg.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.ejb.checker.BsRuleCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleChkResult;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleCond;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so every method works only from its arguments and the data it loads.
 */
public class OverShipChecker {

    /**
     * Returns null in three cases: there are no lines, an order rule runs while the main record's
     * id is 0, or the procedure returns no totals. Otherwise it returns a result whose status is
     * true only if no merged row made the formula true. tolerance goes to EJB-backed params and to
     * any param named tolerance.
     */
    public BsRuleChkResult overShip(BsRuleItem item, List<BsRuleParam> paramList, List<BsRuleCond> condList, SqlEntity entity,
                                    double tolerance) {
        BsRuleChkResult chkResult = new BsRuleChkResult();

        SqlTable footer = entity.getData(item.getChkTable());

        // Starts with the footer's columns and no rows; the append that follows fills it from the
        // footer, and the source rewrites below then change chkTable.
        SqlTable chkTable = footer.genEmptyTable();

        ITableAppend footerAppend = new TableAppendAuto(chkTable, footer) {
            @Override
            public boolean condition() {
                // Accepting every row means no footer line is filtered out before the check.
                return true;
            };
        };

        footerAppend.action();

        // A delivery's / receipt's / invoice's line loaded from a notice is checked against the order line it carries.
        for (int rec = 1; (fromDn(item) || fromAn(item) || fromInv(item)) && rec <= chkTable.size(); rec++) {
            // Example: a line with sourceType aso and soId 42 gets sourceId 42, sourceLot from
            // soLot and sourceType oldso; asi maps to po the same way and ends as type po. Any
            // other source type, a missing soId/poId column or an id of 0 leaves the line
            // unchanged. The loop condition tests the rule type, so for other rules no row is
            // touched.
            String ref = "aso".equals(chkTable.getValueStr(rec, "sourceType")) ? "so" : "asi".equals(chkTable.getValueStr(rec, "sourceType")) ? "po" : "";
            if (!ref.isEmpty() && chkTable.isFieldExist(ref + "Id") && chkTable.getLong(rec, ref + "Id") > 0) {
                chkTable.setValue(rec, "sourceId", chkTable.getLong(rec, ref + "Id"));
                chkTable.setValue(rec, "sourceLot", chkTable.getValueStr(rec, ref + "Lot"));
                chkTable.setValue(rec, "sourceType", "so".equals(ref) ? "oldso" : "po");
            }
        }

        // 0 here is read below as a record that is not saved yet.
        Long recoredId = entity.getMainData().getLong(1, "id");

        if (chkTable == null || chkTable.size() <= 0)
            return null;

        if (fromOrigin(item) && recoredId == 0)
            return null;

        Long beId = entity.getMainData().getLong(1, "beId");

        String[] keys = getKeys(item);

        // The distinct key combinations of the lines, as one XML string, are what the line-based
        // procedures receive; loadOverShip escapes it before it goes into the call.
        String proList = MacXMLUtil.buildXmlString(MacSqlTableLib.selectDistinctTable(chkTable, keys), keys);

        // A saved notice that is completed stands for what went through it: its own deliveries /
        // receipts count against the order (no record left out), its quantity does not.
        boolean closedNote = recoredId > 0 && (fromAso(item) || "overShip(po)".equals(item.getName())) && entity.getMainData().getBoolean(1, "completed");
        // loadOverShip puts this id straight into the procedure call; closedNote swaps in 0.
        List<SqlTable> resultList = loadOverShip(item, beId, closedNote ? 0L : recoredId, proList);

        // The procedure must return three result sets in this order: totals per key, price ratios,
        // units; with fewer, get(1) or get(2) throws IndexOutOfBoundsException.
        SqlTable myTable = resultList.get(0);
        SqlTable priceTable = resultList.get(1);
        SqlTable unitTable = resultList.get(2);

        if (myTable == null || myTable.size() == 0) {
            return null;
        }

        // Each index maps a key string built from a row's columns to that row; below, a seek
        // result above 0 is treated as a found row.
        TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {
            @Override
            public String getIndexKey() {
                return BsRuleCheckerUtil.getKeyStr(src, srcRow, keys);
            };
        };

        myTableIndex.action();

        // Price rows are keyed by proId and priceId, but loadChkTable looks them up with a line's
        // proId and unit1Id, so a line's unit1Id must equal a price row's priceId for its quantity
        // to be converted.
        TableStaticIndexAdapter priceTableIndex = new TableStaticIndexAdapter(priceTable) {
            @Override
            public String getIndexKey() {
                return BsRuleCheckerUtil.getKeyStr(src, srcRow, new String[] { "proId", "priceId" });
            }
        };

        priceTableIndex.action();

        // Units are keyed by their own id and looked up with the totals row's unitId to fill
        // basicUnitCode.
        TableStaticIndexAdapter unitTableIndex = new TableStaticIndexAdapter(unitTable) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "id");
            }
        };

        unitTableIndex.action();

        // The loop below writes retValue and every parameter name into this table; the fields
        // added next hold the line details and totals for each reported row.
        SqlTable showTable = BsRuleCheckerUtil.initShowTable(item.getRetType(), paramList);

        showTable.addField(new SqlTableField("itemNo", String.class));
        showTable.addField(new SqlTableField("sourceCode", String.class));
        showTable.addField(new SqlTableField("proCode", String.class));
        showTable.addField(new SqlTableField("bDesc", String.class));
        showTable.addField(new SqlTableField("lot", String.class));
        showTable.addField(new SqlTableField("qty", Number.class));
        showTable.addField(new SqlTableField("ttlOrderQty", Number.class));
        showTable.addField(new SqlTableField("ttlShipQty", Number.class));
        showTable.addField(new SqlTableField("ttlRetQty", Number.class));
        showTable.addField(new SqlTableField("ttlBillQty", Number.class));
        showTable.addField(new SqlTableField("ttlOutQty", Number.class));
        showTable.addField(new SqlTableField("basicUnitCode", String.class));

        // When a condition index exists, only merged rows whose key it contains are checked.
        TableStaticIndexAdapter condChkIndex = BsRuleCheckerUtil.getCondChkIndex(item, condList, entity, keys);


        // From here chkTable is the merged per-key table returned by loadChkTable, not the footer
        // copy. The rec in the loop below therefore indexes merged rows, while processParam
        // receives the footer table name with the first footer line of that key.
        SqlTable lineTable = chkTable;
        // loadChkTable also adds curItemNo and curQty to the table it is given, so lineTable
        // carries those fields too.
        chkTable = loadChkTable(entity.getModuleType(), chkTable, priceTable,
                priceTableIndex, item, beId);

        // calculation
        for (int rec = 1; rec <= chkTable.size(); rec++) {

            // For line-based rules isContinue lets through only lines from an order (oldso or po)
            // or from the one source type a return rule checks; order rules check every row.
            if ((condChkIndex != null
                    && condChkIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys)) <= 0)
                    || isContinue(item, chkTable, rec))
                continue;

            if (!BsRuleCheckerUtil.chkCondFormula(item, entity, rec, chkTable))
                continue;

            // myIndex is 0 or less when the procedure returned no totals for this key; params read
            // from the totals then get 0.
            int myIndex = myTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec, keys));

            // The param objects are shared across rows, so each row overwrites the values left by
            // the previous one before the formula runs; a param that matches no branch keeps its
            // earlier value.
            for (BsRuleParam param : paramList) {
                if (!StringLib.isEmpty(param.getEjbClass())
                        && !StringLib.isEmpty(param.getEjbMethod())) {
                    // EJB-backed params are computed on the footer line found by footerRow, not on
                    // the merged row.
                    BsRuleCheckerUtil.processParam(param, entity, item.getChkTable(),
                            footerRow(lineTable, chkTable, rec, keys), tolerance);
                } else if (param.getName().equals("tolerance")) {
                    param.setValue(tolerance);
                } else if (param.getName().equals("curQty")) {
                    // With closedNote the formula sees curQty as 0, so only the totals from the
                    // procedure decide the check.
                    double value = closedNote ? 0 : chkTable.getDouble(rec, "curQty");
                    param.setValue(value);
                } else if (myTable.isFieldExist(param.getName())) {
                    // Any other param named like a column of the totals table takes that column's
                    // value for this key, e.g. a param soQty reads soQty.
                    double value = 0;
                    if (myIndex > 0)
                        value = myTable.getDouble(myIndex, param.getName());
                    param.setValue(value);
                }
            }

            // A true result means the row breaks the rule and is reported.
            Object result = BsRuleCheckerUtil.processFormula(item.getFormula(), paramList);

            if (ConvertLib.toBoolean(result)) {

                Object retValue = null;
                // When the return formula is the same text as the check formula, its result is
                // reused instead of evaluating it twice.
                if (item.getFormula().equals(item.getRetFormula())) {
                    retValue = result;
                } else {
                    retValue = BsRuleCheckerUtil.processFormula(item.getRetFormula(), paramList);
                }

                // add to showtable

                int rowIndex = showTable.addRow();

                showTable.setValue(rowIndex, "retValue",
                        BsRuleCheckerUtil.getValue(item.getRetType(), retValue));

                // Each param's value for this row lands in the column of the same name; the ship,
                // return, bill and order totals below read these columns back.
                for (BsRuleParam param : paramList) {
                    showTable.setValue(rowIndex, param.getName(),
                            BsRuleCheckerUtil.getValue(param.getType(), param.getValue()));
                }

                // curItemNo lists every line number merged into this row, comma separated, e.g.
                // 1,3.
                showTable.setValue(rowIndex, "itemNo", chkTable.getValueStr(rec, "curItemNo"));
                showTable.setValue(rowIndex, "bDesc", chkTable.getValueStr(rec, "bDesc"));
                showTable.setValue(rowIndex, "qty", chkTable.getValueStr(rec, "curQty"));

                if (myIndex > 0) {
                    if (!fromOrigin(item)) {
                        showTable.setValue(rowIndex, "sourceCode", myTable.getValueStr(myIndex, "sourceCode"));
                    }

                    showTable.setValue(rowIndex, "proCode", myTable.getValueStr(myIndex, "proCode"));
                }

                // Order rules show the line's own lot; the others show the lot of the source line
                // they refer to.
                if (!fromOrigin(item)) {
                    showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "sourceLot"));
                } else {
                    showTable.setValue(rowIndex, "lot", chkTable.getValueStr(rec, "lot"));
                }

                // The unit comes from the totals row, so basicUnitCode is filled only when that
                // row and its unitId are found.
                int unitIndex = unitTableIndex.seek(myTable.getValueStr(myIndex, "unitId"));

                if (unitIndex > 0){
                    showTable.setValue(rowIndex, "basicUnitCode", unitTable.getValueStr(unitIndex, "code"));
                }

                // Ship total: sales rules add the approved and not-approved dn quantities,
                // purchase rules the an ones; a column the show table lacks counts as 0.
                double shipQty = 0;
                String prefix  = fromSales(item) ? "dn" : "an";
                if(showTable.isFieldExist(prefix + "QtyApv"))
                    shipQty += showTable.getDouble(rowIndex, prefix + "QtyApv");
                if(showTable.isFieldExist(prefix + "QtyNApv"))
                    shipQty += showTable.getDouble(rowIndex, prefix + "QtyNApv");
                showTable.setValue(rowIndex, "ttlShipQty", shipQty);
                double retQty = 0;
                // Return total is built the same way from sret for sales and pret for purchase.
                prefix  = fromSales(item) ? "sret" : "pret";
                if(showTable.isFieldExist(prefix + "QtyApv"))
                    retQty += showTable.getDouble(rowIndex, prefix + "QtyApv");
                if(showTable.isFieldExist(prefix + "QtyNApv"))
                    retQty += showTable.getDouble(rowIndex, prefix + "QtyNApv");
                showTable.setValue(rowIndex, "ttlRetQty", retQty);
                double billQty = 0;
                // Bill total is built from art for sales and apt for purchase.
                prefix  = fromSales(item) ? "art" : "apt";
                if(showTable.isFieldExist(prefix + "QtyApv"))
                    billQty += showTable.getDouble(rowIndex, prefix + "QtyApv");
                if(showTable.isFieldExist(prefix + "QtyNApv"))
                    billQty += showTable.getDouble(rowIndex, prefix + "QtyNApv");
                showTable.setValue(rowIndex, "ttlBillQty", billQty);
                double orderQty = 0;
                // Order quantity is soQty or poQty from the param columns, or 0 when that column
                // is absent.
                prefix  = getOrderQtyPrefix(item);
                if(showTable.isFieldExist(prefix + "Qty"))
                    orderQty = showTable.getDouble(rowIndex, prefix + "Qty");
                showTable.setValue(rowIndex, "ttlOrderQty", orderQty);

                // Example: order 100, shipped 80 and returned 5 give 25 outstanding; for invoice
                // rules, order 100 and billed 120 give -20, which is shown as 0 because negatives
                // are clamped.
                double outQty = orderQty - shipQty + retQty;
                if((fromOriInv(item) && fromOrigin(item)) || fromInv(item))
                    outQty = orderQty - billQty;
                showTable.setValue(rowIndex, "ttlOutQty", outQty > 0 ? outQty : 0.0);
            }
        }


        chkResult.setBeId(beId);
        // Status is true only when no row was reported.
        chkResult.setStatus(showTable.size() == 0 ? true : false);
        chkResult.setShowTable(showTable);
        chkResult.setBrowseItems(getBrowseItems(entity.getModuleType(), item, beId));
        chkResult.setRetValue(BsRuleCheckerUtil.getRetValue(item.getRetValue(), showTable));

        return chkResult;
    }

    /**
     * Sales rules read order quantity from so columns, all others from po.
     */
    public String getOrderQtyPrefix(BsRuleItem item){
        return fromSales(item) ? "so" : "po";
    }

    // first footer line whose key matches the merged row
    private int footerRow(SqlTable lineTable, SqlTable chkTable, int rec, String[] keys) {
        // When no footer line matches, the merged row number itself is used as the footer row.
        int row = MacSqlTableLib.seek(lineTable, keys, chkTable, rec);
        return row > 0 ? row : rec;
    }

    public String[] getKeys(BsRuleItem item) {
        // Order rules group lines by product and lot; the others group by source line (id, type,
        // lot) and product, so two lines for the same product from one source line merge into one
        // row.
        return fromOrigin(item) ? new String[] { "proId", "lot" }
        : new String[] { "sourceId", "sourceType", "sourceLot" , "proId" };
    }

    /**
     * Order procedures take only the business entity id and the record id; the others also take
     * the escaped key list. For asit tables the rule name decides between the po and sr procedure.
     */
    public List<SqlTable> loadOverShip(BsRuleItem item, Long beId, Long recoredId, String proList) {
        String sql = "";
        // proList is embedded in a quoted SQL literal
        String safeProList = escapeSql(proList);

        if (fromSo(item)) {
            sql = "CALL l_so_ship (" + beId + ", " + recoredId + ")";
        } else if (fromPo(item)) {
            sql = "CALL l_po_ship (" + beId + ", " + recoredId + ")";
        } else if (fromDn(item)) {
            sql = "CALL l_dn_ship (" + beId + ", " + recoredId + ", '" + safeProList + "')";
        } else if (fromAn(item)) {
            sql = "CALL l_an_ship (" + beId + ", " + recoredId + ", '" + safeProList + "')";
        } else if (fromSr(item)) {
            sql = "CALL l_sr_ship (" + beId + ", " + recoredId + ", '" + safeProList + "')";
        } else if (fromPr(item)) {
            sql = "CALL l_pr_ship (" + beId + ", " + recoredId + ", '" + safeProList + "')";
        } else if (fromSi(item)) {
            sql = "CALL l_si_ship (" + beId + ", " + recoredId + ", '" + safeProList + "')";
        } else if (fromPi(item)) {
            sql = "CALL l_pi_ship (" + beId + ", " + recoredId + ", '" + safeProList + "')";
        } else if(fromAso(item)){
            sql = "CALL l_aso_ship (" + beId + ", " + recoredId + ", '" + safeProList + "')";
        } else if(fromAsi(item) && item.getName().equals("overShip(po)")){
            sql = "CALL l_asi_ship (" + beId + ", " + recoredId + ", '" + safeProList + "')";
        } else if(fromAsi(item) && item.getName().equals("overShip(sr)")){
            sql = "CALL l_asisr_ship (" + beId + ", " + recoredId + ", '" + safeProList + "')";
        }

        return CawDs.getSqlResults(sql);
    }

    /**
     * Converts each line's qty1 into curQty and merges lines with equal keys, returning the merged
     * table. Example: qty1 3 with a price row of ratioN 12 and ratioD 1 gives curQty 36, rounded
     * to the module's quantity decimals; with no price row curQty is qty1.
     */
    public SqlTable loadChkTable(String moduleName, SqlTable chkTable, SqlTable priceTable,
            TableStaticIndexAdapter priceTableIndex,
            BsRuleItem item, long beId) {
        chkTable.addField(new SqlTableField("curItemNo", String.class));
        chkTable.addField(new SqlTableField("curQty", Double.class));

        // Created after the two fields are added, so merged rows carry curItemNo and curQty.
        SqlTable myTable = chkTable.genEmptyTable();

        int priceIndex;
        for (int rec = 1; rec <= chkTable.size(); rec++) {
            priceIndex = priceTableIndex.seek(BsRuleCheckerUtil.getKeyStr(chkTable, rec,
                            new String[] { "proId", "unit1Id" }));

            if (priceIndex > 0) {
                // Casting ratioN to double keeps the ratio from integer division, e.g. 1 over 2
                // stays 0.5 instead of 0.
                double qty = MathLib.round(chkTable.getDouble(rec, "qty1")
                                * ((double) priceTable.getInteger(priceIndex, "ratioN")
                                        / priceTable.getInteger(priceIndex, "ratioD")),
                        TradeUtil.getQtyDecimal(Long.valueOf(beId), moduleName));
                chkTable.setValue(rec, "curQty", qty);
            } else
                chkTable.setValue(rec, "curQty", chkTable.getDouble(rec, "qty1"));
            chkTable.setValue(rec, "curItemNo", chkTable.getValueStr(rec, "itemNo"));

            int myIndex = -1;
            // Linear search of the rows merged so far: the first line with a key is copied, and
            // later lines with that key are folded into it.
            for (int i = 1; i <= myTable.size(); i++) {
                if (BsRuleCheckerUtil.getKeyStr(myTable, i, getKeys(item))
                        .equals(BsRuleCheckerUtil.getKeyStr(chkTable, rec, getKeys(item)))) {
                    myIndex = i;
                    break;
                }
            }

            if (myIndex == -1) {
                myIndex = myTable.addRow();
                SqlTableLib.copyRow(rec, chkTable, myIndex, myTable);
            } else {
                myTable.setValue(myIndex, "curItemNo",
                        myTable.getValueStr(myIndex, "curItemNo") + ","
                                + chkTable.getValueStr(rec, "curItemNo"));

                // calcMapping combines this line's values into the merged row according to the
                // item; calcMapping_avg runs once, after all lines are merged.
                BsRuleCheckerUtil.calcMapping(item, myTable, myIndex, chkTable, rec);
            }

        }

        BsRuleCheckerUtil.calcMapping_avg(item, myTable);


        return myTable;
    }

    /**
     * Returns false, meaning check the row, for order rules, for lines with sourceType oldso or
     * po, and for return rules on their matching source: sr from dn, pr from an, asi from sret.
     * Every other line is skipped; e.g. a dn line with sourceType aso counts only once overShip
     * has rewritten it to oldso.
     */
    public boolean isContinue(BsRuleItem item, SqlTable chkTable, int rec){
        boolean isContinue = true;
        if (fromOrigin(item) || chkTable.getString(rec, "sourceType").equals("oldso")
        || chkTable.getString(rec, "sourceType").equals("po")){
            isContinue = false;
        }

        if (fromSr(item) && chkTable.getString(rec, "sourceType").equals("dn")||
             fromPr(item) && chkTable.getString(rec, "sourceType").equals("an")||
            fromAsi(item) && chkTable.getString(rec, "sourceType").equals("sret")){
            isContinue = false;
        }

        return isContinue;
    }

    /**
     * Each of these tests compares the rule's check table name with one fixed table name; the
     * combined tests below build the groups that pick keys, prefixes and columns.
     */
    public boolean fromSo(BsRuleItem item){
        return "sot".equals(item.getChkTable());
    }

    public boolean fromPo(BsRuleItem item){
        return "pot".equals(item.getChkTable());
    }

    public boolean fromDn(BsRuleItem item){
        return "dnt".equals(item.getChkTable());
    }

    public boolean fromAn(BsRuleItem item){
        return "ant".equals(item.getChkTable());
    }

    public boolean fromSr(BsRuleItem item){
        return "srett".equals(item.getChkTable());
    }

    public boolean fromPr(BsRuleItem item){
        return "prett".equals(item.getChkTable());
    }

    public boolean fromSi(BsRuleItem item){
        return "art".equals(item.getChkTable());
    }

    public boolean fromPi(BsRuleItem item){
        return "apt".equals(item.getChkTable());
    }

    public boolean fromAso(BsRuleItem item){
        return "asot".equals(item.getChkTable());
    }

    public boolean fromAsi(BsRuleItem item){
        return "asit".equals(item.getChkTable());
    }

    /**
     * The sales side covers so, dn, sr, si and aso; everything else, asi included, uses the
     * purchase prefixes.
     */
    public boolean fromSales(BsRuleItem item){
        return fromSo(item) || fromDn(item) || fromSr(item) || fromSi(item) || fromAso(item);
    }

    /**
     * Origin rules are the only ones keyed by product and lot instead of by source line.
     */
    public boolean fromOrigin(BsRuleItem item){
        return fromSo(item) || fromPo(item);
    }

    public boolean fromInv(BsRuleItem item){
        return fromSi(item) || fromPi(item);
    }

    /**
     * Unlike the others this tests the rule name, not the table, so it can hold for an order rule.
     */
    public boolean fromOriInv(BsRuleItem item){
        return MacUtil.isIn(item.getName(), new String[] { "overShip(si)", "overShip(pi)" });
    }

    /**
     * Origin rules drop the source code, order and outstanding columns. Ship and return columns
     * appear only for rules that are not invoice, billing, aso or asi ones, while aso and asi get
     * ship only. The bill column appears for invoice rules and for billing rules on orders.
     * Quantity columns use the module's quantity decimals.
     */
    public List<BrowseItem> getBrowseItems(String moduleName, BsRuleItem item, long beId) {
        int d = TradeUtil.getQtyDecimal(Long.valueOf(beId), moduleName);
        List<BrowseItem> bsItems = new ArrayList<>();
        bsItems.add(new BrowseItem("itemNo", "cawText", "item", "char30"));
        if (!fromOrigin(item))
            bsItems.add(new BrowseItem("sourceCode", "cawText", "ce01_core.tranCode", "char30"));
        bsItems.add(new BrowseItem("proCode", "cawText", "ce01_core.proCode", "char30"));
        bsItems.add(new BrowseItem("lot", "cawText", "ce01_trdg.lot", "char30"));
        bsItems.add(new BrowseItem("bDesc", "cawText", "ce01_core.bDesc", "char80"));
        if (!fromOrigin(item))
            bsItems.add(new BrowseItem("ttlOrderQty", "cawNum", "ce01_trdg.orderQty", "n_number11_4", 120, false, d));
        if (!fromOriInv(item) && !fromInv(item) && !fromAso(item) && !fromAsi(item)){
            bsItems.add(new BrowseItem("ttlShipQty", "cawNum", "ce01_trdg.shipQty", "n_number11_4", 120, false, d));
            bsItems.add(new BrowseItem("ttlRetQty", "cawNum", "ce01_trdg.retQty", "n_number11_4", 120, false, d));
        } else if (fromAso(item) || fromAsi(item)){
            bsItems.add(new BrowseItem("ttlShipQty", "cawNum", "ce01_trdg.shipQty", "n_number11_4", 120, false, d));
        }
        if((fromOriInv(item) && fromOrigin(item)) || fromInv(item))
            bsItems.add(new BrowseItem("ttlBillQty", "cawNum", "ce01_trdg.invQty", "n_number11_4", 120, false, d));
        if (!fromOrigin(item))
            bsItems.add(new BrowseItem("ttlOutQty", "cawNum", "ce01_core.outQty1", "n_number11_4", 120, false, d));
        bsItems.add(new BrowseItem("qty", "cawNum", "ce01_trdg.curQty", "n_number11_4", 120, false, d));
        bsItems.add(new BrowseItem("basicUnitCode", "cawText", "ce01_core.basicUnit", "char80"));
        return bsItems;
    }

    /** Begin oldsoValidProCode business rules **/
    public boolean oldsoValidProCode(SqlEntity entity, String module, String rule, BsRuleCond cond, int rowIndex) {
        // The condition is changed in place: its EJB class and method are cleared before
        // validCondition evaluates it, and they stay cleared afterwards.
        cond.setEjbClass("");
        cond.setEjbMethod("");
        return ConvertLib.toBoolean(BsRuleCheckerUtil.validCondition(rowIndex, cond, module, rule, entity));
    }

    /**
     * Builds, without running it, a select that returns the line's proId, its lot and the
     * condition name when that product's inventoryItem value meets the condition's operator and
     * first value. Lot, name and value are escaped; proId is inserted as a number.
     */
    public String oldsoValidProInventoryItem(SqlEntity entity, String module, String rule, BsRuleCond cond, int rowIndex) {
        SqlTable chkTable = entity.getData(cond.getTableName());
        return "select " + chkTable.getLong(rowIndex, "proId") + ", '" + escapeSql(chkTable.getValueStr(rowIndex, "lot")) + "', '"
        + escapeSql(cond.getName()) + "' from pro a, proco b where a.id = b.hId and b.inventoryItem "
        + cond.getOperator() + " '" + escapeSql(cond.getParamValue1()) + "' and a.id = " + chkTable.getLong(rowIndex, "proId");
    }

    /** End oldsoValidProCode business rules **/

    /**
     * summary record qty in dnt
     *
     * @param entity
     * @param chkTable
     * @param rowIndex
     * @param tolerance
     *
     * @return dnQty
     **/
    public double getDnQty(SqlEntity entity, String chkTable, int rowIndex, double tolerance) {
        // Returns 0 when the table is empty or the procedure gives no row; otherwise returns the
        // qty of its first row, computed from the main record's beId and id and this line's
        // product and lot.
        double dnQty = 0;
        SqlTable footer = entity.getData(chkTable);
        if (footer == null || footer.size() <= 0)
            return dnQty;

        MacQuery query = new MacQuery();
        query.setQuery("CALL l_dnqty(" + entity.getMainData().getLong(1, "beId")
                + ", " + entity.getMainData().getLong(1, "id")
                + ", " + footer.getLong(rowIndex, "proId")
                + ", '" + escapeSql(footer.getValueStr(rowIndex, "lot")) + "')");

        SqlTable myTable = CawDs.getSqlResult(query);

        if (myTable == null || myTable.size() <= 0)
            return dnQty;

        return myTable.getDouble(1, "qty");
    }

    // escapes backslashes and doubles single quotes so a value stays inside its SQL string literal; null is passed through
    private static String escapeSql(String value) {
        // Example: O'Brien becomes O''Brien, and a\b becomes a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
