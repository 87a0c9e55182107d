package com.zaldator.bean.template;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.ViewListener;
import com.zaldator.web.WebUtil;

import java.io.Serializable;

import javax.annotation.PostConstruct;

/**
 * The settings of one kind of template, kept in a user-defined editor's record (udfeditor,
 * backEndInfo). Its screen is a menu item of module udfeditor whose param "template" is the kind's
 * code; the bean joins the screen's controller when JSF creates it, a record is its kind when its
 * editorType is that code, and a new record made there is of its kind.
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
            viewController.addViewListener(new KindOfNewRecord(this));
            viewController.addViewListener(this);
        }
        setKindOfNewRecord();
        initialized();
    }

    /** A new record's editorType is the template code, before the settings read it. */
    private void setKindOfNewRecord() {
        SqlTable main = getMainData();
        if (main != null && main.size() > 0 && ((ModuleController) controller).getId() == 0
                && StringLib.isEmpty(main.getString(1, "editorType"))) {
            main.setValue(1, "editorType", getTemplateCode());
        }
    }

    /** Marks each record created on the screen as the template's kind, ahead of the settings bean. */
    private static class KindOfNewRecord implements ModuleViewListener, Serializable {
        private static final long serialVersionUID = 1L;
        private final TemplateSettingBean setting;

        KindOfNewRecord(TemplateSettingBean setting) {
            this.setting = setting;
        }

        @Override
        public void afterCreated(ModuleAction action) {
            setting.setKindOfNewRecord();
        }
    }

    /** Called once the controller is set. */
    protected void initialized() {
    }

    public SqlTable getMainData() {
        return controller instanceof ModuleController && ((ModuleController) controller).getEntity() != null
                ? ((ModuleController) controller).getEntity().getMainData() : null;
    }

    /** The code of the template kind: the param "template" of the screen's menu item. */
    public Object getTemplateCode() {
        MenuItemConfig menu = controller instanceof ModuleController
                ? CawGlobal.getNavMenu(((ModuleController) controller).getMenuCode()) : null;
        String code = menu == null ? null : menu.getParam().get("template");
        return code == null ? "" : code;
    }

    public void afterCreated(ModuleAction action) {
    }

    public void afterRead(ModuleAction action) {
    }

    public void beforeSave(ModuleAction action) {
    }
}
