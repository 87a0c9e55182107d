package com.zaldator.erp.ac.ejb.checker.voucher;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.bean.general.entity.EntityCalcLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for choosing voucher tables and the voucher generation rule that applies to a
 * transaction, and for regenerating vouchers for a list of transactions in one database
 * transaction.
 */
public class VoucherLib {

    /**
     * The stock flag picks between the "accDFS" and "accDF" module codes. "accDFE" is never
     * returned here, though the table-name helpers below also handle it.
     */
    public static String getAccDFModule(boolean isStock) {
        return isStock ? "accDFS" : "accDF";
    }

    /**
     * The temporary tables are shared by every module, so accDFModule does not affect the name
     * returned.
     */
    public static String getTempMainTable(String accDFModule) {
        return "actempvoucher";
    }

    public static String getTempRemTable(String accDFModule) {
        return "actempremvoucher";
    }

    public static String getTempAccTable(String accDFModule) {
        return "actempvoucheracc";
    }

    /**
     * When genModel is false the temporary table is returned. Otherwise "accDFE" uses the ext*
     * tables and every other module uses the plain ones.
     */
    public static String getMainTableName(boolean genModel, String accDFModule) {
        if (!genModel) {
            return getTempMainTable(accDFModule);
        }
        if (accDFModule.equals("accDFE")) {
            return "extmaint";
        }
        return "maint";
    }

    public static String getRemTableName(boolean genModel, String accDFModule) {
        if (!genModel) {
            return getTempRemTable(accDFModule);
        }
        if (accDFModule.equals("accDFE")) {
            return "remextt";
        }
        return "remt";
    }

    public static String getAccTable(boolean genModel, String accDFModule) {
        if (!genModel) {
            return getTempAccTable(accDFModule);
        }
        if (accDFModule.equals("accDFE")) {
            return "extt";
        }
        return "t";
    }

    public static String getDetailAccTable(boolean genModel, String accDFModule) {
        if (!genModel) {
            return getTempAccTable(accDFModule);
        }
        if (accDFModule.equals("accDFE")) {
            return "extdetailt";
        }
        return "detailt";
    }

    public static List<SqlTable> getVoucherRuleSetting(Long Id) {
        return FinanceUtil.getVoucherRuleSetting(Id);
    }

    public static SqlTable getVoucherRuleMainTable(Long Id) {
        return FinanceUtil.getVoucherRuleMainTable(Id);
    }

    public static SqlTable getVoucherRuleTable(Long Id) {
        return FinanceUtil.getVoucherRuleTable(Id);
    }

    public static SqlTable getVoucherRuleFieldMappingTable(Long Id) {
        return FinanceUtil.getVoucherRuleFieldMappingTable(Id);
    }

    @Deprecated
    public static SqlTable getVoucherRuleMainTable(Long beId, String moduleName, SqlEntity entity, boolean isStock) {
        String accDFModule = getAccDFModule(isStock);
        return getVoucherRuleMainTable(beId, moduleName, entity, accDFModule);
    }

    public static SqlTable getVoucherRuleMainTable(Long beId, String moduleName, SqlEntity entity, String accDFModule) {
        return getVoucherRuleMainTable(beId, moduleName, entity, accDFModule, 0l);
    }

    /**
     * Finds the rule header in three steps: an explicit accdfId, then the rule already used for
     * this transaction, then the best matching rule from the cache.
     */
    public static SqlTable getVoucherRuleMainTable(Long beId, String moduleName, SqlEntity entity, String accDFModule, long accdfId) {
        SqlTable mainTable = null;
        // A positive accdfId skips all lookups. The cached header is copied so callers can change
        // it without altering the cache.
        if (accdfId > 0) {
            //step1 获取主数据
            mainTable = (SqlTable) ClassLib.copyObject(VoucherLib.getVoucherRuleMainTable(accdfId));
            return mainTable;
        }

        //step2 找到抛转过的accdfId 获取主数据
        long tranId = entity.getMainData().getLong(1, "id");
        if (tranId != 0l) {
            long voucherId = 0l;
            StringBuilder sb = new StringBuilder();
            sb.append(" select accdfId from ");
            sb.append(VoucherLib.getMainTableName(false, accDFModule));
            sb.append(" where ce01Module = ?");
            sb.append(" and sTranId = ? and beId = ?");
            sb.append(" and accDFModule = ?");
            // The temporary branch filters on the accDFModule column. The final branch has no such
            // column, so the stock flag is written into the SQL as 1 or 0. Because of this the two
            // branches take 4 and 3 parameters, and queryAccdfId binds them in exactly that order.
            sb.append(" union all ");
            sb.append(" select accdfId from ");
            sb.append(VoucherLib.getMainTableName(true, accDFModule));
            sb.append(" where ce01Module = ?");
            sb.append(" and sTranId = ? and beId = ?");
            sb.append(" and isStock = " + (accDFModule.equals("accDFS") ? 1 : 0));
            voucherId = queryAccdfId(sb.toString(), moduleName, tranId, beId, accDFModule);
            if (voucherId != 0l) {
                //step1 获取主数据
                mainTable = (SqlTable) ClassLib.copyObject(VoucherLib.getVoucherRuleMainTable(voucherId));
                // The earlier rule is reused only when it still resolves to exactly one header
                // row. Otherwise the search falls through to the cached rule set.
                if (mainTable != null && mainTable.size() == 1) {
                    return mainTable;
                }
            }
        }
        //step3 找到符合要求的accdfId 获取主数据
        mainTable = getAffectVoucherRuleMainTable(beId, moduleName, entity, accDFModule, false);
        return mainTable;
    }

