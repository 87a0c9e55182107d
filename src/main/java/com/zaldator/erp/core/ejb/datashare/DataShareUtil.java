/*
 * Builds the per-entry failure results that a data-share install returns when a required
 * configuration is missing.
 */
package com.zaldator.erp.core.ejb.datashare;

import com.zaldator.core.share.datashare.DsInstallDto;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataShareUtil {

    /**
     * The default text is the confNotSet message with %module% replaced by the global-setting
     * message.
     */
    public static Map<Long, CheckMsg> msgConfNotSet(List<DsInstallDto> insList) {
        return msgConfNotSet(insList, CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", CawGlobal.getMess("ce01_core.beGlobalSetting")));
    }
    /**
     * Each install entry gets a failing CheckMsg keyed by its id; entries sharing an id collapse
     * to one, and an empty list gives an empty map.
     */
    public static Map<Long, CheckMsg> msgConfNotSet(List<DsInstallDto> insList, String infoDesc) {
        Map<Long, CheckMsg> result = new HashMap<>();
        for (DsInstallDto insDto : insList) {
            CheckMsg msg = new CheckMsg();
            msg.setPass(false);
            msg.setInfo_desc(infoDesc);
            result.put(insDto.getId(), msg);
        }
        return result;
    }
}
