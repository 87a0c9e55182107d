package com.zaldator.bean.view;

import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;


/**
 * The bean of a frame or dialog view. JSF creates it; it then gets the controller that the
 * request asks for (a dialog's, or a frame's), and each event of the view reaches it through that
 * controller. The event hooks do nothing here. It is a listener of its view, as the listeners that find it by its
 * name in the view (MacBeanUtil.getCurrentBeanInstance) take it.
 */
public class ViewBean implements Serializable, ViewListener {

    private static final long serialVersionUID = 1L;

    public ViewController controller;

    /**
     * Binds the bean to the controller of the view that the request opens. The page that shows the
     * bean (ScreenView) calls it once JSF has made the bean and run the bean's own @PostConstruct
     * methods.
     */
    public void bindController() {
        if (controller == null) {
            ViewController.create(this, FacesUtil.getRequestParamMap()).bind(this);
        }
    }

    /**
     * Called by the controller when the bean is bound to it.
     */
    public void controllerInitialized(ViewController controller) {
        this.controller = controller;
        initialized();
    }

    /**
     * Called once the controller is set.
     */
    protected void initialized() {
    }

    public ViewData getViewData() {
        return controller == null ? null : (ViewData) controller.getVariable(ViewController.VIEW_DATA_VARIABLE);
    }

    public EditTableModel getTableModel(String tableName) {
        return controller == null ? null : controller.getTableModel(tableName);
    }

    public void actionPerformed(ViewActionEvent event) {
    }

    /**
     * Called once the command has reached the bean and the listeners (actionPerformed).
     */
    public void afterActionPerformed(ViewActionEvent event) {
    }

    public void valueChange(ValueChangeEvent event) {
    }

    public boolean validateValue(ValidateEvent event) {
        return true;
    }

    public void lookupParameter(LookupDecorateEvent event) {
    }

    public void lookupData(LookupDecorateEvent event) {
    }

    public void dialogCallback(ViewActionEvent event) {
    }

    /**
     * Called before a dialog view closes; false keeps it open.
     */
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }
}
