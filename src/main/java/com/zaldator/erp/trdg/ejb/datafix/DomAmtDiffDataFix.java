/*
 * Recalculates domAmt and domAmtDiff on the header table of a fixed list of modules, for documents
 * whose rate is not 1. run first ensures an empty backup table exists. For each module it then
 * finds the main table, plus the footer, discount and deposit tables given by module parameters.
 * It copies the affected headers' old values into the backup and rewrites the two amounts. A
 * module is skipped if it is unknown, its header has no rate column, or it has no footer. A
 * failing update batch is logged for that module, and the loop moves on to the next.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

public class DomAmtDiffDataFix extends DataFixAdapter {
    public DomAmtDiffDataFix() {
    }
    public int run() {
        // The backup table must exist before any module inserts into it.
        this.createHisTable();
        String[] modules = { "oldqu", "oldso", "dn", "sret", "vqu", "po", "an", "pret", "aso", "asi", "poscoreDeliveryNote", "pdcoreSsn", "pdcoreSqu", "pdcoreSjob", "pdcoreSpw", "pdcoreSpr", "prodSpjob", "prodSdisp", "prodSc" };
        for(String moduleName : modules) {
            this.fixDomAmt(moduleName);
        }
        return 0;
    }
    public void createHisTable() {
        StringBuilder sb = new StringBuilder();
        // The select with 1 = 2 copies only the column layout of mainso, so the new table starts
        // empty. "if not exists" keeps earlier backups when the fix is rerun.
        sb.append(" create table if not exists datafix_201290");
        sb.append(" as ");
        sb.append(" select ce01Module tranType, id tranId, curId, rate, amt, domAmt");
        sb.append(" from mainso ");
        sb.append(" where 1 = 2");

        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }

    public void fixDomAmt(String moduleName) {
        Module module = CawGlobal.getModule(moduleName);
        if (module == null) {
            return;
        } else {
            DdTable dTable = CawGlobal.getDDTable(module.getMainTable());
            // Only header tables that carry a rate column are recalculated.
            if (dTable != null && dTable.getColumn().containsKey("rate")) {
                String footerTableName = "";
                String discTableName = "";
                String depoTableName = "";
                // upFooter takes priority over mainFooter when both parameters are present.
                if (module.getParam().containsKey("upFooter")) {
                    footerTableName = module.getParam().get("upFooter");
                } else if (module.getParam().containsKey("mainFooter")) {
                    footerTableName = module.getParam().get("mainFooter");
                }

                if (module.getParam().containsKey("mainDisc")) {
                    discTableName = module.getParam().get("mainDisc");
                }

                if (module.getParam().containsKey("depoAppFooter")) {
                    depoTableName = module.getParam().get("depoAppFooter");
                }

                if (StringLib.isEmpty(footerTableName)) {
                    return;
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(" select id");
                    sb.append(" from " + module.getMainTable());
                    sb.append(" where id != 0");
                    // Rows at rate 1 are left out of both the backup and the update.
                    sb.append(" and rate != 1");
                    SqlTable chkTable = CawDs.getSqlResult(sb.toString());
                    if (chkTable != null && chkTable.size() > 0) {
                        String ids = this.getIds(chkTable);
                        sb = new StringBuilder();
                        // The old values are saved ahead of the update in the same batch, so the
                        // backup holds the figures from before recalculation.
                        sb.append(" insert into datafix_201290(tranType, tranId, curId, rate, amt, domAmt)");
                        sb.append(" select ce01Module, id, curId, rate, amt, domAmt");
                        sb.append(" from " + module.getMainTable());
                        sb.append(" where id in (" + ids + ")");
                        sb.append(";");
                        sb.append(" update " + module.getMainTable() + " a ");
                        // For example, amt 100.00 at rate 7.8 gives domAmt 780.00.
                        sb.append(" set a.domAmt = round(a.amt * a.rate, 2)");
                        sb.append(" , a.domAmtDiff = round(");
                        sb.append(" round(a.amt*a.rate, 2) ");
                        // domAmtDiff is the rounded header domestic amount minus the sum of footer
                        // domAmt, for example 780.00 - 779.98 = 0.02. ifnull turns a header with
                        // no footer rows into 0.
                        sb.append(" - ifnull((select sum(domAmt) from " + footerTableName + " s where a.id = s.hId),0)");
                        if (!StringLib.isEmpty(discTableName)) {
                            // Charge rows lower the difference by their domAmt. Any other discount
                            // row raises it, because its sign is flipped before summing.
                            sb.append(" - ifnull((select sum(case when c_d = 'charge' then domAmt else -domAmt end) from " + discTableName + " d where a.id = d.hId),0)");
                        }

                        if (!StringLib.isEmpty(depoTableName)) {
                            // Deposit domestic amounts are added back to the difference.
                            sb.append(" + ifnull((select sum(curDomDepoAmt) from " + depoTableName + " d where a.id = d.hId),0)");
                        }

                        sb.append(" , 2)");
                        sb.append(" where a.id in (" + ids + ")");
                        sb.append(";");

                        try {
                            CawDs.runUpdate(sb.toString());
                        } catch (Exception e) {
                            CawLog.error(e.getMessage());
                        }

                    }
                }
            }
        }
    }

    /**
     * Joins the id column of every row into a comma-separated list for an "in" clause. Rows
     * holding 5, 9 and 12 give "5,9,12".
     */
    public String getIds(SqlTable chkTable) {
        String ids = "";
        for(Integer recObj : chkTable) {
            int rec = recObj.intValue();
            // A comma goes before every record after the first, which relies on record numbers
            // starting at 1.
            if (rec > 1) {
                ids = ids + ",";
            }

            ids = ids + chkTable.getValueStr(rec, "id");
        }

        return ids;
    }
}
