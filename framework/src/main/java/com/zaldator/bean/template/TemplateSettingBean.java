package com.zaldator.bean.template;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.web.ViewListener;
import com.zaldator.web.WebUtil;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;

/**
 * The settings of one kind of template, shown on the template editor screen. It joins the
 * screen's controller when JSF creates it; a template record is its kind when its editorType is
 * the template code (the bean's name).
 */
public class TemplateSettingBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public Object controller;

    /** Run by JSF once the bean is created: joins the controller of the view. */
    @PostConstruct
    public void bindController() {
        ViewController viewController = WebUtil.getViewController();
        if (viewController == null) {
            return;
        }
        controller = viewController;
        if (this instanceof ViewListener) {
            viewController.addViewListener(this);
        }
        initialized();
    }

    /** Called once the controller is set. */
    protected void initialized() {
    }

    public SqlTable getMainData() {
        return controller instanceof ModuleController && ((ModuleController) controller).getEntity() != null
                ? ((ModuleController) controller).getEntity().getMainData() : null;
    }

    /** The code of the template kind: the bean's managed bean name. */
    public Object getTemplateCode() {
        ManagedBean bean = getClass().getAnnotation(ManagedBean.class);
        return bean != null && !bean.name().isEmpty() ? bean.name() : getClass().getSimpleName();
    }

    public void afterCreated(ModuleAction action) {
    }

    public void afterRead(ModuleAction action) {
    }

    public void beforeSave(ModuleAction action) {
    }
}
