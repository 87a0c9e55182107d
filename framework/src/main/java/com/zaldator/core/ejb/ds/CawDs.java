package com.zaldator.core.ejb.ds;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.sql.SQLException;

public class CawDs {

    public static List<CawReportSqlTable> getReportSqlTable(PreparedStatement arg0) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable getResult(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static PreparedStatement prepareStatement_Conn(Connection arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable getReportResult(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable getSqlResult(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static Connection getConnection() {
        throw new UnsupportedOperationException();
    }

    public static int runUpdate(Object arg0) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public static List<SqlTable> getResults(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static List<SqlTable> getSqlResults(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
