/*
 * Keeps FIFO cost assignments for stock-out and return transactions in in-memory SqlTables and
 * saves them to the fifoshipass, fifoshipused, fiforeturnass and fiforeturnused tables. Assignment
 * rows record which source row (refType, refId) supplies how much quantity to a transaction, and
 * at what curId, rate and uc. Used rows record consumption of an assignment row, linked by hId and
 * uk, and the consumed amount is mirrored in that assignment's usedQty. Tentative rows carry temp
 * = true and sit at the end of their table, where clearTempAss removes them and confirmTempAss
 * keeps them. Amounts are qty × uc × rate rounded to 8 places, with quantities rounded to
 * TradeUtil's quantity decimals.
 */
package com.zaldator.erp.trdg.ejb.util.cost;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FIFOUtil {
    /**
     * Builds an empty assignment table: each row gives quantity to a transaction (tranType,
     * tranId) from a source (refType, refId), carrying that source's curId, rate and uc. usedQty
     * counts how much of qty later rows have consumed, and uk is the key updateHid uses to find
     * the row's database id once it is inserted.
     */
    public static SqlTable genAssTable(){
        SqlTable assTable = new SqlTable();
        assTable.addField(new SqlTableField(
                "id", Long.class));
        assTable.addField(new SqlTableField(
                "temp", Boolean.class));
        assTable.addField(new SqlTableField(
                "beId", Long.class));
        assTable.addField(new SqlTableField(
                "tranType", String.class));
        assTable.addField(new SqlTableField(
                "tranId", Long.class));
        assTable.addField(new SqlTableField(
                "proId", Long.class));
        assTable.addField(new SqlTableField(
                "dateAsAt", Date.class));
        assTable.addField(new SqlTableField(
                "refType", String.class));
        assTable.addField(new SqlTableField(
                "refId", Long.class));
        assTable.addField(new SqlTableField(
                "curId", Long.class));
        assTable.addField(new SqlTableField(
                "rate", Double.class));
        assTable.addField(new SqlTableField(
                "qty", Double.class));
        assTable.addField(new SqlTableField(
                "uc", Double.class));
        assTable.addField(new SqlTableField(
                "usedQty", Double.class));
        assTable.addField(new SqlTableField(
                "uk", String.class));
        return assTable;
    }

    /**
     * Builds the matching used-table layout: each row consumes qty from one assignment row,
     * pointed to by hId and uk, on behalf of the transaction in refType and refId. Unlike the
     * assignment layout it has no tranType, tranId or usedQty fields.
     */
    public static SqlTable genUsedTable(){
        SqlTable assTable = new SqlTable();
        assTable.addField(new SqlTableField(
                "id", Long.class));
        assTable.addField(new SqlTableField(
                "hId", Long.class));
        assTable.addField(new SqlTableField(
                "temp", Boolean.class));
        assTable.addField(new SqlTableField(
                "beId", Long.class));
        assTable.addField(new SqlTableField(
                "proId", Long.class));
        assTable.addField(new SqlTableField(
                "dateAsAt", Date.class));
        assTable.addField(new SqlTableField(
                "refType", String.class));
        assTable.addField(new SqlTableField(
                "refId", Long.class));
        assTable.addField(new SqlTableField(
                "curId", Long.class));
        assTable.addField(new SqlTableField(
                "rate", Double.class));
        assTable.addField(new SqlTableField(
                "qty", Double.class));
        assTable.addField(new SqlTableField(
                "uc", Double.class));
        assTable.addField(new SqlTableField(
                "uk", String.class));
        return assTable;
    }

    /**
     * Adds an assignment row for the out transaction that takes outQty from row inIndex of
     * inTable, copying that row's tranType and tranId as the reference and its curId, rate and uc
     * as the cost. usedQty and id are left unset. Returns the new row's unique key.
     */
    public static String appendAssData(boolean temp, long beId, String tranType, long tranId, Date tranDate, long proId,
                                     double outQty, SqlTable inTable, int inIndex, SqlTable assTable){
        int rec = assTable.addRow();
        assTable.setValue(rec,"temp", temp);
        assTable.setValue(rec,"beId", beId);
        assTable.setValue(rec,"tranType", tranType);
        assTable.setValue(rec,"tranId", tranId);
        assTable.setValue(rec,"proId", proId);
        assTable.setValue(rec,"dateAsAt", tranDate);
        assTable.setValue(rec,"refType", inTable.getValue(inIndex, "tranType"));
        assTable.setValue(rec,"refId", inTable.getValue(inIndex, "tranId"));
        assTable.setValue(rec,"curId", inTable.getValue(inIndex, "curId"));
        assTable.setValue(rec,"rate", inTable.getValue(inIndex, "rate"));
        assTable.setValue(rec,"uc", inTable.getValue(inIndex, "uc"));
        assTable.setValue(rec,"qty", outQty);
        String uk = CawLib.getUqKey();
        assTable.setValue(rec, "uk", uk);
        return uk;
    }

    /**
     * Records that outQty of assignment row assIndex was consumed by tranType/tranId. The row
     * keeps both the assignment's id (as hId) and its uk; clearTempAss matches on the pair, and
     * updateHid later rewrites hId from uk once the assignment rows are saved.
     */
    public static void appendUsedData(boolean temp, long beId, SqlTable assTable, int assIndex,
            long proId, double outQty, String tranType, long tranId, Date tranDate, SqlTable usedTable){
        int rec = usedTable.addRow();
        usedTable.setValue(rec, "temp", temp);
        usedTable.setValue(rec,"beId", beId);
        usedTable.setValue(rec,"hId", assTable.getValue(assIndex, "id"));
        usedTable.setValue(rec,"uk", assTable.getValue(assIndex, "uk"));
        usedTable.setValue(rec,"proId", proId);
        usedTable.setValue(rec,"dateAsAt", tranDate);
        usedTable.setValue(rec,"refType", tranType);
        usedTable.setValue(rec,"refId", tranId);
        usedTable.setValue(rec,"curId", assTable.getValue(assIndex, "curId"));
        usedTable.setValue(rec,"rate", assTable.getValue(assIndex, "rate"));
        usedTable.setValue(rec,"uc", assTable.getValue(assIndex, "uc"));
        usedTable.setValue(rec,"qty", outQty);
    }

    /**
     * Assigns outQty of an out transaction to the in-row at inIndex and returns its cost. A plain
     * in-row gets one assignment row costed at its own uc and rate. A return in-row is not costed
     * directly: its quantity is taken from the remaining qty of the retAss rows recorded for that
     * return, each piece adding a row to outAss and a consumption row to retUesd and raising that
     * retAss row's usedQty.
     */
    public static double appendOutAssData(boolean temp, long beId, String tranType, long tranId, Date tranDate, long proId,
                                      double outQty, SqlTable inTable, int inIndex, SqlTable outAss,
                                      SqlTable retAss, SqlTable retUesd) {
        // retAss : usedQty < qty
        if(!inTable.getBoolean(inIndex, "isReturn")){
            appendAssData(temp, beId, tranType, tranId, tranDate, proId, outQty, inTable, inIndex, outAss);
            return MathLib.round(outQty * inTable.getDouble(inIndex, "uc") * inTable.getDouble(inIndex, "rate"), 8);
        }
        else{
            double tempQty;
            double amount = 0;
            // Walks retAss from its last row down, so later-added rows for the return are drawn on
            // first; only rows with the same proId, tranId and tranType as the in-row qualify.
            for(int rec = retAss.size(); rec > 0; rec--){
                if(retAss.getLong(rec, "proId") == proId
                        && retAss.getLong(rec, "tranId") == inTable.getLong(inIndex, "tranId")
                        && retAss.getValueStr(rec, "tranType").equals(inTable.getValueStr(inIndex,"tranType"))){
                    double retQty = MathLib.round(retAss.getDouble(rec, "qty") - retAss.getDouble(rec, "usedQty"),
                            TradeUtil.getCalcQtyDecimal(beId));
                    if(retQty <= 0)
                        continue;
                    // Takes the smaller of what is still needed and what the row has left.
                    // Example: outQty 5 against rows holding 3 and 4: the first gives 3 (outQty
                    // becomes 2), the second gives 2 (outQty 0) and the loop breaks, with amount
                    // 3·uc1·rate1 + 2·uc2·rate2.
                    tempQty = (outQty - retQty) < 0 ? outQty :  retQty;
                    // Rounding to the quantity decimals is what lets the exact outQty == 0 test
                    // below end the loop despite floating-point residue.
                    outQty = MathLib.round(outQty - tempQty,  TradeUtil.getCalcQtyDecimal(beId));
                    retAss.setValue(rec, "usedQty", MathLib.round(retAss.getDouble(rec, "usedQty") + tempQty,
                            TradeUtil.getCalcQtyDecimal(beId)));
                    amount = MathLib.round(amount + tempQty * retAss.getDouble(rec, "uc") * retAss.getDouble(rec, "rate"), 8);
                    // Both new rows carry the temp flag passed in, so clearTempAss can later
                    // remove them and give the usedQty back, or confirmTempAss can keep them.
                    appendAssData(temp, beId, tranType, tranId, tranDate, proId, tempQty, retAss, rec, outAss);
                    appendUsedData(temp, beId, retAss, rec, proId, tempQty, tranType, tranId, tranDate, retUesd);
                    if(outQty == 0){
                        break;
                    }
                }
            }
            // Quantity left over means the return's recorded rows could not cover outQty; it is
            // only logged, and the returned amount covers just the part that was assigned.
            if(outQty != 0){
                CawLog.error(" FIFOUtil - appendOutAssData Error: tranType=" + tranType + " tranId="+ tranId +
                        " tranDate=" + DateLib.dateToString(tranDate) + " proId=" + proId);
            }
            return amount;
        }
    }

    /**
     * Undoes the temp rows left by appendOutAssData. Used rows are summed per hId^v^uk and
     * deleted, the sums are taken back off the usedQty of the retAss rows with the same id^v^uk,
     * then the trailing temp rows of outAss are deleted. Each loop only covers the unbroken run of
     * temp rows at the end of a table and stops at the first non-temp row.
     */
    public static void clearTempAss(long beId, SqlTable outAss, SqlTable retAss, SqlTable retUesd){
        Map<String ,Double> usedMap = new HashMap<>();
        // Deleting while moving downward keeps the indexes of the rows still to be visited
        // unchanged.
        for(int rec = retUesd.size(); rec > 0 && retUesd.getBoolean(rec, "temp"); rec--){
            // Several used rows can point at one assignment row, so their quantities are added up
            // per key before any usedQty is changed.
            String key = retUesd.getValueStr(rec, "hId") + "^v^" + retUesd.getValueStr(rec, "uk");
            double ttlQty = 0;
            if(usedMap.containsKey(key))
                ttlQty = usedMap.get(key);
            ttlQty = MathLib.round(ttlQty + retUesd.getDouble(rec, "qty"), TradeUtil.getCalcQtyDecimal(beId));
            usedMap.put(key, ttlQty);
            retUesd.deleteRow(rec);
        }

        if(usedMap.keySet().size() > 0){
            for(int rec = retAss.size(); rec > 0; rec--){
                String key = retAss.getValueStr(rec, "id") + "^v^" + retAss.getValueStr(rec, "uk");
                if(usedMap.containsKey(key)){
                    retAss.setValue(rec, "usedQty", MathLib.round(retAss.getDouble(rec, "usedQty")
                            - usedMap.get(key), TradeUtil.getCalcQtyDecimal(beId)));
                }
            }
        }

        for(int rec = outAss.size(); rec > 0 && outAss.getBoolean(rec, "temp"); rec--){
            outAss.deleteRow(rec);
        }
    }

    /**
     * Makes the trailing temp rows of all three tables permanent by clearing their flag, so a
     * later clearTempAss no longer removes them or gives their quantity back.
     */
    public static void confirmTempAss(SqlTable outAss, SqlTable retAss, SqlTable retUesd){
        for(int rec = retUesd.size(); rec > 0 && retUesd.getBoolean(rec, "temp"); rec--){
            retUesd.setValue(rec, "temp", false);
        }
        for(int rec = retAss.size(); rec > 0 && retAss.getBoolean(rec, "temp"); rec--){
            retAss.setValue(rec, "temp", false);
        }
        for(int rec = outAss.size(); rec > 0 && outAss.getBoolean(rec, "temp"); rec--){
            outAss.setValue(rec, "temp", false);
        }
    }

    /**
     * Prices the return of curQty of proId by tranType/tranId and returns domAmt divided by the
     * original quantity. It draws first on unused quantity in outAss rows of earlier Stock_out
     * rows, then on rows from the getFIFOReturnUc procedure, and last on an exception uc for
     * whatever remains. Every piece is written to retAss, and the outAss pieces also to outUesd,
     * all as non-temp rows.
     */
    public static double assignedFIFOReturnUc(long beId, SqlTable inVARLIST, String tranType, long tranId, Date tranDate,
                                              long proId, double curQty, SqlTable Stock_out, int backIndex,
                                          SqlTable outAss, SqlTable outUesd, SqlTable retAss,
                                              Map<String ,Double> excMap) {
        Map<String, Double> retMap = new HashMap<>();
        Map<String, Integer> retIndexMap = new HashMap<>();
        double retQty;
        double domAmt = 0;
        double outQty;
        double tempQty;
        // First pass: per tranId^v^tranType key, adds up the quantity still unused in outAss rows
        // of this product and remembers the highest row index for the key, which is the first one
        // met walking down and is where the later scan starts.
        for (int rec = outAss.size(); rec > 0; rec--) {
            if (outAss.getLong(rec, "proId") == proId) {
                retQty = MathLib.round(outAss.getDouble(rec, "qty") - outAss.getDouble(rec, "usedQty"),
                        TradeUtil.getCalcQtyDecimal(beId));
                if(retQty <= 0)
                    continue;
                String key = outAss.getValue(rec, "tranId") +"^v^"+outAss.getValue(rec, "tranType");
                double ttlQty = 0;
                if (retMap.containsKey(key))
                    ttlQty = retMap.get(key);
                retMap.put(key, MathLib.round(ttlQty + retQty, TradeUtil.getCalcQtyDecimal(beId)));
                if (!retIndexMap.containsKey(key))
                    retIndexMap.put(key, rec);
            }
        }

        // ttlQty keeps the original quantity as the divisor for the final average, since curQty is
        // counted down.
        double ttlQty = curQty;
        // Walks Stock_out from the row just before backIndex back to the first, so the latest
        // earlier out transactions of the product are matched first.
        for(int rec = backIndex - 1; rec > 0; rec--){
            if(Stock_out.getLong(rec, "proId") == proId) {
                long refId = Stock_out.getLong(rec, "tranId");
                String refType = Stock_out.getValueStr(rec, "tranType");
                String key = refId + "^v^" + refType;
                // retMap only says the key once had unused quantity; it is not reduced as rows are
                // used, and the per-row check below skips rows already used up.
                if (retMap.containsKey(key) && retMap.get(key) > 0) {
                    // The scan starts at the key's last row and only consumes rows of the same
                    // product and key that still have an unused quantity.
                    for(int index = retIndexMap.get(key); index > 0; index--){
                        if(outAss.getLong(index, "proId") == proId
                                && (outAss.getValue(index, "tranId") +"^v^"+outAss.getValue(index, "tranType")).equals(key)) {
                            outQty = MathLib.round(outAss.getDouble(index, "qty")
                                    - outAss.getDouble(index, "usedQty"), TradeUtil.getCalcQtyDecimal(beId));
                            if(outQty <= 0)
                                continue;
                            // Takes the smaller of the outstanding curQty and the row's unused
                            // quantity; e.g. curQty 4 against a row with 6 left takes 4 and leaves
                            // the row with 2 unused.
                            tempQty = (curQty - outQty) <= 0 ? curQty : outQty;
                            domAmt = MathLib.round(domAmt + tempQty * outAss.getDouble(index, "uc")
                                    * outAss.getDouble(index, "rate"), 8);
                            outAss.setValue(index, "usedQty", MathLib.round(outAss.getDouble(index, "usedQty")
                                    + tempQty, TradeUtil.getCalcQtyDecimal(beId)));
                            appendAssData(false, beId,tranType, tranId, tranDate, proId, tempQty,outAss, index, retAss);
                            appendUsedData(false, beId, outAss, index, proId, tempQty,tranType, tranId, tranDate, outUesd);
                            curQty = MathLib.round(curQty - tempQty,  TradeUtil.getCalcQtyDecimal(beId));
                            if(curQty == 0)
                                break;
                        }
                    }
                }
                // The inner break only leaves the outAss scan; this one also stops the Stock_out
                // walk.
                if(curQty == 0){
                    break;
                }
            }
        }

        // Remaining quantity goes to the getFIFOReturnUc procedure, called with msDate from row 1
        // of inVARLIST, the transaction date and the quantity still needed.
        if(curQty != 0){
            Date sDate = (Date) inVARLIST.getValue(1, "msDate");
            StringBuilder sb = new StringBuilder();
            sb.append( "call getFIFOReturnUc("+ beId + ", '" + tranType + "', " + tranId + ", " + proId + ", '"
                    + DateLib.dateToString(sDate) + "', '" + DateLib.dateToString(tranDate) + "', "+ curQty + ")");
            SqlTable sourceTable = CawDs.getSqlResult(sb.toString());
            if(sourceTable != null && sourceTable.size() > 0){
                for(int i=1; i <= sourceTable.size(); i++){
                    double calcQty = sourceTable.getValueNum(i, "qty");
                    double calcAmt = sourceTable.getValueNum(i, "amt");
                    curQty = MathLib.round(curQty -calcQty,  TradeUtil.getCalcQtyDecimal(beId));
                    domAmt = MathLib.round(domAmt + calcAmt, 8);
                    // Each result row needs tranType, tranId, curId, rate and uc, since
                    // appendAssData copies them as the reference and cost of the new retAss row.
                    appendAssData(false, beId,tranType, tranId, tranDate, proId, calcQty,sourceTable, i, retAss);
                }
            }
            // Whatever neither source covered is priced at the exception uc from CostCalcUtil, and
            // ucOption is copied to exceptionUcOption on the Stock_out row at backIndex.
            if(curQty != 0){
                double uc = CostCalcUtil.getExceptionUc(CostCalcUtil.stkMth_fifo, inVARLIST, Stock_out, backIndex, excMap);
                Stock_out.setValue(backIndex, "exceptionUcOption",
                        Stock_out.getValue(backIndex, "ucOption"));

                domAmt = MathLib.round(domAmt + curQty * uc, 8);
                appendAssData(false, beId,tranType, tranId, tranDate, proId, curQty, uc,retAss);
            }
        }
        // Example: curQty 10, 6 units from outAss at uc 2 and rate 1 (12) and 4 units at exception
        // uc 3 (12): domAmt 24 over ttlQty 10 gives 2.4.
        return MathLib.round(domAmt / ttlQty, TradeUtil.getCalcUcDecimal(beId));
    }

    /**
     * Adds an assignment row with no source reference: refType empty, refId 0, curId from
     * MacUtil.getDomCurId and rate 1, so qty × uc × rate equals qty × uc, matching how the caller
     * adds curQty × uc to domAmt. Returns the new unique key.
     */
    public static String appendAssData(boolean temp, long beId, String tranType, long tranId, Date tranDate, long proId,
                                       double outQty, double uc, SqlTable assTable) {
        int rec = assTable.addRow();
        assTable.setValue(rec,"temp", temp);
        assTable.setValue(rec,"beId", beId);
        assTable.setValue(rec,"tranType", tranType);
        assTable.setValue(rec,"tranId", tranId);
        assTable.setValue(rec,"proId", proId);
        assTable.setValue(rec,"dateAsAt", tranDate);
        assTable.setValue(rec,"refType", "");
        assTable.setValue(rec,"refId", 0);
        assTable.setValue(rec,"curId", MacUtil.getDomCurId(beId));
        assTable.setValue(rec,"rate", 1);
        assTable.setValue(rec,"uc", uc);
        assTable.setValue(rec,"qty", outQty);
        String uk = CawLib.getUqKey();
        assTable.setValue(rec, "uk", uk);
        return uk;
    }

    /**
     * Calls the getFIFOReturn procedure with beId and an XML list built from the proId column of
     * code_list, returning every result set it produces.
     */
    public static List<SqlTable> loadReturnTable(long beId, SqlTable code_list) {
        String sqlStr = "call getFIFOReturn("+ beId +", '" + MacXMLUtil.buildXmlString(code_list, new String[] {"proId"}) + "')";
        return CawDs.getSqlResults(sqlStr);
    }

    /**
     * Persists the shipping pair and then the return pair in the same order: insert new assignment
     * rows, read back their ids to fill hId on the used rows, then insert the used rows. In
     * another order, used rows would be saved with an hId that does not yet point at a stored
     * assignment row.
     */
    public static void saveAssAndOutTable(SqlTable inVARLIST, SqlTable outAss, SqlTable outUesd, SqlTable retAss, SqlTable retUesd) {
        saveTable("fifoshipass", outAss);
        updateHid("fifoshipass", outAss, outUesd);
        saveTable("fifoshipused", outUesd);

        saveTable("fiforeturnass", retAss);
        updateHid("fiforeturnass", retAss, retUesd);
        saveTable("fiforeturnused", retUesd);
    }

    /**
     * Fills hId on every used row from the id of the assignment row with the same uk. Rows that
     * already have an id are mapped directly; for rows with id 0 the ids are read back from
     * assTableName by uk, which is how rows just inserted by saveTable are found, as their id in
     * the SqlTable stays 0. A used row whose uk finds no id keeps its hId and is only logged.
     */
    public static void updateHid(String assTableName, SqlTable assTable, SqlTable usedTable) {
        Map<String,Long> idMap = new HashMap<>();

        long id;
        String uk;
        StringBuilder sb = new StringBuilder();
        for(int rec : assTable){
            id = assTable.getLong(rec, "id");
            uk = assTable.getValueStr(rec, "uk");
            if(id != 0){
                idMap.put(uk, id);
            }else{
                if(!StringLib.isEmpty(sb.toString()))
                    sb.append(",");
                // Builds a quoted, comma-separated list for the IN clause; two keys give
                // 'k1','k2'.
                sb.append("'" + uk +"'");
            }
        }
        // The query runs only when some row lacks an id, so an empty IN list is never sent.
        if(!StringLib.isEmpty(sb.toString())){
            String sql = " select id, uk from " + assTableName + " where uk in (" + sb.toString() + ")";
            SqlTable idTable = CawDs.getSqlResult(sql);
            if(idTable != null && idTable.size() > 0){
                for(int rec: idTable)
                    idMap.put(idTable.getValueStr(rec, "uk"), idTable.getLong(rec, "id"));
            }
        }

        for(int rec: usedTable){
            uk = usedTable.getValueStr(rec, "uk");
            if(idMap.containsKey(uk))
                usedTable.setValue(rec, "hId", idMap.get(uk));
            else
                CawLog.info("uk(" + uk + ") error");
        }
    }

    /**
     * Batch-inserts only the rows whose id is 0, in one transaction, so rows already saved are
     * never inserted twice. Any exception is logged, the transaction is rolled back and the
     * exception is rethrown, so callers do not carry on as if the save succeeded.
     */
    private static void saveTable(String saveTableName, SqlTable saveTable) {
        long id;
        boolean insert = false;
        Connection conn = null;
        PreparedStatement statement = null;

        try {
            // Auto-commit is turned off so the whole batch is committed once, or rolled back
            // together on failure.
            conn = CawDs.getConnection();
            conn.setAutoCommit(false);
            DdTable dbTable = CawGlobal.getDDTable(saveTableName);
            // The insert lists every non-identity column of the data dictionary entry, so a value
            // must be bound for each, including columns the SqlTable does not have.
            String insertSql = getInsertSql(saveTableName, dbTable);
            statement = conn.prepareStatement(insertSql);
            for (int i = 1; i <= saveTable.size(); i++) {
                id = saveTable.getLong(i,"id");
                if(id == 0){
                    int j = 1;
                    // Binds values in the same column order and with the same identity skip as
                    // getInsertSql, so parameter j lines up with that column's placeholder.
                    for(DdColumn col: dbTable.getColumn().values()){
                        if(col.isIdentity())
                            continue;
                        Object value = null;
                        if(saveTable.isFieldExist(col.getName()))
                            value = saveTable.getValue(i, col.getName());
                        // Missing or null values get a default by column type: the empty time for
                        // dates, an empty string, false for primitive boolean columns, and 0 for
                        // everything else.
                        if(value == null){
                            if(col.getJavaType() == Date.class){
                                value = DateLib.getEmptyTime();
                            }else if (col.getJavaType() == String.class){
                                value ="";
                            }else if (col.getJavaType() == boolean.class) {
                                value =false;
                            }else{
                                value = 0;
                            }
                        }else {
                            // Dates present in the row are bound as strings from
                            // DateLib.dateToString rather than as Date objects.
                            if(col.getJavaType() == Date.class){
                                value = DateLib.dateToString((Date)value);
                            }
                        }
                        statement.setObject(j++, value);
                    }
                    statement.addBatch();
                    insert = true;
                }
            }
            // executeBatch runs only if at least one row had id 0; the commit runs either way.
            if(insert)
                statement.executeBatch();
            statement.close();
            conn.commit();
        } catch (Exception ex) {
            CawLog.error(ex.getMessage());
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException ignored) {
                }
            }
            throw new RuntimeException(ex);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ignored) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Builds a parameterised insert for every non-identity column in data dictionary order, each
     * name in backquotes. Example: columns id (identity), beId and qty give insert into t(`beId`,
     * `qty`) values(?,?);
     */
    private static String getInsertSql(String saveTableName, DdTable dbTable) {
        StringBuilder iSb = new StringBuilder();
        StringBuffer valueSb = new StringBuffer();

        iSb.append("insert into ").append(saveTableName).append("(");
        boolean first = true;
        for(DdColumn col: dbTable.getColumn().values()){
            if(col.isIdentity())
                continue;

            if(first){
                first = false;
            }else{
                iSb.append(", ");
                valueSb.append(",");
            }
            iSb.append("`").append(col.getName()).append("`");
            valueSb.append("?");
        }
        iSb.append(") values(");
        iSb.append(valueSb.toString());
        iSb.append(");");
        return iSb.toString();
    }

    /**
     * assign out purchase return source for fifo cost method on stock out data table
     * @param beId I
     * @param Stock_out IO
     * @param outIndex I
     * @param endIndex I
     * @param out_qty I
     * @param Stock_in IO
     * @param Stock_open IO
     * @param outAss IO
     * @return boolean
     */
    public static boolean assignPurchaseReturnSource(long beId, SqlTable Stock_out, int outIndex, int endIndex,
                                                     double out_qty, SqlTable Stock_in, SqlTable Stock_open, SqlTable outAss) {
        long sourceId = Stock_out.getLong(outIndex, "sourceId");
        long proId = Stock_out.getLong(outIndex, "proId");
        String sourceType = Stock_out.getValueStr(outIndex, "sourceType");
        String sourceLot = Stock_out.getValueStr(outIndex, "sourceLot");
        Map<Integer, Double> openMap = new HashMap<>();
        Map<Integer, Double> inMap = new HashMap<>();
        double my_uc = 0;
        double my_qty = 0;
        // Only a negative quantity is handled; zero or positive returns false without touching any
        // table.
        if(out_qty < 0){
            // seek finds the first Stock_open row of the product; the loop then relies on rows of
            // one product being contiguous, stopping at the first row with another proId or once
            // nothing is owed.
            int openIndex = MacSqlTableLib.seek(Stock_open, new String[]{"proId"}, Stock_out,
                    new String[]{"proId"}, outIndex);
            if(openIndex > 0) {
                while (openIndex <= Stock_open.size() && out_qty != 0 && Stock_open.getLong(openIndex, "proId") == proId) {
                    my_qty = Stock_open.getDouble(openIndex, "qty");
                    if (my_qty <= 0) {
                        openIndex++;
                        continue;
                    }
                    // Only the exact source recorded on the out row, matched by type, lot and id,
                    // can supply the quantity; rows with no positive qty were skipped above.
                    if (Stock_open.getValueStr(openIndex, "tranType").equals(sourceType)
                            && Stock_open.getValueStr(openIndex, "lot").equals(sourceLot)
                            && Stock_open.getLong(openIndex, "tranId") == sourceId) {
                        // Takes the lesser of the row's qty and what is still owed. Example:
                        // out_qty −5 and a row with 3 gives 3 + (−5) ≤ 0, so all 3 is taken and
                        // out_qty becomes −2; a next row with 4 gives 2 > 0, so my_qty becomes 2
                        // and out_qty 0.
                        if (my_qty + out_qty <= 0) {
                            out_qty = out_qty + my_qty;
                        } else {
                            my_qty = out_qty * -1;
                            out_qty = 0;
                        }
                        // Taken amounts are only remembered here; Stock_open is reduced later and
                        // only if the whole quantity is found, so a failed attempt leaves it
                        // unchanged.
                        openMap.put(openIndex, my_qty);

                        // my_uc is the row's uc × rate, overwritten by each matching row, so the
                        // last matched row sets the cost given to Stock_out.
                        my_uc = MathLib.round(Stock_open.getValueNum(openIndex, "uc")
                                * Stock_open.getValueNum(openIndex, "rate"), TradeUtil.getCalcUcDecimal(beId));

                        // The assignment row is temp so it can be dropped if the search fails.
                        appendAssData(true, beId, Stock_out.getValueStr(outIndex, "tranType")
                                , Stock_out.getLong(outIndex, "tranId"), (Date) Stock_out.getValue(outIndex, "tranDate"),
                                proId, my_qty, Stock_open, openIndex, outAss);
                    }
                    openIndex++;
                }
            }
            // Stock_in is searched only while quantity is still owed and my_uc is still 0, meaning
            // no open row matched or every matched one had a cost of 0.
            if(out_qty < 0 && my_uc == 0) {
                int inIndex = MacSqlTableLib.seek(Stock_in, new String[]{"proId"}, Stock_out, new String[]{"proId"}, outIndex);
                if (inIndex > 0) {
                    while (inIndex <= Stock_in.size() && out_qty != 0 && Stock_in.getLong(inIndex, "proId") == proId) {
                        my_qty = Stock_in.getDouble(inIndex, "qty");
                        if (my_qty <= 0) {
                            inIndex++;
                            continue;
                        }
                        if (Stock_in.getValueStr(inIndex, "tranType").equals(sourceType)
                                && Stock_in.getValueStr(inIndex, "lot").equals(sourceLot)
                                && Stock_in.getLong(inIndex, "tranId") == sourceId) {
                            if (my_qty + out_qty <= 0) {
                                out_qty = out_qty + my_qty;
                            } else {
                                my_qty = out_qty * -1;
                                out_qty = 0;
                            }
                            inMap.put(inIndex, my_qty);
                            my_uc = MathLib.round(Stock_in.getValueNum(inIndex, "uc")
                                    * Stock_in.getValueNum(inIndex, "rate"), TradeUtil.getCalcUcDecimal(beId));

                            appendAssData(true, beId, Stock_out.getValueStr(outIndex, "tranType")
                                    , Stock_out.getLong(outIndex, "tranId"), (Date) Stock_out.getValue(outIndex, "tranDate"),
                                    proId, my_qty, Stock_in, inIndex, outAss);
                        }
                        inIndex++;
                    }
                }
            }
            // Not enough source quantity: drops the trailing temp rows of outAss, which include
            // those appended above, and returns false with Stock_open and Stock_in untouched.
            if(out_qty < 0){
                for(int rec = outAss.size(); rec > 0 && outAss.getBoolean(rec, "temp"); rec--){
                    outAss.deleteRow(rec);
                }
                return false;
            }else{
                for(int rec = outAss.size(); rec > 0 && outAss.getBoolean(rec, "temp"); rec--){
                    outAss.setValue(rec, "temp", false);
                }
                // Only now are the taken quantities subtracted from the source rows.
                for(int i : openMap.keySet()){
                    Stock_open.setValue(i, "qty", Stock_open.getDouble(i, "qty") - openMap.get(i));
                }
                for(int j : inMap.keySet()){
                    Stock_in.setValue(j, "qty", Stock_in.getDouble(j, "qty") - inMap.get(j));
                }

                // Every Stock_out row from outIndex to endIndex not yet flagged gets domUc = my_uc
                // and uc = my_uc / rate; e.g. my_uc 10 and rate 2 give uc 5. The flag keeps rows
                // already costed from being overwritten.
                for(int i = outIndex; i <= endIndex; i++){
                    if(!ConvertLib.toBoolean(Stock_out.getValue(i, "setUcFlag"))){
                        Stock_out.setValue(i, "domUc", my_uc);
                        Stock_out.setValue(i, "uc", MathLib.round(my_uc / Stock_out.getDouble(i, "rate"), TradeUtil.getCalcUcDecimal(beId)));
                        Stock_out.setValue(i,"setUcFlag", true);
                    }
                }
                return true;
            }
        }else{
            return false;
        }
    }
}
