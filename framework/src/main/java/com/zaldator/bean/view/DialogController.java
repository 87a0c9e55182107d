package com.zaldator.bean.view;

import com.zaldator.web.config.DialogObject;

import java.util.Map;

public class DialogController extends ViewController {

    public Map<String,Object> getParams() {
        throw new UnsupportedOperationException();
    }

    public Object getParam(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void closeDialog(DialogObject.DialogStatus arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }
}
