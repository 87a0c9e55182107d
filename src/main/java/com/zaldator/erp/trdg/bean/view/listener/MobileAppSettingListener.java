/*
 * On controller init, when the view holds an "offlineTable" variable, it turns on the offline mode
 * tab and makes sure that table has a "st" module row labelled with the stockTake message key. An
 * existing row is relabelled, and one is appended if none exists. With no offlineTable, nothing
 * changes, and the remaining hooks are empty.
 */
package com.zaldator.erp.trdg.bean.view.listener;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;

public class MobileAppSettingListener implements ViewListener {

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {

    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {

    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {

    }

    @Override
    public void controllerInitialized(ViewController controller) {
        SqlTable offlineTable = (SqlTable) controller.getVariable("offlineTable");
        if (offlineTable != null) {
            controller.setVariable("showOfflineModeTab", true);

            boolean isDataExists = false;
            // Stops at the first "st" row, so only that row is relabelled.
            for (int rec : offlineTable) {
                if ("st".equals(offlineTable.getValueStr(rec, "moduleName"))) {
                    offlineTable.setValue(rec, "moduleMess", "ce01_trdg.stockTake");
                    isDataExists = true;
                    break;
                }
            }
            // No "st" row was found, so one is appended with both fields set.
            if (!isDataExists) {
                int i = offlineTable.addRow();
                offlineTable.setValue(i, "moduleName", "st");
                offlineTable.setValue(i, "moduleMess", "ce01_trdg.stockTake");
            }

        }
    }

}
