package com.zaldator.bean.view;

import com.zaldator.core.share.dto.FrameRight;

public class ModuleData extends ViewData {

    public boolean withFunc(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getModule() {
        throw new UnsupportedOperationException();
    }

    public FrameRight getRight() {
        throw new UnsupportedOperationException();
    }
}
