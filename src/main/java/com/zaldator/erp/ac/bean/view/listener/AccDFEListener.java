/*
 * Fills the controller variable "moduleList" with options for the module combo. It does this after
 * create, after a successful read, after refresh, and when the language changes. The list opens
 * with a "--" entry with an empty value. The entries after it come from
 * MacBeanUtil.createModuleList, filtered to menu codes whose navigation menu names a module that
 * FinanceUtil.isExtJlModule accepts for the current beId. Each option's label is replaced by its
 * translation through CawGlobal.getMess.
 */
package com.zaldator.erp.ac.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.MessComboOption;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;

public class AccDFEListener implements ModuleViewListener {

    /**
     * Set in controllerInitialized; the menu filter reads the beId from it each time it is asked
     * about a code.
     */
    ModuleController controller;

    @Override
    public void afterCreated(ModuleAction action) {
        prepareForData();
    }

    @Override
    public void afterRead(ModuleAction action) {
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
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

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setModuleList() {
        List<ComboOption> list = new ArrayList<>();

        ComboOption option = new ComboOption();
        // The leading blank option lets the module field be cleared.
        option.setLabel("--");
        option.setValue("");
        list.add(option);

        List<MessComboOption> moduleList = MacBeanUtil.createModuleList(new MenuFilter() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isMenuIncluded(String code) {
                MenuItemConfig menu = CawGlobal.getNavMenu(code);
                // Codes with no menu entry, or with a menu that names no module, are excluded.
                if (menu != null && !StringLib.isEmpty(menu.getModule())) {
                    return FinanceUtil.isExtJlModule(controller.getBeId(), menu.getModule());
                }
                return false;
            }
        });

        // The cast through a raw List treats each MessComboOption as a ComboOption. Each option is
        // copied first, so the translated label is set on the copy and not on the elements
        // createModuleList returned.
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
        String id = component.getId();
        if(id.equals("mainaccdf_module")) {

        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // Rebuilding on a language change makes the labels follow the new language.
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
