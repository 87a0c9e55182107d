/*
 * Fills the moduleList view variable with module choices. After create, after a read that reports
 * success, after refresh, and on a language change, it rebuilds a combo list. The list starts with
 * an empty "--" entry, followed by localized modules whose nav menu entries pass a filter.
 * controllerInitialized sets the controller field, which the filter uses for the BE id and which
 * stores the list. That method therefore has to run before the others.
 */
package com.zaldator.erp.trdgac.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.MessComboOption;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;

public class AccDFSListener implements ModuleViewListener {
    /**
     * Set in controllerInitialized and null until then. It is read by setModuleList and its menu
     * filter.
     */
    ModuleController controller;

    @Override
    public void afterCreated(ModuleAction action) {

        prepareForData();
    }

    @Override
    public void afterRead(ModuleAction action) {

        // The list is rebuilt only when the read reports status true. A missing status counts as
        // false.
        boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);

        if (status) {
            prepareForData();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        prepareForData();
    }

    private void prepareForData() {

        setModuleList();
    }

    private void setModuleList() {
        // The leading option has label "--" and an empty value, which allows no module to be
        // chosen.
        List<ComboOption> list = new ArrayList<>();
        ComboOption option = new ComboOption();
        option.setLabel("--");
        option.setValue("");
        list.add(option);

        List<MessComboOption> moduleList = MacBeanUtil.createModuleList(new MenuFilter() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isMenuIncluded(String code) {
                MenuItemConfig menu = CawGlobal.getNavMenu(code);
                if (menu != null && !StringLib.isEmpty(menu.getModule())) {
                    Module module = CawGlobal.getModule(menu.getModule());
                    return TradeUtil.checkInventoryModule(controller.getBeId(), menu.getModule())
                            || (module != null && ConvertLib.toBoolean(module.getParam().get("enableAccDFS")));
                }
                return false;
            }
        });

        // The raw cast lets the MessComboOption list be read as ComboOption. Each option is copied
        // before its label, treated as a message key, is replaced by localized text, so the
        // options returned by createModuleList keep their keys.
        for (ComboOption op : (List<ComboOption>) (List) moduleList) {
            ComboOption nop = ClassLib.copyObject(op);
            nop.setLabel(CawGlobal.getMess(nop.getLabel()));
            list.add(nop);
        }
        controller.setVariable("moduleList", list);
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        UIComponent component = vce.getComponent();
        if (component.getId().equals("mainaccdf_module")) {
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // On a language change the list is rebuilt so the labels are localized in the new
        // language.
        if ("langChanged".equals(vae.getActionCommand())) {
            setModuleList();
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {

    }

    @Override
    public void controllerInitialized(ViewController controller) {
        this.controller = (ModuleController) controller;

    }

}
