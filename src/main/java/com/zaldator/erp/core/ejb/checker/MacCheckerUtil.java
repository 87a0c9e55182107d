/*
 * Static helpers for ERP save and delete checks: they look up service beans, run SQL against a
 * connection or the shared data source, and validate entity data into CheckMsg objects whose
 * MsgLocators point at a table, field and row. The class keeps no state of its own, so callers may
 * invoke any helper in any order. Reference-table support runs in two stages: processRefTableMap
 * reads a condition formula and loads every table it refers to, then getRefTableMap narrows that
 * preloaded map to the rows matching one source record.
 */
package com.zaldator.erp.core.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.LocatorType;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.interfaces.local.BsRuleLocal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.MultiFlowLocal;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

public class MacCheckerUtil {

    /**
     * Delegates to MacEJBLib, which now owns the lookup; the same holds for the other deprecated
     * getters below.
     */
    @Deprecated
    public static SearchLocal getSearchEJB() {
        return MacEJBLib.getSearchEJB();
    }

    @Deprecated
    public static MacSearchLocal getMacSearchEJB() {
        return MacEJBLib.getMacSearchEJB();
    }

    @Deprecated
    public static ErpQueryLocal getQueryEJB() {
        return MacEJBLib.getQueryEJB();
    }

    @Deprecated
    public static BsRuleLocal getBsRuleEJB() {
        return MacEJBLib.getBsRuleEJB();
    }

    @Deprecated
    public static MultiFlowLocal getMultiFlowEJB() {
        return MacEJBLib.getMultiFlowEJB();
    }

    @Deprecated
    public static ProLocal getProEJB() {
        return MacEJBLib.getProEJB();
    }

