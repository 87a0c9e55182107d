/*
 * A before-save check that recomputes the weight and volume totals of a schedule entity. Each vdst
 * row with a positive sourceId collects totals from the vdsprot rows that share its footerKey and
 * have a positive proId. Each total is the product's gw times ctn, its volume times ctn, and its
 * ctn. The totals are written back onto that vdst row, and the matched vdsprot rows are stamped
 * with the main row's beId and the vdst row's source fields. The sums over all vdst rows become
 * the main row's ttlWeight and ttlVol.
 */
package com.zaldator.erp.vehd.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

public class VdScheduleChecker {

    /**
     * The method always returns null, so it never blocks the save; its work is to fill in derived
     * values before they are stored.
     */
    @EntityCheck(actionBreaker = true, range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg dataChecker(SeSaveParam saveParam) {
        CheckMsg msg = null;

        SqlEntity sqlEntity = saveParam.getSqlEntity();
        SqlTable mainTable = sqlEntity.getMainData();
        SqlTable vdst = sqlEntity.getData("vdst");
        SqlTable vdsprot = sqlEntity.getData("vdsprot");
        double ttlgw = 0, ttlvolume = 0;

        // update ttlweight, ttlvol to mainvds

        for (int i = 1; i <= vdst.size(); i++) {
            // update cal value to vdst
            if(vdst.getLong(i, "sourceId") > 0) {
                // The footerKey links a vdst row to its product rows in vdsprot; the tables are
                // walked with 1-based row indexes.
                String footerKey = vdst.getValueStr(i, "footerKey");
                double calgw = 0;
                double calvol = 0;
                double calctn = 0;

                for (int j = 1; j <= vdsprot.size(); j++) {
                    // accumulate totals from the product rows of this line
                    if (footerKey.equals(vdsprot.getValueStr(j, "footerKey")) && vdsprot.getLong(j, "proId") > 0) {
                        // Example: product rows with gw 2.5 and ctn 4, and gw 1 and ctn 3, give
                        // calgw = 10 + 3 = 13 and calctn = 7.
                        calgw += vdsprot.getDouble(j, "gw") * vdsprot.getInteger(j, "ctn");
                        calvol += vdsprot.getDouble(j, "volume") * vdsprot.getInteger(j, "ctn");
                        calctn += vdsprot.getInteger(j, "ctn");
                        // update other value
                        vdsprot.setValue(j, "beId", mainTable.getValue(1, "beId"));
                        vdsprot.setValue(j, "sourceType", vdst.getValue(i, "sourceType"));
                        vdsprot.setValue(j, "sourceId", vdst.getValue(i, "sourceId"));
                    }

                }

                // update cal value to vdst
                vdst.setValue(i, "ttlgw", calgw);
                vdst.setValue(i, "ttlvolume", calvol);
                vdst.setValue(i, "ttlctn", calctn);
                vdst.setValue(i, "vehicleId", mainTable.getValue(1, "vehicleId"));
                // The same sums also fill gw and volume, so these fields match ttlgw and ttlvolume
                // after the save.
                vdst.setValue(i, "gw", calgw);
                vdst.setValue(i, "volume", calvol);

                // vdst rows without a positive sourceId add nothing to the totals and are left
                // unchanged.
                ttlgw += calgw;
                ttlvolume += calvol;
            }
        }

        // update mainvds ttlweight value
        mainTable.setValue(1, "ttlWeight", ttlgw);
        mainTable.setValue(1, "ttlVol", ttlvolume);

        return msg;
    }
}
