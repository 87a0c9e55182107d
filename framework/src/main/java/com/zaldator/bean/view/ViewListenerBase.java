package com.zaldator.bean.view;

import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.component.edittable.EditTableModel;

import java.io.Serializable;

/**
 * Base of a listener of a frame view: it keeps the view's controller and initializes itself once
 * it is registered.
 */
public class ViewListenerBase implements ViewListener, Serializable {

    private static final long serialVersionUID = 1L;

    public ViewController controller;

    @Override
    public void controllerInitialized(ViewController controller) {
        this.controller = controller;
        initialized();
    }

    /**
     * Called once the controller is set.
     */
    protected void initialized() {
    }

    public EditTableModel getTableModel(String tableName) {
        return controller == null ? null : controller.getTableModel(tableName);
    }

    @Override
    public void actionPerformed(ViewActionEvent event) {
    }
}
