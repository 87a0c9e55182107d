/*
 * Adjusts a settings record before it is copied to another beId, instead of rejecting it. When the
 * coaSet ids differ, both account id fields are set to 0. When VirDeptUtil.enableVirDept is false
 * for the target, both useVirDept flags are set to false. It always returns null, so it never
 * blocks the copy.
 */
package com.zaldator.erp.ac.bean.copySettingHandler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.bean.copySettingHandler.CopySettingHandler;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;

public class FinanceFileCopySettingHandler implements CopySettingHandler {

    @Override
    public CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity sqlEntity) {

        // 科目一致
        long fromCoaSet = MacUtil.getCoaSetId(fromBeId);
        long toCoaSet = MacUtil.getCoaSetId(toBeId);
        SqlTable mainData = sqlEntity.getMainData();
        // Writing 0 means no account id chosen under the source's coaSet is carried into the
        // target.
        if (fromCoaSet != toCoaSet ) {
            mainData.setValue(1, "otherDrAccId", 0L);
            mainData.setValue(1, "otherCrAccId", 0L);
        }

        // Depends only on the target beId; the source's setting is not consulted.
        if (!VirDeptUtil.enableVirDept(toBeId)) {
            mainData.setValue(1, "useVirDeptSourceId", false);
            mainData.setValue(1, "useVirDeptDepo", false);

        }

        return null;
    }

}
