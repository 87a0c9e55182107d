/*
 * Describes one node of the navigation menu tree: either a folder whose children are further
 * items, or a screen with a module, a source and a list of offered functions. Items form the tree
 * through addChild and removeChild on the children list, which keeps the order items were added;
 * the order field is only stored here. withFunc tells whether a function is offered, and
 * getMenuType builds the kind shown for the item.
 */
package com.zaldator.core.share.meta.navmenu;

import com.zaldator.core.share.util.ModuleFuncRight;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An item of the navigation menu: a folder of items, or a screen (src) that opens a module's
 * records, with its kind (mType), label, order and the functions (save, print, ...) it offers.
 */
public class MenuItemConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String messCode = "";
    private String module = "";
    private String mType = "";
    private String src = "";
    private String icon = "";
    private int order;
    private boolean folder;
    private boolean udf;
    /**
     * Function codes as the definitions spell them. withFunc compares them ignoring underscores
     * and case, and a null entry here would throw NullPointerException there.
     */
    private List<String> funcs = new ArrayList<>();
    private Map<String, String> param = new LinkedHashMap<>();
    private List<MenuItemConfig> children = new ArrayList<>();

    /**
     * Appends without checking for duplicates, so the same item added twice appears twice.
     */
    public void addChild(MenuItemConfig child) {
        children.add(child);
    }

    /**
     * MenuItemConfig does not override equals, so this removes the first entry that is this very
     * object. It does nothing if the item is absent.
     */
    public void removeChild(MenuItemConfig child) {
        children.remove(child);
    }

    /** Whether the item offers the function (a code, or a ModuleFuncRight). */
    public boolean withFunc(Object func) {
        // A ModuleFuncRight is matched by its value, anything else by its string form; a null func
        // becomes the text "null".
        String key = func instanceof ModuleFuncRight ? ((ModuleFuncRight) func).getValue() : String.valueOf(func);
        for (String f : funcs) {
            // Example: "DATA_IMPORT" and "dataImport" both normalise to "dataimport" and match. An
            // empty funcs list returns false.
            if (normal(f).equals(normal(key))) {
                return true;
            }
        }
        return false;
    }

    private static String normal(String func) {
        return func.replace("_", "").toLowerCase();
    }

    public NavMenuType getMenuType() {
        // A folder always reports FOLDER, whatever mType holds. Each call makes a new NavMenuType
        // and MenuIcon.
        return new NavMenuType(folder ? "FOLDER" : mType, new MenuIcon(icon));
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessCode() {
        return messCode;
    }

    public void setMessCode(String messCode) {
        this.messCode = messCode;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getmType() {
        return mType;
    }

    public void setmType(String mType) {
        this.mType = mType;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public boolean isUdf() {
        return udf;
    }

    public void setUdf(boolean udf) {
        this.udf = udf;
    }

    public List<String> getFuncs() {
        return funcs;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public List<MenuItemConfig> getChildren() {
        return children;
    }
}
