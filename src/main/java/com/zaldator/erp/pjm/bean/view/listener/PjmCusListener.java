/*
 * Listens to a module view's lifecycle and events. The only visible output is the site code of the
 * first siteadd row, shown in debug mode before a save and after a value change. Every action and
 * every value is accepted. The created, read and refresh hooks all route to one shared preparation
 * step, and the lookup, action and dialog hooks do nothing.
 */
package com.zaldator.erp.pjm.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;

public class PjmCusListener implements ModuleViewListener {
    /**
     * Null until controllerInitialized stores the root controller.
     */
    ModuleController controller;

    @Override
    public void controllerInitialized(ViewController rootController) {
        controller = (ModuleController)rootController;
    }

    /**
     * Returns null before controllerInitialized has run, so beforeSave and valueChange need that
     * call to have happened first.
     */
    private SqlEntity getEntity(){
        if(controller !=null)
            return controller.getEntity();
        return null;
    }

    @Override
    public boolean beforeAction(ModuleAction action) {
        // Returning true lets every module action go ahead.
        return true;
    }

    @Override
    public void beforeSave(ModuleAction action) {
        // Shows the site code of siteadd's row 1 (empty with no rows) in debug mode only.
        SqlTable siteadd = getEntity().getData("siteadd");
        if (WebUtil.isDebug())
            WebUtil.showMessage(siteadd.getString(1, "siteCode"));
    }

    @Override
    public void afterCreated(ModuleAction action) {
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        // The status flag defaults to false when absent, so a read prepares data only when status
        // is explicitly true.
        if(action.getDataOrDefault(ModuleAction.ActionParam.status, false)){
            prepareData(action);
        }

    }

    @Override
    public void afterRefresh(ModuleAction action) {
        prepareData(action);
    }

    /**
     * This method has no body, so the created, read and refresh hooks have no effect.
     */
    private void prepareData(ModuleAction action){

    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {

    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Every value passes validation.
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        // Shows the same debug-only site code as beforeSave, after any value in the view changes.
        SqlTable siteadd = getEntity().getData("siteadd");
        if (WebUtil.isDebug())
            WebUtil.showMessage(siteadd.getString(1, "siteCode"));

    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {

    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {

    }
}
