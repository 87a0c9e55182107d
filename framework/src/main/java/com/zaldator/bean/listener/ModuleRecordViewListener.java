package com.zaldator.bean.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.entity.SqlEntity;

import java.io.Serializable;

/**
 * Base of a listener of a module screen: it keeps the screen's controller, initializes itself
 * once registered, and hears each record action and event; the hooks do nothing here.
 */
public class ModuleRecordViewListener implements ModuleViewListener, Serializable {

    private static final long serialVersionUID = 1L;

    public ModuleController controller;

    @Override
    public void controllerInitialized(ViewController controller) {
        this.controller = (ModuleController) controller;
        initialized();
    }

    /** Called once the controller is set. */
    protected void initialized() {
    }

    public ModuleController getController() {
        return controller;
    }

    public SqlEntity getEntity() {
        return controller == null ? null : controller.getEntity();
    }

    /** Called before the record is saved as a draft. */
    public void beforeSaveDraft(ModuleAction action) {
    }
}