    public static SqlEntityEAOLocal getSqlEntityEAO() {
        SqlEntityEAOLocal entityEAO = null;
        try {
            // Looks up the bean by its JNDI name; a NamingException is only printed, so callers
            // get null and must check for it.
            entityEAO = JNDILocator.getInstance().lookupEJB("SqlEntityEAO",
                    SqlEntityEAOLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        if (entityEAO == null) {
            return null;
        }
        return entityEAO;
    }

    public static SqlTable excuteQuery(String tableName, String cond) {
        // All three query helpers return null instead of throwing when the search bean cannot be
        // obtained.
        MacSearchLocal search = getMacSearchEJB();
        if (search != null) {
            return search.searchDataByCond(tableName, cond);
        }
        return null;
    }

    public static SqlTable excuteQueryByCode(String tableName, String code) {
        MacSearchLocal search = getMacSearchEJB();
        if (search != null)
            return search.searchDataByCode(tableName, code);
        return null;
    }

    public static SqlTable excuteQuery(String tableName, Long Id) {
        MacSearchLocal search = getMacSearchEJB();
        if (search != null)
            return search.searchDataById(tableName, Id);
        return null;
    }

    public static SqlTable getFkCheck(Module module) {
        // The cached table holds every foreign-key check row; when it is absent from the cache the
        // result is null, not an empty table.
        Object check = CawCache.getObject("erp_fkCheck", "erp_fkCheck");
        if (check == null)
            return null;
        Set<String> moduleTables = module.getTable().keySet();
        String moduleName = module.getName();
        // Builds an empty table with the cached table's structure, which the anonymous appender
        // then fills from the cached rows.
        SqlTable myCheck = ((SqlTable) check).genEmptyTable();
        TableAppendAuto append = new TableAppendAuto(myCheck, (SqlTable) check) {
            // Tracks check ids already taken, so a checkId that repeats in the cache is copied
            // once and the first occurrence wins.
            private Set<String> checkIds = new HashSet<String>();

            @Override
            public boolean condition() {
                String srcTable = getIncData().getString(incRow, "srcTable");
                String refTable = getIncData().getString(incRow, "refTable");
                String checkId = getIncData().getString(incRow, "checkId");
                // checkId must contain at least two underscores: for "sale_inv_x" this gives
                // source module "sale" and, on the next line, target module "inv".
                String srcModule = checkId.substring(0, checkId.indexOf("_"));
                String tarModule = checkId.substring(checkId.indexOf("_") + 1, checkId.indexOf("_", checkId.indexOf("_") + 1));
                // A row is kept when either its source or reference table belongs to this module,
                // or the module name equals the source or target module in its checkId.
                boolean add = (moduleTables.contains(srcTable) || moduleTables.contains(refTable) || srcModule.equals(moduleName)
                    || tarModule.equals(moduleName)) && !checkIds.contains(checkId);
                if (add)
                    checkIds.add(checkId);
                return add;
            }

            @Override
            public void init() {
                // Adds the chkType column that manualAppend fills for each appended row.
                getSrcData().addField(new SqlTableField("chkType", String.class));
            }

            @Override
            public boolean isNeedAutoAppend() {
                return true;
            }

            @Override
            public void manualAppend() {
                String checkId = getSrcData().getString(srcRow, "checkId");
                String srcModule = checkId.substring(0, checkId.indexOf("_"));
                // Labels the row "source" when its source table is one of the module's tables or
                // the module name ends with the checkId's source module; otherwise it is "dest".
                // This uses endsWith, while the filter above uses equals.
                if (moduleTables.contains(getSrcData().getString(srcRow, "srcTable")) || moduleName.endsWith(srcModule))
                    getSrcData().setString(srcRow, "chkType", "source");
                else
                    getSrcData().setString(srcRow, "chkType", "dest");
            }

        };
        append.action();
        return myCheck;
    }

    /**
     * 检查表的主体和footer表头是否为空
     *
     * @param table     表
     * @param tableName 显示到errorMsg中的table名称
     * @return 检查信息
     */
    public static CheckMsg checkEmptyTable(SqlTable table, String tableName) {
        CheckMsg msg = null;
        // A null table and a table with no rows are treated alike; a table with rows yields null,
        // meaning no error.
        if (table == null || table.size() == 0) {
            DdTable ddTable = CawGlobal.getDDTable(tableName);
            msg = CheckMsgLib.createMsg(CoreError.EMPTY_TABLE, tableName);
            // Without a data-dictionary entry the default EMPTY_TABLE text is kept. With one, the
            // localized template gets the quoted, localized table caption in place of %tableName%.
            if (ddTable != null) {
                msg.setInfo_desc(
                        CawGlobal.getMess("ce01_core.chkMainFooterEmp").replace("%tableName%", "\"" + CawGlobal.getMess(ddTable.getMess()) + "\""));
            }
            MsgLocator locator = new MsgLocator(tableName, "");
            // A Table-type locator marks the whole table rather than a single field.
            locator.setType(LocatorType.Table);
            msg.getLocators().add(locator);
        }
        return msg;
    }

    public static boolean runSqlList(Connection conn, List<String> sqlList) throws Exception {
        PreparedStatement state = null;
        try {
            for (String sql : sqlList) {
                // Null or empty entries are skipped, so a list may hold placeholders.
                if (!StringLib.isEmpty(sql)) {
                    CawLog.info(sql);
                    // Each statement is closed right after it runs. The finally block only closes
                    // the one still open when an exception cut the loop short.
                    state = CawDs.prepareStatement_Conn(conn, sql);
                    state.execute();
                    state.close();
                }
            }
        } catch (SQLException e) {
            // The first SQLException stops the remaining statements and returns false. Statements
            // already executed are not undone here, and non-SQL exceptions propagate to the
            // caller.
            CawLog.logException(e);
            return false;
        } finally {
            try {
                if (state != null && !state.isClosed())
                    state.close();
            } catch (SQLException e) {
            }
        }
        return true;
    }

    public static List<SqlTable> getSqlResults(Connection conn, String sql) {
        return getSqlResults(conn, new MacQuery(sql));
    }

	/**
     * 通过Query执行sql并返回结果表
     */
    public static List<SqlTable> getSqlResults(Connection conn, MacQuery query) {
        PreparedStatement prepStmt = null;
        List<SqlTable> stList = new ArrayList<>();
        String sql = query.getPreparedQuery();
        try {
            prepStmt = CawDs.prepareStatement_Conn(conn, sql);
            CawLog.info(sql);
            // JDBC parameter indexes start at 1 while the query's parameter list starts at 0,
            // hence i - 1.
            for (int i = 1; i <= query.getParamCount(); i++) {
                Object obj = query.getParam(i - 1);
                if (obj instanceof Date) {
                    // java.util.Date values are bound as Timestamp so the time of day is kept.
                    prepStmt.setTimestamp(i, new Timestamp(((Date) obj).getTime()));
                } else {
                    prepStmt.setObject(i, query.getParam(i - 1));
                }

            }
            boolean result = prepStmt.execute();
            int count = 0;
            // Walks every result of the statement, which may be a batch or procedure. Result sets
            // are collected and update counts skipped. The loop stops only when getMoreResults is
            // false and getUpdateCount returns -1, the JDBC signal that no results remain.
            do {
                if (result) {
                    SqlTable st = SqlTableLib.genSqlTable(prepStmt.getResultSet());
                    if (st != null) {
                        stList.add(st);
                    }
                } else {
                    count = prepStmt.getUpdateCount();
                }
                result = prepStmt.getMoreResults();
            } while (result || count != -1);
        } catch (SQLException e) {
            // SQL errors are only logged, so the caller receives whatever tables were collected
            // before the failure, possibly none.
            CawLog.logException(e);
        } finally {
            try {
                if (prepStmt != null && !prepStmt.isClosed())
                    prepStmt.close();
            } catch (Exception e) {
            }
        }

        return stList;
    }

    /**
     * 某些类每次只能有一个default记录
     */
    public static List<CheckMsg> chkExistDefault(List<CheckMsg> msgs, SqlTable chkTable, String tableName) {
        // Two messages are prepared up front: msg collects surplus default rows and msg2 collects
        // default rows that are also expired. Each is added to msgs only if it received a locator.
        CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.existDefault"));
        CheckMsg msg2 = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        msg2.setInfo_desc(CawGlobal.getMess("ce01_core.defaultCanNotExpire"));
        boolean hasDefault = false;
        for (int i = 1; i <= chkTable.size(); i++) {
            if (chkTable.getBoolean(i, "default")) {
                // The first default row is accepted and every later one is flagged. With defaults
                // on rows 1, 3 and 4, locators point at rows 3 and 4.
                if (hasDefault) {
                    MsgLocator locator = new MsgLocator(tableName, "default");
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                } else hasDefault = true;
                // The expired check applies to every default row, the first included, and only
                // when the table has an expired column.
                if (chkTable.isFieldExist("expired") && chkTable.getBoolean(i, "expired")) {
                    MsgLocator locator = new MsgLocator(tableName, "expired");
                    locator.setRow(i);
                    msg2.getLocators().add(locator);
                }
            }
        }
        if (msg.getLocators().size() > 0)
            msgs.add(msg);
        if (msg2.getLocators().size() > 0)
            msgs.add(msg2);
        return msgs;
    }

    /**
     * 检查分期付款资料
     *
     * @param param   CurdParam
     * @param hpName  分期的子表名称
     * @param isSales 销售类分期付款
     */
    public static List<CheckMsg> checkHpInfo(SeSaveParam param, String hpName, boolean isSales) {
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        String mainTable = entity.getMainTableName();
        // Only the "hp" payment method is validated. Any other method clears the instalment rows,
        // resets installNo to 0 and returns null rather than an empty list.
        if (mainData.getString(1, "method").equals("hp")) {
            CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            int dayofmonth = mainData.getInteger(1, "dayOfMonth");
            // Day of month is accepted from 0 to 31 inclusive.
            if (dayofmonth > 31 || dayofmonth < 0) {
                validError.getLocators().add(new MsgLocator(mainTable, "dayOfMonth"));
            }
            double ttlhprate = 0;
            double ttlhpamt = 0;
            String hpSetting = mainData.getString(1, "hpSetting");
            SqlTable hpData = entity.getData(hpName);
            // the instalments are the rows saved, + Row's too, as the reopen lays out installNo rows
            mainData.setInteger(1, "installNo", hpData.size());
            Date previousDate = DateLib.getEmptyTime();
            List<MsgLocator> cpDateLocators = new ArrayList<>();
            for (int i = 1; i <= hpData.size(); i++) {
                if (i != 1) {
                    previousDate = (Date) hpData.getValue(i - 1, "cpDate");
                    // Each row's cpDate must not be earlier than the previous row's; row 1 has no
                    // predecessor and is never flagged.
                    if (((Date) hpData.getValue(i, "cpDate")).compareTo(previousDate) < 0) {
                        MsgLocator locator = new MsgLocator(hpName, "cpDate");
                        locator.setRow(i);
                        cpDateLocators.add(locator);
                    }

                }
                // Under the "dayAfterInv" setting every instalment needs a non-zero aInvDay.
                if (hpSetting.equals("dayAfterInv") && hpData.getInteger(i, "aInvDay") == 0) {
                    MsgLocator locator = new MsgLocator(hpName, "aInvDay");
                    locator.setRow(i);
                    validError.getLocators().add(locator);
                }
                // The rate total is rounded to 2 decimals after each addition, so drift does not
                // accumulate. The total must then equal exactly 100; for example, 33.33 + 33.33 +
                // 33.34 gives 100.00.
                ttlhprate = MathLib.round(ttlhprate + hpData.getDouble(i, "hpRate"), 2);
                ttlhpamt += hpData.getDouble(i, "amt");
            }
            if (cpDateLocators.size() > 0) {
                CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE,
                        CawGlobal.getMess("ce01_core.hpErrorMess6"));
                errorMsg.setInfo_desc(CawGlobal.getMess("ce01_core.hpErrorMess6"));
                errorMsg.setLocators(cpDateLocators);
                msgs.add(errorMsg);
            }
            if (ttlhprate != 100) {
                CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE,
                        CawGlobal.getMess("ce01_core.hpErrorMess2"));
                errorMsg.setInfo_desc(CawGlobal.getMess("ce01_core.hpErrorMess2"));
                msgs.add(errorMsg);

            }
            // The amount total is rounded to the business entity's amount decimals and compared
            // with the header amount within 1e-7. Any larger difference reports hpErrorMess5 for
            // sales or hpErrorMess4 otherwise.
            ttlhpamt = MathLib.round(ttlhpamt, MacUtil.getAmtDecimal(mainData.getLong(1, "beId")));
            if (Math.abs(ttlhpamt - mainData.getDouble(1, "amt")) > 0.0000001) {
                String mess = "ce01_core.hpErrorMess" + (isSales ? "5" : "4");
                CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                errorMsg.setInfo_desc(CawGlobal.getMess(mess));
                msgs.add(errorMsg);
            }
            if (validError.getLocators().size() > 0) {
                msgs.add(validError);
            }
            return msgs;
        } else {
            entity.getData(hpName).clear();
            entity.getMainData().setInteger(1, "installNo", 0);
        }
        return null;
    }

