/*
 * Makes the main table's enablePjm field read-only when project management is switched on and the
 * current business entity already has projects. Otherwise it makes the field editable. The
 * inherited data preparation runs afterwards.
 */
package com.zaldator.erp.pjm.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.bean.view.listener.BaseListener;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.WebUtil;

public class PjmBeFileListener extends BaseListener {

    @Override
    public void prepareForData(ModuleAction action) {
        PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
        // Short-circuit evaluation means hasProjects is only queried when the flag in main row 1
        // is true. The field id is built as the main table name plus "_enablePjm".
        if(getMainData().getBoolean(1, "enablePjm") && ejb.hasProjects(controller.getBeId()))
            WebUtil.setReadonly(true, getMainTableName() + "_" + "enablePjm");
        else
            WebUtil.setReadonly(false, getMainTableName() + "_" + "enablePjm");

        // The read-only state is set before the parent prepares the data.
        super.prepareForData(action);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
    }
}
