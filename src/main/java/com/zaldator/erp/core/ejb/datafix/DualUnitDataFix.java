/*
 * Aligns product dual-unit rows with the product's own unit, depending on flag F. With the flag
 * off, every produalunit row takes its product's unitId. With the flag on, only products that do
 * not need dual units and have a single unit row are changed. Runs in the After_Jboss_Async range
 * and returns the number of rows updated, or 0 when nothing runs or the update throws.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.logging.CawLog;

public class DualUnitDataFix extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_Async;
    }

    @Override
    public int run() {

        int cnt = 0;

        final boolean enable = SFUtil.isFlagEnable("F");
        StringBuilder sb;

        // if flag "F" is disabled, update multi-unit to default unit
        if(!enable) {
            sb = new StringBuilder();
            sb.append(" update produalunit a, pro b");
            sb.append("  set a.unitId = b.unitId");
            sb.append(" where a.hId = b.id");
            try {
                // On failure the error is logged and cnt stays 0.
                cnt = CawDs.runUpdate(sb.toString());
            }
            catch (Exception e) {
                CawLog.logException(e);
            }
        }
        else {
            // find out proId that has no dualUnit option
            sb = new StringBuilder();

            // Picks products whose proco row has dualUnitNeed = 0 and whose join yields exactly
            // one row. For example, a product with one unit row qualifies and a product with two
            // does not.
            sb.append(" select a.hId as id");
            sb.append(" from produalunit a, proco c");
            sb.append(" where a.hId = c.hId");
            sb.append(" and c.dualUnitNeed = 0");
            sb.append(" group by a.hId");
            sb.append(" having count(1) = 1");

            final SqlTable chkTable = CawDs.getResult(sb.toString());
            if(chkTable != null && chkTable.size() > 0) {
                String ids = "";

                // Iterating a SqlTable yields row numbers, which are then passed to getLong.
                for(int row : chkTable) {
                    if(!StringLib.isEmpty(ids))
                        ids += ",";

                    // Builds a comma list such as 12,15. The comma is added only once ids is no
                    // longer empty.
                    ids += chkTable.getLong(row, "id");
                }

                sb = new StringBuilder();
                sb.append(" update produalunit a, pro b");
                sb.append("  set a.unitId = b.unitId");
                sb.append(" where a.hId = b.id");
                sb.append(" and b.id in (" + ids + ")");

                try {
                    cnt = CawDs.runUpdate(sb.toString());
                }
                catch (Exception e) {
                    CawLog.logException(e);
                }
            }
        }

        return cnt;
    }

}
