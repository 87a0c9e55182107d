package com.zaldator.bean.listener;

public class ApproveListener {

    public Object getWfTpltId() {
        throw new UnsupportedOperationException();
    }
}
