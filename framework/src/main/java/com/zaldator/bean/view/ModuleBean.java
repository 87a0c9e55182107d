package com.zaldator.bean.view;

import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.component.edittable.EditTableModel;

import java.io.Serializable;


/**
 * The bean of a module screen. JSF creates it; it then gets a ModuleController for the menu code
 * of the request, which opens the record and calls the hooks below around each record action and
 * for each event of the screen. The hooks do nothing here; the screens override them. A view listener
 * of the screen that asks for the screen's bean by its name (MacBeanUtil.getCurrentBeanInstance)
 * gets it as a view listener.
 */
public class ModuleBean implements Serializable, ViewListener {

    private static final long serialVersionUID = 1L;

    public ViewController controller;

    /**
     * Binds the bean to a ModuleController for the request's menu code, business entity and record
     * id. The page that shows the bean (ScreenView) calls it once JSF has made the bean and run the
     * bean's own @PostConstruct methods, which fill what the controller's first record reads.
     */
    public void bindController() {
        if (controller == null) {
            ViewController.create(this, FacesUtil.getRequestParamMap()).bind(this);
        }
    }

    /**
     * Called once the controller is set and the edit table models exist, before the first
     * record is opened.
     */
    protected void initialized() {
    }

    public ModuleController getController() {
        return (ModuleController) controller;
    }

    public ModuleController getModuleController() {
        return (ModuleController) controller;
    }

    public ModuleData getViewData() {
        return controller == null ? null : (ModuleData) controller.getVariable(ViewController.VIEW_DATA_VARIABLE);
    }

    public SqlEntity getEntity() {
        return controller == null ? null : getModuleController().getEntity();
    }

    public SqlTable getMainData() {
        SqlEntity entity = getEntity();
        return entity == null ? null : entity.getMainData();
    }

    public EditTableModel getTableModel(String tableName) {
        return controller == null ? null : controller.getTableModel(tableName);
    }

    /* ------------------------------------- record actions ------------------------------------- */

    public void beforeCreate(ModuleAction action) {
    }

    public void afterCreated(ModuleAction action) {
    }

    /**
     * Called after afterCreated of the bean and the listeners.
     */
    protected void afterCreateAction(ModuleAction action) {
    }

    public void afterRead(ModuleAction action) {
    }

    protected void afterReadAction(ModuleAction action) {
    }

    public void afterRefresh(ModuleAction action) {
    }

    protected void afterRefreshAction(ModuleAction action) {
    }

    /**
     * Called before a save; the action may be turned into a save as here.
     */
    public void beforeSave(ModuleAction action) {
    }

    /**
     * The last check before the record goes to the server; false cancels the save.
     */
    protected boolean beforeSaveAction(ModuleAction action) {
        return true;
    }

    public void afterSaved(ModuleAction action) {
    }

    protected void afterSaveAction(ModuleAction action) {
    }

    public void beforeSaveTemplate(ModuleAction action) {
    }

    protected boolean beforeSaveAsTemplateAction(ModuleAction action) {
        return true;
    }

    protected boolean beforeSaveAsDraftAction(ModuleAction action) {
        return true;
    }

    public void afterDelete(ModuleAction action) {
    }

    protected void afterDeleteAction(ModuleAction action) {
    }

    /**
     * Called for every record action before the bean's after hooks, which may adjust it: shows the
     * toolbar buttons that the user's rights on the menu and the record on screen allow (variable
     * "ToolbarStatus").
     */
    public void processModuleAction(ModuleAction action) {
        ModuleData viewData = getViewData();
        FrameRight right = viewData == null ? null : viewData.getRight();
        boolean newRecord = getModuleController().getId() == 0;
        ToolbarStatus status = new ToolbarStatus();
        status.getCreate().setVisible(right != null && right.isSave_new());
        status.getSave().setVisible(right != null && (newRecord ? right.isSave_new() : right.isSave()));
        status.getSaveAs().setVisible(!newRecord && right != null && right.isSaveAs());
        status.getDelete().setVisible(!newRecord && right != null && right.isDelete());
        // another user's record keeps Save and Delete without the rights on others' records
        boolean other = !newRecord && right != null && !ModuleController.isOwn(getModuleController().getMenuCode(),
                getModuleController().getEntity());
        status.getSave().setDisable(other && !right.isSave_other());
        status.getDelete().setDisable(other && !right.isDelete_other());
        status.getPrint().setVisible(right != null && (right.isPrint() || right.isPreview()));
        Module module = CawGlobal.getModule(getModuleController().getModule());
        boolean approval = module != null && module.isUseApv();
        status.getSubmit().setVisible(approval && !newRecord);
        status.getSaveAndsubmit().setVisible(approval && right != null && right.isSave());
        controller.setVariable("ToolbarStatus", status);
    }

    /* ------------------------------------------ events ------------------------------------------ */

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
}