    public static Map<String, SqlTable> processRefTableMap(String condFormula, String mainTableName, SqlTable mainTable,
                                                           String footerTablename, SqlTable footerTable) {
        Map<String, SqlTable> refDatas = new HashMap<>();
        if (!StringLib.isEmpty(condFormula)) {
            Set<String> refTableList = new HashSet<>();
            // Finds each "FIELD":"..." pair in the formula, ignoring case. The substring below
            // skips the colon and the opening quote and drops the closing quote, leaving only the
            // value.
            Pattern fieldPattern = Pattern.compile("\"FIELD\":\".+?\"", Pattern.CASE_INSENSITIVE);
            Matcher fieldM = fieldPattern.matcher(condFormula);

            SqlTable refTable = null;
            while (fieldM.find()) {
                String fieldGroup = fieldM.group();
                String fieldName = fieldGroup.substring(fieldGroup.indexOf(":") + 2, fieldGroup.length() - 1);
                // Only dotted names refer to another table. The part before the first dot is the
                // map key, and each distinct key is loaded once even if the formula repeats it.
                if (fieldName.contains(".")) {
                    String[] array = fieldName.split("\\.");
                    if (array.length >= 2 && !refTableList.contains(array[0])) {
                        refTableList.add(array[0]);
                        refTable = getRefTable(array[0], mainTableName, mainTable, footerTablename, footerTable);
                        if (refTable != null)
                            refDatas.put(array[0], refTable);
                    }
                }
            }
        }

        return refDatas;
    }

