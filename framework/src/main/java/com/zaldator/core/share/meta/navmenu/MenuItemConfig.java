package com.zaldator.core.share.meta.navmenu;

import java.util.List;
import java.util.Map;

public class MenuItemConfig {

    public Object getmType() {
        throw new UnsupportedOperationException();
    }

    public int getOrder() {
        throw new UnsupportedOperationException();
    }

    public void addChild(MenuItemConfig arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMessCode() {
        throw new UnsupportedOperationException();
    }

    public void setOrder(int arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isFolder() {
        throw new UnsupportedOperationException();
    }

    public boolean isUdf() {
        throw new UnsupportedOperationException();
    }

    public void removeChild(MenuItemConfig arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getSrc() {
        throw new UnsupportedOperationException();
    }

    public boolean withFunc(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMessCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getCode() {
        throw new UnsupportedOperationException();
    }

    public List getFuncs() {
        throw new UnsupportedOperationException();
    }

    public String getModule() {
        throw new UnsupportedOperationException();
    }

    public void setCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map getParam() {
        throw new UnsupportedOperationException();
    }

    public List<MenuItemConfig> getChildren() {
        throw new UnsupportedOperationException();
    }
}
