package com.zaldator.bean;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.web.WebUtil;

import java.io.Serializable;

/**
 * Helpers for the module screen being handled.
 */
public class CawBeanUtil {

    /**
     * Sends the screen's view variable of this name with its record actions of the given types
     * (an ActionType or an array of them).
     */
    public static void addActionParamKey(String key, Serializable actionTypes) {
        ViewController controller = WebUtil.getViewController();
        if (!(controller instanceof ModuleController)) {
            return;
        }
        if (actionTypes instanceof ModuleAction.ActionType[]) {
            ((ModuleController) controller).addActionParamKey(key, (ModuleAction.ActionType[]) actionTypes);
        } else {
            ((ModuleController) controller).addActionParamKey(key, (ModuleAction.ActionType) actionTypes);
        }
    }

    /** The record of the module screen being handled, or null. */
    public static SqlEntity getModuleEntity() {
        ViewController controller = WebUtil.getViewController();
        return controller instanceof ModuleController ? ((ModuleController) controller).getEntity() : null;
    }
}
