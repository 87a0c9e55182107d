package com.zaldator.core.ejb.lib;

import com.zaldator.core.ejb.ds.CawDsInfo;

/** Facts about the program's database tables. */
public class TableInfoLib {

    /** The schema (database) of the data source; the program has one, whatever the pool name. */
    public static String getSchema(String poolName) {
        return CawDsInfo.dbName;
    }
}
