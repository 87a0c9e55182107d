package com.zaldator.bean.view;

import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;

import java.util.Map;

public interface ViewDecorator extends ModuleViewListener {

    default Map<String,String> getRelpaceFieldsFromHeaderToFooters() {
        throw new UnsupportedOperationException();
    }

    default void afterRelpaceFieldsFromHeaderToFooters(String arg0, String arg1, String arg2, int arg3, Object arg4) {
        throw new UnsupportedOperationException();
    }
}
