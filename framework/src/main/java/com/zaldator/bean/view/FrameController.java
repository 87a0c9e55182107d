package com.zaldator.bean.view;

public class FrameController extends ViewController {

    public long getBeId() {
        throw new UnsupportedOperationException();
    }

    public String getModule() {
        throw new UnsupportedOperationException();
    }

    public void setBeId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMenuCode() {
        throw new UnsupportedOperationException();
    }
}
