/*
 * Runs period-close checks on stock for one business entity and a date range. Each public chk
 * method queries the database, narrows or derives the problem rows, and returns a CheckMsg
 * carrying those rows as JSON, or null when nothing is found. chkApv reports transactions not in
 * status Y, chkNeg reports negative stock, chkLLC reports cycles in parent/child product links,
 * and chkZero reports incoming stock with zero unit cost and no source. Implementations registered
 * with CostCalcUtil can add product links in chkLLC and take part in chkZero's data load.
 */
package com.zaldator.erp.trdg.ejb.util.cost;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.share.interfaces.UpdateProCost;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StockCheckUtil {

    public CheckMsg chkApv(Long beId, Date startDate, Date endDate) throws Exception {
        if (CawLib.isApDebug()) {
            CawLog.info("chkApv start");
        }

        CheckMsg msg = null;
        // The SQL between makes both dates inclusive. Distinct reduces the join to one row per
        // transaction, tDate, tranCode and status.
        String sql = "select distinct a.tranId, a.tranType, a.tDate, b.tranCode, a.status from allstock a, stockmovement b " +
                " where a.tranId = b.tranId and a.tranType = b.tranType and a.beId = b.beId " +
                " and  a.status != 'Y' and a.beId = " + beId + " and a.tDate between '" + DateLib.dateToString(startDate) + "' and '" + DateLib.dateToString(endDate) + "';";

        SqlTable myTable = CawDs.getSqlResult(sql);

        if (myTable != null && myTable.size() > 0) {
            msg = CheckMsgLib.createMsg(TrdgError.CLOSECHK_APV, "ce01_trdg.stkChkApv");
            // The whole result table becomes the message's JSON payload.
            msg.setJsonStr(MacJSONUtil.objectToJson(myTable));
        }
        if (CawLib.isApDebug()) {
            CawLog.info("chkApv end");
        }
        return msg;
    }

    public CheckMsg chkNeg(Long beId, Date startDate, Date endDate) throws Exception {
        if (CawLib.isApDebug()) {
            CawLog.info("chkNeg start");
        }
        CheckMsg msg = null;
        MacQuery query = new MacQuery();
        query.setQuery("CALL lstkday_stkchk(" + beId + ", 'Y', '" + DateLib.dateToString(startDate) + "', '" + DateLib.dateToString(endDate) + "')");
        SqlTable myTable = CawDs.getSqlResult(query);
        if (myTable != null && myTable.size() > 0) {

            SqlTable tradingSetting = TradeUtil.getTradingSettingData(beId);
            // Rows are re-derived only when a trading setting exists and allowNs is false.
            // Otherwise the procedure's rows are reported as they stand.
            if (tradingSetting != null && !tradingSetting.getBoolean(1, "allowNs")) {
                myTable = reGenStockTable(myTable);
            }

            // The re-derived table can be empty, and then no message is made.
            if (myTable != null && myTable.size() > 0) {
                msg = CheckMsgLib.createMsg(TrdgError.CLOSECHK_NEG, "ce01_trdg.stkChkNeg");
                msg.setJsonStr(MacJSONUtil.objectToJson(myTable));
            }
        }
        if (CawLib.isApDebug()) {
            CawLog.info("chkNeg end");
        }
        return msg;
    }

    public CheckMsg chkLLC(Long beId, Date startDate, Date endDate) throws Exception {
        if (CawLib.isApDebug()) {
            CawLog.info("chkLLC start");
        }

        CheckMsg msg = null;
        String sqlStr = "call get_pro_llc(" + beId + ", '" + DateLib.dateToString(startDate) + "', '" + DateLib.dateToString(endDate) + "')";
        List<SqlTable> results = CawDs.getSqlResults(sqlStr);
        // The procedure must return exactly two result sets, and the second holds the parent/child
        // links. Any other count makes the method return null.
        if (results != null && results.size() == 2) {
            SqlTable proBom = results.get(1);

            SqlTable varList = new SqlTable();
            varList.addField(new SqlTableField("msDate", Date.class));
            varList.addField(new SqlTableField("meDate", Date.class));
            int row = varList.addRow();
            varList.setValue(row, "msDate", startDate);
            varList.setValue(row, "meDate", endDate);
            List<UpdateProCost> interfacesList = CostCalcUtil.getUpdateProCostList();
            if (interfacesList != null && interfacesList.size() > 0) {
                for (UpdateProCost impl : interfacesList) {
                    SqlTable tempTable = impl.getMatList(beId, varList);
                    // Extra links are appended only when they come with both the p_proId and proId
                    // columns.
                    if (tempTable != null && tempTable.size() > 0 && tempTable.isFieldExist("p_proId") && tempTable.isFieldExist("proId")) {
                        SqlTableLib.append(proBom, tempTable);
                    }
                }
            }

            // Builds a map from each parent to its distinct children. For example, rows (10,20),
            // (10,20), (10,30) give 10 → [20,30].
            Map<Long, List<Long>> pproMap = new HashMap<>();
            for (int pro = 1; pro <= proBom.size(); ++pro) {
                long p_proId = proBom.getLong(pro, "p_proId");
                long proId = proBom.getLong(pro, "proId");
                List<Long> proList = new ArrayList<>();
                if (pproMap.containsKey(p_proId)) {
                    proList = pproMap.get(p_proId);
                }
                if (!proList.contains(proId)) {
                    proList.add(proId);
                }
                pproMap.put(p_proId, proList);
            }
            SqlTable myTable = new SqlTable();
            myTable.addField(new SqlTableField("p_proId", Long.class));
            myTable.addField(new SqlTableField("proId", Long.class));
            // Each parent is used as its own search start. For example, with 10 → [20] and 20 →
            // [10], the search from 10 returns 20 and the search from 20 returns 10, so a
            // two-product cycle yields two rows.
            for (long pproId : pproMap.keySet()) {
                long chkProId = chkCycleLlc(pproId, pproId, pproMap.get(pproId), pproMap);
                if (chkProId != 0L) {
                    row = myTable.addRow();
                    myTable.setValue(row, "p_proId", pproId);
                    myTable.setValue(row, "proId", chkProId);
                }
            }

            if (myTable != null && myTable.size() > 0) {
                msg = CheckMsgLib.createMsg(TrdgError.CLOSECHK_LLC, "ce01_trdg.stkChkLLC");
                msg.setJsonStr(MacJSONUtil.objectToJson(myTable));
            }
        }
        if (CawLib.isApDebug()) {
            CawLog.info("chkLLC end");
        }
        return msg;
    }

    // Follows every child of each level; returns the product that points back to pproId, or 0
    private long chkCycleLlc(long pproId, long lproId, List<Long> proList, Map<Long, List<Long>> pproMap) {
        return chkCycleLlc(pproId, lproId, proList, pproMap, new HashSet<>());
    }

    /**
     * The visited set is created fresh for each start, so each search visits a product at most
     * once. A child that is not itself a parent gets a null list from the map and adds nothing.
     */
    private long chkCycleLlc(long pproId, long lproId, List<Long> proList, Map<Long, List<Long>> pproMap, Set<Long> visited) {
        if (proList != null) {
            for (long proId : proList) {
                // Each product is followed once, so a cycle that does not pass through pproId
                // ends the search on that path.
                if (pproId == proId) {
                    return lproId;
                } else if (visited.add(proId)) {
                    long found = chkCycleLlc(pproId, proId, pproMap.get(proId), pproMap, visited);
                    if (found != 0L) {
                        return found;
                    }
                }
            }
        }
        return 0L;
    }

    /**
     * The message is built before the data is known, but the method returns null unless at least
     * one row survives every filter below.
     */
    public CheckMsg chkZero(Long beId, Date startDate, Date endDate) throws Exception {
        CawLog.info("chkZero start");
        CheckMsg msg = CheckMsgLib.createMsg(TrdgError.CLOSECHK_ZERO, "ce01_trdg.stkChkZero");
        SqlTable varlist = new SqlTable();
        varlist.addField(new SqlTableField("msDate", Date.class));
        varlist.addField(new SqlTableField("meDate", Date.class));
        varlist.addField(new SqlTableField("beId", Long.class));
        int row = varlist.addRow();
        varlist.setValue(row, "beId", beId);
        varlist.setValue(row, "msDate", startDate);
        varlist.setValue(row, "meDate", endDate);
        List<UpdateProCost> interfacesList = CostCalcUtil.getUpdateProCostList();
        if (interfacesList != null && interfacesList.size() > 0) {
            for (UpdateProCost impl : interfacesList) {
                // Each implementation's beforeLoadData runs before the stock_in call, with null as
                // its third argument.
                impl.beforeLoadData(beId, varlist, null);
            }
        }

        // The code below uses result sets 0 to 3 in turn: stock rows, product and transaction
        // codes, a code list, and the main stock configuration.
        String sql = "CALL stock_in(" + beId + ", '" + DateLib.dateToString(startDate) + "', '" + DateLib.dateToString(endDate) + "', 1, 0, '')";
        List<SqlTable> result = CawDs.getSqlResults(sql);
        SqlTable myTable = result.get(0);
        if (myTable != null && myTable.size() > 0) {
            SqlTable retTable = myTable.genEmptyTable();
            for (int rec = 1; rec <= myTable.size(); ++rec) {
                // Only rows whose unit cost is exactly 0 and whose sourceId is 0 are kept.
                if (myTable.getDouble(rec, "uc") == 0.0D && myTable.getLong(rec, "sourceId") == 0L) {
                    SqlTableLib.copyRow(rec, myTable, retTable);
                }
            }

            if (retTable.size() > 0) {
                SqlTable code_list = result.get(2);
                SqlTable mainstkconf = result.get(3);
                varlist.addField(new SqlTableField("isLocLevel", Boolean.class));
                // isLocLevel is copied from the first configuration row into varlist before
                // afterLoadData sees it.
                varlist.setValue(1, "isLocLevel", mainstkconf.getValue(1, "isLocLevel"));
                if (interfacesList != null && interfacesList.size() > 0) {
                    for (UpdateProCost impl : interfacesList) {
                        impl.afterLoadData(beId, varlist, code_list, retTable, retTable.genEmptyTable(), new SqlTable());
                    }
                }
                // Every kept row had sourceId 0, so any row that now has a sourceType and a
                // non-zero sourceId was given its source during afterLoadData. Such rows are
                // removed.
                ITableDelete delete = new TableDeleteAdapter(retTable) {
                    @Override
                    public boolean condition() {
                        return !StringLib.isEmpty(retTable.getValueStr(srcRow, "sourceType"))
                                && retTable.getLong(srcRow, "sourceId") != 0;
                    }
                };
                delete.action();
            }

            // The size is checked again because the deletion may have emptied the table.
            if (retTable.size() > 0) {
                retTable.addField(new SqlTableField("proCode", String.class));
                retTable.addField(new SqlTableField("tranCode", String.class));
                SqlTable proTable = result.get(1);
                ITableStaticIndex proIndex = new TableStaticIndexAdapter(proTable) {
                    @Override
                    public String getIndexKey() {
                        // For example, tranType "pi", tranId 7 and proId 55 index as
                        // "pi^v^7^v^55". The seek key below must be built the same way.
                        return src.getValueStr(srcRow, "tranType")
                                + "^v^" + src.getValueStr(srcRow, "tranId")
                                + "^v^" + src.getValueStr(srcRow, "proId");
                    }
                };
                proIndex.action();

                for (int rec = 1; rec <= retTable.size(); ++rec) {
                    int index = proIndex.seek(retTable.getValueStr(rec, "tranType") + "^v^" + retTable.getValueStr(rec, "tranId") + "^v^" + retTable.getValueStr(rec, "proId"));
                    // seek returns a positive row only on a match. Unmatched rows keep null
                    // proCode and tranCode.
                    if (index > 0) {
                        retTable.setValue(rec, "tranCode", proTable.getValue(index, "tranCode"));
                        retTable.setValue(rec, "proCode", proTable.getValue(index, "code"));
                    }
                }
                msg.setJsonStr(MacJSONUtil.objectToJson(retTable));
                CawLog.info("chkZero end");
                return msg;
            }
        }
        CawLog.info("chkZero end");
        return null;
    }

    /**
     * Recomputes a running balance per location, product and lot in the input's row order, and
     * reports only the rows where that cumulative balance is negative. For example, quantities 5,
     * -8 and 4 for one key give balances 5, -3 and 1, so only the second row is reported, with qty
     * -3.
     */
    private SqlTable reGenStockTable(SqlTable stockTable) {
        SqlTable retTable = stockTable.genEmptyTable();
        int qtyDeci = 8;
        Map<String, List<StockLevel>> stockMap = new HashMap<>();
        for (int rec : stockTable) {
            String locId = stockTable.getValueStr(rec, "locId");
            String proId = stockTable.getValueStr(rec, "proId");
            String lotNoId = stockTable.getValueStr(rec, "lotNoId");
            Date tDate = (Date) stockTable.getValue(rec, "tDate");
            Double qty = stockTable.getValueNum(rec, "qty");

            String key = locId + "^v^" + proId + "^v^" + lotNoId;

            List<StockLevel> stockList = new LinkedList<>();
            if (stockMap.containsKey(key)) {
                stockList = stockMap.get(key);
                if (stockList.size() > 0) {
                    StockLevel lastLevel = stockList.get(stockList.size() - 1);
                    // Each new balance is the last stored balance plus this row's qty, rounded to
                    // 8 decimals so that tiny float residues do not show as negatives.
                    qty = MathLib.round(qty + lastLevel.getBal(), qtyDeci);
                }
            }
            StockLevel sl = new StockLevel(tDate);
            sl.setBal(qty);
            stockList.add(sl);
            stockMap.put(key, stockList);

            if (qty < 0) {
                int row = retTable.addRow();
                retTable.setValue(row, "beId", stockTable.getValue(rec, "beId"));
                retTable.setValue(row, "unitId", stockTable.getValue(rec, "unitId"));
                retTable.setValue(row, "lotnoLot", stockTable.getValue(rec, "lotnoLot"));
                retTable.setValue(row, "locId", locId);
                retTable.setValue(row, "proId", proId);
                retTable.setValue(row, "lotNoId", lotNoId);
                retTable.setValue(row, "tDate", tDate);
                retTable.setValue(row, "qty", qty);
            }
        }
        return retTable;
    }


    /**
     * Holds one step of a running balance: the date of the row and the cumulative quantity after
     * it.
     */
    static class StockLevel implements Serializable {
        private static final long serialVersionUID = -1622510331874363381L;
        Date tDate;
        Double bal;

        public StockLevel(Date tDate) {
            this.tDate = tDate;
        }

        public Date gettDate() {
            return tDate;
        }

        public void settDate(Date tDate) {
            this.tDate = tDate;
        }

        public Double getBal() {
            return bal;
        }

        public void setBal(Double bal) {
            this.bal = bal;
        }
    }
}