    /**
     * 处理影响审核判断的参考表
     *
     * @param refTableName    参考表名称
     * @param mainTableName   主表名
     * @param mainTable       主表
     * @param footerTablename 子表名
     * @param footerTable     子表
     */
    private static SqlTable getRefTable(String refTableName, String mainTableName, SqlTable mainTable, String footerTablename,
                                        SqlTable footerTable) {
        SqlTable retTable = null;
        // The key must read "<sourceTable>_<sourceField>#<refTable>", for example "so_cusId#cus".
        // A name holding an extra "_" or "#" fails the length checks and yields null.
        String[] array = refTableName.split("#");
        if (array.length == 2) {
            String[] sourceArray = array[0].split("_");
            if (sourceArray.length == 2) {
                String sourceTableName = sourceArray[0];
                String sourceFieldName = sourceArray[1];
                String chkTableName = array[1];
                // The source table must be the main or footer table actually passed in and must
                // have the source field; otherwise nothing is loaded.
                if (sourceTableName.equals(mainTableName) && mainTable != null && mainTable.isFieldExist(sourceFieldName)) {
                    retTable = getRefTable(chkTableName, sourceTableName, sourceFieldName, mainTable);
                } else if (sourceTableName.equals(footerTablename) && footerTable != null && footerTable.isFieldExist(sourceFieldName)) {
                    retTable = getRefTable(chkTableName, sourceTableName, sourceFieldName, footerTable);
                }
            }

        }
        return retTable;
    }

