package com.zaldator.bean.view;

public class ViewData {

    public long getBeId() {
        throw new UnsupportedOperationException();
    }
}
