/*
 * Builds and runs the SQL that turns ERP transactions into accounting vouchers. It picks the
 * voucher generation rule that applies to a transaction, evaluates that rule's lines against the
 * transaction's data to get footer rows, and writes header, remark and line rows into either the
 * temporary voucher tables or the final ones. Batch entry points (reGenJL, batchGenJLPerModule,
 * batchGenJLPerTran, batchRevertVoucher) collect SQL strings, run them on one connection with
 * auto-commit off, and commit or roll back as a unit. Each method looks up the GenerateVoucher
 * plug-ins, which may veto, add SQL or replace generation. Generated statements chain through the
 * session variable @ID, so the header statement that sets it must run before the statements that
 * read it.
 */
package com.zaldator.erp.ac.ejb.checker.voucher;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.bean.general.entity.EntityCalcLib;
import com.zaldator.core.ejb.bean.general.gencode.AutoGenCodeEJB;
import com.zaldator.core.ejb.bean.general.gencode.GenCodeLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.ejb.lib.EaoLib;
import com.zaldator.core.ejb.udffn.FormulaLib;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.VersionType;
import com.zaldator.core.share.dto.formula.FormulaDto;
import com.zaldator.core.share.dto.formula.FormulaReturnType;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.AutoGenCodeLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.AcError;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandlerLib;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.NamingException;

