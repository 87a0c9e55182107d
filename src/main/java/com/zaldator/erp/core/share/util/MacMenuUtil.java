/*
 * Removes entries from the navigation menu tree. It finds the folder that holds a menu by a
 * depth-first search from the "root" nav menu, then detaches the menu and all its descendants.
 * Each removed code is evicted from menuCache, and finally the user-defined menu is marked for
 * rebuild and its cached copy dropped.
 */
package com.zaldator.erp.core.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.menu.UdfMenu;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;

public class MacMenuUtil {

  public static void removeMenu(String menuCode) {
    MacMenuUtil.removeMenu(CawGlobal.getNavMenu(menuCode));
  }

  public static void removeMenu(MenuItemConfig menu) {
    // When no parent folder is found, nothing is detached, but the invalidation below still runs.
    MenuItemConfig folder = MacMenuUtil.searchMenuFolder(menu);
    MacMenuUtil.removeMenuFromFolder(folder, menu);
    UdfMenu.markWillInit();
    CawCache.getCache("sysObject").remove("sysObject.udfMenu");
  }

  public static MenuItemConfig searchMenuFolder(String menuCode) {
    return MacMenuUtil.searchMenuFolder(CawGlobal.getNavMenu(menuCode));
  }

  public static MenuItemConfig searchMenuFolder(MenuItemConfig menu) {
    MenuItemConfig root = CawGlobal.getNavMenu("root");
    return searchMenuFolder(root, menu);
  }

  /**
   * Direct children are checked first, then subfolders are searched recursively, and the first
   * folder found is returned.
   */
  private static MenuItemConfig searchMenuFolder(MenuItemConfig folder, MenuItemConfig menu) {
    MenuItemConfig result = null;
    if (folder != null && menu != null) {
      if (!folder.getChildren().contains(menu)) {
        for (MenuItemConfig subFolder : folder.getChildren()) {
          if (subFolder.isFolder()) {
            result = searchMenuFolder(subFolder, menu);
            if (result != null) {
              break;
            }
          }
        }
      } else {
        result = folder;
      }
    }
    return result;
  }

  private static void removeMenuFromFolder(MenuItemConfig folder, MenuItemConfig menu) {
    if (folder == null || menu == null || !folder.isFolder()) {
      return;
    }

    if (menu.isFolder()) {
      // Children are copied to an array because removeChild changes the list during the loop.
      for (MenuItemConfig subMenu : menu.getChildren().toArray(new MenuItemConfig[0])) {
        MacMenuUtil.removeMenuFromFolder(menu, subMenu);
      }
    }
    CawCache.getCache("menuCache").remove(menu.getCode());
    folder.removeChild(menu);
  }
}
