package com.zaldator.core.share.server;

import com.zaldator.UserDto;
import com.zaldator.core.share.dto.ge.GlobalSetting;
import com.zaldator.core.share.menu.UdfMenu;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StSearchInfo;

import java.util.List;

public class CawGlobal {

    public static MenuItemConfig getNavMenu(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static void reinitStSearch() {
        throw new UnsupportedOperationException();
    }

    public static StInfo getStInfo(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static OptionsPattern getPattern(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static CawReport getCawReport(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static GlobalSetting getGlobalOption() {
        throw new UnsupportedOperationException();
    }

    public static String getMess(String arg0) {
        return arg0;
    }

    public static UdfMenu getUdfMenu() {
        throw new UnsupportedOperationException();
    }

    public static String getMess(String arg0, String arg1) {
        return arg0;
    }

    public static Module getModule(String arg0) {
        return com.zaldator.core.server.CawCache.getObject("moduleCache", arg0);
    }

    public static CawReport getReportByProviderCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static List<String> getProviderCodeByModule(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static UserDto getSysUser() {
        throw new UnsupportedOperationException();
    }

    public static Object getWebURL() {
        throw new UnsupportedOperationException();
    }

    public static DdTable getDDTable(String arg0) {
        return com.zaldator.core.server.CawCache.getObject("ddCache", arg0);
    }

    public static StSearchInfo getSearchInfo(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static StSearchInfo getSearchInfoNoInit(String arg0) {
        throw new UnsupportedOperationException();
    }
}
