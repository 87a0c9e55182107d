package com.zaldator.bean.view;

import com.zaldator.web.ViewListener;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

public interface DialogViewListener extends ViewListener {

    default void afterRead(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }

    default boolean beforeClose(DialogObject arg0) {
        throw new UnsupportedOperationException();
    }

    default void beforeSave(ModuleAction arg0) {
        throw new UnsupportedOperationException();
    }
}
