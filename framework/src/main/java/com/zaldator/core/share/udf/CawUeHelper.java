package com.zaldator.core.share.udf;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;

public class CawUeHelper {

    public void handleMenu(MenuItemConfig arg0, SqlTable arg1, int arg2) {
        throw new UnsupportedOperationException();
    }
}
