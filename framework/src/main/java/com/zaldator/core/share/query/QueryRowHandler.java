package com.zaldator.core.share.query;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.query.entities.QueryOutputColumn;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes part in a query: it may add or change output columns, and it sees the result rows in
 * batches (getBatchHandleSize rows at a time), changing them or dropping those it does not pass.
 * The query engine hands it its arguments, output columns and connection, calls start() once
 * and then handle() per batch.
 */
public class QueryRowHandler {

    private Map<String, Object> argMap = new HashMap<>();
    private Collection<QueryOutputInfo> outputColumns = new ArrayList<>();
    private Connection connection;
    private int batchHandleSize = 1;

    /** Sets what the engine hands over and lets the handler prepare itself. */
    public void start(Map<String, Object> args, Collection<QueryOutputInfo> columns, Connection conn) {
        argMap = args == null ? new HashMap<>() : args;
        outputColumns = columns == null ? new ArrayList<>() : columns;
        connection = conn;
        init();
    }

    /** Whether the rows stay in the result (the handler may have changed them). */
    public boolean handle(SqlTable rows) {
        return pass(rows);
    }

    /** Prepares the handler once its arguments are set; this base needs nothing. */
    protected void init() {
    }

    /** Whether the rows stay in the result; this base keeps them as they are. */
    protected boolean pass(SqlTable rows) {
        return true;
    }

    /** Adds or changes the query's output columns; this base leaves them as they are. */
    public void handleOutputCols(List<QueryOutputColumn> columns) {
    }

    /** Runs SQL in the query's own connection (its temporary tables are there). */
    public SqlTable getSqlResultWithTran(String sql) {
        if (connection == null) {
            return CawDs.getSqlResult(sql);
        }
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return SqlTableLib.genSqlTable(rs);
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public Map<String, Object> getArgMap() {
        return argMap;
    }

    public Collection<QueryOutputInfo> getOutputColumns() {
        return outputColumns;
    }

    public int getBatchHandleSize() {
        return batchHandleSize;
    }

    public void setBatchHandleSize(int batchHandleSize) {
        this.batchHandleSize = batchHandleSize;
    }
}
