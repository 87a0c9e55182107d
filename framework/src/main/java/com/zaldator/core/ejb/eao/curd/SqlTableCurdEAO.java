package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;

/**
 * Reads, saves and deletes the rows of one table. A row whose id is 0 is inserted and gets the
 * id the database gives it; a row with an id is updated, or inserted with that id when the table
 * does not hold it yet. Only the columns that the table has are written.
 */
@Stateless
public class SqlTableCurdEAO {

    /** The table's columns and no row. */
    public SqlTable getEmptyTable(String tableName) {
        return CawDs.getSqlResult("select * from " + tableName + " where 1 = 0");
    }

    /** The rows of the table that the condition picks; the condition may name the table "a" (a.provider). */
    public SqlTable read(StReadParam param) {
        // the conditions name the table "a" (or "A") where they qualify its columns ("a.ce01Module")
        StringBuilder sql = new StringBuilder("select * from ").append(param.getTableName()).append(" a");
        if (param.getSimpleCond() != null && !param.getSimpleCond().trim().isEmpty()) {
            sql.append(" where ").append(param.getSimpleCond().replaceAll("\\bA\\.", "a."));
        }
        if (param.getRowLimit() > 0) {
            sql.append(" limit ").append(param.getRowLimit());
        }
        return CawDs.getSqlResult(sql.toString());
    }

    /** Saves every row in one transaction and returns the id of the last row. */
    public long save(StUpdateParam param) throws SQLException {
        try (Connection conn = CawDs.getConnection()) {
            if (conn == null) {
                throw new SQLException("no connection to the database");
            }
            conn.setAutoCommit(false);
            try {
                long id = 0;
                SqlTable data = param.getData();
                for (int row = 1; row <= data.size(); row++) {
                    id = saveRow(conn, param.getTableName(), data, row, param.getFields());
                }
                conn.commit();
                return id;
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    public void delete(StDeleteParam param) throws SQLException {
        StringBuilder sql = new StringBuilder("delete from ").append(param.getTableName());
        if (param.getSimpleCond() != null && !param.getSimpleCond().trim().isEmpty()) {
            sql.append(" where ").append(param.getSimpleCond());
        }
        CawDs.runUpdate(sql.toString());
    }

    /** The names of the table's columns, as the database gives them. */
    static Set<String> getColumns(Connection conn, String tableName) throws SQLException {
        Set<String> columns = new LinkedHashSet<>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select * from " + tableName + " where 1 = 0")) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
        }
        return columns;
    }

    /**
     * Writes one row of data to the table: an update when its id is set and found, an insert
     * otherwise. Only fields (all the data's fields when null) that the table has are written.
     * Returns the row's id, which an insert also sets in the data.
     */
    static long saveRow(Connection conn, String tableName, SqlTable data, int row, Collection<String> fields)
            throws SQLException {
        Set<String> columns = getColumns(conn, tableName);
        List<String> names = new ArrayList<>();
        for (String name : fields != null ? fields : data.getFieldsName()) {
            if (!"id".equalsIgnoreCase(name) && columns.contains(name) && data.isFieldExist(name)
                    && !names.contains(name)) {
                names.add(name);
            }
        }
        boolean hasId = columns.contains("id") && data.isFieldExist("id");
        long id = hasId ? data.getLong(row, "id") : 0;
        if (id > 0 && !names.isEmpty()) {
            StringBuilder sql = new StringBuilder("update ").append(tableName).append(" set ");
            for (int i = 0; i < names.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append('`').append(names.get(i)).append("` = ?");
            }
            sql.append(" where id = ?");
            try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
                int index = bind(stmt, data, row, names);
                stmt.setLong(index, id);
                if (stmt.executeUpdate() > 0) {
                    return id;
                }
            }
        } else if (id > 0) {
            try (PreparedStatement stmt = conn.prepareStatement("select id from " + tableName + " where id = ?")) {
                stmt.setLong(1, id);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return id;
                    }
                }
            }
        }
        List<String> insertNames = new ArrayList<>(names);
        if (id > 0) {
            insertNames.add(0, "id");
        }
        StringBuilder sql = new StringBuilder("insert into `").append(tableName).append("` (");
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < insertNames.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append('`').append(insertNames.get(i)).append('`');
            values.append(i == 0 ? "?" : ", ?");
        }
        sql.append(") values (").append(values).append(')');
        try (PreparedStatement stmt = conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)) {
            int index = 1;
            if (id > 0) {
                stmt.setLong(index++, id);
            }
            for (String name : names) {
                setValue(stmt, index++, data.getValue(row, name));
            }
            stmt.executeUpdate();
            if (id <= 0) {
                try (ResultSet keys = stmt.getGeneratedKeys()) {
                    if (keys.next()) {
                        id = keys.getLong(1);
                        if (hasId) {
                            data.setValue(row, "id", id);
                        }
                    }
                }
            }
        }
        return id;
    }

    private static int bind(PreparedStatement stmt, SqlTable data, int row, List<String> names) throws SQLException {
        int index = 1;
        for (String name : names) {
            setValue(stmt, index++, data.getValue(row, name));
        }
        return index;
    }

    static void setValue(PreparedStatement stmt, int index, Object value) throws SQLException {
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
            stmt.setTimestamp(index, new Timestamp(((Date) value).getTime()));
        } else {
            stmt.setObject(index, value);
        }
    }

    /** Runs one statement (or several, separated by ";") on the connection. */
    static void runSql(Connection conn, String sql) throws SQLException {
        CawLog.info(sql);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            while (stmt.getMoreResults() || stmt.getUpdateCount() != -1) {
                // step over every result of a batch, so that an error in a later one is raised
            }
        }
    }

    /** Reads the rows of a query run on the connection. */
    static SqlTable query(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                setValue(stmt, i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                return SqlTableLib.genSqlTable(rs);
            }
        }
    }
}
