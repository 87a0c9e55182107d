package com.zaldator.core.ejb.ds;

import com.zaldator.CawConfig;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Runs the SQL it is given, as written, on the program's data source (MySQL's JSON forms that MariaDB has not in
 * MariaDB's). The statement is a String or a MacQuery (named parameters); several statements separated by ";" run as
 * one batch.
 * <p>
 * The data source is the JNDI DataSource named by the setting caw.ds.jndi (default
 * java:jboss/datasources/ErpDS). When the setting caw.ds.url is given, a MariaDB data source for
 * that JDBC URL is used instead (with caw.ds.user and caw.ds.password). The program manages its
 * JDBC transactions itself (setAutoCommit, commit, rollback), so the server's data source is a
 * non-JTA one.
 */
public class CawDs {

    public static final String DEFAULT_JNDI = "java:jboss/datasources/ErpDS";

    private static volatile DataSource dataSource;

    private static DataSource getDataSource() throws SQLException {
        DataSource ds = dataSource;
        if (ds == null) {
            synchronized (CawDs.class) {
                if (dataSource == null) {
                    dataSource = createDataSource();
                }
                ds = dataSource;
            }
        }
        return ds;
    }

    private static DataSource createDataSource() throws SQLException {
        String url = CawConfig.getConfig("caw.ds.url");
        if (url != null && !url.isEmpty()) {
            MariaDbDataSource ds = new MariaDbDataSource(url);
            String user = CawConfig.getConfig("caw.ds.user");
            if (user != null && !user.isEmpty()) {
                ds.setUser(user);
            }
            String password = CawConfig.getConfig("caw.ds.password");
            if (password != null) {
                ds.setPassword(password);
            }
            return ds;
        }
        String jndi = CawConfig.getConfig("caw.ds.jndi");
        if (jndi == null || jndi.isEmpty()) {
            jndi = DEFAULT_JNDI;
        }
        try {
            return (DataSource) new InitialContext().lookup(jndi);
        } catch (NamingException e) {
            throw new SQLException("data source " + jndi + " not found", e);
        }
    }

    /** Forgets the data source, so that the next call looks it up again from the settings. */
    public static synchronized void reset() {
        dataSource = null;
    }

    /**
     * A new connection of the data source, in auto-commit mode; the caller sets its own
     * transaction on it and closes it. Null when the data source cannot be reached.
     */
    public static Connection getConnection() {
        try {
            return getDataSource().getConnection();
        } catch (SQLException e) {
            CawLog.logException(e);
            return null;
        }
    }

    public static PreparedStatement prepareStatement_Conn(Connection conn, String sql) throws SQLException {
        return conn.prepareStatement(sql);
    }

    /** The first result table of the statement, or null when it gives none or fails. */
    public static SqlTable getSqlResult(Object query) {
        List<SqlTable> tables = getSqlResults(query);
        return tables == null || tables.isEmpty() ? null : tables.get(0);
    }

    public static SqlTable getResult(Object query) {
        return getSqlResult(query);
    }

    public static SqlTable getReportResult(String sql) {
        return getSqlResult(sql);
    }

    public static List<SqlTable> getResults(Object query) {
        return getSqlResults(query);
    }

    /** Every result table of the statement, in order (none for an empty statement); null when it fails. */
    public static List<SqlTable> getSqlResults(Object query) {
        MacQuery macQuery = toQuery(query);
        if (isEmpty(macQuery)) {
            return new ArrayList<>();
        }
        try (Connection conn = getDataSource().getConnection();
             PreparedStatement stmt = prepare(conn, macQuery)) {
            List<SqlTable> tables = new ArrayList<>();
            boolean isResult = stmt.execute();
            while (true) {
                if (isResult) {
                    tables.add(SqlTableLib.genSqlTable(stmt.getResultSet()));
                } else if (stmt.getUpdateCount() == -1) {
                    break;
                }
                isResult = stmt.getMoreResults();
            }
            return tables;
        } catch (SQLException e) {
            CawLog.error(macQuery.getQuery());
            CawLog.logException(e);
            return null;
        }
    }

    /** Runs the statement and returns the sum of its update counts; an empty statement is not run. */
    public static int runUpdate(Object query) throws SQLException {
        MacQuery macQuery = toQuery(query);
        if (isEmpty(macQuery)) {
            return 0;
        }
        try (Connection conn = getDataSource().getConnection();
             PreparedStatement stmt = prepare(conn, macQuery)) {
            return execute(stmt);
        }
    }

    private static int execute(PreparedStatement stmt) throws SQLException {
        int count = 0;
        boolean isResult = stmt.execute();
        while (true) {
            if (!isResult) {
                int updated = stmt.getUpdateCount();
                if (updated == -1) {
                    break;
                }
                count += updated;
            }
            isResult = stmt.getMoreResults();
        }
        return count;
    }

    /** Runs a statement prepared by the caller and returns its result sets as report tables. */
    public static List<CawReportSqlTable> getReportSqlTable(PreparedStatement stmt) throws SQLException {
        List<CawReportSqlTable> tables = new ArrayList<>();
        boolean isResult = stmt.execute();
        while (isResult || stmt.getUpdateCount() != -1) {
            if (isResult) {
                SqlTable table = SqlTableLib.genSqlTable(stmt.getResultSet());
                CawReportSqlTable reportTable = new CawReportSqlTable();
                for (SqlTableField field : table.getFields()) {
                    reportTable.addField(field.getCopy());
                }
                for (int row = 1; row <= table.size(); row++) {
                    reportTable.addRow();
                    for (SqlTableField field : table.getFields()) {
                        reportTable.setValue(row, field.getName(), table.getValue(row, field.getName()));
                    }
                }
                tables.add(reportTable);
            }
            isResult = stmt.getMoreResults();
        }
        return tables;
    }

    private static MacQuery toQuery(Object query) {
        if (query instanceof MacQuery) {
            return (MacQuery) query;
        }
        return new MacQuery(query == null ? "" : query.toString());
    }

    /** A statement of nothing but blanks and ";" (a batch that its builder left empty). */
    private static boolean isEmpty(MacQuery query) {
        String sql = query.getQuery();
        return sql == null || sql.replace(";", "").trim().isEmpty();
    }

    /** MySQL's JSON forms that MariaDB has not: CAST('text' AS JSON), which is the text, and x->>'path'. */
    private static final Pattern JSON_CAST = Pattern.compile("CAST\\(('[^']*')\\s+AS\\s+JSON\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern JSON_UNQUOTE = Pattern.compile("([\\w.`]+)\\s*->>\\s*('[^']*')");

    private static PreparedStatement prepare(Connection conn, MacQuery query) throws SQLException {
        String sql = JSON_UNQUOTE.matcher(JSON_CAST.matcher(query.getPreparedQuery()).replaceAll("$1"))
                .replaceAll("JSON_UNQUOTE(JSON_EXTRACT($1, $2))");
        if (query.isPrintSql()) {
            CawLog.info(sql);
        }
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < query.getParamCount(); i++) {
            Object value = query.getParam(i);
            if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
                stmt.setTimestamp(i + 1, new Timestamp(((Date) value).getTime()));
            } else {
                stmt.setObject(i + 1, value);
            }
        }
        return stmt;
    }
}
