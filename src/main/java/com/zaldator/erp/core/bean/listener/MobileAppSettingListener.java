/*
 * Backs the offline mobile-app settings view. When the controller starts, it defines an in-memory
 * table with id, moduleName, moduleMess and allowOffline columns and publishes it as a view
 * variable, with the offline tab hidden. It then appends the existing "coremobileoffline" records.
 * The "saveOfflineSetting" action passes the same table object to the current MobileAppSettingBean
 * to be saved under "coremobileoffline".
 */
package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.module.MobileAppSettingBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;

public class MobileAppSettingListener implements ViewListener {

    /**
     * Shared by controllerInitialized, which fills it, and actionPerformed, which saves it.
     */
    SqlTable offlineTable = new SqlTable();

    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    public void valueChange(ValueChangeEvent vce) {

    }

    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        if ("saveOfflineSetting".equals(actionCommand)) {
            MobileAppSettingBean beanInstance = getBeanInstance();
            // Without a current bean instance, the save action does nothing.
            if (beanInstance != null) {
                beanInstance.saveMobileSetting(offlineTable, "coremobileoffline");
            }
        }
    }

    public void dialogCallback(ViewActionEvent vae) {

    }

    @Override
    public void controllerInitialized(ViewController controller) {
        // The columns are defined before the table is published and before the search results are
        // appended into it.
        initOfflineTable();
        controller.setVariable("showOfflineModeTab", false);
        controller.setVariable("offlineTable", offlineTable);
        // Loads every record whose id is positive; a null result leaves the table with columns but
        // no rows.
        SqlTable setTable = ErpQueryUtil.searchDataByCond("coremobileoffline", " id > 0");
        if(setTable != null) {
            SqlTableLib.append(offlineTable, setTable);
        }
    }

    public MobileAppSettingBean getBeanInstance() {
        return (MobileAppSettingBean) MacBeanUtil.getCurrentBeanInstance("mobileAppSetting");
    }

    public void initOfflineTable() {
        offlineTable.addField(new SqlTableField("id", Long.class));
        offlineTable.addField(new SqlTableField("moduleName", String.class));
        offlineTable.addField(new SqlTableField("moduleMess", String.class));
        offlineTable.addField(new SqlTableField("allowOffline", Boolean.class));
    }
}
