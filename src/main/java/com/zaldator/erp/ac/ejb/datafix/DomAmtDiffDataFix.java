/*
 * Recomputes domestic amounts on a module's main transaction table: domAmt becomes amount times
 * rate rounded to 2 places, and domAmtDiff is that figure less net discounts and charges plus
 * applied deposits. Before changing any row, fixDomAmt copies its curId, rate, amt and domAmt into
 * datafix_201290, which createHisTable creates empty with those columns. run creates the table
 * first and then calls fixDomAmt for each name in its module list.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

public class DomAmtDiffDataFix extends DataFixAdapter {
    public int run() {
        createHisTable();

        String[] modules = {};
        for (String moduleName : modules) {
            fixDomAmt(moduleName);
        }

        return 0;
    }

    /***
     * create history table for AR,AP transaction
     */
    public void createHisTable() {
        final StringBuilder sb = new StringBuilder();
        sb.append(" create table if not exists datafix_201290");
        sb.append(" as ");
        sb.append(" select ce01Module tranType, id tranId, curId, rate, amt, domAmt");
        sb.append(" from mainartran ");
        // The condition 1 = 2 matches no row, so only the column layout is copied, and 'if not
        // exists' keeps earlier saved rows on later runs.
        sb.append(" where 1 = 2");

        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }

    /**
     * Returns without change when the module is unknown, when its main table has no rate column,
     * or when it has no mainFooter table; the depoAppFooter table is optional.
     */
    public void fixDomAmt(String moduleName) {
        final Module module = CawGlobal.getModule(moduleName);
        if (module == null) {
            return;
        }

        final DdTable dTable = CawGlobal.getDDTable(module.getMainTable());
        if (dTable == null || !dTable.getColumn().containsKey("rate")) {
            return;
        }

        String discTableName = "";
        String depoTableName = "";
        if (module.getParam().containsKey("mainFooter")) {
            discTableName = module.getParam().get("mainFooter");
        }
        if (module.getParam().containsKey("depoAppFooter")) {
            depoTableName = module.getParam().get("depoAppFooter");
        }
        if (StringLib.isEmpty(discTableName)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" select id");
        sb.append(" from " + module.getMainTable());
        sb.append(" where id != 0");

        // With no rows besides id 0, the method stops before writing any history.
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable == null || chkTable.size() <= 0) {
            return;
        }

        final String ids = getIds(chkTable);

        sb = new StringBuilder();
        // The history insert comes before the update in the same batch, so datafix_201290 holds
        // the values from before the fix for exactly the ids being updated.
        sb.append(" insert into datafix_201290(tranType, tranId, curId, rate, amt, domAmt)");
        sb.append(" select ce01Module, id, curId, rate, amt, domAmt");
        sb.append(" from " + module.getMainTable());
        sb.append(" where id in (" + ids + ")");
        sb.append(";");

        sb.append(" update " + module.getMainTable() + " a ");
        // For example, amt 100.00 at rate 7.8 gives domAmt 780.00; with footer rows of charge 10
        // and discount 30 (net -20) and deposits of 50, domAmtDiff = round(780 - (-20) + 50, 2) =
        // 850.
        sb.append(" set a.domAmt = round(a.amt * a.rate, 2)");
        sb.append(" , a.domAmtDiff = round(");
        sb.append(" round(a.amt*a.rate, 2) ");
        if (!StringLib.isEmpty(discTableName)) {
            // ifnull makes a header with no footer rows count as 0, so the whole expression does
            // not become null.
            sb.append(" - ifnull((select sum(case when c_d = 'charge' then domAmt else -domAmt end) from " + discTableName + " d where a.id = d.hId),0)");
        }

        if (!StringLib.isEmpty(depoTableName)) {
            sb.append(" + ifnull((select sum(curDomDepoAmt) from " + depoTableName + " d where a.id = d.hId),0)");
        }
        sb.append(" , 2)");

        sb.append(" where a.id in (" + ids + ")");
        sb.append(";");

        // A failure is logged and the method returns normally, so run moves on to the next module.
        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }


    /**
     * Builds a comma list with a comma before every record after record 1; for example, ids 5, 7
     * and 9 give '5,7,9'.
     */
    public String getIds(SqlTable chkTable) {
        String ids = "";
        for (int rec : chkTable) {
            if (rec > 1) {
                ids = ids + ",";
            }
            ids = ids + chkTable.getValueStr(rec, "id");
        }

        return ids;
    }
}
