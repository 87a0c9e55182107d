package com.zaldator.core.ejb.lib;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;

import java.util.ArrayList;
import java.util.List;

/** Checks before user defined fields are added to a table. */
public class UdfFieldCheckLib {

    /** The columns an InnoDB table holds at most, less the room kept for one more field. */
    static final int MAX_COLUMNS = 1000;
    /** The bytes of a row that MariaDB allows, less the room kept for one more field. */
    static final int MAX_ROW_SIZE = 65535 - 1024;

    /**
     * Messages for a table that can't take another column: it has too many columns, or its row
     * (each text column counted at its byte length, each other column at 8 bytes) is too long.
     * Empty when the table can take one.
     */
    public static List<CheckMsg> checkTableStruct(String tableName) {
        List<CheckMsg> msgs = new ArrayList<>();
        MacQuery query = new MacQuery("select count(*) as cols, sum(case when data_type in ('char', 'varchar')"
                + " then character_octet_length when data_type like '%text' or data_type like '%blob' then 12"
                + " else 8 end) as rowSize from information_schema.columns"
                + " where table_schema = database() and table_name = :tableName");
        query.addParam("tableName", tableName);
        SqlTable table = CawDs.getSqlResult(query);
        if (table == null || table.size() == 0) {
            return msgs;
        }
        if (table.getInteger(1, "cols") >= MAX_COLUMNS) {
            msgs.add(msg(tableName, "too many columns: " + table.getInteger(1, "cols")));
        }
        if (table.getLong(1, "rowSize") >= MAX_ROW_SIZE) {
            msgs.add(msg(tableName, "row size too large: " + table.getLong(1, "rowSize")));
        }
        return msgs;
    }

    private static CheckMsg msg(String tableName, String info) {
        CheckMsg msg = CheckMsgLib.createMsg(CawError.NOTALLOW_SAVE, tableName + " " + info);
        msg.getLocators().add(new MsgLocator(tableName));
        return msg;
    }
}
