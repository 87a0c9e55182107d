/*
 * Reports a sales order's failed receipt generation and removes the order's receipt link on
 * copies. After a create, a refresh, or a read whose status parameter is true, prepareData posts
 * an error message made of a localized text plus the record's genFailedMsg, but only when that
 * field is non-empty. The saveAs, saveAsDraft and saveAsTemplate hooks each call the superclass
 * first and then zero recId in the main row. The remaining overrides accept every action and
 * validation and ignore value changes and view actions.
 */
package com.zaldator.erp.trdgac.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.util.MessageUtil;

public class SalesOrderListener extends MacModuleRecordViewListener {

    public void afterCreated(ModuleAction action) {
        prepareData(action);
    }

    public void afterRead(ModuleAction action) {
        // A missing status parameter counts as false, so a read that found no record posts no
        // message.
        boolean hasData = action.getDataOrDefault(ModuleAction.ActionParam.status, false);
        if (hasData) {
            prepareData(action);
        }

    }

    public void afterRefresh(ModuleAction action) {
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        if (!getMainData().getValueStr(1, "genFailedMsg").isEmpty()) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR
                    , CawGlobal.getMess("ce01_stockaddin.failedToGenerateRR")+" "+getMainData().getValueStr(1, "genFailedMsg")
                    , false, true);
        }
    }

    // A copied record must not keep the link to the receipt register
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        String actionName = action.getActionType().name();
        // The check compares the enum name, so a plain save keeps recId and only the copy is
        // unlinked.
        if (actionName.equals("saveAs")) {
            SqlTable mainso = getEntity().getMainData();
            mainso.setValue(1,"recId",0);
        }
    }
    public void beforeSaveDraft(ModuleAction action) {
        super.beforeSaveDraft(action);
        String actionName = action.getActionType().name();
        // Only saving as a new draft unlinks; updating an existing draft keeps recId.
        if (actionName.equals("saveAsDraft")) {
            SqlTable mainso = getEntity().getMainData();
            mainso.setValue(1,"recId",0);
        }
    }
    public void beforeSaveTemplate(ModuleAction action) {
        super.beforeSaveTemplate(action);
        String actionName = action.getActionType().name();
        // The template variant follows the same rule: only saveAsTemplate zeroes recId.
        if (actionName.equals("saveAsTemplate")) {
            SqlTable mainso = getEntity().getMainData();
            mainso.setValue(1,"recId",0);
        }
    }

    public boolean beforeAction(ModuleAction action) {
        return true;
    }

    @Override
    public String getMTName() {
        // Returns an empty name when no entity is loaded, instead of the main table name.
        if (this.getEntity() == null) {
            return "";
        } else
            return this.getEntity().getMainTableName();
    }


    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    public void valueChange(ValueChangeEvent vce) {
    }

    public void actionPerformed(ViewActionEvent vae) {
    }


}
