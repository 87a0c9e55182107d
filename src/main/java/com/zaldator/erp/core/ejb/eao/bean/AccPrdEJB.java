/*
 * Answers accounting-period questions by querying every table field that modules declare as
 * holding a period id. Each method walks the module names in moduleCache and reads the module
 * parameter accprdFields as a semicolon-separated list of table.field entries. It builds one
 * subquery per entry, joins them with union all, and runs the combined query for the given beId.
 * When no module declares such fields, the method returns null instead of a table.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.AccPrdLocal;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/AccPrdEJB")
@Local(AccPrdLocal.class)
public class AccPrdEJB implements AccPrdLocal {

    /**
     * Collects the distinct non-zero period ids that any declared field of the business entity
     * references; for accprdFields t1.f1;t2.f2 it unions two subqueries.
     */
    public SqlTable getAccPrdUsedTable(long beId) {
        StringBuffer buf = new StringBuffer();
        List<String> moduleList = CawCache.getCache("moduleCache").getKeys();
        for (String name : moduleList) {
            Module module = CawGlobal.getModule(ConvertLib.toString(name));

            if (module != null && module.getParam().containsKey("accprdFields")) {
                String accprdFields = module.getParam().get("accprdFields");
                for (String accprdField : accprdFields.split(";")) {
                    // Each entry must contain a dot; an entry without one, or an empty entry from
                    // a doubled semicolon, makes index 1 throw.
                    String tableName = accprdField.split("\\.")[0];
                    String fieldName = accprdField.split("\\.")[1];

                    // The separator is added only before the second and later subqueries, so the
                    // text never starts with union all.
                    if (buf.length() > 0) {
                        buf.append(" union all ");
                    }

                    buf.append(" (select distinct a." + fieldName + " as id");
                    buf.append(" from " + tableName + " a");
                    buf.append(" where a.beId = " + beId);
                    buf.append(" and a." + fieldName + " > 0");
                    buf.append(" )");
                }
            }
        }
        if (buf.length() > 0) {
            // The outer distinct removes an id that several tables use.
            return CawDs.getResult("select distinct a.id from (" + buf.toString() + ") a");
        }
        return null;
    }

    @Override
    public SqlTable getDeleteReference(long beId, String deletedIds) {
        StringBuffer buf = new StringBuffer();
        List<String> moduleList = CawCache.getCache("moduleCache").getKeys();
        for (String name : moduleList) {
            Module module = CawGlobal.getModule(ConvertLib.toString(name));

            if (module != null && module.getParam().containsKey("accprdFields")) {
                String accprdFields = module.getParam().get("accprdFields");
                for (String accprdField : accprdFields.split(";")) {
                    String tableName = accprdField.split("\\.")[0];
                    String fieldName = accprdField.split("\\.")[1];

                    if (buf.length() > 0) {
                        buf.append(" union all ");
                    }
                    // A field on the module's main table reports that record itself; a field on
                    // another table is treated as a detail row and joined to the main table by
                    // hId, so the header's id and code are reported.
                    if (tableName.equals(module.getMainTable())) {
                        // 單頭
                        buf.append(" (select a.id, " + column(tableName, "a.code") + ", " + column(tableName, "a.ce01Module") + ", a.tDate, a." + fieldName + " as periodId");
                        buf.append(" from " + tableName + " a");
                        buf.append(" where a.beId = " + beId);
                        buf.append(" and find_in_set(a." + fieldName + ", '" + escapeSqlString(deletedIds) + "')");
                        buf.append(" )");
                    } else {
                        // 單身
                        buf.append(" (select b.id, " + column(module.getMainTable(), "b.code") + ", " + column(module.getMainTable(), "b.ce01Module") + ", a.tDate, a." + fieldName + " as periodId");
                        buf.append(" from " + tableName + " a, " + module.getMainTable() + " b");
                        buf.append(" where a.beId = " + beId);
                        buf.append(" and find_in_set(a." + fieldName + ", '" + escapeSqlString(deletedIds) + "')");
                        buf.append(" and a.hId = b.id");
                        buf.append(" )");
                    }
                }
            }
        }

        if (buf.length() > 0) {
            return CawDs.getResult("select distinct a.* from (" + buf.toString() + ") a");
        }
        return null;
    }

    @Override
    public SqlTable getDateUsedChanged(long beId) {
        StringBuffer buf = new StringBuffer();
        List<String> moduleList = CawCache.getCache("moduleCache").getKeys();
        for (String name : moduleList) {
            Module module = CawGlobal.getModule(ConvertLib.toString(name));

            if (module != null && module.getParam().containsKey("accprdFields")) {
                String accprdFields = module.getParam().get("accprdFields");
                for (String accprdField : accprdFields.split(";")) {
                    String tableName = accprdField.split("\\.")[0];
                    String fieldName = accprdField.split("\\.")[1];

                    if (buf.length() > 0) {
                        buf.append(" union all ");
                    }
                    if (tableName.equals(module.getMainTable())) {
                        // 單頭
                        buf.append(" (select a.id, " + column(tableName, "a.code") + ", " + column(tableName, "a.ce01Module") + ", a.tDate, a." + fieldName + " as periodId");
                        buf.append(" from " + tableName + " a, accprd b");
                        buf.append(" where a.beId = " + beId);
                        buf.append(" and a." + fieldName + " > 0");
                        buf.append(" and a." + fieldName + " = b.id");
                        buf.append(" and NOT(a.tDate BETWEEN b.startDate AND b.endDate)");
                        buf.append(" )");
                    } else {
                        // 單身
                        buf.append(" (select b.id, " + column(module.getMainTable(), "b.code") + ", " + column(module.getMainTable(), "b.ce01Module") + ", a.tDate, a." + fieldName + " as periodId");
                        buf.append(" from " + tableName + " a, " + module.getMainTable() + " b, accprd c");
                        buf.append(" where a.beId = " + beId);
                        buf.append(" and a." + fieldName + " > 0");
                        buf.append(" and a.hId = b.id");
                        buf.append(" and a." + fieldName + " = c.id");
                        buf.append(" and NOT(a.tDate BETWEEN c.startDate AND c.endDate)");
                        buf.append(" )");
                    }
                }
            }
        }

        if (buf.length() > 0) {
            return CawDs.getResult("select distinct a.* from (" + buf.toString() + ") a");
        }
        return null;
    }

    @Override
    public SqlTable getDataFixTable(long beId, String periodField, boolean checkNeedDataFix) {
        StringBuffer buf = new StringBuffer();
        List<String> moduleList = CawCache.getCache("moduleCache").getKeys();
        for (String name : moduleList) {
            Module module = CawGlobal.getModule(ConvertLib.toString(name));

            if (module != null && module.getParam().containsKey("accprdFields")) {
                String accprdFields = module.getParam().get("accprdFields");
                for (String accprdField : accprdFields.split(";")) {
                    String tableName = accprdField.split("\\.")[0];
                    String fieldName = accprdField.split("\\.")[1];

                    if (fieldName.equals(periodField)) {
                        if (buf.length() > 0) {
                            buf.append(" union all ");
                        }
                        buf.append(" (select id, tDate, '" + tableName + "' as tableName, '" + fieldName + "' as fieldName");
                        buf.append(" from " + tableName);
                        buf.append(" where beId = " + beId);
                        buf.append(" and " + fieldName + " = 0");
                        // With checkNeedDataFix, each subquery returns at most one row, which is
                        // enough to tell whether any fix is needed without loading every row.
                        if (checkNeedDataFix) {
                            buf.append(" limit 1");
                        }
                        buf.append(" )");
                    }
                }
            }
        }

        if (buf.length() > 0) {
            // Unlike the other methods, this union runs as built, without an outer distinct.
            return CawDs.getResult(buf.toString());
        }
        return null;
    }

    /** alias.field, or '' under its name where the data dictionary's table lacks it (budgets have no code). */
    private static String column(String tableName, String aliasField) {
        DdTable table = CawGlobal.getDDTable(tableName);
        // Example: aliasField b.code gives field code; if the dictionary table is missing or lacks
        // code, the result is '' as code.
        String field = aliasField.substring(aliasField.indexOf('.') + 1);
        return table != null && table.getColumn().containsKey(field) ? aliasField : "'' as " + field;
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a single-quoted SQL
     * literal; null is returned as null.
     */
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
