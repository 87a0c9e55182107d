/*
 * Static helpers that read, save and delete rows of the mymess table through one SqlTableCurdEAO,
 * created on first use and then reused by every helper. Reads and deletes take a raw SQL
 * condition. An empty condition is replaced by 1 != 1, so it matches no rows instead of the whole
 * table. Save and delete failures are rethrown unchecked.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StDeleteParam;
import com.zaldator.core.ejb.eao.curd.StReadParam;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.share.data.SqlTable;

import java.sql.SQLException;

public class UpdateMessUtil{
    /**
     * Shared by all helpers and set lazily by getSqlTableCurdEAO.
     */
    protected static SqlTableCurdEAO curdEAO = null;
    protected static String tableName = "mymess";

    private static SqlTableCurdEAO getSqlTableCurdEAO(){
        if(curdEAO == null){
            curdEAO = new SqlTableCurdEAO();
        }
        return curdEAO;
    }

    public static SqlTable getEmptyMessTable(){
        SqlTableCurdEAO eao = getSqlTableCurdEAO();
        StReadParam param = new StReadParam();
        param.setTableName(tableName);
        // A condition that is never true returns an empty table with the mymess columns, ready for
        // new rows.
        param.setSimpleCond(" 1 != 1 ");
        return eao.read(param);
    }

    public static SqlTable getMess(String simpleCond){
        SqlTableCurdEAO eao = getSqlTableCurdEAO();
        StReadParam param = new StReadParam();
        param.setTableName(tableName);
        if(simpleCond.isEmpty())
            param.setSimpleCond(" 1 != 1 ");
        else
            param.setSimpleCond(simpleCond);
        return eao.read(param);
    }

    public static void saveMess(SqlTable mymess){
        SqlTableCurdEAO eao = getSqlTableCurdEAO();
        StUpdateParam param = new StUpdateParam();
        param.setTableName(tableName);
        param.setData(mymess);
        // Every field of the given table is written.
        param.setFields(mymess.getFieldsName());
        try {
            eao.save(param);
        } catch (SQLException e) {
            // Save failures are printed and passed on to the caller unchecked.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static void deleteMess(String simpleCond){
        SqlTableCurdEAO eao = getSqlTableCurdEAO();
        StDeleteParam param = new StDeleteParam();
        param.setTableName(tableName);
        if(simpleCond.isEmpty())
            param.setSimpleCond(" 1 != 1 ");
        else
            param.setSimpleCond(simpleCond);
        try {
            eao.delete(param);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

}
