package com.zaldator.core.ejb.ds;

import com.zaldator.core.share.data.SqlTable;

/**
 * Facts about the program's database: dbName is its schema name, read once from the data source.
 */
public class CawDsInfo {

    public static String dbName = readDbName();

    private static String readDbName() {
        SqlTable table = CawDs.getSqlResult("select database() as dbName");
        return table == null || table.size() == 0 ? null : table.getValueStr(1, "dbName");
    }
}
