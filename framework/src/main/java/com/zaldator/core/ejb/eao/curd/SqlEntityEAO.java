package com.zaldator.core.ejb.eao.curd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.ejb.lib.EaoLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lang.enums.ApvStatus;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdFk;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.dd.RefFk;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * The entities of the modules in the database. A module's main table row has the entity's id;
 * each footer table's rows hold it in their header key column (MdTable.getHpk, "hId" by
 * default) and, where the table is shared, the module's name in its discriminator column.
 * Saving writes the main row and each footer table given, deleting the footer rows that the
 * entity no longer holds.
 */
@Stateless
@Local(SqlEntityEAOLocal.class)
public class SqlEntityEAO implements SqlEntityEAOLocal {

    /** The connection of the delete that runs on this thread. */
    private static final ThreadLocal<Connection> DELETING = new ThreadLocal<>();

    @Override
    public SqlEntity loadEntity(SeReadParam param) {
        Module module = param.getModuleInfo();
        if (module == null) {
            return null;
        }
        try (Connection conn = CawDs.getConnection()) {
            if (conn == null) {
                return null;
            }
            return load(conn, module, param.getEntityId(), param.getIrev());
        } catch (SQLException e) {
            CawLog.logException(e);
            return null;
        }
    }

    @Override
    public SqlEntity loadEntity(SeReadParam param, Connection conn) {
        Module module = param.getModuleInfo();
        try {
            return module == null ? null : load(conn, module, param.getEntityId(), param.getIrev());
        } catch (SQLException e) {
            CawLog.logException(e);
            return null;
        }
    }