    private static SqlTable getRefTable(String refTableName, String sourceTableName, String sourceFieldName, SqlTable chkTable) {
        // 取得多条资料的条件
        String refListStr = "-1";
        DdTable dTable = null;
        DdColumn dColumn = null;
        for (int rec = 1; rec <= chkTable.size(); rec++) {
            Long refId = ConvertLib.toLong(chkTable.getValue(rec, sourceFieldName));
            if (refId != 0) {
                refListStr = refListStr + ", " + refId;
            }
        }
        if (refListStr.length() > 2) {
            dTable = CawGlobal.getDDTable(sourceTableName);
            dColumn = dTable.getColumn().get(sourceFieldName);
            CawPattern pattern = CawGlobal.getPattern(dColumn.getDefPattern());
            // Only lookup-pattern columns whose search info names an access module are followed.
            // The query runs only when MacUtil.isIn accepts the reference table against that
            // module's main table and "proco".
            if (pattern instanceof LookupPattern) {
                StSearchInfo stSearch = CawGlobal.getSearchInfo(dColumn.getDefPattern());
                if (stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule())) {
                    Module chkModule = CawGlobal.getModule(stSearch.getAccessModule());
                    if (chkModule != null && MacUtil.isIn(refTableName, chkModule.getMainTable(), "proco")) {
                        String chkId = "id";
                        // proco rows are matched on hId; every other reference table is matched on
                        // id.
                        if ("proco".equals(refTableName))
                            chkId = "hId";
                        StringBuilder sb = new StringBuilder();
                        sb.append("select * from " + refTableName);
                        sb.append(" where " + chkId + " in ( " + refListStr + ")");
                        SqlTable refTable = CawDs.getSqlResult(sb.toString());
                        // An empty result is returned as null, so the caller leaves that key out
                        // of the map.
                        if (refTable != null && refTable.size() > 0)
                            return refTable;
                    }
                }
            }
        }
        return null;
    }

    public static Map<String, SqlTable> getRefTableMap(Map<String, SqlTable> refDatas, String mainTableName, String sourceTableName, SqlTable sourceTable) {
        Map<String, SqlTable> retDatas = new HashMap<String, SqlTable>();
        SqlTable refTable = null;
        for (String tableName : refDatas.keySet()) {
            String[] array = tableName.split("#");
            String[] sourceArray = array[0].split("_");
            // Keys accepted by MacUtil.isIn against the main table name keep their whole preloaded
            // table.
            if (MacUtil.isIn(mainTableName, array[0], sourceArray[0])) {
                retDatas.put(tableName, refDatas.get(tableName));
            } else if (sourceArray[0].equals(sourceTableName)) {
                String sourceFieldName = sourceArray[1];
                Long refId = ConvertLib.toLong(sourceTable.getValue(1, sourceFieldName));
                if (refId != 0) {
                    String chkId = "id";
                    if (array.length > 1 && "proco".equals(array[1]))
                        chkId = "hId";
                    refTable = refDatas.get(tableName);
                    for (int rec = 1; rec <= refTable.size(); rec++) {
                        if (refId == refTable.getLong(rec, chkId)) {
                            retDatas.put(tableName, SqlTableLib.copyRow(rec, refTable));
                            break;
                        }
                    }
                }
            }
        }
        return retDatas;
    }

    public static CheckMsg checkIRevOfSaveData(SeCurdParam param) {
        // Only save requests are version-checked, and new records (id 0) are skipped.
        if (!(param instanceof SeSaveParam))
            return null;
        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
        SqlTable data = entity.getMainData();
        long id = data.getLong(1, "id");
        int iRev = data.getInteger(1, "iRev");
        if (id == 0)
            return null;
        StringBuilder sql = new StringBuilder();
        sql.append("select iRev from ").append(param.getModuleInfo().getMainTable());
        sql.append(" where id =").append(id);

        SqlTable table = CawDs.getSqlResult(sql.toString());
        // The check passes when the stored row is missing or the submitted iRev is not lower than
        // the stored one. Submitting 3 against a stored 4 yields a VERSION_ERROR.
        if (table == null || table.size() <= 0 || iRev >= table.getInteger(1, "iRev"))
            return null;

        CheckMsg msg = CheckMsgLib.createMsg(CawError.VERSION_ERROR, "");

        sql = new StringBuilder();
        // The second query names the last modifier and the modification time. Those are appended
        // to the version message so the user can see who saved in between.
        sql.append("select a.lastModifyDate,a.lastModifyUid,b.desc from ").append(param.getModuleInfo().getMainTable());
        sql.append(" a inner join user b on(a.lastModifyUid =b.id)");
        sql.append(" where a.id =").append(id);

        table = CawDs.getSqlResult(sql.toString());
        if (table != null && table.size() > 0) {
            String userDesc = table.getString(1, "desc");
            // The lookup description of the stored lastModifyUid replaces the joined user desc
            // when the lookup finds one.
            StLookupDto userDto = StLookupLib.getDto("user", table.getLong(1, "lastModifyUid"));
            if (userDto != null) {
                userDesc = userDto.getDesc();
            }
            StringBuilder info = new StringBuilder();
            info.append(CawGlobal.getMess("core.lastModifyUid")).append(" : ").append(userDesc).append(", ");
            info.append(CawGlobal.getMess("core.lastModifyDate")).append(" : ").append(table.getValueStr(1, "lastModifyDate"));

            msg.setInfo_desc(msg.getInfo_desc() + " " + info.toString());
        }
        return msg;
    }

    /**
     * 获取当前模块中被fk引用的错误异常
     */
    public static CheckMsg getFkMsg(SeCurdParam param, String fkTableName, String fkColumnName) {
        String mess = CawGlobal.getMess("ce01_core.deleteColumnReference");
        // Fills the generic overload with the current entity id, module name and main table, using
        // "id" as the referenced column.
        return getFkMsg(mess, param.getEntityId(), param.getModule(), param.getModuleInfo().getMainTable(),
                "id", fkTableName, fkColumnName);
    }

    public static CheckMsg getFkMsg(String message, long id, String moduleName, String tableName, String columnName,
                                    String fkTableName, String fkColumnName) {
        // All details travel as a JSON string on the message, with the id written as text.
        JSONObject json = new JSONObject();
        json.put("message", message);
        json.put("id", String.valueOf(id));
        json.put("module", moduleName);
        json.put("table", tableName);
        json.put("col", columnName);
        json.put("fk_table", fkTableName);
        json.put("fk_col", fkColumnName);
        CheckMsg result = CheckMsgLib.createMsg(CawError.SQL_FK_EXCEPTION, "fk_info");
        result.setException(message);
        result.setJsonStr(json.toJSONString());
        return result;
    }

    /**
     * The check only applies to new records (id not above 0). It fails when a record (id not 0) with
     * the same beId already exists, allowing one config per beId.
     */
    public static CheckMsg chkBeConfigUnique(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        // Any positive id means an existing record, so the uniqueness check is skipped.
        if (main.getLong(1, "id") > 0)
            return null;
        long beId = main.getLong(1, "beId");
        // the empty row of id 0 that each table holds is no record
        SqlTable result = CawDs.getSqlResult("select a.beId from " + entity.getMainTableName() + " a where a.id != 0 and a.beId = " + beId + ";");
        if (result == null || result.size() <= 0)
            return null;
        // Any matching row for the same beId is enough to reject the save.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.DATATRAN_EXISTALREADY, "");
        msg.setInfo_desc(CawGlobal.getMess("ce01_core.beCacheUniqueChk"));
        return msg;
    }
}
