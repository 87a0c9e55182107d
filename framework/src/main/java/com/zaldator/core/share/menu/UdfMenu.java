package com.zaldator.core.share.menu;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The menu tree as the users see it, built from the navigation menu (with the items start hooks
 * added or removed): the tree of menu codes, the screens' codes and the screens of each module.
 * CawGlobal.getUdfMenu keeps one in the sysObject cache until markWillInit drops it.
 */
public class UdfMenu implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ImenuInfo menuRoot;
    private final UDFMenuTreeNode udfMenuRoot;
    private final List<String> menuKeys = new ArrayList<>();
    private final List<MenuItemConfig> items = new ArrayList<>();

    public UdfMenu() {
        MenuItemConfig root = CawGlobal.getNavMenu("root");
        menuRoot = new ImenuInfo("root", root == null ? "" : root.getMessCode(), true);
        udfMenuRoot = new UDFMenuTreeNode("root", "");
        if (root != null) {
            add(root, menuRoot, udfMenuRoot);
        }
    }

    private void add(MenuItemConfig menu, ImenuInfo info, UDFMenuTreeNode node) {
        for (MenuItemConfig child : menu.getChildren()) {
            ImenuInfo childInfo = new ImenuInfo(child.getCode(), child.getMessCode(), child.isFolder());
            UDFMenuTreeNode childNode = new UDFMenuTreeNode(child.getCode(), child.isFolder() ? "" : child.getCode());
            info.getChilds().add(childInfo);
            node.getChildren().add(childNode);
            if (child.isFolder()) {
                add(child, childInfo, childNode);
            } else {
                menuKeys.add(child.getCode());
                items.add(child);
            }
        }
    }

    /** The codes of the screens that open the module's records. */
    public List<String> getMenus(String module) {
        List<String> list = new ArrayList<>();
        for (MenuItemConfig item : items) {
            if (module != null && module.equals(item.getModule())) {
                list.add(item.getCode());
            }
        }
        return list;
    }

    public List<String> getMenuKeys() {
        return menuKeys;
    }

    public ImenuInfo getMenuRoot() {
        return menuRoot;
    }

    public UDFMenuTreeNode getUdfMenuRoot() {
        return udfMenuRoot;
    }

    /** Builds the tree again now. */
    public static void init() {
        markWillInit();
        CawGlobal.getUdfMenu();
    }

    /** Drops the tree, so that the next use builds it from the menus as they are then. */
    public static void markWillInit() {
        if (CawCache.isCacheExist(CawGlobal.SYS_OBJECT_CACHE)) {
            CawCache.remove(CawGlobal.SYS_OBJECT_CACHE, "sysObject.udfMenu");
        }
    }
}
