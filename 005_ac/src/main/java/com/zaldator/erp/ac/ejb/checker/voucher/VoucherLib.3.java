package com.zaldator.erp.ac.ejb.checker.voucher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoucherLib {

    public static JSONObject batchGenJLPerTran(Long beId, SqlTable tranList, boolean sumAcc, String accDFModule, boolean updateCode, long accdfId) {
        JSONObject retObj = new JSONObject();
        // Rejects the whole batch with status false and an empty message when there are no rows or
        // when the "tranId" or "module" column is missing, before any lookup or SQL is built.
        if (tranList == null || tranList.size() == 0 || !tranList.isFieldExist("tranId") || !tranList.isFieldExist("module")) {
            retObj.put("status", false);
            retObj.put("message", "");
            return retObj;
        }

        // Only the "accDFS" module switches the main-table insert to its stock variant; every
        // other value takes the non-stock path.
        boolean isStock = accDFModule.equals("accDFS");

        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);

        List<String> sqlList = new ArrayList<>();
        // SqlTable rows are 1-based, so the loop runs from 1 to size inclusive.
        for (int rec = 1; rec <= tranList.size(); rec++) {
            Long tranId = tranList.getLong(rec, "tranId");
            Long tranJlId = tranList.getLong(rec, "tranJlId");
            String moduleName = tranList.getValueStr(rec, "module");
            Module module = CawGlobal.getModule(moduleName);

            // Both branches can abort the whole batch on the first bad row, before any statement
            // is executed, so no partial batch is ever written.
            if (updateCode) {
                String message = updateJLCode(sqlList, beId, accDFModule, tranList, rec);
                if (!StringLib.isEmpty(message)) {
                    retObj.put("status", false);
                    retObj.put("message", message);
                    return retObj;
                }
            } else {
                // check tranCode valid
                String jlCode = tranList.getValueStr(rec, "tranCode");
                // A code already stored in the voucher table takes precedence over the "tranCode"
                // column when checking for duplicates.
                SqlTable maint = getJLTable(beId, accDFModule, tranList, rec);
                if (maint != null && maint.size() > 0) {
                    jlCode = maint.getString(1, "code");
                }
                // A non-empty result is the module that already uses this code; an empty result
                // means the code is free.
                String ce01Module = checkCodeUsed(beId, jlCode, moduleName, tranId, accDFModule);
                if (!StringLib.isEmpty(ce01Module)) {
                    String retMessage = CawGlobal.getMess("ce01_ac.duplicatedJVCode");
                    String dupModuleMess = "";
                    Module dupModule = CawGlobal.getModule(ce01Module);
                    if (dupModule != null) {
                        dupModuleMess = dupModule.getMess();
                    }
                    retMessage = retMessage.replaceFirst("%tranCode%", jlCode);
                    // When the conflicting module is unknown, an empty string is passed to getMess
                    // for the module name.
                    retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(dupModuleMess));
                    retObj.put("status", false);
                    retObj.put("message", retMessage);
                    return retObj;
                }
            }

            // These single-element lists let the per-row helpers, which take lists of ids, be
            // reused for one transaction at a time.
            List<Long> ids = new ArrayList<>();
            ids.add(tranId);
            List<Long> tempIds = ListLib.newList();
            tempIds.add(tranJlId);

            // Statement order matters: main rows, remark rows, access rights, the summary link
            // update, then the group rows.
            sqlList.add(getInsertSqlforMainTable(isStock, beId, tranId, moduleName, tranJlId, accDFModule));
            sqlList.add(getInsertSqlforRemTable(beId, tranId, moduleName, tranJlId, accDFModule));
            if (module != null) {
                sqlList.add(getAccessRightSql(tranId, module.getMainTable(), accDFModule));
            }
            // Every entry in the list is terminated with a semicolon, so this fragment gets one
            // appended.
            sqlList.add(getUpdateSumJLSql(beId, moduleName, ids, tempIds, accDFModule) + ";");
            sqlList.add(getInsertSqlforGroup(beId, tranId, moduleName, tranJlId, false, accDFModule, sumAcc, false, ids, tempIds, null, accdfId));

            // Hook SQL is queued after this row's own statements, so it runs in the same
            // transaction and in the same order.
            for (GenerateVoucher instance : interfaces) {
                String sql = instance.afterGenerateTranVoucher(beId, moduleName, tranId, tranJlId, accDFModule);
                if (!StringLib.isEmpty(sql)) {
                    sqlList.add(sql);
                }
            }
        }

        // All queued statements run in one transaction on a fresh connection. When nothing was
        // queued, no connection is opened and the method reports success.
        if (sqlList.size() > 0) {
            Connection conn = null;
            try {
                conn = CawDs.getConnection();
                conn.setAutoCommit(false);
                boolean status = true;
                try {
                    runSqlException(conn, sqlList);
                } catch (Exception e) {
                    status = false;
                }
                if (!status) {
                    stopTran(conn);
                    retObj.put("status", false);
                    retObj.put("message", "");
                    CawLog.error("run sql Error");
                    return retObj;
                }

                // The second hook pass runs on the uncommitted connection, so hooks see the new
                // rows. One failing hook rolls back the whole batch and returns that hook's
                // message.
                for (int rec = 1; rec <= tranList.size(); rec++) {
                    String moduleName = tranList.getValueStr(rec, "module");
                    long tranId = tranList.getLong(rec, "tranId");
                    long tempJlId = tranList.getLong(rec, "tranJlId");
                    for (GenerateVoucher instance : interfaces) {
                        CheckMsg chkMsg = instance.afterGenerateTranVoucher(beId, moduleName, tranId, tempJlId, accDFModule, conn);
                        if (chkMsg != null && !chkMsg.isPass()) {
                            stopTran(conn);
                            retObj.put("status", false);
                            retObj.put("message", chkMsg.getInfo_desc());
                            return retObj;
                        }
                    }
                }
                // Commit happens only after both the SQL and every hook have passed.
                conn.commit();
            } catch (Exception e) {
                stopTran(conn);
                retObj.put("status", false);
                retObj.put("message", "");
                CawLog.error(e.getMessage());
                return retObj;
            } finally {
                // The connection opened here is always closed, even on an early return.
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
        }

        retObj.put("status", true);
        return retObj;
    }

    /**
     * Each hook undoes its own work on the given connection; the hooks run in list order.
     */
    private static void rollbackVoucher(List<GenerateVoucher> interfaces, long beId, String tranType, long tranId, SqlEntity myEntity, String accDFModule, Connection conn) {
        for (GenerateVoucher instance : interfaces) {
            instance.rollbackVoucher(beId, tranType, tranId, myEntity, conn, accDFModule);
        }
    }

    /**
     * Returns the first failing message. If every hook passes, it returns the last hook's result,
     * which may be null or passing, and it returns null when there are no hooks.
     */
    public static CheckMsg beforeVoidVoucher(long beId, SqlEntity myEntity, String moduleName, Date voidDate) {
        CheckMsg retMsg = null;
        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
        for (GenerateVoucher instance : interfaces) {
            retMsg = instance.beforeVoidVoucher(beId, myEntity, moduleName, voidDate);
            if (retMsg != null && !retMsg.isPass()) {
                break;
            }
        }
        return retMsg;
    }

    public static void afterVoidVoucher(long beId, String tranType, long tranId, long jlId) {
        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
        for (GenerateVoucher instance : interfaces) {
            instance.afterVoidVoucher(beId, tranType, tranId, jlId);
        }
    }

    public static CheckMsg beforeUnVoidVoucher(long beId, SqlEntity myEntity, String moduleName) {
        CheckMsg retMsg = null;
        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
        for (GenerateVoucher instance : interfaces) {
            retMsg = instance.beforeUnVoidVoucher(beId, myEntity, moduleName);
            if (retMsg != null && !retMsg.isPass()) {
                break;
            }
        }
        return retMsg;
    }

    public static void afterUnVoidVoucher(long beId, String tranType, long tranId, long jlId) {
        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
        for (GenerateVoucher instance : interfaces) {
            instance.afterUnVoidVoucher(beId, tranType, tranId, jlId);
        }
    }

    /**
     * Kept for old callers; it always uses the non-stock "accDF" module.
     */
    @Deprecated
    public static CheckMsg revertVoucher(Long beId, Long jlId, Connection conn) {
        return revertVoucher(beId, jlId, conn, "accDF");
    }

    /**
     * On the first failing hook, the caller's connection is rolled back through stopTran before
     * returning. A null return means every hook passed.
     */
    public static CheckMsg revertVoucher(Long beId, Long jlId, Connection conn, String accDFModule) {
        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
        for (GenerateVoucher instance : interfaces) {
            CheckMsg chkMsg = instance.afterBatchRevertVoucher(beId, jlId, conn, accDFModule);
            if (chkMsg != null && !chkMsg.isPass()) {
                stopTran(conn);
                return chkMsg;
            }
        }
        return null;
    }

    @Deprecated
    public static JSONObject batchRevertVoucher(Long beId, SqlTable tranList, boolean isStock) {
        String accDFModule = getAccDFModule(isStock);
        return batchRevertVoucher(beId, tranList, accDFModule);
    }

    public static JSONObject batchRevertVoucher(Long beId, SqlTable tranList, String accDFModule) {
        JSONObject retObj = new JSONObject();
        // Status starts as true and stays true unless a later step fails.
        retObj.put("status", true);
        if(tranList == null || tranList.size() == 0) {
            retObj.put("status", false);
            retObj.put("message", "");
            return retObj;
        }

        // The true variants name the voucher tables, and the false variants name the temp tables
        // whose rows are summarised into them.
        String tName = getAccTable(true, accDFModule);
        String maintName = getMainTableName(true, accDFModule);
        String remtName = getRemTableName(true, accDFModule);
        String tempTName = getAccTable(false, accDFModule);
        String tempMainName = getMainTableName(false, accDFModule);
        String tempRemName = getRemTableName(false, accDFModule);

        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);

        List<String> voucherSql = new ArrayList<>();

        for(int rec = 1; rec <= tranList.size(); rec++) {
            long jlId = tranList.getLong(rec, "jlId");
            long tranId = tranList.getLong(rec, "tranId");
            String moduleName = tranList.getString(rec, "module");
            boolean expired = tranList.getBoolean(rec, "expired");
            boolean canRevert = true;
            { // check
                // One vetoing hook skips only this row, and it does so silently. A batch in which
                // every row is vetoed ends with "ce01_ac.revertError".
                for (GenerateVoucher instance : interfaces) {
                    CheckMsg msg = instance.beforeRevertVoucherId(beId, moduleName, tranId, jlId, tranList);
                    if (msg != null && !msg.isPass()) {
                        canRevert = false;
                        break;
                    }
                }
            }
            if(canRevert) {
                // Reversal vouchers are removed only for expired rows that have a positive tranId
                // and a module name.
                if(tranId > 0L && !StringLib.isEmpty(moduleName) && expired) {
                    // Single quotes in the module name are doubled so that the string literal
                    // stays intact.
                    SqlTable reverseTable = CawDs.getSqlResult("select id from " + maintName + " where sTranId = " + tranId + " and ce01Module = '" + moduleName.replace("'", "''") + "' and reverse = 1");
                    if (reverseTable != null && reverseTable.size() > 0) {
                        for (int i = 1; i <= reverseTable.size(); i++) {
                            long reverseJlId = reverseTable.getLong(i, "id");
                            voucherSql.add("delete from " + tName + " where hId =" + reverseJlId + ";");
                            voucherSql.add("delete from " + maintName + " where id =" + reverseJlId + ";");
                        }
                    }
                }
                // Detail lines and remarks are removed together with the header, keyed by the same
                // jlId.
                voucherSql.add("delete from " + tName + " where hId =" + jlId + ";");
                voucherSql.add("delete from " + maintName + " where id =" + jlId + ";");
                voucherSql.add("delete from " + remtName + " where hId =" + jlId + ";");

                // restore tempMain temp
                SqlTable childTable = CawDs.getResult("select id from " + tempMainName + " where beId =" + beId + " and sumJLId =" + jlId);
                if(childTable != null && childTable.size() > 0) {
                    String ids = "";
                    // Indices are 1-based, so a comma goes before every id except the first. For
                    // example, rows with ids 5 and 9 give "5,9".
                    for(Integer index : childTable) {
                        if(index > 1) {
                            ids += ",";
                        }
                        ids += childTable.getLong(index, "id");
                    }
                    // Non-stock temp rows are kept and only detached, with irev increased by one.
                    // Stock temp rows are deleted outright with their details and remarks.
                    if(!accDFModule.equals("accDFS")) {
                        voucherSql.add("update " + tempMainName + " set sumJLId = 0, irev = irev + 1 where id in (" + ids + " );");
                    } else {
                        voucherSql.add("delete from " + tempTName + " where hId in (" + ids + " );");
                        voucherSql.add("delete from " + tempMainName + " where id in (" + ids + " );");
                        voucherSql.add("delete from " + tempRemName + " where hId in (" + ids + " );");
                    }
                }

                // voucher log
                for (GenerateVoucher instance : interfaces) {
                    String sql = instance.afterBatchRevertVoucher(beId, jlId, accDFModule);
                    if (!StringLib.isEmpty(sql)) {
                        voucherSql.add(sql);
                    }
                }
            }
        }

        if(voucherSql.size() > 0) {
            Connection conn = null;
            try {
                conn = CawDs.getConnection();
                conn.setAutoCommit(false);
                boolean status = true;
                try {
                    runSqlException(conn, voucherSql);
                } catch (Exception e) {
                    status = false;
                }
                if (!status) {
                    stopTran(conn);
                    retObj.put("status", false);
                    retObj.put("message", "");
                    CawLog.error("run sql Error");
                    return retObj;
                }

                // After the deletes run, every row's jlId goes through the hooks again on the open
                // connection. The first failure rolls back everything, including rows the hooks
                // passed earlier.
                for (int rec = 1; rec <= tranList.size(); rec++) {
                    for (GenerateVoucher instance : interfaces) {
                        CheckMsg chkMsg = instance.afterBatchRevertVoucher(beId, tranList.getLong(rec, "jlId"), conn, accDFModule);
                        if (chkMsg != null && !chkMsg.isPass()) {
                            stopTran(conn);
                            retObj.put("status", false);
                            retObj.put("message", chkMsg.getInfo_desc());
                            return retObj;
                        }
                    }
                }

                conn.commit();
            } catch (Exception e) {
                stopTran(conn);
                retObj.put("status", false);
                retObj.put("message", "");
                CawLog.error(e.getMessage());
                return retObj;
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
        } else {
            // Reached only when no statements were queued, which means every row was vetoed.
            retObj.put("status", false);
            retObj.put("message", CawGlobal.getMess("ce01_ac.revertError"));
        }
        return retObj;
    }

    public static CheckMsg generateVoucher(Long beId, String moduleName, SqlEntity entity) {
        return generateVoucher(beId, moduleName, entity, false);
    }

    public static CheckMsg generateVoucher(Long beId, String moduleName, SqlEntity entity, boolean removeOld) {
        return generateVoucher(beId, moduleName, entity, null, removeOld);
    }

    public static CheckMsg generateVoucher(Long beId, String moduleName, SqlEntity entity, Connection conn) {
        return generateVoucher(beId, moduleName, entity, conn, false);
    }

    public static CheckMsg generateVoucher(Long beId, String moduleName, SqlEntity entity, Connection conn, boolean removeOld) {
        return generateVoucher(beId, moduleName, entity, conn, removeOld, "accDF");
    }

    public static CheckMsg generateVoucher(Long beId, String moduleName, SqlEntity entity, Connection conn, boolean removeOld, String accDFModule) {
        return generateVoucher(beId, moduleName, entity, conn, removeOld, accDFModule, 0L);
    }

    public static CheckMsg generateVoucher(Long beId, String moduleName, SqlEntity entity, Connection conn, boolean removeOld, String accDFModule, Long accdfId) {
        return generateVoucher(beId, moduleName, entity, conn, removeOld, accDFModule, accdfId, false);
    }

    /**
     * A null connection means this method opens its own connection and closes it at the end; a
     * connection supplied by the caller is left open.
     */
    public static CheckMsg generateVoucher(Long beId, String moduleName, SqlEntity entity, Connection conn, boolean removeOld, String accDFModule, Long accdfId, boolean addDataInMsg) {
        CheckMsg msg = null;
        SqlTable mainData = entity.getMainData();
        Long tranId = mainData.getLong(1, "id");
        boolean closeConn = (conn == null);

        CawLog.info("saveVoucher main operation start:" + new Date());

        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);

        // 准备用于存放检查数据的表格
        Map<String, List<Long>> chkCycleMap = new HashMap<>();
        SqlTable chkTable = null;
        // A CheckMsg from any hook aborts the method before any SQL is generated. SqlTable results
        // are merged into chkTable, using the columns of the first table returned.
        for (GenerateVoucher instance : interfaces) {
            Object chkObj = instance.checkBatchVoucher(beId, moduleName, tranId, accDFModule, chkCycleMap);
            if(chkObj != null) {
                if (chkObj instanceof CheckMsg) {
                    return (CheckMsg) chkObj;
                } else if(chkObj instanceof SqlTable) {
                    if(chkTable == null) {
                        chkTable = ((SqlTable) chkObj).genEmptyTable();
                    }
                    SqlTableLib.append(chkTable, (SqlTable)chkObj);
                }
            }
        }

        CawLog.info("generateVoucher 1:" + DateLib.dateTimeToString(DateLib.getCurTime()));
        Object result = generateVoucherSql(beId, moduleName, entity, accDFModule, false, removeOld, null, 0, accdfId.longValue());
        CawLog.info("generateVoucher 2:" + DateLib.dateTimeToString(DateLib.getCurTime()));
        // A null result means nothing was generated, so msg stays null and is treated as success.
        if (result == null || result instanceof CheckMsg) {
            msg = (CheckMsg) result;
        } else if (result instanceof List) {
            List<String> sqlList = (List<String>) result;

            if (conn == null) {
                try {
                    conn = CawDs.getConnection();
                } catch (Exception e) {
                    CawLog.error(e.getMessage());
                }
            }
            boolean status = true;
            try {
                runSqlException(conn, sqlList);
            } catch (Exception e) {
                status = false;
                CawLog.logException(e);
                msg = CheckMsgLib.createMsg(CawError.SQL_EXCEPTION, "");
            }

            // The checks are chained: the balance check runs only when every account id is filled
            // in, and only after the SQL has succeeded.
            if (status) {
                status = chkAccIdEmpty(conn, beId, moduleName, tranId, accDFModule);
                if (!status) {
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_ac.genVoucherAccError"));
                }
            }
            if (status) {
                Date errorDate = checkDateBalance(conn, beId, moduleName, tranId, accDFModule);
                if (!DateLib.isEmptyDate(errorDate)) {
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                    String message = CawGlobal.getMess("ce01_ac.jlBalanceError");
                    msg.setInfo_desc(message);
                }
            }
        }
        // The after-hooks run only when nothing has failed so far. The first failing hook becomes
        // the result.
        if (msg == null || msg.isPass()) {
            for (GenerateVoucher instance : interfaces) {
                CheckMsg chkMsg = instance.afterGenerateVoucher(false, beId, moduleName, entity, chkTable, conn, accDFModule);
                if (chkMsg != null && !chkMsg.isPass()) {
                    msg = chkMsg;
                    break;
                }
            }
        }

        // Any failure, whether from SQL, validation, or a hook, lets every hook undo its work on
        // the same connection.
        if (msg != null && !msg.isPass()) {
            rollbackVoucher(interfaces, beId, moduleName, tranId, entity, accDFModule, conn);
        }
        if (closeConn && conn != null) {
            try {
                conn.close();
            } catch (Exception ignored) {
            }
        }

        CawLog.info("saveVoucher main operation end:" + new Date());
        // The check table is attached only when msg is still null; the message is forced to pass
        // so that it carries chkTable in its JSON.
        if(addDataInMsg && msg == null) {
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE);
            msg.setPass(true);
            String jsonStr = msg.getJsonStr();
            JSONObject json = JSON.parseObject(jsonStr);
            if(json == null) {
                json = new JSONObject();
            }
            json.put("chkTable", MacJSONUtil.objectToJson(chkTable));
            msg.setJsonStr(json.toString());
        }
        return msg;
    }

    /**
     * The deprecated overloads only translate isStock into a module name and then delegate.
     */
    @Deprecated
    public static Object generateVoucherSql(Long beId, String moduleName, SqlEntity entity, boolean isStock, boolean isPost) {
        String accDFModule = getAccDFModule(isStock);
        return generateVoucherSql(beId, moduleName, entity, accDFModule, isPost, false);
    }

    @Deprecated
    public static Object generateVoucherSql(Long beId, String moduleName, SqlEntity entity, boolean isStock, boolean isPost, boolean removeOld) {
        String accDFModule = getAccDFModule(isStock);
        return generateVoucherSql(beId, moduleName, entity, accDFModule, isPost, removeOld, null, 0);
    }

    @Deprecated
    public static Object generateVoucherSql(Long beId, String moduleName, SqlEntity entity, boolean isStock, boolean isPost, boolean removeOld, SqlTable tranList, int rec) {
        String accDFModule = getAccDFModule(isStock);
        return generateVoucherSql(beId, moduleName, entity, accDFModule, isPost, removeOld, tranList, rec);
    }

}