/**
 * Helpers for choosing voucher tables and the voucher generation rule that applies to a
 * transaction, and for regenerating vouchers for a list of transactions in one database
 * transaction.
 *
 * Helpers for building voucher SQL, formula evaluation, accounting period lookup
 * and auto-generated codes.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class VoucherLib {

	// Holds a date together with the monthly and weekly accounting-period ids that getAccPrd found
	// for it. A period kind that the cached company setting disables is stored as 0, and that 0 is
	// then written to the voucher's period columns.
	static class AccPrd implements Serializable {

		private static final long serialVersionUID = -1622510331874363381L;

		Date tDate;

		/**
		 * Monthly period id, copied into monthlyPeriodId of voucher headers and lines and used
		 * when a mapping field leaves that period at zero.
		 */
		Long monthlyPeriodId;

		Long weeklyPeriodId;

		public AccPrd(Date tDate, Long monthlyPeriodId, Long weeklyPeriodId) {
			this.tDate = tDate;
			this.monthlyPeriodId = monthlyPeriodId;
			this.weeklyPeriodId = weeklyPeriodId;
		}

		public Date gettDate() {
			return tDate;
		}

		public Long getMonthlyPeriodId() {
			return monthlyPeriodId;
		}

		public Long getWeeklyPeriodId() {
			return weeklyPeriodId;
		}
	}

    // Maps the older boolean stock flag to the accDFModule key used everywhere else: "accDFS" for
    // stock, "accDF" otherwise. The external ledger key "accDFE" is never derived here; callers
    // must pass it directly.
    public static String getAccDFModule(boolean isStock) {
        return isStock ? "accDFS" : "accDF";
    }

    // The temporary voucher tables are shared by every accDFModule, so the argument is not used.
    // Rows are told apart by their accDFModule column, which the queries in this class filter on.
    public static String getTempMainTable(String accDFModule) {
        return "actempvoucher";
    }

    public static String getTempRemTable(String accDFModule) {
        return "actempremvoucher";
    }

    public static String getTempAccTable(String accDFModule) {
        return "actempvoucheracc";
    }

    // With genModel false the temporary header table is returned. With genModel true, "accDFE"
    // selects the external header table and every other key, accDFS included, selects maint. The
    // three getters below follow the same rule.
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

    // Detail line table used when a rule sums accounts. Generation writes the raw rule rows here,
    // and getInsertSqlforGroup then aggregates them into the line table from getAccTable. Without
    // genModel it falls back to the temporary line table, the same one getAccTable returns.
    public static String getDetailAccTable(boolean genModel, String accDFModule) {
        if (!genModel) {
            return getTempAccTable(accDFModule);
        }
        if (accDFModule.equals("accDFE")) {
            return "extdetailt";
        }
        return "detailt";
    }

    // These four look-ups pass straight through to FinanceUtil by voucher rule id. Callers in this
    // class that modify the returned header table first copy it with ClassLib.copyObject.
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

    // Deprecated boolean form; isStock is converted through getAccDFModule before delegating.
    @Deprecated
    public static SqlTable getVoucherRuleMainTable(Long beId, String moduleName, SqlEntity entity, boolean isStock) {
        String accDFModule = getAccDFModule(isStock);
        return getVoucherRuleMainTable(beId, moduleName, entity, accDFModule);
    }

    // Leaves accdfId at 0, so the rule is found from the transaction rather than named explicitly.
    public static SqlTable getVoucherRuleMainTable(Long beId, String moduleName, SqlEntity entity, String accDFModule) {
        return getVoucherRuleMainTable(beId, moduleName, entity, accDFModule, 0l);
    }

    // Picks the single rule header for a transaction in three steps. First, a positive accdfId
    // wins outright. Second, the rule recorded on a voucher already generated for this transaction
    // is reused if it still resolves to exactly one row; the union reads the temporary table first
    // and the final table second. Third, a matching rule is chosen fresh by
    // getAffectVoucherRuleMainTable. The result can be null when no rule qualifies.
    public static SqlTable getVoucherRuleMainTable(Long beId, String moduleName, SqlEntity entity, String accDFModule, long accdfId) {
        SqlTable mainTable = null;
        if (accdfId > 0) {
            //step1 获取主数据
            mainTable = ClassLib.copyObject(VoucherLib.getVoucherRuleMainTable(accdfId));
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
            sb.append(" union all ");
            sb.append(" select accdfId from ");
            sb.append(VoucherLib.getMainTableName(true, accDFModule));
            sb.append(" where ce01Module = ?");
            sb.append(" and sTranId = ? and beId = ?");
            // The final header table is filtered by isStock rather than by accDFModule, so accDF
            // and accDFE both match isStock 0 there. The placeholders must stay in the order
            // queryAccdfId binds them: four for the first half of the union and three for the
            // second.
            sb.append(" and isStock = " + (accDFModule.equals("accDFS") ? 1 : 0));
            // Only the accdfId of the first returned row is used. A result of 0 means no earlier
            // voucher, and the rule is then chosen fresh.
            voucherId = queryAccdfId(sb.toString(), moduleName, tranId, beId, accDFModule);
            if (voucherId != 0l) {
                //step1 获取主数据
                mainTable = ClassLib.copyObject(VoucherLib.getVoucherRuleMainTable(voucherId));
                if (mainTable != null && mainTable.size() == 1) {
                    return mainTable;
                }
            }
        }
        //step3 找到符合要求的accdfId 获取主数据
        mainTable = getAffectVoucherRuleMainTable(beId, moduleName, entity, accDFModule, false);
        return mainTable;
    }

    // Binds the seven placeholders of the union built by getVoucherRuleMainTable in fixed order:
    // module, transaction, company and accDFModule for the temporary table, then module,
    // transaction and company for the final one. Returns the first row's accdfId, or 0 when there
    // is no row, no connection, or an exception (which is logged).
    private static long queryAccdfId(String sql, String moduleName, long tranId, Long beId, String accDFModule) {
        try (Connection conn = CawDs.getConnection()) {
            if (conn == null) {
                return 0l;
            }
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

    // Chooses among the rule ids cached for this company, module and accDFModule. A rule qualifies
    // when the transaction date lies between its tDate and expDate and its condition formula, if
    // any, passes. With loadAll false the scan stops at the first in-range rule whose effective
    // date differs from the first in-range rule's, once something has matched; among the matches
    // the rule with the most criteria wins. With loadAll true every qualifying row is returned.
    // The result is null when none qualifies.
    public static SqlTable getAffectVoucherRuleMainTable(Long beId, String moduleName, SqlEntity entity,
                                                         String accDFModule, boolean loadAll) {
        SqlTable mainTable = null;
        // The cache key joins the three values with ^v^. For example, company 12, module so and
        // accDF give 12^v^so^v^accDF. A missing or empty set leaves mainTable null.
        String key = beId + "^v^" + moduleName + "^v^" + accDFModule;
        Set<Long> ruleSet = (Set<Long>) CawCache.getObject(
                "ac_voucherGenerationRuleSet", key);
        if (ruleSet != null && ruleSet.size() > 0) {
            for (Long voucherId : ruleSet) {
                if (mainTable == null) {
                    //step1 获取主数据
                    mainTable = ClassLib.copyObject(VoucherLib.getVoucherRuleMainTable(voucherId));
                } else {
                    // Later rule headers are appended to the copy made for the first one, so the
                    // cached rule tables themselves are not changed.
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
                // maxCount and maxRec track the best match that has a condition. matchMap records
                // each qualifying row number; the criteria count it stores is the running maximum,
                // and only its key set is read later.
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
                    remTable = entity.getSubDatas().get(remTableName);
                    subDatas.put(remTableName, remTable);
                }
                //step2-1 过滤时间 匹配时间最大范围
                for (int rec = 1; rec <= mainTable.size(); rec++) {
                    // A dateField written as table.field keeps only the field part. For example,
                    // "so.tDate" becomes "tDate", which is then read from the transaction header.
                    String dateField = mainTable.getValueStr(rec, "dateField");
                    if (dateField.contains(".")) {
                        String[] array = dateField.split("\\.");
                        dateField = array[array.length - 1];
                    }
                    // When the transaction has no such field, the maximum date is used. It lies
                    // after every bounded rule, so only rules without an expiry date can qualify.
                    Date tDate = DateLib.getMaxDate();
                    if (entity.getMainData().isFieldExist(dateField)) {
                        tDate = ((Date) entity.getMainData().getValue(1, dateField));
                    }
                    // Round-trips the date through its string form to drop the time part, so a
                    // time of day does not push a transaction outside a rule's last valid day.
                    tDate = DateLib.parseDate(DateLib.dateToString(tDate));
                    Date accEffDate = (Date) mainTable.getValue(rec, "tDate");
                    Date accExpDate = (Date) mainTable.getValue(rec, "expDate");
                    if (DateLib.isEmptyDate(accExpDate)) {
                        accExpDate = DateLib.getMaxDate();
                    }
                    // Both ends are inclusive: a rule that takes effect and expires on the
                    // transaction's date still qualifies.
                    if (!accEffDate.after(tDate) && !accExpDate.before(tDate)) {
                        if (DateLib.isEmptyDate(effDate)) {
                            effDate = accEffDate;
                        } else {
                            // Rules sorted after a different effective date are ignored once a
                            // match exists, unless loadAll asks for all of them. This is why the
                            // sort places rules with the same effective date next to each other.
                            if (!DateLib.isEqualsDate(effDate, accEffDate)
                                    && matchMap.keySet().size() != 0 && !loadAll) {
                                break;
                            }
                        }
                        //step2-2 校验条件公式
                        String condFormula = mainTable.getValueStr(rec, "condFormula");
                        if (!StringLib.isEmpty(condFormula)) {
                            // Tables referenced by the condition are loaded from the header and
                            // merged into subDatas. subDatas is shared across rules, so tables
                            // gathered for one rule stay visible to later ones.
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
                            FilterGroupDto dto = MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
                            if (EntityCalcLib.isConditionPass(calcEntity, dto)) {
                                int count = 0;
                                // Criteria are counted as case-insensitive occurrences of the
                                // quoted key "CRITERIAS" in the formula JSON. For example, a
                                // formula holding it three times scores 3 and beats one holding it
                                // once. Because the test is <=, a later row with an equal count
                                // replaces the earlier one.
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
                            // A rule without a condition is chosen only if nothing was chosen
                            // before it. A later conditional match still replaces it, because any
                            // count, even 0, passes maxCount <= count while maxCount is still 0.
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
                        // With loadAll every qualifying row is copied into an empty table with the
                        // same columns.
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
                    // No qualifying rule: callers such as generateVoucherSql return null in turn,
                    // and reGenJL treats that as a failure.
                    mainTable = null;
                }
            }
        }
        return mainTable;
    }

    // Rolls back only when a transaction is open, that is, when auto-commit is off. An error
    // during rollback is logged and swallowed so the caller can still build its failure reply.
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

    // Deprecated form; autoGenSource defaults to 0 before the value is handed to the plug-ins'
    // checkBatchVoucher.
    @Deprecated
    public static JSONObject reGenJL(Long beId, SqlTable tranList,
                                     String accDFModule, boolean isPost, boolean reGenSum) {
        return reGenJL(beId, tranList, accDFModule, isPost, reGenSum, 0);
    }

    // Regenerates vouchers for each row of tranList inside one database transaction. For each row
    // it loads the entity and lets plug-ins drop the row, veto the batch or add check rows. It
    // then builds SQL with generateVoucherSql, runs it, checks accounts and per-date balance, and
    // calls the plug-ins' afterGenerateVoucher. The first failure rolls back everything; success
    // commits once. The reply is a JSON object with status and, on failure, message.
    public static JSONObject reGenJL(Long beId, SqlTable tranList,
                                     String accDFModule, boolean isPost, boolean reGenSum, int autoGenSource) {
        JSONObject retObj = new JSONObject();
        // Rows must carry tranId and module. An empty or missing list is reported as a failure
        // with an empty message, not as nothing to do.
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
            // Auto-commit is turned off so every row commits or rolls back together. From here on,
            // the finally block below closes the connection on every path.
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
            // Plug-ins may reorder tranList in place before the loop, which changes the order in
            // which vouchers are generated and checked.
            List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance(
                    "com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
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
                // A new chkCycleMap is made for each row and handed to every plug-in's
                // checkBatchVoucher for that row only.
                Map<String, List<Long>> chkCycleMap = new HashMap<String, List<Long>>();
                SqlTable chkTable = null;
                for (GenerateVoucher instance : interfaces) {
                    // checkBatchVoucher can answer null to carry on, any Boolean to drop this row,
                    // a CheckMsg to roll back and abort the whole batch, or a SqlTable. SqlTable
                    // rows are collected into chkTable and later passed to afterGenerateVoucher.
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
                    // Deleting a row shifts the later rows up, so rec is stepped back to revisit
                    // the same index on the next pass.
                    tranList.deleteRow(rec);
                    rec--;
                    continue;
                }
                // Copies the fields chosen in the UI from tranList into the loaded header before
                // generation, so the regenerated voucher uses the new values.
                updateDataToReGenJl(moduleName, entity, tranList, rec);
                // removeOld is false, so an existing voucher header is updated in place rather
                // than deleted. isPost is forwarded to generateVoucherSql along with this row of
                // tranList.
                Object result = generateVoucherSql(beId, moduleName, entity, accDFModule, isPost, false, tranList, rec);
                // A null result means no single rule applies. Here that counts as a failure with
                // no message, unlike in generateVoucher.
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
                    // Runs on conn, so it sees the rows just written in this uncommitted
                    // transaction. It is false when a line has no account under a rule that
                    // requires one, or posts to a group account.
                    runStatus = chkAccIdEmpty(conn, beId, moduleName, tranId, accDFModule);
                    if (!runStatus) {
                        stopTran(conn);
                        retObj.put("status", false);
                        retObj.put("message",
                                CawGlobal.getMess("ce01_ac.genVoucherAccError"));
                        return retObj;
                    }
                    Date errorDate = null;
                    // Returns the first date whose lines do not balance, or an empty date when
                    // every date balances.
                    errorDate = checkDateBalance(conn, beId, moduleName, tranId, accDFModule);
                    if (!DateLib.isEmptyDate(errorDate)) {
                        stopTran(conn);
                        retObj.put("status", false);
                        String message = CawGlobal.getMess("ce01_ac.jlBalanceError");
                        retObj.put("message", message);
                        return retObj;
                    }
                    // The leading true tells the plug-ins the call comes from batch regeneration;
                    // generateVoucher passes false.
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
                    // For stock vouchers, when the row has no tranJlId yet, the session's @ID is
                    // read back into it. @ID was set by the generated SQL to the header just
                    // written, so later steps can address that voucher.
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
            // If the commit throws, the batch is rolled back and the method returns status false.
            if (runStatus) {
                try {
                    conn.commit();
                } catch (SQLException e) {
                    stopTran(conn);
                    retObj.put("status", false);
                    retObj.put("message", "");
                    CawLog.logException(e);
                    return retObj;
                }
            }
            // Status is true even when plug-ins dropped every row and nothing was generated.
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
        // Deprecated form; accDFModule defaults to "accDF".
        beforeBatchGenVoucher(beId, tranTable, tranTableIndex, module, strIds, "accDF");
    }

    // Lets every plug-in load extra data for a batch before generation. tranTable, tranTableIndex
    // and strIds are passed to each plug-in as given.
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

    // Leaves sumDate false, so each group's lines keep their own dates.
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

	/**
	 * 批量生成JL Journal
	 * <br>
	 * 生成后会回调接口GenerateVoucher.afterGenerateModuleVoucher
	 * <br>beforeGenerateModuleVoucher,beforeGenerateVoucher,afterGenerateVoucher接口不会回调
	 *
	 * @param beId               当前公司ID
	 * @param tranList           交易单据表
	 * @param accdfId            当前账簿ID
	 * @param sumAcc             是否合并相同会计科目
	 * @param accDFModule        Main Table标识(Stock/非Stock)
	 * @param isPost             过账标识
	 * @param useFirstTranData   是否使用第一条记录信息( 即tranList的第一条记录信息)(如果非第一条记录有信息,即使不为空都不会修改 第一条记录信息)
	 * @param sumDate            合并单据是否合并日期
	 * @param groupOptionList    单据生成JL合并的字段(tranList中必须包含这些字段)
	 *
	 * @return JSONObject        返回信息
	 */
	public static JSONObject batchGenJLPerModule (Long beId , SqlTable tranList , long accdfId, boolean sumAcc, 
			String accDFModule, boolean isPost, boolean useFirstTranData, boolean sumDate, 
			List<String> groupOptionList ) {
		JSONObject retObj = new JSONObject();
		// tranDate is required because each group's voucher date and accounting periods come from
		// the first row of that group.
		if( tranList == null || tranList.size() == 0 || !tranList.isFieldExist( "tranId" )
				|| !tranList.isFieldExist( "module" ) || !tranList.isFieldExist( "tranDate" )) {
			retObj.put( "status", false );
			retObj.put( "message","" );
			if( tranList == null || tranList.size() == 0 ) {
				CawLog.info("tranList is Empty!");
			} else if( !tranList.isFieldExist( "tranId" )) {
				CawLog.info("tranId is not Exists!");
			} else if( !tranList.isFieldExist( "module" ) ) {
				CawLog.info("module is not Exists!");
			} else if( !tranList.isFieldExist( "tranDate" )) {
				CawLog.info("tranDate is not Exists!");
			}
			return retObj;
		}

		// Every grouping field must exist in tranList, otherwise nothing is generated and the
		// missing field is logged.
		for ( String option : groupOptionList ) {
			if( !tranList.isFieldExist( option ) ) {
				retObj.put( "status", false );
				retObj.put( "message", "" );
				CawLog.info("Multi Option Field(" + option + ") is not Exists!");
				return retObj;
			}
		}

		List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance( GenerateVoucher.class.getCanonicalName(), GenerateVoucher.class );

		//获取所有tranId的分组信息
		Map<String, Map<String, Object> > tranDataInfo = new HashMap<String, Map<String, Object> >();
		Map<String, List<Long> > tranInfo = new LinkedHashMap<String, List<Long> > ();
		Map<String, List<Long> > tranJlInfo = new HashMap<String, List<Long> > ();
		for ( int rec = 1; rec <= tranList.size() ; rec++ ) {
			// The key joins the grouping fields' values, each followed by ^v^. For example,
			// options staffId and batchNo with values 5 and B1 give "5^v^B1^v^". With no options
			// every row shares the empty key and one voucher is made for the whole list.
			String key = "";
			// 合并选项处理
			for ( String option : groupOptionList ) {
				if( tranList.isFieldExist( option ) ) {
					key = key + tranList.getValueStr( rec, option ) + "^v^";
				}
			}

			List<Long> ids = null;
			List<Long> jlIds = null;
			Map<String, Object> tranData = null;
			if( tranInfo.containsKey( key ) ) {
				ids = tranInfo.get( key );
				jlIds = tranJlInfo.get( key );
				tranData = tranDataInfo.get( key );

				//首个非空数据优先原则，日期和模块不受影响
				if( !useFirstTranData ) {
					// The group's code is kept under "code", so a later row's jlCode is used only
					// while that code is still empty.
					if( StringLib.isEmpty( ConvertLib.toString( tranData.get( "code" ) ) )
							&& !StringLib.isEmpty( ConvertLib.toString( tranList.getValue( rec, "jlCode" ))) ) {
						tranData.put( "code", ConvertLib.toString( tranList.getValue( rec, "jlCode" )) );
					}
					if( ConvertLib.toLong(tranData.get( "staffId" ) ) == 0L 
							&& ConvertLib.toLong(tranList.getValue( rec, "staffId" )) != 0L ) {
						tranData.put( "staffId", ConvertLib.toLong(tranList.getValue( rec, "staffId" )) );
					}
					if( ConvertLib.toLong(tranData.get( "cnDeptId" ) ) == 0L 
							&& ConvertLib.toLong(tranList.getValue( rec, "cnDeptId" )) != 0L ) {
						tranData.put( "cnDeptId", ConvertLib.toLong(tranList.getValue( rec, "cnDeptId" )) );
					}
					if( ConvertLib.toLong(tranData.get( "doctypeId" ) ) == 0L 
							&& ConvertLib.toLong(tranList.getValue( rec, "jlDoctypeId" )) != 0L ) {
						tranData.put( "doctypeId", ConvertLib.toLong(tranList.getValue( rec, "jlDoctypeId" )) );
					}
					if( StringLib.isEmpty( ConvertLib.toString( tranData.get( "batchNo" ) ) )
							&& !StringLib.isEmpty( ConvertLib.toString(tranList.getValue( rec, "batchNo" )) ) ) {
						tranData.put( "batchNo", ConvertLib.toString(tranList.getValue( rec, "batchNo" ) ) );
					}
					if( ConvertLib.toLong(tranData.get( "virDeptId" ) ) == 0L 
							&& ConvertLib.toLong(tranList.getValue( rec, "virDeptId" )) != 0L ) {
						tranData.put( "virDeptId", ConvertLib.toLong(tranList.getValue( rec, "virDeptId" )) );
					}
					if( ConvertLib.toLong(tranData.get( "slmId" ) ) == 0L 
							&& ConvertLib.toLong(tranList.getValue( rec, "slmId" )) != 0L ) {
						tranData.put( "slmId", ConvertLib.toLong(tranList.getValue( rec, "slmId" )) );
					}
					if( StringLib.isEmpty( ConvertLib.toString( tranData.get( "bankSlipNo" ) ) )
							&& !StringLib.isEmpty( ConvertLib.toString(tranList.getValue( rec, "bankSlipNo" )) ) ) {
						tranData.put( "bankSlipNo", ConvertLib.toString(tranList.getValue( rec, "bankSlipNo" ) ) );
					}
				}

				// Attachment counts are summed over the group whatever useFirstTranData says. For
				// example, rows with 2, 0 and 3 give 5.
				if( ConvertLib.toInteger(tranList.getValue( rec, "attachmentCount"  )) != 0L ) {
					tranData.put( "attachmentCount", 
							ConvertLib.toInteger(tranData.get( "attachmentCount" )) + ConvertLib.toInteger(tranList.getValue( rec, "attachmentCount"  )) );
				}

			} else {
				ids = new ArrayList<Long>();
				jlIds = new ArrayList<Long>();
				tranData = new HashMap<String, Object>();
				// A new group starts from its first row. Note that the voucher code comes from
				// jlCode and the doc type from jlDoctypeId, not from the transaction's own fields.
				tranData.put( "code", tranList.getValueStr( rec, "jlCode" ) );
				tranData.put( "module", tranList.getValueStr( rec, "module" ) );
				tranData.put( "tranDate", tranList.getValue( rec, "tranDate" ) );
				tranData.put( "staffId", ConvertLib.toLong(tranList.getValue( rec, "staffId" ) ) );
				tranData.put( "cnDeptId", ConvertLib.toLong(tranList.getValue( rec, "cnDeptId" ) ) );
				tranData.put( "doctypeId", ConvertLib.toLong(tranList.getValue( rec, "jlDoctypeId" ) ) );
				tranData.put( "batchNo", ConvertLib.toString(tranList.getValue( rec, "batchNo" )) );
				tranData.put( "virDeptId", ConvertLib.toLong(tranList.getValue( rec, "virDeptId" ) ) );
				tranData.put( "attachmentCount", ConvertLib.toInteger( tranList.getValue( rec, "attachmentCount"  ) ) );
				tranData.put( "slmId", ConvertLib.toLong(tranList.getValue( rec, "slmId" ) ) );
				tranData.put( "bankSlipNo", ConvertLib.toString(tranList.getValue( rec, "bankSlipNo" )) );
			}
			// Temporary voucher ids are kept only when positive, so a group can hold fewer
			// temporary ids than transaction ids, or none at all.
			ids.add ( tranList.getLong( rec, "tranId" ) );
			if( tranList.getLong( rec, "tranJlId" ) > 0 ) {
				jlIds.add ( tranList.getLong( rec, "tranJlId" ) );
			}
			tranInfo.put(key, ids);
			tranJlInfo.put( key, jlIds );
			tranDataInfo.put( key, tranData );
		}

		//添加Maint Sql
		Map<Date, AccPrd> accPrdMap = new HashMap< Date, AccPrd >();
		SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
		String maintName = VoucherLib.getMainTableName ( true, accDFModule );
		// One header row is reused for every group. Each pass overwrites the group-specific fields
		// before its SQL string is built, so the values are fixed into that string at build time.
		SqlTable maint = stEAO.getEmptyTable( maintName );
		maint.addRow();
		maint.setValue(1, "beId", beId );
		maint.setValue(1, "lastModifyUid", CawContext.getUser().getUid() );
		maint.setValue(1, "createUid", CawContext.getUser().getUid() );
		maint.setValue(1, "status", "Y" );
		maint.setValue(1, "statusModifyDate", DateLib.getCurTime() );
		maint.setValue(1, "curId", MacUtil.getDomCurId(beId) );
		// Batch vouchers are written in the company's domestic currency at rate 1.
		maint.setValue(1, "rate", 1);
		maint.setValue(1, "expired", false);
		maint.setValue(1, "expiredDate", DateLib.getEmptyTime() );
		maint.setValue(1, "expiredUid", 0L );
		maint.setValue(1, "accdfId", accdfId);
		// getRev returns the next sequence for the jl version setting of the company, or "1" when
		// there is none.
		maint.setValue(1, "rev", getRev(beId));

		List<String> codeList = ListLib.newList();
		List<String> genVoucherSql = new ArrayList<String>();
		for ( String key : tranInfo.keySet() ) {
			Map<String, Object> tranData = tranDataInfo.get( key );
			Date curDate = ( Date ) tranData.get( "tranDate" );
			// A missing period for any group aborts before any SQL has run, because the statements
			// are only executed after every group is built.
			Object retAccPrd = getAccPrd(beId, curDate);
			if( retAccPrd instanceof CheckMsg ) {
				retObj.put( "status", false );
				retObj.put( "message", ((CheckMsg)retAccPrd).getInfo_desc() );
				return retObj;
			}
			accPrdMap.put(curDate, (AccPrd) retAccPrd);

			String moduleName = ConvertLib.toString( tranData.get( "module" ) );
			maint.setValue( 1, "ce01Module", moduleName );
			maint.setValue( 1, "tDate", curDate );

			maint.setValue( 1, "staffId", ConvertLib.toLong( tranData.get( "staffId" ) ) );
			maint.setValue( 1, "cnDeptId", ConvertLib.toLong( tranData.get( "cnDeptId" ) ) );
			maint.setValue( 1, "doctypeId", ConvertLib.toLong( tranData.get( "doctypeId" ) ) );
			maint.setValue( 1, "batchNo", ConvertLib.toString( tranData.get( "batchNo" ) ) );
			maint.setValue( 1, "virDeptId", ConvertLib.toLong( tranData.get( "virDeptId" ) ) );
			maint.setValue( 1, "attachmentCount", ConvertLib.toInteger( tranData.get( "attachmentCount" ) ) );
			maint.setValue( 1, "slmId", ConvertLib.toLong( tranData.get( "slmId" ) ) );
			maint.setValue( 1, "bankSlipNo", ConvertLib.toString( tranData.get( "bankSlipNo" ) ) );

			maint.setValue( 1, "monthlyPeriodId", accPrdMap.get( curDate ).getMonthlyPeriodId() );
			maint.setValue( 1, "weeklyPeriodId", accPrdMap.get( curDate ).getWeeklyPeriodId() );

			String code = ConvertLib.toString( tranData.get( "code" ) );
			// No code given: one is generated from the jl or extjl numbering, using the header as
			// filled so far for this group. An empty result aborts the whole batch with a message
			// naming the voucher kind.
			if( StringLib.isEmpty( code ) ) {
				code = genCode( maint, accDFModule );
				if( StringLib.isEmpty( code ) ) {
					retObj.put( "status", false );
					String mess = CawGlobal.getMess( "ce01_ac.genCodeError" );
					if( accDFModule.equals( "accDFE" ) ) {
						mess = mess.replace( "%jl%", CawGlobal.getMess( "ce01_ac.extJournalVoucher" ) );
					} else {
						mess = mess.replace( "%jl%", CawGlobal.getMess( "ce01_ac.jl" ) );
					}
					retObj.put( "message", mess );
					return retObj ;
				}
			} else {
				if( codeList.contains( code ) ) {
					retObj.put( "status", false );
					retObj.put( "message", CawGlobal.getMess( "codeIsDup" ) );
					return retObj;
				}

				String jlName = "jl";    //单据数据模块
				if (accDFModule.equals("accDFE")) {
					jlName = "extjl";
				}
				String codeDupLevel = "ALL";
				Module m = CawGlobal.getModule( jlName );
				if( m != null ) {
					codeDupLevel = m.getCodeDupLevel();
				}
				StringBuilder sb = new StringBuilder();
				// Single quotes are doubled so a code containing one stays a single string
				// literal.
				sb.append( "select id from "+ maintName + " where code = '" + code.replace( "'", "''" ) + "'");
				if ("BE".equals(codeDupLevel)) {
					// 检查公司内
					sb.append(" and beId = ").append(beId);
				}
				SqlTable sameTable = CawDs.getSqlResult(sb.toString());

				if( sameTable != null && sameTable.size() > 0 ) {
					retObj.put( "status", false );
					retObj.put( "message", CawGlobal.getMess( "codeIsDup" ) );
					return retObj;
				}
			}
			codeList.add( code );
			maint.setValue( 1, "code", code );

			// Header insert plus its values row. sTranId is the transaction id when the group
			// holds one transaction, otherwise 0. needRemoveOld is false, so nothing is deleted
			// first.
			genVoucherSql.add( getInsertSqlforMainTable( beId, 0L, moduleName, false, true, accDFModule ) 
					+ getMaintSql ( 
							accdfId, beId, curDate, tranInfo.get( key ).size() == 1 ? tranInfo.get( key ).get( 0 ) : 0L, maint, moduleName, accPrdMap.get( curDate ),  
							true ,accDFModule, isPost ) + ";"  );
			// With mainId 0 this is set @ID = last_insert_id(), capturing the header just inserted
			// for the statements that follow.
			genVoucherSql.add( getSqlforMaintIdPara(0L)  + ";" );

			//获取合并交易的Insert Group Sql
			genVoucherSql.add(getInsertSqlforGroup( beId, 0L, moduleName, 0L, false, accDFModule, sumAcc ,false
					, tranInfo.get( key ), tranJlInfo.get( key ), sumDate?curDate:null, accdfId ) + ";");

			// Links the group's temporary headers to the new voucher through sumJLId.
			genVoucherSql.add( getUpdateSumJLSql( beId, moduleName, tranInfo.get( key ), tranJlInfo.get( key ), accDFModule ) + ";" );

			// This callback form returns extra SQL to queue. The connection-taking form below runs
			// after execution and can veto.
			for ( GenerateVoucher instance : interfaces ) {
				String sql = instance.afterGenerateModuleVoucher( beId, moduleName, tranInfo.get( key ), tranJlInfo.get( key ), accDFModule );
				if( !StringLib.isEmpty( sql ) ) {
					genVoucherSql.add( sql );
				}
			}
		}

		// Statements run only after every group was built, so a code or period error leaves the
		// database untouched.
		if( genVoucherSql.size() > 0 ) {
			Connection conn = null;
			try {
				conn = CawDs.getConnection();
				conn.setAutoCommit(false);

				boolean status = true;
				try {
					runSqlException( conn, genVoucherSql );
				} catch ( Exception e ) {
					CawLog.logException( e );
					status = false;
				}

				if ( !status) {
					stopTran( conn );
					retObj.put( "status", false );
					retObj.put( "message", "" );
					CawLog.error("run sql Error" );
					return retObj;
				}

				// Post-execution plug-in checks run on the same connection; any veto rolls back
				// every group.
				for ( String key : tranInfo.keySet() ) {
					String moduleName = ConvertLib.toString( tranDataInfo.get( key ).get( "module" ) );
					for ( GenerateVoucher instance : interfaces ) {
						CheckMsg chkMsg = instance.afterGenerateModuleVoucher(
								beId, moduleName, tranInfo.get( key ), tranJlInfo.get( key ), accDFModule, conn );
						if( chkMsg != null ) {
							if( !chkMsg.isPass() ) {
								stopTran( conn );
								retObj.put( "status", false );
								retObj.put( "message", chkMsg.getInfo_desc() );
								return retObj;
							}
						}
					}
				}

				conn.commit();
			} catch ( Exception e ) {
				stopTran( conn );
				retObj.put( "status", false );
				retObj.put( "message", "" );
				CawLog.error( e.getMessage() );
				return retObj;
			} finally {
				if ( (conn != null) ) {
					try { conn.close(); } catch (SQLException e) {}
				}
			}
		}

		retObj.put( "status", true );
		return retObj;
	}

	//根据一条transaction找到相应的jl记录表
	private static SqlTable getJLTable( long beId, String accDFModule, SqlTable tranList, int rec ) {
		Long tranId =  tranList.getLong( rec, "tranId" );
		String moduleName = tranList.getValueStr( rec, "module" );

		StringBuilder sb = new StringBuilder();
		sb.append( "select * from " + getTempMainTable( accDFModule ) + " ");
		sb.append( " where ce01Module = '" + ( moduleName == null ? null : moduleName.replace( "'", "''" ) ) +"'" );
		sb.append( " and sTranId =" + tranId );
		sb.append( " and beId =" + beId );
		sb.append( " and accDFModule = '" + accDFModule + "'" );

		//指定了tranJlId时只取该条JL记录
		if( tranList.isFieldExist( "tranJlId" ) && tranList.getLong( rec, "tranJlId" ) > 0L ) {
			sb.append( " and id =" + tranList.getLong( rec, "tranJlId" )  );
		}

		return CawDs.getResult( sb.toString() );
	}

	//单据更新时，处理JL更新

	/**
	 * 根据JL表记录更新
	 * <br>tranList必须包含以下字段
	 * <br>tranId
	 * <br>module
	 * <br>可选字段
	 * <br>jlDoctypeId
	 * <br>jlCode (可与reGenJlCode共用)
	 * <br>reGenJlCode (可与jlCode共用)
	 * 如果返回空,则生成成功
	 *
	 * @param sqlList		此次处理SQL语句及集合
	 * @param beId 		公司ID
	 * @param isStock  	是否Stock数据
	 * @param tranList 	此次更新的单据
	 * @param rec      	此次更新的行
	 *
	 * @return 更新失败返回提示信息，否则返回空
	 * */
	@Deprecated
	public static String updateJLCode ( List<String> sqlList,  long beId, boolean isStock,
										SqlTable tranList, int rec ) {
		String accDFModule = getAccDFModule( isStock );
		return updateJLCode( sqlList, beId, accDFModule, tranList, rec );
	}

	/**
	 * 根据JL表记录更新
	 * <br>tranList必须包含以下字段
	 * <br>tranId
	 * <br>module
	 * <br>可选字段
	 * <br>jlDoctypeId
	 * <br>jlCode (可与reGenJlCode共用)
	 * <br>reGenJlCode (可与jlCode共用)
	 * 如果返回空,则生成成功
	 *
	 * @param sqlList		此次处理SQL语句及集合
	 * @param beId 		公司ID
	 * @param accDFModule 	Main Table标识
	 * @param tranList 	此次更新的单据
	 * @param rec      	此次更新的行
	 *
	 * @return 更新失败返回提示信息，否则返回空
	 * */
	public static String updateJLCode ( List<String> sqlList,  long beId, String accDFModule,
			SqlTable tranList, int rec ) {
		Long tranId =  tranList.getLong( rec, "tranId" );
		String moduleName = tranList.getValueStr( rec, "module" );

		// Works on the temporary header. When none exists nothing is added to sqlList, and the
		// empty return still means success.
		SqlTable maint = getJLTable( beId, accDFModule, tranList, rec );

		// 生成JL Code
		if( maint != null && maint.size() > 0 ) {
			//是否需要重新生成Code
			boolean reGenCode = false;

			//是否更新JL Doctype
			if( tranList.isFieldExist( "jlDoctypeId" ) 
					&& tranList.getLong( rec, "jlDoctypeId" ) > 0 ) {
				// A new doc type sets the header's doctypeId and requests a new code. An explicit
				// jlCode that follows can cancel that request.
				maint.setValue( 1, "doctypeId", tranList.getLong( rec, "jlDoctypeId" ) );
				reGenCode = true;
			}


			//是否更新Code
			if( tranList.isFieldExist( "jlCode" ) && !StringLib.isEmpty( tranList.getValueStr( rec, "jlCode" ) ) ) {
				// An explicit code cancels the doc-type request but not reGenJlCode, which is
				// checked after it. For example, jlDoctypeId 4 with jlCode set keeps the given
				// code, while reGenJlCode true still regenerates.
				maint.setValue(1, "code", tranList.getValueStr(rec, "jlCode") );
				reGenCode = false;
			}

			//是否重新生成单号
			if( tranList.isFieldExist( "reGenJlCode" ) 
					&& ConvertLib.toBoolean(tranList.getBoolean( rec, "reGenJlCode" )) ) {
				reGenCode = true;
			}

			if( reGenCode ) {
				String code = genCode( maint, accDFModule );
				if( StringLib.isEmpty( code ) ) {
					if( accDFModule.equals( "accDFE" ) ) {
						return CawGlobal.getMess( "ce01_ac.genJlExtCodeError" );
					}
					return CawGlobal.getMess( "ce01_ac.genJlCodeError" );
				}
				maint.setValue( 1, "code", code );
			} else {
				String newCode = maint.getValueStr( 1, "code" );
				// A kept code is checked for use by another transaction. The returned module's
				// message fills %moduleName%, and the code fills %tranCode%.
				String ce01Module = checkCodeUsed( beId, newCode, moduleName, tranId, accDFModule );
				if ( !StringLib.isEmpty( ce01Module ) ) {
					String retMessage = CawGlobal.getMess( "ce01_ac.duplicatedJVCode" );
					String dupModuleMess = "";
					Module dupModule =  CawGlobal.getModule( ce01Module );
					if( dupModule != null ) {
						dupModuleMess = dupModule.getMess();
					}

					retMessage = retMessage.replaceFirst( "%tranCode%", newCode );
					retMessage = retMessage.replaceFirst( "%moduleName%", CawGlobal.getMess( dupModuleMess ) );
					return retMessage;
				}
			}

			long voucherId = maint.getLong( 1, "accdfId" );
			long mainId = maint.getLong( 1, "id" );
			Date tDate = ( Date ) maint.getValue( 1, "tDate" );
			long monthlyPeriodId = maint.getLong( 1, "monthlyPeriodId" );
			long weeklyPeriodId = maint.getLong( 1, "weeklyPeriodId" );
			// The update targets the temporary header (genModel false) and carries the new code
			// and doc type. irev is incremented by the SQL itself.
			sqlList.add( getUpdateSqlforMainTable( voucherId, mainId, tDate, maint, moduleName, 
					monthlyPeriodId, weeklyPeriodId, false ,accDFModule  ) + ";" );

		}
		return "";
	}

	@Deprecated
	public static JSONObject batchGenJLPerTran ( Long beId , SqlTable tranList , boolean sumAcc, boolean isStock ) {
		return batchGenJLPerTran( beId, tranList, sumAcc, isStock, false );
	}

	public static JSONObject batchGenJLPerTran ( Long beId , SqlTable tranList , boolean sumAcc, String accDFModule  ) {
		return batchGenJLPerTran( beId, tranList, sumAcc, accDFModule, false );
	}

	@Deprecated
	public static JSONObject batchGenJLPerTran ( Long beId , SqlTable tranList , 
			boolean sumAcc, boolean isStock, boolean updateCode ) {
		String accDFModule = getAccDFModule( isStock );
		return batchGenJLPerTran( beId, tranList, sumAcc, accDFModule, updateCode );
	}

	@Deprecated
	public static JSONObject batchGenJLPerTran ( Long beId , SqlTable tranList , 
			boolean sumAcc, String accDFModule, boolean updateCode ) {
		return batchGenJLPerTran( beId, tranList, sumAcc, accDFModule, updateCode, 0L );
	}

    // Turns each row's temporary voucher into a final one, one voucher per row. It copies the
    // header and remarks from the temporary tables and the access rights, links the temporary
    // header through sumJLId, aggregates the lines, and queues plug-in SQL. All rows run in one
    // transaction, with post-execution plug-in checks before the commit. With updateCode, codes
    // are rewritten on the temporary headers first; otherwise they are only checked for
    // duplicates.
    public static JSONObject batchGenJLPerTran(Long beId, SqlTable tranList, boolean sumAcc, String accDFModule, boolean updateCode, long accdfId) {
        JSONObject retObj = new JSONObject();
        if (tranList == null || tranList.size() == 0 || !tranList.isFieldExist("tranId") || !tranList.isFieldExist("module")) {
            retObj.put("status", false);
            retObj.put("message", "");
            return retObj;
        }

        boolean isStock = accDFModule.equals("accDFS");

        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);

        List<String> sqlList = new ArrayList<>();
        for (int rec = 1; rec <= tranList.size(); rec++) {
            Long tranId = tranList.getLong(rec, "tranId");
            // A tranJlId of 0 means every temporary header of the transaction is copied.
            Long tranJlId = tranList.getLong(rec, "tranJlId");
            String moduleName = tranList.getValueStr(rec, "module");
            Module module = CawGlobal.getModule(moduleName);

            if (updateCode) {
                // updateJLCode queues its update of the temporary header before this row's
                // inserts, so the copy below picks up the new code.
                String message = updateJLCode(sqlList, beId, accDFModule, tranList, rec);
                if (!StringLib.isEmpty(message)) {
                    retObj.put("status", false);
                    retObj.put("message", message);
                    return retObj;
                }
            } else {
                // check tranCode valid
                String jlCode = tranList.getValueStr(rec, "tranCode");
                SqlTable maint = getJLTable(beId, accDFModule, tranList, rec);
                if (maint != null && maint.size() > 0) {
                    jlCode = maint.getString(1, "code");
                }
                String ce01Module = checkCodeUsed(beId, jlCode, moduleName, tranId, accDFModule);
                if (!StringLib.isEmpty(ce01Module)) {
                    String retMessage = CawGlobal.getMess("ce01_ac.duplicatedJVCode");
                    String dupModuleMess = "";
                    Module dupModule = CawGlobal.getModule(ce01Module);
                    if (dupModule != null) {
                        dupModuleMess = dupModule.getMess();
                    }
                    retMessage = retMessage.replaceFirst("%tranCode%", jlCode);
                    retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(dupModuleMess));
                    retObj.put("status", false);
                    retObj.put("message", retMessage);
                    return retObj;
                }
            }

            List<Long> ids = new ArrayList<>();
            ids.add(tranId);
            List<Long> tempIds = ListLib.newList();
            tempIds.add(tranJlId);

            // Copies the header from the temporary table and ends with set @ID = last_insert_id().
            // The remark, sum-link and line statements that follow depend on it.
            sqlList.add(getInsertSqlforMainTable(isStock, beId, tranId, moduleName, tranJlId, accDFModule));
            sqlList.add(getInsertSqlforRemTable(beId, tranId, moduleName, tranJlId, accDFModule));
            if (module != null) {
                // Access rights come from the module's main table; without a module definition
                // this step is skipped.
                sqlList.add(getAccessRightSql(tranId, module.getMainTable(), accDFModule));
            }
            // The sum-link update can run before the line insert because getInsertSqlforGroup
            // selects temporary lines by sTranId and hId, not by sumJLId.
            sqlList.add(getUpdateSumJLSql(beId, moduleName, ids, tempIds, accDFModule) + ";");
            // ids holds this transaction alone, so the aggregated lines are written under @ID.
            sqlList.add(getInsertSqlforGroup(beId, tranId, moduleName, tranJlId, false, accDFModule, sumAcc, false, ids, tempIds, null, accdfId));

            // The string-returning callback adds SQL to the batch. The connection-taking form runs
            // after execution.
            for (GenerateVoucher instance : interfaces) {
                String sql = instance.afterGenerateTranVoucher(beId, moduleName, tranId, tranJlId, accDFModule);
                if (!StringLib.isEmpty(sql)) {
                    sqlList.add(sql);
                }
            }
        }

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
        }

        retObj.put("status", true);
        return retObj;
    }

    // Tells every plug-in that generation for this transaction failed, passing the connection the
    // generation used.
    private static void rollbackVoucher(List<GenerateVoucher> interfaces, long beId, String tranType, long tranId, SqlEntity myEntity, String accDFModule, Connection conn) {
        for (GenerateVoucher instance : interfaces) {
            instance.rollbackVoucher(beId, tranType, tranId, myEntity, conn, accDFModule);
        }
    }

    // Returns the first failing plug-in message. When none fails, it returns the last plug-in's
    // result, which may be null or a passing message.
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

    // Notification only; the plug-ins' results are not collected.
    public static void afterVoidVoucher(long beId, String tranType, long tranId, long jlId) {
        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
        for (GenerateVoucher instance : interfaces) {
            instance.afterVoidVoucher(beId, tranType, tranId, jlId);
        }
    }

    // Same rule as beforeVoidVoucher: the first failure, else the last plug-in's result.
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

    @Deprecated
    public static CheckMsg revertVoucher(Long beId, Long jlId, Connection conn) {
        return revertVoucher(beId, jlId, conn, "accDF");
    }

    // Runs each plug-in's connection-bound revert hook. On the first veto it rolls back conn, if a
    // transaction is open, and returns that message; otherwise it returns null.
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

    // Deletes the final vouchers listed by jlId, along with the reversal vouchers of expired
    // transactions. It also restores the temporary vouchers summarized into them: for accDFS they
    // are deleted, otherwise they are unlinked (sumJLId 0) and irev is bumped. Rows a plug-in
    // refuses are skipped without a message. If no row produced SQL, the reply is a failure with
    // ce01_ac.revertError.
    public static JSONObject batchRevertVoucher(Long beId, SqlTable tranList, String accDFModule) {
        JSONObject retObj = new JSONObject();
        retObj.put("status", true);
        if(tranList == null || tranList.size() == 0) {
            retObj.put("status", false);
            retObj.put("message", "");
            return retObj;
        }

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
            // Expired transactions may have reversal vouchers (reverse = 1), whose lines and
            // headers are deleted as well.
            boolean expired = tranList.getBoolean(rec, "expired");
            boolean canRevert = true;
            { // check
                for (GenerateVoucher instance : interfaces) {
                    CheckMsg msg = instance.beforeRevertVoucherId(beId, moduleName, tranId, jlId, tranList);
                    if (msg != null && !msg.isPass()) {
                        canRevert = false;
                        break;
                    }
                }
            }
            if(canRevert) {
                if(tranId > 0L && !StringLib.isEmpty(moduleName) && expired) {
                    SqlTable reverseTable = CawDs.getSqlResult("select id from " + maintName + " where sTranId = " + tranId + " and ce01Module = '" + moduleName.replace("'", "''") + "' and reverse = 1");
                    if (reverseTable != null && reverseTable.size() > 0) {
                        for (int i = 1; i <= reverseTable.size(); i++) {
                            long reverseJlId = reverseTable.getLong(i, "id");
                            voucherSql.add("delete from " + tName + " where hId =" + reverseJlId + ";");
                            voucherSql.add("delete from " + maintName + " where id =" + reverseJlId + ";");
                        }
                    }
                }
                // Lines, header and remarks of the voucher itself are deleted in that order.
                voucherSql.add("delete from " + tName + " where hId =" + jlId + ";");
                voucherSql.add("delete from " + maintName + " where id =" + jlId + ";");
                voucherSql.add("delete from " + remtName + " where hId =" + jlId + ";");

                // restore tempMain temp
                SqlTable childTable = CawDs.getResult("select id from " + tempMainName + " where beId =" + beId + " and sumJLId =" + jlId + " and accDFModule = '" + accDFModule + "'");
                if(childTable != null && childTable.size() > 0) {
                    String ids = "";
                    // SqlTable iterates row numbers starting at 1, so index > 1 puts a comma
                    // before every id but the first. For example, ids 7 and 9 give "7,9".
                    for(Integer index : childTable) {
                        if(index > 1) {
                            ids += ",";
                        }
                        ids += childTable.getLong(index, "id");
                    }
                    // Stock temporary vouchers are deleted with their lines and remarks; the
                    // others are kept and unlinked from the voucher.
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
                    // Both plug-in callbacks share this name. The three-argument one returns SQL
                    // to queue; the four-argument one, with a connection, runs after execution and
                    // can veto.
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

                // Post-execution checks run for every row, including rows skipped earlier because
                // a plug-in refused them.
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
            retObj.put("status", false);
            retObj.put("message", CawGlobal.getMess("ce01_ac.revertError"));
        }
        return retObj;
    }

    // These overloads default to removeOld false, no connection (one is opened when SQL must run),
    // accDF, an automatically chosen rule (accdfId 0) and no data in the message.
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

    // Generates and runs the voucher SQL for one saved transaction. Plug-ins check first and may
    // veto or contribute check rows, and generateVoucherSql builds the statements. They run on
    // conn, or on a connection opened here, after which missing or group accounts and per-date
    // balance are checked. On success the plug-ins' afterGenerateVoucher runs; on failure
    // rollbackVoucher notifies them. No commit or rollback is issued here. The result is null on
    // success unless addDataInMsg asks for a passing message.
    public static CheckMsg generateVoucher(Long beId, String moduleName, SqlEntity entity, Connection conn, boolean removeOld, String accDFModule, Long accdfId, boolean addDataInMsg) {
        CheckMsg msg = null;
        SqlTable mainData = entity.getMainData();
        Long tranId = mainData.getLong(1, "id");
        // Only a connection opened by this method is closed by it.
        boolean closeConn = (conn == null);

        CawLog.info("saveVoucher main operation start:" + new Date());

        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);

        // 准备用于存放检查数据的表格
        Map<String, List<Long>> chkCycleMap = new HashMap<>();
        SqlTable chkTable = null;
        for (GenerateVoucher instance : interfaces) {
            // The short form of checkBatchVoucher. A CheckMsg returns at once, before any SQL is
            // built; SqlTable rows are collected; any other result, a Boolean included, is
            // ignored.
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
        // the deposit sources' lines (accdfsource) are read on the save's connection, which holds what this save wrote of them
        Connection outerConn = GEN_CONN.get();
        // Publishes conn for getAiRefTable during generation and restores the previous value in
        // finally. This way a nested generation on the same thread sees its own connection and the
        // outer one gets it back.
        GEN_CONN.set(conn);
        Object result;
        try {
            // tranList is null and rec is 0 here, so every header value comes from the entity
            // alone.
            result = generateVoucherSql(beId, moduleName, entity, accDFModule, false, removeOld, null, 0, accdfId.longValue());
        } finally {
            GEN_CONN.set(outerConn);
        }
        CawLog.info("generateVoucher 2:" + DateLib.dateTimeToString(DateLib.getCurTime()));
        // A null result (no single rule) leaves msg null. No SQL runs, yet the plug-ins'
        // afterGenerateVoucher still runs below, with conn possibly null when none was passed in.
        if (result == null || result instanceof CheckMsg) {
            msg = (CheckMsg) result;
        } else if (result instanceof List) {
            List<String> sqlList = (List<String>) result;

            // A connection is opened only when there is SQL to run.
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

            // The account and balance checks read through conn so they see the statements just
            // executed.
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
        // Plug-ins receive the collected chkTable and a leading false (reGenJL passes true). The
        // first veto becomes the result.
        if (msg == null || msg.isPass()) {
            for (GenerateVoucher instance : interfaces) {
                CheckMsg chkMsg = instance.afterGenerateVoucher(false, beId, moduleName, entity, chkTable, conn, accDFModule);
                if (chkMsg != null && !chkMsg.isPass()) {
                    msg = chkMsg;
                    break;
                }
            }
        }

        // The statements already run on conn are not undone here; the caller's transaction decides
        // their fate.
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
        // With addDataInMsg, a successful run returns a passing message coded FAILED_SAVE whose
        // JSON carries chkTable under "chkTable", keeping any JSON the message already had.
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

    // The deprecated boolean overloads convert isStock through getAccDFModule. The rest default
    // removeOld to false, tranList to null with rec 0, and accdfId to 0.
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

	public static Object generateVoucherSql(Long beId, String moduleName,
                                            SqlEntity entity, String accDFModule, boolean isPost) {
		return generateVoucherSql(beId, moduleName, entity, accDFModule, isPost, false);
	}

	public static Object generateVoucherSql(Long beId, String moduleName,
                                            SqlEntity entity, String accDFModule, boolean isPost, boolean removeOld) {
		return generateVoucherSql(beId, moduleName, entity, accDFModule, isPost, removeOld, null, 0);
	}

	public static Object generateVoucherSql(Long beId, String moduleName,
											SqlEntity entity, String accDFModule, boolean isPost, boolean removeOld,
											SqlTable tranList, int rec) {
		return generateVoucherSql(beId, moduleName, entity, accDFModule, isPost, removeOld, tranList, rec, 0L);
	}

	// Builds, without running them, the statements that write one transaction's voucher. A
	// plug-in's GenerateUDFVoucher may supply the whole list instead. Otherwise it chooses the
	// rule and updates the existing header or inserts a new one, with a code that is generated or
	// taken from the transaction. It then computes footer rows with getFooterSql, writes remarks,
	// replaces lines, refreshes source links and appends plug-in SQL. Returns the list, a CheckMsg
	// on a validation failure, or null when no single rule applies.
	public static Object generateVoucherSql(Long beId, String moduleName, SqlEntity entity,
											String accDFModule, boolean isPost, boolean removeOld, SqlTable tranList, int rec, long accdfId) {
		List<String> genVoucherSql = new ArrayList<>();
		List<GenerateVoucher> interfaces = MacUtil
				.getAllImplClassInstance(GenerateVoucher.class.getName(), GenerateVoucher.class);
		// Keeps the non-empty list from the plug-in with the highest getUDFOrder. A plug-in is
		// asked only if its order exceeds the best so far. For example, orders 3, 1 and 5, each
		// returning a list, end with the order-5 list, and the order-1 plug-in is never asked.
		int order = -1;
		for (GenerateVoucher instance : interfaces) {
			int sqlOrder = instance.getUDFOrder(beId, moduleName, entity, accDFModule);
			if (order < sqlOrder) {
				Object retValue = instance.GenerateUDFVoucher(beId, moduleName, entity, accDFModule);
				if (retValue == null) {
					continue;
				}
				if (retValue instanceof CheckMsg) {
					// A CheckMsg from any plug-in that was asked ends generation with that
					// message.
					return retValue;
				}
				if (retValue instanceof List<?>) {
					List<String> sqlList = (List<String>) retValue;
					if (sqlList.size() > 0) {
						genVoucherSql = sqlList;
						order = sqlOrder;
					}
				}
			}
		}
		if (genVoucherSql.size() > 0) {
			return genVoucherSql;
		}

		Module module = CawGlobal.getModule(moduleName);
		SqlTable mainTable = entity.getMainData();
		SqlTable remTable = null;
		// Remarks come from the module's remTable parameter, else its remarkFooter parameter.
		// Without either, no remarks are copied into the voucher's remark row.
		if (module != null	) {
			if (module.getParam().containsKey("remTable")) {
				// 获取附注表SqlEntity
				remTable = entity.getData(module.getParam().get("remTable"));
			} else if (module.getParam().containsKey("remarkFooter")) {
				remTable = entity.getData(module.getParam().get("remarkFooter"));
			}
		}

		Long tranId = mainTable.getLong(1, "id");
		// With accdfId 0 the rule is chosen from the transaction. Exactly one rule row is
		// required, otherwise the result is null.
		SqlTable mainAccdf = getVoucherRuleMainTable(beId, moduleName, entity, accDFModule, accdfId);
		if (mainAccdf == null || mainAccdf.size() != 1) {
			return null;
		}

		// 配置的平差科目
		SqlTable adjTable = CawDs.getSqlResult("select a.id from chacc a, befile b where a.coaSetId = b.coaSetId and b.beId = " + beId + " and a.adjExAcc = 1");
		if (adjTable == null || adjTable.size() == 0) {
			CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
			msg.setInfo_desc(CawGlobal.getMess("ce01_ac.adjItemIsNotExists"));
			return msg;
		}

		// 调用UDF接口, 生成凭证前的SQL
		for (GenerateVoucher instance : interfaces) {
			String sql = instance.beforeGenerateVoucher(beId, moduleName, entity, accDFModule);
			if (!StringLib.isEmpty(sql)) {
				genVoucherSql.add(sql);
			}
		}

		Long voucherId = mainAccdf.getLong(1, "id");
		boolean sumAcc = mainAccdf.getBoolean(1, "sumAcc");
		// indVoucherFormat true means the voucher takes the transaction's own code instead of a
		// generated one.
		boolean indVoucherFormat = mainAccdf.getBoolean(1, "indVoucherFormat");
		// genModel selects the final voucher tables; false writes to the temporary tables that the
		// batch methods later copy from.
		boolean genModel = mainAccdf.getBoolean(1, "genModel");

		SqlTableCurdEAO stEAO = new SqlTableCurdEAO();

		String remtName = getRemTableName(genModel, accDFModule);
		Long adjAcc = adjTable.getLong(1, "id");
		SqlTable maint = null;
		SqlTable remt = null;

		// Without removeOld, the transaction's existing header, if any, is read so it can be
		// updated in place.
		if (!removeOld) {
			//查询mainTable表
			StringBuilder sb = new StringBuilder();
			sb.append("select * from ");
			sb.append(VoucherLib.getMainTableName(genModel, accDFModule));
			sb.append(" where ce01Module = '" + moduleName + "'");
			sb.append(" and sTranId =" + tranId + " and beId =" + beId);
			if (!genModel) {
				sb.append(" and accDFModule = '" + accDFModule + "'");
			}

			maint = CawDs.getSqlResult(sb.toString());
			if (genModel && maint != null && maint.size() > 0) {
				// 记录已有凭证的镜像
				long vId = maint.getLong(1,"id");
				int iRev = ConvertLib.toInteger(maint.getValue(1,"iRev"));
				String viewVoucherName = "viewJl";
				if ("accDFE".equals(accDFModule)) {
					viewVoucherName = "viewExtJl";
				}
				Module voucherModule = CawGlobal.getModule(viewVoucherName);
				// The mirror records the voucher at its current iRev before the update below
				// changes it.
				genVoucherSql.add(EaoLib.getInsertMirSql(voucherModule,vId,iRev,null));
			}
		} else {
			// With removeOld, the old header, lines, remarks, detail lines and source links of
			// this transaction are queued for deletion. maint stays null, so a new header is
			// inserted below.
			VoucherLib.removeOldData(genModel, genVoucherSql, moduleName, tranId, accDFModule);
		}
		String dateField = mainAccdf.getValueStr(1, "dateField");
		if (dateField.contains(".")) {
			String[] array = dateField.split("\\.");
			dateField = array[array.length - 1];
		}

		// When the transaction has no such field the current date is used; a field that is present
		// is truncated to the day.
		Date tDate = DateLib.getCurDate();
		if (mainTable.isFieldExist(dateField)) {
			tDate = (Date) mainTable.getValue(1, dateField);
			tDate = DateLib.parseDate(DateLib.dateToString(tDate));
		}
		// Dates on or before the company's frozen date of type code '03' are refused with a
		// message built by chkAcFrozenDate.
		CheckMsg lockDateMsg = chkAcFrozenDate(beId, tDate, getMainTableName(genModel, accDFModule), "tDate");
		if (lockDateMsg != null) {
			return lockDateMsg;
		}

		// 下面所有的日期涉及逻辑判断的, 都要按照日期格式化后的日期
		Map<Date, AccPrd> accPrdMap = new HashMap<Date, AccPrd>();
		// needChkPrd is false only for temporary vouchers of modules whose
		// notGenVoucherNoNeedChkPrd parameter is set.
		boolean needChkPrd = isNeedChekPrd(moduleName, genModel);
		Object retAccPrd = getAccPrd(beId, tDate, needChkPrd);
		if(retAccPrd instanceof CheckMsg) {
			return retAccPrd;
		}
		accPrdMap.put(tDate, (AccPrd) retAccPrd);

		long docTypeId = 0;
		// Batch regeneration passes its row. The normalized date is written back to tranList, and
		// jlDoctypeId and jlCode may override the header.
		if (tranList != null) {
			// 赋值整理后的日期
			if (tranList.isFieldExist("tranDate")) {
				tranList.setValue(rec, "tranDate", tDate);
			}
			if (tranList.isFieldExist("jlDoctypeId")) {
				docTypeId = tranList.getLong(rec, "jlDoctypeId");
			}

			String batchOption = mainAccdf.getValueStr(1, "batchOption");
			// 有填写凭证编号时, 使用该编号作为凭证的code
			if (tranList.isFieldExist("jlCode") && !StringLib.isEmpty(tranList.getValueStr(rec, "jlCode"))) {
				// A given jlCode is used only for a row marked indVoucher or for a rule that
				// batches per transaction. It is written into the transaction header, so the code
				// branches below pick it up.
				if (tranList.getBoolean(rec, "indVoucher") || batchOption.equals("transaction")) {
					indVoucherFormat = true;
					mainTable.setValue(1, "code",  tranList.getValueStr(rec, "jlCode"));
				}
			}
		}

		Long mainId = 0L;
		// An existing header is refreshed from the transaction; its code changes only when
		// indVoucherFormat is set.
		if (maint != null && maint.size() > 0) {
			mainId = maint.getLong(1, "id");
			maint.setValue(1, "lastModifyUid", mainTable.getLong(1, "lastModifyUid"));
			maint.setValue(1, "lastModifyDate", mainTable.getValue(1, "lastModifyDate"));
			maint.setValue(1, "createUid", mainTable.getLong(1, "createUid"));
			maint.setValue(1, "status", mainTable.getValue(1, "status"));
			maint.setValue(1, "statusModifyDate", mainTable.getValue(1, "statusModifyDate"));
			maint.setValue(1, "lastApproveUid", mainTable.getLong(1, "lastApproveUid"));
			maint.setValue(1, "staffId", mainTable.getValue(1, "staffId"));

			// In batch mode (rec not 0) only a non-zero jlDoctypeId changes the doc type, leaving
			// the stored one otherwise. In single mode the transaction's jlTypeId, else its
			// doctypeId, is copied.
			if (rec != 0) {
				if (docTypeId != 0) {
					maint.setValue(1, "doctypeId", docTypeId);
				}
			} else if (mainTable.isFieldExist("jlTypeId")) {
				maint.setValue(1, "doctypeId", mainTable.getValue(1, "jlTypeId"));
			} else if (mainTable.isFieldExist("doctypeId")) {
				maint.setValue(1, "doctypeId", mainTable.getValue(1, "doctypeId"));
			}
			if (mainTable.isFieldExist("batchNo")) {
				maint.setValue(1, "batchNo", mainTable.getValue(1, "batchNo"));
			}
			// 替换相关凭证的附件个数
			if (mainTable.isFieldExist("attachmentCount")) {
				maint.setValue(1, "attachmentCount", mainTable.getValue(1, "attachmentCount"));
			}
			maint.setValue(1, "cnDeptId", mainTable.getValue(1, "cnDeptId"));
			maint.setValue(1, "virDeptId", mainTable.getValue(1, "virDeptId"));
			maint.setValue(1, "cpDate", mainTable.isFieldExist("cpDate") ? mainTable.getValue(1, "cpDate") : null);
			maint.setValue(1, "ce01Module", moduleName);
			maint.setValue(1, "tDate", tDate);
			maint.setValue(1, "monthlyPeriodId", accPrdMap.get(tDate).getMonthlyPeriodId());
			maint.setValue(1, "weeklyPeriodId", accPrdMap.get(tDate).getWeeklyPeriodId());
			maint.setValue(1, "iRev", mainTable.getValue(1, "iRev"));
			maint.setValue(1, "rev", mainTable.getValue(1, "rev"));
			// 添加main的code更新
			String newCode = mainTable.getValueStr(1, "code");

			// The duplicate check for a changed code runs only for final vouchers; temporary ones
			// take the code as it is.
			if (indVoucherFormat && !newCode.equals(maint.getValueStr(1, "code"))) {
				maint.setValue(1, "code", newCode);

				if (genModel) {
					// 判断Code是否重复
					String ce01Module = checkCodeUsed(beId, newCode, moduleName, tranId, accDFModule);
					if (!StringLib.isEmpty(ce01Module)) {
						String retMessage = CawGlobal.getMess("ce01_ac.duplicatedJVCode");
						String dupModuleMess = "";
						Module dupModule = CawGlobal.getModule(ce01Module);
						if (dupModule != null) {
							dupModuleMess = dupModule.getMess();
						}
						retMessage = retMessage.replaceFirst("%tranCode%", newCode);
						retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(dupModuleMess));
						CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
						msg.setInfo_desc(retMessage);
						return msg;
					}
				}
			}

			// Updates the header by id and sets accdfId to the chosen rule; irev is incremented by
			// the SQL.
			genVoucherSql.add(getUpdateSqlforMainTable(voucherId, mainId, tDate, maint,
					moduleName, accPrdMap.get(tDate), genModel, accDFModule) + ";");
		} else if (!indVoucherFormat ) {
			String maintName = VoucherLib.getMainTableName(genModel, accDFModule);
			maint = stEAO.getEmptyTable(maintName);
			maint.addRow();
			maint.setValue(1, "beId", beId);
			maint.setValue(1, "curId", MacUtil.getDomCurId(beId));
			maint.setValue(1, "rate", 1);
			maint.setValue(1, "expired", false);
			maint.setValue(1, "expiredDate", DateLib.getEmptyTime());
			maint.setValue(1, "expiredUid", 0L);
			maint.setValue(1, "lastModifyUid", mainTable.getLong(1, "lastModifyUid"));
			maint.setValue(1, "createUid", mainTable.getLong(1, "createUid"));
			maint.setValue(1, "status", mainTable.getValue(1, "status"));
			maint.setValue(1, "statusModifyDate", mainTable.getValue(1, "statusModifyDate"));
			maint.setValue(1, "lastApproveUid", mainTable.getLong(1, "lastApproveUid"));
			maint.setValue(1, "staffId", mainTable.getValue(1, "staffId"));

			if (docTypeId != 0) {
				maint.setValue(1, "doctypeId", docTypeId);
			} else if (mainTable.isFieldExist("jlTypeId")) {
				maint.setValue(1, "doctypeId", mainTable.getValue(1, "jlTypeId"));
			} else if (mainTable.isFieldExist("doctypeId")) {
				maint.setValue(1, "doctypeId", mainTable.getValue(1, "doctypeId"));
			}
			if (mainTable.isFieldExist("batchNo")) {
				maint.setValue(1, "batchNo", mainTable.getValue(1, "batchNo"));
			}
			// 替换相关凭证的附件个数
			if (mainTable.isFieldExist("attachmentCount")) {
				maint.setValue(1, "attachmentCount", mainTable.getValue(1, "attachmentCount"));
			}
			maint.setValue(1, "cnDeptId", mainTable.getValue(1, "cnDeptId"));
			maint.setValue(1, "virDeptId", mainTable.getValue(1, "virDeptId"));
			maint.setValue(1, "cpDate", mainTable.isFieldExist("cpDate") ? mainTable.getValue(1, "cpDate") : null);
			maint.setValue(1, "ce01Module", moduleName);
			maint.setValue(1, "tDate", tDate);
			maint.setValue(1, "monthlyPeriodId", accPrdMap.get(tDate).getMonthlyPeriodId());
			maint.setValue(1, "weeklyPeriodId", accPrdMap.get(tDate).getWeeklyPeriodId());
			maint.setValue(1, "iRev", mainTable.getValue(1, "iRev"));
			maint.setValue(1, "rev", mainTable.getValue(1, "rev"));

			// Final vouchers draw a code from the jl or extjl numbering; temporary ones reuse the
			// transaction's code.
			if (genModel) {
				String code = genCode(maint, accDFModule);
				if (StringLib.isEmpty(code)) {
					CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
					if (accDFModule.equals("accDFE")) {
						msg.setInfo_desc(CawGlobal.getMess("ce01_ac.genJlExtCodeError"));
					} else {
						msg.setInfo_desc(CawGlobal.getMess("ce01_ac.genJlCodeError"));
					}
					return msg;
				}
				maint.setValue(1, "code", code);
			} else {
				maint.setValue(1, "code", mainTable.getValueStr(1, "code"));
			}

			// needRemoveOld true makes the insert first delete any header of this transaction and
			// module already in the target table.
			genVoucherSql.add(getInsertSqlforMainTable(beId, tranId,
					moduleName, true, genModel, accDFModule)
					+ getMaintSql(voucherId, beId, tDate, tranId, maint,
					moduleName, accPrdMap.get(tDate), genModel, accDFModule, false) + ";");
		} else {
			// 添加main的code更新
			String newCode = mainTable.getValueStr(1, "code");
			// With indVoucherFormat and no existing header, the transaction's own header supplies
			// the values row. Its code must therefore not be used by another transaction's
			// voucher.
			if (genModel) {
				// 判断Code是否重复
				String ce01Module = checkCodeUsed(beId, newCode, moduleName, tranId, accDFModule);
				if (!StringLib.isEmpty(ce01Module)) {
					String retMessage = CawGlobal.getMess("ce01_ac.duplicatedJVCode");
					String dupModuleMess = "";
					Module dupModule = CawGlobal.getModule(ce01Module);
					if (dupModule != null) {
						dupModuleMess = dupModule.getMess();
					}
					retMessage = retMessage.replaceFirst("%tranCode%", newCode);
					retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(dupModuleMess));
					CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
					msg.setInfo_desc(retMessage);
					return msg;
				}
			}
			genVoucherSql.add(getInsertSqlforMainTable(beId, tranId,
					moduleName, true, genModel, accDFModule)
					+ getMaintSql(voucherId, beId, tDate, tranId, mainTable,
					moduleName, accPrdMap.get(tDate), genModel, accDFModule, false) + ";");
		}

		String sourceSql = "";
		String refSourceSql = "";
		// getFooterSql returns a CheckMsg, a map of SQL pieces, or an empty string when the rule
		// has no lines. After this block retObj holds only the footer values, possibly empty.
		Object retObj = getFooterSql(voucherId, beId, adjAcc, tDate, tranId,
				moduleName, entity, accPrdMap, genModel, accDFModule, isPost);

		if (retObj instanceof CheckMsg) {
			return retObj;
		} else if (retObj instanceof Map) {
			String footerSql = "";
			for (Object key : ((Map) retObj).keySet()) {
				if (key.equals("footerSql")) {
					footerSql = ConvertLib.toString(((Map) retObj).get(key));
				} else if (key.equals("sourceSql")) {
					sourceSql = ConvertLib.toString(((Map) retObj).get(key));
				} else if (key.equals("refSourceSql")) {
					refSourceSql = ConvertLib.toString(((Map) retObj).get(key));
				}
			}
			retObj = footerSql;
		}

		// For an existing header @ID becomes its id; for a new one it becomes last_insert_id(). So
		// this statement must directly follow the header statement.
		genVoucherSql.add(getSqlforMaintIdPara(mainId) + ";");
		// 根据mainId获取附注表数据
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ");
		sb.append(remtName);
		sb.append(" where hId = " + mainId + ";");
		// mainId is 0 for a new header. When no remark row is found, a blank one is prepared with
		// that hId.
		remt = CawDs.getSqlResult(sb.toString());
		if (remt == null || remt.size() <= 0) {
			remt = stEAO.getEmptyTable(remtName);
			remt.addRow();
			remt.setValue(1, "hId", mainId);
		}
		long remId = remt.getLong(1, "id");
		// 总账凭证的iRev和备注表附注/日记帐的iRev一致
		SqlTable iRevSource = (maint != null && maint.size() > 0) ? maint : mainTable;
		remt.setValue(1, "iRev", iRevSource.getValue(1, "iRev"));
		remt.setValue(1, "hId", mainId);

		if (remTable != null) {
			remt.setValue(1, "remarks", remTable.getValueStr(1, "remarks"));
			remt.setValue(1, "i18nField", remTable.getValueStr(1, "i18nField"));
		}

		// An existing remark row is updated by id. Otherwise a new one is inserted, with hId taken
		// from @ID.
		if (remId > 0) {
			genVoucherSql.add(getUpdateSqlforRemTable(remId, remt, moduleName, genModel,
					accDFModule));
		} else {
			genVoucherSql.add(getInsertSqlforRemTable(beId, tranId,
					moduleName, true, genModel, accDFModule)
					+ getRemtSql(remt, moduleName, genModel, accDFModule) + ";");
		}

		for (GenerateVoucher instance : interfaces) {
			String sql = instance.beforeGenT(beId, moduleName, entity, accDFModule);
			if (!StringLib.isEmpty(sql)) {
				genVoucherSql.add(sql);
			}
		}

		// With sumAcc on a final voucher, the rule's rows go to the detail table and are summed
		// into the line table by getInsertSqlforGroup further down.
		String tableName = getAccTable(genModel, accDFModule);
		if (genModel && sumAcc) {
			tableName = getDetailAccTable(genModel, accDFModule);
		}
		// getInsertSqlforAcc first deletes this transaction's old rows in the target table, then
		// inserts the footer values if there are any.
		genVoucherSql.add(getInsertSqlforAcc(beId, tranId, moduleName,
				tableName, genModel, accDFModule, retObj));

		// Source-link SQL (delete, then insert) runs after the lines. getFooterSql produces it for
		// accDF and accDFE only.
		if (!StringLib.isEmpty(sourceSql)) {
			genVoucherSql.add(sourceSql + ";");
		}
		if (!StringLib.isEmpty(refSourceSql)) {
			genVoucherSql.add(refSourceSql + ";");
		}

		if (genModel && sumAcc) {
			// tranJlId is 0 and needRemoveOld is true: the transaction's old summarized lines are
			// deleted, then the detail rows are grouped per header. With no ids list, hId comes
			// from the detail rows.
			genVoucherSql.add(getInsertSqlforGroup(beId, tranId, moduleName,
					Long.valueOf(0), true, accDFModule, sumAcc, genModel, null, null, null, voucherId) + ";");
		}

		// 同步凭证的访问权限
		if (genModel) {
			// Copies the transaction's access flags and its black and white lists onto the voucher
			// at @ID.
			genVoucherSql.add(getAccessRightSql(tranId, entity.getMainTableName(), accDFModule));
		}

		for (GenerateVoucher instance : interfaces) {
			// Each plug-in gets two afterGenerateVoucher calls. The first receives a stock flag;
			// the second receives the accDFModule and, in otherParam, the header table, which is
			// null only when the transaction's own header was used.
			String sql = instance.afterGenerateVoucher(beId, moduleName, entity, accDFModule.equals("accDFS") ,
					voucherId, genModel, removeOld);
			if (!StringLib.isEmpty(sql)) {
				genVoucherSql.add(sql);
			}
			Map<String, Object> otherParam = new HashMap<>();
			otherParam.put("maint", maint);
			sql = instance.afterGenerateVoucher(beId, moduleName, entity, accDFModule ,
					voucherId, genModel, removeOld, otherParam);
			if (!StringLib.isEmpty(sql)) {
				genVoucherSql.add(sql);
			}
		}

		if (genModel) {
			for (GenerateVoucher instance : interfaces) {
				String sql =  instance.afterGenerateInstanceVoucher(beId, moduleName, entity, accDFModule);
				if (!StringLib.isEmpty(sql)) {
					genVoucherSql.add(sql);
				}
			}
		}

		return genVoucherSql;
	}

	@Deprecated
	public static String getAccessRightSql(long tranId, String mainTableName) {
		return getAccessRightSql(tranId, mainTableName, "accDF");
	}

	// Three statement groups copy the transaction's useAccess flags and its _black and _white role
	// and user lists onto the voucher header at @ID. The lists are deleted and re-inserted, so the
	// voucher ends up with exactly the transaction's entries. @ID must already hold the voucher
	// header's id.
	public static String getAccessRightSql(long tranId, String mainTableName, String accDFModule) {
		StringBuilder sb = new StringBuilder();
		String maintName = getMainTableName(true, accDFModule);
		// A. 移除/更新 jlAccessRight属性
		sb.append(" update " + maintName + " a, " + mainTableName + " b");
		sb.append(" set a.useAccess = b.useAccess, a.useAccessBl = b.useAccessBl, a.useAccessWl = b.useAccessWl");
		sb.append(" where a.id = @ID and b.id = " + tranId);
		sb.append(";");

		// B. 移除/添加 jlAccessRight黑名单
		sb.append("delete from " + maintName + "_black where hId = @ID;");
		sb.append("insert into " + maintName + "_black(hId, roleId, iRev, userId)");
		sb.append(" select @ID, roleId, iRev, userId");
		sb.append(" from " + mainTableName + "_black");
		sb.append(" where hId = " + tranId);
		sb.append(";");

		// C. 移除/添加 jlAccessRight白名单
		sb.append("delete from " + maintName + "_white where hId = @ID;");
		sb.append("insert into " + maintName + "_white(hId, roleId, iRev, userId)");
		sb.append(" select @ID, roleId, iRev, userId");
		sb.append(" from " + mainTableName + "_white");
		sb.append(" where hId = " + tranId);
		sb.append(";");

		return sb.toString();
	}

	// Returns the next revision string for the company's jl version setting, or "1" when no
	// setting exists.
	public static String getRev(Long beId) {
		SqlTable verTable = CawDs.getResult("select sequenceType from versionsetting where beId = " + beId
				+ " and moduleType = 'jl'");
		if (verTable != null && verTable.size() > 0) {
			return VersionType.getNextSequence("", verTable.getString(1, "sequenceType"));
		}
		return "1";
	}

	@Deprecated
	public static String checkCodeUsed(Long beId, String chkCode, String tranType, Long tranId) {
		return checkCodeUsed(beId, chkCode, tranType, tranId, "accDF");
	}

	// Returns the module of another voucher already using chkCode, or an empty string when none
	// does. The duplicate query itself comes from FinanceUtil.
	public static String checkCodeUsed(Long beId, String chkCode, String tranType, Long tranId, String accDFModule) {
		SqlTable chkTable = CawDs
				.getResult(FinanceUtil.getCheckDupCodeSql(beId, chkCode, tranType, tranId, accDFModule));
		if (chkTable != null && chkTable.size() > 0) {
			return chkTable.getValueStr(1, "ce01Module");
		}
		return "";
	}

	// Returns the start of a header INSERT ending in "values"; the caller appends a row from
	// getMaintSql, whose value order must match this column list. accDFModule is listed only for
	// the temporary table. needRemoveOld first queues a delete of this transaction's headers found
	// by module, transaction and company.
	private static String getInsertSqlforMainTable(Long beId, Long tranId, String tranType, boolean needRemoveOld,
			boolean genModel, String accDFModule) {
		String mainTableName = getMainTableName(genModel, accDFModule);
		StringBuilder sb = new StringBuilder();
		if (needRemoveOld) {
			String sql = "select id from " + mainTableName + " where ce01Module = '" + tranType + "' and sTranId ="
					+ tranId + " and beId =" + beId + ";";
			SqlTable chkTable = CawDs.getResult(sql);
			if (chkTable != null && chkTable.size() > 0) {
				sb.append(removeOldData(chkTable, mainTableName));
			}
		}
		sb.append("insert into " + mainTableName + "(");
		sb.append("beId, accdfId, sTranId, tDate, lastModifyUid, createUid, status, statusModifyDate, lastApproveUid, batchGen");
		sb.append(", code, docTypeId, ce01Module, cnDeptId, staffId, virDeptId, curId, rate, postStatus, postDate, postUid");
		if (!genModel) {
			sb.append(", accDFModule");
		}
		sb.append(", expired, expiredDate, expiredUid, monthlyPeriodId, weeklyPeriodId, rev, iRev, batchNo, isStock,attachmentCount,slmId,bankSlipNo, cpDate) values");
		return sb.toString();
	}

	// Same shape for the remark table. getRemtSql supplies the matching row of hId from @ID, iRev,
	// remarks and i18nField.
	private static String getInsertSqlforRemTable(Long beId, Long tranId, String tranType, boolean needRemoveOld,
			boolean genModel, String accDFModule) {
		String remTableName = getRemTableName(genModel, accDFModule);
		String mainTableName = getMainTableName(genModel, accDFModule);
		StringBuilder sb = new StringBuilder();
		if (needRemoveOld) {
			String sql = "select a.id from " + remTableName + " a, " + mainTableName
					+ " b where a.hId = b.id and b.ce01Module = '" + tranType + "' and b.sTranId =" + tranId
					+ " and b.beId =" + beId + ";";
			SqlTable chkTable = CawDs.getResult(sql);
			if (chkTable != null && chkTable.size() > 0) {
				sb.append(removeOldData(chkTable, remTableName));
			}
		}
		sb.append("insert into " + remTableName + "(hId, iRev, remarks, i18nField) values");
		return sb.toString();
	}

	// Copies temporary headers into the final table with INSERT ... SELECT, then sets @ID to
	// last_insert_id(). Stock vouchers are marked posted by their last modifier at their
	// last-modify time; others are left unposted with the empty post date and uid 0.
	private static String getInsertSqlforMainTable(boolean isStock, long beId, long tranId, String tranType,
			long tranJlId, String accDFModule) {

		String mainTableName = getMainTableName(true, accDFModule);

		StringBuilder sb = new StringBuilder();
		sb.append("insert into " + mainTableName + "(");
		sb.append("beId, accdfId, sTranId, tDate, lastModifyUid, createUid, status, statusModifyDate, lastApproveUid, batchGen, isStock");
		sb.append(", code, docTypeId, ce01Module, cnDeptId, staffId, virDeptId, curId, rate, postStatus, postDate, postUid");
		sb.append(", expired, expiredDate, expiredUid, monthlyPeriodId, weeklyPeriodId, rev, iRev, attachmentCount, batchNo, bankSlipNo, slmId, cpDate)");

		sb.append(" select beId, accdfId, sTranId, tDate, lastModifyUid, createUid, status, statusModifyDate, lastApproveUid, batchGen,");
		sb.append(isStock ? 1 : 0);
		sb.append(", code, docTypeId, ce01Module, cnDeptId, staffId, virDeptId, curId, rate,");
		sb.append(isStock ? ("'P', lastModifyDate, lastModifyUid") : ("'U', '1900-01-01', 0"));
		sb.append(", expired, expiredDate, expiredUid, monthlyPeriodId, weeklyPeriodId, rev, iRev, attachmentCount, batchNo, bankSlipNo, slmId, cpDate");
		sb.append(" from " + getTempMainTable(accDFModule));
		sb.append(" where beId = " + beId);
		sb.append(" and sTranId = " + tranId);
		sb.append(" and ce01Module = '" + tranType + "'");
		sb.append(" and accDFModule = '" + accDFModule + "'");
		if (tranJlId > 0) {
			sb.append(" and id = " + tranJlId);
		}
		sb.append(";");
		sb.append("set @ID = last_insert_id()");

		return sb.toString();
	}

	// Copies the remark rows of the same temporary headers, attaching them to @ID; it must run
	// after the header copy.
	private static String getInsertSqlforRemTable(long beId, long tranId, String tranType, long tranJlId,
			String accDFModule) {

		String remTableName = getRemTableName(true, accDFModule);
		StringBuilder sb = new StringBuilder();
		sb.append("insert into " + remTableName + "(");
		sb.append("hId, iRev, remarks, i18nField)");
		sb.append(" select @ID, a.iRev, a.remarks, a.i18nField");
		sb.append(" from " + getTempRemTable(accDFModule) + " a, " + getTempMainTable(accDFModule) + " b");
		sb.append(" where a.hId = b.id");
		sb.append(" and b.beId = " + beId);
		sb.append(" and b.sTranId = " + tranId);
		sb.append(" and b.ce01Module = '" + tranType + "'");
		sb.append(" and b.accDFModule = '" + accDFModule + "'");
		if (tranJlId > 0) {
			sb.append(" and b.id = " + tranJlId);
		}
		sb.append(";");
		return sb.toString();
	}

	// mainId 0 means a header was just inserted; otherwise it names the header to reuse. For
	// example, 57 gives "set @ID = 57".
	private static String getSqlforMaintIdPara(Long mainId) {
		if (mainId != 0) {
			return "set @ID = " + mainId;
		}
		return "set @ID = last_insert_id()";
	}

	// Deletes this transaction's existing rows in tableName. Then, when footer values exist, it
	// inserts them with the fixed columns followed by every mapping field, in the order
	// getFooterSql writes the values.
	private static String getInsertSqlforAcc(Long beId, Long tranId, String tranType, String tableName,
			boolean genModel, String accDFModule, Object footerValuesSql) {
		StringBuilder sb = new StringBuilder();
		sb.append(removeAccData(beId, tranId, tranType, tableName, accDFModule));
		if (!StringLib.isEmpty(ConvertLib.toString(footerValuesSql))) {
			sb.append("insert into " + tableName + "(");
			sb.append("hId, itemNo, beId, tDate, ce01Module, sTranId, amt, domAmt, c_d, curId, rate, accId, accDesc, particular, sourceMappingKey, sourceTableKey, isAdj");
			if (!genModel) {
				sb.append(", accDFModule");
			}
			for (String fieldName : MappingHandlerLib.getMappingField()) {
				sb.append("," + fieldName);
			}
			sb.append(") values ");
			sb.append(footerValuesSql + ";");
		}
		return sb.toString();
	}

	// Selects the ids of this transaction's rows in tableName and turns them into one DELETE, or
	// an empty string when there are none. Only the temporary line table is narrowed by
	// accDFModule.
	private static String removeAccData(Long beId, Long tranId, String tranType, String tableName,
			String accDFModule) {
		String sql = "";
		StringBuilder sb = new StringBuilder();
		sb.append("select id from " + tableName);
		sb.append(" where ce01Module = '" + tranType + "' ");
		sb.append(" and sTranId =" + tranId);
		sb.append(" and beId =" + beId);
		if (tableName.equals(getAccTable(false, accDFModule))) {
			sb.append(" and accDFModule = '" + accDFModule + "' ");
		}

		SqlTable chkTable = CawDs.getResult(sb.toString());
		if (chkTable != null && chkTable.size() > 0) {
			sql = removeOldData(chkTable, tableName);
		}
		return sql;
	}
	
    // Builds a DELETE for the final lines of the transaction's vouchers, limited to one header
    // when tranJlId is non-zero. Returns an empty string when there are none.
    private static String removeVoucherData(String tranType, long tranId, long tranJlId, long beId,
                                            String accDFModule) {
        StringBuilder sb = new StringBuilder();
        String maintName = getMainTableName(true, accDFModule);
        String tName = getAccTable(true, accDFModule);
        if (tranJlId == 0)
            sb.append("select a.id from " + tName + " a, " + maintName + " b where a.hId = b.id and b.ce01Module = '"
                    + tranType + "' and b.sTranId =" + tranId + " and b.beId =" + beId + " ;");
        else
            sb.append("select a.id from " + tName + " a, " + maintName + " b where a.hId = b.id and b.ce01Module = '"
                    + tranType + "' and b.sTranId =" + tranId + " and b.id = " + tranJlId + " and b.beId =" + beId
                    + " ;");
        String sql = "";
        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            sql = removeOldData(chkTable, tName);
        }
        return sql;
    }

	// Builds an INSERT ... SELECT that aggregates voucher lines from the detail or temporary line
	// table into the final line table. Rows are grouped by company, date, module, currency, rate,
	// account, iRev and the non-string mapping fields; string fields are concatenated or take the
	// maximum. Item numbers are rebuilt with the @rowno counter. With an ids list, lines of many
	// transactions go under @ID; without one, each source header keeps its own hId.
	private static String getInsertSqlforGroup(Long beId, Long tranId, String tranType, Long tranJlId,
			boolean needRemoveOld, String accDFModule, boolean sumAcc, boolean genModel, List<Long> ids,
			List<Long> jlIds, Date sumDate, long accdfId) {

		String tName = getAccTable(true, accDFModule);
		String maintName = getMainTableName(true, accDFModule);
		DdTable t = CawGlobal.getDDTable(tName);
		String accTableName = getDetailAccTable(genModel, accDFModule);

		StringBuilder sb = new StringBuilder();
		// Stock vouchers skip the delete of old final lines.
		if (needRemoveOld && !accDFModule.equals("accDFS")) {
			sb.append(removeVoucherData(tranType, tranId, tranJlId, beId, accDFModule));
		}

		String groupFieldList = "";
		 
		List<String> excludeSumFields = ListLib.newList();
		
		String descSumMethod = "all";

		boolean needUpdateBuildinAIFieldFromHead = false;
		
		// Only when summing under a known rule: its sumMethod may drop AI fields from grouping,
		// and its descSumMethod decides how descriptions merge.
		if (sumAcc && accdfId > 0) {
			
			SqlTable mainaccdf = getVoucherRuleMainTable(accdfId);
			String sumMethod = mainaccdf.getValueStr(1, "sumMethod");
			excludeSumFields = getSumMethodExcludeFields(sumMethod);
			descSumMethod = mainaccdf.getValueStr(1, "descSumMethod");
			
			if (sumMethod.equals("excludeAiCode")) {
				needUpdateBuildinAIFieldFromHead = true;
			}
		}
		
		// sumDrCr is fixed to true, so both directions of an account net into one line. For
		// example, c_d 1 lines of 100 and c_d -1 lines of 30 give one c_d 1 line of 70. A net of
		// zero comes out as c_d -1 with amount 0.
		boolean sumDrCr = true;

		StringBuilder selectFields = new StringBuilder();
		sb.append("insert into " + tName + "(");
		sb.append("itemNo, hId, beId, tDate, postStatus, ce01Module, amt, domAmt, c_d, curId, rate, accId, accDesc, particular, sourceMappingKey, sourceTableKey, isAdj, iRev");
		selectFields.append("a.hId, a.beId, a.tDate, a.postStatus, a.ce01Module, a.amt, a.domAmt, a.c_d, a.curId, a.rate, a.accId, a.accDesc, a.particular, a.sourceMappingKey, a.sourceTableKey, a.isAdj, a.iRev");
		for (String fieldName : MappingHandlerLib.getMappingField()) {
			// With sumDate the period fields are not copied from the lines; they are added after
			// the loop from the summary date's periods.
			if (sumDate != null && MacUtil.isIn(fieldName, new String[]{"monthlyPeriodId", "weeklyPeriodId"})) {
				continue;
			}
			
			// Fields excluded by sumMethod are left out of the column list and the select.
			if (excludeSumFields.contains(fieldName)) {
				continue;
			}
			
			sb.append("," + fieldName);
			selectFields.append(",a." + fieldName);
		}
		if (sumDate != null) {
			sb.append(", monthlyPeriodId, weeklyPeriodId");
			selectFields.append(", a.monthlyPeriodId, a.weeklyPeriodId");
		}
		sb.append(", sTranId, cpDate");
		selectFields.append(", a.sTranId, a.cpDate");
		sb.append(") ");

		// @ROWNO counts the selected rows into itemNo; the joined (select @rowno:=0) b resets it
		// for each statement.
		sb.append(" select fn_lpad(6, (@rowno:=@rowno + 1), ' ') as itemNo, " + selectFields.toString() + " from (");
		sb.append(" select c.`code` as accCode,");
		if (ids != null && ids.size() > 0) {
			sb.append(" @ID as hId, ");
		} else {
			sb.append(" a.hId, ");
		}
		sb.append(" a.beId");
		if (sumDate == null) {
			sb.append(", a.tDate");
		} else {
			// All lines of the group take the summary date.
			sb.append(", '" + DateLib.dateToString(sumDate) + "' as tDate");
		}

		// Stock lines are written posted, all others unposted.
		sb.append("," + ("accDFS".equals(accDFModule) ? "'P'" : "'U'") + " as postStatus");
		sb.append(", a.ce01Module");

		if (sumDrCr) {
			sb.append(", abs(sum(a.amt * a.c_d)) as amt, abs(sum(a.domAmt * a.c_d)) as domAmt, if(sum(a.domAmt * a.c_d) > 0, 1, -1) as c_d");
		} else {
			sb.append(", sum(a.amt) as amt, sum(a.domAmt) as domAmt, a.c_d");
		}

		sb.append(", a.curId, a.rate, a.accId,");
		// firstRow selects the description columns without aggregating them. Otherwise
		// descriptions are joined with spaces and cut to 100 characters, and particulars are
		// joined without a cut.
		if (descSumMethod.equals("firstRow")) {
			//只寫第一行
			sb.append(" a.accDesc, a.particular, a.sourceMappingKey, a.sourceTableKey, a.isAdj, a.iRev ");
		} else {
			sb.append(" substring(group_concat(a.accDesc separator ' '), 1, 100) as accDesc, group_concat(a.particular separator ' ') as particular, a.sourceMappingKey, a.sourceTableKey, a.isAdj, a.iRev ");
		}

		for (String fieldName : MappingHandlerLib.getMappingField()) {
			if (sumDate != null && MacUtil.isIn(fieldName, new String[]{"monthlyPeriodId", "weeklyPeriodId"})) {
				continue;
			}
			// A string mapping field with an options pattern takes the maximum value; other
			// strings are concatenated, cut to the column length when it is positive. Non-string
			// fields not excluded are selected and added to the grouping.
			DdColumn tCol = t.getColumn().get(fieldName);
			if (tCol.getJavaType().equals(String.class)) {
				String pattern = tCol.getDefPattern();
				if (!StringLib.isEmpty(pattern)
						&& CawGlobal.getPattern(pattern) instanceof OptionsPattern) {
					sb.append(", max(a." + fieldName + ") as " + fieldName);
				} else {
					int length = tCol.getLength();
					if (length > 0) {
						sb.append(", substring(group_concat(a." + fieldName + " separator ' '), 1, " + length + ") as "
								+ fieldName);
					} else {
						sb.append(", group_concat(a." + fieldName + " separator ' ') as " + fieldName);
					}
				}
			} else {
				if (!excludeSumFields.contains(fieldName)) {
					sb.append(",a." + fieldName);
					groupFieldList += ",a." + fieldName;
				}
			}
		}
		if (sumDate != null) {
			// When no period exists for the summary date, 0 is written for both periods instead of
			// failing.
			Object retAccPrd = getAccPrd(beId, sumDate);
			if (retAccPrd instanceof CheckMsg) {
				sb.append(", 0 as monthlyPeriodId, 0 as weeklyPeriodId");
			} else {
				AccPrd accPrd = (AccPrd) retAccPrd;
				sb.append(", " + accPrd.getMonthlyPeriodId() + " as monthlyPeriodId, " + accPrd.getWeeklyPeriodId()
						+ " as weeklyPeriodId");
			}
		}
		// cpDate comes from the header of each source line, read by a subquery against the header
		// table of the same set.
		sb.append(", a.sTranId, (select v.cpDate from " + getMainTableName(genModel, accDFModule) + " v where v.id = a.hId) as cpDate");
		sb.append(" from " + accTableName + " a, chacc c");
		sb.append(" where a.accId = c.id and a.ce01Module = '" + tranType + "'  and a.beId =" + beId);

		// Only the temporary line table carries accDFModule.
		if ("actempvoucheracc".equals(accTableName)) {
			sb.append(" and a.accDFModule = '" + accDFModule + "'");
		}

		if (ids != null && ids.size() > 0) {
			sb.append(" and a.sTranId in (");
			int count = 1;
			for (Long id : ids) {
				sb.append(id);
				if (count < ids.size()) {
					sb.append(",");
					count++;
				}
			}
			sb.append(" )");
			
			// Non-stock batches are also narrowed to the given temporary headers.
			if (!accDFModule.equals("accDFS") && jlIds != null && jlIds.size() > 0) {
				sb.append(" and a.hId in (");
				int jlCount = 1;
				for (Long id : jlIds) {
					sb.append(id);
					if (jlCount < jlIds.size()) {
						sb.append(",");
						jlCount++;
					}
				}
				sb.append(" )");
			}
			
		} else {
			// For a single transaction the lines are optionally narrowed to one header.
			sb.append(" and a.sTranId =" + tranId + (tranJlId == 0 ? "" : (" and a.hId = " + tranJlId)));

		}
		sb.append(" group by ");
		// Without an ids list, grouping keeps each source header apart.
		if (ids == null || ids.size() == 0) {
			sb.append(" a.hId, ");
		}
		sb.append("  a.beId");
		if (sumDate == null) {
			sb.append(", a.tDate");
		}
		if (sumDrCr) {
			sb.append(", a.ce01Module, a.curId, a.rate, a.accId, a.iRev");
		} else {
			sb.append(", a.ce01Module, a.c_d, a.curId, a.rate, a.accId, a.isAdj, a.iRev");
		}

		sb.append(groupFieldList);
		// each line keeps its document, in a batch too
		sb.append(", a.sTranId" + (ids != null || tranJlId == 0 ? "" : ", a.hId"));
		// Without sumAcc each source line stays its own group through hId and itemNo, so lines are
		// copied rather than merged.
		if (!sumAcc) {
			sb.append(", a.hId, a.itemNo");
		}
		sb.append(") a, (select @rowno:=0) b");
		// Summed lines are ordered by direction, then by account code.
		if (sumAcc) {
			sb.append(" order by a.c_d, a.accCode");
		}
		
		// For excludeAiCode, after the insert the staff, department and virtual department fields
		// of the new lines are filled from the header where the line holds 0.
		if (needUpdateBuildinAIFieldFromHead) {
			sb.append(" ; ");
			sb.append(" update " + tName + " a, " + maintName + " b ");
			sb.append(" set a.staffId = if(a.staffId = 0, b.staffId, a.staffId) ");
			sb.append(" , a.cnDeptId = if(a.cnDeptId = 0, b.cnDeptId, a.cnDeptId) ");
			sb.append(" , a.virDeptId = if(a.virDeptId = 0, b.virDeptId, a.virDeptId) ");
			sb.append(" where a.hId = b.id and b.id = @ID; ");
		}
		
		return sb.toString();
	}

	@Deprecated
	public static String getUpdateSumJLSql(long beId, String moduleName, List<Long> ids, List<Long> jlIds,
			boolean isStock) {

		String accDFModule = getAccDFModule(isStock);

		return getUpdateSumJLSql(beId, moduleName, ids, jlIds, accDFModule);

	}

	// Links the temporary headers of the given transactions to the voucher at @ID and bumps their
	// irev. jlIds narrows this to those headers, skipping zeros. For example, jlIds 0, 8 and 9
	// give "and id in (8,9)", while a list of zeros only links every temporary header of the
	// transactions.
	public static String getUpdateSumJLSql(long beId, String moduleName, List<Long> ids, List<Long> jlIds,
			String accDFModule) {
		StringBuilder sb = new StringBuilder();
		sb.append(" update " + getTempMainTable(accDFModule));
		sb.append(" set sumJLId = @ID , irev = irev + 1");
		// a stock voucher is made posted (getInsertSqlforMainTable, getInsertSqlforGroup): its temporary voucher
		// is marked so too, as acPostUnpost's posting marks it (generatePostingVoucher)
		if ("accDFS".equals(accDFModule)) {
			sb.append(", postStatus = 'P', postDate = lastModifyDate, postUid = lastModifyUid");
		}
		sb.append(" where beId = " + beId);
		sb.append(" and ce01Module = '" + moduleName + "'");
		sb.append(" and accDFModule = '" + accDFModule + "'");

		sb.append(" and sTranId in (");
		int count = 1;
		for (Long id : ids) {
			sb.append(id);
			if (count < ids.size()) {
				sb.append(",");
				count++;
			}
		}
		sb.append(" )");
		
		if (jlIds != null && jlIds.size() > 0) {
			String tempIds = "";
			for (long jlId : jlIds) {
				
				if (jlId == 0)
					continue;
				
				if (!StringLib.isEmpty(tempIds))
					tempIds += "," ;
				tempIds += jlId;
			}
			
			if (!StringLib.isEmpty(tempIds)) {
				sb.append(" and id in (");
				sb.append(tempIds);
				sb.append(" )");
			}
		}

		return sb.toString();
	}

	// Returns the first failing plug-in message, or the last plug-in's result when none fails.
	@Deprecated
	public static CheckMsg beforePostVoucher(long beId, SqlTable voucherList) {
		CheckMsg msg = null;
		List<GenerateVoucher> interfaces = MacUtil
				.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
		for (GenerateVoucher instance : interfaces) {
			msg = instance.beforePostVoucher(beId, voucherList);
			if (msg != null && !msg.isPass()) {
				return msg;
			}
		}
		return msg;
	}
	
    // Same rule as the deprecated form, with the journal source passed to each plug-in.
    public static CheckMsg beforePostVoucher(long beId, SqlTable voucherList, String jlDataSource) {
        CheckMsg msg = null;
        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance(
                "com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
        for (GenerateVoucher instance : interfaces) {
            msg = instance.beforePostVoucher(beId, voucherList, jlDataSource);
            if (msg != null && !msg.isPass()) {
                return msg;
            }
        }
        return msg;
    }

	@Deprecated
	public static CheckMsg beforeUnpostingVoucher(long beId, SqlTable voucherList) {
		CheckMsg msg = null;
		List<GenerateVoucher> interfaces = MacUtil
				.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
		for (GenerateVoucher instance : interfaces) {
			msg = instance.beforeUnpostingVoucher(beId, voucherList);
			if (msg != null && !msg.isPass()) {
				return msg;
			}
		}
		return msg;
	}

    // Same rule as the deprecated form, with the journal source passed to each plug-in.
    public static CheckMsg beforeUnpostingVoucher(long beId, SqlTable voucherList, String jlDataSource) {
        CheckMsg msg = null;
        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
        for(GenerateVoucher instance : interfaces) {
            msg = instance.beforeUnpostingVoucher(beId, voucherList, jlDataSource);
            if(msg != null && !msg.isPass()) {
                return msg;
            }
        }
        return msg;
    }

    public static Object generateUnpostingVoucher(long beId, long jlId, String moduleName) {
        return generateUnpostingVoucher(beId, jlId, moduleName, "jl");
    }

    // Returns the UPDATE statements that mark one voucher (header id jlId) unposted: its lines,
    // and its header with irev bumped and the post date and uid reset. For jl and extjl it also
    // covers the temporary vouchers summarized into it and their lines; for jl, the reversal
    // vouchers of the same transaction. jlDataSource picks the table set: jl, extjl or acBudget.
    // Returns null when the module is unknown or not company-bound.
    public static Object generateUnpostingVoucher(long beId, long jlId, String moduleName, String jlDataSource) {
        CheckMsg msg = null;
        List<String> genVoucherSql = new ArrayList<>();
        Module module = CawGlobal.getModule(moduleName);
        if (module != null && module.isUseBe()) {
            String maintName = "maint";
            String tName = "t";
            String accDFModule = "accDF";
            if (jlDataSource.equals("extjl")) {
                maintName = "extmaint";
                tName = "extt";
                accDFModule = "accDFE";
            } else if (jlDataSource.equals("acBudget")) {
                maintName = "acmainbudt";
                tName = "acbudt";
                accDFModule = "";
            }

            StringBuffer sb1 = new StringBuffer();
            sb1.append(" update " + tName + " as a");
            sb1.append(" set a.postStatus = 'U'");
            sb1.append(" where a.beId = " + beId);
            sb1.append(" and a.ce01Module = '" + moduleName + "'");
            sb1.append(" and a.hId = " + jlId + ";");
            genVoucherSql.add(sb1.toString());

            StringBuffer sb2 = new StringBuffer();
            sb2.append(" update " + maintName + " as a");
            sb2.append(" set a.postStatus = 'U', a.irev = a.irev + 1, a.postDate='19000101', a.postUid=0");
            sb2.append(" where a.beId = " + beId);
            sb2.append(" and a.ce01Module = '" + moduleName + "'");
            sb2.append(" and a.id = " + jlId + ";");
            genVoucherSql.add(sb2.toString());

            // Only journal sources have temporary vouchers to unpost. The same actempvoucher
            // tables serve both sources, told apart by accDFModule.
            if (MacUtil.isIn(jlDataSource, new String[]{"jl", "extjl"}) ) {
                StringBuffer sb3 = new StringBuffer();
                sb3.append(" update " + maintName + " a, actempvoucher b");
                sb3.append(" set b.postStatus = 'U', b.irev = b.irev + 1, b.postDate='19000101', b.postUid=0");
                sb3.append(" where a.beId = " + beId);
                sb3.append(" and a.id = b.sumJlId ");
                sb3.append(" and b.accDFModule = '" + accDFModule + "' ");
                sb3.append(" and a.ce01Module = '" + moduleName + "'");
                sb3.append(" and a.id = " + jlId + ";");
                genVoucherSql.add(sb3.toString());

                StringBuffer sb4 = new StringBuffer();
                sb4.append(" update " + maintName + " a, actempvoucher b, actempvoucheracc c");
                sb4.append(" set c.postStatus = 'U'");
                sb4.append(" where a.beId = " + beId);
                sb4.append(" and a.id = b.sumJlId and b.id = c.hId");
                sb4.append(" and b.accDFModule = '" + accDFModule + "' ");
                sb4.append(" and a.ce01Module = '" + moduleName + "'");
                sb4.append(" and a.id = " + jlId + ";");
                genVoucherSql.add(sb4.toString());

            }

            //Reverse maint/t need to set to Unposted too
            if (MacUtil.isIn(jlDataSource, new String[]{"jl"}) ) {
                StringBuffer sb5 = new StringBuffer();
                sb5.append(" update maint a, maint b");
                sb5.append(" set a.postStatus = 'U', a.irev = a.irev + 1, a.postDate='19000101', a.postUid=0 ");
                sb5.append(" where a.beId = " + beId );
                sb5.append(" and a.ce01Module = " + "'" + moduleName + "'");
                sb5.append(" and a.reverse = 1 ");
                // For the jl module itself a reversal's sTranId holds the voucher id; for other
                // modules both share the transaction's sTranId.
                if ("jl".equals(moduleName)) {
                    sb5.append(" and a.sTranId = b.id ");
                } else {
                    sb5.append(" and a.sTranId = b.sTranId ");
                }
                sb5.append(" and b.beId = " + beId);
                sb5.append(" and b.ce01Module = " + "'" + moduleName + "'");
                sb5.append(" and b.id = " + jlId + ";");
                genVoucherSql.add(sb5.toString());

                StringBuffer sb6 = new StringBuffer();
                sb6.append(" update t a, maint b");
                sb6.append(" set a.postStatus = 'U'");
                sb6.append(" where a.beId = " + beId );
                sb6.append(" and a.ce01Module = " + "'" + moduleName + "'");
                sb6.append(" and a.reverse = 1 ");
                if ("jl".equals(moduleName)) {
                    sb6.append(" and a.sTranId = b.id ");
                } else {
                    sb6.append(" and a.sTranId = b.sTranId ");
                }
                sb6.append(" and b.beId = " + beId);
                sb6.append(" and b.ce01Module = " + "'" + moduleName + "'");
                sb6.append(" and b.id = " + jlId + ";");
                genVoucherSql.add(sb6.toString());
            }
            return genVoucherSql;
        }
        return msg;
    }

    public static List<String> generatePostingVoucher(long beId, long sTranId, String moduleName) {
        return generatePostingVoucher(beId, sTranId, moduleName, "");
    }

    // Defaults to the journal table set.
    public static List<String> generatePostingVoucher(long beId, long sTranId, String moduleName, String jlIds) {
        return generatePostingVoucher(beId, sTranId, moduleName, jlIds, "jl");
    }

    //if use jlIds filter Main, please notice that beId , sTranId(sum id) must contain.
    public static List<String> generatePostingVoucher(long beId, long sTranId, String moduleName, String jlIds, String jlDataSource) {
        String maintName = "maint";
        String tName = "t";
        String accDFModule = "accDF";
        if (jlDataSource.equals("extjl")) {
            maintName = "extmaint";
            tName = "extt";
            accDFModule = "accDFE";
        } else if (jlDataSource.equals("acBudget")) {
            maintName = "acmainbudt";
            tName = "acbudt";
            accDFModule = "";
        }

        String mids = "";
        StringBuilder msql = new StringBuilder();
        msql.append(" select a.id");
        msql.append(" from " + maintName + " a");
        msql.append(" where a.beId = " + beId);
        msql.append(" and a.ce01Module = " + "'" + getUpdateString(moduleName) + "'");
        if (jlDataSource.equals(moduleName)) {
            msql.append(" and a.id = " + sTranId);
        } else {
            msql.append(" and a.sTranId = " + sTranId);
            if (!StringLib.isEmpty(jlIds)) {
                msql.append(" and a.id in (" + toIdList(jlIds) + ")");
            }
        }
        SqlTable mTable = CawDs.getResult(msql.toString());
        if (mTable != null && mTable.size() > 0) {
            // SqlTable iterates row numbers; the ids are joined with commas, for example 3 and 8
            // give "3,8".
            for (Iterator iterator = mTable.iterator(); iterator.hasNext();) {
                int rec = (Integer) iterator.next();
                if (!StringLib.isEmpty(mids)) {
                    mids += ",";
                }
                mids += mTable.getValueStr(rec, "id");
            }
        }

        List<String> genVoucherSql = new ArrayList<>();
        if (!StringLib.isEmpty(mids)) {
            StringBuffer sb1 = new StringBuffer();
            sb1.append(" update " + maintName + " a");
            sb1.append(" set a.postStatus = 'P', a.irev = a.irev + 1, a.postDate=now(), a.postUid=" + CawContext.getUser().getUid());
            sb1.append(" where a.id in (" + mids + ")");
            genVoucherSql.add(sb1.toString() + ";");

            StringBuffer sb2 = new StringBuffer();
            sb2.append(" update " + tName + " a");
            sb2.append(" set a.postStatus = 'P'");
            sb2.append(" where a.hId in (" + mids + ")");
            genVoucherSql.add(sb2.toString() + ";");

            if (MacUtil.isIn(jlDataSource,  new String[]{"jl", "extjl"}) ) {
                StringBuffer sb3 = new StringBuffer();
                sb3.append(" update actempvoucher b");
                sb3.append(" set b.postStatus = 'P', b.irev = b.irev + 1, b.postDate=now(), b.postUid=" + CawContext.getUser().getUid());
                sb3.append(" where b.accDFModule = '" + accDFModule + "' ");
                sb3.append(" and b.sumJlId in (" + mids + ")");
                sb3.append(" and b.beId = " + beId);
                genVoucherSql.add(sb3.toString() + ";");

                StringBuffer sb4 = new StringBuffer();
                sb4.append(" update actempvoucher b, actempvoucheracc c");
                sb4.append(" set c.postStatus = 'P'");
                sb4.append(" where b.id = c.hId");
                sb4.append(" and b.accDFModule = '" + accDFModule + "' ");
                sb4.append(" and b.sumJlId in (" + mids + ")");
                sb4.append(" and b.beId = " + beId );
                genVoucherSql.add(sb4.toString() + ";");
            }

            // Reversal headers are found by sTranId, so for the jl module they are found through
            // the voucher id that was passed in.
            if (MacUtil.isIn(jlDataSource, new String[]{"jl"}) && ( "jl".equals(moduleName) || !StringLib.isEmpty(jlIds))) {

                mids = "";
                msql = new StringBuilder();
                msql.append(" select a.id");
                msql.append(" from " + maintName + " a");
                msql.append(" where a.beId = " + beId);
                msql.append(" and a.ce01Module = " + "'" + getUpdateString(moduleName) + "'");
                msql.append(" and a.reverse = 1 ");
                msql.append(" and a.sTranId = " + sTranId);
                mTable = CawDs.getResult(msql.toString());
                if (mTable != null && mTable.size() > 0) {
                    for (Iterator iterator = mTable.iterator(); iterator.hasNext();) {
                        int rec = (Integer) iterator.next();
                        if (!StringLib.isEmpty(mids)) {
                            mids += ",";
                        }
                        mids += mTable.getValueStr(rec, "id");
                    }
                }
                if (!StringLib.isEmpty(mids)) {
                    StringBuffer sb5 = new StringBuffer();
                    sb5.append(" update maint a");
                    sb5.append(" set a.postStatus = 'P', a.irev = a.irev + 1, a.postDate=now(), a.postUid=" + CawContext.getUser().getUid());
                    sb5.append(" where a.id in (" + mids + ")");
                    genVoucherSql.add(sb5.toString() + ";");

                    StringBuffer sb6 = new StringBuffer();
                    sb6.append(" update t a");
                    sb6.append(" set a.postStatus = 'P'");
                    sb6.append(" where a.hId in (" + mids + ")");
                    genVoucherSql.add(sb6.toString() + ";");
                }
            }
        }
        return genVoucherSql;
    }

    // Normalizes a comma list of ids, for example " 4, ,12" becomes "4,12". A non-numeric entry
    // throws NumberFormatException, and blanks alone give an empty string.
    private static String toIdList(String ids) {
        StringBuilder idList = new StringBuilder();
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            if (idList.length() > 0) {
                idList.append(",");
            }
            idList.append(Long.parseLong(id.trim()));
        }
        return idList.toString();
    }

    // Builds one value row for inserting into the main table.
    private static String getMaintSql(long voucherId, long beId, Date tDate, Long tranId, SqlTable mainData, String moduleName
            , AccPrd accPrd, boolean genModel, String accDFModule, boolean isPost) {
        // Values follow the column order of the first getInsertSqlforMainTable form, so any column
        // added there needs a value at the same position here. statusModifyDate falls back to the
        // current time when the source lacks it.
        Date statusDate = DateLib.getCurTime();
        if(mainData.isFieldExist("statusModifyDate")) {
            statusDate = (Date)mainData.getValue(1, "statusModifyDate");
        }
        StringBuilder rowValue = new StringBuilder();
        rowValue.append("(");
        rowValue.append(beId + ",");
        rowValue.append(voucherId + ",");
        rowValue.append(tranId + ",");
        rowValue.append("'" + DateLib.dateToString(tDate) + "',");
        rowValue.append(mainData.getLong(1, "lastModifyUid") + ",");
        rowValue.append(mainData.getLong(1, "createUid") + ",");
        rowValue.append("'" + getUpdateString(ConvertLib.toString(mainData.getValue(1, "status"))) + "',");
        rowValue.append("'" + DateLib.dateTimeToString(statusDate) + "',");
        rowValue.append(mainData.getLong(1, "lastApproveUid") + ",");
        // batchGen is 1 for rows written to the temporary table (genModel false) and 0 for final
        // vouchers.
        rowValue.append((genModel ? 0 : 1) + ",");
        rowValue.append("'" + getUpdateString(mainData.getString(1, "code")) + "',");
        // The doc type comes from jlTypeId when present, else doctypeId; a missing value converts
        // to 0.
        String doctypeIdField = "doctypeId";
        if(mainData.isFieldExist("jlTypeId")) {
            doctypeIdField = "jlTypeId";
        } else if(mainData.isFieldExist("doctypeId")) {
            doctypeIdField = "doctypeId";
        }
        rowValue.append(ConvertLib.toLong(mainData.getValue(1, doctypeIdField)) + ",");
        rowValue.append("'" + getUpdateString(moduleName) + "',");
        rowValue.append(ConvertLib.toLong(mainData.getValue(1, "cnDeptId")) + ",");
        rowValue.append(ConvertLib.toLong(mainData.getValue(1, "staffId")) + ",");
        rowValue.append(ConvertLib.toLong(mainData.getValue(1, "virDeptId")) + ",");
        rowValue.append(MacUtil.getDomCurId(beId) + ",");
        rowValue.append("1,");
        // Posted rows take postDate and postUid from the source, falling back to lastModifyDate
        // and lastModifyUid, then to now() and the current user. Unposted rows get the empty date
        // and uid 0.
        rowValue.append((isPost ? "'P'" : "'U'") + ",");
        if (isPost) {
            if (mainData.isFieldExist("postDate") && mainData.getValue(1, "postDate") != null) {
                rowValue.append("'" + DateLib.dateTimeToString((Date) mainData.getValue(1, "postDate")) + "',");
            } else if (mainData.isFieldExist("lastModifyDate") && mainData.getValue(1, "lastModifyDate") != null) {
                rowValue.append("'" + DateLib.dateTimeToString((Date) mainData.getValue(1, "lastModifyDate")) + "',");
            } else {
                rowValue.append("now(),");
            }
            if (mainData.isFieldExist("postUid") ) {
                rowValue.append(mainData.getLong(1, "postUid") + ",");
            } else if (mainData.isFieldExist("lastModifyUid")) {
                rowValue.append(mainData.getValue(1, "lastModifyUid") + ",");
            } else {
                rowValue.append(CawContext.getUser().getUid() + ",");
            }
        } else {
            rowValue.append("'1900-01-01', 0,");
        }
        // Only the temporary table has the accDFModule column, matching the column list.
        if(!genModel) {
            rowValue.append("'" + accDFModule + "', ");
        }
        rowValue.append((ConvertLib.toBoolean(mainData.getValue(1, "expired")) ? 1 : 0) +",");
        if(mainData.isFieldExist("expiredDate")) {
            rowValue.append("'" + DateLib.dateToString((Date)mainData.getValue(1, "expiredDate")) + "',");
        } else{
            rowValue.append("'1900-01-01',");
        }

        rowValue.append(ConvertLib.toLong(mainData.getValue(1, "expiredUid")) + ",");
        rowValue.append(accPrd.getMonthlyPeriodId() + ",");
        rowValue.append(accPrd.getWeeklyPeriodId());
        rowValue.append(", '" + getUpdateString(mainData.getString(1, "rev")) + "'");
        rowValue.append(", " + mainData.getInteger(1, "iRev"));
        // a module's main table without batch, attachments, salesman or bank slip (invoices, work done, fixed assets) gives none
        rowValue.append(", '" + (mainData.isFieldExist("batchNo") ? getUpdateString(ConvertLib.toString(mainData.getValue(1, "batchNo"))) : "") + "'");
        // isStock is 1 only for accDFS.
        rowValue.append(", " + (accDFModule.equals("accDFS") ? 1 : 0 ));
        rowValue.append(", " + (mainData.isFieldExist("attachmentCount") ? ConvertLib.toInteger(mainData.getValue(1, "attachmentCount")) : 0) + "");
        rowValue.append(", " + (mainData.isFieldExist("slmId") ? ConvertLib.toLong(mainData.getValue(1, "slmId")) : 0) + "");
        rowValue.append(", '" + (mainData.isFieldExist("bankSlipNo") ? getUpdateString(mainData.getValue(1, "bankSlipNo")) : "") + "'");
        rowValue.append(", " + getCpDateSql(mainData));
        rowValue.append(")");
        return rowValue.toString();
    }

    // Value row for the first getInsertSqlforRemTable form. hId is @ID, so the header statement
    // must run first; i18nField is built from the remarks field.
    private static String getRemtSql(SqlTable remData, String moduleName, boolean genModel, String accDFModule) {
        String remtName = getRemTableName(genModel, accDFModule);
        String[] i18nField = new String[] {"remarks"};
        StringBuilder rowValue = new StringBuilder();
        rowValue.append("(");
        rowValue.append("@ID,");
        rowValue.append(remData.getInteger(1, "iRev") + ",");
        rowValue.append("'" + getUpdateString(remData.getValue(1, "remarks")) + "',");
        rowValue.append("" + MacUtil.getI18nFieldInsertSql(remtName, remData, 1, i18nField) + "");
        rowValue.append(")");
        return rowValue.toString();
    }

    private static String getUpdateSqlforMainTable(long voucherId, long mainId, Date tDate, SqlTable mainData, String moduleName
            , AccPrd accPrd, boolean genModel, String accDFModule) {
        return getUpdateSqlforMainTable(voucherId, mainId, tDate, mainData, moduleName
                , accPrd.getMonthlyPeriodId(), accPrd.getWeeklyPeriodId(),  genModel,  accDFModule);
    }

    // Builds an UPDATE of the header by id with the given date, rule id and periods; irev is
    // incremented in SQL. Final vouchers are unlinked from any sum (sumJLId 0), and batchGen is 1
    // only for the temporary table. Missing expiredDate, statusModifyDate or lastModifyDate fall
    // back to the empty time or the current time.
    private static String getUpdateSqlforMainTable(long voucherId, long mainId, Date tDate, SqlTable mainData, String moduleName
            ,long monthlyPeriodId, long weeklyPeriodId, boolean genModel, String accDFModule) {
        StringBuilder rowValue = new StringBuilder();
        Date expiredDate = DateLib.getEmptyTime();
        if(mainData.isFieldExist("expiredDate") ) {
            expiredDate = (Date)mainData.getValue(1, "expiredDate");
        }
        Date statusDate = DateLib.getCurTime();
        if(mainData.isFieldExist("statusModifyDate")) {
            statusDate = (Date)mainData.getValue(1, "statusModifyDate");
        }
        Date lastModiftyDate = DateLib.getCurTime();
        if(mainData.isFieldExist("lastModifyDate") ) {
            lastModiftyDate = (Date)mainData.getValue(1, "lastModifyDate");
        }
        String batchNo = mainData.isFieldExist("batchNo") ? mainData.getString(1, "batchNo") : "";

        rowValue.append(" update " + getMainTableName(genModel, accDFModule));
        rowValue.append(" set tDate = '" + DateLib.dateToString(tDate) + "'");
        rowValue.append(" , accdfId = " + voucherId);
        rowValue.append(" , irev = irev + 1 ");
        rowValue.append(" , rev = '" + getUpdateString(ConvertLib.toString(mainData.getValue(1, "rev"))) + "'");
        rowValue.append(" , lastModifyUid = " + mainData.getLong(1, "lastModifyUid"));
        rowValue.append(" , lastModifyDate = '" + DateLib.dateTimeToString(lastModiftyDate) + "'");
        rowValue.append(" , status = '" + getUpdateString(ConvertLib.toString(mainData.getValue(1, "status"))) + "'");
        rowValue.append(" , statusModifyDate = '" + DateLib.dateTimeToString(statusDate) + "'");
        rowValue.append(" , lastApproveUid = " + mainData.getLong(1, "lastApproveUid"));
        rowValue.append(" , batchGen = " + (genModel ? 0 : 1));
        if (genModel) {
            rowValue.append(" , sumJLId = 0");
        }
        rowValue.append(" , code = '" + getUpdateString(mainData.getValue(1, "code")) + "'");
        rowValue.append(" , doctypeId = " + ConvertLib.toLong(mainData.getValue(1, "doctypeId") ));
        rowValue.append(" , cnDeptId = " + ConvertLib.toLong(mainData.getValue(1, "cnDeptId")));
        rowValue.append(" , staffId = " + ConvertLib.toLong(mainData.getValue(1, "staffId")));
        rowValue.append(" , virDeptId = " + ConvertLib.toLong(mainData.getValue(1, "virDeptId")));
        rowValue.append(" , expired = " + (ConvertLib.toBoolean(mainData.getValue(1, "expired")) ? 1 : 0));
        rowValue.append(" , expiredDate = '" + DateLib.dateTimeToString(expiredDate) + "'");
        rowValue.append(" , expiredUid = " + ConvertLib.toLong(mainData.getValue(1, "expiredUid")));
        rowValue.append(" , monthlyPeriodId = " + monthlyPeriodId);
        rowValue.append(" , weeklyPeriodId = " + weeklyPeriodId);
        rowValue.append(" , batchNo = '" + getUpdateString(batchNo) + "'");
        rowValue.append(" , isStock = " + (accDFModule.equals("accDFS") ? 1 : 0));
        rowValue.append(" , attachmentCount = " + (mainData.isFieldExist("attachmentCount") ? mainData.getInteger(1, "attachmentCount") : 0) + "");
        rowValue.append(" , cpDate = " + getCpDateSql(mainData));
        rowValue.append(" where id =  " + mainId);
        return rowValue.toString();
    }

    // a document's due date (its own, or its voucher's), which ages it by due date on the statements and the outstanding
    // invoice lists; a temporary voucher (actempvoucher) keeps it for the vouchers generated from it
    private static String getCpDateSql(SqlTable mainData) {
        // A missing field or null value writes SQL NULL; otherwise a quoted date.
        Date cpDate = mainData.isFieldExist("cpDate") ? (Date) mainData.getValue(1, "cpDate") : null;
        return cpDate == null ? "NULL" : "'" + DateLib.dateToString(cpDate) + "'";
    }

    // Updates the remark row by id and also points it at hId. iRev is set to the given value, not
    // incremented.
    private static String getUpdateSqlforRemTable(long remId, SqlTable remData, String moduleName, boolean genModel, String accDFModule) {
        StringBuilder rowValue = new StringBuilder();
        String remtName = getRemTableName(genModel, accDFModule);
        String[] i18nFields = {"remarks"};
        rowValue.append(" update " + remtName);
        rowValue.append(" set irev = " + remData.getInteger(1, "iRev"));
        rowValue.append(" , hId = " + remData.getLong(1, "hId"));
        rowValue.append(" , remarks = '" + getUpdateString(remData.getValue(1, "remarks")) + "'");
        rowValue.append(" , i18nField = " + MacUtil.getI18nFieldInsertSql(remtName, remData, 1, i18nFields) + "");
        rowValue.append(" where id =  " + remId);
        return rowValue.toString();
    }

  /**
   * Builds the voucher footer rows from the voucher rules. Returns a CheckMsg on error,
   * the SQL parameter map on success, or an empty string when the voucher has no rules.
   */
  private static Object getFooterSql(Long voucherId, Long beId, Long adjAcc, Date curDate, Long tranId, String moduleName, SqlEntity entity, Map<Date, AccPrd> accPrdMap, boolean genModel, String accDFModule, boolean isPost) {
    String footerSql = "";
    String sourceSql = "";
    String refsourceSql = "";
    // Loads the rule's header, lines and field mappings. Lines are processed in itemNo order, and
    // each yields one footer row per qualifying source row.
    final SqlTable mainrule = getVoucherRuleMainTable(voucherId);
    final SqlTable ruleTable = getVoucherRuleTable(voucherId);
    if (ruleTable == null || ruleTable.size() == 0) {
      return footerSql;
    }
    Map sqlParamMap = new HashMap();
    final SqlTable mappingTable = getVoucherRuleFieldMappingTable(voucherId);
    // count numbers the footer rows across all rule lines and carries on into the balancing rows.
    int count = 1;
    MacSqlTableLib.changeOrder(ruleTable, new String[]{"itemNo"});
    String remTableName = FinanceUtil.getRemTable(moduleName);
    SqlTable remTable = null;
    if (entity.getSubDatas().containsKey(remTableName)) {
      remTable = entity.getSubDatas().get(remTableName);
    }
    // Accounts already checked for groupAcc; each account is queried only once per call.
    List<Long> chkList = ListLib.newList();
    boolean validBal = mainrule.getBoolean(1, "isValidBal");
    boolean accReq = mainrule.getBoolean(1, "isAccReq");
    // Running balance per day, the sum of domAmt × c_d over the generated rows, rounded to the
    // company's amount decimals.
    Map<String, Double> adjMap = new HashMap<String, Double>();
    for (int rec = 1; rec <= ruleTable.size(); ++rec) {
      // Adjustment lines produce no row of their own. A non-zero account from their formula
      // replaces the company's default balancing account.
      if (ruleTable.getBoolean(rec, "isAdj")) {
        String accFormula = ruleTable.getValueStr(rec, "accFormula");
        long curAcc = getAccId(accFormula, entity.getMainTableName(), entity.getMainData(), entity.getMainTableName(), entity.getMainData());
        if (curAcc != 0) {
          adjAcc = curAcc;
        }
      } else {
        String dateTableName = ruleTable.getValueStr(rec, "dateTableName");
        Date tDate = DateLib.getEmptyTime();
        // A date from the main table is fixed for every row; a date held in another table is read
        // per source row below.
        if (dateTableName.equals(entity.getMainTableName())) {
          tDate = (Date) entity.getData(dateTableName).getValue(1, ruleTable.getValueStr(rec, "dateFieldName"));
        }
        String curTableName = ruleTable.getValueStr(rec, "curTableName");
        // Currency and rate start as the domestic currency at 1, or as the main table's values
        // when the rule names it. Source-row values override them per row below.
        Long curId = MacUtil.getDomCurId(beId);
        if (!StringLib.isEmpty(curTableName) && curTableName.equals(entity.getMainTableName())) {
          curId = ConvertLib.toLong(entity.getData(curTableName).getValue(1, ruleTable.getValueStr(rec, "curFieldName")));
        }
        String rateTableName = ruleTable.getValueStr(rec, "rateTableName");
        Double rate = 1.0;
        if (!StringLib.isEmpty(rateTableName) && !StringLib.isEmpty(curTableName) && rateTableName.equals(entity.getMainTableName())) {
          rate = ConvertLib.toDouble(entity.getData(rateTableName).getValue(1, ruleTable.getValueStr(rec, "rateFieldName")));
        }
        String sourceTableName = ruleTable.getValueStr(rec, "sourceTableName");
        String condFormula = ruleTable.getValueStr(rec, "condFormula");
        String accFormula = ruleTable.getValueStr(rec, "accFormula");
        String amtFormula = ruleTable.getValueStr(rec, "amtFormula");
        String domAmtFormula = ruleTable.getValueStr(rec, "domAmtFormula");
        String directionFormula = ruleTable.getValueStr(rec, "directionFormula");
        String accDescFormula = ruleTable.getValueStr(rec, "accDescFormula");
        String particularFormula = ruleTable.getValueStr(rec, "particularFormula");
        String sourceMappingKeyFormula = ruleTable.getValueStr(rec, "sourceMappingKeyFormula");
        String sourceTableKeyFormula = ruleTable.getValueStr(rec, "sourceTableKeyFormula");
        String aiRefModuleFieldName = ruleTable.getValueStr(rec, "aiRefModuleFieldName");
        String aiRefIdFieldName = ruleTable.getValueStr(rec, "aiRefIdFieldName");
        String aiRefLotFieldName = ruleTable.getValueStr(rec, "aiRefLotFieldName");
        String sourceAccMapping = ruleTable.getValueStr(rec, "sourceAccMapping");
        boolean accIdFromSource = ruleTable.getBoolean(rec, "accIdFromSource");
        boolean use3pdAcc = ruleTable.getBoolean(rec, "use3pdAccount");
        boolean forceDirection = ruleTable.getBoolean(rec, "forceDirection");
        // An account formula takes precedence over accIdFromSource.
        if (accIdFromSource && !StringLib.isEmpty(accFormula)) {
          accIdFromSource = false;
        }
        final String footerKey = ruleTable.getValueStr(rec, "footerKey");
        SqlTable v_mappingTable = mappingTable.genEmptyTable();
        final Map<String, Integer> mappingField = new HashMap<String, Integer>();
        // Collects this rule line's mapping rows (same footerKey) into v_mappingTable. Each field
        // is indexed by the row number it will occupy, size()+1, read before the row is appended.
        ITableAppend append = new TableAppendAuto(v_mappingTable, mappingTable) {
          @Override
          public boolean condition() {
            boolean match = mappingTable.getValueStr(incRow, "footerKey").equals(footerKey);
            if (match) {
              mappingField.put(mappingTable.getValueStr(incRow, "fieldName"), v_mappingTable.size() + 1);
            }
            return match;
          }
        };
        append.action();
        // The source rows are either the main table itself or the named sub-table; each qualifying
        // row yields one footer row.
        SqlTable sourceTable = null;
        if (entity.getMainTableName().equals(sourceTableName)) {
          sourceTable = entity.getMainData();
        } else {
          sourceTable = entity.getData(sourceTableName);
        }
        Map<String, SqlTable> refDatas = new HashMap<String, SqlTable>();
        if (!StringLib.isEmpty(condFormula)) {
          // Tables the condition references are resolved once per rule line; per row,
          // getRefTableMap adds them together with the current source row.
          refDatas = MacCheckerUtil.processRefTableMap(condFormula, entity.getMainTableName(), entity.getMainData(), sourceTableName, sourceTable);
        }
        for (int rowIndex = 1; rowIndex <= sourceTable.size(); ++rowIndex) {
          if (!dateTableName.equals(entity.getMainTableName()) && sourceTable.isFieldExist(ruleTable.getValueStr(rec, "dateFieldName"))) {
            tDate = (Date) sourceTable.getValue(rowIndex, ruleTable.getValueStr(rec, "dateFieldName"));
          }
          if (!StringLib.isEmpty(condFormula)) {
            // The condition is evaluated on the header, a one-row copy of the current source row,
            // the remarks and the referenced tables.
            SqlEntity calcEntity = new SqlEntity();
            calcEntity.setMainData(entity.getMainData());
            calcEntity.setMainTableName(entity.getMainTableName());
            Map<String, SqlTable> subDatas = new HashMap<String, SqlTable>();
            if (!entity.getMainTableName().equals(sourceTableName)) {
              subDatas.put(sourceTableName, SqlTableLib.copyRow(rowIndex, sourceTable));
            }
            if (entity.getSubDatas().containsKey(remTableName)) {
              subDatas.put(remTableName, entity.getSubDatas().get(remTableName));
            }
            subDatas.putAll(getRefTableMap(refDatas, entity.getMainTableName(), remTableName, sourceTableName, SqlTableLib.copyRow(rowIndex, sourceTable)));
            if (subDatas.keySet().size() > 0) {
              calcEntity.setSubDatas(subDatas);
            }
            FilterGroupDto dto = MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
            if (!EntityCalcLib.isConditionPass(calcEntity, dto)) {
              continue;
            }
          }
          AccPrd accPrd = null;
          // Periods are cached per date in accPrdMap, which belongs to the caller, so later steps
          // reuse them.
          if (accPrdMap.containsKey(tDate)) {
            accPrd = accPrdMap.get(tDate);
          } else {
            boolean needChkPrd = isNeedChekPrd(moduleName, mainrule.getBoolean(1, "genModel"));
            Object retAccPrd = getAccPrd(beId, tDate, needChkPrd);
            if (retAccPrd instanceof CheckMsg) {
              return retAccPrd;
            }
            accPrd = (AccPrd) retAccPrd;
            accPrdMap.put(tDate, accPrd);
          }
          if (!StringLib.isEmpty(curTableName) && !curTableName.equals(entity.getMainTableName())) {
            curId = ConvertLib.toLong(sourceTable.getValue(rowIndex, ruleTable.getValueStr(rec, "curFieldName")));
          }
          if (!StringLib.isEmpty(rateTableName) && !StringLib.isEmpty(curTableName) && !rateTableName.equals(entity.getMainTableName())) {
            rate = ConvertLib.toDouble(sourceTable.getValue(rowIndex, ruleTable.getValueStr(rec, "rateFieldName")));
          }
          // A zero currency falls back to the domestic currency at rate 1.
          if (curId == 0) {
            curId = MacUtil.getDomCurId(beId);
            rate = 1.0;
          }
          Double amt = 0.0;
          Double domAmt = 0.0;
          int c_d = 0;
          // Text values default to the SQL literal '' because they are written as (select …)
          // expressions.
          String accDesc = "''";
          String particular = "''";
          String sourceMappingKey = "''";
          String sourceTableKey = "''";
          Map<String, SqlTable> tableMap = new HashMap<String, SqlTable>();
          tableMap.put(entity.getMainTableName(), entity.getMainData());
          tableMap.put(sourceTableName, SqlTableLib.copyRow(rowIndex, sourceTable));
          if (remTable != null) {
            tableMap.put(remTableName, remTable);
          }
          if (!StringLib.isEmpty(accDescFormula)) {
            // The description and the two keys come back as quoted SQL strings cut to 100
            // characters; particular is quoted but not cut. Only the description has HTML tags
            // removed.
            accDesc = ConvertLib.toString(calcFormula(true, accDescFormula, tableMap, true, true, 100));
          }
          if (!StringLib.isEmpty(particularFormula)) {
            particular = ConvertLib.toString(calcFormula(false, particularFormula, tableMap, true));
          }
          if (!StringLib.isEmpty(sourceMappingKeyFormula)) {
            sourceMappingKey = ConvertLib.toString(calcFormula(false, sourceMappingKeyFormula, tableMap, true, true, 100));
          }
          if (!StringLib.isEmpty(sourceTableKeyFormula)) {
            sourceTableKey = ConvertLib.toString(calcFormula(false, sourceTableKeyFormula, tableMap, true, true, 100));
          }
          if (!StringLib.isEmpty(amtFormula)) {
            Object value = calcFormula(false, amtFormula, tableMap, false);
            if (ConvertLib.toString(value).equals("NaN")) {
              return CheckMsgLib.createMsg(AcError.VOUCHER_AMT_FORMULA_ERROR, "");
            }
            amt = MathLib.round(ConvertLib.toDouble(value), MacUtil.getAmtDecimal(beId));
          }
          if (!StringLib.isEmpty(domAmtFormula)) {
            Object value = calcFormula(false, domAmtFormula, tableMap, false);
            if (ConvertLib.toString(value).equals("NaN")) {
              return CheckMsgLib.createMsg(AcError.VOUCHER_C_D_FORMULA_ERROR, "");
            }
            domAmt = MathLib.round(ConvertLib.toDouble(value), MacUtil.getAmtDecimal(beId));
          } else {
            // Without a domestic formula, domAmt is amt × rate, rounded. For example, amt 100 at
            // rate 7.8 gives 780.
            domAmt = MathLib.round(amt * rate, MacUtil.getAmtDecimal(beId));
          }
          // Rows whose domestic amount rounds to zero are dropped and do not count toward the
          // balance.
          if (MathLib.round(domAmt, MacUtil.getAmtDecimal(beId)) == 0) {
            continue;
          }
          if (!StringLib.isEmpty(directionFormula)) {
            Object value = calcFormula(false, directionFormula, tableMap, false);
            if (ConvertLib.toString(value).equals("NaN")) {
              return CheckMsgLib.createMsg(AcError.VOUCHER_DOMAMT_FORMULA_ERROR, "");
            }
            c_d = ConvertLib.toInteger(value);
          }
          // A formula result of 1 or -1 is kept, but a negative amount flips it and makes the
          // amounts positive unless forceDirection is set. For example, c_d 1 with domAmt -50
          // becomes c_d -1 with 50. Any other result gives 1 for a positive amount, and -1 with
          // absolute amounts otherwise.
          if (c_d == 1 || c_d == -1) {
            if (!forceDirection && domAmt < 0) {
              amt = MathLib.abs(amt);
              domAmt = MathLib.abs(domAmt);
              c_d *= -1;
            }
          } else if (domAmt > 0) {
            c_d = 1;
          } else {
            amt = MathLib.abs(amt);
            domAmt = MathLib.abs(domAmt);
            c_d = -1;
          }
          // A zero foreign amount is written with rate 0.
          if (MathLib.round(amt, MacUtil.getAmtDecimal(beId)) == 0) {
            rate = 0.0;
          }
          String aiRefModule = "";
          if (!StringLib.isEmpty(aiRefModuleFieldName)) {
            aiRefModule = sourceTable.getValueStr(rowIndex, aiRefModuleFieldName);
          }
          Long aiRefId = 0l;
          if (!StringLib.isEmpty(aiRefIdFieldName)) {
            aiRefId = sourceTable.getLong(rowIndex, aiRefIdFieldName);
          }
          String aiRefLot = "";
          if (!StringLib.isEmpty(aiRefLotFieldName)) {
            aiRefLot = sourceTable.getValueStr(rowIndex, aiRefLotFieldName);
          }
          // Looks up the source link of the referenced document (module, id, lot); the result is
          // null when the module or id is empty.
          SqlTable aiRefTable = getAiRefTable(aiRefModule, aiRefId, aiRefLot, false, accDFModule);
          String sourceTranType = "";
          long sourceTranId = 0;
          String sourceTranLot = "";
          // sourceAccMapping is "typeField;idField" or "typeField;idField;lotField", and an id
          // field named hId stands for the transaction's own id. For example, "srcType;hId" reads
          // the type from the row and uses tranId. All named fields must exist in the source
          // table.
          if (!StringLib.isEmpty(sourceAccMapping)) {
            String[] array = sourceAccMapping.split("\\;");
            if (array.length >= 2) {
              String tranTypeField = array[0];
              String tranIdField = array[1];
              String tranLotField = "";
              if (array.length == 3) {
                tranLotField = array[2];
              }
              if (sourceTable.isFieldExist(tranTypeField) && sourceTable.isFieldExist(tranIdField) && (StringLib.isEmpty(tranLotField) || sourceTable.isFieldExist(tranLotField))) {
                sourceTranType = sourceTable.getValueStr(rowIndex, tranTypeField);
                if (!StringLib.isEmpty(tranLotField)) {
                  sourceTranLot = sourceTable.getValueStr(rowIndex, tranLotField);
                }
                long tranIdValue = 0;
                if (tranIdField.equals("hId")) {
                  tranIdValue = tranId;
                } else {
                  tranIdValue = sourceTable.getLong(rowIndex, tranIdField);
                }
                sourceTranId = tranIdValue;
              }
            }
          }
          long accId = 0;
          // Account order: a plug-in's third-party account first, else the referenced source's
          // account (recording a ref-source link), else the account formula.
          if (use3pdAcc) {
            accId = get3pdAccount(beId, ruleTable, rec, sourceTable, rowIndex, entity);
          } else if (accIdFromSource) {
            if (aiRefTable != null && aiRefTable.size() > 0) {
              accId = aiRefTable.getLong(1, "accId");
            }
            String refSource = processRefSourceSqlData(aiRefModule, aiRefId, aiRefLot, moduleName, tranId);
            if (StringLib.isEmpty(refsourceSql)) {
              refsourceSql = refSource;
            } else {
              refsourceSql = refsourceSql + "," + refSource;
            }
          } else if (accId == 0) {
            accId = getAccId(accFormula, entity.getMainTableName(), entity.getMainData(), sourceTableName, SqlTableLib.copyRow(rowIndex, sourceTable));
            // an account field of another of the document's tables (a transaction's lines) is read from its first row
            String accTableName = accFormula.split("\\.")[0];
            if (accId == 0 && accFormula.contains(".") && entity.getSubDatas().containsKey(accTableName)) {
              accId = getAccId(accFormula, entity.getMainTableName(), entity.getMainData(), accTableName, entity.getData(accTableName));
            }
          }
          // With accIdFromSource and no account found, the row is dropped rather than reported.
          if (accIdFromSource && accId == 0) {
            continue;
          }
          boolean groupAcc = false;
          if (accId != 0 && !chkList.contains(accId)) {
            SqlTable chacc = CawDs.getSqlResult("select groupAcc from chacc where id = " + accId);
            if (chacc != null && chacc.size() > 0) {
              groupAcc = chacc.getBoolean(1, "groupAcc");
            }
            chkList.add(accId);
          }
          // && binds tighter than ||, so the test reads: no account while accounts are required,
          // or a group account. The error names the rule code and the rule line.
          if (accId == 0 && accReq || groupAcc) {
            StringBuffer buf = new StringBuffer();
            buf.append(CawGlobal.getMess("ce01_ac.genVoucherAccError") + "<br>");
            buf.append(CawGlobal.getMess("ce01_ac.voucherGenerationCode") + " : " + getVoucherRuleMainTable(voucherId).getValueStr(1, "code") + "<br>");
            buf.append(CawGlobal.getMess("ce01_core.rowno") + " : " + rec + "<br>");
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
            msg.setInfo_desc(buf.toString());
            msg.setHtmlMessage(true);
            return msg;
          }
          // Values follow getInsertSqlforAcc's columns: hId from @ID, item number, company, date,
          // module, transaction, amounts, direction, currency, rate, account, four text
          // expressions, isAdj 0, accDFModule for temporary tables, then the mapping fields.
          StringBuilder rowValue = new StringBuilder();
          rowValue.append("(");
          rowValue.append("@ID,");
          // Item numbers are left-padded to 6 characters, so 3 becomes five spaces followed by 3.
          rowValue.append("'" + StringLib.padl((count++) + "", 6, ' ') + "',");
          rowValue.append(beId + ",");
          rowValue.append("'" + DateLib.dateToString(tDate) + "',");
          rowValue.append("'" + moduleName + "',");
          rowValue.append(tranId + ",");
          rowValue.append(amt + ",");
          rowValue.append(domAmt + ",");
          rowValue.append(c_d + ",");
          rowValue.append(curId + ",");
          rowValue.append(rate + ",");
          rowValue.append(accId + ",");
          rowValue.append("(select " + accDesc + "),");
          rowValue.append("(select " + particular + "),");
          rowValue.append("(select " + sourceMappingKey + "),");
          rowValue.append("(select " + sourceTableKey + "),");
          rowValue.append(0);
          if (!genModel) {
            rowValue.append(",'" + accDFModule + "'");
          }
          // source opens a source-table row (type, id, lot, account), which the source mapping
          // fields then complete.
          String source = "";
          if (!StringLib.isEmpty(sourceAccMapping)) {
            source = processSourceSqlData(sourceTranType, sourceTranId, sourceTranLot, accId);
          }
          // Each mapping field gets the line table's column default unless the rule maps it from a
          // field, a referenced source, a fixed value or a formula. The value is then converted to
          // the column's type.
          for (String fieldName : MappingHandlerLib.getMappingField()) {
            DdTable t = CawGlobal.getDDTable("t");
            DdColumn col = t.getColumn().get(fieldName);
            Class<?> type = col.getJavaType();
            Object value = col.getDefValue();
            if (mappingField.containsKey(fieldName)) {
              String tableName = v_mappingTable.getValueStr(mappingField.get(fieldName), "sourceTable");
              String sourceField = v_mappingTable.getValueStr(mappingField.get(fieldName), "sourceField");
              String fieldType = v_mappingTable.getValueStr(mappingField.get(fieldName), "fieldType");
              if (fieldType.equals("field") && !StringLib.isEmpty(tableName) && !StringLib.isEmpty(sourceField)) {
                value = getFieldValue(entity.getMainTableName(), entity.getMainData(), sourceTableName, SqlTableLib.copyRow(rowIndex, sourceTable), tableName, sourceField);
              } else if (fieldType.equals("source") && !StringLib.isEmpty(sourceField)) {
                if (aiRefTable != null && aiRefTable.size() > 0 && aiRefTable.isFieldExist(sourceField)) {
                  value = aiRefTable.getValue(1, sourceField);
                }
              } else if (fieldType.equals("value")) {
                value = v_mappingTable.getValue(mappingField.get(fieldName), "defValue");
              } else if (fieldType.equals("formula")) {
                String formula = v_mappingTable.getValueStr(mappingField.get(fieldName), "defValue");
                if (!StringLib.isEmpty(formula)) {
                  value = calcFormula(!"html".equals(col.getDefPattern()), formula, tableMap, (type.equals(String.class)), false, 0);
                }
              }
            }
            if (type.equals(String.class)) {
              value = ConvertLib.toString(value);
            } else if (type.equals(Date.class)) {
              if (value instanceof Date) {
                value = DateLib.dateToString((Date) value);
              } else if (!(value instanceof String)) {
                value = DateLib.dateToString(DateLib.getEmptyTime());
              }
            } else if (type.equals(int.class)) {
              value = ConvertLib.toInteger(value);
            } else if (type.equals(double.class)) {
              value = ConvertLib.toDouble(value);
            } else if (type.equals(long.class)) {
              value = ConvertLib.toLong(value);
            } else if (type.equals(boolean.class)) {
              value = ConvertLib.toBoolean(value) ? 1 : 0;
            }
            // Zero period ids are filled with the periods of the row date.
            if (MacUtil.isIn(fieldName, new String[]{"monthlyPeriodId", "weeklyPeriodId"}) && ConvertLib.toLong(value) == 0) {
              if (fieldName.equals("monthlyPeriodId")) {
                value = accPrd.getMonthlyPeriodId();
              } else if (fieldName.equals("weeklyPeriodId")) {
                value = accPrd.getWeeklyPeriodId();
              }
            }
            // Numbers and booleans are written bare; strings and dates are quoted, with single
            // quotes doubled.
            if (!type.equals(String.class) && !type.equals(Date.class)) {
              rowValue.append(", " + value);
            } else {
              rowValue.append(", '" + ConvertLib.toString(value).replace("'", "\'\'") + "'");
            }
            if (!StringLib.isEmpty(sourceAccMapping) && MappingHandlerLib.isSourceField(fieldName)) {
              if (!type.equals(String.class) && !type.equals(Date.class)) {
                source += ", " + value;
              } else {
                source += ", '" + ConvertLib.toString(value).replace("'", "\'\'") + "'";
              }
            }
          }
          if (!StringLib.isEmpty(sourceAccMapping)) {
            source += ") ";
            if (StringLib.isEmpty(sourceSql)) {
              sourceSql = source;
            } else {
              sourceSql += "," + source;
            }
          }
          rowValue.append(")");
          footerSql += (footerSql.isEmpty() ? "" : ",") + rowValue;
          // running balance per date, used to add the adjustment row
          double adjAmt = 0;
          // The balance is kept per day of the row date, so each unbalanced day gets its own
          // balancing row.
          String adjKey = DateLib.dateToString(tDate);
          if (adjMap.containsKey(adjKey)) {
            adjAmt = adjMap.get(adjKey);
          }
          // For example, rows of domAmt 100 with c_d 1 and 60 with c_d -1 leave 40 for that day.
          adjAmt = MathLib.round(adjAmt + domAmt * c_d, MacUtil.getAmtDecimal(beId));
          adjMap.put(adjKey, adjAmt);
        }
      }
    }
    // Balancing rows are added only when the rule checks balance. An imbalance without the
    // company's adjustment-account setting fails the whole generation.
    boolean useAdjExAcc = FinanceUtil.useAdjExAcc(beId);
    String adjExDir = FinanceUtil.getAdjExDir(beId);
    for (String adjKey : adjMap.keySet()) {
      if (!validBal) {
        continue;
      }
      double adjAmt = adjMap.get(adjKey);
      if (MathLib.round(adjAmt, MacUtil.getAmtDecimal(beId)) != 0) {
        adjAmt = MathLib.round(adjAmt, MacUtil.getAmtDecimal(beId));
        if (!useAdjExAcc) {
          CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
          msg.setInfo_desc(CawGlobal.getMess("ce01_ac.jlBalanceError3"));
          msg.setHtmlMessage(true);
          return msg;
        }
        // The day key is parsed back into the date of the balancing row.
        Date tDate = DateLib.parseDate(adjKey.split(",")[0]);
        long virDeptId = 0;
        if (entity.getMainData().isFieldExist("virDeptId")) {
          virDeptId = entity.getMainData().getLong(1, "virDeptId");
        }
        AccPrd accPrd = null;
        if (accPrdMap.containsKey(tDate)) {
          accPrd = accPrdMap.get(tDate);
        } else {
          Object retAccPrd = getAccPrd(beId, tDate);
          if (retAccPrd instanceof CheckMsg) {
            return retAccPrd;
          }
          accPrd = (AccPrd) retAccPrd;
          accPrdMap.put(tDate, accPrd);
        }
        StringBuilder rowValue = new StringBuilder();
        rowValue.append("(");
        rowValue.append("@ID,");
        rowValue.append("'" + StringLib.padl((count++) + "", 6, ' ') + "',");
        rowValue.append(beId + ",");
        rowValue.append("'" + DateLib.dateToString(tDate) + "',");
        rowValue.append("'" + moduleName + "',");
        rowValue.append(tranId + ",");
        double adjAccAmt = MathLib.abs(adjAmt);
        // The direction opposes the imbalance, so a positive balance gets c_d -1. The company's
        // adjExDir can fix the side with a negated amount: credit forces c_d 1 and debit forces
        // c_d -1. For example, a balance of 40 gives c_d -1 and 40, or under credit c_d 1 and -40.
        int c_d = adjAmt > 0 ? -1 : 1;
        if (c_d == -1 && adjExDir.equals("credit")) {
          adjAccAmt = -adjAccAmt;
          c_d = 1;
        } else if (c_d == 1 && adjExDir.equals("debit")) {
          adjAccAmt = -adjAccAmt;
          c_d = -1;
        }
        // amt and domAmt are equal because the balancing row uses the domestic currency at rate 1.
        rowValue.append(adjAccAmt + ",");
        rowValue.append(adjAccAmt + ",");
        rowValue.append(c_d + ",");
        rowValue.append(MacUtil.getDomCurId(beId) + ",");
        rowValue.append("1,");
        rowValue.append(adjAcc + ",");
        String accDesc = "";
        // The description prefers the i18n value from MacUtil and falls back to the plain desc.
        SqlTable adjAccInfo = CawDs.getResult("select id, `desc`, i18nField from chacc where id = " + adjAcc + ";");
        if (adjAccInfo != null && adjAccInfo.size() > 0) {
          accDesc = MacUtil.getI18nValueStr(adjAccInfo, "chacc", 1, "desc");
          if (accDesc.isEmpty()) {
            accDesc = adjAccInfo.getValueStr(1, "desc");
          }
        }
        rowValue.append("'" + accDesc.replace("'", "''") + "',");
        rowValue.append("'',");
        rowValue.append("'',");
        rowValue.append("'',");
        // isAdj 1 marks the balancing row.
        rowValue.append(1);
        if (!genModel) {
          rowValue.append(",'" + accDFModule + "'");
        }
        DdTable mainDdt = CawGlobal.getDDTable(entity.getMainTableName());
        Module module = CawGlobal.getModule(moduleName);
        // Mapping fields of the balancing row take column defaults, except the ones below, which
        // are copied from the transaction header where its table has them. Those are the virtual
        // department, periods, staff, customer and vendor type and id, and AI codes.
        for (String fieldName : MappingHandlerLib.getMappingField()) {
          DdTable t = CawGlobal.getDDTable("t");
          Class<?> type = t.getColumn().get(fieldName).getJavaType();
          Object value = t.getColumn().get(fieldName).getDefValue();
          if (fieldName.equals("virDeptId")) {
            value = virDeptId;
          }
          if (type.equals(String.class)) {
            value = ConvertLib.toString(value);
          } else if (type.equals(Date.class)) {
            if (value instanceof Date) {
              value = DateLib.dateToString((Date) value);
            } else if (!(value instanceof String)) {
              value = DateLib.dateToString(DateLib.getEmptyTime());
            }
          } else if (type.equals(int.class)) {
            value = ConvertLib.toInteger(value);
          } else if (type.equals(double.class)) {
            value = ConvertLib.toDouble(value);
          } else if (type.equals(long.class)) {
            value = ConvertLib.toLong(value);
          } else if (type.equals(boolean.class)) {
            value = ConvertLib.toBoolean(value) ? 1 : 0;
          }
          if (MacUtil.isIn(fieldName, new String[]{"monthlyPeriodId", "weeklyPeriodId"}) && ConvertLib.toLong(value) == 0) {
            if (fieldName.equals("monthlyPeriodId")) {
              value = accPrd.getMonthlyPeriodId();
            } else if (fieldName.equals("weeklyPeriodId")) {
              value = accPrd.getWeeklyPeriodId();
            }
          } else if (fieldName.equals("staffId")) {
            if (mainDdt != null && mainDdt.getColumn().containsKey("staffId")) {
              value = entity.getMainData().getLong(1, "staffId");
            }
          } else if (MacUtil.isIn(fieldName, new String[]{"debtorType"})) {
            // For modules whose aiType is debtor, the generic AIType and AIId fill the customer
            // side; otherwise a header with cusId gives type "cus". The vendor side below follows
            // the same rule for creditor.
            if (module != null && ConvertLib.toString(module.getParam().get("aiType")).equals("debtor")) {
              if (mainDdt != null && mainDdt.getColumn().containsKey("AIType")) {
                value = entity.getMainData().getValueStr(1, "AIType");
              }
            } else if (mainDdt != null && mainDdt.getColumn().containsKey("cusId")) {
              value = "cus";
            }
          } else if (MacUtil.isIn(fieldName, new String[]{"cusId"})) {
            if (module != null && ConvertLib.toString(module.getParam().get("aiType")).equals("debtor")) {
              if (mainDdt != null && mainDdt.getColumn().containsKey("AIId")) {
                value = entity.getMainData().getLong(1, "AIId");
              }
            } else if (mainDdt != null && mainDdt.getColumn().containsKey("cusId")) {
              value = entity.getMainData().getLong(1, "cusId");
            }
          } else if (MacUtil.isIn(fieldName, new String[]{"creditorType"})) {
            if (module != null && ConvertLib.toString(module.getParam().get("aiType")).equals("creditor")) {
              if (mainDdt != null && mainDdt.getColumn().containsKey("AIType")) {
                value = entity.getMainData().getValueStr(1, "AIType");
              }
            } else if (mainDdt != null && mainDdt.getColumn().containsKey("venId")) {
              value = "ven";
            }
          } else if (MacUtil.isIn(fieldName, new String[]{"venId"})) {
            if (module != null && ConvertLib.toString(module.getParam().get("aiType")).equals("creditor")) {
              if (mainDdt != null && mainDdt.getColumn().containsKey("AIId")) {
                value = entity.getMainData().getLong(1, "AIId");
              }
            } else if (mainDdt != null && mainDdt.getColumn().containsKey("venId")) {
              value = entity.getMainData().getLong(1, "venId");
            }
          } else if (AiCodeSettingUtil.isAiCodeName(fieldName)) {
            if (mainDdt != null && mainDdt.getColumn().containsKey(fieldName)) {
              value = entity.getMainData().getLong(1, fieldName);
            }
          }
          if (!type.equals(String.class) && !type.equals(Date.class)) {
            rowValue.append(", " + value);
          } else {
            rowValue.append(", '" + ConvertLib.toString(value).replace("'", "\'\'") + "'");
          }
        }
        rowValue.append(")");
        footerSql += (footerSql.isEmpty() ? "" : ",") + rowValue;
      }
    }
    if (!StringLib.isEmpty(footerSql)) {
      sqlParamMap.put("footerSql", footerSql);
    }
    // Only accDF and accDFE keep source links. The transaction's old rows are deleted and the new
    // ones inserted; for accDFS neither key is put in the map.
    if (MacUtil.isIn(accDFModule, new String[]{"accDF", "accDFE"})) {
      String accdfsourceName = "accdfsource";
      String accdfrefsourceName = "accdfrefsource";
      if (accDFModule.equals("accDFE")) {
        accdfsourceName = "extaccdfsource";
        accdfrefsourceName = "extaccdfrefsource";
      }
      String delSourceSql = " delete from " + accdfsourceName + " where tranType = '" + moduleName + "' and tranId = " + tranId + ";";
      if (!StringLib.isEmpty(sourceSql)) {
        sourceSql = delSourceSql + processSourceInsertSql(accdfsourceName, sourceSql);
      } else {
        sourceSql = delSourceSql;
      }
      sqlParamMap.put("sourceSql", sourceSql);
      String delRefSourceSql = " delete from " + accdfrefsourceName + " where tranType = '" + moduleName + "' and tranId = " + tranId + ";";
      if (!StringLib.isEmpty(refsourceSql)) {
        refsourceSql = delRefSourceSql + "insert into " + accdfrefsourceName + "(sourceType, sourceId, sourceLot, tranType, tranId)values" + refsourceSql;
      } else {
        refsourceSql = delRefSourceSql;
      }
      sqlParamMap.put("refSourceSql", refsourceSql);
    }
    return sqlParamMap;
  }

	// The first plug-in that returns a non-zero account wins; the result is 0 when none does.
	private static Long get3pdAccount(long beId, SqlTable ruleTable, int ruleIndex, SqlTable dataTable, int dataIndex,
			SqlEntity entity) {
		long accId = 0;
		List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
		for (GenerateVoucher instance : interfaces) {
			accId = instance.get3pdAccount(beId, ruleTable, ruleIndex, dataTable, dataIndex, entity);
			if (accId != 0) {
				break;
			}
		}
		return accId;
	}

	// A formula of the form table.field reads that field from the main table or the given footer
	// row; any other value is converted directly. For example, "so.accId" reads accId, "125" gives
	// 125, and "a.b.c" gives 0.
	private static Long getAccId(String formula, String mainTableName, SqlTable mainTable, String footerTableName,
			SqlTable footerTable) {
		if (formula.contains(".")) {
			String[] array = formula.split("\\.");
			if (array.length == 2) {
				return ConvertLib.toLong(getFieldValue(mainTableName, mainTable, footerTableName, footerTable, array[0],
						array[1]));
			} else {
				return 0l;
			}
		}
		return ConvertLib.toLong(formula);
	}

	/** The connection of the save whose voucher generateVoucher builds, for getAiRefTable; null outside it. */
	private static final ThreadLocal<Connection> GEN_CONN = new ThreadLocal<>();

	// Reads the source-link rows of the referenced document, optionally only when a ref-source
	// link already points to it (chkUsed). When GEN_CONN is set it reads on that connection, so
	// uncommitted rows of the current save are seen, and an SQL error there is logged and gives
	// null. Otherwise it reads through CawDs.
	private static SqlTable getAiRefTable(String aiRefModule, Long aiRefId, String aiRefLot, boolean chkUsed,
			String accDFModule) {
		String accdfsourceName = "accdfsource";
		String accdfrefsourceName = "accdfrefsource";

		if (accDFModule.equals("accDFE")) {
			accdfsourceName = "extaccdfsource";
			accdfrefsourceName = "extaccdfrefsource";
		}
		if (StringLib.isEmpty(aiRefModule) || aiRefId == 0)
			return null;

		String Sql = "select * from " + accdfsourceName + " where tranType = '" + escapeSql(aiRefModule) + "' and tranId = "
				+ aiRefId + " and lot = '" + escapeSql(aiRefLot) + "'";
		if (chkUsed) {
			Sql = Sql + " and exists(select 1 from " + accdfrefsourceName + " where sourceType = '"
					+ escapeSql(aiRefModule) + "' and sourceId = " + aiRefId + " and sourceLot = '" + escapeSql(aiRefLot) + "')";
		}

		Connection conn = GEN_CONN.get();
		if (conn != null) {
			try (PreparedStatement stmt = conn.prepareStatement(Sql); ResultSet rs = stmt.executeQuery()) {
				return SqlTableLib.genSqlTable(rs);
			} catch (SQLException e) {
				CawLog.logException(e);
				return null;
			}
		}
		return CawDs.getSqlResult(Sql);

	}

	// Header of the source-table insert; the value rows from processSourceSqlData plus the source
	// mapping fields must follow this column order.
	private static String processSourceInsertSql(String tableName, String valueSql) {
		final StringBuilder sb = new StringBuilder();
		sb.append("insert into " + tableName);
		sb.append("(");
		sb.append("tranType, tranId, lot, accId");
		for (final String fieldName : MappingHandlerLib.getMappingField()) {
			if (MappingHandlerLib.isSourceField(fieldName)) {
				sb.append("," + fieldName);
			}
		}
		sb.append(")");
		sb.append("values");
		sb.append(valueSql);
		return sb.toString();

	}

	// Opens a source row without closing it; getFooterSql appends the source fields and the
	// closing parenthesis.
	private static String processSourceSqlData(String sourceTranType, Long sourceTranId, String sourceTranLot,
			Long accId) {
		final StringBuilder sql = new StringBuilder();
		sql.append("(");
		sql.append("'" + escapeSql(sourceTranType) + "',");
		sql.append(sourceTranId + ",");
		sql.append("'" + escapeSql(sourceTranLot) + "',");
		sql.append(accId);
		return sql.toString();
	}

	// A complete ref-source row: the referenced type, id and lot, then this transaction's type and
	// id.
	private static String processRefSourceSqlData(String sourceTranType, Long sourceTranId, String sourceTranLot,
			String tranType, Long tranId) {
		final StringBuilder sql = new StringBuilder();
		sql.append("(");
		sql.append("'" + escapeSql(sourceTranType) + "',");
		sql.append(sourceTranId + ",");
		sql.append("'" + escapeSql(sourceTranLot) + "',");
		sql.append("'" + escapeSql(tranType) + "',");
		sql.append(tranId);
		sql.append(")");
		return sql.toString();
	}

	// Queries, in one call, the ids of this transaction's header, lines, remarks, detail lines
	// (final only) and source links, then queues one DELETE per non-empty set. Results are read by
	// position: the last two are the source tables and the first three are header, lines and
	// remarks. The detail result is third from the end only when genModel adds it. Fewer than four
	// results queue nothing.
	private static void removeOldData(boolean genModel, List<String> sqlList, String tranType, Long tranId,
			String accDFModule) {
		final String mainName = getMainTableName(genModel, accDFModule);
		final String remName = getRemTableName(genModel, accDFModule);
		final String accName = getAccTable(genModel, accDFModule);
		final String detailName = getDetailAccTable(genModel, accDFModule);
		String accdfsourceName = "accdfsource";
		String accdfrefsourceName = "accdfrefsource";
		if (accDFModule.equals("accDFE")) {
			accdfsourceName = "extaccdfsource";
			accdfrefsourceName = "extaccdfrefsource";
		}
		final String tranTypeSql = escapeSql(tranType);
		final String accDFModuleSql = escapeSql(accDFModule);
		// remove old data
		final StringBuilder sb = new StringBuilder();
		sb.append("select id from " + mainName + " where ce01Module = '" + tranTypeSql + "' and sTranId = " + tranId);
		if (!genModel) {
			sb.append(" and accDFModule ='" + accDFModuleSql + "'");
		}
		sb.append(";");
		sb.append("select id from " + accName + " where ce01Module = '" + tranTypeSql + "' and sTranId = " + tranId);
		if (!genModel) {
			sb.append(" and accDFModule ='" + accDFModuleSql + "'");
		}
		sb.append(";");
		sb.append("select a.id from " + remName + " a, " + mainName + " b where a.hId = b.id and b.ce01Module = '" + tranTypeSql
				+ "' and b.sTranId = " + tranId);
		if (!genModel) {
			sb.append(" and b.accDFModule ='" + accDFModuleSql + "'");
		}
		sb.append(";");
		if (genModel) {
			sb.append("select id from " + detailName + " where ce01Module = '" + tranTypeSql + "' and sTranId = "
					+ tranId);
			sb.append(";");
		}
		sb.append("select id from " + accdfsourceName + " where tranType = '" + tranTypeSql + "' and tranId = " + tranId);
		sb.append(";");
		sb.append("select id from " + accdfrefsourceName + " where tranType = '" + tranTypeSql + "' and tranId = " + tranId);
		sb.append(";");

		final List<SqlTable> results = CawDs.getResults(sb.toString());
		if (results == null || results.size() < 4) {
			return;
		}
		final int size = results.size();

		// Deletes are queued with the dependent tables first and the header last.
		removeOldData(sqlList, results.get(size - 1), accdfrefsourceName);
		removeOldData(sqlList, results.get(size - 2), accdfsourceName);
		if (genModel) {
			removeOldData(sqlList, results.get(size - 3), detailName);
		}
		removeOldData(sqlList, results.get(2), remName);
		removeOldData(sqlList, results.get(1), accName);
		removeOldData(sqlList, results.get(0), mainName);
	}

	private static void removeOldData(List<String> sqlList, SqlTable chkTable, String tableName) {
		final String sql = removeOldData(chkTable, tableName);
		if (!StringLib.isEmpty(sql)) {
			sqlList.add(sql);
		}
	}

	// For example, ids 4 and 9 give delete from t where id in (4,9); no rows give an empty string.
	private static String removeOldData(SqlTable chkTable, String tableName) {
		String ids = "";
		for (Iterator iterator = chkTable.iterator(); iterator.hasNext();) {
			int rec = (Integer) iterator.next();
			long id = chkTable.getLong(rec, "id");
			if (!StringLib.isEmpty(ids)) {
				ids += ",";
			}
			ids += id;
		}
		String sql = "";
		if (!StringLib.isEmpty(ids)) {
			sql = "delete from " + tableName + " where id in (" + ids + ");";
		}
		return sql;
	}

	// Reads row 1 of whichever table, main or footer, matches the name and has the field.
	// Otherwise it returns an empty string, which getAccId converts to 0.
	private static Object getFieldValue(String mainTableName, SqlTable mainTable, String footerTableName,
			SqlTable footerTable, String fieldTable, String fieldName) {
		if (fieldTable.equals(mainTableName) && mainTable.isFieldExist(fieldName)) {
			return mainTable.getValue(1, fieldName);
		} else if (fieldTable.equals(footerTableName) && footerTable.isFieldExist(fieldName)) {
			return footerTable.getValue(1, fieldName);
		}
		return "";
	}

	// Both string flags follow isStr, with no length limit.
	private static Object calcFormula(boolean removeHtmlTags, String formula, Map<String, SqlTable> tableMap, boolean isStr) {
		return calcFormula(removeHtmlTags, formula, tableMap, isStr, isStr, 0);
	}

	// A formula that is exactly @D_table_field for a known table is read directly from row 1.
	// Otherwise the referenced fields are gathered into formulaData, and FormulaLib evaluates the
	// formula as a number or a string. With retStr the result comes back as a quoted SQL literal
	// with quotes doubled, cut to maxLength when positive; for example, it's gives 'it''s'.
	private static Object calcFormula(boolean removeHtmlTags, String formula, Map<String, SqlTable> tableMap, boolean isStr, boolean retStr, int maxLength) {
		for (String tableName : tableMap.keySet()) {
			// startsWith also matches longer names such as @D_so_cusId_c for table so. chkField is
			// then cusId_c, which is not a column, so the generic path is taken.
			if (formula.startsWith("@D_" + tableName + "_")) {
				String chkField = formula.substring(("@D_" + tableName + "_").length());
				SqlTable chkTable = tableMap.get(tableName);
				if (chkTable.isFieldExist(chkField)) {
					if (isStr) {
						String retValue = chkTable.getValueStr(1, chkField);
                        if (maxLength > 0 && maxLength < retValue.length()) {
                            retValue = retValue.substring(0, maxLength);
                        }
                        return "'" + retValue.replace("'", "''") + "'";
					} else {
						return chkTable.getValue(1, chkField);
					}
				}
			}
		}
		final Map<String, Object> formulaData = new HashMap();
		for (String tableName : tableMap.keySet()) {
			addFormulaData(removeHtmlTags, formula, formulaData, tableMap.get(tableName), tableName, tableName, true);
		}
		final FormulaDto dto = new FormulaDto();
		dto.setFormula(formula);
		dto.setData(formulaData);

		if (!isStr) {
			dto.setType(FormulaReturnType.NUMBER);
		} else {
			dto.setType(FormulaReturnType.STRING);
		}
		Object value = FormulaLib.run(dto);
		if (retStr) {
			String retValue = ConvertLib.toString(value);
            if (maxLength > 0 && maxLength < retValue.length()) {
                retValue = retValue.substring(0, maxLength);
            }
            value = "'" + retValue.replace("'", "''") + "'";
		}
		return value;
	}

	// Adds to formulaData only the columns the formula mentions, keyed as prefix_column with
	// underscores removed from the column name. For a lookup column referenced with a suffix it
	// adds _c (code) and _d (description). While addLookup is true it also loads the referenced
	// record's columns under the longer prefix, such as so_cusId_name.
	private static void addFormulaData(boolean removeHtmlTags, String formula, Map<String, Object> formulaData, SqlTable myTable,
			String myTableName, String prefix, boolean addLookup) {
		final DdTable ddTable = CawGlobal.getDDTable(myTableName);
		for (DdColumn col : ddTable.getColumn().values()) {
			String colName = col.getName().replace("_", "");
			String keyValue = prefix + "_" + colName;
			if (formula.contains("@D_" + keyValue)) {
				formulaData.put(keyValue, getFieldValue(removeHtmlTags, col, myTable.getValue(1, col.getName())));
			}
			if (formula.contains("@D_" + keyValue + "_")) {
				CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
				// Lookups with the erp_import_id pattern are left out.
				if ((Object) pattern instanceof LookupPattern && !pattern.getCode().equals("erp_import_id")) {
					long refId = myTable.getLong(1, col.getName());
					if (refId != 0) {
						StLookupDto dto = StLookupLib.getDto(pattern.getCode(), refId);
						if (dto != null) {
							formulaData.put(keyValue + "_c", dto.getCode());
							formulaData.put(keyValue + "_d", dto.getDesc());
						}
					} else {
						formulaData.put(keyValue + "_c", "");
						formulaData.put(keyValue + "_d", "");
					}
					if (addLookup) {
						StSearchInfo stSearch = CawGlobal.getSearchInfo(pattern.getCode());
						if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
							Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
							if (chkModule != null) {
								SqlTable chkTable = CawDs.getResult("select * from " + chkModule.getMainTable()
										+ " where id =" + refId);
								if (chkTable != null && chkTable.size() > 0) {
									addFormulaData(removeHtmlTags, formula, formulaData, chkTable,
											chkModule.getMainTable(), keyValue, false);
								}
							}
						}
					}
				}
			}
		}
	}

	// Columns with the html pattern have their tags stripped when requested.
	private static Object getFieldValue(boolean removeHtmlTags, DdColumn col, Object fieldValue) {
		if (removeHtmlTags && "html".equals(col.getDefPattern())) {
			fieldValue = StringLib.removeHtmlTags(ConvertLib.toString(fieldValue));
		}
		return fieldValue;
	}

	private static Map<String, SqlTable> getRefTableMap(Map<String, SqlTable> refDatas, String mainTableName,
			String remTableName, String sourceTableName, SqlTable sourceTable) {
		return MacCheckerUtil.getRefTableMap(refDatas, mainTableName, sourceTableName, sourceTable);
	}

	// Checking for an existing period is required, except for temporary vouchers of modules with
	// notGenVoucherNoNeedChkPrd set.
	private static boolean isNeedChekPrd(String moduleName, boolean genModel) {
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && !genModel) {
			return !ConvertLib.toBoolean(module.getParam().get("notGenVoucherNoNeedChkPrd"));
		}
		return true;
	}

	private static Object getAccPrd(Long beId, Date tDate) {
		return getAccPrd(beId, tDate, true);
	}

	// Finds the periods for tDate. When checking is needed and no enabled period covers the date,
	// the message names the missing period. The cached company setting zeroes disabled period
	// kinds; without a cached entry both ids are taken as found. When the cache itself is absent
	// or the setting is empty, the result is an invalid-period message.
	private static Object getAccPrd(Long beId, Date tDate, boolean needChekPrd) {
		CheckMsg msg = null;
		AccPrd accPrd = null;
		SqlTable accPrdTable = MacUtil.getAccprdTable(beId, tDate);
		if (needChekPrd && !FinanceUtil.isEnablePeriodExists(beId, accPrdTable)) {
			String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(beId, accPrdTable));
			errorMsg = errorMsg.replace("%module%",
					"[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]");
			msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, errorMsg);
			msg.setInfo_desc(errorMsg);
			return msg;
		}
		if (CawCache.isCacheExist("erp_accPrdSetting")) {
			if (CawCache.getObject("erp_accPrdSetting", beId) != null) {
				// a cached period setting exists: use it to decide which periods apply
				SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
				if (accPrdSetting != null && accPrdSetting.size() > 0) {
					accPrd = new AccPrd(tDate,
							accPrdSetting.getBoolean(1, "monthlyEnable") ? accPrdTable
									.getLong(1, "monthlyPeriodId") : 0L,
							accPrdSetting.getBoolean(1, "weeklyEnable") ? accPrdTable.getLong(1, "weeklyPeriodId")
									: 0L);
				}
			} else { // no cached period setting: take the periods from the database directly
				accPrd = new AccPrd(tDate, accPrdTable.getLong(1, "monthlyPeriodId"),
						accPrdTable.getLong(1, "weeklyPeriodId"));
			}
		}
		if (accPrd == null) {
			msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.invalidAccPeriod"));
			msg.setInfo_desc(CawGlobal.getMess("ce01_core.invalidAccPeriod"));
			return msg;
		}
		return accPrd;
	}

	@Deprecated
	public static String genCode(SqlTable maint) {
		return genCode(maint, "accDF");
	}

	// accDFE codes use the extjl numbering on extmaint; every other key uses jl on maint.
	public static String genCode(SqlTable maint, String accDFModule) {
		if (accDFModule.equals("accDFE")) {
			return genCode("extjl", "extmaint", maint);
		} else {
			return genCode("jl", "maint", maint);
		}
	}

	// Generates a code from the module's auto-code setting by placing mainTable into a freshly
	// created entity of that module. Returns null when either EJB cannot be found, auto-generation
	// is off, or GenCodeLib does not pass. The entity's main data is replaced, so only mainTable's
	// values feed the numbering.
	public static String genCode(String moduleName, String mainTableName, SqlTable mainTable) {
		AutoGenCodeLocal autoGenCodeEJB = null;
		try {
			autoGenCodeEJB = JNDILocator.getInstance().lookupEJB(AutoGenCodeEJB.class, AutoGenCodeLocal.class);
		} catch (NamingException e) {
			CawLog.logException(e);
		}
		if (autoGenCodeEJB == null)
			return null;
		GenCodeSetting gcs = autoGenCodeEJB.getGenCodeSetting(moduleName);
		if (gcs == null || !gcs.isUseAutoGen())
			return null;
		CawEntityCurdAction curdEJB = null;
		try {
			curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (curdEJB == null)
			return null;

		SeCreateParam tempCreateParam = new SeCreateParam(moduleName);
		EntityResult entityResult = curdEJB.createEntity(tempCreateParam);
		SqlEntity calcEntity = entityResult.getEntity();
		calcEntity.setMainData(mainTable);
		CheckMsg msg = GenCodeLib.genCode(calcEntity, gcs);
		if (msg != null && msg.isPass()) {
			return msg.getInfo();
		}
		return null;
	}

	// Returns false when a line of this transaction's vouchers has account 0 under a rule
	// requiring an account, or posts to a group account. It checks the final, detail and temporary
	// lines for accDF and accDFE, and only the temporary lines for accDFS. It runs on conn so
	// uncommitted rows count, and passes only when the single union result is empty.
	protected static boolean chkAccIdEmpty(Connection conn, Long beId, String tranType, Long tranId,
			String accDFModule) {
		boolean chkStatus = true;
		final String tranTypeSql = escapeSql(tranType);
		final String accDFModuleSql = escapeSql(accDFModule);
		final StringBuilder sb = new StringBuilder();
		if (accDFModule.equals("accDFE")) {
			sb.append(" select t.id ");
			sb.append(" from extt t, chacc c, extmaint m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId + " and m.beId =" + beId);
			sb.append(" union all ");
			sb.append(" select t.id ");
			sb.append(" from extdetailt t , chacc c, extmaint m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId + " and m.beId =" + beId);
			sb.append(" union all ");
			sb.append(" select t.id ");
			sb.append(" from actempvoucheracc t , chacc c, actempvoucher m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId);
			sb.append(" and m.accDFModule = '" + accDFModuleSql + "' and m.beId =" + beId);
		} else if (accDFModule.equals("accDFS")) {
			sb.append(" select t.id ");
			sb.append(" from actempvoucheracc t , chacc c, actempvoucher m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId);
			sb.append(" and m.accDFModule = '" + accDFModuleSql + "' and m.beId =" + beId);
		} else {
			sb.append(" select t.id ");
			sb.append(" from t , chacc c, maint m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId + " and m.beId =" + beId);
			sb.append(" union all ");
			sb.append(" select t.id ");
			sb.append(" from detailt t , chacc c, maint m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId + " and m.beId =" + beId);
			sb.append(" union all ");
			sb.append(" select t.id ");
			sb.append(" from actempvoucheracc t , chacc c, actempvoucher m, mainaccdf f");
			sb.append(" where t.accId = c.id and ((c.id = 0 and f.isAccReq = 1) or c.groupAcc = 1) ");
			sb.append(" and m.id = t.hId and m.accdfId = f.id");
			sb.append(" and m.ce01Module = '" + tranTypeSql + "' and m.sTranId =" + tranId);
			sb.append(" and m.accDFModule = '" + accDFModuleSql + "' and m.beId =" + beId);
		}
		List<SqlTable> chkTable = getSqlResults(conn, sb.toString());
		if (chkTable != null && (chkTable.size() != 1 || chkTable.get(0).size() > 0)) {
			chkStatus = false;
		}
		return chkStatus;
	}

	// Doubles single quotes; null stays null.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// 回傳第一個借貸不平衡的日期; 全部平衡時回傳空日期.
	protected static Date checkDateBalance(Connection conn, Long beId, String tranType, Long tranId, String accDFModule) {
		// Sums domAmt × c_d per date over the lines of vouchers whose rule has isValidBal set. The
		// tables are the final, detail and temporary lines for accDF and accDFE, and the temporary
		// lines only for accDFS. It runs on conn so uncommitted rows count.
		Date retDate = DateLib.getEmptyTime();
		StringBuilder sb = new StringBuilder();
		String tranTypeSql = getUpdateString(tranType);
		String accDFModuleSql = getUpdateString(accDFModule);

		if(accDFModule.equals("accDFE")){
			sb.append(" select t.tDate ");
			sb.append(" from (");
			sb.append(" select t.tDate, t.virDeptId, t.domAmt, t.c_d ");
			sb.append(" from extt t, extmaint m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId + " and m.beId =" + beId);

			sb.append(" union all ");

			sb.append(" select t.tDate, t.virDeptId, t.domAmt, t.c_d ");
			sb.append(" from extdetailt t , extmaint m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId + " and m.beId =" + beId);

			sb.append(" union all ");

			sb.append(" select t.tDate, t.virDeptId, t.domAmt, t.c_d ");
			sb.append(" from actempvoucheracc t , actempvoucher m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId);
			sb.append(" and m.accDFModule = '"+ accDFModuleSql + "' and m.beId =" + beId);

			sb.append(" ) t");

			sb.append(" group by t.tDate");

			sb.append(" having sum(t.domAmt * t.c_d) != 0");
		}else if(accDFModule.equals("accDFS")){
			sb.append(" select t.tDate ");

			sb.append(" from actempvoucheracc t , actempvoucher m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId);
			sb.append(" and m.accDFModule = '"+ accDFModuleSql + "' and m.beId =" + beId);

			sb.append(" group by t.tDate");

			sb.append(" having sum(t.domAmt * t.c_d) != 0");
		}else {
			sb.append(" select t.tDate ");
			sb.append(" from (");
			sb.append(" select t.tDate, t.virDeptId, t.domAmt, t.c_d ");
			sb.append(" from t , maint m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId + " and m.beId =" + beId);

			sb.append(" union all ");

			sb.append(" select t.tDate, t.virDeptId, t.domAmt, t.c_d ");
			sb.append(" from detailt t , maint m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId + " and m.beId =" + beId);

			sb.append(" union all ");

			sb.append(" select t.tDate, t.virDeptId, t.domAmt, t.c_d ");
			sb.append(" from actempvoucheracc t , actempvoucher m, mainaccdf f");
			sb.append(" where m.id = t.hId and m.accdfId = f.id and f.isValidBal = 1");
			sb.append(" and m.ce01Module = '"+ tranTypeSql + "' and m.sTranId ="+ tranId);
			sb.append(" and m.accDFModule = '"+ accDFModuleSql + "' and m.beId =" + beId);

			sb.append(" ) t");

			sb.append(" group by t.tDate");

			sb.append(" having sum(t.domAmt * t.c_d) != 0");
		}

		List<SqlTable> chkTable = getSqlResults(conn, sb.toString());

		if (chkTable != null && chkTable.size() > 0 && chkTable.get(0).size() > 0) {
			retDate = (Date)chkTable.get(0).getValue(1, "tDate");
		}

		return retDate;
	}

	protected static List<SqlTable> getSqlResults(Connection conn, String sql) {
		return getSqlResults(conn, new MacQuery(sql));
	}

	protected static List<SqlTable> getSqlResults(Connection conn, MacQuery query) {
		return MacCheckerUtil.getSqlResults(conn, query);
	}

	// Delegates to MacCheckerUtil with the same connection.
	public static boolean runSqlList(Connection conn, List<String> sqlList) throws Exception{
		return MacCheckerUtil.runSqlList(conn, sqlList);
	}

	// 逐條執行 SQL, 出錯時關閉 statement 並把例外拋出.
	public static void runSqlException(Connection conn, List<String> sqlList) throws Exception {
		PreparedStatement state = null;
		try {
			for (String sql : sqlList) {
				// Blank entries are skipped. Each entry is logged and executed as one statement
				// string; entries built in this class often join several statements with
				// semicolons.
				if (!StringLib.isEmpty(sql)) {
					CawLog.info(sql);
					state = CawDs.prepareStatement_Conn(conn, sql);
					state.execute();
					state.close();
				}
			}
		}
		catch (Exception e) {
			throw e;
		} finally {
			try{
				if(state != null && !state.isClosed()) state.close();
			}catch (SQLException e){
			}
		}
	}
	// 若 sumMethod 為 excludeAiCode, 回傳要排除的欄位 (含所有 AI 欄位); 否則回傳空 List.
	private static List<String> getSumMethodExcludeFields(String sumMethod) {
		List<String> excludeFields = ListLib.newList();
		if (sumMethod.equals("excludeAiCode")) {
			excludeFields.add("proId");
			excludeFields.add("cusId");
			excludeFields.add("venId");
			excludeFields.add("staffId");
			excludeFields.add("cnDeptId");
			excludeFields.add("virDeptId");

			// Adds AI1 through AIn, where n is ErpStaticVar.AICode.numAICode.
			for (int i=1; i<= ErpStaticVar.AICode.numAICode.intValue(); i++)
				excludeFields.add("AI" + i);
		}
		return excludeFields;
	}

	// With updateOption upJlOnly, copies into the transaction header each batch-update field that
	// the UI marked in the updateFieldsFromUI JSON list and that exists both in tranList and in
	// the module's main table. Other update options change nothing.
	private static void updateDataToReGenJl(String moduleName, SqlEntity entity, SqlTable tranList,int rec){
		if (tranList.isFieldExist("updateOption")) {
			String updateOption = tranList.getValueStr(rec, "updateOption");
			String updateFieldsFromUIJson = tranList.getValueStr(rec, "updateFieldsFromUI");

			List<String> updateFieldsFromUI = MacJSONUtil.jsonToList(updateFieldsFromUIJson, String.class);
			if (MacUtil.isIn(updateOption, new String[]{"upJlOnly"})) {
				List<DdColumn> updateFields = FinanceUtil.getBatchGenJlUpdateFields(true);
				DdTable mainDdt = CawGlobal.getDDTable(CawGlobal.getModule(moduleName).getMainTable());
				SqlTable mainTable = entity.getMainData();
				for (DdColumn updateField : updateFields) {
					String fieldName = updateField.getName();
					String tranListField = fieldName;
					String mainField = fieldName;
					if (fieldName.equals("doctypeId")) { // doctypeId is read from jlDoctypeId and written to jlTypeId
						if (tranList.isFieldExist("jlDoctypeId"))
							tranListField = "jlDoctypeId";
						mainField = "jlTypeId";
					}
					if (updateFieldsFromUI.contains(tranListField) && tranList.isFieldExist(tranListField) &&
							mainDdt.getColumn().containsKey(mainField))
						mainTable.setValue(1, mainField, tranList.getValue(rec, tranListField));
				}
			}
		}
	}

	// 將確認了的更新欄位加入 sb 字串中.
	public static void loadTranAddBatchUpdateFields(StringBuilder sb, String[] skipField, Map<String, DdColumn> aliasColMap, String alias) {
		// Appends " , alias.name " for each batch-update field that is not in skipField and is
		// present in aliasColMap. For example, alias m and staffId give " , m.staffId ".
		for (DdColumn ddc : FinanceUtil.getBatchGenJlUpdateFields(true)) {
			String name = ddc.getName();
			if (MacUtil.isIn(name, skipField)) continue;
			if (!aliasColMap.containsKey(name)) continue;
			sb.append(" , " + alias + "." + name + " ");
		}
	}

	// Text for a quoted SQL literal with single quotes doubled; ConvertLib.toString decides what
	// null becomes.
	private static String getUpdateString(Object obj) {
		return ConvertLib.toString(obj).replace("'", "''");
	}

	// Refuses dates on or before the company's frozen date of type code '03'. It returns a FAILED
	// message whose JSON describes the frozen date and the offending field for display, or null
	// when the date is allowed or no frozen date exists. Only the first frozen-date row is used.
	private static CheckMsg chkAcFrozenDate(Long beId,Date tDate, String tableName, String columnName) {
		CheckMsg msg = null;
		SqlTable myTable = CawDs.getSqlResult("select * from frozendate where beId = "+ beId + " and frozenTypeId in (select id from frozentype f where f.code = '03')" );
		if(myTable != null && myTable.size() > 0) {
			Date frozenDate = (Date)myTable.getValue(1, "frozenDate");
			long frozentypeId = myTable.getLong(1, "frozenTypeId");
			if (!tDate.after(frozenDate)) {
				msg = CheckMsgLib.createMsg(CawError.FAILED, "");

				JSONObject dateList = new JSONObject();
				JSONObject fieldList = new JSONObject();
				JSONObject fieldMaxDateList = new JSONObject();

				dateList.put("frozenDate",CawGlobal.getMess("ce01_core.frozenType_03")+ " : " +MacUtil.formatDate(frozenDate));
				// The field label comes from the data-dictionary cache; fieldList stays empty when
				// the column is unknown.
				DdTable table = (DdTable)CawCache.getObject("ddCache", tableName);
				DdColumn column = table.getColumn().get(columnName);

				if(column != null){
					fieldList.put(tableName +"^v^" + columnName, CawGlobal.getMess(table.getMess()) + "-" + CawGlobal.getMess(column.getMess()) + " : "+ MacUtil.formatDate(tDate));
				}
				fieldMaxDateList.put(tableName +"^v^" + columnName, tDate);

				JSONObject showInfo = new JSONObject();
				showInfo.put("dateList", dateList);
				showInfo.put("fieldList", fieldList);
				showInfo.put("frozentypeId", frozentypeId);
				showInfo.put("maxFrozenDate", frozenDate);
				showInfo.put("fieldMaxDateList", fieldMaxDateList);
				msg.setJsonStr(MacJSONUtil.objectToJson(showInfo));
			}
		}
		return msg;
	}

}
