package com.zaldator.bean.listener;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;

import java.io.Serializable;

/**
 * The listener of a module screen whose records go through approval: it knows the workflow
 * template of the record on screen.
 */
public class ApproveListener implements ModuleViewListener, Serializable {

    private static final long serialVersionUID = 1L;

    private ModuleController controller;

    @Override
    public void controllerInitialized(ViewController controller) {
        this.controller = (ModuleController) controller;
    }

    /** The workflow template of the record (field "wfTpltId"), 0 for none. */
    public Object getWfTpltId() {
        SqlTable mainData = controller == null || controller.getEntity() == null ? null
                : controller.getEntity().getMainData();
        if (mainData == null || mainData.size() == 0 || !mainData.isFieldExist("wfTpltId")) {
            return 0L;
        }
        return mainData.getLong(1, "wfTpltId");
    }
}
