package com.zaldator.core.ejb.lib;

import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import java.util.Map;

/** SQL that the entity EAO and the checkers share. */
public class EaoLib {

    /** The mirror (revision history) table of a table. */
    public static final String MIR_SUFFIX = "__v";

    /**
     * The statements, each ending with ";", that copy revision iRev of the record id of the
     * module (its main row, table or the main table's definition, and its footer rows) into the
     * mirror tables ("__v"). A footer's mirror rows carry the revision in their iRev column;
     * iRev is written into the SQL as it is (a number, or an expression such as "@iRev").
     * A table whose mirror table the data dictionary does not hold is not copied ("" when the main
     * table has none).
     */
    public static String getInsertMirSql(Module module, long id, Object iRev, DdTable table) {
        if (module == null || id == 0) {
            return "";
        }
        if (table == null) {
            table = CawGlobal.getDDTable(module.getMainTable());
        }
        if (table == null || !hasMirror(table.getName())) {
            return "";
        }
        StringBuilder sql = new StringBuilder();
        appendMirSql(sql, table, iRev, "A.id = " + id);
        for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
            if (entry.getKey().equals(module.getMainTable())) {
                continue;
            }
            DdTable footer = CawGlobal.getDDTable(entry.getKey());
            if (footer == null || footer.isVirtual() || !hasMirror(footer.getName())) {
                continue;
            }
            String cond = "A." + getHpk(entry.getValue()) + " = " + id;
            String discriminator = entry.getValue().getDiscriminatorColumn();
            if (discriminator != null && !discriminator.isEmpty() && footer.getColumn().containsKey(discriminator)) {
                cond += " and A." + discriminator + " = '" + module.getName().replace("'", "''") + "'";
            }
            appendMirSql(sql, footer, iRev, cond);
        }
        return sql.toString();
    }

    /**
     * Appends the statement that copies the table's rows that meet cond (on its columns, alias A)
     * into its mirror table, a mirror row carrying the revision iRev where the table has none.
     */
    public static void appendMirSql(StringBuilder sql, DdTable table, Object iRev, String cond) {
        StringBuilder cols = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (DdColumn col : table.getColumn().values()) {
            cols.append(cols.length() == 0 ? "" : ", ").append('`').append(col.getName()).append('`');
            values.append(values.length() == 0 ? "" : ", ").append("A.`").append(col.getName()).append('`');
        }
        if (!table.getColumn().containsKey("iRev")) {
            cols.append(", `iRev`");
            values.append(", ").append(iRev);
        }
        sql.append("insert into ").append(table.getName()).append(MIR_SUFFIX).append(" (").append(cols)
                .append(") select ").append(values).append(" from ").append(table.getName())
                .append(" A where ").append(cond).append(";");
    }

    /** Whether the database holds the table's mirror table. */
    public static boolean hasMirror(String tableName) {
        return CawGlobal.getDDTable(tableName + MIR_SUFFIX) != null;
    }

    /** The column of a footer table that holds the id of its main row. */
    public static String getHpk(MdTable table) {
        String hpk = table == null ? null : table.getHpk();
        return hpk == null || hpk.isEmpty() ? "hId" : hpk;
    }
}
