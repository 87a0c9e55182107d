/*
 * After a save, pushes the record's vatformula rows into the VAT formula cache for its business
 * entity and signals the cluster. Nothing happens when beId is 0 or the main table is missing.
 */
package com.zaldator.erp.vat.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.vat.ejb.cluster.VatCacheLib;

public class VatRecalSettingChecker {

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.AFTER, checkOrder = 10)
    public CheckMsg updateVatFormula(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable vatformula = entity.getData("vatformula");
        long beId = 0;
        // beId stays 0 when there is no main table, so both cases end at the early return below
        // without touching the cache.
        if(mainData!=null) beId=mainData.getLong(1, "beId");
        if(beId==0) return null;
        VatCacheLib.updateVatConfigBeFormula(beId, vatformula);
        // let the other cluster nodes refresh their cached formula too
        CawClusterLib.callClusterEvent("vatConfigBeFormula", beId+"");
        return null;
    }
}
