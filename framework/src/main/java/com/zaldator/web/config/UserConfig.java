package com.zaldator.web.config;

import com.zaldator.UserDto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;

/**
 * What a user sees of the program: the navigation menu, with the frames the user may visit and
 * the folders that hold some.
 */
public class UserConfig {

    private final UserDto user;

    public UserConfig(UserDto user) {
        this.user = user;
    }

    public NavMenu getNavMenu() {
        MenuItemConfig root = CawGlobal.getNavMenu(NavMenu.ROOT_CODE);
        return new NavMenu(root == null ? new NavMenuItem(NavMenu.ROOT_CODE, null, null) : toItem(root));
    }

    private NavMenuItem toItem(MenuItemConfig config) {
        String src = config.getSrc() == null ? null : config.getSrc().toString();
        // a module's item without a screen bean of its own opens on the framework's module bean (cawModule)
        if (StringLib.isEmpty(src) && !config.isFolder() && !StringLib.isEmpty(config.getModule())) {
            src = "cawModule";
        }
        NavMenuItem item = new NavMenuItem(config.getCode(), src, config.getMenuType());
        if (config.getChildren() != null) {
            for (MenuItemConfig child : config.getChildren()) {
                if (child.isFolder()) {
                    NavMenuItem folder = toItem(child);
                    if (!folder.getChildren().isEmpty()) {
                        item.getChildren().add(folder);
                    }
                } else if (canVisit(child.getCode())) {
                    item.getChildren().add(toItem(child));
                }
            }
        }
        return item;
    }

    private boolean canVisit(String menuCode) {
        if (user == null || user.getUid() == null) {
            return false;
        }
        if (user.isAdmin()) {
            return true;
        }
        FrameRight right = UserLib.getRight(user.getUid()).getFrameRight(menuCode, 0);
        return right != null && right.isVisit();
    }
}
