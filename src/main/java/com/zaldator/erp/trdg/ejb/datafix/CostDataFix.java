/*
 * Recomputes domestic cost values in two steps. First it sets the basic unit cost on lotcost and
 * the domestic unit cost on allstock. Then it multiplies each configured stock module's footer
 * cost amount by the rate stored on its header. The second step reads stockconf rows, which name
 * the footer table, cost field, rate table and rate field, and builds one update per qualifying
 * module. Errors are logged and swallowed, and 0 is returned in every case.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

public class CostDataFix extends DataFixAdapter {

    @Override
    public int run()
    {
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" update lotcost a, price p, tradingfile f");
            // Converts the unit price to domestic basic units: up times rate times the unit's
            // ratioN/ratioD, rounded to the entity's ucDeci. For example, up 10, rate 7.8 and
            // ratio 12/1 give 936 before rounding.
            sb.append(" set a.domBasicUc = round(a.up * a.rate * p.ratioN / p.ratioD, f.ucDeci)");
            sb.append(" where a.unitId = p.id and a.beId = f.beId;");
            
            sb.append(" update allstock a, mainstkconf f");
            sb.append(" set a.domUc = round(a.showUc * a.showRate, f.ucDeci)");
            sb.append(" where a.beId = f.beId;");

            // This runs after the showUc pass and overrides it for rows whose showRate is 0, where
            // showUc * showRate would yield 0.
            sb.append(" update allstock a, mainstkconf f");
            sb.append(" set a.domUc = round(a.uc * a.rate, f.ucDeci)");
            sb.append(" where a.beId = f.beId and a.showRate = 0;");

            CawDs.runUpdate(sb.toString());

            sb = new StringBuilder();
            sb.append(" SELECT DISTINCT module, costAmtFieldName, footerTableName, rateTableName, rateFieldName");
            // Only modules with a rate field take part, and DISTINCT stops duplicate configuration
            // rows from producing the same update twice.
            sb.append(" FROM stockconf  WHERE rateFieldName != ''");

            SqlTable stockConf = CawDs.getSqlResult(sb.toString());
            if(stockConf != null && stockConf.size() != 0) {
                sb = new StringBuilder();
                for(Integer recObj : stockConf) {
                    int rec = recObj.intValue();
                    Module module = CawGlobal.getModule(stockConf.getValueStr(rec, "module"));
                    // Module codes the runtime does not know are skipped.
                    if(module == null){
                        continue;
                    }
                    // Only modules whose rate table is their main table get a statement; the
                    // footer joins its header through f.hId = r.id.
                    if(module.getMainTable().equals(stockConf.getValueStr(rec, "rateTableName"))) {
                        sb.append(" update mainstkconf t,");
                        sb.append(" " + stockConf.getValueStr(rec, "footerTableName") + " f, ");
                        sb.append(" " + stockConf.getValueStr(rec, "rateTableName") + " r");
                        sb.append(" set f." + stockConf.getValueStr(rec, "costAmtFieldName"));
                        sb.append(" = ");
                        sb.append(" round(f." + stockConf.getValueStr(rec, "costAmtFieldName"));
                        sb.append(" * ");
                        sb.append(" r." + stockConf.getValueStr(rec, "rateFieldName"));
                        // The product is rounded to the entity's ucDeci from mainstkconf, matched
                        // on beId.
                        sb.append(" , t.ucDeci)");
                        sb.append(" where r.beId = t.beId ");
                        sb.append(" and r.id = f.hId;");
                    }
                }
                CawDs.runUpdate(sb.toString());
            }
        } catch (Exception e) {
            CawLog.error(e);
        } 
        return count;
    }
}
