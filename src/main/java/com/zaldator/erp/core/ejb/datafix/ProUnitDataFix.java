/*
 * Checks the unit fields on each proco row against its product in pro. Each of the eight unit
 * fields keeps its value only when the product has a price row with that unit; otherwise it falls
 * back to a unit taken from the product. run returns the number of proco rows changed, or 0 when
 * the count query yields no rows.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class ProUnitDataFix extends DataFixAdapter {


    @Override
    public int run() {
        StringBuilder sb = new StringBuilder();

        sb.append(" update proco a , pro b ");
        // maxUcUnitId falls back to purUnitId, minUpUnitId to saleUnitId and rolUnitId to
        // stkUnitId. The other five fields fall back to pro.unitId.
        sb.append(" set a.maxUcUnitId = case when exists (select 1 from price p where b.id = p.hId and p.unitId = a.maxUcUnitId) ");
        sb.append("			then a.maxUcUnitId else b.purUnitId end,");
        sb.append("	a.minUpUnitId = case when exists (select 1 from price p where b.id = p.hId and p.unitId = a.minUpUnitId) ");
        sb.append("			then a.minUpUnitId else b.saleUnitId end,");
        sb.append("	a.rolUnitId = case when exists (select 1 from price p where b.id = p.hId and p.unitId = a.rolUnitId) ");
        sb.append("			then a.rolUnitId else b.stkUnitId end,  ");
        sb.append("	a.minBQtyUnitId = case when exists (select 1 from price p where b.id = p.hId and p.unitId = a.minBQtyUnitId) ");
        sb.append("			then a.minBQtyUnitId else b.unitId end,");
        sb.append("	a.batchQtyUnitId = case when exists (select 1 from price p where b.id = p.hId and p.unitId = a.batchQtyUnitId) ");
        sb.append("			then a.batchQtyUnitId else b.unitId end,");
        // Example: if poqUnitId is 7 and the product has no price row with unitId 7, poqUnitId
        // becomes b.unitId. If such a price row exists, 7 is kept.
        sb.append("	a.poqUnitId = case when exists (select 1 from price p where b.id = p.hId and p.unitId = a.poqUnitId) ");
        sb.append("			then a.poqUnitId else b.unitId end,");
        sb.append("	a.mpqUnitId = case when exists (select 1 from price p where b.id = p.hId and p.unitId = a.mpqUnitId) ");
        sb.append("			then a.mpqUnitId else b.unitId end,");
        sb.append("	a.maxAvailUnitId = case when exists (select 1 from price p where b.id = p.hId and p.unitId = a.maxAvailUnitId) ");
        sb.append("			then a.maxAvailUnitId else b.unitId end");
        // proco rows whose hId matches no pro row are left untouched because of this join
        // condition.
        sb.append(" where a.hId = b.id ;");

        // row_count() counts proco rows changed, not individual fields. A row whose units were all
        // valid already does not add to it.
        sb.append(" select row_count() as ctn");
        SqlTable chkTable = CawDs.getSqlResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            return ConvertLib.toInteger(chkTable.getValue(1,"ctn"));
        }
        return 0;
    }
}
