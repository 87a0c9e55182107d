/*
 * Provides static helpers: wrappers that look up two EJB services through JNDI on first use and
 * forward tax code and account queries to them, a routine that stacks two SqlTables into one
 * string-typed table, and checks that classify a module name against fixed lists. The EJB
 * references sit in static fields shared by all callers; each wrapper calls its init method first,
 * so callers need no setup order.
 */
package com.zaldator.erp.sggst.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sggst.share.interfaces.local.SgGstCommonLocal;
import com.zaldator.erp.sggst.share.interfaces.local.SgGstTaxCodeLocal;
import com.zaldator.logging.CawLog;

import java.util.Date;
import java.util.List;

public class SgGstUtil {
    /**
     * Cached service references, null until the first successful lookup.
     */
    private static SgGstTaxCodeLocal taxCodeEJB = null;
    private static SgGstCommonLocal commonEJB = null;

    /**
     * Looks up only while the field is null; if the lookup throws, the error is logged and the
     * field stays null, so the next call tries again.
     */
    private static void initTaxCodeEJB() {
        if (taxCodeEJB == null) {
            try {
                taxCodeEJB = JNDILocator.getInstance().lookupEJB(
                        "ce01_sggst/SgGstTaxCodeEJB", SgGstTaxCodeLocal.class);
            } catch (Exception e) {
                CawLog.error(e);
            }
        }
    }

    private static void initCommonEJB() {
        if (commonEJB == null) {
            try {
                commonEJB = JNDILocator.getInstance().lookupEJB(
                        "ce01_sggst/SgGstCommonEJB", SgGstCommonLocal.class);
            } catch (Exception e) {
                CawLog.error(e);
            }
        }
    }

    /**
     * The second argument is passed straight through as the service's second id.
     */
    public static Long getTaxCodeId(long beId, long accId, Date tDate){
        initTaxCodeEJB();
        return taxCodeEJB.getTaxCodeId(beId, accId, tDate);
    }

    public static SqlTable directJoinTable(SqlTable table1, SqlTable table2) {
        return directJoinTable(table1, table2, false);
    }

    // Appends the rows of table2 below the rows of table1, optionally with an empty row between them
    public static SqlTable directJoinTable(SqlTable table1, SqlTable table2, boolean isSeparateRow) {
        // When one side is null the other table is returned as is, not copied, so later changes to
        // the result affect that input.
        if (table1 == null && table2 == null) {
            return null;
        }
        if (table1 == null && table2 != null) {
            return table2;
        }
        if (table1 != null && table2 == null) {
            return table1;
        }
        // Output width is the sum of both widths, every column a String named FIELD_1, FIELD_2 and
        // so on; for 3 and 4 input fields this gives FIELD_1 to FIELD_7.
        int fieldCnt = table1.getFieldCount() + table2.getFieldCount();
        SqlTable table = new SqlTable();
        for (int fieldIndex = 1; fieldIndex <= fieldCnt; fieldIndex++) {
            table.addField(new SqlTableField("FIELD_" + fieldIndex, String.class));
        }
        // Tracks the 1-based index of the row just added to the output.
        int recCnt = 0;
        for (int i = 1; i <= table1.size(); i++) {
            table.addRow();
            recCnt++;
            // Values are read from table1 by its own column names, in field order.
            for (int j = 0; j < table1.getFieldCount(); j++) {
                table.setValue(recCnt, (table.getFields().get(j)).getName(),
                        table1.getValue(i, (table1.getFields().get(j)).getName()));
            }
        }
        // The separator row is added with no values set.
        if (isSeparateRow) {
            table.addRow();
            recCnt++;
        }
        // Table2 values also start at FIELD_1 rather than after table1's columns; with widths 3
        // and 4, table2 fills FIELD_1 to FIELD_4 and FIELD_5 to FIELD_7 stay unset on every row.
        for (int i = 1; i <= table2.size(); i++) {
            table.addRow();
            recCnt++;
            for (int j = 0; j < table2.getFieldCount(); j++) {
                table.setValue(recCnt, (table.getFields().get(j)).getName(),
                        table2.getValue(i, (table2.getFields().get(j)).getName()));
            }
        }
        return table;
    }

    /**
     * Module name lists matched by the filter checks below; tradeTrans holds every purchase module
     * plus the trade ones.
     */
    static String[] purchaseTrans = new String[] {"vqu", "po", "an", "pret", "pi"};
    static String[] prodPurchaseTrans = new String[] {"pdcoreSpi"};
    static String[] tradeTrans = new String[] {"uplist", "oldqu", "oldso", "dn", "sret", "siso",
            "vqu", "po", "an", "pret", "pi", "aso", "asi"};
    static String[] pdcoreTrans = new String[] {"pdcoreSpi"};
    static String[] prodTrans = new String[] {"prodSi"};

    public static boolean isPurchaseFilterModule(String moduleName) {
        if (StringLib.isEmpty(moduleName)) {
            // Boolean.FALSE unboxes to false, so an empty name is never treated as a member.
            return Boolean.FALSE;
        }
        return MacUtil.isIn(moduleName, purchaseTrans);
    }

    public static boolean isTradeFilterModule(String moduleName) {
        if (StringLib.isEmpty(moduleName)) {
            return Boolean.FALSE;
        }
        // uplist is listed in tradeTrans but excluded here, so this returns false for it while
        // other tradeTrans names return true.
        return !moduleName.equals("uplist") && MacUtil.isIn(moduleName, tradeTrans);
    }

    public static boolean isPdcoreFilterModule(String moduleName) {
        if (StringLib.isEmpty(moduleName)) {
            return Boolean.FALSE;
        }
        return MacUtil.isIn(moduleName, pdcoreTrans);
    }

    public static boolean isProdFilterModule(String moduleName) {
        if (StringLib.isEmpty(moduleName)) {
            return Boolean.FALSE;
        }
        return MacUtil.isIn(moduleName, prodTrans);
    }

    /**
     * Each of these wrappers ensures the common service is looked up before delegating, returning
     * its result unchanged.
     */
    public static List<Long> getRcTaxCodeIds() {
        initCommonEJB();
        return commonEJB.getRcTaxCodeIds();
    }

    public static List<Long> getCaTaxCodeIds() {
        initCommonEJB();
        return commonEJB.getCaTaxCodeIds();
    }

    public static List<Long> getOvrrTaxCodeIds() {
        initCommonEJB();
        return commonEJB.getOvrrTaxCodeIds();
    }

    public static Long getGstOutputTaxAccId(Long beId) {
        initCommonEJB();
        return commonEJB.getGstOutputTaxAccId(beId);
    }
}
