/*
 * Static helpers for entity checkers: looking up the entity CRUD bean to create, update or resave
 * records, reading a record by module and id, running SQL and collecting its result sets, building
 * simple SQL DTOs, flagging table fields, and reading flags from a save request's JSON parameters.
 * The resave path loads an entity, saves it through the CRUD bean and logs the outcome into the
 * xshosaverecord table. Several helpers return null, 0 or an empty list instead of throwing when a
 * lookup or query fails.
 */
package com.zaldator.erp.sho.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeRunSqlDto;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlCond;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.NamingException;

public class CheckerUtil {

    /**
     * Returns null when the CRUD bean cannot be found through JNDI; the naming error is only
     * printed.
     */
    public static EntityResult createEntity(SeCreateParam createParam){
        CawEntityCurdAction curdEJB = null;
        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        if(curdEJB==null){
            CawLog.error("cannot create CawEntityCurdAction");
            return null;
        }else{
            return curdEJB.createEntity(createParam);
        }
    }

    /**
     * Same lookup as createEntity; null means the bean was unavailable, not that the save was
     * rejected.
     */
    public static CheckResult updateEntity(SeSaveParam saveParam){
        CawEntityCurdAction curdEJB = null;
        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        if(curdEJB==null){
            CawLog.error("cannot create CawEntityCurdAction");
            return null;
        }else{
            return curdEJB.updateEntity(saveParam);
        }
    }

    /**
     * Runs the SQL, takes the distinct values of its id column and resaves each in turn; for
     * example ids 5, 5, 7 resave records 5 and 7 once each. Returns an empty list when the query
     * yields no rows.
     */
    public static List<CheckResult> resaveModule(String moduleName, String sqlProc){
        List<CheckResult> checkResults = new ArrayList<>();
        SqlTable result = CawDs.getResult(sqlProc);
        if(SHOUtil.hasData(result)){
            List<Long> list = Arrays.stream(result.getLongArray("id")).boxed().distinct().collect(Collectors.toList());
            if(SHOUtil.hasData(list)){
                for (Long id : list) {
                    checkResults.add(resaveModule(moduleName, id));
                }
                return checkResults;
            }
        }
        return checkResults;
    }

