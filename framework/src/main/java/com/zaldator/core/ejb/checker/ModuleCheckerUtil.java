package com.zaldator.core.ejb.checker;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Checks of a module's tables that many checkers share. */
public class ModuleCheckerUtil {

    /** A failing message that points at the table when it has no row, else null. */
    public static CheckMsg checkEmptyTable(SqlTable table, String tableName) {
        if (table != null && table.size() > 0) {
            return null;
        }
        CheckMsg msg = CheckMsgLib.createMsg(CawError.EMPTY_DATA, tableName);
        msg.getLocators().add(new MsgLocator(tableName));
        return msg;
    }

    /**
     * A failing message that points at each row repeating the values, in the comma-separated
     * fields, of an earlier row of the table, else null.
     */
    public static CheckMsg checkDupTableField(Module module, SqlTable table, String tableName, String fields) {
        if (table == null || table.size() < 2) {
            return null;
        }
        String[] names = fields.split(",");
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].trim();
        }
        Map<List<Object>, Integer> seen = new HashMap<>();
        CheckMsg msg = null;
        for (int row = 1; row <= table.size(); row++) {
            Object[] key = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                key[i] = table.getValue(row, names[i]);
            }
            if (seen.putIfAbsent(Arrays.asList(toKey(key)), row) == null) {
                continue;
            }
            if (msg == null) {
                msg = CheckMsgLib.createMsg(CawError.DUP_TABLE_FIELD, tableName + ": " + fields);
            }
            for (String name : names) {
                msg.getLocators().add(new MsgLocator(tableName, name, row));
            }
        }
        return msg;
    }

    private static Object[] toKey(Object[] values) {
        Object[] key = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            // a null and an empty value are the same value here
            key[i] = Objects.toString(values[i], "");
        }
        return key;
    }
}
