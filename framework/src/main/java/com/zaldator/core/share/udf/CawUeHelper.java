package com.zaldator.core.share.udf;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;

import java.io.Serializable;

/**
 * Builds what a user-defined editor (a screen made from a template, row "row" of the editor
 * table ue) adds to the program: its menu item. Template helpers add their own settings.
 */
public class CawUeHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Gives the editor's menu item the functions every editor offers. */
    public void handleMenu(MenuItemConfig menu, SqlTable ue, int row) {
        for (String func : new String[] {"SAVE", "SAVE_NEW", "delete"}) {
            if (!menu.getFuncs().contains(func)) {
                menu.getFuncs().add(func);
            }
        }
    }
}
