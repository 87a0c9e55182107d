/*
 * Checks that an opening stock record's iniDate is not earlier than its tDate, and only when
 * TradeUtil.checkInventoryModule passes for the current beId and module. An edit to either field
 * is compared with the other field in row 1 of the main record. A failure posts the
 * "iniDateInvalid" error and returns false to reject the value.
 */
package com.zaldator.erp.trdgac.bean.view.listener;

import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;

import javax.faces.component.UIComponent;

public class OpeningStockListener extends MacModuleRecordViewListener {

    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        String id = component.getId();
        if (TradeUtil.checkInventoryModule(getBeId(), getModule())) {
            if (id.equals("mainos_iniDate")) {
                // A new iniDate must be on or after the stored tDate. For example, iniDate 31 Dec
                // against tDate 1 Jan of the next year fails.
                boolean pass = ((Date) ve.getNewValue()).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
                if (!pass) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.iniDateInvalid"),
                            false, true);
                    return false;
                }
            } else if (id.equals("mainos_tDate")) {
                // The mirror check: a new tDate must be on or before the stored iniDate.
                boolean pass = ((Date) getMainData().getValue(1, "iniDate")).compareTo((Date) ve.getNewValue()) >= 0;
                if (!pass) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.iniDateInvalid"),
                            false, true);
                    return false;
                }
            }
        }
        return true;
    }

}