    private SqlEntity load(Connection conn, Module module, long id, int irev) throws SQLException {
        String mainTable = module.getMainTable();
        SqlTable main = SqlTableCurdEAO.query(conn, "select * from " + mainTable + " where id = ?", id);
        if (main == null || main.size() == 0) {
            return null;
        }
        // another revision than the stored one is read from the mirror tables
        boolean fromMir = irev > 0 && main.isFieldExist("iRev") && main.getInteger(1, "iRev") != irev
                && EaoLib.hasMirror(mainTable);
        if (fromMir) {
            main = SqlTableCurdEAO.query(conn, "select * from " + mainTable + EaoLib.MIR_SUFFIX
                    + " where id = ? and iRev = ?", id, irev);
            if (main == null || main.size() == 0) {
                return null;
            }
        }
        Map<String, SqlTable> subDatas = new LinkedHashMap<>();
        for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
            String name = entry.getKey();
            if (name.equals(mainTable)) {
                continue;
            }
            DdTable dd = CawGlobal.getDDTable(name);
            if (dd != null && dd.isVirtual()) {
                subDatas.put(name, emptyTable(dd));
                continue;
            }
            List<Object> params = new ArrayList<>();
            boolean footerMir = fromMir && EaoLib.hasMirror(name);
            // the rows in the order they were saved in (itemNo, the row's place in its grid)
            String sql = "select * from " + name + (footerMir ? EaoLib.MIR_SUFFIX : "")
                    + " where " + footerCond(conn, module, name, entry.getValue(), id, params)
                    + (footerMir ? " and iRev = " + irev : "")
                    + (dd != null && dd.getColumn().containsKey("itemNo") ? " order by itemNo, id" : " order by id");
            subDatas.put(name, SqlTableCurdEAO.query(conn, sql, params.toArray()));
        }
        SqlEntity entity = new SqlEntity();
        entity.setModuleType(module.getName());
        entity.setMainTableName(mainTable);
        entity.setMainData(main);
        entity.setSubDatas(subDatas);
        return entity;
    }

    @Override
    public SqlEntity newEntity(SeCreateParam param) {
        Module module = param.getModuleInfo();
        if (module == null) {
            return null;
        }
        SqlTableCurdEAO tableEao = new SqlTableCurdEAO();
        Map<String, SqlTable> subDatas = new LinkedHashMap<>();
        SqlTable main = null;
        for (String name : module.getTable().keySet()) {
            DdTable dd = CawGlobal.getDDTable(name);
            SqlTable table = dd != null && dd.isVirtual() ? emptyTable(dd) : tableEao.getEmptyTable(name);
            if (name.equals(module.getMainTable())) {
                main = table;
            } else if (table != null) {
                // a form table holds the one row of the record's form (its remarks and the like)
                if (MdTable.cpnType_form.equals(module.getTable().get(name).getCpnType())) {
                    setDefaults(table, table.addRow(), dd);
                }
                subDatas.put(name, table);
            }
        }
        if (main == null) {
            return null;
        }
        setDefaults(main, main.addRow(), CawGlobal.getDDTable(module.getMainTable()));
        SqlEntity entity = new SqlEntity();
        entity.setModuleType(module.getName());
        entity.setMainTableName(module.getMainTable());
        entity.setMainData(main);
        entity.setSubDatas(subDatas);
        param.setSqlEntity(entity);
        return entity;
    }

    @Override
    public long saveEntity(SeSaveParam param) {
        try (Connection conn = CawDs.getConnection()) {
            if (conn == null) {
                param.appendCheckMsg(CheckMsgLib.createMsg(CawError.FAILED_SAVE, "no connection to the database"));
                return 0;
            }
            conn.setAutoCommit(false);
            long id = save(param, conn);
            if (id > 0 && param.isPass()) {
                conn.commit();
                return id;
            }
            conn.rollback();
            return 0;
        } catch (SQLException e) {
            CawLog.logException(e);
            fail(param, e);
            return 0;
        }
    }

    @Override
    public long saveEntity(SeSaveParam param, Connection conn) {
        long id = save(param, conn);
        return id > 0 && param.isPass() ? id : -1;
    }

    private long save(SeSaveParam param, Connection conn) {
        Module module = param.getModuleInfo();
        SqlEntity entity = param.getSqlEntity();
        if (module == null || entity == null || entity.getMainData() == null || entity.getMainData().size() == 0) {
            param.appendCheckMsg(CheckMsgLib.createMsg(CawError.INVALID_PARAM, "no module or entity to save"));
            return -1;
        }
        String mainTable = module.getMainTable();
        SqlTable main = entity.getMainData();
        long id = main.isFieldExist("id") ? main.getLong(1, "id") : 0;
        SeRunSqlDto running = new SeRunSqlDto();
        try {
            for (String sql : param.getSqlBefore()) {
                running.setSql(sql);
                SqlTableCurdEAO.runSql(conn, sql);
            }
            if (id > 0 && param.isInsertMir()) {
                SqlTable stored = SqlTableCurdEAO.query(conn, "select * from " + mainTable + " where id = ?", id);
                if (stored != null && stored.size() > 0) {
                    int storedRev = stored.isFieldExist("iRev") ? stored.getInteger(1, "iRev") : 0;
                    String mirSql = EaoLib.getInsertMirSql(module, id, storedRev, null);
                    running.setSql(mirSql);
                    if (!mirSql.isEmpty()) {
                        SqlTableCurdEAO.runSql(conn, mirSql);
                    }
                }
            }
            stamp(main, id <= 0);
            // a main table that several modules share holds each record's module
            if (main.isFieldExist("ce01Module") && main.getString(1, "ce01Module").isEmpty()) {
                main.setValue(1, "ce01Module", module.getName());
            }
            approveUnset(entity);
            running.setSql("save " + mainTable);
            boolean created = id <= 0;
            id = SqlTableCurdEAO.saveRow(conn, mainTable, main, 1, null);
            param.setEntityId(id);
            for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
                String name = entry.getKey();
                SqlTable data = entity.getData(name);
                DdTable dd = CawGlobal.getDDTable(name);
                if (name.equals(mainTable) || data == null || dd != null && dd.isVirtual()) {
                    continue;
                }
                running.setSql("save " + name);
                saveFooter(conn, module, name, entry.getValue(), data, id,
                        main.isFieldExist("beId") ? main.getLong(1, "beId") : 0, created);
            }
        } catch (SQLException e) {
            handleException(param, running, e, true);
            return -1;
        }
        CheckerLib.runTranChecker(param, CheckType.SAVE, CheckRange.SAVING, conn);
        if (!param.isPass()) {
            return -1;
        }
        return runAfterSql(param, param.getSqlAfter(), param.getSqlAfterDtos(), conn) ? id : -1;
    }

    /**
     * A record is approved when it is saved: a module with approval would wait for its workflow, and no workflow is
     * configured here (the workflow engine's stand-in WfEJB takes none). The checkers before the save see the status
     * that it is saved with (CheckerLib).
     */
    public static void approveUnset(SqlEntity entity) {
        SqlTable main = entity == null ? null : entity.getMainData();
        if (main != null && main.size() > 0 && main.isFieldExist("status") && main.getString(1, "status").isEmpty()) {
            main.setValue(1, "status", ApvStatus.Approved.getValue());
        }
    }

    /**
     * Writes a footer table's rows for the main row id and deletes the ones it no longer holds; a row
     * without a business entity of its own is the record's (beId). The rows of a record saved for the first time
     * (created) are its own new rows, also where they were copied from another record with their ids.
     */
    private void saveFooter(Connection conn, Module module, String name, MdTable mdTable, SqlTable data, long id,
            long beId, boolean created) throws SQLException {
        String hpk = EaoLib.getHpk(mdTable);
        String discriminator = discriminator(conn, name, mdTable);
        List<Long> kept = new ArrayList<>();
        for (int row = 1; row <= data.size(); row++) {
            if (data.isFieldExist(hpk)) {
                data.setValue(row, hpk, id);
            }
            if (discriminator != null && data.isFieldExist(discriminator)) {
                data.setValue(row, discriminator, module.getName());
            }
            if (beId > 0 && data.isFieldExist("beId") && data.getLong(row, "beId") == 0) {
                data.setValue(row, "beId", beId);
            }
            if (created && data.isFieldExist("id")) {
                data.setValue(row, "id", 0L);
            }
            if (data.isFieldExist("id") && data.getLong(row, "id") > 0) {
                kept.add(data.getLong(row, "id"));
            }
        }
        // a new record has no rows to delete; the delete would lock the index gap after them, so that a record
        // saved meanwhile on another connection (an inter-company voucher that the save makes) waited for it
        if (!created) {
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("delete from ").append(name).append(" where ")
                    .append(footerCond(conn, module, name, mdTable, id, params));
            for (int i = 0; i < kept.size(); i++) {
                sql.append(i == 0 ? " and id not in (" : ", ").append(kept.get(i));
            }
            sql.append(kept.isEmpty() ? "" : ")");
            try (java.sql.PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
                for (int i = 0; i < params.size(); i++) {
                    stmt.setObject(i + 1, params.get(i));
                }
                stmt.executeUpdate();
            }
        }
        for (int row = 1; row <= data.size(); row++) {
            SqlTableCurdEAO.saveRow(conn, name, data, row, null);
        }
    }

    @Override
    public boolean deleteEntity(SeDeleteParam param) {
        // a record that a delete's checkers delete with it (a multi payment's payments) is deleted in its transaction,
        // so that a refusal of the one keeps them all
        if (DELETING.get() != null) {
            return delete(param, DELETING.get());
        }
        try (Connection conn = CawDs.getConnection()) {
            if (conn == null) {
                param.appendCheckMsg(CheckMsgLib.createMsg(CawError.FAILED_DELETE, "no connection to the database"));
                return false;
            }
            conn.setAutoCommit(false);
            DELETING.set(conn);
            if (delete(param, conn)) {
                conn.commit();
                return true;
            }
            conn.rollback();
            return false;
        } catch (SQLException e) {
            CawLog.logException(e);
            fail(param, e);
            return false;
        } finally {
            DELETING.remove();
        }
    }

    @Override
    public boolean deleteEntity(SeDeleteParam param, Connection conn) {
        return delete(param, conn);
    }

    private boolean delete(SeDeleteParam param, Connection conn) {
        Module module = param.getModuleInfo();
        long id = param.getEntityId();
        if (module == null || id <= 0) {
            param.appendCheckMsg(CheckMsgLib.createMsg(CawError.INVALID_PARAM, "no module or id to delete"));
            return false;
        }
        try {
            // the checkers of the delete read the record it deletes (CusChecker.kickCordchatOff)
            param.getJsonParam().putIfAbsent("sqlEntity", load(conn, module, id, 0));
        } catch (SQLException e) {
            CawLog.logException(e);
        }
        CheckerLib.runTranChecker(param, CheckType.DELETE, CheckRange.DELETEING, conn);
        if (!param.isPass()) {
            return false;
        }
        String mainTable = module.getMainTable();
        SeRunSqlDto running = new SeRunSqlDto();
        try {
            if (param.isInsertMir()) {
                SqlTable stored = SqlTableCurdEAO.query(conn, "select * from " + mainTable + " where id = ?", id);
                if (stored != null && stored.size() > 0) {
                    int storedRev = stored.isFieldExist("iRev") ? stored.getInteger(1, "iRev") : 0;
                    String mirSql = EaoLib.getInsertMirSql(module, id, storedRev, null);
                    running.setSql(mirSql);
                    if (!mirSql.isEmpty()) {
                        SqlTableCurdEAO.runSql(conn, mirSql);
                    }
                }
            }
            for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
                String name = entry.getKey();
                DdTable dd = CawGlobal.getDDTable(name);
                if (name.equals(mainTable) || dd != null && dd.isVirtual()) {
                    continue;
                }
                List<Object> params = new ArrayList<>();
                String sql = "delete from " + name + " where " + footerCond(conn, module, name, entry.getValue(), id, params);
                running.setSql(sql);
                try (java.sql.PreparedStatement stmt = conn.prepareStatement(sql)) {
                    for (int i = 0; i < params.size(); i++) {
                        stmt.setObject(i + 1, params.get(i));
                    }
                    stmt.executeUpdate();
                }
            }
            if (referenced(param, conn, module, id)) {
                return false;
            }
            String sql = "delete from " + mainTable + " where id = " + id;
            running.setSql(sql);
            SqlTableCurdEAO.runSql(conn, sql);
        } catch (SQLException e) {
            handleException(param, running, e, true);
            return false;
        }
        return runAfterSql(param, param.getSqlAfter(), param.getSqlAfterDtos(), conn);
    }

    /**
     * The database keeps no foreign keys: those of the data dictionary (a column's fk=) refuse the delete of a main
     * row that a record of a module still holds, as the key would, with the records (data: tranType, tranId,
     * tranCode) that the references' dialog lists.
     */
    private boolean referenced(SeDeleteParam param, Connection conn, Module module, long id) throws SQLException {
        DdTable main = CawGlobal.getDDTable(module.getMainTable());
        JSONArray data = new JSONArray();
        JSONObject error = new JSONObject();
        for (RefFk ref : main == null ? Collections.<RefFk>emptyList() : main.getRefFk().values()) {
            DdTable table = CawGlobal.getDDTable(ref.getTable());
            DdFk fk = table == null || table.isVirtual() ? null : table.getFk().get(ref.getFkName());
            // a column that the start's reference checks leave out (extLookupCheck=false) keeps no record: the rows
            // that the program keeps by itself for a record (its alerts, its place in a schedule, a copy's link)
            if (fk != null && "false".equals(table.getColumn().get(fk.getColumns()).getParam("extLookupCheck"))) {
                continue;
            }
            Module holder = fk == null ? null : CawGlobal.getModule(EntityLib.getTableModule(ref.getTable()));
            DdTable holderMain = holder == null ? null : CawGlobal.getDDTable(holder.getMainTable());
            if (holderMain == null || data.size() >= 20) {
                continue;
            }
            List<Object> params = new ArrayList<>();
            StringBuilder sql = new StringBuilder("select distinct c.id, c.")
                    .append(holderMain.getColumn().containsKey("code") ? "`code`" : "id").append(" as tranCode, ");
            if (table.getColumn().containsKey("ce01Module")) {
                sql.append("b.ce01Module");
            } else {
                sql.append("?");
                params.add(holder.getName());
            }
            sql.append(" as tranType from `").append(ref.getTable()).append("` b, `").append(holder.getMainTable())
                    .append("` c where b.`").append(fk.getColumns()).append("` = ?");
            params.add(id);
            if (ref.getTable().equals(holder.getMainTable())) {
                sql.append(" and c.id = b.id");
                // the deleted row itself, which may hold its own id, is no reference
                if (ref.getTable().equals(module.getMainTable())) {
                    sql.append(" and b.id != ?");
                    params.add(id);
                }
            } else {
                sql.append(" and c.id = b.`").append(EaoLib.getHpk(holder.getTable().get(ref.getTable()))).append("` and c.id != 0");
            }
            SqlTable found = SqlTableCurdEAO.query(conn, sql.append(" limit 20").toString(), params.toArray());
            for (int row = 1; found != null && row <= found.size(); row++) {
                JSONObject record = new JSONObject();
                record.put("tranType", found.getValueStr(row, "tranType"));
                record.put("tranId", found.getLong(row, "id"));
                record.put("tranCode", found.getValueStr(row, "tranCode"));
                if (data.contains(record)) {
                    continue;
                }
                data.add(record);
                error.putIfAbsent("fk_table", ref.getTable());
                error.putIfAbsent("fk_col", fk.getColumns());
            }
        }
        if (data.isEmpty()) {
            return false;
        }
        error.put("module", module.getName());
        error.put("entityId", id);
        error.put("table", module.getMainTable());
        error.put("col", "id");
        error.put("data", data);
        CheckMsg msg = CheckMsgLib.createMsg(CawError.SQL_FK_EXCEPTION);
        msg.setJsonStr(error.toJSONString());
        param.appendCheckMsg(msg);
        param.setPass(false);
        return true;
    }

    /** The condition that selects a footer table's rows of the main row id; its values go to params. */
    private String footerCond(Connection conn, Module module, String name, MdTable mdTable, long id, List<Object> params)
            throws SQLException {
        String cond = "`" + EaoLib.getHpk(mdTable) + "` = ?";
        params.add(id);
        String discriminator = discriminator(conn, name, mdTable);
        if (discriminator != null) {
            cond += " and `" + discriminator + "` = ?";
            params.add(module.getName());
        }
        return cond;
    }

    /** The footer table's discriminator column, when it is set and the table has it. */
    private String discriminator(Connection conn, String name, MdTable mdTable) throws SQLException {
        String column = mdTable == null ? null : mdTable.getDiscriminatorColumn();
        if (column == null || column.isEmpty() || !SqlTableCurdEAO.getColumns(conn, name).contains(column)) {
            return null;
        }
        return column;
    }

    /** Runs the statements that checkers added; false when one failed and the operation must stop. */
    private boolean runAfterSql(SeCurdParam param, List<String> sqlAfter, List<SeRunSqlDto> sqlAfterDtos, Connection conn) {
        List<SeRunSqlDto> dtos = new ArrayList<>();
        for (String sql : sqlAfter) {
            SeRunSqlDto dto = new SeRunSqlDto();
            dto.setSql(sql);
            dto.setExceptionContinue(false);
            dtos.add(dto);
        }
        dtos.addAll(sqlAfterDtos);
        for (SeRunSqlDto dto : dtos) {
            if (dto.getSql() == null || dto.getSql().replace(";", " ").trim().isEmpty()) {
                continue;
            }
            try {
                SqlTableCurdEAO.runSql(conn, dto.getSql());
            } catch (SQLException e) {
                if (!dto.isExceptionContinue()) {
                    handleException(param, dto, e, false);
                    return false;
                }
                CawLog.error(dto.getSql() + ": " + e.getMessage());
                for (SqlEntityExceptionAdapter adapter : exceptionAdapters(param)) {
                    adapter.handleExceptionAfter(param, dto, e);
                }
            }
        }
        return param.isPass();
    }

    /** Tells the module's exception adapters of the error and fails the operation. */
    private void handleException(SeCurdParam param, SeRunSqlDto running, SQLException e, boolean before) {
        CawLog.error(running.getSql() + ": " + e.getMessage());
        int msgCount = param.getMsgs().size();
        for (SqlEntityExceptionAdapter adapter : exceptionAdapters(param)) {
            if (before) {
                adapter.handleExceptionBefore(param, running, e);
            } else {
                adapter.handleExceptionAfter(param, running, e);
            }
        }
        if (param.getMsgs().size() == msgCount) {
            fail(param, e);
        }
        param.setPass(false);
    }

    private void fail(SeCurdParam param, SQLException e) {
        param.appendCheckMsg(CheckMsgLib.createMsg(CawError.SQL_EXCEPTION, e.getMessage()));
        param.setPass(false);
    }

    private List<SqlEntityExceptionAdapter> exceptionAdapters(SeCurdParam param) {
        List<SqlEntityExceptionAdapter> adapters = new ArrayList<>();
        for (Class<?> checkerClass : CheckerLib.getCheckerClasses(param.getModuleInfo())) {
            if (!SqlEntityExceptionAdapter.class.isAssignableFrom(checkerClass)) {
                continue;
            }
            try {
                Object adapter = param.getCheckers().get(checkerClass);
                if (adapter == null) {
                    adapter = checkerClass.getDeclaredConstructor().newInstance();
                    param.getCheckers().put(checkerClass, adapter);
                }
                adapters.add((SqlEntityExceptionAdapter) adapter);
            } catch (ReflectiveOperationException ex) {
                CawLog.logException(ex);
            }
        }
        return adapters;
    }

    /** Sets who saved the main row and when, and its revision, where the table has those columns. */
    private void stamp(SqlTable main, boolean isNew) {
        UserDto user = CawContext.getUser();
        long uid = user == null || user.getUid() == null ? 0 : user.getUid();
        Date now = new Date();
        if (isNew) {
            if (main.isFieldExist("createUid") && main.getLong(1, "createUid") == 0) {
                main.setValue(1, "createUid", uid);
            }
            if (main.isFieldExist("createDate") && DateLib.isEmptyDate((Date) main.getValue(1, "createDate"))) {
                main.setValue(1, "createDate", now);
            }
        }
        if (main.isFieldExist("lastModifyUid")) {
            main.setValue(1, "lastModifyUid", uid);
        }
        if (main.isFieldExist("lastModifyDate")) {
            main.setValue(1, "lastModifyDate", now);
        }
        if (main.isFieldExist("iRev")) {
            main.setValue(1, "iRev", isNew ? Math.max(1, main.getInteger(1, "iRev")) : main.getInteger(1, "iRev") + 1);
        }
    }

    /** Gives the row of a new record the defaults that the schema gives the table's columns. */
    private static void setDefaults(SqlTable table, int row, DdTable dd) {
        if (dd == null) {
            return;
        }
        for (DdColumn col : dd.getColumn().values()) {
            if (col.getDefValue() != null && table.isFieldExist(col.getName())) {
                table.setValue(row, col.getName(), col.getDefValue());
            }
        }
    }

    /** An empty table with the columns of a table definition (a virtual table has no rows in the database). */
    private static SqlTable emptyTable(DdTable dd) {
        SqlTable table = new SqlTable();
        table.setName(dd.getName());
        for (DdColumn col : dd.getColumn().values()) {
            table.addField(new SqlTableField(col.getName(), col.getJavaType()));
        }
        return table;
    }
}