    /**
     * Returns null when the module is unknown, the record cannot be loaded, the lookup or save
     * throws, or the save returns no result.
     */
    public static CheckResult resaveModule(String moduleName, long id){
        Module module = CawGlobal.getModule(moduleName);
        CheckResult checkResult = null;
        if(module!=null){
            SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
            SeReadParam readParam = new SeReadParam(moduleName);
            readParam.setEntityId(id);
            SqlEntity tarEntity = curdEao.loadEntity(readParam);
            if(tarEntity!=null){
                UserDto user = CawContext.getUser();
                // The save runs under the system user when the context has no user; the context
                // user is not restored afterwards.
                if(user==null){
                    CawContext.setUser(CawGlobal.getSysUser());
                }
                String code = tarEntity.getMainData().getString(1, "code");
                CawLog.info("start to resave " + CawGlobal.getMess("en", module.getMess()) + " : " + code );
                SeSaveParam saveParam = new SeSaveParam(moduleName);
                saveParam.setSqlEntity(tarEntity);
                saveParam.setEntityId(id);
                try {
                    CawEntityCurdAction entityCurd =  JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
                    checkResult = entityCurd.updateEntity(saveParam);
                    if(checkResult!=null){
                        // One row per resave goes into xshosaverecord: status success with an
                        // empty detail, or fail with each message description on its own line.
                        // Text values go through escapeSqlLiteral because they sit inside quoted
                        // literals.
                        StringBuffer sb = new StringBuffer();
                        sb.append("insert into xshosaverecord (tranId, code, module, status, detail) ");
                        if(!checkResult.isPass()){
                            CawLog.error("resave fail" + CawGlobal.getMess("en", module.getMess()) + " : " + code );
                            StringBuffer errorMessage = new StringBuffer();
                            checkResult.getMsgs().stream().map(msg->msg.getInfo_desc()).forEach(info->{
                                CawLog.error(info);
                                errorMessage.append(info);
                                errorMessage.append(System.lineSeparator());
                            });
                            sb.append( String.format("values (%s, '%s', '%s', '%s', '%s')", id, escapeSqlLiteral(code), escapeSqlLiteral(module.getName()), "fail", escapeSqlLiteral(errorMessage.toString())));
                        }else{
                            CawLog.info("complete to resave " + CawGlobal.getMess("en", module.getMess()) + " : " + code);
                            sb.append( String.format("values (%s, '%s', '%s', '%s', '%s')", id, escapeSqlLiteral(code), escapeSqlLiteral(module.getName()), "success", ""));
                        }
                        CawDs.runUpdate(sb.toString());
                    }
                } catch (Exception e) {
                    // An exception from the lookup, the save or the log insert is only printed;
                    // checkResult keeps whatever value it had reached.
                    e.printStackTrace();
                }
            }
        }else{
            SHOUtil.error("module is NOT existed");
        }
        return checkResult;
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // For example O'Neil becomes O''Neil; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns 0 when the main table has no data or no beId column; otherwise the beId of its first
     * row.
     */
    public static long getBeId(SeSaveParam param){
        SqlTable mainData = param.getSqlEntity().getMainData();
        if(SHOUtil.hasData(mainData) && mainData.isFieldExist("beId")){
            return mainData.getLong(1, "beId");
        }
        return 0;
    }

    /**
     * If the table has all given fields, builds an input-invalid message that locates
     * those fields on every row meeting the given condition; returns null otherwise.
     */
    @Deprecated
    public static CheckMsg tableContentCheck(SqlTable table, String tableName, SqlCond cond, List<String> fieldNames, String errorMsg){
        // The message is created lazily, so the result is also null when no row meets the
        // condition; each matching row adds one locator per field name.
        CheckMsg msg = null;
        if(!SqlTableUtil.ifAllFieldExisted(table, fieldNames)){
            return msg;
        }
        for(int rec : table){
            if(cond.condition(rec)){
                //error message found and initialize CheckMsg
                if(msg==null){
                    msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                    msg.setInfo_desc(errorMsg);
                }
                for(String fieldName : fieldNames){
                    MsgLocator locator = new MsgLocator(tableName,fieldName);
                    locator.setRow(rec);
                    msg.getLocators().add(locator);
                }
            }
        }
        return msg;
    }


    /**
     * Checks that necessary fields are filled on rows meeting the condition
     * (numbers not zero, strings not empty, dates not empty).
     */
    @Deprecated
	public static CheckMsg fieldNecessary(SqlTable table, String tableName, SqlCond cond, String... fieldNames){
        // Fields missing from the table are skipped. Each blank cell adds a locator for its row
        // and field to one shared message, and columns whose class name matches none of the
        // branches are never flagged.
        CheckMsg msg = null;

        for(String fieldName : fieldNames) {
            if(table.isFieldExist(fieldName)) {
                String fieldClassName = table.getField(fieldName).getFieldClassName();
                for(int rec : table){
                    boolean correct = true;
                    if(cond.condition(rec)) {
                        if(MacUtil.isIn(fieldClassName,"Double")){
                            if(table.getDouble(rec, fieldName)==0){
                                correct = false;
                            }

                        }else if(MacUtil.isIn(fieldClassName,"Integer")){
                            if(table.getInteger(rec, fieldName)==0){
                                correct = false;
                            }

                        }else if(MacUtil.isIn(fieldClassName,"Long")){
                            if(table.getLong(rec, fieldName)==0){
                                correct = false;
                            }

                        }else if(MacUtil.isIn(fieldClassName,"String")){
                            // A String column counts as blank only when its value equals the empty
                            // string.
                            if(table.getValue(rec, fieldName).equals("")){
                                correct = false;
                            }

                        }else if(MacUtil.isIn(fieldClassName,"Date", "DateTime")){
                            if(DateLib.isEmptyDate((Date)table.getValue(rec, fieldName))){
                                correct = false;
                            }

                        }
                        if (!correct) {
                            if (msg == null) {
                                msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                                msg.setInfo_desc(CawGlobal.getMess("necessary field is missing"));
                            }
                            MsgLocator locator = new MsgLocator(tableName, fieldName);
                            locator.setRow(rec);
                            msg.getLocators().add(locator);
                        }
                    }
                }
            }
        }

        return msg;

    }


    /**
     * Binds parameters in order, converting java.util.Date values to Timestamp, then walks every
     * result the statement produces. A SQLException is logged and the tables gathered so far are
     * returned, possibly none.
     */
    public static List<SqlTable> getSqlResults(Connection conn, MacQuery query){

        PreparedStatement prepStmt = null;
        List<SqlTable> stList = new ArrayList<>();

        try {
            prepStmt = conn.prepareStatement(query.getPreparedQuery());

            CawLog.info(query.getPreparedQuery());

            for(int i = 1; i <= query.getParamCount(); ++i) {
                Object obj = query.getParam(i - 1);
                if (obj instanceof Date) {
                    prepStmt.setTimestamp(i, new Timestamp(((Date)obj).getTime()));
                } else {
                    prepStmt.setObject(i, query.getParam(i - 1));
                }
            }

            boolean result = prepStmt.execute();
            int count = 0;
            // The loop ends only once getMoreResults is false and getUpdateCount returns -1, so
            // result sets that follow update counts are still collected.
            do {
                if (result) {
                    SqlTable st = SqlTableLib.genSqlTable(prepStmt.getResultSet());
                    if (st!=null){
                        stList.add(st);
                    }
                } else {
                    count = prepStmt.getUpdateCount();
                }
                result = prepStmt.getMoreResults();
            } while (result || count != -1);

        } catch (SQLException e) {
            CawLog.logException(e);
        } finally {
            // Closing the statement also closes its result sets; the connection stays open for the
            // caller.
            if (prepStmt != null) {
                try {
                    prepStmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return stList;
    }

    public static List<SqlTable> getSqlResults(Connection conn, String sql){
        return getSqlResults(conn, new MacQuery(sql));
    }

    /**
     * Builds the revision-bump statement only when updateSql is null; a non-null buffer comes back
     * unchanged, so repeated calls add the statement at most once. The table name and id fill the
     * two ? marks.
     */
    public static StringBuffer updateVersion(StringBuffer updateSql, String mainTable, Long id) {
        if(updateSql==null){
            updateSql = new StringBuffer();
            updateSql.append(StrUtil.genSqlStrObjects("update ? as a set a.iRev = a.iRev + 1 where a.id = ?",
                    new Object[]{mainTable, id}) + ";");
        }
        return updateSql;
    }

    public static SeRunSqlDto getSimpleSeRunSqlDto(String mysql) {
        SeRunSqlDto dto = new SeRunSqlDto();
        dto.setSql(mysql);
        return dto;
    }

    /**
     * The returned function appends to the one list created here: each call adds a DTO for its SQL
     * and returns that same growing list, so after calls with "a" then "b" it holds two DTOs.
     */
    public static Function<String, List<SeRunSqlDto>> createSimpleSqlSciprt(){
        List<SeRunSqlDto> dtos = ListLib.newList();
        Function<String, List<SeRunSqlDto>> function = (String sql) -> {
            SeRunSqlDto dto = new SeRunSqlDto();
            dto.setSql(sql);
            dtos.add(dto);
            return dtos;
        };

        return function;
    }

    /**
     * Returns null when the record cannot be loaded.
     */
    public static SqlEntity readRecord(String module, long id){
        SeReadParam readParam = new SeReadParam(module);
        readParam.setEntityId(id);
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        SqlEntity oldEntity = curdEao.loadEntity(readParam);
        if(oldEntity==null){
            return null;
        }

        return oldEntity;
    }

    /**
     * Matches only when acAction in the JSON parameters equals the string "void"; a missing JSON
     * object or key gives false.
     */
    public static boolean isVoidAction(SeSaveParam param){
        JSONObject jo = param.getJsonParam();
        if(jo != null && jo.get("acAction") != null && jo.get("acAction").equals("void")){
            return true;
        }
        return false;
    }

    public static boolean isUnVoidAction(SeSaveParam param){
        JSONObject jo = param.getJsonParam();
        if(jo != null && jo.get("acAction") != null && jo.get("acAction").equals("unvoid")){
            return true;
        }
        return false;
    }

    /**
     * Only the presence of the import_exteralData key counts, whatever its value.
     */
    public static boolean isImport(SeSaveParam param){
        JSONObject saveParamJSON = param.getJsonParam();
        if(saveParamJSON!=null && saveParamJSON.containsKey("import_exteralData")){
            return true;
        }
        return false;
    }

    /**
     * True for a saveAs action or when the save carries entity id 0; a missing saveActionType
     * leaves the empty string, which matches neither case by itself.
     */
    public static boolean isCreateNew(SeSaveParam param){
        JSONObject saveParamJSON = param.getJsonParam();
        String saveActionType="";
        if(saveParamJSON!=null && saveParamJSON.containsKey("saveActionType")){
            saveActionType= saveParamJSON.getString("saveActionType");
        }
        if(saveActionType.equals("saveAs") || param.getEntityId() == 0){
            return true;
        }
        return false;
    }

}
