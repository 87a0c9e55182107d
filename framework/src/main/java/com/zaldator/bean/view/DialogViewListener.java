package com.zaldator.bean.view;

import com.zaldator.web.ViewListener;
import com.zaldator.web.config.DialogObject;

/**
 * A listener of a dialog view; it may refuse to close the dialog.
 */
public interface DialogViewListener extends ViewListener {

    /**
     * @return false to keep the dialog open
     */
    default boolean beforeClose(DialogObject returnObject) {
        return true;
    }

    default void afterRead(ModuleAction action) {
    }

    default void beforeSave(ModuleAction action) {
    }
}
