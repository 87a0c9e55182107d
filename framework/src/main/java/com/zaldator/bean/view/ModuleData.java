package com.zaldator.bean.view;

import com.zaldator.core.share.dto.FrameRight;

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
     * Whether the user holds the named function right on this screen.
     */
    public boolean withFunc(String func) {
        return right != null && right.withRight(func);
    }
}
