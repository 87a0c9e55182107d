/*
 * Saves a table's rows by passing the table name and the rows in a StUpdateParam to the
 * SqlTableCurdEAO bean, which it looks up through JNDI on each call.
 */
package com.zaldator.bean.util;

import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.util.JNDILocator;

import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * Saves rows of a table straight to the database, outside a module record.
 */
public class SqlTableDataUtil {

    public static void save(String tableName, SqlTable data) {
        StUpdateParam param = new StUpdateParam();
        param.setTableName(tableName);
        param.setData(data);
        try {
            JNDILocator.getInstance().lookupEJB(SqlTableCurdEAO.class).save(param);
        } catch (NamingException | SQLException e) {
            // Both a failed lookup and an SQL error become an unchecked IllegalStateException that
            // names the table and keeps the original cause.
            throw new IllegalStateException("saving " + tableName, e);
        }
    }
}
