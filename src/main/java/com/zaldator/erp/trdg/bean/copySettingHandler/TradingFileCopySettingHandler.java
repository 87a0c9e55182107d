/*
 * Turns off the three VirDept options in the trading file being copied when the target BE does not
 * enable VirDept, and always returns null.
 */
package com.zaldator.erp.trdg.bean.copySettingHandler;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.bean.copySettingHandler.CopySettingHandler;
import com.zaldator.erp.core.share.util.VirDeptUtil;

public class TradingFileCopySettingHandler implements CopySettingHandler {

    @Override
    public CheckMsg beforeCopy(String moduleName, Long fromBeId, Long toBeId, SqlEntity entity) {
        SqlTable tradingfile = entity.getData("tradingfile");
        if (!VirDeptUtil.enableVirDept(toBeId)) {
            // Only row 1 is updated; any further rows keep their values.
            tradingfile.setValue(1, "useVirDeptSourceId", false);
            tradingfile.setValue(1, "useVirDeptPrice", false);
            tradingfile.setValue(1, "useVirDeptDesc", false);
        }
        return null;
    }
}
