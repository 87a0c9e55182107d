/*
 * Backfills the first and second unit and quantity columns on a set of trading detail tables
 * wherever they are still zero. It then copies those quantities into the pass quantity columns of
 * four tables, all in one SQL batch. The value returned comes from row_count() at the end of the
 * batch, so it reflects only the final statement, not the total over every update. A missing or
 * empty result gives 0.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class BxgyDataFix extends DataFixAdapter {

    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();
        // Unit 1 mirrors the base unit and the full quantity. A line of qty 10 in unit 3 gets
        // unit1Id 3 and qty1 10. The unit1Id = 0 filter means a rerun changes no row that is
        // already filled.
        sb.append(" update qut set unit1Id = unitId, qty1 = qty where unit1Id = 0;");
        // Unit 2 also takes the base unit but starts at zero quantity, so the example line ends
        // with qty1 10 and qty2 0.
        sb.append(" update qut set unit2Id = unitId, qty2 = 0 where unit2Id = 0;");
        sb.append(" update sot set unit1Id = unitId, qty1 = qty where unit1Id = 0;");
        sb.append(" update sot set unit2Id = unitId, qty2 = 0 where unit2Id = 0;");
        sb.append(" update dnt set unit1Id = unitId, qty1 = qty where unit1Id = 0;");
        sb.append(" update dnt set unit2Id = unitId, qty2 = 0 where unit2Id = 0;");
        sb.append(" update srett set unit1Id = unitId, qty1 = qty where unit1Id = 0;");
        sb.append(" update srett set unit2Id = unitId, qty2 = 0 where unit2Id = 0;");
        sb.append(" update art set unit1Id = unitId, qty1 = qty where unit1Id = 0;");
        sb.append(" update art set unit2Id = unitId, qty2 = 0 where unit2Id = 0;");
        sb.append(" update vqut set unit1Id = unitId, qty1 = qty where unit1Id = 0;");
        sb.append(" update vqut set unit2Id = unitId, qty2 = 0 where unit2Id = 0;");
        sb.append(" update pot set unit1Id = unitId, qty1 = qty where unit1Id = 0;");
        sb.append(" update pot set unit2Id = unitId, qty2 = 0 where unit2Id = 0;");
        sb.append(" update ant set unit1Id = unitId, qty1 = qty where unit1Id = 0;");
        sb.append(" update ant set unit2Id = unitId, qty2 = 0 where unit2Id = 0;");
        sb.append(" update prett set unit1Id = unitId, qty1 = qty where unit1Id = 0;");
        sb.append(" update prett set unit2Id = unitId, qty2 = 0 where unit2Id = 0;");
        sb.append(" update apt set unit1Id = unitId, qty1 = qty where unit1Id = 0;");
        sb.append(" update apt set unit2Id = unitId, qty2 = 0 where unit2Id = 0;");
        sb.append(" update asot set unit1Id = unitId, qty1 = qty where unit1Id = 0;");
        sb.append(" update asot set unit2Id = unitId, qty2 = 0 where unit2Id = 0;");
        sb.append(" update asit set unit1Id = unitId, qty1 = qty where unit1Id = 0;");
        sb.append(" update asit set unit2Id = unitId, qty2 = 0 where unit2Id = 0;");
        // These pass quantity updates come after the unit backfill, so qty1 and qty2 are already
        // set when passQty is computed as their sum, for example 10 + 0 = 10. Every row with a
        // nonzero id is touched.
        sb.append(" update ant set passQty1 = qty1, passQty2 = qty2, passQty = qty1 + qty2  where id != 0;");
        sb.append(" update dnt set passQty1 = qty1, passQty2 = qty2, passQty = qty1 + qty2  where id != 0;");
        sb.append(" update art set passQty1 = qty1, passQty2 = qty2, passQty = qty1 + qty2  where id != 0;");
        sb.append(" update apt set passQty1 = qty1, passQty2 = qty2, passQty = qty1 + qty2  where id != 0;");
        // This count covers only the apt update just before it.
        sb.append(" select row_count() as ctn;");
        if(!sb.toString().isEmpty()) {
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            // A null or empty result set is reported as 0 changed rows.
            if(chkTable == null || chkTable.size() <= 0) {
                return 0;
            } else {
                return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        }
        return 0;
    }
}