    /**
     * Returns the first accdfId found, or 0 when there is no connection, no row, or any error.
     * Callers treat 0 as "not found".
     */
    private static long queryAccdfId(String sql, String moduleName, long tranId, Long beId, String accDFModule) {
        try (Connection conn = CawDs.getConnection()) {
            if (conn == null) {
                return 0l;
            }
            // Parameters 1 to 4 belong to the temporary-table query and 5 to 7 to the final-table
            // query. The order must match the SQL built by the caller.
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, moduleName);
                ps.setLong(2, tranId);
                ps.setObject(3, beId);
                ps.setString(4, accDFModule);
                ps.setString(5, moduleName);
                ps.setLong(6, tranId);
                ps.setObject(7, beId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getLong("accdfId");
                    }
                }
            }
        } catch (Exception e) {
            CawLog.logException(e);
        }
        return 0l;
    }

    /**
     * With loadAll false, returns one rule row: among the rules with the newest effective date
     * that matches, the one whose condition has the most criteria. With loadAll true, returns
     * every matching row. Returns null when nothing matches or no rules are cached for this
     * business entity, module and accDFModule.
     */
    public static SqlTable getAffectVoucherRuleMainTable(Long beId, String moduleName, SqlEntity entity,
                                                         String accDFModule, boolean loadAll) {
        SqlTable mainTable = null;
        String key = beId + "^v^" + moduleName + "^v^" + accDFModule;
        Set<Long> ruleSet = (Set<Long>) CawCache.getObject(
                "ac_voucherGenerationRuleSet", key);
        if (ruleSet != null && ruleSet.size() > 0) {
            for (Long voucherId : ruleSet) {
                if (mainTable == null) {
                    //step1 获取主数据
                    mainTable = (SqlTable) ClassLib.copyObject(VoucherLib.getVoucherRuleMainTable(voucherId));
                } else {
                    SqlTableLib.append(mainTable, VoucherLib.getVoucherRuleMainTable(voucherId));
                }
            }
            //step2 过滤无效数据.
            if (mainTable != null && mainTable.size() > 0) {
                //调整排序
                MacSqlTableLib.changeOrder(mainTable,
                        new String[]{"tDate", "condFormula", "lastModifyDate"},
                        new Boolean[]{false, true, true});
                //获取开始时间
                Date effDate = DateLib.getEmptyTime();
                // The loop tracks the highest criteria count (maxCount) and the row that holds it
                // (maxRec).
                int maxCount = 0, maxRec = 0;
                Map<Integer, Integer> matchMap = new HashMap<Integer, Integer>();
                //声明主主数据
                SqlEntity calcEntity = new SqlEntity();
                calcEntity.setMainData(entity.getMainData());
                calcEntity.setMainTableName(entity.getMainTableName());
                Map<String, SqlTable> subDatas = new HashMap<String, SqlTable>();
                SqlTable remTable = null;
                String remTableName = FinanceUtil.getRemTable(moduleName);
                if (entity.getSubDatas().containsKey(remTableName)) {
                    remTable = (SqlTable) entity.getSubDatas().get(remTableName);
                    subDatas.put(remTableName, remTable);
                }
                //step2-1 过滤时间 匹配时间最大范围
                for (int rec = 1; rec <= mainTable.size(); rec++) {
                    String dateField = mainTable.getValueStr(1, "dateField");
                    if (dateField.contains(".")) {
                        String[] array = dateField.split("\\.");
                        dateField = array[array.length - 1];
                    }
                    Date tDate = DateLib.getMaxDate();
                    if (entity.getMainData().isFieldExist(dateField)) {
                        tDate = ((Date) entity.getMainData().getValue(1, dateField));
                    }
                    // Formatting the date and parsing it back drops the time part, so comparisons
                    // with rule dates are by day. If the date field is missing, the maximum date
                    // is used.
                    tDate = DateLib.parseDate(DateLib.dateToString(tDate));
                    Date accEffDate = (Date) mainTable.getValue(rec, "tDate");
                    Date accExpDate = (Date) mainTable.getValue(rec, "expDate");
                    // An empty expiry date means the rule never expires.
                    if (DateLib.isEmptyDate(accExpDate)) {
                        accExpDate = DateLib.getMaxDate();
                    }
                    if (!accEffDate.after(tDate) && !accExpDate.before(tDate)) {
                        if (DateLib.isEmptyDate(effDate)) {
                            effDate = accEffDate;
                        } else {
                            // Once some row has matched, a row with a different effective date is
                            // older, so the search ends there unless every match is wanted.
                            if (!DateLib.isEqualsDate(effDate, accEffDate)
                                    && matchMap.keySet().size() != 0 && !loadAll) {
                                break;
                            }
                        }
                        //step2-2 校验条件公式
                        String condFormula = mainTable.getValueStr(rec, "condFormula");
                        if (!StringLib.isEmpty(condFormula)) {
                            Map<String, SqlTable> refDatas = MacCheckerUtil.processRefTableMap(
                                    condFormula, entity.getMainTableName(),
                                    entity.getMainData(), "", null);
                            for (Map.Entry<String, SqlTable> et : refDatas.entrySet()) {
                                subDatas.put(et.getKey(), et.getValue());
                            }
                            if (subDatas.keySet().size() > 0) {
                                calcEntity.setSubDatas(subDatas);
                            }
                            //step2-2-02 满足条件公式的数据
                            FilterGroupDto dto = (FilterGroupDto) MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
                            if (EntityCalcLib.isConditionPass(calcEntity, dto)) {
                                int count = 0;
                                // The number of "CRITERIAS" keys in the JSON formula is used as a
                                // measure of how specific the rule is. For example, a formula that
                                // contains the key three times beats one that contains it once.
                                // Because the comparison is <=, on a tie the later row in sort
                                // order wins.
                                Pattern paramPattern = Pattern.compile("\"CRITERIAS\"", Pattern.CASE_INSENSITIVE);
                                Matcher paramM = paramPattern.matcher(condFormula);
                                while (paramM.find()) {
                                    count++;
                                }
                                if (maxCount <= count) {
                                    maxCount = count;
                                    maxRec = rec;
                                }
                                matchMap.put(rec, maxCount);
                            }
                        } else {
                            // A rule with no condition matches every transaction, but it becomes
                            // the answer only if no earlier row was chosen. A conditioned row with
                            // count 0 or more replaces it later.
                            if (maxRec == 0)
                            {
                                maxRec = rec;
                            }
                            //允许为空的则全要
                            matchMap.put(rec, 0);
                        }
                    }
                }
                if (matchMap.keySet().size() != 0) {
                    if (loadAll) {
                        SqlTable effMainTable = mainTable.genEmptyTable();
                        for (int i : matchMap.keySet()) {
                            SqlTableLib.copyRow(i, mainTable, effMainTable);
                        }
                        mainTable = effMainTable;
                    } else {
                        //step2-2-03 returns最大条件数量记录
                        mainTable = SqlTableLib.copyRow(maxRec, mainTable);
                    }
                } else {
                    mainTable = null;
                }
            }
        }
        return mainTable;
    }

    /**
     * Rolls back only when a manual transaction is open. Errors are logged and not rethrown so the
     * caller can still return its failure result.
     */
    private static void stopTran(Connection conn) {
        try {
            if (conn != null && !conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (Exception e) {
            CawLog.logException(e);
        }
    }

    @Deprecated
    public static JSONObject reGenJL(Long beId, SqlTable tranList,
                                     boolean isStock, boolean isPost, boolean reGenSum) {
        String accDFModule = getAccDFModule(isStock);
        return reGenJL(beId, tranList, accDFModule, isPost, reGenSum);
    }

    @Deprecated
    public static JSONObject reGenJL(Long beId, SqlTable tranList,
                                     String accDFModule, boolean isPost, boolean reGenSum) {
        return reGenJL(beId, tranList, accDFModule, isPost, reGenSum, 0);
    }

    /**
     * Regenerates vouchers for every transaction in tranList on one connection with auto-commit
     * off. Any failure rolls back the whole batch, and the commit happens only after every row
     * succeeds. tranList must contain the tranId and module columns.
     */
    public static JSONObject reGenJL(Long beId, SqlTable tranList,
                                     String accDFModule, boolean isPost, boolean reGenSum, int autoGenSource) {
        JSONObject retObj = new JSONObject();
        if (tranList == null || tranList.size() == 0 ||
                !tranList.isFieldExist("tranId") || !tranList.isFieldExist("module")) {
            retObj.put("status", false);
            retObj.put("message", "");
            return retObj;
        }
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        if (curdEao == null) {
            retObj.put("status", false);
            retObj.put("message", "");
            CawLog.error("SqlEntityEAOLocal is null");
            return retObj;
        }
        boolean runStatus = true;
        Connection conn = null;
        try {
            conn = CawDs.getConnection();
            if (conn == null) {
                retObj.put("status", false);
                retObj.put("message", CawGlobal.getMess("ce01_core.cannotConnToDb"));
                return retObj;
            }
            conn.setAutoCommit(false);
        } catch (Exception e) {
            retObj.put("status", false);
            retObj.put("message", "");
            CawLog.error(e.getMessage());
            return retObj;
        }
        try {
            int rec = 1;
            String moduleName = "";
            Long tranId = null;
            SqlEntity entity = null;
            List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance(
                    "com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
            // Extensions may reorder the batch before processing, for example so that dependent
            // transactions come after the ones they rely on.
            for (GenerateVoucher instance : interfaces) {
                instance.reOrderBatchList(beId, tranList);
            }
            for (rec = 1; rec <= tranList.size(); rec++) {
                moduleName = tranList.getValueStr(rec, "module");
                tranId = tranList.getLong(rec, "tranId");
                SeReadParam readParam = new SeReadParam(moduleName);
                readParam.setEntityId(tranId);
                entity = curdEao.loadEntity(readParam);
                boolean delRow = false;
                Map<String, List<Long>> chkCycleMap = new HashMap<String, List<Long>>();
                SqlTable chkTable = null;
                // An extension result is interpreted as follows: null means no opinion, a Boolean
                // skips this row, a CheckMsg aborts the whole batch, and a SqlTable adds rows that
                // are passed on to afterGenerateVoucher.
                for (GenerateVoucher instance : interfaces) {
                    Object chkObj = instance.checkBatchVoucher(
                            autoGenSource, beId.longValue(), moduleName, tranId.longValue(), accDFModule, chkCycleMap, tranList);
                    if (chkObj == null) {
                        continue;
                    } else if (chkObj instanceof Boolean) {
                        delRow = true;
                        break;
                    } else if (chkObj instanceof CheckMsg) {
                        stopTran(conn);
                        retObj.put("status", false);
                        retObj.put("message", ((CheckMsg) chkObj).getInfo_desc());
                        return retObj;
                    } else if (chkObj instanceof SqlTable) {
                        if (chkTable == null) {
                            chkTable = ((SqlTable) chkObj).genEmptyTable();
                        }
                        SqlTableLib.append(chkTable, (SqlTable) chkObj);
                    }
                }
                if (delRow) {
                    // After a row is deleted, the next row moves into the same index, so rec is
                    // decremented to process that index again.
                    tranList.deleteRow(rec);
                    rec--;
                    continue;
                }
                updateDataToReGenJl(moduleName, entity, tranList, rec);
                Object result = generateVoucherSql(beId, moduleName, entity, accDFModule, isPost, false, tranList, rec);
                // A null result is treated as a failure with no message.
                if (result == null || result instanceof CheckMsg) {
                    stopTran(conn);
                    retObj.put("status", false);
                    if (result != null) {
                        retObj.put("message", ((CheckMsg) result).getInfo_desc());
                    }
                    return retObj;
                }
                if (result instanceof List) {
                    try {
                        runSqlException(conn, (List<String>) result);
                    } catch (Exception e) {
                        runStatus = false;
                    }
                    if (!runStatus) {
                        stopTran(conn);
                        retObj.put("status", false);
                        retObj.put("message", "");
                        CawLog.error("run sql Error");
                        return retObj;
                    }
                    // The voucher SQL runs first, then account and balance checks are done on the
                    // same open transaction so that a failed check can roll it back.
                    runStatus = chkAccIdEmpty(conn, beId, moduleName, tranId, accDFModule);
                    if (!runStatus) {
                        stopTran(conn);
                        retObj.put("status", false);
                        retObj.put("message",
                                CawGlobal.getMess("ce01_ac.genVoucherAccError"));
                        return retObj;
                    }
                    Date errorDate = null;
                    errorDate = checkDateBalance(conn, beId, moduleName, tranId, accDFModule);
                    if (!DateLib.isEmptyDate(errorDate)) {
                        stopTran(conn);
                        retObj.put("status", false);
                        String message = CawGlobal.getMess("ce01_ac.jlBalanceError");
                        retObj.put("message", message);
                        return retObj;
                    }
                    for (GenerateVoucher instance : interfaces) {
                        CheckMsg chkMsg = instance.afterGenerateVoucher(
                                true, beId.longValue(), moduleName, entity, chkTable, conn, accDFModule);
                        if (chkMsg != null && !chkMsg.isPass()) {
                            stopTran(conn);
                            retObj.put("status", false);
                            retObj.put("message", chkMsg.getInfo_desc());
                            return retObj;
                        }
                    }
                    // For stock vouchers, a tranJlId that is still 0 is filled from the @ID
                    // session variable. This only works on the same connection that just ran the
                    // generated SQL.
                    if (accDFModule.equals("accDFS")) {
                        long tranJlId = tranList.getLong(rec, "tranJlId");
                        if (tranJlId == 0 && tranList.isFieldExist("tranJlId")) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(" select @ID as id ");
                            sb.append(" from dual");
                            List<SqlTable> results = getSqlResults(conn, sb.toString());
                            if (results != null && results.size() > 0) {
                                SqlTable tempTable = results.get(0);
                                if (tempTable != null && tempTable.size() > 0) {
                                    tranList.setValue(rec, "tranJlId",
                                            tempTable.getValue(1, "id"));
                                }
                            }
                        }
                    }
                }
            }
            // If the commit throws, the exception is swallowed and the method still returns status
            // true.
            if (runStatus) {
                try {
                    conn.commit();
                } catch (SQLException e) {
                }
            }
            retObj.put("status", true);
            return retObj;
        } catch (Exception e) {
            stopTran(conn);
            retObj.put("status", false);
            retObj.put("message", "");
            CawLog.error("reGenJL:Unkown Error + " + e.getMessage());
            return retObj;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    //扩展点，用于获取额外的数据
    @Deprecated
    public static void beforeBatchGenVoucher(long beId, SqlTable tranTable, Map<String, Integer> tranTableIndex, String module, String strIds) {
        beforeBatchGenVoucher(beId, tranTable, tranTableIndex, module, strIds, "accDF");
    }

    /**
     * An extension point that lets every GenerateVoucher implementation load extra data before a
     * batch is generated.
     */
    public static void beforeBatchGenVoucher(long beId, SqlTable tranTable, Map<String, Integer> tranTableIndex, String module, String strIds, String accDFModule) {
        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance(
                "com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
        for (GenerateVoucher instance : interfaces) {
            instance.beforeBatchGenVoucher(beId, tranTable, tranTableIndex, module, strIds, accDFModule);
        }
    }

    @Deprecated
    public static JSONObject batchGenJLPerModule(Long beId, SqlTable tranList, long accdfId,
                                                 boolean sumAcc, boolean isStock, boolean isPost, boolean useFirstTranData, List<String> groupOptionList) {
        return batchGenJLPerModule(beId, tranList, accdfId, sumAcc, isStock, isPost, useFirstTranData, false, groupOptionList);

    }

    public static JSONObject batchGenJLPerModule(Long beId, SqlTable tranList, long accdfId,
                                                 boolean sumAcc, String accDFModule, boolean isPost, boolean useFirstTranData, List<String> groupOptionList) {
        return batchGenJLPerModule(beId, tranList, accdfId, sumAcc, accDFModule, isPost, useFirstTranData, false, groupOptionList);

    }

    @Deprecated
    public static JSONObject batchGenJLPerModule(Long beId, SqlTable tranList, long accdfId,
                                                 boolean sumAcc, boolean isStock, boolean isPost, boolean useFirstTranData, boolean sumDate, List<String> groupOptionList) {
        String accDFModule = getAccDFModule(isStock);
        return batchGenJLPerModule(beId, tranList, accdfId, sumAcc, accDFModule, isPost, useFirstTranData, sumDate, groupOptionList);
    }

}
