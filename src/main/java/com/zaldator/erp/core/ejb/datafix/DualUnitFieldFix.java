/*
 * Runs two steps in order. First it inserts any missing basic unit rows; then it scans every
 * cached data dictionary table that has proId, dualQty and dualUnitId and fills dualUnitId where
 * it is 0. Returns the count of inserted rows only, and any failure is logged and rethrown.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;

import java.util.List;

/**
 * Creates the missing basic dual unit of each product and links empty dual unit fields to it
 */
public class DualUnitFieldFix extends DataFixAdapter {

    @Override
    public int run() {

        int cnt = 0;
        final StringBuilder sb1 = new StringBuilder();

        sb1.append(" insert into produalunit (iRev, hId, itemNo, unitId, ratioN, ratioD, showRatioN, showRatioD, basicUnit, `default`)");
        // Each new row copies iRev and unitId from its product, with every ratio set to 1 and the
        // row marked both basic and default.
        sb1.append(" select a.iRev, a.id, '     1', a.unitId, 1, 1, 1, 1, 1, 1");
        sb1.append(" from pro a");
        sb1.append(" where a.id > 0");
        // The not-exists guard means a rerun inserts nothing for products that already have a
        // basic unit.
        sb1.append(" and not exists (select 1 from produalunit u where a.id = u.hId and u.basicUnit = 1)");

        try {
            cnt = CawDs.runUpdate(sb1.toString());

            final StringBuilder sb2 = new StringBuilder();

            // Table names are the keys of ddCache. Each name is resolved to its DdTable, and null
            // or virtual tables are skipped.
            final List<String> keys = CawCache.getCache("ddCache").getKeys();

            for (final String tableName : keys) {
                final DdTable ddTable = CawGlobal.getDDTable(tableName);

                if (ddTable != null && !ddTable.isVirtual()
                        && ddTable.getColumn().containsKey("proId")
                        && ddTable.getColumn().containsKey("dualQty")
                        && ddTable.getColumn().containsKey("dualUnitId")) {
                    sb2.append(" update " + tableName + " a, produalunit u");
                    sb2.append(" set a.dualUnitId = u.id");
                    sb2.append(" where a.proId = u.hId");
                    // Only unset links (0) are filled, so any dual unit already chosen is kept.
                    // The insert above runs first so that every product has a basic unit to link
                    // to.
                    sb2.append(" and a.dualUnitId = 0");
                    sb2.append(" and u.basicUnit = 1");
                    sb2.append(" ;");
                }
            }

            // The second call is skipped when no table qualified.
            if(!StringLib.isEmpty(sb2.toString()))
                CawDs.runUpdate(sb2.toString());
        }
        catch (Exception e) {
            CawLog.error(e);
            // Wrapping the error in a RuntimeException passes it on to the caller, so no count is
            // returned in that case.
            throw new RuntimeException(e);
        }

        return cnt;
    }

}
