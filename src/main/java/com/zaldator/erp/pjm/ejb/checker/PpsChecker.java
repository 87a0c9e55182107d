/*
 * After a project setting is saved, caches its main table (as a one-element list) under
 * "pjm_projectSetting" with beId as the key and raises the cluster event "projectSetting" with the
 * record id; it always returns null.
 */
package com.zaldator.erp.pjm.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import java.util.ArrayList;
import java.util.List;

public class PpsChecker {

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg checkCache(final SeSaveParam param){
        SqlEntity entity = param.getSqlEntity();
        List<SqlTable> setting = new ArrayList<>();
        SqlTable value = entity.getMainData();
        setting.add(value);
        // The list holds the main table from the entity, not a copy made here.
        CawCache.putObject("pjm_projectSetting",entity.getMainData().getLong(1,"beId"),setting);
        CawClusterLib.callClusterEvent("projectSetting",entity.getMainData().getValueStr(1,"id"));
        return null;
    }
}
