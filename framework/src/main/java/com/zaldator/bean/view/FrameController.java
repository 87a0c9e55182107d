package com.zaldator.bean.view;

import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;

/**
 * The controller of a frame view that is opened from a menu item but edits no module record
 * (reports, batch screens, settings).
 */
public class FrameController extends ViewController {

    private static final long serialVersionUID = 1L;

    private final String menuCode;

    public FrameController(String menuCode) {
        this.menuCode = menuCode == null ? "" : menuCode;
        ViewData viewData = new ViewData();
        viewData.setMenuCode(this.menuCode);
        setVariable(VIEW_DATA_VARIABLE, viewData);
    }

    /**
     * Binds the bean, then registers the view listeners that the menu item's param viewListener names, as a module
     * screen registers its module's; the new record that the screen opens on (a report's print setting) is theirs to
     * prepare, as a module screen's listeners hear its create.
     */
    @Override
    public void bind(Object viewBean) {
        super.bind(viewBean);
        MenuItemConfig menu = menuCode.isEmpty() ? null : CawGlobal.getNavMenu(menuCode);
        if (menu != null && menu.getParam().get(ModuleController.LISTENER_PARAM) != null) {
            ViewController previous = enter();
            try {
                for (String className : menu.getParam().get(ModuleController.LISTENER_PARAM).split(",")) {
                    registerViewListener(ModuleController.newListener(className.trim()));
                }
                ModuleAction created = new ModuleAction(ModuleAction.ActionType.create, null);
                for (Object listener : getListeners()) {
                    if (listener instanceof ModuleViewListener) {
                        ((ModuleViewListener) listener).afterCreated(created);
                    }
                }
            } finally {
                release(previous);
            }
        }
    }

    public String getMenuCode() {
        return menuCode;
    }

    /**
     * The module of the frame's menu item; the menu code when the menu names none.
     */
    public String getModule() {
        MenuItemConfig menu = menuCode.isEmpty() ? null : CawGlobal.getNavMenu(menuCode);
        if (menu != null && menu.getModule() != null && !menu.getModule().isEmpty()) {
            return menu.getModule();
        }
        return menuCode;
    }

    public long getBeId() {
        return ((ViewData) getVariable(VIEW_DATA_VARIABLE)).getBeId();
    }

    public void setBeId(long beId) {
        ((ViewData) getVariable(VIEW_DATA_VARIABLE)).setBeId(beId);
    }
}
