package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.share.data.SqlTable;
import java.sql.SQLException;

public class SqlTableCurdEAO {

    public long save(StUpdateParam arg0) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public void delete(StDeleteParam arg0) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public SqlTable getEmptyTable(String arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlTable read(StReadParam arg0) {
        throw new UnsupportedOperationException();
    }
}
