package com.zaldator.bean.view;

import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;

/**
 * View data of a module screen: the module and the user's rights on its menu.
 */
public class ModuleData extends ViewData {

    private static final long serialVersionUID = 1L;

    private String module = "";
    private FrameRight right;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module == null ? "" : module;
    }

    public FrameRight getRight() {
        return right;
    }

    public void setRight(FrameRight right) {
        this.right = right;
    }

    /**
     * Whether the screen's menu item offers the named function (funcs of navmenu.xml).
     */
    public boolean withFunc(String func) {
        MenuItemConfig menu = CawGlobal.getNavMenu(getMenuCode());
        return menu != null && menu.withFunc(func);
    }
}
