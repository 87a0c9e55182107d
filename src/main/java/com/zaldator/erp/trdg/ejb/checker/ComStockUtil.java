/*
 * Keeps the comstock table in step with transactions, and uses row beId 0 of befileinfo as a
 * time-stamped lock flag. A full rebuild creates that row if it is missing and re-stamps it from a
 * background thread. Meanwhile it empties comstock and re-inserts rows for every module in the
 * cached erp_availSource configuration, then clears the flag. A per-transaction refresh deletes
 * that transaction's comstock rows and re-inserts them from the module's source SQL. When the
 * transaction is closed, it also refreshes the transactions that name it as their source.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.logging.CawLog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ComStockUtil {

    /**
     * Synchronized on the class, so within one JVM the test and the optional lockComStock cannot
     * interleave with another caller. A reset counts as running only while the flag is set and its
     * stamp is under 60000 ms old. A stamp 45 s old returns true. A stamp 70 s old is treated as
     * abandoned, and with lock set the caller claims the flag and gets false.
     */
    public synchronized static boolean isResetComStockRunning(boolean lock) {
        boolean status = false;
        String sql = "select resetComStock, resetComStockChkTime from befileinfo where beId = 0;";
        SqlTable myTable = CawDs.getSqlResult(sql);
        if (myTable != null && myTable.size() > 0) {
            boolean resetComStock = myTable.getBoolean(1, "resetComStock");
            Date resetComStockChkTime = (Date)myTable.getValue(1, "resetComStockChkTime");
            if(resetComStock && System.currentTimeMillis() - resetComStockChkTime.getTime() < 60000){
                status=true;
            }
        }
        if(!status && lock){
            lockComStock();
        }
        return status;
    }

    /**
     * Stamps the flag row with the current time and returns the updated row count, which is 0 when
     * row beId 0 is absent or the update throws.
     */
    public static int lockComStock(){
        int count = 0;
        try {
            count = CawDs.runUpdate("update befileinfo set resetComStock = 1, resetComStockChkTime = '" +
                    DateLib.dateTimeToString(DateLib.getCurTime()) + "' where beId = " + 0 +";");
        } catch (Exception e) {
        }
        return count;
    }

    /** Clears the flag, with a date far enough in the past to read as expired. */
    public static void unlockComStock() {
        try {
            CawDs.runUpdate("update befileinfo set resetComStock = 0, resetComStockChkTime = '19000101' where beId = 0;");
        } catch (Exception e) {}
    }

    public static boolean resetComStock() {
        boolean status = true;
        Thread waitThread = null;
        final AtomicBoolean stopWait = new AtomicBoolean(false);
        try {
            // Ensures row beId 0 exists, since lockComStock and unlockComStock only update and
            // would otherwise change nothing.
            String sql = "insert into befileinfo(beId) select 0 where 0 not in (select beId from befileinfo)";
            CawDs.runUpdate(sql);

            // keeps the reset lock alive until the rebuild is done
            waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Refreshing every 30000 ms keeps the stamp inside the one-minute window
                        // that isResetComStockRunning checks.
                        while(!stopWait.get()) {
                            lockComStock();
                            Thread.sleep(30000);
                        }
                    } catch (Exception ex) {
                        Thread.currentThread().interrupt();
                    }
                    // We've been interrupted: no more messages.
                    return;
                }
            });
            waitThread.start();

            // comstock is emptied first, so no old rows survive the rebuild.
            CawDs.runUpdate(" truncate table comstock;");

            reGenComStock();

        } catch (Exception e) {
            CawLog.error(e.getMessage());
            status = false;
        } finally {
            // The stop flag is set and the thread is interrupted to break its sleep. The thread is
            // joined before unlocking, so it cannot re-stamp the flag after it has been cleared.
            if (waitThread != null) {
                stopWait.set(true);
                waitThread.interrupt();
                try {
                    waitThread.join();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                unlockComStock();
            }
        }
        // Returns false only when creating the flag row, the truncation or the module loop threw.
        // A failed single insert inside reGenComStock is logged and does not change the result.
        return status;
    }

    /**
     * Regenerates once per distinct module in the cache. tranId 0 makes getAvailSql select every
     * transaction of that type rather than one.
     */
    private static void reGenComStock() {
        SqlTable cacheAvailSource = (SqlTable) CawCache.getObject("erp_availSource", 0L);
        if (cacheAvailSource != null && cacheAvailSource.size() > 0) {
            SqlTable disTable = MacSqlTableLib.selectDistinctTable(cacheAvailSource, "module");
            if (disTable != null && disTable.size() > 0) {
                for (int rec : disTable) {
                    String moduleName = disTable.getValueStr(rec, "module");
                    SqlTable confTable = getAvailConfTable(moduleName);
                    if (confTable != null && confTable.size() > 0) {
                        reGenComStock(confTable, moduleName, 0);
                    }
                }
            }
        }
    }

    /**
     * Returns the cached configuration rows whose module equals tranType. It returns null when the
     * cache entry is absent and an empty copy when nothing matches.
     */
    public static SqlTable getAvailConfTable(String tranType) {
        SqlTable cacheAvailSource = (SqlTable) CawCache.getObject("erp_availSource", 0L);
        if (cacheAvailSource == null) {
            return null;
        }
        SqlTable confTable = cacheAvailSource.genEmptyCopy();
        for (int rec : cacheAvailSource) {
            String moduleName = cacheAvailSource.getValueStr(rec, "module");
            if (tranType.equals(moduleName)) {
                SqlTableLib.copyRow(rec, cacheAvailSource, confTable);
            }
        }
        return confTable;
    }

    /**
     * 更新字段時必須 call
     * 單號【 確認 】【取消確認】【關閉】【選掉關閉】【 審核 】【取消審核】
     *
     * @param isClosed
     * @param tranType
     * @param tranId
     */
    public static void updateComStock(boolean isClosed, String tranType, long tranId) {
        // Runs on a new thread with its own empty visited map, so the caller returns at once and
        // never sees the outcome.
        Thread comStockThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, List<Long>> updatedMap = new HashMap<>();
                updateComStock(false, isClosed, tranType, tranId, updatedMap);
            }
        });
        comStockThread.start();
    }

    /**
     * updatedMap records, per transaction type, the ids already handled in this run. A pair
     * already present returns immediately, so a transaction reached twice through source links is
     * rebuilt only once.
     */
    public static void updateComStock(boolean isDeleted, boolean isClosed, String tranType, long tranId, Map<String, List<Long>> updatedMap) {
        SqlTable confTable = getAvailConfTable(tranType);
        if (confTable == null || confTable.size() == 0) {
            return;
        }

        List<Long> updatedList = ListLib.newList();
        if (updatedMap.containsKey(tranType)) {
            updatedList = updatedMap.get(tranType);
        }
        if (updatedList.contains(tranId)) {
            return;
        }
        updatedList.add(tranId);
        updatedMap.put(tranType, updatedList);

        // Both statements go in one batch. The first lists this transaction's comstock row ids;
        // the second, only when closing, lists the distinct transactions whose rows name this one
        // as source.
        StringBuilder sb = new StringBuilder();
        sb.append(" select id from comstock ");
        sb.append(" where tranType ='" + tranType + "'" + " and tranId =" + tranId);
        sb.append(";");
        if (isClosed) {
            sb.append(" select distinct tranType, tranId from comstock ");
            sb.append(" where sTranType = '" + tranType + "'" + " and sTranId = " + tranId);
        }

        SqlTable upList = null;
        List<SqlTable> results = CawDs.getResults(sb.toString());
        if (results != null && results.size() > 0) {
            // Builds a comma-separated id list, e.g. rows 12 and 15 give "12,15". An empty result
            // skips the delete.
            String ids = "";
            SqlTable comList = results.get(0);
            if(isClosed){
                upList = results.get(1);
            }
            for (int rec : comList) {
                if (!StringLib.isEmpty(ids)) {
                    ids += ",";
                }
                ids += comList.getLong(rec, "id");
            }
            if(!StringLib.isEmpty(ids)){
                try {
                    CawDs.runUpdate("delete from comstock where id in (" + ids + ")");
                } catch(Exception e) {
                    CawLog.error(e.getMessage());
                }
            }
        }
        // For a deletion the old rows are only removed and nothing is regenerated.
        if(isDeleted){
            return;
        }
        reGenComStock(confTable, tranType, tranId);

        // Each downstream transaction is refreshed with isClosed false, so the walk goes only one
        // level past the closed transaction.
        if(isClosed && upList!=null && upList.size() > 0){
            for(int rec : upList) {
                String curType = upList.getValueStr(rec, "tranType");
                long curId = upList.getLong(rec, "tranId");
                updateComStock(false, false, curType, curId, updatedMap);
            }
        }
    }

    /**
     * Issues one INSERT ... SELECT per configuration row, filling the listed columns by position
     * from that row's source SQL. A row with id 0 is logged and skipped, and a failed insert is
     * logged without stopping the rest.
     */
    private static void reGenComStock(SqlTable confTable, String tranType, long tranId) {
        for (int rec : confTable) {
            long id = confTable.getLong(rec, "id");
            if (id == 0) {
                CawLog.error("reGenComStock:" + tranType + "(" + tranId + ")");
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("insert into comstock(beId, `status`, completed, tDate, tranType, tranId, tranCode");
            sb.append(", proId, tUnitId, lot, qty, dDate");
            sb.append(", sTranType, sTranId, sLot, pproId");
            sb.append(", qtyTypeId, qtySourceId, isSourceTran");
            sb.append(", dualUnitId, dualQty");
            sb.append(", bDesc, dDesc, i18nField");
            sb.append(")");
            sb.append("select beId, `status`, completed, tDate, tranType, tranId, tranCode");
            sb.append(", proId, tUnitId, lot, qty, dDate");
            sb.append(", sTranType, sTranId, sLot, pproId");
            sb.append(", qtyTypeId, qtySourceId, isSourceTran");
            sb.append(", dualUnitId, dualQty");
            sb.append(", bDesc, dDesc, i18nField");
            sb.append(getAvailSql(id, tranType, tranId));

            try {
                CawDs.runUpdate(sb.toString());
            } catch(Exception e) {
                CawLog.error(e.getMessage());
            }
        }
    }

    /**
     * With no cached text, id 5, type "dn" and tranId 42 give " from v_availstock_5 where tranType
     * = 'dn' and tranId = 42", and tranId 0 selects every transaction of the type. Cached text
     * becomes " from (" + text + " and mm.id = 42 ) zz", so it must end inside a WHERE clause that
     * uses the alias mm.
     */
    private static String getAvailSql(long id, String tranType, long tranId) {
        String sql = ConvertLib.toString(CawCache.getObject("erp_availView", id));
        if (StringLib.isEmpty(sql)) {
            sql = " from v_availstock_" + id;
            sql += " where tranType = '" + tranType + "'";
            if (tranId != 0) {
                sql += " and tranId = " + tranId;
            } else {
                sql += " and tranId != " + tranId;
            }
        } else {
            sql = " from (" + sql;
            if (tranId != 0) {
                sql += " and mm.id = " + tranId;
            } else {
                sql += " and mm.id != " + tranId;
            }
            sql += " ) zz";
        }

        return sql;
    }
}
